package com.wt.poclite.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.wt.poclite.data.ContactList
import com.wt.poclite.applentiui.BackgroundGroupActivity
import com.wt.poclite.applentiui.BroadcastListenActivity
import com.wt.poclite.applentiui.ManDownMapActivity
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.ComposeSmsActivity
import com.wt.poclite.service.SmsActivity
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.endSession
import com.wt.poclite.service.getValue
import com.wt.poclite.service.pointAt
import com.wt.poclite.service.setValue
import java.io.File
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
import start.Speaker
import stub.server.PttServer

/**
 * Each screen of the program opened the way a person and the program open it, against the stand-in
 * server: it comes to the front with its layout and shows the views that prove it works, and the
 * fragments written for the screens do their jobs there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class ScreensTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    /** The screen comes to the front and shows each of [shows] (a text, a description or "#id"). */
    private fun <T : Activity> opens(cls: KClass<T>, vararg shows: String): T {
        device.until("${cls.simpleName} showing ${shows.joinToString()}") {
            device.top?.javaClass == cls.java && shows.all { device.find(it) != null }
        }
        @Suppress("UNCHECKED_CAST")
        return device.top as T
    }

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    private fun menu(title: String) {
        assertNull(device.menuItem(title))
        device.settle()
    }

    private fun back() {
        assertNull(device.key("back", null))
        device.settle()
    }

    private fun dialog(activity: Activity, tag: String) =
        (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun everyScreenOpens() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> device.crash = e }
        // A phone with Bluetooth LE, switched on; man-down alarms pop up
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        setValue(PTTPrefs.PREF_mandownPopup, true)
        Speaker(File.createTempFile("speaker", ".wav")).installMediaPlayer()
        pointAt(server)
        device.launchApp()
        opens(Launcher::class)
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        assertNull(device.tap("Allow"))
        phoneScreens()
        screensOfTheProgramsIntents()
    }

    /** The first run on a phone: the login form, the drawer's screens, the menus, groups and users. */
    private fun phoneScreens() {
        // The overlay permission sheet opens fully expanded and turns off the settings that need it
        val main = opens(MainActivity::class, "Turn the settings off")
        val overlay = dialog(main, "OverlayPermissionDialogFragment")!!
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (overlay.dialog as BottomSheetDialog).behavior.state)
        tap("Turn the settings off")
        assertFalse(PTTPrefs.getBoolean(PTTPrefs.PREF_autoStartOnBoot))
        assertNull(dialog(main, "OverlayPermissionDialogFragment"))
        tap("Later")

        // The login form (ChangePasswordFragment) logs in
        assertNull(device.type("#editUser", "alice"))
        assertNull(device.type("#editPassword", "alice-pw"))
        assertNull(device.type("#editDomain", "example.com"))
        tap("#btnChangePasswordOK")
        opens(MainActivity::class, "Favourites", "Bob")
        assertEquals(ClientState.LOGGED_IN, PTTService.clientState.value)

        tap("Open drawer")
        tap("Settings")
        opens(SettingsActivity::class, "Account", "Audio")
        // The volume bar follows the stream's volume while its page shows, with one observer more
        fun observers() = shadowOf(app.contentResolver).getContentObservers(Settings.System.getUriFor("volume_voice")).size
        val before = observers()
        repeat(2) {
            tap("Audio")
            opens(SettingsActivity::class, "Volume")
            assertEquals(before + 1, observers())
            back()
        }
        back()
        tap("Open drawer")
        tap("Map")
        opens(PTTMapActivity::class)
        back()
        tap("Open drawer")
        tap("Talkburst log")
        opens(TalkHistoryActivity::class, "No talkbursts")
        back()
        tap("Open drawer")
        tap("Feedback")
        opens(FeedbackActivity::class, "#installIDValue", "Send")
        back()
        tap("Open drawer")
        menu("About")
        opens(AboutActivity::class)
        back()
    }

    /** The program's intent opens that screen, showing each of [shows]; back leaves it. */
    private fun <T : Activity> screen(intent: Intent, cls: KClass<T>, vararg shows: String) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        opens(cls, *shows)
        back()
    }

    /**
     * The screens the program opens from its own intents (the builders its callers use) and from
     * what bob sends, alice logged in: each comes to the front with its layout's views.
     */
    private fun screensOfTheProgramsIntents() {
        val peer = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        device.until("bob online") { ContactList.getUser("bob@example.com")?.isOnline == true }

        // The main screen's emergency call, and what bob sends: an emergency group, a man-down alarm
        menu("Emergency call")
        opens(EmergencyGroupStartActivity::class, "#txtTimer")
        menu("Close")
        opens(MainActivity::class)
        peer.sendGroupMessage(arrayOf("team@example.com", "WT_PTT_MESSAGE_EMERGENCY_START 55"))
        peer.flush()
        opens(EmergencyGroupListenActivity::class, "Bob, bob@example.com", "#txtTimer")
        peer.sendGroupMessage(arrayOf("team@example.com", "WT_PTT_MESSAGE_EMERGENCY_STOP"))
        peer.flush()
        opens(MainActivity::class)
        peer.sendGroupMessage(arrayOf("team@example.com", "WT_MANDOWN_MESSAGE 60.169900, 24.938400, 13, ${System.currentTimeMillis()}"))
        peer.flush()
        opens(ManDownMapActivity::class, "SOS", "moments ago")
        back()

        val team = ContactList.getGroup("team@example.com")!!
        screen(team.getGroupIntent(app), GroupActivity::class, "Group: Team", "#talkButton")
        screen(team.getBackgroundGroupIntent(app, AudioSource(1, 100, false)), BackgroundGroupActivity::class, "Go to group", "Group: Team")
        // The one-to-one chat, and its talk button's one-to-one talk screen
        app.startActivity(Launcher.getOneToOneChatIntent("bob@example.com", app))
        opens(OneToOneChatActivity::class, "One-to-one: Bob")
        tap("#micButton")
        opens(BasicOneToOneActivity::class, "#container")
        back()
        back()
        PTTService.service.oneToOneModel.initOneToOne(ContactList.getUser("bob@example.com")!!, e2ee = true)
        screen(EncryptedOneToOneActivity.newInstance(app).putExtra("uid", "bob@example.com"), EncryptedOneToOneActivity::class, "#container")
        screen(ContactList.getUser("bob@example.com")!!.getFullDuplexCallInitIntent(app), FullDuplexCallActivity::class, "Calling…", "Slide to end the call")
        screen(Launcher.getPasswordResetIntent(app), PasswordResetActivity::class, "#editPassword", "Submit")
        screen(ChangePasswordActivity.newInstance(app), ChangePasswordActivity::class, "#editUser", "Log in")
        screen(DownloadImageActivity.newInstance(app, "http://${server.serverAddress}/none.jpg"), DownloadImageActivity::class, "Navigate up")
        screen(Intent(app, SensorAlarmActivity::class.java).putExtra("uid", "bob@example.com").putExtra("payload", "Smoke"), SensorAlarmActivity::class, "Sensor Alarm", "Smoke")
        screen(Intent(app, BLEActivity::class.java), BLEActivity::class)
        screen(BroadcastListenActivity.newInstance(app, "bob@example.com"), BroadcastListenActivity::class, "Broadcast Bob")
        screen(Intent(app, NfcActivity::class.java).putExtra("MOCK_TAG", true), NfcActivity::class, "#testContent", "Send again")
        screen(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+358401234567")), ComposeSmsActivity::class)
        screen(Intent(app, SmsActivity::class.java), SmsActivity::class)
        // The camera screen of devices without a screen of their own: this one has no camera
        app.startActivity(Intent(app, CameraActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        device.until("the camera screen's answer") { device.screenTextPeek().contains("toast: \"No camera\"") }
        // The main screens of the other layouts; back on them leaves the app
        screen(Intent(app, BasicGroupActivity::class.java), BasicGroupActivity::class, "Team", "Home group")
        screen(Intent(app, FullScreenGroupActivity::class.java).putExtra("broadcast", true).putExtra("domain", "example.com"), FullScreenGroupActivity::class, "Hold to talk")
        screen(Intent(app, OnlyMapActivity::class.java), OnlyMapActivity::class)
        // Showing oneself on the map switched while another screen is in front: the map restarts
        app.startActivity(Intent(app, OnlyMapActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val map = opens(OnlyMapActivity::class)
        app.startActivity(Intent(app, AboutActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        opens(AboutActivity::class)
        setValue(PTTPrefs.PREF_showSelfOnMap, !PTTPrefs.PREF_showSelfOnMap.getValue())
        back()
        device.until("the old map closed") { map.isDestroyed }
        screen(RecorderLandscape.newInstance(app, team.id, team.getDisplayName()), RecorderLandscape::class, "Hold to talk", "Night shift")
    }
}
