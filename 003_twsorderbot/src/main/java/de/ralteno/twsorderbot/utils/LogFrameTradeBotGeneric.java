/*
 * Builds the bot's main window: a row of Help, Settings and Start buttons above a read-only log
 * area, tied to the rest of the program through a shared PropertiesConfiguration and a
 * CountDownLatch. Settings opens a form filled from prop; closing that form copies each field back
 * into prop and then passes each value, with propertyFilename, to Helpers.updateProperty. Start
 * disables Settings and Start and then counts the latch down once, so a thread waiting on a latch
 * of count one goes on. getTextArea returns the log area to callers.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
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
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Main frame; the constructor builds and shows the whole window, so no further setup call is
 * needed before use.
 */
public class LogFrameTradeBotGeneric extends JFrame
{
    /**
     * Log output area, assigned in the constructor and returned by getTextArea.
     */
    JTextArea textArea;
    /**
     * Same object the caller passed in, so values written here when the settings form closes are
     * seen by every other holder of that reference.
     */
    PropertiesConfiguration prop;
    /**
     * Used here only to call updateProperty for each settings key when the settings form closes.
     */
    Helpers he;
    String propertyFilename;

    /**
     * Held as fields so deactSettingsBtn and deactStartBtn can disable them after the constructor
     * returns.
     */
    JButton settingsButton;
    JButton startButton;


