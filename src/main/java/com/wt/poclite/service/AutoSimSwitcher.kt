package com.wt.poclite.service

import android.os.Build
import android.telephony.SubscriptionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import roboguice.util.Ln

/**
 * Toggles SIM card after a sim has a failed a login due to network timeout.
 * The first considered available sim is the default data sim, and consequently the active sim.
 *
 * TODO: make the logic more complex
 *
 */
class AutoSimSwitcher(private val service: PTTService) {
    private var currentSim: Int
    private var pendingSimChange = false

    init {
        // Below API 24 the default is slot 0. API 29 and later ask the system for the slot; in
        // between, the slot is taken as abs(subscriptionId - 1), so id 1 gives 0 and id 2 gives 1.
        // A slot outside 0..1 falls back to slot 0.
        val defaultSim =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                0
            } else {
                val slot = slotOf(SubscriptionManager.getDefaultDataSubscriptionId())
                if (slot in 0..1) slot else 0
            }

        currentSim = defaultSim
        _activeSim.value = defaultSim
    }

    /**
     * A switch is pending until the system's data SIM is the one switched to. Until then, only a
     * call with simChange = true goes on to the UI-thread check.
     */
    fun onNetworkTimeoutOrChange(simChange: Boolean = false) {
        if (pendingSimChange && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            slotOf(SubscriptionManager.getDefaultDataSubscriptionId()) == currentSim) {
            pendingSimChange = false
        }
        if (!simChange && pendingSimChange) {
            Ln.i("SIMSW already pending sim change")
            return
        }

        service.runOnUiThread {
            onTimeoutUIThread()
        }
    }

    /**
     * API 29 and later ask the system for the slot. Older versions reuse the abs(id - 1) mapping.
     */
    private fun slotOf(dataid: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SubscriptionManager.getSlotIndex(dataid)
        } else {
            // phone_id
            Math.abs(dataid - 1)
        }

    private fun onTimeoutUIThread() {
        val sims = DeviceCompat.getSimList(service)
        Ln.i("SIMSW onLoginTimeout $sims")

        // Sync the current sim with the system's default data subscription
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val dataid = SubscriptionManager.getDefaultDataSubscriptionId()
                val slot = slotOf(dataid)

                Ln.i("SIMSW currently active: $dataid $slot")

                currentSim = slot
            } catch (e: Exception) {
                Ln.e(e, "Could not get defaultdatasubid")
            }
        }

        // TODO: if sim manager.getactivesubscriptioninfolist != 1?
        if (sims.size < 2) {
            Ln.e("SIMSW Only one sim")
            return
        }

        // Switches only when both slots are enabled, toggling 0 to 1 and 1 to 0. A currentSim of
        // -1 becomes 0.
        if (sims[0] && sims[1]) {
            // Switch to the other sim
            currentSim = (currentSim + 1) % 2

            _activeSim.value = currentSim
            DeviceCompat.switchToSim(currentSim, service)

            pendingSimChange = true
        } else {
            Ln.e("SIMSW Only one enabled sim")
        }
    }

    companion object {
        var loginFailures: Int = 0
        /**
         * Shared by all instances. It reads -1 until an AutoSimSwitcher is created, and each new
         * instance overwrites it.
         */
        private val _activeSim = MutableStateFlow(-1)

        /**
         * Flow containing sim slot id
         */
        val activeSim: SharedFlow<Int> = _activeSim.asSharedFlow()
    }
}
