/*
 * Keeps the client's settings and small persisted state in two encrypted SharedPreferences stores.
 * The first backs the settings screens and the typed XmlPref getters; the second holds private
 * state such as key bindings, presence, the BLE lock and the saved location. init must run before
 * anything else: it creates both stores, moves values over from the older plain stores, seeds
 * defaults on a fresh install and builds the PreferenceDataStore used by the settings UI. Login
 * responses fill AppSettings, which keeps per-session server values in memory and writes
 * server-forced values through setPreference. Most other members combine these stores and
 * AppSettings with FlavorConfigBase feature flags to decide UI, audio and location behaviour.
 */
package com.wt.poclite.service

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.location.Location
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.util.TypedValue

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RuntimeRemoteException
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.Nai
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget

import fi.wt.android.PTTLocationer
import fi.wt.json.RPC
import fi.wt.media.Codec
import fi.wt.media.PresenceStatus
import fi.wt.media.ReconnectingSocket
import fi.wt.media.ScalingUtilities
import fi.wt.media.StatusWithText

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.random.Random

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

import roboguice.util.Ln

object PTTPrefs {
    /**
     * Store for non-UI state such as status, user key bindings, the BLE lock, the saved location
     * and the installation id. Being lateinit, any read before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var privatePrefs: SharedPreferences
    /**
     * Store behind the settings screens and the typed getters. It is a plain private file instead
     * when the encrypted file could not be created.
     */
    lateinit var encryptedSharedPrefs: SharedPreferences
    lateinit var dataStore: PreferenceDataStore
    /**
     * The single key used for both encrypted files. It must be built before either
     * EncryptedSharedPreferences.create call.
     */
    private lateinit var masterKey: MasterKey

    /**
     * Cached answer of isPortrait; null means not decided yet. Only isPortrait and
     * resetCachedOrientation write it, so a changed orientation setting takes effect only after a
     * reset.
     */
    private var bIsPortrait: Boolean? = null

