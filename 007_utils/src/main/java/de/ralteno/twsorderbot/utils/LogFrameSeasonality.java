/*
 * Swing window that collects a stock symbol, an order amount, take-profit and stop-loss
 * percentages and entry/exit times. The Trade button starts a job on a separate thread; the job
 * validates the symbol through the broker wrapper, prices it and hands an entry-and-exit order
 * plan to ContractHelperETF. The toolbar also opens a help dialog and a settings dialog. The
 * settings dialog edits the shared PropertiesConfiguration and writes each edited key to the
 * property file when it is closed. The job reads its connection, account and license values from
 * that same configuration at the start of each run, so settings saved before pressing Trade apply
 * to that run.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.awt.Color;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Main window: the toolbar, the order input panel and the log area are all built in the
 * constructor, and printLogAndUI is the common output path for progress messages.
 */
public class LogFrameSeasonality extends JFrame {
    // properties for later reference
    PropertiesConfiguration prop;
    // GUI
    JTextArea textArea;
    TrafficLightPanelOC tlPanel;
    /**
     * Supplies the timestamp prefix for log lines and the per-key write of settings to the
     * property file.
     */
    Helpers he;
    /**
     * Path given to Helpers.updateProperty when the settings dialog closes; the in-memory prop is
     * updated first and this file second.
     */
    String propertyFilename;

    JButton settings_b;
    JButton help_b;
    JButton trade_button;

    CountDownLatch latch;
    /**
     * Looks up UI text by id; also handed to the wrapper and TradeBotModules so they use the same
     * language.
     */
    LanguageLoader lang_strings;
    private EWrapperImpl ibWrapper;
    Logger logger;

    /**
     * These fields are read only when a trade job starts, as raw text with surrounding whitespace
     * stripped; their default values are set in the constructor.
     */
    JTextField symbol_field;
    JTextField entry_field;
    JTextField exit_field;
    JTextField amount_field;
    JTextField take_profit_field;
    JTextField stop_loss_field;



    /**
     * Builds and shows the whole window, so the frame is already visible when the constructor
     * returns.
     */
    public LogFrameSeasonality(String titel,
                               Logger seasonalityLogger,
                               PropertiesConfiguration prop,
                               Helpers helpers,
                               CountDownLatch latch,
                               String propertyFilename,
                               String resourcePathOfIcon,
                               LanguageLoader lang) {

        super(titel);
        this.prop = prop;
        this.he = helpers;
        this.propertyFilename = propertyFilename; // store the property filename
        this.latch = latch;
        this.lang_strings = lang;

        this.logger = seasonalityLogger;

        // GUI
        setSize(1000, 1000);
        // Closing this window ends the whole application, unlike the settings dialog, which is
        // only disposed.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Set the window icon
        URL iconURL = getClass().getResource(resourcePathOfIcon);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage()); // Set the icon for the frame

        // GUI, help, settings, etc.
        setLayout(new GridBagLayout());
        // On top only while the window is built and shown; reset to false at the end, so the
        // window comes to the front once and can then be covered by other windows.
        setAlwaysOnTop(true);

