/*
 * Groups one short option combination: a short leg, a long leg, underlying details and price, a
 * percentage return and an index, all held through plain accessors, with toString giving a
 * one-line summary.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ShortCombo {
    /**
     * Defaults to 0 until setIndex is called.
     */
    int index;
    double percent_return;
    OptionQuote short_leg;
    OptionQuote long_leg;
    ContractDetails underlying;
    double underlying_price;

    /**
     * Each instance has its own US-symbol formatter, so numbers always print with a dot and two
     * decimals.
     */
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private DecimalFormat f = new DecimalFormat("#0.00", symbols);

    @Override
    public String toString() {
        // Reads the symbol from the short leg's contract, so short_leg must be set first; a
        // percent_return of 3.456 prints as "3.46%".
        return "index: " + index +
                ", percent_return=" + f.format(percent_return) +
                "% , symbol: " + short_leg.getDetails().contract().symbol() +
                ", price: " + f.format(underlying_price);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getPercent_return() {
        return percent_return;
    }

    public void setPercent_return(double percent_return) {
        this.percent_return = percent_return;
    }

    public OptionQuote getShort_leg() {
        return short_leg;
    }

    public void setShort_leg(OptionQuote short_leg) {
        this.short_leg = short_leg;
    }

    public OptionQuote getLong_leg() {
        return long_leg;
    }

    public void setLong_leg(OptionQuote long_leg) {
        this.long_leg = long_leg;
    }

    public ContractDetails getUnderlying() {
        return underlying;
    }

    public void setUnderlying(ContractDetails underlying) {
        this.underlying = underlying;
    }

    public double getUnderlying_price() {
        return underlying_price;
    }

    public void setUnderlying_price(double underlying_price) {
        this.underlying_price = underlying_price;
    }
}
