/*
 * Stands in for the phone's Bluetooth LE radio (Robolectric's device lacks the bluetooth_le feature)
 * and a Bluetooth LE PTT button beside the phone, a "Blu-PTT": switched on, it advertises its name to
 * the phone's LE scans; connected, it offers its button service, whose button characteristic
 * notifies 1 when pressed and 0 when let go, once the phone has enabled its notifications. It works
 * through Robolectric's BluetoothAdapter, BluetoothDevice and BluetoothGatt shadows. The script's
 * `ble on` turns the phone's Bluetooth and the button on; `ble down` / `ble up` press and let go.
 */
package start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

object Ble {
    private const val NAME = "Blu-PTT"
    private const val ADDRESS = "F0:B1:0E:00:2A:17"
    private val SERVICE = UUID.fromString("89a8591d-bb19-485b-9f59-58492bc33e24")
    private val BUTTON = UUID.fromString("894c8042-e841-461c-a5c9-5a73d25db08e")
    private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /** How often a switched-on button advertises. */
    private const val ADVERTISE_MS = 500L

    private lateinit var main: Handler
    private lateinit var adapter: BluetoothAdapter
    /** The button, while switched on. */
    private var button: BluetoothDevice? = null
    /** The phone's connection to it, and its button characteristic there. */
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    /** The device's hardware, before the app's process starts. */
    fun install(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        button = null
        gatt = null
        main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                advertise()
                main.postDelayed(this, ADVERTISE_MS)
            }
        })
    }

    fun step(context: Context, w: List<String>): String? = when (w.getOrNull(1)) {
        "on" -> on(context)
        "down" -> press(1)
        "up" -> press(0)
        else -> "ble on | down | up"
    }

    private fun on(context: Context): String? {
        if (button != null) return "the button is on already"
        if (!adapter.isEnabled) {
            // The phone's Bluetooth is turned on, and the system says so
            shadowOf(adapter).setEnabled(true)
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        }
        val dev = ShadowBluetoothDevice.newInstance(ADDRESS)
        shadowOf(dev).setName(NAME)
        shadowOf(dev).setGattConnectionInterceptor { connected(it) }
        button = dev
        return null
    }

    /** The advertisement reaches the phone's running LE scans, while nothing is connected to the button. */
    private fun advertise() {
        val dev = button ?: return
        if (gatt?.let { !shadowOf(it).isClosed } == true) return
        val name = NAME.toByteArray()
        // Advertising data: flags (LE general discoverable, no BR/EDR), then the complete local name
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
        for (callback in shadowOf(adapter).leScanCallbacks.toList()) callback.onLeScan(dev, -58, record)
    }

    /** The phone connects: the button's service is there to discover, and the link comes up a moment later. */
    private fun connected(g: BluetoothGatt) {
        val ch = BluetoothGattCharacteristic(BUTTON, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        ch.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(ch)
        val s = shadowOf(g)
        s.addDiscoverableService(service)
        s.allowCharacteristicNotification(ch)
        gatt = g
        characteristic = ch
        main.postDelayed({ if (!s.isClosed) s.notifyConnection(ADDRESS) }, 100)
    }

    private fun press(value: Int): String? {
        button ?: return "the button is off (ble on)"
        val g = gatt?.takeIf { shadowOf(it).isConnected && !shadowOf(it).isClosed } ?: return "the phone is not connected to the button"
        val ch = characteristic!!
        if (!ch.getDescriptor(CLIENT_CONFIG).value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return "the phone has not enabled the button's notifications"
        }
        val bytes = byteArrayOf(value.toByte())
        @Suppress("DEPRECATION")
        ch.value = bytes
        shadowOf(g).gattCallback.onCharacteristicChanged(g, ch, bytes)
        return null
    }
}
