/*
 * Builds the side navigation drawer: a presence-status spinner, the user's nickname and a list of
 * actions whose entries depend on PTTPrefs and flavor settings. The host activity must implement
 * NavigationDrawerCallbacks and call setUp with its DrawerLayout. Only then do the drawer toggle,
 * open/close and option-menu handling work, because mDrawerToggle is lateinit and the container
 * view is only known after setUp. Drawer rows carry fixed entry codes (the companion constants),
 * not positions. loadDrawerEntry turns a tapped position back into its code before acting. Status
 * flows both ways: the spinner writes PTTPrefs, and the presenceStatus flow moves the spinner
 * back.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.core.widget.ImageViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.AboutActivity
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.FeedbackActivity
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FullScreenGroupActivity
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.PTTMapActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkHistoryActivity

import fi.wt.media.PresenceStatus

import roboguice.util.Ln

class NavigationDrawerFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached reach no host.
     */
    private var mCallbacks: NavigationDrawerCallbacks? = null

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    /**
     * Null until setUp runs; isDrawerOpen, openDrawer and closeDrawer quietly do nothing while it
     * is null.
     */
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerListView: ListView? = null
    /**
     * The drawer's own container view, looked up by the id given to setUp; DrawerLayout opens and
     * closes drawers by this view.
     */
    private var mFragmentContainerView: View? = null
    /**
     * Ordered entry codes shown in the list; index in this list equals list position. The adapter
     * is built over this same list, so populateDrawerEntries edits it in place and then only has
     * to notify the adapter.
     */
    val mDrawerEntries: MutableList<Int> = mutableListOf()

    /**
     * Saved in onSaveInstanceState and restored in onCreate.
     */
    private var mCurrentSelectedPosition = 0

    private var listAdapter: DrawerlistAdapter? = null

    /**
     * False when setUp has not supplied the layout or container yet.
     */
    val isDrawerOpen: Boolean
        get() = mFragmentContainerView?.let { mDrawerLayout?.isDrawerOpen(it) } ?: false

    private val supportActionBar: ActionBar?
        get() = (activity as? AppCompatActivity)?.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The global actions of onCreateOptionsMenu join the action bar while the drawer is open.
        setHasOptionsMenu(true)
        // Entries must exist before the adapter is created over mDrawerEntries.
        populateDrawerEntries()
        listAdapter = DrawerlistAdapter(requireActivity(), mDrawerEntries)
        mCurrentSelectedPosition = savedInstanceState?.getInt(STATE_SELECTED_POSITION) ?: 0
        // Runs before any view exists, so mDrawerListView is still null and closeDrawer has no
        // container yet; only the host callback, already set by onAttach, takes effect here.
        selectItem(mCurrentSelectedPosition)

    }

    /**
     * Does nothing when the view is not created or the layout has no status spinner.
     */
    fun requestSpinnerFocus() {
        view?.findViewById<Spinner>(R.id.statusSpinner)?.let {
            Ln.d("requesting focus")
            it.requestFocus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val myView: View
        // The layout variant depends on whether the flavor offers an Unavailable status, which
        // decides how many spinner items exist.
        myView = if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.UNAVAILABLE_STATUS)) {
            inflater.inflate(
                R.layout.drawer_fragment, container,
                false
            )
        } else {
            inflater.inflate(
                R.layout.drawer_fragment_without_unavailable,
                container,
                false
            )
        }
        val statusSpinner = myView.findViewById<Spinner>(R.id.statusSpinner)
        val statusImage = myView.findViewById<ImageView>(R.id.statusImage)
        statusSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?, position: Int,
                id: Long,
            ) {
                Ln.d("STATUSDEBUG Selected item " + position + " status " +
                        PTTPrefs.status)
                // A forced status is never overwritten from the spinner; the status image is also
                // left unchanged in that case.
                if (PTTPrefs.isForcedStatus) {
                    Ln.e("Not changing forced status")
                    return
                }
                // Spinner positions map to statuses: 0 Online, 1 Busy, 2 Unavailable. Without the
                // Unavailable feature, position 2 falls back to Online. setSpinnerBasedOnStatus in
                // the companion applies the reverse mapping.
                val status = when (position) {
                    1 -> PresenceStatus.Busy
                    2 -> {
                        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.UNAVAILABLE_STATUS)) {
                            PresenceStatus.Unavailable
                        } else {
                            PresenceStatus.Online
                        }
                    }

                    else -> PresenceStatus.Online
                }
                // Stores the status first, then shows the icon and tint that PTTUser gives for
                // that same status.
                PTTPrefs.setStatus(requireContext(), status)
                val (imageResource, tint) = PTTUser.getPresenceResourceAndTint(
                    requireContext(),
                    status
                )
                statusImage.setImageResource(imageResource)
                ImageViewCompat.setImageTintList(statusImage, tint)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Taps go through selectItem, which records the position, checks the row, closes the
        // drawer and tells the host.
        mDrawerListView = myView.findViewById<ListView>(android.R.id.list).also {
            it.onItemClickListener = OnItemClickListener { _, _, position, _ ->
                selectItem(position)
            }
            it.adapter = (listAdapter)
        }
        val nicknameTextView = myView.findViewById<TextView>(R.id.topNickname)
        // Safe-call because not every layout variant is assumed to contain the nickname view.
        nicknameTextView?.text = PTTPrefs.AppSettings.nickname
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // For each emitted presence status, moves the spinner to match, so changes made elsewhere
        // show here.
        PTTPrefs.presenceStatus.launchOnEach(this) {
            Ln.d("status $it")
            val spinner = view.findViewById<Spinner>(R.id.statusSpinner) ?: return@launchOnEach
            Companion.setSpinnerBasedOnStatus(spinner, it.status)
        }
    }


    /**
     * Must be called after the fragment is attached, since it uses requireActivity. It must also
     * run before onConfigurationChanged or onOptionsItemSelected, which use the lateinit
     * mDrawerToggle.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout) {
        mFragmentContainerView = requireActivity().findViewById(fragmentId)
        mDrawerLayout = drawerLayout
        mDrawerLayout?.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        mDrawerToggle = object : ActionBarDrawerToggle(
            activity,
            mDrawerLayout,
            R.string.drawer_open,
            R.string.drawer_close,
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // Drawer events can arrive after the fragment is removed; without this check it
                // would touch an activity it no longer belongs to.
                if (!isAdded) {
                    return
                }
                // Rebuilds the options menu so onCreateOptionsMenu can add or drop the global
                // actions for the new drawer state.
                activity?.invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                if (!isAdded) {
                    return
                }
                activity?.invalidateOptionsMenu()
            }
        }
        // Posted so the toggle indicator syncs after the layout pass, when the drawer's restored
        // open state is known.
        mDrawerLayout?.post { mDrawerToggle.syncState() }
        mDrawerLayout?.addDrawerListener(mDrawerToggle)
    }

    /**
     * Order matters: the position is recorded first so it is saved even when the list view or
     * callbacks are not yet present.
     */
    private fun selectItem(position: Int) {
        mCurrentSelectedPosition = position
        mDrawerListView?.setItemChecked(position, true)
        closeDrawer()
        mCallbacks?.onNavigationDrawerItemSelected(position)
    }

    fun openDrawer() {
        mFragmentContainerView?.let { mDrawerLayout?.openDrawer(it) }
    }

    fun closeDrawer() {
        mFragmentContainerView?.let { mDrawerLayout?.closeDrawer(it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity is the only supported callback receiver; a host without the
            // interface fails here with a clearer message.
            mCallbacks = context as NavigationDrawerCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement NavigationDrawerCallbacks.")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mCallbacks = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen) {
            inflater.inflate(R.menu.global, menu)
            menu.findItem(R.id.about)?.let {
                it.isVisible = !FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LOGO_AND_COPYRIGHT)
            }
            showGlobalContextActionBar()
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home/up press that opens or closes the drawer before any other
        // item is checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        if (item.itemId == R.id.about) {
            Ln.d("about selected")
            activity?.let { it.startActivity(Intent(it, AboutActivity::class.java)) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Implemented by the host activity to react to a drawer position being chosen.
     */
    interface NavigationDrawerCallbacks {
        fun onNavigationDrawerItemSelected(position: Int)
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private fun showGlobalContextActionBar() {
        // Switches the action bar to the app-wide title and a fixed subtitle while the drawer is
        // open.
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            subtitle = "5.16.2"
            setTitle(R.string.app_name)
        }
    }

    /**
     * Rebuilds the entry codes from current prefs in a fixed order: Map, Recordings, Settings,
     * Feedback, Quit, Broadcast, skipping disabled ones. Example: map disabled, recordings on,
     * quit hidden, not a dispatcher gives [2, 6, 7], so position 0 means Recordings.
     */
    private fun populateDrawerEntries() {
        mDrawerEntries.clear()
        with(PTTPrefs) {
            if (!this.isMapDisabled) {
                mDrawerEntries.add(DRAWER_ENTRY_MAP)
            }
            if (!this.isRecordingDisabled) {
                mDrawerEntries.add(DRAWER_ENTRY_RECORDINGS)
            }
            mDrawerEntries.apply {
                add(DRAWER_ENTRY_SETTINGS)
                add(DRAWER_ENTRY_FEEDBACK)
                if (!FlavorConfigBase.getHideQuit()) {
                    add(DRAWER_ENTRY_QUIT)
                }
                if (PTTPrefs.AppSettings.isDispatcher) {
                    add(DRAWER_ENTRY_BROADCAST)
                }

            }
        }
        // Null on the first call from onCreate, because the adapter is created right after this.
        listAdapter?.notifyDataSetChanged()
    }

    // Returns -1 when the position is outside the entry list
    private fun getDrawerEntry(position: Int): Int {
        return if (mDrawerEntries.size <= position) -1 else mDrawerEntries[position]
    }

    /**
     * Resolves the position to its entry code and acts on it, unless the code equals currentItem,
     * meaning the user tapped the screen already shown. Example: with entries [1, 2, 6, 7, 10],
     * position 2 gives 6 (Settings). If currentItem is 6, the tap is only logged. A position past
     * the end gives -1, which matches no branch.
     */
    fun loadDrawerEntry(activity: BasePTTActivity, currentItem: Int, position: Int) {
        (getDrawerEntry(position).takeIf { it != currentItem } ?: run {
            Ln.d("Ignoring press on current entry type")
            return
        }).also {
            when (it) {
                DRAWER_ENTRY_MAP -> {
                    startActivity(PTTMapActivity.newInstance(activity, null))
                }
                DRAWER_ENTRY_RECORDINGS -> {
                    startActivity(TalkHistoryActivity.newInstance(activity))
                }
                DRAWER_ENTRY_FFCS -> {
                    activity.startCustomWebService()
                }
                DRAWER_ENTRY_FEEDBACK -> {
                    startActivity(Intent(activity, FeedbackActivity::class.java))
                }
                DRAWER_ENTRY_QUIT -> activity.doQuit()
                DRAWER_ENTRY_BROADCAST -> {
                    startActivity(FullScreenGroupActivity.newBroadcastInstance(activity))
                }
                DRAWER_ENTRY_SETTINGS -> {
                    // When a settings PIN exists, settings open only through the PIN dialog;
                    // otherwise the activity opens them directly.
                    val pin = PTTPrefs.getSettingsPIN(activity)
                    Ln.d("PINDEBUG pin set %s", pin != null)
                    if (pin == null) {
                        activity.startSettings()
                    } else {
                        Ln.i("Show dialog")
                        SettingsPINDialogFragment.newInstance(pin)
                            .show(activity.supportFragmentManager, "PINDialog")
                    }

                }
                DRAWER_ENTRY_TALKGROUPS -> {
                    startActivity(Launcher.getGroupsIntent(activity).apply {
                        // NEW_TASK with CLEAR_TOP brings the groups screen to the front and
                        // removes activities stacked above an existing one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    })
                }
            }
        }
    }


    /**
     * Renders one row per entry code; the row's text and icon come from the code at that position,
     * not from the position itself.
     */
    private inner class DrawerlistAdapter(context: Context, apps: List<Int>) :
        ArrayAdapter<Int>(context, 0, apps) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflates a fresh row on every call and does not reuse convertView.
            val rowView = inflater.inflate(R.layout.applenti_drawer_list_row, parent, false)
            val imageView = rowView.findViewById<ImageView>(R.id.image)
            val textView = rowView.findViewById<TextView>(R.id.text)
            when (mDrawerEntries[position]) {
                DRAWER_ENTRY_MAP -> {
                    textView.setText(R.string.Map)
                    imageView.setImageResource(R.drawable.ic_map_black_24dp)
                }

                DRAWER_ENTRY_RECORDINGS -> {
                    textView.setText(R.string.TalkburstLog)
                    imageView.setImageResource(R.drawable.ic_history_black_36dp)
                }

                // Feedback, Broadcast and Quit set only text; their icon stays whatever the row
                // layout provides.
                DRAWER_ENTRY_FEEDBACK -> textView.setText(R.string.Feedback)
                DRAWER_ENTRY_BROADCAST -> textView.setText(R.string.Broadcast)
                DRAWER_ENTRY_QUIT -> textView.setText(R.string.Quit)
                DRAWER_ENTRY_SETTINGS -> {
                    textView.setText(R.string.Settings)
                    imageView.setImageResource(R.drawable.ic_settings_black_24dp)
                }
            }
            return rowView
        }
    }

    /**
     * Called after login to show the new nickname and rebuild entries that depend on login-time
     * settings such as the dispatcher flag. It does nothing before the view exists.
     */
    fun onLogin(){
        val fragmentView = view ?: return
        fragmentView.findViewById<TextView>(R.id.topNickname)?.let { nicknameTextView ->
            nicknameTextView.text = PTTPrefs.AppSettings.nickname
        }
        populateDrawerEntries()
    }

    /**
     * Refreshes the nickname and entries on every resume, since prefs may have changed on other
     * screens.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<TextView>(R.id.topNickname)?.let { nicknameTextView ->
            nicknameTextView.text = PTTPrefs.AppSettings.nickname
        }
        populateDrawerEntries()
    }

    companion object {
        /**
         * Remember the position of the selected item.
         */
        private const val STATE_SELECTED_POSITION = "selected_navigation_drawer_position"
        /**
         * Entry codes identify actions independently of list order; the list positions shift as
         * entries are enabled or disabled.
         */
        private const val DRAWER_ENTRY_MAP = 1
        private const val DRAWER_ENTRY_RECORDINGS = 2
        private const val DRAWER_ENTRY_FEEDBACK = 7
        private const val DRAWER_ENTRY_QUIT = 10
        private const val DRAWER_ENTRY_SETTINGS = 6
        private const val DRAWER_ENTRY_BROADCAST = 4
        private const val DRAWER_ENTRY_TALKGROUPS = 0
        private const val DRAWER_ENTRY_FFCS = 3

        /**
         * A forced status disables the spinner and leaves its position unchanged. Otherwise the
         * status maps to a spinner position: Offline, Online and Unknown to 0; MapOnly and Busy to
         * 1; Unavailable to 2 only when the feature exists, else 0.
         */
        fun setSpinnerBasedOnStatus(spinner: Spinner, status: PresenceStatus) {
            if (status is PresenceStatus.Forced) {
                spinner.setEnabled(false)
                return
            }
            spinner.setEnabled(true)
            val position: Int = when (status) {
                PresenceStatus.Offline, PresenceStatus.Online, PresenceStatus.Unknown -> 0
                PresenceStatus.MapOnly, PresenceStatus.Busy -> 1
                PresenceStatus.Unavailable -> {
                    if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.UNAVAILABLE_STATUS)) {
                        2
                    } else {
                        0
                    }
                }

                PresenceStatus.Forced -> {
                    return
                }
            }
            // Moves the spinner only when it shows a different position; a real move makes the
            // listener in onCreateView write that status back to PTTPrefs.
            if (spinner.selectedItemPosition != position) {
                spinner.setSelection(position)
            }
        }
    }
}
