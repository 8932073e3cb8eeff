/*
 * Drives the device's PTT key light from the login state. After the base setup, it follows each
 * login event and broadcasts an on/off flag plus a colour value. If the broadcast fails, it logs
 * the error rather than throwing.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent

import roboguice.util.Ln

/**
 * 120EX device compatibility
 */
class E120EXCompat: DeviceCompatImpl  {
    override fun onCreate(service: PTTService) {
        super.onCreate(service)

        // Logged out and logout progress switch the light off, login progress and password reset
        // turn it on with one colour, and only logged in uses the other colour.
        PTTListeners.loginEvent.launchOnEach(service) {
            when (it) {
                ClientState.LOGGED_OUT,
                ClientState.LOGOUT_PROGRESS -> sendLedEvent(false, 0x01FF0000, service)
                ClientState.LOGIN_PROGRESS,
                ClientState.PASSWORD_RESET -> sendLedEvent(true, 0x01FF0000, service)
                ClientState.LOGGED_IN -> sendLedEvent(true, 0x0100FF00, service)
            }
        }
    }

    /**
     * Broadcasts the PTT key LED state with a device-specific colour value.
     */
    private fun sendLedEvent(startLight:Boolean, colour: Int, context: Context) {
        val intent = Intent()
        intent.setAction("com.android.action.PTT_LIGHT_CONTROL_ACTION")
        intent.putExtra("on", startLight)
        intent.putExtra("color", colour)
        try {
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Ln.e(e, "sendLedEvent failed")
        }

    }

    companion object

}
