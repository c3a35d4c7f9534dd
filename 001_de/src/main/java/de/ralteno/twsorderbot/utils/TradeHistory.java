/*
 * Collects execution details and commission reports in two mutable lists that callers fill through
 * the getters. It totals fees and realized profit for a chosen set of executions by matching
 * execution IDs.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.CommissionAndFeesReport;

import java.util.ArrayList;
import java.util.List;

public class TradeHistory {
    private ArrayList<ExecutionDetails> trades = new ArrayList<>();
    private ArrayList<CommissionAndFeesReport> commissionReports = new ArrayList<>();

    public final ArrayList<ExecutionDetails> getTrades() {
        return trades;
    }

    public final ArrayList<CommissionAndFeesReport> getCommissionReports() {
        return commissionReports;
    }

    /**
     * Compares every execution with every report by execId and adds each match to the totals. An
     * empty book yields zeros, and two reports with one execId both count. Example: fees of 1.0
     * and 1.5 on two matched executions give 2.5.
     */
    public final CommissionAndFeesReport sumCommissions(List<ExecutionDetails> tradeBook) {
        var commission = 0.0;
        var realizedPnL = 0.0;
        var sumCommissions = new CommissionAndFeesReport();
        for (var execution: tradeBook) {
            for (var report: commissionReports) {
                if (report.execId().equals(execution.getExecution().execId())) {
                    commission += report.commissionAndFees();
                    realizedPnL += report.realizedPNL();
                }
            }
        }
        sumCommissions.commissionAndFees(commission);
        sumCommissions.realizedPNL(realizedPnL);
        return sumCommissions;
    }

    @Override
    public String toString() {
        return "TradeHist{" +
                "exeDetails=" + trades +
                ", cms=" + commissionReports +
                '}';
    }
}
