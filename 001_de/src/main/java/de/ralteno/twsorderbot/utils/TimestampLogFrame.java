/*
 * A LogFrame2 variant whose printLogAndUI appends each timestamped message followed by a newline,
 * then scrolls to the end.
 */
package de.ralteno.twsorderbot.utils;

public class TimestampLogFrame extends LogFrame2 {

    private OrderStatusPanel order;

    public final OrderStatusPanel getOrder() {
        return order;
    }

    @Override
    public void printLogAndUI(String message) {
        logger.info(message);
        textArea.append(he.nowReadable() + ": " + message + "\n");
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }
}
