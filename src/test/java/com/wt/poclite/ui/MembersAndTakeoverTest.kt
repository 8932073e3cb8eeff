package com.wt.poclite.ui

import android.content.Intent
import androidx.core.content.ContextCompat
import com.wt.poclite.data.ContactList
import com.wt.poclite.service.ClientState
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Peer
import com.wt.poclite.service.endSession
import com.wt.poclite.service.pointAt
import com.wt.poclite.service.setValue
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import start.Device
import start.DeviceServices
import stub.server.PttServer

/**
 * Alice's app against the stand-in server, with a second user: the group's members list holds its
 * offline members beside the online ones, and a login while her account is in use on another
 * device is offered the takeover, which goes through when tapped; until then the other session's
 * group joins are shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class MembersAndTakeoverTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()
    private val app = device.app

    @After
    fun stop() = endSession(device, server)

    /** Alice's service started (as at boot) and its login answered; she taps the icon a while later. */
    private fun launchAsAlice() {
        pointAt(server, "alice")
        PTTPrefs.encryptedSharedPrefs.edit().putBoolean("firstLaunch", false).commit()
        ContextCompat.startForegroundService(app, Intent(app, PTTService::class.java))
        device.until("the login answered") {
            PTTService.isActive && (PTTService.clientState.value == ClientState.LOGGED_IN || !PTTService.loginError.value.isSuccess())
        }
        // Three seconds after the service started, the icon opens the main screen at once (Launcher)
        device.until("the service started 3 s ago") { System.currentTimeMillis() - PTTService.service.startTime > 3000 }
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        device.until("the main screen") { device.top is MainActivity }
    }

    private fun tap(target: String) {
        device.until("\"$target\" to tap") { device.find(target) != null }
        device.tap(target)
        device.settle()
    }

    /** Each member's row: name and state. */
    private fun memberRows(): List<String> = device.screenTextPeek().lines().map { it.trim() }.zipWithNext()
        .filter { it.first.endsWith("#lblMemberDisplayName") }.map { (n, s) -> n.substringBefore(" #") + " " + s.substringBefore(" #") }

    @Test
    fun membersListShowsOfflineMembers() {
        val bob = Peer(server, "bob@example.com", "bob-pw", listOf("team@example.com"))
        launchAsAlice()
        device.until("bob online") { ContactList.getUser("bob@example.com")?.isOnline == true }
        tap("#groupsButton")
        tap("Team")
        tap("#membersButton")
        val rows = listOf("\"Bob\" \"Available\"", "\"Carol\" \"Group not joined\"", "\"Dave\" \"Group not joined\"")
        device.until("bob online beside carol and dave offline") { memberRows() == rows }

        // Bob goes: he stays listed, offline
        bob.close()
        device.until("bob listed offline") { memberRows() == listOf("\"Bob\" \"Group not joined\"") + rows.drop(1) }
    }

    @Test
    fun takeoverRefusedThenTaken() {
        // Alice's account is in use on her other device
        val other = Peer(server, "alice@example.com", "alice-pw", listOf("team@example.com"))
        launchAsAlice()
        device.until("the takeover offered") { device.find("Take over the session") != null }
        assertEquals(PTTError.MANAGED_TAKEOVER_ERROR, PTTService.loginError.value.code)
        assertEquals(ClientState.LOGGED_OUT, PTTService.clientState.value)

        tap("Take over the session")
        device.until("logged in, the team joined") {
            PTTService.clientState.value == ClientState.LOGGED_IN && ContactList.getGroup("team@example.com")?.isJoined == true
        }
        assertTrue(PTTService.loginError.value.isSuccess())
        other.close()
    }

    /** Refused for the account in use, the app follows the other session (its websocket on port 80): that session's group join is shown. */
    @Test
    fun theOtherSessionsGroupJoinIsShown() {
        assumeTrue("the audio host's port 80 is in use", server.servesWeb)
        val other = Peer(server, "alice@example.com", "alice-pw", emptyList())
        setValue(PTTPrefs.PREF_showTalkerInBackground, true)
        launchAsAlice()
        device.until("the takeover offered") { device.find("Take over the session") != null }
        // Each join is told to the app once it has subscribed
        device.until("the join shown") {
            other.join("team@example.com")
            device.run(300)
            device.screenTextPeek().contains("toast: \"Group: Team\"")
        }
        other.close()
    }
}
