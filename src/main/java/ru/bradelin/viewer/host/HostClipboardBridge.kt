/*
 * Keeps the device clipboard in step with one host session and one focused viewer session. When
 * the local clip changes, the listener reads it off the main thread and sends it to each engine
 * that is still attached under the same clipboard session id. receive writes an incoming packet to
 * the local clipboard, tagged with originKey so the listener skips it, and may relay it to the
 * other engine. A shared revision counter is bumped on every engine change and every incoming
 * packet so that stale asynchronous work gets dropped. initialize must run before setForwarding,
 * and refresh does nothing until it has.
 */
package ru.bradelin.viewer.host

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PersistableBundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bradelin.viewer.session.ClipboardPacket
import ru.bradelin.viewer.session.HostSessionEngine
import ru.bradelin.viewer.session.SessionEngine

object HostClipboardBridge {
    private const val FORWARDING = "clipboard_forwarding"
    private lateinit var ctx: Context
    private lateinit var manager: ClipboardManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var host: HostSessionEngine? = null
    private var viewer: SessionEngine? = null
    private var job: Job? = null
    /**
     * Each launched job keeps the value it incremented to and gives up if the counter has moved
     * on, so a newer clip or an engine swap cancels pending writes and sends.
     */
    private var revision = 0L
    // Marks clips placed by this bridge so they are not echoed back to the remote side.
    private val originKey = UUID.randomUUID().toString()
    private var listening = false
    /**
     * Held weakly so a discarded viewer is not kept alive; focus compares against it to tell a
     * returning viewer from a new one.
     */
    private var pausedViewer = WeakReference<SessionEngine>(null)
    var forwardingEnabled by mutableStateOf(true); private set
    /**
     * Together with observedTimestamp, this records the last clip seen while a viewer was live and
     * that viewer's session id; -1 means unknown and blocks the catch-up forward in focus.
     */
    private var observedSession: String? = ""
    private var observedTimestamp = -1L

    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        val fresh = runCatching { manager.primaryClip }.getOrNull()
        // The timestamp is recorded even for clips this bridge wrote itself, so a later refocus
        // does not see them as newer.
        if (fresh != null && viewer?.isRemoteLive() == true) {
            observedTimestamp = fresh.description.timestamp
            observedSession = viewer?.clipboardSessionId().orEmpty()
        }
        if (fresh == null || fresh.itemCount <= 0 || fresh.description.extras?.getBoolean(originKey) == true) return@OnPrimaryClipChangedListener
        val number = ++revision
        val hostTarget = host
        // Session ids are captured now; if an engine is replaced or gets a new id before the read
        // finishes, it is not sent the packet.
        val hostSessionAtCopy = hostTarget?.clipboardSessionId()
        val viewerTarget = viewer
        val viewerSessionAtCopy = viewerTarget?.clipboardSessionId()
        // Only the newest clip is read and sent; a slower earlier read is abandoned.
        job?.cancel()
        job = scope.launch {
            val packet = withContext(Dispatchers.IO) { runCatching { readLocal(fresh) }.getOrNull() }
            if (packet != null && revision == number) {
                if (hostTarget === host && !hostSessionAtCopy.isNullOrEmpty() && hostTarget?.clipboardSessionId() == hostSessionAtCopy) hostTarget?.sendClipboard(packet)
                if (viewerTarget === viewer && !viewerSessionAtCopy.isNullOrEmpty() && viewerTarget?.clipboardSessionId() == viewerSessionAtCopy) viewerTarget?.sendClipboard(packet)
            }
        }
    }

    fun initialize(context: Context) {
        // Repeated calls are ignored, and only the application context is stored.
        if (::ctx.isInitialized) return
        ctx = context.applicationContext
        manager = ctx.getSystemService(ClipboardManager::class.java)
        forwardingEnabled = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(FORWARDING, true)
    }

    fun setHost(engine: HostSessionEngine?) {
        if (host !== engine) { host = engine; revision++ }
        refresh()
    }

    fun focus(engine: SessionEngine, focused: Boolean) {
        // Unfocusing an engine that is not the current viewer, or refocusing the current one,
        // changes nothing.
        if (!focused && viewer !== engine) return
        if (focused && viewer === engine) return
        if (!focused) pausedViewer = WeakReference(engine)
        viewer = if (focused) engine else null
        revision++
        refresh()
        if (focused && engine.isRemoteLive()) {
            val session = engine.clipboardSessionId()
            // This is 0 with no clip and null if the read fails. Example: paused at 1000, a copy
            // at 1500 under the same session gives 1500 > 1000, so the clip is forwarded.
            val current = runCatching { manager.primaryClipDescription?.timestamp ?: 0L }.getOrNull()
            // The clipboard changed while this viewer was paused: forward it now.
            if (pausedViewer.get() === engine && observedSession == session && observedTimestamp >= 0L && current != null && current > observedTimestamp) listener.onPrimaryClipChanged()
            observedSession = session
            observedTimestamp = current ?: -1L
        }
        if (focused) pausedViewer.clear()
    }

    fun viewerStateChanged(engine: SessionEngine) {
        if (viewer !== engine) return
        refresh()
        val session = engine.clipboardSessionId()
        // On a new session, the current clip becomes the baseline so that a clip already present
        // is not forwarded on the next refocus.
        if (engine.isRemoteLive() && observedSession != session) {
            observedSession = session
            observedTimestamp = runCatching { manager.primaryClipDescription?.timestamp ?: 0L }.getOrNull() ?: -1L
        }
    }

    fun setForwarding(enabled: Boolean) {
        forwardingEnabled = enabled
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(FORWARDING, enabled).apply()
    }

    private fun refresh() {
        if (!::manager.isInitialized) return
        val shouldListen = host != null || viewer?.isRemoteLive() == true
        // The listener is added or removed only on a transition, so it is never registered twice.
        if (shouldListen == listening) return
        if (shouldListen) manager.addPrimaryClipChangedListener(listener) else manager.removePrimaryClipChangedListener(listener)
        listening = shouldListen
    }

    private fun validImage(bytes: ByteArray): Boolean {
        // This only decodes the bounds, without allocating pixels. Unreadable data leaves the
        // width at -1 and is rejected. The area cap is 16,777,216 pixels: 8192×2048 passes and
        // 5000×4000 fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        return width > 0 && height > 0 && width.toLong() * height <= 4096L * 4096L
    }

    private fun readLocal(clip: ClipData): ByteArray? {
        val item = clip.getItemAt(0)
        // Non-empty text wins over any URI on the same item.
        item.text?.toString()?.takeIf { it.isNotEmpty() }?.let { return ClipboardPacket.text(it) }
        val uri = item.uri ?: return null
        // The image type must be stated both by the clip description and by the content resolver.
        if (uri.scheme != "content" || !clip.description.hasMimeType("image/*")) return null
        if (ctx.contentResolver.getType(uri)?.startsWith("image/") != true) return null
        val raw = ctx.contentResolver.openInputStream(uri)?.use { stream ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(16 * 1024)
            // Going over 8 MiB returns null from readLocal itself, and use still closes the
            // stream.
            while (true) { val count = stream.read(chunk); if (count <= 0) break; if (output.size() + count > 8 * 1024 * 1024) return null; output.write(chunk, 0, count) }
            output.toByteArray()
        } ?: return null
        if (!validImage(raw)) return null
        // If the raw bytes are refused as a packet, the image is re-encoded as PNG and tried once
        // more; the bitmap is recycled either way.
        ClipboardPacket.image(raw)?.let { return it }
        val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        return try { ByteArrayOutputStream().use { out -> if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) ClipboardPacket.image(out.toByteArray()) else null } } finally { bitmap.recycle() }
    }

    fun receive(packet: ClipboardPacket, fromHost: HostSessionEngine? = null, fromViewer: SessionEngine? = null) {
        // Packets from an engine without a session id are dropped.
        val session = fromHost?.clipboardSessionId() ?: fromViewer?.clipboardSessionId(); if (session.isNullOrEmpty()) return
        // This is checked again after the file write, because the sender may have been detached or
        // may have reconnected in between.
        fun matches(): Boolean = if (fromHost != null) host === fromHost && fromHost.clipboardSessionId() == session else viewer === fromViewer && fromViewer?.clipboardSessionId() == session
        scope.launch {
            if (!matches()) return@launch
            val number = ++revision
            val viewTarget = if (forwardingEnabled) viewer?.takeIf { it.isRemoteLive() } else null
            val viewerSession = viewTarget?.clipboardSessionId()
            val hostTarget = host
            val hostSession = hostTarget?.clipboardSessionId()
            val clipboard = if (!packet.image) ClipData.newPlainText("BradeLin", String(packet.data, Charsets.UTF_8)) else {
                // The image is written to the cache folder. Only the eight most recently modified
                // files are kept, and the new file is never deleted. It is shared through the
                // packageName.clipboard FileProvider authority. An invalid image or any failure
                // drops the packet.
                val uri = withContext(Dispatchers.IO) { runCatching { if (!validImage(packet.data)) return@runCatching null; val directory = File(ctx.cacheDir, "clipboard-images").apply { mkdirs() }; val file = File.createTempFile("clip-", ".png", directory); file.writeBytes(packet.data); directory.listFiles()?.sortedByDescending { it.lastModified() }?.drop(8)?.forEach { if (it != file) it.delete() }; FileProvider.getUriForFile(ctx, "${ctx.packageName}.clipboard", file) }.getOrNull() }
                    ?: return@launch
                ClipData.newUri(ctx.contentResolver, "BradeLin", uri)
            }
            // A newer packet or an engine change during the write wins, and this one is discarded.
            if (revision != number || !matches()) return@launch
            clipboard.description.extras = PersistableBundle().apply { putBoolean(originKey, true) }
            runCatching { manager.setPrimaryClip(clipboard) }
            // Relay to the other side only while both sessions are unchanged.
            if (forwardingEnabled && viewTarget != null && viewTarget === viewer && viewTarget.isRemoteLive() && viewerSession.orEmpty().isNotEmpty() && viewerSession == viewTarget.clipboardSessionId() && hostTarget != null && hostTarget === host && hostSession.orEmpty().isNotEmpty() && hostSession == hostTarget.clipboardSessionId()) {
                // A null nextHop stops the relay. A packet from the host goes on to the viewer,
                // and one from the viewer goes to the host.
                packet.nextHop()?.let { if (fromHost != null) viewTarget.sendClipboard(it) else hostTarget?.sendClipboard(it) }
            }
        }
    }
}
