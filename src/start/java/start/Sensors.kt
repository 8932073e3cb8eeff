/*
 * Stands in for the phone's location and motion hardware, which Robolectric's device lacks: a GPS
 * receiver (the network provider gives the same fix) and an accelerometer. Both report as the
 * hardware does, through Robolectric's LocationManager and SensorManager, to whatever the app
 * registered there; the script's `location` and `sensor` steps say where the phone is and how it moves.
 */
package start

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

object Sensors {
    private const val G = 9.81f
    /** SENSOR_DELAY_NORMAL's rate, and a GPS receiver's fix a second. */
    private const val SAMPLE_MS = 200L
    private const val FIX_MS = 1000L

    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    private lateinit var accelerometer: Sensor
    private var fix: Location? = null
    /** The accelerometer's reading (m/s²) at a time (ms) since the motion began; at first the phone lies flat and still. */
    private var motion: (Long) -> FloatArray = { floatArrayOf(0f, 0f, G) }
    private var since = 0L

    /** The device's hardware, before the app's process starts. */
    fun install(context: Context) {
        val pm = shadowOf(context.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        pm.setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true)
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true)
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        fix = null
        still(0f, 0f, G)
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                sample()
                main.postDelayed(this, SAMPLE_MS)
            }
        })
        main.post(object : Runnable {
            override fun run() {
                report()
                main.postDelayed(this, FIX_MS)
            }
        })
    }

    /** `location LAT LON [ACCURACY]`: the phone is there (accuracy in metres, default 10). */
    fun location(w: List<String>): String? {
        val lat = w.getOrNull(1)?.toDoubleOrNull()
        val lon = w.getOrNull(2)?.toDoubleOrNull()
        val accuracy = w.getOrNull(3)?.toFloatOrNull() ?: 10f
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) return "location LAT LON [ACCURACY]"
        fix = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = accuracy
        }
        report()
        return null
    }

    /** `sensor accelerometer X Y Z` (held still so), `sensor shake` (carried about), `sensor fall` (dropped, then lying still). */
    fun sensor(w: List<String>): String? {
        when (w.getOrNull(1)) {
            "accelerometer" -> {
                val v = w.drop(2).map { it.toFloatOrNull() }
                if (v.size != 3 || v.any { it == null }) return "sensor accelerometer X Y Z"
                still(v[0]!!, v[1]!!, v[2]!!)
            }
            // A person walking with the phone: about 1.8 steps a second
            "shake" -> move { t ->
                val s = sin(2 * PI * 1.8 * t / 1000).toFloat()
                floatArrayOf(3f * s, 2f * sin(2 * PI * 0.9 * t / 1000).toFloat(), G + 4f * s * s - 2f)
            }
            // Free fall, the impact, then lying on its back
            "fall" -> move { t ->
                when {
                    t < 600 -> floatArrayOf(0f, 0f, 0f)
                    t < 800 -> floatArrayOf(6f, -9f, 4 * G)
                    else -> floatArrayOf(0f, 0f, G)
                }
            }
            else -> return "sensor accelerometer X Y Z | shake | fall"
        }
        return null
    }

    private fun still(x: Float, y: Float, z: Float) = move { floatArrayOf(x, y, z) }

    private fun move(m: (Long) -> FloatArray) {
        motion = m
        since = SystemClock.uptimeMillis()
    }

    /** The accelerometer's sample, to the listeners registered for it. */
    private fun sample() {
        val event = SensorEventBuilder.newBuilder()
            .setSensor(accelerometer)
            .setValues(motion(SystemClock.uptimeMillis() - since))
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
            .setTimestamp(SystemClock.elapsedRealtimeNanos())
            .build()
        shadowOf(sensorManager).sendSensorEventToListeners(event, accelerometer)
    }

    /** The receiver's fix, fresh, from GPS and the network provider (the location manager keeps to each request's interval and distance). */
    private fun report() {
        val f = fix ?: return
        val lm = shadowOf(locationManager)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            lm.simulateLocation(Location(f).also {
                it.provider = provider
                it.time = System.currentTimeMillis()
                it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }
}
