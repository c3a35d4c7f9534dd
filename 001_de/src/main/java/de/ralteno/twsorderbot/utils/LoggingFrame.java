package de.ralteno.twsorderbot.utils;

import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * This is a frame that holds a logger.
 */
public class LoggingFrame extends JFrame {

    private Logger logger;

    public final void verifyLogger() {
        // Ends in NullPointerException when no logger is set.
        if (logger == null) {
            throw new NullPointerException();
        }
    }

}
