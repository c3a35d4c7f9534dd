/*
 * Builds the bot's main Swing frame and ties every control to one shared Preferences node: each
 * control is loaded from it when built and written back either at once (trade inputs) or when the
 * settings dialog closes. The constructor does all the work, placing every component through
 * addComponentToJFrame, which builds a fresh GridBagConstraints per call. Start is the hand-off
 * point: it disables inputs, lets the helper update the stored account, then counts down the latch
 * the caller waits on. After that, the public enable and disable methods let the status panel and
 * main restore the controls, while close drops the shared connection without closing the window.
 */
package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.utils.ibclient.EWrapperImpl;
import de.ralteno.twsorderbot.utils.ibclient.Helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Main window of the CTT bot: help, settings and start buttons, the trade inputs that are written
 * to Preferences as they are edited, the status panel and the log area. Start counts the latch
 * down, so main goes on only after the user has pressed it.
 */
public class ErrorHandler extends LogFrame2 {

    /**
     * Shared settings store: every control reads its initial value from this node, and close reads
     * client_id and port from it again at call time.
     */
    Preferences prop;

    /**
     * Created in the constructor and given a back reference to this frame, so it exists before the
     * frame becomes visible.
     */
    OrderStatusPanel statusPanel;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    JCheckBox meic_active;
    JTextField contracts_multiplier;
    JCheckBox skip_trades_on_EOM;
    JCheckBox skip_days_in_blackout_file;

    /**
     * Only the Start listener counts this down. The settings dialog checks getCount() above 0 to
     * tell whether Start has already been pressed.
     */
    CountDownLatch latch;

    LanguageStrings lang_strings;

