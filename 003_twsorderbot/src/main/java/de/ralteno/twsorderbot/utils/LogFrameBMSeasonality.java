/*
 * Builds the main window of a seasonal trading tool that reads trade rows from an Excel sheet and
 * turns them into timed entry and exit orders. The constructor lays out a button bar, a
 * position-size field and a scrolling log, and wires the help, settings and trade buttons.
 * Pressing trade starts a background thread that runs SeasonalityJob. That job reads the workbook,
 * validates every row, drops entries already past in US Eastern time, sizes each position from the
 * position-size field and a fetched price, and submits one bracket order per remaining trade. The
 * act/deact methods keep buttons disabled while a run or the settings window is active.
 * printLogAndUI sends progress messages to both the logger and the text area.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LogFrameBMSeasonality extends JFrame {

    /**
     * Shared configuration: the settings window writes edits into it in memory, and SeasonalityJob
     * reads client_id, port, nickname and account_id from it.
     */
    PropertiesConfiguration prop;

    JTextArea textArea;
    TrafficLightPanelOC tlPanel;
    Helpers he;
    /**
     * Path of the properties file that the settings window rewrites key by key through
     * Helpers.updateProperty.
     */
    String propertyFilename;
    JButton settings_b, help_b, trade_button;
    CountDownLatch latch;

    /**
     * Supplies localized texts by id for buttons, labels and some error messages; several texts in
     * this class are German literals instead.
     */
    LanguageLoader lang_strings;
    private EWrapperImpl wrapper;
    Logger logger;

    /**
     * Read again for each trade inside SeasonalityJob, so it must hold a whole number in the
     * stock's currency at run time.
     */
    JTextField position_size;

    public LogFrameBMSeasonality(String title, Logger logger, PropertiesConfiguration prop, Helpers he,
                                 CountDownLatch latch, String propertyFilename, String iconPath,
                                 LanguageLoader lang_strings) {
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        this.logger = logger;
        // Square window of 1000 by 1000 pixels.
        int windowSize = 1000;
        this.setSize(windowSize, windowSize);

        // Closing the main window ends the whole JVM, unlike the settings window, which is only
        // disposed.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        this.setLocationRelativeTo(null); // Positioniert das Fenster in der Mitte des Bildschirms

        // iconPath is resolved as a classpath resource relative to this class.
        this.setIconImage(new ImageIcon(getClass().getResource(iconPath)).getImage());

        this.setLayout(new GridBagLayout());

        // Kept on top only while the frame is built and shown; the end of the constructor switches
        // this off again.
        this.setAlwaysOnTop(true);

        //--------------------------------------------------------------------------------------------------------

        JPanel p;
        //  --- settings: JButton ---
        p = new JPanel();
        // Top button bar: help, settings and trade sit in columns 0, 1 and 2 of this panel's own
        // grid.
        p.setLayout(new GridBagLayout());

        // -- Help --
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        addComponentToJFrame(p, help_b,
                0, 0, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5),
                10, 10);
        // Shows the localized help text as read-only HTML in a message dialog.
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String htmlContent = lang_strings.getStringById("help_content") ;
                // Each occurrence of three dashes becomes an equals sign before the text reaches
                // the HTML renderer, so the stored text can carry '=' in that form.
                htmlContent = htmlContent.replace("---", "=");
                JEditorPane editorPane = new JEditorPane("text/html", htmlContent);
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only ACTIVATED (clicked) events open the browser; hover enter and exit
                        // events are ignored. Whichever link is clicked, the same fixed address
                        // opens, and a browse failure is rethrown unchecked on the event thread.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradetool.example/"));
                            } catch (IOException | URISyntaxException e1) {
                                throw new RuntimeException(e1);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);

                // Null parent centers the dialog on screen; the dialog is modal, so this handler
                // blocks until it is closed.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });

        // -- Settings --
        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addComponentToJFrame(p, settings_b,
                1, 0, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5),
                10, 10);

        // Opens a separate two-tab settings window; the main buttons stay disabled until that
        // window is closed, at which point its field values are saved.
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Create new frame
                JFrame frame = new JFrame(lang_strings.getStringById("gui_settings"));
                // The settings window is 700 by 700 pixels and is created anew on each click, so
                // fields always show the current configuration.
                frame.setSize(700, 700);
                frame.setLocationRelativeTo(null);
                frame.setAlwaysOnTop(true);
                // Disposing rather than exiting keeps the main window and the JVM alive.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                // Disable other windows
                deactStartBtn();
                // All three buttons are disabled so that neither a second settings window nor a
                // trade run can start while values are being edited.
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                frame.add(tabbedPane);

                JPanel account_panel;

                // Technical Tab
                account_panel = new JPanel();
                account_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), account_panel);

                // --- Account ID ---
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // Each label sits in an even row with its field directly below in the next odd
                // row; fields are pre-filled from the configuration.
                addComponentToJFrame(account_panel, new JLabel(lang_strings.getStringById("acc_id")),
                        0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(account_panel, account_id,
                        0, 1, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5),
                        10, 10);

                // --- port ---
                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(account_panel, new JLabel(lang_strings.getStringById("port")),
                        0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(account_panel, port,
                        0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5),
                        10, 10);

                // --- client_id ---
                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(account_panel, new JLabel(lang_strings.getStringById("client_id")),
                        0, 4, 1, 1,
                        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5),
                        10, 10);
                // weighty 1.0 on the last row takes all spare vertical space below it, so the
                // fields stay packed at the top of the tab.
                addComponentToJFrame(account_panel, client_id,
                        0, 5, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5),
                        10, 10);

                // General Tab
                JPanel strategy_p;
                strategy_p = new JPanel();
                strategy_p.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), strategy_p);

                // --- Legal Disclaimer ---
                JCheckBox accept_legal_disclaimer = new JCheckBox(
                        lang_strings.getStringById("acc_disc"));
                // The checkbox starts from the stored boolean, so a previous acceptance is shown
                // as ticked.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(strategy_p, new JLabel(lang_strings.getStringById("disc_text_html")),
                        0, 0, 1, 1,
                        GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(strategy_p, accept_legal_disclaimer,
                        0, 1, 1, 1,
                        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5),
                        10, 10);

                // --- license_key ---
                JPasswordField license_key = new JPasswordField("");
                // The password field masks the stored key; it is filled with setText after
                // construction.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(strategy_p, new JLabel(lang_strings.getStringById("license_key")),
                        0, 2, 1, 1,
                        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(5, 5, 0, 5),
                        10, 10);
                addComponentToJFrame(strategy_p, license_key,
                        0, 3, 1, 1,
                        GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        new Insets(0, 5, 5, 5),
                        10, 10);


                // The close listener is registered right after showing; saving only happens on
                // windowClosing.
                frame.setVisible(true);

                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Closing the window from its title bar always commits the edited values;
                        // there is no cancel path. The in-memory configuration is updated first,
                        // so later reads in this session, such as in SeasonalityJob, see the new
                        // values.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        // getPassword returns a char array; String.valueOf turns it into the
                        // stored text.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));


                        // Each key is then persisted separately to the file. Values are read back
                        // from prop, so the disclaimer is written as the text true or false.
                        he.updateProperty(propertyFilename, "account_id",  prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port",  prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id",  prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer",
                                Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);


                        he.updateProperty(propertyFilename, "license_key",  prop.getString("license_key"), logger);

                        // Enable other windows
                        actHelpBtn();
                        // Re-enables the three buttons that were disabled when the window opened.
                        actSettingsBtn();
                        actStartBtn();
                    }
                });
            }
        });

        // -- Trade --
        trade_button = new JButton("Exceldatei Laden und Trades Er\u00f6ffnen");
        // Unlike help and settings, the trade button can take keyboard focus.
        trade_button.setFocusable(true);
        trade_button.setBackground(Color.GREEN);
        trade_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Disabled on the event thread before the worker starts, so a second click cannot
                // launch a parallel run.
                deactSettingsBtn();
                deactStartBtn();
                // The job runs on a plain thread so the file dialog, broker calls and order
                // placement do not freeze the window while the log updates.
                new Thread() {
                    public void run() {

                        try {
                            // Any exception ends the run here, is logged and is shown in an error
                            // dialog. This covers the RuntimeExceptions thrown for file, workbook
                            // or contract problems and a non-numeric position size.
                            SeasonalityJob(logger);
                        } catch (Exception exception) {

                            printLogAndUI(exception.getMessage());

                            JOptionPane.showMessageDialog(
                                    LogFrameBMSeasonality.this,
                                    exception.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE
                            );

                        } finally {
                            // Re-enables the buttons whether the job finished, returned early on
                            // an invalid row, was cancelled in the file dialog, or failed; the
                            // help button is never disabled by a run.
                            actSettingsBtn();
                            actStartBtn();
                        }
                    }
                }.start();
            }
        });
        addComponentToJFrame(p, trade_button,
                2, 0, 1, 1,
                GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5),
                10, 10);

        // The button bar takes row 0 of the frame's grid; the separator, position-size panel and
        // log follow in rows 1 to 3.
        addGB(p,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 0, 5),
                0, 0);

        // ---------------------------------------------------------------------------------------------

        // Separator
        addGB(new JSeparator(), 0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 0, 5, 0),
                0, 0);


        // Position Size
        p = new JPanel();
        p.setLayout(new GridBagLayout());

        // The starting value comes from the configuration; edits in this field are read by
        // SeasonalityJob but never written back to the configuration.
        position_size = new JTextField(this.prop.getString("position_size"));
        addComponentToJFrame(p, new JLabel("Positionsgr\u00f6\u00dfe, in der W\u00e4hrung der Aktie:"),
                0, 0, 1, 1,
                GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 0, 5),
                10, 10);
        addComponentToJFrame(p, position_size,
                0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(0, 5, 5, 5),
                10, 10);

        // Position size panel
        addGB(p,
                0, 2, 1, 1,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 10, 5, 10),
                1, 1);

        // Logging
        textArea = new JTextArea();
        textArea.setEditable(false);  // Read-only log output
        textArea.setLineWrap(true); // Enables line wrapping
        JScrollPane scrollPanel = new JScrollPane(textArea);
        scrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Listener, der das Textfeld nach unten scrollt
        scrollPanel.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Auto-scroll: whenever the bar is within 50 pixels of the bottom, or sits at the very
            // top, it snaps to the maximum. Example: maximum 2000 and pane height 400 with value
            // 1560 gives 1610 > 1600, so it jumps to the end; at value 1000 the user's position is
            // kept.
            if (e.getAdjustable().getValue() + 50 > (e.getAdjustable().getMaximum() - scrollPanel.getHeight())
                    || e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        // Only the log row has weightx and weighty 1.0 in the frame grid, so it takes all
        // remaining space when the window is resized.
        addGB(scrollPanel, 0, 3, 1, 1,
                GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 10, 5, 10),
                1, 1);

        //--------------------------------------------------------------------------------------------------------
        // Show frame
        this.setVisible(true);
        this.validate();

        // Dropped after showing, so the window starts in front but can then be covered by other
        // windows.
        this.setAlwaysOnTop(false);
    }

    /**
     * One full import-and-order pass on the worker thread: pick file, connect, check license,
     * parse rows, filter by date, then order. Errors surface as RuntimeExceptions to the caller. A
     * row that fails validation instead logs a message and returns before any order is placed.
     */
    private void SeasonalityJob(Logger logger) {
        deactSettingsBtn();
        deactStartBtn();

        ArrayList<SeasonalityTrade> list = new ArrayList<>();

        // Creating a DecimalFormatSymbols object with the US locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US forces a dot as decimal separator; for example 123.456 prints as 123.46
        // whatever the system locale.
        DecimalFormat format = new DecimalFormat("#0.00", symbols);

        TimeCalc time_helper = new TimeCalc();

        // Logs each configuration key with its value before any other work.
        logger.info("Configuration: ");
        Iterator<String> keys = this.prop.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = prop.getString(key);
            logger.info(key + ": " + value);
        }
        logger.info("");

        JFileChooser fileChooser = new JFileChooser();
        // Set the file filter to show only Excel files
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel File", "xlsx");
        // The filter only limits which files the dialog lists by extension.
        fileChooser.setFileFilter(filter);

        // Null parent; any result other than approval, such as cancel, skips the whole body, so no
        // connection is made and the method simply returns.
        int result = fileChooser.showOpenDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            // User selected a file
            printLogAndUI("Ausgew\u00e4hlte Datei: " + fileChooser.getSelectedFile().getAbsolutePath());

            // Create wrapper
            EWrapperImpl wrapper = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger, lang_strings);
            // The connection comes from EWrapperImpl.getInstance with client_id and port read from
            // the configuration as integers.
            printLogAndUI("Verbindung zur TWS hergestellt.");

            // Create modules
            TradeBotModules modules = new TradeBotModules();
            // The modules object supplies the license check, the market-data setup and the price
            // lookup used below.
            modules.setLanguagFile(lang_strings);

            // Check license
            modules.CheckLicenseAndUsageAndDisclaimer(logger, this.prop.getString("nickname"),
                    this, prop);
            // Printed once the license, usage and disclaimer check has returned.
            printLogAndUI("Die Lizenz ist g\u00fcltig.");

            // Set market data print time
            modules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, prop);

            // Set market data type 2 (frozen)
            wrapper.setMarketdatatype(2);

            // Stream and workbook are declared outside the try blocks so the finally below can
            // close both.
            FileInputStream file;
            try {
                file = new FileInputStream(new File(fileChooser.getSelectedFile().getAbsolutePath()));
            } catch (FileNotFoundException e) {
                // An opening failure is rethrown with a German message saying the workbook must be
                // closed; the caller shows it in the error dialog.
                throw new RuntimeException("Datei nicht gefunden. Die Exceldatei muss geschlossen sein.");
            }

            XSSFWorkbook workbook;
            try {
                workbook = new XSSFWorkbook(file);
            } catch (IOException e) {
                throw new RuntimeException("Exceldatei nicht valide.");
            }

            // The finally block closes workbook and stream whether parsing finished, returned
            // early or threw; close failures are only logged as warnings.
            try {
            // Only the first sheet is read; cells 0 to 3 hold symbol, currency, entry date-time
            // and exit date-time.
            Iterator<Row> rowIterator = workbook.getSheetAt(0).iterator();
            while (rowIterator.hasNext()) {
                SeasonalityTrade s = new SeasonalityTrade();
                Row row = rowIterator.next();

                // A row is skipped when cell 0 is missing, blank, or equals 'symbol' ignoring case
                // and surrounding spaces, which drops a header row. A numeric value in cell 0
                // makes getStringCellValue throw and ends the run.
                if (row.getCell(0) == null ||
                        row.getCell(0).getStringCellValue().strip().toLowerCase()
                                .equals("Symbol".strip().toLowerCase()) ||
                        row.getCell(0).getStringCellValue().isBlank()) {

                    continue;
                }

                // The zero-based sheet row number serves as the trade id.
                s.setId(row.getRowNum());
                logger.info(String.valueOf(row.getRowNum()));

                String underlying = row.getCell(0).getStringCellValue();
                logger.info(underlying);
                s.setSymbol(underlying);

                String currency = row.getCell(1).getStringCellValue();
                logger.info(currency);
                s.setCurrency(currency);

                // Date cells are read as local date-times and then taken as wall-clock time in the
                // zone from USEasternTimeZone, with no conversion from the system zone.
                LocalDateTime entry = row.getCell(2)
                        .getLocalDateTimeCellValue();
                logger.info(entry.toString());
                s.setEntry(entry.atZone(time_helper.USEasternTimeZone()));

                LocalDateTime exit = row.getCell(3).getLocalDateTimeCellValue();
                logger.info(exit.toString());
                s.setExit(exit.atZone(time_helper.USEasternTimeZone()));

                printLogAndUI(s.toStringHuman());

                // A single invalid row aborts the whole run by returning. Orders are only placed
                // after this loop, so nothing has been submitted yet, and the finally block still
                // closes the file.
                if (!s.validate(wrapper)) {
                    printLogAndUI("Eintrag nicht valide.");
                    printLogAndUI(s.toString());
                    return;
                }

                list.add(s);
                logger.info("");
            }

            printLogAndUI("Einträge geladen und validiert.");
            } finally {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.warning("Exceldatei konnte nicht geschlossen werden: " + e.getMessage());
                }
                try {
                    file.close();
                } catch (IOException e) {
                    logger.warning("Exceldatei konnte nicht geschlossen werden: " + e.getMessage());
                }
            }

            // Filter out trades of the past
            ZonedDateTime now = time_helper.USEasternDateTime();
            // Keeps only trades whose entry is strictly after now in the same zone. Example: now
            // 10:00 with entries at 09:59, 10:00 and 10:01 keeps only the 10:01 trade.
            ArrayList<SeasonalityTrade> trades = (ArrayList<SeasonalityTrade>) list.stream()
                    .filter(t -> now.isBefore(t.getEntry()))
                    .collect(Collectors.toList());
            printLogAndUI("Anzahl der Trades: " + trades.size());

            printLogAndUI("Orders werden erstellt.");
            ContractHelperETF contract_helper = new ContractHelperETF();

            printLogAndUI("");
            for (SeasonalityTrade t : trades) {

                // --- Check and get underlying ---
                Contract c = contract_helper.get_con_stk_generic(
                        t.getSymbol().strip(),
                        t.getCurrency().strip());
                // A stock contract is built from the trimmed symbol and currency and looked up
                // synchronously. No match ends the run with the localized not-found message,
                // possibly after earlier trades in the list have already received orders.
                logger.info("Validate: " + c.symbol());
                ArrayList<ContractDetails> details = wrapper.fetchContractDetailsSynchronously(c);
                if (details.isEmpty()) {
                    throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
                }
                // When several contract details come back, the first match is used.
                ContractDetails d = details.getFirst();

                // Get and set Stock Price
                double stock_price = modules.getAndPrintUnderlyingPrice(logger, wrapper, c, d);
                // The price prints with two decimals in the contract's currency.
                printLogAndUI(d.longName() + ", Preis: " +
                        format.format(stock_price) + " " +
                        d.contract().currency());

                // Calculate quantity
                int qty = (int)Math.floor(Math.abs(Integer.parseInt(position_size.getText().strip())) /
                        stock_price);
                // qty is floor(|position size| / price). Example: size 1000 at price 33.40 gives
                // 29.94, so 29 shares. A non-integer entry such as 1000.50 makes parseInt throw
                // and ends the run.
                printLogAndUI("Anzahl: " + qty);

                // When the price exceeds the position size, qty is 0 and no order is sent for that
                // trade; only the logged count shows it.
                if (qty > 0) {
                    // Bracket Order
                    logger.info(t.getEntryasStringforTWS());
                    logger.info(t.getExitasStringforTWS());

                    // The call receives the contract details, quantity and account id from the
                    // configuration. It also gets the trade's entry time, two prices at 95% and
                    // 105% of the fetched price, and the exit time. For example, a price of 40.00
                    // gives about 38.00 and 42.00.
                    contract_helper.entry_and_exit_bm(
                            logger,
                            wrapper,
                            d,
                            qty,
                            prop.getString("account_id"),
                            true,

                            t.getEntry(),

                            stock_price * 0.95,
                            stock_price * 1.05,

                            t.getExit(), 0, 0);

                    logger.info("");
                }
            }

            // Reached only when every future trade was processed without an exception.
            printLogAndUI("Die Orders wurden erfolgreich erstellt.");
            printLogAndUI("Fertig");
        }
    }

    /**
     * The deact/act methods below are the only code in this class that changes the buttons'
     * enabled state. Both the settings window and the trade run pair each deact call with an act
     * call, on close or in finally.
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
     * Lets other code reach the log area directly; text appended that way carries neither the
     * timestamp nor a logger entry.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    // Getter method to provide access to the TrafficLightPanelOC instance
    public TrafficLightPanelOC getTLPanel() {
        // Returns whatever the field holds; nothing in this class assigns it.
        return tlPanel;
    }

    /**
     *
     * @param component
     * @param gridx
     * @param gridy
     * @param gridwidth Specifies the number of cells in a row for the component's display area.
     *                  Use the constant REMAINDER to specify that the component's display area
     *                  will be from gridx to the last cell in the row. Use the constant RELATIVE
     *                  to specify that the component's display area will be from gridx to the
     *                  next-to-last cell in the row. The default value is 1.
     * @param gridheight Specifies the number of cells in a column for the component's display area.
     *                  Use the constant REMAINDER to specify that the component's display area
     *                  will be from gridy to the last cell in the column. Use the constant RELATIVE
     *                  to specify that the component's display area will be from gridy to the
     *                  next-to-last cell in the column. The default value is 1.
     * @param fill     GridBagConstraints constant.
     * @param weightx  double 0.0 - 1.0
     * @param weighty  double 0.0 - 1.0
     * @param anchor   GridBagConstraints constant.
     * @param insets   Sets margin (the space allocated for the component within its cell,
     *                 but outside the visible border).
     * @param ipadx    The internal padding of the component, specifying how much extra space is added
     *                 to the component's size. The default value is 0, meaning the component's size
     *                 is determined by its preferred size.
     * @param ipany      The internal padding of the component, specifying how much extra space is added
     *                 to the component's size. The default value is 0, meaning the component's size
     *                 is determined by its preferred size.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill,
                       double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipany) {
        // Each call builds its own constraints from the arguments, so no layout setting carries
        // over from one component to the next.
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
        gbc.ipady = ipany;

        // JFrame.add places the component in the frame's content pane, whose layout is the
        // GridBagLayout set in the constructor.
        this.add(component, gbc);
    }

    /**
     * Builds constraints the same way as addGB but adds to the given panel, which must already use
     * a GridBagLayout for them to apply.
     */
    private void addComponentToJFrame(JPanel target, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill,
                                      double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {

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

        target.add(component, gbc);
    }

    /**
     * Rounds a double to the specified number of decimal places.
     *
     * @param value         The double value to be rounded.
     * @param decimalPlaces The number of decimal places to round to.
     * @return The rounded double value.
     */
    private double rint(double value, int decimalPlaces) {
        // Scales, rounds to the nearest whole number with ties to even, then scales back. Example:
        // rint(1.25, 1) computes rint(12.5) = 12, giving 1.2.
        double scaleFactor = Math.pow(10, decimalPlaces);
        return Math.rint(value * scaleFactor) / scaleFactor;
    }

    /**
     * Each message goes to the logger unchanged and to the text area as one line prefixed with
     * Helpers.nowReadable() and a colon; an empty string yields a line with only the timestamp.
     */
    public void printLogAndUI(String s) {
        this.logger.info(s);
        this.textArea.append(this.he.nowReadable() + ": " + s + "\n");
    }

}
