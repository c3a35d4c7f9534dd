/*
 * A value holder for daily, unrealized and realized profit and loss with plain getters and
 * setters; only the realized figure is rounded, and only when it is read.
 */
package de.ralteno.twsorderbot.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PnLStats {

    double dailyPnL;
    double unrealizedPnL;
    double realizedPnL;

    /**
     * No-arg constructor of 001: dailyPnL -1 (not received), the other two 0.
     */
    public PnLStats() {
        this(-1d, 0d, 0d);
    }

    public PnLStats(double dailyPnL, double unrealizedPnL, double realizedPnL) {
        this.dailyPnL = dailyPnL;
        this.unrealizedPnL = unrealizedPnL;
        this.realizedPnL = realizedPnL;
    }

    @Override
    public String toString() {
        return "PnLStats{" +
                "dailyPnL=" + dailyPnL +
                ", unrealizedPnL=" + unrealizedPnL +
                ", realizedPnL=" + realizedPnL +
                '}';
    }

    public double getDailyPnL() {
        return dailyPnL;
    }

    public void setDailyPnL(double dailyPnL) {
        this.dailyPnL = dailyPnL;
    }

    public double getRealizedPnL() {
        // Rounds by formatting to two decimals and parsing back; US symbols give a dot separator
        // that parseDouble accepts, so 12.3456 becomes "12.35" and then 12.35, while the stored
        // field is left as it was.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        return Double.parseDouble(df.format(realizedPnL));
    }

    public void setRealizedPnL(double realizedPnL) {
        this.realizedPnL = realizedPnL;
    }

    public double getUnrealizedPnL() {
        return unrealizedPnL;
    }

    public void setUnrealizedPnL(double unrealizedPnL) {
        this.unrealizedPnL = unrealizedPnL;
    }
}
