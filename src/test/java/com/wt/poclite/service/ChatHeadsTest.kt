package com.wt.poclite.service

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.wt.poclite.ui.MainActivity
import com.wt.poclite.ui.UrgentMessagePopupActivity
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.OneToOneSystemMessages
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import start.Device
import start.DeviceServices
import start.Mic
import start.Speaker
import start.SpeakerAudioTrack
import stub.server.PttServer

/**
 * The chat heads over other apps while alice is logged in, with bob as a second user: the floating
 * PTT button talks to the group, the SOS chat head opens its countdown and sends the SOS, and the
 * urgent message popup that bob sends is acknowledged with its slide view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class])
@LooperMode(LooperMode.Mode.PAUSED)
class ChatHeadsTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    /** A finger on the screen: down on the view's middle, moved by dx, up. */
    private fun swipe(v: View, dx: Float) {
        val r = Rect().also { v.getGlobalVisibleRect(it) }
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, r.exactCenterY(), 0)
            .also { v.rootView.dispatchTouchEvent(it) }.recycle()
        val x = if (dx == 0f) r.exactCenterX() else r.left + 10f
        touch(MotionEvent.ACTION_DOWN, x)
        if (dx != 0f) for (i in 1..10) touch(MotionEvent.ACTION_MOVE, x + dx * i / 10)
        touch(MotionEvent.ACTION_UP, x + dx)
        device.run(200)
    }

    private val idle: () -> Unit = { device.run(50) }

    /** The SOS head, tapped by the word it is named by. */
    private fun tapSos() {
        assertNull(device.tap("SOS"))
        device.run(200)
    }

    @Test
    fun chatHeadsAndSlideViewShowAndWork() {
        // The person has let the app draw over other apps, as the chat heads need
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAudioRecord.setSourceProvider(Mic(null))
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        pointAt(server, "alice")
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("login") { PTTService.clientState.value == ClientState.LOGGED_IN }
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        bob.awaitJoined("alice@example.com", "team@example.com", idle)
        val service = PTTService.service

        // The floating PTT button: held, alice talks to the team
        service.showFloatingPTTButton()
        device.run(300)
        assertTrue(device.screenTextPeek(), device.find("#recordButton") != null)
        device.hold("#recordButton")
        assertEquals(listOf("team@example.com", "alice@example.com"), bob.strings(bob.await(StreamCommands.SC_SPEECH_START, 30, idle)).take(2))
        device.release()
        bob.await(StreamCommands.SC_SPEECH_END, 30, idle)

        // The SOS chat head: a tap opens its countdown, Cancel stops it; opened again, the SOS goes out
        service.initSosChatHead()
        device.run(300)
        tapSos()
        assertTrue(device.screenTextPeek(), device.screenTextPeek().contains("Sending alert in 4 s"))
        device.tap("Cancel")
        device.run(1500)
        assertTrue(device.screenTextPeek(), device.screenTextPeek().contains("Cancelled"))
        tapSos()
        assertNull(device.find("Cancelled"))
        tapSos()
        device.until("the alert sent") { device.screenTextPeek().contains("Alert sent") }
        val sos = bob.strings(bob.await(StreamCommands.SC_MEDIA_GROUP_TEXT, 30, idle))
        assertEquals("team@example.com", sos[0])
        assertTrue(sos[2], SosMessage.isSosMessage(sos[2]))
        // The emergency call it opened ends on the groups screen (alice only listens in the alarm group)
        device.until("the emergency call over") { device.top is MainActivity }

        // Bob's urgent message: its popup is acknowledged by sliding
        bob.sendOneToOneMessage(arrayOf("alice@example.com", OneToOneSystemMessages.URGENT_POPUP.code.toString(), "Evacuate hall B"))
        bob.flush()
        device.until("the urgent popup") { device.top is UrgentMessagePopupActivity && device.screenTextPeek().contains("Evacuate hall B") }
        val slide = device.find("#slideView")!!
        swipe(slide, 0.3f * slide.width)
        assertTrue(device.top is UrgentMessagePopupActivity)
        swipe(slide, slide.width.toFloat())
        device.until("the popup acknowledged") { device.top !is UrgentMessagePopupActivity }
    }
}
