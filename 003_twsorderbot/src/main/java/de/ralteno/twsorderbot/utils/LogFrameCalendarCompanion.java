/*
 * Builds and shows the main window of a Swing app: a row of buttons above a read-only,
 * auto-scrolling log area that callers reach through getTextArea. Help shows an HTML message
 * dialog. Settings opens a tabbed window whose fields are filled from the shared
 * PropertiesConfiguration and written back to it, and to he.updateProperty, when that window
 * closes. Start counts down the latch passed in by the caller, and Send to TWS asks for an integer
 * and hands it to mainApp.selectCombo on a new thread. The public act and deact methods switch the
 * buttons on and off, so the settings window, the Start action and outside callers share control
 * of which actions are available.
 */
package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.CalendarSpreadSelector;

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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultCaret;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * This class defines the form layout and the fields in it.
 */
public class LogFrameCalendarCompanion extends JFrame {

    /**
     * Created in the constructor and returned by getTextArea, so code outside this frame can
     * append log lines to it.
     */
    JTextArea textArea;
    /**
     * The same configuration object the caller passed in; settings fields read their start values
     * from it, and closing the settings window writes the edited values back into it.
     */
    PropertiesConfiguration prop;
    Helpers he;
    String propertyFilename;
    JButton settings;
    JButton start;
    JButton send_tws;
    JButton help;
    /**
     * Owned by the caller and only counted down here, in countDownLatch, when Start is pressed.
     */
    CountDownLatch latch;

    /**
     * Target of the Send to TWS action, which calls its selectCombo with the index the user types.
     */
    CalendarSpreadSelector mainApp;


