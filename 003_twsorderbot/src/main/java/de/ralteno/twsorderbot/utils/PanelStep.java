/*
 * A Swing panel for one step: a 30x30 icon loaded from the classpath spans two grid rows on the
 * left, with a 25-point main label and a 14-point subtitle stacked to its right. Both labels stay
 * in fields so setMain and setSubtitle can change their text after construction, while setBGColor
 * and the boolean setBorder only change how the panel looks.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class PanelStep extends JPanel {

    JLabel text_main;
    JLabel text_sub;

    public PanelStep(String path_icon, String main, String sub){
        setLayout(new GridBagLayout());

        Font font_m = new Font(Font.SANS_SERIF, Font.PLAIN, 25);
        Font font_s = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

        BufferedImage bf = null;
        try {
            // A leading "/" is added so the path resolves from the classpath root; a missing or
            // unreadable image ends construction with an exception.
            bf = ImageIO.read(getClass().getResource("/" + path_icon));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The icon is scaled to 30x30 whatever the source size.
        java.awt.Image dimg = bf.getScaledInstance(30,30,Image.SCALE_SMOOTH);
        JLabel icon = new JLabel(new ImageIcon(dimg));
        icon.setSize(10,10);

        text_main = new JLabel(main);
        text_main.setFont(font_m);
        text_sub = new JLabel(sub);
        text_sub.setFont(font_s);

        // Add icon to panel
        addComponentToJFrame(this, icon, 0, 0, 1, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,5,5), 0, 0);
        // The icon takes no extra space, the main label takes spare width only, and the subtitle
        // also takes all spare height, which keeps the main label at the top.
        addComponentToJFrame(this, text_main, 1, 0, 1, 1, GridBagConstraints.BOTH, 1, 0, GridBagConstraints.FIRST_LINE_START, new Insets(5,5,0,5), 0, 0);
        addComponentToJFrame(this, text_sub, 1, 1, 1, 1,GridBagConstraints.BOTH, 1, 1, GridBagConstraints.FIRST_LINE_START, new Insets(0,5,0,5), 0, 0);
    }

    public void setBGColor(Color c){
        setBackground(c);
    }

    /**
     * Overload taking a flag: true draws a 1-pixel black line, false removes the border; both
     * calls below resolve to the Border overload, since null cannot be a boolean.
     */
    public void setBorder(boolean b){
        Border bo = BorderFactory.createLineBorder(Color.BLACK, 1, false);
        if(b){
            setBorder(bo);
        }
        else{
            setBorder(null);
        }

    }

    public void setSubtitle(String sub){
        text_sub.setText(sub);
    }
    public void setMain(String main){
        text_main.setText(main);
    }

    /**
     * Builds a fresh constraints object on each call, so no settings carry over from one added
     * component to the next.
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
        panel.add(component, gbc);
    }


}
