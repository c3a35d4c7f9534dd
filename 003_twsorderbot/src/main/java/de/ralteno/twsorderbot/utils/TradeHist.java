/*
 * Collects executions and commission reports in two lists that callers fill through the getters,
 * which return the live lists. The lookups match reports to executions by execution id.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.CommissionReport;

import java.util.ArrayList;
import java.util.List;

public class TradeHist {
    private ArrayList<ExecutionDetails> exeDetails;
    private ArrayList<CommissionReport> cms;

    public TradeHist() {
        this.exeDetails = new ArrayList<ExecutionDetails>();
        this.cms = new ArrayList<CommissionReport>();
    }

    public ArrayList<ExecutionDetails> getExeDetails() {
        return exeDetails;
    }

    public ArrayList<CommissionReport> getCms() {
        return cms;
    }

    /**
     * A linear scan that returns the first report with an equal id, or null when none matches.
     */
    public CommissionReport getComRepByExecId(String execId) {
        for(CommissionReport t: this.cms){
            if(t.execId().equals(execId)){
                return t;
            }
        }
        return null;
    }

    /**
     * Adds up commission and realized P&L for every report whose id matches any execution in lst;
     * with commissions of 1.0 and 1.5 the result holds 2.5, an empty list gives zeros, and a
     * report matched twice is counted twice.
     */
    public CommissionReport getAggregatedComRepByMultipleExecId(List<ExecutionDetails> lst) {
        CommissionReport ret = new CommissionReport();

        double com_sum = 0;
        double real_sum = 0;

        for(ExecutionDetails e: lst){
            for(CommissionReport t: this.cms){
                if(t.execId().equals(e.getExecution().execId())){
                    com_sum += t.commission();
                    real_sum += t.realizedPNL();
                }
            }
        }

        ret.commission(com_sum);
        ret.realizedPNL(real_sum);
        return ret;
    }

    /**
     * Counts executions only, not commission reports.
     */
    public long getSize(){
        return this.exeDetails.size();
    }


    @Override
    public String toString() {
        return "TradeHist{" +
                "exeDetails=" + exeDetails +
                ", cms=" + cms +
                '}';
    }
}
