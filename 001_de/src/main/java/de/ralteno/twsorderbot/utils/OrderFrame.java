package de.ralteno.twsorderbot.utils;

import java.util.logging.Logger;

import javax.swing.JFrame;

public class OrderFrame extends JFrame {

    private OrderStatusPanel order;
    private Logger logger;

    public final OrderStatusPanel getOrder() {
        return order;
    }

    public final void verifyLogger() {
        // Ends in NullPointerException only when no logger is set.
        if (logger == null) {
            throw new NullPointerException();
        }
    }
}
