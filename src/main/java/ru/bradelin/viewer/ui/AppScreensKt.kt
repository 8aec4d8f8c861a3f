/*
 * Draws the remote host's mouse cursor over the remote screen view and provides one-line setters
 * for Compose state holders. HostCursorOverlay maps the cursor's remote coordinates through the
 * viewport, then picks a cursor shape from the supplied map. If a usable bitmap exists, it scales
 * that bitmap and its hotspot to the drawn size. Otherwise it paints a simple circular marker.
 * Each setter writes a single value into its state holder, so composables that read that holder
 * recompose.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.bradelin.viewer.R
import ru.bradelin.viewer.session.RemoteCursorShape
import ru.bradelin.viewer.session.SessionUiState

/**
 * Draws nothing when hidden, when there is no viewport, or when mapRemoteToView returns null for
 * the cursor position.
 */
@Composable
private fun HostCursorOverlay(
    viewport: RemoteViewport?,
    cursorX: Int,
    cursorY: Int,
    visible: Boolean,
    shapeId: Int,
    shapes: Map<Int, RemoteCursorShape>,
) {
    if (!visible || viewport == null) return
    val viewPos = viewport.mapRemoteToView(cursorX, cursorY) ?: return

    // Fall back to the default shape, then to any known shape.
    val shape = shapes[shapeId]
        ?: shapes[0]
        ?: shapes.values.firstOrNull()

    // Drawing a recycled Android Bitmap throws, so a recycled shape is treated like a missing one
    // and control falls through to the drawn marker.
    if (shape != null && !shape.bitmap.isRecycled) {
        val bmp = shape.bitmap
        // Scale the cursor image and its hotspot from remote pixels to drawn pixels.
        val scaleX = viewport.drawW / viewport.nativeW.coerceAtLeast(1)
        // coerceAtLeast(1) keeps the divisor non-zero while the remote size is still unknown or
        // reported as zero.
        val scaleY = viewport.drawH / viewport.nativeH.coerceAtLeast(1)
        // Example: with drawW 960 and nativeW 1920, scaleX is 0.5, so a hotspot at remote x 10
        // becomes 5 drawn pixels.
        val hotScreenX = shape.hotX * scaleX
        val hotScreenY = shape.hotY * scaleY
        // Clamped to at least one pixel so a very small scale never yields a zero-sized image.
        val targetW = (bmp.width * scaleX).coerceAtLeast(1f)
        val targetH = (bmp.height * scaleY).coerceAtLeast(1f)

        // The offset subtracts the scaled hotspot so the hotspot pixel, not the bitmap's corner,
        // lands on the mapped point. requiredSize ignores parent constraints, and FillBounds
        // stretches the image to exactly the target size, converted from pixels to dp.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = stringResource(R.string.remote_cursor_overlay),
            modifier = Modifier
                .offset { IntOffset((viewPos.x - hotScreenX).roundToInt(), (viewPos.y - hotScreenY).roundToInt()) }
                .requiredSize(
                    width = with(LocalDensity.current) { targetW.toDp() },
                    height = with(LocalDensity.current) { targetH.toDp() },
                ),
            contentScale = ContentScale.FillBounds,
        )
        // Returning here ensures the bitmap cursor and the fallback marker are never both drawn.
        return
    }

    // Fallback marker used when no shape is known or the chosen bitmap is recycled.
    Canvas(
        modifier = Modifier
            .offset { IntOffset(viewPos.x.roundToInt(), viewPos.y.roundToInt()) }
            .size(20.dp),
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The outer circle stays 2 pixels inside the canvas edge, so with a 20 dp canvas it fits
        // within the box.
        drawCircle(
            color = RemoteCursorRingColor,
            radius = size.minDimension / 2f - 2f,
            center = Offset(cx, cy),
        )
        // The centre dot has a fixed 4 pixel radius, regardless of screen density.
        drawCircle(
            color = RemoteCursorFillColor,
            radius = 4f,
            center = Offset(cx, cy),
        )
    }
}

internal fun setSessionUiState(state: MutableState<SessionUiState>, value: SessionUiState) { state.value = value }
private fun setConnectText(state: MutableState<String>, value: String) { state.value = value }
private fun setPasswordText(state: MutableState<String>, value: String) { state.value = value }
private fun setDisplayMode(state: MutableState<RemoteDisplayMode>, value: RemoteDisplayMode) { state.value = value }
/**
 * The Float, Long and Int setters write the primitive field of specialised state holders, which
 * avoids boxing. setRemoteBoxedFloat is the boxed MutableState<Float> counterpart.
 */
private fun setRemoteFloat1(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun setRemoteOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
private fun setRemoteText(state: MutableState<String>, value: String) { state.value = value }
private fun setQuality(state: MutableState<RemoteQuality>, value: RemoteQuality) { state.value = value }
private fun setRemoteLong1(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong2(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong3(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong4(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong5(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteBoxedFloat(state: MutableState<Float>, value: Float) { state.value = value }
private fun setRemoteInt1(state: MutableIntState, value: Int) { state.intValue = value }
private fun setInputMode(state: MutableState<RemoteInputMode>, value: RemoteInputMode) { state.value = value }
private fun setRemoteFloat2(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setRemoteFloat3(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setRemoteInt2(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * The top byte 0xCC is the alpha, so the colour is white at about 80 percent opacity (204 of 255).
 */
private val RemoteCursorRingColor = Color(0xCCFFFFFF)

private val RemoteCursorFillColor = Color(0xCCFFFFFF)
