/*
 * Holds a multi-leg option combination as a list of OptionQuote legs, plus Greeks, prices and
 * other scores that callers compute and set. toString formats only theta, delta, vega, midprice
 * and tMinus15 to two decimals and then appends the list. toStringExcel writes each leg's simple
 * form on its own line, in list order.
 */
package de.ralteno.twsorderbot.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class Combo {

    /**
     * All of these start at 0.0 and are never derived here. index, skew_vega, lel,
     * theta_per_10kMargin and tPlus60 are reachable only through their getters and never appear in
     * toString.
     */
    double index, theta, delta, vega, midprice, tMinus15, theta_per_10kMargin, skew_vega, lel, tPlus60;

    String OptionStratURL = "";

    /**
     * setLegs stores the caller's list by reference, so later changes to that list show up in both
     * text methods.
     */
    List<OptionQuote> legs;
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    private DecimalFormat f = new DecimalFormat("#0.00", symbols);

    public Combo() {
    }

    @Override
    public String toString() {
        // A null legs list prints as null, and each leg is shown through its own toString; theta
        // 3.5 prints as 3.50.
        return "\n" +
                "\nCombo {" +
                "theta=" + f.format(theta) +
                ", delta=" + f.format(delta) +
                ", vega=" + f.format(vega) +
                ", midPrice=" + f.format(midprice) +
                ", tMinus15=" + f.format(tMinus15) +
                ", legs=" + legs +
                '}';
    }

    public String toStringExcel() {
        StringBuilder sb = new StringBuilder();

        // Needs a non-null list. An empty list yields an empty string, and three legs yield three
        // lines, each ending in a newline.
        for (OptionQuote leg : legs) {
            sb.append(leg.toStringSimple());
            sb.append("\n");

        }

        return sb.toString();
    }

    public List<OptionQuote> getLegs() {
        return legs;
    }

    public void setLegs(List<OptionQuote> legs) {
        this.legs = legs;
    }

    public void setIndex(double index) {
        this.index = index;
    }

    public double getIndex() {
        return index;
    }

    public double getSkew_vega() {
        return skew_vega;
    }

    public void setSkew_vega(double skew_vega) {
        this.skew_vega = skew_vega;
    }

    public String getOptionStratURL() {
        return OptionStratURL;
    }

    public void setOptionStratURL(String optionStratURL) {
        this.OptionStratURL = optionStratURL;
    }

    public double getTheta() {
        return theta;
    }

    public void setTheta(double theta) {
        this.theta = theta;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public double getVega() {
        return vega;
    }

    public void setVega(double vega) {
        this.vega = vega;
    }

    public double getMidprice() {
        return midprice;
    }

    public void setMidprice(double midprice) {
        this.midprice = midprice;
    }

    public double gettMinus15() {
        return tMinus15;
    }

    public void settMinus15(double tMinus15) {
        this.tMinus15 = tMinus15;
    }

    public double getTheta_per_10kMargin() {
        return theta_per_10kMargin;
    }

    public void setTheta_per_10kMargin(double theta_per_10kMargin) {
        this.theta_per_10kMargin = theta_per_10kMargin;
    }

    public double getLel() {
        return lel;
    }

    public void setLel(double lel) {
        this.lel = lel;
    }

    public double gettPlus60() {
        return tPlus60;
    }

    public void settPlus60(double tPlus60) {
        this.tPlus60 = tPlus60;
    }

}
