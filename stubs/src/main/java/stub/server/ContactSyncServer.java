/*
 * Stand-in for the contact server's two-way sync routes (v5), over ContactServer's per-user store, so
 * that a v4 backup and a v5 sync see the same contacts, groups and photos. Besides the store it keeps,
 * per user, the server version at which each contact, its group titles and its photo last changed
 * (stamped by the v5 writes, and for other changes when a checksum request first sees them). A value
 * that differs from the device's is the server's change ("s_") when it was stamped after the version
 * the device last synced at, else the device's ("c_"). A contact's group titles are kept on it ("cgt");
 * a contact without them has the titles of its v4 groups. A contact's own photo is named by its sid.
 */
package stub.server;

import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactSyncServer {
    private static final Map<ContactServer.Account, Map<String, long[]>> stamps = new HashMap<>();
    private static final Map<ContactServer.Account, Map<String, String>> seen = new HashMap<>();

    private ContactSyncServer() {
    }

    public static void register(LoopbackServer s) {
        synchronized (stamps) {
            stamps.clear();
            seen.clear();
        }
        s.route("v5/checksum.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> checksum(a, new JSONObject(ex.text()))));
        s.route("v5/photo/checksum.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> photoChecksum(a, new JSONObject(ex.text()))));
        s.route("v5/contactbackup.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> observe(a, backup(a, new JSONObject(ex.text())))));
        s.route("v5/contactrevert.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> revert(a, new JSONObject(ex.text()))));
        s.route("v5/categorybackup.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> observe(a, groupBackup(a, new JSONObject(ex.text())))));
        s.route("v5/categoryrevert.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> groupRevert(a, new JSONObject(ex.text()))));
        s.route("v5/fast/photoback.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> observe(a, fastPhotoBackup(a, new JSONObject(ex.text())))));
        s.route("v5/stream/photobackup.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> observe(a, ContactServer.photoBackup(a, ex))));
        s.route("v5/batch/photorevert.action", ex -> ContactServer.answer(ex, ContactServer.account(ex),
                a -> photoRevert(a, new JSONObject(ex.text()))));
        s.route("v5/nfs/photo.action", ex -> {
            ContactServer.Account a = ContactServer.account(ex);
            if (a == null) {
                ex.reply(401, "no live ticket");
                return;
            }
            byte[] photo;
            synchronized (a) {
                photo = a.photos.get(Long.parseLong(ex.param("psid")));
            }
            if (photo == null) {
                ex.reply(404, "no photo " + ex.param("psid"));
            } else {
                ex.reply(200, photo, "image/jpeg");
            }
        });
    }

    /**
     * What the server holds for a user, for the tests: per contact "name phone...", with " +photo"
     * when it has a photo and " [titles]" when it is in groups, sorted.
     */
    public static List<String> contacts(String user) {
        ContactServer.Account a;
        synchronized (ContactServer.accounts) {
            a = ContactServer.accounts.get(user);
        }
        List<String> list = new ArrayList<>();
        if (a == null) {
            return list;
        }
        synchronized (a) {
            for (Map.Entry<Long, JSONObject> c : a.contacts.entrySet()) {
                String name = "";
                List<String> values = new ArrayList<>();
                JSONArray fs = c.getValue().optJSONArray("fs");
                for (int i = 0; fs != null && i < fs.length(); i++) {
                    Object v = fs.optJSONObject(i).opt("v");
                    if (v instanceof JSONObject) {
                        name = ((JSONObject) v).optString("dn");
                    } else {
                        values.add(String.valueOf(v));
                    }
                }
                Collections.sort(values);
                values.add(0, name);
                StringBuilder sb = new StringBuilder(String.join(" ", values));
                sb.append(a.photos.containsKey(c.getKey()) ? " +photo" : "");
                List<String> titles = titles(a, c.getValue());
                list.add(sb + (titles.isEmpty() ? "" : " " + titles));
            }
        }
        Collections.sort(list);
        return list;
    }

    /** Stamps every value that changed since last seen with the current version; returns the reply. */
    private static JSONObject observe(ContactServer.Account a, JSONObject reply) throws JSONException {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<Long, JSONObject> c : a.contacts.entrySet()) {
            values.put("ct:" + c.getKey(), ContactServer.checksumOf(c.getValue()));
            values.put("cg:" + c.getKey(), String.join("\n", titles(a, c.getValue())));
        }
        for (Map.Entry<Long, byte[]> p : a.photos.entrySet()) {
            values.put("pt:" + p.getKey(), adler(p.getValue()));
        }
        synchronized (stamps) {
            Map<String, String> before = seen.computeIfAbsent(a, k -> new HashMap<>());
            Map<String, long[]> at = stamps.computeIfAbsent(a, k -> new HashMap<>());
            for (Map.Entry<String, String> v : values.entrySet()) {
                if (!v.getValue().equals(before.get(v.getKey()))) {
                    at.put(v.getKey(), new long[] {a.version});
                }
            }
            before.clear();
            before.putAll(values);
        }
        return reply;
    }

    /** True when the server changed the value after the device's last sync at version. */
    private static boolean serverChanged(ContactServer.Account a, String key, long version) {
        synchronized (stamps) {
            long[] at = stamps.get(a).get(key);
            return at != null && at[0] > version;
        }
    }

    private static String adler(byte[] photo) {
        return String.valueOf(CrcAdlerUtil.computeAdler32(photo));
    }

    /** The contact's group titles, sorted. */
    private static List<String> titles(ContactServer.Account a, JSONObject contact) {
        List<String> titles = new ArrayList<>();
        JSONArray cgt = contact.optJSONArray("cgt");
        JSONArray cg = cgt != null ? cgt : contact.optJSONArray("ct_cg");
        for (int i = 0; cg != null && i < cg.length(); i++) {
            String title = cgt != null ? cg.optString(i) : a.groups.get(cg.optLong(i));
            if (title != null) {
                titles.add(title);
            }
        }
        Collections.sort(titles);
        return titles;
    }

    private static JSONObject lists(String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            o.put(key, new JSONArray());
        }
        return o;
    }

    private static JSONObject checksum(ContactServer.Account a, JSONObject request) throws JSONException {
        observe(a, null);
        long version = request.optLong("version", -1);
        JSONObject reply = new JSONObject().put("sync_type", 0);
        if (request.has("ct")) {
            JSONObject ct = lists("c_add", "c_del", "c_diff", "s_add", "s_del", "s_diff");
            Set<Long> claimed = new HashSet<>();
            JSONArray sent = request.getJSONArray("ct");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                if (!item.has("sid")) {
                    ct.getJSONArray("c_add").put(item.getInt("cid"));
                    continue;
                }
                long sid = item.getLong("sid");
                claimed.add(sid);
                JSONObject held = a.contacts.get(sid);
                if (held == null) {
                    ct.getJSONArray("s_del").put(sid);
                } else if (!ContactServer.checksumOf(held).equals(
                        item.optString("adler") + "$" + item.optString("crc"))) {
                    ct.getJSONArray(serverChanged(a, "ct:" + sid, version) ? "s_diff" : "c_diff").put(sid);
                }
            }
            JSONArray deleted = request.optJSONArray("c_del");
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                long sid = deleted.getLong(i);
                if (a.contacts.containsKey(sid) && claimed.add(sid)) {
                    ct.getJSONArray("c_del").put(sid);
                }
            }
            for (Long sid : a.contacts.keySet()) {
                if (!claimed.contains(sid)) {
                    ct.getJSONArray("s_add").put(sid);
                }
            }
            reply.put("ct", ct);
        }
        if (request.has("ct_cg")) {
            JSONObject cg = lists("c_diff", "s_add", "s_diff");
            Map<Long, List<String>> device = new HashMap<>();
            JSONArray sent = request.getJSONArray("ct_cg");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                List<String> titles = new ArrayList<>();
                for (int j = 0; j < item.getJSONArray("cg").length(); j++) {
                    titles.add(item.getJSONArray("cg").getString(j));
                }
                Collections.sort(titles);
                device.put(item.getLong("sid"), titles);
            }
            for (Map.Entry<Long, JSONObject> c : a.contacts.entrySet()) {
                List<String> mine = device.getOrDefault(c.getKey(), Collections.emptyList());
                if (!mine.equals(titles(a, c.getValue()))) {
                    String key = !serverChanged(a, "cg:" + c.getKey(), version) ? "c_diff"
                            : device.containsKey(c.getKey()) ? "s_diff" : "s_add";
                    cg.getJSONArray(key).put(c.getKey());
                }
            }
            reply.put("cg", cg);
        }
        return reply;
    }

    private static JSONObject photoChecksum(ContactServer.Account a, JSONObject request) throws JSONException {
        observe(a, null);
        long version = request.optLong("version", -1);
        JSONObject pt = lists("c_diff", "c_add", "exist", "cexist", "s_add", "s_diff", "s_del");
        Map<String, Long> byAdler = new HashMap<>();
        for (Map.Entry<Long, byte[]> p : a.photos.entrySet()) {
            if (a.contacts.containsKey(p.getKey())) {
                byAdler.putIfAbsent(adler(p.getValue()), p.getKey());
            }
        }
        Set<Long> sent = new HashSet<>();
        JSONArray portraits = request.optJSONArray("pt");
        for (int i = 0; portraits != null && i < portraits.length(); i++) {
            JSONObject p = portraits.getJSONObject(i);
            long sid = p.getLong("sid");
            sent.add(sid);
            byte[] held = a.photos.get(sid);
            if (!a.contacts.containsKey(sid)) {
                pt.getJSONArray("s_del").put(String.valueOf(sid));
            } else if (held != null && !adler(held).equals(p.getString("adler"))
                    && serverChanged(a, "pt:" + sid, version)) {
                pt.getJSONArray("s_diff").put(pair("psid", sid, "csid", sid));
            } else if (held == null || !adler(held).equals(p.getString("adler"))) {
                pt.getJSONArray("c_diff").put(String.valueOf(sid));
                Long psid = byAdler.get(p.getString("adler"));
                if (psid != null) {
                    pt.getJSONArray("exist").put(pair("csid", sid, "psid", psid));
                }
            }
        }
        JSONArray clients = request.optJSONArray("cpt");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            JSONObject p = clients.getJSONObject(i);
            pt.getJSONArray("c_add").put(String.valueOf(p.getInt("cid")));
            Long psid = byAdler.get(p.getString("adler"));
            if (psid != null) {
                pt.getJSONArray("cexist").put(pair("cid", p.getInt("cid"), "psid", psid));
            }
        }
        for (Long sid : a.photos.keySet()) {
            if (a.contacts.containsKey(sid) && !sent.contains(sid)) {
                pt.getJSONArray("s_add").put(pair("psid", sid, "csid", sid));
            }
        }
        return new JSONObject().put("pt", pt);
    }

    private static JSONObject pair(String key1, Object value1, String key2, Object value2) throws JSONException {
        return new JSONObject().put(key1, String.valueOf(value1)).put(key2, String.valueOf(value2));
    }

    /** As the v4 backup, but an update keeps the contact's group titles. */
    private static JSONObject backup(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray done = new JSONArray();
        JSONArray contacts = request.optJSONArray("ct");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String op = c.getString("op");
            long sid = "add".equals(op) ? ContactServer.ids.incrementAndGet() : c.getLong("sid");
            if ("delete".equals(op)) {
                a.contacts.remove(sid);
                a.photos.remove(sid);
            } else {
                JSONObject old = a.contacts.get(sid);
                a.contacts.put(sid, new JSONObject().put("sid", sid).put("st", c.optInt("st"))
                        .put("fs", c.optJSONArray("fs")).put("ct_cg", c.optJSONArray("ct_cg"))
                        .putOpt("cgt", old == null ? null : old.optJSONArray("cgt")));
            }
            done.put(new JSONObject().put("op", op).put("cid", c.optInt("cid")).put("sid", sid));
        }
        a.version++;
        return new JSONObject().put("ct", done);
    }

    /** The asked contacts without their groups (those come through categoryrevert). */
    private static JSONObject revert(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray sids = request.optJSONArray("ct");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sids.getLong(i);
            JSONObject held = a.contacts.get(sid);
            if (held == null) {
                answer.put(new JSONObject().put("op", "delete").put("sid", sid));
            } else {
                JSONObject c = new JSONObject(held.toString()).put("op", "add");
                c.remove("ct_cg");
                c.remove("cgt");
                answer.put(c);
            }
        }
        return new JSONObject().put("ct", answer);
    }

    private static JSONObject groupBackup(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray contacts = request.optJSONArray("ct_cg");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            JSONObject held = a.contacts.get(c.getLong("sid"));
            if (held != null) {
                held.put("cgt", c.optJSONArray("cg") == null ? new JSONArray() : c.getJSONArray("cg"));
            }
        }
        a.version++;
        return new JSONObject();
    }

    private static JSONObject groupRevert(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray sids = request.optJSONArray("ct_cg");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            JSONObject held = a.contacts.get(sids.getLong(i));
            if (held != null) {
                answer.put(new JSONObject().put("sid", String.valueOf(sids.getLong(i)))
                        .put("cg", new JSONArray(titles(a, held))));
            }
        }
        return new JSONObject().put("ct", answer);
    }

    private static JSONObject fastPhotoBackup(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray portraits = request.optJSONArray("pt");
        for (int i = 0; portraits != null && i < portraits.length(); i++) {
            JSONObject p = portraits.getJSONObject(i);
            byte[] photo = a.photos.get(p.getLong("psid"));
            if (photo != null) {
                a.photos.put(p.getLong("csid"), photo);
            }
        }
        a.version++;
        return new JSONObject();
    }

    /** Where each asked photo lies: a path on this server. */
    private static JSONObject photoRevert(ContactServer.Account a, JSONObject request) throws JSONException {
        JSONArray nfs = new JSONArray();
        JSONArray psids = request.optJSONArray("pt");
        for (int i = 0; psids != null && i < psids.length(); i++) {
            byte[] photo = a.photos.get(psids.getLong(i));
            if (photo != null) {
                nfs.put(new JSONObject().put("sid", psids.getString(i)).put("adler", adler(photo))
                        .put("path", "v5/nfs/photo.action?psid=" + psids.getString(i)));
            }
        }
        return new JSONObject().put("nfs", nfs).put("pilot", new JSONArray());
    }
}
