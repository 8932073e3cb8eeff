/*
 * Shows a feedback screen that collects a bug description. It writes the device log, a header of
 * account, SIM, device and build details, and the Ln history into a gzip file in the app's files
 * directory, then passes that file to MediaUploader.uploadLog. If the upload call returns false,
 * or the upload state flow later reports ERROR, mailLog offers the same file through an email
 * chooser instead. The tempFile field links send and mailLog. onCreate binds the views to the
 * phone, ICCID, upload-state and broadcast-key flows.
 */
package com.wt.poclite.ui

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.wt.poclite.fragment.ConfirmDialogFragment
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.MediaUploader
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.ui.databinding.FeedbackActivityBinding

import fi.wt.android.MyPhoneStateListener

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import roboguice.util.Ln

class FeedbackActivity : BasePTTActivity(), ConfirmDialogFragment.Callback {
    companion object {
    }

    /**
     * Inflated on first access and then reused, so the binding override below and this class
     * always touch the same view objects.
     */
    private val viewBinding: FeedbackActivityBinding by lazy { FeedbackActivityBinding.inflate(layoutInflater) }
    override val binding: FeedbackActivityBinding get() = viewBinding

    override fun getTalkTarget(): TalkTarget? = null

    /**
     * Creates the "logs" folder on each call if it is missing; an existing folder is left as it
     * is.
     */
    private fun storageDir(c: Context): File {
        val r=  File(c.filesDir, "logs")
        r.mkdirs()
        return r
    }

    /**
     * Set by send before the background job starts, and read by that job and by mailLog. It stays
     * null until the first send, so mailLog attaches nothing if it runs before send has set it.
     */
    private var tempFile: File? = null
    private fun send() {

        // The description is read here, before the work moves to the IO dispatcher.
        val b = findViewById<EditText>(R.id.bugDescription)
        val description = b.text.toString()

        // The path is the same on every send, and the stream below opens it with append false, so
        // each report overwrites the previous one.
        tempFile = File(storageDir(this), "logcat.txt.gz")

        CoroutineScope(Dispatchers.IO).launch {

            try {
                var out: GZIPOutputStream? = null
                var input: InputStream? = null
                try {
                    // With -d, logcat dumps the current buffer and exits, so the read loop below
                    // reaches end of stream. The -v time option adds timestamps to each line.
                    input =
                        BufferedInputStream(Runtime.getRuntime().exec(arrayOf("logcat", "-v", "time", "-d")).inputStream)
                    out = GZIPOutputStream(BufferedOutputStream(FileOutputStream(tempFile!!, false)))

                    // trimIndent removes the shared indentation so each key starts at column zero.
                    // The last blank line leaves a newline between the header and the first log
                    // line.
                    val info = """
                    UID: ${PTTPrefs.myUserID}
                    SERVER: ${PTTPrefs.getString(PTTPrefs.PREF_serverAddress)}
                    ICCID: ${binding.iccidValue.text}
                    PHONE: ${binding.phoneNumberValue.text}
                    MODEL: ${Build.MODEL}
                    SDK_INT: ${Build.VERSION.SDK_INT}
                    VERSION_NAME: 5.16.2
                    VERSION_CODE: 9059
                    FLAVOR: ua1
                    MESSAGE: ${description}
                    
                """.trimIndent()

                    out.write(info.toByteArray(charset = Charsets.UTF_8))

                    // read returns -1 at end of stream, and each positive count is copied as it
                    // comes. For example, a 20000-byte dump read in full buffers is copied as
                    // 8096, 8096 and 3808 bytes.
                    val buffer = ByteArray(8096)
                    while (true) {
                        val len = input.read(buffer, 0, buffer.size)
                        if (len < 0) break
                        out.write(buffer, 0, len)
                    }


                    // The separator and history are written only when the history has entries.
                    // Entries are written as they are, with nothing added between them.
                    val hist = roboguice.util.Ln.getLogHistory()
                    if (hist.isNotEmpty()) {
                        out.write(
                            ("-EXTENDED------------------------------------------------\n").toByteArray(
                                Charsets.UTF_8
                            )
                        )
                        for (h in hist) {
                            out.write(h.toByteArray(Charsets.UTF_8))
                        }
                    }

                    roboguice.util.Ln.d("Wrote to file " + tempFile.toString())
                } finally {
                    if (input != null) input.close()
                    if (out != null) out.close()
                }
            } catch (e: IOException) {
                roboguice.util.Ln.e(e, "logcat error")
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FeedbackActivity, e.localizedMessage, Toast.LENGTH_LONG).show()
                }
                return@launch
            }

