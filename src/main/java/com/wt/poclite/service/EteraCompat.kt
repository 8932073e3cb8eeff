/*
 * Hands APK installs for this device to a system broadcast that carries the file path, instead of
 * using the package installer.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent

class EteraCompat :DeviceCompatImpl {
    override fun installUpdate(path: String, context: Context): Boolean {
        val intent1 = Intent()
        intent1.setAction("com.rich.action_INSTALLER_APK_INTERFACE_SET")
        intent1.putExtra("com.rich.extra_INSTALLER_INTERFACE_SET_STATE", path)
        context.sendBroadcast(intent1)
        return true
    }

    override fun needsPackageInstallPermission(): Boolean {
        // No install permission is requested, since the broadcast does the install.
        return false
    }

    companion object
}
