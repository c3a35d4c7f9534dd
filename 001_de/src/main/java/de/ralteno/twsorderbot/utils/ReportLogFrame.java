/*
 * A LogFrame2 subclass adding a private order status panel with its getter.
 */
package de.ralteno.twsorderbot.utils;

public class ReportLogFrame extends LogFrame2 {

    private OrderStatusPanel order;

    public final OrderStatusPanel getOrder() {
        return order;
    }
}
