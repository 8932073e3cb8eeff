/*
 * Starts the PTT service through GenericReceiver.getPTTService when a hardware PTT-button
 * broadcast arrives, but only while PREF_startAppOnButtonPress is enabled. The known actions fall
 * into two groups. Plain press actions start the service at once. The other group carries a
 * KeyEvent extra and starts it only on the first press. Broadcasts with any other action do
 * nothing.
 */
package com.wt.poclite.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.wt.poclite.service.PTTPrefs
import roboguice.util.Ln

class ButtonStarterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is dropped before logging.
        val action = intent.action ?: return
        Ln.e("Got Button Event $action isOrdered $isOrderedBroadcast extras ${intent.extras}")

        // Matching is by exact action string, so a vendor action that is not listed falls through
        // to the empty else branch.
        when (action) {
            "com.android.PTT_KEY_DOWN",
            "unipro.hotkey.ptt.down",
            "com.runbo.poc.key.down",
            "com.samsung.android.knox.intent.action.PTT_PRESS",
            "key.dfl.f034.pttdown",
            "android.intent.action.PTT.down",
            "com.dfl.a9.camdown",
            "com.runbo.ptt.key.down",
            "com.ruggear.intent.action.PTT.down",
            "android.intent.action.PTT_BUTTON_DOWN",
            "com.dfl.s02.pttDown",
            "fi.wt.intent.action.PTT.down",
            "com.sonim.intent.action.PTT_KEY_DOWN",
            "com.android.action.ptt",
            "com.chivin.action.MEDIA_PTT_DOWN",
            "com.dfl.f034.pttdown",
            "android.intent.action.PTT",
            "com.ecom.intent.action.PTT_BUTTON_DOWN" -> {
                // The preference is read on each broadcast, so turning it off stops starts from
                // every listed action.
                if (!PTTPrefs.getBoolean(PTTPrefs.PREF_startAppOnButtonPress)) {
                    return
                }

                GenericReceiver.getPTTService(context, this@ButtonStarterReceiver)
            }
            // These actions carry the key event; only the initial press starts the service
            "com.kyocera.android.intent.action.PTT_BUTTON",
            "com.kodiak.intent.action.PTT_BUTTON",
            "cn.ruggear.customkey.MyAction.m1",
            "android.intent.action.PTT_BUTTON" -> {
                if (!PTTPrefs.getBoolean(PTTPrefs.PREF_startAppOnButtonPress)) {
                    return
                }

                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                Ln.i("KeyEvent: $event")
                // A missing event never starts the service, and key releases and held-key
                // repeats (repeatCount above 0) are skipped.
                val pressed = (event != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0)
                if (pressed) {
                    GenericReceiver.getPTTService(context, this@ButtonStarterReceiver)
                }
            }
            else -> {
            }
        }
    }
}
