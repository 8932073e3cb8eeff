package com.wt.poclite.ui

import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.putEnum
import com.wt.poclite.service.setValue
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
import stub.server.PttServer

/** Contacts > a user's menu > Remove from favourites takes the user out of the favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class FavouritesTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()

    @After
    fun stop() {
        device.goHome()
        PTTService.service.doQuit()
        device.run(500)
        server.stop()
    }

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    @Test
    fun removeFromFavouritesInContacts() {
        setValue(PTTPrefs.PREF_serverAddress, server.serverAddress)
        putEnum(PTTPrefs.encryptedSharedPrefs.edit(), PTTPrefs.PREF_useTLS, PTTPrefs.UseTLSValues.FORCE_OFF).commit()
        PTTPrefs.setManualCredentials("alice", "example.com", "alice-pw")
        PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
        PTTPrefs.addFavUser("bob@example.com")
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        device.until("logged in") { device.top is MainActivity && PTTService.clientState.value == ClientState.LOGGED_IN }

        // Bob's row is the first in Contacts
        tap("#peopleButton")
        tap("#menuButton")
        tap("Remove from favourites")
        assertFalse(PTTPrefs.isFavUser("bob@example.com"))
    }
}
