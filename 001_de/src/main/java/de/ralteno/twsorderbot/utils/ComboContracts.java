/*
 * Pairs a short-side and a long-side Contract from the IB client library. The class offers only
 * setters, so the stored contracts are read back solely through toString, which prints each on its
 * own line prefixed SP= and LP=.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;

/**
 * Holds the short and the long contract of a combo.
 * */

@SuppressWarnings("unused")
public class ComboContracts {
    private Contract shortContract;
    private Contract longContract;

    public final void setShortContract(Contract contract) {
        this.shortContract = contract;
    }

    public final void setLongContract(Contract contract) {
        this.longContract = contract;
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        return "\n" +
                "SP=" + shortContract + '\n' +
                "LP=" + longContract + '}';
    }
}
