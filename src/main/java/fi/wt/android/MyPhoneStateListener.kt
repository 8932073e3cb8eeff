/*
 * Watches telephony and connectivity events for a PTT service and turns them into service actions:
 * it mutes and unmutes around phone calls, starts session checks on data changes, starts logins on
 * SIM or cell network changes, and checks the current operator against an allowed list. When the
 * ICCID_LOGIN feature is on, construction reads the SIM's ICCID and line number, publishes them in
 * companion StateFlows, and clears server-provided credentials if the ICCID differs from the
 * stored one. onServiceStateChanged later re-reads both values and stores any new ICCID.
 * registerReceiver attaches this listener, a connectivity broadcast receiver and a cellular
 * network callback, and unregisterReceiver detaches all three. The companion state is shared by
 * every instance.
 */
package fi.wt.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.Statistics
import com.wt.poclite.service.getValue
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R

import java.text.MessageFormat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import roboguice.util.Ln

/**
 * Every system service, preference-driven action and callback target goes through the wrapped
 * service.
 */
class MyPhoneStateListener(internal val service: PTTService) : PhoneStateListener() {
    /**
     * Written only by onServiceStateChanged and read by isForbiddenOperator. It stays null until
     * the first service-state callback after registerReceiver.
     */
    private var lastServiceState: ServiceState? = null

