/*
 * Main screen of a push-to-talk client. It shows one of four list fragments (favourites, people,
 * groups, messages) in a single container chosen by the top-row buttons, can swap in a
 * password-change view, and reports login and connection state in a status line. onCreate wires
 * the buttons and subscribes to flows for RTT, people hiding, login errors, own speaking and group
 * joins. setInitialUIState runs on service connection and on resume, and picks either a login,
 * takeover or password screen or the fragment for activeMode. activeMode and the two message
 * counters are shared state: changing them invalidates the options menu, which
 * onPrepareOptionsMenu reads back. In SINGLE group-scan mode only the latest active group stays
 * joined; this is enforced on toggle, on initial state, on join events and on selection.
 */
package com.wt.poclite.ui

import android.graphics.Color
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.wt.poclite.applentiui.ApplentiDrawerActivity
import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.applentiui.FavsFragment
import com.wt.poclite.applentiui.GroupListFragment
import com.wt.poclite.applentiui.ManDownMapActivity
import com.wt.poclite.applentiui.PeopleFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.ConfirmDialogFragment
import com.wt.poclite.fragment.MessagesFragment
import com.wt.poclite.fragment.ReceiveCallAlertDialogFragment
import com.wt.poclite.fragment.SendCallAlertDialogFragment
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.FloatingPTTButton
import com.wt.poclite.service.MandownMessage
import com.wt.poclite.service.PTTError
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTPrefs.AppSettings
import com.wt.poclite.service.PTTPrefs.ScanState
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SosMessage
import com.wt.poclite.service.SqliteHelper
import com.wt.poclite.service.SqliteHelper.GroupMessage
import com.wt.poclite.service.SqliteHelper.Message
import com.wt.poclite.service.SqliteHelper.MissedCallMessage
import com.wt.poclite.service.SqliteHelper.OneToOneMessage
import com.wt.poclite.service.Statistics
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.MainActivityBinding
import com.wt.poclite.ui.databinding.ManagedTakeoverSendBinding

import java.text.MessageFormat

import roboguice.util.Ln

