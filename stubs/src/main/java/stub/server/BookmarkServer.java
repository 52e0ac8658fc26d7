/*
 * Stand-in for the bookmark sync server (bookmark/api/checksum, bookmark/api/sync): routes of the
 * loopback server. It keeps, per user (the owner of the ticket sent), the bookmarks by title, each
 * with the version at which it last changed (deleted ones as tombstones), and a version counter.
 * A title's checksum is the MD5 of its title and url. A device's titles are sorted against the
 * version of its last sync: what changed on the server since then is the server's (s_*), the rest
 * is the device's (c_*).
 */
package stub.server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkServer {
    private static final class Entry {
        JSONObject bookmark;
        long version;
        boolean deleted;
    }

    private static final class Store {
        final Map<String, Entry> byTitle = new LinkedHashMap<>();
        long version;
        long sids;
    }

    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    public static void register(LoopbackServer s) {
        stores.clear();
        s.route("bookmark/api/checksum", ex -> answer(ex, true));
        s.route("bookmark/api/sync", ex -> answer(ex, false));
    }

    /** The user's live bookmarks, title to url. */
    public static synchronized Map<String, String> urls(String user) {
        Map<String, String> urls = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : store(user).byTitle.entrySet()) {
            if (!e.getValue().deleted) {
                urls.put(e.getKey(), e.getValue().bookmark.optString("url"));
            }
        }
        return urls;
    }

    /** Puts (url non-null) or deletes (url null) a bookmark as another device's sync would. */
    public static synchronized void put(String user, String title, String url) {
        try {
            Store store = store(user);
            store.version++;
            keep(store, url == null ? null : new JSONObject().put("title", title).put("url", url), title);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Store store(String user) {
        return stores.computeIfAbsent(user, u -> new Store());
    }

    private static void keep(Store store, JSONObject bookmark, String title) throws JSONException {
        Entry entry = store.byTitle.computeIfAbsent(title, t -> new Entry());
        entry.version = store.version;
        entry.deleted = bookmark == null;
        if (bookmark != null) {
            String sid = entry.bookmark == null ? String.valueOf(++store.sids) : entry.bookmark.optString("sid");
            entry.bookmark = new JSONObject(bookmark.toString()).put("sid", sid);
        }
    }

    private static void answer(Exchange ex, boolean checksum) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        if (user == null) {
            ex.reply(401, "{\"error\":\"unknown ticket\"}");
            return;
        }
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(ex.text());
            synchronized (BookmarkServer.class) {
                reply = checksum ? checksum(store(user), request) : sync(store(user), request);
            }
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("result", 2, "error", "bad request: " + e.getMessage()));
        }
        ex.reply(200, reply.toString());
    }

    private static JSONObject checksum(Store store, JSONObject request) throws JSONException {
        long since = request.getLong("version");
        JSONObject reply = new JSONObject().put("result", 0);
        for (String key : new String[] {"c_add", "s_add", "s_del", "c_del", "s_diff", "c_diff"}) {
            reply.put(key, new JSONArray());
        }
        Set<String> seen = new HashSet<>();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String title = item.getString("title");
            seen.add(title);
            Entry entry = store.byTitle.get(title);
            boolean serverChanged = entry != null && entry.version > since;
            if (entry == null || entry.deleted) {
                reply.getJSONArray(serverChanged ? "s_del" : "c_add").put(title);
            } else if (!md5(title + entry.bookmark.optString("url")).equals(item.optString("checksum"))) {
                reply.getJSONArray(serverChanged ? "s_diff" : "c_diff").put(title);
            }
        }
        for (Map.Entry<String, Entry> e : store.byTitle.entrySet()) {
            if (!e.getValue().deleted && !seen.contains(e.getKey())) {
                reply.getJSONArray(e.getValue().version > since ? "s_add" : "c_del").put(e.getKey());
            }
        }
        return reply;
    }

    private static JSONObject sync(Store store, JSONObject request) throws JSONException {
        JSONArray backed = request.optJSONArray("backed");
        JSONArray delete = request.optJSONArray("delete");
        if ((backed != null && backed.length() > 0) || (delete != null && delete.length() > 0)) {
            store.version++;
        }
        JSONObject reply = new JSONObject().put("result", 0).put("backed", new JSONArray()).put("revert", new JSONArray());
        for (int i = 0; backed != null && i < backed.length(); i++) {
            JSONObject bookmark = backed.getJSONObject(i);
            keep(store, bookmark, bookmark.getString("title"));
            reply.getJSONArray("backed").put(store.byTitle.get(bookmark.getString("title")).bookmark);
        }
        for (int i = 0; delete != null && i < delete.length(); i++) {
            keep(store, null, delete.getString(i));
        }
        JSONArray revert = request.optJSONArray("revert");
        for (int i = 0; revert != null && i < revert.length(); i++) {
            Entry entry = store.byTitle.get(revert.getString(i));
            if (entry != null && !entry.deleted) {
                reply.getJSONArray("revert").put(entry.bookmark);
            }
        }
        return reply.put("version", store.version);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
