/*
 * Runs one side of a one-to-one full-duplex call, driven by a small state machine. Signalling
 * starts once the service binds: the answering side sends "180" and rings, while the calling side
 * sends an init request and waits. Peer responses arrive as CALL_INIT_RESP messages, and their
 * first token is mapped to a state that enterState applies on the UI thread, updating the title,
 * tones and buttons. A proximity sensor dims the screen and blocks chat touches while the phone is
 * near the face. Teardown lives in onFinish, which runs at most once per instance and is reached
 * from both HANGUP and onStop.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.os.Vibrator
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SystemNotifications
import com.wt.poclite.ui.databinding.ActivityOneToOneCallBinding

import fi.wt.media.OneToOneSystemMessages

import roboguice.util.Ln

/**
 * Registers itself as the proximity listener in onResume and unregisters in onFinish.
 */
open class FullDuplexCallActivity : BasePTTActivity(), SensorEventListener {

    /**
     * Peer id from the "uid" extra; incoming messages from any other uid are ignored.
     */
    private lateinit var uid: String

    private val viewBinding by lazy {
        ActivityOneToOneCallBinding.inflate(layoutInflater)
    }

    override val binding: ActivityOneToOneCallBinding get() = viewBinding

    private var player: MediaPlayer? = null
    /**
     * Taken from the intent and sent after the code in every response; it may be null.
     */
    private var sessionId: String? = null
    /**
     * True on the side that received the call; it picks the answering flow in onServiceConnected
     * and the tone played on RINGING.
     */
    private var isCallAnswer: Boolean = false
    /**
     * Set by the first onFinish so teardown and BYE happen once; onResume closes the screen when
     * it is set.
     */
    private var isFinished = false
    /**
     * Last state entered; HANGUP reads it before it is overwritten, so the end tone plays only
     * after IN_CALL.
     */
    private var callState = CallState.START

    private var selectedUser: PTTUser? = null
    private var mnuMapItem: MenuItem? = null
    private var mnuChatItem: MenuItem? = null

    /**
     * Fixed at CHAT, so the chat menu item, shown only in MAP mode, stays hidden.
     */
    private val viewMode = ViewMode.CHAT;
    private var mSensorManager: SensorManager? = null
    private var mProximity: Sensor? = null
    /**
     * Window brightness captured at the end of onCreate, restored when the device moves away and
     * on finish.
     */
    private var mSavedBrightness: Float = 0f
    /**
     * Makes the sensor handler act only on near/far transitions, and makes menu selection a no-op
     * while near.
     */
    private var deviceNear: Boolean = false

    companion object {
        private const val WEBCHAT_FRAGMENT = "WebChatFragment"

        // Session id of the call shown while the screen is off; cleared when the call finishes.
        var screenOffSessionId: String = ""
    }

    private enum class CallState {
        START, CALLING, RINGING, IN_CALL, BUSY, HANGUP
    }

    private enum class ViewMode {
        CHAT, MAP
    }

    /**
     * Handles only CALL_INIT_RESP from the current peer; the session field is not compared.
     * Example: "486 abc" splits into ["486","abc"] and maps to BUSY, while a bare "BYE" is
     * rejected as too short.
     */
    override fun onOneToOneSystemMessage(uid: String, msg: String, timeMs: Long, code: Int) {
        if (code == OneToOneSystemMessages.CALL_INIT_RESP.code) {
            if (uid == this.uid) {
                // SIP codes...
                Ln.i("CALLDEBUG 1-1 resp: $msg")
                // Splits on single spaces and drops trailing empty fields, so "200 x " still
                // yields two fields.
                val fields: Array<String> = msg.split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (fields.size < 2) {
                    Ln.e("CALLDEBUG Too short")
                    return
                }
                // may check sessionId at this point..
                val newState = when (fields[0]) {
                    "180" -> CallState.RINGING
                    "200" -> CallState.IN_CALL
                    "486" -> CallState.BUSY
                    "BYE" -> CallState.HANGUP
                    else -> {
                        Ln.e("CALLDEBUG Unknown message")
                        return
                    }
                }
                // enterState touches views, so it is posted to the UI thread.
                runOnUiThread { enterState(newState) }
            }
        }
    }

