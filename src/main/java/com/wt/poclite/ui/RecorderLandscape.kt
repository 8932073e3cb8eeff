/*
 * Landscape main screen of the push-to-talk client, driven by the bound service inherited as
 * mBoundService. Service callbacks are moved onto the UI thread and passed to a
 * LandscapeGroupHandler for group tabs and to buttonHandler for talk state. Selecting a user opens
 * UserActionMode, which shows a one-to-one chat fragment and sets selectedUser until the mode
 * ends. Intent extras read in onCreate are kept until onServiceConnected, which acts on them once.
 * The talk target is chosen in this order: a temporary target, then the selected user, then the
 * active group.
 */
package com.wt.poclite.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.text.format.Time
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.GroupList
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.MainTabbedLandscapeBinding
import roboguice.util.Ln
import java.text.MessageFormat

class RecorderLandscape : ClassicMainActivity(), LocationListenerInterface, IOneToOneActionMode,
    LandscapeGroupMembersFragment.OnUserSelectedListener {

    override val binding: MainTabbedLandscapeBinding by lazy {
        MainTabbedLandscapeBinding.inflate(layoutInflater)
    }

    /**
     * Finds the one-to-one chat fragment by the tag "userchat" and returns null when it is absent
     * or of another type. It only sees fragments from transactions that have already been
     * committed.
     */
    private val userchatfragment: WebChatFragment?
        get() {
            val f = supportFragmentManager.findFragmentByTag("userchat")
            if (f is WebChatFragment) {
                return f
            }
            return null
        }

    /**
     * Null when no fragment with that tag implements MapFragmentInterface, so every map call below
     * then does nothing.
     */
    private val mapFragmentInterface: MapFragmentInterface?
        get() {
            val f = supportFragmentManager.findFragmentByTag("WTMapFragment")
            if (f != null && f is MapFragmentInterface) {
                return f
            }
            return null
        }

    override fun setMyTheme() {
        setTheme(FlavorConfigBase.LANDSCAPE_THEME)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Ln.i("onOptionsItemSelected: $item")

        // Single scan keeps only the emergency group and the active group joined; multi scan asks
        // the service to join every group.
        if (item.itemId == R.id.mnuGroupScanSingle) {
            PTTPrefs.groupScan = PTTPrefs.ScanState.SINGLE
            leaveAllGroups()
            return true
        }

        if (item.itemId == R.id.mnuGroupScanMulti) {
            PTTPrefs.groupScan = PTTPrefs.ScanState.MULTI
            val svc = mBoundService
            svc?.joinAllGroups()
            return true
        }

        if (item.itemId == R.id.mnuMainReply) {
            // The Reply item is shown again only by onRemoteEndTalk.
            mnuReplyItem?.isVisible = false
            // replyUser is checked before replyGroup. Either one is cleared after use, so Reply
            // acts once per ended talk.
            if (replyUser != null) {
                startSupportActionMode(UserActionMode(replyUser!!))
                replyUser = null
            } else if (replyGroup != null) {
                Ln.d("Should focus on group ${replyGroup!!.id}")
                // Selecting the group brings its tab to the front for the reply.
                groupHandler?.selectGroup(replyGroup)
                replyGroup = null
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Created in onCreate, so it is null only before that, which is why most callers use ?.
     */
    private var groupHandler: LandscapeGroupHandler? = null
    /**
     * Set by onRemoteEndTalk, which leaves at most one of these two non-null at a time.
     */
    private var replyUser: PTTUser? = null
    private var replyGroup: PTTGroup? = null

    /**
     * Leaves every joined group except the emergency group, matched by id, and the active group,
     * matched by object equality. Example: if A is active, E is the emergency group and B is also
     * joined, only B is left.
     */
    private fun leaveAllGroups() {
        val emergencyGroup = PTTPrefs.emergencyGroup
        val activeGroup = groupHandler?.activeGroup
        val groupsToLeave = ContactList.groups
                .filter { it.isJoined && it.id != emergencyGroup && it != activeGroup }
        groupsToLeave.forEach {
            Ln.d("Leaving group $it")
            mBoundService?.leaveGroup(it.id)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val rv = super.onPrepareOptionsMenu(menu)
        // The full-screen item is hidden on every menu preparation in this layout.
        mnuFullScreenItem.isVisible = false
        return rv
    }

    /**
     * Target user and group from the launching intent, held until the service connects.
     */
    private var initialUid: String? = null
    private var initialGroup: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the theme gives this activity no action bar.
        supportActionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_TABS
        groupHandler = LandscapeGroupHandler(this)
        initialUid = intent.getStringExtra("uid")
        initialGroup = intent.getStringExtra("groupUri")
        // The extras are cleared after being copied, so this intent opens them only once.
        intent.removeExtra("uid")
        intent.removeExtra("groupUri")

        if (PTTPrefs.isMapDisabled) {
            binding.mapLayout.setBackgroundResource(0)
        }
        val listeners = PTTListeners
        // Each event from these listeners redraws the users or refreshes the groups in
        // groupHandler, for as long as this activity owns the collection.
        listeners.redrawUsers.launchOnEach(this) {
            groupHandler?.redrawUsers()
        }
        listeners.updateGroups.launchOnEach(this) {
            groupHandler?.updateGroups()
        }
    }

    /**
     * Does nothing without a bound service. Restores the saved tab index and adds voice activation
     * when that preference is on. Both onResume and onServiceConnected call it, so it can run
     * twice.
     */
    private fun initPagerAdapter() {
        Ln.d("PAGDEBUG initPagerAdapter")
        if (mBoundService == null) {
            return
        }

        // -1 means no index has been saved; onPause writes only indexes that are 0 or above.
        val currentItem = PTTPrefs.encryptedSharedPrefs.getInt("SelectedNavigationIndex", -1)
        Ln.d("SWTAB Saved navigation index " + currentItem + " groups " + ContactList.getMyGroupList().size)
        groupHandler?.updateGroups(currentItem)

        if (PTTPrefs.getBoolean(PTTPrefs.PREF_voiceActivationEnabled)) {
            Ln.i("Voice activation enabled")
            val svc = mBoundService
            svc?.addVoiceActivation()
        }
    }


    override fun onResume() {
        Ln.i("onResume")
        groupHandler?.onLoginOrResume()

        // When the service is not bound yet, onServiceConnected does this setup instead.
        if (mBoundService != null) {
            mBoundService?.setSpeakerPhone(true)
            initPagerAdapter()
        }

        super.onResume()
    }

    /**
     * The tab setup runs before setUIState, so the group list has been refreshed before
     * isGroupJoined reads groupHandler.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Ln.d("onServiceConnected()")
        super.onServiceConnected(name, service)

        initPagerAdapter()
        setUIState()

        mBoundService?.addLocationListener(this)

        // A user named by the launch intent opens its action mode once, then the uid is dropped.
        if (initialUid != null) {
            val user = ContactList.getOrCreateUser(this, initialUid!!)
            startSupportActionMode(UserActionMode(user))
            initialUid = null
        }

        // An unknown group id is skipped, but the id is still cleared, so it is not tried again.
        if (initialGroup != null) {
            Ln.d("Starting initial group $initialGroup")
            val group = ContactList.getGroup(initialGroup!!)
            if (group != null) {
                groupHandler?.selectGroup(group)
            }
            initialGroup = null
        }
    }

    /**
     * The location listener is added on start and on service connect, and removed on stop and on
     * service disconnect, so updates arrive only while the activity is visible and bound.
     */
    override fun onStop() {
        super.onStop()
        mBoundService?.removeLocationListener(this)
    }

    override fun onStart() {
        super.onStart()
        mBoundService?.addLocationListener(this)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        mBoundService?.removeLocationListener(this)
        super.onServiceDisconnected(name)
    }


    /**
     * Location updates are dropped when no map fragment is present.
     */
    override fun updateUsersLocation(user: PTTUser) {
        mapFragmentInterface?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        mapFragmentInterface?.updateUsersLocation(users)
    }

    /**
     * Centers the map on the user's last known position. Nothing happens if the user is null, has
     * no location, or there is no map.
     */
    fun focusOnUser(user: PTTUser?) {
        if (user != null) {
            val loc = user.lastLocation
            if (loc != null) {
                mapFragmentInterface?.gotoLocation(loc.latitude, loc.longitude)
            }
        }
    }

    override fun onUserSelected(selecteduser: PTTUser) {
        startSupportActionMode(UserActionMode(selecteduser))
    }

    /**
     * Holds the one popup that may be open at a time.
     */
    private var onetoOneMessageDialog: AlertDialog? = null
    /**
     * The message is parsed into text (first) and icon (second). Any earlier popup is dismissed
     * before the new one is built. The dismiss listener clears the field only when it still holds
     * that same dialog, so a late dismissal of an older popup cannot drop the newer one.
     */
    override fun showOneToOneMessagePopup(user: PTTUser, msg: String) {
        Ln.i("Showing 1-1 popup")
        val pair = WebChatFragment.parseMessageForPopup(msg, this)
        runOnUiThread {
            onetoOneMessageDialog?.dismiss()
            onetoOneMessageDialog = MaterialAlertDialogBuilder(this)
                .setTitle(MessageFormat.format(getString(R.string.message_notif_message), user.displayName, ""))
                .setIcon(pair.second)
                .setMessage(pair.first)
                .setPositiveButton(R.string.dialog_button_text_chat) { dialog, which ->
                    Ln.d("Clicked OK")
                    // Opening the action mode also shows the chat fragment for this user.
                    startUserActionMode(user)
                }
                .setOnDismissListener { d ->
                    if (onetoOneMessageDialog === d) onetoOneMessageDialog = null
                }
                .setNegativeButton(R.string.dialog_button_text_ignore, null)
                .create()

            onetoOneMessageDialog?.show()
        }
    }

    /**
     * Feature flags can turn this off. It needs an active group, because that group's chat
     * fragment is detached to make room. The user chat is added once with the user's uid as its
     * argument; when it already exists it is only shown again.
     */
    fun showUserChatFragment(pttUser: PTTUser) {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_MESSAGING) ||
            FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_ONETOONE_CHAT)) {
            Ln.i("No 1-1 chat configured")
            return
        }

        val activeGroup = groupHandler?.activeGroup
        if (activeGroup == null) {
            Ln.e("No active group?")
            showToast(R.string.NoGroup)
            return
        }
        val groupname = activeGroup.makeChatFragmentName()

        val fragmentManager = supportFragmentManager
        val groupFrag = fragmentManager.findFragmentByTag(groupname)
        val chatFrag = if (groupFrag != null && groupFrag is WebChatFragment) groupFrag else null

        val fragmentTransaction = fragmentManager.beginTransaction()

        // This local shadows the property of the same name, so the fragment created here stays in
        // use until the commit.
        var userchatfragment = userchatfragment
        if (userchatfragment == null) {
            Ln.d("Creating new chatfragment with user " + pttUser.uid)
            userchatfragment = WebChatFragment()

            val args = Bundle()
            args.putString("useruri", pttUser.uid)
            userchatfragment.arguments = args

            if (chatFrag != null) {
                // Only an attached group chat is detached; detaching an already detached fragment
                // is skipped.
                if (!chatFrag.isDetached) {
                    fragmentTransaction.detach(chatFrag)
                }
            }
            fragmentTransaction.add(R.id.NEfragment_container, userchatfragment, "userchat")

            // selectedUser is set here only while the service is bound.
            if (mBoundService != null) {
                selectedUser = ContactList.getOrCreateUser(this, pttUser.uid)
            }

            // The new fragment is given the user before the transaction is committed.
            userchatfragment.onNewMessage(this, pttUser)
        }
        // Looked up again: a fragment added above is not found until the transaction is committed
        val shownFragment = this.userchatfragment
        if (shownFragment != null)
            fragmentTransaction.show(shownFragment)

        // Commits at once, so later tag lookups find the fragment, and does not throw if the state
        // has already been saved.
        fragmentTransaction.commitNowAllowingStateLoss()
    }

    /**
     * Removes the user chat, then selects the active group again so its own view returns.
     */
    fun hideUserChatFragment() {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_ONETOONE_CHAT)) {
            Ln.i("No 1-1 chat configured")
            return
        }

        val fragment = userchatfragment
        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(fragment)
            ft.commitNowAllowingStateLoss()
        }

        groupHandler?.apply {
            activeGroup?.apply { selectGroup(this) }
        }
    }

    /**
     * Returns true only when the chat open on screen is for this sender and the message was passed
     * to it. A chat for another user, or no chat at all, returns false.
     */
    override fun onOneToOneMessage(otherUser: PTTUser): Boolean {
        val chatFrag = userchatfragment
        if (chatFrag != null) {
            // The fragment's uri is compared with the sender's uid.
            if (otherUser.uid != chatFrag.uri) {
                Ln.d("User chat was open but wrong user")
                return false
            }
            runOnUiThread {
                chatFrag.onNewMessage(this, otherUser)
            }
            return true
        } else {
            Ln.d("Got message when user chat was not open")
            return false
        }
    }

    /**
     * An unknown uid is ignored silently.
     */
    fun startUserActionMode(uid: String) {
        val user = ContactList.findUser(uid) ?: return
        startUserActionMode(user)
    }

    override fun startUserActionMode(user: PTTUser?) {
        if (user == null) return
        val mode = UserActionMode(user)
        startSupportActionMode(mode)
    }

    fun hasUserChatFragment(): Boolean {
        return userchatfragment != null
    }


    /**
     * Returns true even when the uid is unknown and no mode was started.
     */
    override fun startOneToOneModeRequest(uid: String): Boolean {
        startUserActionMode(uid)
        return true
    }


    /**
     * Saves the current tab index for initPagerAdapter to restore, then clears the handler and
     * stops voice activation. A negative index is not saved, so the last good index remains.
     */
    override fun onPause() {
        super.onPause()
        groupHandler?.apply {
            val idx = this.currentGroupIndex
            if (idx >= 0) {
                Ln.d("NAVDEBUG Saving tab index $idx")
                PTTPrefs.encryptedSharedPrefs.edit()
                    .putInt("SelectedNavigationIndex", idx)
                    .apply()
            }
        }
        groupHandler?.clear()

        mBoundService?.stopVoiceActivation()
    }

    override fun setUIStateLoggedOut() {
        Ln.i("setUIStateLoggedOut")
        // The handler is cleared before the base logged-out state is applied, both on the UI
        // thread.
        runOnUiThread {
            groupHandler?.clear()
            super.setUIStateLoggedOut()
        }
    }

    override fun doQuit() {
        // The map camera is saved before quitting, while the map fragment can still be looked up.
        mapFragmentInterface?.saveCamera(this)
        super.doQuit()
    }

    /**
     * Back is always consumed: it closes an open drawer and otherwise does nothing, so this key
     * never leaves the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START)
            }
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Clears the tabs and tells the service there is no active group.
     */
    override fun onLogoutProgress() {
        groupHandler?.clear()
        mBoundService?.setActiveGroup(null)
    }

    override fun onJoinGroup(pg: PTTGroup) {
        runOnUiThread {
            Ln.i("onJoinGroup " + pg.id)
            // The second argument is true when this group is the home group.
            groupHandler?.addGroup(pg, pg.id == GroupList.getHomeGroup())
            setUIState()
        }

    }

    /**
     * Always reports the message as handled.
     */
    override fun onGroupMessage(group: PTTGroup): Boolean {
        runOnUiThread {
            groupHandler?.onGroupMessage(group)
        }
        return true
    }

    override fun onLeaveGroup(groupId: String) {
        runOnUiThread {
            groupHandler?.onLeaveGroup(groupId)
            buttonHandler.onLeaveGroup(groupId)
            invalidateOptionsMenu()
        }
    }

    override fun onGroupPresence(pg: PTTGroup) {
        runOnUiThread {
            groupHandler?.onGroupPresence(pg)
        }
    }

    /**
     * Picks the UI state in this order: no service leaves it unchanged; not logged in leads to
     * change password, finish or logged out; logged in with no group shows the no-group state;
     * otherwise the in-group state. Example: logged in with an empty groupHandler gives
     * setUIStateNoGroup.
     */
    override fun setUIState() {
        invalidateOptionsMenu()

        if (mBoundService == null) {
            Ln.i("No service, not touching UI state")
        } else if (!isLoggedIn) {
            if (mBoundService?.isBadAccount == true) {
                Ln.i("No credentials, setting state change password")
                startChangePassword()
            } else if (mBoundService?.isPasswordReset == true) {
                Ln.i("Password reset")
                finish()
            } else {
                Ln.i("Not logged in, settings state logged out")
                setUIStateLoggedOut()
            }
        } else if (!isGroupJoined) {
            Ln.i("Logged in but not in a group, setting state show contacts")
            setUIStateNoGroup()
        } else {
            Ln.i("Logged in and in group, setting state in group")
            setUIStateInGroup()
        }
    }

    /**
     * True only when logged in and the handler holds at least one group. A missing handler counts
     * as not joined.
     */
    private val isGroupJoined: Boolean
        get() = isLoggedIn && groupHandler?.isEmpty == false

    /**
     * Order of precedence: the temporary target from buttonHandler, then selectedUser, then the
     * active group. Only the group case also records that group's poc_T2 in talktargetPocT2. It
     * returns null when there is no service or no group.
     */
    override fun getTalkTarget(): TalkTarget? {
        if (mBoundService == null) {
            return null
        }

        val temp = buttonHandler.getTemporaryTalkTarget()
        if (temp != null) {
            return temp
        }

        selectedUser?.apply {
            return TalkTarget.newTarget(this)
        }

        val group = groupHandler?.activeGroup
        if (group == null) {
            Ln.i("Not in a group")
            return null
        }
        Ln.d("getTalkTarget " + group.id)
        talktargetPocT2 = group.poc_T2
        return TalkTarget.newTarget(group)
    }


    /**
     * The status bar shows the logged-in user id and the buttons switch to the no-group state.
     */
    private fun setUIStateNoGroup() {
        Ln.i("setUIStateNoGroup")
        val svc = mBoundService
        if (svc == null) {
            Ln.e("No bound service?")
            return
        }

        runOnUiThread {
            val userText = MessageFormat.format(getString(R.string.bl_logged_in), PTTPrefs.myUserID)
            showInStatusBar(userText)
            buttonHandler.setNoGroup()
        }
    }

    /**
     * The base handling runs first. The members fragment tagged with the group id is then told,
     * when it exists. buttonHandler learns whether the talk is in the active group; a null group
     * is treated as not current.
     */
    override fun onRemoteStartTalk(
        group: PTTGroup?,
        user: PTTUser,
        callID: String,
        audioSource: AudioSource
    ) {
        runOnUiThread {
            super.onRemoteStartTalk(
                group,
                user, callID, audioSource
            )

            if (group != null) {
                (supportFragmentManager.findFragmentByTag(group.id) as? LandscapeGroupMembersFragment)?.onRemoteStartTalk()

                // groupHandler is assigned in onCreate, so !! holds once the activity has been
                // created.
                val isCurrentGroup = group == groupHandler!!.activeGroup
                buttonHandler.onRemoteStartTalk(group, user, isCurrentGroup, audioSource)
            } else {
                buttonHandler.onRemoteStartTalk(null, user, false, audioSource)
            }
        }
    }


    override fun onLogin() {
        super.onLogin()
        Ln.i("onLogin")
        runOnUiThread {
            // Refreshes the tabs, then recomputes the UI state, on the UI thread.
            groupHandler?.onLoginOrResume()
            setUIState()
        }
    }

    /**
     * Sets the Reply target. A talk that ends in a non-active group offers a reply to that group;
     * one with no group offers a reply to the user. Example: an end in inactive group G sets
     * replyGroup=G and replyUser=null. An end in the active group leaves both unchanged.
     */
    override fun onRemoteEndTalk(
        group: PTTGroup?,
        uid: PTTUser, callID: String, oneToOne: Int, groupCallRemainingPoints: Long
    ) {
        runOnUiThread {
            super.onRemoteEndTalk(group, uid, callID, oneToOne, groupCallRemainingPoints)

            if (group != null) {
                (supportFragmentManager.findFragmentByTag(group.id) as? LandscapeGroupMembersFragment)?.onRemoteEndTalk(
                    group
                )

                val isCurrentGroup = group == groupHandler!!.activeGroup
                if (!isCurrentGroup) {
                    Ln.d("Speech ended in a not currently active group")
                    mnuReplyItem?.isVisible = true
                    replyUser = null
                    replyGroup = group
                }
                buttonHandler.onRemoteEndTalk(group, uid, isCurrentGroup, oneToOne)
            } else {
                mnuReplyItem?.isVisible = true
                replyUser = uid
                replyGroup = null
                buttonHandler.onRemoteEndTalk(null, uid, false, oneToOne)
            }
        }
    }

    /**
     * Call alerts are always handled by this activity.
     */
    override fun canHandleCallAlert(): Boolean {
        return true
    }

    /**
     * Action mode for one user. While it is open, that user is selectedUser and their chat
     * fragment is shown.
     */
    inner class UserActionMode(
        private val user: PTTUser
    ) : ActionMode.Callback {
        /**
         * Shows the chat, builds the menu and sets selectedUser. The map and call-alert items are
         * only ever made visible here, never hidden. The subtitle is the uid, followed by the date
         * and time of the last fix when there is one.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Ln.i("Selected user " + user.getName() + " phone " + user.phone)
            showUserChatFragment(user)

            val inflater = menuInflater
            inflater.inflate(R.menu.landscape_user_actionmode_menu, menu)

            // The GSM call item is shown only when the user has a phone number.
            menu.findItem(R.id.mnuOneToOneGSMCall).isVisible = user.hasPhone

            if (!PTTPrefs.isMapDisabled &&  user.lastLocation != null) {
                menu.findItem(R.id.mnuMap).isVisible = true
            }
            if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_CALL_ALERT)) {
                menu.findItem(R.id.mnuOneToOneCallAlert).isVisible = true
            }
            selectedUser = user

            mode.title = user.displayName
            val loc = user.lastLocation
            if (loc != null) {
                val t = Time()
                t.set(loc.time)
                // The pattern gives year-month-day hour:minute in the device time zone.
                val formattedTime = t.format("%Y-%m-%d %H:%M")
                val formattedString = String.format("%s %s", user.uid, formattedTime)
                mode.subtitle = formattedString
            } else {
                mode.subtitle = user.uid
            }

            // Resets buttonHandler to idle now that selectedUser has changed.
            buttonHandler.onIdle()

            return true
        }

        /**
         * The menu is never changed after creation, so false is returned.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            //Nothing to do here, no dynamic update required
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val svc = mBoundService
            // Without a service every click only refreshes the mode and is consumed.
            if (svc == null) {
                mode.invalidate()
                return true
            }

            val itemId = item.itemId
            when (itemId) {

                R.id.mnuMap -> {
                    focusOnUser(user)
                }

                R.id.mnuOneToOneCallAlert -> {
                    Ln.i("Clicked call alert")
                    svc.sendCallAlert(user.uid, null)
                }

                // Starting ambient listening only shows a not-supported toast.
                R.id.mnuAmbientStart -> {
                    Ln.i("Clicked listen")
                    showToast(R.string.NotSupportedOnDevice)
                    mode.invalidate()
                }

                R.id.mnuAmbientStop -> {
                    Ln.i("Clicked stop listen")
                    svc.sendAmbientListenStopRequest()
                    mode.invalidate()
                }

                R.id.mnuOneToOneGSMCall -> {
                    Ln.i("Clicked GSM call")
                    val callTo = user.gsmCallIntent
                    if (callTo == null) {
                        return true
                    }

                    // Without CALL_PHONE the permission is requested with code 5001 and this click
                    // returns without placing the call.
                    if (ContextCompat.checkSelfPermission(
                            this@RecorderLandscape,
                            Manifest.permission.CALL_PHONE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this@RecorderLandscape,
                            arrayOf(Manifest.permission.CALL_PHONE),
                            5001
                        )
                        return true
                    }

                    // No app to handle the call intent shows a not-available toast instead.
                    try {
                        startActivity(callTo)
                    } catch (ex: ActivityNotFoundException) {
                        showToast(R.string.not_available)
                    }
                }

                R.id.mnuOneToOneCall -> {
                    // The full-duplex call is started through an intent built by the user object.
                    val intent = user.getFullDuplexCallInitIntent(
                        this@RecorderLandscape
                    )

                    startActivity(intent)
                }
            }
            return true
        }

        /**
         * Hides the chat and clears selectedUser only when it is still this mode's user, so a
         * newer selection is kept. Any ambient listening still running is stopped.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            hideUserChatFragment()
            if (selectedUser == user) {
                Ln.d("Resetting selected user")
                selectedUser = null
                buttonHandler.onIdle()
            }
            val svc = mBoundService
            if (svc?.isAmbientListening == true) {
                svc.sendAmbientListenStopRequest()
            }
        }
    }

    companion object {
        /**
         * Builds an intent whose groupUri is read by onCreate to select that group once the
         * service connects. The display name extra is not read in this class.
         */
        fun newInstance(context: Context, groupUri: String, displayName: String): Intent {
            val intent = Intent(
                context, RecorderLandscape::class.java
            )
            intent.putExtra("groupUri", groupUri)
            intent.putExtra("groupDisplayName", displayName)
            return intent
        }
    }
}
