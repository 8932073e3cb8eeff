/*
 * Each override here only calls the DeviceCompatImpl default with the same arguments and returns
 * its result. This device therefore gets the default behaviour for service creation, flash, volume
 * keys, Wi-Fi, kiosk, SOS checks, updates, GPS, SIMs, power, talk, login, logout, knob and
 * connection events.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

class Pixel9aCompat: DeviceCompatImpl  {
    override fun onCreate(service: PTTService) {
        super.onCreate(service)
    }

    override fun onVideoRecordingStartStop(flashStatus: Boolean) {
        super.onVideoRecordingStartStop(flashStatus)
    }

    override fun onVolKeyDown(event: KeyEvent) {
        super.onVolKeyDown(event)
    }

    /**
     * Unlike ILovCompat, nothing is sent to a device service; Wi-Fi and kiosk changes are left to
     * the default.
     */
    override fun setWifi(ap: String, password: String) {
        super.setWifi(ap, password)
    }

    override fun setKiosk(enabled: Boolean) {
        super.setKiosk(enabled)
    }

    override fun isValidSosEvent(event: String): Boolean = super.isValidSosEvent(event)

    override fun installUpdate(
        updateZipPath: String,
        context: Context
    ): Boolean = super.installUpdate(updateZipPath, context)

    override fun toggleFlashlight() {
        super.toggleFlashlight()
    }

    override fun checkGPS(context: Context) {
        super.checkGPS(context)
    }

    /**
     * The nullable list, whose element type is unspecified, is passed through unchanged.
     */
    override fun getSimList(context: Context): MutableList<*>? = super.getSimList(context)

    override fun switchToSim(
        slotIndex: Int,
        context: Context
    ) {
        super.switchToSim(slotIndex, context)
    }

    override fun onPowerChange(
        context: Context,
        powerOn: Boolean
    ) {
        super.onPowerChange(context, powerOn)
    }

    override fun onMeTalk(
        pressed: Boolean,
        context: Context
    ) {
        super.onMeTalk(pressed, context)
    }

    override fun onOtherTalk(
        pressed: Boolean,
        context: Context
    ) {
        super.onOtherTalk(pressed, context)
    }

    override fun onLogin(context: Context) {
        super.onLogin(context)
    }

    override fun onLoginAttempt(context: Context) {
        super.onLoginAttempt(context)
    }

    override fun onLogout() {
        super.onLogout()
    }

    override fun onFirstLaunch(editor: SharedPreferences.Editor) {
        super.onFirstLaunch(editor)
    }

    /**
     * Whether the knob value was handled is decided by the default.
     */
    override fun onKnobValue(knobValue: Int): Boolean = super.onKnobValue(knobValue)

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onConnected(
        connected: Boolean,
        context: Context
    ) {
        super.onConnected(connected, context)
    }

    override fun disconnectedWarning(context: Context) {
        super.disconnectedWarning(context)
    }

    /**
     * Whether package install permission is needed also comes from the default.
     */
    override fun needsPackageInstallPermission(): Boolean = super.needsPackageInstallPermission()

    companion object
}
