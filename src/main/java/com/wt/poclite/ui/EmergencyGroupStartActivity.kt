/*
 * Starts an emergency group from this device and talks into it for a fixed time. Once the service
 * connects, it makes the configured group active, sends a start message carrying the timer
 * seconds, and mutes the other groups. One second later it starts recording and a countdown.
 * Closing from the menu, the countdown running out, or the user's own talking ending each lead to
 * stopGroup. stopGroup pauses recording, sends the stop message and returns to the groups screen.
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
import android.widget.TextView
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.TalkCircleEmergencyFragment
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.launchOnEach
import roboguice.util.Ln

// Emergency group activity in start mode
open class EmergencyGroupStartActivity : EmergencyGroupActivity() {

    /**
     * Countdown started with recording. It is cancelled when the remote end of a talk is reported
     * and in onDestroy.
     */
    private var timer: CountDownTimer? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 0 is the Close entry that onOptionsItemSelected maps to stopGroup.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Close)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PTTListeners.meSpeakingEvent.launchOnEach(this) {
            // Each false value from meSpeakingEvent ends the emergency group.
            if(!it) {
                stopEmergencyGroup()
            }
        }
    }

    internal fun stopGroup() {
        // Recording is paused before the stop message goes out and the groups screen is launched.
        pauseRecording()
        mBoundService?.sendGroupMessage(groupname, "WT_PTT_MESSAGE_EMERGENCY_STOP")
        startActivity(Launcher.getGroupsIntent(this).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP; })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 0) {
            stopGroup()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private val startTalkingRunnable = Runnable {
        continueRecording(0)
        // The same setting is sent in the start message, so listeners count down the same number
        // of seconds.
        timer = object : CountDownTimer(PTTPrefs.AppSettings.emergencyGroupTimer * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.txtTimer)?.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                Ln.d("Timer finished")
                findViewById<TextView>(R.id.txtTimer)?.text = ""
                // Running out of time ends the group the same way the Close menu item does.
                stopGroup()
            }
        }.start()
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        val group = ContactList.getGroup(groupname)
        Ln.i("onServiceConnected " + group)
        if (group == null) {
            Ln.e("No emergency group " + groupname)
            // finish() does not return, so the separate null check below keeps the rest of the
            // setup from running.
            finish()
        }
        if (group != null) {
            mBoundService?.apply {
                setActiveGroup(group)
                // The message carries the timer as its second space-separated token, which is what
                // the listener's parseTimerFromMessage reads.
                sendGroupMessage(groupname, "WT_PTT_MESSAGE_EMERGENCY_START ${PTTPrefs.AppSettings.emergencyGroupTimer}")
                muteAllExceptEmergency(0)
            }
            // Recording and the countdown begin one second after the group is activated.
            handler.postDelayed(startTalkingRunnable, 1000)
        }
    }

    override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, message: String, priority: Int, end: Long) {
        // The countdown and the timer view are handled on the UI thread. The base handler runs
        // afterwards on the calling thread.
        runOnUiThread {
            timer?.cancel()
            findViewById<TextView>(R.id.txtTimer)?.text = ""
        }
        super.onRemoteEndTalk(group, uid, message, priority, end)
    }

    override fun showTalkCircleFragment() {
        supportFragmentManager.popBackStack()
        val talkCircle = talkCircleFragment
        if (talkCircle == null) {
            Ln.d("Making new talkcircle")
            val fragment = TalkCircleEmergencyFragment.newInstance(255, true)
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

    companion object {

        fun newInstance(context: Context): Intent? {
            // Returns null when no emergency group is configured, so callers must check the result
            // before starting it.
            val emergencyGroup = PTTPrefs.getEmergencyGroup() ?: return null
            val intent = Intent(context, newPortraitOrLandscapeActivity(EmergencyGroupStartActivity::class))
            intent.putExtra("groupname", emergencyGroup)
            return intent
        }
    }

    override fun stopEmergencyGroup() {
        stopGroup()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        // Removes a start that has not yet run, so recording cannot begin after the screen is
        // destroyed.
        handler.removeCallbacks(startTalkingRunnable)
        mBoundService?.pauseTalking()
    }

}
