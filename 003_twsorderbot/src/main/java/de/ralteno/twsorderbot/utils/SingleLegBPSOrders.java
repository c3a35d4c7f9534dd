/*
 * Holds two option contracts, lp and sp, each with an entry and an exit Order and an int id for
 * each order. All of them are set and read through plain accessors that neither check nor link the
 * values.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Order;

public class SingleLegBPSOrders {

    private Contract lp;
    private Contract sp;


    private Order lp_entry;
    /**
     * Ids stay 0 until set, so a stored 0 cannot be told apart from an id that was never assigned.
     */
    private int lp_entry_id;
    private Order sp_entry;
    private int sp_entry_id;

    /**
     * Each exit order has its own id field; nothing here ties an order to its id, so callers must
     * update the two together.
     */
    private Order sp_exit;
    private int sp_exit_id;
    private Order lp_exit;
    private int lp_exit_id;

    public Contract getLp() {
        return lp;
    }

    public void setLp(Contract lp) {
        this.lp = lp;
    }

    public Contract getSp() {
        return sp;
    }

    public void setSp(Contract sp) {
        this.sp = sp;
    }

    public Order getLp_entry() {
        return lp_entry;
    }

    public void setLp_entry(Order lp_entry) {
        this.lp_entry = lp_entry;
    }

    public int getLp_entry_id() {
        return lp_entry_id;
    }

    public void setLp_entry_id(int lp_entry_id) {
        this.lp_entry_id = lp_entry_id;
    }

    public Order getSp_entry() {
        return sp_entry;
    }

    public void setSp_entry(Order sp_entry) {
        this.sp_entry = sp_entry;
    }

    public int getSp_entry_id() {
        return sp_entry_id;
    }

    public void setSp_entry_id(int sp_entry_id) {
        this.sp_entry_id = sp_entry_id;
    }

    public Order getSp_exit() {
        return sp_exit;
    }

    public void setSp_exit(Order sp_exit) {
        this.sp_exit = sp_exit;
    }

    public int getSp_exit_id() {
        return sp_exit_id;
    }

    public void setSp_exit_id(int sp_exit_id) {
        this.sp_exit_id = sp_exit_id;
    }

    public Order getLp_exit() {
        return lp_exit;
    }

    public void setLp_exit(Order lp_exit) {
        this.lp_exit = lp_exit;
    }

    public int getLp_exit_id() {
        return lp_exit_id;
    }

    public void setLp_exit_id(int lp_exit_id) {
        this.lp_exit_id = lp_exit_id;
    }
}
