/*
 * Shows an urgent text taken from the "MESSAGE" extra. Once the base class has bound the service,
 * it plays an alert sound. When the user completes the slide control, it vibrates and closes.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.View
import com.wt.poclite.service.VibrateType
import com.wt.poclite.ui.databinding.ActivityUrgentMessagePopupBinding

class UrgentMessagePopupActivity : BasePTTActivity()
{
    override fun getTalkTarget(): TalkTarget? = null

    override val binding: ActivityUrgentMessagePopupBinding by lazy { ActivityUrgentMessagePopupBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // The slider is hidden before finish(). The vibration goes through mBoundService only if
        // the service is bound, so without a service the popup still closes, just silently.
        binding.slideView.setOnSlideCompleteListener { v ->
            v.visibility = View.INVISIBLE
            mBoundService?.vibrate(VibrateType.CONNECTED)
            finish()
        }

        binding.txtContent.text = intent.getStringExtra("MESSAGE")
    }

    // from BasePTTActivity
    override fun onServiceConnected(name: ComponentName, service: IBinder)
    {
        // The alert is started here rather than in onCreate because mBoundService is only usable
        // after this callback.
        super.onServiceConnected(name, service)

        // playback this only when service is available
        playCallAlertSound()
    }

    private fun playCallAlertSound()
    {
        mBoundService?.play(R.raw.callalert_s16)
    }

    companion object
    {
        fun newIntent(context: Context, msg: String): Intent
        {
            val intent = Intent(context, UrgentMessagePopupActivity::class.java)
            // NEW_TASK lets callers without an activity context start the popup. Together with
            // MULTIPLE_TASK, each call opens a separate task, so several popups can be open at
            // once.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            intent.putExtra("MESSAGE", msg)
            return intent
        }
    }
}
