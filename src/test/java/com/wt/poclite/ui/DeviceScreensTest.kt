package com.wt.poclite.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.endSession
import com.wt.poclite.service.pointAt
import com.wt.poclite.service.setValue
import fi.wt.media.DataPackage.StreamCommands
import fi.wt.media.OpusCodec
import java.io.File
import java.net.URL
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import start.Device
import start.DeviceServices
import start.MediaPicker
import start.Mic
import start.PackageInstaller
import start.SettingsScreen
import start.Speaker
import start.SpeakerAudioTrack
import start.SpeakerMediaPlayer
import start.Wav
import stub.server.PttServer

/**
 * The device's own screens and media as the app reaches them: the settings screens its permission
 * sheets and floating button send the person to, the picker an image is sent from, the player of a
 * talk history entry, and the installer an update is handed to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class, SpeakerAudioTrack::class, SpeakerMediaPlayer::class])
@LooperMode(LooperMode.Mode.PAUSED)
class DeviceScreensTest {
    private val dataFile = File.createTempFile("server-data", ".json").apply { deleteOnExit() }
    private lateinit var server: PttServer
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, if (::server.isInitialized) server else null)

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    /** Alice logged in through the service (the server's data with [extra] added to its top level). */
    private fun login(extra: String = "") {
        dataFile.writeText(File("stubs/host/stub/server/server-data.json").readText().trim().removeSuffix("}") + extra + "}")
        server = PttServer(dataFile).start()
        ShadowAudioRecord.setSourceProvider(Mic(null))
        pointAt(server, "alice")
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("login") { PTTService.clientState.value == ClientState.LOGGED_IN && ContactList.getGroup("team@example.com")?.isJoined == true }
    }

    @Test
    fun eachPermissionSheetAndTheFloatingButtonGrantThroughTheSettingsScreen() {
        // Settings that need the special permissions: a screen timeout, no battery optimization
        setValue(PTTPrefs.PREF_screenOffTimeout, 120)
        PTTPrefs.AppSettings.sessionSettings[PTTPrefs.PRIV_disableBatteryOptimization] = true
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        assertNull(device.tap("Allow"))
        device.until("the main screen") { device.top is MainActivity && device.find("Go to permissions") != null }

        // Add floating button: the overlay screen, then back the button shows
        assertNull(device.menuItem("Add floating button"))
        device.settle()
        tap("Allow display over other apps")
        assertNull(device.key("back", null))
        device.until("the floating button") { device.top is MainActivity && device.find("#recordButton") != null }

        // Each sheet's Go to permissions: its screen's switch grants, Back returns and the sheet is gone
        while (device.find("Go to permissions") != null) {
            tap("Go to permissions")
            val screen = device.top as SettingsScreen
            tap(SettingsScreen.permissions.getValue(screen.intent.action).allow)
            assertNull(device.key("back", null))
            device.settle()
            assertTrue(device.top is MainActivity)
        }
        assertTrue(Settings.canDrawOverlays(app))
        assertTrue(app.packageManager.canRequestPackageInstalls())
        assertTrue(app.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(app.packageName))
        // Allowed to modify system settings, the app wrote its screen timeout
        assertEquals(120_000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
    }

    @Test
    fun anImagePickedInTheChatReachesTheOtherUser() {
        login()
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        // Alice's app connected: bob has her presence in the team
        bob.awaitJoined("alice@example.com", "team@example.com") { device.run(50) }
        val photo = File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        app.startActivity(ContactList.getGroup("team@example.com")!!.getGroupIntentOutsideActivity(app))
        tap("Chat")
        tap("Send")
        tap("Images")
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        assertNull(device.tap("Allow"))
        device.until("the picker") { device.top is MediaPicker }
        tap("photo.jpg")
        val text = bob.strings(bob.await(StreamCommands.SC_MEDIA_GROUP_TEXT, 30) { device.run(50) })
        val (tag, full) = text[2].split(" ")
        assertEquals("IMG_WITH_THUMB", tag)
        val bytes = URL(full).readBytes()
        val middle = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.getPixel(it.width / 2, it.height / 2) }
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60)
    }

    @Test
    fun aTalkHistoryEntryIsReplayedToTheSpeaker() {
        login()
        val file = File.createTempFile("speaker", ".wav")
        val speaker = Speaker(file).apply { installMediaPlayer() }
        // Bob speaks a second of a tone to the team; the app keeps it in its talk history
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        // Alice's app connected: bob has her presence in the team
        bob.awaitJoined("alice@example.com", "team@example.com") { device.run(50) }
        val codec = OpusCodec().apply { initializeEncoder(160) }
        val pcm = ShortArray(8000) { (12000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort() }
        bob.requestGroupFloor("team@example.com")
        bob.await(StreamCommands.SC_FLOOR_REQUEST)
        bob.startGroupSpeech("team@example.com", 0)
        for (i in 0 until 50) {
            val out = ByteArray(codec.getEncodedFrameSize(1))
            bob.writeEncodedAudioSample(out, 0, codec.encode(pcm.copyOfRange(i * 160, i * 160 + 160), 160, out, 8000), codec, null)
        }
        bob.endSpeech()
        bob.flush()

        app.startActivity(TalkHistoryActivity.newInstance(app, ContactList.getGroup("team@example.com")!!).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        tap("Bob")
        fun loud(): Int {
            speaker.save()
            return Wav.read(file).mono.count { abs(it) > 0.1f }
        }
        // Each Play (a new player, the last one released) puts the second's burst on the speaker once
        assertNull(device.menuItem("Play"))
        device.until("the burst replayed on the speaker") { loud() > 8000 }
        device.run(2000)
        val once = loud()
        assertTrue("$once samples of 16000 a second", once < 16000)
        assertNull(device.menuItem("Play"))
        device.until("the burst replayed again") { loud() > once + 8000 }
        device.run(2000)
        assertEquals(once.toDouble(), (loud() - once).toDouble(), once * 0.2)
    }

    @Test
    fun anUpdateIsDownloadedAndHandedToTheInstaller() {
        File(dataFile.parentFile, "pttupdate-test.apk").apply { writeBytes(ByteArray(4321) { it.toByte() }); deleteOnExit() }
        // The person has allowed installing from the app and checks for updates
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        PTTPrefs.AppSettings.autoUpdate = true
        login(""","update": {"versionCode": 9100, "apk": "pttupdate-test.apk"}""")
        device.until("the installer") { device.top is PackageInstaller }
        val text = device.screenTextPeek()
        assertTrue(text, text.contains("\"pttupdate.apk\"") && text.contains("\"4321 bytes\""))
    }
}
