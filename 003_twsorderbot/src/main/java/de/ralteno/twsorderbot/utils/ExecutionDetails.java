/*
 * Holds one execution report from the broker API: the request id, the contract and the execution.
 * It also offers queries that pick reports out of a list by the execution's permId. The instance
 * filters only read the list passed in and ignore the receiving object; the static filterByPermId
 * does the same lookup without an instance.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Execution;

import java.util.ArrayList;
import java.util.List;

public class ExecutionDetails {

    private int reqId;
    private Contract contract;
    private Execution execution;

    public ExecutionDetails(int reqId, final Contract contract, final Execution execution) {
        this.reqId = reqId;
        this.contract = contract;
        this.execution = execution;
    }

    public int getReqId() {
        return reqId;
    }

    public Contract getContract() {
        return contract;
    }

    public Execution getExecution() {
        return execution;
    }

    @Override
    public String toString() {
        return "ExecutionDetails{" +
                "orderId=" + execution.orderId() +
                ", contract=" + contract.toString() +
                ", executionid=" + execution.execId() +
                "  permid=" + execution.permId() +
                " orderRef=" + execution.orderRef() +
                '}';
    }

    /**
     * True when the list has at least one report with the given permId whose cumulative quantity
     * is strictly greater than cumQty. For example, reports for permId 7 with cumQty 2 and 5 give
     * true when asked with 7 and 3, and false when asked with 7 and 5. An empty list gives false.
     */
    public boolean hasOtherElementWithHigherQty(ArrayList<ExecutionDetails> executionDetails, int PermId, long cumQty) {
        List<ExecutionDetails> filteredExecutions = executionDetails.stream()
                .filter(d -> {
                    if (d.getExecution().permId() == PermId) {
                        return true;
                    } else return false;
                })
                .filter(a -> {
                    if (a.getExecution().cumQty().longValue() > cumQty) {
                        return true;
                    } else return false;
                })
                .toList();

        if (filteredExecutions.isEmpty()) {
            return false;
        } else return true;
    }

    /**
     * Returns whole reports, not ids: every report whose permId matches, in list order, as an
     * unmodifiable list that is empty when nothing matches.
     */
    public List<ExecutionDetails> getAllExecIdsForPermId(ArrayList<ExecutionDetails> executionDetails, int PermId) {
        List<ExecutionDetails> filteredExecutions = executionDetails.stream()
                .filter(d -> {
                    if (d.getExecution().permId() == PermId) {
                        return true;
                    } else return false;
                })
                .toList();

        return filteredExecutions;
    }

    /**
     * permId is widened to long for the comparison; the result is unmodifiable.
     */
    public static List<ExecutionDetails> filterByPermId(ArrayList<ExecutionDetails> original, long permId) {
        return original.stream().filter(ed -> (ed.execution.permId() == permId)).toList();
    }

}
