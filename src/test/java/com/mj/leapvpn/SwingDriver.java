/*
 * Gives UI tests one shared setup and a set of helpers. start() clears saved state, copies
 * System.out into a buffer and starts StandInService, once per JVM. The lookup helpers walk the
 * live window tree, and the action helpers change components on the event thread. waitFor retries
 * a check for up to 30 seconds, flushing the event queue between tries, and most lookups are built
 * on it. blockExit lets a test continue past code that calls System.exit.
 */
package com.mj.leapvpn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import standin.StandInService;

/**
 * Starts the stand-in service in this JVM with a fresh working folder, keeps what reaches the
 * console, and works the windows as a user does.
 */
final class SwingDriver {
    /**
     * Read once when the class loads, so later changes to user.dir are not seen.
     */
    static final File workDir = new File(System.getProperty("user.dir"));
    /**
     * Guarded by its own monitor because output arrives from many threads.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Read and set only inside the synchronized start().
     */
    private static boolean started;

    /**
     * Runs before anything loads Define, whose start-up looks for the service.
     */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            // Removing data.json and the runtime folder makes every JVM start from nothing.
            Files.deleteIfExists(new File(workDir, "data.json").toPath());
            File runtime = new File(workDir, "runtime");
            if (runtime.exists()) {
                try (var files = Files.walk(runtime.toPath())) {
                    // Reverse order deletes files before their folders, since File.delete fails on
                    // a folder that is not empty.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            // The real stream is captured before it is replaced, so the copy writes to it rather
            // than back to itself.
            PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    // Single bytes go through the array write, so both targets and the lock are
                    // handled in one place.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    synchronized (console) {
                        console.write(b, off, len);
                    }
                }
            }, true));
            // Runs after the console is replaced, so the service's own output is captured too.
            StandInService.start(false);
        } catch (IOException e) {
            // Setup I/O failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    static String console() {
        synchronized (console) {
            // Returns everything printed since start(), as one string.
            return console.toString(StandardCharsets.UTF_8);
        }
    }

    static String dataFile() {
        try {
            return Files.readString(new File(workDir, "data.json").toPath());
        } catch (IOException e) {
            // A missing or unreadable file reads as "", so tests can use contains() without
            // handling errors.
            return "";
        }
    }

    /**
     * Turns System.exit into a SecurityException until allowExit(); the flag tells that one was
     * tried.
     */
    static AtomicBoolean blockExit() {
        AtomicBoolean exited = new AtomicBoolean();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is set before throwing, so the test sees the attempt even if the caller
                // catches the exception.
                exited.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        return exited;
    }

    static void allowExit() {
        // Removing the manager lets System.exit end the JVM again.
        System.setSecurityManager(null);
    }

    static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            // Accepts any non-null value except Boolean.FALSE, so a check can return either a
            // found component or a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Each try waits 50 ms and then for an empty task to run, so events queued earlier,
            // such as clicks, are handled before the next check.
            onEdt(() -> { });
        }
        throw new AssertionError("timed out");
    }

    static void onEdt(Runnable runnable) {
        try {
            Thread.sleep(50);
            // Blocks until the runnable has run. Any exception is wrapped in AssertionError so it
            // fails the test.
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for a dialog whose message holds text, and answers it with value: an option's text, or
     * JOptionPane's YES_OPTION, NO_OPTION or OK_OPTION.
     */
    static void answer(String text, Object value) {
        // String.valueOf also matches messages that are not strings.
        JOptionPane pane = waitFor(() -> showing(JOptionPane.class).stream()
                .filter(p -> String.valueOf(p.getMessage()).contains(text)).findFirst().orElse(null));
        // Setting the value closes the pane's dialog and makes its show call return that value.
        onEdt(() -> pane.setValue(value));
    }

    static <T extends Component> List<T> showing(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Only showing windows are searched, since disposed ones can remain in
            // Window.getWindows.
            if (window.isShowing()) {
                found.addAll(all(window, type));
            }
        }
        return found;
    }

    static <T extends Window> T window(Class<T> type) {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Returns the first showing window of the type, in the order Window.getWindows
                // lists them.
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            return null;
        });
    }

    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, with the root before its children and the children in component order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Types the texts into the text and password fields under root, in order.
     */
    static void fill(Component root, String... texts) {
        // JPasswordField extends JTextField, so password fields are included. For RegisterDialog
        // the order is username, email, password, password again.
        List<JTextField> fields = all(root, JTextField.class);
        onEdt(() -> {
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
        });
    }

    static AbstractButton button(Component root, String text) {
        return waitFor(() -> all(root, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().contains(text)).findFirst().orElse(null));
    }

    /**
     * Presses, releases and clicks the left button on the component, later on the event thread,
     * so a modal dialog that it opens does not hold up the test.
     */
    static void click(Component component) {
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // Only the press carries BUTTON1_DOWN_MASK, because the button is held down only
                // during the press.
                int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
                // Point (2, 2) inside the component with a click count of 1. dispatchEvent calls
                // listeners such as RegisterDialog's mouseClicked directly.
                component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), modifiers, 2, 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }
}
