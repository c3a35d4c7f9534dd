/*
 * Holds one execution report from the IB client API together with its request id and contract, and
 * offers helpers that search a list of such reports by permId. Both search methods read only the
 * list passed in, not the instance they are called on, so any instance can serve as the receiver.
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

    public ExecutionDetails(int reqId, Contract contract, Execution execution) {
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
        // A contract without combo legs is printed whole.
        // For a combo contract only the first leg is printed.
        return "ExecutionDetails{" +
                "orderId=" + execution.orderId() +
                ", contract=" + (contract.comboLegs().isEmpty() ? contract.toString() : contract.comboLegs().getFirst().toString()) +
                ", executionid=" + execution.execId() +
                "  permid=" + execution.permId() +
                " orderRef=" + execution.orderRef() +
                '}';
    }

    /**
     * Returns true when at least one entry in exorderbook has the given permId and a cumQty
     * strictly above qty. For example, entries with cumQty 50 and 100 for that permId give false
     * for qty 100 and true for qty 60.
     */
    public boolean hasOtherElementWithHigherQty(ArrayList<ExecutionDetails> exorderbook, int permId, long qty){
        var ret = exorderbook.stream().filter((element) -> {
            if(element.getExecution().permId() == permId){
                return true;
            }else {
                return false;
            }
        }).filter((element) -> {
            if(element.getExecution().cumQty().longValue() > qty){
                return true;
            }else{
                return false;
            }
        }).toList();
        if(ret.isEmpty()) return false;
        else return true;
    }

    /**
     * Keeps the list's order and returns an unmodifiable list, which is empty when no entry has
     * the permId.
     */
    public List<ExecutionDetails> getAllExecIdsForPermId(ArrayList<ExecutionDetails> exorderbook, int permId){
        var ret = exorderbook.stream().filter((element) -> {
            if(element.getExecution().permId() == permId){
                return true;
            }else {
                return false;
            }
        }).toList();
        return ret;
    }
}
