/*
 * Builds the main window: a top row with help, settings and start buttons plus a ticking clock, a
 * bordered traffic-light status panel below it, and a read-only log area in which clicking an http
 * or https word opens it in the desktop browser. The constructor creates every component, wires
 * all listeners and shows the frame. Other code reaches the log area and status panel through the
 * getters and toggles the buttons through the act/deact methods. The settings window edits the
 * shared PropertiesConfiguration and, when the user closes it, writes each value to the property
 * file through Helpers. Start only counts down the shared latch, which releases any thread
 * awaiting it.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameTradeBotMiniBomb extends JFrame {
    /**
     * Shared configuration: the settings window reads its initial field values from here and
     * writes edited values back here before persisting them.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    /**
     * Used together with propertyFilename to write each edited setting to the property file when
     * the settings window closes.
     */
    Helpers he;
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Supplied by the caller; the Start button's only effect is counting it down, so the code
     * awaiting it decides what starting means.
     */
    CountDownLatch latch;

    LanguageLoader lang_strings;

    /**
     * Order matters: components are added in grid positions as they are built, and the frame is
     * shown only at the end, after the log area is in place. imagePath is resolved on the
     * classpath relative to this class.
     */
    public LogFrameTradeBotMiniBomb(String titel, Logger log, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String imagePath, LanguageLoader lang_strings) {
        super(titel);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;
        setSize(800, 1100);
        // Closing this window ends the whole JVM, while the settings window below only disposes
        // itself.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        URL myIcon = getClass().getResource(imagePath);
        Image img = new ImageIcon(myIcon).getImage();
        this.setIconImage(img);
        setLayout(new GridBagLayout());
        // Kept on top only while being built and shown, so the window appears in front; the last
        // line of the constructor turns this off again.
        this.setAlwaysOnTop(true);

        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Top row grid cells: help at column 0, settings 1, start 2, clock 3; row 1 holds the
        // status panel and row 2 the log.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e_) {
                // The help text is HTML from the language file; each "---" in it is turned into
                // "=" before rendering.
                JEditorPane editorPane = new JEditorPane("text/html",lang_strings.getStringById("help_content").replace("---","="));
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e_) {
                        // Reacts only to clicks (ACTIVATED), not hover events. Whatever link in
                        // the help text is clicked, the same fixed address is opened, not the
                        // link's own href.
                        if (e_.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.tradebot.example/mini-bomb-trade"));
                            } catch (IOException|URISyntaxException ex) {
                                // Checked browse and URI errors are rethrown unchecked, so they
                                // surface on the event thread instead of being swallowed.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);

                // With a null parent the dialog is centred on the screen rather than over this
                // frame.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton(this.lang_strings.getStringById("gui_settings"));
        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A fresh frame and fresh fields are built on every click, always prefilled from
                // prop, so unsaved edits from an earlier window are not kept.
                JFrame settingsFrame = new JFrame(lang_strings.getStringById("gui_settings"));
                settingsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(700, 700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);

                // Start, help and settings stay disabled while settings are open, so only one
                // settings window can be opened from here at a time and the bot cannot be started
                // mid-edit; windowClosing re-enables them.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabs = new JTabbedPane();
                settingsFrame.add(tabs);

                // first tab
                JPanel panel1 = new JPanel();
                panel1.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.getStringById("technical"), panel1);

                // Each text field starts with the current string value of its key in prop.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel1, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(panel1, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // This last row has weighty 1, so it absorbs spare vertical space and keeps the
                // tab's fields packed at the top; the other tabs do the same with their last
                // component.
                addComponentToJFrame(panel1, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                //END TAB 1

                //Tab 2 Scheduling
                JPanel panel3 = new JPanel();
                panel3.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.getStringById("scheduling"), panel3);

                JRadioButton radio_today = new JRadioButton(lang_strings.getStringById("exec_today_jb"));

                JRadioButton radio_daily = new JRadioButton(lang_strings.getStringById("exec_daily_jb"));

                ButtonGroup radioGroupSched = new ButtonGroup();
                radioGroupSched.add(radio_today);
                radioGroupSched.add(radio_daily);

                // Only the exact value "daily" selects the daily option; any other string selects
                // the run-today option. Saving writes back "daily" or "one".
                if(prop.getString("scheduling_type").equals("daily")){
                    radio_today.setSelected(false);
                    radio_daily.setSelected(true);
                }else{
                    radio_today.setSelected(true);
                    radio_daily.setSelected(false);
                }
                addComponentToJFrame(panel3, radio_today, 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel3, radio_daily, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                //End Tab 2

                //Tab 3 General
                JPanel panel2 = new JPanel();
                panel2.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.getStringById("general"), panel2);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // getBoolean turns the stored text into the checkbox state; the same pattern is
                // used for the other checkboxes.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("disc_text")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox entry_condition = new JCheckBox(lang_strings.getStringById("check_entry_cond"));
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(panel2, entry_condition, 0, 2, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JPasswordField license_key = new JPasswordField("");
                // Shown masked; the value is read back with getPassword when the window closes.
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, license_key, 0, 4, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, contracts_amount, 0, 6, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                addComponentToJFrame(panel2, new JLabel(lang_strings.getStringById("entry_order_price_offset")), 0, 7, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel2, buy_price_offset, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                //End Tab 3

                //Tab 4 Comfort Features

                JPanel panel4 = new JPanel();
                panel4.setLayout(new GridBagLayout());
                tabs.addTab(lang_strings.getStringById("comf_features"), panel4);

                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel4, send_telegram_notification, 0, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat id field starts enabled only if notifications were on, and the listener
                // below keeps it in step with the checkbox afterwards.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(panel4, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(panel4, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                send_telegram_notification.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e_) {
                        if(send_telegram_notification.isSelected()){
                            telegram_chat_id.setEnabled(true);
                        }else{
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton testButton = new JButton("Test Telegram");
                addComponentToJFrame(panel4, testButton, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // The test sends a fixed greeting to whatever chat id is currently typed, even if
                // it has not been saved yet and even if notifications are switched off.
                testButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e_) {
                        TelegramNotifier telehelp = new TelegramNotifier();
                        telehelp.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", log);
                    }
                });

                //End Tab 4 Comfort Features

                settingsFrame.setVisible(true);

                // Saving happens only in windowClosing, which fires when the user closes the
                // window through its frame controls; the listener is attached after the frame is
                // shown.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Values are first copied from the widgets into prop, then read back from
                        // prop for the file writes below, so the in-memory config and the file get
                        // the same values.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword yields a char array; String.valueOf turns it into the stored
                        // text.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        if(radio_daily.isSelected()){
                            prop.setProperty("scheduling_type", "daily");
                        }else{
                            prop.setProperty("scheduling_type", "one");
                        }

                        // Each key is written separately to the property file; booleans go through
                        // getBoolean and Boolean.toString, so the file always holds "true" or
                        // "false".
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), log);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), log);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), log);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), log);
                        he.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), log);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), log);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), log);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), log);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), log);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), log);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), log);

                        // Restores the buttons disabled when the window opened.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        // Placed in column 2 of the top row, after help and settings.
        start_b = new JButton("Start");
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each press lowers the count by one; once it reaches zero, waiting threads run
                // and further presses have no effect on the latch.
                latch.countDown();
            }
        });

        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // Built as HTML with the localized prefix; the timer below rebuilds the same text every
        // second.
        String mytime = "<html><body>"+lang_strings.getStringById("current_time")+" "+tc.getNowForUI()+"</body></html>";
        time.setText(mytime);
        addGB(time, 3,0,1,1,GridBagConstraints.BOTH,0,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5),10,10);

        // A Swing Timer fires on the event thread, so updating the label here needs no extra
        // hand-off; it runs for the life of the program.
        new Timer(1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e_) {
                String mytime = "<html><body>"+lang_strings.getStringById("current_time")+" "+tc.getNowForUI()+"</body></html>";
                time.setText(mytime);
                time.repaint();
            }
        }).start();

        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // Spans all four columns of row 1 under the button row.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);

        //Textarea
        textArea = new JTextArea();
        textArea.setEditable(false);
        // ALWAYS_UPDATE makes the caret follow text appended from any thread, so the view keeps
        // scrolling to the newest log line.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scroll_log = new JScrollPane(textArea);
        textArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e_) {
                int x = e_.getX();
                int y = e_.getY();

                // Converts the click position into a character offset in the text.
                int offset = textArea.viewToModel2D(new Point(x, y));

                // Get the text of the JTextArea
                String text = textArea.getText();

                // Splits on single whitespace characters, so runs of spaces give empty strings;
                // for those indexOf returns pos itself and pos does not move.
                String[] words = text.split("\\s");
                int pos = 0;
                for (String word : words) {
                    int wordStart = text.indexOf(word, pos);
                    pos = wordStart + word.length();
                    if (word.startsWith("https://") || word.startsWith("http://")) {
                        int start = wordStart;
                        int end = start + word.length();

                        // Both ends count, so in that example offsets 4 through 15 open the link,
                        // including a click just after its last character.
                        if (offset >= start && offset <= end) {
                            try {
                                textArea.select(start, end);

                                Desktop.getDesktop().browse(new URI(word));
                            } catch (Exception ex) {
                                // Browser or URI errors are only printed, so a bad link in the log
                                // never stops the click handler.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // The log is the only component with weight in both directions, so it takes all extra
        // space when the window is resized.
        addGB(scroll_log, 0, 2, 4, 1, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);
        // Shown and laid out first; only then is always-on-top cleared.
        setVisible(true);
        validate();
        this.setAlwaysOnTop(false);
    }

    /**
     * Disables settings and start but leaves help usable.
     */
    public void deactButtons(){
        deactSettingsBtn();
        deactStartBtn();
    }

    public void deactSettingsBtn(){
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn(){
        help_b.setEnabled(false);
    }

    public void actHelpBtn(){
        help_b.setEnabled(true);
    }

    public void actSettingsBtn(){
        settings_b.setEnabled(true);
    }

    public void deactStartBtn(){
        start_b.setEnabled(false);
    }

    public void actStartBtn(){
        start_b.setEnabled(true);
    }

    /**
     * Exposes the log area so other code can write log output into it.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Exposes the status panel so other code can change its display.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }


    /**
     * Adds a component to this frame's grid with one fresh GridBagConstraints per call, so
     * settings never leak between components.
     */
    private void addGB(Component jc, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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

        add(jc, gbc);
    }

    /**
     * Same constraints as addGB, but adds to the given panel instead of the frame; used for the
     * settings tabs.
     */
    private void addComponentToJFrame(JPanel panel, Component jc, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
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

        panel.add(jc, gbc);
    }

}
