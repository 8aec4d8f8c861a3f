/*
 * The accessibility service through which the shared phone performs a viewer's input. perform
 * takes one VINP event in screen pixels: a left press, the held moves and the release become one
 * dispatched gesture (a tap, a long press when held, or a drag along the moves), a double click two
 * taps, a wheel turn a short swipe at the pointer, a right click Back; keys become the global
 * actions the system has for them (Escape → Back, Win → Home, Apps → Recents), and typed
 * characters and Backspace edit the focused text field. The connected instance is kept in the
 * companion from onServiceConnected until unbind, so isRunning tells whether the user enabled it.
 */
package ru.bradelin.viewer.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType
import ru.bradelin.viewer.ui.MouseButtons

class BradeLinAccessibilityService : AccessibilityService() {
    // The left press being held: its points (press, then every held move) and when it began.
    private var stroke: MutableList<PointF>? = null
    private var pressedAt = 0L
    private var pointer = PointF(0f, 0f)

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun perform(event: InputEvent) {
        val at = PointF(event.x.toFloat().coerceAtLeast(0f), event.y.toFloat().coerceAtLeast(0f))
        val up = (event.buttons and MouseButtons.UP) != 0
        when (event.type) {
            InputEventType.MouseMove -> {
                pointer = at
                // Moves count toward a drag only while the left button is held.
                stroke?.takeIf { (event.buttons and MouseButtons.LEFT) != 0 && it.last() != at }?.add(at)
            }
            InputEventType.MouseButton -> when {
                (event.buttons and MouseButtons.LEFT) != 0 && !up -> { stroke = mutableListOf(at); pressedAt = SystemClock.uptimeMillis() }
                (event.buttons and MouseButtons.LEFT) != 0 -> stroke?.let { points ->
                    stroke = null
                    if (points.last() != at) points.add(at)
                    // A tap lasts at least 50 ms; a press held longer keeps its length (a long press).
                    gesture(points, (SystemClock.uptimeMillis() - pressedAt).coerceIn(50, 5_000))
                }
                (event.buttons and MouseButtons.RIGHT) != 0 && !up -> performGlobalAction(GLOBAL_ACTION_BACK)
            }
            InputEventType.MouseDoubleClick -> if ((event.buttons and MouseButtons.LEFT) != 0) {
                gesture(listOf(at), 50, repeatAfterMs = 150)
            }
            // The wheel delta rides in y (120 a notch); turning up moves the content down.
            InputEventType.MouseWheel -> {
                val distance = (event.y * 2f).coerceIn(-800f, 800f)
                gesture(listOf(pointer, PointF(pointer.x, (pointer.y + distance).coerceAtLeast(0f))), 200)
            }
            InputEventType.Key -> if (event.buttons != 0) when (event.keyVk) {
                0x1B -> performGlobalAction(GLOBAL_ACTION_BACK)
                0x5B, 0x5C -> performGlobalAction(GLOBAL_ACTION_HOME)
                0x5D -> performGlobalAction(GLOBAL_ACTION_RECENTS)
                0x08 -> editFocused { it.dropLast(1) }
            }
            InputEventType.KeyText -> if (event.buttons != 0) {
                val ch = event.scan.toChar()
                if (ch == '\n' && Build.VERSION.SDK_INT >= 30) {
                    findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                        ?.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                } else editFocused { it + ch }
            }
        }
    }

    private fun gesture(points: List<PointF>, durationMs: Long, repeatAfterMs: Long = -1): Boolean {
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        val builder = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
        if (repeatAfterMs >= 0) builder.addStroke(GestureDescription.StrokeDescription(path, durationMs + repeatAfterMs, durationMs))
        return dispatchGesture(builder.build(), null, null)
    }

    // Sets the focused editable field's text to change(its text); a field showing only its hint
    // counts as empty.
    private fun editFocused(change: (String) -> String) {
        val node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return
        val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, change(current))
        }
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    companion object {
        @Volatile private var instance: BradeLinAccessibilityService? = null

        fun isRunning(): Boolean = instance != null

        /** The connected service, or null while the user has not enabled it. */
        fun current(): BradeLinAccessibilityService? = instance
    }
}
