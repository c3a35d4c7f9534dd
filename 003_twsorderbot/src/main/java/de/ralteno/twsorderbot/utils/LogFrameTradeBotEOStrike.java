/*
 * Builds the application's main window: a row of Help, Settings and Start buttons above a
 * scrolling read-only text area that other code fills through getTextArea. The Settings button
 * opens a form filled from the shared PropertiesConfiguration. When that form is closed, its
 * values are copied back into the configuration and written key by key to the properties file
 * through the Helpers object. Start disables the Settings and Start buttons and counts down the
 * shared CountDownLatch. Once the latch count is zero, closing a settings form no longer saves
 * anything.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The frame is fully built and shown by its constructor; after that, callers only use getTextArea
 * and the button-disabling methods.
 */
public class LogFrameTradeBotEOStrike extends JFrame {
    /**
     * Read-only log area, created in the constructor and handed out by getTextArea.
     */
    JTextArea textArea;
    /**
     * Shared configuration: read to fill the settings form and written when that form closes.
     */
    PropertiesConfiguration prop;
    /**
     * Used only by the settings form's closing handler, to write each changed key to the file
     * named by propertyFilename.
     */
    Helpers he;
    String propertyFilename;
    /**
     * Kept as fields, not locals, so deactSettingsBtn and deactStartBtn can disable the buttons
     * after construction.
     */
    JButton settingsButton;
    JButton startButton;

    /**
     * Shared with the code that created this frame. The Start button counts it down, and the
     * settings closing handler checks whether its count is already zero.
     */
    CountDownLatch latch;

    /**
     * The logger parameter is used only inside the settings closing handler. iconpath is resolved
     * as a resource relative to this class.
     */
    public LogFrameTradeBotEOStrike(String name, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconpath) {
        super(name);
        this.prop = prop;
        this.he = he;
        this.propertyFilename= propertyFilename;
        this.latch = latch;
        // The size is set before setLocationRelativeTo, because centering uses the window's
        // current size.
        setSize(1200, 600);
        //Set the window to center of the screen
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
        // getResource looks iconpath up on the classpath, relative to this class's package unless
        // it starts with a slash.
        URL iconURL = getClass().getResource(iconpath);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());

        // A vertical BoxLayout stacks the button row above the text panel, in the order they are
        // added.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        add(mainPanel);

        // A horizontal BoxLayout places the buttons left to right, in the order they are added.
        JPanel buttonRow = new JPanel();
        buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
        mainPanel.add(buttonRow);
        buttonRow.setAlignmentX(LEFT_ALIGNMENT);

        // Non-focusable, like the Settings button, so clicking it does not take keyboard focus
        // away.
        JButton helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(LEFT_ALIGNMENT);
        helpButton.setFocusable(false);
        buttonRow.add(helpButton);

        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The pane renders its content as HTML and is made read-only, so the dialog shows
                // static contact text.
                JEditorPane jep = new JEditorPane("text/html", "<html><body>" +
                        "<br> Contact: support@mail.example <br>" +
                        "</body></html>");
                jep.setEditable(false);

