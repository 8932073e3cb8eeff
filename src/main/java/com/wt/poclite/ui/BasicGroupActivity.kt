package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View

import androidx.databinding.DataBindingUtil

import com.wt.poclite.applentiui.ApplentiDrawerActivity
import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.GroupList
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.service.value
import com.wt.poclite.ui.databinding.BasicGroupActivityBinding

import fi.wt.media.StatusWithText

import java.text.MessageFormat

import roboguice.util.Ln

/**
 * The basic client's group screen. The client is in one group at a time, stepped with the group
 * arrows through BasicGroupModel; the user arrows pick a one-to-one partner that stays the talk
 * target until the one-to-one timer runs out. The talk key speaks to the service's saved talk
 * target, and the row of that target is highlighted.
 */
open class BasicGroupActivity : ApplentiDrawerActivity() {

    private val dataBindingLazy = lazy {
        DataBindingUtil.setContentView<BasicGroupActivityBinding>(this, R.layout.basic_group_activity)
    }
    override val dataBinding: BasicGroupActivityBinding by dataBindingLazy

    override fun getNavigationDrawerEntry() = 0

    override fun getTalkTarget(): TalkTarget? = mBoundService?.savedTalkTarget?.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataBinding.setInterfaceScalePercent(PTTPrefs.PREF_interfaceScalePercent.value)

        dataBinding.selectGroupPrev.setOnClickListener {
            mBoundService?.basicGroupModel?.selectGroupRelativeToCurrentGroup { it - 1 }
        }
        dataBinding.selectGroupNext.setOnClickListener {
            mBoundService?.basicGroupModel?.selectGroupRelativeToCurrentGroup { it + 1 }
        }
        dataBinding.selectUserPrev.setOnClickListener {
            ContactList.selectOnlineTargetUser(mBoundService?.currentGroup) { it - 1 }?.let { selectUser(it) }
                ?: showToast(R.string.NoContacts)
        }
        dataBinding.selectUserNext.setOnClickListener {
            ContactList.selectOnlineTargetUser(mBoundService?.currentGroup) { it + 1 }?.let { selectUser(it) }
                ?: showToast(R.string.NoContacts)
        }

        ContactList.lastTargetUser.launchOnEach(this) { user ->
            dataBinding.userDisplayNameText.text = user?.displayName ?: ""
        }

        // Codes 2 to 5, 12 and 14 need new credentials and 9 is a managed takeover, as on the main
        // screen.
        PTTService.loginError.launchOnEach(this) { loginError ->
            if (loginError == PTTError.NO_ERROR) return@launchOnEach
            Ln.i("loginError: " + loginError.localizedErrorMessage)
            when (loginError.code) {
                2, 3, 4, 5, 12, 14 -> showChangePasswordFragment(ChangePasswordFragment.newArgs(loginError))
                9 -> {
                    setLoginState(loginError.localizedErrorMessage)
                    showManagedTakeover(dataBinding.managedTakeover)
                }
                else -> setLoginState(MessageFormat.format(getString(R.string.loginfailed),
                    getString(R.string.WaitingForNetwork)))
            }
        }

        launchOnEach(PTTPrefs.presenceStatus, this) { onPresenceStatus(it) }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        val boundService = mBoundService ?: return

        boundService.savedTalkTarget.launchOnEach(this) { target ->
            Ln.d("Talk target $target")
            // A partner set by incoming one-to-one speech shows in the user row too.
            if (target != null && target.isUser) {
                ContactList.updateLastTargetUser(ContactList.getOrCreateUser(this, target.uri()))
            }
            val chosen = PTTPrefs.getResourceId(R.attr.imageButtonChosenBackground, this)
            dataBinding.groupSelectionRow.setBackgroundResource(if (target?.isGroup == true) chosen else 0)
            dataBinding.userSelectionRow.setBackgroundResource(if (target?.isUser == true) chosen else 0)
            showGroup()
        }
        boundService.basicGroupModel?.let { model ->
            model.joiningAnyGroup.launchOnEach(this) { showGroup() }
            model.noGroups.launchOnEach(this) { showGroup() }
            model.homeGroupTimerValue.launchOnEach(this) { value ->
                dataBinding.groupTimer.text = timerText(value)
            }
        }
        boundService.oneToOneModel.oneToOneTimerValue.launchOnEach(this) { value ->
            dataBinding.userTimer.text = timerText(value)
        }

