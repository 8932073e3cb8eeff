/*
 * Runs the screen for a single group and shows one of five panels in R.id.container: talk circle,
 * talk history, members, map or chat. activeGroupMode records which panel is wanted, numbered 1 to
 * 5 in the same order as the top-row buttons. setUIState re-applies that mode after the service
 * connects and on every resume. The toggle methods empty the back stack before pushing at most one
 * panel, and onBackStackChanged reads that single entry to highlight the matching button. Service
 * callbacks reach the panels through tag lookups, and UI work is posted with runOnUiThread;
 * isStopped blocks fragment transactions between onStop and onStart.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.zxing.integration.android.IntentIntegrator
import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.applentiui.GroupMembersFragment
import com.wt.poclite.applentiui.GroupTalkCircleFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.BindGroupKeyDialogFragment
import com.wt.poclite.fragment.BindPTTKeyDialogFragment
import com.wt.poclite.fragment.BindUnavailableKeyDialogFragment
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.fragment.ReceiveCallAlertDialogFragment
import com.wt.poclite.fragment.SendCallAlertDialogFragment
import com.wt.poclite.model.TalkHistoryViewModel
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.FloatingPTTButton
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.GroupActivityBinding
import java.io.PrintWriter
import roboguice.util.Ln

/**
 * Acts as the host for the members, call alert, bind key and location callbacks, so those
 * fragments and the service call back into this activity rather than holding the panels
 * themselves.
 */
