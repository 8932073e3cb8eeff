/*
 * Runs a navigation drawer for the map screens, holding a list of integer entry codes that an
 * ArrayAdapter renders as rows with a label and icon. A tap on a row records its position, checks
 * the row, closes the drawer and reports the position to the host activity through
 * MapDrawerCallbacks, which onAttach requires the host to implement. The host must call setUp
 * after the view exists so the DrawerLayout, shadow and action bar toggle are wired; before that,
 * opening, closing and isDrawerOpen do nothing or report false. loadDrawerEntry turns a reported
 * position back into an entry code and starts the matching screen or action. The entry list is
 * rebuilt in onCreate, onResume and onLogin, so flavor settings are read again each time.
 */
package com.wt.poclite.fragment

import android.content.Context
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
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.AboutActivity
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.FeedbackActivity
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FullScreenGroupActivity
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.PTTMapActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkHistoryActivity

import roboguice.util.Ln

class MapDrawerFragment : Fragment() {
    private var listAdapter: DrawerlistAdapter? = null
    private var mCallbacks: MapDrawerCallbacks? = null
    /**
     * Assigned only in setUp; onConfigurationChanged and onOptionsItemSelected read it, so either
     * one running before setUp throws UninitializedPropertyAccessException.
     */
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerListView: ListView? = null
    private var mFragmentContainerView: View? = null
    /**
     * Written on every selection, saved in onSaveInstanceState and read back in onCreate, so the
     * checked row survives recreation.
     */
    private var mCurrentSelectedPosition = 0
    /**
     * Entry codes in display order; the adapter is built over this same list instance, so
     * populateDrawerEntries edits it in place and then only needs notifyDataSetChanged.
     */
    val mDrawerEntries: MutableList<Int> = ArrayList<Int>()

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param containerViewId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    fun setUp(containerViewId: Int, drawerLayout: DrawerLayout) {

        // requireActivity throws if the fragment is not attached, so setUp must be called while it
        // is attached.
        mFragmentContainerView = requireActivity().findViewById<View>(containerViewId)
        mDrawerLayout = drawerLayout

        mDrawerLayout?.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)

        // getSupportActionBar returns null for a host that is not an AppCompatActivity, so these
        // calls are then skipped.
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setHomeButtonEnabled(true)

        mDrawerToggle = object : ActionBarDrawerToggle(
            getActivity(),  /* host Activity */
            mDrawerLayout,  /* DrawerLayout object */
            R.string.drawer_open,  /* "open drawer" description for accessibility */
            R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            // The isAdded check keeps a drawer event that arrives after the fragment is removed
            // from touching an activity; invalidating the menu makes onCreateOptionsMenu run again
            // with the new isDrawerOpen value.
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (isAdded()) {
                    getActivity()?.invalidateOptionsMenu() // calls onPrepareOptionsMenu()
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                if (isAdded()) {
                    getActivity()?.invalidateOptionsMenu() // calls onPrepareOptionsMenu()
                }
            }
        }

