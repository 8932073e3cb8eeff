/*
 * Gets the device position from the Google Play services fused location provider and passes each
 * delivered location to the inherited onLocationChanged. registerReceiver checks the admin disable
 * flag, the location config and runtime permissions, then builds a LocationRequest from
 * preferences and subscribes the shared callback on the main looper. unregisterReceiver removes
 * that same callback. The inherited maxAccuracy flag is cleared on each register, read from
 * preferences only for GPS modes, and then picks between a fast 5 s request and a slower,
 * distance-filtered one.
 */
package fi.wt.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import roboguice.util.Ln

class GoogleLocationer(service: PTTService) : PTTLocationer(service) {
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(service)

    /**
     * One callback instance is kept so that removeLocationUpdates in unregisterReceiver matches
     * the one registered.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
            Ln.i("onLocationAvailability $locationAvailability")
        }

        override fun onLocationResult(result: LocationResult) {
            super.onLocationResult(result)

            Ln.d("onLocationResult $result")
            // Results without a lastLocation are skipped instead of passing null on.
            onLocationChanged(result.lastLocation ?: return)
        }
    }

    private fun createLocationRequest(): LocationRequest {
        val locationConfig = getLocationConfig(service)

        // The default and the upper bound in seconds: 600.
        var interval = 10 * 60 // 10 min

        try {
            // Clamps the preference to 0..600 seconds, so 900 becomes 600 and -5 becomes 0. A
            // NumberFormatException while reading it leaves 600.
            interval = PTTPrefs.getInteger(PTTPrefs.PREF_gpsReporting).coerceIn(0, interval)
        } catch (_: NumberFormatException) {
            // Ignore: use default
        }

        val builder = when (locationConfig) {
            LocationConfigValues.NETWORK -> {
                // Seconds become milliseconds here, so 600 gives 600000 ms.
                LocationRequest.Builder(interval * 1000L).apply {
                    setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                }
            }
            LocationConfigValues.GPS, LocationConfigValues.NETWORK_AND_GPS -> {
                // Only GPS modes read this preference. For NETWORK the value stays false, as
                // registerReceiver sets it before building the request.
                maxAccuracy = PTTPrefs.getBoolean(PTTPrefs.PREF_maxAccuracyGPS)

                LocationRequest.Builder(interval * 1000L).apply {
                    setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                }
            }
            else -> {
                Ln.e("UNKNOWN VALUE $locationConfig")
                // Unknown configs get a default-priority request and skip the accuracy tuning
                // below.
                return LocationRequest.Builder(interval * 1000L).build()
            }
        }

        // With maxAccuracy, the interval is replaced by 5 s and no distance filter is set.
        // Otherwise the preference interval is kept, but updates come at most every 30 s and only
        // after 20 m of movement.
        if (maxAccuracy) {
            // builder.build() is called here only to read the priority for the log.
            Ln.d("LOCDEBUG creating location request with interval 5s priority ${builder.build().priority} maxAccuracy true")
            builder.setIntervalMillis(5000)
        } else {
            Ln.d("LOCDEBUG creating location request with interval ${interval}s priority ${builder.build().priority} maxAccuracy false")
            builder.setMinUpdateIntervalMillis(30000)
            builder.setMinUpdateDistanceMeters(20f)
        }

        return builder.build()
    }

    override fun registerReceiver() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        Ln.i("registerReceiver, is google available?: ${googleApiAvailability.isGooglePlayServicesAvailable(service)}")

        if (PTTPrefs.AppSettings.disableGps) {
            Ln.i("GPS Location disabled in admin config")
            return
        }

        // Reset before any early return, so a later NETWORK config never keeps a true value from
        // an earlier registration.
        maxAccuracy = false

        if (getLocationConfig(service) == LocationConfigValues.OFF) {
            Ln.i("LOCDEBUG Location OFF")

            // Turning location OFF publishes null so observers stop seeing the old position.
            _lastLocation.value = null
            return
        }

        val locationRequest = createLocationRequest()

        // Give up only if neither fine nor coarse location permission is granted
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Ln.e("No permission for location")
            return
        }

        try {
            // Updates are delivered on the main looper to the shared callback. A
            // SecurityException, for example after a permission is revoked, is only logged.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper())
        } catch (e: SecurityException) {
            Ln.e(e, "Could not initiate fused location")
        }
    }

    override fun unregisterReceiver() {
        try {
            // Uses the same callback that was registered. A SecurityException is logged, not
            // rethrown.
            fusedLocationClient.removeLocationUpdates(callback)
        } catch (e: SecurityException) {
            Ln.e("Could not remove fusedlocation")
        }
    }
}
