/*
 * Provides the shared base for the app's PTT screens: it starts and binds the PTT service, keeps a
 * nullable handle to it, and turns key presses, menu items, permission results and activity
 * results into service calls. Subclasses supply getTalkTarget and one layout source; most actions
 * read the current talk target and reach the service through mBoundService, doing nothing while it
 * is null. Media uploads span an activity round trip, so the target and file path go to private
 * prefs before a picker or camera starts and are read back in onActivityResult. Work that arrives
 * before binding, such as a captured photo or scanned QR codes, is parked in fields and finished
 * in onServiceConnected. A stream-to-file copy helper and an inset-padding extension for
 * prepareEdgeToEdge screens close the file.
 */
package com.wt.poclite.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Pair
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.ViewDataBinding
import androidx.viewbinding.ViewBinding

import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator
import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.fragment.DisableBatteryOptimizationDialogFragment
import com.wt.poclite.fragment.OverlayPermissionDialogFragment
import com.wt.poclite.fragment.ReceiveCallAlertDialogFragment
import com.wt.poclite.fragment.SettingsPINDialogFragment
import com.wt.poclite.fragment.UpdatePermissionDialogFragment
import com.wt.poclite.fragment.WriteSettingsPermissionDialogFragment
import com.wt.poclite.model.CallAlert
import com.wt.poclite.model.CallAlertModel
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.CodeScannerModel
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.ForegroundBroadcastReceiver
import com.wt.poclite.service.MediaUploader
import com.wt.poclite.service.PTTInterface
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.service.value
import com.wt.poclite.ui.databinding.ManagedTakeoverSendBinding

import fi.wt.media.ScalingUtilities

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import roboguice.util.Ln

/**
 * Subclasses must implement getTalkTarget; the many empty PTTInterface callbacks near the end are
 * no-op defaults they can override. The activity is its own ServiceConnection and registers itself
 * as a PTT listener on the bound service.
 */
