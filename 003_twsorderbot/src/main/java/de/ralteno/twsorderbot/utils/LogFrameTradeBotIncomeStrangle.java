/*
 * Builds the bot's main window: a row of Help, Settings and Start buttons above a read-only log
 * area, plus a tabbed settings window opened from the Settings button. The constructor receives a
 * shared PropertiesConfiguration, a Helpers instance, a properties file name and a CountDownLatch,
 * and keeps them in fields that the nested listeners use later. The settings window loads each
 * widget from the configuration when it opens. Closing it copies every widget value back into the
 * configuration, writes each key to the file through Helpers.updateProperty and re-enables the
 * buttons. Start disables all three buttons and counts down the latch, and getTextArea exposes the
 * log area to code outside this class.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every control lives either in this frame or in a settings frame built on demand, and the only
 * links back to the rest of the program are the configuration, the Helpers object, the latch and
 * the exposed text area.
 */
public class LogFrameTradeBotIncomeStrangle extends JFrame {
    private static final Logger log = LoggerFactory.getLogger(LogFrameTradeBotIncomeStrangle.class);

    /**
     * Log output area, filled by whoever obtains it through getTextArea; this class never writes
     * to it.
     */
    JTextArea textArea;
    /**
     * Live configuration shared with the caller; the settings window reads initial values from it
     * and writes edited values back into it before persisting.
     */
    PropertiesConfiguration prop;
    /**
     * Used only when the settings window closes, to write each key into the file named by
     * propertyFilename.
     */
    Helpers he;
    String propertyFilename;
    /**
     * Kept as fields so the act and deact methods can toggle them from nested listeners and from
     * countDownLatch.
     */
    JButton settings;
    JButton start;
    JButton help;

