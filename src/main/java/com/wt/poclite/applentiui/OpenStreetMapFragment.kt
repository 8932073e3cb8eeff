/*
 * Shows an osmdroid map of users and geofences inside a fragment that the hosting screen can drive
 * through MapFragmentInterface. onCreateView builds the MapView and its overlays, and draws every
 * circle and polygon fence of the fenced groups once. After that, user markers are redrawn from
 * three sources: the redrawUsers listener, a 31-second loop for offline users, and direct calls to
 * the updateUsersLocation overloads. Those calls filter users by the group, user or one-shot id
 * taken from the fragment arguments in onCreate. They then hop to the UI thread, where setDude
 * replaces each user's marker and the map may recentre on the focus user. The camera position is
 * saved and restored per mapTag across pause and resume.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.CircleFence
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PolygonFence
import com.wt.poclite.service.getValue
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.MapViewModel
import com.wt.poclite.ui.R
import com.wt.poclite.ui.UserOverlayItem
import java.net.InetSocketAddress
import java.net.Proxy
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.ScaleBarOverlay
import roboguice.util.Ln

/**
 * Every field below is filled from the arguments in onCreate; lat, lon, accuracy and time are used
 * only for the one-shot user's marker.
 */
class OpenStreetMapFragment : Fragment(), MapFragmentInterface {

    private val viewModel: MapViewModel by activityViewModels()
    private var initialFocusUid: String? = null
    private var groupId: String? = null
    private var userId: String? = null
    private var mapTag: String? = null
    private var oneShotUid: String? = null
    private var lat = 0.0
    private var lon = 0.0
    private var accuracy: Long = 0
    private var time: Long = 0

    // view
    private var map: MapView? = null
    // Where the map was last centred on the focus user
    private var focusGeoPoint: GeoPoint? = null

    // overlays
    private var usersOverlay: PTTUserOverlay? = null
    /**
     * This overlay and the polygon one hold only the centre markers of fences; the polygon
     * outlines are separate Polygon overlays added directly to the map.
     */
    private var circleFencesOverlay: CircleFenceGroupOverlay? = null
    private var polygonFencesOverlay: PolygonFenceGroupOverlay? = null

    // mapnik without TLS
    private val mapnikNoTLS: OnlineTileSourceBase = XYTileSource(
        "Mapnik",
        0,
        19,
        256,
        ".png",
        arrayOf("http://tile.openstreetmap.org/"),
        "© OpenStreetMap contributors",
        TileSourcePolicy(
            2,
            TileSourcePolicy.FLAG_NO_BULK
                    or TileSourcePolicy.FLAG_NO_PREVENTIVE
                    or TileSourcePolicy.FLAG_USER_AGENT_MEANINGFUL
                    or TileSourcePolicy.FLAG_USER_AGENT_NORMALIZED
        )
    )

