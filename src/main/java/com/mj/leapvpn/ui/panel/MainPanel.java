/*
 * Builds the main tab, which shows the chosen location, a connect toggle, the VIP expiry, a mobile
 * download link and a daily sign-in button, and owns the connect and disconnect logic. Its widgets
 * and timer sit in static fields, so the static reload, refreshUser and vpnChanged work on
 * whichever panel was built last, and the constructor must run before any of them. Global state
 * lives in Define: connected, currentLocation, user and the pac flag. vpnChanged either stops the
 * running Call or checks VIP status and the location, asks the server for connection data and
 * hands it to Call.start. A background thread sleeps until the VIP expiry and then disconnects;
 * each reload replaces that thread.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.components.MJRButton;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.model.VpnInfo;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.dialog.VipOvertimeDialog;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements MouseListener, MouseMotionListener {
    public static JLabel currentLocationLabel;
    public static MJRButton connectButton;
    public static JButton signInButton;
    public static JLabel vipOvertimeLabel;

    /**
     * Timer thread that disconnects at VIP expiry; only the latest one is kept here, so reload can
     * interrupt it.
     */
    public static Thread waitThread;

    public MainPanel() {
        super();

        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

        currentLocationLabel = new JLabel("当前选择的节点: " + Define.currentLocation);
        add(currentLocationLabel);
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        connectButton = new MJRButton("一键连接", Color.lightGray, Color.ORANGE, new Color(180, 192, 192), Color.darkGray, new Color(245, 200, 0), new Color(255, 220, 0));
        connectButton.setIcon(ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/连接.png")), 30, 30));
        connectButton.setPreferredSize(new Dimension(200, 200));
        connectButton.addMouseListener(this);
        add(connectButton);
        br = new JLabel();
        br.setPreferredSize(new Dimension(330, 10));
        add(br);

        // The VIP value is read as epoch milliseconds, and Define.user must be non-null here.
        vipOvertimeLabel = new JLabel("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Define.user.getVip())));
        add(vipOvertimeLabel);

        JLabel label = new JLabel("手机版下载地址(点击复制): ");
        add(label);
        JButton androidUrl = new JButton();
        androidUrl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Utils.setClipboardString(androidUrl.getText());
            }
        });
        add(androidUrl);
        // The link is fetched off the event thread; on null an error dialog shows and the button
        // keeps empty text.
        new Thread(() -> {
            String s = HttpService.getAndroidUrl();
            if (s == null)
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
            else
                androidUrl.setText(s);
        }).start();

        signInButton = new JButton("每日签到");
        // The reward text is appended to the button label once it arrives; a failed request leaves
        // the plain label.
        new Thread(() -> {
            String signInInfo = HttpService.getSignInInfo();
            if (signInInfo != null)
                signInButton.setText(signInButton.getText() + "(增加时长" + signInInfo + ")");
            else
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
        }).start();
        signInButton.addActionListener(e -> {
            if (signInButton.isEnabled()) {
                // The button stays disabled while the request runs, so repeated clicks cannot send
                // a second sign-in; it is enabled again before any result is shown.
                signInButton.setEnabled(false);
                new Thread(() -> {
                    int errno = HttpService.signIn();
                    signInButton.setEnabled(true);
                    // Result codes: 0 is success, 1 is not logged in, 2 means already signed in
                    // today and offers VIP, and any other value is reported as a connection
                    // failure.
                    switch (errno) {
                        case 0:
                            // The user is fetched again first, because both reloads read the new
                            // expiry from Define.user and MainPanel.reload restarts the timer with
                            // it.
                            refreshUser();
                            MainPanel.reload();
                            MinePanel.reload();
                            JOptionPane.showMessageDialog(null, "签到成功", "签到成功", JOptionPane.INFORMATION_MESSAGE);
                            break;
                        case 1:
                            JOptionPane.showMessageDialog(null, "未登录", "错误", JOptionPane.ERROR_MESSAGE);
                            break;
                        case 2:
                            new VipOvertimeDialog(MainFrame.instance, "已签到，是否购买Vip", "今日已签到，请明天再来或购买Vip");
                            break;
                        default:
                            JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
                    }
                }).start();
            }
        });
        add(signInButton);

        // Auto-connect at startup needs a stored location whose id is not 0;
        // Define.currentLocation must be non-null. It runs on the thread that builds the panel.
        if (Define.autoConnect && Define.currentLocation.getLocationId() != 0)
            MainPanel.vpnChanged();
        // A non-VIP user without auto-connect sees the VIP dialog right away.
        if (Utils.isVip()) {
            waitThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeps for the time left until expiry, for example 60000 ms when the VIP
                        // ends one minute from now.
                        Thread.sleep(Define.user.getVip() - System.currentTimeMillis());
                    }
                    catch (InterruptedException e) {
                        // Sets the interrupt flag again, since catching the exception clears it,
                        // so the check below skips the disconnect for a timer cancelled by reload.
                        interrupt();
                    }
                    // Disconnects only if still connected when the VIP ends and the timer was not
                    // cancelled.
                    if (Define.connected && !isInterrupted()) {
                        MainPanel.vpnChanged();
                        new VipOvertimeDialog(MainFrame.instance);
                    }
                }
            };
            waitThread.start();
        } else if (!Define.autoConnect)
            new VipOvertimeDialog(MainFrame.instance);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The connection is changed off the event thread, so the window stays responsive while
        // the service answers.
        new Thread(MainPanel::vpnChanged).start();
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Hover color follows the connection state: the darker yellow when connected, grey-blue
        // when not.
        connectButton.setBackground(Define.connected ? new Color(245, 200, 0) : new Color(180, 192, 192));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Leaving the button restores the plain color for the current state.
        connectButton.setBackground(Define.connected ? Color.ORANGE : Color.LIGHT_GRAY);
    }

    /**
     * Refreshes both labels from Define, then cancels the old expiry timer and starts one for the
     * current expiry, so a longer VIP after sign-in is not cut short by the old timer.
     */
    public static void reload() {
        currentLocationLabel.setText("当前选择的节点: " + Define.currentLocation);
        vipOvertimeLabel.setText("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Define.user.getVip())));
        if (waitThread != null)
            waitThread.interrupt();
        if (Utils.isVip()) {
            waitThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(Define.user.getVip() - System.currentTimeMillis());
                    }
                    catch (InterruptedException e) {
                        interrupt();
                    }
                    if (Define.connected && !isInterrupted()) {
                        vpnChanged();
                        new VipOvertimeDialog(MainFrame.instance);
                    }
                }
            };
            waitThread.start();
        }
    }

    /**
     * Logs in again with the stored username and password; a failed login keeps the user as it was.
     */
    public static void refreshUser() {
        User user = HttpService.login(Define.user.getUsername(), Define.user.getPassword());
        if (user != null)
            Define.user = user;
    }

    /**
     * When connected it stops Call and resets the button. Otherwise it needs VIP and a location id
     * above 0, refreshes the user, asks the server for connection data and starts Call on code 0.
     * Other codes show the matching dialog.
     */
    public static void vpnChanged() {
        if (Define.connected) {
            // Clears the button's select flag so it shows as not connected.
            connectButton.select = false;
            Call.stop();
            connectButton.setText("一键连接");
            connectButton.setIcon(ImageUtils.resizeImage(ImageUtils.getIcon("/image/连接.png"), 30, 30));
        }
        else {
            if (Utils.isVip()) {
                // Id 0 marks no location chosen, as set by the ClassCastException handler below.
                if (Define.currentLocation.getLocationId() > 0) {
                    // A failed login is reported by the request below.
                    refreshUser();
                    // Element 0 is the integer result code and element 1 the payload. For location
                    // types 1 to 3 the payload is cast to String.
                    Object[] errnoAndVpnInfo = HttpService.getVpnInfoNew(Define.currentLocation.getLocationId());
                    switch ((int) errnoAndVpnInfo[0]) {
                        case 0:
                            try {
                                // The location type chooses the handling. An unknown type shows a
                                // dialog and returns before the button switches to the connected
                                // state.
                                switch (Define.currentLocation.getLocationType()) {
                                    case 0:
                                        VpnInfo vpnInfo = (VpnInfo) errnoAndVpnInfo[1];
                                        break;

                                    case 1:
                                    case 2:
                                    case 3:
                                        // The second argument is the opposite of the PAC setting,
                                        // so PAC mode passes false.
                                        Call.start((String) errnoAndVpnInfo[1], !Define.pac);
                                        break;
                                    default:
                                        JOptionPane.showMessageDialog(null, "未知节点", "无法连接", JOptionPane.ERROR_MESSAGE);
                                        return;
                                }
                                connectButton.select = true;
                                connectButton.setText("断开连接");
                                connectButton.setIcon(ImageUtils.resizeImage(ImageUtils.getIcon("/image/对.png"), 30, 30));
                            }
                            catch (ClassCastException e) {
                                Define.currentLocation = new Location(0, 0, "未选择");
                                DataUtil.save();
                                MainPanel.reload();
                            }
                            break;
                        // Codes 1 to 4 are: not logged in, VIP expired, node unavailable, and
                        // VIP-only line. Any other code is a connection failure.
                        case 1:
                            JOptionPane.showMessageDialog(null, "未登录", "无法连接", JOptionPane.ERROR_MESSAGE);
                            break;
                        case 2:
                            new VipOvertimeDialog(MainFrame.instance);
                            break;
                        case 3:
                            JOptionPane.showMessageDialog(null, "暂时无法连接该节点，试试其他节点", "无法连接", JOptionPane.ERROR_MESSAGE);
                            break;
                        case 4:
                            new VipOvertimeDialog(MainFrame.instance, "Vip线路", "这是Vip专享线路，是否购买Vip？");
                            break;
                        default:
                            JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
                    }
                }
                else
                    JOptionPane.showMessageDialog(null, "请选择一个节点", "选择节点", JOptionPane.ERROR_MESSAGE);
            } else
                new VipOvertimeDialog(MainFrame.instance);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {

    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }
}
