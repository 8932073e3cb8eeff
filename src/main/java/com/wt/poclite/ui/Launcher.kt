/*
 * Entry activity that shows a splash screen, prepares settings and starts the PTT service before
 * handing over to the main UI. On first launch it fills the encrypted preferences with defaults
 * from several sources: asset files, the flavor config, the device model, Play Services
 * availability and an optional ptt.txt credential file. It then makes sure runtime permissions are
 * granted, starts and binds PTTService, and in onServiceConnected does one of three things. It
 * moves the service to the background, opens the UI at once, or opens the UI after a 3-second
 * splash delay. Whenever the opened activity returns, onActivityResult opens the UI again, so
 * Launcher stays underneath it. The companion builds the intents other screens use, choosing the
 * target activity from basic or dispatcher mode, orientation and feature flags.
 */
package com.wt.poclite.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.wt.poclite.data.Messageable
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.PkiModel
import com.wt.poclite.service.putEnum
import com.wt.poclite.service.putInt
import com.wt.poclite.service.putString

import fi.wt.media.Rnnoise

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Arrays

import roboguice.util.Ln

/**
 * Acts as its own ServiceConnection, so the bind done in myStartService reports back to
 * onServiceConnected and onServiceDisconnected here.
 */
class Launcher : AppCompatActivity(), ServiceConnection {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; startUI reads it, and a null
     * value sends the user to the groups screen rather than password reset.
     */
    private var mBoundService: PTTService? = null
    /**
     * Checked in onDestroy before unbindService; set by myStartService after it tries to bind.
     */
    private var serviceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar ?.hide()

        setContentView(R.layout.splash_layout)

