// Replacement of the broker API type ContractCondition (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

/** A condition on a value of a contract, given by conid and exchange. */
public abstract class ContractCondition extends OperatorCondition {

    private int conId;
    private String exchange = "";

    public int conId() { return conId; }
    public void conId(int conId) { this.conId = conId; }

    public String exchange() { return exchange; }
    public void exchange(String exchange) { this.exchange = exchange; }
}
