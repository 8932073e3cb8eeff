/*
 * Records back-camera video with audio to a time-named MP4 in the app's external "videos"
 * directory, started and stopped through one toggle. The companion holds state shared by all
 * instances: the preview and the UI's PreviewView, which can be attached before or after recording
 * begins, and the `isRecording` flow that observers read. `startRecording` is asynchronous. It
 * waits on the main executor for the camera provider, binds the preview and video capture to the
 * service's lifecycle, and then starts a recording whose events play sounds, show toasts and
 * notify `DeviceCompat`. `stopRecording` ends the active recording, and the resulting Finalize
 * event gives the stop feedback.
 */
package com.wt.poclite.service

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.wt.poclite.ui.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import roboguice.util.Ln

class VideoFileRecorder(private val service: PTTService) {

    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Assigned inside the provider listener, so a stop issued before that listener has run finds
     * null.
     */
    private var recording: Recording? = null
    companion object {
        private var preview: Preview? = null
        private var previewView: PreviewView? = null
        /**
         * If a preview already exists, the surface is attached at once; otherwise the stored view
         * is attached when `startRecording` builds the preview.
         */
        fun bindPreview(previewView: PreviewView) {
            Companion.previewView = previewView
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        }

        fun unbindPreview() {
            previewView = null
            preview?.setSurfaceProvider(null)
        }
        private val _isRecording = MutableStateFlow(false)
        val isRecording = _isRecording.asStateFlow()
    }

    fun toggleRecording() {
        // The flag turns true as soon as `startRecording` returns, before the camera is bound;
        // this catch only sees synchronous errors, and a later binding failure resets the flag
        // inside the listener.
        if (!isRecording.value) {
            try {
                startRecording()
                _isRecording.value = true
            } catch (ex: Exception) {
                Ln.e("Error starting video recording: ${ex.message}")
                PTTListeners.showToast("Error starting video recording: ${ex.message}")
                service.play(R.raw.bonk_s16)
                _isRecording.value = false
            }
        } else {
            stopRecording()
            _isRecording.value = false
        }
    }

    private fun startRecording() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(service)
        cameraProviderFuture.addListener({
            // The listener runs only after the future has completed, so `get()` returns the
            // provider without waiting.
            val cameraProvider = cameraProviderFuture.get()
            preview = Preview.Builder().build()

            val qualitySelector = QualitySelector.from(Quality.HIGHEST)
            val recorder = Recorder.Builder().setQualitySelector(qualitySelector).build()
            videoCapture = VideoCapture.withOutput(recorder)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Releases use cases from any earlier recording before the new preview and capture
                // are bound to the service's lifecycle.
                cameraProvider.unbindAll()
                val camera = cameraProvider.bindToLifecycle(
                    service, cameraSelector, preview, videoCapture
                )
                // Attaches a PreviewView bound while no preview existed yet.
                previewView?.let { preview?.setSurfaceProvider(it.surfaceProvider) }
                Ln.d("Camera info: ${camera.cameraInfo}")
            } catch (ex: Exception) {
                Ln.e("Error binding camera: ${ex.message}")
                PTTListeners.showToast("Error binding camera: ${ex.message}")
                service.play(R.raw.bonk_s16)
                _isRecording.value = false
                return@addListener
            }

            // The name pattern runs down to milliseconds, so recordings started in quick
            // succession get separate files.
            val name = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
                .format(System.currentTimeMillis())
            val videoFile = File(service.getExternalFilesDir("videos"), "${name}.mp4")
            Ln.d("Recording video to file: ${videoFile.absolutePath}")
            val outputOptions = FileOutputOptions.Builder(videoFile).build()
            // Events arrive on the main executor; the chain yields null if `videoCapture` is
            // unset, leaving `recording` null.
            recording = videoCapture?.output?.prepareRecording(service, outputOptions)?.withAudioEnabled()?.start(
                ContextCompat.getMainExecutor(service)
            ) { recordEvent ->
                when (recordEvent) {
                    is VideoRecordEvent.Start -> {
                        Ln.d("Video recording started ${recordEvent.recordingStats}")
                        service.play(R.raw.record_start_s16)
                        PTTListeners.showToast(R.string.video_recording_started)
                        DeviceCompat.onVideoRecordingStartStop(true)
                    }
                    is VideoRecordEvent.Pause -> {
                        Ln.d("Video recording paused ${recordEvent.recordingStats}")
                    }
                    is VideoRecordEvent.Resume -> {
                        Ln.d("Video recording resumed ${recordEvent.recordingStats}")
                    }
                    is VideoRecordEvent.Finalize -> {
                        // `recordEvent.error` is only logged here, so the same stop sound, toast
                        // and device notification follow whatever its value.
                        Ln.d("Video recording finalized successfully ${recordEvent.error} ${recordEvent.recordingStats} ${recordEvent.outputResults.outputUri}")
                        service.play(R.raw.record_stop_s16)
                        PTTListeners.showToast(R.string.video_recording_stopped)
                        DeviceCompat.onVideoRecordingStartStop(false)
                    }
                }
            }
        }, ContextCompat.getMainExecutor(service))
    }

    private fun stopRecording() {
        // Stopping is asynchronous; the Finalize event reports the end after `recording` has
        // already been cleared.
        recording?.run { stop() }
        recording = null
    }
}
