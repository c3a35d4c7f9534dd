/*
 * Builds the main window of a trading bot as a Swing frame: a row of Help, Settings and Start
 * buttons sits above a read-only, auto-scrolling log area that other code reaches through
 * getTextArea. The Settings button opens a tabbed window whose fields are filled from the shared
 * PropertiesConfiguration. Closing that window copies the field values back into it and passes
 * each key to Helpers.updateProperty with the properties file name. While settings are open, all
 * three buttons are disabled, and only that close handler enables them again. The Start button
 * counts down the CountDownLatch passed in, so a thread waiting on it can go ahead.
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The frame and its settings window share one PropertiesConfiguration with the rest of the
 * program, so values saved here are visible to any other holder of prop without reloading the
 * file.
 */
public class LogFrame0DTEGeneric extends JFrame {
    /**
     * Log output area, exposed through getTextArea; it is created near the end of the constructor,
     * so it is null until construction finishes.
     */
    JTextArea textArea;
    /**
     * Read when the settings window opens and written when it closes.
     */
    PropertiesConfiguration prop;
    Helpers helper;
    /**
     * File name passed unchanged to every helper.updateProperty call in the settings close
     * handler.
     */
    String propertyFilename;
    /**
     * Kept as fields so the act and deact methods can toggle them from the settings handlers and
     * from outside code.
     */
    JButton settings_b, start_b, help_b;
    /**
     * Counted down once per Start click; any thread awaiting it is released when the count reaches
     * zero.
     */
    CountDownLatch latch;

