// Replacement of the broker API type ComboLeg (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** One leg of a combo (BAG) contract. */
public class ComboLeg implements Serializable {

    private int conid;
    private int ratio;
    private String action = "";
    private String exchange = "";

    public int conid() { return conid; }
    public void conid(int conid) { this.conid = conid; }

    public int ratio() { return ratio; }
    public void ratio(int ratio) { this.ratio = ratio; }

    public String action() { return action; }
    public void action(String action) { this.action = action; }

    public String exchange() { return exchange; }
    public void exchange(String exchange) { this.exchange = exchange; }

    @Override
    public String toString() {
        return "ComboLeg[conid=" + conid + ", ratio=" + ratio + ", action=" + action + ", exchange=" + exchange + "]";
    }
}
