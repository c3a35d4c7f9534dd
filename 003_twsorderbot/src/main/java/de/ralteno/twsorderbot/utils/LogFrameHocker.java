/*
 * Builds the main bot window: Help, Settings and Start buttons above a read-only, auto-scrolling
 * log area that other code reaches through getTextArea. Start counts down the shared latch, which
 * is how this window signals that the bot may run. Settings opens a tabbed editor filled from the
 * shared PropertiesConfiguration. While that editor is open, Start, Help and Settings are
 * disabled. Closing it copies every field back into the configuration, passes each key to
 * he.updateProperty with propertyFilename, and re-enables the buttons.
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

public class LogFrameHocker extends JFrame {

    /**
     * The log view; getTextArea hands out this same instance so callers can append to it.
     */
    JTextArea textArea;
    /**
     * Shared configuration. It is read to fill the settings fields and written back when the
     * settings frame closes.
     */
    PropertiesConfiguration prop;
    Helpers he;
    String propertyFilename;

    JButton settings_b;
    JButton start_b;
    JButton help_b;

    /**
     * Start calls countDown on this latch. With a count of 1, the first click releases it and
     * further clicks change nothing.
     */
    CountDownLatch latch;

    public LogFrameHocker(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch,
                          String propertyFilename, String icon_local_path) {
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;

        this.latch = latch; // used to actually start bot, set active by Start button

        // Frame
        this.setSize(800, 600);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);

        // The path is resolved against this class's package unless it begins with a slash, and the
        // image must be on the classpath.
        ImageIcon icon = new ImageIcon(getClass().getResource(icon_local_path));
        this.setIconImage(icon.getImage());

        this.setLayout(new GridBagLayout());
        this.setAlwaysOnTop(true); // Keep the window on top while it is being built


        // Help Button
        help_b = new JButton("Help / Contact");
        help_b.setFocusable(false);

        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JEditorPane pane = new JEditorPane("text/html", "<html><body>" +
                        "Here you can find the documentation: <a href=>Link</a><br> <br>" +
                        " Contact: contact@tradebot.example <br>" +
                        "</body></html>");
                // Every activated link opens the same fixed address in the system browser. The
                // event's own URL is never read, so editing the HTML href alone does not change
                // where the browser goes.
                pane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent hle) {
                        if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://docs.tradebot.example/strategy"));
                            } catch (IOException | URISyntaxException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
                // JEditorPane fires hyperlink events only while it is not editable, so this line
                // is what makes the link clickable.
                pane.setEditable(false);
                // A null parent centres the dialog on the screen, with the HTML pane as its
                // message body.
                JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Settings Button
        settings_b = new JButton("Settings");
        settings_b.setFocusable(false);

        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // The settings frame is rebuilt from scratch on each click, so its fields always show the
        // current values in prop, including anything saved by an earlier close.
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings frame is built on every click. Closing it disposes the frame.
                JFrame options_f = new JFrame("Settings");
                options_f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                options_f.setSize(500, 700);
                options_f.setLocationRelativeTo(null);
                options_f.setAlwaysOnTop(true); // Make sure the new frame is always on top

                // All three buttons stay disabled until windowClosing below re-enables them, so
                // Start can't be clicked while values are half edited.
                deactStartBtn(); // Disable start button
                deactHelpBtn();
                deactSettingsBtn(); // We dont want any/multiple settings dialogs to be open

                JTabbedPane tabbedPane = new JTabbedPane();
                options_f.add(tabbedPane);

                /*
                Technical Tab
                 */
                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabbedPane.addTab("Technical", panel1);

                JTextField account_id = new JTextField(prop.getString("account_id"));

                // weightx 1 on the first row gives the single column all spare width, so every
                // HORIZONTAL or BOTH field stretches to the tab's width.
                addComponentToJFrame(panel1, new JLabel("Account ID, e.g. U1234567890"), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, account_id, 0, 1, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));

                addComponentToJFrame(panel1, new JLabel("TWS Port, e.g. 7497"), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, port, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));

                addComponentToJFrame(panel1, new JLabel("TWS Client ID, e.g. 44"), 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row takes all spare height, which keeps the rows above
                // packed at the top of the tab. The other tabs end the same way.
                addComponentToJFrame(panel1, client_id, 0, 5, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                /*
                Scheduling Tab
                 */
                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                tabbedPane.addTab("Scheduling", panel2);

                JRadioButton radio_now;
                JRadioButton radio_daily;
                radio_now = new JRadioButton("Execute Now, ignore Time Condition");
                radio_daily = new JRadioButton("<html><body>Execute Wednesday, Thursday, Friday at 15:45 US/Eastern.<br>" +
                        "If now is after 15:45 US/Eastern it will run tomorrow." +
                        "</body></html>");

                // The group keeps the two options exclusive, and both branches below select
                // exactly one of them.
                ButtonGroup group = new ButtonGroup();
                group.add(radio_now);
                group.add(radio_daily);

                // Only the exact value "daily" selects the daily option. Any other stored value,
                // e.g. "weekly", selects Execute Now and is saved back as "now" when the frame
                // closes.
                if(prop.getString("scheduling_type").equals("daily")) {
                    radio_now.setSelected(false);
                    radio_daily.setSelected(true);
                } else {
                    radio_now.setSelected(true);
                    radio_daily.setSelected(false);
                }

                addComponentToJFrame(panel2, radio_now, 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, radio_daily, 0, 2, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);




                /*
                General Tab
                 */
                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabbedPane.addTab("General", panel3);

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

                addComponentToJFrame(panel3, new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, accept_legal_disclaimer, 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox entry_condition = new JCheckBox("Check entry conditions before entry? (Price above SMA 50)");
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));

                addComponentToJFrame(panel3, entry_condition, 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));

                addComponentToJFrame(panel3, new JLabel("License Key"), 0, 3, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, license_key, 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Labelled Number of Contracts, but this field reads and writes the
                // contracts_multiplier key.
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));

                addComponentToJFrame(panel3, new JLabel("Number of Contracts"), 0, 5, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, contracts_amount, 0, 6, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));

                addComponentToJFrame(panel3, new JLabel("Entry Price Order Offset"), 0, 7, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, buy_price_offset, 0, 8, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                /*
                Comfort Features
                 */
                JPanel panel4 = new JPanel();
                panel4.setLayout(new GridBagLayout());
                tabbedPane.addTab("Comfort Features", panel4);

                JCheckBox send_telegram_notification = new JCheckBox("Send notification via Telegram.");
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));

                addComponentToJFrame(panel4, send_telegram_notification, 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));

                // The chat ID field starts enabled only when notifications are on. The checkbox
                // listener below keeps the two in step on every toggle.
                if(prop.getBoolean("send_telegram_notification")) {
                    telegram_chat_id.setEnabled(true);
                } else {
                    telegram_chat_id.setEnabled(false);
                }

                addComponentToJFrame(panel4, new JLabel("Telegram Chat ID"), 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel4, telegram_chat_id, 0, 2, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton testTelegramButton = new JButton("Test Telegram");

                addComponentToJFrame(panel4, testTelegramButton, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends to whatever the chat ID field holds right now, even if it is
                        // unsaved or the field is disabled.
                        TelegramNotifier telegram = new TelegramNotifier();
                        telegram.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });







                options_f.setVisible(true);
                // Adding the listener after setVisible still works. This code runs on the event
                // thread, so no close event can be handled before the listener is attached.
                options_f.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Save changes to property
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        // Booleans go into prop as Boolean objects. The updateProperty calls below
                        // read them back with getBoolean and pass them on as "true" or "false"
                        // text.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword returns a char array, and String.valueOf turns those
                        // characters into the string that is stored.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        if(radio_daily.isSelected()) {
                            prop.setProperty("scheduling_type", "daily");
                        } else {
                            prop.setProperty("scheduling_type", "now");
                        }

                        // prop is updated first, so each of these calls reads the value just set.
                        // Every key written above is passed once, with the same propertyFilename
                        // and logger.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
                        // Re-activate the buttons
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        // Start Button
        start_b = new JButton("Start");
        start_b.setFocusable(true);

        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Start stays enabled after a click unless other code calls deactStartBtn or
                // deactButtons, so repeated clicks keep calling countDown. Once the latch reaches
                // zero, those calls have no effect.
                latch.countDown();
            }
        });


        // Text Area
        textArea = new JTextArea();
        textArea.setEditable(false);
        ((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE); // Auto scroll

        // The scroll pane spans all three button columns and takes all spare width and height, so
        // resizing the window only grows the log area.
        addGB(new JScrollPane(textArea), 0, 1, 3, 1,
                GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 0,0);
        // pack is never called, so the frame keeps the 800 by 600 size set above, and validate
        // lays out the components inside it.
        this.setVisible(true);
        this.validate();
        // Clears the on-top flag set during construction, so the shown window can go behind other
        // windows.
        this.setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start only; Help stays usable.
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
     * Returns the live component itself, so text appended by callers appears straight away in the
     * visible log.
     */
    public JTextArea getTextArea() {
        return textArea;
    }



    /**
     * Uses a new constraints object per call and adds the component to this frame.
     */
    private void addGB(
            Component component, int x, int y, int width, int height,
            int fill, double weightx, double weighty, int anchor,
            Insets insets, int ipadx, int ipady
    ) {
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
        this.add(component, constraints);
    }

    /**
     * Builds constraints the same way as addGB, but adds the component to the given panel instead
     * of the frame. Each settings tab uses it for its rows.
     */
    private void addComponentToJFrame(
            JPanel panel, Component component, int x, int y, int width, int height,
            int fill, double weightx, double weighty, int anchor,
            Insets insets, int ipadx, int ipady
    ) {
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
}
