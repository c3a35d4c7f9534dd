/*
 * A Swing control window for a trading bot. The constructor builds a grid of help, settings and
 * start buttons, a clock, two buttons that each place a futures order, a traffic-light status
 * panel and a log area, and it adds every widget to a GridBagLayout. All handlers share the
 * injected configuration: the settings window writes edited values into it and into the property
 * file, and the order threads read connection and sizing values from it at the moment of the
 * click. The start button only counts down the shared latch, so the code waiting on it proceeds.
 * Other code reaches the log area and status panel through the getters and writes log lines
 * through printLogAndUI.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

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
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Main window. All wiring happens in the constructor; afterwards the public methods only toggle
 * button states, expose widgets and append log lines.
 */
public class LogFrameZeroDTETA extends JFrame{

    /**
     * The settings and help buttons are disabled while a settings window is open and re-enabled
     * when that window closes.
     */
    JButton settings_b;

    JButton start_b;
    JButton help_b;
    JButton future_short_b;
    JButton future_long_b;

    /**
     * Log view. It is created near the end of the constructor, after the order handlers that write
     * to it are registered; those handlers only read it once clicked, by which time it exists.
     */
    JTextArea textArea;

    /**
     * Status lights, turned fully red by the order threads when a run aborts.
     */
    TrafficLightPanel tlPanel;
    /**
     * Shared live configuration. The settings window changes it in memory and the order handlers
     * read it later, so edits apply to the next order without a restart.
     */
    PropertiesConfiguration prop;
    Helpers he;
    /**
     * Path handed to Helpers.updateProperty so that edited settings are also written to disk.
     */
    String propertyFilename;
    /**
     * Gate for the caller: each click on Start counts it down once, and clicks after it reaches
     * zero change nothing.
     */
    CountDownLatch latch;

    LanguageLoader lang_strings;

