/*
 * Shows the locations of one type in a single-selection list, fetched through
 * HttpService.getLocations(type) on the calling thread during construction. Only the first
 * successful fetch fills the list; after that, reload does nothing, and a failed fetch can be
 * retried by calling reload again. Clicking a row disconnects first if connected, then makes that
 * row's location current and saves it. setSelect selects the first row whose text equals the given
 * string and leaves the selection unchanged when nothing matches.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.LocationListCellRenderer;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class NodePanel extends JPanel {
    public JList<Location> locationList;
    public DefaultListModel defaultListModel;
    public JScrollPane scrollPane;

    /**
     * Set after the first successful fetch; while true, reload returns at once.
     */
    public boolean loadSuccessfully;

    public String type;

    public NodePanel(String type) {
        super();

        this.type = type;

        setLayout(new FlowLayout());

        locationList = new JList<>();
        scrollPane = new JScrollPane(locationList);
        scrollPane.setPreferredSize(new Dimension(400, 400));
        add(scrollPane);

        reload();
    }

    public void reload() {
        // This guard also means the mouse listener is added only once.
        if (!loadSuccessfully) {
            defaultListModel = new DefaultListModel<Location>();
            defaultListModel.clear();
            // This is a network request on the caller's thread; a null result leaves the list
            // empty and shows an error.
            List<Location> locations = HttpService.getLocations(type);

            if (locations != null) {
                for (int i = 0; i < locations.size(); i++) {
                    defaultListModel.addElement(locations.get(i));
                }

                locationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                locationList.setModel(defaultListModel);

                locationList.setCellRenderer(new LocationListCellRenderer(ImageUtils.getFlagsFromLocation(locations)));

                loadSuccessfully = true;

                locationList.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // A click that leaves no row selected changes nothing.
                        if (locationList.getSelectedIndex() == -1)
                            return;
                        // Switching while connected drops the current connection; the user must
                        // connect again on the main tab.
                        if (Define.connected)
                            MainPanel.vpnChanged();
                        // The location is read from the captured list, not the model; the two hold
                        // the same order.
                        Define.currentLocation = locations.get(locationList.getSelectedIndex());
                        // Saves the new choice.
                        DataUtil.save();
                    }
                });
            }
            else
                JOptionPane.showMessageDialog(null, "无法获取节点", "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Compares each row's toString with the given text and selects the first match.
     */
    public void setSelect(String item) {
        for (int i = 0; i < locationList.getModel().getSize(); i++) {
            if (locationList.getModel().getElementAt(i).toString().equals(item)) {
                locationList.setSelectedIndex(i);
                return;
            }
        }
    }
}
