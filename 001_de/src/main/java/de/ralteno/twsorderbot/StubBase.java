package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.PlainFrame;

import java.util.logging.Logger;

public class StubBase {
    private static Logger logger = Logger.getGlobal();
    private PlainFrame config;


    // always fails
    public final void execute() {
        PlainFrame cc = config;

        // Thrown whether or not config is set; execute never returns normally.
        throw new NullPointerException();
    }

    // Called by a module when it is done with this stub; there is nothing to release.
    public final void finish() {
    }
}