        // syncState is posted so it runs after the drawer layout has settled its open or closed
        // state, letting the toggle icon match that state.
        mDrawerLayout?.post(Runnable { mDrawerToggle.syncState() })
        mDrawerLayout?.addDrawerListener(mDrawerToggle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // listAdapter is still null here, so populateDrawerEntries skips its notify call; the
        // adapter is created next over the filled list.
        populateDrawerEntries()
        listAdapter = DrawerlistAdapter(requireActivity(), mDrawerEntries)


        // A fresh start selects position 0; recreation restores the saved position.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition =
                savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION)
        } else {
            mCurrentSelectedPosition = 0
        }

        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.map_drawer_fragment,
            container,
            false
        )
        // The layout must contain a ListView with android.R.id.list, or this cast throws.
        val drawerListView = rootView.findViewById<View>(android.R.id.list) as ListView

        // Passes the row position, not the entry code; the host maps it to a code via
        // loadDrawerEntry.
        drawerListView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id -> selectItem(position) }

        drawerListView.adapter = listAdapter


        mDrawerListView = drawerListView

        val nicknameText = rootView.findViewById<TextView>(R.id.topNickname)
        nicknameText?.text = PTTPrefs.AppSettings.nickname

        return rootView
    }

    /**
     * Returns false until setUp has supplied both the container view and the drawer layout.
     */
    val isDrawerOpen: Boolean
        /**
         * Returns true if the navigation drawer is open.
         */
        get() = mFragmentContainerView != null && mDrawerLayout?.isDrawerOpen(
            mFragmentContainerView!!
        ) == true


    private fun getSupportActionBar(): ActionBar? {
        var activity = getActivity()
        val trueType = activity is AppCompatActivity

        if(trueType) {
           activity = (activity as AppCompatActivity)
           return activity.supportActionBar
        }
        return null
    }

    /**
     * Called from onCreate before any view exists, so the list check and the drawer close are
     * skipped, but the callback still fires because onAttach has already run.
     */
    private fun selectItem(position: Int) {
        mCurrentSelectedPosition = position

        if (mDrawerListView != null) mDrawerListView!!.setItemChecked(position, true)

        closeDrawer()

        if (mCallbacks != null) mCallbacks!!.onMapDrawerItemSelected(position)
    }

    fun openDrawer() {
        if (mFragmentContainerView != null && mDrawerLayout != null) mDrawerLayout!!.openDrawer(
            mFragmentContainerView!!
        )
    }

    fun closeDrawer() {
        if (mFragmentContainerView != null && mDrawerLayout != null) mDrawerLayout!!.closeDrawer(
            mFragmentContainerView!!
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails right away with a message naming
            // the context, rather than failing later in selectItem.
            mCallbacks = context as MapDrawerCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("" + context + " must implement MapDrawerCallbacks.")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a selection after detach does not reach the old activity.
        mCallbacks = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION, mCurrentSelectedPosition)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forward the new configuration the drawer toggle component.
         mDrawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null) {
            // The global menu is added only while the drawer is open; when it is closed this
            // fragment adds no items.
            if(isDrawerOpen){
                inflater.inflate(R.menu.global, menu)
                val action = menu.findItem(R.id.about)
                if(null != action) {
                    // The About item is hidden in flavors that have the HIDE_LOGO_AND_COPYRIGHT
                    // feature.
                    action.setVisible(!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LOGO_AND_COPYRIGHT))
                }
                showGlobalContextActionBar()
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle handles the home/drawer button first and consumes that tap.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }

        if (item.itemId == R.id.about) {
            Ln.d("about selected")
            val context: Context? = getActivity()
            if(context != null) {
                context.startActivity(Intent(context, AboutActivity::class.java))
            }
            // The About item counts as handled even when no activity is attached to start it from.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private fun showGlobalContextActionBar() {
        getSupportActionBar()?.setDisplayShowTitleEnabled(true)
        getSupportActionBar()?.let { it.setSubtitle("6.2.0") }
        getSupportActionBar()?.setTitle(R.string.app_name)
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    interface MapDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        fun onMapDrawerItemSelected(position: Int)
    }

    /**
     * Resource id 0 is passed because getView inflates its own row; convertView is not reused, so
     * each call inflates a new row.
     */
    private inner class DrawerlistAdapter(context: Context, apps: MutableList<Int>) :
        ArrayAdapter<Int?>(context, 0, apps) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.applenti_drawer_list_row, parent, false)

            val image: ImageView = layout.findViewById<View>(R.id.image) as ImageView
            val text: TextView = layout.findViewById<View>(R.id.text) as TextView

            // Get the data item for this position
            val drawerItem = mDrawerEntries[position]
            // Quit, Feedback and Broadcast set only text, so their icon stays as the row layout
            // defines it; Talkgroups and Webservice codes have no branch and keep both defaults.
            when (drawerItem) {
                DRAWER_SETTINGS -> {
                    text.setText(R.string.Settings)
                    image.setImageResource(R.drawable.ic_settings_black_24dp)
                }
                DRAWER_MAP -> {
                    text.setText(R.string.Map)
                    image.setImageResource(R.drawable.ic_map_black_24dp)
                }
                DRAWER_HISTORY -> {
                    text.setText(R.string.TalkburstLog)
                    image.setImageResource(R.drawable.ic_history_black_36dp)
                }
                DRAWER_QUIT -> {
                    text.setText(R.string.Quit)
                }
                DRAWER_FEEDBACK -> {
                    text.setText(R.string.Feedback)
                }
                DRAWER_BROADCAST -> {
                    text.setText(R.string.Broadcast)
                }
            }

            return layout
        }
    }
    /**
     * Builds, for example, [6, 7, 10] (Settings, Feedback, Quit), or [6, 7] when the flavor hides
     * Quit; the Map, History and other codes are never added here.
     */
    private fun populateDrawerEntries() {
        mDrawerEntries.clear()
        mDrawerEntries.add(MapDrawerFragment.DRAWER_SETTINGS)
        mDrawerEntries.add(MapDrawerFragment.DRAWER_FEEDBACK)
        if (!FlavorConfigBase.getHideQuit()) {
            mDrawerEntries.add(MapDrawerFragment.DRAWER_QUIT)
        }
        if (listAdapter != null) {
            listAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * A position at or beyond the list size gives DRAWER_INVALID; a negative position is not
     * checked and would make get throw.
     */
    private fun getDrawerEntry(position: Int): Int {
        // Be defensive here.
        if (mDrawerEntries.size <= position) {
            return DRAWER_INVALID
        }

        return mDrawerEntries.get(position)
    }

    /**
     * drawerType is the code of the screen the caller is showing; with the list [6, 7, 10], a
     * press on position 0 while on Settings (6) returns early.
     */
    fun loadDrawerEntry(activity: BasePTTActivity, drawerType: Int, position: Int) {
        if (getDrawerEntry(position) == drawerType) {
            Ln.d("Ignoring press on current entry type")
            return
        }

        when (getDrawerEntry(position)) {
            DRAWER_TALKGROUPS -> {
                val groupsIntent = Launcher.getGroupsIntent(activity)
                // CLEAR_TOP removes activities above an existing groups activity in the task
                // rather than stacking a second copy.
                groupsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(groupsIntent)
            }
            DRAWER_SETTINGS -> {
                val pin = PTTPrefs.getSettingsPIN(activity)
                Ln.d("PINDEBUG pin %s", pin)
                // With no settings PIN stored, settings open at once; otherwise a dialog built
                // from the PIN is shown.
                if (pin == null) {
                    activity.startSettings()
                } else {
                    Ln.i("Show dialog")
                    SettingsPINDialogFragment.newInstance(pin).show(
                        activity.supportFragmentManager, "PINDialog"
                    )
                }
            }
            DRAWER_MAP -> {
                startActivity(PTTMapActivity.newInstance(activity, null))
            }
            DRAWER_HISTORY -> {
                startActivity(TalkHistoryActivity.newInstance(activity))
            }
            DRAWER_QUIT -> {
                activity.doQuit()
            }
            DRAWER_FEEDBACK -> {
                startActivity(Intent(activity, FeedbackActivity::class.java))
            }
            DRAWER_WEBSERVICE -> {
                activity.startCustomWebService()
            }
            DRAWER_BROADCAST -> {
                startActivity(FullScreenGroupActivity.newBroadcastInstance(activity))
            }
            // Codes with no branch here do nothing, the same as DRAWER_INVALID.
            DRAWER_INVALID -> return
        }
    }

    /**
     * Acts only once the view exists; both the nickname and the entry list are refreshed after
     * login.
     */
    fun onLogin() {
        val rootView = getView()
        if (rootView != null) {
            val nicknameText = rootView.findViewById<TextView>(R.id.topNickname)
            nicknameText?.text = PTTPrefs.AppSettings.nickname
            populateDrawerEntries()
        }
    }

    /**
     * The nickname is refreshed only when the view exists, but the entry list is rebuilt on every
     * resume.
     */
    override fun onResume() {
        super.onResume()

        val rootView = getView()
        if (rootView != null) {
            val nicknameText = rootView.findViewById<TextView>(R.id.topNickname)
            nicknameText?.text = PTTPrefs.AppSettings.nickname
        }
        populateDrawerEntries()
    }

    companion object {
        /**
         * Remember the position of the selected item.
         */
        private const val STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position"
        /**
         * These are entry codes kept in mDrawerEntries, not row positions; position 2 holds code
         * 10 (Quit) in the default list.
         */
        private val DRAWER_SETTINGS: Int  = 6
        private val DRAWER_FEEDBACK: Int  = 7
        private val DRAWER_QUIT: Int  = 10
        private val DRAWER_INVALID: Int  = -1
        private val DRAWER_TALKGROUPS: Int  = 0
        private val DRAWER_MAP: Int  = 1
        private val DRAWER_HISTORY: Int  = 2
        private val DRAWER_WEBSERVICE: Int  = 3
        private val DRAWER_BROADCAST: Int  = 4

    }
}