        if (!isLoggedIn) {
            if (boundService.isLoggingIn) onLoginProgress() else onLogout()
        }
        selectUserFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        selectUserFromIntent(intent)
    }

    /**
     * The one-to-one chat intent of the basic client opens this screen with the partner's "uid".
     */
    private fun selectUserFromIntent(intent: Intent) {
        mBoundService ?: return
        val uid = intent.getStringExtra("uid") ?: return
        intent.removeExtra("uid")
        selectUser(ContactList.getOrCreateUser(this, uid))
    }

    /**
     * The partner becomes the talk target and everyone else is muted; when the timer runs out the
     * previous group is the target again.
     */
    private fun selectUser(user: PTTUser) {
        val model = mBoundService?.oneToOneModel ?: return
        Ln.d("Selected user $user")
        model.initOneToOne(user)
        model.startTimer()
    }

    private fun showGroup() {
        val service = mBoundService ?: return
        val group = service.currentGroup
        val model = service.basicGroupModel
        dataBinding.groupDisplayName.text = when {
            group != null -> group.displayName
            model?.joiningAnyGroup?.value == true -> getString(R.string.JoiningGroup)
            model?.noGroups?.value == true -> getString(R.string.NoGroups)
            else -> ""
        }
        dataBinding.homeGroupIndicator.visibility =
            if (group != null && group.id == GroupList.homeGroup) View.VISIBLE else View.GONE
        dataBinding.lblMemberAvailable.text = group?.getPresenceText(this) ?: ""
        dataBinding.imgMemberOnline.visibility = if (group == null) View.INVISIBLE else View.VISIBLE
        group?.setPrescenceImage(dataBinding.imgMemberOnline)
    }

    // -2 means no timer and -1 a finished one; otherwise whole seconds are shown, 15500 as "15".
    private fun timerText(value: Long): String = if (value < 0) "" else (value / 1000).toString()

    private fun setLoginState(text: String?) {
        runOnUiThread {
            dataBinding.loginState.text = text ?: ""
            dataBinding.loginState.visibility = if (text == null) View.GONE else View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            openDrawer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onLogin() {
        Ln.d("onLogin")
        runOnUiThread {
            dataBinding.managedTakeover.rootView.visibility = View.GONE
            supportFragmentManager.findFragmentByTag("ChangePasswordFragment")?.let {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
        setLoginState(null)
        super.onLogin()
    }

    override fun onLoginProgress() {
        if (mBoundService?.isLoggingIn == true) setLoginState(getString(R.string.LoggingIn))
    }

    override fun onLogout() {
        setLoginState(getString(R.string.LoggedOut))
    }

    override fun onAudioConnected() {
        setLoginState(null)
    }

    override fun onAudioDisconnected(e: Exception?) {
        setLoginState(getString(R.string.Disconnected))
    }

    override fun onActiveGroupSet(pg: PTTGroup) {
        runOnUiThread { showGroup() }
    }

    override fun onJoinGroup(pg: PTTGroup) {
        runOnUiThread { showGroup() }
    }

    override fun onLeaveGroup(groupId: String) {
        runOnUiThread { showGroup() }
    }

    override fun onGroupPresence(pg: PTTGroup) {
        if (pg == mBoundService?.currentGroup) runOnUiThread { showGroup() }
    }

    override fun canHandleCallAlert(): Boolean {
        return true
    }

    /**
     * Only logs the received status; nothing here suspends.
     */
    private fun onPresenceStatus(value: StatusWithText)
    {
        Ln.d("PRESSTATUS $value")
    }
}
