package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Decimal;

/**
 * 
 * Record to store relevant details about a position.
 */
public class Position {
  public String account;
  private Contract contract;
  public Decimal position;
  public double avgCost;

  /**
   * Represents a position held in an account.
   *
   * @param account the account holding the position
   * @param contract the contract
    * @param pos the position held
    * @param avgCost the average cost of the position
    */
    public Position(String account, Contract contract, Decimal pos, double avgCost) {
        // References are stored as given. account, position and avgCost stay public and can be
        // reassigned later.
        this.account = account;
        this.contract = contract;
        this.position = pos;
        this.avgCost = avgCost;
    }
    
  /**
   * Returns the contract of this position.
   */
  public final Contract getContract() {
    return contract;
  }

  public final Decimal getPos() {
    return position;
  }

  public final String getAccount() {
    return account;
  }

  public final double getAvgCost() {
    return avgCost;
  }
  

  /**
   * Generates a string representation of the Position object.
   *
   * @return a string representation of the Position object
   */
  @Override
  public String toString() {
    // The contract is printed with its own toString, unlike the compact form in OrderDetails.
    return "Position{" + "account='" + account + '\'' + ", contract=" + contract + ", pos=" + position + ", avgCost=" + avgCost + '}';
  }

}
