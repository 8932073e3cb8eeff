/*
 * Sets up process-wide state when the app starts, before any activity runs. This covers logging,
 * preferences, the crash-report user id, the network stack, paints and device flags, the
 * notification channel, statistics, maps, an optional trust store and preference upgrades. The
 * application also supplies a default WorkManager configuration and publishes itself through the
 * companion's instance, and isActive reports whether onCreate has reached that assignment.
 */
package com.wt.poclite.ui

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.work.Configuration

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTPrefs.AppSettings
import com.wt.poclite.service.getValue
import com.wt.poclite.service.setValue
import com.wt.poclite.service.Statistics
import com.wt.poclite.service.SystemNotifications

import fi.wt.network.CronetModel
import fi.wt.network.LegacyHTTP

import java.io.IOException

import roboguice.util.Ln

class PTTApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Logging is configured first so that every later step can log. The forced error log
        // depends on the device.
        Ln.config = Ln.BaseConfig(this)

        if (DeviceCompat.shouldForceErrorLog())
            Ln.config.forceErrorLog = true
        // The instance is assigned before the rest of setup, so isActive is already true even if a
        // later step throws.
        instance = this

        Ln.e("Starting on MODEL " + Build.MODEL + " API " + Build.VERSION.SDK_INT
                + " VERSION 5.16.2 PRODUCT " + Build.PRODUCT
                + " ABIS " + Build.SUPPORTED_ABIS.joinToString())
        // Preferences must be initialized before any getValue read, such as the extended logging
        // and crash user id reads that follow.
        PTTPrefs.init(this)
        Ln.inMemoryLog = getValue(PTTPrefs.PREF_extendedLogging)
        val userId = PTTPrefs.myUserID
        Firebase.crashlytics.setUserId(userId + "/" + getValue(PTTPrefs.PREF_serverAddress))

        CronetModel.onCreate(this)
        UserPainter.setPaints(resources)
        AppSettings.density = resources.displayMetrics.density
        AppSettings.isDebug = Launcher.isDebugMode(this)

        AppSettings.hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        // For osmdroid
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.wt.poclite.ui/1.0")

        // Notification channels exist only from API 26 (O) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            SystemNotifications.createChannelId(this)

        val telMan = getSystemService(Context.TELEPHONY_SERVICE)
        // as? passes null when the service is missing or is not a TelephonyManager.
        Statistics.init(telMan as? TelephonyManager)

        // Failures are only logged and startup continues, so the app still runs without Google
        // Maps.
        try {
            MapsInitializer.initialize(this)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Ln.e(e, "Google Play Services not available")
        } catch (e: IllegalStateException) {
            Ln.e(e, "Google maps not available")
        }

        if (LegacyHTTP.localTrustStore != null) {
            val trustStream = resources.openRawResource(R.raw.mytruststore)
            // finally closes the raw resource stream whether key store setup succeeds or throws,
            // and errors from close are ignored.
            try {
                val trustPassword = "TRUSTSTORE_PASSWORD"
                LegacyHTTP.initKeyStore(trustStream, trustPassword)
            } finally {
                try {
                    trustStream.close()
                } catch (ignored: IOException) {
                }
            }
        }

        // Upgrade old prefs
        PTTPrefs.upgrade()
        // This runs after the upgrade on every start. When the flavor's default server equals this
        // value, the stored server address is reset to it, replacing whatever was saved.
        if (FlavorConfigBase.DEFAULT_SERVER == "ua1.server.example")
            setValue(PTTPrefs.PREF_serverAddress, "ua1.server.example")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    companion object {
        /**
         * This is true only once onCreate has assigned instance, and reading instance before that
         * throws UninitializedPropertyAccessException.
         */
        val isActive: Boolean
            get() = ::instance.isInitialized

        lateinit var instance: PTTApplication
            private set
    }
}
