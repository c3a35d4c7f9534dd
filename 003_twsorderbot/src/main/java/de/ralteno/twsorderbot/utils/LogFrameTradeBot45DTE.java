/*
 * Builds the bot's main window: a row with a help button and a settings button above a read-only,
 * scrolling text area that getTextArea hands to callers. The help button shows an HTML dialog
 * whose link click opens a fixed web address in the system browser. The settings button opens a
 * separate window whose fields are filled from the shared PropertiesConfiguration. When that
 * window is closed, every value is copied back into that same configuration object and then
 * written key by key to the properties file through Helpers.updateProperty, using the logger given
 * to the constructor. The configuration, helper and file name are kept in fields so the nested
 * listeners can reach them.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Component;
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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Every listener is an anonymous inner class and reaches the shared state through
 * LogFrameTradeBot45DTE.this rather than through copies.
 */
public class LogFrameTradeBot45DTE extends JFrame {
    /**
     * Assigned once, near the end of the constructor, after the button row has been built.
     */
    JTextArea textArea;

    /**
     * The settings window reads its starting values from this instance and writes edits back into
     * it, so any other holder of the same object sees the saved values.
     */
    PropertiesConfiguration prop;
    Helpers he;
    /**
     * Passed unchanged as the target file to every updateProperty call made when the settings
     * window closes.
     */
    String propertyFilename;