    /**
     * The talk target is set directly in enterState on IN_CALL rather than through this hook.
     */
    override fun getTalkTarget(): TalkTarget? {
        return null
    }

    /**
     * Proximity readings are in centimetres, and the threshold is min(3, maximumRange). Example: a
     * binary sensor with range 1.0 reports 0 (near) or 1.0 (far); a sensor with range 5 switches
     * at 3.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values[0]
        val params = window.attributes
        val fragment = supportFragmentManager.findFragmentByTag(WEBCHAT_FRAGMENT) as? WebChatFragment
        Ln.d("PROXIMDEBUG dis $distance max ${mProximity?.maximumRange ?: -1f} bri ${params.screenBrightness}")
        // Safe to unwrap because the listener is registered only when a proximity sensor exists.
        val max = mProximity!!.maximumRange.toDouble()
        if (distance < Math.min(3.0, max)) { // TODO: might be better to calculate 3 cm proximity differently
            if (deviceNear) {
                Ln.d("PROXIMDEBUG device already near")
                return
            }
            Ln.d("PROXIMDEBUG device near")

            deviceNear = true
            // Brightness 0 dims the screen, and chat touches are disabled so a cheek cannot press
            // anything.
            params.screenBrightness = 0F
            fragment?.disableTouch()
        } else {
            if (!deviceNear) {
                Ln.d("PROXIMDEBUG device already far")
                return
            }
            Ln.d("PROXIMDEBUG device far")

            deviceNear = false
            params.screenBrightness = mSavedBrightness
            fragment?.enableTouch()
        }
        // Writing the attributes back applies the brightness change; it is reached only on a
        // transition.
        window.attributes = params
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        Ln.d("PROXIMDEBUG accuracy changed: %d", accuracy);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ln.d("CALLDEBUG onCreate")

        val uid: String? = intent.getStringExtra("uid")
        if (uid == null) {
            Ln.e("CALLDEBUG No uid for OneToOneActivity")
            showToast("Missing username")
            // Without a peer there is no call, so the screen goes straight to HANGUP.
            enterState(CallState.HANGUP)
            return
        }
        this.uid = uid
        sessionId = intent.getStringExtra("sessionId")
        Ln.d("CALLDEBUG init with sessionId $sessionId")
        isCallAnswer = intent.getBooleanExtra("isCallAnswer", false)
        // Releases the local ringtone before answering; if release throws, the call is hung up
        // instead. The UI enters IN_CALL before "200" is sent to the peer.
        binding.btnAnswerCall.setOnClickListener { btn ->
            Ln.d("CALLDEBUG Answered $sessionId")
            try {
                player?.release()
            } catch (e: IllegalStateException) {
                Ln.e(e, "CALLDEBUG Could not stop player")
                showToast("Could not stop ringtone")
                enterState(CallState.HANGUP)
                return@setOnClickListener
            }
            enterState(CallState.IN_CALL)
            sendResponse("200")
            btn.visibility = View.GONE
        }
        // Only closes the screen; BYE and teardown follow through onStop and onFinish.
        binding.slideEndCall.setOnSlideCompleteListener {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(100)
            finish()
        }
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // May be null on devices without the sensor, which turns off all proximity handling.
        mProximity = mSensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (mProximity != null) {
            Ln.d("PROXIMDEBUG found sensor")
        } else {
            Ln.d("PROXIMDEBUG sensor not found")

        }
        mSavedBrightness = window.attributes.screenBrightness
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Map stays hidden since chat is the only view.
        menuInflater.inflate(R.menu.menu_one_to_one_call, menu)
        mnuMapItem = menu.findItem(R.id.mnuMap);
        mnuChatItem = menu.findItem(R.id.mnuChat);
        // By default chat is default, so hide map
        mnuMapItem?.isVisible = false
        mnuChatItem?.isVisible = viewMode == ViewMode.MAP
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Ln.d("CALLDEBUG new intent")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (deviceNear) {
            return true
        }
        // Handle item selection
        when (item.itemId) {
            R.id.mnuChat -> {
                Ln.d("Switching to chat")
                return true
            }
            R.id.mnuMap -> {
                Ln.d("switching to map")
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Reuses the fragment found by tag so it is not added twice. selectedUser must already be set.
     * executePendingTransactions applies the commit at once, so later tag lookups find the
     * fragment.
     */
    private fun showChat() {
        var fragment = supportFragmentManager.findFragmentByTag(WEBCHAT_FRAGMENT) as? WebChatFragment
        val ft = supportFragmentManager.beginTransaction()
        if (fragment == null) {
            fragment = WebChatFragment.newInstance(this, selectedUser!!, true)
            ft.add(R.id.fragment_container, fragment, WEBCHAT_FRAGMENT)
        }
        ft.show(fragment).commitAllowingStateLoss()

        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Order matters: the echo canceler is enabled before the recorder is reinitialised so the new
     * recorder picks it up, and the user is resolved before showChat needs it.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)

