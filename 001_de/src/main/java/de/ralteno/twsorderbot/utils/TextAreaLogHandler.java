/*
 * A java.util.logging handler that formats each record with VerySimpleLogFormatter and appends the
 * text to a Swing text area.
 */
package de.ralteno.twsorderbot.utils;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;

/**
 * Handler that appends formatted log records to a text area.
 */
public class TextAreaLogHandler extends Handler {
	private JTextArea textArea;
	private VerySimpleLogFormatter formatter;

	public TextAreaLogHandler(JTextArea textArea) {
		this.textArea = textArea;
		this.formatter = new VerySimpleLogFormatter();
	}

	@Override
	public void publish(LogRecord record) {
		// isLoggable applies this handler's level and filter, and records that fail either check
		// are dropped.
		if (isLoggable(record)) {
			textArea.append(this.formatter.format(record));
		}
	}

	/**
	 * Each record is appended directly, so nothing is buffered and nothing needs flushing.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}
}