            // A false result goes straight to the email fallback on the main thread. A true result
            // leaves the outcome to the logUploadState observer set up in onCreate.
            if (!MediaUploader.uploadLog(tempFile!!)) {
                withContext(Dispatchers.Main) { mailLog() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Written as a warning at startup, so device, API level and user appear in the log that
        // send captures later.
        roboguice.util.Ln.w("BUGREPORT on MODEL " + Build.MODEL + " API " + Build.VERSION.SDK_INT + " VERSION 5.16.2 USER " + PTTPrefs.myUserID )

        supportActionBar?.apply {
            setDisplayUseLogoEnabled(false)
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        binding.txtVersion.text = getString(R.string.app_name) + " 5.16.2"


        binding.sendButton.setOnClickListener { send() }

        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.HIDE_LOGO_AND_COPYRIGHT))
            binding.textCopyright.text = FlavorConfigBase.COPYRIGHT

        // On ACTION_DOWN, any ICCID other than "N/A" is copied to the clipboard and shown in a
        // toast. Every branch returns false, so the touch is never consumed and the view's normal
        // handling goes on.
        binding.iccidValue.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    val tv = v as TextView
                    roboguice.util.Ln.d("Clicked ICCID " + tv.text)
                    if (tv.text == "N/A") false
                    else {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager?
                        clipboard?.setPrimaryClip(ClipData.newPlainText("iccid", tv.text))
                        Toast.makeText(this, tv.text, Toast.LENGTH_SHORT).show()


                        false  // did not consume action
                    }

                }
                else -> false
            }
        }

        // A null or blank number is shown as "N/A". invalidateOptionsMenu makes
        // onCreateOptionsMenu run again.
        MyPhoneStateListener.phone.launchOnEach(this) {
            binding.phoneNumberValue.text = (it ?: "").ifBlank { "N/A" }
            invalidateOptionsMenu()
        }

        // Below API R, the ICCID is observed and the label numbers the slot from one, so slot 0
        // shows as "ICCID #1". From R on, both views are hidden and the text is "N/A". That makes
        // the touch handler skip copying and makes mnuSendICCID send "N/A".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            MyPhoneStateListener.iccid.launchOnEach(this) {
                binding.iccidValue.visibility = View.VISIBLE
                binding.iccidLabel.text = "ICCID #" + (MyPhoneStateListener.simSlotIndex + 1)
                binding.iccidLabel.visibility = View.VISIBLE
                roboguice.util.Ln.d("iccid: " + it)
                invalidateOptionsMenu()
                binding.iccidValue.text = (it ?: "").ifBlank { "N/A" }
            }
        }
        else {
            binding.iccidLabel.visibility = View.GONE
            binding.iccidValue.text = "N/A"
            binding.iccidValue.visibility = View.GONE
        }

        binding.installIDValue.text = "i" + PTTPrefs.getInstallationID()

        // The state is reset to null before observing, so no earlier upload result is acted on. A
        // status is handled only when contentIfNotHandled is non-null. The progress bar shows only
        // during UPLOADING; ERROR falls back to email, and UPLOAD_FINISHED shows a toast and
        // closes the screen.
        MediaUploader.logUploadState.value = null
        MediaUploader.logUploadState.launchOnEach(this) { status ->
            status?.contentIfNotHandled?.let {
                binding.progressBar.visibility = if (it == MediaUploader.UploadState.UPLOADING) View.VISIBLE else View.GONE
                if (it == MediaUploader.UploadState.ERROR) {
                    mailLog()
                } else if (it == MediaUploader.UploadState.UPLOAD_FINISHED) {
                    Toast.makeText(this, R.string.UploadDone, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }

        // Only this exact broadcast key string opens the options menu; every other key is only
        // logged.
        PTTListeners.broadcastKey.launchOnEach(this) {
            roboguice.util.Ln.d("onBroadcastKey " + it)
            if (it == "unipro.hotkey.vb.long") {
                openOptionsMenu()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.feedback, menu)
        // The ICCID item is shown only when the flavor has the ICCID_LOGIN feature.
        menu.findItem(R.id.mnuSendICCID).isVisible = FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked; go home
                finish()
            }

            // The message is the install ID and the ICCID joined by one space, for example "i<id>
            // N/A" when the ICCID is hidden. The upload runs in lifecycleScope, and the toast
            // shows the second element of the returned pair.
            R.id.mnuSendICCID -> {
                lifecycleScope.launch {
                    val infoMessage =
                        binding.installIDValue.text.toString() + " " + binding.iccidValue.text.toString()
                    val r = MediaUploader.uploadICCID(infoMessage, this@FeedbackActivity)
                    Toast.makeText(this@FeedbackActivity, r.second, Toast.LENGTH_LONG).show()
                }
            }

            // Nothing is cleared here. The dialog id "CLEARDATA" sends the user's confirmation to
            // confirmDialogConfirm.
            R.id.mnuClearApplicationUserData -> {
                ConfirmDialogFragment.Companion.newInstance(
                    getString(R.string.confirmClear),
                    "CLEARDATA",
                    true
                ).apply { show(supportFragmentManager, "CLEARDATA") }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        // Handled items return true; unknown ids return whatever the superclass returns.
        return true
    }


    /**
     * Each of the three keys opens the menu and consumes the event only when its DeviceCompat flag
     * is set and this is the first press (repeatCount 0). Held-key repeats and disabled flags fall
     * through to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Special device keys open the options menu on their first press
        when (event.keyCode) {
            KeyEvent.KEYCODE_CALL ->
                if (DeviceCompat.callKeySpecialHandling && event.repeatCount == 0) {
                    openOptionsMenu()
                    return true
                }
            KeyEvent.KEYCODE_F1 ->
                if (DeviceCompat.f1KeySpecialHandling && event.repeatCount == 0) {
                    openOptionsMenu()
                    return true
                }
            KeyEvent.KEYCODE_STEM_2 ->
                if (DeviceCompat.stem2KeySpecialHandling && event.repeatCount == 0) {
                    openOptionsMenu()
                    return true
                }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * The email uses the description as it reads when this runs. The soft keyboard is hidden
     * before the chooser opens.
     */
    private fun mailLog() {
        val text = binding.bugDescription.text.toString()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.bugDescription.windowToken, 0)

        val data = Intent(Intent.ACTION_SEND)
        data.putExtra(Intent.EXTRA_EMAIL, arrayOf(FlavorConfigBase.FEEDBACK_EMAIL))
        data.putExtra(Intent.EXTRA_SUBJECT, "[android] Feedback")
        data.type = "message/rfc822"
        data.putExtra(Intent.EXTRA_TEXT, text)
        // The file is attached only after send has set tempFile. The FileProvider URI and the
        // read-grant flag let the chosen app read a file in private storage. Assigning flags
        // replaces any flags set before.
        if (tempFile != null) {
            data.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    baseContext, getString(R.string.fileprovider),
                    tempFile!!
                )
            )
            data.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(Intent.createChooser(data, getString(R.string.SendAsEmailWith)))
    }

    /**
     * Only the "CLEARDATA" id acts. clearApplicationUserData wipes this app's data, and its
     * boolean result is logged.
     */
    override fun confirmDialogConfirm(id: String) {
        roboguice.util.Ln.d("confirmDialogConfirm " + id)
        if (id == "CLEARDATA") {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            roboguice.util.Ln.i("CLEAR RETURNED: " + am.clearApplicationUserData())
        }
    }

}
