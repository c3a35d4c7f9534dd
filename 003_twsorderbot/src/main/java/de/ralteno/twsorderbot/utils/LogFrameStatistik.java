package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.utils.statistik.StatistikWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Frame with help and start buttons above a read-only, auto-scrolling log area that a
 * StatistikWorker writes into.
 */
public class LogFrameStatistik extends JFrame {
    PropertiesConfiguration prop;
    JTextArea textArea;
    Helpers he;
    String propertyFilename;
    JButton help_b;
    JButton start_button;
    CountDownLatch latch;
    LanguageLoader lang_strings;
    Logger logger;

    /**
     * Fixed en-US symbols keep '.' as the decimal separator whatever the default locale is, e.g.
     * 3.14159 gives "3.14" and 0.5 gives "0.50".
     */
    DecimalFormatSymbols decisymbols = new DecimalFormatSymbols(new Locale("en", "US"));
    DecimalFormat f = new DecimalFormat("#0.00", decisymbols);

    public LogFrameStatistik(String language,
                             Logger logger,
                             PropertiesConfiguration prop,
                             Helpers he,
                             CountDownLatch signal,
                             String propertyFilename, String IMAGE_ICON_PATH, LanguageLoader lang_strings) {

        // The language argument becomes the window title.
        super(language);
        this.prop = prop;
        this.he = he;
        this.propertyFilename = propertyFilename;
        this.latch = signal;
        this.lang_strings = lang_strings;
        this.logger = logger;

        // set JFrame properties
        this.setSize(1000, 1000);
        // Closing this window ends the whole JVM, including a running worker thread.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null); // center location on screen

        // sets the JFrame Icon
        URL iconURL = getClass().getResource(IMAGE_ICON_PATH);
        ImageIcon icon = new ImageIcon(iconURL);
        this.setIconImage(icon.getImage());

        // set Layout
        this.setLayout(new GridBagLayout()); // set JFrame Layout

        // Always on Top
        this.setAlwaysOnTop(true);

        // create Frame
        JPanel top_panel = new JPanel(); // new JPanel
        top_panel.setLayout(new GridBagLayout());
        // help & start button
        help_b = new JButton(this.lang_strings.getStringById("gui_help_con"));
        help_b.setFocusable(false);
        // Fill 0 means the button keeps its preferred size.
        addComponentToJFrame(top_panel,help_b, // JComponent
                0, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                0, // fill
                0, // weightx
                0, // weighty
                GridBagConstraints.FIRST_LINE_START, // anchor
                new Insets(5, 5, 5, 5), // insets
                10, // ipadx
                10 // ipady
        );
        help_b.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // display help in a dialog
                        JEditorPane pane = new JEditorPane("text/html",
                                LogFrameStatistik.this.lang_strings.getStringById("help_content").replace("---","="));
                        pane.addHyperlinkListener(new HyperlinkListener() {
                            @Override
                            public void hyperlinkUpdate(HyperlinkEvent e) {
                                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                    try {
                                        // Every activated link opens this same fixed address,
                                        // whichever link was clicked.
                                        Desktop.getDesktop().browse(new URI("https://www.tradebot.example/"));
                                    } catch (IOException | URISyntaxException ex) {
                                        // Rethrown unchecked on the event thread; nothing here
                                        // catches it.
                                        throw new RuntimeException(ex);
                                    }
                                }
                            }
                        });
                        pane.setEditable(false);
                        // A null parent centers the dialog on the screen rather than over this
                        // frame.
                        JOptionPane.showMessageDialog(null, pane, "Trade Bot", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
        );
        start_button = new JButton("Start");
        start_button.setFocusable(true);
        start_button.setBackground(Color.GREEN);
        start_button.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // The worker runs off the event thread so the frame keeps repainting and
                        // handling clicks while it works.
                        new Thread() {
                            public void run() {
                                try {
                                    new StatistikWorker(
                                            LogFrameStatistik.this.logger,
                                            LogFrameStatistik.this.prop,
                                            LogFrameStatistik.this.lang_strings,
                                            LogFrameStatistik.this)
                                            .work();
                                } catch (Exception e) {
                                    // On failure the button is enabled again so the user can
                                    // retry. A null exception message is written as "null".
                                    SwingUtilities.invokeLater(() -> {
                                        actStartBtn();
                                        LogFrameStatistik.this.printLogAndUI(e.getMessage());
                                    });
                                }
                            }
                        }.start();
                        // Disabled so a second click cannot start a parallel worker; the catch
                        // below is the only path here that enables it again.
                        LogFrameStatistik.this.start_button.setEnabled(false);
                    }
                }
        );
        // add help and start button
        addComponentToJFrame(top_panel,start_button, // JComponent
                1, // gridx
                0, // gridy
                1, // gridwidth
                1, // gridheight
                0, // fill
                1.0, // weightx
                0, // weighty
                GridBagConstraints.FIRST_LINE_START, // anchor
                new Insets(5,5,5,5), // insets
                10, // ipadx
                10 // ipady
        );
        // Fill 2 stretches the button row horizontally only. Rows 0, 1 and 3 are used; the empty
        // row 2 takes no space.
        addGB(top_panel, 0,0 , 1,1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 0, 0);
        addGB(new JSeparator(), 0, 1, 1, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,0,5,0), 0,0);

        // Text Area at Center
        // create JTextArea
        textArea = new JTextArea();
        // switch off editable
        textArea.setEditable(false);
        // add line wrapping
        textArea.setLineWrap(true);
        // create JScrollPane
        JScrollPane scroll_pane = new JScrollPane(textArea);
        // disable horizontal scrollbar
        scroll_pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // always show vertical scrollbar
        scroll_pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // keep scrolled to the bottom while near the end
        scroll_pane.getVerticalScrollBar().addAdjustmentListener(e -> {
            // Snaps to the bottom when within 50 px of the end or at the very top. E.g. maximum
            // 1000, pane height 400, value 560: 610 > 600, so it jumps to 1000.
            if (e.getAdjustable().getValue() + 50 > e.getAdjustable().getMaximum() - scroll_pane.getHeight() ||
                    e.getAdjustable().getValue() == 0) {
                e.getAdjustable().setValue(e.getAdjustable().getMaximum());
            }
        });

        // Fill 1 and both weights at 1 give the log area all remaining space in both directions.
        addGB(scroll_pane, 0,3, 1, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5,10,5,10),1,1);

        // make visible all elements
        this.setVisible(true);
        // validate all elements
        this.validate();
        // disable AlwayOnTop after
        this.setAlwaysOnTop(false);
    }
    public void deactHelpBtn() {
        this.help_b.setEnabled(false);
    }
    public void actHelpBtn() {
        this.help_b.setEnabled(true);
    }
    public void deactStartBtn() {
        this.start_button.setEnabled(false);
    }
    public void actStartBtn() {
        this.start_button.setEnabled(true);
    }

    public JTextArea getTextArea() {
        return this.textArea;
    }

    // helper function: add Component to GridBagLayout
    private void addGB(Component component,
                       int x, int y, int w, int h,
                       int fill,
                       double weight_x,
                       double weight_y,
                       int anchor,
                       Insets insets,
                       int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x; // position horizontal at JFrame
        gbc.gridy = y; // position vertical at JFrame
        gbc.gridwidth = w; // number of "grids" next to each other
        gbc.gridheight = h; // number of "grids" on top of each other
        gbc.fill = fill; // how the component fills its cell
        gbc.weightx = weight_x; // stretch ratio on x-axis
        gbc.weighty = weight_y;
        gbc.anchor = anchor; // (relative) position on JFrame

        gbc.insets = insets; // (top, left, bottom, right)
        gbc.ipadx = ipadx; // increases (left, right) component width by at least 2*ipadx pixels
        gbc.ipady = ipady; // increases (top, bottom) component height by at least 2*ipady pixels
        add(component, gbc); // add Component
    }

    /**
     * Adds to the given panel, not to the frame.
     */
    private void addComponentToJFrame(JPanel jPanel,
                                      Component component,
                                      int x, int y, int w, int h,
                                      int fill,
                                      double weight_x,
                                      double weight_y,
                                      int anchor,
                                      Insets insets,
                                      int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x; // position horizontal at JPanel
        gbc.gridy = y; // position vertical at JPanel
        gbc.gridwidth = w; // number of "grids" next to each other
        gbc.gridheight = h; // number of "grids" on top of each other
        gbc.fill = fill; // how the component fills its cell
        gbc.weightx = weight_x; // stretch ratio on x-axis
        gbc.weighty = weight_y;
        gbc.anchor = anchor; // (relative) position on JPanel

        gbc.insets = insets; // (top, left, bottom, right)
        gbc.ipadx = ipadx; // increases (left, right) component width by at least 2*ipadx pixels
        gbc.ipady = ipady; // increases (top, bottom) component height by at least 2*ipady pixels
        jPanel.add(component, gbc); // add Component
    }

    /**
     * Each line goes to the logger and to the text area, prefixed with a readable timestamp.
     */
    public void printLogAndUI(String string) {
        String msg = string;
        this.logger.info(msg);
        this.textArea.append(this.he.nowReadable() + ": " + msg + "\n");
        this.scrollDown();
    }

    public void scrollDown() {
        // Moving the caret to the end scrolls the view to the last line.
        this.textArea.setCaretPosition(textArea.getDocument().getLength());
    }
}
