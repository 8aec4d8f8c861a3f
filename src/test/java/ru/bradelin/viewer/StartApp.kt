/*
 * Start harness (not a test; surefire runs it only when named): starts MainActivity under
 * Robolectric as the launcher does, runs the steps of -Dstart.actions, prints the text of every
 * window on screen and writes a screenshot.
 *   mvn -q test -Dtest=StartApp -Dbradelin.backend=http://127.0.0.1:PORT \
 *       [-Dstart.actions="tick;click:Continue;type:Host ID=VU-100200300;click:Connect;wait:3000"] \
 *       [-Dstart.png=target/start.png]
 * Steps (';'-separated): click:TEXT (a clickable node whose text or description contains TEXT),
 * tick (the first checkbox/switch), type:LABEL=VALUE or type:VALUE (a text field), back, wait:MS.
 */
package ru.bradelin.viewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Frames come only as the clock advances, so an endless animation can't keep idleFor busy.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle(500)
        for (step in System.getProperty("start.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("== $step")
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "click" -> act(find { it.clickable() && it.label().contains(arg, ignoreCase = true) }, SemanticsActions.OnClick)
                "tick" -> act(find { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }, SemanticsActions.OnClick)
                "type" -> {
                    val label = if ('=' in arg) arg.substringBefore('=') else ""
                    val node = find { SemanticsActions.SetText in it.config && it.label().contains(label, ignoreCase = true) }
                    node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.substringAfter('=')))
                }
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> settle(arg.toLong())
                else -> error("unknown step $step")
            }
            settle(300)
        }
        roots().forEachIndexed { i, root ->
            println("== window $i")
            findCompose(root)?.semanticsOwner?.rootSemanticsNode?.let { dump(it, 0) }
        }
        screenshot(File(System.getProperty("start.png", "target/start.png")))
    }

    // Lets the app's background work run in real time while the main looper keeps up.
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(WindowManagerGlobal.getInstance()) as List<View>).filter { it.isShown }
    }

    private fun findCompose(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCompose(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> = roots().mapNotNull { findCompose(it) }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
    }

    // The topmost window's match wins, so a dialog's button is found before the screen below it.
    private fun find(match: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().lastOrNull(match) ?: error("no such node on screen")

    private fun act(node: SemanticsNode, key: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        node.config[key].action?.invoke()
    }

    private fun SemanticsNode.clickable() = SemanticsActions.OnClick in config

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    private fun dump(node: SemanticsNode, depth: Int) {
        val c = node.config
        val bits = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "field=\"${it.text}\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "desc=\"$it\"" },
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { "toggle=$it" },
            c.getOrNull(SemanticsProperties.Error)?.let { "error=\"$it\"" },
            if (node.clickable()) "[click]" else null,
            if (c.getOrNull(SemanticsProperties.Disabled) != null) "[disabled]" else null,
        )
        if (bits.isNotEmpty()) println("  ".repeat(depth) + bits.joinToString(" "))
        node.children.forEach { dump(it, if (bits.isEmpty()) depth else depth + 1) }
    }

    // The activity's window, with any dialog window drawn centred over it.
    private fun screenshot(file: File) {
        val views = roots()
        val base = views.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (v in views) {
            canvas.save()
            if (v !== base) canvas.translate((base.width - v.width) / 2f, (base.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
