/*
 * Screens stock option combinations through a TWS connection and shows the results in a Swing log
 * window. The Start button runs ScreenerJobITMCollar on a new thread, which walks every symbol and
 * DTE pair from the input fields. For each pair, workITMCollar collects call and put pairs into
 * all_itmc_combos, and CalculateAndPrintITMCollar then prices, filters and prints them with a
 * running index. "Send to TWS" reads one of those index numbers and runs
 * executeTrade_ITMCollar_as_one_order on another thread, which builds a three-leg combo order for
 * the matching entry. A parallel same-strike path made of ScreenerJob, work, CalculateAndPrint and
 * the two IndexReturn order methods does the same job on all_combos.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.TagValue;

import de.ralteno.twsorderbot.utils.IndexReturn;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.SpreadAnalysis;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The frame holds both the widgets and the screening results, so the worker threads started from
 * the buttons read and write the same fields the UI shows.
 */
public class LogFrameScreener extends JFrame {

    /**
     * Configuration source for the connection settings, filter thresholds, order size and transmit
     * flag. Settings close and each screening write some keys back here and also to
     * propertyFilename through helpers.updateProperty.
     */
    PropertiesConfiguration prop;
    JTextArea textArea; //  text area for gui log
    /**
     * Shared helper used for timestamps in the log, DTE conversions, loading option quotes and
     * writing single keys into the properties file.
     */
    Helpers helpers;
    String propertyFilename;
    JButton settings_b;
    JButton help_b;
    JButton trade_button;
    CountDownLatch latch;
    LanguageStrings lang_strings;
    /**
     * Set at the start of each screening run from EWrapperImpl.getInstance. The order methods
     * reuse whatever the last run set, so a screening has to run before any order can be sent.
     */
    EWrapperImpl ibWrapper;
    Logger logger;
    JTextField symbol_field;
    JTextField currency_field;
    JTextField dte_field;
    JButton send_tws;
    JScrollPane scrollPane;
    /**
     * Same-strike call/put pairs built by work, priced and filtered by CalculateAndPrint, and
     * looked up by index in executeTrade and executeTrade_old_as_one_order.
     */
    List<IndexReturn> all_combos;
    /**
     * Call/put pairs with a strike gap from 5 to 20, rebuilt at the start of each ITM collar run.
     * After CalculateAndPrintITMCollar filters it, only the printed entries are left, so an index
     * from the unfiltered log lines can no longer be found.
     */
    List<SpreadAnalysis> all_itmc_combos;
    /**
     * Next id handed to a new combination; both work methods share it and only increment it, so
     * ids keep rising across runs. For example, a first run that creates 12 pairs uses 1 to 12,
     * and the next run starts at 13.
     */
    int index = 1;
    /**
     * US symbols make the decimal separator a dot whatever the default locale is, so 3.456 prints
     * as "3.46" and 0.5 as "0.50".
     */
    DecimalFormatSymbols decisymbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat priceFormat = new DecimalFormat("#0.00", decisymbols);
    /**
     * Overwritten on every symbol and DTE pass, so after a run these hold only the quotes of the
     * last pass.
     */
    List<OptionQuote> options_puts;
    List<OptionQuote> options_calls;

