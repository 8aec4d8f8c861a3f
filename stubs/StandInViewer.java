/*
 * Plain stand-in for a remote viewer asking the app's host mode (job J9) to share the phone's
 * screen: StandInServer makes one per POST /stub/connect. Once the app host accepts, it links to
 * the relay as the viewer end (RelayLink), asks for a keyframe (VKIK), counts the VFRM frames that
 * arrive (with the picture size and payload kind), keeps the host's clipboard (VCLP) and sends taps
 * as VINP on the control call POST /stub/viewer/<sid>/tap.
 */
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInViewer implements RelayLink.Handler {
    final String name;
    private final KeyPair keys = RelayLink.newPair();
    private RelayLink link;
    private long frames, keyframes, taps;
    private int width, height;
    private String lastMagic = "", clipboard = "";

    public StandInViewer(String name) { this.name = name; }

    public String viewerPub() { return RelayLink.rawPub(keys.getPublic()); }

    public synchronized void join(String sid, String hostPub, String ticketJson, String relayHost, int relayPort) {
        if (link != null) link.close();
        link = new RelayLink(sid, ticketJson, true, keys.getPrivate(), hostPub, this);
        link.start(relayHost, relayPort);
    }

    public synchronized void freshTicket(String sid, String ticketJson) {
        if (link != null && link.sid.equals(sid)) link.sendTicket(ticketJson);
    }

    public synchronized void leave(String sid) {
        if (link != null && link.sid.equals(sid)) { link.close(); link = null; }
    }

    /** A left click at (x, y) in the host's picture: move, press, release. */
    public synchronized void tap(int x, int y) {
        if (link == null) return;
        input(1, 0, x, y);
        input(2, 1, x, y);
        input(2, 0x81, x, y);
        taps++;
    }

    private void input(int type, int buttons, int x, int y) {
        byte[] p = new byte[14];
        p[0] = 'V'; p[1] = 'I'; p[2] = 'N'; p[3] = 'P';
        p[4] = (byte) type; p[5] = (byte) buttons;
        RelayLink.putLe(p, 6, x, 2);
        RelayLink.putLe(p, 8, y, 2);
        link.send(RelayLink.CONTROL, p);
    }

    public synchronized String stateJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("linked", link != null && link.linked);
        m.put("peer", link != null && link.peer);
        m.put("frames", frames);
        m.put("keyframes", keyframes);
        m.put("last_magic", lastMagic);
        m.put("width", width);
        m.put("height", height);
        m.put("clipboard", clipboard);
        m.put("taps", taps);
        return Json.write(m);
    }

    @Override
    public synchronized void peer(RelayLink l, boolean up) {
        if (l == link && up) l.send(RelayLink.CONTROL, new byte[]{'V', 'K', 'I', 'K'});
    }

    @Override
    public synchronized void frame(RelayLink l, int cls, byte[] p) {
        if (l != link || p.length < 4) return;
        String magic = new String(p, 0, 4, StandardCharsets.ISO_8859_1);
        if (magic.equals("VFRM") && p.length > 14 && p[4] == 1) {
            frames++;
            if ((p[9] & 1) != 0) keyframes++;
            lastMagic = new String(p, 10, 4, StandardCharsets.ISO_8859_1);
            // VVP9, VTIL and VTLK all carry enc_w/enc_h at offsets 6 and 8 of the payload.
            if (p.length >= 20) {
                width = (int) RelayLink.getLe(p, 16, 2);
                height = (int) RelayLink.getLe(p, 18, 2);
            }
        } else if (magic.equals("VCLP") && p.length > 7) {
            clipboard = p[6] == 0 ? new String(p, 7, p.length - 7, StandardCharsets.UTF_8) : "[image]";
        }
    }
}
