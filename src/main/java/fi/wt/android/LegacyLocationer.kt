/*
 * Tracks position through the platform LocationManager, registering this object as the listener
 * with the GPS provider, the network provider, or both, depending on the location config.
 * registerReceiver checks the admin disable flag and the OFF config first. It then hands GPS
 * registration to registerGPSReceiver and registers the network provider itself.
 * unregisterReceiver drops every registration for this listener in one call. The reporting
 * interval comes from preferences, capped at 10 minutes, and the maxAccuracy preference switches
 * GPS to 5 s updates without a distance filter.
 */
package fi.wt.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import roboguice.util.Ln

class LegacyLocationer(service: PTTService) : PTTLocationer(service) {
    private val lm = service.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var isGPSEnabled = false
    /**
     * Minimum movement in metres before a non-max-accuracy update is delivered.
     */
    private val gpsDistance = 20f

    /**
     * Recomputed on every read: the preference is capped at 600 s, so 900 gives 600 and 120 stays
     * 120. An unreadable value gives 600.
     */
    private val interval: Int
        get() {
            var interval = 10 * 60
            try {
                interval = PTTPrefs.getInteger(PTTPrefs.PREF_gpsReporting)
            } catch (e: NumberFormatException) {
            }

            return Math.min(interval, 10 * 60)
        }

    override fun registerReceiver() {
        if (PTTPrefs.AppSettings.disableGps) {
            Ln.i("GPS Location disabled in admin config")
            return
        }

        val config = getLocationConfig(service)
        if (config == LocationConfigValues.OFF) {
            Ln.i("Location OFF")
            // OFF publishes a null location so observers drop the old position.
            _lastLocation.value = null
            return
        }

        // GPS and network are checked separately, so NETWORK_AND_GPS registers both providers with
        // the same listener.
        if (config.hasGPS()) {
            registerGPSReceiver()
        }

        if (config.hasNetwork()) {
            try {
                if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Leaves without a network registration; any GPS registration made above stays
                    // active.
                    return
                }

                lm.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        (interval * 1000).toLong(),
                        gpsDistance,
                        this)
            } catch (e: IllegalArgumentException) {
                Ln.e("No network GPS provider")
            }

        }
    }

    private fun registerGPSReceiver() {
        // Cleared first, so a missing permission or a thrown exception leaves the flag false.
        maxAccuracy = false

        try {
            if (getLocationConfig(service).hasGPS()) {
                // Give up only if neither fine nor coarse location permission is granted
                if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                     ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }

                maxAccuracy = PTTPrefs.getBoolean(PTTPrefs.PREF_maxAccuracyGPS)

                if (maxAccuracy) {
                    Ln.d("LOCDEBUG Requesting extra accurate location")
                    // Requests GPS updates every 5000 ms with zero minimum distance.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            5000,
                            // distance zero tells minimum distance required to cause update,
                            // zero means ALWAYS update
                            0f,
                            this)
                } else {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            (interval * 1000).toLong(),
                            gpsDistance,
                            this)
                }

                // Reached only after a GPS request call returns without throwing.
                isGPSEnabled = true
            }
        } catch (e: IllegalStateException) {
            Ln.e(e, "Could not register GPS receiver")
        } catch (e: IllegalArgumentException) {
            Ln.e(e, "Could Not register GPS")
        }

    }

    override fun unregisterReceiver() {
        // Removes both GPS and network updates, since both were registered with this same
        // listener.
        lm.removeUpdates(this)
    }
}
