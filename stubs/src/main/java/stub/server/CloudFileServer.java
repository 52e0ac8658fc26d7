/*
 * Stand-in for the app-config service (profiles: v1/backup, v1/querylist, v1/getdata,
 * v1/defconfig/get.action), the object storage (sessions, buckets, chunked and batch transfers) and
 * the contact server's checknetwork: routes of the loopback server. It keeps, per user (the owner
 * of the ticket sent, as the sign-in server knows it), in memory what is uploaded and gives that
 * back to a query or a download.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFileServer {
    /** A stored object: its owner, its bytes and whether its last part came. */
    private static final class StoredObject {
        final String owner;
        final String location;
        byte[] data = new byte[0];
        boolean committed;

        StoredObject(String owner, String location) {
            this.owner = owner;
            this.location = location;
        }
    }

    /** User to the profiles they backed up, oldest first. */
    private static final Map<String, List<JSONObject>> profiles = new ConcurrentHashMap<>();
    /** "data_key/data_category" to the default profile the service holds for it. */
    private static final Map<String, JSONObject> defaults = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "bucket/key" to the object. */
    private static final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    /** An app server's upload callback: an object came, with the callback_* query parameters. */
    public interface Callback {
        void stored(String user, String location, int size, Map<String, String> params);
    }

    /** Bucket to the app server that the object storage calls back when an object of it is committed. */
    public static final Map<String, Callback> callbacks = new ConcurrentHashMap<>();

    public static void register(LoopbackServer s) {
        profiles.clear();
        defaults.clear();
        sessions.clear();
        objects.clear();
        s.route("checknetwork", ex -> ex.reply(200, "PIMAPIOK"));
        s.route("v1/backup", ex -> json(ex, backup(ex)));
        s.route("v1/querylist", ex -> json(ex, queryList(ex)));
        s.route("v1/getdata", ex -> json(ex, getData(ex)));
        s.route("v1/defconfig/get.action", ex -> json(ex, defaultProfile(ex)));
        s.route("v2/session", ex -> {
            String user = SignInServer.owner(ex.param("lpsust"));
            if (user == null) {
                ex.reply(401, "{\"error\":\"unknown ticket\"}");
                return;
            }
            String session = "sess" + ids.incrementAndGet() + Long.toHexString(System.nanoTime());
            sessions.put(session, user);
            ex.reply(200, "{\"session_id\":\"" + session + "\"}");
        });
        s.route("v2/bucket/", ex -> {
            String user = sessionUser(ex);
            if (user == null) {
                return;
            }
            String path = ex.path();
            if (path.startsWith("v2/bucket/ops/batch-create/")) {
                String bucket = path.substring("v2/bucket/ops/batch-create/".length());
                JSONArray created = new JSONArray();
                for (int i = Integer.parseInt(ex.param("object_count")); i > 0; i--) {
                    created.put(create(s, user, bucket));
                }
                ex.reply(200, created.toString());
            } else {
                ex.reply(200, create(s, user, path.substring("v2/bucket/".length())).toString());
            }
        });
        s.route("v2/object/", ex -> {
            String path = ex.path();
            if (path.startsWith("v2/object/ops/batch-upload/")) {
                batchUpload(ex, path.substring("v2/object/ops/batch-upload/".length()));
            } else if (path.startsWith("v2/object/ops/batch-download/")) {
                batchDownload(ex, path.substring("v2/object/ops/batch-download/".length()));
            } else if ("GET".equals(ex.method())) {
                StoredObject o = objects.get(path.substring("v2/object/".length()));
                if (o == null || !o.committed) {
                    ex.reply(404, "no such object");
                } else {
                    ex.reply(200, o.data, "application/octet-stream");
                }
            } else {
                writePart(ex, path.substring("v2/object/".length()));
            }
        });
    }

    /** Sets the default profile the service gives for a data key (and category, may be null). */
    public static void putDefault(String dataKey, String category, String dataValue) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("data_id", ids.incrementAndGet()).put("data_value", dataValue)
                    .put("time", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        defaults.put(dataKey + "/" + category, profile);
    }

    private static void json(Exchange ex, JSONObject reply) throws IOException {
        if (reply != null) {
            ex.reply(200, reply.toString());
        }
    }

    /** The owner of the ticket sent; answers 401 and null when it is unknown. */
    private static String user(Exchange ex) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        if (user == null) {
            ex.reply(401, "{\"error\":\"unknown ticket\"}");
        }
        return user;
    }

    private static String sessionUser(Exchange ex) throws IOException {
        String session = ex.header("X-Lenovows-Authorization");
        String user = session == null ? null : sessions.get(session);
        if (user == null) {
            ex.reply(401, "{\"error\":\"no session\"}");
        }
        return user;
    }

    private static JSONObject result(int result, String error) {
        try {
            return new JSONObject().put("result", result).putOpt("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject backup(Exchange ex) throws IOException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        try {
            JSONObject request = new JSONObject(ex.text());
            if (request.optString("data_key").isEmpty()) {
                return result(2, "data_key missing");
            }
            long id = ids.incrementAndGet();
            JSONObject profile = new JSONObject();
            profile.put("data_id", id).put("time", String.valueOf(System.currentTimeMillis()))
                    .put("device_id", request.optString("device_id")).put("device_model", request.optString("device_model"))
                    .put("data_key", request.getString("data_key")).putOpt("data_category", request.opt("data_category"))
                    .put("data_value", request.optString("data_value")).put("attachment", "").put("size", 0);
            profiles.computeIfAbsent(user, u -> new ArrayList<>()).add(profile);
            return result(0, null).put("data_id", id);
        } catch (JSONException e) {
            return result(2, "bad request: " + e.getMessage());
        }
    }

    private static JSONObject queryList(Exchange ex) throws IOException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        Map<String, String> p = ex.params();
        List<JSONObject> mine = profiles.getOrDefault(user, new ArrayList<>());
        JSONArray data = new JSONArray();
        int skip = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : Integer.MAX_VALUE;
        for (int i = mine.size() - 1; i >= 0 && data.length() < limit; i--) {
            JSONObject profile = mine.get(i);
            if (profile.optString("data_key").equals(p.get("data_key"))
                    && (p.get("data_category") == null || p.get("data_category").equals(profile.optString("data_category")))
                    && skip-- <= 0) {
                data.put(profile);
            }
        }
        try {
            return result(0, null).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject getData(Exchange ex) throws IOException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        JSONObject profile = find(user, ex.param("data_id"));
        if (profile == null) {
            return result(1, "no such data");
        }
        try {
            return new JSONObject(profile.toString()).put("result", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(String user, String dataId) {
        for (JSONObject profile : profiles.getOrDefault(user, new ArrayList<>())) {
            if (String.valueOf(profile.optLong("data_id")).equals(dataId)) {
                return profile;
            }
        }
        return null;
    }

    private static JSONObject defaultProfile(Exchange ex) throws IOException {
        JSONObject profile = defaults.get(ex.param("data_key") + "/" + ex.param("data_category"));
        if (profile == null) {
            return result(1, "no default profile");
        }
        try {
            return new JSONObject(profile.toString()).put("result", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject create(LoopbackServer s, String user, String bucket) {
        String key = "obj" + ids.incrementAndGet();
        String location = s.url() + "v2/object/" + bucket + "/" + key;
        objects.put(bucket + "/" + key, new StoredObject(user, location));
        try {
            return new JSONObject().put("bucket_name", bucket).put("key", key).put("location", location);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One segment of a chunked upload, at the range it names; the commit ends the object. */
    private static void writePart(Exchange ex, String bucketKey) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            return;
        }
        StoredObject o = objects.get(bucketKey);
        String range = ex.header("X-Lenovows-Range");
        if (o == null || !o.owner.equals(user)) {
            ex.reply(403, "{\"error\":\"not your object\"}");
            return;
        }
        byte[] body = ex.body();
        int start = Integer.parseInt(range.substring(0, range.indexOf('-')));
        int end = Integer.parseInt(range.substring(range.indexOf('-') + 1));
        if (end - start + 1 != body.length || start > o.data.length) {
            ex.reply(400, "{\"error\":\"range " + range + " does not fit\"}");
            return;
        }
        byte[] data = java.util.Arrays.copyOf(o.data, Math.max(o.data.length, end + 1));
        System.arraycopy(body, 0, data, start, body.length);
        o.data = data;
        if ("true".equals(ex.header("X-Lenovows-Commit"))) {
            o.committed = true;
            Callback callback = callbacks.get(bucketKey.substring(0, bucketKey.indexOf('/')));
            if (callback != null && "true".equals(ex.header("X-Lenovows-OSS-Callback-Enabled"))) {
                callback.stored(user, o.location, o.data.length, ex.params());
            }
            if ("true".equals(ex.header("X-Lenovows-OSS-Callback-Enabled")) && ex.param("callback_dataId") != null) {
                JSONObject profile = find(user, ex.param("callback_dataId"));
                if (profile != null) {
                    try {
                        profile.put("attachment", o.location).put("size", o.data.length);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        ex.reply(200, "{\"key\":\"" + bucketKey + "\",\"length\":" + o.data.length + "}");
    }

    private static void batchUpload(Exchange ex, String bucket) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            return;
        }
        String type = ex.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        JSONArray stored = new JSONArray();
        for (Map.Entry<String, byte[]> part : multipart(ex.body(), boundary).entrySet()) {
            StoredObject o = objects.get(bucket + "/" + part.getKey());
            if (o != null && o.owner.equals(user)) {
                o.data = part.getValue();
                o.committed = true;
                stored.put(part.getKey());
            }
        }
        ex.reply(200, "{\"success_keys\":" + stored + "}");
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new java.util.LinkedHashMap<>();
        byte[] sep = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, sep, 0);
        while (at >= 0) {
            int headStart = at + sep.length + 2;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(all, sep, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(all, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            parts.put(name, java.util.Arrays.copyOfRange(all, headEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void batchDownload(Exchange ex, String bucket) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            return;
        }
        try {
            JSONArray keys = new JSONObject(ex.text()).getJSONArray("keys");
            JSONArray meta = new JSONArray();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < keys.length(); i++) {
                StoredObject o = objects.get(bucket + "/" + keys.getString(i));
                byte[] bytes = o != null && o.committed && o.owner.equals(user) ? o.data : new byte[0];
                meta.put(new JSONObject().put("key", keys.getString(i)).put("length", bytes.length));
                data.write(bytes);
            }
            byte[] head = meta.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head);
            data.writeTo(out);
            ex.setHeader("X-Lenovows-OSS-Meta-Length", String.valueOf(head.length));
            ex.reply(200, out.toByteArray(), "application/octet-stream");
        } catch (JSONException e) {
            ex.reply(400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }
}
