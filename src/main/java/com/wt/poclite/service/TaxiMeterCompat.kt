/*
 * Implements DeviceCompatImpl with an empty body, overriding nothing.
 */
package com.wt.poclite.service

class TaxiMeterCompat : DeviceCompatImpl {
}
