/*
 * Builds a Swing window that screens option pairs on one or more underlyings and can send a chosen
 * pair to TWS as an order. The Start button runs ScreenerJob on a new thread: it connects through
 * EWrapperImpl, validates each symbol and runs work once for every symbol and DTE pair, and work
 * pairs call and put quotes of equal strike and expiry into ShortCombo objects in the shared
 * all_combos list. CalculateAndPrint then scores, sorts and filters that list. Send to TWS is
 * enabled only after a run completes, and executeTrade picks a combo from the filtered list by its
 * index, places a combo order and buys the stock for whatever fills. The settings window writes
 * its values into prop and the properties file when it closes, and printLogAndUI sends every
 * message to both the logger and the text area.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.TagValue;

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

public class LogFrameScreener extends JFrame {

    /**
     * Shared configuration. It is read at the start of every run and at order time, and written by
     * the settings window and by ScreenerJob for the symbol and dte keys.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    /**
     * Helper used to persist single keys to the properties file, to turn DTE values into expiry
     * strings and back, to load option quotes and to timestamp UI lines.
     */
    Helpers he;

    /**
     * Holds the alias passed to the constructor; every he.updateProperty call writes to this file.
     */
    String propertyFilename;
    JButton settings_b, help_b, trade_button;
    CountDownLatch latch;
    LanguageLoader lang_strings;
    /**
     * Set by ScreenerJob when it connects. executeTrade reuses it, which works because Send to TWS
     * stays disabled until a run has finished.
     */
    EWrapperImpl ibWrapper;
    Logger logger;
    JTextField symbol_field, currency_field, dte_field;
    JButton send_tws;
    JScrollPane scrollPane;
    /**
     * Replaced with a new list at the start of each run, filled by work and then reassigned by
     * CalculateAndPrint to the filtered result. executeTrade can therefore only find indices that
     * passed every filter.
     */
    List <ShortCombo> all_combos;
    /**
     * Starts at 1 and is never reset, so numbering continues across runs. For example, if the
     * first run yields pairs 1 to 3, the next run numbers its first pair 4.
     */
    int index = 1;
    // prepare for more precise double output.
    DecimalFormatSymbols decisymbols = new DecimalFormatSymbols( Locale.US );
    /**
     * Two decimals with a '.' decimal point whatever the default locale is, and no grouping. For
     * example, 1234.5 prints as "1234.50".
     */
    DecimalFormat f = new DecimalFormat("#0.00", decisymbols);

    /**
     * Hold the quotes from the latest work call only; each symbol and DTE pair overwrites them.
     */
    List <OptionQuote> options_puts, options_calls;




    /**
     * Builds the whole window. language becomes the frame title, alias the properties file name
     * and iconAdress a classpath resource for the window icon. The frame is shown at the end of
     * the constructor.
     */
    public LogFrameScreener(String language, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String alias, String iconAdress, LanguageLoader lang_strings) {
        super(language);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = alias;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;


        setSize(1000, 1000);
        // Closing the main window ends the whole application, while the settings window is
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        URL resource = getClass().getResource(iconAdress);
        ImageIcon icon = new ImageIcon(resource);
        setIconImage(icon.getImage());
        setLayout(new GridBagLayout());
        setAlwaysOnTop(true);




        // top panel start
        JPanel top_panel = new JPanel();
        top_panel.setLayout(new GridBagLayout());


        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);

        // The help button goes in column 0 of the top panel, settings in column 1 and Start in
        // column 2.
        addComponentToJFrame(top_panel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        help_b.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {


                // The help text comes from the language strings, and every "---" in it becomes "="
                // before the text is rendered as HTML.
                JEditorPane editorPane = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
                editorPane.addHyperlinkListener(new HyperlinkListener() {

                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hover events are ignored.
                        // Every link in the help text opens the same fixed address, whatever its
                        // href is.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                // open the website in the default browser of the system
                                Desktop.getDesktop().browse(new URI("https://www.vendor-site.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // browse and the URI constructor throw checked exceptions, which
                                // cannot leave the listener, so they are rethrown unchecked on the
                                // event thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);

                // With a null parent the dialog is centred on the screen rather than on this
                // frame.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }

        });


        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);

        addComponentToJFrame(top_panel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        settings_b.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {







                // 1st level frame
                JFrame jFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                jFrame.setSize(700, 700);
                jFrame.setLocationRelativeTo(null);
                jFrame.setAlwaysOnTop(true);

                // disable the other buttons while the settings is open
                deactStartBtn();
                // Help, settings and Start stay disabled until this window's windowClosing runs,
                // so only one settings window can be open at a time.
                deactHelpBtn();
                deactSettingsBtn();

                //Creating the tabbed pane and adding it to Jframe
                JTabbedPane tabbedPane = new JTabbedPane();
                jFrame.add(tabbedPane);

                final JPanel settings_p1 = new JPanel();
                settings_p1.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("technical"), settings_p1);


                // acc id
                final JTextField acc_id_tf = new JTextField(prop.getString("account_id"));
                JLabel acc_id_label = new JLabel(lang_strings.getStringById("acc_id"));

                addComponentToJFrame(settings_p1, acc_id_label, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(settings_p1, acc_id_tf, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // port
                final JTextField port_tf = new JTextField(prop.getString("port"));
                JLabel port_label = new JLabel(lang_strings.getStringById("port"));

                addComponentToJFrame(settings_p1, port_label, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(settings_p1, port_tf, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // client id
                final JTextField client_id_tf = new JTextField(prop.getString("client_id"));
                JLabel client_id_label = new JLabel(lang_strings.getStringById("client_id"));

                addComponentToJFrame(settings_p1, client_id_label, 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1.0 on the last row takes the spare height, so the rows above stay
                // packed at the top of the tab.
                addComponentToJFrame(settings_p1, client_id_tf, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


                // general panel
                final JPanel settings_p2 = new JPanel();
                settings_p2.setLayout(new GridBagLayout());

                tabbedPane.addTab(lang_strings.getStringById("general"), settings_p2);


                // disclaimer
                final JCheckBox disclaimer_cb = new JCheckBox(lang_strings.getStringById("acc_disc"));
                disclaimer_cb.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                JLabel disclaimer_label = new JLabel(lang_strings.getStringById("disc_text_html"));

                addComponentToJFrame(settings_p2, disclaimer_label, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(settings_p2, disclaimer_cb, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);




                // license key
                final JPasswordField license_field = new JPasswordField("");
                // JPasswordField masks the characters on screen; the stored text is shown only as
                // dots.
                license_field.setText(prop.getString("license_key"));
                JLabel license_label = new JLabel(lang_strings.getStringById("license_key"));

                addComponentToJFrame(settings_p2, license_label, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(settings_p2, license_field, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);




                jFrame.setVisible(true);

                // The listener is added after setVisible. It still catches the close, because
                // closing needs a user action that runs later on the event thread.
                jFrame.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {

                        // Each value is first copied into prop, which is what the next run reads,
                        // and then written to the file. Reading it back from prop keeps the file
                        // and memory identical.
                        prop.setProperty("account_id", acc_id_tf.getText());

                        prop.setProperty("port", port_tf.getText());

                        prop.setProperty("client_id", client_id_tf.getText());

                        // The Boolean is stored as an object here and turned into "true" or
                        // "false" by Boolean.toString before it is written to the file.
                        prop.setProperty("accept_legal_disclaimer", disclaimer_cb.isSelected());

                        // getPassword returns a char array; String.valueOf turns it into the
                        // string that is stored.
                        prop.setProperty("license_key", String.valueOf(license_field.getPassword()));



                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);

                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);

                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);

                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

                        // enable the other buttons after the settings is closed
                        actHelpBtn();
                        actSettingsBtn();
                        actStartBtn();
                    }

                });

            }

        });



        // Start is the only control that launches a screening run, and ScreenerJob disables it for
        // the run's duration.
        trade_button = new JButton("Start");
        trade_button.setFocusable(true);
        trade_button.setBackground(Color.GREEN);

        // action listener for start button
        trade_button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                new Thread() {

                    public void run() {
                        try {

                            // Runs off the event thread so the window stays responsive while
                            // option data loads. A failure re-enables settings and start, but Send
                            // to TWS stays disabled.
                            ScreenerJob(logger);

                        } catch (Exception e2) {
                            // When the run aborts by an exception, settings and Start become
                            // usable again and the message is shown. An exception without a
                            // message prints as "null".
                            actSettingsBtn();
                            actStartBtn();
                            printLogAndUI(e2.getMessage());
                        }

                    }

                }.start();
            }
        });


        // weightx 1.0 gives all spare width to column 2, and the FIRST_LINE_START anchor keeps the
        // three buttons grouped at the left.
        addComponentToJFrame(top_panel, trade_button, 2, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);


        // The frame uses four rows: the button panel in row 0, a separator in row 1, the inputs in
        // row 2 and the log in row 3.
        addGB(top_panel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);


        // horizontal line
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        // top panel end


        /// middle start

        final JPanel middle_panel = new JPanel();
        middle_panel.setLayout(new GridBagLayout());

        // Symbol and DTE are prefilled from prop and saved back at each run start. Currency always
        // starts as USD and is never persisted.
        symbol_field = new JTextField(prop.getString("symbol"));
        JLabel symbolLabel = new JLabel("Symbol e.g. MSFT;AMD (separated by semicolon");

        addComponentToJFrame(middle_panel, symbolLabel, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(middle_panel, symbol_field, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


        currency_field = new JTextField("USD");
        JLabel currencyLabel = new JLabel("Currency, USD or EUR");

        addComponentToJFrame(middle_panel, currencyLabel, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(middle_panel, currency_field, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


        dte_field = new JTextField(prop.getString("dte"));
        JLabel dteLabel = new JLabel("Days to Expiration e.g. 17;44 (separated by semicolon)");

        addComponentToJFrame(middle_panel, dteLabel, 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(middle_panel, dte_field, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);




        send_tws = new JButton("Send to TWS");
        // Disabled until ScreenerJob has built and filtered all_combos.
        send_tws.setEnabled(false);
        addComponentToJFrame(middle_panel, send_tws, 0, 6, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);



        send_tws.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The entered number must match the index that work assigned to a combo still in
                // all_combos after filtering.
                String answer = JOptionPane.showInputDialog("Enter index id.", "");

                // executeTrade blocks while it waits for a fill, so it runs on its own thread to
                // keep the window responsive.
                new Thread() {

                    public void run() {

                        executeTrade(Integer.parseInt(answer));


                    }

                }.start();


            }
        });

        addGB(middle_panel, 0, 2, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        /// middle end



        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // scroll to end while loading, add 50 pixel space to make sure it is added.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {

            // The log jumps to the bottom when the view is within 50 pixels of the end, or when it
            // is at the very top. For example, with maximum 2000 and height 500, a value of 1460
            // gives 1510 > 1500 and jumps to 2000, while 1000 stays put so the user can read older
            // lines.
            if (e.getAdjustable().getValue()+ 50 > (e.getAdjustable().getMaximum()-scrollPane.getHeight())  || e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());

            }
        });


        // Weights 1.0 in both directions make the log take all remaining space in the frame.
        addGB(scrollPane, 0, 3, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);








        setVisible(true);
        validate();


        // release the always-on-top state once the frame is shown
        setAlwaysOnTop(false);
    }

    /**
     * Does a full screening pass on the Start thread. It connects, runs work for every symbol and
     * DTE pair, scores and filters the pairs, and then re-enables the controls. Any
     * RuntimeException thrown here ends the run early and is caught by the Start listener.
     */
    private void ScreenerJob(Logger logger) {
        deactSettingsBtn();
        deactStartBtn();
        // Send stays disabled during the run so executeTrade never reads all_combos while it is
        // being rebuilt.
        send_tws.setEnabled(false);

        printLogAndUI("Start Screening");
        // A fresh list discards the previous run's results.
        all_combos = new ArrayList<>();

        logger.info("Configuration: ");
        for (Iterator<String> it = prop.getKeys(); it.hasNext();){
            String key = it.next();
            // The license key is masked as *** so its value never reaches the log.
            logger.info(key + ": " + ("license_key".equals(key) ? "***" : prop.getString(key)));
        }
        logger.info("");

        // initialize etf contract helper to get underlying
        ContractHelperETF etf = new ContractHelperETF();

        // makes a connection to TWS
        ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);

        /// START MODULES ///

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang_strings);
        // Check Disclaimer, License and Usage
        modules.CheckLicenseAndUsageAndDisclaimer(logger, prop.getString("nickname"), this, prop);

        // set market data and print time, check for multiple accounts
        modules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibWrapper, prop);

        // Check if we are connected else throw exception
        if (!ibWrapper.isConnected()) {
            // Aborts the run before any market request is made if the wrapper reports no
            // connection.
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        printLogAndUI("Connected to TWS.");

        try {
            // Pauses half a second after connecting, before the first request. An interrupt during
            // the pause aborts the run as a RuntimeException.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        // begin application algo

        String symbols = symbol_field.getText().trim();
        String currency = currency_field.getText().trim();
        String dtes = dte_field.getText().trim();

        printLogAndUI("Currency: " + currency);
        printLogAndUI("Symbols: " + symbols);
        printLogAndUI("DTEs: " + dtes);


        // The untrimmed field text is saved, so the next start shows exactly what was typed.
        prop.setProperty("symbol", String.valueOf(symbol_field.getText()));
        prop.setProperty("dte", String.valueOf(dte_field.getText()));


        he.updateProperty(propertyFilename, "symbol", prop.getString("symbol"), logger);
        he.updateProperty(propertyFilename, "dte", prop.getString("dte"), logger);


        // A trailing separator is added only if missing. split drops trailing empty strings, so
        // "MSFT;AMD" and "MSFT;AMD;" both give MSFT and AMD.
        if (!symbols.endsWith(";")) {
            symbols = symbols + ";";
        }

        if (!dtes.endsWith(";")) {
            dtes = dtes + ";";
        }

        // Every symbol is combined with every DTE. For example, "MSFT;AMD" with "17;44" runs work
        // four times, and the underlying is validated again on each pass.
        for (String symbol : symbols.split(";")) {
            symbol = symbol.strip();
            for (String dte_d : dtes.split(";")) {
                dte_d = dte_d.strip();

                printLogAndUI("Symbol: " + symbol);
                printLogAndUI("DTE: " + dte_d);


                // A non-numeric DTE throws NumberFormatException, which aborts the whole run.
                int dte=Integer.valueOf(dte_d);

                Contract underlying = etf.get_con_stk_generic(symbol, currency);
                logger.info(("Validate: " + underlying.symbol()));

                ArrayList<ContractDetails> stk_list = ibWrapper.fetchContractDetailsSynchronously(underlying);

                // if no stocks are found, abort
                if (stk_list.isEmpty()) {
                    // Aborting here skips CalculateAndPrint, so pairs gathered for earlier symbols
                    // are not printed.
                    throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
                }

                // only the first result is used
                ContractDetails conDe = stk_list.getFirst();
                printLogAndUI("Validated: " + conDe.longName());
                logger.info(conDe.toString());

                // get the current underlying price
                double ul_price = modules.getAndPrintUnderlyingPrice(logger, ibWrapper, underlying, conDe);
                printLogAndUI(conDe.contract().symbol() + ", Price: " + f.format(ul_price) + " "+ conDe.contract().currency());

                // Appends the matched pairs for this symbol and DTE to all_combos.
                work(ibWrapper, prop, conDe, ul_price, currency, dte);
            }

        }

        // once all smbols are checkd the final calculation is conducted
        CalculateAndPrint();


        /// Finish ///

        printLogAndUI("Finished");
        // Moves the caret to the end so the log view scrolls to the last message.
        textArea.setCaretPosition(textArea.getDocument().getLength());
        actSettingsBtn();
        actStartBtn();
        // Send is enabled only on this successful path, so executeTrade always sees a fully
        // filtered list.
        send_tws.setEnabled(true);

    }

    /**
     * Loads the call and put quotes for one underlying and one DTE within a price band around
     * ul_price. It then adds one ShortCombo to all_combos for each call and put that share a
     * symbol, strike and expiry. It throws to abort the run when no chain or expiry matches.
     */
    private void work(EWrapperImpl ibWrapper, PropertiesConfiguration prop, ContractDetails conDe, double ul_price, String currency, int dte) {

        // prepare for more precise double output.
        DecimalFormatSymbols decisymbols = new DecimalFormatSymbols( Locale.US );
        DecimalFormat f = new DecimalFormat("#0.00", decisymbols);

        // change in case of Euro to Eurex
        String exchange;
        // EUR underlyings are looked up on EUREX and all others on SMART. The same exchange
        // selects the chain and is passed to the quote loading.
        if (currency.equals("EUR")) {
            exchange = "EUREX";
        } else {
            exchange = "SMART";
        }

        ArrayList <OptionChainDetails> optChains = ibWrapper.reqOptChainGeneric(conDe);

        // Use only relevant exchange
        Predicate <OptionChainDetails> exFilter = optChainExchange -> Objects.equals(optChainExchange.exchange, exchange);

        // the first chain of the exchange is used
        OptionChainDetails chain = optChains.stream().filter(exFilter).toList().getFirst();
        logger.info(chain.toString());

        // expiry date string for the given DTE
        String dateFilter = he.getDTEString(dte);
        logger.fine("filter for expiry date: " + dateFilter);

        // ensure contract has an expiration for the filter.
        if (chain.expirations.contains(dateFilter)) {
            printLogAndUI(lang_strings.getStringById("con_found") + " "+ dateFilter);
        } else {

            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + dateFilter);
        }

        // include only strikes in a range of "underlying_price_deviation" around ul_last price
        Set <Double> call_strikes = (Set <Double>) chain.strikes;


        final double ul_price_screener = ul_price;
        // The band is strict on both sides. For example, with price 101.30 and deviation 5, only
        // strikes above 96.30 and below 106.30 remain, so whole strikes 97 to 106, sorted
        // ascending. A strike exactly on a bound is excluded.
        Predicate <Double> strikeF_up = strike -> strike < ul_price + prop.getInt("underlying_price_deviation");
        Predicate <Double> strikeF_down = strike -> strike > ul_price_screener - prop.getInt("underlying_price_deviation");
        List<Double> call_strikes_filtered = call_strikes.stream().filter(strikeF_up.and(strikeF_down)).sorted().collect(Collectors.toList());

        // use the same strikes also for put.
        List<Double> put_strikes_filtered = call_strikes_filtered;

        printLogAndUI("Strikes: " + call_strikes_filtered.toString());

        printLogAndUI("Loading option chain, will take some time.");


        // get the call option details
        options_calls = he.validateStrikesAndGetGreeksGenericScreener(conDe, exchange, call_strikes_filtered, "C", dateFilter, logger, ibWrapper, currency, prop.getBoolean("debug"));
        logger.info(options_calls.toString());

        // get the put option details
        options_puts = he.validateStrikesAndGetGreeksGenericScreener(conDe, exchange, put_strikes_filtered, "P", dateFilter, logger, ibWrapper, currency, prop.getBoolean("debug"));
        logger.info(options_puts.toString());

        printLogAndUI("data loaded");

        // refresh the underlying price, plus 0.01 stock slippage
        double current_price = new TradeBotModules().getAndPrintUnderlyingPrice(logger, ibWrapper, conDe.contract(), conDe);
        current_price = current_price + 0.01;

        // pair calls and puts with the same underlying, strike and expiration
        for (OptionQuote call : options_calls) {
            for (OptionQuote put : options_puts) {

                // same strike. Underlying symbol. and Expiration date
                if (call.getDetails().contract().symbol().equals(put.getDetails().contract().symbol())) {
                    if (call.getDetails().contract().strike() == put.getDetails().contract().strike()) {
                        if (call.getDetails().contract().lastTradeDateOrContractMonth().equals(put.getDetails().contract().lastTradeDateOrContractMonth())) {

                            ShortCombo shortcombo = new ShortCombo();
                            // The post-increment gives this combo the current number and moves the
                            // shared counter on.
                            shortcombo.setIndex(index++);
                            shortcombo.setUnderlying(conDe);
                            shortcombo.setUnderlying_price(current_price);
                            shortcombo.setLong_leg(put);
                            shortcombo.setShort_leg(call);

                            all_combos.add(shortcombo);
                        }
                    }
                }
            }

        }

    }

    /**
     * Scores every combo with an annualized percentage return, prints the best one before
     * filtering, then removes combos by interest rate, bid-ask spread and, optionally, price
     * order. The remaining combos are printed, and the filtered list replaces all_combos for
     * executeTrade.
     */
    private void CalculateAndPrint() {
        logger.info(all_combos.toString());
        printLogAndUI("Combinations: " + all_combos.size());


        // calculate the return
        Helpers he = new Helpers();
        for (ShortCombo shortCombo : all_combos) {

            // Days to expiry come from the put leg's expiry string; both legs share it because
            // work matched them on it.
            long dte = he.getDTEfromString(shortCombo.getLong_leg().getDetails().contract().lastTradeDateOrContractMonth());
            double strike = shortCombo.getLong_leg().getDetails().contract().strike();
            logger.info("strike: " + strike);
            logger.info("dte:" + dte);
            logger.info("ul price: " + shortCombo.getUnderlying_price());
            logger.info("symbol: " + shortCombo.getUnderlying().contract().symbol());


            // The return is always equal to (Strike - Underlying price) + C - P
            // Since we receive a credit when shorting a call. We add the call value and subtract the put value.
            // Since we pay for a long option, opening the position. We subtract the put price.
            double pricePut = shortCombo.getLong_leg().getMidprice();
            double priceCall = shortCombo.getShort_leg().getMidprice();
            logger.info("LP: " + shortCombo.getLong_leg().toStringSimple());
            logger.info("SC: " + shortCombo.getShort_leg().toStringSimple());

            //  (Strike - Underlying price)
            double returnUL = strike - shortCombo.getUnderlying_price();
            logger.info("underlying return: " + f.format((returnUL)));

            double returnCall = priceCall;
            // C - P
            double returnPut = returnCall - pricePut;
            logger.info("premium return: " + f.format(returnPut));

            // total return for the bot in $
            double returnTotal = (returnPut + returnUL) * 100;
            logger.info("total return: " + f.format(returnTotal));

            // 2.5 dollars for commissions
            double annualized_return = ((returnTotal - 2.5) / dte) * 365;
            logger.info("return annualized:" + f.format(annualized_return));
            // The base is the cost of 100 shares. For example, 4580.75 / 9801 * 100 gives about
            // 46.74 percent.
            double annualized_return_percent = (annualized_return / (shortCombo.getUnderlying_price() * 100)) * 100;

            shortCombo.setPercent_return(annualized_return_percent);

            logger.info("annualized return:" + f.format(annualized_return_percent));

            logger.info("");
        }

        // sort ascending by return, the best return is last
        all_combos.sort(Comparator.comparing(ShortCombo::getPercent_return));
        all_combos = all_combos.reversed();
        all_combos = all_combos.reversed();


        if (!all_combos.isEmpty()) {

            // Because the list is sorted ascending, the last element has the highest return of all
            // pairs before any filter.
            ShortCombo bestReturn = all_combos.getLast();
            printLogAndUI("Best Result before filter: ");
            printLogAndUI(bestReturn.toString());
            printLogAndUI("+P: " + bestReturn.getLong_leg().toStringSimple());
            printLogAndUI("-C: " + bestReturn.getShort_leg().toStringSimple());
            printLogAndUI("");
            printLogAndUI("");
        }



        // remove those less than the deponit interest rate
        Predicate<ShortCombo> f_risk_free = a -> {if (a.getPercent_return() > prop.getDouble("riskless_interest_rate")) return true; else return false;};
        all_combos = all_combos.stream().filter(f_risk_free).collect(Collectors.toList());

        // remove those with a bid ask spread larger than max_bid_ask_spread
        Predicate<ShortCombo> f_bas1 = a -> {if (a.getLong_leg().getBidAskSpread() < prop.getDouble("max_bid_ask_spread")) return true; else return false;};
        all_combos = all_combos.stream().filter(f_bas1).collect(Collectors.toList());
        Predicate<ShortCombo> f_bas2 = a -> {if (a.getShort_leg().getBidAskSpread() < prop.getDouble("max_bid_ask_spread")) return true; else return false;};
        all_combos = all_combos.stream().filter(f_bas2).collect(Collectors.toList());

        // remove those with a price difference less than 0. Indicating the Put is more expensive than the Call.
        if (prop.getBoolean("only_combos_where_short_call_is_more_expensive")) {
            // When the flag is set, a combo is kept only if the call mid is strictly above the put
            // mid, that is, a net credit on the options.
            Predicate<ShortCombo> otmFilter = a -> {if (a.getShort_leg().getMidprice() > a.getLong_leg().getMidprice()) return true; else return false;};
            all_combos = all_combos.stream().filter(otmFilter).collect(Collectors.toList());
        }

        // The streams keep encounter order, so survivors print from lowest to highest return.
        for (ShortCombo shortCombo : all_combos) {
            printLogAndUI("Result: ");
            printLogAndUI(shortCombo.toString());
            printLogAndUI("+P: " + shortCombo.getLong_leg().toStringSimple());
            printLogAndUI("-C: " + shortCombo.getShort_leg().toStringSimple());
            printLogAndUI("");
        }

        if (all_combos.isEmpty()) {
            printLogAndUI("No Combinations found with the given criteria.");
        } else {
            printLogAndUI("FYI: ideally the -C is more expensive, then we receive a credit.");
            printLogAndUI("More expensive stocks are favorable due to fewer commissions");
            printLogAndUI("Commissions: 2.5$, Stock slippage 0.01 from mid, Options: mid");
        }

    }


    /**
     * Looks up the combo with the given index and places a BAG order that buys the put and sells
     * the call. It then waits for fills and buys 100 shares per filled contract at market. An
     * index not in the filtered list makes orElseThrow throw NoSuchElementException on this
     * thread, and nothing is placed.
     */
    public void executeTrade(int index) {

        printLogAndUI("index: " + index);
        ShortCombo optioncombo = all_combos.stream().filter(a -> {if (a.getIndex() == index) return true; else return false;}).findFirst().orElseThrow();

        logger.info(optioncombo.toString());

        int number_of_contracts = prop.getInt("contracts_number");
        String account_id = prop.getString("account_id");

        // prepare for more precise double output.
        DecimalFormatSymbols decisymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat f = new DecimalFormat("#0.00", decisymbols);

        // get actual contract details for put and call
        OptionQuote ShortCall = optioncombo.getShort_leg();
        OptionQuote LongPut = optioncombo.getLong_leg();

        // Each leg's contract is replaced with a freshly looked-up one, so the conids used for the
        // combo legs come from that lookup.
        Contract validated = ibWrapper.fetchContractDetailsSynchronously(LongPut.getDetails().contract()).getFirst().contract();
        LongPut.getDetails().contract(validated);
        validated = ibWrapper.fetchContractDetailsSynchronously(ShortCall.getDetails().contract()).getFirst().contract();
        ShortCall.getDetails().contract(validated);

        printLogAndUI("Stock");
        printLogAndUI(optioncombo.getUnderlying().contract().symbol() + " " + f.format(optioncombo.getUnderlying_price()));

        printLogAndUI("Short Call:");
        printLogAndUI(ShortCall.toStringSimple());

        printLogAndUI("Long Put:");
        printLogAndUI(LongPut.toStringSimple());


        // Build Contract
        logger.info("Build and Place buy Order");

        printLogAndUI("Stock: " + f.format(optioncombo.getUnderlying_price()));
        printLogAndUI("LP Midprice: " + f.format(optioncombo.getLong_leg().getMidprice()));
        printLogAndUI("SC Midprice: " + f.format(optioncombo.getShort_leg().getMidprice()));

        // combo of the short call and the long put, the stock is bought separately after the fill
        String comboCurrency = ShortCall.getDetails().contract().currency();
        // Uses the same currency-to-exchange rule as work, so EUR combos route to EUREX.
        String comboExchange = "EUR".equals(comboCurrency) ? "EUREX" : "SMART";
        Contract combo = new Contract();
        combo.symbol(ShortCall.getDetails().contract().symbol());
        combo.secType("BAG");
        combo.currency(comboCurrency);
        combo.exchange(comboExchange);

        List <ComboLeg> combolegs = new ArrayList <>();

        ComboLeg put = new ComboLeg();
        put.conid(LongPut.getDetails().contract().conid());
        put.ratio(1);
        put.action("BUY");
        put.exchange(comboExchange);

        ComboLeg call = new ComboLeg();
        call.conid(ShortCall.getDetails().contract().conid());
        call.ratio(1);
        call.action("SELL");
        call.exchange(comboExchange);

        // The call leg is added first and the put second, each with ratio 1.
        combolegs.add(call);
        combolegs.add(put);

        combo.comboLegs(combolegs);


        // limit price: put bid minus call ask
        OrderHelper orderHelper = new OrderHelper();

        // The limit is the put bid minus the call ask, rounded by the helper. For example, a put
        // bid of 1.35 and a call ask of 3.25 give -1.90, a negative limit for this BUY combo.
        double price = (orderHelper.roundToOneCentAndTwoDigits(LongPut.getBidprice() -  ShortCall.getAskprice()));

        // The mid-based combo price is shown for information only; the order uses the bid and ask
        // limit above.
        printLogAndUI("Combo Midprice, used for calculations: "+ f.format(orderHelper.roundToOneCentAndTwoDigits(LongPut.getMidprice()-  ShortCall.getMidprice())));


        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.lmtPrice(price);
        order.totalQuantity(Decimal.get(number_of_contracts));
        order.orderRef("Entry");
        // Transmission follows the transmit property, so with false the order is created in TWS
        // but not sent.
        order.transmit(prop.getBoolean("transmit"));


        // scroll to bottom, then print new order 
        textArea.setCaretPosition(textArea.getDocument().getLength());
        // The returned order id is the one the fill wait below polls.
        int expparentID = ibWrapper.placeOrderSingleSync(combo, order, 0);
        printLogAndUI("entry order placed and in status PreSubmitted, id: " + expparentID);


        // wait for the order to be filled, otherwise cancel it
        OpenOrderDetails details =  orderHelper.waitForOrderToBeFilledOrCancel(expparentID, 10, ibWrapper, logger, lang_strings);

        // Only the filled quantity drives the stock purchase, truncated to an int.
        int bought = (int) details.getFilled().longValue();

        // buy the stock for the filled contracts
        if (bought > 0) {


            printLogAndUI("Filled for price: " + f.format(details.getAvgFillPrice()));

            Contract stk_contract = optioncombo.getUnderlying().contract();

            // The number of Stocks needed for 1 option
            int ratio = 100;

            Order order_stock = new Order();
            order_stock.account(account_id);
            order_stock.usePriceMgmtAlgo(true);
            order_stock.action("BUY");
            order_stock.orderType("MKT");
            order_stock.totalQuantity((Decimal.get((long) ratio * bought)));
            order_stock.orderRef("Entry");
            // Unlike the option order, the stock order is always transmitted, whatever the
            // transmit property says.
            order_stock.transmit(true);
            
            // use the adaptive algo with normal priority
            order_stock.algoStrategy("Adaptive");
            order_stock.algoParams(new ArrayList <>());
            order_stock.algoParams().add(new TagValue("adaptivePriority", "Normal"));
           

            int result = ibWrapper.placeOrderSingleSync(stk_contract, order_stock, 0);
            printLogAndUI("entry order placed and in status PreSubmitted, id: " + result);

        }
    }

    /**
     * Builds one BAG order that holds the call, the put and 100 shares of stock together. It is
     * always routed USD on SMART, placed asynchronously and never transmitted, and it does not
     * wait for a fill.
     */
    public void executeTrade_old_as_one_order(int index) {

        printLogAndUI("index: " + index);
        ShortCombo optioncombo = all_combos.stream().filter(a -> {if (a.getIndex() == index) return true; else return false;}).findFirst().orElseThrow();

        logger.info(optioncombo.toString());

        int number_of_contracts = prop.getInt("contracts_number");
        String account_id = prop.getString("account_id");

        // prepare for more precise double output.
        DecimalFormatSymbols decisymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat f = new DecimalFormat("#0.00", decisymbols);

        // get actual contract details for put and call
        OptionQuote ShortCall = optioncombo.getShort_leg();
        OptionQuote LongPut = optioncombo.getLong_leg();

        Contract validated = ibWrapper.fetchContractDetailsSynchronously(LongPut.getDetails().contract()).getFirst().contract();
        LongPut.getDetails().contract(validated);
        validated = ibWrapper.fetchContractDetailsSynchronously(ShortCall.getDetails().contract()).getFirst().contract();
        ShortCall.getDetails().contract(validated);

        printLogAndUI("Stock");
        printLogAndUI(optioncombo.getUnderlying().contract().symbol() + " " + f.format(optioncombo.getUnderlying_price()));

        printLogAndUI("Short Call:");
        printLogAndUI(ShortCall.toStringSimple());

        printLogAndUI("Long Put:");
        printLogAndUI(LongPut.toStringSimple());


        // Build Contract
        logger.info("Build and Place buy Order");

        // all combos, stock, by option. Round to cent and transmit order.
        Contract combo = new Contract();
        combo.symbol(ShortCall.getDetails().contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        List <ComboLeg> combolegs = new ArrayList <>();

        ComboLeg put = new ComboLeg();
        ComboLeg call = new ComboLeg();
        ComboLeg stock = new ComboLeg();

        put.conid(LongPut.getDetails().contract().conid());
        put.ratio(1);
        put.action("BUY");
        put.exchange("SMART");

        call.conid(ShortCall.getDetails().contract().conid());
        call.ratio(1);
        call.action("SELL");
        call.exchange("SMART");

        // The stock leg uses the conid from the underlying's ContractDetails, with ratio 100 so
        // one combo covers one option contract.
        stock.conid(optioncombo.getUnderlying().conid());
        stock.ratio(100);
        stock.action("BUY");
        stock.exchange("SMART");


        combolegs.add(call);
        combolegs.add(put);
        combolegs.add(stock);


        combo.comboLegs(combolegs);


        // price: underlying price minus call premium plus put premium
        double price = optioncombo.getUnderlying_price() - ShortCall.getMidprice() + LongPut.getMidprice();
        double roundedTargetPrice = (new OrderHelper().roundToOneCentAndTwoDigits(price));

        printLogAndUI("Stock: " + optioncombo.getUnderlying_price());
        printLogAndUI("LP Midprice: " + optioncombo.getLong_leg().getMidprice());
        printLogAndUI("SC Midprice: " + optioncombo.getShort_leg().getMidprice());
        printLogAndUI("Target Price: " + f.format(roundedTargetPrice));


        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.lmtPrice(roundedTargetPrice);
        order.totalQuantity(Decimal.get(number_of_contracts));
        order.orderRef("Entry");
        // Always false, so the order stays in TWS until it is sent by hand.
        order.transmit(false);

        // Returns right after placing, unlike the synchronous call used in executeTrade.
        int expparentID = ibWrapper.placeOrderSingleAsync(combo, order, 0);
        printLogAndUI("entry order placed and in status PreSubmitted, id: " + expparentID);
    }

    // this method only disables th settings button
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


    public JTextArea getTextArea() {
        return textArea;
    }



    /**
     * Builds a fresh constraint object for every call and adds the component to the frame itself,
     * which forwards it to the content pane.
     */
    private void addGB(Component comp, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor,
            Insets insets, int ipadx, int ipady) {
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
        add(comp, gbc);
    }


    /**
     * Same as addGB, but adds to the given panel instead of the frame.
     */
    private void addComponentToJFrame(JPanel targetPanel, Component comp, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty,
            int anchor, Insets insets, int ipadx, int ipady) {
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
        targetPanel.add(comp, gbc);
    }


    // rounds to the given number of decimals
    private double rint(double value, int precision) {
        double power = Math.pow(10, precision);
        // Math.rint rounds half to even. For example, rint(0.125, 2) gives 12.5 → 12 → 0.12, and
        // rint(1.23456, 2) gives 1.23.
        return Math.rint(value * power)/power;
    }

    /**
     * Every UI message also goes to the logger. Each text-area line gets a timestamp prefix from
     * he and a trailing newline.
     */
    public void printLogAndUI(String message) {
        logger.info(message);
        textArea.append(he.nowReadable() +": " + message + "\n");
    }
}
