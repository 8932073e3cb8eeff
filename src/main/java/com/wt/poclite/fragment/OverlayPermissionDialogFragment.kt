package com.wt.poclite.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.service.BoolPref
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.setValue
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.OverlayPermissionFragmentBinding
import roboguice.util.Ln

/**
 * Lists the settings that are on but need the permission to draw over other apps, and either
 * opens the system settings screen for this package or turns those settings off.
 */
class OverlayPermissionDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    companion object {
        fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

        fun isDialogNeeded(context: Context): Boolean {
            return !canDrawOverlays(context) && enabledSettings().isNotEmpty()
        }

        fun goToPermissions(context: Context) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            // The settings screen opens in its own task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        // Starting on boot opens the app from the background, which from API 30 on needs the
        // permission (see BootStarterService); the talker popups are drawn over other apps.
        private fun enabledSettings(): Map<BoolPref, Int> {
            return mapOf(
                PTTPrefs.PREF_autoStartOnBoot to R.string.autoStartBootTitle,
                PTTPrefs.PREF_showTalkerInBackground to R.string.showTalkerInBackgroundTitle
            ).filterKeys {
                PTTPrefs.getBoolean(it) && (it != PTTPrefs.PREF_autoStartOnBoot || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            }
        }
    }

    private var _binding: OverlayPermissionFragmentBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = OverlayPermissionFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val settings = enabledSettings()
        binding.settingsList.text = settings.values.joinToString("\n") { getString(it) }

        binding.btnGoToPermissions.setOnClickListener {
            goToPermissions(requireContext())
        }
        binding.btnTurnOffSetting.setOnClickListener {
            for (pref in settings.keys) {
                Ln.i("Turning off ${pref.key}, no overlay permission")
                pref.setValue(false)
            }
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