        // Runs asynchronously, and a failure is only logged, so launch continues either way.
        ProviderInstaller.installIfNeededAsync(this, object: ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {
                Ln.d("TLS provider installed")
            }
            override fun onProviderInstallFailed(errorCode:Int, recoveryIntent: Intent?) {
                Ln.e("Failed to update security provider $errorCode $recoveryIntent")
            }
        })

        val settings = PTTPrefs.encryptedSharedPrefs
        // The flag defaults to true when absent, so this block runs on a fresh install. The false
        // value goes into the same pending editor, so it is only stored when editor.apply() runs
        // at the end of the block.
        if (settings.getBoolean("firstLaunch", true)) {
            Ln.i("First launch, setting defaults")
            val editor = settings.edit().putBoolean("firstLaunch", false)

            // Check for default address
            var defaultHost = ""
            try {
                // readFromAssets joins lines without separators, so a multi-line asset becomes one
                // string.
                defaultHost = readFromAssets(this, "default_server.txt")
                Ln.i("ASSETDEBUG got default_server $defaultHost")
            } catch (e: IOException) {
                Ln.e(e, "Could not read from assets")
            }
            // The asset value wins; the flavor constant is used only when the asset is missing or
            // blank.
            if (defaultHost.isNullOrBlank() && !FlavorConfigBase.DEFAULT_SERVER.isNullOrBlank()) {
                // Compile time configurable
                defaultHost = FlavorConfigBase.DEFAULT_SERVER
            }
            if (!defaultHost.isNullOrBlank()) {
                // An address that is already stored is never replaced by the default, only logged.
                val serverAddress = PTTPrefs.getString(PTTPrefs.PREF_serverAddress).trim()
                if (serverAddress.isEmpty()) {
                    putString(editor, PTTPrefs.PREF_serverAddress, defaultHost)
                    Ln.i("Setting default server as %s", defaultHost)
                } else {
                    Ln.e("Default server already set as %s", serverAddress)
                }
            }

            // Set the recommended noise canceller for this model
            val noiseCanceller = Rnnoise.cancellerByModel[Build.MODEL] ?: Rnnoise.Disabled
            Ln.i("Setting noise canceller to $noiseCanceller")
            putEnum(editor, PTTPrefs.PREF_noiseCanceller, noiseCanceller.canceller)
            putInt(editor, PTTPrefs.PREF_recordingSampleRate, noiseCanceller.samplerate)

            // Check for default domain
            try {
                // If the asset is missing, the IOException skips the put and the auth domain is
                // left untouched.
                val defaultDomain = readFromAssets(this, "default_domain.txt")
                Ln.i("ASSETDEBUG got default_domain $defaultDomain")
                putString(editor, PTTPrefs.PREF_authDomain, defaultDomain)
            } catch (e: IOException) {
                Ln.e(e, "ASSETDEBUG Could not read from Assets")
            }

            val available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            Ln.d("is google available?: $available")
            // Legacy location is forced when Play Services is missing or invalid, or when
            // DeviceCompat reports the Google location API unusable. Other results, such as an
            // update being needed, leave the preference unchanged.
            if (available == ConnectionResult.SERVICE_MISSING || available == ConnectionResult.SERVICE_INVALID
                || !DeviceCompat.isLocationApiAvailable(PTTPrefs.LocationApi.GOOGLE)) {
                // Google location API is not usable on this device
                putEnum(editor, PTTPrefs.PREF_locationApi, PTTPrefs.LocationApi.LEGACY)
                Ln.i("Forcing legacy location")
            }

            val defaultOrientation = PTTPrefs.getDefaultOrientation(this)
            val uiOrientationPref = PTTPrefs.PREF_uiOrientation
            val encryptedPrefs = PTTPrefs.encryptedSharedPrefs
            // Drop stored values that are of the wrong type or not a valid orientation
            val currentOrientation = try {
                // Reading the key directly shows a stored non-string as ClassCastException and an
                // unknown name as IllegalArgumentException from valueOf. Either way the key is
                // removed and the default is used for the comparison below.
                val stored = encryptedPrefs.getString(uiOrientationPref.key, uiOrientationPref.default.name)
                PTTPrefs.Orientation.valueOf(stored ?: uiOrientationPref.default.name)
            } catch (e: ClassCastException) {
                Ln.e("Invalid settings class for " + uiOrientationPref.key + ", removing old")
                encryptedPrefs.edit().remove(uiOrientationPref.key).apply()
                uiOrientationPref.default
            } catch (e: IllegalArgumentException) {
                Ln.e("Invalid enum value for " + uiOrientationPref.key + ", removing old")
                encryptedPrefs.edit().remove(uiOrientationPref.key).apply()
                uiOrientationPref.default
            }
            if (defaultOrientation != currentOrientation) {
                // Goes through a separate editor that is applied at once, not through the
                // first-launch editor.
                putEnum(PTTPrefs.sharedEditor(), uiOrientationPref, defaultOrientation).apply()
            }

            // Each flavor-defined first-launch setting is added to the same pending editor, after
            // the defaults above.
            for (settingsItem in FlavorConfigBase.defaultFirstLaunchSettings) {
                Ln.i("FIRSTDEBUG ${settingsItem.key} ${settingsItem.value}")
                PTTPrefs.putEntry(editor, settingsItem, true)
            }

            // DeviceCompat gets the editor before apply, so its changes are stored in the same
            // batch.
            DeviceCompat.onFirstLaunch(editor)

            editor.apply()

            // Runs after apply, and it clears its own retry flag when it starts.
            checkTextfileCredentials(this)

            AppUpdater.checkUpdatePermissionOnce = true
        }

        // On Android M and later, if any permission from getPermissions is missing, all of them
        // are requested and onCreate stops here. The service is then started from
        // onRequestPermissionsResult, and the stored flag makes a later onCreate retry the ptt.txt
        // read once permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this)) {
            Ln.e("LAUNCHDEBUG requesting permissions")
            requestPermissions(getPermissions(), 1)
            settings.edit().putBoolean("checkTextFileCredentials", true).apply()
            return
        }

        // Retry path for a first launch whose ptt.txt check ran before permissions were granted.
        if (settings.getBoolean("checkTextFileCredentials", false)) {
            Ln.i("ptt.txt read permission check was delayed, trying again")
            checkTextfileCredentials(this)
        }


        // Set before the service starts.
        PTTPrefs.groupScan = PTTPrefs.ScanState.MULTI
        myStartService()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Ln.d("LAUNCHDEBUG " +  Arrays.toString(permissions) +  " " + Arrays.toString(grantResults))
        // Stops at the first denied permission other than WRITE_EXTERNAL_STORAGE. It finishes the
        // activity and shows a toast naming that permission. An empty result array, as when the
        // request is cancelled, falls through and starts the service.
        for ((index, grantResult) in grantResults.withIndex()) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // WRITE_EXTERNAL_STORAGE is optional, every other permission is required
                if (permissions[index] != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    Ln.e("LAUNCHDEBUG Permission ${permissions[index]} not granted")
                    finish()
                    Toast.makeText(this, getString(R.string.missing_permission) + " " + permissions[index],
                            Toast.LENGTH_LONG).show()
                    return
                }
            }
        }
        myStartService()
    }

    /**
     * Request codes 1 and 2 only label the two targets; onActivityResult ignores them and calls
     * startUI again.
     */
    private fun startUI() {
        val service = mBoundService
        if (service != null && service.isPasswordReset) {
            startActivityForResult(getPasswordResetIntent(this), 2)
        } else {
            startActivityForResult(getGroupsIntent(this), 1)
        }
    }

    /**
     * Bound to the main looper, so the delayed runnable runs on the UI thread.
     */
    private val showRecorderHandler = Handler(Looper.getMainLooper())

    // Show the splash screen for 3 seconds before starting the UI
    private val showRecorderRunnable = object : Runnable {
        override fun run() {
            Ln.d("LAUNCHER_DEBUG 3 seconds passed, starting UI")
            // Clears the static flag so a later connection can post the timer again.
            showRecorderHandler.removeCallbacks(this)
            showRecorderTimerStarted = false
            startUI()
        }
    }

    /**
     * Runs for any result, so leaving the UI brings up a fresh UI instead of the bare splash
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Ln.d("LAUNCHER_DEBUG UI quit or user pressed back, let's start it again. Requestcode $requestCode Resultcode $resultCode")
        startUI()
    }

    /**
     * Starting the service as a foreground service before binding means it is a started service,
     * so it is not tied only to this binding. BIND_AUTO_CREATE also creates it if needed.
     */
    private fun myStartService() {
        Ln.d("Starting service")
        val serviceIntent = Intent(applicationContext, PTTService::class.java)

        ContextCompat.startForegroundService(applicationContext, serviceIntent)

        if (!bindService(serviceIntent, this,
                        Context.BIND_IMPORTANT or Context.BIND_ABOVE_CLIENT or Context.BIND_AUTO_CREATE)) {
            Ln.e("Could not bind to Service")
        }
        // Set even when bindService returned false.
        serviceBound = true
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // The cast assumes the in-process LocalBinder returned by PTTService.
        mBoundService = (service as PTTService.LocalBinder).service
        // Time since the service started, used to decide whether the splash still needs to be
        // shown.
        val duration = System.currentTimeMillis() - mBoundService!!.startTime
        Ln.d("LAUNCHER_DEBUG Service was started ${duration}ms ago")

        // When the service asks to go to the background, no UI is started and Launcher stays as it
        // is.
        if (mBoundService?.shouldAutoBackground() == true) {
            Ln.d("LAUNCHER_DEBUG should auto background")
            mBoundService?.goBackground()

            return
        }

        // If the service started 5000 ms ago, the UI opens at once. If it started 1200 ms ago, the
        // timer is posted for a full 3000 ms, not for the remaining 1800 ms.
        if (duration > 3000 || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LOGO_AND_COPYRIGHT)) {
            startUI()
            return
        }

        // The companion-level flag keeps a second connection, for example after the activity is
        // recreated, from posting another runnable while one is still pending.
        if (!showRecorderTimerStarted) {
            showRecorderHandler.postDelayed(showRecorderRunnable, 3000)
            showRecorderTimerStarted = true

        } else {
            Ln.d("LAUNCHER_DEBUG timer already running")
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the confirmation sound player that checkTextfileCredentials stores in the
        // companion.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onServiceDisconnected(className: ComponentName) {
        mBoundService = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending runnable so startUI does not run after destroy, and resets the flag so
        // the next instance can post its own.
        showRecorderHandler.removeCallbacks(showRecorderRunnable)
        showRecorderTimerStarted = false
        if (serviceBound) {
            unbindService(this)
        }
    }

    companion object {
        /**
         * Lives in the companion, so it outlives the Context that created it until onStop releases
         * it.
         */
        private var mediaPlayer: MediaPlayer? = null
        /**
         * Shared by all Launcher instances; true only while the splash runnable is pending.
         */
        private var showRecorderTimerStarted = false
        /**
         * Landscape activity used by the dispatcher-style, non-basic intents below.
         */
        private val dispatcherStyleLandscapeClass = RecorderLandscape::class.java

        private fun checkTextfileCredentials(context: Context) {
            val settings = PTTPrefs.encryptedSharedPrefs
            // Cleared before any checks, so a missing or malformed file is not retried on later
            // launches.
            settings.edit().putBoolean("checkTextFileCredentials", false).apply()
            val baseLocation = Environment.getExternalStorageDirectory()
            val textfile = File(baseLocation, "ptt.txt")
            val readable = textfile.canRead()
            Ln.i(baseLocation.toString() + "/ptt.txt readable: " + readable)

            // A missing or unreadable file ends the check quietly.
            if (!textfile.canRead()) {
                return
            }

            // Can this ever take long enough to show garbage on screen?
            var line: String? = null

            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader(textfile))
                // Only the first line of the file is used.
                line = reader.readLine()
            } catch (e: FileNotFoundException) {
                Ln.e(e, "ptt.txt not found")
            } catch (e: IOException) {
                Ln.e(e, "ptt.txt IOException")
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) { }
            }

            if (line == null) {
                return
            }

            Ln.i("ptt.txt read")

            // Lines are in format uid@domain:password, the password may contain colons
            val uidAndPass = line.split(":".toRegex(), 2).toTypedArray()

            // A line with no colon returns here and leaves the file in place.
            if (uidAndPass.size != 2) {
                return
            }

            val password = uidAndPass[1]

            // Splits at the first @, so any later @ stays in the domain.
            val uidAndDomain = uidAndPass[0].split("@".toRegex(), 2).toTypedArray()

            if (uidAndDomain.size != 2) {
                Ln.e("ptt.txt malformed uid ${uidAndPass[0]}")
                return
            }

            val uid = uidAndDomain[0]
            val domain = uidAndDomain[1]

            Ln.i("ptt.txt: username %s domain %s", uid, domain)
            // Credentials are stored before the sound and the delete, so a playback failure does
            // not lose them.
            PTTPrefs.setManualCredentials(uid, domain, password)

            mediaPlayer = MediaPlayer()
            // Play a confirmation sound
            context.resources.openRawResourceFd(R.raw.talk_s16)?.let { afd ->
                try {
                    // prepare is synchronous and start plays the raw resource once on the music
                    // stream.
                    mediaPlayer?.let { mp ->
                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        afd.close()
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        mp.prepare()
                        mp.start()
                    }
                } catch (e: IOException) {
                    Ln.e(e, "Could not play sound for ptt.txt")
                }
            }

            // The file is deleted only on this path; every early return above leaves it on disk.
            if (textfile.delete()) {
                Ln.i("ptt.txt deleted")
            } else {
                Ln.e("Could not delete ptt.txt")
            }
        }

        private fun getPermissions(): Array<String> {
            // The same list is used by hasPermissions and by requestPermissions, so both check the
            // same set. Android 12 and later add the Bluetooth permissions, and Android 13 and
            // later add notifications.
            val permissions = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.addAll(listOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            return permissions.toTypedArray()
        }

        fun getPasswordResetIntent(context: Context): Intent {
            val intent = Intent(context, PasswordResetActivity::class.java)
            // NEW_TASK allows starting from a non-Activity context, and SINGLE_TOP reuses an
            // instance already on top.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getLauncherIntent(context: Context): Intent {
            val intent = Intent(context, Launcher::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getIncomingCallalertIntent(context: Context): Intent {
            // Same target as getGroupsIntent, but with the launch flags that getGroupsIntent does
            // not set.
            val intent = getGroupsIntent(context)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getOneToOneChatIntent(user: PTTUser?, context: Context?): Intent? {
            // A null user or context gives a null intent instead of an exception.
            if (user == null || context == null)
                return null
            return getOneToOneChatIntent(user.uid, context)
        }

        fun getOneToOneChatIntent(uid: String, context: Context): Intent {
            // A basic client opens the group activity with the uid extra. Otherwise portrait uses
            // the one-to-one chat activity and landscape uses the dispatcher landscape class.
            val intent = if (PTTPrefs.isBasicClient) {
                if (PTTPrefs.isPortrait(context)) {
                    Intent(context, newPortraitOrLandscapeActivity(BasicGroupActivity::class))
                } else
                    Intent(context, BasicGroupActivityLandscape::class.java)
            } else {
                if (PTTPrefs.isPortrait(context)) {
                    OneToOneChatActivity.newInstance(context)
                } else
                    Intent(context, dispatcherStyleLandscapeClass)
            }
            intent.putExtra("uid", uid)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getOneToOneIntent(user: PTTUser?, context: Context?): Intent? {
            if (user == null || context == null)
                return null

            // Checked in order: 1-1 disabled gives null. The always-encrypted feature then
            // requires the peer's public key, otherwise it shows a toast and returns null. Without
            // that feature a plain 1-1 intent is returned.
            if (PTTPrefs.isOneToOneDisabled) {
                Ln.i("1-1 disabled by server or build settings")
                return null
            }

            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ALWAYS_ENCRYPTED_ONETOONE)) {
                Ln.d("ALWAYS_ENCRYPTED_ONETOONE")
                if (!PkiModel.hasPublicKey(user.uid)) {
                    Ln.e("No public key for ${user.uid}")
                    PTTListeners.showToast(R.string.e2ee_not_possible)
                    return null
                }
                return getEncryptedOneToOneIntentForced(user.uid, context)
            }
            return getOneToOneIntentForced(user.uid, context)
        }

        fun getOneToOneIntentForced(uid: String, context: Context): Intent {
            // Skips every check done in getOneToOneIntent. Portrait always uses
            // BasicOneToOneActivity, and landscape depends on the basic-client setting.
            val intent = if (PTTPrefs.isPortrait(context)) {
                BasicOneToOneActivity.newInstance(context)

            } else {
                if (PTTPrefs.isBasicClient) Intent(context, BasicOneToOneActivityLandscape::class.java)
                else Intent(context, dispatcherStyleLandscapeClass)
            }
            intent.putExtra("uid", uid)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getEncryptedOneToOneIntent(user: PTTUser?, context: Context?): Intent? {
            if (user == null || context == null)
                return null

            // Needs 1-1 to be enabled and E2EE to be available; either condition alone returns
            // null.
            if (PTTPrefs.isOneToOneDisabled || !PTTPrefs.hasE2ee()) {
                Ln.i("encrypted 1-1 disabled by server or build settings")
                return null
            }

            return getEncryptedOneToOneIntentForced(user.uid, context)
        }

        private fun getEncryptedOneToOneIntentForced(uid: String, context: Context): Intent {
            val intent: Intent = EncryptedOneToOneActivity.newInstance(context)
            intent.putExtra("uid", uid)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun getGroupsIntent(context: Context): Intent {
            // Priority order: basic client by orientation, then the map-only screen when maps are
            // enabled and mapOnly is set, then the main activity or the landscape dispatcher. No
            // launch flags are set here.
            if (PTTPrefs.isBasicClient) {
                val intent: Intent
                if (PTTPrefs.isPortrait(context)) {
                    intent = Intent(context, newPortraitOrLandscapeActivity(BasicGroupActivity::class))
                } else {
                    Ln.d("BASIC LANDSCAPE")
                    intent = Intent(context, BasicGroupActivityLandscape::class.java)
                }
                return intent
            }
            if (!PTTPrefs.isMapDisabled && PTTPrefs.getBoolean(PTTPrefs.PREF_mapOnly)) {
                return Intent(context, OnlyMapActivity::class.java)
            }
            return if (PTTPrefs.isPortrait(context))
                Intent(context, newPortraitOrLandscapeActivity(MainActivity::class))
            else
                Intent(context, dispatcherStyleLandscapeClass)

        }

        fun isDebugMode(context: Context): Boolean {
            // True when the FLAG_DEBUGGABLE bit is set in the application's flags.
            return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }

        fun showCallHistory(activity: Activity, item: Messageable)  {
            Ln.d("showCallHistory $item")
            activity.startActivity(TalkHistoryActivity.newInstance(activity, item))
        }

        @Throws(IOException::class)
        fun readFromAssets(context: Context, filename: String): String {
            // Throws IOException if the asset is missing. Lines are joined without newlines, so a
            // file holding "a", "b" yields "ab".
            val reader = BufferedReader(InputStreamReader(context.assets.open(filename)))
            val sb = StringBuilder()
            var mLine = reader.readLine()
            while (mLine != null) {
                sb.append(mLine) // process line
                mLine = reader.readLine()
            }
            reader.close()
            return sb.toString()
        }

        private fun hasPermissions(context: Context): Boolean {
            // Returns false at the first permission not granted, and true only when every listed
            // permission is held.
            for (perm in getPermissions()) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        /**
         * Get an intent to capture a picture, handled by CameraActivity on headless devices.
         */
        fun cameraIntent(context: Context): Intent {
            val pictureIntent: Intent
            // Headless devices get the in-app CameraActivity; other devices get the system
            // image-capture action. Both use CLEAR_TOP.
            if (DeviceCompat.isHeadless) {
                pictureIntent = Intent(context, CameraActivity::class.java)
                pictureIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            } else {
                pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                pictureIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return pictureIntent
        }
    }
}
