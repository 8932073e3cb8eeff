/*
 * Base screen for the classic push-to-talk UI. It ties the options menu, a left navigation drawer
 * and the talk button to the bound PTT service. Touches on the talk button go through onTouch to
 * continueRecording or pauseRecording, which update buttonHandler and ask the service to start or
 * pause talking. The volatile flags speechLocked and showtalkprogress gate those calls and the
 * volume updates. Service and listener callbacks switch to the UI thread and refresh
 * lblTopStatusLine and the subclass-defined setUIState. The drawer shows integer entry ids kept in
 * mDrawerEntries, filled by populateDrawerEntries, drawn by DrawerlistAdapter and routed by
 * DrawerItemClickListener.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.widget.ImageViewCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.androidquery.AQuery
import com.androidquery.AbstractAQuery
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.BindPTTKeyDialogFragment
import com.wt.poclite.fragment.NavigationDrawerFragment
import com.wt.poclite.fragment.SettingsPINDialogFragment
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.VibrateType
import com.wt.poclite.service.launchOnEach

import fi.wt.media.PresenceStatus

import java.text.MessageFormat

import roboguice.util.Ln

/**
 * Subclasses supply setUIState and may override currentDrawerEntry. onTouch only reacts to views
 * whose id is btnTalk and never consumes the event.
 */
@androidx.annotation.Keep
abstract class ClassicMainActivity : BasePTTActivity(), View.OnTouchListener {

    companion object {
    }

    /**
     * Created in onCreate, so reading it earlier throws. Every caller in this class except the
     * joinGroupProgress collector calls it inside runOnUiThread.
     */
    protected lateinit var buttonHandler: TalkButtonHandler
    /**
     * Stays null until DrawerlistAdapter draws the status row (entry 0). The presence collector in
     * onCreate skips its update while it is null.
     */
    private var mStatusSpinner: Spinner? = null

    /**
     * Being non-null shows that onCreateOptionsMenu has already cached the menu items.
     * onPrepareOptionsMenu checks this before it touches the lateinit items.
     */
    private var mnuLoginItem: MenuItem? = null
    /**
     * Is lateinit, so any read before onCreateOptionsMenu throws, which is why
     * onPrepareOptionsMenu guards on mnuLoginItem first.
     */
    private lateinit var mnuLogoutItem: MenuItem
    private var mnuMainQRScanItem: MenuItem? = null
    /**
     * Only assigned here, in onCreateOptionsMenu; subclasses can read it but cannot replace it.
     */
    protected var mnuReplyItem: MenuItem? = null
        private set
    /**
     * Both full-screen items are looked up in onCreateOptionsMenu and are never read in this
     * class.
     */
    protected lateinit var mnuFullScreenItem: MenuItem
    protected lateinit var mnuReturnFromFullscreenItem: MenuItem
    /**
     * A non-null value is exactly what isOneToOneMode reports as true.
     */
    protected var selectedUser: PTTUser? = null

    /**
     * Set true at the end of continueRecording and false in pauseRecording. onMyTalkProgress reads
     * it before it posts to the UI thread, so volume is shown only while this side is talking.
     */
    @Volatile
    private var showtalkprogress: Boolean = false

    /**
     * This class only ever clears it. While it is true, the next talk-button touch pauses
     * recording instead of starting it.
     */
    @Volatile
    private var speechLocked: Boolean = false

    protected lateinit var mDrawerLayout: DrawerLayout
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    var lblTopStatusLine: TextView? = null
        private set
    /**
     * Holds the default display width in pixels, taken once in onCreate; onConfigurationChanged
     * does not refresh it.
     */
    private var windowWidth: Int = 0
    private var listAdapter: DrawerlistAdapter? = null
    /**
     * Because this stays false here, populateDrawerEntries always adds the Settings entry 7.
     */
    private var hideSettings = false

    // Drawer entry ids: 0 status, 1 groups, 2 map, 3 talk history, 4 custom web service,
    // 5 broadcast, 7 settings, 8 report bug, 9 divider, 11 quit
    val mDrawerEntries = mutableListOf<Int>()

    var talktargetPocT2 = 30

    val isOneToOneMode: Boolean
        get() = selectedUser != null