    /**
     * Call once at startup before any other member. The steps run in order: key, main store,
     * migration or default seeding, private store, private migration, then the data store.
     */
    fun init(context: Context) {
        masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Only KeyStoreException and InvalidKeyException trigger the plain fallback; any other
        // exception from create propagates out of init. The fallback uses its own file name, so
        // encrypted and plain values never share a file.
        encryptedSharedPrefs = try {
            EncryptedSharedPreferences.create(
                context,
                "wt_encrypted_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: KeyStoreException) {
            Ln.e(e, "Failed to create encrypted prefs, falling back to plain")
            context.getSharedPreferences("wt_prefs_fallback", Context.MODE_PRIVATE)
        } catch (e: InvalidKeyException) {
            Ln.e(e, "Failed to create encrypted prefs, falling back to plain")
            context.getSharedPreferences("wt_prefs_fallback", Context.MODE_PRIVATE)
        }

        // Migration of existing settings
        val oldPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Everything in the default plain prefs file is copied into the new store and the old file
        // is then cleared. The next launch finds it empty, so this branch does its work once per
        // install.
        if (!oldPrefs.all.isEmpty()) {
            encryptedSharedPrefs.edit().apply {
                oldPrefs.all.forEach { (k, v) ->
                    Ln.d("Converting $k")
                    // Wraps the single pair as a Map.Entry for putEntry. Because errorOnUnknowns
                    // is false, a value of an unsupported type is logged and dropped rather than
                    // aborting the migration.
                    putEntry(this, mapOf(k to v).entries.first())
                }
                apply()
            }
            oldPrefs.edit().apply {
                clear()
                apply()
            }
        } else if (!encryptedSharedPrefs.contains("firstLaunch")) {
            Ln.i("First launch, init encrypted prefs from defaults")
            PreferenceManager.setDefaultValues(context, "wt_prefs_default", Context.MODE_PRIVATE, R.xml.preferences_main, false)
            val defaultPrefs = context.getSharedPreferences("wt_prefs_default", Context.MODE_PRIVATE)
            encryptedSharedPrefs.edit().apply {
                defaultPrefs.all.forEach { (k, v) ->
                    putEntry(this, mapOf(k to v).entries.first())
                }
                apply()
            }
        }

        // Private preferences
        val oldPrivatePrefs = context.getSharedPreferences("com.wt.poclite.ui.prefs_private", Context.MODE_PRIVATE)
        // Same fallback pattern as the main store, with separate encrypted and fallback file names
        // so private values stay apart from settings.
        privatePrefs = try {
            EncryptedSharedPreferences.create(
                context,
                "wt_encrypted_prefs_private",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: KeyStoreException) {
            Ln.e("Failed to create encrypted private prefs, falling back to plain")
            context.getSharedPreferences("wt_prefs_private_fallback", Context.MODE_PRIVATE)
        } catch (e: InvalidKeyException) {
            Ln.e(e, "Failed to create encrypted private prefs, falling back to plain")
            context.getSharedPreferences("wt_prefs_private_fallback", Context.MODE_PRIVATE)
        }

        // Private values are migrated the same way, but the private store gets no default seeding.
        // Its readers therefore rely on the defaults they pass in.
        if (!oldPrivatePrefs.all.isEmpty()) {
            privatePrefs.edit().apply {
                oldPrivatePrefs.all.forEach { (k, v) ->
                    Ln.d("Converting priv $k")
                    putEntry(this, mapOf(k to v).entries.first())
                }
                apply()
            }
            oldPrivatePrefs.edit().apply {
                clear()
                apply()
            }
        }

        // Backs the settings screens with the encrypted preferences
        dataStore = object : PreferenceDataStore() {
            // Only String, Boolean, Int and string-set access is overridden. PreferenceDataStore's
            // other methods keep their default behaviour, which throws
            // UnsupportedOperationException, so settings screens must bind only these four types.
            // Every put uses apply, so the disk write is asynchronous.
            override fun putString(key: String, value: String?) {
                encryptedSharedPrefs.edit().putString(key, value).apply()
            }

            override fun getString(key: String, defValue: String?): String? {
                return encryptedSharedPrefs.getString(key, defValue)
            }

            override fun putBoolean(key: String, value: Boolean) {
                encryptedSharedPrefs.edit().putBoolean(key, value).apply()
            }

            override fun getBoolean(key: String, defValue: Boolean): Boolean {
                return encryptedSharedPrefs.getBoolean(key, defValue)
            }

            override fun putInt(key: String, value: Int) {
                encryptedSharedPrefs.edit().putInt(key, value).apply()
            }

            override fun getInt(key: String, defValue: Int): Int {
                return encryptedSharedPrefs.getInt(key, defValue)
            }

            override fun putStringSet(key: String, values: MutableSet<String>?) {
                encryptedSharedPrefs.edit().putStringSet(key, values).apply()
            }

            override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
                return encryptedSharedPrefs.getStringSet(key, defValues)
            }
        }
    }

    /**
     * Returns a new editor on every call. Nothing is stored until the caller applies or commits
     * it.
     */
    fun sharedEditor(): SharedPreferences.Editor {
        return encryptedSharedPrefs.edit()
    }

    /**
     * If the key holds a value of another type, getString throws ClassCastException. The stale
     * value is then removed and the default returned, so the next read starts clean.
     */
    fun getString(pref: StringPref): String {
        return try {
            encryptedSharedPrefs.getString(pref.key, pref.default) ?: pref.default
        } catch (e: ClassCastException) {
            Ln.d("Invalid settings class for ${pref.key}, removing old")
            encryptedSharedPrefs.edit().remove(pref.key).apply()
            pref.default
        }
    }

    /**
     * Same recovery as the String getter: a wrongly typed stored value is deleted and the default
     * is returned.
     */
    fun getBoolean(pref: BoolPref): Boolean {
        return try {
            encryptedSharedPrefs.getBoolean(pref.key, pref.default)
        } catch (e: ClassCastException) {
            Ln.d("Invalid settings class for ${pref.key}, removing old")
            encryptedSharedPrefs.edit().remove(pref.key).apply()
            pref.default
        }
    }

    /**
     * Reads only the in-memory session map, never disk. After resetOptionalParameters or a process
     * restart it returns the default until a login response or a forced setting sets the key
     * again.
     */
    fun getBoolean(pref: SessionBoolPref): Boolean {
        return AppSettings.sessionSettings.get(pref) ?: pref.default
    }

    // Int preferences are stored as strings
    fun getInteger(pref: IntPref): Int {
        // Traced cases: "15" gives 15; "" gives 0, not the default; "abc" gives the default; a
        // value stored with putInt makes getString throw, and it is then read back as an int.
        return try {
            val str = encryptedSharedPrefs.getString(pref.key, pref.default.toString()) ?: return pref.default
            if (str.isEmpty())
                0
            else
                str.toIntOrNull() ?: pref.default
        } catch (e: ClassCastException) {
            Ln.e("Unexpected: ${pref.key} was not string in sharedprefs")
            encryptedSharedPrefs.getInt(pref.key, pref.default)
        }
    }

    /**
     * In-memory values received at login. parseLoginPermissionResponse fills them and
     * resetOptionalParameters partly clears them. The only ones written to storage are forced
     * settings, which go through setPreference or setValue.
     */
    object AppSettings {
        // map of options that can be forced from server
        private val _forcedSettings = mutableMapOf<String, Any>()
        /**
         * Read-only view over the mutable backing map, so it reflects later clears and puts.
         */
        val forcedSettings: Map<String, Any> get() = _forcedSettings

        // Settings that last for the session
        val sessionSettings = mutableMapOf<SessionBoolPref, Boolean>()

        /**
         * Stays empty until a login response carries "audio". While it is empty, wsTrackUrl and
         * managedTakeoverWebsocketUrl return "".
         */
        var lAudioServer = ""
            private set

        var lAudioPort = 0
            private set

        /**
         * Reset to 60 on every login response that lacks a numeric "mandown_time".
         */
        var mandown_time = 60L
            private set

        /**
         * Overwritten by parseLoginResponse from "sessionidle". If that value is not an integer
         * string, the previous value stays.
         */
        var sessionResume = 10

        val emergency_msisdn: String? get() = emergency_msisdn_
        private var emergency_msisdn_ : String? = null

        /**
         * Login responses only append to this list. Only resetOptionalParameters empties it, so a
         * repeated response without a reset adds the same operators again.
         */
        val allowedOperators = arrayListOf<String>()

        /**
         * Stays 0 when the response lacks a numeric "server_version". hasUDPAudio needs at least 4
         * and hasE2ee at least 5.
         */
        var serverVersion = 0
            private set

        var emergencyGroupTimer = 55
            private set

        val CONFIRMED_TALKBURST_TIMEOUT = 3000L

        /**
         * Held already passed through transformUrl; it feeds groupRoot and the webRoot fallback.
         */
        private var xcapRoot: String? = null

        var patrolServer: String? = null
            private set

        var webRoot: String = ""
            private set

        /**
         * Websocket of the domain location pushes, on the audio server like the managed takeover
         * websocket. Empty before login.
         */
        val wsTrackUrl: String get() {
            if (lAudioServer.isEmpty()) return ""
            return transformUrl("wss://$lAudioServer/trackws/start")
        }

        var nickname = ""
            private set

        /**
         * Starts as null; this object never writes it.
         */
        val locationEnabled: MutableStateFlow<Boolean?> = MutableStateFlow(null)

        var autoUpdate: Boolean = false
        var hasCamera: Boolean  = false
        var isDebug: Boolean = false

        var isDispatcher: Boolean = false
            private set

        var bandwidthSaving: Boolean = false
            private set

        /**
         * Backed by a SessionBoolPref, so it reads the in-memory session map and is true only
         * while a login response or forced setting has set it.
         */
        val disableGps: Boolean get() = PTTPrefs.getBoolean(PRIV_disable_gps)

        var density = 1f

        var hideDomainUsers: Boolean = false
            private set

        var showUsers: String? = null
            private set

        var useEchoCanceler: Boolean = false

        val groupRoot: String? get() {
            return xcapRoot?.replace("/services", "/xdm/android")?.trim()
        }

        /**
         * Rewrites the scheme according to the useTLS setting. AUTO returns the URL unchanged.
         * FORCE_ON upgrades http and ws, and FORCE_OFF downgrades https and wss. Any other scheme
         * is returned unchanged.
         */
        fun transformUrl(url: String): String {
            val tlsSetting: UseTLSValues = getValue(PTTPrefs.PREF_useTLS)
            if (tlsSetting == UseTLSValues.AUTO) {
                return url
            }

            // Only the leading scheme is tested, and replaceFirst changes only its first
            // occurrence, so the rest of the URL is untouched.
            return when {
                url.startsWith("http:") -> {
                    if (tlsSetting == UseTLSValues.FORCE_ON)
                        url.replaceFirst("http:", "https:")
                    else
                        url
                }
                url.startsWith("https:") -> {
                    if (tlsSetting == UseTLSValues.FORCE_OFF)
                        url.replaceFirst("https:", "http:").replaceFirst(":443/", "/")
                    else
                        url
                }
                url.startsWith("ws:") -> {
                    if (tlsSetting == UseTLSValues.FORCE_ON)
                        url.replaceFirst("ws:", "wss:")
                    else
                        url
                }
                url.startsWith("wss:") -> {
                    if (tlsSetting == UseTLSValues.FORCE_OFF)
                        // Unlike the https branch, an explicit ":443/" is left in place here.
                        url.replaceFirst("wss:", "ws:")
                    else
                        url
                }
                else -> {
                    url
                }
            }
        }

        /**
         * JSON numbers arrive as Double, which is why numeric fields are cast to Double and then
         * converted. Server and port are stored before xcap_root and webroot are transformed, so
         * the transforms see the current TLS setting rather than any server values.
         */
        fun parseLoginPermissionResponse(res: Map<String, Any?>, context: Context) {
            // These direct casts throw ClassCastException on a value of another type, which ends
            // this method before the later fields are read. The fields read with "as?" fall back
            // to their defaults instead.
            res["audio"]?.let { lAudioServer = it as String }
            res["audioport"]?.let { lAudioPort = (it as Double).toInt() }
            serverVersion = res["server_version"]?.let { (it as? Double)?.toInt() } ?: 0
            mandown_time = res["mandown_time"]?.let { (it as? Double)?.toLong() } ?: 60L
            res["audio_tls_port"]?.let { ReconnectingSocket.lAudioTLSPort = (it as Double).toInt() }
            emergencyGroupTimer = res["emergency_group_timer"]?.let { (it as? Double)?.toInt() } ?: 55
            (res["xcap_root"] as? String)?.let {
                xcapRoot = transformUrl(it)
            }
            patrolServer = res["patrol_server"] as? String

            nickname = (res["nickname"] as? String) ?: ""

            // These flags depend only on whether the key is present, not on its value. Session
            // flags are only ever set to true here, so a later response without the key does not
            // turn them off; resetOptionalParameters does.
            if (res["disable_1to1"] != null)
                sessionSettings[PRIV_disable_1to1] = true
            isDispatcher = res["is_dispatcher"] != null
            if (res["disable_map"] != null)
                sessionSettings[PRIV_disable_map] = true

            bandwidthSaving = res["enable_bandwidthsaving"] != null
            hideDomainUsers = res["hide_domain_users"] != null
            showUsers = res["show_users"] as? String

            if (res["disable_gps"] != null)
                sessionSettings[PRIV_disable_gps] = true

            DeviceCompat.checkHyteraPin(context, res)

            (res["webroot"] as? String)?.let {
                // When there is no "webroot", it is derived from the already transformed xcap
                // root. It is not trimmed, unlike groupRoot. With neither key present, webRoot
                // keeps its previous value.
                webRoot = transformUrl(it)
            } ?: run {
                xcapRoot?.let {
                    webRoot = it.replace("/services", "/xdm/android")
                }
            }

            // An absent key clears the number. A present value that is not a String throws
            // ClassCastException.
            res["emergency_msisdn"]?.let {
                emergency_msisdn_ = it as String
                Ln.i("Emergency msisdn: %s", emergency_msisdn_)
            } ?: run {
                emergency_msisdn_ = null
            }

            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN)) {
                val override = res["iccid_usernai"] as? String
                // When Nai.newNai gives a result for "iccid_usernai", the stored user and auth
                // domain are replaced and serverProvidedCredentials is set true. That flag makes
                // clearCredentials leave them in place.
                Nai.newNai(override)?.let {
                    Ln.d("Changing to iccid user ${getValue(PREF_user)} -> ${it.user}")
                    setValue(PREF_user, it.user)
                    setValue(PREF_authDomain, it.host)
                    setValue(PRIV_serverProvidedCredentials, true)
                }
                res["iccid_password"]?.let { raw ->
                    (raw as? String)?.let { setValue(PREF_password, it) }
                }
            }

            (res["allowed_operators"] as? ArrayList<*>)?.let {
                try {
                    for (op in it) {
                        (op as? String)?.let { allowedOperators.add(it) }
                    }
                    Ln.d("ALLOWED_OPERATORS: %s", allowedOperators)
                } catch (e: ClassCastException) {
                    Ln.e(e, "Wrong type of ArrayList")
                }
            }

            @Suppress("UNCHECKED_CAST")
            (res["forced_settings"] as? Map<String, Any>)?.let {
                // The previous forced map is cleared before the new one is applied. Settings
                // absent from the new map keep whatever value was last written, since nothing
                // reverts them.
                _forcedSettings.clear()
                it.forEach { (key, value) ->
                    Ln.i("Forced setting: $key=$value")
                    // Only keys listed in forceableSettings are applied. Unknown keys are logged
                    // and skipped, yet still end up in _forcedSettings through the putAll below.
                    val setting = forceableSettings[key]
                    if (setting == null) {
                        Ln.e("Unknown forced setting $key")
                        return@forEach
                    }

                    when(setting) {
                        is EnumPref<*> -> setPreference(setting, value)
                        is StringPref -> setPreference(setting, value)
                        is BoolPref -> setPreference(setting, (value as String).toBoolean())
                        is IntPref -> {
                            // Example: "30" stores 30, while "3O" logs an error and leaves the
                            // setting unchanged. The same pattern follows for private ints and
                            // longs.
                            if ((value as String).toIntOrNull()?.let {
                                    setValue(setting, it)
                                    true
                                } == null) {
                                Ln.e("Bad forced settings value $value for key $key")
                            }
                        }
                        is SessionBoolPref -> setPreference(setting, (value as String).toBoolean())
                        is PrivIntPref -> {
                            if ((value as String).toIntOrNull()?.let {
                                    setValue(setting, it)
                                    true
                                } == null) {
                                Ln.e("Bad forced settings value $value for key $key")
                            }
                        }
                        is PrivLongPref -> {
                            if ((value as String).toLongOrNull()?.let {
                                    setValue(setting, it)
                                    true
                                } == null) {
                                Ln.e("Bad forced settings value $value for key $key")
                            }
                        }
                        is PrivStringPref -> setPreference(setting, value)
                        is CustomBoolPref -> {
                            setPreference(setting, (value as String).toBoolean())
                        }
                    }
                }
                // Records every entry of the server map, applied or not, for readers of
                // forcedSettings.
                _forcedSettings.putAll(it)
            }
        }

