/*
 * Shows PTT users on a Google map as icon markers with accuracy circles, together with the circle
 * and polygon fences of fenced groups. onCreate reads the fragment arguments and requests the map.
 * onMapReady stores the map, replays cached markers, draws fences, sets the camera and subscribes
 * to redraw events. updateUsersLocation picks which users to show from groupId, userId or
 * oneShotUid, then on the UI thread setDude turns each user into a UserMarker. drawUserMarker and
 * drawAccuracyCircle then create or update the matching map objects, keyed by user id. Tapping a
 * marker starts a user action mode, and the camera position is saved on pause.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.data.UserMarker
import com.wt.poclite.service.CircleFence
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PolygonFence
import com.wt.poclite.service.getValue
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.IOneToOneActionMode
import com.wt.poclite.ui.MapViewModel
import com.wt.poclite.ui.R
import com.wt.poclite.ui.UserPainter
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import roboguice.util.Ln

class GoogleMapFragment : SupportMapFragment(), MapFragmentInterface, OnMapReadyCallback {
    /**
     * Stays null until onMapReady. Every drawing method returns early while it is null, so markers
     * built before then live only in userMarkers.
     */
    private var mMap: GoogleMap? = null
    /**
     * When this user's location arrives it becomes initialFocusPoint, the point moveToFocus
     * centres the camera on.
     */
    private var initialFocusUid: String? = null
    private var initialFocusPoint: LatLng? = null
    private var groupId: String? = null
    /**
     * Set by ItemActionMode.onCreateActionMode and cleared in onDestroyActionMode, so onDetach can
     * close a still-open action mode.
     */
    private var mMode: ActionMode? = null
    private var userId: String? = null
    /**
     * lat, lon, accuracy and time describe the oneShotUid user's position, read from the
     * arguments; getDouble gives 0.0 when a key is absent.
     */
    private var lat: Double = 0.0
    private var lon: Double = 0.0
    private var oneShotUid: String? = null
    private var accuracy: Long = 0
    private var time: Long = 0
    private var mapTag: String? = null
    private val viewModel: MapViewModel by activityViewModels()
    
    /**
     * All three maps are keyed by user id. userMarkers keeps the computed marker data, which
     * outlives the map; googleMarkers and googleCircles keep the live map objects so that redraws
     * move them instead of adding duplicates.
     */
    private var userMarkers: MutableMap<String, UserMarker> = mutableMapOf()
    private var googleMarkers: MutableMap<String, Marker> = mutableMapOf()
    private var googleCircles: MutableMap<String, Circle> = mutableMapOf()
    
    override fun onMapReady(map: GoogleMap) {
        Ln.d("Map ready")
        
        mMap = map
        
        // The map is emptied first, then everything is redrawn from userMarkers and the fence
        // data.
        mMap?.clear()
        
        // Replays markers that setDude cached while mMap was still null.
        for ((uid, marker) in userMarkers) {
            drawUserMarker(uid, marker)
            drawAccuracyCircle(uid, marker)
        }
        drawFences()
        moveToFocus()
        // Runs only while the fragment is attached, and after moveToFocus, so any camera position
        // it loads for mapTag is applied last.
        context?.let {
            PTTPrefs.loadCameraPosition(map, mapTag)
        }
        // User markers carry the user id as their tag, set in drawUserMarker. Fence markers have
        // no tag and stop at the null check. Returning false keeps the map's default click
        // handling.
        map.setOnMarkerClickListener {
            Ln.d("Clicked marker " + it.tag)
            if (it.tag == null) {
                Ln.e("No tag")
                return@setOnMarkerClickListener false
            }
            
            map.animateCamera(CameraUpdateFactory.newLatLng(it.position))
            
            val ptt = ContactList.getOrCreateUser(requireContext(), it.tag as String)
            val activity = activity
            if (activity is IOneToOneActionMode) {
                activity.startUserActionMode(ptt)
            } else if (activity is AppCompatActivity) {
                // Finds the cached UserMarker for the tapped user, which ItemActionMode needs for
                // its title, relative time and snippet.
                val markers = userMarkers.filter { i -> i.key == ptt.id }
                val marker = markers.values.firstOrNull()
                if (marker == null) {
                    Ln.e("Could not find among user markers?")
                    return@setOnMarkerClickListener false
                }
                val mode = ItemActionMode(ptt, marker)
                activity.startSupportActionMode(mode)
            } else {
                Ln.e("Unknown activity type")
            }
            return@setOnMarkerClickListener false
        }
        map.uiSettings.isZoomControlsEnabled = true
        
        // Each redrawUsers emission recomputes markers for every known user, filtered by
        // updateUsersLocation.
        PTTListeners.redrawUsers.launchOnEach(this) {
            Ln.d("redrawUsers")
            updateUsersLocation(ContactList.allUsers.values)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map arrives later through onMapReady. The argument fields below are read in the same
        // call, before the map callback.
        this.getMapAsync(this)
        val args: Bundle? = this.arguments
        if (args != null) {
            initialFocusUid = args.getString("initialFocusUid")
            groupId = args.getString("groupId")
            userId = args.getString("ARG_USERID")
            mapTag = args.getString("mapTag")
            lat = args.getDouble("lat")
            lon = args.getDouble("lon")
            oneShotUid = args.getString("oneShotUid")
            accuracy = args.getLong("accuracy", 0L)
            time = args.getLong("time", 0L)
            Ln.d("MAPDEBUG onCreate ${initialFocusUid} ${groupId} ${userId} ${mapTag} ${lat} ${lon} ${oneShotUid} ${accuracy} ${time}")
        }
        
        // Periodically redraw offline users
        lifecycleScope.launch {
            // setDude decides an offline user's visibility from how long ago lastOnline was, so a
            // marker can only disappear after its limit passes if it is rebuilt. This loop does
            // that every 31 seconds, for as long as lifecycleScope is active.
            delay(31_000)
            while (true) {
                val offlineUsers = ContactList.allUsers.values.filter { !it.isOnline }
                Ln.d("Redraw offline users")
                updateUsersLocation(offlineUsers)
                delay(31_000)
            }
        }
    }
    
    override fun onDetach() {
        super.onDetach()
        Ln.d("Detach")
        mMode?.finish()
    }
    
    override fun updateUsersLocation(user: PTTUser) {
        Ln.d("UpdateUser $user")
        // An unknown groupId does not filter here, unlike the collection overload, where an
        // unknown group draws nothing.
        val group: PTTGroup? = ContactList.getGroup(groupId)
        if (group != null) {
            if (!group.hasUser(user)) {
                return
            }
        }
        val uid = userId
        if (uid != null) {
            if (user.id != uid) {
                return
            }
        }
        activity?.runOnUiThread {
            // The view can be gone by the time the posted block runs, and setDude needs the
            // fragment's context.
            if (view == null) return@runOnUiThread
            setDude(user)
        }
    }
    
    override fun updateUsersLocation(users: Collection<PTTUser>) {
        Ln.d("UpdateUsers $users")
        var selectedUsers: Collection<PTTUser>?
        if (groupId != null) {
            val group: PTTGroup? = ContactList.getGroup(groupId)
            Ln.d("Checking members of $groupId")
            if (group != null)
                selectedUsers = users.filter { group.hasUser(it) }
            else {
                Ln.e("No group with id $groupId")
                selectedUsers = null
            }
        } else if (userId != null) {
            selectedUsers = listOfNotNull(users.firstOrNull { it.uid == userId }) // should only be one
        } else if (oneShotUid != null) {
            selectedUsers = listOfNotNull(users.firstOrNull { it.uid == oneShotUid }) // should only be one
        } else {
            selectedUsers = users
        }
        
        activity?.runOnUiThread {
            var cnt: Int = 0
            var focusChanged = false
            selectedUsers?.forEach {
                val location : LatLng? = setDude(it)
                if (location != null) {
                    Ln.d("Found location for user " + it.uid)
                    // The focus point follows the latest location of initialFocusUid or
                    // oneShotUid. The camera only moves if the focus point changed in this batch.
                    if (it.uid == initialFocusUid) {
                        if (location != initialFocusPoint) focusChanged = true
                        initialFocusPoint = location
                    } else if (it.uid == oneShotUid) {
                        Ln.d("MANDEBUG found location of mandown user")
                        if (location != initialFocusPoint) focusChanged = true
                        initialFocusPoint = location
                    }
                    ++cnt
                }
            }
            // For example, a batch where only other users move leaves focusChanged false, so the
            // user's own panning is not overridden.
            if (cnt > 0 && focusChanged)
                moveToFocus()
        }
    }
    
    /**
     * Jumps straight to the focus point at a fixed zoom of 14, with no animation. Does nothing
     * until both a focus point and the map exist.
     */
    private fun moveToFocus() {
        if (initialFocusPoint == null)
            return
        
        if (mMap == null)
            return
        
        val location : LatLng = initialFocusPoint as LatLng
        Ln.i("Zooming in on " + location)
        val position: CameraPosition = CameraPosition.Builder()
            .target(location)
            .zoom(14f)
            .build()
        mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }
    
    /**
     * Builds and caches the UserMarker for one user, draws it, and returns its position. Returns
     * null when the user has no usable location or the icon bitmap cannot be made.
     */
    private fun setDude(user: PTTUser): LatLng? {
        
        val location: Location
        // In one-shot mode the one-shot user's position comes from the fragment arguments, not
        // from the user's lastLocation. A time of 0 leaves the time line out of the snippet.
        if (oneShotUid != null && user.uid == oneShotUid) {
            Ln.d("MANDEBUG setting man-down location " + lat + " " + lon)
            location = Location("MANDOWN")
            location.latitude = lat
            location.longitude = lon
            location.accuracy = accuracy.toFloat()
            location.time = time
        } else if (!PTTPrefs.PREF_showSelfOnMap.getValue() && user.isMe) {
            return null
        } else {
            location = user.lastLocation ?: return null
        }
        // A NaN coordinate would make an invalid LatLng, so such users are skipped.
        if (location.latitude.isNaN() || location.longitude.isNaN()) {
            Ln.e("LOCDEBUG " + user.uid + " NaN location")
            return null
        }
        val pos: LatLng = LatLng(location.latitude, location.longitude)
        val time = Date(location.time)

        var text = StringBuilder().apply {
            append(user.name).append("\n")
            append(getString(R.string.latitude_abbr)).append(": ").append(location.latitude).append("\n")
            append(getString(R.string.longitude_abbr)).append(": ").append(location.longitude).append("\n")
            // Altitude goes into the snippet only when the fix has one and it is not negative.
            if (location.hasAltitude() && location.altitude >= 0) {
                append(getString(R.string.altitude_abbr)).append(": ").append(location.altitude).append("\n")
            }
            append(getString(R.string.accuracy_abbr)).append(": ").append(location.accuracy).append("m\n")
            
            if (time.time > 0) {
                val df = DateFormat.getDateTimeInstance()
                append(getString(R.string.Time)).append(": ").append(df.format(time))
            }
        }.toString()

        val markerDrawable = UserPainter.paintUser(requireContext(), user, location)

        val vis : Boolean

        val bmd : BitmapDescriptor
        try {
            // A NullPointerException here is taken to mean the map services are not ready; the
            // user is then skipped without drawing.
            bmd = BitmapDescriptorFactory.fromBitmap(markerDrawable.bitmap)
        } catch (e : NullPointerException) {
            Ln.e(e, "No google map probably")
            return null
        }

        // Visibility rules: the one-shot user and online users are always shown. An offline user
        // is always shown when the limit is 0, and hidden when lastOnline is 0. Otherwise they are
        // shown while minutes offline < limit. Example: limit 30 and last online 29m59s ago gives
        // 29 (integer division), so the marker shows; 45 minutes ago hides it.
        if (user.uid == oneShotUid) {
            vis = true
        } else if (user.isOnline) {
            vis = true
        } else {
            var hideLimitMinutes = PTTPrefs.PREF_mapShowOfflineMinutes.getValue()
            if (hideLimitMinutes == 0) {
                vis  = true
            } else {
                if (user.lastOnline == 0L) {
                    vis = false
                } else {
                    val offlineLength = (System.currentTimeMillis() - user.lastOnline) / DateUtils.MINUTE_IN_MILLIS // last seen this many minutes ago
                    Ln.d("User ${user.id} offline for ${offlineLength} minutes, limit ${hideLimitMinutes}")
                    vis = offlineLength < hideLimitMinutes
                }
            }
        }

        val mo = MarkerOptions()
            .position(pos)
            .anchor(0.5f, 0.5f)
            .icon(bmd)
            .visible(vis)
        val uMar = UserMarker(mo, location.time, location.accuracy, user.displayName, snippet = text, status=user.status)
        // Replaces any earlier entry, so onMapReady always replays the latest state.
        userMarkers[user.id] = uMar

        drawUserMarker(user.id, uMar)
        drawAccuracyCircle(user.id, uMar)
        
        return pos
    }
    
    /**
     * Adds a marker the first time a user is seen, then reuses it and updates only position, icon
     * and visibility. Title and snippet in the options are not copied to an existing marker.
     */
    private fun drawUserMarker(uid: String, marker: UserMarker) {
        if (mMap == null)
            return
        
        val same = googleMarkers[uid]
        if (same == null) {
            Ln.d("MAPDEBUG adding new marker for " + uid)
            val new = mMap!!.addMarker(marker.markerOptions)
            // The tag is the user id that the marker click listener reads.
            new?.setTag(uid)
            if (new == null) {
                PTTListeners.showDebugToast("Could not add marker for " + uid)
                Ln.e("Could not add marker for " + uid)
                return
            }
            googleMarkers[uid] = new
        } else {
            Ln.d("MAPDEBUG repositioning marker for " + uid)
            same.position = marker.markerOptions.getPosition()
            same.setIcon(marker.markerOptions.getIcon())
            same.setVisible(marker.markerOptions.isVisible)
        }
    }
    
    /**
     * A new circle is created only when accuracy is positive. An existing circle is hidden rather
     * than removed when accuracy drops to 0 or below, so it can be shown again later.
     */
    private fun drawAccuracyCircle(uid: String, marker: UserMarker) {

        Ln.d("MAPDEBUG drawAccuracyCircle " + uid + " " + marker.accuracy)
        if (mMap == null)
            return
        
        val same = googleCircles[uid]
        if (same == null) {
            if (marker.accuracy <= 0f)
                return
            Ln.d("MAPDEBUG adding new circle for " + uid + " accuracy " + marker.accuracy)
            val circleOptions = CircleOptions()
                    .center(marker.markerOptions.getPosition())
                    .radius(marker.accuracy.toDouble())
                    .strokeColor(UserMarker.circleColor)
                    .strokeWidth(3f)
                    .zIndex(10f)
            val new = mMap!!.addCircle(circleOptions)
            googleCircles[uid] = new
        } else {
            Ln.d("MAPDEBUG repositioning circle for " + uid + " accuracy " + marker.accuracy)
            if (marker.accuracy <= 0f) {
                same.setVisible(false)
                return
            }
            same.setCenter(marker.markerOptions.getPosition())
            same.setRadius(marker.accuracy.toDouble())
            same.setVisible(true)
        }
    }
    
    /**
     * Fences are added as new map objects without tracking, so they are only drawn from
     * onMapReady, right after the map was cleared.
     */
    private fun drawFences() {
        if (mMap == null)
            return
        val map = mMap!!
        
        ContactList.getFencedGroups().forEach { group ->
            group.fences?.forEach {
                Ln.d("FENCEDEBUG found ${it}")
                val drawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_group_black_24dp,
                    null
                )
                // The same group icon is decoded again for every fence.
                val bmd = BitmapDescriptorFactory.fromBitmap(drawable!!.toBitmap())
                
                when (it) {
                    is CircleFence -> {
                        val center = LatLng(it.centerLat, it.centerLon)
                        map.addMarker(
                            MarkerOptions()
                                .position(center)
                                .title(group.displayName)
                                .alpha(0.5f)
                                .icon(bmd)
                        )
                        val circleOptions = CircleOptions()
                            .center(center)
                            .radius(it.radius)
                        map.addCircle(
                            circleOptions
                                .strokeColor(CircleFence.strokeColor)
                                .fillColor(CircleFence.fillColor)
                                .strokeWidth(6f)
                        )
                    }
                    
                    
                    is PolygonFence -> {
                        // Polygon is stored as a flat list of latitude/longitude pairs
                        val polygon = mutableListOf<LatLng>()
                        // Reads consecutive pairs: for example, [60.1, 24.9, 60.2, 25.0] gives the
                        // points (60.1, 24.9) and (60.2, 25.0).
                        for (i in it.polygon.indices step 2) {
                            val latitude = it.polygon[i].toDouble()
                            val longitude = it.polygon[i + 1].toDouble()
                            polygon.add(LatLng(latitude, longitude))
                        }
                        
                        // centroid holds latitude at index 0 and longitude at index 1. The
                        // half-transparent group marker is placed there, not at a polygon vertex.
                        val center = LatLng(it.centroid[0].toDouble(), it.centroid[1].toDouble())
                        map.addMarker(
                            MarkerOptions()
                                .position(center)
                                .title(group.displayName)
                                .alpha(0.5f)
                                .icon(bmd)
                        )
                        val polygonOptions = PolygonOptions().addAll(polygon)
                        map.addPolygon(
                            polygonOptions
                                .strokeColor(PolygonFence.strokeColor)
                                .fillColor(PolygonFence.fillColor)
                                .strokeWidth(6f)
                        )
                    }
                    
                }
            }
        }
    }
    
    /**
     * Action mode for a tapped marker when the activity does not provide its own one-to-one action
     * mode. It offers About and, when allowed, one-to-one PTT.
     */
    inner class ItemActionMode(private val user: PTTUser, private val marker: UserMarker) : ActionMode.Callback {
        
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mMode = mode
            val item1 = menu.add(R.string.About)
            item1.setIcon(PTTPrefs.getResourceId(R.attr.ic_about, requireContext()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // One-to-one PTT is offered only when the view model enables it, for another user who
            // is online. The empty Intent marks this item so onActionItemClicked can tell it apart
            // from About.
            if (viewModel.oneToOneEnabled && !user.isMe && user.isOnline)
                menu.add(R.string.OneToOnePTT).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT).intent = Intent()
            
            mode.title = marker.title
            mode.subtitle = marker.getRelativeTime(requireContext())
            return true
        }
        
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Return false if nothing is done
        }
        
        override fun onActionItemClicked(mode: ActionMode, menuitem: MenuItem): Boolean {
            
            if (menuitem.intent != null)
                // Any item with an intent is the one-to-one item. The request is passed to the
                // activity's shared view model rather than handled here.
                viewModel.startOneToOneFlow.tryEmit(user)
            else {
                val acty = activity
                if (acty != null) {
                    MaterialAlertDialogBuilder(acty)
                        .setTitle(marker.title)
                        .setIcon(R.drawable.ic_info_outline_black_24dp)
                        .setMessage(marker.snippet)
                        .show()
                        .setCanceledOnTouchOutside(true)
                }
            }
            
            // Any item ends the action mode, which clears mMode through onDestroyActionMode.
            mode.finish()
            return true
        }
        
        override fun onDestroyActionMode(mode: ActionMode) {
            mMode = null
        }
    }
    
    override fun onPause() {
        super.onPause()
        context?.let {
            // Saves under mapTag, matching the load in onMapReady, so each tagged map keeps its
            // own camera.
            PTTPrefs.saveCameraPosition(mMap, mapTag)
        }
    }
    
    /**
     * Centres on the given point and keeps the current zoom. Does nothing before the map is ready.
     */
    override fun gotoLocation(lat: Double, lon: Double) {
        if (mMap == null) return
        
        val ze = mMap!!.cameraPosition
        
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
    }
    
    override fun saveCamera(context: Context) {
        if (mMap == null) return
        
        // Saves without a mapTag, unlike onPause.
        PTTPrefs.saveCameraPosition(mMap)
    }

}