abstract class BasePTTActivity : AppCompatActivity(), PTTInterface, ServiceConnection, WebChatFragment.ChatFragmentCallback,
    ReceiveCallAlertDialogFragment.Callback, SettingsPINDialogFragment.Callback {
    fun startCustomWebService() {
        var url = PTTPrefs.getString(PTTPrefs.PREF_serverAddress).trim { it <= ' ' }
        if (url.isEmpty()) {
            val domain = PTTPrefs.getString(PTTPrefs.PREF_authDomain).trim { it <= ' ' }
            url = if (domain.endsWith("vendor.example")) {
                String.format("http://auth.lite.%s/xdm/android/CustomWebService.php", domain)
            } else {
                String.format("http://auth.lite.%s.vendor.example/xdm/android/CustomWebService.php", domain)
            }
        } else if (!url.contains("/")) {
            url = String.format("http://%s/xdm/android/CustomWebService.php", url)
        } else if (!url.startsWith("http")) {
            url = String.format("http://%s", url)
        }
        val fullUrl = String.format("%s?uid=%s", url, PTTPrefs.getMyUserID())
        Ln.d("Connecting to $fullUrl")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(fullUrl)
        startActivity(intent)
    }

    /**
     * upAsFinish starts true. Passing false lets the toolbar's home item fall through to the menu
     * handling in onOptionsItemSelected instead of closing the screen.
     */
    protected fun setUpAsFinish(up : Boolean) {
        this.upAsFinish = up
    }

    /**
     * Gates onKeyDown. Without a login and a non-null talk target, every key goes to default
     * handling, so volume keys keep changing volume and the PTT and emergency-combo logic stays
     * off.
     */
    protected val isValidSpeechTarget : Boolean get() {
        return isLoggedIn && getTalkTarget() != null
    }

    /**
     * False while the service is unbound; otherwise it reports the service's own login state.
     */
    val isLoggedIn : Boolean get() {
        mBoundService?.let {
            return it.isLoggedIn()
        }
        return false
    }

    /**
     * Home closes the screen only when all three conditions hold: upAsFinish is set, the item is
     * home, and the action bar really shows the up arrow. Other known items run their action and
     * return true; unknown items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val actionBar = supportActionBar
        if(actionBar != null &&
            this.upAsFinish &&
            item.itemId == android.R.id.home &&
            (actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            Ln.d("UpAsfinish is true, exiting app")
            finish()
            return true // handled
        }
        when(item.itemId) {
            R.id.mnuCheckUpdates -> updateCheck()
            R.id.mnuCodeScan -> {
                // Runs in a main-thread coroutine. When the scanner cannot be set up on this
                // device, a toast is shown and no scan starts.
                CoroutineScope(Dispatchers.Main).launch {
                    if(!CodeScannerModel.init(this@BasePTTActivity)) {
                        showToast(R.string.NotSupportedOnDevice)
                        return@launch
                    }
                    CodeScannerModel.scanUntilCancelled(applicationContext)
                }
            }
            R.id.mnuNfcTest -> {
                val intent = Intent(this, NfcActivity::class.java)
                intent.putExtra("MOCK_TAG",true)
                startActivity(intent)
            }
            R.id.mnuClearEmergency -> {
                PTTPrefs.clearForcedStatus(this)
            }
            R.id.mnuMainQRScan -> {
                // Needs a bound service. The zxing result comes back through onActivityResult,
                // which checks for it before looking at any request code.
                if(mBoundService != null) {
                    val scanIntegrator = IntentIntegrator(this)
                    scanIntegrator.initiateScan()
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Called before super.onCreate so the theme is in place before any view inflates. Subclasses
     * may override it to pick a different theme.
     */
    protected open fun setMyTheme() {
        PTTPrefs.setMyTheme(this)
    }

    /**
     * Called before super.onCreate: the window draws behind the system bars, and the screen's root
     * view takes their room back with setEdgeToEdgeInsets.
     */
    protected fun prepareEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * A subclass overrides at most one of these. onCreate prefers dataBinding, then binding, then
     * contentView, where 0 means no layout resource.
     */
    protected open val contentView: Int = 0
    protected open val binding: ViewBinding? = null
    protected open val dataBinding: ViewDataBinding? = null

    /**
     * Order matters: the theme comes before super.onCreate, the content view comes before the
     * toolbar lookup, and the service start comes last so the layout exists before the service
     * connects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setMyTheme()
        super.onCreate(savedInstanceState)
        PTTGroup.setIcons(this)
        PTTUser.setIcons(this)
        this.volumeControlStream = PTTPrefs.playbackStreamType
        // With data binding the subclass sets its own content, so the base sets none here.
        if(dataBinding != null) {
            Ln.d("Using data binding")
        } else if (binding != null) {
            setContentView(binding!!.root)
        } else if(contentView != 0) {
            setContentView(contentView)
        } else {
            Ln.i("Using jetpack compose maybe?")
        }
        // Looked up only after the content is set, because the toolbar comes from that layout.
        // Layouts without a toolbar keep the default action bar.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
        }
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LOGO_AND_COPYRIGHT)) {
            findViewById<View>(R.id.logo)?.let {
                it.visibility = View.GONE
            }
            supportActionBar?.setDisplayUseLogoEnabled(false)
            supportActionBar?.setDisplayShowTitleEnabled(true)
        }
        // Starts and binds the service on every create; the rest of the setup happens in
        // onServiceConnected.
        myStartService()
        // The install-permission dialog is driven by the updater's flow. The one-time permission
        // check runs for the first activity created, because the flag is cleared before
        // checkPermissions runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launchOnEach(AppUpdater.showPermissionDialog, this) {
                if(it) {
                    Ln.d("Show permission dialog")
                    startUpdatePermissionCheck()
                }
            }
            if(AppUpdater.checkUpdatePermissionOnce) {
                AppUpdater.checkUpdatePermissionOnce = false
                AppUpdater.checkPermissions(this)
            }
        }
        // External PoC button events use the same continueRecording and pauseRecording hooks as
        // the hardware keys, so subclass overrides apply to both.
        launchOnEach(PTTListeners.onExternalPocButtonUpEvent, this) {
            pauseRecording()
        }
        launchOnEach(PTTListeners.onExternalPocButtonDownEvent, this) {
            continueRecording(0)
        }
    }

    override fun onLogin() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PTTPrefs.PRIV_disableBatteryOptimization.value) {
            Ln.d("Disable battery optimization")
            startDisableBatteryOptimizatinCheck()
        }
    }

    override fun onLogout() {
    }

    /**
     * The string resource is resolved on the calling thread. Stopping the talk and showing the
     * message happen on the UI thread, since the service may report from another thread.
     */
    override fun onTalkError(errorCode: Byte) {
        val toastText = speechErrorByteToString(errorCode)
        runOnUiThread {
            Ln.e("onTalkError: " + errorCode)
            pauseRecording()
            showToast(toastText)
        }
    }

    /**
     * Safe to call from any thread. A snackbar needs an R.id.container view in the layout; screens
     * without one get a plain toast.
     */
    override fun showToast(toastTextId: Int) {
        runOnUiThread {
            findViewById<View>(R.id.container)?.let {
                Snackbar.make(it, toastTextId, Snackbar.LENGTH_LONG).show()
            } ?: run {
                Toast.makeText(this, toastTextId, Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun showToast(text: String) {
        runOnUiThread {
            findViewById<View>(R.id.container)?.let {
                Snackbar.make(it, text, Snackbar.LENGTH_LONG).show()
            } ?: run {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Starting the service as a foreground service before binding keeps it running after this
     * activity unbinds. A failed bind is only logged, and mBoundService then stays null.
     */
    private fun myStartService() {
        val intent = Intent(applicationContext, PTTService::class.java)
        ContextCompat.startForegroundService(applicationContext, intent)
        val b = bindService(intent, this, Context.BIND_AUTO_CREATE or Context.BIND_ABOVE_CLIENT or Context.BIND_IMPORTANT)
        if(!b) {
            Ln.e("Could not bind to Service")
        }
    }

    /**
     * The send button and the settings shortcut are wired each time this runs. The permission
     * warning shows only while overlays are not allowed, and the block itself is made visible
     * last.
     */
    protected open fun showManagedTakeover(mtBinding: ManagedTakeoverSendBinding) {
        mtBinding.button.setOnClickListener { mBoundService?.doManagedTakeover() }
        mtBinding.btnGoToPermissions.setOnClickListener {
            OverlayPermissionDialogFragment.goToPermissions(this)
        }
        mtBinding.showPermissionMissing.visibility = if(OverlayPermissionDialogFragment.canDrawOverlays(this)) View.GONE else View.VISIBLE
        mtBinding.rootView.visibility = View.VISIBLE
    }

    /**
     * Null until onServiceConnected and again after a disconnect. Callers use safe calls, so
     * service actions are silently skipped while unbound.
     */
    var mBoundService: PTTService? = null
        private set

    /**
     * The cast works only for an in-process binder of PTTService. Setup order: auto-background
     * check, listener registration, optional call-alert collection, publishing the service, then
     * the work deferred until binding.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        val binder = service as PTTService.LocalBinder
        val boundService = binder.getService()
        // If the service wants to auto-background after boot, this activity started too soon, so
        // the service is sent back to the background again.
        if(boundService.shouldAutoBackground()) {
            Ln.i("We have auto background at boot but $this still got started within 2 seconds, trying again")
            boundService.goBackground()
        }
        boundService.addPTTListener(this)
        // The base canHandleCallAlert returns false, so only subclasses that override it collect
        // incoming alerts; each non-null alert opens or refreshes the alert dialog.
        if(canHandleCallAlert()) {
            launchOnEach(boundService.callAlertModel.incomingAlert, this) {
                if (it != null) {
                    startCallAlert(it)
                }
            }
        }
        // Assigned before the next three calls, because the SOS head, queued QR codes and pending
        // photo upload all need the service and would otherwise defer or do nothing.
        mBoundService = boundService
        initSosChatHeadIfNeeded()
        if(sendQRMessagesWhenService) {
            sendQRMessages()
        }
        uploadIfPhoto()
    }

    /**
     * Only reached when the service dies unexpectedly. Clearing the handle turns later service
     * calls into no-ops until a new connection.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        mBoundService?.removePTTListener(this)
        mBoundService = null
    }

    open fun doQuit() {
        Ln.i("doQuit")
        mBoundService?.doQuit()
        // The app's screens close with it, Launcher too, so that the icon starts the app anew
        finishAffinity()
    }

    /**
     * Re-registers the listener on each start. On the first start the service is usually not bound
     * yet, and onServiceConnected adds the listener instead.
     */
    override fun onStart() {
        super.onStart()
        Ln.i("onStart $this")
        mBoundService?.addPTTListener(this)
    }

    /**
     * Stopped screens do not get PTT callbacks; registration resumes in onStart.
     */
    override fun onStop() {
        super.onStop()
        Ln.i("onStop $this")
        mBoundService?.removePTTListener(this)
    }

    /**
     * Pairs with the bindService in myStartService. The service keeps running because it was also
     * started.
     */
    public override fun onDestroy() {
        Ln.d("onDestroy $this")
        super.onDestroy()
        unbindService(this)
    }

    /**
     * The keyguard flags are added on every resume. The keep-screen-on flag follows the
     * preference, except on headless devices, where it is cleared.
     */
    override fun onResume() {
        Ln.d("onResume $this")
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        if(PTTPrefs.getBoolean(PTTPrefs.PREF_preventKeyguard) && !DeviceCompat.isHeadless) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Reloads the custom PTT key into the shared companion field, overriding any value set
        // through setCustomPTTKeyCode since the last resume.
        customPTTKeyCode = PTTPrefs.getPTTKey()
        // When an emergency number is configured but phone-call permission is missing, the
        // permission is requested and the rest of onResume is skipped. The SOS head, overlay,
        // battery and screen-timeout checks then wait for a later resume.
        if(PTTPrefs.AppSettings.emergency_msisdn != null &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 5001)
            Ln.e("Emergency number set but no permission to call phone")
            return
        }
        initSosChatHeadIfNeeded()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startOverlayPermissionCheck()
            if(PTTPrefs.PRIV_disableBatteryOptimization.value) {
                Ln.d("Disable battery optimization")
                startDisableBatteryOptimizatinCheck()
            }
        }
        // Runs on every resume, so a change to the screen-timeout preference is applied the next
        // time any screen comes to the front.
        startWriteSettingsCheck()
    }

    /**
     * The talk target and local file path for one pending upload. An empty path means the picker
     * returns a URI instead. saveUploadTarget and loadUploadTarget keep it in private prefs across
     * the trip to another activity.
     */
    private data class UploadData(val target : TalkTarget?, val path : String) {
        companion object
    }

    /**
     * Results are dispatched by the request codes used in this class. A zxing scan result is
     * checked first, because it may arrive under any code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result carrying QR contents is queued with its arrival time and sent; the method
        // returns before the request-code switch.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null && result.contents != null) {
            Ln.i("onActivityResult QR code: " + result.contents)
            if(qrReceivedArray == null) qrReceivedArray = ArrayList(1)
            qrReceivedArray?.add(Pair.create<String, Long>(result.contents, System.currentTimeMillis()))
            sendQRMessages()
            return
        }

        Ln.d("onActivityResult $requestCode $resultCode $intent")
        when(requestCode) {
            // Image capture
            1 -> {
                Ln.d("UPDEBUG got image capture code")
                if(resultCode == Activity.RESULT_CANCELED) {
                    Ln.d("Image capture canceled")
                } else {
                    // Photo capture: the target and file path were saved before the camera
                    // started. A missing target or empty path stops the upload silently, apart
                    // from a log line.
                    val uploadData : UploadData = loadUploadTarget()
                    if(uploadData.target == null) {
                        Ln.e("UPDEBUG No uploadImageTarget")
                        return
                    }
                    if(uploadData.path.length == 0) {
                        Ln.e("UPDEBUG XXX No photo path")
                        return
                    }
                    // Parked in the field so that, with no service yet, onServiceConnected can
                    // finish the upload through uploadIfPhoto.
                    savedUploadData = uploadData
                    if(mBoundService == null) {
                        Ln.e("UPDEBUG XXX No service yet")
                        return
                    }
                    uploadIfPhoto()
                }
            }
            // Gallery image pick
            3 -> {
                // Photo selected and gallery closed
                intent?.data?.let { uri ->
                    Ln.d("UPDEBUG uri $uri")
                    // The picked content URI is copied to a fixed cache file, because
                    // uploadIfPhoto scales from a file path. Deleting the old copy first means a
                    // failed copy cannot upload a previous image.
                    val file = File(cacheDir, "tempgalleryimage.jpg")
                    file.delete()
                    val inStream: InputStream?
                    try {
                        inStream = contentResolver.openInputStream(uri)
                        inStream?.use { writeToFileFromInputStream(it, file) }
                    } catch (e: IOException) {
                        showToast(MessageFormat.format(getString(R.string.UploadFailed), e.message))
                        return
                    } catch (e: SecurityException) {
                        showToast(MessageFormat.format(getString(R.string.UploadFailed), e.message))
                        return
                    }
                    val uploadData = loadUploadTarget()
                    if(uploadData.target == null) {
                        Ln.e("UPDEBUG No uploadImageTarget")
                        return
                    }
                    val savedPath = file.path
                    // The saved path is empty for gallery picks, so it is replaced by the cache
                    // copy's path.
                    savedUploadData = UploadData(uploadData.target, savedPath)
                    if(mBoundService == null) {
                        Ln.e("UPDEBUG XXX No service yet")
                        return
                    }
                    uploadIfPhoto()
                }
            }
            // Device admin enabling
            5 -> {
                Ln.e("ADMDEBUG REQUEST_CODE_ENABLE_ADMIN received")
                if(resultCode == Activity.RESULT_CANCELED) {
                    Ln.e("ADMDEBUG cancelled")
                } else {
                    updateCheck()
                }
            }
            // Google services
            4 -> {
                // Google service updated. Was it gps availability?
                val providerHasBeenEnabled = ForegroundBroadcastReceiver.isGpsEnabled(this)
                Ln.i("Maybe google services updated? location status " + providerHasBeenEnabled)
                val appSettings = PTTPrefs.AppSettings
                // Keeps the stored location flag in line with the real GPS state, writing it only
                // when the two differ.
                if(appSettings.locationEnabled.value != providerHasBeenEnabled) appSettings.locationEnabled.value = providerHasBeenEnabled
            }
            // Overlay permission for the SOS button
            5469 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        initSosHead()
                    } else {
                        Ln.e("Chat heads request not granted?")
                    }
                } else {
                    Ln.e("Should not happen because permission already given")
                }
            }
            // Overlay permission for the floating PTT button
            6189 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        showFloatingPTTButton()
                    } else {
                        Ln.e("Chat heads request not granted?")
                    }
                } else {
                    Ln.e("Should not happen because permission already given")
                }
            }
            // Audio clip pick
            11 -> {
                intent?.data?.let { uri ->
                    Ln.d("UPDEBUG uri $uri")
                    // The size comes from the provider's SIZE column. If the cursor is empty or
                    // null the limit is not enforced and the upload proceeds.
                    val sizeInfo = contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    sizeInfo?.use {
                        if(it.moveToFirst()) {
                            val size = it.getInt(0)
                            Ln.d("UPDEBUG size $size")
                            // 10485760 bytes is 10 × 1024 × 1024; the video branch below allows
                            // 100 × 1024 × 1024.
                            if(size > 10485760) {
                                Ln.e("UPDEBUG audio file too large")
                                PTTListeners.showToast(R.string.fileTooLarge)
                                return
                            }
                        }
                    }
                    val uploadData = loadUploadTarget()
                    if(uploadData.target == null) {
                        Ln.e("UPDEBUG No uploadImageTarget")
                        PTTListeners.showToast(R.string.toast_message_forbidden)
                        return
                    }
                    // With no bound service the pick is dropped without a message.
                    mBoundService?.let {
                        MediaUploader.uploadAudioUri(uri, uploadData.target, it)
                    }
                }
            }
            // Gallery video pick
            10 -> {
                intent?.data?.let { uri ->
                    Ln.d("UPDEBUG uri $uri")
                    val sizeInfo = contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    sizeInfo?.use {
                        if(it.moveToFirst()) {
                            val size = it.getInt(0)
                            Ln.d("UPDEBUG size $size")
                            if(size > 100*1024*1024) {
                                Ln.e("UPDEBUG Video capture file too large")
                                PTTListeners.showToast(R.string.fileTooLarge)
                                return
                            }
                        }
                    }
                    val uploadData = loadUploadTarget()
                    if(uploadData.target == null) {
                        Ln.e("UPDEBUG No uploadImageTarget")
                        PTTListeners.showToast(R.string.toast_message_forbidden)
                        return
                    }
                    mBoundService?.let {
                        MediaUploader.uploadVideo(uri, uploadData.target, it)
                    }
                }
            }
            // Video capture
            7 -> {
                Ln.d("VIDEBUG Request video return")
                if(resultCode != Activity.RESULT_OK) {
                    return
                }
                val uploadData = loadUploadTarget()
                // Some camera apps return the video URI in the result intent. Others only write to
                // EXTRA_OUTPUT, so the saved temp file is turned back into a FileProvider URI.
                // With neither, nothing is uploaded.
                val capturedUri = intent?.data ?: uploadData.path.takeIf { it.isNotEmpty() }?.let {
                    FileProvider.getUriForFile(this, getString(R.string.fileprovider), File(it))
                }
                capturedUri?.let { uri ->
                    if(uploadData.target == null) return
                    mBoundService?.let {
                        MediaUploader.uploadVideo(uri, uploadData.target, it)
                    }
                }
            }
        }
    }

    /**
     * Track which talk keys are held, set in onKeyDown and cleared in onKeyUp. They suppress key
     * auto-repeat and detect the volume-up plus volume-down emergency combination.
     */
    private var voldowndown = false
    private var volupdown = false
    private var pocKeyboardButton = false

    /**
     * Triggered by holding both volume keys. It needs the emergency-call preference and a
     * configured number. Without call permission the permission is requested and the call is not
     * placed, so the user must press the combination again.
     */
    private fun startEmergencyCall() {
        if(PTTPrefs.getBoolean(PTTPrefs.PREF_emergencyMsisdn)) {
            val appSettings = PTTPrefs.AppSettings
            if (appSettings.emergency_msisdn == null) {
                Ln.i("Both buttons pressed but no emergency number defined")
            } else {
                Ln.i("Both buttons pressed, starting emergency call")
                showToast(R.string.StartEmergencyCallToast)
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:${appSettings.emergency_msisdn}")
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 5001)
                    return
                }
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Ln.e(e, "No CALL_PHONE")
                }
            }
        } else {
            Ln.d("Both buttons pressed but emergency call not active in settings")
        }
    }

    /**
     * Key-up ends a talk burst for volume keys when they serve as talk buttons, and for known or
     * custom PTT keys. Flags are cleared even for presses that onKeyDown ignored.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Ln.i("onKeyUp $keyCode $event")
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                voldowndown = false
                if(PTTPrefs.getBoolean(PTTPrefs.PREF_talkButtonVolumeKeys)) {
                    pauseRecording()
                    return true
                }
                superDefaultKeyHandler(keyCode, event)
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                volupdown = false
                if(PTTPrefs.getBoolean(PTTPrefs.PREF_talkButtonVolumeKeys)) {
                    pauseRecording()
                    return true
                }
                superDefaultKeyHandler(keyCode, event)
            }
            KeyEvent.KEYCODE_BACK -> superDefaultKeyHandler(keyCode, event)
            // This key code acts as the SOS button only on the model checked here; on other
            // devices it falls through to the bound-key handling.
            267 -> {
                if("TELO_TE390" == Build.MODEL) {
                    // On this model the SOS button sends this keycode
                    mBoundService?.onSosButtonPressed()
                    return true
                } else {
                    return superDefaultKeyHandler(keyCode, event)
                }
            }
            else -> {
                if (DeviceCompat.isPTTKey(keyCode) || keyCode == customPTTKeyCode) {
                    pocKeyboardButton = false
                    pauseRecording()
                    return true
                }
                return superDefaultKeyHandler(keyCode, event)
            }
        }
    }

    /**
     * Reuses the tagged fragment when present. Its arguments are updated through setNewArguments
     * and merged into its existing Bundle, then it is put back into the container. commitNow… runs
     * the swap immediately, even after the state is saved.
     */
    protected open fun showChangePasswordFragment(args : Bundle) {
        val fragment = supportFragmentManager.findFragmentByTag("ChangePasswordFragment") as? ChangePasswordFragment
        if(fragment == null) {
            Ln.d("Making new changepassword fragment")
            val f = ChangePasswordFragment.newInstance(args)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, f, "ChangePasswordFragment")
                .commitNowAllowingStateLoss()
        } else {
            Ln.d("Showing old changepassword fragment")
            fragment.setNewArguments(args)
            fragment.requireArguments().putAll(args)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "ChangePasswordFragment")
                .commitNowAllowingStateLoss()
        }
    }

    // Key up handling for the unavailable toggle key and keys bound to groups or users
    private fun superDefaultKeyHandler(keyCode : Int, event : KeyEvent) : Boolean {
        // The unavailable key is stored as a KeyEvent name, so it is ignored unless it is
        // non-empty and starts with "KEYCODE_". A matching key toggles the unavailable state
        // before any group or user binding is checked.
        var unavailableKey : String? = PTTPrefs.getUnavailableKey()
        if(unavailableKey?.length ?: -1 <= 0 || unavailableKey?.startsWith("KEYCODE_") != true) unavailableKey = null
        if(unavailableKey != null && unavailableKey == KeyEvent.keyCodeToString(keyCode)) {
            Ln.i("Pressed unavailable toggle keycode")
            PTTPrefs.toggleUnavailable(this)
            return true
        }
        // Group and user bindings are keyed by the numeric code as a string, so key code 131 is
        // looked up as "131". Group bindings win over user bindings; an unbound key goes to the
        // platform default.
        val keyCodeStr = keyCode.toString()
        val groupID = PTTPrefs.getBoundGroup(keyCodeStr)
        if(groupID != null) {
            Ln.i("Key $keyCodeStr bound to group $groupID")
            mBoundService?.startGroup(groupID)
            return true
        }
        val uid = PTTPrefs.getBoundUser(keyCodeStr)
        if(uid != null) {
            Ln.i("Key $keyCodeStr bound to user $uid")
            mBoundService?.oneToOneModel?.openOneToOneWindowByUs(uid)
            return true
        }

        Ln.d("Unknown keycode up $keyCodeStr")
        return super.onKeyUp(keyCode, event)
    }

    /**
     * For example, pressing volume up sets volupdown and, with volume talk keys enabled, starts
     * talking. If volume down then arrives while it is held, the emergency call starts instead.
     * Auto-repeat key-downs return true without calling continueRecording again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Ln.i("onKeyDown $keyCode $event")
        if(!isValidSpeechTarget) {
            return super.onKeyDown(keyCode, event)
        }
        // A held PTT key blocks volume-up entirely. Without the volume-talk preference, the press
        // still sets volupdown but then falls through to normal volume handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(voldowndown) {
                startEmergencyCall()
                return true
            } else if(volupdown || pocKeyboardButton) {
                return true
            }
            volupdown = true
            if(PTTPrefs.getBoolean(PTTPrefs.PREF_talkButtonVolumeKeys)) {
                continueRecording(0)
                return true
            }
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Passed to DeviceCompat before the combination checks, so it sees every volume-down
            // press, including repeats and emergency triggers.
            DeviceCompat.onVolKeyDown(event)
            if(volupdown) {
                startEmergencyCall()
                return true
            } else if(voldowndown || pocKeyboardButton) {
                return true
            }
            voldowndown = true
            if(PTTPrefs.getBoolean(PTTPrefs.PREF_talkButtonVolumeKeys)) {
                continueRecording(0)
                return true
            }
        } else if(DeviceCompat.isPTTKey(keyCode) || keyCode == customPTTKeyCode) {
            Ln.d("Known PTT button down")
            if(volupdown || pocKeyboardButton || voldowndown) {
                Ln.d("But it was already down")
                return true
            }
            pocKeyboardButton = true
            continueRecording(0)
            return true
        } else {
            Ln.i("Unknown keycode $keyCode, ignoring")
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Request codes match the requestPermissions calls in this class. 5002 retries the photo with
     * the target saved before the request. 8, 9 and 12 retry the matching picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Ln.i("onRequestPermissionsResult: $requestCode ${Arrays.toString(permissions)} ${Arrays.toString(grantResults)}")
        when (requestCode) {
            // Call phone
            5001 -> {
                Ln.i("Call phone permission request handled")
            }
            // Camera
            5002 -> {
                Ln.i("Camera permission request handled")
                // An empty result array, as when the request is cancelled, counts as denied and
                // sends the user to the app's settings page.
                if(!grantResults.firstOrNull().let { firstResult -> firstResult != null && firstResult == PackageManager.PERMISSION_GRANTED }) {
                    showToast(R.string.missing_permission)
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                } else {
                    dispatchTakePictureIntent(savedTakePictureTarget)
                }
            }
            // Gallery images
            8 -> {
                Ln.i("Gallery pick permission request handled")
                var canReadUserSelectedImages = false
                // Full media access retries the pick right away. When only user-selected access is
                // granted, the pick runs with force false, which skips the permission request.
                // Anything else shows a hint to grant permissions.
                for((gotIndex,perm) in permissions.withIndex()) {
                    if (perm == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_EXTERNAL_STORAGE permission granted")
                        dispatchGalleryImagesPick()
                        return
                    }
                    if (perm == Manifest.permission.READ_MEDIA_IMAGES && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_MEDIA_IMAGES permission granted")
                        dispatchGalleryImagesPick()
                        return
                    }
                    if (perm == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_MEDIA_VISUAL_USER_SELECTED permission granted")
                        canReadUserSelectedImages = true
                    }
                }
                if(!canReadUserSelectedImages) {
                    showToast(R.string.go_to_permissions)
                } else {
                    dispatchGalleryImagesPick(false)
                }
                return
            }
            // Gallery videos
            9 -> {
                Ln.i("Gallery videos pick permission request handled")
                var canReadUserSelected = false
                for((gotIndex,perm) in permissions.withIndex()) {
                    if (perm == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_EXTERNAL_STORAGE permission granted")
                        dispatchGalleryVideoPick()
                        return
                    }
                    if (perm == Manifest.permission.READ_MEDIA_VIDEO && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_MEDIA_VIDEO permission granted")
                        dispatchGalleryVideoPick()
                        return
                    }
                    if (perm == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED && grantResults[gotIndex] == PackageManager.PERMISSION_GRANTED) {
                        Ln.i("READ_MEDIA_VISUAL_USER_SELECTED permission granted")
                        canReadUserSelected= true
                    }
                }
                if(!canReadUserSelected) {
                    showToast(R.string.go_to_permissions)
                } else {
                    dispatchGalleryVideoPick(false)
                }
                return
            }
            // Audio clips
            12 -> {
                Ln.i("Audio clip pick permission request handled")
                // Either storage or audio permission is enough. When neither is granted the toast
                // is shown and execution falls through to the superclass call.
                for((grantIndex,perm) in permissions.withIndex()) {
                    if (perm == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[grantIndex] == PackageManager.PERMISSION_GRANTED) {
                        dispatchAudioClipPick()
                        return
                    }
                    if (perm == Manifest.permission.READ_MEDIA_AUDIO && grantResults[grantIndex] == PackageManager.PERMISSION_GRANTED) {
                        dispatchAudioClipPick()
                        return
                    }
                }
                showToast(R.string.go_to_permissions)

            }
            else -> {}
        }
        // Reached for 5001, 5002, 12 without a grant, and unknown codes; the gallery cases return
        // before it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Prefers the app's external pictures directory with a timestamped prefix. If that throws
     * IOException, it falls back to the external cache dir; a second IOException reaches the
     * caller. A null directory makes File.createTempFile use the default temp dir.
     */
    private fun createTempFile(fileExt : String = ".jpg") : File {
        val imgFileNamePrefix = "poc_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return try {
            File.createTempFile(imgFileNamePrefix, fileExt, dir)
        } catch (e: IOException) {
            Ln.i("UPDEBUG could not write to ${dir?.absolutePath}, trying creteTempFile")
            File.createTempFile("cachefile", fileExt, externalCacheDir)
        }
    }

    /**
     * Permission is requested when there is no full video access and either no user-selected
     * access or force is set. Force lets a user with partial access be asked again for full
     * access.
     */
    override fun dispatchGalleryVideoPick(force: Boolean) {
        val canReadVid = ContextCompat.checkSelfPermission(this@BasePTTActivity,
            MediaUploader.readVideosPermission) == PackageManager.PERMISSION_GRANTED
        val canReadUserSelected = ContextCompat.checkSelfPermission(this@BasePTTActivity,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED
        Ln.d("canReadUserSelected: " + canReadUserSelected)
        if((!canReadVid && !canReadUserSelected) || (!canReadVid && force)) {
            ActivityCompat.requestPermissions(this@BasePTTActivity, MediaUploader.readBothPermissions, 9)
            return
        }
        try {
            startActivityForResult(
                MediaUploader.galleryVideoPickIntent(false),
                10
            )
            // The target is saved only after the picker starts, so a missing picker app leaves the
            // previous saved target in place. The empty path marks a URI-based result.
            saveUploadTarget(UploadData(getTalkTarget(), ""))
        } catch (e: ActivityNotFoundException) {
            showToast(R.string.not_available)
        }

    }

    /**
     * Result code 11 is handled in onActivityResult; permission code 12 retries this method.
     */
    override fun dispatchAudioClipPick() {
        Ln.d("dispatchAudioClipPick")
        if(ContextCompat.checkSelfPermission(this@BasePTTActivity,
                MediaUploader.readAudioPermission) == PackageManager.PERMISSION_GRANTED) {
            try {
                startActivityForResult(MediaUploader.audioPickIntent(), 11)
                saveUploadTarget(UploadData(getTalkTarget(), ""))
            } catch (e: ActivityNotFoundException) {
                showToast(R.string.not_available)
            }
        } else {
            ActivityCompat.requestPermissions(this@BasePTTActivity, MediaUploader.readBothPermissions, 12)
        }
    }

    /**
     * Same permission rule as dispatchGalleryVideoPick. The result arrives as request code 3, and
     * the saved target is read there.
     */
    override fun dispatchGalleryImagesPick(force : Boolean) {
        val canReadImg = ContextCompat.checkSelfPermission(this@BasePTTActivity,
            MediaUploader.readImagesPermission) == PackageManager.PERMISSION_GRANTED
        Ln.d("canReadImages: $canReadImg")
        val canReadUserSelected = ContextCompat.checkSelfPermission(this@BasePTTActivity,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED
        Ln.d("canReadUserSelectedImages: $canReadUserSelected")
        if((!canReadImg && !canReadUserSelected) || (!canReadImg && force)) {
            ActivityCompat.requestPermissions(this@BasePTTActivity, MediaUploader.readBothPermissions, 8)
            return
        }

        try {
            startActivityForResult(MediaUploader.galleryImagePickIntent(false), 3)
            saveUploadTarget(UploadData(getTalkTarget(), ""))
        } catch (e: ActivityNotFoundException) {
            showToast(R.string.not_available)
        }
    }

    override fun dispatchTakePictureIntent() {
        dispatchTakePictureIntent(getTalkTarget())
    }

    /**
     * Holds the target while the camera permission dialog is open; the 5002 result passes it back
     * to dispatchTakePictureIntent.
     */
    private var savedTakePictureTarget : TalkTarget? = null

    /**
     * Checks run in order: talk target, camera presence, then camera permission. Without
     * permission the target is kept in a field and the method returns, so the grant path picks it
     * up later.
     */
    private fun dispatchTakePictureIntent(waitTakePictureTarget: TalkTarget?) {
        if(waitTakePictureTarget == null) {
            Ln.e("Cannot dispatch picture, no talk target")
            return
        }

        if(!PTTPrefs.AppSettings.hasCamera) {
            showToast(R.string.toast_nocamera)
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 5002)
            savedTakePictureTarget = waitTakePictureTarget
            return
        }
        // Clears any stored upload before creating the file, so an early return below cannot leave
        // an older target and path for a later capture result.
        saveUploadTarget(UploadData(null, ""))
        val takePictureIntent = Launcher.cameraIntent(this)
        val photoFile: File = try {
            createTempFile()
        } catch (e: IOException) {
            Ln.e(e, "createTempFile()")
            showToast(R.string.FSNotWritable)
            return
        }
        val photoURI = FileProvider.getUriForFile(this, getString(R.string.fileprovider), photoFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // The path is also passed as an extra alongside EXTRA_OUTPUT, for camera components that
        // read it. The saved prefs hold the absolute path used after capture.
        takePictureIntent.putExtra("WT_PHOTO_FILE_PATH", photoFile.path)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            val savedPath = photoFile.absolutePath
            saveUploadTarget(UploadData(waitTakePictureTarget, savedPath))
        } catch (e: IllegalArgumentException) {
            val errMsg = getString(R.string.FSNotWritable)
            showToast(errMsg)
            Ln.e(e, "saveUploadImageTarget")
            return
        }
        try {
            startActivityForResult(takePictureIntent, 1)
        } catch (e: ActivityNotFoundException) {
            Ln.e(e, "no intent for taking picture")
            showToast(R.string.toast_nocamera)
        } catch (e: SecurityException) {
            Ln.e(e, "No permission")
            showToast(R.string.missing_permission)
        }
    }

    /**
     * A null target removes both keys together, so loadUploadTarget then sees no target. apply()
     * writes asynchronously, which is enough because the result arrives from another activity
     * later.
     */
    private fun saveUploadTarget(uploadData : UploadData) {
        val editor = PTTPrefs.privatePrefs.edit()
        if(uploadData.target == null) {
            editor.remove("WT_UPLOAD_TARGET").remove("WT_UPLOAD_PATH")
        } else {
            editor.putString("WT_UPLOAD_TARGET", uploadData.target.toString()).putString("WT_UPLOAD_PATH", uploadData.path)
        }
        editor.apply()
    }

    /**
     * An empty stored target gives a null target but still returns the stored path. Otherwise the
     * target is rebuilt with TalkTarget.fromString from the same string form that saveUploadTarget
     * stored.
     */
    private fun loadUploadTarget() : UploadData {
        val targetStr : String = PTTPrefs.privatePrefs.getString("WT_UPLOAD_TARGET", "") ?: ""
        val savedPath : String = PTTPrefs.privatePrefs.getString("WT_UPLOAD_PATH", "") ?: ""
        if(targetStr.isEmpty()) {
            return UploadData(null, savedPath)
        }
        val savedUploadTarget : TalkTarget? = TalkTarget.fromString(targetStr)
        return UploadData(savedUploadTarget, savedPath)
    }


    override fun onSendGroupMessage(groupname: String, message: String) {
        Ln.v("Sending message to group $groupname: $message")
        mBoundService?.sendGroupMessage(groupname, message)
    }

    override fun onSendOneToOneMessage(username: String, message: String) {
        Ln.v("Sending message to user $username: $message")
        mBoundService?.sendOneToOneMessage(username, message)
    }

    /**
     * Codes scanned before the service is bound wait here with their scan times; the flag tells
     * onServiceConnected to flush them.
     */
    private var qrReceivedArray: ArrayList<Pair<String, Long>>? = null
    private var sendQRMessagesWhenService = false

    // Sends received QR codes, or defers them until the service is bound
    private fun sendQRMessages() {
        if(mBoundService == null) {
            sendQRMessagesWhenService = true
            return
        }
        sendQRMessagesWhenService = false
        val qrCodeArray = qrReceivedArray
        if(qrCodeArray == null) {
            Ln.e("XXX No qr array when trying to send?")
            return
        }
        // Each code is sent with the time it was scanned, not the send time. The list is then
        // emptied so a later flush does not resend it.
        for(m in qrCodeArray) {
            mBoundService?.sendNfcOrQrTag(m.first, m.second)
        }
        qrReceivedArray?.clear()
    }

    abstract fun getTalkTarget() : TalkTarget?

    override fun startOneToOneModeRequest(user: String): Boolean {
        return startOneToOneModeRequest(ContactList.getOrCreateUser(this, user))
    }

    /**
     * The service's one-to-one model is prepared even when Launcher gives no intent; false then
     * means no screen was opened.
     */
    protected fun startOneToOneModeRequest(user: PTTUser): Boolean {
        Ln.d("startOneToOneModeRequest")
        mBoundService?.oneToOneModel?.initOneToOne(user)
        val intent = Launcher.getOneToOneIntent(user, this)
        intent?.let {
            startActivity(it)
            return true
        }
        return false
    }

    override fun startEncryptedOneToOneModeRequest(user: String): Boolean {
        return startEncryptedOneToOneModeRequest(ContactList.getOrCreateUser(this, user))
    }

    /**
     * Same flow as startOneToOneModeRequest, but with e2ee set on the model and the encrypted
     * one-to-one screen.
     */
    open fun startEncryptedOneToOneModeRequest(user: PTTUser): Boolean {
        Ln.d("startEncryptedOneToOneModeRequest")
        mBoundService?.oneToOneModel?.initOneToOne(user, e2ee = true)
        val intent = Launcher.getEncryptedOneToOneIntent(user, this)
        intent?.let {
            startActivity(it)
            return true
        }
        return false
    }

    /**
     * A photo waiting for upload, set by the camera or gallery results. uploadIfPhoto consumes it
     * when the service is bound.
     */
    private var savedUploadData : UploadData? = null

    /**
     * With the MAX size setting the captured file is uploaded as is. Otherwise it is scaled and
     * rotated into a fixed cache file that is deleted first, so a failed scale cannot upload an
     * older image.
     */
    private fun uploadIfPhoto() {
        savedUploadData?.let {
            Ln.d("UPDEBUG scaling")
            val uploadScaleValue = PTTPrefs.PREF_chatUploadImageSize.value
            val imgFile = if(uploadScaleValue == ScalingUtilities.ImageScaleValue.MAX) {
                // No resize and rotation, don't copy
                val takenFileName = File(it.path)
                val size = takenFileName.length()
                Ln.d("UPDEBUG Image capture OK to unmodified file $takenFileName $size bytes")
                takenFileName
            } else {
                val createFileName = "tempimage.jpg"
                val outFile = File(cacheDir, createFileName)
                outFile.delete()
                Ln.d("UPDEBUG Image capture file $outFile ${outFile.length()} bytes")
                // This return leaves the function, skipping the reset below, so savedUploadData
                // stays set and the next onServiceConnected tries again.
                if(!ScalingUtilities.scaleAndRotateFile(it.path, outFile, uploadScaleValue)) {
                    Ln.e("UPDEBUG unable to upload")
                    showToast(R.string.toast_message_forbidden)
                    return
                } else {
                    val size = outFile.length()
                    Ln.d("UPDEBUG Image capture to scaled file $outFile $size bytes")
                    outFile
                }
            }
            mBoundService?.let { service ->
                MediaUploader.uploadImage(imgFile, it.target, service)
            }
        }
        // Cleared after a successful scale or with nothing pending. Callers check the service
        // first, because a null service here drops the upload.
        savedUploadData = null
    }

    fun playBonk() = mBoundService?.play(R.raw.bonk_s16)

    /**
     * Hides the soft keyboard from the focused view before the service logs in again with the new
     * password.
     */
    fun passwordSet() {
        val v = currentFocus
        if(v != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        mBoundService?.doManualLogin("PASSWORD_SET")
    }


    /**
     * Opens the password reset screen with request code 2 for every error ID except 2, which is
     * only logged.
     */
    override fun onPasswordReset(errorMessageId: Int, message: String) {
        if(errorMessageId != 2) {
            val intent = Launcher.getPasswordResetIntent(this)
            startActivityForResult(intent, 2)
        } else {
            Ln.e("Password reset but why is this handled here?")
        }
    }

    /**
     * disableCheckStarted records whether this activity showed the battery dialog, so it only
     * dismisses a dialog it opened.
     */
    private var disableCheckStarted = false
    private var upAsFinish = true
    companion object {
        /**
         * Shared by all activities through the companion. -1 matches no key code, and onResume
         * reloads the value from prefs.
         */
        private var customPTTKeyCode = -1

        fun setCustomPTTKeyCode(keyCode: Int) {
            customPTTKeyCode = keyCode
        }

        /**
         * Maps the service's talk error byte to a message resource. The byte's sign is kept, so -1
         * gives the muted message, 3 gives the talk-time message, and an unlisted value such as 4
         * falls to the unknown-error text.
         */
        fun speechErrorByteToString(error: Byte): Int {
            return when (error.toInt()) {
                0 -> R.string.toast_floorTaken
                2 -> R.string.TalkburstNotAllowed
                1 -> R.string.toast_floorOnlyMember
                3 -> R.string.toast_floorTalkTimeExceeded
                -1 -> R.string.toast_muted
                8 -> R.string.toast_message_failed
                9 -> R.string.toast_message_forbidden
                10 -> R.string.toast_message_target_not_found
                -2 -> R.string.FloorRequestFailed
                5 -> R.string.UserNotAvailable
                12 -> R.string.cannotTalkListenOnly
                else -> R.string.toast_floorUnknownError
            }
        }

    }

    override fun startSettings() {
        startActivity(SettingsActivity.newInstance(this))
    }

    /**
     * Does nothing unless the floating SOS pref is on. Without overlay permission it opens the
     * system overlay screen, and request code 5469 then calls initSosHead on a grant. It runs on
     * each resume and on service connect.
     */
    private fun initSosChatHeadIfNeeded() {
        if(!(PTTPrefs.getBoolean(PTTPrefs.PREF_floatingSosButton))) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivityForResult(intent, 5469)
            } else {
                Ln.d("Can draw overlays")
                initSosHead()
            }
        } else {
            initSosHead()
        }
    }

    /**
     * Needs the bound service. The pref is checked again because the overlay permission result can
     * arrive after it changed.
     */
    private fun initSosHead() {
        mBoundService?.let {
            if(PTTPrefs.getBoolean(PTTPrefs.PREF_floatingSosButton)) {
                it.initSosChatHead()
            }
        }
    }

    override fun dispatchVideoPick() {
        dispatchVideoPick(getTalkTarget())
   }
    /**
     * The extras ask for the lower-quality recording unless the device only supports high quality,
     * and cap the recording at 15 seconds. The result arrives as request code 7.
     */
    private fun dispatchVideoPick(waitVideoTarget: TalkTarget?) {
        if(waitVideoTarget == null) {
            Ln.e("No target")
            return
        }
        // The target is saved before the temp file is created, and again with the file path after.
        // A capture result without a URI uploads that file.
        saveUploadTarget(UploadData(waitVideoTarget, ""))
        val videoFile : File
        try {
            videoFile = createTempFile(".mp4")
        } catch (e : IOException) {
            Ln.e(e, "Unable to create temp file")
            showToast(R.string.FSNotWritable)
            return
        }
        val videoURI = FileProvider.getUriForFile(this, getString(R.string.fileprovider), videoFile)
        saveUploadTarget(UploadData(waitVideoTarget, videoFile.path))
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if(!DeviceCompat.hasHighQualityVideoOnly()) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        }
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI)
        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
        try {
            startActivityForResult(takeVideoIntent, 7)
        } catch (e: ActivityNotFoundException) {
            Ln.e(e, "No video capture activity found")
            showToast(R.string.not_available)
        } catch(e: SecurityException) {
            Ln.e(e, "Security exception")
            showToast(R.string.missing_permission)
        }
    }

    /**
     * Null while unbound, so the call-alert actions below do nothing until the service connects.
     */
    override val callAlertModel: CallAlertModel? get() = mBoundService?.callAlertModel

    /**
     * The alert is cleared before the one-to-one request, even if no one-to-one screen opens.
     */
    override fun onCallAlertOK(uid: String) {
        callAlertModel?.clearAlert()
        startOneToOneModeRequest(uid)
    }

    /**
     * Subclasses return true to make onServiceConnected collect incoming call alerts.
     */
    override fun canHandleCallAlert() = false

    override fun canAcceptIncomingOneToOneCall(uid: String): Boolean {
        return true
    }

    /**
     * One dialog at a time under the "receiveCallAlert" tag. The same alert re-shows the existing
     * dialog. A different alert removes the old one synchronously before the new one is shown, so
     * the tag is never held by two fragments.
     */
    private fun startCallAlert(alert: CallAlert) {
        Ln.d("CADEBUG startCallAlert $alert")
        val existing = supportFragmentManager.findFragmentByTag("receiveCallAlert")
        if (existing != null) {
            if (ReceiveCallAlertDialogFragment.argumentsEqual(existing, alert)) {
                Ln.d("CADEBUG Fragment with those arguments existed already")
                supportFragmentManager.beginTransaction()
                    .show(existing)
                    .commitAllowingStateLoss()
                return
            }
            supportFragmentManager.beginTransaction()
                .remove(existing)
                .commitNowAllowingStateLoss()
        }
        val fragment = ReceiveCallAlertDialogFragment.newInstance(alert)
        fragment.show(supportFragmentManager, "receiveCallAlert")
    }

    // Shows the floating PTT button, asking for the overlay permission first if needed
    fun addFloatingButton() {
        Ln.d("Adding floating button")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                startActivityForResult(intent, 6189)
                return
            }
        }
        showFloatingPTTButton()
    }

    /**
     * The pref is stored before the service call, so the button choice is kept even when no
     * service is bound yet.
     */
    private fun showFloatingPTTButton() {
        Ln.d("Hiding floating button")
        PTTPrefs.PREF_floatingPTTButton.value = true
        mBoundService?.showFloatingPTTButton()
    }

    /**
     * Mirrors showFloatingPTTButton: the stored pref turns off even if the service is unbound.
     */
    fun hideFloatingPTTButton() {
        PTTPrefs.PREF_floatingPTTButton.value = false
        mBoundService?.hideFloatingPTTButton()
    }

    /**
     * Hook for every talk start from keys and external buttons. Subclasses can override it to add
     * UI before or around the service call.
     */
    open fun continueRecording(pttRequestID: Int = 0) {
        mBoundService?.continueTalking(pttRequestID)
    }

    open fun pauseRecording() {
        mBoundService?.pauseTalking()
    }

    /**
     * Arms the permission dialog for next time, then stops if the updater lacks permissions.
     * Otherwise it turns on auto update and triggers a fresh login with no delay, tagged as an
     * update check.
     */
    protected fun updateCheck() {
        UpdatePermissionDialogFragment.showDialogNextTime()
        if(!AppUpdater.checkPermissions(this)) return
        PTTPrefs.AppSettings.autoUpdate = true
        mBoundService?.doDelayedFreshLogin(0,"UPDATE_CHECK")
    }

    /**
     * Shows the dialog only when installs are not yet allowed, the device needs that permission,
     * and the dialog has not been turned off; in every other case an existing dialog is dismissed.
     * commit throws IllegalStateException after the state is saved, which is caught and logged.
     */
    private fun startUpdatePermissionCheck() {
        var fragment = supportFragmentManager.findFragmentByTag("UpdatePermissionDialogFragment") as? UpdatePermissionDialogFragment
        if(!packageManager.canRequestPackageInstalls() &&
            DeviceCompat.needsPackageInstallPermission() &&
            UpdatePermissionDialogFragment.shouldShowDialog()) {
            if(fragment == null) {
                fragment = UpdatePermissionDialogFragment()
            }
            val transaction = supportFragmentManager.beginTransaction()
            try {
                if(!fragment.isAdded) {
                    transaction.add(fragment, "UpdatePermissionDialogFragment")
                }
                transaction.show(fragment)
                transaction.commit()
            } catch(e : IllegalStateException) {
                Ln.e("fragment not added")
            }
        } else {
            fragment?.dismiss()
        }
    }

    /**
     * Does nothing when the system timeout cannot be read or the preference gives 0 or less.
     * Otherwise it makes the system screen-off timeout match the preference, writing directly
     * before Android M and needing write-settings access after.
     */
    private fun startWriteSettingsCheck() {
        val systemOffTimeout : Int = try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch(e : Settings.SettingNotFoundException) {
            return
        }
        // The preference is in seconds and the system value in milliseconds; 60 becomes 60000, and
        // if the system holds 30000 the mismatch triggers a write.
        val ourOffTimeout : Int = min(PTTPrefs.PREF_screenOffTimeout.value * 1000, 315360000)
        if(ourOffTimeout > 0 && ourOffTimeout != systemOffTimeout) {
            Ln.d("timeout our $ourOffTimeout system $systemOffTimeout")
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val writeRet = Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, ourOffTimeout)
                Ln.d("wrote SCREEN_OFF_TIMEOUT $ourOffTimeout: $writeRet")
                return
            }
            var fragment = supportFragmentManager.findFragmentByTag("WriteSettingsPermissionDialogFragment") as? WriteSettingsPermissionDialogFragment
            if(Settings.System.canWrite(this)) {
                val writeRet = Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, ourOffTimeout)
                Ln.d("wrote SCREEN_OFF_TIMEOUT $ourOffTimeout: $writeRet")
                fragment?.dismiss()
            } else {
                if(WriteSettingsPermissionDialogFragment.shouldShowDialog()) {
                    if (fragment == null) {
                        fragment = WriteSettingsPermissionDialogFragment()
                    }
                    val transaction = supportFragmentManager.beginTransaction()
                    try {
                        if (!fragment.isAdded) {
                            transaction.add(fragment, "WriteSettingsPermissionDialogFragment")
                        }
                        transaction.show(fragment)
                        transaction.commit()
                    } catch (e: IllegalStateException) {
                        Ln.e("fragment not added")
                    }
                }
            }
        }
    }

    /**
     * Called from onLogin and onResume. Once the dialog is no longer needed, an open dialog is
     * dismissed only if this activity started the check.
     */
    private fun startDisableBatteryOptimizatinCheck() {
        Ln.d("startDisableBatteryOptimizatinCheck, started: $disableCheckStarted")
        if(!DisableBatteryOptimizationDialogFragment.isDialogNeeded(this)) {
            if(disableCheckStarted) {
                val f = supportFragmentManager.findFragmentByTag("NoBatteryOptimizationDialogFragment") as? DisableBatteryOptimizationDialogFragment
                f?.dismiss()
            }
            return
        }
        disableCheckStarted = true
        var fragment = supportFragmentManager.findFragmentByTag("NoBatteryOptimizationDialogFragment") as? DisableBatteryOptimizationDialogFragment
        if(fragment == null) {
            fragment = DisableBatteryOptimizationDialogFragment()
        }
        val transaction = supportFragmentManager.beginTransaction()
        try {
            if(!fragment.isAdded) {
                transaction.add(fragment, "NoBatteryOptimizationDialogFragment")
            }
            transaction.show(fragment)
            transaction.commit()
        } catch(e : IllegalStateException) {
            Ln.e("fragment not added")
        }
    }

    /**
     * Returns true only when the dialog transaction was committed, and false when no dialog is
     * needed or the commit failed after the state was saved.
     */
    private fun startOverlayPermissionCheck() : Boolean {
        var fragment = supportFragmentManager.findFragmentByTag("OverlayPermissionDialogFragment") as? OverlayPermissionDialogFragment
        if(!OverlayPermissionDialogFragment.isDialogNeeded(this)) {
            fragment?.dismiss()
            return false
        }
        if(fragment == null) {
            fragment = OverlayPermissionDialogFragment()
        }
        val transaction = supportFragmentManager.beginTransaction()
        try {
            if(!fragment.isAdded) {
                transaction.add(fragment, "OverlayPermissionDialogFragment")
            }
            transaction.show(fragment)
            transaction.commit()
            return true
        } catch(e : IllegalStateException) {
            Ln.e("fragment not added")
        }
        return false
    }

    /**
     * The base never overrides the group selection button, so the default action runs.
     */
    override fun onGroupSelectionButtonDown(action: String) : Boolean {
        // Return true if overriden, false for default action
        return false
    }

    override fun stopEmergencyGroup() {
        // override if needed
    }

    override fun onDispatcherGroupBusy(groupname: String) {

    }

    override fun onDispatcherGroupNotBusy(groupname: String) {

    }

    override fun onLoginProgress() {
        // Override
    }

    override fun onLogoutProgress() {
        // override
    }

    override fun onMyTalkProgress(newElapsed: Long, newTalkers: Int) {
        // Override
    }

    override fun onOneToOneMessage(user: PTTUser): Boolean {
        // Override
        return false
    }

    override fun onOneToOneSystemMessage(uid: String, msg: String, timeStamp: Long, msgType: Int) {
        // Override
    }

    override fun onGroupMessage(group: PTTGroup): Boolean {
        // Override
        return false
    }

    override fun onUpdateMessages() {
        // Override
    }

    override fun onGroupPresence(pg: PTTGroup) {
        // Override
    }

    override fun onRecordFileClosed(fileName: String) {
        // Override
    }

    override fun showInStatusBar(text: String) {
        // Override
    }

    override fun showOneToOneMessagePopup(user: PTTUser, msg: String) {
        // Override
    }

    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, message: String, audioSource: AudioSource) {
        // Override
    }

    override fun onAudioConnected() {
        // override
    }

    override fun onAudioDisconnected(e: Exception?) {
        // override
    }

    override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, message: String, endReason: Int, talkTime: Long) {
        // Override
    }

    override fun onActiveGroupSet(pg: PTTGroup) {
        // Override
    }

    override fun onLeaveGroup(groupId: String) {
        // Override
    }

    override fun onJoinGroup(pg: PTTGroup) {
        // Override
    }
}

/**
 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams. Any existing
 * destination content is overwritten.
 */
fun writeToFileFromInputStream(inputStream: InputStream, destination: File) {
    val buffer = ByteArray(1024)
    val outputStream = FileOutputStream(destination)
    var bytesRead: Int
    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
        outputStream.write(buffer, 0, bytesRead)
    }
    outputStream.close()
    inputStream.close()
}

/**
 * Pads the view by the system bars' insets, for screens that prepareEdgeToEdge laid out behind
 * them.
 */
fun View.setEdgeToEdgeInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Applies the system-bar insets as padding, replacing any padding from the layout.
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Consuming the insets stops child views from padding for the same bars again.
        WindowInsetsCompat.CONSUMED
    }
}