    /**
     * Syncs menu visibility with login and group state each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (mnuLoginItem == null) {
            Ln.e("onPrepareOptionsMenu called before onCreateOptionsMenu??")
            return super.onPrepareOptionsMenu(menu)
        }
        mnuLoginItem?.isVisible = !isLoggedIn
        mnuLogoutItem.isVisible = isLoggedIn
        // A fenced group hides both Join and Leave, whatever its joined state.
        val group = mBoundService?.currentGroup
        if (group?.isLeaveJoinFenced == true) {
            menu.findItem(R.id.menuJoinGroup)?.isVisible = false
            menu.findItem(R.id.menuLeaveGroup)?.isVisible = false
        } else {
            // If the service or group is null, neither comparison is true, so Join and Leave are
            // both hidden.
            menu.findItem(R.id.menuJoinGroup)?.let { mi ->
                mi.isVisible = mBoundService?.currentGroup?.isJoined == false
            }
            menu.findItem(R.id.menuLeaveGroup)?.let { mi ->
                mi.isVisible = mBoundService?.currentGroup?.isJoined == true
            }
        }
        // The QR item shows only when the flavor enables it and the user is logged in.
        mnuMainQRScanItem?.let { mnuQRScan ->
            mnuQRScan.isVisible = FlavorConfigBase.hasFeature(FlavorConfigBase.Features.SHOW_QR_SCAN) &&
                    isLoggedIn
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Caches the items that onPrepareOptionsMenu and subclasses use. Returning true lets the menu
     * be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mainmenu, menu)
        mnuLoginItem = menu.findItem(R.id.mnuMainLogin)
        mnuLogoutItem = menu.findItem(R.id.mnuMainLogout)
        mnuReplyItem = menu.findItem(R.id.mnuMainReply)
        mnuFullScreenItem = menu.findItem(R.id.mnuMainFullScreen)
        mnuReturnFromFullscreenItem = menu.findItem(R.id.mnuMainReturnFromFullScreen)
        mnuMainQRScanItem = menu.findItem(R.id.mnuMainQRScan)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Ln.i("onOptionsItemSelected: " + resources.getResourceName(item.itemId))
        // The home button is handled first so it toggles the drawer instead of reaching the menu
        // ids below.
        if (onActionBarDrawerToggleOptionsItemSelected(item)) {
            return true
        }
        // Checkable items flip their check state before dispatch, for the ids handled here and the
        // ones passed to super alike.
        if (item.isCheckable) {
            item.isChecked = !item.isChecked
        }
        when (item.itemId) {
            R.id.menuLeaveGroup -> {
                // Passes the current group's id, which is null when there is no current group.
                mBoundService?.leaveGroup(mBoundService?.currentGroup?.id)
            }
            R.id.menuJoinGroup -> {
                mBoundService?.joinGroup(mBoundService?.currentGroup?.id)
            }
            R.id.mnuMainLogin -> {
                mnuMainLogin()
            }
            R.id.mnuMainLogout -> {
                mnuMainLogout()
            }
            R.id.mnuBindPTTKey -> {
                val f = BindPTTKeyDialogFragment()
                f.show(supportFragmentManager, "BindPTTKeyDialogFragment")
            }
            else -> {
                // Unhandled ids return whatever super returns; every handled id falls through to
                // return true.
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Called from the click even of Menu.mnuMainLogin
     */
    private fun mnuMainLogin() {
        // The checks run in order: missing credentials open the change-password screen, a
        // managed-takeover error triggers takeover, and otherwise a manual login starts.
        Ln.i("mnuMainLogin()")
        // With no bound service nothing happens, not even the credentials check.
        mBoundService ?: return
        if (PTTPrefs.password.isEmpty() || PTTPrefs.authDomain.isEmpty() || PTTPrefs.myUserID.isEmpty()) {
            Ln.i("No settings yet, showing change password screen")
            startChangePassword()
            return
        }
        // 9: ongoing managed takeover
        if (PTTService.loginError.value.code == PTTError.MANAGED_TAKEOVER_ERROR) {
            Ln.i("Ongoing managed takeover, let's take over")
            mBoundService?.doManagedTakeover()
            return
        }
        mBoundService?.doManualLogin("MENU_LOGIN")
    }

    private fun mnuMainLogout() {
        mBoundService?.doManualLogout()
    }

