/*
 * Builds and shows the bot's main window: a top row with help, settings and start buttons and a
 * clock refreshed every second, a bordered traffic-light panel, and a read-only log area that
 * opens web addresses when they are clicked. The constructor does all the wiring and makes the
 * frame visible; callers then reach the log area and the traffic-light panel through the getters.
 * The settings window is filled from the shared configuration object, and when it closes it writes
 * the widget values back into that object and has the helper persist each key to the properties
 * file. The start button counts down the shared latch, and the enable/disable methods let outside
 * code lock the buttons.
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
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameJamesBomb extends JFrame {
    /**
     * Shared configuration, read to fill the settings widgets and overwritten in memory when the
     * settings window closes, before each key is persisted.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    /**
     * Kept as fields so the act/deact methods can toggle them after construction, both from the
     * settings flow and from outside callers.
     */
    JButton settings_b, start_b, help_b;
    /**
     * Counted down once per press of Start; the frame never awaits it itself.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;

    public LogFrameJamesBomb(String title, final Logger logger, PropertiesConfiguration the_prop, Helpers the_he, CountDownLatch  latch_x, String propertyFilename, String iconPath, LanguageLoader lang_strings) {
        super(title);



        this.prop = the_prop;
        this.he = the_he;
        this.propertyFilename = propertyFilename;
        this.latch = latch_x;
        this.lang_strings = lang_strings;


        // Closing this frame ends the whole application, unlike the settings window, which is only
        // disposed.
        setSize(800, 1100);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        URL iconUrl = this.getClass().getResource(iconPath);
        setIconImage(new ImageIcon(iconUrl).getImage());

        setLayout(new GridBagLayout());

        // On top only while the frame is being built; it is switched off again once the frame is
        // shown.
        setAlwaysOnTop(true);
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Row 0 holds four cells: help at column 0, settings at 1, start at 2 and the clock at 3.
        addGB(help_b, 0, 0, 1,1, GridBagConstraints.NONE, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );

        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Creating a JEditorPane with HTML content
                String htmlText = lang_strings.getStringById("help_content").replace("---","=");
                JEditorPane editorPane = new JEditorPane("text/html", htmlText);


                // Allow for clickable hyperlinks
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only activation (a click) reacts; hover enter and exit events are
                        // ignored. Any activated link opens the same fixed address in the system
                        // browser, whatever link was clicked.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/info"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failed browser launch or bad URI escapes as an unchecked
                                // exception from the listener.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });


                editorPane.setEditable(false);



                // Showing the JEditorPane in a dialog
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);

            }
        });
        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1,1, GridBagConstraints.NONE, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // A new settings window is built on every press, so each opening shows the current
                // values from the configuration.
                JFrame settings_frame = new JFrame(lang_strings.getStringById("gui_settings"));
                // Closing the settings window fires windowClosing and then disposes it.
                settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settings_frame.setSize(700,700);
                settings_frame.setLocationRelativeTo(null);
                settings_frame.setAlwaysOnTop(true);

                // All three main buttons stay disabled while the settings window is open; closing
                // it re-enables them.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settings_frame.add(tabbedPane);
                // create a JPanel for each tab
                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), panel1);

                //Tab_technical
                JTextField account_id = new JTextField(prop.getString("account_id"));
                JLabel account_id_l = new JLabel(lang_strings.getStringById("acc_id") );

                addComponentToJFrame(panel1, account_id_l, 0,0, 1,1, GridBagConstraints.BOTH, 1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel1, account_id, 0,1, 1,1, GridBagConstraints.HORIZONTAL, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                JTextField port = new JTextField(prop.getString("port"));
                JLabel port_l = new JLabel(lang_strings.getStringById("port") );
                addComponentToJFrame(panel1, port_l, 0,2, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel1, port, 0,3, 1,1, GridBagConstraints.HORIZONTAL, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                JTextField client_id = new JTextField(prop.getString("client_id"));
                JLabel client_id_l = new JLabel(lang_strings.getStringById("client_id") );
                addComponentToJFrame(panel1, client_id_l, 0,4, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                // Weighty 1 on the last row of the tab takes all spare height, which keeps the
                // earlier rows packed at the top.
                addComponentToJFrame(panel1, client_id, 0,5, 1,1, GridBagConstraints.HORIZONTAL, 0,1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );




                // create a JPanel for each tab
                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());

                ButtonGroup radio_group;
                JRadioButton radio_btn, radio_daily;

                tabbedPane.addTab(lang_strings.getStringById("scheduling"), panel2);

                radio_btn = new JRadioButton(lang_strings.getStringById("exec_today_jb"));
                radio_daily = new JRadioButton(lang_strings.getStringById("exec_daily_jb"));
                radio_group = new ButtonGroup();
                radio_group.add(radio_btn);
                radio_group.add(radio_daily);
                // Only the exact value daily selects the daily button; any other stored value
                // selects the one-time button.
                if(prop.getString("scheduling_type").equals("daily")){
                    radio_btn.setSelected(false);
                    radio_daily.setSelected(true);
                } else{
                    radio_btn.setSelected(true);
                    radio_daily.setSelected(false);
                }

                addComponentToJFrame(panel2, radio_btn, 0,0, 1,1, GridBagConstraints.BOTH, 1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                // Grid row 1 is left empty; the weighty of 1 here pushes both buttons to the top
                // of the tab.
                addComponentToJFrame(panel2, radio_daily, 0,2, 1,1, GridBagConstraints.HORIZONTAL, 0,1,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );



                // create a JPanel for each tab
                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), panel3);



                JCheckBox accept_leg_disclaim = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // Each check box starts from the stored boolean for its key.
                accept_leg_disclaim.setSelected(prop.getBoolean("accept_legal_disclaimer"));

                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("disc_text")), 0,0, 1,1, GridBagConstraints.BOTH, 1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel3, accept_leg_disclaim, 0,1, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                JCheckBox entry_condition = new JCheckBox(lang_strings.getStringById("check_entry_cond"));
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(panel3, entry_condition, 0,2, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );

                // The stored key is set into a masked field, so it is hidden on screen but still
                // editable.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("license_key")), 0,3, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel3, license_key, 0,4, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("nr_contracts")), 0,5, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel3, contracts_amount, 0,6, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );


                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(panel3, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0,7, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel3, buy_price_offset, 0,8, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                JCheckBox tp_o_rth = new JCheckBox(lang_strings.getStringById("tp_order_outside_rth"));
                tp_o_rth.setSelected(prop.getBoolean("tp_order_outside_rht"));
                addComponentToJFrame(panel3, tp_o_rth, 0,9, 1,1, GridBagConstraints.HORIZONTAL, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );

                JCheckBox sl_o_rth = new JCheckBox(lang_strings.getStringById("sl_order_outside_rth"));
                sl_o_rth.setSelected(prop.getBoolean("sl_order_outside_rht"));
                addComponentToJFrame(panel3, sl_o_rth, 0,10, 1,1, GridBagConstraints.HORIZONTAL, 0,1,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );

                // create a JPanel for each tab
                JPanel panel4 = new JPanel();
                panel4.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), panel4);


                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel4, send_telegram_notification, 0,0, 1,1, GridBagConstraints.BOTH, 1,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );


                final JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat id field starts enabled only when notifications are stored as on, and
                // then follows the check box below.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));


                addComponentToJFrame(panel4, new JLabel("Telegram Chat ID"), 0,1, 1,1, GridBagConstraints.BOTH, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,10 );
                addComponentToJFrame(panel4, telegram_chat_id, 0,2, 1,1, GridBagConstraints.HORIZONTAL, 0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10,10 );

                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Keeps the chat id field's enabled state matched to the check box on
                        // every click.
                        if(send_telegram_notification.isSelected()){
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });
                JButton add_tsl = new JButton("Test Telegram");
                addComponentToJFrame(panel4, add_tsl, 0,3, 1,1, GridBagConstraints.HORIZONTAL, 0,1,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );
                add_tsl.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        TelegramNotifier th = new TelegramNotifier();
                        // Sends a fixed test message to the id currently typed in the field, even
                        // if it has not been saved yet.
                        th.sendMessageToUserID(telegram_chat_id.getText(),"Hello Telegram Chat",logger);
                    }
                });


                // The closing listener below is attached after the window is shown; a close before
                // it is attached would skip the save.
                settings_frame.setVisible(true);

                settings_frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // Copies every widget into the shared configuration first, so the
                        // persistence calls below read the new values back from it.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer",accept_leg_disclaim.isSelected());
                        prop.setProperty("check_entry_condition",entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier",contracts_amount.getText());
                        // The masked field returns a char array, which is turned into a String
                        // before it is stored.
                        prop.setProperty("license_key",String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("tp_order_outside_rht", tp_o_rth.isSelected());
                        prop.setProperty("sl_order_outside_rht", sl_o_rth.isSelected());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        // Scheduling is saved as daily or one; the radio group ensures exactly one
                        // of the two is selected.
                        if(radio_daily.isSelected()){
                            prop.setProperty("scheduling_type", "daily");
                        }else{
                            prop.setProperty("scheduling_type", "one");
                        }



                        // Each key is handed to the helper together with the file name; booleans
                        // are written as their "true"/"false" text.
                        he.updateProperty(propertyFilename,"account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename,"port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename,"client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename,"accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename,"check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename,"contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename,"license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset",prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "tp_order_outside_rht", Boolean.toString(prop.getBoolean("tp_order_outside_rht")), logger);
                        he.updateProperty(propertyFilename, "sl_order_outside_rht", Boolean.toString(prop.getBoolean("sl_order_outside_rht")), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id",prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type",prop.getString("scheduling_type"), logger);
                        // Re-enables all three buttons whatever their state was before the window
                        // opened, including a Start button that outside code had disabled.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });

            }
        });

        start_b = new JButton( "Start");
        start_b.setFocusable(true);
        // Start is the only focusable button in the top row, so it can take the keyboard focus.
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1,1, GridBagConstraints.NONE, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each press lowers the latch by one; once it reaches zero, further presses have
                // no effect on it.
                latch.countDown();
            }
        });

        TimeCalc tc = new TimeCalc();

        JLabel time = new JLabel();

        // Wrapped in HTML so the localized label and the time render as one label text; the same
        // string is rebuilt on every timer tick.
        time.setText("<html><body>"+this.lang_strings.getStringById("current_time") + " " +  tc.getNowForUI() +   "</body></html>");


        addGB(time, 3, 0, 1,1, GridBagConstraints.BOTH, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10,10 );
        // A Swing timer fires on the event thread every 1000 ms, so updating the label here needs
        // no extra thread hand-off; nothing in this class stops it.
        Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Update the time label
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " +   tc.getNowForUI() +   "</body></html>");

                time.repaint(); // Repaint the label
            }
        });
        timer.start();


        tlPanel = new TrafficLightPanel(this.lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // The traffic-light panel spans all four columns of row 1 with zero weights, so it keeps
        // its preferred height.
        addGB(tlPanel,0,1,4,1,GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START,new Insets(20,10,5,10),1,1);


        // Create a JTextArea for displaying information
        textArea = new JTextArea();
        textArea.setEditable(false);  // Set the text area as non-editable
        // Wrapping plus the disabled horizontal bar below means long log lines wrap instead of
        // scrolling sideways.
        textArea.setLineWrap(true);  // Enable line wrapping

        // Create a JScrollPane and add the JTextArea to it

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);  // Disable horizontal scrolling
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        // Keep the log scrolled to the bottom while the view is near the end or at the top
        bar.addAdjustmentListener(evt -> {
            // Snaps to the bottom when the view is within 50 pixels of the end or exactly at the
            // top. Example: with a maximum of 2000 and a pane 400 pixels high, any value above
            // 1550 snaps, as does 0; a value of 1000 stays put, so the user can read older lines.
            if(evt.getAdjustable().getValue()+50>evt.getAdjustable().getMaximum()-scrollPane.getHeight() ||evt.getAdjustable().getValue()==0 )
                evt.getAdjustable().setValue(evt.getAdjustable().getMaximum());
        });


        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();

                // Get the position of the click in the text document
                int offset = textArea.viewToModel2D(new Point(x, y));

                String text = textArea.getText();
                // Splitting on single whitespace characters yields an empty string for each extra
                // space or newline, which keeps the running offsets aligned with the text.
                String[] words = text.split("\\s"); // Split the text into words

                int nextPos = 0;
                for (String word : words) {
                    int wordPos = nextPos;
                    // Each word is followed by one separator character. Example: in "see x" the
                    // word "see" covers 0 to 3 and the next word starts at 4.
                    nextPos += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        // This word is a hyperlink
                        int wordStart = wordPos;
                        int wordEnd = wordStart + word.length();

                        // If the click was on this word, open the hyperlink in a browser
                        if (offset >= wordStart && offset <= wordEnd) {
                            try {
                                // The address is highlighted before the browser opens; any failure
                                // is only printed to standard error.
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

        // Only the log pane has non-zero weights, so it takes all extra width and height when the
        // frame is resized.
        addGB(scrollPane,0,2,4,1,GridBagConstraints.BOTH,1,1,GridBagConstraints.FIRST_LINE_START,new Insets(20,10,5,10),1,1);

        // Shown and laid out while still on top, then released, so the window first appears in
        // front and afterwards behaves like a normal window.
        setVisible(true);
        validate();
        setAlwaysOnTop(false);

    }

    /**
     * Disables settings and start but leaves help usable.
     */
    public void deactButtons(){
        deactSettingsBtn();
        deactStartBtn();
    }
    public void deactSettingsBtn(){
        this.settings_b.setEnabled(false);
    }
    public void deactHelpBtn(){
        this.help_b.setEnabled(false);
    }
    public void actHelpBtn(){
        this.help_b.setEnabled(true);
    }
    public void actSettingsBtn(){
        this.settings_b.setEnabled(true);
    }
    public void deactStartBtn(){
        this.start_b.setEnabled(false);
    }
    public void actStartBtn(){
        this.start_b.setEnabled(true);
    }
    /**
     * Returns the live text area, so other code can write log output straight into the window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }
    public TrafficLightPanel getTLPanel(){ return tlPanel;}




    /**
     * Places a component on the frame's own grid; the fields map one-to-one onto a fresh
     * constraints object, so calls never share constraints.
     */
    private void addGB(Component c, int x, int y, int width, int height, int fill, double weightx, double weighty,
                       int anchor, Insets insets, int ipadx, int ipady) {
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
        add(c, gbc);
    }

    /**
     * Same constraint mapping as addGB, but adds to the given panel instead of the frame; the
     * settings tabs use it.
     */
    private void addComponentToJFrame(JPanel panel, Component c, int x, int y, int width, int height, int fill, double weightx, double weighty,
                                      int anchor, Insets insets, int ipadx, int ipady) {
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
        panel.add(c, gbc);
    }

}
