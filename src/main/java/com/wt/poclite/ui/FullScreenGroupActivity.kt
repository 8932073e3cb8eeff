/*
 * Full-screen screen that talks to one target, either a named group or a domain-wide broadcast,
 * chosen from the launching intent's extras in onCreate. The target is hidden from callers until
 * the bound service exists. Once the service connects, setUIState picks a state: logged out,
 * change password, close, or idle buttons. The options menu adds an entry that returns to the
 * launcher. The companion builds the intent for a broadcast session, reading the domain from
 * preferences.
 */
package com.wt.poclite.ui

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.ActionBar

import com.wt.poclite.service.PTTPrefs

import roboguice.util.Ln

@SuppressLint("Registered")
open class FullScreenGroupActivity : ClassicMainActivity() {
    private var groupname: String? = null
    private var tt: TalkTarget? = null

    override val contentView: Int
        get() = R.layout.main

    /**
     * Returns null until mBoundService is set, even after onCreate has built tt, so nothing acts
     * on the target before the service connects.
     */
    override fun getTalkTarget(): TalkTarget? = if (mBoundService == null) null else tt

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        mnuReturnFromFullscreenItem.isVisible = true
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Checkable items flip their checked state here, before any handling, including items the
        // superclass handles.
        item.apply { if(isCheckable) isChecked = !isChecked }
        if (item.itemId == R.id.mnuMainReturnFromFullScreen) {
            startActivity(Intent(baseContext, Launcher::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override val currentDrawerEntry: Int
        get() = if (tt?.isBroadcast == true) 5 else -1

    override fun setMyTheme() {
        setTheme(R.style.MyTheme_Light_Actionbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        buttonHandler.setFullscreen()
        lblTopStatusLine?.setTextColor(Color.BLACK)
        groupname = intent.getStringExtra("groupname")
        // A group name wins over the broadcast flag. An intent with both groupname "Ops" and
        // broadcast=true gets a group target built with "Ops" and 1.
        tt = when {
            groupname != null -> TalkTarget.newTarget(groupname!!, 1, null)
            intent.getBooleanExtra("broadcast", false) -> {
                Ln.i("Broadcast active")
                // A missing domain becomes an empty string, so the label is the Broadcast string
                // followed by a space and nothing else.
                val domain: String = intent.getStringExtra("domain") ?: ""
                TalkTarget.newBroadcastTarget(domain, "${getString(R.string.Broadcast)} $domain")
            }
            else -> {
                Ln.e("No groupname for FullScreenGroupActivity")
                // Returning after finish leaves tt null, so getTalkTarget keeps returning null for
                // the rest of this short-lived instance.
                finish()
                return
            }
        }
    }

    override fun setUIState() {
        // Invalidating first makes onPrepareOptionsMenu run again, so the return-from-fullscreen
        // item stays visible whichever state follows.
        invalidateOptionsMenu()
        when {
            mBoundService == null -> {
                Ln.i("No service, setting state logged out")
                setUIStateLoggedOut()
            }
            !isLoggedIn -> {
                if(mBoundService?.isBadAccount == true) {
                    Ln.i("No credentials, setting state change password")
                    startChangePassword()
                } else if(mBoundService?.isPasswordReset == true) {
                    // A reset password closes the screen without switching to logged out or change
                    // password.
                    finish()
                } else {
                    Ln.i("Not logged in, settings state logged out")
                    setUIStateLoggedOut()
                }
            }
            else -> {
                buttonHandler.onIdle()
            }
        }
    }

    override fun onServiceConnected(name: ComponentName,  service: IBinder) {
        Ln.i("onServiceConnected()")
        super.onServiceConnected(name, service)
        // The superclass runs first, so mBoundService is set before setUIState checks it.
        setUIState()
    }

    companion object {
        fun newBroadcastInstance(context: Context): Intent {
            // The target class comes from newPortraitOrLandscapeActivity given this class, so the
            // intent may name one of the subclasses instead.
            return Intent(
                context,
                newPortraitOrLandscapeActivity(FullScreenGroupActivity::class)
            ).also { intent ->
                intent.putExtra("broadcast", true)
                // The trim removes leading and trailing characters at or below space, so " corp\n"
                // becomes "corp".
                val domain = PTTPrefs.getString(PTTPrefs.PREF_authDomain).trim { it <= ' ' }
                intent.putExtra("domain", domain)
            }
        }
    }
}
