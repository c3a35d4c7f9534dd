// Replacement of the broker API type PriceCondition (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** True when the price of the contract is above (isMore) or below the given price. */
public class PriceCondition extends ContractCondition {

    private double price;
    private int triggerMethod;

    public double price() { return price; }
    public void price(double price) { this.price = price; }

    public int triggerMethod() { return triggerMethod; }
    public void triggerMethod(int triggerMethod) { this.triggerMethod = triggerMethod; }

    @Override
    public String toString() {
        return "PriceCondition[conId=" + conId() + ", " + (isMore() ? ">= " : "<= ") + price + "]";
    }
}
