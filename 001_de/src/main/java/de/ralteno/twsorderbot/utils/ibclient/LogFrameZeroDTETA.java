/*
 * A Swing window that drives the trading bot from the user's side. It shows a row of controls
 * (help, settings, start, live clock), two buttons that each place a future entry with a trailing
 * stop in a fixed direction, an order status panel and a scrolling log. The settings dialog edits
 * the shared PropertiesConfiguration and passes every value to Helpers.updateProperty. Because the
 * order buttons read that configuration at click time, saved settings reach the next order. The
 * Start button only counts down the CountDownLatch given by the caller. Other code can reach the
 * log and status panel through the getters and lock the buttons through the enable/disable
 * methods.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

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
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Frame built entirely in the constructor; all components are created and placed there before the
 * window is made visible.
 */
public class LogFrameZeroDTETA extends JFrame {
	/**
	 * Shared configuration: the settings dialog writes into it and the order threads read
	 * client_id, port, account_id, trail_sl, contracts_multiplier and future_symbol from it on
	 * each click.
	 */
	PropertiesConfiguration prop;
	/**
	 * Log output area; it is appended to from the order threads and from printLogAndUI, and
	 * callers can reach it through getTextArea.
	 */
	JTextArea textArea;

	/**
	 * Order status panel; the order threads call setAllError on it whenever a run throws.
	 */
	OrderStatusPanel tlPanel;

	/**
	 * Helper used to pass saved settings to updateProperty and to timestamp every log line through
	 * nowReadable.
	 */
	Helpers he;

	/**
	 * Name handed to updateProperty with each saved key.
	 */
	String propertyFilename;

	JButton settings_b;

	JButton start_b;

	JButton help_b;

	JButton future_short_b;

	JButton future_long_b;
	
	/**
	 * Latch supplied by the caller; the Start button is the only code here that touches it.
	 */
	CountDownLatch latch;
	
	LanguageStrings lang_strings;

	/**
	 * Takes all collaborators as parameters and keeps the ones the listeners and public methods
	 * need later. The window appears with setVisible at the end of the constructor, so the caller
	 * has a live frame once this returns.
	 */
	public LogFrameZeroDTETA(String title, final Logger logger, final PropertiesConfiguration prop, final Helpers he,
			CountDownLatch latch, String propertyFilename, String icon, LanguageStrings lang_strings) {
		super(title);

		this.prop = prop;
		this.he = he;
		this.propertyFilename = propertyFilename;
		this.latch = latch;
		this.lang_strings = lang_strings;

		// Closing this main window exits the JVM (EXIT_ON_CLOSE), unlike the settings window,
		// which only saves and disposes itself.
		setSize(1000, 1100);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		// The icon is loaded as a classpath resource relative to this class, so the icon argument
		// must name a resource that exists on the classpath.
		URL iconURL = getClass().getResource(icon);
		ImageIcon icon1 = new ImageIcon(iconURL);
		setIconImage(icon1.getImage());
		setLayout(new GridBagLayout());
		// The frame stays above other windows while it is being built and shown; the flag is
		// cleared again as the last step of the constructor.
		setAlwaysOnTop(true);

		help_b = new JButton(lang_strings.lookup("gui_help_con"));
		help_b.setFocusable(false);
		addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(5, 5, 5, 5), 10, 10);

		help_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The help text comes from the language strings as HTML, with every "---" turned
				// into "=" before it is rendered.
				JEditorPane textPane = new JEditorPane("text/html", lang_strings.lookup("help_content").replace("---", "="));

