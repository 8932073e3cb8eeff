/*
 * Bottom sheet asking for the system permission to modify settings. Its button opens that settings
 * page for this package. Later stores the current time in the private preferences, and
 * shouldShowDialog stays false for one day after it. Unlike the update-permission sheet, it has no
 * dismiss hook and no reset.
 */
package com.wt.poclite.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.databinding.WriteSettingsPermissionFragmentBinding

class WriteSettingsPermissionDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    companion object {
        /**
         * Example: Later pressed at T gives false until T + 86,400,000 ms. With no stored value
         * the default 0 makes it true.
         */
        fun shouldShowDialog(): Boolean {
            // Ask again once a day after "later" was pressed
            PTTPrefs.privatePrefs.let { prefs ->
                return prefs.getLong("WRITE_SETTINGS_PERMISSION_LATER_PRESSED", 0L) + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()
            }
        }

    }

    private var _binding: WriteSettingsPermissionFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = WriteSettingsPermissionFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnGoToPermissions.setOnClickListener {
            // The package name falls back to a fixed value when the fragment has no activity.
            // NEW_TASK starts the settings screen in its own task.
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${activity?.packageName ?: "com.wt.poclite.ui"}"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        binding.btnLater.setOnClickListener {
            // Writes the same key that shouldShowDialog reads. apply() saves in the background,
            // and the new value is readable at once.
            PTTPrefs.privatePrefs.let { prefs ->
                prefs.edit().putLong("WRITE_SETTINGS_PERMISSION_LATER_PRESSED", System.currentTimeMillis()).apply()
            }
            dismiss()
        }



    }

}
