/*
 * Builds the order bot's main Swing window, which has a row of help, settings and Start buttons, a
 * traffic-light status panel, and a scrolling read-only log area. The settings button opens a
 * tabbed editor filled from the shared PropertiesConfiguration. Closing that editor copies every
 * field back into the configuration and then passes each key, with propertyFilename, to
 * he.updateProperty. Start counts down the CountDownLatch the caller handed in, which releases
 * whatever waits on it, and disables the buttons. Other code reaches the log area and status panel
 * through the getters, or appends timestamped lines through printLogAndUI.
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
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three buttons share one enabled state. They are disabled while the settings editor is open
 * and after Start is pressed, and the act and deact methods toggle each one on its own.
 */
public class LogFrameUe30 extends JFrame {
    /**
     * Class-level SLF4J logger; the methods in this class write through the java.util.logging
     * logger field instead.
     */
    private static final Logger log = LoggerFactory.getLogger(LogFrameUe30.class);

    /**
     * Read-only, line-wrapped log view. printLogAndUI appends to it, a mouse listener opens URLs
     * clicked in it, and the scroll listener keeps it at the bottom while the user is near the
     * end.
     */
    JTextArea textArea;

    /**
     * Status panel created from the language strings and exposed through getTLPanel. This class
     * only creates it, borders it and places it.
     */
    TrafficLightPanel tlPanel;

    /**
     * Shared configuration object. The settings editor reads every key from it when opened and
     * writes every field back into it on close, so any other holder of the same reference sees the
     * new values.
     */
    PropertiesConfiguration prop;
    Helpers he;
    /**
     * File name passed with every key to he.updateProperty when the settings editor closes.
     */
    String propertyFilename;

    /**
     * The settings, start and help buttons are disabled together when the editor opens or Start is
     * pressed. Within this class, only the editor's close re-enables them.
     */
    JButton settings_b;
    JButton start_b;
    JButton help_b;

    /**
     * Counted down once per Start press through countDownLatch. The caller creates it and decides
     * how many counts are needed before waiters proceed.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    /**
     * java.util.logging logger supplied by the caller. It receives every printLogAndUI message and
     * is passed along to he.updateProperty and to the Telegram test.
     */
    java.util.logging.Logger logger;