				textPane.addHyperlinkListener(new HyperlinkListener() {
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e) {
						// Reacts only to clicks, not to hover enter/exit events. Any activated
						// link opens the same fixed address, whatever link was clicked.
						if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
							URI uri = null;
							try {
								uri = new URI("https://www.vendor.example/");
							} catch (URISyntaxException ex) {
								throw new RuntimeException(ex);
							}
							try {
								java.awt.Desktop.getDesktop().browse(uri);
							} catch (IOException ex) {
								throw new RuntimeException(ex);
							}
						}
					}
				});

				textPane.setEditable(false);

				// show text pane in a Joption PAne
				JOptionPane.showMessageDialog(null, textPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		settings_b = new JButton(lang_strings.lookup("gui_settings"));
		settings_b.setFocusable(false);
		addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(5, 5, 5, 5), 10, 10);

		settings_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The settings open in a separate window with four tabs; each field is filled from
				// the current configuration values when the button is pressed.
				JFrame frame = new JFrame(lang_strings.lookup("gui_settings"));
				frame.setSize(700, 700);
				frame.setLocationRelativeTo(null);
				frame.setAlwaysOnTop(true);

				// Start, help and settings stay disabled while the window is open and are enabled
				// again only in its windowClosing handler, so a second settings window cannot be
				// opened and Start cannot be pressed mid-edit.
				deactStartBtn();
				deactHelpBtn();
				deactSettingsBtn();

				JTabbedPane tabbedPane = new JTabbedPane();

				frame.add(tabbedPane);

				JPanel panel1 = new JPanel();
				panel1.setLayout(new GridBagLayout());
				tabbedPane.addTab(lang_strings.lookup("technical"), panel1);

				JTextField account_id = new JTextField(prop.getString("account_id"));

				addComponentToJFrame(panel1, new JLabel(lang_strings.lookup("acc_id")), 0, 0, 1, 1,
						GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				addComponentToJFrame(panel1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JTextField port = new JTextField(prop.getString("port"));

				addComponentToJFrame(panel1, new JLabel(lang_strings.lookup("port")), 0, 2, 1, 1,
						GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				addComponentToJFrame(panel1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JTextField client_id = new JTextField(prop.getString("client_id"));

				addComponentToJFrame(panel1, new JLabel(lang_strings.lookup("client_id")), 0, 4, 1, 1,
						GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				// The last row of each tab gets weighty 1, which takes up the spare vertical space
				// and keeps the fields above it packed at the top.
				addComponentToJFrame(panel1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JPanel panel4 = new JPanel();
				panel4.setLayout(new GridBagLayout());
				tabbedPane.addTab(lang_strings.lookup("scheduling"), panel4);

				JRadioButton radio_usOpen = new JRadioButton("Start daily, 9.45-15.30h");
				JRadioButton radio_now = new JRadioButton("Start now");

				// Create a button group
				ButtonGroup buttonGroup = new ButtonGroup();
				buttonGroup.add(radio_usOpen);
				buttonGroup.add(radio_now);

				// Preselects the radio button that matches the stored scheduling_type; with any
				// other stored value neither button starts selected.
				if (prop.getString("scheduling_type").equals("usopen")) {
					radio_usOpen.setSelected(true);
					radio_now.setSelected(false);
				} else if (prop.getString("scheduling_type").equals("now")) {
					radio_usOpen.setSelected(false);
					radio_now.setSelected(true);
				}

				// Add radio buttons to the panel
				addComponentToJFrame(panel4, radio_usOpen, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
				addComponentToJFrame(panel4, radio_now, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JPanel panel3 = new JPanel();
				panel3.setLayout(new GridBagLayout());
				tabbedPane.addTab(lang_strings.lookup("general"), panel3);

				JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.lookup("acc_disc"));
				accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

				addComponentToJFrame(panel3, new JLabel(lang_strings.lookup("disc_text_html")), 0, 0, 1, 1,
						GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				addComponentToJFrame(panel3, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// The license key sits in a password field so it is masked on screen; getPassword
				// returns it as a char array, which the save handler turns back into a String.
				JPasswordField license_key = new JPasswordField("");
				license_key.setText(prop.getString("license_key"));

				addComponentToJFrame(panel3, new JLabel(lang_strings.lookup("license_key")), 0, 3, 1, 1,
						GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				addComponentToJFrame(panel3, license_key, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// The "number of contracts" field edits the contracts_multiplier key, the same
				// value the order buttons pass to EntryAndTrailingSL.
				JTextField contracts_amount = new JTextField();
				contracts_amount.setText(prop.getString("contracts_multiplier"));

				addComponentToJFrame(panel3, new JLabel(lang_strings.lookup("nr_contracts")), 0, 5, 1, 1,
						GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10,
						10);
				addComponentToJFrame(panel3, contracts_amount, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JCheckBox entry_condition = new JCheckBox(lang_strings.lookup("check_entry_cond"));
				entry_condition.setSelected(prop.getBoolean("check_entry_condition"));

				addComponentToJFrame(panel3, entry_condition, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				JCheckBox live_trading = new JCheckBox("Live Trading (Create and Send Orders to Exchange)");
				live_trading.setSelected(prop.getBoolean("live_trading"));

				addComponentToJFrame(panel3, live_trading, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				JPanel panel2 = new JPanel();
				panel2.setLayout(new GridBagLayout());
				tabbedPane.addTab(lang_strings.lookup("comf_features"), panel2);

				JCheckBox send_telegram_notification = new JCheckBox(lang_strings.lookup("telegram_notifications"));
				send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));

				addComponentToJFrame(panel2, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				JTextField telegram_chat_id = new JTextField();
				telegram_chat_id.setText(prop.getString("telegram_chat_id"));
				// The chat ID field starts enabled only if notifications were already on, and the
				// listener below keeps it in step with the checkbox.
				telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));

				addComponentToJFrame(panel2, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH,
						0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(panel2, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				send_telegram_notification.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (send_telegram_notification.isSelected()) {
							telegram_chat_id.setEnabled(true);
						} else {
							telegram_chat_id.setEnabled(false);
						}
					}
				});

				JButton testTelegramButton = new JButton("Test Telegram");

				addComponentToJFrame(panel2, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				testTelegramButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Sends a fixed test text to whatever chat ID is currently typed in the
						// field, even if it has not been saved yet.
						new TelegramNotifier();
						StringBuilder msg = new StringBuilder();
						msg.append("Hello Telegram Chat");
						TelegramNotifier.sendMessage(telegram_chat_id.getText(), msg.toString(), logger);
					}
				});

				frame.setVisible(true);

				// Closing the window is the only way to save: there is no cancel, and every field
				// is written back. The handler saves on windowClosing and then disposes the
				// frame.
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {

						// Step one writes each widget value into the in-memory configuration, so
						// order buttons clicked after closing see the new values at once.
						prop.setProperty("account_id", account_id.getText());
						prop.setProperty("port", port.getText());
						prop.setProperty("client_id", client_id.getText());
						prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
						prop.setProperty("contracts_multiplier", contracts_amount.getText());
						prop.setProperty("check_entry_condition", entry_condition.isSelected());
						prop.setProperty("live_trading", live_trading.isSelected());
						prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
						prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
						prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

						// If neither radio button is selected, scheduling_type keeps its previous
						// value.
						if (radio_usOpen.isSelected()) {
							prop.setProperty("scheduling_type", "usopen");
						} else if (radio_now.isSelected()) {
							prop.setProperty("scheduling_type", "now");
						}

						// Step two passes every key to updateProperty, read back from prop.
						// Booleans are turned into "true"/"false" strings first.
						he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
						he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
						he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
						he.updateProperty(propertyFilename, "accept_legal_disclaimer",
								Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
						he.updateProperty(propertyFilename, "contracts_multiplier",
								prop.getString("contracts_multiplier"), logger);
						he.updateProperty(propertyFilename, "check_entry_condition",
								Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
						he.updateProperty(propertyFilename, "live_trading",
								Boolean.toString(prop.getBoolean("live_trading")), logger);
						he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
						he.updateProperty(propertyFilename, "send_telegram_notification",
								Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
						he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"),
								logger);
						he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"),
								logger);

						// Undoes the three disables made when the window opened; dispose then
						// frees the settings frame.
						actStartBtn();
						actHelpBtn();
						actSettingsBtn();
						frame.dispose();
					}
				});

			}
		});

		// Start placed at grid column 2 of row 0, after help (0) and settings (1).
		start_b = new JButton("Start");
		start_b.setFocusable(true);
		start_b.setBackground(Color.GREEN);
		addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5),
				10, 10);

		start_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click lowers the latch count by one. A thread blocked in await on this
				// latch continues once the count reaches zero, and further clicks after that have
				// no effect.
				latch.countDown();
			}
		});

		DateTimeUtils timeFormatter = new DateTimeUtils();

		final JLabel time = new JLabel();
		time.setText("<html><body>" + lang_strings.lookup("current_time") + " " + timeFormatter.formatNow() + "</body></html>");
		addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(5, 5, 5, 5), 10, 10);

		// A Swing Timer fires on the event dispatch thread every 1000 ms and rewrites the clock
		// label, so the label updates once a second for the life of the frame.
		Timer timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				time.setText("<html><body>" + lang_strings.lookup("current_time") + " " + timeFormatter.formatNow() + "</body></html>");
				time.repaint();
			}
		});
		timer.start();

		future_long_b = new JButton("Future Long with Trails SL");
		future_long_b.setFocusable(true);
		future_long_b.setBackground(Color.GREEN);
		addGB(future_long_b, 0, 1, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(5, 5, 5, 5), 10, 10);

		// Long and short buttons run the same steps and differ only in the "long"/"short"
		// direction passed to EntryAndTrailingSL.
		future_long_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The work runs on a new thread so the event dispatch thread is not blocked while
				// the contract is looked up and orders are placed. Each click starts its own
				// thread, so two quick clicks start two independent runs.
				new Thread(() -> {

					logger.info("pressed button future long");

					try {

						// Client ID and port are read from the configuration at click time, so saved
						// settings apply to the next click.
						EWrapperImpl eWrapperImpl = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"),
								logger, lang_strings);

						ContractHelper contractHelper = new ContractHelper();

						TradeBotModules modules = new TradeBotModules();
						modules.setLanguagFile(lang_strings);

						// Resolves the future contract for the configured future_symbol through
						// the shared client connection; its details feed both the price lookup and
						// the order.
						ContractDetails contract = contractHelper.validateAndGetNextFutureContract(logger,
								prop.getString("future_symbol"), eWrapperImpl);

						/*
						 * Determine the spot price of underlying
						 */
						double underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, eWrapperImpl,
								contract.contract(), contract);

						// Logs the chosen security type, symbol and expiry together with the
						// fetched price before any order is placed.
						printLogAndUI("selected:  " + contract.contract().getSecType() + " "
								+ contract.contract().symbol() + " " + contract.contract().lastTradeDateOrContractMonth()
								+ ", price:  " + underlyingPrice, logger, textArea);

						FutureOrderHelper futureOrderHelper = new FutureOrderHelper();

						// Places the entry with a trailing stop, passing the configured account,
						// trail_sl distance and contracts_multiplier as integers. A non-numeric
						// value in those keys makes getInt throw, which lands in the catch below.
						futureOrderHelper.EntryAndTrailingSL(eWrapperImpl, prop.getString("account_id"),
								contract.contract(), prop.getInt("trail_sl"), prop.getInt("contracts_multiplier"), "long",
								underlyingPrice, logger);

						logger.info("entry completed");

					} catch (Exception e2) {
						// Any exception from connecting, lookup or ordering ends the run here: the
						// status panel is set to error and the message is written to the on-screen
						// log, with the full stack trace logged only at FINE level.
						logger.info("Run Aborted.");
						tlPanel.setAllError();
						textArea.append(he.nowReadable() + ": " + lang_strings.lookup("run_aborted") + " " + e2.getMessage() + "\n");
						logger.info(e2.getMessage());
						logger.fine(ExceptionUtils.getStackTrace(e2));
					}
				}).start();
			}
		});

		future_short_b = new JButton("Future Short with Trails SL");
		future_short_b.setFocusable(true);
		future_short_b.setBackground(Color.RED);
		addGB(future_short_b, 1, 1, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(5, 5, 5, 5), 10, 10);

		future_short_b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same sequence as the long button, on its own thread, with direction "short".
				new Thread(() -> {

					logger.info("pressed button future short");

					try {

						EWrapperImpl eWrapperImpl = EWrapperImpl.getInstance(prop.getInt("client_id"), prop.getInt("port"),
								logger, lang_strings);

						ContractHelper contractHelper = new ContractHelper();

						TradeBotModules modules = new TradeBotModules();
						modules.setLanguagFile(lang_strings);

						ContractDetails contract = contractHelper.validateAndGetNextFutureContract(logger,
								prop.getString("future_symbol"), eWrapperImpl);

						/*
						 * Determine the spot price of underlying
						 */
						double underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, eWrapperImpl,
								contract.contract(), contract);

						printLogAndUI("selected:  " + contract.contract().getSecType() + " "
								+ contract.contract().symbol() + " " + contract.contract().lastTradeDateOrContractMonth()
								+ ", price:  " + underlyingPrice, logger, textArea);

						FutureOrderHelper futureOrderHelper = new FutureOrderHelper();

						// Only the "short" direction argument differs from the long handler.
						futureOrderHelper.EntryAndTrailingSL(eWrapperImpl, prop.getString("account_id"),
								contract.contract(), prop.getInt("trail_sl"), prop.getInt("contracts_multiplier"), "short",
								underlyingPrice, logger);

						logger.info("entry completed");

					} catch (Exception e2) {
						logger.info("Run Aborted.");
						// Failure handling matches the long button: the status panel is set to
						// error and the message goes to the log area.
						tlPanel.setAllError();
						textArea.append(he.nowReadable() + ": " + lang_strings.lookup("run_aborted") + " " + e2.getMessage() + "\n");
						logger.info(e2.getMessage());
						logger.fine(ExceptionUtils.getStackTrace(e2));
					}

				}).start();
			}
		});

		// Status panel spans all four columns of row 2; it is assigned after the order listeners
		// are registered but before the frame becomes visible, so those listeners find it set by
		// the time they run.
		tlPanel = new OrderStatusPanel(lang_strings);
		tlPanel.setBorder(new LineBorder(Color.black, 2, false));
		addGB(tlPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(20, 10, 5, 10), 1, 1);

		textArea = new JTextArea();
		textArea.setEditable(false);

		// ALWAYS_UPDATE moves the caret on every document change, including appends from the order
		// threads, so the view scrolls to the newest log line.
		DefaultCaret caret = (DefaultCaret) textArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		JScrollPane scroll = new JScrollPane(textArea);
		// Turns a click on an http(s) word in the log into opening that address in the desktop
		// browser.
		textArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();

				// Converts the click point into a character offset in the text, which is then
				// matched against the span of each word.
				int pos = textArea.viewToModel2D(new Point(x, y));

				String textQuellcode = textArea.getText();
				String[] wordVars = textQuellcode.split("\\s");

				// open the clicked link in the browser
				int offset = 0;
				for (String word : wordVars) {
					int wordStart = offset;
					offset += word.length() + 1;
					if (word.startsWith("https://") || word.startsWith("http://")) {
						// The span starts at this word's own position, counted from the words and
						// single separators before it.
						int start = wordStart;
						int end = start + word.length();

						// The end bound is inclusive, so a click on the character just after the
						// link also opens it. The span is selected to show which link was hit.
						if (pos >= start && pos <= end) {
							try {
								textArea.select(start, end);
								URI uri = new URI(word);
								Desktop.getDesktop().browse(uri);
							} catch (Exception ex) {
								// A malformed address or a failed browser launch only prints a
								// stack trace; the click does nothing else.
								ex.printStackTrace();
							}
						}
					}
				}
			}
		});
		// Log scroll pane is the only component with non-zero weights on both axes, so it absorbs
		// all extra space when the window is resized.
		addGB(scroll, 0, 3, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START,
				new Insets(20, 10, 5, 10), 1, 1);

		setVisible(true);
		validate();

		// Cleared only after the frame is shown, so the window comes up in front but does not stay
		// above other windows afterwards.
		setAlwaysOnTop(false);
	}