        /**
         * Clears only the optional, server-driven state. Server address, port, versions and
         * nickname keep their last values until the next login response.
         */
        fun resetOptionalParameters() {
            ReconnectingSocket.lAudioTLSPort = 0
            sessionSettings.clear()
            allowedOperators.clear()
            _forcedSettings.clear()
            isDispatcher = false
        }
    }


    /**
     * Copies one entry into the editor, choosing the put method by the value's runtime type. Null
     * values fall into the else branch.
     */
    fun putEntry(edit: SharedPreferences.Editor, entry: Map.Entry<String, Any?>, errorOnUnknowns: Boolean = false, ) {
        when (entry.value) {
            is String -> edit.putString(entry.key, entry.value as String)
            is Boolean -> edit.putBoolean(entry.key, entry.value as Boolean)
            is Int -> edit.putInt(entry.key, entry.value as Int)
            is Long -> edit.putLong(entry.key, entry.value as Long)
            is Float -> edit.putFloat(entry.key, entry.value as Float)
            is Iterable<*> -> edit.putStringSet(entry.key, (entry.value as Iterable<*>).mapNotNull { it as? String }.toSet())
            else -> {
                // With errorOnUnknowns true an unsupported value aborts by throwing; otherwise it
                // is logged and skipped, so the caller's other puts still apply.
                if (errorOnUnknowns)
                    throw RuntimeException("Unknown settings type ${entry.value} ${entry.value?.javaClass}")
                Ln.e("Unknown type ${entry.value?.javaClass?.name} for ${entry.key}")
            }
        }
    }

    /**
     * Maps each pref key to its pref for forced-settings lookup. The map is lazy because object
     * properties initialize in source order: most prefs listed here are declared further down and
     * would still be null if the list were built eagerly. With duplicate keys, the later pref
     * wins.
     */
    val forceableSettings by lazy {
        listOf(
        PREF_udpAudio,
        PREF_wakeOnIncomingTalkburst,
        PREF_talkerFontSize,
        PRIV_disable_1to1,
        PRIV_disable_gps,
        PRIV_disable_map,
        PRIV_disableMessaging,
        PRIV_hideLeaveGroup,
        PRIV_disableNonEssentialSettings,
        CUSTOM_hidePeople,
        PRIV_forceUpdate,
        PRIV_ignoreUpdate,
        PRIV_hideUpdateNotifications,

        PREF_bluetoothEnabled,
        PREF_talkButtonVolumeKeys,
        PREF_vibrate,
        PREF_buttonWhenScreenOn,
        PREF_showTalkerInBackground,
        PREF_talkCircleTouch,
        PREF_showLastTalker,
        PREF_micGain,
        PREF_speakerGain,
        PREF_sfxGainReduce,
        PREF_muteOnCall,
        PREF_forceMaxVolume,
        PREF_micSource,
        PREF_playbackStreamType,
        PREF_confirmedFloor,
        PREF_muteTBStartEndSfx,
        PREF_ttsGroupName,
        PREF_skipPendingTalkbursts,
        PREF_talkHistoryEnabled,

        PREF_mandown_acc_threshold,
        PREF_mandownPopup,

        PREF_chatFontSize,
        PREF_chatUploadImageSize,

        PREF_locationApi,
        PREF_gpsReporting,
        PREF_locationConfig,
        PREF_maxAccuracyGPS,

        PREF_useTLS,

        PREF_oneToOneChat,
        PREF_oneToOneCall,

        PREF_preventKeyguard,
        PREF_settingsPin,
        PREF_autoStartOnBoot,
        PREF_autoBackgroundOnBoot,
        PREF_startAppOnButtonPress,
        PREF_emergencyMsisdn,
        PREF_basicUI,

        PREF_noiseCanceller,
        PREF_automaticGainControl,
        PREF_uiOrientation,
        PREF_floatingPTTButton,
        PREF_forceLocation,

        PREF_homeGroupTimer,
        PREF_mapOnly,
        PREF_backgroundGroupTimer,
        PREF_carSwitchScreenToggle,
        PREF_carSwitchStatusToggle,

        PREF_backgroundPopupColor,
        PREF_backgroundPopupFontSize,
        PREF_talkburstMaxLength,
        PREF_restartAudio,
        PRIV_nfcSpeak,

        PRIV_idLoginOnly,
        PREF_codec,
        PREF_opusBitrate,
        PREF_sessionTakeOverPowerTrigger,
        PREF_wakeOnButtonPress,
        PREF_screenOffTimeout,
        PREF_retainUserFocus,
        PREF_exclusiveUserTarget,
        PREF_appLanguage,
        PREF_bluetoothSCO,
        PREF_bluetoothSpeakerphone,
        PREF_bluetoothCar,
        PREF_autoSimSwitch,
        PREF_extendedLogging,
        PREF_sosTarget,
        PREF_sosSfx,
        PRIV_disableBatteryOptimization,
        PREF_enhancedDataCollection,
        PREF_showBackgroundErrors,
        PREF_gpsInterferenceProtection,
        PREF_loudnessEnhancer,
        PREF_recordingSampleRate,
            PREF_nfcCloseAfterScan,
            PREF_showSelfOnMap,
            PREF_mapShowOfflineMinutes,
        PREF_interfaceScalePercent,
            PREF_showTalkerOnTopRow,
        PRIV_wifiNetworks,
    ).associateBy { it.key }
    }

    /**
     * Starts from the feature flag. setPreference ORs any forced value with the same flag, so the
     * flag cannot be turned off from the server.
     */
    private val _hidePeople = MutableStateFlow<Boolean>(FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_PEOPLE))
    val hidePeople: StateFlow<Boolean> get() = _hidePeople.asStateFlow()

    /**
     * Starts as Unknown; onCreate replaces that with the status stored in private prefs.
     */
    private val _presenceStatus = MutableStateFlow(StatusWithText(PresenceStatus.Unknown))
    val presenceStatus: StateFlow<StatusWithText> get() = _presenceStatus

    /**
     * Writes a value according to the pref's kind. Settings-screen prefs go to the main store and
     * are written only when changed; session prefs go to memory; private prefs go to privatePrefs
     * on every call. Casts such as "value as Int" throw ClassCastException when the value has
     * another type.
     */
    fun <T : Any> setPreference(pref: XmlPref, value: T) {
        when (pref) {
            is EnumPref<*> -> {
                val strVal = value.toString()
                // The enum class is taken from the default value, and the input is matched by
                // constant name. Example: for useTLS, "FORCE_ON" matches and is stored as the
                // string "FORCE_ON"; "on" matches nothing and is only logged.
                val constants = pref.default::class.java.enumConstants
                if (constants != null) {
                    for (pv in constants) {
                        if (pv.name == strVal) {
                            if (encryptedSharedPrefs.getString(pref.key, pref.default.name) != strVal) {
                                sharedEditor().putString(pref.key, strVal).apply()
                            }
                            return
                        }
                    }
                }
                Ln.e("Invalid enum value $value for ${pref.key}")
            }
            is IntPref -> {
                // IntPref values are stored as strings to match getInteger. An equal current value
                // skips the write entirely.
                if (getValue(pref) == value)
                    return
                sharedEditor().putString(pref.key, (value as Int).toString()).apply()
            }
            is StringPref -> {
                if (getValue(pref) == value)
                    return
                sharedEditor().putString(pref.key, value as String).apply()
            }
            is BoolPref -> {
                if (getValue(pref) == value)
                    return
                sharedEditor().putBoolean(pref.key, value as Boolean).apply()
            }
            is SessionBoolPref -> {
                AppSettings.sessionSettings[pref] = value as Boolean
            }
            is PrivLongPref -> {
                privatePrefs.edit().putLong(pref.key, value as Long).apply()
            }
            is PrivStringPref -> {
                privatePrefs.edit().putString(pref.key, value as String).apply()
            }
            is PrivIntPref -> {
                privatePrefs.edit().putInt(pref.key, value as Int).apply()
            }
            is CustomBoolPref -> {
                when (pref) {
                    CUSTOM_hidePeople -> {
                        // Hiding people stays on while the HIDE_PEOPLE feature is present,
                        // whatever value is passed.
                        _hidePeople.value = (value as Boolean) || FlavorConfigBase.hasFeature(
                            FlavorConfigBase.Features.HIDE_PEOPLE
                        )
                    }

                    else -> {
                        Ln.e("Unknown CustomBoolPref ${pref.key}")
                    }
                }
            }
        }
    }

     /**
      * Returns GOOGLE only when the setting asks for it, DeviceCompat allows it, and Play services
      * are neither missing nor invalid. Other Play-services statuses still return GOOGLE.
      */
     fun getLocationApi(context: Context): LocationApi {
        val e: LocationApi = getValue(PREF_locationApi)
        if (e == LocationApi.LEGACY) {
            return LocationApi.LEGACY
        }
        if (!DeviceCompat.isLocationApiAvailable(LocationApi.GOOGLE)) {
            return LocationApi.LEGACY
        }

        val googleStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        Ln.d("is google available? (0 is success)?: $googleStatus")

        if (googleStatus == ConnectionResult.SERVICE_MISSING || googleStatus == ConnectionResult.SERVICE_INVALID) {
            return LocationApi.LEGACY
        }
        return e
    }

    /**
     * Order of precedence: disabled one-to-one gives NONE. Then an explicit server "show_users"
     * value is used. Then hideDomainUsers gives CONTACTS_GROUP, and otherwise
     * CONTACTS_GROUP_DOMAIN. A server value outside the three names falls through to the later
     * checks.
     */
    val showUsers: ShowUsers get() {
        if (getValue(PRIV_disable_1to1))
            return ShowUsers.NONE
        when (AppSettings.showUsers) {
            "CONTACTS" -> return ShowUsers.CONTACTS
            "CONTACTS_GROUP_DOMAIN" -> return ShowUsers.CONTACTS_GROUP_DOMAIN
            "CONTACTS_GROUP" -> return ShowUsers.CONTACTS_GROUP
        }

        if (AppSettings.hideDomainUsers)
            return ShowUsers.CONTACTS_GROUP

        return ShowUsers.CONTACTS_GROUP_DOMAIN
    }

    fun canShowUsers(): Boolean = showUsers != ShowUsers.NONE

    enum class FloorRequestType {
        CONFIRMED,
        UNCONFIRMED,
    }

    /**
     * A floor request is confirmed only for a group target that is not a probe, when the user is
     * not a dispatcher and confirmedFloor is on. Every other case, including a null target, is
     * unconfirmed.
     */
    fun getFloorRequestType(target: TalkTarget?): FloorRequestType {
        if (target == null)
            return FloorRequestType.UNCONFIRMED

        if (!target.isGroup || target.isProbe()) {
            return FloorRequestType.UNCONFIRMED
        }

        if (AppSettings.isDispatcher)
            return FloorRequestType.UNCONFIRMED

        if (!getValue(PTTPrefs.PREF_confirmedFloor))
            return FloorRequestType.UNCONFIRMED

        return FloorRequestType.CONFIRMED
    }

    /**
     * Group bindings are stored under the "bindKey_" prefix in the main store by
     * bindActionToGroup. All of them are removed in one editor, so a single apply covers the whole
     * batch.
     */
    fun clearGroupActivationKeys() {
        val editor = encryptedSharedPrefs.edit()
        encryptedSharedPrefs.all.filterKeys { it.startsWith("bindKey_") }.forEach { (key, value) ->
            Ln.d("Removing binding $key $value")
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * User bindings are stored under "bindUserKey_" in privatePrefs by bindActionToUser, which is
     * why this method works on the other store than the group version.
     */
    fun clearUserActivationKeys() {
        val editor = privatePrefs.edit()
        privatePrefs.all.filterKeys { it.startsWith("bindUserKey_") }.forEach { (key, value) ->
            Ln.i("Removing user ey binding $key $value")
            editor.remove(key)
        }
        editor.apply()
    }

    fun removeFavUser(uid: String) {
        Ln.d("FAVDEBUG removing $uid from fav users")

        // The stored set is copied before removal for the same reason as in addFavUser. Removing a
        // uid that is not present still rewrites the set unchanged.
        val cur = encryptedSharedPrefs.getStringSet("favUsers", null)
        if (cur == null) {
            Ln.e("XXX Tried to remove %s from favs but there was no favs?", uid)
            return
        }
        val tmp = HashSet<String>(cur)
        tmp.remove(uid)

        encryptedSharedPrefs.edit().putStringSet("favUsers", tmp).apply()
    }

    fun addFavUser(uid: String) {
        val cur = encryptedSharedPrefs.getStringSet("favUsers", null)

        // A duplicate returns before any write, so favourites never get a redundant apply.
        if (cur != null) {
            if (cur.contains(uid)) {
                Ln.d("FAVDEBUG Uid %s was already in favs", uid)
                return
            }
        }

        // The set returned by getStringSet must not be modified, so copy it
        val tmp = if (cur != null) HashSet(cur) else HashSet<String>(1)

        tmp.add(uid)
        Ln.d("FAVDEBUG Current fav users: " + tmp)
        encryptedSharedPrefs.edit()
            .putStringSet("favUsers", tmp)
            .apply()
    }

    /**
     * A missing set reads as empty, so callers never see null.
     */
    fun getFavUsers(): Set<String> {
        return encryptedSharedPrefs.getStringSet("favUsers", null) ?: emptySet()
    }

    fun getFavGroups(): Set<String> {
        return encryptedSharedPrefs.getStringSet("favGroups", null) ?: HashSet<String>(0)
    }

    fun addFavGroup(group: String) {
        val cur = encryptedSharedPrefs.getStringSet("favGroups", null)

        if (cur != null) {
            if (cur.contains(group)) {
                Ln.d("FAVDEBUG group %s was already in favs", group)
                return
            }
        }

        // Copied because the set from getStringSet must not be modified, as in addFavUser.
        val tmp = if (cur != null) HashSet(cur) else HashSet<String>(1)

        tmp.add(group)
        Ln.d("FAVDEBUG Current fav groups: %s", tmp)
        encryptedSharedPrefs.edit()
            .putStringSet("favGroups", tmp)
            .apply()
    }

    fun removeFavGroup(group: String) {
        Ln.d("FAVDEBUG removing %s from fav groups", group)

        val cur = encryptedSharedPrefs.getStringSet("favGroups", null)
        if (cur == null) {
            Ln.e("XXX Tried to remove %s from favs but there was no favs?", group)
            return
        }
        val tmp = HashSet(cur)
        tmp.remove(group)

        encryptedSharedPrefs.edit().putStringSet("favGroups", tmp).apply()
    }

    fun isFavUser(uid: String): Boolean {
        return getFavUsers().contains(uid)
    }

    fun isFavGroup(group: String): Boolean {
        return getFavGroups().contains(group)
    }

    /**
     * Maps the stored name to a MediaRecorder source. "AUTO" and any unknown value both map to
     * VOICE_RECOGNITION; only an unknown value is logged.
     */
    fun getMicSource(): Int {
        val source = getString(PREF_micSource)
        when (source) {
            "DEFAULT" -> return MediaRecorder.AudioSource.DEFAULT
            "CAMCORDER" -> return MediaRecorder.AudioSource.CAMCORDER
            "MIC" -> return MediaRecorder.AudioSource.MIC
            "AUTO" -> return MediaRecorder.AudioSource.VOICE_RECOGNITION
            "VOICE_RECOGNITION" -> return MediaRecorder.AudioSource.VOICE_RECOGNITION
            "VOICE_COMMUNICATION" -> return MediaRecorder.AudioSource.VOICE_COMMUNICATION
        }
        Ln.e("Unknown value for micSource: $source")
        return MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

    /**
     * The names "BT", "MUSIC" and "BTMUSIC" use the music stream; "VOICE_CALL" and any
     * unrecognised name use the voice-call stream.
     */
    val playbackStreamType: Int get() {
        return when (getString(PREF_playbackStreamType)) {
            "VOICE_CALL" -> AudioManager.STREAM_VOICE_CALL
            "BT", "MUSIC", "BTMUSIC" -> AudioManager.STREAM_MUSIC
            else -> AudioManager.STREAM_VOICE_CALL
        }
    }

    /**
     * Decided once and then cached. The NEVER_DISPATCHER and ALWAYS_DISPATCHER flags fix the
     * answer. Otherwise the result follows PREF_uiOrientation, with the computed default
     * orientation used only for logging.
     */
    fun isPortrait(context: Context): Boolean {
        val isPrt = bIsPortrait
        if (isPrt != null)
            return isPrt

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NEVER_DISPATCHER)) {
            bIsPortrait = true
            return true
        }

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_DISPATCHER)) {
            bIsPortrait = false
            return false
        }

        val defaultOrientation = PTTPrefs.getDefaultOrientation(context)

        val resp: Orientation = getValue(PTTPrefs.PREF_uiOrientation)
        Ln.d("ORDEBUG using default orientation $defaultOrientation got $resp")

        // PORTRAIT gives true; any other stored orientation gives false.
        if (resp == PTTPrefs.Orientation.PORTRAIT) {
            bIsPortrait = true
            return true
        } else {
            bIsPortrait = false
            return false
        }
    }

    enum class LocationApi {
        GOOGLE,
        LEGACY,
    }

    enum class Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Man-down is enabled when either threshold is above zero, unless the NO_MANDOWN feature turns
     * it off regardless.
     */
    fun isMandownEnabled(): Boolean {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_MANDOWN))
            return false
        return getValue(PREF_mandown_acc_threshold) > 0 || getValue(PREF_mandown_impact_threshold) > 0
    }

    fun canChangeOrientation(): Boolean {
        // JOIN_ONE_GROUP_AT_A_TIME is checked first, so it allows changes even when a dispatcher
        // flag is also present.
        return if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
            true
        } else if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_DISPATCHER)) {
            false
        } else if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NEVER_DISPATCHER)) {
            false
        } else {
            true
        }
    }

    /**
     * A TV device is always landscape. Otherwise the larger screen side in dp decides. Example:
     * 360x780 dp gives 780, which is at most 845, so portrait unless DeviceCompat defaults the
     * device to dispatcher mode. 800x1280 gives landscape unless DeviceCompat forces
     * non-dispatcher mode.
     */
    fun getDefaultOrientation(context: Context): Orientation {
        if (context.packageManager?.hasSystemFeature("com.google.android.tv") == true)
            return Orientation.LANDSCAPE

        val res = context.resources
        val maxDimension = Math.max(res.configuration.screenHeightDp, res.configuration.screenWidthDp)
        Ln.i("Screen max dimension: %s density %s touch %s", maxDimension, res.displayMetrics.density, res.configuration.touchscreen)

        if (maxDimension <= 845) {
            if (DeviceCompat.isDefaultDispatcherMode()) {
                Ln.i("Defaulting " + Build.MODEL + " to be landscape")
                return Orientation.LANDSCAPE
            } else {
                return Orientation.PORTRAIT
            }
        } else {
            if (DeviceCompat.isDefaultNonDispatcherMode()) {
                Ln.i("Defaulting " + Build.MODEL + " to be portrait")
                return Orientation.PORTRAIT
            }
            return Orientation.LANDSCAPE
        }
    }

    enum class ShowUsers {
        NONE,
        CONTACTS,
        CONTACTS_GROUP_DOMAIN,
        CONTACTS_GROUP
    }

    val isKiosk: Boolean by lazy {
        "ua1".contains("Kiosk")
    }

    /**
     * Pass null to make the next isPortrait call decide again, or a value to fix the answer
     * directly.
     */
    fun resetCachedOrientation(bIsPortrait: Boolean?) {
        PTTPrefs.bIsPortrait = bIsPortrait
    }

    /**
     * Stores the camera under keys built from the tag, so different screens can keep separate
     * positions. The GoogleMap and osmdroid overloads share key names, so they share a position
     * when given the same tag. A null tag or map logs and stores nothing.
     */
    fun saveCameraPosition(map: GoogleMap?, s: String? = "global") {
        if (s == null) {
            Ln.e("SAVECAM no tag")
            return
        }
        if (map == null) {
            Ln.e("SAVECAM Mapview is null, cannot save camera position")
            return
        }
        val cam = map.cameraPosition
        val latlng = cam.target
        val zoom = cam.zoom
        sharedEditor().apply {
            // Coordinates are narrowed to Float. Near latitude 60 a float step is about 3.8e-6
            // degrees, well under a metre.
            putFloat(s + "_osm_lat_v6", latlng.latitude.toFloat())
            putFloat(s + "_osm_lon_v6", latlng.longitude.toFloat())
            putFloat(s + "_osm_zoom_v6", zoom.toFloat())
            apply()
            Ln.d("SAVECAM $s ${latlng.latitude} ${latlng.longitude}$zoom")
        }
    }

    /**
     * osmdroid variant; it reads the center and zoom as doubles and stores them as floats under
     * the same keys.
     */
    fun saveCameraPosition(map: MapView?, s: String? = "global") {
        if (s == null) {
            Ln.e("SAVECAM no tag")
            return
        }

        if (map == null) {
            Ln.e("SAVECAM Mapview is null, cannot save camera position")
            return
        }

        val zoom = map.getZoomLevelDouble()
        sharedEditor().apply {
            val latlng = (map.getMapCenter())

            putFloat(s + "_osm_lat_v6", latlng.getLatitude().toFloat())
            putFloat(s + "_osm_lon_v6", latlng.getLongitude().toFloat())
            putFloat(s + "_osm_zoom_v6", zoom.toFloat())
            apply()
            Ln.d("SAVECAM $s ${latlng.latitude} ${latlng.longitude} $zoom")
        }
    }

    /**
     * Restores the position written by saveCameraPosition with the same tag.
     */
    fun loadCameraPosition(map: GoogleMap?, s: String?) {
        if (s == null) {
            Ln.e("LOADCAM no tag")
            return
        }

        if (map == null) {
            Ln.d("LOADCAM Mapview is null, cannot load camera position")
            return
        }

        // With nothing saved, the defaults are lat 0, lon 0 and zoom 2.
        val tmpLat = encryptedSharedPrefs.getFloat(s + "_osm_lat_v6", 0f).toDouble()
        val tmpLon = encryptedSharedPrefs.getFloat(s + "_osm_lon_v6", 0f).toDouble()
        val tmpZoom = encryptedSharedPrefs.getFloat(s + "_osm_zoom_v6", 2f)
        val latLng = LatLng(tmpLat, tmpLon)
        // A RuntimeRemoteException from the map is logged and swallowed, leaving the camera
        // wherever it was.
        try {
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(latLng)
                        .zoom(tmpZoom).build()))
            Ln.d("LOADCAM $s $latLng $tmpZoom")
        } catch (e: RuntimeRemoteException) {
            Ln.e(e, "Could not set zoom to $tmpZoom")
            Ln.e("LOADCAM TODO: mapview probably left in a bad state, should fix")
        }
    }

    fun loadCameraPosition(map: MapView?, s: String?) {
        if (s == null) {
            Ln.e("LOADCAM no tag")
            return
        }

        if (map == null) {
            Ln.d("LOADCAM Mapview is null, cannot load camera position")
            return
        }

        val tmpLat = encryptedSharedPrefs.getFloat(s + "_osm_lat_v6", 0f).toDouble()
        val tmpLon = encryptedSharedPrefs.getFloat(s + "_osm_lon_v6", 0f).toDouble()
        val tmpZoom = encryptedSharedPrefs.getFloat(s + "_osm_zoom_v6", 2f).toDouble()
        val homePoint = GeoPoint(tmpLat, tmpLon)
        try {
            // Zoom is set before the center. An IllegalArgumentException from either call is
            // logged, and the map keeps its current view.
            map.getController().setZoom(tmpZoom)
            map.getController().setCenter(homePoint)
            Ln.d("LOADCAM $s $homePoint $tmpZoom")
        } catch (e: IllegalArgumentException) {
            Ln.e(e, "Could not set zoom to $tmpZoom")
            Ln.e("LOADCAM TODO: mapview probably left in a bad state, should fix")
        }
    }

    /**
     * Snapshot written by storeLocation. When nothing was stored, getStoredLocation returns 0, 0,
     * 0 and a cellId of -1.
     */
    data class StoredLocation(
        val lat: Float,
        val lon: Float,
        val time: Long,
        val cellId: Int
    )

    data class BLEDevice(val name: String, val addr: String) {
        /**
         * A device without a name gets "", which isValid then treats as not locked.
         */
        constructor(device: BluetoothDevice) : this(device.name ?: "", device.address)

        /**
         * lockedBLEDevice returns empty strings when nothing is stored, so this is the "no
         * locked device" check.
         */
        fun isValid(): Boolean = name.isNotEmpty() && addr.isNotEmpty()
    }

    val PREF_user = StringPref("userID", "")
    val PREF_password = StringPref("password", "")


    /**
     * Reads session values from the login RPC response. A sessionidle value that does not parse
     * leaves sessionResume unchanged.
     */
    fun parseLoginResponse(resp: RPC.JSONRPCResponse) {
        (resp.getKey("sessionidle") as? String)?.let { sessionIdle ->
            try {
                AppSettings.sessionResume = sessionIdle.toInt()
            } catch (e: NumberFormatException) {
                Ln.e(e, "Could not parse sessionidle to a number: $sessionIdle")
            }
        }

        // The token is cleared before reading, so a response without "udpdata" leaves no token
        // from a previous login. A non-String "login_token" throws ClassCastException.
        ReconnectingSocket.login_token = ""
        @Suppress("UNCHECKED_CAST")
        (resp.getKey("udpdata") as? Map<String, Any?>)?.let {
            ReconnectingSocket.login_token = (it.get("login_token") ?: "") as String
            Ln.i("login_token received, length " + ReconnectingSocket.login_token.length)
        }
    }

     /**
      * One-off corrections to stored settings, run against the main store. For one client name,
      * the server address is rewritten whenever it differs from the fixed value.
      */
     fun upgrade() {
         if (FlavorConfigBase.CLIENT_NAME == "weptt") {
             val pref = PREF_serverAddress
             if (getValue(pref) != "pttserver.example") {
                 Ln.e("Rewriting server address ${getValue(pref)} -> pttserver.example")
                 setValue(pref, "pttserver.example")
             }
         }

         // The noise canceller is set only when the user has never stored a choice, and only for a
         // 48000 sample rate; an existing value is never changed.
         if (!encryptedSharedPrefs.contains(PREF_noiseCanceller.key)) {
             if (getValue(PREF_recordingSampleRate) == 48000) {
                 Ln.e("Setting noiseCanceller to RNNOISE2 for 48k sample rate")
                 putEnum(sharedEditor(), PREF_noiseCanceller, PTTPrefs.NoiseCanceller.RNNOISE2).apply()
             }
         }
    }

    fun setMyTheme(context: Context) {
        context.setTheme(FlavorConfigBase.getTheme())
    }

    /**
     * Resolves a theme attribute to a color through its resource id.
     */
    fun getColorByAttr(context: Context, i: Int): Int {
        return ContextCompat.getColor(context, getResourceId(i, context))
    }

    /**
     * resolveAttribute with resolveRefs true follows references. An attribute holding an inline
     * value rather than a resource gives resourceId 0.
     */
    fun getResourceId(i: Int, context: Context): Int {
        val t = TypedValue()
        context.getTheme().resolveAttribute(i, t, true)
        return t.resourceId
    }

    val myUserID @JvmName("myUserID") get() = getMyUserID()
    fun getMyUserID(): String {
        val uid = getString(PREF_user)
        if (uid.length == 0)
            return ""
        return uid + "@" + getAuthDomain()
    }

    val meAsTalkTarget: TalkTarget? get() {
        return TalkTarget.newTarget(getMyUserID(), 2, null)
    }

    /**
     * Returns null when PIN protection is off, in debug mode, or when the last successful login
     * was by a different user. A non-blank static flavor PIN always wins.
     */
    fun getSettingsPIN(context: Context): String? {
        if (FlavorConfigBase.STATIC_SETTINGS_PIN.isNotBlank())
            return FlavorConfigBase.STATIC_SETTINGS_PIN

        val pref = getBoolean(PREF_settingsPin)
        if (pref == false || Launcher.isDebugMode(context)) {
            return null
        }

        // Reads the key that onLogin writes into the main store. didUserChange keeps a key of the
        // same name in privatePrefs.
        val lastUser = encryptedSharedPrefs.getString("SUCCESSFUL_LOGIN_USER", null)
        if (lastUser == null) // have not logged in successfully earlier
            return null

        val uid = PTTPrefs.getMyUserID()
        if (lastUser != uid) {
            Ln.i("PINDEBUG successful login earlier with a different user %s, not %s", lastUser, uid)
            return null
        }

        val md5 = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
        // The PIN is the first four hex digits of the MD5 of the user ID, upper-cased. BigInteger
        // drops leading zeros, so the padding restores them: a digest starting 0x0a would
        // otherwise lose its zero. With the padding it gives "0A" followed by two more digits.
        md5.update(uid.toByteArray(Charsets.UTF_8))
        var hex = BigInteger(1, md5.digest()).toString(16)
        while (hex.length < 32)
            hex = "0$hex"

        return hex.substring(0, 4).uppercase()
    }

    val password @JvmName("password") get() = getPassword()
    fun getPassword(): String {
        return getString(PREF_password)
    }

    val authDomain @JvmName("authDomain") get() = getAuthDomain()
    fun getAuthDomain(): String {
        return getString(PREF_authDomain)
    }

    /**
     * Updates the observable status, persists the status value and text in private prefs for
     * onCreate, and updates this user's own contact entry. The text defaults to the status's
     * default text.
     */
    fun setStatus(context: Context, status: PresenceStatus, text: String = status.defaultText) {
        Ln.i("STATUSDEBUG $status $text")
        _presenceStatus.value = StatusWithText(status, text)

        setValue(PRIV_userStatus, status.value)
        setValue(PRIV_statusText, text)

        ContactList.getOrCreateUser(context, PTTPrefs.getMyUserID()).status = status
    }

    val status: PresenceStatus get() {
        return presenceStatus.value.status
    }

    val isForcedStatus: Boolean get() {
        return presenceStatus.value.status == PresenceStatus.Forced
    }

    /**
     * Recording is off when the DISABLE_RECORDING feature is present or the talk history setting
     * is off.
     */
    val isRecordingDisabled @JvmName("recordingDisabled") get() = isRecordingDisabled()
    fun isRecordingDisabled(): Boolean {
        return FlavorConfigBase.hasFeature(FlavorConfigBase.Features.DISABLE_RECORDING) || !getBoolean(PREF_talkHistoryEnabled)
    }

    val PREF_authDomain = StringPref("authDomain", "")
     val PREF_wakeOnIncomingTalkburst = BoolPref("wakeOnIncomingTalkburst", false)
     val PREF_udpAudio  = BoolPref("udpAudio", true)
     val PREF_preventKeyguard = BoolPref("preventKeyguard", true)

     val PREF_talkButtonVolumeKeys = BoolPref("talkButtonVolumeKeys", false)

     val PREF_gpsReporting = IntPref("gpsReporting", 60)

     val PREF_locationConfig = EnumPref("locationConfig", PTTLocationer.LocationConfigValues.NETWORK_AND_GPS)
     val PREF_serverAddress = StringPref("serverAddress", "")

     val PREF_mandown_acc_threshold = IntPref("mandown_linearacc_threshold", 0)
     val PREF_mandown_impact_threshold = IntPref("mandown_impact_threshold", 0)

     val PREF_vibrate = BoolPref("vibrate", true)
     val PREF_noiseCanceller = EnumPref("noiseCanceller", NoiseCanceller.DISABLED)
    val PREF_automaticGainControl = BoolPref("automaticGainControl", false)

     val PREF_chatFontSize = IntPref("chatFontSize", 12)

     val PREF_micGain = IntPref("micGain", 100)
     /**
      * Several keys differ from the property names, such as speakerGain2, restartAudio2 and
      * opusBitrates. Changing a key string leaves values saved under the old key unread.
      */
     val PREF_speakerGain = IntPref("speakerGain2", 100)
     val PREF_sfxGainReduce = IntPref("sfxGainReduce", 5)
     val PREF_restartAudio = BoolPref("restartAudio2", false)

     val PREF_useMapProxy = BoolPref("useMapProxy", true)

     val PREF_emergencyMsisdn = BoolPref("emergencyMsisdn", true)
     val PREF_useTLS = EnumPref("useTLS", UseTLSValues.AUTO)

     val PREF_chatUploadImageSize = EnumPref("chatUploadImageSize", ScalingUtilities.ImageScaleValue.HIGH)

     val PREF_micSource = StringPref("micSource", "DEFAULT")
     val PREF_playbackStreamType = StringPref("playbackStreamType", "VOICE_CALL")

     val PREF_uiOrientation = EnumPref("uiOrientation", Orientation.PORTRAIT)

     val PREF_enhancedDataCollection = BoolPref("enhancedDataCollection", false)

     val PREF_locationApi = EnumPref("locationApi", LocationApi.GOOGLE)


     val PREF_mandownPopup = BoolPref("mandownPopup", false)
     val PREF_mandownDebug = BoolPref("mandownDebug", false)

    val PREF_oneToOneChat = BoolPref("oneToOneChat", false)
    val PREF_oneToOneCall = BoolPref("oneToOneCall", false)

    val PREF_groupSOS = BoolPref("groupSOS", false)

     val PREF_talkCircleTouch = BoolPref("talkCircleTouch", true)

     val PREF_floatingSosButton = BoolPref("floatingSosButton", false)

     val PREF_backgroundGroupTimer = IntPref("backgroundGroupTimer", 12)

     val PREF_voiceActivationEnabled = BoolPref("voiceActivationEnabled", false)
     val PREF_voiceActivationThreshold = IntPref("voiceActivationThreshold", 5000)
     val PREF_voiceActivationEndThreshold = IntPref("voiceActivationEndThreshold", 100)
     val PREF_voiceActivationEndTimer = IntPref("voiceActivationEndTimer", 2500)

     val PREF_autoStartOnBoot = BoolPref("autoStartOnBoot", true)
     val PREF_autoBackgroundOnBoot = BoolPref("autoBackgroundOnBoot", false)

     val PREF_skipPendingTalkbursts = BoolPref("skipPendingTalkbursts", false)

     val PREF_sessionTakeOverPowerTrigger = BoolPref("sessionTakeOverPowerTrigger", false)
     val PREF_wakeOnButtonPress = BoolPref("wakeOnButtonPress", false)

     val PREF_showBackgroundErrors = BoolPref("showBackgroundErrors", false)
     val PREF_blockIncomingCallsSms = BoolPref("blockIncomingCallsSms", false)

     val PREF_settingsPin = BoolPref("settingsPIN", false)

     val PREF_preventCpuSleep = BoolPref("preventCpuSleep", false)

     val PREF_maxAccuracyGPS = BoolPref("maxAccuracyGPS", false)

     val PREF_exchangeChatMessages = BoolPref("exchangeChatMessages", false)

     val PREF_buttonWhenScreenOn = BoolPref("buttonWhenScreenOn", false)
     val PREF_talkHistoryEnabled = BoolPref("talkHistoryEnabled", true)
    val PREF_muteOnCall = BoolPref("muteOnCall", true)
     val PREF_audioBuffering = EnumPref("audioBuffering", AudioBuffering.SLOW)
     val PREF_showLastTalker = BoolPref("showLastTalker", false)
     val PREF_showTalkerInBackground = BoolPref("showTalkerInBackground", false)
     val PREF_forceMaxVolume = BoolPref("forceMaxVolume", false)
     val PREF_startAppOnButtonPress = BoolPref("startAppOnButtonPress", false)
     val PREF_muteTBStartEndSfx = BoolPref("muteTBStartEndSfx", false)
     val PREF_ttsGroupName = BoolPref("ttsGroupName", false)
     val PREF_groupGreeting = BoolPref("groupGreeting", true)

     val PREF_backgroundPopupFontSize = IntPref("backgroundPopupFontSize", 44)
     val PREF_backgroundPopupColor = EnumPref("backgroundPopupColor", BackgroundPopupColor.DARK)

     val PREF_talkerFontSize = IntPref("talkerFontSize", 24)

     val PREF_bluetoothEnabled = BoolPref("bluetoothEnabled", true)


    /**
     * Private prefs in this object are read only through its own methods; this one is read by
     * getFloorRequestType, and server forcing reaches it through forceableSettings.
     */
    private val PREF_confirmedFloor = BoolPref("confirmedFloor", false)

     val PREF_floatingPTTButton = BoolPref("floatingPTTButton", false)
    private val PREF_forceLocation = BoolPref("forceLocation", false)
     val PREF_homeGroupTimer = IntPref("homeGroupTimer", 0)
     val PREF_mapOnly = BoolPref("mapOnly", false)

    /**
     * UDP audio needs the feature allowed, a server version of at least 4, and the udpAudio
     * setting on.
     */
    fun hasUDPAudio(): Boolean {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_UDP))
            return false
        if (AppSettings.serverVersion < 4)
            return false
        return getBoolean(PREF_udpAudio)
    }

    /**
     * The ALWAYS_ENCRYPTED_ONETOONE feature overrides everything. Otherwise the server version
     * must be at least 5, and then the setting decides.
     */
    fun hasE2ee(): Boolean {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE))
            return true
        if (AppSettings.serverVersion < 5)
            return false
        return getValue(PREF_endToEndEncryption)
    }

    val PREF_codec = StringPref("codec", "OPUS")
     val PREF_opusBitrate = IntPref("opusBitrates", 0)

    /**
     * Exactly "OPUS" selects the Opus codec; any other stored string selects AMR.
     */
    fun getCodec(): Codec {
        return if (getString(PREF_codec) == "OPUS") {
            AudioPlayerThread.opusCodec
        } else {
            AudioPlayerThread.amrCodec
        }
    }

    /**
     * Uses commit, so the write finishes before the method returns, unlike the apply calls
     * elsewhere. It also marks the credentials as not server-provided, which lets clearCredentials
     * remove them later.
     */
    fun setManualCredentials(username: String, domain: String, password: String) {
        val editor = encryptedSharedPrefs.edit()
            .putString(PREF_user.key, username)
        val editor1 = putString(editor, PREF_authDomain, domain)
            .putString(PREF_password.key, password)
        editor1.putBoolean(PRIV_serverProvidedCredentials, false)
            .commit()
    }

    val PREF_carSwitchStatusToggle = BoolPref("carSwitchStatusToggle", false)
     val PREF_carSwitchScreenToggle = BoolPref("carSwitchScreenToggle", false)

     val PREF_talkburstMaxLength = IntPref("talkburstMaxLength", 0)


     val PREF_screenOffTimeout = IntPref("screenOffTimeout", 0)

    val PREF_retainUserFocus = BoolPref("retainUserFocus", false)

    val PREF_exclusiveUserTarget = BoolPref("exclusiveUserTarget", true)

    val PREF_appLanguage = StringPref("appLanguage", "SYSTEM")

    val PREF_bluetoothSCO = BoolPref("bluetoothSCO", true)
    val PREF_bluetoothSpeakerphone = BoolPref("bluetoothSpeakerphone", false)
    val PREF_bluetoothCar = BoolPref("bluetoothCar", false)
    val PREF_autoSimSwitch = BoolPref("autoSimSwitch", false)

    val PREF_endToEndEncryption = BoolPref("endToEndEncryption", true)

    val PREF_extendedLogging = IntPref("extendedLoggingNRows", 0)
    val PREF_gpsInterferenceProtection = BoolPref("gpsInterferenceProtection", false)
    val PREF_loudnessEnhancer = IntPref("loudnessEnhancer", 0)
    val PREF_recordingSampleRate = IntPref("recordingSampleRate", 8000)
    val PREF_nfcCloseAfterScan = BoolPref("nfcCloseAfterScan", false)
    val PREF_showSelfOnMap = BoolPref("showSelfOnMap", true)
    val PREF_mapShowOfflineMinutes = IntPref("mapShowOfflineMinutes", 60)

    val PREF_interfaceScalePercent = IntPref("interfaceScalePercent", 100)

    val PREF_showTalkerOnTopRow = BoolPref("showTalkerOnTopRow", false)

    /**
     * A value of -1 means no previous sample rate has been recorded.
     */
    val PRIV_previousRecordingSampleRate = PrivIntPref("previousRecordingSampleRate", -1)


    val PREF_sosTarget = EnumPref("sosTarget", SosTarget.GROUPS)
    val PREF_sosSfx = BoolPref("sosSfx", true)


    /**
     * Read by AppSettings.transformUrl to rewrite URL schemes.
     */
    enum class UseTLSValues {
        AUTO,
        FORCE_ON,
        FORCE_OFF
    }

    enum class NoiseCanceller {
        DISABLED,
        RNNOISE1,
        RNNOISE2,
        SERVER
    }

    enum class ScanState {
        SINGLE,
        MULTI
    }

    enum class AudioBuffering {
        FAST,
        SLOW,
        AUTO
    }



    enum class SosTarget {
        DOMAIN,
        GROUPS,
        DISABLED,
    }


    enum class BackgroundPopupColor {
        DARK,
        LIGHT,
        TRANSPARENTDARK,
        TRANSPARENTLIGHT
    }


    private val PREF_basicUI = BoolPref("basicUI", false)

    /**
     * Returns a copy, so callers never hold the set that getStringSet returned.
     */
    private fun getAutoJoinGroups(): Set<String> {
        return (privatePrefs.getStringSet("PREF_AUTOJOIN_GROUPS", emptySet()) ?: emptySet()).toSet()
    }

    /**
     * These session flags live only in AppSettings.sessionSettings. Login responses and forced
     * settings set them, and resetOptionalParameters clears them.
     */
    private val PRIV_disable_1to1 = SessionBoolPref("disable_1to1", false)
    private val PRIV_disable_gps = SessionBoolPref("disable_gps", false)
    private val PRIV_disable_map = SessionBoolPref("disable_map", false)
    private val PRIV_disableMessaging = SessionBoolPref("disableMessaging", false)
    private val PRIV_hideLeaveGroup = SessionBoolPref("hideLeaveGroup", false)
    val PRIV_disableNonEssentialSettings = SessionBoolPref("disableNonEssentialSettings", false)
    val PRIV_hideUpdateNotifications = SessionBoolPref("hideUpdateNotifications", false)
    val PRIV_forceUpdate = SessionBoolPref("forceUpdate", false)
    val PRIV_ignoreUpdate = SessionBoolPref("ignoreUpdate", false)
    val PRIV_nfcSpeak = SessionBoolPref("nfcSpeak", false)
    val PRIV_disableBatteryOptimization = SessionBoolPref("disableBatteryOptimization", false)
    private val PRIV_idLoginOnly = SessionBoolPref("idLoginOnly", false)
     /**
      * Unlike its neighbours this is a persisted BoolPref, so server-provided credentials survive
      * restarts and keep clearCredentials from removing them.
      */
     val PRIV_serverProvidedCredentials = BoolPref("serverProvidedCredentials", false)


    fun isMessagingDisabled(): Boolean {
        return getBoolean(PRIV_disableMessaging) || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_MESSAGING)
    }

    val isMapDisabled @JvmName("mapDisabled") get() = isMapDisabled()
    /**
     * The map is disabled by the server session flag, the HIDE_MAP feature, or the
     * one-group-at-a-time client.
     */
    fun isMapDisabled(): Boolean {
        if (getBoolean(PRIV_disable_map))
            return true
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_MAP))
            return true

        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME))
            return true

        return false
    }

    /**
     * The FORCE_LOCATION feature wins. Otherwise a null context gives false, and a non-null one
     * returns the stored forceLocation setting.
     */
    fun isLocationForced(context: Context?): Boolean {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FORCE_LOCATION))
            return true

        if (context == null)
            return false

        val ret = getBoolean(PTTPrefs.PREF_forceLocation)
        Ln.d("forceLocation ? " + ret)
        return ret
    }

    val isOneToOneDisabled @JvmName("oneToOneDisabled") get() = isOneToOneDisabled()
    fun isOneToOneDisabled(): Boolean {
        return getBoolean(PRIV_disable_1to1) || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_ONETOONE)
    }

    val hideLeaveGroup: Boolean get() = getBoolean(PRIV_hideLeaveGroup) || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LEAVE_GROUP)

    /**
     * Defaults to Online, so a fresh install restores Online in onCreate.
     */
    private val PRIV_userStatus = PrivIntPref("userStatus", PresenceStatus.Online.value)
    private val PRIV_statusText = PrivStringPref("statusText", "")
    // Server-provided networks to suggest, "ssid1:password1,ssid2:password2"
    val PRIV_wifiNetworks = PrivStringPref("wifi.networks", "")

    private val CUSTOM_hidePeople = CustomBoolPref("hidePeople", false)

    /**
     * Restores the last saved status only while the flow is still Unknown, so a second call cannot
     * overwrite a status set in this process.
     */
    fun onCreate() {
        if (_presenceStatus.value.status == PresenceStatus.Unknown) {
            val old = PresenceStatus.newStatus(getValue(PRIV_userStatus)).withText(getValue(PRIV_statusText))
            Ln.i("STATUSDEBUG old $old")
            _presenceStatus.value  = old
        }
    }

    val managedTakeoverWebsocketUrl: String get() {
        val url = PTTPrefs.AppSettings.lAudioServer
        if (url.length == 0) // service not initialized
            return ""

        return AppSettings.transformUrl("wss://" + url + "/managedtakeoverws/start")
    }

    /**
     * True only if setBleScanOnScreenOn ran within the last week. The default -1 means it never
     * ran. Example: set three days ago gives true; eight days ago gives false.
     */
    val bleScanOnScreenOn : Boolean get() {
        // 1 week max
        val last = privatePrefs.getLong("PREF_BLE_SCAN_ON_SCREEN_ON", -1)
        if (last < 0)
            return false

        return System.currentTimeMillis() - last <= DateUtils.WEEK_IN_MILLIS
    }

    fun setBleScanOnScreenOn() {
        privatePrefs.edit().putLong("PREF_BLE_SCAN_ON_SCREEN_ON", System.currentTimeMillis()).apply()
    }

    /**
     * Name and address are stored separately; lockedBLEDevice reads them back, with "" for any
     * missing value.
     */
    fun setLockedBLEDevice(device: BLEDevice) {
        privatePrefs.edit()
            .putString("PREF_BLE_LOCKED_DEVICE_NAME", device.name)
            .putString("PREF_BLE_LOCKED_DEVICE_ADDR", device.addr)
            .apply()
    }

    val lockedBLEDevice: BLEDevice get() {
        return BLEDevice(
            privatePrefs.getString("PREF_BLE_LOCKED_DEVICE_NAME", "") ?: "",
            privatePrefs.getString("PREF_BLE_LOCKED_DEVICE_ADDR", "") ?: "",
        )
    }

    fun bindPTTKey(keyCode: Int) {
        privatePrefs.edit().putInt("PREF_PTT_KEY", keyCode).apply()
    }

    fun clearPTTKey() {
        privatePrefs.edit().remove("PREF_PTT_KEY").apply()
    }

    /**
     * Returns -1 when no key is bound or clearPTTKey has removed it.
     */
    fun getPTTKey(): Int {
        return privatePrefs.getInt("PREF_PTT_KEY", -1)
    }

    fun bindUnavailableKey(keyCode: String) {
        privatePrefs.edit().putString("PTT_UNAVAILABLE_KEY", keyCode).apply()
    }

    fun clearUnavailableKey() {
        privatePrefs.edit().remove("PTT_UNAVAILABLE_KEY").apply()
    }

    val unavailableKey @JvmName("unavailableKey") get() = getUnavailableKey()
    fun getUnavailableKey(): String {
        return privatePrefs.getString("PTT_UNAVAILABLE_KEY", "") ?: ""
    }

    /**
     * Group bindings go to the main store and user bindings to privatePrefs.
     * clearGroupActivationKeys and clearUserActivationKeys each match only their own store and
     * prefix.
     */
    fun bindActionToGroup(action: String, toGroup: String) {
        sharedEditor().putString("bindKey_" + action, toGroup).apply()
    }

    fun bindActionToUser(action: String, toUser: String) {
        privatePrefs.edit().putString("bindUserKey_" + action, toUser).apply()
    }

    fun getBoundUser(action: String): String? {
        return privatePrefs.getString("bindUserKey_" + action, null)
    }

    fun getBoundGroup(action: String): String? {
        return encryptedSharedPrefs.getString("bindKey_" + action, null)
    }


    /**
     * Credentials flagged as server-provided are kept. Otherwise password, user and auth domain
     * are all set to empty.
     */
    fun clearCredentials() {
        if (getValue(PRIV_serverProvidedCredentials)) {
            Ln.i("Not clearing credentials - manually input")
            return
        }
        setValue(PREF_password, "")
        val editor = encryptedSharedPrefs.edit()
        putString(putString(putString(editor, PREF_password, ""), PREF_user, ""), PREF_authDomain, "")
            .apply()
    }

    /**
     * Without the GROUP_SCAN feature this is always MULTI, whatever is stored.
     */
    var groupScan
        @JvmName("groupScan") get() = getGroupScan()
        @JvmName("groupScan") set(state) = setGroupScan(state)
    fun getGroupScan(): ScanState {
        if  (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.GROUP_SCAN)) {
            return ScanState.MULTI
        }

        // An unset value counts as MULTI; only an explicit false gives SINGLE.
        if (privatePrefs.getBoolean("PREF_GROUP_SCAN", true))
            return ScanState.MULTI
        return ScanState.SINGLE
    }

    fun setGroupScan(state: ScanState) {
        privatePrefs.edit().putBoolean("PREF_GROUP_SCAN", state == ScanState.MULTI).apply()
    }

    fun setLatestActiveGroup(groupId: String?) {
        privatePrefs.edit().putString("LATEST_ACTIVE_GROUP", groupId).apply()
    }

    /**
     * Null when never set; setting null stores a null string, which reads back as null.
     */
    var latestActiveGroup: String?
        get() {
            return privatePrefs.getString("LATEST_ACTIVE_GROUP", null)
        }
        @JvmName("latestActiveGroup") set(groupId) = setLatestActiveGroup(groupId)

    fun isInAutojoinGroups(groupId: String): Boolean {
        return getAutoJoinGroups().contains(groupId)
    }
    /**
     * The plus operator builds a new set, so the set returned by the store is never modified.
     * Adding an existing group writes nothing.
     */
    fun addToAutojoinGroups(groupId: String) {
        val groups = getAutoJoinGroups()
        if (groups.contains(groupId))
            return
        Ln.d("Adding " + groupId + " to autojoin groups")
        privatePrefs.edit().putStringSet("PREF_AUTOJOIN_GROUPS", groups + groupId).apply()
    }

    fun clearAutoJoinGroups() {
        privatePrefs.edit().remove("PREF_AUTOJOIN_GROUPS").apply()
    }

    fun getEmergencyGroup(): String? {
        return GroupList.emergencyGroup
    }
    val emergencyGroup @JvmName("emergencyGroup") get() = getEmergencyGroup()

    /**
     * Saves the fix together with the current registered cell id; getStoredLocation reads it back.
     */
    fun storeLocation(l: Location) {
        privatePrefs.edit()
            .putFloat("PREF_SAVEDLOCATION_LAT", l.latitude.toFloat())
            .putFloat("PREF_SAVEDLOCATION_LON", l.longitude.toFloat())
            .putLong("PREF_SAVEDLOCATION_TIME", l.time)
            .putInt("PREF_SAVEDLOCATION_CELLID", Statistics.registeredCellId)
            .apply()
    }

    fun getStoredLocation(): PTTPrefs.StoredLocation {
        return PTTPrefs.StoredLocation(
            privatePrefs.getFloat("PREF_SAVEDLOCATION_LAT", 0f),
            privatePrefs.getFloat("PREF_SAVEDLOCATION_LON", 0f),
            privatePrefs.getLong("PREF_SAVEDLOCATION_TIME", 0),
            privatePrefs.getInt("PREF_SAVEDLOCATION_CELLID", -1),
        )
    }

    val installationID @JvmName("installationID") get() = getInstallationID()
    /**
     * Generated on first use and then reused. Random.nextLong excludes the upper bound and starts
     * at 1, so 0 can safely mean that no id has been generated yet.
     */
    fun getInstallationID(): Long {
        val installId = PTTPrefs.privatePrefs.getLong("PREF_INSTALLID", 0)
        if (installId == 0L) {
            val newUid = Random.nextLong(1, 0x1FFFFFFFFFFFFF)
            PTTPrefs.privatePrefs.edit().putLong("PREF_INSTALLID", newUid).apply()
            return newUid
        }
        return installId
    }

    /**
     * The color is ANDed with a mask whose top byte is alpha. Example: alpha 128 gives mask
     * 0x80FFFFFF, turning 0xFFRRGGBB into 0x80RRGGBB; alpha 255 keeps the color. Because it is an
     * AND, the alpha can only be lowered from the resource's own value.
     */
    fun getMeTalkingColor(context: Context, alpha: Int = 255): Int {
        return try {
            (if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.TALK_BARS)) {
                ContextCompat.getColor(context, R.color.darkPurple)
            } else
                ContextCompat.getColor(context, R.color.wt_lightorange)) and ((alpha shl 24) + 0xFFFFFF) // 0x00 to 0xFF
        } catch (e: Resources.NotFoundException) {
            Ln.e(e, "colorSecondary attribute not found")
            // Fixed opaque fallback color used when the resource lookup fails.
            0xFFF8D3C0.toInt()
        }
    }

    fun getOtherTalkingColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.wt_lightgrey_alpha)
    }

    val isBasicClient @JvmName("basicClient") get() = isBasicClient()
    fun isBasicClient(): Boolean = FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)

    /**
     * Records the new user before comparing. The first successful login returns false, and later
     * calls return true only when the ID differs from the previous one.
     */
    fun didUserChange(newUid: String): Boolean {
        val lastUser = privatePrefs.getString("SUCCESSFUL_LOGIN_USER", null)
        privatePrefs.edit().putString("SUCCESSFUL_LOGIN_USER", newUid).apply()
        if (lastUser == null) // have not logged in successfully earlier
            return false
        return lastUser != newUid
    }

    /**
     * Tags crash reports with user and server, and records the successful-login user that
     * getSettingsPIN checks.
     */
    fun onLogin() {
        val uid = getMyUserID()
        Firebase.crashlytics.setUserId("$uid/${getValue(PREF_serverAddress)}")
        encryptedSharedPrefs.edit().putString("SUCCESSFUL_LOGIN_USER", uid).apply()
    }

    fun hasFullDuplexCall(): Boolean {
        return getBoolean(PREF_oneToOneCall) && !FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_FULL_DUPLEX_CALL)
    }

    fun isDispatcherStyleLandscape(context: Context): Boolean {
        return !PTTPrefs.isBasicClient() && !PTTPrefs.isPortrait(context)
    }

    /**
     * Switches only between Online and Unavailable; Forced, Unknown and any other status are left
     * unchanged.
     */
    fun toggleUnavailable(context: Context) {
        if (presenceStatus.value.status == PresenceStatus.Online) {
            setStatus(context, PresenceStatus.Unavailable)
        } else if (presenceStatus.value.status == PresenceStatus.Unavailable) {
            setStatus(context, PresenceStatus.Online)
        }
    }

    /**
     * On Android 11 and later, true is not stored without overlay permission; false is always
     * stored.
     */
    fun setStartedAtBoot(context: Context, value: Boolean) {
        if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Settings.canDrawOverlays(context)) {
            Ln.e("Using android10+ without overlay drawing permission")
            return
        }

        privatePrefs.edit {
            putBoolean("STARTED_AT_BOOT", value)
        }
    }

    fun getStartedAtBoot(): Boolean {
        return privatePrefs.getBoolean("STARTED_AT_BOOT", false)
    }

    /**
     * "SYSTEM" maps to an empty locale list, meaning the system language. Comparing first avoids
     * calling setApplicationLocales when nothing would change.
     */
    fun setLanguage() {
        val pickedLang = getValue(PTTPrefs.PREF_appLanguage)

        val appLocale: LocaleListCompat = if (pickedLang == "SYSTEM")
            LocaleListCompat.getEmptyLocaleList()
        else
            LocaleListCompat.forLanguageTags(pickedLang)

        if (AppCompatDelegate.getApplicationLocales() != appLocale) {
            Ln.i("Setting language " + appLocale)
            AppCompatDelegate.setApplicationLocales(appLocale)
        } else {
            Ln.i("language already set to " + appLocale)
        }
    }

    /**
     * With NO_DOMAIN_SOS nothing changes. Otherwise GPS is switched to maximum accuracy before the
     * Forced status is set.
     */
    fun setForcedStatus(context: Context, msg: String) {
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_DOMAIN_SOS)) {
            Ln.e("No domain SOS, not setting forced status")
            return
        }

        setValue(PREF_maxAccuracyGPS, true)
        setStatus(context, PresenceStatus.Forced, msg)
    }

    /**
     * Maximum-accuracy GPS is turned off only when the status was Forced. The status always
     * becomes Online, even from Unavailable.
     */
    fun clearForcedStatus(context: Context) {
        if (PTTPrefs.presenceStatus.value.status == PresenceStatus.Forced) {
            setValue(PREF_maxAccuracyGPS, false)
        }

        setStatus(context, PresenceStatus.Online)
    }
}
