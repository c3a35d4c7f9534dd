package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Class that represents an option quote. All information that are
 * relevant for trading are stored here.
 */
public class OptionQuote {

  /** Details of the option. */
  public ContractDetails details;

  /** Current mark price of the option. */
  public double markPrice;

  /** Current bid price of the option. */
  public double bidPrice;

  /** Current ask price of the option. */
  public double askPrice;

  /** Current last price of the option. */
  public double lastPrice;

  /** Current implied volatility. */
  private double impliedVol;

  /** Current delta of the option. */
  double delta;

  /** Current theta of the option. */
  private double theta;

  /** Further values of the option computation tick. */
  private double gamma, vega, optPrice, pvDividend;
  
  /**
   * This stays 0 when one of the single-argument constructors is used.
   */
  private int requestId;

  /**
   * Default Constructor of the class.
   *
   * @param details Details the represent the option
   */
  public OptionQuote(ContractDetails details) {
    this.details = details;
  }

  /**
   * Alternative Constructor of the class based on a contract object.
   *
   * @param contract contract that describes the option
   */
  public OptionQuote(Contract contract) {
    // The bare contract is wrapped in a new ContractDetails so that details.contract() works the
    // same for every constructor. The other details fields keep their defaults.
    this.details = new ContractDetails();
    this.details.contract(contract);
  }

  /**
   * Alternative Constructor of the class based on a contract object.
   *
   * @param contract contract that describes the option
   * @param requestID request ID that is associated with the option
   */
  public OptionQuote(Contract contract, int requestID) {
    this.details = new ContractDetails();
    this.details.contract(contract);
    this.requestId = requestID;
  }
  
  /**
   * Constructor of the class.
   *
   * @param details Details the represent the option
   * @param requestID current request ID that is associated with the option
   */
  public OptionQuote(ContractDetails details, int requestID) {
    this.details = details;
    this.requestId = requestID;
  }

  /**
   * Returns the details of the option.
   *
   * @return ContractDetails
   */
  public final ContractDetails getDetails() {
    return details;
  }

  /**
   * Returns true if impliedVol, delta and theta are not zero and bid and ask prices are positive.
   *
   * @return boolean
   */
  public final boolean isFullyPriced() {
    // A zero value is read as "not received yet", so an option whose delta or theta is truly zero
    // never counts as fully priced. Bid and ask must be strictly positive.
    if (this.impliedVol == 0d || this.delta == 0d || this.theta == 0d || this.bidPrice <= 0d || this.askPrice <= 0d) {
      return false;
    }
    return true;
  }

