/*
 * Extends MenuItem so that passing true hides the item and false shows it.
 */
package com.wt.poclite.ui

import android.view.MenuItem

fun MenuItem.setGone(gone: Boolean) {
    isVisible = !gone
}
