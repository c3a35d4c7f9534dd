/*
 * Builds and shows the bot's main Swing window: a top row with Help, Settings and Start buttons
 * and a clock updated every second, a TrafficLightPanel below it, and a read-only log area at the
 * bottom where http and https links can be clicked. The constructor does all the wiring. Start
 * only counts down the CountDownLatch it was given. Settings opens a tabbed editor filled from the
 * shared PropertiesConfiguration. Closing that editor writes every field back into the
 * configuration, hands each key to he.updateProperty with propertyFilename, and re-enables the
 * buttons it disabled. Other code reaches the log area and the light panel through getters and can
 * lock buttons with the act/deact methods.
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
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Main frame of the bot. All layout goes through GridBagLayout: the top row has four columns
 * (help, settings, start, clock), and rows 1 and 2 each span all four.
 */
public class LogFrameTagesschau extends JFrame {

    /**
     * The same configuration object the caller passed in. The settings editor both reads from it
     * and writes into it, so the caller sees the new values in memory as soon as the editor
     * closes.
     */
    PropertiesConfiguration prop;
    JTextArea textArea;
    TrafficLightPanel tlPanel;
    Helpers he;
    String propertyFilename;
    JButton settings_b;
    JButton start_b;
    JButton help_b;
    /**
     * Counted down by the Start button. Whoever else holds this latch can wait on it until Start
     * is pressed.
     */
    CountDownLatch latch;

    LanguageLoader lang_strings;