    /**
     * Builds the window in four grid rows: the help, settings and Start buttons, a separator, the
     * symbol, currency and DTE inputs with "Send to TWS", and the log area. scr_icon is resolved
     * with getClass().getResource, so a relative name is looked up beside this class's package.
     */
    public LogFrameScreener(String windowTitle, Logger LOGGER, PropertiesConfiguration p, Helpers help, CountDownLatch latch, String propfile, String scr_icon, LanguageStrings lang_strings) {
        super(windowTitle);
        prop = p;
        helpers = help;
        propertyFilename = propfile;
        this.latch = latch;
        this.lang_strings = lang_strings;
        logger = LOGGER;
        setSize(1000,1000);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        URL url = getClass().getResource(scr_icon);
        setIconImage(new ImageIcon(url).getImage());
        setLayout(new GridBagLayout());
        // The window is put on top while it is built and released at the end of the constructor,
        // which brings it to the front at start without keeping it above other windows.
        setAlwaysOnTop(true);

        JPanel menu_panel = new JPanel();
        menu_panel.setLayout(new GridBagLayout());

        help_b = new JButton(this.lang_strings.lookup("gui_help_con"));
        help_b.setFocusable(false);
        addComponentToJFrame(menu_panel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            // Shows the localized help text as read-only HTML inside an information dialog; every
            // "---" in the looked-up text becomes "=" before rendering.
            @Override
            public void actionPerformed(ActionEvent e) {

                JEditorPane ep = new JEditorPane("text/html", LogFrameScreener.this.lang_strings.lookup("help_content").replace("---", "="));


                ep.addHyperlinkListener(new HyperlinkListener() {
                    // Only ACTIVATED events open the browser, and every link opens the same fixed
                    // address whatever href was clicked. Hover enter and exit events are ignored.
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            {
                                try {
                                    Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                                } catch (IOException | URISyntaxException ex) {
                                    // A failing browse call or a malformed URI is rethrown
                                    // unchecked on the event thread, so the dialog stays open and
                                    // nothing is logged to the text area.
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }
                });
                ep.setEditable(false);
                // A null parent centers the dialog on the screen instead of over the frame.
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });

        settings_b = new JButton(this.lang_strings.lookup("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(menu_panel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            // Opens a two-tab settings window whose values are written back only when that window
            // is closed.
            @Override
            public void actionPerformed(ActionEvent e) {

                // DISPOSE_ON_CLOSE matters here: the main frame uses EXIT_ON_CLOSE, and closing
                // the settings window must not end the program.
                JFrame settings_frame = new JFrame(LogFrameScreener.this.lang_strings.lookup("gui_settings"));
                settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings_frame.setSize(700,700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);
                // Start, help and settings stay disabled while the settings window is open. This
                // stops a second settings window and a screening run that would read half-edited
                // values; windowClosing turns them back on. "Send to TWS" is not touched.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settings_frame.add(tabbedPane);


                JPanel technical_panel = new JPanel();
                technical_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameScreener.this.lang_strings.lookup("technical"), technical_panel);

                // Each field is prefilled from the current configuration, so closing without edits
                // writes the same values back.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(technical_panel, new JLabel(LogFrameScreener.this.lang_strings.lookup("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technical_panel, new JLabel(LogFrameScreener.this.lang_strings.lookup("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical_panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technical_panel, new JLabel(LogFrameScreener.this.lang_strings.lookup("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // The weighty of 1.0 on the last row takes all spare height, which keeps the
                // fields packed at the top of the tab.
                addComponentToJFrame(technical_panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                JPanel general_panel = new JPanel();
                general_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(LogFrameScreener.this.lang_strings.lookup("general"), general_panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox(LogFrameScreener.this.lang_strings.lookup("acc_disc"));
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(general_panel, new JLabel(LogFrameScreener.this.lang_strings.lookup("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // A password field masks the key on screen. On close, getPassword's char array is
                // turned back into a String before it is stored.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(general_panel, new JLabel(LogFrameScreener.this.lang_strings.lookup("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general_panel, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                settings_frame.setVisible(true);

                settings_frame.addWindowListener(new WindowAdapter() {
                    // Values are copied into prop first and then persisted one key at a time by
                    // reading them back from prop. The disclaimer flag is written as "true" or
                    // "false" through Boolean.toString.
                    @Override
                    public void windowClosing(WindowEvent e) {
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename,"client_id", prop.getString("client_id"), logger);
                        helpers.updateProperty(propertyFilename,"accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

                        // Buttons are re-enabled only after all five keys are written, so a run
                        // started right after closing sees the saved values.
                        actHelpBtn();
                        actSettingsBtn();
                        actStartBtn();
                    }
                });
            }
        });

        trade_button = new JButton("Start");
        trade_button.setFocusable(true);
        trade_button.setBackground(Color.GREEN);

        trade_button.addActionListener( new ActionListener() {
            // The screening blocks on TWS requests, so it runs on a new thread to keep the event
            // thread free. The Start button is disabled by the screening itself as its first step.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any exception thrown by the run, such as a lost connection, an unknown symbol or
                // a missing expiry, ends up here and is shown as its message.
                new Thread() {
                    public void run() {
                        try {
                            ScreenerJobITMCollar(LOGGER);
                            } catch (Exception e){
                                // Only settings and start are re-enabled on failure. "Send to TWS"
                                // stays disabled until a run finishes.
                                actSettingsBtn();
                                // A null exception message is printed as the text "null".
                                actStartBtn();
                                printLogAndUI(e.getMessage());
                            }
                    }
                }.start();
            }

        });


        // A weightx of 1.0 on the third column takes the spare width, so the three buttons stay
        // packed at the left.
        addComponentToJFrame(menu_panel, trade_button, 2, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // Frame rows are 0 for the buttons, 1 for the separator, 2 for the inputs and 3 for the
        // log area, which is the only row that grows.
        addGB(menu_panel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        JPanel menu_panel2 = new JPanel();
        menu_panel2.setLayout(new GridBagLayout());

        // Symbol and DTE lists start with the values saved by the last run, while currency starts
        // as "USD" each time because it is not persisted.
        symbol_field = new JTextField((String) prop.getString("symbol"));
        addComponentToJFrame(menu_panel2, new JLabel("Symbol e.g. MSFT;AMD (separated by semicolon"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(menu_panel2, symbol_field, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        currency_field = new JTextField("USD");
        addComponentToJFrame(menu_panel2, new JLabel("Currency, USD or EUR"), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(menu_panel2, currency_field, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        dte_field = new JTextField((String) prop.getString("dte"));
        addComponentToJFrame(menu_panel2, new JLabel("Days to Expiration e.g. 17;44 (separated by semicolon)"), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(menu_panel2, dte_field, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        send_tws = new JButton("Send to TWS");
        // Stays disabled until a screening run finishes and results exist to pick from.
        send_tws.setEnabled(false);
        addComponentToJFrame(menu_panel2, send_tws, 0, 6, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // Asks for an index from the printed results and places that ITM collar order on a new
        // thread, so the waits on order status do not freeze the UI.
        send_tws.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A cancelled dialog returns null. That, or any non-numeric text, makes
                // Integer.parseInt throw inside the new thread, and no order is placed.
                String input = JOptionPane.showInputDialog("Enter index id.","");
                new Thread() {
                    public void run() {
                        executeTrade_ITMCollar_as_one_order(Integer.parseInt(input));
                    }
                }.start();
            }
        });


        addGB(menu_panel2, 0, 2, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10),1,1);
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // keep the log scrolled to the bottom while the user is near the end
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Snaps to the bottom when the thumb is within 50 pixels of the end or sits at 0. For
            // example, with maximum 2000 and a pane 600 high, a value of 1360 passes (1410 > 1400)
            // and jumps to the end, while 1000 stays put so the user can read older lines.
            if (e.getAdjustable().getValue()+50 > (e.getAdjustable().getMaximum() - scrollPane.getHeight()) || e.getAdjustable().getValue() == 0){
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });
        // Weights of 1.0 on both axes make the log area take all the space the other rows leave.
        addGB(scrollPane, 0, 3, 1, 1, GridBagConstraints.BOTH, 1.0,1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10),1,1);

        setVisible(true);
        validate();

        // The log area must exist before setVisible because the layout is validated with it in
        // place.
        setAlwaysOnTop(false);

    }

    /**
     * Same-strike screening. It disables settings and Start, logs the configuration, connects and
     * checks the license, then for every symbol and DTE pair validates the stock, reads its price
     * and lets work add pairs to a fresh all_combos. CalculateAndPrint then ranks and prints them,
     * and the buttons are re-enabled at the end. An exception at any step skips the re-enable here
     * and leaves it to the Start handler.
     */
    private void ScreenerJob(Logger LOGGER) {

        deactSettingsBtn();
        deactStartBtn();
        printLogAndUI("Start Screening");
        all_combos = new ArrayList<>();
        // print complete configuration to log
        LOGGER.info("Configuration: ");
        // The configuration goes to the log with the license key masked as "***"; every other key
        // is printed as its raw string.
        Iterator<String> keyIter = prop.getKeys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            if (key.equals("license_key")) {
                LOGGER.info(key + ": ***");
            } else {
                LOGGER.info(key + ": " + prop.getString(key));
            }
        }
        LOGGER.info("");

        // get underlying contract
        TradeBotModules modules;
        ContractHelperETF etf = new ContractHelperETF();

        // Connect to TWS
        ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"),prop.getInt("port"), LOGGER, lang_strings);
        // The license, usage and disclaimer check runs before any market data setup, so whatever
        // it decides takes effect before the loop starts.
        modules = new TradeBotModules();
        modules.setLanguagFile(lang_strings);
        modules.CheckLicenseAndUsageAndDisclaimer(LOGGER, prop.getString("nickname"), LogFrameScreener.this, prop);
        modules.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, ibWrapper, prop);
        // A missing connection aborts the whole run with a localized message that the Start
        // handler prints.
        if (!ibWrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        printLogAndUI("Connected to TWS.");
        try {
            // A 500 ms pause after connecting, before the first contract request. An interrupt is
            // rethrown unchecked and ends the run.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        String symbol_list = symbol_field.getText().trim();
        String currency = currency_field.getText().trim();
        String dte_list = dte_field.getText().trim();

        printLogAndUI("Currency: " + currency);
        printLogAndUI("Symbols: " + symbol_list);
        printLogAndUI("DTEs: " + dte_list);

        // The untrimmed field text is saved so the next start shows exactly what was typed.
        prop.setProperty("symbol", String.valueOf(symbol_field.getText()));
        prop.setProperty("dte", String.valueOf(dte_field.getText()));
        helpers.updateProperty(propertyFilename, "symbol", prop.getString("symbol"), LOGGER);
        helpers.updateProperty(propertyFilename, "dte", prop.getString("dte"), LOGGER);

        // The trailing ";" makes "MSFT" and "MSFT;" split the same way, because split drops
        // trailing empty strings. An empty field becomes ";", which splits into no entries at all,
        // so the loop runs zero times. "MSFT; AMD" gives "MSFT" and " AMD", and strip then removes
        // the space.
        if (!symbol_list.endsWith(";")) symbol_list = symbol_list + ";";
        if (!dte_list.endsWith(";")) dte_list = dte_list + ";";

        for (String symbol : symbol_list.split(";")) {
            symbol = symbol.strip();
            for (String dte : dte_list.split(";")) {
                dte = dte.strip();
                printLogAndUI("Symbol: " + symbol);
                printLogAndUI("DTE: " + dte);
                // A DTE entry that is not a whole number, including an empty one from ";;", throws
                // NumberFormatException and aborts the remaining pairs.
                int dte_int = Integer.valueOf(dte);
                Contract con = etf.get_con_stk_generic(symbol, currency);
                LOGGER.info("Validate: " + con.symbol());

                // The stock contract is validated again for every DTE. No match aborts the whole
                // run, and when there are several matches the first is used.
                ArrayList<ContractDetails> details = ibWrapper.fetchContractDetailsSynchronously(con);
                if (details.isEmpty()) {
                    throw new RuntimeException(lang_strings.lookup("ul_not_found"));
                }
                ContractDetails detail = details.getFirst();
                printLogAndUI("Validated: " + detail.longName());
                LOGGER.info(detail.toString());

                double underlyingPrice = modules.getAndPrintUnderlyingPrice(LOGGER, ibWrapper, con, detail);
                printLogAndUI(detail.contract().symbol() + ", Price: " + priceFormat.format(underlyingPrice) + " " + detail.contract().currency());

                // work appends to all_combos and may throw if the option chain or expiry is
                // missing, which also ends the run.
                work(ibWrapper, prop, detail, underlyingPrice, currency, dte_int);
            }
        }

        CalculateAndPrint();
        printLogAndUI("Finished");
        // The caret is moved to the end so the final lines are in view once the loop output stops.
        textArea.setCaretPosition(textArea.getDocument().getLength());

        actSettingsBtn();
        actStartBtn();
        send_tws.setEnabled(true);
    }

    /**
     * ITM collar screening, the path Start uses. It follows the same steps as ScreenerJob, with
     * three differences: it disables "Send to TWS" before all_itmc_combos is replaced, it has no
     * pause after connecting, and it reads the price through the overload that takes the contract
     * and a flag.
     */
    private void ScreenerJobITMCollar(Logger LOGGER) {
        deactSettingsBtn();
        deactStartBtn();
        send_tws.setEnabled(false);
        printLogAndUI("Start Screening");
        // A new list drops the previous run's results, while index keeps counting, so ids do not
        // repeat within one window session.
        all_itmc_combos = new ArrayList<>();
        // print complete configuration to log
        LOGGER.info("Configuration: ");
        // The license key is masked in the logged configuration, as in ScreenerJob.
        Iterator<String> keyIter = prop.getKeys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            if (key.equals("license_key")) {
                LOGGER.info(key + ": ***");
            } else {
                LOGGER.info(key + ": " + prop.getString(key));
            }
        }
        LOGGER.info("");

        // get underlying contract
        TradeBotModules modules;
        ContractHelperETF etf = new ContractHelperETF();

        // Connect to TWS
        ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"),prop.getInt("port"), LOGGER, lang_strings);
        modules = new TradeBotModules();
        modules.setLanguagFile(lang_strings);
        modules.CheckLicenseAndUsageAndDisclaimer(LOGGER, prop.getString("nickname"), LogFrameScreener.this, prop);
        modules.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, ibWrapper, prop);
        // Without a connection the run stops here with "Send to TWS" still disabled, because only
        // a finished run enables it.
        if (!ibWrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        printLogAndUI("Connected to TWS.");

        String symbol_list = symbol_field.getText().trim();
        String currency = currency_field.getText().trim();
        String dte_list = dte_field.getText().trim();

        printLogAndUI("Currency: " + currency);
        printLogAndUI("Symbols: " + symbol_list);
        printLogAndUI("DTEs: " + dte_list);

        prop.setProperty("symbol", String.valueOf(symbol_field.getText()));
        prop.setProperty("dte", String.valueOf(dte_field.getText()));
        helpers.updateProperty(propertyFilename, "symbol", prop.getString("symbol"), LOGGER);
        helpers.updateProperty(propertyFilename, "dte", prop.getString("dte"), LOGGER);

        // The trailing separator gives the same splitting rules as ScreenerJob: an empty field
        // means no iterations, and a blank DTE entry in the middle throws.
        if (!symbol_list.endsWith(";")) symbol_list = symbol_list + ";";
        if (!dte_list.endsWith(";")) dte_list = dte_list + ";";

        for (String symbol : symbol_list.split(";")) {
            symbol = symbol.strip();
            for (String dte : dte_list.split(";")) {
                dte = dte.strip();
                printLogAndUI("Symbol: " + symbol);
                printLogAndUI("DTE: " + dte);
                int dte_int = Integer.valueOf(dte);
                Contract con = etf.get_con_stk_generic(symbol, currency);
                LOGGER.info("Validate: " + con.symbol());

                // An empty detail list aborts the run; otherwise the first match's contract is
                // used for the price request.
                ArrayList<ContractDetails> details = ibWrapper.fetchContractDetailsSynchronously(con);
                if (details.isEmpty()) {
                    throw new RuntimeException(lang_strings.lookup("ul_not_found"));
                }
                ContractDetails detail = details.getFirst();
                printLogAndUI("Validated: " + detail.longName());
                LOGGER.info(detail.toString());

                double underlyingPrice = modules.getAndPrintUnderlyingPrice(LOGGER, ibWrapper, detail.contract(), true);
                printLogAndUI(detail.contract().symbol() + ", Price: " + priceFormat.format(underlyingPrice) + " " + detail.contract().currency());

                // Each call adds the pairs for one symbol and DTE to all_itmc_combos and replaces
                // options_calls and options_puts.
                workITMCollar(ibWrapper, prop, detail, underlyingPrice, currency, dte_int);
            }
        }
        // Scoring runs once, after every symbol and DTE pair has been collected, so the filters
        // and the printed ranking cover the whole run together.
        CalculateAndPrintITMCollar();
        printLogAndUI("Finished");
        actSettingsBtn();
        actStartBtn();
        send_tws.setEnabled(true);

    }

    /**
     * Loads calls and puts near the stock price for one expiry and pairs them strike for strike
     * into all_combos. The locals symbols and priceFormat shadow the fields of the same name.
     */
    private void work(EWrapperImpl w, PropertiesConfiguration prop, ContractDetails d,double optUnderlPrice, String currency, int dte) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        String exchange;
        // Only the exact text "EUR" selects EUREX. "usd", "CHF" or any other currency uses SMART.
        if (currency.equals("EUR")) {
            exchange = "EUREX"; // if EUR, get all EUREX option chains
        } else {
            exchange = "SMART"; // if USD, get all SMART option chains
        }

        // Of the chains returned per exchange, the first one whose exchange equals the chosen one
        // is used. getFirst throws NoSuchElementException when none matches.
        ArrayList<OptionChainDetails> eurex_list = w.reqOptChainGeneric(d);
        Predicate<OptionChainDetails> exchange_criteria = s -> Objects.equals(s.exchange, exchange);
        OptionChainDetails option_chain = eurex_list.stream().filter(exchange_criteria).toList().getFirst();
        logger.info(option_chain.toString());

        // The DTE is turned into an expiry string that has to match one of the chain's expirations
        // exactly, or the run aborts.
        String expiry = helpers.getDTEString(dte);

        logger.fine("filter for expiry date: " + expiry);
        if (option_chain.expirations.contains(expiry)) {
            printLogAndUI(lang_strings.lookup("con_found") + " " + expiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
        }

        Set<Double> strikes = option_chain.strikes; // Set of strikes in the option chain
        // Keeps strikes strictly inside price ± underlying_price_deviation, sorted ascending. For
        // example, a price of 100.40 and a deviation of 5 keep strikes above 95.40 and below
        // 105.40, so 96 to 105 on a whole-dollar chain. The deviation is read as an int on every
        // predicate call.
        Predicate<Double> dev_call = s -> s < optUnderlPrice + prop.getInt("underlying_price_deviation");
        Predicate<Double> dev_put = s -> s > optUnderlPrice - prop.getInt("underlying_price_deviation");
        List<Double> priceRanges = strikes.stream().filter(dev_call.and(dev_put)).sorted().collect(Collectors.toList());
        printLogAndUI("Strikes: " + priceRanges.toString());

        printLogAndUI("Loading option chain, will take some time.");
        // Calls and puts are requested for the same strike list, so a pair can only form where
        // both sides were validated.
        options_calls = helpers.validateStrikesAndGetGreeksGenericScreener(d, exchange, priceRanges, "C", expiry, logger, w, currency, prop.getBoolean("debug"));
        logger.info(options_calls.toString());
        options_puts = helpers.validateStrikesAndGetGreeksGenericScreener(d, exchange, priceRanges, "P", expiry, logger, w, currency, prop.getBoolean("debug"));
        logger.info(options_puts.toString());
        printLogAndUI("data loaded");

        // The stock price is fetched again rather than reusing optUnderlPrice, and 0.01 is added
        // as the price used for the stock leg in return math.
        double underlying_price = new TradeBotModules().getAndPrintUnderlyingPrice(logger, w, d.contract(), d) + 0.01; // .01 to upper boundary

        // A call and a put form a pair when symbol, strike and expiry are equal. The put goes in
        // as reference details and the call as option details. Strikes are compared with ==, so
        // both sides must carry the same double taken from the chain.
        for (OptionQuote c : options_calls) {
            for (OptionQuote p : options_puts) {
                if (c.details.contract().symbol().equals(p.details.contract().symbol())
                && c.details.contract().strike() == p.details.contract().strike()
                && c.details.contract().lastTradeDateOrContractMonth().equals(p.details.contract().lastTradeDateOrContractMonth())){
                    IndexReturn idx_ret = new IndexReturn();

                    idx_ret.setIndex(index++);
                    idx_ret.setContractDetails(d);
                    idx_ret.setPrice(underlying_price);

                    idx_ret.setReferenceDetails(p);
                    idx_ret.setOptionDetails(c);
                    all_combos.add(idx_ret);
                }
            }
        }

    }

    /**
     * Loads calls and puts around the stock price for one expiry and pairs every call whose strike
     * is 5 to 20 above a put's strike into all_itmc_combos.
     */
    private void workITMCollar(EWrapperImpl w, PropertiesConfiguration prop, ContractDetails d,double optUnderlPrice, String currency, int dte) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        String exchange;
        if (currency.equals("EUR")) {
            exchange = "EUREX"; // if EUR, get all EUREX option chains
        } else {
            exchange = "SMART"; // if USD, get all SMART option chains
        }

        ArrayList<OptionChainDetails> eurex_list = w.reqOptChainGeneric(d);
        Predicate<OptionChainDetails> exchange_criteria = s -> Objects.equals(s.exchange, exchange);
        OptionChainDetails option_chain = eurex_list.stream().filter(exchange_criteria).toList().getFirst();
        logger.info(option_chain.toString());

        String expiry = helpers.getDTEString(dte);
        logger.fine("filter for expiry date: " + expiry);
        if (option_chain.expirations.contains(expiry)) {
            printLogAndUI(lang_strings.lookup("con_found") + " " + expiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
        }

        Set<Double> strikes = option_chain.strikes; // Set of strikes in the option chain
        // The window can be lopsided because the upper bound uses
        // underlying_price_deviation_itm_calls and the lower bound uses
        // underlying_price_deviation_itm_puts. For example, a price of 100 with 20 and 5 keeps
        // strikes above 95 and below 120, both bounds strict.
        Predicate<Double> dev_call = s -> s < optUnderlPrice + prop.getInt("underlying_price_deviation_itm_calls");
        Predicate<Double> dev_put = s -> s > optUnderlPrice - prop.getInt("underlying_price_deviation_itm_puts");
        List<Double> priceRanges = strikes.stream().filter(dev_call.and(dev_put)).sorted().collect(Collectors.toList());
        printLogAndUI("Strikes: " + priceRanges.toString());

        printLogAndUI("Loading option chain, will take some time.");
        options_calls = helpers.validateStrikesAndGetGreeksGenericScreener(d, exchange, priceRanges, "C", expiry, logger, w, currency, prop.getBoolean("debug"));
        logger.info(options_calls.toString());
        options_puts = helpers.validateStrikesAndGetGreeksGenericScreener(d, exchange, priceRanges, "P", expiry, logger, w, currency, prop.getBoolean("debug"));
        logger.info(options_puts.toString());
        printLogAndUI("data loaded");

        // Unlike work, no new price request is made; the screening price plus 0.01 is used. For
        // example, 100.40 becomes 100.41.
        double underlying_price = optUnderlPrice + 0.01; // .01 to upper boundary as fixed stock slippage for the order

        // iterate over all call/put combinations with a strike distance between 5 and 20
            for (OptionQuote opt_call : options_calls) {
                // The gap is call strike minus put strike, inclusive at both ends. A call at 110
                // over a put at 100 gives 10 and qualifies, equal strikes give 0 and are skipped,
                // and 125 over 100 gives 25 and is skipped. With c calls and p puts there are at
                // most c·p pairs.
                for (OptionQuote opt_put : options_puts) {
                    if (opt_call.details.contract().symbol().equals(opt_put.details.contract().symbol())
                    && opt_call.details.contract().strike() - opt_put.details.contract().strike() >= 5.0 && opt_call.details.contract().strike() - opt_put.details.contract().strike() <= 20.0
                        && opt_call.details.contract().lastTradeDateOrContractMonth().equals(opt_put.details.contract().lastTradeDateOrContractMonth())) {

                        // The put is stored as the back leg and the call as the front leg. Later
                        // scoring and the order method depend on that assignment.
                        SpreadAnalysis itmCollar = new SpreadAnalysis();

                        itmCollar.setIndex(index++);
                        itmCollar.setContractDetails(d);
                        itmCollar.setPrice(underlying_price);

                        itmCollar.setBackLeg(opt_put);
                        itmCollar.setFrontLeg(opt_call);
                        all_itmc_combos.add(itmCollar);

                    }
                }
            }
    }

    /**
     * Scores every same-strike pair, keeps those that beat the risk-free rate and pass the spread
     * limits, and prints them. The returns are per 100-share contract, annualized over the put's
     * DTE, and stored on each entry for sorting.
     */
    private void CalculateAndPrint(){
        logger.info(all_combos.toString());
        printLogAndUI("Combinations: " + all_combos.size());

        Helpers help = new Helpers();

        for (IndexReturn entry: all_combos){
            // DTE comes from the put's expiry and the strike from the put; since pairs share both
            // values, the call would give the same numbers.
            long dte = help.getDTEfromString(entry.getReferenceDetails().details.contract().lastTradeDateOrContractMonth());
            double strike = entry.getReferenceDetails().details.contract().strike();

            logger.info("strike: " + strike);
            logger.info("dte:" + dte);
            logger.info("ul price: " + entry.getPrice());
            logger.info("symbol: " + entry.getContractDetails().contract().symbol());

            double optRefPrice =  entry.getReferenceDetails().getMidPrice();
            double optSoldPrice = entry.getOptionDetails().getMidPrice();

            logger.info("SC: " + entry.getOptionDetails().getShortDescription());
            logger.info("LP: " + entry.getReferenceDetails().getShortDescription());

            // Worked example: strike 100, price 100.41, call mid 3.00, put mid 2.20, DTE 30.
            // Underlying return is −0.41 and premium is 0.80, so the total is 39. After the 2.5
            // commission, 36.5 / 30 × 365 = 444.08, and on an investment of 10041 that is 4.42
            // percent. A DTE of 0 gives an infinite or NaN return, not an exception.
            double underlying_return = strike - entry.getPrice();
            logger.info("underlying return: " + priceFormat.format(underlying_return));
            double premium = optSoldPrice - optRefPrice;
            logger.info("premium return: " + priceFormat.format(premium));
            double total_return = (premium + underlying_return) * 100;
            logger.info("total return: " + priceFormat.format(total_return));
            double invest = entry.getPrice() * 100;
            double return_annual = ((total_return - 2.5)/dte)*365; // -2.5 for commission
            logger.info("return annualized:" + priceFormat.format(return_annual));
            double return_annual_percent = return_annual/invest*100;
            entry.setPercentReturn(return_annual_percent);
            logger.info("annualized return:" + priceFormat.format(return_annual_percent));
            logger.info("");

        }

        // The list is sorted by ascending return, and the two reversed() calls cancel each other,
        // so the order stays ascending and getLast picks the highest return.
        all_combos.sort(Comparator.comparing(IndexReturn::getPercentReturn));
        all_combos = all_combos.reversed(); // highest return is first
        all_combos = all_combos.reversed();
        if (!all_combos.isEmpty()){
            IndexReturn best_entry = all_combos.getLast();
            printLogAndUI("Best Result before filter: ");
            printLogAndUI(best_entry.toString());
            printLogAndUI("+P: " + best_entry.getReferenceDetails().getShortDescription());
            printLogAndUI("-C: " + best_entry.getOptionDetails().getShortDescription());
            printLogAndUI("");
            printLogAndUI("");
        }

        // Filters keep the ascending order. The return must be strictly above
        // riskless_interest_rate, which is compared as a percentage, and both legs' bid/ask
        // spreads must be strictly below max_bid_ask_spread.
        all_combos = all_combos.stream().filter(n -> {
            if (n.getPercentReturn() > prop.getDouble("riskless_interest_rate")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        all_combos = all_combos.stream().filter(n -> {
            if (n.getReferenceDetails().getSpread() < prop.getDouble("max_bid_ask_spread")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        all_combos = all_combos.stream().filter(n -> {
            if (n.getOptionDetails().getSpread() < prop.getDouble("max_bid_ask_spread")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // When enabled, this keeps only pairs where the sold call's mid is strictly above the
        // bought put's mid, so the options part is a net credit.
        if (prop.getBoolean("only_combos_where_short_call_is_more_expensive")) {
            all_combos = all_combos.stream().filter(n -> {
                if (n.getOptionDetails().getMidPrice() > n.getReferenceDetails().getMidPrice()) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }

        // Survivors print lowest return first, so the best remaining combination is the last one
        // in the log.
        for (IndexReturn entry: all_combos){
            printLogAndUI("Result: ");
            printLogAndUI(entry.toString());
            printLogAndUI("+P: " + entry.getReferenceDetails().getShortDescription());
            printLogAndUI("-C: " + entry.getOptionDetails().getShortDescription());
            printLogAndUI("");

        }

        if (all_combos.isEmpty()){
            printLogAndUI("No Combinations found with the given criteria.");
        } else {
            printLogAndUI("FYI: ideally the -C is more expensive, then we receive a credit.");
            printLogAndUI("More expensive stocks are favorable due to fewer commissions");
            printLogAndUI("Commissions: 2.5$, Stock slippage 0.01 from mid, Options: mid");
        }
    }

    /**
     * Scores every ITM collar pair from its SpreadAnalysis figures, stores the annualized and
     * worst-case returns, then drops pairs that fail the spread, price, delta, risk/reward and
     * minimum-return limits before printing the rest.
     */
    private void CalculateAndPrintITMCollar(){
        logger.info(all_itmc_combos.toString());
        printLogAndUI("Combinations: " + all_itmc_combos.size());

        Helpers help = new Helpers();

        for (SpreadAnalysis entry: all_itmc_combos){
            long dte = help.getDTEfromString(entry.getBackLeg().details.contract().lastTradeDateOrContractMonth());
            double strike = entry.getBackLeg().details.contract().strike();

            logger.info("symbol: " + entry.getContractDetails().contract().symbol());
            logger.info("dte:" + dte);
            logger.info("ul price: " + entry.getPrice());

            double underlying = entry.getPrice();

            logger.info("SC: " + entry.getFrontLeg().getShortDescription());
            logger.info("LP: " + entry.getBackLeg().getShortDescription());

            logger.info("Net Delta: " + priceFormat.format(entry.netDelta()));
            logger.info("Syn. SP Delta: " + priceFormat.format(entry.syntheticSpDelta()));
            logger.info("Max Loss: " + priceFormat.format(entry.maxLoss()));
            logger.info("Max Profit: " + priceFormat.format(entry.maxProfit()));
            logger.info("R/R Ratio: " + priceFormat.format(entry.riskRewardRatio()));

            // Return on one contract of 100 shares after a 3 commission. For example, maxProfit
            // 400, stock 100.01 and DTE 30 give 397 / 10001 × 100 = 3.97 percent, annualized to
            // 3.97 / 30 × 365 = 48.30 percent.
            double return_percent = ((entry.maxProfit() - 3) / (underlying * 100) * 100);  // -3 for commission
            double annualized_return = (return_percent / dte * 365);
            logger.info("return: " + priceFormat.format(return_percent) + "%");
            logger.info("return annualized: " + priceFormat.format(annualized_return) + "%");
            entry.setAnnualizedReturn(annualized_return);

            // The worst case uses the same scaling on worstCaseLoss and is kept on the entry; none
            // of the filters below read it.
            double return_percent_worst = ((entry.worstCaseLoss()- 3) / (underlying  * 100) * 100); // -3 for commission
            double annualized_return_worst = (return_percent_worst / dte * 365);
            logger.info("return worst cast: " + priceFormat.format(return_percent_worst) + "%");
            logger.info("return annualized worst case: " + priceFormat.format(annualized_return_worst) + "%");
            entry.setWorstCase(annualized_return_worst);

            logger.info("");
        }

        // Sorted by ascending annualized return. The two reversed() calls cancel, so the list
        // stays ascending and results print lowest first.
        all_itmc_combos.sort(Comparator.comparing(SpreadAnalysis::getAnnualizedReturn));
        all_itmc_combos = all_itmc_combos.reversed(); // highest return is first
        all_itmc_combos = all_itmc_combos.reversed();

        // filter max_bid_ask_spread for back leg option
        all_itmc_combos = all_itmc_combos.stream().filter(n -> {
            // Each limit is strict, and an entry has to pass every one. Spreads must be below
            // max_bid_ask_spread, both legs need bid and ask present, and then the synthetic
            // delta, risk/reward and annualized-return limits are checked.
            if (n.getBackLeg().getSpread() < prop.getDouble("max_bid_ask_spread")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // check if all prices are present for back leg
        all_itmc_combos = all_itmc_combos.stream().filter(n -> n.getBackLeg().hasBothPrices()).collect(Collectors.toList());

        // filter max_bid_ask_spread for front leg option
        all_itmc_combos = all_itmc_combos.stream().filter(n -> {
            // The front-leg checks mirror the back-leg ones. An entry dropped here cannot be
            // chosen later, because the order method looks only in this filtered list.
            if (n.getFrontLeg().getSpread() < prop.getDouble("max_bid_ask_spread")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // check if all prices are present for front leg
        all_itmc_combos = all_itmc_combos.stream().filter(n -> n.getFrontLeg().hasBothPrices()).collect(Collectors.toList());

        // Synthetic delta and risk/reward ratio must be strictly below their configured maximums.
        all_itmc_combos = all_itmc_combos.stream().filter(n -> {
            if (n.syntheticSpDelta() < prop.getDouble("max_syn_sp_delta")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        all_itmc_combos = all_itmc_combos.stream().filter(n -> {
            if (n.riskRewardRatio() < prop.getDouble("max_rr_ratio")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // Annualized return was computed from mid prices before the missing-price checks ran. It
        // is still compared only for entries that survived them.
        all_itmc_combos = all_itmc_combos.stream().filter(n -> {
            if (n.getAnnualizedReturn() > prop.getDouble("min_annualized_return")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        printLogAndUI("Results: ");
        printLogAndUI("");
        printLogAndUI("");
        // Each surviving entry prints its summaries and then its legs. The index inside
        // entry.summary() is the number the user types into "Send to TWS".
        for (SpreadAnalysis entry: all_itmc_combos){
            printLogAndUI(entry.summary());
            printLogAndUI(entry.deltaSummary());
            printLogAndUI(entry.riskSummary());
            printLogAndUI(entry.returnSummary());
            printLogAndUI("-C: " + entry.getFrontLeg().getShortDescription());
            printLogAndUI("+P: " + entry.getBackLeg().getShortDescription());
            printLogAndUI("");

        }

        if (all_itmc_combos.isEmpty()){
            printLogAndUI("No Combinations found with the given criteria.");
        } else {
            printLogAndUI("Commissions: 3$, Stock slippage 0.01 from mid, Options: mid");
        }
    }

    /**
     * Places a two-leg option combo for the same-strike entry with the given index and, once any
     * of it fills, buys the matching stock at market. An index that is not in the filtered
     * all_combos makes orElseThrow throw NoSuchElementException.
     */
    public void executeTrade(int idx) {
        printLogAndUI("index: " + idx);
        IndexReturn entry = all_combos.stream().filter(n -> {
            if (n.getIndex() == idx) {
                return true;
            }
            return false;
        }).findFirst().orElseThrow();

        logger.info(entry.toString());

        int con_amount = prop.getInt("contracts_number");
        String account_id = prop.getString("account_id");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        OptionQuote options_sell = entry.getOptionDetails();
        OptionQuote options_buy = entry.getReferenceDetails();
        // Both option legs are refreshed from fresh contract details before the order is built,
        // and the first result replaces each stored contract. list_sell holds the put's details
        // and list_buy the call's; an empty result makes getFirst throw.
        ArrayList<ContractDetails> list_sell = ibWrapper.fetchContractDetailsSynchronously(options_buy.details.contract());
        options_buy.details.contract(list_sell.getFirst().contract());
        ArrayList<ContractDetails> list_buy = ibWrapper.fetchContractDetailsSynchronously(options_sell.details.contract());
        options_sell.details.contract(list_buy.getFirst().contract());

        printLogAndUI("Stock");
        printLogAndUI(entry.getContractDetails().contract().symbol() + " " + priceFormat.format(entry.getPrice()));

        printLogAndUI("Short Call:");
        printLogAndUI(options_sell.getShortDescription());

        printLogAndUI("Long Put:");
        printLogAndUI(options_buy.getShortDescription());

        logger.info("Build and Place buy Order");

        printLogAndUI("Stock: " + priceFormat.format(entry.getPrice()));
        printLogAndUI("LP Midprice: " + priceFormat.format(entry.getReferenceDetails().getMidPrice()));
        printLogAndUI("SC Midprice: " + priceFormat.format(entry.getOptionDetails().getMidPrice()));

        // build combo option contract
        String comboCurrency = options_sell.details.contract().currency();
        // Only "EUR" maps to EUREX; every other currency routes the combo and its legs through
        // SMART.
        String comboExchange = "EUR".equals(comboCurrency) ? "EUREX" : "SMART";
        Contract optionCombo = new Contract();
        optionCombo.symbol(options_sell.details.contract().symbol());
        optionCombo.secType("BAG");
        optionCombo.currency(comboCurrency);
        optionCombo.exchange(comboExchange);

        List<ComboLeg> comboLegs = new ArrayList<>();
        ComboLeg comboLegShort = new ComboLeg();
        ComboLeg comboLegLong = new ComboLeg();

        // One unit per leg: buy the put and sell the call. Their conids come from the refreshed
        // contracts.
        comboLegLong.conid(options_buy.details.contract().conid());
        comboLegLong.ratio(1);
        comboLegLong.action("BUY");
        comboLegLong.exchange(comboExchange);

        comboLegShort.conid(options_sell.details.contract().conid());
        comboLegShort.ratio(1);
        comboLegShort.action("SELL");
        comboLegShort.exchange(comboExchange);

        comboLegs.add(comboLegShort);
        comboLegs.add(comboLegLong);
        optionCombo.comboLegs(comboLegs);

        // The limit uses put bid minus call ask, not mids. For example, a put bid of 2.10 and a
        // call ask of 3.05 give −0.95, a credit limit, which then goes through
        // roundToOneCentAndTwoDigits.
        double buy_price = options_buy.bidPrice - options_sell.askPrice; // calculate buy price with spread bid ask from option
        OrderHelper ordHelp = new OrderHelper();
        double buy_price_rounded = ordHelp.roundToOneCentAndTwoDigits(buy_price);

        // The printed mid difference is for the log only; the limit set below uses the bid/ask
        // figure.
        printLogAndUI("Combo Midprice, used for calculations: " + priceFormat.format(ordHelp.roundToOneCentAndTwoDigits(entry.getReferenceDetails().getMidPrice() - entry.getOptionDetails().getMidPrice())));

        Order orderCombo = new Order();
        orderCombo.account(account_id);
        orderCombo.usePriceMgmtAlgo(true);
        orderCombo.action("BUY");
        orderCombo.orderType("LMT");
        orderCombo.lmtPrice(buy_price_rounded);
        orderCombo.totalQuantity(Decimal.get(con_amount));
        orderCombo.orderRef("Entry");
        // With transmit false, the IB API stages the order in TWS without sending it to the
        // market.
        orderCombo.transmit(prop.getBoolean("transmit"));

        textArea.setCaretPosition(textArea.getDocument().getLength());

        // The call waits for placement, then polls status through waitForOrderToBeFilledOrCancel.
        // The filled quantity is cast down to int.
        int entryOrderID = ibWrapper.placeOrderSingleSync(optionCombo, orderCombo, 0); //wait
        printLogAndUI("entry order placed and in status PreSubmitted, id: " + entryOrderID);
        OpenOrderDetails orderDetails = ordHelp.waitForOrderToBeFilledOrCancel(entryOrderID, 10, ibWrapper, logger, lang_strings);
        int filled_amount = (int) orderDetails.getFilled().longValue();

        // The stock order follows the filled amount, not contracts_number. For example, 2 of 5
        // combos filled buys 200 shares. It is transmitted regardless of the transmit setting, and
        // the long multiplication keeps large counts from overflowing int.
        if (filled_amount > 0) {
            printLogAndUI("Filled for price: " + priceFormat.format(orderDetails.getAvgFillPrice()));
            Order orderStock = new Order();
            orderStock.account(account_id);
            orderStock.usePriceMgmtAlgo(true);
            orderStock.action("BUY");
            orderStock.orderType("MKT");
            orderStock.totalQuantity(Decimal.get((long) filled_amount * 100l));
            orderStock.orderRef("Entry");
            orderStock.transmit(true);
            orderStock.algoStrategy("Adaptive");
            orderStock.algoParams(new ArrayList<>());
            orderStock.algoParams().add(new TagValue("adaptivePriority", "Normal"));

            int orderID = ibWrapper.placeOrderSingleSync(entry.getContractDetails().contract(), orderStock, 0);
            printLogAndUI("entry order placed and in status PreSubmitted, id: " + orderID);
        }


    }


    /**
     * Places the chosen ITM collar as one three-leg BAG order: sell the call, buy the put, buy 100
     * shares. If any fills, it adds a GTC sell of the same combo at a profit target. An index
     * missing from the filtered all_itmc_combos throws NoSuchElementException.
     */
    public void executeTrade_ITMCollar_as_one_order(int idx) {
        printLogAndUI("index: " + idx);
        SpreadAnalysis entry = all_itmc_combos.stream().filter(n -> {
            if (n.getIndex() == idx) {
                return true;
            }
            return false;
        }).findFirst().orElseThrow();

        printLogAndUI(entry.summary());

        int con_amount = prop.getInt("contracts_number");
        String account_id = prop.getString("account_id");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        OptionQuote options_sell = entry.getFrontLeg();
        OptionQuote options_buy = entry.getBackLeg();
        // Both option contracts are replaced with freshly fetched ones before their conids go into
        // the legs. list_sell holds the put's details, list_buy the call's, and an empty result
        // makes getFirst throw.
        ArrayList<ContractDetails> list_sell = ibWrapper.fetchContractDetailsSynchronously(options_buy.details.contract());
        options_buy.details.contract(list_sell.getFirst().contract());
        ArrayList<ContractDetails> list_buy = ibWrapper.fetchContractDetailsSynchronously(options_sell.details.contract());
        options_sell.details.contract(list_buy.getFirst().contract());

        printLogAndUI("Stock");
        printLogAndUI(entry.getContractDetails().contract().symbol() + " " + priceFormat.format(entry.getPrice()));

        printLogAndUI("Short Call:");
        printLogAndUI(options_sell.getShortDescription());

        printLogAndUI("Long Put:");
        printLogAndUI(options_buy.getShortDescription());

        logger.info("Build and Place buy Order");

        // build combo option contract
        Contract optionCombo = new Contract();
        // Currency is fixed to USD and routing to SMART for the combo and every leg, whatever the
        // currency field held during screening.
        optionCombo.symbol(options_sell.details.contract().symbol());
        optionCombo.secType("BAG");
        optionCombo.currency("USD");
        optionCombo.exchange("SMART");


        List<ComboLeg> comboLegs = new ArrayList<>();
        ComboLeg comboLegShort = new ComboLeg();
        ComboLeg comboLegLong = new ComboLeg();
        ComboLeg comboLegStock = new ComboLeg();

        comboLegLong.conid(options_buy.details.contract().conid());
        comboLegLong.ratio(1);
        comboLegLong.action("BUY");
        comboLegLong.exchange("SMART");

        comboLegShort.conid(options_sell.details.contract().conid());
        comboLegShort.ratio(1);
        comboLegShort.action("SELL");
        comboLegShort.exchange("SMART");

        // The stock leg's ratio of 100 pairs one round lot with each option contract. Its conid
        // comes from the screened stock details, not from a refreshed contract.
        comboLegStock.conid(entry.getContractDetails().conid());
        comboLegStock.ratio(100);
        comboLegStock.action("BUY");
        comboLegStock.exchange("SMART");

        comboLegs.add(comboLegShort);
        comboLegs.add(comboLegLong);
        comboLegs.add(comboLegStock);

        optionCombo.comboLegs(comboLegs);

        // A fresh stock price sets the limit, with 1 taken off below mid pricing. For example,
        // price 100.00, call mid 12.00 and put mid 1.50 give 100 − 12 + 1.5 − 1 = 88.50. The
        // "Stock:" line below prints the screening price instead.
        double underlying_price = new TradeBotModules().getAndPrintUnderlyingPrice(logger, ibWrapper,entry.getContractDetails().contract(), true);
        double buy_price = underlying_price - options_sell.getMidPrice() + options_buy.getMidPrice() - 1;
        OrderHelper ordHelp = new OrderHelper();
        double buy_price_rounded = ordHelp.roundToOneCentAndTwoDigits(buy_price);

        printLogAndUI("Stock: " + priceFormat.format(entry.getPrice()));
        printLogAndUI("LP Midprice: " + priceFormat.format(entry.getBackLeg().getMidPrice()));
        printLogAndUI("SC Midprice: " + priceFormat.format(entry.getFrontLeg().getMidPrice()));
        printLogAndUI("Target Price: " + priceFormat.format(buy_price_rounded));

        // prepare order ticket
        Order orderCombo = new Order();
        orderCombo.account(account_id);
        orderCombo.usePriceMgmtAlgo(true);
        orderCombo.action("BUY");
        orderCombo.orderType("LMT");
        orderCombo.lmtPrice(buy_price_rounded);
        orderCombo.totalQuantity(Decimal.get(con_amount));
        orderCombo.orderRef("Entry ITM Collar");
        // Transmitted unconditionally, without reading the transmit setting that executeTrade
        // honours.
        orderCombo.transmit(true);

        // The asynchronous place call returns the order id, and the status wait that follows
        // decides whether an exit order is placed.
        int entryOrderID = ibWrapper.placeOrderSingleAsync(optionCombo, orderCombo, 0);
        printLogAndUI("entry order placed and in status PreSubmitted, id: " + entryOrderID);
        OpenOrderDetails orderDetails = ordHelp.waitForOrderToBeFilledOrCancel(entryOrderID, 10, ibWrapper, logger, lang_strings);

        // check if order is filled, then place exit order
        int filled_amount = (int) orderDetails.getFilled().longValue();
        if (filled_amount > 0) {
            printLogAndUI("Filled for price: " + priceFormat.format(orderDetails.getAvgFillPrice()));

            // The exit reuses optionCombo, so one sell closes the call, the put and the stock as a
            // single combo, sized to the filled amount rather than contracts_number.
            Order orderExit = new Order();
            orderExit.account(account_id);
            orderExit.usePriceMgmtAlgo(true);
            orderExit.tif("GTC");
            orderExit.action("SELL");
            orderExit.orderType("LMT");
            orderExit.totalQuantity(Decimal.get(filled_amount));
            // The exit limit builds on the rounded entry limit, not on the average fill price. For
            // example, entry 93.50 and maxProfit() 400.00 give 95.50.
            orderExit.lmtPrice(buy_price_rounded + entry.maxProfit() / 200); // target half of the max profit, per share
            orderExit.orderRef("Exit ITM Collar");
            orderExit.transmit(true);

            int orderID = ibWrapper.placeOrderSingleAsync(optionCombo, orderExit, 0);
            printLogAndUI("entry order placed and in status PreSubmitted, id: " + orderID);
        }
    }

    /**
     * Places the same-strike pair as one three-leg combo with the stock, priced at the screening
     * price minus call mid plus put mid. For example, 100.41 − 3.00 + 2.20 gives 99.61.
     * transmit(false) only stages the order in TWS, and the method places no exit and waits for no
     * fill.
     */
    public void executeTrade_old_as_one_order(int idx) {
        printLogAndUI("index: " + idx);
        IndexReturn entry = all_combos.stream().filter(n -> {
            if (n.getIndex() == idx) {
                return true;
            }
            return false;
        }).findFirst().orElseThrow();

        logger.info(entry.toString());

        int con_amount = prop.getInt("contracts_number");
        String account_id = prop.getString("account_id");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        OptionQuote options_sell = entry.getOptionDetails();
        OptionQuote options_buy = entry.getReferenceDetails();
        // Leg contracts are refreshed from fetched details exactly as in the other order methods,
        // and an empty lookup makes getFirst throw.
        ArrayList<ContractDetails> list_sell = ibWrapper.fetchContractDetailsSynchronously(options_buy.details.contract());
        options_buy.details.contract(list_sell.getFirst().contract());
        ArrayList<ContractDetails> list_buy = ibWrapper.fetchContractDetailsSynchronously(options_sell.details.contract());
        options_sell.details.contract(list_buy.getFirst().contract());

        printLogAndUI("Stock");
        printLogAndUI(entry.getContractDetails().contract().symbol() + " " + priceFormat.format(entry.getPrice()));

        printLogAndUI("Short Call:");
        printLogAndUI(options_sell.getShortDescription());

        printLogAndUI("Long Put:");
        printLogAndUI(options_buy.getShortDescription());

        logger.info("Build and Place buy Order");

        // build combo option contract
        Contract optionCombo = new Contract();
        optionCombo.symbol(options_sell.details.contract().symbol());
        optionCombo.secType("BAG");
        optionCombo.currency("USD");
        optionCombo.exchange("SMART");


        List<ComboLeg> comboLegs = new ArrayList<>();
        ComboLeg comboLegShort = new ComboLeg();
        ComboLeg comboLegLong = new ComboLeg();
        ComboLeg comboLegStock = new ComboLeg();

        comboLegLong.conid(options_buy.details.contract().conid());
        comboLegLong.ratio(1);
        comboLegLong.action("BUY");
        comboLegLong.exchange("SMART");

        comboLegShort.conid(options_sell.details.contract().conid());
        comboLegShort.ratio(1);
        comboLegShort.action("SELL");
        comboLegShort.exchange("SMART");

        comboLegStock.conid(entry.getContractDetails().conid());
        comboLegStock.ratio(100);
        comboLegStock.action("BUY");
        comboLegStock.exchange("SMART");

        comboLegs.add(comboLegShort);
        comboLegs.add(comboLegLong);
        comboLegs.add(comboLegStock);

        optionCombo.comboLegs(comboLegs);

        double buy_price = entry.getPrice() - options_sell.getMidPrice() + options_buy.getMidPrice();
        OrderHelper ordHelp = new OrderHelper();
        double buy_price_rounded = ordHelp.roundToOneCentAndTwoDigits(buy_price);

        // These three lines print raw doubles, not priceFormat output, so they can show more than
        // two decimals.
        printLogAndUI("Stock: " + entry.getPrice());
        printLogAndUI("LP Midprice: " + entry.getReferenceDetails().getMidPrice());
        printLogAndUI("SC Midprice: " + entry.getOptionDetails().getMidPrice());
        printLogAndUI("Target Price: " + priceFormat.format(buy_price_rounded));

        // prepare order ticket
        Order orderCombo = new Order();
        orderCombo.account(account_id);
        orderCombo.usePriceMgmtAlgo(true);
        orderCombo.action("BUY");
        orderCombo.orderType("LMT");
        orderCombo.lmtPrice(buy_price_rounded);
        orderCombo.totalQuantity(Decimal.get(con_amount));
        orderCombo.orderRef("Entry");
        orderCombo.transmit(false);

        int entryOrderID = ibWrapper.placeOrderSingleAsync(optionCombo, orderCombo, 0);
        printLogAndUI("entry order placed and in status PreSubmitted, id: " + entryOrderID);

    }

    /**
     * The six toggles that follow only flip the enabled state. The screening threads call them at
     * the start and end of a run, and the settings window calls them when it opens and closes.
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
     * Exposes the log area to other classes; messages from this class reach it through
     * printLogAndUI.
     */
    public JTextArea getTextArea() {
        return textArea;
    }



    /**
     * Adds a component to the frame's content pane with a fresh GridBagConstraints on every call,
     * so no constraint value carries over from one component to the next.
     */
    private void addGB(Component c, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady){
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        this.add(c, gbc);
    }

    /**
     * Despite its name, it adds to the panel passed in, not to the frame. A fresh constraints
     * object is built on every call, as in addGB.
     */
    private void addComponentToJFrame(JPanel container, Component c, int x, int y, int width, int height, int GB_fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = GB_fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        container.add(c, gbc);
    }

    /**
     * Scales by 10^precision, rounds with Math.rint (ties go to the even neighbour), then scales
     * back. For example, rint(12.3456, 2) gives 12.35, while rint(0.125, 2) rounds 12.5 down to 12
     * and gives 0.12.
     */
    private double rint(double price, int precision) {
        double p = Math.pow(10d, precision);
        return Math.rint(price * p) / p;
    }

    /**
     * Writes the message to the logger, then appends it to the text area with a
     * helpers.nowReadable() timestamp and moves the caret to the end. Worker threads and the event
     * thread both call it.
     */
    public void printLogAndUI(String message) {
        logger.info(message);
        textArea.append(helpers.nowReadable() + ": " + message + "\n");
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }
}
