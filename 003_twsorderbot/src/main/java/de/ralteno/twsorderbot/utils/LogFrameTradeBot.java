/*
 * Builds the main application window: a row with a help button and a settings button, above a
 * read-only, auto-scrolling text area that other code fills through getTextArea. The help button
 * opens a modal dialog with an HTML pane whose link opens a fixed address in the system browser.
 * The settings button builds a separate window from the shared PropertiesConfiguration. When that
 * window is closed, its field values are written back into the same configuration object and then
 * saved key by key through Helpers.updateProperty into the file named by propertyFilename. The
 * caller that passed the configuration in therefore sees every saved change.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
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
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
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
 * class for creating an UI with information from <b>TWSOrderbot</b>
 * inherits a basic JFrame
 */
public class LogFrameTradeBot extends JFrame {
    /**
     * Created once in the constructor and handed out by getTextArea so that other code can append
     * log output.
     */
    JTextArea textArea;

    /**
     * Shared with the caller; settings windows take their starting values from it and write edited
     * values back into it when they close, before saving.
     */
    PropertiesConfiguration prop;
    /**
     * Used only when a settings window closes, to write each key to the properties file.
     */
    Helpers he;
    String propertyFilename;

    /**
     * Builds and shows the whole window, so the frame is already visible when the constructor
     * returns. path is a classpath resource resolved by getClass().getResource, relative to this
     * class's package unless it begins with a slash. log is only passed on to updateProperty.
     */
    public LogFrameTradeBot(String appName, Logger log, PropertiesConfiguration prop, Helpers he, String propertyFilename, String path) {
        super(appName);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;

        setSize(900, 600);
        // Closing this main window ends the whole process, unlike the settings windows, which only
        // dispose themselves.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A null reference component centres the window on the screen.
        setLocationRelativeTo(null);

        //Set icon
        URL imageURL = getClass().getResource(path);
        ImageIcon icon = new ImageIcon(imageURL);
        Image image = icon.getImage();
        setIconImage(image);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        add(mainPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        mainPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton button_help = new JButton("Help / Contact");
        button_help.setAlignmentX(Component.LEFT_ALIGNMENT);
        button_help.setFocusable(false);
        buttonPanel.add(button_help);
        button_help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // create a JEditorPane with a link
                JEditorPane editorPane = new JEditorPane("text/html", "<html><body>Here you can find the documentation: <a href=>Link</a><br> <br> Contact: contact@support.example <br></body></html>");
                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Hover enter and exit events also reach this listener; only a click
                        // (ACTIVATED) opens the browser.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://files.example/7DTE_fifty-fifty-Trade_Kurzanleitung.pdf"));
                            } catch (IOException | URISyntaxException ex) {
                                // browse declares checked exceptions that hyperlinkUpdate cannot
                                // throw, so they are rethrown unchecked on the event dispatch
                                // thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                // An HTML JEditorPane fires hyperlink activation events on click only while it is
                // not editable.
                editorPane.setEditable(false);

                // create a JOptionPane with the JEditorPane as the message
                JOptionPane.showMessageDialog(null, editorPane, "OrderConnect", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Fixed 8-pixel gap between the buttons; minimum, preferred and maximum sizes are equal,
        // so BoxLayout can neither stretch nor shrink it.
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        JButton button_settings = new JButton("Settings");
        button_settings.setAlignmentX(Component.LEFT_ALIGNMENT);
        button_settings.setFocusable(false);
        buttonPanel.add(button_settings);
        button_settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new frame is built on every click, so it shows the current values of prop, and
                // several settings windows can be open at once. Closing it disposes only this
                // frame, so closing it does not end the application.
                JFrame settingsFrame = new JFrame("Settings");
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(400, 700);
                settingsFrame.setLocationRelativeTo(null);

                // Create a panel for the settings
                JPanel settingsPanel = new JPanel();
                settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
                // Zero rows with one column lets GridLayout add rows as needed and gives every row
                // the same height, so the empty labels below act as blank spacer rows.
                settingsPanel.setLayout(new GridLayout(0,1));
                settingsFrame.add(settingsPanel);

                Font boldFont = new java.awt.Font("Arial", Font.BOLD, 12);

                JLabel lbl_technical = new JLabel("Technical");
                lbl_technical.setFont(boldFont);
                settingsPanel.add(lbl_technical);
                settingsPanel.add(new JSeparator());

                settingsPanel.add(new JLabel("Account ID, e.g. U1234567890"));
                // Text fields show prop as it was when this window opened; changes saved later by
                // another settings window do not appear here.
                JTextField acc_id = new JTextField(prop.getString("account_id"));
                settingsPanel.add(acc_id);

                settingsPanel.add(new JLabel(""));
                settingsPanel.add(new JLabel("TWS Port, e.g. 7497"));
                JTextField tws_port = new JTextField(prop.getString("port"));
                settingsPanel.add(tws_port);

                settingsPanel.add(new JLabel(""));
                settingsPanel.add(new JLabel("TWS Client ID, e.g. 5"));
                JTextField client_id = new JTextField(prop.getString("client_id"));
                settingsPanel.add(client_id);

                settingsPanel.add(new JLabel(""));
                JLabel lbl_general = new JLabel("General");
                lbl_general.setFont(boldFont);
                settingsPanel.add(lbl_general);
                settingsPanel.add(new JSeparator());

                JCheckBox tp_o_rth = new JCheckBox("Take profit outside regular trading Hours?");
                // A missing key leaves the box unchecked.
                tp_o_rth.setSelected(prop.getBoolean("tp_order_outside_rht", false));
                settingsPanel.add(tp_o_rth);

                JCheckBox sl_o_rth = new JCheckBox("Stop loss outside regular trading Hours?");
                sl_o_rth.setSelected(prop.getBoolean("sl_order_outside_rht", false));
                settingsPanel.add(sl_o_rth);

                // Add radio buttons
                settingsPanel.add(new JLabel(""));
                JRadioButton radioButton1 = new JRadioButton("Use Stop Limit Orders on all Legs");
                radioButton1.setSelected(true);
                JRadioButton radioButton2 = new JRadioButton("Use Rel Orders, Coming Soon");
                radioButton2.setEnabled(false); // Disable the second radio button
                // Add radio buttons to a button group so they work together as a set
                ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(radioButton1);
                buttonGroup.add(radioButton2);

                settingsPanel.add(radioButton1);
                settingsPanel.add(radioButton2);

                settingsPanel.add(new JLabel(""));
                JCheckBox sl = new JCheckBox("Attach Stop Loss Order");
                sl.setSelected(prop.getBoolean("attach_sl_order", false));
                settingsPanel.add(sl);

                settingsPanel.add(new JLabel("Stop Loss in percent (%)"));
                JTextField sl_target = new JTextField();
                sl_target.setText(prop.getString("sl_target"));
                settingsPanel.add(sl_target);

                settingsPanel.add(new JLabel(""));
                JCheckBox tp = new JCheckBox("Attach Take Profit Order");
                tp.setSelected(prop.getBoolean("attach_tp_order", false));
                settingsPanel.add(tp);

                settingsPanel.add(new JLabel("Take Profit in percent (%)"));
                JTextField tp_target = new JTextField();
                tp_target.setText(prop.getString("tp_target"));
                settingsPanel.add(tp_target);

                settingsPanel.add(new JSeparator());

                settingsPanel.add(new JLabel(""));
                JLabel lbl_stop_limit_orders = new JLabel("Stop Limit Order Settings");
                lbl_stop_limit_orders.setFont(boldFont);
                settingsPanel.add(lbl_stop_limit_orders);
                settingsPanel.add(new JSeparator());

                settingsPanel.add(new JLabel("Stop Limit Order Offset"));
                JTextField stp_lmt_offset = new JTextField();
                stp_lmt_offset.setText(prop.getString("stp_lmt_offset"));
                settingsPanel.add(stp_lmt_offset);

                settingsFrame.setVisible(true);
                // windowClosing fires only when the user closes the window, so adding the listener
                // after setVisible still catches it. It runs before DISPOSE_ON_CLOSE disposes the
                // frame, so every field can still be read.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        // The in-memory configuration is updated first so the rest of the program
                        // sees the new values. Text fields are stored exactly as typed; for
                        // example, a port entered as 7497 becomes the string "7497".
                        prop.setProperty("account_id", acc_id.getText());
                        prop.setProperty("port", tws_port.getText());
                        prop.setProperty("client_id", client_id.getText());

                        // Checkbox states are stored as Boolean objects, not as strings.
                        prop.setProperty("attach_sl_order", sl.isSelected());
                        prop.setProperty("attach_tp_order", tp.isSelected());
                        prop.setProperty("tp_order_outside_rht", tp_o_rth.isSelected());
                        prop.setProperty("sl_order_outside_rht", sl_o_rth.isSelected());

                        prop.setProperty("stp_lmt_offset", stp_lmt_offset.getText());
                        prop.setProperty("sl_target", sl_target.getText());
                        prop.setProperty("tp_target", tp_target.getText());

                        // Each key is saved separately through Helpers, with its value read back
                        // from prop: ten calls, one per key.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), log);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), log);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), log);

                        he.updateProperty(propertyFilename, "stp_lmt_offset", prop.getString("stp_lmt_offset"), log);
                        he.updateProperty(propertyFilename, "sl_target", prop.getString("sl_target"), log);
                        he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), log);

                        // getBoolean reads back the Boolean set above, and Boolean.toString turns
                        // it into "true" or "false"; a checked box therefore ends up as true in
                        // the file.
                        he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), log);
                        he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), log);
                        he.updateProperty(propertyFilename, "tp_order_outside_rht", Boolean.toString(prop.getBoolean("tp_order_outside_rht")), log);
                        he.updateProperty(propertyFilename, "sl_order_outside_rht", Boolean.toString(prop.getBoolean("sl_order_outside_rht")), log);
                    }
                });
            }
        });

        // A second 8-pixel gap after the settings button, at the right end of the button row.
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        JPanel logPanel = new JPanel();
        logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.Y_AXIS));
        mainPanel.add(logPanel);

        //Add space between buttons and text area
        Component verticalGlue = Box.createRigidArea(new Dimension(0, 30));
        logPanel.add(verticalGlue);

        //Log
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret to each insertion even when text is appended off the event
        // dispatch thread, so the view keeps scrolling to the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scroll = new JScrollPane(textArea);
        logPanel.add(scroll);

        // Shown only after all components are added, then validated so the layout is computed.
        setVisible(true);
        this.validate();
    }

    /**
     * Returns the log area built in the constructor to callers that append output; this class
     * never writes to it itself.
     */
    public JTextArea getTextArea() {
        return textArea;
    }
}
