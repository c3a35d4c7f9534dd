// Replacement of the broker API type ContractDetails (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** The details of a contract as the server answers them. */
public class ContractDetails implements Serializable {

    /**
     * This stub holds only these fields, while the library's ContractDetails also carries others
     * such as marketName, orderTypes, validExchanges and tradingHours, which callers cannot reach
     * here.
     */
    private Contract contract = new Contract();
    private String longName = "";
    private String underSymbol = "";
    private String underSecType = "";
    private int underConid;
    private String timeZoneId = "";
    private String liquidHours = "";
    private double minTick;

    public Contract contract() { return contract; }
    public void contract(Contract contract) { this.contract = contract; }

    /** The conid of the contract held. */
    public int conid() { return contract.conid(); }

    public String longName() { return longName; }
    public void longName(String longName) { this.longName = longName; }

    public String underSymbol() { return underSymbol; }
    public void underSymbol(String underSymbol) { this.underSymbol = underSymbol; }

    public String underSecType() { return underSecType; }
    public void underSecType(String underSecType) { this.underSecType = underSecType; }

    public int underConid() { return underConid; }
    public void underConid(int underConid) { this.underConid = underConid; }

    public String timeZoneId() { return timeZoneId; }
    public void timeZoneId(String timeZoneId) { this.timeZoneId = timeZoneId; }

    public String liquidHours() { return liquidHours; }
    public void liquidHours(String liquidHours) { this.liquidHours = liquidHours; }

    public double minTick() { return minTick; }
    public void minTick(double minTick) { this.minTick = minTick; }

    @Override
    public String toString() {
        return "ContractDetails[" + contract + ", longName=" + longName + ", underSymbol=" + underSymbol
                + ", underSecType=" + underSecType + ", underConid=" + underConid + ", timeZoneId=" + timeZoneId
                + ", minTick=" + minTick + "]";
    }
}