/**
     * does a deactivate of the settings and start buttons
     */
	public void deactButtons() {
		// Leaves help enabled, unlike the settings dialog, which disables all three buttons.
		deactSettingsBtn();
		deactStartBtn();

	}
/**
     * does a disable of the settings button
     */
	public void deactSettingsBtn() {
		settings_b.setEnabled(false);
	}
/**
     * does a disable of the help button
     */
	public void deactHelpBtn() {
		help_b.setEnabled(false);

	}
/**
     * does an enable of the help button
     */
	public void actHelpBtn() {
		help_b.setEnabled(true);

	}
/**
     * does an enable of the settings button
     */
	public void actSettingsBtn() {
		settings_b.setEnabled(true);

	}
/**
     * does a disable of the start button
     */
	public void deactStartBtn() {
		start_b.setEnabled(false);

	}
/**
     * does an enable of the start button
     */
	public void actStartBtn() {
		start_b.setEnabled(true);

	}

	/**
	 * Exposes the log area so other code can append to the same log the order threads write to.
	 */
	public JTextArea getTextArea() {
		return textArea;
	}

	/**
	 * Exposes the status panel for callers that update order states.
	 */
	public OrderStatusPanel getTLPanel() {
		return tlPanel;
	}

	/**
	 * Builds a fresh GridBagConstraints for each call and adds the component to this frame's
	 * content pane, so no constraint values carry over between components.
	 */
	private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill,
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

		add(component, gbc);
	}

	/**
	 * Same as addGB but adds into the given panel; the settings tabs use it because their
	 * components belong to panels, not to this frame.
	 */
	private void addComponentToJFrame(JPanel panel, Component component, int gridx, int gridy, int gridwidth,
			int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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

		panel.add(component, gbc);
	}

	/**
	 * Writes the text to the logger at INFO and appends it, prefixed with he.nowReadable(), as a
	 * new line to the given text area.
	 */
	public void printLogAndUI(String text, Logger logger, JTextArea textArea) {
		logger.info(text);
		textArea.append(he.nowReadable() + ": " + text + "\n");
	}
}
