/*
 * Builds the application's main Swing window: a row of Help, Settings and Start buttons above a
 * read-only, scrolling text area that other code reaches through getTextArea. Settings opens a
 * second frame whose fields are loaded from the shared PropertiesConfiguration; closing that frame
 * writes every field back into it and passes each key and value to helpers.updateProperty together
 * with propertyFilename. Start disables Settings and Start and counts down the shared
 * CountDownLatch, which is how the window hands control back to whatever waits on it. While the
 * settings frame is open, all three buttons stay disabled, and they are re-enabled only when it
 * closes.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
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

import javax.swing.Box;
import javax.swing.BoxLayout;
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
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Main window; all buttons and the log area are built and the window is shown inside the
 * constructor, so the frame is visible as soon as it is created.
 */
public class LogFrameMETF extends JFrame {

    /**
     * Read-only log output area; it is created in the constructor and given to callers by
     * getTextArea, which decide what is written to it.
     */
    JTextArea textArea;
    /**
     * Settings store shared with the caller; the settings frame reads its initial field values
     * from here and writes the edited values back here.
     */
    PropertiesConfiguration prop;

    Helpers helpers;

    /**
     * Name passed unchanged to helpers.updateProperty for every saved key.
     */
    String propertyFilename;
    JButton settingsButton;
    JButton startButton;
    JButton helpButton;
    /**
     * Shared with the caller; countDownLatch is the only place it is used, and each call lowers
     * its count by one.
     */
    CountDownLatch latch;

