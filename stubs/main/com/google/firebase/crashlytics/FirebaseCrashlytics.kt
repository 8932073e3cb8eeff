/*
 * Stands in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), Google's crash
 * reporting service: the served library needs a Firebase project, Google's backend and its
 * Sessions service, none of which can be had here. The program only tells it which user runs it,
 * for the crash reports; this logs it.
 */
package com.google.firebase.crashlytics

import roboguice.util.Ln

class FirebaseCrashlytics private constructor() {
    fun setUserId(identifier: String) {
        Ln.i("Crashlytics user id $identifier")
    }

    companion object {
        val instance = FirebaseCrashlytics()
    }
}