    /**
     * The drawer adapter is created before populateDrawerEntries, so its notifyDataSetChanged
     * reaches the list view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ln.i("onCreate")
        buttonHandler = TalkButtonHandler.newInstance(this)
        lblTopStatusLine = findViewById(R.id.lblTopStatusLine)
        mDrawerLayout = findViewById(R.id.drawer_layout)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)
        val mDrawerList = findViewById<ListView>(R.id.left_drawer)
        // Set the adapter for the list view
        listAdapter = DrawerlistAdapter(this, mDrawerEntries)
        mDrawerList.adapter = listAdapter
        mDrawerList.onItemClickListener = DrawerItemClickListener()

        // The toggle links the action-bar home icon to the drawer. onPostCreate and
        // onConfigurationChanged keep it in sync.
        mDrawerToggle = object : ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle)

        // Asks the menu to be prepared again, so login and join visibility reflect the state at
        // creation.
        invalidateOptionsMenu()
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        windowWidth = size.x
        populateDrawerEntries()

        // Keeps the status spinner in step with stored presence changes once the status row
        // exists.
        PTTPrefs.presenceStatus.launchOnEach(this) {
            Ln.d("status $it")
            val spinner = mStatusSpinner ?: return@launchOnEach
            NavigationDrawerFragment.setSpinnerBasedOnStatus(spinner, it.status)
        }
        // Join failures are shown on the UI thread as a formatted message with the group name and
        // the localized error.
        PTTListeners.joinGroupFailed.launchOnEach(this) { groupdata: PTTListeners.GroupJoinFailData ->
            runOnUiThread {
                Ln.i("onJoinGroupFailed $groupdata")
                setUIState()
                lblTopStatusLine?.text = MessageFormat.format(getString(R.string.joinfailed), groupdata.groupname, groupdata.perr.localizedErrorMessage)
            }
        }
        PTTListeners.joinGroupProgress.launchOnEach(this) { str ->
            buttonHandler.onJoinGroupProgress(str)
        }
    }

    /**
     * Rebuilds the drawer list in a fixed order. For example, with the map and recording enabled,
     * a non-dispatcher user, settings shown and quit allowed, it gives [0, 2, 3, 7, 8, 11].
     * Entries 1, 4 and 9 are never added here.
     */
    private fun populateDrawerEntries() {
        mDrawerEntries.clear()
        mDrawerEntries.add(0)
        if (!PTTPrefs.isMapDisabled) mDrawerEntries.add(2)
        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.DISABLE_RECORDING)) mDrawerEntries.add(3)
        if (PTTPrefs.AppSettings.isDispatcher) mDrawerEntries.add(5)
        if (!hideSettings) mDrawerEntries.add(7)
        mDrawerEntries.add(8)
        if (!FlavorConfigBase.getHideQuit()) mDrawerEntries.add(11)

        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Refreshes the subclass UI each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        setUIState()
    }

    fun setUIStateInGroup() {
        runOnUiThread {
            buttonHandler.setUIStateInGroup()
        }
    }

    protected abstract fun setUIState()

    /**
     * Open so subclasses can extend the logged-out look; the default only forwards to
     * buttonHandler on the UI thread.
     */
    open fun setUIStateLoggedOut() {
        runOnUiThread {
            buttonHandler.setUIStateLoggedOut()
        }
    }

    /**
     * Event delivered when user touches the push to talk view
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Every path below returns false, so the touch is never consumed.
        if (v.id != R.id.btnTalk) {
            Ln.d("Touched something other than button: $v")
            return false
        }
        // With no service there is nothing to talk through, so only the status line changes.
        if (mBoundService == null) {
            Ln.i("No bound service, setting button status to disconnected")
            lblTopStatusLine?.setText(R.string.Disconnected)
            return false
        }
        if (!isLoggedIn) {
            // A logged-out user starts a login by lifting the finger, which gives one attempt per
            // gesture, plus a vibration.
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                setUIStateLoggedOut()
                lblTopStatusLine?.setText(R.string.LoggingIn)
                mnuMainLogin()
                mBoundService?.vibrate(VibrateType.CONNECTED)
            }
            return false
        }
        // Any action, down or up, while locked just pauses and unlocks, so that gesture does not
        // start a new burst.
        if (speechLocked) {
            Ln.i("Pressed button while speech was locked, pausing recording")
            speechLocked = false
            pauseRecording()
            return false
        }
        if (!PTTPrefs.getBoolean(PTTPrefs.PREF_talkCircleTouch)) {
            // The toast appears only on ACTION_DOWN, so each gesture shows it once.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                showToast(R.string.touchToTalkDisabled)
            }
            return false
        }
        // Down starts talking at priority 0; up or cancel both pause, so a cancelled gesture does
        // not leave the microphone open.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            continueRecording(0)
        } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            try {
                pauseRecording()
            } catch (e: IllegalArgumentException) {
                Ln.e(e, "MotionEvent error")
                pauseRecording()
            }
        }
        return false
    }

    /**
     * Logout refreshes the UI and shows the logged-out text on the UI thread.
     */
    override fun onLogout() {
        runOnUiThread {
            Ln.i("onLogout")
            setUIState()
            lblTopStatusLine?.text = getString(R.string.bl_logged_out)
        }
    }

    override fun onJoinGroup(pg: PTTGroup) {
        runOnUiThread {
            Ln.i("onJoinGroup %s", pg.id)
            setUIState()
            lblTopStatusLine?.text = MessageFormat.format(getString(R.string.groupjoined), pg.displayName)
        }
    }

    /**
     * Remote talk start and end only show the message they are given.
     */
    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String, audioSource: AudioSource) {
        runOnUiThread { lblTopStatusLine?.text = message }
    }

    override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, message: String, volume: Int, duration: Long) {
        runOnUiThread { lblTopStatusLine?.text = message }
    }

    /**
     * Login errors are watched once a service connection arrives; NO_ERROR values are ignored.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        PTTService.loginError.launchOnEach(this) { e ->
            if (e == PTTError.NO_ERROR) return@launchOnEach
            Ln.i("OnLoginFailed: $e")
            setUIState()
            // Codes in the listed set show the raw message and open the change-password screen.
            // Any other code shows a formatted failure text and a toast.
            when (e.code) {
                // Errors that need new credentials
                2, 3, 4, 5, 9, 12, 14 -> {
                    lblTopStatusLine?.text = e.localizedErrorMessage
                    startChangePassword()
                }
                else -> {
                    lblTopStatusLine?.text = MessageFormat.format(getString(R.string.loginfailed), e.localizedErrorMessage)
                    showToast(e.localizedErrorMessage)
                }
            }
        }
    }

    /**
     * The checks run in order: not logged in, then no valid speech target, both give the
     * logged-out UI. Only otherwise is the button reset and any exception message shown.
     */
    override fun onAudioDisconnected(e: Exception?) {
        Ln.i(e, "onAudioDisconnected")
        runOnUiThread {
            if (!isLoggedIn) {
                setUIStateLoggedOut()
                return@runOnUiThread
            }
            if (!isValidSpeechTarget) {
                setUIStateLoggedOut()
                return@runOnUiThread
            }
            buttonHandler.onDisconnected()
            if (e != null)
                showInStatusBar(e.localizedMessage ?: e.toString())
        }
    }

    override fun onAudioConnected() {
        Ln.i("onAudioConnected")
        runOnUiThread {
            setUIState()
        }
    }

    /**
     * Only ampl is passed on; timetotal is not used here.
     */
    override fun onMyTalkProgress(timetotal: Long, ampl: Int) {
        if (!showtalkprogress) return
        runOnUiThread {
            buttonHandler.reportSpeechVolume(ampl)
        }
    }

    override fun showInStatusBar(text: String) {
        runOnUiThread {
            lblTopStatusLine?.text = text
        }
    }

    override fun onActiveGroupSet(pg: PTTGroup) {
        runOnUiThread {
            buttonHandler.onActiveGroupSet(pg)
        }
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        // Syncing after super means the toggle matches the drawer state restored from
        // savedInstanceState.
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggles
        mDrawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Let the recorder continue talking.
     */
    override fun continueRecording(priority: Int) {
        // Refuses to talk without a valid speech target, and leaves showtalkprogress unchanged.
        if (!isValidSpeechTarget) {
            Ln.e("Not continuing recording, not logged in or not in a group")
            return
        }
        Ln.i("Asking recording to continue")
        // A null talk target stops here before the button or the service is touched.
        val target = getTalkTarget() ?: return
        buttonHandler.onMeTalking(target)
        mBoundService?.continueTalking(target, priority)
        // Volume display starts only after the service has been asked to continue.
        showtalkprogress = true
    }

    /**
     * Pause the recorder.
     */
    override fun pauseRecording() {
        // Both flags are cleared even when there is no valid target, so a stale lock or progress
        // display cannot outlive the pause.
        speechLocked = false
        showtalkprogress = false
        if (isValidSpeechTarget) {
            buttonHandler.onIdle()
            Ln.i("Asking recording to be put on pause")
            mBoundService?.pauseTalking()
        } else {
            Ln.e("Not pausing recording, not logged in or not in a group")
        }
    }

    /**
     * Stops the service's relogin first, then opens ChangePasswordActivity.
     */
    protected fun startChangePassword() {
        mBoundService?.stopRelogin()
        Ln.i("startChangePassword")
        startActivity(ChangePasswordActivity.newInstance(this))
    }

    /**
     * Maps a clicked row to its entry id and opens the matching screen, then closes the drawer.
     */
    private inner class DrawerItemClickListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // The position indexes the same mDrawerEntries list that the adapter draws.
            val drawerItemNo = mDrawerEntries[position]
            Ln.d("Selected drawer item $position type $drawerItemNo")
            // Divider rows ignore clicks and leave the drawer open.
            if (drawerItemNo == 9) return
            // Choosing the screen already shown only closes the drawer; by default that is entry
            // 1.
            if (drawerItemNo == currentDrawerEntry) {
                Ln.d("Current drawer entry, closing drawer")
                mDrawerLayout.closeDrawer(Gravity.START)
                return
            }
            when (drawerItemNo) {
                // The status row does nothing on click; its spinner handles changes, and the
                // drawer still closes below.
                0 -> {

                }
                1 -> {
                    val intent = Launcher.getGroupsIntent(this@ClassicMainActivity)
                    // CLEAR_TOP reuses an existing groups screen in the task instead of stacking a
                    // new one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
                3 -> {
                    if (PTTPrefs.isDispatcherStyleLandscape(this@ClassicMainActivity)) {
                        startActivity(Intent(this@ClassicMainActivity, TalkHistoryActivityLandscape::class.java))
                    } else {
                        startActivity(TalkHistoryActivity.newInstance(this@ClassicMainActivity))
                    }

                }
                2 -> {
                    startActivity(PTTMapActivity.newInstance(this@ClassicMainActivity, getTalkTarget()))
                }
                5 -> {
                    val b = Bundle()
                    b.putBoolean("broadcast", true)
                    // The domain is trimmed of leading and trailing control and space characters,
                    // then passed with the broadcast flag.
                    val dispatcherDomain = PTTPrefs.getString(PTTPrefs.PREF_authDomain).trim { it <= ' ' }
                    b.putString("domain", dispatcherDomain)
                    startActivity(Intent(this@ClassicMainActivity, newPortraitOrLandscapeActivity(FullScreenGroupActivity::class)).replaceExtras(b))
                }
                4 -> {
                    startCustomWebService()
                }
                7 -> {
                    val pin = PTTPrefs.getSettingsPIN(baseContext)
                    Ln.d("PINDEBUG pin %s", pin)
                    // Without a stored PIN, settings open at once; otherwise the PIN dialog is
                    // shown with the expected PIN.
                    if (pin == null) {
                        startSettings()
                    } else {
                        Ln.i("Show dialog")
                        SettingsPINDialogFragment.newInstance(pin)
                                .show(supportFragmentManager, "PINDialog")
                    }
                }
                8 -> {
                    startActivity(Intent(this@ClassicMainActivity, FeedbackActivity::class.java))
                }
                11 -> {
                    doQuit()
                }
            }
            // Reached after every entry except the divider and the current one.
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Builds a fresh row on every call (convertView is ignored). Rows are chosen by entry id:
     * divider, status or a standard icon-and-text row.
     */
    private inner class DrawerlistAdapter(context: Context, apps: List<Int>) : ArrayAdapter<Int>(context, 0, apps) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val value = mDrawerEntries[position]

            // Entry 9 gets a plain divider view.
            if (value == 9) {
                return layoutInflater.inflate(R.layout.default_list_divider, parent, false)
            }

            // Entry 0 gets the presence row, with its spinner preset from the stored status.
            if (value == 0) {
                val statusLayout = layoutInflater.inflate(R.layout.dnd_status, parent, false)!!
                val statusIcon: ImageView = statusLayout.findViewById(R.id.statusImage)
                val thisActivity = this@ClassicMainActivity
                val statusSpinner = statusLayout.findViewById<Spinner>(R.id.statusSpinner)
                if (statusSpinner != null) {
                    NavigationDrawerFragment.setSpinnerBasedOnStatus(statusSpinner, PTTPrefs.status)
                    statusSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                            // A forced status ignores the selection, so nothing is stored and the
                            // icon does not change.
                            if (PTTPrefs.isForcedStatus) {
                                Ln.e("Not changing forced status")
                                return
                            }
                            // Spinner positions map to presence values. For example, position 2
                            // becomes Unavailable only when the flavor allows it, and Online
                            // otherwise.
                            val presenceStatus = when (position) {
                                0 -> PresenceStatus.Online
                                1 -> PresenceStatus.Busy
                                2 -> {
                                    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.UNAVAILABLE_STATUS))
                                        PresenceStatus.Unavailable
                                    else
                                        PresenceStatus.Online
                                }
                                else -> PresenceStatus.Unknown
                            }
                            // The new status is stored first, then the row icon and tint are
                            // updated to match.
                            PTTPrefs.setStatus(statusSpinner.context, presenceStatus)
                            val statusResourceAndTintFromPresence =
                                    PTTUser.getPresenceResourceAndTint(statusSpinner.context, presenceStatus)
                            val status = statusResourceAndTintFromPresence.first
                            val tint = statusResourceAndTintFromPresence.second
                            statusIcon.setImageResource(status)
                            ImageViewCompat.setImageTintList(statusIcon, tint)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {

                        }
                    }
                }
                // Keeps the latest status spinner so the presence collector in onCreate can update
                // it.
                thisActivity.mStatusSpinner = statusSpinner
                return statusLayout
            }

            // All other ids use the standard row. Ids 5, 8 and 11 set only text, so their image is
            // whatever the layout defines.
            val convertView = layoutInflater.inflate(R.layout.landscape_drawer_list_row, parent, false)
            val aq: AbstractAQuery<*> = AQuery(convertView)
            when (value) {
                1 -> {
                    (aq.id(R.id.image) as AQuery).image(R.drawable.ic_group_black_24dp)
                    (aq.id(R.id.text) as AQuery).text(R.string.Groups)
                }
                2 -> {
                    (aq.id(R.id.image) as AQuery).image(R.drawable.ic_map_black_24dp)
                    (aq.id(R.id.text) as AQuery).text(R.string.Map)
                }
                3 -> {
                    (aq.id(R.id.image) as AQuery).image(R.drawable.ic_history_black_36dp)
                    (aq.id(R.id.text) as AQuery).text(R.string.TalkburstLog)
                }
                4 -> {
                    (aq.id(R.id.image) as AQuery).image(R.drawable.about)
                    (aq.id(R.id.text) as AQuery).text(R.string.CustomWebService)
                }
                8 -> {
                    (aq.id(R.id.text) as AQuery).text(R.string.ReportBug)
                }
                7 -> {
                    (aq.id(R.id.text) as AQuery).text(R.string.Settings)
                    (aq.id(R.id.image) as AQuery).image(R.drawable.ic_settings_black_24dp)
                }
                5 -> {
                    (aq.id(R.id.text) as AQuery).text(R.string.Broadcast)
                }
                11 -> {
                    (aq.id(R.id.text) as AQuery).text(R.string.Quit)
                }
                else -> {
                }
            }
            return convertView
        }
    }

    private fun onActionBarDrawerToggleOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the home button counts, and only while the drawer indicator is enabled; it opens or
        // closes the start drawer.
        if (item != null && item.itemId == android.R.id.home && mDrawerToggle!!.isDrawerIndicatorEnabled) {
            if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START)
            } else {
                mDrawerLayout.openDrawer(Gravity.START)
            }
            return true
        }
        return false
    }

    /**
     * Entry id of the screen this activity represents, used to close the drawer instead of
     * reopening it; defaults to 1 (groups).
     */
    protected open val currentDrawerEntry: Int
        get() = 1

}
