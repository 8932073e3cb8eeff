/*
 * An activity that only logs its creation through Ln and sets no content of its own.
 */
package com.wt.poclite.service

import android.app.Activity
import android.os.Bundle

import roboguice.util.Ln

// Stub implementation for SMS composition activity
class ComposeSmsActivity : Activity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ln.i("ComposeSmsActivity Created")
    }
}
