/*
 * Builds a one-column Swing status board of eight StatusPanel rows, from TWS connection and
 * waiting for entry down to attaching exit orders, with horizontal JSeparators on the odd grid
 * rows. The order workflow colours each row through its Ok, Warning, Error and Neutral setters and
 * writes progress through the Text setters. The show* methods turn session states into colours of
 * the top two rows. Field names and labels cross over: entryWaitStatus is the top row, carries the
 * connection label and is driven by the setConnection methods. connectionStatus is the second row,
 * carries the wait-for-entry label and is driven by the setEntry methods. The bulk methods cover
 * the seven rows from the second down and leave the top row alone.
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

public class OrderStatusPanel extends JPanel {
    /**
     * Second row, labelled wait for entry; the setEntry methods, showReady, showRunning,
     * showWarning and showNoTradeScheduled colour it.
     */
    private StatusPanel connectionStatus;
    /**
     * Top row, labelled TWS connection; only the setConnection methods and the first three show*
     * methods touch it, so resetAll, setAllError and clearAllTexts never change it.
     */
    private StatusPanel entryWaitStatus;
    private StatusPanel priceStatus;
    private StatusPanel indicatorStatus;
    private StatusPanel searchStatus;
    private StatusPanel orderStatus;
    private StatusPanel fillStatus;
    private StatusPanel exitStatus;

    private LanguageStrings translator;

    /**
     * Set by ErrorHandler; enableInputFields and enableButtons act on its inputs and buttons.
     */
    ErrorHandler frame;

    /**
     * lightGrayColor is used only by setIndicatorNeutral; every other neutral or reset state uses
     * grayColor.
     */
    private Color redColor = Color.decode("#FF5757");
    private Color greenColor = Color.decode("#7ED956");
    private Color yellowColor = Color.decode("#FFDE59");
    private Color grayColor = Color.decode("#F5F5F5");
    private Color lightGrayColor = Color.decode("#D3D3D3");

    public OrderStatusPanel(LanguageStrings translator) {
        this.translator = translator;

        // create new grid
        setLayout(new GridBagLayout());
        // add panels & separator
        entryWaitStatus = new StatusPanel("plug-connection.png", translator.lookup("tlp_con_tws"), "");
        // Rows get five-pixel insets on each side; the separators below use zero top and bottom
        // insets.
        addToLayout(this, entryWaitStatus, 0, 0.0, new Insets(5, 5, 5, 5));
        var separator = new JSeparator();
        separator.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator, 1, 0.0, new Insets(0, 5, 0, 5));

        connectionStatus = new StatusPanel("duration-alt.png", this.translator.lookup("tlp_wait_for_entry"), "");
        addToLayout(this, connectionStatus, 2, 0.0, new Insets(5, 5, 5, 5));
        var separator1 = new JSeparator();
        separator1.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator1, 3, 0.0, new Insets(0, 5, 0, 5));

        priceStatus = new StatusPanel("growth-chart-invest.png", this.translator.lookup("tlp_get_ul_price"), "");
        addToLayout(this, priceStatus, 4, 0.0, new Insets(5, 5, 5, 5));
        var separator2 = new JSeparator();
        separator2.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator2, 5, 0.0, new Insets(0, 5, 0, 5));

        indicatorStatus = new StatusPanel("kpi-evaluation.png", this.translator.lookup("tlp_check_indicator"), "");
        addToLayout(this, indicatorStatus, 6, 0.0, new Insets(5, 5, 5, 5));
        var separator3 = new JSeparator();
        separator3.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator3, 7, 0.0, new Insets(0, 5, 0, 5));

        searchStatus = new StatusPanel("back-up.png", this.translator.lookup("tlp_search_contracts"), "");
        addToLayout(this, searchStatus, 8, 0.0, new Insets(5, 5, 5, 5));
        var separator4 = new JSeparator();
        separator4.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator4, 9, 0.0, new Insets(0, 5, 0, 5));

        orderStatus = new StatusPanel("cart-shopping-fast.png", this.translator.lookup("tlp_create_transmi_orders"), "");
        addToLayout(this, orderStatus, 10, 0.0, new Insets(5, 5, 5, 5));
        var separator5 = new JSeparator();
        separator5.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator5, 11, 0.0, new Insets(0, 5, 0, 5));

        fillStatus = new StatusPanel("stopwatch.png", this.translator.lookup("tlp_wait_fill"), "");
        addToLayout(this, fillStatus, 12, 0.0, new Insets(5, 5, 5, 5));
        var separator6 = new JSeparator();
        separator6.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator6, 13, 0.0, new Insets(0, 5, 0, 5));

        exitStatus = new StatusPanel("sign-out-alt.png", this.translator.lookup("tlp_attach_exit_orders"), "");
        // Only the last row has weighty 1.0, so its cell takes all spare height, and the
        // FIRST_LINE_START anchor keeps the whole stack at the top of the panel.
        addToLayout(this, exitStatus, 14, 1.0, new Insets(5, 5, 5, 5));

        // resetAll skips the top row, which is why the next statement grays it separately.
        resetAll();
        // except first panel -> neutral color
        entryWaitStatus.setBackground(grayColor);
    }

    /**
     * Colours the top row, whose field is named entryWaitStatus.
     */
    public final void setConnectionOk() {
        entryWaitStatus.setBackground(greenColor);
    }

    public final void setConnectionWarning() {
        entryWaitStatus.setBackground(yellowColor);
    }

    public final void setConnectionError() {
        entryWaitStatus.setBackground(redColor);
    }

    public final void setConnectionText (String value) {
        entryWaitStatus.setValue(value);
    }

    /**
     * Colours the second row, whose field is named connectionStatus.
     */
    public final void setEntryOk() {
        connectionStatus.setBackground(greenColor);
    }

    public final void setEntryWarning() {
        connectionStatus.setBackground(yellowColor);
    }

    public final void setEntryError() {
        connectionStatus.setBackground(redColor);
    }

    public final void setEntryText (String value) {
        connectionStatus.setValue(value);
    }

    public final void setPriceOk() {
        priceStatus.setBackground(greenColor);
    }

    public final void setPriceWarning() {
        priceStatus.setBackground(yellowColor);
    }

    public final void setPriceText (String value) {
        priceStatus.setValue(value);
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

    public final void setIndicatorNeutral() {
        indicatorStatus.setBackground(lightGrayColor);
    }

    public final void setIndicatorText (String value) {
        indicatorStatus.setValue(value);
    }

    public final void setSearchOk() {
        searchStatus.setBackground(greenColor);
    }

    public final void setSearchWarning() {
        searchStatus.setBackground(yellowColor);
    }

    public final void setSearchError() {
        searchStatus.setBackground(redColor);
    }

    public final void setSearchText(String value) {
        searchStatus.setValue(value);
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

    public final void setOrderText (String value) {
        orderStatus.setValue(value);
    }

    public final void setFillOk() {
        fillStatus.setBackground(greenColor);
    }

    public final void setFillWarning() {
        fillStatus.setBackground(yellowColor);
    }

    public final void setFillError() {
        fillStatus.setBackground(redColor);
    }

    public final void setFillText (String value) {
        fillStatus.setValue(value);
    }

    /**
     * Uses the reset gray, unlike setIndicatorNeutral, which uses light gray.
     */
    public final void setFillNeutral () {
        fillStatus.setBackground(grayColor);
    }

    public final void setExitOk() {
        exitStatus.setBackground(greenColor);
    }

    public final void setExitWarning() {
        exitStatus.setBackground(yellowColor);
    }

    public final void setExitError() {
        exitStatus.setBackground(redColor);
    }

    /**
     * Session states map to colours: initialized gives a yellow connection row, disconnected red
     * and connected green; ready and warning give a yellow entry row, and running green.
     */
    public final void showInitialized() { setConnectionWarning(); }

    public final void showDisconnected() { setConnectionError(); }

    public final void showConnected() { setConnectionOk(); }

    public final void showReady() { setEntryWarning(); }

    public final void showRunning() { setEntryOk(); }

    public final void showWarning() { setEntryWarning(); }

    /**
     * Nothing is waiting for entry, so the entry row goes back to the neutral gray.
     */
    public final void showNoTradeScheduled() { connectionStatus.setBackground(grayColor); }

    /**
     * Writes to the second row, the same as setEntryText.
     */
    public final void setStatusText(String value) { setEntryText(value); }

    /**
     * Both methods delegate to frame, which stays null until ErrorHandler assigns it, so calling
     * them earlier throws NullPointerException.
     */
    public final void enableInputFields() { frame.enableInputFields(); }

    public final void enableButtons() { frame.enableButtons(); }

    /**
     * Turns the seven lower rows red; the top connection row keeps its colour.
     */
    public final void setAllError() {
        connectionStatus.setBackground(redColor);
        priceStatus.setBackground(redColor);
        indicatorStatus.setBackground(redColor);
        searchStatus.setBackground(redColor);
        orderStatus.setBackground(redColor);
        fillStatus.setBackground(redColor);
        exitStatus.setBackground(redColor);
    }

    /**
     * Grays the seven lower rows and leaves the top row and all texts as they are.
     */
    public final void resetAll() {
        connectionStatus.setBackground(grayColor);
        priceStatus.setBackground(grayColor);
        indicatorStatus.setBackground(grayColor);
        searchStatus.setBackground(grayColor);
        orderStatus.setBackground(grayColor);
        fillStatus.setBackground(grayColor);
        exitStatus.setBackground(grayColor);
    }

    /**
     * Empties the text of the seven lower rows, including the exit row, which has no text setter
     * of its own; the top row's text stays.
     */
    public final void clearAllTexts() {
        connectionStatus.setValue("");
        priceStatus.setValue("");
        indicatorStatus.setValue("");
        searchStatus.setValue("");
        orderStatus.setValue("");
        fillStatus.setValue("");
        exitStatus.setValue("");
    }

    /**
     * Places a component in column 0 at grid row vertical. With weightx 0 on every row, the column
     * takes the widest preferred width, and HORIZONTAL fill stretches narrower rows to match.
     */
    private static void addToLayout(
            OrderStatusPanel panel, Component component, int vertical,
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
