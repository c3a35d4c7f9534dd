/*
 * Extends the scheduled session from BaseTradeConfig with option-trade parameters: the underlying
 * symbol, put and call deltas, an SMA condition, a maximum VIX and a quantity. The name, date and
 * wait time come from the base class, so findNextTrade can pick among these objects directly.
 */
package de.ralteno.twsorderbot.utils;

import java.time.format.DateTimeFormatter;

public class TradeConfig extends BaseTradeConfig {
  /**
   * The defaults are SMA condition 0, maximum VIX 30, quantity 1 and an empty underlying symbol.
   * The two deltas are boxed Doubles that stay null until set, so unboxing an unset one throws
   * NullPointerException.
   */
  private int smaCondition = 0;

  /** The maixmum VIX index */
  private int maxVix = 30;

  /** Quantity of the options. */
  private int quantity = 1;

  /** Underlying Symbol. */
  private String underlying = "";

  /** Delta for put options. */
  private Double deltaPut;
  
  /** Delta for call options. */
  private Double deltaCall;

  @Override
  public String toString() {
    DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");

    // dateTime must have been set through setDateTime first, because format is called on it.
    return "\n TradeConfig{id=" + super.id + ", name=" + name + ", date=" + dateTime.format(fullFormatter) 
        + ", underlying: " + underlying + "', delta put: " + deltaPut + "', delta call: " + deltaCall 
        + "', SMA Condition: " + smaCondition + "', max. VIX: " + maxVix + "', quantity: " + quantity + "'}";
  }
  
  // -----------------------------------------------------------------------------------------
  // Getter and Setter Methods
  //
  public final Double getDeltaCall() {
    return deltaCall;
  }

  public final void setDeltaCall(Double deltaCall) {
    this.deltaCall = deltaCall;
  }
  
  public final Double getDeltaPut() {
    return deltaPut;
  }

  public final void setDeltaPut(Double deltaPut) {
    this.deltaPut = deltaPut;
  }

  
  public final int getSmaCondition() {
    return smaCondition;
  }

  public final void setSmaCondition(int smaCondition) {
    this.smaCondition = smaCondition;
  }
  
  public final int getMaxVix() {
    return maxVix;
  }

  public final void setMaxVix(int maxvix) {
    this.maxVix = maxvix;
  }
  

  public final int getQuantity() {
    return quantity;
  }

  /**
   * There is no setter for quantity, so this only restores the default of 1.
   */
  public final void resetQuantity() {
    this.quantity = 1;
  }
  
  public final String getUnderlying() {
    return underlying;
  }

  public final void setUnderlying(String underlying) {
    this.underlying = underlying;
  }
}
