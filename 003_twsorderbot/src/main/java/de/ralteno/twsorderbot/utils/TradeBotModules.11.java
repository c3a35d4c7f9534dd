package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
 * Trade Bot Modules
 * Helper class to post, print and messages ond other utilities
 */
public class TradeBotModules {
    LanguageLoader lang_strings;



    /**
     * Runs one 0DTE short put on SPXW. It connects, validates SPX, optionally checks entry
     * conditions, and picks a strike from the same-day chain. In live mode it places the order and
     * waits for a fill, then notifies. Each stage turns its light on the traffic light panel
     * orange, then green. Any failure is thrown as a RuntimeException or a NoSuchElementException.
     */
    public void executeZeroDTETA (Logger logger, EWrapperImpl eWrapperImpl, PropertiesConfiguration props, LogFrameZeroDTETA frame)
    {
        // checks market conditions and enters a ZeroDTE Trade (Short Put)
        String contract_tradingClass = "SPXW";
        String contract_exchange = "CBOE";
        String contract_symbol = "SPX";

        TrafficLightPanel tlp = frame.getTLPanel();
        tlp.all_gray();


        tlp.wait_green();

        ContractHelper contractHelper = new ContractHelper();
        Contract contract = contractHelper.get_SPX_index();


        final String account;
        final Contract underlying;
        ContractDetails contractDetails_underlying = null;
        final boolean isDebugActivated;
        final int contracts_multiplier_max;

        account = props.getString("account_id");
        underlying = contract;
        isDebugActivated = props.getBoolean("debug", false);
        // PropertiesConfiguration.getInt without a default throws if contracts_multiplier is
        // missing. The same applies to getBoolean at lines 112 and 252.
        contracts_multiplier_max = props.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleDecFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper    = new OrderHelper();


        if ( ! eWrapperImpl.isConnected() )
        {
            // Only the local parameter is reassigned. The caller keeps its old EWrapperImpl
            // reference, so a reconnect here is not seen outside this method.
            eWrapperImpl = reconnectTWSifNotConnected(logger, eWrapperImpl, props);
        }
        if ( ! eWrapperImpl.isConnected() )
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // print out time of the open market data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImpl, props);
        // The connection light turns green only after the market data setup returns without
        // throwing.
        tlp.tws_con_green();

        tlp.ul_pricet_orange();


        // fetch contract details from IB
        logger.info( "Validate: " + underlying.symbol());
        // getFirst throws NoSuchElementException on an empty result, so the null check below only
        // catches a null first element.
        contractDetails_underlying = eWrapperImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if ( contractDetails_underlying == null )
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        else
        {
            logger.info("Validated: " + contractDetails_underlying.longName());
        }

        logger.info("start indicator check");

        int tries = 1;

        logger.info("");
        logger.info("Run Nr.: " + tries);




        // get price
        tlp.ul_price_subtitle("");


        double UL_Price = getAndPrintUnderlyingPrice(logger, eWrapperImpl, underlying, contractDetails_underlying);
        // The raw double is shown without the two-decimal format used for the notification.
        tlp.ul_price_subtitle(underlying.symbol() + ": " + UL_Price);
        tlp.ul_price_green();
        // check indicator/trading condition
        tlp.indicator_orange();
        Boolean check_entry_condition = props.getBoolean("check_entry_condition");
        if (check_entry_condition)
        {
            checkMarketConditionZeroDTETA(logger, eWrapperImpl, props, contractDetails_underlying);
        }
        else
        {
            logger.info("indicator ignored");
            tlp.indicator_subtitle("ignored");
        }
        tlp.indicator_green();


        tlp.chain_orange();
        List<OptChain> optChains = eWrapperImpl
                .reqOptChainGeneric(contractDetails_underlying);
        // Objects.equals keeps a chain with a null tradingClass or exchange out without throwing.
        Predicate<OptChain> tradingClassPredicate = optChain -> Objects.equals(optChain.tradingClass, contract_tradingClass);
        Predicate<OptChain> tradingExchangePredicate = optChain -> Objects.equals(optChain.exchange, contract_exchange);

        List<OptChain> groupedOptions = optChains.stream()
                .filter(tradingClassPredicate)
                .filter(tradingExchangePredicate)
                .toList();

        // Throws NoSuchElementException if no chain has both trading class SPXW and exchange CBOE.
        OptChain contractOptions = groupedOptions.getFirst();

        // Must match an entry of the chain's expirations exactly, because contains compares by
        // equality. Offset 0 here, and 1 in the overnight trade.
        String expiryDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expiryDate);
        if (contractOptions.expirations.contains(expiryDate)) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            // The panel is set to red before throwing, so the UI shows which expiry was missing.
            throw new RuntimeException(
                    lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

        Set<Double> allstrikes = contractOptions.strikes;
        // filter max 20 points above and 300 under the current UL PRICE
        double finalUL_Price = UL_Price;
        Predicate<Double> calls_filter_upper = d -> {
            // Keeps strikes strictly inside (UL - 300, UL + 20). For example, UL 5000 keeps 4705
            // and 5015 but drops 4700 and 5020.
            if (d < UL_Price + 20) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_lower = d -> {
            if (d > finalUL_Price - 300) {
                return true;
            }
            return false;
        };

        // logic for filter
        double put_short_delta = 8.0;
        double put_short_delta_max = 9.0;
        double put_short_delta_min = 7.0;


        List<Double> expectedPuts;
        // Collected with Collectors.toList rather than Stream.toList, which would be unmodifiable.
        // The list is passed on and logged again afterward as the filtered result.
        expectedPuts = allstrikes.stream()
                .filter(calls_filter_upper
                        .and(calls_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + expectedPuts.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedPuts,expiryDate, contract_symbol,"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + expectedPuts.toString());

        tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


        logger.info("Search for Contracts matching the specified criteria.");

        // fetch option details
        OptionDetails sp = null;
        int numOfAttempts = 0;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (numOfAttempts + 1));
                // Greeks are fetched again on every attempt for the same strike list, so a retry
                // can pick up changed market values.
                List<OptionDetails> putDetailsList = helpers.validateStrikesAndGetGreeksSPXWFast(expectedPuts, "P", expiryDate, logger, eWrapperImpl, isDebugActivated);

                // search valid Short Put with nearest Delta
                sp = putDetailsList.stream()
                        .filter(pricePredicate -> pricePredicate.getLastprice() >= put_short_delta_min)
                        .filter(deltaPredicate -> deltaPredicate.getLastprice() <= put_short_delta_max)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - put_short_delta)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));
                logger.info("SP: " + sp.toStringSimple());


