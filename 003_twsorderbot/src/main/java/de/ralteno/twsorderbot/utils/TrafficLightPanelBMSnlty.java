/*
 * Builds a vertical status panel with three steps: connecting to TWS, validating data, and
 * creating and transmitting orders. Each step is a PanelStep, and JSeparators sit between and
 * around them in one GridBagLayout column. Callers report progress by giving a step a background
 * color and a subtitle through the public setters, and every setter changes exactly one PanelStep.
 * The constructor leaves all three steps white.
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

public class TrafficLightPanelBMSnlty extends JPanel{
	PanelStep connect_tws;
	PanelStep validate;
	PanelStep create_and_transmit_orders;
	LanguageLoader lang_strings;
	/**
	 * These four colors are the only backgrounds the setters below apply.
	 */
	Color red = Color.decode("#FF5757");
	Color green = Color.decode("#7ED956");
	Color yellow = Color.decode("#FFDE59");
	Color white = Color.decode("#F5F5F5");
	
	public TrafficLightPanelBMSnlty(LanguageLoader lang_strings) {
		this.lang_strings = lang_strings;
		
		// panel style 
		setLayout(new GridBagLayout());
		
		// add first step
		connect_tws = new PanelStep("plug-connection.png", lang_strings.getStringById("tlp_con_tws"), "");
		// The steps and separators are placed by their grid row, and GridBagLayout gives empty
		// rows no height, so only the order of the row numbers decides the vertical order.
		addComponentToJFrame(this, connect_tws, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(5, 5, 5, 5)), 0, 0);
		
		// add separator
		JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.HORIZONTAL);
		// Separators get no vertical inset so they sit flush between the padded steps. HORIZONTAL
		// fill stretches each one to the column width, which is set by the widest step.
		addComponentToJFrame(this, separator, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(0, 5, 0, 5)), 0, 0);
		
		// add separator
		JSeparator separator2 = new JSeparator();
		separator2.setOrientation(SwingConstants.HORIZONTAL);
		// Rows 2 to 6 hold no component and take no space, so this separator appears directly
		// below the first one.
		addComponentToJFrame(this, separator2, 0, 7, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(0, 5, 0, 5)), 0, 0);
		
		// add second step
		validate = new PanelStep("back-up.png", "Daten Validieren", "");
		addComponentToJFrame(this, validate, 0, 8, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(5, 5, 5, 5)), 0, 0);
		
		// add separator
		JSeparator separator3 = new JSeparator();
		separator3.setOrientation(SwingConstants.HORIZONTAL);
		addComponentToJFrame(this, separator3, 0, 9, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(0, 5, 0, 5)), 0, 0);
		
		// add third step
		create_and_transmit_orders = new PanelStep("cart-shopping-fast.png", "Orders erstellen und übertragen", "");
		addComponentToJFrame(this, create_and_transmit_orders, 0, 10, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(5, 5, 5, 5)), 0, 0);
		
		// add separator
		JSeparator separator4 = new JSeparator();
		separator4.setOrientation(SwingConstants.HORIZONTAL);
		addComponentToJFrame(this, separator4, 0, 11, 1, 1, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.FIRST_LINE_START, (new Insets(0, 5, 0, 5)), 0, 0);

		

		
		// all_white leaves connect_tws unchanged, so the connection step needs its own call to
		// start white.
		all_white();
		tws_con_white();
	}
	
	public void tws_con_green() {
		connect_tws.setBGColor(green);
	}
	
	/**
	 * The "orange" setters apply the yellow color; no orange color exists here.
	 */
	public void tws_con_orange() {
		connect_tws.setBGColor(yellow);
	}
	
	public void tws_con_red() {
		connect_tws.setBGColor(red);
	}
	
	public void tws_con_white() {
		connect_tws.setBGColor(white);
	}
	
	public void tws_con_subtitle(String text) {
		connect_tws.setSubtitle(text);
	}
	
	public void validate_green() {
		validate.setBGColor(green);
	}
	
	public void validate_orange() {
		validate.setBGColor(yellow);
	}
	
	public void validate_red() {
		validate.setBGColor(red);
	}
	
	public void validate_subtitle(String text) {
		validate.setSubtitle(text);
	}
	
	public void transmit_green() {
		create_and_transmit_orders.setBGColor(green);
	}
	
	public void transmit_orange() {
		create_and_transmit_orders.setBGColor(yellow);
	}
	
	public void transmit_red() {
		create_and_transmit_orders.setBGColor(red);
	}
	
	public void transmit_subtitle(String text) {
		create_and_transmit_orders.setSubtitle(text);
	}
	
	/**
	 * This resets only the validate and transmit steps. The connection step keeps its color, so
	 * callers can restart a run without losing the connection status.
	 */
	public void all_white() {
		validate.setBGColor(white);
		create_and_transmit_orders.setBGColor(white);
	}
	/**
	 * The connection step's subtitle is also left as it is.
	 */
	public void reset_all_subtitles() {
		validate.setSubtitle("");
		create_and_transmit_orders.setSubtitle("");

	}
	
    /**
     * Each call builds a new GridBagConstraints object, so one call's settings never carry over to
     * the next component.
     */
    private void addComponentToJFrame(JPanel panel, Component component, int gridX, int gridY, int gridWidth, int gridHeight, int fill, double weightX, double weightY, int anchor, Insets insets, int ipadx, int ipady) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridX;
        gbc.gridy = gridY;
        gbc.gridwidth = gridWidth;
        gbc.gridheight = gridHeight;
        gbc.fill = fill;
        gbc.weightx = weightX;
        gbc.weighty = weightY;
        gbc.anchor = anchor;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
        panel.add(component, gbc);
    }
}