                // A null parent centers the dialog on the screen rather than over this frame.
                JOptionPane.showMessageDialog(null, jep, "App", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        // A fixed 8-pixel horizontal gap; min, preferred and max sizes are equal, so the gap never
        // stretches.
        buttonRow.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        buttonRow.add(settingsButton);

        // Each click builds a new settings window and new widgets filled from the current prop
        // values. If two windows are open at once, each one saves its own values on close, and the
        // last one closed wins.
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFrame settingsWindow = new JFrame("Settings");
                // DISPOSE_ON_CLOSE releases only this window. The main frame's EXIT_ON_CLOSE would
                // end the whole application.
                settingsWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsWindow.setSize(500, 900);
                settingsWindow.setLocationRelativeTo(null);

                JPanel settingspanel = new JPanel();
                settingspanel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // Zero rows with one column gives a single column of equal-height rows, one per
                // component. The empty JLabels added below act as blank spacer rows.
                settingspanel.setLayout(new GridLayout(0, 1));
                settingsWindow.add(settingspanel);

                // One bold font, shared by the three section headings.
                Font font = new Font("Arial", Font.BOLD, 12);

                // TWS Connection
                JLabel twsConnection = new JLabel("Technical");
                twsConnection.setFont(font);
                settingspanel.add(twsConnection);
                settingspanel.add(new JSeparator());

                JLabel AccLabel = new JLabel("Account ID, e.g. U1234567890");
                settingspanel.add(AccLabel);
                // getString returns the stored text; the field text is what is saved back under
                // the same key on close.
                JTextField account_id = new JTextField(LogFrameTradeBotEOStrike.this.prop.getString("account_id"));
                settingspanel.add(account_id);
                settingspanel.add(new JLabel(""));

                JLabel PortLabel = new JLabel("TWS Port, e.g. 7497");
                settingspanel.add(PortLabel);
                JTextField port = new JTextField(LogFrameTradeBotEOStrike.this.prop.getString("port"));
                settingspanel.add(port);
                settingspanel.add(new JLabel(""));

                JLabel ClientIdLabel = new JLabel("TWS Client ID, e.g. 12");
                settingspanel.add(ClientIdLabel);
                JTextField client_id = new JTextField(LogFrameTradeBotEOStrike.this.prop.getString("client_id"));
                settingspanel.add(client_id);
                settingspanel.add(new JLabel(""));

                //General Configuration
                JLabel title = new JLabel("General");
                title.setFont(font);
                settingspanel.add(title);
                settingspanel.add(new JSeparator());

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // getBoolean is called without a default, so each boolean key shown here is
                // expected in the loaded configuration.
                accept_legal_disclaimer.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("accept_legal_disclaimer"));
                settingspanel.add(accept_legal_disclaimer);
                JLabel disclaimerLabel = new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot.");
                settingspanel.add(disclaimerLabel);

