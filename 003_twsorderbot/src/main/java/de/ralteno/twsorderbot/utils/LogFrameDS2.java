/*
 * Builds the bot's main window: three buttons in a row above a read-only log area that fills the
 * rest of the frame. Start counts down the CountDownLatch passed in, so a thread waiting on that
 * latch proceeds only after the user clicks it. Settings opens a tabbed editor and disables all
 * three buttons while it is open. When that editor is closed, its values are written into the
 * shared PropertiesConfiguration and then persisted key by key through Helpers.updateProperty to
 * the named property file, and the buttons are re-enabled. Callers write log output through the
 * JTextArea returned by getTextArea.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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

public class LogFrameDS2 extends JFrame {
    /**
     * Log output area; callers reach it through getTextArea and append to it.
     */
    JTextArea textArea;
    /**
     * Shared configuration that the settings editor reads when it opens and overwrites when it
     * closes; other holders of the same object see those changes.
     */
    PropertiesConfiguration prop;
    Helpers he;
    /**
     * Name of the property file passed to Helpers.updateProperty when settings are saved.
     */
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Released by the Start button; whoever created it decides how many clicks are needed to reach
     * zero.
     */
    CountDownLatch latch;

    /**
     * Builds and shows the whole window inside the constructor, so the frame is visible as soon as
     * construction returns.
     */
    public LogFrameDS2(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propName, String iconName) {
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propName;
        this.latch = latch;

        setSize(1000, 600);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // getResource resolves a name without a leading slash relative to this class's package.
        URL imgUrl = getClass().getResource(iconName);
        ImageIcon icon = new ImageIcon(imgUrl);
        Image img = icon.getImage();
        this.setIconImage(img);

        // Use a GridBagLayout for the whole JFrame
        setLayout(new GridBagLayout());

        // Kept on top only while the frame is built and shown, then switched off at the end of the
        // constructor, so the window comes to the front at startup without staying above other
        // windows.
        setAlwaysOnTop(true);

        // Help / Contact Button
        help_b = new JButton("Help / Contact");
        help_b.setFocusable(false);
        // Row 0 holds the three buttons in columns 0, 1 and 2 with no fill and zero weight, so
        // they keep their natural size in the top-left corner.
        addGB(help_b, 0, 0, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // HTML body shown in the help dialog; the link's own href is not used, because the
                // listener below opens a fixed address whatever is clicked.
                String text = "<html><body>" +
                        "Here you can find the documentation: <a href=>" +
                        "Link" +
                        "</a><br> <br> " +
                        "Contact: contact@vendor.example <br>" +
                        "</body></html>";
                JEditorPane pane;
                pane = new JEditorPane("text/html", text);
                pane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED (a click) opens the browser; hover ENTERED and EXITED
                        // events are ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // IO and URI errors are rethrown unchecked, so they surface on the
                                // event dispatch thread rather than being shown to the user.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // Read-only so that links in the HTML pane can be activated and the text cannot be
                // edited.
                pane.setEditable(false);

                // Passing null as parent centers the dialog on screen rather than over this frame.
                JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Settings Button
        settings_b = new JButton("Settings");
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // A new settings window is built on each click; the buttons are disabled right
                // after, so a second copy cannot be opened until this one is closed.
                JFrame settingsFrame = new JFrame("Settings");
                settingsFrame.setSize(500, 700);
                // DISPOSE_ON_CLOSE still fires windowClosing first, so the field values below are
                // read before the frame goes away and the application keeps running.
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);

                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settingsFrame.add(tabbedPane);

                JPanel technicalPanel = new JPanel();
                technicalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab("Technical", technicalPanel);

                // Each text field is filled from the configuration's current string value for the
                // key under which it is saved again on close.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Label and field alternate rows (label at even y, field at the next odd y);
                // weightx 1.0 on the first row lets the single column take the full width.
                addComponentToJFrame(technicalPanel, new JLabel("Account ID, e.g. U1234567890"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technicalPanel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technicalPanel, new JLabel("TWS Port, e.g. 7497"), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technicalPanel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technicalPanel, new JLabel("TWS Client ID, e.g. 55"), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1.0 on the last row soaks up spare vertical space, pushing all rows to
                // the top of the tab.
                addComponentToJFrame(technicalPanel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel schedulingPanel = new JPanel();
                schedulingPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab("Scheduling", schedulingPanel);

                JRadioButton radio_now = new JRadioButton("Execute now, ignore time condition.");
                JRadioButton radio_one = new JRadioButton("Execute one entry only.");
                JRadioButton radio_daily = new JRadioButton("Execute every day until Friday.");
                // The ButtonGroup makes the three choices mutually exclusive, so at most one can
                // be selected.
                ButtonGroup group = new ButtonGroup();
                group.add(radio_now);
                group.add(radio_one);
                group.add(radio_daily);
                // Selects the radio matching the stored scheduling_type; e.g. "now" selects only
                // radio_now. A value matching none of the three leaves every radio unselected.
                if (prop.getString("scheduling_type").equals("daily")) {
                    radio_one.setSelected(false);
                    radio_daily.setSelected(true);
                    radio_now.setSelected(false);
                }
                if (prop.getString("scheduling_type").equals("now")) {
                    radio_one.setSelected(false);
                    radio_daily.setSelected(false);
                    radio_now.setSelected(true);
                }
                if (prop.getString("scheduling_type").equals("one")) {
                    radio_one.setSelected(true);
                    radio_daily.setSelected(false);
                    radio_now.setSelected(false);
                }

                addComponentToJFrame(schedulingPanel, radio_now, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(schedulingPanel, radio_one, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(schedulingPanel, radio_daily, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // General Tab
                JPanel generalPanel = new JPanel();
                generalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab("General", generalPanel);

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // Check boxes take their initial state from the configuration's boolean value for
                // the same key.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

                addComponentToJFrame(generalPanel, new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generalPanel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // A password field masks the license key on screen; its value is read back with
                // getPassword on close.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));

                addComponentToJFrame(generalPanel, new JLabel("License Key"), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generalPanel, license_key, 0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                // Shown as "Number of Contracts" but stored under the key contracts_multiplier.
                contracts_amount.setText(prop.getString("contracts_multiplier"));

                addComponentToJFrame(generalPanel, new JLabel("Number of Contracts"), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generalPanel, contracts_amount, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Comfort Tab
                JPanel comfortPanel = new JPanel();
                comfortPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab("Comfort Features", comfortPanel);

                JCheckBox send_telegram_notification = new JCheckBox("Send notification via Telegram.");
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));

                addComponentToJFrame(comfortPanel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only if notifications were enabled in the
                // stored settings.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));

                addComponentToJFrame(comfortPanel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(comfortPanel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Keeps the chat ID field's enabled state in step with the check box each
                        // time it is toggled.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton testTelegramButton = new JButton("Test Telegram");
                addComponentToJFrame(comfortPanel, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed test message to whatever chat ID is typed right now,
                        // before it is saved and whether or not the notification box is ticked.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });

                settingsFrame.setVisible(true);

                // Settings are saved only through this close handler; the editor has no separate
                // save or cancel button.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Save the properties to PropertiesConfiguration
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword returns a char array, which String.valueOf turns into the
                        // string stored in the configuration.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        // Each radio is checked separately; if none is selected, scheduling_type
                        // is not written and keeps its previous value.
                        if (radio_daily.isSelected()) {
                            prop.setProperty("scheduling_type", "daily");
                        }
                        if (radio_now.isSelected()) {
                            prop.setProperty("scheduling_type", "now");
                        }
                        if (radio_one.isSelected()) {
                            prop.setProperty("scheduling_type", "one");
                        }

                        // persist the settings to the property file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        // Booleans go through getBoolean and Boolean.toString, so a ticked box is
                        // written as "true" and an unticked one as "false".
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

                        // Re-enables the buttons that were disabled when this editor opened.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });

            }
        });


        // Start Button
        start_b = new JButton("Start");
        // Unlike Help and Settings, Start can take keyboard focus.
        start_b.setFocusable(true);
        addGB(start_b, 2, 0, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);

        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the count by one; with a latch created with count 1, the first
                // click releases the waiting thread and later clicks have no effect. The button
                // stays enabled unless the caller disables it.
                latch.countDown();
            }
        });


        // Text Area
        textArea = new JTextArea();
        textArea.setEditable(false);
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // Row 1 spans all three button columns; weights of 1.0 with BOTH fill give it all extra
        // space when the frame is resized.
        addGB(scrollPane, 0, 1, 3, 1,
                GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 0, 0);

        setVisible(true);
        // Revalidates the layout after the frame has been shown, so the components are laid out at
        // the final frame size.
        validate();

        setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start but leaves Help enabled.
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

    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Adds a component to this frame's content with GridBagConstraints built from the arguments:
     * cell, span, fill, weights, anchor, insets and internal padding.
     */
    private void addGB(Component component, int x, int y, int width, int height,
                       int fill, double weightx, double weighty, int anchor,
                       Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        add(component, gbc);
    }

    /**
     * Same constraint setup as addGB, but adds the component to the given panel rather than to
     * this frame.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int x, int y, int width, int height,
                                      int fill, double weightx, double weighty, int anchor,
                                      Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        panel.add(component, gbc);
    }
}
