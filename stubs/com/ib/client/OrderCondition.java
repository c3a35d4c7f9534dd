// Replacement of the broker API type OrderCondition (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** A condition attached to an order; create(type) gives the subclass for the type. */
public abstract class OrderCondition implements Serializable {

    private boolean conjunctionConnection;

    public static OrderCondition create(OrderConditionType type) {
        return switch (type) {
            case Price -> new PriceCondition();
            case Time -> new TimeCondition();
        };
    }

    /** true = AND with the next condition, false (unset) = OR. */
    public boolean conjunctionConnection() { return conjunctionConnection; }
    public void conjunctionConnection(boolean value) { this.conjunctionConnection = value; }
}
