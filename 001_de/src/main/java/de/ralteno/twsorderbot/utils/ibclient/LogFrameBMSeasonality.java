/*
 * Runs a Swing window that loads seasonal trade plans from an Excel sheet and turns each future
 * plan into orders through a TWS connection. The constructor builds the main window: help and
 * settings buttons, a start button, a position-size field, a status panel and a log area. The
 * settings window edits the shared configuration and writes it back to the property file when it
 * closes. The start button runs SeasonalityJob on a worker thread. That job connects, checks the
 * license, reads and validates every row, drops plans whose entry has already passed, and sizes
 * and submits each remaining plan, reporting progress through printLogAndUI.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.ValidationPanel;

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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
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
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LogFrameBMSeasonality extends JFrame {
    /**
     * Shared configuration: the settings window writes into it and SeasonalityJob reads
     * connection, account and license values from it on each run.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    /**
     * Supplies updateProperty for saving settings to the file and nowReadable for the log
     * timestamps.
     */
    Helpers he;
    /**
     * Path of the property file that settings are written back to, key by key, when the settings
     * window closes.
     */
    String propertyFilename;
    JButton settings_b;
    JButton help_b;
    JButton trade_button;
    CountDownLatch latch;
    LanguageStrings lang_strings;
    private EWrapperImpl ibWrapper;
    Logger logger;

    /**
     * Status panel that shows the run's progress (connection, loaded data, orders) as ok, warning
     * or error states.
     */
    ValidationPanel tlPanel;
    /**
     * Starts with the configured position_size but is never written back; SeasonalityJob reads its
     * current text once per trade.
     */
    JTextField position_size;

    /**
     * Builds and shows the whole main window before returning; the buttons' listeners hold the
     * only logic that runs later.
     */
    public LogFrameBMSeasonality(String title, Logger logger, PropertiesConfiguration conf, Helpers helpers, CountDownLatch latch, String propertyFilename, String icon_path, LanguageStrings lang_strings)
    {
        super(title);
        this.prop = conf;
        this.he = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;

        int height = 900;
        int width = 700;
        setSize(width, height);
        // Closing the main window ends the whole JVM, including a job that is still running on the
        // worker thread.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Using getResource() to access the icon from the JAR file
        URL iconURL = getClass().getResource(icon_path);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());

        setLayout(new GridBagLayout());
        // The window is set always-on-top while it is built and shown, then released at the end of
        // the constructor so it starts in front but other windows can cover it later.
        setAlwaysOnTop(true);
        setResizable(false);

        JPanel menu_panel = new JPanel();
        menu_panel.setLayout(new GridBagLayout());

        // help button
        help_b = new JButton(this.lang_strings.lookup("gui_help_con"));
        help_b.setFocusable(false);
        addComponentToJFrame(menu_panel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help text is rendered as HTML after each "---" is replaced by "=". Any
                // activated link opens the same fixed web address, whichever link was clicked.
                JEditorPane helpPane = new JEditorPane("text/html", lang_strings.lookup("help_content_bm").replace("---", "="));

                helpPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://trading-partner.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // A browser failure is rethrown unchecked on the event thread, so
                                // the help dialog itself does not report it.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });

                helpPane.setEditable(false);
                JOptionPane.showMessageDialog(null, helpPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // settings button panel
        settings_b = new JButton(this.lang_strings.lookup("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(menu_panel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens a separate settings window that only disposes itself on close, so the main
                // window and any job keep running.
                JFrame meinFrame = new JFrame(lang_strings.lookup("gui_settings"));
                meinFrame.setSize(width, 700);
                meinFrame.setLocationRelativeTo(null);
                meinFrame.setAlwaysOnTop(true);
                meinFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                meinFrame.setLayout(new GridLayout(1, 1));

                // All three main buttons stay disabled until the settings window's closing handler
                // turns them back on, so no run can start while settings are being edited.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JPanel container_panel = new JPanel(); container_panel.setLayout(new GridBagLayout());
                meinFrame.add(container_panel);

                JTabbedPane tabs = new JTabbedPane();
                addComponentToJFrame(container_panel, tabs, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 0, 0, 0), 0, 0);

                JPanel tab1 = new JPanel();
                tab1.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.lookup("technical"), tab1);

                // Each field starts from the current configuration value, so reopening the window
                // shows what was saved last.
                JTextField acc_id_textbox = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(tab1, new JLabel(lang_strings.lookup("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, acc_id_textbox, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port_textbox = new JTextField(prop.getString("port"));
                addComponentToJFrame(tab1, new JLabel(lang_strings.lookup("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, port_textbox, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id_textbox = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(tab1, new JLabel(lang_strings.lookup("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, client_id_textbox, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel tab2 = new JPanel();
                tab2.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.lookup("general"), tab2);

                JCheckBox cb_accept_legal_disclaimer = new JCheckBox(lang_strings.lookup("acc_disc"));
                cb_accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(tab2, new JLabel(lang_strings.lookup("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, cb_accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // The license key is shown masked; its text is read back through getPassword when
                // the window closes.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(tab2, new JLabel(lang_strings.lookup("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JButton close_b = new JButton(lang_strings.lookup("save_and_close"));
                close_b.setBackground(Color.decode("#7ED956"));
                close_b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        logger.info("save and close settings");
                        // The save button only fires WINDOW_CLOSING, so saving runs through the
                        // same listener as the title-bar close button and both paths save.
                        meinFrame.dispatchEvent(new WindowEvent(meinFrame, WindowEvent.WINDOW_CLOSING));
                    }
                });
                addComponentToJFrame(container_panel, close_b, 0, 1, 1, 1, GridBagConstraints.NONE, 0, 1, GridBagConstraints.NORTH, new Insets(0, 0, 0, 0), 0, 0);

                meinFrame.setVisible(true);
                // Saving happens only on close. Values first go into prop, then each key is read
                // back and written to the file. The checkbox is stored as a boolean and written as
                // "true" or "false".
                meinFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        prop.setProperty("account_id", acc_id_textbox.getText());
                        prop.setProperty("port", port_textbox.getText());
                        prop.setProperty("client_id", client_id_textbox.getText());

                        prop.setProperty("accept_legal_disclaimer", cb_accept_legal_disclaimer.isSelected());
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

                        // The help button is enabled again here as well, because opening settings
                        // disabled it.
                        actHelpBtn();
                        actSettingsBtn();
                        actStartBtn();
                    }
                });
            }

        });

        // start button panel
        trade_button = new JButton("Datei laden und Orders erstellen");
        trade_button.setFocusable(true);
        trade_button.setBackground(Color.decode("#7ED956"));
        trade_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deactSettingsBtn();
                deactStartBtn();
                // The job runs off the Swing event thread so the window keeps repainting and the
                // log can grow while TWS calls block.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            SeasonalityJob(logger);
                        } catch (Exception error) {
                            // Any exception from the job, including a bad position size, missing
                            // file or failed lookup, ends the run here. Its message goes to the
                            // log and to an error dialog.
                            printLogAndUI(error.getMessage());
                            JOptionPane.showMessageDialog(LogFrameBMSeasonality.this, error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        } finally {
                            // The buttons are turned back on however the job ends: normally, by an
                            // early return, by a cancelled file dialog or by an exception.
                            actSettingsBtn();
                            actStartBtn();
                        }
                    }
                };
                thread.start();
            }
        });
        // add to panel
        addComponentToJFrame(menu_panel, trade_button, 2, 0, 1, 1, GridBagConstraints.NONE, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // Main window rows from top to bottom: 0 buttons, 1 separator, 2 position size, 3 status
        // panel, 4 log.
        addGB(menu_panel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 0, 5, 0), 0, 0);

        JPanel sell_panel = new JPanel();
        sell_panel.setLayout(new GridBagLayout());

        // Amount of money per trade, in the stock's currency. It must parse as a whole number, so
        // "1000" works but "1000.50" throws during the run.
        position_size = new JTextField(prop.getString("position_size"));
        addComponentToJFrame(sell_panel, new JLabel("Positionsgröße, in der Währung der Aktie:"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(sell_panel, position_size, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

        addGB(sell_panel, 0, 2, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        ///// TRADE LOG
        tlPanel = new ValidationPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        addGB(tlPanel, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        // text-feld 2
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        JScrollPane textAreaScrollPane = new JScrollPane(textArea);
        textAreaScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        textAreaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Only the log row has weights of 1, so it takes all extra space in the fixed-size window.
        addGB(textAreaScrollPane, 0, 4, 1, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 10, 5, 10), 1, 1);

        setVisible(true);
        validate();
        setAlwaysOnTop(false);
    }

    /**
     * Runs on the worker thread. A validation failure returns early and places no orders, while a
     * connection, file or contract problem throws. Orders are sent only after every row has loaded
     * and passed validation.
     */
    private void SeasonalityJob(Logger logger) {

        // disable button
        deactSettingsBtn();
        deactStartBtn();

        ArrayList<SeasonalityTrade> trades = new ArrayList<>();

        // US symbols keep the decimal point a dot whatever the system locale, so a price of 12.5
        // prints as "12.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);

        new DateTimeUtils();
        logger.info("Configuration: ");
        // Writes every configuration key and value to the log before the run, so each run's
        // settings can be traced.
        Iterator<String> keys = prop.getKeys();
        // Iterate over the keys and print them with their corresponding values
        while (keys.hasNext()) {
            String key = keys.next();
            logger.info(key + ": " + prop.getString(key));
        }
        logger.info("");

        JFileChooser fileChooser = new JFileChooser();

        // Set a file filter for Excel files only
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel File", "xlsx");
        fileChooser.setFileFilter(filter);

        int returnValue = fileChooser.showOpenDialog(null);

        // If the dialog is cancelled or closed, the method ends without connecting or placing
        // anything.
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            String filePath = selectedFile.getAbsolutePath();
            printLogAndUI("Ausgewählte Datei: " + filePath);

            // connect to TWS
            EWrapperImpl ibWrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
            if (!ibWrapper.isConnected()) {
                tlPanel.setConnectionError();
                throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
            } else {
                tlPanel.setConnectionOk();
            }

            printLogAndUI("Verbindung zur TWS hergestellt.");
            TradeBotModules helpers = new TradeBotModules();
            helpers.setLanguagFile(this.lang_strings);

            // check license && usage && disclaimer
            helpers.CheckLicenseAndUsageAndDisclaimer(logger, prop.getString("nickname"), this, prop);
            // This line is reached only if the license, usage and disclaimer check returned
            // without throwing.
            printLogAndUI("Die Lizenz ist gültig.");

            helpers.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibWrapper, prop);
            // Frozen market data
            ibWrapper.setMarketdatatype(2);

            tlPanel.setBackupWarning();

            // Reading
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(filePath));
            } catch (FileNotFoundException e) {
                // Opening fails when the file cannot be read, which the message puts down to the
                // workbook still being open.
                throw new RuntimeException("Datei nicht gefunden. Die Exceldatei muss geschlossen sein.");
            }

            XSSFWorkbook workbook = null;
            try {
                workbook = new XSSFWorkbook(fis);
            } catch (IOException e) {
                throw new RuntimeException("Exceldatei nicht valide.");
            }

            // The try closes the workbook and the stream on every exit from the row loop,
            // including the early return for an invalid row.
            try {
            XSSFSheet sheet = workbook.getSheetAt(0); // Get the first sheet

            // Iterate through rows
            for (Row row : sheet) {
                SeasonalityTrade onetrade = new SeasonalityTrade();

                // Skip empty and header rows
                if (row.getCell(0) != null && !(row.getCell(0).getStringCellValue().strip().toLowerCase().equals("Symbol".strip().toLowerCase())) && !row.getCell(0).getStringCellValue().isBlank()) {
                    // 1 id
                    onetrade.setId(row.getRowNum());
                    logger.info(String.valueOf(row.getRowNum()));

                    // 2 Symbol
                    String Symbol = row.getCell(0).getStringCellValue();
                    logger.info(Symbol);
                    onetrade.setSymbol(Symbol);

                    // 3 Währung
                    String Currency = row.getCell(1).getStringCellValue();
                    logger.info(Currency);
                    onetrade.setCurrency(Currency);

                    // 4 Einstieg
                    LocalDateTime eastern_ldt = row.getCell(2).getLocalDateTimeCellValue();
                    logger.info(eastern_ldt.toString());
                    // Entry and exit cells hold no zone. They are read as wall-clock times in the
                    // zone from DateTimeUtils.easternZone(), and the later filter compares them with
                    // the current time in that same zone.
                    onetrade.setEntry(eastern_ldt.atZone(DateTimeUtils.easternZone()));

                    // 5 Ausstieg
                    LocalDateTime eastern_ldt_ex = row.getCell(3).getLocalDateTimeCellValue();
                    logger.info(eastern_ldt_ex.toString());
                    onetrade.setExit(eastern_ldt_ex.atZone(DateTimeUtils.easternZone()));

                    // 6 Take-Profit in Prozent
                    int profit = (int) row.getCell(4).getNumericCellValue();
                    logger.info(String.valueOf(profit));
                    onetrade.setTake_profit_percent(profit);

                    // Validate
                    printLogAndUI(onetrade.toStringHuman());
                    // One invalid row stops the whole run: no orders are created for any row,
                    // including the valid rows already read.
                    if (!onetrade.validate(ibWrapper)) {
                        tlPanel.setBackupError();
                        printLogAndUI("Eintrag nicht valide.");
                        printLogAndUI(onetrade.toString());
                        return;
                    }

                    // add
                    trades.add(onetrade);
                    logger.info("");
                }
            }
            } finally {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.info(e.getMessage());
                }
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.info(e.getMessage());
                }
            }

            printLogAndUI("Einträge geladen und validiert.");
            tlPanel.setBackupOk();
            tlPanel.setOrderWarning();

            // filter vergangene Daten
            ZonedDateTime now_eastern = DateTimeUtils.nowEastern();
            // Keeps only plans whose entry lies strictly after the current time; a plan entering
            // at this exact moment or earlier is dropped without an order.
            ArrayList<SeasonalityTrade> filteredTrades = trades.stream().filter(trade -> now_eastern.isBefore(trade.getEntry())).collect(Collectors.toCollection(ArrayList::new));
            printLogAndUI("Anzahl der Trades: " + filteredTrades.size());

            // trades validiert, Orders werden erstellt
            printLogAndUI("Orders werden erstellt.");
            ContractHelperETF cds = new ContractHelperETF();

            printLogAndUI("");
            // bestimme Anzahl
            // get UL contract
            for (SeasonalityTrade trade : filteredTrades) {
                // Symbol and currency are stripped of surrounding spaces before the stock contract
                // is built, so " AAPL " and "AAPL" give the same lookup.
                Contract main = cds.get_con_stk_generic(trade.getSymbol().strip(), trade.getCurrency().strip());
                logger.info("Validate: " + main.symbol());

                ArrayList<ContractDetails> isvalid_ext = ibWrapper.fetchContractDetailsSynchronously(main);

                // An unknown contract ends the run with an exception. Trades earlier in the list
                // have already been passed to entry_and_exit_bm by then.
                if (isvalid_ext.isEmpty()) {
                    throw new RuntimeException(lang_strings.lookup("ul_not_found"));
                } else {
                    // When TWS returns several matches, only the first is used for the price and
                    // the orders.
                    ContractDetails condet = isvalid_ext.getFirst();
                    double current_ext = helpers.getAndPrintUnderlyingPrice(logger, ibWrapper, main, condet);

                    printLogAndUI(condet.longName() + ", Preis: " + decimalFormat.format(current_ext) + " " + condet.contract().currency());

                    // The field is read again for each trade, so editing it during a run changes
                    // the size of later trades.
                    String prop_position_size = position_size.getText();
                    // Quantity is the whole number of shares the position size buys. For a size of
                    // 1000 and a price of 37.50, 1000 / 37.5 = 26.67, which floors to 26. The sign
                    // is dropped, so "-1000" gives the same result.
                    int quantity = (int) Math.floor(Math.abs(Integer.parseInt(prop_position_size.strip())) / current_ext);
                    printLogAndUI("Anzahl: " + quantity);
                    // If one share costs more than the position size, the quantity floors to 0 and
                    // the trade is skipped without an order.
                    if (quantity <= 0) {
                        continue;
                    }

                    logger.info(trade.getEntryasStringforTWS());
                    logger.info(trade.getExitasStringforTWS());

                    // entry und orders
                    cds.entry_and_exit_bm(logger, ibWrapper, condet, quantity, prop.getString("account_id"), true, trade.getEntry(), current_ext * 0.90, current_ext * 1.10, trade.getExit(), trade.getTake_profit_percent(), current_ext);
                    logger.info("");
                }
            }

            // This is reached only when every remaining trade was skipped or passed to
            // entry_and_exit_bm without an exception.
            tlPanel.setOrderOk();
            printLogAndUI("Die Orders wurden erfolgreich erstellt.");

            printLogAndUI("Fertig");
        }

    }


    /**
     * These enable and disable helpers are called from the worker thread as well as from listeners
     * on the event thread.
     */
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

    public void deactStartBtn() {
        this.trade_button.setEnabled(false);
    }

    public void actStartBtn() {
        this.trade_button.setEnabled(true);
    }

    /**
     * Exposes the log area so other code can show or read the run's text output.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /**
     * Builds one GridBagConstraints from the arguments and adds the component straight to this
     * frame; intleft and intright become ipadx and ipady, the internal padding.
     */
    private void addGB(Component comp, int x, int y, int width, int hight, int componentResize, double weightX, double weightY, int anchor, Insets insets, int intleft, int intright) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        gridBagConstraints.gridheight = hight;
        gridBagConstraints.fill = componentResize;
        gridBagConstraints.weightx = weightX;
        gridBagConstraints.weighty = weightY;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = intleft;
        gridBagConstraints.ipady = intright;

        add(comp, gridBagConstraints);
    }

    /**
     * Same constraint building as addGB, but adds to the given panel instead of the frame.
     */
    private void addComponentToJFrame(JPanel panel, Component comp, int x, int y, int width, int hight, int componentResize, double weightX, double weightY, int anchor, Insets insets, int intleft, int intright) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        gridBagConstraints.gridheight = hight;
        gridBagConstraints.fill = componentResize;
        gridBagConstraints.weightx = weightX;
        gridBagConstraints.weighty = weightY;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = intleft;
        gridBagConstraints.ipady = intright;

        panel.add(comp, gridBagConstraints);
    }

    private double rint(double value, int decimalPlaces) {
        double scaleFactor = Math.pow(10, decimalPlaces);
        return Math.rint(value * scaleFactor) / scaleFactor;
    }

    /**
     * Writes the message to the logger, then appends it to the log area with a readable timestamp.
     * The caret is moved to the end so the always-visible scroll bar follows the newest line.
     */
    public void printLogAndUI(String message) {
        this.logger.info(message);
        textArea.append(he.nowReadable() + ": " + message + "\n");
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }
}
