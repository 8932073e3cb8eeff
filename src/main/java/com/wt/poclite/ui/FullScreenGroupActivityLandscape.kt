/*
 * Empty subclass that keeps all FullScreenGroupActivity behavior under a separate activity class.
 */
package com.wt.poclite.ui

import android.annotation.SuppressLint

@SuppressLint("Registered")
class FullScreenGroupActivityLandscape : FullScreenGroupActivity()