    /**
     * The logger is not stored in a field; the settings close listener captures it as an
     * effectively final parameter. imagePath is resolved with Class.getResource, so a leading
     * slash means the classpath root and anything else is relative to this class's package.
     */
    public LogFrameTradeBot45DTE(String title, Logger logger, PropertiesConfiguration prop, Helpers he, String propertyFilename, String imagePath) {
        super(title);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;

        //Window size and position
        setSize(900, 600);
        // Closing the main window ends the whole JVM, unlike the settings window, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A null reference component centers the frame on the screen.
        setLocationRelativeTo(null);
        //Imagepath for Icon of window

        URL imageUrl = getClass().getResource(imagePath);
        // The icon is built from the resource URL found above.
        setIconImage(new ImageIcon(imageUrl).getImage());


        //Buttons

        JPanel mainPanel = new JPanel();
        // Y_AXIS stacks children in insertion order, so the button row sits above the log panel
        // added later.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        add(mainPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        mainPanel.add(buttonPanel);
        // Inside a BoxLayout, left alignment keeps the button row pinned to the left edge instead
        // of centered.
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Non-focusable buttons do not take keyboard focus when clicked.
        helpButton.setFocusable(false);
        buttonPanel.add(helpButton);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog body is HTML in a JEditorPane so the text can hold a clickable link;
                // the address opened comes from the listener below, not from the anchor.
                JEditorPane pane = new JEditorPane("text/html", "<html><body>Here you can find the documentation: <a href=" + ">" + "Link" + "</a>" +
                        "<br> <br> " +
                        "Contact: support@vendor.example" +
                        " <br></body></html>");
                pane.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hover events (ENTERED,
                        // EXITED) reach this method too and are ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://downloads.vendor.example/45DTE_Trade_Kurzanleitung.pdf"));
                            } catch (IOException | URISyntaxException ex) {
                                // Browser and URI failures are rethrown unchecked, so they surface
                                // on the event dispatch thread instead of in the dialog.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // An HTML JEditorPane fires hyperlink events only while it is not editable, so
                // this line is what makes the link clickable.
                pane.setEditable(false);
                // Modal dialog centered on screen; the click handler returns only after it is
                // dismissed.
                JOptionPane.showMessageDialog(null, pane, "TradeBot", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        //Abstand zwischen Buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        JButton settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        buttonPanel.add(settingsButton);
        settingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent we) {
                // A fresh settings frame is built on every click, so several can be open at once
                // and each writes its own field values when it closes.
                JFrame settingsFrame = new JFrame("Settings");
                settingsFrame.setSize(400, 700);
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setLocationRelativeTo(null);

                JPanel settingsPanel = new JPanel();
                settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // Zero rows with one column means any number of equal-height rows; empty JLabels
                // and separators each take a full row and serve as spacing.
                settingsPanel.setLayout(new GridLayout(0, 1));
                settingsFrame.add(settingsPanel);

                Font font = new Font("Arial", Font.BOLD, 12);

                JLabel technicalLabel = new JLabel("Technical");
                technicalLabel.setFont(font);
                settingsPanel.add(technicalLabel);
                settingsPanel.add(new JSeparator());

                settingsPanel.add(new JLabel("Account ID, e.g. U1234567890"));
                // Text fields start with the current configuration value as a string.
                JTextField account_id = new JTextField(LogFrameTradeBot45DTE.this.prop.getString("account_id"));
                settingsPanel.add(account_id);
                settingsPanel.add(new JLabel(""));

                settingsPanel.add(new JLabel("TWS Port, e.g. 7497"));
                JTextField port = new JTextField(LogFrameTradeBot45DTE.this.prop.getString("port"));
                settingsPanel.add(port);
                settingsPanel.add(new JLabel(""));

                settingsPanel.add(new JLabel("TWS Client ID, e.g. 5"));
                JTextField client_id = new JTextField(LogFrameTradeBot45DTE.this.prop.getString("client_id"));
                settingsPanel.add(client_id);
                settingsPanel.add(new JLabel(""));

                JLabel generalLabel = new JLabel("General");
                generalLabel.setFont(font);
                settingsPanel.add(generalLabel);
                settingsPanel.add(new JSeparator());

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // getBoolean without a default throws when the key is absent, so each boolean key
                // read here must already exist in the configuration before the window opens.
                accept_legal_disclaimer.setSelected(LogFrameTradeBot45DTE.this.prop.getBoolean("accept_legal_disclaimer"));
                settingsPanel.add(accept_legal_disclaimer);
                settingsPanel.add(new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."));

                JCheckBox o4w = new JCheckBox("Check O4W Indicator and VIX term structure before entry?");
                o4w.setSelected(LogFrameTradeBot45DTE.this.prop.getBoolean("Check_O4W_Candle_Green_Condition"));
                settingsPanel.add(o4w);


                JCheckBox close_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_after_finish.setSelected(LogFrameTradeBot45DTE.this.prop.getBoolean("close_gui_after_finish"));
                settingsPanel.add(close_after_finish);

                settingsPanel.add(new JLabel("Number of Contracts"));
                JTextField contracts_amount = new JTextField();
                // The "Number of Contracts" field is backed by the contracts_multiplier key.
                contracts_amount.setText(LogFrameTradeBot45DTE.this.prop.getString("contracts_multiplier"));
                settingsPanel.add(contracts_amount);
                settingsPanel.add(new JLabel(""));

                JCheckBox sl = new JCheckBox("Attach Stop Loss Order");
                sl.setSelected(LogFrameTradeBot45DTE.this.prop.getBoolean("attach_sl_order"));
                settingsPanel.add(sl);

                settingsPanel.add(new JLabel("Stop Loss in percent (%)"));
                JTextField sl_target = new JTextField();
                sl_target.setText(LogFrameTradeBot45DTE.this.prop.getString("sl_target"));
                settingsPanel.add(sl_target);
                settingsPanel.add(new JLabel(""));

                JCheckBox tp = new JCheckBox("Attach Take Profit Order");
                tp.setSelected(LogFrameTradeBot45DTE.this.prop.getBoolean("attach_tp_order"));
                settingsPanel.add(tp);

                settingsPanel.add(new JLabel("Take Profit in percent (%)"));
                JTextField tp_target = new JTextField();
                tp_target.setText(LogFrameTradeBot45DTE.this.prop.getString("tp_target"));
                settingsPanel.add(tp_target);
                settingsPanel.add(new JSeparator());

                JLabel stopLimitLabel = new JLabel("Stop Limit Order Settings");
                stopLimitLabel.setFont(font);
                settingsPanel.add(stopLimitLabel);
                settingsPanel.add(new JSeparator());


                settingsPanel.add(new JLabel("Stop Limit Order Offset"));
                JTextField stp_lmt_offset = new JTextField();
                stp_lmt_offset.setText(LogFrameTradeBot45DTE.this.prop.getString("stp_lmt_offset"));
                settingsPanel.add(stp_lmt_offset);

                settingsPanel.add(new JLabel("Entry Price Order Offset"));
                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(LogFrameTradeBot45DTE.this.prop.getString("buy_price_offset"));
                settingsPanel.add(buy_price_offset);

                // The frame is shown before the close listener is attached; closing is only
                // possible after this handler returns, so no close is missed.
                settingsFrame.setVisible(true);
                // Values are saved only when this window is closed. Its close operation
                // disposes it, so windowClosing still fires and the app keeps running.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent winEvt) {
                        // These locals shadow the outer fields with the same references.
                        PropertiesConfiguration prop = LogFrameTradeBot45DTE.this.prop;
                        Helpers he = LogFrameTradeBot45DTE.this.he;
                        String propertyFilename = LogFrameTradeBot45DTE.this.propertyFilename;
                        // Text fields are stored as the raw field text; checkboxes below are
                        // stored as Boolean values.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("Check_O4W_Candle_Green_Condition", o4w.isSelected());
                        prop.setProperty("close_gui_after_finish", close_after_finish.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("stp_lmt_offset", stp_lmt_offset.getText());
                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        prop.setProperty("sl_target", sl_target.getText());
                        prop.setProperty("tp_target", tp_target.getText());
                        prop.setProperty("attach_sl_order", sl.isSelected());
                        prop.setProperty("attach_tp_order", tp.isSelected());
                        // After the in-memory update, each key is persisted with its own call; the
                        // value passed is read back from the configuration just updated, so file
                        // and memory hold the same text.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        // Booleans are written as text, for example a checked box gives
                        // setProperty true, getBoolean true and the string "true" in the file.
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "Check_O4W_Candle_Green_Condition", Boolean.toString(prop.getBoolean("Check_O4W_Candle_Green_Condition")), logger);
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

        //Abstand nach den Buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        JPanel logPanel = new JPanel();
        logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.Y_AXIS));
        mainPanel.add(logPanel);

        //Spacing under Buttons
        logPanel.add(Box.createRigidArea(new Dimension(0, 30)));

        //Output Text Area
        textArea = new JTextArea();
        //Make the output read-only
        textArea.setEditable(false);
        // ALWAYS_UPDATE lets the caret follow text inserted from any thread, not only the event
        // dispatch thread, so appended output keeps the view scrolled to the end.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // The scroll pane wraps the area so long output scrolls instead of growing the window.
        logPanel.add(new JScrollPane(textArea));
        // The frame is shown only after all components are added; validate then lays out the
        // finished hierarchy.
        setVisible(true);
        validate();
    }

    /**
     * Returns the single text area created in the constructor, the same instance on every call.
     */
    public JTextArea getTextArea() {
        return textArea;
    }
}
