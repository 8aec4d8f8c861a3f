/*
 * One TCP link to the relay (wire contract §4) and the session key both ends agree on (§3). The
 * viewer engine and the host engine each open one per session: connect sends Hello with the
 * ticket, a reader thread hands every message body to the owner, and all writes (sealed media,
 * pings, fresh tickets) go out in order through one writer thread, so callers on any thread,
 * the main one included, never touch the socket.
 */
package ru.bradelin.viewer.session

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory
import ru.bradelin.viewer.transport.MediaClass
import ru.bradelin.viewer.transport.MediaOpener
import ru.bradelin.viewer.transport.MediaSealer
import ru.bradelin.viewer.transport.Mt
import ru.bradelin.viewer.transport.MtType
import ru.bradelin.viewer.transport.lengthPrefixFrame
import ru.bradelin.viewer.transport.mtBuildSimple
import ru.bradelin.viewer.transport.putU64Le

/** X25519 keys sent as base64url raw 32 bytes, and the HKDF-SHA256 media key of a session. */
internal object SessionKeys {
    // X.509 SubjectPublicKeyInfo head of an X25519 key; the raw 32 bytes follow it.
    private val X509_HEAD = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    fun publicB64(pair: KeyPair): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(pair.public.encoded.takeLast(32).toByteArray())

    fun deriveSessionKey(ownPrivate: PrivateKey, peerPublicB64: String, sid: String): ByteArray {
        val raw = Base64.getUrlDecoder().decode(peerPublicB64.trimEnd('='))
        val agreement = KeyAgreement.getInstance("XDH").apply { init(ownPrivate) }
        // The peer key is made by the agreement's own provider, which may not be the generator's.
        val peer = KeyFactory.getInstance("XDH", agreement.provider).generatePublic(X509EncodedKeySpec(X509_HEAD + raw))
        val shared = agreement.run { doPhase(peer, true); generateSecret() }
        // HKDF with one output block: PRK = HMAC(salt, ikm), key = HMAC(PRK, info || 0x01).
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sid.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val prk = mac.doFinal(shared)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        return mac.doFinal("bradelin-media-v1".toByteArray(Charsets.UTF_8) + 1.toByte())
    }
}

internal class RelayLink(private val socketFactory: SocketFactory?) {
    private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "relay-write").apply { isDaemon = true } }
    private val sealer = MediaSealer()
    private val opener = MediaOpener()
    private val frameIds = LongArray(MediaClass.entries.size)
    @Volatile private var heardAt = System.currentTimeMillis()
    @Volatile var closed = false
        private set

    /** Blocking: opens the TCP (TLS when [tls]) link and sends Hello with the ticket JSON. */
    fun connect(host: String, port: Int, tls: Boolean, ticketJson: String) {
        val plain = (socketFactory ?: SocketFactory.getDefault()).createSocket()
        plain.connect(InetSocketAddress(host, port), 10_000)
        plain.tcpNoDelay = true
        val s = if (tls) (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, host, port, true) else plain
        socket = s
        input = DataInputStream(BufferedInputStream(s.getInputStream()))
        output = BufferedOutputStream(s.getOutputStream())
        heardAt = System.currentTimeMillis()
        post { write(mtBuildSimple(MtType.Hello, byteArrayOf(Mt.VERSION.toByte()) + ticketJson.toByteArray(Charsets.UTF_8))) }
    }

    fun setKey(key: ByteArray, viewerSide: Boolean) {
        sealer.setKey(key, viewerSide)
        opener.setKey(key, viewerSide)
    }

    /** Seals [plain] under the next frame id of [cls] (ids count from 1 per class) and sends it. */
    fun sendMedia(cls: MediaClass, plain: ByteArray) = post { sealer.seal(cls, ++frameIds[cls.code], plain).forEach(::write) }

    fun sendTicket(ticketJson: String) = post { write(mtBuildSimple(MtType.Ticket, ticketJson.toByteArray(Charsets.UTF_8))) }

    fun ping() = post { write(mtBuildSimple(MtType.Ping, ByteArray(8).also { putU64Le(it, 0, System.nanoTime()) })) }

    /** Opens one Data body; call only from the reader thread. */
    fun open(body: ByteArray): MediaOpener.Result = opener.open(body)

    /** Milliseconds since the last message arrived. */
    fun silentMs(): Long = System.currentTimeMillis() - heardAt

    /**
     * Reads message bodies (body[0] is the MtType code) on its own thread until the link ends,
     * then closes it and calls [onClosed] once.
     */
    fun startReader(name: String, onMessage: (ByteArray) -> Unit, onClosed: () -> Unit) {
        Thread({
            try {
                while (!closed) {
                    val size = input.readInt()
                    if (size <= 0 || size > Mt.MAX_BODY) throw IOException("bad frame length $size")
                    val body = ByteArray(size).also { input.readFully(it) }
                    heardAt = System.currentTimeMillis()
                    onMessage(body)
                }
            } catch (_: Exception) {
            } finally {
                close()
                onClosed()
            }
        }, name).apply { isDaemon = true }.start()
    }

    fun close() {
        if (closed) return
        closed = true
        writer.shutdown()
        runCatching { socket?.close() }
    }

    private fun post(block: () -> Unit) {
        if (closed) return
        runCatching {
            writer.execute {
                try { block(); output.flush() } catch (_: IOException) { runCatching { socket?.close() } }
            }
        }
    }

    private fun write(body: ByteArray) = output.write(lengthPrefixFrame(body))
}
