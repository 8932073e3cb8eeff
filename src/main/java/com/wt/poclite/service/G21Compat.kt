/*
 * Adapts the service to handsets that take vendor broadcast actions for installing updates,
 * setting the GPS mode, driving the PTT LED and switching SIM. Each override builds an Intent with
 * its extras and sends it, and none waits for a reply. onCreate pushes the current location
 * setting to the device when the service starts. getSimList reads SIM state through reflection on
 * TelephonyManager methods that are not part of the public API.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.Toast
import fi.wt.android.PTTLocationer
import roboguice.util.Ln

@Suppress("DEPRECATION")
class G21Compat :DeviceCompatImpl {
    override fun onCreate(service: PTTService) {
        checkGPS(service)
    }

    override fun installUpdate(path: String,context: Context): Boolean {

        Ln.i("Broadcasting unipro.install.pack")

        val intent = Intent("unipro.install.pack")
        intent.putExtra("package_path", path)
        intent.putExtra("package_name" , context.packageName)
        context.sendBroadcast(intent)
        return true
    }

    override fun checkGPS(context: Context) {
        // The when covers all four config values, so it needs no else branch; for example, NETWORK
        // becomes gps_mode 2 in the broadcast.
        val mode = when(PTTLocationer.getLocationConfig(context)) {
            PTTLocationer.LocationConfigValues.OFF->0
            PTTLocationer.LocationConfigValues.GPS->1
            PTTLocationer.LocationConfigValues.NETWORK->2
            PTTLocationer.LocationConfigValues.NETWORK_AND_GPS->3

        }

        val intent = Intent("unipro.gps.set")
        intent.putExtra("gps_mode", mode)
        Ln.i("Setting unipro GPS mode $mode")
        context.sendBroadcast(intent)
    }


    override fun onMeTalk(talking: Boolean, context: Context) {
        if(talking)
            context.sendBroadcast(Intent("android.led.ptt.green"))
        else
            context.sendBroadcast(Intent("android.led.ptt.turn_off"))
    }

    override fun switchToSim(slot: Int, context: Context) {
        // The slot number goes out as subId on the toast action, and a local Toast also tells the
        // user about the switch.
        val intent = Intent("unipro.custom.toast")
        intent.putExtra("subId", slot)
        context.sendBroadcast(intent)
        Ln.w("SIMSW switching to sim $slot")
        Toast.makeText(context,"Switching to SIM $slot",Toast.LENGTH_LONG).show()
    }

    override fun getSimList(context: Context): List<Boolean> {
        try {
            val isMultiSimEnabledMethod =
                    TelephonyManager::class.java.getMethod("isMultiSimEnabled")
            isMultiSimEnabledMethod.isAccessible = true
            val tm :TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val multiSimEnabled : Boolean = isMultiSimEnabledMethod.invoke(tm) as Boolean
            // Without multi-SIM, the result reports slot 0 present and slot 1 absent without
            // checking either card.
            if (!multiSimEnabled) {
                return listOf<Boolean>(true,false)
            }
            val hasIccCardMethod =
                    TelephonyManager::class.java.getMethod("hasIccCard", Integer.TYPE)
            hasIccCardMethod.isAccessible = true
            val res0 = hasIccCardMethod.invoke(tm, Integer.valueOf(0)) as Boolean
            val res1 = hasIccCardMethod.invoke(tm, Integer.valueOf(1)) as Boolean
            return listOf<Boolean>(res0,res1)
        } catch (e :Exception) {
            Ln.e(e,"hasSimCard failed")
        }
        // Any failure in the reflection, invocation or casts lands here, so both slots are
        // reported empty.
        return arrayOf(false,false).toList()
    }

    override fun needsPackageInstallPermission(): Boolean {
        return true
    }
}
