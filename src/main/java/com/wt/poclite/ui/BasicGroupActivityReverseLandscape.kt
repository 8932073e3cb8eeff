/*
 * Subclasses BasicGroupActivity and adds no members or behavior of its own.
 */
package com.wt.poclite.ui

class BasicGroupActivityReverseLandscape: BasicGroupActivity() {
}
