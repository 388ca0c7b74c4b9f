// Stands in for the app's backend API (not served here): an in-memory REST+JSON server on loopback.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String API = "/app/core/api/";
    static final String[] STATES = {"", "پرداخت نشده", "دردست بررسی", "تایید شده", "", "بایگانی"};

    final HttpServer server;
    final JsonObject db;
    final Path media;
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int seq = 100;

    static class Err extends RuntimeException {
        final int status, code;

        Err(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Err(int status, String message) {
            this(status, status, message);
        }
    }

    record Reply(int status, JsonElement body) {
    }

    ApiServer(int port) throws IOException {
        db = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stubserver.data", "stubs/server/data.json")))).getAsJsonObject();
        media = Path.of(System.getProperty("stubserver.media", "stubs/server/media")).toAbsolutePath().normalize();
        for (JsonElement a : arr("ads")) {
            if (num(a.getAsJsonObject(), "state") == 1) orderFor(a.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String codeFor(String cellphone) {
        return codes.get(phone(cellphone));
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in API on http://127.0.0.1:" + s.port() + "/");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (path.startsWith("/media/") && ex.getRequestMethod().equals("GET")) {
                media(ex, path);
                return;
            }
            // This page only reports that the order is unpaid, unlike a real payment link. It
            // takes no payment and never sets paid, so here an order becomes paid only through
            // POST order/#/payment/free.
            if (path.matches("/pay/\\d+/")) {
                JsonObject o = need("orders", Integer.parseInt(path.split("/")[2]));
                send(ex, 200, "<!DOCTYPE html><html lang=\"fa\"><head><meta charset=\"utf-8\"><title>پرداخت</title></head><body><p dir=\"rtl\">سفارش "
                        + num(o, "id") + " پرداخت نشده است. پرداخت در این نسخه وجود ندارد.</p><p>Order " + num(o, "id")
                        + " is unpaid. Payment is not available in this stand-in.</p></body></html>", "text/html; charset=utf-8");
                return;
            }
            if (!path.startsWith(API) || !path.endsWith("/")) throw new Err(404, "no such path");
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            }
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            Reply r = route(ex, ex.getRequestMethod(), path.substring(API.length(), path.length() - 1).split("/"), q, in);
            if (r.body() == null) {
                ex.sendResponseHeaders(r.status(), -1);
                ex.close();
            } else send(ex, r.status(), GSON.toJson(r.body()), "application/json; charset=utf-8");
        } catch (Err e) {
            send(ex, e.status, error(e.code, e.getMessage()), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, error(400, String.valueOf(e)), "application/json; charset=utf-8");
        }
    }

    static String error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.addProperty("detail", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return GSON.toJson(o);
    }

    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(UTF_8), type);
    }

    static void send(HttpExchange ex, int status, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    void media(HttpExchange ex, String path) throws IOException {
        byte[] b = uploads.get(path);
        Path f = media.resolve(path.substring(7)).normalize();
        if (b == null && f.startsWith(media) && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        if (b == null) throw new Err(404, "no such file");
        send(ex, 200, b, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
    }

    Reply route(HttpExchange ex, String method, String[] p, Map<String, String> q, JsonObject in) {
        StringBuilder key = new StringBuilder(method);
        int id = -1;
        for (int i = 0; i < p.length; i++) {
            if (p[i].matches("\\d+") && id == -1) id = Integer.parseInt(p[i]);
            key.append(i == 0 ? " " : "/").append(p[i].matches("\\d+") ? "#" : p[i]);
        }
        switch (key.toString()) {
            case "GET version": {
                JsonObject o = new JsonObject();
                o.add("version", db.get("version"));
                o.add("description", db.get("description"));
                return ok(o);
            }
            case "GET positions": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr("positions")) {
                    JsonObject o = e.getAsJsonObject();
                    if (str(o, "type").equals(q.get("type")) && (!q.containsKey("parent") || String.valueOf(num(o, "parent")).equals(q.get("parent")))) {
                        JsonObject r = place(num(o, "id"));
                        r.add("parent", o.get("parent"));
                        list.add(r);
                    }
                }
                return ok(wrap(list));
            }
            case "POST reset/password": {
                JsonObject u = userByPhone(str(in, "cellphone"));
                if (u == null) throw new Err(404, "no user has this cellphone");
                sendCode(str(u, "cellphone"));
                JsonObject o = new JsonObject();
                o.addProperty("cellphone", str(u, "cellphone"));
                return ok(o);
            }
            case "POST login": {
                JsonObject u = userByPhone(str(in, "username"));
                if (u == null || !str(in, "password").equals(codes.get(str(u, "cellphone")))) throw new Err(401, 801, "wrong code");
                if (!u.get("is_active").getAsBoolean()) throw new Err(401, 803, "user is not active");
                JsonObject o = user(u);
                o.addProperty("access_token", token());
                o.addProperty("refresh_token", token());
                tokens.put(str(o, "access_token"), num(u, "id"));
                return ok(o);
            }
            case "POST register": {
                for (String k : new String[]{"first_name", "last_name", "cellphone", "gender"}) {
                    if (str(in, k).isEmpty()) throw new Err(400, 810, k + " is missing");
                    if (str(in, k).length() > 150) throw new Err(400, 810, k + " is too long");
                }
                String phone = phone(str(in, "cellphone"));
                if (phone == null) throw new Err(400, 810, "cellphone is invalid");
                if (userByPhone(phone) != null) throw new Err(400, 808, "cellphone already registered");
                JsonObject u = new JsonObject();
                u.addProperty("id", seq++);
                for (String k : new String[]{"first_name", "last_name", "gender"}) u.addProperty(k, str(in, k));
                u.addProperty("cellphone", phone);
                for (String k : new String[]{"email", "national_code", "job"}) u.add(k, null);
                u.addProperty("avatar", "");
                u.addProperty("is_active", true);
                u.addProperty("province", 0);
                u.addProperty("city", 0);
                u.add("store_contacts", new JsonArray());
                arr("users").add(u);
                sendCode(phone);
                return new Reply(201, user(u));
            }
            case "GET user/#":
            case "PATCH user/#": {
                JsonObject u = auth(ex);
                if (num(u, "id") != id) throw new Err(403, "not your account");
                for (String k : new String[]{"first_name", "last_name"}) {
                    if (in.has(k) && str(in, k).isBlank()) throw new Err(400, 810, k + " is required");
                }
                for (String k : new String[]{"first_name", "last_name", "gender", "email", "national_code", "job", "province", "city"}) {
                    if (in.has(k)) u.add(k, in.get(k));
                }
                return ok(user(u));
            }
            case "POST user/upload": {
                JsonObject u = auth(ex);
                u.addProperty("avatar", upload(str(in, "avatar")));
                JsonObject o = new JsonObject();
                o.add("avatar", u.get("avatar"));
                return ok(o);
            }
            case "POST user/legal": {
                JsonObject u = auth(ex);
                for (String k : new String[]{"store_title", "store_type", "store_description", "store_header_img"}) {
                    if (str(in, k).isEmpty()) throw new Err(400, k + " is missing");
                }
                for (String k : new String[]{"store_title", "store_slug", "store_type", "store_description"}) u.addProperty(k, str(in, k));
                u.addProperty("store_header_img", upload(str(in, "store_header_img")));
                return ok(user(u));
            }
            case "GET contact":
                auth(ex);
                return ok(wrap(arr("contacts").deepCopy()));
            case "POST store/contact": {
                JsonArray list = auth(ex).getAsJsonArray("store_contacts");
                JsonObject c = new JsonObject();
                c.addProperty("id", seq++);
                for (String k : new String[]{"title", "value", "type"}) c.addProperty(k, str(in, k));
                list.add(c);
                return ok(c);
            }
            case "PATCH store/contact/#": {
                JsonObject c = byId(auth(ex).getAsJsonArray("store_contacts"), id);
                if (c == null) throw new Err(404, "no such contact");
                for (String k : new String[]{"title", "value", "type"}) {
                    if (in.has(k)) c.addProperty(k, str(in, k));
                }
                return ok(c);
            }
            case "DELETE store/contact": {
                JsonArray list = auth(ex).getAsJsonArray("store_contacts");
                for (JsonElement e : in.getAsJsonArray("id")) {
                    if (byId(list, e.getAsInt()) == null) throw new Err(404, "no such contact " + e);
                }
                for (JsonElement e : in.getAsJsonArray("id")) list.remove(byId(list, e.getAsInt()));
                return ok(in);
            }
            case "GET category": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr("categories")) {
                    JsonObject c = e.getAsJsonObject();
                    if ((!"1".equals(q.get("level")) || num(c, "parent") == 0) && (!q.containsKey("status") || q.get("status").equals(String.valueOf(status(c))))) {
                        list.add(category(c));
                    }
                }
                return ok(wrap(list));
            }
            case "GET category/#": {
                JsonObject o = category(need("categories", id));
                JsonArray subs = new JsonArray();
                for (JsonElement e : arr("categories")) {
                    if (num(e.getAsJsonObject(), "parent") == id) subs.add(category(e.getAsJsonObject()));
                }
                o.add("sub_categories", subs);
                return ok(o);
            }
            case "GET banner": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr("banners")) {
                    if (str(e.getAsJsonObject(), "category").equals(q.get("category"))) list.add(e.deepCopy());
                }
                return list.isEmpty() ? new Reply(204, null) : ok(wrap(list));
            }
            case "GET ads": {
                List<JsonObject> found = new ArrayList<>();
                String word = q.getOrDefault("search", "").trim();
                String filter = q.getOrDefault("filter", "");
                for (JsonElement e : arr("ads")) {
                    JsonObject a = e.getAsJsonObject();
                    boolean match = num(a, "state") == 3
                            && (str(a, "title").contains(word) || str(a, "description").contains(word))
                            && (!q.containsKey("category") || under(num(a, "category"), Integer.parseInt(q.get("category"))));
                    for (String k : new String[]{"province", "city", "neighbour"}) {
                        match &= !q.containsKey(k) || q.get(k).equals(String.valueOf(num(a, k)));
                    }
                    for (String f : filter.isEmpty() ? new String[0] : filter.split(",")) {
                        match &= byId(a.getAsJsonArray("filters"), Integer.parseInt(f)) != null;
                    }
                    if (match) found.add(a);
                }
                return page(found, q);
            }
            case "GET ads/user": {
                JsonObject u = auth(ex);
                if (!String.valueOf(num(u, "id")).equals(q.get("user"))) throw new Err(403, "not your ads");
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : arr("ads")) {
                    if (num(e.getAsJsonObject(), "user") == num(u, "id")) found.add(e.getAsJsonObject());
                }
                return page(found, q);
            }
            case "GET ads/#": {
                JsonObject a = need("ads", id);
                a.addProperty("total_view", num(a, "total_view") + 1);
                return ok(ad(a, true));
            }
            case "POST ads": {
                JsonObject u = auth(ex);
                JsonObject a = new JsonObject();
                fill(a, in);
                a.addProperty("id", seq++);
                a.addProperty("user", num(u, "id"));
                a.addProperty("state", 1);
                a.addProperty("created", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now()));
                a.add("accepted", null);
                a.addProperty("total_view", 0);
                a.add("gallery", new JsonArray());
                arr("ads").add(a);
                orderFor(a);
                JsonObject o = new JsonObject();
                o.add("id", a.get("id"));
                return new Reply(201, o);
            }
            case "PATCH ads/#": {
                JsonObject a = own(ex, id);
                fill(a, in);
                if (num(a, "state") != 1) a.addProperty("state", 2);
                else orderFor(a);
                return ok(ad(a, true));
            }
            case "PATCH ads/#/archived": {
                JsonObject a = own(ex, id);
                a.addProperty("state", 5);
                return ok(ad(a, false));
            }
            case "DELETE ads": {
                auth(ex);
                for (JsonElement e : in.getAsJsonArray("id")) own(ex, e.getAsInt());
                for (JsonElement e : in.getAsJsonArray("id")) arr("ads").remove(find("ads", e.getAsInt()));
                return ok(in);
            }
            case "POST ads/gallery": {
                JsonObject a = own(ex, num(in, "ads"));
                JsonObject g = new JsonObject();
                g.addProperty("id", seq++);
                g.addProperty("file", upload(str(in, "file")));
                a.getAsJsonArray("gallery").add(g);
                return new Reply(201, g);
            }
            case "DELETE ads/gallery": {
                JsonObject u = auth(ex);
                List<JsonArray> from = new ArrayList<>();
                for (JsonElement e : in.getAsJsonArray("id")) {
                    JsonArray holder = null;
                    for (JsonElement a : arr("ads")) {
                        if (num(a.getAsJsonObject(), "user") == num(u, "id") && byId(a.getAsJsonObject().getAsJsonArray("gallery"), e.getAsInt()) != null) {
                            holder = a.getAsJsonObject().getAsJsonArray("gallery");
                        }
                    }
                    if (holder == null) throw new Err(404, "no such picture of yours " + e);
                    from.add(holder);
                }
                for (int i = 0; i < from.size(); i++) from.get(i).remove(byId(from.get(i), in.getAsJsonArray("id").get(i).getAsInt()));
                return ok(in);
            }
            case "GET order": {
                JsonObject o = orderFor(own(ex, Integer.parseInt(q.getOrDefault("ads", "-1"))));
                JsonObject item = new JsonObject();
                item.add("price", o.get("price"));
                item.add("discount_price", o.get("discount_price"));
                JsonArray items = new JsonArray();
                items.add(item);
                JsonObject r = new JsonObject();
                r.add("id", o.get("id"));
                r.add("ads", o.get("ads"));
                r.addProperty("total", total(o));
                r.add("paid", o.get("paid"));
                r.add("items", items);
                JsonArray list = new JsonArray();
                list.add(r);
                return ok(wrap(list));
            }
            case "POST order/#/payment": {
                JsonObject o = need("orders", id);
                own(ex, num(o, "ads"));
                JsonObject r = new JsonObject();
                r.addProperty("url", "http://127.0.0.1:" + port() + "/pay/" + id + "/");
                return ok(r);
            }
            case "POST order/#/payment/free": {
                JsonObject o = need("orders", id);
                JsonObject a = own(ex, num(o, "ads"));
                if (total(o) != 0) throw new Err(400, "order is not free");
                o.addProperty("paid", true);
                a.addProperty("state", 2);
                return ok(o);
            }
            default:
                throw new Err(404, "no endpoint " + key);
        }
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    static JsonObject wrap(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    Reply page(List<JsonObject> found, Map<String, String> q) {
        if (found.isEmpty()) return new Reply(204, null);
        found.sort(Comparator.comparing((JsonObject a) -> str(a, "created")).thenComparing(a -> num(a, "id")).reversed());
        int size = Integer.parseInt(q.getOrDefault("page_size", "10"));
        int from = (Integer.parseInt(q.getOrDefault("page_num", "1")) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, found.size()); i++) list.add(ad(found.get(i), false));
        JsonObject o = wrap(list);
        o.addProperty("total_row", found.size());
        o.addProperty("total_page_num", (found.size() + size - 1) / size);
        return ok(o);
    }

    JsonArray arr(String k) {
        return db.getAsJsonArray(k);
    }

    static JsonObject byId(JsonArray a, int id) {
        for (JsonElement e : a) {
            if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject find(String k, int id) {
        return byId(arr(k), id);
    }

    JsonObject need(String k, int id) {
        JsonObject o = find(k, id);
        if (o == null) throw new Err(404, "no such " + k + " " + id);
        return o;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static int num(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() && !str(o, k).isEmpty() ? o.get(k).getAsInt() : 0;
    }

    static String phone(String s) {
        s = s.trim().replaceFirst("^\\+98", "0").replaceFirst("^9", "09");
        return s.matches("09\\d{9}") ? s : null;
    }

    JsonObject userByPhone(String s) {
        for (JsonElement e : arr("users")) {
            if (str(e.getAsJsonObject(), "cellphone").equals(phone(s))) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * No SMS goes out here, unlike the real reset/password, which the app expects to text the
     * code. The code is a random five-digit number from 10000 to 99999. It is kept in codes under
     * the normalized number, where POST login compares it and codeFor reads it, and it is printed
     * to standard output. A new code for the same number replaces the old one.
     */
    void sendCode(String phone) {
        String code = String.valueOf(10000 + random.nextInt(90000));
        codes.put(phone, code);
        System.out.println("code for " + phone + ": " + code);
    }

    String token() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    JsonObject auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Integer id = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7)) : null;
        if (id == null) throw new Err(401, "missing or unknown token");
        return find("users", id);
    }

    JsonObject own(HttpExchange ex, int adId) {
        JsonObject u = auth(ex);
        JsonObject a = need("ads", adId);
        if (num(a, "user") != num(u, "id")) throw new Err(403, "not your ad");
        return a;
    }

    String upload(String dataUri) {
        if (!dataUri.startsWith("data:image/") || !dataUri.contains(",")) throw new Err(400, "not an image data uri");
        byte[] b = Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1).replaceAll("\\s", ""));
        String path = "/media/upload/" + seq++ + (dataUri.startsWith("data:image/png") ? ".png" : ".jpg");
        uploads.put(path, b);
        return path;
    }

    JsonObject place(int id) {
        JsonObject p = find("positions", id);
        JsonObject o = new JsonObject();
        if (p != null) {
            o.add("id", p.get("id"));
            o.add("title", p.get("title"));
        }
        return o;
    }

    JsonObject user(JsonObject u) {
        JsonObject o = new JsonObject();
        boolean store = u.has("store_title");
        for (String k : new String[]{"id", "first_name", "last_name", "gender", "avatar", "cellphone", "email", "national_code", "job", "is_active"}) o.add(k, u.get(k));
        o.addProperty("status", u.get("is_active").getAsBoolean() ? 1 : 0);
        o.addProperty("name", str(u, "first_name") + " " + str(u, "last_name"));
        JsonObject address = new JsonObject();
        if (num(u, "province") != 0) address.add("province", place(num(u, "province")));
        if (num(u, "city") != 0) address.add("city", place(num(u, "city")));
        o.add("address", address);
        o.add("roles", roles(u));
        o.addProperty("is_store", store);
        for (String k : new String[]{"store_title", "store_slug", "store_type", "store_description", "store_header_img"}) o.add(k, store ? u.get(k) : null);
        o.add("store_contacts", u.get("store_contacts").deepCopy());
        return o;
    }

    static JsonArray roles(JsonObject u) {
        JsonObject r = new JsonObject();
        r.addProperty("title", u.has("store_title") ? "store" : "person");
        JsonArray a = new JsonArray();
        a.add(r);
        return a;
    }

    static int status(JsonObject c) {
        return c.has("status") ? num(c, "status") : 1;
    }

    boolean under(int catId, int rootId) {
        for (JsonObject c = find("categories", catId); c != null; c = find("categories", num(c, "parent"))) {
            if (num(c, "id") == rootId) return true;
        }
        return false;
    }

    JsonArray features(JsonObject c) {
        JsonArray a = new JsonArray();
        if (c.has("features")) {
            for (JsonElement e : c.getAsJsonArray("features")) a.add(find("features", e.getAsInt()).deepCopy());
        }
        return a;
    }

    JsonObject category(JsonObject c) {
        JsonObject o = new JsonObject();
        JsonObject parent = find("categories", num(c, "parent"));
        for (String k : new String[]{"id", "title", "slug"}) o.add(k, c.get(k));
        o.addProperty("status", status(c));
        JsonObject p = new JsonObject();
        p.addProperty("id", parent == null ? 0 : num(parent, "id"));
        p.addProperty("slug", parent == null ? "root" : str(parent, "slug"));
        p.addProperty("title", parent == null ? "root" : str(parent, "title"));
        o.add("parent", p);
        String icon = str(c, "icon");
        for (JsonObject a = parent; icon.isEmpty() && a != null; a = find("categories", num(a, "parent"))) icon = str(a, "icon");
        o.addProperty("icon", icon);
        o.add("features", features(c));
        for (String k : new String[]{"description", "hint", "placeholder"}) o.addProperty(k, str(c, k));
        int childs = 0;
        for (JsonElement e : arr("categories")) {
            if (num(e.getAsJsonObject(), "parent") == num(c, "id") && status(e.getAsJsonObject()) == 1) childs++;
        }
        o.addProperty("childs", childs);
        o.addProperty("price", num(c, "price"));
        o.addProperty("discount_price", num(c, "discount_price"));
        return o;
    }

    JsonObject ad(JsonObject a, boolean full) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "title", "slug", "description", "mobile", "phone", "type", "accepted", "created", "total_view"}) {
            o.add(k, a.has(k) ? a.get(k) : null);
        }
        JsonObject c = find("categories", num(a, "category"));
        JsonObject parent = find("categories", num(c, "parent"));
        JsonObject cat = new JsonObject();
        cat.add("id", c.get("id"));
        cat.add("title", c.get("title"));
        JsonObject p = new JsonObject();
        p.addProperty("title", parent == null ? "" : str(parent, "title"));
        cat.add("parent", p);
        o.add("category", cat);
        o.add("province", place(num(a, "province")));
        o.add("city", place(num(a, "city")));
        o.add("neighbour", place(num(a, "neighbour")));
        o.add("gallery", a.get("gallery").deepCopy());
        JsonObject state = new JsonObject();
        state.addProperty("id", num(a, "state"));
        state.addProperty("title", STATES[num(a, "state")]);
        o.add("state", state);
        if (full) {
            cat.addProperty("hint", str(c, "hint"));
            cat.addProperty("placeholder", str(c, "placeholder"));
            cat.add("features", features(c));
            JsonArray filters = new JsonArray();
            for (JsonElement e : a.getAsJsonArray("filters")) {
                JsonObject f = e.getAsJsonObject(), feature = find("features", num(f, "feature_id"));
                if (feature == null) continue;
                JsonObject item = byId(feature.getAsJsonArray("items"), num(f, "id"));
                JsonObject r = new JsonObject(), fo = new JsonObject();
                r.add("id", f.get("id"));
                r.addProperty("title", item == null ? str(f, "static") : str(item, "title"));
                r.add("static_val", f.get("static"));
                fo.add("id", feature.get("id"));
                fo.add("show", feature.get("show"));
                fo.add("title_display", feature.get("title_display"));
                r.add("feature", fo);
                filters.add(r);
            }
            o.add("filters", filters);
            JsonObject owner = find("users", num(a, "user")), u = new JsonObject();
            u.add("id", owner.get("id"));
            u.addProperty("name", str(owner, "first_name") + " " + str(owner, "last_name"));
            u.add("roles", roles(owner));
            o.add("user", u);
        }
        return o;
    }

    void fill(JsonObject a, JsonObject in) {
        if (!in.has("neighbour") && num(a, "neighbour") != 0 && num(a, "city") == num(in, "city")) in.add("neighbour", a.get("neighbour")); // PATCH keeps it
        JsonObject c = find("categories", num(in, "category"));
        JsonObject province = find("positions", num(in, "province")), city = find("positions", num(in, "city"));
        JsonObject neighbour = find("positions", num(in, "neighbour"));
        if (str(in, "title").isEmpty() || str(in, "mobile").isEmpty() || !str(in, "type").matches("Sale|Purchase|info")) throw new Err(400, "title, mobile or type is invalid");
        if (c == null || status(c) != 1 || num(category(c), "childs") != 0) throw new Err(400, "category must be an active leaf");
        if (province == null || city == null || num(city, "parent") != num(province, "id")
                || (in.has("neighbour") && (neighbour == null || num(neighbour, "parent") != num(city, "id")))) {
            throw new Err(400, "province, city or neighbour is invalid");
        }
        for (String k : new String[]{"title", "slug", "description", "mobile", "type"}) a.addProperty(k, str(in, k));
        for (String k : new String[]{"category", "province", "city", "neighbour"}) a.addProperty(k, num(in, k));
        a.add("phone", in.has("phone") ? in.get("phone") : null);
        a.add("filters", in.has("filters") ? in.getAsJsonArray("filters").deepCopy() : new JsonArray());
    }

    JsonObject orderFor(JsonObject a) {
        JsonObject o = null;
        for (JsonElement e : arr("orders")) {
            if (num(e.getAsJsonObject(), "ads") == num(a, "id")) o = e.getAsJsonObject();
        }
        if (o == null) {
            o = new JsonObject();
            o.addProperty("id", seq++);
            o.add("ads", a.get("id"));
            o.addProperty("paid", false);
            arr("orders").add(o);
        }
        if (!o.get("paid").getAsBoolean()) {
            JsonObject c = find("categories", num(a, "category"));
            o.addProperty("price", num(c, "price"));
            o.addProperty("discount_price", num(c, "discount_price"));
        }
        return o;
    }

    static int total(JsonObject o) {
        return num(o, "discount_price") > 0 ? num(o, "discount_price") : num(o, "price");
    }
}
