// Replacement of the broker API type OperatorCondition (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** A condition that compares a value: isMore = true means "greater than or equal". */
public abstract class OperatorCondition extends OrderCondition {

    private boolean isMore;

    public boolean isMore() { return isMore; }
    public void isMore(boolean isMore) { this.isMore = isMore; }
}
