/*
 * Builds the main window and wires every control to the shared PropertiesConfiguration. It shows a
 * row of buttons, take-profit, stop-loss, condition and order-type controls, a traffic light panel
 * and a scrolling log. Most controls copy their value into prop and at once write that single key
 * to the property file through he.updateProperty, so memory and file stay in step after each
 * change; the settings window instead saves all of its fields together when it is closed. The
 * start button toggles a loopback HttpServer on port 8777 whose root context is served by an
 * OrderConnectHandler on a one-thread executor. The clipboard button runs a separate handler on
 * its own thread with the copied text. Other code drives the window through the button
 * enable/disable methods, getTLPanel and printLogAndUI.
 */
package de.ralteno.twsorderbot.utils;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The frame is both the user interface and the owner of the server state; each OrderConnectHandler
 * receives this frame so it can write to the log and reach the traffic light panel.
 */
public class LogFrameOrderConnect extends JFrame {

    /**
     * Shared configuration: read when the controls are built, written by their listeners, and
     * passed to every OrderConnectHandler created here.
     */
    PropertiesConfiguration prop;
    /**
     * Log view. printLogAndUI appends to it, and a mouse listener opens any http or https word
     * that is clicked.
     */
    JTextArea textArea;
    /**
     * Set once in the constructor; on server stop it is turned all gray and its subtitles are
     * restored.
     */
    TrafficLightPanelOC tlPanel;
    /**
     * Supplies updateProperty, which persists one key at a time to propertyFilename, and
     * nowReadable, which timestamps each log line.
     */
    Helpers he;
    /**
     * The file that every updateProperty call in this class writes to.
     */
    String propertyFilename;
    JButton settings_b;
    JButton start_server_b;
    JButton help_b;
    JButton get_clipb_b;
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;

    /**
     * Null means no server is running; the start button decides between starting and stopping by
     * testing this field.
     */
    HttpServer server = null;
    /**
     * Created together with each new server and shut down with it, so a restart always gets a
     * fresh executor.
     */
    ThreadPoolExecutor threadPoolExecutor;


    /**
     * Builds the whole window and shows it before returning. Boolean keys read with getBoolean,
     * and the order type keys compared with equals, are expected to be present in prop when this
     * runs.
     */
    public LogFrameOrderConnect(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings){
        super(title);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        setSize(1050,900);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // getResource resolves iconPath relative to this class's package unless it starts with a
        // slash.
        URL url = this.getClass().getResource(iconPath);
        setIconImage(new ImageIcon(url).getImage());
        this.setLayout(new GridBagLayout());
        // Kept on top only while the window is built and shown; the last lines of the constructor
        // drop this again, so the window opens in front without staying above other windows.
        this.setAlwaysOnTop(true);

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        // The window has a fixed size of 1050 by 900, so the GridBag weights below only share out
        // that fixed space.
        setResizable(false);



        /*
        help button
         */

        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Column 0 of the button row; settings, start and clipboard buttons follow in columns 1 to
        // 3.
        addComponentToJFrame(panel, help_b, 0,0,1,1, GridBagConstraints.BOTH, 0,1,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String msg = LogFrameOrderConnect.this.lang_strings.getStringById("help_content");
                // Every "---" in the stored help text becomes "=" before it is rendered as HTML,
                // so for example a---b is shown as a=b.
                msg = msg.replace("---", "=");
                JEditorPane pane = new JEditorPane("text/html", msg);
                pane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) acts; hover enter and exit events fall through.
                        // Whichever link is clicked, the same fixed address is opened in the
                        // default browser.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/orderconnect"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failure to open the browser is rethrown unchecked on the event
                                // thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                pane.setEditable(false);
                // A null parent makes the dialog centre on the screen instead of on this frame.
                JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        /*
        settings button opening the settings window
         */
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(panel, settings_b, 1,0,1,1, GridBagConstraints.NONE,0,0,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings frame is built on every click. It is disposed when closed, and all
                // values are saved in windowClosing below.
                JFrame settings = new JFrame(lang_strings.getStringById("gui_settings"));
                // DISPOSE_ON_CLOSE closes only this window; the main frame and its server keep
                // running.
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings.setSize(700, 700);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);
                // deactivate buttons while settings are open
                deactStartBtn();
                deactHelpBtn();
                // Disabling the settings button stops a second settings window from being opened
                // while this one exists; deactStartBtn disables both the server and the clipboard
                // button.
                deactSettingsBtn();


                JTabbedPane settings_tab = new JTabbedPane();
                settings.add(settings_tab);

                // technical panel
                JPanel technical_panel = new JPanel();
                technical_panel.setLayout(new GridBagLayout());
                settings_tab.addTab(lang_strings.getStringById("technical"), technical_panel);

                // Each field is filled from prop when the window opens; edits stay in the widgets
                // until windowClosing copies them back.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("acc_id")), 0,0,1,1,GridBagConstraints.BOTH,1,0,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10);
                addComponentToJFrame(technical_panel,account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("port")), 0,2,1,1,GridBagConstraints.BOTH,0,0,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10);
                addComponentToJFrame(technical_panel,port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technical_panel,new JLabel(lang_strings.getStringById("client_id")), 0,4,1,1,GridBagConstraints.BOTH,0,0,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10 );
                // weighty 1 on the last row takes the spare height, which keeps the rows above
                // packed at the top; the other tabs end the same way.
                addComponentToJFrame(technical_panel,client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );


