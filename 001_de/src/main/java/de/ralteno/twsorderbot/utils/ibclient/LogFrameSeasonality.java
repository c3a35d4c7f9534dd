/*
 * Builds the main window for placing a single timed trade on one stock symbol, and runs that trade
 * on a worker thread. The constructor assembles a button row, a form and a scrolling log, and
 * hooks the Help, Settings and Trade buttons to their handlers. Settings edits go into the shared
 * PropertiesConfiguration and are written to the property file when the settings window closes.
 * Trade hands off to SeasonalityJob, which reads that configuration and the form, validates the
 * contract, prices it, and submits entry and exit orders. Each step is reported through
 * printLogAndUI, and the enable/disable helpers keep buttons from being used while a job or dialog
 * is open.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.OrderProgressPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;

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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds the form widgets as fields so SeasonalityJob can read them later from its worker thread;
 * the constructor is the only place they are created.
 */
public class LogFrameSeasonality extends JFrame {

  /**
   * Shared configuration read by the settings dialog and the trading job, and written back when
   * the settings window closes; changes take effect for the next Trade click.
   */
  PropertiesConfiguration prop;
  JTextArea textArea;
  OrderProgressPanel tlPanel;
  /**
   * Supplies updateProperty for persisting single keys and nowReadable for log timestamps.
   */
  Helpers he;
  String propertyFilename;
  JButton settings_b;
  JButton help_b;
  JButton trade_button;
  CountDownLatch latch;
  LanguageStrings lang_strings;
  private EWrapperImpl ibWrapper;
  Logger logger;
  DatePicker entry_date_picker;
  DatePicker exit_date_picker;
  JTextField symbol_field;
  JTextField entry_time_field;
  JTextField exit_time_field;
  JTextField amount_field;
  JTextField take_profit_field;
  JTextField stop_loss_field;
  JTextField currency_field;
  JComboBox direction_field;


  /**
   * Lays out the frame as one GridBag column with four rows: 0 is the button panel, 1 a separator,
   * 2 the input form and 3 the log area, which takes all extra space. Closing this frame exits the
   * application.
   */
  public LogFrameSeasonality(String title, Logger logger, PropertiesConfiguration prop, Helpers he,
      CountDownLatch latch, String propertyFilename, String icon_path, LanguageStrings lang_strings) {
    super(title);
    this.prop = prop;
    this.he = he;
    this.propertyFilename = propertyFilename;
    this.latch = latch;
    this.lang_strings = lang_strings;
    this.logger = logger;

    this.setSize(1000, 1000);
    // EXIT_ON_CLOSE ends the whole JVM, including a trading thread that may still be running.
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    this.setLocationRelativeTo(null);
    URL iconURL = getClass().getResource(icon_path);
    ImageIcon icon = new ImageIcon(iconURL);
    this.setIconImage(icon.getImage());

    // JFrame.setLayout applies to the content pane, which is also where addGB places the four
    // rows.
    this.setLayout(new GridBagLayout());

    // focus window
    setAlwaysOnTop(true);

    // create first panel
    JPanel settingsPanel = new JPanel();
    settingsPanel.setLayout(new GridBagLayout());

    // create help button
    help_b = new JButton(lang_strings.lookup("gui_help_con"));
    help_b.setFocusable(false);
    addComponentToJFrame(settingsPanel, help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 5, 5), 10, 10);

    // Each click builds a fresh read-only HTML pane from the localized help_content text, with
    // every "---" replaced by "=" before it is rendered.
    help_b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // show help content
        JEditorPane editorPane = new JEditorPane("text/html", lang_strings.lookup("help_content").replace("---", "="));

