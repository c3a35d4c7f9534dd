/*
 * Builds the bot's main Swing window: a top row with help, settings and start buttons plus a clock
 * label, a traffic-light panel below it, and a read-only log area that takes up the remaining
 * space. The constructor lays everything out on a GridBagLayout, wires the listeners and shows the
 * frame. Other code then reaches the log area and traffic light through the getters, writes lines
 * through printLogAndUI and enables or disables buttons through the act/deact methods. The
 * settings window edits the shared PropertiesConfiguration and, when closed, writes each edited
 * key back to the property file. Pressing Start counts down the latch supplied by the caller.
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

/*
 * This class creates a window that can be used to have an easy to read UI by viewing this window.
 */

public class LogFrameRMEIC extends JFrame
{
	/**
	 * Shared configuration: the settings window fills its fields from it on open and writes edits
	 * back into it on close.
	 */
	PropertiesConfiguration prop;
	JTextArea textArea;
	TrafficLightPanel tlPanel;
	Helpers he;
	/**
	 * Path of the property file that each setting is written to, one key at a time, when the
	 * settings window closes.
	 */
	String propertyFilename;
	JButton settings_b;
	JButton start_b;
	JButton help_b;
	Logger logger;
	/**
	 * Shared with the caller; the Start button is the only code here that counts it down.
	 */
	CountDownLatch latch;
	LanguageLoader lang_strings;

	
	/**
	 * Frame layout grid: row 0 holds help, settings, start and the clock in columns 0 to 3; row 2
	 * holds the traffic light and row 3 the log, each spanning all four columns. Row 1 is left
	 * empty.
	 */
	public LogFrameRMEIC(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconRes, LanguageLoader lang_strings) {
		super(title);
		this.prop = prop;
		this.logger = logger;
		this.he = he;
		this.propertyFilename = propertyFilename;
		this.latch = latch;
		this.lang_strings = lang_strings;
		
		// Set size of window
		this.setSize(700, 1100);

		// Specify an action for the close button
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Center frame on the screen
		this.setLocationRelativeTo(null);
		
		// iconRes is resolved on the classpath relative to this class; the result feeds straight
		// into ImageIcon and setIconImage.
		URL iconURL = this.getClass().getResource(iconRes);
        ImageIcon icon = new ImageIcon(iconURL);
        this.setIconImage(icon.getImage());
		
		setLayout(new GridBagLayout());
		
		// The frame is kept on top only while it is built and first shown; the last constructor
		// line switches this off so other windows can cover it again.
		this.setAlwaysOnTop(true);		

		// The help and settings labels come from the language loader, while the Start label and
		// the scheduling radio-button labels are fixed English text.
		help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
		help_b.setFocusable(false);
		addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
		help_b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String msgText = lang_strings.getStringById("help_content");
				msgText = msgText.replace("---", "="); // "---" in the help text stands for "="
				// The help text is shown as HTML in a non-editable editor pane, so its links can
				// fire hyperlink events.
				JEditorPane ep = new JEditorPane("text/html", msgText);
				   ep.addHyperlinkListener(new HyperlinkListener()
				   {
				       @Override
				       public void hyperlinkUpdate(HyperlinkEvent hle)
				       {
				           // Only ACTIVATED (click) events are handled; hover enter/exit events
				           // are ignored. Whichever link is clicked, the same fixed address is
				           // opened, and a browse or URI failure is rethrown unchecked.
				           if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()))
				           {
				              try { Desktop.getDesktop().browse(new URI("https://www.vendor.example/")); }
				              catch (IOException| URISyntaxException ex) { throw new RuntimeException(ex); }
				           }
				       }    
				   });
				   ep.setEditable(false);
				    
				   // A null parent centres the dialog on the screen rather than on this frame.
				   JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		
		settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
		settings_b.setFocusable(false);
		addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
		settings_b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new settings frame is built on every click; DISPOSE_ON_CLOSE releases only
				// this window, unlike the main frame, which exits the application.
				JFrame sett_frame = new JFrame(lang_strings.getStringById("gui_settings")); 
			    sett_frame.setSize(700, 700); 
			    sett_frame.setLocationRelativeTo(null);
			    sett_frame.setAlwaysOnTop(true);
			    sett_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			    
			    	// All three main buttons stay disabled while this window is open, so a second
			    	// settings window cannot be opened and Start cannot fire. The window listener
			    	// re-enables them on close.
			    	deactStartBtn();
		    		deactHelpBtn();
					deactSettingsBtn();
			    
			    
				JTabbedPane tabbedPane = new JTabbedPane();
				sett_frame.add(tabbedPane);
			           
			    JPanel technical_panel = new JPanel();
			    technical_panel.setLayout(new GridBagLayout());
			    tabbedPane.addTab(lang_strings.getStringById("technical"), technical_panel);
	           
			    JTextField accId_box = new JTextField(prop.getString("account_id"));
			    addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
			    addComponentToJFrame(technical_panel, accId_box, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
			    
			    JTextField port_box = new JTextField(prop.getString("port"));
			    addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
			    addComponentToJFrame(technical_panel, port_box, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
	           
			    JTextField clientId_box = new JTextField(prop.getString("client_id"));
			    addComponentToJFrame(technical_panel, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
			    // weighty 1 on the last row takes up the extra vertical space, which keeps the
			    // rows above packed at the top of the tab.
			    addComponentToJFrame(technical_panel, clientId_box, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
			    
			    JPanel scheduling_panel = new JPanel();
			    scheduling_panel.setLayout(new GridBagLayout());
			    tabbedPane.addTab(lang_strings.getStringById("scheduling"), scheduling_panel);
			    
			    // The ButtonGroup lets at most one of the two options be selected.
			    JRadioButton scheduleRB = new JRadioButton("Start per schedule");
			    JRadioButton nowRB = new JRadioButton("Start now");
			    ButtonGroup start_typeBG = new ButtonGroup();
			    start_typeBG.add(scheduleRB);
			    start_typeBG.add(nowRB);
			    
			    // If scheduling_type is neither "schedule" nor "now", neither button is selected.
			    // In that case neither branch in the close handler runs either, so the stored
			    // value stays unchanged.
			    if(prop.getString("scheduling_type").equals("schedule")) {
			    	scheduleRB.setSelected(true);
			    	nowRB.setSelected(false);
			    }
			    else if(prop.getString("scheduling_type").equals("now")) {
			    	scheduleRB.setSelected(false);
			    	nowRB.setSelected(true);
			    }
			    
			    addComponentToJFrame(scheduling_panel, scheduleRB, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5), 10, 10);
			    addComponentToJFrame(scheduling_panel, nowRB, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
	           
			    JPanel general_panel = new JPanel();
			    general_panel.setLayout(new GridBagLayout());
			    tabbedPane.addTab(lang_strings.getStringById("general"), general_panel);
	           
			    JCheckBox leg_discl_box = new JCheckBox(lang_strings.getStringById("acc_disc"));
			    leg_discl_box.setSelected(prop.getBoolean("accept_legal_disclaimer"));
			    addComponentToJFrame(general_panel, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
			    addComponentToJFrame(general_panel, leg_discl_box, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

	           // The password field masks the key on screen; on close its char array is turned
	           // back into a String before being stored.
	           JPasswordField licKey_box = new JPasswordField("");  
	           licKey_box.setText(prop.getString("license_key"));   
	           addComponentToJFrame(general_panel, new JLabel(lang_strings.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
	           addComponentToJFrame(general_panel, licKey_box, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
	           
	           JTextField cont_mult_box = new JTextField();
	           cont_mult_box.setText(prop.getString("contracts_multiplier"));
	           addComponentToJFrame(general_panel, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
	           addComponentToJFrame(general_panel, cont_mult_box, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
	           
	           JPanel comfort_panel = new JPanel();
	           comfort_panel.setLayout(new GridBagLayout());
			   tabbedPane.addTab(lang_strings.getStringById("comf_features"), comfort_panel);

			   JCheckBox sendTNotif_box = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
			   sendTNotif_box.setSelected(prop.getBoolean("send_telegram_notification"));
			   addComponentToJFrame(comfort_panel, sendTNotif_box, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
			   
			   JTextField tChatID_box = new JTextField();
			   tChatID_box.setText(prop.getString("telegram_chat_id"));
			   // The chat ID field is enabled only while Telegram notifications are on; the
			   // checkbox listener below keeps this in step as the box is toggled.
			   if(prop.getBoolean("send_telegram_notification")) tChatID_box.setEnabled(true);
			   else tChatID_box.setEnabled(false);
			   addComponentToJFrame(comfort_panel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
		       addComponentToJFrame(comfort_panel, tChatID_box, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);
			   
			   sendTNotif_box.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if(sendTNotif_box.isSelected()) {
						  tChatID_box.setEnabled(true);
						}
						else {
						  tChatID_box.setEnabled(false);
						}
					} 
				});
			   
			   JButton btestTele = new JButton("Test Telegram");
			   addComponentToJFrame(comfort_panel, btestTele, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
			   btestTele.addActionListener(new ActionListener()
			   {
					public void actionPerformed(ActionEvent e)
					{
						// Sends a test message to whatever chat ID is typed in right now, before
						// anything is saved. The button works even when the field is disabled.
						TelegramNotifier th = new TelegramNotifier();
						th.sendMessageToUserID(tChatID_box.getText(), "Hello Telegram Chat", logger);
					} 
			   });
			   	
	           // The window is shown before its closing listener is added. This still works
	           // because windowClosing can only fire after the user closes the window, which
	           // happens later on the event thread.
	           sett_frame.setVisible(true);
	           
	           sett_frame.addWindowListener(new WindowAdapter()
	           {
	        	   public void windowClosing(WindowEvent e)
	        	   {
	        		   // Edits are first copied into the in-memory configuration so the rest of
	        		   // the program sees them at once; the updateProperty calls below then write
	        		   // the same values to the file.
	        		   prop.setProperty("account_id", accId_box.getText());
	        		   prop.setProperty("port", port_box.getText());
	        		   prop.setProperty("client_id", clientId_box.getText());
	        		   prop.setProperty("accept_legal_disclaimer", leg_discl_box.isSelected());
	        		   prop.setProperty("contracts_multiplier", cont_mult_box.getText());
	        		   prop.setProperty("license_key", String.valueOf(licKey_box.getPassword()));
	        		   prop.setProperty("send_telegram_notification", sendTNotif_box.isSelected());
	        		   prop.setProperty("telegram_chat_id", tChatID_box.getText());
	        		   
	        		   if(scheduleRB.isSelected()) {
	        			   prop.setProperty("scheduling_type", "schedule");
	        		   }
	        		   else if(nowRB.isSelected()) {
		        		   prop.setProperty("scheduling_type", "now");
		        	   }
	        		   
	        		   he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
	        		   he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
	        		   he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
	        		   // Boolean settings are read back as booleans and turned into "true"/"false"
	        		   // text for the file.
	        		   he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
	        		   he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
	        		   he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
	        		   he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
	        		   he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
	        		   he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
	        		   
	    				 // Undoes the disabling done when the window opened. Closing the window is
	    				 // the only path that re-enables the buttons.
	    				 actStartBtn();
	    		   		 actHelpBtn();
	    				 actSettingsBtn();
	        	   }
	           });	
			}
		});

		start_b = new JButton("Start");
		// Unlike help and settings, Start stays focusable and has a green background.
		start_b.setFocusable(true);
		start_b.setBackground(Color.GREEN);
		addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);		
		start_b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each press decrements the latch; once it reaches zero, waiting threads are
				// released and later presses have no further effect.
				latch.countDown();
			}
		});
		
		TimeCalc tc = new TimeCalc();
		
		JLabel time = new JLabel();
		// The label is set once here so the clock shows a time before the first timer tick.
		time.setText("<html><body>"+lang_strings.getStringById("current_time")+" "+tc.getNowForUI()+"</body></html>");
		addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
	
		// The Swing timer fires every 1000 ms on the event thread and rebuilds the label text, so
		// the clock updates about once a second. It is never stopped and runs for the life of the
		// frame.
		new Timer(1000, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	time.setText("<html><body>"+lang_strings.getStringById("current_time")+" "+tc.getNowForUI()+"</body></html>");
		    	time.repaint();
		    }
		}).start();
		
		// Traffic Light
		tlPanel = new TrafficLightPanel(lang_strings);
		tlPanel.setBorder(new LineBorder (Color.black, 2, false));
		// Spans all four columns of row 2 with zero weight, so it keeps its preferred height and
		// the log area below absorbs any resizing.
		addGB(tlPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);
		
		textArea = new JTextArea();
		textArea.setEditable(false);
		DefaultCaret caret = (DefaultCaret) textArea.getCaret();
		// ALWAYS_UPDATE moves the caret to each appended line, even when text is added from a
		// thread other than the event thread, so the scroll pane follows the newest log output.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JScrollPane scrollPane = new JScrollPane(textArea);

		textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int mouseX = e.getX();
                int mouseY = e.getY();
                // Converts the click point into a character offset in the text, which is then
                // matched against the start and end offsets of each word.
                int textPos = textArea.viewToModel2D(new Point(mouseX, mouseY));
                String text = textArea.getText();
                // Splitting on a single whitespace character keeps offsets aligned: each separator
                // adds exactly one, and runs of whitespace yield empty words that still advance by
                // one. Example: for words "ok" and a 10-character URL, the URL starts at 3 and the
                // match range is 3 to 13.
                String[] words = text.split("\\s");
                int offset = 0;
                for (String word : words) {
                    int wordStart = offset;
                    offset += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int startIndex = wordStart;
                        int endIndex = startIndex + word.length();
                        // The range is inclusive at both ends, so a click just after the last
                        // character of a URL also counts as a hit.
                        if (textPos >= startIndex && textPos <= endIndex) {
                            try {
                            	// The matched URL is highlighted before the browser opens it. A
                            	// malformed URI or a browse failure is printed to stderr and the
                            	// loop continues.
                            	textArea.select(startIndex, endIndex);
                                // Open the URL in the default web browser
                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
		
		// Weights of 1 in both directions make the log area take all the extra space when the
		// frame is resized.
		addGB(scrollPane, 0, 3, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20,10,5,10), 1, 1);

		setVisible(true);
		validate();
		
		// Switches off the always-on-top flag set at the start of the constructor, now that the
		// frame has been shown.
		this.setAlwaysOnTop(false);
	}
	
	/**
	 * Disables settings and Start but leaves the help button enabled.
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
	
	public JTextArea getTextArea()
	{
		return textArea;
	}
	
	public TrafficLightPanel getTLPanel()
	{
		return tlPanel;
	}
	
	/**
	 * Builds one GridBagConstraints from the parameters and adds the component to the frame
	 * itself. A fresh constraints object is made on every call, so no settings carry over between
	 * components.
	 */
	private void addGB(Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
	    add(component, gbc);
	}
	
	/**
	 * Same constraint setup as addGB, but adds the component to the given panel instead; the
	 * settings tabs use it.
	 */
	private void addComponentToJFrame(JPanel pan, Component component, int x, int y, int width, int height, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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
	    pan.add(component, gbc);
	}
	
	/**
	 * Each message goes both to the logger at INFO level and to the on-screen log, prefixed with
	 * the helper's readable current time and ended with a newline so every call starts its own
	 * line.
	 */
	public void printLogAndUI(String msg) {
		logger.info(msg);
		textArea.append(he.nowReadable()+": "+msg+"\n");
	}
}
