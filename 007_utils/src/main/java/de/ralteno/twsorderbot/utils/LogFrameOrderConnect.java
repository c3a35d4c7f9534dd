/*
 * Builds and runs the main window of an order tool: a row of buttons, a block of order settings, a
 * status panel and a timestamped log area. Almost every control writes its value into the shared
 * PropertiesConfiguration prop as soon as it changes. It then writes that single key to the file
 * named by propertyFilename through Helpers.updateProperty, so memory and file are updated one key
 * at a time. The start button opens a local HTTP server whose OrderConnectHandler is given this
 * frame, and the clipboard button feeds the copied text to a fresh handler on a background thread.
 * The settings window disables the main buttons while it is open and, on close, saves its fields
 * and re-enables them; the start buttons come back only when license_valid is true.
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
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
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
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Window class whose whole layout and wiring happen in the constructor; the public act/deact
 * methods and the two getters let any code holding the frame toggle its buttons and reach the log
 * area and status panel.
 */
public class LogFrameOrderConnect extends JFrame {

    /**
     * Configuration shared by every listener below; each listener pairs a setProperty with an
     * updateProperty call for the same key, so a new control should do both to keep prop and the
     * file alike.
     */
    PropertiesConfiguration prop;

    /**
     * Read-only log view, appended to by the start button listener and by printLogAndUI, and
     * handed out by getTextArea.
     */
    JTextArea textArea;

    /**
     * Status panel built near the end of the constructor and returned by getTLPanel.
     */
    TrafficLightPanelOC tlPanel;

    /**
     * Helper used both to write single keys into the property file and to supply the readable
     * timestamp that starts each log line.
     */
    Helpers he;

    /**
     * Path handed to every updateProperty call, so all persisted keys land in this one file.
     */
    String propertyFilename;

    JButton settings_b;

    /**
     * Private, so other classes change its state only through the act/deact methods below.
     */
    private JButton start_server_b;

    JButton help_b;
    /**
     * Clipboard button; deactStartBtn and actStartBtn switch it together with the server button,
     * while deactServerStartBtn leaves it enabled.
     */
    JButton get_clipb_b;

    CountDownLatch latch;

    /**
     * Source of nearly all user-facing text, looked up by string id; a few labels below are
     * literal strings instead.
     */
    LanguageLoader lang_strings;

    public LogFrameOrderConnect(String guiTitle,
                                Logger logger,
                                PropertiesConfiguration prop,
                                Helpers he,
                                CountDownLatch latch,
                                String propertyFilename,
                                String resource_icon,
                                LanguageLoader lang_strings) {

        // The logger parameter is captured by the listeners created here and is used long after
        // the constructor returns.
        super(guiTitle);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        // EXIT_ON_CLOSE ends the JVM when this main window is closed, and a null location target
        // centres the window on the screen.
        setSize(1000, 1000);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // Class.getResource resolves resource_icon relative to this class's package unless the
        // path starts with a slash.
        URL iconURL = getClass().getResource(resource_icon);

        ImageIcon icon = new ImageIcon(iconURL);

        this.setIconImage(icon.getImage());

        this.setLayout(new GridBagLayout());
        // Always-on-top is held only while the window is built and shown, then cleared at the end
        // of the constructor, so the window opens in front without staying pinned there.
        this.setAlwaysOnTop(true);

        // Button row with its own GridBagLayout; it is placed as row 0 of the frame further down.
        JPanel button_panel = new JPanel();
        button_panel.setLayout(new GridBagLayout());

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        // Not focusable, so clicking the button does not take keyboard focus away from a text
        // field.
        help_b.setFocusable(false);
        addComponentToJFrame(button_panel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each "---" in the help text is turned into "=" before rendering, so "a---b"
                // shows as "a=b".
                String htmlContent = lang_strings.getStringById("help_content");
                htmlContent = htmlContent.replace("---","=");
                JEditorPane editorPane = new JEditorPane("text/html", htmlContent);
                // Every activated link opens the same fixed address, whatever target the clicked
                // link carries; an IO or URI error is rethrown unchecked on the event thread.
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                URI uri = new URI("https://www.vendor.example/orderconnect");
                                Desktop.getDesktop().browse(uri);
                            } catch (IOException | URISyntaxException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);

                // The message dialog is modal, so this listener returns only after the help is
                // dismissed.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(button_panel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JFrame settings = new JFrame(lang_strings.getStringById("gui_settings"));
                // DISPOSE_ON_CLOSE releases only this settings window, unlike the main frame,
                // which exits the program.
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings.setSize(700, 700);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);

