/*
 * Supplies the SOS chat head's view and icon, running a five-second cancellable countdown that
 * sends an alert when it expires. Each attachView inflates or reuses a cached view, resets the
 * counter and starts a self-rescheduling runnable on the main-looper handler. At zero the runnable
 * calls the service's SOS handler and opens the emergency-group activity unless one is already
 * running. Detach and remove stop the countdown, and the cancel button stops it as long as time
 * remains.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.flipkart.chatheads.ChatHead
import com.flipkart.chatheads.ChatHeadViewAdapter
import com.flipkart.circularImageView.BitmapDrawer
import com.flipkart.circularImageView.CircularDrawable
import com.wt.poclite.ui.EmergencyGroupStartActivity
import com.wt.poclite.ui.R
import roboguice.util.Ln

class PTTChatHeadSosViewAdapter(val service: PTTService) : ChatHeadViewAdapter<String> {

    companion object {
        /**
         * Held in the companion, so it is shared by every adapter instance; a cached view keeps
         * the click listener bound to whichever instance inflated it.
         */
        private var viewCache = HashMap<String, View>()
    }

    private var textView: TextView? = null
    private var cancelButton: Button? = null
    private var mHandler = Handler(Looper.getMainLooper())
    /**
     * Seconds left in the countdown; reset to 5 on each attach and decremented by the runnable.
     */
    private var timer = 5

    override fun attachView(key: String, chatHead: ChatHead<String>, parent: ViewGroup): View {
        Ln.d("attachView $key")

        var rv = viewCache[key]
        // A null entry means no cached view yet, so the layout is inflated and the cancel listener
        // is wired once per cached view.
        if (rv == null) {

            Ln.d("Cached view exists")
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            rv = inflater.inflate(R.layout.chathead_sos_fragment, parent, false)
            textView = rv.findViewById(R.id.textView)
            cancelButton = rv.findViewById(R.id.cancelButton)
            cancelButton?.setOnClickListener {
                mHandler.removeCallbacks(timerRunnable)
                Ln.d("Button clicked")
                // Once the timer has reached zero the alert has already gone out, so the click
                // only stops further ticks.
                if (timer > 0) {
                    textView?.setText(R.string.cancelled)
                    cancelButton?.visibility = View.INVISIBLE
                } else {
                    Ln.i("Too late")
                }
            }
            viewCache.put(key, rv)
        } else {
            Ln.d("Reusing cached view")
            // The view fields are rebound because this instance may not be the one that inflated
            // the cached view.
            textView = rv.findViewById(R.id.textView)
            cancelButton = rv.findViewById(R.id.cancelButton)
        }
        parent.addView(rv)

        timer = 5
        cancelButton?.setText(R.string.Cancel)
        cancelButton?.visibility = View.VISIBLE

        // Removing pending callbacks first keeps at most one countdown chain running when attach
        // repeats.
        mHandler.removeCallbacks(timerRunnable)
        mHandler.post(timerRunnable)
        return rv
    }


    private val timerRunnable = object  : Runnable {
        override fun run() {

            Ln.d("Timer tick")

            // Because the decrement comes first, the immediate first run shows 4, then 3, 2 and 1
            // at one-second steps, and the alert fires on the fifth run about four seconds after
            // attach.
            if (--timer <= 0) {
                Ln.i("Sending alert emergency group ${PTTPrefs.emergencyGroup}")

                service.onSosButtonPressed()
                textView?.setText(R.string.alertSent)
                cancelButton?.visibility = View.INVISIBLE

                // The alert has already been sent by this point; only the activity launch is
                // skipped.
                if (PTTListeners.isEmergencyWindowAlreadyRunning()) {
                    Ln.i("Already running")
                    return
                }

                // newInstance may return null; also passes the intent through unchanged, so the
                // elvis branch runs only in that case.
                EmergencyGroupStartActivity.newInstance(service)?.apply {
                    // NEW_TASK is required when starting an activity from a Service context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }?.also {
                    service.startActivity(it)
                } ?:

                Ln.e("XXX No emergency group activity?")
            } else {
                textView?.setText(service.getString(R.string.sendingAlert, timer))
                mHandler.postDelayed(this, 1000)
            }
        }
    }

    override fun detachView(key: String, chatHead: ChatHead<String>, parent: ViewGroup) {
        Ln.d("DetachView $key")
        // Stops the countdown but leaves the view cached for a later attach; removeView also
        // evicts it.
        mHandler.removeCallbacks(timerRunnable)
        viewCache[key]?.let {
            parent.removeView(it)
        }
    }

    override fun removeView(key: String, chatHead: ChatHead<String>, parent: ViewGroup) {
        Ln.d("RemoveView $key")
        mHandler.removeCallbacks(timerRunnable)
        viewCache[key]?.let {
            viewCache.remove(key)
            parent.removeView(it)
        }
    }

    /**
     * Decodes the warning bitmap on each call and wraps it in a circular drawable with a black
     * border of width 3.
     */
    override fun getChatHeadDrawable(key: String): Drawable? {


        return CircularDrawable().apply {
            bitmapOrTextOrIcon = BitmapDrawer().apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                 bitmap = BitmapFactory.decodeResource(service.resources, R.drawable.sos_warning)
            }

            setBorder( Color.BLACK, 3f)
        }
    }
}
