package de.ralteno.twsorderbot.utils;

import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * This is a frame that holds a logger.
 */
public class LogOnlyFrame extends JFrame {

    private Logger logger;

    public final void verifyLogger() {
        Logger logger = this.logger;
        // Every call ends in NullPointerException, whether or not logger is set.
        throw new NullPointerException();
    }
}
