/*
 * Builds the bot's main Swing window. It has a top row with help, settings and start buttons plus
 * a live clock, a traffic-light panel below that, and a scrolling log area that takes the rest of
 * the space. The settings button opens a tabbed frame whose fields are filled from the shared
 * PropertiesConfiguration. When that frame closes, the edited values are written back into that
 * object and then, key by key through Helpers.updateProperty, into the file named by
 * propertyFilename. While the frame is open the three top buttons are disabled, and only its
 * closing handler enables them again. Start does nothing but count down the CountDownLatch
 * supplied by the caller, and other code writes log lines through printLogAndUI.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * All components are built, laid out and shown inside the constructor, so the window is already
 * visible when construction returns.
 */
public class LogFrameWT extends JFrame {

	/**
	 * Shared configuration object: the settings frame reads its initial field values from it and
	 * writes edited values back into it before they go to the file.
	 */
	PropertiesConfiguration prop;
	/**
	 * Log area filled by printLogAndUI and handed out through getTextArea.
	 */
	JTextArea textArea;
	TrafficLightPanel tlPanel;
	Helpers he;
	String propertyFilename;
	JButton settings_b;
	JButton start_b;
	JButton help_b;
	/**
	 * Counted down once per click on Start; whatever waits on it lives outside this class.
	 */
	CountDownLatch latch;
	LanguageLoader lang_strings;
	Logger logger;
	JComboBox trade_variant;