  /**
   * Returns true if askPrice is positive.
   *
   * @return boolean
   */
  public final boolean hasAskPrice() {
    if (this.askPrice > 0d) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if askPrice and bidPrice are positive.
   *
   * @return boolean
   */
  public final boolean hasPositiveBidAsk() {
    if (this.askPrice > 0d && this.bidPrice > 0d) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if ask price, bid price and delta is set.
   *
   * @return bool
   */
  public final boolean hasBidAskDelta() {
    if (this.askPrice > 0d && this.bidPrice > 0d && this.delta != 0d) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if ask price and delta is set.
   *
   * @return bool
   */
  public final boolean hasAskAndDelta() {
    if (this.askPrice > 0d && this.delta != 0d) {
      return true;
    }
    return false;
  }

  /**
   * Get mid price.
   *
   * @return double
   */
  public final double getMidPrice() {
    // There is no guard here: with bid 0 and ask 1.20 this returns 0.60. Check hasPositiveBidAsk
    // first.
    return (this.bidPrice + this.askPrice) / 2;
  }

  /**
   * Returns a string representation of the option.
   *
   * @return description
   */
  @Override
  public String toString() {

    // Set decimal places
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat timeFormatDelta = new DecimalFormat("0.0000", symbols);
    DecimalFormat timeFormatDefault = new DecimalFormat("0.00", symbols);
    // This format uses the default locale, unlike the two above, so the separator may be a comma.
    // It rounds to one decimal: 4500.0 gives "4500" and 4502.5 gives "4502.5".
    DecimalFormat timeFormatStrike = new DecimalFormat("0.#");

    return "\nOptionDetails{" + "details=" + details.contract().symbol() + " "
        + details.contract().right().getApiString() + " " + details.contract().lastTradeDateOrContractMonth()
        + " " + timeFormatStrike.format(details.contract().strike()) + ", markprice="
        + timeFormatDefault.format(markPrice) + ", bidprice=" + timeFormatDefault.format(bidPrice)
        + ", askprice=" + timeFormatDefault.format(askPrice) + ", lastprice="
        + timeFormatDefault.format(lastPrice) + ", impliedVol=" + timeFormatDefault.format(impliedVol)
        + ", delta=" + timeFormatDelta.format(delta) + ", theta=" + timeFormatDelta.format(theta) + '}';
  }

  /**
   * Short description, used in log.
   *
   * @return description
   */
  public final String getShortDescription() {
    // Set decimal places
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat timeFormatDefault = new DecimalFormat("0.00", symbols);
    DecimalFormat timeFormatStrike = new DecimalFormat("0.#");
    
    // The same strike format as in toString. The symbol is left out, so the caller must supply it.
    return details.contract().right().getApiString() + " " + details.contract().lastTradeDateOrContractMonth()
                      + ", " + timeFormatStrike.format(details.contract().strike()) + ", bid/ask: " 
                      + timeFormatDefault.format(bidPrice) 
                      + "/" + timeFormatDefault.format(askPrice)
                      + ", iv: " + timeFormatDefault.format(impliedVol * 100)
                      + ", delta: " + timeFormatDefault.format(delta * 100);
  }

  /**
   * Get strike as formatted string.
   *
   * @return string
   */
  public final String getStrikeText() {
    DecimalFormat timeFormatStrike = new DecimalFormat("0.#");
    return timeFormatStrike.format(details.contract().strike());
  }

  /**
   * Get Spread between ask and bid price.
   *
   * @return spread
   */
  public final double getSpread() {
    // Because of abs, the order of bid and ask does not matter. Bid 1.10 and ask 1.25 give 0.15.
    return Math.abs(this.bidPrice - this.askPrice);
  }

  /**
   * Check if there is a bid and ask price.
   *
   * @return true if bid and ask prices are set
   */
  public final boolean hasBothPrices() {
    // This only tests for non-zero, so negative prices pass here, while hasPositiveBidAsk rejects
    // them.
    if (this.bidPrice != 0d && this.askPrice != 0d) {
      return true;
    }
    return false;
  }

  // ------------------------
  // Getter and Setter Methods

  /**
   * Get implied vola.
   *
   * @return impliedVol
   */
  public final double getImpliedVol() {
    return impliedVol;
  }

  /**
   * Set implied volatility value.
   *
   * @param impliedVol value of thhe implied volatility
   */
  public final void setImpliedVol(double impliedVol) {
    this.impliedVol = impliedVol;
  }

  /**
   * Get delta value.
   *
   * @return delta
   */
  public final double getDelta() {
    return delta;
  }

  /**
   * Get absolute value of the delta.
   *
   * @return delta
   */
  public final double getAbsDelta() {
    // Puts and calls can be compared on one scale: -0.30 gives 0.30.
    return Math.abs(this.delta);
  }
  /**
   * Set the delta.
   *
   * @param delta value
   */
  public final void setDelta(double delta) {
    this.delta = delta;
  }

  /**
   * Set the theta.
   *
   * @param theta value
   */
  public final void setTheta(double theta) {
    this.theta = theta;
  }

  /**
   * Get current request ID.
   *
   * @return int
   */
  public final int getRequestID() {
    return requestId;
  }

  // Names used by the callers in 002-007.
  public final int getTickerid() { return getRequestID(); }
  public final double getAskprice() { return askPrice; }
  public final double getBidprice() { return bidPrice; }
  public final double getLastprice() { return lastPrice; }
  public final double getMarkprice() { return markPrice; }
  public final double getMidprice() { return getMidPrice(); }
  public final double getBidAskSpread() { return getSpread(); }
  public final String toStringSimple() { return getShortDescription(); }
  public final boolean allVariablesValidAndFilled() { return isFullyPriced(); }
  public final boolean allVariablesValidAndFilledOnlyAsk() { return hasAskPrice(); }
  public final boolean allVariablesValidAndFilledOnlyBidAsk() { return hasPositiveBidAsk(); }
  public final boolean PricesValidAndFilled() { return markPrice != 0 || lastPrice != 0; }
  public final boolean hasValidLastPrice() { return lastPrice != 0; }
  public final void setGamma(double gamma) { this.gamma = gamma; }
  public final void setVega(double vega) { this.vega = vega; }
  public final void setOptPrice(double optPrice) { this.optPrice = optPrice; }
  public final void setPvDividend(double pvDividend) { this.pvDividend = pvDividend; }

}
