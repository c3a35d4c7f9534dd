/*
 * Builds a one-column Swing status board with three StatusPanel rows, for TWS connection, data
 * validation and order creation, separated by horizontal JSeparators, and lets callers colour each
 * row green, yellow or red. All rows start gray, and there is no bulk reset or text setter, so a
 * row keeps its colour until another setter changes it. Only the connection label comes from the
 * translator; the other two are fixed literals.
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

public class ValidationPanel extends JPanel {
    private StatusPanel connectionStatus;
    private StatusPanel backupStatus;
    private StatusPanel orderStatus;

    private LanguageStrings translator;

    /**
     * The connection row uses only green and red, the order row only green and yellow, and the
     * backup row all three.
     */
    private Color redColor = Color.decode("#FF5757");
    private Color greenColor = Color.decode("#7ED956");
    private Color yellowColor = Color.decode("#FFDE59");
    private Color grayColor = Color.decode("#F5F5F5");

    public ValidationPanel(LanguageStrings translator) {
        this.translator = translator;

        // create new grid
        setLayout(new GridBagLayout());

        connectionStatus = new StatusPanel("plug-connection.png", translator.lookup("tlp_con_tws"), "");
        addToLayout(this, connectionStatus, 0, new Insets(5, 5, 5, 5));
        var separator = new JSeparator();
        separator.setOrientation(SwingConstants.HORIZONTAL);
        // Grid rows 2 to 6 stay empty; GridBagLayout gives rows without components no height, so
        // this separator and the one on row 7 appear directly one above the other.
        addToLayout(this, separator, 1, new Insets(0, 5, 0, 5));

        var separator6 = new JSeparator();
        separator6.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator6, 7, new Insets(0, 5, 0, 5));

        // A fixed label, so it does not change with the translator's language.
        backupStatus = new StatusPanel("back-up.png", "Daten Validieren", "");
        addToLayout(this, backupStatus, 8, new Insets(5, 5, 5, 5));
        var separator7 = new JSeparator();
        separator7.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator7, 9, new Insets(0, 5, 0, 5));

        orderStatus = new StatusPanel("cart-shopping-fast.png", "Orders erstellen und übertragen", "");
        addToLayout(this, orderStatus, 10, new Insets(5, 5, 5, 5));
        var separator8 = new JSeparator();
        separator8.setOrientation(SwingConstants.HORIZONTAL);
        addToLayout(this, separator8, 11, new Insets(0, 5, 0, 5));

        // set gray color
        backupStatus.setBackground(grayColor);
        orderStatus.setBackground(grayColor);

        connectionStatus.setBackground(grayColor);
    }

    public final void setConnectionOk() {
        connectionStatus.setBackground(greenColor);
    }

    public final void setConnectionError() {
        connectionStatus.setBackground(redColor);
    }

    public final void setBackupOk() {
        backupStatus.setBackground(greenColor);
    }

    public final void setBackupWarning() {
        backupStatus.setBackground(yellowColor);
    }

    public final void setBackupError() {
        backupStatus.setBackground(redColor);
    }

    public final void setOrderOk() {
        orderStatus.setBackground(greenColor);
    }

    public final void setOrderWarning() {
        orderStatus.setBackground(yellowColor);
    }

    /**
     * Same placement as the other status panels but with weighty 0 for every row. With no vertical
     * weight the spare height goes around the grid, so the rows sit centred vertically rather than
     * at the top.
     */
    private static void addToLayout(
            ValidationPanel panel, Component component, int vertical, Insets insets) {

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
        gc.weighty = 0;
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
