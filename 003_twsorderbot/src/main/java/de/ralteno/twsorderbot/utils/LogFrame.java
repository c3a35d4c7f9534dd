/*
 * Opens a 900 by 600 window, centred on screen and shown at once by the constructor. Its read-only
 * text area sits in a scroll pane and is handed out through getTextArea for log output. Closing
 * the window exits the JVM.
 */
package de.ralteno.twsorderbot.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class LogFrame extends JFrame {

    JTextArea textArea;

    public LogFrame(String title, String resource_path_icon) {
        super(title);
        setSize(900, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        URL icon_logo = getClass().getResource(resource_path_icon);
        Image icon = new ImageIcon(icon_logo).getImage();
        setIconImage(icon);
        textArea = new JTextArea();
        textArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) textArea.getCaret();
        // ALWAYS_UPDATE moves the caret on every document change, so the view follows appended
        // text.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane);
        setVisible(true);
        validate();
    }

    public JTextArea getTextArea() {
        return textArea;
    }
}
