/*
 * Binds a key or a selection action to one contact, identified by the uid passed through
 * newInstance. onCreate reads that uid from the arguments, and onViewCreated titles the sheet with
 * the user's display name from ContactList. Key presses record a code, while
 * onGroupSelectionButtonDown switches to action mode and stops key capture. Bind stores either the
 * shown action text or the key code as a decimal string through PTTPrefs.bindActionToUser under
 * the uid, then dismisses.
 */
package com.wt.poclite.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.BindUserkeyFragmentBinding
import roboguice.util.Ln

class BindUserKeyDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    /**
     * Assigned in onCreate, before any view callback reads it.
     */
    private lateinit var targetUid: String

    private var bindKeyCode = -1
    private var selectionButtonDown = false

    companion object {
        /**
         * The uid travels in the arguments Bundle, which Android restores when it recreates the
         * fragment.
         */
        fun newInstance(user: PTTUser): BindUserKeyDialogFragment {
            val f = BindUserKeyDialogFragment()
            val args = Bundle()
            args.putString("uid", user.uid)
            f.arguments = args
            return f
        }
    }


    private var _binding: BindUserkeyFragmentBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key give an empty uid rather than a crash.
        targetUid = arguments?.getString("uid") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = BindUserkeyFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.bindButton.setOnClickListener {
            when {
                // Action mode wins over a captured key, and only this branch shows a toast with
                // the bound text.
                selectionButtonDown -> {
                    //may have been actually changed
                    val action = binding.bindKeyAction.text.toString()
                    PTTPrefs.bindActionToUser(action, targetUid)
                    Toast.makeText(requireContext(), binding.bindKeyAction.text.toString(), Toast.LENGTH_SHORT).show()
                    dismiss()
                }
                // The code is stored as its decimal string, for example 131 becomes "131".
                bindKeyCode > 0 -> {
                    val bindCode = bindKeyCode.toString()
                    PTTPrefs.bindActionToUser(bindCode, targetUid)
                    dismiss()
                }
            }
        }

        binding.clearButton.setOnClickListener {
            // Calls clearUserActivationKeys without targetUid and leaves bindKeyCode untouched;
            // the bind button stays disabled until something new is shown.
            PTTPrefs.clearUserActivationKeys()
            setAction("")
        }

        val targetUser = ContactList.getUser(targetUid)
        // Falls back to "ERROR" when ContactList returns no user for the uid.
        binding.bindKeyText.text = getString(R.string.pressUserButton, targetUser?.displayName ?: "ERROR")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (ignoreTheseKeys.contains(keyCode)) {
                return@OnKeyListener false
            }
            val keyString = KeyEvent.keyCodeToString(keyCode)
            Ln.d("keyEvent $keyCode $keyString")

            if (selectionButtonDown) {
                Ln.d("Ignoring keyevent because user selection was already pressed")
                return@OnKeyListener false
            }
            // Runs for down and up events alike, and the latest key replaces any earlier one.
            bindKeyCode = keyCode
            setAction(keyString)
            return@OnKeyListener true
        })
        return dialog
    }

    /**
     * Sets selectionButtonDown despite its group name, and it needs the view to exist because it
     * writes through binding.
     */
    fun onGroupSelectionButtonDown(action: String) {
        Ln.d("groupSelectionButtonDown $action")
        selectionButtonDown = true
        binding.bindKeyText.setText(R.string.pressedColon)
        setAction(action)
    }

    /**
     * An empty action disables bind, so after clear nothing can be bound until a new key or action
     * arrives.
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

}
