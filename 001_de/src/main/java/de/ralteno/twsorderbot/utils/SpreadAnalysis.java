/*
 * Holds a two-leg option spread, with front and back OptionQuote, position price, index and return
 * figures, and derives delta and risk numbers from them. The summary methods format these as
 * two-decimal strings with US symbols for display. maxLoss feeds maxProfit, and both feed
 * riskRewardRatio. All derived values read the legs' deltas, mid prices, bid and ask prices and
 * strikes. frontLeg and backLeg must be set before any derived or summary method is called.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * It contains relevant information of a two-leg spread to present to the user.
 */
public class SpreadAnalysis {
    public final String summary() {
        // Takes the symbol from the front leg's contract, so it throws NullPointerException if
        // frontLeg is unset.
        return "index: " + index +", symbol: " + frontLeg.details.contract().symbol() +", price: " + decimalFormat.format(price);
    }

    public final String deltaSummary() {
        return "net delta: " + decimalFormat.format(netDelta()) + ", syn. SP delta: " + decimalFormat.format(syntheticSpDelta());
    }

    public final String riskSummary() {
        return "max loss: " + decimalFormat.format(maxLoss()) + ", max profit: " + decimalFormat.format(maxProfit()) + ", R/R Ratio: " + decimalFormat.format(riskRewardRatio());
    }

    public final String returnSummary() {
        // Uses the overridable getAnnualizedReturn for the main figure but the worstCase field
        // directly.
        return "annualized return: " + decimalFormat.format(getAnnualizedReturn())+ "%, (worst case: "+ decimalFormat.format(worstCase)+ "%)";
    }

    /** index of position */
    private int index;

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public SpreadAnalysis() {
    }

    /**
     * Left non-final, unlike the other accessors, so a subclass can change the value returnSummary
     * shows.
     */
    public double getAnnualizedReturn() {
        return annualizedReturn;
    }

    public final void setAnnualizedReturn(double annualizedReturn) {
        this.annualizedReturn = annualizedReturn;
    }

    public final OptionQuote getFrontLeg() {
        return frontLeg;
    }

    public final void setFrontLeg(OptionQuote frontLeg) {
        this.frontLeg = frontLeg;
    }

    public final OptionQuote getBackLeg() {
        return backLeg;
    }

    public final void setBackLeg(OptionQuote backLeg) {
        this.backLeg = backLeg;
    }

    public final ContractDetails getContractDetails() {
        return contractDetails;
    }

    public final void setContractDetails(ContractDetails contractDetails) {
        this.contractDetails = contractDetails;
    }

    public final double getPrice() {
        return price;
    }

    public final void setPrice(double price) {
        this.price = price;
    }

    /** price of the position */
    private double price;
    private DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    /**
     * Shared by every summary method; 1.005 may print as "1.00" or "1.01" depending on binary
     * rounding, with '.' always the separator.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);

    /**
     * returns the net delta calculated only on the delta of the two legs.
     *
     * @return net delta
     */
    public final double netDelta() {
        // With back delta 0.3 and front delta 0.6 this gives (1 - 0.3 - 0.6) * 10 = 1.0.
        return (1.0 - backLeg.delta - frontLeg.delta) * 10.0;
    }


    /**
     * returns one minus the delta of the front leg, scaled to 100
     *
     * @return synthetic short put delta
     */
    public final double syntheticSpDelta() {
        // A front delta of 0.6 gives (1 - 0.6) * 100 = 40.
        return (1.0 - frontLeg.delta) * 100;
    }

    /**
     * worst case annualized return in percent.
     */
    private double worstCase;
    private double annualizedReturn;

    public final void setWorstCase(double worstCase) {
        this.worstCase = worstCase;
    }

    public final double maxLoss() {
        // Prices are scaled by 100 per contract; front mid 5, back mid 2, price 100 and back
        // strike 95 give |500 - 200 - 500| = 200.
        return (Math.abs(frontLeg.getMidPrice() * 100.0 - backLeg.getMidPrice() * 100.0 - (price - backLeg.details.contract().strike())*100.0));
    }

    public final double maxProfit() {
        // Strike width times 100 minus maxLoss; with front strike 105, back strike 95 and the
        // maxLoss above, |1000 - 200| = 800.
        double ret = Math.abs((frontLeg.details.contract().strike() - backLeg.details.contract().strike()) * 100 - maxLoss());
        return ret;
    }

    public final double worstCaseLoss() {
        // Same formula as maxProfit, but the inner loss uses the front bid and back ask instead of
        // mid prices.
        double ret = Math.abs((frontLeg.details.contract().strike() - backLeg.details.contract().strike()) * 100 - Math.abs(frontLeg.bidPrice * 100.0 - backLeg.askPrice * 100.0 - (price - backLeg.details.contract().strike())*100.0));
        return ret;
    }

    public final double riskRewardRatio() {
        // With the figures above, 200 / 800 = 0.25; a zero maxProfit makes the double division
        // yield Infinity or NaN rather than throw.
        double ret = maxLoss() / maxProfit();
        return ret;
    }

    /** front leg */
    private OptionQuote frontLeg;

    /** back leg */
    private OptionQuote backLeg;

    /** contractdetails of the position */
    private ContractDetails contractDetails;
}
