/*
 * Swing panel for updating a device's software. The user connects to a device over USB or the
 * network, picks an update file and, if needed, a license file, reviews the package and device
 * details, and starts the update. The constructor loads stored preferences, applies system
 * properties, builds the widgets, wires listeners and creates the controller. The controller
 * reports connection and device events through an inner handler. File choices are checked by the
 * controller inside a worker, which fills the package fields when it finishes. Most state changes
 * end in updateAction.updateEnabledState, which asks the controller's canUpdate whether the Update
 * button may be enabled and what message to show. Shared state includes the chosen update and
 * license files, the device info, the host list and the connection mode.
 */
package com.zalsalin.softwareupdate.update.ui;

import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController.CanUpdateState;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateController.ConnectionMode;
import com.zalsalin.softwareupdate.update.controller.SoftwareUpdateControllerListener;
import com.zalsalin.softwareupdate.update.controller.actions.ActionExecutionException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseModuleMismatchException;
import com.zalsalin.softwareupdate.update.controller.exception.LicenseNotFoundException;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.info.UpdateConfiguration;
import com.zalsalin.softwareupdate.update.info.UpdatePackageInfo;
import com.zalsalin.softwareupdate.update.io.SoftwareUpdatePackageReader;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.io.exception.InvalidSoftwareUpdateFileException;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.util.PreferencesHelper;
import com.zalsalin.softwareupdate.update.util.SpringUtilities;
import com.zalsalin.softwareupdate.update.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Every widget is a field so that listeners, the controller handler and the worker callbacks can
 * all reach it. No layout is built until initGUI runs from the constructor.
 */
public class SoftwareUpdatePanel extends JPanel {
    private static final Log logger = LogFactory.getLog(SoftwareUpdatePanel.class);

    /**
     * Logger named "audit". In this class it records only one event: each device info received
     * after a connection.
     */
    private static final Logger auditLogger = Logger.getLogger("audit");

    /**
     * Only set in {@link #initController}.
     */
    private transient SoftwareUpdateController updateController = null;

    /**
     * Parent of the status dialog. Its root pane's glass pane also serves as the wait overlay.
     */
    private JFrame owner;

    /**
     * Entries are lowercase because getExtension lowercases the name before comparing. For
     * example, "Pkg.DLB" yields "dlb" and is accepted.
     */
    private static final String[] UPDATE_FILE_EXTENSIONS = { "dlb" };
    private static final String[] LICENSE_FILE_EXTENSIONS = { "zip", "xml" };

    private final transient FileExtensionFileFilter updateFileFilter = new FileExtensionFileFilter(
            "All Dolby Software Update Files (*.dlb)", UPDATE_FILE_EXTENSIONS);
    /**
     * Depends on deviceInfo, so showUpdateFileSelectionDialog adds this filter only when device
     * info is known.
     */
    private final transient ConnectedDeviceUpdateFileFilter updateFileAndDeviceFilter = new ConnectedDeviceUpdateFileFilter(
            "Dolby Software Update Files for the connected device (*.dlb)",
            UPDATE_FILE_EXTENSIONS);
    /**
     * Static because it reads no panel state. The connected-device filter is an inner class
     * because it reads deviceInfo.
     */
    private static final FileExtensionFileFilter licenseFileFilter = new FileExtensionFileFilter(
            "Dolby Software Update License Files (*.zip, *.xml)", LICENSE_FILE_EXTENSIONS);

    private final JButton updateFileBrowseButton = new JButton(new BrowseForUpdateFile());
    /**
     * Made editable in initGUI. It holds typed paths and the controller's most-recently-used list,
     * and its action and focus listeners both lead to selectedUpdateFileChanged.
     */
    private final JComboBox updateFilenameCombo = new JComboBox();

    private final JButton licenseFileBrowseButton = new JButton(new BrowseForLicenseFile());

    private static final int LARGE_SIZE = 20;
    private final JTextField licenseFilenameTextField = new JTextField(LARGE_SIZE);
    private static final int MEDIUM_SIZE = 15;
    private final JTextField packageNameTextField = new JTextField(MEDIUM_SIZE);
    private final JTextField packageDescriptionTextField = new JTextField(MEDIUM_SIZE);
    private final JTextField packageVersionTextField = new JTextField(MEDIUM_SIZE);
    private final JTextField packageDeviceTextField = new JTextField(MEDIUM_SIZE);
    private final JTextField packageIssueDateTextField = new JTextField(MEDIUM_SIZE);
    private final JLabel licenseFilenameLabel = new JLabel("License File:");
    /**
     * Assigned in initGUI to the owner frame's glass pane. setWaiting shows it while an update
     * file is being validated.
     */
    private JPanel waitPanel;
    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private final JTextField deviceNameTextField = new JTextField(LARGE_SIZE);
    private final JTextField serialNumberTextField = new JTextField(LARGE_SIZE);
    private final JTextField systemVersionTextField = new JTextField(LARGE_SIZE);
    private final JTextField lastUpdateDateTextField = new JTextField(LARGE_SIZE);
    private final JTextField bootloaderVersionTextField = new JTextField(LARGE_SIZE);

    private final JTextField connectionStatusTextField = new JTextField(18);
    /**
     * Its items must read exactly "USB" and "Network", because the action listener turns the
     * selected text into a ConnectionMode with valueOf.
     */
    private final JComboBox connectionModeBox = new JComboBox();
    private final JComboBox hostNameField = new JComboBox();
    private final JButton connectButton = new JButton("Connect");
    private final JCheckBox autoConnectBox = new JCheckBox("Auto");
    private final JRadioButton tcpRadioButton = new JRadioButton("TCP");
    private final JRadioButton udpRadioButton = new JRadioButton("UDP");

    /**
     * Shared by both browse actions. The license browser sets its filter each time, and the update
     * browser resets the choosable filters each time.
     */
    private final JFileChooser fileChooser = new JFileChooser();

    /**
     * Created in initGUI. The constructor configures it after initGUI, so initGUI must run first.
     */
    private SoftwareUpdateStatusDialog statusDialog;

    private final UpdateAction updateAction = new UpdateAction();

    private final JTextArea updateEnabledMessage = new JTextArea();

    /**
     * Its state is passed to the controller as setInstallAll just before each update run.
     */
    private final JCheckBox reinstallCheckBox = new JCheckBox("reinstall all components");

    /**
     * Set by selectedUpdateFileChanged and set back to null when validation returns no package
     * info.
     */
    private File updateFile;
    /**
     * Timestamp of the file contents last validated. UpdateAction compares it with the file's
     * current lastModified and revalidates when they differ.
     */
    private long updateFileLastModified;
    private File licenseFile;

    /**
     * Read by setLicenseFileEnabledState to choose between clearing the license field and showing
     * the "not needed" placeholder. It must therefore be set before that method is called.
     */
    private boolean hasValidUpdateFile = false;
    /**
     * True when the package's configuration for the device's hardware version contains an
     * encrypted module. It decides whether the license widgets are enabled after validation.
     */
    private boolean containsEncryptedModule;

    /**
     * Filled by the controller handler and set to null on disconnect. It supplies the hardware
     * version for validation and drives the connected-device file filter.
     */
    private transient DeviceInfo deviceInfo;
    /**
     * Last accessed first.
     */
    private ArrayList<String> networkHosts = null;
    /**
     * Set from preferences by loadPreferences, then possibly overridden by checkSystemProperties,
     * before initGUI reads it to select the mode item.
     */
    private ConnectionMode connectionMode = null;
    /**
     * Set to true only when a remote host comes from the system properties. It is handed to
     * initDmtp.
     */
    private boolean connectNow = false;

