/*
 * Bundles an order id, an IB Contract and an IB Execution for one fill. The getters expose
 * contract and execution. The static filterByPermId selects the fills that belong to one permanent
 * order id.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Execution;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO to collect all details of an execution.
 */
public class ExecutionDetails {
    /**
     * Stored but not read by the shown methods; toString takes the order id from the execution
     * instead.
     */
    private int orderId;
    private Contract contract;

    public final Contract getContract() {
        return contract;
    }

    public final Execution getExecution() {
        return execution;
    }

    private Execution execution;

    public ExecutionDetails(int orderId, Contract contract, Execution execution) {
        this.orderId = orderId;
        this.contract = contract;
        this.execution = execution;
    }


    @Override
    public String toString() {
        // Dereferences both execution and contract, so it throws NullPointerException if either
        // was passed as null.
        return "ExecutionDetails{" +
                "orderId=" + execution.orderId() +
                ", contract=" + contract.toString() +
                ", executionid=" + execution.execId() +
                "  permid=" + execution.permId() +
                 " orderRef=" + execution.orderRef() +
                '}';
    }

    /**
     * Keeps the entries whose execution perm id equals permId, in original order; the result from
     * Stream.toList is unmodifiable and empty when nothing matches.
     */
    public static List<ExecutionDetails> filterByPermId(ArrayList<ExecutionDetails> original, long permId) {
        return original.stream().filter(ed -> (ed.execution.permId() == permId)).toList();
    }

}