    /**
     * Builds and shows the window. The logger is never stored in a field; the anonymous handlers
     * capture it from this parameter.
     */
    public LogFrameZeroDTETA(String title, Logger logger, PropertiesConfiguration prop,
    Helpers he, CountDownLatch latch, String propertyFilename, String iconLocation, LanguageLoader lang_strings) {
        super(title);

        this.prop = prop;
        this.he = he;

        this.propertyFilename = propertyFilename;

        this.latch = latch;

        this.lang_strings = lang_strings;

        setSize(1000, 1100);
        // Closing this main window ends the whole JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // The icon is loaded as a classpath resource relative to this class, so iconLocation must
        // name a resource packaged with the application.
        URL imageURL = getClass().getResource(iconLocation);
        ImageIcon icon = new ImageIcon(imageURL);
        setIconImage(icon.getImage());
        setLayout(new GridBagLayout());
        // The window starts on top so that it is seen at launch; the last lines of the constructor
        // switch this off again.
        setAlwaysOnTop(true);

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        addGB(help_b,0,0,1,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Help text is localized HTML from the language loader. Each "---" in it becomes
                // "=" before rendering.
                String htmlString = lang_strings.getStringById("help_content");
                htmlString = htmlString.replace("---","=");
                JEditorPane pane = new JEditorPane("text/html", htmlString);
                pane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                            // Only a click (ACTIVATED) acts, not hovering. Every link opens the
                            // same fixed address, whatever target the HTML link holds.
                            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                try {
                                    Desktop.getDesktop().browse(new URI("https://www.vendor-site.example/"));
                                } catch (IOException | URISyntaxException ex) {
                                    // A browser failure surfaces as an unchecked exception on the
                                    // Swing event thread, not as a message to the user.
                                    throw new RuntimeException(ex);
                                }
                            }
                    }
                });
                pane.setEditable(false);
                // A null parent centers the dialog on the screen rather than on this window.
                JOptionPane.showMessageDialog(null, pane,
                  "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b,1,0,1,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        // Opens a new settings window on each click. Disabling the settings button first keeps the
        // user from opening a second copy while one is open.
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JFrame settings_frame = new JFrame(lang_strings.getStringById("gui_settings"));
                settings_frame.setSize(700, 700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);
                // Disposing, not exiting, so closing settings leaves the bot running and triggers
                // the window listener that saves.
                settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // start button is disabled and enabled in window listener
                deactStartBtn();
                // Help is locked too, so only the settings window can be used until it closes.
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settings_frame.add(tabbedPane);

                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), panel1);

                // Each field starts from the current in-memory value. The edits stay in the
                // widgets and are only written back when the window closes.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(panel1,new JLabel(lang_strings.getStringById("acc_id")),0,0,1,1, GridBagConstraints.BOTH, 1.0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel1,account_id,0,1,1,1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel1,new JLabel(lang_strings.getStringById("port")),0,2,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel1,port,0,3,1,1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel1,new JLabel(lang_strings.getStringById("client_id")),0,4,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                // The weighty of 1 on the last row takes up the spare height, which keeps the
                // fields packed at the top. The other tabs do the same with their last component.
                addComponentToJFrame(panel1,client_id,0,5,1,1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                JPanel panel1c = new JPanel();
                panel1c.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), panel1c);
                // These labels are fixed English, unlike most of the other texts, which come from
                // the language loader.
                JRadioButton radio_usOpen = new JRadioButton("Start daily, 9.45-15.30h");
                JRadioButton radio_now = new JRadioButton("Start now");

                ButtonGroup bg = new ButtonGroup();
                bg.add(radio_usOpen);
                bg.add(radio_now);

                // Only "usopen" and "now" preselect a button. Any other stored value leaves both
                // unselected, and then closing keeps the stored value, because neither branch in
                // the close handler fires.
                if (prop.getString("scheduling_type").equals("usopen")) {
                    radio_usOpen.setSelected(true);
                    radio_now.setSelected(false);
                } else if (prop.getString("scheduling_type").equals("now")) {
                    radio_usOpen.setSelected(false);
                    radio_now.setSelected(true);
                }

                addComponentToJFrame(panel1c, radio_usOpen,0,2,1,1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5), 10, 10);
                addComponentToJFrame(panel1c, radio_now,0,3,1,1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), panel2);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(panel2,new JLabel(lang_strings.getStringById("disc_text_html")),0,0,1,1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel2,accept_legal_disclaimer,0,1,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                // The password field masks the key on screen. On close, getPassword's char array
                // is turned back into a plain String for storage.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(panel2,new JLabel(lang_strings.getStringById("license_key")),0,3,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel2,license_key,0,4,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // The widget name differs from the key: the text is stored as
                // contracts_multiplier. The order handlers later read that key with getInt, so
                // text that is not an integer aborts the next order run.
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel2,new JLabel(lang_strings.getStringById("nr_contracts")),0,5,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel2,contracts_amount,0,6,1,1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JCheckBox entry_condition = new JCheckBox(lang_strings.getStringById("check_entry_cond"));
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(panel2,entry_condition,0,7,1,1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                // Whether orders are really sent is stored here. The order helper that reads this
                // setting is not part of this window.
                JCheckBox live_trading = new JCheckBox("Live Trading (Create and Send Orders to Exchange)");
                live_trading.setSelected(prop.getBoolean("live_trading"));
                addComponentToJFrame(panel2,live_trading,0,8,1,1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), panel3);

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel3,send_telegram_notification,0,0,1,1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only if notifications are stored as on. The
                // listener below keeps it in step with the checkbox from then on.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel3,new JLabel("Telegram Chat ID"),0,1,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(panel3,telegram_chat_id,0,2,1,1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                send_telegram_notification.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ae){
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton test_tlg = new JButton("Test Telegram");
                addComponentToJFrame(panel3,test_tlg,0,3,1,1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                // Sends a fixed greeting to the chat ID currently typed, before anything is saved
                // and whether or not the notification checkbox is ticked.
                test_tlg.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ae){
                        TelegramNotifier tlg = new TelegramNotifier();
                        String settings_string = "Hello Telegram Chat";
                        tlg.sendMessageToUserID(telegram_chat_id.getText(), settings_string, logger);
                    }
                });

                // The window is shown before the close listener is attached. That is fine, because
                // no close event can arrive until the user acts.
                settings_frame.setVisible(true);

                // Saving happens only in windowClosing, when the close button is used. Nothing is
                // saved until then.
                settings_frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Step one: copy every widget value into the shared configuration, so the
                        // rest of the bot sees the changes at once.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port",port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer",accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier",contracts_amount.getText());
                        prop.setProperty("check_entry_condition",entry_condition.isSelected());
                        prop.setProperty("live_trading",live_trading.isSelected());
                        prop.setProperty("license_key",String.valueOf(license_key.getPassword()));
                        prop.setProperty("send_telegram_notification",send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id",telegram_chat_id.getText());

                        // The two radio buttons are in one ButtonGroup, so at most one is
                        // selected. If neither is, scheduling_type keeps its old value.
                        if (radio_usOpen.isSelected()) {
                            prop.setProperty("scheduling_type","usopen");
                        } else if (radio_now.isSelected()) {
                            prop.setProperty("scheduling_type","now");
                        }
                        
                        // Step two: persist each key by reading it back from the configuration.
                        // The booleans go through getBoolean and Boolean.toString, so "true" or
                        // "false" is written. This depends on step one having run first.
                        he.updateProperty(propertyFilename,"account_id",prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename,"port",prop.getString("port"), logger);
                        he.updateProperty(propertyFilename,"client_id",prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename,"accept_legal_disclaimer",Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename,"contracts_multiplier",prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename,"check_entry_condition",Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename,"live_trading",Boolean.toString(prop.getBoolean("live_trading")), logger);
                        he.updateProperty(propertyFilename,"license_key",prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename,"send_telegram_notification",Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename,"telegram_chat_id",prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename,"scheduling_type",prop.getString("scheduling_type"), logger);
                        // Re-enables all three buttons that were locked when the window opened,
                        // even Start if deactButtons had disabled it before.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();

                    }
                });

            }
        });

        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b,2,0,1,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The only thing Start does. Whatever is waiting on the latch does the actual
                // work.
                latch.countDown();
            }
        });

        TimeCalc tc = new TimeCalc();

        JLabel time = new JLabel();
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");


        addGB(time,3,0,1,1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

        // A Swing Timer fires on the event thread every 1000 ms, so the clock label can be updated
        // directly without extra synchronization.
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        });

        timer.start();

        future_long_b = new JButton("Future Long with Trails SL");
        future_long_b.setFocusable(true);
        future_long_b.setBackground(Color.GREEN);
        addGB(future_long_b,0,1,1,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        future_long_b.addActionListener(new ActionListener() {
            // Contract lookup, price request and order placement run on their own thread, so the
            // window keeps repainting and reacting meanwhile.
            public void actionPerformed(ActionEvent e) {
                // The handler does nothing else: each press starts an independent thread, so two
                // quick presses start two order runs.
                new Thread(() -> {
                
                    logger.info("pressed button future long");
                    try {
                        // Client and port are read from the configuration at click time, so saved
                        // settings apply. A value that is not numeric throws here and ends in the
                        // catch below.
                        EWrapperImpl wrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
            
                        ContractHelper ch = new ContractHelper();
            
                        TradeBotModules mod = new TradeBotModules();
                        mod.setLanguagFile(lang_strings);

                        // Picks the future contract for the configured symbol. The returned
                        // details supply both the contract for ordering and the data for the price
                        // lookup.
                        ContractDetails details = ch.validateAndGetNextFutureContract(logger, prop.getString("future_symbol"), wrapper);

                        double underlying_price = mod.getAndPrintUnderlyingPrice(logger, wrapper, details.contract(), details);
                        printLogAndUI("selected:  " + details.contract().getSecType() + " " + details.contract().symbol() + " " + details.contract().lastTradeDateOrContractMonth() + ", price:  " + underlying_price, logger, textArea);

                        FutureOrderHelper oh = new FutureOrderHelper();
                        // The direction comes from the literal "long". The trailing stop distance
                        // and the contract count are read as integers from the configuration.
                        oh.EntryAndTrailingSL(wrapper, prop.getString("account_id"), details.contract(), prop.getInt("trail_sl"), prop.getInt("contracts_multiplier"), "long", underlying_price, logger);

                        logger.info("entry completed");
                    } catch (Exception ex) {
                        // Any failure in the steps above ends here. The lights go fully red and
                        // the localized abort text plus the exception message are appended to the
                        // log. The full stack trace goes only to the fine log level.
                        logger.info("Run Aborted.");
                        tlPanel.red_all();
                        textArea.append(he.nowReadable() + ": " + lang_strings.getStringById("run_aborted") + " " + ex.getMessage() + "\n");
                        logger.info(ex.getMessage());
                        logger.fine(ExceptionUtils.getStackTrace(ex));
                    }
                }).start();
            }
        });

        future_short_b = new JButton("Future Short with Trails SL");
        future_short_b.setFocusable(true);
        future_short_b.setBackground(Color.RED);
        addGB(future_short_b,1,1,1,1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        future_short_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Same sequence as the long button, except that "short" is passed as the
                // direction.
                new Thread(() -> {
                
                    logger.info("pressed button future short");
                    try {
                        EWrapperImpl wrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
            
                        ContractHelper ch = new ContractHelper();
            
                        TradeBotModules mod = new TradeBotModules();
                        mod.setLanguagFile(lang_strings);
                
                        ContractDetails details = ch.validateAndGetNextFutureContract(logger, prop.getString("future_symbol"), wrapper);

                        double underlying_price = mod.getAndPrintUnderlyingPrice(logger, wrapper, details.contract(), details);
                        printLogAndUI("selected:  " + details.contract().getSecType() + " " + details.contract().symbol() + " " + details.contract().lastTradeDateOrContractMonth() + ", price:  " + underlying_price, logger, textArea);

                        FutureOrderHelper oh = new FutureOrderHelper();
                        oh.EntryAndTrailingSL(wrapper, prop.getString("account_id"), details.contract(), prop.getInt("trail_sl"), prop.getInt("contracts_multiplier"), "short", underlying_price, logger);

                        logger.info("entry completed");
                    } catch (Exception ex) {
                        logger.info("Run Aborted.");
                        tlPanel.red_all();
                        textArea.append(he.nowReadable() + ": " + lang_strings.getStringById("run_aborted") + " " + ex.getMessage() + "\n");
                        logger.info(ex.getMessage());
                        logger.fine(ExceptionUtils.getStackTrace(ex));
                    }
                }).start();
            }
        });

        tlPanel = new TrafficLightPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // The status panel spans all four columns of row 2. With zero weights it keeps its
        // preferred height.
        addGB(tlPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10),1,1);

        textArea = new JTextArea();
        textArea.setEditable(false);

        // ALWAYS_UPDATE moves the caret to each appended line, so the view keeps scrolling to the
        // newest output, including text appended from the order threads.
        DefaultCaret caret = (DefaultCaret)textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        JScrollPane scrollPane = new JScrollPane(textArea);
        // Makes http and https addresses in the log clickable. Each click finds the word under the
        // mouse and, if it is an address, selects it and opens it in the desktop browser.
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int x = event.getX();
                int y = event.getY();
                Point point = new Point(x, y);
                // Turns the click position into a character offset in the text.
                int charIndex = textArea.viewToModel2D(point);
                String text = textArea.getText();

                // Splits on single whitespace characters. Runs of whitespace give empty tokens,
                // whose search below lands at start == end == from and matches nothing.
                String[] tokens = text.split("\\s");

                int from = 0;
                for (String token : tokens) {
                    int start = text.indexOf(token, from);
                    int end = start + token.length();
                    from = end;
                    if (token.startsWith("https://") || token.startsWith("http://")) {
                        // The end is inclusive, so a click just past the last character of an
                        // address still counts.
                        if (charIndex >= start && charIndex <= end) {
                            try {
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(token));
                            } catch (Exception e) {
                                // A failure to open the browser only prints a stack trace, and the
                                // remaining tokens are still checked.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // The log takes all extra width and height (weights 1, 1), so resizing the window mostly
        // grows this area.
        addGB(scrollPane, 0, 3, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10),1,1);

        setVisible(true);
        validate();
        // After the first display the window stops being always on top, so other windows, such as
        // the settings window, can cover it.
        setAlwaysOnTop(false);
    }

    /**
     * Disables settings and start but leaves help usable.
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
     * Hands out the live log area, so outside code can append to the same view.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /**
     * Returns the status panel that the abort handlers also turn red.
     */
    public TrafficLightPanel getTLPanel() {
        return this.tlPanel;
    }

    /**
     * Places a component in the frame's grid. A fresh constraints object per call keeps one
     * component's settings from leaking into the next.
     */
    private void addGB(Component c, int x, int y,
    int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipad_x, int ipad_y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth=width;
        gbc.gridheight=height;
        gbc.fill=fill;
        gbc.weightx=weightx;
        gbc.weighty=weighty;
        gbc.anchor=anchor;
        gbc.insets=insets;
        gbc.ipadx=ipad_x;
        gbc.ipady=ipad_y;
        add(c, gbc);
    }

    /**
     * Same constraint building as addGB, but it adds to the given panel instead of the frame; the
     * settings tabs use it.
     */
    private void addComponentToJFrame(JPanel mainPanel, Component c, int x, int y,
    int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipad_x, int ipad_y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth=width;
        gbc.gridheight=height;
        gbc.fill=fill;
        gbc.weightx=weightx;
        gbc.weighty=weighty;
        gbc.anchor=anchor;
        gbc.insets=insets;
        gbc.ipadx=ipad_x;
        gbc.ipady=ipad_y;
        mainPanel.add(c, gbc);
    }

    /**
     * Writes one line to both outputs: the logger gets the bare text, and the given area gets it
     * with a readable timestamp prefix and a newline.
     */
    public void printLogAndUI(String input, Logger logger, JTextArea ta) {
        logger.info(input);
        ta.append(he.nowReadable() + ": " + input + "\n");
    }

}