    /**
     * pic_name is resolved with Class.getResource, so it is relative to this class's package
     * unless it starts with a slash. It must exist, because the URL goes straight into ImageIcon.
     */
    public LogFrameUe30(String name, java.util.logging.Logger l_1, PropertiesConfiguration prop_r, Helpers he_r, CountDownLatch latch_r, String propertyFilename_1, String pic_name, LanguageLoader lang_str) {

        super(name);
        prop = prop_r;
        he = he_r;
        propertyFilename = propertyFilename_1;
        latch = latch_r;
        lang_strings = lang_str;

        logger = l_1;

        // The size is set before setLocationRelativeTo(null), so centering on screen uses the
        // final 800 by 1100 size.
        setSize(800, 1100);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        URL url = getClass().getResource(pic_name);
        ImageIcon img = new ImageIcon(url);
        setIconImage(img.getImage());
        this.setLayout(new GridBagLayout());
        // The frame is on top only while it is built and shown. The end of the constructor turns
        // this off again, so the window opens in front and then behaves like any other window.
        this.setAlwaysOnTop(true);

        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Row 0 holds help, settings and Start in columns 0 to 2. The status panel and log area
        // below span all three columns.
        LogFrameUe30.this.addGB(help_b, 0, 0, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                String help_message = lang_strings.getStringById("help_content");
                // Every "---" in the localized help text becomes "=" before the text is rendered
                // as HTML.
                help_message = help_message.replace("---", "=");

                JEditorPane jep = new JEditorPane("text/html", help_message);
                // Any activated link opens the single fixed address written in this handler,
                // whatever the link's own href. A browse or URI failure is rethrown unchecked on
                // the event thread.
                jep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.trading-tools.example/ue-30"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }

                });
                // A JEditorPane only delivers hyperlink events while it is not editable, so this
                // line is what lets the listener above fire.
                jep.setEditable(false);
                // The null parent centers the dialog on screen. The editor pane itself is the
                // message, so its HTML formatting and links are shown as rendered content.
                JOptionPane.showMessageDialog(null, jep, "App", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        LogFrameUe30.this.addGB(settings_b, 1, 0, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // Each click builds a fresh editor frame from the configuration's current values. Nothing
        // is kept between openings.
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Create and set up the window.
                JFrame frame = new JFrame(lang_strings.getStringById("gui_settings"));
                frame.setSize(900, 1000);
                frame.setLocationRelativeTo(null);
                frame.setAlwaysOnTop(true);
                // DISPOSE_ON_CLOSE closes only this editor, unlike the main frame's EXIT_ON_CLOSE,
                // which ends the application.
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

                // With all three main buttons disabled, a second editor cannot be opened and Start
                // cannot run while values are half edited. The close handler turns the buttons
                // back on.
                deactStartBtn();
                deactSettingsBtn();
                deactHelpBtn();

                JTabbedPane jtb = new JTabbedPane();
                frame.add(jtb);

                JPanel technicalPanel = new JPanel();
                technicalPanel.setLayout(new GridBagLayout());
                jtb.addTab(lang_strings.getStringById("technical"), technicalPanel);

                JLabel acc_label = new JLabel(lang_strings.getStringById("acc_id"));
                // Keys are read without defaults, so each one used here must already exist in the
                // configuration. Boolean keys go through getBoolean, and the radio-button keys are
                // compared with equals directly on the returned string.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // The first label row has weightx 1, which gives this tab's single column the
                // panel's spare width. The field rows use fill 2, GridBagConstraints.HORIZONTAL,
                // to stretch across that width.
                addComponentToJFrame(technicalPanel, acc_label, 0, 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(technicalPanel, account_id, 0, 1, 1, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technicalPanel, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(technicalPanel, port, 0, 3, 1, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technicalPanel, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                // This is the only row of the tab with a nonzero weighty, so it takes all spare
                // height and the rows above stay packed at the top.
                addComponentToJFrame(technicalPanel, client_id, 0, 5, 1, 1, 2, 0, 0.5, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JPanel gen_panel = new JPanel();
                gen_panel.setLayout(new GridBagLayout());
                jtb.addTab(lang_strings.getStringById("general"), gen_panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

                addComponentToJFrame(gen_panel, new JLabel(lang_strings.getStringById("disc_text")), 0, 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(gen_panel, accept_legal_disclaimer, 0, 1, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                // The license key is shown masked. On close it is read back with getPassword and
                // converted to a String before being stored.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));

                addComponentToJFrame(gen_panel, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                // As the last row of the general tab, weighty 1 here keeps the disclaimer and key
                // rows at the top.
                addComponentToJFrame(gen_panel, license_key, 0, 3, 1, 1, 2, 0, 1, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JPanel schedule_panel = new JPanel();
                schedule_panel.setLayout(new GridBagLayout());
                jtb.addTab(lang_strings.getStringById("scheduling"), schedule_panel);

                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("wait_entry_time"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(schedule_panel, wait_for_entry_time, 0, 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);

                JTextField entry_time = new JTextField();
                entry_time.setText(prop.getString("entry_time"));
                // The entry time field starts enabled only when the stored wait flag is true. The
                // listener below keeps it in step with the checkbox afterwards. A disabled field
                // is still saved on close with whatever text it holds.
                entry_time.setEnabled(prop.getBoolean("wait_for_entry_time"));

                addComponentToJFrame(schedule_panel, entry_time, 0, 1, 1, 1, 2, 0, 1, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);

                wait_for_entry_time.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (wait_for_entry_time.isSelected()) {
                            entry_time.setEnabled(true);
                        } else {
                            entry_time.setEnabled(false);
                        }
                    }
                });

                JPanel trade_panel = new JPanel();
                trade_panel.setLayout(new GridBagLayout());
                jtb.addTab(lang_strings.getStringById("trade_conf"), trade_panel);

                JRadioButton iwm = new JRadioButton("IWM, Russell 2000 ETF");
                JRadioButton spy = new JRadioButton("SPY, S&P 500 ETF");
                JRadioButton qqq = new JRadioButton("QQQ, Nasdaq 100 ETF");
                // The ButtonGroup lets only one of the three buttons be selected. Because the
                // branches below always select one, exactly one is selected when the editor opens.
                ButtonGroup group = new ButtonGroup();
                group.add(iwm);
                group.add(spy);
                group.add(qqq);
                // Only the first two stored values are matched, and the match is exact. Any other
                // value, including a differently cased one, selects the third button. Closing the
                // editor then writes the third button's value back in its place.
                if (prop.getString("underlying").equals("SPY")) {
                    iwm.setSelected(false);
                    spy.setSelected(true);
                    qqq.setSelected(false);
                } else if (prop.getString("underlying").equals("IWM")) {
                    iwm.setSelected(true);
                    spy.setSelected(false);
                    qqq.setSelected(false);
                } else {
                    iwm.setSelected(false);
                    spy.setSelected(false);
                    qqq.setSelected(true);
                }

                addComponentToJFrame(trade_panel, iwm, 0, 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_panel, spy, 0, 1, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_panel, qqq, 0, 2, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 10);

                JRadioButton dte30 = new JRadioButton("30 DTE, +/- 3 DTE");
                JRadioButton dte45 = new JRadioButton("45 DTE, +/- 3 DTE");
                JRadioButton dte90 = new JRadioButton("90 DTE, +/- 10 DTE");
                JRadioButton dte365 = new JRadioButton("365 DTE, +/- 50 DTE");
                // Separate group for the expiry choice, independent of the underlying group above.
                ButtonGroup dte_group = new ButtonGroup();
                dte_group.add(dte30);
                dte_group.add(dte45);
                dte_group.add(dte90);
                dte_group.add(dte365);
                // Stored 45DTE, 90DTE and 365DTE select their own buttons, and anything else
                // selects the 30 button. For example, a stored 60DTE opens with the 30 button
                // chosen and is saved back as 30DTE on close.
                if (prop.getString("dte_type").equals("45DTE")) {
                    dte45.setSelected(true);
                    dte30.setSelected(false);
                    dte90.setSelected(false);
                    dte365.setSelected(false);
                } else if (prop.getString("dte_type").equals("90DTE")) {
                    dte30.setSelected(false);
                    dte45.setSelected(false);
                    dte90.setSelected(true);
                    dte365.setSelected(false);
                } else if (prop.getString("dte_type").equals("365DTE")) {
                    dte30.setSelected(false);
                    dte45.setSelected(false);
                    dte90.setSelected(false);
                    dte365.setSelected(true);
                } else {
                    dte30.setSelected(true);
                    dte45.setSelected(false);
                    dte90.setSelected(false);
                    dte365.setSelected(false);
                }

                addComponentToJFrame(trade_panel, dte30, 0, 3, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_panel, dte45, 0, 4, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_panel, dte90, 0, 5, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(trade_panel, dte365, 0, 6, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 10);

                JTextField target_delta = new JTextField();
                // Numeric-looking fields on this tab are shown and saved as plain text. Nothing in
                // this class parses or range-checks them.
                target_delta.setText(prop.getString("target_delta"));
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("target_delta_short_leg")), 0, 7, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, target_delta, 0, 8, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JTextField delta_deviation = new JTextField();
                delta_deviation.setText(prop.getString("delta_deviation"));
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("max_delta_deviation")), 0, 9, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, delta_deviation, 0, 10, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JTextField spread_width = new JTextField();
                spread_width.setText(prop.getString("spread_width"));
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("bps_width")), 0, 11, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, spread_width, 0, 12, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);


                JTextField contracts_multiplier = new JTextField();
                contracts_multiplier.setText(prop.getString("contracts_multiplier"));
                // The label text comes from the constructor's lang_str parameter, the same object
                // that was stored in lang_strings.
                addComponentToJFrame(trade_panel, new JLabel(lang_str.getStringById("nr_contracts")), 0, 13, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, contracts_multiplier, 0, 14, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox check_entry_condition = new JCheckBox(lang_strings.getStringById("check_o4w"));
                check_entry_condition.setSelected(prop.getBoolean("check_entry_condition"));

                addComponentToJFrame(trade_panel, check_entry_condition, 0, 15, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 5);

                JCheckBox allow_5_deviation_lp = new JCheckBox(lang_strings.getStringById("deviation_5"));
                allow_5_deviation_lp.setSelected(prop.getBoolean("allow_5_deviation_lp"));

                addComponentToJFrame(trade_panel, allow_5_deviation_lp, 0, 16, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 5);

                 JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                // Each checkbox on this tab is initialised from its boolean key and saved back
                // under the same key on close.
                transmit_order.setSelected(prop.getBoolean("transmit_order"));

                addComponentToJFrame(trade_panel, transmit_order, 0, 17, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                 addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 18, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox early_exit = new JCheckBox(lang_strings.getStringById("time_exit_21"));
                early_exit.setSelected(prop.getBoolean("early_exit"));

                addComponentToJFrame(trade_panel, early_exit, 0, 19, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 5);

                JCheckBox vix_exit = new JCheckBox(lang_strings.getStringById("vix_plus20_exit"));
                vix_exit.setSelected(prop.getBoolean("vix_exit"));

                addComponentToJFrame(trade_panel, vix_exit, 0, 20, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 5);

                JCheckBox attach_tp_order = new JCheckBox(lang_strings.getStringById("attach_tp_order"));
                attach_tp_order.setSelected(prop.getBoolean("attach_tp_order"));

                addComponentToJFrame(trade_panel, attach_tp_order, 0, 21, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("tp_order_percent")), 0, 22, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 0, 5), 10, 5);
                JTextField tp_target = new JTextField();
                tp_target.setText(prop.getString("tp_target"));
                // The take-profit field's enabled state follows the stored attach flag at open and
                // the checkbox's listener afterwards.
                tp_target.setEnabled(prop.getBoolean("attach_tp_order"));
                addComponentToJFrame(trade_panel, tp_target, 0, 23, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                attach_tp_order.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (attach_tp_order.isSelected()) {
                            tp_target.setEnabled(true);
                        } else {
                            tp_target.setEnabled(false);
                        }
                    }
                });

                JCheckBox attach_sl_order = new JCheckBox(lang_strings.getStringById("attach_sl_order"));
                attach_sl_order.setSelected(prop.getBoolean("attach_sl_order"));

                addComponentToJFrame(trade_panel, attach_sl_order, 0, 24, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("sl_tp_order_percent")), 0, 25, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 0, 5), 10, 5);
                JTextField sl_target = new JTextField();
                sl_target.setText(prop.getString("sl_target"));
                sl_target.setEnabled(prop.getBoolean("attach_sl_order"));
                // As the last row of the trade tab, weighty 1 pushes the rows above to the top,
                // and fill 2 stretches the field across the width.
                addComponentToJFrame(trade_panel, sl_target, 0, 26, 1, 1, 2, 0, 1, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 5);

                attach_sl_order.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (attach_sl_order.isSelected()) {
                            sl_target.setEnabled(true);
                        } else {
                            sl_target.setEnabled(false);
                        }
                    }
                });

                JPanel features_panel = new JPanel();
                features_panel.setLayout(new GridBagLayout());
                jtb.addTab(lang_strings.getStringById("comf_features"), features_panel);

                JCheckBox telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));

                addComponentToJFrame(features_panel, telegram_notification, 0, 0, 1, 1, 1, 1, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);

                JTextField chat_id = new JTextField();
                chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field is enabled only when notifications are on. It is still saved
                // on close either way.
                chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));

                // This label is fixed English text rather than a language-file string.
                addComponentToJFrame(features_panel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);
                addComponentToJFrame(features_panel, chat_id, 0, 2, 1, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);


                telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (telegram_notification.isSelected()) {
                            chat_id.setEnabled(true);
                        } else {
                            chat_id.setEnabled(false);
                        }
                    }
                });

                JButton testTelegram = new JButton("Test Telegram");

                // Last row of the features tab, with weighty 1 so the rows above stay at the top.
                addComponentToJFrame(features_panel, testTelegram, 0, 3, 1, 1, 2, 0, 1, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);
                 testTelegram.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The test uses the chat ID field's current text, not the saved value, so
                        // an unsaved ID can be tried before closing. The button works even when
                        // notifications are unchecked and the field is disabled.
                        TelegramNotifier helpers = new TelegramNotifier();
                        helpers.sendMessageToUserID(chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });

                // The window listener is added after the frame is shown. It is still in place
                // before any close can arrive, because close events are dispatched on the event
                // thread that is running this handler.
                frame.setVisible(true);
                // The dialog is disposed on close, and windowClosing runs before that on every
                // close, so the save always happens.
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // First pass: every widget is copied into the shared configuration object.
                        // Checkboxes are stored as Boolean values and text fields as the typed
                        // strings.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("check_entry_condition", check_entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_multiplier.getText());
                        prop.setProperty("sl_target", sl_target.getText());
                        prop.setProperty("tp_target", tp_target.getText());
                        prop.setProperty("delta_deviation", delta_deviation.getText());
                        prop.setProperty("attach_sl_order", attach_sl_order.isSelected());
                        prop.setProperty("attach_tp_order", attach_tp_order.isSelected());
                        prop.setProperty("transmit_order", transmit_order.isSelected());
                        prop.setProperty("early_exit", early_exit.isSelected());
                        prop.setProperty("vix_exit", vix_exit.isSelected());
                        prop.setProperty("allow_5_deviation_lp", allow_5_deviation_lp.isSelected());
                        // Only one radio button per group can be selected, so the order of these
                        // checks does not change the result. If none were selected, the final
                        // branch would apply.
                        if (iwm.isSelected()) {
                            prop.setProperty("underlying", "IWM");
                        } else if (spy.isSelected()) {
                            prop.setProperty("underlying", "SPY");
                        } else {
                            prop.setProperty("underlying", "QQQ");
                        }
                        if (dte45.isSelected()) {
                            prop.setProperty("dte_type", "45DTE");
                        } else if (dte365.isSelected()) {
                            prop.setProperty("dte_type", "365DTE");
                        } else if (dte90.isSelected()) {
                            prop.setProperty("dte_type", "90DTE");
                        } else {
                            prop.setProperty("dte_type", "30DTE");
                        }
                        prop.setProperty("target_delta", target_delta.getText());
                        prop.setProperty("spread_width", spread_width.getText());
                        prop.setProperty("send_telegram_notification", telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", chat_id.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());
                        prop.setProperty("entry_time", entry_time.getText());

                        // Second pass: the same 24 keys set above are passed to he.updateProperty,
                        // each with its value read back from the configuration. Boolean keys are
                        // rendered with Boolean.toString as true or false.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "sl_target", prop.getString("sl_target"), logger);
                        he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), logger);
                        he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), logger);
                        he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), logger);
                        he.updateProperty(propertyFilename, "delta_deviation", prop.getString("delta_deviation"), logger);
                        he.updateProperty(propertyFilename, "transmit_order", Boolean.toString(prop.getBoolean("transmit_order")), logger);
                        he.updateProperty(propertyFilename, "underlying", prop.getString("underlying"), logger);
                        he.updateProperty(propertyFilename, "dte_type", prop.getString("dte_type"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "entry_time", prop.getString("entry_time"), logger);
                        he.updateProperty(propertyFilename, "vix_exit", Boolean.toString(prop.getBoolean("vix_exit")), logger);
                        he.updateProperty(propertyFilename, "allow_5_deviation_lp", Boolean.toString(prop.getBoolean("allow_5_deviation_lp")), logger);
                        he.updateProperty(propertyFilename, "early_exit", Boolean.toString(prop.getBoolean("early_exit")), logger);
                        he.updateProperty(propertyFilename, "target_delta", prop.getString("target_delta"), logger);
                        he.updateProperty(propertyFilename, "spread_width", prop.getString("spread_width"), logger);

                        // Re-enabling comes last, after every key has been passed on. This is the
                        // only path in this class that turns the buttons back on.
                        actStartBtn();
                        actSettingsBtn();
                        actHelpBtn();
                    }
                });
            }
        });

        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        // Fill NONE keeps Start at its preferred size plus padding, while the help and settings
        // buttons use fill 1, GridBagConstraints.BOTH.
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        start_b.setFocusable(true);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pressing Start hands control to countDownLatch, which disables the buttons
                // before releasing the latch.
                countDownLatch();
            }
        });

        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));

        // The status panel spans all three columns with weighty 0, leaving all extra height to the
        // log area below.
        addGB(tlPanel, 0, 1, 3, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START,
                new Insets(10, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);

        // No horizontal bar is needed because line wrap is on. The vertical bar is always shown,
        // so the text width stays the same when the log first overflows.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // The scroll position jumps to the maximum when it is within 50 of the bottom
            // threshold, or when it is at 0. For example, with a maximum of 2000 and a pane 400
            // high, the threshold is 1600. A value of 1560 gives 1610 and jumps to the bottom,
            // while 1500 gives 1550 and stays put, so the user can read older lines. The pane
            // height used here includes its border.
            if (e.getAdjustable().getValue() + 50 > (e.getAdjustable().getMaximum() - scrollPane.getHeight()) || (e.getAdjustable().getValue() == 0)) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                Point clickPoint = new Point(x, y);
                // The offset is matched below against the character range of each
                // whitespace-separated word.
                int startOfWord = textArea.viewToModel2D(clickPoint); //Text offset at the clicked point
                int endOfWord;
                int start;
                int end;
                String text = textArea.getText();//Get the text from the text area
                int offset = 0;//Text position of the current word
                // Splitting on single whitespace characters yields an empty string between two
                // adjacent separators. Adding its length 0 plus 1 still keeps offset aligned with
                // the real text.
                for (String word : text.split("\\s")) {//Split the text into words
                    if ((word.startsWith("https://") || word.startsWith("http://"))) {//If the word is link URL
                        // offset counts every earlier word plus its single separator, so each copy
                        // of the same URL is located at its own position.
                        start = offset;//Start position of the word in the text
                        end = start + word.length();//End position of the word in the text

                        // The range is inclusive at both ends, so a click on the separator right
                        // after a URL also opens it. For example, a 20-character URL after a
                        // 4-character word and one space spans offsets 5 to 25, and a click at 25
                        // still matches.
                        if (startOfWord >= start && startOfWord <= end) {//The clicked position lies within the word
                            endOfWord = end;//Copy the end position of the word
                            try {

                                textArea.select(start, endOfWord);//Select the URL link in the text area
                                // The word is opened exactly as split, so punctuation attached to
                                // its end becomes part of the address. URI syntax errors and
                                // browse failures are only printed, not rethrown.
                                Desktop.getDesktop().browse(new URI(word));//Open the clicked link in default browser
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                    // The offset advances for every word, URL or not, so later matches line up
                    // with their true positions.
                    offset += word.length() + 1;
                }
            }
        });

        // Only the log area has nonzero weights in both directions and fill BOTH, so it absorbs
        // all extra width and height when the frame is resized.
        LogFrameUe30.this.addGB(scrollPane, 0, 2, 3, 1, GridBagConstraints.BOTH,
                1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        // The frame is shown, laid out again, and then released from always-on-top.
        setVisible(true);
        validate();
        this.setAlwaysOnTop(false);

    }

    /**
     * Each act or deact method changes one button only. Callers that want all three changed call
     * all three, as countDownLatch and the settings handler do.
     */
    public void deactSettingsBtn() {
        settings_b.setEnabled(false);
    }

    public void deactStartBtn() {
        start_b.setEnabled(false);
    }

    public void deactHelpBtn() {
        help_b.setEnabled(false);
    }

    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    public void actSettingsBtn() {
        settings_b.setEnabled(true);
    }

    public void actHelpBtn() {
        help_b.setEnabled(true);
    }

    /**
     * All three buttons are disabled before the count, so a second Start press cannot reach the
     * latch. Settings is disabled too, so the editor's close, the only re-enabling path in this
     * class, can no longer happen.
     */
    public void countDownLatch() {
        deactSettingsBtn();
        deactStartBtn();
        deactHelpBtn();
        latch.countDown();
    }

    /**
     * Returns the live component, not a copy. Text appended through it shows in the frame.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Returns the live status panel placed in row 1 of the frame.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    /**
     * Adds to this frame's content pane with a fresh GridBagConstraints per call, so no values
     * carry over between components. Fill takes GridBagConstraints constants, where 0 is NONE, 1
     * is BOTH and 2 is HORIZONTAL.
     */
    private void addGB(Component component, int x, int y,
                       int width, int height, int fill,
                       double weightx, double weighty,
                       int anchor, Insets insets,
                       int ipadx, int ipady) {
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = x;
        constr.gridy = y;
        constr.gridwidth = width;
        constr.gridheight = height;
        constr.fill = fill;
        constr.weightx = weightx;
        constr.weighty = weighty;
        constr.anchor = anchor;
        constr.insets = insets;
        constr.ipadx = ipadx;
        constr.ipady = ipady;

        add(component, constr);
    }

    /**
     * Same steps as addGB, but the component goes into the given panel. Despite its name, it never
     * adds anything to the frame itself.
     */
    private void addComponentToJFrame(JPanel panel, Component component,
                       int x, int y,
                       int width, int height, int fill,
                       double weightx, double weighty,
                       int anchor,                  //root alignment
                       Insets insets,
                       int ipadx, int ipady) {

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;

        panel.add(component, constraints);
    }

    /**
     * Sends the message to the java.util.logging logger at INFO. It also appends the message to
     * the log area on its own line, prefixed with he.nowReadable() and a colon. Each append raises
     * the scroll maximum, which the adjustment listener uses to keep the view at the bottom.
     */
    public void printLogAndUI(String message) {
        logger.info(message);
        textArea.append(he.nowReadable() + ": " + message + "\n");
    }

}
