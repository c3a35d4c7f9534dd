/*
 * Builds the main window of the order bot: a top row with help, settings and start buttons plus a
 * live clock, a traffic-light panel below it, and a read-only log area in which clicked web
 * addresses open in the browser. The settings button opens a second window with four tabs, each
 * filled from the shared configuration. While that window is open, the main buttons are disabled.
 * Closing it writes every field back into the configuration and then, key by key, into the
 * properties file through Helpers, and enables the buttons again. The Start button counts down the
 * shared latch, which releases whatever thread is waiting on it. Other code reaches the log area
 * and traffic-light panel through getters and can toggle the buttons through the act/deact
 * methods.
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
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameBMDS1 extends JFrame {
    /**
     * Configuration shared with the caller. The settings window reads its initial values from it
     * and writes edits back into it before they are persisted to propertyFilename.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Latch supplied by the caller and counted down once per Start click. A thread awaiting it
     * proceeds when the count reaches zero; after that, further clicks have no effect.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;

    /**
     * Builds the whole frame and makes it visible before returning. iconPath is resolved with
     * getResource relative to this class, so it follows classpath resource rules.
     */
    public LogFrameBMDS1(String title, Logger logger, PropertiesConfiguration p_prop, Helpers p_he, CountDownLatch latch, String propertyFilename, String iconPath,
                         LanguageLoader lang_strings) {
        super(title);
        this.prop = p_prop;
        this.he = p_he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        // layout
        this.setSize(800, 1100);
        // Closing the main window exits the JVM, which also ends any thread still waiting on the
        // latch.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        URL resource = this.getClass().getResource(iconPath);
        ImageIcon img = new ImageIcon(resource);
        this.setIconImage(img.getImage());
        this.setLayout(new GridBagLayout());
        // Paired with setAlwaysOnTop(false) at the end of the constructor, so the window opens
        // above others and afterwards behaves like a normal window.
        this.setAlwaysOnTop(true);

        // info menu
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);

        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Every "---" in the loaded help text becomes "=" before the text is rendered as
                // HTML.
                JEditorPane text_jep = new JEditorPane("text/html",
                        lang_strings.getStringById("help_content").replace("---", "="));

                // add hyperlink listener
                text_jep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent hle) {
                        // Only ACTIVATED events (clicks) act, not hover events. Every activated
                        // link opens the one fixed address given in the call; the event's own URL
                        // is not read.
                        if (hle.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException e) {
                                // A failure to launch the browser is rethrown unchecked on the
                                // event thread, so no dialog reports it.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
                text_jep.setEditable(false);

                // A null parent lets the dialog use a default frame and centre on screen rather
                // than on this window.
                JOptionPane.showMessageDialog(null, text_jep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });

        // settings menu
        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);

        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // general settings
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                // Disposing closes only this settings window; the application keeps running.
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(700, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);

                // Start, help and settings are disabled while settings are edited, so the bot
                // can't be released and a second settings window can't be opened. windowClosing
                // below enables them again.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                // tabs
                JTabbedPane tabbedPane = new JTabbedPane();
                settingsFrame.add(tabbedPane);

                // tab 1: technical settings
                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), panel1);
                // Each field starts from the value currently in prop. Edits reach prop and the
                // file only when the window is closed.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(panel1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                // A vertical weight of 1 on the last row of a tab takes all spare height, which
                // keeps the rows above packed at the top. Tabs 2, 3 and 4 do the same on their
                // final component.
                addComponentToJFrame(panel1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // tab 2: scheduling
                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), panel2);

                JRadioButton radio_now = new JRadioButton(lang_strings.getStringById("exec_now"));
                JRadioButton radio_one = new JRadioButton(lang_strings.getStringById("exec_one"));
                JRadioButton radio_daily = new JRadioButton(lang_strings.getStringById("exec_daily"));

                ButtonGroup group = new ButtonGroup();
                group.add(radio_now);
                group.add(radio_one);
                group.add(radio_daily);

                // The stored scheduling_type selects one radio button. A value other than daily,
                // now or one leaves all three unselected; closing then writes scheduling_type back
                // unchanged, because no branch in windowClosing matches.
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

                addComponentToJFrame(panel2, radio_now, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, radio_one, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, radio_daily, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // tab 3: general
                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), panel3);
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, accept_legal_disclaimer, 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                // The key is shown masked, then read back as a char array with getPassword and
                // turned into a String when saved.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, license_key, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, contracts_amount, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // tab 4: Comfort Features
                JPanel panel4 = new JPanel();
                panel4.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), panel4);
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel4, send_telegram_notification, 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field is enabled only while notifications are on. The listener below
                // keeps the two in step when the checkbox is toggled.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel4, new JLabel("Telegram Chat ID"), 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel4, telegram_chat_id, 0, 2, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5), 10, 10);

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
                addComponentToJFrame(panel4, testTelegramButton, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 5, 5), 10, 10);

                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed greeting to whatever chat ID is typed right now, even if
                        // it hasn't been saved yet, logging through the constructor's logger.
                        TelegramNotifier telegramHelpers = new TelegramNotifier();
                        StringBuilder msg = new StringBuilder();
                        msg.append("Hello Telegram Chat");
                        telegramHelpers.sendMessageToUserID(telegram_chat_id.getText(), msg.toString(), logger);
                    }
                });

                // The window listener is registered after the window is shown. It still sees the
                // close, since closing can only happen later through the user.
                settingsFrame.setVisible(true);

                // add window listener to save settings if frame closes
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // prop is updated first because the file writes below read their values
                        // back out of prop, not from the fields.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // Since the three buttons share a ButtonGroup, at most one branch matches
                        // and sets scheduling_type.
                        if (radio_daily.isSelected()) {
                            prop.setProperty("scheduling_type", "daily");
                        }
                        if (radio_now.isSelected()) {
                            prop.setProperty("scheduling_type", "now");
                        }
                        if (radio_one.isSelected()) {
                            prop.setProperty("scheduling_type", "one");
                        }

                        // update file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer",
                                Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification",
                                Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

                        // enable buttons again

                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        // start button
        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);

        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // One TimeCalc instance serves both the initial clock text and every timer tick.
        TimeCalc tc = new TimeCalc();

        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the latch count by one. For example, with a count of 1 the
                // first click releases the waiting thread and later clicks change nothing.
                latch.countDown();
            }
        });

        // GET CURRENT TIME
        JLabel time = new JLabel();
        // The label is filled once here so it isn't blank during the first second, before the
        // timer's first tick.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Create a timer that updates the label once per second
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        timer.start();

        // Placed in row 1 and spanning all four columns of the button row above it.
        tlPanel = new TrafficLightPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret c = (DefaultCaret) textArea.getCaret();
        // With ALWAYS_UPDATE the caret moves with text appended from any thread, so the scroll
        // pane keeps following the newest log line.
        c.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPanel = new JScrollPane(textArea);
        // open URLs in the log in the browser when they are clicked
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();

                // Turns the click point into a character offset in the text, which is compared
                // with each word's start and end below.
                int offset = textArea.viewToModel2D(new Point(x, y));
                // Splitting on a single whitespace character turns runs of spaces or newlines into
                // empty words. indexOf("", pos) returns pos, so an empty word leaves the scan
                // position where it is.
                String[] words = textArea.getText().split("\\s");
                String text = textArea.getText();
                int pos = 0;
                for (String word : words) {
                    // The start position is where this word occurs, searching on from the end of
                    // the previous word.
                    int start = text.indexOf(word, pos);
                    pos = start + word.length();
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int end = start + word.length();
                        if (offset >= start && offset <= end) {
                            try {
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // A malformed address or a browser failure is only printed to
                                // standard error; the log area shows nothing.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // This is the only main-frame component with weights of 1 on both axes, so the log area
        // takes all extra space when the window is resized.
        addGB(scrollPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        this.setVisible(true);
        this.validate();
        // Dropped once the frame is visible, so the window no longer stays above other
        // applications.
        this.setAlwaysOnTop(false);
    }

    /**
     * Disables settings and start but leaves help enabled.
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
     * Exposes the log area so other code can append to it; clicks on URLs in appended text are
     * handled by the mouse listener above.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /**
     * Exposes the traffic-light panel created in the constructor so its state can be changed from
     * outside.
     */
    public TrafficLightPanel getTLPanel() {
        return this.tlPanel;
    }

    /**
     * Adds a component to this frame's GridBagLayout with a fresh constraints object per call, so
     * settings never leak from one component to the next.
     */
    private void addGB(
            Component comp,
            int x,
            int y,
            int width,
            int height,
            int fill_mode,
            double weight_x,
            double weight_y,
            int anchor_mode,
            Insets insets,
            int ipadx,
            int ipady) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.gridheight = height;
        c.fill = fill_mode;
        c.weightx = weight_x;
        c.weighty = weight_y;
        c.anchor = anchor_mode;
        c.insets = insets;
        c.ipadx = ipadx;
        c.ipady = ipady;
        this.add(comp, c);
    }

    /**
     * Same as addGB, but adds to the given panel rather than to the frame. The settings tabs use
     * it.
     */
    private void addComponentToJFrame(JPanel frame, Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
        frame.add(component, gbc);
    }


}
