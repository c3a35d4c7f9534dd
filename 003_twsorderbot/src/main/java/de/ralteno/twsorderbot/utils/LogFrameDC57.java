/*
 * Builds the bot's main window: a top row with help, settings and start buttons plus a clock, a
 * traffic-light status panel, and a scrolling log area. It also offers methods that enable or
 * disable the buttons and append log lines. The settings button opens a tabbed dialog filled from
 * the shared PropertiesConfiguration. Closing that dialog copies every field back into it, writes
 * each key to the property file through Helpers.updateProperty, and re-enables the buttons it
 * disabled. The start button only counts down the latch passed in, so whatever waits on that latch
 * decides when work begins. Log text reaches the window through printLogAndUI, and URLs in the log
 * open in the browser when clicked.
 */
package de.ralteno.twsorderbot.utils;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * the main frame of the trading bot
 */
public class LogFrameDC57 extends JFrame {
	/**
	 * Shared configuration that fills the settings dialog and is updated in memory when that
	 * dialog closes; it is the object passed in, so any other holder of the same reference sees
	 * the new values.
	 */
	PropertiesConfiguration prop;
	JTextArea textArea;
	TrafficLightPanel tlPanel;
	Helpers he;
	/**
	 * Path of the property file that each saved setting is written to, key by key, via
	 * he.updateProperty.
	 */
	String propertyFilename;
	JButton settings_b, start_b, help_b;
	/**
	 * Each click of Start counts this down by one; threads awaiting it proceed once the count
	 * reaches zero, and further countDown calls after that have no effect.
	 */
	CountDownLatch latch;
	LanguageLoader lang_strings;
	Logger logger;
	/**
	 * Reassigned to a new combo box each time the settings dialog opens; the close handler reads
	 * this field at close time, which holds the open dialog's box because the settings button
	 * stays disabled while a dialog is open.
	 */
	JComboBox trade_variant;

	/**
	 * Builds and shows the frame in one pass: when it returns, the window is visible, the clock
	 * timer is running and all listeners are attached.
	 */
	public LogFrameDC57(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings) {
		super(title);
		this.prop = prop;
		this.he = he;
		this.propertyFilename = propertyFilename;
		this.latch = latch;
		this.lang_strings = lang_strings;
		this.logger = logger;
		// set the size
		setSize(700, 900);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		// getResource resolves iconPath against this class's package unless it starts with a
		// slash, and the icon is built directly from the result.
		URL iconURL = getClass().getResource(iconPath);
		// iconURL is null when not found
		ImageIcon icon = new ImageIcon(iconURL);
		setIconImage(icon.getImage());

		// Main grid: row 0 holds help, settings, start and the clock in columns 0 to 3; row 1 is
		// the traffic light panel and row 2 the log, both spanning all four columns.
		setLayout(new GridBagLayout());

		// Kept on top only while the frame is first shown; the last line of the constructor turns
		// this off again.
		setAlwaysOnTop(true);

		help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
		help_b.setFocusable(false);
		addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
		help_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The localized help text is rendered as HTML, and every "---" in it is replaced
				// by "=" before rendering.
				JEditorPane pane = new JEditorPane("text/html", LogFrameDC57.this.lang_strings.getStringById("help_content").replace("---", "="));
				pane.addHyperlinkListener(new HyperlinkListener()
				{
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e)
					{
						// Only ACTIVATED events (clicks) react, not hover enter or exit; whichever
						// link is clicked, the same fixed address is opened, and a browse or URI
						// failure is rethrown unchecked on the event thread.
						if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
						{
							try {
								Desktop.getDesktop().browse(new URI("https://www.vendor.example/dc57"));
							} catch (IOException | URISyntaxException ex) {
								throw new RuntimeException(ex);
							}
						}
					}
				});
				pane.setEditable(false);
				// A null parent centres the dialog on screen, and the call blocks until the user
				// dismisses it.
				JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
		settings_b.setFocusable(false);
		addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
		settings_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// DISPOSE_ON_CLOSE frees only this settings window, unlike the main frame's
				// EXIT_ON_CLOSE, which ends the application.
				JFrame frame1 = new JFrame(LogFrameDC57.this.lang_strings.getStringById("gui_settings"));
				frame1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame1.setSize(700, 700);
				frame1.setLocationRelativeTo(null);
				frame1.setAlwaysOnTop(true);
				// All three main buttons stay disabled while the dialog is open, so Start cannot
				// fire mid-edit and no second dialog can be opened; only the windowClosing handler
				// below enables them again.
				deactStartBtn();
				deactHelpBtn();
				deactSettingsBtn();