    /**
     * Lays out the frame with a GridBagLayout: row 0 holds the Help, Settings, Start and Send
     * buttons in columns 0 to 3, and row 1 holds the scroll pane spanning all four columns. The
     * frame is made visible at the end of the constructor, so the caller gets back a window
     * already on screen.
     */
    public LogFrameCalendarCompanion(String applicationName, Logger logger, PropertiesConfiguration prop,
                          Helpers he, CountDownLatch latch, String propertyFilename, String pathToIcon,
                          CalendarSpreadSelector mainApp) {
        super(applicationName);

        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = latch;
        this.mainApp = mainApp;

        //*** frame properties ***
        setSize(1300, 600);
        // Closing this main window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A null argument centres the frame on the screen.
        setLocationRelativeTo(null);

        // The icon path is looked up on the classpath relative to this class, so it must name a
        // bundled resource.
        URL iconURL = getClass().getResource(pathToIcon);
        ImageIcon icon = new ImageIcon(iconURL);
        setIconImage(icon.getImage());

        //*** layout manager ***
        setLayout(new GridBagLayout());

        //*** add menu buttons ***
        /* Help */
        this.help = new JButton("Help / Contact");
        help.setFocusable(false);
        addGB(help, 0, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);
        // Builds a fresh non-editable HTML pane on every click and shows it in a modal information
        // dialog.
        help.addActionListener(e -> {
            String message = "<html><body>" +
                    "Here you can find the documentation: <a href=>Link</a>" +
                    "<br> <br>" +
                    "Contact: contact@support.example" +
                    " <br>" +
                    "</body></html>";
            JEditorPane pane = new JEditorPane("text/html", message);

            // The listener ignores which link was clicked and opens one fixed address in the
            // default browser through Desktop; an IOException or URISyntaxException is rethrown
            // unchecked from the event thread.
            pane.addHyperlinkListener(event -> {
                if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://docs.example/"));
                    } catch (IOException | URISyntaxException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            });

            pane.setEditable(false);
            // A null parent centres the dialog on the screen rather than over this frame.
            JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
        });

        /* Settings */
        this.settings = new JButton("Settings");
        settings.setFocusable(false);
        this.addGB(settings, 1, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);
        // Each click creates a new settings window with three tabs. While it is open, Start,
        // Settings and Help are disabled, and its window listener turns them back on when it
        // closes, so only one settings window can be open at a time.
        settings.addActionListener(e -> {
            JFrame settings_frame = new JFrame("Settings");

            settings_frame.setSize(600, 700);
            settings_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            settings_frame.setLocationRelativeTo(null);
            // Keeps the settings window above the main frame, which stays visible behind it.
            settings_frame.setAlwaysOnTop(true);

            deactStartBtn();
            deactSettingsBtn();
            deactHelpBtn();

            JTabbedPane pane = new JTabbedPane();

            settings_frame.add(pane);

            //*** TWS parameter Panel ***
            JPanel panel1 = new JPanel();
            panel1.setLayout(new GridBagLayout());
            pane.addTab("Technical", panel1);

            // Each field starts with the value currently in prop under its key, so what the user
            // sees is whatever was last loaded or saved.
            JTextField account_id = new JTextField(this.prop.getString("account_id"));
            // Only the first label in each tab has weightx 1, which lets the single column take
            // the full tab width; the text fields use HORIZONTAL fill so they stretch with it.
            addComponentToJFrame(panel1, new JLabel("Account ID, e.g. U1234567890"), 0, 0, 1, 1,
                    GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel1, account_id, 0, 1, 1, 1,
                    GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            JTextField port = new JTextField(this.prop.getString("port"));
            addComponentToJFrame(panel1, new JLabel("TWS Port, e.g. 7497"), 0, 2, 1, 1,
                    GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel1, port, 0, 3, 1, 1,
                    GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            JTextField client_id = new JTextField(this.prop.getString("client_id"));
            addComponentToJFrame(panel1, new JLabel("TWS Client ID, e.g. 53"), 0, 4, 1, 1,
                    GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            // weighty 1 on the last field in a tab gives it all spare vertical space, which keeps
            // the rows above packed at the top of the tab.
            addComponentToJFrame(panel1, client_id, 0, 5, 1, 1,
                    GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            //*** Generals Panel ***
            JPanel panel2 = new JPanel();
            panel2.setLayout(new GridBagLayout());
            pane.addTab("General", panel2);

            JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
            // The checkbox starts checked only if prop reads the stored value as boolean true.
            accept_legal_disclaimer.setSelected(this.prop.getBoolean("accept_legal_disclaimer"));
            addComponentToJFrame(panel2, new JLabel("Hereby i confirm that i take " +
                    "the full responsibility for all actions by the bot."), 0, 0, 1, 1,
                    GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel2, accept_legal_disclaimer, 0, 1, 1, 1,
                    GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            // A password field masks the license key on screen; the stored text is loaded into it
            // unchanged.
            JPasswordField license_key = new JPasswordField("");
            license_key.setText(this.prop.getString("license_key"));
            addComponentToJFrame(panel2, new JLabel("License Key"), 0, 2, 1, 1,
                    GridBagConstraints.BOTH, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel2, license_key, 0, 3, 1, 1,
                    GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            //*** Trade Configuration Panel ***
            JPanel panel3 = new JPanel();
            panel3.setLayout(new GridBagLayout());
            pane.addTab("Trade Configuration", panel3);

            JTextField contracts_amount = new JTextField();
            contracts_amount.setText(this.prop.getString("contracts_number"));
            addComponentToJFrame(panel3, new JLabel("Number of Contracts"), 0, 0,
                    1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel3, contracts_amount, 0, 1,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            JTextField buy_price_offset = new JTextField();
            buy_price_offset.setText(this.prop.getString("buy_price_offset"));
            addComponentToJFrame(panel3, new JLabel("Entry Price Order Offset"), 0, 2,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel3, buy_price_offset, 0, 3,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            addComponentToJFrame(panel3, new JSeparator(), 0, 4,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 5);

            addComponentToJFrame(panel3, new JLabel("Type:"), 0, 5,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 5);

            // Each radio button is selected only when the stored type matches exactly, so "P"
            // selects Put, "C" selects Call, and any other value leaves both unselected.
            JRadioButton type_put = new JRadioButton("Put");
            if (this.prop.getString("type").equals("P")) {
                type_put.setSelected(true);
            } else {
                type_put.setSelected(false);
            }

            JRadioButton type_call = new JRadioButton("Call");
            if (this.prop.getString("type").equals("C")) {
                type_call.setSelected(true);
            } else {
                type_call.setSelected(false);
            }

            // The group allows at most one of Put and Call to be selected at a time.
            ButtonGroup group = new ButtonGroup();
            group.add(type_put);
            group.add(type_call);

            addComponentToJFrame(panel3, type_put, 0, 6,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 5);
            addComponentToJFrame(panel3, type_call, 0, 7,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 5);

            addComponentToJFrame(panel3, new JSeparator(), 0, 8,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 5);

            JTextField front_dte = new JTextField();
            front_dte.setText(this.prop.getString("front_dte"));
            addComponentToJFrame(panel3, new JLabel("DTE of the Front Contract"), 0, 9,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel3, front_dte, 0, 10,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            JTextField back_dte = new JTextField();
            back_dte.setText(this.prop.getString("back_dte"));
            addComponentToJFrame(panel3, new JLabel("DTE of the Back Contract"), 0, 11,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START,
                    new Insets(5, 5, 0, 5), 10, 10);
            addComponentToJFrame(panel3, back_dte, 0, 12,
                    1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START,
                    new Insets(0, 5, 5, 5), 10, 10);

            // The window listener is attached right after the window is shown, and its
            // windowClosing method does both the saving and the re-enabling of the buttons.
            settings_frame.setVisible(true);

            // The settings frame is disposed when closed, and this listener saves the values before
            // that.
            settings_frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Values are copied from the fields into prop first; the he.updateProperty
                    // calls below then read them back from prop, so both always receive the same
                    // text.
                    prop.setProperty("account_id", account_id.getText());
                    prop.setProperty("port", port.getText());
                    prop.setProperty("client_id", client_id.getText());
                    prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                    prop.setProperty("contracts_number", contracts_amount.getText());
                    prop.setProperty("license_key", String.valueOf(license_key.getPassword()));
                    prop.setProperty("buy_price_offset", buy_price_offset.getText());
                    prop.setProperty("back_dte", back_dte.getText());
                    prop.setProperty("front_dte", front_dte.getText());

                    // The radio state is mapped back to the stored code: Put gives "P", Call gives
                    // "C", and if neither is selected the string "error" is stored instead.
                    if (type_put.isSelected()) {
                        prop.setProperty("type", "P");
                    } else if (type_call.isSelected()) {
                        prop.setProperty("type", "C");
                    } else {
                        prop.setProperty("type", "error");
                    }

                    // Each key is passed to he.updateProperty along with propertyFilename, its
                    // current value in prop and the logger.
                    he.updateProperty(propertyFilename, "account_id",
                            prop.getString("account_id"), logger);

                    he.updateProperty(propertyFilename, "port",
                            prop.getString("port"), logger);

                    he.updateProperty(propertyFilename, "client_id",
                            prop.getString("client_id"), logger);

                    // The checkbox value goes through getBoolean and Boolean.toString, so a
                    // checked box is passed on as "true" and an unchecked one as "false".
                    he.updateProperty(propertyFilename, "accept_legal_disclaimer",
                            Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);

                    he.updateProperty(propertyFilename, "license_key",
                            prop.getString("license_key"), logger);

                    he.updateProperty(propertyFilename, "buy_price_offset",
                            prop.getString("buy_price_offset"), logger);

                    he.updateProperty(propertyFilename, "type",
                            prop.getString("type"), logger);

                    he.updateProperty(propertyFilename, "front_dte",
                            prop.getString("front_dte"), logger);

                    he.updateProperty(propertyFilename, "back_dte",
                            prop.getString("back_dte"), logger);

                    // Re-enables the three buttons the settings action disabled. Start is turned
                    // back on even though this window could only be opened while Settings was
                    // enabled.
                    actStartBtn();
                    actSettingsBtn();
                    actHelpBtn();
                }
            });
        });

        /* START */
        this.start = new JButton("Start");
        // Placed in column 2 of the button row, directly after Settings.
        this.start.setFocusable(true);
         addGB(this.start, 2, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 10, 10);
        start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Delegates to countDownLatch, which also disables Settings and Start so they
                // cannot be used again from this frame.
                countDownLatch();
            }
        });

        // Starts disabled; within this class only actSendTWS enables it.
        this.send_tws = new JButton("Send to TWS");
        send_tws.setEnabled(false);
        // The left inset of 50 leaves a visible gap between this button and the three buttons
        // before it.
        this.addGB(send_tws, 3, 0, 1, 1, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 50, 5, 5), 10, 10);
        send_tws.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The entered text is parsed as an int here, before the new thread starts.
                String input = JOptionPane.showInputDialog("Enter index from the Excel file.", "");
                // A null result means the dialog was cancelled or closed, so nothing is sent.
                if (input == null) {
                    return;
                }
                // Declared final so the anonymous thread below can capture it. For example, "12"
                // becomes 12, while "1.5" or an empty entry shows the error dialog and returns.
                final int index;
                try {
                    index = Integer.parseInt(input);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(null, "Please enter a whole number.", "Trade Bot",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Send the selected entry in a separate thread
                Thread myThread = new Thread() {
                    public void run() {
                        mainApp.selectCombo(index);
                    }
                };
                myThread.start();

            }
        });





        //*** text area ***
        this.textArea = new JTextArea();
        this.textArea.setEditable(false);
        // ALWAYS_UPDATE moves the caret to each change in the document even when text is appended
        // from a thread other than the event thread, so the scroll pane follows the newest log
        // line.
        DefaultCaret caret = (DefaultCaret) this.textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        JScrollPane textAreaScrollPane = new JScrollPane(textArea);
        // weightx and weighty 1 make the log area take all the extra space in the frame, while the
        // button row keeps its preferred height.
        addGB(textAreaScrollPane, 0, 1, 4, 1, GridBagConstraints.BOTH,
                1, 1, GridBagConstraints.FIRST_LINE_START,
                new Insets(5, 5, 5, 5), 0, 0);

        //*** show frame ***
        setVisible(true);
        // Lays out the frame again after it has been shown, so the component sizes match the final
        // layout.
        this.validate();
    }

    /**
     * Called by the Start action, and public so other code can trigger the same step. It disables
     * Settings and Start before counting down, so nothing here can re-enable Settings afterward.
     */
    public void countDownLatch() {
        deactSettingsBtn();
        deactStartBtn();
        // Decrements the shared latch; once its count reaches zero, every thread blocked in await
        // on it is released.
        this.latch.countDown();
    }

    public void deactSettingsBtn() {
        this.settings.setEnabled(false);
    }

    public void deactStartBtn() {
        this.start.setEnabled(false);
    }

    public void actStartBtn() {
        this.start.setEnabled(true);
    }

    /**
     * The only method in this class that enables Send to TWS.
     */
    public void actSendTWS() {
        this.send_tws.setEnabled(true);
    }

    public void actSettingsBtn() {
        this.settings.setEnabled(true);
    }

    public void actHelpBtn() {
        this.help.setEnabled(true);
    }

    public void deactHelpBtn() {
        this.help.setEnabled(false);
    }

    /**
     * Returns the live text area, not a copy; appends from other threads still scroll the view
     * because of the caret policy set in the constructor.
     */
    public JTextArea getTextArea() {
        return this.textArea;
    }

    /* HELPERS */
    private void addGB(Component comp, int x, int y, int w, int h, int f, double dx, double dy, int a, Insets i, int unkn1, int unkn2) {
        // Adds a component to this frame's content area. x and y are grid cells, w and h are
        // spans, f is the fill mode, dx and dy are the weights that share out extra space, a is
        // the anchor and i the outer margin.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = w;
        gridBagConstraints.gridheight = h;
        gridBagConstraints.fill = f;
        gridBagConstraints.weightx = dx;
        gridBagConstraints.weighty = dy;
        gridBagConstraints.anchor = a;
        gridBagConstraints.insets = i;     // margin
        // unkn1 and unkn2 become ipadx and ipady, the internal padding that GridBagLayout adds to
        // the component's minimum width and height.
        gridBagConstraints.ipadx = unkn1;
        gridBagConstraints.ipady = unkn2;

        this.add(comp, gridBagConstraints);
    }

    /**
     * Sets the same constraint fields as addGB, with the same parameter meanings, but adds the
     * component to the given panel instead of this frame. The settings tabs use it because each
     * tab panel has its own GridBagLayout.
     */
    private void addComponentToJFrame(JPanel panel, Component comp, int x, int y, int w, int h, int f, double dx, double dy, int a, Insets i, int unkn1, int unkn2) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = w;
        gridBagConstraints.gridheight = h;
        gridBagConstraints.fill = f;
        gridBagConstraints.weightx = dx;
        gridBagConstraints.weighty = dy;
        gridBagConstraints.anchor = a;
        gridBagConstraints.insets = i;     // margin
        gridBagConstraints.ipadx = unkn1;
        gridBagConstraints.ipady = unkn2;

        // The constraints object is created new for each call, so changing it afterward has no
        // effect on components already added.
        panel.add(comp, gridBagConstraints);
    }
}