                // While settings are open, the help, settings, server and clipboard buttons are
                // off, so a second settings window cannot be opened and no server starts while
                // values are being edited.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane settings_tp = new JTabbedPane();

                settings.add(settings_tp);

                JPanel technical_panel = new JPanel();

                technical_panel.setLayout(new GridBagLayout());
                settings_tp.addTab(lang_strings.getStringById("technical"), technical_panel);

                // Every field is filled from prop each time the window opens, so it shows whatever
                // was saved at the last close.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row takes the spare height and keeps the rows above packed
                // at the top of the tab.
                addComponentToJFrame(technical_panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel generic_panel = new JPanel();
                generic_panel.setLayout(new GridBagLayout());
                settings_tp.addTab(lang_strings.getStringById("general"), generic_panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // Read with the single-argument getBoolean, which has no default value, unlike
                // license_valid further down.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(generic_panel, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generic_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPasswordField license_key = new JPasswordField("");

                // The stored key is set after construction and read back at close through
                // getPassword, turned into a String.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(generic_panel, new JLabel(lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(generic_panel, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel trading_panel = new JPanel();
                trading_panel.setLayout(new GridBagLayout());
                settings_tp.addTab(lang_strings.getStringById("trade_conf"), trading_panel);

                JCheckBox auto_transmit = new JCheckBox(lang_strings.getStringById("transmit_order"));
                auto_transmit.setSelected(prop.getBoolean("auto_transmit"));
                addComponentToJFrame(trading_panel, auto_transmit, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(trading_panel, new JLabel(lang_strings.getStringById("desc_transmi_order")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JCheckBox tp_o_rth = new JCheckBox(lang_strings.getStringById("tp_order_outside_rth"));
                // The key is spelled "rht" here and in both save calls; renaming it means changing
                // the read, the setProperty and the updateProperty together.
                tp_o_rth.setSelected(prop.getBoolean("tp_order_outside_rht"));
                addComponentToJFrame(trading_panel, tp_o_rth, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

                JCheckBox sl_o_rth = new JCheckBox(lang_strings.getStringById("sl_order_outside_rth"));
                sl_o_rth.setSelected(prop.getBoolean("sl_order_outside_rht"));
                addComponentToJFrame(trading_panel, sl_o_rth, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


                JPanel feature_panel = new JPanel();
                feature_panel.setLayout(new GridBagLayout());
                settings_tp.addTab(lang_strings.getStringById("comf_features"), feature_panel);

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(feature_panel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat id field is editable only while notifications are ticked; the listener
                // below keeps the two in step on each click.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(feature_panel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(feature_panel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        }else{
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });


                // This button is always enabled and sends a fixed greeting to whatever id is in
                // the field at that moment, even if unsaved or with notifications off.
                JButton test_telegram_b = new JButton("Test Telegram");
                addComponentToJFrame(feature_panel, test_telegram_b, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
                        GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                test_telegram_b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });



                // Shown before the window listener is added; the listener matters only when the
                // user closes the window, which can only happen after this.
                settings.setVisible(true);


                // All settings are saved only here, on close: each field goes into prop first, and
                // each key is then read back from prop and written to the file, with booleans as
                // text.
                settings.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {

                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        // Booleans go into prop as Boolean objects; a ticked box gives true here,
                        // getBoolean returns true below and "true" is written to the file.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("auto_transmit", auto_transmit.isSelected());
                        prop.setProperty("tp_order_outside_rht", tp_o_rth.isSelected());
                        prop.setProperty("sl_order_outside_rht", sl_o_rth.isSelected());

                        // Ten keys are written, one updateProperty call each, mirroring the ten
                        // setProperty calls above in the same order.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "auto_transmit", Boolean.toString(prop.getBoolean("auto_transmit")), logger);
                        he.updateProperty(propertyFilename, "tp_order_outside_rht", Boolean.toString(prop.getBoolean("tp_order_outside_rht")), logger);
                        he.updateProperty(propertyFilename, "sl_order_outside_rht", Boolean.toString(prop.getBoolean("sl_order_outside_rht")), logger);

                        // Help and settings always come back on close, but the two start buttons
                        // only with license_valid true; its default of false keeps them off when
                        // the key is missing.
                        actHelpBtn();
                        actSettingsBtn();
                        if (prop.getBoolean("license_valid", false)) {
                            actStartBtn();
                        }

                    }
                });
            }
        });

