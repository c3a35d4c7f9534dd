/*
 * Shows a vertical checklist of seven status rows, the same as TrafficLightPanel except that it
 * has no wait-for-entry row, and lets callers recolor any row or change its subtitle. Each row is
 * a PanelStep built from an icon file name, a title looked up through LanguageLoader, and an empty
 * subtitle. The constructor stacks the rows in a one-column GridBagLayout with separators between
 * them, then paints every row white. Here red_all, all_gray and rest_all_subtitles cover all seven
 * rows, connect_tws included.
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
import javax.swing.plaf.ColorUIResource;

public class TrafficLightPanelOC extends JPanel {

    /**
     * The seven rows, created once in the constructor and shown top to bottom in the order they
     * are declared.
     */
    PanelStep connect_tws;
    PanelStep get_unterlying_price;
    PanelStep check_indicator;
    PanelStep load_chain;
    PanelStep create_and_transmit_orders;
    PanelStep wait_for_fill;
    PanelStep attach_exit_orders;

    /**
     * Within this class only the constructor reads this, to fetch one title per row by key.
     */
    LanguageLoader lang_strings;

    /**
     * Places every row before any color method can be called; the first title comes from the
     * parameter and the rest from the field, which hold the same object by then.
     */
    public TrafficLightPanelOC(LanguageLoader lang_strings) {
        this.lang_strings = lang_strings;

        // One column: even grid rows 0 to 12 hold the seven steps and odd rows 1 to 11 the six
        // separators, so adding a step means renumbering every gridy below it.
        setLayout(new GridBagLayout());

        connect_tws = new PanelStep("plug-connection.png", lang_strings.getStringById("tlp_con_tws"), "");
        // Steps get 5-pixel insets all round and separators 0 above and below with 5 at the sides;
        // fill HORIZONTAL with weightx 0 stretches every cell to the widest preferred width in the
        // column.
        addComponentToJFrame(this, connect_tws, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        // A plain JSeparator is already horizontal, so setOrientation only restates that.
        JSeparator separatorAfterConnect = new JSeparator();
        separatorAfterConnect.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterConnect, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        get_unterlying_price = new PanelStep("growth-chart-invest.png", this.lang_strings.getStringById("tlp_get_ul_price"), "");
        addComponentToJFrame(this, get_unterlying_price, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterPrice = new JSeparator();
        separatorAfterPrice.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterPrice, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        check_indicator = new PanelStep("kpi-evaluation.png", this.lang_strings.getStringById("tlp_check_indicator"), "");
        addComponentToJFrame(this, check_indicator, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterIndicator = new JSeparator();
        separatorAfterIndicator.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterIndicator, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        load_chain = new PanelStep("back-up.png", this.lang_strings.getStringById("tlp_search_contracts"), "");
        addComponentToJFrame(this, load_chain, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterChain = new JSeparator();
        separatorAfterChain.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterChain, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        create_and_transmit_orders = new PanelStep("cart-shopping-fast.png", this.lang_strings.getStringById("tlp_create_transmi_orders"), "");
        addComponentToJFrame(this, create_and_transmit_orders, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterTransmit = new JSeparator();
        separatorAfterTransmit.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterTransmit, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        wait_for_fill = new PanelStep("stopwatch.png", this.lang_strings.getStringById("tlp_wait_fill"),  "");
        addComponentToJFrame(this, wait_for_fill, 0, 10, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterFill = new JSeparator();
        separatorAfterFill.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterFill, 0, 11, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        attach_exit_orders = new PanelStep("sign-out-alt.png", this.lang_strings.getStringById("tlp_attach_exit_orders"), "");
        // Only this last step has weighty 1, so spare vertical height goes to its grid row and,
        // with anchor FIRST_LINE_START, the list stays packed at the top rather than centred.
        addComponentToJFrame(this, attach_exit_orders, 0, 12, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        // all_gray already covers connect_tws in this class, so the tws_con_grey call after it
        // sets the same white a second time.
        all_gray();
        tws_con_grey();

    }

    public void tws_con_green() {
        // Color.green is (0,255,0); brighter() keeps zero channels at zero and caps the rest at
        // 255, so the result is still (0,255,0).
        connect_tws.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void tws_con_orange() {
        connect_tws.setBGColor(Color.orange);
    }

    public void tws_con_red() {
        connect_tws.setBGColor(Color.red);
    }

    public void tws_con_grey() {
        // The first brighter() turns 242 into 345, capped at 255, giving white (255,255,255) as a
        // plain Color; the further calls leave it unchanged.
        connect_tws.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
    }

    /**
     * Changes only the small text under the title; an empty string is what the constructor and
     * rest_all_subtitles use for a blank subtitle.
     */
    public void tws_con_subtitle(String text) {
        connect_tws.setSubtitle(text);
    }

    /**
     * This row has only green and orange setters (the orange one is ul_pricet_orange); red and
     * white reach it only through red_all and all_gray.
     */
    public void ul_price_green() {
        get_unterlying_price.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void ul_pricet_orange() {
        get_unterlying_price.setBGColor(Color.orange);
    }

    public void ul_price_subtitle(String text) {
        get_unterlying_price.setSubtitle(text);
    }

    /**
     * check_indicator has five color states: green, orange, red, the white of indicator_grey and
     * the darker grey of indicator_deactivated.
     */
    public void indicator_green() {
        check_indicator.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void indicator_orange() {
        check_indicator.setBGColor(Color.orange);
    }

    public void indicator_red() {
        check_indicator.setBGColor(Color.red);
    }

    public void indicator_grey() {
        check_indicator.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
    }

    public void indicator_deactivated() {
        // darker() multiplies each channel by 0.7 and truncates, so 242 becomes 169, a mid grey
        // (169,169,169) set apart from the white of indicator_grey.
        check_indicator.setBGColor(new ColorUIResource(242, 242, 242).darker());
    }

    public void indicator_subtitle(String text) {
        check_indicator.setSubtitle(text);
    }

    /**
     * load_chain and create_and_transmit_orders each have green, orange and red setters; only
     * all_gray returns them to white.
     */
    public void chain_green() {
        load_chain.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void chain_orange() {
        load_chain.setBGColor(Color.orange);
    }

    public void chain_red() {
        load_chain.setBGColor(Color.red);
    }

    public void chain_subtitle(String text) {
        load_chain.setSubtitle(text);
    }

    public void transmit_green() {
        create_and_transmit_orders.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void transmit_orange() {
        create_and_transmit_orders.setBGColor(Color.orange);
    }

    public void transmit_red() {
        create_and_transmit_orders.setBGColor(Color.red);
    }

    public void transmit_subtitle(String text) {
        create_and_transmit_orders.setSubtitle(text);
    }

    /**
     * wait_for_fill and attach_exit_orders have only green and orange setters; red and white come
     * from red_all and all_gray.
     */
    public void wait_for_fill_green() {
        wait_for_fill.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void wait_for_fill_orange() {
        wait_for_fill.setBGColor(Color.orange);
    }

    public void wait_for_fill_subtitle(String text) {
        wait_for_fill.setSubtitle(text);
    }

    public void attach_exit_orders_green() {
        attach_exit_orders.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void attach_exit_orders_orange() {
        attach_exit_orders.setBGColor(Color.orange);
    }

    public void attach_exit_orders_subtitle(String text) {
        attach_exit_orders.setSubtitle(text);
    }

    /**
     * Unlike TrafficLightPanel, this also turns the connection row red, so all seven rows show red
     * together.
     */
    public void red_all(){
        connect_tws.setBGColor(Color.red);
        get_unterlying_price.setBGColor(Color.red);
        check_indicator.setBGColor(Color.red);
        load_chain.setBGColor(Color.red);
        create_and_transmit_orders.setBGColor(Color.red);
        wait_for_fill.setBGColor(Color.red);
        attach_exit_orders.setBGColor(Color.red);
    }

    /**
     * Resets all seven rows, connect_tws included, to the white of tws_con_grey, building a new
     * color per row.
     */
    public void all_gray(){
        connect_tws.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        get_unterlying_price.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        check_indicator.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        load_chain.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        create_and_transmit_orders.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        wait_for_fill.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        attach_exit_orders.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
    }

    /**
     * Blanks every row's subtitle, the connection row's included.
     */
    public void rest_all_subtitles(){
        connect_tws.setSubtitle("");
        get_unterlying_price.setSubtitle("");
        check_indicator.setSubtitle("");
        load_chain.setSubtitle("");
        create_and_transmit_orders.setSubtitle("");
        wait_for_fill.setSubtitle("");
        attach_exit_orders.setSubtitle("");
    }

    /**
     * Builds a new GridBagConstraints on each call so no settings carry over; every caller passes
     * this panel, a 1x1 cell, zero internal padding and its own Insets object.
     */
    private void addComponentToJFrame(JPanel frame, Component component, int gridx, int gridy,
                                      int gridwidth, int gridheight, int fill, double weightx, double weighty,
                                      int anchor, Insets insets, int ipadx, int ipady) {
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
        frame.add(component, gbc);
    }

}
