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
     * This field is never assigned here, but every error and status message goes through it. It
     * must be set before either execute method runs.
     */
    LanguageLoader lang_strings;

    /**
     * Sells one put and one call on the same expiry, each chosen by midprice, and then places and
     * waits on both entry orders. The traffic light panel is moved step by step so the UI shows
     * where a run stopped.
     */
    public void executeIC_SPY(final Logger logger, EWrapperImpl ibClient,
                              PropertiesConfiguration config, LogFrameRMEIC logFrame)
    {
        final ContractHelper contractHelper = new ContractHelper();
        final String symbol = "SPY";
        final String exchange = "SMART";
        final Contract contract = contractHelper.get_SPY_etf();

        TrafficLightPanel tlp = logFrame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();

        final String account_id = config.getString("account_id");
        final boolean debug = config.getBoolean("debug", false);
        final int contracts_multiplier = config.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        if ( !ibClient.isConnected() ) {
            // Reassigning the parameter only changes the client used inside this method; the
            // caller keeps its own reference.
            ibClient = reconnectTWSifNotConnected(logger, ibClient, config);
        }

        // This is checked again after the reconnect attempt so the run stops before any contract
        // request when TWS is still unreachable.
        if ( !ibClient.isConnected() ) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        /// market data type and TWS number check
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibClient, config);
        tlp.tws_con_green();

        // validate underlying
        tlp.ul_pricet_orange();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = ibClient.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found")); }
        logger.info("Validated: " + contractDetails.longName());

        // get and print underlying price
        tlp.ul_price_subtitle("");
        double underlyingPrice = this.getAndPrintUnderlyingPrice(logger, ibClient, contract, contractDetails);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        // indicator business here
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();

        // get chain here ...
        tlp.chain_orange();
        ArrayList<OptChain> optChains = ibClient.reqOptChainGeneric(contractDetails);
        Predicate<OptChain> tradingClassFilter = q -> Objects.equals(q.tradingClass, symbol);
        Predicate<OptChain> exchangeFilter = q -> Objects.equals(q.exchange, exchange);
        // If no chain has trading class SPY on SMART, getFirst throws NoSuchElementException. This
        // happens outside the retry loop, so it is never retried.
        OptChain target_chain = optChains.stream().filter(tradingClassFilter).filter(exchangeFilter).toList().getFirst();

        // do some filtering and print the expiration dates
        // filter for the expiration date we want
        String expDateToCheck = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expDateToCheck);

        // The expiry string must match an entry of the chain exactly, because Set.contains
        // compares whole strings. Otherwise the else branch marks the chain red and throws.
        if (target_chain.expirations.contains(expDateToCheck))  {
            logger.info(lang_strings.getStringById("con_found"));
            Set<Double> possibleStrikes = target_chain.strikes;
            List<Double> possibleStrikesPutsList;
            List<Double> possibleStrikesCallsList;

            // Puts keep only strikes strictly between underlyingPrice - 50 and underlyingPrice,
            // e.g. at 500.00 this is 450 < strike < 500. A strike exactly at the price is in
            // neither the put nor the call list.
            Predicate<Double> strikesAreBelowUnderlying = q -> q < (underlyingPrice + 0);
            Predicate<Double> strikesAreNotTooFarBelowMarket = q -> q > (underlyingPrice - 50);
            possibleStrikesPutsList = possibleStrikes.stream().filter(strikesAreBelowUnderlying).filter(strikesAreNotTooFarBelowMarket).sorted().collect(Collectors.toList());

            // this is for calls! making sure only upper half strikes are used
            Predicate<Double> strikesAreAboveUnderlying = q -> q < (underlyingPrice + 50);
            Predicate<Double> strikesAreNotTooFarAboveMarket = q -> q > (underlyingPrice - 0);
            possibleStrikesCallsList = possibleStrikes.stream().filter(strikesAreAboveUnderlying).filter(strikesAreNotTooFarAboveMarket).sorted().collect(Collectors.toList());

            logger.fine("put strikes: " + possibleStrikesPutsList.toString());
            logger.info("removing open positions and orders from the strikes.");
            // This runs before the quote loop, so strikes that already have an open position or
            // order are not quoted. The lists logged afterwards are the same objects passed in
            // here.
            h.removeOpenPositionAndOrderStrike(
                logger, ibClient, possibleStrikesPutsList,
                expDateToCheck, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + possibleStrikesPutsList.toString());

            logger.fine("call strikes: " + possibleStrikesCallsList.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(
                logger, ibClient, possibleStrikesCallsList,
                expDateToCheck, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + possibleStrikesCallsList.toString());

            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            // pick the put and the call whose midprice is closest to the target, retrying a few times
            logger.info("Search for Contracts matching the specified criteria.");
            OptionDetails short_put;
            OptionDetails short_call;
            int runNr = 0;
            int maxRuns = 12;

            // A failed run repeats both legs: if the put is found but no call matches, the next
            // run quotes the puts again. With 12 runs and a 5 second pause after each failure
            // except the last, the pauses add up to 55 seconds on top of the quote fetches.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runNr + 1));

                    List<OptionDetails> optionDetailsPuts = List.of();
                    List<OptionDetails> optionDetailsCalls = List.of();
                    optionDetailsPuts = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                        possibleStrikesPutsList,
                        "P", expDateToCheck, logger, ibClient, debug
                    );
                    optionDetailsCalls = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                        possibleStrikesCallsList,
                        "C", expDateToCheck, logger, ibClient, debug
                    );

                    // The premium window is 0.2 to 0.4 inclusive, and the pick is the quote
                    // closest to 0.3. For example, midprices 0.18, 0.25 and 0.38 leave 0.25
                    // (distance 0.05) and 0.38 (distance 0.08), so 0.25 wins.
                    final double TARGET_short_min = 0.3 - 0.1;
                    final double TARGET_short_max = 0.3 + 0.1;
                    final double TARGET_AVG = 0.3;
                    final String EXPLANATION = "Short Put";

                    short_put = optionDetailsPuts.stream()
                        .filter( q -> { return q.getMidprice() >= TARGET_short_min; })
                        .filter( q -> { return q.getMidprice() <= TARGET_short_max; })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - TARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION
                        ));

                    logger.info("SP: " + short_put.toStringSimple());

                    // now again for the call part
                    final String EXPLANATION_call = "Short Call";
                    short_call = optionDetailsCalls.stream()
                        .filter( q -> { return q.getMidprice() >= TARGET_short_min; })
                        .filter( q -> { return q.getMidprice() <= TARGET_short_max; })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - TARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION_call
                        ));

                    logger.info("SC: " + short_call.toStringSimple());
                    break;

                } catch (NoSuchElementException e) {
                    runNr += 1;
                    if (runNr == maxRuns) {
                        throw e;
                    }
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());

                    // there are still runs left, make a break for some seconds
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // replace the contracts with the fully resolved ones
            logger.info("Contracts Selected.");
            // The resolved contract is written back into the details held by short_put and
            // short_call. getOptionDetails below then starts from the resolved contract, not from
            // the one built during the search.
            List<ContractDetails> tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_put.getDetails().contract() );
            ContractDetails tmp_c_det = tmp_c_detailsList.getFirst();
            short_put.getDetails().contract(tmp_c_det.contract());
            tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_call.getDetails().contract() );
            tmp_c_det = tmp_c_detailsList.getFirst();
            short_call.getDetails().contract(tmp_c_det.contract());
            logger.info("Details received.");

            // get details for limit orders
            OptionDetails detailsShortPut = oh.getOptionDetails(short_put.getDetails(), ibClient);
            OptionDetails detailsShortCall = oh.getOptionDetails(short_call.getDetails(), ibClient);

            logger.info("SP: " + detailsShortPut.toStringSimple());
            logger.info("SC: " + detailsShortCall.toStringSimple());
            tlp.chain_green();

            tlp.transmit_orange();
            logger.info("Build and Place buy Order");

            final double calls_limit_price_entry = 150.00;
            final double puts_limit_price_entry  = 150.00;
            final boolean puts_ask_orderSide = true;
            final boolean calls_ask_orderSide = true;
            final int dte = 4;

            final double minimum_commission = 0.01;
            final boolean calculate_limit_price_based_on_price_improvement = false;

            // Both entry orders are sent before any fill wait, so the call order is already
            // working while the put order is being waited on.
            int short_put_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                puts_limit_price_entry,
                puts_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortPut,
                minimum_commission,
                false
            );
            int short_call_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                calls_limit_price_entry,
                calls_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortCall,
                minimum_commission,
                false
            );
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            final int seconds_to_wait = 5;
            // The waits run one after the other, put first and then call, each with a 5 second
            // wait, and the order details are printed in the opposite order.
            OpenOrderDetails puts_orderDetails = oh.waitForOrderToBeFilledOrCancel(short_put_orderID, seconds_to_wait, ibClient, logger, lang_strings);
            OpenOrderDetails calls_orderDetails = oh.waitForOrderToBeFilledOrCancel(short_call_orderID, seconds_to_wait, ibClient, logger, lang_strings);

            logFrame.printLogAndUI("calls entry order: ");
            logFrame.printLogAndUI(calls_orderDetails.toString());
            logFrame.printLogAndUI("puts entry order: ");
            logFrame.printLogAndUI(puts_orderDetails.toString());

            tlp.wait_for_fill_green();

            tlp.attach_exit_orders_green();
            // The notification is optional and off by default. Only then are the keys
            // telegram_chat_id and name read.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers th = new TelegramHelpers();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + config.getString("name"));
                message.append(System.lineSeparator());
                message.append("Calls: "
                    + calls_orderDetails.getStatus()
                    + ", "
                    + calls_orderDetails.getFilled()
                    + ", "
                    + calls_orderDetails.getAvgFillPrice()
                    + "$"
                );
                message.append(System.lineSeparator());
                message.append("Puts: "
                    + puts_orderDetails.getStatus()
                    + ", "
                    + puts_orderDetails.getFilled()
                    + ", "
                    + puts_orderDetails.getAvgFillPrice()
                    + "$"
                );
                th.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } // end if expiry date in list
        else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " +  expDateToCheck);
        }

    }

    /**
     * Sells a single option on the same expiry. The side comes from the EMA10/EMA40 signal, and no
     * trade is taken when the VIX check fails.
     */
    public void execute_EMA_SPY(final Logger logger, EWrapperImpl ibClient,
        PropertiesConfiguration config, LogFrameEMA logFrame) {

        final ContractHelper contractHelper = new ContractHelper();
        final String symbol = "SPY";
        final String exchange = "SMART";
        final Contract contract = contractHelper.get_SPY_etf();

        TrafficLightPanel tlp = logFrame.getTLPanel();
        tlp.all_gray();
        tlp.wait_green();
        tlp.rest_all_subtitles();

        final String account_id = config.getString("account_id");
        final boolean debug = config.getBoolean("debug", false);
        final int contracts_multiplier = config.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        if ( !ibClient.isConnected() ) {
            ibClient = reconnectTWSifNotConnected(logger, ibClient, config);
        }

        if ( !ibClient.isConnected() ) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        /// market data type and TWS number check
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibClient, config);
        tlp.tws_con_green();

        // validate underlying
        tlp.ul_pricet_orange();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = ibClient.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) { throw new RuntimeException(lang_strings.getStringById("ul_not_found")); }
        logger.info("Validated: " + contractDetails.longName());

        // get and print underlying price
        tlp.ul_price_subtitle("");
        double underlyingPrice = this.getAndPrintUnderlyingPrice(logger, ibClient, contract, contractDetails);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        // indicator business here
        TechnIndicators techInd = new TechnIndicators();
        // The VIX check comes before the signal and the chain request, and a failure aborts the
        // run by throwing.
        if (!techInd.vix_below_30(logger, ibClient)) {
            throw new RuntimeException("VIX above 30");
        }

        String put_call;
        double target_midprice;
        double entry_limit;
        try {
            // When EMA10 is above EMA40, the run sells a put aiming at 0.5 with entry limit
            // 140.00. Otherwise it sells a call aiming at 0.4 with entry limit 100.00. Because
            // put_call is always "P" or "C", exactly one of the strike lists below gets filled.
            if (techInd.check_ema10_above_ema40(logger, ibClient, contractDetails)) {
                put_call = "P";
                target_midprice = 0.5;
                entry_limit = 140.00;
            } else {
                put_call = "C";
                target_midprice = 0.4;
                entry_limit = 100.00;
            }
        } catch (Exception e) {
            logFrame.printLogAndUI("error during indicator");
            tlp.indicator_red();
            logger.info(e.getMessage());
            return;
        }

        logFrame.printLogAndUI("signal" + put_call);
        tlp.indicator_subtitle("signal");
        tlp.indicator_green();


        // get chain here ...
        tlp.chain_orange();
        ArrayList<OptChain> optChains = ibClient.reqOptChainGeneric(contractDetails);
        Predicate<OptChain> tradingClassFilter = q -> Objects.equals(q.tradingClass, symbol);
        Predicate<OptChain> exchangeFilter = q -> Objects.equals(q.exchange, exchange);
        OptChain target_chain = optChains.stream().filter(tradingClassFilter).filter(exchangeFilter).toList().getFirst();

        // do some filtering and print the expiration dates
        // filter for the expiration date we want
        String expDateToCheck = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expDateToCheck);

        if (target_chain.expirations.contains(expDateToCheck))  {
            logger.info(lang_strings.getStringById("con_found"));
            Set<Double> possibleStrikes = target_chain.strikes;
            // These start as empty lists so the side not chosen by the signal stays empty instead
            // of unassigned.
            List<Double> possibleStrikesPutsList = new ArrayList<>();
            List<Double> possibleStrikesCallsList = new ArrayList<>();

            if ( put_call.equals("P") ) {
                Predicate<Double> strikesAreBelowUnderlying = q -> q < (underlyingPrice + 0);
                Predicate<Double> strikesAreNotTooFarBelowMarket = q -> q > (underlyingPrice - 50);
                possibleStrikesPutsList = possibleStrikes.stream().filter(strikesAreBelowUnderlying).filter(strikesAreNotTooFarBelowMarket).sorted().collect(Collectors.toList());

                logger.fine("put strikes: " + possibleStrikesPutsList.toString());
                logger.info("removing open positions and orders from the strikes.");
                h.removeOpenPositionAndOrderStrike(
                    logger, ibClient, possibleStrikesPutsList,
                    expDateToCheck, contract.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + possibleStrikesPutsList.toString());
            }

            if ( put_call.equals("C") ) {
                // this is for calls! making sure only upper half strikes are used
                Predicate<Double> strikesAreAboveUnderlying = q -> q < (underlyingPrice + 50);
                Predicate<Double> strikesAreNotTooFarAboveMarket = q -> q > (underlyingPrice - 0);
                possibleStrikesCallsList = possibleStrikes.stream().filter(strikesAreAboveUnderlying).filter(strikesAreNotTooFarAboveMarket).sorted().collect(Collectors.toList());

                logger.fine("call strikes: " + possibleStrikesCallsList.toString());
                logger.info("removing open positions and orders from the strikes.");
                h.removeOpenPositionAndOrderStrike(
                    logger, ibClient, possibleStrikesCallsList,
                    expDateToCheck, contract.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("call after filter" + possibleStrikesCallsList.toString());
            }


            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            // pick the option whose midprice is closest to the target, retrying a few times
            logger.info("Search for Contracts matching the specified criteria.");
            OptionDetails short_option;
            int runNr = 0;
            int maxRuns = 5;

            // Here the limit is 5 runs with a 5 second pause after each failed one, which means up
            // to 20 seconds of pausing before the last NoSuchElementException is rethrown.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runNr + 1));

                    // If neither branch below runs, the empty list makes the search throw and
                    // counts as a failed run.
                    List<OptionDetails> optionDetailsCal = List.of();
                    if (put_call.equals("P")) {
                        optionDetailsCal = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                            possibleStrikesPutsList,
                            put_call, expDateToCheck, logger, ibClient, debug
                        );
                    }
                    if (put_call.equals("C")) {
                        optionDetailsCal = h.validateStrikesAndGetGreeksSPYOnlyAsk(
                            possibleStrikesCallsList,
                            put_call, expDateToCheck, logger, ibClient, debug
                        );
                    }

                    // The window is target_midprice ± 0.1, so it is 0.4 to 0.6 for puts and 0.3 to
                    // 0.5 for calls, with the closest midprice to the target winning.
                    final double TARGET_short_min = target_midprice - 0.1;
                    final double TARGET_short_max = target_midprice + 0.1;
                    final double TARGET_AVG = target_midprice;
                    final String EXPLANATION = "Short";

                    double finalTARGET_AVG = TARGET_AVG;
                    short_option = optionDetailsCal.stream()
                        .filter(q -> {
                            return q.getMidprice() >= TARGET_short_min;
                        })
                        .filter(q -> {
                            return q.getMidprice() <= TARGET_short_max;
                        })
                        .min(Comparator.comparingDouble(q -> Math.abs(q.getMidprice() - finalTARGET_AVG)))
                        .orElseThrow(() -> new NoSuchElementException(
                            lang_strings.getStringById("no_con_found_with_criteria") + " " + EXPLANATION
                        ));

                    logger.info("Short: " + short_option.toStringSimple());

                    break;

                } catch (NoSuchElementException e) {
                    runNr += 1;
                    if (runNr == maxRuns) {
                        throw e;
                    }
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());

                    // there are still runs left, make a break for some seconds
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            // replace the contract with the fully resolved one
            logger.info("Contracts Selected.");
            // Overwrites the contract on short_option's own details with the first contract TWS
            // returns for it, before the limit-order details are fetched.
            List<ContractDetails> tmp_c_detailsList = ibClient.fetchContractDetailsSynchronously( short_option.getDetails().contract() );
            ContractDetails tmp_c_det = tmp_c_detailsList.getFirst();
            short_option.getDetails().contract(tmp_c_det.contract());
            logger.info("Details received.");

            // get details for limit orders
            OptionDetails detailsShortPut = oh.getOptionDetails(short_option.getDetails(), ibClient);


            logFrame.printLogAndUI("Short: ");
            logFrame.printLogAndUI(detailsShortPut.toStringSimple());
            tlp.chain_green();

            tlp.transmit_orange();
            logger.info("Build and Place buy Order");

            // The order side flag is named for puts but is used for whichever side the signal
            // chose.
            final boolean puts_ask_orderSide = true;
            final int dte = 4;

            final double minimum_commission = 0.01;
            final boolean calculate_limit_price_based_on_price_improvement = false;

            int short_put_orderID = oh.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                ibClient,
                account_id,
                config.getString("nickname_human"),
                contracts_multiplier,
                entry_limit,
                puts_ask_orderSide,
                calculate_limit_price_based_on_price_improvement,
                dte,
                detailsShortPut,
                minimum_commission,
                false
            );
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            final int seconds_to_wait = 5;
            // There is only one leg here, so a single fill wait follows transmission.
            OpenOrderDetails entryOrderDetails = oh.waitForOrderToBeFilledOrCancel(short_put_orderID, seconds_to_wait, ibClient, logger, lang_strings);

            logFrame.printLogAndUI("entry order: ");
            logFrame.printLogAndUI(entryOrderDetails.toString());

            tlp.wait_for_fill_green();

            tlp.attach_exit_orders_green();

            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers th = new TelegramHelpers();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + config.getString("name"));
                message.append(System.lineSeparator());
                message.append("Short: "
                    + entryOrderDetails.getStatus()
                    + ", "
                    + entryOrderDetails.getFilled()
                    + ", "
                    + entryOrderDetails.getAvgFillPrice()
                    + "$"
                );
                th.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } // end if expiry date in list
        else {
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDateToCheck);
        }

    }

}
