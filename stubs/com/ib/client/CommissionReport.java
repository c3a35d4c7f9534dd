// Replacement of the broker API type CommissionReport (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** The commission of one execution (older callback form). */
public class CommissionReport implements Serializable {

    private String execId = "";
    private double commission;
    private double realizedPNL;

    public String execId() { return execId; }
    public void execId(String execId) { this.execId = execId; }

    public double commission() { return commission; }
    public void commission(double commission) { this.commission = commission; }

    public double realizedPNL() { return realizedPNL; }
    public void realizedPNL(double realizedPNL) { this.realizedPNL = realizedPNL; }

    @Override
    public String toString() {
        return "CommissionReport[execId=" + execId + ", commission=" + commission + ", realizedPNL=" + realizedPNL + "]";
    }
}
