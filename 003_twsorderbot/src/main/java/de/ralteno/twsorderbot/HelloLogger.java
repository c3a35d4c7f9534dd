/*
 * Logs "hello" at info level to the global logger.
 */
package de.ralteno.twsorderbot;

import java.util.logging.Logger;

public class HelloLogger {

    private static Logger logger = Logger.getGlobal();

    public static void sayHello() {
        logger.info("hello");

    }

}
