/*
 * Builds a password reset form for a username or email, a new password entered twice and a
 * 4-character verification code. The code button asks the server to email a code and, when that
 * succeeds, keeps itself disabled through a 60-second countdown. The confirm button checks the
 * input locally and then sends the reset through HttpService.forgetPassword, showing each server
 * result in the shared error label. The owner frame is disabled while the dialog is open, and the
 * back button, the window close and a successful reset all leave through close(), which enables it
 * again.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.Colors;
import com.mj.components.MJButton;
import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.FontUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class ChangePwdDialog extends JDialog {
    /**
     * Kept so that close() can enable the frame that the constructor disabled.
     */
    public JFrame owner;
    /**
     * One label serves every validation and server error, and it stays hidden until
     * showErrorMessage fills it.
     */
    public JLabel errorMessage;
    public MJButton confirmButton;

    public ChangePwdDialog(JFrame owner, String email) {
        super(owner);
        this.owner = owner;
        setSize(350, 550);
        // Disabling the owner makes the dialog act as modal, and close() undoes this.
        owner.setEnabled(false);
        setResizable(false);
        setTitle("忘记/修改密码");
        setVisible(true);
        setLocation(Utils.getCenterPoint(this.getSize()));
        // The fields and buttons are each 250 wide, and two of them plus gaps need 530 pixels. In
        // a 350-wide dialog the centred flow layout therefore puts one per row, in the order they
        // are added.
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
        // This second placement replaces the previous one and centres the dialog on the screen; on
        // a 1920×1080 screen it gives ((1920−350)/2, (1080−550)/2) = (785, 265).
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - this.getWidth()) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - this.getHeight()) / 2);
        JLabel title = new JLabel("忘记/修改密码", SwingConstants.CENTER);
        title.setFont(FontUtil.getDefaultFont());
        title.setPreferredSize(new Dimension(300, 40));
        add(title);
        MJTextField usernameField = new MJTextField();
        usernameField.setPlaceholder("请输入用户名或邮箱");
        usernameField.setPreferredSize(new Dimension(250, 40));
        usernameField.setText(email);
        add(usernameField);
        MJPasswordField passwordField = new MJPasswordField();
        passwordField.setPlaceholder("请输入密码");
        passwordField.setPreferredSize(new Dimension(250, 40));
        add(passwordField);
        MJPasswordField passwordAgainField = new MJPasswordField();
        passwordAgainField.setPlaceholder("请再次输入密码");
        passwordAgainField.setPreferredSize(new Dimension(250, 40));
        add(passwordAgainField);
        MJTextField codeField = new MJTextField();
        codeField.setPlaceholder("请输入验证码");
        codeField.setPreferredSize(new Dimension(250, 40));
        add(codeField);
        confirmButton = new MJButton("确认", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        confirmButton.setPreferredSize(new Dimension(250, 40));
        add(confirmButton);
        MJButton codeButton = new MJButton("获取验证码", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        codeButton.setPreferredSize(new Dimension(250, 40));
        add(codeButton);
        MJButton backButton = new MJButton("返回", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        backButton.setPreferredSize(new Dimension(250, 40));
        add(backButton);
        errorMessage = new JLabel();
        errorMessage.setPreferredSize(new Dimension(250, 40));
        errorMessage.setForeground(Colors.RED);
        errorMessage.setVisible(false);
        add(errorMessage);
        setVisible(true);
        confirmButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // While a request or the countdown holds a button disabled, its click handler does
                // nothing, so further clicks are ignored.
                if (confirmButton.isEnabled()) {
                    confirmButton.setEnabled(false);
                    String username = usernameField.getText();
                    String password = passwordField.getText();
                    String passwordAgain = passwordAgainField.getText();
                    String code = codeField.getText();
                    // The checks run in a fixed order: password format, then whether both entries
                    // match, then code length. Only the first failure is reported. The username is
                    // sent without being checked here.
                    if (Utils.check(password)) {
                        if (password.equals(passwordAgain)) {
                            // The code must be exactly 4 characters, so "123" and "12345" both
                            // stop here.
                            if (code.length() == 4) {
                                errorMessage.setVisible(false);
                                Map<String, String> map = new HashMap<>();
                                map.put("username", username);
                                map.put("password", password);
                                map.put("code", code);
                                // The server call runs on its own thread so that the dialog keeps
                                // responding while it waits.
                                new Thread(() -> {
                                    int errno = HttpService.forgetPassword(map);
                                    // errno 0 means the reset succeeded, 1 means bad data format,
                                    // 2 means an unknown user and 3 means a wrong code. Any other
                                    // value, including an unexpected one, is reported as an
                                    // unreadable response.
                                    switch (errno) {
                                        case 0:
                                            // When a user is held in Define.user, its stored
                                            // password is replaced and saved on another thread
                                            // through DataUtil.save, so the kept credentials match
                                            // the server.
                                            if (Define.user != null) {
                                                Define.user.setPassword(password);
                                                new Thread(DataUtil::save).start();
                                            }
                                            JOptionPane.showMessageDialog(null, "修改密码已成功", "修改成功", JOptionPane.INFORMATION_MESSAGE);
                                            ChangePwdDialog.this.close();
                                            break;
                                        case 1:
                                            showErrorMessage("数据格式有误");
                                            break;
                                        case 2:
                                            showErrorMessage("用户不存在");
                                            break;
                                        case 3:
                                            showErrorMessage("验证码错误");
                                            break;
                                        default:
                                            showErrorMessage("无法解析返回数据");
                                            break;
                                    }
                                }).start();
                            } else {
                                showErrorMessage("验证码格式错误");
                            }
                        } else {
                            showErrorMessage("密码不一致");
                        }
                    } else {
                        showErrorMessage("用户名或密码格式错误");
                    }
                    // The button is enabled again as soon as validation ends or the request thread
                    // has started, without waiting for the server reply.
                    confirmButton.setEnabled(true);
                }
            }
        });
        codeButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (codeButton.isEnabled()) {
                    codeButton.setEnabled(false);
                    String username = usernameField.getText();
                    // A name passes if it is a valid username or a valid email. It is rejected
                    // only when both checks fail.
                    if (!Utils.checkUsername(username) && !Utils.isEmail(username)) {
                        showErrorMessage("用户名或邮箱格式错误，现只支持通用邮箱");
                        // A local rejection enables the button straight away so that the user can
                        // correct the name and try again.
                        codeButton.setEnabled(true);
                    } else {
                        errorMessage.setVisible(false);
                        new Thread(() -> {
                            boolean success = false;
                            int errno = HttpService.forgetPasswordEmail(username);
                            // errno −1 means the server could not be reached, 0 means the code was
                            // sent, 1 means bad format and 2 means an unknown user. Any other
                            // value is reported as an unreadable response.
                            switch (errno) {
                                case -1:
                                    showErrorMessage("无法连接至服务器");
                                    break;
                                case 0:
                                    success = true;
                                    // The countdown thread shows 60 down to 1, one second apart,
                                    // and then restores the label and enables the button. This
                                    // takes about 60 seconds in total.
                                    new Thread(() -> {
                                        for (int i = 60; i > 0; --i) {
                                            codeButton.setText("请等待" + i + "秒后重新发送验证码");
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException interruptedException) {
                                                interruptedException.printStackTrace();
                                            }
                                        }

                                        codeButton.setText("获取验证码");
                                        codeButton.setEnabled(true);
                                    }).start();
                                    break;
                                case 1:
                                    showErrorMessage("数据格式有误");
                                    break;
                                case 2:
                                    showErrorMessage("用户不存在");
                                    break;
                                default:
                                    showErrorMessage("无法解析返回数据");
                            }

                            // Every outcome except success enables the button at once. After a
                            // success, only the countdown thread enables it.
                            if (!success) {
                                codeButton.setEnabled(true);
                            }

                        }).start();
                    }
                }
            }
        });
        backButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Going back sends nothing to the server and only closes the dialog.
                ChangePwdDialog.this.close();
            }
        });
        // The window listener calls close() instead, so the owner frame is always enabled again.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ChangePwdDialog.this.close();
            }
        });
    }

    /**
     * Called from the click handlers and from the request threads alike, it replaces any previous
     * message.
     */
    public void showErrorMessage(String message) {
        this.errorMessage.setText(message);
        this.errorMessage.setVisible(true);
    }

    /**
     * Disabling this dialog before enabling the owner and disposing keeps input from reaching it
     * while it is torn down.
     */
    private void close() {
        this.setEnabled(false);
        this.owner.setEnabled(true);
        this.dispose();
    }
}
