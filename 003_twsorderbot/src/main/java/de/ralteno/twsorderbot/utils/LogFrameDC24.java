/*
 * Builds the bot's main window: a top row with help, settings and start buttons and a clock that
 * ticks each second, then a traffic-light panel, then a read-only log area that follows new output
 * and opens web addresses when clicked. The start button only counts down a latch handed in by the
 * caller, so another thread waiting on that latch decides what starting means. The settings button
 * opens a tabbed editor seeded from the shared PropertiesConfiguration. While it is open the main
 * buttons stay disabled; closing it copies every field back into that object, persists each key
 * through Helpers and re-enables the buttons. Other code reaches the log area and traffic light
 * through the getters and writes log lines through printLogAndUI.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Every component is created in the constructor, so the getters and button toggles assume
 * construction has finished.
 */
public class LogFrameDC24 extends JFrame {
    /**
     * Configuration shared with the caller; the settings dialog reads its initial values from here
     * and writes edited values back into this same object when closed.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    /**
     * Kept as fields so the toggle methods and the settings dialog can enable and disable them
     * after construction.
     */
    JButton settings_b, start_b, help_b;
    /**
     * Counted down by the start button; whoever created it and waits on it is released when its
     * count reaches zero.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;

    /**
     * absolutePath names a classpath resource for the window icon; propertyFilename is the file
     * the settings dialog persists to through he.
     */
    public LogFrameDC24(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String absolutePath, LanguageLoader lang_strings) {
        /*********************  Frame Creation  *********************/
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;
        // Size is set before the position, so setLocationRelativeTo(null) centres the full 800 by
        // 1100 frame on screen.
        setSize(800,1100);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        URL resource = getClass().getResource(absolutePath);
        ImageIcon icon = new ImageIcon(resource);
        setIconImage(icon.getImage());

        setLayout(new GridBagLayout());
        // Kept on top only while the frame is being built and shown; the last step of the
        // constructor turns this off again so other windows can cover it afterwards.
        setAlwaysOnTop(true);

        /*********************  Buttons  *********************/
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Row 0 holds help in column 0, settings in column 1, start in column 2 and the clock in
        // column 3; the traffic light and log area below span all four columns.
        addGB(help_b,0,0,1,1, GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Use a JEditorPane to handle hyperlinks
                JEditorPane editorPane = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
                // Open the hyperlink in default WWW-Browser
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only activation, meaning a click, reacts; hover enter and exit events
                        // are ignored. Any activated link opens the same fixed address in the
                        // default browser, not the href of the link that was clicked.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failed browse call is rethrown unchecked from inside the Swing
                                // event callback.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);
                // Display the message dialog
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b,1,0,1,1, GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh settings window and fresh fields are built on each click, so nothing
                // from an earlier opening is reused and every value comes from prop as it stands
                // now.
                JFrame settings_frame = new JFrame(lang_strings.getStringById("gui_settings"));

                /*********************  Frame Creation  *********************/
                // Define sizes and location
                settings_frame.setSize(700, 700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);
                // Disposing instead of exiting means closing the dialog leaves the main window and
                // the program running.
                settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                // deactivate all buttons
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                /*********************  Tabbed Frame Creation  *********************/
                JTabbedPane tabbedPane = new JTabbedPane();
                settings_frame.add(tabbedPane);

                // Settings Collection
                JPanel technicalParamPanel = new JPanel();
                technicalParamPanel.setLayout(new GridBagLayout()); // Componenten werden in einem GridBagLayout angeordnet
                tabbedPane.addTab(lang_strings.getStringById("technical"), technicalParamPanel);

                /*********************  IBKR Information Tab  *********************/
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(technicalParamPanel,new JLabel(lang_strings.getStringById("acc_id")),0,0,1,1, GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(technicalParamPanel,account_id,0,1,1,1, GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // port field
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technicalParamPanel,new JLabel(lang_strings.getStringById("port")),0,2,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(technicalParamPanel,port,0,3,1,1, GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // clientid field
                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technicalParamPanel,new JLabel(lang_strings.getStringById("client_id")),0,4,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                // Weighty 1.0 on the last row of a tab hands all spare vertical space to that row,
                // so the rows above stay packed at the top.
                addComponentToJFrame(technicalParamPanel,client_id,0,5,1,1, GridBagConstraints.HORIZONTAL,0,1.0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                /*********************  General Information Tab  *********************/
                JPanel generalPanel = new JPanel();
                generalPanel.setLayout(new GridBagLayout()); // Componenten werden in einem GridBagLayout angeordnet
                tabbedPane.addTab(lang_strings.getStringById("general"), generalPanel);
                // Accept Disclaimer
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // The stored text is read as a boolean here and written back as "true" or "false"
                // when the dialog closes.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(generalPanel,new JLabel(lang_strings.getStringById("disc_text_html")),0,0,1,1, GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(generalPanel,accept_legal_disclaimer,0,1,1,1, GridBagConstraints.BOTH,0.0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
                // License Key
                JPasswordField license_key = new JPasswordField("");
                // The password field masks the key on screen; on close it is read with getPassword
                // and turned back into a String before saving.
                license_key.setText(prop.getString("license_key"));

                addComponentToJFrame(generalPanel,new JLabel(lang_strings.getStringById("license_key")),0,2,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(generalPanel,license_key,0,3,1,1, GridBagConstraints.HORIZONTAL,0,1.0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                /*********************  TRADE CONFIGURATION Tab  *********************/
                JPanel tradePanel = new JPanel();
                tradePanel.setLayout(new GridBagLayout()); // Componenten werden in einem GridBagLayout angeordnet
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), tradePanel);

                // Amount trade contracts
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_number"));
                addComponentToJFrame(tradePanel,new JLabel(lang_strings.getStringById("nr_contracts")),0,0,1,1, GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tradePanel,contracts_amount,0,1,1,1, GridBagConstraints.BOTH,0.0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // Buy Price Offset field
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(tradePanel,new JLabel(lang_strings.getStringById("entry_order_price_offset")),0,2,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tradePanel,buy_price_offset,0,3,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // Transmit Trade Decision
                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
                addComponentToJFrame(tradePanel,transmit_order, 0,4,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(tradePanel,new JLabel(lang_strings.getStringById("desc_transmi_order")),0,5,1,1, GridBagConstraints.HORIZONTAL,0,1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                /*********************  TIMING (SCHEDULING) CONFIG are here... Tab  *********************/
                JPanel timePanel = new JPanel();
                timePanel.setLayout(new GridBagLayout()); // Componenten werden in einem GridBagLayout angeordnet
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), timePanel);

                // Boolean wait to cast orders
                JCheckBox wait_for_entry_time = new JCheckBox(lang_strings.getStringById("desc_time_dc24_1"));
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(timePanel,wait_for_entry_time, 0,0,1,1, GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
                addComponentToJFrame(timePanel,new JLabel(lang_strings.getStringById("desc_time_dc24_2")),0,1,1,1, GridBagConstraints.HORIZONTAL,0,1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                /*********************  External Communication Tab  *********************/
                JPanel comfortPanel = new JPanel();
                comfortPanel.setLayout(new GridBagLayout()); // Componenten werden in einem GridBagLayout angeordnet
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), comfortPanel);

                // Telegram Notification Field Items
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfortPanel,send_telegram_notification, 0,0,1,1, GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                // Telegram Fields
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The initial enabled state mirrors the saved flag, and the checkbox listener
                // below keeps it in step with the checkbox while the dialog is open.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfortPanel,new JLabel("Telegram Chat ID"),0,1,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(comfortPanel,telegram_chat_id,0,2,1,1, GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // If send telegram select checkbox is false --> telegram fields become enabled = false
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Runs on each user toggle of the checkbox and sets the chat id field's
                        // enabled state to the new selection.
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // Button to test telegram connection
                JButton test_telegram = new JButton("Test Telegram");
                addComponentToJFrame(comfortPanel, test_telegram, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                test_telegram.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed greeting to whatever chat id is typed in the field right
                        // now, even if it has not been saved yet; the logger is passed along to
                        // the notifier.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                // show frame
                settings_frame.setVisible(true);

                /*********************  Window Listener for saving data  *********************/
                settings_frame.addWindowListener(new WindowAdapter() {
                    // The settings frame is disposed when it closes, so this is
                    // the only place edits are applied. Text is stored exactly as typed, with no
                    // check that port, client id or contract count are numbers.
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Store changes in prop object
                        prop.setProperty("account_id", account_id.getText());
                        // Every field is copied into prop first, and the file updates below read
                        // their values back from prop, so the file receives exactly what the
                        // shared object now holds.
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_number", contracts_amount.getText());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("auto_transmit_orders", transmit_order.isSelected());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());

                        // Store new value in prop file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        // Each key is persisted by its own updateProperty call. Booleans go
                        // through getBoolean and Boolean.toString, so a checked box is written as
                        // "true" and an unchecked one as "false".
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "contracts_number", prop.getString("contracts_number"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        // Reactivate buttons
                        actStartBtn();
                        // Together with actStartBtn just above, these re-enable all three buttons
                        // unconditionally, so start becomes clickable again even if other code had
                        // disabled it before the dialog opened.
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        /*********************  Start Button and Executions  *********************/
        start_b = new JButton("Start");
        // Unlike help and settings, start stays focusable, so it can also be triggered from the
        // keyboard once it has focus.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b,2, 0,1,1, GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each press lowers the latch count by one. Once the count is zero, further
                // presses leave the latch unchanged, and the button stays enabled unless
                // deactStartBtn is called.
                latch.countDown();
            }
        });

        /*********************  Display Current Time  *********************/
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // Filled in once before the timer starts so the label is not blank during the first
        // second.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>"); // Erstelle Zeitstring vor dem Timer
        addGB(time,3, 0,1,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

            // Verwenden Sie das Timer-Objekt hier
            Timer timer = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>"); // Aktualisiere den Zeitstring innerhalb des Timers
                    time.repaint();
                }
        });
        // Timer starten
        timer.start();

        /*********************  Traffic Light  *********************/
        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Spans all four columns of row 1 with zero weights, so it keeps its preferred height and
        // the log area below takes the extra space.
        addGB(tlPanel,0, 1,4,1, GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);

        /*********************  TextArea  *********************/
        textArea = new JTextArea();
        textArea.setEditable(false);
        // With wrapping on and the horizontal bar turned off, long lines fold to the view width
        // instead of scrolling sideways.
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        /*********************  ADJUSTMENT LISTENER  *********************/
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Keeps the log pinned to the bottom. If the current value plus 50 is greater than
            // maximum minus the scroll pane height, or the bar sits at 0, the value jumps to
            // maximum. Example: with maximum 1000 and pane height 300, value 660 gives 710 > 700,
            // so the bar snaps to 1000; value 600 gives 650, so a reader who scrolled up that far
            // stays put.
            int newMaxExtent = e.getAdjustable().getValue() + 50 ;
            int currentMaxExtent = scrollPane.getHeight();
            int maximum = e.getAdjustable().getMaximum();
            if (newMaxExtent > (maximum - currentMaxExtent) || e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(maximum);
            }
        });

        /*********************  LINE LISTENER  *********************/
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int xMouse = e.getX();
                int yMouse = e.getY();

                // Link in Text Position umrechnen
                int textOffset = textArea.viewToModel2D(new Point(xMouse, yMouse));
                String text = textArea.getText();
                // Split text into words to find web addresses
                String[] words = text.split("\\s");
                int searchFrom = 0;
                for (String word : words) {
                    // The search starts after the previous word. Example: in "a a" the second "a"
                    // is found at index 2 because the search begins at 1, not back at index 0.
                    int wordIndex = text.indexOf(word, searchFrom);
                    searchFrom = wordIndex + word.length();
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // The search continues after the previous word, so each occurrence of a
                        // URL maps to its own position.
                        int startIndex = wordIndex;
                        int endIndex = startIndex + word.length();
                        // The end bound is inclusive, so a click just after the last character
                        // still counts. Example: a 19-character address starting at offset 4 spans
                        // 4 to 23; offset 23 opens it and offset 24 does not.
                        if (textOffset >= startIndex && textOffset <= endIndex) {

                            try {
                                // Highlight the clicked link
                                textArea.select(startIndex, endIndex);
                                // URL im Standardbrowser öffnen
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // Any failure, such as a word the URI parser rejects or a platform
                                // without desktop browse support, is printed to standard error and
                                // the click is otherwise ignored.
                                ex.printStackTrace();
                        }
                    }
                }
            }
        }
        });
        // Only the log area carries weights of 1 in both directions, so it absorbs all spare width
        // and height when the window is resized.
        addGB(scrollPane,0, 2,4,1, GridBagConstraints.BOTH,1,1,GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);
        /*********************  Finalize Frame Constructor  *********************/
        setVisible(true);
        // validate after setVisible lays out the components that were added to the already-sized
        // frame.
        validate();
        // Dropping always-on-top here means the frame came up in front at launch but behaves like
        // a normal window from then on.
        setAlwaysOnTop(false);

    }

    /*********************  FUNCTIONS  *********************/
    public void deactButtons(){
        // Disables settings and start but leaves help usable.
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

    public void deactStartBtn(){
        start_b.setEnabled(false);
    }

    public void actStartBtn(){
        start_b.setEnabled(true);
    }

    // create function to return the textArea or Traffic light Panel
    public JTextArea getTextArea(){
        return textArea;
    }

    public TrafficLightPanel getTLPanel(){
        return tlPanel;
    }

    /**
     * Adds to the frame itself. Each call builds its own GridBagConstraints, so one component's
     * settings never carry over to the next; the Insets object is stored as passed.
     */
    private void addGB(Component component, int x, int y, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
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
     * Builds the same constraints as addGB, but adds the component to the given settings panel
     * instead of the frame.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int x, int y, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        // set GridBag Layout
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        panel.add(component, gbc);
    }

    /**
     * Sends the message to the logger, then appends it to the log area with he.nowReadable() and
     * ": " in front and a newline at the end. The constructor's scroll-bar listener decides
     * whether the view follows the new line.
     */
    public void printLogAndUI(String message){
        logger.info(message);
        // show logger info on UI
        textArea.append(he.nowReadable() + ": " + message + "\n");
    }
}
