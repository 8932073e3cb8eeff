/*
 * Map item for one group's circle fence: it holds the center, the radius in meters and the group
 * ID, and shows the group icon as its marker.
 */
package com.wt.poclite.applentiui

import android.content.Context

import androidx.core.content.res.ResourcesCompat

import com.wt.poclite.ui.R

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.OverlayItem

class CircleFenceOverlayItem (context:Context,val geoPoint: GeoPoint, title:String, snippet:String, val groupId:String, val radius:Double): OverlayItem(title, snippet, geoPoint) {

    init {
        // A null theme loads the drawable without theme attributes.
        setMarker(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_group_black_24dp,null))
    }

}
