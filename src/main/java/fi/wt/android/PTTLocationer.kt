/*
 * Receives location fixes as a LocationListenerCompat, filters them and publishes the accepted
 * ones. onLocationChanged puts every raw fix into the unfiltered flow, then asks isBetterLocation
 * whether it beats the current best. An accepted fix is written to lastLocation, stored in prefs,
 * sent through the service, and then drives checkFencedGroups, which joins, leaves or notifies
 * geofenced groups. Both flows live in the companion object, so every instance shares them.
 * getLocationConfig works out the effective provider setting from the stored preference, the GPS
 * hardware and the forced-location options, and subclasses supply the receiver registration.
 */
package fi.wt.android

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.location.LocationListenerCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup.FenceType.LEAVEJOIN
import com.wt.poclite.data.PTTGroup.FenceType.NOTIFICATION
import com.wt.poclite.data.PTTGroup.JoinState.NOT_JOINED
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.getValue
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FlavorConfigBase.Features.ALWAYS_LOCATION
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import roboguice.util.Ln

abstract class PTTLocationer(protected val service: PTTService) :
    LocationListenerCompat {

    /**
     * Stored by name in prefs, so renaming a constant makes old stored values fail valueOf in
     * getLocationConfig.
     */
    enum class LocationConfigValues {
        OFF,
        NETWORK,
        GPS,
        NETWORK_AND_GPS;

        /**
         * NETWORK_AND_GPS answers true for both providers and OFF answers false for both, so
         * callers can test each provider on its own.
         */
        fun hasNetwork(): Boolean {
            return this == NETWORK_AND_GPS || this == NETWORK
        }

        fun hasGPS(): Boolean {
            return this == NETWORK_AND_GPS || this == GPS
        }
    }

    /**
     * When true, isBetterLocation accepts every fix without any comparison or interference check.
     */
    protected var maxAccuracy: Boolean = false

    /**
     * Ordered by fix time, and the comparator treats two fixes with the same time as duplicates,
     * so add keeps only the first. After each check this holds at most three fixes.
     */
    private var interferencePreventionLocations = sortedSetOf<Location>(compareBy { it.time })

    private fun calculateSpeed(
        previous: Location, new: Location
    ): Float {
        // distanceTo gives metres and Location.time is in milliseconds, so the result is in km/h.
        // For example, 1000 m in 60 s gives 1 km / (1/60 h) = 60 km/h.
        val distanceBetweenPrevious = previous.distanceTo(new) / 1000.0
        Ln.d("Distance: $distanceBetweenPrevious")
        val hoursBetween = (new.time - previous.time) / 1000.0 / 3600.0
        Ln.d("Time difference: $hoursBetween")

        // Equal or reversed timestamps give 0, which checkForInterference counts as a normal
        // speed.
        if (hoursBetween > 0) {
            return (distanceBetweenPrevious / hoursBetween).toFloat()
        }
        return 0F
    }

    private fun checkForInterference(
        newLocation: Location,
        previousLocation: Location
    ): Location {
        // Fix timestamps are compared with the wall clock, so history entries more than five
        // minutes old drop out.
        val fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000
        // The list is time-ordered, so takeLast(3) keeps the three newest recent fixes.
        val lastNLocations = interferencePreventionLocations.filter {
            it.time > fiveMinutesAgo
        }.takeLast(3)

        // With no recent history, the set is reset to just this fix and the fix is accepted
        // unchecked.
        if (lastNLocations.isEmpty()) {
            Ln.d("First location, no interference check")
            interferencePreventionLocations.clear()
            interferencePreventionLocations.add(newLocation)
            return newLocation
        }

        Ln.d(
            "Locations within 5 minutes: ${
                lastNLocations.joinToString {
                    "(${it.time},${it.latitude},${it.longitude})"
                }
            }"
        )

        val speedsRequired = lastNLocations.map {
            calculateSpeed(it, newLocation)
        }

        // The new fix joins the history whether it is accepted or rejected, so a rejected fix
        // still becomes a reference point for the next check.
        interferencePreventionLocations.clear()
        interferencePreventionLocations.addAll(lastNLocations.takeLast(2))
        interferencePreventionLocations.add(newLocation)

        Ln.d("Speeds required: $speedsRequired")

        // One plausible speed is enough to accept. For example, speeds [950, 120] accept the fix
        // because of the 120.
        if (speedsRequired.isNotEmpty()) {
            speedsRequired.forEach {
                if (it < 400F) {
                    Ln.d("One speed was normal, accepting location")
                    return newLocation
                }
            }
        }

        Ln.d("All speeds were over 400km/h, rejecting new location")
        // Returning the previous best makes isBetterLocation see identical coordinates and reject
        // the fix.
        return previousLocation
    }

    private fun isBetterLocation(
        possibleBetterLocation: Location, currentBestLocation: Location?
    ): Boolean {
        var posBetterLoc = possibleBetterLocation
        if (maxAccuracy) {
            return true
        }
        val twoMinutes = 1000 * 60 * 2
        // The interference check runs only when a best location already exists, because it needs a
        // previous fix to fall back on.
        if (getValue(PTTPrefs.PREF_gpsInterferenceProtection) && currentBestLocation != null) {
            posBetterLoc = checkForInterference(posBetterLoc, currentBestLocation)
        }

        if (currentBestLocation == null) {
            return true
        }

        // Exact coordinate equality rejects the fix, and this is also how an interference
        // rejection ends up as false.
        if (posBetterLoc.latitude == currentBestLocation.latitude && posBetterLoc.longitude == currentBestLocation.longitude) {
            Ln.d("Equal to best location")
            return false
        }

        val timeDelta = posBetterLoc.time - currentBestLocation.time
        // A fix more than 120000 ms newer wins whatever its accuracy, and one more than 120000 ms
        // older always loses.
        val isSignificantlyNewer = timeDelta > twoMinutes
        val isSignificantlyOlder = timeDelta < -twoMinutes
        val isNewer = timeDelta > 0

        if (isSignificantlyNewer) {
            return true
        } else if (isSignificantlyOlder) {
            Ln.d("Significantly older")
            return false
        }

        // Accuracy is a radius in metres, so a larger value is worse. toInt truncates, so 10.4
        // against 10.0 gives 0 and counts as neither more nor less accurate.
        val accuracyDelta = (
                posBetterLoc.accuracy -
                        currentBestLocation.accuracy
                ).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        val isFromSameProvider = isSameProvider(
            posBetterLoc.provider,
            currentBestLocation.provider
        )

        // The first accepting rule wins. For example, a newer fix 150 m less accurate is accepted
        // from the same provider but rejected from a different one, because the limit is 200.
        if (isMoreAccurate) {
            return true
        } else if (isNewer && !isLessAccurate) {
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true
        }

        Ln.d("Not newer or better than $currentBestLocation")
        return false
    }

    private fun isSameProvider(
        provider1: String?,
        provider2: String?
    ): Boolean {
        // Null providers match only each other.
        return if (provider1 == null) {
            provider2 == null
        } else provider1 == provider2
    }

    fun checkFencedGroups() {
        // Skipped for basic clients and until some fix has been accepted.
        if (PTTPrefs.isBasicClient()) {
            return
        }
        val newLocation = lastLocation.value ?: return
        ContactList.getFencedGroups().forEach {
            when (it.fencetype) {
                // Only joined groups are checked, and wasWithinFence remembers the last side, so a
                // message goes out only when the boundary is crossed.
                NOTIFICATION -> {
                    if (it.isJoined) {
                        val newState = it.isWithinFence(newLocation)
                        if (newState != it.wasWithinFence) {
                            it.wasWithinFence = newState
                            service.sendFenceNotificationMessage(it)
                        }
                    }
                }

                // Re-evaluated on every accepted fix. While inside and still NOT_JOINED, each call
                // requests a join again. Outside, any other join state leads to a leave.
                LEAVEJOIN -> {
                    val joinState = it.joinState.value
                    val isWithinFence = it.isWithinFence(newLocation)
                    if (isWithinFence) {
                        if (joinState == NOT_JOINED) {
                            Ln.d("FENCEDEBUG location within fence, joining ${it.id}")
                            service.joinGroup(it.id)
                        }
                    } else {
                        // Force re-draw of groups
                        PTTListeners.onUpdateGroups()
                        if (joinState != NOT_JOINED) {
                            Ln.d("FENCEDEBUG location outside fence, leaving ${it.id}")
                            service.leaveGroup(it.id)
                        }
                    }
                }

                else -> Ln.e("FENCEDEBUG unknown fence type ${it.fencetype}")
            }
        }

        // One final redraw after the loop whenever any fenced group exists.
        if (ContactList.getFencedGroups().isNotEmpty()) {
            PTTListeners.onUpdateGroups()
        }
    }

    abstract fun registerReceiver()

    abstract fun unregisterReceiver()

    companion object {
        // Protected and static so that subclasses can publish fixes while outsiders see only the
        // read-only lastLocation.
        @JvmStatic
        protected val _lastLocation = MutableStateFlow<Location?>(null)
        val lastLocation = _lastLocation.asStateFlow()

        private val _lastUnfilteredLocation = MutableStateFlow<Location?>(null)
        val lastUnfilteredLocation = _lastUnfilteredLocation.asStateFlow()

        fun getLocationConfig(context: Context): LocationConfigValues {
            val locationPref = PTTPrefs.PREF_locationConfig
            val encryptedSharedPrefs: SharedPreferences = PTTPrefs.encryptedSharedPrefs
            // A non-string value stored under the key throws ClassCastException, and an unknown
            // name throws IllegalArgumentException. Either way the bad entry is removed and the
            // default is used.
            val locationRaw: LocationConfigValues = try {
                LocationConfigValues.valueOf(
                    encryptedSharedPrefs.getString(locationPref.key, locationPref.default.name)
                        ?: locationPref.default.name
                )
            } catch (e: ClassCastException) {
                Ln.e("Invalid settings class for ${locationPref.key}, removing old")
                encryptedSharedPrefs.edit().remove(locationPref.key).apply()
                locationPref.default
            } catch (e: IllegalArgumentException) {
                Ln.e("Invalid enum value for ${locationPref.key}, removing old")
                encryptedSharedPrefs.edit().remove(locationPref.key).apply()
                locationPref.default
            }
            val hasGPS = context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
            return when (locationRaw) {
                LocationConfigValues.OFF -> {
                    // ALWAYS_LOCATION or forced location turns OFF into NETWORK_AND_GPS without
                    // checking for GPS hardware.
                    if (FlavorConfigBase.hasFeature(ALWAYS_LOCATION) || PTTPrefs.isLocationForced(context)) {
                        Ln.i("Overriding disabled location because of ALWAYS/FORCE LOCATION")
                        LocationConfigValues.NETWORK_AND_GPS
                    } else {
                        LocationConfigValues.OFF
                    }
                }

                // Without GPS hardware this quietly drops to network only.
                LocationConfigValues.NETWORK_AND_GPS -> {
                    if (hasGPS) {
                        LocationConfigValues.NETWORK_AND_GPS
                    } else {
                        LocationConfigValues.NETWORK
                    }
                }

                LocationConfigValues.GPS -> {
                    if (hasGPS) {
                        LocationConfigValues.GPS
                    } else {
                        // No GPS hardware: fall back to network only if location is forced
                        if (FlavorConfigBase.hasFeature(ALWAYS_LOCATION) || PTTPrefs.isLocationForced(
                                context
                            )
                        ) {
                            Ln.i("Overriding GPS location to network because of ALWAYS/FORCE LOCATION")
                            LocationConfigValues.NETWORK
                        } else {
                            LocationConfigValues.OFF
                        }
                    }
                }
                LocationConfigValues.NETWORK -> LocationConfigValues.NETWORK
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        Ln.i("LOCDEBUG onLocationChanged $location")
        // Recorded before filtering, so observers of the unfiltered flow see fixes that are
        // rejected afterwards.
        _lastUnfilteredLocation.value = location
        if (isBetterLocation(location, lastLocation.value)) {
            Ln.d("LOCDEBUG new best location $location")
            _lastLocation.value = location
            PTTPrefs.storeLocation(location)
            service.sendLocation(location)
            checkFencedGroups()
        } else {
            Ln.d("LOCDEBUG But it was worse than the previous location")
        }
    }

    /**
     * Builds a fix at fixed coordinates with 1 m accuracy and the current time. Because it goes
     * through onLocationChanged, it still faces isBetterLocation and the interference history.
     */
    fun sendAbsurdLocation() {
        onLocationChanged(
            Location("WTMOCK").also {
                it.latitude = 33.27414056497163
                it.longitude = 31.956860705800384
                it.accuracy = 1F
                it.altitude = 1.0
                it.time = System.currentTimeMillis()
            }
        )
    }

    fun sendMockLocation(lat: Double, lon: Double) {
        // Mock fixes are refused unless the effective config resolves to OFF, including after the
        // ALWAYS/forced overrides, and unless the client is a debug build.
        val locationConfig = getLocationConfig(service)
        if (locationConfig != LocationConfigValues.OFF) {
            PTTListeners.showToast("Mock locations allowed only with Settings->Advanced->Map->Provider->Disabled")
            return
        }

        if (!PTTPrefs.AppSettings.isDebug) {
            PTTListeners.showToast("Mock locations allowed only with debug client")
            return
        }
        val mockLocation = Location("WTMOCK")

        mockLocation.latitude = lat
        mockLocation.longitude = lon
        mockLocation.accuracy = 1F
        mockLocation.altitude = 1.0
        mockLocation.time = System.currentTimeMillis()

        // Bypasses isBetterLocation and the interference history and writes both flows directly,
        // so the mock fix always becomes the best location.
        _lastUnfilteredLocation.value = mockLocation
        _lastLocation.value = mockLocation
        PTTPrefs.storeLocation(mockLocation)
        service.sendLocation(mockLocation)
        checkFencedGroups()
    }
}
