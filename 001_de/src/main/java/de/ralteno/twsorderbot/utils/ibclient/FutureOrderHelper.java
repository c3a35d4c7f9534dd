/*
 * Builds and places futures orders through EWrapperImpl: it reads the size of a held futures
 * position, places a limit entry with a linked trailing-stop exit, and places a long limit entry
 * with linked stop-loss and take-profit exits. Each entry is sent with transmit false and each
 * exit carries the entry id as parentId. The last child of each group is sent with transmit true,
 * so the whole group goes out together. Prices pass through
 * OrderHelper.roundToTwentyFiveCentAndTwoDigits before use.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.Types;

import de.ralteno.twsorderbot.utils.Position;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class FutureOrderHelper {

    /**
     * Function to get the amount of Futures for the future ticker symbol = "ticker"
     *
     * @return the position size of the first non-zero future position with that symbol, 0 if there is none
     */
    public long getFutPositionsAmount(Logger logger, String ticker, EWrapperImpl impl) {
        ArrayList<Position> returnedpoz = impl.getPositionsSync(logger);
        // Loops over a CopyOnWriteArrayList copy of the returned list, so the loop reads a fixed
        // snapshot. Only the first non-zero FUT position whose symbol equals the ticker counts.
        // Later matches are ignored.
        for (Position poz : new CopyOnWriteArrayList<>(returnedpoz)) {
            if (!(poz.position.isZero()) && Objects.equals(poz.getContract().getSecType(), "FUT") && Objects.equals(poz.getContract().symbol(), ticker)) {
                // The Decimal is turned into a long with its sign as reported, so the caller gets
                // the signed size.
                return poz.position.longValue();
            }
        }
        return 0;
    }

    /**
     * Function to place an entry order and an order to exit the trade with a trailing stoploss order
     *
     * @return the id of the entry order
     */
    public int EntryAndTrailingSL(EWrapperImpl impl, String account, Contract contract, double trail, int tradesize, String long_or, double FutBuyOrderPrice, Logger logger) {
        OrderHelper oh = new OrderHelper();
        //####### Buy Order (FUT_ticker) #######
        Order buyFutTrade = new Order();
        // Stays 0 only until one of the two branches below sets it.
        double limitPriceStockBuyOrder = 0; //limitpriceoversell/abovemarket

        //account
        buyFutTrade.account(account);

        buyFutTrade.usePriceMgmtAlgo(true);

        //order type
        if (long_or.equals("long")) {
            buyFutTrade.action("BUY");
            // A long entry sets its limit 0.5 above the given price, and a short entry 0.5 below,
            // so the limit sits on the far side of the market. For example, 5000.10 becomes
            // 5000.60 before rounding.
            limitPriceStockBuyOrder = oh.roundToTwentyFiveCentAndTwoDigits(FutBuyOrderPrice + 0.5);
        } else {
            buyFutTrade.action("SELL");
            limitPriceStockBuyOrder = oh.roundToTwentyFiveCentAndTwoDigits(FutBuyOrderPrice - 0.5);
        }
        buyFutTrade.orderType("LMT");
        buyFutTrade.lmtPrice(limitPriceStockBuyOrder);

        //Ordersize
        buyFutTrade.totalQuantity(Decimal.get(Math.abs(tradesize)));
        buyFutTrade.tif(Types.TimeInForce.DAY); // Order is valid until close of the day

        buyFutTrade.orderRef("Entry Trade");
        buyFutTrade.outsideRth(true); //execution outside of regular trading hours (RTH)
        // Holds the entry back so it is only sent together with the trailing stop that follows.
        buyFutTrade.transmit(false);

        // TODO: Here the order is placed
        int buyOrderId = impl.placeOrderSingleAsync(contract, buyFutTrade, 0);
        logger.info("entry order placed, id: " + buyOrderId);
        logger.info("place entry order: " + contract.symbol() + " quantity: " + tradesize + " price: " + limitPriceStockBuyOrder);

        //####### // SL (stock_ticker) #######
        //Put a Stoploss (Stoplossorder will only be actived if buyorder is filled)
        double stopFutSLOrder = 0;
        // The rounded trail serves two purposes: as the TRAIL order's auxPrice (trail amount) and
        // in the starting stop price.
        double ftp = oh.roundToTwentyFiveCentAndTwoDigits(trail);

        Order stopFutSLOrders = new Order();
        if (long_or.equals("long")) {
            stopFutSLOrders.action("SELL");
            // For a long, the first stop sits the trail plus 0.5 below the price. For example,
            // price 5000 and trail 10 give 4989.5 before rounding. A short mirrors this above the
            // price.
            stopFutSLOrder = oh.roundToTwentyFiveCentAndTwoDigits(FutBuyOrderPrice - ftp - 0.5);
        } else {
            stopFutSLOrders.action("BUY");
            stopFutSLOrder = oh.roundToTwentyFiveCentAndTwoDigits(FutBuyOrderPrice + ftp + 0.5);
        }

        stopFutSLOrders.orderType("TRAIL");
        stopFutSLOrders.trailStopPrice(stopFutSLOrder);
        stopFutSLOrders.totalQuantity(Decimal.get(Math.abs(tradesize)));
        stopFutSLOrders.auxPrice(ftp);
        stopFutSLOrders.orderRef("Exit Trade");
        stopFutSLOrders.outsideRth(true);

        stopFutSLOrders.usePriceMgmtAlgo(true);

        // Linking to the entry id means the stop only becomes active once the entry is filled, and
        // transmit true on the next line sends both orders.
        stopFutSLOrders.parentId(buyOrderId);
        stopFutSLOrders.transmit(true);

        // TODO: Which thread is actually reading it
        int SLorderId = impl.placeOrderSingleAsync(contract, stopFutSLOrders, 0);

        logger.info("SL order placed, id: " + SLorderId);
        logger.info("Trail SL order: " + contract.symbol() + " quantity: " + tradesize + " trails stop price: " + stopFutSLOrder + " trail amt: " + ftp);

        return buyOrderId;
    }

    /**
     * Places a three-order long bracket. Entry, stop and target are all measured from the price
     * fetched here, not from the fill, and nothing is returned; the ids are only logged.
     */
    public void EntryLongWithTPandSL(EWrapperImpl impl, String account, Contract contract, double sl_dist, double tp_dist, double entrylimit, int tradesize, Logger logger) {
        // Getting the current Price and Printing it
        ContractHelper ch = new ContractHelper();
        double stock_ticker_price = ch.get_price(logger, contract, impl, true, null);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        logger.info(contract.symbol() + " Price: " + df.format(stock_ticker_price));

        //####### Buy Order (stock_ticker) #######
        OrderHelper oh = new OrderHelper();
        // The entry limit is the fetched price plus entrylimit. For example, 100.00 plus 0.25
        // gives 100.25 before rounding.
        double limitPriceStockBuyOrder = oh.roundToTwentyFiveCentAndTwoDigits(stock_ticker_price + entrylimit);

        Order buystock_tickerTrade = new Order();
        buystock_tickerTrade.account(account);
        buystock_tickerTrade.usePriceMgmtAlgo(true);
        buystock_tickerTrade.action("BUY");
        buystock_tickerTrade.orderType("LMT");
        buystock_tickerTrade.lmtPrice(limitPriceStockBuyOrder);
        buystock_tickerTrade.totalQuantity(Decimal.get(tradesize));
        buystock_tickerTrade.tif(Types.TimeInForce.DAY); //tif=time in force. Order is valid until close of the day. GTC= good till cancel
        buystock_tickerTrade.orderRef("Entry");
        buystock_tickerTrade.outsideRth(true);
        buystock_tickerTrade.transmit(false);

        // The entry is placed with transmit false, so it waits for its children.
        int buyOrderId = impl.placeOrderSingleAsync(contract, buystock_tickerTrade, 0);
        logger.fine("entry order placed, id: " + buyOrderId);
        logger.info("entry order: " + contract.symbol() + " quantity: " + tradesize + " price max: " + limitPriceStockBuyOrder);

        // Pauses 500 ms before the children are placed. If interrupted, it throws a
        // RuntimeException and no exit orders are placed, leaving the untransmitted entry alone.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // ###### Sl order ######
        double slPrice = oh.roundToTwentyFiveCentAndTwoDigits(stock_ticker_price - sl_dist);

        // For example, price 100 with tp_dist 2 gives a target of 102 and sl_dist 1 gives a stop
        // of 99, both before rounding.
        double tpPrice = oh.roundToTwentyFiveCentAndTwoDigits(stock_ticker_price + tp_dist);

        Order stopOrder = new Order();
        stopOrder.action("SELL");
        stopOrder.orderType("STP");
        stopOrder.auxPrice(slPrice);
        stopOrder.totalQuantity(Decimal.get(tradesize));
        stopOrder.orderRef("Exit SL");
        stopOrder.outsideRth(true);
        stopOrder.usePriceMgmtAlgo(true);
        stopOrder.tif(Types.TimeInForce.GTC);
        stopOrder.parentId(buyOrderId);
        // Kept untransmitted so the take-profit order below releases the entry, stop and target
        // together.
        stopOrder.transmit(false);

        int stoporderId = impl.placeOrderSingleAsync(contract, stopOrder, 0);
        logger.fine("SL order placed, id: " + stoporderId);
        logger.info("SL order: " + contract.symbol() + " quantity: " + tradesize + "  stop price: " + slPrice);

        // ###### Tp Order ######
        Order tpOrder = new Order();
        tpOrder.action("SELL");
        tpOrder.orderType("LMT");
        tpOrder.lmtPrice(tpPrice);
        tpOrder.totalQuantity(Decimal.get(tradesize));
        tpOrder.orderRef("Exit TP");
        tpOrder.outsideRth(true);
        tpOrder.usePriceMgmtAlgo(true);
        tpOrder.tif(Types.TimeInForce.GTC);
        // Both exits share the entry as parent and are GTC, while the entry itself is DAY only.
        tpOrder.parentId(buyOrderId);
        // This final true transmits the whole group of three orders.
        tpOrder.transmit(true);

        // Here the take profit order is placed into IBKR
        int tporderId = impl.placeOrderSingleAsync(contract, tpOrder, 0);
        logger.fine("TP order placed, id: " + tporderId);
        logger.info("TP order: " + contract.symbol() + " quantity: " + tradesize + "  stop price: " + tpPrice);
        try {
            // Waits one second after placing the last order before returning.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
