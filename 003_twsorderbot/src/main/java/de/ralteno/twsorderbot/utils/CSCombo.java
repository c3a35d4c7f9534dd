/*
 * Holds a two-leg option combination with index, theta and midprice values and renders it as one
 * short text line using US-formatted numbers. toString reads details from both legs, so both legs
 * must be set before it is called.
 */
package de.ralteno.twsorderbot.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CSCombo {

    double index, theta, midprice;


    OptionQuote shortLeg, longLeg;
    /**
     * US symbols keep the decimal separator a dot whatever the JVM default locale is.
     */
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);

    public CSCombo() {
    }

    private DecimalFormat f = new DecimalFormat("#0.00", symbols);
    private DecimalFormat int_format = new DecimalFormat("#", symbols);

    @Override
    public String toString() {
        // Each leg prints as its right, then its strike rounded to a whole number, then its delta
        // times 100, e.g. strike 4500.0 prints as 4500 and delta -0.25 as -25.00. The "#" pattern
        // rounds half-even, so 4512.5 prints as 4512.
        return "\nCSCombo{" +
                "midprice=" + f.format(midprice) +
                ", shortLeg=" + shortLeg.getDetails().contract().right() + int_format.format(shortLeg.getDetails().contract().strike()) + " Delta: " + f.format(shortLeg.getDelta() * 100) +
                ", longLeg=" + longLeg.getDetails().contract().right() + int_format.format(longLeg.getDetails().contract().strike()) + " Delta: " + f.format(longLeg.getDelta() * 100) + '}';
    }

    public double getIndex() {
        return index;
    }

    public void setIndex(double index) {
        this.index = index;
    }

    public double getTheta() {
        return theta;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    public double getMidprice() {
        return midprice;
    }

    public void setMidprice(double midprice) {
        this.midprice = midprice;
    }

    public OptionQuote getShortLeg() {
        return shortLeg;
    }

    public void setShortLeg(OptionQuote shortLeg) {
        this.shortLeg = shortLeg;
    }

    public OptionQuote getLongLeg() {
        return longLeg;
    }

    public void setLongLeg(OptionQuote longLeg) {
        this.longLeg = longLeg;
    }

}
