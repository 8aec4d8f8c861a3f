/*
 * Start harness (not a test; surefire runs it only when named): starts MainActivity under
 * Robolectric as the launcher does, on a 411x891 dp phone screen (1 px = 1 dp), runs the steps of
 * -Dstart.actions, prints what is on screen (each node with its centre @x,y in window pixels) and
 * writes a screenshot of the window the steps act on.
 *   mvn -q test -Dtest=StartApp -Dbradelin.backend=http://127.0.0.1:PORT \
 *       [-Dstart.actions="tick;click:Continue;type:Host ID=VU-100200300;click:Connect;wait:3000"] \
 *       [-Dstart.png=target/start.png]
 * Steps (';'-separated; after each the app runs 300 ms):
 *   click:TEXT    a clickable node whose text or description contains TEXT (topmost window and
 *                 enabled first; a disabled one takes no click)
 *   tick          a checkbox/switch (the topmost)      type:LABEL=VALUE or type:VALUE  a text field
 *   tap:X,Y       a finger tap at window pixels, through the activity's touch dispatch
 *   key:TEXT      hardware key presses through dispatchKeyEvent ({DEL}, {ENTER}: named keys)
 *   clip:TEXT     sets the phone's clipboard           back      the Back button
 *   grant, deny   answer the pending permission request (the camera's)
 *   consent       answers the pending screen-capture consent with OK
 *   frame:TEXT    one recognised-text frame of the camera/OCR stand-in ("\n" for a line break)
 *   window:N      act on the app's N-th window (0 = the first; new windows and the scanner are added)
 *   resume        the app goes to the background and comes back
 *   control:PATH[=JSON]  a control call to the stand-in (GET, or POST of JSON), its answer printed;
 *                 {me} is this phone's ID, {sid} the session_id of the last POST answer
 *   backend:URL   points the app at another backend (a dead port: the server is down)
 *   wait:MS       lets the app run
 *   show          prints the screen now (also done at the end): every window's text, the
 *                 notifications, the phone's clipboard, the accessibility service's gestures
 * The platform's part is played as in the job tests: the activities the app starts are started
 * (ScanHostIdActivity, a new MainActivity window in its own task) and a finished scanner hands
 * its result back; other requests wait for grant/deny/consent; HostService is started and
 * stopped; a window moved to the front becomes the one acted on; toasts are printed as they come.
 * Device stand-ins (README "Stand-ins") are always on.
 */