        start_server_b = new JButton(lang_strings.getStringById("oc_start_browser_plugin_server"));
        // Unlike the other buttons in the row, this one stays focusable.
        start_server_b.setFocusable(true);
        addComponentToJFrame(button_panel, start_server_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        start_server_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                HttpServer server = null;
                try {
                    // Binds only the loopback address on fixed port 8777, so only local processes
                    // can connect; a backlog of 0 lets the system choose its default.
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8777), 0);
                } catch (Exception error) {
                    // On any failure, for example the port already bound, the start button is
                    // disabled, the message and stack trace are logged, the error is written to
                    // the log area and a dialog is shown; return then ends the click with no
                    // server.
                    logger.info(error.getMessage());
                    logger.fine(ExceptionUtils.getStackTrace(error));
                    deactServerStartBtn();
                    printLogAndUI(lang_strings.getStringById("oc_server_start_error") + " ("+error.getMessage()+")", logger, textArea);
                    // A throwaway always-on-top frame serves as the dialog's parent so the error
                    // shows above other windows; the modal dialog returns before dispose frees it.
                    JFrame frame = new JFrame();
                    frame.setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(frame, lang_strings.getStringById("oc_server_start_error") + " ("+error.getMessage()+")", "Error", JOptionPane.ERROR_MESSAGE);
                    frame.dispose();
                    return;
                }
                logger.info("server started");

                // After a successful bind only the server button is disabled, so the port cannot
                // be bound twice while the clipboard button stays usable.
                deactServerStartBtn();

                // A fixed pool of ten threads lets up to ten requests run at once instead of on
                // the server's own dispatch thread.
                ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
                // One context at the root sends every request path to the same handler; client_id
                // and port are read as ints at click time, so settings saved before the click
                // apply.
                server.createContext("/", new OrderConnectHandler(logger,
                        EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger,lang_strings),
                        LogFrameOrderConnect.this,
                        prop,
                        lang_strings));
                server.setExecutor(executor);
                server.start();
                logger.info("Server for Chrome Plugin started.");
                // Appended directly with a timestamp rather than through printLogAndUI; the logger
                // got its own English line just above.
                textArea.append(he.nowReadable() + ": " + lang_strings.getStringById("oc_server_started") + "\n");


            }
        });

        get_clipb_b = new JButton(lang_strings.getStringById("oc_url_from_keyboard"));
        get_clipb_b.setFocusable(false);
        get_clipb_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                logger.info("get url from clipboard");

                String clipboard = null;
                try {
                    // The clipboard is read as plain text; if it holds no text, the checked
                    // exception is rethrown unchecked on the event thread and the click ends
                    // there.
                    clipboard = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                } catch (UnsupportedFlavorException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

                // This copy is needed because clipboard is assigned twice and so is not
                // effectively final, and the anonymous Thread below can only capture effectively
                // final locals.
                String data = clipboard;


                // handleOSUrl runs on a new thread so the event thread stays free to repaint; each
                // click builds a fresh handler and a fresh thread.
                new Thread() {
                    public void run() {
                        OrderConnectHandler oc = new OrderConnectHandler(logger,
                                EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger,lang_strings),
                                LogFrameOrderConnect.this,
                                prop,
                                lang_strings);
                        oc.handleOSUrl(data);

                    }
                }.start();


            }
        });

        // weightx 1 on the last button takes the extra width, so the buttons stay packed to the
        // left.
        addComponentToJFrame(button_panel, get_clipb_b, 3, 0, 1, 1, GridBagConstraints.NONE, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        // Frame rows: 0 buttons, 1 separator, 2 order settings, 3 status panel, 4 log. Only row 4
        // has weights, so the log alone grows when the window is resized.
        addGB(button_panel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        // Column 0 stacks the take-profit, stop-loss and condition panels in rows 0 to 2; column 1
        // holds the order types panel spanning all three rows.
        JPanel order_creation_panel = new JPanel();
        order_creation_panel.setLayout(new GridBagLayout());

        TitledBorder tp_border = BorderFactory.createTitledBorder("Take Profit");
        JPanel tp_panel = new JPanel();
        tp_panel.setLayout(new GridBagLayout());
        tp_panel.setBorder(tp_border);

        JCheckBox attach_tp_order = new JCheckBox(lang_strings.getStringById("attach_tp_order"));
        attach_tp_order.setSelected(prop.getBoolean("attach_tp_order"));
        addComponentToJFrame(tp_panel, attach_tp_order, 0, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

        addComponentToJFrame(tp_panel, new JLabel(lang_strings.getStringById("oc_tp_order_percent")), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 5);

        JTextField tp_target = new JTextField();
        tp_target.setText(prop.getString("tp_target"));
        addComponentToJFrame(tp_panel, tp_target, 0, 2, 1, 1, GridBagConstraints.BOTH, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

        // Unlike the settings window, this toggle is saved on every click, both to prop and to the
        // file.
        attach_tp_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (attach_tp_order.isSelected()) {
                    tp_target.setEnabled(true);
                }else{
                    tp_target.setEnabled(false);
                }
                prop.setProperty("attach_tp_order", attach_tp_order.isSelected());
                he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), logger);
            }
        });

        // Each insert, removal or attribute change writes prop and the file; typing "2.5" makes
        // three writes, the last storing "2.5", and clearing the field stores an empty string. The
        // listener is added after setText above, so loading the initial value writes nothing back.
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

            // Shared by all three document callbacks so each kind of change saves the same way.
            public void upd() {
                prop.setProperty("tp_target", tp_target.getText());
                he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), logger);
            }
        });

        addComponentToJFrame(order_creation_panel, tp_panel, 0, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        TitledBorder sl_border = BorderFactory.createTitledBorder("Stop Loss");
        JPanel sl_panel = new JPanel();
        sl_panel.setBorder(sl_border);
        sl_panel.setLayout(new GridBagLayout());

        JCheckBox attach_sl_order = new JCheckBox(lang_strings.getStringById("attach_sl_order"));
        attach_sl_order.setSelected(prop.getBoolean("attach_sl_order"));
        addComponentToJFrame(sl_panel, attach_sl_order, 0, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

        addComponentToJFrame(sl_panel, new JLabel(lang_strings.getStringById("oc_sl_tp_order_percent")), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 5);

        JTextField sl_target = new JTextField();
        sl_target.setText(prop.getString("sl_target"));
        addComponentToJFrame(sl_panel, sl_target, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);


        // Same pattern as the take-profit toggle, for the stop-loss field and the attach_sl_order
        // key.
        attach_sl_order.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (attach_sl_order.isSelected()) {
                    sl_target.setEnabled(true);
                }else{
                    sl_target.setEnabled(false);
                }
                prop.setProperty("attach_sl_order", attach_sl_order.isSelected());
                he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), logger);
            }
        });

        // Per-keystroke save of sl_target, like the take-profit field; the text is stored as
        // typed, with no number check here.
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

        addComponentToJFrame(order_creation_panel, sl_panel, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        TitledBorder cond_border = BorderFactory.createTitledBorder(lang_strings.getStringById("conditions"));
        JPanel cond_panel = new JPanel();
        cond_panel.setLayout(new GridBagLayout());
        cond_panel.setBorder(cond_border);

        JCheckBox macd_con = new JCheckBox(lang_strings.getStringById("oc_macd_cond"));

        macd_con.setSelected(prop.getBoolean("macd_con"));
        // Both condition boxes save their key on each click rather than waiting for a window to
        // close.
        macd_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.setProperty("macd_con", macd_con.isSelected());
                he.updateProperty(propertyFilename, "macd_con", Boolean.toString(prop.getBoolean("macd_con")), logger);
            }
        });
        addComponentToJFrame(cond_panel, macd_con, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 0);

        JCheckBox o4w_con = new JCheckBox(lang_strings.getStringById("oc_o4w_cond"));
        o4w_con.setSelected(prop.getBoolean("o4w_con"));
        o4w_con.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.setProperty("o4w_con", o4w_con.isSelected());
                he.updateProperty(propertyFilename, "o4w_con", Boolean.toString(prop.getBoolean("o4w_con")), logger);
            }
        });
        // weighty 1 on the second box keeps both boxes at the top of the conditions panel.
        addComponentToJFrame(cond_panel, o4w_con, 0, 1, 1, 1, GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 0);


        addComponentToJFrame(order_creation_panel, cond_panel, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        TitledBorder ot_border = BorderFactory.createTitledBorder(lang_strings.getStringById("oc_order_types"));
        JPanel ot_panel = new JPanel();
        ot_panel.setLayout(new GridBagLayout());
        ot_panel.setBorder(ot_border);

        JTabbedPane order_types_tp = new JTabbedPane();

        addComponentToJFrame(ot_panel, order_types_tp, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // gridheight 3 plus weights of 1 let the order types panel take the full height of column
        // 0 and all extra width.
        addComponentToJFrame(order_creation_panel, ot_panel, 1, 0, 1, 3, GridBagConstraints.BOTH, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        JPanel naked_carry_tab_panel = new JPanel();
        naked_carry_tab_panel.setLayout(new GridBagLayout());
        // The tab title is a literal string, not looked up through lang_strings.
        order_types_tp.addTab("Put oder Call", naked_carry_tab_panel);

        JRadioButton naked_radio_mkt = new JRadioButton("Stop Market Orders");
        JRadioButton naked_radio_rel = new JRadioButton("REL-Orders");
        // The ButtonGroup makes the two radios exclusive, so after the block below exactly one is
        // selected.
        ButtonGroup naked_bg = new ButtonGroup();
        naked_bg.add(naked_radio_mkt);
        naked_bg.add(naked_radio_rel);

        addComponentToJFrame(naked_carry_tab_panel, new JLabel(lang_strings.getStringById("oc_naked_desc")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 5);

        addComponentToJFrame(naked_carry_tab_panel, naked_radio_mkt, 0, 1, 1, 1, GridBagConstraints.BOTH, 10, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(naked_carry_tab_panel, naked_radio_rel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        addComponentToJFrame(naked_carry_tab_panel, new JLabel(lang_strings.getStringById("oc_offset_amount")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 5);

        JTextField naked_rel_offset_percent = new JTextField();
        naked_rel_offset_percent.setText(prop.getString("naked_rel_offset_percent"));

        addComponentToJFrame(naked_carry_tab_panel, naked_rel_offset_percent, 0, 4, 1, 1, GridBagConstraints.REMAINDER, 0, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);


        // naked_order_type must be set, since its value is compared with equals. "rel" selects the
        // REL option and enables the offset field; any other value, "mkt" included, selects stop
        // market and disables it.
        if (prop.getString("naked_order_type").equals("rel")) {
            naked_radio_mkt.setSelected(false);
            naked_radio_rel.setSelected(true);
            naked_rel_offset_percent.setEnabled(true);

        } else {
            naked_radio_mkt.setSelected(true);
            naked_radio_rel.setSelected(false);
            naked_rel_offset_percent.setEnabled(false);
        }


        // Both radio listeners test naked_radio_mkt; the group has already updated the selection
        // when the action fires, so either click reaches the right branch. Clicking REL leaves mkt
        // unselected, so "rel" is stored and the offset field is enabled; clicking an already
        // selected radio rewrites the same value.
        naked_radio_mkt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (naked_radio_mkt.isSelected()) {
                    naked_rel_offset_percent.setEnabled(false);
                    prop.setProperty("naked_order_type", "mkt");
                }else{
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
                }else{
                    naked_rel_offset_percent.setEnabled(true);
                    prop.setProperty("naked_order_type", "rel");
                }

                he.updateProperty(propertyFilename, "naked_order_type", prop.getString("naked_order_type"), logger);
            }
        });

        // The offset is saved as typed on each change, like the take-profit field, including an
        // empty string when cleared.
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


        // The spreads tab repeats the put/call tab's controls with its own keys, spread_order_type
        // and spread_rel_offset_percent.
        JPanel spread_panel = new JPanel();
        spread_panel.setLayout(new GridBagLayout());
        order_types_tp.addTab("Spreads", spread_panel);

        JRadioButton spread_radio_mkt = new JRadioButton(lang_strings.getStringById("oc_spread_mkt"));
        JRadioButton spread_radio_rel = new JRadioButton(lang_strings.getStringById("oc_spread_rel"));
        ButtonGroup spread_bg = new ButtonGroup();
        spread_bg.add(spread_radio_mkt);
        spread_bg.add(spread_radio_rel);

        addComponentToJFrame(spread_panel,
                new JLabel(lang_strings.getStringById("oc_spread_desc")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 5);

        addComponentToJFrame(spread_panel,
                spread_radio_mkt, 0, 1, 1, 1, GridBagConstraints.BOTH, 10, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(spread_panel, spread_radio_rel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        addComponentToJFrame(spread_panel, new JLabel(lang_strings.getStringById("oc_offset_amount")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 5);

        JTextField spread_rel_offset_percent = new JTextField();
        spread_rel_offset_percent.setText(prop.getString("spread_rel_offset_percent"));
        addComponentToJFrame(spread_panel, spread_rel_offset_percent, 0, 4, 1, 1, GridBagConstraints.REMAINDER, 0, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);


        // Same rule as for naked_order_type: the key must be present, and only "rel" enables the
        // offset field.
        if (prop.getString("spread_order_type").equals("rel")) {
            spread_radio_mkt.setSelected(false);
            spread_radio_rel.setSelected(true);
            spread_rel_offset_percent.setEnabled(true);

        } else {
            spread_radio_mkt.setSelected(true);
            spread_radio_rel.setSelected(false);
            spread_rel_offset_percent.setEnabled(false);
        }


        spread_radio_mkt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.setProperty("spread_order_type", "mkt");
                }else{
                    spread_rel_offset_percent.setEnabled(true);
                    prop.setProperty("spread_order_type", "rel");
                }

                he.updateProperty(propertyFilename, "spread_order_type", prop.getString("spread_order_type"), logger);
            }
        });


        // Tests spread_radio_mkt just like its twin above, so clicks on either radio store the
        // same result for the same selection.
        spread_radio_rel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                if (spread_radio_mkt.isSelected()) {
                    spread_rel_offset_percent.setEnabled(false);
                    prop.setProperty("spread_order_type", "mkt");
                }else{
                    spread_rel_offset_percent.setEnabled(true);
                    prop.setProperty("spread_order_type", "rel");
                }

                he.updateProperty(propertyFilename, "spread_order_type", prop.getString("spread_order_type"), logger);
            }
        });

        // Saves the spread offset on every edit, as typed.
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


        // The third tab shows only a description label and holds no settings.
        JPanel other_panel = new JPanel();
        other_panel.setLayout(new GridBagLayout());
        order_types_tp.addTab(lang_strings.getStringById("oc_other"), other_panel);

        addComponentToJFrame(other_panel, new JLabel(lang_strings.getStringById("oc_other_desc")), 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 1, 1,
                GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 5);


        // The order settings panel goes into frame row 2, with no weight of its own.
        addGB(order_creation_panel, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        tlPanel = new TrafficLightPanelOC(lang_strings);
        // A 2-pixel black line border with square corners frames the status panel in row 3.
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        addGB(tlPanel, 0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to the end on every append, even from threads other than
        // the event thread, so the scroll pane keeps the newest line in view.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);

        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // get the coordinates of the mouse click
                int x = e.getX();
                int y = e.getY();

                // get the character at the click point
                int characterPosition = textArea.viewToModel2D(new Point(x, y));

                // get the full text of the text area
                String allText = textArea.getText();

                // find the hyperlink that was clicked
                StringTokenizer tokenizer = new StringTokenizer(allText);

                int searchFrom = 0;
                while (tokenizer.hasMoreTokens()) {
                    String word = tokenizer.nextToken();
                    int wordStart = allText.indexOf(word, searchFrom);
                    searchFrom = wordStart + word.length();

                    // check if the word is a hyperlink
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // get the start and end position of the word in the text area
                        // startPosition is where this token stands, searched on from the previous
                        // token, so each copy of a link keeps its own place.
                        int startPosition = wordStart;
                        // endPosition is one past the last character and the range test is
                        // inclusive, so a click on the character just after a link also opens it.
                        // Tokens are separated by whitespace, so at most one link's range can hold
                        // a click.
                        int endPosition = startPosition + word.length();

                        // check if the click position is within the word
                        if (characterPosition >= startPosition && characterPosition <= endPosition) {
                            try {
                                // select the URL text and open the URL in a browser
                                textArea.select(startPosition, endPosition);
                                URI uri = new URI(word);
                                Desktop.getDesktop().browse(uri);
                            } catch (Exception ex) {
                                // Errors such as a malformed URI or a desktop without browse
                                // support go to standard error, not to the log area.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });


        // The log's scroll pane has weights of 1.0 in both directions, so it takes all the space
        // left over by the other rows.
        addGB(scrollPane, 0, 4, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        this.setVisible(true);
        // validate lays out the now-visible frame before always-on-top is turned off on the next
        // line.
        this.validate();

        this.setAlwaysOnTop(false);
    }

    /**
     * Disables settings and both start buttons but leaves help enabled.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

    public void deactSettingsBtn() {
        settings_b.setEnabled(false);
    }
    /**
     * Used together with deactSettingsBtn and deactStartBtn while the settings window is open.
     */
    public void deactHelpBtn() {
        help_b.setEnabled(false);
    }

    public void actHelpBtn() {
        help_b.setEnabled(true);
    }

    public void actSettingsBtn() {
        settings_b.setEnabled(true);
    }

    /**
     * Turns off the server and clipboard buttons as a pair; actStartBtn turns them back on.
     */
    public void deactStartBtn() {
        start_server_b.setEnabled(false);
        get_clipb_b.setEnabled(false);
    }

    /**
     * Turns off only the server button, so the clipboard path stays usable after a server start or
     * a failed bind.
     */
    public void deactServerStartBtn() {
        start_server_b.setEnabled(false);
    }

    /**
     * Re-enables both start buttons; the settings close calls it only when license_valid is true.
     */
    public void actStartBtn() {
        start_server_b.setEnabled(true);
        get_clipb_b.setEnabled(true);
    }

    /**
     * Re-enables only the clipboard button, leaving the server button as it was.
     */
    public void actStartBtnOS() {
        get_clipb_b.setEnabled(true);
    }

    /**
     * Returns the live component, so text appended by a caller appears in this window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    public TrafficLightPanelOC getTLPanel() {
        return tlPanel;
    }

    /**
     * A fresh GridBagConstraints is built each call so settings never carry over between
     * components. JFrame.add places the component in the content pane, whose GridBagLayout was set
     * in the constructor.
     */
    private void addGB(Component component, int x, int y, int w, int h, int fill, double wx, double wy, int anchor, Insets insets, int ipx, int ipy) {
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.fill = fill;
        c.weightx = wx;
        c.weighty = wy;
        c.anchor = anchor;
        c.insets = insets;
        c.ipadx = ipx;
        c.ipady = ipy;

        add(component, c);
    }

    /**
     * Builds the same constraints as addGB but adds the component to the given panel rather than
     * to the frame.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int x, int y, int w, int h, int fill, double wx, double wy, int anchor, Insets insets, int ipx, int ipy) {
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.fill = fill;
        c.weightx = wx;
        c.weighty = wy;
        c.anchor = anchor;
        c.insets = insets;
        c.ipadx = ipx;
        c.ipady = ipy;

        panel.add(component, c);
    }

    /**
     * Logs at info and appends the message after a readable timestamp to the text area passed in,
     * which need not be this frame's own log area.
     */
    public void printLogAndUI(String msg, Logger logger, JTextArea textArea) {
        logger.info(msg);
        textArea.append(he.nowReadable() + ": " + msg + "\n");
    }


}
