/*
 * Another empty SettingsActivity subclass, with the same behavior under its own class name.
 */
package com.wt.poclite.ui

class SettingsActivityReverseLandscape : SettingsActivity()
