package com.wt.poclite.service

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony

/**
 * Helper for call/SMS blocking features.
 * Provides status checks for permissions and roles.
 */
object CallSmsBlocker {

    /**
     * Check if READ_CONTACTS permission is granted.
     */
    fun hasContactsPermission(context: Context): Boolean {
        // Before Android M, permissions are granted at install, so this reports true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Check if this app holds the CallScreeningService role (API 29+).
     * On older APIs this always returns true.
     */
    fun hasCallScreeningRole(context: Context): Boolean {
        // Before Android Q this role does not exist, so callers treat it as held.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        } else {
            true
        }
    }

    /**
     * Check if this app holds the SMS default app role.
     */
    fun hasSmsRole(context: Context): Boolean {
        // On Q and later, the role itself decides the default SMS app.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            roleManager.isRoleHeld(RoleManager.ROLE_SMS)
        } else {
            // If no default SMS app is set, this comparison is false.
            context.packageName == Telephony.Sms.getDefaultSmsPackage(context)
        }
    }
}
