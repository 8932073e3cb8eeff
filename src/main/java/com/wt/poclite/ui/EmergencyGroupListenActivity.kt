/*
 * Shows a listen-only screen for an emergency group started by another user, with a countdown and
 * a map of that user. newInstance packs the initiator, group name, sequence number and a timer
 * parsed from the start message into the launch Intent, and onCreate reads them back. When the
 * service connects, the screen makes the group active and checks its sequence number against
 * SosModel.emergencyGroupSeq. On a match it starts the countdown after one second; otherwise, or
 * when a later resume finds a mismatch, it goes back to the groups screen. The state field decides
 * whether the menu offers Map or PTT, and location updates reach the map only while it is shown.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.MapFragmentInterface
import com.wt.poclite.fragment.TalkCircleEmergencyFragment
import com.wt.poclite.model.SosModel
import com.wt.poclite.service.LocationListenerInterface
import com.wt.poclite.service.PTTPrefs
import roboguice.util.Ln

// Display a listen-only group page for an emergency group
open class EmergencyGroupListenActivity : EmergencyGroupActivity(), LocationListenerInterface {
    private lateinit var initiator: String
    /**
     * Sequence number from the launch Intent. checkSeq compares it with
     * SosModel.emergencyGroupSeq, and any mismatch closes this screen.
     */
    private var seq = 0
    /**
     * Countdown length in seconds, taken from the "timer" extra or from the emergencyGroupTimer
     * setting when the extra is missing.
     */
    private var timerValue = 0
    /**
     * 0 means the talk circle is shown and the menu offers Map; 1 means the map is shown and the
     * menu offers PTT. Other values leave both items as inflated.
     */
    private var state = 0;
    private var timer: CountDownTimer? = null

    /**
     * Counts timerValue seconds down in one-second ticks, in place of any earlier countdown. When
     * it runs out it asks the service to end the emergency group.
     */
    private val timerRunnable = Runnable {
        timer?.cancel()
        // The Long multiplication keeps large second counts from overflowing Int. A timerValue of
        // 30 gives 30000 ms with 1000 ms ticks, and a value of 0 or less finishes at once.
        timer = object : CountDownTimer(timerValue * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors, so 2500 ms left shows "2". The safe call skips the
                // update when the layout has no txtTimer.
                findViewById<TextView>(R.id.txtTimer)?.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                Ln.d("Timer finished")
                findViewById<TextView>(R.id.txtTimer)?.text = ""
                mBoundService?.stopEmergencyGroup()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id, which the lookup and display below still accept.
        initiator = intent.getStringExtra("initiator") ?: ""
        seq = intent.getIntExtra("seq", 0)
        timerValue = intent.getIntExtra("timer", PTTPrefs.AppSettings.emergencyGroupTimer)
        Ln.i("Listening to emergency group initiated by $initiator")
        val user = ContactList.findUser(initiator)
        // Falls back to the raw id when the contact list has no matching user.
        val displayName = user?.displayName ?: initiator
        findViewById<TextView>(R.id.txtEmergencySender).apply {
            visibility = View.VISIBLE
            text = "$displayName, $initiator"
        }
    }

    override fun stopEmergencyGroup() {
        Ln.d("Stopping emergency group")
        // CLEAR_TOP returns to an existing groups screen instead of stacking a new one. This
        // screen may have cleared its task, so it closes itself.
        startActivity(Launcher.getGroupsIntent(this).apply { flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP;})
        finish()
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        // Location updates start flowing to this screen here. They are removed in both
        // onServiceDisconnected and onDestroy.
        mBoundService?.addLocationListener(this)
        val group = ContactList.getGroup(groupname)
        Ln.i("onServiceConnected " + group)
        if (group != null) {
            // The active group is set only when the contact list knows groupname.
            mBoundService?.setActiveGroup(group)
        }
        if (checkSeq()) {
            // The countdown starts one second after the service connects, and only when the
            // sequence number still matches.
            handler.postDelayed(timerRunnable, 1000)
        } else {
            stopEmergencyGroup()
        }
    }

    override fun onResume() {
        super.onResume()
        // The sequence is checked again on every return to the foreground, so a number that
        // changed in the meantime closes the screen.
        if (!checkSeq()) {
            stopEmergencyGroup()
        }
    }

    private fun checkSeq() = seq == SosModel.emergencyGroupSeq

    override fun onServiceDisconnected(name: ComponentName) {
        mBoundService?.removeLocationListener(this)
        super.onServiceDisconnected(name)
    }

    override fun onDestroy() {
        // Drops a still-pending start and the running countdown, so onFinish cannot call the
        // service after the screen is gone.
        handler.removeCallbacks(timerRunnable)
        timer?.cancel()
        mBoundService?.removeLocationListener(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_emergency_listen, menu)
        return true
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        when (state) {
            0 -> {
                menu.findItem(R.id.mnuMap).isVisible = true
                menu.findItem(R.id.mnuPTT).isVisible = false
            }
            1 -> {
                menu.findItem(R.id.mnuMap).isVisible = false
                menu.findItem(R.id.mnuPTT).isVisible = true
            }
        }
        // The visibility is changed first, and the base class then gets its own chance to adjust
        // the menu.
        return super.onPrepareOptionsMenu(menu)
    }

    private fun getMapFragment(): Fragment? {
        // This tag must match the one used when the map fragment is added in
        // onOptionsItemSelected.
        return supportFragmentManager.findFragmentByTag("WTMapFragment")
    }

    override fun showTalkCircleFragment() {
        // The current back-stack entry is popped before the talk circle is added or re-shown.
        supportFragmentManager.popBackStack()
        val talkCircle = talkCircleFragment
        if (talkCircle == null) {
            Ln.d("Making new talkcircle")
            val fragment = TalkCircleEmergencyFragment.newInstance(0, false)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, "talkCircle")
                    .addToBackStack("talkCircle")
                    .commitAllowingStateLoss()
        } else {
            Ln.d("Showing talkcircle")
            supportFragmentManager.beginTransaction()
                    .show(talkCircle)
                    .commitAllowingStateLoss()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mnuMap) {
            Ln.d("Showing map")
            // Pops the talk circle entry so the map replaces it rather than stacking on top.
            supportFragmentManager.popBackStack()
            state = 1
            invalidateOptionsMenu()
            var fragment = getMapFragment()
            if (fragment == null) {
                // The map is built for the initiator only, through newInstanceUserOnly.
                fragment = MapFragmentInterface.newInstanceUserOnly(this, initiator)
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "WTMapFragment")
                        .addToBackStack("WTMapFragment")
                        .commitAllowingStateLoss()
            } else {
                supportFragmentManager.beginTransaction()
                        .show(fragment)
                        .commitAllowingStateLoss()
            }

                // The Map item is consumed here. The PTT branch falls through to the base class.
                return true
        } else if (item.itemId == R.id.mnuPTT) {
            state = 0
            invalidateOptionsMenu()
            showTalkCircleFragment();
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackStackChanged() {
        Ln.d("Updating map " + getMapInterface())
        // Each back-stack change pushes every known user's location to the map, if the map is
        // present.
        getMapInterface()?.updateUsersLocation(ContactList.getAllUsers().values)
    }

    private fun getMapInterface() : MapFragmentInterface? {
        // The safe cast yields null when the tagged fragment is absent or does not implement
        // MapFragmentInterface.
        return supportFragmentManager.findFragmentByTag("WTMapFragment") as? MapFragmentInterface
    }

    override fun updateUsersLocation(user: PTTUser) {
        // Updates are dropped while no map fragment is attached.
        getMapInterface()?.updateUsersLocation(user)
    }

    override fun updateUsersLocation(users: Collection<PTTUser>) {
        getMapInterface()?.updateUsersLocation(users)
    }

    companion object {

        fun newInstance(context: Context, initiator: String, groupname: String, seq: Int, msg: String): Intent {
            val intent = Intent(context, newPortraitOrLandscapeActivity(EmergencyGroupListenActivity::class))
            // CLEAR_TASK makes this screen the only one in its task. That is why
            // stopEmergencyGroup launches the groups screen with NEW_TASK before finishing.
            intent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.putExtra("initiator", initiator)
            intent.putExtra("groupname", groupname)
            intent.putExtra("seq", seq)
            intent.putExtra("timer", parseTimerFromMessage(msg))
            return intent
        }

        private fun parseTimerFromMessage(msg: String): Int {
            // For "WT_PTT_MESSAGE_EMERGENCY_START 30", splitting on spaces gives 30 as the second
            // token. A missing or non-numeric second token falls back to the emergencyGroupTimer
            // setting.
            return msg.split(" ").getOrNull(1)?.toIntOrNull() ?: PTTPrefs.AppSettings.emergencyGroupTimer
        }
    }
}