        mBoundService?.oneToOneModel?.stopRingtone()

        PTTPrefs.AppSettings.useEchoCanceler = true
        mBoundService?.reinitAudioRecorder()

        selectedUser = ContactList.getOrCreateUser(this, uid)
        showChat()

        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(" ${selectedUser?.displayName}")
        invalidateOptionsMenu()

        if (isCallAnswer) {
            // Tells the caller this side is ringing.
            sendResponse("180")
            enterState(CallState.RINGING)

        } else {
            // Initiate the call everyone is waiting for
            mBoundService?.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.CALL_INIT_REQ, sessionId ?: "")
            enterState(CallState.CALLING)
        }

    }

    /**
     * Each state sets the title. RINGING plays a looped ringback for the caller, or stops
     * ringtones and shows the answer button for the callee. IN_CALL starts talking to the peer.
     * HANGUP tears down and closes the screen. callState is updated last so HANGUP can still see
     * the previous state.
     */
    private fun enterState(newState: CallState) {
        Ln.d("CALLDEBUG enterState $newState")
        if (newState == CallState.CALLING) {
            binding.toolbarTitle.titleLabel.setText(R.string.Calling)
            // do nothing but wait
            binding.btnAnswerCall.visibility = View.GONE
        } else if (newState == CallState.RINGING) {
            binding.toolbarTitle.titleLabel.setText(R.string.Ringing)
            if (!isCallAnswer) play(R.raw.ringback_tone_s16, true)
            else {
                reset()

                play(R.raw.old_phone_s16, true)
                binding.btnAnswerCall.visibility = View.VISIBLE
            }
        } else if (newState == CallState.IN_CALL) {
            binding.toolbarTitle.titleLabel.setText(R.string.InCall)

            mBoundService?.play(R.raw.talk_s16)
            mBoundService?.continueTalking(TalkTarget.newTarget(uid, 4, null))
            reset()
        } else if (newState == CallState.BUSY) {
            binding.toolbarTitle.titleLabel.setText(R.string.Busy)
            play(R.raw.busy_tone_s16, true)
        } else if (newState == CallState.HANGUP) {
            binding.toolbarTitle.titleLabel.setText(R.string.CallEnded)
            binding.slideEndCall.setText(getString(R.string.Close))
            onFinish()
            if (callState == CallState.IN_CALL) play(R.raw.talkend_quieter_s16, false)

            Ln.i("Finishing")
            finish()
        }
        callState = newState

    }

    /**
     * Ending the call here means leaving the screen ends it; onFinish tolerates repeat calls.
     */
    override fun onStop() {
        super.onStop()
        onFinish()
    }

    /**
     * The guarded block runs once. Clearing screenOffSessionId and restarting the foreground
     * notification happen on every call.
     */
    private fun onFinish() {
        // in some cases onStop is called multiple time, if screen is turned off. in other cases not.
        if (!isFinished) {
            Ln.d("CALLDEBUG onFinish")
            isFinished = true
            mSensorManager?.unregisterListener(this)
            val params = window.attributes
            // Attributes are written only when the brightness actually differs.
            if (params.screenBrightness != mSavedBrightness) {
                params.screenBrightness = mSavedBrightness
                window.attributes = params
            }
            // Reverses the echo-canceler setting from onServiceConnected before the recorder is
            // reinitialised again.
            PTTPrefs.AppSettings.useEchoCanceler = false
            sendResponse("BYE")
            mBoundService?.pauseTalking()
            mBoundService?.reinitAudioRecorder()
            player?.release()
        }
        screenOffSessionId = ""
        mBoundService?.let {
            SystemNotifications.startInForeground(it)
        }
    }

    public override fun onResume() {
        super.onResume()
        // A finished call cannot resume, so the screen closes.
        if (isFinished) {
            Ln.d("CALLDEBUG onResume but call already finished, finishing")
            finish()
            return
        }
        mProximity?.also { mProximity ->
            mSensorManager?.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL)
        }
        Ln.d("CALLDEBUG onResume $this")
    }

    /**
     * Releases any previous player and ignores errors from that. Failures while setting up the new
     * player release it and rethrow to the outer catch, which only logs, so a missing tone never
     * stops the call.
     */
    private fun play(resId: Int, loop: Boolean) {
        try {
            player?.release()
        } catch (e: Exception) {
        }
        try {
            val mp = MediaPlayer()
            try {
                // use closes the resource descriptor after setDataSource.
                resources.openRawResourceFd(resId).use { afd ->
                    mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
                mp.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                mp.isLooping = loop
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                mp.release()
                throw e
            }
            this.player = mp
        } catch (e: Exception) {
            Ln.e(e, "CALLDEBUG Could not open %s", resources.getResourceName(resId))
        }
    }

    private fun sendResponse(code: String) {
        Ln.d("CALLDEBUG sending response $code")
        // Payload is "code sessionId", for example "200 abc", the same form the receiver splits on
        // spaces.
        mBoundService?.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.CALL_INIT_RESP, "$code $sessionId")
    }

    override fun onOneToOneMessage(user: PTTUser): Boolean {
        // Returning false leaves messages from other users to other handlers.
        if (uid != user.uid) return false
        runOnUiThread {
            val fragment = supportFragmentManager
                    .findFragmentByTag(WEBCHAT_FRAGMENT) as? WebChatFragment
            fragment?.onNewMessage(this, user)
        }
        return true
    }

    override fun onMyTalkProgress(msElapsed: Long, level: Int) {
        Ln.d("onMyTalkProgress $level")
        // level uses signed short max values, calculate into view
        val maxVolume: Float = 32767.0f
        // Scales level against 32767. Example: level 16383 with progress max 100 gives about
        // 49.998, shown as 49.
        val percentage = level.toFloat() / maxVolume * binding.progressBar.max
        binding.progressBar.progress = percentage.toInt()
    }


    // Disable hardware back press
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, so the call can only be ended with the slider.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun reset() {
        mBoundService?.oneToOneModel?.stopRingtone()
        try {
            player?.release()
            // Cleared so a later release is skipped.
            player = null
        } catch (e: IllegalStateException) {
            Ln.d("CALLDEBUG ignoring reset fail")
        }
    }

    override fun canAcceptIncomingOneToOneCall(uid: String): Boolean {
        // Answers false for every uid.
        return false
    }
}
