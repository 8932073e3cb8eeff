package com.wt.poclite.service

import com.wt.poclite.ui.MainActivity
import com.wt.poclite.ui.PasswordResetActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLooper
import start.Device
import start.DeviceServices
import stub.server.PttServer

/**
 * The program started from its launcher with credentials the server refuses: the login error the
 * server answers is mapped and shown on the login screen, and the service stays logged out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceServices::class])
@LooperMode(LooperMode.Mode.PAUSED)
class LoginErrorTest {
    private val server = PttServer(File("stubs/host/stub/server/server-data.json")).start()
    private val device = Device()

    @After
    fun stop() = endSession(device, server)

    /** What a person does on the login form. */
    private fun typeLogin(user: String, password: String) {
        device.until("the login form") { device.find("#btnChangePasswordOK") != null }
        device.type("#editUser", user)
        device.type("#editPassword", password)
        device.type("#editDomain", "example.com")
        device.tap("#btnChangePasswordOK")
    }

    /** What the login form does with them. */
    private fun loginAs(user: String, password: String) {
        PTTPrefs.setManualCredentials(user, "example.com", password)
        PTTService.service.doManualLogin("test")
    }

    @Test
    fun refusedLoginsAreMappedAndShown() {
        pointAt(server)
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        typeLogin("alice", "wrong")
        device.until("the wrong password refused") { PTTService.isActive && PTTService.loginError.value.code == PTTError.INVALID_PASSWORD }
        device.until("the error on the screen") { device.screenTextPeek().contains("Invalid password") }
        assertEquals(ClientState.LOGGED_OUT, PTTService.clientState.value)

        // Refused accounts: the server's reason on the form, and no login again after the retry delay
        typeLogin("carol", "carol-pw")
        device.until("the expired account on the form") { device.screenTextPeek().contains("Account expired") }
        typeLogin("erin", "erin-pw")
        device.until("the disabled account on the form") { device.screenTextPeek().contains("Account disabled") }
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals(ClientState.LOGGED_OUT, PTTService.clientState.value)
        loginAs("zed", "zed-pw")
        device.until("the unknown user refused") { PTTService.loginError.value.code == PTTError.LOGINFAILED }
        assertTrue(PTTService.loginError.value.localizedErrorMessage, PTTService.loginError.value.localizedErrorMessage.contains("zed@example.com"))
    }

    /** dave must choose a new password: the reset screen comes right after the login, and the new password logs him in. */
    @Test
    fun passwordResetRightAfterLogin() {
        pointAt(server)
        device.launchApp()
        device.until("the permission dialog") { device.screenTextPeek().contains("Don't allow") }
        device.tap("Allow")
        typeLogin("dave", "dave-pw")
        device.until("the reset screen") { device.top is PasswordResetActivity }
        device.type("#editPassword", "dave-new")
        device.tap("#btnChangePasswordOK")
        device.until("logged in with the new password") { PTTService.clientState.value == ClientState.LOGGED_IN && device.top is MainActivity }
        assertEquals("dave-new", PTTPrefs.getPassword())
    }
}
