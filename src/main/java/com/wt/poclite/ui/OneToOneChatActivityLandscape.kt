/*
 * Landscape variant with the same behaviour as OneToOneChatActivity.
 */
package com.wt.poclite.ui

import android.annotation.SuppressLint

@SuppressLint("Registered")
class OneToOneChatActivityLandscape : OneToOneChatActivity()