    /**
     * The logger is used only inside the settings close handler, as the last argument of each
     * helpers.updateProperty call.
     */
    public LogFrameMETF(String applicationName, Logger logger, PropertiesConfiguration prop, Helpers helpers,
                        CountDownLatch latch, String propertyFilename, String iconLocation) {
        super(applicationName);

        this.prop = prop;
        this.helpers = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;

        setSize(1200, 600);
        // Closing the main window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Class.getResource resolves iconLocation relative to this class's package unless it
        // starts with a slash, in which case it is read from the classpath root.
        URL iconURL = getClass().getResource(iconLocation);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        add(mainPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        mainPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);


        helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        helpButton.setFocusable(false);
        buttonPanel.add(helpButton);

        // Shows a modal information dialog with an HTML pane that holds the documentation link and
        // contact text.
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String helpText = "<html><body>Here you can find the documentation: " +
                        "<a href=" + "" + ">Link</a><br> " +
                        "<br> Contact: contact@tradebot.example <br></body></html>";
                JEditorPane ep = new JEditorPane("text/html", helpText);

                // Handle hyperlink events
                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hover enter and exit events
                        // are ignored. The browser always opens the fixed address given here,
                        // whatever href the link carries.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://docs.tradebot.example/guide"));
                            } catch (IOException | URISyntaxException ex) {
                                // A failure to open the browser is rethrown unchecked from inside
                                // the listener, so it surfaces on the event thread rather than in
                                // the dialog.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });

                ep.setEditable(false);

                // Show the message dialog
                JOptionPane.showMessageDialog(null, ep, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Fixed 8-pixel horizontal gap between buttons; minimum, preferred and maximum are all 8
        // by 0, so BoxLayout cannot stretch or shrink it.
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        buttonPanel.add(settingsButton);

        // Builds a new settings frame on every click. Each field is filled from prop, and the
        // values go back into prop only when the frame is closed, so nothing typed is saved before
        // that.
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JFrame settingsFrame = new JFrame("Settings");
                settingsFrame.setSize(600, 1000);
                settingsFrame.setLocationRelativeTo(null);
                // Keeps the settings frame above the main window so it cannot get lost behind it
                // while the main buttons are disabled.
                settingsFrame.setAlwaysOnTop(true);

                // All three buttons are disabled while settings are open, so no second settings
                // frame can be opened and Start cannot be pressed mid-edit. They are enabled again
                // only in the windowClosing handler below.
                deactStartBtn();
                deactSettingsBtn();
                deactHelpBtn();

                JPanel settingsPanel = new JPanel();
                settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // One column with as many rows as components; GridLayout gives every row the same
                // height, so labels, separators, blank spacer labels and fields each take an equal
                // slice of the 1000-pixel frame.
                settingsPanel.setLayout(new GridLayout(0,1));

                settingsFrame.add(settingsPanel);

                // Technical area
                Font boldFont = new Font("Arial", Font.BOLD, 12);
                JLabel headerLabelTechnical = new JLabel("Technical");
                headerLabelTechnical.setFont(boldFont);
                settingsPanel.add(headerLabelTechnical);
                settingsPanel.add(new JSeparator());

                JLabel accountIdLabel = new JLabel("Account ID, e.g. U1234567890");
                settingsPanel.add(accountIdLabel);
                // Text fields take the stored value as a string and save whatever text is in them
                // on close; no format or range is checked here.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                settingsPanel.add(account_id);

                JLabel portLabel = new JLabel("TWS Port, e.g. 7497");
                settingsPanel.add(portLabel);
                JTextField port = new JTextField(prop.getString("port"));
                settingsPanel.add(port);


                JLabel client_idLabel = new JLabel("TWS Client ID, e.g. 20");
                settingsPanel.add(client_idLabel);
                JTextField client_id = new JTextField(prop.getString("client_id"));
                settingsPanel.add(client_id);

                settingsPanel.add(new JLabel(""));

                // General Area
                JLabel headerLabelGeneral = new JLabel("General");
                headerLabelGeneral.setFont(boldFont);
                settingsPanel.add(headerLabelGeneral);
                settingsPanel.add(new JSeparator());

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // Booleans are read with getBoolean here and written back on close as the checkbox
                // state.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                settingsPanel.add(accept_legal_disclaimer);
                settingsPanel.add(new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."));


                JCheckBox close_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_after_finish.setSelected(prop.getBoolean("close_gui_after_finish"));
                settingsPanel.add(close_after_finish);

                settingsPanel.add(new JLabel("License Key"));
                JPasswordField license_key = new JPasswordField("");
                // The license key is shown masked but is otherwise loaded and saved like the plain
                // text fields.
                license_key.setText(prop.getString("license_key"));
                settingsPanel.add(license_key);


                settingsPanel.add(new JLabel(""));

                // Long / Short
                JLabel timeframeAndIndicatorLabel = new JLabel("Direction and Indicator, 1 Minute Timeframe, compare EMA20 and EMA40");
                timeframeAndIndicatorLabel.setFont(boldFont);
                settingsPanel.add(timeframeAndIndicatorLabel);
                settingsPanel.add(new JSeparator());

                JRadioButton dir_long = new JRadioButton("Long, ignore indicator");
                // Each stored strategy_type code preselects one radio button: LNI long, SNI short,
                // BI by indicator, LI long only, SI short only. For example, a stored "BI" selects
                // only dir_by_indicator. A code that matches none of them leaves all five
                // unselected.
                if (prop.getString("strategy_type").equals("LNI")) {
                    dir_long.setSelected(true);
                } else {
                    dir_long.setSelected(false);
                }

                JRadioButton dir_short = new JRadioButton("Short, ignore indicator");
                if (prop.getString("strategy_type").equals("SNI")) {
                    dir_short.setSelected(true);
                } else {
                    dir_short.setSelected(false);
                }

                JRadioButton dir_by_indicator = new JRadioButton("Long or Short, Determined by indicator");
                if (prop.getString("strategy_type").equals("BI")) {
                    dir_by_indicator.setSelected(true);
                } else {
                    dir_by_indicator.setSelected(false);
                }

                JRadioButton dir_by_indicator_long_only = new JRadioButton("Long only, if indicator is Long");
                if (prop.getString("strategy_type").equals("LI")) {
                    dir_by_indicator_long_only.setSelected(true);
                } else {
                    dir_by_indicator_long_only.setSelected(false);
                }

                JRadioButton dir_by_indicator_short_only = new JRadioButton("Short only, if indicator is Short");
                if (prop.getString("strategy_type").equals("SI")) {
                    dir_by_indicator_short_only.setSelected(true);
                } else {
                    dir_by_indicator_short_only.setSelected(false);
                }

                // The group lets at most one direction be selected at a time. Because none is
                // forced on at the start, all five can still be unselected if the stored code
                // matched none.
                ButtonGroup directionButtonGroup = new ButtonGroup();

                directionButtonGroup.add(dir_long);
                directionButtonGroup.add(dir_short);
                directionButtonGroup.add(dir_by_indicator);
                directionButtonGroup.add(dir_by_indicator_long_only);
                directionButtonGroup.add(dir_by_indicator_short_only);

                settingsPanel.add(dir_long);
                settingsPanel.add(dir_short);
                settingsPanel.add(dir_by_indicator);
                settingsPanel.add(dir_by_indicator_long_only);
                settingsPanel.add(dir_by_indicator_short_only);

                settingsPanel.add(new JLabel(""));

                // Trade Configuration
                JLabel tradeConfigurationLabel = new JLabel("Trade Configuration");
                tradeConfigurationLabel.setFont(boldFont);
                settingsPanel.add(tradeConfigurationLabel);
                settingsPanel.add(new JSeparator());

                JLabel numberOfContractsLabel = new JLabel("Number of Contracts");
                settingsPanel.add(numberOfContractsLabel);
                JTextField contracts_amount = new JTextField();
                // The field labelled Number of Contracts is stored under the key
                // contracts_multiplier, both when loading and when saving.
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                settingsPanel.add(contracts_amount);


                settingsPanel.add(new JLabel("Take Profit in %, e.g. 50, based on the Short Leg, 100 means no TP"));
                JTextField take_profit = new JTextField();
                take_profit.setText(prop.getString("take_profit"));
                settingsPanel.add(take_profit);

                settingsPanel.add(new JLabel("Stop Loss in %, (net), e.g. 100, based on the Short Leg"));
                JTextField stop_loss = new JTextField();
                stop_loss.setText(prop.getString("stop_loss"));
                settingsPanel.add(stop_loss);

                settingsPanel.add(new JLabel("Entry time, US/Eastern, e.g. 10:30; use 00:00 for immediate entry."));
                JTextField entry_time = new JTextField();
                entry_time.setText(prop.getString("entry_time"));
                settingsPanel.add(entry_time);

                settingsPanel.add(new JLabel("Entry Price Order Offset, the amount will be added to the midprice. e.g. 0.10, for quicker fills"));
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                settingsPanel.add(buy_price_offset);

                settingsPanel.add(new JLabel("Spread Width Minimum, e.g. 30"));
                JTextField spread_width_min = new JTextField();
                spread_width_min.setText(prop.getString("spread_width_min"));
                settingsPanel.add(spread_width_min);

                settingsPanel.add(new JLabel("Spread Width Maximum, e.g. 50"));
                JTextField spread_width_max = new JTextField();
                spread_width_max.setText(prop.getString("spread_width_max"));
                settingsPanel.add(spread_width_max);

                settingsPanel.add(new JLabel("Target Credit, e.g. -1.0 (for this value is beeing optimized)"));
                JTextField target_credit = new JTextField();
                target_credit.setText(prop.getString("target_credit"));
                settingsPanel.add(target_credit);

                settingsPanel.add(new JLabel("Minimum Credit, e.g. -0.75"));
                JTextField min_credit= new JTextField();
                min_credit.setText(prop.getString("min_credit"));
                settingsPanel.add(min_credit);

                settingsPanel.add(new JLabel("Maximum Credit, e.g. -1.25"));
                JTextField max_credit = new JTextField();
                max_credit.setText(prop.getString("max_credit"));
                settingsPanel.add(max_credit);

                settingsPanel.add(new JLabel(""));

                JCheckBox add_itm_protection = new JCheckBox("Add in the money protection.");
                add_itm_protection.setSelected(prop.getBoolean("add_itm_protection"));
                settingsPanel.add(add_itm_protection);

                settingsPanel.add(new JLabel("ITM protection distance"));
                JTextField itmProtectionDistance = new JTextField();
                itmProtectionDistance.setText(prop.getString("itmProtectionDistance"));
                settingsPanel.add(itmProtectionDistance);
                // The distance field starts enabled only when the stored add_itm_protection flag
                // is true, matching the checkbox.
                itmProtectionDistance.setEnabled(prop.getBoolean("add_itm_protection"));

                // Keeps the distance field's enabled state in step with the checkbox. A disabled
                // field still keeps its text, and that text is saved on close either way.
                add_itm_protection.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        if (add_itm_protection.isSelected()) {
                            itmProtectionDistance.setEnabled(true);
                        } else {
                            itmProtectionDistance.setEnabled(false);
                        }
                    }

                });

