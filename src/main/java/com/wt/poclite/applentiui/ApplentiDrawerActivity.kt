/*
 * Gives subclasses a screen with a navigation drawer managed by a fragment found in the layout
 * during onCreate. Drawer selections, open and close requests and login events are passed on to
 * that fragment, and each does nothing when the layout has no such fragment. The activity also
 * records whether it is stopped.
 */
package com.wt.poclite.applentiui

import android.os.Bundle
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.wt.poclite.fragment.NavigationDrawerFragment
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import roboguice.util.Ln

/**
 * Phone/tablet UI with navigation drawer, from which other activities and
 * fragments can be shown.
 */
abstract class ApplentiDrawerActivity : BasePTTActivity(), NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private var mNavigationDrawerFragment: NavigationDrawerFragment? = null

    /**
     * Set before the superclass onStart and onStop run, so code those calls reach already sees the
     * new value.
     */
    protected var isStopped = false


    /**
     * False when the layout holds no drawer fragment.
     */
    protected val isDrawerOpen: Boolean
        get() = mNavigationDrawerFragment != null && mNavigationDrawerFragment!!.isDrawerOpen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false)
        setUpAsFinish(false)

        // Null when the layout lacks R.id.navigation_drawer, which turns every later drawer call
        // into a no-op.
        mNavigationDrawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment?

        if (mNavigationDrawerFragment != null) {
            // Set up the drawer.
            mNavigationDrawerFragment!!.setUp(R.id.navigation_drawer, findViewById<View>(R.id.drawer_layout) as DrawerLayout)
        }

    }

    /**
     * Subclasses return the entry that loadDrawerEntry receives together with the selected
     * position.
     */
    protected abstract fun getNavigationDrawerEntry(): Int

    override fun onStart() {
        isStopped = false
        super.onStart()
    }

    override fun onStop() {
        isStopped = true
        super.onStop()
    }

    override fun onNavigationDrawerItemSelected(position: Int) {
        Ln.d("onNavigationDrawerItemSelected " + position)
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment!!.loadDrawerEntry(this, getNavigationDrawerEntry(), position)
    }

    protected fun openDrawer() {
        if (mNavigationDrawerFragment != null) mNavigationDrawerFragment!!.openDrawer()
    }

    protected fun closeDrawer() {
        if (mNavigationDrawerFragment != null) mNavigationDrawerFragment!!.closeDrawer()
    }

    override fun onLogin() {
        // The drawer fragment is told of the login before the superclass handles it.
        if (mNavigationDrawerFragment != null) mNavigationDrawerFragment!!.onLogin()
        super.onLogin()
    }
}
