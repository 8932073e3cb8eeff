package com.wt.poclite.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.wt.poclite.ui.databinding.ActivityCameraBinding

import java.io.File

import roboguice.util.Ln

/**
 * Takes the photo on devices without a camera app (Launcher.cameraIntent): a preview, and the
 * capture button saves the picture to the file named in the "WT_PHOTO_FILE_PATH" extra and returns
 * RESULT_OK, which BasePTTActivity uploads as a camera result.
 */
class CameraActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCameraBinding
    private var imageCapture: ImageCapture? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.imageCaptureButton.setOnClickListener { takePhoto() }
        startCamera()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(binding.viewFinder.surfaceProvider)
            }
            val capture = ImageCapture.Builder().build()
            try {
                val cameraProvider = cameraProviderFuture.get()
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                imageCapture = capture
            } catch (e: Exception) {
                Ln.e(e, "Camera use case binding failed")
                Toast.makeText(this, R.string.toast_nocamera, Toast.LENGTH_LONG).show()
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        val path = intent.getStringExtra("WT_PHOTO_FILE_PATH")
        if (path == null) {
            Ln.e("No photo path")
            finish()
            return
        }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(File(path)).build()
        capture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    Ln.d("Photo saved to $path")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(exception: ImageCaptureException) {
                    Ln.e(exception, "Photo capture failed")
                    finish()
                }
            })
    }
}
