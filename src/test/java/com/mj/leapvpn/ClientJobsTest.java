package com.mj.leapvpn;

import static com.mj.leapvpn.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.ui.Tray;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.ChooseVipDialog;
import com.mj.leapvpn.ui.dialog.PayDialog;
import com.mj.leapvpn.ui.dialog.RegisterDialog;
import com.mj.leapvpn.ui.frame.LoginFrame;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.ui.panel.LocationPanel;
import com.mj.leapvpn.ui.panel.MainPanel;
import com.mj.leapvpn.ui.panel.NodePanel;
import com.mj.leapvpn.ui.panel.SettingsPanel;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInService;

/**
 * The client's jobs, one test each, in the order a user meets them, all in one program run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    static final String USERNAME = "alice_1";
    /**
     * Not final because the forgot-password test sets a new value, and the login and
     * saved-settings checks that run after it must use that value.
     */
    static String password = "secret12";

    /**
     * Yields null until the current frame is a LoginFrame that is also showing, so a frame that is
     * still being built or is hidden is never returned.
     */
    static LoginFrame loginFrame() {
        return waitFor(() -> UIManager.currentFrame instanceof LoginFrame && UIManager.currentFrame.isShowing() ? (LoginFrame) UIManager.currentFrame : null);
    }

    static LoginFrame newLoginFrame() {
        onEdt(UIManager::loginFrameWithoutAutoLogin);
        return loginFrame();
    }

    /**
     * The old error label is hidden first, so a later wait on its visibility can only see an error
     * from this attempt.
     */
    static void logIn(LoginFrame frame, String username, String password) {
        onEdt(() -> {
            frame.usernameField.setText(username);
            frame.passwordField.setText(password);
            frame.errorMessage.setVisible(false);
        });
        click(frame.loginButton);
    }

    static String loginError(LoginFrame frame, String username, String password) {
        logIn(frame, username, password);
        return waitFor(() -> frame.errorMessage.isVisible() ? frame.errorMessage.getText() : null);
    }

    static MainFrame mainFrame() {
        return waitFor(() -> UIManager.currentFrame instanceof MainFrame && UIManager.currentFrame.isShowing() ? (MainFrame) UIManager.currentFrame : null);
    }

    /**
     * Looks up the first tabbed pane of the showing main frame each time, so it still works after
     * a new MainFrame replaces the old one; index 1 holds the LocationPanel.
     */
    static Object tab(int index) {
        return all(mainFrame(), JTabbedPane.class).get(0).getComponentAt(index);
    }

    @BeforeAll
    static void startService() {
        start();
    }

    @Test
    @Order(1)
    void startFindsTheServiceAndShowsTheLoginWindow() {
        // Starts the client inside the test JVM; Define.ipGot marks the end of the address lookup,
        // and the log must show the /address.json request that it made.
        Main.main(new String[0]);
        waitFor(() -> Define.ipGot);
        assertTrue(console().contains("GET /address.json"));
        assertNotNull(loginFrame());
    }

    @Test
    @Order(2)
    void secondInstanceIsRefused() {
        // Exiting is blocked and recorded in the returned flag; allowExit runs in finally so the
        // later tests keep a running program.
        AtomicBoolean exited = blockExit();
        try {
            // Runs on its own thread because the check shows a modal "已在运行" dialog and then tries
            // to exit, both of which would block this thread.
            new Thread(Utils::setAndCheckEnv).start();
            answer("已在运行", JOptionPane.OK_OPTION);
            waitFor(exited::get);
        } finally {
            allowExit();
        }
    }

    @Test
    @Order(3)
    void announcementIsShownUntilNeverShowIsChosen() {
        LoginFrame frame = loginFrame();
        // Empty fields: the announcement dialog comes first, and choosing "不再显示" must both let the
        // format error appear and write Define.neverShowMessageDialog to the data file.
        click(frame.loginButton);
        answer("测试服务", "不再显示");
        assertEquals("用户名或密码格式错误", waitFor(() -> frame.errorMessage.isVisible() ? frame.errorMessage.getText() : null));
        waitFor(() -> dataFile().contains(Define.neverShowMessageDialog));

        // A fresh login frame must now go straight to the error without showing any option pane.
        LoginFrame next = newLoginFrame();
        click(next.loginButton);
        waitFor(next.errorMessage::isVisible);
        assertTrue(showing(JOptionPane.class).isEmpty());
    }

    @Test
    @Order(4)
    void registerThenLogInWithTheNewAccount() {
        LoginFrame frame = loginFrame();
        click(frame.registerButton);
        RegisterDialog dialog = window(RegisterDialog.class);
        fill(dialog, USERNAME, "alice@mail.example", password, password);
        click(button(dialog, "注册"));
        answer("注册成功", JOptionPane.OK_OPTION);
        waitFor(() -> !dialog.isShowing());
        logIn(frame, USERNAME, password);
        // Four tabs show that the new account reached the main window.
        assertEquals(4, all(mainFrame(), JTabbedPane.class).get(0).getTabCount());
    }

    @Test
    @Order(5)
    void logInRefusesWrongPasswordAndBadFormat() {
        LoginFrame frame = newLoginFrame();
        assertEquals("用户名或密码错误", loginError(frame, USERNAME, "wrong-password"));
        // The server is pointed at an unreachable port, so the format error for "a" must come from
        // a local check made before any request; finally restores the address for the next tests.
        String server = Define.server;
        Define.server = "http://home.site-a.example:1/";
        try {
            assertEquals("用户名或密码格式错误", loginError(frame, "a", password));
        } finally {
            Define.server = server;
        }
        logIn(frame, USERNAME, password);
        mainFrame();
        assertEquals(USERNAME, Define.user.getUsername());
    }

    @Test
    @Order(6)
    void forgotPasswordResetsItWithTheMailedCode() {
        LoginFrame frame = newLoginFrame();
        click(all(frame, JLabel.class).stream().filter(l -> "忘记密码".equals(l.getText())).findFirst().get());
        ChangePwdDialog dialog = window(ChangePwdDialog.class);
        fill(dialog, USERNAME);
        click(button(dialog, "获取验证码"));
        Matcher code = waitFor(() -> {
            Matcher m = Pattern.compile("reset code for " + USERNAME + ": (\\d{4})").matcher(console());
            return m.find() ? m : null;
        });
        // Set before the form is filled, so every later test logs in with the new password.
        password = "newSecret34";
        fill(dialog, USERNAME, password, password, code.group(1));
        click(button(dialog, "确认"));
        answer("修改密码已成功", JOptionPane.OK_OPTION);
        logIn(frame, USERNAME, password);
        assertNotNull(mainFrame());
    }

    @Test
    @Order(7)
    void locationsArePingedAndTheClickedOneIsSaved() throws InterruptedException {
        LocationPanel panel = (LocationPanel) tab(1);
        // Waits until all five locations are loaded; entry 3 is the one whose ping must end at -1
        // (timeout), and every other entry must have a ping other than -1.
        Location closed = waitFor(() -> panel.defaultListModel != null && panel.defaultListModel.size() == 5 ? panel.defaultListModel.get(3) : null);
        waitFor(() -> closed.getTcPing() == -1);
        for (int i = 0; i < 5; i++) {
            assertTrue(i == 3 || panel.defaultListModel.get(i).getTcPing() != -1);
        }
        JTabbedPane tabs = all(mainFrame(), JTabbedPane.class).get(0);
        // The loop selects tabs 1, 0, 1, 0, 1, so tab 1 is reselected three times; after a second
        // the list must still hold five entries, not a reloaded duplicate set.
        onEdt(() -> {
            for (int i = 0; i < 5; i++) {
                tabs.setSelectedIndex(1 - i % 2);
            }
        });
        Thread.sleep(1000);
        assertEquals(5, panel.locationList.getModel().getSize());
        waitFor(() -> panel.loadSuccessfully);
        // Clicking the list must make locationId 1 current and save its name to the data file.
        click(panel.locationList);
        waitFor(() -> Define.currentLocation.getLocationId() == 1);
        waitFor(() -> dataFile().contains(Define.currentLocation.getLocationName()));

        // A NodePanel built for "2" must list two entries, both of location type 2.
        NodePanel nodes = new NodePanel("2");
        assertEquals(2, nodes.defaultListModel.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(2, ((Location) nodes.defaultListModel.get(i)).getLocationType());
        }
    }

    @Test
    @Order(8)
    void signInWorksOnceADay() {
        // The first sign-in succeeds. The second is refused with "今日已签到", and the yes answer leads
        // on to the Vip plans, whose "限时" button must end up laid out with a nonzero visible
        // width.
        click(MainPanel.signInButton);
        answer("签到成功", JOptionPane.OK_OPTION);
        waitFor(MainPanel.signInButton::isEnabled);
        click(MainPanel.signInButton);
        answer("今日已签到", JOptionPane.YES_OPTION);
        ChooseVipDialog choose = window(ChooseVipDialog.class);
        waitFor(() -> button(choose, "限时").getVisibleRect().width > 0);
        onEdt(() -> choose.dispatchEvent(new WindowEvent(choose, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    @Order(9)
    void buyVipShowsPlansAndACodeAndStaysUnpaid() {
        click(button(mainFrame(), "升级Vip"));
        ChooseVipDialog choose = window(ChooseVipDialog.class);
        // Three plans carry the "限时" label; the payment query for the chosen plan must report
        // "未支付!" because nothing has been paid.
        assertEquals(3, all(choose, javax.swing.JButton.class).stream().filter(b -> b.getText().contains("限时")).count());
        click(button(choose, "1个月"));
        PayDialog pay = window(PayDialog.class);
        waitFor(() -> PayDialog.qrCodeLabel.getIcon() != null);
        click(button(pay, "我已付款"));
        assertEquals("未支付!", waitFor(() -> PayDialog.errorMessage.isVisible() ? PayDialog.errorMessage.getText() : null));
        onEdt(() -> pay.dispatchEvent(new WindowEvent(pay, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    @Order(10)
    void connectNeedsVipThenRunsTheRuntimeThroughItsProxy() throws Exception {
        click(MainPanel.connectButton);
        answer("Vip已到期", JOptionPane.YES_OPTION);
        click(button(window(ChooseVipDialog.class), "1个月"));
        PayDialog pay = window(PayDialog.class);
        waitFor(() -> PayDialog.qrCodeLabel.getIcon() != null);
        StandInService.markPaid(PayDialog.payNo);
        click(button(pay, "我已付款"));
        answer("支付成功", JOptionPane.OK_OPTION);
        waitFor(Utils::isVip);

        String server = Define.server;
        // The socket is bound but never accepts, so a request to it gets no reply. The empty onEdt
        // task must finish within 2 s, which shows that the connect click does not wait for the
        // server on the event thread.
        try (ServerSocket silent = new ServerSocket(0)) {
            Define.server = "http://localhost:" + silent.getLocalPort() + "/";
            click(MainPanel.connectButton);
            long start = System.currentTimeMillis();
            onEdt(() -> { });
            assertTrue(System.currentTimeMillis() - start < 2000);
            answer("无法连接至服务器", JOptionPane.OK_OPTION);
        } finally {
            Define.server = server;
        }

        // A real connect: the dialog names port 10809, the runtime is unpacked as an executable,
        // its config is fetched with pac=true, and an HTTP request through the proxy on 10809 must
        // reach the service.
        click(MainPanel.connectButton);
        answer("10809", JOptionPane.OK_OPTION);
        waitFor(() -> Define.connected);
        assertTrue(new File(workDir, "runtime/leap").canExecute());
        assertTrue(console().contains("/config?locationId=1&pac=true"));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 10809));
        String reply = waitFor(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8880/message").openConnection(proxy);
                return new String(connection.getInputStream().readAllBytes(), "UTF-8");
            } catch (IOException e) {
                return null;
            }
        });
        assertTrue(reply.contains("message"));

        File strayConfig = new File(workDir, "stray.json");
        Files.writeString(strayConfig.toPath(), "{}");
        File leap = new File(workDir, "runtime/leap");
        // A second runtime with a stray config stands for a leftover process; disconnecting must
        // end it as well as the client's own.
        Process stray = new ProcessBuilder(leap.getPath(), "-config", strayConfig.getPath()).start();
        click(MainPanel.connectButton);
        waitFor(() -> !Define.connected);
        waitFor(() -> !stray.isAlive());
        Call.stop();
        // After Call.stop has returned, a runtime started later must still be alive 500 ms on, and
        // once it is destroyed nothing may listen on 10809.
        Process next = new ProcessBuilder(leap.getPath(), "-config", strayConfig.getPath()).start();
        Thread.sleep(500);
        assertTrue(next.isAlive());
        next.destroy();
        waitFor(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10809)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });

        // An unreachable config URL must produce the "启动失败" dialog and leave the client
        // disconnected.
        new Thread(() -> Call.start("http://home.site-a.example:1/config", true)).start();
        answer("启动失败", JOptionPane.OK_OPTION);
        assertFalse(Define.connected);

        File realLeap = new File(workDir, "runtime/leap.real");
        File logged = new File(workDir, "logged");
        logged.delete();
        assertTrue(leap.renameTo(realLeap));
        try {
            // The script writes about 1,000,000 bytes of output before it touches the marker file.
            // If the client stopped reading the runtime's output, the pipe would fill, the script
            // would block, and the marker would never appear.
            Files.writeString(leap.toPath(), "#!/bin/sh\nyes log line | head -c 1000000\ntouch " + logged + "\nexec sleep 60\n");
            leap.setExecutable(true);
            new Thread(() -> Call.start(Define.server + "config?locationId=1", true)).start();
            answer("10809", JOptionPane.OK_OPTION);
            waitFor(logged::exists);
            Call.stop();
        } finally {
            // The real runtime is put back even if the test fails, because the later tests still
            // run the client.
            leap.delete();
            realLeap.renameTo(leap);
        }
    }

    @Test
    @Order(11)
    void settingsAreSavedAndLoadedBack() {
        // Each click flips one setting from its earlier state; the data file must hold the flipped
        // values as strings, along with the current password.
        onEdt(() -> {
            SettingsPanel.autoConnectBox.doClick();
            SettingsPanel.pacBox.doClick();
            SettingsPanel.autoLoginBox.doClick();
        });
        JSONObject saved = JSONObject.parseObject(dataFile());
        assertEquals("false", saved.getString("autoConnect"));
        assertEquals("false", saved.getString("pac"));
        assertEquals("true", saved.getString("autoLogin"));
        assertEquals(password, saved.getString("password"));
        // The globals are set to the opposite values, so only DataUtil.load reading the file can
        // make the assertions pass.
        Define.autoConnect = Define.pac = true;
        Define.autoLogin = false;
        DataUtil.load();
        assertFalse(Define.autoConnect || Define.pac);
        assertTrue(Define.autoLogin);
    }

    @Test
    @Order(12)
    void savedCredentialsLogInByThemselves() {
        MainFrame before = mainFrame();
        onEdt(UIManager::loginFrame);
        // With auto-login saved, opening the login frame must log in by itself and produce a new
        // MainFrame instance.
        assertNotSame(before, waitFor(() -> MainFrame.instance != before ? mainFrame() : null));
    }

    @Test
    @Order(13)
    void trayShowsTheMainWindowAgain() {
        MainFrame frame = mainFrame();
        // Closing the main window only hides it; the first tray menu item, "显示主面板", must show the
        // same frame again.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !frame.isShowing());
        MenuItem show = Tray.tray.getPopupMenu().getItem(0);
        assertEquals("显示主面板", show.getLabel());
        onEdt(() -> show.dispatchEvent(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, show.getActionCommand())));
        waitFor(frame::isShowing);
    }

    @Test
    @Order(14)
    void mobileLinkIsCopied() {
        javax.swing.AbstractButton link = button(mainFrame(), "http");
        click(link);
        Object[] copied = new Object[1];
        // The clipboard is read on the event thread; a read failure becomes an AssertionError
        // there so the test fails.
        onEdt(() -> {
            try {
                copied[0] = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(link.getText(), copied[0]);
    }

    @Test
    @Order(15)
    void logOutReturnsToLoginWithoutAutoLogin() throws InterruptedException {
        click(button(mainFrame(), "退出登录"));
        LoginFrame frame = loginFrame();
        // The 2 s pause gives a wrong auto-login time to replace the frame; the same frame must
        // still be current and Define.user must be cleared.
        Thread.sleep(2000);
        assertSame(frame, UIManager.currentFrame);
        assertNull(Define.user);
    }

    @Test
    @Order(16)
    void newerVersionIsDownloaded() throws IOException {
        // The service is restarted with true for this test only, and with false in finally. The
        // client must offer the newer version, download it as a 4096-byte jar in workDir, and then
        // try to exit.
        StandInService.start(true);
        AtomicBoolean exited = blockExit();
        try {
            click(loginFrame().loginButton);
            answer("发现新版本", JOptionPane.YES_OPTION);
            answer("新版本已下载至", JOptionPane.OK_OPTION);
            waitFor(exited::get);
        } finally {
            allowExit();
            StandInService.start(false);
        }
        assertEquals(4096, new File(workDir, "leapvpn-1.1.jar").length());
    }
}
