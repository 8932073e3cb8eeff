package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.ActivityChangepasswordBinding

import roboguice.util.Ln

/**
 * The credentials form of the classic screens, opened after a login error that needs new
 * credentials: ChangePasswordFragment in R.id.container, and the login state and managed takeover
 * above it. It closes once the login succeeds.
 */
class ChangePasswordActivity : BasePTTActivity() {
    companion object {
        fun newInstance(context: Context) = Intent(context, ChangePasswordActivity::class.java)
    }

    override val binding: ActivityChangepasswordBinding by lazy { ActivityChangepasswordBinding.inflate(layoutInflater) }

    override fun getTalkTarget(): TalkTarget? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            showChangePasswordFragment(ChangePasswordFragment.newArgs(PTTService.loginError.value))
        }
        // A new error brings the form back with its message; 9 is a managed takeover instead.
        PTTService.loginError.launchOnEach(this) { loginError ->
            if (loginError == PTTError.NO_ERROR) return@launchOnEach
            Ln.i("loginError: " + loginError.localizedErrorMessage)
            if (loginError.code == PTTError.MANAGED_TAKEOVER_ERROR) {
                binding.loginState.text = loginError.localizedErrorMessage
                binding.loginState.visibility = View.VISIBLE
                showManagedTakeover(binding.managedTakeover)
            } else {
                binding.loginState.visibility = View.GONE
                binding.managedTakeover.rootView.visibility = View.GONE
                showChangePasswordFragment(ChangePasswordFragment.newArgs(loginError))
            }
        }
    }

    override fun onLogin() {
        Ln.i("Logged in, closing")
        super.onLogin()
        finish()
    }
}
