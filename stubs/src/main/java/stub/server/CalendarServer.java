/*
 * Stand-in for the calendar sync server (calendar/api/...): per user, in memory, it holds the
 * calendars ("calendar"), main events ("event") and sub-events ("partevent") backed up, each under a
 * sid it gave out, with the checksum the client sent for it and the data version it was written at.
 * It compares a checksum request with what it holds (client items it lacks: c_add; equal: dup;
 * changed or gone on the side that changed since the client's version: s_diff/s_add/s_delete, else
 * c_diff/c_delete), stores backups (each backup that changes something raises the version) and
 * gives items back by sid. The user is the owner of the request's ticket (lpsust).
 */
package stub.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarServer {
    private static final class Item {
        JSONObject data;
        String checksum;
        int version;
    }

    private static final class Store {
        int version;
        long nextSid = 1;
        final Map<String, Map<Long, Item>> nodes = new HashMap<>();
        /** node -> cid -> the checksum last sent for it. */
        final Map<String, Map<Long, String>> sent = new HashMap<>();

        Map<Long, Item> node(String node) {
            return nodes.computeIfAbsent(node, k -> new LinkedHashMap<>());
        }
    }

    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    public static void register(LoopbackServer s) {
        stores.clear();
        s.route("calendar/api/", CalendarServer::handle);
    }

    /** What the user holds under a node: sid -> data. */
    public static Map<Long, JSONObject> held(String user, String node) {
        Map<Long, JSONObject> items = new LinkedHashMap<>();
        Store store = stores.get(user);
        if (store != null) {
            synchronized (store) {
                store.node(node).forEach((sid, item) -> items.put(sid, item.data));
            }
        }
        return items;
    }

    private static void handle(Exchange ex) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        if (user == null) {
            ex.reply(401, "");
            return;
        }
        Store store = stores.computeIfAbsent(user, k -> new Store());
        String[] parts = ex.path().substring("calendar/api/".length()).split("/");
        try {
            JSONObject reply;
            synchronized (store) {
                if (parts[0].equals("version")) {
                    reply = new JSONObject().put("result", 0).put("version", store.version);
                } else if (parts.length == 2 && parts[1].equals("checksum")) {
                    reply = checksum(store, parts[0], new JSONObject(ex.text()));
                } else if (parts.length == 2 && parts[1].equals("backup")) {
                    reply = backup(store, parts[0], new JSONObject(ex.text()));
                } else if (parts.length == 2 && parts[1].equals("restore")) {
                    reply = restore(store, parts[0], new JSONObject(ex.text()));
                } else {
                    ex.reply(404, "");
                    return;
                }
            }
            if ("true".equals(ex.param("gzip"))) {
                ex.replyGzip(200, reply.toString());
            } else {
                ex.reply(200, reply.toString());
            }
        } catch (JSONException e) {
            ex.reply(400, String.valueOf(e));
        }
    }

    private static JSONObject pair(Long cid, Long sid) throws JSONException {
        return new JSONObject().put("cid", cid).put("sid", sid);
    }

    private static Long optLong(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optLong(key) : null;
    }

    private static JSONObject checksum(Store store, String node, JSONObject request) throws JSONException {
        int version = request.optInt("version");
        Map<Long, Item> held = store.node(node);
        Map<Long, String> sent = new HashMap<>();
        store.sent.put(node, sent);
        Map<String, JSONArray> lists = new LinkedHashMap<>();
        for (String key : new String[] {"c_add", "dup", "c_diff", "c_delete", "s_add", "s_diff", "s_delete"}) {
            lists.put(key, new JSONArray());
        }
        Set<Long> claimed = new HashSet<>();
        JSONArray items = request.optJSONArray(node);
        items = items == null ? new JSONArray() : items;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Long cid = optLong(item, "cid");
            Long sid = optLong(item, "sid");
            String sum = item.optString("checksum");
            sent.put(cid, sum);
            if (sid == null) {
                continue;
            }
            Item mine = held.get(sid);
            if (mine == null) {
                lists.get("s_delete").put(pair(cid, sid));
            } else {
                claimed.add(sid);
                String list = sum.equals(mine.checksum) ? "dup" : mine.version > version ? "s_diff" : "c_diff";
                lists.get(list).put(pair(cid, sid));
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (optLong(item, "sid") != null) {
                continue;
            }
            Long match = null;
            for (Map.Entry<Long, Item> e : held.entrySet()) {
                if (!claimed.contains(e.getKey()) && item.optString("checksum").equals(e.getValue().checksum)) {
                    match = e.getKey();
                    break;
                }
            }
            if (match != null) {
                claimed.add(match);
            }
            lists.get(match == null ? "c_add" : "dup").put(pair(optLong(item, "cid"), match));
        }
        for (Map.Entry<Long, Item> e : held.entrySet()) {
            if (!claimed.contains(e.getKey())) {
                lists.get(e.getValue().version > version ? "s_add" : "c_delete").put(pair(null, e.getKey()));
            }
        }
        return new JSONObject().put("result", 0).put(node, new JSONObject(lists));
    }

    private static JSONObject backup(Store store, String node, JSONObject request) throws JSONException {
        Map<Long, Item> held = store.node(node);
        Map<Long, String> sent = store.sent.getOrDefault(node, new HashMap<>());
        JSONArray done = new JSONArray();
        for (String op : new String[] {"add", "update", "delete"}) {
            JSONArray items = request.optJSONArray(op);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                Long cid = optLong(data, "cid");
                Long sid = op.equals("add") ? Long.valueOf(store.nextSid++) : optLong(data, "sid");
                if (op.equals("delete")) {
                    held.remove(sid);
                } else if (op.equals("add") || held.containsKey(sid)) {
                    Item item = new Item();
                    item.data = data.put("sid", sid);
                    item.checksum = sent.get(cid);
                    item.version = store.version + 1;
                    held.put(sid, item);
                } else {
                    continue;
                }
                done.put(pair(cid, sid).put("op", op));
            }
        }
        if (done.length() > 0) {
            store.version++;
        }
        return new JSONObject().put("result", 0).put("data", done);
    }

    private static JSONObject restore(Store store, String node, JSONObject request) throws JSONException {
        Map<Long, Item> held = store.node(node);
        JSONArray data = new JSONArray();
        JSONArray sids = request.optJSONArray("sids");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            Item item = held.get(sids.getLong(i));
            if (item != null) {
                data.put(item.data);
            }
        }
        return new JSONObject().put("result", 0).put("data", data);
    }
}
