package com.wt.poclite.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.wt.poclite.ui.MessagesActivity
import com.wt.poclite.ui.ShowSmsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices

/**
 * The app as the phone's SMS app: an SMS the phone delivers (SMS_DELIVER with its GSM pdus, to the
 * receiver the manifest registers for it) is stored, its notification opens ShowSmsActivity on
 * it, and the screen's Delete removes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class SmsTest {
    private val device = Device()
    private val app = device.app

    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** An SMS as the phone delivers it, and its notification once the app has shown it. */
    private fun deliver(from: String, text: String, sent: Long): Notification {
        device.receiveSms(from, text, sent)
        device.until("the SMS notification") { nm.activeNotifications.any { it.notification.extras.getCharSequence("android.text") == text } }
        return nm.activeNotifications.single { it.notification.extras.getCharSequence("android.text") == text }.notification
    }

    @Test
    fun deliveredSmsIsStoredShownAndDeleted() {
        val sent = System.currentTimeMillis() / 1000 * 1000 - 3_600_000
        val notification = deliver("+358409876543", "Meet at gate 4", sent)
        assertEquals("+358409876543", notification.extras.getCharSequence("android.title").toString())
        val id = shadowOf(notification.contentIntent).savedIntent.getStringExtra("smsid")!!
        val stored = SqliteHelper.getSmsMessageById(id)!!
        assertEquals(listOf("+358409876543", "Meet at gate 4", sent), listOf(stored.fromuser, stored.message, stored.time))

        // The person taps the notification
        notification.contentIntent.send()
        device.until("the SMS on its screen") { device.top is ShowSmsActivity && device.screenTextPeek().contains("Meet at gate 4") }
        val screen = device.screenText()
        assertTrue(screen, screen.contains("\"+358409876543\""))
        assertTrue(screen, SqliteHelper.getSmsMessageById(id)!!.isRead)

        assertNull(device.menuItem("Delete"))
        device.until("the messages list after the delete") { device.top is MessagesActivity }
        assertNull(SqliteHelper.getSmsMessageById(id))
    }

    /** Two SMS: each keeps its own notification, both are listed in Messages, and each opens there. */
    @Test
    fun twoSmsListedAndOpened() {
        val sent = System.currentTimeMillis() / 1000 * 1000 - 3_600_000
        deliver("+358409876543", "Meet at gate 4", sent)
        val second = deliver("+358401112223", "Gate 4 is closed", sent + 60_000)
        assertTrue(nm.activeNotifications.any { it.notification.extras.getCharSequence("android.text") == "Meet at gate 4" })

        app.startActivity(MessagesActivity.newIntent(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        device.until("both in the messages list") { device.top is MessagesActivity && device.find("Meet at gate 4") != null && device.find("Gate 4 is closed") != null }
        assertNull(device.tap("Gate 4 is closed"))
        device.until("the second SMS on its screen") { device.top is ShowSmsActivity && device.screenTextPeek().contains("\"+358401112223\"") }
        assertNull(device.tap("Navigate up"))
        device.until("back in the list") { device.top is MessagesActivity && device.find("Meet at gate 4") != null }
        assertNull(device.tap("Meet at gate 4"))
        device.until("the first SMS on its screen") { device.top is ShowSmsActivity && device.screenTextPeek().contains("\"+358409876543\"") }
        // The second's notification tapped while the first is on its screen
        second.contentIntent.send()
        device.until("the second SMS in its place") { device.top is ShowSmsActivity && device.screenTextPeek().contains("\"+358401112223\"") }
    }
}
