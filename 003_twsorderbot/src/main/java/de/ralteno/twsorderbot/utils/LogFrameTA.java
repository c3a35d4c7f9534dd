/*
 * Builds the bot's main window: a row of Help, Settings and Start buttons with a live clock, a
 * traffic-light status panel, and a scrolling log area that other code fills through printLogAndUI
 * and reaches through getTextArea and getTLPanel. The Start button only counts down the latch
 * handed in by the caller, so whatever awaits that latch decides what starting means. The Settings
 * button opens a tabbed editor over the shared PropertiesConfiguration. Edits go back into that
 * object and the property file only when the settings window is closed, and the main buttons stay
 * disabled until then. All layout goes through two GridBag helpers that differ only in the
 * container they add to.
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

public class LogFrameTA extends JFrame {
    /**
     * Shared in-memory configuration; the settings editor reads its initial field values from it
     * and writes edited values back into it before persisting them.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    /**
     * Path of the property file that Helpers.updateProperty rewrites, key by key, when the
     * settings window closes.
     */
    String propertyFilename;
    JButton start_b, settings_b, help_b;

    Logger logger;

    /**
     * Latch owned by the caller; this frame only counts it down, from the Start button.
     */
    CountDownLatch latch;

    LanguageLoader lang_strings;

    public LogFrameTA(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconRes, LanguageLoader lang_strings) {
        super(title);

        this.prop = prop;
        this.logger = logger;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        // Resize
        setSize(700, 1100);

        // Closing the main window exits the JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        setLocationRelativeTo(null);

        // Class.getResource resolves iconRes relative to this class's package unless the name
        // begins with a slash.
        URL imgURL = getClass().getResource(iconRes);
        ImageIcon icon = new ImageIcon(imgURL);
        setIconImage(icon.getImage());

        setLayout(new GridBagLayout());

        // The frame is kept on top only while it is built and first shown; the end of the
        // constructor switches this off again so other windows can cover it later.
        setAlwaysOnTop(true);


        // Help Button
        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Top row layout: help in column 0, settings in column 1, start in column 2 and the clock
        // label in column 3. Row 1 stays empty, the traffic light sits in row 2 and the log in row
        // 3.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help text comes from the language strings, with every "---" turned into "="
                // before it is rendered as HTML.
                JEditorPane ep = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED events (clicks) act, so hover enter and exit events are
                        // ignored; every activated link opens the same fixed site address,
                        // whatever its href says.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.bot-vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A browser failure is rethrown unchecked on the event thread
                                // rather than logged.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                ep.setEditable(false);
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });


        // Settings Button
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));

                // Resize
                settingsFrame.setSize(700, 700);

                settingsFrame.setLocationRelativeTo(null);

                settingsFrame.setAlwaysOnTop(true);

                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // All three main buttons are disabled while the settings window is open, so Start
                // cannot be pressed mid-edit; only the windowClosing handler below enables them
                // again.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();


                JTabbedPane tabbedPane = new JTabbedPane();
                settingsFrame.add(tabbedPane);

                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), panel1);

                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Each field sits under its label in one column. The first label gets weightx 1 so
                // the column stretches to the panel width, and the last field gets weighty 1 so
                // leftover height collects below it and the rows stay at the top.
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                JPanel panel5 = new JPanel();
                panel5.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), panel5);

                JRadioButton radio_schedule = new JRadioButton("Start per schedule");
                JRadioButton radio_now = new JRadioButton("Start now");
                ButtonGroup radio_buttons = new ButtonGroup();
                radio_buttons.add(radio_schedule);
                radio_buttons.add(radio_now);

                // If scheduling_type is neither "schedule" nor "now", no radio button starts
                // selected, and on close the key keeps its earlier value unless the user picks
                // one.
                if (prop.getString("scheduling_type").equals("schedule")) {
                    radio_schedule.setSelected(true);
                    radio_now.setSelected(false);
                } else if (prop.getString("scheduling_type").equals("now")) {
                    radio_schedule.setSelected(false);
                    radio_now.setSelected(true);
                }

                // Rows 0 and 1 of this tab are left empty; radio_now carries weighty 1 so the pair
                // stays at the top.
                addComponentToJFrame(panel5, radio_schedule, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel5, radio_now, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), panel2);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // The stored license key goes into a password field so it is shown masked; on
                // close it is read back with getPassword and turned into a String.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, license_key, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, contracts_amount, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), panel3);

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel3, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only when notifications were already switched
                // on, and the checkbox listener below keeps the two in step.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel3, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });


                JButton testTelegramButton = new JButton("Test Telegram");
                addComponentToJFrame(panel3, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed greeting to whatever chat ID is currently typed, even
                        // before anything is saved and even while the field is disabled.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                settingsFrame.setVisible(true);

                // Settings are saved only when this window is closed. The frame is disposed on
                // close, so this runs once.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {

                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        if (radio_schedule.isSelected()) {
                            prop.setProperty("scheduling_type", "schedule");
                        } else if (radio_now.isSelected()) {
                            prop.setProperty("scheduling_type", "now");
                        }

                        // Each key is written with its own call; the value comes back out of prop
                        // rather than from the widget, so booleans reach the file as "true" or
                        // "false".
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

                        // Restores the button state from before Settings was pressed, Help
                        // included.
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
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each press counts the latch down by one; once it has reached zero further
                // presses change nothing, and the button itself stays enabled.
                latch.countDown();
            }
        });

        // Current time label
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // A Swing Timer fires on the event dispatch thread every 1000 ms, so the label can be
        // updated directly; each tick rebuilds the whole HTML text from the language string and
        // TimeCalc's formatted current time.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        timer.start();

        // Create the traffic light panel
        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Spans all four columns of row 2, directly below the button row.
        addGB(tlPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);


        // CREATE TEXT AREA (LOG UI)
        textArea = new JTextArea();
        textArea.setEditable(false);
        // Line wrap together with no horizontal scrollbar makes long log lines break inside the
        // visible width instead of scrolling sideways.
        textArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Add a listener to the scrollPane's vertical scrollbar to detect when the scroll pane is at the bottom
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Snaps to the bottom when the view is within 50 pixels of the end, or at the very
            // top. Example: a maximum of 1000 and a pane height of 400 give a limit of 600; a
            // value of 560 gives 610, above 600, so it jumps to 1000, while 500 gives 550 and
            // stays put.
            if (e.getAdjustable().getValue() + 50 > (e.getAdjustable().getMaximum() - scrollPane.getHeight()) || e.getAdjustable().getValue() == 0) {
                // Scroll down automatically
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        // Add a mouse listener to detect when the text area is clicked
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Get the position of the click in the text area
                Point p = new Point(e.getX(), e.getY());
                // viewToModel2D maps the click point to a character offset in the whole text, the
                // same scale as the word offsets computed below.
                int pos = textArea.viewToModel2D(p);

                // Look for a URL at the click position
                String text = textArea.getText();
                int wordStart = 0;
                // Splitting on single whitespace characters keeps offsets aligned because each
                // separator is exactly one character, which the +1 below adds back. Example: after
                // a 3-letter word and a space, an 11-character URL spans offsets 4 to 15, and a
                // click anywhere from 4 to 15 opens it.
                for (String word : text.split("\\s")) {
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int urlStart = wordStart;
                        int urlEnd = urlStart + word.length();

                        // Check if the click position is within the URL
                        if (pos >= urlStart && pos <= urlEnd) {
                            // Highlight the URL
                            try {
                                textArea.select(urlStart, urlEnd);

                                // Open the URL in the default browser
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // A failure to select or open the URL is only printed to standard
                                // error.
                                ex.printStackTrace();
                            }
                        }
                    }
                    wordStart += word.length() + 1;
                }
            }
        });

        // Only the log scroll pane has weights, so it takes all extra width and height when the
        // frame is resized.
        addGB(scrollPane, 0, 3, 4, 1, GridBagConstraints.BOTH, 1.0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        // Main frame visible
        setVisible(true);

        validate();

        // Turned off only after the frame is visible, so it first appears in front of other
        // windows.
        setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start but leaves Help usable.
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
     * Returns the live log area itself, so changes made through it show in this window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    /**
     * Builds fresh constraints on every call and adds the component to this frame;
     * addComponentToJFrame does the same for a given panel.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets ins, int ipadx, int ipady) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = gridx;
        gc.gridy = gridy;
        gc.gridwidth = gridwidth;
        gc.gridheight = gridheight;
        gc.fill = fill;
        gc.weightx = weightx;
        gc.weighty = weighty;
        gc.anchor = anchor;
        gc.insets = ins;
        gc.ipadx = ipadx;
        gc.ipady = ipady;

        this.add(component, gc);
    }

    private void addComponentToJFrame(JPanel j, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets ins, int ipadx, int ipady) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = gridx;
        gc.gridy = gridy;
        gc.gridwidth = gridwidth;
        gc.gridheight = gridheight;
        gc.fill = fill;
        gc.weightx = weightx;
        gc.weighty = weighty;
        gc.anchor = anchor;
        gc.insets = ins;
        gc.ipadx = ipadx;
        gc.ipady = ipady;

        j.add(component, gc);
    }

    /**
     * Logs the message at INFO level and appends it to the log area with the time from
     * Helpers.nowReadable and a trailing newline, so each message takes its own line; the
     * scrollbar listener above then keeps the view at the bottom when it was near there.
     */
    public void printLogAndUI(String s) {
        logger.info(s);
        textArea.append(he.nowReadable() + ": " + s + "\n");
    }
}
