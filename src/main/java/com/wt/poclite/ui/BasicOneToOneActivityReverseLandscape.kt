/*
 * Subclass of BasicOneToOneActivity that adds no behaviour of its own.
 */
package com.wt.poclite.ui

class BasicOneToOneActivityReverseLandscape : BasicOneToOneActivity()
