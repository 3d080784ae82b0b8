package com.mj.leapvpn;

import static com.mj.leapvpn.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mj.leapvpn.call.util.PlatformDetection;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.LocationListCellRenderer;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.RegisterDialog;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.Filter;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.OSUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and error paths that the jobs rest on.
 */
class RulesTest {
    @BeforeAll
    static void startService() {
        start();
    }

    @Test
    void inputRules() {
        // Both a username and a password must pass. "abc" fails as a username, "short" fails as a
        // password, and a hyphen or a 20-character name also fails as a username.
        assertTrue(Utils.check("alice_1", "secret12"));
        assertFalse(Utils.check("abc", "secret12"));
        assertFalse(Utils.check("alice_1", "short"));
        assertFalse(Utils.checkUsername("alice-1"));
        assertFalse(Utils.checkUsername("a_very_long_username"));
        // The one-argument check accepts punctuation such as "!Aa0~.,?" but refuses a space and
        // refuses null without throwing.
        assertTrue(Utils.check("!Aa0~.,?"));
        assertFalse(Utils.check("has space"));
        assertFalse(Utils.check(null));
        // An address whose domain has no dot, such as "a@mail", is refused, and so is a bare
        // username.
        assertTrue(Utils.isEmail("a.b+c@mail.example.org"));
        assertFalse(Utils.isEmail("a@mail"));
        assertFalse(Utils.isEmail("alice_1"));
        assertEquals("", Utils.string(null));
    }

    @Test
    void pingTextAndColours() {
        JList<Location> list = new JList<>();
        LocationListCellRenderer renderer = new LocationListCellRenderer(new Icon[]{ImageUtils.getIcon("/image/flag/hk.png")});
        // Each row is ping, expected text, expected colour: 0 means still pinging, -1 is a red
        // timeout, 500 is still green, and 600 turns orange.
        Object[][] cases = {{0L, "Pinging", null}, {-1L, "timeout", Color.RED}, {120L, "120ms", Color.GREEN}, {500L, "500ms", Color.GREEN}, {600L, "600ms", Color.ORANGE}};
        for (Object[] c : cases) {
            Location location = new Location(1, 1, "香港 01");
            location.setTcPing((long) c[0]);
            JPanel row = (JPanel) renderer.getListCellRendererComponent(list, location, 0, false, false);
            // The ping label is the second child of the row's second panel; this layout is part of
            // what the test checks.
            JLabel ping = (JLabel) ((JPanel) row.getComponent(1)).getComponent(1);
            assertEquals(c[1], ping.getText());
            if (c[2] != null) {
                assertEquals(c[2], ping.getForeground());
            }
        }
        // A selected row whose name starts with "体验" must have a green name without an icon and
        // the selection background (184, 207, 229).
        JPanel trial = (JPanel) renderer.getListCellRendererComponent(list, new Location(2, 3, "体验 中国"), 1, true, false);
        JLabel name = (JLabel) trial.getComponent(0);
        assertEquals(new Color(0, 200, 0), name.getForeground());
        assertNull(name.getIcon());
        assertEquals(new Color(184, 207, 229), trial.getBackground());
    }

    @Test
    void fileFilter(@TempDir Path dir) {
        Filter filter = new Filter(new String[]{".txt", ".log"});
        // Directories are always accepted; a file is accepted by its last suffix only, so
        // "a.txt.bak" is refused.
        assertTrue(filter.accept(dir.toFile()));
        assertTrue(filter.accept(new File(dir.toFile(), "a.log")));
        assertFalse(filter.accept(new File(dir.toFile(), "a.txt.bak")));
        assertEquals("Txt log Files( *.txt *.log)", filter.getDescription());
    }

