package de.ralteno.twsorderbot.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public final class StatusPanel extends JPanel {

	private JLabel titleLabel, valueLabel;

	public StatusPanel(String iconResource, String title, String value) {
		this.setLayout(new GridBagLayout());
		
		// Set font
		Font font = new Font("Open Sans", Font.PLAIN, 25);
		Font smallfont = new Font("Open Sans", Font.PLAIN, 14);
		
		BufferedImage img;
		try {
			// The leading "/" resolves the name from the classpath root. A missing resource gives
			// a null URL, which ImageIO.read rejects with IllegalArgumentException, not
			// IOException.
			img = ImageIO.read(this.getClass().getResource("/" + iconResource));
		} catch (IOException e) {
			// An unreadable icon makes the constructor fail; no panel is built without an icon.
			throw new RuntimeException(e);
		}
		// The icon is forced to 30x30 whatever the source aspect ratio.
		Image scaledInstance = img.getScaledInstance(30, 30, Image.SCALE_SMOOTH);
		JLabel icon = new JLabel(new ImageIcon(scaledInstance));
		icon.setSize(10, 10);
				
		this.titleLabel = new JLabel(title);
		this.titleLabel.setFont(font);

		this.valueLabel = new JLabel(value);
		this.valueLabel.setFont(smallfont);
		
		// The icon spans both rows of column 0 with zero weight, so extra width goes to the label
		// column. The title is in row 0 and the value in row 1.
		addToGrid(this, icon, 0, 0, 2, 0, 0d, 0d, new Insets(5,5,5,5));
		addToGrid(this, this.titleLabel, 1, 0, 1, 1, 1d, 0d, new Insets(5,5,0,5));
		// Only the value row has weighty 1, so extra height goes below the title and keeps the
		// title at the top.
		addToGrid(this, this.valueLabel, 1, 1, 1, 1, 1d, 1d, new Insets(0,5,0,5));
	}

	/**
	 * This is a Swing component update, so it should run on the event dispatch thread.
	 */
	public final void setValue(String value) {
		this.valueLabel.setText(value);
	}
	
	
    /**
	 * Adds a component named 'component' to the parent-panel 'panel'.
	 * The component's properties specify on which point it will be attached.
	 * @param panel 	the panel to add the component to
	 * @param component the component that is to be added to 'panel'
	 * @param x	 		x-coordinate of the component ([col, row]-structure)
	 * @param y 		row (y-coordinate) of the component's position within the panel
	 * @param h 		height of the component (how many grid cells (vertically) the component requires)
	 * @param fill 		fill mode of the component within its cell
	 * @param weightx 	the cell's weight along the x axis (when the window is resized, whether this component should drink in the additional space)
	 * @param weighty 	the cell's weight along the y axis (when the window is resized, whether this component should drink in the additional space)
	 */
  	private static void addToGrid(StatusPanel panel, Component component, int x, int y, int h, int fill, double weightx, double weighty, Insets _insets) {
  		// gridwidth is always 1 and the anchor is always the top-left, so only the height, fill,
  		// weights and insets vary per call.
  		GridBagConstraints constraints = new GridBagConstraints();
  		constraints.gridx = x;
  		constraints.gridy = y;
  		constraints.gridwidth = 1;
  		constraints.gridheight = h;
  		constraints.fill = fill;
  		constraints.weightx = weightx;
  		constraints.weighty = weighty;
  		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
  		constraints.insets = _insets;
  		constraints.ipadx = 0;
  		constraints.ipady = 0;
  		panel.add(component, constraints);
    }  
}
