/*
 * Manages one Bluetooth LE push-to-talk accessory for PTTService. startScan runs an LE scan for up
 * to ten seconds; its callback picks a device (the saved locked device if valid, otherwise one
 * named Blu-PTT), stops the scan and calls connectPTT. The GATT callback then discovers services,
 * chooses the button type from the service UUID, and subscribes to notifications on that type's
 * button characteristic. Each notification is decoded into press/release, secondary-button or SOS
 * calls posted to the main looper. mConnectionState lets only one connection attempt run at a
 * time; resetValues closes the GATT and returns to the disconnected state.
 */
package com.wt.poclite.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import com.wt.poclite.ui.R
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import roboguice.util.Ln

/**
 * Holds at most one GATT connection at a time; every button action goes through mainHandler, so
 * PTTService methods run on its main looper rather than on the thread that delivers GATT
 * callbacks.
 */
class BLEScanner(val service: PTTService) {
    private val mainHandler: Handler = Handler(service.mainLooper)
    private var mBluetoothGatt: BluetoothGatt? = null
    private var buttonCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by connectPTT before the link is up; while non-null, startScan returns early, so
     * scanning stays blocked until resetValues clears it.
     */
    var btDevice: BluetoothDevice? = null
        private set
    /**
     * A new instance starts disconnected, so it accepts its first connectPTT.
     */
    private var mConnectionState: Int = BluetoothProfile.STATE_DISCONNECTED

    /**
     * Chooses how onCharacteristicChanged decodes data; only onServicesDiscovered assigns it and
     * resetValues leaves it as is.
     */
    private var connectionType: BLEButtonType = BLEButtonType.UNKNOWN
    /**
     * Reloaded by each startScan; when non-null and valid, the scan callback accepts only a device
     * with exactly this name and address.
     */
    private var lockedDevice: PTTPrefs.BLEDevice? = null

    @Volatile
    private var valueWriteInProgress = false

