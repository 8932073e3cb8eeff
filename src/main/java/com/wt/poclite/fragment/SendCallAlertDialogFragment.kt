/*
 * Bottom sheet for composing a call alert to the user id it was created with, from typed text and
 * an optional recorded voice clip. Holding the record button plays a talk cue, and the cue's
 * completion starts recording into a cache file. Releasing the button stops recording, shows the
 * play button and hands the clip to MediaUploader, whose shared upload flag drives the progress
 * bar. Send joins the text with the uploaded file name, passes it to the host's Callback and
 * dismisses. onAttach must run before any touch, because it sets both the callback and the clip
 * path that recording, playback and upload use.
 */
package com.wt.poclite.fragment

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.model.CallAlertModel
import com.wt.poclite.service.AudioPlayerThread
import com.wt.poclite.service.MediaUploader
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.R
import com.wt.poclite.ui.databinding.SendCallalertBinding
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import roboguice.util.Ln

class SendCallAlertDialogFragment : FullyExpandedBottomSheetDialogFragment() {

    companion object {
        /**
         * The uid goes into the arguments Bundle, so it survives re-creation; onCreate reads it
         * back under the same "uid" key.
         */
        fun newInstance(uid: String): SendCallAlertDialogFragment {
            val fragment = SendCallAlertDialogFragment()
            val args = Bundle()
            args.putString("uid", uid)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate and passed unchanged to sendCallalert.
     */
    private lateinit var mUid: String
    /**
     * Holds the upload job from the most recent release of the record button, so that job can be
     * cancelled on the next recording or on destroy.
     */
    private var uploadJob : Job? = null
    private var _binding: SendCallalertBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast when the fragment was built without newInstance.
        mUid = requireArguments().getString("uid") ?: throw IllegalAccessException("No uid")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = SendCallalertBinding.inflate(inflater, container, false)

        return binding.root
    }

    private var mCallback : Callback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A press stops any playback and starts the talk cue; recording starts only when the cue
        // finishes. A release cuts the cue short and, if a recorder exists, finishes and uploads
        // the clip.
        binding.recordButton.setOnTouchListener { v, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    Ln.d("Start recording")
                    stopPlaying()
                    playTalk()
                }
                MotionEvent.ACTION_UP -> {
                    Ln.d("Stop recording")
                    stopPlaying()
                    // recorder is still null when the button was released before the cue ended or
                    // when startRecording failed, so nothing is shown or uploaded.
                    if (recorder != null) {
                        stopRecording()
                        binding.playButton.visibility = View.VISIBLE
                        uploadAudio()
                    }
                }
            }
            // Passing the event to the button's own handler keeps its normal pressed state and
            // click handling; its result is the listener's return value.
            v.onTouchEvent(motionEvent)
        }
        binding.playButton.setOnClickListener {
            Ln.d("Start playing")
            startPlaying()
        }
        binding.sendLayout.setOnClickListener {
            Ln.d("Clicked send")

            // Example: typed "Hi" with uploaded name "abc" sends "HiWT_AUDIO_FILE abc"; no text
            // gives "WT_AUDIO_FILE abc"; no upload and blank text sends an empty string.
            val uploadedFile = MediaUploader.uploadedFile
            val textInput = binding.textField.editText?.text
            var text = ""
            if (!uploadedFile.isNullOrEmpty()) {
                text = (textInput?:"").toString() + "WT_AUDIO_FILE " + uploadedFile
            } else if (!textInput.isNullOrBlank()) {
                text = textInput.toString()
            }

            mCallback!!.sendCallalert(mUid, text)
            dismiss()
        }

        // Clears upload state left by an earlier dialog, so a stale file is not attached and the
        // progress bar starts hidden.
        MediaUploader.ongoingAudioUpload.value = false
        MediaUploader.uploadedFile = null
        MediaUploader.ongoingAudioUpload.launchOnEach(this) { ongoing ->
            Ln.d("Ongoing upload: $ongoing")
            binding.progressBar.visibility = if (ongoing) View.VISIBLE else View.INVISIBLE
        }
        // Responses are only logged here.
        mCallback?.callAlertModel?.let { model ->
            model.incomingResponse?.let { incoming ->
                incoming.launchOnEach(this) { callAlert ->
                    Ln.d("Incoming response: $callAlert")
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the binding getter throws, so no view access may happen outside
        // onCreateView..onDestroyView.
        _binding = null
    }

    interface Callback {
        fun sendCallalert(uid: String, text: String)
        val callAlertModel: CallAlertModel?
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mCallback = context as? Callback
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement SendCallAlertDialogFragment.Callback")
        }
        // The same path is reused for every recording. Deleting it means playback before a new
        // recording cannot play a clip from an earlier dialog.
        fileName = "${context.cacheDir.absolutePath}/alertclip.amr"
        File(fileName).delete()
    }

    private var recorder: MediaRecorder? = null

    private var fileName : String = ""

    /**
     * Records AMR-NB from the mic into fileName. The ok flag is needed because return@apply leaves
     * only the apply block. On failure the recorder is released and left null, and the user sees a
     * toast.
     */
    private fun startRecording() {
        var ok = false
        val tmpRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            setOutputFile(fileName)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            try {
                prepare()
                start()
                ok = true
            } catch (e: IOException) {
                Ln.e(e, "prepare() failed")
                PTTListeners.showToast(e.localizedMessage ?: e.message)
                return@apply
            } catch (e: RuntimeException) {
                Ln.e(e, "prepare/start failed")
                PTTListeners.showToast(e.localizedMessage ?: e.message)
                return@apply
            }
        }

        recorder = tmpRecorder
        if (!ok) {
            tmpRecorder.release()
            recorder = null
        }
    }

    /**
     * An exception from stop() is logged and release() still runs. recorder always ends null, even
     * when no recording was active.
     */
    private fun stopRecording() {
        recorder?.apply {
            try {
                stop()
            } catch (e: IllegalStateException) {
                Ln.e(e,"Stop error")
            } catch (e: RuntimeException) {
                Ln.e(e,"Stop error")
            }
            release()
        }
        recorder = null
    }

    private var player: MediaPlayer? = null

    /**
     * Replaces any current player. If the file is missing, the IOException is logged and the
     * player stays set but is never started.
     */
    private fun startPlaying() {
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

    /**
     * Plays the raw talk sound at the shared sound-effect gain. The completion listener links the
     * cue to startRecording. use closes the resource descriptor once prepare and start return.
     */
    private fun playTalk() {
        stopPlaying()
        player = MediaPlayer().apply {
            try {
                setOnCompletionListener {
                    startRecording()
                }
                AudioPlayerThread.sfxGainVal.let { vol ->
                    setVolume(vol, vol)
                }
                resources.openRawResourceFd(R.raw.talk_s16).use { soundFile ->
                    setDataSource(
                        soundFile.fileDescriptor,
                        soundFile.startOffset,
                        soundFile.length,
                    )
                    prepare()
                    start()
                }
            } catch (e: IOException) {
                Ln.e("talk play failed")
            }
        }

    }

    /**
     * Can be called when nothing is playing; it then only leaves player null.
     */
    private fun stopPlaying() {
        player?.release()
        player = null
    }

    /**
     * Cancelling first means a new clip never races an older upload started from this dialog.
     */
    private fun uploadAudio() {
        uploadJob?.cancel()
        uploadJob = MediaUploader.uploadAudio(fileName)
    }

    /**
     * Cancels the pending upload and frees the player and recorder when the fragment goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        uploadJob?.cancel()
        stopPlaying()
        stopRecording()
    }
}
