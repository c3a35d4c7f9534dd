/*
 * Builds the main Swing window of the order bot: a row of help, settings and start buttons with a
 * ticking clock, a traffic-light status panel, and a read-only log area that follows new output
 * and opens clicked web links. The start button only counts down a latch it was given, so whatever
 * thread awaits that latch is released by the user and not by this class. The settings button
 * opens a tabbed window that edits the shared PropertiesConfiguration. When that window closes,
 * the values are copied into the configuration and each key is written to the property file
 * through Helpers.updateProperty. While that window is open the three toolbar buttons are
 * disabled, and only its closing handler re-enables them.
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
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Top-level window whose constructor builds the whole interface and shows it, so an instance is
 * visible as soon as it is created.
 */
public class LogFrame70DTE extends JFrame {
    /**
     * Shared configuration: the settings window fills its fields from it and writes edited values
     * back into it before they are persisted.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    /**
     * Supplies the timestamps for log lines and writes single keys to the property file.
     */
    Helpers he;
    /**
     * Path handed to every updateProperty call when the settings window closes.
     */
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Counted down once per click of the start button; this class never awaits it itself.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;

    public LogFrame70DTE(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String imageURL, LanguageLoader lang_strings) {
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        int width = 700;
        int height = 1100;

        // Fixed 700 by 1100 pixel frame, centred on screen because the relative component is null.
        setSize(width, height);
        // Closing this frame exits the JVM, unlike the settings window, which is only disposed.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Setting Icon
        URL imgURL = this.getClass().getResource(imageURL);
        // The icon path is resolved by Class.getResource, relative to this class's package unless
        // it begins with a slash.
        ImageIcon imageIcon = new ImageIcon(imgURL);
        setIconImage(imageIcon.getImage());

        setLayout(new GridBagLayout());
        // Keeps the frame on top while it is built; the last step of the constructor turns this
        // off again, so the window comes up in front without staying pinned there.
        setAlwaysOnTop(true);

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        // Help and settings are not focusable, so clicking them does not move keyboard focus.
        help_b.setFocusable(false);
        // Row 0 holds help, settings, start and the clock in columns 0 to 3; none of them has
        // weight, so they keep their preferred size at the top left.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        ActionListener al_help_panel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JEditorPane hyperLinkganzToll;
                // Builds an HTML pane from the localised help text after replacing every "---"
                // with "="; the text is rendered as markup, not shown as plain text.
                hyperLinkganzToll = new JEditorPane("text/html", LogFrame70DTE.this.lang_strings.getStringById("help_content").replace("---", "="));
                hyperLinkganzToll.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only activation, that is a click, is handled; hover enter and exit
                        // events are ignored.
                        if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                // Opens the same fixed address in the default browser whichever
                                // link in the help text was activated; an I/O or URI failure is
                                // rethrown unchecked on the event thread.
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }

                    }
                });
                hyperLinkganzToll.setEditable(false);

                // A null parent centres the dialog on screen; the call blocks until the user
                // dismisses it.
                JOptionPane.showMessageDialog(null,hyperLinkganzToll, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        help_b.addActionListener(al_help_panel);

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        ActionListener al_settings_panel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click creates a new settings window, sized 700 by 700, centred and kept
                // above other windows.
                JFrame settings = new JFrame(LogFrame70DTE.this.lang_strings.getStringById("gui_settings"));
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings.setSize(700, 700);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);
                // The three toolbar buttons stay disabled until this window's closing handler
                // re-enables them, so settings cannot be opened a second time and the bot cannot
                // be started while editing.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();
                JTabbedPane tabbedPane = new JTabbedPane();

                settings.add(tabbedPane);

                // Technical Settings
                JPanel technical_settings_panel = new JPanel();
                technical_settings_panel.setLayout(new GridBagLayout());
                // Tabs appear in the order they are added: technical, scheduling, general, then
                // comfort features.
                tabbedPane.addTab(LogFrame70DTE.this.lang_strings.getStringById("technical"), technical_settings_panel);

                // Each text field starts with the current property value; edits reach the
                // configuration only when the window is closed.
                JTextField account_id = new JTextField(LogFrame70DTE.this.prop.getString("account_id"));
                // The first label carries weightx 1, so the column stretches to the full width of
                // the tab.
                addComponentToJFrame(technical_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_settings_panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(LogFrame70DTE.this.prop.getString("port"));
                addComponentToJFrame(technical_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_settings_panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(LogFrame70DTE.this.prop.getString("client_id"));
                addComponentToJFrame(technical_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row takes the spare vertical space, so the rows above stay
                // packed at the top.
                addComponentToJFrame(technical_settings_panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // Scheduling Settings
                JPanel scheduling_settings_panel = new JPanel();
                scheduling_settings_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrame70DTE.this.lang_strings.getStringById("scheduling"), scheduling_settings_panel);

                JRadioButton radio_one = new JRadioButton(LogFrame70DTE.this.lang_strings.getStringById("70dte_exec_one"));
                JRadioButton radio_daily = new JRadioButton(LogFrame70DTE.this.lang_strings.getStringById("70dte_all"));
                JRadioButton radio_now = new JRadioButton(LogFrame70DTE.this.lang_strings.getStringById("70dte_now"));

                // The group lets at most one of the three options be selected at a time.
                ButtonGroup radio_group = new ButtonGroup();
                radio_group.add(radio_one);
                radio_group.add(radio_daily);
                radio_group.add(radio_now);

                // Maps the stored scheduling_type to a button: "daily" and "one" select their own
                // option, and any other value selects the run-now option, so the group starts with
                // exactly one choice.
                if(LogFrame70DTE.this.prop.getString("scheduling_type").equals("daily")){
                    radio_one.setSelected(false);
                    radio_daily.setSelected(true);
                    radio_now.setSelected(false);
                } else if(LogFrame70DTE.this.prop.getString("scheduling_type").equals("one")){
                    radio_one.setSelected(true);
                    radio_daily.setSelected(false);
                    radio_now.setSelected(false);
                } else{
                    radio_one.setSelected(false);
                    radio_daily.setSelected(false);
                    radio_now.setSelected(true);
                }
                addComponentToJFrame(scheduling_settings_panel, radio_one, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(scheduling_settings_panel, radio_daily, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(scheduling_settings_panel, radio_now, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // General Settings
                JPanel general_settings_panel = new JPanel();
                general_settings_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrame70DTE.this.lang_strings.getStringById("general"), general_settings_panel);

                JCheckBox accept_legal_disclaimer  = new JCheckBox(LogFrame70DTE.this.lang_strings.getStringById("acc_disc"));
                // Boolean keys are read with getBoolean, so each checkbox shows the stored true or
                // false value.
                accept_legal_disclaimer.setSelected(LogFrame70DTE.this.prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(general_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general_settings_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox entry_condition_sma7 = new JCheckBox(LogFrame70DTE.this.lang_strings.getStringById("t7_check_entry_cond_sma7"));
                entry_condition_sma7.setSelected(LogFrame70DTE.this.prop.getBoolean("check_entry_condition_sma7"));
                addComponentToJFrame(general_settings_panel, entry_condition_sma7, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JCheckBox entry_condition_vix30 = new JCheckBox(LogFrame70DTE.this.lang_strings.getStringById("t7_check_entry_cond_vix30"));
                entry_condition_vix30.setSelected(LogFrame70DTE.this.prop.getBoolean("check_entry_condition_vix30"));
                addComponentToJFrame(general_settings_panel, entry_condition_vix30, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // The stored license key is shown masked and is read back with getPassword when
                // the window closes.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(LogFrame70DTE.this.prop.getString("license_key"));
                addComponentToJFrame(general_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("license_key")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general_settings_panel, license_key, 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                // The contracts field is bound to the contracts_multiplier key and is saved back
                // as the raw text typed.
                contracts_amount.setText(LogFrame70DTE.this.prop.getString("contracts_multiplier"));
                addComponentToJFrame(general_settings_panel, new JLabel(LogFrame70DTE.this.lang_strings.getStringById("nr_contracts")), 0, 6, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general_settings_panel, contracts_amount, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // Comfort features like telegram notifications
                JPanel comfort_features = new JPanel();
                comfort_features.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrame70DTE.this.lang_strings.getStringById("comf_features"), comfort_features);

                JCheckBox send_telegram_notification  = new JCheckBox(LogFrame70DTE.this.lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(LogFrame70DTE.this.prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_features, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(LogFrame70DTE.this.prop.getString("telegram_chat_id"));
                // The chat ID field is editable only while notifications are switched on, both
                // when the window opens and after each toggle of the checkbox.
                telegram_chat_id.setEnabled(LogFrame70DTE.this.prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_features, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(comfort_features, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Mirrors the checkbox state onto the enabled flag of the chat ID field.
                        if(send_telegram_notification.isSelected()){
                            telegram_chat_id.setEnabled(true);
                        } else{
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton test_telegram_b = new JButton("Test Telegram");
                addComponentToJFrame(comfort_features, test_telegram_b, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                test_telegram_b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed greeting to whatever chat ID is in the field right now,
                        // even if it is unsaved or the field is disabled, and passes the frame's
                        // logger along.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", LogFrame70DTE.this.logger);
                    }
                });


                settings.setVisible(true);

                // On close, every edited value is first copied into the shared configuration and
                // then persisted key by key; in the code shown this is the only place settings are
                // saved.
                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // Update account_id
                        LogFrame70DTE.this.prop.setProperty("account_id", account_id.getText());

                        // Update port
                        LogFrame70DTE.this.prop.setProperty("port", port.getText());

                        // Update client_id
                        LogFrame70DTE.this.prop.setProperty("client_id", client_id.getText());

                        // Accept legal disclaimer
                        LogFrame70DTE.this.prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());

                        // Check moving average sma 7 property
                        LogFrame70DTE.this.prop.setProperty("check_entry_condition_sma7", entry_condition_sma7.isSelected());

                        // Check vix 30 property
                        LogFrame70DTE.this.prop.setProperty("check_entry_condition_vix30", entry_condition_vix30.isSelected());

                        // Contracts multiplier property
                        LogFrame70DTE.this.prop.setProperty("contracts_multiplier", contracts_amount.getText());

                        // License key
                        LogFrame70DTE.this.prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // Telegram Properties
                        LogFrame70DTE.this.prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        LogFrame70DTE.this.prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // Scheduling type
                        if(radio_daily.isSelected()){
                            // radio_daily is tested first, then radio_one; the remaining case
                            // saves "now", matching the fallback used when the window was opened.
                            LogFrame70DTE.this.prop.setProperty("scheduling_type", "daily");
                        } else if(radio_one.isSelected()){
                            LogFrame70DTE.this.prop.setProperty("scheduling_type", "one");
                        } else{
                            LogFrame70DTE.this.prop.setProperty("scheduling_type", "now");
                        }


                        // Each key is written to the file separately, reading its value back from
                        // the configuration just updated; booleans go through getBoolean and
                        // Boolean.toString, so the file receives "true" or "false".
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "account_id", LogFrame70DTE.this.prop.getString("account_id"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "port", LogFrame70DTE.this.prop.getString("port"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "client_id", LogFrame70DTE.this.prop.getString("client_id"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "accept_legal_disclaimer", Boolean.toString(LogFrame70DTE.this.prop.getBoolean("accept_legal_disclaimer")), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "check_entry_condition_sma7", Boolean.toString(LogFrame70DTE.this.prop.getBoolean("check_entry_condition_sma7")), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "check_entry_condition_vix30", Boolean.toString(LogFrame70DTE.this.prop.getBoolean("check_entry_condition_vix30")), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "contracts_multiplier", LogFrame70DTE.this.prop.getString("contracts_multiplier"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "license_key", LogFrame70DTE.this.prop.getString("license_key"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "send_telegram_notification", Boolean.toString(LogFrame70DTE.this.prop.getBoolean("send_telegram_notification")), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "telegram_chat_id", LogFrame70DTE.this.prop.getString("telegram_chat_id"), LogFrame70DTE.this.logger);
                        LogFrame70DTE.this.he.updateProperty(LogFrame70DTE.this.propertyFilename, "scheduling_type", LogFrame70DTE.this.prop.getString("scheduling_type"), LogFrame70DTE.this.logger);

                        // Re-enables the buttons that were disabled when the window opened; this
                        // runs only after all the writes above.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        };
        settings_b.addActionListener(al_settings_panel);


        start_b = new JButton("Start");
        // Unlike help and settings, the start button can take focus.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        ActionListener al_start = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click counts the latch down by one; once its count reaches zero, any thread
                // blocked in await continues, and further clicks no longer change it.
                LogFrame70DTE.this.latch.countDown();
            }
        };
        start_b.addActionListener(al_start);

        // Add current time to the right
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // The clock label is filled once here, so it is not blank for the first second before the
        // timer fires.
        time.setText("<html><body>" + this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // A Swing timer fires every 1000 ms on the event dispatch thread, so the label can be
        // updated directly; it repeats until it is stopped.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + LogFrame70DTE.this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
            }
        });
        timer.start();

        tlPanel = new TrafficLightPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Row 1: the status panel spans all four columns with zero weight, so it keeps its
        // preferred height.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        // Line wrapping together with the disabled horizontal scroll bar keeps every log line
        // within the visible width.
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Keep the log scrolled to the bottom while the view is near the end
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e ->
                {
                    // Snaps to the bottom when the view is within 50 pixels of the end, or when it
                    // is at the very top. Example: a maximum of 1000 and a pane height of 300 give
                    // a threshold of 700. A value of 660 gives 710, which is above 700, so the bar
                    // jumps to 1000. A value of 600 gives 650 and is left alone, which lets the
                    // user read older lines.
                    if ((e.getAdjustable().getValue() + 50) > (e.getAdjustable().getMaximum()-scrollPane.getHeight()) || e.getAdjustable().getValue() == 0) {
                        e.getAdjustable().setValue(e.getAdjustable().getMaximum());
                    }
                }
        );
        // Open clicked http(s) links from the log in the browser
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // Converts the click point to a character offset in the text, which is then
                // compared with the span of each word.
                int offset =  textArea.viewToModel2D(new Point(x, y));
                String text = textArea.getText();
                // Splits on single whitespace characters; consecutive whitespace yields empty
                // words, which match at searchFrom and leave it unchanged.
                String[] words = text.split("\\s");
                int searchFrom = 0;
                for (String word : words) {
                    // Positions are tracked word by word through the text, so a link that
                    // appears several times is matched at the place that was clicked.
                    int position = text.indexOf(word, searchFrom);
                    // Moving searchFrom past each word keeps indexOf in step with the order of the
                    // words.
                    searchFrom = position + word.length();
                    if ((word.startsWith("https://") || word.startsWith("http://"))) {
                        int position2 = position + word.length();
                        if (offset >= position && offset <= position2) {
                            try {
                                // The link is highlighted before the browser is asked to open it;
                                // any failure, including a malformed URI, is only printed to the
                                // error stream.
                                textArea.select(position, position2);
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Row 2: the log is the only component with weight, so it takes all extra width and height
        // when the frame is resized.
        addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        // Shown last, once every component is added; validate lays them out, and then the
        // always-on-top flag is released.
        setVisible(true);
        validate();
        setAlwaysOnTop(false);
    }

    // Deactivates settings and start buttons
    public void deactButtons(){
        // Help stays enabled; only settings and start are switched off.
        deactSettingsBtn();
        deactStartBtn();
    }

    // Deactivates Settings Button
    public void deactSettingsBtn(){
        settings_b.setEnabled(false);
    }

    // Deactivates Help Button
    public void deactHelpBtn(){
        help_b.setEnabled(false);
    }

    // Activates Help Button
    public void actHelpBtn(){
        help_b.setEnabled(true);
    }

    // Activates Settings Button
    public void actSettingsBtn(){
        settings_b.setEnabled(true);
    }

    // Deactivates Start Button
    public void deactStartBtn(){
        start_b.setEnabled(false);
    }

    // Activates Start Button
    public void actStartBtn(){
        start_b.setEnabled(true);
    }

    /**
     * Returns the live log area, so callers can read or append to it directly.
     */
    public JTextArea getTextArea(){
        return textArea;
    }

    /**
     * Gives callers the status panel placed in row 1.
     */
    public TrafficLightPanel getTLPanel() { return tlPanel; }


    // HelpFunction for Constructor
    private void addGB(Component comp, int gridx, int gridy, int gridwidth, int gridheight,
                       int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        // Each call builds fresh constraints, so no setting carries over between components; add
        // on a JFrame places the component in its content pane, whose layout is the GridBagLayout
        // set earlier.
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
        add(comp, constraints);
    }
    private void addComponentToJFrame(JPanel screen, Component comp, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady){
        // Same constraint setup as addGB, but the component goes into the given panel instead of
        // the frame.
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
        screen.add(comp, constraints);
    }

    public void printLogAndUI(String msg){
        this.logger.info(msg);
        // Writes to the logger first, then appends a line prefixed with the readable current time
        // to the log area; the trailing newline starts each message on its own line.
        textArea.append(this.he.nowReadable() + ": " + msg + "\n");
    }
}
