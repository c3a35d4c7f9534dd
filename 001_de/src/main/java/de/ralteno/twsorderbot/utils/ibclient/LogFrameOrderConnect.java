/*
 * Builds the main order window. It also ties its option controls to one shared Preferences node.
 * The top row holds help, settings, a start/stop toggle for a local HTTP server and a clipboard
 * button. Server requests and clipboard text both go to an OrderConnectHandler built from the same
 * preferences. Fields in the main window write to the preferences on every change, while the
 * settings window writes its fields only when it closes. The server, its executor and its handler
 * are created together on start and cleared together on stop, and a null server marks the stopped
 * state.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.sun.net.httpserver.HttpServer;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LogFrame2;
import de.ralteno.twsorderbot.utils.OrderProgressPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import java.util.prefs.Preferences;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Extends LogFrame2. The constructor fills the inherited logger, he and textArea fields, and
 * printLogAndUI comes from that parent.
 */
public class LogFrameOrderConnect extends LogFrame2 {

    /**
     * Shared preference node. The constructor reads it to seed every control, listeners write to
     * it, and each OrderConnectHandler reads client id and port from it when the handler is built.
     */
    Preferences prop;

    /**
     * Progress display built in the constructor. The stop branch resets it and clears its texts,
     * so the next server run starts blank.
     */
    OrderProgressPanel tlPanel;
    JButton settings_b;
    JButton start_server_b;
    JButton help_b;
    JButton get_clipb_b;

    CountDownLatch latch;

    LanguageStrings lang_strings;

    /**
     * Null while stopped. The start/stop button tests this field to choose its branch: the start
     * branch assigns it and the stop branch stops it and sets it back to null.
     */
    HttpServer server = null;

    /**
     * Rebuilt on every start with one worker thread, and shut down and nulled on every stop. It
     * lives exactly as long as server.
     */
    ThreadPoolExecutor threadPoolExecutor;

    /**
     * Handler for the running server. The clipboard path does not use it; that path builds its own
     * handler per click.
     */
    OrderConnectHandler mh;

    /**
     * Green marks the start state of the toggle button and red marks the running state. The stop
     * branch restores green.
     */
    Color green = Color.decode("#7ED956");
    Color red = Color.decode("#FF5757");