    /**
     * Order matters: the GATT is closed first, listeners hear about the old device before btDevice
     * is cleared, and the state returns to DISCONNECTED last, so the next connectPTT is accepted.
     */
    fun resetValues() {
        onDestroy()
        buttonCharacteristic = null
        valueWriteInProgress = false
        btDevice?.let {
            PTTListeners.onBLEDisconnected(it)
        }
        btDevice = null
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED
    }

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Ln.d("BTDEBUG onConnectionStateChanged $status $newState")
            // Any non-success status counts as failure whatever newState is; resetValues runs in
            // every such case, but a rescan is scheduled only when the link is down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // connection to remote failed
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Ln.e("BTDEBUG connection state failed, disconnected, restarting scan")
                    // startScan returns early while btDevice is set, but resetValues just below
                    // clears it long before this one-second delay ends.
                    mainHandler.postDelayed({ startScan() }, 1000L)
                }
                resetValues()
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Ln.i("BTDEBUG Connected to GATT server")
                    val services = gatt.services
                    if (!services.isEmpty()) {
                        Ln.e("BTDEBUG TODO GATT already had services, maybe use them?")
                    }
                    // The state becomes CONNECTED only once discovery has started; setup continues
                    // in onServicesDiscovered.
                    if (!gatt.discoverServices()) {
                        Ln.e("BTDEBUG Could not start discovering services")
                        return
                    }
                    Ln.i("BTDEBUG Discovering services")
                    mConnectionState = BluetoothProfile.STATE_CONNECTED
                }
                // A clean disconnect resets everything but, unlike the failure branch, schedules
                // no new scan.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Ln.i("BTDEBUG Disconnected")
                    resetValues()
                }
                BluetoothProfile.STATE_CONNECTING -> {
                    Ln.i("BTDEBUG Connecting")
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                    Ln.i("BTDEBUG Disconnecting")
                }
                else -> {
                    Ln.e("BTDEBUG unknown state $newState")
                }
            }
        }

        // Last seen states of the AINA PTT, secondary and emergency bits, used to act only on
        // transitions; they are set to false when the AINA characteristic is found, so the first
        // notification is compared with a released button.
        private var savedPTT: Boolean = false
        private var savedPTTS: Boolean = false
        private var savedPTTE: Boolean = false

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Ln.e("BTDEBUG onServicesDiscovered error: $status")
                return
            }

            Ln.d("BTDEBUG onServicesDiscovered")
            // Every service is checked, so if several match, connectionType ends up as the last
            // match's type.
            for (service in gatt.services) {
                val uuidString = service.uuid.toString().uppercase(Locale.ROOT)
                // Takes characters 4 to 7 of the uppercased UUID, e.g.
                // "0000FE53-0000-1000-8000-00805F9B34FB" gives "FE53"; uppercasing first lets it
                // match the uppercase literals below.
                val shortUuid = uuidString.substring(4, 8)
                Ln.d("BTDEBUG found uuid ${service.uuid} short $shortUuid")
                when {
                    shortUuid == "FE53" -> {
                        connectionType = BLEButtonType.PROTAC
                        // protac
                        for (characteristic in service.characteristics) {
                            val charShortUUID = characteristic.uuid.toString().substring(4, 8).uppercase(Locale.ROOT)
                            if (charShortUUID == "AB12") {
                                Ln.i("BTDEBUG Found button characteristic $connectionType ${characteristic.uuid}")
                                enableNotify(gatt, characteristic)
                            }
                        }
                    }
                    shortUuid == "ACE1" -> {
                        Ln.i("BTDEBUG found aina service %s", service.uuid)
                        connectionType = BLEButtonType.AINA
                        for (characteristic in service.characteristics) {
                            val charShortUUID = characteristic.uuid.toString().substring(4, 8).uppercase(Locale.ROOT)
                            if (charShortUUID == "BEEF") {
                                Ln.i("BTDEBUG Found button characteristic")
                                savedPTT = false
                                savedPTTE = savedPTT
                                savedPTTS = savedPTT
                                enableNotify(gatt, characteristic)
                            }
                        }
                    }
                    // This type sets connectionType but subscribes to no characteristic here.
                    shortUuid == "F000" -> {
                        Ln.i("BTDEBUG found holyiot service")
                        connectionType = BLEButtonType.HOLYIOT
                    }
                    shortUuid == "D23D" -> {
                        Ln.i("BTDEBUG found kodiak service")
                        connectionType = BLEButtonType.KODIAK
                        // kodiak
                        for (characteristic in service.characteristics) {
                            val charShortUUID = characteristic.uuid.toString().substring(4, 8).uppercase(Locale.ROOT)
                            if (charShortUUID == "6166") {
                                Ln.i("BTDEBUG Found button characteristic")
                                enableNotify(gatt, characteristic)
                            }
                        }
                    }
                    // This branch compares the full 128-bit UUID rather than the short form.
                    uuidString == "89A8591D-BB19-485B-9F59-58492BC33E24" -> {
                        Ln.i("BTDEBUG found blu service")
                        connectionType = BLEButtonType.SIYATA
                        for (characteristic in service.characteristics) {
                            if (characteristic.uuid.toString().uppercase() == "894C8042-E841-461C-A5C9-5A73D25DB08E") {
                                Ln.i("BTDEBUG found blu button characteristic")
                                // Only this branch shows a toast and calls
                                // PTTPrefs.setBleScanOnScreenOn.
                                PTTListeners.showToast(this@BLEScanner.service.getString(R.string.SomethingConnected, "Blu-PTT"))
                                enableNotify(gatt, characteristic)
                                PTTPrefs.setBleScanOnScreenOn()
                            } else {
                                Ln.d("BTDEBUG found characteristic ${characteristic.uuid.toString().uppercase()}")
                            }
                        }
                    }
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Ln.d("BTDEBUG onCharacteristicRead %s %d %s", characteristic, status, Arrays.toString(characteristic.value))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The flag is cleared whether or not the write succeeded.
            valueWriteInProgress = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Ln.i("BTDEBUG onCharacteristicWrite value: %s", Arrays.toString(characteristic.getValue()))
            } else {
                Ln.e("BTDEBUG onCharacteristicWrite failed?")
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // gets called when button state changes
            when (connectionType) {
                BLEButtonType.AINA -> {
                    val data = characteristic.value
                    // AINA notifications must be exactly one byte; a null value or any other
                    // length is logged and dropped.
                    if (data?.size != 1) {
                        Ln.d("BTDEBUG onCharacteristicChanged UNKNOWN: %s", Arrays.toString(data))
                        return
                    }
                    // Example: raw byte 0x85 is -123 as a signed byte; masking with 127 gives 5,
                    // so ptt (bit 0) and pttb1 (bit 2) are true and ptte (bit 1) is false. Bits 3
                    // to 5 are read from the raw byte.
                    val value = (data[0].toInt() and 127).toByte()
                    val ptt = (value.toInt() and 1) != 0
                    val ptte = (value.toInt() and 2) != 0
                    val pttb1 = (value.toInt() and 4) != 0
                    val pttb2 = (data[0].toInt() and (1 shl 3)) != 0
                    val pttb3 = (data[0].toInt() and (1 shl 4)) != 0
                    val mfb = (data[0].toInt() and (1 shl 5)) != 0
                    Ln.d("BTDEBUG value: %d PTT: %b PTTE: %b PTTS: %b PTTB1: %b PTTB2: %b MFB: %b", value, ptt, ptte, pttb1, pttb2, pttb3, mfb)
                    // emergency button triggers SOS on press only
                    if (!savedPTTE && ptte) {
                        mainHandler.post(sosRunnable)
                    }
                    savedPTTE = ptte
                    // Only edges trigger calls: with savedPTT false, ptt true posts a press; a
                    // repeat notification with ptt still true posts nothing until a release
                    // arrives.
                    if (savedPTT && !ptt) {
                        releaseButton()
                    } else if (!savedPTT && ptt) {
                        pressButton()
                    }
                    savedPTT = ptt
                    // The secondary button follows bit 2 (pttb1) with the same edge logic, stored
                    // in savedPTTS.
                    if (savedPTTS && !pttb1) {
                        mainHandler.post(releaseSecondButtonRunnable)
                    } else if (!savedPTTS && pttb1) {
                        mainHandler.post(pressSecondButtonRunnable)
                    }
                    savedPTTS = pttb1

                }
                BLEButtonType.HOLYIOT -> {
                    Ln.d("BTDEBUG holyiot onCharacteristicChanged UNKNOWN: ${Arrays.toString(characteristic.value)}")
                }
                // These types use only the first byte: 0 releases and 1 presses, and other values
                // are ignored. There is no edge tracking, so two 1s in a row post two presses.
                BLEButtonType.KODIAK, BLEButtonType.SIYATA, BLEButtonType.PROTAC -> {
                    val value = characteristic.value
                    Ln.i("BTDEBUG kodiak/blu/protac onCharacteristicChanged ${Arrays.toString(value)}")

                    when {
                        value == null || value.isEmpty() -> return
                        value[0].toInt() == 0 -> releaseButton()
                        value[0].toInt() == 1 -> pressButton()
                    }

                }
                BLEButtonType.UNKNOWN -> {
                    Ln.e("Unknown button")
                }
            }

        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Ln.d("BTDEBUG onDescriptorRead $descriptor $status")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Ln.d("BTDEBUG onDescriptorWrite ${Arrays.toString(descriptor.value)} $status")
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            Ln.d("BTDEBUG onReliableWriteCompleted $status", status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            Ln.d("BTDEBUG onReadRemoteRssi $rssi $status")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Ln.d("BTDEBUG onMtuChanged $mtu $status")
        }
    }

    /**
     * Rejects the call unless the state is DISCONNECTED and Bluetooth is enabled in the app prefs;
     * autoConnect is false, so this is a single direct connection attempt.
     */
    fun connectPTT(dev: BluetoothDevice) {
        Ln.i("BTDEBUG connectPTT ${dev.name}")
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            Ln.i("BTDEBUG Already connecting or connected to ${btDevice?.name}")
            return
        }
        if (!PTTPrefs.getBoolean(PTTPrefs.PREF_bluetoothEnabled)) {
            Ln.d("BTDEBUG bluetooth disabled in app, not connecting")
            return
        }

        btDevice = dev
        PTTListeners.onBLEConnecting(dev)
        // Below API 23 no transport can be given; API 23 to 25 forces the LE transport; API 26 and
        // up also asks for the LE 1M PHY.
        mBluetoothGatt = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dev.connectGatt(service, false, mGattCallback)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            dev.connectGatt(service, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            dev.connectGatt(service, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK)
        }
        // Set right after connectGatt returns, so other connectPTT calls are rejected until the
        // callback changes the state.
        mConnectionState = BluetoothProfile.STATE_CONNECTING
    }

    /**
     * Close errors are logged and the reference is cleared anyway, so a second call does nothing.
     */
    fun onDestroy() {
        try {
            mBluetoothGatt?.close()
        } catch (e: RuntimeException) {
            Ln.e(e, "Close error")
        }
        mBluetoothGatt = null
    }

    /**
     * Subscribing takes two steps: enabling notifications locally, then writing the client
     * configuration descriptor so the peripheral sends them. A local failure is only logged and
     * the descriptor write still happens; its result reaches onDescriptorWrite, which only logs
     * it.
     */
    private fun enableNotify(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        buttonCharacteristic = ch
        if (!gatt.setCharacteristicNotification(ch, true)) {
            Ln.e("BTDEBUG Could not get notification")
        }

        // client characteristic configuration descriptor
        val descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (descriptor != null) {
            Ln.d("BTDEBUG enabling notification")
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            gatt.writeDescriptor(descriptor)
        } else {
            Ln.e("BTDEBUG client char config descriptor not found, cannot get notifications")
        }
    }

    private val releaseButtonRunnable = Runnable { service.onExternalPTTButtonUp() }

    /**
     * Returns Handler.post's result; the callers in this class ignore it.
     */
    private fun releaseButton(): Boolean {
        return mainHandler.post(releaseButtonRunnable)
    }

    private val pressButtonRunnable = Runnable { service.onExternalPTTButtonDown() }

    private fun pressButton(): Boolean {
        return mainHandler.post(pressButtonRunnable)
    }

    private val releaseSecondButtonRunnable =
            Runnable { service.onExternalSecondaryPocButtonUp() }

    private val pressSecondButtonRunnable =
            Runnable { service.onExternalSecondaryPocButtonDown() }

    private val sosRunnable = Runnable { service.onSosButtonPressed() }

    /**
     * A valid locked device takes over the scan: every other device is ignored, including Blu-PTT.
     * Without one, only the name Blu-PTT is accepted. On a match the pending ten-second stop is
     * cancelled because the scan is stopped right away.
     */
    private val scanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        val locked = lockedDevice
        if (locked != null && locked.isValid()) {
            if (device.name == locked.name && device.address == locked.addr) {
                Ln.d("BTDEBUG found locked device " + device.name)
                mainHandler.removeCallbacks(stopScanRunnable)
                stopScan()
                connectPTT(device)
            }
            return@LeScanCallback
        }

        if (device.name == "Blu-PTT") {
            Ln.i("BTDEBUG Found Blu-PTT")
            mainHandler.removeCallbacks(stopScanRunnable)
            stopScan()
            connectPTT(device)
        }
    }

    /**
     * Returns without scanning if a device is already held, Bluetooth is disabled in the app
     * prefs, there is no adapter, or the adapter is off.
     */
    fun startScan() {
        btDevice?.let {
            Ln.d("BTDEBUG alread bonded to ${btDevice?.name}, not scanning")
            return
        }
        if (!PTTPrefs.getBoolean(PTTPrefs.PREF_bluetoothEnabled)) {
            Ln.d("BTDEBUG bluetooth not enabled in app")
            return
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return

        if (!bluetoothAdapter.isEnabled) {
            Ln.d("BTDEBUG bluetooth not enabled")
            return
        }
        Ln.i("BTDEBUG starting scan")
        val savedLockedDevice: PTTPrefs.BLEDevice = PTTPrefs.lockedBLEDevice
        // An invalid saved device becomes null, so the scan callback falls back to matching by
        // name.
        lockedDevice = if (savedLockedDevice.isValid()) savedLockedDevice else null
        lockedDevice?.let {
            Ln.i("BTDEBUG locked device $it")
        }
        // Either exception aborts before the stop timeout is posted, so nothing is left pending.
        try {
            bluetoothAdapter.startLeScan(scanCallback)
        } catch (e: IllegalStateException) {
            Ln.e(e, "BTDEBUG start scan failed, adapter off?")
            return
        } catch (e: SecurityException) {
            Ln.e(e, "No permission to scan: ${e.message}")
            return
        }
        // Removing the old timeout first keeps only one stop pending, and the ten seconds count
        // from the latest start.
        mainHandler.removeCallbacks(stopScanRunnable)
        mainHandler.postDelayed(stopScanRunnable, 10000L)
    }

    private val stopScanRunnable = Runnable { stopScan() }

    /**
     * Calls stopLeScan only while the adapter is enabled; an IllegalStateException is logged at
     * debug level.
     */
    fun stopScan() {
        Ln.i("BTDEBUG stopping scan")
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        try {
            if (bluetoothAdapter.isEnabled) {
                bluetoothAdapter.stopLeScan(scanCallback)
            }
        } catch (e: IllegalStateException) {
            Ln.d(e, "BTDEBUG already stopped?")
        }
    }

    companion object {
        private val KNOWN_DEVICES = arrayOf("Kodiak-PTT", "Blu-PTT", "LE_SRS-XB21", "WS PROTAC XPI")

        /**
         * Exact, case-sensitive match against KNOWN_DEVICES; a null name gives false because the
         * array holds no null.
         */
        fun isKnownDevice(name: String?): Boolean {
            return KNOWN_DEVICES.contains(name)
        }

        /**
         * UNKNOWN is the starting value; onCharacteristicChanged only logs for it.
         */
        enum class BLEButtonType {
            UNKNOWN, AINA, HOLYIOT, KODIAK, SIYATA, PROTAC
        }
    }

}
