/*
 * Builds the bot's main window: a top row with help, settings and start buttons plus a live clock,
 * a traffic-light panel below it, and a read-only log area at the bottom whose http/https words
 * open in the browser when clicked. The shared PropertiesConfiguration is read to fill the
 * settings dialog. When that dialog closes, its values are written back to the configuration and
 * persisted to propertyFilename through Helpers.updateProperty. The start button only counts down
 * the CountDownLatch passed in, so whatever waits on that latch decides what starting means. Other
 * code reaches the log area and traffic light through the two getters and can lock the buttons
 * with the deact/act methods.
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
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Swing frame that is also the shared holder of the configuration, helper, latch and language
 * strings used by every listener created in the constructor.
 */
public class LogFrameBMEinkPlus extends JFrame {
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    /**
     * These three buttons are toggled by the public deact/act methods and by the settings dialog,
     * which disables all three while it is open.
     */
    JButton settings_b, start_b, help_b;
    /**
     * Shared with the caller; the start button counts it down so that any thread awaiting it can
     * proceed.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;

    /**
     * Builds and shows the whole frame in one pass; iconPath is resolved with Class.getResource,
     * so it is relative to this class's package unless it starts with a slash.
     */
    public LogFrameBMEinkPlus(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings){
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        // Fenstergröße festlegen
        setSize(800, 1100);
        // Closing this main frame ends the whole JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Fenster mittig auf dem Monitor anzeigen
        setLocationRelativeTo(null);

        // Icon setzen
        URL iconURL = getClass().getResource(iconPath);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());

        // Layout setzen
        setLayout(new GridBagLayout());

        // always on top
        setAlwaysOnTop(true);