package ru.bradelin.viewer

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.bradelin.viewer.host.BradeLinAccessibilityService
import ru.bradelin.viewer.host.HostService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [Vp9CodecStandIn::class, SessionWindowsTest.OwnTask::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app: BradeLinApp = ApplicationProvider.getApplicationContext()

    /** An app window; [parent] and [request] when it was started for a result. */
    private class Window(val controller: ActivityController<out Activity>, val parent: Window?, val request: Intent?) {
        val activity: Activity get() = controller.get()
    }
    private val windows = mutableListOf<Window>()
    private lateinit var current: Window
    private val pending = mutableListOf<Pair<Window, Intent>>()  // requests the platform would answer
    private var service: ServiceController<HostService>? = null
    private var tasks = mapOf<Int, ActivityManager.AppTask>()
    private var toasts = 0
    private var sid = ""
    private lateinit var access: BradeLinAccessibilityService

    @Test
    fun start() {
        // Frames come only as the clock advances, so an endless animation can't keep idleFor busy.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Device stand-ins, as the job tests install them (README "Stand-ins").
        Vp9CodecStandIn.install()
        Vp9CodecStandIn.installEncoder()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        access = Robolectric.setupService(BradeLinAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(access, "onServiceConnected")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        open(Robolectric.buildActivity(MainActivity::class.java, launch).setup(), null, null)
        settle(500)
        for (step in System.getProperty("start.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("== $step")
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            val failed = runCatching { when (verb) {
                "click" -> find { it.clickable() && it.label().contains(arg, ignoreCase = true) }.let {
                    // As on a device, a disabled control takes no click.
                    if (SemanticsProperties.Disabled in it.config) println("== disabled: nothing happens") else act(it, SemanticsActions.OnClick)
                }
                "tick" -> act(find { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }, SemanticsActions.OnClick)
                "type" -> {
                    val label = if ('=' in arg) arg.substringBefore('=') else ""
                    val node = find { SemanticsActions.SetText in it.config && it.label().contains(label, ignoreCase = true) }
                    node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.substringAfter('=')))
                }
                "tap" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y) -> tap(x, y) }
                "key" -> keys(arg)
                "clip" -> app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("text", arg))
                "back" -> (current.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                "grant", "deny" -> answerPermission(verb == "grant")
                "consent" -> answer({ it.action != PERMISSIONS }, Activity.RESULT_OK, Intent())
                "frame" -> CameraOcrStandIn.frame(arg.replace("\\n", "\n"))
                "window" -> focus(windows[arg.toInt()])
                "resume" -> { current.controller.pause(); settle(300); current.controller.resume() }
                "control" -> control(arg)
                "backend" -> System.setProperty(StandIn.BACKEND, arg)
                "wait" -> settle(arg.toLong())
                "show" -> show()
                else -> error("unknown step $step")
            } }.exceptionOrNull()
            // A step that can't be done ends the steps; what is on screen is still shown.
            if (failed != null) { println("== step failed: $failed"); break }
            settle(300)
        }
        show()
        screenshot(File(System.getProperty("start.png", "target/start.png")))
    }

    /** Prints the text of every window on screen, the notifications, the phone's clipboard and the accessibility gestures. */
    private fun show() {
        roots().forEachIndexed { i, root ->
            val w = windows.indexOfFirst { it.activity.window.decorView === root }
            println("== window $i" + if (w < 0) "" else " (app window $w${if (windows[w].activity.isFinishing) ", finished" else ""})")
            findCompose(root)?.semanticsOwner?.rootSemanticsNode?.let { dump(it, 0) }
        }
        app.getSystemService(NotificationManager::class.java).activeNotifications.forEach {
            println("== notification: " + it.notification.extras.let { e -> "${e.getCharSequence(Notification.EXTRA_TITLE)}: ${e.getCharSequence(Notification.EXTRA_TEXT)}" })
        }
        app.getSystemService(ClipboardManager::class.java).primaryClip?.let { println("== phone clipboard: ${it.getItemAt(0).text}") }
        shadowOf(access).gesturesDispatched.forEach { g ->
            val at = RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }
            println("== accessibility gesture at ${at.left.toInt()},${at.top.toInt()}")
        }
    }

    // Lets the app's background work run in real time while the main looper keeps up; plays the
    // platform's part as things happen.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Nothing draws a window here, so Compose lays out (and reports sizes) only when asked, as the tests ask.
            roots().forEach { findCompose(it)?.measureAndLayoutForTest() }
            platform()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun platform() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val name = intent.component?.className
            if (name == MainActivity::class.java.name || name == ScanHostIdActivity::class.java.name) {
                println("== started ${name.substringAfterLast('.')}: app window ${windows.size}")
                @Suppress("UNCHECKED_CAST")
                open(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup(),
                    if (name == ScanHostIdActivity::class.java.name) current else null, intent)
            } else {
                println("== asks: ${intent.action ?: intent.component} ${intent.getStringArrayExtra(NAMES)?.toList() ?: ""}")
                pending += current to intent
            }
        }
        shadowOf(app).nextStartedService?.let {
            println("== HostService started")
            service = Robolectric.buildService(HostService::class.java, it).create().startCommand(0, 1)
        }
        shadowOf(app).nextStoppedService?.let { println("== HostService stopped"); service?.destroy(); service = null }
        tasks.entries.firstOrNull { shadowOf(it.value).hasMovedToFront() }?.let { (task, _) ->
            println("== moved to the front: app window ${windows.indexOfFirst { it.activity.taskId == task }}")
            focus(windows.first { it.activity.taskId == task })
        }
        val done = current
        val parent = done.parent
        if (done.activity.isFinishing && parent != null) {
            println("== finished: ${done.activity.javaClass.simpleName}")
            shadowOf(parent.activity).receiveResult(done.request!!, shadowOf(done.activity).resultCode, shadowOf(done.activity).resultIntent)
            focus(parent)
            windows -= done
            done.controller.pause().stop().destroy()
        }
    }

    private fun open(controller: ActivityController<out Activity>, parent: Window?, request: Intent?) {
        windows += Window(controller, parent, request)
        focus(windows.last())
    }

    /** Makes [w] the window acted on; each MainActivity window has its own task (OwnTask), as on a device. */
    private fun focus(w: Window) {
        if (::current.isInitialized && current !== w) current.controller.windowFocusChanged(false)
        current = w
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))  // a frame attaches a new window
        w.controller.windowFocusChanged(true)
        tasks = windows.associate { it.activity.taskId to ShadowAppTask.newInstance() }
        tasks.forEach { (id, task) ->
            @Suppress("DEPRECATION")
            shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { this.id = id; taskId = id })
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(tasks.values.toList())
    }

    private fun answer(match: (Intent) -> Boolean, code: Int, data: Intent) {
        val (w, intent) = pending.lastOrNull { match(it.second) } ?: error("nothing asked")
        pending.remove(w to intent)
        shadowOf(w.activity).receiveResult(intent, code, data)
    }

    /** The system's permission dialog: grants or refuses what the last request asked for. */
    private fun answerPermission(granted: Boolean) {
        val names = pending.last { it.second.action == PERMISSIONS }.second.getStringArrayExtra(NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        answer({ it.action == PERMISSIONS }, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result }))
    }

    private fun tap(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f })
            current.activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
    }

    /** Key presses as a hardware keyboard (device 1) sends them. */
    private fun keys(text: String) = Regex("\\{(\\w+)}|.").findAll(text).forEach { m ->
        val events = m.groups[1]?.value?.let { name ->
            val code = KeyEvent::class.java.getField("KEYCODE_$name").getInt(null)
            listOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
        } ?: KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(m.value.toCharArray()).toList()
        for (e in events) current.activity.dispatchKeyEvent(KeyEvent(e.downTime, e.eventTime, e.action, e.keyCode, 0, e.metaState, 1, 0))
    }

    private fun control(arg: String) {
        val fill = { s: String -> s.replace("{me}", TokenStore.open(app).viewerPublicId()).replace("{sid}", sid) }
        val conn = URL(System.getProperty(StandIn.BACKEND) + fill(arg.substringBefore('='))).openConnection() as HttpURLConnection
        if ('=' in arg) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(fill(arg.substringAfter('=')).toByteArray()) }
        }
        val answer = (if (conn.responseCode >= 400) conn.errorStream else conn.inputStream).use { it.readBytes().toString(Charsets.UTF_8) }
        println("== ${conn.responseCode} $answer")
        if ('=' in arg) Regex("\"session_id\"\\s*:\\s*\"([^\"]+)\"").find(answer)?.let { sid = it.groupValues[1] }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(WindowManagerGlobal.getInstance()) as List<View>).filter { it.isShown }
    }

    /** The acted-on window and the dialogs and popups over it (not the other app windows). */
    private fun screen(): List<View> {
        val others = windows.filter { it !== current }.map { it.activity.window.decorView }
        return roots().filter { it !in others }
    }

    private fun findCompose(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCompose(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> = screen().mapNotNull { findCompose(it) }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
    }

    // The topmost window's match wins, so a dialog's button is found before the screen below it;
    // an enabled match before a disabled one.
    private fun find(match: (SemanticsNode) -> Boolean): SemanticsNode = nodes().filter(match).let { all ->
        all.lastOrNull { SemanticsProperties.Disabled !in it.config } ?: all.lastOrNull() ?: error("no such node on screen")
    }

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
        if (bits.isNotEmpty()) println("  ".repeat(depth) + bits.joinToString(" ") +
            node.boundsInWindow.center.let { " @${it.x.toInt()},${it.y.toInt()}" })
        node.children.forEach { dump(it, if (bits.isEmpty()) depth else depth + 1) }
    }

    // The acted-on window, with its dialogs centred and its popups at their place over it.
    private fun screenshot(file: File) {
        val views = screen()
        val base = current.activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (v in views) {
            canvas.save()
            val lp = v.layoutParams as? WindowManager.LayoutParams
            if (v !== base && lp != null && lp.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP) canvas.translate(lp.x.toFloat(), lp.y.toFloat())
            else if (v !== base) canvas.translate((base.width - v.width) / 2f, (base.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private companion object {
        const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
