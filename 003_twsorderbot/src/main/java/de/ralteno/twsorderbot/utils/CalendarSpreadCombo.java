/*
 * Carries the values of a spread with front and back expirations: underlying, right, strike, days
 * difference, implied volatilities and their ratio, midprice and two OptionQuote legs. Every value
 * is filled through setters after the no-argument constructor. toString dumps every field and
 * calls toString on both legs, while toStringExcel writes only the legs' simple form, one per
 * line. Numbers stay 0 and the legs stay null until they are set, so both text methods need the
 * legs assigned first.
 */
package de.ralteno.twsorderbot.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CalendarSpreadCombo {

    int index;
    String underlying, right;
    String expiration_front, expiration_back;
    /**
     * Plain doubles default to 0.0, so an unset days_difference or iv_ratio reads as zero rather
     * than missing. Nothing here derives iv_ratio from iv_front and iv_back; the caller must set
     * it.
     */
    double short_strike_delta, strike, days_difference, midprice, iv_front, iv_back, iv_ratio;


    /**
     * Starts non-null, so the getter and toString never yield null unless null is passed to the
     * setter.
     */
    String OptionStratURL = "";

    OptionQuote short_leg, long_leg;
    /**
     * Instance initializers run in declaration order, so symbols already exists when f is built
     * below.
     */
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);

    public CalendarSpreadCombo() {
    }

    private DecimalFormat f = new DecimalFormat("#0.00", symbols);


    @Override
    public String toString() {
        // Throws NullPointerException if either leg is still null, because toString is called
        // explicitly on both legs.
        return "\n " +
                "\n CalendarSpreadCombo{" +
                "index=" + index +
                ", underlying='" + underlying + '\'' +
                ", right='" + right + '\'' +
                ", expiration_front='" + expiration_front + '\'' +
                ", expiration_back='" + expiration_back + '\'' +
                ", short_strike_delta=" + short_strike_delta +
                ", strike=" + strike +
                ", days_difference=" + days_difference +
                ", midprice=" + midprice +
                ", iv_front=" + iv_front +
                ", iv_back=" + iv_back +
                ", iv_ratio=" + iv_ratio +
                ", OptionStratURL='" + OptionStratURL + '\'' +
                ", legs=" + short_leg.toString() + " " + long_leg.toString() +
                "}";
    }

    /**
     * Produces exactly two lines, short leg first and long leg second, each ending in a newline;
     * legs rendering as A and B give "A\nB\n".
     */
    public String toStringExcel() {
        StringBuilder sb = new StringBuilder();

        sb.append(short_leg.toStringSimple());
        sb.append("\n");
        sb.append(long_leg.toStringSimple());
        sb.append("\n");

        return sb.toString();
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

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
    public String getOptionStratURL() {
        return OptionStratURL;
    }

    public void setOptionStratURL(String optionStratURL) {
        // Stored as given; the setter accepts null and does no checks.
        this.OptionStratURL = optionStratURL;
    }

    public double getMidprice() {
        return midprice;
    }

    public void setMidprice(double midprice) {
        this.midprice = midprice;
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getExpiration_front() {
        return expiration_front;
    }

    public void setExpiration_front(String expiration_front) {
        this.expiration_front = expiration_front;
    }

    public String getExpiration_back() {
        return expiration_back;
    }

    public void setExpiration_back(String expiration_back) {
        this.expiration_back = expiration_back;
    }

    public double getShort_strike_delta() {
        return short_strike_delta;
    }

    public void setShort_strike_delta(double short_strike_delta) {
        this.short_strike_delta = short_strike_delta;
    }

    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    public double getDays_difference() {
        return days_difference;
    }

    public void setDays_difference(double days_difference) {
        this.days_difference = days_difference;
    }

    public double getIv_front() {
        return iv_front;
    }

    public void setIv_front(double iv_front) {
        this.iv_front = iv_front;
    }

    public double getIv_back() {
        return iv_back;
    }

    public void setIv_back(double iv_back) {
        this.iv_back = iv_back;
    }

    public double getIv_ratio() {
        return iv_ratio;
    }

    public void setIv_ratio(double iv_ratio) {
        this.iv_ratio = iv_ratio;
    }
}
