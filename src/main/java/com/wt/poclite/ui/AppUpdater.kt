/*
 * Decides from a server-supplied map whether a client update is only announced by notification or
 * downloaded and installed at once. checkUpdate is the entry point. It calls checkPermissions,
 * which raises the showPermissionDialog flag for the UI, before handing the URL to installUpdate.
 * installUpdate fetches the APK on an IO coroutine and saves it under getDir. It then passes the
 * file to a device-specific installer or to the system package installer through the URI built by
 * getUri.
 */
package com.wt.poclite.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTBL
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTPrefs.AppSettings
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.SystemNotifications
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import roboguice.util.Ln

object AppUpdater {

    /**
     * installUpdate launches here, so the blocking execute() call and the file copy run on IO
     * threads rather than the caller's thread.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    private val _showPermissionDialog = MutableStateFlow(false)
    val showPermissionDialog: StateFlow<Boolean> = _showPermissionDialog.asStateFlow()

    var checkUpdatePermissionOnce = false

    fun dontCheckPermissions() {
        _showPermissionDialog.tryEmit(false)
    }

    /**
     * Before Android O this returns true without checking. From O on, it returns false only when
     * install permission is missing and DeviceCompat says it is needed; in that case it also sets
     * the dialog flag, and the caller skips installing.
     */
    fun checkPermissions(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageManager = context.packageManager
            if (!packageManager.canRequestPackageInstalls() && DeviceCompat.needsPackageInstallPermission()) {
                Ln.d("Missing package install permission")
                _showPermissionDialog.tryEmit(true)
                return false
            }
        }
        return true
    }

    /**
     * With ignoreUpdate set, this returns before cancelling any notification. The notification
     * branch also returns early, so the update notification stays. Every other path reaches the
     * cancel at the end, including the case where a notification was due but hidden.
     */
    fun checkUpdate(service: PTTService, map: Map<String, Any?>) {
        if (PTTPrefs.getBoolean(PTTPrefs.PRIV_ignoreUpdate)) {
            Ln.i("ignoreUpdate enabled")
            return
        }
        var updateurl: String? = map["updateurl"] as? String
        if (updateurl != null) {
            if (updateurl.contains(":///xdm/")) {
                Ln.e("Invalid updateurl: $updateurl")
                return
            }
            updateurl = AppSettings.transformUrl(updateurl)
            // The presence of a force_update key with any value, even false, selects the install
            // path.
            if (!AppSettings.autoUpdate && !PTTPrefs.getBoolean(PTTPrefs.PRIV_forceUpdate)
                && map["force_update"] == null
            ) {
                if (!PTTPrefs.getBoolean(PTTPrefs.PRIV_hideUpdateNotifications)) {
                    SystemNotifications.showClientUpdateNotification(service, updateurl)
                    return
                } else {
                    Ln.d("We have update but not showing notification")
                }
            } else {
                if (checkPermissions(service)) {
                    // autoUpdate is cleared before the download starts, so a later check with a
                    // URL takes the notification branch unless an update is forced.
                    AppSettings.autoUpdate = false
                    installUpdate(service, updateurl)
                }
            }
        } else {
            // The up-to-date toast appears only while autoUpdate is set, and clearing the flag
            // stops it from repeating on the next check.
            if (AppSettings.autoUpdate) {
                AppSettings.autoUpdate = false
                PTTListeners.showToast(R.string.client_up_to_date)
            }
        }
        SystemNotifications.cancelUpdateNotification(service)
    }

    private fun installUpdate(ctx: Context, updateurl: String) {
        ioScope.launch {
            val request = Request.Builder()
                .url(updateurl)
                .build()
            try {
                val response = PTTBL.okHttpClientCall(request)
                    .execute()
                response.use {
                    Ln.i("Response $response")
                    // Only status 200 counts as success; any other code, 206 included, shows a
                    // toast and stops, and use closes the response.
                    if (response.code != 200) {
                        PTTListeners.showToast(ctx.getString(R.string.download_error, response.message))
                        return@launch
                    }
                    val dir = getDir(ctx)
                    dir.mkdirs()

                    var apkFile = File(dir, "pttupdate.apk")
                    val len = apkFile.length()
                    Ln.i("OLD file $apkFile $len")
                    // If delete fails on a non-empty old file, for example a locked 5 MB
                    // pttupdate.apk, the download goes to pttupdate-<millis>.apk instead. A failed
                    // delete with length 0 means no file was there, so the name is reused.
                    if (apkFile.delete()) {
                        Ln.i("deleted old update")
                    } else if (apkFile.length() > 0) {
                        apkFile = File(dir, "pttupdate-" + System.currentTimeMillis() + ".apk")
                        Ln.i("failed to remove old update, trying to change name to $apkFile")
                    } else {
                        Ln.i("first update")
                    }

                    PTTListeners.showToast(R.string.downloading_update)

                    // A null body leaves an empty file, which is still passed on to the installers
                    // below.
                    apkFile.outputStream().use { fout ->
                        response.body?.apply {
                            byteStream().use {
                                it.copyTo(fout)
                            }
                        }
                        fout.flush()
                    }
                    val length = apkFile.length()
                    Ln.i("READ file $apkFile $length")
                    val path = apkFile.path
                    // When the device-specific installer reports true, no install intent is sent.
                    if (DeviceCompat.installUpdate(path, ctx)) {
                        Ln.i("Finished installation in a device-specific way")
                        return@launch
                    }
                    val uri = getUri(ctx, apkFile)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    // FLAG_ACTIVITY_NEW_TASK is required because ctx may be the service, and a
                    // non-activity context cannot start an activity without it.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    ctx.startActivity(intent)
                }
            } catch (e: IOException) {
                Ln.e("Download failed: ${e.message}")
                PTTListeners.showToast(ctx.getString(R.string.download_error, e.localizedMessage))
            }
        }
    }

    fun getDir(ctx: Context): File {
        if (DeviceCompat.alwaysUseDownloadDirForUpdates()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return ctx.getExternalFilesDir(null)
                ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        return File(ctx.filesDir, "mycache")
    }

    fun getUri(ctx: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = ctx.getString(R.string.fileprovider)
            FileProvider.getUriForFile(ctx, authority, file)
        } else {
            Uri.fromFile(file)
        }
    }
}
