/*
 * Builds the bot's main Swing window: a row of help, settings and Start buttons above a read-only
 * log text area that scrolls to new text and that other code fills through getTextArea. The
 * settings button opens a tabbed editor pre-filled from the shared PropertiesConfiguration. When
 * that editor's window is closed, its values are copied back into the configuration and passed key
 * by key to he.updateProperty with the property file name. Start disables all three buttons and
 * counts down the shared CountDownLatch, so any thread blocked in await on it can go on once the
 * count reaches zero. While the settings editor is open, all three buttons stay disabled.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a GUI for our bot. It represents and allows to
 * change our options via the "configuration2." lib.
 */
public class LogFrameFBPS extends JFrame {
    private static final Logger log = LoggerFactory.getLogger(LogFrameFBPS.class);

    /**
     * Log output area; getTextArea hands this same instance to other code, which appends to it.
     */
    JTextArea textArea;
    /**
     * Shared in-memory configuration. The settings editor reads its starting values from here and
     * writes edited values back here before each key is persisted.
     */
    PropertiesConfiguration prop;
    Helpers he;
    /**
     * Property file path passed unchanged to every he.updateProperty call when settings are saved.
     */
    String propertyFilename;
    /**
     * The three header buttons are kept as fields so the act/deact methods can toggle them from
     * the settings editor and from countDownLatch.
     */
    JButton settings;
    JButton start;
    JButton help;
    /**
     * Counted down exactly once per Start click through countDownLatch; this class never waits on
     * it.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;

    /**
     *
     * @param title GUI title.
     * @param prop Property variable.
     * @param he Helper variable.
     * @param latch CountDownLatch variable.
     * @param propertyFilename String of the property file filepath.
     * @param icon Icon Path.
     * @param lang_str LanguageLoader variable to query for strings.
     */
    public LogFrameFBPS(
            final String title,
            java.util.logging.Logger logger,
            final PropertiesConfiguration prop,
            final Helpers he,
            final CountDownLatch latch,
            final String propertyFilename,
            final String icon,
            final LanguageLoader lang_str
    ) {
        // The constructor builds the whole main window, wires every listener and shows the frame
        // before returning, so the frame is already on screen when the caller gets it.
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_str;
        // The frame is sized before setLocationRelativeTo(null) so that the 1200x600 window is the
        // one centred on the screen.
        setSize(1200, 600);

        // Closing the main window ends the application, whereas the settings window below uses
        // DISPOSE_ON_CLOSE so closing it only disposes that window.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // getResource resolves the icon path against this class's package unless it begins with a
        // slash, so the icon must be on the classpath rather than a plain file path.
        URL url = this.getClass().getResource(icon);
        ImageIcon image = new ImageIcon(url);
        setIconImage(image.getImage());

        // The frame uses one GridBagLayout grid: row 0 holds help, settings and Start in columns 0
        // to 2, and row 1 holds the log area spanning all three columns.
        setLayout(new GridBagLayout());
        // Always-on-top is switched on here and off again at the end of the constructor, which
        // lifts the window above others when it first appears without pinning it there.
        setAlwaysOnTop(true);

        this.help = new JButton(lang_strings.getStringById("gui_help_con"));
        this.help.setFocusable(false);
        addGB(this.help, 0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        this.help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The localized help text is rendered as HTML after each "---" in it is replaced
                // with "=".
                JEditorPane ep = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
                // Every activated link in the help text opens the same fixed address in the
                // default browser, whatever link was clicked. Hover events are ignored because
                // only ACTIVATED is handled.
                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A browser or URI failure is rethrown unchecked and so surfaces
                                // on the event dispatch thread instead of being shown to the user.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                ep.setEditable(false);
                // The dialog is modal with no parent, so it blocks input to the help button's
                // handler until dismissed and centres on the screen.
                JOptionPane.showMessageDialog(null, ep, "App", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        this.settings = new JButton(lang_strings.getStringById("gui_settings"));
        this.settings.setFocusable(false);
        addGB(this.settings, 1, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        this.settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings window and new controls are built on every click. Nothing is
                // cached, so each opening reloads every value from prop.
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                settingsFrame.setSize(500, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);
                settingsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

                // All three buttons are disabled before the editor appears. This stops a second
                // editor from opening and stops Start from counting down the latch while values
                // are being edited; the closing handler re-enables them.
                deactStartBtn();
                deactSettingsBtn();
                deactHelpBtn();

                JTabbedPane tabbedPane = new JTabbedPane();

                settingsFrame.add(tabbedPane);

                JPanel ibkr_panel = new JPanel();
                ibkr_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), ibkr_panel);

                JLabel label1 = new JLabel(lang_strings.getStringById("acc_id"));
                // Each field starts with the value currently held in prop, not the value in the
                // file.
                JTextField account_id = new JTextField(LogFrameFBPS.this.prop.getString("account_id"));

                // In each tab the first component gets weightx 1.0 so its single column fills the
                // panel's width, and the later rows use weightx 0.0.
                addComponentToJFrame(ibkr_panel, label1, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(ibkr_panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JLabel label2 = new JLabel(lang_strings.getStringById("port"));
                JTextField port = new JTextField(LogFrameFBPS.this.prop.getString("port"));
                addComponentToJFrame(ibkr_panel, label2, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(ibkr_panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JLabel label3 = new JLabel(lang_strings.getStringById("client_id"));
                JTextField client_id = new JTextField(LogFrameFBPS.this.prop.getString("client_id"));

                addComponentToJFrame(ibkr_panel, label3, 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                // The last row of a tab gets a non-zero weighty, so spare vertical space goes to
                // that row and, with FIRST_LINE_START anchoring, the fields stay packed at the
                // top.
                addComponentToJFrame(ibkr_panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.5, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JPanel general_panel = new JPanel();
                general_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), general_panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(LogFrameFBPS.this.prop.getBoolean("accept_legal_disclaimer"));

                JLabel label5 = new JLabel(lang_strings.getStringById("disc_text"));
                addComponentToJFrame(general_panel, label5, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(general_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                // The password field masks the key on screen. On save, getPassword's char array is
                // turned back into a String with String.valueOf before it is stored.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(LogFrameFBPS.this.prop.getString("license_key"));
                JLabel label6 = new JLabel(lang_strings.getStringById("license_key"));
                addComponentToJFrame(general_panel, label6, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(general_panel, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JPanel scheduling_panel = new JPanel();
                scheduling_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), scheduling_panel);

                // Create a checkbox
                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("wait_entry_time"));
                wait_for_entry_time.setSelected(LogFrameFBPS.this.prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(scheduling_panel, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

// Create a text field
                JTextField entry_time = new JTextField();
                entry_time.setText(LogFrameFBPS.this.prop.getString("entry_time"));
                // The entry-time field's starting enabled state mirrors the saved flag, and the
                // listener below keeps it in step with the checkbox afterwards. Its text is saved
                // on close whether the field is enabled or not.
                entry_time.setEnabled(LogFrameFBPS.this.prop.getBoolean("wait_for_entry_time")); // Enabled only when waiting for the entry time

// Add the text field to the panel
                addComponentToJFrame(scheduling_panel, entry_time, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

// Add an action listener to the checkbox
                wait_for_entry_time.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (wait_for_entry_time.isSelected()) {
                            entry_time.setEnabled(true); // Enable the text field if the checkbox is selected
                        } else {
                            entry_time.setEnabled(false); // Disable the text field if the checkbox is not selected
                        }
                    }
                });
                JPanel trade_conf_panel = new JPanel();
                trade_conf_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), trade_conf_panel);

                // Create the underlying and DTE radio buttons
                JRadioButton radioButton0 = new JRadioButton("SPY, S&P 500 ETF");
                radioButton0.setSelected(true);
                addComponentToJFrame(trade_conf_panel, radioButton0, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                JRadioButton radioButton1 = new JRadioButton("4 DTE");
                JRadioButton radioButton2 = new JRadioButton("5 DTE");
                JRadioButton radioButton3 = new JRadioButton("6 DTE");
                JRadioButton radioButton4 = new JRadioButton("7 DTE");

                // Add the DTE radio buttons to a button group
                ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(radioButton1);
                buttonGroup.add(radioButton2);
                buttonGroup.add(radioButton3);
                buttonGroup.add(radioButton4);

                // Mapping from the stored dte_type to a button: "4DTE", "5DTE" and "6DTE" select
                // the matching button, and any other value, such as "9DTE", falls to 7 DTE. The
                // explicit false calls repeat what the group already enforces.
                if (LogFrameFBPS.this.prop.getString("dte_type").equals("4DTE")) {
                    radioButton1.setSelected(true);
                    radioButton2.setSelected(false);
                    radioButton3.setSelected(false);
                    radioButton4.setSelected(false);
                } else if (LogFrameFBPS.this.prop.getString("dte_type").equals("5DTE")) {
                    radioButton1.setSelected(false);
                    radioButton2.setSelected(true);
                    radioButton3.setSelected(false);
                    radioButton4.setSelected(false);
                } else if (LogFrameFBPS.this.prop.getString("dte_type").equals("6DTE")) {
                    radioButton1.setSelected(false);
                    radioButton2.setSelected(false);
                    radioButton3.setSelected(true);
                    radioButton4.setSelected(false);
                } else {
                    radioButton1.setSelected(false);
                    radioButton2.setSelected(false);
                    radioButton3.setSelected(false);
                    radioButton4.setSelected(true);
                }

                // The DTE buttons sit in rows 1 to 4 under the underlying button, with top and
                // bottom insets only on the first and last so the four read as one block.
                addComponentToJFrame(trade_conf_panel, radioButton1, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_conf_panel, radioButton2, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_conf_panel, radioButton3, 0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_conf_panel, radioButton4, 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_multiplier = new JTextField();
                // The number of contracts is kept as free text; no parsing or range check happens
                // here, and the string is stored and persisted as typed.
                contracts_multiplier.setText(LogFrameFBPS.this.prop.getString("contracts_multiplier"));

                // This label is looked up through the constructor parameter lang_str, which refers
                // to the same LanguageLoader as the lang_strings field.
                JLabel label4 = new JLabel(lang_str.getStringById("nr_contracts"));
                addComponentToJFrame(trade_conf_panel, label4, 0, 5, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_conf_panel, contracts_multiplier, 0, 6, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(LogFrameFBPS.this.prop.getBoolean("transmit_order"));
                addComponentToJFrame(trade_conf_panel, transmit_order, 0, 7, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                // An unlabelled description line sits directly under the transmit checkbox, in row
                // 8.
                addComponentToJFrame(trade_conf_panel, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 8, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox attach_tp_order = new JCheckBox(lang_strings.getStringById("attach_tp_order"));
                attach_tp_order.setSelected(LogFrameFBPS.this.prop.getBoolean("attach_tp_order"));
                // The take-profit checkbox shows the stored value but is disabled, so the user
                // cannot change it. Its unchanged value is still written back on close.
                attach_tp_order.setEnabled(false);
                addComponentToJFrame(trade_conf_panel, attach_tp_order, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

                JPanel help_and_comfort_panel = new JPanel();
                help_and_comfort_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), help_and_comfort_panel);

                // Create a checkbox
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(LogFrameFBPS.this.prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(help_and_comfort_panel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(LogFrameFBPS.this.prop.getString("telegram_chat_id"));
                // Like the entry-time field, the chat id field starts enabled only when
                // notifications are on and is toggled by the checkbox listener. Its text is saved
                // on close even while disabled.
                telegram_chat_id.setEnabled(LogFrameFBPS.this.prop.getBoolean("send_telegram_notification")); // Enabled only when notifications are on

                addComponentToJFrame(help_and_comfort_panel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                addComponentToJFrame(help_and_comfort_panel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true); // Enable the text field if the checkbox is selected
                        } else {
                            telegram_chat_id.setEnabled(false); // Disable the text field if the checkbox is not selected
                        }
                    }
                });

                JButton testTelegramButton = new JButton("Test Telegram");
                addComponentToJFrame(help_and_comfort_panel, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // The test sends a fixed greeting to whatever chat id is typed right now, even if
                // it has not been saved yet or the field is disabled, and it uses the logger
                // passed to the constructor.
                testTelegramButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        TelegramNotifier th = new TelegramNotifier();
                        String message = "Hello Telegram Chat";
                        String chat_id = telegram_chat_id.getText();
                        th.sendMessageToUserID(chat_id, message, logger);
                    }
                });

                // The window is shown before its closing listener is attached. The user can only
                // close it later through an event handled on this same thread, so the listener is
                // always in place by then.
                settingsFrame.setVisible(true);

                // Settings are saved only here, when the user closes the frame from its window
                // controls; the frame is then disposed by its DISPOSE_ON_CLOSE close action. A
                // programmatic dispose() would skip both the save and the button re-enable.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // Saving has two passes: first every control's value is copied into prop,
                        // then each key is read back from prop and handed to he.updateProperty.
                        // This keeps the persisted values identical to the in-memory ones.
                        LogFrameFBPS.this.prop.setProperty("account_id", account_id.getText());
                        LogFrameFBPS.this.prop.setProperty("port", port.getText());
                        LogFrameFBPS.this.prop.setProperty("client_id", client_id.getText());
                        // Checkbox states are stored as Boolean objects. The persisting pass reads
                        // them with getBoolean and turns them into "true" or "false" with
                        // Boolean.toString.
                        LogFrameFBPS.this.prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        LogFrameFBPS.this.prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        LogFrameFBPS.this.prop.setProperty("contracts_multiplier", contracts_multiplier.getText());
                        LogFrameFBPS.this.prop.setProperty("attach_tp_order", attach_tp_order.isSelected());
                        LogFrameFBPS.this.prop.setProperty("transmit_order", transmit_order.isSelected());
                        // The reverse DTE mapping checks 5, 7 and 6 DTE and defaults to "4DTE".
                        // For example, a stored "6DTE" selects radioButton3 on opening and is
                        // written back as "6DTE". Since one group button is always selected on
                        // opening, the default only applies when 4 DTE is selected.
                        if(radioButton2.isSelected()){
                            LogFrameFBPS.this.prop.setProperty("dte_type", "5DTE");
                        } else if(radioButton4.isSelected()){
                            LogFrameFBPS.this.prop.setProperty("dte_type", "7DTE");
                        } else if(radioButton3.isSelected()){
                            LogFrameFBPS.this.prop.setProperty("dte_type", "6DTE");
                        } else{
                            LogFrameFBPS.this.prop.setProperty("dte_type", "4DTE");
                        }
                        LogFrameFBPS.this.prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        LogFrameFBPS.this.prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        LogFrameFBPS.this.prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());
                        LogFrameFBPS.this.prop.setProperty("entry_time", entry_time.getText());

                        // One updateProperty call is made per key, each with the file name, the
                        // key, its string value and the constructor's logger.
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "account_id", LogFrameFBPS.this.prop.getString("account_id"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "port", LogFrameFBPS.this.prop.getString("port"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "client_id", LogFrameFBPS.this.prop.getString("client_id"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "accept_legal_disclaimer", Boolean.toString(LogFrameFBPS.this.prop.getBoolean("accept_legal_disclaimer")), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "contracts_multiplier", LogFrameFBPS.this.prop.getString("contracts_multiplier"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "license_key", LogFrameFBPS.this.prop.getString("license_key"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "attach_tp_order", Boolean.toString(LogFrameFBPS.this.prop.getBoolean("attach_tp_order")), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "transmit_order", Boolean.toString(LogFrameFBPS.this.prop.getBoolean("transmit_order")), logger);
                        // The underlying has no editable control here, so this persists whatever
                        // value prop already held for it.
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "underlying", LogFrameFBPS.this.prop.getString("underlying"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "dte_type", LogFrameFBPS.this.prop.getString("dte_type"), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "send_telegram_notification", Boolean.toString(LogFrameFBPS.this.prop.getBoolean("send_telegram_notification")), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "telegram_chat_id", LogFrameFBPS.this.prop.getString("telegram_chat_id"), logger);

                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "wait_for_entry_time", Boolean.toString(LogFrameFBPS.this.prop.getBoolean("wait_for_entry_time")), logger);
                        LogFrameFBPS.this.he.updateProperty(LogFrameFBPS.this.propertyFilename, "entry_time", LogFrameFBPS.this.prop.getString("entry_time"), logger);

                        // The buttons are re-enabled only after all keys have been handed on, so
                        // Start cannot be pressed before saving finishes.
                        actStartBtn();
                        actSettingsBtn();
                        actHelpBtn();

                    }
                });
            }
        });

        // The Start caption is fixed text and is not looked up through the language loader.
        this.start = new JButton("Start");
        this.start.setFocusable(false);
        // Start is the last header column with weightx 1.0 and fill NONE. That column takes all
        // spare width while the button keeps its natural size at the left, which keeps the three
        // buttons packed together on the left.
        addGB(this.start, 2, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        this.start.setFocusable(true);
        this.start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // All the work is delegated so that the button and any other caller go through the
                // same disable-then-count-down sequence.
                countDownLatch();
            }
        });

        textArea = new JTextArea();
        // The log area is read-only for the user; text reaches it only through the instance
        // returned by getTextArea.
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret)textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to appended text even when the text is added from another
        // thread, so the scroll pane follows the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // The log spans all three columns of row 1 with both weights 1.0, so it takes all space
        // left by the button row and grows with the window.
        addGB(new JScrollPane(textArea), 0, 1, 3, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 0, 0);

