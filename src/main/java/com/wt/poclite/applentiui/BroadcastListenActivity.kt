/*
 * Plays a single user's broadcast and ends the screen on a timer that pauses while the broadcast
 * is heard. onCreate takes the broadcaster's uid from the intent, adds a TalkCircleFragment once
 * and starts the timer from the background-group preference. On service connection and on every
 * new intent, assumeTalkStarted resolves the user, shows the name, mutes all but that user and
 * replays a remote start. Remote start and end events for the broadcast source cancel or restart
 * the timer and are forwarded to the fragment; onDestroy cancels the timer and clears the mutes.
 */
package com.wt.poclite.applentiui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.Menu
import com.androidquery.AQuery
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.AudioSourceManager
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.value
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import roboguice.util.Ln

/**
 * Shows an incoming broadcast and closes itself after a countdown
 */
class BroadcastListenActivity : BasePTTActivity() {
    private lateinit var aq: AQuery
    private var selectedUser: PTTUser? = null
    private lateinit var uid: String
    override val contentView = R.layout.one_to_one_activity
    private var talkTarget: TalkTarget? = null
    private var closeTimer: CloseTimer? = null
    @Volatile private var isRemoteTalking: Boolean = false

    override fun getTalkTarget(): TalkTarget? = talkTarget

    private inner class CloseTimer(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left, so 7400 ms displays as " 7".
            supportActionBar?.title = (" " + millisUntilFinished / 1000)
        }

        override fun onFinish() {
            Ln.d("Timer finished")
            finish()
        }
    }

    private val talkCircleFragment: TalkCircleFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentByTag("talkCircle")
            // Null if the fragment is not added yet or has another type.
            return if (fragment is TalkCircleFragment) fragment
            else null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        aq = AQuery(this)

        // Without a uid the activity finishes at once and the rest of setup is skipped, leaving
        // uid unset.
        intent.getStringExtra("uid")?.also {
            uid = it
        } ?: run {
            Ln.e("No uid for Broadcast")
            finish()
            return
        }

        // Added only on first creation, because a recreated activity gets the fragment back from
        // the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, TalkCircleFragment.newInstance(true), "talkCircle")
                    .commit()
        }
        // With a preference of 10 s this counts down 11500 ms.
        closeTimer = CloseTimer(PTTPrefs.PREF_backgroundGroupTimer.value * 1000 + 1500L,
                1000L)
        closeTimer?.start()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.one_to_one, menu)
        return true
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Ln.d("ONEDEBUG onServiceConnected")
        super.onServiceConnected(name, service)
        // Run here because assumeTalkStarted does nothing until the service is bound.
        assumeTalkStarted()
    }

    override fun onResume() {
        Ln.d("ONEDEBUG onResume")
        super.onResume()
        // Only the broadcasting user stays audible
        mBoundService?.muteAllExceptUser(uid)
    }

    // We don't record
    override fun continueRecording(upDown: Int) {}

    public override fun onDestroy() {
        Ln.d("ONEDEBUG onDestroy")
        // Cancelled first so onFinish cannot call finish on an activity already being destroyed.
        closeTimer?.cancel()
        super.onDestroy()
        mBoundService?.clearMutes()
    }

    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String,
            audioSource: AudioSource) {
        Ln.d("onRemoteStartTalk $group $user $message $audioSource")
        // Talk from any source other than the broadcast one is ignored.
        if (audioSource != AudioSourceManager.BROADCAST_ID) return
        isRemoteTalking = true
        closeTimer?.cancel()
        runOnUiThread {
            supportActionBar?.title = ""
            talkCircleFragment?.onRemoteStartTalk(user)
                 ?: Ln.d("No TalkCircleFragment")
        }
    }

    override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, message: String, originId: Int,
            lastsMillis: Long) {
        // Only an end with originId -1 is handled; the log treats any other id as a non-broadcast
        // talk.
        if (originId != -1) {
            Ln.d("Non-broadcast talkburst ended")
            return
        }
        isRemoteTalking = false
        // Restarts the full countdown after the broadcast ends.
        closeTimer?.start()
        runOnUiThread {
            talkCircleFragment?.onRemoteEndTalk(originId, lastsMillis)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Ln.d("onNewIntent $intent")
        // Because of SINGLE_TOP, a repeat broadcast reaches this instance here, so the talk is
        // assumed started again.
        assumeTalkStarted()
    }

    private fun assumeTalkStarted() {
        // Does nothing before the service is bound, which is why onServiceConnected calls this
        // too.
        mBoundService?.let {
            selectedUser = ContactList.getOrCreateUser(this, uid)
            aq.id(R.id.topNickname).text(getString(R.string.Broadcast) + " "
                    + selectedUser!!.displayName)
            it.muteAllExceptUser(uid)
            // Replays a start with the broadcast source so the timer is cancelled and the fragment
            // shows the talk, even if the real start arrived earlier.
            onRemoteStartTalk(null, selectedUser!!, "User probably already talking",
                    AudioSourceManager.BROADCAST_ID)
        }
    }

    companion object {
        fun newInstance(context: Context, uid: String): Intent {
            val i = Intent(context, BroadcastListenActivity::class.java)
            i.putExtra("uid", uid)
            // NEW_TASK lets a non-activity context start this; SINGLE_TOP reuses an instance
            // already on top and delivers to onNewIntent.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            return i
        }
    }
}
