// Replacement of the broker API type OrderState (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** The state of an open order as sent with openOrder. */
public class OrderState implements Serializable {

    private String status = "";
    private String initMarginChange = "";

    public String status() { return status; }
    public void status(String status) { this.status = status; }

    /** A number as text (what-if orders). */
    public String initMarginChange() { return initMarginChange; }
    public void initMarginChange(String initMarginChange) { this.initMarginChange = initMarginChange; }
}
