/*
 * Builds the bot's main Swing window: a top row of help, settings and start buttons with a live
 * clock, a traffic light panel, and a scrolling log area whose http and https words open in the
 * browser when clicked. The start button counts down the shared CountDownLatch, releasing
 * whichever thread waits on it. The settings button opens a tabbed editor filled from the shared
 * PropertiesConfiguration and disables the main buttons while it is open. Closing that editor
 * writes every field back into the configuration, persists each key through Helpers to the
 * property file, and re-enables the buttons. Other code reaches the log area and traffic light
 * through the getters and can toggle buttons through the act and deact methods.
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

@SuppressWarnings("serial")
public class LogFrame1DTE extends JFrame {
    /**
     * In-memory configuration shared with the caller; the settings editor reads its initial values
     * from here and writes edited values back before they are saved to disk.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers helpers;
    /**
     * Path of the property file that helpers.updateProperty rewrites, one key per call, when the
     * settings window closes.
     */
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Counted down once per Start click; the window itself never waits on it.
     */
    CountDownLatch latch;
    /**
     * Lookup for localized UI strings by id, used for button labels, tab titles and the help HTML.
     */
    LanguageLoader pm;

    /**
     * Builds every component, starts the clock timer and shows the window before returning; the
     * logger is only used later by the settings handlers.
     */
    public LogFrame1DTE(
            String title, 
            Logger logger, 
            PropertiesConfiguration prop, 
            Helpers helpers, 
            CountDownLatch latch, 
            String propertyFilename, 
            String ipath, 
            LanguageLoader pm)
    {
        super(title);
        this.prop = prop;
        this.helpers = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.pm = pm;

        setSize(1000, 1100);
        // Closing the main window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // Resolved through the class's resource lookup, so a path without a leading slash is taken
        // relative to this class's package.
        URL iconURL = getClass().getResource(ipath);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());
        setLayout(new GridBagLayout());
        // Kept on top only while the window is first shown; released again once it is visible and
        // validated.
        setAlwaysOnTop(true);

        help_b = new JButton(pm.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Top row of the frame grid: help in column 0, settings in 1, start in 2 and the clock in
        // 3.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                /*
                 * Show the help content as HTML
                 */
                JEditorPane helpPane = new JEditorPane("text/html", pm.getStringById("help_content").replace("---", "="));
                // Every activated link in the help text opens the same fixed address; the link's
                // own target is not read.
                helpPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only clicks count; hover enter and exit events also reach this listener
                        // and are ignored here.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                java.awt.Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                            } catch (IOException | URISyntaxException e1) {
                                // A browser or URI failure is rethrown unchecked out of the
                                // listener, on the event dispatch thread.
                                throw new RuntimeException(e1);
                            }
                        }
                    }
                });
                helpPane.setEditable(false);
                // A null parent centers the dialog on the screen instead of on this frame.
                JOptionPane.showMessageDialog(null, helpPane, "Trade Bot",JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(pm.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFrame customJFrame = new JFrame(pm.getStringById("gui_settings")); 
				customJFrame.setSize(700, 700); 
				customJFrame.setLocationRelativeTo(null); 
				customJFrame.setAlwaysOnTop(true);
				// Disposes only the settings window; the app keeps running because the main frame
				// is separate.
				customJFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				// Help, start and settings stay disabled while the editor is open, so a second
				// editor cannot be opened and Start cannot be pressed mid-edit; windowClosing
				// re-enables all three.
				deactStartBtn();
				deactHelpBtn();
				deactSettingsBtn();
				

		        // Create a tabbed pane
		        JTabbedPane tabbedPane = new JTabbedPane();
		        customJFrame.add(tabbedPane); 

		        // Create the panels for each tab
		        JPanel technicalPanel = new JPanel();
		        technicalPanel.setLayout(new GridBagLayout());
		        tabbedPane.addTab(pm.getStringById("technical"), technicalPanel);
		        JTextField account_id = new JTextField(prop.getString("account_id"), 15);
		        // In each tab the first row gets weightx 1 and the last row weighty 1, so spare
		        // space collects to the right and bottom and the fields stay packed at the top
		        // left.
		        addComponentToJFrame(technicalPanel, new JLabel(pm.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
		   			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(technicalPanel, account_id, 0, 1, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
		    			     new Insets(0, 5, 5, 5), 10, 10);
		        JTextField port = new JTextField(prop.getString("port"), 15);
		        addComponentToJFrame(technicalPanel, new JLabel(pm.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
		   			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(technicalPanel, port, 0, 3, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
		    			     new Insets(0, 5, 5, 5), 10, 10);
		        JTextField client_id = new JTextField(prop.getString("client_id"), 15);
		        addComponentToJFrame(technicalPanel, new JLabel(pm.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
		      			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(technicalPanel, client_id, 0, 5, 1, 1, GridBagConstraints.NONE, 0, 1, GridBagConstraints.FIRST_LINE_START,
		    			     new Insets(0, 5, 5, 5), 10, 10);

		        JPanel schedulingPanel = new JPanel(); 
		        schedulingPanel.setLayout(new GridBagLayout());
		        tabbedPane.addTab(pm.getStringById("scheduling"), schedulingPanel);
		        JRadioButton radio_one = new JRadioButton(pm.getStringById("exec_one"));
		        JRadioButton radio_all = new JRadioButton(pm.getStringById("exec_all"));
		        JRadioButton radio_now = new JRadioButton(pm.getStringById("exec_now"));
		        ButtonGroup bg_sche = new ButtonGroup();
		        bg_sche.add(radio_one);
		        bg_sche.add(radio_all);
		        bg_sche.add(radio_now);
		        // Stored "all" selects radio_all, "one" selects radio_one, and any other value
		        // selects radio_now, so exactly one button starts selected.
		        if (prop.getString("scheduling_type").equals("all")) {
		        	radio_one.setSelected(false);
		        	radio_all.setSelected(true);
		        	radio_now.setSelected(false);
		        } else if (prop.getString("scheduling_type").equals("one")) {
		        	radio_one.setSelected(true);
		        	radio_all.setSelected(false);
		        	radio_now.setSelected(false);
		        } else {
		        	radio_one.setSelected(false);
		        	radio_all.setSelected(false);
		        	radio_now.setSelected(true);
		        }
		        addComponentToJFrame(schedulingPanel, radio_one, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
		     			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(schedulingPanel, radio_all, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
	     			     new Insets(0, 5, 0, 5), 10, 10);
		        addComponentToJFrame(schedulingPanel, radio_now, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START,
	     			     new Insets(0, 5, 5, 5), 10, 10);

		        JPanel generalPanel = new JPanel();
		        generalPanel.setLayout(new GridBagLayout());
		        tabbedPane.addTab(pm.getStringById("general"), generalPanel);
		        JCheckBox accept_legal_disclaimer = new JCheckBox(pm.getStringById("acc_disc"));
		        accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
		        addComponentToJFrame(generalPanel, new JLabel(pm.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
		  			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(generalPanel, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
		    			     new Insets(0, 5, 5, 5), 10, 10);
		        // Masked input; its char array is turned back into a String when the window
		        // closes.
		        JPasswordField license_key = new JPasswordField("", 25);
		        license_key.setText(prop.getString("license_key"));
		        addComponentToJFrame(generalPanel, new JLabel(pm.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
		      			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(generalPanel, license_key, 0, 4, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
     			     new Insets(0, 5, 5, 5), 10, 10);
		        JTextField contracts_amount = new JTextField("", 15);
		        contracts_amount.setText(prop.getString("contracts_multiplier"));
		        addComponentToJFrame(generalPanel, new JLabel(pm.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
		     			     new Insets(5, 5, 0, 5), 10, 10);
		        addComponentToJFrame(generalPanel, contracts_amount, 0, 6, 1, 1, GridBagConstraints.NONE, 0, 1, GridBagConstraints.FIRST_LINE_START,
		    			     new Insets(0, 5, 5, 5), 10, 10);
		        
		        JPanel featuresPanel = new JPanel();
		        featuresPanel.setLayout(new GridBagLayout());
		        tabbedPane.addTab(pm.getStringById("comf_features"), featuresPanel);
		        JCheckBox send_telegram_notification = new JCheckBox(pm.getStringById("telegram_notifications"));
		        send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
		        addComponentToJFrame(featuresPanel, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
		     			     new Insets(5, 5, 5, 5), 10, 10);
	            JTextField telegram_chat_id = new JTextField("", 15);
	            telegram_chat_id.setText(prop.getString("telegram_chat_id"));
	        	// Field's starting enabled state follows the stored flag; the checkbox listener
	        	// below keeps it in step afterwards.
	        	telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
	        	addComponentToJFrame(featuresPanel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
	        			     new Insets(5, 5, 0, 5), 10, 10);
	        	addComponentToJFrame(featuresPanel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
	    			     new Insets(0, 5, 5, 5), 10, 10);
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
	            addComponentToJFrame(featuresPanel, testTelegramButton, 0, 3, 1, 1, GridBagConstraints.NONE, 0, 1, GridBagConstraints.FIRST_LINE_START,
	        			     new Insets(5, 5, 5, 5), 10, 10);
	            testTelegramButton.addActionListener(new ActionListener() {
	            	@Override
	            	public void actionPerformed(ActionEvent e) {
	            		TelegramNotifier tg = new TelegramNotifier();
	            		// Sends a fixed greeting to whatever the chat id field holds, even while
	            		// the field is disabled, and does not save the id.
	            		tg.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat".toString(), logger);
	            	}
	            });
	            
	            // Show the settings window
		        customJFrame.setVisible(true);
		        // windowClosing fires when the user closes the editor through its window
		        // decoration, before the frame is disposed, so all field values are still readable
		        // here.
		        customJFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// The in-memory configuration is updated first so the running program sees
						// the new values at once, and the file writes below read back from it.
						prop.setProperty("account_id", account_id.getText());
						prop.setProperty("port", port.getText());
						prop.setProperty("client_id", client_id.getText());
						prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
						prop.setProperty("contracts_multiplier", contracts_amount.getText());
						prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
						prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
						prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
						// Reverse of the mapping used when the editor opened: radio_now or no
						// selection saves "now", so an unknown stored value becomes "now" after
						// one open and close.
						if (radio_all.isSelected()) {
							prop.setProperty("scheduling_type", "all");
						} else if (radio_one.isSelected()) {
							prop.setProperty("scheduling_type", "one");
						} else {
							prop.setProperty("scheduling_type", "now");
						}
						// Nine separate updateProperty calls, one per edited key; booleans are
						// written as "true" or "false" through Boolean.toString.
						helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
						helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
						helpers.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
						helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
						helpers.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
						helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
						helpers.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
						helpers.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
						helpers.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
						// Restores the three buttons disabled when the editor opened, including
						// Start even if deactButtons had turned it off earlier.
						actStartBtn();
						actHelpBtn();
						actSettingsBtn();
					}
				});
			}
		});

        start_b = new JButton("Start");
        // Unlike help and settings, Start can take keyboard focus.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Each click lowers the latch count by one; once it reaches zero, waiting threads
        		// proceed and further clicks change nothing.
        		latch.countDown();
        	}
        });
        
        JLabel timeLabel = new JLabel();
        TimeCalc timeCalc = new TimeCalc();
        // Text is set once here so the label is not blank during the first second before the timer
        // fires.
        timeLabel.setText("<html><body>"+pm.getStringById("current_time")+" " + timeCalc.getNowForUI() + "</body></html>");
        addGB(timeLabel, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // Create a Swing timer that updates the timeLabel every second
        Timer timer = new Timer(1000, new ActionListener() {
            // Swing timers fire on the event dispatch thread, so the label can be updated
            // directly; the localized prefix is fetched again on every tick.
            public void actionPerformed(ActionEvent e) {
                // Update the label text with the current time
                timeLabel.setText("<html><body>"+pm.getStringById("current_time")+" " + timeCalc.getNowForUI() + "</body></html>");
                timeLabel.repaint();
            }
        });
        timer.start();
        
        // Traffic light
        tlPanel = new TrafficLightPanel(pm);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Second row: the traffic light spans all four columns but has zero weight, so it keeps
        // its preferred height.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets (20, 10, 5, 10), 1, 1);

        

        // Text area
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // With ALWAYS_UPDATE the caret follows document changes even when text is appended from
        // threads other than the event dispatch thread, which keeps the view scrolled to the
        // newest line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE); // Enable autoscroll
        JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Converts the click point to a character offset in the text, which is compared
                // against each word's span below.
                int offset = textArea.viewToModel2D(new Point(e.getX(), e.getY()));
                String text = textArea.getText();
                // Splitting on a single whitespace character turns runs of spaces or newlines into
                // empty words; indexOf of an empty word returns searchFrom, so those entries leave
                // the position unchanged.
                String[] words = text.split("\\s"); // Split text into words by whitespace
                int searchFrom = 0;
                for (String word : words) {
                    // Searching from the end of the previous word makes a repeated word resolve to
                    // its current occurrence: in "ab ab" the second "ab" is found at 3, not 0.
                    int startIndex = text.indexOf(word, searchFrom);
                    int endIndex = startIndex + word.length();
                    searchFrom = endIndex;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // Check if the word is at the clicked position
                        // The end bound is inclusive, so a click just after the last character of
                        // a link still counts. For a word at 10 with length 20, offsets 10 to 30
                        // match.
                        if (offset >= startIndex && offset <= endIndex) {
                            try {
                                // Select the word at the clicked position
                                textArea.select(startIndex, endIndex);
                                // Open the corresponding web link in a browser
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Third row: the log pane is the only component with weight on both axes, so it takes all
        // extra space when the window is resized.
        addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);
        
        setVisible(true);
        validate();
        // Ends the always-on-top set at the start, letting other windows cover this one again.
        setAlwaysOnTop(false);
    }

    /**
     * Disables settings and start but leaves help usable.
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

    public void actStartBtn() {
        start_b.setEnabled(true);
    }

    /**
     * Exposes the log area so callers can append or read its text.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Exposes the traffic light panel so callers can change its state.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    /**
     * Places a component on this frame's own GridBagLayout with a fresh constraints object per
     * call, so settings from one call never leak into the next.
     */
    private void addGB(Component component,
                                int gridx, int gridy,
                                int gridwidth, int gridheight,
                                int fill,
                                double weightx, double weighty,
                                int anchor,
                                Insets insets,
                                int ipadx, int ipady) {

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = gridx;
        gridBagConstraints.gridy = gridy;
        gridBagConstraints.gridwidth = gridwidth;
        gridBagConstraints.gridheight = gridheight;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = ipadx;
        gridBagConstraints.ipady = ipady;

        add(component, gridBagConstraints);
    }
    
    /**
     * Same constraint building as addGB, but adds to the given panel instead of the frame; used
     * for the settings tabs.
     */
    private void addComponentToJFrame(JPanel panel, Component component, 
			int gridx, int gridy, 
			int gridwidth, int gridheight, 
			int fill, 
			double weightx, double weighty, 
			int anchor, 
			Insets insets, 
			int ipadx, int ipady) {
		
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
}
