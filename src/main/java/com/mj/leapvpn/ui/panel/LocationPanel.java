package com.mj.leapvpn.ui.panel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.LocationListCellRenderer;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.ServerUtil;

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
import javax.swing.SwingUtilities;

/**
 * Lists the server locations, with a TCP reachability time for each, and lets the user pick the
 * current one. The list is filled on a background thread.
 */
public class LocationPanel extends JPanel {
    public static LocationPanel instance;

    public JList<Location> locationList;
    public DefaultListModel<Location> defaultListModel;
    public JScrollPane scrollPane;

    public boolean loadSuccessfully;

    public LocationPanel() {
        super();

        setLayout(new FlowLayout());

        locationList = new JList<>();
        scrollPane = new JScrollPane(locationList);
        scrollPane.setPreferredSize(new Dimension(400, 400));
        add(scrollPane);

        reload();
    }

    public void reload() {
        // The whole load runs off the calling thread, so the network fetch and the per-location
        // pings never block the constructor.
        new Thread(() -> {
            // Each reload fills a model of its own, so the ping threads of an earlier reload never
            // write into a later one. It replaces the shown one only once it is filled.
            DefaultListModel<Location> model = new DefaultListModel<>();
            model.clear();
            // A null result means the fetch failed; it is reported in a dialog and the list stays
            // empty.
            List<Location> locations = HttpService.getLocations();

            if (locations != null) {
                int selectIndex = -1;
                for (int i = 0; i < locations.size(); i++) {
                    Location location = locations.get(i);
                    model.addElement(location);

                    // Matching is by location id, not by object identity, so the saved choice is
                    // still found in the freshly fetched list.
                    if (Define.currentLocation != null && location.getLocationId() == Define.currentLocation.getLocationId())
                        selectIndex = i;

                    // The index is copied into an effectively final variable so the ping thread
                    // writes back to this exact slot.
                    int finalI = i;
                    // One thread per location, each timing a reachability check with an 8000 ms
                    // limit. A failed check stores -1 in place of the elapsed time.
                    new Thread(() -> {
                        JSONObject pingInfo = JSON.parseObject(location.getLocationDetails());
                        long start = System.currentTimeMillis();
                        boolean reachable = ServerUtil.isReachable(pingInfo.getString("url"), pingInfo.getInteger("port"), 8000);
                        long time = System.currentTimeMillis() - start;
                        if (!reachable)
                            time = -1;
                        location.setTcPing(time);
                        // Setting the same element again, on the event thread, makes the model fire
                        // a change event, so the row repaints with its new ping value.
                        SwingUtilities.invokeLater(() -> model.setElementAt(location, finalI));
                    }).start();
                }

                locationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                defaultListModel = model;
                locationList.setModel(model);

                if (selectIndex != -1) {
                    locationList.setSelectedIndex(selectIndex);
                }

                locationList.setCellRenderer(new LocationListCellRenderer(ImageUtils.getFlagsFromLocation(locations)));

                // Only the first successful load adds the listener, which reads the latest model.
                if (!loadSuccessfully)
                    locationList.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // A click that leaves no row selected changes nothing.
                            if (locationList.getSelectedIndex() == -1)
                                return;
                            // An active connection is torn down before the selection changes, so the
                            // next connect uses the new location.
                            if (Define.connected)
                                MainPanel.vpnChanged();
                            // The element is read from the model at the selected index.
                            Define.currentLocation = defaultListModel.get(locationList.getSelectedIndex());
                            DataUtil.save();
                        }
                    });

                loadSuccessfully = true;
            }
            else
                JOptionPane.showMessageDialog(null, "无法获取节点", "错误", JOptionPane.ERROR_MESSAGE);
        }).start();
    }

    /**
     * Selects the first row whose toString equals the given text; if nothing matches, the
     * selection is left as it is.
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
