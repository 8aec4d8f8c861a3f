/*
 * Checks the session menu across two MainActivity windows under Robolectric: the first window's
 * menu asks for a new MainActivity with multiple-task and new-document flags, the test builds that
 * activity itself and registers one shadow app task per window, so a menu choice can be seen as a
 * move to the front. OwnTask gives each activity a task id of its own, which keeps the task map at
 * one entry per window. click and nodes search a chosen activity's own Compose semantics tree, so
 * a label that both windows show is clicked in the intended one.
 */
package ru.bradelin.viewer

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAppTask

/**
 * J8: the session menu opens a new window in its own task; each window's menu lists every window
 * by host ID (or the new-session label) with an unread dot for one that changed while unfocused,
 * and choosing it brings its task to the front.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp", shadows = [SessionWindowsTest.OwnTask::class, Vp9CodecStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionWindowsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)

    @Test
    fun newWindowIsListedWithItsHostAndUnreadDotAndComesToTheFront() {
        // Installed before any activity starts, since the second window later connects and shows
        // the remote desktop.
        Vp9CodecStandIn.install()
        steps.launch().use { scenario ->
            lateinit var first: MainActivity
            scenario.onActivity { first = it }
            click(first, steps.text(R.string.session_menu))
            // With no session yet the new-session entry must be enabled; after the second window
            // connects it is expected disabled.
            compose.onNode(hasText(steps.text(R.string.session_new)) and isEnabled()).performClick()

            val started = shadowOf(first).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_MULTIPLE_TASK != 0 && started.flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT != 0)
            // Robolectric only records the start request, so the test creates and sets up the
            // requested activity as the platform would.
            val window = Robolectric.buildActivity(MainActivity::class.java, started).setup()
            val second = window.get()
            // Keyed by the distinct task ids OwnTask hands out, so each window's shadow task can
            // be looked up afterwards.
            val tasks = listOf(first, second).associate { it.taskId to appTask(it.taskId) }
            // Registering the tasks with the ActivityManager shadow lets the app's move-to-front
            // call land on these shadows, which record it for hasMovedToFront.
            shadowOf(steps.app.getSystemService(ActivityManager::class.java)).setAppTasks(tasks.values.toList())

            // The user goes back to the first window while the second one connects to the desktop.
            window.windowFocusChanged(false)
            compose.waitForIdle()
            // Sets the host ID through the SetText semantics action of the first editable node in
            // the second window's tree.
            nodes(second).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
                .invoke(AnnotatedString(ConnectSteps.DESKTOP))
            click(second, steps.text(R.string.btn_connect))
            steps.awaitNode(hasContentDescription(steps.text(R.string.remote_desktop)))

            click(first, steps.text(R.string.session_menu))
            compose.onNode(hasText(steps.text(R.string.session_new)) and isNotEnabled()).assertExists()
            // The "● " prefix is the unread dot ahead of the second window's host ID; its entry is
            // shown in the first window's menu.
            compose.onNode(hasText("● " + ConnectSteps.DESKTOP)).performClick()
            assertTrue(shadowOf(tasks.getValue(second.taskId)).hasMovedToFront())
            // Only the chosen window's task moves; the first window's task must stay untouched.
            assertFalse(shadowOf(tasks.getValue(first.taskId)).hasMovedToFront())

            // Tearing down the second window has to end its session, which the agent reports
            // through its linked flag turning false.
            window.pause().stop().destroy()
            steps.await("the session ended") { !steps.agent()["linked"]!!.jsonPrimitive.boolean }
        }
    }

    /**
     * RecentTaskInfo carries the task id in both id and the deprecated taskId field, hence the
     * suppression.
     */
    private fun appTask(id: Int) = ShadowAppTask.newInstance().also {
        @Suppress("DEPRECATION")
        shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply { this.id = id; taskId = id })
    }

    /** Clicks the node of [activity]'s own window whose text ends with [label] (an unread dot may lead it). */
    private fun click(activity: Activity, label: String) {
        // endsWith rather than equals lets a label led by the unread dot still match; OnClick is
        // invoked directly instead of by touch.
        nodes(activity).first { node ->
            SemanticsActions.OnClick in node.config &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.endsWith(label) }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        compose.waitForIdle()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val root = composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode
        // Walks the tree level by level: each step maps a level to all its children, and ifEmpty
        // stops the sequence at the first empty level, so flatten yields the root, then depth 1,
        // then depth 2, and so on.
        return generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    /**
     * Depth-first search of the decor view for the first view that is a Compose root; null when
     * the window holds none.
     */
    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    /** Robolectric puts every activity in task 0; on a device each of these windows has a task of its own. */
    @Implements(Activity::class)
    class OwnTask : ShadowActivity() {
        /**
         * Each shadow takes the next value when created, one per activity; the counter is shared
         * by the whole test JVM, so ids are distinct but not fixed numbers.
         */
        private val task = next.incrementAndGet()

        @Implementation
        override fun getTaskId(): Int = task

        companion object {
            val next = AtomicInteger(100)
        }
    }
}