    init {
        run {
            // Runs only when the flavor enables ICCID login and the API level is 22 or higher, the
            // level getFirstSubinfo needs for SubscriptionManager.
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val encryptedSharedPrefs = PTTPrefs.encryptedSharedPrefs
                val (aiccid, aphone) = getICCIDAndPhone()
                _iccid.value = aiccid
                _phone.value = aphone
                // The ICCID saved at the previous start. A mismatch while server-provided
                // credentials exist clears them, so credentials issued for one SIM are not reused
                // with another.
                val lastIccid = encryptedSharedPrefs.getString("PTT_ICCID", "")
                val priv_weHaveServerProvidedCredentials =
                    PTTPrefs.PRIV_serverProvidedCredentials.getValue()
                if (iccid.value != lastIccid && priv_weHaveServerProvidedCredentials) {
                    Ln.i("ICCID changed since last startup $lastIccid -> ${iccid.value} clearing server-provided credentials")
                    PTTPrefs.clearCredentials()
                }
                // The current ICCID is saved only after the comparison, so the next start compares
                // against this run's value.
                encryptedSharedPrefs.edit().putString("PTT_ICCID", iccid.value).apply()
                Ln.i("ICCID: ${iccid.value} PHONE: ${phone.value}")
            }
        }
    }

    /**
     * Returns (iccid, phone); either part may be an empty string. The phone number comes first
     * from telecom phone accounts and then from TelephonyManager. After one SecurityException the
     * shared giveUpGettingLine1 flag stops all later phone lookups, so every later call returns an
     * empty phone. The ICCID is the digits of the first active subscription. It is empty when
     * there is no subscription, and also when an IllegalStateException is thrown.
     */
    private fun getICCIDAndPhone(): Pair<String, String> {
        var phone = ""
        if (!giveUpGettingLine1) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val telop = service.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                    if (telop != null) {
                        // The last account with a non-empty number wins. If two accounts both
                        // report numbers, the second one's number is kept.
                        for (ph in telop.callCapablePhoneAccounts) {
                            var ln1 = telop.getLine1Number(ph)
                            if (ln1 == null) ln1 = ""
                            if (ln1.isNotEmpty()) {
                                Ln.d("Found line1 $ln1")
                                phone = ln1
                            }
                        }
                    }
                }
                // TelephonyManager is asked only when no telecom account gave a number, or on API
                // levels below 23, where the telecom path is skipped.
                if (phone.isEmpty()) {
                    phone = service.getSystemService(Context.TELEPHONY_SERVICE)
                        ?.let { (it as? TelephonyManager)?.line1Number } ?: ""
                }
            } catch (e: SecurityException) {
                Ln.e("Could not fetch line1Number, not trying again: " + e.message)
                // The flag lives in the companion, so it holds for every instance for the rest of
                // the process.
                giveUpGettingLine1 = true
            }
        }
        val iccid = try {
            getFirstSubinfo()
                ?.let { it.iccId.filter(Char::isDigit) }
                ?: run {
                    Ln.i("No subinfo")
                    // With no active subscription the slot index goes back to its unknown value.
                    simSlotIndex = -1
                    ""
                }
        } catch (e: IllegalStateException) {
            ""
        }
        return Pair(iccid, phone)
    }

    /**
     * Takes the first entry of the active subscription list, records its SIM slot and reports its
     * MNC and MCC to Statistics as Shorts before returning it. It returns null below API 22, when
     * the subscription manager is missing, when the list is null or empty, or when the permission
     * is missing. Both the null-list and empty-list cases reach the "No subinfolist" log.
     */
    private fun getFirstSubinfo(): SubscriptionInfo? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                service.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                    ?.let { (it as? SubscriptionManager) }
                    ?.let { subscriptionManager ->
                        subscriptionManager.activeSubscriptionInfoList?.let { subInfos ->
                            subInfos.firstOrNull()?.let { info ->
                                simSlotIndex = info.simSlotIndex
                                Statistics.setOperator(info.mnc.toShort(), info.mcc.toShort())
                                return info
                            }
                        }
                        Ln.e("No subinfolist")
                    }
            }
        } catch (e: SecurityException) {
            Ln.e(e, "Missing READ_PHONE_STATE permission")
        }
        return null
    }

    companion object {
        @Suppress("DEPRECATION")
        fun isConnectionFast(info: NetworkInfo?): Boolean {
            val type = info?.type
            if (type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                val subtype = info?.subtype
                // Mobile subtypes considered fast enough
                when (subtype) {
                    TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    -> {
                        return true
                    }
                }
            }
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                return true
            }
            return false
        }

        /**
         * Slot of the first active subscription, or -1 when none is known. Only this class can set
         * it, in getFirstSubinfo and in the no-subscription branch of getICCIDAndPhone.
         */
        var simSlotIndex = -1
            private set

        var fastNetwork: Boolean = false

        /**
         * Set once a line-number lookup throws SecurityException. Nothing here resets it.
         */
        private var giveUpGettingLine1 = false

        /**
         * Null until the first read of the ICCID. After that it holds the digit-only ICCID, or an
         * empty string when none was found. Only this class writes it; others observe the
         * read-only flow.
         */
        private val _iccid = MutableStateFlow<String?>(null)
        val iccid = _iccid.asStateFlow()

        /**
         * Null until the first read. Like the ICCID flow, it is first written in the constructor,
         * and onServiceStateChanged overwrites it on every service-state change.
         */
        private val _phone = MutableStateFlow<String?>(null)
        val phone = _phone.asStateFlow()

        /**
         * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
         * intent without subscribing to updates. When the service is inactive, or the intent is
         * missing, the level becomes -1. The power source is the raw EXTRA_PLUGGED value, or -1
         * when absent.
         */
        fun getBatteryState(): BatteryState {
            if (!PTTService.isActive) {
                Ln.e("getBatteryState called when PTTService is not active")
                return BatteryState((-1).toByte(), (-1).toByte())
            }
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Intent that contains battery information
            val batteryStatus: Intent? = PTTService.service.registerReceiver(null, ifilter)
            // Current battery level
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val powerSource = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
            // Percentage level
            val percentile = if (level == -1 || scale <= 0) -1 else (level * 100) / scale.toFloat()
            return BatteryState(percentile.toInt().toByte(), powerSource.toByte())
        }

        /**
         * Value type compared on both fields, which lets callers detect a change in battery state
         * with equals.
         */
        class BatteryState(val level: Byte, val powerSource: Byte) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is BatteryState) return false

                if (level != other.level) return false
                if (powerSource != other.powerSource) return false

                return true
            }

            override fun hashCode(): Int {
                // Hash is 31 times level plus powerSource; for example, level 90 with powerSource
                // 1 gives 2791.
                var result = level.toInt()
                result = 31 * result + powerSource.toInt()
                return result
            }

            override fun toString(): String {
                return "BatteryState(level=$level, powerSource=$powerSource)"
            }

        }
    }

    private var dataConnectionState = 0

    /**
     * Requested in registerReceiver for cellular networks with internet capability. Both callbacks
     * act only while the auto SIM switch preference is on.
     */
    private val cellNetworkCallback =
            object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    val net = network.networkHandle
                    Ln.i("cell network available: $network $net")
                    if (PTTPrefs.PREF_autoSimSwitch.getValue()) {
                        // A newly available cellular network triggers a fresh login with zero
                        // delay, tagged SIMSWITCH.
                        service.doDelayedFreshLogin(0, "SIMSWITCH")
                    }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    val net = network.networkHandle
                    Ln.d("cell network lost: $network $net")
                    if (PTTPrefs.PREF_autoSimSwitch.getValue()) {
                        // Losing the cellular network is passed to the auto SIM switcher with
                        // true.
                        service.autoSimSwitcher.onNetworkTimeoutOrChange(true)
                    }
                }
            }

    /**
     * Fires on every CONNECTIVITY_ACTION broadcast and only asks the service to resend its
     * configuration.
     */
    private var networkStateReceiver: BroadcastReceiver =
            @Suppress("DEPRECATION")
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Ln.i("Network type changed")
                    service.onSendConfigChanged()
                }
            }

    fun registerReceiver() {
        // Without a TelephonyManager it returns before anything is registered. unregisterReceiver
        // returns early in the same case.
        val tman = service.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        // Cell location updates are requested only when fine location permission is granted. The
        // other four event types are always requested.
        val bits: Int = if (ContextCompat.checkSelfPermission(
                        service,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            PhoneStateListener.LISTEN_CELL_LOCATION or
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
                    PhoneStateListener.LISTEN_CALL_STATE or
                    PhoneStateListener.LISTEN_SERVICE_STATE or
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
        } else {
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
                    PhoneStateListener.LISTEN_CALL_STATE or
                    PhoneStateListener.LISTEN_SERVICE_STATE or
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
        }
        try {
            // A SecurityException here is only logged, and the broadcast receiver and network
            // callback are still registered afterwards.
            tman.listen(this, bits)
        } catch (e: SecurityException) {
            Ln.e(e, "No permission?")
        }
        service.registerReceiver(
                networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

        // The cellular network request exists only on API 23 and later. Without the permission,
        // the user sees a toast only when auto SIM switch is enabled, because the callback matters
        // only then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val connectivityManager =
                        service.getSystemService(ConnectivityManager::class.java)
                connectivityManager!!.requestNetwork(
                        NetworkRequest.Builder()
                                .addCapability(
                                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                                )
                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .build(),
                        cellNetworkCallback
                )
            } catch (e: SecurityException) {
                Ln.e(e, "requestNetwork failed")
                if (PTTPrefs.PREF_autoSimSwitch.getValue()) {
                    Toast.makeText(
                            service,
                            "autoSimSwitch ${service.getString(R.string.missing_permission)} CHANGE_NETWORK_STATE",
                            Toast.LENGTH_LONG
                    ).show()
                }
            }

        }


    }

    /**
     * Reverses registerReceiver in the same order. LISTEN_NONE stops all telephony callbacks to
     * this listener.
     */
    fun unregisterReceiver() {
        val tman = service.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        tman.listen(this, PhoneStateListener.LISTEN_NONE)
        service.unregisterReceiver(networkStateReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                service.getSystemService(ConnectivityManager::class.java)
                        ?.unregisterNetworkCallback(cellNetworkCallback)
            } catch (e: IllegalArgumentException) {
                Ln.e(e, "unregisterNetworkCallback failed")
            }
        }
    }

    /**
     * Only logs. Cell location events arrive only when registerReceiver found the location
     * permission granted.
     */
    override fun onCellLocationChanged(location: CellLocation?) {
        Ln.d("onCellLocationChanged location " + location)
    }

    /**
     * IDLE always unmutes, even when no mute happened. RINGING and OFFHOOK mute only while the
     * mute-on-call preference is set.
     */
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {

        super.onCallStateChanged(state, incomingNumber)
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                Ln.i(
                        "onCallStateChanged state=CALL_STATE_IDLE, number=$incomingNumber"
                )
                service.unMute()
            }
            TelephonyManager.CALL_STATE_OFFHOOK         -> {
                Ln.i(
                        "onCallStateChanged state=CALL_STATE_OFFHOOK, number=$incomingNumber",
                        incomingNumber
                )
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_muteOnCall)) {
                    Ln.d("Muting on incoming call")
                    service.mute()
                }
            }
            TelephonyManager.CALL_STATE_RINGING         -> {
                Ln.i("onCallStateChanged state=CALL_STATE_RINGING, number=$incomingNumber")
                if (PTTPrefs.getBoolean(PTTPrefs.PREF_muteOnCall)) {
                    Ln.d("Muting on incoming ring")
                    service.mute()
                }
            }

            else                                        -> Ln.i("onCallStateChanged state=unknown($state), number=$incomingNumber")
        }

    }

    override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
        super.onDataConnectionStateChanged(state)

        // The network type name is used only in log messages.
        val nwtype = when (networkType) {
            TelephonyManager.NETWORK_TYPE_1xRTT    -> "NETWORK_TYPE_1xRTT"
            TelephonyManager.NETWORK_TYPE_CDMA     -> "NETWORK_TYPE_CDMA"
            TelephonyManager.NETWORK_TYPE_EDGE     -> "NETWORK_TYPE_EDGE"
            TelephonyManager.NETWORK_TYPE_EHRPD    -> "NETWORK_TYPE_EHRPD"
            TelephonyManager.NETWORK_TYPE_EVDO_0   -> "NETWORK_TYPE_EVDO_0"
            TelephonyManager.NETWORK_TYPE_EVDO_A   -> "NETWORK_TYPE_EVDO_A"
            TelephonyManager.NETWORK_TYPE_EVDO_B   -> "NETWORK_TYPE_EVDO_B"
            TelephonyManager.NETWORK_TYPE_GPRS     -> "NETWORK_TYPE_GPRS"
            TelephonyManager.NETWORK_TYPE_HSDPA    -> "NETWORK_TYPE_HSDPA"
            TelephonyManager.NETWORK_TYPE_HSPA     -> "NETWORK_TYPE_HSPA"
            TelephonyManager.NETWORK_TYPE_HSPAP    -> "NETWORK_TYPE_HSPAP"
            TelephonyManager.NETWORK_TYPE_HSUPA    -> "NETWORK_TYPE_HSUPA"
            TelephonyManager.NETWORK_TYPE_IDEN     -> "NETWORK_TYPE_IDEN"
            TelephonyManager.NETWORK_TYPE_LTE      -> "NETWORK_TYPE_LTE"
            TelephonyManager.NETWORK_TYPE_UMTS     -> "NETWORK_TYPE_UMTS"
            TelephonyManager.NETWORK_TYPE_UNKNOWN  -> "NETWORK_TYPE_UNKNOWN"
            else                                   -> "UNKNOWN($networkType)"
        }

        // Stores the latest raw data connection state.
        dataConnectionState = state
        when (state) {
            // Both DATA_CONNECTED and DATA_DISCONNECTED start a session check with argument 10.
            // The other states are only logged.
            TelephonyManager.DATA_CONNECTED     -> {
                Ln.i("onDataConnectionStateChanged DATA_CONNECTED network $nwtype")
                service.startSessionCheck(10)
            }
            TelephonyManager.DATA_CONNECTING    -> Ln.d("onDataConnectionStateChanged DATA_CONNECTING network $nwtype")
            TelephonyManager.DATA_DISCONNECTED  -> {
                Ln.i("onDataConnectionStateChanged DATA_DISCONNECTED network $nwtype")
                service.startSessionCheck(10)
            }
            TelephonyManager.DATA_SUSPENDED     -> Ln.d("onDataConnectionStateChanged DATA_SUSPENDED network $nwtype")
            TelephonyManager.DATA_UNKNOWN       -> Ln.d("onDataConnectionStateChanged DATA_UNKNOWN network $nwtype")
            else                                -> Ln.d("onDataConnectionStateChanged $state network $nwtype")
        }
    }

    /** Returns full popup if forbidden */
    fun isForbiddenOperator(context: Context): Pair<Boolean, String>? {
        // Returns null when no allowed operators are configured, when no service state has arrived
        // yet, or when the current operator is allowed. Otherwise it returns false with the
        // formatted message. For example, with allowed "12345" and current "12399" it returns the
        // message containing "12399".
        val s = PTTPrefs.AppSettings
        if (s.allowedOperators.isEmpty()) return null
        return lastServiceState?.let { ss ->
            Ln.i("Current operator: " + ss.operatorNumeric + " Allowed operators: " + s.allowedOperators)
            if (s.allowedOperators.contains(ss.operatorNumeric)) {
                null
            } else {
                Pair(false, MessageFormat.format(
                    context.getString(R.string.OperatorNotAllowed), ss.operatorNumeric))
            }
        }
    }

    /**
     * Each service-state change records the operator and caches the state for isForbiddenOperator.
     * The ICCID refresh that follows keeps the same feature and API-level conditions as the
     * constructor.
     */
    override fun onServiceStateChanged(ss: ServiceState) {
        Ln.i("onServiceStateChanged ${ss.operatorAlphaLong}, ${ss.operatorNumeric}")
        Statistics.setOperator(ss.operatorNumeric)
        lastServiceState = ss
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return
        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN)) return
        val (aiccid, aphone) = getICCIDAndPhone()
        // A changed ICCID is published and saved. A login is started only for a non-empty new
        // ICCID, so losing the SIM updates the stored value without logging in.
        if (iccid.value != aiccid) {
            Ln.d("ICCID changed ${iccid.value} -> $aiccid")
            _iccid.value = aiccid
            PTTPrefs.encryptedSharedPrefs.edit().putString("PTT_ICCID", aiccid).apply()
            if (aiccid.isNotEmpty()) {
                service.doManualLogin("ICCID_CHANGE")
            }
        }
        // The phone number is republished on every service-state change, whether or not the ICCID
        // changed.
        _phone.value = aphone

        Ln.d("ICCID: ${iccid.value} PHONE: ${phone.value}")
    }
}
