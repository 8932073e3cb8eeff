/*
 * Emergency variant of the talk circle. Pressing the circle starts recording at a fixed priority,
 * and releasing it pauses recording. With double-click-to-unlock set, the first release is
 * swallowed, so recording keeps running until the next release. Touches are refused with a bonk
 * sound when disconnected, or when someone else is talking and the priority is zero. Button state,
 * the activity and the views are fields inherited from TalkCircleFragment.
 */
package com.wt.poclite.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.applentiui.TalkCircleFragment
import com.wt.poclite.ui.R
import roboguice.util.Ln

class TalkCircleEmergencyFragment : TalkCircleFragment() {

    /**
     * Zero means the user cannot talk over another speaker; any other value is passed to
     * continueRecording and allows it.
     */
    private var priority = 0
    /**
     * One-shot flag: it is true until the first release is ignored, then it stays false.
     */
    private var doubleClickToUnlock = false


    companion object {
        fun newInstance(priority: Int, doubleClickToUnlock: Boolean): TalkCircleEmergencyFragment {
            val fragment = TalkCircleEmergencyFragment()
            val args = Bundle()
            args.putBoolean("doubleclick", doubleClickToUnlock)
            args.putInt("priority", priority)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.talkcircle_emergency_fragment, container, false)

        // The circle reports touches to this fragment's onTouch. listenOnly is false so the circle
        // acts as a talk button.
        talkCircleView = rootView.findViewById(R.id.circleView)
        talkCircleView?.setOnTouchListener(this)
        talkCircleView?.listenOnly = false
        talkingTextView = rootView.findViewById(R.id.textView)
        statusView = rootView.findViewById(R.id.statusLine)

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without arguments, priority stays 0 and unlocking is off.
        arguments?.let {
            priority = it.getInt("priority")
            doubleClickToUnlock = it.getBoolean("doubleclick")
        }

        Ln.d("priority $priority")

        super.onCreate(savedInstanceState)

    }

    /**
     * Release is checked before the disconnected check, so pauseRecording runs even while
     * disconnected. Returns false where a touch is refused or swallowed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        Ln.i("Touched emergency")
        if (v.id != R.id.circleView) {
            Ln.d("Touched view not circleView, ignoring")
            return false
        }

        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Example: press, then release, gives a toast and recording continues. The next press
            // and release then reaches pauseRecording.
            if (doubleClickToUnlock) {
                Ln.i("Ignoring first touch up")
                doubleClickToUnlock = false
                mActivity?.showToast(R.string.DoubleClickToUnlock)
                return false
            }

            Ln.i("Touched up")
            mActivity?.pauseRecording()
            return true
        }

        if (mButtonState == ButtonState.DISCONNECTED) {
            Ln.e("Not handling button when disconnected")
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                mActivity?.playBonk()
            }
            return false
        }

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            Ln.i("Touched circle down")
            // Only the press is refused; the later release still goes through the release branch
            // above.
            if (mButtonState == ButtonState.OTHER_TALKING && priority == 0) {
                Ln.e("Not handling button when other talking, priority: $priority")
                mActivity?.playBonk()
                return false
            }
            mActivity?.continueRecording(priority)
        }
        return true
    }
}
