package de.ralteno.twsorderbot.utils;

import com.ib.client.Decimal;

/**
 * 
 * Record to store relevant details about an open order.
 */
public class OpenOrderDetails {
  private int orderId;
  private String status;
  private Decimal filled;
  private Decimal remaining;
  private double avgFillPrice;
  private long permId;
  private int parentId;
  private double lastFillPrice;
  private int clientId;
  private String whyHeld;
  private double mktCapPrice;

  /**
   * Constructor for the OpenOrderDetails class.
   */
  public OpenOrderDetails(int orderId, String status, Decimal filled, Decimal remaining, double avgFillPrice, 
      long permId, int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
    // Values are stored as given, without checks. A null status, quantity or whyHeld is kept and
    // printed as "null" by toString.
    this.orderId = orderId;
    this.status = status;
    this.filled = filled;
    this.remaining = remaining;
    this.avgFillPrice = avgFillPrice;
    this.permId = permId;
    this.parentId = parentId;
    this.lastFillPrice = lastFillPrice;
    this.clientId = clientId;
    this.whyHeld = whyHeld;
    this.mktCapPrice = mktCapPrice;
  }

  /**
   * Gets the order ID of this object.
   *
   * @return the order ID
   */
  public final int getOrderId() {
    return orderId;
  }
  
  /**
   * Gets the status of the open order.
   *
   * @return the status
   */
  public final String getStatus() {
    return status;
  }
  
  /**
   * Gets the filled quantity of the open order.
   *
   * @return the filled quantity
   */
  public final Decimal getFilled() {
    return filled;
  }
  
  /**
   * Gets the remaining quantity of the open order.
   *
   * @return the remaining quantity
   */
  public final Decimal getRemaining() {
    return remaining;
  }

  /**
   * Gets the average fill price of the open order.
   *
   * @return Average Fill Price
   */
  public final double getAvgFillPrice() {
    return avgFillPrice;
  }

  /**
   * Gets the permID of the open order.
   */
  public final long getPermId() {
    return permId;
  }

  /**
   * Generates a string representation of the OpenOrderDetails object.
   *
   * @return a string representation of the OpenOrderDetails object
   */
  @Override
  public String toString() {
    // parentId, lastFillPrice, clientId, whyHeld and mktCapPrice have no getters, so this string
    // is the only place they are exposed.
    return "OpenOrderDetails{" + "orderId=" + orderId + ", status='" + status + '\'' + ", filled=" + filled + ", remaining="
        + remaining + ", avgFillPrice=" + avgFillPrice + ", permId=" + permId + ", parentId=" + parentId + ", lastFillPrice="
        + lastFillPrice + ", clientId=" + clientId + ", whyHeld='" + whyHeld + '\'' + ", mktCapPrice=" + mktCapPrice + '}';
  }

}
