/*
 * Builds and submits Interactive Brokers bracket orders for one contract: a limit entry as the
 * parent, then exit orders linked to it by parentId. Each method creates the parent with
 * transmit(false), places it through EWrapperImpl to get its order id, then places child orders
 * carrying that id. The last child has transmit(true), which in the IB API sends the whole held
 * group together. EntryAndTrailingSL adds a trailing stop and handles long or short;
 * EntryLongWithTPandSL fetches the price itself and adds a stop and a take-profit, for a long
 * only.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.Types;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.logging.Logger;

public class CFDOrderHelper {


    /**
     * Places an entry limit order 0.40 beyond price plus a trailing stop child and returns the
     * entry's order id. Any longOrShort other than "long" (case ignored) is treated as short, and
     * a null longOrShort throws NullPointerException.
     */
    public int  EntryAndTrailingSL(
            final EWrapperImpl impl,
            final String account,
            final Contract contractToBuy,
            final double TrailingStopLossAmt,
            final int quantity,
            final String longOrShort,
            final double price,
            final Logger logger
    ) {
        OrderHelper orderHelper = new OrderHelper();
        Order LimitOrder = new Order();
        LimitOrder.account(account);
        LimitOrder.usePriceMgmtAlgo(true);
        double LimitOrderPrice;
        if (longOrShort.equalsIgnoreCase("long")) {
            LimitOrder.action("BUY");
            // A long may pay up to 0.40 above price: price 100.00 gives 100.40 before rounding,
            // and a short gives 99.60.
            LimitOrderPrice = orderHelper.roundToTenCentAndTwoDigits(price + 0.40);
        } else {
            LimitOrder.action("SELL");
            LimitOrderPrice = orderHelper.roundToTenCentAndTwoDigits(price - 0.40);
        }
        LimitOrder.orderType("LMT");
        LimitOrder.lmtPrice(LimitOrderPrice);
        // Math.abs drops the sign of quantity, so -5 and 5 both order 5 and the side comes only
        // from longOrShort.
        LimitOrder.totalQuantity(Decimal.get(Math.abs(quantity)));
        LimitOrder.tif(Types.TimeInForce.DAY);
        LimitOrder.orderRef("Entry " + longOrShort);
        LimitOrder.outsideRth(true);
        // The entry is held at TWS and goes out only when the child with transmit(true) is placed.
        LimitOrder.transmit(false);

        // The entry must be placed first because its returned id becomes the stop's parentId.
        final int MasterOrderID = impl.placeOrderSingleAsyncExpert(contractToBuy, LimitOrder, 0, 0);
        logger.info("entry order placed, id: " + MasterOrderID);
        logger.info("place entry order: " + contractToBuy.symbol() + " quantity: " + quantity + " price: " + LimitOrderPrice);

        //calculate trailingstop loss
        double trailingStoploss = orderHelper.roundToTenCentAndTwoDigits(TrailingStopLossAmt);

        // Trailing Stop Loss
        Order TrailingStopLoss = new Order();
        double trailPrice;
        if (longOrShort.equalsIgnoreCase("long")) {
            TrailingStopLoss.action("SELL");
            // For a long with price 100 and a trail of 2, the stop starts at 98.00 + 0.40 = 98.40
            // before rounding. A short gives 102 - 0.40 = 101.60.
            trailPrice = orderHelper.roundToTenCentAndTwoDigits((price - trailingStoploss) + 0.40);
        } else {
            TrailingStopLoss.action("BUY");
            trailPrice = orderHelper.roundToTenCentAndTwoDigits(price + trailingStoploss - 0.40);
        }
        TrailingStopLoss.orderType("TRAIL");
        TrailingStopLoss.trailStopPrice(trailPrice);
        TrailingStopLoss.totalQuantity(Decimal.get(Math.abs(quantity)));
        // For a TRAIL order the IB API reads auxPrice as the trailing amount, here the rounded
        // TrailingStopLossAmt.
        TrailingStopLoss.auxPrice(trailingStoploss);
        TrailingStopLoss.orderRef("Exit");
        TrailingStopLoss.outsideRth(true);
        TrailingStopLoss.usePriceMgmtAlgo(true);
        TrailingStopLoss.parentId(MasterOrderID);
        // This is the last order of the group, so transmitting it also releases the held entry.
        TrailingStopLoss.transmit(true);
        final int slID = impl.placeOrderSingleAsyncExpert(contractToBuy, TrailingStopLoss, 0, 1);
        logger.info("SL order placed, id: " + slID);
        logger.info("Trail SL order: " + contractToBuy.symbol() + " quantity: " + quantity + " trails stop price: " + trailPrice + " trail amt: " + trailingStoploss);

        return MasterOrderID;
    }


    /**
     * Reads the current price through get_price, which disconnects the client on a non-positive
     * price, then builds a long bracket from that price. Unlike EntryAndTrailingSL, quantity is
     * used as given, without Math.abs.
     */
    public void EntryLongWithTPandSL(final EWrapperImpl impl,
                              final String account,
                              final Contract contractToBuy,
                              final double StopLossDistant,
                              final double TakeProfitDistant,
                              final double EntryPriceLimitDistant,
                              final int quantity,
                              final Logger logger
    ) {

            //get price
        double contractPrice = new ContractHelper().get_price(logger, contractToBuy, impl, true, null);
        DecimalFormatSymbols format = new DecimalFormatSymbols(Locale.US);
        // Locale.US keeps '.' as the decimal separator in the log whatever the default locale is,
        // and "#0.00" shows two decimals, so 4000.5 prints as 4000.50.
        DecimalFormat UniformPriceFormat = new DecimalFormat("#0.00", format);
        logger.info(contractToBuy.symbol() + " Price: " + UniformPriceFormat.format(contractPrice));


        // Entry Limit Order
        OrderHelper orderHelper = new OrderHelper();
        // With price 4000 and EntryPriceLimitDistant 2, the maximum entry is 4002 before rounding.
        double LimitOrderPriceMax = orderHelper.roundToTwentyFiveCentAndTwoDigits(contractPrice + EntryPriceLimitDistant);
        Order LimitOrder = new Order();
        LimitOrder.account(account);
        LimitOrder.usePriceMgmtAlgo(true);
        LimitOrder.action("BUY");
        LimitOrder.orderType("LMT");
        LimitOrder.lmtPrice(LimitOrderPriceMax);
        LimitOrder.totalQuantity(Decimal.get(quantity));
        LimitOrder.tif(Types.TimeInForce.DAY);
        LimitOrder.orderRef("Entry");
        LimitOrder.outsideRth(true);
        // The entry is held until the take-profit child with transmit(true) is placed.
        LimitOrder.transmit(false);

        final int MasterOrderID = impl.placeOrderSingleAsync(contractToBuy, LimitOrder, 0);
        logger.fine("entry order placed, id: " + MasterOrderID);
        logger.info("entry order: " + contractToBuy.symbol() + " quantity: " + quantity + " price max: " + LimitOrderPriceMax);


        //delay
        try {Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }

        // calculate prices for stop loss and take profit orders
        double stopLImit = orderHelper.roundToTwentyFiveCentAndTwoDigits(contractPrice - StopLossDistant);
        // With price 4000, StopLossDistant 10 and TakeProfitDistant 20, the exits are 3990 and
        // 4020 before rounding. Both come from the fetched price, not from the fill price.
        double takeProfit = orderHelper.roundToTwentyFiveCentAndTwoDigits(contractPrice + TakeProfitDistant);

        // Stop Loss Order
        Order Stoplimit = new Order();
        Stoplimit.action("SELL");
        Stoplimit.orderType("STP");
        // For an STP order the IB API reads auxPrice as the stop trigger price.
        Stoplimit.auxPrice(stopLImit);
        Stoplimit.totalQuantity(Decimal.get(quantity));
        Stoplimit.orderRef("Exit SL");
        Stoplimit.outsideRth(true);
        Stoplimit.usePriceMgmtAlgo(true);
        // The exits are GTC while the entry is DAY, so filled exits stay working after the session
        // ends.
        Stoplimit.tif(Types.TimeInForce.GTC);
        Stoplimit.parentId(MasterOrderID);
        // The stop is still held here; only the take-profit below transmits the group.
        Stoplimit.transmit(false);
        final int slID =  impl.placeOrderSingleAsync(contractToBuy, Stoplimit, 0);
        logger.fine("SL order placed, id: " + slID);
        logger.info("SL order: " + contractToBuy.symbol() + " quantity: " + quantity + "  stop price: " + stopLImit);

                //take profit order
        Order takeProfitLimit = new Order();
        takeProfitLimit.action("SELL");
        takeProfitLimit.orderType("LMT");
        takeProfitLimit.lmtPrice(takeProfit);
        takeProfitLimit.totalQuantity(Decimal.get(quantity));
        takeProfitLimit.orderRef("Exit TP");
        takeProfitLimit.outsideRth(true);
        takeProfitLimit.usePriceMgmtAlgo(true);
        takeProfitLimit.tif(Types.TimeInForce.GTC);
        takeProfitLimit.parentId(MasterOrderID);
        // This is the final child, so transmitting it sends the entry, the stop and the
        // take-profit.
        takeProfitLimit.transmit(true);

        final int takeProfitLimitID = impl.placeOrderSingleAsync(contractToBuy, takeProfitLimit, 0);
        logger.fine("TP order placed, id: " + takeProfitLimitID);
        logger.info("TP order: " + contractToBuy.symbol() + " quantity: " + quantity + "  stop price: " + takeProfit);

        // Catching InterruptedException clears the thread's interrupt flag; it is rethrown
        // unchecked.
        try{Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}

    }



}