    /**
     * Needs an AppCompatActivity host, because the cast below throws otherwise. Each call builds a
     * fresh MapView and fresh overlays, so fences are drawn from ContactList as it stands at that
     * moment.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Ln.d("onCreateView")
        val context: AppCompatActivity = activity as AppCompatActivity

        val map = MapView(inflater.context)

        map.setTilesScaledToDpi(true)
        // Tile source policy: zoom 0 to 19, 256-pixel PNG tiles, at most 2 concurrent downloads,
        // no bulk or preventive downloading.
        map.setTileSource(mapnikNoTLS)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        map.setMultiTouchControls(true)

        // The !! throws if the drawable resource cannot be loaded, which aborts view creation.
        val iconMeDrawable = ResourcesCompat.getDrawable(
            map.resources,
            R.drawable.baseline_person_pin_circle_white_36,
            null
        )!!
        usersOverlay = PTTUserOverlay(iconMeDrawable, context, map, viewModel)

        val iconCircleFenceDrawable = ResourcesCompat.getDrawable(
            map.resources,
            R.drawable.ic_group_black_24dp,
            null
        )!!
        circleFencesOverlay = CircleFenceGroupOverlay(iconCircleFenceDrawable, context, map)

        val iconPolyFenceDrawable = ResourcesCompat.getDrawable(
            map.resources,
            R.drawable.ic_group_black_24dp,
            null
        )!!
        polygonFencesOverlay = PolygonFenceGroupOverlay(iconPolyFenceDrawable, context, map)
        // Groups whose fences list is null are skipped by the ?. below.
        for (g in ContactList.fencedGroups) {
            val freshFences = g.fences
            freshFences?.forEach { f ->
                Ln.d("FENCEDEBUG found $f")
                when (f) {
                    is CircleFence -> {
                        val lat = f.centerLat
                        val lon = f.centerLon
                        val geoPoint = GeoPoint(lat, lon)
                        circleFencesOverlay?.addItem(
                            CircleFenceOverlayItem(
                                context,
                                geoPoint,
                                g.displayName,
                                g.id,
                                g.id,
                                f.radius
                            )
                        )
                    }

                    is PolygonFence -> {
                        // Example: polygon [60.1, 24.9, 60.2, 25.0, 60.15, 25.1] gives three
                        // points, and the closing copy of the first point makes four.
                        val renderedPolygonCoords = mutableListOf<GeoPoint>()
                        // polygon is a flat list of lat/lon pairs
                        for (idx in f.polygon.indices step 2) {
                            // OpenStreetMap library double type
                            renderedPolygonCoords.add(
                                GeoPoint(
                                    f.polygon[idx].toDouble(),
                                    f.polygon[idx + 1].toDouble()
                                )
                            )
                        }
                        // Repeating the first point closes the ring. An empty polygon gets no
                        // closing point and renders nothing.
                        if(renderedPolygonCoords.isNotEmpty()) {
                            renderedPolygonCoords.add(renderedPolygonCoords[0])
                        }
                        val renderPolyFence = Polygon().apply {
                            fillPaint.color = this.fillPaint.color
                            points = renderedPolygonCoords
                            title = g.displayName
                            outlinePaint.strokeWidth = 6f
                            outlinePaint.color = PolygonFence.strokeColor
                            fillPaint.color = PolygonFence.fillColor
                        }

                        // This is added before the overlay list below, and osmdroid draws overlays
                        // in list order, so the fence shapes sit underneath the markers.
                        map.overlays.add(renderPolyFence)
                        // We need a center to indicate where poly fence is
                        val centerLat = f.centroid[0].toDouble()
                        // The centroid is read as [lat, lon], like the polygon pairs, and only
                        // sets the marker position.
                        val centerLon = f.centroid[1].toDouble()
                        val geoPoint = GeoPoint(centerLat, centerLon)

                        polygonFencesOverlay?.addItem(
                            PolygonFenceOverlayItem(
                                context,
                                geoPoint,
                                g.displayName,
                                g.id,
                                g.id,
                                renderedPolygonCoords
                            )
                        )
                    }
                }
            }
        }

        map.overlays?.addAll(
            listOf(
                usersOverlay,
                circleFencesOverlay,
                polygonFencesOverlay,
                ScaleBarOverlay(map),
                CopyrightOverlay(context)
            )
        )
        this.map = map
        return map
    }

    /**
     * Clearing focusGeoPoint means the next view recentres on the focus user even if the location
     * is unchanged.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        map?.onDetach()
        map = null
        focusGeoPoint = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { a ->
            initialFocusUid = a.getString("initialFocusUid")
            groupId = a.getString("groupId")
            userId = a.getString("ARG_USERID")
            mapTag = a.getString("mapTag")
            // Bundle.getDouble returns 0.0 when the key is absent, so a missing position becomes
            // 0,0.
            lat = a.getDouble("lat")
            lon = a.getDouble("lon")
            oneShotUid = a.getString("oneShotUid")
            accuracy = a.getLong("accuracy", 0)
            time = a.getLong("time", 0)
            Ln.d(
                "MAPDEBUG onCreate $initialFocusUid $groupId $userId $mapTag $lat $lon $oneShotUid $accuracy $time"
            )
        }
        // redraw offline and stale user
        lifecycleScope.launch {
            // The loop lives on the fragment lifecycle, not the view's, so it can run with no
            // view. updateUsersLocation then just logs and returns.
            delay(31000)
            while (true) {
                // Offline users get no location updates, so this periodic pass lets setDude drop
                // them once they pass the offline-minutes limit.
                val offlineUsers = ContactList.allUsers.values.filter { !it.isOnline }
                Ln.d("Redraw offline users")
                updateUsersLocation(offlineUsers)
                delay(31000)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each redrawUsers emission redraws all known users, and the collection overload applies
        // the group, user or one-shot filter.
        PTTListeners.redrawUsers.launchOnEach(this) {
            Ln.d("redrawUsers")
            updateUsersLocation(ContactList.allUsers.values)
        }
    }

    override fun onResume() {
        super.onResume()

        val context = context ?: return
        // The camera position is stored per mapTag, so different map screens keep separate
        // positions.
        PTTPrefs.loadCameraPosition(map, mapTag)
    }

    override fun onPause() {
        super.onPause()
        val context = context ?: return
        PTTPrefs.saveCameraPosition(map, mapTag)
    }

    override fun onDetach() {
        super.onDetach()
        usersOverlay?.closeActionMode()
    }

    /**
     * The group filter applies only when the group exists; an unknown groupId lets every user
     * through. This overload compares user.id, while the collection overload compares uid.
     */
    override fun updateUsersLocation(user: PTTUser) {
        Ln.d("Updating location")
        val groupId = this.groupId
        val group = ContactList.getGroup(groupId)
        if (group != null && !group.hasUser(user)) return
        val userId = this.userId
        if (userId != null && user.id != userId) {
            Ln.d("User not our chosen userid $userId")
            return
        }

        // setDude touches the map and overlays, so it runs on the UI thread. It is skipped when
        // the view is already gone.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            setDude(user)
        }
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        Ln.d("Updating locations")

