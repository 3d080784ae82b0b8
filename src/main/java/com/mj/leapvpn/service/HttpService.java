/*
 * Wraps each service endpoint as a static method that builds a path under Define.server, sends it,
 * and picks one or two fields from the JSON reply. Reads go through get or list, which use
 * HttpUtils.quickGet. Writes go through post, which sends the fields URL-encoded as a UTF-8 form
 * body. Transport and parse errors are printed in one place and turned into null, which each
 * public method maps to its own failure value.
 */
package com.mj.leapvpn.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.PayType;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.model.VpnInfo;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Calls the service at Define.server: reads as GET, the rest as POST form fields, JSON replies.
 * The session cookie set by login is kept for later calls. A failed call returns null, false or
 * errno -1.
 */
public class HttpService {
    static {
        // Installed as the JVM-wide default, so every HttpURLConnection in the program, including
        // HttpUtils downloads, stores cookies from replies and sends them back. Without it, login
        // would not carry over to signIn, pay or logout.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Returns the whole reply so the caller can read fields such as version and url. The version
     * is encoded because it goes into the query string.
     */
    public static JSONObject needUpdate() {
        return get("update?version=" + encode(Define.version));
    }

    public static String getMessageContent() {
        JSONObject json = get("message");
        if (json == null) {
            return null;
        }
        String message = json.getString("message");
        // A missing message field and an empty one both fall back to the fixed text. null is
        // returned only when the request itself failed.
        return Utils.string(message).isEmpty() ? "No message" : message;
    }

    /**
     * A refused login gives a user with an empty username; its userId tells why.
     */
    public static User login(String username, String password) {
        // Map.of rejects null keys and values, so a null username or password throws
        // NullPointerException here instead of returning null.
        JSONObject json = post("login", Map.of("username", username, "password", password));
        if (json == null) {
            return null;
        }
        // Fields absent from the reply keep Java defaults: userId 0, vip 0, and null strings.
        User user = json.toJavaObject(User.class);
        // Any password in the reply is replaced by the one the caller passed in.
        user.setPassword(password);
        return user;
    }

    public static int register(String username, String password, String email) {
        // RegisterDialog reads the result as 0 for success, 1 for bad data and 2 for a taken name.
        return errno(post("register", Map.of("username", username, "password", password, "email", email)));
    }

    public static int forgetPasswordEmail(String username) {
        return errno(post("forgetPasswordEmail", Map.of("username", username)));
    }

    public static int forgetPassword(Map<String, String> map) {
        return errno(post("forgetPassword", map));
    }

    public static List<Location> getLocations() {
        return list("locations", Location.class);
    }

    public static List<Location> getLocations(String type) {
        // The type is encoded because it is placed in the query string.
        return list("locations?type=" + encode(type), Location.class);
    }

    public static String getAndroidUrl() {
        JSONObject json = get("androidUrl");
        return json == null ? null : json.getString("url");
    }

    public static String getSignInInfo() {
        JSONObject json = get("signInInfo");
        return json == null ? null : json.getString("info");
    }

    public static int signIn() {
        return errno(post("signIn", Map.of()));
    }

    /**
     * {errno, data}: data is the config URL as a String, or a VpnInfo when the service sends an
     * object.
     */
    public static Object[] getVpnInfoNew(int locationId) {
        // Form fields carry only text, so the id is sent as its decimal string.
        JSONObject json = post("vpnInfoNew", Map.of("locationId", String.valueOf(locationId)));
        if (json == null) {
            return new Object[]{-1, null};
        }
        Object data = json.get("data");
        // Only a JSON object is mapped to VpnInfo. A string passes through unchanged, so callers
        // must test the element's type.
        if (data instanceof JSONObject) {
            data = ((JSONObject) data).toJavaObject(VpnInfo.class);
        }
        // A reply without errno reads as 0 here.
        return new Object[]{json.getIntValue("errno"), data};
    }

    public static boolean logout() {
        return errno(post("logout", Map.of())) == 0;
    }

    public static PayType[] getPayTypes() {
        List<PayType> payTypes = list("payTypes", PayType.class);
        // null, meaning the request failed, stays distinct from an empty array, meaning there are
        // no plans.
        return payTypes == null ? null : payTypes.toArray(new PayType[0]);
    }

    /**
     * {payNo, the text of the QR code}.
     */
    public static String[] pay(int payType) {
        JSONObject json = post("pay", Map.of("payType", String.valueOf(payType)));
        // A reply without payNo counts as failure even if it has other fields. qr may still be
        // null in the returned pair.
        if (json == null || json.getString("payNo") == null) {
            return null;
        }
        return new String[]{json.getString("payNo"), json.getString("qr")};
    }

    /**
     * {errno, whether the order is paid}.
     */
    public static Object[] query(String payNo) {
        JSONObject json = post("query", Map.of("payNo", payNo));
        if (json == null) {
            return new Object[]{-1, false};
        }
        // A reply without paid reads as false.
        return new Object[]{json.getIntValue("errno"), json.getBooleanValue("paid")};
    }

    private static <T> List<T> list(String name, Class<T> type) {
        try {
            // Any runtime error while parsing, such as a body that is not a JSON array, is printed
            // and becomes null.
            return JSON.parseArray(HttpUtils.quickGet(Define.server + name), type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int errno(JSONObject json) {
        // -1 marks a failed request, while a reply that lacks errno reads as 0.
        return json == null ? -1 : json.getIntValue("errno");
    }

    private static JSONObject get(String name) {
        return parse(HttpUtils.quickGet(Define.server + name));
    }

    private static JSONObject post(String name, Map<String, String> fields) {
        // Each key and value is URL-encoded and the pairs are joined with &, so {payType: 3}
        // becomes payType=3. Iteration order of a Map.of map is unspecified, so the order of the
        // fields may vary.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
        }
        try {
            HttpURLConnection connection = HttpUtils.open(Define.server + name);
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream, or the connection will not accept a request
            // body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the reply completes the exchange. An HTTP error status throws IOException
            // here, and that becomes null.
            try (InputStream input = connection.getInputStream()) {
                return parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject parse(String body) {
        try {
            // A malformed body throws a runtime exception, which is printed and turned into null.
            return JSON.parseObject(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String value) {
        // Spaces become + and non-ASCII characters become UTF-8 percent escapes, which matches the
        // charset named in the Content-Type.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
