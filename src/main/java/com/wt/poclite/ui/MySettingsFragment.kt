/*
 * Runs the app's settings screen. `onCreatePreferences` loads the XML resource named in the
 * companion object and routes every preference through `PTTPrefs.dataStore`. It then registers
 * this fragment as the change listener for a fixed list of keys, and hides or disables entries
 * based on flavor features, device capabilities and forced settings. `onPreferenceChange` checks
 * each proposed value by key and shows a toast and returns false to reject it, so the stored value
 * stays unchanged. `setPrefsResource` only affects fragments whose preferences are created after
 * it is called.
 */
package com.wt.poclite.ui

import android.media.audiofx.AutomaticGainControl
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.widget.Toast

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.MandownSensorListener
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.SystemNotifications
import com.wt.poclite.service.XmlPref
import com.wt.poclite.service.setValue

import fi.wt.media.Rnnoise

import java.util.Locale

import roboguice.util.Ln

/**
 * Acts as the change listener for the keys registered in `onCreatePreferences`; androidx does not
 * persist a new value when this listener returns false.
 */
class MySettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {
    companion object {
        /**
         * Shared by every instance through the companion object and read only in
         * `onCreatePreferences`, so fragments that already exist keep the layout they inflated.
         */
        private var prefsResource = R.xml.preferences_main

        fun setPrefsResource(resource: Int) {
            prefsResource = resource
        }
    }

    /**
     * Built lazily on first use, which happens only in `onCreatePreferences` when
     * `PRIV_disableNonEssentialSettings` is true; its keys are then added to the set of
     * preferences that get disabled.
     */
    private val disableableNonEssentialSettings: Set<XmlPref> by lazy {
        setOf(
                PTTPrefs.PREF_udpAudio,
                PTTPrefs.PREF_wakeOnIncomingTalkburst,
                PTTPrefs.PREF_preventKeyguard,
                PTTPrefs.PREF_talkButtonVolumeKeys,
                PTTPrefs.PREF_gpsReporting,
                PTTPrefs.PREF_mandown_acc_threshold,
                PTTPrefs.PREF_mandown_impact_threshold,
                PTTPrefs.PREF_noiseCanceller,
                PTTPrefs.PREF_automaticGainControl,
                PTTPrefs.PREF_chatFontSize,
                PTTPrefs.PREF_micGain,
                PTTPrefs.PREF_speakerGain,
                PTTPrefs.PREF_restartAudio,
                PTTPrefs.PREF_useMapProxy,
                PTTPrefs.PREF_emergencyMsisdn,
                PTTPrefs.PREF_chatUploadImageSize,
                PTTPrefs.PREF_micSource,
                PTTPrefs.PREF_locationApi,
                PTTPrefs.PREF_mandownPopup,
                PTTPrefs.PREF_mandownDebug,
                PTTPrefs.PREF_oneToOneChat,
                PTTPrefs.PREF_oneToOneCall,
                PTTPrefs.PREF_groupSOS,
                PTTPrefs.PREF_talkCircleTouch,
                PTTPrefs.PREF_floatingSosButton,
                PTTPrefs.PREF_backgroundGroupTimer,
                PTTPrefs.PREF_voiceActivationEnabled,
                PTTPrefs.PREF_autoStartOnBoot,
                PTTPrefs.PREF_skipPendingTalkbursts,
                PTTPrefs.PREF_settingsPin,
                PTTPrefs.PREF_preventCpuSleep,
                PTTPrefs.PREF_maxAccuracyGPS,
                PTTPrefs.PREF_exchangeChatMessages,
                PTTPrefs.PREF_buttonWhenScreenOn,
                PTTPrefs.PREF_talkHistoryEnabled,
                PTTPrefs.PREF_muteOnCall,
                PTTPrefs.PREF_audioBuffering,
                PTTPrefs.PREF_showLastTalker,
                PTTPrefs.PREF_showTalkerInBackground,
                PTTPrefs.PREF_forceMaxVolume,
                PTTPrefs.PREF_startAppOnButtonPress,
                PTTPrefs.PREF_muteTBStartEndSfx,
                PTTPrefs.PREF_ttsGroupName,
                PTTPrefs.PREF_backgroundPopupFontSize,
                PTTPrefs.PREF_backgroundPopupColor,
                PTTPrefs.PREF_talkerFontSize,
                PTTPrefs.PREF_extendedLogging,
                PTTPrefs.PREF_sosTarget,
                PTTPrefs.PREF_sosSfx,
                PTTPrefs.PREF_gpsInterferenceProtection,
                PTTPrefs.PREF_loudnessEnhancer,
                PTTPrefs.PREF_recordingSampleRate,
                PTTPrefs.PREF_showSelfOnMap,
                PTTPrefs.PREF_mapShowOfflineMinutes
        )
    }

