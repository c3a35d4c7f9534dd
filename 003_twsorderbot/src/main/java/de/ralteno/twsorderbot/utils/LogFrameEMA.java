/*
 * Builds the bot's main window and its settings and help dialogs, and mirrors log messages into an
 * on-screen text area. The constructor lays out a top row of Help, Settings and Start buttons plus
 * a clock. Below them sit a traffic-light panel and a scrolling log. Start releases the shared
 * CountDownLatch so code blocked on it can proceed. Settings opens a tabbed frame that edits the
 * shared PropertiesConfiguration, then writes each key back to the property file on close. While
 * that frame is open, the main buttons stay disabled. printLogAndUI sends each message to both the
 * Logger and the text area.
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

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameEMA extends JFrame
{
    /**
     * Shared configuration object: the settings dialog reads its initial values from here and
     * writes edits back into it, so any other holder of the same reference sees the new values.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    /**
     * Created in the constructor and exposed through getTLPanel so other code can drive the status
     * display.
     */
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    Logger logger;
    /**
     * Counted down by the Start button; the window only lowers it and never waits on it.
     */
    CountDownLatch latch;
    LanguageLoader lang_strings;
    
    /**
     * Builds and shows the whole window in one pass, so the frame is visible before the
     * constructor returns. The icon is loaded as a classpath resource relative to this class using
     * iconRes.
     */
    public LogFrameEMA(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconRes, LanguageLoader lang_strings)
    {
        super(title);
        this.prop = prop;
        this.logger = logger;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        // Set the size of the window
        setSize(700, 1100);

        // Set the default close operation
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Set the location of the window to the center of the screen
        setLocationRelativeTo(null);

        // Set the icon image
        URL iconResource = getClass().getResource(iconRes);

        // The resource URL is passed in directly; a path that does not resolve yields a null URL
        // here.
        ImageIcon imageIcon = new ImageIcon(iconResource);

        setIconImage(imageIcon.getImage());

        // set layout manager to GridBagLayout
        setLayout(new GridBagLayout());

        // Kept on top only while the window is first shown; it is switched off again at the end of
        // the constructor so the window does not stay above others.
        setAlwaysOnTop(true);

        // create buttons and add them to the JFrame
        help_b = new JButton(lang_strings.getStringById("gui_help_con"));
        // Non-focusable so clicking it does not pull keyboard focus away from other components.
        help_b.setFocusable(false);
        // Row 0 holds the four header cells in columns 0 to 3: Help, Settings, Start and the
        // clock.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // add actionListener to help button
        help_b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // show an help popup window with a button to close it
                JEditorPane htmlPane = new JEditorPane("text/html", lang_strings.getStringById("help_content").replace("---", "="));

                // Any activated link in the help text opens the same fixed web address; the
                // event's own URL is not read. Failures to launch the browser are rethrown as
                // unchecked exceptions on the event thread.
                htmlPane.addHyperlinkListener(
                    new HyperlinkListener()
                    {
                        @Override
                        public void hyperlinkUpdate(HyperlinkEvent e)
                        {
                            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                            {
                                try
                                {
                                    Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                                }
                                catch (IOException | URISyntaxException e1)
                                {
                                    throw new RuntimeException(e1);
                                }
                            }
                        }
                    }
                );
               
                htmlPane.setEditable(false);

                // A null parent centres the modal dialog on screen rather than on this frame.
                JOptionPane.showMessageDialog(null, htmlPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // The Settings click handler builds a fresh frame and fresh fields each time, each
        // pre-filled from prop.
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        settings_b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // open setting window
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                settingsFrame.setSize(700, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // All three main buttons are disabled while settings are edited. They are
                // re-enabled only in the windowClosing handler below, so closing the dialog any
                // other way would leave them off.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                // create tabbed pane
                JTabbedPane tabbedPane = new JTabbedPane();

                // add tabbed pane to frame
                settingsFrame.add(tabbedPane);

                // create first tab
                JPanel tab0 = new JPanel();
                tab0.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), tab0);

                // create text fields for settings
                JTextField account_id = new JTextField(prop.getString("account_id"));
                // In each tab the first row gets weightx 1 so the single column stretches to the
                // tab width. The last row gets weighty 1 so the fields stay packed at the top.
                addComponentToJFrame(tab0, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1,  GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab0, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(tab0, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab0, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(tab0, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab0, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // create second tab
                JPanel tab1 = new JPanel();
                tab1.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), tab1);
                
                // Only these two radio buttons feed scheduling_type. If the stored value is
                // neither "schedule" nor "now", both start unselected.
                JRadioButton radio_schedule = new JRadioButton("Start per schedule");
                JRadioButton radio_now = new JRadioButton("Start now");
                
                ButtonGroup bg = new ButtonGroup();
                
                bg.add(radio_schedule);
                bg.add(radio_now);

                // check if the prop value is set and select the correct radio button
                if (prop.getString("scheduling_type").equals("schedule"))
                {
                    radio_schedule.setSelected(true);
                    radio_now.setSelected(false);
                }
                else if (prop.getString("scheduling_type").equals("now"))
                {
                    radio_schedule.setSelected(false);
                    radio_now.setSelected(true);
                }
                
                addComponentToJFrame(tab1, radio_schedule, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab1, radio_now, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
                
                // create third tab
                JPanel tab2 = new JPanel();
                tab2.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), tab2);

                // legal disclaimer accept checkbox
                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // getBoolean parses the stored text, for example "true" gives a ticked box.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(tab2, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1 , GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // license key password field
                JPasswordField license_key = new JPasswordField("");
                // The stored key is shown masked, but it is read back as plain text on close.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(tab2, new JLabel(lang_strings.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, license_key, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(tab2, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab2, contracts_amount, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // create tab with comfort functions
                JPanel tab4 = new JPanel();
                tab4.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), tab4);

                // Telegram notifications on or off

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tab4, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // Telegram User ID for notifications

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts enabled only if notifications are currently switched on
                // in prop. The listener below keeps it in step with the checkbox afterwards.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tab4, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(tab4, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                // add listener to check for selection
                send_telegram_notification.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        if (send_telegram_notification.isSelected())
                        {
                            telegram_chat_id.setEnabled(true);
                        }
                        else
                        {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // add button to test telegram
                JButton telegram_test = new JButton("Test Telegram");
                // The test button stays enabled even when notifications are off, and it still
                // reads the greyed-out field.
                addComponentToJFrame(tab4, telegram_test, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // add listener to button
                telegram_test.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        TelegramNotifier telegramHelpers = new TelegramNotifier();

                        String msg = "";

                        msg += "Hello Telegram Chat";

                        // Uses the chat ID currently typed in the field, not the saved value, so a
                        // new ID can be tried before closing the dialog.
                        telegramHelpers.sendMessageToUserID(telegram_chat_id.getText(), msg, logger);
                    }
                });

                // The listener is attached after the frame is shown; a close cannot be processed
                // before this handler finishes, because both run on the event thread.
                settingsFrame.setVisible(true);

                // save settings when the settings window is closed
                settingsFrame.addWindowListener(new WindowAdapter()
                {
                    // Runs when the user closes the dialog from its title bar. It copies every
                    // widget into prop first, then persists each key from prop, then re-enables
                    // the main buttons.
                    public void windowClosing(WindowEvent e)
                    {
                        // set new settings to prop
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword returns a char array, which is turned into a String for
                        // storage.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // If neither radio button is selected, scheduling_type is left unchanged
                        // in prop.
                        if (radio_schedule.isSelected())
                        {
                            prop.setProperty("scheduling_type", "schedule");
                        }
                        else if (radio_now.isSelected())
                        {
                            prop.setProperty("scheduling_type", "now");
                        }

                        // update properties file
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);

                        // All three buttons are switched on, whatever their state was before the
                        // dialog opened.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        // Focusable, unlike the other two buttons, so it can receive keyboard focus.
        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the latch by one, and threads blocked in await() continue once
                // it reaches zero. Once the latch is at zero, further clicks change nothing.
                latch.countDown();
            }
        });
        
        // One TimeCalc instance is shared by the initial label text and every timer tick.
        TimeCalc tc = new TimeCalc();

        // add time label
        JLabel current_time_l = new JLabel();
        // The text is wrapped in html tags so the JLabel renders it as HTML.
        current_time_l.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");


        // The clock label fills its cell, column 3 of the header row.
        addGB(current_time_l, 3, 0, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

        // update label time every seconds
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                current_time_l.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                current_time_l.repaint();
            }
        });
        timer.start();

        // Row 2 spans all four header columns; row 1 is left empty and GridBagLayout gives it no
        // height.
        this.tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        addGB(tlPanel, 0, 2, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        // Wrapping plus no horizontal bar means long lines fold instead of scrolling sideways.
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Fires on every scroll-bar change, including growth from appended text, so the log
        // follows new lines while the user is near the end. Example: maximum 2000, viewport 400
        // gives a threshold of 1600; value 1560 gives 1610 > 1600, so it jumps to the end, while
        // value 1500 gives 1550 and stays. Setting the value to the maximum is clamped by the
        // scroll model to maximum minus the visible extent.
        scroll.getVerticalScrollBar().addAdjustmentListener(e -> {
            // scroll to the bottom if less than 50px from the bottom or at the top
            if (e.getAdjustable().getValue() + 50 > (e.getAdjustable().getMaximum() - scroll.getHeight()) || e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        textArea.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int x = e.getX();
                int y = e.getY();
                // Converts the click point to a character offset in the text.
                int pos = textArea.viewToModel2D(new Point(x, y));

                String content = textArea.getText();
                String[] words = content.split("\\s");

                int wordStart = 0;
                for (String word: words)
                {
                    int start = wordStart;
                    wordStart += word.length() + 1;
                    if (word.startsWith("https://") || word.startsWith("http://"))
                    {
                        // The span starts at this word's own place, so each copy of a URL maps
                        // to its own position. The end bound is inclusive, so a click just past
                        // the last character still counts.
                        int end = start + word.length();

                        if (pos >= start && pos <= end)
                        {
                            try
                            {
                                // Highlights the URL before handing it to the system browser; the
                                // selection stays visible after the browser opens.
                                textArea.select(start, end);
                                Desktop.getDesktop().browse(new URI(word));

                            }
                            catch (Exception ey)
                            {
                                // A malformed URL or a desktop that cannot browse only prints a
                                // stack trace; the click is otherwise ignored.
                                ey.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // The log is the only component with non-zero weights, so it absorbs all extra space when
        // the window is resized.
        addGB(scroll, 0, 3, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        // Set status to visible
        setVisible(true);

        // Lays out the components added to the frame.
        validate();

        // disable setAlwaysOnTop
        setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start but leaves Help usable.
     */
    public void deactButtons()
    {
        deactSettingsBtn();
        deactStartBtn();
    }

    public void deactSettingsBtn()
    {
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn()
    {
        help_b.setEnabled(false);
    }

    public void actHelpBtn()
    {
        help_b.setEnabled(true);
    }

    public void actSettingsBtn()
    {
        settings_b.setEnabled(true);
    }

    public void deactStartBtn()
    {
        start_b.setEnabled(false);
    }
    
    public void actStartBtn()
    {
        start_b.setEnabled(true);
    }

    /**
     * Hands out the live text area, so callers can append to it or read it directly.
     */
    public JTextArea getTextArea()
    {
        return textArea;
    }

    public TrafficLightPanel getTLPanel()
    {
        return tlPanel;
    }



    /**
     * Adds a component to this frame's content pane at a grid cell, using the constraints given.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady)
    {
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
     * Same constraints as addGB, but adds the component to the given panel instead of this frame;
     * the settings tabs use it.
     */
    private void addComponentToJFrame(JPanel frame, Component component, int x, int y, int width, int height, int fill, double weightX, double weightY, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.weightx = weightX;
        gbc.weighty = weightY;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;

        frame.add(component, gbc);
    }

    /**
     * Writes the message to the logger first, then appends a timestamped line to the text area.
     * The append triggers the scroll-bar listener, which keeps the view at the newest line.
     */
    public void printLogAndUI(String msg)
    {
        // print message to log
        logger.info(msg);

        // print message to UI with current timestamp
        textArea.append(he.nowReadable() + ": " + msg + "\n");
    }
}