        JPanel genJFrameToolPanel = new JPanel();
        genJFrameToolPanel.setLayout(new GridBagLayout());

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Toolbar columns: help at 0, settings at 1, trade at 2.
        addComponentToJFrame(genJFrameToolPanel, help_b, 0, 0, 1, 1,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The help text is HTML from the language file, and every "---" in it becomes "="
                // before rendering.
                JEditorPane messageArea = new JEditorPane("text/html", LogFrameSeasonality.this.lang_strings.getStringById("help_content").replace("---", "="));
                messageArea.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only clicks count; hover enter and exit events also reach this listener
                        // and are ignored. Every activated link opens the same fixed address,
                        // whatever link was clicked.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // Browser failures are rethrown as unchecked exceptions on the
                                // event dispatch thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                messageArea.setEditable(false);

                // Show the message dialog
                JOptionPane.showMessageDialog(null, messageArea, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(genJFrameToolPanel, settings_b, 1, 0, 1, 1,
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFrame settings_frame = new JFrame(LogFrameSeasonality.this.lang_strings.getStringById("gui_settings"));
                // Disposing frees only this dialog; the main window and its EXIT_ON_CLOSE
                // behaviour are untouched.
                settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings_frame.setSize(700, 700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);

                // All three toolbar buttons stay disabled while the dialog is open, so no trade
                // can start and no second dialog can open during editing. The closing handler
                // below re-enables them.
                LogFrameSeasonality.this.deactStartBtn();
                LogFrameSeasonality.this.deactHelpBtn();
                LogFrameSeasonality.this.deactSettingsBtn();

                // create JTabbedPane
                JTabbedPane tab_pane = new JTabbedPane();
                settings_frame.add(tab_pane);

                // First Tab
                JPanel first_tab_panel = new JPanel();
                first_tab_panel.setLayout(new GridBagLayout());
                tab_pane.addTab(LogFrameSeasonality.this.lang_strings.getStringById("technical"), first_tab_panel);

                // account_ID
                JTextField account_id = new JTextField(LogFrameSeasonality.this.prop.getString("account_id"));
                addComponentToJFrame(first_tab_panel, new JLabel(LogFrameSeasonality.this.lang_strings.getStringById("acc_id")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(first_tab_panel, account_id, 0, 1, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                // port
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(first_tab_panel, new JLabel(LogFrameSeasonality.this.lang_strings.getStringById("port")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(first_tab_panel, port, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                // client_id
                JTextField client_id = new JTextField(LogFrameSeasonality.this.prop.getString("client_id"));
                addComponentToJFrame(first_tab_panel, new JLabel(LogFrameSeasonality.this.lang_strings.getStringById("client_id")), 0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1 on the last row takes the spare vertical space and keeps the rows
                // packed at the top of the tab; the second tab does the same with its license row.
                addComponentToJFrame(first_tab_panel, client_id, 0, 5, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // Second Tab
                JPanel second_tab_panel = new JPanel();
                second_tab_panel.setLayout(new GridBagLayout());
                tab_pane.addTab(LogFrameSeasonality.this.lang_strings.getStringById("general"), second_tab_panel);

                // accept_legal_disclaimer
                JCheckBox accept_legal_disclaimer = new JCheckBox(LogFrameSeasonality.this.lang_strings.getStringById("acc_disc"));
                accept_legal_disclaimer.setSelected(LogFrameSeasonality.this.prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(second_tab_panel, new JLabel(LogFrameSeasonality.this.lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(second_tab_panel, accept_legal_disclaimer, 0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // License Key
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(LogFrameSeasonality.this.prop.getString("license_key"));
                LogFrameSeasonality.this.addComponentToJFrame(second_tab_panel, new JLabel(LogFrameSeasonality.this.lang_strings.getStringById("license_key")), 0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                LogFrameSeasonality.this.addComponentToJFrame(second_tab_panel, license_key, 0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // The closing listener is attached after the dialog is shown. It still catches the
                // close, because closing needs a user action that is handled later on the event
                // thread.
                settings_frame.setVisible(true);

                // overwrite property file on close
                settings_frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // The in-memory values are set first, so the disk writes below read them
                        // back from prop. The disclaimer is stored as a Boolean and turned into
                        // "true" or "false" for the file.
                        LogFrameSeasonality.this.prop.setProperty("account_id", account_id.getText());
                        LogFrameSeasonality.this.prop.setProperty("port", port.getText());;
                        LogFrameSeasonality.this.prop.setProperty("client_id", client_id.getText());
                        LogFrameSeasonality.this.prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        LogFrameSeasonality.this.prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // Update properties on disk
                        LogFrameSeasonality.this.he.updateProperty(LogFrameSeasonality.this.propertyFilename, "account_id", LogFrameSeasonality.this.prop.getString("account_id"), LogFrameSeasonality.this.logger);
                        LogFrameSeasonality.this.he.updateProperty(LogFrameSeasonality.this.propertyFilename, "port", LogFrameSeasonality.this.prop.getString("port"), LogFrameSeasonality.this.logger);
                        LogFrameSeasonality.this.he.updateProperty(LogFrameSeasonality.this.propertyFilename, "client_id", LogFrameSeasonality.this.prop.getString("client_id"), LogFrameSeasonality.this.logger);
                        LogFrameSeasonality.this.he.updateProperty(LogFrameSeasonality.this.propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), LogFrameSeasonality.this.logger);
                        LogFrameSeasonality.this.he.updateProperty(LogFrameSeasonality.this.propertyFilename, "license_key", LogFrameSeasonality.this.prop.getString("license_key"), LogFrameSeasonality.this.logger);

                        // Re-activate buttons
                        LogFrameSeasonality.this.actHelpBtn();
                        LogFrameSeasonality.this.actSettingsBtn();
                        LogFrameSeasonality.this.actStartBtn();
                    };
                });
            }
        });

        // trading button
        trade_button = new JButton("Trade");
        trade_button.setFocusable(true);
        trade_button.setBackground(Color.GREEN);

        trade_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The job blocks on the contract lookup, on market data and on a half-second
                // sleep, so it runs on its own thread to keep the window responsive. Each click
                // starts a new, independent job.
                Thread t2 = new Thread() {
                    public void run() {
                        SeasonalityJob(logger);
                    }
                };
                t2.start();
            }
        });



        // weightx 1 gives this cell the spare width; with fill NONE and a first-line-start anchor,
        // the button stays beside the other two at the left.
        addComponentToJFrame(genJFrameToolPanel, trade_button, 2, 0, 1, 1,
                GridBagConstraints.NONE, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Add the toolbar to the frame
        addGB(genJFrameToolPanel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START ,new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START ,new Insets(5, 0, 5, 0), 0, 0);


        JPanel inputsPanel = new JPanel();
        inputsPanel.setLayout(new GridBagLayout());

        // Label and field pairs take rows 0 to 11 of the inputs panel: label on the even row,
        // field on the odd row below it.
        this.symbol_field = new JTextField("MSFT");
        addComponentToJFrame(inputsPanel, new JLabel("Symbol"), 0, 0, 1, 1,
                GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, symbol_field, 0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        // Percent values are turned into absolute prices from the live price in SeasonalityJob,
        // not when they are typed.
        this.take_profit_field = new JTextField("10");
        addComponentToJFrame(inputsPanel, new JLabel("Take Profit in percent, calculated at order creation."), 0, 2, 1, 1,
                GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, take_profit_field, 0, 3, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        this.stop_loss_field = new JTextField("5");
        addComponentToJFrame(inputsPanel, new JLabel("Stop Loss in percent, calculated at order creation."), 0, 4, 1, 1,
                GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, stop_loss_field, 0, 5, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        // Must be a whole number: the job parses it with Integer.parseInt, so input such as
        // "1500.5" throws NumberFormatException and ends the job before any order.
        this.amount_field = new JTextField("1500");
        addComponentToJFrame(inputsPanel, new JLabel("Amount, in the currency of the instrument."), 0, 6, 1, 1,
                GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, amount_field, 0, 7, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        // Passed to the order helper as typed; this window does not check the date format.
        this.entry_field = new JTextField("20250427 10:10");
        addComponentToJFrame(inputsPanel, new JLabel("Entry Date and Time in US/Eastern Time zone, e.g.: 20250427 10:10"), 0, 8, 1, 1,
                GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, entry_field, 0, 9, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        this.exit_field = new JTextField("20250430 10:10");
        addComponentToJFrame(inputsPanel, new JLabel("Exit Date and Time in US/Eastern Time zone, e.g.: 20250430 10:10"), 0, 10, 1, 1,
                GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(inputsPanel, exit_field, 0, 11, 1, 1,
                GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
        // Add the inputs panel to the frame
        addGB(inputsPanel, 0, 2, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START ,new Insets(5, 10, 5, 10), 1, 1);

        // initialize LogJTextArea
        textArea = new JTextArea();
        textArea.setEditable(false);
        // ALWAYS_UPDATE makes the caret follow appended text, so the view scrolls to the newest
        // line even when the job appends from its own thread.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // weight 1,1 lets the log area take all remaining width and height of the frame.
        addGB(new JScrollPane(textArea), 0, 3, 1, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START ,new Insets(5, 10, 5, 10), 1, 1);

        setVisible(true);
        validate();

        setAlwaysOnTop(false);
    }



    /**
     * One trade run: logs the configuration, connects through the shared wrapper, checks license
     * and disclaimer, validates the symbol, prices it, then derives the quantity and the stop-loss
     * and take-profit prices and passes them on with the entry and exit times. Any failure or
     * early return stops the run before the order call.
     */
    private void SeasonalityJob(Logger logger) {
        // Create a DecimalFormat for US English (uses '.' as decimal separator)
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // US symbols force '.' as the decimal separator whatever the default locale; "#0.00" gives
        // at least one integer digit and two decimals with no grouping, e.g. 1234.5 becomes
        // "1234.50" and 0.5 becomes "0.50".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);

        // print prop stuff
        logger.info("Configuration: ");
        // Logs every configuration key with its value at the start of each run.
        Iterator<String> keys = prop.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            logger.info(key + ": " + prop.getString(key)); // This gets the string value of the property
        }
        logger.info("");

        ContractHelperETF contractHelperETF = new ContractHelperETF();
        // The wrapper is obtained from getInstance with the configured client id and port rather
        // than built here; non-numeric values in those keys make getInt throw before any
        // connection.
        EWrapperImpl wrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
        TradeBotModules funcs = new TradeBotModules();

        funcs.setLanguagFile(lang_strings);

        // license check and disclaimer
        funcs.CheckLicenseAndUsageAndDisclaimer(logger, prop.getString("nickname"), LogFrameSeasonality.this, prop);

        // market data print time and check for multiple accounts
        funcs.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, prop);

        // set market data type
        int mdt = 2;
        wrapper.setMarketdatatype(mdt);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // get contract to request data
        String symbol = symbol_field.getText().strip();
        // Builds a generic stock contract from the symbol as typed, after stripping whitespace.
        Contract con = contractHelperETF.get_con_stk_generic(symbol);

        // validate (request ContractDetails)
        logger.info("Validate: " + con.symbol());
        // Blocks until the wrapper returns its contract detail list for this contract.
        List<ContractDetails> x2 = wrapper.fetchContractDetailsSynchronously(con);
        // An empty result list or a null first element both mean the symbol was not found.
        ContractDetails cd = x2.isEmpty() ? null : x2.getFirst();
        if (cd == null) {
            printLogAndUI(lang_strings.getStringById("ul_not_found"));
            // Ends the run after the message, with no price lookup and no order.
            return;
        }
        logger.info("Validated: " + cd.longName());

        // find and log underlying price
        double underlying_price = funcs.getAndPrintUnderlyingPrice(logger, wrapper, con, cd);
        printLogAndUI(cd.contract().symbol() + ": " + decimalFormat.format(underlying_price) + " " + cd.contract().currency());

        // calculate number of shares
        int amount = Integer.parseInt(amount_field.getText().strip());
        amount = Math.abs(amount);
        int quantity = (int) Math.floor((double) amount / underlying_price);

        // entry and exit
        String entryDateTime = entry_field.getText().strip();
        String exitDateTime = exit_field.getText().strip();
        // Both percentages are applied to the current price. Example: price 100, stop loss 5 and
        // take profit 10 give sl = 100 * 0.95 = 95 and tp = 100 * 1.10 = 110.
        double sl = Double.parseDouble(stop_loss_field.getText().strip());
        sl = underlying_price * (1 - sl/100);
        double tp = Double.parseDouble(take_profit_field.getText().strip());
        tp = underlying_price * (1 + tp/100);

        // Uses the validated contract from the details rather than the generic one built from the
        // symbol, with the account id read from the configuration.
        contractHelperETF.entry_and_exit(logger, wrapper, cd.contract(), quantity, prop.getString("account_id"), entryDateTime, exitDateTime, sl, tp);

        // Printed once entry_and_exit returns without throwing.
        printLogAndUI("Order erstellt.");
    }



    /**
     * Toolbar enable and disable switches; the settings dialog uses these to lock the toolbar
     * while it is open.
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

    public void deactStartBtn() {
        trade_button.setEnabled(false);
    }

    public void actStartBtn() {
        trade_button.setEnabled(true);
    }

    /**
     * Enables the trade button, like actStartBtn.
     */
    public void actStartBtnOS() {
        trade_button.setEnabled(true);
    }

    /**
     * Returns the log area that printLogAndUI appends to.
     */
    public JTextArea getTextArea(){
        return this.textArea;
    }

    public TrafficLightPanelOC getTLPanel() {
        return this.tlPanel;
    }

    /**
     * Adds a component to the frame's own GridBagLayout. Each call builds fresh constraints, so
     * settings from one call never carry into the next.
     */
    private void addGB(Component c, int x, int y, int gridwidth, int gridheight, int fill, double wx, double wy, int ancor, Insets ins, int ipadx, int ipady) {
        // Key: All GridBagLayout references use first column and first row at index "0"
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx= x; gbc.gridy= y;
        gbc.gridwidth= gridwidth; gbc.gridheight= gridheight;
        gbc.fill= fill;
        gbc.weightx= wx; gbc.weighty= wy;
        gbc.anchor= ancor;			// NORTH, NORTHEAST, NORTHWEST, etc.
        gbc.insets= ins;				// top, left, bottom, right
        gbc.ipadx= ipadx; gbc.ipady= ipady;
        this.add(c,gbc);
    }

    /**
     * Same constraint setup as addGB, but adds the component to the given panel instead of the
     * frame.
     */
    private void addComponentToJFrame(JPanel genJFrameToolPanel, Component c, int x, int y, int gridwidth, int gridheight, int fill, double wx, double wy, int ancor, Insets ins, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx= x; gbc.gridy= y;
        gbc.gridwidth= gridwidth; gbc.gridheight= gridheight;
        gbc.fill= fill;
        gbc.weightx= wx; gbc.weighty= wy;
        gbc.anchor= ancor;			// NORTH, NORTHEAST, NORTHWEST, etc.
        gbc.insets= ins;				// top, left, bottom, right
        gbc.ipadx= ipadx; gbc.ipady= ipady;
        // Add the component to the panel using GridBagLayout
        genJFrameToolPanel.add(c, gbc);
    }

    /**
     * Rounds to the given number of decimals by scaling, rounding with Math.rint and scaling back.
     * Example: 3.14159 with 2 becomes 314.159, rounds to 314 and returns 3.14. Math.rint rounds
     * exact halves to even, so 0.125 with 2 (12.5) gives 0.12.
     */
    private double rint(double value, int decimal) {
        double factor = Math.pow(10.0D, decimal);
        double increasedPrecision = value * factor;
        double rounded = Math.rint(increasedPrecision);
        return rounded / factor;
    }



    ////
    ////
    ////   P R I N T   L O G   L I N E   F U N C
    ////
    ////

    public void printLogAndUI (String log_line) {
        // Each message goes to the logger unchanged and to the text area prefixed with the current
        // readable time, one line per call.
        logger.info(log_line);
        textArea.append(he.nowReadable() + ": " + log_line + "\n");
    }

}
