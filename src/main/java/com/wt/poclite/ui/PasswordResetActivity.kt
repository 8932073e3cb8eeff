/*
 * Hosts the password reset fragment and relays between it and the bound service. The fragment
 * calls passwordReset, which hands the new password to the service's bl, and the result comes back
 * through onPasswordReset. Codes 1 and 2 go to the launcher, and any other nonzero code shows its
 * message as a toast.
 */
package com.wt.poclite.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.wt.poclite.fragment.PasswordResetFragment
import roboguice.util.Ln

class PasswordResetActivity : BasePTTActivity(), PasswordResetFragment.Callback {

    override fun getTalkTarget(): TalkTarget? = null
    override val contentView: Int = R.layout.activity_toolbar_container

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the existing one under the same tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, PasswordResetFragment.newInstance(), "PasswordResetFragment")
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_password_screen, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        item.itemId == R.id.mnuSettings -> { startActivity(SettingsActivity.newInstance(this)); true }
        item.itemId == R.id.mnuQuit -> { doQuit(); true }
        else -> super.onOptionsItemSelected(item)
    }

    // ── PasswordResetFragment.Callback ────────────────────────────────────────

    override fun passwordReset(password: String) {
        // If no service is bound, the password goes nowhere and no result callback follows.
        mBoundService?.bl?.resetPassword(password)
    }

    override fun onPasswordReset(code: Int, message: String) {
        Ln.d("onPasswordReset $code $message")
        when (code) {
            // For example, code 1 or 2 opens the launcher, code 0 does nothing, and code 5 toasts
            // its message.
            1, 2 -> {
                startActivity(Launcher.getLauncherIntent(this))
            }
            else -> {
                // The lookup only feeds the error log; the toast is shown whether or not the
                // fragment is found.
                val frag = supportFragmentManager.findFragmentByTag("PasswordResetFragment") as? PasswordResetFragment
                if (frag == null) Ln.e("onPasswordReset while fragment not yet showing")
                if (code != 0) showToast(message)
            }
        }
    }
}
