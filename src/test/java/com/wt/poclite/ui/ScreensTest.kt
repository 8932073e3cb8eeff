package com.wt.poclite.ui

import android.app.Activity
import android.location.Location
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.wt.poclite.data.ContactList
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.putEnum
import com.wt.poclite.service.setValue
import fi.wt.media.DataPackage
import java.io.File
import kotlin.reflect.KClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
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
    fun stop() = server.stop()

    private fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting: $what\n" + device.screenTextPeek() }
            device.run(50)
        }
    }

    /** The screen comes to the front and shows each of [shows] (a text, a description or "#id"). */
    private fun <T : Activity> opens(cls: KClass<T>, vararg shows: String): T {
        until("${cls.simpleName} showing ${shows.joinToString()}") {
            device.top?.javaClass == cls.java && shows.all { device.find(it) != null }
        }
        @Suppress("UNCHECKED_CAST")
        return device.top as T
    }

    private fun tap(target: String) {
        until("\"$target\" to tap") { device.find(target) != null }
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
        setValue(PTTPrefs.PREF_serverAddress, server.serverAddress)
        putEnum(PTTPrefs.encryptedSharedPrefs.edit(), PTTPrefs.PREF_useTLS, PTTPrefs.UseTLSValues.FORCE_OFF).commit()
        device.launchApp()
        opens(Launcher::class)
        until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        assertNull(device.tap("Allow"))
        phoneScreens()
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
}