                settingsFrame.setVisible(true);

                // Registering the listener after setVisible still catches every close, because
                // this action handler runs on the event thread and finishes before any close event
                // from the user can be dispatched.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // First copies every field into the in-memory prop. Later steps read
                        // values back from prop, so this order matters.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("close_gui_after_finish", close_after_finish.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("entry_time", entry_time.getText());
                        prop.setProperty("take_profit", take_profit.getText());
                        prop.setProperty("stop_loss", stop_loss.getText());
                        // getPassword returns a char array, and String.valueOf turns it into the
                        // text stored as license_key.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("spread_width_min", spread_width_min.getText());
                        prop.setProperty("spread_width_max", spread_width_max.getText());
                        prop.setProperty("target_credit", target_credit.getText());
                        prop.setProperty("min_credit", min_credit.getText());
                        prop.setProperty("max_credit", max_credit.getText());

                        prop.setProperty("itmProtectionDistance", itmProtectionDistance.getText());
                        prop.setProperty("add_itm_protection", add_itm_protection.isSelected());

                        // Maps the selected radio button back to its code, using the same five
                        // codes that preselected it. If none is selected, for example after an
                        // unknown stored code with no user choice, the code becomes "error".
                        if (dir_long.isSelected()) {
                            prop.setProperty("strategy_type", "LNI");
                        } else if (dir_short.isSelected()) {
                            prop.setProperty("strategy_type", "SNI");
                        } else if (dir_by_indicator.isSelected()) {
                            prop.setProperty("strategy_type", "BI");
                        } else if (dir_by_indicator_long_only.isSelected()) {
                            prop.setProperty("strategy_type", "LI");
                        } else if (dir_by_indicator_short_only.isSelected()) {
                            prop.setProperty("strategy_type", "SI");
                        } else {
                            prop.setProperty("strategy_type", "error");
                        }