    public LogFrame0DTEGeneric(String bot_name, Logger logger, PropertiesConfiguration prop, Helpers helper,CountDownLatch latch, String propertyFilename, String icon_path) {
        super(bot_name);
        this.prop = prop;
        this.helper = helper;
        this.propertyFilename = propertyFilename;
        this.latch = latch;

        this.setSize(1000, 600);
        // Closing the main window ends the whole application, unlike the settings window, which is
        // only disposed.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        // getResource resolves icon_path against this class's package unless it starts with a
        // slash.
        URL iconURL = this.getClass().getResource(icon_path);
        ImageIcon icon = new ImageIcon(iconURL);

        this.setIconImage(icon.getImage());
        setLayout(new GridBagLayout());
        // Set to true here and back to false at the end of the constructor, so the window comes to
        // the front when first shown but can later be covered by other windows.
        setAlwaysOnTop(true);
        this.help_b = new JButton("Help / Contact");

        this.help_b.setFocusable(false);
        // Help sits at column 0, row 0; Settings and Start take columns 1 and 2 of the same row
        // with zero weights, so they keep their padded size and stay in the top-left corner.
        this.addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        this.help_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JEditorPane editorPane = new JEditorPane("text/html", "<html><body>" +
                        "Here you can find the documentation: <a href=>Link</a><br>" +
                        " <br> " +
                        "Contact: contact@vendor.example <br>" +
                        "</body></html>");
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent hle) {
                        // Only ACTIVATED events (clicks) open the browser; ENTERED and EXITED
                        // hover events are ignored.
                        if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.docs.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // Wraps the checked exception; it is thrown on the Swing event
                                // thread, not back to the code that built the frame.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);
                // A null parent centres the modal dialog on the screen instead of on this frame.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton("Settings");
        settings_b.setFocusable(false);
        this.addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFrame settings_frame = new JFrame("Settings");
                settings_frame.setSize(500, 700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);
                // All three main buttons stay disabled until the windowClosing handler below
                // enables them again, so no second settings window can be opened and Start cannot
                // be clicked while values are being edited.
                deactStartBtn();deactHelpBtn();deactSettingsBtn();
                // Create a tabbed pane
                JTabbedPane tabbedPane = new JTabbedPane();
                settings_frame.add(tabbedPane);
                JPanel panel_tech_input = new JPanel();
                panel_tech_input.setLayout(new GridBagLayout());
                tabbedPane.addTab("Technical", panel_tech_input);

                JTextField account_id = new JTextField(prop.getString("account_id"));
                // The first label has weightx 1, so column 0 of this panel takes all extra width
                // and the HORIZONTAL text fields below stretch with it.
                addComponentToJFrame(panel_tech_input, new JLabel("Account ID, e.g. U1234567890"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_tech_input, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel_tech_input, new JLabel("TWS Port, e.g. 7497"), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_tech_input, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel_tech_input, new JLabel("TWS Client ID, e.g. 55"), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // The last field on the tab has weighty 1, so it absorbs the extra vertical space
                // and keeps the rows above packed at the top; every tab ends the same way.
                addComponentToJFrame(panel_tech_input, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Scheduling Config
                JPanel panel_schedule = new JPanel();
                panel_schedule.setLayout(new GridBagLayout());
                tabbedPane.addTab("Scheduling", panel_schedule);
                JRadioButton r_now = new JRadioButton("Execute now, ignore time condition.");
                JRadioButton r_one = new JRadioButton("Execute Today only. If time is after start time, it will run now.");
                JRadioButton r_everyday  = new JRadioButton("Execute every day until Friday. If time is after start time, it will start tomorrow.");
                // The ButtonGroup allows at most one selection; once the user picks a button, the
                // group cannot be cleared from the UI.
                ButtonGroup group = new ButtonGroup();
                group.add(r_now);
                group.add(r_one);
                group.add(r_everyday);

                // The stored value picks the radio button: "daily" selects r_everyday, "now"
                // selects r_now and "one" selects r_one. With any other value none is selected,
                // and unless the user clicks one, the close handler leaves scheduling_type
                // unchanged.
                if(prop.getString("scheduling_type").equals("daily")){
                    r_one.setSelected(false);
                    r_everyday.setSelected(true);
                    r_now.setSelected(false);
                }
                if(prop.getString("scheduling_type").equals("now")){
                    r_one.setSelected(false);
                    r_everyday.setSelected(false);
                    r_now.setSelected(true);
                }
                if(prop.getString("scheduling_type").equals("one")){
                    r_one.setSelected(true);
                    r_everyday.setSelected(false);
                    r_now.setSelected(false);
                }

                addComponentToJFrame(panel_schedule, r_now, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_schedule, r_one, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_schedule, r_everyday, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // General CONFIG
                JPanel panel_general = new JPanel();
                panel_general.setLayout(new GridBagLayout());
                tabbedPane.addTab("General", panel_general);
                JCheckBox legal_box = new JCheckBox("Accept legal disclaimer");
                legal_box.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(panel_general, new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_general, legal_box, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPasswordField license_key_text = new JPasswordField("");
                // The key is loaded into a password field, so it shows masked, and on close it is
                // read back through getPassword.
                license_key_text.setText(prop.getString("license_key"));
                addComponentToJFrame(panel_general, new JLabel("License Key"), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_general, license_key_text, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contract_multi = new JTextField();
                contract_multi.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel_general, new JLabel("Number of Contracts"), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_general, contract_multi, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                //Comfort Features
                JPanel panel_comfort = new JPanel();
                panel_comfort.setLayout(new GridBagLayout());
                tabbedPane.addTab("Comfort Features", panel_comfort);
                JCheckBox telegram_checkBox = new JCheckBox("Send notification via Telegram.");
                telegram_checkBox.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel_comfort, telegram_checkBox, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chatid = new JTextField();
                telegram_chatid.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only when notifications are on, and the
                // checkbox listener below keeps the two in step from then on.
                telegram_chatid.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel_comfort, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel_comfort, telegram_chatid, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0 , GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                telegram_checkBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(telegram_checkBox.isSelected()){
                            telegram_chatid.setEnabled(true);
                        }
                        else {
                            telegram_chatid.setEnabled(false);
                        }
                    }
                });
                JButton sendTestTelegram_b = new JButton("Test Telegram");
                addComponentToJFrame(panel_comfort, sendTestTelegram_b, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1 , GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                sendTestTelegram_b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends to whatever is currently typed in the chat ID field, even if it
                        // has not been saved yet and even while the field is disabled, because
                        // getText still returns its contents.
                        TelegramNotifier telegramHelpers = new TelegramNotifier();
                        telegramHelpers.sendMessageToUserID(telegram_chatid.getText(), "Hello Telegram Chat", logger);
                    }
                });
                // The window listener is added after the frame is shown; windowClosing only fires
                // on a later close request, so the order has no effect.
                settings_frame.setVisible(true);

                // Closing the settings window is the only way values get saved; there is no
                // separate Save button. This handler saves, then disposes the frame, and the
                // application keeps running.
                settings_frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // Save Values in properties file
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", legal_box.isSelected());
                        prop.setProperty("contracts_multiplier", contract_multi.getText());
                        prop.setProperty("license_key", String.valueOf(license_key_text.getPassword()));
                        prop.setProperty("send_telegram_notification", telegram_checkBox.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chatid.getText());
                        // Exactly one of these three checks can match, because the ButtonGroup
                        // allows one selection; if none is selected, the earlier scheduling_type
                        // is kept.
                        if(r_everyday.isSelected()){
                            prop.setProperty("scheduling_type", "daily");
                        }
                        if(r_now.isSelected()){
                            prop.setProperty("scheduling_type", "now");
                        }
                        if(r_one.isSelected()){
                            prop.setProperty("scheduling_type", "one");
                        }

                        helper.updateProperty(propertyFilename, "account_id", prop.getString("account_id"),logger);
                        helper.updateProperty(propertyFilename, "port", prop.getString("port"),logger);
                        helper.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        // Boolean values are turned into "true" or "false" strings, since
                        // updateProperty is given strings for every key.
                        helper.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helper.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        helper.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helper.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        helper.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        helper.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

                        // Enables again the buttons that were disabled when the window opened;
                        // this also enables Help, which deactButtons below never touches.
                        actStartBtn();actHelpBtn();actSettingsBtn();
                        settings_frame.dispose();
                    }
                });
            }
        });


        start_b = new JButton("Start");
        // Unlike Help and Settings, Start stays focusable, so it can take keyboard focus.
        start_b.setFocusable(true);
        this.addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the count by one. For example, with a latch created with count
                // 1, the first click releases the waiting thread and later clicks have no further
                // effect.
                latch.countDown();
            }
        });

        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to every insertion, even when text is added from a thread
        // other than the event thread, so the scroll pane follows the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // The log area spans all three button columns in row 1 and has both weights at 1, so it
        // takes all space the buttons do not need when the window is resized.
        this.addGB(scrollPane, 0, 1, 3, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        this.setVisible(true);
        // Lays out the components again after the frame was made visible, so the grid is sized
        // correctly on first display.
        validate();
        this.setAlwaysOnTop(false);
    }
    /**
     * Disables Settings and Start but leaves Help usable.
     */
    public void deactButtons(){
        deactSettingsBtn();
        deactStartBtn();
    }
    public void deactSettingsBtn(){
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn(){
        help_b.setEnabled(false);
    }
    public void actHelpBtn(){
        help_b.setEnabled(true);
    }

    public void actSettingsBtn(){
        settings_b.setEnabled(true);
    }

    public void deactStartBtn() {
        start_b.setEnabled(false);
    }

    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    /**
     * Returns the same area the frame displays, so text appended by callers appears in the window
     * and scrolls into view.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /**
     * Builds a fresh GridBagConstraints for each call, so settings from one component never carry
     * over to the next; adds to this frame's content pane.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = gridx;
        gb.gridy = gridy;
        gb.gridwidth = gridwidth;
        gb.gridheight = gridheight;
        gb.fill = fill;
        gb.weightx = weightx;
        gb.weighty = weighty;
        gb.anchor = anchor;
        gb.insets = insets;
        gb.ipadx = ipadx;
        gb.ipady = ipady;

        this.add(component, gb);
    }
    /**
     * Same constraint building as addGB, but adds to the given panel, which lets the settings tabs
     * reuse it for any of their panels.
     */
    private void addComponentToJFrame(JPanel frame, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady){
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = gridx;
        gb.gridy = gridy;
        gb.gridwidth = gridwidth;
        gb.gridheight = gridheight;
        gb.fill = fill;
        gb.weightx = weightx;
        gb.weighty = weighty;
        gb.anchor = anchor;
        gb.insets = insets;
        gb.ipadx = ipadx;
        gb.ipady = ipady;
        frame.add(component, gb);
    }
}