        //Hilfe Button
        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Top row layout: column 0 help, 1 settings, 2 start, 3 clock; rows 1 and 2 below span all
        // four columns.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {
                String text = lang_strings.getStringById("help_content_bmep");
                // Every "---" in the localized help text becomes "=" before the text is rendered
                // as HTML.
                text = text.replace("---", "=");
                JEditorPane editorPane = new JEditorPane("text/html", text);
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED events (clicks) react, not hover enter/exit. Any
                        // activated link opens the same fixed page in the default browser, and a
                        // browse failure is rethrown unchecked.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("http://coursesite.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        //Einstellungen Button
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {
                // A fresh settings window is built on every click, so its fields always start from
                // the current values in prop rather than from a previous dialog's contents.
                JFrame sett_win = new JFrame(lang_strings.getStringById("gui_settings"));
                sett_win.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                sett_win.setSize(700,700);
                //Fenster mittig auf dem Monitor anzeigen
                sett_win.setLocationRelativeTo(null);
                sett_win.setAlwaysOnTop(true);
                //Buttons inaktiv
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                sett_win.add(tabbedPane);

                //technische
                JPanel technische_Einstellungen = new JPanel();
                technische_Einstellungen.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), technische_Einstellungen);
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // In each tab the first row gets weightx 1 so the column spans the panel width,
                // and the last row gets weighty 1 so it absorbs the spare height and keeps the
                // rows packed at the top.
                addComponentToJFrame(technische_Einstellungen, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(technische_Einstellungen, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technische_Einstellungen, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(technische_Einstellungen, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technische_Einstellungen, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(technische_Einstellungen, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                //allgemeine
                JPanel allgemeine_Einstellungen = new JPanel();
                allgemeine_Einstellungen.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), allgemeine_Einstellungen);
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // getBoolean on the configuration supplies the initial tick state; the same keys
                // are written back as booleans on close.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(allgemeine_Einstellungen, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(allgemeine_Einstellungen, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // The key is shown masked; on close getPassword's char array is turned back into a
                // String for storage.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(allgemeine_Einstellungen, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(allgemeine_Einstellungen, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                //Handelseinstellungen
                JPanel trading_Einstellungen = new JPanel();
                trading_Einstellungen.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), trading_Einstellungen);
                JCheckBox entry_condition = new JCheckBox(lang_strings.getStringById("check_entry_cond"));
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(trading_Einstellungen, entry_condition, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(trading_Einstellungen, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(trading_Einstellungen, contracts_amount, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(trading_Einstellungen, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(trading_Einstellungen, buy_price_offset, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                //Scheduling settings
                JPanel scheduling_einstellungen = new JPanel();
                scheduling_einstellungen.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), scheduling_einstellungen);
                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("wait_entry_time_bmep"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(scheduling_einstellungen, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JTextField entry_time = new JTextField();
                entry_time.setText(prop.getString("entry_time"));
                // The time field starts enabled only if waiting is configured, and the listener
                // below keeps it in step with the checkbox afterwards.
                entry_time.setEnabled(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(scheduling_einstellungen, entry_time, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                wait_for_entry_time.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (wait_for_entry_time.isSelected()) {
                            entry_time.setEnabled(true);
                        } else {
                            entry_time.setEnabled(false);
                        }
                    }
                });


                //Comfort Features
                JPanel comfort_features = new JPanel();
                comfort_features.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), comfort_features);
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_features, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // Same pairing as the entry time: the chat id field is editable only while
                // notifications are ticked.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_features, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(comfort_features, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton test_telegram_b = new JButton("Test Telegram");
                addComponentToJFrame(comfort_features, test_telegram_b, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
                test_telegram_b.addActionListener(new ActionListener() {
                    @Override public void actionPerformed(ActionEvent arg0) {
                        // Sends a fixed test message to whatever chat id is currently typed, even
                        // if it has not been saved yet.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                //Einstellungen anzeigen
                sett_win.setVisible(true);
                // Saving happens only in windowClosing, so there is no save or cancel button;
                // every way of closing the window stores the edits.
                sett_win.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Ensure state change applied
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());
                        prop.setProperty("entry_time", entry_time.getText());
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
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "entry_time", prop.getString("entry_time"), logger);

                        // Runs after persisting, so the buttons come back only once the file has
                        // been updated.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }

                });
            }
        });

        //Start Button
        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent arg0) {
                // Each click lowers the latch count by one. Once it reaches zero, waiting threads
                // continue, and further clicks have no effect on a latch already at zero.
                latch.countDown();

            }
        });

        //Aktuelle Uhrzeit
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // The HTML wrapper makes the JLabel render its text as HTML; the same string is rebuilt on
        // every timer tick.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");

        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

        // Create a timer to update the time.
        Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });
        timer.start();

        //Ampel
        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.BLACK, 2, false));
        // The traffic light spans all four columns with zero weight, so it keeps its preferred
        // height and the log area below takes the extra space.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);

        //Textfeld, Konsolenausgabe
        textArea = new JTextArea();
        textArea.setEditable(false);
        ((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE); // Enable auto scroll
        JScrollPane scrollPane = new JScrollPane(textArea);

        // Add a MouseListener to the JTextArea to handle link clicks
        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // Converts the click position into a character offset in the text, which is then
                // matched against word ranges.
                int offset = textArea.viewToModel2D(new Point(x, y));
                // Check if the user clicked on a link
                String text = textArea.getText();
                String[] words = text.split("\\s");
                int next = 0;
                for (String word : words) {
                    int wordStart = next;
                    next += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int start = wordStart;
                        int end = start + word.length();
                        // The range is inclusive at end, so a click just after the last character
                        // of the link still counts.
                        if (offset >= start && offset <= end) {
                            // Open the link in the user's default browser
                            try {
                                // Highlights the clicked link before opening it; any failure,
                                // including a malformed URI, is only printed to stderr.
                                textArea.select(start, end);
                                java.awt.Desktop.getDesktop().browse(new java.net.URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // Weights of 1 in both directions make the scrolling log area take all leftover width and
        // height of the frame.
        addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);

        // finally, make the JFrame visible
        setVisible(true);
        validate();
        // Always-on-top is set during construction and dropped right after the frame is shown, so
        // it comes up in front but can later be covered.
        setAlwaysOnTop(false);

    }

    /**
     * Disables settings and start but leaves help usable.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

    /**
     * Methode um den Settings-Button zu deaktivieren
     */
    public void deactSettingsBtn() {
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn() {
        help_b.setEnabled(false);
    }


    /**
     * Methode um den Hilfe-Button zu aktivieren
     */
    public void actHelpBtn() {
        help_b.setEnabled(true);
    }

    /**
     * Methode um den Settings-Button zu aktivieren
     */
    public void actSettingsBtn() {
        settings_b.setEnabled(true);
    }


    /**
     * Methode um den Start-Button zu deaktivieren
     */
    public void deactStartBtn() {
        start_b.setEnabled(false);
    }

    /**
     * Methode um den Start-Button zu aktivieren
     */
    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    /**
     * Methode um das JTextArea im LogFrame zurückgeben zu können
     * @return JTextArea
     */
    public JTextArea getTextArea(){
        return textArea;
    }

    /**
     * Methode um das TrafficLightPanel im LogFrame zurückgeben zu können
     * @return TrafficLightPanel
     */
    public TrafficLightPanel getTLPanel(){
        return tlPanel;
    }


    /*
     * Helper Method for readable and easier construction of JFrame.
     */
    private void addGB(Component component, int x, int y, int width, int height, int fill, double weightx, double weighty,
                       int anchor, Insets insets, int ipadx, int ipady) {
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

        this.add(component, gbc);
    }

    /*
     * Helper Method for readable and easier construction of JFrame (above) for Subwindows with JPanels.
     */
    private void addComponentToJFrame(JPanel jframe, Component component, int x, int y, int width, int height, int fill, double weightx, double weighty,
                                      int anchor, Insets insets, int ipadx, int ipady) {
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

        jframe.add(component, gbc);
    }
}
