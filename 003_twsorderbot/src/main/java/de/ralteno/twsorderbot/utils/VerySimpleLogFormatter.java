package de.ralteno.twsorderbot.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter that writes only the message of a record, one line per record.
 */
public class VerySimpleLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return formatMessage(record) + System.lineSeparator();
    }
}
