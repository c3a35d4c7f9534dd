// Replacement of the broker API type Contract (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An instrument; each field has a fluent getter and a void setter of the same name. */
public class Contract implements Serializable {

    /**
     * This stub holds only these fields, while the library's Contract also carries localSymbol,
     * secIdType, secId and includeExpired, among others; a caller that uses one of those will not
     * compile against it.
     */
    private int conid;
    private String symbol = "";
    private Types.SecType secType = Types.SecType.None;
    private String lastTradeDateOrContractMonth = "";
    private double strike;
    private Types.Right right = Types.Right.None;
    private String multiplier = "";
    private String exchange = "";
    private String primaryExch = "";
    private String currency = "";
    private String tradingClass = "";
    private String textDescription = "";
    private List<ComboLeg> comboLegs = new ArrayList<>();

    public int conid() { return conid; }
    public void conid(int conid) { this.conid = conid; }

    public String symbol() { return symbol; }
    public void symbol(String symbol) { this.symbol = symbol; }

    public Types.SecType secType() { return secType; }
    public String getSecType() { return secType.getApiString(); }
    public void secType(Types.SecType secType) { this.secType = secType; }
    public void secType(String secType) { this.secType = Types.SecType.get(secType); }

    public String lastTradeDateOrContractMonth() { return lastTradeDateOrContractMonth; }
    public void lastTradeDateOrContractMonth(String value) { this.lastTradeDateOrContractMonth = value; }

    public double strike() { return strike; }
    public void strike(double strike) { this.strike = strike; }

    public Types.Right right() { return right; }
    public String getRight() { return right.getApiString(); }
    public void right(Types.Right right) { this.right = right; }
    public void right(String right) { this.right = Types.Right.get(right); }

    public String multiplier() { return multiplier; }
    public void multiplier(String multiplier) { this.multiplier = multiplier; }

    public String exchange() { return exchange; }
    public void exchange(String exchange) { this.exchange = exchange; }

    public String primaryExch() { return primaryExch; }
    public void primaryExch(String primaryExch) { this.primaryExch = primaryExch; }

    public String currency() { return currency; }
    public void currency(String currency) { this.currency = currency; }

    public String tradingClass() { return tradingClass; }
    public void tradingClass(String tradingClass) { this.tradingClass = tradingClass; }

    public String textDescription() { return !textDescription.isEmpty() ? textDescription : String.join(" ", symbol, getSecType(), lastTradeDateOrContractMonth, getRight(), strike != 0 ? String.valueOf(strike) : "").replaceAll(" +", " ").strip(); }
    public void textDescription(String textDescription) { this.textDescription = textDescription; }

    public List<ComboLeg> comboLegs() { return comboLegs; }
    public void comboLegs(List<ComboLeg> comboLegs) { this.comboLegs = comboLegs; }

    @Override
    public String toString() {
        return "Contract[conid=" + conid + ", symbol=" + symbol + ", secType=" + secType
                + ", lastTradeDateOrContractMonth=" + lastTradeDateOrContractMonth + ", strike=" + strike
                + ", right=" + right + ", multiplier=" + multiplier + ", exchange=" + exchange
                + ", currency=" + currency + ", tradingClass=" + tradingClass + ", comboLegs=" + comboLegs + "]";
    }
}
