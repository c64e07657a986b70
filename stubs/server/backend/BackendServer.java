/*
 * Stand-in for the app's REST backend (the server MassageCRestClient talks to), for the tests and the
 * start: in memory, seeded from seed.json (class path /backend/seed.json), listening on 127.0.0.1 only.
 * Every answer is {"status":N,"data":...} as the app's JsonRet reads it: 200 with the data the caller
 * asks for, 401 when the call needs a login and the session has none, 400 (403 for another customer's
 * data, 500 for an unknown coupon code, 404 for an unknown path) with a message. A session cookie keeps
 * the customer and the current city. A separate program: it uses none of the app's classes.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

public class BackendServer {

    static final int OK = 200, BAD = 400, NOT_LOGGED_IN = 401, FORBIDDEN = 403, NOT_FOUND_COUPON = 500;
    /** Bookable half-hour slots of a day (slot n starts at n/2 o'clock) and how many days ahead. */
    static final int FIRST_SLOT = 19, LAST_SLOT = 46, DAYS = 4;
    /** SMS code cooldown and lifetime, seconds. */
    static final int COOLDOWN = 60, CODE_LIFE = 600;
    /** Farthest a technician travels, km. */
    static final double MAX_KM = 20;
    static final String COOKIE = "MCSESSION", PHONE_PATTERN = "^1[358]\\d{9}$";

    /** A call that fails: its status and the message sent as data. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // State, read from seed.json. Field names are the JSON names the app reads where they go out as is.
    static class City { String name, phone; double lat, lng; }
    static class Product {
        Integer id, pictureId, duration, minCount;
        Double price, marketPrice;
        Boolean isPackage;
        String name, slogan, description, taboo;
    }
    static class Tech {
        Integer id;
        String name, avatar, phone, levelName, serviceArea, description;
        double lat, lng, proScore, comScore, intimeScore;
        int goodCount, normalCount, badCount;
        List<String> cities;
        List<Integer> products;
        List<JsonObject> certificates;
    }
    static class Comment { Integer technicianId; String name, content; }
    static class Card { Integer id; double value, extra; }
    static class CouponCode { String code, name, description, couponType; double value; int validDays; Integer productId; boolean used; }
    static class Coupon { Integer id, productId, expiryDays; String name, description, couponType; double value; long expiry; Long used; }
    static class Addr { Integer id; String name, city; double lat, lng; }
    static class Record { String technicianName, createTime, content; }
    static class Customer {
        Integer id, defaultLocation;
        String name, phone, avatar;
        double balance;
        List<Addr> locations = new ArrayList<Addr>();
        List<Integer> favorites = new ArrayList<Integer>();
        List<Coupon> coupons = new ArrayList<Coupon>();
        List<Record> records = new ArrayList<Record>();
    }
    static class Order {
        Integer id, customerId, productId, technicianId, count, slot, pw, couponId, dayOffset, startOffsetMinutes;
        String sid, address, bookDate, shareCode;
        double lat, lng, price, transportFee, amount;
        boolean paid, rated;
        long start;
    }
    static class Recharge { Integer id, customerId, cardId, pw; double amount; boolean paid; }
    static class Seed {
        List<City> cities;
        JsonObject ad;
        List<Product> products;
        List<Tech> technicians;
        List<Comment> comments;
        List<Card> cards;
        List<CouponCode> couponCodes;
        List<Customer> customers;
        List<Order> orders;
    }
    static class Session { Integer customerId; String city; }
    static class SmsCode { String code; long issued; }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final HttpServer http;
    private final Seed db;
    private final List<Recharge> recharges = new ArrayList<Recharge>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, SmsCode> codes = new HashMap<String, SmsCode>();
    private int nextId = 1000;

    private BackendServer(int port) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            throw new IOException("seed /backend/seed.json not on the class path");
        }
        try {
            db = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } finally {
            in.close();
        }
        long now = System.currentTimeMillis();
        for (Customer c : db.customers) {
            for (Coupon coupon : c.coupons) {
                coupon.expiry = now + coupon.expiryDays * 86400000L;
            }
        }
        // Seeded orders are booked on a fixed date, dayOffset days from today, or startOffsetMinutes from now.
        for (Order o : db.orders) {
            if (o.startOffsetMinutes != null) {
                LocalDateTime t = LocalDateTime.now().plusMinutes(o.startOffsetMinutes);
                o.bookDate = t.toLocalDate().toString();
                o.slot = t.getHour() * 2 + t.getMinute() / 30;
                o.start = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } else {
                o.bookDate = o.dayOffset != null ? LocalDate.now().plusDays(o.dayOffset).toString() : o.bookDate;
                o.start = startOf(o.bookDate, o.slot);
            }
            o.price = product(o.productId).price;
            o.transportFee = fee(tech(o.technicianId), o.lat, o.lng);
            o.amount = o.price * o.count + o.transportFee;
            o.sid = sid(o);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on port (0: a free one) of 127.0.0.1. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code issued for phone (the server logs it in place of sending it), or null. */
    public synchronized String getIssuedCode(String phone) {
        SmsCode code = codes.get(phone);
        return code == null ? null : code.code;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening at " + server.getBaseUrl());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = OK;
        JsonElement data;
        try {
            Map<String, String> p = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            // Numeric segments become "*" and are collected as ids: "order/5/repay" -> "order/*/repay".
            List<Integer> ids = new ArrayList<Integer>();
            StringBuilder key = new StringBuilder(ex.getRequestMethod()).append(' ');
            String[] segs = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < segs.length; i++) {
                boolean num = segs[i].matches("\\d{1,9}");
                if (num) {
                    ids.add(Integer.valueOf(segs[i]));
                }
                key.append(i > 0 ? "/" : "").append(num ? "*" : segs[i]);
            }
            data = route(key.toString(), ids.isEmpty() ? null : ids.get(0), p, session(ex));
        } catch (Fail f) {
            status = f.status;
            data = new JsonPrimitive(f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = BAD;
            data = new JsonPrimitive("请求参数错误");
        }
        JsonObject ret = new JsonObject();
        ret.addProperty("status", status);
        ret.add("data", data);
        byte[] body = gson.toJson(ret).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The session of the request's cookie; a new one (and its cookie) when there is none or it is unknown. */
    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && COOKIE.equals(kv[0]) && sessions.containsKey(kv[1])) {
                return sessions.get(kv[1]);
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session());
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        return sessions.get(id);
    }

    private JsonElement route(String key, Integer id, Map<String, String> p, Session s) {
        switch (key) {
            case "GET validateCode": return validateCode(p.get("phone"));
            case "POST login": return login(p, s);
            case "GET me": return userJson(me(s));
            case "GET city": return city(p, s);
            case "GET citylist": {
                JsonObject o = new JsonObject();
                db.cities.forEach(c -> o.addProperty(c.name, c.phone));
                return o;
            }
            case "GET ad": return db.ad;
            case "GET product": {
                List<Product> list = new ArrayList<Product>();
                db.products.stream().filter(pr -> !techs(city(s), pr.id).isEmpty()).forEach(list::add);
                return gson.toJsonTree(list);
            }
            case "GET technician": return techList(techs(city(s), null), s, p);
            case "GET technician/*": return techJson(tech(id), customer(s), from(s, p));
            case "GET product/technician/*": {
                List<Product> list = new ArrayList<Product>();
                tech(id).products.forEach(pid -> list.add(product(pid)));
                return gson.toJsonTree(list);
            }
            case "GET product/*/technician": return freeTechs(product(id), p, s);
            case "GET slot/technician/*": return slots(Collections.singletonList(tech(id)), 1);
            case "GET slot/product/*": return slots(techs(city(s), id), units(product(id), product(id).minCount));
            case "POST transport_fee/*": return transportFee(tech(id), p);
            case "GET customer/location": return gson.toJsonTree(me(s).locations);
            case "POST customer/location": return addLocation(me(s), p);
            case "DELETE customer/location/*": {
                Customer c = me(s);
                c.locations.remove(location(c, id));
                c.defaultLocation = id.equals(c.defaultLocation) ? null : c.defaultLocation;
                return new JsonPrimitive("");
            }
            case "GET customer/default_location": {
                Customer c = me(s);
                return c.defaultLocation == null ? JsonNull.INSTANCE : gson.toJsonTree(location(c, c.defaultLocation));
            }
            case "POST customer/default_location": {
                Customer c = me(s);
                c.defaultLocation = location(c, intParam(p, "id")).id;
                return gson.toJsonTree(location(c, c.defaultLocation));
            }
            case "GET customer/favorite/technician": {
                List<Tech> list = new ArrayList<Tech>();
                me(s).favorites.forEach(tid -> list.add(tech(tid)));
                // Its one caller shows distance under the km label: km here, two places.
                JsonArray favorites = techList(list, s, p);
                favorites.forEach(t -> t.getAsJsonObject().add("distance", t.getAsJsonObject().get("userDistance")));
                return favorites;
            }
            case "POST customer/favorite/technician/*": {
                Customer c = me(s);
                if (!c.favorites.contains(tech(id).id)) {
                    c.favorites.add(id);
                }
                return new JsonPrimitive("收藏成功");
            }
            case "DELETE customer/favorite/technician/*":
                me(s).favorites.remove(tech(id).id);
                return new JsonPrimitive("已取消收藏");
            case "GET order": return orderList(me(s), p.get("status"));
            case "POST order": return placeOrder(me(s), p);
            case "POST order/onekey": return oneKey(me(s), p);
            case "GET order/*/repay": {
                Order o = order(me(s), id);
                check(!o.paid, "该订单已支付");
                return payFields(o.pw, o.sid, product(o.productId).name, o.amount, o.id);
            }
            case "POST order/*/status": return addTime(order(me(s), id));
            case "POST score": return score(me(s), p);
            case "POST comments/order/*": {
                Customer c = me(s);
                Order o = order(c, id);
                String content = p.get("content");
                check(content != null && !content.trim().isEmpty(), "评论内容不能为空");
                check(o.rated, "请先评价该订单");
                addComment(c, o.technicianId, content.trim());
                return new JsonPrimitive("评论成功");
            }
            case "GET comments/technician/*": {
                JsonArray a = new JsonArray();
                for (int i = db.comments.size() - 1; i >= 0; i--) {
                    Comment cm = db.comments.get(i);
                    if (tech(id).id.equals(cm.technicianId)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("name", cm.name);
                        o.addProperty("content", cm.content);
                        a.add(o);
                    }
                }
                return a;
            }
            case "GET certification/technician/*": return gson.toJsonTree(tech(id).certificates);
            case "GET coupon": return couponList(me(s), null, false);
            case "GET coupon/avaliable": return couponList(me(s), intParam(p, "product_id"), true);
            case "POST exchange_coupon": return exchangeCoupon(me(s), p.get("code"));
            case "GET health": throw new Fail(BAD, "缺少用户编号");
            case "GET health/*": {
                Customer c = me(s);
                if (!c.id.equals(id)) {
                    throw new Fail(FORBIDDEN, "身份不符合预期");
                }
                return gson.toJsonTree(c.records);
            }
            case "POST hd/share": {
                Order o = order(me(s), intParam(p, "order_id"));
                o.shareCode = o.shareCode != null ? o.shareCode : Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                return new JsonPrimitive(getBaseUrl() + "hd/red_envelope?order=" + o.sid + "&code=" + o.shareCode);
            }
            case "POST customer/recharge": return recharge(me(s), p);
            case "GET card": return gson.toJsonTree(db.cards);
            default: throw new Fail(404, "没有这个接口：" + key);
        }
    }

    // ---- login and the customer ----

    private JsonElement validateCode(String phone) {
        check(phone != null && phone.matches(PHONE_PATTERN), "请输入正确的手机号");
        long now = System.currentTimeMillis();
        SmsCode code = codes.get(phone);
        JsonObject o = new JsonObject();
        if (code != null && now - code.issued < COOLDOWN * 1000L) {
            // Within the cooldown the code already sent stays valid; no new one goes out.
            o.addProperty("cooldown", (int) (COOLDOWN - (now - code.issued) / 1000));
            return o;
        }
        code = new SmsCode();
        code.code = String.format("%04d", random.nextInt(10000));
        code.issued = now;
        codes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code.code);
        o.addProperty("cooldown", COOLDOWN);
        return o;
    }

    /** Checks the SMS code (once usable); a new phone becomes a new customer. */
    private JsonElement login(Map<String, String> p, Session s) {
        String phone = p.get("phone"), referee = p.get("referee_phone");
        SmsCode code = phone == null ? null : codes.get(phone);
        check(code != null && code.code.equals(p.get("validateCode"))
                && System.currentTimeMillis() - code.issued <= CODE_LIFE * 1000L, "验证码错误或已过期");
        check(referee == null || referee.isEmpty() || referee.matches(PHONE_PATTERN), "推荐人手机号错误");
        code.code = "used";
        Customer c = db.customers.stream().filter(each -> each.phone.equals(phone)).findFirst().orElse(null);
        if (c == null) {
            c = new Customer();
            c.id = nextId++;
            c.phone = phone;
            c.name = "用户" + phone.substring(7);
            c.avatar = "avatar_default.png";
            db.customers.add(c);
        }
        s.customerId = c.id;
        return userJson(c);
    }

    private Customer customer(Session s) {
        return db.customers.stream().filter(c -> c.id.equals(s.customerId)).findFirst().orElse(null);
    }

    private Customer me(Session s) {
        Customer c = customer(s);
        if (c == null) {
            throw new Fail(NOT_LOGGED_IN, "尚未登录");
        }
        return c;
    }

    /** The User: id, name, phone, avatar, balance and userdAddr (the default location or null). */
    private JsonElement userJson(Customer c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("phone", c.phone);
        o.addProperty("avatar", c.avatar);
        o.addProperty("balance", c.balance);
        o.add("userdAddr", c.defaultLocation == null ? JsonNull.INSTANCE : gson.toJsonTree(location(c, c.defaultLocation)));
        return o;
    }

    private Addr location(Customer c, Integer id) {
        return find(c.locations, a -> a.id.equals(id), "地址不存在");
    }

    private JsonElement addLocation(Customer c, Map<String, String> p) {
        String address = p.get("address");
        double lat = dblParam(p, "lat"), lng = dblParam(p, "lng");
        check(address != null && !address.trim().isEmpty() && validPoint(lat, lng), "地址信息不完整");
        Addr a = new Addr();
        a.id = nextId++;
        a.name = address.trim();
        a.city = nearestCity(lat, lng).name;
        a.lat = lat;
        a.lng = lng;
        c.locations.add(a);
        return gson.toJsonTree(a);
    }

    // ---- cities, products, technicians ----

    /** GET city: sets the session's city by name, or the city nearest lat/lng. */
    private JsonElement city(Map<String, String> p, Session s) {
        String name = p.get("city");
        if (name != null && !name.isEmpty()) {
            s.city = find(db.cities, c -> c.name.equals(name), name + "暂未开通服务").name;
        } else {
            double lat = dblParam(p, "lat"), lng = dblParam(p, "lng");
            check(validPoint(lat, lng), "缺少城市或位置");
            s.city = nearestCity(lat, lng).name;
        }
        return new JsonPrimitive(s.city);
    }

    /** The session's city; the first city until one is chosen. */
    private String city(Session s) {
        return s.city != null ? s.city : db.cities.get(0).name;
    }

    private City nearestCity(double lat, double lng) {
        City best = db.cities.get(0);
        for (City c : db.cities) {
            best = metres(c.lat, c.lng, lat, lng) < metres(best.lat, best.lng, lat, lng) ? c : best;
        }
        return best;
    }

    private Product product(Integer id) {
        return find(db.products, pr -> pr.id.equals(id), "项目不存在");
    }

    private Tech tech(Integer id) {
        return find(db.technicians, t -> t.id.equals(id), "推拿师不存在");
    }

    /** Technicians working in city, offering productId when it is not null. */
    private List<Tech> techs(String city, Integer productId) {
        List<Tech> list = new ArrayList<Tech>();
        db.technicians.stream().filter(t -> t.cities.contains(city) && (productId == null || t.products.contains(productId)))
                .forEach(list::add);
        return list;
    }

    /** Where distances are measured from: lat/lng params, else the default address, else the city centre. */
    private double[] from(Session s, Map<String, String> p) {
        double lat = dblParam(p, "lat"), lng = dblParam(p, "lng");
        Customer c = customer(s);
        if (validPoint(lat, lng)) {
            return new double[] {lat, lng};
        } else if (c != null && c.defaultLocation != null) {
            Addr a = location(c, c.defaultLocation);
            return new double[] {a.lat, a.lng};
        }
        City city = find(db.cities, each -> each.name.equals(city(s)), "");
        return new double[] {city.lat, city.lng};
    }

    private JsonArray techList(List<Tech> list, Session s, Map<String, String> p) {
        JsonArray a = new JsonArray();
        list.forEach(t -> a.add(techJson(t, customer(s), from(s, p))));
        return a;
    }

    /** The Massage: the seeded fields plus counts, today's load, the favourite flag and the distance (m, and km in two places). */
    private JsonObject techJson(Tech t, Customer c, double[] from) {
        JsonObject o = gson.toJsonTree(t).getAsJsonObject();
        o.remove("cities");
        o.remove("products");
        o.remove("certificates");
        String today = LocalDate.now().toString();
        long daily = db.orders.stream().filter(or -> t.id.equals(or.technicianId) && today.equals(or.bookDate)).count();
        o.addProperty("commentsCount", db.comments.stream().filter(cm -> t.id.equals(cm.technicianId)).count());
        o.addProperty("dailyCount", daily);
        o.addProperty("busy", daily > 8);
        o.addProperty("isFavorite", c != null && c.favorites.contains(t.id));
        double metres = metres(from[0], from[1], t.lat, t.lng);
        o.addProperty("distance", Math.round(metres));
        o.addProperty("userDistance", Math.round(metres / 10) / 100.0);
        return o;
    }

    // ---- slots and fees ----

    /** Minutes a booking of count of pr takes: a package books one session a visit. */
    private static int minutes(Product pr, int count) {
        return pr.duration * (Boolean.TRUE.equals(pr.isPackage) ? 1 : count);
    }

    /** Half-hour slots a booking of count of pr takes. */
    private static int units(Product pr, int count) {
        return (int) Math.ceil(minutes(pr, count) / 30.0);
    }

    private static long startOf(String date, int slot) {
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + slot * 1800000L;
    }

    /** True when no order of t overlaps the n slots from slot on date. */
    private boolean free(Tech t, String date, int slot, int n) {
        return db.orders.stream().noneMatch(o -> t.id.equals(o.technicianId) && date.equals(o.bookDate)
                && slot < o.slot + units(product(o.productId), o.count) && o.slot < slot + n);
    }

    /** The slots of the next DAYS days, not past, where one of techs is free for n slots. */
    private JsonArray slots(List<Tech> techs, int n) {
        JsonArray a = new JsonArray();
        for (int d = 0; d < DAYS; d++) {
            String date = LocalDate.now().plusDays(d).toString();
            for (int slot = FIRST_SLOT; slot <= LAST_SLOT; slot++) {
                final int at = slot;
                if (startOf(date, slot) > System.currentTimeMillis() && techs.stream().anyMatch(t -> free(t, date, at, n))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", a.size() + 1);
                    o.addProperty("date", date);
                    o.addProperty("slot", slot);
                    o.addProperty("type", 0);
                    o.addProperty("isSelected", false);
                    a.add(o);
                }
            }
        }
        return a;
    }

    /** GET product/{id}/technician: the technicians of the city free at date/slot for count. */
    private JsonElement freeTechs(Product pr, Map<String, String> p, Session s) {
        String date = p.get("date");
        int slot = intParam(p, "slot"), count = Math.max(1, intParam(p, "count"));
        check(date != null && slot >= 0, "请选择预约时间");
        List<Tech> list = new ArrayList<Tech>();
        techs(city(s), pr.id).stream().filter(t -> free(t, date, slot, units(pr, count))).forEach(list::add);
        return techList(list, s, p);
    }

    /** Free within 3 km, then 10 yuan plus 2 a started km beyond 3; beyond MAX_KM it fails. */
    private double fee(Tech t, double lat, double lng) {
        double km = metres(t.lat, t.lng, lat, lng) / 1000;
        check(km <= MAX_KM, String.format("服务地址距离推拿师约<font color='#ff6600'>%.1f</font>公里，超出服务范围，请联系客服", km));
        return km <= 3 ? 0 : 10 + 2 * Math.ceil(km - 3);
    }

    private JsonElement transportFee(Tech t, Map<String, String> p) {
        double lat = dblParam(p, "lat"), lng = dblParam(p, "lng");
        check(validPoint(lat, lng), "请先选择服务地址");
        double fee = fee(t, lat, lng), km = metres(t.lat, t.lng, lat, lng) / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("transportFee", fee);
        o.addProperty("message", fee == 0 ? String.format("推拿师距您约%.1f公里，免交通费", km)
                : String.format("推拿师距您约%.1f公里，需支付交通费<font color='#ff6600'>%d</font>元", km, (int) fee));
        return o;
    }

    // ---- orders ----

    /** The order's state, from its payment, rating and booked time. */
    private String state(Order o) {
        long now = System.currentTimeMillis(), end = o.start + minutes(product(o.productId), o.count) * 60000L;
        return !o.paid ? "已创建" : o.rated ? "已评价" : now >= end ? "已完成" : now >= o.start ? "进行中"
                : o.start - now <= 2 * 3600000L ? "预进行" : "已付款";
    }

    private Order order(Customer c, Integer id) {
        return find(db.orders, o -> o.id != null && o.id.equals(id) && o.customerId.equals(c.id), "订单不存在");
    }

    private static String sid(Order o) {
        return "MC" + o.bookDate.replace("-", "") + String.format("%05d", o.id);
    }

    private JsonObject orderJson(Order o) {
        Product pr = product(o.productId);
        Tech t = tech(o.technicianId);
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        j.addProperty("sid", o.sid);
        j.addProperty("status", state(o));
        j.addProperty("product_id", pr.id);
        j.addProperty("product_name", pr.name);
        j.addProperty("picture_id", pr.pictureId);
        j.addProperty("price", o.price);
        j.addProperty("market_price", pr.marketPrice);
        j.addProperty("count", o.count);
        j.addProperty("transport_fee", o.transportFee);
        j.addProperty("technician_id", t.id);
        j.addProperty("technician_name", t.name);
        j.addProperty("technician_phone", t.phone);
        j.addProperty("technician_avatar", t.avatar);
        j.addProperty("address", o.address);
        j.addProperty("lat", o.lat);
        j.addProperty("lng", o.lng);
        j.addProperty("book_date", o.bookDate);
        j.addProperty("slot", o.slot);
        j.addProperty("book_time", o.start);
        return j;
    }

    /** status 1: in progress; 2: waiting (created, paid, about to start); otherwise all. Newest first. */
    private JsonElement orderList(Customer c, String status) {
        JsonArray a = new JsonArray();
        for (int i = db.orders.size() - 1; i >= 0; i--) {
            Order o = db.orders.get(i);
            String st = state(o);
            boolean in = "1".equals(status) ? st.equals("进行中")
                    : "2".equals(status) ? st.equals("已创建") || st.equals("已付款") || st.equals("预进行") : true;
            if (o.customerId.equals(c.id) && in) {
                a.add(orderJson(o));
            }
        }
        return a;
    }

    /** The nearest technician of the address's city offering pr, free for count at date/slot and in reach. */
    private Tech nearestFree(Product pr, int count, String date, int slot, double lat, double lng) {
        Tech best = null;
        for (Tech t : techs(nearestCity(lat, lng).name, pr.id)) {
            double d = metres(t.lat, t.lng, lat, lng);
            if (d <= MAX_KM * 1000 && free(t, date, slot, units(pr, count))
                    && (best == null || d < metres(best.lat, best.lng, lat, lng))) {
                best = t;
            }
        }
        return best;
    }

    /**
     * POST order: books and prices an order (coupon rules as the pay screen shows them). Without
     * technician_id the nearest free technician is booked. pw 3 pays from the balance at once; pw 1
     * and 2 answer the Alipay or WeChat pay fields and the order stays unpaid (已创建).
     */
    private JsonElement placeOrder(Customer c, Map<String, String> p) {
        Order o = new Order();
        Product pr = product(intParam(p, "product_id"));
        int min = Boolean.TRUE.equals(pr.isPackage) ? pr.minCount : 1, techId = intParam(p, "technician_id");
        o.productId = pr.id;
        o.count = intParam(p, "count");
        o.bookDate = p.get("book_date");
        o.slot = intParam(p, "slot");
        o.address = p.get("address");
        o.lat = dblParam(p, "lat");
        o.lng = dblParam(p, "lng");
        o.pw = intParam(p, "pw");
        check(o.count >= min, "数量不能少于" + min);
        check(o.bookDate != null && o.bookDate.matches("\\d{4}-\\d{2}-\\d{2}") && o.slot >= FIRST_SLOT
                && o.slot <= LAST_SLOT, "请选择预约时间");
        o.start = startOf(o.bookDate, o.slot);
        check(o.start > System.currentTimeMillis(), "预约时间已过，请重新选择");
        check(o.address != null && !o.address.trim().isEmpty() && validPoint(o.lat, o.lng), "请选择服务地址");
        check(o.pw >= 1 && o.pw <= 3, "请选择支付方式");
        Tech t = techId > 0 ? tech(techId) : nearestFree(pr, o.count, o.bookDate, o.slot, o.lat, o.lng);
        check(t != null, "所选时段附近没有空闲的推拿师，请重新选择时间");
        check(t.products.contains(pr.id), t.name + "不提供该项目");
        check(free(t, o.bookDate, o.slot, units(pr, o.count)), t.name + "在所选时段已有预约，请重新选择时间");
        o.technicianId = t.id;
        o.transportFee = fee(t, o.lat, o.lng);
        o.price = pr.price;
        o.amount = pr.price * o.count + o.transportFee;
        Coupon coupon = null;
        if (intParam(p, "coupon") > 0) {
            coupon = find(c.coupons, each -> each.id.equals(intParam(p, "coupon")) && usable(each, pr.id), "优惠券不可用");
            o.amount = "特价券".equals(coupon.couponType) ? coupon.value + o.transportFee
                    : "折扣券".equals(coupon.couponType) ? pr.price * o.count * coupon.value + o.transportFee
                    : Math.max(0, o.amount - coupon.value);
            o.amount = Math.round(o.amount * 100) / 100.0;
        }
        check(o.pw != 3 || c.balance >= o.amount, "对不起，您的余额不足");
        o.id = nextId++;
        o.customerId = c.id;
        o.sid = sid(o);
        if (coupon != null) {
            coupon.used = System.currentTimeMillis();
            o.couponId = coupon.id;
        }
        db.orders.add(o);
        if (o.pw != 3) {
            return payFields(o.pw, o.sid, pr.name, o.amount, o.id);
        }
        c.balance = Math.round((c.balance - o.amount) * 100) / 100.0;
        o.paid = true;
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        return j;
    }

    /**
     * POST order/onekey: a draft order (not kept; POST order books it) with the nearest technician free
     * at the first bookable slot from now. When the first free one is later, it fails with the hours to
     * wait (小时), unless wait is true, which takes that later slot.
     */
    private JsonElement oneKey(Customer c, Map<String, String> p) {
        Product pr = product(intParam(p, "product_id"));
        int count = Math.max(intParam(p, "count"), 1);
        double lat = dblParam(p, "lat"), lng = dblParam(p, "lng");
        check(validPoint(lat, lng), "无法获取您的位置，请先设置服务地址");
        long now = System.currentTimeMillis();
        boolean first = true;
        for (int d = 0; d < DAYS; d++) {
            String date = LocalDate.now().plusDays(d).toString();
            for (int slot = FIRST_SLOT; slot <= LAST_SLOT; slot++) {
                long start = startOf(date, slot);
                Tech t = start > now ? nearestFree(pr, count, date, slot, lat, lng) : null;
                if (t != null) {
                    long hours = Math.max(1, (start - now + 3599999L) / 3600000L);
                    check(first || "true".equals(p.get("wait")), "附近的推拿师都在忙，最快约<font color='#ff6600'>"
                            + hours + "</font>小时后可以上门，是否排队等候？");
                    Order o = new Order();
                    o.productId = pr.id;
                    o.technicianId = t.id;
                    o.count = count;
                    o.price = pr.price;
                    o.transportFee = fee(t, lat, lng);
                    o.address = p.get("address");
                    o.lat = lat;
                    o.lng = lng;
                    o.bookDate = date;
                    o.slot = slot;
                    o.start = start;
                    return orderJson(o);
                }
                first = first && start <= now;
            }
        }
        throw new Fail(BAD, "您附近暂无可以服务的推拿师，请联系客服");
    }

    /** POST order/{id}/status: one more unit (加钟) for an order in progress, if the technician is free then. */
    private JsonElement addTime(Order o) {
        check("进行中".equals(state(o)), "只有进行中的订单可以加钟");
        Product pr = product(o.productId);
        int held = units(pr, o.count);
        check(free(tech(o.technicianId), o.bookDate, o.slot + held, units(pr, o.count + 1) - held), "推拿师之后已有预约，无法加钟");
        o.count++;
        o.amount += pr.price;
        return orderJson(o);
    }

    /** POST score: rates a finished order (score 2 good, 1 normal, 0 bad; 1-5 star scores), 已完成 -> 已评价. */
    private JsonElement score(Customer c, Map<String, String> p) {
        Order o = order(c, intParam(p, "order_id"));
        int score = intParam(p, "score");
        check(score >= 0 && score <= 2, "请选择评价");
        check("已完成".equals(state(o)), "该订单暂不能评价");
        Tech t = tech(o.technicianId);
        int n = t.goodCount + t.normalCount + t.badCount;
        t.proScore = average(t.proScore, n, intParam(p, "pro_score"));
        t.comScore = average(t.comScore, n, intParam(p, "comm_score"));
        t.intimeScore = average(t.intimeScore, n, intParam(p, "intime_score"));
        t.goodCount += score == 2 ? 1 : 0;
        t.normalCount += score == 1 ? 1 : 0;
        t.badCount += score == 0 ? 1 : 0;
        o.rated = true;
        String content = p.get("content");
        if (content != null && !content.trim().isEmpty()) {
            addComment(c, t.id, content.trim());
        }
        return new JsonPrimitive("评分成功");
    }

    /** The average of n scores with one more (1 to 5 stars; anything else leaves it). */
    private static double average(double avg, int n, int stars) {
        return stars < 1 || stars > 5 ? avg : Math.round((avg * n + stars) / (n + 1) * 100) / 100.0;
    }

    private void addComment(Customer c, Integer technicianId, String content) {
        Comment cm = new Comment();
        cm.technicianId = technicianId;
        cm.name = c.phone.substring(0, 3) + "****" + c.phone.substring(7);
        cm.content = content;
        db.comments.add(cm);
    }

    // ---- coupons, payments ----

    private boolean usable(Coupon coupon, Integer productId) {
        return coupon.used == null && coupon.expiry > System.currentTimeMillis()
                && (coupon.productId == null || coupon.productId.equals(productId));
    }

    /** The Coupons, newest first; dates in ISO 8601. */
    private JsonElement couponList(Customer c, Integer productId, boolean usableOnly) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        JsonArray a = new JsonArray();
        for (int i = c.coupons.size() - 1; i >= 0; i--) {
            Coupon cp = c.coupons.get(i);
            if (!usableOnly || usable(cp, productId)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", cp.id);
                o.addProperty("name", cp.name);
                o.addProperty("description", cp.description);
                o.addProperty("couponType", cp.couponType);
                o.addProperty("value", cp.value);
                o.addProperty("expiryDate", iso.format(new Date(cp.expiry)));
                o.addProperty("usedDate", cp.used == null ? null : iso.format(new Date(cp.used)));
                a.add(o);
            }
        }
        return a;
    }

    /** POST exchange_coupon: an unused seeded code (any case) becomes the customer's coupon. */
    private JsonElement exchangeCoupon(Customer c, String code) {
        CouponCode cc = db.couponCodes.stream().filter(each -> !each.used && each.code.equalsIgnoreCase(
                code == null ? "" : code.trim())).findFirst().orElse(null);
        if (cc == null) {
            throw new Fail(NOT_FOUND_COUPON, "兑换码不存在或已被使用");
        }
        cc.used = true;
        Coupon cp = new Coupon();
        cp.id = nextId++;
        cp.name = cc.name;
        cp.description = cc.description;
        cp.couponType = cc.couponType;
        cp.value = cc.value;
        cp.productId = cc.productId;
        cp.expiry = System.currentTimeMillis() + cc.validDays * 86400000L;
        c.coupons.add(cp);
        return new JsonPrimitive("兑换成功，获得" + cc.name);
    }

    /** POST customer/recharge: a pending recharge of card item; answers the pay fields (Alipay: the order string). */
    private JsonElement recharge(Customer c, Map<String, String> p) {
        Card card = find(db.cards, each -> each.id.equals(intParam(p, "item")), "充值卡不存在");
        Recharge r = new Recharge();
        r.pw = intParam(p, "pw");
        check(r.pw == 1 || r.pw == 2, "请选择支付方式");
        r.id = nextId++;
        r.customerId = c.id;
        r.cardId = card.id;
        r.amount = card.value + card.extra;
        recharges.add(r);
        JsonObject fields = payFields(r.pw, "RC" + r.id, "会员卡充值" + (int) card.value + "元", card.value, null);
        return r.pw == 1 ? fields.get("url") : fields;
    }

    /** The pay fields, with order_id for an order: pw 1 Alipay ("url" holds the order string), 2 WeChat prepay. */
    private JsonObject payFields(int pw, String tradeNo, String subject, double amount, Integer orderId) {
        JsonObject o = new JsonObject();
        if (orderId != null) {
            o.addProperty("order_id", String.valueOf(orderId));
        }
        if (pw == 1) {
            String info = "partner=\"2088000000000000\"&seller_id=\"pay@massagec.example\"&out_trade_no=\"" + tradeNo
                    + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + String.format("%.2f", amount)
                    + "\"&notify_url=\"" + getBaseUrl() + "notify/alipay\"&service=\"mobile.securitypay.pay\""
                    + "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
            // A stand-in signature: a digest of the content, not an RSA signature.
            o.addProperty("url", info + "&sign=\"" + digest(info) + "\"&sign_type=\"RSA\"");
            return o;
        }
        Map<String, String> m = new TreeMap<String, String>();
        m.put("appid", "wx0000000000standin");
        m.put("partnerid", "1900000109");
        // WeChat Pay issues the prepayid from its unified-order call. Here it is built locally
        // from a digest of the trade number and the clock, so no WeChat order stands behind it.
        m.put("prepayid", "wx" + digest(tradeNo + System.nanoTime()).substring(0, 30));
        m.put("package", "Sign=WXPay");
        m.put("noncestr", digest(String.valueOf(random.nextLong())).substring(0, 32));
        m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            o.addProperty(e.getKey(), e.getValue());
        }
        // WeChat Pay's app signature is the uppercased MD5 of these sorted fields followed by the
        // merchant's API key. Here it is the first 32 hex digits of a SHA-256 over the same string
        // ending in a fixed key.
        o.addProperty("sign", digest(sb + "key=standin").substring(0, 32).toUpperCase());
        return o;
    }

    // ---- helpers ----

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new Fail(BAD, message);
        }
    }

    private static <T> T find(List<T> list, Predicate<T> test, String missing) {
        return list.stream().filter(test).findFirst().orElseThrow(() -> new Fail(BAD, missing));
    }

    private static String digest(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle (haversine) distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The app sends -1 (or nothing, or 0 before a fix) for a missing coordinate. */
    private static boolean validPoint(double lat, double lng) {
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && !(lat == -1 && lng == -1) && !(lat == 0 && lng == 0);
    }

    /** The int param, or -1 when it is missing or not a number. */
    private static int intParam(Map<String, String> p, String name) {
        return (int) dblParam(p, name);
    }

    /** The double param, or -1 when it is missing or not a number. */
    private static double dblParam(Map<String, String> p, String name) {
        try {
            return Double.parseDouble(p.get(name));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
