/*
 * Holds the client's global settings and runtime state as static fields, and works out which API
 * server to use. When the class loads, it seeds serverInfo with default ipv4, ipv6 and host
 * entries, sets server and host from them, starts getIp in the background and then calls
 * DataUtil.load. getIp fetches a fresh address map while an IPv6 test runs in parallel, and picks
 * the ipv6 or ipv4 entry once both are done. On any failure it hands over to getDomainAndIp, which
 * races every base domain for reachability and then retries the fetch until it succeeds. ipGot is
 * false while a lookup runs and true once server and host come from a fetched map.
 */
package com.mj.leapvpn;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ServerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class Define {
    @SuppressWarnings("ConstantConditions")
    public static final boolean isDebug = false;
    public static List<String> baseDomains = Arrays.asList("site-a.example", "site-b.example", "site-c.example", "site-d.example", "site-e.example", "site-f.example");
    /**
     * Starts as the first entry and is replaced by the domain that getDomainAndIp first finds
     * reachable.
     */
    public static String baseDomain = baseDomains.get(0);
    public static final int localPort = 24139;
    public static final ImageIcon icon = new ImageIcon(Objects.requireNonNull(Define.class.getResource("/image/ic_launcher.png")));
    public static final int socketTimeout = 3000;
    public static final int connectTimeout = 3000;
    public static User user;
    public static Location currentLocation = new Location(0, 0, "未选择");
    public static final String appName = "飞跃VPN";
    public static boolean connected;
    public static boolean autoStart = true;
    public static boolean autoConnect = true;
    public static boolean pac = true;
    public static boolean autoLogin = false;
    public static String version = "1.0";
    public static String aes = "AES_KEY_16_BYTES";
    public static String username;
    public static String password;
    public static String neverShowMessageDialog;
    public static final String officialWebsite = "http://site-a.example/leapvpn.html";
    public static boolean ipv6Support = false;
    public static String server;
    public static String host;
    public static boolean ipGot;
    /**
     * The keys read from this map are ipv4-new, ipv6-new and host, and the static block fills them
     * with defaults so they exist before any lookup finishes.
     */
    public static JSONObject serverInfo = new JSONObject();
    public static boolean isExamining;
    public static String device = "Java-" + System.getProperty("os.name");

    static {
        serverInfo.put("ipv4-new", "http://home.site-a.example:8880/");
        serverInfo.put("ipv6-new", "http://ipv6.site-a.example:8880/");
        serverInfo.put("host", "home.site-a.example:8880");
        // Until a lookup completes, the IPv4 default is used whatever the IPv6 support turns out
        // to be.
        server = serverInfo.getString("ipv4-new");
        host = serverInfo.getString("host");
        /* API地址 */
        getIp();
        /* 本地存储 */
        DataUtil.load();
    }

    public static boolean connected() {
        return connected;
    }

    public static void getIp() {
        new Thread(()->{
            // Cleared at the start of each lookup and set true only after server and host are both
            // updated from the fetched map.
            ipGot = false;
            Thread ipv6TestThread = new Thread(() -> {
                ipv6Support = ServerUtil.ipv6Test();
            });
            ipv6TestThread.start();
            try {
                // A failed fetch or a reply without a leapvpn object throws here, which skips the
                // updates below and starts the fallback.
                serverInfo = ServerUtil.getAddress().getJSONObject("leapvpn");
                // The IPv6 test ends before its result picks the server.
                ipv6TestThread.join();
                server = ipv6Support ? serverInfo.getString("ipv6-new") : serverInfo.getString("ipv4-new");
                host = serverInfo.getString("host");
                ipGot = true;
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback runs on its own thread, so this thread ends right after starting
                // it.
                getDomainAndIp();
            }
        }).start();

    }

    public static void getDomainAndIp() {
        new Thread(()->{
        ipGot = false;
        // Shared by all probe threads: the first one to reach its domain sets it, and every other
        // probe loop stops at its next check.
        AtomicBoolean domainGot = new AtomicBoolean(false);
        for (String domain : baseDomains) {
            new Thread(()->{
                // Each probe keeps retrying its own domain until any probe has succeeded.
                while (!domainGot.get()) {
                    boolean success = ServerUtil.isReachable(domain);
                    if (success) {
                        domainGot.set(true);
                        baseDomain = domain;
                    }
                }
            }).start();
        }
        // Holds this thread here until some domain has answered, so the address fetch below only
        // starts after baseDomain is chosen.
        while(!domainGot.get()) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Retries the address fetch with a new IPv6 test on each pass until one attempt succeeds,
        // and prints every failure.
        while (true) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Thread ipv6TestThread = new Thread(() -> {
                ipv6Support = ServerUtil.ipv6Test();
            });
            ipv6TestThread.start();
            try {
                serverInfo = ServerUtil.getAddress().getJSONObject("leapvpn");
                // The IPv6 test ends before its result picks the server.
                ipv6TestThread.join();
                server = ipv6Support ? serverInfo.getString("ipv6-new") : serverInfo.getString("ipv4-new");
                host = serverInfo.getString("host");
                ipGot = true;
                // Leaves the retry loop, which ends this lookup thread.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }).start();
    }
}
