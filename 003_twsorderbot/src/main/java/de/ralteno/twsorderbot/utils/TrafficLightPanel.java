/*
 * Shows a vertical checklist of eight status rows and lets callers recolor any row or change its
 * subtitle as a process moves through its stages. Each row is a PanelStep built from an icon file
 * name, a title looked up through LanguageLoader, and an empty subtitle. The constructor stacks
 * the rows in a one-column GridBagLayout with a separator between neighbours, then paints every
 * row white. Most public methods touch one row; red_all, all_gray and rest_all_subtitles sweep the
 * seven rows below the connection row and leave connect_tws alone.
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

public class TrafficLightPanel extends JPanel {

    /**
     * The eight rows, created once in the constructor; on screen they run connect_tws,
     * wait_for_entry, get_unterlying_price, check_indicator, load_chain,
     * create_and_transmit_orders, wait_for_fill, attach_exit_orders, which is not the order they
     * are declared in.
     */
    PanelStep wait_for_entry;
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
     * Builds and places every row before any color method can be called on it; the first title is
     * read through the parameter and the rest through the field, which hold the same object by
     * then.
     */
    public TrafficLightPanel(LanguageLoader lang_strings) {
        this.lang_strings = lang_strings;

        // Everything sits in column 0: even grid rows 0 to 14 hold the eight steps and odd rows 1
        // to 13 hold the seven separators, so inserting a step means renumbering every gridy below
        // it.
        setLayout(new GridBagLayout());

        connect_tws = new PanelStep("plug-connection.png", lang_strings.getStringById("tlp_con_tws"), "");
        // Steps get 5-pixel insets on all sides and separators get 0 above and below with 5 at the
        // sides, so separators sit flush between padded steps; fill HORIZONTAL with weightx 0
        // stretches each cell to the column width, which is the widest preferred width in the
        // column.
        addComponentToJFrame(this, connect_tws, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        // A plain JSeparator is already horizontal, so setOrientation only restates that.
        JSeparator separatorAfterConnect = new JSeparator();
        separatorAfterConnect.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterConnect, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        wait_for_entry = new PanelStep("duration-alt.png", this.lang_strings.getStringById("tlp_wait_for_entry"), "");
        addComponentToJFrame(this, wait_for_entry, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterEntry = new JSeparator();
        separatorAfterEntry.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterEntry, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        get_unterlying_price = new PanelStep("growth-chart-invest.png", this.lang_strings.getStringById("tlp_get_ul_price"), "");
        addComponentToJFrame(this, get_unterlying_price, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterPrice = new JSeparator();
        separatorAfterPrice.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterPrice, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        check_indicator = new PanelStep("kpi-evaluation.png", this.lang_strings.getStringById("tlp_check_indicator"), "");
        addComponentToJFrame(this, check_indicator, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterIndicator = new JSeparator();
        separatorAfterIndicator.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterIndicator, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        load_chain = new PanelStep("back-up.png", this.lang_strings.getStringById("tlp_search_contracts"), "");
        addComponentToJFrame(this, load_chain, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterChain = new JSeparator();
        separatorAfterChain.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterChain, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        create_and_transmit_orders = new PanelStep("cart-shopping-fast.png", this.lang_strings.getStringById("tlp_create_transmi_orders"), "");
        addComponentToJFrame(this, create_and_transmit_orders, 0, 10, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterTransmit = new JSeparator();
        separatorAfterTransmit.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterTransmit, 0, 11, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        wait_for_fill = new PanelStep("stopwatch.png", this.lang_strings.getStringById("tlp_wait_fill"),  "");
        addComponentToJFrame(this, wait_for_fill, 0, 12, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        JSeparator separatorAfterFill = new JSeparator();
        separatorAfterFill.setOrientation(SwingConstants.HORIZONTAL);
        addComponentToJFrame(this, separatorAfterFill, 0, 13, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(0, 5, 0, 5), 0, 0);

        attach_exit_orders = new PanelStep("sign-out-alt.png", this.lang_strings.getStringById("tlp_attach_exit_orders"), "");
        // Only this last step has weighty 1, so any spare vertical space goes to its grid row;
        // anchor FIRST_LINE_START keeps the step at the top of that row, which keeps the whole
        // list packed at the top of the panel instead of centred.
        addComponentToJFrame(this, attach_exit_orders, 0, 14, 1, 1, GridBagConstraints.HORIZONTAL, 0, 1, GridBagConstraints.FIRST_LINE_START, new Insets(5, 5, 5, 5), 0, 0);

        // all_gray skips the connection row, so the next call is what gives connect_tws its
        // starting color; without it that row would keep whatever color PanelStep starts with.
        all_gray();
        tws_con_grey();

    }

    public void tws_con_green() {
        // Color.green is (0,255,0); brighter() leaves zero channels at zero and caps the others at
        // 255, so three calls still give pure green (0,255,0).
        connect_tws.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void tws_con_orange() {
        connect_tws.setBGColor(Color.orange);
    }

    public void tws_con_red() {
        connect_tws.setBGColor(Color.red);
    }

    public void tws_con_grey() {
        // brighter() divides each channel by 0.7 and caps it at 255: 242 becomes 345, capped to
        // 255, on the first call, so the row turns white (255,255,255), and the result is a plain
        // Color, not a ColorUIResource.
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
     * The wait_for_entry row has green, orange and red setters but no grey one; only all_gray puts
     * it back to its starting white.
     */
    public void wait_green() {
        wait_for_entry.setBGColor(Color.green.brighter().brighter().brighter());
    }

    public void wait_orange() {
        wait_for_entry.setBGColor(Color.orange);
    }

    public void wait_red() {
        wait_for_entry.setBGColor(Color.red);
    }

    public void wait_subtitle(String text) {
        wait_for_entry.setSubtitle(text);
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
     * check_indicator is the one row with five color states: green, orange, red, the white of
     * indicator_grey, and the darker grey of indicator_deactivated.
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
        // darker() multiplies each channel by 0.7 and truncates, so 242 becomes 169 and the row
        // turns mid grey (169,169,169), clearly set apart from the white of indicator_grey.
        check_indicator.setBGColor(new ColorUIResource(242, 242, 242).darker());
    }

    public void indicator_subtitle(String text) {
        check_indicator.setSubtitle(text);
    }

    /**
     * The load_chain row has green, orange and red setters; it returns to white only through
     * all_gray.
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

    /**
     * Same three colors for create_and_transmit_orders; it returns to white only through all_gray.
     */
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
     * Paints the seven process rows red in one pass; connect_tws is left out, so it keeps whatever
     * the tws_con_ methods last set.
     */
    public void red_all(){
        wait_for_entry.setBGColor(Color.red);
        get_unterlying_price.setBGColor(Color.red);
        check_indicator.setBGColor(Color.red);
        load_chain.setBGColor(Color.red);
        create_and_transmit_orders.setBGColor(Color.red);
        wait_for_fill.setBGColor(Color.red);
        attach_exit_orders.setBGColor(Color.red);
    }

    /**
     * Sets the same seven rows to the white that tws_con_grey uses, building a new color per row;
     * connect_tws is not included, which is why the constructor calls tws_con_grey after this.
     */
    public void all_gray(){
        wait_for_entry.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        get_unterlying_price.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        check_indicator.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        load_chain.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        create_and_transmit_orders.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        wait_for_fill.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
        attach_exit_orders.setBGColor(new ColorUIResource(242, 242, 242).brighter().brighter().brighter());
    }

    /**
     * Blanks the subtitles of those same seven rows; the connection row keeps its text and changes
     * only through tws_con_subtitle.
     */
    public void rest_all_subtitles(){
        wait_for_entry.setSubtitle("");
        get_unterlying_price.setSubtitle("");
        check_indicator.setSubtitle("");
        load_chain.setSubtitle("");
        create_and_transmit_orders.setSubtitle("");
        wait_for_fill.setSubtitle("");
        attach_exit_orders.setSubtitle("");
    }

    /**
     * Builds a new GridBagConstraints for each call, so no setting leaks from one component into
     * the next; every caller here passes this panel, a 1x1 cell, zero internal padding and its own
     * Insets object.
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
