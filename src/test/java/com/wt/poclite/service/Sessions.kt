package com.wt.poclite.service

import com.wt.poclite.ui.MainActivity
import start.Device
import stub.server.PttServer

/**
 * The app's settings as a person's first run types them: the stand-in [server]'s address, TLS off,
 * and [user]'s login at example.com (password "<user>-pw", as in the sample data).
 */
fun pointAt(server: PttServer, user: String? = null) {
    setValue(PTTPrefs.PREF_serverAddress, server.serverAddress)
    putEnum(PTTPrefs.encryptedSharedPrefs.edit(), PTTPrefs.PREF_useTLS, PTTPrefs.UseTLSValues.FORCE_OFF).commit()
    user?.let { PTTPrefs.setManualCredentials(it, "example.com", "$it-pw") }
}

/** [user]'s app launched past its first-run guide, notifications allowed, logged in on the main screen. */
fun logIn(device: Device, server: PttServer, user: String) {
    pointAt(server, user)
    PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
    device.launchApp()
    device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
    device.tap("Allow")
    device.until("logged in") { device.top is MainActivity && PTTService.clientState.value == ClientState.LOGGED_IN }
}

/** After a test: the phone goes home and the app quits (so the next test starts logged out), then the server stops. */
fun endSession(device: Device, server: PttServer?) {
    device.goHome()
    if (PTTService.isActive) PTTService.service.doQuit()
    device.run(500)
    server?.stop()
}
