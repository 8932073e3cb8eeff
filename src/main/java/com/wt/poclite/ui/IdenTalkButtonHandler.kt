/*
 * Drives the talk button and a contextual action mode for talkbursts heard outside the active
 * group. When such a source starts talking, it is recorded as the temporary target and the action
 * mode opens. The action mode mutes every other source and offers a Mute item. When that source
 * stops, the button returns to idle and a seven-second countdown runs in the action mode subtitle,
 * then the mode closes itself. Talking back to that source pauses the countdown until the next
 * idle. The shared timerState tells onPrepareActionMode whether to start or cancel the countdown,
 * so it must be set before each invalidate.
 */
package com.wt.poclite.ui

import android.graphics.Color
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.view.ActionMode

import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.PTTPrefs

import roboguice.util.Ln

/*
 * TalkButtonHandler that shows an action mode with a countdown after a talkburst
 * from a source other than the active group. While the action mode is up, all other
 * sources are muted, and the source can be muted explicitly from the menu.
 */
class IdenTalkButtonHandler(mActivity: ClassicMainActivity) : TalkButtonHandler(mActivity) {

    private var timerState: Int = 0 // 0 == start the countdown, 1 == cancel it
    /**
     * Non-null only while an action mode started here is showing. The talk callbacks check whether
     * it is null to tell whether the countdown UI is up, and onDestroyActionMode resets it.
     */
    private var currentActionMode: ActionMode? = null
    /**
     * The group or user of the last talkburst from outside the active group; set on remote start
     * and cleared when the action mode is destroyed.
     */
    private var temporaryTalkTarget: TalkTarget? = null
    /**
     * Set when the user talks to the temporary target, so that the next onIdle resumes the
     * countdown this talk paused.
     */
    private var restartTimerAtNextIdle: Boolean = false
    /**
     * Audio source id paired with temporaryTalkTarget, used both to mute all other sources and for
     * the Mute item; it becomes -1 once the action mode closes.
     */
    private var recentTalkSourceID: Int = 0

    /**
     * Exposes the field, so the base class and the action mode callback see the same value; null
     * when no outside talkburst is pending.
     */
    override fun getTemporaryTalkTarget(): TalkTarget? {
        return temporaryTalkTarget
    }

    // Start the countdown in the action mode
    private fun startSixSecondTimer() {
        Ln.d("Starting 6 second timer")
        // Must be set before the invalidate inside startMyActionMode, because onPrepareActionMode
        // reads it to decide to start the countdown.
        timerState = 0
        startMyActionMode()
    }

    // Start a new action mode or invalidate the old one
    private fun startMyActionMode() {
        if (currentActionMode == null) {
            Ln.d("Starting action mode")
            // If onCreateActionMode refuses the mode because there is no temporary target, no mode
            // is started and the field stays null.
            currentActionMode = activity.startSupportActionMode(IdenButtonMode())
            // Invalidating runs onPrepareActionMode, which applies the current timerState to the
            // fresh mode.
            currentActionMode?.invalidate()
        } else {
            Ln.d("Invalidating old action mode")
            // Reusing the open mode keeps its mute setup; invalidate only re-applies timerState,
            // for example starting the countdown after the source stops.
            currentActionMode!!.invalidate()
        }
    }

    private fun interruptSixSecondTimer() {
        // With no action mode there is no countdown to pause.
        if (currentActionMode == null) {
            return
        }

        timerState = 1

        // onPrepareActionMode then cancels the timer and blanks the subtitle.
        currentActionMode?.invalidate()
    }

    /*
     * Close the action mode, which ends the countdown
     */
    fun cancelSixSecondTimer() {
        // finish triggers onDestroyActionMode, which clears the temporary target and the exclusive
        // mute; clearing the field lets the next outside talkburst open a new mode.
        currentActionMode?.finish()
        currentActionMode = null
    }

    /*
     * Render display & tag for button based on target
     */
    private fun formatButtonText(target: TalkTarget?): String {
        // No target gives an empty label.
        if (target == null) {
            return  ""
        }

        val builder = StringBuilder()

        if (target.isUser) {
            // One-to-one targets get a 1-1 tag line, with the name on the next line.
            builder.append("1-1\n")
        }

        builder.append(target.displayName)

        return builder.toString()
    }

    /*
     * render display & tag for group + peer
     */
    private fun formatButtonText(group: PTTGroup?, peer: PTTUser?): String {
        val builder = StringBuilder()

        // A null group means the talk is one-to-one, so the first line is the 1-1 tag instead of
        // the group tab name; a null peer leaves only that first line.
        if (group == null) {
            builder.append("1-1\n")
        } else {
            builder.append(group.tabName).append("\n")
        }
        if (peer != null) {
            builder.append(peer.displayName)
        }

        return builder.toString()
    }

