/*
 * Builds and shows the login window, then runs a staged login through login(): first a one-time
 * update check, then a one-time announcement, then the credential check that opens the main
 * window. The readUpdate and readMessage flags record which stages are done, and login() calls
 * itself after the update-decline and announcement stages so that the next call skips them. The
 * login button is disabled while login() runs, and both the click handler and the auto-login
 * thread test it before starting. A background thread started by the constructor fills in saved
 * credentials and, when asked, waits for Define.ipGot before logging in automatically.
 */
package com.mj.leapvpn.ui.frame;

import com.alibaba.fastjson.JSONObject;
import com.mj.components.Colors;
import com.mj.components.MJButton;
import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.RegisterDialog;
import com.mj.leapvpn.ui.dialog.UpdateDialog;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.FontUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class LoginFrame extends JFrame {

    /**
     * Hidden until showErrorMessage sets its text and shows it; a credential check that passes the
     * format test hides it again.
     */
    public JLabel errorMessage;
    /**
     * Ends up referring to the clickable agreement label, because the constructor reassigns it
     * after adding the plain text label before it.
     */
    public JLabel privacy;

    public MJTextField usernameField;
    public MJPasswordField passwordField;
    public MJButton loginButton;
    public MJButton registerButton;

    // 是否检查过更新
    public boolean readUpdate;
    // 是否检查过公告
    public boolean readMessage;

    /**
     * checkAutoLogin decides whether the saved password is filled in and an automatic login is
     * attempted; the saved username is filled in either way.
     */
    public LoginFrame(boolean checkAutoLogin) {
        // 设置窗口标题
        setTitle("飞跃VPN");

        // 设置窗口大小
        setSize(350, 400);

        // 设置窗口关闭操作
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // 禁止窗口缩放
        setResizable(false);

        // 设置左上角图标
        setIconImage(Define.icon.getImage());

        // 设置布局为流式布局，居中对齐
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 8));

        // 设置窗口在屏幕中央显示
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()) / 2);

        // 创建标题标签
        JLabel title = new JLabel("登录", SwingConstants.CENTER);
        title.setFont(FontUtil.getDefaultFont());
        title.setPreferredSize(new Dimension(300, 40));
        add(title);

        // 创建用户名输入框
        usernameField = new MJTextField();
        usernameField.setPlaceholder("请输入用户名");
        usernameField.setPreferredSize(new Dimension(250, 40));
        add(usernameField);

        // 创建密码输入框
        passwordField = new MJPasswordField();
        passwordField.setPlaceholder("请输入密码");
        passwordField.setPreferredSize(new Dimension(250, 40));
        add(passwordField);

        // 创建登录按钮
        loginButton = new MJButton("登录", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        loginButton.setPreferredSize(new Dimension(250, 40));
        add(loginButton);

        // 创建注册按钮
        registerButton = new MJButton("注册", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        registerButton.setPreferredSize(new Dimension(250, 40));
        add(registerButton);

        // 创建错误提示标签
        errorMessage = new JLabel();
        errorMessage.setPreferredSize(new Dimension(250, 40));
        errorMessage.setForeground(Colors.RED);
        errorMessage.setVisible(false);
        add(errorMessage);

        // A zero-height label 300 pixels wide cannot share a row in the 350-pixel frame, so
        // FlowLayout starts a new row for the next link.
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 0));
        add(br);

        JLabel forgetPwd = new JLabel("忘记密码");
        forgetPwd.setCursor(new Cursor(Cursor.HAND_CURSOR));
        forgetPwd.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);

                // Opens the password change dialog owned by this frame, passing an empty string as
                // the second argument.
                new ChangePwdDialog(LoginFrame.this, "");
            }

            // Hovering turns the link blue and leaving restores black; the agreement link below
            // uses the same pattern.
            @Override
            public void mouseEntered(MouseEvent e) {
                forgetPwd.setForeground(Color.BLUE);
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                forgetPwd.setForeground(Color.BLACK);
                super.mouseExited(e);
            }
        });
        add(forgetPwd);

        br = new JLabel();
        br.setPreferredSize(new Dimension(300, 0));
        add(br);

        // 创建隐私政策标签
        privacy = new JLabel("登录即代表同意");
        add(privacy);

        privacy = new JLabel("用户协议");
        privacy.setCursor(new Cursor(Cursor.HAND_CURSOR));
        privacy.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // Shows the privacy policy and disclaimer text in an information dialog with no
                // parent window.
                JOptionPane.showMessageDialog(null,
                        "        ◆ 隐私政策\n"
                        + "        我们将保护您的隐私，隐藏真实IP地址，不保存任何日志，使用加密技术传输您的流量，让您实现真正的匿名访问。\n"
                        + "        ◆ 免责声明\n"
                        + "        使用本软件的同时，请严格遵守您所在国家、地区的法律法规。\n"
                        + "        我们的软件仅供科研,学习,教育,等一切合法目的使用。\n"
                        + "        严禁一切违反您所在国家、地区及服务器所在国法律的行为。\n"
                        + "        使用本软件将被视为对本声明全部内容的认可。",
                        "用户协议", JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                privacy.setForeground(Color.BLUE);
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                privacy.setForeground(Color.BLACK);
                super.mouseExited(e);
            }
        });
        add(privacy);

        // 显示窗口
        setVisible(true);

        // 为登录按钮添加点击事件
        loginButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // login() keeps the button disabled for its whole run, so this check ignores
                // clicks that arrive while a login is in progress.
                if (loginButton.isEnabled()) {
                    login();
                }
            }
        });

        // 为注册按钮添加点击事件
        registerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                new RegisterDialog(LoginFrame.this);
            }
        });

        // Filling the fields and starting auto-login run on a separate thread, so the constructor
        // returns with the window already visible.
        new Thread(() -> {
            // 如果保存的用户名不为空，则填充用户名到输入框
            if (Define.username != null) {
                usernameField.setText(Define.username);
            }

            // 检查是否需要自动登录
            if (checkAutoLogin) {
                // 如果密码不为空，则填充密码到输入框
                if (Define.password != null) {
                    passwordField.setText(Define.password);
                }

                // 如果自动登录开启且用户名、密码不为空，则自动登录
                if (Define.autoLogin && Define.username != null && Define.password != null) {
                    if (loginButton.isEnabled()) {
                        // login() refuses to proceed until Define.ipGot is set, so this thread
                        // loops until it is, calling sleep(0) on each pass.
                        new Thread(() -> {
                            while (!Define.ipGot) {
                                try {
                                    Thread.sleep(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A login that the user started meanwhile is not run a second time.
                            if (loginButton.isEnabled())
                                login();
                        }).start();
                    }
                }
            }
        }).start();
    }

    /**
     * Used by login() for every failure in the credential stage; the label keeps its last text
     * until the next call.
     */
    public void showErrorMessage(String message) {
        // 设置错误提示标签的文本内容为传入的消息
        errorMessage.setText(message);
        // 设置错误提示标签可见
        errorMessage.setVisible(true);
    }

    public void login() {
        // Disabling first makes the click handler and the auto-login thread skip a second start;
        // every path that returns or recurses sets it enabled again first.
        loginButton.setEnabled(false);
        // 如果未读取更新信息
        if (!readUpdate) {
            // Without the detected IP the update check is not attempted; the user is told to wait,
            // and readUpdate stays false so a later click retries.
            if (!Define.ipGot) {
                // 显示提示信息
                JOptionPane.showMessageDialog(null, "初始化可能较久，请耐心等待", "初始化中", JOptionPane.INFORMATION_MESSAGE);
                loginButton.setEnabled(true);
                return;
            }
            JSONObject json = HttpService.needUpdate(); // 检查是否需要更新
            readUpdate = true;
            // A null reply clears readUpdate so the next call retries the check; this call still
            // goes on to the announcement and credential stages.
            if (json == null) {
                readUpdate = false;
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE); // 显示错误信息
            } else {
                // A reply without a "force" key offers no update, and the stage is simply marked
                // done.
                if (json.containsKey("force")) {
                    // When force is true, declining ends the process through System.exit(0);
                    // accepting disposes this frame and opens UpdateDialog with the reply.
                    if (json.getBooleanValue("force")) {
                        // 弹出确认更新的对话框
                        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "发现新版本:\n版本:" + json.getString("version") + "\n更新内容:" + json.getString("description") + "\n必须更新后使用，取消将退出程序，是否更新？", "有新版本", JOptionPane.YES_NO_OPTION)) {
                            dispose();
                            new UpdateDialog(json);
                        } else {
                            System.exit(0);
                        }
                    } else {
                        // 弹出确认更新的对话框
                        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "发现新版本:\n版本:" + json.getString("version") + "\n更新内容:" + json.getString("description") + "\n是否更新？", "有新版本", JOptionPane.YES_NO_OPTION)) {
                            dispose();
                            new UpdateDialog(json);
                        } else {
                            // Declining an optional update re-enables the button and restarts
                            // login(); readUpdate is already true, so the recursive call goes
                            // straight to the announcement stage.
                            loginButton.setEnabled(true);
                            login();
                            return;
                        }
                    }
                }
            }
            loginButton.setEnabled(true);
        }
        // The announcement is fetched once per frame; a null reply shows an error and falls
        // through to the credential check with readMessage still false, so the next login fetches
        // it again.
        if (!readMessage) {
            String messageContent = HttpService.getMessageContent(); // 获取公告内容
            if (messageContent != null) {
                readMessage = true;
                // The text is skipped when it equals the announcement the user chose never to show
                // again, or when it is the literal "No message" reply.
                if (!messageContent.equals(Define.neverShowMessageDialog) && !messageContent.equals("No message")) {
                    // 每 20 个字符换行
                    StringBuilder sb = new StringBuilder();
                    int lineLength = 20;
                    // Example: 45 characters give 45 / 20 = 2 full lines, chars 0 to 20 and 20 to
                    // 40, each followed by a newline, then the tail from 45 - 45 % 20 = 40 to 45;
                    // a length of 40 leaves an empty tail after the final newline.
                    for (int i = 0; i < messageContent.length() / lineLength; i++) {
                        sb.append(messageContent, i * lineLength, (i + 1) * lineLength);
                        sb.append("\n");
                    }
                    sb.append(messageContent, messageContent.length() - messageContent.length() % lineLength, messageContent.length());
                    // 弹出消息对话框
                    Object[] options = {"不再显示", "确定"};
                    // Index 0 is the first option, "不再显示"; choosing it stores this text in
                    // Define.neverShowMessageDialog and calls DataUtil.save on a separate thread.
                    if (JOptionPane.showOptionDialog(null, sb, "公告", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0) {
                        Define.neverShowMessageDialog = messageContent;
                        new Thread(DataUtil::save).start();
                    }
                }
                // After a successful fetch, login() restarts with both flags set, so the recursive
                // call runs only the credential stage.
                loginButton.setEnabled(true);
                login();
                return;
            } else {
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE); // 显示错误信息
            }
            loginButton.setEnabled(true);
        }
        // 获取用户名和密码
        String username = usernameField.getText();
        String password = passwordField.getText();

        // 校验用户名和密码
        if (Utils.check(username, password)) {
            // 隐藏错误信息
            errorMessage.setVisible(false);
            // 执行登录操作
            Define.user = HttpService.login(username, password);
            // The server reply is stored in Define.user before it is checked: null means no
            // connection, and an empty username marks a rejected login, where userId 1 is reported
            // as a format error and any other id as wrong credentials.
            if (Define.user == null) {
                showErrorMessage("无法连接至服务器"); // 显示错误信息
            } else if (Utils.string(Define.user.getUsername()).isEmpty()) {
                if (Define.user.getUserId() == 1) {
                    showErrorMessage("用户名或密码格式错误"); // 显示错误信息
                } else {
                    showErrorMessage("用户名或密码错误"); // 显示错误信息
                }
            } else {
                // On success the data is saved on a separate thread and UIManager.mainFrame() is
                // called; this frame is not disposed here.
                new Thread(DataUtil::save).start();
                UIManager.mainFrame();
            }
        } else {
            // 显示错误信息
            showErrorMessage("用户名或密码格式错误");
        }
        // Reached on every credential-stage outcome, including success.
        loginButton.setEnabled(true);
    }
}
