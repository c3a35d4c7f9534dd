/*
 * Builds the trading bot's main window: a row of Help, Settings and Start buttons with a live
 * clock, a traffic light panel below it, and a read-only log area that fills the remaining space.
 * Start counts down the shared CountDownLatch, which lets whatever waits on it go ahead. Settings
 * opens a tabbed frame filled from the shared PropertiesConfiguration and disables the main
 * buttons while it is open. When that frame is closed, its values go back into prop, each key is
 * passed on to he.updateProperty, and the buttons are enabled again. Clicking an http or https
 * word in the log opens it in the desktop browser.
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
 * Main frame whose log area and traffic light panel are handed out through getTextArea and
 * getTLPanel, and whose buttons can be switched on and off from outside through the act and deact
 * methods.
 */
public class LogFrameCS34 extends JFrame {
    /**
     * Shared configuration. It is read each time the settings frame is built and written when that
     * frame closes, so later reads see the edited values.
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
     * Counted down once for each Start click, so anything awaiting it is released when the count
     * reaches zero.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;

    // Constructor to create the main frame
    public LogFrameCS34(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings) {
        super(title);
        this.prop = prop;
        this.he = he;
        // Kept so the settings close handler can pass the same file name with every updateProperty
        // call.
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        setSize(800, 1100);
        // Closing the main window ends the whole JVM. The settings frame instead uses
        // DISPOSE_ON_CLOSE.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Class.getResource resolves iconPath relative to this class's package, or from the
        // classpath root when it starts with a slash.
        URL iconUrl = getClass().getResource(iconPath);

        ImageIcon icon = new ImageIcon(iconUrl);

        setIconImage(icon.getImage());

        setLayout(new GridBagLayout());
        // Always-on-top is only set for the first display. It is cleared again at the end of the
        // constructor, so the window comes up in front without staying there.
        setAlwaysOnTop(true);

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        // Help and Settings do not take keyboard focus, which leaves Start as the only focusable
        // button of the three.
        help_b.setFocusable(false);

        // Main grid: row 0 holds Help, Settings, Start and the clock in columns 0 to 3; row 1
        // holds the traffic light panel and row 2 the log, each spanning all 4 columns.
        this.addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {


                // Create the main text pane with HTML content
                JEditorPane htmlPaneHelpMenu;

                // Replace "---" with "=" in the HTML content
                htmlPaneHelpMenu = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));

                // Add hyperlink listener to the text pane
                htmlPaneHelpMenu.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED events (clicks) are handled, not hover enter or exit.
                        // Every link in the help HTML opens the same fixed address, whatever its
                        // href says.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            // Handle the hyperlink click event

                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // browse and the URI constructor throw checked exceptions, which
                                // cannot escape actionPerformed, so they are wrapped. The
                                // exception then surfaces on the event dispatch thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });

                // A JEditorPane fires hyperlink events only when it is not editable, so without
                // this line the listener above would never run.
                htmlPaneHelpMenu.setEditable(false);

                // Show the dialog
                JOptionPane.showMessageDialog(null, htmlPaneHelpMenu, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });


        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        this.addGB(settings_b, 1,0 ,1 ,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);


        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh settings frame is built on every click, always seeded from the current
                // values in prop, so edits from an earlier session show up here.
                JFrame settings = new JFrame(lang_strings.getStringById("gui_settings"));
                settings.setSize(700,700);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);
                // DISPOSE_ON_CLOSE frees only this frame. windowClosing still fires before
                // disposal, and the write-back below relies on that.
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // deactivate buttons
                deactStartBtn();
                // With all three main buttons disabled, a second settings frame cannot be opened
                // and Start cannot be pressed while values are being edited. They are enabled
                // again only in the windowClosing handler.
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();

                settings.add(tabbedPane);

                JPanel tabTechSettings = new JPanel();
                tabTechSettings.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("technical"), tabTechSettings);

                JTextField account_id = new JTextField(prop.getString("account_id"));

                // In each tab the first component gets weightx 1, so column 0 takes the full width
                // and the fields below stretch with it.
                addComponentToJFrame(tabTechSettings, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabTechSettings, account_id, 0, 1, 1, 1,  GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                JTextField port = new JTextField(prop.getString("port"));

                addComponentToJFrame(tabTechSettings, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabTechSettings, port, 0, 3, 1, 1,  GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                JTextField client_id = new JTextField(prop.getString("client_id"));

                addComponentToJFrame(tabTechSettings, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                // The last row of each tab gets weighty 1, so the spare height collects below it
                // and the rows stay packed at the top.
                addComponentToJFrame(tabTechSettings, client_id, 0, 5, 1, 1,  GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                JPanel tabGenSettings = new JPanel();
                tabGenSettings.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("general"), tabGenSettings);

                // tabGenSettings tab
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // Commons Configuration's getBoolean without a default throws
                // NoSuchElementException for a missing key, so each boolean key read in this
                // handler has to exist in prop.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(tabGenSettings, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabGenSettings, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                JPasswordField license_key = new JPasswordField("");
                // The stored key is shown masked. It is read back through getPassword when the
                // frame closes.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(tabGenSettings, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabGenSettings, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);



                JPanel tabTradeConf = new JPanel();
                tabTradeConf.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), tabTradeConf);


                // number of contracts
                JTextField contracts_amount = new JTextField();
                // This field edits the contracts_multiplier key, and it is written back under the
                // same key on close.
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(tabTradeConf, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabTradeConf, contracts_amount, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                // buy_price_offset
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(tabTradeConf, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(tabTradeConf, buy_price_offset, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                // auto transmit
                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit"));
                // ipady 5 here and on the description label gives these two rows less inner height
                // than the other rows, which use 10.
                addComponentToJFrame(tabTradeConf, transmit_order, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,5);
                addComponentToJFrame(tabTradeConf, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,5);


                // Add Scheduling Tab
                JPanel tabScheduling = new JPanel();
                tabScheduling.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("scheduling"), tabScheduling);

                // wait for entry time ?
                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("desc_time_pc34_1"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(tabScheduling, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);
                addComponentToJFrame(tabScheduling, new JLabel(lang_strings.getStringById("desc_time_pc34_2")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,5);


                // Add a panel for comfort features
                JPanel featuresPanel = new JPanel();
                featuresPanel.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("comf_features"), featuresPanel);

                // send_telegram_notification
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(featuresPanel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);

                // telegram_chat_id
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));


                // enable / disable depending on if/if not send_telegram_notification is activated by default
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(featuresPanel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10);
                addComponentToJFrame(featuresPanel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10);

                // Enable/disable the Telegram chat ID field based on the state of the checkbox
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The field's enabled state tracks the checkbox after each click, so a
                        // disabled chat id can only be edited after the checkbox is ticked.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // Add a test button
                JButton testButton = new JButton("Test Telegram");
                // The test uses whatever is currently typed in the chat id field, even if the
                // field is disabled or not yet saved, so an id can be tried before the frame is
                // closed.
                addComponentToJFrame(featuresPanel, testButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);
                // Add an ActionListener to the test button
                testButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Send a test message to the entered chat ID
                        TelegramNotifier th = new TelegramNotifier();
                        StringBuilder sb = new StringBuilder();
                        sb.append("Hello Telegram Chat");
                        // A fixed greeting is sent through th with the main window's logger, and
                        // nothing here checks the result.
                        th.sendMessageToUserID(telegram_chat_id.getText(), sb.toString(), logger);
                    }
                });



                // The window listener is added after the frame is shown. This handler runs on the
                // event dispatch thread, so a close event cannot be handled until it returns and
                // the listener is already in place.
                settings.setVisible(true);

                // Values are written back only in windowClosing. The settings frame is disposed
                // on close, and every click on the settings button builds a fresh frame from prop.
                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // When settings window is closed write new values to property object
                        prop.setProperty("account_id", account_id.getText());
                        // Text fields are stored exactly as typed, with no trimming or number
                        // check, so an empty field stores an empty string.
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        // Checkbox states are stored as Boolean values, which the getBoolean reads
                        // below turn back into true or false.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword returns a char array, which is turned into a String before
                        // it is stored.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());
                        prop.setProperty("auto_transmit", transmit_order.isSelected());


                        // Updating changed properties
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        // Each value is read back from prop right after it is set, so the string
                        // passed to he.updateProperty matches what prop now holds. Boolean keys
                        // are passed as the text true or false.
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "auto_transmit", Boolean.toString(prop.getBoolean("auto_transmit")), logger);


                        // activate buttons
                        actStartBtn();
                        // The main buttons are enabled again only through this close handler.
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });


        start_b = new JButton("Start");
        start_b.setFocusable(true);
        // Only Start gets a background color, marking it as the action that releases the latch.
        start_b.setBackground(Color.GREEN);

        this.addGB(start_b, 2, 0,1,1,GridBagConstraints.NONE,0,0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5), 10,10);

        start_b.addActionListener(new ActionListener() {
            // Clicks after the latch reaches zero have no effect on it. This handler does not
            // disable the button itself.
            @Override
            public void actionPerformed(ActionEvent e) {
                // release latch to start the program
                latch.countDown();
            }
        });




        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();

        // The label is filled once right away, so it is not blank during the first second before
        // the timer fires.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");

        this.addGB(time, 3, 0, 1,1,GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10);


        // A Swing Timer fires on the event dispatch thread every 1000 ms, so the label is updated
        // on the thread Swing expects.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
            time.repaint();
            }
        });


        // The timer is never stopped, so it runs until the JVM exits.
        timer.start();


        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black,2, false));
        // Weights of 0 keep the traffic light panel at its preferred height. It spans all 4
        // columns of row 1.
        this.addGB(tlPanel, 0, 1, 4,1,GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1,1);

        // The log area is handed out through getTextArea, so other code can write into it. The
        // user cannot edit it.
        textArea = new JTextArea();
        textArea.setEditable(false);
        // always scroll to the newest text
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to each document change, even when the change comes from a
        // thread other than the event dispatch thread, so the view follows the newest lines.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);

        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // viewToModel2D turns the click point into a character offset in the log text,
                // which is then compared with each link's span.
                int offset = textArea.viewToModel2D(new Point(x, y));
                String text = textArea.getText();
                // The text is split on single whitespace characters. A link glued to other
                // characters, such as an opening bracket, does not start with the scheme and is
                // skipped.
                String[] words = text.split("\\s");
                int from = 0;
                // The loop does not stop at the first match, so it walks every word on each click.
                for (String word : words) {
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // start is the index of this occurrence of the word, searched from the end
                        // of the previous link. end is exclusive
                        // in select but is tested inclusively, so a word of length 20 at index 4
                        // matches offsets 4 through 24.
                        int start = text.indexOf(word, from);
                        int end = start + word.length();
                        from = end;
                        // A click exactly on end, which is the character right after the link,
                        // still counts as a hit.
                        if (offset >= start && offset <= end) {
                            try {
                                textArea.select(start, end);
                                // new URI rejects a malformed word and browse can fail on
                                // platforms without a browser. Both failures land in the catch
                                // below, which only prints the stack trace.
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // The log is the only component in the main grid with non-zero weights, so it takes all
        // extra width and height when the window is resized.
        this.addGB(scrollPane, 0,2, 4,1,GridBagConstraints.BOTH,1,1, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1,1);



        // The frame is shown and laid out before always-on-top is dropped below, so it first
        // appears in front of other windows.
        setVisible(true);
        validate();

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

    public JTextArea getTextArea() {
        return textArea;
    }

    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }


    // Method to add components with GridBagConstraints to the frame
    private void addGB(Component component, int x, int y, int gridwidth, int gridheight, int horizontalFill, double xWeight, double yWeight, int anchor, Insets pad, int ipadx, int ipady) {
        // A new constraints object is built for each call, so settings from one component never
        // carry over to the next.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        // number of columns the component spans
        gbc.gridwidth = gridwidth;
        // number of rows the component spans
        gbc.gridheight = gridheight;
        // how the component fills its cell (NONE, BOTH, HORIZONTAL, VERTICAL)
        gbc.fill = horizontalFill;
        // horizontal expansion
        gbc.weightx = xWeight;
        // vertical expansion
        gbc.weighty = yWeight;
        // where to place the component
        gbc.anchor = anchor;
        // spacing around the component
        gbc.insets = pad;
        // internal padding for that component
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        // JFrame.add forwards to the content pane, whose GridBagLayout was set in the constructor
        // through setLayout.
        this.add(component, gbc);
    }

    /**
     * Works like addGB, but places the component in the given panel. That panel must already use a
     * GridBagLayout for these constraints to take effect.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int x, int y, int gridwidth, int gridheight, int horizontalFill, double xWeight, double yWeight, int anchor, Insets pad, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        // number of columns the component spans
        gbc.gridwidth = gridwidth;
        // number of rows the component spans
        gbc.gridheight = gridheight;
        // how the component fills its cell (NONE, BOTH, HORIZONTAL, VERTICAL)
        gbc.fill = horizontalFill;
        // horizontal expansion
        gbc.weightx = xWeight;
        // vertical expansion
        gbc.weighty = yWeight;
        // where to place the component
        gbc.anchor = anchor;
        // spacing around the component
        gbc.insets = pad;
        // internal padding for that component
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        panel.add(component, gbc);
    }
}
