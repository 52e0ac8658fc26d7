/*
 * Part of the loopback server stand-in (see LoopbackServer): stands in for the push broker
 * (pushservice/1.0/setpush), the push content and channel servers (1.0/set, 1.0/subscribe,
 * 1.0/unsubscribe, 1.0/querycategory and the channel icons) and the app store's licence server
 * (license/checkinstallpermission), which always refuses. A service ticket that the sign-in server stand-in
 * doesn't know (or that expired) gets 401. It keeps, per user, the channels it was told to subscribe or
 * unsubscribe, and a category query answers with them.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class PushAndLicenseServer {
    private static final Map<String, Map<String, String>> CHANNELS = new ConcurrentHashMap<>();

    private PushAndLicenseServer() {
    }

    static void register(LoopbackServer s) {
        CHANNELS.clear();
        s.route("pushservice/1.0/setpush", ex -> {
            String a = ex.param("a");
            boolean ok = user(ex) != null && ex.param("sid") != null && ("y".equals(a) || "n".equals(a));
            ex.reply(ok ? 200 : user(ex) == null ? 401 : 400, ok ? "" : "bad request");
        });
        s.route("1.0/set", ex -> {
            String p = ex.param("p");
            boolean ok = "on".equals(p) || "off".equals(p);
            ex.reply(user(ex) == null ? 401 : ok ? 200 : 400, "");
        });
        s.route("1.0/subscribe", ex -> subscribe(ex, "1"));
        s.route("1.0/unsubscribe", ex -> subscribe(ex, "0"));
        s.route("1.0/querycategory", ex -> {
            String user = user(ex);
            if (user == null) {
                ex.reply(401, "");
                return;
            }
            StringBuilder xml = new StringBuilder("<Categories>");
            String base = "http://" + ex.header("Host") + "/pushcontent/icon/";
            for (Map.Entry<String, String> c : CHANNELS.getOrDefault(user, new TreeMap<>()).entrySet()) {
                xml.append("<Category><CID>").append(c.getKey()).append("</CID><Description>").append(c.getKey())
                        .append("</Description><State>").append(c.getValue()).append("</State><Image><URL>")
                        .append(base).append(c.getKey()).append(".png</URL></Image></Category>");
            }
            ex.reply(200, xml.append("</Categories>").toString());
        });
        // Unlike a real icon server, this answers with the text "icon of " plus the channel id
        // under image/png, and those bytes are not PNG data.
        s.route("pushcontent/icon/", ex -> ex.reply(200,
                ("icon of " + ex.path().substring("pushcontent/icon/".length())).getBytes(StandardCharsets.UTF_8), "image/png"));
        s.route("license/checkinstallpermission", ex -> ex.reply(403, "{\"result\":\"refused\",\"pn\":\""
                + ex.param("pn") + "\"}"));
    }

    private static void subscribe(Exchange ex, String state) throws IOException {
        String user = user(ex);
        String cid = ex.param("cid");
        if (user == null || cid == null || cid.isEmpty()) {
            ex.reply(user == null ? 401 : 400, "");
            return;
        }
        CHANNELS.computeIfAbsent(user, t -> new TreeMap<>()).put(cid, state);
        ex.reply(200, "");
    }

    /** The user whose service ticket the request carries, or null. */
    private static String user(Exchange ex) throws IOException {
        return SignInServer.owner(ex.param("lpsst"));
    }
}
