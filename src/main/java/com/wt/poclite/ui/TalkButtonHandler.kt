/*
 * Drives the look of the hold-to-talk button and its label on the main screen, while subclasses
 * decide how talk events and group changes map onto it. Construction looks up both views in the
 * activity and sends button touches to the activity itself. Every state change goes through
 * setButtonBackground, which also records the state. reportSpeechVolume reads that record and only
 * recolors the button while it is ME_TALKING. newInstance picks the concrete subclass from a
 * flavor feature flag.
 */
package com.wt.poclite.ui

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import roboguice.util.Ln

abstract class TalkButtonHandler(protected val activity: ClassicMainActivity) {

    val btnHoldToTalk: RelativeLayout
    val lblButtonText: TextView
    // For controlling speech volume indicator
    private var mState: TalkbuttonState? = null

    /**
     * The activity's content view must already contain btnTalk and lblButtonText when a handler is
     * built. Touch handling stays with the activity, not with this class.
     */
    init {
        btnHoldToTalk = activity.findViewById<RelativeLayout>(R.id.btnTalk)
        lblButtonText = activity.findViewById<TextView>(R.id.lblButtonText)
        btnHoldToTalk.setOnTouchListener(activity)
    }

    /**
     * Records the state before drawing so reportSpeechVolume can tell whether speech brightness
     * applies. Drawing for IDLE is left to the subclass.
     */
    fun setButtonBackground(state: TalkbuttonState) {
        mState = state
        when (state) {
            TalkbuttonState.IDLE_ONETOONE -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.onetoonebtn)
                lblButtonText.setTextColor(Color.WHITE)
            }
            TalkbuttonState.IDLE_GROUP -> {
                btnHoldToTalk.setBackgroundResource(FlavorConfigBase.getTalkbtnDefaultDrawable())
                lblButtonText.setTextColor(FlavorConfigBase.getTalkbtnDefaultTextColor())
            }
            TalkbuttonState.IDLE -> drawIdleButton()
            TalkbuttonState.LOGGED_OUT -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.redbtn)
                lblButtonText.setTextColor(Color.WHITE)
            }
            TalkbuttonState.DISCONNECTED, TalkbuttonState.OTHER_TALKING_INACTIVE -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.blackbtn)
                lblButtonText.setTextColor(Color.WHITE)
            }
            TalkbuttonState.ME_TALKING -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.bluebtn)
                lblButtonText.setTextColor(Color.WHITE)
            }
            TalkbuttonState.OTHER_TALKING_GROUP -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.other_talking_group_btn)
                lblButtonText.setTextColor(Color.WHITE)
            }
            TalkbuttonState.OTHER_TALKING_ONETOONE -> {
                btnHoldToTalk.setBackgroundResource(R.drawable.other_talking_onetoone_btn)
                lblButtonText.setTextColor(Color.WHITE)
            }
        }
    }

    protected abstract fun drawIdleButton()

    abstract fun onMeTalking(talkTarget: TalkTarget)

    abstract fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser?, silent: Boolean, source: AudioSource)

    abstract fun onRemoteEndTalk(group: PTTGroup?, user: PTTUser?, queueEmpty: Boolean, qSize: Int)

    abstract fun onIdle()

    abstract fun onActiveGroupSet(newGroup: PTTGroup?)

    open fun onJoinGroupProgress(groupId: String) {
        // Ignore by default
    }

    open fun onLeaveGroup(groupId: String) {
        // Ignore by default
    }

    open fun setUIStateInGroup() {
        // Ignore by default
    }

    abstract fun setNoGroup()

    /** Current temporary talk target shown on the Talk button, if any.  */
    abstract fun getTemporaryTalkTarget(): TalkTarget?

    fun setButtonState(state: TalkbuttonState, resString: Int) {
        setButtonBackground(state)
        lblButtonText.setText(resString)
    }

    /**
     * Works like the resource overload but also logs, and a null text leaves the label empty.
     */
    fun setButtonState(state: TalkbuttonState, text: String?) {
        Ln.d("Setting button state %s %s", state, text)
        setButtonBackground(state)
        lblButtonText.text = text
    }

    fun onDisconnected() {
        setButtonState(TalkbuttonState.DISCONNECTED, R.string.Disconnected)
    }

    fun setUIStateLoggedOut() {
        setButtonState(TalkbuttonState.LOGGED_OUT, R.string.TouchToLogin)
    }

    /**
     * Replaces the button's layout params with match-parent in both directions, so it fills its
     * parent. The params are the LinearLayout type.
     */
    fun setFullscreen() {
        val bp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        btnHoldToTalk.layoutParams = bp
    }

    /**
     * Ignored unless the last state set was ME_TALKING. Each call turns the button into a flat
     * green color whose brightness follows vol, and that color replaces the drawable until the
     * next setButtonBackground.
     */
    fun reportSpeechVolume(vol: Int) {
        if (mState != TalkbuttonState.ME_TALKING)
            return

        // Brightness is vol divided by 10922.333. For example, vol 5461 gives about 0.5 and vol
        // 10922 about 1.0, while larger vol gives more than 1. hsv lives in the companion object,
        // so all handlers share and overwrite it.
        hsv[2] = vol / 10922.333f
        btnHoldToTalk.setBackgroundColor(Color.HSVToColor(hsv))
    }

    enum class TalkbuttonState {
        /** Not any special state  */
        IDLE,
        /** Default state for one-to-one mode.  */
        IDLE_ONETOONE,
        /** Default state for group call mode  */
        IDLE_GROUP,
        /** Client is not logged into server  */
        LOGGED_OUT,
        /** Client is disconnected from the server  */
        DISCONNECTED,
        /** The user is talking  */
        ME_TALKING,
        /** Another person is talking in a group  */
        OTHER_TALKING_GROUP,
        /** Another person is talking in a one-to-one call  */
        OTHER_TALKING_ONETOONE,
        /** Another person is talking; drawn like the disconnected state  */
        OTHER_TALKING_INACTIVE
    }

    companion object {

        /** Colors for updating the UI on speech indicator changes: green hue, brightness follows speech volume  */
        private val hsv = floatArrayOf(120.0f, 1.0f, 0.0f)

        /**
         * Returns IdenTalkButtonHandler when the BUTTON_STYLE_IDEN feature is on, and
         * PoCTalkButtonHandler otherwise. Either one is built from the given activity, so the same
         * view preconditions apply.
         */
        fun newInstance(p_activity: ClassicMainActivity): TalkButtonHandler {

            return if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.BUTTON_STYLE_IDEN)) PoCTalkButtonHandler(p_activity) else IdenTalkButtonHandler(p_activity)
        }
    }
}
