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

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

    /**
     * Must be set before executeLCBFTrade is called; every error and UI message is read from it.
     */
    LanguageLoader lang_strings;

    /*
     * Runs the long call butterfly trade: connects to TWS, checks the underlying
     * and the indicator, selects strikes, places and monitors the entry order,
     * and reports the result.
     */
    public void executeLCBFTrade(
            Logger logger,
            EWrapperImpl impl,
            PropertiesConfiguration configuration,
            TrafficLightPanel trafficLightPanel,
            LogFrameLCBF frame) {

        ContractHelper contracthelper = new ContractHelper();
        // These int, double and boolean keys are read without a default, so each must exist in the
        // configuration; only debug and send_telegram_notification fall back to false.
        int numberOfOrdersToTrade = configuration.getInt("contracts_number");
        double combo_buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean en_order_auto_transmit = configuration.getBoolean("auto_transmit_orders");
        String accountId = configuration.getString("account_id");
        String client_request_type = configuration.getString("nickname");
        Contract underlying = contracthelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";

        boolean show_opt_greeks = configuration.getBoolean("debug", false);

        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();
        // Locale.US keeps the decimal separator a dot whatever the system locale; 5000.4 formats
        // as "5000.40".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBot = new TradeBotModules();

        if (!impl.isConnected()) {
            impl = tradeBot.reconnectTWSifNotConnected(logger, impl, configuration);
        }

        // One-second pause after a possible reconnect before the connection is checked again and
        // treated as fatal.
        try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);
        trafficLightPanel.tws_con_green();
        trafficLightPanel.ul_pricet_orange();

        logger.info("Validate: " + underlying.symbol());
        ContractDetails contractDetails;
        // An empty result makes getFirst throw NoSuchElementException; the message check applies
        // only when the first element is null.
        if ((contractDetails = impl.fetchContractDetailsSynchronously(underlying).getFirst()) == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found"));}
        frame.printLogAndUI("Validated: " + contractDetails.longName());

        double ulPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, contractDetails);
        trafficLightPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(ulPrice));
        trafficLightPanel.ul_price_green();

        logger.info("check indicator");
        if (configuration.getBoolean("ta_entry_condition")) {
            trafficLightPanel.indicator_orange();
            checkMarketConditionLCBFTrade(logger, impl, configuration, contractDetails);
            trafficLightPanel.indicator_green();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }

        try { Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }

        trafficLightPanel.chain_orange();

        // Only the first chain with trading class SPXW on CBOE is used; if none matches, getFirst
        // throws NoSuchElementException.
        ArrayList<OptChain> optionsList = impl.reqOptChainGeneric(contractDetails);

        // Predicate to filter by tradingClass
        Predicate<OptChain> filterTradingClassMatches = chain -> Objects.equals(chain.tradingClass, tradingClass);

        // Predicate to filter by exchange
        Predicate<OptChain> filterExchangeMatches = chain -> Objects.equals(chain.exchange, exchange);

        // Filtering the list based on the predicates and extracting the desired parts
        OptChain optChain = optionsList.stream()
                                       .filter(filterTradingClassMatches)
                                       .filter(filterExchangeMatches)
                                       .toList()
                                       .getFirst();

        // filter for expiry date
        String dteString = helpers.getDTEString(0);

        // Only an expiration string that exactly matches an entry in optChain.expirations
        // proceeds; otherwise the final else throws.
        logger.fine("filter for expiry date: " + dteString);
        if (optChain.expirations.contains(dteString)) {

            frame.printLogAndUI(lang_strings.getStringById("con_found") + " " + dteString);

            // filter for strikes

            // Predicate to filter by strike price range
            Predicate<Double> isWithinInitialStrikeRange = strike -> (
                    strike > ulPrice - 100
            );
            Predicate<Double> isWithinStrikeRangeTopLimit = strike -> (
                    strike < ulPrice + 100
            );

            // Filtering the set based on the predicate and sorting
            Set<Double> strikes = optChain.strikes;
            // Keeps strikes strictly between ulPrice - 100 and ulPrice + 100, sorted ascending;
            // with ulPrice 5000.37 that is 4900.37 < strike < 5100.37.
            List<Double> filteredStrikes = strikes.stream()
                                              .filter(isWithinInitialStrikeRange
                                                              .and(isWithinStrikeRangeTopLimit))
                                              .sorted()
                                              .collect(Collectors.toList());
            logger.info("removing open positions and orders from the strikes.");
            // Runs once before the search loop, so every retry works from the same reduced strike
            // list.
            helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredStrikes, dteString, "SPX", "C");
            logger.info("removing open positions and orders from the strikes done");
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


            logger.info("Search for Contracts matching the specified criteria.");

            // Implementation of retry logic
            int retryCount = 0;
            OptionDetails lower_long_call = null;
            OptionDetails upper_long_call = null;
            OptionDetails short_call = null;
            // Only NoSuchElementException is retried; any other exception from the greeks request
            // or the search ends the trade at once.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retryCount + 1));
                    List<OptionDetails> optionDetailsList = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "C", dteString, logger, impl, show_opt_greeks);

                    // find short call
                    double target_strike = ulPrice + 25;
                    // The short call is the strike nearest ulPrice + 25; with ulPrice 5000 the
                    // target is 5025.
                    short_call = optionDetailsList.stream()
                                                  // strike closest to the target strike
                                                  .min(Comparator.comparingDouble((OptionDetails details) ->
                                                          Math.abs(details.getDetails().contract().strike() - target_strike)))
                                                  // Provides an exception if no value is present
                                                  .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " SC"));
                    logger.info("SC: " + short_call.toStringSimple());

                    // find upper long call
                    double target_strike2 = short_call.getDetails().contract().strike() + 30;
                    // The wings need strikes exactly 30 away from the short call, e.g. 5055 and
                    // 4995 for a 5025 short call; a missing strike counts as a failed run.
                    upper_long_call = optionDetailsList.stream()
                                                       .filter(option -> Objects.equals(option.getDetails().contract().strike(), target_strike2))
                                                       .findFirst()
                                                       .orElse(null);
                    if (upper_long_call == null) {
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Upper Long Call");
                    }
                    logger.info("Upper Long Call: " + upper_long_call.toStringSimple());

                    // find lower long call
                    double target_strike3 = short_call.getDetails().contract().strike() - 30;
                    lower_long_call = optionDetailsList.stream()
                                                       .filter(option -> Objects.equals(option.getDetails().contract().strike(), target_strike3))
                                                       .findFirst()
                                                       .orElse(null);
                    if (lower_long_call == null) {
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Lower Long Call");
                    }
                    logger.info("Lower Long Call: " + lower_long_call.toStringSimple());

                    // If the operation succeeds, break out of the loop
                    break;
                } catch (NoSuchElementException e) {
                    retryCount++;
                    // At most 5 runs with a 30 s wait after each of the first four, about 2
                    // minutes of waiting before the exception is rethrown.
                    if (retryCount == 5) {
                        // If the fifth run failed as well, rethrow the exception and stop the strategy
                        throw e;
                    }
                    // Wait for some time and then retry
                    frame.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // validate contracts

            Contract valUpperLongCall = impl.fetchContractDetailsSynchronously(upper_long_call.getDetails().contract()).getFirst().contract();
            upper_long_call.getDetails().contract(valUpperLongCall);

            Contract valLowerLongCall = impl.fetchContractDetailsSynchronously(lower_long_call.getDetails().contract()).getFirst().contract();
            lower_long_call.getDetails().contract(valLowerLongCall);

            Contract valShortCall = impl.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract();
            short_call.getDetails().contract(valShortCall);

            // build combo

            lower_long_call = orderHelper.getOptionDetails(lower_long_call.getDetails(), impl);
            upper_long_call = orderHelper.getOptionDetails(upper_long_call.getDetails(), impl);
            short_call = orderHelper.getOptionDetails(short_call.getDetails(), impl);

            frame.printLogAndUI("Short Call:");
            frame.printLogAndUI(short_call.toStringSimple());
            frame.printLogAndUI("LowerLongCall");
            frame.printLogAndUI(lower_long_call.toStringSimple());
            frame.printLogAndUI("UpperLongCall");
            frame.printLogAndUI(upper_long_call.toStringSimple());

            trafficLightPanel.chain_green();

            // send order
            int current_order_id;
            trafficLightPanel.transmit_orange();
            logger.info("Build and Place buy Order");
            // Order id 0 places a new order; the returned id is the one tracked and cancelled from
            // here on.
            current_order_id = orderHelper.EntryLongCallBflyLimitOrderGeneric(
                    short_call,
                    lower_long_call,
                    upper_long_call,
                    "SPX",
                    numberOfOrdersToTrade,
                    logger,
                    impl,
                    accountId,
                    combo_buy_price_offset,
                    0,
                    client_request_type,
                    en_order_auto_transmit,
                    "5cent"
            );
            trafficLightPanel.transmit_green();

            //order management
            OpenOrderDetails current_order;

            trafficLightPanel.wait_for_fill_orange();
            int counter = 0;
            // Polls about once per second for up to 800 iterations, roughly 13 minutes; a fill, an
            // Inactive or Cancelled status, or 16:00 Eastern ends it earlier.
            while (counter < 800) {
                counter++;
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }

                // ### update the current_order variable with the current status of the order
                current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails());
                // Until the order shows up in the open order details nothing else is checked for
                // that second, including the 16:00 cutoff.
                if (current_order == null) {
                    logger.fine("current order is null");
                    continue;
                }

                // Logs on the first pass and then on every fifth pass to limit log volume.
                if (counter % 5 == 0 || counter == 1) {
                    logger.info("Order status: " + current_order.getStatus() +
                                        ", filled: " + current_order.getFilled() +
                                        ", remaining: " + current_order.getRemaining());
                }

                // order management every 200 iterations
                if (counter % 200 == 0) {
                    // Every 200 passes the legs are repriced, and the existing order id is passed
                    // so that order is modified rather than a new one placed.
                    logger.info("Update order with current price");
                    // build new order with current price and modify existing order
                    lower_long_call = orderHelper.getOptionDetails(lower_long_call.getDetails(), impl);
                    upper_long_call = orderHelper.getOptionDetails(upper_long_call.getDetails(), impl);
                    short_call = orderHelper.getOptionDetails(short_call.getDetails(), impl);
                    // The quantity is the remaining amount of the freshly fetched order, so
                    // already filled contracts are not bought again; current_order is reassigned
                    // by that fetch.
                    current_order_id = orderHelper.EntryLongCallBflyLimitOrderGeneric(
                            short_call,
                            lower_long_call,
                            upper_long_call,
                            "SPX",
                            (int) (current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails())).getRemaining().longValue(),
                            logger,
                            impl,
                            accountId,
                            combo_buy_price_offset,
                            current_order_id,
                            client_request_type,
                            en_order_auto_transmit,
                            "5cent"
                    );
                }

                // The status checks run after a possible repricing, on the order object read in
                // this pass.
                if(current_order.getStatus().equals("Filled")) break;

                if(current_order.getStatus().equals("Inactive") || current_order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }

                if (helpers.isAfterTimeEastern(16,0, logger)) {
                    logger.warning("Stock Exchange Closed." );
                    break;
                }
            }
            // Two-second pause so the final status read reflects any last fill or cancel.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            logger.info("request current order");
            current_order = orderHelper.getOrderByOrderId(logger, current_order_id, impl.getOpenOrderdetails());

            // No order found at the end is treated as not filled; the id is still cancelled before
            // throwing.
            if (current_order == null) {
                logger.info("requested order is null");
                impl.cancelOrderbyId(current_order_id);
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }

            // Anything not completely filled is cancelled, but the code below still proceeds with
            // whatever quantity was filled.
            if (!current_order.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                impl.cancelOrderbyId(current_order_id);
            }

            try { Thread.sleep(2000); } catch (InterruptedException e) { throw new RuntimeException(e); }

            // ### Check what was traded and set the trade amount to the quantity of the traded contracts
            double fill_long_call_credit = current_order.getAvgFillPrice();
            // The filled quantity is truncated to int.
            int orderFilledQuantity = (int) current_order.getFilled().longValue();

            logger.info("combo price: " + current_order.getAvgFillPrice() +
                                ", qty: " + current_order.getFilled());
            logger.fine("order status: " + current_order.getStatus());

            // These messages are not exclusive; a complete fill prints only the last one, a
            // partial fill only the second.
            if (current_order.getFilled().longValue() == 0L) frame.printLogAndUI("order not filled");
            if (current_order.getFilled().longValue() > 0L && current_order.getRemaining().longValue() > 0L) frame.printLogAndUI("order partial filled");
            if (current_order.getStatus().equals("Filled")) frame.printLogAndUI("Order completely filled");

            frame.printLogAndUI("Quantity filled: " + orderFilledQuantity);

            // Any fill above zero counts as an opened trade; zero fills throw after the panel
            // shows red.
            if(orderFilledQuantity > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.attach_exit_orders_orange();

                frame.printLogAndUI("Fill price of the combo: " + fill_long_call_credit);
                frame.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                frame.printLogAndUI(lang_strings.getStringById("quantity") + ": " + orderFilledQuantity);

                // Telegram notification
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    // Sent only when send_telegram_notification is true, and only after a fill.
                    TelegramHelpers telegramHelpers =  new TelegramHelpers();
                    StringBuilder message = new StringBuilder();
                    message.append(lang_strings.getStringById("entry") + " " + configuration.getString("nickname_human") + " Trade");
                    message.append(System.lineSeparator());
                    message.append(lang_strings.getStringById("price") + ": " + df.format(fill_long_call_credit));
                    message.append(System.lineSeparator());
                    message.append(lang_strings.getStringById("quantity") + ": " + orderFilledQuantity);
                    message.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), message.toString(), logger );
                }

                trafficLightPanel.attach_exit_orders_green();

                try { Thread.sleep(5000); } catch (InterruptedException e) { throw new RuntimeException(e); }
            } else {
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + dteString);
        }
    } // end of executeLCBFTrade
}