open class GroupActivity : BasePTTActivity(), GroupMembersFragment.Callback, SendCallAlertDialogFragment.Callback,
        ReceiveCallAlertDialogFragment.Callback, LocationListenerInterface,
        FragmentManager.OnBackStackChangedListener, BindGroupKeyDialogFragment.Callback
{
    companion object {
        /**
         * Parallel to TOPROW_TITLE: setButtons uses the index of a button here to pick the title
         * at the same index in that array. The order also matches the mode numbers 1 to 5, so
         * reordering one array means reordering the other.
         */
        private val TOPROW_BUTTONS = intArrayOf(
            R.id.talkButton, R.id.callLogButton, R.id.membersButton, R.id.mapButton,
            R.id.messagesButton
        )

        private val TOPROW_TITLE = intArrayOf(
                R.string.TalkTitle, R.string.LogTitle, R.string.Members, R.string.Map,
                R.string.ChatTitle
        )

        /**
         * The extras are read back in onCreate under the same keys; initialMode is a mode number
         * from 1 to 5, and a missing value becomes 1 there.
         */
        fun newInstance(context: Context, groupUri: String, displayName: String, initialMode: Int): Intent {
            return Intent(context, newPortraitOrLandscapeActivity(GroupActivity::class)).apply {
                putExtra("groupUri", groupUri)
                putExtra("groupDisplayName", displayName)
                putExtra("initialMode", initialMode)
            }
        }
    }

    // Compared against PTTGroup.id in onJoinGroup, and used to join or rejoin the group, so it
    // acts as this screen's group id.
    private var groupUri: String? = null

    // Set this at onStop so we don't attempt to change fragments after onSaveInstanceState
    private var isStopped = false

    override val binding by lazy { GroupActivityBinding.inflate(layoutInflater)  }

    val talkHistoryViewModel: TalkHistoryViewModel by viewModels()

    // Stays null until initGroups runs with a bound service. While it is null, every panel getter
    // except the talk circle returns null and every toggle returns at once.
    private var mActiveGroup: PTTGroup? = null

    // 1 talk circle, 2 talk history, 3 members, 4 map, 5 chat
    private var activeGroupMode: Int = 1
    // Saved in onSaveInstanceState and restored in onCreate, so a pending switch to members
    // survives recreation. onResume consumes it and resets it to false.
    private var showMembersOnResume: Boolean = false

    // Returns null until mActiveGroup is set.
    override fun getTalkTarget(): TalkTarget? {
        return mActiveGroup?.talkTarget
    }

    // Invalidating the options menu makes onPrepareOptionsMenu run again whenever the panel
    // changes.
    private fun setActiveGroupMode(m: Int) {
        activeGroupMode = m
        invalidateOptionsMenu()
    }

    // The talk button always shows the circle; the other four toggle their panel, so a second
    // press returns to the circle.
    private val clickListener = View.OnClickListener { v ->
        Ln.d("Clicked view " + resources.getResourceName(v.id))
        when (v.id) {
            R.id.talkButton     -> showTalkCircleFragment()
            R.id.callLogButton  -> toggleTalkHistoryFragment()
            R.id.membersButton  -> toggleMembersFragment()
            R.id.mapButton      -> toggleMapFragment()
            R.id.messagesButton -> toggleChatFragment()
        }
    }

    /*
     * Fragment getters
     */

    private fun getTalkCircleFragment(): GroupTalkCircleFragment? {
        // Unlike the other getters this one does not require mActiveGroup, because the circle is
        // the base panel that the status, talk progress and logout callbacks update.
        return supportFragmentManager.findFragmentByTag("GrouptalkCircle")
                as? GroupTalkCircleFragment
    }

    private fun getTalkHistoryFragment(): TalkHistoryFragment? {
        if (mActiveGroup == null)
            return null

        return supportFragmentManager.findFragmentByTag("TalkburstLogFragment")
                as? TalkHistoryFragment
    }

    private fun getMembersFragment(): GroupMembersFragment? {
        if (mActiveGroup == null)
            return null

        return supportFragmentManager.findFragmentByTag("GroupMembersFragment2")
                as? GroupMembersFragment
    }

    private fun getMapInterface(): MapFragmentInterface? {
        if (mActiveGroup == null)
            return null

        return supportFragmentManager.findFragmentByTag("WTMapFragment")
                                as? MapFragmentInterface
    }

    // Looks up the same tag as getMapInterface but returns a plain Fragment, which is what detach
    // and the isVisible check need. getMapInterface is used only for location updates.
    private fun getMapFragment(): Fragment? {
        if (mActiveGroup == null)
            return null

        return supportFragmentManager.findFragmentByTag("WTMapFragment")
    }

    private fun getChatFragment(): WebChatFragment? {
        if (mActiveGroup == null)
            return null

        return supportFragmentManager.findFragmentByTag("WebChatFragment")
                                as? WebChatFragment
    }

    /*
     * Flow and lifecycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is lazy, so its first use below inflates the layout; the base class is
        // expected to have set it as the content view.
        super.onCreate(savedInstanceState)

        // Hidden buttons still get click listeners below, but a GONE view cannot be clicked.
        if (PTTPrefs.isRecordingDisabled()) {
            // remove talk history button from the changer
            binding.callLogButton.visibility = View.GONE
        }

        if (PTTPrefs.isMapDisabled()) {
            binding.mapButton.visibility = View.GONE
        }

        if (PTTPrefs.isMessagingDisabled()) {
            binding.messagesButton.visibility = View.GONE
        }

        // Apply our onClickListener all the buttons
        for (buttonID in TOPROW_BUTTONS) {
            (findViewById<View>(buttonID) as ImageButton).apply {
                // findViewById is cast to ImageButton, so every id in TOPROW_BUTTONS must be an
                // ImageButton in the layout or this cast throws.
                this.setOnClickListener(clickListener)
            }
        }

        // Registers the listener that keeps the button highlight in step with the single back
        // stack entry.
        supportFragmentManager.addOnBackStackChangedListener(this)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayUseLogoEnabled(false)
            setDisplayShowTitleEnabled(false)
        }

        // Load our variables
        groupUri = intent.getStringExtra("groupUri")
        val groupDisplayName = intent.getStringExtra("groupDisplayName")
        // setActiveGroupMode is called only when the mode actually changes, which avoids an extra
        // menu invalidation for the default mode 1.
        val initialMode = intent.getIntExtra("initialMode", 1)
        if (activeGroupMode != initialMode)
            setActiveGroupMode(initialMode)

        binding.topLabel.text = getString(R.string.GroupColonName, groupDisplayName)

        // The elvis fallback covers a fresh start, where savedInstanceState is null.
        showMembersOnResume = savedInstanceState?.getBoolean("showMembersOnResume", false)?:false

        // Start our listeners

        PTTListeners.redrawUsers.launchOnEach(this) {
            // Refreshes the members panel only when it exists and a group is active.
            mActiveGroup?.let { pg -> getMembersFragment()?.updateGroupContacts(pg) }
        }

        PTTListeners.remoteStartTalk.launchOnEach(this) { talk ->
            Ln.d("remoteStartTalk " + talk)
            when {
                // A null group marks a one-to-one talk.
                talk.group == null -> {
                    // One to one talk
                    if (activeGroupMode == 1) {
                        // Need to open the one to one talk, but after onResume
                        showMembersOnResume = true
                    }
                    // The one-to-one request is issued straight away; the flag set above only
                    // makes the next onResume switch to members mode.
                    startOneToOneModeRequest(talk.user.uid)
                }
                // A talk in this screen's group reports that another user is speaking.
                talk.group == mActiveGroup -> {
                    DeviceCompat.onOtherTalk(true, this@GroupActivity)
                }
                else -> {
                    // A talk in a different group is only announced with a toast naming the
                    // speaker and that group.
                    showToast(getString(R.string.TalkingInOtherGroup, talk.user.displayName, talk.group.displayName))
                }
            }
        }

        // Mirrors remoteStartTalk: only the end of a talk in the active group clears the
        // other-talk state through DeviceCompat, and one-to-one ends are ignored here.
        PTTListeners.remoteEndTalk.launchOnEach(this) { talk ->
            Ln.d("remoteEndTalk " + talk)
            when {
                talk.group == null -> {
                    // One to one talk
                }
                talk.group != mActiveGroup -> {
                    Ln.d("ENDDEBUG Speech ended in non-active group")
                }
                else -> {
                    DeviceCompat.onOtherTalk(false, this@GroupActivity)
                }
            }
        }

        // Scopes the talk history model to this group, with null for the first argument.
        talkHistoryViewModel.initWith(null, groupUri)

        // Selections that arrive before the service is bound are dropped.
        talkHistoryViewModel.itemSelected.launchOnEach(this) { pair ->
            if (mBoundService == null) {
                return@launchOnEach
            }

            pair?.let {
                val olitem = it.first
                // Talk target is a user
                val talkTo = if (olitem.talktarget.targettype == 2) {
                    // A talk target of type 2 is looked up as a user by its uri; any other target
                    // type leaves talkTo null.
                    ContactList.findUser(olitem.talktarget.uri())
                } else null

                // The action mode starts only when the talker is found in ContactList; an unknown
                // talker makes the selection do nothing.
                val talku = ContactList.findUser(olitem.talker.uri)
                talku?.let { startSupportActionMode(ItemActionMode(olitem, talku, talkTo)) }
            }
        }
    }

    // The flag is cleared before super.onStart so that fragment work triggered during start is
    // allowed again.
    override fun onStart() {
        isStopped = false
        super.onStart()
    }

    // The flag is set first, so the toggles refuse transactions once the state may already be
    // saved.
    override fun onStop() {
        isStopped = true
        super.onStop()
    }

    /*
     * Fragment management
     */

    private fun toggleTalkHistoryFragment() {
        // The same sequence is used by every toggle: check the group, check isStopped, empty the
        // back stack, then look up the panel. popBackStack only queues the pop, so the lookup
        // still finds a panel that was showing. That is how the toggle closes it: for example,
        // pressing the log button in mode 2 finds the history fragment, sets mode 1, and the
        // queued pop empties the stack.
        if (mActiveGroup == null) {
            return
        }
        if (isStopped) {
            return
        }

        try {
            // An IllegalStateException here means the fragment state can no longer change, so the
            // toggle gives up without changing the mode.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "toggleTalkHistoryFragment")
            return
        }

        if (getTalkHistoryFragment() == null) {
            supportFragmentManager.apply {
                val newFragment = TalkHistoryFragment.newInstance()
                beginTransaction()
                        .replace(R.id.container, newFragment, "TalkburstLogFragment")
                        .addToBackStack("TalkburstLogFragment")
                        .commitAllowingStateLoss()
                // The new panel is pushed as the only back stack entry, named by its tag, which
                // onBackStackChanged matches to highlight the right button.
                setActiveGroupMode(2)
            }
        } else {
            // No transaction is needed here: the pop queued above removes the history panel.
            setActiveGroupMode(1)
        }
    }

    private fun toggleMembersFragment() {
        if (mActiveGroup == null) {
            return
        }
        if (isStopped) {
            return
        }

        try {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "toggleMembersFragment")
            return
        }

        // Groupmode
        val membersFragment = getMembersFragment()

        if (membersFragment == null) {
            Ln.d("MEMBERDEBUG making new GroupMembersFragment")
            val newMembersFragment = GroupMembersFragment.newInstance(
                                getString(R.string.NoOtherMembers),
                                PTTPrefs.getMyUserID())

            // The non-null assertion holds because of the early return at the top. The contacts
            // are filled in before the commit, so the panel has data when it first draws.
            newMembersFragment.updateGroupContacts(mActiveGroup!!)

            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, newMembersFragment, "GroupMembersFragment2")
                    .addToBackStack("GroupMembersFragment2")
                    .commitAllowingStateLoss()
            // Mode 3 matches the members button position in TOPROW_BUTTONS.
            setActiveGroupMode(3)
        } else {
            detachFragmentAndShowCircle(membersFragment)
        }
    }

    // Used when a panel was already showing. The detach takes it out of view right away alongside
    // the queued pop, and the mode returns to 1.
    private fun detachFragmentAndShowCircle(f: Fragment) {
        supportFragmentManager.beginTransaction().detach(f).commitAllowingStateLoss()
        setActiveGroupMode(1)
    }

    private fun toggleChatFragment() {
        val group = mActiveGroup ?: return

        if (isStopped) {
            return
        }

        try {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "toggleMessagesFragment")
            return
        }

        // Groupmode
        val chatFragment = getChatFragment()

        if (chatFragment == null) {
            // The group is captured from mActiveGroup by the elvis return, so no assertion is
            // needed. onNewMessage is delivered once before commit so the panel starts with the
            // current messages.
            val newFragment = WebChatFragment.newInstance(this, group, null)
            newFragment.onNewMessage(this, group)

            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment, "WebChatFragment")
                    .addToBackStack("WebChatFragment")
                    .commitAllowingStateLoss()
            // Mode 5 matches the messages button.
            setActiveGroupMode(5)
        } else {
            detachFragmentAndShowCircle(chatFragment)
        }
    }

    // Unlike the toggles this is idempotent: it always ends in mode 1 with the circle visible,
    // which is why setUIState can call it on every resume.
    private fun showTalkCircleFragment() {
        val group = mActiveGroup
                ?: return

        if (isStopped) {
            return
        }

        try {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "showTalkCircleFragment")
            return
        }

        // Groupmode
        setActiveGroupMode(1)

        // An existing circle is shown again. Otherwise a new one is added with replace and without
        // addToBackStack, so the circle stays underneath every other panel.
        getTalkCircleFragment()?.let {
            Ln.d("Showing talkcircle")
            supportFragmentManager.beginTransaction()
                    .show(it)
                    .commitAllowingStateLoss()
        } ?: run {
            Ln.d("Making new talkcircle")
            val newFragment = GroupTalkCircleFragment.newInstance(group.id)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment, "GrouptalkCircle")
                    .commitAllowingStateLoss()
        }

        // Highlighted explicitly because adding the circle does not change the back stack, so
        // onBackStackChanged would not fire for it.
        setButtons(R.id.talkButton)
    }

    private fun toggleMapFragment() {
        val group = mActiveGroup ?: return

        if (isStopped) {
            return
        }

        try {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "toggleMapFragment")
            return
        }

        val mapFragment = getMapFragment()

        if (mapFragment == null) {
            // The map fragment comes from MapFragmentInterface.newInstance, given this activity
            // and the group.
            val newFragment = MapFragmentInterface.newInstance(this, group)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment, "WTMapFragment")
                    .addToBackStack("WTMapFragment")
                    .commitAllowingStateLoss()
            // Mode 4 matches the map button.
            setActiveGroupMode(4)
        } else {
            detachFragmentAndShowCircle(mapFragment)
        }
    }

    /*
        Set the pressed state of the buttons
     */
    private fun setButtons(id: Int) {
        // Converts 8 dp to pixels: at a density of 2.0 this gives 16 px of horizontal padding.
        val dpad_8dp = (8 * PTTPrefs.AppSettings.density).toInt()
        val chosenButtonDrawable =
                PTTPrefs.getResourceId(R.attr.imageButtonChosenBackground, this)

        // An id of 0 highlights nothing and only resets the other buttons.
        if (id != 0) {
            findViewById<ImageButton>(id).setBackgroundResource(chosenButtonDrawable)
        }

        // withIndex supplies the index into TOPROW_TITLE, so the title comes from the button that
        // matches id. Every button gets its padding reset, because setBackgroundResource can
        // replace the padding with that of the new drawable.
        for ((i, it) in TOPROW_BUTTONS.withIndex()) {
            if (it != id ) {
                findViewById<ImageButton>(it).setBackgroundResource(R.drawable.imagebutton_selector)
            } else {
                binding.titleLabel.setText(TOPROW_TITLE[i])
            }
            findViewById<ImageButton>(it).setPadding(dpad_8dp, 0, dpad_8dp, 0)
        }
    }

    /*
     * Service callbacks
     */

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // initGroups runs before setUIState so that mActiveGroup exists when setUIState chooses a
        // panel. The location listener is registered only when the binder produced a service.
        super.onServiceConnected(className, service)

        mBoundService?.let {
            initGroups()
            setUIState()
            it.addLocationListener(this)
        }
    }

    override fun onServiceDisconnected(className: ComponentName) {
        // The listener is removed before super, while mBoundService is still set.
        mBoundService?.removeLocationListener(this)
        super.onServiceDisconnected(className)
    }

    /*
     * Activity lifecycle
     */

    override fun onResume() {
        // initGroups and setUIState also run here because the service may have connected before
        // this resume. Both return early while no service is bound, and onServiceConnected repeats
        // them later.
        super.onResume()
        // Forces members mode. The setUIState call below then opens that panel, provided the
        // service is bound and the user is logged in.
        if (showMembersOnResume) {
            setActiveGroupMode(3)
            showMembersOnResume = false
        }
        // Retry setting our activegroup etc
        initGroups()
        setUIState()
    }

    override fun onPause() {
        super.onPause()
        // Voice activation is stopped on every pause. initGroups adds it again on resume when the
        // preference is on.
        mBoundService?.apply {
            stopVoiceActivation()
        }
        // Clears any other-talk state reported through DeviceCompat while the screen is in the
        // background.
        DeviceCompat.onOtherTalk(false, this)
    }

    private fun setUIState() {
        if (mBoundService == null) {
            Ln.d("No service")
            // We're a client, expect onServiceConnected
            return
        }
        // When logged out, a bad account leads to the change password panel, a password reset
        // closes this screen, and any other case resets the talk circle through onLogout.
        if (!isLoggedIn) {
            if (mBoundService?.isBadAccount == true) {
                Ln.i("No credentials, setting state change password")
                showChangePasswordFragment(
                                ChangePasswordFragment.newArgs(PTTService.loginError.value))
                return
            }

            if (mBoundService?.isPasswordReset == true) {
                finish()
            } else {
                Ln.i("Good account but still logged out, hopefully we're trying to login again?")
                onLogout() // reset our ui
            }
            return
        }

        // Modes 2 to 5 call their toggle only when the panel is missing or hidden, since toggling
        // a visible panel would close it and fall back to mode 1.
        when (activeGroupMode) {
            1 -> showTalkCircleFragment()
            2 -> {
                val f = getTalkHistoryFragment()
                if (f == null || !f.isVisible)
                    toggleTalkHistoryFragment()
            }
            3 -> {
                val f = getMembersFragment()
                if (f == null || !f.isVisible)
                    toggleMembersFragment()
            }
            4 -> {
                val f = getMapFragment()
                if (f == null || !f.isVisible)
                    toggleMapFragment()
            }
            5 -> {
                val f = getChatFragment()
                if (f == null || !f.isVisible)
                    toggleChatFragment()
            }
            else -> Ln.e("XXX unknown group mode $activeGroupMode")
        }
    }

    // The back stack is emptied first so that no group panel stays stacked above the change
    // password panel. When stopped, or when the pop throws, nothing is shown.
    override fun showChangePasswordFragment(args: Bundle) {
        if (isStopped) {
            return
        }

        try {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            Ln.e(e, "showChangePassword")
            return
        }

        super.showChangePasswordFragment(args)
    }

    // Only NOT_JOINED leads to action, a join request for groupUri; every other state is ignored.
    private fun setGroupState(state: PTTGroup.JoinState) {
        when (state) {
            PTTGroup.JoinState.NOT_JOINED -> {
                Ln.e("Group not joined, joining")
                groupUri?.let { mBoundService?.joinGroup(it) }
            }
            else -> {}
        }
    }

    // The group is created and its joinState collector started only once, because both are guarded
    // by mActiveGroup being null. Later calls only re-announce the active group and refresh the
    // members panel.
    private fun initGroups() {
        mBoundService?: return

        if (mActiveGroup == null) {
            groupUri?.let { uri ->
                mActiveGroup = ContactList.getOrCreateGroup(this, uri).also {
                    // The collector runs for the lifetime of this activity, so a later drop back
                    // to NOT_JOINED triggers a rejoin through setGroupState.
                    it.joinState.launchOnEach(this) { state ->
                        Ln.d("SCANDEBUG GroupState $state")
                        setGroupState(state)
                    }
                }
            }
        }

        mActiveGroup?.let { group ->
            if (!group.isJoined) {
                Ln.d("Group not joined yet")
            } else {
                // Tell the service what group is active
                mBoundService?.setActiveGroup(group)
                getMembersFragment()?.updateGroupContacts(group)
            }
        }

        // Voice activation is re-added on every call when the preference is on, pairing with
        // stopVoiceActivation in onPause.
        if (PTTPrefs.getBoolean(PTTPrefs.PREF_voiceActivationEnabled)) {
            Ln.i("Voice activation enabled")
            mBoundService?.addVoiceActivation()
        }
    }

    /*
     * Service listeners
     */

    override fun onJoinGroup(pg: PTTGroup) {
        // pg.id is compared with the uri this screen was opened for.
        if (pg.id != groupUri) {
            // Joined some other group while single-group scanning, leave it
            if (PTTPrefs.getGroupScan() == PTTPrefs.ScanState.SINGLE && !pg.isLeaveJoinFenced) {
                // Groups that are leave/join fenced are kept even in single scan mode.
                mBoundService?.leaveGroup(pg.id)
            }
        } else {
            Ln.d("SCANDEBUG group joined")
            // Mirrors the joined branch of initGroups for a join that completes later.
            mBoundService?.setActiveGroup(pg)
            // If we're currently viewing the members fragment, update it
            getMembersFragment()?.updateGroupContacts(pg)
        }
    }

    override fun onLogin() {
        // New login, rejoin our group
        groupUri?.let { mBoundService?.joinGroup(it) }
    }

    // The text is passed to the talk circle only; nothing is shown if no circle exists.
    override fun showInStatusBar(text: String) {
        Ln.d("ShowInStatusBar $text")
        runOnUiThread {
            getTalkCircleFragment()?.showStatus(text)
        }
    }

    // Only the whole-second count is passed on; talkTimeMS is not used.
    override fun onMyTalkProgress(talkTimeMS: Long, talkTimeSeconds: Int) {
        runOnUiThread {
            getTalkCircleFragment()?.onMyTalkProgress(talkTimeSeconds)
        }
    }

    // Persists the pending members switch so that onCreate can restore it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("showMembersOnResume", showMembersOnResume)
    }

    // Re-runs the join check when audio connects, so a group still NOT_JOINED is joined again. A
    // null state means no group has been set up yet.
    override fun onAudioConnected() {
        val state = mActiveGroup?.joinState?.value
        Ln.i("onAudioConnected $state")
        if (state == null) {
            Ln.e("no active group?")
            return
        }
        runOnUiThread { setGroupState(state) }
    }

    override fun onLogout() {
        // Logged out, clear our buttons etc
        runOnUiThread {
            getTalkCircleFragment()?.onLogout()
        }
    }

    // Returns false for any group other than the active one. For the active group it returns true
    // even when no chat panel is open to receive the message.
    override fun onGroupMessage(group: PTTGroup): Boolean {
        if (group != mActiveGroup) {
            return false
        }
        runOnUiThread {
            // Forward to our chat fragment if it's alive
            getChatFragment()?.onNewMessage(this, group)
        }
        return true
    }

    /*
     * Menu management
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_applenti_groupactivity, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // FloatingPTTButton adjusts the inflated menu each time it is prepared, which
        // setActiveGroupMode triggers through invalidateOptionsMenu.
        FloatingPTTButton.prepareMenu(menu)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Ln.d("Clicked item " + resources.getResourceName(item.itemId))
        when (item.itemId) {
            R.id.mnuBindKey -> BindGroupKeyDialogFragment().show(supportFragmentManager, "BindGroupKeyDialogFragment")

            R.id.mnuBindUnavailableKey -> BindUnavailableKeyDialogFragment().show(supportFragmentManager, "BindUnavailableKeyDialogFragment")

            R.id.mnuBindPTTKey -> BindPTTKeyDialogFragment().show(supportFragmentManager, "BindPTTKeyDialogFragment")

            R.id.mnuMainQRScan -> IntentIntegrator(this).initiateScan()
            R.id.mnuHideFloatingPTTButton -> hideFloatingPTTButton()
            R.id.menuAddFloatingButton -> addFloatingButton()
            // CLEAR_TOP returns to an existing MainActivity in the task instead of stacking a new
            // one on top.
            android.R.id.home -> {
                // Up button
                val it =
                        Intent(this, newPortraitOrLandscapeActivity(MainActivity::class)).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                startActivity(it)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /*
     * Group members fragment callback
     */
    override fun showCallHistory(item: Messageable) {
        // Opens the call history through Launcher for the chosen member.
        Launcher.showCallHistory(this, item)
    }

    override fun onUserSelected(selecteduser: PTTUser) {
        Ln.d("User selected %s", selecteduser)
        // A member picked from the list starts a one-to-one request, the same request a remote
        // one-to-one talk triggers.
        startOneToOneModeRequest(selecteduser.uid)
    }

    override fun sendCallalert(uid: String) {
        // The single-argument form only opens the dialog; the dialog then calls the two-argument
        // form with the message.
        SendCallAlertDialogFragment.newInstance(uid).show(supportFragmentManager, "sendCallAlert")
    }

    override fun sendCallalert(uid: String, message: String) {
        // Send our message to the service
        mBoundService?.sendCallAlert(uid, message)
    }

    // Because every toggle empties the stack before pushing one panel, the count is expected to be
    // 0 (the circle) or 1. The entry name is the tag passed to addToBackStack, and it selects the
    // button to highlight.
    override fun onBackStackChanged() {
        val ct = supportFragmentManager.backStackEntryCount
        if (ct == 0) {
            Ln.d("Empty back stack")
            setButtons(R.id.talkButton)
        } else {
            Ln.d("New back stack, size $ct")
            if (ct == 1) {
                val bse = supportFragmentManager.getBackStackEntryAt(0)
                when (bse.name) {
                    "TalkburstLogFragment" -> setButtons(R.id.callLogButton)
                    "GroupMembersFragment2" -> setButtons(R.id.membersButton)
                    "WTMapFragment" -> {
                        // The map is given the full user list again each time it becomes the
                        // entry, since only single updates are sent while it is hidden.
                        setButtons(R.id.mapButton)
                        // Give it all our users again
                        getMapInterface()?.updateUsersLocation(ContactList.allUsers.values)
                    }
                    "WebChatFragment" -> setButtons(R.id.messagesButton)
                    else -> {
                        // An unexpected entry name, or a stack larger than one, dumps the
                        // FragmentManager state to standard output for debugging.
                        Ln.e("XXX unknown back stack entry %s", bse)
                        supportFragmentManager.dump(
                                "com.wt.poclite.ui", null,
                                PrintWriter(System.out, true), null)
                    }
                }
            } else {
                Ln.e("XXX unknown back stack entry size %d", ct)
                supportFragmentManager.dump(
                        "com.wt.poclite.ui", null,
                        PrintWriter(System.out, true), null)
            }
        }
    }

    override fun onGroupPresence(pg: PTTGroup) {
        Ln.d("onGroupPresence $pg")
        // The members panel is checked before the group, so presence updates are dropped whenever
        // that panel is absent.
        val membersFragment = getMembersFragment() ?: return
        if (pg != mActiveGroup)
            return
        runOnUiThread {
            membersFragment.updateGroupContacts(pg)
        }
    }

    /*
     * Location callbacks
     */
    override fun updateUsersLocation(user: PTTUser) {
        // Location updates reach the map only while its fragment exists and a group is active.
        getMapInterface()?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        getMapInterface()?.updateUsersLocation(users)
    }

    /*
     * Dispatcher callbacks
     */
    override fun onDispatcherGroupBusy(groupname: String) {
        // groupname is compared with the group id, so busy notices for other groups are ignored.
        if (mActiveGroup?.id != groupname)
            return
        Ln.d("Dispatcher group busy")
        runOnUiThread {
            getTalkCircleFragment()?.onGroupBusy()
        }
    }

    override fun onDispatcherGroupNotBusy(groupname: String) {
        if (mActiveGroup?.id != groupname)
            return
        Ln.d("Dispatcher group not busy")
        runOnUiThread {
            getTalkCircleFragment()?.onGroupNotBusy()
        }
    }

    override fun onRecordFileClosed(fileName: String) {
        // Passes the closed file name to the talk history model.
        talkHistoryViewModel.onRecordFileClosed(fileName)
    }

    /*
     * Bind group key callback
     */
    override fun onBindGroupKeyOK(action: String) {
        Ln.d("Binding $action to $groupUri")
        // A blank action is ignored. Otherwise the action is bound to this screen's group through
        // PTTPrefs.
        if (action.isBlank())
            return

        groupUri?.let {
            PTTPrefs.bindActionToGroup(action, it)
        }
    }

    override fun onBindGroupKeyClear() {
        // Clears the group activation keys in PTTPrefs.
        PTTPrefs.clearGroupActivationKeys()
    }

    // Sends the key press to whichever bind dialog is open, checking the group key dialog first.
    // Returns true when a dialog took it and false when neither is showing.
    override fun onGroupSelectionButtonDown(action: String): Boolean {
        Ln.i("Group selection button down $action")
        (supportFragmentManager.findFragmentByTag("BindGroupKeyDialogFragment")
            as? BindGroupKeyDialogFragment)?.let { f ->
            f.onGroupSelectionButtonDown(action)
            return true
        }
        (supportFragmentManager.findFragmentByTag("BindUnavailableKeyDialogFragment")
            as? BindUnavailableKeyDialogFragment)?.let { f ->
            f.onGroupSelectionButtonDown(action)
            return true
        }
        return false
    }

    /*
     * Group talk history callback
     */
    private inner class ItemActionMode(
            private val olitem: TalkHistoryViewModel.HistoryItem,
            private val talku: PTTUser,
            user: PTTUser?) : ActionMode.Callback
    {
        // The item id for the single Play action added to the contextual bar.
        private val MENU_PLAY = 2

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The Play item stays in the bar when there is room. The title shows the talker and
            // the subtitle shows the clip length from the history item.
            menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.Play)
                    .setIcon(PTTPrefs.getResourceId(R.attr.ic_play, this@GroupActivity))
                    .apply {
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
            mode.title = talku.displayName
            mode.subtitle = olitem.strSeconds

            return true
        }

        override fun onActionItemClicked(mode: ActionMode, menuitem: MenuItem): Boolean {
            if (menuitem.intent != null) {
                startActivity(intent)
            } else if (menuitem.itemId == MENU_PLAY) {
                // Playback goes through the shared talk history model using the selected item.
                Ln.i("Playing %s", olitem.file.name)
                talkHistoryViewModel.startPlaying(olitem)
            }
            // The action mode closes after any item click, whether or not an action ran.
            mode.finish()
            return true
        }

        // Returning false tells ActionMode that nothing changed, since the menu is fixed once
        // created.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean  { return false }

        override fun onDestroyActionMode(mode: ActionMode) {}

    }

    override fun applyOverrideConfiguration(overrideConfiguration : Configuration ) {
        // Below API 25 the night bits of uiMode are masked out. For example NIGHT_YES |
        // TYPE_NORMAL (0x21) becomes 0x01, which leaves the night mode undefined so the day
        // resources apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            // Clear the night mode bits on older versions
            overrideConfiguration.uiMode = overrideConfiguration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK.inv()
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    // This screen always reports that it can handle call alerts.
    override fun canHandleCallAlert(): Boolean {
        return true
    }

}
