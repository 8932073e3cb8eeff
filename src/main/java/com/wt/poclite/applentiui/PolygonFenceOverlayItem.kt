/*
 * Marks one group's position on the map with the group icon, carrying the group id the overlay
 * looks up on tap and the fence polygon.
 */
package com.wt.poclite.applentiui

import android.content.Context

import androidx.core.content.res.ResourcesCompat

import com.wt.poclite.ui.R

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.OverlayItem

class PolygonFenceOverlayItem(context: Context, private val point: GeoPoint, title: String, snippet: String, groupId: String, polygon: List<GeoPoint>) : OverlayItem(title, snippet, point) {
    val groupId: String = groupId
    /**
     * Exposes the private point to PolygonFenceGroupOverlay, which centers the map on it.
     */
    val point_2: GeoPoint
        get() = point
    private val polygon: List<GeoPoint> = polygon

    init {
        setMarker(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_group_black_24dp, null))
    }
}
