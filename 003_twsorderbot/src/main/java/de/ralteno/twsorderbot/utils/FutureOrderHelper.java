/*
 * Builds and sends futures orders through EWrapperImpl as parent-child groups. An entry limit
 * order is placed with transmit off, then exit orders carry its id as parentId, and only the last
 * child is sent with transmit on. In the broker API that releases the held parent and its children
 * together. Prices are derived from a current price plus fixed or given offsets and passed through
 * OrderHelper rounding. A separate method reads the current futures position for a symbol from a
 * synchronous positions snapshot.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.Types;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class FutureOrderHelper {

    /**
     * Returns the signed size of the first non-zero position whose contract is a future with
     * exactly this symbol, or 0 when there is none. The loop runs over a CopyOnWriteArrayList
     * copy, so it works on a snapshot of the returned list.
     */
    public long getFutPositionsAmount(Logger logger, String symboll, EWrapperImpl t) {
        ArrayList<Position> positions = t.getPositionsSync(logger);
        for (Position position : new CopyOnWriteArrayList<>(positions)) {
            if (!position.getPos().isZero() && Objects.equals(position.getContract().getSecType(), "FUT") && Objects.equals(position.getContract().symbol(), symboll)) {
                return position.position.longValue();
            }
        }
        return 0;
    }

    public int EntryAndTrailingSL(EWrapperImpl t, String account, Contract contract, double trail_stop_amount, int quantity, String direction, double current_price, Logger logger) {
        OrderHelper orderHelper = new OrderHelper();
        //create entry order
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        double entry_price;
        // Any direction other than "long" is handled as a short. The entry limit starts 0.5 above
        // the current price for a buy and 0.5 below for a sell, before rounding.
        if (direction.equals("long")) {
            order.action("BUY");
            entry_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(current_price + 0.5);
        } else {
            order.action("SELL");
            entry_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(current_price - 0.5);
        }
        order.orderType("LMT");
        order.lmtPrice(entry_price);
        // The quantity's sign is dropped, so the side comes only from direction.
        order.totalQuantity(Decimal.get(Math.abs(quantity)));
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry Trade");
        order.outsideRth(true);
        order.transmit(false);    //carful here

        // The returned id is the parent id the stop order must reference, and is also this
        // method's result.
        int order_idd = t.placeOrderSingleAsync(contract, order, 0);
        logger.info("entry order placed, id: " + order_idd);
        logger.info("place entry order: " + contract.symbol()
                + " quantity: " + quantity + " price: " + entry_price);

        //create SL order
        double trail_amt = orderHelper.roundToTwentyFiveCentAndTwoDigits(trail_stop_amount);
        Order stopOrder = new Order();
        double trails_stop_price;

        if (direction.equals("long")) {
            stopOrder.action("SELL");
            // For a long at 100.0 with a rounded trail of 2.0, the initial trailing stop is
            // computed from 100.0 - 2.0 - 0.5 = 97.5; for a short it is mirrored upward.
            trails_stop_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(current_price - trail_amt - 0.5);
        } else {
            stopOrder.action("BUY");
            trails_stop_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(current_price + trail_amt + 0.5);
        }
        stopOrder.orderType("TRAIL");
        stopOrder.trailStopPrice(trails_stop_price);
        stopOrder.totalQuantity(Decimal.get(Math.abs(quantity)));
        stopOrder.auxPrice(trail_amt);
        stopOrder.orderRef("Exit Trade");
        stopOrder.outsideRth(true);
        stopOrder.usePriceMgmtAlgo(true);
        stopOrder.parentId(order_idd);    //carful here, important for entry and sl
        // Transmitting this child sends the held entry and the trailing stop together.
        stopOrder.transmit(true);
        int order_id = t.placeOrderSingleAsync(contract, stopOrder, 0);
        logger.info("SL order placed, id: " + order_id);
        logger.info("Trail SL order: " + contract.symbol()
                + " quantity: " + quantity + " trails stop price: " + trails_stop_price
                + " trail amt: " + trail_amt);
        return order_idd;
    }

    /**
     * Opens a long bracket where entry_price, stop_loss and take_prof are offsets from the fetched
     * market price, not absolute prices. For example, price 5000, entry_price 1, stop_loss 10 and
     * take_prof 20 give an entry limit from 5001, a stop from 4990 and a take-profit from 5020,
     * each then rounded. Unlike EntryAndTrailingSL, quantity is used as given rather than made
     * absolute.
     */
    public void EntryLongWithTPandSL(EWrapperImpl t, String account, Contract contract, double stop_loss, double take_prof, double entry_price, int quantity, Logger logger) {
        //create entry order
        ContractHelper contractHelper = new ContractHelper();
        double gotPrice = contractHelper.get_price(logger, contract, t, true, null);
        DecimalFormatSymbols dotSymbols = new DecimalFormatSymbols(
                Locale.US);
        DecimalFormat formatter = new DecimalFormat("#0.00", dotSymbols);
        logger.info(contract.symbol() + " Price: " + formatter.format(gotPrice));
        OrderHelper orderHelper = new OrderHelper();
        double entry_price_max_value = orderHelper.roundToTwentyFiveCentAndTwoDigits(gotPrice + entry_price);
        //entry
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.lmtPrice(entry_price_max_value);
        order.totalQuantity(Decimal.get(quantity));
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry");
        order.outsideRth(true);
        order.transmit(false);    //carful here

        int order_id_entry = t.placeOrderSingleAsync(contract, order, 0);
        logger.fine("entry order placed, id: " + order_id_entry);
        logger.info("entry order: " + contract.symbol()
                + " quantity: " + quantity + " price max: " + entry_price_max_value);

        //short pause before placing the exit orders
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //create SL order
        double stop_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(gotPrice - stop_loss);
        double tp_price = orderHelper.roundToTwentyFiveCentAndTwoDigits(gotPrice + take_prof);
        // Both exits are priced from the same price snapshot as the entry, and both are GTC while
        // the entry is DAY.
        Order stopOrder = new Order();
        stopOrder.action("SELL");
        stopOrder.orderType("STP");
        stopOrder.auxPrice(stop_price);
        stopOrder.totalQuantity(Decimal.get(quantity));
        stopOrder.orderRef("Exit SL");
        stopOrder.outsideRth(true);
        stopOrder.usePriceMgmtAlgo(true);
        stopOrder.tif(Types.TimeInForce.GTC);
        stopOrder.parentId(order_id_entry);    //carful here, important for entry and sl
        // Held back like the entry; the take-profit below is the last order of the group, and its
        // transmit flag sends all three orders.
        stopOrder.transmit(false);
        int order_id_sl = t.placeOrderSingleAsync(contract, stopOrder, 0);
        logger.fine("SL order placed, id: " + order_id_sl);
        logger.info("SL order: " + contract.symbol()
                + " quantity: " + quantity + "  stop price: " + stop_price);

        //create TP order
        Order TP_order = new Order();
        TP_order.action("SELL");
        TP_order.orderType("LMT");
        TP_order.lmtPrice(tp_price);
        TP_order.totalQuantity(Decimal.get(quantity));
        TP_order.orderRef("Exit TP");
        TP_order.outsideRth(true);
        TP_order.usePriceMgmtAlgo(true);
        TP_order.tif(Types.TimeInForce.GTC);
        TP_order.parentId(order_id_entry);    //carful here, important for entry and tp
        TP_order.transmit(true);

        int order_id = t.placeOrderSingleAsync(contract, TP_order, 0);
        logger.fine("TP order placed, id: " + order_id);
        logger.info("TP order: " + contract.symbol()
                + " quantity: " + quantity + "  stop price: " + tp_price);
        // The final one-second pause delays the return until after the group is sent.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
