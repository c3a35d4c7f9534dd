package de.ralteno.twsorderbot.utils;

import java.util.Set;

/**
 * Record to store properties about an option chain.
 */
public class OptionChainDetails {

  /** Request ID. */
  private int reqId;

  /** option exchange */
  public String exchange;
  
  /** Contract ID of the underlying. */
  private int underlyingConId;
  
  /** tradingClass */
  public String tradingClass;
  
  /** multiplier */
  public String multiplier;

  /** Expirations */
  public Set<String> expirations;

  /** Strikes */
  public Set<Double> strikes;

  /**
   * Constructor.
   * @param reqId request ID
   * @param exchange option exchange
   * @param conid contract ID of the underlying
   * @param tradingClass trading class
   * @param multiplier contract multiplier
   * @param expirations expiration dates
   * @param strikes given strikes
   */
  public OptionChainDetails(int reqId, String exchange, int conid, String tradingClass, String multiplier,
      Set<String> expirations, Set<Double> strikes) {
    // The sets are stored by reference, so later changes by the caller show through the public
    // fields.
    this.reqId = reqId;
    this.exchange = exchange;
    this.underlyingConId = conid;
    this.tradingClass = tradingClass;
    this.multiplier = multiplier;
    this.expirations = expirations;
    this.strikes = strikes;
  }

  /**
   * String representation of the details.
   * @return string
   */
  @Override
  public String toString() {
    // reqId and underlyingConId are private and have no getters, so they appear only here.
    return "OptChain{" + "reqId=" + reqId + ", exchange='" + exchange + '\'' + ", underlyingConId=" + underlyingConId
        + ", tradingClass='" + tradingClass + '\'' + ", multiplier='" + multiplier + '\'' + ", expirations="
        + expirations + ", strikes=" + strikes + '}';
  }
}