	/**
	 * Every collaborator arrives ready-made and is stored in a field, because the listeners that
	 * use the logger, configuration, helper and latch run long after the constructor has returned.
	 */
	public LogFrameWT(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconPath, LanguageLoader lang_strings) {
		super(title);

		this.prop = prop;
		this.he = he;
		this.propertyFilename = propertyFilename;
		this.latch = latch;
		this.lang_strings = lang_strings;
		this.logger = logger;

		// Set size and close operation
		setSize(700, 900);
		// Closing this main window ends the JVM, whereas the settings frame built below only
		// disposes itself.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);

		// Set icon
		URL iconURL = getClass().getResource(iconPath);
		ImageIcon icon = new ImageIcon(iconURL);
		setIconImage(icon.getImage());

		// UI setup
		setLayout(new GridBagLayout());
		setAlwaysOnTop(true);

		// Help button
		help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
		help_b.setFocusable(false);
		addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

		help_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String helpTranslated = LogFrameWT.this.lang_strings.getStringById("help_content_bm");
				// Every "---" in the translated help text becomes "=" before the text is parsed as
				// HTML by the editor pane.
				helpTranslated = helpTranslated.replace("---", "=");


				JEditorPane editorPane = new JEditorPane("text/html", helpTranslated);
				// Activating any link in the help text opens the same fixed address; the href of
				// the clicked link is never read.
				editorPane.addHyperlinkListener(new HyperlinkListener() {
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e) {
						if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
							try {
								Desktop.getDesktop().browse(new URI("https://help-portal.example/"));
							} catch (IOException | URISyntaxException ex) {
								// An I/O or URI failure is rethrown as an unchecked exception, so
								// it propagates out of this listener on the event thread.
								throw new RuntimeException(ex);
							}
						}
					}
				});

				editorPane.setEditable(false);
				// A null parent centres the dialog on the screen, and the call blocks until the
				// user dismisses it.
				JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

			}
		});

		// Settings button
		settings_b = new JButton(this.lang_strings.getStringById("gui_settings")); // Einstellungen
		settings_b.setFocusable(false);
		addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

		settings_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click builds a fresh settings frame and fills every field from prop at that
				// moment, so values saved in an earlier session appear as the starting values.
				JFrame meinFrame = new JFrame(LogFrameWT.this.lang_strings.getStringById("gui_settings"));
				meinFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				meinFrame.setSize(700, 700);
				meinFrame.setLocationRelativeTo(null);
				meinFrame.setAlwaysOnTop(true);
				meinFrame.setLayout(new GridLayout(1, 1));

				// Deaktiviere alle anderen Buttons so lange dieses Fenster offen ist
				deactStartBtn();
				deactHelpBtn();
				deactSettingsBtn();

				JPanel meinPanel = new JPanel();
				meinPanel.setLayout(new GridBagLayout());
				meinFrame.add(meinPanel);

				JTabbedPane sec_tabbedPane = new JTabbedPane();
				// The tab pane gets all the horizontal weight but no vertical weight, so the save
				// button in row 1 takes the spare height and, anchored NORTH, sits directly under
				// the tabs.
				addComponentToJFrame(meinPanel, sec_tabbedPane, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 0, 0, 0), 0, 0);

				/**
				 * TWS-Settings
				 */
				JPanel tws_panel = new JPanel();
				tws_panel.setLayout(new GridBagLayout());
				sec_tabbedPane.addTab(LogFrameWT.this.lang_strings.getStringById("technical"), tws_panel);

				// Account ID
				JTextField account_id = new JTextField(prop.getString("account_id"));

				JLabel acc_id_label = new JLabel(LogFrameWT.this.lang_strings.getStringById("acc_id"));
				addComponentToJFrame(tws_panel, acc_id_label, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

				addComponentToJFrame(tws_panel, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JTextField port = new JTextField(prop.getString("port"));

				JLabel port_label = new JLabel(LogFrameWT.this.lang_strings.getStringById("port"));
				addComponentToJFrame(tws_panel, port_label, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(tws_panel, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JTextField client_id = new JTextField(prop.getString("client_id"));

				JLabel client_id_label = new JLabel(LogFrameWT.this.lang_strings.getStringById("client_id"));
				addComponentToJFrame(tws_panel, client_id_label, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

				// A weighty of 1 on the last row of a tab absorbs the spare height so the rows
				// above stay packed at the top; every other tab repeats this on its last
				// component.
				addComponentToJFrame(tws_panel, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				/**
				 * General Settings
				 */
				JPanel general_panel = new JPanel();
				general_panel.setLayout(new GridBagLayout());
				sec_tabbedPane.addTab(LogFrameWT.this.lang_strings.getStringById("general"), general_panel);

				// Accept Legal Disclaimer
				JCheckBox accept_legal_disclaimer = new JCheckBox(LogFrameWT.this.lang_strings.getStringById("acc_disc"));
				accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

				JLabel disc_text = new JLabel(LogFrameWT.this.lang_strings.getStringById("disc_text_html"));
				addComponentToJFrame(general_panel, disc_text, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);

				addComponentToJFrame(general_panel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				JPasswordField license_key = new JPasswordField("");
				// The stored key is shown masked, and on close it is read back through getPassword
				// and turned into a String.
				license_key.setText(prop.getString("license_key"));

				JLabel license_key_label = new JLabel(LogFrameWT.this.lang_strings.getStringById("license_key"));
				addComponentToJFrame(general_panel, license_key_label, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(general_panel, license_key, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				/**
				 * Trade Setup
				 */
				JPanel trade_setup = new JPanel();
				trade_setup.setLayout(new GridBagLayout());
				sec_tabbedPane.addTab(LogFrameWT.this.lang_strings.getStringById("trade_conf"), trade_setup);
				JCheckBox dc57_active = new JCheckBox("DC57 Handeln");
				addComponentToJFrame(trade_setup, dc57_active, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				JTextField contracts_number_dc57 = new JTextField();
				contracts_number_dc57.setText(prop.getString("contracts_number_dc57"));
				JLabel nrContracts_dc57 = new JLabel(LogFrameWT.this.lang_strings.getStringById("nr_contracts") + " DC57");

				addComponentToJFrame(trade_setup, nrContracts_dc57, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
				addComponentToJFrame(trade_setup, contracts_number_dc57, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// Ticking enables the count field and resets it to "1"; unticking disables it and
				// sets "0", so a deselected variant is saved as zero contracts and any earlier
				// count is overwritten.
				dc57_active.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (dc57_active.isSelected()) {
							contracts_number_dc57.setEnabled(true);
							contracts_number_dc57.setText("1");
						} else {
							contracts_number_dc57.setEnabled(false);
							contracts_number_dc57.setText("0");
						}
					}
				});
				// The initial state comes from the stored count alone: "3" or " 3 " ticks the box,
				// while "0", "-2", an empty value or non-numeric text leaves it unticked and the
				// field disabled. Because setSelected fires no action event, the field keeps
				// showing the stored text rather than "1".
				if(storedCount("contracts_number_dc57") > 0) {
					dc57_active.setSelected(true);
				} else {
					contracts_number_dc57.setEnabled(false);
				}

				JCheckBox dc12_active = new JCheckBox("DC12 Handeln");
				addComponentToJFrame(trade_setup, dc12_active, 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				JTextField contracts_number_dc12 = new JTextField();
				contracts_number_dc12.setText(prop.getString("contracts_number_dc12"));
				JLabel nrContracts_dc12 = new JLabel(LogFrameWT.this.lang_strings.getStringById("nr_contracts") + " DC12");
				addComponentToJFrame(trade_setup, nrContracts_dc12, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
				addComponentToJFrame(trade_setup, contracts_number_dc12, 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

				// Same toggle rule as the DC57 listener, applied to the DC12 count field.
				dc12_active.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (dc12_active.isSelected()) {
							contracts_number_dc12.setEnabled(true);
							contracts_number_dc12.setText("1");
						} else {
							contracts_number_dc12.setEnabled(false);
							contracts_number_dc12.setText("0");
						}
					}
				});
				// Same stored-count rule as for DC57 decides the initial DC12 state.
				if(storedCount("contracts_number_dc12") > 0) {
					dc12_active.setSelected(true);
				} else {
					contracts_number_dc12.setEnabled(false);
				}


				/** SCHEDULING
				 *
				 */
				JPanel scheduling_setup = new JPanel();
				scheduling_setup.setLayout(new GridBagLayout());
				sec_tabbedPane.addTab(LogFrameWT.this.lang_strings.getStringById("scheduling"), scheduling_setup);

				JCheckBox scheduling_type = new JCheckBox(LogFrameWT.this.lang_strings.getStringById("desc_time_wt_1"));
				// Ticked stands for "daily" and unticked for "now"; any other stored text leaves
				// the box unticked, so it is saved as "now" when the frame closes.
				if (prop.getString("scheduling_type").equals("daily"))
					scheduling_type.setSelected(true);
				else if (prop.getString("scheduling_type").equals("now")) {
					scheduling_type.setSelected(false);
				}

				addComponentToJFrame(scheduling_setup, scheduling_type, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				JLabel scheduling_text = new JLabel(LogFrameWT.this.lang_strings.getStringById("desc_time_wt_2"));
				addComponentToJFrame(scheduling_setup, scheduling_text, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 5);

				/** Comfort-Features
				 *
				 */
				JPanel comfortFeatures = new JPanel();
				comfortFeatures.setLayout(new GridBagLayout());
				sec_tabbedPane.addTab(LogFrameWT.this.lang_strings.getStringById("comf_features"), comfortFeatures);

				JCheckBox send_telegram_notification = new JCheckBox(LogFrameWT.this.lang_strings.getStringById("telegram_notifications"));
				send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
				addComponentToJFrame(comfortFeatures, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				JTextField telegram_chat_id = new JTextField();
				telegram_chat_id.setText(prop.getString("telegram_chat_id"));
				// The chat ID field starts enabled only when notifications are stored as on; the
				// listener below keeps it in step with the checkbox afterwards.
				if(prop.getBoolean("send_telegram_notification"))
					telegram_chat_id.setEnabled(true);
				else
					telegram_chat_id.setEnabled(false);

				addComponentToJFrame(comfortFeatures, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
				addComponentToJFrame(comfortFeatures, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0,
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

				JButton test_telegram_notification = new JButton("Test Telegram");
				addComponentToJFrame(comfortFeatures, test_telegram_notification, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1,
						GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

				test_telegram_notification.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// A new notifier sends a fixed test message to whatever chat ID is
						// currently typed, before it is saved and whether or not notifications are
						// ticked.
						TelegramNotifier th = new TelegramNotifier();
						th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
					}
				});

				/**
				 * Save & Close Button
				 *
				 */
				JButton save_and_close = new JButton(LogFrameWT.this.lang_strings.getStringById("save_and_close")); // speichern &
				// schließen
				save_and_close.setBackground(Color.decode("#7ED956"));

				save_and_close.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						logger.info("save and close settings");
						// Dispatching WINDOW_CLOSING sends this button through the same
						// windowClosing handler as the frame's own close button, so both ways of
						// closing save the values, and DISPOSE_ON_CLOSE then disposes the frame.
						meinFrame.dispatchEvent(new WindowEvent(meinFrame, WindowEvent.WINDOW_CLOSING));
					}
				});

				addComponentToJFrame(meinPanel, save_and_close, 0, 1, 1, 1, GridBagConstraints.NONE, 0, 1,
						GridBagConstraints.NORTH, new Insets(0, 0, 0, 0), 0, 0);

				meinFrame.setVisible(true);

				// Commit on Exit.
				meinFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// Set every value
						prop.setProperty("account_id", account_id.getText());
						prop.setProperty("port", port.getText());
						prop.setProperty("client_id", client_id.getText());
						prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
						prop.setProperty("contracts_number_dc12", contracts_number_dc12.getText());
						prop.setProperty("contracts_number_dc57", contracts_number_dc57.getText());
						prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
						prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
						prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

						if (scheduling_type.isSelected())
							prop.setProperty("scheduling_type", "daily");
						else
							prop.setProperty("scheduling_type", "now");

						// Update every value
						he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
						he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
						he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
						he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
						he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
						he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
						he.updateProperty(propertyFilename, "contracts_number_dc12", prop.getString("contracts_number_dc12"), logger);
						he.updateProperty(propertyFilename, "contracts_number_dc57", prop.getString("contracts_number_dc57"), logger);
						he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
						he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

						// Activate other buttons again
						actStartBtn();
						actHelpBtn();
						actSettingsBtn();
					}
				});
			}
		});

		start_b = new JButton("Start");
		// Unlike help and settings, Start stays focusable, so it can take keyboard focus and be
		// pressed from the keyboard.
		start_b.setFocusable(true); // Ensure focus is gained
		start_b.setBackground(Color.decode("#7ED956"));
		addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

		start_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Start is not disabled here, so every click counts down again, and once the count
				// reaches zero further calls have no effect.
				latch.countDown(); // Signal that the button has been clicked
			}
		});

		TimeCalc tc = new TimeCalc();
		JLabel time = new JLabel();
		time.setText("<html><body>" + LogFrameWT.this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");

		addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
				GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

		// The Swing timer fires on the event dispatch thread every 1000 ms, so it can update the
		// label directly; nothing in this class stops it.
		Timer timer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				time.setText("<html><body>" + LogFrameWT.this.lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
				time.repaint();
			}
		});
		timer.start();

		tlPanel = new TrafficLightPanel(this.lang_strings);
		tlPanel.setBorder(new LineBorder(Color.black, 2, false));

		// The traffic-light panel spans all four columns of row 1 with zero weight, so it keeps
		// its preferred height.
		addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
				new Insets(20, 10, 5, 10), 1, 1);

		textArea = new JTextArea();
		textArea.setEditable(false); // Textarea should not be editable
		textArea.setLineWrap(true); // Enable line wrap

		// Enable scrollbar
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// Open http(s) links in the browser when they are clicked in the JTextArea.
		textArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// viewToModel2D maps the click point to a character offset in the text, and that
				// offset is then compared against the span of each link-like word.
				int caretPosition = textArea.viewToModel2D(new Point(x, y));

				String text = textArea.getText();
				String[] words = text.split("\\s");
				int wordOffset = 0;
				for (String word : words) {
					int wordStart = wordOffset;
					wordOffset += word.length() + 1;
					if (word.startsWith("https://") || word.startsWith("http://")) {
						int wordEnd = wordStart + word.length();
						// The end bound is inclusive, so a click mapped just after the link's last
						// character still counts.
						if (caretPosition >= wordStart && caretPosition <= wordEnd) {
							try {
								textArea.select(wordStart, wordEnd);
								Desktop.getDesktop().browse(new URI(word));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		});

		// The scroll pane is the only top-level component with weight in both directions, so it
		// absorbs all extra space when the window is resized.
		addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START,
				new Insets(20, 10, 5, 10), 1, 1);

		setVisible(true);
		validate(); // Force a layout refresh

		// Always on Top was only needed while the window first appears
		setAlwaysOnTop(false);
	}

	/**
	 * Disables settings and start but leaves help enabled.
	 */
	public void deactButtons() {
		deactSettingsBtn();
		deactStartBtn();
	}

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
		start_b.setEnabled(false);
	}

	public void actStartBtn() { start_b.setEnabled(true); }

	public JTextArea getTextArea() {
		return this.textArea;
	}

	public TrafficLightPanel getTLPanel() {
		return this.tlPanel;
	}

	/**
	 * Reads a stored contract count as an int after trimming spaces. A missing key becomes the
	 * empty string, and that, non-numeric text or a number outside int range all give 0 through
	 * the caught NumberFormatException. For example, " 2 " gives 2 and "2.5" gives 0.
	 */
	private int storedCount(String key) {
		String value = prop.getString(key);
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Adds a component to this frame's content with a fresh GridBagConstraints each call, so no
	 * setting carries over from one component to the next; the Insets object passed in is stored
	 * as given.
	 */
	private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight,
					   int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = gridwidth;
		gc.gridheight = gridheight;
		gc.fill = fill;
		gc.weightx = weightx;
		gc.weighty = weighty;
		gc.anchor = anchor;
		gc.insets = insets;
		gc.ipadx = ipadx;
		gc.ipady = ipady;
		add(component, gc);
	}

	/**
	 * Builds constraints exactly like addGB but adds the component to the given panel rather than
	 * to a frame.
	 */
	private void addComponentToJFrame(JPanel panel, Component component, int gridx, int gridy, int gridwidth, int gridheight,
									  int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = gridwidth;
		gc.gridheight = gridheight;
		gc.fill = fill;
		gc.weightx = weightx;
		gc.weighty = weighty;
		gc.anchor = anchor;
		gc.insets = insets;
		gc.ipadx = ipadx;
		gc.ipady = ipady;
		panel.add(component, gc);
	}

	/**
	 * Sends the raw message to the logger, and sends a copy prefixed with he.nowReadable() and ":
	 * " to the text area, one line per call.
	 */
	public void printLogAndUI(String message) {
		logger.info(message);

		message = he.nowReadable() + ": " + message;
		message += "\n";

		textArea.append(message);

		// Putting the caret at the end of the document makes the scroll pane follow the newest
		// line instead of staying where the user last left it.
		textArea.setCaretPosition(textArea.getDocument().getLength());
	}
}
