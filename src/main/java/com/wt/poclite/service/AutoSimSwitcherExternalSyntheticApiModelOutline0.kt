/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.wt.poclite.service

abstract class `AutoSimSwitcher$$ExternalSyntheticApiModelOutline0`