open class MainActivity : ApplentiDrawerActivity(),
  FavsFragment.Callback,
  PeopleFragment.Callback,
  GroupListFragment.Callback,
  ConfirmDialogFragment.Callback,
  MessagesFragment.Callback,
  SendCallAlertDialogFragment.Callback,
  ReceiveCallAlertDialogFragment.Callback {

  /**
   * Lazy, so the layout is inflated on first access rather than at construction; the base class is
   * expected to read it.
   */
  override val binding: MainActivityBinding by lazy {
    MainActivityBinding.inflate(layoutInflater)
  }
  override fun getNavigationDrawerEntry() = 0
  /**
   * Cached total message count; onPrepareOptionsMenu shows the archive item only when it is above
   * zero.
   */
  private var nMessages = 0
  /**
   * Cached unread count; drives the badge and the mark-read menu item.
   */
  private var unreadMessages = 0
  /**
   * Group last chosen through a list context menu; joinNewGroup and leaveGroup act on it and do
   * nothing while it is null.
   */
  private var menuTarget: PTTGroup? = null

  /**
   * Which list is in front; CHANGEPASSWORD has no top-row button and hides both button rows.
   */
  private enum class ViewMode {
    CONTACTS,
    MESSAGES,
    PEOPLE,
    GROUPS,
    CHANGEPASSWORD
  }

  private var activeMode = ViewMode.CONTACTS
  /**
   * Tag lookups like this one must match the tags used in the replace calls below; each returns
   * null once the container has been replaced with another fragment.
   */
  private val favsFragment: FavsFragment?
    get() = supportFragmentManager.findFragmentByTag("FAVSFRAGMENT") as? FavsFragment
  private val peopleFragment: PeopleFragment?
    get() = supportFragmentManager.findFragmentByTag("PEOPLEFRAGMENT") as? PeopleFragment
  private val messagesFragment: MessagesFragment?
    get() = supportFragmentManager.findFragmentByTag("messages") as? MessagesFragment
  private val groupsFragment: GroupListFragment?
    get() = supportFragmentManager.findFragmentByTag("groups") as? GroupListFragment

  override fun getTalkTarget(): TalkTarget? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    Ln.d("onCreate")
    super.onCreate(savedInstanceState)

    // Shows the latest round-trip time as a coloured badge, or hides it when the value is negative
    // or extra data collection is off.
    Statistics.lastRTT.launchOnEach(this) { rtt ->
      val textRTT = findViewById<TextView>(R.id.textRTT) ?: return@launchOnEach
      Ln.d("RTT ${rtt}")
      if (rtt < 0 || !PTTPrefs.getBoolean(PTTPrefs.PREF_enhancedDataCollection))
        textRTT.visibility = View.GONE
      else {
        textRTT.visibility = View.VISIBLE
        // The value is divided by one million to get the milliseconds shown, e.g. 450000000 gives
        // 450 ms, which falls in the yellow band.
        val rttMs = rtt / 1000000
        // Branches are tried in order, so 600 matches the yellow range before the red one; 15000
        // and above show a fixed black label.
        when (rttMs) {
          in 0..300 -> {
            textRTT.setBackgroundColor(Color.GREEN)
            textRTT.setTextColor(Color.BLACK)
            textRTT.text = "$rttMs ms"
          }
          in 301..600 -> {
            textRTT.setBackgroundColor(Color.YELLOW)
            textRTT.setTextColor(Color.BLACK)
            textRTT.text = "$rttMs ms"
          }
          in 600 until 15000 -> {
            textRTT.setBackgroundColor(Color.RED)
            textRTT.setTextColor(Color.WHITE)
            textRTT.text = "$rttMs ms"
          }
          else -> {
            textRTT.setBackgroundColor(Color.BLACK)
            textRTT.setTextColor(Color.WHITE)
            textRTT.text = "15000+ ms"
          }
        }
      }
    }

    binding.messagesButton.setOnClickListener { showMessagesFragment() }
    binding.groupsButton.setOnClickListener { showGroupsFragment() }
    binding.contactsButton.apply {
      setOnClickListener { showContactsFragment() }
      visibility = if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_CONTACTS)) View.GONE else View.VISIBLE
    }
    binding.peopleButton.setOnClickListener { showPeopleFragment() }

    binding.groupScanButton.apply {
      if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.GROUP_SCAN)) {
        visibility = View.GONE
        return@apply
      }
      // The button's tag holds the current ScanState and is kept equal to PTTPrefs.groupScan, so
      // each click flips both together.
      tag = PTTPrefs.groupScan
      setImageResource(
        when (tag as ScanState) {
          ScanState.MULTI -> PTTPrefs.getResourceId(R.attr.ic_threedots, context)
          ScanState.SINGLE -> PTTPrefs.getResourceId(R.attr.ic_centerdot, context)
        }
      )
      setOnClickListener { view ->
        Ln.d("Toggle group scan")
        when (tag as ScanState) {
          ScanState.MULTI -> {
            tag = ScanState.SINGLE
            PTTPrefs.groupScan = tag as ScanState
            setImageResource(PTTPrefs.getResourceId(R.attr.ic_centerdot, context))
            showToast(R.string.GroupScanSingle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              view.tooltipText = getString(R.string.GroupScanSingle)
            }
            // Going to SINGLE drops every joined group except the last active one.
            leaveGroupsExceptLastActive()
          }
          ScanState.SINGLE -> {
            tag = ScanState.MULTI
            PTTPrefs.groupScan = tag as ScanState
            setImageResource(PTTPrefs.getResourceId(R.attr.ic_threedots, context))
            showToast(R.string.GroupScanMulti)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              view.tooltipText = getString(R.string.GroupScanMulti)
            }
            // Going to MULTI asks the service to join every group again; nothing happens if no
            // service is bound.
            mBoundService?.joinAllGroups()
          }
        }
      }
    }

    // If people are hidden while the people view is in front, the groups view takes its place so
    // no hidden list stays on screen.
    PTTPrefs.hidePeople.launchOnEach(this) { hidePeople ->
      binding.peopleButton.visibility = if (hidePeople) View.GONE else View.VISIBLE
      if (hidePeople && activeMode == ViewMode.PEOPLE) showGroupsFragment()
    }

    PTTService.loginError.launchOnEach(this) { loginError ->
      if (loginError == PTTError.NO_ERROR)
        // NO_ERROR is also emitted, so it is skipped to keep the current status line.
        return@launchOnEach

      Ln.i("loginError: " + loginError.localizedErrorMessage)
      // Clears any earlier status or takeover view before the branch for this code shows its own.
      hideLoginState()
      // Codes 2 to 5, 10 to 12 and 14 lead to the password screen, and code 9 to managed takeover.
      // Any other code shows a waiting-for-network message.
      when (loginError.code) {
        2, 3, 4, 5, 10, 11 ->
          showChangePasswordFragment(ChangePasswordFragment.newArgs(loginError))

        9 -> {
          binding.loginState.apply {
            text = loginError.localizedErrorMessage
            visibility = View.VISIBLE
          }
          showManagedTakeover(binding.managedTakeover)
        }

        12, 14 ->
          showChangePasswordFragment(ChangePasswordFragment.newArgs(loginError))

        else -> binding.loginState.apply {
          text = MessageFormat.format(getString(R.string.loginfailed),
            getString(R.string.WaitingForNetwork))
          visibility = View.VISIBLE
        }
      }
    }

    // The speaking and join-group listeners below are registered whether or not contacts are
    // shown.
    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_CONTACTS)) {
      // Without contacts, always start in the people or groups view
      if (PTTPrefs.hidePeople.value)
        // setViewMode only sets the title, buttons and menu here; the fragment itself is shown
        // later by setInitialUIState.
        setViewMode(ViewMode.GROUPS)
      else
        setViewMode(ViewMode.PEOPLE)
    } else setViewMode(ViewMode.CONTACTS)

    // Forwards own talk start and end to the favourites list, if it exists.
    PTTListeners.meSpeakingEvent.launchOnEach(this) { isMeSpeaking ->
      if (isMeSpeaking) favsFragment?.onMeStartTalk() else favsFragment?.onMeEndTalk()
    }

    PTTListeners.joinGroup.launchOnEach(this) { group ->
      if (PTTPrefs.groupScan == ScanState.SINGLE && group.id != PTTPrefs.latestActiveGroup)
        mBoundService?.leaveGroup(group.id)
    }
  }

  override fun onStart() {
    // The flag is set before super so the show methods already see it during the lifecycle
    // callbacks.
    isStopped = false
    super.onStart()
  }

  override fun onStop() {
    // Once stopped, the show methods return early and no fragment transactions are started.
    isStopped = true
    super.onStop()
  }

  /**
   * Keeps at most one non-emergency group joined. Joined [A,B,C] with last active B leaves A and
   * C; if the last active group is D (not joined), the list is unchanged, so all but the last
   * entry are left and only C stays.
   */
  private fun leaveGroupsExceptLastActive() {
    val lastActiveGroup = PTTPrefs.latestActiveGroup
    val groups = ContactList.getJoinedNonEmergencyGroups()
    Ln.i("Last active group: ${lastActiveGroup} among ${groups.map { it.id }}")
    // Nothing to leave with zero or one joined group.
    if (groups.size <= 1)
      return
    val remaining = groups.filter { g -> g.id != lastActiveGroup }
    if (remaining.size == groups.size)
      remaining.take(remaining.size - 1).map { group ->
        Ln.d("Leaving group $group")
        mBoundService?.leaveGroup(group.id)
      }
    else
      remaining.map { group ->
        Ln.d("Leaving group $group")
        mBoundService?.leaveGroup(group.id)
      }
  }

  /**
   * Gives the selected button the chosen background from the action bar theme and resets the
   * others to the default selector; every top-row button gets the same density-scaled horizontal
   * padding, e.g. 8 px at density 1.0 or 24 px at 3.0.
   */
  private fun setButtons(selectedButton: Int) {
    val buttonPadding = (8 * AppSettings.density).toInt()
    val resId = PTTPrefs.getResourceId(R.attr.imageButtonChosenBackground, supportActionBar!!.themedContext)
    findViewById<ImageButton>(selectedButton)?.setBackgroundResource(resId)

    for (buttonId in TOPROW_BUTTONS) {
      val btn = findViewById<ImageButton>(buttonId)
      if (buttonId != selectedButton) {
        btn.setBackgroundResource(R.drawable.imagebutton_selector)
      }
      btn.setPadding(buttonPadding, 0, buttonPadding, 0)
    }
  }

  /**
   * Reuses the existing favourites fragment if the tag lookup finds it, otherwise replaces the
   * container with a new one; commitAllowingStateLoss lets the commit go through even after state
   * is saved.
   */
  private fun showContactsFragment() {
    if (isStopped) {
      return
    }

    binding.topRow.visibility = View.VISIBLE
    binding.buttons.visibility = View.VISIBLE

    setViewMode(ViewMode.CONTACTS)

    val fav = favsFragment
    if (fav == null) {
      Ln.d("Making new favs")
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, FavsFragment.newInstance(), "FAVSFRAGMENT")
        .commitAllowingStateLoss()
    } else {
      Ln.d("Showing favs")
      supportFragmentManager
        .beginTransaction()
        .show(fav)
        .commitAllowingStateLoss()
    }

    // Highlights the favourites button again after the transaction; setViewMode above already did
    // the same.
    setButtons(R.id.contactsButton)
  }

  /**
   * Same create-or-show pattern as the favourites view, using the "groups" tag.
   */
  private fun showGroupsFragment() {
    if (isStopped) {
      return
    }

    binding.topRow.visibility = View.VISIBLE
    binding.buttons.visibility = View.VISIBLE

    var fragment = groupsFragment
    if (fragment == null) {
      fragment = GroupListFragment.newInstance()
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, fragment, "groups")
        .commitAllowingStateLoss()
    } else {
      supportFragmentManager
        .beginTransaction()
        .show(fragment)
        .commitAllowingStateLoss()
    }

    setViewMode(ViewMode.GROUPS)
  }

  /**
   * Recounts total and unread messages and refreshes the menu only when either count changed, e.g.
   * going from (3,1) to (3,0) hides the mark-read item.
   */
  private fun updateUnreadMessages(messages: List<Message>) {
    val oldSnapshot = Pair(nMessages, unreadMessages)
    nMessages = messages.size
    unreadMessages = messages.count { !it.isRead }
    if (oldSnapshot != Pair(nMessages, unreadMessages)) invalidateOptionsMenu()

    Ln.d("Unread messages: $unreadMessages/$nMessages")

    if (unreadMessages > 0) {
      binding.nUnreadMessages.apply {
        text = unreadMessages.toString()
        visibility = View.VISIBLE
      }
    } else {
      binding.nUnreadMessages.visibility = View.GONE
    }
  }

  /**
   * Inflates the main menu; which items are visible is decided in onPrepareOptionsMenu.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.applenti_mainmenu, menu)
    return true
  }

  /**
   * Runs after each invalidateOptionsMenu, so item visibility follows the current counters and the
   * debug setting.
   */
  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    FloatingPTTButton.prepareMenu(menu)

    // The QR scan item is always hidden on this screen.
    val qrscanItem = menu.findItem(R.id.mnuMainQRScan)
    if (qrscanItem != null) {
      qrscanItem.isVisible = false
    }

    val archiveItem = menu.findItem(R.id.mnuArchiveMessages)
    if (archiveItem != null) {
      archiveItem.isVisible = nMessages > 0
    }

    val markReadItem = menu.findItem(R.id.mnuMarkMessagesRead)
    if (markReadItem != null) {
      markReadItem.isVisible = unreadMessages > 0
    }

    val nfcTestItem = menu.findItem(R.id.mnuNfcTest)
    // NFC test, clear-emergency and location-debug items appear only in debug builds.
    nfcTestItem?.isVisible = AppSettings.isDebug

    menu.findItem(R.id.mnuClearEmergency)?.isVisible = AppSettings.isDebug
    menu.findItem(R.id.mnuLocationDebugTest)?.isVisible = AppSettings.isDebug

    return super.onPrepareOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    Ln.d("Clicked item " + resources.getResourceName(item.itemId))
    when (item.itemId) {
      R.id.mnuHideFloatingPTTButton -> {
        hideFloatingPTTButton()
      }

      // The intent is null when there is no group to start an emergency call in, and a toast is
      // shown instead.
      R.id.mnuStartEmergencyCall -> {
        val intent = EmergencyGroupStartActivity.newInstance(this)
        if (intent != null) startActivity(intent) else showToast(R.string.NoGroup)
      }

      R.id.mnuLocationDebugTest -> {
        mBoundService?.locationer?.sendAbsurdLocation()
      }

      R.id.menuAddFloatingButton -> {
        addFloatingButton()
      }

      R.id.mnuArchiveMessages -> {
        // After removing or marking messages, onUpdateMessages reloads the list and counters so
        // the badge and menu match the database.
        SqliteHelper.removeAll()
        onUpdateMessages()
      }

      R.id.mnuMarkMessagesRead -> {
        SqliteHelper.markMessagesRead()
        onUpdateMessages()
      }

      // The home button opens the navigation drawer.
      android.R.id.home -> {
        openDrawer()
      }

      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
    // Every handled item reports the event as consumed; unhandled ones go to the base class.
    return true
  }

  /**
   * Called from onServiceConnected and onResume; without a bound service it does nothing, so the
   * later of the two calls does the work.
   */
  private fun setInitialUIState() {
    // service should be connected
    val service = mBoundService ?: return

    // Any one-to-one session is stopped whenever the main screen comes up.
    service.oneToOneModel.stopOneToOneMode()

    if (PTTPrefs.groupScan == ScanState.SINGLE) {
      leaveGroupsExceptLastActive()
    }

    // When logged out, exactly one of takeover, password screen, finishing, login progress or
    // logged-out text is chosen, and no list fragment is shown.
    if (!isLoggedIn) {
      if (PTTService.loginError.value.code == PTTError.MANAGED_TAKEOVER_ERROR) {
        Ln.i("Managed takeover")
        showManagedTakeover(binding.managedTakeover)
      } else {
        binding.managedTakeover.rootView.visibility = View.GONE
        if (service.isBadAccount) {
          Ln.i("No credentials, setting state change password")
          showChangePasswordFragment(ChangePasswordFragment.newArgs(PTTService.loginError.value))
        } else if (service.isPasswordReset) {
          Ln.i("Password reset")
          // After a password reset the activity is closed.
          finish()
        } else if (service.isLoggingIn) {
          onLoginProgress()
        } else {
          Ln.i("Good account but still logged out, hopefully we're trying to login again?")
          onLogout()
        }
      }
      return
    }
    hideLoginState()
    // Stores the current group's talk target as the saved one; with no current group null is
    // passed.
    mBoundService?.setSavedTalkTarget(mBoundService?.currentGroup?.talkTarget)

    when (activeMode) {
      ViewMode.CONTACTS -> {
        showContactsFragment()
        updateUnreadMessages()
      }

      ViewMode.PEOPLE -> {
        showPeopleFragment()
        updateUnreadMessages()
      }

      ViewMode.GROUPS -> {
        showGroupsFragment()
        updateUnreadMessages()
      }

      ViewMode.MESSAGES -> {
        showMessagesFragment()
      }

      else -> {
        Ln.e("Unknown view mode $activeMode")
        showDefaultFragment()
      }
    }
  }

  /**
   * Records the mode, refreshes the menu, then highlights the matching button and sets the title;
   * it does not create or show fragments.
   */
  private fun setViewMode(mode: ViewMode) {
    activeMode = mode
    invalidateOptionsMenu()
    Ln.d("setViewMode " + mode)

    when (mode) {
      ViewMode.CONTACTS -> {
        setButtons(R.id.contactsButton)
        findViewById<TextView>(R.id.titleLabel).setText(R.string.Favs)
      }

      ViewMode.PEOPLE -> {
        setButtons(R.id.peopleButton)
        findViewById<TextView>(R.id.titleLabel).setText(R.string.Contacts)
      }

      ViewMode.GROUPS -> {
        setButtons(R.id.groupsButton)
        findViewById<TextView>(R.id.titleLabel).setText(R.string.Groups)
      }

      ViewMode.MESSAGES -> {
        setButtons(R.id.messagesButton)
        findViewById<TextView>(R.id.titleLabel).setText(R.string.Messages)
      }

      ViewMode.CHANGEPASSWORD -> {
        binding.buttons.visibility = View.GONE
        binding.topRow.visibility = View.GONE
      }
    }
  }

  /**
   * Hides both button rows and replaces the container with an empty fragment, so every tag lookup
   * returns null and the next show call builds a fresh fragment.
   */
  override fun showManagedTakeover(mtBinding: ManagedTakeoverSendBinding) {
    super.showManagedTakeover(mtBinding)
    binding.buttons.visibility = View.GONE
    binding.topRow.visibility = View.GONE
    supportFragmentManager
      .beginTransaction()
      .replace(R.id.container, Fragment(), "dummy")
      .commitAllowingStateLoss()
  }

  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    super.onServiceConnected(name, service)
    setInitialUIState()
    Ln.d("onServiceConnected")
  }

  override fun onResume() {
    Ln.d("onResume")
    super.onResume()
    setInitialUIState()
    updateUnreadMessages()
  }

  /**
   * Skipped while stopped; otherwise the base class shows the form and the mode switch hides the
   * top rows.
   */
  override fun showChangePasswordFragment(args: Bundle) {
    Ln.d("showChangePassword")
    if (isStopped) return
    super.showChangePasswordFragment(args)
    setViewMode(ViewMode.CHANGEPASSWORD)
  }

  override fun showInStatusBar(text: String) {
    Ln.d("ShowInStatusBar " + text)
  }

  /**
   * Wrapped in runOnUiThread so it can be called off the main thread; on the main thread it runs
   * at once.
   */
  private fun hideLoginState() {
    runOnUiThread {
      binding.managedTakeover.rootView.visibility = View.GONE
      binding.loginState.apply {
        text = ""
        visibility = View.GONE
      }
    }
  }

  /**
   * Brings back the default list and clears the status line before the base class handles the
   * login.
   */
  override fun onLogin() {
    Ln.d("onLogin")
    showDefaultFragment()
    hideLoginState()
    super.onLogin()
  }

  override fun onLoginProgress() {
    Ln.i("onLoginProgress")
    // Does nothing unless the service reports a login in progress; a missing service counts as not
    // logging in.
    if (mBoundService?.isLoggingIn != true)
      return

    runOnUiThread {
      binding.managedTakeover.rootView.visibility = View.GONE
      binding.loginState.apply {
        setText(R.string.LoggingIn)
        visibility = View.VISIBLE
      }
    }
  }

  /**
   * Shows a disconnected notice; onAudioConnected clears it again.
   */
  override fun onAudioDisconnected(e: Exception?) {
    runOnUiThread {
      binding.loginState.apply {
        setText(R.string.Disconnected)
        visibility = View.VISIBLE
      }
    }
  }

  override fun onAudioConnected() {
    hideLoginState()
  }

  override fun onLogout() {
    runOnUiThread {
      // When location is forced and location is explicitly disabled, a location alert replaces the
      // logged-out text; a null value is treated like enabled.
      if (PTTPrefs.isLocationForced(this)) {
        val locationEnabled = AppSettings.locationEnabled.value

        Ln.i("Force location on and location enabled? " + locationEnabled)

        if (locationEnabled == false) {
          binding.loginState.apply {
            setText(R.string.locationalert)
            visibility = View.VISIBLE
          }

          if (PTTPrefs.getLocationApi(this) == PTTPrefs.LocationApi.GOOGLE) {
            // For the Google location API, Play services are checked and, if unavailable, the
            // library's error dialog is shown when one exists.
            val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            if (result != ConnectionResult.SUCCESS) {
              Ln.e("Google api error, Connectionresult " + result)
              val dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 4)
              dialog?.show()
            }
          }
          return@runOnUiThread
        }
      }

      binding.loginState.apply {
        setText(R.string.LoggedOut)
        visibility = View.VISIBLE
      }
    }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Back is always consumed: it closes the drawer or returns to the default list, and during
    // password change it does nothing, so back never finishes this activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (isDrawerOpen) {
        closeDrawer()
      } else {
        if (activeMode != ViewMode.CHANGEPASSWORD) {
          Ln.d("Pressed back, going back to default fragment")
          showDefaultFragment()
        }
      }
      return true
    }

    return super.onKeyDown(keyCode, event)
  }

  /**
   * The default list is groups when contacts are hidden and favourites otherwise.
   */
  private fun showDefaultFragment() {
    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_CONTACTS))
      showGroupsFragment()
    else
      showContactsFragment()
  }

  /**
   * Users start a one-to-one request; joined groups open directly; unjoined groups open only in
   * SINGLE scan mode, where onGroupSelected makes them the latest active group.
   */
  override fun onItemSelected(item: Messageable) {
    Ln.d("Selected item " + item)
    when (item) {
      is PTTUser -> onUserSelected(item)

      is PTTGroup -> when {
        item.isJoined -> onGroupSelected(item)
        PTTPrefs.groupScan == ScanState.SINGLE -> {
          Ln.d("Group not joined but scanmode single, let's start and join it")
          onGroupSelected(item)
        }
        else -> {
          Ln.d("Scanmode multi")
          showToast(R.string.GroupNotJoined)
        }
      }
    }
  }

  override fun showCallHistory(item: Messageable) {
    Launcher.showCallHistory(this, item)
  }

  /**
   * Both act on the group saved by onMenuTargetGroupSelected, which must be called first.
   */
  override fun joinNewGroup() {
    menuTarget?.let { mBoundService?.joinNewGroup(it.id) }
  }

  override fun leaveGroup() {
    menuTarget?.let { mBoundService?.leaveGroup(it.id) }
  }

  /**
   * Same create-or-show pattern with the "PEOPLEFRAGMENT" tag; refresh runs after each show so the
   * list is current.
   */
  private fun showPeopleFragment() {
    if (isStopped) {
      return
    }

    var fragment = peopleFragment

    if (fragment == null) {
      fragment = PeopleFragment.newInstance(getString(R.string.NoContacts), PTTPrefs.myUserID)
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, fragment, "PEOPLEFRAGMENT")
        .commitAllowingStateLoss()
    } else {
      supportFragmentManager
        .beginTransaction()
        .show(fragment)
        .commitAllowingStateLoss()
    }

    setViewMode(ViewMode.PEOPLE)
    fragment.refresh()
  }

  override fun onUserSelected(selecteduser: PTTUser) {
    Ln.d("onUserSelected " + selecteduser)
    startOneToOneModeRequest(selecteduser)
  }

  override fun sendCallalert(uid: String, message: String) {
    mBoundService?.sendCallAlert(uid, message)
  }

  override fun showSendCallalert(uid: String) {
    SendCallAlertDialogFragment.newInstance(uid).show(supportFragmentManager, "sendCallAlert")
  }

  /**
   * The new instance is passed on directly because a commitAllowingStateLoss transaction runs
   * later, so the tag lookup could still miss it at this point.
   */
  private fun showMessagesFragment() {
    if (isStopped) {
      return
    }

    var fragment = messagesFragment
    if (fragment == null) {
      fragment = MessagesFragment.newInstance()
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, fragment, "messages")
        .commitAllowingStateLoss()
    } else {
      supportFragmentManager
        .beginTransaction()
        .show(fragment)
        .commitAllowingStateLoss()
    }

    onUpdateMessages(fragment)
    setViewMode(ViewMode.MESSAGES)
  }

  private fun updateUnreadMessages() {
    updateUnreadMessages(SqliteHelper.messages)
  }

  override fun onUpdateMessages() {
    onUpdateMessages(messagesFragment)
  }

  /**
   * Messages are read from the database on the calling thread; only the fragment update and the
   * counters run on the UI thread. A null fragment updates just the counters.
   */
  private fun onUpdateMessages(fragment: MessagesFragment?) {
    val items = SqliteHelper.messages
    runOnUiThread {
      fragment?.updateMessages(items)
      updateUnreadMessages(items)
    }
  }

  /**
   * In SINGLE mode the previously active group is left if it differs and is still joined, then
   * this group becomes the latest active one, e.g. switching A to B leaves A and stores B.
   */
  private fun onGroupSelected(group: PTTGroup) {
    Ln.d("Selected group " + group)

    if (PTTPrefs.groupScan == ScanState.SINGLE) {
      val latestActiveGroup = ContactList.getGroup(PTTPrefs.latestActiveGroup)
      if (latestActiveGroup != null && latestActiveGroup != group && latestActiveGroup.isJoined) {
        Ln.d("Single scan on and switching group $latestActiveGroup -> $group")
        mBoundService?.leaveGroup(latestActiveGroup.id)
      }
      PTTPrefs.latestActiveGroup = group.id
    }

    startActivity(group.getGroupIntent(this))
  }

  /**
   * Stores the group for later joinNewGroup or leaveGroup calls.
   */
  override fun onMenuTargetGroupSelected(menuTarget: PTTGroup) {
    this.menuTarget = menuTarget
  }

  /**
   * A remote talk in a group makes that group active, plays the reception tone and opens its
   * background screen; without a group it starts a one-to-one request, encrypted when the audio
   * source is end-to-end encrypted.
   */
  override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String, audioSource: AudioSource) {
    Ln.d("onRemoteStartTalk " + group + " " + user + " " + message + " " + audioSource)
    if (group != null) {
      Ln.d("BGDEBUG starting background group $group")
      runOnUiThread {
        mBoundService?.setActiveGroup(group, audioSource)
        mBoundService?.play(R.raw.beginreception_s16)
        startActivity(group.getBackgroundGroupIntent(this, audioSource))
      }
    } else {
      runOnUiThread {
        if (audioSource.e2ee) {
          startEncryptedOneToOneModeRequest(user.uid)
        } else {
          startOneToOneModeRequest(user.uid)
        }
      }
    }
  }

  /**
   * Each message type opens its own screen and first marks or removes its database entry, so the
   * list shows it as handled on return.
   */
  override fun onMessageSelected(message: Message) {
    if (message is MandownMessage) {
      Ln.d("MANDEBUG mandown message clicked")
      SqliteHelper.markMandownRead(message.fromuser)
      startActivity(ManDownMapActivity.newIntent(this, message))
    } else if (message is SosMessage) {
      Ln.d("SOSDEBUG sos message clicked")
      SqliteHelper.markSosRead(message.fromuser)
      startActivity(ManDownMapActivity.newIntent(this, message))
    } else if (message is OneToOneMessage) {
      SqliteHelper.removeOneToOneMsg(message.fromuser)
      startActivity(Launcher.getOneToOneChatIntent(message.fromuser, this))
    } else if (message is GroupMessage) {
      val group = ContactList.getGroup(message.groupid)
      // A group message for an unknown group shows a toast and leaves the message in place.
      if (group == null) {
        showToast(R.string.NoGroup)
        return
      }
      SqliteHelper.removeGroupMsg(message.groupid)
      startActivity(group.getGroupIntent(this, true))
    } else if (message is MissedCallMessage) {
      // Click missedcall
      SqliteHelper.markMissedCallRead(message.time)
      when (message.type) {
        "1-1" -> {
          // Returns an existing or new user for the sender; unavailable users get a toast and no
          // call.
          val user = ContactList.getOrCreateUser(this, message.fromuser)
          if (!user.isAvailable) {
            showToast(R.string.UserNotAvailable)
            return
          }
          startOneToOneModeRequest(user)
          SqliteHelper.removeMissedCall(message.time)
        }

        "call" -> {
          val user = ContactList.getOrCreateUser(this, message.fromuser)
          if (!user.isAvailable) {
            showToast(R.string.UserNotAvailable)
            return
          }

          SqliteHelper.removeMissedCall(message.time)
          startActivity(user.getFullDuplexCallInitIntent(this))
        }

        "group" -> {
          val group = ContactList.getGroup(message.groupid)
          if (group == null) {
            showToast(R.string.NoGroup)
            return
          }
          SqliteHelper.removeMissedCall(message.time)
          startActivity(group.getGroupIntent(this))
        }

        else -> {
          Ln.e("Unknown item pressed")
        }
      }
      Ln.d("Selected missed call")
    }
  }

  /**
   * Only reloads the message list and counters on the UI thread.
   */
  override fun showOneToOneMessagePopup(user: PTTUser, msg: String) {
    runOnUiThread { onUpdateMessages() }
  }

  override fun confirmDialogConfirm(id: String) {
    Ln.d("confirmDialogConfirm " + id)
  }

  /**
   * Empty string when no service is bound or there is no current group.
   */
  override fun getCurrentGroup(): String = mBoundService?.currentGroup?.id ?: ""
  override fun canHandleCallAlert(): Boolean {
    return true
  }

  companion object {
    /**
     * Top-row buttons reset by setButtons; each mode's button must be listed here so its highlight
     * is cleared when another mode is chosen.
     */
    private val TOPROW_BUTTONS = intArrayOf(R.id.contactsButton, R.id.peopleButton, R.id.groupsButton, R.id.messagesButton)
  }
}
