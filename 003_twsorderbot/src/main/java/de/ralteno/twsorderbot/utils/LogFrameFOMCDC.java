/*
 * Builds and runs the main window of an order bot: a button row (help, settings, start), a clock
 * label refreshed every second, a traffic-light status panel and a scrolling log area. Settings
 * are edited in a separate tabbed window that loads its values from the shared
 * PropertiesConfiguration and, when that window closes, writes them back both into that object
 * and, key by key, into the properties file through Helpers.updateProperty. While the settings
 * window is open, all three main buttons are disabled, and closing it enables them again. Pressing
 * Start counts down the CountDownLatch given by the caller, which is how the window signals the
 * start. Other code reports progress through printLogAndUI and reaches the log area and status
 * panel through the two getters.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameFOMCDC extends JFrame {

    /**
     * Configuration object handed in by the caller and changed in place when settings are saved,
     * so the caller's own reference sees the new values without reloading the file.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    /**
     * Provides updateProperty, which persists single keys to propertyFilename, and nowReadable,
     * which stamps log lines in printLogAndUI.
     */
    Helpers he;
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Latch shared with the caller; each press of Start counts it down once, and presses after it
     * reaches zero have no further effect.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;
    /**
     * These five fields are created again each time the settings window opens. They are fields
     * rather than locals so that upd_alloc_type, a method of the settings listener, can toggle
     * their visibility; they always refer to the most recently opened settings window.
     */
    JTextField contracts_fixed;
    JTextField allocation_percent;
    JComboBox alloc_variant;
    JLabel contracts_fixed_desc;
    JLabel allocation_percent_desc;

    /**
     * Builds the whole frame on a GridBagLayout. Row 0 holds the help, settings and Start buttons
     * and the clock in columns 0 to 3. Row 1 holds the traffic-light panel and row 2 the log area,
     * each spanning all four columns. The frame is shown before the constructor returns.
     * internal_icon must name a classpath resource: getResource returns null otherwise, and the
     * ImageIcon constructor then fails with an exception.
     */
    public LogFrameFOMCDC(String ftitle, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String internal_icon, LanguageLoader lang_strings) {

        super(ftitle);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        setSize(800, 1100);
        // Closing the main window ends the whole JVM. The settings window is disposed on close
        // instead.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // The icon path is resolved relative to this class's package unless it starts with a
        // slash.
        URL iconURL = getClass().getResource(internal_icon);
        ImageIcon icon = new ImageIcon(iconURL);
        this.setIconImage(icon.getImage());
        this.setLayout(new GridBagLayout());
        // Always-on-top is set only during construction, so the new window comes up in front of
        // others. The last line of the constructor clears it again.
        this.setAlwaysOnTop(true);

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // The fill argument 0 equals GridBagConstraints.NONE, so each button keeps its preferred
        // size in its cell.
        addGB(help_b, 0, 0, 1, 1, 0, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The help text comes from the language strings and is rendered as HTML after each
                // "---" is replaced by "=".
                JEditorPane ep = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));

                ep.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                // Activating any link in the help text opens this one fixed
                                // address in the default browser; the URL of the clicked link is
                                // not read.
                                Desktop.getDesktop().browse(new URI("https://www.bot-vendor.example/"));
                            }
                            catch (IOException | URISyntaxException ex) {
                                // A browse failure is rethrown unchecked on the Swing event
                                // thread, so the dialog stays open and the error goes to that
                                // thread's exception handler.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                ep.setEditable(false);

                // A null parent centres the dialog on the screen instead of on this frame.
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, 0, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Each click builds a fresh settings window with six tabs, each read from prop. Saving
        // happens only in the windowClosing handler registered at the end of this method.
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {

                /**
                 * Settings Window
                 */
                JFrame settings = new JFrame(lang_strings.getStringById("gui_settings"));
                settings.setSize(700, 700);
                // Disposing instead of exiting keeps the main window and the application running
                // after the settings window is closed.
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);

                // All three buttons stay disabled while settings are open. This stops a second
                // settings window and a start with half-edited values; they are enabled again in
                // windowClosing.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settings.add(tabbedPane);

                // Technical Settings (Tab)
                JPanel technicalSettingsTab = new JPanel();
                technicalSettingsTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), technicalSettingsTab);

                // Account ID
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Within each tab, labels sit on even rows and their inputs on the following odd
                // rows. The weightx of 1 on the first row's label lets the single column stretch
                // to the window width.
                addComponentToJFrame(technicalSettingsTab, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technicalSettingsTab, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Port
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technicalSettingsTab, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technicalSettingsTab, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Client ID
                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technicalSettingsTab, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // The weighty of 1 on the last component of a tab takes all spare vertical space,
                // which keeps the rows above packed at the top of the tab.
                addComponentToJFrame(technicalSettingsTab, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // General Settings (Tab)
                JPanel generalSettingsTab = new JPanel();
                generalSettingsTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), generalSettingsTab);

                // Please agree to this disclaimer
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(generalSettingsTab, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generalSettingsTab, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // License Key
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(generalSettingsTab, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generalSettingsTab, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);



                // Trade Settings
                JPanel tradeConfigurationTab = new JPanel();
                tradeConfigurationTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), tradeConfigurationTab);

                // Entry order price offset
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(tradeConfigurationTab, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConfigurationTab, buy_price_offset, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Auto Transmit Orders
                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
                addComponentToJFrame(tradeConfigurationTab, transmit_order, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(tradeConfigurationTab, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                addComponentToJFrame(tradeConfigurationTab, new JSeparator(), 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                // Position Sizing Tab
                JPanel positionsiziningTab = new JPanel();
                positionsiziningTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("pos_size"), positionsiziningTab);

                // Position Sizing - Variant
                String[] items = {
                        "Variante 1: Fixed Allocation",
                        "Variante 2: Variable Allocation"
                };
                // The two item strings must match exactly the literals compared in upd_alloc_type,
                // and the stripped text of the selected item is what gets saved under
                // alloc_variant.
                alloc_variant = new JComboBox(items);
                // On a non-editable JComboBox, a stored value that matches no item leaves the
                // selection unchanged, so the first item stays selected.
                alloc_variant.setSelectedItem(prop.getString("alloc_variant"));
                addComponentToJFrame(positionsiziningTab, new JLabel("Allocation variants:"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(positionsiziningTab, alloc_variant, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                addComponentToJFrame(positionsiziningTab, new JLabel("Fixed Allocation: Die Anzahl der angegebenen Kontrakte wird getradet."), 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(positionsiziningTab, new JLabel("Variable Allocation: Die Anzahl der Kontrakte wird anhand der Allokation in Prozent und dem NLV berechnet."), 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

                // Nr. Contracts
                contracts_fixed = new JTextField();
                contracts_fixed.setText(prop.getString("contracts_number"));
                contracts_fixed_desc = new JLabel(lang_strings.getStringById("nr_contracts"));
                addComponentToJFrame(positionsiziningTab, contracts_fixed_desc, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(positionsiziningTab, contracts_fixed, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Allocation in %
                allocation_percent = new JTextField();
                allocation_percent.setText(prop.getString("allocation_percent"));
                allocation_percent_desc = new JLabel("Allocation in Percent, e.g. 1 or 0.5");
                addComponentToJFrame(positionsiziningTab, allocation_percent_desc, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(positionsiziningTab, allocation_percent, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // The listener is attached only after the stored value has been selected, so that
                // selection does not fire it. The explicit call below sets the initial visibility
                // instead.
                alloc_variant.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        upd_alloc_type();
                    }
                });
                upd_alloc_type();


                // Scheduling Tab
                JPanel schedulingTab = new JPanel();
                schedulingTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), schedulingTab);

                JCheckBox wait_for_entry_time = new JCheckBox("Auf die Einstiegszeit, Mittwoch um 9:32, US/Eastern warten.");
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(schedulingTab, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                addComponentToJFrame(schedulingTab, new JLabel("Falls deaktiviert, wird der Trade sofort er\u00f6ffnet, kann zum testen benutzt werden."), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);
        

                // Komfort Funktionen Tab
                JPanel komfortSettingsTab = new JPanel();
                komfortSettingsTab.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), komfortSettingsTab);

                // Telegram Notifications
                JCheckBox send_telegram_notification_c = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification_c.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(komfortSettingsTab, send_telegram_notification_c, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // Telegram Chat ID
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only when notifications are switched on in the
                // saved config. Afterwards the checkbox listener keeps the two in step.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(komfortSettingsTab, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(komfortSettingsTab, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification_c.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {

                        if (send_telegram_notification_c.isSelected())
                            telegram_chat_id.setEnabled(true);
                        else
                            telegram_chat_id.setEnabled(false);
                    }
                });

                JButton test_telegram = new JButton("Test Telegram");
                addComponentToJFrame(komfortSettingsTab, test_telegram, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // The test sends to whatever the chat ID field currently holds, even unsaved or
                // disabled text, using a new notifier for each click.
                test_telegram.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        TelegramNotifier tg = new TelegramNotifier();
                        tg.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });

                settings.setVisible(true);

                // Closing the window is the only save path. Every input is copied into prop first
                // and then written to the file one key at a time, and the main buttons are enabled
                // last.
                settings.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent ev) {
                    /*
                     * Write the config file
                     */
                    prop.setProperty("account_id", account_id.getText());
                    prop.setProperty("port", port.getText());
                    prop.setProperty("client_id", client_id.getText());
                    // Checkbox states are stored as Boolean objects in prop and turned back into
                    // "true" or "false" text below, when written to the file.
                    prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());

                    // Trade Variante Parameter
                    prop.setProperty("contracts_number", contracts_fixed.getText());
                    prop.setProperty("allocation_percent", allocation_percent.getText());
                    
                    // getPassword returns a char array, which is turned into a String so it can be
                    // stored like the other text values.
                    prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                    prop.setProperty("buy_price_offset", buy_price_offset.getText());
                    prop.setProperty("auto_transmit_orders", transmit_order.isSelected());

                    // Telegram
                    prop.setProperty("send_telegram_notification", send_telegram_notification_c.isSelected());
                    prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                    // scheduling
                    prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());

                    // The combo box is raw-typed, so the selection is an Object and is turned into
                    // text with toString before being stripped.
                    prop.setProperty("alloc_variant", alloc_variant.getSelectedItem().toString().strip());


                    // Each updateProperty call gets the file name, the key and its value as text.
                    // Values are read back from prop rather than from the widgets, so the file
                    // holds exactly what prop holds.
                    he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                    he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                    he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                    he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);

                    he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                    he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                    he.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
                    he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                    
                    he.updateProperty(propertyFilename, "contracts_number", prop.getString("contracts_number"), logger);
                    he.updateProperty(propertyFilename, "allocation_percent", prop.getString("allocation_percent"), logger);

                    he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                    he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                    // Trade Variant
                    he.updateProperty(propertyFilename, "alloc_variant", prop.getString("alloc_variant"), logger);


                    // Start is enabled here regardless of its state before the settings window
                    // opened.
                    actStartBtn();
                    actHelpBtn();
                    actSettingsBtn();
                    }
                });

            }

            /**
             * Shows or hides the input fields depending on the trading variants
             */
            private void upd_alloc_type() {
                // Shows the contract-count input for the fixed variant or the percentage input for
                // the variable variant, each with its label, and hides the other pair. Any other
                // selected text throws a RuntimeException; when this runs from the combo box
                // listener, it surfaces on the event thread.
                if (alloc_variant.getSelectedItem().toString().strip().equals("Variante 1: Fixed Allocation")) {
                    contracts_fixed.setVisible(true);
                    contracts_fixed_desc.setVisible(true);
                    allocation_percent.setVisible(false);
                    allocation_percent_desc.setVisible(false);
                }
                else if (alloc_variant.getSelectedItem().toString().strip().equals("Variante 2: Variable Allocation")) {
                    contracts_fixed.setVisible(false);
                    contracts_fixed_desc.setVisible(false);
                    allocation_percent.setVisible(true);
                    allocation_percent_desc.setVisible(true);
                }
                else 
                    throw new RuntimeException("Trade Variant invalid");
            }
        });

        start_b = new JButton("Start");
        // Unlike help and settings, Start stays focusable and is painted green.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, 0, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only the latch is touched here; the button is not disabled, so repeated presses
                // just count down again.
                latch.countDown();
            }
        });

        // The clock label uses HTML markup and is filled once here, so it shows the time before
        // the first timer tick.
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        time.setText("<html><body>" + this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // A Swing Timer fires on the event thread, so the label can be updated directly. With a
        // 1000 ms delay it refreshes about once per second for as long as the frame exists.
        Timer t = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        t.start();

        /**
         * Description Panel
         */
        tlPanel = new TrafficLightPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));

        // Spans all four columns of row 1. Its weightx of 1 stretches it horizontally, and the
        // fill of 0 keeps its preferred height.
        addGB(tlPanel, 0, 1, 4, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        // Lines wrap at the area width, which matches the scroll pane below never showing a
        // horizontal scroll bar.
        textArea.setLineWrap(true);
  
        JScrollPane logPanel = new JScrollPane(textArea);
        logPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        logPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Keeps the log pinned to the bottom. If the scroll value is within 50 pixels of the
        // bottom region, or exactly 0, it is pushed to the maximum. Example with maximum 1000 and
        // pane height 300: value 660 gives 710 > 700 and jumps to 1000. Value 600 gives 650, which
        // is not > 700, so it stays. Scrolling fully to the top also jumps back to the bottom.
        logPanel.getVerticalScrollBar().addAdjustmentListener(e -> {
            if ((e.getAdjustable().getValue() + 50 > e.getAdjustable().getMaximum() - logPanel.getHeight()) || e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });
        // Clicking on an http or https address in the log selects that address and opens it in the
        // default browser.
        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                
                // The click point is converted to a character offset within the text, which is
                // then compared with each word's span.
                int offset = textArea.viewToModel2D(new Point(x, y));
                
                String text = textArea.getText();
                int pos = 0;
                for (String word : text.split("\\s")) {
                    int wordStart = pos;
                    pos += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // The start is this word's own position in the text, so each copy of a
                        // repeated URL is matched at its own place.
                        int start = wordStart;
                        int end = start + word.length();
                        // The end bound is inclusive, so a click on the character just after the
                        // URL still opens it. In the example above, offsets 4 to 15 match.
                        // Failures are printed and do not stop the loop.
                        if (offset >= start && offset <= end) {
                            try {
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Fill 1 (GridBagConstraints.BOTH) with both weights at 1 makes the log area take all
        // space left over by the rows above.
        addGB(logPanel, 0, 2, 4, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);
        
        
        // The frame is shown and its layout validated before always-on-top is turned off again.
        setVisible(true);
        validate();
        setAlwaysOnTop(false);
    }

    /**
     * Disables settings and Start but leaves help enabled.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

    /**
     * These enable and disable helpers are used by the settings window and are public so other
     * code can lock or unlock the controls.
     */
    public void deactSettingsBtn() {
        this.settings_b.setEnabled(false);
    }

    public void deactHelpBtn() {
        this.help_b.setEnabled(false);
    }

    public void actHelpBtn() {
        this.help_b.setEnabled(true);
    }

    public void actSettingsBtn() {
        this.settings_b.setEnabled(true);
    }

    public void deactStartBtn() {
        start_b.setEnabled(false);
    }

    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    /**
     * Returns the live log component, not a copy, so callers can append to it or read from it
     * directly.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    // helper function for addGB = addGridBag (abgekürzt zu gb)
    private void addGB(Component component, int x, int y, int width, int heigth, int fill, double weightx, double weighty, int anchor, Insets insets, int ipx, int ipy) {
        // Builds a new GridBagConstraints for each call, so no constraint values carry over from
        // one component to the next, and adds the component to this frame.
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = x;
        gb.gridy = y;
        gb.gridwidth = width;
        gb.gridheight = heigth;
        gb.fill = fill;
        gb.weightx = weightx;
        gb.weighty = weighty;
        gb.anchor = anchor;
        gb.insets = insets;
        gb.ipadx = ipx;
        gb.ipady = ipy;
        this.add(component, gb);
    }

    /**
     * Does the same as addGB but adds the component to the given panel, which the settings tabs
     * use for their own GridBagLayouts.
     */
    private void addComponentToJFrame(JPanel p, Component component, int x, int y, int width, int heigth, int fill, double weightx,
            double weighty, int anchor, Insets insets, int ipx, int ipy) {
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = x;
        gb.gridy = y;
        gb.gridwidth = width;
        gb.gridheight = heigth;
        gb.fill = fill;
        gb.weightx = weightx;
        gb.weighty = weighty;
        gb.anchor = anchor;
        gb.insets = insets;
        gb.ipadx = ipx;
        gb.ipady = ipy;
        p.add(component, gb);
    }

    /**
     * This function prints the message to the log and the UI.
     *
     * @param a_msg Message to print
     */
    public void printLogAndUI(String a_msg){
        // The message goes to the logger unchanged, and to the log area with a readable timestamp
        // in front and a line break after it, so each call adds one line.
        logger.info(a_msg);
        this.textArea.append(this.he.nowReadable() + ": " + a_msg+"\n");
    }
}
