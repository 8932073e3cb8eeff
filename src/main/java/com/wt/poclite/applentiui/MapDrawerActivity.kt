/*
 * Abstract base activity that adds a map navigation drawer to the PTT activity. onCreate hides the
 * action bar title, looks up the drawer fragment by R.id.navigation_drawer and sets it up with the
 * drawer layout. Every other method forwards to that fragment through null-safe calls, so they do
 * nothing when the layout has no such fragment.
 */
package com.wt.poclite.applentiui

import android.os.Bundle
import androidx.drawerlayout.widget.DrawerLayout
import com.wt.poclite.fragment.MapDrawerFragment
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import roboguice.util.Ln

abstract class MapDrawerActivity : BasePTTActivity(), MapDrawerFragment.MapDrawerCallbacks {

    // Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    private var mapDrawerFragment: MapDrawerFragment? = null

    /**
     * False whenever no drawer fragment was found in onCreate.
     */
    protected val isDrawerOpen: Boolean
        get() = mapDrawerFragment != null && mapDrawerFragment!!.isDrawerOpen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)

        setUpAsFinish(false)

        // The nullable cast gives null when the layout has no fragment with this id, which leaves
        // the drawer features turned off.
        mapDrawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as MapDrawerFragment?
        mapDrawerFragment?.let {
            it.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout) as DrawerLayout)
        }

    }

    override fun onMapDrawerItemSelected(mapId: Int) {
        Ln.d("onMapDrawerItemSelected $mapId")
        // The map id is passed along with the fixed entry value 1 from navigationDrawerEntry.
        mapDrawerFragment?.loadDrawerEntry(this, navigationDrawerEntry, mapId)
    }

    protected fun openDrawer() {
        mapDrawerFragment?.openDrawer()
    }

    protected fun closeDrawer() {
        mapDrawerFragment?.closeDrawer()
    }

    override fun onLogin() {
        mapDrawerFragment?.onLogin()
        // The fragment is told about the login before the base class handles it.
        super.onLogin()
    }

    private val navigationDrawerEntry = 1
}