    /**
     * Builds every control, wires all listeners, lays out the frame and makes it visible before
     * returning.
     */
    public LogFrameOrderConnect(String title,
                                Logger logger,
                                Preferences prop,
                                Helpers helpers,
                                CountDownLatch latch,
                                String logo_png,
                                LanguageStrings lang_strings) {
        // These are stored first because the code right below already calls lang_strings.lookup
        // and prop.get while building controls.
        this.prop = prop;
        this.he = helpers;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;


        setTitle(title);
        setSize(1050, 900);
        // Closing the main window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // getResource resolves logo_png against this class's package unless the name starts with a
        // slash.
        URL icon_url = getClass().getResource(logo_png);
        setIconImage(new ImageIcon(icon_url).getImage());
        setLayout(new GridBagLayout());
        // Always-on-top is switched off again after setVisible at the end. The frame therefore
        // opens above other windows and then stacks normally.
        setAlwaysOnTop(true);

        JPanel nav = new JPanel();
        nav.setLayout(new GridBagLayout());

        help_b = new JButton(this.lang_strings.lookup("gui_help_con"));
        help_b.setFocusable(false);
        // Help sits in cell 0 of the top row. Its weighty of 1.0 with fill BOTH lets it stretch to
        // the row's height.
        addComponentToJFrame(nav, help_b, 0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new HTML pane is built on each click. Every "---" in the looked-up help text
                // becomes "=" before the pane renders it.
                JEditorPane jep = new JEditorPane("text/html", LogFrameOrderConnect.this.lang_strings.lookup("help_content").replace("---", "="));
                jep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED events, meaning clicks, act; hover enter and exit events
                        // are ignored. Every activated link opens the same fixed address, whatever
                        // its own target.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop()
                                        .browse(new URI("https://www.brokertools.example/orderconnect"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failure to open the browser is rethrown unchecked on the event
                                // thread instead of being shown in a dialog.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                jep.setEditable(false);
                // With a null parent the modal dialog is centred on screen, and this handler
                // returns only after it is dismissed.
                JOptionPane.showMessageDialog(null, jep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });


        settings_b = new JButton(this.lang_strings.lookup("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(nav, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings frame is built on each click. Its controls are local to this
                // handler, so between openings the values live only in the preferences.
                JFrame meinFrame = new JFrame(LogFrameOrderConnect.this.lang_strings.lookup("gui_settings"));
                meinFrame.setSize(700, 700);
                meinFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                meinFrame.setLocationRelativeTo(null);
                meinFrame.setAlwaysOnTop(true);
                meinFrame.setLayout(new GridLayout(1, 1));

                // Help, settings, start and clipboard are all disabled here. Only this frame's
                // closing handler re-enables them, so only one settings frame can exist at a time.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JPanel grid = new JPanel();
                grid.setLayout(new GridBagLayout());
                meinFrame.add(grid);

                JTabbedPane tabbedPane = new JTabbedPane();
                addComponentToJFrame(grid, tabbedPane, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 0, 0, 0), 0, 0);


                JPanel techPanel = new JPanel();
                techPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameOrderConnect.this.lang_strings.lookup("technical"), techPanel);

                // tech

                JTextField account_id = new JTextField(LogFrameOrderConnect.this.prop.get("account_id", ""));
                // Each field starts from its saved preference or a default. With nothing saved,
                // the account id is empty, the port is 7497 and the client id is 21.
                addComponentToJFrame(techPanel, new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("acc_id")),
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, account_id,
                        0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                // Port and client id are stored as text. When a handler is built,
                // Preferences.getInt turns text that is not an integer, such as "74a7", into the
                // default 0.
                JTextField port = new JTextField(LogFrameOrderConnect.this.prop.get("port", "7497"));
                addComponentToJFrame(techPanel, new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("port")),
                        0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, port,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                JTextField client_id = new JTextField(LogFrameOrderConnect.this.prop.get("client_id", "21"));
                addComponentToJFrame(techPanel, new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("client_id")),
                        0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, client_id,
                        0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // general
                JPanel globalPanel = new JPanel();
                globalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameOrderConnect.this.lang_strings.lookup("general"), globalPanel);

                // The disclaimer checkbox starts unticked when no value is saved. The closing
                // handler stores its state under accept_legal_disclaimer.
                JCheckBox accept_legal_disclaimer = new JCheckBox(LogFrameOrderConnect.this.lang_strings.lookup("acc_disc"));
                accept_legal_disclaimer.setSelected(LogFrameOrderConnect.this.prop.getBoolean("accept_legal_disclaimer", false));
                addComponentToJFrame(globalPanel, new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("disc_text_html")),
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(globalPanel, accept_legal_disclaimer,
                        0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // The license key is shown masked. The client property turns on cut and copy,
                // which a password field otherwise refuses.
                JPasswordField license_key =  new JPasswordField("");
                license_key.setText(LogFrameOrderConnect.this.prop.get("license_key", ""));
                license_key.putClientProperty( "JPasswordField.cutCopyAllowed", Boolean.TRUE);
                addComponentToJFrame(globalPanel, new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("license_key")),
                        0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(globalPanel, license_key,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // trade config

                JPanel tradeCRPanel = new JPanel();
                tradeCRPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameOrderConnect.this.lang_strings.lookup("trade_conf"), tradeCRPanel);

                // This checkbox is stored under the key auto_transmit, not under its label's key,
                // and it defaults to unticked.
                JCheckBox transmit_order = new JCheckBox(LogFrameOrderConnect.this.lang_strings.lookup("transmit_order"));
                transmit_order.setSelected(LogFrameOrderConnect.this.prop.getBoolean("auto_transmit",false));
                addComponentToJFrame(tradeCRPanel, transmit_order,
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(tradeCRPanel,  new JLabel(LogFrameOrderConnect.this.lang_strings.lookup("desc_transmi_order")),
                        0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox tp_o_rth = new JCheckBox(LogFrameOrderConnect.this.lang_strings.lookup("tp_order_outside_rth"));
                // Both outside-hours checkboxes default to ticked. Their keys end in "rht", and
                // the closing handler writes those same keys, so saved values load back on the
                // next opening.
                tp_o_rth.setSelected(LogFrameOrderConnect.this.prop.getBoolean("tp_order_outside_rht",true));
                addComponentToJFrame(tradeCRPanel, tp_o_rth,
                        0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

                JCheckBox sl_o_rth = new JCheckBox(LogFrameOrderConnect.this.lang_strings.lookup("sl_order_outside_rth"));
                sl_o_rth.setSelected(LogFrameOrderConnect.this.prop.getBoolean("sl_order_outside_rht",true));
                addComponentToJFrame(tradeCRPanel, sl_o_rth,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


                // comfort features
                JPanel featPanel = new JPanel();
                featPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameOrderConnect.this.lang_strings.lookup("comf_features"), featPanel);

                JCheckBox send_telegram_notification  = new JCheckBox(LogFrameOrderConnect.this.lang_strings.lookup("telegram_notifications"));
                send_telegram_notification.setSelected(LogFrameOrderConnect.this.prop.getBoolean("send_telegram_notification",false));
                addComponentToJFrame(featPanel, send_telegram_notification,
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(LogFrameOrderConnect.this.prop.get("telegram_chat_id", ""));
                // On opening, the chat id field's enabled state follows the saved checkbox value.
                // After that, the listener below follows the live checkbox, even before anything
                // is saved.
                telegram_chat_id.setEnabled(LogFrameOrderConnect.this.prop.getBoolean("send_telegram_notification",false));
                addComponentToJFrame(featPanel, new JLabel("Telegram Chat ID"),
                        0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, telegram_chat_id,
                        0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected())
                            telegram_chat_id.setEnabled(true);
                        else
                            telegram_chat_id.setEnabled(false);
                    }
                });


                // test telegram
                JButton tele_test = new JButton("Test Telegram");
                addComponentToJFrame(featPanel, tele_test,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                tele_test.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The new notifier instance is not kept. The static sendMessage call runs
                        // on the event thread and uses the chat id currently typed, saved or not.
                        new TelegramNotifier();
                        StringBuilder msg = new StringBuilder();
                        msg.append("Hello Telegram Chat");
                        TelegramNotifier.sendMessage(telegram_chat_id.getText(), msg.toString() , LogFrameOrderConnect.this.logger);
                    }
                });


                // close
                JButton save_close_settings = new JButton(LogFrameOrderConnect.this.lang_strings.lookup("save_and_close"));
                save_close_settings.setBackground(Color.decode("#7ED956"));
                save_close_settings.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        LogFrameOrderConnect.this.logger.info("save and close settings");
                        // Dispatching WINDOW_CLOSING sends the save button through the same
                        // closing handler as the window's own close control, so both routes save.
                        // DISPOSE_ON_CLOSE then removes the frame.
                        meinFrame.dispatchEvent(new WindowEvent(meinFrame, WindowEvent.WINDOW_CLOSING));
                    }
                });
                addComponentToJFrame(grid, save_close_settings,
                        0, 1, 1, 1, GridBagConstraints.NONE, 0.0, 1.0, GridBagConstraints.NORTH, new Insets(0, 0, 0, 0), 0, 0);

                meinFrame.setVisible(true);
                meinFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // alle einstellungen speichern
                        LogFrameOrderConnect.this.prop.put("account_id", account_id.getText());
                        LogFrameOrderConnect.this.prop.put("port", port.getText());
                        LogFrameOrderConnect.this.prop.put("client_id", client_id.getText());
                        LogFrameOrderConnect.this.prop.putBoolean("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        // The password is read as a char array and converted to a String for
                        // storage.
                        LogFrameOrderConnect.this.prop.put("license_key", String.valueOf(license_key.getPassword()));
                        LogFrameOrderConnect.this.prop.putBoolean("send_telegram_notification", send_telegram_notification.isSelected());
                        LogFrameOrderConnect.this.prop.put("telegram_chat_id", telegram_chat_id.getText());
                        LogFrameOrderConnect.this.prop.putBoolean("auto_transmit", transmit_order.isSelected());
                        LogFrameOrderConnect.this.prop.putBoolean("tp_order_outside_rht", tp_o_rth.isSelected());
                        LogFrameOrderConnect.this.prop.putBoolean("sl_order_outside_rht", sl_o_rth.isSelected());
                        // reaktiviere Hilfe, Settings und ggf. Start
                        actHelpBtn();
                        actSettingsBtn();
                        // Start and clipboard come back only when license_valid is already true.
                        // This window never writes that key, so it has to be set somewhere else.
                        if (LogFrameOrderConnect.this.prop.getBoolean("license_valid", false)) {
                            actStartBtn();
                        }
                    }
                });
                // The frame opens on index 2, the trade configuration tab. The tab order is
                // technical 0, general 1, trade configuration 2, comfort 3.
                tabbedPane.setSelectedIndex(2);
            }
        });


        start_server_b = new JButton(this.lang_strings.lookup("oc_start_browser_plugin_server"));
        // Unlike the other top-row buttons, this one can take focus.
        start_server_b.setFocusable(true);
        start_server_b.setBackground(green);
        addComponentToJFrame(nav, start_server_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_server_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // A null server means stopped, so the click starts a server. Otherwise the else
                // branch stops the running one.
                if (server == null) {
                    try {
                        // The server binds only to the loopback address on port 8777, so only
                        // clients on this machine can connect. A backlog of 0 uses the system
                        // default.
                        server = HttpServer.create(new InetSocketAddress( InetAddress.getLoopbackAddress(), 8777 ), 0);
                    } catch (Exception ex){
                        // If binding fails, for example because port 8777 is taken, the assignment
                        // never happens. server stays null, so the next click simply tries again.
                        String m = ex.getMessage();
                        LogFrameOrderConnect.this.logger.info(m);
                        LogFrameOrderConnect.this.logger.fine(ExceptionUtils.getStackTrace(ex));
                        printLogAndUI(LogFrameOrderConnect.this.lang_strings.lookup("oc_server_start_error")+" ("+m+")");
                        // A temporary always-on-top frame parents the error dialog so it shows
                        // above other windows. The frame is disposed once the modal dialog
                        // returns.
                        JFrame f = new JFrame();
                        f.setAlwaysOnTop(true);
                        JOptionPane.showMessageDialog(f, LogFrameOrderConnect.this.lang_strings.lookup("oc_server_start_error")+" ("+m+")",
                                "Error", JOptionPane.ERROR_MESSAGE);
                        f.dispose();
                        return;
                    }

                    logger.info("server started");

                    // One thread and a SynchronousQueue: exactly one request is handled at a time
                    // and nothing is queued. A request arriving while another is in progress goes
                    // to the rejection handler, which logs, prints the busy message and rejects it
                    // so the server closes that connection.
                    threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            (runnable, executor) -> {
                                logger.info("in reject");
                                printLogAndUI(LogFrameOrderConnect.this.lang_strings.lookup("oc_app_wip"));
                                throw new RejectedExecutionException();
                            });

                    // Client id and port are read from the preferences now, with 0 as the default.
                    // Changes made later in settings take effect only after the server is stopped
                    // and started again.
                    mh = new OrderConnectHandler(logger, EWrapperImpl.getInstance(LogFrameOrderConnect.this.prop.getInt("client_id",0),
                            LogFrameOrderConnect.this.prop.getInt("port",0), logger, lang_strings), LogFrameOrderConnect.this, prop, lang_strings);
                    // The root context "/" matches every request path, so this single handler
                    // receives all requests.
                    server.createContext("/", mh);
                    // The executor has to be set before start, and the server then runs each
                    // exchange on this single-thread pool.
                    server.setExecutor(threadPoolExecutor);

                    server.start();

                    // UI anpassungen
                    printLogAndUI(LogFrameOrderConnect.this.lang_strings.lookup("oc_server_started"));
                    start_server_b.setText(LogFrameOrderConnect.this.lang_strings.lookup("oc_stop_browser_plugin_server"));
                    start_server_b.setBackground(red);
                    get_clipb_b.setEnabled(false);


                } else {

                    // stop(0) closes the listener without waiting for open exchanges. shutdownNow
                    // then interrupts any handler still running on the pool thread.
                    server.stop(0);

                    threadPoolExecutor.shutdownNow();
                    threadPoolExecutor = null;

                    // Clearing server sends the next click back to the start branch. Clearing mh
                    // drops the handler together with its server.
                    server = null;
                    mh = null;

                    // UI update
                    start_server_b.setText(LogFrameOrderConnect.this.lang_strings.lookup("oc_start_browser_plugin_server"));
                    start_server_b.setFocusable(true);
                    start_server_b.setBackground(green);
                    // The progress display is reset and emptied so the next run starts blank.
                    getTLPanel().resetAll();
                    getTLPanel().clearAllTexts();
                    printLogAndUI(LogFrameOrderConnect.this.lang_strings.lookup("oc_server_stopped"));
                    // The clipboard route becomes available again once the server is down.
                    get_clipb_b.setEnabled(true);
                }



            }
        });


        // read URL from clipboard

        get_clipb_b = new JButton(this.lang_strings.lookup("oc_url_from_keyboard"));
        get_clipb_b.setFocusable(false);
        this.get_clipb_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Each click reads the current clipboard text and hands it to a freshly built
                // handler on a background thread.
                logger.info("get url from clipboard");

                // The button is disabled before the read. This handler re-enables it only when the
                // read fails, not after the background work finishes.
                get_clipb_b.setEnabled(false);
                String cb = null;
                try {
                    // Reads the clipboard as text on the event thread. Non-text content or an I/O
                    // error re-enables the button and is rethrown unchecked.
                    cb = (String) Toolkit.getDefaultToolkit()
                            .getSystemClipboard().getData(DataFlavor.stringFlavor);
                } catch (UnsupportedFlavorException ex) {
                    get_clipb_b.setEnabled(true);
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    get_clipb_b.setEnabled(true);
                    throw new RuntimeException(ex);
                }
                // The lambda-free anonymous thread needs an effectively final copy of the
                // clipboard text.
                String finalCb = cb;
                // Handling runs off the event thread so the window stays responsive. The handler
                // is built inside the thread, so it reads client id and port as they are saved at
                // that moment.
                new Thread() {
                    @Override
                    public void run() {
                        OrderConnectHandler oh = new OrderConnectHandler(logger, EWrapperImpl.getInstance(LogFrameOrderConnect.this.prop.getInt("client_id",0),
                                LogFrameOrderConnect.this.prop.getInt("port",0), logger, lang_strings),
                                LogFrameOrderConnect.this,
                                prop,
                                lang_strings);
                        oh.handleOSUrl(finalCb);
                    }
                }.start();
            }
        });

        // The last top-row cell has weightx 1.0, so it absorbs the spare width and keeps the four
        // buttons packed to the left.
        addComponentToJFrame(nav, get_clipb_b, 3, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // In the frame grid, the top row spans two columns at row 0 and the separator sits at row
        // 1.
        addGB(nav, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);


        // -----------------------------------------------------------------------------------------------------
        // Panels
        // -----------------------------------------------------------------------------------------------------

        JPanel wrapper = new JPanel();
        // The left column of this panel stacks take-profit, stop-loss and conditions in rows 0 to
        // 2. The order-types panel sits in column 1, spans all three rows and takes the spare
        // space.
        wrapper.setLayout(new GridBagLayout());
        JPanel profitPanel;
        JPanel stopLossPanel;
        JPanel alternatePanel;
        JPanel orderTypePanel;
        JTabbedPane orderTypeTabs;

        // -----------------------------------------------------------------------------------------------------
        // Profit Panel
        // -----------------------------------------------------------------------------------------------------

        TitledBorder profitBorder;
        profitBorder = BorderFactory.createTitledBorder("Take Profit");

        profitPanel = new JPanel();
        profitPanel.setLayout(new GridBagLayout());
        profitPanel.setBorder(profitBorder);



        JCheckBox attach_tp_order = new JCheckBox(this.lang_strings.lookup("attach_tp_order"));
        // Main-window controls write their preference immediately, unlike the settings frame,
        // which saves only on close.
        attach_tp_order.setSelected(this.prop.getBoolean("attach_tp_order", true));
        addComponentToJFrame(profitPanel, attach_tp_order,
                0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                10, 5);

        addComponentToJFrame(profitPanel, new JLabel(this.lang_strings.lookup("oc_tp_order_percent")),
                0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5),
                10, 5);
        JTextField tp_target = new JTextField();
        // With nothing saved, the take-profit percentage starts at 50.
        tp_target.setText(this.prop.get("tp_target", "50"));
        addComponentToJFrame(profitPanel, tp_target,
                0, 2, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                10, 5);
        // The checkbox toggles whether the percentage field can be edited and stores its own state
        // at once.
        attach_tp_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (attach_tp_order.isSelected()) {
                    tp_target.setEnabled(true);
                } else {
                    tp_target.setEnabled(false);
                }
                prop.putBoolean("attach_tp_order", attach_tp_order.isSelected());
            }
        });
        // Every insert, removal or attribute change stores the full current text, so the
        // preference follows each keystroke. Clearing the field stores an empty string.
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

            public void upd() {
                // The raw text is stored unchecked, so non-numeric input such as "5x" is saved as
                // typed.
                LogFrameOrderConnect.this.prop.put("tp_target", tp_target.getText());
            }
        });

        addComponentToJFrame(wrapper, profitPanel,
                0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // -----------------------------------------------------------------------------------------------------
        // Stop Loss Panel
        // -----------------------------------------------------------------------------------------------------
        TitledBorder stopLossBorder;
        stopLossBorder = BorderFactory.createTitledBorder("Stop Loss");
        stopLossPanel = new JPanel();
        stopLossPanel.setBorder(stopLossBorder);
        stopLossPanel.setLayout(new GridBagLayout());

        JCheckBox attach_sl_order = new JCheckBox(this.lang_strings.lookup("attach_sl_order"));
        attach_sl_order.setSelected(this.prop.getBoolean("attach_sl_order", true));
        addComponentToJFrame(stopLossPanel, attach_sl_order,
                0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                10, 5);

        addComponentToJFrame(stopLossPanel, new JLabel(this.lang_strings.lookup("oc_sl_tp_order_percent")),
                0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5),
                10, 5);
        JTextField sl_target = new JTextField();
        // With nothing saved, the stop-loss percentage starts at 200.
        sl_target.setText(this.prop.get("sl_target", "200"));
        addComponentToJFrame(stopLossPanel, sl_target,
                0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                10, 5);
        // Same pattern as take profit: the field's enabled state follows the checkbox, and the
        // choice is stored immediately.
        attach_sl_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (attach_sl_order.isSelected()) {
                    sl_target.setEnabled(true);
                } else {
                    sl_target.setEnabled(false);
                }
                prop.putBoolean("attach_sl_order", attach_sl_order.isSelected());
            }
        });
        // Each edit stores the current stop-loss text, including empty or non-numeric input.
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
                LogFrameOrderConnect.this.prop.put("sl_target", sl_target.getText());
            }
        });

        addComponentToJFrame(wrapper, stopLossPanel,
                0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // -----------------------------------------------------------------------------------------------------
        // Conditions Panel
        // -----------------------------------------------------------------------------------------------------

        TitledBorder conditionsBorder;
        conditionsBorder = BorderFactory.createTitledBorder(this.lang_strings.lookup("conditions"));
        alternatePanel = new JPanel();
        alternatePanel.setLayout(new GridBagLayout());
        alternatePanel.setBorder(conditionsBorder);

        JCheckBox macd_con = new JCheckBox(this.lang_strings.lookup("oc_macd_cond"));
        // Both condition checkboxes default to unticked and store their state on every click.
        macd_con.setSelected(this.prop.getBoolean("macd_con", false));
        macd_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.putBoolean("macd_con", macd_con.isSelected());
            }
        });
        addComponentToJFrame(alternatePanel, macd_con,
                0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5),
                10, 0);

        JCheckBox o4w_con = new JCheckBox(this.lang_strings.lookup("oc_o4w_cond"));
        o4w_con.setSelected(this.prop.getBoolean("o4w_con", false));
        o4w_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.putBoolean("o4w_con", o4w_con.isSelected());
            }
        });
        // The last row has weighty 1.0, so the spare height collects below it and the checkboxes
        // stay at the top.
        addComponentToJFrame(alternatePanel, o4w_con,
                0, 1, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                10, 0);

        addComponentToJFrame(wrapper, alternatePanel,
                0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // -----------------------------------------------------------------------------------------------------
        // Order Types Panel
        // -----------------------------------------------------------------------------------------------------
        orderTypeTabs = new JTabbedPane();
        TitledBorder orderTypeBorder;
        orderTypeBorder = BorderFactory.createTitledBorder(this.lang_strings.lookup("oc_order_types"));
        orderTypePanel = new JPanel();
        orderTypePanel.setLayout(new GridBagLayout());
        orderTypePanel.setBorder(orderTypeBorder);

        addComponentToJFrame(orderTypePanel, orderTypeTabs,
                0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);

        // Column 1 with gridheight 3 makes the order-types panel as tall as the three panels on
        // the left.
        addComponentToJFrame(wrapper, orderTypePanel,
                1, 0, 1, 3, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 10);


        // -----------------------------------------------------------------------------------------------------
        // Naked Put Call Panel
        // -----------------------------------------------------------------------------------------------------

            JPanel pc_panel = new JPanel();
            pc_panel.setLayout(new GridBagLayout());

            orderTypeTabs.addTab("Put oder Call", pc_panel);

            JRadioButton naked_radio_mkt = new JRadioButton("Stop Market Orders");
            JRadioButton naked_radio_rel = new JRadioButton("REL-Orders");

            // The ButtonGroup makes the two choices mutually exclusive, and the code below selects
            // one of them from the start.
            ButtonGroup bg = new ButtonGroup();
            bg.add((naked_radio_mkt));
            bg.add(naked_radio_rel);

            addComponentToJFrame(pc_panel, new JLabel(this.lang_strings.lookup("oc_naked_desc")),
                    0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                    10, 5);
            addComponentToJFrame(pc_panel, naked_radio_mkt,
                    0, 1, 1, 1, GridBagConstraints.BOTH, 10.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                    10, 10);
            addComponentToJFrame(pc_panel, naked_radio_rel,
                    0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                    10, 10);

            addComponentToJFrame(pc_panel, new JLabel(this.lang_strings.lookup("oc_offset_amount")),
                    0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                    GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5),
                    10, 5);
            JTextField naked_rel_offset_percent = new JTextField();
            naked_rel_offset_percent.setText(this.prop.get("naked_rel_offset_percent", "75"));
            addComponentToJFrame(pc_panel, naked_rel_offset_percent,
                    0, 4, 1, 1, GridBagConstraints.NONE, 0.0, 1.0,
                    GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                    10, 5);

            // Only the stored value "rel", or no stored value, selects REL. Any other value, such
            // as "lmt", selects market and rewrites the preference to "mkt". The stored key thus
            // always holds one of the two values after construction.
            if (this.prop.get("naked_order_type", "rel").equals("rel")) {
                naked_radio_mkt.setSelected(false);
                naked_radio_rel.setSelected(true);
                naked_rel_offset_percent.setEnabled(true);
                prop.put("naked_order_type", "rel");
            } else {
                naked_radio_mkt.setSelected(true);
                naked_radio_rel.setSelected(false);
                naked_rel_offset_percent.setEnabled(false);
                prop.put("naked_order_type", "mkt");
            }

            // Both listeners run the same check on the market button. Whichever button is clicked,
            // the stored type and the offset field's enabled state match the group's selection.
            naked_radio_mkt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (naked_radio_mkt.isSelected()) {
                        naked_rel_offset_percent.setEnabled(false);
                        prop.put("naked_order_type", "mkt");
                    } else {
                        naked_rel_offset_percent.setEnabled(true);
                        prop.put("naked_order_type", "rel");
                    }
                }
            });

            naked_radio_rel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (naked_radio_mkt.isSelected()) {
                        naked_rel_offset_percent.setEnabled(false);
                        prop.put("naked_order_type", "mkt");
                    } else {
                        naked_rel_offset_percent.setEnabled(true);
                        prop.put("naked_order_type", "rel");
                    }
                }
            });

        // The offset is stored as raw text on every change, even while the field is disabled by
        // the market choice.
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
                LogFrameOrderConnect.this.prop.put("naked_rel_offset_percent", naked_rel_offset_percent.getText());
            }
        });


