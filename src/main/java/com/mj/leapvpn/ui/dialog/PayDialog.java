/*
 * Shows a payment window for one plan. A background thread asks HttpService.pay for an order,
 * stores the order number in the static payNo and draws the returned content as a 256×256 QR code
 * using ZXing. The paid button checks that order with HttpService.query. On success it closes the
 * window and refreshes the user panels on another thread. The labels, the button and payNo are
 * static, so every PayDialog instance shares them and a new dialog overwrites them. The owner
 * stays disabled until close() runs from the window close, a failed order or a confirmed payment.
 */
package com.mj.leapvpn.ui.dialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.panel.MainPanel;
import com.mj.leapvpn.ui.panel.MinePanel;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.coobird.thumbnailator.Thumbnails;

public class PayDialog extends JDialog {

    public JFrame owner;

    /**
     * Stays null until the pay thread receives an order, and the paid button checks this before
     * querying.
     */
    public static String payNo = null;
    public static JLabel payWithLabel;
    public static JLabel priceLabel;
    public static JLabel qrCodeLabel;
    public static JLabel alipayLabel;
    public static JLabel scanLabel;
    public static JLabel errorMessage;
    private static JButton paidButton;

    public PayDialog(JFrame owner, int payType, String price) {
        super(owner);
        this.owner = owner;
        setSize(500, 500);
        owner.setEnabled(false);
        setResizable(false);
        setTitle("请支付");
        setVisible(true);
        setLocation(Utils.getCenterPoint(this.getSize()));
        // With no layout manager, every component needs explicit bounds, which are set below.
        setLayout(null);
        payWithLabel = new JLabel("请用");
        this.add(payWithLabel);
        priceLabel = new JLabel("请支付" + price + "元");
        priceLabel.setBounds(130, 335, 330, 30);
        this.add(priceLabel);
        qrCodeLabel = new JLabel("                      请等待二维码出现");
        this.add(qrCodeLabel);
        alipayLabel = new JLabel();
        this.add(alipayLabel);
        scanLabel = new JLabel("扫描二维码支付");
        this.add(scanLabel);
        errorMessage = new JLabel();
        errorMessage.setForeground(Color.red);
        errorMessage.setVisible(false);
        this.add(errorMessage);
        paidButton = new JButton("我已付款");
        this.add(paidButton);
        //图片
        qrCodeLabel.setBounds(119, 67, 256, 256);
        try {
            // requireNonNull throws when the classpath image is missing. The catch below then
            // leaves the label without an icon.
            BufferedImage image = ImageIO.read(Objects.requireNonNull(getClass().getResource("/image/Alipay.jpg")));
            // Thumbnailator keeps the aspect ratio, so the image fits within 114×50, and the label
            // shows it in a 114×36 area.
            BufferedImage imageScaled = Thumbnails.of(image).size(114, 50).asBufferedImage();
            alipayLabel.setIcon(new ImageIcon(imageScaled));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        payWithLabel.setBounds(119, 20, 33, 15);
        alipayLabel.setBounds(153, 10, 114, 36);
        scanLabel.setBounds(274, 20, 95, 15);
        errorMessage.setBounds(135, 412, 130, 30);
        paidButton.setBounds(135, 382, 220, 30);

        //添加监听器事件
        paidButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (PayDialog.payNo != null) {
                    // Element 0 is the errno, and element 1 is the boolean paid flag, which is
                    // read only when errno is 0.
                    Object[] errnoAndResult = HttpService.query(PayDialog.payNo);
                    switch ((int) errnoAndResult[0]) {
                        case 0:
                            if ((boolean) errnoAndResult[1]) {
                                // The window closes first. The user data and both panels then
                                // reload on a separate thread while the success message is shown.
                                PayDialog.this.close();
                                new Thread(() -> {
                                    MainPanel.refreshUser();
                                    MainPanel.reload();
                                    MinePanel.reload();
                                }).start();
                                JOptionPane.showMessageDialog(null, "支付成功!", "支付成功", JOptionPane.INFORMATION_MESSAGE);

                            } else {
                                PayDialog.this.showErrorMessage("未支付!");
                            }
                            break;
                        case 1:
                            PayDialog.this.showErrorMessage("未登录!");
                            break;
                        case 2:
                            PayDialog.this.showErrorMessage("订单号错误!");
                            break;
                        // Every errno other than 0, 1 and 2 is reported as the server being
                        // unreachable.
                        default:
                            PayDialog.this.showErrorMessage("无法连接至服务器!");
                    }

                } else {
                    PayDialog.this.showErrorMessage("请等待加载!");
                }
            }
        });

        new Thread(() -> {
            // Creating the order runs off the event thread. A null result reports a failed
            // transaction and closes the window.
            String[] payResult = HttpService.pay(payType);
            if (payResult == null) {
                JOptionPane.showMessageDialog(null, "交易失败", "交易失败", JOptionPane.ERROR_MESSAGE);
                close();
                return;
            }
            // Element 0 is the order number used by the paid button, and element 1 is the content
            // to encode as a QR code.
            payNo = payResult[0];
            qrCodeLabel.setText("");
            Map<EncodeHintType, Object> hints = new Hashtable<>();
            // Error-correction level M lets the code still be read when part of it is damaged.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF8"); // 内容所使用编码，可以不写
            try {
                // The 256×256 matrix matches the label's bounds, so the code fills it exactly.
                qrCodeLabel.setIcon(new ImageIcon(ImageUtils.toBufferedImage(
                        new MultiFormatWriter().encode(payResult[1], BarcodeFormat.QR_CODE, 256, 256, hints))));
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }).start();
        // The window listener routes closing through close(), so the owner is enabled again.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                PayDialog.this.close();
            }
        });
    }

    private void showErrorMessage(String msg) {
        errorMessage.setText(msg);
        errorMessage.setVisible(true);

    }

    /**
     * Disables the dialog, enables the owner again and then disposes the window, as the other
     * dialogs do.
     */
    private void close() {
        this.setEnabled(false);
        owner.setEnabled(true);
        dispose();
    }
}
