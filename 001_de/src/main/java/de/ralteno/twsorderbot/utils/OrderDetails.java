package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Order;
import com.ib.client.OrderState;

/**
 * 
 * Record to store relevant details about an order.
 */
public class OrderDetails {
  private int orderId;
  private Contract contract;
  public Order order;
  private OrderState orderState;

  /**
  * Constructor for the OrderDetails class.
    * @param i orderId, an integer value representing the order ID
    * @param c contract, a Contract object 
    * @param o order, an Order object 
    * @param s orderState, an OrderState object 
    */
  public OrderDetails(int i, Contract c, Order o, OrderState s) {
    // There are no null checks. toString dereferences all three objects.
    this.orderId = i;
    this.contract = c;
    this.order = o;
    this.orderState = s;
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
   * Gets the contract of this order.
   *
   * @return the contract
   */
  public final Contract getContract() {
    return contract;
  }

  /**
   * Generates a string representation of the OrderDetails object.
   *
   * @return a string representation of the OrderDetails object
   */
  @Override
  public String toString() {
    // A null contract, order, orderState or status throws NullPointerException here.
    return "OrderDetails{" + "orderId=" + orderId + ", contract=" + contract.symbol() + " " + contract.secType().toString()
        + " " + contract.lastTradeDateOrContractMonth() + " " + contract.strike() + " " + contract.right() + ", order=" + order.orderRef()
        + " " + order.account() + " " + order.totalQuantity() + ", orderState=" + orderState.status().toString() + '}';
  }

}
