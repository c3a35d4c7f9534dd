/*
 * Builds the bot's main window and its settings dialog on top of one shared in-memory properties
 * configuration. The main frame shows a button row, a clock that refreshes every second, a
 * traffic-light status panel and a read-only log area in which clicked web addresses open in the
 * desktop browser. The settings dialog reads its fields from the configuration when it opens. On
 * close it writes every field back, first into the configuration and then key by key into the
 * property file, and it re-enables the control buttons it disabled while it was open. The Start
 * button only counts down the shared latch, so the rest of the program decides what starting
 * means.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Main frame layout: row 0 holds help, settings, start and the clock in columns 0 to 3, row 1 the
 * traffic-light panel spanning all four columns, and row 2 the log scroll pane, whose weights of
 * 1.0 make it take all extra space when the window grows.
 */
public class LogFrameNoSL extends JFrame {

	/**
	 * Shared configuration: the settings dialog reads its initial field values from it and writes
	 * edited values back into it before persisting them.
	 */
	PropertiesConfiguration prop;
	JTextArea textArea;
	TrafficLightPanel tlPanel;
	Helpers he;
	String propertyFilename;
	JButton settings_b, start_b, help_b;
	/**
	 * Released one step per Start click; after it reaches zero, further countDown calls have no
	 * effect.
	 */
	CountDownLatch latch;
	LanguageLoader lang_strings;
	Logger logger;
	/**
	 * Green background shared by the Start button and the settings save button.
	 */
	Color button_color = Color.decode("#7ED956");

	public LogFrameNoSL(String title, Logger logger, PropertiesConfiguration prop, Helpers new_he, CountDownLatch latch, String i_propertyFilename, String icon_path, LanguageLoader lang_strings) {
		super(title);

		this.prop = prop;
		this.he = new_he;
		this.propertyFilename = i_propertyFilename;
		this.latch = latch;
		this.lang_strings = lang_strings;
		this.logger = logger;

		// Setze die Größe und Position des Fensters
		this.setSize(700, 900);
		// Closing the main window ends the whole JVM, unlike the settings frame, which is only
		// disposed.
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);

		// SetIcon Image
		java.net.URL imgURL = getClass().getResource(icon_path);
		// The icon is loaded as a classpath resource, so icon_path must name a resource on the
		// classpath, not a file system path.
		ImageIcon icon = new ImageIcon(imgURL);
		setIconImage(icon.getImage());

		this.setLayout(new GridBagLayout());

		// The frame is on top while it is built and shown, and the flag is cleared at the end of
		// the constructor, so it opens in front but can be covered afterwards.
		this.setAlwaysOnTop(true);

		// Create Help Buttom
		String help_s = this.lang_strings.getStringById("gui_help_con");
		this.help_b = new JButton(help_s);
		this.help_b.setFocusable(false);
		this.addGB(help_b, 0,0,1,1,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
				10,10);