    public SoftwareUpdatePanel(JFrame owner) {
        super();

        this.owner = owner;

        // Order matters. Preferences load first so that system properties can override them, and
        // both must be done before initGUI reads networkHosts and connectionMode.
        loadPreferences();
        checkSystemProperties();
        initGUI();

        // disable update button
        updateAction.setEnabled(false);

        // prepare status dialogs
        statusDialog.setLocationRelativeTo(this);
        statusDialog.setModal(true);

        // set up connection panel
        connectButton.setMnemonic('c');
        // Listeners are attached after initGUI has selected the stored mode and hosts, so those
        // initial selections do not trigger changeConnectionMode or add hosts.
        addListeners();

        // disable until device is connected
        try
        {
        	// Failures here are reported instead of propagated, so the panel still gets built. If
        	// the controller constructor itself throws, updateController stays null;
        	// updateEnabledState and initUpdateComboBox both check for that.
        	initController();
        }
        catch (Throwable e)
        {
            ExceptionDelegate.handleException(e);
        }
        // Shows "Disconnected", clears the device fields and computes the first enabled state of
        // the Update button.
        setConnectedState(false);
        
        initUpdateComboBox();
        adjustUpdateFileBoxMenuSize();
    }

    /**
     * A "usb" mode (any letter case) takes priority and ignores any host. Otherwise a host
     * property switches to Network, moves that host to the front of the list and asks for an
     * immediate connection. For example, mode=usb with host=h gives USB, and h is not remembered.
     * With no usb mode and no host, nothing changes.
     */
    private void checkSystemProperties() {
        String mode = System.getProperty("com.zalsalin.softwareupdate.connectionMode");
        String host = System.getProperty("com.zalsalin.softwareupdate.remoteHost");

        if ((mode != null) && mode.equalsIgnoreCase("usb")) {
            this.connectionMode = ConnectionMode.USB;
        }
        else if (host != null) {
            connectionMode = ConnectionMode.Network;
            rememberNetworkHost(host);
            connectNow = true;
        }
    }

    /**
     * Passes the most recently used host (index 0), or null when no host is stored, together with
     * the current auto-detect and TCP choices.
     */
    private void initController() {
        logger.debug("create SoftwareUpdateMessagingConnector...");
        
        updateController = new SoftwareUpdateController(new SoftwareUpdateControllerHandler(),
                "update.properties");
        logger.debug("Done initializing SoftwareUpdateMessagingConnector.");

        String host = !networkHosts.isEmpty() ? networkHosts.get(0) : null;
        updateController.initDmtp(connectionMode, host, autoConnectBox.isSelected(), tcpRadioButton
                .isSelected(), connectNow);
    }

