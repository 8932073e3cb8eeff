/*
 * Collects network quality samples in process-wide companion state: round-trip times from floor
 * requests, pings and echoed own group messages, plus cell signal levels from a
 * PhoneStateListener. init must run first so that a TelephonyManager and the single listener
 * instance exist. enable then registers that listener and starts accumulating, and disable
 * unregisters it. getAverageRTT and getAverageSignal each reset their accumulator, so every read
 * covers only the samples since the previous read. Operator codes, cell id and mobile subtype are
 * stored and returned as given.
 */
package com.wt.poclite.service

import android.os.Build
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import roboguice.util.Ln

class Statistics : PhoneStateListener() {
    companion object {
        /**
         * Replaced on each init call. When it is null, listener registration and cell lookups are
         * skipped.
         */
        private var telephonyManager: TelephonyManager? = null

        @Volatile
        private var isEnabled = false
        /**
         * Created once by init and reused afterwards. enable and disable register and unregister
         * this same object.
         */
        private var instance: Statistics? = null
        /**
         * The key is the group name concatenated with the message text, and the value is the
         * nanoTime when the message was sent.
         */
        private val groupMessages = ConcurrentHashMap<String, Long>()

        /**
         * Sequence number -> nanoTime when sent
         */
        private val floorRequestTimesBySeq = ConcurrentHashMap<Long, Long>()

        /**
         * Ping sequence number -> time
         */
        private val pingTimesBySeq = ConcurrentHashMap<Long, Long>()
        /**
         * Holds the latest RTT in nanoseconds, or -1 before the first sample. logRTT updates it
         * even when statistics are disabled or the sample is rejected.
         */
        val lastRTT: MutableStateFlow<Long> = MutableStateFlow(-1L)
        /**
         * A value of -1 means unknown. Only setOperator changes these two codes.
         */
        private var networkMCC: Short = -1
        private var networkMNC: Short = -1


        /**
         * Count and millisecond sum of the accepted RTT samples since the last getAverageRTT call.
         */
        @Volatile
        private var nRTT = 0

        @Volatile
        private var sumRTT = 0L

        /**
         * Count and sum of signal levels since the last getAverageSignal call.
         */
        @Volatile
        private var nSignals = 0

        @Volatile
        private var sumSignals = 0L
        /**
         * The last computed RTT average, returned again while no new samples arrive.
         */
        private var oldRtt: Short = -1
        private var mobileSubtype = 0
        fun isEnabled(): Boolean {
            return isEnabled
        }

        fun getNetworkMCC(): Short {
            return networkMCC
        }

        fun getNetworkMNC(): Short {
            return networkMNC
        }

        fun init(telephonyManager: TelephonyManager?) {
            Companion.telephonyManager = telephonyManager
            if (instance == null) {
                instance = Statistics()
            }
        }

        /**
         * Logs a new RTT
         *
         * @param sentNanos nanoTime when the message was sent
         */
        fun logRTT(sentNanos: Long): Long {
            val rtt = System.nanoTime() - sentNanos
            lastRTT.value = rtt
            if (!isEnabled) {
                return rtt
            }
            // Samples outside 0 to 30 seconds are logged and left out of the average, but are
            // still returned.
            if (rtt < 0 || rtt > 30000000000L) {
                Ln.e("Received RTT longer than 30 seconds: $rtt")
                return rtt
            }
            Ln.d("Received message with rtt ${rtt / 1000000} ms")
            // The sum is kept in milliseconds, e.g. an rtt of 45,600,000 ns adds 45.
            sumRTT += rtt / 1000000
            nRTT++
            return rtt
        }

        /**
         * Returns the average RTT since last time it was called
         *
         * @return average rtt in milliseconds
         */
        fun getAverageRTT(): Short {
            // For example, samples of 40 and 61 ms give a sum of 101 and a count of 2. The average
            // is 50 after integer division, and both accumulators then reset.
            return if (nRTT == 0) {
                oldRtt
            } else {
                oldRtt = (sumRTT / nRTT).toInt().toShort()
                sumRTT = 0
                nRTT = 0
                Ln.d("AverageRTT " + oldRtt)
                oldRtt
            }
        }

        fun getAverageSignal(): Short {
            if (nSignals == 0) {
                // Returns -1 when there are no samples. Unlike the RTT average, no earlier value
                // is reused.
                return -1
            }
            // Scaled by 10 to keep one decimal, e.g. levels 3 and 4 give 10*7/2 = 35.
            val avg = (10 * sumSignals.toFloat() / nSignals).toInt().toShort()
            sumSignals = 0
            nSignals = 0
            Ln.d("AverageSignal " + avg)
            return avg
        }

        /**
         *
         * @param level Ranges from 0 to 4, inclusive
         */
        fun logSignalLevel(level: Int) {
            if (!isEnabled) {
                return
            }
            if (level < 0 || level > 4) {
                Ln.e("Bad cell signal level $level")
                return
            }
            sumSignals += level.toLong()
            nSignals++
        }

        fun addOwnGroupMessage(group: String, message: String) {
            if (!isEnabled) {
                return
            }
            val key = group + message
            // If the same key is already pending, the entry is dropped and nothing is stored, so
            // neither send gets timed.
            if (groupMessages.remove(key) != null) {
                return
            }
            groupMessages[key] = System.nanoTime()
        }

        fun receiveOwnGroupMessage(group: String, message: String) {
            if (!isEnabled) {
                return
            }
            val key = group + message
            // Removing the entry means each sent message yields at most one RTT sample.
            val sentNanos = groupMessages.remove(key)
            // time is null if we do not have any stored
            if (sentNanos != null) {
                logRTT(sentNanos)
            }
        }


        fun enable() {
            if (!isEnabled) {
                Ln.d("Enabling statistics")
                // Resets the accumulators and pending group messages so that samples from before
                // enabling are dropped.
                clear()
                @Suppress("DEPRECATION") if (telephonyManager != null) telephonyManager!!.listen(
                    instance,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                )
                isEnabled = true
            }
        }

        private fun clear() {
            // The average getters are called only to reset their accumulators. getAverageRTT also
            // updates oldRtt.
            getAverageRTT()
            getAverageSignal()
            groupMessages.clear()
        }

        fun disable() {
            if (isEnabled) {
                Ln.d("Disabling statistics")
                @Suppress("DEPRECATION") if (telephonyManager != null) telephonyManager!!.listen(
                    instance,
                    PhoneStateListener.LISTEN_NONE
                )
                isEnabled = false
            }
            // Pending group messages are cleared even when statistics are already disabled.
            groupMessages.clear()
        }

        /**
         * Sets the type to report.
         */
        fun setMobileSubtype(i: Int) {
            mobileSubtype = i
        }

        val cellLocation: CellLocation?
            get() {
                // Returns null when there is no TelephonyManager, when the permission is missing,
                // or when the lookup throws a NullPointerException.
                var l: CellLocation? = null
                try {
                    if (telephonyManager != null) l = telephonyManager!!.cellLocation
                } catch (e: SecurityException) {
                    Ln.e(e, "No permission")
                } catch (_: NullPointerException) {
                }
                return l
            }
        val registeredCellId: Int
            get() {
                val l = cellLocation
                var cl: GsmCellLocation? = null
                if (l is GsmCellLocation) cl = l
                // Returns -1 when the location is null or is not a GsmCellLocation.
                return if (cl != null) cl.cid else -1
            }

        fun getMobileSubtype(): Short {
            return mobileSubtype.toShort()
        }

        /**
         * Sets the operator codes to log
         *
         * @param mcc 0xFFFF = 65535
         * @param mnc 0xFFFF
         */
        fun setOperator(mnc: Short, mcc: Short) {
            // Note that the parameter order is mnc first, then mcc.
            networkMCC = mcc
            networkMNC = mnc
        }

        /**
         * Sets the operator from an MCC+MNC string
         */
        fun setOperator(mccmnc: String?) {
            // Both codes start at -1 and go back to -1 on empty, non-numeric or too short input.
            networkMCC = -1
            networkMNC = -1
            if (mccmnc == null || mccmnc.isEmpty()) {
                return
            }
            try {
                // The first three characters are the MCC and the rest is the MNC. For example,
                // "24405" gives 244 and 5, so leading zeros in the MNC are lost.
                networkMCC = mccmnc.substring(0, 3).toShort()
                networkMNC = mccmnc.substring(3).toShort()
            } catch (e: NumberFormatException) {
                Ln.e("Error parsing mnc/mcc $mccmnc")
                networkMCC = -1
                networkMNC = -1
            } catch (e: IndexOutOfBoundsException) {
                Ln.e("Error parsing mnc/mcc $mccmnc")
                networkMCC = -1
                networkMNC = -1
            }
        }

        /**
         * Should be called when we send a floor request, the current
         * nanoTime is stored for the seq number
         */
        fun addFloorRequest(seq: Long) {
            // A later request with the same seq overwrites the earlier time.
            floorRequestTimesBySeq[seq] = System.nanoTime()
        }

        /**
         * Removes and returns the nanoTime at which the floor request with seq number seq was sent
         *
         * @return send time from nanoTime, or null if none is stored
         */
        fun fetchFloorRequestTime(seq: Long): Long? {
            // Removal makes each stored time retrievable once, and a repeated or unknown seq
            // yields null.
            return floorRequestTimesBySeq.remove(seq)
        }

        /**
         * Uses the same store-and-remove scheme as floor requests, in a separate map.
         */
        fun addPingRequest(seq: Long) {
            pingTimesBySeq[seq] = System.nanoTime()
        }

        fun fetchPingRequestTime(seq: Long): Long? {
            return pingTimesBySeq.remove(seq)
        }
    }

    override fun onSignalStrengthsChanged(s: SignalStrength) {
        if (!isEnabled) {
            return
        }
        // SignalStrength.level exists only from API 23, so older devices log no signal samples.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logSignalLevel(s.level)
        }
    }
}
