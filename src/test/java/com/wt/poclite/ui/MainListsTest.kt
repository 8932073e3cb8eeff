package com.wt.poclite.ui

import com.wt.poclite.data.ContactList
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.endSession
import com.wt.poclite.service.logIn
import java.io.File
import org.junit.After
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
 * The main screen's lists: Contacts > a user's menu > Remove from favourites takes the user out of
 * the favourites; Groups > Team's menu > Leave group, then with group scan on all groups a tap on
 * Team says that it is not joined, for a while.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class MainListsTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()

    @After
    fun stop() = endSession(device, server)

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        assertNull(device.tap(target))
        device.settle()
    }

    @Test
    fun removeFromFavouritesInContacts() {
        PTTPrefs.addFavUser("bob@example.com")
        logIn(device, server, "alice")

        // Bob's row is the first in Contacts
        tap("#peopleButton")
        tap("#menuButton")
        tap("Remove from favourites")
        assertFalse(PTTPrefs.isFavUser("bob@example.com"))
    }

    @Test
    fun aTapOnAGroupNotJoinedSaysSo() {
        logIn(device, server, "alice")
        device.until("Team joined") { ContactList.getGroup("team@example.com")?.isJoined == true }

        // Team's row is the first in Groups
        tap("#groupsButton")
        tap("#menuButton")
        tap("Leave group")
        device.until("Team left") { ContactList.getGroup("team@example.com")?.isJoined == false }
        tap("Team")
        device.run(1000)
        val text = device.screenTextPeek()
        assertTrue(text, text.contains("\"Group not joined\" #snackbar_text"))
    }
}
