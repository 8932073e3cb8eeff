/*
 * Captures one hardware key to act as the push-to-talk key, skipping volume keys and
 * ignoreTheseKeys so they keep their usual behaviour. The last captured key is shown by name.
 * Tapping bind saves it through PTTPrefs, hands it to BasePTTActivity and closes the sheet. Clear
 * removes the saved key at once and disables binding without dismissing.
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
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.BindGroupkeyFragmentBinding
import roboguice.util.Ln

class BindPTTKeyDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    /**
     * -1 means no key has been captured yet, so bind does nothing until a positive code arrives.
     */
    private var bindKeyCode = -1
    private var _binding: BindGroupkeyFragmentBinding? = null
    private val binding get() = _binding!!

    // Volume keys can't be bound as PTT
    private val ignoreTheseKeysToo = listOf(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = BindGroupkeyFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.bindKeyText.setText(R.string.pressPTTButton)

        binding.bindButton.setOnClickListener {
            if (bindKeyCode > 0) {
                Ln.d("Binding $bindKeyCode")
                // The key is saved through PTTPrefs first and then also set on BasePTTActivity.
                PTTPrefs.bindPTTKey(bindKeyCode)
                BasePTTActivity.setCustomPTTKeyCode(bindKeyCode)
                dismiss()
            }
        }

        binding.clearButton.setOnClickListener {
            // Unlike bind, clearing writes to preferences immediately. bindKeyCode keeps its old
            // value, but the disabled bind button cannot send it.
            PTTPrefs.clearPTTKey()
            binding.bindKeyAction.text = ""
            binding.bindButton.isEnabled = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (ignoreTheseKeys.contains(keyCode)) {
                return@OnKeyListener false
            }
            if (ignoreTheseKeysToo.contains(keyCode)) {
                return@OnKeyListener false
            }
            val keyString = KeyEvent.keyCodeToString(keyCode)
            Ln.d("keyEvent $keyCode $keyString")

            // Every key event, down or up, overwrites the code, so the last key pressed is the one
            // that gets bound.
            bindKeyCode = keyCode
            binding.bindKeyAction.text = keyString
            binding.bindButton.isEnabled = true
            return@OnKeyListener true
        })
        return dialog
    }

    companion object

}
