/*
 * Stand-in for the app-backup server (v3/backupcheck, appquery, appupload, applink, removelink,
 * removedatalink, appcount, and the APK download URLs it hands out): routes of the loopback server.
 * It keeps in memory the APKs uploaded (by package, version and signer key) and, per user (the
 * owner of the ticket sent), the apps they backed up and the app data that the object storage
 * (CloudFileServer, bucket "appdata") reports through its upload callback.
 */
package stub.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    /** An uploaded APK. */
    private static final class Apk {
        String pn, vn, pk, label;
        int vc;
        byte[] bytes;
        long time;
    }

    /** App data stored in the object storage. */
    private static final class Data {
        String location;
        long size, time;
    }

    /** "pn|vc|pk" to the APK. */
    private static final Map<String, Apk> apks = new ConcurrentHashMap<>();
    /** User to package to the key of the APK they backed up. */
    private static final Map<String, Map<String, String>> links = new ConcurrentHashMap<>();
    /** User to package to its data. */
    private static final Map<String, Map<String, Data>> data = new ConcurrentHashMap<>();

    public static void register(LoopbackServer s) {
        apks.clear();
        links.clear();
        data.clear();
        CloudFileServer.callbacks.put("appdata", AppServer::dataStored);
        s.route("v3/backupcheck", ex -> json(ex, AppServer::backupCheck));
        s.route("v3/appquery", ex -> json(ex, e -> query(e, s.url())));
        s.route("v3/appupload", ex -> json(ex, AppServer::upload));
        s.route("v3/applink", ex -> json(ex, AppServer::link));
        s.route("v3/removelink", ex -> json(ex, e -> remove(e, links)));
        s.route("v3/removedatalink", ex -> json(ex, e -> remove(e, data)));
        s.route("v3/appcount", ex -> {
            String user = user(ex);
            if (user != null) {
                ex.reply(200, "{\"result\":0,\"count\":" + of(links, user).size() + ",\"data_count\":"
                        + of(data, user).size() + "}");
            }
        });
        s.route("v3/appfile/", ex -> {
            Apk apk = apks.get(URLDecoder.decode(ex.path().substring("v3/appfile/".length()), "UTF-8"));
            if (apk == null) {
                ex.reply(404, "no such apk");
            } else {
                ex.reply(200, apk.bytes, "application/vnd.android.package-archive");
            }
        });
    }

    private interface Handler {
        JSONObject handle(Exchange ex) throws IOException, JSONException;
    }

    /** Answers the handler's JSON; a request it can't read gets 400. */
    private static void json(Exchange ex, Handler handler) throws IOException {
        try {
            JSONObject reply = handler.handle(ex);
            if (reply != null) {
                ex.reply(200, reply.toString());
            }
        } catch (JSONException e) {
            ex.reply(400, String.valueOf(e));
        }
    }

    private static String user(Exchange ex) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        if (user == null) {
            ex.reply(401, "{\"error\":\"unknown ticket\"}");
        }
        return user;
    }

    private static <V> Map<String, V> of(Map<String, Map<String, V>> map, String user) {
        return map.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private static String key(String pn, int vc, String pk) {
        return pn + "|" + vc + "|" + pk;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Sorts the apps sent: backed up by this user, held by the server, or not there. */
    private static JSONObject backupCheck(Exchange ex) throws IOException, JSONException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        JSONObject req = new JSONObject(ex.text());
        JSONArray exist = new JSONArray(), notExist = new JSONArray(), backuped = new JSONArray(),
                newer = new JSONArray();
        JSONArray list = req.getJSONArray("applist");
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            String pn = app.getString("pn");
            int vc = app.getInt("vc");
            String key = key(pn, vc, app.optString("pk"));
            String linked = of(links, user).get(pn);
            Data d = of(data, user).get(pn);
            if (key.equals(linked)) {
                backuped.put(new JSONObject().put("pn", pn).put("dbt", d == null ? "" : time(d.time)));
            } else if (apks.containsKey(key)) {
                exist.put(pn);
            } else {
                notExist.put(pn);
            }
            if (linked != null && apks.containsKey(linked) && apks.get(linked).vc > vc) {
                newer.put(pn);
            }
        }
        JSONObject reply = new JSONObject().put("result", 0).put("exist", exist).put("not_exist", notExist)
                .put("backuped", backuped).put("new_version", newer);
        if (req.optBoolean("datadir")) {
            reply.put("datadir", new JSONArray());
        }
        return reply;
    }

    /** The user's apps (dl=false) or those of them with data (dl=true), each as JSON text. */
    private static JSONObject query(Exchange ex, String base) throws IOException, JSONException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        boolean dl = "true".equals(ex.param("dl"));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> link : of(links, user).entrySet()) {
            Apk apk = apks.get(link.getValue());
            Data d = of(data, user).get(link.getKey());
            if (apk == null || dl && d == null) {
                continue;
            }
            Adler32 adler = new Adler32();
            adler.update(apk.bytes);
            list.put(new JSONObject().put("pn", apk.pn).put("an", apk.label).put("icon", "")
                    .put("vc", apk.vc).put("vn", apk.vn).put("size", apk.bytes.length)
                    .put("url", base + "v3/appfile/" + java.net.URLEncoder.encode(link.getValue(), "UTF-8"))
                    .put("checksum", Long.toHexString(adler.getValue())).put("time", apk.time).put("match", 1)
                    .put("backup", true).put("dataurl", d == null ? "" : d.location)
                    .put("datasize", d == null ? 0 : d.size).toString());
        }
        return new JSONObject().put("result", 0).put(dl ? "datalist" : "applist", list);
    }

    /** Keeps the APK of the multipart "file" part and links it to the user. */
    private static JSONObject upload(Exchange ex) throws IOException, JSONException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        byte[] file = filePart(ex);
        String length = ex.header("Apk-Length");
        if (file == null || length == null || Long.parseLong(length) != file.length) {
            return new JSONObject().put("result", 2).put("error", "apk length does not match");
        }
        Apk apk = new Apk();
        apk.pn = ex.param("package_name");
        apk.vc = Integer.parseInt(ex.param("version_code"));
        apk.pk = ex.header("Apk-PublicKey") == null ? "" : ex.header("Apk-PublicKey");
        apk.vn = ex.header("Version-Name");
        apk.label = URLDecoder.decode(String.valueOf(ex.header("Apk-Name")), "UTF-8");
        apk.bytes = file;
        apk.time = System.currentTimeMillis();
        String key = key(apk.pn, apk.vc, apk.pk);
        apks.put(key, apk);
        of(links, user).put(apk.pn, key);
        return new JSONObject().put("result", 0);
    }

    /** Links APKs the server holds to the user. */
    private static JSONObject link(Exchange ex) throws IOException, JSONException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        JSONArray list = new JSONObject(ex.text()).getJSONArray("applist");
        for (int i = 0; i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            String key = key(app.getString("pn"), app.getInt("vc"), app.optString("pk"));
            if (!apks.containsKey(key)) {
                return new JSONObject().put("result", 1).put("error", "no such apk: " + key);
            }
            of(links, user).put(app.getString("pn"), key);
        }
        return new JSONObject().put("result", 0);
    }

    /** Removes the user's records of the packages named, each given as JSON text. */
    private static <V> JSONObject remove(Exchange ex, Map<String, Map<String, V>> records) throws IOException, JSONException {
        String user = user(ex);
        if (user == null) {
            return null;
        }
        JSONArray list = new JSONObject(ex.text()).getJSONArray("applist");
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            if (of(records, user).remove(new JSONObject(list.getString(i)).getString("pn")) != null) {
                count++;
            }
        }
        return new JSONObject().put("result", 0).put("count", count);
    }

    /** The object storage's callback: app data of a package came for the user. */
    private static void dataStored(String user, String location, int size, Map<String, String> params) {
        String pn = params.get("callback_packageName");
        if (pn != null) {
            Data d = new Data();
            d.location = location;
            d.size = size;
            d.time = System.currentTimeMillis();
            of(data, user).put(pn, d);
        }
    }

    /** The bytes of the "file" part of a multipart/form-data body. */
    private static byte[] filePart(Exchange ex) throws IOException {
        String type = ex.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""))
                .getBytes(StandardCharsets.US_ASCII);
        byte[] body = ex.body();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }
}