        // The frame becomes visible before always-on-top is switched off, so it appears in front
        // of other windows.
        setVisible(true);

        // validate lays out the components added above; setAlwaysOnTop(false) then lets other
        // windows cover this one again.
        validate();
        setAlwaysOnTop(false);
    }


    /**
     * The deact/act pairs only toggle enabled state. The settings editor and countDownLatch use
     * them to decide which header actions the user may trigger.
     */
    public void deactSettingsBtn(){
        settings.setEnabled(false);
    }

    public void deactStartBtn(){
        start.setEnabled(false);
    }

    public void deactHelpBtn(){
        help.setEnabled(false);
    }

    public void actStartBtn(){
        start.setEnabled(true);
    }

    public void actSettingsBtn(){ settings.setEnabled(true); }

    public void actHelpBtn(){ help.setEnabled(true); }

    /**
     * The buttons are disabled before the latch is decremented, so Start cannot count the latch
     * down a second time. Nothing in this class re-enables them afterwards, because the settings
     * editor that does so can no longer be opened.
     */
    public void countDownLatch(){
        deactSettingsBtn();
        deactStartBtn();
        deactHelpBtn();
        // countDown decrements the latch's count and releases threads blocked in await once it
        // reaches zero; calls after zero have no effect.
        latch.countDown();
    }

    /**
     * To pass & append text messages from another class to this GUI logging area.
     * @return JTextArea instance.
     */
    public JTextArea getTextArea(){
        // The same JTextArea is returned on every call, so text appended by other code shows
        // directly in the window's log.
        return this.textArea;
    }

    /**
     * Adds a component to the JFrame.
     *
     * @param component   The component to add.
     * @param gridx      The x position of the component in the grid.
     * @param gridy      The y position of the component in the grid.
     * @param gridwidth  The number of columns the component should span.
     * @param gridheight The number of rows the component should span.
     * @param fill       The fill constraint for the component.
     * @param weightx    The horizontal weight of the component.
     * @param weighty    The vertical weight of the component.
     * @param anchor     The anchor constraint for the component.
     * @param insets     The insets for the component.
     * @param ipadx      The internal padding of the component.
     * @param ipady      The internal padding of the component.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        // A fresh GridBagConstraints is built for each call, so no constraint values carry over
        // from one component to the next.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;
        // JFrame.add places the component in the frame's content pane, which uses the
        // GridBagLayout set in the constructor.
        add(component, constraints);
    }

    /**
     * Adds a component to a JPanel by constructing the GridBagConstraints from given parameters.
     * @param panel Your Panel.
     * @param component Your Component.
     * @param gridx See GridBagConstraints.
     * @param gridy See GridBagConstraints.
     * @param gridwidth See GridBagConstraints.
     * @param gridheight See GridBagConstraints.
     * @param fill See GridBagConstraints.
     * @param weightx See GridBagConstraints.
     * @param weighty See GridBagConstraints.
     * @param anchor See GridBagConstraints.
     * @param insets See GridBagConstraints.
     * @param ipadx See GridBagConstraints.
     * @param ipady See GridBagConstraints.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        // Works like addGB but adds to the given panel instead of the frame. Each settings tab
        // panel has its own GridBagLayout, so grid positions are counted per tab.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;
        // The panel must already have a GridBagLayout, as every settings tab here sets one before
        // its first component is added, or the constraints object would not be used as grid
        // constraints.
        panel.add(component, constraints);
    }


}