// -----------------------------------------------------------------------------------------------------
        // Spread Panel
        // -----------------------------------------------------------------------------------------------------

        JPanel spread_panel = new JPanel();
        spread_panel.setLayout(new GridBagLayout());

        // The spreads tab follows the same rules as the put/call tab, using its own spread_* keys
        // with the same defaults, REL and 75.
        orderTypeTabs.addTab("Spreads", spread_panel);

        JRadioButton spread_radio_mkt = new JRadioButton(this.lang_strings.lookup("oc_spread_mkt"));
        JRadioButton spread_radio_rel = new JRadioButton(this.lang_strings.lookup("oc_spread_rel"));

        ButtonGroup spread_btng = new ButtonGroup();
        spread_btng.add((spread_radio_mkt));
        spread_btng.add(spread_radio_rel);

        addComponentToJFrame(spread_panel, new JLabel(this.lang_strings.lookup("oc_spread_desc")),
                0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 5);
        addComponentToJFrame(spread_panel, spread_radio_mkt,
                0, 1, 1, 1, GridBagConstraints.BOTH, 10.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5),
                10, 10);
        addComponentToJFrame(spread_panel, spread_radio_rel,
                0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                10, 10);

        addComponentToJFrame(spread_panel, new JLabel(this.lang_strings.lookup("oc_offset_amount")),
                0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5),
                10, 5);
        JTextField spread_rel_offset_percent = new JTextField();
        spread_rel_offset_percent.setText(this.prop.get("spread_rel_offset_percent", "75"));
        addComponentToJFrame(spread_panel, spread_rel_offset_percent,
                0, 4, 1, 1, GridBagConstraints.NONE, 0.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5),
                10, 5);

        // As above, any stored value other than "rel" selects market and is rewritten as "mkt". A
        // missing value selects REL.
        if (this.prop.get("spread_order_type", "rel").equals("rel")) {
            spread_radio_mkt.setSelected(false);
            spread_radio_rel.setSelected(true);
            spread_rel_offset_percent.setEnabled(true);
            prop.put("spread_order_type", "rel");
        } else {
            spread_radio_mkt.setSelected(true);
            spread_radio_rel.setSelected(false);
            spread_rel_offset_percent.setEnabled(false);
            prop.put("spread_order_type", "mkt");
        }

        spread_radio_mkt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.put("spread_order_type", "mkt");
                } else {
                    spread_rel_offset_percent.setEnabled(true);
                    prop.put("spread_order_type", "rel");
                }
            }
        });

        spread_radio_rel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.put("spread_order_type", "mkt");
                } else {
                    spread_rel_offset_percent.setEnabled(true);
                    prop.put("spread_order_type", "rel");
                }
            }
        });

        // Each edit stores the current spread offset text, with no check that it is a number.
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
                LogFrameOrderConnect.this.prop.put("spread_rel_offset_percent", spread_rel_offset_percent.getText());
            }
        });

        // -----------------------------------------------------------------------------------------------------
        // Combination Strategies Panel
        // -----------------------------------------------------------------------------------------------------

        JPanel kstrats_panel = new JPanel();
        kstrats_panel.setLayout(new GridBagLayout());

        // The combination strategies tab holds only a description label and has no settings.
        orderTypeTabs.addTab(this.lang_strings.lookup("oc_kombi_strats"), kstrats_panel);

        JLabel kstrats_desc = new JLabel(this.lang_strings.lookup("oc_kombi_strats_desc"));
        addComponentToJFrame(kstrats_panel, kstrats_desc,
                0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 5);

        // -----------------------------------------------------------------------------------------------------
        // Other Panel
        // -----------------------------------------------------------------------------------------------------

        JPanel other_panel = new JPanel();
        other_panel.setLayout(new GridBagLayout());

        // The other tab holds only a description label as well.
        orderTypeTabs.addTab(this.lang_strings.lookup("oc_other"), other_panel);

        JLabel other_desc = new JLabel(this.lang_strings.lookup("oc_other_desc"));
        addComponentToJFrame(other_panel, other_desc,
                0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
                10, 5);

        // The options panel sits at row 2 across both columns with zero weight. Extra window
        // height therefore goes to the row below.
        addGB(wrapper, 0, 2, 2, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Progress Panel
        tlPanel = new OrderProgressPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // The progress panel takes column 0 of row 3 and fills vertically. The log takes column 1
        // beside it.
        addGB(tlPanel, 0, 3, 1, 1, GridBagConstraints.VERTICAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);


        // This assigns the inherited textArea field, which getTextArea returns. With line wrapping
        // on, long lines wrap, so the horizontal scrollbar is never needed.
        this.textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // open clicked links in the browser
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The click point is mapped to a character offset, and the text is walked word by
                // word while keeping each word's start offset.
                int mouseX = e.getX();
                int mouseY = e.getY();

                int textPosition = textArea.viewToModel2D(new Point(mouseX, mouseY));
                String textContent = textArea.getText();
                // Splitting on a single whitespace character keeps offsets aligned. A run of
                // spaces yields empty words, and each empty word still adds 1.
                String[] words = textContent.split("\\s");

                int wordStart = 0;
                for (String word : words) {
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int start = wordStart;
                        int end = start + word.length();
                        if (textPosition >= start && textPosition <= end) {
                            try {
                                // The URL is highlighted first, then opened in the default
                                // browser.
                                textArea.select(start, end);
                                String fullUrl = word;
                                Desktop.getDesktop().browse(new java.net.URI(fullUrl));
                            } catch (Exception ex) {
                                // Failures, such as a malformed URI, are only printed to standard
                                // error.
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Adding 1 accounts for the single separator character that split removed
                    // after each word.
                    wordStart += word.length() + 1;
                }
            }
        });


        // Log Panel
        addGB(scrollPane, 1, 3, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);


        // End
        setVisible(true);
        // validate lays out the now-visible frame before always-on-top is switched off.
        this.validate();
        setAlwaysOnTop(false);
    }

    /**
     * Disables settings plus both the server and clipboard buttons. Help stays enabled.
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
     * Disables both input routes. deactServerStartBtn disables only the server toggle, and
     * actStartBtnOS enables only the clipboard button.
     */
    public void deactStartBtn() {
        this.start_server_b.setEnabled(false);
        this.get_clipb_b.setEnabled(false);
    }

    public void deactServerStartBtn() {
        this.start_server_b.setEnabled(false);
    }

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

    /**
     * Returns the progress panel created in the constructor.
     */
    public OrderProgressPanel getTLPanel(){
        return this.tlPanel;
    }

    /**
     * Adds a component straight to the frame, with constraints built fresh on each call so no
     * setting carries over between calls.
     */
    private void addGB(Component component,
                       int gridx,
                       int gridy,
                       int gridwidth,
                       int gridheight,
                       int fill,
                       double weightx,
                       double weighty,
                       int anchor,
                       Insets insets,
                       int ipadx,
                       int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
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
     * Same as addGB, but it adds the component to the given panel instead of the frame.
     */
    private void addComponentToJFrame(JPanel panel,
                                      Component component,
                                      int gridx,
                                      int gridy,
                                      int gridwidth,
                                      int gridheight,
                                      int fill,
                                      double weightx,
                                      double weighty,
                                      int anchor,
                                      Insets insets,
                                      int ipadx,
                                      int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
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


}
