/*
 * Watches acceleration to decide when the device has stayed still too long, and calls
 * service.reportManDown when it has. The constructor chooses one sensor. registerReceiver loads
 * the thresholds from PTTPrefs and subscribes to that sensor; unregisterReceiver stops detection
 * and unsubscribes. Each event becomes an integer movement sum, the sum of absolute axis values,
 * and checkTheSumAgainstThreshold times quiet periods in manDeadSince. When the debug preference
 * is on, a main-looper runnable shows a toast every 10 seconds with highestMovementForInterval,
 * the largest sum seen by the sensor path since the last toast.
 */
package com.wt.poclite.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToInt
import roboguice.util.Ln

@Suppress("SpellCheckingInspection", "unused")
class MandownSensorListener(val service: PTTService) : SensorEventListener {

    /**
     * Sums above accThreshold count as movement. A value of 0 means detection is off: the debug
     * toast reports it inactive, and onSensorChanged returns early when both thresholds are 0 or
     * less.
     */
    private var accThreshold = 0
    private var impactThreshold = 0
    /**
     * System.nanoTime() when the current quiet period began; 0 means no quiet period is being
     * timed.
     */
    private var manDeadSince = 0L

    /**
     * Low-pass gravity estimate for each axis. It starts at zero, so the first accelerometer
     * samples are nearly all treated as movement until the filter settles.
     */
    private val gravity = FloatArray(3)

    /**
     * Slots of four, each holding accuracy then values: 0-3 accelerometer, 4-7 magnetic field,
     * 12-15 gyroscope, 16-19 light (two slots zeroed), 20-23 accelerometer minus gravity.
     */
    private val sensorArray = FloatArray(24)

    private var mandownDebugHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Largest sum seen since the last debug toast; the runnable resets it after each toast.
     */
    private var highestMovementForInterval:Int = 0
    private var mandownDebugRunnable: Runnable = object : Runnable {
        override fun run() {
            // Returning here when the preference is off skips the repost, which ends the 10-second
            // chain.
            val str:String = if (!PTTPrefs.getBoolean(PTTPrefs.PREF_mandownDebug)) {
                return
            } else if (accThreshold == 0) {
                "MANDOWN_DEBUG: mandown function inactive, threshold 0"
            } else if (manDeadSince > 0 && highestMovementForInterval <= accThreshold) {
                val myDate = Date(1)
                myDate.time = manDeadSince / 1000000
                // Integer division truncates the elapsed time, so 25.7 seconds of stillness shows
                // as 25.
                String.format("MANDOWN_DEBUG: max movement: %d, not over threshold %d for %d seconds",
                    highestMovementForInterval,accThreshold,(System.nanoTime() - manDeadSince) / 1000000000)
            } else {
                String.format("MANDOWN_DEBUG: max movement: %d, threshold %d, man alive",
                    highestMovementForInterval,accThreshold)
            }
            Toast.makeText(service, str, Toast.LENGTH_LONG).show()
            highestMovementForInterval = 0
            // Reposting itself keeps the toast coming every 10 seconds until the preference is
            // turned off or toggleMandownDebug removes it.
            mandownDebugHandler.postDelayed(this, 10000)
        }
    }

    init {
        // The chosen sensor is kept in the companion, so every instance shares the one most
        // recently chosen.
        val mSensorManager:SensorManager? = (service.getSystemService(Context.SENSOR_SERVICE) as? SensorManager);
        // prefer the linear acceleration sensor, fall back to the plain accelerometer
        mAccelerometer = mSensorManager?.getSensorList(Sensor.TYPE_ALL)?.firstOrNull{it.type == Sensor.TYPE_LINEAR_ACCELERATION}
                ?: mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Starts the debug toast chain right away if the preference is already set.
        toggleMandownDebug()
    }