        // Any activated link opens the same fixed address in the desktop browser; the href of the
        // clicked link is not read.
        editorPane.addHyperlinkListener(new HyperlinkListener() {
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
              try {
                // Open URL
                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
              } catch (IOException | URISyntaxException e1) {
                // Browser or URI failures are rethrown unchecked on the event thread, so no dialog
                // reports them.
                throw new RuntimeException(e1);
              }
            }
          }
        });

        editorPane.setEditable(false);

        JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

      }
    });

    // create settings
    settings_b = new JButton(lang_strings.lookup("gui_settings"));
    settings_b.setFocusable(false);
    addComponentToJFrame(settingsPanel, settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 5, 5), 10, 10);

    // Each click rebuilds the settings window from the current values in prop, so reopening it
    // shows what was last saved. All three main buttons stay disabled until that window's closing
    // handler runs.
    settings_b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // show trading configuration dialog
        JFrame settingsFrame = new JFrame(lang_strings.lookup("gui_settings"));
        settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        settingsFrame.setSize(700, 700);
        settingsFrame.setLocationRelativeTo(null);

        // focus window
        settingsFrame.setAlwaysOnTop(true);

        // Disabling Trade here keeps a job from starting on settings that are still being edited;
        // the closing handler re-enables all three buttons.
        deactStartBtn();
        deactHelpBtn();
        deactSettingsBtn();

        // Create a JTabbedPane
        JTabbedPane tabbedPane = new JTabbedPane();

        // Add the tabbed pane to the frame
        settingsFrame.add(tabbedPane);

        // First Page: Technical Setup
        JPanel page1 = new JPanel();
        page1.setLayout(new GridBagLayout());
        tabbedPane.addTab(lang_strings.lookup("technical"), page1);

        // Fields are preloaded with prop.getString, so an absent key shows as empty text. On
        // close, that value is saved as-is.
        JTextField account_id = new JTextField(prop.getString("account_id"));
        addComponentToJFrame(page1, new JLabel(lang_strings.lookup("acc_id")), 0, 0, 1, 1,
            GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(page1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START,
            new Insets(0, 5, 5, 5), 10, 10);

        JTextField port = new JTextField(prop.getString("port"));
        addComponentToJFrame(page1, new JLabel(lang_strings.lookup("port")), 0, 2, 1, 1, GridBagConstraints.BOTH,
            0.0,
            0.0, GridBagConstraints.FIRST_LINE_START,
            new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(page1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START,
            new Insets(0, 5, 5, 5), 10, 10);

        JTextField client_id = new JTextField(prop.getString("client_id"));
        addComponentToJFrame(page1, new JLabel(lang_strings.lookup("client_id")), 0, 4, 1, 1,
            GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            new Insets(5, 5, 0, 5), 10, 10);
        // The weighty of 1.0 on the last field takes the spare vertical space, which keeps the
        // rows packed at the top of the tab.
        addComponentToJFrame(page1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0,
            GridBagConstraints.FIRST_LINE_START,
            new Insets(0, 5, 5, 5), 10, 10);

        // Second Page: General Configuration
        JPanel page2 = new JPanel();
        page2.setLayout(new GridBagLayout());
        tabbedPane.addTab(lang_strings.lookup("general"), page2);

        JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.lookup("acc_disc"));
        accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
        addComponentToJFrame(page2, new JLabel(lang_strings.lookup("disc_text_html")), 0, 0, 1, 1,
            GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(page2, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0,
            GridBagConstraints.FIRST_LINE_START,
            new Insets(0, 5, 5, 5), 10, 10);

        // The password field masks the stored license key on screen; getPassword later returns it
        // as a char array for saving.
        JPasswordField license_key = new JPasswordField("");
        license_key.setText(prop.getString("license_key"));
        addComponentToJFrame(page2, new JLabel(lang_strings.lookup("license_key")), 0, 2, 1, 1,
            GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            new Insets(5, 5, 0, 5), 10, 10);
        addComponentToJFrame(page2, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0,
            GridBagConstraints.FIRST_LINE_START,
            new Insets(0, 5, 5, 5), 10, 10);

        // view in frame
        settingsFrame.setVisible(true);

        // Adding a WindowListener to the settingsFrame
        settingsFrame.addWindowListener(new WindowAdapter() {
          // Runs when the user closes the window from its title bar. It copies every widget value
          // into prop first, then persists each key to the property file, so the in-memory and
          // on-disk settings agree.
          @Override
          public void windowClosing(WindowEvent e) {
            // Store in properties
            prop.setProperty("account_id", account_id.getText());
            prop.setProperty("port", port.getText());
            prop.setProperty("client_id", client_id.getText());
            // The checkbox is stored as a Boolean and turned back into "true" or "false" text for
            // the file in the updateProperty call below.
            prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
            prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
            // Update properties
            he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
            he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
            he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
            he.updateProperty(propertyFilename, "accept_legal_disclaimer",
                Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
            he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

            // Help and Settings come back only here, so they stay disabled if the window closes
            // some other way.
            actHelpBtn();
            actSettingsBtn();
            actStartBtn();
          }
        });

      }
    });

    // create button for trading
    trade_button = new JButton("Trade");
    trade_button.setFocusable(true);
    // set color
    trade_button.setBackground(Color.decode("#7ED956"));

    // The job runs on a new thread so that contract lookups and price waits do not freeze the
    // Swing event thread. Settings and Trade are disabled before the thread starts so the button
    // cannot be double-clicked.
    trade_button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // run trading process on other thread then swing
        deactSettingsBtn();
        deactStartBtn();
        new Thread() {
          public void run() {
            try {
              SeasonalityJob(logger);
            } catch (Exception e) {
              // Any exception from SeasonalityJob, including the validation messages it throws,
              // ends the job here. The buttons are re-enabled and the exception message is printed
              // to the log.
              actSettingsBtn();
              actStartBtn();

              String errorMessage = e.getMessage();
              printLogAndUI(errorMessage);
            }
          }
        }.start();
      }
    });

    // The Trade button's weightx of 1.0 takes the spare width of the row, which keeps all three
    // buttons pushed to the left.
    addComponentToJFrame(settingsPanel, trade_button, 2, 0, 1, 1, GridBagConstraints.NONE, 1.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 5, 5), 10, 10);

    // Row 0 of the frame is the button panel; it stretches horizontally but keeps its preferred
    // height.
    addGB(settingsPanel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5),
        0, 0);

    // Add a horizontal line separator
    JSeparator separator = new JSeparator();
    addGB(separator, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 0, 5, 0),
        0, 0);

    // create a second panel, which contains input fields
    JPanel inputPanel = new JPanel();
    inputPanel.setLayout(new GridBagLayout());

    // The form starts with sample values: symbol MSFT, 10 percent take profit, 5 percent stop
    // loss, an amount of 5000 and USD.
    symbol_field = new JTextField("MSFT");
    addComponentToJFrame(inputPanel, new JLabel("Symbol e.g. MSFT"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, symbol_field, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    // SeasonalityJob compares the chosen item with exactly "Short"; anything else, meaning "Long",
    // is priced as a long trade.
    String[] directions = { "Long", "Short" };
    direction_field = new JComboBox(directions);
    addComponentToJFrame(inputPanel, new JLabel("Direction"), 0, 2, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, direction_field, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    take_profit_field = new JTextField("10");
    addComponentToJFrame(inputPanel, new JLabel("Take Profit in percent, calculated at order creation."), 0, 4, 1, 1,
        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, take_profit_field, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    stop_loss_field = new JTextField("5");
    addComponentToJFrame(inputPanel, new JLabel("Stop Loss in percent, calculated at order creation."), 0, 6, 1, 1,
        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, stop_loss_field, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    // Must hold a whole number, because SeasonalityJob parses it with Integer.parseInt; text such
    // as "5000.50" makes the job fail before any order is built.
    amount_field = new JTextField("5000");
    addComponentToJFrame(inputPanel, new JLabel("Amount, in the currency of the instrument."), 0, 8, 1, 1,
        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, amount_field, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    currency_field = new JTextField("USD");
    addComponentToJFrame(inputPanel, new JLabel("Currency, USD or EUR"), 0, 10, 1, 1,
        GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, currency_field, 0, 11, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    // entry date
    DatePickerSettings entryDateSettings = new DatePickerSettings();
    // Both pickers use German-locale settings; the exit picker gets its own copy rather than
    // sharing the same settings object.
    entryDateSettings.setLocale(Locale.GERMAN);
    entry_date_picker = new DatePicker();
    // Only the entry picker is preset to today; the exit picker starts empty, so an exit date must
    // be chosen or the job stops with "exit date invalid".
    entry_date_picker.setDateToToday();
    entry_date_picker.setSettings(entryDateSettings);
    
    addComponentToJFrame(inputPanel, new JLabel("Entry Date"), 0, 12, 1, 1, GridBagConstraints.BOTH, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, entry_date_picker, 0, 13, 1, 1, GridBagConstraints.HORIZONTAL, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    entry_time_field = new JTextField("10:30");
    addComponentToJFrame(inputPanel, new JLabel("Entry Time in US/Eastern Time zone, e.g.: 10:30"), 0, 14, 1, 1, GridBagConstraints.BOTH, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, entry_time_field, 0, 15, 1, 1, GridBagConstraints.HORIZONTAL, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);
        
    // exit date
    DatePickerSettings exitDateSettings = entryDateSettings.copySettings();
    exit_date_picker = new DatePicker();
    exit_date_picker.setSettings(exitDateSettings);
    
    addComponentToJFrame(inputPanel, new JLabel("Exit Date"), 0, 16, 1, 1, GridBagConstraints.BOTH, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    addComponentToJFrame(inputPanel, exit_date_picker, 0, 17, 1, 1, GridBagConstraints.HORIZONTAL, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    exit_time_field = new JTextField("10:30");
    addComponentToJFrame(inputPanel, new JLabel("Exit Time in US/Eastern Time zone, e.g.: 10:30"), 0, 18, 1, 1, GridBagConstraints.BOTH, 0.0,
        0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 5, 0, 5), 10, 10);
    // The weighty of 1.0 on the final form field keeps the form rows packed at the top of their
    // panel.
    addComponentToJFrame(inputPanel, exit_time_field, 0, 19, 1, 1, GridBagConstraints.HORIZONTAL, 0.0,
        1.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(0, 5, 5, 5), 10, 10);

    // add panel to frame
    addGB(inputPanel, 0, 2, 1, 1, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 10, 5, 10), 1,
        1);

    // create a text area for logging purposes at the start
    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    // The log area wraps long lines and never scrolls sideways; printLogAndUI keeps its caret at
    // the end so the newest line stays visible.
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // add panel to frame
    addGB(scrollPane, 0, 3, 1, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
        new Insets(5, 10, 5, 10),
        1, 1);

    // view
    setVisible(true);
    // The frame is set always-on-top before it is shown and cleared just after, which brings it to
    // the front once without pinning it there.
    validate();

    setAlwaysOnTop(false);
  }

  /**
   * Does the whole trade in order: log the configuration; connect; run the license and market-data
   * checks; read and validate the form; price the underlying; size the position; derive the target
   * prices; submit the orders. Every failure is thrown as an unchecked exception for the worker
   * thread to report. Buttons are re-enabled at the end only when all steps succeed.
   */
  private void SeasonalityJob(Logger logger) {
    // deactivate settings
    deactSettingsBtn();
    deactStartBtn();

    printLogAndUI("Start order creation.");

    // intl.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat df = new DecimalFormat("#0.00", symbols);
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");

    // output configuration to logger, without the license key
    logger.info("Configuration: ");
    // Dumps every configuration key to the log so a run can be reconstructed, replacing only the
    // license_key value with asterisks.
    Iterator<String> keys = prop.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      logger.info(key + ": " + (key.equals("license_key") ? "****" : prop.getString(key)));
    }
    logger.info("");

    ContractHelperETF ch_etf = new ContractHelperETF();

    // The connection is obtained from the numeric client_id and port settings; a non-numeric value
    // fails here before any form field is read.
    EWrapperImpl ibc_impl = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"), logger,
        lang_strings);
    TradeBotModules tbm = new TradeBotModules();
    tbm.setLanguagFile(lang_strings);

    // check license
    tbm.CheckLicenseAndUsageAndDisclaimer(logger, prop.getString("nickname"), this, prop);

    // set market data, print time and check for multiple accounts
    tbm.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibc_impl, prop);

    // use frozen market data
    ibc_impl.setMarketdatatype(2); // 1: live data, 2: frozen data, 3: delayed data, 4: delayed-frozen data

    // A fixed half-second pause after the connection and market-data setup, before the form is
    // read; an interrupt ends the job as an exception.
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    // get form details
    // get direction
    String direction = direction_field.getSelectedItem().toString().strip();
    // The direction text is stripped before logging and later comparison, so only the exact values
    // "Long" and "Short" matter.
    printLogAndUI("Direction: " + direction);

    String entry_date_time = "";
    try {
      // Builds the entry string as an eight-digit yyyyMMdd date, a space, and the typed time. An
      // empty picker makes getDate return null, which the catch turns into "entry date invalid".
      entry_date_time = entry_date_picker.getDate().format(dtf) + " " + entry_time_field.getText().strip();
    } catch (Exception e) {
      throw new RuntimeException("entry date invalid");
    }
    printLogAndUI("Entry date time: " + entry_date_time);

    String exit_date_time = "";
    try {
      // Same construction as the entry value; this is where the exit picker's initially empty date
      // is caught.
      exit_date_time = exit_date_picker.getDate().format(dtf) + " " + exit_time_field.getText().strip();
    } catch (Exception e) {
      throw new RuntimeException("exit date invalid");
    }
    printLogAndUI("Exit date time: " + exit_date_time);

    // get current time in eastern time zone
    new DateTimeUtils();
    DateTimeUtils.nowEastern().toLocalDateTime();

    // check if exit is before entry
    LocalDateTime entry_date_time_local_date_time = DateTimeUtils.parseDateTime(entry_date_time);
    LocalDateTime exit_date_time_local_date_time = DateTimeUtils.parseDateTime(exit_date_time);

    // Uses a strict isBefore, so an exit at exactly the entry time is accepted.
    if (exit_date_time_local_date_time.isBefore(entry_date_time_local_date_time)) {
      throw new RuntimeException("exit is before entry.");
    }

    // underlying, validate
    Contract underlying_contract = ch_etf.get_con_stk_generic(symbol_field.getText().strip(),
        currency_field.getText().strip());
    // Builds a generic stock contract from the symbol and currency fields, then asks the
    // connection for matching details and waits for them.
    logger.info("Validate: " + underlying_contract.symbol());
    ArrayList<ContractDetails> con_details_arr = ibc_impl.fetchContractDetailsSynchronously(underlying_contract);
    // An empty result means the symbol and currency matched nothing, and the job stops with the
    // localized ul_not_found message.
    if (con_details_arr.isEmpty()) {
      throw new RuntimeException(lang_strings.lookup("ul_not_found"));
    }
    // When several contracts match, only the first returned is used for pricing and ordering.
    ContractDetails underlying_contract_details = con_details_arr.getFirst();
    printLogAndUI("Validated: " + underlying_contract_details.longName());

    // The price is in the contract's own currency, so the amount field is read in that currency
    // too.
    double underlying_price = tbm.getAndPrintUnderlyingPrice(logger, ibc_impl, underlying_contract,
        underlying_contract_details);
    printLogAndUI(underlying_contract_details.contract().symbol() + ", Price: "
        + df.format(underlying_price) + " " + underlying_contract_details.contract().currency());

    // calculate quantity
    double configured_amount = Math.abs(Integer.parseInt(amount_field.getText().strip()));
    // The amount is made positive with Math.abs, and the quantity is rounded down to whole shares.
    // For example, 5000 at a price of 120 gives 41.67, so the quantity is 41. An amount below one
    // share's price gives a quantity of 0.
    int quantity = (int) Math.floor(configured_amount / underlying_price);
    printLogAndUI("Quantity: " + quantity);

    // Both targets start at the current price and are overwritten by exactly one branch below.
    double take_profit_price = underlying_price;
    double stop_loss_price = underlying_price;
    // The percentages apply in opposite directions for each side. A long at 120 with 10 and 5
    // percent gives TP 132.00 and SL 114.00. A short with the same inputs gives TP 108.00 and SL
    // 126.00.
    if (direction.equals("Short")) {
      take_profit_price = underlying_price
          * (1 - (Double.parseDouble(take_profit_field.getText().strip()) / 100));
      stop_loss_price = underlying_price * (1 + (Double.parseDouble(stop_loss_field.getText().strip()) / 100));
    } else {
      take_profit_price = underlying_price * (1 + (Double.parseDouble(take_profit_field.getText().strip()) / 100));
      stop_loss_price = underlying_price * (1 - (Double.parseDouble(stop_loss_field.getText().strip()) / 100));
    }
    // Prices are logged with two decimals and a dot separator, whatever the system locale is; the
    // unrounded doubles are what go to the orders.
    printLogAndUI("TP Price: " + df.format(take_profit_price));
    printLogAndUI("SL Price: " + df.format(stop_loss_price));

    // create order
    ch_etf.entry_and_exit(logger, ibc_impl, underlying_contract_details.contract(),
        quantity, direction, prop.getString("account_id"),
        prop.getBoolean("transmit_orders"), entry_date_time, exit_date_time,
        stop_loss_price,
        take_profit_price);

    // Reached only after entry_and_exit returns; whether orders are actually sent to the broker
    // depends on the transmit_orders setting passed in.
    printLogAndUI("Finished Order creation.");

    // activate settings
    actSettingsBtn();
    // Help is not touched here, and remains as it was when Trade was clicked.
    actStartBtn();

  }

  /**
   * These six helpers toggle single buttons; callers pair them to lock the UI during a dialog or
   * trading job.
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
   * Exposes the log area so other code can read or append to the same log shown in this window.
   */
  public JTextArea getTextArea() {
    return textArea;
  }

  public OrderProgressPanel getTLPanel() {
    return tlPanel;
  }

  /**
   * Places a component into the given sub-panel, with every GridBagConstraints value set from the
   * arguments and none left at its default.
   */
  private void addComponentToJFrame(JPanel panel, Component component, int gridX, int gridY, int gridWidth,
      int gridHeight, int fill, double weightX,
      double weightY, int anchor, Insets insets, int ipadX, int ipadY) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = gridX;
    constraints.gridy = gridY;
    constraints.gridwidth = gridWidth;
    constraints.gridheight = gridHeight;
    constraints.fill = fill;
    constraints.weightx = weightX;
    constraints.weighty = weightY;
    constraints.anchor = anchor;
    constraints.insets = insets;
    constraints.ipadx = ipadX;
    constraints.ipady = ipadY;
    panel.add(component, constraints);
  }

  /**
   * The same as addComponentToJFrame, except that the component goes into the frame's content
   * pane; this is used only for the four top-level rows.
   */
  private void addGB(Component component, int gridX, int gridY, int gridWidth, int gridHeight, int fill, double weightX,
      double weightY, int anchor, Insets insets, int ipadX, int ipadY) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = gridX;
    constraints.gridy = gridY;
    constraints.gridwidth = gridWidth;
    constraints.gridheight = gridHeight;
    constraints.fill = fill;
    constraints.weightx = weightX;
    constraints.weighty = weightY;
    constraints.anchor = anchor;
    constraints.insets = insets;
    constraints.ipadx = ipadX;
    constraints.ipady = ipadY;
    add(component, constraints);
  }

  private double rint(double val, int decimal) {
    double multi = Math.pow(10, decimal);
    return Math.rint(val * multi) / multi;
  }

  /**
   * Writes each message to both the logger and the on-screen log, prefixed by a readable
   * timestamp. It is called from the event thread and from the trading thread.
   */
  public void printLogAndUI(String infoOut) {
    // print message, to logger and UI
    logger.info(infoOut);
    textArea.append(he.nowReadable() + ": " + infoOut + "\n");
    // Moving the caret to the document end makes the scroll pane follow the newest line.
    textArea.setCaretPosition(textArea.getDocument().getLength());
  }
}
