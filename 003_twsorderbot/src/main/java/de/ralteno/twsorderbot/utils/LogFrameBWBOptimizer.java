/*
 * Builds the bot's main window: a row of buttons above a scrolling, read-only log area that other
 * code fills through getTextArea. The Start button counts down a CountDownLatch passed in by the
 * caller, so whatever awaits that latch can continue, and it disables Settings and Start first.
 * Transfer and Visualize start disabled and are only switched on from outside through actTTWSBtn
 * and actVisualizeBtn. The Settings window reads its fields from the shared
 * PropertiesConfiguration, and on close writes every value back to that configuration and then,
 * key by key, to the property file through Helpers.updateProperty.
 */
package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.a;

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

public class LogFrameBWBOptimizer extends JFrame {
    /**
     * Log output area, created in the constructor and handed out by getTextArea.
     */
    JTextArea textArea;
    /**
     * Shared configuration: read each time a settings window opens and updated when that window
     * closes.
     */
    PropertiesConfiguration prop;

    Helpers helpers;
    /**
     * Path of the property file that each saved setting is written to through updateProperty.
     */
    String propertyFilename;

    JButton settingsButton;
    JButton startButton;
    JButton transferButton;
    JButton visualizeButton;

    /**
     * Released through countDownLatch when Start is clicked.
     */
    CountDownLatch latch;

    a mainApp;

