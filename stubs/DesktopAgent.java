/*
 * Plain stand-in for the desktop host agent program at the far end of a remote session (jobs J5,
 * J6): StandInServer runs one per seeded desktop. It keeps an X25519 key (its host_pub), links to
 * the relay as the host end of an accepted session (RelayLink), draws a simple desktop (title bar,
 * the text typed into it, marks where clicks landed, its clipboard) and streams it as VFRM frames
 * with JPEG VTIL tiles (a VVP9 base plus every tile on link and on VKIK, changed tiles after input),
 * its cursor as VCUR/VCRS and its monitors as VMON. It applies VINP, VMSL, VCTL, VCCR and VCLP from
 * the viewer and shows what it received in /stub/state (stateJson).
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class DesktopAgent implements RelayLink.Handler {
    static { if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); }
    private static final int TW = 128, TH = 120;
    private static final int[][] MONITORS = {{1280, 720}, {1024, 768}};
    private static final Color[] BACKGROUNDS = {new Color(32, 96, 128), new Color(70, 96, 60)};

    final String publicId, name;
    private final KeyPair keys = RelayLink.newPair();
    private RelayLink link;
    private int monitor, cursorX, cursorY, wheel;
    private boolean shift, remotePointer = true;
    private final List<int[]> clicks = new ArrayList<>(); // x, y, button, monitor
    private final StringBuilder typed = new StringBuilder();
    private String clipboard = "";
    private Map<String, Object> lastVctl;
    private BufferedImage shown;
    private long frames, keyframes;

    public DesktopAgent(String publicId, String name) {
        this.publicId = publicId;
        this.name = name;
    }

    public String hostPub() { return RelayLink.rawPub(keys.getPublic()); }

    /** The session is accepted: link to the relay as its host end; a new sid replaces the old session. */
    public synchronized void join(String sid, String viewerPub, String ticketJson, String relayHost, int relayPort) {
        if (link != null) link.close();
        shown = null;
        link = new RelayLink(sid, ticketJson, false, keys.getPrivate(), viewerPub, this);
        link.start(relayHost, relayPort);
    }

    public synchronized void freshTicket(String sid, String ticketJson) {
        if (link != null && link.sid.equals(sid)) link.sendTicket(ticketJson);
    }

    public synchronized void leave(String sid) {
        if (link != null && link.sid.equals(sid)) { link.close(); link = null; }
    }

    /** The desktop's own clipboard changes (control call): shown, and sent to the viewer. */
    public synchronized void setClipboard(String text) {
        if (text == null || text.equals(clipboard)) return;
        clipboard = text;
        if (!text.isEmpty()) sendClip(text);
        push(false);
    }

    public synchronized String stateJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cursor_x", cursorX);
        m.put("cursor_y", cursorY);
        List<Object> c = new ArrayList<>();
        for (int[] k : clicks) c.add(List.of(k[0], k[1], k[2]));
        m.put("clicks", c);
        m.put("typed", typed.toString());
        m.put("clipboard", clipboard);
        m.put("last_vctl", lastVctl);
        m.put("monitor", monitor);
        m.put("linked", link != null && link.linked);
        m.put("peer", link != null && link.peer);
        m.put("frames", frames);
        m.put("keyframes", keyframes);
        m.put("wheel", wheel);
        m.put("remote_pointer", remotePointer);
        return Json.write(m);
    }

    @Override
    public synchronized void peer(RelayLink l, boolean up) {
        if (l != link || !up) return;
        sendVmon();
        BufferedImage arrow = new BufferedImage(12, 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = arrow.createGraphics();
        Polygon p = new Polygon(new int[]{0, 0, 4, 7, 9, 6, 11}, new int[]{0, 17, 13, 18, 17, 12, 12}, 7);
        g.setColor(Color.BLACK); g.fill(p);
        g.setColor(Color.WHITE); g.draw(p);
        g.dispose();
        byte[] png = encode(arrow, "png");
        byte[] vcrs = new byte[15 + png.length];
        magic(vcrs, "VCRS"); vcrs[4] = 1; vcrs[5] = 1; vcrs[6] = 1;
        RelayLink.putLe(vcrs, 11, png.length, 4);
        System.arraycopy(png, 0, vcrs, 15, png.length);
        link.send(RelayLink.CONTROL, vcrs);
        sendCursor();
        push(true);
    }

    @Override
    public synchronized void frame(RelayLink l, int cls, byte[] p) {
        if (l != link || p.length < 4) return;
        switch (new String(p, 0, 4, StandardCharsets.ISO_8859_1)) {
            case "VINP" -> { if (p.length >= 14) input(p[4] & 0xFF, p[5] & 0xFF, (short) RelayLink.getLe(p, 6, 2), (short) RelayLink.getLe(p, 8, 2), (int) RelayLink.getLe(p, 10, 2), (int) RelayLink.getLe(p, 12, 2)); }
            case "VKIK" -> push(true);
            case "VCTL" -> {
                if (p.length < 11) return;
                lastVctl = new LinkedHashMap<>();
                lastVctl.put("mode", p[5] & 0xFF);
                lastVctl.put("w", RelayLink.getLe(p, 6, 2));
                lastVctl.put("h", RelayLink.getLe(p, 8, 2));
                lastVctl.put("tradeoff", p[10] & 0xFF);
            }
            case "VCCR" -> { if (p.length >= 6) remotePointer = p[5] != 0; }
            case "VMSL" -> {
                int i = p.length >= 6 ? p[5] & 0xFF : -1;
                if (i < 0 || i >= MONITORS.length || i == monitor) return;
                monitor = i;
                cursorX = Math.min(cursorX, MONITORS[i][0] - 1);
                cursorY = Math.min(cursorY, MONITORS[i][1] - 1);
                sendVmon();
                sendCursor();
                push(true);
            }
            case "VCLP" -> {
                if (p.length < 8) return;
                if (p[6] == 0) clipboard = new String(p, 7, p.length - 7, StandardCharsets.UTF_8);
                else {
                    try {
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(p, 7, p.length - 7));
                        clipboard = img == null ? "[image]" : "[image " + img.getWidth() + "x" + img.getHeight() + "]";
                    } catch (IOException e) { clipboard = "[image]"; }
                }
                push(false);
            }
            default -> { }
        }
    }

    /** VINP: 1 move, 2 button (0x80 = up), 3 wheel (delta in y), 4 key (vk, 1 down), 5 double click, 6 text (char in scan). */
    private void input(int type, int buttons, int x, int y, int vk, int scan) {
        int[] size = MONITORS[monitor];
        if (type == 1 || type == 2 || type == 5) {
            cursorX = Math.max(0, Math.min(x, size[0] - 1));
            cursorY = Math.max(0, Math.min(y, size[1] - 1));
            sendCursor();
        }
        switch (type) {
            case 2, 5 -> {
                if ((buttons & 0x80) != 0 && type == 2) return;
                clicks.add(new int[]{cursorX, cursorY, buttons & 0x7F, monitor});
                push(false);
            }
            case 3 -> wheel += y;
            case 4 -> {
                if (vk == 0x10 || vk == 0xA0 || vk == 0xA1) { shift = buttons == 1; return; }
                if (buttons != 1) return;
                if (vk == 8) { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
                else if (vk == 13) typed.append('\n');
                else if (vk == 32 || (vk >= '0' && vk <= '9')) typed.append((char) vk);
                else if (vk >= 'A' && vk <= 'Z') typed.append(shift ? (char) vk : Character.toLowerCase((char) vk));
                else return;
                push(false);
            }
            case 6 -> { if (buttons == 1 && scan != 0) { typed.append((char) scan); push(false); } }
            default -> { }
        }
    }

    private void sendVmon() {
        byte[] m = new byte[7 + 6 * MONITORS.length];
        magic(m, "VMON"); m[4] = 1; m[5] = (byte) MONITORS.length; m[6] = (byte) monitor;
        for (int i = 0; i < MONITORS.length; i++) {
            m[7 + 6 * i] = (byte) i;
            RelayLink.putLe(m, 8 + 6 * i, MONITORS[i][0], 2);
            RelayLink.putLe(m, 10 + 6 * i, MONITORS[i][1], 2);
            m[12 + 6 * i] = (byte) (i == 0 ? 1 : 0);
        }
        if (link != null) link.send(RelayLink.CONTROL, m);
    }

    private void sendCursor() {
        byte[] c = new byte[11];
        magic(c, "VCUR"); c[4] = 1;
        RelayLink.putLe(c, 5, cursorX, 2);
        RelayLink.putLe(c, 7, cursorY, 2);
        c[9] = 1; c[10] = 1;
        if (link != null) link.send(RelayLink.CONTROL, c);
    }

    private void sendClip(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] m = new byte[7 + t.length];
        magic(m, "VCLP"); m[4] = 1; m[5] = 0; m[6] = 0;
        System.arraycopy(t, 0, m, 7, t.length);
        if (link != null) link.send(RelayLink.CONTROL, m);
    }

    /** Draws the desktop and sends it: a VVP9 base and every tile when [key], else the changed tiles. */
    private void push(boolean key) {
        if (link == null || !link.peer) return;
        BufferedImage img = render();
        int w = img.getWidth(), h = img.getHeight();
        if (shown == null || shown.getWidth() != w || shown.getHeight() != h) key = true;
        List<int[]> tiles = new ArrayList<>();
        int[] now = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int[] old = key ? null : ((DataBufferInt) shown.getRaster().getDataBuffer()).getData();
        for (int ty = 0; ty < h; ty += TH) {
            for (int tx = 0; tx < w; tx += TW) {
                int tw = Math.min(TW, w - tx), th = Math.min(TH, h - ty);
                boolean changed = old == null;
                for (int r = ty; !changed && r < ty + th; r++)
                    changed = !java.util.Arrays.equals(now, r * w + tx, r * w + tx + tw, old, r * w + tx, r * w + tx + tw);
                if (changed) tiles.add(new int[]{tx, ty, tw, th});
            }
        }
        if (key) {
            byte[] jpeg = encode(img, "jpg");
            byte[] vvp9 = new byte[16 + jpeg.length];
            magic(vvp9, "VVP9"); vvp9[4] = 1;
            RelayLink.putLe(vvp9, 6, w, 2); RelayLink.putLe(vvp9, 8, h, 2);
            RelayLink.putLe(vvp9, 10, w, 2); RelayLink.putLe(vvp9, 12, h, 2);
            System.arraycopy(jpeg, 0, vvp9, 16, jpeg.length);
            if (!sendVfrm(true, vvp9)) return;
            keyframes++;
        }
        shown = img;
        if (tiles.isEmpty()) return;
        ByteArrayOutputStream vtil = new ByteArrayOutputStream();
        byte[] head = new byte[16];
        magic(head, "VTIL"); head[4] = 1;
        RelayLink.putLe(head, 6, w, 2); RelayLink.putLe(head, 8, h, 2);
        RelayLink.putLe(head, 10, w, 2); RelayLink.putLe(head, 12, h, 2);
        RelayLink.putLe(head, 14, tiles.size(), 2);
        vtil.writeBytes(head);
        for (int[] t : tiles) {
            byte[] jpeg = encode(img.getSubimage(t[0], t[1], t[2], t[3]), "jpg");
            byte[] rec = new byte[12];
            for (int i = 0; i < 4; i++) RelayLink.putLe(rec, 2 * i, t[i], 2);
            RelayLink.putLe(rec, 8, jpeg.length, 4);
            vtil.writeBytes(rec);
            vtil.writeBytes(jpeg);
        }
        sendVfrm(false, vtil.toByteArray());
    }

    /** VFRM: magic, version 1, frame id u32 LE, flags (bit0 keyframe), payload; class Key or Delta. */
    private boolean sendVfrm(boolean key, byte[] payload) {
        byte[] f = new byte[10 + payload.length];
        magic(f, "VFRM"); f[4] = 1;
        RelayLink.putLe(f, 5, frames + 1, 4);
        f[9] = (byte) (key ? 1 : 0);
        System.arraycopy(payload, 0, f, 10, payload.length);
        if (!link.send(key ? RelayLink.KEY : RelayLink.DELTA, f)) return false;
        frames++;
        return true;
    }

    private BufferedImage render() {
        int w = MONITORS[monitor][0], h = MONITORS[monitor][1];
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(BACKGROUNDS[monitor]); g.fillRect(0, 0, w, h);
        g.setColor(new Color(28, 28, 36)); g.fillRect(0, 0, w, 32);
        g.setColor(Color.WHITE); g.fillRect(40, 60, w - 80, h / 2 - 60);
        g.setColor(new Color(255, 244, 190)); g.fillRect(40, h / 2 + 20, w - 80, 90);
        text(g, Color.WHITE, 16, name + "  " + publicId + "   monitor " + (monitor + 1) + "/" + MONITORS.length + " (" + w + "x" + h + ")", 12, 22);
        text(g, Color.GRAY, 14, "Typed text:", 52, 82);
        String[] lines = typed.toString().split("\n", -1);
        for (int i = Math.max(0, lines.length - (h / 2 - 100) / 22), y = 108; i < lines.length; i++, y += 22)
            text(g, Color.BLACK, 18, lines[i], 52, y);
        text(g, Color.GRAY, 14, "Clipboard:", 52, h / 2 + 42);
        text(g, Color.BLACK, 18, clipboard.replace('\n', ' '), 52, h / 2 + 70);
        g.setStroke(new BasicStroke(3));
        int n = 0;
        for (int[] c : clicks) {
            n++;
            if (c[3] != monitor) continue;
            g.setColor(c[2] == 2 ? Color.BLUE : c[2] == 4 ? Color.GREEN : Color.RED);
            g.drawOval(c[0] - 9, c[1] - 9, 18, 18);
            g.drawLine(c[0] - 4, c[1], c[0] + 4, c[1]);
            g.drawLine(c[0], c[1] - 4, c[0], c[1] + 4);
            text(g, g.getColor(), 12, String.valueOf(n), c[0] + 11, c[1] - 8);
        }
        g.dispose();
        return img;
    }

    /** Text is decoration: a machine without fonts still gets the shapes. */
    private static void text(Graphics2D g, Color c, int size, String s, int x, int y) {
        try {
            g.setColor(c);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            g.drawString(s, x, y);
        } catch (Throwable ignored) { }
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, format, o);
            return o.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static void magic(byte[] b, String m) { for (int i = 0; i < 4; i++) b[i] = (byte) m.charAt(i); }
}
