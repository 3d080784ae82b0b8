/*
 * Holds start-up steps that must run before any window opens, such as look and feel, the
 * single-instance lock and the global font. Alongside them are stateless helpers that the dialogs
 * share for placement, files and input checks. The only state is the lock socket, which stays open
 * until the JVM exits.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.Define;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.plaf.FontUIResource;

public class Utils {
    /**
     * Held for the life of the program, so a second instance finds the port taken.
     */
    private static ServerSocket instanceLock;

    public static void setAndCheckEnv() {
        try {
            // A failure here only leaves the default look and feel in place.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Bound to loopback with a backlog of 1. A second copy fails to bind with an
            // IOException, shows the message and exits.
            instanceLock = new ServerSocket(Define.localPort, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "飞跃VPN已在运行", "飞跃VPN", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Makes the default font the font of every Swing component.
     */
    public static void initialization() {
        FontUIResource font = new FontUIResource(FontUtil.getDefaultFont());
        // Collections.list copies the keys first, so replacing values during the loop does not
        // disturb the enumeration.
        for (Object key : Collections.list(javax.swing.UIManager.getDefaults().keys())) {
            // Only font entries are replaced: Button.font takes the default font, while colour
            // entries are left alone.
            if (javax.swing.UIManager.get(key) instanceof FontUIResource) {
                javax.swing.UIManager.put(key, font);
            }
        }
    }

    /**
     * The top-left point that centres a window of this size on the screen.
     */
    public static Point getCenterPoint(Dimension size) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A 350x480 dialog on a 1920x1080 screen gets (785, 300). A window larger than the screen
        // gets negative coordinates.
        return new Point((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    public static void setClipboardString(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(dest)) {
            // dest is created or overwritten.
            input.transferTo(output);
        }
    }

    /**
     * A temporary file holding the resource of this name, copied out of the jar.
     */
    public static File getFile(String name) throws IOException {
        // name becomes the suffix, so "config.json" yields a temp file whose name starts with
        // leapvpn and ends with config.json.
        File file = File.createTempFile("leapvpn", name);
        // Removed when the JVM exits normally.
        file.deleteOnExit();
        // A missing resource throws NullPointerException naming it, after the empty temp file has
        // already been created.
        try (InputStream input = Objects.requireNonNull(Utils.class.getResourceAsStream("/" + name), name)) {
            // REPLACE_EXISTING is needed because createTempFile has already created the target
            // file.
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public static boolean check(String username, String password) {
        return checkUsername(username) && check(password);
    }

    /**
     * 6 to 20 printable ASCII characters, no spaces.
     */
    public static boolean check(String password) {
        // \x21 to \x7e excludes spaces and control characters. matches needs the whole string to
        // fit, so a 5- or 21-character password fails.
        return password != null && password.matches("[\\x21-\\x7e]{6,20}");
    }

    /**
     * 4 to 16 letters, digits or underscores.
     */
    public static boolean checkUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9_]{4,16}");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static String string(String s) {
        // Turns null into an empty string, so callers can call isEmpty() or compare the result
        // without a null check.
        return s == null ? "" : s;
    }

    public static boolean isVip() {
        // Reads Define.user, so a user must be set first. vip is an expiry in milliseconds, so 0
        // or any past time means not Vip.
        return Define.user.getVip() > System.currentTimeMillis();
    }
}