    /**
     * Builds the whole window, wires every listener, and only then makes the frame visible. The
     * logger is not stored in a field; the anonymous listeners capture it from this parameter and
     * pass it on to the Telegram test and to the property updates.
     */
    public LogFrameTagesschau(String version,
                              Logger logger,
                              PropertiesConfiguration prop,
                              Helpers he,
                              CountDownLatch latch,
                              String propertyFilename,
                              String iconPath,
                              LanguageLoader lang_strings
                              ) {
        // The version string becomes the window title.
        super(version);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.lang_strings = lang_strings;

        setSize(1000, 1100);
        // Closing the main window ends the application. The settings window below uses
        // DISPOSE_ON_CLOSE instead, so closing it does not exit.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);


        // Class.getResource resolves iconPath against this class's package unless the path starts
        // with a slash, so the icon must be on the classpath.
        URL imgURL = getClass().getResource(iconPath);
        ImageIcon icon = new ImageIcon(imgURL);
        this.setIconImage(icon.getImage());

        GridBagLayout gridBagLayout = new GridBagLayout();
        setLayout(gridBagLayout);


        // The frame is kept on top while it is being built and shown, and is released again at the
        // end of the constructor.
        this.setAlwaysOnTop(true);

        // Help PopUp
        help_b = new JButton(lang_strings.getStringById("gui_help_con"));

        // The two side buttons cannot take keyboard focus; only Start is left focusable.
        help_b.setFocusable(false);
        // Column 0, row 0, not stretched, pinned to the top-left corner of its cell.
        addGB(help_b, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                String helpText = lang_strings.getStringById("help_content");
                // Every "---" in the localized help text becomes "=" before the text is rendered
                // as HTML. For example, "a---b" becomes "a=b".
                helpText = helpText.replace("---", "=");
                JEditorPane editorPane = new JEditorPane("text/html",
                        helpText);
                // Whichever link in the help text is activated, the browser opens the single fixed
                // address below. Hover events are ignored because only ACTIVATED is checked.
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.trade-tools.example/"));
                            } catch(IOException | URISyntaxException err) {
                                // The listener interface cannot throw checked exceptions, so a
                                // failure to open the browser is rethrown as an unchecked
                                // exception on the event thread.
                                throw new RuntimeException(err);
                            }
                        }
                    }
                });
                editorPane.setEditable(false);
                // A null parent centers the dialog on the screen. The dialog is modal, so this
                // listener blocks until it is dismissed.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Settings PopUp
        settings_b = new JButton(lang_strings.getStringById("gui_settings"));

        settings_b.setFocusable(false);
        addGB(settings_b, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a brand-new settings window and fresh field components, all
                // filled from the current values in prop.
                JFrame settings = new JFrame(lang_strings.getStringById("gui_settings"));
                settings.setSize(700, 700);
                settings.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                settings.setLocationRelativeTo(null);
                settings.setAlwaysOnTop(true);
                // All three main buttons stay disabled while the editor is open, so only one
                // editor can exist at a time and Start cannot be pressed in the middle of editing.
                // windowClosing re-enables them.
                deactStartBtn();
                deactHelpBtn();
                deactSettingsBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settings.add( tabbedPane );

                JPanel technical = new JPanel();
                technical.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("technical"), technical);

                JTextField account_id = new JTextField(prop.getString("account_id"));
                // This label is the only component in the tab with weightx 1.0, which lets the
                // single column take the full width of the tab.
                addComponentToJFrame(technical, new JLabel(lang_strings.getStringById("acc_id")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical, account_id, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technical, new JLabel(lang_strings.getStringById("port")), 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(technical, port, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technical, new JLabel(lang_strings.getStringById("client_id")), 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                // weighty 1.0 on the last row gives all spare vertical space to that row, so the
                // fields stay packed at the top. The other tabs do the same on their last row.
                addComponentToJFrame(technical, client_id, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel scheduling_panel = new JPanel();
                scheduling_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("scheduling"), scheduling_panel);

                JRadioButton radio_one = new JRadioButton(lang_strings.getStringById("exec_one"));
                JRadioButton radio_all = new JRadioButton(lang_strings.getStringById("exec_all"));
                JRadioButton execNowButton = new JRadioButton(lang_strings.getStringById("exec_now"));
                // The ButtonGroup makes the three scheduling choices mutually exclusive.
                ButtonGroup group = new ButtonGroup();
                group.add(radio_one);
                group.add(radio_all);
                group.add(execNowButton);

                // Maps the stored scheduling_type value to a radio button: "all" selects
                // radio_all, "one" selects radio_one, and any other value, for example "now",
                // selects execNowButton.
                if (prop.getString("scheduling_type").equals("all")) {
                    radio_one.setSelected(false);
                    radio_all.setSelected(true);
                    execNowButton.setSelected(false);
                } else {
                    if (prop.getString("scheduling_type").equals("one")) {
                        radio_one.setSelected(true);
                        radio_all.setSelected(false);
                        execNowButton.setSelected(false);
                    } else {
                        radio_one.setSelected(false);
                        radio_all.setSelected(false);
                        execNowButton.setSelected(true);
                    }
                }
                addComponentToJFrame(scheduling_panel, radio_one, 0, 0, 1, 1,GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(scheduling_panel, radio_all, 0, 2, 1, 1,GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 10, 10);
                addComponentToJFrame(scheduling_panel, execNowButton, 0, 3, 1, 1,GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel general = new JPanel();
                general.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("general"), general);

                JCheckBox accept_legal_disclaimer = new JCheckBox(lang_strings.getStringById("acc_disc"));
                // getBoolean parses the stored text. The checkbox starts ticked only when the
                // value reads as true.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(general, new JLabel(lang_strings.getStringById("disc_text_html")), 0, 0, 1, 1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general, accept_legal_disclaimer, 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JCheckBox entry_condition = new JCheckBox(lang_strings.getStringById("check_entry_cond"));
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(general, entry_condition, 0, 2, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);

                // The license key sits in a password field, so it is masked on screen.
                // windowClosing reads it back with getPassword.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(general, new JLabel(lang_strings.getStringById("license_key")), 0, 3, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general, license_key, 0, 4, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JTextField contracts_amount = new JTextField();
                // This field edits the contracts_multiplier key, even though its label is the
                // localized nr_contracts text.
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(general, new JLabel(lang_strings.getStringById("nr_contracts")), 0, 5, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(general, contracts_amount, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);

                JPanel comfort_panel = new JPanel();
                comfort_panel.setLayout(new GridBagLayout());
                tabbedPane.addTab(lang_strings.getStringById("comf_features"), comfort_panel);
                JCheckBox send_telegram_notification = new JCheckBox(lang_strings.getStringById("telegram_notifications"));
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_panel, send_telegram_notification, 0,0,1,1,GridBagConstraints.BOTH,1.0,0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The chat ID field starts out enabled only when notifications are switched on.
                // The listener below keeps the two in step as the checkbox changes.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(comfort_panel, new JLabel("Telegram Chat ID"), 0, 1, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 0, 5), 10, 10);
                addComponentToJFrame(comfort_panel, telegram_chat_id, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 5, 5), 10, 10);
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


                JButton telegram_test = new JButton("Test Telegram");
                addComponentToJFrame(comfort_panel, telegram_test, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
                telegram_test.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sends a fixed greeting to whatever chat ID is currently in the field,
                        // without saving it and whether or not the field is enabled.
                        TelegramNotifier telegramHelpers = new TelegramNotifier();
                        telegramHelpers.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                // The window is shown first and the close listener attached right after. The close
                // listener is the only point where the edited values are saved.
                settings.setVisible(true);

                // Any way of closing the editor saves. There is no cancel path, so every field is
                // written back even if nothing was changed.
                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // account id
                        prop.setProperty("account_id", account_id.getText());

                        // port
                        prop.setProperty("port", port.getText());

                        // client id
                        prop.setProperty("client_id", client_id.getText());

                        // legal disclaimer
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());

                        // check entry condition
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());

                        // contracts multiplier
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());

                        // license key
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // telegram notifications
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());

                        // telegram chat id
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // The reverse of the mapping made when the editor opened: radio_all gives
                        // "all", radio_one gives "one", and the exec-now choice gives "now".
                        if (radio_all.isSelected()){
                            prop.setProperty("scheduling_type", "all");
                        } else {
                            if (radio_one.isSelected()) {
                                prop.setProperty("scheduling_type", "one");
                            } else {
                                prop.setProperty("scheduling_type", "now");
                            }
                        }

                        // Step two: each key is read back from prop and passed to
                        // he.updateProperty together with propertyFilename. The booleans go
                        // through getBoolean and Boolean.toString, so they arrive as "true" or
                        // "false".
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename,"check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
                        // These calls re-enable the three buttons that were disabled when the
                        // editor opened.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });


            }
        });

        // Start Button
        start_b = new JButton("Start");

        // Start is the only focusable button in the top row. The green background marks it
        // visually.
        start_b.setFocusable(true);
        start_b.setBackground(Color.GREEN);
        addGB(start_b, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click lowers the latch count by one. Once the count reaches zero, further
                // clicks have no effect on the latch.
                latch.countDown();
            }
        });

        // Clock label in column 3. Its text is wrapped in HTML, so the localized prefix and the
        // time render as one label.
        TimeCalc tc = new TimeCalc();
        JLabel time = new JLabel();
        // The text is set once here so the label is not blank during the first second, before the
        // timer first fires.
        time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
        addGB(time, 3, 0, 1, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 10, 10);
        // A Swing Timer fires on the event dispatch thread every 1000 ms, so it can update the
        // label directly. Nothing stops it; it runs for the life of the frame.
        new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                time.setText("<html><body>" + lang_strings.getStringById("current_time") + " " + tc.getNowForUI() + "</body></html>");
                time.repaint();
            }
        }).start();

        // TL Panel
        tlPanel = new TrafficLightPanel(lang_strings);
        tlPanel.setBorder(new LineBorder(Color.black, 2, false));
        // The light panel spans all four columns in row 1. Its zero weights keep it at its
        // preferred height, so it does not grow when the window is resized.
        addGB(tlPanel, 0, 1, 4, 1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);


        // Text Area
        textArea = new JTextArea();
        textArea.setEditable(false);
        ((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // open a clicked http(s) link from the log in the browser
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Converts the click position into a character offset within the text.
                int offs = textArea.viewToModel2D(new Point(e.getX(), e.getY()));
                String clicked = textArea.getText();
                int pos = 0;
                for (String tok : clicked.split("\\s")) {
                    int start = clicked.indexOf(tok, pos);
                    pos = start + tok.length();
                    if (tok.startsWith("https://") || tok.startsWith("http://")) {
                        int end = start + tok.length();
                        // The range check is inclusive at both ends, so a click just past the last
                        // character of the link still counts. A failure to open the link is only
                        // printed.
                        if (offs >= start && offs <= end) try {
                            textArea.select(start, end);
                            Desktop.getDesktop().browse(new URI(tok));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        // The log is the only component with weight 1.0 in both directions, so it absorbs all
        // extra space when the window is resized.
        addGB(scrollPane, 0, 2, 4, 1, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(20, 10, 5, 10), 1, 1);



        // set Visible at the end
        setVisible(true);
        // Lays out the components that were added to the frame. Then the always-on-top flag set
        // near the start is cleared.
        validate();
        this.setAlwaysOnTop(false);
    }

    /**
     * Disables Settings and Start. The Help button stays usable.
     */
    public void deactButtons(){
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
     * Returns the live log component itself, so text appended by callers shows up directly in the
     * window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Returns the live panel that is shown in row 1.
     */
    public TrafficLightPanel getTLPanel() {
        return tlPanel;
    }

    /**
     * Builds a fresh constraints object from the given values and adds the component to the frame.
     * JFrame.add forwards it to the content pane, which uses the GridBagLayout set in the
     * constructor.
     */
    private void addGB(Component compo, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;

        add(compo, constraints);
    }

    /**
     * Same constraint building as addGB, but the component is added to the given panel instead of
     * the frame. The panel must use a GridBagLayout for these constraints to have any effect.
     */
    private void addComponentToJFrame(JPanel jPanel, Component compo, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;

        jPanel.add(compo, constraints);
    }
}
