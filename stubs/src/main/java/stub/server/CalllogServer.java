/*
 * Stand-in for the call-log backup server (callhistory/api/...): keeps each user's calls in memory,
 * answers the month/number checksum from what it holds, stores what is backed up and gives it back on
 * revert. The user is the owner of the request's ticket (lpsust).
 */
package stub.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogServer {
    private static final Map<String, List<JSONObject>> calls = new ConcurrentHashMap<>();

    public static void register(LoopbackServer s) {
        calls.clear();
        s.route("callhistory/api/v2/checksum", ex -> answer(ex, CalllogServer::checksum));
        s.route("callhistory/api/v2/backup", ex -> answer(ex, CalllogServer::backup));
        s.route("callhistory/api/v2/revert", ex -> answer(ex, CalllogServer::revert));
        s.route("callhistory/api/total", ex -> {
            List<JSONObject> held = held(ex);
            if (held == null) {
                ex.reply(401, "");
            } else {
                ex.reply(200, "{\"result\":\"1\",\"data\":\"" + held.size() + "\"}");
            }
        });
    }

    /** The calls held for the user of the request's ticket, or null when the ticket is unknown. */
    private static List<JSONObject> held(Exchange ex) throws IOException {
        String user = SignInServer.owner(ex.param("lpsust"));
        return user == null ? null : calls.computeIfAbsent(user, k -> new ArrayList<>());
    }

    private interface Handler {
        JSONObject handle(List<JSONObject> held, JSONObject request) throws JSONException;
    }

    private static void answer(Exchange ex, Handler handler) throws IOException {
        List<JSONObject> held = held(ex);
        if (held == null) {
            ex.reply(401, "");
            return;
        }
        try {
            JSONObject reply;
            synchronized (held) {
                reply = handler.handle(held, new JSONObject(ex.text()));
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

    /** month -> number -> {count, sum of dates}, of the given calls. */
    private static Map<String, Map<String, long[]>> group(List<JSONObject> list) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
        Map<String, Map<String, long[]>> months = new TreeMap<>();
        for (JSONObject call : list) {
            long date = call.optLong("date");
            long[] sums = months.computeIfAbsent(df.format(new Date(date)), k -> new TreeMap<>())
                    .computeIfAbsent(call.optString("number"), k -> new long[2]);
            sums[0]++;
            sums[1] += date;
        }
        return months;
    }

    private static JSONObject checksum(List<JSONObject> held, JSONObject request) throws JSONException {
        Map<String, Map<String, long[]>> client = new TreeMap<>();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject month = data.getJSONObject(i);
            JSONArray phones = month.getJSONArray("data");
            for (int j = 0; j < phones.length(); j++) {
                JSONObject p = phones.getJSONObject(j);
                long[] sums = client.computeIfAbsent(month.getString("month"), k -> new TreeMap<>())
                        .computeIfAbsent(p.optString("phone"), k -> new long[2]);
                sums[0] += p.getLong("nums");
                sums[1] += p.getLong("timesum");
            }
        }
        Map<String, Map<String, long[]>> server = group(held);
        JSONArray cAdd = new JSONArray();
        JSONArray sAdd = new JSONArray();
        JSONArray diff = new JSONArray();
        for (Map.Entry<String, Map<String, long[]>> e : client.entrySet()) {
            Map<String, long[]> theirs = server.get(e.getKey());
            if (theirs == null) {
                cAdd.put(month(e.getKey(), e.getValue().keySet()));
                continue;
            }
            List<String> differ = new ArrayList<>();
            for (String phone : union(e.getValue(), theirs)) {
                long[] a = e.getValue().get(phone);
                long[] b = theirs.get(phone);
                if (a == null || b == null || a[0] != b[0] || a[1] != b[1]) {
                    differ.add(phone);
                }
            }
            if (!differ.isEmpty()) {
                diff.put(month(e.getKey(), differ));
            }
        }
        for (Map.Entry<String, Map<String, long[]>> e : server.entrySet()) {
            if (!client.containsKey(e.getKey())) {
                sAdd.put(month(e.getKey(), e.getValue().keySet()));
            }
        }
        return new JSONObject().put("result", 0).put("error", "").put("diff", diff).put("c_add", cAdd)
                .put("s_add", sAdd);
    }

    private static List<String> union(Map<String, long[]> a, Map<String, long[]> b) {
        TreeMap<String, long[]> all = new TreeMap<>(a);
        all.putAll(b);
        return new ArrayList<>(all.keySet());
    }

    private static JSONObject month(String month, Iterable<String> phones) throws JSONException {
        JSONArray list = new JSONArray();
        for (String phone : phones) {
            list.put(phone);
        }
        return new JSONObject().put("month", month).put("phone", list);
    }

    private static String uid(JSONObject call) {
        return call.optString("number") + "_" + call.optInt("type") + "_" + call.optLong("date") + "_"
                + call.optLong("duration");
    }

    private static JSONObject backup(List<JSONObject> held, JSONObject request) throws JSONException {
        List<String> known = new ArrayList<>();
        for (JSONObject call : held) {
            known.add(uid(call));
        }
        int added = 0;
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject call = data.getJSONObject(i);
            if (!known.contains(uid(call))) {
                known.add(uid(call));
                held.add(call);
                added++;
            }
        }
        return new JSONObject().put("result", 0).put("error", "").put("add_num", added);
    }

    private static JSONObject revert(List<JSONObject> held, JSONObject request) throws JSONException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
        List<String> wanted = new ArrayList<>();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject month = data.getJSONObject(i);
            JSONArray phones = month.getJSONArray("phone");
            for (int j = 0; j < phones.length(); j++) {
                wanted.add(month.getString("month") + "/" + phones.getString(j));
            }
        }
        JSONArray found = new JSONArray();
        for (JSONObject call : held) {
            if (wanted.contains(df.format(new Date(call.optLong("date"))) + "/" + call.optString("number"))) {
                found.put(call);
            }
        }
        return new JSONObject().put("result", 0).put("error", "").put("data", found);
    }
}
