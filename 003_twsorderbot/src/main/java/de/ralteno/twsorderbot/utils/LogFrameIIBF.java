/*
 * Builds and shows the bot's main window: a top row with help, settings and start buttons plus a
 * ticking clock, a traffic-light panel beneath it, and a scrolling log area that fills the rest.
 * The start button only counts down the latch it was given, so whichever thread holds that latch
 * decides what pressing it sets off. The settings button opens a second window whose fields are
 * loaded from the shared PropertiesConfiguration; closing that window copies the edits back into
 * it and writes each key to the properties file through Helpers. Other code writes to the log
 * through printLogAndUI and reaches the panel and text area through the two getters.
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
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Everything is built and made visible inside the constructor, so a new instance appears on screen
 * immediately; the button enable/disable methods let outside code lock the controls while work is
 * running.
 */
public class LogFrameIIBF extends JFrame {

    /**
     * Shared with the rest of the program: the settings window reads its initial values from here
     * and writes edits back into it on close.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    /**
     * Path of the properties file that he.updateProperty rewrites, one key at a time, when the
     * settings window closes.
     */
    String propertyFilename;
    JButton settings_b, start_b, help_b;
    /**
     * Counted down by the Start button; this class never awaits it, so the waiting happens
     * wherever the latch was created.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;
    JComboBox trade_variant;

    /**
     * The img resource is looked up relative to this class on the classpath. Every listener below
     * captures these constructor arguments, so the window stays bound to the same configuration,
     * logger and language strings for its whole life.
     */
    public LogFrameIIBF(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String img, LanguageLoader lang_strings) {
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        this.setSize(700, 1100);
        // Closing the main window ends the whole JVM, not only this frame.
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        URL iconURL = getClass().getResource(img);
        this.setIconImage(new ImageIcon(iconURL).getImage());
        this.setLayout(new GridBagLayout());
        // Always-on-top is only set while the window is built and is cleared again at the end of
        // the constructor, so the window comes to the front once without staying above other
        // windows.
        this.setAlwaysOnTop(true);

        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every "---" in the help text is turned into "=" before the text is rendered as
                // HTML.
                JEditorPane editorPane = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hovering produces ENTERED
                        // and EXITED events, which are ignored here.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);
                // A null parent centres the modal dialog on the screen rather than on this frame.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new settings window is created on each click; the three buttons are disabled
                // below, so only one can be open until it is closed.
                JFrame frame = new JFrame(lang_strings.getStringById("gui_settings"));
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.setSize(700, 700);
                frame.setLocationRelativeTo(null);
                frame.setAlwaysOnTop(true);

                // The buttons are turned back on only in the windowClosing handler below, which is
                // the single place the edits are saved.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tpPane = new JTabbedPane();
                frame.add(tpPane);

                JPanel tp1 = new JPanel();
                tp1.setLayout(new GridBagLayout());
                tpPane.addTab(lang_strings.getStringById("technical"), tp1);

                // Each field starts with the value currently held in prop, so reopening the window
                // shows the last saved state.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(tp1, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(tp1, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(tp1, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // In every tab the first component has weightx 1 so the column stretches to full
                // width, and the last component has weighty 1 so any extra height collects below
                // it and the rows stay packed at the top.
                addComponentToJFrame(tp1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel tp2 = new JPanel();
                tp2.setLayout(new GridBagLayout());
                tpPane.addTab(lang_strings.getStringById("general"), tp2);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // The getBoolean calls use the primitive form, which throws when the key is
                // absent, so these boolean keys must already exist in the configuration.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(tp2, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp2, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // The key is shown masked; it is read back with getPassword and turned into a
                // String when the window closes.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(tp2, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp2, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel tp3 = new JPanel();
                tp3.setLayout(new GridBagLayout());
                tpPane.addTab(lang_strings.getStringById("trade_conf"), tp3);

                JTextField contracts_amount = new JTextField();
                // The property key is contracts_number, not the variable's name; the same key is
                // used when saving.
                contracts_amount.setText(prop.getString("contracts_number"));
                addComponentToJFrame(tp3, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp3, contracts_amount, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(tp3, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp3, buy_price_offset, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                // This checkbox is backed by the key auto_transmit_orders, which differs from the
                // variable name.
                transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
                addComponentToJFrame(tp3, transmit_order, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(tp3, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox ta_entry_condition = new JCheckBox("VIX Overnight Move Down");
                ta_entry_condition.setSelected(prop.getBoolean("ta_entry_condition"));
                addComponentToJFrame(tp3, ta_entry_condition, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

                // IIBF ZEITPLANUNG
                JPanel tp4 = new JPanel();
                tp4.setLayout(new GridBagLayout());
                tpPane.addTab(lang_strings.getStringById("scheduling"), tp4);

                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("desc_time_iibf_1"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(tp4, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                addComponentToJFrame(tp4, new JLabel(lang_strings.getStringById("desc_time_iibf_2")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JPanel tp6 = new JPanel();
                tp6.setLayout(new GridBagLayout());
                tpPane.addTab(lang_strings.getStringById("comf_features"), tp6);

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tp6, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The initial enabled state follows the stored flag; the listener below keeps it
                // in step with the checkbox from then on.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tp6, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tp6, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Unticking only disables the field; its text is still saved on close.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton testTGBtn = new JButton("Test Telegram");
                addComponentToJFrame(tp6, testTGBtn, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                testTGBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TelegramNotifier th = new TelegramNotifier();
                        // Uses whatever is in the field at the moment of the click, so a chat ID
                        // can be tried before the window is closed and saved.
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                frame.setVisible(true);
                // windowClosing runs before the DISPOSE_ON_CLOSE default takes effect, so all
                // field values are still readable while it runs.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {

                        // Values go into the in-memory configuration first, so the rest of the
                        // program sees the new settings at once, regardless of what the file
                        // writes below do.
                        prop.setProperty("account_id", account_id.getText());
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

                        // Each of the twelve keys is written separately; booleans are read back
                        // from prop and turned into the text "true" or "false" for the file.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
                        he.updateProperty(propertyFilename, "ta_entry_condition", Boolean.toString(prop.getBoolean("ta_entry_condition")), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "contracts_number", prop.getString("contracts_number"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        start_b = new JButton("Start");
        // The only button in the top row that can take keyboard focus; the others are set
        // non-focusable.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each press lowers the count by one; once it reaches zero, further presses change
                // nothing.
                latch.countDown();
            }
        });

        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // The text is set once here so the label is not empty during the first second before the
        // timer fires.
        time.setText("<html><body>"+lang_strings.getStringById("current_time")+" " + tc.getNowForUI() + "</body></html>");

        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // A Swing Timer runs its action on the event dispatch thread, so updating the label here
        // needs no hand-off; it fires every 1000 ms and is never stopped.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        timer.start();

        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Spans all four columns of the button row, so it sits under them at full width.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // No horizontal bar is needed because line wrapping is on, which keeps long lines inside
        // the visible width.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Forces the view to the bottom when it is within 50 pixels of the end or at the very
            // top. Example: value 900, maximum 1000, height 100 gives 950 > 900, so it jumps to
            // 1000; value 500 gives 550 > 900, which is false, so the user's position is kept.
            if (e.getAdjustable().getValue() + 50 > e.getAdjustable().getMaximum() - scrollPane.getHeight() || (e.getAdjustable().getValue() == 0)) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        // Klickbare Links im LOG
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // Turns the click point into a character offset in the text, which is then
                // compared against each link's character range.
                int offset = textArea.viewToModel2D(new Point(x, y));
                String text = textArea.getText();
                // Splits on single whitespace characters, so a newline also ends a word and two
                // spaces in a row produce an empty word. That empty word still adds 1 to pos,
                // which keeps the running offsets aligned with the real text.
                String[] words = text.split("\\s");
                int pos = 0;
                for (String word : words) {
                    int wordStart = pos;
                    pos += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // Each word is followed by exactly one whitespace character, so its
                        // position is tracked while walking the words in order.
                        int start = wordStart;
                        int end = start + word.length();
                        // The end is inclusive, so a click just after the link's last character
                        // still counts as a hit.
                        if (offset >= start && offset <= end) {
                            try {
                                // Highlights the link before the browser opens, as visible
                                // feedback of what was clicked.
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // Any failure to open the address is only printed; the click is
                                // otherwise ignored.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // The only component with weights of 1 in both directions, so the log area takes up all
        // extra space when the window is resized.
        addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);
        this.setVisible(true);
        // Re-validates after the frame is shown so the GridBag layout is computed with the final
        // content in place.
        this.validate();
        this.setAlwaysOnTop(false);
    }

    /**
     * Locks settings and start together but leaves help available.
     */
    public void deactButtons() {
        this.deactSettingsBtn();
        this.deactStartBtn();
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
     * Exposed so other code can write to or read from the log area directly.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Exposed so other code can change the traffic-light state.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    /**
     * Fills a fresh GridBagConstraints from the arguments and adds the component to this frame; a
     * new constraints object is made on each call, so no values carry over from one call to the
     * next.
     */
    private void addGB(Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
     * of to the frame.
     */
    private void addComponentToJFrame(JPanel jframe, Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
        jframe.add(component, constraints);
    }

    /**
     * Each call produces one logger record and one log line in the window, prefixed with
     * he.nowReadable() and ended with a newline so the next entry starts on its own line; the
     * scroll listener then keeps the view at the bottom.
     */
    public void printLogAndUI(String text) {
        this.logger.info(text);
        this.textArea.append(he.nowReadable() + ": " + text + "\n");
    }
}