    /**
     * The latch is counted down when Start is pressed; iconFilename is looked up as a classpath
     * resource through this class.
     */
    public LogFrameTradeBotGeneric(String title, Logger logger, PropertiesConfiguration prop, Helpers he, CountDownLatch latch, String propertyFilename, String iconFilename)
    {
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;

        setSize(1200, 600);
        // Closing the main window ends the JVM, unlike the settings frame, which is only disposed.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Center the window on the screen
        setLocationRelativeTo(null);

        // Class.getResource resolves a name starting with "/" from the classpath root and any
        // other name relative to this class's package.
        URL icon_url = getClass()
                .getResource(iconFilename);
        ImageIcon icon = new ImageIcon(icon_url);
        setIconImage(icon.getImage());

        // Stacks the button row above the log panel.
        JPanel panel_first_block = new JPanel();
        panel_first_block.setLayout(new BoxLayout(panel_first_block, BoxLayout.Y_AXIS));
        add(panel_first_block);

        // horizontal Panel
        JPanel panel_buttons = new JPanel();
        panel_buttons.setLayout(new BoxLayout(panel_buttons, BoxLayout.X_AXIS));
        panel_first_block.add(panel_buttons);
        // With a Y_AXIS BoxLayout, LEFT_ALIGNMENT keeps the button row at the left edge instead of
        // centered.
        panel_buttons.setAlignmentX(LEFT_ALIGNMENT);

        // Help Button
        JButton helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        helpButton.setFocusable(false);
        panel_buttons.add(helpButton);
        helpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // An HTML editor pane lets the dialog render markup; setEditable(false) below
                // keeps it display-only.
                JEditorPane ep = new JEditorPane("text/html", "<html><body><br> Contact: support@tradebot.example <br></body></html>");

                ep.setEditable(false);
                // A null parent shows the dialog on its own, not tied to this frame.
                JOptionPane.showMessageDialog(null, ep, "TradeBot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // horizontal spacer
        panel_buttons.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Settings Button
        settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        panel_buttons.add(settingsButton);
        settingsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A new settings frame is built on every click, with fields filled from prop's
                // current values. It is disposed on close, which leaves the main window and the
                // application running.
                JFrame settings = new JFrame("Settings");
                settings.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // Setting the width and height of settings
                settings.setSize(400, 700);
                settings.setLocationRelativeTo(null);
                JPanel panel = new JPanel();

                panel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // GridLayout(0, 1) gives one column and as many equal-height rows as components,
                // so each empty JLabel added below acts as a blank spacer row.
                panel.setLayout(new GridLayout(0, 1));
                settings.add(panel);

                // technical Settings
                Font font = new Font("Arial",Font.BOLD,12);
                JLabel title_Technical = new JLabel("Technical");
                title_Technical.setFont(font);
                panel.add(title_Technical);
                panel.add(new JSeparator());

                panel.add(new JLabel("Account ID, e.g. U1234567890"));
                // If a key is absent, getString yields null and the field starts empty.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                panel.add(account_id);

                panel.add(new JLabel(""));
                panel.add(new JLabel("TWS Port, e.g. 7497"));
                JTextField port = new JTextField(prop.getString("port"));
                panel.add(port);

                panel.add(new JLabel(""));
                panel.add(new JLabel("TWS Client ID, e.g. 8"));
                JTextField client_id = new JTextField(prop.getString("client_id"));
                panel.add(client_id);
                panel.add(new JLabel(""));

                // General Settings
                JLabel title_General = new JLabel("General");
                title_General.setFont(font);
                panel.add(title_General);
                panel.add(new JSeparator());

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // getBoolean without a default needs the key present and boolean-valued in prop; a
                // missing key makes it throw instead of showing an unchecked box.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                panel.add(accept_legal_disclaimer);
                panel.add(new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."));

                JCheckBox check_Entry_Condition = new JCheckBox("Check entry conditions before entry?");
                check_Entry_Condition.setSelected(prop.getBoolean("Check_Entry_Condition"));
                panel.add(check_Entry_Condition);

                JCheckBox close_gui_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_gui_after_finish.setSelected(prop.getBoolean("close_gui_after_finish"));
                panel.add(close_gui_after_finish);

                // contracts multiplier
                panel.add(new JLabel("Number of Contracts"));
                JTextField contracts_amount = new JTextField();
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                panel.add(contracts_amount);

                panel.add(new JLabel(""));

                // Attach Stop Loss Order
                JCheckBox attach_sl_order = new JCheckBox("Attach Stop Loss Order");
                attach_sl_order.setSelected(prop.getBoolean("attach_sl_order"));
                panel.add(attach_sl_order);

                // sl target
                panel.add(new JLabel("Stop Loss in percent (%)"));
                JTextField sl_target = new JTextField();
                sl_target.setText(prop.getString("sl_target"));
                panel.add(sl_target);

                panel.add(new JLabel(""));

                // Attach Take Profit Order
                JCheckBox attach_tp_order = new JCheckBox("Attach Take Profit Order");
                attach_tp_order.setSelected(prop.getBoolean("attach_tp_order"));
                panel.add(attach_tp_order);

                // tp target
                panel.add(new JLabel("Take Profit in percent (%)"));
                JTextField tp_target = new JTextField();
                tp_target.setText(prop.getString("tp_target"));
                panel.add(tp_target);

                panel.add(new JSeparator());

                // Stop Limit Order Settings
                JLabel title_Stp_Lmt_Order_Settings = new JLabel("Stop Limit Order Settings");
                title_Stp_Lmt_Order_Settings.setFont(font);
                panel.add(title_Stp_Lmt_Order_Settings);
                panel.add(new JSeparator());

                // stp_lmt_offset
                panel.add(new JLabel("Stop Limit Order Offset"));
                JTextField stp_lmt_offset = new JTextField();
                stp_lmt_offset.setText(prop.getString("stp_lmt_offset"));
                panel.add(stp_lmt_offset);

                // buy_price_offset
                panel.add(new JLabel("Entry Price Order Offset"));
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                panel.add(buy_price_offset);

                // The close listener is added right after this inside the same click handler, on
                // the event thread, so it is attached before any close event on this frame can be
                // dispatched.
                settings.setVisible(true);

                // save the property file on closing
                settings.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // load data to prop, so he can update the properties

                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("Check_Entry_Condition", check_Entry_Condition.isSelected());
                        prop.setProperty("close_gui_after_finish", close_gui_after_finish.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("stp_lmt_offset", stp_lmt_offset.getText());
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("sl_target", sl_target.getText());
                        prop.setProperty("tp_target", tp_target.getText());
                        prop.setProperty("attach_sl_order", attach_sl_order.isSelected());
                        prop.setProperty("attach_tp_order", attach_tp_order.isSelected());

                        // Each key is read back from prop and handed to updateProperty as a
                        // string; boolean keys go through Boolean.toString, so the value passed is
                        // "true" or "false".
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "Check_Entry_Condition", Boolean.toString(prop.getBoolean("Check_Entry_Condition")), logger);
                        he.updateProperty(propertyFilename, "close_gui_after_finish", Boolean.toString(prop.getBoolean("close_gui_after_finish")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "stp_lmt_offset", prop.getString("stp_lmt_offset"), logger);
                        he.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        he.updateProperty(propertyFilename, "sl_target", prop.getString("sl_target"), logger);
                        he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), logger);
                        he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), logger);
                        he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), logger);
                    }
                });
            }
        });
        // horizontal spacer
        panel_buttons.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Start Button
        startButton = new JButton("Start");
        startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        startButton.setFocusable(false);
        panel_buttons.add(startButton);
        // Overrides the setFocusable(false) two lines above, leaving Start as the only one of the
        // three buttons that can take keyboard focus.
        startButton.setFocusable(true);
        startButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Buttons are disabled before the latch is released, so settings cannot be changed
                // once the waiting code runs. A second countDown on a latch already at zero would
                // change nothing; here the button is disabled after one press anyway.
                deactSettingsBtn();
                deactStartBtn();
                latch.countDown();
            }
        });
        // horizontal spacer
        panel_buttons.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // vertical log Panel
        JPanel panel_logs = new JPanel();
        // Vertical panel below the button row that holds the gap and the scrolling log.
        panel_logs.setLayout(new BoxLayout(panel_logs, BoxLayout.Y_AXIS));
        panel_first_block.add(panel_logs);

        // add space between the last panel and panel_logs
        panel_logs.add(Box.createRigidArea(new Dimension(0,30)));

        textArea = new JTextArea();
        textArea.setEditable(false);
        // ALWAYS_UPDATE moves the caret to each document change even when text is added from a
        // thread other than the event thread, so the scroll pane keeps following new log lines.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);
        panel_logs.add(scrollPane);

        // The frame is shown as the last step of construction, after all components have been
        // added; validate then lays them out.
        setVisible(true);
        validate();
    }

    /**
     * Nothing shown here re-enables the button once disabled.
     */
    public void deactSettingsBtn() {
        settingsButton.setEnabled(false);
    }
    public void deactStartBtn() {
        startButton.setEnabled(false);
    }

    /**
     * Returns the same JTextArea instance that sits in the window, so text set or appended through
     * it appears in the log view.
     */
    public JTextArea getTextArea() {
        return textArea;
    }
}
