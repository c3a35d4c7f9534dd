// Replacement of the broker API type Order (com.ib.client), written from this project's callers; see stubs/README.md.
package com.ib.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An order; each field has a fluent getter and a void setter of the same name.
 * Prices that were never set hold Double.MAX_VALUE (0 and negative prices are valid for combos).
 */
public class Order implements Serializable {

    /**
     * Covers only the fields listed here; the library's Order has many more, such as the scale and
     * volatility order fields.
     */
    private int orderId;
    private String account = "";
    private Types.Action action = Types.Action.BUY;
    private OrderType orderType = OrderType.LMT;
    private Types.TimeInForce tif = Types.TimeInForce.DAY;
    private Decimal totalQuantity = Decimal.ZERO;
    private double lmtPrice = Double.MAX_VALUE;
    private double auxPrice = Double.MAX_VALUE;
    private double trailStopPrice = Double.MAX_VALUE;
    private double percentOffset = Double.MAX_VALUE;
    private int parentId;
    private boolean transmit = true;
    private boolean outsideRth;
    private String orderRef = "";
    private String ocaGroup = "";
    private int ocaType;
    private Types.HedgeType hedgeType = Types.HedgeType.None;
    private String hedgeParam = "";
    private String algoStrategy = "";
    private List<TagValue> algoParams = new ArrayList<>();
    private List<OrderCondition> conditions = new ArrayList<>();
    private boolean conditionsCancelOrder;
    private boolean conditionsIgnoreRth;
    private Boolean usePriceMgmtAlgo;
    private boolean whatIf;
    private String goodTillDate = "";

    public int orderId() { return orderId; }
    public void orderId(int orderId) { this.orderId = orderId; }

    public String account() { return account; }
    public void account(String account) { this.account = account; }

    public Types.Action action() { return action; }
    public void action(Types.Action action) { this.action = action; }
    public void action(String action) { this.action = Types.Action.get(action); }

    public OrderType orderType() { return orderType; }
    public void orderType(OrderType orderType) { this.orderType = orderType; }
    public void orderType(String orderType) { this.orderType = OrderType.get(orderType); }

    public Types.TimeInForce tif() { return tif; }
    public void tif(Types.TimeInForce tif) { this.tif = tif; }
    public void tif(String tif) { this.tif = Types.TimeInForce.get(tif); }

    public Decimal totalQuantity() { return totalQuantity; }
    public void totalQuantity(Decimal totalQuantity) { this.totalQuantity = totalQuantity; }

    public double lmtPrice() { return lmtPrice; }
    public void lmtPrice(double lmtPrice) { this.lmtPrice = lmtPrice; }

    public double auxPrice() { return auxPrice; }
    public void auxPrice(double auxPrice) { this.auxPrice = auxPrice; }

    public double trailStopPrice() { return trailStopPrice; }
    public void trailStopPrice(double trailStopPrice) { this.trailStopPrice = trailStopPrice; }

    public double percentOffset() { return percentOffset; }
    public void percentOffset(double percentOffset) { this.percentOffset = percentOffset; }

    public int parentId() { return parentId; }
    public void parentId(int parentId) { this.parentId = parentId; }

    public boolean transmit() { return transmit; }
    public void transmit(boolean transmit) { this.transmit = transmit; }

    public boolean outsideRth() { return outsideRth; }
    public void outsideRth(boolean outsideRth) { this.outsideRth = outsideRth; }

    public String orderRef() { return orderRef; }
    public void orderRef(String orderRef) { this.orderRef = orderRef; }

    public String ocaGroup() { return ocaGroup; }
    public void ocaGroup(String ocaGroup) { this.ocaGroup = ocaGroup; }

    public int ocaType() { return ocaType; }
    public void ocaType(int ocaType) { this.ocaType = ocaType; }

    public Types.HedgeType hedgeType() { return hedgeType; }
    public void hedgeType(Types.HedgeType hedgeType) { this.hedgeType = hedgeType; }
    public void hedgeType(String hedgeType) { this.hedgeType = Types.HedgeType.get(hedgeType); }

    public String hedgeParam() { return hedgeParam; }
    public void hedgeParam(String hedgeParam) { this.hedgeParam = hedgeParam; }

    public String algoStrategy() { return algoStrategy; }
    public void algoStrategy(String algoStrategy) { this.algoStrategy = algoStrategy; }

    public List<TagValue> algoParams() { return algoParams; }
    public void algoParams(List<TagValue> algoParams) { this.algoParams = algoParams; }

    /**
     * There is no setter here, so callers can only add to the returned list; the library's Order
     * also has a conditions setter that replaces the list.
     */
    public List<OrderCondition> conditions() { return conditions; }

    public boolean conditionsCancelOrder() { return conditionsCancelOrder; }
    public void conditionsCancelOrder(boolean value) { this.conditionsCancelOrder = value; }

    public boolean conditionsIgnoreRth() { return conditionsIgnoreRth; }
    public void conditionsIgnoreRth(boolean value) { this.conditionsIgnoreRth = value; }

    public Boolean usePriceMgmtAlgo() { return usePriceMgmtAlgo; }
    public void usePriceMgmtAlgo(Boolean usePriceMgmtAlgo) { this.usePriceMgmtAlgo = usePriceMgmtAlgo; }

    public boolean whatIf() { return whatIf; }
    public void whatIf(boolean whatIf) { this.whatIf = whatIf; }

    public String goodTillDate() { return goodTillDate; }
    public void goodTillDate(String goodTillDate) { this.goodTillDate = goodTillDate; }
}
