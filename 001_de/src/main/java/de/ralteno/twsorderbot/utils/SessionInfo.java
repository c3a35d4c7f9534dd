/*
 * Holds session figures behind getters. toString stamps the output with the time from
 * DateTimeUtils.nowEastern, formatted as day.month.year - hours:minutes:seconds with full zone
 * name and numeric offset, then adds the order count and wait seconds.
 */
package de.ralteno.twsorderbot.utils;

import java.time.Duration;
import java.time.format.DateTimeFormatter;

@SuppressWarnings("FieldCanBeLocal")
public class SessionInfo {
    private int orderCount;
    /**
     * Starts at Duration.ZERO so toString can call getSeconds without a null check.
     */
    private Duration waitTime = Duration.ZERO;
    private double ask;
    private double bid;
    private String symbol;
    private String currency;

    @Override
    public String toString() {
        var formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
        return new DateTimeUtils().nowEastern().format(formatter) +
                ": 'Orders:'" + orderCount +
                " 'EntryDelay:'" + waitTime.getSeconds();
    }

    public final double getBid() {
        return bid;
    }

    public final double getAsk() {
        return ask;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final String getCurrency() {
        return currency;
    }
}
