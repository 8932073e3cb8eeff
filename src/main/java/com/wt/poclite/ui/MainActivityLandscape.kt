/*
 * Subclasses MainActivity with an empty body, so all behaviour is inherited unchanged.
 */
package com.wt.poclite.ui

class MainActivityLandscape : MainActivity()