                        // Passes each key to helpers.updateProperty with the value just read back
                        // from prop, one call per key, using the same key names as above.
                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        // Booleans are read back with getBoolean and converted to the strings
                        // "true" or "false" before being passed on.
                        helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "close_gui_after_finish", Boolean.toString(prop.getBoolean("close_gui_after_finish")), logger);
                        helpers.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        helpers.updateProperty(propertyFilename, "entry_time", prop.getString("entry_time"), logger);
                        helpers.updateProperty(propertyFilename, "take_profit", prop.getString("take_profit"), logger);
                        helpers.updateProperty(propertyFilename, "stop_loss", prop.getString("stop_loss"), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helpers.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        helpers.updateProperty(propertyFilename, "spread_width_max", prop.getString("spread_width_max"), logger);
                        helpers.updateProperty(propertyFilename, "spread_width_min", prop.getString("spread_width_min"), logger);
                        helpers.updateProperty(propertyFilename, "target_credit", prop.getString("target_credit"), logger);
                        helpers.updateProperty(propertyFilename, "min_credit", prop.getString("min_credit"), logger);
                        helpers.updateProperty(propertyFilename, "max_credit", prop.getString("max_credit"), logger);

                        helpers.updateProperty(propertyFilename, "itmProtectionDistance", prop.getString("itmProtectionDistance"), logger);
                        helpers.updateProperty(propertyFilename, "add_itm_protection", Boolean.toString(prop.getBoolean("add_itm_protection")), logger);

                        helpers.updateProperty(propertyFilename, "strategy_type", prop.getString("strategy_type"), logger);

                        // Re-enables the three buttons that were disabled when the frame opened,
                        // then disposes of the frame. A new frame is built on the next Settings
                        // click.
                        actStartBtn();
                        actSettingsBtn();
                        actHelpBtn();
                        settingsFrame.dispose();

                    }
                });

            }
        });

        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));


        startButton = new JButton("Start");
        startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        startButton.setFocusable(false);
        buttonPanel.add(startButton);
        // The focusable flag set just above is switched back on here, so Start is the one button
        // that can take keyboard focus.
        startButton.setFocusable(true);

        // Start does nothing itself beyond countDownLatch; the work it triggers belongs to
        // whatever waits on the latch.
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                countDownLatch();
            }
        });

        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        JPanel logPanel = new JPanel();
        logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.Y_AXIS));
        mainPanel.add(logPanel);

        // Fixed 30-pixel vertical gap between the button row and the log area.
        logPanel.add(Box.createRigidArea(new Dimension(0, 30)));

        textArea = new JTextArea();
        textArea.setEditable(false);

        // ALWAYS_UPDATE lets the caret, and so the scroll pane's view, follow text appended to the
        // area even when that text comes from a thread other than the event thread.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        JScrollPane scrollPane = new JScrollPane(textArea);
        logPanel.add(scrollPane);

        // Shows the window once every component has been added; validate then lays out the
        // component tree.
        setVisible(true);
        validate();

    }

    /**
     * Disables Settings and Start before counting down, so from then on neither the settings nor a
     * second Start click can reach the latch through these buttons. Help stays enabled.
     */
    public void countDownLatch() {
        deactSettingsBtn();
        deactStartBtn();
        // Lowers the shared latch by one; threads blocked in await on it resume once the count
        // reaches zero. Counting down a latch that is already at zero has no effect.
        latch.countDown();
    }

    /**
     * The enable and disable helpers below each change one button's enabled state and keep no
     * other state. The settings handler calls them as a pair, disabling all three buttons on open
     * and enabling all three on close.
     */
    public void deactHelpBtn() {
        helpButton.setEnabled(false);
    }

    public void actHelpBtn() {
        helpButton.setEnabled(true);
    }

    public void deactStartBtn() {
        startButton.setEnabled(false);
    }

    public void actStartBtn() {
        startButton.setEnabled(true);
    }

    public void deactSettingsBtn() {
        settingsButton.setEnabled(false);
    }

    public void actSettingsBtn() {
        settingsButton.setEnabled(true);
    }

    /**
     * Returns the live log area, not a copy, so callers write straight into the visible log.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

}
