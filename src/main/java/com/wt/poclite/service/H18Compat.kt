/*
 * Device compatibility class that adds no behaviour of its own, only an empty companion object.
 */
package com.wt.poclite.service

class H18Compat : DeviceCompatImpl {
	companion object
}
