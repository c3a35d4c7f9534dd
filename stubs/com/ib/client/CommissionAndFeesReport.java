// Replacement of the broker API type CommissionAndFeesReport (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;

/** The commission and fees of one execution (newer callback form). */
public class CommissionAndFeesReport implements Serializable {

    private String execId = "";
    private double commissionAndFees;
    private double realizedPNL;

    public String execId() { return execId; }
    public void execId(String execId) { this.execId = execId; }

    public double commissionAndFees() { return commissionAndFees; }
    public void commissionAndFees(double commissionAndFees) { this.commissionAndFees = commissionAndFees; }

    public double realizedPNL() { return realizedPNL; }
    public void realizedPNL(double realizedPNL) { this.realizedPNL = realizedPNL; }

    @Override
    public String toString() {
        return "CommissionAndFeesReport[execId=" + execId + ", commissionAndFees=" + commissionAndFees
                + ", realizedPNL=" + realizedPNL + "]";
    }
}
