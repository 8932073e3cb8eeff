/*
 * Receives NFC tag intents, pulls the text out of each NDEF record, posts it through NfcPoster and
 * shows the patrol server's reply. In onCreate the activity subscribes to NfcPoster.posting (shows
 * progress), PatrolModel.patrolActions (starts a picture capture) and PatrolModel.patrolData
 * (shows the result or error, speaks it and may start a wait countdown), and only then handles the
 * launching intent. Later tags arrive through onNewIntent and go through the same handleNfcIntent
 * path. messagesReceivedArray is shared by handleNfcIntent, sendMessages and updateTextViews, so
 * the resend button reposts whatever the last scan stored.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.wt.poclite.model.PatrolModel
import com.wt.poclite.service.NfcPoster
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.getValue
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.NfcactivityBinding
import kotlin.text.Charsets
import roboguice.util.Ln

class NfcActivity : BasePTTActivity() {
    /**
     * Inflated on first access, so the base class can read it.
     */
    override val binding: NfcactivityBinding by lazy { NfcactivityBinding.inflate(layoutInflater) }
    private var closeTimer: CountDownTimer? = null

    private var timer: CountDownTimer? = null
    /**
     * Takes the wait in seconds and ignores null. Any running countdown is cancelled first, so
     * only one timer ever writes to binding.waittime.
     */
    private fun startWaittimeCountdown(waittime: Long?) {
        if(waittime == null) return
        timer?.cancel()
        val countdownInterval = 1000L
        timer = object : CountDownTimer(waittime * 1000L, countdownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are shown, rounded down: 45999 ms remaining shows 45.
                binding.waittime.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                binding.waittime.text = "Please scan again"
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up the action bar.
        supportActionBar?.apply {
            setDisplayUseLogoEnabled(false)
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = "$title NFC"
        }

        binding.resendButton.setOnClickListener {
            sendMessages()
        }

        // The posting flow emits true while a post is in progress. When that happens, the previous
        // result and error are hidden so stale output is not shown next to the spinner.
        NfcPoster.posting.launchOnEach(this) {
            binding.progressBar.isInvisible = !it
            if(it) {
                binding.successResponseArea.isVisible = false
                binding.errorText.isVisible = false
            }
        }

        PatrolModel.patrolActions.launchOnEach(this) {
            Ln.d("Got action $it")
            if(it.action == "PICTURE") {
                // The target is stored before the picture intent is sent, so getTalkTarget returns
                // it while the capture is handled.
                talkTarget = TalkTarget.newTarget("${it.postedtag}@MPATROL", 6, null)
                dispatchTakePictureIntent()
            }
        }
        PatrolModel.patrolData.launchOnEach(this) {
            Ln.d("Got result $it")
            // A null result means there is nothing to show yet, so the views keep their current
            // contents.
            if(it == null) return@launchOnEach
            val tagData = NfcPoster.getNextTagData(it)
            // If the posted tag is also the next expected tag and has a waittime, that wait is
            // shown in minutes and converted to seconds for the countdown. For example, 2 minutes
            // becomes 120 seconds and then 120000 ms in the timer.
            if(tagData?.tagid == it.postedtag && tagData?.waittime != null){
                Ln.d("We're still on the same tag with a waittime: " + tagData.waittime)
                binding.resultText.text = "Wait " + tagData.waittime + " minutes"
                startWaittimeCountdown(tagData.waittime * 60)
            } else {
                binding.resultText.text = tagData?.message
                binding.waittime.text = ""
            }
            binding.errorText.text = it.error
            // For an error of "TOO_EARLY 45", remaining is 45. If the last word is not a number,
            // remaining is null, the text reads "Wait null seconds" and no countdown starts.
            if(it.error?.startsWith("TOO_EARLY ") == true) {
                // The last word of the error is the remaining wait in seconds
                val remaining = it.error.split(" ").last().toLongOrNull()
                binding.resultText.text = "Wait $remaining seconds"
                binding.errorText.isVisible = false
                binding.successResponseArea.isVisible = true
                // Reads the result aloud through the bound service. Nothing is spoken if the
                // service is not connected yet.
                mBoundService?.speakNfc(binding.resultText.text?.toString())
                startWaittimeCountdown(remaining)
            } else if(it.error.isNullOrEmpty()) {
                binding.errorText.isVisible = false
                binding.successResponseArea.isVisible = true
                mBoundService?.speakNfc(binding.resultText.text?.toString())
            } else {
                binding.errorText.isVisible = true
                binding.successResponseArea.isVisible = false
            }
        }

        handleNfcIntent(intent)

        // When the preference is set, the activity closes itself about three seconds after it is
        // created.
        val closeAfterScan = getValue(PTTPrefs.PREF_nfcCloseAfterScan)
        if(closeAfterScan) {
            closeTimer = object : CountDownTimer(3000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    // One is added so the display counts 3, 2, 1 instead of 2, 1, 0. For example,
                    // 2995 ms gives 2 + 1 = 3.
                    val currentSecond = millisUntilFinished / 1000 + 1
                    Ln.i("NFCDEBUG close in $currentSecond")
                    binding.resultText.text = "Closing: $currentSecond"
                    binding.successResponseArea.isVisible = true
                    binding.resultText.isVisible = true
                }

                override fun onFinish() {
                    Ln.i("NFCDEBUG closetimer finish")
                    this@NfcActivity.finish()
                }

            }.start()
        }
    }

    /**
     * Both timers are cancelled so that their callbacks stop touching the views after the activity
     * is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        closeTimer?.cancel()
        timer?.cancel()
    }

    // True if the received tag data should be posted once the service is connected
    private var sendMessagesWhenService = false

    // Received tag messages with the time they were received
    private val messagesReceivedArray = ArrayList<Pair<String, Long>>()

    /**
     * Handles NFC-Intents, extracts the tag messages and posts them
     *
     * @param intent the Intent to be handled
     */
    private fun handleNfcIntent(intent :Intent) {

        val isNdefDiscovered = NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action


        if (isNdefDiscovered) {
            // A tag intent without a Tag extra is logged and dropped.
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag == null) {
                Ln.e("Tag null or already processed")
                return
            }

            // Plays a sound as soon as a tag is present, before its records are read.
            mBoundService?.play(R.raw.message_s16)
            val tagString: String = tag.toString()
            val idString: String = tag.id.contentToString()
            val techList: String = tag.techList.contentToString()
            Ln.i("NFC TAG: %s ID %s TECHLIST %s DATA %s", tagString, idString, techList, intent.data)
            val rawMessages = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES)
            // Each NDEF_MESSAGES entry is cast to NdefMessage.
            val messages = rawMessages?.map { it as NdefMessage }
            if (messages != null) {
                // The list is cleared only while the service is bound. Otherwise new records are
                // added after those already stored.
                if(mBoundService != null) messagesReceivedArray.clear()
                // Get all NdefMessages
                for (ndefMessage in messages) {
                    val records = ndefMessage.records
                    // Loop through all records
                    for (record in records) {
                        // Decode the NDEF Records Payload as UTF-8
                        var recordInfo = String(record.payload, Charsets.UTF_8)
                        Ln.i("NDEF RECORD: %s", recordInfo)
                        // Skip payloads that are this app's own package name
                        if (recordInfo != packageName) {
                            // Drop the first three characters of payloads starting with 0x02
                            if (recordInfo.startsWith("\u0002") && recordInfo.length > 3) {
                                Ln.d("String starts with 0x02, skip first three bytes")
                                recordInfo = recordInfo.substring(3)
                            }
                            // Each record is stamped with the time it was read here, and that time
                            // is passed to postTag.
                            val currentTimeMillis = System.currentTimeMillis()
                            messagesReceivedArray.add(Pair(recordInfo, currentTimeMillis))
                        }
                    }
                }
                // Posts every stored record plus any manual input, then reports how many records
                // are now stored.
                sendMessages()
                Toast.makeText(this,
                    "Received " + messagesReceivedArray.size + " Message(s)",
                    Toast.LENGTH_LONG).show()
                // Update TextViews
                updateTextViews()
            } else if (intent.data != null) {
                // If intent contains URI instead of TAGs then handle it
                messagesReceivedArray.clear()
                // A URI is stored but not posted here. It is posted only by a later sendMessages
                // call, such as the resend button.
                val data = intent.dataString ?: ""
                messagesReceivedArray.add(Pair(data, System.currentTimeMillis()))
                Toast.makeText(this,
                    "Received URI",
                    Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this,
                    "Received Blank Parcel",
                    Toast.LENGTH_LONG).show()
            }
        } else if (intent.getBooleanExtra("MOCK_TAG", false)) {
            Ln.d("NFCDEBUG mock tag")
            binding.tagContent.isVisible = false
            binding.testContent.isVisible = true
            // Removing the extra means a later handling of this same Intent object will not take
            // the mock branch again.
            intent.removeExtra("MOCK_TAG")
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            Ln.i("NFCDEBUG tech discovered")
            val rawMessages = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES)
            val messages = rawMessages?.map { it as NdefMessage }
            if(messages != null) {
                // Payloads from a tech-discovered tag are only logged, not stored or posted.
                val data = messages.map { it.records.map { it.payload.toString(Charsets.UTF_8) } }
                Ln.i("NFCDEBUG tech messages: $data")
            }
            binding.tagContent.isVisible = true
            binding.tagContent.text = "ACTION_TECH_DISCOVERED"
            binding.testContent.isVisible = false
        } else {
            // Any other intent is only logged, together with its extra keys.
            val outExtras = intent.extras
            val keys = outExtras?.keySet()
            Ln.d("NFCDEBUG no tag? $intent $keys")
        }
    }
    /**
     * Posts the stored records with their receive times, in the order they were read. Manual text
     * from testContent is then posted without a time. Calling it twice posts everything twice.
     */
    private fun sendMessages() {
        Ln.d("sendMessages")
        for (message in messagesReceivedArray) {
            NfcPoster.postTag(message.first, message.second)
        }
        // Empty manual input is skipped.
        val manualInput = binding.testContent.text.toString()
        if(manualInput.isNotEmpty()) NfcPoster.postTag(manualInput)
    }
    /**
     * Updates the TextViews with the received tag messages.
     */
    private fun updateTextViews() {
        // Appends to the existing tagContent text rather than replacing it. A newline goes between
        // the entries added in one call, but not before the first.
        for (i in messagesReceivedArray.indices) {
            if (i > 0) binding.tagContent.append("\n")
            binding.tagContent.append(messagesReceivedArray[i].first)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Ln.d("onNewIntent")
        // Replacing the intent makes getIntent return the newest tag intent.
        setIntent(intent)
        handleNfcIntent(intent)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        if (sendMessagesWhenService) {
            sendMessages()
        }

    }

    private var talkTarget: TalkTarget? = null
    /**
     * Stays null until a PICTURE action arrives.
     */
    override fun getTalkTarget() = talkTarget

    companion object
}
