/*
 * Lets the user choose what to bind and reports the choice to the hosting activity through
 * Callback. The choice is either a hardware key pressed while the sheet is open, or a
 * group-selection action passed in from outside. The dialog's key listener records each key's code
 * and shows its name. onGroupSelectionButtonDown switches the sheet to action mode, after which
 * key presses are no longer captured. The bind button sends the shown action text in action mode,
 * otherwise the captured code as a decimal string, and then dismisses.
 */
package com.wt.poclite.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.BindGroupkeyFragmentBinding
import roboguice.util.Ln

class BindGroupKeyDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    /**
     * Picked up from the activity in onAttach and dropped in onDetach, so the safe calls skip any
     * callback made while detached.
     */
    interface Callback {
        /**
         * Called when the dialog wants to clear existing key.
         */
        fun onBindGroupKeyClear()

        /**
         * Called when the dialog wants to bind the key.
         * @param action keyCode or string
         */
        fun onBindGroupKeyOK(action: String)
    }

    private var mCallback: Callback? = null
    /**
     * Stays -1 until a key is captured, and the bind branch needs a value above zero.
     */
    private var bindKeyCode = -1
    /**
     * Never reset once set, so after the first group selection this instance stops capturing keys.
     */
    private var groupSelectionPressed = false

    private var _binding: BindGroupkeyFragmentBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = BindGroupkeyFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.bindButton.setOnClickListener {

            when {
                // Action mode wins over a captured key: if a key was pressed and then a group was
                // selected, the group's action text is reported, not the key code.
                groupSelectionPressed -> {
                    //may have been actually changed
                    mCallback?.onBindGroupKeyOK(binding.bindKeyAction.text.toString())
                    dismiss()
                }
                // With neither a selection nor a key, the tap does nothing.
                bindKeyCode > 0 -> {
                    mCallback?.onBindGroupKeyOK(bindKeyCode.toString())
                    dismiss()
                }
            }
        }

        binding.clearButton.setOnClickListener {
            // Don't care what it was; they'll tap the group!
            mCallback?.onBindGroupKeyClear()
            // bindKeyCode keeps its old value, but the bind button is now disabled, so that code
            // cannot be sent until a new action is shown.
            setAction("")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialogInterface, keyCode, event ->
            if (ignoreTheseKeys.contains(keyCode)) {
                // Returning false leaves the key to the dialog's own handling.
                return@OnKeyListener false
            }
            val keyString = KeyEvent.keyCodeToString(keyCode)
            Ln.d("keyEvent $keyCode $keyString")

            if (groupSelectionPressed) {
                Ln.d("Ignoring keyevent because group selection was already pressed")
                return@OnKeyListener false
            }
            // Runs for both the down and the up event of a key, and a later key overwrites an
            // earlier one.
            bindKeyCode = keyCode
            setAction(keyString)
            return@OnKeyListener true
        })
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // as? gives null instead of throwing when the activity lacks Callback, which leaves
            // the callbacks unset.
            mCallback = activity as? Callback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement " + BindGroupKeyDialogFragment::class.java.name + ".Callback")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mCallback = null
    }

    /**
     * Writes through binding, so it may only be called once the view exists.
     */
    fun onGroupSelectionButtonDown(action: String) {
        Ln.d("groupSelectionButtonDown $action")
        groupSelectionPressed = true
        binding.bindKeyText.setText(R.string.pressedColon)
        setAction(action)
    }

    /**
     * An empty action disables bind, which is how clear makes binding unavailable until a new
     * action is shown.
     */
    private fun setAction(action: String) {
        if (action.isEmpty()) {
            binding.bindKeyAction.text = ""
            binding.bindButton.isEnabled = false
        } else {
            binding.bindKeyAction.text = action
            binding.bindButton.isEnabled = true
        }
    }

    companion object

}
