/*
 * Stand-in for the contact cloud server (v4 backup and restore, photo streams, the v5 photo commit),
 * on the loopback server. It keeps each user's contacts, groups and photos in memory (the user is the
 * owner of the ticket the SDK sends as lpsust; without a live ticket it answers 401), assigns server
 * ids (above 2^31, as long ids) and compares what a device sends in v4/checksum.action with what it
 * holds: c_add (new on the device), dup (new on the device but equal to a contact or group it
 * holds), diff (changed), s_delete (held by the device but gone here), s_add (held here only). A
 * contact's checksum is computed from its fields by the same rule as the device's. Answers are
 * gzipped where the SDK asks with gzip=true.
 */
package stub.server;

import android.util.Base64;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactServer {
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final AtomicLong ids = new AtomicLong(3000000000L);

    static final class Account {
        final Map<Long, JSONObject> contacts = new LinkedHashMap<>();
        final Map<Long, String> groups = new LinkedHashMap<>();
        final Map<Long, byte[]> photos = new LinkedHashMap<>();
        /** Photos stored in the file space: sid to {"path", "photolength"}. */
        final Map<Long, JSONObject> photoFiles = new LinkedHashMap<>();
        long version = 0;
    }

    private ContactServer() {
    }

    public static void register(LoopbackServer s) {
        synchronized (accounts) {
            accounts.clear();
        }
        s.route("v4/count.action", ex -> answer(ex, account(ex),
                a -> new JSONObject().put("count", a.contacts.size())));
        s.route("v4/version.action", ex -> answer(ex, account(ex), a -> new JSONObject().put("version", a.version)));
        s.route("v4/checksum.action", ex -> answer(ex, account(ex), a -> checksum(a, new JSONObject(ex.text()))));
        s.route("v4/contactbackup.action", ex -> answer(ex, account(ex), a -> backup(a, new JSONObject(ex.text()))));
        s.route("v4/revert.action", ex -> answer(ex, account(ex), a -> revert(a, new JSONObject(ex.text()))));
        s.route("v4/categorybackup.action", ex -> answer(ex, account(ex),
                a -> groupBackup(a, new JSONObject(ex.text()))));
        s.route("v4/categoryrevert.action", ex -> answer(ex, account(ex),
                a -> groupRevert(a, new JSONObject(ex.text()))));
        s.route("v4/stream/photobackup.action", ex -> answer(ex, account(ex), a -> photoBackup(a, ex)));
        s.route("v5/stream/photobackup.action", ex -> answer(ex, account(ex), a -> photoBackup(a, ex)));
        s.route("v5/photobackup.action", ex -> answer(ex, account(ex), a -> photoCommit(a, new JSONObject(ex.text()))));
        s.route("v4/stream/photorevert.action", ex -> answer(ex, account(ex),
                a -> photoRevert(a, new JSONObject(ex.text()))));
        s.route("v5/stream/photorevert.action", ex -> answer(ex, account(ex),
                a -> photoRevert(a, new JSONObject(ex.text()))));
    }

    /** Deletes a contact on the server, as another device of the user would. */
    public static void deleteContact(long sid) {
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.contacts.remove(sid) != null) {
                    a.photos.remove(sid);
                    a.version++;
                }
            }
        }
    }

    interface Handler {
        JSONObject handle(Account account) throws IOException, JSONException;
    }

    /** The account of the user whose ticket came with the request, null when the ticket is not live. */
    static Account account(Exchange ex) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        synchronized (accounts) {
            return user == null ? null : accounts.computeIfAbsent(user, u -> new Account());
        }
    }

    static void answer(Exchange ex, Account account, Handler handler) throws IOException {
        if (account == null) {
            ex.reply(401, "no live ticket");
            return;
        }
        JSONObject reply;
        try {
            synchronized (account) {
                reply = handler.handle(account).put("result", 0);
            }
        } catch (JSONException e) {
            reply = new JSONObject();
            try {
                reply.put("result", 1).put("error", String.valueOf(e.getMessage()));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        if ("true".equals(ex.param("gzip"))) {
            ex.replyGzip(200, reply.toString());
        } else {
            ex.reply(200, reply.toString());
        }
    }

    private static JSONObject checksum(Account a, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("mcc", 0);
        if (request.has("cg")) {
            Map<Long, String> held = new LinkedHashMap<>();
            for (Map.Entry<Long, String> g : a.groups.entrySet()) {
                held.put(g.getKey(), g.getValue());
            }
            reply.put("cg", compare(request.getJSONArray("cg"), held, "n"));
        }
        if (request.has("ct")) {
            Map<Long, String> held = new LinkedHashMap<>();
            for (Map.Entry<Long, JSONObject> c : a.contacts.entrySet()) {
                held.put(c.getKey(), checksumOf(c.getValue()));
            }
            reply.put("ct", compare(request.getJSONArray("ct"), held, null));
        }
        if (request.has("pt")) {
            JSONObject pt = new JSONObject();
            JSONArray sent = request.getJSONArray("pt");
            Set<Long> seen = new HashSet<>();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject p = sent.getJSONObject(i);
                long sid = p.getLong("sid");
                seen.add(sid);
                byte[] photo = a.photos.get(sid);
                if (photo == null) {
                    pt.append("s_delete", sid);
                } else if (photo.length != p.optInt("len")) {
                    pt.append("diff", sid);
                }
            }
            for (Long sid : a.photos.keySet()) {
                if (!seen.contains(sid) && a.contacts.containsKey(sid)) {
                    pt.append("s_add", sid);
                }
            }
            reply.put("pt", pt);
        }
        return reply;
    }

    /**
     * Sorts what the device sent against what is held (sid to a value: a group's title or a
     * contact's checksum): the device's value is its "n" field, or its "adler$crc".
     */
    private static JSONObject compare(JSONArray sent, Map<Long, String> held, String valueKey) throws JSONException {
        JSONObject answer = new JSONObject();
        for (String key : new String[] {"c_add", "dup", "diff", "s_delete", "s_add"}) {
            answer.put(key, new JSONArray());
        }
        Set<Long> claimed = new HashSet<>();
        List<JSONObject> unknown = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            if (!item.has("sid")) {
                unknown.add(item);
                continue;
            }
            long sid = item.getLong("sid");
            claimed.add(sid);
            if (!held.containsKey(sid)) {
                answer.getJSONArray("s_delete").put(sid);
            } else if (!held.get(sid).equals(valueOf(item, valueKey))) {
                answer.getJSONArray("diff").put(sid);
            }
        }
        for (JSONObject item : unknown) {
            Long match = null;
            for (Map.Entry<Long, String> h : held.entrySet()) {
                if (!claimed.contains(h.getKey()) && h.getValue().equals(valueOf(item, valueKey))) {
                    match = h.getKey();
                    break;
                }
            }
            if (match == null) {
                answer.getJSONArray("c_add").put(item.getInt("cid"));
            } else {
                claimed.add(match);
                answer.getJSONArray("dup").put(new JSONObject().put("cid", item.getInt("cid")).put("sid", match));
            }
        }
        for (Long sid : held.keySet()) {
            if (!claimed.contains(sid)) {
                answer.getJSONArray("s_add").put(sid);
            }
        }
        return answer;
    }

    private static String valueOf(JSONObject item, String valueKey) {
        return valueKey != null ? item.optString(valueKey) : item.optString("adler") + "$" + item.optString("crc");
    }

    /** The checksum of a held contact: its fields in order as "kind:flag:value", starred, group sids. */
    static String checksumOf(JSONObject contact) {
        List<Field> fields = new ArrayList<>();
        JSONArray fs = contact.optJSONArray("fs");
        for (int i = 0; fs != null && i < fs.length(); i++) {
            Field f = Field.fromJSON(fs.optJSONObject(i));
            if (!f.toString().trim().isEmpty() && !"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype)) {
                fields.add(f);
            }
        }
        Collections.sort(fields);
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            sb.append(f.mimetype).append(':').append(f.flag).append(':').append(f).append('\n');
        }
        sb.append("star:").append(contact.optInt("st") == 1).append('\n').append("categorys:");
        List<Long> groups = new ArrayList<>();
        JSONArray cg = contact.optJSONArray("ct_cg");
        for (int i = 0; cg != null && i < cg.length(); i++) {
            groups.add(cg.optLong(i));
        }
        Collections.sort(groups);
        for (Long g : groups) {
            sb.append(g).append(' ');
        }
        String[] checksum = ChecksumUtil.computeChecksum(sb.toString());
        return checksum[0] + "$" + checksum[1];
    }

    private static JSONObject backup(Account a, JSONObject request) throws JSONException {
        JSONArray done = new JSONArray();
        JSONArray contacts = request.optJSONArray("ct");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String op = c.getString("op");
            long sid = "add".equals(op) ? ids.incrementAndGet() : c.getLong("sid");
            if ("delete".equals(op)) {
                a.contacts.remove(sid);
                a.photos.remove(sid);
            } else {
                a.contacts.put(sid, new JSONObject().put("sid", sid).put("st", c.optInt("st"))
                        .put("fs", c.optJSONArray("fs")).put("ct_cg", c.optJSONArray("ct_cg")));
            }
            done.put(new JSONObject().put("op", op).put("cid", c.optInt("cid")).put("sid", sid));
        }
        a.version++;
        return new JSONObject().put("ct", done);
    }

    private static JSONObject revert(Account a, JSONObject request) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray sids = request.optJSONArray("ct");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sids.getLong(i);
            JSONObject held = a.contacts.get(sid);
            answer.put(held == null ? new JSONObject().put("op", "delete").put("sid", sid)
                    : new JSONObject(held.toString()).put("op", "add"));
        }
        return new JSONObject().put("ct", answer);
    }

    private static JSONObject groupBackup(Account a, JSONObject request) throws JSONException {
        JSONArray done = new JSONArray();
        JSONArray groups = request.optJSONArray("cg");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            String op = g.getString("op");
            long sid = "add".equals(op) || !g.has("sid") ? ids.incrementAndGet() : g.getLong("sid");
            if ("delete".equals(op)) {
                a.groups.remove(sid);
            } else {
                a.groups.put(sid, g.optString("n"));
            }
            done.put(new JSONObject().put("op", op).put("cid", g.optInt("cid")).put("sid", sid)
                    .put("n", g.optString("n")));
        }
        a.version++;
        return new JSONObject().put("cg", done);
    }

    private static JSONObject groupRevert(Account a, JSONObject request) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray sids = request.optJSONArray("cg");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sids.getLong(i);
            if (a.groups.containsKey(sid)) {
                answer.put(new JSONObject().put("op", "add").put("sid", sid).put("n", a.groups.get(sid)));
            }
        }
        return new JSONObject().put("cg", answer);
    }

    /** Multipart parts named by the contact's sid ("sid", or "SID:sid,sid...;ADLER:adler" for every contact of a photo) hold the photos. */
    static JSONObject photoBackup(Account a, Exchange ex) throws IOException, JSONException {
        String type = String.valueOf(ex.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new JSONException("not multipart: " + type);
        }
        byte[] body = ex.body();
        String mark = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] boundary = ("--" + mark).getBytes(StandardCharsets.ISO_8859_1);
        int stored = 0;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            if (name.startsWith("SID:")) {
                name = name.substring(4, name.contains(";") ? name.indexOf(';') : name.length());
            }
            byte[] photo = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, photo, 0, photo.length);
            for (String sid : name.split(",")) {
                a.photos.put(Long.parseLong(sid), photo);
            }
            stored++;
            start = next;
        }
        if (stored > 0) {
            a.version++;
        }
        return new JSONObject().put("count", stored);
    }

    /** Records where the file space holds each photo (the photo uploader's commit). */
    private static JSONObject photoCommit(Account a, JSONObject request) throws JSONException {
        JSONArray photos = request.getJSONArray("pt");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            a.photoFiles.put(p.getLong("sid"), new JSONObject().put("path", p.getString("path"))
                    .put("photolength", p.getLong("photolength")));
        }
        a.version++;
        return new JSONObject().put("count", photos.length());
    }

    private static JSONObject photoRevert(Account a, JSONObject request) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray sids = request.optJSONArray("pt");
        for (int i = 0; sids != null && i < sids.length(); i++) {
            long sid = sids.getLong(i);
            byte[] photo = a.photos.get(sid);
            if (photo != null) {
                answer.put(new JSONObject().put("sid", String.valueOf(sid))
                        .put("img", Base64.encodeToString(photo, Base64.NO_WRAP)));
            }
        }
        return new JSONObject().put("pt", answer);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
