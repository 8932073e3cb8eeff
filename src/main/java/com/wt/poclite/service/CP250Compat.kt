/*
 * Forces maximum volume on first launch. While a PTTService is held, from onCreate until
 * onDestroy, the first volume-down press re-initializes that service's media session listener.
 */
package com.wt.poclite.service

import android.content.SharedPreferences
import android.view.KeyEvent

import roboguice.util.Ln

class CP250Compat : DeviceCompatImpl {
    private var service: PTTService? = null

    override fun onFirstLaunch(editor: SharedPreferences.Editor) {
        editor.putBoolean(PTTPrefs.PREF_forceMaxVolume.key, true)
    }

    override fun onCreate(service: PTTService) {
        this.service = service
    }

    override fun onDestroy() {
        this.service = null
    }

    override fun onVolKeyDown(event: KeyEvent) {
        // Reset the media session listener on the first (non-repeated) vol down press
        if (event.repeatCount != 0) return
        Ln.d("cp250 VOL DOWN MEDIASESSION RESET start")

        val srv = service ?: return
        Ln.i("cp250 VOL DOWN MEDIASESSION RESET")
        srv.foregroundBroadcastReceiver.initMediaSessionListener(srv.applicationContext)
    }
}
