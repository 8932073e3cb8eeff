/*
 * Shows a push-to-talk circle whose touches start and pause recording, and whose label, colour and
 * circle drawing follow a single ButtonState. The state changes from flows collected while the
 * view exists (audio socket state, own-speaking events, finished playback, pending talkbursts,
 * presence) and from public callbacks such as onRemoteStartTalk and onGroupBusy. Every change goes
 * through setButtonState, which stores the state, rewrites the label via setTalkingText and
 * forwards the state to TalkCircleView. drawUI works out the state again from isAudioConnected and
 * PTTService.isMeSpeaking, and runs on view creation, on resume and whenever the audio connection
 * flips.
 */
package com.wt.poclite.applentiui

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.R.attr
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioPlayerThread
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import fi.wt.media.ConnectionListener.ConnectionEvent
import fi.wt.media.PresenceStatus
import fi.wt.media.StatusWithText
import roboguice.util.Ln
import java.text.MessageFormat
import java.util.UnknownFormatConversionException

/**
 * Acts as the touch listener of its own circle view, which is registered in onCreateView.
 */
open class TalkCircleFragment : Fragment(), View.OnTouchListener {
    /**
     * UNKNOWN has no branch of its own in setTalkingText and falls into its else case.
     */
    enum class ButtonState {
        UNKNOWN, NOONE_TALKING, ME_TALKING, OTHER_TALKING, DISCONNECTED, BUSY, JOINING_GROUP, LOGGING_IN, NOT_JOINED
    }

