/*
 * Feeds VINP InputEvent values straight into the service's perform and reads back the gestures and
 * global actions recorded by Robolectric's shadow. In the events used here, 1 and 2 press the left
 * and right buttons and 0x81 and 0x82 release them. For keys, 1 is press and 0 is release.
 */
package ru.bradelin.viewer.host

import android.accessibilityservice.AccessibilityService
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType

/** How a viewer's VINP input becomes gestures and global actions on the shared phone. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BradeLinAccessibilityServiceTest {
    /**
     * Creates and starts the service, so perform runs on an attached instance.
     */
    private val service = Robolectric.setupService(BradeLinAccessibilityService::class.java)
    /**
     * A getter, so each read sees the gestures dispatched so far.
     */
    private val gestures get() = shadowOf(service).gesturesDispatched

    private fun input(type: InputEventType, buttons: Int, x: Int = 0, y: Int = 0, vk: Int = 0) =
        service.perform(InputEvent(type, buttons, x.toShort(), y.toShort(), vk))

    /**
     * Bounds of the first stroke's path. A tap yields a zero-size rect at its point.
     */
    private fun strokeBounds(index: Int) = RectF().also { gestures[index].description().getStroke(0).path.computeBounds(it, true) }

    @Test
    fun pointerInputBecomesTapsDragsAndBack() {
        // Moves with no button held perform nothing.
        input(InputEventType.MouseMove, 0, 5, 5)
        assertEquals(0, gestures.size)
        // Press and release in place: a tap there.
        input(InputEventType.MouseButton, 1, 10, 20)
        input(InputEventType.MouseButton, 0x81, 10, 20)
        assertEquals(1, gestures.size)
        assertEquals(RectF(10f, 20f, 10f, 20f), strokeBounds(0))
        // Press, held moves, release: one drag through them.
        input(InputEventType.MouseButton, 1, 10, 20)
        input(InputEventType.MouseMove, 1, 30, 20)
        input(InputEventType.MouseMove, 1, 30, 80)
        input(InputEventType.MouseButton, 0x81, 30, 80)
        assertEquals(2, gestures.size)
        // The drag's bounds span the press at (10, 20) and the moves to x 30 and y 80.
        assertEquals(RectF(10f, 20f, 30f, 80f), strokeBounds(1))
        // A release with no press before it performs nothing; a right click is Back.
        input(InputEventType.MouseButton, 0x81, 50, 50)
        input(InputEventType.MouseButton, 2, 50, 50)
        input(InputEventType.MouseButton, 0x82, 50, 50)
        // Still 2: neither the stray release nor the right click added a gesture. The right press
        // and release together give one Back.
        assertEquals(2, gestures.size)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun keysWithAGlobalActionActOnPressOnly() {
        // 0x1B gives Back and 0x5B gives Home. Its release and 0x41 add no action.
        input(InputEventType.Key, 1, vk = 0x1B)
        input(InputEventType.Key, 0, vk = 0x1B)
        input(InputEventType.Key, 1, vk = 0x5B)
        input(InputEventType.Key, 1, vk = 0x41)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed)
    }
}
