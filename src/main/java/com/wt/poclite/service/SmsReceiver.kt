/*
 * Turns an incoming SMS broadcast into a stored message and a notification. Part bodies are joined
 * in array order and the result is saved through SqliteHelper. The record it returns feeds both
 * the ShowSmsActivity intent and the notification.
 */
package com.wt.poclite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage

import com.wt.poclite.ui.ShowSmsActivity

import kotlin.math.max

import roboguice.util.Ln

class SmsReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent?) {
		val action = intent?.action
		Ln.i("SMS received $intent $action")

		if(intent == null) return

		// A failed extraction, or one that yields no parts, ends handling with nothing stored or
		// shown.
		val messages: Array<SmsMessage?>? = try {
			Telephony.Sms.Intents.getMessagesFromIntent(intent)
		} catch(e: Exception) {
			Ln.e(e, "Error getting SMS from intent")
			return
		}
		if(messages.isNullOrEmpty()) {
			Ln.w("No SMS messages found in intent")
			return
		}

		// Multipart messages arrive as several parts; join their bodies
		val body = StringBuilder()
		var sender: String? = null
		var sentAt = 0L
		var serviceCenter: String? = null
		var slotIndex = -1

		for(message in messages) {
			if(message == null) continue
			body.append(message.messageBody ?: "")

			// Sender and service center take the first non-null value across parts, and slot takes
			// the first value other than -1, while sentAt keeps the latest timestamp: parts
			// stamped 1000 and 1002 give 1002.
			if(slotIndex == -1) {
				slotIndex = message.indexOnIcc
			}

			if(sender == null) {
				sender = message.originatingAddress
			}

			sentAt = max(sentAt, message.timestampMillis)
			if(serviceCenter == null) {
				serviceCenter = message.serviceCenterAddress // SMS service center address
			}
		}
		// Slot and service center are only logged, never stored.
		Ln.i("SMS extracted: from=$sender body=$body timestamp=$sentAt sc=$serviceCenter slot=$slotIndex")
		if( sender == null ) {
			Ln.w("SMS from address is null")
			sender = "000" // placeholder sender when the address is missing
		}
		val msg = SqliteHelper.insertSms(sender, body.toString(), sentAt)

		val launch = ShowSmsActivity.newIntent(context, msg)
		SystemNotifications.showSmsNotification(context, launch, msg)
	}
}
