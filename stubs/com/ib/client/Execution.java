// Replacement of the broker API type Execution (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** One fill of an order. */
public class Execution implements Serializable {

    /**
     * Holds only these fields; the library's Execution also carries others, such as shares, price,
     * exchange and clientId.
     */
    private String execId = "";
    private int orderId;
    private int permId;
    private String time = "";
    private String acctNumber = "";
    private String side = "";
    private double avgPrice;
    private Decimal cumQty = Decimal.ZERO;
    private String orderRef = "";

    public String execId() { return execId; }
    public void execId(String execId) { this.execId = execId; }

    public int orderId() { return orderId; }
    public void orderId(int orderId) { this.orderId = orderId; }

    public int permId() { return permId; }
    public void permId(int permId) { this.permId = permId; }

    /** "yyyyMMdd HH:mm:ss" followed by a zone. */
    public String time() { return time; }
    public void time(String time) { this.time = time; }

    public String acctNumber() { return acctNumber; }
    public void acctNumber(String acctNumber) { this.acctNumber = acctNumber; }

    /** "BOT" or "SLD". */
    public String side() { return side; }
    public void side(String side) { this.side = side; }

    public double avgPrice() { return avgPrice; }
    public void avgPrice(double avgPrice) { this.avgPrice = avgPrice; }

    public Decimal cumQty() { return cumQty; }
    public void cumQty(Decimal cumQty) { this.cumQty = cumQty; }

    public String orderRef() { return orderRef; }
    public void orderRef(String orderRef) { this.orderRef = orderRef; }
}
