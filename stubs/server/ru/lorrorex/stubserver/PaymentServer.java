/*
 * Stand-in for the school payment server behind RestfulHelper (ru.lorrorex.schoolwalletapi.api.helpers),
 * for runs and tests on 127.0.0.1. Written from its callers (RestfulHelper, NetworkHelper, PushCreator and
 * the data classes): it keeps subscribers, pupils, the menu, shifts, sales and pushes in memory, seeded from
 * a JSON file (example: stubs/seed.json), checks each signature as NetworkHelper builds it
 * (md5 of the parameter string + the subscriber's key) and answers in the JSON shapes the app reads.
 * Alone:  mvn -q test-compile exec:java -Dexec.args="stubs/seed.json 8080"
 * Tests:  PaymentServer server = PaymentServer.start(seedTextOrPath, 0); ... server.url(); server.state; server.stop();
 */
package ru.lorrorex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServer implements HttpHandler {
    public static final String CASH = "9999999";
    public static final String FREESALE_NAME = "Свободная продажа";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /* Path (after "api/") and the parameters of its signature string, in NetworkHelper's order; "?x" only when sent. */
    private static final Map<String, String> SIGNED = new HashMap<>();
    static {
        String[] specs = {
            "server/status imeihash",
            "device/subscriber/articles/list/all subscriberid,imeihash",
            "device/subscriber/articles/list/all/add subscriberid,imeihash",
            "device/subscriber/articles/list/all/update subscriberid,imeihash",
            "device/subscriber/info subscriberid",
            "device/student/info1 studentid,imeihash",
            "device/student/info studentid",
            "device/student/articles/list/grouped/tradegroup studentid,subscriberid,imeihash",
            "device/subscriber/shift/open imeihash,subscriberid",
            "device/subscriber/shift/close imeihash,shiftid,subscriberid",
            "device/subscriber/shift/check imeihash,subscriberid",
            "device/student/pns apptype,imeihash,pns_service,pns_token,studentid",
            "device/subscriber/pns apptype,imeihash,pns_service,pns_token,subscriberid",
            "device/student/balance studentid,imeihash",
            "device/student/sale/list imeihash,studentid,?count,?startdate,?enddate",
            "device/student/sale/view imeihash,studentid,orderid",
            "device/subscriber/children/list imeihash,subscriberid",
            "device/subscriber/student/avatar imeihash,subscriberid,studentid",
            "device/subscriber/children/sale/list imeihash,subscriberid,studentid,?count,?startdate,?enddate",
            "device/subscriber/pns/history imeihash,subscriberid,?count,?startdate,?enddate",
            "device/student/pns/history imeihash,studentid,apptype,?count,?startdate,?enddate",
            "device/subscriber/pns/addressees/organization imeihash,subscriberid",
            "device/subscriber/pns/nondelivered date,imeihash,subscriberid",
            "device/subscriber/pns/confirm imeihash,messageid,subscriberid",
            "device/student/pns/confirm imeihash,messageid,studentid",
            "device/subscriber/sale/report/articles date,imeihash,subscriberid,type",
            "device/subscriber/freesale/check subscriberid,orderid,imeihash",
            "device/subscriber/freesale/report date,imeihash,authtype,subscriberid,type",
            "device/subscriber/sale/verify articleid,imeihash,studentid,subscriberid",
            "device/subscriber/sale/view imeihash,subscriberid,orderid",
            "device/subscriber/freesale/repayment prng,studentid,subscriberid,authtype,orderid,imeihash",
            "device/subscriber/sale/repayment prng,studentid,subscriberid,authtype,orderid,imeihash",
            "device/subscriber/pns/send subscriberid,users,title,message,apptype,imeihash,?cmd",
            "device/subscriber/sale/write articleid,prng,imeihash,studentid,authtype,subscriberid",
            "device/subscriber/freesale/write imeihash,prng,studentid,authtype,subscriberid,sum"};
        for (String spec : specs) SIGNED.put(spec.split(" ")[0], spec.split(" ")[1]);
    }

    public static class Subscriber { public int id, usertype, canteenid; public String email, password, key, inn, ogrn, name; }
    public static class Pupil { public int id, canteenid; public float balance; public String name, photo; }
    public static class Article { public int id, quantity; public float price, articlesum; public String name, description, enabled; }
    public static class Tradegroup { public String id, name; public List<Article> items = new ArrayList<>(); }
    public static class Addressee { public String id, name; }
    public static class Shift { public int shiftid, subscriberid; public String subscribername, imeihash; public boolean open = true; }
    public static class Sale {
        public int orderid, sellerid, shiftid;
        public float sum;
        public boolean freesale;
        public String status = "approved", studentid, sellername, authtype, date; // date "dd.MM.yyyy HH:mm:ss"
        public List<Article> list = new ArrayList<>(); // one entry per unit, quantity 1
    }
    public static class Push { public int id, apptype; public boolean delivered; public String from, to, title, message, cmd, date; }
    /* The seed's fields, then what the server keeps. */
    public static class State {
        public int version;
        public List<Subscriber> subscribers = new ArrayList<>();
        public List<Pupil> pupils = new ArrayList<>();
        public List<Tradegroup> tradegroups = new ArrayList<>();
        public List<Addressee> addressees = new ArrayList<>();
        public Map<String, Integer> devices = new HashMap<>(); // imeihash -> subscriber id authorized there last
        public Integer lastAuthorized;
        public List<Shift> shifts = new ArrayList<>();
        public Map<Integer, Sale> sales = new LinkedHashMap<>(); // by order id
        public List<Push> pushes = new ArrayList<>();
        public Map<String, String> tokens = new HashMap<>(); // "subscriberid@imeihash" or "student<id>@imeihash" -> push token
        public int nextShift = 1, nextOrder = 1001, nextPush = 1;
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public State state;
    /** Paths (after "api/") answered with a server error, as when the server fails. */
    public final Set<String> failing = new HashSet<>();
    private HttpServer server;

    public static PaymentServer start(String seedTextOrPath, int port) throws IOException {
        PaymentServer s = new PaymentServer();
        String seed = seedTextOrPath.trim().startsWith("{") ? seedTextOrPath
                : new String(Files.readAllBytes(Paths.get(seedTextOrPath)), StandardCharsets.UTF_8);
        s.state = GSON.fromJson(seed, State.class);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        PaymentServer s = start(args.length > 0 ? args[0] : "stubs/seed.json", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Payment server stand-in on " + s.url());
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public synchronized Subscriber subscriber(String id) {
        for (Subscriber s : state.subscribers) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    public synchronized Pupil pupil(String id) {
        for (Pupil p : state.pupils) if (String.valueOf(p.id).equals(id)) return p;
        throw new Fail(404, "student " + id + " not found");
    }

    public synchronized Sale sale(String orderid) {
        Sale s = state.sales.get(Integer.valueOf(orderid));
        if (s == null) throw new Fail(404, "sale " + orderid + " not found");
        return s;
    }

    /* Opens a shift of this subscriber on this device (tests may use it to leave another user's shift open). */
    public synchronized Shift openShift(Subscriber sub, String imeihash) {
        Shift s = new Shift();
        s.shiftid = state.nextShift++;
        s.subscriberid = sub.id;
        s.subscribername = sub.name;
        s.imeihash = imeihash;
        state.shifts.add(s);
        return s;
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+(api/)?", "");
        int code = 200;
        Object answer;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            // a form body (the sign-in's password) is read as parameters too
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) raw = raw + "&" + body.toString("UTF-8");
            if (raw != null) for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
            if (failing.contains(path)) throw new Fail(500, "Internal server error");
            checkSignature(path, q);
            answer = answer(path, q, body.toString("UTF-8"));
        } catch (RuntimeException e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            String text = e instanceof Fail ? e.getMessage() : e.toString();
            // sale paths answer errors in SaleInfo's shape (message is a string), the others in RequestStatus's
            answer = path.contains("sale/") ? json("status", "error", "message", text)
                    : json("status", "error", "message", json("description", text));
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private void checkSignature(String path, Map<String, String> q) {
        String spec = SIGNED.get(path);
        if (spec == null) return;
        StringBuilder s = new StringBuilder();
        for (String name : spec.split(",")) {
            if (name.startsWith("?") && !q.containsKey(name = name.substring(1))) continue;
            s.append(s.length() > 0 ? "&" : "").append(name).append('=').append(q.get(name)); // absent -> "null", as Java concatenates it
        }
        Subscriber signer;
        if (q.containsKey("subscriberid")) {
            signer = subscriber(q.get("subscriberid"));
        } else {
            Integer id = state.devices.get(q.get("imeihash"));
            signer = subscriber(String.valueOf(id != null ? id : state.lastAuthorized));
        }
        if (signer == null || !md5(s + signer.key).equals(q.get("signature")))
            throw new Fail(403, "wrong signature");
    }

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object answer(String path, Map<String, String> q, String body) {
        Subscriber me = subscriber(q.get("subscriberid"));
        String imei = q.get("imeihash");
        switch (path) {
            case "server/status":
                return json("status", "success");
            case "server/app/version":
                return json("version", state.version);
            case "device/subscriber/authorization": {
                Subscriber s = null;
                for (Subscriber x : state.subscribers) if (x.email.equalsIgnoreCase(q.get("email"))) s = x;
                if (s == null || !s.password.equals(q.get("password"))) throw new Fail(401, "Wrong email or password");
                state.devices.put(imei, s.id);
                state.lastAuthorized = s.id;
                return json("success", "true", "usertype", s.usertype, "subscriberid", String.valueOf(s.id), "name", s.name,
                        "key", s.key, "inn", s.inn, "ogrn", s.ogrn, "canteenid", s.canteenid);
            }
            case "device/subscriber/articles/list/all":
            case "device/student/articles/list/grouped/tradegroup":
                return json("list", state.tradegroups);
            case "device/subscriber/articles/list/all/add":
                for (JsonElement e : new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("list")) {
                    Tradegroup tg = null;
                    for (Tradegroup t : state.tradegroups) if (t.id.equals(e.getAsJsonObject().get("tradegroupid").getAsString())) tg = t;
                    if (tg == null) throw new Fail(404, "trade group not found");
                    Article a = GSON.fromJson(e, Article.class);
                    for (Tradegroup t : state.tradegroups) for (Article x : t.items) a.id = Math.max(a.id, x.id + 1);
                    tg.items.add(a);
                }
                return json("status", "success");
            case "device/subscriber/articles/list/all/update":
                for (JsonElement e : new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("list")) {
                    Article a = article(e.getAsJsonObject().get("id").getAsInt());
                    JsonObject u = e.getAsJsonObject().getAsJsonObject("updates");
                    if (u.has("price")) a.price = Float.parseFloat(u.get("price").getAsString());
                    if (u.has("enabled")) a.enabled = u.get("enabled").getAsString();
                }
                return json("status", "success");
            case "device/subscriber/info":
                return json("id", me.id, "name", me.name, "canteenid", me.canteenid, "usertype", me.usertype, "inn", me.inn, "ogrn", me.ogrn);
            case "device/student/info":
            case "device/student/info1":
            case "device/student/balance":
                return person(pupil(q.get("studentid")));
            case "device/subscriber/student/avatar":
                return json("photo", pupil(q.get("studentid")).photo);
            case "device/subscriber/children/list": {
                List<Object> list = new ArrayList<>();
                for (Pupil p : state.pupils) if (p.canteenid == me.canteenid) list.add(person(p));
                return json("list", list);
            }
            case "device/subscriber/children/sale/list":
            case "device/student/sale/list": {
                List<Object> list = new ArrayList<>();
                for (Sale s : state.sales.values()) if (s.studentid.equals(q.get("studentid"))) list.add(saleInfo(s));
                return json("list", last(list, q.get("count")));
            }
            case "device/student/sale/view": {
                Sale s = sale(q.get("orderid"));
                if (!s.studentid.equals(q.get("studentid"))) throw new Fail(404, "sale " + s.orderid + " not found");
                return saleInfo(s);
            }
            case "device/subscriber/sale/view":
                return saleInfo(sale(q.get("orderid")));
            case "device/subscriber/freesale/check": {
                Sale s = sale(q.get("orderid"));
                if (!s.freesale) throw new Fail(404, "free sale " + s.orderid + " not found");
                return saleInfo(s);
            }
            case "device/subscriber/shift/check": {
                Shift s = deviceShift(imei);
                return s != null ? shift(s) : json("shiftid", -1);
            }
            case "device/subscriber/shift/open": {
                Shift s = deviceShift(imei);
                if (s != null && s.subscriberid != me.id) throw new Fail(409, "The shift on this device is opened by a different user");
                for (Shift x : state.shifts)
                    if (x.open && x.subscriberid == me.id && !x.imeihash.equals(imei))
                        throw new Fail(409, "The shift of this user is opened on a different device");
                return shift(s != null ? s : openShift(me, imei));
            }
            case "device/subscriber/shift/close": {
                Shift s = null;
                for (Shift x : state.shifts) if (String.valueOf(x.shiftid).equals(q.get("shiftid"))) s = x;
                if (s == null || !s.open) throw new Fail(404, "The shift " + q.get("shiftid") + " is not open");
                if (!s.imeihash.equals(imei)) throw new Fail(409, "The shift is opened on a different device");
                s.open = false;
                return shift(s);
            }
            case "device/subscriber/sale/verify": {
                Sale s = newSale(q, false);
                return json("status", "verified", "sum", s.sum, "studentid", s.studentid, "list", s.list);
            }
            case "device/subscriber/sale/write": {
                Sale s = writeSale(q, me, false);
                return json("orderid", String.valueOf(s.orderid), "sum", s.sum, "date", s.date, "buyerid", s.studentid,
                        "sellername", s.sellername, "items", s.list);
            }
            case "device/subscriber/freesale/write":
                return json("status", "success", "orderid", writeSale(q, me, true).orderid);
            case "device/subscriber/sale/repayment":
            case "device/subscriber/freesale/repayment": {
                Sale s = sale(q.get("orderid"));
                if (s.freesale != path.contains("freesale")) throw new Fail(404, "sale " + s.orderid + " not found");
                if (!s.status.equals("approved")) throw new Fail(400, "sale " + s.orderid + " is not approved");
                if (!s.studentid.equals(q.get("studentid"))) throw new Fail(403, "sale " + s.orderid + " belongs to another buyer");
                s.status = "repaid";
                if (!CASH.equals(s.studentid)) pupil(s.studentid).balance += s.sum;
                return json("status", "success", "orderid", s.orderid);
            }
            case "device/subscriber/sale/report/articles":
            case "device/subscriber/freesale/report": {
                String day = day(q.get("date")), type = q.get("type"), auth = q.get("authtype");
                List<Sale> list = new ArrayList<>();
                for (Sale s : state.sales.values())
                    if (s.freesale == path.contains("freesale") && s.sellerid == me.id && s.date.startsWith(day)
                            && (type == null || !type.matches("approved|repaid") || type.equals(s.status))
                            && (auth == null || !auth.matches("photo|sonic|cash") || auth.equals(s.authtype)))
                        list.add(s);
                return report(q.get("date"), list);
            }
            case "device/subscriber/pns":
                state.tokens.put(me.id + "@" + imei, q.get("pns_token"));
                return json("status", "success");
            case "device/student/pns":
                state.tokens.put("student" + pupil(q.get("studentid")).id + "@" + imei, q.get("pns_token"));
                return json("status", "success");
            case "device/subscriber/pns/addressees/organization":
                return json("list", state.addressees);
            case "device/subscriber/pns/send": {
                List<String> to = new ArrayList<>();
                Matcher m = Pattern.compile("[^\\s,\\[\\]\"]+").matcher(String.valueOf(q.get("users")));
                while (m.find()) {
                    boolean known = false;
                    for (Addressee a : state.addressees) known |= a.id.equals(m.group());
                    if (!known) throw new Fail(404, "addressee " + m.group() + " not found");
                    to.add(m.group());
                }
                if (to.isEmpty()) throw new Fail(400, "no addressees");
                for (String id : to) {
                    Push p = new Push();
                    p.id = state.nextPush++;
                    p.from = String.valueOf(me.id);
                    p.to = id;
                    p.title = q.get("title");
                    p.message = q.get("message");
                    p.cmd = q.get("cmd");
                    p.apptype = Integer.parseInt(q.get("apptype"));
                    p.date = now();
                    state.pushes.add(p);
                }
                return json("status", "success");
            }
            case "device/subscriber/pns/confirm":
            case "device/student/pns/confirm":
                for (Push p : state.pushes)
                    if (String.valueOf(p.id).equals(q.get("messageid"))) {
                        p.delivered = true;
                        return json("status", "success");
                    }
                throw new Fail(404, "message " + q.get("messageid") + " not found");
            case "device/subscriber/pns/history":
            case "device/student/pns/history":
            case "device/subscriber/pns/nondelivered": {
                String to = q.containsKey("studentid") ? q.get("studentid") : String.valueOf(me.id);
                List<Push> list = new ArrayList<>();
                for (Push p : state.pushes) if (p.to.equals(to) && !(p.delivered && path.endsWith("nondelivered"))) list.add(p);
                return json("list", last(list, q.get("count")));
            }
            default:
                throw new Fail(404, "unknown path " + path);
        }
    }

    private Article article(int id) {
        for (Tradegroup t : state.tradegroups) for (Article a : t.items) if (a.id == id) return a;
        throw new Fail(404, "article " + id + " not found");
    }

    private Shift deviceShift(String imeihash) {
        for (Shift s : state.shifts) if (s.open && s.imeihash.equals(imeihash)) return s;
        return null;
    }

    /* A sale from the request, checked (articles available, buyer known, balance enough) but not kept yet. */
    private Sale newSale(Map<String, String> q, boolean free) {
        Sale s = new Sale();
        s.freesale = free;
        s.studentid = q.get("studentid");
        Pupil p = CASH.equals(s.studentid) ? null : pupil(s.studentid);
        if (free) {
            Article a = new Article();
            a.name = FREESALE_NAME;
            a.description = "";
            a.enabled = "Y";
            a.quantity = 1;
            a.price = s.sum = Float.parseFloat(q.get("sum"));
            s.list.add(a);
        } else {
            for (String id : String.valueOf(q.get("articleid")).split(",")) {
                if (id.trim().isEmpty()) continue;
                Article a = article(Integer.parseInt(id.trim()));
                if (!"Y".equals(a.enabled)) throw new Fail(400, "article " + a.id + " is not available");
                Article unit = GSON.fromJson(GSON.toJson(a), Article.class);
                unit.quantity = 1;
                s.list.add(unit);
                s.sum += a.price;
            }
        }
        if (s.list.isEmpty() || s.sum <= 0) throw new Fail(400, "empty sale");
        if (p != null && p.balance < s.sum) throw new Fail(400, "insufficient funds");
        return s;
    }

    private Sale writeSale(Map<String, String> q, Subscriber me, boolean free) {
        Sale s = newSale(q, free);
        Shift shift = deviceShift(q.get("imeihash"));
        s.orderid = state.nextOrder++;
        s.shiftid = shift != null ? shift.shiftid : -1;
        s.sellerid = me.id;
        s.sellername = me.name;
        s.authtype = q.get("authtype");
        s.date = now();
        if (!CASH.equals(s.studentid)) pupil(s.studentid).balance -= s.sum;
        state.sales.put(s.orderid, s);
        return s;
    }

    private JsonObject shift(Shift s) {
        List<Sale> approved = new ArrayList<>(), repaid = new ArrayList<>();
        for (Sale x : state.sales.values()) if (x.shiftid == s.shiftid) (x.status.equals("repaid") ? repaid : approved).add(x);
        String today = now().substring(0, 10);
        return json("shiftid", s.shiftid, "subscriberid", s.subscriberid, "subscribername", s.subscribername,
                "approved", report(today, approved), "repaid", report(today, repaid));
    }

    /* ReportList: orders counted, sum, and per article the units and their sum. */
    private static JsonObject report(String date, List<Sale> sales) {
        Map<Integer, Article> rows = new LinkedHashMap<>();
        float sum = 0;
        for (Sale s : sales) {
            sum += s.sum;
            for (Article a : s.list) {
                Article row = rows.get(a.id);
                if (row == null) {
                    rows.put(a.id, row = GSON.fromJson(GSON.toJson(a), Article.class));
                    row.quantity = 0;
                }
                row.quantity++;
                row.articlesum += a.price;
            }
        }
        return json("date", date, "quantity", sales.size(), "sum", sum, "articles", new ArrayList<>(rows.values()));
    }

    private static JsonObject saleInfo(Sale s) {
        return json("orderid", s.orderid, "status", s.status, "sum", s.sum, "date", s.date, "studentid", s.studentid, "list", s.list);
    }

    private static JsonObject person(Pupil p) {
        return json("id", p.id, "name", p.name, "canteenid", p.canteenid, "balance", p.balance);
    }

    private static <T> List<T> last(List<T> list, String count) {
        int n = count == null ? list.size() : Math.min(list.size(), Integer.parseInt(count));
        return new ArrayList<>(list.subList(list.size() - n, list.size()));
    }

    /* A report date ("yyyy-MM-dd", "dd.MM.yyyy" or "yyyyMMdd") as the "dd.MM.yyyy" that sale dates start with. */
    private static String day(String date) {
        for (String format : new String[]{"yyyy-MM-dd", "dd.MM.yyyy", "yyyyMMdd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(format);
                f.setLenient(false);
                return new SimpleDateFormat("dd.MM.yyyy").format(f.parse(date));
            } catch (Exception ignored) {
            }
        }
        throw new Fail(400, "wrong date " + date);
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }
}