    override fun onRemoteStartTalk(group: PTTGroup?, peer: PTTUser?, isActiveGroup: Boolean, audioSource: AudioSource) {
        // Talk from an explicitly muted source leaves the button and the action mode untouched.
        if (activity.mBoundService != null && activity.mBoundService!!.isExplicitlyMuted(audioSource.id)) {
            Ln.d("Incoming talkburst source " + audioSource + " explicitly muted")
            return
        }


        // peer is asserted non-null, so a null peer throws here.
        val pttTarget = TalkTarget.newTarget(group, peer!!)
        // While the action mode is up for one source, talk starting in any other source does not
        // change the button.
        if (pttTarget != getTemporaryTalkTarget() && currentActionMode != null) {
            Ln.d("Talkburst started in other source while action mode is up")
            return
        }

        if (group == null) {
            Ln.d("1-1 Talk from a recent source, let's show it")
            setButtonState(TalkbuttonState.OTHER_TALKING_ONETOONE, formatButtonText(null, peer))
        } else {
            Ln.d("Group Talk from a recent source, let's show it")
            setButtonState(TalkbuttonState.OTHER_TALKING_GROUP, formatButtonText(group, peer))
        }


        /*
         * Not in active group? start action
         */
        if (!isActiveGroup) {
            // timerState 1 makes the following invalidate cancel any running countdown, because
            // the source is speaking again; the countdown only starts when it stops.
            timerState = 1
            temporaryTalkTarget = pttTarget
            recentTalkSourceID = audioSource.id

            // Opens the mode for a new source, or only re-prepares the existing one when the same
            // source talks again.
            startMyActionMode()
        }
    }

    override fun onRemoteEndTalk(group: PTTGroup?, peer: PTTUser?, isActiveGroup: Boolean, audioSourceId: Int) {
        // Same explicit-mute check as in onRemoteStartTalk.
        if (activity.mBoundService != null && activity.mBoundService!!.isExplicitlyMuted(audioSourceId)) {
            /*
             * Muted tracks ending talk shouldn't trigger reset back to idle
             */

            return
        }

        val pttTarget = TalkTarget.newTarget(group, peer!!)
        // Three cases. Another source ending in the active group resets the button to idle.
        // Another source ending outside it is ignored. The temporary source is ignored if the user
        // already closed its action mode.
        if (pttTarget != getTemporaryTalkTarget()) {
            Ln.i("BUTDEBUG Talk ended in non-recent source")
            if (!isActiveGroup) {
                Ln.i("BUTDEBUG and it wasn't our active group, ignoring")
                return
            } else {
                Ln.i("BUTDEBUG and it was in the active group, updating button to idle state")
            }

        } else {
            Ln.i("BUTDEBUG Talk ended in recent source")
            if (currentActionMode == null) {
                Ln.i("BUTDEBUG User closed actionmode during speech, ignoring")
                return
            }

        }

        if (group == null) {
            setButtonState(TalkbuttonState.IDLE_ONETOONE, formatButtonText(null, peer))
        } else {
            setButtonState(TalkbuttonState.IDLE_GROUP, formatButtonText(group, peer))
        }

        /*
         * Not in active group? start the countdown
         */
        if (!isActiveGroup) {

            // Only the temporary source with its action mode still up reaches here outside the
            // active group, so the countdown starts in that mode.
            startSixSecondTimer()
        } else {
            Ln.d("BUTDEBUG group is active, not starting timer")
        }
    }

    override fun onMeTalking(target: TalkTarget) {
        setButtonBackground(TalkbuttonState.ME_TALKING)
        Ln.d("Me talking in %s, recent source %s", target, getTemporaryTalkTarget())

        /*
         * Talking back to the recent source: stop the countdown until idle again
         */
        if (target == getTemporaryTalkTarget()) {
            interruptSixSecondTimer()
            // Consumed by onIdle, which restarts the countdown once the user stops talking.
            restartTimerAtNextIdle = true
        }
    }

    override fun onIdle() {
        val pttTarget = activity.getTalkTarget()

        // Checked before the null-target return, so the paused countdown resumes even when no talk
        // target is set.
        if (restartTimerAtNextIdle) {
            restartTimerAtNextIdle = false
            startSixSecondTimer()
        }

        if (pttTarget == null) {
            return
        }

        if (pttTarget.isUser) {
            setButtonState(TalkbuttonState.IDLE_ONETOONE, formatButtonText(pttTarget))
        } else if (pttTarget.isGroup) {
            setButtonState(TalkbuttonState.IDLE_GROUP, formatButtonText(pttTarget))
        } else if (pttTarget.isBroadcast) {
            setButtonState(TalkbuttonState.IDLE_GROUP, formatButtonText(pttTarget))
        }

    }

