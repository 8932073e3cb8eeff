/*
 * Bottom sheet asking for permission to install apps from unknown sources, for AppUpdater. Its
 * button opens the system settings page for this package. Later stores the current time, and
 * shouldShowDialog then stays false for one day. Every dismissal calls
 * AppUpdater.dontCheckPermissions.
 */
package com.wt.poclite.fragment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PrivLongPref
import com.wt.poclite.service.value
import com.wt.poclite.ui.AppUpdater
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.UpdatePermissionFragmentBinding
import roboguice.util.Ln

class UpdatePermissionDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    companion object {
        /**
         * Epoch millis of the last Later press; 0 means never pressed, or reset by
         * showDialogNextTime.
         */
        private val laterPressedPref = PrivLongPref("UPDATE_PERMISSION_LATER_PRESSED", 0L)

        /**
         * Example: Later pressed at time T returns false until T + 86,400,000 ms has passed. With
         * the stored 0 it returns true.
         */
        fun shouldShowDialog(): Boolean {
            // Ask again once a day after "later" was pressed
            return laterPressedPref.value + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()
        }

        /**
         * Resetting to 0 makes the next shouldShowDialog return true.
         */
        fun showDialogNextTime() {
            laterPressedPref.value = 0
        }

    }

    private var _binding: UpdatePermissionFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = UpdatePermissionFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnGoToPermissions.setOnClickListener {
            // The package name falls back to a fixed value when the fragment has no activity.
            // NEW_TASK opens the settings screen in its own task.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity?.packageName ?: "com.wt.poclite.ui"}"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        binding.btnLater.setOnClickListener {
            // This timestamp is what shouldShowDialog compares against.
            laterPressedPref.value = System.currentTimeMillis()
            PTTListeners.showToast(R.string.later)
            dismiss()
        }



    }

    override fun onDismiss(dialog: DialogInterface) {
        // If the dialog is dismissed, don't check for permissions next time either
        Ln.d("onDismiss")
        super.onDismiss(dialog)
        // Runs for every dismissal path, including the dismiss() in the Later handler.
        AppUpdater.dontCheckPermissions()
    }
}
