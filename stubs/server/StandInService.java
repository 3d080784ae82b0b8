package standin;

/*
 * Stand-in for the client's own service, for running and testing the client on this machine.
 * Not the real service: it keeps users, sessions and orders in memory only, prints reset codes
 * instead of mailing them, and grants no Vip time over HTTP (only a test's markPaid does).
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInService {
    static final String API_HOST = "home.site-a.example:8880";
    static final String USERNAME = "^[A-Za-z0-9_]{4,16}$";
    static final String PASSWORD = "^[\\x21-\\x7e]{6,20}$";
    static final String EMAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    static final Path V2RAY = Path.of("/usr/bin/v2ray");

    /** locationId, locationType, locationName, flag (host: flag.site-a.example), port; port 9 is closed. */
    static final Object[][] LOCATIONS = {
            {1, 1, "香港 01", "hk", 8880},
            {2, 1, "日本 01", "jp", 80},
            {3, 2, "美国 01", "us", 8880},
            {4, 2, "新加坡 01", "sg", 9},
            {5, 3, "体验 中国", "cn", 80},
    };
    /** payType, price, time, original price, days added by markPaid. */
    static final Object[][] PLANS = {
            {1, "10", "1个月", "15元", 30},
            {2, "27", "3个月", "45元", 90},
            {3, "98", "12个月", "180元", 365},
    };
    /** The runtime's config (v2ray 4), written with single quotes, which fastjson reads. */
    static final String CONFIG = "{'inbounds': ["
            + "{'listen': '127.0.0.1', 'port': 10808, 'protocol': 'socks', 'settings': {'udp': true}},"
            + "{'listen': '127.0.0.1', 'port': 10809, 'protocol': 'http'}],"
            + "'outbounds': [{'tag': 'proxy', 'protocol': 'freedom'}, {'tag': 'direct', 'protocol': 'freedom'}]}";
    static final String PAC_ROUTING = "{'rules': [{'type': 'field', 'outboundTag': 'direct',"
            + "'domain': ['domain:baidu.com', 'domain:qq.com', 'domain:taobao.com', 'domain:163.com']}]}";

    static class User {
        int userId;
        String username, password, email;
        long vip = System.currentTimeMillis() - 1;
        String code;
        LocalDate signedIn;

        User(int userId, String username, String password, String email) {
            this.userId = userId;
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }

    record Order(User user, int days) {
    }

    static final List<User> users = new ArrayList<>();
    static final Map<String, User> sessions = new HashMap<>();
    static final Map<String, Order> orders = new HashMap<>();
    static final Set<String> paid = new HashSet<>();
    static final SecureRandom random = new SecureRandom();
    static int nextUserId = 1;
    static int nextOrder = 1;
    static volatile boolean announceUpdate;
    static HttpServer[] servers;
    static ExecutorService pool;

    public static void main(String[] args) throws IOException {
        start(List.of(args).contains("update"));
        System.out.println("StandInService listening on ports 80 and 8880" + (announceUpdate ? ", announcing an update" : ""));
    }

    public static synchronized void start(boolean announceUpdate) throws IOException {
        StandInService.announceUpdate = announceUpdate;
        if (servers != null)
            return;
        pool = Executors.newCachedThreadPool();
        servers = new HttpServer[2];
        try {
            for (int i = 0; i < 2; i++) {
                servers[i] = HttpServer.create(new InetSocketAddress(i == 0 ? 80 : 8880), 0);
                servers[i].createContext("/", StandInService::handle);
                servers[i].setExecutor(pool);
                servers[i].start();
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Stops both ports and forgets every user, session and order. */
    public static synchronized void stop() {
        if (servers == null)
            return;
        for (HttpServer server : servers)
            if (server != null)
                server.stop(0);
        pool.shutdownNow();
        servers = null;
        users.clear();
        sessions.clear();
        orders.clear();
        paid.clear();
    }

    /** Marks the order paid and adds its plan's days to its user's Vip; a paid order stays as it is. */
    public static synchronized void markPaid(String payNo) {
        Order order = orders.get(payNo);
        if (order == null)
            throw new IllegalArgumentException("no order " + payNo);
        if (paid.add(payNo))
            order.user().vip = Math.max(System.currentTimeMillis(), order.user().vip) + order.days() * 86_400_000L;
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.matches("GET /(linux|darwin|windows)-(amd64|arm64|386|arm)") && Files.isRegularFile(V2RAY)) {
                send(ex, "application/octet-stream", Files.readAllBytes(V2RAY));
                return;
            }
            if (route.matches("GET /download/leapvpn-[0-9.]+\\.jar")) {
                String line = "stand-in update " + route.substring(route.lastIndexOf('/') + 1) + "\n";
                send(ex, "application/octet-stream", line.repeat(4096 / line.length() + 1).substring(0, 4096).getBytes());
                return;
            }
            String form = route.startsWith("POST ")
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery();
            Object reply;
            synchronized (StandInService.class) {
                reply = reply(route, parse(form), ex);
            }
            if (reply == null)
                ex.sendResponseHeaders(404, -1);
            else
                send(ex, "application/json;charset=UTF-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Object reply(String route, Map<String, String> in, HttpExchange ex) {
        String sessionId = sessionId(ex);
        User me = sessions.get(sessionId);
        String host = ex.getRequestHeaders().getFirst("Host");
        String username = in.get("username"), password = in.get("password"), code = in.get("code");
        User user = find(username);
        switch (route) {
            case "GET /address.json":
                return obj("leapvpn", obj("ipv4-new", "http://" + API_HOST + "/", "ipv6-new", "http://ipv6.site-a.example:8880/", "host", API_HOST));
            case "GET /update":
                if (!announceUpdate || !matches("^\\d+(\\.\\d+)?$", in.get("version")))
                    return obj();
                String next = new BigDecimal(in.get("version")).add(new BigDecimal("0.1")).toPlainString();
                return obj("version", next, "description", "测试服务的新版本 " + next + "，仅用于测试更新", "force", false,
                        "url", "http://" + host + "/download/leapvpn-" + next + ".jar");
            case "GET /message":
                return obj("message", "这是本机的测试服务，不是正式服务：账号和订单只存在内存中，重启即清空。");
            case "POST /login":
                if (!matches(USERNAME, username) || !matches(PASSWORD, password))
                    return obj("userId", 1, "username", "");
                if (user == null || !user.password.equals(password))
                    return obj("userId", 2, "username", "");
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                return obj("userId", user.userId, "username", user.username, "email", user.email, "vip", user.vip);
            case "POST /logout":
                sessions.remove(sessionId);
                return errno(0);
            case "POST /register":
                if (!matches(USERNAME, username) || !matches(PASSWORD, password) || !matches(EMAIL, in.get("email")))
                    return errno(1);
                if (user != null || find(in.get("email")) != null)
                    return errno(2);
                users.add(new User(nextUserId++, username, password, in.get("email")));
                return errno(0);
            case "POST /forgetPasswordEmail":
                if (!nameOrEmail(username))
                    return errno(1);
                if (user == null)
                    return errno(2);
                user.code = String.valueOf(1000 + random.nextInt(9000));
                System.out.println("reset code for " + user.username + ": " + user.code);
                return errno(0);
            case "POST /forgetPassword":
                if (!nameOrEmail(username) || !matches(PASSWORD, password) || !matches("^\\d{4}$", code))
                    return errno(1);
                if (user == null)
                    return errno(2);
                if (!code.equals(user.code))
                    return errno(3);
                user.code = null;
                user.password = password;
                return errno(0);
            case "GET /locations":
                JSONArray locations = new JSONArray();
                for (Object[] l : LOCATIONS)
                    if (in.get("type") == null || l[1].toString().equals(in.get("type")))
                        locations.add(obj("locationId", l[0], "locationType", l[1], "locationName", l[2],
                                "locationDetails", JSON.toJSONString(obj("url", l[3] + ".site-a.example", "port", l[4], "flag", l[3]))));
                return locations;
            case "GET /androidUrl":
                return obj("url", "http://site-a.example/leapvpn.apk");
            case "GET /signInInfo":
                return obj("info", "0天，测试服务不增加时长");
            case "POST /signIn":
                if (me == null)
                    return errno(1);
                if (LocalDate.now().equals(me.signedIn))
                    return errno(2);
                me.signedIn = LocalDate.now();
                return errno(0);
            case "POST /vpnInfoNew":
                if (me == null)
                    return errno(1);
                if (me.vip <= System.currentTimeMillis())
                    return errno(2);
                if (row(LOCATIONS, in.get("locationId")) == null)
                    return errno(3);
                return errno(0).fluentPut("data", "http://" + host + "/config?locationId=" + in.get("locationId"));
            case "GET /config":
                if (row(LOCATIONS, in.get("locationId")) == null)
                    return null;
                JSONObject config = JSON.parseObject(CONFIG);
                if ("true".equals(in.get("pac")))
                    config.put("routing", JSON.parseObject(PAC_ROUTING));
                return config;
            case "GET /payTypes":
                JSONArray plans = new JSONArray();
                for (Object[] p : PLANS)
                    plans.add(obj("payType", p[0], "price", p[1], "time", p[2], "description", p[3]));
                return plans;
            case "POST /pay":
                Object[] plan = row(PLANS, in.get("payType"));
                if (me == null || plan == null)
                    return obj();
                String payNo = System.currentTimeMillis() + String.format("%04d", nextOrder++);
                orders.put(payNo, new Order(me, (int) plan[4]));
                return obj("payNo", payNo, "qr", "http://site-a.example/pay?payNo=" + payNo);
            case "POST /query":
                if (me == null)
                    return errno(1);
                Order order = orders.get(in.get("payNo"));
                if (order == null || order.user() != me)
                    return errno(2);
                return errno(0).fluentPut("paid", paid.contains(in.get("payNo")));
            default:
                return null;
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null)
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        return map;
    }

    static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";"))
                if (cookie.trim().startsWith("SESSION="))
                    return cookie.trim().substring(8);
        return null;
    }

    /** A user by name, or by email ignoring case. */
    static User find(String nameOrEmail) {
        for (User user : users)
            if (user.username.equals(nameOrEmail) || user.email.equalsIgnoreCase(nameOrEmail))
                return user;
        return null;
    }

    /** The row of a catalogue whose first column is this id. */
    static Object[] row(Object[][] table, String id) {
        for (Object[] row : table)
            if (row[0].toString().equals(id))
                return row;
        return null;
    }

    static boolean matches(String regex, String s) {
        return s != null && s.matches(regex);
    }

    static boolean nameOrEmail(String s) {
        return matches(USERNAME, s) || matches(EMAIL, s);
    }

    static JSONObject errno(int errno) {
        return obj("errno", errno);
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }
}
