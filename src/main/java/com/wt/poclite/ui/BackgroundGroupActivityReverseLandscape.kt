/*
 * Subclasses BackgroundGroupActivity and adds no members or behavior of its own.
 */
package com.wt.poclite.ui

import com.wt.poclite.applentiui.BackgroundGroupActivity

class BackgroundGroupActivityReverseLandscape: BackgroundGroupActivity() {
}
