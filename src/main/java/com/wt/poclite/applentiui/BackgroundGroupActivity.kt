/*
 * Shows one group's talk on a screen that counts down and closes unless talk is under way.
 * onCreate reads the intent extras, adds the talk-circle fragment once and starts the CloseTimer.
 * onServiceConnected resolves the group and saves it as the service's talk target, and onResume
 * silences every source but audioSourceId. Local and remote start/end events cancel and restart
 * the one timer. The shared isRemoteTalking flag keeps a local talk from restarting it while a
 * remote talker holds the group, and onDestroy clears the mutes and cancels the timer.
 */
package com.wt.poclite.applentiui

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.value
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import roboguice.util.Ln

/**
 * Short-lived view of a single group's talk. Other audio sources are muted
 * while it is shown, and it closes itself when its countdown runs out.
 */
open class BackgroundGroupActivity : BasePTTActivity() {
    private lateinit var groupUri: String
    private var groupDisplayName: String? = null
    private var selectedGroup: PTTGroup? = null
    private var target: TalkTarget? = null
    /**
     * A value of 0 means the extra was missing, and onCreate rejects that with require.
     */
    private var audioSourceId: Int = 0
    private var listenOnly: Boolean = false
    private var initialTimer: Int = 0
    private var closeTimer: CloseTimer? = null
    /**
     * Volatile because remote talk callbacks write it and then hand UI work to runOnUiThread,
     * while the local talk handlers read it.
     */
    @Volatile private var isRemoteTalking: Boolean = false
    override val contentView = R.layout.applenti_background_group_activity

    /**
     * Returns null until the service is bound, then builds the target once from selectedGroup and
     * caches it. It relies on onServiceConnected having set selectedGroup before it calls this.
     */
    override fun getTalkTarget(): TalkTarget? = mBoundService?.let {
        target ?: TalkTarget.newTarget(selectedGroup!!).also { target = it }
    }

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

    private val talkCircleFragment: GroupTalkCircleFragment?
        get() {
            // Finds the fragment by the tag onCreate adds it under; null if it is not added yet or
            // has another type.
            val f: Fragment? = supportFragmentManager.findFragmentByTag("default")
            return if (f is GroupTalkCircleFragment) {
                f
            } else {
                null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        groupUri = intent.getStringExtra("groupUri") ?: ""
        groupDisplayName = intent.getStringExtra("groupDisplayName")
        audioSourceId = intent.getIntExtra("audioSourceId", 0)
        listenOnly = intent.getBooleanExtra("listenOnly", false)
        initialTimer = intent.getIntExtra("timer", PTTPrefs.PREF_backgroundGroupTimer.value)
        require(audioSourceId != 0) { "No audioSourceId" }
        // A missing extra already falls back to the preference; a negative one falls back here
        // too.
        if (initialTimer < 0) initialTimer = PTTPrefs.PREF_backgroundGroupTimer.value

        // Only on first creation, because after recreation the fragment manager restores the
        // fragment under the same tag and a second add would duplicate it.
        if (savedInstanceState == null) {

            supportFragmentManager.beginTransaction()
                    .add(R.id.container, GroupTalkCircleFragment.newInstance(groupUri, listenOnly),
                            "default")
                    .commit()
        }

        // add a small margin on top of the configured timer
        CloseTimer(initialTimer * 1000 + 1500L, 1000L).also {
            // With a 10 s timer this counts down 11500 ms, so the first tick shows " 11".
            it.start()
            closeTimer = it
        }

        findViewById<TextView>(R.id.topNickname).text = getString(R.string.GroupColonName,
                groupDisplayName)

        // Collection is tied to this activity, and true means the local user started talking.
        PTTListeners.meSpeakingEvent.launchOnEach(this) {
            if (it) {
                onMeStartTalk()
            } else {
                onMeEndTalk()
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.background_group, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Moves to the group fully
        if (id == R.id.menuGoToGroup) {
            Ln.i("BGDEBUG moving to the group fully")
            // Before the service connects selectedGroup is null, so nothing starts but the item
            // still counts as handled.
            selectedGroup?.getGroupIntent(this)?.let { startActivity(it) }
            return true
        }
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Ln.d("ONEDEBUG onServiceConnected")
        super.onServiceConnected(name, service)
        // Stops here if the binding gave no service, leaving selectedGroup unset.
        mBoundService ?: return
        selectedGroup = ContactList.getOrCreateGroup(this, groupUri)
        // This is the first getTalkTarget call that can build the target, since selectedGroup was
        // just set.
        mBoundService?.setSavedTalkTarget(getTalkTarget())
        val talker = selectedGroup?.talkingUser?.value
        // Replays a start for a user already talking, so the timer is cancelled even though the
        // real start event came earlier.
        talker?.let { onRemoteStartTalk(selectedGroup, it,
                "onServiceConnected: User already talking in group",
                AudioSource(audioSourceId, 0, false)) }
    }

    override fun onResume() {
        Ln.d("ONEDEBUG onResume")
        super.onResume()
        // Only this activity's audio source stays audible
        mBoundService?.muteAllExcept(audioSourceId)
    }

    override fun continueRecording(upDown: Int) {
        // Uses the cached target, which stays null until getTalkTarget has built it.
        mBoundService?.continueTalking(target, upDown)
    }

    public override fun onDestroy() {
        Ln.d("ONEDEBUG onDestroy")
        super.onDestroy()
        // Undoes the muteAllExcept call made in onResume.
        mBoundService?.clearMutes()
        closeTimer?.cancel()
    }

    override fun onMyTalkProgress(timeLeftMillis: Long, progress: Int) {
        runOnUiThread {
            talkCircleFragment?.onMyTalkProgress(progress)
        }
    }

    fun onMeStartTalk() {
        Ln.d("onMeStartTalk")
        // While a remote user talks the timer is already cancelled, so only the title needs
        // clearing otherwise.
        if (!isRemoteTalking) {
            closeTimer?.cancel()
            supportActionBar?.title = ""
        }
    }

    fun onMeEndTalk() {
        Ln.d("onMeEndTalk")
        if (!isRemoteTalking) {
            // CountDownTimer.start restarts from the full duration, not from where cancel stopped
            // it.
            closeTimer?.start()
        }
    }

    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String,
            audioSource: AudioSource) {
        Ln.d("onRemoteStartTalk $group $user $message $audioSource")
        if (group == null) return
        // Talk in any other group does not affect this screen.
        if (group != selectedGroup) return
        isRemoteTalking = true
        closeTimer?.cancel()
        runOnUiThread {
            supportActionBar?.title = ""
            DeviceCompat.onOtherTalk(isRemoteTalking, this)
        }
    }

    override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, message: String, originId: Int,
            lastsMillis: Long) {
        if (group == null) return
        if (group != selectedGroup) return
        isRemoteTalking = false
        // Restarts the full countdown once the group's talker ends.
        closeTimer?.start()
        runOnUiThread {
            DeviceCompat.onOtherTalk(isRemoteTalking, this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Ln.e("ONEDEBUG onNewIntent %s", intent)
    }

    override fun onPause() {
        super.onPause()
        // Reports no other talker whenever the screen is paused, even mid-talk.
        DeviceCompat.onOtherTalk(false, this)
    }
}