    override fun drawIdleButton() {
        val pttTarget = activity.getTalkTarget()

        if (pttTarget == null) {
            // With no target only the label changes; background and colour stay as they were.
            lblButtonText.setText(R.string.NoGroup)

            return
        }

        if (pttTarget.isUser) {
            btnHoldToTalk.setBackgroundResource(R.drawable.onetoonebtn)
            lblButtonText.setTextColor(Color.WHITE)
        } else if (pttTarget.isGroup) {
            btnHoldToTalk.setBackgroundResource(FlavorConfigBase.getTalkbtnDefaultDrawable())
            lblButtonText.setTextColor(FlavorConfigBase.getTalkbtnDefaultTextColor())
        }

        lblButtonText.text = formatButtonText(pttTarget)
    }

    override fun setUIStateInGroup() {
        super.setUIStateInGroup()
        setButtonBackground(TalkbuttonState.IDLE)
    }

    override fun setNoGroup() {
        drawIdleButton()
    }

    override fun onActiveGroupSet(activeGroup: PTTGroup?) {
        Ln.d("onActiveGroupSet")
        // The given group is not read; the button is reset to the in-group idle look.
        setUIStateInGroup()
    }

    /*
     * Action mode implementation for talkbursts outside the active group
     */
    inner class IdenButtonMode : ActionMode.Callback {
        /**
         * Set in onCreateActionMode; the timer callbacks write the countdown subtitle through it.
         */
        var mMode: ActionMode? = null
            private set

        /**
         * Created once per action mode and started again on each startCountdown, so each start
         * runs the full seven seconds.
         */
        private var timer: CountDownTimer? = null

        private fun startCountdown() {
            Ln.d("startCountdown")
            if (timer == null) {
                // Runs 7000 ms with 1000 ms ticks; the subtitle shows whole seconds left by
                // integer division, for example 4500 ms left shows 4.
                timer = object : CountDownTimer(7000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        if (mMode != null) {
                            mMode?.subtitle = (millisUntilFinished / 1000).toString()
                        }
                    }

                    override fun onFinish() {
                        if (mMode != null) {
                            mMode?.subtitle = "0"
                        }
                        // Closing the mode when the countdown ends runs onDestroyActionMode, which
                        // ends the exclusive mute.
                        cancelSixSecondTimer()
                    }
                }
            }
            timer?.start()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Ln.d("onCreateActionMode")
            mMode = mode
            // Returning false refuses the mode, so startSupportActionMode returns null.
            if (getTemporaryTalkTarget() == null) {
                Ln.e("Error: started action mode without recent talk source")
                return false
            }

            mode.title = getTemporaryTalkTarget()?.nai.toString()

            // Item id 3 is the one onActionItemClicked checks for the Mute action.
            menu.add(0, 3, 0, R.string.Mute)
                    .setIcon(PTTPrefs.getResourceId(R.attr.ic_muted, activity))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            /*
             * Mute all other sources while the action mode is up
             */
            if (activity.mBoundService != null) {
                // Only the recent source stays audible while the mode is up; onDestroyActionMode
                // undoes this with clearExlusiveMute.
                activity.mBoundService?.muteAllExcept(recentTalkSourceID)
            }


            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            Ln.d("onPrepareActionMode")
            // Runs on every invalidate from the handler, so the countdown follows whichever
            // timerState was set just before.
            if (timerState == 0) {
                // Off to a good start, start the timer
                Ln.d("Starting timer")
                startCountdown()
            } else if (timerState == 1) {
                if (timer != null) {
                    Ln.d("Cancelling timer")
                    timer?.cancel()
                }
                if (mMode != null) {
                    mMode?.subtitle = ""
                }
            }

            // Returning false reports that the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            Ln.d("onActionItemClicked")
            if (item.itemId == 3) {
                Ln.d("Mute clicked")
                if (activity.mBoundService != null) {
                    // Once explicitly muted, this source's talk start and end return early in the
                    // talk callbacks.
                    activity.mBoundService?.explicitMute(recentTalkSourceID)
                }
            }

            // Any item click closes the mode, not only Mute.
            mode.finish()

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            Ln.d("onDestroyActionMode")
            // Cancelling stops further ticks and the onFinish callback once the mode is gone.
            timer?.cancel()
            temporaryTalkTarget = null
            recentTalkSourceID = -1
            drawIdleButton()

            // Clearing the field here covers closes by the user or by Mute, not only
            // cancelSixSecondTimer, so the next outside talkburst opens a new mode.
            currentActionMode = null
            if (activity.mBoundService != null) {
                activity.mBoundService?.clearExlusiveMute()
            }
        }
    }
}
