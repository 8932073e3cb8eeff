/*
 * Opens and closes Bluetooth SCO audio around playback when the bluetoothCar preference is on. It
 * asks the adapter for a headset profile proxy, then listens for audio-start and talkburst-end
 * events from PTTListeners. Audio start asks the service to open SCO. Talkburst end, and the
 * moment the proxy first connects, close SCO and stop voice recognition on the shared companion
 * device.
 */
package com.wt.poclite.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import roboguice.util.Ln

/*
This class handles the Bluetooth headset when audio starts playing and when audio stops playing.

The actual SCO handling is done by PTTService
 */
class BTHeadsetModel(val service: PTTService) {
    init {
        Ln.d("BTDEBUG init")
        // The safe cast gives null when the service is missing, so no adapter means no proxy and
        // no event listeners at all.
        val btMgr = service.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bta = btMgr?.adapter
        if(bta != null) {
            bta.getProfileProxy(
                service,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        bluetoothHeadset = proxy as? BluetoothHeadset
                        Ln.d("BTDEBUG connected " + bluetoothHeadset)
                        // Runs disconnect as soon as the proxy arrives, so any SCO left open is
                        // closed; it does nothing unless the preference is set.
                        disconnect()
                    }

                    override fun onServiceDisconnected(profile: Int) {
                        Ln.d("BTDEBUG disconnected")
                        bluetoothHeadset = null
                    }
                },
                BluetoothProfile.HEADSET
            )
        }

        if(bta != null) {
            PTTListeners.audioStartedPlaying.launchOnEach(service) {
                // The preference is read on every event, so changing it takes effect without
                // subscribing again.
                if(!getValue(PTTPrefs.PREF_bluetoothCar)) return@launchOnEach
                Ln.d("BTDEBUG audio started playing " + device?.name)
                service.startSCO(true)
            }
            PTTListeners.talkburstEnded.launchOnEach(service) {
                Ln.d("BTDEBUG audio finished playing " + device?.name)
                disconnect()
            }
        }
    }

    fun start() {
        Ln.d("BTDEBUG start")
    }

    private fun disconnect() {
        if(!getValue(PTTPrefs.PREF_bluetoothCar)) return
        service.stopSCO()
        // SCO is stopped even when device is null; only the voice recognition stop is skipped.
        bluetoothHeadset?.stopVoiceRecognition(device ?: return)
    }

    var bluetoothHeadset: BluetoothHeadset? = null
    companion object {
        /**
         * Lives in the companion, so every instance shares it; nothing in this class assigns it.
         */
        var device: BluetoothDevice? = null
    }
}
