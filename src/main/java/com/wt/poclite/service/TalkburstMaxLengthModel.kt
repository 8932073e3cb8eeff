/*
 * Enforces a maximum talkburst length. When the user starts speaking and the talkburstMaxLength
 * pref is non-zero, a CountDownTimer with one-second ticks starts, and the remaining milliseconds
 * are published on talkburstMaxLengthTimerValue. Stopping speech cancels the timer and publishes
 * -2, the same value as the initial state. When the timer runs out, the flow publishes -1, talking
 * pauses, the device vibrates and a sound plays.
 */
package com.wt.poclite.service

import android.os.CountDownTimer
import com.wt.poclite.ui.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import roboguice.util.Ln

class TalkburstMaxLengthModel(private val service: PTTService) {
    private var timer: TalkburstMaxLengthTimer? = null
    private val _talkburstMaxLengthTimerValue = MutableStateFlow<Long>(-2)
    val talkburstMaxLengthTimerValue: StateFlow<Long> = _talkburstMaxLengthTimerValue

    init {
        PTTService.meSpeaking.launchOnEach(service) {
            val maxLength = PTTPrefs.PREF_talkburstMaxLength.value
            // A pref of 0 disables the limit, so speaking changes neither start nor stop a timer.
            if (maxLength != 0) {
                if (it) {
                    // The pref is in seconds, so 30 gives 30000 ms.
                    val maxMillis = (maxLength * 1000).toLong()
                    startTimer(maxMillis)
                } else {
                    stopTimer()
                }
            }
        }
    }

    private fun startTimer(maxLength: Long) {
        // Cancels any running timer so a restart never leaves two countdowns updating the flow.
        timer?.cancel()
        _talkburstMaxLengthTimerValue.value = maxLength
        timer = TalkburstMaxLengthTimer(maxLength, 1000).also { it.start() }
    }

    private fun stopTimer() {
        timer?.cancel()
        _talkburstMaxLengthTimerValue.value = -2

    }

    private fun finishTimer() {
        _talkburstMaxLengthTimerValue.value = -1

        service.pauseTalking()

        service.vibrate(VibrateType.ERROR)
        Ln.i("Max length hit")
        service.play(R.raw.bonk_s16)
    }

    /**
     * Declared inner so its callbacks can update the model's flow and call finishTimer.
     */
    inner class TalkburstMaxLengthTimer(millisInFuture: Long, interval: Long) :
        CountDownTimer(millisInFuture, interval) {

        override fun onTick(millisUntilFinished: Long) {
            Ln.d("Tick $millisUntilFinished")
            _talkburstMaxLengthTimerValue.value = millisUntilFinished
        }

        override fun onFinish() {
            Ln.i("talkburst max length timer finished, stopping talkburst")
            finishTimer()
        }
    }

    companion object
}
