/*
 * An in-process JDK HttpServer answers the app's /api/ calls, pages and images from maps in static
 * fields that resetState rebuilds from seed.json, and every handler that touches that state runs
 * under the class lock. The public test hooks go through its /standin/ paths over HTTP via
 * control(), so copies of the class in other class loaders all use the one server.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the shop's HTTP API server, which cannot be had.
 *
 * A JDK HTTP server on 127.0.0.1:18080 answering every call of
 * zendevo.xiaotan.com.netlib.ApiService at /api/&lt;method name&gt; from state kept in memory,
 * seeded from standin/server/seed.json. It also serves a placeholder image at /img/placeholder.png,
 * the web home page at /h5/index and a goods detail page at /wx.php/About/app_good_detail?gid=.
 * Replies are {"errno","errdesc","data"} with HTTP 200; money is in hundredths (fen).
 *
 * Tests: start() (once per JVM), reset() (back to the seed, no users), shipOrder(id) (paid -> shipped),
 * addAddress(uid), clearAddresses(uid) and addCoupon(uid); all but start go through the server's own
 * paths /standin/&lt;action&gt;?order_id= or ?uid=.
 */
public class StandInServer {

    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    public static final String IMAGE_URL = BASE_URL + "img/placeholder.png";
    /** Orders per page of getOrderList, and wallet history lines per page of getWalletConsumeHistory. */
    public static final int ORDER_PAGE_SIZE = 10;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static boolean started;
    private static byte[] placeholderPng;

    // seed (global catalogue)
    private static JsonObject seed;
    private static Map<String, JsonObject> goods;
    // per-user state
    private static Map<String, User> users;
    private static Map<String, Order> orders;
    private static Map<String, Recharge> recharges;
    private static int nextUid, nextOrder, nextAddress, nextCoupon, nextRecharge, nextLine;

    static class User {
        String uid, phone, password, token, nickname;
        long balance;
        int integral, unread;
        Map<String, Integer> cart = new LinkedHashMap<>();
        LinkedHashSet<String> collects = new LinkedHashSet<>();
        List<JsonObject> addresses = new ArrayList<>();
        List<JsonObject> coupons = new ArrayList<>();
        List<JsonObject> history = new ArrayList<>();
    }

    static class Line {
        String id, goodId;
        int count;
        long price;
    }

    static class Order {
        String id, uid, addressId = "", couponId = "", remark = "", payType = "0", status = "15";
        String isPay = "0", isCancel = "0", isDeliver = "0", expressId = "", transactionId = "";
        boolean fromCart;
        long createTime, updateTime;
        List<Line> lines = new ArrayList<>();
    }

    static class Recharge {
        String id, uid;
        long amount;
    }

    static class Fail extends Exception {
        final String errno;

        Fail(String errno, String errdesc) {
            super(errdesc);
            this.errno = errno;
        }
    }

    // ---------------------------------------------------------------- start, reset, ship

    /**
     * Starts the server once per JVM; later calls do nothing. Its threads never keep the JVM alive.
     * When another class loader's copy of this class (e.g. a Robolectric sandbox) already serves the port,
     * that one is used.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        resetState();
        final IOException[] error = new IOException[1];
        // threads inherit the daemon flag, so the server's dispatcher is a daemon too
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                s.createContext("/", StandInServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            } catch (IOException e) {
                error[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null && !control("ping").equals("1")) {
            throw new IllegalStateException("stand-in server could not listen on 127.0.0.1:" + PORT, error[0]);
        }
        started = true;
    }

    /** Starts the server if needed, then forgets every user, order and recharge and reloads the seed. */
    public static void reset() {
        start();
        control("reset");
    }

    /** Moves a paid order (process_status 2) on to shipped (3). Returns false when the order is not paid. */
    public static boolean shipOrder(String orderId) {
        start();
        return control("ship?order_id=" + orderId).equals("1");
    }

    /** Gives the user a second, non-default address (consignee 李四). Returns its id. */
    public static String addAddress(String uid) {
        start();
        return control("address?uid=" + uid);
    }

    /** Takes all addresses away from the user. */
    public static void clearAddresses(String uid) {
        start();
        control("noaddress?uid=" + uid);
    }

    /** Gives the user an unconditional coupon "立减100元" (type 1, 10000 fen). Returns its id. */
    public static String addCoupon(String uid) {
        start();
        return control("coupon?uid=" + uid);
    }

