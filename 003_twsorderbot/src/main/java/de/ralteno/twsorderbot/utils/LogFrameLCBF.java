/*
 * Builds the bot's main window. The top row holds help, settings and start buttons and a clock
 * that refreshes every second; below it sit a traffic-light panel and a scrolling log text area.
 * Elsewhere a thread waits on the shared CountDownLatch, and only the Start button counts it down.
 * Settings are edited in a separate tabbed frame that is filled from the shared
 * PropertiesConfiguration. When that frame closes, the values are written back to the
 * configuration and then to the properties file through Helpers.updateProperty, and the main
 * buttons stay disabled until then. Other code writes log lines through printLogAndUI and reaches
 * the panel and text area through the getters.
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
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The whole interface is built and shown inside the constructor, so every button field is already
 * set before any act/deact method or getter can be called on a constructed frame.
 */
public class LogFrameLCBF extends JFrame {

    // Properties
    PropertiesConfiguration prop;

    // UI Elements
    JTextArea textArea;
    /**
     * Traffic-light panel spanning all four columns of grid row 1; handed out by getTLPanel so
     * other code can change its state.
     */
    TrafficLightPanel tlPanel;
    /**
     * Used for two things: the timestamp prefix of every log line and the file writes made when
     * the settings frame closes.
     */
    Helpers helpers;
    /**
     * Properties file path passed to each updateProperty call when settings are saved.
     */
    String propertyFilename;
    // Buttons
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    JComboBox trade_variant;

    // Latch
    CountDownLatch latch;

    // Language
    LanguageLoader lang_strings;

    /**
     * Receives every message sent through printLogAndUI, and is passed on to the Telegram test and
     * to the property file updates.
     */
    Logger logger;

