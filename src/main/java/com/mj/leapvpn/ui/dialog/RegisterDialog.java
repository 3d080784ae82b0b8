/*
 * Builds a fixed-size form with username, email, two password fields and two buttons, and checks
 * the input locally before calling HttpService.register on a new thread. While that call runs the
 * register button is disabled, and the click handler ignores clicks on a disabled button, so only
 * one request is in flight at a time. Each errno becomes a message in the hidden error label, or
 * on success a confirmation followed by close. The back button, the window's close box and success
 * all end in close(), which hands input back to the owner.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.Colors;
import com.mj.components.MJButton;
import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.util.FontUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Dialog for creating an account. Like ChangePwdDialog, the owner frame stays disabled until
 * close() runs.
 */
public class RegisterDialog extends JDialog {
    /**
     * Kept so close() can re-enable the owner.
     */
    public JFrame owner;
    public JLabel errorMessage;
    /**
     * A field rather than a local so that both the click handler and the worker thread can toggle
     * it.
     */
    public MJButton registerButton;

    public RegisterDialog(JFrame owner) {
        super(owner);
        this.owner = owner;
        setSize(350, 480);
        // Blocks input to the owner although the dialog is not modal. Every way out must reach
        // close(), or the owner stays disabled.
        owner.setEnabled(false);
        setResizable(false);
        setTitle("注册");
        // Centring uses the size set above, so setSize must stay before this line.
        setLocation(Utils.getCenterPoint(getSize()));
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
        JLabel title = new JLabel("注册", SwingConstants.CENTER);
        title.setFont(FontUtil.getDefaultFont());
        title.setPreferredSize(new Dimension(300, 40));
        add(title);
        MJTextField usernameField = new MJTextField();
        usernameField.setPlaceholder("请输入用户名");
        usernameField.setPreferredSize(new Dimension(250, 40));
        add(usernameField);
        MJTextField emailField = new MJTextField();
        emailField.setPlaceholder("请输入邮箱");
        emailField.setPreferredSize(new Dimension(250, 40));
        add(emailField);
        MJPasswordField passwordField = new MJPasswordField();
        passwordField.setPlaceholder("请输入密码");
        passwordField.setPreferredSize(new Dimension(250, 40));
        add(passwordField);
        MJPasswordField passwordAgainField = new MJPasswordField();
        passwordAgainField.setPlaceholder("请再次输入密码");
        passwordAgainField.setPreferredSize(new Dimension(250, 40));
        add(passwordAgainField);
        registerButton = new MJButton("注册", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        registerButton.setPreferredSize(new Dimension(250, 40));
        add(registerButton);
        MJButton backButton = new MJButton("返回", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        backButton.setPreferredSize(new Dimension(250, 40));
        add(backButton);
        errorMessage = new JLabel();
        errorMessage.setPreferredSize(new Dimension(250, 40));
        errorMessage.setForeground(Colors.RED);
        // Stays hidden until showErrorMessage first runs.
        errorMessage.setVisible(false);
        add(errorMessage);
        // The dialog is modeless, so this does not block and the listeners below are still
        // attached.
        setVisible(true);
        registerButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Mouse listeners still receive clicks on a disabled component, so this check
                // drops clicks while a request runs.
                if (registerButton.isEnabled()) {
                    String username = usernameField.getText();
                    String email = emailField.getText();
                    String password = passwordField.getText();
                    // The username must be 4 to 16 letters, digits or underscores, and the
                    // password 6 to 20 printable ASCII characters without spaces.
                    if (!Utils.check(username, password)) {
                        showErrorMessage("用户名或密码格式错误");
                    } else if (!password.equals(passwordAgainField.getText())) {
                        showErrorMessage("密码不一致");
                    } else if (!Utils.isEmail(email)) {
                        showErrorMessage("邮箱格式错误，现只支持通用邮箱");
                    } else {
                        errorMessage.setVisible(false);
                        // Disabled before the thread starts, so a second click cannot send a
                        // second request.
                        registerButton.setEnabled(false);
                        // The network call runs off the event thread so the window keeps
                        // repainting while it waits.
                        new Thread(() -> {
                            // -1 means no reply or an unreadable one, and 1 and 2 are rejections
                            // from the service. Any other value, such as 3, falls to the default
                            // message.
                            switch (HttpService.register(username, password, email)) {
                                case -1:
                                    showErrorMessage("无法连接至服务器");
                                    break;
                                case 0:
                                    // Blocks this worker thread until the message is dismissed, so
                                    // the dialog closes only afterwards.
                                    JOptionPane.showMessageDialog(null, "注册成功，请登录", "注册成功", JOptionPane.INFORMATION_MESSAGE);
                                    close();
                                    break;
                                case 1:
                                    showErrorMessage("数据格式有误");
                                    break;
                                case 2:
                                    showErrorMessage("用户名已存在");
                                    break;
                                default:
                                    showErrorMessage("无法解析返回数据");
                            }
                            // Runs after every branch, including after close() on success.
                            registerButton.setEnabled(true);
                        }).start();
                    }
                }
            }
        });
        backButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                close();
            }
        });
        // The close box does nothing by itself. The listener below sends it through close() so the
        // owner is re-enabled.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    public void showErrorMessage(String message) {
        errorMessage.setText(message);
        errorMessage.setVisible(true);
    }

    private void close() {
        // The owner is re-enabled before dispose, so focus can return to an enabled window.
        setEnabled(false);
        owner.setEnabled(true);
        dispose();
    }
}