                // general panel
                JPanel general_panel = new JPanel();
                general_panel.setLayout(new GridBagLayout());
                settings_tab.addTab(lang_strings.getStringById("general"), general_panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // getBoolean expects the key to exist in prop.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(general_panel, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10 );
                addComponentToJFrame(general_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );

                JPasswordField license_key = new JPasswordField("");
                // The stored key is shown masked; it is read back as a char array when the window
                // closes.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(general_panel,new JLabel(lang_strings.getStringById("license_key")), 0,2,1,1,GridBagConstraints.BOTH,0,0,  GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10) ;
                addComponentToJFrame(general_panel,license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );


                // trade configuration
                JPanel trade_panel = new JPanel();
                trade_panel.setLayout(new GridBagLayout());
                settings_tab.addTab(lang_strings.getStringById("trade_conf"), trade_panel);

                JCheckBox transmit_order = new JCheckBox(lang_strings.getStringById("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit"));
                addComponentToJFrame(trade_panel, transmit_order, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,5);
                addComponentToJFrame(trade_panel, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,5);

                JCheckBox tp_o_rth = new JCheckBox(lang_strings.getStringById("tp_order_outside_rth"));
                // The property key is spelled with rht while the label id uses rth; this line and
                // windowClosing read and write the same rht key.
                tp_o_rth.setSelected(prop.getBoolean("tp_order_outside_rht"));
                addComponentToJFrame(trade_panel, tp_o_rth, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10);

                JCheckBox sl_o_rth = new JCheckBox(lang_strings.getStringById("sl_order_outside_rth"));
                sl_o_rth.setSelected(prop.getBoolean("sl_order_outside_rht"));
                addComponentToJFrame(trade_panel, sl_o_rth, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);

                // comfort features
                JPanel comfort_panel = new JPanel();
                comfort_panel.setLayout(new GridBagLayout());
                settings_tab.addTab(lang_strings.getStringById("comf_features"), comfort_panel);


                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_panel, send_telegram_notification, 0,0,1,1, GridBagConstraints.BOTH,1, 0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The enabled state starts from the stored flag and is kept in step with the
                // checkbox by the listener below.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_panel, new JLabel("Telegram Chat ID"), 0,1,1,1, GridBagConstraints.BOTH,0, 0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,10);
                addComponentToJFrame(comfort_panel,telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),10,10 );
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        }
                        else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton telegramTestButton = new JButton("Test Telegram");
                addComponentToJFrame(comfort_panel, telegramTestButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);
                telegramTestButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TelegramNotifier th = new TelegramNotifier();

                        // Sends to whatever chat id is currently typed, before it has been saved
                        // to prop or the file.
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });

                settings.setVisible(true);

                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // technical
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        // general
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());

                        // getPassword returns a char array; String.valueOf turns it into the text
                        // that is stored.
                        String pwd = String.valueOf(license_key.getPassword());
                        prop.setProperty("license_key", pwd);

                        // comfort
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // trade - configuration

                        prop.setProperty("auto_transmit", transmit_order.isSelected());
                        prop.setProperty("tp_order_outside_rht", tp_o_rth.isSelected());
                        prop.setProperty("sl_order_outside_rht", sl_o_rth.isSelected());

                        // write the settings to the property file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        // Booleans are written to the file as true or false through
                        // Boolean.toString.
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        // comfort
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                        // trade
                        he.updateProperty(propertyFilename,  "auto_transmit", Boolean.toString(prop.getBoolean("auto_transmit")), logger);
                        he.updateProperty(propertyFilename, "tp_order_outside_rht", Boolean.toString(prop.getBoolean("tp_order_outside_rht")), logger);
                        he.updateProperty(propertyFilename, "sl_order_outside_rht", Boolean.toString(prop.getBoolean("sl_order_outside_rht")), logger);

                        // reactivation of the buttons
                        actHelpBtn();
                        actSettingsBtn();
                        // The start buttons come back only when license_valid is true; the default
                        // false means an absent key leaves both the server and clipboard buttons
                        // disabled after the settings close.
                        if (prop.getBoolean("license_valid", false)) {
                            actStartBtn();
                        }
                    }
                });

                // open the trade configuration tab first
                settings_tab.setSelectedIndex(2);
            }
        });


        // button to start and stop the browser plugin server
        start_server_b = new JButton(lang_strings.getStringById("oc_start_browser_plugin_server"));
        // Unlike the other buttons in the row, this one can take keyboard focus.
        start_server_b.setFocusable(true);
        start_server_b.setBackground(Color.GREEN);
        addComponentToJFrame(panel, start_server_b, 2, 0,1,1,GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);
        start_server_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null server means stopped, so this click starts one; otherwise it stops the
                // running one.
                if (server == null) {
                    try {
                        // Binds to the loopback address only, so just processes on this machine
                        // can connect; backlog 0 asks for the system default. A port already in
                        // use makes create throw, which the catch below reports.
                        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8777), 0);
                    }
                    catch (Exception ex) {
                        String ex_msg = ex.getMessage();
                        logger.info(ex_msg);
                        logger.fine(ExceptionUtils.getStackTrace(ex));
                        printLogAndUI(lang_strings.getStringById("oc_server_start_error") + " (" + ex_msg);
                        // A throwaway always-on-top frame is used as the dialog parent so the
                        // error shows above other windows, and it is disposed after the dialog is
                        // closed. Returning leaves server null, so the next click tries again.
                        JFrame clientIdGetter = new JFrame();
                        clientIdGetter.setAlwaysOnTop(true);
                        JOptionPane.showMessageDialog(clientIdGetter, lang_strings.getStringById("oc_server_start_error") + " (" + ex_msg + ")", "Error", JOptionPane.ERROR_MESSAGE);
                        clientIdGetter.dispose();
                        return;
                    }
                    logger.info("server started");
                    // One thread and a SynchronousQueue that holds nothing means exactly one
                    // request runs at a time. A request arriving while another is still handled
                    // goes straight to the rejection handler. That handler logs, shows a notice and
                    // rejects the request, so the server closes that connection unprocessed.
                    threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<>(),(r, executor) -> {
                        // called when a request arrives while another one is still being processed
                        logger.info("in reject");
                        printLogAndUI(lang_strings.getStringById("oc_app_wip"));
                        throw new RejectedExecutionException();
                    });

                    // client_id and port are read from prop once per start, so changes made in
                    // settings take effect only after the server is stopped and started again.
                    OrderConnectHandler ord = new OrderConnectHandler(logger, EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings), LogFrameOrderConnect.this, prop, lang_strings);
                    // The root path "/" matches every request path, so this handler receives all
                    // requests.
                    server.createContext("/",ord);
                    // The executor has to be set before start, otherwise the server would use its
                    // default.
                    server.setExecutor(threadPoolExecutor);
                    server.start();
                    printLogAndUI(lang_strings.getStringById("oc_server_started"));
                    // Label and colour flip to the stop state; the else branch turns them back.
                    start_server_b.setText(lang_strings.getStringById("oc_stop_browser_plugin_server"));
                    start_server_b.setBackground(Color.RED);
                }
                else {
                    // stop(0) does not wait for running exchanges, and shutdownNow interrupts the
                    // worker. A stopped HttpServer cannot be started again, so server is cleared
                    // and the next start builds a new one.
                    server.stop(0);
                    threadPoolExecutor.shutdownNow();
                    server = null;

                    start_server_b.setText(lang_strings.getStringById("oc_start_browser_plugin_server"));
                    start_server_b.setFocusable(true);
                    start_server_b.setBackground(Color.GREEN);
                    // Resets the traffic light to gray with its initial subtitles so no state from
                    // the stopped server remains visible.
                    LogFrameOrderConnect.this.getTLPanel().all_gray();
                    LogFrameOrderConnect.this.getTLPanel().rest_all_subtitles();
                    printLogAndUI(lang_strings.getStringById("oc_server_stopped"));
                }


            }
        });



        get_clipb_b = new JButton(lang_strings.getStringById("oc_url_from_keyboard"));
        get_clipb_b.setFocusable(false);

        get_clipb_b.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                logger.info("get url from clipboard");
                String data = null;
                try {
                    // Read on the event thread. A clipboard that holds no text throws
                    // UnsupportedFlavorException. That is reported in the log, and no handler
                    // thread is started.
                    data = (String) (Toolkit.getDefaultToolkit()
                            .getSystemClipboard().getData(DataFlavor.stringFlavor));
                } catch (UnsupportedFlavorException ex) {
                    printLogAndUI("Clipboard does not contain text (" + ex.getMessage() + ")");
                    return;
                } catch (IOException ex) {
                    // Any other read failure is rethrown unchecked on the event thread.
                    throw new RuntimeException(ex);
                }
                // The anonymous thread below can only capture an effectively final variable, so
                // data is copied once.
                String finalData = data;
                // The handler runs off the event thread so the window stays responsive. Each click
                // gets its own handler and thread, outside the single-thread executor, so
                // clipboard runs do not wait for server requests or for each other.
                new Thread() {
                    public void run(){
                        OrderConnectHandler ord = new OrderConnectHandler(logger, EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings), LogFrameOrderConnect.this, prop, lang_strings);
                        ord.handleOSUrl(finalData);
                    }
                }.start();
            }
        });

        // weightx 1 on the last button takes the spare width, so the buttons stay packed to the
        // left.
        addComponentToJFrame(panel, get_clipb_b, 3, 0, 1,1,GridBagConstraints.NONE,1,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);


        /*
        configuring the UI
         */

        // button row and separator
        addGB(panel, 0,0,2,1,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),0,0);
        JSeparator sep = new JSeparator();
        addGB(sep, 0 ,1,1,1,GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,new Insets(5, 0, 5, 0),0,0);


        // panel for TP & SL settings
        JPanel take_prof_stop_loss_panel = new JPanel();
        take_prof_stop_loss_panel.setLayout(new GridBagLayout());



        /*
        Take Profit
         */
        TitledBorder tprofBorder = BorderFactory.createTitledBorder("Take Profit");

        JPanel take_profit_panel = new JPanel();
        take_profit_panel.setLayout(new GridBagLayout());
        take_profit_panel.setBorder(tprofBorder);

        JCheckBox attach_tp_order = new JCheckBox(lang_strings.getStringById("attach_tp_order"));
        // The controls on the main window are not part of the settings window; each change is
        // written to the file as soon as it happens.
        attach_tp_order.setSelected(prop.getBoolean("attach_tp_order"));
        addComponentToJFrame(take_profit_panel, attach_tp_order, 0,0,1,1,GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START,new Insets(5, 5, 0, 5),10,5);

        addComponentToJFrame(take_profit_panel, new JLabel(lang_strings.getStringById("oc_tp_order_percent")), 0,1,1,1,GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(0, 5, 0, 5),10,5);

        JTextField tp_target = new JTextField();
        tp_target.setText(prop.getString("tp_target"));
        addComponentToJFrame(take_profit_panel, tp_target, 0,2,1,1,GridBagConstraints.BOTH, 1,0, GridBagConstraints.FIRST_LINE_START,new Insets(0, 5, 5, 5),10,5);


        attach_tp_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The checkbox enables or disables the target field and then persists the flag.
                if (attach_tp_order.isSelected()) {
                    tp_target.setEnabled(true);
                }
                else {
                    tp_target.setEnabled(false);
                }

                prop.setProperty("attach_tp_order", attach_tp_order.isSelected());
                he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), logger);
            }
        });


        // Added after setText, so filling the field at start does not write to the file. From then
        // on every inserted or removed character fires a write: typing 12.5 stores 1, 12, 12. and
        // 12.5 in turn.
        tp_target.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                upd();
            }

            // The value is stored as the raw text; no number check is made here.
            public void upd() {
                prop.setProperty("tp_target", tp_target.getText());
                he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), logger);
            }
        });
        addComponentToJFrame(take_prof_stop_loss_panel, take_profit_panel, 0, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);

        /*
        Stop Loss
         */
        TitledBorder slossBorder = BorderFactory.createTitledBorder("Stop Loss");

        JPanel header_sl_panel = new JPanel();
        header_sl_panel.setBorder(slossBorder);
        header_sl_panel.setLayout(new GridBagLayout());

        JCheckBox attach_sl_order = new JCheckBox(lang_strings.getStringById("attach_sl_order"));
        attach_sl_order.setSelected(prop.getBoolean("attach_sl_order"));
        addComponentToJFrame(header_sl_panel, attach_sl_order,0,0,1,1,GridBagConstraints.BOTH,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,5);

        addComponentToJFrame(header_sl_panel, new JLabel(lang_strings.getStringById("oc_sl_tp_order_percent")), 0,1,1,1,GridBagConstraints.BOTH,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5),10,5);

        JTextField sl_target = new JTextField();
        sl_target.setText(prop.getString("sl_target"));
        addComponentToJFrame(header_sl_panel, sl_target, 0,2,1,1,GridBagConstraints.HORIZONTAL,1,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);

        // Same pattern as take profit: toggle the target field, then persist the flag at once.
        attach_sl_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (attach_sl_order.isSelected()) {
                    sl_target.setEnabled(true);
                }
                else {
                    sl_target.setEnabled(false);
                }

                prop.setProperty("attach_sl_order", attach_sl_order.isSelected());
                he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), logger);
            }
        });
        // Like the take-profit field, this writes on each keystroke and stores the text unchecked.
        sl_target.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                upd();
            }

            public void upd() {
                    prop.setProperty("sl_target", sl_target.getText());
                    he.updateProperty(propertyFilename, "sl_target", prop.getString("sl_target"), logger);
            }
        });
        addComponentToJFrame(  take_prof_stop_loss_panel, header_sl_panel, 0,1,1,1, GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),  10, 10);



        /*
            Conditions
         */

        TitledBorder condBorder = BorderFactory.createTitledBorder(lang_strings.getStringById("conditions"));
        JPanel condition_panel = new JPanel();
        condition_panel.setLayout(new GridBagLayout());
        condition_panel.setBorder(condBorder);
        JCheckBox macd_con = new JCheckBox(lang_strings.getStringById("oc_macd_cond"));
        macd_con.setSelected(prop.getBoolean("macd_con"));
        // Each condition checkbox saves its own flag on every click.
        macd_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.setProperty("macd_con", macd_con.isSelected());
                he.updateProperty(propertyFilename, "macd_con", Boolean.toString(prop.getBoolean("macd_con")), logger);
            }
        });
        addComponentToJFrame(condition_panel, macd_con,0,0,1,1,GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5),10,0);

        JCheckBox o4w_con = new JCheckBox(lang_strings.getStringById("oc_o4w_cond"));
        o4w_con.setSelected(prop.getBoolean("o4w_con"));
        o4w_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.setProperty("o4w_con", o4w_con.isSelected());
                he.updateProperty(propertyFilename, "o4w_con", Boolean.toString(prop.getBoolean("o4w_con")), logger);
            }
        });
        // weighty 1 on the last condition takes the spare height of the panel.
        addComponentToJFrame(condition_panel, o4w_con,0,1,1,1,GridBagConstraints.BOTH,1,1,GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),10,0);

        addComponentToJFrame(take_prof_stop_loss_panel, condition_panel, 0, 2,1,1,GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);

        /*
            different order types
         */

        TitledBorder orderTypeBorder = BorderFactory.createTitledBorder(lang_strings.getStringById("oc_order_types"));
        JPanel order_types_panel = new JPanel();
        order_types_panel.setLayout(new GridBagLayout());
        order_types_panel.setBorder(orderTypeBorder);
        JTabbedPane order_types_tab = new JTabbedPane();
        addComponentToJFrame(order_types_panel, order_types_tab, 0,0,1,1,GridBagConstraints.BOTH,1,1, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);
        // gridheight 3 lets the order types panel span the take profit, stop loss and conditions
        // rows.
        addComponentToJFrame(take_prof_stop_loss_panel, order_types_panel, 1,0,1,3,GridBagConstraints.BOTH,1,1, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);


        // naked
        JPanel put_call_panel = new JPanel();
        put_call_panel.setLayout(new GridBagLayout());
        order_types_tab.addTab("Put oder Call", put_call_panel);

        JRadioButton naked_radio_mkt = new JRadioButton("Stop Market Orders");
        JRadioButton naked_radio_rel = new JRadioButton("REL-Orders");
        // The ButtonGroup keeps exactly one of the two buttons selected after a click.
        ButtonGroup group_naked = new ButtonGroup();
        group_naked.add(naked_radio_mkt);
        group_naked.add(naked_radio_rel);

        addComponentToJFrame(put_call_panel, new JLabel(lang_strings.getStringById("oc_naked_desc")),0,0,1,1,GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,5);

        addComponentToJFrame(put_call_panel, naked_radio_mkt, 0,1,1,1, GridBagConstraints.BOTH, 10,0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),10,10);

        addComponentToJFrame(put_call_panel, naked_radio_rel, 0,2,1,1, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),10,10);

        addComponentToJFrame(put_call_panel, new JLabel(lang_strings.getStringById("oc_offset_amount")),0,3,1,1, GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,0,5),10,5);

        JTextField naked_rel_offset_percent = new JTextField();
        naked_rel_offset_percent.setText(prop.getString("naked_rel_offset_percent"));
        addComponentToJFrame(put_call_panel, naked_rel_offset_percent, 0,4,1,1,GridBagConstraints.NONE,0, 1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);

        // Only the exact value rel selects the REL button and enables the offset; any other value,
        // for example mkt, selects stop market and disables the offset.
        if (prop.getString("naked_order_type").equals("rel")) {
            naked_radio_mkt.setSelected(false);
            naked_radio_rel.setSelected(true);
            naked_rel_offset_percent.setEnabled(true);
        }
        else {
            naked_radio_mkt.setSelected(true);
            naked_radio_rel.setSelected(false);
            naked_rel_offset_percent.setEnabled(false);
        }

        // Both radio listeners share the same body and decide from naked_radio_mkt alone, so
        // either click leads to one of two states: mkt with the offset disabled, or rel with it
        // enabled.
        naked_radio_mkt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (naked_radio_mkt.isSelected()) {
                    naked_rel_offset_percent.setEnabled(false);
                    prop.setProperty("naked_order_type", "mkt");
                }
                else {
                    naked_rel_offset_percent.setEnabled(true);
                    prop.setProperty("naked_order_type", "rel");
                }
                he.updateProperty(propertyFilename, "naked_order_type", prop.getString("naked_order_type"), logger);
            }
        });
        naked_radio_rel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (naked_radio_mkt.isSelected()) {
                    naked_rel_offset_percent.setEnabled(false);
                    prop.setProperty("naked_order_type", "mkt");
                }
                else {
                    naked_rel_offset_percent.setEnabled(true);
                    prop.setProperty("naked_order_type", "rel");
                }
                he.updateProperty(propertyFilename, "naked_order_type", prop.getString("naked_order_type"), logger);
            }
        });
        // The offset is saved as typed on every keystroke, like the targets above.
        naked_rel_offset_percent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                upd();
            }

            public void upd() {
                prop.setProperty("naked_rel_offset_percent", naked_rel_offset_percent.getText());
                he.updateProperty(propertyFilename, "naked_rel_offset_percent", prop.getString("naked_rel_offset_percent"), logger);
            }
        });



        // spreads
        JPanel spreads_panel = new JPanel();
        spreads_panel.setLayout(new GridBagLayout());
        order_types_tab.addTab("Spreads", spreads_panel);

        JRadioButton spread_radio_mkt = new JRadioButton(lang_strings.getStringById("oc_spread_mkt"));
        JRadioButton spread_radio_rel = new JRadioButton(lang_strings.getStringById("oc_spread_rel"));
        ButtonGroup group_spread = new ButtonGroup();
        group_spread.add(spread_radio_mkt);
        group_spread.add(spread_radio_rel);

        addComponentToJFrame(spreads_panel, new JLabel(lang_strings.getStringById("oc_spread_desc")),0,0,1,1,GridBagConstraints.BOTH,1,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,5);

        addComponentToJFrame(spreads_panel, spread_radio_mkt, 0,1,1,1, GridBagConstraints.BOTH, 10,0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),10,10);

        addComponentToJFrame(spreads_panel, spread_radio_rel, 0,2,1,1, GridBagConstraints.HORIZONTAL, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),10,10);

        addComponentToJFrame(spreads_panel, new JLabel(lang_strings.getStringById("oc_offset_amount")),0,3,1,1, GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,0,5),10,5);

        JTextField spread_rel_offset_percent = new JTextField();
        spread_rel_offset_percent.setText(prop.getString("spread_rel_offset_percent"));
        addComponentToJFrame(spreads_panel, spread_rel_offset_percent, 0,4,1,1,GridBagConstraints.NONE,0, 1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);

        // Same rule as for the put or call tab: only rel selects the REL button and enables the
        // offset.
        if (prop.getString("spread_order_type").equals("rel")) {
            spread_radio_mkt.setSelected(false);
            spread_radio_rel.setSelected(true);
            spread_rel_offset_percent.setEnabled(true);
        }
        else {
            spread_radio_mkt.setSelected(true);
            spread_radio_rel.setSelected(false);
            spread_rel_offset_percent.setEnabled(false);
        }

        // As with the put or call buttons, both spread listeners test spread_radio_mkt, so the
        // saved type and the offset field state always agree.
        spread_radio_mkt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.setProperty("spread_order_type", "mkt");
                }
                else {
                    spread_rel_offset_percent.setEnabled(true);
                    prop.setProperty("spread_order_type", "rel");
                }
                he.updateProperty(propertyFilename, "spread_order_type", prop.getString("spread_order_type"), logger);
            }
        });
        spread_radio_rel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.setProperty("spread_order_type", "mkt");
                }
                else {
                    spread_rel_offset_percent.setEnabled(true);
                    prop.setProperty("spread_order_type", "rel");
                }
                he.updateProperty(propertyFilename, "spread_order_type", prop.getString("spread_order_type"), logger);
            }
        });
        // The spread offset is saved as typed on every keystroke.
        spread_rel_offset_percent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                upd();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                upd();
            }

            public void upd() {
                prop.setProperty("spread_rel_offset_percent", spread_rel_offset_percent.getText());
                he.updateProperty(propertyFilename, "spread_rel_offset_percent", prop.getString("spread_rel_offset_percent"), logger);
            }
        });




        // strategies
        JPanel kombi_panel = new JPanel();
        kombi_panel.setLayout(new GridBagLayout());
        order_types_tab.addTab(lang_strings.getStringById("oc_kombi_strats") , kombi_panel);

        // This tab and the next carry only a description label and no settings.
        addComponentToJFrame(kombi_panel, new JLabel(lang_strings.getStringById("oc_kombi_strats_desc")),0,0,1,1,GridBagConstraints.HORIZONTAL,1,1,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,5);


        // other
        JPanel other_panel = new JPanel();
        other_panel.setLayout(new GridBagLayout());
        order_types_tab.addTab(lang_strings.getStringById("oc_other") , other_panel);

        addComponentToJFrame(other_panel, new JLabel(lang_strings.getStringById("oc_other_desc")),0,0,1,1,GridBagConstraints.HORIZONTAL,1,1,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,5);



        // Row 2 of the frame, spanning both columns and placed under the separator.
        addGB(take_prof_stop_loss_panel, 0,2,2,1,GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);


        // traffic light panel
        tlPanel = new TrafficLightPanelOC(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Column 0 of row 3; VERTICAL fill stretches it to the height of the log beside it.
        addGB(tlPanel, 0,3,1,1,GridBagConstraints.VERTICAL,0,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,10,5,10),1,1);

        // textArea logging
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);

        JScrollPane panel3 = new JScrollPane(textArea);
        panel3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // keep the log scrolled to the bottom while the user is near the end
        panel3.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Jumps to the bottom when the value is within 50 pixels of the end, or at 0. Example:
            // maximum 2000, pane height 500, value 1460 gives 1510 > 1500, so it jumps; value 1400
            // gives 1450, so it stays.
            if((e.getAdjustable().getValue() + 50) > (e.getAdjustable().getMaximum() - panel3.getHeight()) || e.getAdjustable().getValue() == 0 ) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });



        // Attach a mouse click listener to the text area
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // viewToModel2D turns the clicked point into the offset of the nearest character
                // in the text.
                int offset = textArea.viewToModel2D(new Point(x, y));

                String text = textArea.getText();
                // Words are split on single whitespace characters, and each word's offset is
                // tracked as the split advances. The end offset is inclusive, so a click just
                // after the last character still counts.
                int tokenStart = 0;
                for (String str : text.split("\\s")) {
                    // Only words starting with the scheme count; any punctuation attached to the
                    // word becomes part of the URI.
                    if (str.startsWith("https://") || str.startsWith("http://")) {
                        int urlStartOffset =  tokenStart;
                        int urlEndOffset = urlStartOffset + str.length();

                        // Check if the clicked offset is within the URL range
                        if (offset >= urlStartOffset && offset <= urlEndOffset) {
                            try {
                                // The link is highlighted before the browser opens, as feedback
                                // for the click.
                                textArea.select(urlStartOffset,urlEndOffset);
                                URI uri = new URI(str);
                                Desktop.getDesktop().browse(uri);
                            } catch (Exception ex) {
                                // Failures go to standard error only, not to the log view.
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The added 1 accounts for the single whitespace character that split removed.
                    tokenStart += str.length() + 1;
                }
            }
        });

        // Weights of 1 on both axes give the log all the space left over after the traffic light.
        addGB(panel3, 1,3,1,1,GridBagConstraints.BOTH,1, 1,  GridBagConstraints.FIRST_LINE_START,new Insets(5,10,5,10),1,1);

        // validate after setVisible lays out the components once the frame is showing.
        setVisible(true);
        validate();

        setAlwaysOnTop(false);
    }



    /**
     * Disables settings, server and clipboard buttons; the help button stays enabled.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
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

    /**
     * Disables both ways of starting work, the server button and the clipboard button;
     * deactServerStartBtn below disables only the server button.
     */
    public void deactStartBtn() {
        this.start_server_b.setEnabled(false);
        this.get_clipb_b.setEnabled(false);
    }

    public void deactServerStartBtn() {
        this.start_server_b.setEnabled(false);
    }


    /**
     * Re-enables both start buttons; actStartBtnOS re-enables only the clipboard button.
     */
    public void actStartBtn() {
        this.start_server_b.setEnabled(true);
        this.get_clipb_b.setEnabled(true);
    }

    public void actStartBtnOS() {
        this.get_clipb_b.setEnabled(true);
    }


    public JTextArea getTextArea() {
        return this.textArea;
    }

    public TrafficLightPanelOC getTLPanel() {
        return tlPanel;
    }




    /*
    GUI functions
     */
    private void addGB(Component comp, int xPos, int yPos, int compWidth, int compHeight, int placement, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady){
        GridBagConstraints gridconstr = new GridBagConstraints();
        gridconstr.gridx = xPos;
        gridconstr.gridy = yPos;
        gridconstr.gridwidth = compWidth;
        gridconstr.gridheight = compHeight;
        gridconstr.fill = placement;
        gridconstr.weightx = weightx;
        gridconstr.weighty = weighty;
        gridconstr.anchor = anchor;
        gridconstr.insets = insets;
        gridconstr.ipadx = ipadx;
        gridconstr.ipady = ipady;
        add(comp, gridconstr);
    }


    /**
     * Same as addGB but adds to the given panel; despite the parameter name it takes a JPanel.
     */
    private void addComponentToJFrame(JPanel jframe, Component comp, int xPos, int yPos, int compWidth, int compHeight, int placement, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady){
        GridBagConstraints gridconstr = new GridBagConstraints();
        gridconstr.gridx = xPos;
        gridconstr.gridy = yPos;
        gridconstr.gridwidth = compWidth;
        gridconstr.gridheight = compHeight;
        gridconstr.fill = placement;
        gridconstr.weightx = weightx;
        gridconstr.weighty = weighty;
        gridconstr.anchor = anchor;
        gridconstr.insets = insets;
        gridconstr.ipadx = ipadx;
        gridconstr.ipady = ipady;
        jframe.add(comp, gridconstr);
    }




    /**
     * Logs at INFO and appends a line of the form time: message, then moves the caret to the end
     * so the view follows the newest line.
     */
    public void printLogAndUI(String str) {
        this.logger.info(str);
        this.textArea.append(this.he.nowReadable() + ": " + str + "\n");
        scrollDown();
    }

    /**
     * Putting the caret at the document length makes the text area scroll it into view, showing
     * the last line.
     */
    public void scrollDown() {
        // moves the caret to the end of the text
        this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
    }
}
