/*
 * Carries one calendar spread candidate: its underlying, right, front and back expirations,
 * strike, implied volatilities, midprice, a link string and two OptionQuote legs. Setters fill
 * every field. Each field can be reached through two accessor spellings, camelCase and underscore,
 * which read and write the same fields. toString, describeLegs and toStringExcel call into both
 * legs, so both must be set before any of them runs, or a NullPointerException follows.
 */
package de.ralteno.twsorderbot.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public final class CalendarSpreadCombo {
    // Package-private fields default to 0, 0.0 or null until set; nothing here derives one from
    // another, so ivRatio, midprice and daysDifference hold whatever the caller stored.
    int index;
    String underlying;
    String right;
    String expirationFront;
    String expirationBack;
    double shortStrikeDelta;
    double strike;
    double daysDifference;
    double midprice;
    double ivFront;
    double ivBack;
    double ivRatio;
    // Starts as an empty string, so toString prints an empty link rather than null when no URL was
    // set.
    String optionStratUrl = "";

    /** Holds the front leg options. */
    private OptionQuote frontLeg;

    /** Holds the back leg options. */
    private OptionQuote backLeg;

    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

    public CalendarSpreadCombo() {
    }

    // The leading blank lines separate objects when a list of them is printed; each leg is
    // rendered with its own toString.
    @Override
    public final String toString() {
        //noinspection StringBufferReplaceableByString
        return "\n \n " +
                "CalendarSpreadCombo{" +
                "index=" + index +
                ", underlying='" + underlying + '\'' +
                ", right='" + right + '\'' +
                ", expiration_front='" + expirationFront + '\'' +
                ", expiration_back='" + expirationBack + '\'' +
                ", short_strike_delta=" + shortStrikeDelta +
                ", strike=" + strike +
                ", days_difference=" + daysDifference +
                ", midprice=" + midprice +
                ", iv_front=" + ivFront +
                ", iv_back=" + ivBack +
                ", iv_ratio=" + ivRatio +
                ", OptionStratURL='" + optionStratUrl + '\'' +
                ", legs=" + frontLeg.toString() + " " + backLeg.toString() +
                '}';
    }

    // Returns the front leg's short description, a newline, the back leg's short description and a
    // final newline, so the text always ends with a line break.
    public final String describeLegs() {
        var sb = new StringBuilder();
        sb.append(frontLeg.getShortDescription());
        sb.append("\n");
        sb.append(backLeg.getShortDescription());
        sb.append("\n");
        return sb.toString();
    }

    public final OptionQuote getFrontLeg() {
        return frontLeg;
    }

    // Writes the same field as setShort_leg, so whichever of the two is called last decides the
    // front leg.
    public final void setFrontLeg(OptionQuote frontLeg) {
        this.frontLeg = frontLeg;
    }

    public final OptionQuote getBackLeg() {
        return backLeg;
    }

    // Shares the field with setLong_leg, so either setter replaces the leg the other stored.
    public final void setBackLeg(OptionQuote backLeg) {
        this.backLeg = backLeg;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setOptionStratUrl(String optionStratUrl) {
        this.optionStratUrl = optionStratUrl;
    }

    public final void setMidprice(double midprice) {
        this.midprice = midprice;
    }

    public final void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public final void setRight(String right) {
        this.right = right;
    }

    public final String getExpirationFront() {
        return expirationFront;
    }

    public final void setExpirationFront(String expirationFront) {
        this.expirationFront = expirationFront;
    }

    public final String getExpirationBack() {
        return expirationBack;
    }

    public final void setExpirationBack(String expirationBack) {
        this.expirationBack = expirationBack;
    }

    public final void setShortStrikeDelta(double shortStrikeDelta) {
        this.shortStrikeDelta = shortStrikeDelta;
    }

    public final double getStrike() {
        return strike;
    }

    public final void setStrike(double strike) {
        this.strike = strike;
    }

    public final void setDaysDifference(double daysDifference) {
        this.daysDifference = daysDifference;
    }

    public final double getIvFront() {
        return ivFront;
    }

    public final void setIvFront(double ivFront) {
        this.ivFront = ivFront;
    }

    public final double getIvBack() {
        return ivBack;
    }

    public final void setIvBack(double ivBack) {
        this.ivBack = ivBack;
    }

    // Stored as given; it is not checked against ivFront and ivBack.
    public final void setIvRatio(double ivRatio) {
        this.ivRatio = ivRatio;
    }

    // Names used by the 003 callers: the short leg is the front leg, the long leg the back leg.
    public final OptionQuote getShort_leg() { return frontLeg; }
    public final void setShort_leg(OptionQuote shortLeg) { this.frontLeg = shortLeg; }
    public final OptionQuote getLong_leg() { return backLeg; }
    public final void setLong_leg(OptionQuote longLeg) { this.backLeg = longLeg; }
    public final int getIndex() { return index; }
    // Reads the same field that setOptionStratUrl and setOptionStratURL both write.
    public final String getOptionStratURL() { return optionStratUrl; }
    public final void setOptionStratURL(String optionStratURL) { this.optionStratUrl = optionStratURL; }
    public final double getMidprice() { return midprice; }
    public final String getUnderlying() { return underlying; }
    public final String getRight() { return right; }
    // The underscore accessors are plain aliases of the camelCase ones; for example
    // setExpiration_back(x) followed by getExpirationBack() returns x.
    public final String getExpiration_front() { return expirationFront; }
    public final void setExpiration_front(String expirationFront) { this.expirationFront = expirationFront; }
    public final String getExpiration_back() { return expirationBack; }
    public final void setExpiration_back(String expirationBack) { this.expirationBack = expirationBack; }
    public final void setShort_strike_delta(double shortStrikeDelta) { this.shortStrikeDelta = shortStrikeDelta; }
    public final double getDays_difference() { return daysDifference; }
    public final void setDays_difference(double daysDifference) { this.daysDifference = daysDifference; }
    public final double getIv_front() { return ivFront; }
    public final void setIv_front(double ivFront) { this.ivFront = ivFront; }
    public final double getIv_back() { return ivBack; }
    public final void setIv_back(double ivBack) { this.ivBack = ivBack; }
    public final double getIv_ratio() { return ivRatio; }
    public final void setIv_ratio(double ivRatio) { this.ivRatio = ivRatio; }
    // Returns exactly the describeLegs text, so it carries the leg descriptions and none of the
    // spread's own fields.
    public final String toStringExcel() { return describeLegs(); }
}
