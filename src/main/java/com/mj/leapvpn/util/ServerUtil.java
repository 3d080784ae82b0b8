/*
 * Fetches the published address list and tests hosts with a plain TCP connect, which counts as
 * reachable if the handshake completes within the timeout. ipv6Test resolves the host of
 * Define.serverInfo's ipv6-new entry and tries only its IPv6 addresses.
 */
package com.mj.leapvpn.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Define;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class ServerUtil {
    /**
     * The service's addresses, published on the web address of the current base domain.
     */
    public static JSONObject getAddress() {
        return JSON.parseObject(HttpUtils.quickGet("http://" + Define.baseDomain + "/address.json"));
    }

    public static boolean isReachable(String domain) {
        // Tries port 80 with the shared connect timeout.
        return isReachable(domain, 80, Define.connectTimeout);
    }

    public static boolean isReachable(String host, int port, int timeout) {
        return isReachable(new InetSocketAddress(host, port), timeout);
    }

    /**
     * Whether the IPv6 API address answers over IPv6.
     */
    public static boolean ipv6Test() {
        URI uri = URI.create(Define.serverInfo.getString("ipv6-new"));
        try {
            // Passes as soon as any IPv6 address of the host connects. IPv4 addresses are skipped.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address instanceof Inet6Address && isReachable(new InetSocketAddress(address, uri.getPort()), Define.connectTimeout)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A host that cannot be resolved ends here and counts as not reachable.
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isReachable(InetSocketAddress address, int timeout) {
        // The socket closes when the block ends, so only the handshake is tested and no data is
        // sent.
        try (Socket socket = new Socket()) {
            socket.connect(address, timeout);
            return true;
        } catch (IOException e) {
            // A refusal, a timeout or no route all give false.
            return false;
        }
    }
}