                JCheckBox checkEntryCondition = new JCheckBox("Check entry conditions before entry?");
                checkEntryCondition.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("Check_Entry_Condition"));
                settingspanel.add(checkEntryCondition);

                JCheckBox close_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_after_finish.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("close_gui_after_finish"));
                settingspanel.add(close_after_finish);

                JLabel licenseKeyConfig = new JLabel("License Key");
                settingspanel.add(licenseKeyConfig);
                // A password field masks the license key on screen. On close its text is read back
                // with getPassword.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(LogFrameTradeBotEOStrike.this.prop.getString("license_key"));
                settingspanel.add(license_key);
                settingspanel.add(new JLabel(""));

                // Trade Configuration
                JLabel TradeConfig = new JLabel("Trade Configuration");
                TradeConfig.setFont(font);
                settingspanel.add(TradeConfig);
                settingspanel.add(new JSeparator());

                JLabel MultiplierLabel = new JLabel("Number of Contracts");
                settingspanel.add(MultiplierLabel);
                JTextField contracts_amount = new JTextField();
                // The "Number of Contracts" field is stored under the key contracts_multiplier,
                // not under a key matching its label.
                contracts_amount.setText(LogFrameTradeBotEOStrike.this.prop.getString("contracts_multiplier"));
                settingspanel.add(contracts_amount);
                settingspanel.add(new JLabel(""));

                JCheckBox slOrder = new JCheckBox("Attach Stop Loss Order");
                slOrder.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("attach_sl_order"));
                settingspanel.add(slOrder);

                JCheckBox slOutsideRth = new JCheckBox("Stop Loss outside regular trading hours (only for SPX)?");
                slOutsideRth.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("sl_order_outside_rht"));
                settingspanel.add(slOutsideRth);

                JLabel sl_targetLabel = new JLabel("Stop Loss in percent (%)");
                settingspanel.add(sl_targetLabel);
                JTextField sl_target = new JTextField();
                sl_target.setText(LogFrameTradeBotEOStrike.this.prop.getString("sl_target"));
                settingspanel.add(sl_target);
                settingspanel.add(new JLabel(""));

                JCheckBox tpOrder = new JCheckBox("Attach Take Profit Order");
                tpOrder.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("attach_tp_order"));
                settingspanel.add(tpOrder);

                JCheckBox tpOutsideRth = new JCheckBox("Take Profit outside regular trading hours (only for SPX)?");
                tpOutsideRth.setSelected(LogFrameTradeBotEOStrike.this.prop.getBoolean("tp_order_outside_rht"));
                settingspanel.add(tpOutsideRth);

                JLabel tp_targetLabel = new JLabel("Take Profit in percent (%)");
                settingspanel.add(tp_targetLabel);
                JTextField tp_target = new JTextField();
                tp_target.setText(LogFrameTradeBotEOStrike.this.prop.getString("tp_target"));
                settingspanel.add(tp_target);


                // Stop Limit Orders
                settingspanel.add(new JSeparator());
                JLabel stopLimitConfig = new JLabel("Stop Limit Order Settings");
                stopLimitConfig.setFont(font);
                settingspanel.add(stopLimitConfig);
                settingspanel.add(new JSeparator());

                JLabel stp_lmt_offsetLabel = new JLabel("Stop Limit Order Offset");
                settingspanel.add(stp_lmt_offsetLabel);
                JTextField stp_lmt_offset = new JTextField();
                stp_lmt_offset.setText(LogFrameTradeBotEOStrike.this.prop.getString("stp_lmt_offset"));
                settingspanel.add(stp_lmt_offset);

                JLabel buy_price_offsetLabel = new JLabel("Entry Price Order Offset");
                settingspanel.add(buy_price_offsetLabel);
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(LogFrameTradeBotEOStrike.this.prop.getString("buy_price_offset"));
                settingspanel.add(buy_price_offset);

                // The closing listener is attached after the window is shown. It runs when the
                // user closes this window, before DISPOSE_ON_CLOSE disposes it.
                settingsWindow.setVisible(true);

                settingsWindow.addWindowListener(new WindowAdapter() {
                    // Update all values on the "X" click.
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Once the run is released, the settings stay as they were.
                        if (LogFrameTradeBotEOStrike.this.latch.getCount() == 0) {
                            // Returning here skips both the in-memory update and the file writes,
                            // so nothing typed into the form is kept.
                            return;
                        }
                        // Connection
                        LogFrameTradeBotEOStrike.this.prop.setProperty("account_id", account_id.getText());
                        // Text fields are stored as typed, with no number parsing or range checks.
                        // An empty field is stored as an empty string.
                        LogFrameTradeBotEOStrike.this.prop.setProperty("port", port.getText());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("client_id", client_id.getText());
                        // General
                        LogFrameTradeBotEOStrike.this.prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        // Check boxes are stored as Boolean objects; the file writes below turn
                        // them back into "true" or "false" strings.
                        LogFrameTradeBotEOStrike.this.prop.setProperty("Check_Entry_Condition", checkEntryCondition.isSelected());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("close_gui_after_finish", close_after_finish.isSelected());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // Order Config
                        LogFrameTradeBotEOStrike.this.prop.setProperty("stp_lmt_offset", stp_lmt_offset.getText());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        // SL & TP
                        LogFrameTradeBotEOStrike.this.prop.setProperty("sl_target", sl_target.getText());
                        // All values are copied into prop before any file write, because the
                        // writes below read their values back from prop rather than from the
                        // widgets.
                        LogFrameTradeBotEOStrike.this.prop.setProperty("tp_target", tp_target.getText());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("attach_sl_order", slOrder.isSelected());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("attach_tp_order", tpOrder.isSelected());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("tp_order_outside_rht", tpOutsideRth.isSelected());
                        LogFrameTradeBotEOStrike.this.prop.setProperty("sl_order_outside_rht", slOutsideRth.isSelected());
                        //License key
                        LogFrameTradeBotEOStrike.this.prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // Update the configuration file.
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "account_id", LogFrameTradeBotEOStrike.this.prop.getString("account_id"), logger);
                        // Each key is written by its own updateProperty call, with the file name,
                        // the key, its current string value and the constructor's logger. Ten
                        // calls write string values and six write booleans, covering the same
                        // sixteen keys set above.
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "port", LogFrameTradeBotEOStrike.this.prop.getString("port"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "client_id", LogFrameTradeBotEOStrike.this.prop.getString("client_id"), logger);
                        // Boolean.toString turns getBoolean's result into the literal "true" or
                        // "false" for the file. For example, an unchecked disclaimer box is
                        // written as "false".
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "accept_legal_disclaimer", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("accept_legal_disclaimer")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "Check_Entry_Condition", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("Check_Entry_Condition")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "close_gui_after_finish", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("close_gui_after_finish")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "contracts_multiplier", LogFrameTradeBotEOStrike.this.prop.getString("contracts_multiplier"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "stp_lmt_offset", LogFrameTradeBotEOStrike.this.prop.getString("stp_lmt_offset"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "buy_price_offset", LogFrameTradeBotEOStrike.this.prop.getString("buy_price_offset"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "sl_target", LogFrameTradeBotEOStrike.this.prop.getString("sl_target"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "tp_target", LogFrameTradeBotEOStrike.this.prop.getString("tp_target"), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "attach_tp_order", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("attach_tp_order")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "attach_sl_order", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("attach_sl_order")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "tp_order_outside_rht", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("tp_order_outside_rht")), logger);
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "sl_order_outside_rht", Boolean.toString(LogFrameTradeBotEOStrike.this.prop.getBoolean("sl_order_outside_rht")), logger);
                        // The license key goes to the file as plain text, as produced by
                        // String.valueOf on the password field's characters.
                        LogFrameTradeBotEOStrike.this.he.updateProperty(LogFrameTradeBotEOStrike.this.propertyFilename, "license_key", LogFrameTradeBotEOStrike.this.prop.getString("license_key"), logger);
                    }
                });
            }
        });
        // The same fixed 8-pixel gap separates Settings from Start.
        buttonRow.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        startButton = new JButton("Start");
        startButton.setAlignmentX(LEFT_ALIGNMENT);
        startButton.setFocusable(false);
        buttonRow.add(startButton);
        startButton.setFocusable(true);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every Start click goes through countDownLatch, which disables both buttons
                // before releasing the latch.
                countDownLatch();
            }
        });
        // A trailing fixed gap after the last button.
        buttonRow.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // the text area row
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        mainPanel.add(textPanel);

        // A fixed 30-pixel vertical gap between the button row and the text area.
        textPanel.add(Box.createRigidArea(new Dimension(0, 30)));
        // JText field
        this.textArea = new JTextArea();
        // Read-only, so the user cannot edit the log; text is added only through code that holds
        // getTextArea's result.
        this.textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) this.textArea.getCaret();
        // ALWAYS_UPDATE moves the caret on every document change, even when the change comes from
        // a thread other than the event thread. Appended text therefore keeps the scroll pane at
        // the newest line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // The scroll pane supplies scroll bars once the text grows beyond the visible area.
        JScrollPane scrollPane = new JScrollPane(this.textArea);
        textPanel.add(scrollPane);
        // Shown only after all components are added; validate then lays them out.
        setVisible(true);
        validate();
    }


    // Deactivates the settings and start button
    public void deactSettingsBtn() {
        // Only the Settings button is disabled here. A settings window that is already open stays
        // open, and its closing handler decides whether to save by checking the latch.
        settingsButton.setEnabled(false);
    }

    /**
     * Disabling Start blocks further clicks, so the button cannot count the latch down again.
     */
    public void deactStartBtn() {
        startButton.setEnabled(false);
    }

    /**
     * The buttons are disabled before countDown. For a latch created with a count of one, a single
     * call drops the count to zero and lets any threads waiting on it continue. On a count already
     * at zero, countDown has no effect.
     */
    public void countDownLatch(){
        deactSettingsBtn();
        deactStartBtn();
        this.latch.countDown();
    }
    // JText field
    public JTextArea getTextArea() {
        // Returns the live component, not a copy, so text appended by callers appears in this
        // window.
        return textArea;
    }
}
