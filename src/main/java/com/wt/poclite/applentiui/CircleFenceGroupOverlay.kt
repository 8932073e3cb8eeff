/*
 * Draws each group's circle fence on an osmdroid map and reacts to taps on the fence markers. For
 * every item, the point is turned into screen pixels, the radius in meters is turned into pixels
 * using the ground resolution at the current zoom, and an outline and a fill are painted. The base
 * icon overlay then draws the markers above them. A tap centers and zooms the map on that item and
 * shows a toast with the group's name when the group is known.
 */
package com.wt.poclite.applentiui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatActivity

import com.wt.poclite.data.ContactList
import com.wt.poclite.service.CircleFence
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.ui.R

import org.osmdroid.api.IMapView
import org.osmdroid.util.PointL
import org.osmdroid.util.TileSystem
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.Overlay

import roboguice.util.Ln

/**
 * The item list starts as an empty ArrayList, so nothing is drawn until items are added to it.
 */
class CircleFenceGroupOverlay(defaultMarker:Drawable, activity:AppCompatActivity, val mapView:MapView ):ItemizedIconOverlay<CircleFenceOverlayItem>(ArrayList(), defaultMarker, null, activity), Overlay.Snappable {

    private val mCirclePaint :Paint by lazy {

        Paint().apply {
            color = CircleFence.strokeColor
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
    }

    private val mCircleFillPaint :Paint by lazy {
        Paint().apply {
            color = CircleFence.fillColor
            style = Paint.Style.FILL
        }
    }

    init {
        // The listener is set before populate() so taps on the markers reach TapListener.
        mOnItemGestureListener = TapListener()
        populate()
    }

    /**
     * Returning false means the map never snaps to a fence.
     */
    override fun onSnapToItem(x: Int, y: Int, snapPoint: Point?, view: IMapView?): Boolean {
        return false
    }

    /**
     * These scratch points are reused for every item on every frame, so draw calls must not
     * overlap.
     */
    private val cachePointTranslated = Point()
    private val cachePointProjected = PointL()

    override fun draw(c: Canvas, mapView: MapView, shadow: Boolean) {
        if(!shadow) {
            val pj = mapView.getProjection() //reuse - not thread safe!
            for (i in size() - 1 downTo 0) {
                val item = getItem(i)

                val pt = item.geoPoint
                pj.toProjectedPixels(pt.latitude,pt.longitude,cachePointProjected)
                pj.toPixelsFromProjected(cachePointProjected,cachePointTranslated)
                // now we have converted the projection, we can do some more calculations
                val metersPerPixel = TileSystem.GroundResolution(pt.latitude, mapView.zoomLevelDouble) // meters per pixel
                // Dividing meters by meters per pixel gives pixels, so a 500 m fence at 2 m per
                // pixel becomes a 250 px circle.
                val radius = item.radius / metersPerPixel
                c.drawCircle(cachePointTranslated.x.toFloat(),cachePointTranslated.y.toFloat(),radius.toFloat(),mCirclePaint)
                // The outline and the fill share the same center and radius, and the fill is
                // painted second.
                c.drawCircle(cachePointTranslated.x.toFloat(),cachePointTranslated.y.toFloat(),radius.toFloat(),mCircleFillPaint)
            }
        }
        // Called after the circles, and also on the shadow pass, so the markers are painted on top
        // of the fences.
        super.draw(c, mapView, shadow)
    }

    private inner class TapListener : OnItemGestureListener<CircleFenceOverlayItem> {


        override fun onItemLongPress(index: Int, item: CircleFenceOverlayItem): Boolean {
            return false
        }

        override fun onItemSingleTapUp(index: Int, item: CircleFenceOverlayItem): Boolean {
            mapView.controller.setCenter(item.geoPoint)
            mapView.controller.zoomIn()
            Ln.i("Tapped group ${item.groupId}")
            // If the group ID is unknown, no toast is shown, but the tap is still consumed.
            val group = ContactList.getGroup(item.groupId)
            if(group != null) {
                PTTListeners.showToast(mapView.context.getString(R.string.GroupColonName, group.displayName))
            }

            return true
        }


    }

}
