package com.mj.leapvpn.call.darwin;

import com.mj.leapvpn.call.linux.LinuxExecutor;

import java.io.IOException;

public class DarwinExecutor extends LinuxExecutor {
    @Override
    public void enableProxy() {
        // Addresses are set before the on switches so each state is enabled with the local
        // endpoint in place; Runtime.exec returns without waiting, so the commands may finish in
        // any order.
        try {
            Runtime.getRuntime().exec("networksetup -setwebproxy Ethernet 127.0.0.1 10809");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxy Ethernet 127.0.0.1 10809");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxy Ethernet 127.0.0.1 10808");
            Runtime.getRuntime().exec("networksetup -setwebproxy Wi-Fi 127.0.0.1 10809");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxy Wi-Fi 127.0.0.1 10809");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxy Wi-Fi 127.0.0.1 10808");
            Runtime.getRuntime().exec("networksetup -setwebproxystate Ethernet on");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxystate Ethernet on");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxystate Ethernet on");
            Runtime.getRuntime().exec("networksetup -setwebproxystate Wi-Fi on");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxystate Wi-Fi on");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxystate Wi-Fi on");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disableProxy() {
        // Only the state switches are turned off, and the stored host and port settings remain for
        // the next enableProxy.
        try {
            Runtime.getRuntime().exec("networksetup -setwebproxystate Ethernet off");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxystate Ethernet off");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxystate Ethernet off");
            Runtime.getRuntime().exec("networksetup -setwebproxystate Wi-Fi off");
            Runtime.getRuntime().exec("networksetup -setsecurewebproxystate Wi-Fi off");
            Runtime.getRuntime().exec("networksetup -setsocksfirewallproxystate Wi-Fi off");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