    /**
     * Lays the frame out as a three-row grid. Row 0 holds help, settings, start and the clock in
     * columns 0 to 3. Row 1 is the traffic-light panel and row 2 the log scroll pane, each
     * spanning four columns. Only the log pane has weights 1,1, so it takes all extra space when
     * the window is resized. No property values are read here; the configuration is read only when
     * the settings frame opens.
     */
    public LogFrameLCBF(String title, Logger logger, PropertiesConfiguration prop, Helpers helpers, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings) {
        super(title);

        // Stores the passed objects
        this.prop = prop;
        this.helpers = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        // Start window options

        // set the dimensions of the frame and close operation
        this.setSize(800, 1100);
        // Closing the main window ends the whole JVM, which also ends any thread still waiting on
        // the latch.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A null reference component centres the frame on the screen.
        this.setLocationRelativeTo(null);

        // sets Image as Icon for JFrame
        URL imageURL = getClass().getResource(iconPath);
        // Class.getResource resolves iconPath on the classpath: relative to this class's package,
        // or from the classpath root when it begins with a slash.
        this.setIconImage(new ImageIcon(imageURL).getImage());

        this.setLayout(new GridBagLayout());
        // The frame is kept on top only until it has been shown; the last lines of the constructor
        // switch this off again, so the window opens above other windows without staying pinned
        // there.
        this.setAlwaysOnTop(true);

        // Creates Help button
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        // Clicks do not move keyboard focus to this button; the same is done for the settings
        // button, while Start stays focusable.
        help_b.setFocusable(false);
        // Column 0 of row 0 with no fill and no weight, so the button keeps its preferred size
        // plus the 10-pixel internal padding.
        addGB(help_b, 0, 0, 1, 1,
                GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);
        // help button click action
        help_b.addActionListener(new ActionListener() {
            // Each click builds a fresh HTML pane from the localized help text. Every "---" in
            // that text is turned into "=" before the pane parses it as HTML.
            public void actionPerformed(ActionEvent e) {
                // Creates help documentation panel

                JEditorPane ep = new JEditorPane("text/html", (lang_strings.getStringById("help_content").replace("---","=")));

                // Any activated link opens the same fixed site in the default browser. The link's
                // own address in the event is not read, so every link in the help text leads to
                // that one page.
                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                            } catch (IOException | URISyntaxException ioException) {
                                // A failure to open the browser, or a malformed address, is
                                // rethrown unchecked on the event dispatch thread.
                                throw new RuntimeException(ioException);
                            }
                        }
                    }
                });

                // A JEditorPane only delivers hyperlink events while it is not editable, so this
                // line is what makes the links above clickable.
                ep.setEditable(false);

                // Modal dialog with no parent, so it is centred on the screen and blocks input
                // until it is dismissed.
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Creates Settings button
        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1,
                GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // Settings button click action
        settings_b.addActionListener(new ActionListener() {
            // Each click builds a new frame with new fields, each filled from prop at that moment,
            // so the dialog always shows the values from the last close.
            public void actionPerformed(ActionEvent e) {
                // Creates Settings Frame
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                settingsFrame.setSize(700, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // All three main buttons are disabled while the dialog is open. This keeps a
                // second settings frame from opening and Start from releasing the latch until
                // windowClosing turns them back on.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();

                // Adds tabs to pane
                settingsFrame.add(tabbedPane);

                // TECHNICAL
                JPanel technicalPanel = new JPanel();
                technicalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), technicalPanel);

                // account id
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Weightx 1 on the first label of each tab makes the single column fill the tab's
                // width. The fields use horizontal fill, so they stretch with it.
                addComponentToJFrame(technicalPanel, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(technicalPanel, account_id, 0, 1, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // port
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technicalPanel, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(technicalPanel, port, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // client id
                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technicalPanel, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                // Weighty 1 on the last row of a tab gives that row all spare vertical space. With
                // a top-left anchor, the rows stay packed at the top instead of being centred; the
                // other tabs repeat this on their last row.
                addComponentToJFrame(technicalPanel, client_id, 0, 5, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // GENERAL
                JPanel generalPanel = new JPanel();
                generalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), generalPanel);

                // disclaimer
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(generalPanel, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(generalPanel, accept_legal_disclaimer, 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // license key
                JPasswordField license_key = new JPasswordField("");
                // The field masks the key on screen; it is read back with getPassword and turned
                // into a String when saved.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(generalPanel, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(generalPanel, license_key, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // TRADING
                JPanel tradePanel = new JPanel();
                tradePanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), tradePanel);

                // amount of contracts
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_number"));
                addComponentToJFrame(tradePanel, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(tradePanel, contracts_amount, 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // buy price offset
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(tradePanel, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(tradePanel, buy_price_offset, 0, 3, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                // transmit trades
                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                // The check box starts from the stored auto_transmit_orders flag and is saved back
                // under that key.
                transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
                addComponentToJFrame(tradePanel, transmit_order, 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 5);
                addComponentToJFrame(tradePanel, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 5, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 5);

                // technical entry condition
                JCheckBox ta_entry_condition = new JCheckBox("SPX above SMA 5 and Open until now min 0.2% up");
                ta_entry_condition.setSelected(prop.getBoolean("ta_entry_condition"));
                addComponentToJFrame(tradePanel, ta_entry_condition, 0, 6, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 5);

                // SCHEDULING
                JPanel schedulingPanel = new JPanel();
                schedulingPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), schedulingPanel);

                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("desc_time_lcbf_1"));
                // The only setting on the scheduling tab. Its description label in row 1 carries
                // the weighty that pushes both rows to the top.
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(schedulingPanel, wait_for_entry_time, 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                        10, 10);
                addComponentToJFrame(schedulingPanel, new JLabel(lang_strings.getStringById("desc_time_lcbf_2")), 0, 1, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 5);


                // COMFORT SETTINGS
                JPanel comfortPanel = new JPanel();
                comfortPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), comfortPanel);

                // telegram notification
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfortPanel, send_telegram_notification, 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                        10, 10);


                // telegram chat_id
                JTextField telegram_chat_id;
                telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only if notifications were stored as on. The
                // listener below then keeps it in step with the check box.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfortPanel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(comfortPanel, telegram_chat_id, 0, 2, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                        10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The field's enabled state simply follows the check box: ticked enables
                        // it, unticked disables it.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // The test sends to whatever ID is typed at that moment, before anything is saved.
                // The button stays usable even when the notification check box is off.
                JButton test_telegram_b = new JButton("Test Telegram");

                addComponentToJFrame(comfortPanel, test_telegram_b, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                        10, 10);

                test_telegram_b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A new notifier is created per click and sends a fixed test text.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                // The frame is shown before its window listener is attached. The listener is still
                // in place for any close the user makes, since closing needs user action after
                // this handler returns.
                settingsFrame.setVisible(true);

                // When the settings frame gets closed, the settings are stored and the buttons reactivated
                settingsFrame.addWindowListener(new WindowAdapter() {
                    // The settings frame is disposed when it is closed, and this handler runs on
                    // that close before the disposal. Closing is the only way
                    // settings are applied; there is no cancel.
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Stores new settings in prop variable in memory
                        prop.setProperty("account_id", account_id.getText());
                        // Each value goes into the in-memory configuration first, because the file
                        // updates below read their values back from prop rather than from the
                        // fields. Check boxes are stored as Boolean objects; text fields are
                        // stored as typed, with no conversion.
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_number", contracts_amount.getText());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("auto_transmit_orders", transmit_order.isSelected());
                        prop.setProperty("ta_entry_condition", ta_entry_condition.isSelected());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());

                        // updates config file in filesystem for persistence
                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        // Boolean keys are written as text. For example, a ticked disclaimer box
                        // is read back by getBoolean as true and written to the file as "true".
                        helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helpers.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        helpers.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
                        helpers.updateProperty(propertyFilename, "ta_entry_condition", Boolean.toString(prop.getBoolean("ta_entry_condition")), logger);
                        helpers.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        helpers.updateProperty(propertyFilename, "contracts_number", prop.getString("contracts_number"), logger);
                        helpers.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        helpers.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                        // The main buttons are enabled again only after all twelve file updates
                        // have run, so Start cannot be pressed while the file is still being
                        // written.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }

        });

        // Creates Start button
        start_b = new JButton("Start");

        // Start stays focusable and is coloured green so it stands out from the other two buttons.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1,
                GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);
        // Start click action -> releases the waiting latch
        start_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the latch count by one, and waiting threads go on when it
                // reaches zero. With a latch of count 1, the first click releases them; later
                // clicks at zero have no effect, and the button itself stays enabled.
                latch.countDown();
            }
        });


        // Single clock source shared by the initial label text and every timer tick.
        TimeCalc tc = new TimeCalc();

        JLabel time = new JLabel();
        // Wrapping the text in html tags makes the JLabel render it as HTML.
        time.setText("<html><body>" + this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1,
                GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // A Swing Timer fires on the event dispatch thread, so the label can be updated directly
        // in the callback. It fires every 1000 ms for as long as the timer runs, which gives a
        // clock with one-second resolution.
        Timer stopwatch = new Timer(1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });

        stopwatch.start();


        // Creates Traffic Light Panel
        this.tlPanel = new TrafficLightPanel(lang_strings);

        // sets the border of the panel that is responsible for components
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));

        // adds Traffic Light Panel to JFrame
        addGB(tlPanel, 0, 1, 4, 1,
                GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10),
                1, 1);

        // Creates Log TextArea
        this.textArea = new JTextArea();


        // The textArea`s properties
        this.textArea.setEditable(false);
        // Line wrapping, together with the horizontal scroll policy below, keeps long log lines
        // readable without sideways scrolling.
        this.textArea.setLineWrap(true);

        JScrollPane scroll = new JScrollPane(this.textArea);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Always showing the vertical bar keeps the text width from changing when the log first
        // grows past one screen.
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // keeps the log scrolled to the bottom while the view is near the end or at the top
        scroll.getVerticalScrollBar().addAdjustmentListener( adjustmentEvent -> {
            // Measured in scroll units against the pane's pixel height. For example, with a
            // maximum of 2000 and a pane 400 high, a value of 1560 gives 1610, which is over 1600,
            // so the view snaps to the end. A value of 1500 gives 1550, which is not over, so it
            // stays put. New appended lines raise the maximum, so a view that was already near the
            // end follows them.
            if (adjustmentEvent.getAdjustable().getValue() + 50 > (adjustmentEvent.getAdjustable().getMaximum() - scroll.getHeight())) {
                adjustmentEvent.getAdjustable().setValue(adjustmentEvent.getAdjustable().getMaximum());
            } else if (adjustmentEvent.getAdjustable().getValue() == 0) {
                // A view scrolled right up to value 0 is also sent to the end.
                adjustmentEvent.getAdjustable().setValue(adjustmentEvent.getAdjustable().getMaximum());
            }
        });

        // This listener checks when a link in the textArea is getting clicked
        this.textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                int x = me.getX();
                int y = me.getY();
                // Turns the click point into a character offset in the whole text, which is
                // compared below with where each word starts.
                int pos = textArea.viewToModel2D(new Point(x, y));
                String textApp = textArea.getText();

                String[] arr;
                // The split is on single whitespace characters. Runs of whitespace give empty
                // words of length 0, and adding length plus 1 for each word keeps offset equal to
                // the true start of the next word. For example, "ab  cd" splits into "ab", "" and
                // "cd" with starts 0, 3 and 4, matching the real indices.
                arr = textApp.split("\\s"); // splitting text on whitespace
                int offset = 0;
                for (String word : arr) {
                    int wordStart = offset;
                    offset += word.length() + 1;

                    // Only words that begin with an http or https scheme count as links. Any
                    // trailing punctuation stays part of the word and is handed to the browser
                    // with it.
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // The range is measured from the place where this word sits in the text.
                        int start = wordStart;
                        int end = start + word.length();
                        // The check includes end, so a click just after the last character of a
                        // link still opens it.
                        if (pos >= start && pos <= end) {
                            try {
                                // The link is highlighted before the browser opens, so the
                                // selection shows which word was taken.
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // A malformed address or a failed browser launch is printed to the
                                // error stream rather than to the logger, and the loop goes on
                                // with the next word.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // adds JTextArea to JFrame
        addGB(scroll, 0, 2, 4, 1,
                GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10),
                1, 1);

        // shows the JFrame
        this.setVisible(true);
        this.validate();
        this.setAlwaysOnTop(false);
    }

    /**
     * Disables settings and Start but leaves help enabled, unlike the settings dialog, which
     * disables all three.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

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
        this.start_b.setEnabled(false);
    }

    public void actStartBtn() {
        this.start_b.setEnabled(true);
    }

    /**
     * Returns the live log component, not a copy; text appended through it shows in the window and
     * counts toward the scroll snapping.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /**
     * Returns the same panel instance that is laid out in row 1, so changes made through it appear
     * directly in the frame.
     */
    public TrafficLightPanel getTLPanel() {
        return this.tlPanel;
    }

    /**
     * Adds a component to the frame's own grid. The parameters map one-to-one onto
     * GridBagConstraints fields; for example, width 4 makes a component span all four columns of
     * the top row.
     */
    private void addGB(Component comp,
                       int x,
                       int y,
                       int width,
                       int height,
                       int Fill,
                       double weightx,
                       double weighty,
                       int Anchor,
                       Insets insets,
                       int ipadx,
                       int ipady) {

        // A fresh constraints object is built on each call, so no layout settings carry over from
        // one component to the next. The local variable shares the class's name, so the type is
        // not referred to inside this method.
        GridBagConstraints GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = x;
        GridBagConstraints.gridy = y;
        GridBagConstraints.gridwidth = width;
        GridBagConstraints.gridheight = height;
        GridBagConstraints.fill = Fill;
        GridBagConstraints.weightx = weightx;
        GridBagConstraints.weighty = weighty;
        GridBagConstraints.anchor = Anchor;
        GridBagConstraints.insets = insets;
        GridBagConstraints.ipadx = ipadx;
        GridBagConstraints.ipady = ipady;

        add(comp, GridBagConstraints);
    }

    /**
     * Same mapping as addGB, but the component goes into the given panel rather than the frame. It
     * is used for every row of the settings tabs.
     */
    private void addComponentToJFrame(JPanel j,
                                      Component comp,
                                      int x,
                                      int y,
                                      int width,
                                      int height,
                                      int Fill,
                                      double weightx,
                                      double weighty,
                                      int Anchor,
                                      Insets insets,
                                      int ipadx,
                                      int ipady) {

        GridBagConstraints GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = x;
        GridBagConstraints.gridy = y;
        GridBagConstraints.gridwidth = width;
        GridBagConstraints.gridheight = height;
        GridBagConstraints.fill = Fill;
        GridBagConstraints.weightx = weightx;
        GridBagConstraints.weighty = weighty;
        GridBagConstraints.anchor = Anchor;
        GridBagConstraints.insets = insets;
        GridBagConstraints.ipadx = ipadx;
        GridBagConstraints.ipady = ipady;

        // Each panel has its own GridBagLayout, so grid rows restart at 0 on every tab.
        j.add(comp, GridBagConstraints);

    }

    /**
     * Sends the plain message to the logger, then appends the same message to the window, prefixed
     * with helpers.nowReadable(), a colon and a space, and ended with a newline. Each call adds
     * exactly one line to the text area. The growing scroll maximum then lets the adjustment
     * listener keep the view at the newest line.
     */
    public void printLogAndUI(String msg) {
        logger.info(msg);
        this.textArea.append(helpers.nowReadable()+": "+msg + "\n");
    }
}
