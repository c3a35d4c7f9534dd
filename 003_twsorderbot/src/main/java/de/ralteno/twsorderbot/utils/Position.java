/*
 * One account position: contract, quantity as an IB Decimal and average cost, set only in the
 * constructor, read through getters and printed by toString.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Decimal;

public class Position {
    String account;
    Contract contract;
    Decimal pos;
    double avgCost;

    public Position(String account, Contract contract, Decimal pos, double avgCost) {
        this.account = account;
        this.contract = contract;
        this.pos = pos;
        this.avgCost = avgCost;
    }

    public Contract getContract() {
        return contract;
    }

    public Decimal getPos() {
        return pos;
    }

    public String getAccount() {
        return account;
    }

    public double getAvgCost() {
        return avgCost;
    }

    /**
     * The contract and Decimal are printed through their own toString.
     */
    @Override
    public String toString() {
        return "Position{" +
                "account='" + account + '\'' +
                ", contract=" + contract +
                ", pos=" + pos +
                ", avgCost=" + avgCost +
                '}';
    }
}
