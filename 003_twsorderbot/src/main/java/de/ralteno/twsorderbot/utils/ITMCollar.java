/*
 * Holds one in-the-money collar candidate, a long put and a short call on the same underlying, and
 * derives its risk figures from their quotes. Deltas, max loss and max profit are computed on each
 * call from the two OptionQuote objects and the stored underlying price, with per-contract values
 * scaled by 100. The return percentages are only stored as the caller sets them. The four toString
 * methods give the lines of a report at two decimals, and long_put, short_call and
 * underlying_price must be set before any derived getter or toString is used.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ITMCollar {
    int index;
    OptionQuote long_put;
    OptionQuote short_call;
    ContractDetails underlying;
    double underlying_price;
    double percent_return;
    double percent_return_worst_case;
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    /**
     * US symbols fix '.' as the decimal separator whatever the default locale; "#0.00" formats
     * 3.14159 as 3.14 and 0.5 as 0.50.
     */
    private DecimalFormat f = new DecimalFormat("#0.00", symbols);

    public String toString1() {
        return "index: " + index +
                ", symbol: " + short_call.getDetails().contract().symbol() +
                ", price: " + f.format(underlying_price);
    }

    public String toString2() {
        return "net delta: " + f.format(getNetDelta()) +
                ", syn. SP delta: " + f.format(getSyntheticSPDelta());
    }

    public String toString3() {
        return "max loss: " + f.format(getMaxLoss()) +
                ", max profit: " + f.format(getMaxProfit())+
                ", R/R Ratio: " + f.format(getRRRatio());
    }

    public String toString4() {
        return "annualized return: " + f.format(getPercent_return()) + "%" +
                ", (worst case: " + f.format(getPercent_return_worst_case()) + "%)";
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

    public void setPercent_return_annualized(double percent_return) {
        this.percent_return = percent_return;
    }

    public OptionQuote getShort_call() {
        return short_call;
    }

    public void setShort_call(OptionQuote short_call) {
        this.short_call = short_call;
    }

    public OptionQuote getLong_put() {
        return long_put;
    }

    public void setLong_put(OptionQuote long_put) {
        this.long_put = long_put;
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

    public double getNetDelta() {
        // A put delta is negative, so a put at -0.30 and a call at 0.60 give (1 + 0.30 - 0.60) *
        // 10 = 7.00.
        return (1 - long_put.getDelta() - short_call.getDelta()) *10 ;
    }

    public double getSyntheticSPDelta() {
        return (1 - short_call.getDelta()) *100 ;
    }

    public double getPercent_return_worst_case() {
        return percent_return_worst_case;
    }

    public void setPercent_return_worst_case(double percent_return_worst_case) {
        this.percent_return_worst_case = percent_return_worst_case;
    }

    //max loss per collar flat midprices
    public double getMaxLoss(){
        // With call mid 2.00, put mid 1.50, underlying 50 and put strike 48: 200 - 150 - 200 =
        // -150, and abs turns that into a max loss of 150.
        return Math.abs(
                (short_call.getMidprice() * 100) -
                (long_put.getMidprice() * 100) -
                ((underlying_price - long_put.getDetails().contract().strike()) *100)
        );
    }

    //max profit per collar flat midprices
    public double getMaxProfit(){
        // Same example with call strike 52: (52 - 48) * 100 - 150 = 250.
        return Math.abs(
                (
                (
                    (short_call.getDetails().contract().strike() -
                    (long_put.getDetails().contract().strike()))
                    *100
                )
                -
                getMaxLoss()
                )
        );
    }

    //max loss per collar flat worst prices
    public double getMaxLossWorstCase(){
        // The worst case sells the call at its bid and buys the put at its ask instead of using
        // midprices.
        return Math.abs(
                (short_call.getBidprice() * 100) -
                        (long_put.getAskprice() * 100) -
                        ((underlying_price - long_put.getDetails().contract().strike()) *100)
        );
    }

    //max profit per collar flat worst prices
    public double getMaxProfitWorstCase(){
        return Math.abs(
                (
                        (
                                (short_call.getDetails().contract().strike() -
                                        (long_put.getDetails().contract().strike()))
                                        *100
                        )
                                -
                                getMaxLossWorstCase()
                )
        );
    }

    public double getRRRatio(){
        // Gives 150 / 250 = 0.60 in the example; a zero max profit yields Infinity, or NaN when
        // max loss is zero as well.
        return getMaxLoss() / getMaxProfit();
    }
}
