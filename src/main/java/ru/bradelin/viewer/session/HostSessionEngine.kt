/*
 * The host end of one accepted session on the shared phone. run derives the media key from this
 * phone's host key and the viewer's key in the ticket (SessionKeys, as the viewer does), links to
 * the relay as the host end (RelayLink, linking again when the link drops) and, once the viewer is
 * linked, announces one monitor (VMON) and streams the screen. On a device the MediaProjection is
 * mirrored into Vp9Encoder's surface (ScreenCapture); where that encoder can't start, frames are
 * read through ImageReaderCapture and encoded by TileEncoder (VTLK), or by Vp9FullEncoder (VVP9)
 * once the tile codec fails. With no projection the ViewFrameCapture stand-in draws the app's own
 * window instead. Frames go out as VFRM, a keyframe first and on every VKIK; VINP is performed
 * through BradeLinAccessibilityService, VCTL sets the bitrate, VCLP goes to HostClipboardBridge.
 * A heartbeat renews the ticket; run returns once the backend reports the session over or stop
 * is called.
 */
package ru.bradelin.viewer.session

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.security.KeyPair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bradelin.viewer.auth.ApiException
import ru.bradelin.viewer.auth.AuthClient
import ru.bradelin.viewer.host.BradeLinAccessibilityService
import ru.bradelin.viewer.host.HostClipboardBridge
import ru.bradelin.viewer.media.ImageReaderCapture
import ru.bradelin.viewer.media.ScreenCapture
import ru.bradelin.viewer.media.TileEncoder
import ru.bradelin.viewer.media.VideoWire
import ru.bradelin.viewer.media.ViewFrameCapture
import ru.bradelin.viewer.media.Vp9Encoder
import ru.bradelin.viewer.media.Vp9FullEncoder
import ru.bradelin.viewer.transport.MediaClass
import ru.bradelin.viewer.transport.MtType

