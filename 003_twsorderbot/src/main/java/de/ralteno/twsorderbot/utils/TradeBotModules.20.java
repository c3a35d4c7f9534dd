package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {
    /**
     * Source of the user-facing texts for messages and exceptions. execute0DTEv3Trade passes it on
     * to the fill wait.
     */
    LanguageLoader lang_strings;

    /**
     * Opens one short SPY put of roughly 310 days to expiry and attaches its exit order. It
     * returns after one completed entry and throws RuntimeException on any abort: no connection,
     * the market has closed, no matching contract, or no fill.
     */
    public void executeBMEPTrade(Logger logger, EWrapperImpl api, PropertiesConfiguration configuration, TrafficLightPanel trafficLightPanel, JTextArea textArea) {
        ContractHelper contractHelper = new ContractHelper();

        String optExchange = "SMART";
        String optSymbol = "SPY";
        String tradingClass = "SPY";
        String price_increment = "1cent";
        String nickname = configuration.getString("nickname");

        Contract SPY = contractHelper.get_SPY_etf();

        String account = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int qty = configuration.getInt("contracts_multiplier");
        double buyOffset = configuration.getDouble("buy_price_offset");

        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!api.isConnected()) {
            api = reconnectTWSifNotConnected(logger, api, configuration);
        }

        // Reconnecting can still fail, so the connection is checked again. The reassigned api is
        // local to this method.
        if (!api.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, api, configuration);
        trafficLightPanel.tws_con_green();

        trafficLightPanel.ul_pricet_orange();

        logger.info("Validate: " + SPY.symbol());
        // getFirst throws NoSuchElementException on an empty result, so the null check below
        // covers only a null element.
        ContractDetails UL = api.fetchContractDetailsSynchronously(SPY).getFirst();

        if (UL == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        /**
         * Checks
         */
        logger.info("Validated: " + UL.longName());

        // Check Exchange open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        double underlyingPrice = getAndPrintUnderlyingPrice(logger, api, SPY, UL);

        trafficLightPanel.ul_price_subtitle(SPY.symbol() + ": " + decimalFormat.format(underlyingPrice));
        trafficLightPanel.ul_price_green();

        trafficLightPanel.indicator_orange();
        if (configuration.getBoolean("check_entry_condition")) {
            logger.info("Check Indicator.");
            checkMarketConditionBMEP(logger, api, configuration, UL);
            trafficLightPanel.indicator_green();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info("Entry condition ignored.");
        }

        // 1 = live market data
        api.setMarketdatatype(1);

        // A short pause after switching the market data type, before the chain and quote requests.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Options:
        trafficLightPanel.chain_orange();

        ArrayList<OptChain> optChains = api.reqOptChainGeneric(UL);

        Predicate<OptChain> class_filter = opt_chain -> Objects.equals(opt_chain.tradingClass, tradingClass);
        Predicate<OptChain> exchange_filter = opt_chain -> Objects.equals(opt_chain.exchange, optExchange);

        // Exactly one chain, for trading class SPY on SMART, is used. If none matches, getFirst
        // throws before the retry loop, so this case is never retried.
        OptChain opt_c = optChains.stream()
                .filter(class_filter)
                .filter(exchange_filter)
                .toList().getFirst();

        // The target expiry is 310 days ahead. The nearest listed expiry is taken unless it is
        // more than 50 days off; a reported deviation of 55 aborts the run.
        String expiry_date = helpers.getDateFromDTE(310);
        logger.info("Target expiry date: " + expiry_date);
        String selected_expiry = helpers.getClosestDate(expiry_date, opt_c.expirations);
        logger.info("Selected expiry date: " + selected_expiry);

        long deviation = helpers.getDeviation(expiry_date, selected_expiry);

        logger.info("Deviation in days: " + deviation);
        int deviation_allowed = 50;
        if (deviation > deviation_allowed) {
            logger.info("Deviation allowed: " + deviation_allowed);
            throw new RuntimeException(lang_strings.getStringById("day_dev_lt_allowed") + deviation_allowed);
        }

        // filter for start out of the money and below
        Set<Double> strikes = opt_c.strikes;

        // Only strikes strictly more than 20 below the underlying are kept, in ascending order.
        // Example: at 500.37 the cutoff is 480.37, so 480 stays and 481 is dropped.
        Predicate<Double> put_strike_filter_below = strike -> {
            if (strike < underlyingPrice - 20.0) {
                return true;
            }
            return false;
        };

        List<Double> put_strikes = strikes.stream()
                .filter(put_strike_filter_below)
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());

        // remove open positions and working orders
        logger.info("removing open positions and orders from the strikes.");
        // The strike list is trimmed in place, so it must stay modifiable; Stream.toList() would
        // return an unmodifiable list.
        helpers.removeOpenPositionAndOrderStrike(logger, api, put_strikes, selected_expiry, optSymbol, "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());

        trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        /**
         * Start Retry Iterator
         */
        logger.info("Search for Contracts matching the specified criteria.");
        // There are up to 3 attempts, 30 s apart, and the third failure is rethrown. Only
        // NoSuchElementException is retried. Other exceptions, including those from the lookups
        // after the catch block, end the run at once.
        int maxRetries = 3;
        int retryCount = 0;
        // try to find matching contracts
        while (true) {
            OptionDetails SP;
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                // short put
                SP = (OptionDetails) helpers.validateStrikesAndGetGreeksGeneric(
                                UL, put_strikes, "P", selected_expiry, logger, api, debug)
                        .stream()
                        .min(Comparator.comparingDouble(details -> Math.abs(details.getDelta() - (-0.12))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));

                // The delta range is tested in negated form, so a NaN delta also counts as no
                // match. The winner must have an absolute delta from 0.10 to 0.14, or the attempt
                // is retried. Example: a best candidate at -0.15 is still rejected.
                if (!(Math.abs(SP.getDelta()) >= 0.1) || !(Math.abs(SP.getDelta()) <= 0.14)) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                logger.info("SP: " + SP.toStringSimple());
            } catch (NoSuchElementException e) {
                retryCount++;
                if (retryCount == maxRetries) {
                    throw e;
                }
                // Retry fail, retrying
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            // set primary Exchange
            SP.getDetails().contract(api.fetchContractDetailsSynchronously(SP.getDetails().contract()).getFirst().contract());

            // build the options and set prices
            var SOD = orderHelper.getOptionDetails(SP.getDetails(), api);

            logger.info("Short Put:");
            logger.info(SOD.toStringSimple());

            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            /**
             * Build Order
             */
            // build order, transmit
            logger.info("Build and Place entry Order");
            // A new entry order is placed with 0 in the order id position. The repricing call
            // below passes the current id there instead.
            int entry_order_id = orderHelper.EntryShortwithLimitOrderGeneric(SOD, optSymbol, qty, logger, api, account, buyOffset, 0, configuration.getString("nickname_human"), true, price_increment);
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();

            // wait up to 800 seconds for fill
            OpenOrderDetails orderDetails = null;
            // This polls once a second, at most 800 times, so with no early exit the wait lasts at
            // least about 800 s.
            int i = 0;
            while (i < 800) {
                i++;
                //wait 1s for getting filled
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                orderDetails = orderHelper.getOrderByOrderId(logger, entry_order_id, api.getOpenOrderdetails());

                // Until the order appears in the open order details, the poll still counts toward
                // the 800 but skips the status, repricing and closing-time checks.
                if (orderDetails == null) {
                    continue;
                }
                // Status is logged on the first poll and on every fifth after that.
                if (i % 5 == 0 || i == 1) {
                    logger.info("Order status: " + orderDetails.getStatus() + ", filled: " + orderDetails.getFilled() + ", remaining: " + orderDetails.getRemaining());
                }

                // every 200 seconds: update entry order with current price
                if (i % 200 == 0) {
                    logger.info("Update order with current price");
                    SOD = orderHelper.getOptionDetails(SOD.getDetails(), api);
                    // This is read again so the remaining quantity passed below includes any fills
                    // since the last poll.
                    orderDetails = orderHelper.getOrderByOrderId(logger, entry_order_id, api.getOpenOrderdetails());
                    entry_order_id = orderHelper.EntryShortwithLimitOrderGeneric(SOD, optSymbol, (int) orderDetails.getRemaining().longValue(), logger, api, account, buyOffset, entry_order_id, nickname, true, price_increment);
                }

                // The loop ends early on "Filled", on "Inactive" or "Cancelled", or once it is
                // 16:00 Eastern or later.
                if (orderDetails.getStatus().equals("Filled")) {
                    break;
                }
                if (orderDetails.getStatus().equals("Inactive") || orderDetails.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }
                if (helpers.isAfterTimeEastern(16, 0, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }

            // If the loop ended without a fill, the order is cancelled and given 2 s. The fill
            // figures read below still come from the last poll, not from a fresh query after the
            // cancel.
            if (!orderDetails.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                api.cancelOrderbyId(entry_order_id);

                //wait 2s for cancel order
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            //wait 1s
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            var price = orderDetails.getAvgFillPrice();
            var filled_qty = orderDetails.getFilled();
            logger.info("price: " + price + ", qty: " + filled_qty);
            logger.fine("order status: " + orderDetails.getStatus());

            if (filled_qty.longValue() == 0) {
                logger.info("order not filled");
            }

            if (filled_qty.longValue() > 0 && orderDetails.getRemaining().longValue() > 0) {
                logger.info("order partial filled");
            }

            if (orderDetails.getStatus().equals("Filled")) {
                logger.info("order completely filled");
            }

            // A partial fill is kept. Exit orders cover only the filled quantity, and the rest was
            // cancelled above.
            int quant = (int) orderDetails.getFilled().longValue();
            double price_entry = orderDetails.getAvgFillPrice();

            if (quant > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + quant + " " + lang_strings.getStringById("filled"));
                trafficLightPanel.attach_exit_orders_orange();
                logger.info("fill price of the short leg: " + price_entry);
                orderHelper.ExitShortOptionWithREL(SOD, price_entry, quant, logger, api, account, configuration);
            } else {
                // With nothing filled the run ends here with an exception, so no exit order is
                // attached.
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }

            trafficLightPanel.attach_exit_orders_green();

            // average position price per share, rounded to cents
            double price_entry_realized = Math.round(orderHelper.getAvgPriceOfPosition(SOD.getDetails().contract().conid(), logger, api.getPositionsSync(logger)) / Double.valueOf(SOD.getDetails().contract().multiplier()) * 100.0) / 100.0;

            String link = helpers.buildSPOptionStratURL(price_entry_realized, SOD.getDetails().contract());

            logger.info(link);

            textArea.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + "\n");
            textArea.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity") + ": " + quant + "\n");
            textArea.append(helpers.nowReadable() + ": OptionStrat: " + link + "\n");
            textArea.append("\n");

            // send telegram message if enabled
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder entrymsg = new StringBuilder();
                entrymsg.append(lang_strings.getStringById("entry") + " " + configuration.getString("nickname_human") + " Trade");
                entrymsg.append(System.lineSeparator());
                entrymsg.append(lang_strings.getStringById("price") + ": " + decimalFormat.format(price_entry));
                entrymsg.append(System.lineSeparator());
                entrymsg.append(lang_strings.getStringById("quantity") + ": " + quant);
                entrymsg.append(System.lineSeparator());
                entrymsg.append(link);
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), entrymsg.toString(), logger);
            }

            // sleep 5s
            try {
                Thread.sleep(5000);
                // Every path through the loop body returns or throws. The loop repeats only
                // through the continue in the catch block.
                return;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Enters a same-day SPXW position of four legs: a long and a short put, and a long and a short
     * call. It returns once both entry orders have been waited on, and throws RuntimeException to
     * abort.
     */
    public void execute0DTEv3Trade(Logger logger, EWrapperImpl api, PropertiesConfiguration configuration) {
        String optExchange = "CBOE";
        String optSymbol = "SPX";
        String tradingClass = "SPXW";
        String orderRule = "ICy";

        ContractHelper contractHelper = new ContractHelper();
        Contract SPX = contractHelper.get_SPX_index();

        String account = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int qty = configuration.getInt("contracts_multiplier");

        TradeBotModules tradeBotModules = new TradeBotModules();
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!api.isConnected()) {
            api = tradeBotModules.reconnectTWSifNotConnected(logger, api, configuration);
        }

        if (!api.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        logger.info("Validate: " + SPX.symbol());
        ContractDetails UL = api.fetchContractDetailsSynchronously(SPX).getFirst();

        if (UL == null) {
            throw new RuntimeException("could not find the underlying");
        }

        /**
         * Checks
         */
        logger.info("Validated: " + UL.longName());

        // Check Exchange open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double underlyingPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, api, SPX, UL);

        // When vix_below_15 is set, the run aborts if VIX is under 15; a VIX of exactly 15
        // continues.
        if (configuration.getBoolean("vix_below_15")) {
            Contract VIX = contractHelper.get_VIX_index();
            logger.info("Validate: " + VIX.symbol());
            ContractDetails VIXUL = api.fetchContractDetailsSynchronously(VIX).getFirst();

            if (VIXUL == null) {
                throw new RuntimeException("could not find the VIX");
            }

            logger.info("Validated: " + VIXUL.longName());

            double VIXPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, api, VIX, VIXUL);

            if (VIXPrice < 15) {
                throw new RuntimeException("Abort, VIX below 15.");
            }
        }

        // 1 = live market data
        api.setMarketdatatype(1);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Options:
        ArrayList<OptChain> optChain = api.reqOptChainGeneric(UL);

        Predicate<OptChain> class_filter = opt_chain -> Objects.equals(opt_chain.tradingClass, tradingClass);
        Predicate<OptChain> exchange_filter = opt_chain -> Objects.equals(opt_chain.exchange, optExchange);

        OptChain opt_c = optChain.stream()
                .filter(class_filter)
                .filter(exchange_filter)
                .toList().getFirst();

        // filter for 0DTE
        String zeroDTE = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + zeroDTE);

        // Only today's expiry is traded. If it is not listed, the else branch throws.
        if (opt_c.expirations.contains(zeroDTE)) {
            logger.info("Contracts for the expiry date found. " + zeroDTE);
            // filter for start out of the money and below
            Set<Double> strikes = opt_c.strikes;

            Predicate<Double> put_strike_filter_below = strike -> {
                if (strike < underlyingPrice) {
                    return true;
                }
                return false;
            };

            Predicate<Double> put_strike_filter_above = strike -> {
                if (strike > underlyingPrice - 200) {
                    return true;
                }
                return false;
            };

            // Puts strictly between the underlying minus 200 and the underlying, ascending.
            // Example: at 5012.30, strikes above 4812.30 and below 5012.30 are kept.
            List<Double> put_strikes = strikes.stream()
                    .filter(put_strike_filter_below.and(put_strike_filter_above))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Put Strikes:" + put_strikes.toString());

            // filter for start out of the money and above
            Predicate<Double> call_strike_filter_above = strike -> {
                if (strike > underlyingPrice) {
                    return true;
                }
                return false;
            };

            Predicate<Double> call_strike_filter_below = strike -> {
                if (strike < underlyingPrice + 200) {
                    return true;
                }
                return false;
            };

            // Calls strictly between the underlying and the underlying plus 200, ascending.
            List<Double> call_strikes = strikes.stream()
                    .filter(call_strike_filter_above.and(call_strike_filter_below))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Call Strikes:" + call_strikes.toString());

            // remove open positions and working orders
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, api, put_strikes, zeroDTE, optSymbol, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, api, call_strikes, zeroDTE, optSymbol, "C");
            logger.info("removing open positions and orders from the strikes done");

            /**
             * Start Retry Iterator
             */
            logger.info("Search for Contracts matching the specified criteria.");
            int maxRetries = 3;
            int retryCount = 0;
            while (true) {
                OptionDetails finalLP;
                OptionDetails finalSP;
                OptionDetails finalLC;
                OptionDetails finalSC;
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retryCount + 1));

                    // validate and get Greeks for all strikes of interest
                    // targets: long put/call ask 0.05, short put mid 2.5, short call mid 1.75
                    List<OptionDetails> puts = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", zeroDTE, logger, api, debug).reversed();
                    // Long legs need an ask from 0.05 to 0.10, closest to 0.05. The short put
                    // needs a mid from 1.80 to 3.10, closest to 2.50. The short call needs a mid
                    // from 1.25 to 2.25, closest to 1.75. Example: bid 2.40 and ask 2.70 give a
                    // mid of 2.55, which is 0.05 off. The reversals only change the order
                    // candidates are seen in, which matters only when two are equally close.
                    List<OptionDetails> calls = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", zeroDTE, logger, api, debug);
                    // filter for specific strikes with closest prices
                    // long Put
                    finalLP = puts.stream()
                            .filter(details -> details.getAskprice() <= 0.1)
                            .filter(details -> details.getAskprice() >= 0.05)
                            .min(Comparator.comparingDouble(details -> Math.abs(details.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));
                    logger.info("LP: " + finalLP.toStringSimple());

                    // short Put
                    finalSP = puts.reversed().stream()
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) <= 3.1)
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) >= 1.8)
                            .min(Comparator.comparingDouble(details -> Math.abs(((details.getBidprice() + details.getAskprice()) / 2.0) - 2.5)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));
                    logger.info("SP: " + finalSP.toStringSimple());

                    // long Call
                    finalLC = calls.stream()
                            .filter(details -> details.getAskprice() <= 0.1)
                            .filter(details -> details.getAskprice() >= 0.05)
                            .min(Comparator.comparingDouble(details -> Math.abs(details.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));
                    logger.info("LC: " + finalLC.toStringSimple());

                    // short Call
                    finalSC = calls.reversed().stream()
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) <= 2.25)
                            .filter(details -> ((details.getBidprice() + details.getAskprice()) / 2.0) >= 1.25)
                            .min(Comparator.comparingDouble(details -> Math.abs(((details.getBidprice() + details.getAskprice()) / 2.0) - 1.75)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));
                    logger.info("SC: " + finalSC.toStringSimple());
                } catch (NoSuchElementException e) {
                    retryCount++;
                    if (retryCount == maxRetries) {
                        throw e;
                    }
                    // Retry fail, retrying
                    logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;
                }

                logger.info("Contracts Selected.");

                // get full TWS Contracts with conid etc.
                // set primary Exchange, get details
                finalLP.getDetails().contract(api.fetchContractDetailsSynchronously(finalLP.getDetails().contract()).getFirst().contract());
                finalSP.getDetails().contract(api.fetchContractDetailsSynchronously(finalSP.getDetails().contract()).getFirst().contract());
                finalLC.getDetails().contract(api.fetchContractDetailsSynchronously(finalLC.getDetails().contract()).getFirst().contract());
                finalSC.getDetails().contract(api.fetchContractDetailsSynchronously(finalSC.getDetails().contract()).getFirst().contract());

                logger.info("Details received.");

                // build the options and set prices
                var LPOD = finalLP;
                // The short legs are quoted again by getOptionDetails. The long legs keep the
                // ask-only quotes from the selection step.
                var SPOD = orderHelper.getOptionDetails(finalSP.getDetails(), api);
                var LCOD = finalLC;
                var SCOD = orderHelper.getOptionDetails(finalSC.getDetails(), api);

                logger.info("Short Put:");
                logger.info(SPOD.toStringSimple());
                logger.info("Long Put:");
                logger.info(LPOD.toStringSimple());
                logger.info("Short Call:");
                logger.info(SCOD.toStringSimple());
                logger.info("Long Call:");
                logger.info(LCOD.toStringSimple());

                // build orders, transmit
                int Coid1 = orderHelper.entry_order_complete_0dte_v3(logger, api, account, orderRule, qty, finalLP, SPOD);
                int Coid2 = orderHelper.entry_order_complete_0dte_v3(logger, api, account, orderRule, qty, finalLC, SCOD);

                // The waits run one after the other, so the call side's wait starts only after the
                // put side's wait returns.
                orderHelper.waitForOrderToBeFilledOrCancel(Coid1, 5, api, logger, lang_strings);
                orderHelper.waitForOrderToBeFilledOrCancel(Coid2, 5, api, logger, lang_strings);

                // send telegram message if enabled
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramHelpers telegramHelpers = new TelegramHelpers();
                    StringBuilder entrymsg = new StringBuilder();
                    entrymsg.append("Entry " + configuration.getString("nickname") + " Trade");
                    entrymsg.append(System.lineSeparator());
                    entrymsg.append("Entry and Exit orders created");
                    entrymsg.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), entrymsg.toString(), logger);
                }

                // sleep 5s
                try {
                    Thread.sleep(5000);
                    return;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + zeroDTE);
        }
    }
}
