/*
 * Builds the bot's main window: a row of Help, Settings and Start buttons above a scrolling,
 * read-only log area that other code fills through getTextArea. Start only counts down the shared
 * CountDownLatch, which releases whatever thread awaits it. Settings opens a tabbed editor seeded
 * from the shared PropertiesConfiguration. While that editor is open all three buttons are
 * disabled. Closing it writes each edited value back into the configuration, persists each key to
 * the property file through the Helpers object, then re-enables the buttons.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrame0DTEv3 extends JFrame {

    /**
     * Log output area. Callers reach it through getTextArea, and its caret is set to follow every
     * update.
     */
    JTextArea textArea;

    /**
     * Shared in-memory settings. They seed the settings dialog and are overwritten when that
     * dialog closes, before each key is written to the file.
     */
    PropertiesConfiguration prop;

    /**
     * Used here only to write single keys into the file named by propertyFilename.
     */
    Helpers he;

    String propertyFilename;

    JButton settings_b;

    JButton start_b;

    JButton help_b;

    /**
     * Counted down once per Start click; threads awaiting it resume when it reaches zero.
     */
    CountDownLatch latch;

    /**
     * Builds and shows the whole window. The logger is captured by the Test Telegram and
     * settings-close handlers, so it is still used after construction.
     */
    public LogFrame0DTEv3(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconRessourcePath) {
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;

        // Set window properties
        setSize(1000,600);
        // Closing the main window ends the JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // A leading slash resolves the path from the classpath root; otherwise it is relative to
        // this class's package.
        URL imgURL = getClass().getResource(iconRessourcePath);
        ImageIcon icon = new ImageIcon(imgURL);
        setIconImage(icon.getImage());

        // Set layout
        setLayout(new GridBagLayout());

        // Paired with setAlwaysOnTop(false) after the frame is shown, so the window opens in front
        // of others without staying pinned there.
        setAlwaysOnTop(true);

        help_b = new JButton("Help / Contact");
        help_b.setFocusable(false);
        // Row 0 holds the three buttons in columns 0 to 2 with zero weight, so they keep their
        // padded size and all spare space goes to the log area in row 1.
        addGB(help_b,0,0,1,1,GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

        // Click Handler for Help Button
        help_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The anchor's href is empty; the listener below ignores the href and always opens
                // one fixed address.
                JEditorPane ep = new JEditorPane("text/html", "<html><body>Here you can find the documentation: <a href=>Link</a><br> <br> Contact: contact@vendor.example <br>" +
                        "</body></html>");

                // handle link events
                ep.addHyperlinkListener(new HyperlinkListener()
                {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e)
                    {
                        // Only ACTIVATED, a click, opens the browser; hover ENTERED and EXITED
                        // events do nothing.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // Browser or URI failures are rethrown unchecked, so they surface
                                // on the event dispatch thread rather than in the dialog.
                                throw new RuntimeException(ex);
                            }
                    }
                });
                ep.setEditable(false);

                // A null parent centres the dialog on screen, and the call blocks until the user
                // dismisses it.
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        settings_b = new JButton("Settings");
        settings_b.setFocusable(false);
        addGB(settings_b,1,0,1,1,GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

        // Click Handler for Settings Button
        settings_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // create
                JFrame settingsFrame = new JFrame("Settings");
                // Disposing rather than exiting keeps the bot running; the windowClosing listener
                // added below still runs before disposal.
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(500,700);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);

                // disable buttons
                deactStartBtn();
                deactSettingsBtn();
                deactHelpBtn();

                // tabs layout
                JTabbedPane tobs = new JTabbedPane();
                settingsFrame.add(tobs);

                // tab 1 - 0
                JPanel tabTechPanel = new JPanel();
                tabTechPanel.setLayout(new GridBagLayout());

                tobs.addTab("Technical", tabTechPanel);

                JTextField account_id = new JTextField(prop.getString("account_id"));
                // weightx 1.0 on the first row lets the single column stretch to the panel width;
                // the rows below widen with it through HORIZONTAL or BOTH fill.
                addComponentToJFrame(tabTechPanel, new JLabel("Account ID, e.g. U1234567890"), 0, 0,1,1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tabTechPanel, account_id, 0, 1,1,1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(tabTechPanel, new JLabel("TWS Port, e.g. 7497"), 0, 2,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tabTechPanel, port, 0, 3,1,1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(tabTechPanel, new JLabel("TWS Client ID, e.g. 55"), 0, 4,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                // weighty 1.0 on the last row takes all spare height, so with FIRST_LINE_START the
                // fields stay packed at the top of the tab.
                addComponentToJFrame(tabTechPanel, client_id, 0, 5,1,1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);


                // tab 2 - 1
                JPanel tab2Panel = new JPanel();
                tab2Panel.setLayout(new GridBagLayout());

                tobs.addTab("Scheduling", tab2Panel);

                // The time rules in these labels are only text here; this class stores just which
                // option was picked.
                JRadioButton t2r1_1 = new JRadioButton("Execute now, ignore time condition.");
                JRadioButton t2r1_2 = new JRadioButton("Execute one time only at 14:15. If time is after 14:15 US/Eastern it will start tomorrow.");
                JRadioButton t2r1_3 = new JRadioButton("Execute every day until Friday at 14:15. If time is after 14:15 US/Eastern it will start tomorrow.");

                // The group allows at most one selected option. If the stored scheduling_type
                // matches none of now, one or daily, all three start unselected.
                ButtonGroup rbg = new ButtonGroup();
                rbg.add(t2r1_1);
                rbg.add(t2r1_2);
                rbg.add(t2r1_3);

                if(prop.getString("scheduling_type").equals("daily")) {
                    t2r1_1.setSelected(false);
                    t2r1_2.setSelected(false);
                    t2r1_3.setSelected(true);
                }

                if(prop.getString("scheduling_type").equals("now")) {
                    t2r1_1.setSelected(true);
                    t2r1_2.setSelected(false);
                    t2r1_3.setSelected(false);
                }

                if(prop.getString("scheduling_type").equals("one")) {
                    t2r1_1.setSelected(false);
                    t2r1_2.setSelected(true);
                    t2r1_3.setSelected(false);
                }

                addComponentToJFrame(tab2Panel, t2r1_1, 0, 0,1,1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tab2Panel, t2r1_2, 0, 1,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5), 10, 10);
                addComponentToJFrame(tab2Panel, t2r1_3, 0, 2,1,1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // tab 4 - 2
                JPanel tab4Panel = new JPanel();
                tab4Panel.setLayout(new GridBagLayout());

                tobs.addTab("General", tab4Panel);

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));

                addComponentToJFrame(tab4Panel, new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."), 0, 0,1,1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tab4Panel, accept_legal_disclaimer, 0, 1,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // Shown masked. On close its value is read back through getPassword.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));

                addComponentToJFrame(tab4Panel, new JLabel("License Key"), 0, 2,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tab4Panel, license_key, 0, 3,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField contracts_amount = new JTextField();
                // Labelled as the number of contracts but stored under the contracts_multiplier
                // key, as plain text with no parsing in this class.
                contracts_amount.setText(prop.getString("contracts_multiplier"));

                addComponentToJFrame(tab4Panel, new JLabel("Number of Contracts"), 0, 4,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tab4Panel, contracts_amount, 0, 5,1,1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // tab 5 - 3
                JPanel tab5Panel = new JPanel();
                tab5Panel.setLayout(new GridBagLayout());

                tobs.addTab("Trade Configuration", tab5Panel);

                JCheckBox vix_below_15 = new JCheckBox("Only open Trade if VIX > 15");
                vix_below_15.setSelected(prop.getBoolean("vix_below_15"));
                addComponentToJFrame(tab5Panel, vix_below_15, 0, 0,1,1, GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                // tab 6 - 4
                JPanel tab6Panel = new JPanel();
                tab6Panel.setLayout(new GridBagLayout());

                tobs.addTab("Comfort Features", tab6Panel);

                JCheckBox send_telegram_notification = new JCheckBox("Send notification via Telegram.");
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tab6Panel, send_telegram_notification, 0, 0,1,1, GridBagConstraints.BOTH, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                // The field starts enabled or disabled from the same saved flag that seeds the
                // checkbox, so both agree when the dialog opens.
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(tab6Panel, new JLabel("Telegram Chat ID"), 0, 1,1,1, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(tab6Panel, telegram_chat_id, 0, 2,1,1, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // logic of tab6
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Keeps the chat ID field editable only while notifications are switched
                        // on. The field's text is kept either way and is saved on close.
                        if(send_telegram_notification.isSelected()) {
                            telegram_chat_id.setEnabled(true);
                        } else {
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                JButton test_telegram = new JButton("Test Telegram");
                // As the last row of this tab, its weighty 1.0 pushes the tab's contents to the
                // top.
                addComponentToJFrame(tab6Panel, test_telegram, 0, 3,1,1, GridBagConstraints.HORIZONTAL, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                test_telegram.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Sends to whatever chat ID is currently typed, even if it is not saved
                        // yet or the field is disabled.
                        TelegramNotifier th = new TelegramNotifier();
                        th.sendMessageToUserID(telegram_chat_id.getText(), "Hello Telegram Chat", logger);
                    }
                });


                // This handler runs on the event dispatch thread, so no close event can be
                // processed before the listener below is attached.
                settingsFrame.setVisible(true);

                // logic for element retrieval when user closes field
                settingsFrame.addWindowListener(new WindowAdapter() {
                    // Runs only for a window-system close request, such as the title-bar close
                    // button. Values are first copied into prop so the running bot sees them, then
                    // each key is read back from prop and persisted.
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // tab 1 - tech config
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        // tab 4 - general
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // String.valueOf on the char array builds a string from its characters,
                        // not the array's identity text.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // tab 6 - telegram
                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());

                        // At most one radio is selected. If none is, scheduling_type keeps its
                        // earlier value and that value is written to the file again.
                        if(t2r1_3.isSelected()) {
                            prop.setProperty("scheduling_type", "daily");
                        }

                        if(t2r1_1.isSelected()) {
                            prop.setProperty("scheduling_type", "now");
                        }

                        if(t2r1_2.isSelected()) {
                            prop.setProperty("scheduling_type", "one");
                        }

                        prop.setProperty("vix_below_15", vix_below_15.isSelected());

                        // Each key is written to the file with its own call. Booleans pass through
                        // getBoolean and Boolean.toString, so the file holds true or false.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);
                        he.updateProperty(propertyFilename, "scheduling_type", prop.getString("scheduling_type"), logger);
                        he.updateProperty(propertyFilename, "vix_below_15", Boolean.toString(prop.getBoolean("vix_below_15")), logger);


                        // Re-enables all three buttons, including Start even if other code had
                        // locked it through deactButtons.
                        actStartBtn();
                        actHelpBtn();
                        actSettingsBtn();
                    }
                });
            }
        });

        // Start Button adding
        start_b = new JButton("Start");
        // Unlike the other two buttons, Start can take keyboard focus, so the space key presses it
        // once it is focused.
        start_b.setFocusable(true);
        addGB(start_b,2,0,1,1,GridBagConstraints.NONE,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

        // Start Button Logic
        start_b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click decrements the latch once. When it reaches zero any awaiting thread
                // continues, and later clicks leave it at zero.
                latch.countDown();
            }
        });

        // Create text area
        textArea = new JTextArea();
        // Read-only for the user. The ALWAYS_UPDATE caret policy then moves the caret on every
        // change, even for text appended off the event thread, so the scroll pane follows the
        // newest line.
        textArea.setEditable(false);
        ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // Add text area to frame
        JScrollPane scrollPane = new JScrollPane(textArea);

        // add text area
        addGB(scrollPane,0,1,3,1,GridBagConstraints.BOTH,1,1,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 0, 0);

        // Show frame
        setVisible(true);
        // Lays out the children again after showing, so the grid reflects every component added
        // above.
        validate();
        setAlwaysOnTop(false);
    }

    /**
     * Locks Settings and Start but leaves Help usable.
     */
    public void deactButtons() {
        deactSettingsBtn();
        deactStartBtn();
    }

    public void deactSettingsBtn() {
        settings_b.setEnabled(false);
    }

    public void deactHelpBtn() {help_b.setEnabled(false);};

    public void actHelpBtn() {help_b.setEnabled(true);}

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
     * Returns the live log area; text appended to it shows directly in this window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    // Define a method to handle GridBagConstraints programmatically
    private void addGB(Component component,
                       int gridx, int gridy,
                       int gridwidth, int gridheight,
                       int fill,
                       double weightx, double weighty,
                       int anchor, Insets insets, int ipadx, int ipady)
    {
        // Copies each argument into a fresh GridBagConstraints and adds the component to this
        // frame's content pane, which uses the GridBagLayout set in the constructor.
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

    private void addComponentToJFrame(JPanel frame, Component component, int x, int y, int w, int h, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady)
    {
        // Same constraint mapping as addGB, but adds to the given panel instead of this frame.
        // Each caller passes a new Insets, so no two components share one instance.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = w;
        gridBagConstraints.gridheight = h;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.insets = insets;
        gridBagConstraints.ipadx = ipadx;
        gridBagConstraints.ipady = ipady;
        frame.add(component, gridBagConstraints);
    }

}
