/*
 * Wraps the Google Play services code scanner. init checks that the scanner module is present,
 * asks for a download when the response allows one, and stores the yes-or-no answer in a shared
 * deferred for the life of the process. scanCode runs one scan and passes any raw value to
 * NfcPoster.postCode. scanUntilCancelled repeats scanCode, plays a sound for each outcome, and
 * waits three seconds between scans until the user cancels. Neither scan function reads the init
 * result.
 */
package com.wt.poclite.service

import android.content.Context
import android.media.MediaPlayer
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.wt.poclite.ui.R
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import roboguice.util.Ln

object CodeScannerModel {

    /**
     * Completed at most once, so the first init result, true or false, is returned by every later
     * call; a false result is never re-checked.
     */
    private val completer = CompletableDeferred<Boolean>()
    private var player: MediaPlayer? = null

    /**
     * Ensure that the scanner is initialised and ready to be used.
     * @return true if the scanner is ready, false otherwise.
     */
    suspend fun init(context: Context): Boolean {
        // Bail out early if init has already been done
        if (completer.isCompleted) return completer.await()

        val moduleInstall = ModuleInstall.getClient(context)
        val client = GmsBarcodeScanning.getClient(context)
        // The listeners run as Task callbacks, not in this coroutine. Each path below must
        // complete the deferred, or the await at the end suspends forever.
        moduleInstall.areModulesAvailable(client)
            .addOnSuccessListener {
                if (it.areModulesAvailable()) {
                    Ln.i("Code scanner available")
                    completer.complete(true)
                } else {
                    Ln.i("Code scanner not available")
                    when (it.availabilityStatus) {
                        // Scanner module can be downloaded, so request its installation
                        ModuleAvailabilityResponse.AvailabilityStatus.STATUS_READY_TO_DOWNLOAD -> {
                            val moduleInstallRequest = ModuleInstallRequest.newBuilder()
                                .addApi(client)
                                .build()
                            moduleInstall.installModules(moduleInstallRequest)
                                .addOnSuccessListener { _ ->
                                    PTTListeners.showDebugToast("Scanner installed")
                                    completer.complete(true)
                                }
                                .addOnFailureListener { e ->
                                    Ln.e(e, "Scanner install failed")
                                    PTTListeners.showDebugToast(e.message ?: "Scanner install failed")
                                    completer.complete(false)
                                }
                        }
                        else -> {
                            // Any status other than ready-to-download ends init with false.
                            PTTListeners.showDebugToast("Scanner not available")
                            completer.complete(false)
                        }
                    }
                }
            }
            .addOnFailureListener { e ->
                Ln.e(e, "Scanner check failed")
                PTTListeners.showDebugToast(e.message ?: "Scanner check failed")
                completer.complete(false)
            }
        // If two calls start before a listener fires, both add listeners. Any later complete has
        // no effect, so both calls await the first value.
        return completer.await()
    }

    /**
     * Plays a one-shot clip from a raw resource and frees its MediaPlayer when playback ends.
     * player keeps only the most recent instance.
     */
    private fun playSound(context: Context, sound: Int) {
        // Play the sound provided
        val mediaPlayer = MediaPlayer.create(context, sound)
        try {
            mediaPlayer.start()
            mediaPlayer.setOnCompletionListener {
                it.release()
            }
        } catch (e: IOException) {
            Ln.e(e, "prepare() failed")
        }
        player = mediaPlayer
    }

    /**
     * Repeatedly scans for codes, in an endless loop, until cancel is triggered.
     */
    suspend fun scanUntilCancelled(context: Context) {
        PTTListeners.showToast("Scanning for codes")

        do {
            Ln.i("Scanning code")
            // A fresh deferred is needed for each round, because a deferred can be completed only
            // once. It turns the Task callbacks into a value this loop can await.
            val isCancelled = CompletableDeferred<Boolean>()
            // Only cancel ends the loop. A success or a scan error completes with false, so an
            // error leads to another try after the pause.
            scanCode(context)
                .addOnCanceledListener {
                    isCancelled.complete(true)
                    playSound(context, R.raw.talkend_s16)
                }
                .addOnSuccessListener {
                    isCancelled.complete(false)
                    playSound(context, R.raw.message_s16)
                }
                .addOnFailureListener {
                    isCancelled.complete(false)
                    playSound(context, R.raw.error_s16)
                }
            // If we're not cancelled, delay a bit before we scan again
            if (!isCancelled.await()) {
                Ln.i("Waiting 3s before scanning again")
                delay(3000)
            } else {
                break
            }
        } while (true)
    }

    /**
     * Scans for a single code.
     * @return a Task that returns the scanned code.
     */
    fun scanCode(context: Context): Task<Barcode> {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_ALL_FORMATS)
            .enableAutoZoom()
            .build()
        val codeScanner = GmsBarcodeScanning.getClient(context, options)
        // startScan's Task gets these listeners and is returned, so callers such as
        // scanUntilCancelled add theirs to the same scan.
        return codeScanner.startScan()
            .addOnSuccessListener {
                Ln.i("Scanned code: ${it.rawValue}")
                // A barcode without a raw value is only logged and is not posted.
                val v = it.rawValue ?: return@addOnSuccessListener
                NfcPoster.postCode(v)
            }
            .addOnFailureListener {
                Ln.e(it, "Failed to scan code")
                PTTListeners.showToast(it.message ?: "Failed to scan code")
            }
            .addOnCanceledListener {
                Ln.i("Scan cancelled")
            }
            .addOnCompleteListener {
                Ln.i("Scan complete")
            }

    }
}
