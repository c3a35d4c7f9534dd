/*
 * Holds three profit-and-loss figures: daily, unrealized and realized. They are set together
 * through the three-argument constructor, and only the daily value can be read back through a
 * getter.
 */
package de.ralteno.twsorderbot.utils;

public class PnLStats {

  /**
   * With the no-argument constructor the daily value starts at -1, while the other two start at 0.
   */
  private double dailyPnL = -1d;
  private double unrealizedPnL = 0d;
  private double realizedPnL = 0d;

  // -----------------------------------------------------------------------------------------
  // Constructor
  //
  public PnLStats() {
  }
  public PnLStats(double dailyPnL, double unrealizedPnL, double realizedPnL) {
    this.dailyPnL = dailyPnL;
    this.unrealizedPnL = unrealizedPnL;
    this.realizedPnL = realizedPnL;
  }

  @Override
  public String toString() {
    return "PnLStats{" + "dailyPnL=" + dailyPnL + ", unrealizedPnL=" + unrealizedPnL + ", realizedPnL=" + realizedPnL + '}';
  }

  // -----------------------------------------------------------------------------------------
  // Getter and Setter Methods
  //
  public final double getDailyPnL() {
    return dailyPnL;
  }
}
