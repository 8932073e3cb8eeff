/*
 * A bottom-sheet dialog that shows the VideoFileRecorder camera preview while a recording is
 * running. The preview is bound in onViewCreated and unbound in onDestroyView. The dialog closes
 * when isRecording emits false or the back key is pressed.
 */
package com.wt.poclite.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wt.poclite.service.VideoFileRecorder
import com.wt.poclite.service.launchOnEach
import com.wt.poclite.ui.databinding.VideoRecordingFragmentBinding
import roboguice.util.Ln

class VideoRecordingDialogFragment: FullyExpandedBottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Any back-key event, press or release, dismisses and is consumed. Other keys pass
        // through.
        dialog.setOnKeyListener { _, keyCode, _ ->
            Ln.d("VideoRecordingDialogFragment keyEvent $keyCode")
            // Consume the back key here and close the dialog
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            }
            else false
        }
        return dialog
    }
    private var _binding: VideoRecordingFragmentBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = VideoRecordingFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collected for the fragment's lifetime. Whenever recording stops, the dialog closes.
        VideoFileRecorder.isRecording.launchOnEach(this) { isRecording ->
            if (!isRecording) {
                dismiss()
            }
        }
        // Needs a live binding, so it runs after onCreateView.
        VideoFileRecorder.bindPreview(binding.previewView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with bindPreview, so the recorder no longer draws into the destroyed view.
        VideoFileRecorder.unbindPreview()
    }

    companion object
}
