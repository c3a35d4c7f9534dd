/*
 * Extends LogFrame2 with a private OrderStatusPanel that is exposed only through getSnapshot.
 */
package de.ralteno.twsorderbot.utils;

public class SecondarySnapshotHolder extends LogFrame2 {
    private OrderStatusPanel snapshot;

    public final OrderStatusPanel getSnapshot() {
        return snapshot;
    }
}