    /**
     * Builds and shows the whole frame; logger is not stored in a field but captured by the
     * listeners, which use it for the settings save and to log dialog input.
     */
    public LogFrameBWBOptimizer(String title, Logger logger, PropertiesConfiguration properties, Helpers helpersInstance, a app, CountDownLatch latch, String propertyFile, String iconPath) {
        super(title);
        this.prop = properties;
        this.helpers = helpersInstance;
        this.propertyFilename = propertyFile;
        this.latch = latch;
        this.mainApp = app;

        setSize(1200, 600);
        // Closing the main window ends the JVM, unlike the settings windows, which are only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // Icon
        URL url = getClass().getResource(iconPath);
        // getResource resolves iconPath relative to this class's package unless the path starts
        // with '/'.
        Image icon = new ImageIcon(url).getImage();
        setIconImage(icon);

        // Create a JPanel to hold the button row and the log area
        JPanel panel = new JPanel();
        // Y_AXIS stacks the button row above the log panel.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        add(panel);

        // Create a new JPanel to hold the buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        panel.add(buttonPanel);

        // BoxLayout honours alignmentX, so the row lines up with the left edge of the log panel
        // below it.
        buttonPanel.setAlignmentX(LEFT_ALIGNMENT);

        JButton helpButton = new JButton("Help / Contact");
        helpButton.setAlignmentX(LEFT_ALIGNMENT);
        // Non-focusable buttons do not take keyboard focus when clicked.
        helpButton.setFocusable(false);
        buttonPanel.add(helpButton);

        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The text/html content type makes the pane render the markup, so the anchor shows
                // as a clickable link.
                JEditorPane editorPane = new JEditorPane("text/html",
                        "<html><body>"
                        + "Here you can find the documentation: <a href=>Link</a><br> <br> Contact: contact@support.example <br>"
                        + "</body></html>");

                editorPane.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Only a click (ACTIVATED) opens the browser; hover ENTERED and EXITED
                        // events are ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {

                            try {
                                // Opens a fixed documentation address in the default browser,
                                // whatever the anchor's own href holds.
                                Desktop.getDesktop().browse(new URI("https://www.docs.example"));
                            } catch (IOException | URISyntaxException ex) {
                                // hyperlinkUpdate cannot throw checked exceptions, so they are
                                // wrapped in an unchecked one.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });

                editorPane.setEditable(false);

                // A null parent centres the modal dialog on the screen; the pane is shown as the
                // message body.
                JOptionPane.showMessageDialog(null, editorPane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Add a space between the buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Add a "Settings" button
        settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(LEFT_ALIGNMENT);
        settingsButton.setFocusable(false);
        buttonPanel.add(settingsButton);

        // Create an ActionListener for the button
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Create a new JFrame object for the new window
                JFrame settingsWindow = new JFrame("Settings");
                settingsWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                // Each click opens a separate settings window. Closing it disposes only that
                // window, so closing it never ends the application.
                settingsWindow.setSize(500, 700);
                settingsWindow.setLocationRelativeTo(null);

                // Create a new JPanel object
                JPanel panelSettings = new JPanel();
                panelSettings.setBorder(new EmptyBorder(10, 10, 10, 10));
                // One column with as many rows as components; GridLayout gives every row the same
                // height, which is why empty JLabels serve as spacer rows.
                panelSettings.setLayout(new GridLayout(0, 1));
                settingsWindow.add(panelSettings);

                Font myFont = new Font("Arial", Font.BOLD, 12);

                // Technical
                JLabel technicalLabel = new JLabel("Technical");
                technicalLabel.setFont(myFont);
                panelSettings.add(technicalLabel);

                // Separator
                panelSettings.add(new JSeparator());

                JLabel textLabel1 = new JLabel("Account ID, e.g. U1234567890");
                panelSettings.add(textLabel1);

                JTextField account_id = new JTextField(prop.getString("account_id"));
                panelSettings.add(account_id);

                panelSettings.add(new JLabel(""));

                JLabel textLabel2 = new JLabel("TWS Port, e.g. 7497");
                panelSettings.add(textLabel2);

                JTextField port = new JTextField(prop.getString("port"));
                panelSettings.add(port);

                panelSettings.add(new JLabel(""));

                JLabel textLabel3 = new JLabel("TWS Client ID, e.g. 14");
                panelSettings.add(textLabel3);

                // Client ID is fixed at 14 and disabled; it is neither read from nor written to
                // the configuration.
                JTextField clientId = new JTextField("14");
                clientId.setEnabled(false);
                panelSettings.add(clientId);

                panelSettings.add(new JLabel(""));

                // General

                JLabel generalLabel = new JLabel("General");
                generalLabel.setFont(myFont);
                panelSettings.add(generalLabel);

                panelSettings.add(new JSeparator());

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // Checkboxes start from the stored boolean values and are saved back as booleans
                // on close.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                panelSettings.add(accept_legal_disclaimer);

                JLabel disclaimerLabel = new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot.");
                panelSettings.add(disclaimerLabel);

                JCheckBox entry_condition = new JCheckBox("Check entry conditions before entry?");
                entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                panelSettings.add(entry_condition);

                JCheckBox close_after_finish = new JCheckBox("Close the App after the trade is finished?");
                close_after_finish.setSelected(prop.getBoolean("close_gui_after_finish"));
                panelSettings.add(close_after_finish);

                JLabel license_key_excel_settings = new JLabel("License Key");
                panelSettings.add(license_key_excel_settings);

                JPasswordField license_key = new JPasswordField("");
                // The stored key is shown masked; on close it is read back with getPassword.
                license_key.setText(prop.getString("license_key"));
                panelSettings.add(license_key);

                panelSettings.add(new JLabel(""));

                // Trade Setup

                JLabel tradeSetupLabel = new JLabel("Trade Configuration");
                tradeSetupLabel.setFont(myFont);
                panelSettings.add(tradeSetupLabel);

                // Separator
                panelSettings.add(new JSeparator());

                JLabel label2 = new JLabel("Number of Contracts");
                panelSettings.add(label2);

                JTextField amountContracts = new JTextField();
                amountContracts.setText("1");
                // Contract count is fixed at 1 and disabled, and it is not saved on close.
                amountContracts.setEnabled(false);
                panelSettings.add(amountContracts);

                // Spacer
                panelSettings.add(new JLabel(""));

                JLabel label3 = new JLabel("Entry Price Order Offset");
                panelSettings.add(label3);

                JTextField buy_price_offset = new JTextField();
                buy_price_offset.setText(prop.getString("buy_price_offset"));
                panelSettings.add(buy_price_offset);

                // Show the new window
                settingsWindow.setVisible(true);

                // Add a window listener for closing the window
                settingsWindow.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        // Store the entered values in the properties and the property file
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());

                        // The boolean goes in as a Boolean object; below it is read back with
                        // getBoolean and turned into "true" or "false" for the file.
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", entry_condition.isSelected());
                        prop.setProperty("close_gui_after_finish", close_after_finish.isSelected());
                        // getPassword returns a char array; String.valueOf turns it into the text
                        // stored under license_key.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        prop.setProperty("buy_price_offset", buy_price_offset.getText());
                        
                        // The in-memory configuration is updated first, so each file write uses
                        // the value just set; for example, a port field holding 7497 is written as
                        // "7497".
                        helpers.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        helpers.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        helpers.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        helpers.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        helpers.updateProperty(propertyFilename, "close_gui_after_finish", Boolean.toString(prop.getBoolean("close_gui_after_finish")), logger);
                        helpers.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);
                        helpers.updateProperty(propertyFilename, "buy_price_offset", prop.getString("buy_price_offset"), logger);
                    }
                });
            }
        });

        // Add a space between the buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Add a "Start" button over the text area
        startButton = new JButton("Start");
        startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        startButton.setFocusable(false);
        buttonPanel.add(startButton);
        // The later call wins, so Start stays focusable while the other buttons do not.
        startButton.setFocusable(true);

        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Continue with further steps
                countDownLatch();
            }
        });

        // Add a space between the buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Create a new JPanel
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
        panel.add(panel2);

        // Add a space of 30 pixels
        panel2.add(Box.createRigidArea(new Dimension(0, 30)));

        // Create a JTextArea to display the logs
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret on every document change, whichever thread appends, so the
        // scroll pane follows the newest log line.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        panel2.add(new JScrollPane(textArea));

        // Add a "Transfer to TWS" button
        transferButton = new JButton("Transfer to TWS");
        transferButton.setAlignmentX(LEFT_ALIGNMENT);
        transferButton.setFocusable(false);
        // Stays disabled until actTTWSBtn is called.
        transferButton.setEnabled(false);
        buttonPanel.add(transferButton);

        transferButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // showInputDialog returns null when cancelled, and a cancel transfers nothing.
                String userInput = JOptionPane.showInputDialog("Enter Trade index from the Excel file.", "");
                if (userInput == null) return;
                // Logs the index text exactly as entered.
                logger.info(userInput);

                OrderHelper orderHelper = new OrderHelper();
                // After logging, calls a() on the application object passed to the constructor.
                mainApp.a();
            }
        });

        // Add a space between the buttons
        buttonPanel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(8, 0)));

        // Add a "Visualize" button
        visualizeButton = new JButton("Visualize");
        visualizeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        visualizeButton.setFocusable(false);
        // Stays disabled until actVisualizeBtn is called.
        visualizeButton.setEnabled(false);
        buttonPanel.add(visualizeButton);

        visualizeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String userInput = JOptionPane.showInputDialog("Enter Trade index from the Excel file.", "");
                // The entered text is only logged; no other action is taken.
                logger.info(userInput);
            }
        });

        // Show the JFrame
        setVisible(true);
        validate();
    }

    /**
     * Disables Settings and Start before counting down, so both are already off when the latch
     * releases. Since Start is then disabled, a second click cannot reach here, and a countDown on
     * a latch already at zero has no effect anyway.
     */
    public void countDownLatch() {
        deactSettingsBtn();
        deactStartBtn();
        latch.countDown();
    }

    public void deactSettingsBtn() {
        settingsButton.setEnabled(false);
    }

    public void deactStartBtn() {
        startButton.setEnabled(false);
    }

    /**
     * Called from outside to allow transfers once the application is ready for them.
     */
    public void actTTWSBtn() {
        transferButton.setEnabled(true);
    }

    public void actVisualizeBtn() {
        visualizeButton.setEnabled(true);
    }

    /**
     * Returns the log area so other code can append log lines to it.
     */
    public JTextArea getTextArea() { return textArea; }
}
