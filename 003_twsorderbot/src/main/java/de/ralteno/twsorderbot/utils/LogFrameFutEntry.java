/*
 * Builds and shows a fixed trading panel. The top row holds a green Buy button, a price label and
 * a red Sell button, and a gray Settings button sits under the label. All parts are placed by one
 * GridBagLayout through addGB. The constructor makes the frame visible itself, so creating the
 * object is enough to show it.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class LogFrameFutEntry extends JFrame {

    public LogFrameFutEntry(String title, String icon_local_path) {
        super(title);

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // getResource resolves the path relative to this class's package unless it starts with a
        // slash, and the image must exist on the classpath for the icon to load.
        ImageIcon icon = new ImageIcon(getClass().getResource(icon_local_path));
        this.setIconImage(icon.getImage());

        this.setLayout(new GridBagLayout());

        JButton btn_buy = new JButton("Buy");
        btn_buy.setBackground(Color.GREEN);
        btn_buy.setMinimumSize(new Dimension(80,80));
        // Buy, the price label and Sell fill columns 0, 1 and 2 of row 0. Every weight is 0, so
        // the cells keep their preferred size and the grid sits centred in the frame rather than
        // stretching.
        addGB(btn_buy, 0, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_START, new Insets(0, 0, 0, 0), 15, 15);

        JLabel price_tag = new JLabel("$$$$$$$$");
        addGB(price_tag, 1, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.PAGE_START, new Insets(0, 0, 0, 0), 15, 15);

        JButton btn_exit = new JButton("Sell");
        btn_exit.setBackground(Color.RED);
        btn_exit.setMinimumSize(new Dimension(80,80));
        addGB(btn_exit, 2, 0, 1, 1, GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.FIRST_LINE_END, new Insets(0, 0, 0, 0), 15, 15);

        JButton btn_options = new JButton("Settings");
        btn_options.setBackground(Color.gray);
        addGB(btn_options, 1, 1, 1, 1,  GridBagConstraints.BOTH, 0, 0,
                GridBagConstraints.CENTER, new Insets(3, 3, 3, 3), 15, 15);

        this.setMinimumSize(new Dimension(900, 600));
        this.setLocationRelativeTo(null);


        // pack runs only after every component is added, so the preferred size covers the whole
        // grid.
        this.pack();
        this.setVisible(true);
    }



    /**
     * Builds a new GridBagConstraints on each call, so no settings carry over from one component
     * to the next.
     */
    private void addGB(
            Component component, int x, int y, int width, int height,
            int fill, double weightx, double weighty, int anchor,
            Insets insets, int ipadx, int ipady
    ) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.fill = fill;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.anchor = anchor;
        constraints.insets = insets;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;
        this.add(component, constraints);
    }
}
