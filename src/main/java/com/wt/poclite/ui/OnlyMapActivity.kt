/*
 * Shows a map-only screen. On creation it marks the user's presence as map-only unless a status is
 * forced, and it attaches one map fragment that is later found again by its tag. Location updates
 * from the bound service arrive through LocationListenerInterface and are passed on to that
 * fragment. The activity registers as a listener when the service connects or the activity starts,
 * and it unregisters on disconnect or stop. The show-self-on-map preference is sampled on pause
 * and compared on resume, and a change relaunches the app through Launcher and finishes this
 * activity.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem

import androidx.activity.viewModels

import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.fragment.SettingsPINDialogFragment
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue

import fi.wt.media.PresenceStatus

import roboguice.util.Ln

class OnlyMapActivity : BasePTTActivity(), LocationListenerInterface {

    private var prevShowSelf: Boolean? = null
    override fun getTalkTarget(): TalkTarget? = null
    override val contentView: Int = R.layout.applenti_map_activity

    /**
     * The fragment is looked up on every access. It is null before the fragment is added, or when
     * the tagged fragment does not implement MapFragmentInterface, and callers using ?. then drop
     * the update.
     */
    private val mapFragment: MapFragmentInterface?
        get() {
            val fm = supportFragmentManager
            val map = fm.findFragmentByTag("WTMapFragment")
            return map as? MapFragmentInterface
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_maponly, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Ln.d("Clicked item " + resources.getResourceName(item.itemId))
        when (item.itemId) {
            R.id.mnuQuit -> {
                doQuit()
                return true
            }
            R.id.mnuFeedback -> {
                startActivity(Intent(this, FeedbackActivity::class.java))
                return true
            }

            R.id.mnuSettings -> {
                val pin = PTTPrefs.getSettingsPIN(this)
                // With no PIN stored, settings open directly. Otherwise a dialog built with the
                // PIN is shown, and what happens after the PIN is entered is left to that dialog.
                if (pin == null) {
                    startSettings()
                } else {
                    val f = SettingsPINDialogFragment.newInstance(pin)
                    f.show(supportFragmentManager, "PINDialog")
                }
                return true
            }

            R.id.mnuCheckUpdates -> {
                updateCheck()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.oneToOneEnabled = false
        if (!PTTPrefs.isForcedStatus)
            PTTPrefs.setStatus(this, PresenceStatus.MapOnly)

        supportActionBar?.run {
            setDisplayUseLogoEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        // The check stops a recreated activity, whose restored fragment manager already holds the
        // tagged fragment, from adding a second map. commitNow makes the fragment findable at
        // once, and allowing state loss avoids an exception if state was already saved.
        if (mapFragment == null) {
            Ln.i("Making new MapFragment")
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, MapFragmentInterface.newInstance(this), "WTMapFragment")
                    .commitNowAllowingStateLoss()
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Ln.i("onServiceConnected()")
        super.onServiceConnected(name, service)
        // The listener is also added in onStart, because either path may run first depending on
        // when binding completes, and mBoundService is null until then.
        mBoundService?.addLocationListener(this)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Ln.i("onServiceDisconnected()")
        mBoundService?.removeLocationListener(this)
        super.onServiceDisconnected(name)
    }

    override fun onResume() {
        super.onResume()
        val showSelfOnMap = getValue(PTTPrefs.PREF_showSelfOnMap)
        // The first resume only records the value. For example, if the value was true at pause and
        // was switched to false in settings, the next resume sees true != false and restarts.
        if (prevShowSelf == null) {
            prevShowSelf = showSelfOnMap
        } else if (prevShowSelf != showSelfOnMap) {
            Ln.d("Restarting activity to update map, show self: $showSelfOnMap")
            val intent = Intent(applicationContext, Launcher::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Recording the value on pause lets a change made on another screen, such as settings, be
        // detected on the next resume.
        prevShowSelf = getValue(PTTPrefs.PREF_showSelfOnMap)
    }

    override fun onStop() {
        super.onStop()
        mBoundService?.removeLocationListener(this)
    }

    override fun onStart() {
        super.onStart()
        mBoundService?.addLocationListener(this)
    }

    override fun updateUsersLocation(user: PTTUser) {
        mapFragment?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        Ln.d("UpdateUsersLocation $users")
        mapFragment?.updateUsersLocation(users)
    }

    companion object {
    }

    private val viewModel: MapViewModel by viewModels()
}
