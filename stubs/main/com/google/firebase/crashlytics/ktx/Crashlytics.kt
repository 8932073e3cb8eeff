/*
 * Stands in for firebase-crashlytics-ktx's Firebase.crashlytics (not served): the stand-in
 * FirebaseCrashlytics beside it.
 */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.instance
