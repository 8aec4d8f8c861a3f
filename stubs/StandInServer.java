/*
 * StandInServer: a plain stand-in for the app's backend (accounts, device registry, connect
 * signalling, session tickets, log uploads), its TCP relay and, through DesktopAgent, the desktop
 * host agents at the far end of a session. It speaks the wire contract of CONTRACT.md beside this
 * file and nothing else, runs on 127.0.0.1 only and keeps its data under --data.
 *
 * Start: stubs/run.sh [--port P] [--data DIR]; prints "STAND-IN READY http=<port> relay=<port>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
    static final String LOOPBACK = "127.0.0.1";
    static final String STANDIN_USER = "u-standin";
    static final long ACCESS_TTL_MS = 30 * 60_000L;
    static final long TICKET_TTL_S = 300;
    static final long CONNECT_WAIT_MS = 60_000, POLL_WAIT_MS = 20_000, LOCK_MS = 60_000;

    /** A backend error: answered as {"error":code,"http_status":status}. */
    static final class ApiErr extends RuntimeException {
        final int status;
        ApiErr(int status, String code) { super(code); this.status = status; }
    }

    record User(String id, String email, String passHash, String name) {}
    record Access(String userId, long expMs) {}

    static final class Device {
        String id, publicId, name, owner, installId = "", hostPub = "", password = "";
        String policy = "app"; // app (answers through /v1/host/*), accept, password, refuse
        boolean online;
        int fails;
        long lockedUntil;
        DesktopAgent agent;
    }

    static final class Session {
        String id, viewerUser, deviceId, vpub, viewerName, viewerPublicId;
        String state = "pending"; // pending, accepted, rejected, cancelled, timeout, ended
        boolean requiresAccept, delivered;
        long created = System.currentTimeMillis();
        StandInViewer stubViewer;
    }

    final Path data;
    final SecureRandom rnd = new SecureRandom();
    final byte[] hmacKey = new byte[32];
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Access> access = new ConcurrentHashMap<>();
    final Map<String, String> refresh = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Relay relay;
    int logCount;

    StandInServer(Path data) throws IOException {
        this.data = data;
        rnd.nextBytes(hmacKey);
        Files.createDirectories(data.resolve("logs"));
        load();
        relay = new Relay(this);
        seedAgent("VU-100200300", "Stand-in desktop", "accept", "", true);
        seedAgent("VU-200300400", "Locked desktop", "password", "letmein", true);
        seedAgent("VU-300400500", "Refusing desktop", "refuse", "", true);
        seedAgent("VU-400500600", "Sleeping desktop", "accept", "", false);
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        String dataDir = "target/stand-in";
        for (int k = 0; k + 1 < args.length; k += 2) {
            if (args[k].equals("--port")) port = Integer.parseInt(args[k + 1]);
            else if (args[k].equals("--data")) dataDir = args[k + 1];
        }
        StandInServer s = new StandInServer(Paths.get(dataDir));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), port), 64);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.createContext("/", s::handle);
        http.start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(s::sweep, 1, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(s::renewTickets, 60, 60, TimeUnit.SECONDS);
        System.out.println("STAND-IN READY http=" + http.getAddress().getPort() + " relay=" + s.relay.port());
        System.out.flush();
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/stub/")) answer = control(ex.getRequestMethod(), path, Json.obj(body));
            else if (!ex.getRequestMethod().equals("POST")) throw new ApiErr(405, "METHOD_NOT_ALLOWED");
            else answer = api(path, Json.obj(body), ex.getRequestHeaders().getFirst("Authorization"));
        } catch (ApiErr e) {
            status = e.status;
            answer = Map.of("error", e.getMessage(), "http_status", e.status);
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", "BAD_REQUEST", "http_status", 400);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    Object api(String path, Map<String, Object> b, String authHeader) {
        switch (path) {
            case "/v1/auth/register": return register(Json.str(b, "email"), Json.str(b, "password"), Json.str(b, "name"));
            case "/v1/auth/login": return login(Json.str(b, "email"), Json.str(b, "password"));
            case "/v1/auth/refresh": return refreshTokens(Json.str(b, "refresh_token"));
            default: break;
        }
        String user = authorize(authHeader);
        switch (path) {
            case "/v1/devices/status": return deviceStatus(Json.str(b, "public_id"));
            case "/v1/devices/verify_password": return verifyPassword(Json.str(b, "public_id"), Json.str(b, "password"));
            case "/v1/connect": return connect(user, b);
            case "/v1/sessions/heartbeat": return heartbeat(user, Json.str(b, "session_id"));
            case "/v1/sessions/end": endSession(Json.str(b, "session_id")); return ok();
            case "/v1/logs/upload": return uploadLog(Json.str(b, "public_id"), Json.str(b, "content"));
            case "/v1/host/register":
                return hostRegister(user, Json.str(b, "public_id"), Json.str(b, "name"), Json.str(b, "install_id"), Json.str(b, "host_pub"));
            case "/v1/host/poll": return hostPoll(user, Json.str(b, "device_id"));
            case "/v1/host/accept": return hostAnswer(user, Json.str(b, "device_id"), Json.str(b, "session_id"), true);
            case "/v1/host/reject": hostAnswer(user, Json.str(b, "device_id"), Json.str(b, "session_id"), false); return ok();
            case "/v1/host/offline": synchronized (this) { ownDevice(user, Json.str(b, "device_id")).online = false; } return ok();
            default: throw new ApiErr(404, "NOT_FOUND");
        }
    }

    static Map<String, Object> ok() { return Map.of("ok", true); }

    // ---- accounts ----

    synchronized Object register(String email, String password, String name) {
        String key = email.trim().toLowerCase();
        if (key.isEmpty() || password.length() < 8) throw new ApiErr(400, "WEAK_PASSWORD");
        for (User u : users.values()) if (u.email().equals(key)) throw new ApiErr(409, "EMAIL_TAKEN");
        User u = new User("u-" + token(8), key, hash(password), name);
        users.put(u.id(), u);
        save();
        return issueTokens(u.id());
    }

    synchronized Object login(String email, String password) {
        String key = email.trim().toLowerCase();
        for (User u : users.values()) {
            if (u.email().equals(key) && u.passHash().equals(hash(password))) return issueTokens(u.id());
        }
        throw new ApiErr(401, "INVALID_CREDENTIALS");
    }

    synchronized Object refreshTokens(String token) {
        String user = refresh.remove(token);
        if (user == null) throw new ApiErr(401, "INVALID_REFRESH");
        if (!users.containsKey(user)) throw new ApiErr(401, "ACCOUNT_NOT_FOUND");
        return issueTokens(user);
    }

    Map<String, Object> issueTokens(String user) {
        String a = "at-" + token(24), r = "rt-" + token(24);
        access.put(a, new Access(user, System.currentTimeMillis() + ACCESS_TTL_MS));
        refresh.put(r, user);
        save();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", a);
        m.put("refresh_token", r);
        m.put("user_id", user);
        return m;
    }

    synchronized String authorize(String header) {
        String t = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Access a = access.get(t);
        if (a == null || a.expMs() < System.currentTimeMillis()) throw new ApiErr(401, "UNAUTHORIZED");
        if (!users.containsKey(a.userId())) throw new ApiErr(401, "ACCOUNT_NOT_FOUND");
        return a.userId();
    }

    // ---- devices ----

    void seedAgent(String publicId, String name, String policy, String password, boolean online) {
        Device d = new Device();
        d.id = "d-" + publicId.substring(3);
        d.publicId = publicId;
        d.name = name;
        d.owner = STANDIN_USER;
        d.policy = policy;
        d.password = password;
        d.online = online;
        d.agent = new DesktopAgent(publicId, name);
        d.hostPub = d.agent.hostPub();
        devices.put(d.id, d);
    }

    /** Java form of HostId.normalize: "VU-" and 9 or 12 digits, else null. */
    static String normalize(String raw) {
        String s = raw.trim().toUpperCase().replaceAll("[\\s:._]", "");
        if (s.startsWith("VU") && s.length() >= 3 && s.charAt(2) != '-') s = "VU-" + s.substring(2);
        if (s.startsWith("VU-")) s = "VU-" + s.substring(3).replace('O', '0').replace('I', '1').replace('L', '1');
        return s.matches("VU-\\d{9}|VU-\\d{12}") ? s : null;
    }

    Device byPublicId(String raw) {
        String id = normalize(raw);
        if (id == null) return null;
        for (Device d : devices.values()) if (d.publicId.equals(id)) return d;
        return null;
    }

    synchronized Object deviceStatus(String publicId) {
        Device d = byPublicId(publicId);
        if (d == null) throw new ApiErr(404, "HOST_NOT_FOUND");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("public_id", d.publicId);
        m.put("online", d.online);
        m.put("password_required", !d.password.isEmpty());
        m.put("name", d.name);
        return m;
    }

    /** True when the password is right; counts wrong ones, 5 in a row lock the host for a minute. */
    boolean checkPassword(Device d, String password) {
        long now = System.currentTimeMillis();
        if (d.lockedUntil > now) throw new ApiErr(429, "HOST_AUTH_LOCKED");
        if (d.password.isEmpty() || d.password.equals(password)) { d.fails = 0; return true; }
        if (++d.fails >= 5) {
            d.fails = 0;
            d.lockedUntil = now + LOCK_MS;
            throw new ApiErr(429, "HOST_AUTH_LOCKED");
        }
        return false;
    }

    synchronized Object verifyPassword(String publicId, String password) {
        Device d = byPublicId(publicId);
        if (d == null) throw new ApiErr(404, "HOST_NOT_FOUND");
        return Map.of("ok", checkPassword(d, password));
    }

    synchronized Object hostRegister(String user, String publicId, String name, String installId, String hostPub) {
        String pid = normalize(publicId);
        if (pid == null) throw new ApiErr(400, "INVALID_HOST_ID");
        Device d = byPublicId(pid);
        if (d != null && !d.owner.equals(user)) throw new ApiErr(409, "PUBLIC_ID_TAKEN");
        if (d == null) {
            d = new Device();
            d.id = "d-" + token(8);
            d.publicId = pid;
            d.owner = user;
            devices.put(d.id, d);
        }
        d.name = name;
        d.installId = installId;
        d.hostPub = hostPub;
        d.online = true;
        save();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", d.id);
        m.put("public_id", d.publicId);
        m.put("install_id", d.installId);
        m.put("name", d.name);
        m.put("online", true);
        return m;
    }

    Device ownDevice(String user, String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null || !d.owner.equals(user)) throw new ApiErr(404, "HOST_NOT_FOUND");
        return d;
    }

    synchronized Object hostPoll(String user, String deviceId) {
        Device d = ownDevice(user, deviceId);
        long end = System.currentTimeMillis() + POLL_WAIT_MS;
        while (true) {
            for (Session s : sessions.values()) {
                if (s.deviceId.equals(d.id) && s.state.equals("pending") && !s.delivered) {
                    s.delivered = true;
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("session_id", s.id);
                    r.put("viewer_name", s.viewerName);
                    r.put("viewer_public_id", s.viewerPublicId);
                    return Map.of("request", r);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0 || !devices.containsKey(d.id)) break;
            waitQuietly(left);
        }
        Map<String, Object> none = new LinkedHashMap<>();
        none.put("request", null);
        return none;
    }

    /** The host side's answer (app host through /v1/host/*, stand-in user through /stub/agents). */
    Object hostAnswer(String user, String deviceId, String sid, boolean accept) {
        Runnable after;
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (this) {
            Device d = ownDevice(user, deviceId);
            Session s = sessions.get(sid);
            if (s == null || !s.deviceId.equals(d.id) || !s.state.equals("pending")) throw new ApiErr(404, "SESSION_ENDED");
            if (!accept) {
                s.state = "rejected";
                notifyAll();
                return ok();
            }
            after = accept(s, true);
            m.put("session_id", s.id);
            m.put("ticket", ticket(s, "host"));
            m.put("relay_host", LOOPBACK);
            m.put("relay_tcp_port", relay.port());
            m.put("relay_tcp_tls", false);
        }
        after.run();
        return m;
    }

    /** Marks s accepted; the returned work (agents and the stand-in viewer joining) runs outside the lock. */
    Runnable accept(Session s, boolean byHand) {
        s.state = "accepted";
        s.requiresAccept = byHand;
        notifyAll();
        Device d = devices.get(s.deviceId);
        String hostTicket = Json.write(ticket(s, "host")), viewerTicket = Json.write(ticket(s, "viewer"));
        StandInViewer v = s.stubViewer;
        return () -> {
            if (d.agent != null) d.agent.join(s.id, s.vpub, hostTicket, LOOPBACK, relay.port());
            if (v != null) v.join(s.id, d.hostPub, viewerTicket, LOOPBACK, relay.port());
        };
    }

    // ---- sessions ----

    Object connect(String user, Map<String, Object> b) {
        Runnable after = () -> { };
        Session s;
        synchronized (this) {
            String pid = normalize(Json.str(b, "host_id"));
            if (pid == null) throw new ApiErr(400, "INVALID_HOST_ID");
            Device d = byPublicId(pid);
            if (d == null) throw new ApiErr(404, "HOST_NOT_FOUND");
            if (!d.online) throw new ApiErr(409, "HOST_OFFLINE");
            String password = Json.str(b, "password");
            boolean rightPassword = false;
            if (!d.password.isEmpty() && !password.isEmpty()) {
                if (!checkPassword(d, password)) throw new ApiErr(403, "BAD_HOST_PASSWORD");
                rightPassword = true;
            }
            s = newSession(user, d, Json.str(b, "eph"), Json.str(b, "viewer_name"), Json.str(b, "viewer_public_id"));
            if (rightPassword || d.policy.equals("accept")) after = accept(s, false);
            else if (d.policy.equals("refuse")) {
                s.state = "rejected";
            } else {
                long end = System.currentTimeMillis() + CONNECT_WAIT_MS;
                while (s.state.equals("pending") && System.currentTimeMillis() < end) waitQuietly(end - System.currentTimeMillis());
            }
            switch (s.state) {
                case "accepted": break;
                case "rejected": throw new ApiErr(403, "CONNECTION_REJECTED");
                case "pending": case "timeout": s.state = "timeout"; throw new ApiErr(408, "CONNECTION_TIMEOUT");
                default: throw new ApiErr(410, "CONNECTION_CANCELLED");
            }
        }
        after.run();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("session_id", s.id);
        m.put("ticket", ticket(s, "viewer"));
        m.put("relay_host", LOOPBACK);
        m.put("relay_tcp_port", relay.port());
        m.put("relay_tcp_tls", false);
        m.put("requires_accept", s.requiresAccept);
        m.put("preferred_mode", "c2s_tcp");
        return m;
    }

    Session newSession(String user, Device d, String vpub, String viewerName, String viewerPublicId) {
        Session s = new Session();
        s.id = "s-" + token(12);
        s.viewerUser = user;
        s.deviceId = d.id;
        s.vpub = vpub;
        s.viewerName = viewerName;
        s.viewerPublicId = viewerPublicId;
        sessions.put(s.id, s);
        notifyAll();
        return s;
    }

    synchronized Object heartbeat(String user, String sid) {
        Session s = sessions.get(sid);
        if (s == null || !s.state.equals("accepted")) throw new ApiErr(404, "SESSION_ENDED");
        String role = user.equals(s.viewerUser) ? "viewer" : user.equals(devices.get(s.deviceId).owner) ? "host" : null;
        if (role == null) throw new ApiErr(404, "SESSION_ENDED");
        return Map.of("ok", true, "fresh_ticket", ticket(s, role));
    }

    void endSession(String sid) {
        Session s;
        Device d;
        synchronized (this) {
            s = sessions.get(sid);
            if (s == null) return;
            s.state = s.state.equals("pending") ? "cancelled" : s.state.equals("accepted") ? "ended" : s.state;
            d = devices.get(s.deviceId);
            notifyAll();
        }
        relay.close(sid);
        if (d.agent != null) d.agent.leave(sid);
        if (s.stubViewer != null) s.stubViewer.leave(sid);
    }

    /** {"payload": base64url JSON of the SessionTicketPayload, "sig": base64url HMAC-SHA256 of payload}. */
    Map<String, Object> ticket(Session s, String role) {
        Device d = devices.get(s.deviceId);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("sid", s.id);
        p.put("vid", s.viewerUser);
        p.put("hid", d.id);
        p.put("hpid", d.publicId);
        p.put("hpub", d.hostPub);
        p.put("vpub", s.vpub);
        p.put("rh", LOOPBACK);
        p.put("rtp", relay.port());
        p.put("exp", System.currentTimeMillis() / 1000 + TICKET_TTL_S);
        p.put("n", token(8));
        p.put("role", role);
        String payload = b64(Json.write(p).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("payload", payload);
        t.put("sig", b64(hmac(payload)));
        return t;
    }

    /** The ticket's payload when its sig is right, it has not expired and its role is known; else null. */
    Map<String, Object> verify(String ticketJson) {
        try {
            Map<String, Object> t = Json.obj(ticketJson);
            String payload = Json.str(t, "payload");
            byte[] sig = Base64.getUrlDecoder().decode(Json.str(t, "sig"));
            if (!MessageDigest.isEqual(sig, hmac(payload))) return null;
            Map<String, Object> p = Json.obj(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            long exp = p.get("exp") instanceof Number n ? n.longValue() : 0;
            String role = Json.str(p, "role");
            if (exp < System.currentTimeMillis() / 1000 || !(role.equals("viewer") || role.equals("host"))) return null;
            return p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    Object uploadLog(String publicId, String content) {
        if (content.isEmpty()) throw new ApiErr(400, "EMPTY_LOG");
        String id;
        synchronized (this) {
            String who = publicId.replaceAll("[^A-Za-z0-9-]", "");
            id = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (who.isEmpty() ? "unknown" : who) + "-" + (++logCount);
        }
        try {
            Files.writeString(data.resolve("logs").resolve(id + ".txt"), content);
        } catch (IOException e) {
            throw new ApiErr(500, "LOG_WRITE_FAILED");
        }
        return Map.of("ok", true, "id", id);
    }

    // ---- timers ----

    /** Pending requests that nobody answered within the connect wait time out. */
    synchronized void sweep() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Session s : sessions.values()) {
            if (s.state.equals("pending") && now - s.created > CONNECT_WAIT_MS) { s.state = "timeout"; changed = true; }
        }
        if (changed) notifyAll();
        relay.expire();
    }

    /** Fresh tickets for the stand-in's own ends of live sessions (the app's ends use heartbeats). */
    void renewTickets() {
        List<Runnable> work = new ArrayList<>();
        synchronized (this) {
            for (Session s : sessions.values()) {
                if (!s.state.equals("accepted")) continue;
                Device d = devices.get(s.deviceId);
                if (d.agent != null) { String t = Json.write(ticket(s, "host")); work.add(() -> d.agent.freshTicket(s.id, t)); }
                StandInViewer v = s.stubViewer;
                if (v != null) { String t = Json.write(ticket(s, "viewer")); work.add(() -> v.freshTicket(s.id, t)); }
            }
        }
        work.forEach(Runnable::run);
    }

    // ---- control calls of CONTRACT.md §6 ----

    Object control(String method, String path, Map<String, Object> b) {
        if (method.equals("GET") && path.equals("/stub/state")) return state();
        if (path.equals("/stub/relay/drop")) { relay.dropAll(); return ok(); }
        if (path.equals("/stub/connect")) return stubConnect(Json.str(b, "host_id"), Json.str(b, "viewer_name"));
        String[] parts = path.split("/"); // "", stub, agents, <id>, <action>
        if (parts.length == 5 && parts[2].equals("viewer") && parts[4].equals("tap")) {
            StandInViewer v;
            synchronized (this) { Session s = sessions.get(parts[3]); v = s == null ? null : s.stubViewer; }
            if (v == null) throw new ApiErr(404, "SESSION_ENDED");
            v.tap(((Number) b.get("x")).intValue(), ((Number) b.get("y")).intValue());
            return ok();
        }
        if (parts.length == 5 && parts[2].equals("agents")) {
            Device d;
            synchronized (this) { d = byPublicId(parts[3]); }
            if (d == null || d.agent == null) throw new ApiErr(404, "HOST_NOT_FOUND");
            switch (parts[4]) {
                case "clipboard": d.agent.setClipboard(Json.str(b, "text")); return ok();
                case "accept": case "reject": {
                    String sid = null;
                    synchronized (this) {
                        for (Session s : sessions.values()) if (s.deviceId.equals(d.id) && s.state.equals("pending")) sid = s.id;
                    }
                    if (sid == null) throw new ApiErr(404, "SESSION_ENDED");
                    hostAnswer(STANDIN_USER, d.id, sid, parts[4].equals("accept"));
                    return Map.of("ok", true, "session_id", sid);
                }
                default: break;
            }
        }
        throw new ApiErr(404, "NOT_FOUND");
    }

    synchronized Object state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users", users.size());
        List<Object> list = new ArrayList<>();
        Map<String, Object> viewers = new LinkedHashMap<>();
        for (Session s : sessions.values()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("session_id", s.id);
            e.put("host_id", devices.get(s.deviceId).publicId);
            e.put("viewer_name", s.viewerName);
            e.put("state", s.state);
            e.put("requires_accept", s.requiresAccept);
            e.put("relay_links", relay.links(s.id));
            list.add(e);
            if (s.stubViewer != null) viewers.put(s.id, new Json.Raw(s.stubViewer.stateJson()));
        }
        m.put("sessions", list);
        List<String> logs = new ArrayList<>();
        try (var files = Files.list(data.resolve("logs"))) {
            files.map(p -> p.getFileName().toString()).sorted().forEach(logs::add);
        } catch (IOException ignored) {
        }
        m.put("logs", logs);
        Map<String, Object> agents = new LinkedHashMap<>();
        for (Device d : devices.values()) if (d.agent != null) agents.put(d.publicId, new Json.Raw(d.agent.stateJson()));
        m.put("agents", agents);
        m.put("viewers", viewers);
        return m;
    }

    /** The stand-in plays a viewer asking an app host (J9); the answer comes through /stub/state. */
    Object stubConnect(String hostId, String viewerName) {
        StandInViewer v = new StandInViewer(viewerName.isEmpty() ? "Stand-in viewer" : viewerName);
        synchronized (this) {
            Device d = byPublicId(hostId);
            if (d == null) throw new ApiErr(404, "HOST_NOT_FOUND");
            if (!d.online) throw new ApiErr(409, "HOST_OFFLINE");
            Session s = newSession(STANDIN_USER, d, v.viewerPub(), viewerName.isEmpty() ? "Stand-in viewer" : viewerName, "VU-999000111");
            s.stubViewer = v;
            return Map.of("session_id", s.id);
        }
    }

    // ---- helpers ----

    void waitQuietly(long ms) {
        try {
            wait(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiErr(503, "INTERRUPTED");
        }
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] hmac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accounts, refresh tokens and app-registered devices, one tab-separated record a line. */
    synchronized void save() {
        StringBuilder b = new StringBuilder();
        for (User u : users.values()) b.append(String.join("\t", "U", u.id(), u.email(), u.passHash(), clean(u.name()))).append('\n');
        refresh.forEach((t, u) -> b.append("R\t").append(t).append('\t').append(u).append('\n'));
        for (Device d : devices.values()) {
            if (d.agent == null) b.append(String.join("\t", "D", d.id, d.publicId, clean(d.name), d.owner, clean(d.installId))).append('\n');
        }
        try {
            Path tmp = data.resolve("state.tsv.tmp");
            Files.writeString(tmp, b);
            Files.move(tmp, data.resolve("state.tsv"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("stand-in: cannot save state: " + e);
        }
    }

    static String clean(String s) { return s.replaceAll("[\\t\\r\\n]", " "); }

    void load() throws IOException {
        Path f = data.resolve("state.tsv");
        if (!Files.exists(f)) return;
        for (String line : Files.readAllLines(f)) {
            String[] p = line.split("\t", -1);
            switch (p[0]) {
                case "U": users.put(p[1], new User(p[1], p[2], p[3], p[4])); break;
                case "R": refresh.put(p[1], p[2]); break;
                case "D": {
                    Device d = new Device();
                    d.id = p[1]; d.publicId = p[2]; d.name = p[3]; d.owner = p[4]; d.installId = p[5];
                    devices.put(d.id, d);
                    break;
                }
                default: break;
            }
        }
    }

    // ---- relay (CONTRACT.md §4) ----

    static final class Relay {
        static final int HELLO = 1, HELLO_OK = 2, DATA = 3, PING = 4, PONG = 5, TICKET = 6;
        final StandInServer server;
        final ServerSocket listener;
        /** sid → [viewer link, host link]. */
        final Map<String, Link[]> pairs = new LinkedHashMap<>();

        final class Link {
            final Socket socket;
            final DataOutputStream out;
            String sid;
            int side;
            volatile long exp;

            Link(Socket socket) throws IOException {
                this.socket = socket;
                this.out = new DataOutputStream(socket.getOutputStream());
            }

            synchronized void send(byte[] body) {
                try {
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }

            void close() {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        Relay(StandInServer server) throws IOException {
            this.server = server;
            listener = new ServerSocket(0, 64, InetAddress.getByName(LOOPBACK));
            Thread t = new Thread(this::acceptLoop, "relay-accept");
            t.setDaemon(true);
            t.start();
        }

        int port() { return listener.getLocalPort(); }

        void acceptLoop() {
            while (true) {
                try {
                    Socket s = listener.accept();
                    s.setTcpNoDelay(true);
                    Thread t = new Thread(() -> serve(s), "relay-link");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        void serve(Socket s) {
            Link link = null;
            try (s) {
                link = new Link(s);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] hello = read(in);
                if (hello[0] != HELLO || hello.length < 3) return;
                Map<String, Object> p = server.verify(new String(hello, 2, hello.length - 2, StandardCharsets.UTF_8));
                if (p == null) return;
                link.sid = Json.str(p, "sid");
                link.side = Json.str(p, "role").equals("viewer") ? 0 : 1;
                link.exp = ((Number) p.get("exp")).longValue();
                Link peer, old;
                synchronized (this) {
                    Link[] pair = pairs.computeIfAbsent(link.sid, k -> new Link[2]);
                    old = pair[link.side];
                    pair[link.side] = link;
                    peer = pair[1 - link.side];
                }
                if (old != null) old.close();
                link.send(new byte[]{HELLO_OK, (byte) (peer != null ? 1 : 0)});
                if (peer != null) peer.send(new byte[]{HELLO_OK, 1});
                while (true) {
                    byte[] body = read(in);
                    switch (body[0]) {
                        case DATA: {
                            Link to = peerOf(link);
                            if (to != null) to.send(body);
                            break;
                        }
                        case PING: {
                            byte[] pong = body.clone();
                            pong[0] = PONG;
                            link.send(pong);
                            break;
                        }
                        case TICKET: {
                            Map<String, Object> t = server.verify(new String(body, 1, body.length - 1, StandardCharsets.UTF_8));
                            if (t == null || !Json.str(t, "sid").equals(link.sid) || (Json.str(t, "role").equals("viewer") ? 0 : 1) != link.side) return;
                            link.exp = ((Number) t.get("exp")).longValue();
                            break;
                        }
                        default: break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the link is gone
            } finally {
                if (link != null && link.sid != null) leave(link);
            }
        }

        static byte[] read(DataInputStream in) throws IOException {
            int len = in.readInt();
            if (len <= 0 || len > (1 << 17)) throw new IOException("bad frame length " + len);
            byte[] b = new byte[len];
            in.readFully(b);
            return b;
        }

        synchronized Link peerOf(Link link) {
            Link[] pair = pairs.get(link.sid);
            return pair == null || pair[link.side] != link ? null : pair[1 - link.side];
        }

        void leave(Link link) {
            Link peer = null;
            synchronized (this) {
                Link[] pair = pairs.get(link.sid);
                if (pair != null && pair[link.side] == link) {
                    pair[link.side] = null;
                    peer = pair[1 - link.side];
                    if (peer == null) pairs.remove(link.sid);
                }
            }
            link.close();
            if (peer != null) peer.send(new byte[]{HELLO_OK, 0});
        }

        synchronized int links(String sid) {
            Link[] pair = pairs.get(sid);
            return pair == null ? 0 : (pair[0] != null ? 1 : 0) + (pair[1] != null ? 1 : 0);
        }

        synchronized List<Link> all() {
            List<Link> l = new ArrayList<>();
            for (Link[] pair : pairs.values()) for (Link k : pair) if (k != null) l.add(k);
            return l;
        }

        void dropAll() { all().forEach(Link::close); }

        void close(String sid) { all().stream().filter(k -> k.sid.equals(sid)).forEach(Link::close); }

        void expire() {
            long now = System.currentTimeMillis() / 1000;
            all().stream().filter(k -> k.exp < now).forEach(Link::close);
        }
    }
}