        // Filters are exclusive and checked in order: groupId, then userId, then oneShotUid,
        // otherwise all users. The userId and one-shot cases keep at most the first match.
        val selectedUsers = when {
            groupId != null -> {
                // Filter only members of selected group
                val group = ContactList.getGroup(groupId)
                Ln.d("Checking members of $groupId")
                if (group == null) {
                    Ln.e("No group with id $groupId")
                    // A null selection means nothing is drawn and the camera stays where it is.
                    null
                } else {
                    users.filter { group.hasUser(it) }
                }
            }

            userId != null -> {
                listOfNotNull(users.firstOrNull {
                    it.uid == userId
                })
            }

            oneShotUid != null -> {
                // FIXME, this one shot is always single
                listOfNotNull(users.firstOrNull {
                    it.uid == oneShotUid
                })
            }
            // All users on map without group
            else -> users
        }

        activity?.runOnUiThread {
            if (view == null) {
                Ln.e("No view yet, not updating users location")
                return@runOnUiThread
            }
            var initialFocusGeoPoint: GeoPoint? = null
            var numBouncedDudes = 0
            // Every selected user's marker is replaced, even when the camera does not move.
            selectedUsers?.forEach { user ->
                val geoPoint = setDude(user)
                if (geoPoint != null) {
                    Ln.d("Found location for user ${user.uid} $geoPoint")
                    // focus on initial user
                    when (user.uid) {
                        // If initialFocusUid equals oneShotUid, this branch takes the match. When
                        // several users match, the last one drawn decides the focus point.
                        initialFocusUid -> {
                            initialFocusGeoPoint = geoPoint
                        }

                        oneShotUid -> {
                            Ln.d("MANDEBUG found location of mandown user")
                            initialFocusGeoPoint = geoPoint
                        }
                    }
                    numBouncedDudes++
                }
            }
            // None of dudes got bounced, do nothing
            if (numBouncedDudes == 0) return@runOnUiThread
            // if there is no initial focus user then do nothing and let map user wander by himself
            // The camera only moves if the focus point changed, so a redraw keeps the user's own
            // pan and zoom.
            if (initialFocusGeoPoint != null && initialFocusGeoPoint != focusGeoPoint) {
                Ln.i("Zooming in on %s", initialFocusUid)
                focusGeoPoint = initialFocusGeoPoint
                // Zoom 14 is applied together with the centre, so the first fix for the focus user
                // resets any manual zoom.
                map?.controller?.setZoom(14.0)
                map?.controller?.setCenter(initialFocusGeoPoint)
            }
        }
    }

    /**
     * Place dude on map
     */
    private fun setDude(ptttUser: PTTUser?): GeoPoint? {
        // Returns the point where the marker was placed, or null when it was removed or skipped. A
        // null return means no view, no activity, the self user hidden, an offline user past the
        // limit, or no usable location.
        val user = ptttUser ?: run {
            Ln.d("setDude got null user")
            return null
        }
        if (view == null) {
            Ln.d("No view, not setting dude")
            return null
        }

        // Context now comes from activity
        if (activity == null) {
            Ln.d("No activity, not setting dude")
            return null
        }

        // While oneShotUid is set, the one-shot user gets the location passed in the
        // arguments, not their own lastLocation.
        val lastLocation = when {
            // This branch skips the self and offline checks, so the one-shot user is always shown
            // at the argument position.
            oneShotUid != null && user.uid == oneShotUid -> {
                Ln.d("MANDEBUG setting man-down location %f %f", lat, lon)
                // If this is man down, we take values from intent
                Location("MANDOWN").apply {
                    latitude = lat
                    longitude = lon
                    this.accuracy = this@OpenStreetMapFragment.accuracy.toFloat()
                    time = this@OpenStreetMapFragment.time
                }
            }
            else -> {
                if (user.isMe && !PTTPrefs.PREF_showSelfOnMap.getValue()) {
                    // Removing here also clears any marker left from before the preference was
                    // turned off.
                    usersOverlay?.removeUserItems(user)
                    return null
                }
                // Check if we are hiding offline users after some time
                if (user.isOnline.not()) {
                    val limitMins = PTTPrefs.PREF_mapShowOfflineMinutes.getValue()
                    // 0 means offline users are always shown
                    if (limitMins != 0) {
                        // A lastOnline of 0 leaves underLimit false, so a user with no known
                        // online time is hidden whenever a limit is set.
                        var underLimit = false
                        if (user.lastOnline != 0L) {
                            val current = System.currentTimeMillis()
                            // Integer division floors the value. Example: limit 30, offline for
                            // 45.9 minutes gives 45, which is not under 30, so the marker is
                            // removed; at 29.9 minutes it gives 29 and the marker stays.
                            val offlineForMinutes = (current - user.lastOnline) / DateUtils.MINUTE_IN_MILLIS
                            Ln.d("User ${user.id} offline for $offlineForMinutes minutes, limit $limitMins")
                            underLimit = offlineForMinutes < limitMins
                        }
                        if (!underLimit) {
                            usersOverlay?.removeUserItems(user)
                            return null
                        }
                    }
                }
                val location = user.lastLocation ?: return null
                // A NaN latitude marks a location without a fix; it is dropped instead of being
                // drawn at an invalid point.
                if (location.latitude.isNaN()) {
                    return null
                }
                location
            }
        }

        val userLat = lastLocation.latitude
        val userLong = lastLocation.longitude
        val userGeoPoint = GeoPoint(userLat, userLong)

        val locationTime = lastLocation.time
        // now we can remove from map silently (cache is normal)
        usersOverlay?.removeUserItems(user)
        val info = StringBuilder()
        info.appendLine(user.name)
        info.appendLine("${getString(R.string.latitude_abbr)}: ${lastLocation.latitude}")
        info.appendLine("${getString(R.string.longitude_abbr)}: ${lastLocation.longitude}")
        // Put altitude only if it is provided
        if (lastLocation.hasAltitude() && lastLocation.altitude >= 0) {
            info.appendLine("${getString(R.string.altitude_abbr)}: ${lastLocation.altitude}")
        }

        info.appendLine("${getString(R.string.accuracy_abbr)}: ${lastLocation.accuracy}m")
        val date = Date(locationTime)
        // A location time of 0 or less leaves the Time line out instead of printing the epoch.
        if (date.time > 0) {
            val formatter = DateFormat.getDateTimeInstance()
            val time = formatter.format(date)
            info.append("${getString(R.string.Time)}: $time")
        }
        val item = UserOverlayItem(
            requireActivity(),
            userGeoPoint,
            user.displayName,
            info.toString(),
            user,
            lastLocation,
            date
        )
        // The user object keeps a reference to its marker only while a one-shot user is set.
        if (oneShotUid != null) {
            user.overlay = item
        }
        usersOverlay?.addItem(item)



        // Forces a redraw so the replaced marker shows right away.
        map?.invalidate()
        return userGeoPoint
    }

    /**
     * Pans with animation and keeps the current zoom.
     */
    override fun gotoLocation(latitude: Double, longitude: Double) {
        map?.controller?.animateTo(
            GeoPoint(
                latitude,
                longitude
            )
        )
    }

    /**
     * Uses the save overload without mapTag, unlike onPause.
     */
    override fun saveCamera(context: Context) {
        val map = map ?: return
        PTTPrefs.saveCameraPosition(map)
    }

    companion object {
        /**
         * Affects osmdroid's global Configuration, which is shared by every MapView in the
         * process.
         */
        fun setMapProxy(enable: Boolean) {

            if (!enable) {
                Ln.d("Disabling map proxy")
                Configuration.getInstance().httpProxy = null
                return
            }
            // With no host or no positive port, the call logs and returns, leaving any existing
            // proxy setting unchanged.
            if (FlavorConfigBase.getHttpProxyHost() == null) {
                Ln.e("No proxy host")
                return
            }
            if (FlavorConfigBase.getHttpProxyPort() <= 0) {
                Ln.e("No proxy port")
                return
            }

            Ln.i("Using proxy host: ${FlavorConfigBase.getHttpProxyHost()}:${FlavorConfigBase.getHttpProxyPort()}")
            // Need to resolve dns in background
            CoroutineScope(Dispatchers.IO).launch {
                // This InetSocketAddress constructor tries to resolve the host name, which blocks
                // on DNS, so it runs on the IO dispatcher.
                val inetSockAddress =
                    InetSocketAddress(FlavorConfigBase.getHttpProxyHost(), FlavorConfigBase.getHttpProxyPort())

                // The resolved address is applied on the main thread. Because the scope is not
                // tied to any lifecycle, this completes even if the caller is gone.
                launch(Dispatchers.Main)
                {
                    Ln.i("Setting map proxy $inetSockAddress")
                    Configuration.getInstance()
                        .setHttpProxy(Proxy(Proxy.Type.HTTP, inetSockAddress))
                }
            }
        }
    }
}
