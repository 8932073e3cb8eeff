/*
 * Shows a list of nearby BLE devices and lets the user pick one to lock, storing the choice in
 * PTTPrefs. onResume checks that Bluetooth LE is present and enabled, then starts a scan. The scan
 * callback adds devices whose names BLEScanner recognizes to the shared `devices` list, which also
 * backs the list adapter. onPause stops the scan and empties that list. Connection callbacks from
 * the base activity set `connectedDevice` and reorder the list. Tapping a row toggles the lock,
 * resets the bound service's scanner and restarts its scan after a delay.
 */
package com.wt.poclite.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.wt.poclite.service.BLEScanner
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.setValue
import com.wt.poclite.ui.databinding.BleActivityBinding

import roboguice.util.Ln

class BLEActivity : BasePTTActivity() {
    override fun getTalkTarget(): TalkTarget? = null

    /**
     * Resolved once, on first use, without locking. It is null when the system service is not a
     * BluetoothManager or it has no adapter, and setupBLE treats null as no BLE support.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    private fun missingSystemFeature(packageManager: PackageManager, feature: String): Boolean =
            !packageManager.hasSystemFeature(feature)

    private fun isDisabled(bluetoothAdapter: BluetoothAdapter): Boolean =
            !bluetoothAdapter.isEnabled

    override fun setMyTheme() {
        setTheme(R.style.MySettingsStyle)
    }

    override val binding: BleActivityBinding by lazy { BleActivityBinding.inflate(layoutInflater) }

    /**
     * Main-thread handler used only to post the delayed scanner restart in clickListItem.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true) // show back button
            setDisplayUseLogoEnabled(false)
            setDisplayShowTitleEnabled(true)
        }

        binding.lockedDevice.image.setImageResource(R.drawable.ic_lock_black_24dp)

        // Loads the stored lock before the list is attached, so rows can be compared against it.
        lockedDevice = PTTPrefs.lockedBLEDevice
        setLockedDevice()

        binding.list.apply {
            adapter = leDeviceListAdapter
            // The device is read from the row's tag, which setRow sets, not from the position.
            onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
                Ln.d("Clicked ${view.tag}")
                clickListItem(view)
            }
        }
        binding.bleToggle.apply {
            isChecked = PTTPrefs.getBoolean(PTTPrefs.PREF_bluetoothEnabled)
            // The switch is disabled when the preference key is in forcedSettings, so a forced
            // value cannot be changed here.
            isEnabled = PTTPrefs.PREF_bluetoothEnabled.key !in PTTPrefs.AppSettings.forcedSettings
            setOnCheckedChangeListener { _, isChecked ->
                Ln.d("BLEDEBUG enabled $isChecked")
                setValue(PTTPrefs.PREF_bluetoothEnabled, isChecked)
            }
        }
    }

    private fun setLockedDevice() {
        binding.lockedDevice.container.apply {
            // The row is hidden when lockedDevice.isValid() is false. INVISIBLE keeps the row's
            // layout space, unlike GONE.
            visibility = if (!lockedDevice.isValid()) View.INVISIBLE else View.VISIBLE
            setRow(this, lockedDevice)
        }
    }

    // device scan callback.
    private val leScanCallback = BluetoothAdapter.LeScanCallback {
        // Devices with no name, or a name isKnownDevice rejects, are dropped. The list is changed
        // only inside runOnUiThread. The contains check relies on BLEDevice equality, so repeated
        // reports of one device give one row.
        device, rssi, scanRecord ->
        if (device?.name.isNullOrEmpty()) return@LeScanCallback
        if (BLEScanner.isKnownDevice(device?.name).not()) return@LeScanCallback
        val bleDevice = PTTPrefs.BLEDevice(device)
        runOnUiThread {
            if (!devices.contains(bleDevice)) {
                devices.add(bleDevice)
                leDeviceListAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A false result means the activity is finishing or waiting for the enable dialog, and
        // onActivityResult then starts the scan.
        if (!setupBLE()) return
        // Re-read on every resume so the locked row matches the stored preference.
        lockedDevice = PTTPrefs.lockedBLEDevice
        setLockedDevice()

        scanLeDevice(true)
        // mBoundService may still be null here. onServiceConnected repeats this call once the
        // service binds.
        mBoundService?.bleScanner?.btDevice?.let(::onBLEConnecting)
    } // onResume

    /**
     * Returns true only when scanning may go ahead. A missing LE feature finishes the activity,
     * except on an emulator. A missing adapter finishes it. A disabled adapter starts the enable
     * request and returns false.
     */
    private fun setupBLE(): Boolean {
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        packageManager.takeIf { missingSystemFeature(it, PackageManager.FEATURE_BLUETOOTH_LE) }?.run {
            Toast.makeText(this@BLEActivity, R.string.bluetoothLENotSupported, Toast.LENGTH_SHORT).show()
            // An emulator continues despite the missing feature, because scanLeDevice lists fixed
            // fake devices there.
            if (DeviceCompat.isEmulator()) return true
            finish()
            return false
        }

        // The run block returns from setupBLE itself, not just from the lambda.
        val adapter = bluetoothAdapter ?: run {
            Toast.makeText(this, R.string.bluetoothLENotSupported, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        if (isDisabled(adapter)) {
            startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH
            )
            return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        scanLeDevice(false)
        // Clearing here means every resume rebuilds the list from a fresh scan instead of keeping
        // stale rows.
        devices.clear()
        leDeviceListAdapter.notifyDataSetChanged()
    }

    private var mScanning = false

    /**
     * Starts or stops scanning for Bluetooth LE devices
     */
    private fun scanLeDevice(enable: Boolean) {

        // No scan runs on an emulator. Two fixed entries are appended on every call, whether
        // enable is true or false. onPause clears them straight after its stop call.
        if (DeviceCompat.isEmulator()) {
            devices.add(PTTPrefs.BLEDevice("Emulator test", "1:2:3"))
            devices.add(PTTPrefs.BLEDevice("Emulator test2", "4:5:6"))
            leDeviceListAdapter.notifyDataSetChanged()
            return
        }

        try {
            if (enable) {
                Ln.d("BTDEBUG starting scan")
                mScanning = true
                // Starts or stops a scan with the same callback instance.
                bluetoothAdapter?.startLeScan(leScanCallback)
            } else {
                Ln.d("BTDEBUG stopping scan")
                mScanning = false
                bluetoothAdapter?.stopLeScan(leScanCallback)
            }
        } catch (e: SecurityException) {
            Ln.e(e, "No permission to scan")
            Toast.makeText(this, R.string.missing_permission, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ArrayAdapter keeps the `devices` list object itself. Changing `devices` and then calling
     * notifyDataSetChanged is what refreshes the view.
     */
    private val leDeviceListAdapter by lazy { DeviceListAdapter(this) }
    private val devices = ArrayList<PTTPrefs.BLEDevice>()

    private inner class DeviceListAdapter(context: Context) :
            ArrayAdapter<PTTPrefs.BLEDevice>(context, 0, devices) {

        // Recycles contentView when given. The icon priority is locked, then connected, then
        // plain. For example, a device that is both locked and connected shows the lock but still
        // gets the connected background from setRow.
        override fun getView(position: Int, contentView: View?, parent: ViewGroup): View =
                (contentView ?: layoutInflater.inflate(R.layout.ble_device_list_row, parent, false))
                        .also { view ->

                            devices[position].let { newDevice ->
                                val image = view.findViewById<ImageView>(R.id.image)
                                if (newDevice.addr == lockedDevice.addr) {
                                    image.setImageResource(R.drawable.ic_lock_black_24dp)
                                } else if (newDevice.addr == connectedDevice?.addr) {
                                    image.setImageResource(
                                        R.drawable.ic_bluetooth_connected_black_24dp
                                    )
                                } else {
                                    image.setImageResource(R.drawable.ic_bluetooth_black_24dp)
                                }
                                // setRow also stores the device in the tag that clickListItem
                                // reads.
                                setRow(view, newDevice)
                            }

                        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_BLUETOOTH -> {
                // User chose not to enable Bluetooth.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish()
                    return
                }
                if (!setupBLE()) return
                scanLeDevice(true)
                return
            }
        }
        // Other request codes go to the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private var lockedDevice: PTTPrefs.BLEDevice = emptyDevice

    private fun clickListItem(view: View) {
        // A view whose tag is not a BLEDevice is ignored.
        val device = view.tag as? PTTPrefs.BLEDevice ?: return
        Ln.d("Clicked device $device")
        // Tapping the already locked device unlocks it. The field and the stored preference are
        // always updated together.
        if (lockedDevice == device) {
            lockedDevice = emptyDevice
            PTTPrefs.setLockedBLEDevice(emptyDevice)
        } else {
            lockedDevice = device
            PTTPrefs.setLockedBLEDevice(device)
        }
        // Reset the scanner and restart scanning after a delay
        mBoundService?.bleScanner?.resetValues()
        setLockedDevice()
        // The scanner is reset at once and its scan restarts 3000 ms later on the main thread.
        handler.postDelayed({ mBoundService?.bleScanner?.startScan() }, 3000)
        // Redraws the rows so the lock icon moves to the new choice.
        leDeviceListAdapter.notifyDataSetChanged()
    }


    fun setRow(view: View, device: PTTPrefs.BLEDevice) {
        // Connected rows get a grey background. Others get color 0, which is transparent.
        view.setBackgroundColor(
                if (device.addr == connectedDevice?.addr) resources.getColor(R.color.wt_lightgrey_alpha) else 0)
        view.findViewById<TextView>(R.id.deviceName).text = device.name
        view.findViewById<TextView>(R.id.deviceId).text = device.addr
        view.tag = device
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        mBoundService?.bleScanner?.btDevice?.let(::onBLEConnecting)
    }

    /**
     * Drives the connected icon and background. It is null when no connection is known.
     */
    private var connectedDevice: PTTPrefs.BLEDevice? = null

    /**
     * If the connected device is not already listed, it is added at the top.
     */
    override fun onBLEConnecting(device: BluetoothDevice) = runOnUiThread {
        val newDevice = PTTPrefs.BLEDevice(device)
        connectedDevice = newDevice
        if (!devices.contains(newDevice)) {
            devices.add(0, newDevice)
        }
        leDeviceListAdapter.notifyDataSetChanged()
    }

    override fun onBLEDisconnected(device: BluetoothDevice) = runOnUiThread {
        val newDevice = PTTPrefs.BLEDevice(device)
        // Clears the connection whichever device disconnected, and removes that device's row.
        connectedDevice = null
        if (devices.contains(newDevice)) {
            devices.remove(newDevice)
        }
        leDeviceListAdapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Request code that matches the dialog started in setupBLE with the branch in
         * onActivityResult.
         */
        private const val REQUEST_ENABLE_BLUETOOTH = 6
        /**
         * Marker for "no locked device". It is compared by equality in clickListItem and saved to
         * prefs to clear a lock.
         */
        private val emptyDevice: PTTPrefs.BLEDevice = PTTPrefs.BLEDevice("", "")
    }
}
