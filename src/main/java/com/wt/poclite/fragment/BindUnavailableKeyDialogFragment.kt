/*
 * Sets the key or action tied to the unavailable setting, starting from whatever PTTPrefs already
 * holds. A stored value that parses as an integer is treated as a key code and shown by its
 * KeyEvent name, and anything else is shown as it is. Key presses and onGroupSelectionButtonDown
 * both feed setAction, which enables bind and clear only while text is shown. Bind saves the shown
 * text itself, so a captured key is saved as its name text rather than its number. Clear removes
 * the saved value right away.
 */
package com.wt.poclite.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.BindUnavailableFragmentBinding
import roboguice.util.Ln

class BindUnavailableKeyDialogFragment: FullyExpandedBottomSheetDialogFragment() {

    /**
     * Set once by onGroupSelectionButtonDown and never reset; afterwards key presses pass through
     * unhandled.
     */
    private var groupSelectionPressed = false

    private var _binding: BindUnavailableFragmentBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = BindUnavailableFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val existingAction = PTTPrefs.getUnavailableKey()
        // An empty stored value means nothing is bound, and the view keeps its layout state.
        if(existingAction.isNotEmpty()) {
            val code = existingAction.toIntOrNull()
            if(code != null) {
                val label = KeyEvent.keyCodeToString(code)
                setAction(label)
            } else {
                //String action
                setAction(existingAction)
            }
        }

        binding.bindButton.setOnClickListener {
            // The displayed text is the only record of the choice here, since no key code is kept.
            if(binding.bindKeyAction.text.isNotEmpty()) {
                Ln.i("Binding ${binding.bindKeyAction.text} to unavailable")
                PTTPrefs.bindUnavailableKey(binding.bindKeyAction.text.toString())
                dismiss()
            } else {
                Ln.e("No action or keycode for unavailable")
            }
        }

        binding.clearButton.setOnClickListener {
            PTTPrefs.clearUnavailableKey()
            setAction("")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialogInterface, keyCode, event ->
            if (ignoreTheseKeys.contains(keyCode)) {
                return@OnKeyListener false
            }
            val keyString = KeyEvent.keyCodeToString(keyCode)
            Ln.d("keyEvent $keyCode $keyString")

            if (groupSelectionPressed) {
                Ln.d("Ignoring keyevent because group selection was already pressed")
                return@OnKeyListener false
            }
            // Unlike the group and user sheets, no numeric code is stored; only the key's name
            // text is kept.
            setAction(keyString)
            return@OnKeyListener true
        })
        return dialog
    }

    fun onGroupSelectionButtonDown(action: String) {
        Ln.d("groupSelectionButtonDown $action")
        groupSelectionPressed = true
        binding.bindKeyText.setText(R.string.pressedColon)
        setAction(action)
    }

    /**
     * Also toggles clear here, so clear is disabled whenever nothing is shown.
     */
    private fun setAction(action: String) {
        if (action.isEmpty()) {
            binding.bindKeyAction.text = ""
            binding.clearButton.isEnabled = false
            binding.bindButton.isEnabled = false
        } else {
            binding.bindKeyAction.text = action
            binding.bindButton.isEnabled = true
            binding.clearButton.isEnabled = true
        }
    }

    companion object

}