class HostSessionEngine(
    private val context: Context,
    private val auth: AuthClient,
    private val hostKeys: KeyPair,
    private val accept: AuthClient.HostAcceptResponse,
    private val projection: MediaProjection?,
    private val window: WeakReference<Activity>,
    private val onStatus: (HostStatus) -> Unit,
) {
    private val sid = accept.sessionId
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private val ended = CompletableDeferred<Unit>()
    private val stopped = AtomicBoolean(false)
    private val logLines = ArrayDeque<String>()
    private var key = ByteArray(0)
    @Volatile private var link: RelayLink? = null
    @Volatile private var ticketJson = accept.ticket.toJson()
    @Volatile private var peerLinked = false
    // Screen path: the projection mirrored into the surface encoder.
    private var screen: ScreenCapture? = null
    @Volatile private var surfaceEncoder: Vp9Encoder? = null
    // Buffer path: ARGB frames, encoded one at a time on encodeThread; busy frames are skipped.
    private var reader: ImageReaderCapture? = null
    private var standIn: ViewFrameCapture? = null
    private val encodeThread = Executors.newSingleThreadExecutor { Thread(it, "host-encode").apply { isDaemon = true } }
    private val encoding = AtomicBoolean(false)
    private val wantKey = AtomicBoolean(true)
    private val frameIds = AtomicLong(0)
    private var tiles: TileEncoder? = null
    private var full: Vp9FullEncoder? = null
    private var frameSize: Pair<Int, Int>? = null
    // A still screen yields no new image, so a keyframe request re-encodes the last one.
    @Volatile private var lastFrame: Triple<IntArray, Int, Int>? = null
    @Volatile private var framesSent = 0L
    @Volatile private var inputs = 0L

    suspend fun run() = coroutineScope {
        log("session $sid accepted")
        val beat = launch { while (true) { delay(HEARTBEAT_MS); checkAlive() } }
        try {
            key = SessionKeys.deriveSessionKey(hostKeys.private, accept.ticket.ticketPayload().vpub, sid)
            linkUp()
            startCapture()
            ended.await()
        } finally {
            beat.cancel()
            stop()
        }
    }

    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        ended.complete(Unit)
        peerLinked = false
        screen?.stop(releaseProjection = false)
        surfaceEncoder?.stop()
        reader?.stop(releaseProjection = false)
        standIn?.stop()
        link?.close()
        encodeThread.execute { tiles?.reset(); full?.release() }
        encodeThread.shutdown()
        io.cancel()
        // The viewer learns from the backend that the host has left.
        CoroutineScope(Dispatchers.IO).launch { auth.endSession(sid) }
        log("stopped after $framesSent frames, $inputs inputs")
    }

    fun clipboardSessionId(): String = if (ended.isCompleted) "" else sid

    fun sendClipboard(bytes: ByteArray) { link?.sendMedia(MediaClass.Control, bytes) }

    fun sessionLogText(): String = synchronized(logLines) { logLines.joinToString("\n") }

    /** After a rotation the mirrored display and its encoder take the new size. */
    fun onScreenChanged(context: Context) {
        val capture = screen ?: return
        val metrics = context.resources.displayMetrics
        val (w, h) = metrics.widthPixels to metrics.heightPixels
        val encoder = Vp9Encoder(w and 1.inv(), h and 1.inv(), w, h, onEncoded = { _, isKey, framed -> send(isKey, framed) }, onLog = ::log)
        if (!encoder.start()) return
        capture.resize(w and 1.inv(), h and 1.inv(), metrics.densityDpi, encoder.inputSurface() ?: return)
        surfaceEncoder?.stop()
        surfaceEncoder = encoder
        sendMonitors()
    }

    private suspend fun linkUp() {
        while (!ended.isCompleted) {
            val next = RelayLink(null)
            try {
                withContext(Dispatchers.IO) { next.connect(accept.relayHost, accept.relayTcpPort, accept.relayTcpTls, ticketJson) }
                next.setKey(key, viewerSide = false)
                link = next
                next.startReader("host-relay", { onMessage(next, it) }) { onLinkClosed(next) }
                return
            } catch (e: Exception) {
                next.close()
                log("relay link failed: ${e.message}")
                delay(1_000)
            }
        }
    }

    private fun onLinkClosed(closed: RelayLink) {
        if (link !== closed || ended.isCompleted) return
        peerLinked = false
        onStatus(HostStatus.Relaying)
        io.launch { delay(500); linkUp() }
    }

    private fun onMessage(from: RelayLink, body: ByteArray) {
        when (MtType.from(body[0].toInt() and 0xFF)) {
            MtType.HelloOk -> {
                val peer = body.size > 1 && body[1].toInt() != 0
                if (peer && !peerLinked) {
                    peerLinked = true
                    log("viewer linked")
                    onStatus(HostStatus.Streaming)
                    sendMonitors()
                    requestKeyframe()
                } else if (!peer && peerLinked) {
                    peerLinked = false
                    log("viewer left")
                    onStatus(HostStatus.Relaying)
                    io.launch { checkAlive() }
                }
            }
            MtType.Data -> from.open(body).takeIf { it.complete }?.let { onPacket(it.payload) }
            else -> {}
        }
    }

    private fun onPacket(p: ByteArray) {
        when {
            VideoWire.isMagic(p, 'V', 'I', 'N', 'P') -> VideoWire.parseVinp(p)?.let { event ->
                inputs++
                main.post { BradeLinAccessibilityService.current()?.perform(event) }
            }
            VideoWire.isMagic(p, 'V', 'K', 'I', 'K') -> requestKeyframe()
            // Tradeoff 0..100 picks 500..10500 kbps; the default Medium (55) keeps 6000.
            VideoWire.isMagic(p, 'V', 'C', 'T', 'L') && p.size >= 11 -> {
                val tradeoff = p[10].toInt() and 0xFF
                surfaceEncoder?.setBitrate(500 + tradeoff * 100)
                log("encode hint tradeoff=$tradeoff")
            }
            VideoWire.isMagic(p, 'V', 'C', 'L', 'P') -> ClipboardPacket.parse(p)?.let { HostClipboardBridge.receive(it, fromHost = this) }
        }
    }

    private fun startCapture() {
        val metrics = context.resources.displayMetrics
        val (w, h) = metrics.widthPixels to metrics.heightPixels
        projection?.let { p ->
            val encoder = Vp9Encoder(w and 1.inv(), h and 1.inv(), w, h, onEncoded = { _, isKey, framed -> send(isKey, framed) }, onLog = ::log)
            val mirror = ScreenCapture(p, w and 1.inv(), h and 1.inv(), metrics.densityDpi, ::projectionStopped, ::log)
            if (encoder.start() && encoder.inputSurface()?.let(mirror::start) == true) {
                surfaceEncoder = encoder
                screen = mirror
                return
            }
            encoder.stop()
            mirror.stop(releaseProjection = false)
            val frames = ImageReaderCapture(p, w, h, metrics.densityDpi, 15, ::submit, ::projectionStopped, ::log)
            if (frames.start()) {
                reader = frames
                return
            }
            frames.stop(releaseProjection = false)
        }
        log("no screen capture: the app window stands in")
        standIn = ViewFrameCapture(window, 5, ::submit).also { it.start() }
    }

    private fun projectionStopped() {
        log("screen capture ended by the system")
        ended.complete(Unit)
    }

    private fun requestKeyframe() {
        wantKey.set(true)
        surfaceEncoder?.requestKeyframe()
        lastFrame?.let { (argb, w, h) -> submit(argb, w, h) }
    }

    private fun submit(argb: IntArray, w: Int, h: Int) {
        if (stopped.get() || !encoding.compareAndSet(false, true)) return
        val frame = argb.copyOf()
        lastFrame = Triple(frame, w, h)
        if (!peerLinked) return encoding.set(false)
        val job = Runnable {
            try {
                encode(frame, w, h)
            } catch (e: Exception) {
                log("encode failed: ${e.message}")
            } finally {
                encoding.set(false)
            }
        }
        // The executor is shut down by a stop racing this frame.
        runCatching { encodeThread.execute(job) }.onFailure { encoding.set(false) }
    }

    private fun encode(argb: IntArray, w: Int, h: Int) {
        if (frameSize != w to h) {
            tiles?.reset()
            full?.release()
            tiles = TileEncoder(w, h, w, h, ::log)
            full = null
            frameSize = w to h
            wantKey.set(true)
        }
        val keyWanted = wantKey.getAndSet(false)
        val tileEncoder = tiles ?: return
        var payload = if (tileEncoder.failed) null else tileEncoder.encode(argb, forceFull = keyWanted)
        if (payload == null && tileEncoder.failed) {
            payload = (full ?: Vp9FullEncoder(w, h, w, h, onLog = ::log).also { full = it }).encode(argb)
        }
        if (payload == null) {
            if (keyWanted) wantKey.set(true)
            return
        }
        // Every Vp9FullEncoder frame is an I-frame; a VTLK frame is key when it refreshes every tile.
        send(!VideoWire.isMagic(payload, 'V', 'T', 'L', 'K') || (payload[5].toInt() and TileEncoder.FLAG_FULL_REFRESH) != 0, payload)
    }

    private fun send(keyframe: Boolean, payload: ByteArray) {
        if (!peerLinked) return
        link?.sendMedia(if (keyframe) MediaClass.Key else MediaClass.Delta, VideoWire.buildVfrm(frameIds.incrementAndGet(), keyframe, payload))
        if (framesSent++ == 0L) log("first frame: ${String(payload, 0, 4, Charsets.ISO_8859_1)} ${payload.size} B")
    }

    // "VMON", version 1, one monitor, active 0; then index 0, width, height, primary.
    private fun sendMonitors() {
        val metrics = context.resources.displayMetrics
        val out = byteArrayOf('V'.code.toByte(), 'M'.code.toByte(), 'O'.code.toByte(), 'N'.code.toByte(), 1, 1, 0, 0, 0, 0, 0, 0, 1)
        VideoWire.writeU16Le(out, 8, metrics.widthPixels)
        VideoWire.writeU16Le(out, 10, metrics.heightPixels)
        link?.sendMedia(MediaClass.Control, out)
    }

    private suspend fun checkAlive() {
        auth.heartbeat(sid)
            .onSuccess { answer -> answer.freshTicket?.let { ticketJson = it.toJson(); link?.sendTicket(ticketJson) } }
            .onFailure {
                if ((it as? ApiException)?.code == "SESSION_ENDED") {
                    log("session ended")
                    ended.complete(Unit)
                }
            }
    }

    private fun log(tag: String, message: String) = log("$tag: $message")

    private fun log(line: String) {
        synchronized(logLines) {
            logLines.addLast(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + line)
            if (logLines.size > 300) logLines.removeFirst()
        }
    }

    private companion object {
        const val HEARTBEAT_MS = 60_000L
    }
}
