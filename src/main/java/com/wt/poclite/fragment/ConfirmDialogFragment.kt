package com.wt.poclite.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.wt.poclite.ui.R

/**
 * Asks the user to confirm the given message. OK hands the dialog's id back to the host activity
 * through Callback; Cancel, shown only when asked for, just closes the dialog.
 */
class ConfirmDialogFragment : DialogFragment() {
    interface Callback {
        fun confirmDialogConfirm(id: String)
    }

    private var mCallback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is no Callback gets nothing back; OK then only closes the dialog.
        mCallback = context as? Callback
    }

    override fun onDetach() {
        super.onDetach()
        mCallback = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val id = args.getString(ARG_ID) ?: ""
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok) { _, _ -> mCallback?.confirmDialogConfirm(id) }
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(R.string.Cancel, null)
        }
        return builder.create()
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_ID = "id"
        private const val ARG_SHOW_CANCEL = "showCancel"

        fun newInstance(message: String, id: String, showCancel: Boolean): ConfirmDialogFragment {
            return ConfirmDialogFragment().apply {
                arguments = bundleOf(ARG_MESSAGE to message, ARG_ID to id, ARG_SHOW_CANCEL to showCancel)
            }
        }
    }
}
