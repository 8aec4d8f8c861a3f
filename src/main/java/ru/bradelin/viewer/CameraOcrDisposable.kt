/*
 * Releases the scanner's camera, analysis executor and text recognizer when a Compose
 * DisposableEffect ends. The Ref is shared with bindCameraOcr, which fills it once the camera
 * provider is available. dispose cancels the job first, and only then unbinds the camera, stops
 * the executor and closes the recognizer.
 */
package ru.bradelin.viewer

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import com.google.mlkit.vision.text.TextRecognizer

import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

// Освобождает камеру, поток анализа и OCR-распознаватель при уходе из композиции.
internal class CameraOcrDisposable(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService,
    private val recognizer: TextRecognizer,
    private val job: Job,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        // The Ref can still be null if binding has not yet stored a provider; the safe call skips
        // unbinding in that case.
        provider.element?.unbindAll()
        executor.shutdown()
        recognizer.close()
    }
}