    /**
     * Builds and shows the whole window. helpers is stored in the inherited field he and textArea
     * is created here, so the inherited print and log methods can be used only after this
     * constructor has run.
     */
    public ErrorHandler(String title,
                        Logger logger,
                        Preferences prop,
                        Helpers helpers,
                        CountDownLatch latch,
                        String logo_png,
                        LanguageStrings lang_strings) {
        // All fields are assigned before any component is built, because the lookups and listeners
        // below reach lang_strings, prop, logger and latch through ErrorHandler.this.
        this.prop = prop;
        this.he = helpers;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        setTitle(title);
        setSize(1050, 900);
        // Closing the main window ends the JVM, including a scheduled run.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Runs after setSize, because centering uses the frame's current size; with a null
        // argument the frame is centered on the screen.
        setLocationRelativeTo(null);
        // Class.getResource resolves logo_png relative to this class's package unless the name
        // starts with a slash.
        URL icon_url = getClass().getResource(logo_png);
        setIconImage(new ImageIcon(icon_url).getImage());
        // Frame grid: row 0 is nav (2 columns wide), row 1 a separator, row 2 the trade inputs
        // (2 columns), row 3 the status panel (column 0) beside the log (column 1).
        setLayout(new GridBagLayout());
        // On top only while the window is built and first shown.
        setAlwaysOnTop(true);

        JPanel nav = new JPanel();
        nav.setLayout(new GridBagLayout());

        help_b = new JButton(this.lang_strings.lookup("gui_help_con"));
        help_b.setFocusable(false);
        addComponentToJFrame(nav, help_b, 0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help text comes from the language table, and every "---" in it is turned
                // into "=" before the pane renders it as HTML.
                JEditorPane jep = new JEditorPane("text/html", ErrorHandler.this.lang_strings.lookup("help_content").replace("---", "="));
                jep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Any activated link opens the same fixed address.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failed browse is rethrown unchecked inside the listener, so it
                                // surfaces as an uncaught exception on the event dispatch thread,
                                // not as a dialog.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                jep.setEditable(false);
                // showMessageDialog is modal, so this listener does not return until the help
                // dialog is dismissed.
                JOptionPane.showMessageDialog(null, jep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.lookup("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(nav, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings frame is built on every click. Disabling the settings button
                // right after keeps a second one from opening while this one is up.
                JFrame meinFrame = new JFrame(ErrorHandler.this.lang_strings.lookup("gui_settings"));
                meinFrame.setSize(700, 700);
                // DISPOSE_ON_CLOSE instead of EXIT: closing settings must not end the JVM. JFrame
                // runs the windowClosing listeners before it applies the close operation, so the
                // fields can still be read when saving.
                meinFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                meinFrame.setLocationRelativeTo(null);
                meinFrame.setAlwaysOnTop(true);
                // A 1×1 GridLayout makes the single grid panel fill the whole dialog; the tabs and
                // the save button are then laid out inside it.
                meinFrame.setLayout(new GridLayout(1, 1));

                // Help, settings and start stay disabled while the settings window is open;
                // windowClosing turns them back on.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JPanel grid = new JPanel();
                grid.setLayout(new GridBagLayout());
                meinFrame.add(grid);

                JTabbedPane tabbedPane = new JTabbedPane();
                // The tabs take row 0 with weighty 0. The save button takes row 1 with weighty
                // 1.0, so any extra height of the dialog goes below the tabs.
                addComponentToJFrame(grid, tabbedPane, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 0, 0, 0), 0, 0);

                // tech
                JPanel techPanel = new JPanel();
                techPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(ErrorHandler.this.lang_strings.lookup("technical"), techPanel);

                // Loaded from prop each time the dialog opens, so values changed since the last
                // open show up. The defaults are "" for the account and "0" for port and client
                // id.
                JTextField account_id = new JTextField(ErrorHandler.this.prop.get("account_id", ""));
                // Each setting is a label on an even row with its field on the next row; the zero
                // inner insets keep each pair visually together.
                addComponentToJFrame(techPanel, new JLabel(ErrorHandler.this.lang_strings.lookup("acc_id")),
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, account_id,
                        0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                // Port and client id are kept as text. close reads them back with getInt, which
                // falls back to 0 for text that is not an integer.
                JTextField port = new JTextField(ErrorHandler.this.prop.get("port", "0"));
                addComponentToJFrame(techPanel, new JLabel(ErrorHandler.this.lang_strings.lookup("port")),
                        0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, port,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                JTextField client_id = new JTextField(ErrorHandler.this.prop.get("client_id", "0"));
                addComponentToJFrame(techPanel, new JLabel(ErrorHandler.this.lang_strings.lookup("client_id")),
                        0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(techPanel, client_id,
                        0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                JCheckBox debug = new JCheckBox(ErrorHandler.this.lang_strings.lookup("debug_mode"));
                debug.setSelected(ErrorHandler.this.prop.getBoolean("debug", false));
                // weighty 1.0 on the last component of each tab takes up the spare height, so the
                // rows above stay packed at the top. The same is done in every tab.
                addComponentToJFrame(techPanel, debug,
                        0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // scheduling
                JPanel schedPanel = new JPanel();
                schedPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(ErrorHandler.this.lang_strings.lookup("scheduling"), schedPanel);

                JRadioButton radio_daily = new JRadioButton(ErrorHandler.this.lang_strings.lookup("sched_daily"));
                JRadioButton radio_now = new JRadioButton(ErrorHandler.this.lang_strings.lookup("sched_now"));
                ButtonGroup buttonGroup = new ButtonGroup();
                // The ButtonGroup lets at most one of the two radios be selected; it starts with
                // none selected when the stored value matches neither.
                buttonGroup.add(radio_daily);
                buttonGroup.add(radio_now);
                // Any other stored value leaves both unselected and is kept on close.
                radio_daily.setSelected(ErrorHandler.this.prop.get("scheduling_type", "").equals("daily"));
                radio_now.setSelected(ErrorHandler.this.prop.get("scheduling_type", "").equals("now"));
                addComponentToJFrame(schedPanel, radio_daily,
                        0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(schedPanel, radio_now,
                        0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // general
                JPanel globalPanel = new JPanel();
                globalPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(ErrorHandler.this.lang_strings.lookup("general"), globalPanel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(ErrorHandler.this.lang_strings.lookup("acc_disc"));
                // Each checkbox starts from its stored flag, false when the key is absent, and is
                // written back under the same key in windowClosing.
                accept_legal_disclaimer.setSelected(ErrorHandler.this.prop.getBoolean("accept_legal_disclaimer", false));
                addComponentToJFrame(globalPanel, new JLabel(ErrorHandler.this.lang_strings.lookup("disc_text_html")),
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(globalPanel, accept_legal_disclaimer,
                        0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPasswordField license_key = new JPasswordField("");
                license_key.setText(ErrorHandler.this.prop.get("license_key", ""));
                // Swing blocks cut and copy on password fields by default; this client property
                // allows them, so a key can be pasted in or copied out while it stays masked.
                license_key.putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
                addComponentToJFrame(globalPanel, new JLabel(ErrorHandler.this.lang_strings.lookup("license_key")),
                        0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(globalPanel, license_key,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox force_signal = new JCheckBox(ErrorHandler.this.lang_strings.lookup("force_signal"));
                force_signal.setSelected(ErrorHandler.this.prop.getBoolean("force_signal", false));
                addComponentToJFrame(globalPanel, force_signal,
                        0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // comfort features
                JPanel featPanel = new JPanel();
                featPanel.setLayout(new GridBagLayout());
                tabbedPane.addTab(ErrorHandler.this.lang_strings.lookup("comf_features"), featPanel);

                JCheckBox send_telegram_notification = new JCheckBox(ErrorHandler.this.lang_strings.lookup("telegram_notifications"));
                send_telegram_notification.setSelected(ErrorHandler.this.prop.getBoolean("send_telegram_notification", false));
                addComponentToJFrame(featPanel, send_telegram_notification,
                        0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(ErrorHandler.this.prop.get("telegram_chat_id", ""));
                // Enabled state follows the stored flag at open time and the checkbox afterwards.
                telegram_chat_id.setEnabled(ErrorHandler.this.prop.getBoolean("send_telegram_notification", false));
                addComponentToJFrame(featPanel, new JLabel("Telegram Chat ID"),
                        0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, telegram_chat_id,
                        0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Re-reads the checkbox state on every click, so the chat id field is
                        // editable only while notifications are ticked.
                        telegram_chat_id.setEnabled(send_telegram_notification.isSelected());
                    }
                });

                // test telegram
                JButton tele_test = new JButton("Test Telegram");
                addComponentToJFrame(featPanel, tele_test,
                        0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                tele_test.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Uses the current text of the chat id field, so it can be tried before
                        // the settings are saved.
                        TelegramNotifier.sendMessage(telegram_chat_id.getText(), "Hello Telegram Chat", ErrorHandler.this.logger);
                    }
                });

                // background checks and alerts, started by main after Start
                JCheckBox check_tws_connection = new JCheckBox(ErrorHandler.this.lang_strings.lookup("check_tws_connection"));
                check_tws_connection.setSelected(ErrorHandler.this.prop.getBoolean("check_tws_connection", false));
                JCheckBox send_daily_trade_result = new JCheckBox(ErrorHandler.this.lang_strings.lookup("send_daily_trade_result"));
                send_daily_trade_result.setSelected(ErrorHandler.this.prop.getBoolean("send_daily_trade_result", false));
                JCheckBox send_message_if_missing_exit_order = new JCheckBox(ErrorHandler.this.lang_strings.lookup("send_missing_exit_alert"));
                send_message_if_missing_exit_order.setSelected(ErrorHandler.this.prop.getBoolean("send_message_if_missing_exit_order", false));
                JCheckBox send_ITM_alert = new JCheckBox(ErrorHandler.this.lang_strings.lookup("send_itm_alert"));
                send_ITM_alert.setSelected(ErrorHandler.this.prop.getBoolean("send_ITM_alert", false));
                JCheckBox exit_itm_option_with_mkt_order = new JCheckBox(ErrorHandler.this.lang_strings.lookup("exit_itm_with_mkt_order"));
                exit_itm_option_with_mkt_order.setSelected(ErrorHandler.this.prop.getBoolean("exit_itm_option_with_mkt_order", false));
                addComponentToJFrame(featPanel, check_tws_connection,
                        0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, send_daily_trade_result,
                        0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, send_message_if_missing_exit_order,
                        0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, send_ITM_alert,
                        0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(featPanel, exit_itm_option_with_mkt_order,
                        0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // close
                JButton save_close_settings = new JButton(ErrorHandler.this.lang_strings.lookup("save_and_close"));
                // Same green as Start, set with Color.decode from a hex string.
                save_close_settings.setBackground(Color.decode("#7ED956"));
                save_close_settings.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ErrorHandler.this.logger.info("save and close settings");
                        // Saving is done only in windowClosing, so the window's own close
                        // control saves too.
                        meinFrame.dispatchEvent(new WindowEvent(meinFrame, WindowEvent.WINDOW_CLOSING));
                    }
                });
                // The save button sits centered under the tabs, in row 1 of the dialog grid,
                // without stretching.
                addComponentToJFrame(grid, save_close_settings,
                        0, 1, 1, 1, GridBagConstraints.NONE, 0.0, 1.0, GridBagConstraints.NORTH, new Insets(0, 0, 0, 0), 0, 0);

                meinFrame.setVisible(true);
                // The listener is added to each new dialog. windowClosing is the only place where
                // the dialog's fields are written back to prop.
                meinFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // alle einstellungen speichern
                        ErrorHandler.this.prop.put("account_id", account_id.getText());
                        ErrorHandler.this.prop.put("port", port.getText());
                        ErrorHandler.this.prop.put("client_id", client_id.getText());
                        ErrorHandler.this.prop.putBoolean("debug", debug.isSelected());
                        // The scheduling key is written only when one radio is selected, so a
                        // value that matches neither survives the save.
                        if (radio_daily.isSelected()) {
                            ErrorHandler.this.prop.put("scheduling_type", "daily");
                        } else if (radio_now.isSelected()) {
                            ErrorHandler.this.prop.put("scheduling_type", "now");
                        }
                        ErrorHandler.this.prop.putBoolean("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        // getPassword returns a char array, and String.valueOf turns it back into
                        // the text that is stored.
                        ErrorHandler.this.prop.put("license_key", String.valueOf(license_key.getPassword()));
                        ErrorHandler.this.prop.putBoolean("force_signal", force_signal.isSelected());
                        ErrorHandler.this.prop.putBoolean("send_telegram_notification", send_telegram_notification.isSelected());
                        // Stored even while the field is disabled, so a chat id entered earlier is
                        // kept after notifications are switched off.
                        ErrorHandler.this.prop.put("telegram_chat_id", telegram_chat_id.getText());
                        ErrorHandler.this.prop.putBoolean("check_tws_connection", check_tws_connection.isSelected());
                        ErrorHandler.this.prop.putBoolean("send_daily_trade_result", send_daily_trade_result.isSelected());
                        ErrorHandler.this.prop.putBoolean("send_message_if_missing_exit_order", send_message_if_missing_exit_order.isSelected());
                        ErrorHandler.this.prop.putBoolean("send_ITM_alert", send_ITM_alert.isSelected());
                        ErrorHandler.this.prop.putBoolean("exit_itm_option_with_mkt_order", exit_itm_option_with_mkt_order.isSelected());
                        // reaktiviere Hilfe, Settings und, solange nicht gestartet, Start
                        actHelpBtn();
                        actSettingsBtn();
                        // Once Start has counted the latch down, Start is not re-enabled here, so
                        // closing the settings after a run cannot start a second one.
                        if (ErrorHandler.this.latch.getCount() > 0) {
                            actStartBtn();
                        }
                    }
                });
            }
        });

        // Unlike the other buttons, the label is fixed text and not looked up in the language
        // table.
        start_b = new JButton("Start");
        // Start is the only nav button that can take keyboard focus; help and settings are set
        // non-focusable.
        start_b.setFocusable(true);
        start_b.setBackground(Color.decode("#7ED956"));
        // weightx 1.0 on the last nav button keeps all buttons packed to the left.
        addComponentToJFrame(nav, start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Settings, start and the trade inputs stay off while main starts up; main turns
                // inputs and buttons back on once the next trade is scheduled. Start counts the
                // latch down only once, so it stays off.
                deactButtons();
                setInputFieldsEnabled(false);
                // AccountID.txt, if present, overrides account_id before main reads it.
                ErrorHandler.this.he.updateAccountFileIfAvailable(ErrorHandler.this.logger, ErrorHandler.this.prop, ErrorHandler.this);
                // Comes last on purpose: the thread waiting on the latch reads prop as soon as it
                // is released, so the account update above must already be stored.
                ErrorHandler.this.latch.countDown();
            }
        });

        // The nav panel spans both grid columns of row 0. The separator below takes only column 0
        // with no horizontal weight.
        addGB(nav, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        // Trade inputs: read by main for every schedule and run, so they are written to
        // Preferences at once on every change, unlike the settings window.
        JPanel tradePanel = new JPanel();
        tradePanel.setLayout(new GridBagLayout());
        tradePanel.setBorder(BorderFactory.createTitledBorder(this.lang_strings.lookup("trade_conf")));

        meic_active = new JCheckBox(this.lang_strings.lookup("cttxsp_meic_active"));
        // Each trade checkbox writes its own key on every click; there is no save step for this
        // panel.
        meic_active.setSelected(this.prop.getBoolean("meic_active", false));
        meic_active.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.putBoolean("meic_active", meic_active.isSelected());
            }
        });
        addComponentToJFrame(tradePanel, meic_active,
                0, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

        addComponentToJFrame(tradePanel, new JLabel(this.lang_strings.lookup("nr_contracts")),
                0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 5);
        contracts_multiplier = new JTextField();
        // The text is set before the document listener is attached, so loading the stored value
        // does not write it straight back.
        contracts_multiplier.setText(this.prop.get("contracts_multiplier", "0"));
        // Every change stores the full current text; a non-numeric value reads back as 0.
        contracts_multiplier.getDocument().addDocumentListener(new DocumentListener() {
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
                // Writes the whole text after every single edit. Typing "12" stores "1" and then
                // "12", and clearing the field stores "", which prop then holds until the next
                // keystroke.
                ErrorHandler.this.prop.put("contracts_multiplier", contracts_multiplier.getText());
            }
        });
        addComponentToJFrame(tradePanel, contracts_multiplier,
                0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

        skip_trades_on_EOM = new JCheckBox(this.lang_strings.lookup("skip_trades_on_eom"));
        skip_trades_on_EOM.setSelected(this.prop.getBoolean("skip_trades_on_EOM", false));
        skip_trades_on_EOM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.putBoolean("skip_trades_on_EOM", skip_trades_on_EOM.isSelected());
            }
        });
        addComponentToJFrame(tradePanel, skip_trades_on_EOM,
                0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);

        skip_days_in_blackout_file = new JCheckBox(this.lang_strings.lookup("skip_days_in_blackout_file"));
        skip_days_in_blackout_file.setSelected(this.prop.getBoolean("skip_days_in_blackout_file", false));
        skip_days_in_blackout_file.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prop.putBoolean("skip_days_in_blackout_file", skip_days_in_blackout_file.isSelected());
            }
        });
        addComponentToJFrame(tradePanel, skip_days_in_blackout_file,
                0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

        // The trade panel spans both columns of row 2, above the status panel and the log.
        addGB(tradePanel, 0, 2, 2, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Status Panel; it reaches this window for enableInputFields and enableButtons.
        statusPanel = new OrderStatusPanel(this.lang_strings);
        // Assigned after the panel's constructor has returned, so code inside that constructor
        // cannot reach the frame through this field.
        statusPanel.frame = this;
        statusPanel.setBorder(new LineBorder(Color.black, 2, false));
        // VERTICAL fill with weightx 0 keeps the status panel at its preferred width. The log in
        // column 1 takes all spare width and height through its 1.0 weights.
        addGB(statusPanel, 0, 3, 1, 1, GridBagConstraints.VERTICAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        this.textArea = new JTextArea();
        textArea.setEditable(false);
        // Line wrapping, together with the horizontal scrollbar set to NEVER, keeps long log lines
        // inside the visible width.
        textArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical scrollbar is always shown, so the log's width does not change when its text
        // first overflows.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // Log Panel
        addGB(scrollPane, 1, 3, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        // End
        setVisible(true);
        // Lays out the now-visible frame again before the always-on-top flag is cleared.
        this.validate();
        setAlwaysOnTop(false);
    }

    /**
     * Returns the panel built in the constructor; the reference never changes afterwards.
     */
    public OrderStatusPanel getStatusPanel() {
        return this.statusPanel;
    }

    /**
     * The bot's session is this window with its TWS connection; see close.
     */
    public ErrorHandler getSession() {
        return this;
    }

    /**
     * Ends the session with TWS: the shared connection is dropped and the connection row turns
     * red. The window stays open; the next run connects again.
     */
    public void close() {
        // getInstance is given the client id and port stored at this moment, 0 when a key is
        // missing or not an integer, so values saved in the settings after start decide which
        // instance is asked to disconnect.
        EWrapperImpl.getInstance(prop.getInt("client_id", 0), prop.getInt("port", 0), logger, lang_strings).disconnect();
        // Runs after disconnect returns and marks the connection row red whatever the outcome was.
        statusPanel.setConnectionError();
    }

    /**
     * Shows the window again after start: restores it if it was minimised and lays it out anew.
     */
    public void display() {
        // NORMAL restores a minimised frame. validate and toFront then lay it out and ask the
        // window system to raise it.
        setState(JFrame.NORMAL);
        validate();
        toFront();
    }

    public void enableInputFields() {
        // Reverses the setInputFieldsEnabled(false) call made by the Start listener.
        setInputFieldsEnabled(true);
    }

    /**
     * Enables help and settings; start stays off, because the latch counts down only once.
     */
    public void enableButtons() {
        actHelpBtn();
        actSettingsBtn();
    }

    /**
     * Covers only the four trade inputs; the nav buttons have their own methods.
     */
    private void setInputFieldsEnabled(boolean enabled) {
        this.meic_active.setEnabled(enabled);
        this.contracts_multiplier.setEnabled(enabled);
        this.skip_trades_on_EOM.setEnabled(enabled);
        this.skip_days_in_blackout_file.setEnabled(enabled);
    }

    /**
     * Disables settings and start; help stays enabled.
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
     * Also called by the settings dialog. actStartBtn is called there again only while the latch
     * count is still above 0.
     */
    public void deactStartBtn() {
        this.start_b.setEnabled(false);
    }

    public void actStartBtn() {
        this.start_b.setEnabled(true);
    }

    /**
     * Adds to the frame itself; JFrame.add forwards to the content pane, which uses the
     * GridBagLayout set in the constructor.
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
        // The cast relies on the frame's content pane being a JPanel. The GridBagLayout set on the
        // frame was forwarded to that same pane, so the constraints apply there.
        addComponentToJFrame((JPanel) getContentPane(), component, gridx, gridy, gridwidth, gridheight, fill, weightx, weighty, anchor, insets, ipadx, ipady);
    }

    /**
     * Despite the name, adds to the given panel, not to the frame.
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
        // A fresh constraints object is built on every call; GridBagLayout keeps its own copy when
        // the component is added, so nothing is shared between placements.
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
        // Every panel passed in this class has a GridBagLayout set before its first add, and that
        // is the layout that reads these constraints.
        panel.add(component, gbc);
    }
}
