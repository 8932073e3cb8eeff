/*
 * Shows a map fragment and passes user location updates from the bound service to it. The activity
 * adds the fragment once under the tag "WTMapFragment" and looks it up by that tag each time an
 * update arrives. It registers itself as a location listener when it starts or when the service
 * connects, and removes itself when it stops or the service disconnects. It also opens a
 * one-to-one window through the bound service for each user that the view model's flow emits. The
 * companion's intent sets "uid", which picks the user the map starts at.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.launchOnEach
import roboguice.util.Ln

open class PTTMapActivity : BasePTTActivity(), LocationListenerInterface {

    private val viewModel by viewModels<MapViewModel>()

    override val contentView: Int = R.layout.applenti_map_activity

    override fun getTalkTarget(): TalkTarget? = null

    // ── Fragment helpers ──────────────────────────────────────────────────────────

    /** Returns the currently hosted map fragment, or null if none added yet. */
    private val mapFragment: MapFragmentInterface?
        get() = supportFragmentManager.findFragmentByTag("WTMapFragment") as? MapFragmentInterface

    /**
     * Creates the map fragment for this activity, starting at the user passed in the intent, if any.
     */
    protected open fun makeFragment(): Fragment {
        // This is null when newInstance got a null target or a non-user target, because no "uid"
        // extra is put then; the fragment then starts with no user.
        val startUid = intent.getStringExtra("uid")
        return MapFragmentInterface.newInstance(this, startUid)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────────

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayUseLogoEnabled(false)
            setDisplayShowTitleEnabled(true)
        }

        // The check is by tag rather than by savedInstanceState, so a fragment the framework
        // restored on recreation is reused instead of a second one being added to the container.
        if (mapFragment == null) {
            Ln.i("Making new MapFragment")
            // commitNow makes the fragment findable by tag at once, so location updates that come
            // right after onCreate can reach it.
            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, makeFragment(), "WTMapFragment")
                .commitNowAllowingStateLoss()
        }

        // Open a one-to-one window for each user requested by the view model.
        viewModel.startOneToOneFlow.launchOnEach(this) { user ->
            mBoundService?.oneToOneModel?.openOneToOneWindowByUs(user.uid)
        }
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        Ln.i("onServiceConnected()")
        // Registration comes after the super call and is skipped if mBoundService is still null at
        // that point.
        super.onServiceConnected(className, service)
        mBoundService?.addLocationListener(this)
    }

    override fun onServiceDisconnected(className: ComponentName) {
        Ln.i("onServiceDisconnected()")
        // Removal comes before the super call, while mBoundService still refers to the service.
        mBoundService?.removeLocationListener(this)
        super.onServiceDisconnected(className)
    }

    override fun onStop() {
        super.onStop()
        // onStart and onStop limit updates to while the activity is started; if the service binds
        // only after onStart, onServiceConnected does the registration instead.
        mBoundService?.removeLocationListener(this)
    }

    override fun onStart() {
        super.onStart()
        mBoundService?.addLocationListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // ── LocationListenerInterface ─────────────────────────────────────────────────

    override fun updateUsersLocation(user: PTTUser) {
        // If no fragment is found under the tag, the update is dropped.
        mapFragment?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        Ln.d("UpdateUsersLocation $users")
        mapFragment?.updateUsersLocation(users)
    }

    // ── Companion / Intent factory ────────────────────────────────────────────────

    companion object {
        fun newInstance(context: Context, target: TalkTarget?): Intent =
            Intent(context, PTTMapActivity::class.java).apply {
                // A group target or a null target adds no extra, so the map opens with no start
                // user.
                if (target != null && target.isUser) {
                    putExtra("uid", target.uri())
                }
            }
    }
}
