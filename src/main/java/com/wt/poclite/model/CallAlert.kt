/*
 * An immutable pair of a user id and an alert message.
 */
package com.wt.poclite.model

data class CallAlert(val uid: String, val message: String)
