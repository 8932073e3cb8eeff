/*
 * Runs a one-to-one talk screen with a single partner, whose uid comes from the launching intent's
 * "uid" extra. onCreate adds a UserTalkCircleFragment under the tag "default", and talk-progress
 * updates later find it by that tag. When the service binds, onServiceConnected checks that the
 * service's one-to-one partner still equals uid. It then resolves selectedUser and follows the
 * model's timer flow to set the action bar title or finish. Home and Back both ask the model to
 * stop one-to-one mode, and onDestroy ends the timer and sends MODE_STOP to the partner.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.wt.poclite.applentiui.UserTalkCircleFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.AudioSourceManager
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.launchOnEach
import fi.wt.media.OneToOneSystemMessages
import roboguice.util.Ln

open class BasicOneToOneActivity : BasePTTActivity() {

    companion object {
        /**
         * Callers must still add the "uid" string extra, or onCreate finishes the activity
         * straight away.
         */
        fun newInstance(context: Context) = Intent(context, newPortraitOrLandscapeActivity(BasicOneToOneActivity::class))
    }
    /**
     * Built once by getTalkTarget and never cleared here, so later calls return the first target
     * built.
     */
    protected var _target: TalkTarget? = null

    override val contentView = R.layout.one_to_one_activity

    override fun getTalkTarget(): TalkTarget? {
        // Returns null until the service is bound and onServiceConnected has set selectedUser;
        // only then is a target created and cached.
        if (mBoundService == null) return null
        if (_target == null) {
            val selUser = selectedUser ?: return null

            _target = TalkTarget.newTarget(selUser)
        }

        return _target
    }

    /**
     * Looked up on every access instead of held, so it follows the fragment the manager restores
     * after recreation; it is null if the tag holds some other fragment.
     */
    private val talkCircleFragment: UserTalkCircleFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentByTag("default")
            return if (fragment is UserTalkCircleFragment) {
                fragment
            } else null
        }

    /**
     * Assigned only in onServiceConnected, after the partner check passes, so it is null until
     * then.
     */
    protected var selectedUser: PTTUser? = null
        private set
    private lateinit var uid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without the extra the activity finishes before uid is assigned.
        val extraUid = intent.getStringExtra("uid")
        if (extraUid == null) {
            Ln.e("No uid for OneToOneActivity")
            finish()
            return
        }
        uid = extraUid

        // Only on first creation; after recreation the fragment manager restores the "default"
        // fragment itself, and adding it again would create a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, UserTalkCircleFragment.newInstance(uid), "default")
                .commit()

        }

        // Only true values act; a false from the flow does nothing.
        PTTListeners.meSpeakingEvent.launchOnEach(this) { me ->
            if (me)
                onMeStartTalk()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.one_to_one, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only asks the model to stop; this handler does not call finish itself.
                mBoundService?.oneToOneModel?.stopOneToOneMode(uid)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // UI Serice listener

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Ln.d("ONEDEBUG onServiceConnected")
        super.onServiceConnected(name, service)

        if (mBoundService == null) {
            return
        }

        // A null oneToOneModel gives a null p, which never equals uid, so that case also finishes.
        val p = mBoundService?.oneToOneModel?.partnerUidOrEmpty
        if (p != uid) {
            Ln.i("No partner anymore")
            finish()
            return
        }

        val userString_new = uid

        selectedUser = ContactList.getOrCreateUser(this, userString_new)

        findViewById<TextView>(R.id.topNickname)?.let {
            it.text = getString(R.string.OneToOneToprow, selectedUser!!.displayName)
        }

        // XXX do we need more checks here in order to verify that the partner did not change?
        // start timer logic
        if (mBoundService?.oneToOneModel?.partnerUidOrEmpty != userString_new) {
            Ln.e("ONEDEBUG wrong partner " + mBoundService?.oneToOneModel?.partnerUidOrEmpty + " != " + userString_new)
            finish()
            return
        }

        // The collection is tied to this activity through launchOnEach. -1 finishes and -2 clears
        // the title. Any other value is divided by 1000 with Long integer division and shown after
        // a space, so 15999 shows " 15".
        mBoundService?.oneToOneModel?.let { model ->
            model.oneToOneTimerValue.launchOnEach(this) { value ->
                if (value == -1L) {
                    Ln.i("ONEDEBUG timer value $value FINISHED")
                    finish()
                } else {
                    Ln.d("ONEDEBUG timer value $value")
                    if (value == -2L) {
                        supportActionBar?.title = ""
                    } else {
                        supportActionBar?.title = " " + value / 1000
                    }
                }
            }

        }

        // Covers a partner who was already talking before the bind: it replays onRemoteStartTalk
        // with no group and NO_CURRENT_AUDIO_SOURCE, which clears the title.
        mBoundService?.let { service ->
            if (service.isCurrentlySpeaking(uid)) {
                onRemoteStartTalk(null, selectedUser!!,
                    "onServiceConnected: User already talking",
                    AudioSourceManager.NO_CURRENT_AUDIO_SOURCE)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var ret = false

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                Ln.d("BACK TO GROUP")

                mBoundService?.oneToOneModel?.stopOneToOneMode(uid)

                ret = true
            }
        }

        // Back is consumed here, and every other key goes to the default handling.
        return if (ret) ret else super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        Ln.d("ONEDEBUG onResume")
        super.onResume()

        // Before the bind this check is skipped; onServiceConnected repeats it once the service
        // arrives.
        val service = mBoundService ?: return
        val p = service.oneToOneModel.partnerUidOrEmpty
        if (p != uid) {
            Ln.i("No partner anymore")
            finish()
            return
        }

        Ln.d("partner still " + uid)
    }

    override fun continueRecording(buttonId: Int) {
        // getTalkTarget can still be null here, and it is passed on as it is.
        mBoundService?.continueTalking(getTalkTarget(), buttonId)
    }


    override fun onDestroy() {
        Ln.d("ONEDEBUG onDestroy, clearing mutes")
        super.onDestroy()

        // Runs on every destroy while a service is bound: it ends the timer and tells the partner
        // the mode stopped.
        mBoundService?.oneToOneModel?.onOneToOneTimerEnd()

        mBoundService?.let {
            it.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.MODE_STOP)
        }
    }

    override fun onMyTalkProgress(talkId: Long, value: Int) {
        // runOnUiThread keeps the fragment update on the main thread, whichever thread calls this.
        runOnUiThread {
            this@BasicOneToOneActivity.talkCircleFragment?.onMyTalkProgress(value)
        }
    }
    private fun onMeStartTalk() {
        Ln.d("onMeStartTalk")
        // The local user starting to talk resets the missed one-to-one uid to the empty string.
        mBoundService?.oneToOneModel?.missedOneToOneUid?.value = ""
    }

    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String, audioSource: AudioSource) {
        Ln.d("onRemoteStartTalk $group $user $message $audioSource")
        // Group talk is ignored; only direct talk from selectedUser clears the countdown title.
        if (group != null) return


        if (selectedUser != null && selectedUser == user) {
            runOnUiThread {
                supportActionBar?.title = ""
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only logs it; the intent is not stored and uid is not read again, so the screen stays on
        // its first partner.
        Ln.e("ONEDEBUG onNewIntent " + intent)
    }
}
