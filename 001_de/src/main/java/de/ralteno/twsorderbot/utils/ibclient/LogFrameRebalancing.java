/*
 * A Swing window for checking and rebalancing one account across four ETF holdings plus cash. The
 * constructor builds a row of help, settings, report and rebalance buttons above a log area, gets
 * the shared wrapper instance and runs module setup and the license and disclaimer check. The
 * settings window edits the shared PropertiesConfiguration and, when it is closed, writes each
 * value back to the property file; the buttons are disabled while it is open. The report and
 * rebalance buttons each run their job on a new thread. Both jobs read account values and
 * positions through the wrapper and compute percent-of-NLV allocations with printAllocation; the
 * rebalance job then calls rebalanceJob once per asset, which may place a limit order. All output
 * goes through printLogAndUI to both the logger and the text area.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;

import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.AccountSummary;
import de.ralteno.twsorderbot.utils.OrderProgressPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

public class LogFrameRebalancing extends JFrame {
    /**
     * Shared configuration: the jobs read account id, targets, planned capital and auto_transmit
     * from it, and the settings window writes edited values into it.
     */
    PropertiesConfiguration prop;
    /**
     * Log view that printLogAndUI appends to; the jobs write to it from their worker threads.
     */
    JTextArea textArea;
    OrderProgressPanel tlPanel;
    Helpers helpers;
    String propertyFilename;
    JButton settings_b;
    private JButton start_b;
    JButton help_b, but_os_cb;
    CountDownLatch latch;
    LanguageStrings lang_strings;
    /**
     * Wrapper obtained in the constructor; printAllocation uses this instance for its price
     * requests, while the jobs get their own instance through the getInstance overload that also
     * takes the language strings.
     */
    private EWrapperImpl ibWrapper;
    /**
     * Set while a rebalance thread runs, so that at most one RebalanceJob runs at a time.
     */
    private final AtomicBoolean rebalanceRunning = new AtomicBoolean(false);


    public LogFrameRebalancing(String title, Logger logger, PropertiesConfiguration prop, Helpers helpers, CountDownLatch latch, String propertyFilename, String logo_path, LanguageStrings lang_strings) {

        super(title);

        this.prop = prop;
        this.helpers = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;


        //Basic setup
        setSize(1000, 1000);
        // Closing the main window exits the whole JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // A logo_path starting with '/' resolves from the classpath root; otherwise it resolves
        // relative to this class's package.
        URL resource = getClass().getResource(logo_path);
        ImageIcon imageIcon = new ImageIcon(resource);
        setIconImage(imageIcon.getImage());
        setLayout(new GridBagLayout());

        //put window on top
        setAlwaysOnTop(true);

        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new GridBagLayout());

        //Help Button
        help_b = new JButton(this.lang_strings.lookup("gui_help_con"));
        help_b.setFocusable(false);
        // Row 0 of generalPanel holds the four buttons in columns 0 to 3: help, settings, report
        // and rebalance.
        addComponentToJFrame(generalPanel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        {
            // This runs during construction, before the rest of the window is built, so the port,
            // client id and license checks happen before any button exists.
            this.ibWrapper = EWrapperImpl.getInstance(this.prop.getInt("client_id"), this.prop.getInt("port"), logger);

            TradeBotModules tradeBotModules = new TradeBotModules();
            // The language strings are handed to the modules before the module calls that also
            // receive the logger and properties.
            tradeBotModules.setLanguagFile(this.lang_strings);
            tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, this.ibWrapper, this.prop);
            //Marketdata types: 1=Live, 2=Frozen, 3=Delayed, 4=Delayed Frozen
            this.ibWrapper.setMarketdatatype(2);
            // Receives this frame and the properties, and runs while the frame is on top and not
            // yet visible.
            tradeBotModules.CheckLicenseAndUsageAndDisclaimer(logger, this.prop.getString("nickname"), this, this.prop);
        }
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help text is HTML from the language file, with each "---" turned into "="
                // before it is rendered.
                JEditorPane textPane = new JEditorPane("text/html", lang_strings.lookup("help_content").replace("---", "="));
                textPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent hle) {
                        // Only a click (ACTIVATED) reacts, not hovering; every link in the help
                        // text opens the same fixed address in the desktop browser.
                        if (hle.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failure to open the browser is rethrown unchecked on the Swing
                                // event thread, so the help dialog itself stays open.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                textPane.setEditable(false);
                // With a null parent the dialog is centred on the screen instead of on this frame.
                JOptionPane.showMessageDialog(null, textPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        //settings button
        settings_b = new JButton(this.lang_strings.lookup("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(generalPanel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JFrame frame = new JFrame(lang_strings.lookup("gui_settings"));
                // DISPOSE_ON_CLOSE only closes this window; the program keeps running, and the
                // listener added below still receives windowClosing.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setSize(700, 700);
                frame.setLocationRelativeTo(null);
                frame.setAlwaysOnTop(true);

                // All four buttons stay disabled while settings are open, so no job and no second
                // settings window can start until windowClosing enables them again.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                frame.add(tabbedPane);

                // Panel for Technical Stuff
                JPanel panel = new JPanel();
                panel.setLayout(new GridBagLayout());
                tabbedPane.addTab((lang_strings.lookup("technical")), panel);

                // Fields are filled from the current properties; their text is only read back when
                // the window closes.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(panel, new JLabel(lang_strings.lookup("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel, new JLabel(lang_strings.lookup("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel, new JLabel(lang_strings.lookup("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row takes the spare vertical space, so the rows above stay
                // at the top of the tab.
                addComponentToJFrame(panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // General Panel
                JPanel legal = new JPanel();
                legal.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.lookup("general"), legal);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.lookup("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(legal, new JLabel(lang_strings.lookup("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(legal, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // The key is shown masked; when saved, the char array from getPassword becomes a
                // String again.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(legal, new JLabel(lang_strings.lookup("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(legal, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Trade configuration panel
                JPanel tradeConf = new JPanel();
                tradeConf.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.lookup("trade_conf"), tradeConf);

                // Tabs are added in the order technical (0), general (1), trade configuration (2),
                // so this opens the trade tab; it must follow the third addTab, because
                // JTabbedPane throws IndexOutOfBoundsException for an index that does not exist
                // yet.
                tabbedPane.setSelectedIndex(2);

                JCheckBox transmit_order = new JCheckBox(lang_strings.lookup("transmit_order"));
                transmit_order.setSelected(prop.getBoolean("auto_transmit"));
                addComponentToJFrame(tradeConf, transmit_order, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
                addComponentToJFrame(tradeConf, new JLabel(lang_strings.lookup("desc_transmi_order")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

                JTextField planned_capital = new JTextField(prop.getString("planned_capital"));
                addComponentToJFrame(tradeConf, new JLabel("Planned Capital in EUR:"), 0, 2, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConf, planned_capital, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Row 4 is left empty; GridBagLayout gives an empty row no height, so the
                // separator comes straight after the capital field.
                addComponentToJFrame(tradeConf, new JSeparator(), 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

                JTextField nasdaq_percent_target = new JTextField(prop.getString("nasdaq_percent_target"));
                addComponentToJFrame(tradeConf, new JLabel("Target Nasdaq Allocation in %:"), 0, 6, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConf, nasdaq_percent_target, 0, 7, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField em_percent_target = new JTextField(prop.getString("em_percent_target"));
                addComponentToJFrame(tradeConf, new JLabel("Target EM Allocation in %:"), 0, 8, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConf, em_percent_target, 0, 9, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField vola_percent_target = new JTextField(prop.getString("vola_percent_target"));
                addComponentToJFrame(tradeConf, new JLabel("Target Vola Allocation in %:"), 0, 10, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConf, vola_percent_target, 0, 11, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField gold_percent_target = new JTextField(prop.getString("gold_percent_target"));
                addComponentToJFrame(tradeConf, new JLabel("Target Gold Allocation in %:"), 0, 12, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tradeConf, gold_percent_target, 0, 13, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // There is no cash target field; the rebalance job only trades the four ETFs, so
                // cash moves only as a result of those orders.
                addComponentToJFrame(tradeConf, new JLabel("Cash allocation will be the remaining amount."), 0, 14, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

                frame.setVisible(true);
                // Saving happens only in windowClosing, so edits take effect when the user closes
                // the window and not while typing.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {

                        // The in-memory properties are updated first, so the next job reads the
                        // new values at once; numeric fields are stored as typed text and parsed
                        // later by getInt or getDouble.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("auto_transmit", transmit_order.isSelected());
                        prop.setProperty("planned_capital", planned_capital.getText());
                        prop.setProperty("nasdaq_percent_target", nasdaq_percent_target.getText());
                        prop.setProperty("gold_percent_target", gold_percent_target.getText());
                        prop.setProperty("em_percent_target", em_percent_target.getText());
                        prop.setProperty("vola_percent_target", vola_percent_target.getText());

                        // Each key is then written to the property file one at a time; booleans
                        // are written as "true" or "false" via Boolean.toString.
                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helpers.updateProperty(propertyFilename, "auto_transmit", Boolean.toString(prop.getBoolean("auto_transmit")), logger);
                        helpers.updateProperty(propertyFilename, "planned_capital", prop.getString("planned_capital"), logger);
                        helpers.updateProperty(propertyFilename, "nasdaq_percent_target", prop.getString("nasdaq_percent_target"), logger);
                        helpers.updateProperty(propertyFilename, "gold_percent_target", prop.getString("gold_percent_target"), logger);
                        helpers.updateProperty(propertyFilename, "em_percent_target", prop.getString("em_percent_target"), logger);
                        helpers.updateProperty(propertyFilename, "vola_percent_target", prop.getString("vola_percent_target"), logger);

                        // Re-enables the four buttons that were disabled when the window opened.
                        actHelpBtn();
                        actSettingsBtn();
                        actStartBtn();
                    }
                });
            }
        });

        start_b = new JButton("Get Current Allocation");
        start_b.setFocusable(true);
        addComponentToJFrame(generalPanel, start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // Each click starts a new thread for the report job, which only reads and prints values
        // and places no orders; this button has no running flag.
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread() {
                    @Override
                    public void run() {
                        getCurrentAllocationjob(logger );
                    }
                }.start();
            }
        });

        //Rebalance button
        but_os_cb = new JButton("Rebalance");
        but_os_cb.setFocusable(false);
        //add actionListener
        but_os_cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // compareAndSet lets a click through only when no rebalance is running; a click
                // during a run is ignored without a message.
                if (!rebalanceRunning.compareAndSet(false, true)) {
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The finally block clears the flag even when RebalanceJob throws, for
                            // example on interruption, so the button works again afterwards.
                            RebalanceJob( logger );
                        } finally {
                            rebalanceRunning.set(false);
                        }
                    }
                }.start();
            }
        });
        // weightx 1 on the last button takes the spare width, keeping the four buttons packed to
        // the left.
        addComponentToJFrame(generalPanel, but_os_cb, 3, 0, 1, 1, GridBagConstraints.NONE, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // The frame's own grid has three rows: the button panel, a separator, and the log area,
        // which gets weight 1 in both directions and so fills the rest.
        addGB(generalPanel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        //Text area to display logs
        textArea = new JTextArea();
        textArea.setEditable(false);
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        addGB(new JScrollPane(textArea), 0, 2, 1, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);


        setVisible(true);
        validate();

        //bring back to normal
        setAlwaysOnTop(false);

    }

    /**
     * Reads NLV and cash for the configured account, computes each ETF's share of NLV, caps
     * planned capital at NLV, then runs rebalanceJob for Nasdaq, EM, Vola and Gold in that order.
     * All four allocations are computed before any order is placed, so every decision uses the
     * same snapshot taken before trading.
     */
    private void RebalanceJob(Logger logger) {
        // Define locale and symbols to use dot instead of comma
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        ContractHelperETF contractHelperETF = new ContractHelperETF();

        // Get ewrapper instance
        EWrapperImpl eWrapper0 = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);

        //short pause before requesting account data
        try {
            // Waits half a second before the account request; an interrupt ends the job with an
            // unchecked exception, and the caller's finally block still clears the running flag.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //Get Net Liquidation Value
        ArrayList<AccountSummary> allAccountTagValues = eWrapper0.reqAccountSummary("All");
        // The "All" summary holds rows for every account and tag, so rows are filtered by tag and
        // by the configured account id; if none match, the job stops below before any order is
        // placed.
        AccountSummary NetLiquidation = allAccountTagValues.stream()
                .filter(x -> x.getTag().equals("NetLiquidation"))
                .filter(x -> x.getAccount().equals(prop.getString("account_id")))
                .findAny()
                .orElse(null);
        if (NetLiquidation == null) {
            printLogAndUI(("Net Liquidation Value not found for account " + prop.getString("account_id")), logger, textArea);
            return;
        }
        printLogAndUI(("Net Liquidation Value: " + df.format(NetLiquidation.getValue()) + " " + NetLiquidation.getCurrency()), logger, textArea);

        //Get Cash
        AccountSummary TotalCashValue = allAccountTagValues.stream()
                .filter(x -> x.getTag().equals("TotalCashValue"))
                .filter(x -> x.getAccount().equals(prop.getString("account_id")))
                .findAny()
                .orElse(null);

        //Get Current Allocation Nasdaq
        Position currentAlloc_nasdaq_p1 = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_QQQ_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        double currentAlloc_nasdaq;
        {
            // Percent of NLV. It is 0 when there is no position and NaN when there is no valid
            // price. The Position itself is kept, because rebalanceJob caps sells at its size.
            double temp_allocation = printAllocation("Nasdaq", currentAlloc_nasdaq_p1, NetLiquidation, logger);
            currentAlloc_nasdaq = temp_allocation;
        }

        //Get Current Allocation cash
        Double currentAlloc_cash;
        currentAlloc_cash = TotalCashValue.getValue();
        // Cash is only printed, as EUR and as percent of NLV; it takes no part in the order
        // decisions.
        printLogAndUI(("Current Cash Allocation: " + df.format(currentAlloc_cash) + " EUR | " + df.format((currentAlloc_cash / NetLiquidation.getValue()) * 100) + " %"), logger, textArea);

        //Get Current Allocation Vola
        Position currentAlloc_vola_p1 = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_VIXM_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        double currentAlloc_vola;
        {
            double temp_allocation = printAllocation("Vola", currentAlloc_vola_p1, NetLiquidation, logger);
            currentAlloc_vola = temp_allocation;
        }

        //Get Current Allocation em
        Position currentAlloc_em_p1 = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_EMIM_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        double currentAlloc_em;
        {
            double temp_allocation = printAllocation("EM", currentAlloc_em_p1, NetLiquidation, logger);
            currentAlloc_em = temp_allocation;
        }

        //Get Current Allocation gold
        Position currentAlloc_gold_p1 = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_GLD_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        double currentAlloc_gold;
        {
            double temp_allocation = printAllocation("Gold", currentAlloc_gold_p1, NetLiquidation, logger);
            currentAlloc_gold = temp_allocation;
        }

        printLogAndUI(("---------------------------------"), logger, textArea);

        //planned capital, capped at NLV
        double planned_capital = prop.getDouble("planned_capital");
        // Example: planned capital 120000 with NLV 100000 leads to targets computed on 100000.
        if(planned_capital > NetLiquidation.getValue()){
            printLogAndUI("Planned Capital is more than NLV, Planned Capital is set to NLV", logger, textArea);
            planned_capital = NetLiquidation.getValue();
        }

        //REBALANCE NASDAQ
        rebalanceJob("Nasdaq", prop.getDouble("nasdaq_percent_target"), currentAlloc_nasdaq, contractHelperETF.get_QQQ_etf_eu(), currentAlloc_nasdaq_p1, NetLiquidation.getValue(), planned_capital, eWrapper0, prop, logger);
        printLogAndUI(("---------------------------------"), logger, textArea);

        //REBALANCE EM
        rebalanceJob("EM", prop.getDouble("em_percent_target"), currentAlloc_em, contractHelperETF.get_EMIM_etf_eu(), currentAlloc_em_p1, NetLiquidation.getValue(), planned_capital, eWrapper0, prop, logger);
        printLogAndUI(("---------------------------------"), logger, textArea);

        //REBALANCE VOLA
        rebalanceJob("Vola", prop.getDouble("vola_percent_target"), currentAlloc_vola, contractHelperETF.get_VIXM_etf_eu(), currentAlloc_vola_p1, NetLiquidation.getValue(), planned_capital, eWrapper0, prop, logger);
        printLogAndUI(("---------------------------------"), logger, textArea);

        //REBALANCE GOLD
        rebalanceJob("Gold", prop.getDouble("gold_percent_target"), currentAlloc_gold, contractHelperETF.get_GLD_etf_eu(), currentAlloc_gold_p1, NetLiquidation.getValue(), planned_capital, eWrapper0, prop, logger);
        printLogAndUI(("---------------------------------"), logger, textArea);
    }

    /**
     * Decides and places at most one limit order for a single ETF. The percent threshold decides
     * whether to act at all; the EUR comparison decides between buying and selling; and the mid
     * price converts the EUR difference into a whole number of shares. actualAllocationProz is
     * percent of NettoPortfolioValue; targetAllocaingProz is percent of targetAllocPlannedCapital.
     */
    private void rebalanceJob(String currentAllocationName, double targetAllocaingProz, double actualAllocationProz, Contract ContractEtf, Position currentAllocation, Double NettoPortfolioValue, double targetAllocPlannedCapital,   EWrapperImpl eWrapper, PropertiesConfiguration properties, Logger logger) {
        printLogAndUI("Rebalance", logger, textArea);

        // Define locale and symbols to use dot instead of comma
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        ContractHelperETF EtfContracts = new ContractHelperETF();

        double targetAllocDivinded = (targetAllocaingProz) / 100;
        // Target in EUR: for example 50000 planned capital at 30 % gives 15000.
        double target_allo_nasdaq = targetAllocPlannedCapital * targetAllocDivinded;

        // Current value in EUR rebuilt from the percentage: 20 % of an NLV of 100000 gives 20000.
        // A NaN percentage gives NaN here, which the check below catches before it is used.
        double currentAlloc_nasdaq = (NettoPortfolioValue) * (actualAllocationProz / 100);

        //target_allo_nasdaq minus currentAlloc_nasdaq
        double diff_nasdaq_eur = Math.abs(target_allo_nasdaq - currentAlloc_nasdaq);

        // The mid price is used only to turn EUR into shares; the order's limit price is fetched
        // separately as ask for sells and bid for buys.
        double contract_price_nasdaq = EtfContracts.get_contract_price_mid(logger, ContractEtf, eWrapper, lang_strings);
        // A non-positive mid price or a NaN current percentage from printAllocation skips this
        // asset without an order; the later assets are still processed.
        if (contract_price_nasdaq <= 0 || Double.isNaN(actualAllocationProz)) {
            printLogAndUI((currentAllocationName + " price invalid, rebalancing skipped."), logger, textArea);
            return;
        }

        printLogAndUI(("Target " + currentAllocationName + " Allocation: " + df.format(target_allo_nasdaq) + " EUR"), logger, textArea);

        logger.info("current alloc %: " + df.format(actualAllocationProz));
        logger.info("current alloc EUR: " + df.format(currentAlloc_nasdaq));
        logger.info("target alloc %: " + df.format(targetAllocaingProz));
        logger.info("target alloc EUR: " + df.format(target_allo_nasdaq));

        //if difference is > 4% e.g., 4 on the percentage scale re balance:
        if (Math.abs(targetAllocaingProz - actualAllocationProz) > 4) {
            printLogAndUI("Rebalancing of " + currentAllocationName + " required.", logger, textArea);

            // Only a holding worth strictly more EUR than its target sells. Every other case past the
            // threshold buys.
            if (currentAlloc_nasdaq > target_allo_nasdaq) {
                //calculate how many shares to sell, rounded up

                int shares = (int) Math.ceil(diff_nasdaq_eur / contract_price_nasdaq);

                printLogAndUI(("Adjust " + currentAllocationName + " allocation, Sell: " + df.format(diff_nasdaq_eur) + " EUR, Shares: " + shares), logger, textArea);

                if (shares > 0) {
                    // The held quantity is truncated to an int, so 2.7 shares count as 2; the sale
                    // is then capped at that number, so 4 computed against 3 held sells 3.
                    int total_share_nasdaq_pos = currentAllocation.position.value().intValue();
                    int shares_to_sell = shares;

                    //if shares_to_sell > total_share_nasdaq_pos then sell all shares
                    if (shares_to_sell > total_share_nasdaq_pos) {
                        shares_to_sell = total_share_nasdaq_pos;
                    }

                    // A SELL limit at the ask price for the configured account; auto_transmit is
                    // passed through as the order's transmit setting.
                    EtfContracts.LmtOrder(logger, eWrapper, ContractEtf, shares_to_sell, "SELL", properties.getString("account_id"), properties.getBoolean("auto_transmit"), EtfContracts.get_contract_price_ask(logger, ContractEtf, eWrapper, lang_strings));
                }

            } else {
                // Buys round down, so the order never spends more than the gap: 1000 EUR at 300
                // gives 3 shares (900 EUR), and a gap smaller than one share's price gives 0.
                int shares = (int) Math.floor(diff_nasdaq_eur / contract_price_nasdaq);

                printLogAndUI(("Adjust " + currentAllocationName + " allocation, Buy: " + df.format(diff_nasdaq_eur) + " EUR, Shares: " + shares), logger, textArea);

                // A buy of zero shares places no order, so gaps below one share's price are only
                // logged.
                if (shares > 0) {
                    // A BUY limit at the bid price, with the same account and transmit settings as
                    // sells.
                    EtfContracts.LmtOrder(logger, eWrapper, ContractEtf, shares, "BUY", properties.getString("account_id"), properties.getBoolean("auto_transmit"), EtfContracts.get_contract_price_bid(logger, ContractEtf, eWrapper, lang_strings));
                }
            }

        } else {
            printLogAndUI("Rebalancing of " + currentAllocationName + " not required, within threshold.", logger, textArea);
        }
    }

    /**
     * Prints the same figures RebalanceJob gathers (NLV, planned capital, each ETF's allocation
     * and cash) without placing orders. Planned capital is shown as configured, with a notice when
     * it exceeds NLV instead of being capped. The assets are printed in the order Nasdaq, Vola,
     * EM, Gold and then cash, and the return values of printAllocation are not used.
     */
    private void getCurrentAllocationjob(Logger logger) {
        // Define locale and symbols to use dot instead of comma
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        ContractHelperETF contractHelperETF = new ContractHelperETF();

        EWrapperImpl eWrapper0 = EWrapperImpl.getInstance(this.prop.getInt("client_id"), this.prop.getInt("port"), logger, lang_strings);

        //short pause before requesting account data
        try {
            // Same half-second pause as the rebalance job; an interrupt ends this report thread
            // with an unchecked exception.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //Get Net Liquidation Value
        ArrayList<AccountSummary> allAccountTagValues = eWrapper0.reqAccountSummary("All");
        // Same tag and account filter as in RebalanceJob.
        AccountSummary NetLiquidation = allAccountTagValues.stream()
                .filter(x -> x.getTag().equals("NetLiquidation"))
                .filter(x -> x.getAccount().equals(prop.getString("account_id")))
                .findAny()
                .orElse(null);
        printLogAndUI(("Current Allocation:"), logger, textArea);
        printLogAndUI(("Net Liquidation Value: " + df.format(NetLiquidation.getValue()) + " " + NetLiquidation.getCurrency()), logger, textArea);
        printLogAndUI(("Planned Capital: " + df.format(prop.getDouble("planned_capital")) + " EUR"), logger, textArea);

        if (prop.getDouble("planned_capital") > NetLiquidation.getValue()) {
            printLogAndUI(("fyi: Planned Capital is more than NLV."), logger, textArea);
        }

        //Get Cash
        AccountSummary TotalCashValue = allAccountTagValues.stream()
                .filter(x -> x.getTag().equals("TotalCashValue"))
                .filter(x -> x.getAccount().equals(prop.getString("account_id")))
                .findAny()
                .orElse(null);

        //Get Current Allocation Nasdaq
        Position nasdaq = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_QQQ_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        printAllocation("Nasdaq", nasdaq, NetLiquidation, logger);

        //Get Current Allocation Vola
        Position vola = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_VIXM_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        printAllocation("Vola", vola, NetLiquidation, logger);

        //Get Current Allocation EM
        Position em = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_EMIM_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        printAllocation("EM", em, NetLiquidation, logger);

        //Get Current Allocation gold
        Position gold = helpers.getPosition(logger, prop.getString("account_id"), contractHelperETF.get_GLD_etf_eu().symbol(), eWrapper0.getPositionsSync(logger));
        printAllocation("Gold", gold, NetLiquidation, logger);

        //Get Current Allocation cash
        Double currentAlloc_cash;

        currentAlloc_cash = TotalCashValue.getValue();
        printLogAndUI(("Current Cash Allocation: " + df.format(currentAlloc_cash) + " EUR | " + df.format((currentAlloc_cash / NetLiquidation.getValue()) * 100) + " %"), logger, textArea);

        printLogAndUI(("---------------------------------"), logger, textArea);

    }

    /**
     * Prints one asset's value in EUR and as percent of NLV and returns that percentage. A null
     * position prints zeros and returns 0. A position is valued as quantity times the mid price:
     * 40 shares at 350 give 14000 EUR, which is 14 % of an NLV of 100000.
     */
    private double printAllocation(String type, Position position, AccountSummary NetLiquidation, Logger logger) {
        ContractHelperETF contractHelperETF = new ContractHelperETF();
        double currentAlloc = 0;
        // Define locale and symbols to use dot instead of comma
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        if (position == null) {
            printLogAndUI(("Current " + type + " Allocation: 0.00 EUR | 0.00 %"), logger, textArea);
        } else {
            // Prices are requested through the constructor's wrapper instance, not the one the
            // calling job obtained.
            double contract_price_mid = contractHelperETF.get_contract_price_mid(logger, position.getContract(), this.ibWrapper, lang_strings);

            // A non-positive mid price logs a message and returns NaN, so callers can tell an
            // unknown allocation from 0 %.
            if (contract_price_mid <= 0) {
                printLogAndUI((type + " price invalid"), logger, textArea);
                return Double.NaN;
            }

            currentAlloc = position.position.value().doubleValue() * contract_price_mid;
            printLogAndUI(("Current " + type + " Allocation: " + df.format(currentAlloc) + " EUR | " + df.format((currentAlloc / NetLiquidation.getValue()) * 100) + " %"), logger, textArea);

        }
        // Also reached for a null position, where currentAlloc is still 0 and so 0 is returned.
        return (currentAlloc / NetLiquidation.getValue()) * 100;
    }

    /**
     * Disables and enables the buttons: the settings window uses these pairs to lock the UI while
     * it is open.
     */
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
     * Disables both the report and the rebalance button; deactServerStartBtn below disables only
     * the report button.
     */
    public void deactStartBtn() {
        start_b.setEnabled(false);
        but_os_cb.setEnabled(false);
    }

    public void deactServerStartBtn() {
        start_b.setEnabled(false);
    }

    public void actStartBtn() {
        start_b.setEnabled(true);
        but_os_cb.setEnabled(true);
    }

    /**
     * Enables only the rebalance button, leaving the report button as it is.
     */
    public void actStartBtnOS() {
        but_os_cb.setEnabled(true);
    }

    public JTextArea getTextArea() {
        return this.textArea;
    }

    public OrderProgressPanel getTLPanel() {
        return this.tlPanel;
    }

    /**
     * Places a component in the frame's own grid; JFrame.add forwards to the content pane, which
     * uses the GridBagLayout set in the constructor.
     */
    private void addGB(Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        // A new constraints object per call, so no settings carry over from one component to the
        // next.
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
        gridBagConstraints.ipadx = ipadx;
        gridBagConstraints.ipady = ipady;
        add(component, gridBagConstraints);
    }

    /**
     * Same as addGB but adds to the given panel, which needs its own GridBagLayout for the
     * constraints to apply.
     */
    private void addComponentToJFrame(JPanel target, Component source, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
        gridBagConstraints.ipadx = ipadx;
        gridBagConstraints.ipady = ipady;
        target.add(source, gridBagConstraints);
    }

    /**
     * Rounds to p decimal places: 3.14159 with p = 2 becomes 314.159, rint gives 314.0, and
     * dividing by 100 gives 3.14; Math.rint sends exact halves to the even neighbour.
     */
    private double rint(double value, int p) {
        double o = Math.pow(10, p);
        return Math.rint(o * value) / o;
    }

    public void printLogAndUI(String logMessage, Logger logger, JTextArea textArea0) {

        // Every message goes to the logger at INFO first, then to the text area with a readable
        // timestamp prefix from helpers.
        logger.info(logMessage);

        // Every call in this class passes the frame's own textArea; the parameter lets a caller
        // choose another area.
        textArea0.append(helpers.nowReadable() + ": " + logMessage + "\n");
    }

}
