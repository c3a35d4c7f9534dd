/*
 * Pairs two Contract fields, SP and LP, set and read through plain accessors; toString prints each
 * on its own line.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;

public class BPSDef {
    Contract SP;
    Contract LP;

    public Contract getSP() {
        return SP;
    }

    public void setSP(Contract SP) {
        this.SP = SP;
    }

    public Contract getLP() {
        return LP;
    }

    public void setLP(Contract LP) {
        this.LP = LP;
    }

    @Override
    public String toString() {
        return "\nSP=" + SP +
                "\nLP=" + LP + "}";
    }
}
