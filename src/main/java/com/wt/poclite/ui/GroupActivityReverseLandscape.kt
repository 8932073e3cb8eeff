/*
 * Empty subclass that keeps all GroupActivity behavior under a separate activity class.
 */
package com.wt.poclite.ui

class GroupActivityReverseLandscape : GroupActivity()