				// Each tab has its own GridBagLayout. In each tab the last row gets weighty 1.0,
				// so spare height collects below it and the fields stay at the top. A weightx of
				// 1.0 on the first row lets the single column fill the tab width.
				JTabbedPane tabbedPane = new JTabbedPane();
				frame1.add(tabbedPane);

				// technical panel
				JPanel technical = new JPanel();
				technical.setLayout(new GridBagLayout());
				tabbedPane.addTab(LogFrameDC57.this.lang_strings.getStringById("technical"), technical);

				// Account ID
				JTextField account_id = new JTextField(prop.getString("account_id"));

				addComponentToJFrame(technical, new JLabel(LogFrameDC57.this.lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(technical, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
				// Port
				JTextField port = new JTextField(prop.getString("port"));
				addComponentToJFrame(technical, new JLabel(LogFrameDC57.this.lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(technical, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
				// Client ID
				JTextField client_id = new JTextField(prop.getString("client_id"));
				addComponentToJFrame(technical, new JLabel(LogFrameDC57.this.lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(technical, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// general panel
				JPanel general = new JPanel();
				general.setLayout(new GridBagLayout());
				tabbedPane.addTab(LogFrameDC57.this.lang_strings.getStringById("general"), general);

				// legal disclaimer
				JCheckBox accept_legal_disclaimer = new JCheckBox(LogFrameDC57.this.lang_strings.getStringById("acc_disc"));
				accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
				addComponentToJFrame(general, new JLabel(LogFrameDC57.this.lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(general, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// license key
				JPasswordField license_key = new JPasswordField("");
				license_key.setText(prop.getString("license_key"));
				addComponentToJFrame(general, new JLabel(LogFrameDC57.this.lang_strings.getStringById("license_key")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(general, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// trade configuration panel
				JPanel trades_conf = new JPanel();
				trades_conf.setLayout(new GridBagLayout());
				tabbedPane.addTab(LogFrameDC57.this.lang_strings.getStringById("trade_conf"), trades_conf);

				// contracts_number_dc57
				JTextField contracts_number_dc57 = new JTextField();
				contracts_number_dc57.setText(prop.getString("contracts_number_dc57"));
				addComponentToJFrame(trades_conf, new JLabel(LogFrameDC57.this.lang_strings.getStringById("nr_contracts") + " DC57"), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(trades_conf, contracts_number_dc57, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// contracts_number_dc12
				JTextField contracts_number_dc12 = new JTextField();
				contracts_number_dc12.setText(prop.getString("contracts_number_dc12"));
				addComponentToJFrame(trades_conf, new JLabel(LogFrameDC57.this.lang_strings.getStringById("nr_contracts") + " DC12"), 0, 2, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(trades_conf, contracts_number_dc12, 0, 3, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// buy price offset
				JTextField buy_price_offset = new JTextField();
				buy_price_offset.setText(prop.getString("buy_price_offset"));
				addComponentToJFrame(trades_conf, new JLabel(LogFrameDC57.this.lang_strings.getStringById("entry_order_price_offset")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(trades_conf, buy_price_offset, 0, 5, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);


				// transmitOrder
				JCheckBox transmit_order = new JCheckBox(LogFrameDC57.this.lang_strings.getStringById("transmit_order"));
				transmit_order.setSelected(prop.getBoolean("auto_transmit_orders"));
				addComponentToJFrame(trades_conf, transmit_order, 0, 6, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 5);
				addComponentToJFrame(trades_conf, new JLabel(LogFrameDC57.this.lang_strings.getStringById("desc_transmi_order")), 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

				// separator
				addComponentToJFrame(trades_conf, new JSeparator(), 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

				// Items must match the stored trade_variant text exactly; for this non-editable
				// box, setSelectedItem with a value not in the list leaves the selection
				// unchanged, so the first item stays selected.
				String[] tradeVariants = {"DC57", "DC12", "DC12 + DC57"};
				trade_variant = new JComboBox(tradeVariants);
				trade_variant.setSelectedItem(prop.getString("trade_variant"));
				// trade variant selection
				addComponentToJFrame(trades_conf, new JLabel("Trades:"), 0, 9, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(trades_conf, trade_variant, 0, 10, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// scheduling panel
				JPanel scheduling = new JPanel();
				scheduling.setLayout(new GridBagLayout());
				tabbedPane.addTab(LogFrameDC57.this.lang_strings.getStringById("scheduling"), scheduling);

				// wait for entry time
				JCheckBox wait_for_entry_time = new JCheckBox(LogFrameDC57.this.lang_strings.getStringById("desc_time_dc57_1"));
				wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
				addComponentToJFrame(scheduling, wait_for_entry_time, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
				addComponentToJFrame(scheduling, new JLabel(LogFrameDC57.this.lang_strings.getStringById("desc_time_dc57_2")), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

				// comfort features
				JPanel advanctedPanel = new JPanel();
				advanctedPanel.setLayout(new GridBagLayout());
				tabbedPane.addTab(LogFrameDC57.this.lang_strings.getStringById("comf_features"), advanctedPanel);
				// send_telegram_notification
				JCheckBox send_telegram_notification = new JCheckBox(LogFrameDC57.this.lang_strings.getStringById("telegram_notifications"));
				send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
				addComponentToJFrame(advanctedPanel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
				// telegram chat id
				JTextField telegram_chat_id = new JTextField();
				telegram_chat_id.setText(prop.getString("telegram_chat_id"));
				// The chat ID field starts enabled only if notifications are on, and the checkbox
				// listener below keeps the two in step.
				telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
				addComponentToJFrame(advanctedPanel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(advanctedPanel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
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
				// test telegram button
				JButton test_telegram = new JButton("Test Telegram");
				addComponentToJFrame(advanctedPanel, test_telegram, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
				test_telegram.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Sends a fixed test message to whatever chat ID is currently typed, even
						// when notifications are unticked and before anything is saved.
						TelegramNotifier th = new TelegramNotifier();
						th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
					}
				});

				// and set visible in end
				frame1.setVisible(true);

				// save when the settings window is closed
				frame1.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent evt) {
						// store in properties
						prop.setProperty("account_id", account_id.getText());
						prop.setProperty("port", port.getText());
						prop.setProperty("client_id", client_id.getText());
						prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
						prop.setProperty("contracts_number_dc12", contracts_number_dc12.getText());
						prop.setProperty("contracts_number_dc57", contracts_number_dc57.getText());
						prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
						prop.setProperty("buy_price_offset", buy_price_offset.getText());
						prop.setProperty("auto_transmit_orders", transmit_order.isSelected());
						// strip removes surrounding whitespace from the selected item before it is
						// stored.
						prop.setProperty("trade_variant", trade_variant.getSelectedItem().toString().strip());
						prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
						prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
						prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());
						// write to file
						he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
						he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
						he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
						he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
						he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
						he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
						he.updateProperty(propertyFilename, "auto_transmit_orders", Boolean.toString(prop.getBoolean("auto_transmit_orders")), logger);
						he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
						he.updateProperty(propertyFilename, "contracts_number_dc12", prop.getString("contracts_number_dc12"), logger);
						he.updateProperty(propertyFilename, "contracts_number_dc57", prop.getString("contracts_number_dc57"), logger);
						he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
						he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
						he.updateProperty(propertyFilename, "trade_variant", prop.getString("trade_variant"), logger);
						// activate in main frame
						actStartBtn();
						actHelpBtn();
						actSettingsBtn();
					}
				});
			}
		});
		start_b = new JButton("Start");
		start_b.setFocusable(true);
		start_b.setBackground(Color.green);
		addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
		start_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Counting down does not disable the button; callers use deactButtons or
				// deactStartBtn for that.
				latch.countDown();
			}
		});

		// One TimeCalc serves both the initial label text and every timer tick.
		TimeCalc tc = new TimeCalc();
		// current time info
		JLabel currentTimeLabel = new JLabel();
		currentTimeLabel.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
		addGB(currentTimeLabel, 3, 0, 1, 1, GridBagConstraints.BOTH, 0.0d, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
		// add listener to update the time label every second
		new Timer(1_000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				currentTimeLabel.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
				currentTimeLabel.repaint();
			}
		}).start();

		// traffic light panel
		tlPanel = new TrafficLightPanel(this.lang_strings);
		tlPanel.setBorder(new LineBorder(Color.black, 2, false));

		// Zero weights let the panel keep its preferred height, so the log below takes all extra
		// space.
		addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0.0d, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

		textArea = new JTextArea();
		textArea.setEditable(false);
		// Line wrap, together with the horizontal scrollbar turned off below, keeps long log lines
		// within the visible width.
		textArea.setLineWrap(true);

		// scroll pane text area
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// automatic scroll to end of text area when near the bottom or at the top
		scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
			// Snaps to the bottom when the view is within 50 pixels of the end or at the very top.
			// Example: a maximum of 2000 and a pane height of 400 give a limit of 1600, so any
			// value above 1550 jumps to 2000. Appending text raises the maximum, and this rule
			// keeps the newest line visible.
			if (e.getAdjustable().getValue() + 50 > e.getAdjustable().getMaximum() - scrollPane.getHeight() || e.getAdjustable().getValue() == 0) {
				e.getAdjustable().setValue(e.getAdjustable().getMaximum());
			}
		});

		// make the URLs clickable
		textArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();

				// Character offset in the text nearest to the click point.
				int textPosition = textArea.viewToModel2D(new Point(x, y));

				String text = textArea.getText();
				String[] words = text.split("\\s");

				int searchFrom = 0;
				for (String word : words) {
					if (word.startsWith("https://") || word.startsWith("http://")) {
						int startIndex = text.indexOf(word, searchFrom);
						int endIndex = startIndex + word.length();
						searchFrom = endIndex;

						// The end bound is inclusive, so a click just after the last character
						// still counts; each matching URL is selected and opened, and failures are
						// only printed.
						if (textPosition >= startIndex && textPosition <= endIndex) {
							try {
								// Open the URL in the default web browser
								textArea.select(startIndex, endIndex);
								Desktop.getDesktop().browse(new URI(word));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}

		});

		// Both weights of 1.0 on row 2 make the log absorb all resizing.
		addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1.0d, 1.0d, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

		// final settings
		setVisible(true);
		this.validate();
		// Turning always-on-top off after showing lets other windows cover the frame from then on.
		setAlwaysOnTop(false);

	}

	/**
	 * disables the settings and start buttons
	 */
	public void deactButtons() {
		// Leaves the help button enabled.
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

	public void deactStartBtn() {
		this.start_b.setEnabled(false);
	}

	public void actStartBtn() {
		this.start_b.setEnabled(true);
	}

	/**
	 * Exposes the log area itself, so callers can append to it directly without the timestamp and
	 * logger call that printLogAndUI adds.
	 */
	public JTextArea getTextArea() {
		return textArea;
	}

	/**
	 * getter for traffic light panel
	 *
	 * @return the traffic light panel
	 */
	public TrafficLightPanel getTLPanel() {
		return tlPanel;
	}

	/**
	 * Places c in the frame's own grid with a fresh GridBagConstraints; every constraint field is
	 * set from the arguments, so no value carries over between calls.
	 */
	private void addGB(Component c, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
	 * Same constraint building as addGB, but adds to the given panel; the settings tabs use it.
	 */
	private void addComponentToJFrame(JPanel p, Component c, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
		p.add(c, gbc);
	}

	/**
	 * Sends msg to the logger at INFO, then appends it to the log area as one line prefixed with
	 * he.nowReadable() and ": ". The added text grows the scroll range, which the scroll listener
	 * follows when the view is near the bottom.
	 */
	public void printLogAndUI(String msg) {
		logger.info(msg);
		this.textArea.append(he.nowReadable() + ": " + msg + "\n");
	}
}
