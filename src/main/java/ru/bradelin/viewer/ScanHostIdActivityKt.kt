/*
 * Binds the back camera to a lifecycle with two use cases: a preview shown in the given
 * PreviewView, and an image analyzer that passes frames to ML Kit text recognition. Non-blank
 * recognized text goes to onOcrText and failures go to onError. The provider is fetched on the IO
 * dispatcher and written into the shared Ref, so the matching disposer can later unbind it. Frames
 * are analyzed on the supplied executor, and each frame must be closed before CameraX delivers the
 * next one.
 */
package ru.bradelin.viewer

import android.content.Context
import android.util.Log
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer

import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LOG = "BradeLinScan"

private suspend fun bindCameraOcr(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    provider: Ref.ObjectRef<ProcessCameraProvider?>,
    executor: ExecutorService,
    recognizer: TextRecognizer,
    onOcrText: (String) -> Unit,
    onError: (String) -> Unit,
    ocrErrorText: String,
) {
    try {
        // The provider is stored in the Ref before any binding happens, so a dispose that runs
        // after this point can always unbind it.
        provider.element = withContext(Dispatchers.IO) { context.awaitCameraProvider() }
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so slow recognition
        // never builds a queue; this depends on every proxy being closed.
        val analyzer = ImageAnalysis.Builder()
            .setTargetResolution(Size(1280, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analyzer.setAnalyzer(executor) { imageProxy ->
            val image = imageProxy.image
            // A proxy without a media image is closed at once, because an unclosed proxy would
            // stall the analyzer.
            if (image == null) {
                imageProxy.close()
                return@setAnalyzer
            }
            val input = InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
            recognizer.process(input)
                .addOnSuccessListener { result ->
                    val text = result.text
                    if (text.isNotBlank()) {
                        onOcrText(text)
                    }
                }
                .addOnFailureListener {
                    Log.w(LOG, "ocr failed: ${it.message}")
                    // This runs once for each failed frame, so the caller may receive the same
                    // error text many times.
                    onError(ocrErrorText)
                }
                .addOnCompleteListener {
                    // Closing in the completion listener releases the frame after either success
                    // or failure, and only then can the next frame be delivered.
                    imageProxy.close()
                }
        }
        // Clearing earlier bindings first keeps a repeated call from conflicting with use cases
        // that are already bound.
        provider.element?.unbindAll()
        provider.element?.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analyzer,
        )
        Log.i(LOG, "camera bound")
    } catch (exc: Exception) {
        Log.e(LOG, "camera bind failed", exc)
        // Any exception in the steps above, including the provider lookup, is reported with the
        // same camera_error string.
        onError(context.getString(R.string.camera_error))
    }
}
