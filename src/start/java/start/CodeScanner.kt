/*
 * Stands in for Google Play services' code scanner module (ML Kit's GmsBarcodeScanning), which
 * Robolectric's device lacks: the module is installed (ModuleInstall reports it available), and a
 * scan shows the scanner's screen over the app, where the camera looks for a code. The script's
 * `scan TEXT` step is the code the camera sees: the scan's task gets a Barcode whose raw value is
 * TEXT and the screen closes; Back or Cancel closes it and cancels the task. Shadows of the
 * libraries' public entry points (GmsBarcodeScanning.getClient, ModuleInstall.getClient) hand out
 * these host clients; the start and the tests register them in their @Config.
 */
package start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.widget.Button
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse.AvailabilityStatus
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusCodes
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object CodeScanner {
    const val ACTION_SCAN = "start.CodeScanner.SCAN"

    /** One scan: its task, cancelled through its token. */
    class Scan {
        val cancel = CancellationTokenSource()
        val source = TaskCompletionSource<Barcode>(cancel.token)
    }

    /** The scan started and not yet taken by its screen, and the screen showing. */
    var pending: Scan? = null
    var screen: ScannerScreen? = null

    /** The scanner client: each scan opens the scanner's screen. */
    class Scanner(private val context: Context) : GmsBarcodeScanner {
        override fun getOptionalFeatures() = arrayOf(Feature("code_scanner", 1))

        override fun startScan(): Task<Barcode> {
            val scan = Scan().also { pending = it }
            context.startActivity(Intent(ACTION_SCAN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return scan.source.task
        }
    }

    /** Play services' module installer: the code scanner module is installed, other modules are unknown. */
    class Installer : ModuleInstallClient {
        private fun installed(apis: List<OptionalModuleApi>) = apis.all { it is Scanner }

        override fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> = Tasks.forResult(
            if (installed(apis.asList())) ModuleAvailabilityResponse(true, AvailabilityStatus.STATUS_ALREADY_AVAILABLE)
            else ModuleAvailabilityResponse(false, AvailabilityStatus.STATUS_UNKNOWN_MODULE))

        override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> =
            if (installed(request.apis)) Tasks.forResult(ModuleInstallResponse(0, true)) else unknown()

        override fun getInstallModulesIntent(vararg apis: OptionalModuleApi): Task<ModuleInstallIntentResponse> =
            if (installed(apis.asList())) Tasks.forResult(ModuleInstallIntentResponse(null)) else unknown()

        override fun deferredInstall(vararg apis: OptionalModuleApi): Task<Void> = if (installed(apis.asList())) Tasks.forResult(null) else unknown()

        override fun releaseModules(vararg apis: OptionalModuleApi): Task<Void> = Tasks.forResult(null)

        /** Nothing installs, so no listener is registered. */
        override fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(false)

        override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException("no Play services API key on this device")

        private fun <T> unknown(): Task<T> = Tasks.forException(ApiException(Status(ModuleInstallStatusCodes.UNKNOWN_MODULE)))
    }

    /** The camera sees a QR code holding [text]: the open scanner reads it and closes. */
    fun scan(text: String): String? {
        if (text.isEmpty()) return "scan TEXT"
        val s = screen ?: return "no code scanner is open"
        s.scan.source.trySetResult(Barcode(QrCode(text)))
        s.finish()
        return null
    }

    /** A QR code of text in the middle of the camera's 640x480 frame. */
    private class QrCode(private val text: String) : BarcodeSource {
        private val box = Rect(220, 140, 420, 340)
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox() = box
        override fun getCornerPoints() = arrayOf(Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom))
        override fun getRawValue() = text
        override fun getDisplayValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
        override fun getUrl() = null
        override fun getWifi() = null
    }
}

/** The code scanner's screen: the camera looks for a code until one is seen (`scan TEXT`) or Cancel / Back. */
class ScannerScreen : Activity() {
    lateinit var scan: CodeScanner.Scan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scan = CodeScanner.pending ?: CodeScanner.Scan()
        CodeScanner.pending = null
        CodeScanner.screen = this
        val cancel = Button(this).apply {
            text = "Cancel"
            setOnClickListener { finish() }
        }
        setContentView(SystemScreens.page(this, "Scan a code", SystemScreens.line(this, "Point the camera at a QR code or barcode"), cancel))
    }

    override fun onDestroy() {
        if (CodeScanner.screen === this) CodeScanner.screen = null
        if (!scan.source.task.isComplete) scan.cancel.cancel()
        super.onDestroy()
    }
}

@Implements(value = GmsBarcodeScanning::class, isInAndroidSdk = false)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = CodeScanner.Scanner(context)

        /** The options (formats, auto zoom) change nothing here: the camera sees the one code it is shown. */
        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = CodeScanner.Scanner(context)
    }
}

@Implements(value = ModuleInstall::class, isInAndroidSdk = false)
class ShadowModuleInstall {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): ModuleInstallClient = CodeScanner.Installer()

        @JvmStatic
        @Implementation
        fun getClient(activity: Activity): ModuleInstallClient = CodeScanner.Installer()
    }
}