		help_b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Erstellen Sie das Element
				JEditorPane help_pane = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));
				help_pane.addHyperlinkListener(new HyperlinkListener() {
					@Override
					public void hyperlinkUpdate(HyperlinkEvent e) {
						// Hover events are ignored; only an activated link opens the browser, and
						// it always opens one fixed address whatever link was clicked. A browse or
						// URI failure is rethrown unchecked.
						if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
							try {
								Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));

							} catch (IOException | URISyntaxException ex) {
								throw new RuntimeException(ex);
							}
						}
					}
				});
				// Read-only, so the HTML stays a display and its links can be activated.
				help_pane.setEditable(false);

				// Zeigen Sie ein Nachrichtenfeld an
				JOptionPane.showMessageDialog(null, help_pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		// Create Settings Button
		String settings_s = lang_strings.getStringById("gui_settings");
		this.settings_b = new JButton(settings_s);
		this.settings_b.setFocusable(false);
		this.addGB(settings_b, 1,0,1,1,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
				10,10);

		settings_b.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				JFrame meinFrame = new JFrame(lang_strings.getStringById("gui_settings"));
				meinFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				meinFrame.setSize(700, 700);
				meinFrame.setLocationRelativeTo(null);
				meinFrame.setAlwaysOnTop(true);
				meinFrame.setLayout(new GridLayout(1, 1));

				// deactivate Control Buttons
				deactStartBtn();
				// Start, help and settings stay disabled until the windowClosing listener below
				// turns them back on, so only one settings frame can be opened at a time.
				deactHelpBtn();
				deactSettingsBtn();


				// Create the first panel containing a tabbedPane and a save button
				JPanel settings_panel = new JPanel();
				settings_panel.setLayout(new GridBagLayout());
				meinFrame.add(settings_panel);

				JTabbedPane tabs = new JTabbedPane();
				// The tabs sit in row 0 and the save button in row 1 of the settings panel; the
				// save button's weighty of 1.0 keeps the tabs at the top.
				addComponentToJFrame(settings_panel,tabs,0,0,1,1,GridBagConstraints.BOTH,1.0,0.0,
						GridBagConstraints.FIRST_LINE_START,new Insets(0,0,0,0),0,0);

				// Create the panel for the technical settings
				JPanel technical_panel = new JPanel();
				technical_panel.setLayout(new GridBagLayout());
				tabs.addTab(lang_strings.getStringById("technical"),technical_panel);

				// counter is the GridBag row index within the current tab; each label and its
				// field take two consecutive rows, and counter is reset when a new tab begins.
				JTextField account_id = new JTextField(prop.getString("account_id")); 	int counter = 0;
				addComponentToJFrame(technical_panel,new JLabel(lang_strings.getStringById("acc_id")),0,counter,1,1,
						GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter++;
				addComponentToJFrame(technical_panel,account_id,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;
				JTextField port = new JTextField(prop.getString("port")); 				addComponentToJFrame(technical_panel,new JLabel(lang_strings.getStringById("port")),0,counter,1,1,
						GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter++;
				addComponentToJFrame(technical_panel,port,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;
				JTextField client_id = new JTextField(prop.getString("client_id")); 	addComponentToJFrame(technical_panel,new JLabel(lang_strings.getStringById("client_id")),0,counter,1,1,
						GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter++;
				// The last row of each tab gets weighty 1.0 so it absorbs the spare height and the
				// rows above stay packed at the top; here client_id is row 5 after label/field
				// pairs at rows 0-1 and 2-3.
				addComponentToJFrame(technical_panel,client_id,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;

				// Create panel for Scheduling_Type
				JPanel scheduling_panel = new JPanel();
				scheduling_panel.setLayout(new GridBagLayout());
				tabs.addTab(lang_strings.getStringById("scheduling"),scheduling_panel);

				// Create radio buttons for Scheduling_Type
				JRadioButton radio_daily = new JRadioButton(lang_strings.getStringById("tgs_all")); counter=1;
				JRadioButton radio_now = new JRadioButton(lang_strings.getStringById("tgs_now"));
				ButtonGroup group = new ButtonGroup();
				group.add(radio_daily);
				group.add(radio_now);
				// Only "daily" and "now" preselect a button; any other stored value leaves both
				// unselected, and on close that case is saved as "now" because only radio_daily is
				// checked.
				if (prop.getString("scheduling_type").equals("daily")) {
					radio_daily.setSelected(true);
					radio_now.setSelected(false);
				} else {
					if (prop.getString("scheduling_type").equals("now")) {
						radio_daily.setSelected(false);
						radio_now.setSelected(true);
					}
				}
				addComponentToJFrame(scheduling_panel,radio_daily,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,0,5),
						10,10); counter++;
				addComponentToJFrame(scheduling_panel,radio_now,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;

				// Create panel for general properties
				JPanel general_panel = new JPanel();
				general_panel.setLayout(new GridBagLayout());
				tabs.addTab(lang_strings.getStringById("general"),general_panel);

				JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc")); counter=0;
				accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
				addComponentToJFrame(general_panel, new JLabel(lang_strings.getStringById("disc_text_html")),0,counter,1,1,
						GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter++;

				addComponentToJFrame(general_panel,accept_legal_disclaimer,0,counter,1,1,
						GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;

				// The stored license key is filled into a masked field; on close getPassword's
				// characters are turned back into a String for saving.
				JPasswordField license_key = new JPasswordField(""); license_key.setText(prop.getString("license_key"));

				addComponentToJFrame(general_panel,new JLabel(lang_strings.getStringById("license_key")),0,counter,1,1,
						GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter++;
				addComponentToJFrame(general_panel,license_key,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter++;

				// Create panel for trade configuration
				JPanel trade_panel = new JPanel();
				trade_panel.setLayout(new GridBagLayout());
				tabs.addTab(lang_strings.getStringById("trade_conf"),trade_panel);

				JTextField contracts_amount = new JTextField(); contracts_amount.setText(prop.getString("contracts_multiplier"));counter = 0;
				addComponentToJFrame(trade_panel,new JLabel(lang_strings.getStringById("nr_contracts")),0,counter,1,1,
						GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter += 1;

				addComponentToJFrame(trade_panel,contracts_amount,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter += 1;


				// Create panel for comfort features
				JPanel features_panel = new JPanel();
				features_panel.setLayout(new GridBagLayout());
				tabs.addTab(lang_strings.getStringById("comf_features"),features_panel);

				JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));counter = 0;
				send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
				addComponentToJFrame(features_panel,send_telegram_notification,0,counter,1,1,
						GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
						10,10); counter += 1;


				JTextField telegram_chat_id = new JTextField(); telegram_chat_id.setText(prop.getString("telegram_chat_id"));
				// The chat id field starts enabled only when notifications were enabled in the
				// stored settings, and the checkbox listener below keeps the two in step.
				telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
				addComponentToJFrame(features_panel, new JLabel("Telegram Chat ID"),0,counter,1,1,
						GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,0,5),
						10,10); counter += 1;

				addComponentToJFrame(features_panel,telegram_chat_id,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(0,5,5,5),
						10,10); counter += 1;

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

				JButton test_telegram_button = new JButton("Test Telegram");
				addComponentToJFrame(features_panel,test_telegram_button,0,counter,1,1,
						GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
						10,10); counter += 1;

				test_telegram_button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Sends a fixed greeting to whatever chat id is currently typed in the
						// field, whether or not it was saved, and whether or not the field is
						// enabled.
						TelegramNotifier th = new TelegramNotifier();
						StringBuilder sb = new StringBuilder();
						sb.append("Hello Telegram Chat");
						th.sendMessageToUserID(telegram_chat_id.getText(), sb.toString(), logger);
					}
				});

				// Create the save and close button
				JButton save_button = new JButton(lang_strings.getStringById("save_and_close"));
				save_button.setBackground(button_color);

				// Füge einen ActionListener zum Button hinzu, um das Fenster zu schließen
				save_button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						logger.info("save and close settings");
						// Sends WINDOW_CLOSING instead of hiding the frame directly, so the saving
						// listener above runs. The settings frame is disposed on close, while the
						// main frame exits the JVM.
						meinFrame.dispatchEvent(new WindowEvent(meinFrame, WindowEvent.WINDOW_CLOSING));
					}
				});

				addComponentToJFrame(settings_panel, save_button, 0,1,1,1,GridBagConstraints.NONE, 0.0, 1.0, GridBagConstraints.NORTH,new Insets(0,0,0,0),0,0);

				// The window listener is attached after the frame is shown; that is enough because
				// it only has to be present when the frame starts closing.
				meinFrame.setVisible(true);

				// Runs for both the save button and the frame's own close control, so closing the
				// settings window in any way saves the fields.
				meinFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// write Changes to prop
						prop.setProperty("account_id",account_id.getText());
						prop.setProperty("port",port.getText());
						prop.setProperty("client_id",client_id.getText());
						prop.setProperty("accept_legal_disclaimer",accept_legal_disclaimer.isSelected());
						prop.setProperty("contracts_multiplier",contracts_amount.getText());
						prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
						prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
						prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

						// Exactly one scheduling value is written: "daily" when that button is
						// selected, otherwise "now".
						if (radio_daily.isSelected()) {
							prop.setProperty("scheduling_type", "daily");
						} else {
							prop.setProperty("scheduling_type", "now");
						}

						// write Changes to property file
						he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
						he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
						he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
						he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
						he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
						he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
						he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
						he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
						he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

						// activate Control Buttons again
						actStartBtn();
						actHelpBtn();
						actSettingsBtn();
					}
				});
			}
		});

		// Create the main Start Button
		start_b = new JButton("Start");
		// Unlike help and settings, Start can take keyboard focus.
		start_b.setFocusable(true);
		start_b.setBackground(button_color);
		addGB(start_b, 2,0,1,1,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
				10,10);
		start_b.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click lowers the shared latch by one; code awaiting the latch continues
				// once it reaches zero.
				latch.countDown();
			}
		});
		TimeCalc tc = new TimeCalc();


		// create a time label
		JLabel time = new JLabel();
		// The first text is set at once so the label is not empty during the Timer's first second.
		time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " +tc.getNowForUI() + "</body></html>");
		addGB(time, 3,0,1,1,
				GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),
				10,10);




		// The Swing Timer fires on the event dispatch thread every 1000 ms and re-reads the
		// localized prefix and the current time on each tick. The timer is never stopped, so it
		// runs until the JVM exits.
		new javax.swing.Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				time.setText("<html><body>"+ lang_strings.getStringById("current_time") + " " +  tc.getNowForUI() + "</body></html>");
			}
		}).start();

		// Create and set TrafficLight Panel
		tlPanel = new TrafficLightPanel(lang_strings);
		tlPanel.setBorder(new LineBorder(Color.black, 2, false));
		// Spans all four columns of row 1 beneath the button row; its weights of 0 keep it at its
		// preferred height.
		addGB(tlPanel, 0,1,4,1,
				GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,new Insets(20,10,5,10),
				1,1);

		// Create the JTextArea to display the log messages
		this.textArea = new JTextArea();
		textArea.setEditable(false);
		// Line wrap together with the horizontal scroll bar policy NEVER makes long log lines wrap
		// instead of scrolling sideways.
		textArea.setLineWrap(true);

		// Create the JScrollPane and add the JTextArea to it
		JScrollPane scrollPane = new JScrollPane(this.textArea);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		textArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// check if URL in Textarea is hit
				int x = evt.getX();
				int y = evt.getY();
				// Turns the click position into a character offset in the text, which is then
				// compared with each token's range.
				int caretOffset = textArea.viewToModel2D(new Point(x, y));
				String text = textArea.getText();
				// Splitting on single whitespace characters yields an empty token for each extra
				// whitespace in a run. indexOf then returns searchFrom for it, so empty tokens
				// leave the search position unchanged.
				String[] lines = text.split("\\s");
				int searchFrom = 0;
				for (String line : lines) {
					int startIndex = text.indexOf(line, searchFrom);
					searchFrom = startIndex + line.length();
					if (line.startsWith("https://") || line.startsWith("http://")) {
						int endIndex = startIndex + line.length();
						// Both ends are inclusive, so a click just after the last character of a
						// link still opens it. Failures are only printed, so a bad address does
						// not break the log area.
						if (caretOffset >= startIndex && caretOffset <= endIndex) {
							try {
								textArea.select(startIndex, endIndex);
								Desktop.getDesktop().browse(new URI(line));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});

		// Füge das JScrollPane-Element zum JFrame hinzu

		addGB(scrollPane, 0,2,4,1,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,new Insets(20,10,5,10),
				1,1);

		// Mache das Fenster sichtbar
		this.setVisible(true);
		// Lays out the components again after the frame is shown.
		this.validate();
		this.setAlwaysOnTop(false);
	}

	/**
	 * Disables settings and start but leaves help usable.
	 */
	public void deactButtons() {
		this.deactSettingsBtn();
		this.deactStartBtn();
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

	public JTextArea getTextArea() {
		return this.textArea;
	}

	public TrafficLightPanel getTLPanel() {
		return this.tlPanel;
	}

	/**
	 * Each call builds a fresh constraints object from the arguments and adds the component to
	 * this frame, so no constraint values carry over between calls.
	 */
	private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
		// Methode, welche eine Komponente zum Fenster hinzufügt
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

		this.add(component, gbc);
	}

	/**
	 * Same as addGB, except that the component goes into the given container; the settings dialog
	 * uses it for its panels and tabs.
	 */
	private void addComponentToJFrame(Container parent, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
		parent.add(component, gbc);
	}

	/**
	 * Writes the message to the logger and appends it to the window with a timestamp prefix from
	 * the helper, one message per line.
	 */
	public void printLogAndUI(String output) {
		this.logger.info(output);
		this.textArea.append(he.nowReadable() + ": " + output + "\n");
		// Moving the caret to the end of the document makes the scroll pane follow the newest
		// line.
		this.textArea.setCaretPosition(this.textArea.getDocument().getLength()); // scroll to end of textarea
	}
}
