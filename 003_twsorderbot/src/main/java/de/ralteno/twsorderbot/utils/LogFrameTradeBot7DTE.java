/*
 * Shows the bot's main Swing window: a toolbar with Help, Settings and Start buttons above a
 * read-only log area that other code fills through getTextArea. The constructor builds the whole
 * UI and makes it visible, and each button registers its own listener. Settings opens a form
 * filled from the shared PropertiesConfiguration, and closing that form writes every field back
 * into it and into the property file through Helpers. Start disables Settings and itself, then
 * counts down the latch passed in by the caller, so a thread waiting on that latch can begin once
 * the user is ready.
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class LogFrameTradeBot7DTE extends JFrame {
    /**
     * Log output area; getTextArea hands it to callers that append log lines.
     */
    JTextArea textArea;
    /**
     * Configuration shared with the caller; the settings form reads its initial values from here
     * and writes edited values back into it on close.
     */
    PropertiesConfiguration prop;
    Helpers helpers;
    String propertyFilename;
    JButton settingsButton;
    JButton startButton;
    /**
     * Latch supplied by the caller; the Start button counts it down once.
     */
    CountDownLatch latch;

    /**
     * The strategy string becomes the window title; iconPath is resolved with Class.getResource,
     * so without a leading slash it is relative to this class's package.
     */
    public LogFrameTradeBot7DTE(String strategy, Logger logger, PropertiesConfiguration prop, Helpers helpers, CountDownLatch latch, String propertyFilename, String iconPath) {
        super(strategy);
        this.prop = prop;
        this.helpers = helpers;
        this.propertyFilename = propertyFilename;
        this.latch = latch;

        // configure the window
        this.setSize(1200, 600);
        // Closing the main window ends the whole JVM, not just this frame.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A null reference component centres the window on the screen.
        this.setLocationRelativeTo(null);
        URL iconURL = getClass().getResource(iconPath);
        ImageIcon icon = new ImageIcon(iconURL);
        this.setIconImage(icon.getImage());

        // Main window layout
        JPanel windowContentPanel = new JPanel();
        // Stacks the toolbar above the log panel vertically.
        windowContentPanel.setLayout(new BoxLayout(windowContentPanel, BoxLayout.Y_AXIS));
        this.add(windowContentPanel);

        // Setting up toolbar
        JPanel toolbarPanel = new JPanel();
        toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.X_AXIS));
        windowContentPanel.add(toolbarPanel);
        toolbarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Help button
        JButton helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Toolbar buttons do not take keyboard focus when clicked.
        helpButton.setFocusable(false);
        toolbarPanel.add(helpButton);
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog body is HTML so it can show a clickable link alongside the contact
                // text.
                JEditorPane editorPane = new JEditorPane("text/html", "<html><body>" +
                        "Here you can find the documentation: "
                        + "<a href=" + ">Link</a>" + "<br> " +
                        "<br> Contact: support@vendor.example " +
                        "<br>" +
                        "</body></html>");
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the document; hover enter and exit events
                        // are ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://docs.vendor.example/manual.pdf"));
                            } catch (IOException | URISyntaxException ex) {
                                // Browser or URI failures are rethrown unchecked, so they surface
                                // on the Swing event thread instead of being silently dropped.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // The pane must be read-only for hyperlink events to fire when a link is clicked.
                editorPane.setEditable(false);
                JOptionPane.showMessageDialog(null, editorPane,
                        "OrderConnect", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        // Fixed 8-pixel horizontal gap; minimum, preferred and maximum sizes are equal so the gap
        // never stretches.
        toolbarPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Settings Dialog
        settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        toolbarPanel.add(settingsButton);
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh settings window is built on every click, so opening it twice gives two
                // independent forms that each save on close.
                JFrame settingsDialog = new JFrame("Settings");

                settingsDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsDialog.setSize(500, 700);
                settingsDialog.setLocationRelativeTo(null);

                JPanel panel = new JPanel();
                panel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // Zero rows with one column means the grid grows one full-width row per added
                // component, and every row gets the same height.
                panel.setLayout(new GridLayout(0, 1));
                settingsDialog.add(panel);

                Font headlineFont = new Font("Arial", Font.BOLD, 12);

                JLabel label;

                // -------------------------------------------------------------------------
                // Technical
                // -------------------------------------------------------------------------
                label = new JLabel("Technical");
                label.setFont(headlineFont);
                panel.add(label);
                panel.add(new JSeparator());

                // Account ID
                panel.add(new JLabel("Account ID, e.g. U1234567890"));
                // Each field is prefilled from the current configuration, so reopening the form
                // shows the values saved last time.
                final JTextField account_id = new JTextField(prop.getString("account_id"));
                panel.add(account_id);
                // Blank labels fill a grid row as spacing between groups.
                panel.add(new JLabel(""));

                // TWS Port
                panel.add(new JLabel("TWS Port, e.g. 7497"));
                final JTextField port = new JTextField(prop.getString("port"));
                panel.add(port);
                panel.add(new JLabel(""));

                // TWS Client ID
                panel.add(new JLabel("TWS Client ID, e.g. 5"));
                final JTextField client_id = new JTextField(prop.getString("client_id"));
                panel.add(client_id);
                panel.add(new JLabel(""));

                // -------------------------------------------------------------------------
                // General
                // -------------------------------------------------------------------------
                label = new JLabel("General");
                label.setFont(headlineFont);
                panel.add(label);
                panel.add(new JSeparator());

                // Legal disclaimer accept
                final JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // Check boxes read booleans from the configuration, so these keys are expected to
                // hold boolean values.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                panel.add(accept_legal_disclaimer);
                panel.add(new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."));

                // Check entry conditions before entry
                final JCheckBox entry_condition = new JCheckBox("Check entry conditions before entry?");
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                panel.add(entry_condition);

                // Close App after finishing all trades
                final JCheckBox close_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_after_finish.setSelected(prop.getBoolean("close_gui_after_finish"));
                panel.add(close_after_finish);

                panel.add(new JLabel("License Key"));
                // A password field masks the license key on screen while still loading the stored
                // value.
                final JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                panel.add(license_key);
                panel.add(new JLabel(""));

                // -------------------------------------------------------------------------
                // Trade Configuration
                // -------------------------------------------------------------------------
                label = new JLabel("Trade Configuration");
                label.setFont(headlineFont);
                panel.add(label);
                panel.add(new JSeparator());

                // Contracts Multiplier
                panel.add(new JLabel("Number of Contracts"));
                final JTextField contracts_amount = new JTextField();
                // Text is taken as typed; nothing here checks that the contract count, port or
                // offset is numeric.
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                panel.add(contracts_amount);
                panel.add(new JLabel(""));

                // Cutoff time check
                final JCheckBox cut_off_time = new JCheckBox("Check cutoff time");
                cut_off_time.setSelected(prop.getBoolean("check_cut_off_time"));
                panel.add(cut_off_time);

                // Buy Price offset
                panel.add(new JLabel("Entry Price Order Offset"));
                final JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                panel.add(buy_price_offset);
                panel.add(new JLabel(""));

                // TP Outside RTH
                final JCheckBox tp_o_rth = new JCheckBox("Take Profit outside regular trading hours?");
                tp_o_rth.setSelected(prop.getBoolean("tp_order_outside_rht"));
                panel.add(tp_o_rth);

                // SL Outside RTH
                final JCheckBox sl_o_rth = new JCheckBox("Stop Loss outside regular trading hours?");
                sl_o_rth.setSelected(prop.getBoolean("sl_order_outside_rht"));
                panel.add(sl_o_rth);

                // Adding the listener after the window is shown still works because closing can
                // only happen after this handler returns on the event thread.
                settingsDialog.setVisible(true);
                // Settings are saved only when this window is closed, never while it is open. A
                // window is disposed on close, so closing it leaves the application running.
                settingsDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // First the in-memory configuration is updated so the running code sees
                        // the new values at once, then the same values are written to the file
                        // below.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        // Booleans go in as Boolean objects; the file writes below read them back
                        // with getBoolean and turn them into "true" or "false" text.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());
                        prop.setProperty("close_gui_after_finish", close_after_finish.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        // getPassword returns a char array; String.valueOf joins it into the
                        // string that is stored.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("check_cut_off_time", cut_off_time.isSelected());
                        prop.setProperty("tp_order_outside_rht", tp_o_rth.isSelected());
                        prop.setProperty("sl_order_outside_rht", sl_o_rth.isSelected());

                        // Each key is written to the file with its own updateProperty call,
                        // passing the logger so that Helpers has a logger to report with.
                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);

                        // Example: if the disclaimer box is ticked, getBoolean yields true and the
                        // file receives the text "true".
                        helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        helpers.updateProperty(propertyFilename, "close_gui_after_finish", Boolean.toString(prop.getBoolean("close_gui_after_finish")), logger);
                        helpers.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helpers.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                        helpers.updateProperty(propertyFilename, "check_cut_off_time", Boolean.toString(prop.getBoolean("check_cut_off_time")), logger);
                        helpers.updateProperty(propertyFilename, "tp_order_outside_rht", Boolean.toString(prop.getBoolean("tp_order_outside_rht")), logger);
                        helpers.updateProperty(propertyFilename, "sl_order_outside_rht", Boolean.toString(prop.getBoolean("sl_order_outside_rht")), logger);
                    }
                });

            }
        });
        // Same fixed 8-pixel gap between Settings and Start.
        toolbarPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));
        // Button to start the main routine
        startButton = new JButton("Start");
        startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        startButton.setFocusable(false);
        toolbarPanel.add(startButton);
        // Start is made focusable again after the shared setup above, unlike the other two
        // buttons.
        startButton.setFocusable(true);
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Delegates to countDownLatch so the same disable-and-release step can also be
                // triggered from code.
                countDownLatch();
            }
        });
        toolbarPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Log panel
        JPanel logAreaPanel = new JPanel();
        logAreaPanel.setLayout(new BoxLayout(logAreaPanel, BoxLayout.Y_AXIS));
        windowContentPanel.add(logAreaPanel);
        // Fixed 30-pixel vertical gap between the toolbar and the log.
        logAreaPanel.add(Box.createRigidArea(new Dimension(0, 30))); // margin to the toolbar
        // Log text area in the center
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to the end on every document change, even from non-event
        // threads, so the scroll pane keeps showing the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        logAreaPanel.add(new JScrollPane(textArea));

        this.setVisible(true);
        // Lays out the components again after the frame has been shown.
        this.validate();
    }

    /**
     * Both buttons are disabled before the latch is released, so settings cannot be edited once
     * the run starts, and the Start button can release the latch only once.
     */
    public void countDownLatch() {
        deactSettingsBtn();
        deactStartBtn();
        // Releases a thread waiting on the latch once the count reaches zero; with a count of one,
        // a single click is enough.
        this.latch.countDown();
    }

    /**
     * Greys out Settings; nothing in this class enables it again.
     */
    public void deactSettingsBtn() {
        this.settingsButton.setEnabled(false);
    }

    /**
     * Greys out Start so the latch cannot be counted down again from the button.
     */
    public void deactStartBtn() {
        this.startButton.setEnabled(false);
    }

    /**
     * Returns the live text area, not a copy, so text appended by callers appears directly in the
     * window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }


}