    /**
     * Checks keys one after another and returns at the first match. A key that matches no branch
     * reaches the final else and is rejected, so any key registered in `listenedPrefs` needs a
     * branch here.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Used only in the debug log below, to show the runtime class of the proposed value.
        val type = newValue?.javaClass

        Ln.d("onPreferenceChange ${preference.key} $newValue $type")

        // Handled before the shared try block and has its own catch. For example, "15" is
        // accepted, "-1" is rejected by the sign check, and "abc" throws in `parseInt` and is
        // rejected in the catch.
        if (preference.key == PTTPrefs.PREF_mapShowOfflineMinutes.key) {
            try {
                // prevent invalid values from entering the config
                if (Integer.parseInt(newValue as String) < 0) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
            } catch (nfe: NumberFormatException) {
                Ln.e(nfe, "Invalid value")
                Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }

        // Both thresholds share one rule: the `NO_MANDOWN` flavor check runs first, then the
        // accelerometer check, and the first failure decides which toast is shown.
        if (preference.key == PTTPrefs.PREF_mandown_acc_threshold.key || preference.key == PTTPrefs.PREF_mandown_impact_threshold.key) {
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_MANDOWN)) {
                Toast.makeText(context, R.string.settingnotpermitted, Toast.LENGTH_LONG).show()
                return false
            }
            if (!MandownSensorListener.hasAccelerometer(preference.context)) {
                Toast.makeText(context, R.string.NoAccelerometer, Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }

        // `resetCachedOrientation(null)` runs only when the change is accepted, and before the new
        // value is written to the store.
        if (PTTPrefs.PREF_uiOrientation.key == preference.key) {
            if (!PTTPrefs.canChangeOrientation()) {
                Toast.makeText(context, R.string.OrientationNotAllowed, Toast.LENGTH_LONG).show()
                return false
            }
            PTTPrefs.resetCachedOrientation(null)
            return true
        }

        // This try covers the five numeric keys below. A `NumberFormatException` from any of them
        // ends in the same toast and rejection.
        try {
            if (preference.key == PTTPrefs.PREF_loudnessEnhancer.key) {
                val tmpGain = (newValue as String).toInt()
                // Accepts 0 to 30 inclusive: "30" passes, while "31" and "-1" are rejected.
                if (tmpGain < 0 || tmpGain > 30) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }

            if (preference.key == PTTPrefs.PREF_voiceActivationEndThreshold.key) {
                val tmp = (newValue as String).toInt()
                // Inclusive range 0 to 0x7fff: "32767" passes and "32768" is rejected.
                if (tmp < 0 || tmp > 0x7fff) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }

            if (preference.key == PTTPrefs.PREF_voiceActivationEndTimer.key) {
                val tmp = (newValue as String).toInt()
                // Inclusive range 0 to 10000: "10000" passes and "10001" is rejected.
                if (tmp < 0 || tmp > 10000) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }

            if (preference.key == PTTPrefs.PREF_voiceActivationThreshold.key) {
                val tmp = (newValue as String).toInt()
                // Uses the same 0 to 0x7fff bounds as the end threshold above.
                if (tmp < 0 || tmp > 0x7fff) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }

            // Only negative numbers are rejected here; there is no upper limit.
            if (preference.key == PTTPrefs.PREF_backgroundGroupTimer.key) {
                // prevent invalid values from entering the config
                if (Integer.parseInt(newValue as String) < 0) {
                    Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
                    return false
                }
                return true
            }
        } catch (e: NumberFormatException) {
            Toast.makeText(context, R.string.invalid_value, Toast.LENGTH_LONG).show()
            return false
        }

        if (preference.key == PTTPrefs.PREF_restartAudio.key) {
            if (DeviceCompat.getRestartAudio()) {
                Toast.makeText(context, R.string.NotSupportedOnDevice, Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }

        // Only the exact strings "GOOGLE" and "LEGACY" map to an API. A non-String value becomes
        // null and, like any other string, is logged and rejected with no toast.
        if (preference.key == PTTPrefs.PREF_locationApi.key) {
            val newVal = if (newValue is String) newValue else null
            val api: PTTPrefs.LocationApi = when (newVal) {
                "GOOGLE" ->
                    PTTPrefs.LocationApi.GOOGLE

                "LEGACY" ->
                    PTTPrefs.LocationApi.LEGACY

                else -> {
                    Ln.e("Unknown location api $newVal")
                    return false
                }
            }

            // Even a name that maps correctly is rejected when `DeviceCompat` reports that API
            // unavailable on this device.
            if (!DeviceCompat.isLocationApiAvailable(api)) {
                Toast.makeText(context, R.string.NotSupportedOnDevice, Toast.LENGTH_LONG).show()
                return false
            }

            return true
        }

        // Three checks run in order: the value must not be empty, must already be lowercase, and
        // must have no leading or trailing whitespace or control characters. For example, "Abc"
        // fails the second check, and " abc" passes the second but fails the third.
        if (preference.key == PTTPrefs.PREF_authDomain.key) {
            if (newValue == null || newValue.toString().length == 0) {
                Toast.makeText(context, R.string.domain_must_be_given, Toast.LENGTH_LONG).show()
                return false
            }

            // The lowercased string is compared with the original object. If the value is not
            // already lowercase, or not a String at all, the comparison is unequal and the value
            // is rejected.
            if (newValue.toString().lowercase(Locale.ROOT) != newValue) {
                Toast.makeText(context, R.string.domain_lower_case, Toast.LENGTH_LONG).show()
                return false
            }

            // `trim` with `it <= ' '` strips only leading and trailing characters at or below the
            // space character, so "a b" still passes.
            if (((newValue as String?)!!).trim { it <= ' ' } != newValue) {
                Toast.makeText(context, R.string.no_spaces, Toast.LENGTH_LONG).show()
                return false
            }

            // An accepted domain clears `PRIV_serverProvidedCredentials`, which is the same thing
            // a user or password change does below.
            setValue(PTTPrefs.PRIV_serverProvidedCredentials, false)

            return true
        }

        // User and password changes are not validated; they are accepted after clearing the
        // server-provided-credentials flag.
        if (preference.key == PTTPrefs.PREF_password.key || preference.key == PTTPrefs.PREF_user.key) {
            Ln.d("uid/password change")

            setValue(PTTPrefs.PRIV_serverProvidedCredentials, false)

            return true
        }

        if (preference.key == PTTPrefs.PREF_locationConfig.key) {
            // The value is turned into a string, so a null becomes "null" and passes. Only "OFF"
            // is checked, and only when the flavor or `isLocationForced` requires location. Every
            // other value falls through to the final return true.
            if ("$newValue" == "OFF" && (
                        FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_LOCATION) || PTTPrefs.isLocationForced(
                        context
                    )
                    )
            ) {
                Toast.makeText(context, R.string.LocationOffNotPermitted, Toast.LENGTH_LONG).show()
                return false
            }
        } else if (preference.key == PTTPrefs.PREF_automaticGainControl.key) {
            // Only turning the setting on is checked; false, or any non-Boolean value, passes on
            // to the final return true.
            if (true == newValue && !AutomaticGainControl.isAvailable()) {
                Toast.makeText(context, R.string.not_available, Toast.LENGTH_LONG).show()
                return false
            }
        } else if (preference.key == PTTPrefs.PREF_oneToOneCall.key) {
            // In debug mode any value is accepted and the flavor check below is skipped.
            if (Launcher.isDebugMode(requireContext())) {
                return true
            }
            if (true == newValue && FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_FULL_DUPLEX_CALL)) {
                Toast.makeText(context, R.string.not_available, Toast.LENGTH_LONG).show()
                return false
            }
        } else if (preference.key == PTTPrefs.PREF_noiseCanceller.key) {
            val nc = if (newValue is String) newValue else null
            // Only "RNNOISE2" depends on `Rnnoise.supportsV2`; any other canceller value passes.
            if ("RNNOISE2" == nc && !Rnnoise.supportsV2) {
                Toast.makeText(context, R.string.not_available, Toast.LENGTH_LONG).show()
                return false
            }
        } else {
            // Catches registered keys that have no branch above; the change is refused.
            Ln.e("Unhandled setting changed? Not permitting")

            Toast.makeText(context, R.string.not_available, Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }


    /**
     * Sets up the screen each time the fragment creates its preferences.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before inflation so that the preferences created from the XML read and write through
        // `PTTPrefs.dataStore`.
        preferenceManager.preferenceDataStore = PTTPrefs.dataStore
        setPreferencesFromResource(prefsResource, rootKey)

        // Every key here needs a matching branch in `onPreferenceChange`; a key without one falls
        // to the final else, and every change to it is rejected.
        val listenedPrefs = arrayOf(
            PTTPrefs.PREF_authDomain,
            PTTPrefs.PREF_noiseCanceller,
            PTTPrefs.PREF_automaticGainControl,
            PTTPrefs.PREF_locationConfig,
            PTTPrefs.PREF_uiOrientation,
            PTTPrefs.PREF_locationApi,
            PTTPrefs.PREF_voiceActivationEndTimer,
            PTTPrefs.PREF_voiceActivationEndThreshold,
            PTTPrefs.PREF_voiceActivationThreshold,
            PTTPrefs.PREF_backgroundGroupTimer,
            PTTPrefs.PREF_mandown_acc_threshold,
            PTTPrefs.PREF_mandown_impact_threshold,
            PTTPrefs.PREF_oneToOneCall,
            PTTPrefs.PREF_password,
            PTTPrefs.PREF_user,
            PTTPrefs.PREF_loudnessEnhancer,
            PTTPrefs.PREF_mapShowOfflineMinutes
        )

        listenedPrefs.forEach {
            // Keys missing from the current XML resource are skipped through the null-safe call,
            // so one key list serves every `prefsResource`.
            findPreference<Preference>(it.key)?.let { pref ->
                pref.onPreferenceChangeListener = this
            }
        }

        // prefs that require single line
        arrayOf(
            PTTPrefs.PREF_password,
            PTTPrefs.PREF_user,
            PTTPrefs.PREF_authDomain
        ).forEach {
            (findPreference<Preference>(it.key) as? EditTextPreference)?.setOnBindEditTextListener { editText ->
                editText.setSingleLine()
            }
        }

        // show the raw value in seconds when it has no matching entry
        findPreference<ListPreference>(PTTPrefs.PREF_screenOffTimeout.key)?.summaryProvider =

            Preference.SummaryProvider<ListPreference> { lp ->
                if (TextUtils.isEmpty(lp.entry)) lp.value + "s" else lp.entry
            }

        // clear dialog titles on small ldpi screens
        if (resources.getBoolean(R.bool.isSmallLdpi)) {
            // Runs only when the `isSmallLdpi` boolean resource is true for the current
            // configuration.
            arrayOf(
                PTTPrefs.PREF_authDomain,
                PTTPrefs.PREF_user,
                PTTPrefs.PREF_password
            ).forEach {
                (findPreference<Preference>(it.key) as? EditTextPreference)?.dialogTitle = ""
            }
        }

        // Hiding the full-duplex call entry goes together with the `HIDE_FULL_DUPLEX_CALL` check
        // in `onPreferenceChange`, which still rejects enabling it outside debug mode.
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_FULL_DUPLEX_CALL)) {
            // hide full duplex
            findPreference<Preference>(PTTPrefs.PREF_oneToOneCall.key)?.isVisible = false
        }

        // `NO_SOS` disables five entries. The else-if means `NO_DOMAIN_SOS` is only checked when
        // `NO_SOS` is absent, and in that case only the SOS target is hidden.
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_SOS)) {
            // disable SOS settings completely
            arrayOf(
                PTTPrefs.PREF_groupSOS,
                PTTPrefs.PREF_sosSfx,
                PTTPrefs.PREF_sosTarget,
                PTTPrefs.PREF_floatingSosButton,
                PTTPrefs.PREF_mandownPopup
            ).forEach {
                findPreference<Preference>(it.key)?.isEnabled = false
            }
        } else if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_DOMAIN_SOS)) {
            // hide SOS target
            findPreference<Preference>(PTTPrefs.PREF_sosTarget.key)?.isVisible = false
        }

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.DISABLE_RECORDING)) {
            findPreference<Preference>(PTTPrefs.PREF_talkHistoryEnabled.key)?.isVisible = false
        }

        // Uses the private `XmlPref` overload below; a non-empty `STATIC_SETTINGS_PIN` hides the
        // PIN entry just as `NO_SETTINGS_PIN` does.
        if (FlavorConfigBase.STATIC_SETTINGS_PIN.isNotEmpty()) {
            findPreference(PTTPrefs.PREF_settingsPin)?.isVisible = false
        }

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE)) {
            findPreference<Preference>(PTTPrefs.PREF_endToEndEncryption.key)?.isVisible = false
        }

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_SETTINGS_PIN)) {
            findPreference<Preference>(PTTPrefs.PREF_settingsPin.key)?.isVisible = false
        }

        // warn when a forced setting is clicked
        for (setting in PTTPrefs.forceableSettings.keys) {
            // A listener goes on every forceable key, but `forcedSettings` is checked at click
            // time, so only keys forced at that moment show the toast.
            findPreference<Preference>(setting)?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { clicked ->
                    if (PTTPrefs.AppSettings.forcedSettings.containsKey(clicked.key)) {
                        Ln.d("Setting change $setting not permitted")
                        Toast.makeText(context, R.string.settingnotpermitted, Toast.LENGTH_LONG)
                            .show()
                        return@OnPreferenceClickListener false
                    }
                    true
                }
        }

        // `setOnBindEditTextListener` keeps a single listener, so this one replaces the
        // single-line listener set earlier for the password key. The password input type set here
        // has no multi-line flag.
        findPreference<EditTextPreference>(PTTPrefs.PREF_password.key)?.setOnBindEditTextListener { editText ->
            editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            // Moves the cursor to the end of any existing text each time the dialog's edit field
            // is bound.
            editText.setSelection(editText.text.length)
        }

        // Looked up by a literal key rather than a `PTTPrefs` constant; when the XML has no such
        // key, nothing is attached.
        findPreference<Preference>("testPopup")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                Ln.d("Clicked $it")
                SystemNotifications.showBigToast(
                    it.context,
                    it.context.getString(R.string.testPopup)
                )
                true
            }

        findPreference<Preference>(PTTPrefs.PREF_startAppOnButtonPress.key)?.apply {
            // Below API 26 the entry is disabled and its summary explains why; on newer versions
            // it is left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //Not supported
                isEnabled = false
                summary = getString(R.string.NotSupportedOnDevice)
            }
        }

        findPreference<Preference>(PTTPrefs.PREF_recordingSampleRate.key)?.apply {
            if (DeviceCompat.only8kSampleRate) {
                //Only 8kHz sample rate supported
                isEnabled = false

                // The summary provider is cleared before the summary is set, because androidx
                // throws if a summary is set while a provider is attached. The same order is used
                // for the screen-off timeout below.
                summaryProvider = null

                summary = getString(R.string.NotSupportedOnDevice)
            }
        }

        findPreference<Preference>(PTTPrefs.PREF_screenOffTimeout.key)?.apply {
            try {
                // The result is discarded; the read only probes whether the system setting exists,
                // and a `SettingNotFoundException` disables the entry.
                Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
            } catch (snfe: Settings.SettingNotFoundException) {
                // Disable setting if device doesn't have it
                isEnabled = false

                summaryProvider = null

                summary = getString(R.string.NotSupportedOnDevice)
            }
        }

        // `toMutableSet` copies the keys, so the additions below do not change `forcedSettings`.
        // Because it is a set, keys added from more than one source are disabled only once.
        val toDisable = PTTPrefs.AppSettings.forcedSettings.keys.toMutableSet()

        // Adds every key from `disableableNonEssentialSettings` when the private flag is set.
        if (PTTPrefs.getBoolean(PTTPrefs.PRIV_disableNonEssentialSettings)) {
            toDisable.addAll(disableableNonEssentialSettings.map { it.key })
        }

        // Uses the same `DeviceCompat` check as the `restartAudio` branch in `onPreferenceChange`.
        if (DeviceCompat.getRestartAudio()) {
            toDisable.add(PTTPrefs.PREF_restartAudio.key)
        }

        if (PTTPrefs.isKiosk) {
            toDisable.add(PTTPrefs.PREF_autoBackgroundOnBoot.key)
        }

        if (!PTTPrefs.canChangeOrientation()) {
            toDisable.add(PTTPrefs.PREF_uiOrientation.key)
        }

        // Runs last, so it disables each collected key on top of the changes made above; keys
        // missing from the XML are skipped.
        for (id in toDisable) {
            findPreference<Preference>(id)?.apply {
                isEnabled = false
            }
        }
    }

    /**
     * Lets callers pass an `XmlPref` directly; it only forwards the preference's key to the string
     * lookup.
     */
    private fun findPreference(pref: XmlPref): Preference? {
        return findPreference(pref.key)
    }
}
