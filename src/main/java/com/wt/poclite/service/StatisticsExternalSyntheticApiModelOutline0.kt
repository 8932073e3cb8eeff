/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.wt.poclite.service

abstract class StatisticsExternalSyntheticApiModelOutline0
