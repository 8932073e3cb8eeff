package com.wt.poclite.service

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

/** After a test: the phone goes home and the app quits (so the next test starts logged out), then the server stops. */
fun endSession(device: Device, server: PttServer?) {
    device.goHome()
    if (PTTService.isActive) PTTService.service.doQuit()
    device.run(500)
    server?.stop()
}
