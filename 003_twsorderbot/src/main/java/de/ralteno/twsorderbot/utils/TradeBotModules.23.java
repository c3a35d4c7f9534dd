package de.ralteno.twsorderbot.utils;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Entry routine for the HKR trade, plus helpers that read the underlying's price or spread and
 * gate entries on market conditions. The gate methods abort an entry by throwing a
 * RuntimeException, except checkMarketConditionOC, which returns a boolean.
 */
public class TradeBotModules {

    LanguageLoader lang_strings;

    /**
     * Builds one three-leg SPXW combo: a short put near -0.5 delta and a long put 25 points lower
     * on the near expiry, and a long call near 0.4 delta on the 7-day expiry. It places the combo
     * as one limit order, polls it for up to about 800 seconds and then, if anything filled, calls
     * ExitHockerTrade for the filled quantity.
     */
    public void executeHKRTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration) {
        String exchange = "CBOE";
        String tradingclass = "SPXW";

        Contract underlying = new ContractHelper().get_SPX_index();

        String accountID = configuration.getString("account_id");

        // Only debug has a default. With commons-configuration, getInt and getDouble without a
        // default throw NoSuchElementException when the key is missing, so the entry aborts here
        // before any request is sent.
        boolean debug = configuration.getBoolean("debug", false);

        long qty = configuration.getInt("contracts_multiplier");

        double limit_price_offset = configuration.getDouble("buy_price_offset");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US keeps the decimal point a dot whatever the default locale is. "##.00" prints
        // values below 1 without a leading zero, e.g. 0.5 becomes ".50".
        DecimalFormat decim = new DecimalFormat("##.00", otherSymbols);

        TradeBotModules modules = new TradeBotModules();

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Reconnects only once. If it is still disconnected, the entry aborts before any market
        // data or order request.
        if (!impl.isConnected()) {
            impl = modules.reconnectTWSifNotConnected(logger, impl, configuration);
        }
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not connect to TWS.");
        }


        logger.info("Validate: " + underlying.symbol());

        List<ContractDetails> ud = impl.fetchContractDetailsSynchronously(underlying);
        ContractDetails udFirst;
        if ((udFirst = ud.getFirst()) == null) {
            throw new RuntimeException("could not find the underlying");
        }
        logger.info("Validated: " + udFirst.longName());

        // No entry at or after 16:00 Eastern.
        if (helpers.isAfterTimeEastern(16,0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double underlyingPrice;
        underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, impl, underlying, udFirst);

        modules.checkMarketCondition50SMA(logger, impl, configuration, udFirst);

        // Real-time data is selected before the option chain and greeks are requested. The 500 ms
        // pause lets the switch take effect first.
        impl.setMarketdatatype(1); //1 real time, 2 frozen

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<OptChain> optChains = impl.reqOptChain(udFirst);

        Predicate<OptChain> weeklyChain = optChain -> Objects.equals(optChain.tradingClass, tradingclass);
        // The chain must match both tradingClass SPXW and exchange CBOE. If none matches, getFirst
        // on the empty list throws NoSuchElementException. This happens outside the retry loop, so
        // it is not retried.
        Predicate<OptChain> ocBOE = optChain -> Objects.equals(optChain.exchange, exchange);

        // get the weekly chain for CBOE
        OptChain oc2 = optChains.stream().filter(weeklyChain).filter(ocBOE).toList().getFirst();

        String longputexpirydatetime;
        String longputexpirydatetime7DTE = "";

        ZoneId NY = ZoneId.of("US/Eastern");
        ZonedDateTime now = ZonedDateTime.now(NY);

        int DOW = now.getDayOfWeek().getValue();

        // The put expiry is getDTEString(3) on Fridays and getDTEString(1) on other days. Every
        // expiry used must appear in the chain's expirations, or the entry aborts before any order
        // is placed.
        if (DOW == DayOfWeek.FRIDAY.getValue()) {
            longputexpirydatetime = helpers.getDTEString(3);
            logger.fine("filter for expiry date: " + longputexpirydatetime);

            //check if the expiry date was found, if not throw exception
            if(!oc2.expirations.contains(longputexpirydatetime)) {
                throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime);
            } else {
                logger.info("Contracts for the expiry date found. " + longputexpirydatetime);
            }
        } else {
            longputexpirydatetime = helpers.getDTEString(1);
            logger.fine("filter for expiry date: " + longputexpirydatetime);

            //check if the expiry date was found, if not throw exception
            if (!oc2.expirations.contains(longputexpirydatetime)) {
                throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime);
            } else {
                logger.info("Contracts for the expiry date found. " + longputexpirydatetime);
            }        }

        // The long call always uses the 7-day expiry, separate from the put expiry.
        longputexpirydatetime7DTE = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + longputexpirydatetime7DTE);

        //check if the expiry date was found, if not throw exception
        if (!oc2.expirations.contains(longputexpirydatetime7DTE)) {
            throw new RuntimeException("No Contracts found for the expiry date. " + longputexpirydatetime7DTE);
        } else {
            logger.info("Contracts for the expiry date found. " + longputexpirydatetime7DTE);

        }

        // check if the strikes are valid, only use strikes that are present in the options chain, get the strike closest to the wished delta

        Set<Double> strikes = oc2.strikes;
        double finalPrice = underlyingPrice;


        //filter for main put credit spread,
        Predicate<Double> upperPut = a -> {
            if (a < (underlyingPrice + 50)) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> lowerPut = a -> {
            if (a > (finalPrice - 100)) {
                return true;
            } else {
                return false;
            }
        };


        List<Double> puts = strikes.stream().filter(upperPut.and(lowerPut)).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + puts.toString());

        // Call window, both bounds strict: price - 20 < strike < price + 150. At a price of 5000
        // that is 4980 < strike < 5150.
        Predicate<Double> callLowerLimit = a -> {
            if (a > (finalPrice - 20)) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> callUpperLimit = a -> {
            if (a < (finalPrice + 150)) {
                return true;
            } else {
                return false;
            }
        };

        List<Double> calls = strikes.stream().filter(callLowerLimit.and(callUpperLimit)).sorted().collect(Collectors.toList());
        logger.fine("call strikes: " + calls.toString());


        logger.info("removing open positions and orders from the strikes. Puts");

        // The expiry passed must match the leg: puts use the near expiry, calls use the 7-day
        // expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, longputexpirydatetime, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done. Puts");

        logger.fine("puts after filter" + puts.toString());


        logger.info("removing open positions and orders from the strikes. Calls");

        helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, longputexpirydatetime7DTE, "SPX", "C");

        logger.info("removing open positions and orders from the strikes done. Calls");


        logger.fine("calls after filter" + calls.toString());


        // get greeks for the strikes

        logger.info("Search for Contracts matching the specified criteria.");

        boolean contractFound = false;
        int counter = 0;

        OptionDetails shortPut = null;
        OptionDetails longPut = null;
        OptionDetails longCall = null;

        // Up to 3 attempts, 30 s apart. Greeks are fetched again on each attempt because deltas
        // move. The strike lists are not rebuilt, so price drift does not shift the windows. Only
        // NoSuchElementException is retried, and the third one is rethrown.
        while (!contractFound) {


            try {
                logger.info("");
                logger.info("Run Nr.: " + (counter + 1));
                List<OptionDetails> cs = helpers.validateStrikesAndGetGreeksSPXW(puts, "P", longputexpirydatetime, logger, impl, debug);

                List<OptionDetails> cs1 = helpers.validateStrikesAndGetGreeksSPXW(calls, "C", longputexpirydatetime7DTE, logger, impl, debug);


                // select the call and put options closest to the deltas
                // shortPut delta = -0.5
                // longPut = shortPut strike - 25
                // longCall = 0.4 delta

                // pick the contracts

                Predicate<OptionDetails> deltaLower1 = a -> {
                    // Short put band is -0.55 <= delta <= -0.45. The candidate closest to -0.5
                    // wins.
                    if (a.getDelta() <= (-0.45)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                Predicate<OptionDetails> deltaUpper1 = a -> {
                    if (a.getDelta() >= (-0.55)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                // get the short leg with the delta closest to -0.5
                shortPut = cs.stream().filter(deltaLower1.and(deltaUpper1)).
                        min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (-0.5))))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put"));

                logger.info("SP: " + shortPut.toStringSimple());


                // get the long leg, short leg strike - 25
                double longlegputstrike = shortPut.getDetails().contract().strike() - 25;


                longPut = cs.stream().filter(a -> Double.valueOf(a.getDetails().contract().strike()).equals(longlegputstrike)).findFirst()
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put"));

                logger.info("LP: " + longPut.toStringSimple());


                // get the 7dte long call.

                Predicate<OptionDetails> deltaLower2 = a -> {
                    // Long call band is 0.35 <= delta <= 0.45. The candidate closest to 0.4 wins.
                    if (a.getDelta() >= (0.35)) {
                        return true;
                    } else {
                        return false;
                    }
                };

                Predicate<OptionDetails> deltaUpper2 = a -> {
                    if (a.getDelta() <= (0.45)) {
                        return true;
                    } else {
                        return false;
                    }
                };


                longCall = cs1.stream().filter(deltaLower2.and(deltaUpper2)).min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.4)))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Call"));

                logger.info("LC: " + longCall.toStringSimple());
                contractFound = true;
            } catch (NoSuchElementException e) {
                counter++;
                if (counter == 3) {
                    throw e;
                }
                logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");


                // wait before the next try
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }



        // get the full contract details
        List<ContractDetails> longPutCD = impl.fetchContractDetailsSynchronously(longPut.getDetails().contract());
        ContractDetails longPutCDFirst;
        longPutCDFirst = longPutCD.getFirst();

        longPut.getDetails().contract(longPutCDFirst.contract());


        List<ContractDetails> shortPutCD = impl.fetchContractDetailsSynchronously(shortPut.getDetails().contract());
        ContractDetails shortPutCDFirst;
        shortPutCDFirst = shortPutCD.getFirst();


        shortPut.getDetails().contract(shortPutCDFirst.contract());


        List<ContractDetails> longCallCD = impl.fetchContractDetailsSynchronously(longCall.getDetails().contract());
        ContractDetails longCallCDFirst;
        longCallCDFirst = longCallCD.getFirst();

        longCall.getDetails().contract(longCallCDFirst.contract());


        // get option details for each leg

        OptionDetails longPutOP = orderHelper.getOptionDetails(longPut.getDetails(), impl);

        OptionDetails shortPutOP = orderHelper.getOptionDetails(shortPut.getDetails(), impl);

        OptionDetails longCallOP = orderHelper.getOptionDetails(longCall.getDetails(), impl);


        logger.info("Short Put:");
        logger.info(shortPutOP.toStringSimple());


        logger.info("Long Put:");
        logger.info(longPutOP.toStringSimple());


        logger.info("Long Call:");

        logger.info(longCallOP.toStringSimple());



        // place one combo order for all three legs

        logger.info("Build and Place buy Order");
        // The first placement passes 0 in the id position. The reprice further down passes the
        // current OrderID instead and keeps the id that is returned.
        int OrderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutOP, longPutOP, longCallOP, "SPX", (int) qty, logger, impl, accountID, limit_price_offset, 0, "HKR", true, "5cent");

        OpenOrderDetails order = null;

        // poll the order every second, reprice it every 200 seconds
        int counter1 = 0;

        // About one poll per second, so at most about 800 s plus request time. Status is logged on
        // the 1st and every 5th poll. The order is repriced at polls 200, 400, 600 and 800.
        while (counter1 < 800) {
            counter1++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            order = orderHelper.getOrderByOrderId(logger, OrderID, impl.getOpenOrderdetails());
            // If the order is not among the open orders, none of the checks below run for that
            // second.
            if (order != null) {
                // log status of the order

                if ((counter1 % 5 == 0) || (counter1 == 1)) {
                    logger.info("Order status: " + order.getStatus() +
                            ", filled: " +
                            order.getFilled() +
                            ", remaining: " + order.getRemaining());
                }

                if ((counter1 % 200 == 0)) {
                    logger.info("Update order with current price");


                    // Repricing refreshes all three legs and re-sends only the remaining quantity,
                    // so contracts already filled are not ordered again.
                    longPutOP = orderHelper.getOptionDetails(longPutOP.getDetails(), impl);

                    shortPutOP = orderHelper.getOptionDetails(shortPutOP.getDetails(), impl);

                    longCallOP = orderHelper.getOptionDetails(longCallOP.getDetails(), impl);


                    order = orderHelper.getOrderByOrderId(logger, OrderID, impl.getOpenOrderdetails());
                    OrderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutOP, longPutOP, longCallOP, "SPX", (int) order.getRemaining().longValue(), logger, impl, accountID, limit_price_offset, OrderID, "HKR", true, "5cent");

                }


                // if filled
                if (order.getStatus().equals("Filled")) {

                    break;
                }

                // A system cancel, a deactivation or the 16:00 Eastern close ends polling early.
                if (order.getStatus().equals("Inactive") || order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }


                // check if the current time is after stock market close
                if (helpers.isAfterTimeEastern(16, 0, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
        }

        // Any outcome other than Filled cancels the rest by id. The 2 s wait gives the
        // cancellation time to be processed.
        if (!order.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            impl.cancelOrderbyId(OrderID);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }


        //sleep to make sure the last fill data is received.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // order is the snapshot from the last poll. It is not fetched again after the cancel or
        // the sleeps.
        logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());

        logger.fine("order status: " + order.getStatus());

        if (order.getFilled().longValue() == 0) {
            logger.info("order not filled");
        }

        if ((order.getFilled().longValue() > 0) && (order.getRemaining().longValue() > 0)) {
            logger.info("order partial filled");
        }

        if (order.getStatus().equals("Filled")) {
            logger.info("order completely filled");
        }

        // The exit covers only the filled quantity. With 0 filled, no exit is placed and only the
        // "No entry." notice can be sent.
        int exitQty = (int) order.getFilled().longValue();

        double fillPrice = order.getAvgFillPrice();

        if (exitQty > 0) {
            logger.info("fill price of the combo: " + fillPrice);

            //use the avgPos to sell the filledQty of the combo.
            orderHelper.ExitHockerTrade(shortPutOP, longPutOP, longCallOP, (int) exitQty, logger, impl, accountID, "HKR");

            // Per-contract price is the position's average cost divided by the multiplier, rounded
            // to cents. An average cost of 1250 with a multiplier of 100 gives 12.50. Positions
            // are requested again for each leg.
            Double avgPricePer1ContractShortLegPut = Math.round((orderHelper.getAvgPriceOfPosition(shortPutOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(shortPutOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            Double avgPricePer1ContractLongLegPut = Math.round((orderHelper.getAvgPriceOfPosition(longPutOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(longPutOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            Double avgPricePer1ContractLongLegCall = Math.round((orderHelper.getAvgPriceOfPosition(longCallOP.getDetails().contract().conid(), logger, impl.getPositionsSync(logger)) / Double.valueOf(longCallOP.getDetails().contract().multiplier()) * 100)) / 100.0;
            // Telegram messages go out only when send_telegram_notification is true; the default
            // is false.
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();

                StringBuilder message = new StringBuilder();
                message.append("Entry " + configuration.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("Price: " + decim.format(fillPrice));
                message.append(System.lineSeparator());

                message.append("Quantity: " + exitQty);
                message.append(System.lineSeparator());

                message.append(helpers.buildHockerOptionStratURL(avgPricePer1ContractLongLegPut, longPutOP, avgPricePer1ContractShortLegPut, shortPutOP, avgPricePer1ContractLongLegCall, longCallOP ));
                message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger);
            }
        } else {
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();

                StringBuilder message = new StringBuilder();
                message.append("Entry " + configuration.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("No entry.");
                message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger);
            }
        }

        logger.info("Done.");

        // sleep 5 sec
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }


        return;
    }

    /**
     * Uses get_most_accurate_price and throws when the result is 0 or negative. "#0.00" keeps a
     * leading zero, e.g. 0.50.
     */
    public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = orderHelper.get_most_accurate_price(underlyingOptionDetails);


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Absolute ask - bid, not validated: missing quotes simply enter the difference.
     */
    public double getAndPrintUnderlyingSpread(Logger logger, EWrapperImpl impl, ContractDetails udFirst) {
        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingSpread = Math.abs(underlyingOptionDetails.getAskprice()-underlyingOptionDetails.getBidprice());

        // Create a DecimalFormat object and format the spread
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);

        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + ", Bid/Ask-Spread: " + decim.format(underlyingSpread)
                + ", Bid: " + decim.format(underlyingOptionDetails.getBidprice()) + ", Ask: " + decim.format(underlyingOptionDetails.getAskprice()));
        return underlyingSpread;
    }

    /**
     * Spread as a percent of the midpoint. Bid 99, ask 101 gives 2 / 100 * 100 = 2.00%. With both
     * quotes at 0 the result is NaN (0/0) and no exception is thrown.
     */
    public double getAndPrintUnderlyingSpreadPercent(Logger logger, EWrapperImpl impl, ContractDetails udFirst) {
        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double bidaskdiff = Math.abs(underlyingOptionDetails.getAskprice()-underlyingOptionDetails.getBidprice());
        double average = (underlyingOptionDetails.getAskprice() + underlyingOptionDetails.getBidprice()) / 2;
        double underlyingSpreadPercent = bidaskdiff / average * 100;

        // Create a DecimalFormat object and format the spread
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);

        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + ", Bid/Ask-Spread in Percent: " + decim.format(underlyingSpreadPercent) + "%"
                + ", Bid: " + decim.format(underlyingOptionDetails.getBidprice()) + ", Ask: " + decim.format(underlyingOptionDetails.getAskprice()));
        return underlyingSpreadPercent;
    }

    /**
     * Same check as getAndPrintUnderlyingPrice, but it uses the bid only.
     */
    public double getAndPrintUnderlyingPriceBid(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = underlyingOptionDetails.getBidprice();


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Bid Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Same check as getAndPrintUnderlyingPrice, but it uses the ask only.
     */
    public double getAndPrintUnderlyingPriceAsk(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = underlyingOptionDetails.getAskprice();


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException(lang_strings.getStringById("ul_no_price") + " " + underlying.symbol());
        }


        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("#0.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Ask Price: " + decim.format(underlyingPrice) + " " + underlyingOptionDetails.getDetails().contract().currency());
        return underlyingPrice;
    }

    /**
     * Same price and check as getAndPrintUnderlyingPrice. The exception has no message, and the
     * log line omits the currency.
     */
    public double getAndPrintUnderlyingPriceIndex(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, Contract underlying, ContractDetails udFirst) {
        OrderHelper orderHelper = new OrderHelper();

        OptionDetails underlyingOptionDetails = impl.requestSTKDataSyncFast(udFirst.contract());

        double underlyingPrice;
        underlyingPrice = orderHelper.get_most_accurate_price(underlyingOptionDetails);


        if (underlyingPrice <= 0) {
            logger.severe("Invalid Price: " + underlyingPrice);
            throw new RuntimeException();
        }

        // Create a DecimalFormat object and format the price
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decim = new DecimalFormat("##.00", otherSymbols);
        logger.info(underlyingOptionDetails.getDetails().contract().symbol() + " Price: " + decim.format(underlyingPrice));
        return underlyingPrice;
    }

    /**
     * The check is skipped only when check_entry_condition is false. A missing key throws rather
     * than skipping.
     */
    public void checkMarketCondition(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {

            boolean marketUpward = techIndicators.check_7DTE_long_entry_fast(logger, impl, udFirst);
            logger.info("Market Trend Positive? " + marketUpward);
            if (!marketUpward) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            logger.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Entry gate on vix_below_40, switched by check_entry_condition.
     */
    public void checkMarketConditionBMDS2(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition")) {

            boolean marketUpward = techIndicators.vix_below_40(logger, impl);
            logger.info("Market Trend Positive? " + marketUpward);
            if (!marketUpward) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        } else {
            logger.info("Market trend entry condition ignored.");
        }
    }

    /**
     * Checks run in order, macd then o4w, and each runs only when its key is true. The first
     * failure returns false without running the next.
     */
    public boolean checkMarketConditionOC(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("macd_con")) {

            boolean entry = techIndicators.check_macd_default(logger, impl, udFirst);
            if (!entry) {

                return false;
            }
        }

        if (configuration.getBoolean("o4w_con")) {

            boolean entry = techIndicators.checkO4W(logger, impl, udFirst);
            if (!entry) {

                return false;
            }
        }


        return true;
    }

    /**
     * Both checks are optional and independent, and either one failing aborts with the same
     * market_trend_negative message.
     */
    public void checkMarketCondition70DTETrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators techIndicators = new TechnIndicators();

        if (configuration.getBoolean("check_entry_condition_vix30")) {

            boolean vixbelow30 = techIndicators.vix_below_30(logger, impl);
            logger.info("VIX below 30? " + vixbelow30);
            if (!vixbelow30) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        }

        if (configuration.getBoolean("check_entry_condition_sma7")) {

            boolean price7SMA = techIndicators.above_7SMA(logger, impl, udFirst);
            logger.info("SPX Price above Daily SMA 7? " + price7SMA);
            if (!price7SMA) {

                throw new RuntimeException(lang_strings.getStringById("market_trend_negative"));
            }
        }
    }

    /**
     * Not switchable by configuration. Both indicators are computed and logged before they are
     * combined, and both must be true.
     */
    public void checkMarketConditionLCBFTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, ContractDetails udFirst) {
        TechnIndicators technIndicators = new TechnIndicators();

        boolean above5SMA = technIndicators.above_5SMA(logger, impl, udFirst);
        logger.info("Above SMA5: " + above5SMA);

        boolean intraday02 = technIndicators.intraday_change_positive_percent(logger, impl, udFirst, 0.2 );
        logger.info("+0.2% intraday: " + intraday02);

        boolean entryindicator = above5SMA && intraday02;
        if (!entryindicator) {
            throw new RuntimeException("entry indicator negative.");
        }
    }
}
