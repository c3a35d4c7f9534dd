/*
 * Builds a Swing window from which a user checks and rebalances a portfolio of four ETF positions
 * plus cash, and logs every step to a timestamped text area. The constructor lays out help,
 * settings, allocation and rebalance buttons, obtains the shared EWrapperImpl connection and runs
 * the license and disclaimer check. The settings window edits configuration keys and, when closed,
 * writes them into the shared PropertiesConfiguration and the property file; the main buttons are
 * disabled while it is open. The allocation and rebalance buttons each start a background thread
 * that reads the account summary and positions and expresses each asset as a percentage of net
 * liquidation value. When rebalancing, the thread places limit orders where a target is missed by
 * more than 4 percentage points, and all output passes through printLogAndUI to both the logger
 * and the text area.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds the frame's controls and the configuration, helper and connection objects that the button
 * handlers and the background jobs share; each job reads its account, port, client id and targets
 * from prop at the moment it runs.
 */
public class LogFrameRebalancing extends JFrame {

    /**
     * Shared configuration: the settings window writes into it and the jobs read from it at run
     * time, so edits made in the settings window apply to the next run without restarting the
     * window.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanelOC tlPanel;
    /**
     * Helper used to persist single properties, to look up an account's position by symbol and to
     * produce the timestamp prefix for log lines.
     */
    Helpers he;
    String propertyFilename;
    /**
     * The main buttons are switched on and off as a group by the deact/act methods below while the
     * settings window is open.
     */
    JButton settings_b;
    private JButton start_b;
    JButton help_b;
    JButton but_os_cb;
    CountDownLatch latch;
    LanguageLoader lang_strings;

    /**
     * Connection obtained in the constructor; printAllocation uses this field for its price
     * lookups, while the two jobs hold their own local reference taken from getInstance.
     */
    private EWrapperImpl ibWrapper;
    /**
     * Set while a rebalance thread runs; a click on the rebalance button while it is true is
     * ignored, so only one rebalance job at a time can place orders.
     */
    private final AtomicBoolean rebalanceRunning = new AtomicBoolean(false);

    /**
     * Builds the window in a fixed order: frame setup, button panel, connection and license check,
     * event handlers, then the log area, and only at the end makes the frame visible, so no
     * handler can be clicked before the connection and license check have run.
     */
    public LogFrameRebalancing(String fStr, Logger logger, PropertiesConfiguration propin, Helpers hein,
                          CountDownLatch latchin, String propertyFilenamein, String iconPath, LanguageLoader lang_strings_in) {

        super(fStr);
        prop = propin;
        he = hein;
        propertyFilename = propertyFilenamein;
        latch = latchin;
        lang_strings = lang_strings_in;
        setSize(1000, 1000);
        // Closing the main window ends the application, whereas the settings window built below
        // only disposes itself.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);


        // The icon path is resolved relative to this class on the classpath.
        URL url = getClass().getResource(iconPath);
        ImageIcon icon = new ImageIcon(url);
        Image image = icon.getImage();
        setIconImage(image);

        setLayout(new GridBagLayout());
        // The frame stays on top only while it is being built; the last constructor step turns
        // this off again.
        setAlwaysOnTop(true);

        // ==== First button menu
        JPanel tmp_panel = new JPanel();
        tmp_panel.setLayout(new GridBagLayout());

        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        addComponentToJFrame(tmp_panel, help_b, 0, 0, 1, 1, 0, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // === warmup, connection
        ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger);
        // The connection just above is requested with client_id and port read as integers from
        // prop; the modules object receives the language strings before it is used for the
        // market-data setup and the license check.
        TradeBotModules tbm = new TradeBotModules();
        tbm.setLanguagFile(lang_strings);

        tbm.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibWrapper, prop);
        ibWrapper.setMarketdatatype(2);


        // === Check Licence Key
        tbm.CheckLicenseAndUsageAndDisclaimer(logger, prop.getString("nickname"), this, prop);