    /**
     * Counted down once per enabled Start click; because Start stays disabled afterwards, a single
     * instance of this window counts it down at most once.
     */
    CountDownLatch latch;
    /**
     * The java.util.logging logger is not stored but captured by the anonymous listeners, which
     * hand it to Helpers.updateProperty and TelegramNotifier. filepath is resolved as a class
     * resource for the window icon.
     */
    public LogFrameTradeBotIncomeStrangle(String title, java.util.logging.Logger logger, PropertiesConfiguration properties, Helpers helpers, CountDownLatch latch, String propertiesFile, String filepath) {
        super(title);

        this.prop = properties;
        this.he = helpers;
        this.propertyFilename = propertiesFile;
        this.latch = latch;

        // Window Settings:
        setSize(1200, 600);
        // Closing the main window ends the whole process, while the settings window below only
        // disposes itself.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // getResource resolves filepath relative to this class's package unless it starts with a
        // slash, so the icon must be packaged alongside the classes.
        URL imageUrl = getClass().getResource(filepath);
        ImageIcon icon = new ImageIcon(imageUrl);
        Image image = icon.getImage();
        this.setIconImage(image);

        setLayout(new GridBagLayout());

        help = new JButton("Help / Contact");
        help.setFocusable(false);

        // Help, Settings and Start share row 0 in columns 0, 1 and 2; fill 1 is
        // GridBagConstraints.BOTH.
        addGB(help, 0,0,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The HTML pane is read-only and shown inside a modal message dialog; whichever
                // link is activated, the listener below opens one fixed address.
                JEditorPane ep = new JEditorPane("text/html", "<html><body>Here you can find the documentation: <a href=>Link</a><br> <br> Contact: contact@vendor.example <br></body></html>");
                ep.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        // Hover enter and exit events also reach this listener, so only a click
                        // (ACTIVATED) opens the browser.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            try {
                                Desktop.getDesktop().browse(new URI("https://www.vendor.example/"));
                            } catch (IOException | URISyntaxException ex) {
                                // The checked exceptions are wrapped so they can leave
                                // hyperlinkUpdate, which declares none; the exception then
                                // propagates on the event dispatch thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
                ep.setEditable(false);
                // A null parent centres the dialog on screen rather than over this frame.
                JOptionPane.showMessageDialog(null, ep, "App", JOptionPane.INFORMATION_MESSAGE);
            }
        });


        settings = new JButton("Settings");
        settings.setFocusable(false);
        addGB(settings, 1,0,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new settings frame is built on every click. Disabling Settings right after
                // makes sure only one is open at a time. Closing disposes it without exiting,
                // unlike the main window.
                JFrame settingsFrame = new JFrame("Settings");
                settingsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                settingsFrame.setSize(600, 900);
                settingsFrame.setLocationRelativeTo(null);
                settingsFrame.setAlwaysOnTop(true);
                // All three main buttons are disabled while settings are edited, so Start cannot
                // count down the latch with half-edited values and Help cannot open over the
                // always-on-top settings window; the closing listener re-enables them.
                deactStartBtn();
                deactSettingsBtn();
                deactHelpBtn();

                JTabbedPane tabbedPane = new JTabbedPane();
                settingsFrame.add(tabbedPane);

                JPanel technical_tab = new JPanel();
                technical_tab.setLayout(new GridBagLayout());
                tabbedPane.addTab("Technical", technical_tab);

                JLabel label_account_id = new JLabel("Account ID, e.g. U1234567890");
                // Each field starts with the stored string; the text is never parsed or checked
                // here, and only the long put price has a verifier.
                JTextField account_id = new JTextField(prop.getString("account_id"));
                addComponentToJFrame(technical_tab, label_account_id, 0,0,1,1, 1,1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(technical_tab, account_id, 0,1,1,1, 2,0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);


                JTextField port = new JTextField(prop.getString("port"));
                addComponentToJFrame(technical_tab, new JLabel("TWS Port, e.g. 7497"), 0,2,1,1,
                        1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10, 5);
                addComponentToJFrame(technical_tab, port, 0,3,1,1, 2,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                JTextField client_id = new JTextField(prop.getString("client_id"));
                addComponentToJFrame(technical_tab, new JLabel("TWS Client ID, e.g. 18"), 0,4,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10, 5);
                addComponentToJFrame(technical_tab, client_id, 0,5,1,1, 2,0,0.5,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);


                // General Settings Page
                JPanel general_tab = new JPanel();
                general_tab.setLayout(new GridBagLayout());
                tabbedPane.addTab("General", general_tab);

                JCheckBox accept_legal_disclaimer = new JCheckBox("Accept legal disclaimer");
                // getBoolean converts the stored text, so the check boxes rely on the file holding
                // values that convert to a boolean.
                accept_legal_disclaimer.setSelected(prop.getBoolean("accept_legal_disclaimer"));
                addComponentToJFrame(general_tab, new JLabel("Hereby i confirm that i accept the full responsibility for all actions by the bot."), 0,0,1,1, 1,1,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(general_tab, accept_legal_disclaimer, 0,1,1,1,1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);

                // The license key is shown masked; it is read back later through getPassword and
                // turned into a String before being stored.
                JPasswordField license_key = new JPasswordField("");
                license_key.setText(prop.getString("license_key"));
                addComponentToJFrame(general_tab, new JLabel("License Key"), 0,2,1,1,1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10,5);
                addComponentToJFrame(general_tab, license_key, 0,3,1,1,2,0,1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);


                // Trade Configuration
                JPanel trade_config_tab = new JPanel();
                trade_config_tab.setLayout(new GridBagLayout());
                tabbedPane.addTab("Trade Configuration", trade_config_tab);

                JRadioButton radio_rut = new JRadioButton("RUT, Russell 2000 Index, Weeklys");
                JRadioButton radio_spx = new JRadioButton("SPX, S&P 500 Index, Weeklys");

                ButtonGroup radioGroupUnderlying = new ButtonGroup();
                radioGroupUnderlying.add(radio_rut);
                radioGroupUnderlying.add(radio_spx);

                // Only the exact value SPX selects the second button; any other stored value falls
                // back to the first one, which is then saved as RUT on close.
                String symbol = prop.getString("underlying");
                if(symbol.equals("SPX")){
                    radio_rut.setSelected(false);
                    radio_spx.setSelected(true);
                } else {
                    radio_rut.setSelected(true);
                    radio_spx.setSelected(false);
                }

                addComponentToJFrame(trade_config_tab, radio_rut, 0,0,1,1, 1,1,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(trade_config_tab, radio_spx, 0,1,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // Symmetric or Asymmetric Trade
                JRadioButton radio_symmetric = new JRadioButton("Delta Symmetric Strangle Put 3/Call 3");
                JRadioButton radio_asym = new JRadioButton("Delta Asymmetric Strangle Put 4/ Call 2");

                ButtonGroup radioGroupTradeType = new ButtonGroup();
                radioGroupTradeType.add(radio_symmetric);
                radioGroupTradeType.add(radio_asym);

                String deltaTradeType = prop.getString("delta_trade_type");
                // Only the exact value asymmetric selects the second button; everything else shows
                // and later saves symmetric.
                if(deltaTradeType.equals("asymmetric")){
                    radio_symmetric.setSelected(false);
                    radio_asym.setSelected(true);
                } else {
                    radio_symmetric.setSelected(true);
                    radio_asym.setSelected(false);
                }

                addComponentToJFrame(trade_config_tab, radio_symmetric, 0,2,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(trade_config_tab, radio_asym, 0,3,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                JTextField delta_deviation = new JTextField();
                delta_deviation.setText(prop.getString("delta_deviation"));
                addComponentToJFrame(trade_config_tab, new JLabel("Maximum Delta Deviation, Puts only smaller delta, Calls only larger delta:"), 0,4,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(trade_config_tab, delta_deviation, 0,5,1,1,1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                JTextField days_deviation = new JTextField();
                days_deviation.setText(prop.getString("days_deviation"));
                addComponentToJFrame(trade_config_tab, new JLabel("Maximum Days Deviation:"), 0,6,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(trade_config_tab, days_deviation, 0,7,1,1,1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                JTextField contracts_amount = new JTextField();
                // The "Number of Contracts" field is backed by the contracts_multiplier key, both
                // here and when saving.
                contracts_amount.setText(prop.getString("contracts_multiplier"));
                addComponentToJFrame(trade_config_tab, new JLabel("Number of Contracts:"), 0,8,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(trade_config_tab, contracts_amount, 0,9,1,1,1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                // Check_Entry_Condition
                JCheckBox check_entry_condition = new JCheckBox("Check Entry Conditions before entry?");
                check_entry_condition.setSelected(prop.getBoolean("check_entry_condition"));
                addComponentToJFrame(trade_config_tab, check_entry_condition, 0,10,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(trade_config_tab, new JLabel("Entry Condition: Bid/Ask Spread <= 0.40$"), 0,11,1,1, 1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);


                // Activate Max Premium Option
                JCheckBox check_max_premium = new JCheckBox("Check if the earned Credit is below the defined maximum Credit in $.");
                check_max_premium.setSelected(prop.getBoolean("check_max_premium"));
                addComponentToJFrame(trade_config_tab, check_max_premium, 0,12,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);

                JTextField max_premium = new JTextField();
                max_premium.setText(prop.getString("max_premium"));
                addComponentToJFrame(trade_config_tab, max_premium, 0,13,1,1, 2,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);
                // Toggles whether the maximum credit field can be edited; its initial enabled
                // state is not derived from check_max_premium.
                check_max_premium.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(check_max_premium.isSelected()){
                            max_premium.setEnabled(true);
                        } else {
                            max_premium.setEnabled(false);
                        }
                    }
                });

                // Wait for Entry Time Checkbox
                JCheckBox wait_for_entry_time = new JCheckBox("Wait for entry time. Entry time in US/ Eastern Timezone, e.g. 10:00");
                wait_for_entry_time.setSelected(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(trade_config_tab, wait_for_entry_time,0,14,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10, 10);

                // Input Entry Time
                JTextField entry_time = new JTextField();
                entry_time.setText(prop.getString("entry_time"));
                // The entry time field starts enabled only when the stored flag is true, matching
                // what the listener below does on each click.
                entry_time.setEnabled(prop.getBoolean("wait_for_entry_time"));
                addComponentToJFrame(trade_config_tab, entry_time,0,15,1,1,2,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5),10,10);
                wait_for_entry_time.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(wait_for_entry_time.isSelected()){
                            entry_time.setEnabled(true);
                        }else{
                            entry_time.setEnabled(false);
                        }
                    }
                });


                // Transmit Order to Exchange
                JCheckBox transmit_order = new JCheckBox("Transmit Order to Exchange.");
                transmit_order.setSelected(prop.getBoolean("transmit_order"));
                addComponentToJFrame(trade_config_tab, transmit_order, 0,16,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);
                addComponentToJFrame(trade_config_tab, new JLabel("If Activated, the order will be active automatically."), 0,17,1,1, 1,0,0,GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 5);

                // Allow Take Profit and Stop Loss Order to be filled outside of Reguler Trading Hours
                JCheckBox outside_rth = new JCheckBox("Allow the Take Profit and Stop Loss Orders to be filled outside Regular Trading Hours");
                outside_rth.setSelected(prop.getBoolean("outside_rth"));
                addComponentToJFrame(trade_config_tab, outside_rth,0,18,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,5);
                addComponentToJFrame(trade_config_tab, new JLabel("Only Valid for SPX"),0,19,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);

                // Attach Take Profit Order
                JCheckBox attach_tp_order = new JCheckBox("Attach Take Profit Order");
                attach_tp_order.setSelected(prop.getBoolean("attach_tp_order"));
                addComponentToJFrame(trade_config_tab, attach_tp_order,0,20,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,5);
                addComponentToJFrame(trade_config_tab, new JLabel("Take Profit in percent (%), per Leg"),0,21,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5),10,5);
                JTextField tp_target = new JTextField();
                tp_target.setText(prop.getString("tp_target"));
                // Same pattern as the entry time: the target field is enabled from the stored flag
                // and then tracks its check box; a disabled field's text is still saved on close.
                tp_target.setEnabled(prop.getBoolean("attach_tp_order"));
                addComponentToJFrame(trade_config_tab, tp_target,0,22,1,1,1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);
                attach_tp_order.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(attach_tp_order.isSelected()){
                            tp_target.setEnabled(true);
                        }else{
                            tp_target.setEnabled(false);
                        }
                    }
                });

                // Attach Stop Loss Order
                JCheckBox attach_sl_order = new JCheckBox("Attach Stop Loss Order");
                attach_sl_order.setSelected(prop.getBoolean("attach_sl_order"));
                addComponentToJFrame(trade_config_tab, attach_sl_order,0,23,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5),10,5);
                addComponentToJFrame(trade_config_tab, new JLabel("Stop Loss in percent (%), per Leg"),0,24,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5),10,5);
                JTextField sl_target = new JTextField();
                sl_target.setText(prop.getString("sl_target"));
                sl_target.setEnabled(prop.getBoolean("attach_sl_order"));
                // The stop loss field gets fill 2 (HORIZONTAL) and weighty 1, so it takes the
                // spare vertical space and pushes this tab's rows to the top.
                addComponentToJFrame(trade_config_tab, sl_target,0,25,1,1,2,0,1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);
                attach_sl_order.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(attach_sl_order.isSelected()){
                            sl_target.setEnabled(true);
                        }else{
                            sl_target.setEnabled(false);
                        }
                    }
                });

                // Hedging Panel
                JPanel hedge_tab = new JPanel();
                hedge_tab.setLayout(new GridBagLayout());
                tabbedPane.addTab("Hedging", hedge_tab);

                // Black Swan Hedge, Checkbox
                JCheckBox attach_bsh = new JCheckBox("Add Black Swan Hedge, 120 DTE SPX Long Put");
                attach_bsh.setSelected(prop.getBoolean("attach_bsh"));
                addComponentToJFrame(hedge_tab, attach_bsh, 0,1,1,1, 1,1,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 5);

                // Black Swan Hedge, Radio Buttons
                JRadioButton bsh_1 = new JRadioButton("Buy 1 Long Put (per sold Strangle)");
                JRadioButton bsh_2 = new JRadioButton("Buy 2 Long Puts (per sold Strangle)");

                ButtonGroup radioGroupBsh = new ButtonGroup();
                radioGroupBsh.add(bsh_1);
                radioGroupBsh.add(bsh_2);

                // Only the exact value bsh_1 selects one long put; anything else selects two and
                // is saved as bsh_2.
                String bshType = prop.getString("bsh_type");
                if(bshType.equals("bsh_1")){
                    bsh_2.setSelected(false);
                    bsh_1.setSelected(true);
                } else {
                    bsh_1.setSelected(false);
                    bsh_2.setSelected(true);
                }

                addComponentToJFrame(hedge_tab, bsh_1, 0,2,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 10, 10);
                addComponentToJFrame(hedge_tab, bsh_2, 0,3,1,1, 1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5), 10, 10);

                // Black Swan Hedge, Long Put Price
                addComponentToJFrame(hedge_tab, new JLabel("Price per Long Put. e.g. 50 or 100, maximum: 150"), 0,4,1,1,1,0,0, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5),10,5);
                JTextField long_put_price = new JTextField();
                long_put_price.setText(prop.getString("long_put_price"));
                // Swing calls verify when focus tries to leave the field; returning false keeps
                // the focus in it until the text passes.
                long_put_price.setInputVerifier(new InputVerifier() {
                    @Override
                    public boolean verify(JComponent input) {
                        double priceBsh;
                        try {
                            // Text that is not a number, including an empty field, fails silently
                            // with no message.
                            priceBsh = Double.parseDouble(((JTextField) input).getText());
                        } catch (NumberFormatException ex) {
                            return false;
                        }

                        // Only an upper bound is enforced, so 150 or -10 pass, while 150.01 does
                        // not.
                        if(priceBsh <= 150){
                            return true;
                        } else {
                            // For input such as 200 the text is replaced with 150 and a dialog
                            // explains the limit, but false is still returned, so the user must
                            // leave the field again for the corrected value to pass.
                            long_put_price.setText("150");
                            long_put_price.grabFocus();
                            long_put_price.selectAll();
                            JOptionPane.showMessageDialog(hedge_tab, "Please check the Long Put price, maximum is 150", "App", JOptionPane.INFORMATION_MESSAGE);
                            return false;
                        }
                    }
                });
                addComponentToJFrame(hedge_tab, long_put_price, 0,5,1,1,2,0,1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,5,5),10,5);


                // The hedge choices and price start enabled only when attach_bsh is stored as
                // true, and the listener below keeps all three in step with the check box.
                bsh_1.setEnabled(prop.getBoolean("attach_bsh"));
                bsh_2.setEnabled(prop.getBoolean("attach_bsh"));
                long_put_price.setEnabled(prop.getBoolean("attach_bsh"));

                attach_bsh.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(attach_bsh.isSelected()){
                            bsh_1.setEnabled(true);
                            bsh_2.setEnabled(true);
                            long_put_price.setEnabled(true);
                        } else {
                            bsh_1.setEnabled(false);
                            bsh_2.setEnabled(false);
                            long_put_price.setEnabled(false);
                        }
                    }
                });

                // Telegram Panel
                JPanel features_tab = new JPanel();
                features_tab.setLayout(new GridBagLayout());
                tabbedPane.addTab("Comfort Features", features_tab);

                // Telegram Checkbox
                JCheckBox send_telegram_notification = new JCheckBox("Send notification via Telegram.");
                send_telegram_notification.setSelected(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(features_tab, send_telegram_notification, 0,0,1,1, 1,1,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);

                // Telegram Chat ID
                JTextField telegram_chat_id = new JTextField();
                telegram_chat_id.setText(prop.getString("telegram_chat_id"));
                telegram_chat_id.setEnabled(prop.getBoolean("send_telegram_notification"));
                addComponentToJFrame(features_tab, new JLabel("Telegram Chat ID"), 0,1,1,1, 1, 0,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
                addComponentToJFrame(features_tab, telegram_chat_id,0,2,1,1,2,0,0,GridBagConstraints.FIRST_LINE_START,new Insets(5,5,5,5), 10,10);
                send_telegram_notification.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if(send_telegram_notification.isSelected()){
                            telegram_chat_id.setEnabled(true);
                        }else{
                            telegram_chat_id.setEnabled(false);
                        }
                    }
                });

                // Telegram Test Button
                JButton testTelegramButton = new JButton("Test Telegram");
                addComponentToJFrame(features_tab, testTelegramButton, 0,3,1,1,2,0,1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
                testTelegramButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The test reads the chat ID from the configuration, not from the text
                        // field, so an ID typed in this session is used only after the settings
                        // window has been closed and reopened.
                        TelegramNotifier telegramTest = new TelegramNotifier();
                        telegramTest.sendMessageToUserID(prop.getString("telegram_chat_id"), "Hello Telegram Chat", logger);
                    }
                });

                //Activate Frame
                settingsFrame.setVisible(true);

                // Closing is the only way to save: there is no cancel, so every close writes every
                // value, edited or not.
                settingsFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {

                        // All widget values are copied into the shared configuration first; the
                        // file updates below then read them back from it, so the in-memory and
                        // file values match.
                        prop.setProperty("account_id", account_id.getText());
                        prop.setProperty("port", port.getText());
                        prop.setProperty("client_id", client_id.getText());
                        prop.setProperty("accept_legal_disclaimer", accept_legal_disclaimer.isSelected());
                        prop.setProperty("check_entry_condition", check_entry_condition.isSelected());
                        prop.setProperty("contracts_multiplier", contracts_amount.getText());
                        prop.setProperty("sl_target", sl_target.getText());
                        prop.setProperty("tp_target", tp_target.getText());
                        prop.setProperty("delta_deviation", delta_deviation.getText());
                        prop.setProperty("days_deviation", days_deviation.getText());
                        prop.setProperty("attach_sl_order", attach_sl_order.isSelected());
                        prop.setProperty("attach_tp_order", attach_tp_order.isSelected());
                        prop.setProperty("transmit_order", transmit_order.isSelected());
                        prop.setProperty("outside_rth", outside_rth.isSelected());
                        // getPassword returns a char array, which String.valueOf joins into the
                        // plain key text stored in both places.
                        prop.setProperty("license_key", String.valueOf(license_key.getPassword()));

                        // Each pair of radio buttons is in one ButtonGroup and one of them is
                        // selected when the window opens, so testing a single button decides the
                        // saved value.
                        if(radio_rut.isSelected()){
                            prop.setProperty("underlying", "RUT");
                        } else {
                            prop.setProperty("underlying", "SPX");
                        }

                        if(radio_asym.isSelected()){
                            prop.setProperty("delta_trade_type", "asymmetric");
                        } else {
                            prop.setProperty("delta_trade_type", "symmetric");
                        }

                        prop.setProperty("send_telegram_notification", send_telegram_notification.isSelected());
                        prop.setProperty("telegram_chat_id", telegram_chat_id.getText());
                        prop.setProperty("entry_time", entry_time.getText());
                        prop.setProperty("wait_for_entry_time", wait_for_entry_time.isSelected());

                        // Bsh Settings
                        prop.setProperty("attach_bsh", attach_bsh.isSelected());

                        if(bsh_1.isSelected()){
                            prop.setProperty("bsh_type", "bsh_1");
                        } else {
                            prop.setProperty("bsh_type", "bsh_2");
                        }

                        prop.setProperty("long_put_price", long_put_price.getText());
                        prop.setProperty("check_max_premium", check_max_premium.isSelected());
                        prop.setProperty("max_premium", max_premium.getText());

                        // Each key is written to the file in a separate Helpers call; how a
                        // failure in one call affects the rest depends on Helpers.updateProperty.
                        he.updateProperty(propertyFilename, "account_id", prop.getString("account_id"), logger);
                        he.updateProperty(propertyFilename, "port", prop.getString("port"), logger);
                        he.updateProperty(propertyFilename, "client_id", prop.getString("client_id"), logger);
                        // Boolean keys are stored as Boolean objects in the configuration and
                        // turned back into the text true or false before being written to the
                        // file.
                        he.updateProperty(propertyFilename, "accept_legal_disclaimer", Boolean.toString(prop.getBoolean("accept_legal_disclaimer")), logger);
                        he.updateProperty(propertyFilename, "check_entry_condition", Boolean.toString(prop.getBoolean("check_entry_condition")), logger);
                        he.updateProperty(propertyFilename, "contracts_multiplier", prop.getString("contracts_multiplier"), logger);
                        he.updateProperty(propertyFilename, "license_key", prop.getString("license_key"), logger);

                        he.updateProperty(propertyFilename, "sl_target", prop.getString("sl_target"), logger);
                        he.updateProperty(propertyFilename, "tp_target", prop.getString("tp_target"), logger);
                        he.updateProperty(propertyFilename, "attach_tp_order", Boolean.toString(prop.getBoolean("attach_tp_order")), logger);
                        he.updateProperty(propertyFilename, "attach_sl_order", Boolean.toString(prop.getBoolean("attach_sl_order")), logger);
                        he.updateProperty(propertyFilename, "delta_deviation", prop.getString("delta_deviation"), logger);
                        he.updateProperty(propertyFilename, "days_deviation", prop.getString("days_deviation"), logger);
                        he.updateProperty(propertyFilename, "transmit_order", Boolean.toString(prop.getBoolean("transmit_order")), logger);
                        he.updateProperty(propertyFilename, "outside_rth", Boolean.toString(prop.getBoolean("outside_rth")), logger);
                        he.updateProperty(propertyFilename, "underlying", prop.getString("underlying"), logger);

                        he.updateProperty(propertyFilename, "delta_trade_type", prop.getString("delta_trade_type"), logger);
                        he.updateProperty(propertyFilename, "send_telegram_notification", Boolean.toString(prop.getBoolean("send_telegram_notification")), logger);
                        he.updateProperty(propertyFilename, "telegram_chat_id", prop.getString("telegram_chat_id"), logger);

                        he.updateProperty(propertyFilename, "wait_for_entry_time", Boolean.toString(prop.getBoolean("wait_for_entry_time")), logger);
                        he.updateProperty(propertyFilename, "entry_time", prop.getString("entry_time"), logger);


                        he.updateProperty(propertyFilename, "long_put_price", prop.getString("long_put_price"), logger);
                        he.updateProperty(propertyFilename, "attach_bsh", Boolean.toString(prop.getBoolean("attach_bsh")), logger);
                        he.updateProperty(propertyFilename, "bsh_type", prop.getString("bsh_type"), logger);

                        he.updateProperty(propertyFilename, "max_premium", prop.getString("max_premium"), logger);
                        he.updateProperty(propertyFilename, "check_max_premium", Boolean.toString(prop.getBoolean("check_max_premium")), logger);

                        // Re-enabling the three buttons here ends the editing phase, so Start is
                        // available only after the settings window has closed.
                        actStartBtn();
                        actSettingsBtn();
                        actHelpBtn();
                    }
                });

            }
        });


        start = new JButton("Start");
        start.setFocusable(false);
        // Start has weightx 1 and fill 0 (NONE), so the third column takes all the spare width and
        // the buttons stay packed on the left at their preferred sizes.
        addGB(start, 2,0,1,1, 0, 1,0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 10, 10);
        start.setFocusable(true);
        start.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Start delegates to countDownLatch, which also locks the other buttons.
                countDownLatch();
            }
        });

        textArea = new JTextArea();
        textArea.setEditable(false);
        // ALWAYS_UPDATE moves the caret on every document change, even one made off the event
        // thread, so the scroll pane keeps showing the newest log line.
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // The log area spans all three button columns on row 1 and has both weights at 1, so it
        // takes all space the buttons do not use.
        addGB(new JScrollPane(textArea), 0, 1, 3,1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 0,0);

        // The frame is made visible at the end of the constructor, after every component has been
        // added.
        setVisible(true);
        validate();
    }

    /**
     * The six methods below toggle one button each; the settings listeners and countDownLatch call
     * them in groups of three.
     */
    public void deactSettingsBtn(){
        settings.setEnabled(false);
    }

    public void deactStartBtn(){
        start.setEnabled(false);
    }

    public void deactHelpBtn(){
        help.setEnabled(false);
    }

    public void actStartBtn(){
        start.setEnabled(true);
    }

    public void actSettingsBtn(){
        settings.setEnabled(true);
    }

    public void actHelpBtn(){
        help.setEnabled(true);
    }

    // Counts down the Countdownlatch
    public void countDownLatch(){
        // The buttons are disabled before the countdown so that, once the latch opens, settings
        // can no longer be changed and Start cannot fire again; nothing in this class re-enables
        // them afterwards.
        deactSettingsBtn();
        deactStartBtn();
        deactHelpBtn();
        latch.countDown();
    }

    /**
     * Returns the same text area the frame shows, so text appended by other code appears in the
     * window.
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    /**
     * Adds a component directly to this frame's content pane with constraints assembled from the
     * arguments; fill and anchor take GridBagConstraints constants passed as raw ints.
     */
    private void addGB(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        // The values used in this class are 0 (NONE), 1 (BOTH) and 2 (HORIZONTAL).
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        add(component, gbc);
    }

    /**
     * Same constraint building as addGB, but the component goes into the given settings tab panel
     * rather than into this frame.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, double weightx, double weighty, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;

        // A fresh GridBagConstraints per call means no setting carries over from one component to
        // the next.
        panel.add(component, gbc);
    }
}
