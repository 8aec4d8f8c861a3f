/*
 * Hosts ScanHostIdFlow and returns its outcome to the caller. A found id comes back as RESULT_OK
 * with the id under EXTRA_HOST_ID, cancelling returns RESULT_CANCELED, and both finish the
 * activity.
 */
/*
 * Runs a camera text-recognition flow that reads an identifier and reports it through onDetected.
 * ScanHostIdFlow first settles the camera permission and then shows HostIdScannerScreen. That
 * screen starts CameraOcrBinding, which binds a back-camera preview and an analysis stream and
 * sends each frame's recognised text to handleOcrText. handleOcrText needs the same parsed id on
 * two frames in a row before it sets Found, and a LaunchedEffect then passes the formatted id to
 * onDetected once. ScanFinderOverlay shows the ScanMatch state as a frame colour and a moving scan
 * line.
 */
package ru.bradelin.viewer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.bradelin.viewer.ui.theme.BradeLinTheme

class ScanHostIdActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContent, so ML Kit is initialized before the flow is
        // composed.
        MlKitBootstrap.ensure(applicationContext)
        super.onCreate(savedInstanceState)
        setContent {
            BradeLinTheme {
                // Remembered per activity so the callbacks keep the same
                // identity across recompositions.
                val onResult = remember(this) {
                    { id: String ->
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra(EXTRA_HOST_ID, id),
                        )
                        finish()
                    }
                }
                val onCancel = remember(this) {
                    {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
                ScanHostIdFlow(
                    onDetected = onResult,
                    onCancel = onCancel,
                )
            }
        }
    }

    companion object {
        /**
         * Key of the intent extra that callers read the returned host id from.
         */
        const val EXTRA_HOST_ID = "host_id"
    }
}

/**
 * Tag for the scanner's log lines: OCR errors, failed recognition calls and camera binding.
 */
private const val TAG = "BradeLinScan"

@Composable
fun ScanHostIdFlow(
    onDetected: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // This is checked on every recomposition, but only the first result counts, because remember
    // below reads it once as the initial phase.
    val hasCameraPermission = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

    // When permission is already granted the flow goes straight to Scanner and no prompt appears;
    // otherwise Request makes the LaunchedEffect below open the system prompt.
    var state by remember {
        mutableStateOf(
            if (hasCameraPermission) ScanPhase.Scanner else ScanPhase.Request,
        )
    }

    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val activity = context as? ComponentActivity
        // A grant goes to Scanner. A refusal goes to Rationale only when the activity says a
        // rationale should be shown; after a permanent refusal, or when the context is not a
        // ComponentActivity, it goes to Denied.
        state = when {
            granted -> ScanPhase.Scanner
            activity != null && activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ->
                ScanPhase.Rationale
            else -> ScanPhase.Denied
        }
    }

    // Keying on state launches the prompt once for each entry into Request, so a plain
    // recomposition does not launch it again.
    LaunchedEffect(state) {
        if (state == ScanPhase.Request) {
            permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    when (state) {
        ScanPhase.Request -> {
            // System permission dialog is shown; wait for result.
        }
        // Retry calls the launcher directly without going back through Request, and the result
        // callback above picks the next phase again.
        ScanPhase.Rationale -> CameraRationaleDialog(
            onGrant = { permLauncher.launch(Manifest.permission.CAMERA) },
            onDismiss = onCancel,
        )
        ScanPhase.Denied -> CameraDeniedDialog(onDismiss = onCancel)
        ScanPhase.Scanner -> HostIdScannerScreen(onDetected = onDetected, onBack = onCancel)
    }
}

@Composable
private fun CameraRationaleDialog(onGrant: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.camera_rationale_title)) },
        text = { Text(stringResource(R.string.camera_rationale_body)) },
        confirmButton = {
            TextButton(onClick = onGrant) { Text(stringResource(R.string.camera_grant)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

@Composable
private fun CameraDeniedDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.camera_denied_title)) },
        text = { Text(stringResource(R.string.camera_denied_body)) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
        },
    )
}

