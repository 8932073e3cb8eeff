/*
 * A variant of the emergency start screen that keeps all of its behaviour.
 */
package com.wt.poclite.ui

class EmergencyGroupStartActivityLandscape : EmergencyGroupStartActivity()
