/*
 * Builds the bot's main window: a top row with help, settings and start buttons plus a live clock,
 * a traffic light panel beneath it, and a scrolling log area that fills the rest. Help shows
 * localized HTML in a dialog, Settings opens a tabbed frame filled from the shared
 * PropertiesConfiguration, and Start counts down the shared latch. While the settings frame is
 * open the three main buttons are disabled; closing it copies each field back into prop, writes
 * each key to the property file through updateProperty, then re-enables the buttons. Other code
 * reaches the log area and the traffic light panel through the two getters.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * This class acts as the GUI class.
 * This Version DC57.
 */
public class LogFrameDC57 extends JFrame {
    /**
     * Shared configuration; the settings frame reads its initial values from here and writes the
     * edited values back here before they are written to the file.
     */
    PropertiesConfiguration prop;
    /**
     * Log output area, created near the end of the constructor and handed out by getTextArea.
     */
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    /**
     * File path passed with every updateProperty call when the settings frame closes.
     */
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Released by the Start button; nothing in this class waits on it.
     */
    CountDownLatch latch;
    /**
     * Source of the localized texts, looked up by id.
     */
    LanguageLoader lang_strings;

    /**
     * Builds and shows the window in one pass. The grid has four columns: row 0 holds help (column
     * 0), settings (1), start (2) and the clock (3); row 1 holds the traffic light panel and row 2
     * the log area, both spanning all four columns. logger is used only inside the settings and
     * Telegram test listeners.
     */
    public LogFrameDC57(String pt, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch,
                        String propertyFilename, String image, LanguageLoader lang) {
        super(pt);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang;
        setSize(800, 1100);
        // Closing the main window ends the whole process, unlike the settings frame, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Get the current class's resource URL
        URL url = getClass().getResource(image);
        // Use this URL to create an ImageIcon
        Image icon = new ImageIcon(url).getImage();
        // Set icon
        setIconImage(icon);

        // Both addGB placements and the row/column layout described above depend on this
        // GridBagLayout.
        setLayout(new GridBagLayout());

        // Stays on top only while the window is built and shown; it is switched off again at the
        // end of the constructor, so the window comes to the front once and then behaves normally.
        this.setAlwaysOnTop(true);

        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        // Help and Settings never take keyboard focus; only Start is left focusable.
        help_b.setFocusable(false);
        // Column 0, row 0, no fill, anchor 23 (GridBagConstraints.FIRST_LINE_START), 5 px insets
        // and 10 px internal padding; the same pattern is used for the other top-row items.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, 23, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each "---" in the localized text becomes "=" before it is rendered as HTML, so
                // "a---b" shows as "a=b".
                String helpContent = lang_strings.getStringById("help_content").replace("---", "=");
                JEditorPane editorPane = new JEditorPane("text/html", helpContent);
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hover events are ignored.
                        // Every link in the help text opens the same fixed address, whatever its
                        // href says.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradetools.example/dc57"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failure to open the browser is rethrown unchecked on the event
                                // dispatch thread rather than shown to the user.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // Read-only is also what lets the HTML links fire hyperlink events; an editable
                // pane would not report link clicks.
                editorPane.setEditable(false);

                // Show the help content in a message dialog
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        // Column 1 of the top row, directly right of the help button.
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, 23, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //open new pop-up
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                // Disposing closes only this frame; the application keeps running.
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(700, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);

                //deactivate buttons
                deactStartBtn();
                // All three main buttons stay disabled until windowClosing below re-enables them,
                // so Start cannot release the latch and no second settings frame can open while
                // values are being edited.
                deactHelpBtn();
                deactSettingsBtn();

                //tabs for settings
                JTabbedPane tabbedPane = new JTabbedPane();
                // The tabbed pane is the frame's only content; each tab is a panel with its own
                // GridBagLayout.
                settingsFrame.add(tabbedPane);

                //tabs
                JPanel controlPanel = new JPanel();
                controlPanel.setLayout(new GridBagLayout());
                // Tabs are added in a fixed order: technical (controlPanel), general
                // (controlPanel1), trade configuration (controlPanel2), scheduling (controlPanel3)
                // and comfort features (controlPanel4).
                tabbedPane.addTab(lang_strings.getStringById("technical"), controlPanel);
                JPanel controlPanel1 = new JPanel();
                controlPanel1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), controlPanel1);
                JPanel controlPanel2 = new JPanel();
                controlPanel2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), controlPanel2);

                JPanel controlPanel3 = new JPanel();
                controlPanel3.setLayout(new GridBagLayout());

                // Add the tab to the JTabbedPane
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), controlPanel3);

                JPanel controlPanel4 = new JPanel();
                controlPanel4.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), controlPanel4);

                //Capture account id setting
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Each setting uses a pair of rows, label above field; weightx 1 on the first
                // label lets the single column take the full frame width.
                addComponentToJFrame(controlPanel, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture port
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(controlPanel, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture client_id
                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(controlPanel, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row of the tab absorbs the spare height, so the rows above
                // stay packed at the top; the other tabs end the same way.
                addComponentToJFrame(controlPanel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture legal disclaimer acceptance
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // Checkboxes are initialized from boolean keys, so each such key must hold a value
                // Commons Configuration can read as a boolean.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(controlPanel1, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel1, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture Licence Key
                JPasswordField license_key = new JPasswordField("");
                // The key is shown masked and is read back through getPassword when the frame
                // closes.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(controlPanel1, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel1, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture number of contracts
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_number"));
                addComponentToJFrame(controlPanel2, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                // Contracts and offset are free text fields; no number check is done here, the
                // text is saved as typed.
                addComponentToJFrame(controlPanel2, contracts_amount, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);

                //Capture buy_price_offset
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(controlPanel2, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel2, buy_price_offset, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);


                //Capture auto transmit orders
                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
                // Smaller vertical padding (5) keeps the checkbox and its explanation label
                // visually together.
                addComponentToJFrame(controlPanel2, transmit_order, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(controlPanel2, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);

                //checkbox for iv order placing
                JCheckBox iv_check = new JCheckBox(lang_strings.getStringById("only_if_front_iv_higher"));
                iv_check.setSelected(prop.getBoolean("iv_check"));
                // Row 6; rows 7 and 12 hold separators that frame the take-profit block in rows 8
                // to 11.
                addComponentToJFrame(controlPanel2, iv_check, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23,
                        new Insets(5, 5, 5, 5), 10, 10);

                //add separator
                addComponentToJFrame(controlPanel2, new JSeparator(), 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);

                //Options for Take profit variations
                JLabel tp_options = new JLabel(lang.getStringById("dc57_tp_options"));
                addComponentToJFrame(controlPanel2, tp_options, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 5);

                //add selectable radio buttons for differents takeprofit variations
                JRadioButton tp_none = new JRadioButton(lang_strings.getStringById("tp_none"));
                // Each radio button is preselected by an exact, case-sensitive match on
                // tp_variant; a stored value other than NONE, TP20 or TP50 leaves all three
                // unselected.
                if(prop.getString("tp_variant").equals("NONE")){
                    tp_none.setSelected(true);
                }else{
                    tp_none.setSelected(false);
                }
                JRadioButton tp_20 = new JRadioButton(lang.getStringById("tp_20"));
                if(prop.getString("tp_variant").equals("TP20")){
                    tp_20.setSelected(true);
                }else{
                    tp_20.setSelected(false);
                }
                JRadioButton tp_50 = new JRadioButton(lang_strings.getStringById("tp_50"));
                if(prop.getString("tp_variant").equals("TP50")){
                    tp_50.setSelected(true);
                }else{
                    tp_50.setSelected(false);
                }

                // Add radio buttons to a ButtonGroup to make sure only one can be selected at a time
                ButtonGroup group = new ButtonGroup();
                // The group allows at most one selected button; if none was preselected, none is
                // selected until the user clicks one, which sends windowClosing into its final
                // else branch.
                group.add(tp_none);
                group.add(tp_20);
                group.add(tp_50);

                addComponentToJFrame(controlPanel2, tp_none, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);
                addComponentToJFrame(controlPanel2, tp_20, 0, 10, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);
                addComponentToJFrame(controlPanel2, tp_50, 0, 11, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);

                //add separator
                addComponentToJFrame(controlPanel2, new JSeparator(), 0, 12, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 5);

                //checkbox for time exit
                JCheckBox time_exit = new JCheckBox(lang_strings.getStringById("dc57_time_exit"));
                time_exit.setSelected(prop.getBoolean("time_exit"));
                addComponentToJFrame(controlPanel2, time_exit, 0, 13, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23,
                        new Insets(5, 5, 5, 5), 10, 10);

                //checkbox for SL ITM 10 Protection
                JCheckBox itm10_protection = new JCheckBox(lang_strings.getStringById("dc57_itm_order"));
                itm10_protection.setSelected(prop.getBoolean("itm10_protection"));
                // Last row of the trade tab, so it carries the weighty of 1 that pushes everything
                // above it to the top.
                addComponentToJFrame(controlPanel2, itm10_protection, 0, 14, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, 23,
                        new Insets(5, 5, 5, 5), 10, 10);


                // Scheduling tab: one checkbox with an explanation label underneath.
                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("desc_time_dc57_1"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(controlPanel3, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, 23, new Insets(5, 5, 5, 5), 10, 10);

                JLabel explaination_appflow3 = new JLabel(lang_strings.getStringById("desc_time_dc57_2"));
                addComponentToJFrame(controlPanel3, explaination_appflow3, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, 23, new Insets(0, 5, 5, 5), 10, 5);

                //checkbox and chat id for telegram notifications
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(controlPanel4, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, 23, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat id field starts enabled only when notifications are on; the listener
                // below keeps it in step with the checkbox.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(controlPanel4, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(controlPanel4, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, 23, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Toggling the checkbox only changes whether the field can be edited; its
                        // text is kept and still saved on close.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // Sends a fixed greeting to whatever chat id is currently in the field, even if it
                // is disabled or not yet saved, logging through the constructor's logger.
                JButton testTelegramButton = new JButton("Test Telegram");
                addComponentToJFrame(controlPanel4, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, 23, new Insets(5, 5, 5, 5), 10, 10);
                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });

                // Display the window.
                settingsFrame.setVisible(true);

                // windowClosing fires when the user closes the frame from its title bar; it is the
                // only path that saves, so closing always saves and there is no cancel.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Values go into the in-memory prop first, so code holding the same
                        // configuration sees them, then each key is written to the file below.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_number", contracts_amount.getText());
                        // getPassword returns a char array, turned back into a String for storage.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("auto_transmit_orders", transmit_order.isSelected());
                        prop.setProperty("iv_check", iv_check.isSelected());
                        prop.setProperty("time_exit", time_exit.isSelected());
                        prop.setProperty("itm10_protection",itm10_protection.isSelected());
                        prop.setProperty("send_telegram_notification",send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id",telegram_chat_id.getText());
                        // Maps the selected radio button to its stored code; with none selected
                        // the stored value is "error", which matches no button the next time the
                        // frame opens.
                        if(tp_none.isSelected()){
                            prop.setProperty("tp_variant", "NONE");
                        }else if(tp_20.isSelected()){
                            prop.setProperty("tp_variant", "TP20");
                        }else if(tp_50.isSelected()){
                            prop.setProperty("tp_variant", "TP50");
                        }else{
                            prop.setProperty("tp_variant", "error");
                        }
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());

                        // Update the properties in the file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer",
                                Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "contracts_number", prop.getString("contracts_number"), logger);
                        he.updateProperty(propertyFilename, "iv_check", Boolean.toString(prop.getBoolean("iv_check")), logger);
                        he.updateProperty(propertyFilename, "itm10_protection", Boolean.toString(prop.getBoolean("itm10_protection")), logger);
                        he.updateProperty(propertyFilename, "time_exit", Boolean.toString(prop.getBoolean("time_exit")), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "tp_variant", prop.getString("tp_variant"), logger);

                        //activate Buttons again
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        //start button to start application
        start_b = new JButton("Start");
        // Start stays focusable, so it can be triggered from the keyboard once it has focus.
        start_b.setFocusable(true);
        start_b.setBackground(Color.green);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, 23, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the latch count by one; once the count reaches zero, further
                // clicks do nothing. The button itself stays enabled.
                latch.countDown();
            }
        });


        //get current time and add to UI
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // Set right away so the label is not empty during the first second before the timer fires.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, GridBagConstraints.NONE, 0, 0, 23, new Insets(5, 5, 5, 5), 10, 10);

        // update current time every second
        Timer timer1 = new Timer(1000, new ActionListener() {
            // A Swing Timer fires on the event dispatch thread, so the label can be changed here
            // directly; it repeats every 1000 ms and is never stopped.
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        // Runs for the life of the window.
        timer1.start();

        //Traffic Light Panel
        tlPanel = new TrafficLightPanel(lang_strings);
        // A 2 px black line border around the traffic light panel.
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Row 1 across all four columns; fill BOTH but weight 0, so it keeps its preferred height
        // and the log area below takes the spare space.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, 23, new Insets(20, 10, 5, 10), 1, 1);

        //Text Area with output
        textArea = new JTextArea();
        // Read-only so the log can only be changed by code, not typed into.
        textArea.setEditable(false);
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // The scroll pane, not the text area, is placed in the grid.
        JScrollPane textAreaScrollPane = new JScrollPane(textArea);

        // Mouse listener to detect clicks on the text area
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Converts the click point into a character offset in the text.
                int offset = textArea.viewToModel2D(new Point(e.getX(), e.getY()));
                String text = textArea.getText();
                String[] words = text.split("\\s");
                int pos = 0;
                for (String word : words) {
                    int wordStart = pos;
                    pos += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int start = wordStart;
                        int end = start + word.length();
                        // The end is inclusive, so a click just after a URL's last character still
                        // counts.
                        if (offset >= start && offset <= end) {
                            try {
                                textArea.select(start, end);
                                // Errors such as a malformed URI or no desktop support are printed
                                // to standard error, not rethrown.
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // Weights of 1 in both directions give the log area all the spare width and height.
        addGB(textAreaScrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, 23, new Insets(20, 10, 5, 10), 1, 1);

        // Shown while still always-on-top, which brings it to the front before that flag is
        // cleared.
        setVisible(true);
        validate();

        this.setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start; Help stays enabled.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

    public void deactSettingsBtn() {
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn() {
        help_b.setEnabled(false);
    }

    public void actHelpBtn() {
        help_b.setEnabled(true);
    }

    public void actSettingsBtn() {
        settings_b.setEnabled(true);
    }

    public void deactStartBtn() {
        start_b.setEnabled(false);
    }

    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    /**
     * Returns the same instance the window shows, so text added by callers appears in the log.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Returns the panel placed in row 1, so callers update the one the window shows.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    // Method to set Grid Bag Constraints on certain Components and add the Components to the main JFrame (so not another panel)
    private void addGB(Component component, int column, int row, int column1, int row1, int anchor,
                       double weightx, double weighty, int ngrbcFORAnchor, Insets ngrbcFORInsets, int ipadx, int ipady) {
        // The parameter named anchor sets fill and ngrbcFORAnchor sets anchor; callers pass a fill
        // constant in the first and 23 (FIRST_LINE_START) in the second. column1 and row1 are the
        // column and row spans. A new constraints object per call keeps placements independent.
        GridBagConstraints ngrbcFOR = new GridBagConstraints();
        ngrbcFOR.gridx = column;
        ngrbcFOR.gridy = row;
        ngrbcFOR.gridwidth = column1;
        ngrbcFOR.gridheight = row1;
        ngrbcFOR.fill = anchor;
        ngrbcFOR.weightx = weightx;
        ngrbcFOR.weighty = weighty;
        ngrbcFOR.anchor = ngrbcFORAnchor;
        ngrbcFOR.insets = ngrbcFORInsets;
        ngrbcFOR.ipadx = ipadx;
        ngrbcFOR.ipady = ipady;
        add(component, ngrbcFOR);
    }

    // Method to set Grid Bag Constraints on certain Components and add the Components to a panel (used to put elements in a Panel in a TabbedPane)
    private void addComponentToJFrame(JPanel jPanel, Component component, int column, int row, int column1, int row1,
                                      int anchor, double weightx, double weighty, int ngrbcFORAnchor, Insets ngrbcFORInsets,
                                      int ipadx, int ipady) {
        // Same mapping as addGB, but the component goes into the given tab panel instead of the
        // frame's content pane.
        GridBagConstraints ngrbcFOR = new GridBagConstraints();
        ngrbcFOR.gridx = column;
        ngrbcFOR.gridy = row;
        ngrbcFOR.gridwidth = column1;
        ngrbcFOR.gridheight = row1;
        ngrbcFOR.fill = anchor;
        ngrbcFOR.weightx = weightx;
        ngrbcFOR.weighty = weighty;
        ngrbcFOR.anchor = ngrbcFORAnchor;
        ngrbcFOR.insets = ngrbcFORInsets;
        ngrbcFOR.ipadx = ipadx;
        ngrbcFOR.ipady = ipady;
        jPanel.add(component, ngrbcFOR);
    }

}
