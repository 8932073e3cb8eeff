/*
 * Connects the PTT service to a vendor device service through ILovService. onCreate binds to it,
 * and the connection callback stores the proxy and reapplies the kiosk preference. Each device
 * call goes through the nullable proxy, so flash, Wi-Fi, kiosk and install requests are skipped
 * until the binding connects and again after a disconnect. Flash state is mirrored in a local
 * flag, so toggling starts from the last value set here.
 */
package com.wt.poclite.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent
import com.lovdream.devicemanager.ILovService
import roboguice.util.Ln

class ILovCompat : DeviceCompatImpl {
    private var iLovService: ILovService? = null
    private var flashStatus = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            iLovService = ILovService.Stub.asInterface(binder)
            Ln.i("ILovService connected, SN: " + iLovService?.getDeviceSN())
            // Kiosk calls made before the connection were dropped while the proxy was null, so the
            // stored preference is applied here.
            setKiosk(PTTPrefs.isKiosk)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Ln.e("ILovService disconnected")
            iLovService = null
        }
    }

    override fun onCreate(service: PTTService) {
        super.onCreate(service)
        Ln.e("ILovCompat onCreate")
        val intent =
            Intent().apply {
                setClassName(
                    "com.yy.apiservice",
                    "com.yy.apiservice.LovManagerService",
                )
            }
        service.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onVideoRecordingStartStop(flashStatus: Boolean) {
        Ln.i("setting flash status to $flashStatus")
        this.flashStatus = flashStatus
        iLovService?.setFlashStatus(flashStatus)
    }

    override fun onVolKeyDown(event: KeyEvent) {
        super.onVolKeyDown(event)
    }

    fun setWifi(ap: String, password: String) {
        Ln.d("ILovCompat setWifi ap=$ap")
        iLovService?.setWifiEnabled(true)
        iLovService?.setWifiAp(false, ap, password)
    }

    fun setKiosk(enabled: Boolean) {
        Ln.i("ILovCompat setKiosk enabled=$enabled")
        // This is inverted: enabling kiosk disables pulling down the system UI panel.
        iLovService?.setSystemUIPanelDragDownEnable(!enabled)
    }

    override fun installUpdate(updateZipPath: String, context: Context): Boolean {
        // True only means the request was handed to the bound service; false is returned when no
        // service is bound.
        if (iLovService != null) {
            iLovService?.silenceInstallApk(updateZipPath)
            return true
        }
        return false
    }

    fun isValidSosEvent(event: String): Boolean =
        if (event == "android.intent.action.PRESS_MARK_KEY" && Build.MODEL == "DSJ-P8") {
            true
        } else if (event == "android.intent.action.PRESS_SOS_KEY" && Build.MODEL == "BC-118") {
            true
        } else {
            false
        }

    fun toggleFlashlight() {
        // The flag flips even when no service is bound, and the new value is what gets sent.
        flashStatus = !flashStatus
        iLovService?.setFlashStatus(flashStatus)
    }

    companion object
}
