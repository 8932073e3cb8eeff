/*
 * Shows group markers on an osmdroid map as an ItemizedIconOverlay of PolygonFenceOverlayItem;
 * tapping a marker centers the map on it, zooms in one step and shows the group name as a toast.
 * The overlay starts with an empty item list and sets its tap handler in init before populate,
 * while long presses and snapping are left unhandled.
 */
package com.wt.poclite.applentiui

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatActivity

import com.wt.poclite.data.ContactList
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.ui.R

import org.osmdroid.api.IMapView
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.Overlay

import roboguice.util.Ln

class PolygonFenceGroupOverlay(markerDefault: Drawable,
                               mContext: AppCompatActivity,
                               val mapView: MapView)
    : ItemizedIconOverlay<PolygonFenceOverlayItem>(ArrayList<PolygonFenceOverlayItem>(), markerDefault, null, mContext), Overlay.Snappable {

    private inner class TapListener : ItemizedIconOverlay.OnItemGestureListener<PolygonFenceOverlayItem> {
        /**
         * Returns true so the tap is consumed; the toast appears only if ContactList knows the
         * group id.
         */
        override fun onItemSingleTapUp(index: Int, item: PolygonFenceOverlayItem): Boolean {
            Ln.i("Tapped group " + item.groupId)
            mapView.controller.setCenter(item.point_2)
            mapView.controller.zoomIn()
            ContactList.getGroup(item.groupId)?.let {
                PTTListeners.showToast(mapView.context.getString(R.string.GroupColonName, it.displayName))
            }
            return true
        }

        override fun onItemLongPress(index: Int, item: PolygonFenceOverlayItem): Boolean {
            return false
        }
    }

    /**
     * The super constructor gets null as listener, so TapListener is set here before populate
     * builds the overlay from its item list.
     */
    init {
        mOnItemGestureListener = TapListener()
        populate()
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        super.draw(canvas, mapView, shadow)
    }

    /**
     * Returning false means snapping never picks an item.
     */
    override fun onSnapToItem(i: Int, i1: Int, point: Point, iMapView: IMapView): Boolean {
        return false;
    }
}