    private fun getMSensorManager():SensorManager? {
        return service.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    /**
     * Removing the pending runnable first means repeated calls never run two toast chains side by
     * side.
     */
    fun toggleMandownDebug() {
        mandownDebugHandler.removeCallbacks(mandownDebugRunnable);
        if (PTTPrefs.getBoolean(PTTPrefs.PREF_mandownDebug)) {
            mandownDebugHandler.postDelayed(mandownDebugRunnable, 10000)
        }
    }


    /**
     * Call this to start detection. Clearing manDeadSince means a quiet period from an earlier
     * session does not count toward a new report.
     */
    fun registerReceiver() {
        accThreshold = PTTPrefs.getInteger(PTTPrefs.PREF_mandown_acc_threshold)
        impactThreshold = PTTPrefs.getInteger(PTTPrefs.PREF_mandown_acc_threshold)

        manDeadSince = 0L
        getMSensorManager()?.registerListener(
                this,
                mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    fun unregisterReceiver() {
        accThreshold = 0
        manDeadSince = 0
        getMSensorManager()?.unregisterListener(this)
    }

    /**
     * Any sum above a threshold clears the quiet timer. The first quiet sample starts it, and
     * later quiet samples check how long it has run. It also tracks the interval maximum for the
     * debug toast.
     */
    private fun checkTheSumAgainstThreshold(sum: Int) {
        highestMovementForInterval = Math.max(sum,highestMovementForInterval)
        if (sum > impactThreshold) {
            Ln.e("MANDEBUG XXX impact detected, sum "+sum+", threshold "+impactThreshold);
            manDeadSince = 0
        } else if (sum > accThreshold) {
            manDeadSince = 0
        } else if (manDeadSince == 0L) {
            manDeadSince = System.nanoTime()
        } else {
            // For example, mandown_time 30 gives a wait of 31 seconds; a value of 0 or less gives
            // 61 seconds.
            val mandown_time_nanos:Long = PTTPrefs.AppSettings.mandown_time * 1000000000
            // default to 60 seconds, plus one extra second
            val wait_time_nanos:Long = (if (mandown_time_nanos <= 0) 60000000000L else mandown_time_nanos) + 1000000000
            if (System.nanoTime() - manDeadSince > wait_time_nanos) {
                Ln.i("MANDEBUG Man dead for %d seconds, let's tell someone", wait_time_nanos / 1000000000)
                service.reportManDown()
                // The clock restarts instead of clearing, so while stillness lasts the report
                // repeats once per wait period.
                manDeadSince = System.nanoTime()
            }
        }
    }

    /**
     * Routes each event by sensor type. Only the accelerometer and linear-acceleration branches
     * feed the man-down check; the other branches only fill sensorArray.
     */
    override fun onSensorChanged(event: SensorEvent) {
        try {
            if ((event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION || event.sensor.type == Sensor.TYPE_ACCELEROMETER) && (accThreshold <= 0 && impactThreshold <= 0)) {
                return; // quick exit / threshold inactive
            }
            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorArray[4] = event.accuracy.toFloat()
                sensorArray[5] = event.values[0]
                sensorArray[6] = event.values[1]
                sensorArray[7] = event.values[2]
            } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // Each update keeps 80% of the old estimate and adds 20% of the new reading. From
                // zero, a first z reading of 9.8 gives gravity 1.96 and a linear value of 7.84.
                val alpha = 0.8f
                gravity[0] = alpha * gravity[0] + (1.0f - alpha) * event.values[0]
                gravity[1] = alpha * gravity[1] + (1.0f - alpha) * event.values[1]
                gravity[2] = alpha * gravity[2] + (1.0f - alpha) * event.values[2]
                sensorArray[0] = event.accuracy.toFloat()
                sensorArray[1] = event.values[0]
                sensorArray[2] = event.values[1]
                sensorArray[3] = event.values[2]
                // linear acceleration: raw values with the low-pass gravity removed
                sensorArray[20] = event.accuracy.toFloat()
                sensorArray[21] = event.values[0] - gravity[0]
                sensorArray[22] = event.values[1] - gravity[1]
                sensorArray[23] = event.values[2] - gravity[2]
                // Example: linear values 1.2, -0.5 and 0.3 give 1.2 + 0.5 + 0.3 = 2.0, which
                // rounds to a sum of 2.
                checkTheSumAgainstThreshold((abs(sensorArray[21]) + abs(sensorArray[22]) + abs(sensorArray[23])).roundToInt());
            } else if (event.sensor.type == Sensor.TYPE_LIGHT) {
                sensorArray[16] = event.accuracy.toFloat()
                sensorArray[17] = event.values[0]
                sensorArray[18] = 0.0f
                sensorArray[19] = 0.0f
            } else if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
                sensorArray[12] = event.accuracy.toFloat()
                sensorArray[13] = event.values[0]
                sensorArray[14] = event.values[1]
                sensorArray[15] = event.values[2]
            } else if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
                // When DeviceCompat says so, the z axis is left out of the sum, so only x and y
                // movement counts.
                checkTheSumAgainstThreshold(
                        if (DeviceCompat.ignoreZaxisForAccelmeter())
                            (abs(event.values[0]) + abs(event.values[1])).roundToInt()
                        else
                            (abs(event.values[0]) + abs(event.values[1]) + abs(event.values[2])).roundToInt());
            }
        } catch (ex: IllegalArgumentException) {
            // roundToInt throws IllegalArgumentException for NaN, so a NaN reading drops only that
            // event and leaves the timer unchanged.
            Ln.e(ex, "Bad sensor value")
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private var mAccelerometer:Sensor? = null

        /**
         * Checks for the same two sensors the constructor can choose, without registering
         * anything.
         */
        fun hasAccelerometer(context:Context):Boolean {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            return (sensorManager?.getSensorList(Sensor.TYPE_ALL)?.firstOrNull{it.type == Sensor.TYPE_LINEAR_ACCELERATION} != null) || (sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
        }
    }

}