@Composable
private fun HostIdScannerScreen(
    onDetected: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The string is resolved here because handleOcrText runs from recognition callbacks outside
    // composition, where stringResource cannot be called.
    val scanFoundText = stringResource(R.string.scan_found)
    // An empty value means the default hint is shown, through the ifBlank fallback further down.
    var liveHint by remember { mutableStateOf("") }
    var match by remember { mutableStateOf(ScanMatch.Searching) }
    var pendingId by remember { mutableStateOf<String?>(null) }
    // Counts consecutive frames that parse to the same candidate as lastCandidate.
    val stableHits = remember { mutableIntStateOf(0) }
    var lastCandidate by remember { mutableStateOf<String?>(null) }
    // The view is remembered so that AndroidView displays the same instance whose surfaceProvider
    // feeds the Preview, and so the DisposableEffect keyed on it does not restart.
    val previewView = remember { PreviewView(context) }
    // Shared by the detection effect and the OCR callback: it lets onDetected fire at most once
    // and stops later frames from changing state.
    val finished = remember { AtomicBoolean(false) }

    // The effect restarts whenever pendingId or match changes, but compareAndSet lets only the
    // first Found go through, and the 350 ms delay leaves the Found overlay visible before the
    // result is handed on.
    LaunchedEffect(pendingId, match) {
        val id = pendingId ?: return@LaunchedEffect
        if (match != ScanMatch.Found) return@LaunchedEffect
        if (!finished.compareAndSet(false, true)) return@LaunchedEffect
        delay(350)
        onDetected(HostId.formatDisplay(id))
    }

    // Worked case: frame 1 parses X, so lastCandidate is X, hits is 1 and match is Partial. If
    // frame 2 also parses X, hits becomes 2 and match is Found. If frame 2 parses Y, the count
    // restarts at 1 for Y. A frame that only looks like an id resets the streak.
    val handleOcrText: (String) -> Unit = { raw ->
        if (!finished.get()) {
            val parsed = HostId.parseFromText(raw)
            when {
                parsed != null -> {
                    if (parsed == lastCandidate) {
                        stableHits.intValue += 1
                    } else {
                        lastCandidate = parsed
                        stableHits.intValue = 1
                    }
                    if (stableHits.intValue >= 2) {
                        match = ScanMatch.Found
                        pendingId = parsed
                        liveHint = scanFoundText
                    } else {
                        match = ScanMatch.Partial
                    }
                }
                HostId.looksLikeHostId(raw) -> {
                    stableHits.intValue = 0
                    lastCandidate = null
                    // Found is never downgraded here; only a reset can clear a streak that has not
                    // yet reached two hits.
                    if (match != ScanMatch.Found) match = ScanMatch.Partial
                }
                else -> {
                    stableHits.intValue = 0
                    lastCandidate = null
                    if (match != ScanMatch.Found) match = ScanMatch.Searching
                }
            }
        }
    }

    // A camera error replaces the hint text and drops the overlay back to Searching.
    val handleOcrError: (String) -> Unit = { message ->
        Log.w(TAG, message)
        liveHint = message
        match = ScanMatch.Searching
    }

    // Recomposition does not rebind the camera, because the effect inside is keyed only on
    // lifecycleOwner and previewView. The callbacks it captured keep working because they write to
    // remembered state objects.
    CameraOcrBinding(
        previewView = previewView,
        lifecycleOwner = lifecycleOwner,
        onOcrText = handleOcrText,
        onError = handleOcrError,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The factory returns the remembered view instead of building a new one, so the preview
        // surface matches what CameraX draws into.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.cancel),
                    tint = Color.White,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ScanFinderOverlay(
                    match = match,
                    frameWidth = 280.dp,
                    frameHeight = 120.dp,
                )
                // The found text or an error message replaces the default hint once set; match
                // alone sets the colour.
                val hint = liveHint.ifBlank { stringResource(R.string.scan_hint) }
                val hintColor = when (match) {
                    ScanMatch.Found -> Color(0xFF4ADE80)
                    ScanMatch.Partial -> Color(0xFFFFD54F)
                    ScanMatch.Searching -> Color.White
                }
                Text(
                    text = hint,
                    color = hintColor,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            Text(
                text = stringResource(R.string.scan_subhint),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}

@Composable
private fun ScanFinderOverlay(
    match: ScanMatch,
    frameWidth: Dp,
    frameHeight: Dp,
) {
    val density = LocalDensity.current
    // Pixel sizes are needed because Canvas draws in pixels; frameWpx limits the scan line and
    // frameHpx sets its height.
    val frameWpx = with(density) { frameWidth.toPx() }
    val frameHpx = with(density) { frameHeight.toPx() }
    val transition = rememberInfiniteTransition(label = "scan-line")
    // With the 120.dp frame the line moves between 12.dp and 108.dp, taking 1600 ms each way
    // before reversing.
    val lineFrac by transition.animateFloat(
        initialValue = 0.1f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "line-frac",
    )
    val borderColor = when (match) {
        ScanMatch.Found -> Color(0xFF4ADE80)
        ScanMatch.Partial -> Color(0xFFFFD54F)
        ScanMatch.Searching -> Color.White.copy(alpha = 0.9f)
    }
    val lineColor = when (match) {
        ScanMatch.Found -> Color(0xFF86EFAC)
        ScanMatch.Partial -> Color(0xFFFFE082)
        ScanMatch.Searching -> MaterialTheme.colorScheme.primary
    }
    // The clip keeps the wide glow stroke and the Found fill inside the rounded frame.
    Box(
        modifier = Modifier
            .size(frameWidth, frameHeight)
            .clip(RoundedCornerShape(12.dp)),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRoundRect(
                color = borderColor,
                cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                style = Stroke(width = 3.dp.toPx()),
            )
            // Each pass draws the same line twice, as a thin bright core and a wide faint glow.
            // When the state is Found, the line is replaced by a translucent fill.
            if (match != ScanMatch.Found) {
                val lineY = frameHpx * lineFrac
                drawLine(
                    color = lineColor.copy(alpha = 0.95f),
                    start = Offset(8.dp.toPx(), lineY),
                    end = Offset(frameWpx - 8.dp.toPx(), lineY),
                    strokeWidth = 2.5.dp.toPx(),
                )
                drawLine(
                    color = lineColor.copy(alpha = 0.35f),
                    start = Offset(8.dp.toPx(), lineY),
                    end = Offset(frameWpx - 8.dp.toPx(), lineY),
                    strokeWidth = 10.dp.toPx(),
                )
            } else {
                drawRoundRect(
                    color = Color(0xFF4ADE80).copy(alpha = 0.18f),
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                )
            }
        }
    }
}

@Composable
private fun CameraOcrBinding(
    previewView: PreviewView,
    lifecycleOwner: LifecycleOwner,
    onOcrText: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Under Robolectric there is no camera or OCR: the stand-in hands recognised text to onOcrText.
    if (CameraOcrStandIn.active) return CameraOcrStandIn.Frames(onOcrText)
    // Resolve inside composition — stringResource() cannot be called inside DisposableEffect.
    val context = LocalContext.current
    val ocrErrorText = stringResource(R.string.scan_ocr_error)
    // The executor, recognizer and camera binding are created in this effect and released in its
    // onDispose, so they last only as long as these keys.
    DisposableEffect(lifecycleOwner, previewView) {
        // This runs before the recognizer client is created below.
        MlKitBootstrap.ensure(context.applicationContext)

        // A single thread runs analyzer calls one after another.
        val executor = Executors.newSingleThreadExecutor()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Filled by bindCameraOcr once the provider has arrived; while it is still null,
        // CameraOcrDisposable skips unbinding and cancelling the job stops the wait.
        val cameraProvider = Ref.ObjectRef<ProcessCameraProvider?>()

        // Main.immediate keeps provider handling and bindToLifecycle on the main thread, which
        // CameraX binding requires.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch {
            bindCameraOcr(context, lifecycleOwner, previewView, cameraProvider, executor, recognizer,
                onOcrText, onError, ocrErrorText)
        }

        // The coroutine is cancelled first so a pending provider wait cannot bind later. Then the
        // camera is unbound, and then the executor and recognizer are released.
        CameraOcrDisposable(cameraProvider, executor, recognizer, job)
    }
}

/**
 * Turns the provider future into a suspending call. The listener runs on the main executor after
 * the future completes, so get does not block. A failure is rethrown to the caller, where
 * bindCameraOcr catches it and reports onError.
 */
suspend fun Context.awaitCameraProvider(): ProcessCameraProvider =
    suspendCancellableCoroutine { cont ->
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(
            {
                try {
                    cont.resume(future.get())
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

/*
 * Binds the back camera to a lifecycle with two use cases: a preview shown in the given
 * PreviewView, and an image analyzer that passes frames to ML Kit text recognition. Non-blank
 * recognized text goes to onOcrText and failures go to onError. The provider is fetched on the IO
 * dispatcher and written into the shared Ref, so the matching disposer can later unbind it. Frames
 * are analyzed on the supplied executor, and each frame must be closed before CameraX delivers the
 * next one.
 */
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
                    Log.w(TAG, "ocr failed: ${it.message}")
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
        Log.i(TAG, "camera bound")
    } catch (exc: Exception) {
        Log.e(TAG, "camera bind failed", exc)
        // Any exception in the steps above, including the provider lookup, is reported with the
        // same camera_error string.
        onError(context.getString(R.string.camera_error))
    }
}