    @Test
    void platformNames() {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        PlatformDetection platform = new PlatformDetection();
        try {
            // os.name and os.arch are JVM-wide, so they are restored in finally. One
            // PlatformDetection is reused, which means it must read the properties on every call.
            String[][] systems = {{"Windows 10", "windows", "0"}, {"Mac OS X", "darwin", "1"}, {"Linux", "linux", "2"}};
            for (String[] s : systems) {
                System.setProperty("os.name", s[0]);
                assertEquals(s[1], platform.getOs());
                assertEquals(Integer.parseInt(s[2]), OSUtil.getOsType());
            }
            // For example, x86_64 and amd64 both map to "amd64", and aarch64 maps to "arm64".
            String[][] arches = {{"x86_64", "amd64"}, {"amd64", "amd64"}, {"aarch64", "arm64"}, {"i386", "386"}, {"arm", "arm"}};
            for (String[] a : arches) {
                System.setProperty("os.arch", a[0]);
                assertEquals(a[1], platform.getArch());
            }
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void serviceDownGivesFailureValues() {
        // Waits for the address lookup before swapping Define.server, so the swap is made after
        // that lookup has run.
        waitFor(() -> Define.ipGot);
        String server = Define.server;
        Define.server = "http://home.site-a.example:1/";
        // Against an unreachable port, each call must return its failure value instead of
        // throwing: null, -1, false, or {-1, false} for query.
        try {
            assertNull(HttpService.needUpdate());
            assertNull(HttpService.getMessageContent());
            assertNull(HttpService.login("alice_1", "secret12"));
            assertEquals(-1, HttpService.register("alice_1", "secret12", "a@mail.example"));
            assertEquals(-1, HttpService.forgetPassword(Map.of("username", "alice_1")));
            assertNull(HttpService.getLocations());
            assertNull(HttpService.getSignInInfo());
            assertEquals(-1, HttpService.signIn());
            assertEquals(-1, HttpService.getVpnInfoNew(1)[0]);
            assertFalse(HttpService.logout());
            assertNull(HttpService.getPayTypes());
            assertNull(HttpService.pay(1));
            assertArrayEquals(new Object[]{-1, false}, HttpService.query("1"));
        } finally {
            Define.server = server;
        }
    }

    @Test
    void missingOrEmptyDataFileReadsAsNothing(@TempDir Path dir) throws IOException {
        // A missing file, an empty file and a directory all read as null.
        assertNull(DataUtil.loadDataFromFile(dir.resolve("data.json").toString()));
        assertNull(DataUtil.loadDataFromFile(Files.createFile(dir.resolve("empty.json")).toString()));
        assertNull(DataUtil.loadDataFromFile(dir.toString()));
    }

    static String error(JDialog dialog, JLabel errorMessage, String button, String... texts) {
        // The label is hidden first, so waitFor sees only the message from this click.
        onEdt(() -> errorMessage.setVisible(false));
        fill(dialog, texts);
        click(button(dialog, button));
        return waitFor(() -> errorMessage.isVisible() ? errorMessage.getText() : null);
    }

    @Test
    void passwordResetErrors() {
        // Registering through HttpService returns 0 on success, which gives the dialog an existing
        // user.
        assertEquals(0, HttpService.register("carol_1", "secret12", "carol@mail.example"));
        onEdt(() -> new ChangePwdDialog(new JFrame(), ""));
        ChangePwdDialog dialog = window(ChangePwdDialog.class);
        JLabel label = dialog.errorMessage;
        // The confirm checks run in this order: format, password match, a four-digit code (so
        // "123" fails), the code itself, and then whether the user exists.
        assertEquals("用户名或密码格式错误", error(dialog, label, "确认", "carol_1", "short", "short", "1234"));
        assertEquals("密码不一致", error(dialog, label, "确认", "carol_1", "secret34", "secret56", "1234"));
        assertEquals("验证码格式错误", error(dialog, label, "确认", "carol_1", "secret34", "secret34", "123"));
        assertEquals("验证码错误", error(dialog, label, "确认", "carol_1", "secret34", "secret34", "0000"));
        assertEquals("用户不存在", error(dialog, label, "确认", "nobody_1", "secret34", "secret34", "1234"));
        // Requesting a code checks the username-or-email format before the service reports an
        // unknown address.
        assertEquals("用户名或邮箱格式错误，现只支持通用邮箱", error(dialog, label, "获取验证码", "no"));
        assertEquals("用户不存在", error(dialog, label, "获取验证码", "nobody@mail.example"));
        click(button(dialog, "返回"));
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    void registerErrors() {
        assertEquals(0, HttpService.register("dave_1", "secret12", "dave@mail.example"));
        onEdt(() -> new RegisterDialog(new JFrame()));
        RegisterDialog dialog = window(RegisterDialog.class);
        JLabel label = dialog.errorMessage;
        // Registering checks username format, then password match, then email format; only a valid
        // form reaches the service, which refuses the existing "dave_1".
        assertEquals("用户名或密码格式错误", error(dialog, label, "注册", "d", "dave2@mail.example", "secret12", "secret12"));
        assertEquals("密码不一致", error(dialog, label, "注册", "dave_2", "dave2@mail.example", "secret12", "secret13"));
        assertEquals("邮箱格式错误，现只支持通用邮箱", error(dialog, label, "注册", "dave_2", "dave2@mail", "secret12", "secret12"));
        assertEquals("用户名已存在", error(dialog, label, "注册", "dave_1", "dave2@mail.example", "secret12", "secret12"));
        click(button(dialog, "返回"));
        waitFor(() -> !dialog.isShowing());
    }
}