        // --- Handlers
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Occurrences of "---" in the localized help text are turned into "=" before the
                // text is rendered as HTML.
                String msg = lang_strings.getStringById("help_content");
                msg = msg.replace("---", "=");
                JEditorPane ep = new JEditorPane("text/html", msg);

                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED events, i.e. clicks, are handled, and every link in the
                        // help text opens the same fixed address in the system browser rather than
                        // its own target.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.optionsheads.com/"));
                            }
                            catch (IOException | URISyntaxException p) {
                                // Browser or URI failures are rethrown unchecked on the event
                                // thread.
                                throw new RuntimeException(p);
                            }
                        }
                    }
                });
                ep.setEditable(false);
                // With a null parent the dialog is not tied to this frame.
                JOptionPane.showMessageDialog(null, ep,"Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });

        // settings button
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(tmp_panel, settings_b, 1, 0, 1, 1, 0, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a fresh settings window whose fields are filled from the
                // current prop values; it disposes on close, so the application keeps running.
                JFrame settings_f = new JFrame(lang_strings.getStringById("gui_settings"));
                settings_f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings_f.setSize(700, 700);
                settings_f.setLocationRelativeTo(null);
                settings_f.setAlwaysOnTop(true);

                // === Deactivated Buttons
                deactStartBtn();
                // All buttons are disabled while this window is open, so neither a second settings
                // window nor a job can start; they are re-enabled only in the windowClosing
                // handler below.
                deactHelpBtn();
                deactSettingsBtn();

                // ----------------------------
                // Tab Panes
                JTabbedPane tabbedPane = new JTabbedPane();
                settings_f.add(tabbedPane);

                JPanel tab1 = new JPanel();
                tab1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), tab1);
                // ---------------------------
                // === Taboard 1 ===

                // *** Komponenten **********************
                JTextField account_id = new JTextField(prop.getString("account_id"));
                JLabel account_id_txt = new JLabel(lang_strings.getStringById("acc_id"));

                // **** Ankern ************************
                addComponentToJFrame(tab1, account_id_txt, 0, 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JTextField port = new JTextField(prop.getString("port"));
                JLabel port_txt = new JLabel(lang_strings.getStringById("port"));

                // **** Ankern ************************
                addComponentToJFrame(tab1, port_txt, 0, 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JTextField client_id = new JTextField(prop.getString("client_id"));
                JLabel client_id_txt = new JLabel(lang_strings.getStringById("client_id"));

                // **** Ankern ************************
                addComponentToJFrame(tab1, client_id_txt, 0, 4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1.0 on the last row absorbs spare height, which keeps the rows above
                // packed at the top; the same pattern closes the other tabs.
                addComponentToJFrame(tab1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // ---------------------------
                // === Taboard 2 ===
                JPanel tab2 = new JPanel();
                tab2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), tab2);

                // *** Komponenten **********************
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // The checkbox starts from the stored boolean, and its state is written back when
                // the window closes.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                JLabel legal_disclaimer_txt = new JLabel(lang_strings.getStringById("disc_text_html"));

                // **** Ankern ************************
                addComponentToJFrame(tab2, legal_disclaimer_txt, 0, 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, accept_legal_disclaimer, 0, 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JPasswordField license_key = new JPasswordField("");
                // The stored license key is masked in a password field and read back on close via
                // getPassword.
                license_key.setText(prop.getString("license_key"));
                JLabel license_key_txt = new JLabel(lang_strings.getStringById("license_key"));

                // **** Ankern ************************
                addComponentToJFrame(tab2, license_key_txt, 0, 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // ---------------------------
                // === Taboard 3 ===
                JPanel tab3 = new JPanel();
                tab3.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("trade_conf"), tab3);
                // The third tab, the trade configuration, is the one shown first.
                tabbedPane.setSelectedIndex(2);


                // *** Komponenten **********************
                JCheckBox auto_transmit = new JCheckBox(lang_strings.getStringById("transmit_order"));
                auto_transmit.setSelected(prop.getBoolean("auto_transmit"));
                JLabel auto_transmit_txt = new JLabel(lang_strings.getStringById("desc_transmi_order"));

                // **** Ankern ************************
                addComponentToJFrame(tab3, auto_transmit, 0, 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(tab3, auto_transmit_txt, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);


                // *** Komponenten **********************
                JTextField planned_capital = new JTextField(prop.getString("planned_capital"));
                JLabel planned_capital_txt = new JLabel("Planned Capital in EUR:");

                // **** Ankern ************************
                addComponentToJFrame(tab3, planned_capital_txt, 0, 2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab3, planned_capital, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // **** Ankern ************************
                JSeparator sp1 = new JSeparator();
                addComponentToJFrame(tab3, sp1, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

                // *** Komponenten **********************
                JTextField nasdaq_percent_target = new JTextField(prop.getString("nasdaq_percent_target"));
                JLabel nasdaq_percent_target_txt = new JLabel("Target Nasdaq Allocation in %:");

                // **** Ankern ************************
                addComponentToJFrame(tab3, nasdaq_percent_target_txt, 0, 6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // Percent fields use fill NONE, so they keep their preferred width instead of
                // stretching across the tab like the technical fields.
                addComponentToJFrame(tab3, nasdaq_percent_target, 0, 7, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JTextField em_percent_target = new JTextField(prop.getString("em_percent_target"));
                JLabel em_percent_target_txt = new JLabel("Target EM Allocation in %:");

                // **** Ankern ************************
                addComponentToJFrame(tab3, em_percent_target_txt, 0, 8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab3, em_percent_target, 0, 9, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JTextField vola_percent_target = new JTextField(prop.getString("vola_percent_target"));
                JLabel vola_percent_target_txt = new JLabel("Target Vola Allocation in %:");

                // **** Ankern ************************
                addComponentToJFrame(tab3, vola_percent_target_txt, 0, 10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab3, vola_percent_target, 0, 11, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // *** Komponenten **********************
                JTextField gold_percent_target = new JTextField(prop.getString("gold_percent_target"));
                JLabel gold_percent_target_txt = new JLabel("Target Gold Allocation in %:");

                // **** Ankern ************************
                addComponentToJFrame(tab3, gold_percent_target_txt, 0, 12, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab3, gold_percent_target, 0, 13, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // *** Komponenten **********************
                JLabel left_text = new JLabel("Cash allocation will be the remaining amount.");

                // **** Ankern ************************
                addComponentToJFrame(tab3, left_text, 0, 14, 1, 1, 2, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);


                settings_f.setVisible(true);

                // == Windowlistener ============
                settings_f.addWindowListener(new WindowAdapter() {
                    // On close the field texts are stored unvalidated into prop first, then
                    // persisted key by key, and only afterwards are the buttons re-enabled; a
                    // non-numeric percent or capital is accepted here and only surfaces when a job
                    // later calls getDouble on it.
                    public void windowClosing(WindowEvent e) {

                        // == Update Properties ============
                        prop.setProperty("account_id",account_id.getText());
                        prop.setProperty("port",port.getText());
                        prop.setProperty("client_id",client_id.getText());
                        // Checkboxes are stored as Boolean values, which getBoolean reads back
                        // below.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        // getPassword returns a char array, which is turned into the String kept
                        // in prop and in the file.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("auto_transmit", auto_transmit.isSelected());
                        prop.setProperty("planned_capital",planned_capital.getText());

                        prop.setProperty("nasdaq_percent_target",nasdaq_percent_target.getText());
                        prop.setProperty("gold_percent_target",gold_percent_target.getText());
                        prop.setProperty("em_percent_target",em_percent_target.getText());
                        prop.setProperty("vola_percent_target",vola_percent_target.getText());


                        // Each key is written to the property file individually from the value
                        // just set in prop; booleans go through Boolean.toString, so the file
                        // holds true or false.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "auto_transmit", Boolean.toString(prop.getBoolean("auto_transmit")), logger);
                        he.updateProperty(propertyFilename, "planned_capital", prop.getString("planned_capital"), logger);
                        he.updateProperty(propertyFilename, "nasdaq_percent_target", prop.getString("nasdaq_percent_target"), logger);
                        he.updateProperty(propertyFilename, "gold_percent_target", prop.getString("gold_percent_target"), logger);
                        he.updateProperty(propertyFilename, "em_percent_target", prop.getString("em_percent_target"), logger);
                        he.updateProperty(propertyFilename, "vola_percent_target", prop.getString("vola_percent_target"), logger);

                        // Re-enables the help, settings, allocation and rebalance buttons that
                        // were disabled when the window opened.
                        actHelpBtn();
                        actSettingsBtn();
                        actStartBtn();

                    }
                });
            }
        });


        start_b = new JButton("Get Current Allocation");
        start_b.setFocusable(true);
        addComponentToJFrame(tmp_panel, start_b, 2, 0, 1, 1, 0, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The job runs on a new thread so the 500 ms pause and the account and position
                // requests do not block the Swing event thread; each click starts another thread.
                Thread mEOperations = new Thread() {
                    @Override
                    public void run() {
                        getCurrentAllocationjob(logger);
                    }
                };
                mEOperations.start();
            }
        });

        but_os_cb = new JButton("Rebalance");
        but_os_cb.setFocusable(false);
        but_os_cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // compareAndSet lets only the first click through while a rebalance runs; later
                // clicks return at once without starting a thread.
                if (!rebalanceRunning.compareAndSet(false, true)) {
                    return;
                }
                Thread mEOperations = new Thread() {
                    @Override
                    public void run() {
                        try {
                            RebalanceJob(logger);
                        } finally {
                            // The flag is cleared in finally, so a job that returns early or
                            // throws still allows the next rebalance.
                            rebalanceRunning.set(false);
                        }
                    }
                };
                mEOperations.start();
            }
        });

        // weightx 1.0 on the last column takes the panel's spare width, keeping all four buttons
        // packed to the left.
        addComponentToJFrame(tmp_panel, but_os_cb, 3, 0, 1, 1, 0, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        // Main frame rows: 0 holds the button panel, 1 a separator and 2 the scrollable log, which
        // alone has weights of 1.0 and therefore grows with the window.
        addGB(tmp_panel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);

        JSeparator sp1 = new JSeparator();
        addGB(sp1, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        // ====
        // Create a text area to log events
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret on every append, including appends from the job threads,
        // so the view follows the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // Create a scroll pane to make the text area scrollable
        JScrollPane scrollPane = new JScrollPane(textArea);

        // Fill 1 is BOTH, so the log area stretches in both directions into the space its weights
        // claim.
        addGB(scrollPane, 0, 2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        setVisible(true);
        validate();
        // Always-on-top is dropped once the frame is visible, so afterwards it behaves like a
        // normal window.
        setAlwaysOnTop(false);
    }

    // ---------------------
    // ### Business Logic  #
    // ---------------------


    private void RebalanceJob(Logger logger){
        // Define a DecimalFormat instance with the desired pattern and the US locale
        // Define a DecimalFormatSymbols instance with the US locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // US symbols make the decimal separator a dot whatever the default locale; "#0.00" prints
        // at least one integer digit and two decimals without grouping, e.g. 1234.5 becomes
        // 1234.50.
        DecimalFormat df = new DecimalFormat("#0.00", symbols); // 2 decimals,
        ContractHelperETF ce = new ContractHelperETF();



        // Steps: connect, read net liquidation value and cash, print each asset's current share,
        // cap the planned capital, then rebalance the four assets in turn. This local reference
        // shadows the field for the rest of the job.
        EWrapperImpl ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
        try {
            // Waits 500 ms before the account request; an interrupt is rethrown unchecked and ends
            // the job thread, with the rebalance flag still cleared by the caller's finally.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The summary is requested for all accounts and then filtered below to the configured
        // account_id by tag.
        ArrayList <AccSummary> AccountSummaryS = ibWrapper.reqAccountSummary("All");

        // findAny returns one entry tagged NetLiquidation for the configured account, or null if
        // there is none.
        AccSummary NLV_s = AccountSummaryS.stream()
                .filter(i -> i.getTag().equals("NetLiquidation"))
                .filter(i -> i.getAccount().equals(prop.getString("account_id"))).findAny().orElse(null);
        // Without a net liquidation value no percentage can be formed, so the job stops here
        // before any order is placed.
        if (NLV_s == null) {
            printLogAndUI("No Net Liquidation Value found for account " + prop.getString("account_id"), logger, textArea);
            return;
        }
        printLogAndUI("Net Liquidation Value: " + df.format(NLV_s.getValue()) + " "+ NLV_s.getCurrency(), logger, textArea);

        AccSummary Cash_s = AccountSummaryS.stream()
                .filter(i -> i.getTag().equals("TotalCashValue"))
                .filter(i -> i.getAccount().equals(prop.getString("account_id"))).findAny().orElse(null);


        // Each lookup fetches a fresh position list and picks the entry for the configured account
        // and the ETF's symbol; a null result counts as 0 % in printAllocation.
        Position qqs_pos = he.getPosition(logger, prop.getString("account_id"), ce.get_QQQ_etf_eu().symbol(), ibWrapper.getPositionsSync(logger));
        double current_qqs = printAllocation("Nasdaq", qqs_pos, NLV_s, logger);

        // Cash Allocation
        Double cash_usd = Cash_s.getValue();
        // Cash share of NLV, e.g. 12000 cash on an NLV of 120000 prints 10.00 %; the amount is
        // labelled EUR as fetched, without conversion.
        printLogAndUI("Current Cash Allocation: " + df.format(cash_usd) + " EUR | "+
                        df.format((cash_usd / NLV_s.getValue())*100) + " %",
                logger, textArea);

        Position vola_pos = he.getPosition(logger, prop.getString("account_id"), ce.get_VIXM_etf_eu().symbol(), ibWrapper.getPositionsSync(logger));
        double current_vola = printAllocation("Vola", vola_pos, NLV_s, logger);

        Position em_pos = he.getPosition(logger, prop.getString("account_id"), ce.get_EMIM_etf_eu().symbol(), ibWrapper.getPositionsSync(logger));
        double current_em = printAllocation("EM", em_pos, NLV_s, logger);

        Position gold_pos = he.getPosition(logger, prop.getString("account_id"), ce.get_GLD_etf_eu().symbol(), ibWrapper.getPositionsSync(logger));
        double current_gold = printAllocation("Gold", gold_pos, NLV_s, logger);

        printLogAndUI("---------------------------------", logger, textArea);


        // Targets are applied to the planned capital, capped at NLV: a planned 150000 with an NLV
        // of 120000 uses 120000.
        double planned_capital = prop.getDouble("planned_capital");
        if (planned_capital > NLV_s.getValue()) {
            printLogAndUI("Planned Capital is more than NLV, Planned Capital is set to NLV", logger, textArea);
            planned_capital = NLV_s.getValue();
        }

        // Assets are handled one after another with the NLV and current percentages read above, so
        // orders placed for one asset do not change the figures used for the next.
        rebalanceJob("Nasdaq", prop.getDouble("nasdaq_percent_target"), current_qqs, ce.get_QQQ_etf_eu(), qqs_pos, NLV_s.getValue(), planned_capital, ibWrapper, prop, logger);
        printLogAndUI("---------------------------------", logger, textArea);
        rebalanceJob("EM", prop.getDouble("em_percent_target"), current_em, ce.get_EMIM_etf_eu(), em_pos, NLV_s.getValue(), planned_capital, ibWrapper, prop, logger);
        printLogAndUI("---------------------------------", logger, textArea);
        rebalanceJob("Vola", prop.getDouble("vola_percent_target"), current_vola, ce.get_VIXM_etf_eu(), vola_pos, NLV_s.getValue(), planned_capital, ibWrapper, prop, logger);
        printLogAndUI("---------------------------------", logger, textArea);
        rebalanceJob("Gold", prop.getDouble("gold_percent_target"), current_gold, ce.get_GLD_etf_eu(), gold_pos, NLV_s.getValue(), planned_capital, ibWrapper, prop, logger);
        printLogAndUI("---------------------------------", logger, textArea);
    }

    /**
     * Compares one asset's current percentage of NLV with its target percentage and, if they
     * differ by more than 4 points, sends one limit order sized from the EUR gap at the mid price.
     * The EUR amounts use planned_capital for the target and NLV for the current value. position
     * must be non-null whenever the current amount exceeds the target, because the sell branch
     * reads its quantity.
     */
    private void rebalanceJob(String name, double target, double current,
                                   Contract contract,
                                   Position position,
                                   Double NLV,
                                   double planned_capital,
                                   EWrapperImpl ibWrapper,
                                   PropertiesConfiguration prop,
                                   Logger logger) {

        printLogAndUI("Rebalance", logger, textArea);
        // Define a DecimalFormat instance with the desired pattern and the US locale
        // Define a DecimalFormatSymbols instance with the US locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols); // 2 decimals,

        // setup/requisits
        ContractHelperETF ce = new ContractHelperETF();

        // compute target value
        double target_in_eur = planned_capital * (target/100);
        // Worked example: planned capital 100000 and target 30 give 30000 EUR; NLV 120000 and
        // current 20 give 24000 EUR. The 10-point gap exceeds the tolerance, so 6000 EUR is
        // bought, which at a mid price of 95 is floor(63.2) = 63 shares.
        double current_in_eur = NLV * (current/100);

        // The mid price sizes the order; the bid or ask fetched later becomes the limit price.
        double curr_contract_price = ce.get_contract_price_mid(logger, contract, ibWrapper, lang_strings);

        printLogAndUI("Target " + name + " Allocation: " + df.format(target_in_eur) + " EUR", logger, textArea);

        logger.info("current alloc %: " + df.format(current));
        logger.info("current alloc EUR: " + df.format(current_in_eur));
        logger.info("target alloc %: " + df.format(target));
        logger.info("target alloc EUR: " + df.format(target_in_eur));

        // The tolerance compares the raw percentages, e.g. target 30 against current 27 is 3
        // points and leaves the position alone, even when planned capital and NLV differ.
        if (Math.abs(target - current) > 4) { // 4% tolerance
            printLogAndUI("Rebalancing of " + name + " required.", logger, textArea);

            // without a valid price the share count cannot be computed
            if (curr_contract_price <= 0) {
                printLogAndUI(name + " price invalid", logger, textArea);
                return;
            }

            if (current_in_eur > target_in_eur) { // reduce position
                double diff_in_eur = Math.abs(target_in_eur - current_in_eur);
                // Sells round up, e.g. 18000 EUR at 95 gives ceil(189.5) = 190 shares, so the
                // reduction covers at least the EUR gap.
                int shares = (int) Math.ceil(diff_in_eur / curr_contract_price);
                printLogAndUI("Adjust " + name + " allocation, Sell: " + df.format(diff_in_eur) + " EUR" +
                        ", Shares: " + shares, logger, textArea);
                if (shares > 0) {
                    // The sale is capped at the shares held, e.g. 190 requested with 150 held
                    // sells 150 and closes the position; intValue drops any fractional part.
                    if (shares > position.getPos().value().doubleValue()) { //close position
                        shares = position.getPos().value().intValue();
                    }
                    // Sell orders are limited at the current ask, and auto_transmit from the
                    // settings is passed to LmtOrder as the transmit flag.
                    ce.LmtOrder(logger, ibWrapper, contract, shares, "SELL", prop.getString("account_id"), prop.getBoolean("auto_transmit"), ce.get_contract_price_ask(logger, contract, ibWrapper, lang_strings));
                }

            } else { // increase position
                double diff_in_eur = Math.abs(target_in_eur - current_in_eur);
                // Buys round down so the purchase stays within the EUR gap at the mid price; a gap
                // smaller than one share gives 0 and no order.
                int shares = (int) Math.floor(diff_in_eur / curr_contract_price);
                printLogAndUI("Adjust " + name + " allocation, Buy: " + df.format(diff_in_eur) + " EUR" +
                        ", Shares: " + shares, logger, textArea);
                if (shares > 0){
                    // Buy orders are limited at the current bid.
                    ce.LmtOrder(logger, ibWrapper, contract, shares, "BUY", prop.getString("account_id"), prop.getBoolean("auto_transmit"), ce.get_contract_price_bid(logger, contract, ibWrapper, lang_strings));
                }
            }
        }
        else {
            printLogAndUI("Rebalancing of " + name + " not required, within threshold.", logger, textArea);
        }
    }

    /**
     * Prints the account's NLV, the planned capital, each asset's current value and share, and the
     * cash share, without placing any orders.
     */
    private void getCurrentAllocationjob(Logger logger) {

        // Define a DecimalFormat instance with the desired pattern and the US locale
        // Define a DecimalFormatSymbols instance with the US locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols); // 2 decimals,

        // setup/requisits
        ContractHelperETF ce = new ContractHelperETF();

        // Same connection lookup and 500 ms pause as in RebalanceJob; this local reference shadows
        // the field.
        EWrapperImpl ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList <AccSummary> AccountSummaryS = ibWrapper.reqAccountSummary("All");

        AccSummary NLV_s = AccountSummaryS.stream()
                .filter(i -> i.getTag().equals("NetLiquidation"))
                .filter(i -> i.getAccount().equals(prop.getString("account_id"))).findAny().orElse(null);

        printLogAndUI("Current Allocation:", logger, textArea);
        printLogAndUI("Net Liquidation Value: " + df.format(NLV_s.getValue()) + " "+ NLV_s.getCurrency(), logger, textArea);
        // Planned capital is shown as configured; only RebalanceJob caps it at NLV, and here it is
        // merely noted when it is larger.
        printLogAndUI("Planned Capital: " + df.format(prop.getDouble("planned_capital")) + " EUR", logger, textArea);
        if (prop.getDouble("planned_capital") > NLV_s.getValue()) {
            printLogAndUI("fyi: Planned Capital is more than NLV.", logger, textArea);
        }

        AccSummary Cash_s = AccountSummaryS.stream()
                .filter(i -> i.getTag().equals("TotalCashValue"))
                .filter(i -> i.getAccount().equals(prop.getString("account_id"))).findAny().orElse(null);

        // Assets print in the order Nasdaq, Vola, EM, Gold; the returned percentages are not
        // needed here and are discarded.
        printAllocation("Nasdaq", he.getPosition(logger, prop.getString("account_id"), ce.get_QQQ_etf_eu().symbol(), ibWrapper.getPositionsSync(logger)), NLV_s, logger);
        printAllocation("Vola", he.getPosition(logger, prop.getString("account_id"), ce.get_VIXM_etf_eu().symbol(), ibWrapper.getPositionsSync(logger)), NLV_s, logger);
        printAllocation("EM", he.getPosition(logger, prop.getString("account_id"), ce.get_EMIM_etf_eu().symbol(), ibWrapper.getPositionsSync(logger)), NLV_s, logger);
        printAllocation("Gold", he.getPosition(logger, prop.getString("account_id"), ce.get_GLD_etf_eu().symbol(), ibWrapper.getPositionsSync(logger)), NLV_s, logger);


        // Cash Allocation
        Double cash_usd = Cash_s.getValue();
        // The cash share uses the same formula as in RebalanceJob.
        printLogAndUI("Current Cash Allocation: " + df.format(cash_usd) + " EUR | "+
                        df.format((cash_usd / NLV_s.getValue())*100) + " %",
                        logger, textArea);
        printLogAndUI("---------------------------------", logger, textArea);
    }

    /**
     * Prints an asset's current EUR value and its share of NLV and returns that share in percent;
     * for example, 100 shares at a mid price of 95 on an NLV of 120000 print 9500.00 EUR | 7.92 %
     * and return about 7.92.
     */
    private double printAllocation(String name, Position position, AccSummary NLV_s, Logger logger) {
        ContractHelperETF ce = new ContractHelperETF();
        // A missing position keeps current at 0, so the method prints 0.00 and returns 0.
        double current = 0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols); // 2 decimals,
        if (position == null){
            printLogAndUI("Current " + name + " Allocation: " + "0.00" + " EUR | "+ df.format(current) + " %",
                    logger, textArea);
        } else {
            double price = ce.get_contract_price_mid(logger, position.getContract(), ibWrapper, lang_strings);
            if (price <= 0) {
                printLogAndUI(name + " price invalid", logger, textArea);
                // An unusable price yields NaN, so rebalanceJob sees no gap beyond the tolerance
                // and places no order for this asset.
                return Double.NaN;
            }
            // Value is quantity times mid price, priced through the field connection.
            current = position.getPos().value().doubleValue() * price;
            printLogAndUI("Current " + name + " Allocation: " + df.format(current) + " EUR | "+ df.format((current / NLV_s.getValue())*100) + " %",
                    logger, textArea);
        }
        // The returned percentage is computed from the unrounded value; only the printed text is
        // rounded to two decimals.
        return current/NLV_s.getValue()*100;
    }



    // ---------------------
    // ### OTHER FUNCTIONS
    // ---------------------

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

    /**
     * Disables both job buttons together, allocation and rebalance.
     */
    public void deactStartBtn() {
        start_b.setEnabled(false);
        but_os_cb.setEnabled(false);
    }

    /**
     * Disables only the allocation button, leaving rebalance unchanged.
     */
    public void deactServerStartBtn(){ start_b.setEnabled(false);}
    public void actStartBtn() {
        start_b.setEnabled(true);
        but_os_cb.setEnabled(true);
    }
    /**
     * Enables only the rebalance button.
     */
    public void actStartBtnOS(){ but_os_cb.setEnabled(true);}

    public JTextArea getTextArea() {
        return textArea;
    }

    public TrafficLightPanelOC getTLPanel() {
        return tlPanel;
    }

    // ---------------------
    // ### GUI Elements
    // ---------------------

    private void addGB(Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipad_x, int ipad_y) {
        // Adds to the frame's content with a new GridBagConstraints filled field by field from the
        // arguments; addComponentToJFrame below does the same for a given panel and takes its
        // arguments in the same order.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        gridBagConstraints.gridheight = height;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = ipad_x;
        gridBagConstraints.ipady = ipad_y;
        add(component, gridBagConstraints);
    }

    /**
     * Same mapping as addGB, but into the panel passed in; every call builds its own constraints
     * object, so one call's settings never carry over to the next.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipad_x, int ipad_y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        gridBagConstraints.gridheight = height;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = ipad_x;
        gridBagConstraints.ipady = ipad_y;
        panel.add(component, gridBagConstraints);
    }

    // ---------------------
    // ### Other
    // ---------------------
    private double rint(double value, int places) {
        // Rounds to the given decimal places with Math.rint, which sends ties to the even
        // neighbour: rint(1.237, 2) gives 1.24, and rint(0.125, 2) gives 0.12 because 12.5 rounds
        // to 12.
        double factor = Math.pow(10, places);
        return Math.rint(value * factor) / factor;
    }

    /**
     * Writes one message to the logger and to the given text area; the area line gets the helper's
     * readable timestamp, a colon and a trailing newline.
     */
    public void printLogAndUI(String str, Logger logger, JTextArea ta) {
        logger.info(str);
        ta.append(he.nowReadable() + ": " + str + "\n");
    }
}
