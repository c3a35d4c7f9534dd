/*
 * Builds a one-column Swing status board with seven StatusPanel rows, from TWS connection down to
 * attaching exit orders, and lets the order workflow colour each row as its step succeeds, warns
 * or fails. Row labels come from the translator by key when the panel is built. Rows sit on even
 * grid rows 0 to 12, with horizontal JSeparators on the odd rows between them. resetAll,
 * setAllError and clearAllTexts act on all seven rows at once, while the single-row setters change
 * one row's colour or text.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class OrderProgressPanel extends JPanel {
    /**
     * Rows appear from top to bottom in this field order; every one must be assigned before
     * resetAll runs, which the constructor ensures by building them first.
     */
    private StatusPanel connectionStatus;
    private StatusPanel priceStatus;
    private StatusPanel indicatorStatus;
    private StatusPanel backupStatus;
    private StatusPanel orderStatus;
    private StatusPanel fillStatus;
    private StatusPanel exitStatus;

    private LanguageStrings translator;

    /**
     * Per-instance palette; lightGrayColor is used only by setIndicatorNeutral, which keeps a
     * neutral indicator distinguishable from the reset gray.
     */
    private Color redColor = Color.decode("#FF5757");
    private Color greenColor = Color.decode("#7ED956");
    private Color yellowColor = Color.decode("#FFDE59");
    private Color grayColor = Color.decode("#F5F5F5");
    private Color lightGrayColor = Color.decode("#D3D3D3");

    public OrderProgressPanel(LanguageStrings translator) {
        this.translator = translator;

        // create new grid
        setLayout(new GridBagLayout());

        // The first row reads the constructor parameter while later rows read this.translator;
        // both are the same object.
        connectionStatus = new StatusPanel("plug-connection.png", translator.lookup("tlp_con_tws"), "");
        addToLayout(this, connectionStatus, 0, 0.0, new Insets(5, 5, 5, 5));
        var separator = new JSeparator();
        separator.setOrientation(SwingConstants.HORIZONTAL);
        // Separators get zero top and bottom insets so they sit tight between rows, which carry
        // five pixels on every side.
        addToLayout(this, separator, 1, 0.0, new Insets(0, 5, 0, 5));
        priceStatus = new StatusPanel("growth-chart-invest.png", this.translator.lookup("tlp_get_ul_price"), "");
        addToLayout(this, priceStatus, 2, 0.0, new Insets(5, 5, 5, 5));
        var separator1 = new JSeparator();
        separator1.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator1, 3, 0.0, new Insets(0, 5, 0, 5));
        indicatorStatus = new StatusPanel("kpi-evaluation.png", this.translator.lookup("tlp_check_indicator"), "");
        addToLayout(this, indicatorStatus, 4, 0.0, new Insets(5, 5, 5, 5));
        var separator2 = new JSeparator();
        separator2.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator2, 5, 0.0, new Insets(0, 5, 0, 5));
        backupStatus = new StatusPanel("back-up.png", this.translator.lookup("tlp_search_contracts"), "");
        addToLayout(this, backupStatus, 6, 0.0, new Insets(5, 5, 5, 5));
        var separator3 = new JSeparator();
        separator3.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator3, 7, 0.0, new Insets(0, 5, 0, 5));
        orderStatus = new StatusPanel("cart-shopping-fast.png", this.translator.lookup("tlp_create_transmi_orders"), "");
        addToLayout(this, orderStatus, 8, 0.0, new Insets(5, 5, 5, 5));
        var separator4 = new JSeparator();
        separator4.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator4, 9, 0.0, new Insets(0, 5, 0, 5));
        fillStatus = new StatusPanel("stopwatch.png", this.translator.lookup("tlp_wait_fill"), "");
        addToLayout(this, fillStatus, 10, 0.0, new Insets(5, 5, 5, 5));
        var separator5 = new JSeparator();
        separator5.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator5, 11, 0.0, new Insets(0, 5, 0, 5));
        exitStatus = new StatusPanel("sign-out-alt.png", this.translator.lookup("tlp_attach_exit_orders"), "");
        // Only this last row has weighty 1.0, so it receives all extra height. In a panel 600
        // pixels tall with 400 pixels of rows, its cell grows by 200 while its content stays at
        // the top through the FIRST_LINE_START anchor, keeping the stack pinned to the top.
        addToLayout(this, exitStatus, 12, 1.0, new Insets(5, 5, 5, 5));

        // Sets every row, the connection row included, to the gray start colour.
        resetAll();
        // except first panel -> neutral color
        connectionStatus.setBackground(grayColor);
    }

    public final void setConnectionOk() {
        connectionStatus.setBackground(greenColor);
    }

    /**
     * Only the indicator and order rows expose a text setter here; the other rows are emptied by
     * clearAllTexts.
     */
    public final void setIndicatorText (String value) {
        indicatorStatus.setValue(value);
    }

    public final void setConnectionError() {
        connectionStatus.setBackground(redColor);
    }

    public final void setOrderText (String value) {
        orderStatus.setValue(value);
    }

    public final void setPriceOk() {
        priceStatus.setBackground(greenColor);
    }

    public final void setPriceWarning() {
        priceStatus.setBackground(yellowColor);
    }

    public final void setIndicatorOk() {
        indicatorStatus.setBackground(greenColor);
    }

    public final void setIndicatorWarning() {
        indicatorStatus.setBackground(yellowColor);
    }

    public final void setIndicatorError() {
        indicatorStatus.setBackground(redColor);
    }

    /**
     * Light gray rather than the reset gray, so a neutral indicator result looks different from an
     * untouched row.
     */
    public final void setIndicatorNeutral() {
        indicatorStatus.setBackground(lightGrayColor);
    }

    public final void setBackupOk() {
        backupStatus.setBackground(greenColor);
    }

    public final void setOrderOk() {
        orderStatus.setBackground(greenColor);
    }

    public final void setOrderWarning() {
        orderStatus.setBackground(yellowColor);
    }

    public final void setOrderError() {
        orderStatus.setBackground(redColor);
    }

    public final void setFillOk() {
        fillStatus.setBackground(greenColor);
    }

    public final void setFillWarning() {
        fillStatus.setBackground(yellowColor);
    }

    public final void setExitOk() {
        exitStatus.setBackground(greenColor);
    }

    public final void setExitWarning() {
        exitStatus.setBackground(yellowColor);
    }

    /**
     * Colours every row red but leaves the texts; resetAll returns them all to gray.
     */
    public final void setAllError() {
        connectionStatus.setBackground(redColor);
        priceStatus.setBackground(redColor);
        indicatorStatus.setBackground(redColor);
        backupStatus.setBackground(redColor);
        orderStatus.setBackground(redColor);
        fillStatus.setBackground(redColor);
        exitStatus.setBackground(redColor);
    }

    /**
     * Resets colours only; pair it with clearAllTexts to also wipe the row texts.
     */
    public final void resetAll() {
        connectionStatus.setBackground(grayColor);
        priceStatus.setBackground(grayColor);
        indicatorStatus.setBackground(grayColor);
        backupStatus.setBackground(grayColor);
        orderStatus.setBackground(grayColor);
        fillStatus.setBackground(grayColor);
        exitStatus.setBackground(grayColor);
    }

    public final void clearAllTexts() {
        connectionStatus.setValue("");
        priceStatus.setValue("");
        indicatorStatus.setValue("");
        backupStatus.setValue("");
        orderStatus.setValue("");
        fillStatus.setValue("");
        exitStatus.setValue("");
    }

    /**
     * Places a component in column 0 at grid row vertical. Every row uses weightx 0, so the column
     * is as wide as the widest preferred row, HORIZONTAL fill stretches each row to that width,
     * and extra panel width stays outside the grid.
     */
    private static void addToLayout(
            OrderProgressPanel panel, Component component, int vertical,
            double weightY, Insets insets) {

        var gc = new GridBagConstraints();

        // position in the grid
        gc.gridx = 0;
        gc.gridy = vertical;
        // cell(s) needed
        gc.gridwidth = 1;
        gc.gridheight = 1;
        // stretch the component horizontally to the cell width
        gc.fill = GridBagConstraints.HORIZONTAL;
        // share of extra space
        gc.weightx = 0.0;
        gc.weighty = weightY;
        // align left top
        gc.anchor = GridBagConstraints.FIRST_LINE_START;
        // outer spacing: top, left, bottom, right
        gc.insets = insets;
        // internal padding, x-axis
        gc.ipadx = 0;
        // internal padding, y-axis
        gc.ipady = 0;
        // add the component with its constraints to the panel
        panel.add(component, gc);
    }
}
