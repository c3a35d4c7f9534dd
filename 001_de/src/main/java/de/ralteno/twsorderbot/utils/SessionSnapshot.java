/*
 * Formats an order count and entry delay behind a timestamp from DateTimeUtils.nowEastern, using
 * the same pattern as SessionInfo.
 */
package de.ralteno.twsorderbot.utils;

import java.time.Duration;
import java.time.format.DateTimeFormatter;

@SuppressWarnings("FieldCanBeLocal")
public class SessionSnapshot {
    private int orderCount;
    private Duration waitTime;

    public SessionSnapshot() {

    }

    @Override
    public String toString() {
        var formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        // waitTime has no default, so a null delay prints as the word null instead of a seconds
        // count.
        return new DateTimeUtils().nowEastern().format(formatter) +
                ": 'Orders:'" + orderCount + " 'EntryDelay:'" + (waitTime == null ? "null" : waitTime.getSeconds());
    }
}
