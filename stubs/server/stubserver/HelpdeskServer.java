// Stand-in for the helpdesk server the app talks to (connector.php, upload_photo.php, googlesend.php,
// images/users_photo/, the door relay relay/index.php), which cannot be had. It does the real work of
// every call the app makes, with the request and answer shapes the app expects, on data
// loaded from stubs/server/seed.json and kept in memory.
// HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 serve the same handlers for every host name of the
// app; stubs/hosts points those names here (-Djdk.net.hosts.file=stubs/hosts). The HTTPS key pair is
// in stubs/truststore.p12 (PKCS12, password "changeit", alias "helpdesk", SAN = all host names), which
// is also the clients' trust store (-Djavax.net.ssl.trustStore=stubs/truststore.p12
// -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12).
// Files are looked up under the folder given by -Dstubs.dir (default "stubs", the working dir being
// the project root). Ports 80 and 443 need root or CAP_NET_BIND_SERVICE.
// Under Robolectric each sandbox loads its own copy of this class; every copy hands its calls to the
// copy of the system class loader, so there is one server and one data set per JVM.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HelpdeskServer {
    static final String PASSWORD = "changeit";
    static final String ZERO = "0000-00-00 00:00:00";
    // 1x1 grey PNG: the users' photos
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
    // Key columns of the tables not keyed by "id" ("" = a single row)
    static final Map<String, String> KEY = new HashMap<>();
    // Delete flag of each table that has one (the names differ, as the app reads them)
    static final Map<String, String> FLAG = new HashMap<>();
    // Every key the app reads from the tables that get rows from the app, so none is missing
    static final Map<String, String> FIELDS = new HashMap<>();
    // Tables the app uploads in globalSync, in its order
    static final String[] UPLOADED = {"rashod_photo", "zadacha_aktivnaya", "comment", "element", "zadacha",
            "rashod", "status_temp", "sotrudnik_coord", "sotrudnik_status_id", "sotrudnik_role_id"};

    static {
        for (String t : new String[]{"sotrudnik_coord", "sotrudnik_status_id", "sotrudnik_role_id", "zadacha_aktivnaya"})
            KEY.put(t, "sotrudnik_id");
        KEY.put("price_nix_tovar", "art");
        KEY.put("statistika", "parametr");
        KEY.put("toplivo", "fio");
        KEY.put("price_nix_curs", "");
        KEY.put("zadacha_element", "zadacha_id,element_id");
        KEY.put("dogovor_opcii", "dogovor_id,nazvanie");
        for (String t : new String[]{"sotrudnik_coord", "zadacha_rashod", "zadacha_zakaz"}) FLAG.put(t, "deleted");
        for (String t : new String[]{"element", "dogovor", "kartridzh_model", "kontragent", "object", "sotrudnik",
                "zadacha_element", "zadacha"}) FLAG.put(t, "need_delete");
        FIELDS.put("zadacha", "id,nazvanie,opisanie,kontragent_id,object_id,vazhnost_id,srochnost_id,tip_id,status_id,"
                + "zayavitel_id,ispolnitel_id,plan,deadline,start_time,vremya_segodnya,vremya_vsego,prioritet,"
                + "need_delete,data_zapisi,data_sozdaniya");
        FIELDS.put("element", "id,tip_id,model_id,status_id,kontragent_id,object_id,sotrudnik_id,opisanie,comment,"
                + "shtrih,nazvanie,is_online,data_zapisi,need_delete");
        FIELDS.put("comment", "id,zadacha_id,comment_text,avtor_zapisi_id,data_zapisi");
        FIELDS.put("zadacha_aktivnaya", "id,sotrudnik_id,zadacha_id");
        FIELDS.put("rashod_photo", "id,server_path,rashod_item_id");
        FIELDS.put("sotrudnik_coord", "sotrudnik_id,lat,lon,data_zapisi,deleted");
        FIELDS.put("sotrudnik_status_id", "sotrudnik_id,status_id,data_zapisi");
        FIELDS.put("sotrudnik_role_id", "sotrudnik_id,role_id,data_zapisi");
        FIELDS.put("zadacha_element", "zadacha_id,element_id,avtor_zapisi_id,data_zapisi,need_delete");
        FIELDS.put("zadacha_rashod", "id,zadacha_id,tovar_art,kolichestvo,status_id,avtor_zapisi_id,data_zapisi,deleted");
    }

    static List<HttpServer> servers;
    static boolean started;
    // table -> row key -> row; "_t" in a row is the time it last changed (never sent)
    static Map<String, Map<String, Map<String, String>>> tables;
    static Map<String, String> touched;
    static List<Map<String, String>> users;
    static List<String> calls;
    static Map<String, String> devices;
    static Map<String, byte[]> photos;
    static long issued, lastStamp;
    // path -> status answered instead of the real answer (see fail)
    static Map<String, Integer> failures;

    /** Starts the server (once per JVM) with the seed data. */
    public static synchronized void start() throws Exception {
        if (home() != HelpdeskServer.class) {
            relay("start");
            return;
        }
        if (started) return;
        load();
        List<HttpServer> list = new ArrayList<>();
        try {
            list.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            list.add(https);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(dir() + "/truststore.p12")) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (BindException e) {
            // the ports are held by an earlier copy: that one serves
            for (HttpServer s : list) s.stop(0);
            started = true;
            return;
        }
        for (HttpServer s : list) {
            s.createContext("/", HelpdeskServer::handle);
            s.start();
        }
        servers = list;
        started = true;
    }

    /** Stops the server. */
    public static synchronized void stop() throws Exception {
        if (home() != HelpdeskServer.class) {
            relay("stop");
            return;
        }
        if (servers != null) for (HttpServer s : servers) s.stop(0);
        servers = null;
        started = false;
    }

    /** Reloads the seed data and clears the logs, device ids and photos. */
    public static synchronized void reset() throws Exception {
        if (home() != HelpdeskServer.class) relay("reset");
        else load();
    }

    /** Stored rows of a table, as the app would get them (deleted rows carry their delete flag). */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, String>> rows(String table) throws Exception {
        if (home() != HelpdeskServer.class) return (List<Map<String, String>>) relay("rows", table);
        List<Map<String, String>> out = new ArrayList<>();
        if (tables.containsKey(table))
            for (Map<String, String> r : tables.get(table).values()) {
                Map<String, String> copy = new LinkedHashMap<>(r);
                copy.remove("_t");
                out.add(copy);
            }
        return out;
    }

    /**
     * Log of the calls: "host/path act=<act>" for connector.php POSTs, "host/path?query" otherwise,
     * each with "http://" before it when it came over plain HTTP.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> calls() throws Exception {
        if (home() != HelpdeskServer.class) return (List<String>) relay("calls");
        return new ArrayList<>(calls);
    }

    /**
     * From now on, requests to path (such as "/connector.php") get this status and a plain-text body;
     * 0 answers them normally again.
     */
    public static synchronized void fail(String path, int code) throws Exception {
        if (home() != HelpdeskServer.class) relay("fail", path, code);
        else failures.put(path, code);
    }

    /** The device id stored by setDeviceID for an employee, or null. */
    public static synchronized String deviceId(String pid) throws Exception {
        if (home() != HelpdeskServer.class) return (String) relay("deviceId", pid);
        return devices.get(pid);
    }

    /** The photo stored by upload_photo.php under a rashod_photo id, or null. */
    public static synchronized byte[] photo(String id) throws Exception {
        if (home() != HelpdeskServer.class) return (byte[]) relay("photo", id);
        return photos.get(id);
    }

    /** Starts the server and keeps it running (for manual runs). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Helpdesk stand-in on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    static Class<?> home() {
        try {
            return Class.forName(HelpdeskServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return HelpdeskServer.class;
        }
    }

    static Object relay(String name, Object... args) throws Exception {
        for (Method m : home().getMethods())
            if (m.getName().equals(name))
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
        throw new NoSuchMethodException(name);
    }

    static String dir() {
        return System.getProperty("stubs.dir", "stubs");
    }

    static void load() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(dir(), "server", "seed.json")),
                StandardCharsets.UTF_8));
        tables = new LinkedHashMap<>();
        touched = new HashMap<>();
        users = new ArrayList<>();
        calls = new ArrayList<>();
        devices = new HashMap<>();
        photos = new HashMap<>();
        failures = new HashMap<>();
        JSONArray u = seed.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) users.add(map(u.getJSONObject(i)));
        JSONObject t = seed.getJSONObject("tables");
        for (Iterator<String> it = t.keys(); it.hasNext(); ) {
            String table = it.next();
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            JSONArray a = t.getJSONArray(table);
            for (int i = 0; i < a.length(); i++) {
                Map<String, String> r = map(a.getJSONObject(i));
                r.put("_t", "2000-01-01 00:00:00");
                rows.put(key(table, r), r);
            }
            tables.put(table, rows);
        }
    }

    static Map<String, String> map(JSONObject o) throws JSONException {
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, o.getString(k));
        }
        return m;
    }

    static String fmt(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    // Change times come after every last_sync_time handed out, so no change is missed.
    static String stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, Math.max(issued + 1, lastStamp));
        return fmt(lastStamp);
    }

    static String now() {
        return fmt(System.currentTimeMillis() / 1000);
    }

    static String key(String table, Map<String, String> row) {
        StringBuilder b = new StringBuilder();
        for (String k : KEY.getOrDefault(table, "id").split(",")) b.append(row.get(k)).append('|');
        return b.toString();
    }

    static Map<String, Map<String, String>> table(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    static Map<String, String> get(String table, String id) {
        return table(table).get(id + "|");
    }

    static String defaultValue(String k) {
        if (k.startsWith("data_")) return now();
        if (k.equals("plan") || k.equals("deadline") || k.equals("start_time")) return ZERO;
        if (k.endsWith("_id")) return "1";
        if (k.equals("need_delete") || k.equals("deleted") || k.startsWith("vremya") || k.equals("prioritet")
                || k.equals("kolichestvo") || k.equals("is_online")) return "0";
        return "";
    }

    static void save(String table, Map<String, String> row) {
        if (FIELDS.containsKey(table))
            for (String k : FIELDS.get(table).split(",")) row.putIfAbsent(k, defaultValue(k));
        if (FLAG.containsKey(table)) row.putIfAbsent(FLAG.get(table), "0");
        row.put("_t", stamp());
        table(table).put(key(table, row), row);
    }

    static void remove(String table, String id) {
        Map<String, String> row = get(table, id);
        if (row == null) return;
        if (FLAG.containsKey(table)) {
            row.put(FLAG.get(table), "1");
            save(table, row);
        } else {
            table(table).remove(id + "|");
            touched.put(table, stamp());
        }
    }

    static String nextId(String table) {
        long max = 0;
        for (Map<String, String> r : table(table).values()) {
            try {
                max = Math.max(max, Long.parseLong(r.get("id")));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    // The app's own id for a row it created, unless another row holds it
    static String freeId(String table, String wanted, String ownKey) {
        if (wanted == null || wanted.isEmpty()) return nextId(table);
        for (Map.Entry<String, Map<String, String>> e : table(table).entrySet())
            if (wanted.equals(e.getValue().get("id")) && !e.getKey().equals(ownKey)) return nextId(table);
        return wanted;
    }

    static void copy(JSONObject from, Map<String, String> to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("_id") && !k.equals("need_sync")) to.put(k, from.getString(k));
        }
    }

    static void setStatus(String pid, String zadachaId, String statusId) {
        if (statusId.equals("-1")) {
            // the employee's active task changed to this one
            Map<String, String> a = new LinkedHashMap<>();
            a.put("sotrudnik_id", pid);
            a.put("zadacha_id", zadachaId);
            Map<String, String> old = table("zadacha_aktivnaya").get(key("zadacha_aktivnaya", a));
            a.put("id", old != null ? old.get("id") : nextId("zadacha_aktivnaya"));
            save("zadacha_aktivnaya", a);
            return;
        }
        Map<String, String> z = get("zadacha", zadachaId);
        if (z == null) return;
        z.put("status_id", statusId);
        z.put("data_zapisi", now());
        save("zadacha", z);
    }

    static JSONObject globalSync(JSONObject req) throws JSONException {
        for (String t : UPLOADED) {
            JSONArray a = req.optJSONArray(t);
            if (a == null) continue;
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                String id = r.optString("_id", null);
                String ns = r.optString("need_sync");
                if (t.equals("status_temp")) {
                    setStatus(r.getString("sotrudnik_id"), r.getString("zadacha_id"), r.getString("status_id"));
                    continue;
                }
                if (t.equals("rashod_photo") && ns.equals("2") || t.equals("rashod") && ns.equals("3")) {
                    remove(t, id);
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                if (KEY.containsKey(t)) {
                    copy(r, row);
                    if (t.equals("zadacha_aktivnaya")) row.put("id", freeId(t, id, key(t, row)));
                } else if (t.equals("comment") || t.equals("element") && ns.equals("2")) {
                    // created on the device: kept under the device's id when it is free
                    copy(r, row);
                    row.put("id", freeId(t, id, null));
                } else {
                    if (get(t, id) != null) row = get(t, id);
                    copy(r, row);
                    row.put("id", id);
                }
                if (t.equals("rashod_photo")) row.put("server_path", "images/rashod/" + id + ".jpg");
                save(t, row);
            }
        }
        // every row changed since the app's last sync
        String since = req.optString("last_sync_time", ZERO);
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Map<String, Map<String, String>>> e : tables.entrySet()) {
            String t = e.getKey();
            if (t.equals("rashod")) continue; // the app's rashod section is disabled
            boolean changed = touched.getOrDefault(t, "").compareTo(since) > 0;
            for (Map<String, String> r : e.getValue().values()) changed |= r.get("_t").compareTo(since) > 0;
            if (!changed) continue;
            JSONArray out = new JSONArray();
            for (Map<String, String> r : e.getValue().values())
                // dogovor_opcii is replaced as a whole by the app, so it gets the full list
                if (t.equals("dogovor_opcii") || r.get("_t").compareTo(since) > 0) {
                    JSONObject o = new JSONObject();
                    for (Map.Entry<String, String> f : r.entrySet())
                        if (!f.getKey().equals("_t")) o.put(f.getKey(), f.getValue());
                    out.put(o);
                }
            result.put(t, out);
        }
        issued = Math.max(System.currentTimeMillis() / 1000, lastStamp);
        result.put("last_sync_time", fmt(issued));
        return new JSONObject().put("result", result);
    }

    static String addTask(JSONObject req, boolean zayavka) {
        String pid = req.optString("pid");
        Map<String, String> z = new LinkedHashMap<>();
        z.put("id", nextId("zadacha"));
        z.put("nazvanie", req.optString("nazvanie"));
        z.put("opisanie", req.optString("opisanie"));
        z.put("kontragent_id", req.optString("kontragent_id", "1"));
        z.put("object_id", req.optString("object_id", "1"));
        String ispolnitel = zayavka ? (req.optString("isMyTask").equals("1") ? pid : "1")
                : req.optString("ispolnitel_id", pid);
        if (ispolnitel.isEmpty()) ispolnitel = pid;
        z.put("ispolnitel_id", ispolnitel);
        z.put("zayavitel_id", zayavka ? req.optString("zayavitel_id", pid) : pid);
        z.put("status_id", ispolnitel.equals("1") ? "1" : "2");
        z.put("data_sozdaniya", now());
        save("zadacha", z);
        String element = req.optString("element_id");
        if (!element.isEmpty() && !element.equals("1")) {
            Map<String, String> link = new LinkedHashMap<>();
            link.put("zadacha_id", z.get("id"));
            link.put("element_id", element);
            link.put("avtor_zapisi_id", pid);
            save("zadacha_element", link);
        }
        return z.get("id");
    }

    static Object connector(String act, JSONObject req) throws JSONException {
        JSONObject ok = new JSONObject().put("result", new JSONObject().put("queryResult", "ok"));
        switch (act) {
            case "login":
                for (Map<String, String> u : users)
                    if (u.get("login").equals(req.optString("login")) && u.get("passwd").equals(req.optString("passwd"))) {
                        JSONObject data = new JSONObject();
                        for (String k : new String[]{"pid", "gruppa_prav_id", "imya", "familiya"}) data.put(k, u.get(k));
                        return new JSONObject().put("result", new JSONObject().put("auth", "yes").put("data", data));
                    }
                return new JSONObject().put("result", new JSONObject().put("auth", "no"));
            case "globalSync":
                return globalSync(req);
            case "addZadacha":
                return addTask(req, false);
            case "addZayavka":
                return addTask(req, true);
            case "setZadachaStatus":
                setStatus(req.getString("pid"), req.getString("zadacha_id"), req.getString("status_id"));
                return ok;
            case "setDeviceID":
                devices.put(req.getString("pid"), req.getString("deviceID"));
                return ok;
            case "zadachaAddRashod":
                Map<String, String> r = new LinkedHashMap<>();
                r.put("id", nextId("zadacha_rashod"));
                r.put("zadacha_id", req.getString("zd_id"));
                r.put("tovar_art", req.getString("art"));
                r.put("kolichestvo", "1");
                r.put("avtor_zapisi_id", req.getString("pid"));
                save("zadacha_rashod", r);
                return ok;
            default:
                return null;
        }
    }

    // Parts of a multipart/form-data body: name -> bytes
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String name = part.substring(0, head).replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] answer;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            String scheme = ex instanceof HttpsExchange ? "" : "http://";
            String line = scheme + host + path + (query == null ? "" : "?" + query);
            Object out = null;
            synchronized (HelpdeskServer.class) {
                if (failures.getOrDefault(path, 0) != 0) {
                    code = failures.get(path);
                    out = "Error " + code;
                } else if (path.endsWith("/connector.php") && ex.getRequestMethod().equals("POST")) {
                    String charset = contentType.contains("charset=")
                            ? contentType.replaceAll(".*charset=([^;]+).*", "$1").trim() : "UTF-8";
                    JSONObject req = new JSONObject(new String(body, charset));
                    calls.add(scheme + host + path + " act=" + req.optString("act"));
                    out = connector(req.optString("act"), req);
                } else {
                    calls.add(line);
                    Map<String, String> q = new HashMap<>();
                    if (query != null)
                        for (String p : query.split("&"))
                            q.put(java.net.URLDecoder.decode(p.replaceAll("=.*", ""), "UTF-8"),
                                    java.net.URLDecoder.decode(p.contains("=") ? p.replaceAll("^[^=]*=", "") : "", "UTF-8"));
                    if (path.endsWith("/connector.php") && "image".equals(q.get("act"))) {
                        out = photos.get(q.get("id"));
                        type = "image/jpeg";
                    } else if (path.endsWith("/upload_photo.php")) {
                        Map<String, byte[]> parts = multipart(body, contentType);
                        String id = text(parts, "_id");
                        photos.put(id, parts.get("image"));
                        Map<String, String> row = get("rashod_photo", id) != null
                                ? get("rashod_photo", id) : new LinkedHashMap<>();
                        row.put("id", id);
                        row.put("rashod_item_id", text(parts, "rashod_id"));
                        row.put("data_zapisi", text(parts, "data_zapisi"));
                        row.put("server_path", "images/rashod/" + id + ".jpg");
                        save("rashod_photo", row);
                        out = "OK";
                    } else if (path.startsWith("/images/users_photo/")) {
                        String login = path.substring("/images/users_photo/".length()).replace(".png", "");
                        for (Map<String, String> u : users) if (u.get("login").equals(login)) out = PNG;
                        type = "image/png";
                    } else if (path.endsWith("/googlesend.php") || path.endsWith("/relay/index.php")) {
                        out = "OK";
                    }
                }
            }
            if (out == null) {
                code = 404;
                answer = "Not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (out instanceof byte[]) {
                answer = (byte[]) out;
            } else {
                if (out instanceof JSONObject) type = "application/json; charset=utf-8";
                answer = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }
}
