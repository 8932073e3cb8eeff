/*
 * One chat message row; messageid is the only nullable column.
 */
package com.wt.poclite.db

data class Chatmessages(
  val entity: String,
  val user: String,
  val message: String,
  val timestamp: Long,
  val seq: Long,
  val messageid: String?
)
