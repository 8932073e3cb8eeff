/*
 * Shows an incoming call alert as a bottom sheet: the sender, the time it is displayed, the text,
 * and an optional audio clip. newInstance packs uid and message into arguments, onCreate reads
 * them, and onViewCreated splits the message into text and an audio URL. With a URL,
 * setupPlayButton creates a MediaPlayer and enables the play button only once it is prepared.
 * Unless recording is disabled, the clip is first downloaded over OkHttp into a talkburst
 * recording and played from that file, with streaming from the URL as the fallback at each failure
 * point. The player field is shared with stopPlaying, and late callbacks compare against it to
 * skip a released player.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.format.Time
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.wt.poclite.data.ContactList
import com.wt.poclite.model.CallAlert
import com.wt.poclite.model.CallAlertModel
import com.wt.poclite.service.PTTBL
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.TalkburstRecordEntry
import com.wt.poclite.service.TalkburstRecorder
import com.wt.poclite.ui.databinding.ReceiveCallalertBinding
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import roboguice.util.Ln

class ReceiveCallAlertDialogFragment : FullyExpandedBottomSheetDialogFragment() {
  private var _binding: ReceiveCallalertBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
   */
  private val binding get() = _binding!!

  private var mCallback: Callback? = null

  lateinit var mUid: String
  private lateinit var message: String
  private lateinit var payload: CallAlertPayload

  private var player: MediaPlayer? = null
  private var fileName = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Missing arguments throw IllegalArgumentException; newInstance always puts both keys.
    mUid = requireNotNull(arguments?.getString("uid")) { "No uid" }
    message = requireNotNull(arguments?.getString("message")) { "No message" }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = ReceiveCallalertBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // setupPlayButton replaces this listener when the message carries an audio URL.
    binding.playButton.setOnClickListener {
      Ln.d("Start playing")
      startPlaying()
    }

    Ln.d("MESSAGE $message")
    payload = parseMessage(message)
    binding.messageText.text = makeCallAlertMessage(view.context, mUid, payload)
    // The stored chat font size plus 4, in sp; a preference of 12 gives 16.
    binding.messageText.textSize = (4 + PTTPrefs.getInteger(PTTPrefs.PREF_chatFontSize)).toFloat()
    binding.startLayout.requestFocus()
    // Tapping the alert reports OK to the host for this uid, then dismisses the sheet.
    binding.startLayout.setOnClickListener {
      Ln.d("Click OK")
      mCallback?.onCallAlertOK(mUid)
      dismiss()
    }

    // started create of the audio player
    setupPlayButton()
  }

  override fun onStop() {
    super.onStop()
    Ln.d("onStop")
    // Runs on every stop, including when the app goes to the background, so the model's alert is
    // cleared even if the user never tapped OK.
    mCallback?.callAlertModel?.clearAlert()
  }

  interface Callback {
    val callAlertModel: CallAlertModel?
    fun onCallAlertOK(uid: String)
  }

  private fun setupPlayButton() {
    // Without an audio URL the play button keeps its layout state and no player is made.
    val url = payload.audioUrl ?: return

    Ln.d("URL $url")
    // Stays disabled until a prepared listener below enables it.
    binding.playButton.isEnabled = false

    val request = Request.Builder().url(url).build()

    val mediaPlayer = MediaPlayer()
    player = mediaPlayer

    binding.playButton.visibility = View.VISIBLE
    // Silences the model's alert sound before playing the clip.
    binding.playButton.setOnClickListener {
      Ln.d("Click play")
      mCallback?.callAlertModel?.stopSound()
      mediaPlayer.start()
    }

    fun useNetwork() {
      // stopPlaying or startPlaying has replaced or released this player, so the late callback is
      // dropped.
      if (player !== mediaPlayer) return
      mediaPlayer.setAudioStreamType(PTTPrefs.playbackStreamType)
      mediaPlayer.setDataSource(url)
      mediaPlayer.prepareAsync()
      mediaPlayer.setOnPreparedListener {
        // The view can be destroyed before preparation finishes; the button is then gone and only
        // an error is logged.
        if (_binding == null) {
          Ln.e("ReceiveCallAlertDialogFragment is detached")
        }
        else {
          binding.playButton.isEnabled = true
        }
      }
    }

    if (PTTPrefs.isRecordingDisabled) {
      // stream directly from the URL
      useNetwork()
      return
    }

    // download the audio into a talkburst recording and play it from there
    PTTBL.okHttpClientCall(request).enqueue(object : okhttp3.Callback {
      override fun onFailure(call: Call, e: IOException) {
        Ln.e(e, "Download failed")
        useNetwork()
      }

      override fun onResponse(call: Call, response: Response) {
        // use closes the response body on every return path below.
        response.use {
          if (!response.isSuccessful) {
            useNetwork()
            return
          }

          // A detached fragment has no context, so nothing is saved or played.
          val context = context ?: return

          val meAsTarget = PTTPrefs.meAsTalkTarget
          val entry = TalkburstRecordEntry.newEntry(mUid, meAsTarget)
          val filename = entry?.openAMRFile(context, false)
          // No entry or an empty file name means there is nowhere to store the clip, so playback
          // streams from the URL.
          if (filename.isNullOrEmpty()) {
            Ln.d("No talkburst file available")
            useNetwork()
            return
          }

          // The whole body is read into memory; a null body skips the write but the opened file is
          // still played.
          val data = response.body?.bytes()
          if (data != null) {
            Ln.d("Read ${data.size} audio bytes")
            entry?.writeAMRFull(context, data)
          }

          val messageFile = File(TalkburstRecorder.storageDir(context), filename)
          // Checked again after the download, since the dialog may have been closed while it ran.
          if (player !== mediaPlayer) return

          mediaPlayer.setAudioStreamType(PTTPrefs.playbackStreamType)
          mediaPlayer.setDataSource(messageFile.absolutePath)

          mediaPlayer.prepareAsync()

          mediaPlayer.setOnPreparedListener {
            if (_binding == null) {
              Ln.e("ReceiveCallAlertDialogFragment is detached")
            }
            else {
              binding.playButton.isEnabled = true
            }
          }
        }
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Releasing first sets player to null, so any callback still pending sees a different player
    // and stops.
    stopPlaying()
    _binding = null
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    mCallback = try {
      // as? returns null instead of throwing, so a host without Callback leaves mCallback null and
      // every callback use is skipped.
      context as? Callback
    }
    catch (e: ClassCastException) {
      throw ClassCastException("$context must implement javaClass")
    }
  }

  private fun startPlaying() {
    // Releases any current player first, which also makes pending download or prepare callbacks
    // for it return early.
    stopPlaying()
    player = MediaPlayer().apply {
      try {
        setDataSource(fileName)
        prepare()
        start()
      } catch (e: IOException) {
        Ln.e(e, "prepare() failed")
      }
    }
  }

  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    Ln.d("CADEBUG onCancel")
    // Cancelling, such as a back press or a tap outside, clears the alert and releases the player.
    mCallback?.callAlertModel?.clearAlert()
    stopPlaying()
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    Ln.d("CADEBUG onDismiss")
  }

  private fun stopPlaying() {
    player?.release()
    player = null
  }

  companion object {
    fun newInstance(ca: CallAlert): ReceiveCallAlertDialogFragment {
      return ReceiveCallAlertDialogFragment().apply {
        arguments = Bundle().apply {
          putString("uid", ca.uid)
          putString("message", ca.message)
        }
      }
    }

    /**
     * True only when arguments exist and both uid and message match the alert; a fragment without
     * arguments gives false.
     */
    fun argumentsEqual(fragment: Fragment, ca: CallAlert): Boolean {
      val args = fragment.arguments
      return args != null &&
        args.getString("uid") == ca.uid &&
        args.getString("message") == ca.message
    }

    /**
     * A blank message gives empty text and no URL. When the marker is followed by http, the
     * message splits at the first marker: "Hi WT_AUDIO_FILE http…" gives text "Hi " and the
     * remainder, trimmed, as the URL.
     */
    private fun parseMessage(message: String?): CallAlertPayload {
      if (message.isNullOrBlank()) {
        return CallAlertPayload("")
      }

      if (message.contains("WT_AUDIO_FILE http")) {
        val (theMessage, url) = message.split("WT_AUDIO_FILE ", ignoreCase = false, limit = 2)
        return CallAlertPayload(theMessage, url.trim())
      }

      return CallAlertPayload(message)
    }

    private fun makeCallAlertMessage(
      context: Context, uid: String, payload: CallAlertPayload
    ): String {
      // The time is when the dialog is built, not when the alert was sent, in 24-hour form such as
      // 14:05:09.
      val time = Time().apply { setToNow() }

      val ptUser = ContactList.getOrCreateUser(context, uid)
      val timeText = time.format("%H:%M:%S")

      // Blank text leaves just the user and time lines; otherwise a blank line separates them from
      // the text.
      return if (payload.text.isBlank()) {
        "${ptUser}\n${timeText}"
      } else {
        "${ptUser}\n${timeText}\n\n${payload.text}"
      }
    }
  }
}