    protected var mActivity: BasePTTActivity? = null
        private set
    protected var mButtonState = ButtonState.NOONE_TALKING
        private set
    /**
     * Read from the "listenOnly" argument in onCreate and copied to the circle view; when true,
     * onTouch ignores every touch.
     */
    private var listenOnly = false
    private var skipButton: Button? = null
    protected var talkCircleView: TalkCircleView? = null
    protected var talkingTextView: TextView? = null
    /**
     * Zero means no remote talkburst is waiting for playback to finish; onRemoteEndTalk sets it
     * and the audioFinishedPlaying collector clears it.
     */
    private var pendingAudioSourceId: Int = 0
    protected var statusView: TextView? = null
    protected var otherTalkingName = ""
    /**
     * Snapshot taken at construction; after that only the audioSocketState collector changes it,
     * and only for CONNECTED, CONNECTING or DISCONNECTED.
     */
    protected var isAudioConnected = PTTService.audioSocketState.value == ConnectionEvent.CONNECTED


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host context is not a BasePTTActivity.
        mActivity = context as BasePTTActivity
        arguments?.apply {
            listenOnly = getBoolean("listenOnly")
        }
    }

    fun showStatus(string: String) {
        statusView?.text = string
    }

    fun onAudioDisconnected() {
        Ln.i("onAudioDisconnected")
        setButtonState(ButtonState.DISCONNECTED)
    }

    open fun onAudioConnected() {
        Ln.i("onAudioConnected")

        setButtonState(ButtonState.NOONE_TALKING)
    }

    fun onLogout() {
        Ln.d("onLogout")
        setButtonState(ButtonState.DISCONNECTED)
    }

    /**
     * postInvalidate is used rather than invalidate so this can be called off the UI thread.
     */
    fun onMyTalkProgress(position: Int) {
        talkCircleView?.apply {
            setMyTalkAmplitude(position)
            postInvalidate()
        }
    }

    protected fun onMeStartTalk() {
        otherTalkingName = ""
        setButtonState(ButtonState.ME_TALKING)
    }

    private fun onMeEndTalk() {
        setButtonState(ButtonState.NOONE_TALKING)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.talk_circle_fragment, container, false)
        talkCircleView = view.findViewById<TalkCircleView>(R.id.circleView)?.apply {
            setOnTouchListener(this@TalkCircleFragment)
            listenOnly = this@TalkCircleFragment.listenOnly
        }
        talkingTextView = view.findViewById(R.id.textView)
        statusView = view.findViewById(R.id.statusLine)

        // The button asks the bound service to skip the talkburst; the pendingTalkbursts collector
        // below shows it only while the count is above zero.
        skipButton = view.findViewById<Button>(R.id.skipButton).also { skip ->
            skip.setOnClickListener { button ->
                Ln.d("SKIPDEBUG skip clicked")
                mActivity?.mBoundService?.apply {
                    skipTalkburst()
                }
            }
        }
        // Subscribes only if the activity already has a bound service with a timer flow when the
        // view is created. The value is rounded to the nearest thousand, so 2499 shows "2" and
        // 2500 shows "3"; zero or less clears the status line.
        mActivity?.apply {
            mBoundService?.talkburstMaxLengthModel?.apply {
                talkburstMaxLengthTimerValue?.apply {
                    launchOnEach(this@TalkCircleFragment) { value ->
                        Ln.i("Talkburst max length timer $value")
                        if (value > 0) {
                            this@TalkCircleFragment.showStatus(((value + 500) / 1000).toString())
                        } else {
                            this@TalkCircleFragment.showStatus("")
                        }
                    }
                }
            }
        }

        // Only the audio source saved by onRemoteEndTalk returns the state to NOONE_TALKING;
        // finished playback of other ids is ignored.
        PTTListeners.audioFinishedPlaying.launchOnEach(this) { id ->
            if (id == pendingAudioSourceId) {
                Ln.i("Pending audio $id finished playing")
                setButtonState(ButtonState.NOONE_TALKING)
                pendingAudioSourceId = 0
            }
        }

        AudioPlayerThread.pendingTalkbursts.launchOnEach(this) { number ->
            Ln.d("ENDDEBUG pending talkbursts $number")
            skipButton?.visibility = if (number > 0) View.VISIBLE else View.GONE
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presence icon is hidden when the status is Online and shown with its resource and
        // tint otherwise.
        fun setPresence(status: StatusWithText) {
            val (resource, tint) = PTTUser.getPresenceResourceAndTint(requireContext(), status.status)
            view.findViewById<ImageView>(R.id.statusImage)?.apply {
                visibility = if (status.status != PresenceStatus.Online) View.VISIBLE else View.GONE
                this.setImageResource(resource)
                ImageViewCompat.setImageTintList(this, tint)
            }
        }

        PTTPrefs.presenceStatus.launchOnEach(this) {
            setPresence(it)
        }

        PTTListeners.meSpeakingEvent.launchOnEach(this) { speaking ->
            if (speaking) {
                onMeStartTalk()
            } else {
                onMeEndTalk()
            }
        }

        // Events other than these three return without touching state, and drawUI runs only when
        // the connected flag actually changes.
        PTTService.audioSocketState.launchOnEach(this) { event ->
            Ln.d("audioSocketState: $event")
            val connected = when (event) {
                ConnectionEvent.CONNECTED -> true
                ConnectionEvent.CONNECTING -> false
                ConnectionEvent.DISCONNECTED -> false
                else -> return@launchOnEach
            }
            if (connected != isAudioConnected) {
                isAudioConnected = connected
                drawUI()
            }
        }
        // drawUI returns false only on the connected, not-speaking path, in which case
        // NOONE_TALKING is set once more here.
        if (!drawUI()) {
            onMeEndTalk()
        }
    }

    /**
     * Disconnection outranks own speech: with no audio connection the state is DISCONNECTED even
     * if isMeSpeaking is true. Returns true after choosing DISCONNECTED or ME_TALKING and false
     * after NOONE_TALKING, so a call from onResume replaces any OTHER_TALKING or BUSY state.
     */
    protected open fun drawUI(): Boolean {
        val meSpeaking = PTTService.isMeSpeaking()
        Ln.d("drawUI connected: $isAudioConnected meSpeaking: ${PTTService.isMeSpeaking()}")
        if (!isAudioConnected) {
            onAudioDisconnected()
            return true
        } else if (meSpeaking) {
            onMeStartTalk()
            return true
        }
        onMeEndTalk()
        return false
    }

    override fun onPause() {
        super.onPause()
        Ln.d("onPause")
    }

    override fun onResume() {
        super.onResume()
        Ln.d("onResume")
        // Font size is read from preferences on each resume, so a changed setting applies when the
        // user comes back.
        talkingTextView?.apply {
            setTextSize(
                PTTPrefs.getInteger(PTTPrefs.PREF_talkerFontSize).toFloat()
            )
        }
        drawUI()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Moves are dropped first, so sliding a finger out of the circle never stops recording;
        // only UP or CANCEL does.
        if (event.action == MotionEvent.ACTION_MOVE) {
            return false
        }
        Ln.d("onTouch $mButtonState $event")
        if (v.id != R.id.circleView) {
            Ln.d("Touched view not circleView, ignoring")
            return false
        }
        if (listenOnly) {
            Ln.i("View is listen only")
            return false
        }
        // The toast appears for every non-move event while touch-to-talk is disabled.
        if (!PTTPrefs.getBoolean(PTTPrefs.PREF_talkCircleTouch)) {
            mActivity?.showToast(R.string.touchToTalkDisabled)
            return false
        }

        // Handled before the coordinate and state checks, so recording pauses even when the finger
        // lifts outside the circle or the state is disconnected.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {  // Never care if up or cancel is outside circle
            Ln.i("Touched up")
            mActivity?.pauseRecording()
            return true
        }
        // The coordinate check can throw on invalid coordinates
        try {
            // A DOWN outside the circle returns false and does not start recording.
            if (talkCircleView == null || !talkCircleView!!.isCoordinateWithinCircle(
                    event.x,
                    event.y
                )
            ) {
                Ln.d("Not within circle")
                return false
            }
        } catch (e: IllegalArgumentException) {
            Ln.e(e, "MotionEvent error")
            return false
        }

        // BUSY and OTHER_TALKING are not blocked here, so recording can still be requested in
        // those states; the bonk sound plays only once per press, on DOWN.
        if (mButtonState == ButtonState.DISCONNECTED ||
            mButtonState == ButtonState.JOINING_GROUP ||
            mButtonState == ButtonState.LOGGING_IN ||
            mButtonState == ButtonState.NOT_JOINED
        ) {
            Ln.e("Not handling button when disconnected or joining $mButtonState")
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                mActivity?.playBonk()
            }
            return false
        }

        // Returning true consumes the gesture, so the later UP or CANCEL reaches this listener and
        // pauses recording.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            Ln.i("Touched circle Down")
            mActivity?.continueRecording()
        }
        return true
    }

    /**
     * requireContext throws IllegalStateException when the fragment is detached; the exception is
     * caught so the state and the circle view are still updated without the label.
     */
    protected fun setButtonState(newState: ButtonState) {
        Ln.d("setButtonState $mButtonState -> $newState")
        mButtonState = newState
        try {
            val c: Context = requireContext()
            setTalkingText(c, talkingTextView, newState, otherTalkingName)
        } catch (e: IllegalStateException) {
            Ln.e(e, "No Context?")
        }
        talkCircleView?.setButtonState(newState)
    }

    /**
     * A null user is ignored, leaving both the state and the name unchanged.
     */
    fun onRemoteStartTalk(user: PTTUser?) {
        if (user == null) {
            return
        }
        otherTalkingName = user.displayName
        try {
            setButtonState(ButtonState.OTHER_TALKING)
        } catch (e: IllegalStateException) {
            Ln.e(e, "No context?")
        }
    }

    /**
     * With unplayed audio above zero the state stays OTHER_TALKING until audioFinishedPlaying
     * reports this id; otherwise it goes to NOONE_TALKING at once.
     */
    fun onRemoteEndTalk(audioSourceId: Int, unplayed: Long) {
        if (unplayed > 0) {
            pendingAudioSourceId = audioSourceId
            Ln.i("Waiting for audio to finish playing unplayed $unplayed")
        } else {
            setButtonState(ButtonState.NOONE_TALKING)
        }
    }

    fun onGroupBusy() {
        setButtonState(ButtonState.BUSY)
    }

    fun onGroupNotBusy() {
        Ln.d("Group not busy")
        setButtonState(ButtonState.NOONE_TALKING)
    }

    companion object {

        /**
         * Shared by all instances and read by setTalkingText; it changes only when
         * setShowLastTalker is called.
         */
        private var showLastTalker = false

        /**
         * Passes listenOnly through the arguments bundle so that onCreate can read it back.
         */
        fun newInstance(listenOnly: Boolean) = TalkCircleFragment().apply {
            val args = Bundle()
            args.putBoolean("listenOnly", listenOnly)
            arguments = args
        }

        fun setShowLastTalker() {
            showLastTalker = PTTPrefs.getBoolean(PTTPrefs.PREF_showLastTalker)
        }

        /**
         * Static so the label can be drawn without a fragment instance; a null text view makes it
         * do nothing.
         */
        fun setTalkingText(
            context: Context,
            talkingTextView: TextView?,
            newState: ButtonState,
            otherTalkingName: String
        ) {
            talkingTextView?.apply {
                when (newState) {
                    ButtonState.NOONE_TALKING -> {
                        // Falls back to a fixed grey if the theme does not resolve
                        // colorPrimaryDark.
                        val color = try {
                            PTTPrefs.getColorByAttr(context, attr.colorPrimaryDark)
                        } catch (nfe: Resources.NotFoundException) {
                            ContextCompat.getColor(context, R.color.wt_darkgrey)
                        }
                        setTextColor(color)
                        // Names the last remote talker only when the preference is on and a name
                        // is known; a bad format specifier in the string falls back to
                        // NobodyIsTalking.
                        if (showLastTalker && otherTalkingName.isNotEmpty()) {
                            try {
                                val formattedString =
                                    context.getString(R.string.OtherTalked, otherTalkingName)
                                text = formattedString
                            } catch (e: UnknownFormatConversionException) {
                                Ln.e(e, "Unknown format")
                                setText(R.string.NobodyIsTalking)
                            }
                        } else {
                            setText(R.string.NobodyIsTalking)
                        }
                    }
                    ButtonState.ME_TALKING -> {
                        setTextColor(PTTPrefs.getMeTalkingColor(context))
                        setText(R.string.YouAreTalking)
                    }
                    ButtonState.OTHER_TALKING -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_grey))
                        // The string is formatted with MessageFormat, so the name fills a
                        // {0}-style placeholder, unlike the %-style getString formatting used for
                        // OtherTalked.
                        text = MessageFormat.format(
                            context.getString(R.string.OtherIsTalking),
                            otherTalkingName
                        )
                    }
                    ButtonState.DISCONNECTED -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_grey))
                        setText(R.string.Disconnected)
                    }
                    ButtonState.BUSY -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_red))
                        setText(R.string.Busy)
                    }
                    ButtonState.JOINING_GROUP -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_red))
                        setText(R.string.JoiningGroup)
                    }
                    ButtonState.NOT_JOINED -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_red))
                        setText(R.string.GroupNotJoined)
                    }
                    ButtonState.LOGGING_IN -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_red))
                        setText(R.string.LoggingIn)
                    }
                    else -> {
                        setTextColor(ContextCompat.getColor(context, R.color.applenti_red))
                        setText(R.string.NobodyIsTalking)
                    }
                }
            }
        }
    }
}