    /**
     * Widens the drop-down list when it opens so that the longest item fits. It relies on the
     * combo UI's first accessible child being the popup menu; if it is not, nothing is resized.
     */
    private void adjustUpdateFileBoxMenuSize() 
    {
        updateFilenameCombo.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                Object comp = updateFilenameCombo.getUI().getAccessibleChild(updateFilenameCombo, 0);
                if (comp instanceof JPopupMenu) {
                    // The popup's first child is treated as its scroll pane and resized.
                    JComponent scrollPane = (JComponent) ((JPopupMenu) comp).getComponent(0);
                    Dimension size = new Dimension();
                    Dimension scrollPanePrefSize = scrollPane.getPreferredSize();
                    size.width = getComboBoxPreferredWidth(updateFilenameCombo);
                    size.height = scrollPanePrefSize.height;

                    // Never narrower than the scroll pane's own preferred width. For example,
                    // items measuring 120 px against a 200 px scroll pane keep 200.
                    if (size.width < scrollPanePrefSize.width) {
                        size.width = scrollPanePrefSize.width;
                    }

                    scrollPane.setPreferredSize(size);
                    scrollPane.setMaximumSize(size);

                }
            }
        });
    }

    private void addListeners() 
    {
        connectionModeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox) e.getSource();
                String mode = (String) cb.getSelectedItem();
                changeConnectionMode(ConnectionMode.valueOf(mode));
            }
        });

        hostNameField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox) e.getSource();
                String value = (String) cb.getSelectedItem();
                // Host names are compared ignoring case, and a new one is placed at the top. The
                // name is added to networkHosts only when Connect is pressed.
                if (isNewItem(cb, value)) {
                    cb.insertItemAt(value, 0);
                }
            }

            private boolean isNewItem(JComboBox cb, String value) {
                for (int i = 0; i < cb.getItemCount(); i++) {
                    String str = (String) cb.getItemAt(i);
                    if (str.equalsIgnoreCase(value)) {
                        return false;
                    }
                }

                return true;
            }
            
        });

        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onConnect();
            }
        });

        autoConnectBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onChangeAutoConnect();
            }
        });

        updateFilenameCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                logger.debug("SoftwareUpdatePanel.actionPerformed (updateFilenameCombo)");
                logger.debug("e = " + e);
                // Runs whenever the selection changes or Enter is pressed in the editor. Repeated
                // events for the same file stop early at the equality check in
                // selectedUpdateFileChanged.
                selectedUpdateFileChanged();
            }
            
        });

        // When the field loses focus, validate the entered filename
        updateFilenameCombo.addFocusListener(new FilenameTextFieldFocusAdapter());

        // When the field loses focus, validate the entered filename
        licenseFilenameTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                logger.debug("SoftwareUpdatePanel.focusLost; temporary = " + e.isTemporary());
                // Temporary focus losses, such as switching to another window, are skipped.
                // Validation then runs only when focus moves to another component.
                if (! e.isTemporary()) {
                    selectedLicenseFileChanged();
                }
            }
        });
    }

    /**
     * When auto-detect is on, the protocol buttons are disabled. TCP is selected if neither button
     * is, so one protocol is always chosen.
     */
    private void onChangeAutoConnect() {
        tcpRadioButton.setEnabled(!autoConnectBox.isSelected());
        udpRadioButton.setEnabled(!autoConnectBox.isSelected());
        if (!tcpRadioButton.isSelected() && !udpRadioButton.isSelected()) {
            tcpRadioButton.setSelected(true);
        }
    }

    /**
     * Connects only in Network mode. The wait state and the disabled options stay in place until
     * the handler's deviceInfoReceived clears them. Preferences are saved in both modes.
     */
    private void onConnect() {
        String host = (String) hostNameField.getSelectedItem();
        if (connectionMode == ConnectionMode.Network) {
            SoftwareUpdateFrame.INSTANCE.setWaiting(true);
            setConnectOptionsEnabled(false);

            updateController.connectNetwork(host, autoConnectBox.isSelected(), tcpRadioButton
                    .isSelected());
            // The host moves to the front of the list only after the connect call returns.
            rememberNetworkHost(host);
        }

        savePreferences();
    }

    /**
     * Disabling turns off every connection control. Enabling turns on only the mode box and lets
     * showNetworkParams decide the rest, so USB mode keeps the network controls disabled.
     */
    private void setConnectOptionsEnabled(boolean enable) {
        if (! enable) {
            connectionModeBox.setEnabled(enable);
            hostNameField.setEnabled(enable);
            autoConnectBox.setEnabled(enable);
            tcpRadioButton.setEnabled(enable);
            udpRadioButton.setEnabled(enable);
            connectButton.setEnabled(enable);
        } else {
            connectionModeBox.setEnabled(enable);
            showNetworkParams();
        }
    }

    /**
     * Moves the host to the front of the list. Matching uses equals, so it is case-sensitive. For
     * example, [a, b, c] with c becomes [c, a, b], and a new d gives [d, a, b, c]. The list has no
     * size limit.
     */
    private void rememberNetworkHost(String host) {
        int index = networkHosts.indexOf(host);
        if (index >= 0) {
            networkHosts.remove(index);
        }
        networkHosts.add(0, host);
    }

    

    /**
     * Each entry is inserted at index 0, so the combo lists them in the reverse of the returned
     * order. For example, [a, b, c] shows c, b, a.
     */
    private void initUpdateComboBox() 
    {
        // Without a controller there is no MRU list to show.
        if (updateController == null) return;
        List<String> mruFiles = updateController.getMRU();
        for (String filename : mruFiles)
            updateFilenameCombo.insertItemAt(filename, 0);
    }

    /**
     * Keeps only the items equal to the current selection, then inserts MRU entries directly after
     * them. The count inserted is the MRU size minus the items kept. For example, with one kept
     * item and MRU [m0, m1, m2, m3], it inserts m0, m1 and m2, each at index 1, giving sel, m2,
     * m1, m0.
     */
    private void refreshUpdateComboBox() {
        Object selectedItem = updateFilenameCombo.getSelectedItem();
              
        for (int i = updateFilenameCombo.getItemCount() - 1; i >= 0; i--) {
            if (! selectedItem.equals(updateFilenameCombo.getItemAt(i))) {
                updateFilenameCombo.removeItemAt(i);
            }
        }
        int insertAt = updateFilenameCombo.getItemCount();
        logger.debug("insertAt = " + insertAt);
        
        
        List<String> mruFiles = updateController.getMRU();
        logger.debug("mruFiles = " + mruFiles);
        for (int i = 0; i < (mruFiles.size() - insertAt); i++) {
            String filename = mruFiles.get(i);
            updateFilenameCombo.insertItemAt(filename, insertAt);
        }
    }

    /**
     * Builds a two-by-two grid: connection and file selection on top, device and package details
     * below. The update message and button sit underneath.
     */
    private void initGUI() {
        statusDialog = new SoftwareUpdateStatusDialog(owner);

        updateFilenameCombo.setEditable(true);

        JPanel fileSelectionPanel = createFileSelectionPanel();
        Box updateFileInfoPanel = createFileInfoPanel();

        JPanel devicePanel = createDevicePanel();
        JPanel connectionPanel = createConnectionStatusPanel();

        Box bottomBox = Box.createHorizontalBox();
        bottomBox.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        JButton updateButton = new JButton(updateAction);

        // The text area is made to look like a wrapping label: two rows, word wrap, transparent,
        // read-only and in the button's font.
        updateEnabledMessage.setRows(2);
        updateEnabledMessage.setLineWrap(true);
        updateEnabledMessage.setWrapStyleWord(true);
        updateEnabledMessage.setOpaque(false);
        updateEnabledMessage.setFont(updateButton.getFont());
        updateEnabledMessage.setEditable(false);

        JPanel updateButtonPanel = new JPanel();
        updateButtonPanel.setLayout(new BoxLayout(updateButtonPanel, BoxLayout.Y_AXIS));
        reinstallCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
        updateButtonPanel.add(reinstallCheckBox);
        updateButtonPanel.add(updateButton);

        reinstallCheckBox.setAlignmentX(Component.RIGHT_ALIGNMENT);
        updateButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        bottomBox.add(updateEnabledMessage);
        bottomBox.add(updateButtonPanel);

        JPanel mainPanel = new JPanel();

        JPanel gridPanel = new JPanel();
        gridPanel.setLayout(new BoxLayout(gridPanel, BoxLayout.PAGE_AXIS));
        JPanel topGrid = new JPanel();
        topGrid.setLayout(new GridLayout(1, 2));
        topGrid.add(connectionPanel);
        topGrid.add(fileSelectionPanel);
        JPanel bottomGrid = new JPanel();
        bottomGrid.setLayout(new GridLayout(1, 2));
        bottomGrid.add(devicePanel);
        bottomGrid.add(updateFileInfoPanel);

        gridPanel.add(topGrid);
        gridPanel.add(bottomGrid);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(gridPanel, BorderLayout.CENTER);
        mainPanel.add(bottomBox, BorderLayout.SOUTH);

        // Sizes the main panel to its preferred size before it is added.
        Dimension mainPanelPrefSize = mainPanel.getPreferredSize();
        Rectangle panelBounds = new Rectangle(0, 0, mainPanelPrefSize.width,
                mainPanelPrefSize.height);
        mainPanel.setBounds(panelBounds);

        waitPanel = (JPanel) owner.getRootPane().getGlassPane();
        waitPanel.setOpaque(false);
        // The empty mouse listener makes the visible glass pane receive mouse events, so clicks do
        // not reach the components beneath it while waiting.
        waitPanel.addMouseListener(new MouseAdapter() {
        });
        waitPanel.addKeyListener(new KeyAdapter() {
        });
        waitPanel.setCursor(WAIT_CURSOR);
        waitPanel.setVisible(false);

        add(mainPanel);

        createTooltips();
    }

    private void createTooltips() {
        connectionModeBox.setToolTipText("Select connection mode");
        hostNameField.setToolTipText("Select or type-in host name");
        autoConnectBox.setToolTipText("Detect connection type automatically");
        tcpRadioButton.setToolTipText("Connect to host using TCP");
        udpRadioButton.setToolTipText("Connect to host using UDP");
        connectButton.setToolTipText("Connect to host");

        updateFileBrowseButton.setToolTipText("Browse for update file");
        updateFilenameCombo.setToolTipText("Select or type-in update file name");
    }

    private JPanel createFileSelectionPanel() {
        JLabel updateFilenameLabel = new JLabel("Update File:");
        updateFilenameLabel.setDisplayedMnemonic('g');
        updateFilenameLabel.setLabelFor(updateFilenameCombo);

        // Starts with the license widgets disabled. hasValidUpdateFile is still false, so the
        // license text is simply cleared.
        setLicenseFileEnabledState(false);
        licenseFilenameLabel.setDisplayedMnemonic('l');
        licenseFilenameLabel.setLabelFor(licenseFilenameTextField);

        JPanel fileSelectionPanel = new JPanel();
        fileSelectionPanel.setLayout(new GridBagLayout());
        fileSelectionPanel.setBorder(BorderFactory.createTitledBorder("Select Update File(s)"));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.insets.left = 4;
        c.insets.right = 4;
        c.insets.top = 4;
        c.insets.bottom = 4;

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        fileSelectionPanel.add(updateFilenameLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        // Only the middle column gets extra width (weightx 1), so the labels and Browse buttons
        // keep their natural size.
        c.weightx = 1;
        fileSelectionPanel.add(updateFilenameCombo, c);
        c.gridx = 2;
        c.gridy = 0;
        c.weightx = 0;
        fileSelectionPanel.add(updateFileBrowseButton, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        fileSelectionPanel.add(licenseFilenameLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        fileSelectionPanel.add(licenseFilenameTextField, c);
        c.gridx = 2;
        c.gridy = 1;
        c.weightx = 0;
        fileSelectionPanel.add(licenseFileBrowseButton, c);

        // limit the height of the update filename combo box
        Dimension dp = updateFilenameCombo.getPreferredSize();
        updateFilenameCombo.setMaximumSize(dp);
        updateFilenameCombo.setPreferredSize(dp);

        return fileSelectionPanel;
    }

    private JPanel createDevicePanel() {
        JLabel deviceNameLabel = new JLabel("Device:");
        deviceNameLabel.setLabelFor(deviceNameTextField);
        deviceNameTextField.setEditable(false);

        JLabel serialNumberLabel = new JLabel("Serial Number:");
        serialNumberLabel.setLabelFor(serialNumberTextField);
        serialNumberTextField.setEditable(false);

        JLabel systemVersionLabel = new JLabel("System Version:");
        systemVersionLabel.setLabelFor(systemVersionTextField);
        systemVersionTextField.setEditable(false);

        JLabel lastUpdateDateLabel = new JLabel("Last Update Date:");
        lastUpdateDateLabel.setLabelFor(lastUpdateDateTextField);
        lastUpdateDateTextField.setEditable(false);

        JLabel bootloaderVersionLabel = new JLabel("Bootloader Version:");
        bootloaderVersionLabel.setLabelFor(bootloaderVersionTextField);
        bootloaderVersionTextField.setEditable(false);

        JPanel devicePanel = new JPanel();
        devicePanel.setLayout(new SpringLayout());
        Border devicePanelTitledBorder = BorderFactory.createTitledBorder("Connected Device Information");
        Border devicePanelBorder = BorderFactory.createCompoundBorder(devicePanelTitledBorder,
                SoftwareUpdateUIManager.SMALL_EMPTY_BORDER);
        devicePanel.setBorder(devicePanelBorder);
        devicePanel.add(deviceNameLabel);
        devicePanel.add(deviceNameTextField);
        devicePanel.add(serialNumberLabel);
        devicePanel.add(serialNumberTextField);
        devicePanel.add(systemVersionLabel);
        devicePanel.add(systemVersionTextField);
        devicePanel.add(bootloaderVersionLabel);
        devicePanel.add(bootloaderVersionTextField);
        devicePanel.add(lastUpdateDateLabel);
        devicePanel.add(lastUpdateDateTextField);
        // The 5 rows and 2 columns match the five label/field pairs added above, in that order.
        SpringUtilities.makeCompactGrid(devicePanel, 5, 2, 0, 0, 6, 6);

        return devicePanel;
    }

    private Box createFileInfoPanel() {
        JLabel packageNameLabel = new JLabel("Name:");
        packageNameLabel.setLabelFor(packageNameTextField);
        packageNameTextField.setEditable(false);

        JLabel packageDescriptionLabel = new JLabel("Description:");
        packageDescriptionLabel.setLabelFor(packageDescriptionTextField);
        packageDescriptionTextField.setEditable(false);

        JLabel packageVersionLabel = new JLabel("Version:");
        packageVersionLabel.setLabelFor(packageVersionTextField);
        packageVersionTextField.setEditable(false);

        JLabel packageDeviceLabel = new JLabel("Device:");
        packageDeviceLabel.setLabelFor(packageDeviceTextField);
        packageDeviceTextField.setEditable(false);

        JLabel packageIssueDateLabel = new JLabel("Issue Date:");
        packageIssueDateLabel.setLabelFor(packageIssueDateTextField);
        packageIssueDateTextField.setEditable(false);

        JPanel updateFileInfoPanel = new JPanel();
        updateFileInfoPanel.setLayout(new SpringLayout());
        Border updateFileTitledBorder = BorderFactory.createTitledBorder("Update File Information");
        Border updateFileBorder = BorderFactory.createCompoundBorder(updateFileTitledBorder,
                SoftwareUpdateUIManager.SMALL_EMPTY_BORDER);
        updateFileInfoPanel.setBorder(updateFileBorder);
        updateFileInfoPanel.add(packageDeviceLabel);
        updateFileInfoPanel.add(packageDeviceTextField);
        updateFileInfoPanel.add(packageNameLabel);
        updateFileInfoPanel.add(packageNameTextField);
        updateFileInfoPanel.add(packageDescriptionLabel);
        updateFileInfoPanel.add(packageDescriptionTextField);
        updateFileInfoPanel.add(packageVersionLabel);
        updateFileInfoPanel.add(packageVersionTextField);
        updateFileInfoPanel.add(packageIssueDateLabel);
        updateFileInfoPanel.add(packageIssueDateTextField);
        // The 5 by 2 grid matches the five label/field pairs added above. The box below adds
        // vertical glue so the panel stays at the top.
        SpringUtilities.makeCompactGrid(updateFileInfoPanel, 5, 2, 0, 0, 6, 6);

        Box box = Box.createVerticalBox();
        box.add(updateFileInfoPanel);
        box.add(Box.createVerticalGlue());

        return box;
    }

    private JPanel createConnectionStatusPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Configure Device Connection"));
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        JLabel connectionStatusLabel = new JLabel("Status:");
        connectionStatusTextField.setEditable(false);

        JLabel modeLabel = new JLabel("Mode:");
        connectionModeBox.addItem("USB");
        connectionModeBox.addItem("Network");
        // Selecting the stored mode here happens before addListeners, so it does not trigger a
        // connection.
        if (connectionMode != null) {
            connectionModeBox.setSelectedItem(connectionMode.toString());
        }
        else {
            connectionModeBox.setSelectedIndex(0);
        }

        JLabel hostLabel = new JLabel("Host:");
        hostNameField.setEditable(true);
        for (String networkHost: networkHosts) {
            hostNameField.addItem(networkHost);
        }
        if (!networkHosts.isEmpty()) {
            hostNameField.setSelectedIndex(0);
        }

        ButtonGroup group = new ButtonGroup();
        group.add(tcpRadioButton);
        group.add(udpRadioButton);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.insets.left = 4;
        c.insets.right = 4;
        c.insets.top = 4;
        c.insets.bottom = 4;

        c.gridx = 0;
        c.gridy = 0;
        panel.add(connectionStatusLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        panel.add(connectionStatusTextField, c);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        panel.add(modeLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        panel.add(connectionModeBox, c);

        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        panel.add(hostLabel, c);
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        panel.add(hostNameField, c);
        c.gridx = 2;
        c.gridy = 2;
        // The auto and protocol controls have no side insets, so they sit tightly together. The
        // Connect button then restores a 4 and 6 pixel gap.
        c.insets.left = 0;
        c.insets.right = 0;
        c.weightx = 0.0;
        panel.add(autoConnectBox, c);
        c.gridx = 3;
        c.gridy = 2;
        c.weightx = 0.0;
        panel.add(tcpRadioButton, c);
        c.gridx = 4;
        c.gridy = 2;
        c.weightx = 0.0;
        panel.add(udpRadioButton, c);
        c.gridx = 5;
        c.gridy = 2;
        c.insets.left = 4;
        c.insets.right = 6;
        c.weightx = 0.0;
        panel.add(connectButton, c);

        showNetworkParams();

        return panel;
    }

    /**
     * USB mode disables all network controls. Otherwise the host, connect and auto controls are
     * re-enabled if they were off. Auto-detect is switched on when no protocol is chosen, and
     * onChangeAutoConnect sets the protocol buttons. For example, a first switch to Network with
     * no protocol checks Auto, selects TCP and disables both protocol buttons.
     */
    private void showNetworkParams() {
        if (connectionMode == ConnectionMode.USB) {
            hostNameField.setEnabled(false);
            connectButton.setEnabled(false);
            autoConnectBox.setEnabled(false);
            tcpRadioButton.setEnabled(false);
            udpRadioButton.setEnabled(false);
        }
        else {
            if (!hostNameField.isEnabled()) {
                hostNameField.setEnabled(true);
                connectButton.setEnabled(true);
                autoConnectBox.setEnabled(true);
            }
            if (!autoConnectBox.isSelected()) {
                autoConnectBox.setSelected(!tcpRadioButton.isSelected() &&
                        !udpRadioButton.isSelected());
            }
            onChangeAutoConnect();
        }
    }

    /**
     * shows or hides the wait indicator, which locks the GUI while shown
     */
    private void setWaiting(boolean waiting) {
        waitPanel.setVisible(waiting);
    }

    /**
     * Device fields are cleared in both states, so a caller showing a connection must call
     * setDeviceInfo afterwards. deviceInfoReceived follows that order.
     */
    private void setConnectedState(boolean connected) {
        if (connected) {
            connectionStatusTextField.setForeground(Color.GREEN);
            connectionStatusTextField.setText("Connected");
        }
        else {
            connectionStatusTextField.setForeground(Color.RED);
            connectionStatusTextField.setText("Disconnected");
        }

        clearDeviceInfo();

        updateAction.updateEnabledState();
    }

    /**
     * Returns the lowercased text after the last dot, or null when there is no dot, the dot is the
     * first character, or the dot is the last character. For example, "Pkg.DLB" gives "dlb",
     * ".dlb" gives null and "pkg." gives null.
     */
    private static String getExtension(File f) {
        String ext = null;
        String name = f.getName();
        int i = name.lastIndexOf('.');

        if (i > 0 && i < name.length() - 1) {
            ext = name.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    private void selectedUpdateFileChanged() {
        logger.debug("SoftwareUpdatePanel.selectedUpdateFileChanged()");
        
        String selectedFilename = (String) updateFilenameCombo.getSelectedItem();
        // Null or empty combo text leaves the current file and fields unchanged.
        if ((selectedFilename == null) || (selectedFilename.length() == 0)) return;

        File file = new File(selectedFilename);

        // Skips a file that is already selected, so an action event followed by a focus loss
        // validates only once.
        if (file.equals(updateFile)) return;

        validateUpdateFile(file, false);
        // Assigned right away, before the worker finishes. The worker's finished step may reset it
        // to null when the controller returns no package info.
        updateFile = file;
        updateFileLastModified = updateFile.lastModified();
    }

    /**
     * Reads the typed path. A path that does not exist clears licenseFile. A license the
     * controller rejects is reported, and the previous licenseFile is kept.
     */
    private void selectedLicenseFileChanged() {
        logger.debug("SoftwareUpdatePanel.selectedLicenseFileChanged");
        File file = new File(licenseFilenameTextField.getText());
        if (file.equals(licenseFile)) return;

        if (file.exists()) {
            try {
                validateLicenseFile(file);
                licenseFile = file;
            } catch (LicenseModuleMismatchException e) {
                ExceptionDelegate.handleException(e);
            } catch (InvalidLicenseFileException e) {
                ExceptionDelegate.handleException(e);
            } catch (LicenseNotFoundException e) {
                ExceptionDelegate.handleException(e);
            }
        } else {
            licenseFile = null;
        }
        updateAction.updateEnabledState();
    }

    private void setInvalidUpdateFile() {
        // Cleared before calling setLicenseFileEnabledState so that the license text is emptied
        // rather than replaced by the "not needed" placeholder.
        hasValidUpdateFile = false;
        packageNameTextField.setText(null);
        packageDescriptionTextField.setText(null);
        packageVersionTextField.setText(null);
        packageDeviceTextField.setText(null);
        packageIssueDateTextField.setText(null);
        setLicenseFileEnabledState(false);
    }

    private void clearDeviceInfo() {
        // Device name text that starts with "<" is kept. Any other device name is cleared together
        // with the remaining device fields.
        if (! deviceNameTextField.getText().startsWith("<")) {
            deviceNameTextField.setText(null);
        }
        serialNumberTextField.setText(null);
        systemVersionTextField.setText(null);
        lastUpdateDateTextField.setText(null);
        bootloaderVersionTextField.setText(null);
    }

    /**
     * construct calls the controller and returns either the package info or the caught exception.
     * finished branches on the type of that value. When invokeUpdateAction is true, a successful
     * validation starts the update again.
     */
    private void validateUpdateFile(final File file, final boolean invokeUpdateAction) {
        // show the wait indicator
        setWaiting(true);

        SwingWorker worker = new SwingWorker("Validate Update File") {
            public Object construct() {
                try {
                    return updateController.setUpdateFile(file);
                }
                catch (InvalidSoftwareUpdateFileException e) {
                    return e;
                }
                catch (RuntimeException e) {
                    return e;
                }
            }

            public void finished() {
                Object value = getValue();
                // A null result is treated as an invalid file. updateFile is cleared, so choosing
                // the same path again passes the equality check and is revalidated.
                if (value == null) {
                    SoftwareUpdatePanel.this.setInvalidUpdateFile();
                    SoftwareUpdatePanel.this.updateFile = null;
                    SoftwareUpdatePanel.this.updateFileLastModified = 0;
                    SoftwareUpdatePanel.this.updateAction.updateEnabledState();
                    refreshUpdateComboBox();
                }
                else if (value instanceof UpdatePackageInfo) {
                    // Records the timestamp of the contents that were just validated, so
                    // UpdateAction will not revalidate them.
                    SoftwareUpdatePanel.this.updateFileLastModified = file.lastModified();
                    UpdatePackageInfo updatePackageInfo = (UpdatePackageInfo) value;
                    String name = updatePackageInfo.getName();
                    SoftwareUpdatePanel.this.packageNameTextField.setText(name);
                    String description = updatePackageInfo.getDescription();
                    SoftwareUpdatePanel.this.packageDescriptionTextField.setText(description);
                    String version = updatePackageInfo.getVersion();
                    // A package without a version shows a placeholder in a disabled field.
                    if (version == null) {
                        SoftwareUpdatePanel.this.packageVersionTextField.setText("<not available>");
                        SoftwareUpdatePanel.this.packageVersionTextField.setEnabled(false);
                    }
                    else {
                        SoftwareUpdatePanel.this.packageVersionTextField.setText(version);
                        SoftwareUpdatePanel.this.packageVersionTextField.setEnabled(true);
                    }
                    String device = updatePackageInfo.getDevice();
                    SoftwareUpdatePanel.this.packageDeviceTextField.setText(device);
                    Calendar calendar = updatePackageInfo.getIssueDate();
                    DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL,
                            DateFormat.FULL);
                    // The issue date is shown in the package calendar's own time zone, not the
                    // local one.
                    formatter.setTimeZone(calendar.getTimeZone());
                    String issueDate = formatter.format(calendar.getTime());
                    SoftwareUpdatePanel.this.packageIssueDateTextField.setText(issueDate);

                    SoftwareUpdatePanel.this.hasValidUpdateFile = true;
                    // Reset before the lookup. A package with no configuration for this hardware
                    // version therefore counts as having no encrypted module. "UNKNOWN" is used
                    // when no device info is present.
                    SoftwareUpdatePanel.this.containsEncryptedModule = false;
                    
                    String hardwareVersion = SoftwareUpdatePanel.this.deviceInfo == null ? "UNKNOWN" : SoftwareUpdatePanel.this.deviceInfo.getHardwareVersion();
                    
                    UpdateConfiguration updateConfiguration = updatePackageInfo.getUpdateConfiguration(hardwareVersion);
                    if (updateConfiguration != null) {
                        SoftwareUpdatePanel.this.containsEncryptedModule = updateConfiguration
                                .containsEncryptedModule();
                    }

                    // hasValidUpdateFile is already true here. A package without an encrypted
                    // module therefore shows "<license file is not needed>", and one with an
                    // encrypted module shows an empty enabled field.
                    licenseFilenameTextField.setText(null);
                    setLicenseFileEnabledState(containsEncryptedModule);

                    refreshUpdateComboBox();
                }
                else if (value instanceof InvalidSoftwareUpdateFileException) {
                    // Clears the package fields and disables the license widgets. Unlike the null
                    // case, updateFile is left as it is.
                    setInvalidUpdateFile();
                    ExceptionDelegate.handleException((InvalidSoftwareUpdateFileException) value);
                }
                else if (value instanceof RuntimeException) {
                    // Any other runtime failure is thrown again on the event thread, after the
                    // wait indicator is hidden.
                    setWaiting(false);
                    throw (RuntimeException) value;
                }

                // Reached in every branch except the rethrow. It refreshes the Update button for
                // the new file state.
                updateAction.updateEnabledState();
                // hide the wait indicator
                setWaiting(false);

                // Only a file that passed the check is updated; a failed check ends here.
                if (invokeUpdateAction && value instanceof UpdatePackageInfo) {
                    // updateFileLastModified now equals the file's timestamp, so the reinvoked
                    // action goes on to the update instead of validating again.
                    logger.debug("reinvoking update action...");
                    updateAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                            "try again"));
                }
            }
        };

        worker.start();
    }

    /**
     * The extension is taken with its dot. A ".zip" name in any letter case goes to
     * setLicenseZipFile; every other name, including ".xml" or no extension, goes to
     * setLicenseFile. resetSawLicenseForPackage is always called first.
     */
    private void validateLicenseFile(File file) throws LicenseModuleMismatchException,
            InvalidLicenseFileException, LicenseNotFoundException {
        String filename = file.getName();
        int extensionSeparatorIndex = filename.lastIndexOf('.');
        String extension = null;
        if (extensionSeparatorIndex != -1) {
            extension = filename.substring(extensionSeparatorIndex);
        }

        updateController.resetSawLicenseForPackage();

        if ((extension != null) && extension.equalsIgnoreCase(".zip")) {
            updateController.setLicenseZipFile(file);
        }
        else {
            updateController.setLicenseFile(file);
        }
    }

    /**
     * The three license widgets always follow the flag. The text depends on hasValidUpdateFile and
     * the flag: a valid file with the flag on gives empty text, a valid file with the flag off
     * gives the placeholder, and no valid file gives empty text.
     */
    private void setLicenseFileEnabledState(boolean enabled) {
        licenseFilenameLabel.setEnabled(enabled);
        licenseFilenameTextField.setEnabled(enabled);
        licenseFileBrowseButton.setEnabled(enabled);

        if (hasValidUpdateFile)
        {
        	if (enabled)
        	{
        		licenseFilenameTextField.setText(null);
        	}
        	else
        	{
        		licenseFilenameTextField.setText("<license file is not needed>");
        	}
        }
        else {
            licenseFilenameTextField.setText(null);
        }
    }

    private void setDeviceInfo(DeviceInfo deviceInfo) {
        logger.debug("deviceInfo.getHardwareVersion() = "
                + deviceInfo.getHardwareVersion());

        deviceNameTextField.setText(deviceInfo.getDevice());
        deviceNameTextField.setEnabled(true);
        serialNumberTextField.setText(deviceInfo.getSerialNumber());
        systemVersionTextField.setText(deviceInfo.getSoftwareVersion());
        bootloaderVersionTextField.setText(deviceInfo.getBootloaderVersion());

        // Uses the default locale's date-time format. A device with no last-upgrade date leaves
        // the field empty.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar lastUpdateDate = deviceInfo.getLastUpgrade();
        String lastUpdateDateString = (lastUpdateDate == null) ? null : dateFormat
                .format(lastUpdateDate.getTime());
        lastUpdateDateTextField.setText(lastUpdateDateString);
    }

    /**
     * The field is disabled to mark the text as a message rather than a device name.
     * clearDeviceInfo keeps it only if it starts with "<".
     */
    private void setDeviceInfoMsg(String msg) {
        deviceNameTextField.setText(msg);
        deviceNameTextField.setEnabled(false);
    }

    /**
     * Does nothing when the mode is unchanged. USB connects at once. Network only shows the
     * disconnected state and waits for the Connect button. The new mode is saved either way.
     */
    private void changeConnectionMode(ConnectionMode mode) {
        if (connectionMode != mode) {
            connectionMode = mode;
            showNetworkParams();
            if (connectionMode == ConnectionMode.USB) {
                try
                {
                	updateController.connectUSB();
                }
                catch (Throwable e)
                {
                    ExceptionDelegate.handleException(e);
                }
            }
            else {
                setConnectedState(false);
            }
            savePreferences();
        }
    }

    private void loadPreferences() {
        PreferencesHelper pfh = new PreferencesHelper(SoftwareUpdatePanel.class);
        networkHosts = pfh.loadList("networkHosts");
        if (networkHosts == null) {
            networkHosts = new ArrayList<String>();
        }

        // The stored text is passed to valueOf, so it must name a ConnectionMode constant. The
        // default is "USB".
        connectionMode = ConnectionMode.valueOf(pfh.loadValue("connectionMode", "USB"));
        // With no stored host, Network cannot connect anywhere, so the mode falls back to USB.
        if (networkHosts.isEmpty()) {
            connectionMode = ConnectionMode.USB;
        }
    }

    private void savePreferences() {
        PreferencesHelper pfh = new PreferencesHelper(SoftwareUpdatePanel.class);
        pfh.saveList("networkHosts", networkHosts);
        pfh.saveValue("connectionMode", connectionMode.toString());
    }

    /**
     * Shared by the Update button and validateUpdateFile's retry. updateEnabledState is its only
     * way to enable itself.
     */
    class UpdateAction extends AbstractAction {
        public UpdateAction() {
            super("Update");
            putValue(MNEMONIC_KEY, KeyEvent.VK_U);
        }

        public void actionPerformed(ActionEvent event) {
            logger.debug("SoftwareUpdatePanel$UpdateAction.actionPerformed");
            logger.debug("updateFileLastModified = " + updateFileLastModified);
            logger.debug("updateFile.lastModified() = " + updateFile.lastModified());

            // in case the user has changed the contents of the selected update
            // file, lets make sure it is still valid
            if (updateFile.lastModified() != updateFileLastModified) {
                validateUpdateFile(updateFile, true);
                return;
            }

            statusDialog.clear();

            SwingWorker updateWorker = new SwingWorker("Update Thread") {
                public Object construct() {
                    try {
                        // The status panel listens only for this run. It is added before doUpdate
                        // and removed in the finally block, even when an exception occurs.
                        updateController.setInstallAll(reinstallCheckBox.isSelected());
                        updateController.addProgressListener(statusDialog.getUpgradeStatusPanel());

                        updateController.doUpdate();
                    }
                    catch (LicenseModuleMismatchException e) {
                        return e;
                    } 
                    catch (DeviceCommunicationException e) {
                        return e;
                    } 
                    catch (InvalidLicenseFileException e) {
                        return e;
                    } 
                    catch (LicenseNotFoundException e) {
                        return e;
                    }
                    catch (ActionExecutionException e) {
                        return e;
                    }
                    catch (RuntimeException e) {
                        return e;
                    }
                    finally {
                        updateController.removeProgressListener(statusDialog
                                        .getUpgradeStatusPanel());
                    }

                    // Null means success. finished matches no branch for it, so the status dialog
                    // stays open.
                    return null;
                }

                public void finished() {
                    Exception e = (Exception) getValue();

                    if (e instanceof LicenseModuleMismatchException) {
                        logger.info(
                                        "license file did not contain license matching connected device",
                                        e);
                        ExceptionDelegate
                                        .handleException((LicenseModuleMismatchException) e);
                        // For license problems the dialog is hidden and focus moves to the license
                        // field, so another license can be chosen.
                        statusDialog.setVisible(false);
                        licenseFilenameTextField.requestFocusInWindow();
                    }
                    else if (e instanceof DeviceCommunicationException) {
                        ExceptionDelegate
                                        .handleException((DeviceCommunicationException) e);
                        statusDialog.setVisible(false);
                    }
                    else if (e instanceof InvalidLicenseFileException) {
                        logger.info("failed validating selected license file", e);
                        ExceptionDelegate
                                        .handleException((InvalidLicenseFileException) e);
                        statusDialog.setVisible(false);
                        licenseFilenameTextField.requestFocusInWindow();
                    }
                    else if (e instanceof LicenseNotFoundException) {
                        logger
                                        .info(
                                                        "failed to find appropriate license file in license zip file",
                                                        e);
                        ExceptionDelegate.handleException((LicenseNotFoundException) e);
                        statusDialog.setVisible(false);
                        licenseFilenameTextField.requestFocusInWindow();
                    }
                    else if (e instanceof ActionExecutionException) {
                        logger.info("upgrade failed while executing an action.", e);
                        ExceptionDelegate.handleException((ActionExecutionException) e);
                        statusDialog.setVisible(false);
                    } else if (e instanceof RuntimeException) {
                        // Any other runtime failure is rethrown from finished.
                        throw (RuntimeException) e;
                    }
                }
            };

            // The worker is started before the dialog is shown, because setVisible on the modal
            // dialog does not return until the dialog is hidden.
            updateWorker.start();
            statusDialog.setVisible(true);
        }

        public void updateEnabledState() {
            logger.debug("SoftwareUpdatePanel$UpdateAction.updateEnabledState");

            // Covers the case where the controller could not be created in the constructor.
            if (updateController == null) {
                updateEnabledMessage.setText("No device connection. Cannot upgrade.");
                setEnabled(false);
                return;
            }

            CanUpdateState canUpdateState = updateController.canUpdate();
            logger.debug("canUpdateState = " + canUpdateState);

            boolean updateEnabled = false;
            switch (canUpdateState) {
                case OK:
                    updateEnabled = true;
                    updateEnabledMessage.setText(null);
                    break;
                    
                case DEVICE_ERROR:
                    updateEnabledMessage.setText(updateController
                                    .getDeviceErrorMessage());
                    break;
                    
                case UPDATE_FILE_NOT_SET:
                	// When no device is connected, this state leaves the previous message as it
                	// was.
                	if (updateController.isConnected())
                	{
                		updateEnabledMessage.setText("Please select an update file.");
                	}
                    break;
                    
                case UPDATE_FILE_DOES_NOT_EXIST:
                    updateEnabledMessage
                                    .setText("Selected file cannot be found. Please select an update file.");
                    break;
                    
                case UPDATE_FILE_NOT_VALID:
                    updateEnabledMessage
                                    .setText("The selected software update file is invalid. Please select a valid update file.");
                    break;
                    
                case DEVICE_NOT_CONNECTED:
                    updateEnabledMessage
                                    .setText("No device connection. Cannot upgrade.");
                    break;
                    
                case UPDATE_FILE_NO_VALID_CONFIGURATION:
                    updateEnabledMessage
                                    .setText("The selected software update file is valid but does not contain a valid configuration for the connected device. Please select another update file.");
                    break;
                    
                case LICENSE_FILE_NOT_SET:
                    updateEnabledMessage.setText("Please select a license file.");
                    // Enables the license widgets because the controller reports that a license is
                    // required.
                    setLicenseFileEnabledState(true);
                    break;
                    
                case UPDATE_FILE_INVALID_FOR_CONNECTED_DEVICE:
                    updateEnabledMessage.setText("The selected update file is not valid for the connected device.");
                    break;
                case NO_DEVICE_INFO:
                    // The only state besides OK that enables Update; the message still explains
                    // the missing device information.
                    updateEnabled = true;
                    updateEnabledMessage.setText("Connected device does not support device information request");
                    break;
            }

            // Every state other than OK and NO_DEVICE_INFO leaves updateEnabled false.
            setEnabled(updateEnabled);
        }
    }

    /**
     * Receives controller events. Only deviceInfoReceived with non-null info shows "Connected";
     * both earlier events show a yellow "Connecting".
     */
    private class SoftwareUpdateControllerHandler implements SoftwareUpdateControllerListener {
        public void connectingToDevice() {
            updateEnabledMessage.setText(null);
        	connectionStatusTextField.setForeground(Color.YELLOW);
        	connectionStatusTextField.setText("Connecting");
        }

        public void deviceConnected() {
            connectionStatusTextField.setForeground(Color.YELLOW);
            connectionStatusTextField.setText("Connecting");
        }

        public void deviceDisconnected() {
            // A disconnect discards the device info and the chosen license, then shows the
            // disconnected state.
            deviceInfo = null;
            licenseFile = null;
            setConnectedState(false);
        }

        public void gettingDeviceInfo() {
        }

        public void deviceInfoReceived(final DeviceInfo deviceInfo) {
            SoftwareUpdatePanel.this.deviceInfo = deviceInfo;
            if (deviceInfo != null) {
                // The order matters. setConnectedState clears the device fields, so setDeviceInfo
                // must follow it. showProtocolSelection marks the protocol the controller reports.
                showProtocolSelection();
                setConnectedState(true);
                setDeviceInfo(deviceInfo);
                auditLogger.info("Connected to " + deviceInfo.toString());
            } else {
                setConnectedState(false);
            }

            // Runs for both null and non-null info. This ends the wait started in onConnect and
            // re-enables the connection options.
            SoftwareUpdateFrame.INSTANCE.setWaiting(false);
            setConnectOptionsEnabled(true);
            updateAction.updateEnabledState();
        }

        public void updateCompleted() {
        }

        public void updateStarted() {
        }

        public void updateFailed() {
        }

        public void stepStarted(String stepName) {
        }

        public void stepProgress(int percentageDone) {
        }

        public void stepCompleted() {
        }

        public void overallProgress(int percentageDone) {
        }

        public void warningMessage(String warningMessage) {
            // Warnings are shown in the disabled device name field through setDeviceInfoMsg.
            setDeviceInfoMsg(warningMessage);
        }
    }

    /**
     * This filter class filters out all files that do not have an extension
     * from the specified extensions list.
     */
    private static class FileExtensionFileFilter extends FileFilter {
        private String description;
        /**
         * Extensions are compared against getExtension's lowercase result, so entries must be
         * lowercase to match.
         */
        private Set<String> acceptedExtensions = new HashSet<String>();

        public FileExtensionFileFilter(String description, String[] acceptedExtensions) {
            this.description = description;
            this.acceptedExtensions.addAll(Arrays.asList(acceptedExtensions));
        }

        public boolean accept(File f) {
            // Directories are accepted so the chooser can still navigate into folders.
            if (f.isDirectory()) {
                return true;
            }

            String extension = SoftwareUpdatePanel.getExtension(f);
            return (extension != null) && acceptedExtensions.contains(extension);
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * This filter class filters out all files that do not have an extension
     * from the specified extensions list and don't correspond to the currently
     * attached device.
     */
    private class ConnectedDeviceUpdateFileFilter extends FileExtensionFileFilter {

        public ConnectedDeviceUpdateFileFilter(String description, String[] acceptedExtensions) {
            super(description, acceptedExtensions);
        }

        /**
         * Rejects every file when no device info is present. Otherwise a file needs an accepted
         * extension and a target device, reported by SoftwareUpdatePackageReader, equal
         * (case-sensitive) to the attached device's name. Files that fail to read are rejected,
         * and each candidate file is read while the chooser lists it.
         */
        public boolean accept(File f) {
            logger.debug("SoftwareUpdatePanel$ConnectedDeviceUpdateFileFilter.accept");

            if (f.isDirectory()) {
                return true;
            }

            if (deviceInfo == null) {
                return false;
            }

            if (super.accept(f)) {
                String attachedDevice = deviceInfo.getDevice();
                logger.debug("  attachedDevice = " + attachedDevice);

                try {
                    String updateFileTargetDevice = SoftwareUpdatePackageReader.getTargetDevice(f);
                    logger.debug("  updateFileTargetDevice = " + updateFileTargetDevice);

                    return updateFileTargetDevice.equals(attachedDevice);
                } catch (InvalidSoftwareUpdateFileException e) {
                    logger.debug("file " + f + " not a valid software update file", e);
                    return false;
                }

            } else {
                return false;
            }
        }
    }

    /**
     * Mirrors the protocol the controller reports using, for example after auto-detection chose
     * one.
     */
    public void showProtocolSelection() {
        tcpRadioButton.setSelected(updateController.isUsingTcp());
        udpRadioButton.setSelected(updateController.isUsingUdp());
    }

    /**
     * Picks the item with the most characters and measures it in the combo's font. Ties keep the
     * earlier item, and an empty combo measures "". It uses the combo's current graphics, which
     * the popup listener reads while the combo is on screen.
     */
    private static int getComboBoxPreferredWidth(JComboBox box)
    {
        String longestString = "";
        for (int i = 0; i < box.getItemCount(); i ++)
        {
            String str = (String)box.getItemAt(i);
            if (str.length() > longestString.length())
            {
                longestString = str;
            }
        }
        Graphics2D graphics = (Graphics2D)box.getGraphics();
        Font font = box.getFont();
        Rectangle2D rect = font.getStringBounds(longestString, graphics.getFontRenderContext());
        return (int)rect.getWidth();
    }

    private class FilenameTextFieldFocusAdapter extends FocusAdapter {

        public FilenameTextFieldFocusAdapter() {
            super();
        }

        public void focusLost(FocusEvent e) {
            logger.debug("SoftwareUpdatePanel$FilenameTextFieldFocusAdapter.focusLost; temporary = "
                    + e.isTemporary());
            // Same temporary-focus rule as the license field, so a window switch does not start
            // validation.
            if (! e.isTemporary()) {
                selectedUpdateFileChanged();
            }
        }
    }

    /**
     * Remembers the folder of the last chosen license under "LicenseFileDir" in preferences.
     * Without a stored folder, the chooser opens in the update file's folder.
     */
    private class BrowseForLicenseFile extends AbstractAction {
        private final PreferencesHelper php = new PreferencesHelper(BrowseForLicenseFile.class);
        private String licenseFileDir;

        private final String LICENSE_FILE_DIR = "LicenseFileDir";

        public BrowseForLicenseFile() {
            super("Browse");
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
            putValue(SHORT_DESCRIPTION, "Browse for license file");
            licenseFileDir = php.loadValue(LICENSE_FILE_DIR, null);

        }

        public void actionPerformed(ActionEvent e) {
            logger.debug("SoftwareUpdatePanel.actionPerformed");
            showLicenseFileSelectionDialog();
        }

        private void showLicenseFileSelectionDialog() {
            if (licenseFileDir != null) {
                fileChooser.setCurrentDirectory(new File(licenseFileDir));
            } else {
                fileChooser.setCurrentDirectory(updateFile.getParentFile());
            }

            fileChooser.setFileFilter(licenseFileFilter);
            // The chooser's parent is the application frame, so the dialog is modal to it.
            int returnVal = fileChooser.showOpenDialog(SoftwareUpdateFrame.INSTANCE);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                licenseFileDir = file.getParent();
                php.saveValue(LICENSE_FILE_DIR, licenseFileDir);
                licenseFilenameTextField.setText(file.getAbsolutePath());
                // setText does not fire the focus listener, so the change is applied directly
                // here.
                selectedLicenseFileChanged();
            }
        }
    }

    /**
     * Remembers the folder of the last chosen update file under "UpdateFileDir". The
     * connected-device filter is offered only when device info is known.
     */
    private class BrowseForUpdateFile extends AbstractAction {
        
        private final PreferencesHelper php = new PreferencesHelper(BrowseForLicenseFile.class);
        private String updateFileDir;

        private final String UPDATE_FILE_DIR = "UpdateFileDir";

        public BrowseForUpdateFile() {
            super("Browse");
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
            putValue(SHORT_DESCRIPTION, "Browse for update file");
            updateFileDir = php.loadValue(UPDATE_FILE_DIR, null);

        }

        public void actionPerformed(ActionEvent e) {
            logger.debug("SoftwareUpdatePanel.actionPerformed (browse button)");
            showUpdateFileSelectionDialog();
        }

        private void showUpdateFileSelectionDialog() {
            // Resetting the filters first removes the license filter left by the other browse
            // action and any earlier device filter.
            fileChooser.resetChoosableFileFilters();

            fileChooser.addChoosableFileFilter(updateFileFilter);
            if (deviceInfo != null) {
                fileChooser.addChoosableFileFilter(updateFileAndDeviceFilter);
            }

            if (updateFileDir != null) {
                fileChooser.setCurrentDirectory(new File(updateFileDir));
            }

            int returnVal = fileChooser.showOpenDialog(SoftwareUpdateFrame.INSTANCE);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                updateFileDir = file.getParent();
                php.saveValue(UPDATE_FILE_DIR, updateFileDir);
                updateFilenameCombo.setSelectedItem(file.getAbsolutePath());
                // If the combo's own action listener has already handled this selection, the
                // equality check in selectedUpdateFileChanged makes this call return early.
                selectedUpdateFileChanged();
            }
        }
    }
    
}