                // Leaves the retry loop only after a strike was found. sp is non-null from here
                // on.
                break;
            } catch (NoSuchElementException ex) {
                numOfAttempts += 1;

                // After the third failed attempt, the last NoSuchElementException is rethrown.
                // With 30 second pauses, the search runs for about 60 seconds plus fetch time
                // before giving up.
                if (numOfAttempts == 3) {
                    throw ex;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logger.info("Contracts Selected.");

        // getting the contract from IB because some props are not filled in original
        sp.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());

        logger.info("Details received.");
        logger.info("Short Put:");
        logger.info(sp.toStringSimple());
        tlp.chain_green();
        tlp.transmit_orange();


        // build and place order

        double filled_price = 0.0;

        int filled;
        logger.info("Build and Place buy Order");


        int id = 0;
        filled = -1;
        if (props.getBoolean("live_trading"))
        {
            id = orderHelper.entry_order_0dte_short_put(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max, sp);
            tlp.transmit_green();
            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The order id is 0 only if live trading is off. This wait runs only after an order
            // was placed.
            OpenOrderDetails entry_OrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(id, 5, eWrapperImpl, logger, lang_strings);
            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();

            // Converts the filled quantity to int, and the fill price is taken as reported for the
            // order.
            filled        = (int)entry_OrderDetails.getFilled().longValue();
            filled_price  = entry_OrderDetails.getAvgFillPrice();
        }
        // Returns only when filled is exactly 0, meaning the live order came back unfilled. When
        // live trading is off, filled stays at -1, so the method goes on to notify and sleep.
        if ( (filled <= 0) && ( filled >= 0 ) )
        {
            // only continue with rest of order if the the buy order is filled
            return;
        }
        tlp.wait_for_fill_green();
        tlp.attach_exit_orders_green();

        if (props.getBoolean("send_telegram_notification", false))
        {
            TelegramHelpers telegramHelpers = new TelegramHelpers();
            StringBuilder teleMessage = new StringBuilder();
            // The default here is true, while line 252 reads the same key with no default. In demo
            // mode the message reports price 0.00 and quantity -1, because filled_price and filled
            // keep their initial values.
            if ( !props.getBoolean("live_trading", true) )
            {
                teleMessage.append("DEMO, signal only");
                teleMessage.append(System.lineSeparator());
            }
            teleMessage.append(lang_strings.getStringById("entry")+" "+props.getString("nickname_human") + " Trade");
            teleMessage.append(System.lineSeparator());
            teleMessage.append(lang_strings.getStringById("price")+": " + doubleDecFormat.format(filled_price));
            teleMessage.append(System.lineSeparator());
            teleMessage.append(lang_strings.getStringById("quantity")+": " + filled);
            teleMessage.append(System.lineSeparator());

            telegramHelpers.sendMessageToUserID(props.getString("telegram_chat_id"), teleMessage.toString(), logger);
        }
        logger.info("sleep 5 min after successful trade.");
        try {
            // Blocks the calling thread for five minutes after a filled trade. An interrupt during
            // the wait becomes a RuntimeException.
            TimeUnit.MINUTES.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);

        }
    }




    /**
     * Enters an overnight XSP strangle, with a short put below and a short call above the
     * underlying, on next-day expiry. There is no entry condition check. Both legs are always
     * placed, each with stop-loss parameters, and both order results are shown in the frame.
     */
    public void executeOvernight (Logger logger, EWrapperImpl eWrapperImpl, PropertiesConfiguration props, LogFrameRMEIC frame)
    {
        // enters an overnight XSP trade (Short Put and Short Call)
        String contract_tradingClass = "XSP";
        String contract_exchange = "CBOE";

        final Contract underlying;
        ContractHelper contractHelper = new ContractHelper();
        underlying = contractHelper.get_XSP_index();

        TrafficLightPanel tlp = frame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();


        final String account;

        ContractDetails contractDetails_underlying = null;
        final boolean isDebugActivated;
        final int contracts_multiplier_max;

        account = props.getString("account_id");
        isDebugActivated = props.getBoolean("debug", false);
        contracts_multiplier_max = props.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleDecFormat = new DecimalFormat("#0.00", otherSymbols);


        Helpers helpers = new Helpers();
        OrderHelper orderHelper    = new OrderHelper();

        if ( ! eWrapperImpl.isConnected() )
        {
            eWrapperImpl = reconnectTWSifNotConnected(logger, eWrapperImpl, props);
        }
        if ( ! eWrapperImpl.isConnected() )
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // print out time of the open market data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImpl, props);
        tlp.tws_con_green();

        tlp.ul_pricet_orange();

        // fetch contract details from IB
        logger.info( "Validate: " + underlying.symbol());
        contractDetails_underlying = eWrapperImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if ( contractDetails_underlying == null )
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        else
        {
            logger.info("Validated: " + contractDetails_underlying.longName());
        }

        // get price
        tlp.ul_price_subtitle("");

        double UL_Price = getAndPrintUnderlyingPrice(logger, eWrapperImpl, underlying, contractDetails_underlying);
        tlp.ul_price_subtitle(underlying.symbol() + ": " + UL_Price);
        tlp.ul_price_green();
        // no indicator/trading condition check for this trade
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();


        tlp.chain_orange();
        List<OptChain> optChains = eWrapperImpl
                .reqOptChainGeneric(contractDetails_underlying);
        Predicate<OptChain> tradingClassPredicate = optChain -> Objects.equals(optChain.tradingClass, contract_tradingClass);
        Predicate<OptChain> tradingExchangePredicate = optChain -> Objects.equals(optChain.exchange, contract_exchange);

        List<OptChain> groupedOptions = optChains.stream()
                .filter(tradingClassPredicate)
                .filter(tradingExchangePredicate)
                .toList();

        // Throws NoSuchElementException if no chain has both trading class XSP and exchange CBOE.
        OptChain contractOptions = groupedOptions.getFirst();

        String expiryDate = helpers.getDTEString(1);

        logger.fine("filter for expiry date: " + expiryDate);
        if (contractOptions.expirations.contains(expiryDate)) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(
                    lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

        Set<Double> allstrikes = contractOptions.strikes;
        // puts max 30 points under, calls max 30 points above the current UL PRICE
        double finalUL_Price = UL_Price;


        Predicate<Double> puts_filter_upper = d -> {
            // Puts are strictly below the underlying and strictly above UL - 30. For example, UL
            // 580.4 keeps 551 to 580 on whole strikes. A strike exactly at the price fits neither
            // puts nor calls.
            if (d < UL_Price + 0) {
                return true;
            }
            return false;
        };
        Predicate<Double> puts_filter_lower = d -> {
            if (d > finalUL_Price - 30) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_upper = d -> {
            if (d < finalUL_Price + 30 ) {
                return true;
            }
            return false;
        };
        Predicate<Double> calls_filter_lower = d -> {
            // Calls are strictly above the underlying and strictly below UL + 30.
            if (d > finalUL_Price - 0) {
                return true;
            }
            return false;
        };


        List<Double> expectedPuts;
        expectedPuts = allstrikes.stream()
                .filter(puts_filter_upper
                        .and(puts_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        List<Double> expectedCalls;
        expectedCalls = allstrikes.stream()
                .filter(calls_filter_upper
                        .and(calls_filter_lower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + expectedPuts.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        // Puts and calls are pruned separately, each with its own right (P or C), against the same
        // expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedPuts,expiryDate, underlying.symbol(),"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + expectedPuts.toString());



        logger.fine("call strikes: " + expectedCalls.toString());

        // --- remove open trades and pending orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapperImpl, expectedCalls,expiryDate, underlying.symbol(),"C");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("call after filter" + expectedCalls.toString());

        tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));


        logger.info("Search for Contracts matching the specified criteria.");

        // fetch option details
        OptionDetails sp = null;
        OptionDetails sc = null;
        int numOfAttempts = 0;

        while (true)
        {
            try
            {
                logger.info("");
                logger.info("Run Nr.: " + (numOfAttempts + 1));
                List<OptionDetails> putDetailsList = List.of();
                List<OptionDetails> callDetailsList = List.of();

                putDetailsList = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(expectedPuts, "P", expiryDate, logger, eWrapperImpl, isDebugActivated);
                callDetailsList = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(expectedCalls, "C", expiryDate, logger, eWrapperImpl, isDebugActivated);

                double delta_min = 0;
                double delta_max =0;
                double delta_value = 0;

                // search valid Short Put with nearest Delta
                delta_value = -0.15;
                delta_min = -0.12;
                // The filters below keep put deltas from -0.18 up to -0.12, and the nearest to
                // -0.15 wins. delta_min is the upper bound and delta_max is the lower bound.
                delta_max = -0.18;
                logger.info("puts");
                logger.info("min Delta: " + delta_min);
                logger.info("max Delta: " + delta_max);
                double finalDelta_min1 = delta_min;
                double finalDelta_max1 = delta_max;
                double finalDelta_value1 = delta_value;
                sp = putDetailsList.stream()
                        .filter(deltaPredicate -> deltaPredicate.getDelta() <= finalDelta_min1)
                        .filter(deltaPredicate -> deltaPredicate.getDelta() >= finalDelta_max1)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - finalDelta_value1)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));
                logger.info("SP: " + sp.toStringSimple());

                // search valid Short Call with nearest Delta
                delta_value = 0.05;
                delta_min = 0.08;
                // The call window runs from about 0.02 up to 0.08, with 0.05 as the target. As
                // with the puts, delta_min is the upper bound here.
                delta_max = 0.020000000000000004;

                logger.info("calls");
                logger.info("min Delta: " + delta_min);
                logger.info("max Delta: " + delta_max);

                double finalDelta_min = delta_min;
                double finalDelta_max = delta_max;
                double finalDelta_value = delta_value;
                sc = callDetailsList.stream()
                        .filter(deltaPredicate -> deltaPredicate.getDelta() <= finalDelta_min)
                        .filter(deltaPredicate -> deltaPredicate.getDelta() >= finalDelta_max)
                        .min(Comparator.comparingDouble(deltaSort -> Math.abs(deltaSort.getDelta() - finalDelta_value)))
                        .orElseThrow(() -> new NoSuchElementException(
                                lang_strings.getStringById("no_con_found_with_criteria") + " "+ "Short Call"));
                logger.info("SC: " + sc.toStringSimple());

                    // Reached only when both the put and the call were found in the same attempt.
                    // If either is missing, both are searched again.
                    break;

            } catch (NoSuchElementException ex) {
                numOfAttempts += 1;

                // Three attempts with 5 second pauses, so at most two waits before the last
                // NoSuchElementException is rethrown.
                if (numOfAttempts == 3) {
                    throw ex;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        logger.info("Contracts Selected.");

        // IB limits the request rate, so wait before requesting the contract details
        try {
            // A single one-second pause before two back-to-back detail requests.
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Both contracts are replaced with the IB versions before getOptionDetails, which reads
        // from sp and sc.
        sp.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());
        sc.getDetails().contract(eWrapperImpl.fetchContractDetailsSynchronously(sc.getDetails().contract()).getFirst().contract());

        logger.info("Details received.");

        // getting details from IB because some props are not filled in original
        OptionDetails optionDetails_SP = orderHelper.getOptionDetails(sp.getDetails(), eWrapperImpl);
        OptionDetails optionDetails_SC = orderHelper.getOptionDetails(sc.getDetails(), eWrapperImpl);

        logger.info("SP: " + optionDetails_SP.toStringSimple());
        logger.info("SC: " + optionDetails_SC.toStringSimple());
        tlp.chain_green();
        tlp.transmit_orange();

        int entry_Order_ID_short_call = -1;
        int entry_Order_ID_short_put = -1;
        OpenOrderDetails entry_OrderDetails_short_call = null;
        OpenOrderDetails entry_OrderDetails_short_put = null;

        // build and place order
        int contracts_multiplier_max_calc = contracts_multiplier_max;

        logger.info("Build and Place buy Order");


        // Both legs are placed without checking live_trading, so this method always sends real
        // orders when it is reached.
        entry_Order_ID_short_put = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max_calc, optionDetails_SP, 0.01, 0.04, 400.0);
        // The call leg is sent with twice the put quantity. For example, a contracts_multiplier of
        // 3 gives 3 short puts and 6 short calls.
        entry_Order_ID_short_call = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(logger, eWrapperImpl, account, props.getString("nickname_human"), contracts_multiplier_max_calc * 2, optionDetails_SC, 0.01, 0.04, 900.0);

        tlp.transmit_green();
        tlp.wait_for_fill_orange();
        logger.info("Wait for Fill.");

        entry_OrderDetails_short_put = orderHelper.waitForOrderToBeFilledOrCancel(entry_Order_ID_short_put, 5, eWrapperImpl, logger, lang_strings);
        entry_OrderDetails_short_call = orderHelper.waitForOrderToBeFilledOrCancel(entry_Order_ID_short_call, 5, eWrapperImpl, logger, lang_strings);

        frame.printLogAndUI("calls entry order: ");
        frame.printLogAndUI(entry_OrderDetails_short_call.toString());
        frame.printLogAndUI("puts entry order: ");
        frame.printLogAndUI(entry_OrderDetails_short_put.toString());



        tlp.wait_for_fill_green();
        tlp.attach_exit_orders_green();

        if (props.getBoolean("send_telegram_notification", false))
        {
            TelegramHelpers telegramHelpers = new TelegramHelpers();
            StringBuilder teleMessage = new StringBuilder();
            // Uses the name key here, while the 0DTE message uses nickname_human.
            teleMessage.append(lang_strings.getStringById("entry")+" "+props.getString("name"));
            teleMessage.append(System.lineSeparator());
            // Status, filled amount and average price are written unformatted for each leg, unlike
            // the 0DTE message.
            teleMessage.append("Calls: "+entry_OrderDetails_short_call.getStatus()+", " + entry_OrderDetails_short_call.getFilled() + ", " + entry_OrderDetails_short_call.getAvgFillPrice() + "$");
            teleMessage.append(System.lineSeparator());
            teleMessage.append("Puts: "+entry_OrderDetails_short_put.getStatus()+", " + entry_OrderDetails_short_put.getFilled() + ", " + entry_OrderDetails_short_put.getAvgFillPrice() + "$" );

            telegramHelpers.sendMessageToUserID(props.getString("telegram_chat_id"), teleMessage.toString(), logger);
        }
    }
}