    /** Calls the server's own control path, so it reaches the server whichever class loader runs it. */
    private static String control(String actionAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "standin/" + actionAndQuery).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return "";
        }
    }

    private static synchronized void resetState() {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        goods = new LinkedHashMap<>();
        for (JsonElement e : seed.getAsJsonArray("goods")) {
            goods.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        users = new LinkedHashMap<>();
        orders = new LinkedHashMap<>();
        recharges = new LinkedHashMap<>();
        nextUid = 1001;
        nextOrder = 5001;
        nextAddress = 31;
        nextCoupon = 801;
        nextRecharge = 7001;
        nextLine = 9001;
    }

    private static synchronized boolean ship(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !o.status.equals("2")) {
            return false;
        }
        o.status = "3";
        o.isDeliver = "1";
        o.expressId = "EX" + o.id;
        o.updateTime = now();
        return true;
    }

    /** The test hooks on a user: address, noaddress or coupon. */
    private static synchronized String userHook(String action, String uid) {
        User u = users.get(uid);
        if (u == null) {
            return "";
        }
        if (action.equals("noaddress")) {
            u.addresses.clear();
            return "1";
        }
        long t = now();
        JsonObject o;
        if (action.equals("address")) {
            o = seed.getAsJsonObject("new_user").getAsJsonObject("address").deepCopy();
            o.addProperty("id", String.valueOf(nextAddress++));
            o.addProperty("consignee", "李四");
            o.addProperty("telphone", "13900000000");
            o.addProperty("address", "文二路2号");
            o.addProperty("is_default", "0");
            u.addresses.add(o);
        } else {
            o = obj("id", String.valueOf(nextCoupon++), "coupon_id", "2", "coupon_name", "立减100元", "type", "1");
            o.addProperty("start_time", String.valueOf(t));
            o.addProperty("end_time", String.valueOf(t + 30 * 24 * 3600));
            o.addProperty("is_use", "0");
            o.addProperty("conditions", "0");
            o.addProperty("price", "10000");
            o.addProperty("oid", "");
            u.coupons.add(o);
        }
        o.addProperty("uid", u.uid);
        o.addProperty("status", "1");
        o.addProperty("create_time", String.valueOf(t));
        o.addProperty("update_time", String.valueOf(t));
        return str(o, "id");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            if (path.startsWith("/standin/")) {
                String action = path.substring(9);
                String answer = action.equals("ping") ? "1" : "";
                if (action.equals("reset")) {
                    resetState();
                    answer = "1";
                } else if (action.equals("ship")) {
                    answer = ship(first(params, "order_id")) ? "1" : "0";
                } else if (action.equals("address") || action.equals("noaddress") || action.equals("coupon")) {
                    answer = userHook(action, first(params, "uid"));
                }
                send(ex, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, "image/png", placeholderPng());
            } else if (path.equals("/h5/index")) {
                send(ex, "text/html; charset=utf-8", homePage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wx.php/About/app_good_detail")) {
                send(ex, "text/html; charset=utf-8", goodsPage(first(params, "gid")).getBytes(StandardCharsets.UTF_8));
            } else {
                String name = path.startsWith("/api/") ? path.substring(5) : path;
                JsonObject reply;
                synchronized (StandInServer.class) {
                    reply = call(name, params);
                }
                send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject reply = envelope("500", "服务器错误", "");
            send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, List<String>> params) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0).trim();
    }

    private static synchronized byte[] placeholderPng() throws IOException {
        if (placeholderPng == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(0x90, 0xA4, 0xAE).getRGB();
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            placeholderPng = out.toByteArray();
        }
        return placeholderPng;
    }

    private static synchronized String homePage() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>首页</title></head><body><h3>分类</h3>");
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            sb.append("<a href=\"kb://category/x/").append(str(c, "id")).append("\">").append(str(c, "name")).append("</a> ");
        }
        sb.append("<h3>热卖</h3><ul>");
        for (JsonObject g : goods.values()) {
            if (str(g, "is_hot").equals("1")) {
                sb.append("<li><a href=\"kb://good/x/").append(str(g, "id")).append("\">").append(str(g, "name"))
                        .append(" ¥").append(yuan(num(g, "price"))).append("</a></li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    private static synchronized String goodsPage(String gid) {
        JsonObject g = goods.get(gid);
        if (g == null) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>商品不存在</body></html>";
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>")
                .append(str(g, "name")).append("</h3><p>").append(str(g, "sec_name")).append(" ")
                .append(str(g, "spec")).append("</p><img src=\"").append(IMAGE_URL).append("\"><ul>");
        for (JsonElement e : g.getAsJsonArray("params")) {
            sb.append("<li>").append(str(e.getAsJsonObject(), "name")).append("：")
                    .append(str(e.getAsJsonObject(), "value")).append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    // ---------------------------------------------------------------- API

    private static JsonObject call(String name, Map<String, List<String>> p) {
        try {
            switch (name) {
                // catalogue
                case "getGoodsInfo": return ok(goodsDetail(first(p, "good_id"), optionalUser(p)));
                case "getCharacteristic": return ok(characteristics());
                case "getShareInfo": return ok(obj("weixin_share_logo", IMAGE_URL));
                case "getAllClassify": return ok(categories());
                case "getCartRecommend": return ok(cartRecommend(users.get(first(p, "uid"))));
                case "getGoodsList": return ok(goodsList(p));
                // collection
                case "addCollection": return ok(collect(user(p), first(p, "good_id"), true));
                case "deleteCollection": return ok(collect(user(p), first(p, "good_id"), false));
                // cart
                case "getAddCart": return ok(addCart(user(p), first(p, "good_id"), first(p, "count")));
                case "getCartInfo": return ok(cart(user(p)));
                case "editCartCounts": return ok(editCart(user(p), first(p, "cart_id"), first(p, "count")));
                // checkout
                case "prepareOrderByCart": return ok(prepareByCart(user(p), p));
                case "prepareOrder": return ok(prepare(user(p), first(p, "good_id"), first(p, "count")));
                case "prepareInfo": return ok(orderJson(order(user(p), first(p, "order_id"))));
                case "setCoupon": return ok(setCoupon(user(p), first(p, "order_id"), first(p, "coupon_id")));
                case "updateShipAddress": return ok(updateAddress(user(p), first(p, "order_id"), first(p, "ship_address_id")));
                case "updatePayMethod": return ok(updatePayMethod(user(p), first(p, "order_id"), first(p, "pay_type")));
                case "updateRemark": return ok(updateRemark(user(p), first(p, "order_id"), first(p, "remark")));
                case "createOrder": return createOrder(user(p), first(p, "order_id"));
                // payment
                case "payList": return ok(seed.getAsJsonArray("pay_list"));
                case "getBalanceInfo": return ok(String.valueOf(user(p).balance));
                case "balancePay": return ok(balancePay(user(p), first(p, "order_id"), first(p, "type")));
                case "alipayForApp": return ok(alipayOrderInfo(user(p), first(p, "order_id"), first(p, "type")));
                case "payApiCall": return ok(wechatOrder(user(p), first(p, "order_id"), first(p, "type")));
                // wallet and recharge
                case "getActivityList": return ok(rechargeItems());
                case "createRechargeOrder": return ok(createRecharge(user(p), first(p, "price")));
                case "getWalletConsumeHistory": return ok(walletHistory(user(p), first(p, "page")));
                // orders
                case "getOrderList": return ok(orderList(user(p), first(p, "page"), first(p, "type")));
                case "getOrderInfo": return ok(orderJson(order(user(p), first(p, "order_id"))));
                case "cancelOrder": return ok(cancelOrder(user(p), first(p, "order_id")));
                case "isGet": return ok(confirmReceipt(user(p), first(p, "order_id")));
                // user
                case "login": return ok(login(first(p, "phone"), first(p, "password")));
                case "register": return ok(register(first(p, "phone"), first(p, "password")));
                case "getAddressList": return ok(addressList(user(p)));
                case "getCouponList": return ok(couponList(user(p)));
                // "me" page
                case "orderTypeCount": return ok(orderTypeCount(optionalUser(p)));
                case "getHaveInfo": return ok(haveInfo(user(p)));
                case "getNotReadCount": return ok(user(p).unread);
                case "getMeFronts": return ok(meFronts());
                default: throw new Fail("404", "接口不存在");
            }
        } catch (Fail f) {
            return envelope(f.errno, f.getMessage(), "");
        }
    }

    // ---------------------------------------------------------------- users

    /** The user named by uid and token, or a Fail when they do not match. */
    private static User user(Map<String, List<String>> p) throws Fail {
        String uid = first(p, "uid");
        String token = first(p, "token");
        if (uid.isEmpty() || token.isEmpty()) {
            throw new Fail("40100", "请先登录");
        }
        User u = users.get(uid);
        if (u == null || !u.token.equals(token)) {
            throw new Fail("40101", "登录已失效，请重新登录");
        }
        return u;
    }

    private static User optionalUser(Map<String, List<String>> p) {
        try {
            return user(p);
        } catch (Fail f) {
            return null;
        }
    }

    private static JsonObject login(String phone, String password) throws Fail {
        User u = findByPhone(phone);
        if (u == null) {
            u = newUser(phone, password);
        } else if (!u.password.equals(password)) {
            throw new Fail("40003", "密码错误");
        }
        return userJson(u);
    }

    private static JsonObject register(String phone, String password) throws Fail {
        if (findByPhone(phone) != null) {
            throw new Fail("40004", "该手机号已注册");
        }
        return userJson(newUser(phone, password));
    }

    private static User findByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static User newUser(String phone, String password) {
        JsonObject start = seed.getAsJsonObject("new_user");
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.phone = phone;
        u.password = password;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.balance = num(start, "balance");
        u.integral = (int) num(start, "integral");
        u.unread = (int) num(start, "unread");
        long t = now();

        JsonObject address = start.getAsJsonObject("address").deepCopy();
        address.addProperty("id", String.valueOf(nextAddress++));
        address.addProperty("uid", u.uid);
        address.addProperty("is_default", "1");
        address.addProperty("status", "1");
        address.addProperty("create_time", String.valueOf(t));
        address.addProperty("update_time", String.valueOf(t));
        u.addresses.add(address);

        JsonObject c = start.getAsJsonObject("coupon");
        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", String.valueOf(nextCoupon++));
        coupon.addProperty("uid", u.uid);
        coupon.addProperty("coupon_id", str(c, "coupon_id"));
        coupon.addProperty("coupon_name", str(c, "coupon_name"));
        coupon.addProperty("start_time", String.valueOf(t));
        coupon.addProperty("end_time", String.valueOf(t + num(c, "days") * 24 * 3600));
        coupon.addProperty("is_use", "0");
        coupon.addProperty("type", str(c, "type"));
        coupon.addProperty("conditions", String.valueOf(num(c, "conditions")));
        coupon.addProperty("price", String.valueOf(num(c, "price")));
        coupon.addProperty("status", "1");
        coupon.addProperty("oid", "");
        coupon.addProperty("create_time", String.valueOf(t));
        coupon.addProperty("update_time", String.valueOf(t));
        u.coupons.add(coupon);

        users.put(u.uid, u);
        return u;
    }

    private static JsonObject userJson(User u) {
        JsonObject o = obj("uid", u.uid, "token", u.token, "telphone", u.phone, "nickname", u.nickname);
        o.addProperty("avatar", IMAGE_URL);
        return o;
    }

    private static JsonArray addressList(User u) {
        JsonArray a = new JsonArray();
        u.addresses.forEach(a::add);
        return a;
    }

    private static JsonObject findAddress(User u, String id) {
        for (JsonObject a : u.addresses) {
            if (str(a, "id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject defaultAddress(User u) {
        for (JsonObject a : u.addresses) {
            if (str(a, "is_default").equals("1")) {
                return a;
            }
        }
        return u.addresses.isEmpty() ? null : u.addresses.get(0);
    }

    /** The user's coupons that are neither used nor expired. */
    private static JsonArray couponList(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject c : u.coupons) {
            if (couponUsable(c)) {
                a.add(c);
            }
        }
        return a;
    }

    private static boolean couponUsable(JsonObject c) {
        return str(c, "is_use").equals("0") && Long.parseLong(str(c, "end_time")) > now();
    }

    private static JsonObject findCoupon(User u, String id) {
        for (JsonObject c : u.coupons) {
            if (str(c, "id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue

    private static JsonObject goodsOf(String id) throws Fail {
        JsonObject g = goods.get(id);
        if (g == null) {
            throw new Fail("40400", "商品不存在");
        }
        return g;
    }

    private static JsonObject priceSystem(JsonObject g) {
        long price = num(g, "price");
        long crossed = num(g, "crossed_price");
        return obj("is_crossed", crossed > price ? "1" : "0", "crossed_price", String.valueOf(crossed),
                "price", String.valueOf(price));
    }

    private static JsonArray relationAttr(JsonObject g) {
        JsonArray a = new JsonArray();
        a.add(obj("name", "规格", "value", str(g, "spec")));
        return a;
    }

    private static JsonObject goodsDetail(String id, User u) throws Fail {
        JsonObject g = goodsOf(id);
        JsonObject delivery = seed.getAsJsonObject("delivery");
        JsonObject d = obj("id", id, "name", str(g, "name"), "sec_name", str(g, "sec_name"));
        d.addProperty("is_collection", u != null && u.collects.contains(id) ? "1" : "0");
        boolean activity = !str(g, "activity").isEmpty();
        d.addProperty("has_activity", activity ? "1" : "0");
        d.addProperty("activity_name", str(g, "activity"));
        if (activity) {
            d.add("activity", obj("name", str(g, "activity")));
        }
        d.add("price_system", priceSystem(g));
        d.add("product_params", g.getAsJsonArray("params").deepCopy());
        d.add("is_relation_attr", relationAttr(g));
        d.addProperty("delivery", yuanText(num(delivery, "fee")));
        JsonArray deliver = new JsonArray();
        deliver.add(yuanText(num(delivery, "free_over")));
        d.add("deliver", deliver);
        d.addProperty("sales_number", String.valueOf(num(g, "sales_number")));
        d.addProperty("praise", String.valueOf(num(g, "praise")));
        d.addProperty("avg_score", str(g, "avg_score"));
        d.addProperty("unit", str(g, "unit"));
        d.addProperty("is_hot", str(g, "is_hot"));
        d.addProperty("is_limit_buy", "0");
        d.addProperty("limit_count", "0");
        JsonArray images = new JsonArray();
        images.add(obj("id", id + "1", "image", IMAGE_URL));
        d.add("images", images);
        return d;
    }

    private static JsonObject goodModel(JsonObject g) {
        JsonObject m = obj("id", str(g, "id"), "name", str(g, "name"), "sec_name", str(g, "sec_name"));
        m.addProperty("images", IMAGE_URL);
        m.addProperty("is_hot", str(g, "is_hot"));
        m.addProperty("has_activity", str(g, "activity").isEmpty() ? "0" : "1");
        m.addProperty("activity_name", str(g, "activity"));
        m.addProperty("unit", str(g, "unit"));
        m.addProperty("sales_number", String.valueOf(num(g, "sales_number")));
        m.add("price_system", priceSystem(g));
        return m;
    }

    private static JsonArray characteristics() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("characteristics")) {
            a.add(obj("name", str(e.getAsJsonObject(), "name"), "icon", IMAGE_URL));
        }
        return a;
    }

    private static JsonArray categories() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject top = obj("id", str(c, "id"), "name", str(c, "name"), "icon", IMAGE_URL);
            JsonArray children = new JsonArray();
            for (JsonElement ce : c.getAsJsonArray("child")) {
                JsonObject child = ce.getAsJsonObject();
                children.add(obj("id", str(child, "id"), "name", str(child, "name"), "icon", IMAGE_URL, "level", "2"));
            }
            top.add("child", children);
            a.add(top);
        }
        return a;
    }

    /** Goods of a category (a top category covers its children), or whose name holds the key word, or favourites. */
    private static JsonArray goodsList(Map<String, List<String>> p) throws Fail {
        String category = first(p, "category");
        String keyWord = first(p, "key_word");
        List<JsonObject> list = new ArrayList<>();
        if (first(p, "collect").equals("1")) {
            for (String id : user(p).collects) {
                list.add(goods.get(id));
            }
        } else {
            list.addAll(goods.values());
        }
        JsonArray a = new JsonArray();
        for (JsonObject g : list) {
            if (!category.isEmpty() && !str(g, "category").equals(category)
                    && !topCategoryOf(str(g, "category")).equals(category)) {
                continue;
            }
            if (!keyWord.isEmpty() && !(str(g, "name") + str(g, "sec_name")).contains(keyWord)) {
                continue;
            }
            a.add(goodModel(g));
        }
        return a;
    }

    private static String topCategoryOf(String childId) {
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            for (JsonElement ce : e.getAsJsonObject().getAsJsonArray("child")) {
                if (str(ce.getAsJsonObject(), "id").equals(childId)) {
                    return str(e.getAsJsonObject(), "id");
                }
            }
        }
        return "";
    }

    /** Goods not in the user's cart, hot ones first. */
    private static JsonArray cartRecommend(User u) {
        JsonArray a = new JsonArray();
        for (String hot : new String[]{"1", "0"}) {
            for (JsonObject g : goods.values()) {
                if (str(g, "is_hot").equals(hot) && (u == null || !u.cart.containsKey(str(g, "id")))) {
                    a.add(goodModel(g));
                }
            }
        }
        return a;
    }

    private static String collect(User u, String goodId, boolean add) throws Fail {
        goodsOf(goodId);
        if (add) {
            u.collects.add(goodId);
        } else {
            u.collects.remove(goodId);
        }
        return "1";
    }

    // ---------------------------------------------------------------- cart

    private static String addCart(User u, String goodId, String count) throws Fail {
        goodsOf(goodId);
        int total = u.cart.getOrDefault(goodId, 0) + Integer.parseInt(count);
        u.cart.put(goodId, total);
        return String.valueOf(total);
    }

    private static JsonArray editCart(User u, String cartId, String count) throws Fail {
        cartId = cartGood(cartId);
        if (!u.cart.containsKey(cartId)) {
            throw new Fail("40011", "购物车中没有该商品");
        }
        int n = Integer.parseInt(count);
        if (n == 0) {
            u.cart.remove(cartId);
        } else {
            u.cart.put(cartId, n);
        }
        return cart(u);
    }

    private static JsonArray cart(User u) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> e : u.cart.entrySet()) {
            JsonObject g = goods.get(e.getKey());
            JsonObject row = obj("id", "c" + e.getKey(), "good_id", e.getKey(), "name", str(g, "name"), "image", IMAGE_URL);
            row.addProperty("count", String.valueOf(e.getValue()));
            row.addProperty("is_limit_buy", "0");
            row.addProperty("limit_count", "0");
            row.add("is_relation_attr", relationAttr(g));
            row.add("price_system", priceSystem(g));
            a.add(row);
        }
        return a;
    }

    /** A cart row's id is "c" and its goods id; any other id names no row. */
    private static String cartGood(String cartId) {
        return cartId.startsWith("c") ? cartId.substring(1) : "";
    }

    // ---------------------------------------------------------------- orders

    private static String prepareByCart(User u, Map<String, List<String>> p) throws Fail {
        Order o = newOrder(u);
        for (String id : p.getOrDefault("cart_id[]", new ArrayList<>())) {
            Integer count = u.cart.get(cartGood(id));
            if (count == null) {
                throw new Fail("40011", "购物车中没有该商品");
            }
            addLine(o, cartGood(id), count);
        }
        o.fromCart = true;
        orders.put(o.id, o);
        return o.id;
    }

    private static String prepare(User u, String goodId, String count) throws Fail {
        goodsOf(goodId);
        Order o = newOrder(u);
        addLine(o, goodId, Integer.parseInt(count));
        orders.put(o.id, o);
        return o.id;
    }

    private static Order newOrder(User u) {
        Order o = new Order();
        o.id = String.valueOf(nextOrder++);
        o.uid = u.uid;
        JsonObject address = defaultAddress(u);
        o.addressId = address == null ? "" : str(address, "id");
        o.createTime = o.updateTime = now();
        return o;
    }

    private static void addLine(Order o, String goodId, int count) {
        Line l = new Line();
        l.id = String.valueOf(nextLine++);
        l.goodId = goodId;
        l.count = count;
        l.price = num(goods.get(goodId), "price");
        o.lines.add(l);
    }

    private static Order order(User u, String id) throws Fail {
        Order o = orders.get(id);
        if (o == null || !o.uid.equals(u.uid)) {
            throw new Fail("40030", "订单不存在");
        }
        return o;
    }

    /** An order that is still to be paid: a pre-order (15) or a created, unpaid one (1). */
    private static Order unpaidOrder(User u, String id) throws Fail {
        Order o = order(u, id);
        if (!o.status.equals("15") && !o.status.equals("1")) {
            throw new Fail("40031", "订单状态已改变");
        }
        return o;
    }

    private static long goodsTotal(Order o) {
        long total = 0;
        for (Line l : o.lines) {
            total += l.price * l.count;
        }
        return total;
    }

    private static long deliverPrice(Order o) {
        JsonObject delivery = seed.getAsJsonObject("delivery");
        return goodsTotal(o) >= num(delivery, "free_over") ? 0 : num(delivery, "fee");
    }

    private static long couponPrice(Order o) {
        if (o.couponId.isEmpty()) {
            return 0;
        }
        JsonObject c = findCoupon(users.get(o.uid), o.couponId);
        return Math.min(Long.parseLong(str(c, "price")), goodsTotal(o));
    }

    private static long payPrice(Order o) {
        return goodsTotal(o) - couponPrice(o) + deliverPrice(o);
    }

    private static JsonObject orderJson(Order o) {
        User u = users.get(o.uid);
        long deliver = deliverPrice(o);
        JsonObject j = obj("id", o.id, "uid", o.uid, "use_coupon", o.couponId.isEmpty() ? "0" : "1",
                "coupon_id", o.couponId);
        j.addProperty("coupon_price", String.valueOf(couponPrice(o)));
        j.addProperty("price", String.valueOf(payPrice(o)));
        j.addProperty("total_price", String.valueOf(goodsTotal(o)));
        j.addProperty("all_price", String.valueOf(goodsTotal(o)));
        j.addProperty("deliver_price", String.valueOf(deliver));
        j.addProperty("is_free_shipping", deliver == 0 ? "1" : "0");
        JsonArray freeOver = new JsonArray();
        freeOver.add(yuanText(num(seed.getAsJsonObject("delivery"), "free_over")));
        j.add("deliver", freeOver);
        j.addProperty("express_id", o.expressId);
        j.addProperty("ship_address_id", o.addressId);
        JsonObject address = findAddress(u, o.addressId);
        if (address != null) {
            j.add("ship_address", address);
        }
        j.add("coupon", o.couponId.isEmpty() ? JsonNull.INSTANCE : findCoupon(u, o.couponId));
        j.addProperty("is_pay", o.isPay);
        j.addProperty("is_deliver", o.isDeliver);
        j.addProperty("is_cancel", o.isCancel);
        j.addProperty("is_evaluate", "0");
        j.addProperty("order_refund_id", "");
        j.addProperty("remark", o.remark);
        j.addProperty("transaction_id", o.transactionId);
        j.addProperty("pay_type", o.payType);
        j.addProperty("status", "1");
        j.addProperty("process_status", o.status);
        j.addProperty("clear_stock", "0");
        j.addProperty("refund_status", "0");
        j.addProperty("not_to_pay", payPrice(o) == 0 ? "1" : "0");
        j.addProperty("create_time", String.valueOf(o.createTime));
        j.addProperty("update_time", String.valueOf(o.updateTime));
        j.addProperty("expired_time", String.valueOf(o.createTime + 1800));
        JsonArray lines = new JsonArray();
        for (Line l : o.lines) {
            JsonObject g = goods.get(l.goodId);
            JsonObject line = obj("id", l.id, "good_id", l.goodId, "price", String.valueOf(l.price),
                    "count", String.valueOf(l.count));
            line.addProperty("is_evaluate", "0");
            line.addProperty("evaluate_id", "");
            line.addProperty("order_id", o.id);
            line.addProperty("name", str(g, "name"));
            line.addProperty("images", IMAGE_URL);
            line.addProperty("create_time", String.valueOf(o.createTime));
            line.addProperty("update_time", String.valueOf(o.updateTime));
            JsonArray relation = new JsonArray();
            relation.add("规格:" + str(g, "spec"));
            line.add("relationInfo", relation);
            line.add("info", obj("id", l.goodId, "name", str(g, "name"), "img_list", IMAGE_URL));
            lines.add(line);
        }
        j.add("goods", lines);
        return j;
    }

    private static String setCoupon(User u, String orderId, String couponId) throws Fail {
        Order o = unpaidOrder(u, orderId);
        if (!o.status.equals("15")) {
            throw new Fail("40031", "订单已提交，不能更换优惠券");
        }
        if (couponId.isEmpty()) {
            o.couponId = "";
        } else {
            JsonObject c = findCoupon(u, couponId);
            if (c == null || !couponUsable(c)) {
                throw new Fail("40040", "优惠券不可用");
            }
            if (goodsTotal(o) < Long.parseLong(str(c, "conditions"))) {
                throw new Fail("40041", "未达到优惠券使用条件");
            }
            o.couponId = couponId;
        }
        o.updateTime = now();
        return "1";
    }

    private static String updateAddress(User u, String orderId, String addressId) throws Fail {
        Order o = unpaidOrder(u, orderId);
        if (findAddress(u, addressId) == null) {
            throw new Fail("40050", "收货地址不存在");
        }
        o.addressId = addressId;
        o.updateTime = now();
        return "1";
    }

    private static String updatePayMethod(User u, String orderId, String payType) throws Fail {
        Order o = unpaidOrder(u, orderId);
        o.payType = payType;
        o.updateTime = now();
        return "1";
    }

    private static String updateRemark(User u, String orderId, String remark) throws Fail {
        Order o = unpaidOrder(u, orderId);
        o.remark = remark;
        o.updateTime = now();
        return "1";
    }

    /** Pre-order -> unpaid order (or paid when nothing is due); its cart rows and coupon are used up. */
    private static JsonObject createOrder(User u, String orderId) throws Fail {
        Order o = unpaidOrder(u, orderId);
        if (o.status.equals("15")) {
            if (findAddress(u, o.addressId) == null) {
                throw new Fail("40050", "请选择收货地址");
            }
            if (!o.couponId.isEmpty()) {
                JsonObject c = findCoupon(u, o.couponId);
                if (!couponUsable(c)) {
                    throw new Fail("40040", "优惠券不可用");
                }
                c.addProperty("is_use", "1");
                c.addProperty("oid", o.id);
            }
            if (o.fromCart) {
                for (Line l : o.lines) {
                    u.cart.remove(l.goodId);
                }
            }
            o.status = "1";
            if (payPrice(o) == 0) {
                markPaid(o, o.payType);
            }
            o.updateTime = now();
        }
        JsonObject reply = ok(o.id);
        reply.addProperty("not_to_pay", o.status.equals("2") ? "1" : "0");
        return reply;
    }

    private static void markPaid(Order o, String payType) {
        o.status = "2";
        o.isPay = "1";
        o.payType = payType;
        o.transactionId = "T" + o.id + now();
        for (Line l : o.lines) {
            JsonObject g = goods.get(l.goodId);
            g.addProperty("sales_number", num(g, "sales_number") + l.count);
        }
    }

    private static Order createdUnpaidOrder(User u, String orderId) throws Fail {
        Order o = order(u, orderId);
        if (!o.status.equals("1")) {
            throw new Fail("40031", o.status.equals("15") ? "订单未提交" : "订单无需支付");
        }
        return o;
    }

    private static String balancePay(User u, String orderId, String type) throws Fail {
        if (!type.equals("1")) {
            throw new Fail("40070", "余额不能用于充值");
        }
        Order o = createdUnpaidOrder(u, orderId);
        long price = payPrice(o);
        if (u.balance < price) {
            throw new Fail("40071", "余额不足");
        }
        u.balance -= price;
        markPaid(o, "3");
        o.updateTime = now();
        addHistory(u, "2", "余额支付", price);
        return "1";
    }

    private static void addHistory(User u, String type, String typeStr, long amount) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        JsonObject item = obj("type", type, "type_str", typeStr, "create_time", time);
        item.addProperty("consume_num", yuan(amount));
        u.history.add(0, item);
    }

    /** Amount (fen) and subject of a goods order (type "1") or a recharge order (type "4") still to be paid. */
    private static Object[] toPay(User u, String orderId, String type) throws Fail {
        if (type.equals("4")) {
            Recharge r = recharges.get(orderId);
            if (r == null || !r.uid.equals(u.uid)) {
                throw new Fail("40030", "订单不存在");
            }
            return new Object[]{r.amount, "余额充值"};
        }
        Order o = createdUnpaidOrder(u, orderId);
        return new Object[]{payPrice(o), "商品订单" + o.id};
    }

    /** The order string handed to the Alipay SDK. The order stays unpaid: no payment can arrive here. */
    private static String alipayOrderInfo(User u, String orderId, String type) throws Fail {
        Object[] pay = toPay(u, orderId, type);
        JsonObject biz = obj("out_trade_no", orderId, "total_amount", yuan((Long) pay[0]), "subject", (String) pay[1]);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String content = "app_id=standin&biz_content=" + GSON.toJson(biz) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&sign_type=RSA2&timestamp=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + "&version=1.0";
        return content + "&sign=" + md5(content);
    }

    /** The prepay data handed to the WeChat SDK. The order stays unpaid: no payment can arrive here. */
    private static JsonObject wechatOrder(User u, String orderId, String type) throws Fail {
        Object[] pay = toPay(u, orderId, type);
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String prepayId = "wx" + orderId + now();
        String timeStamp = String.valueOf(now());
        String pack = "prepay_id=" + prepayId;
        JsonObject data = new JsonObject();
        data.add("wechatOrder", obj("mch_id", "standin", "prepay_id", prepayId));
        data.add("wechatJS", obj("timeStamp", timeStamp, "nonceStr", nonce, "package", pack,
                "paySign", md5("nonceStr=" + nonce + "&package=" + pack + "&timeStamp=" + timeStamp + "&total=" + pay[0])));
        return data;
    }

    private static String cancelOrder(User u, String orderId) throws Fail {
        Order o = order(u, orderId);
        if (!o.status.equals("1")) {
            throw new Fail("40031", "订单无法取消");
        }
        o.status = "16";
        o.isCancel = "1";
        if (!o.couponId.isEmpty()) {
            JsonObject c = findCoupon(u, o.couponId);
            c.addProperty("is_use", "0");
            c.addProperty("oid", "");
        }
        o.updateTime = now();
        return "1";
    }

    private static String confirmReceipt(User u, String orderId) throws Fail {
        Order o = order(u, orderId);
        if (!o.status.equals("3")) {
            throw new Fail("40031", "订单尚未发货");
        }
        o.status = "7";
        o.updateTime = now();
        return "1";
    }

    /** Filter "0" all, "1" to pay, "2" to ship, "3" to receive, "4" to review (received orders: no review
     * is ever written here), "5" refund and return (none here: no call asks for one). */
    private static int orderKind(Order o) {
        switch (o.status) {
            case "1": return 1;
            case "2": return 2;
            case "3": return 3;
            case "7": return 4;
            default: return 0;
        }
    }

    /** Newest first, ORDER_PAGE_SIZE orders a page, pages counted from 1. */
    private static JsonObject orderList(User u, String page, String type) {
        List<Order> found = new ArrayList<>();
        List<Order> mine = new ArrayList<>(orders.values());
        for (int i = mine.size() - 1; i >= 0; i--) {
            Order o = mine.get(i);
            if (!o.uid.equals(u.uid) || o.status.equals("15")) {
                continue;
            }
            if (type.equals("0") || type.equals(String.valueOf(orderKind(o)))) {
                found.add(o);
            }
        }
        int from = (Integer.parseInt(page) - 1) * ORDER_PAGE_SIZE;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(from + ORDER_PAGE_SIZE, found.size()); i++) {
            list.add(orderJson(found.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("all_page", Math.max(1, (found.size() + ORDER_PAGE_SIZE - 1) / ORDER_PAGE_SIZE));
        data.add("order", list);
        return data;
    }

    private static JsonArray orderTypeCount(User u) {
        int[] counts = new int[5];
        if (u != null) {
            for (Order o : orders.values()) {
                int kind = orderKind(o);
                if (o.uid.equals(u.uid) && kind > 0) {
                    counts[kind - 1]++;
                }
            }
        }
        JsonArray a = new JsonArray();
        for (int c : counts) {
            a.add(c);
        }
        return a;
    }

    // ---------------------------------------------------------------- wallet, recharge, me page

    private static JsonArray rechargeItems() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("recharge")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject item = obj("id", str(r, "id"), "recharge_price", String.valueOf(num(r, "recharge")),
                    "largess_price", String.valueOf(num(r, "largess")), "status", "1");
            item.addProperty("r_p", num(r, "recharge"));
            item.addProperty("l_p", num(r, "largess"));
            a.add(item);
        }
        return a;
    }

    /** A recharge order of price yuan. It stays unpaid: WeChat and Alipay answer unpaid here. */
    private static String createRecharge(User u, String price) throws Fail {
        long yuan = Long.parseLong(price);
        if (yuan <= 0) {
            throw new Fail("40080", "充值金额错误");
        }
        Recharge r = new Recharge();
        r.id = "R" + nextRecharge++;
        r.uid = u.uid;
        r.amount = yuan * 100;
        recharges.put(r.id, r);
        return r.id;
    }

    private static JsonObject walletHistory(User u, String page) {
        int from = (Integer.parseInt(page) - 1) * ORDER_PAGE_SIZE;
        JsonArray lists = new JsonArray();
        for (int i = from; i < Math.min(from + ORDER_PAGE_SIZE, u.history.size()); i++) {
            lists.add(u.history.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("lists", lists);
        data.addProperty("all_page", Math.max(1, (u.history.size() + ORDER_PAGE_SIZE - 1) / ORDER_PAGE_SIZE));
        return data;
    }

    private static JsonObject haveInfo(User u) {
        return obj("coupon", String.valueOf(couponList(u).size()), "red_packet", "0",
                "integral", String.valueOf(u.integral));
    }

    private static JsonArray meFronts() {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("me_fronts")) {
            JsonObject f = e.getAsJsonObject();
            a.add(obj("name", str(f, "name"), "link", str(f, "link"), "icon", IMAGE_URL));
        }
        return a;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject envelope(String errno, String errdesc, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("errno", errno);
        o.addProperty("errdesc", errdesc);
        if (data instanceof JsonElement) {
            o.add("data", (JsonElement) data);
        } else if (data instanceof Number) {
            o.addProperty("data", (Number) data);
        } else {
            o.addProperty("data", String.valueOf(data));
        }
        return o;
    }

    private static JsonObject ok(Object data) {
        return envelope("0", "", data);
    }

    private static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static String yuan(long fen) {
        return String.format(java.util.Locale.US, "%d.%02d", fen / 100, fen % 100);
    }

    /** Yuan without the cents when there are none: 800 -> "8". */
    private static String yuanText(long fen) {
        return fen % 100 == 0 ? String.valueOf(fen / 100) : yuan(fen);
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
