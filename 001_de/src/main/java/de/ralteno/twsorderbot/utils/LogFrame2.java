package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.utils.ibclient.Helpers;

import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * This is a frame that writes messages to the logger and to its text area.
 */
public class LogFrame2 extends JFrame {

    public JTextArea textArea;
    public Logger logger;
    public Helpers he;


    /**
     * Requires logger, textArea and he to be assigned. A newline precedes every entry except the
     * first, so the text never ends with one.
     */
    public void printLogAndUI(String message) {

        logger.info(message);

        if (!textArea.getText().isEmpty())
        textArea.append("\n" + he.nowReadable() + ": " + message);
        else
            textArea.append(he.nowReadable() + ": " + message);

        //scrollTo Bottom
        textArea.setCaretPosition(textArea.getDocument().getLength());

    }

    public void deleteLastRowOfTextArea(){
        String text = textArea.getText();
        int lastBreak = text.lastIndexOf("\n");
        // a single row is removed completely
        text = lastBreak >= 0 ? text.substring(0, lastBreak) : "";
        textArea.setText(text);
    }

    public String lastWordOfTextarea() {
        String text = textArea.getText();
        // Without a space the whole text is the last word.
        return text.substring(text.lastIndexOf(" ") + 1).trim();
    }

}
