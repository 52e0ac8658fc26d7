/*
 * Stand-in for the SMS and MMS cloud servers: keeps each user's messages in memory (the user is the
 * owner of the lpsust ticket, see SignInServer) and computes every answer from them.
 * SMS (pcs/v3/...): checksum (months and phones of the device against those held: c_add, diff,
 * s_add; only the request's phones when it names them), backup, revert (the messages of a month's phones), nearsmslist (time, keyword, paging),
 * phonelist. Answers are gzipped when the request asked for gzip=true.
 * MMS: checksum (single messages by address, date and type: s_add, diff, c_add), phonelist, revert
 * (header metadata-length, the JSON metadata, then a zip of the parts) and count. The SDK has no MMS
 * backup, so MMS come in through putMms.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsMmsServer {
    private static final Map<String, List<JSONObject>> smsByUser = new ConcurrentHashMap<>();
    private static final Map<String, List<Mms>> mmsByUser = new ConcurrentHashMap<>();

    /** One MMS held: its metadata (address, date, type, locked, ...) and its parts by file name. */
    private static final class Mms {
        final JSONObject meta;
        final Map<String, byte[]> parts;

        Mms(JSONObject meta, Map<String, byte[]> parts) {
            this.meta = meta;
            this.parts = parts;
        }
    }

    private interface Handler {
        Object answer(String user, Exchange ex) throws IOException, JSONException;
    }

    public static void register(LoopbackServer s) {
        smsByUser.clear();
        mmsByUser.clear();
        route(s, "pcs/v3/checksum", (user, ex) -> smsChecksum(sms(user), json(ex)));
        route(s, "pcs/v3/backup", (user, ex) -> smsBackup(sms(user), json(ex).optJSONArray("data")));
        route(s, "pcs/v3/revert", (user, ex) -> smsRevert(sms(user), json(ex).optJSONArray("data")));
        route(s, "pcs/v3/nearsmslist", (user, ex) -> nearSmsList(sms(user), json(ex)));
        route(s, "pcs/v3/phonelist", (user, ex) -> phoneList(sms(user)));
        route(s, "checksum", (user, ex) -> mmsChecksum(mms(user), json(ex).optJSONArray("data")));
        route(s, "phonelist", (user, ex) -> {
            JSONArray data = new JSONArray();
            for (Mms m : mms(user)) {
                data.put(entry(m.meta));
            }
            return ok().put("data", data);
        });
        route(s, "count", (user, ex) -> ok().put("count", String.valueOf(mms(user).size())));
        route(s, "revert", (user, ex) -> {
            JSONObject wanted = json(ex).getJSONArray("data").getJSONObject(0);
            for (Mms m : mms(user)) {
                if (sameMms(m.meta, wanted)) {
                    byte[] meta = m.meta.toString().getBytes("UTF-8");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(meta);
                    body.write(zip(m.parts));
                    ex.setHeader("metadata-length", String.valueOf(meta.length));
                    ex.reply(200, body.toByteArray(), "application/octet-stream");
                    return null;
                }
            }
            return new JSONObject().put("result", 2).put("error", "no such MMS");
        });
    }

    /** Puts an MMS into a user's cloud, as a backup from another device would have. */
    public static void putMms(String user, JSONObject meta, Map<String, byte[]> parts) {
        mms(user).add(new Mms(meta, parts));
    }

    /** A copy of the SMS held for a user. */
    public static List<JSONObject> heldSms(String user) {
        return new ArrayList<>(sms(user));
    }

    private static List<JSONObject> sms(String user) {
        return smsByUser.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private static List<Mms> mms(String user) {
        return mmsByUser.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private static void route(LoopbackServer s, String path, Handler handler) {
        s.route(path, ex -> {
            String user = SignInServer.owner(ex.param("lpsust"));
            if (user == null) {
                ex.reply(401, "no valid lpsust");
                return;
            }
            Object answer;
            synchronized (SmsMmsServer.class) {
                try {
                    answer = handler.answer(user, ex);
                } catch (JSONException e) {
                    answer = "{\"result\":1,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
            }
            if (answer == null) {
                return;
            }
            if ("true".equals(ex.param("gzip"))) {
                ex.replyGzip(200, answer.toString());
            } else {
                ex.reply(200, answer.toString());
            }
        });
    }

    private static JSONObject json(Exchange ex) throws IOException, JSONException {
        return new JSONObject(ex.text());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0);
    }

    /** The phone of an address as the SDK forms it: no spaces, '-', brackets or +86 / 0086. */
    static String phone(String address) {
        String p = address == null ? "" : address.replaceAll("[\\s\\-()]", "");
        return p.startsWith("+86") ? p.substring(3) : p.startsWith("0086") ? p.substring(4) : p;
    }

    private static String month(long date) {
        return new SimpleDateFormat("yyyyMM").format(new Date(date));
    }

    /** month to phone to {nums, timesum, locked dates} of the messages held. */
    private static Map<String, Map<String, JSONObject>> groups(List<JSONObject> held) throws JSONException {
        Map<String, Map<String, JSONObject>> groups = new TreeMap<>();
        for (JSONObject sms : held) {
            String phone = phone(sms.optString("address"));
            if (phone.isEmpty()) {
                continue;
            }
            JSONObject g = groups.computeIfAbsent(month(sms.getLong("date")), m -> new TreeMap<>())
                    .computeIfAbsent(phone, p -> new JSONObject());
            g.put("nums", g.optInt("nums") + 1);
            g.put("timesum", g.optLong("timesum") + sms.getLong("date"));
            if (sms.optInt("locked") != 0) {
                if (!g.has("locked")) {
                    g.put("locked", new JSONArray());
                }
                g.getJSONArray("locked").put(sms.getLong("date"));
            }
        }
        return groups;
    }

    private static TreeSet<Long> lockedDates(JSONObject group) {
        TreeSet<Long> dates = new TreeSet<>();
        JSONArray locked = group.optJSONArray("locked");
        for (int i = 0; locked != null && i < locked.length(); i++) {
            dates.add(locked.optLong(i));
        }
        return dates;
    }

    private static JSONObject smsChecksum(List<JSONObject> held, JSONObject request) throws JSONException {
        Map<String, Map<String, JSONObject>> server = groups(held);
        JSONArray only = request.optJSONArray("phones");
        List<String> keep = new ArrayList<>();
        for (int i = 0; only != null && i < only.length(); i++) {
            keep.add(only.getString(i));
        }
        for (Map<String, JSONObject> phones : server.values()) {
            phones.keySet().removeIf(p -> only != null && !keep.contains(p));
        }
        Map<String, List<String>> cAdd = new TreeMap<>(), diff = new TreeMap<>(), sAdd = new TreeMap<>();
        JSONArray months = request.optJSONArray("data");
        Map<String, Map<String, JSONObject>> device = new TreeMap<>();
        for (int i = 0; months != null && i < months.length(); i++) {
            JSONObject month = months.getJSONObject(i);
            JSONArray phones = month.getJSONArray("data");
            for (int j = 0; j < phones.length(); j++) {
                JSONObject g = phones.getJSONObject(j);
                device.computeIfAbsent(month.getString("month"), m -> new TreeMap<>()).put(g.getString("phone"), g);
            }
        }
        for (Map.Entry<String, Map<String, JSONObject>> m : device.entrySet()) {
            for (Map.Entry<String, JSONObject> p : m.getValue().entrySet()) {
                JSONObject held1 = server.getOrDefault(m.getKey(), Map.of()).get(p.getKey());
                JSONObject sent = p.getValue();
                if (held1 == null) {
                    cAdd.computeIfAbsent(m.getKey(), k -> new ArrayList<>()).add(p.getKey());
                } else if (held1.optInt("nums") != sent.optInt("nums") || held1.optLong("timesum") != sent.optLong("timesum")
                        || !lockedDates(held1).equals(lockedDates(sent))) {
                    diff.computeIfAbsent(m.getKey(), k -> new ArrayList<>()).add(p.getKey());
                }
            }
        }
        for (Map.Entry<String, Map<String, JSONObject>> m : server.entrySet()) {
            for (String phone : m.getValue().keySet()) {
                if (!device.getOrDefault(m.getKey(), Map.of()).containsKey(phone)) {
                    sAdd.computeIfAbsent(m.getKey(), k -> new ArrayList<>()).add(phone);
                }
            }
        }
        return ok().put("c_add", monthList(cAdd)).put("diff", monthList(diff)).put("s_add", monthList(sAdd));
    }

    private static JSONArray monthList(Map<String, List<String>> phonesByMonth) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<String>> e : phonesByMonth.entrySet()) {
            list.put(new JSONObject().put("month", e.getKey()).put("phone", new JSONArray(e.getValue())));
        }
        return list;
    }

    /** A message sent again (same address, type, date and body) only updates its lock. */
    private static JSONObject smsBackup(List<JSONObject> held, JSONArray data) throws JSONException {
        int added = 0, updated = 0;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject sms = data.getJSONObject(i);
            JSONObject same = null;
            for (JSONObject h : held) {
                if (phone(h.optString("address")).equals(phone(sms.optString("address"))) && h.optInt("type") == sms.optInt("type")
                        && h.optLong("date") == sms.optLong("date") && h.optString("body").equals(sms.optString("body"))) {
                    same = h;
                }
            }
            if (same == null) {
                JSONObject copy = new JSONObject(sms.toString());
                copy.remove("client_id");
                copy.put("sid", held.size() + 1);
                held.add(copy);
                added++;
            } else if (same.optInt("locked") != sms.optInt("locked")) {
                same.put("locked", sms.optInt("locked"));
                updated++;
            }
        }
        return ok().put("add_num", added).put("update_num", updated);
    }

    private static JSONObject smsRevert(List<JSONObject> held, JSONArray months) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; months != null && i < months.length(); i++) {
            JSONObject month = months.getJSONObject(i);
            List<String> phones = new ArrayList<>();
            JSONArray p = month.optJSONArray("phone");
            for (int j = 0; p != null && j < p.length(); j++) {
                phones.add(p.getString(j));
            }
            for (JSONObject sms : held) {
                if (month(sms.getLong("date")).equals(month.optString("month")) && phones.contains(phone(sms.optString("address")))) {
                    data.put(sms);
                }
            }
        }
        return ok().put("count", data.length()).put("data", data);
    }

    /** The messages in [stime, etime] whose body holds the keyword, newest first; limit 0 counts only. */
    private static JSONObject nearSmsList(List<JSONObject> held, JSONObject req) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String keyword = req.optString("keyword");
        for (JSONObject sms : held) {
            long date = sms.getLong("date");
            if ((!req.has("stime") || date >= req.getLong("stime")) && (!req.has("etime") || date <= req.getLong("etime"))
                    && sms.optString("body").contains(keyword)) {
                found.add(sms);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        int offset = Math.min(req.optInt("offset"), found.size());
        int limit = req.optInt("limit");
        int end = limit < 0 ? found.size() : Math.min(found.size(), offset + limit);
        return ok().put("count", found.size()).put("data", new JSONArray(found.subList(offset, end)));
    }

    private static JSONObject phoneList(List<JSONObject> held) throws JSONException {
        Map<String, JSONObject> byPhone = new LinkedHashMap<>();
        for (JSONObject sms : held) {
            JSONObject c = byPhone.computeIfAbsent(phone(sms.optString("address")), p -> new JSONObject());
            c.put("address", phone(sms.optString("address")));
            c.put("count", c.optInt("count") + 1);
            if (sms.optLong("date") >= c.optLong("date")) {
                c.put("date", sms.optLong("date"));
                c.put("body", sms.optString("body"));
            }
        }
        return ok().put("data", new JSONArray(byPhone.values()));
    }

    private static JSONObject entry(JSONObject meta) throws JSONException {
        return new JSONObject().put("address", meta.getString("address")).put("date", meta.getLong("date"))
                .put("type", meta.getInt("type")).put("locked", meta.optInt("locked"));
    }

    private static boolean sameMms(JSONObject a, JSONObject b) {
        return phone(a.optString("address")).equals(phone(b.optString("address"))) && a.optLong("date") == b.optLong("date")
                && a.optInt("type") == b.optInt("type");
    }

    private static JSONObject mmsChecksum(List<Mms> held, JSONArray device) throws JSONException {
        JSONArray sAdd = new JSONArray(), diff = new JSONArray(), cAdd = new JSONArray();
        for (Mms m : held) {
            JSONObject local = null;
            for (int i = 0; device != null && i < device.length(); i++) {
                if (sameMms(m.meta, device.getJSONObject(i))) {
                    local = device.getJSONObject(i);
                }
            }
            if (local == null) {
                sAdd.put(entry(m.meta));
            } else if (local.optInt("locked") != m.meta.optInt("locked")) {
                diff.put(entry(m.meta));
            }
        }
        for (int i = 0; device != null && i < device.length(); i++) {
            boolean held1 = false;
            for (Mms m : held) {
                held1 |= sameMms(m.meta, device.getJSONObject(i));
            }
            if (!held1) {
                cAdd.put(device.getJSONObject(i));
            }
        }
        return ok().put("s_add", sAdd).put("diff", diff).put("c_add", cAdd);
    }

    private static byte[] zip(Map<String, byte[]> parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
