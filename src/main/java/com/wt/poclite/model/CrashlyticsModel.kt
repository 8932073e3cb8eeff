/*
 * Sets the Crashlytics user id after the PTT client reports a login, so crash reports name the
 * user and server.
 */
package com.wt.poclite.model

import androidx.lifecycle.LifecycleService
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.service.value

object CrashlyticsModel {

    fun onCreate(service: LifecycleService) {
        PTTListeners.loginEvent.launchOnEach(service) { state ->
            if (state == ClientState.LOGGED_IN) {
                initialize()
            }
        }
    }
    /**
     * Tags crash reports with the user id and server address.
     * */
    fun initialize() {
        // The id joins myUserID and the server address with a slash, as in "u1/host", and is set
        // again on each LOGGED_IN event.
        Firebase.crashlytics.setUserId(PTTPrefs.myUserID+"/"+PTTPrefs.PREF_serverAddress.value)
    }
}
