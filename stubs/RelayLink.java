/*
 * The stand-in's own end of a relayed media session (CONTRACT.md §3-§5), used by DesktopAgent (host
 * end) and StandInViewer (viewer end): one TCP link to the relay (Hello with the ticket, HelloOk,
 * Data, Ping/Pong, Ticket), the X25519 + HKDF-SHA256 session key, and the chunked
 * ChaCha20-Poly1305 sealing and opening of media frames in the app's MediaSealer/MediaOpener
 * layout. When the relay drops the link it links again on its own until close(), the ticket's
 * expiry, or the relay refusing the Hello (the link closes before any HelloOk).
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RelayLink {
    /** What the owner hears: the peer linking or leaving (also on a lost link), and whole frames. */
    interface Handler {
        void peer(RelayLink link, boolean up);
        void frame(RelayLink link, int cls, byte[] plain);
    }

    static final int CONTROL = 0, KEY = 1, DELTA = 2;
    private static final int HELLO = 1, HELLO_OK = 2, DATA = 3, PING = 4, PONG = 5, TICKET = 6;
    private static final int VERSION = 0x02, HEADER = 18, CHUNK = 16384, WINDOW = 4096;
    /** X.509 prefix of a raw 32-byte X25519 public key. */
    private static final byte[] X25519_X509 = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00};
    private static final byte[] STOP = new byte[0];

    final String sid;
    private final byte[] key;
    private final boolean viewerSide;
    private final Handler handler;
    private volatile String ticketJson;
    private volatile boolean closed;
    volatile boolean linked, peer;
    private Socket socket;
    private LinkedBlockingQueue<byte[]> out;
    /** Sealing counter and per-class frame ids keep rising across relinks (the app's opener keeps its window). */
    private long ctr;
    private final long[] frameIds = new long[5];
    private long highest = -1;
    private final Set<Long> seen = new HashSet<>();
    private final Map<Long, byte[][]> pending = new HashMap<>();

    RelayLink(String sid, String ticketJson, boolean viewerSide, PrivateKey own, String peerPub, Handler handler) {
        this.sid = sid;
        this.ticketJson = ticketJson;
        this.viewerSide = viewerSide;
        this.handler = handler;
        this.key = sessionKey(own, peerPub, sid);
    }

    static KeyPair newPair() {
        try { return KeyPairGenerator.getInstance("X25519").generateKeyPair(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** base64url (no padding) of the raw 32-byte public key. */
    static String rawPub(PublicKey pub) {
        byte[] x509 = pub.getEncoded();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    /** key = HKDF-SHA256(X25519(own, peer), salt = sid, info = "bradelin-media-v1", 32). */
    static byte[] sessionKey(PrivateKey own, String peerPub, String sid) {
        try {
            byte[] raw = Base64.getUrlDecoder().decode(peerPub);
            byte[] x509 = Arrays.copyOf(X25519_X509, 44);
            System.arraycopy(raw, 0, x509, 12, 32);
            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(own);
            ka.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(x509)), true);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sid.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] prk = mac.doFinal(ka.generateSecret());
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update("bradelin-media-v1".getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(mac.doFinal(new byte[]{1}), 32);
        } catch (Exception e) { throw new IllegalArgumentException("bad peer key", e); }
    }

    private static byte[] nonce(int dir, long c) {
        byte[] n = new byte[12];
        n[0] = (byte) dir;
        putLe(n, 4, c, 8);
        return n;
    }

    static void putLe(byte[] b, int off, long v, int size) { for (int i = 0; i < size; i++) b[off + i] = (byte) (v >>> (8 * i)); }

    static long getLe(byte[] b, int off, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private long exp() {
        try {
            String payload = Json.str(Json.obj(ticketJson), "payload");
            String e = Json.str(Json.obj(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)), "exp");
            return e.isEmpty() ? Long.MAX_VALUE : Long.parseLong(e);
        } catch (RuntimeException e) { return Long.MAX_VALUE; }
    }

    void start(String host, int port) { new Thread(() -> run(host, port), "relay-" + sid).start(); }

    private void run(String host, int port) {
        while (!closed && System.currentTimeMillis() / 1000 < exp()) {
            boolean connected = false, hello = false;
            LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 5000);
                s.setTcpNoDelay(true);
                connected = true;
                synchronized (this) {
                    if (closed) return;
                    socket = s; out = q;
                    highest = -1; seen.clear(); pending.clear();
                }
                byte[] t = ticketJson.getBytes(StandardCharsets.UTF_8);
                byte[] h = new byte[2 + t.length];
                h[0] = HELLO; h[1] = VERSION;
                System.arraycopy(t, 0, h, 2, t.length);
                q.add(h);
                new Thread(() -> write(s, q), "relay-out-" + sid).start();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    int n = in.readInt();
                    if (n <= 0 || n > 65536) break;
                    byte[] b = new byte[n];
                    in.readFully(b);
                    if (b[0] == HELLO_OK) hello = linked = true;
                    receive(b);
                }
            } catch (IOException e) {
                // link gone: fall through
            }
            synchronized (this) { socket = null; out = null; linked = false; }
            q.add(STOP);
            if (peer) { peer = false; handler.peer(this, false); }
            if (connected && !hello) return;
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
        }
    }

    private void write(Socket s, LinkedBlockingQueue<byte[]> q) {
        try {
            OutputStream o = new BufferedOutputStream(s.getOutputStream(), 65536);
            for (byte[] b = q.take(); b != STOP; b = q.take()) {
                o.write(new byte[]{(byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length});
                o.write(b);
                if (q.isEmpty()) o.flush();
            }
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void receive(byte[] b) {
        switch (b[0]) {
            case HELLO_OK -> {
                boolean up = b.length > 1 && b[1] == 1;
                if (up != peer) { peer = up; handler.peer(this, up); }
            }
            case DATA -> open(b);
            case PING -> { byte[] p = b.clone(); p[0] = PONG; enqueue(p); }
            default -> { }
        }
    }

    private synchronized void enqueue(byte[] b) { if (out != null) out.add(b); }

    /** Fresh ticket from a heartbeat: kept for relinks and sent as a Ticket message. */
    void sendTicket(String json) {
        ticketJson = json;
        byte[] t = json.getBytes(StandardCharsets.UTF_8);
        byte[] m = new byte[1 + t.length];
        m[0] = TICKET;
        System.arraycopy(t, 0, m, 1, t.length);
        enqueue(m);
    }

    /** Seals one frame into Data packets (MediaSealer layout); false when not linked to a peer. */
    synchronized boolean send(int cls, byte[] plain) {
        if (out == null || !peer || plain.length == 0) return false;
        long frameId = ++frameIds[cls];
        int total = (plain.length + CHUNK - 1) / CHUNK;
        try {
            for (int i = 0; i < total; i++) {
                int off = i * CHUNK, len = Math.min(CHUNK, plain.length - off);
                byte[] h = new byte[HEADER];
                h[0] = DATA; h[1] = (byte) cls;
                putLe(h, 2, frameId, 4); putLe(h, 6, i, 2); putLe(h, 8, total, 2); putLe(h, 10, ++ctr, 8);
                Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce(viewerSide ? 2 : 1, ctr)));
                c.updateAAD(h);
                byte[] sealed = c.doFinal(plain, off, len);
                byte[] p = Arrays.copyOf(h, HEADER + sealed.length);
                System.arraycopy(sealed, 0, p, HEADER, sealed.length);
                out.add(p);
            }
            return true;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Opens one Data packet (MediaOpener rules: replay window, AAD header, chunk assembly). */
    private void open(byte[] b) {
        if (b.length <= HEADER + 16) return;
        int cls = b[1] & 0xFF, idx = (int) getLe(b, 6, 2), total = (int) getLe(b, 8, 2);
        long frameId = getLe(b, 2, 4), c = getLe(b, 10, 8);
        if (cls > 4 || total == 0 || idx >= total) return;
        byte[] plain;
        synchronized (this) {
            if (seen.contains(c) || (highest > c && highest - c >= WINDOW)) return;
            try {
                Cipher ci = Cipher.getInstance("ChaCha20-Poly1305");
                ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce(viewerSide ? 1 : 2, c)));
                ci.updateAAD(b, 0, HEADER);
                plain = ci.doFinal(b, HEADER, b.length - HEADER);
            } catch (Exception e) { return; }
            seen.add(c);
            highest = Math.max(highest, c);
            if (seen.size() > 8192) seen.removeIf(x -> x < highest - WINDOW);
            if (total > 1) {
                if (pending.size() > 8) pending.clear();
                long slot = ((long) cls << 32) | frameId;
                byte[][] parts = pending.computeIfAbsent(slot, k -> new byte[total][]);
                if (parts.length != total) { pending.remove(slot); return; }
                parts[idx] = plain;
                for (byte[] p : parts) if (p == null) return;
                pending.remove(slot);
                int n = 0;
                for (byte[] p : parts) n += p.length;
                plain = new byte[n];
                n = 0;
                for (byte[] p : parts) { System.arraycopy(p, 0, plain, n, p.length); n += p.length; }
            }
        }
        handler.frame(this, cls, plain);
    }

    void close() {
        Socket s;
        synchronized (this) { closed = true; s = socket; }
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }
}
