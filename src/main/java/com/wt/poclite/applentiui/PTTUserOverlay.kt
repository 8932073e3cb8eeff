/*
 * Draws users as osmdroid icon markers, each with a circle showing its location accuracy. Tapping
 * a marker centres the map on it and zooms in. The tap then opens a contextual action mode: the
 * host activity's own, if it implements IOneToOneActionMode, otherwise ItemActionMode.
 * ItemActionMode stores the live mode in mMode so that closeActionMode can end it from outside.
 * Its actions either show the user's details or emit the user on the view model's one-to-one flow.
 */
package com.wt.poclite.applentiui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.IOneToOneActionMode
import com.wt.poclite.ui.MapViewModel
import com.wt.poclite.ui.R
import com.wt.poclite.ui.UserOverlayItem

import java.util.ArrayList

import org.osmdroid.api.IMapView
import org.osmdroid.util.PointL
import org.osmdroid.util.TileSystem
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.Overlay

import roboguice.util.Ln

class PTTUserOverlay(
    defaultMarker: Drawable,
    private val activity: AppCompatActivity,
    val mapView: MapView,
    private val viewModel: MapViewModel
) : ItemizedIconOverlay<UserOverlayItem>(
    ArrayList<UserOverlayItem>(),
    defaultMarker,
    null,
    activity
), Overlay.Snappable {

    /**
     * These reused Point objects avoid allocating new ones for every marker on every redraw.
     */
    private val cachePointTranslated: Point = Point()
    private val cachePointProjected: PointL = PointL()

    var mMode : ActionMode? = null

    init {
        this.mOnItemGestureListener = TapListener()
        // populate() indexes the initially empty item list so the base overlay can draw and
        // hit-test it.
        populate()
    }

    fun removeUserItems(user : PTTUser) {

        if (mItemList.isEmpty()) {
            return
        }

        // After a removal the loop returns at once, because the list has just changed under the
        // iteration. The recursive call rescans it, so every entry with this uid is removed, one
        // per call.
        mItemList.forEach {
            if (it.user.uid == user.uid) {
                Ln.d("Removing previous entry for user " + user.uid)
                removeItem(it)
                removeUserItems(user)
                return
            }
        }
    }

    private val mCirclePaint: Paint by lazy {
        Paint().apply {
            setARGB(150, 154, 196, 234)
            isAntiAlias = true
            style = Paint.Style.STROKE
            // The stroke is 2 density-independent pixels, scaled to physical pixels through the
            // stored screen density.
            strokeWidth = 2 * PTTPrefs.AppSettings.density
        }
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Draw accuracy circles when zoomed in
        if (!shadow && mapView.zoomLevelDouble > 9.0) {
            val projection = mapView.projection
            val itemCount = size()
            // Accuracy circles are only drawn in the non-shadow pass, and only above zoom level 9.
            var i = itemCount - 1
            while (i >= 0) {
                val item = getItem(i)
                val loc = item.location
                // Items without a positive accuracy get no circle.
                if (loc.accuracy <= 0)
                {
                    i--
                    continue
                }
                projection.toProjectedPixels(loc.latitude, loc.longitude, cachePointProjected)
                projection.toPixelsFromProjected(cachePointProjected, cachePointTranslated)
                // Accuracy in metres divided by metres per pixel at this latitude and zoom gives
                // the radius in pixels. For example, 50 m at 2.5 m/px gives a 20 px circle.
                val radius = (loc.accuracy / TileSystem.GroundResolution(loc.latitude, mapView.zoomLevelDouble))
                canvas.drawCircle(
                    cachePointTranslated.x.toFloat(),
                    cachePointTranslated.y.toFloat(),
                    radius.toFloat(),
                    mCirclePaint
                )
                i--
            }
        }
        // The base markers are drawn after the circles, so icons sit on top of them.
        super.draw(canvas, mapView, shadow)
    }

    fun closeActionMode()
    {
        mMode?.finish()
    }

    override fun onSnapToItem(x: Int, y: Int, point: Point, view: IMapView): Boolean {
        // Returning false means the map never snaps to these items.
        return false
    }

    private inner class TapListener : OnItemGestureListener<UserOverlayItem> {

        override fun onItemLongPress(index: Int, item: UserOverlayItem): Boolean {
            return false
        }

        /**
         * Returning true consumes the tap, so later gesture handling does not see it.
         */
        override fun onItemSingleTapUp(index: Int, item: UserOverlayItem): Boolean {

            mapView.controller.setCenter(item.point)
            mapView.controller.zoomIn()
            if (activity is IOneToOneActionMode) {
                activity.startUserActionMode(item.user)
            } else {
                activity.startSupportActionMode(ItemActionMode(item))
            }
            return true
        }
    }

    inner class ItemActionMode(private val olitem: UserOverlayItem) : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu) : Boolean {
            mMode = mode
            menu.add(R.string.About).setIcon(PTTPrefs.getResourceId(R.attr.ic_about, activity)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
            // One-to-one is offered only when the feature is on, the user is not the viewer and
            // the user is online. Its empty Intent is what onActionItemClicked uses to tell this
            // item apart from About.
            if (viewModel.oneToOneEnabled && !olitem.user.isMe && olitem.user.isOnline) {
                menu.add(R.string.OneToOnePTT).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT).setIntent(Intent())
            }
            mode.title = olitem.title
            mode.subtitle = olitem.getRelativeTime(activity)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) : Boolean {
            // Returning false means the menu built in onCreateActionMode is never changed later.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, menuitem: MenuItem) : Boolean {
            if (menuitem.intent != null) {
                viewModel.startOneToOneFlow.tryEmit(olitem.user)
            } else {
                // The About item carries no intent: show the user's details
                activity.let {    MaterialAlertDialogBuilder (it).setTitle(olitem.title).setIcon(
                    R.drawable.ic_info_outline_black_24dp).setMessage(olitem.snippet).show().apply {
                    setCanceledOnTouchOutside(true)
                }}
            }

            // Either action ends the mode, and onDestroyActionMode then clears mMode.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            mMode = null
        }
    }
}
