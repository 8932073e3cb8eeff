/*
 * Pairs a byte count with a private sequence number, both used in equality.
 */
package com.wt.poclite.service

data class UnplayedData(val nbytes: Long, private val seq: Int) {
}
