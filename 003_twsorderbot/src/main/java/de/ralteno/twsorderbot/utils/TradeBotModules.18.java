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

/**
 * Strategy runners that connect to TWS, pick 0 DTE option strikes by mid price and place naked
 * short entry orders. They show progress on the traffic light panel as they go.
 */
public class TradeBotModules {

    /**
     * Source of the localized text used in exceptions, log lines and notifications.
     */
    LanguageLoader lang_strings;

    // ******** executeRMEIC strategy methods ********
    /**
     * construct and perform the RMEIC strategy on the next ES future:
     * sell one put and one call of the future options expiring today.
     * The indicator check is skipped.
     */
    public void executeRMEICFuture(Logger logger, EWrapperImpl eClientSocket, PropertiesConfiguration configuration, LogFrameRMEIC logFrame) {
        ContractHelper cH = new ContractHelper();
        ContractDetails cd = cH.validateAndGetNextFutureContract(logger,"ES",eClientSocket);
        // Compared as a string with OptChain.multiplier through Objects.equals, so it must match
        // that field's text exactly.
        String multiplier = "50";
        Contract contract = cd.contract();
        // set the initial color of the stoplights
        TrafficLightPanel stopLightPanel = logFrame.getTLPanel();
        stopLightPanel.all_gray();
        stopLightPanel.wait_green();
        String account_id = configuration.getString("account_id");
        // debug?
        boolean debug = configuration.getBoolean("debug",false);
        // set some variables for the order size
        int contracts_mutiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoPlacedFormat = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h = new Helpers();
        OrderHelper oH = new OrderHelper();

        // *** start connecting to TWS ***
        if(!eClientSocket.isConnected()){
            // reconnect
            eClientSocket = reconnectTWSifNotConnected(logger, eClientSocket, configuration);
        }
        // Stops the strategy if the reconnect attempt did not result in a connection.
        if(!eClientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // Runs before any contract or market data request, and the TWS light turns green only
        // after it returns.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eClientSocket, configuration);
        stopLightPanel.tws_con_green();

        double underlyingPrice;
        stopLightPanel.ul_pricet_orange();

        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> contractDetailsList = eClientSocket.fetchContractDetailsSynchronously(contract);
        // getFirst throws NoSuchElementException on an empty result before the null check is
        // reached. The check only covers a null first element.
        ContractDetails contractDetails = contractDetailsList.getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else {
            logger.info("Validated: " + contractDetails.longName());
        }


        // reset the subtitle, set it to green and keep dis info till trades are placed
        stopLightPanel.ul_price_subtitle("");
        // This price is the centre of the strike windows below. It is also shown in the subtitle
        // until trades are placed.
        underlyingPrice = getAndPrintUnderlyingPrice(logger, eClientSocket, contract, contractDetails);

        // now set the ul price traffic light
        stopLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        stopLightPanel.ul_price_green();

        // the indicator is ignored for this strategy
        logger.info("indicator ignored");
        stopLightPanel.indicator_subtitle("ignored");
        stopLightPanel.indicator_green();

        // get the option chain
        stopLightPanel.chain_orange();
        // in case of an Futures Contract we need to use a different function
        ArrayList<OptChain> optChains = eClientSocket.reqOptChainGenericFUT(contractDetails);


        // expiry date of today (0 DTE)
        String expiry = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expiry);
        // getDTEString(0) must produce the same text format as the chain's expirations, or no
        // chain matches.
        Predicate<OptChain> expiryFilter = (t) -> t.expirations.contains(expiry);
        // filter the optchains by multiplier
        Predicate<OptChain> multiplierFilter = (t) -> Objects.equals(t.multiplier, multiplier);

        List<OptChain> resultOptChains;
        // Both filters must hold, and only the first matching chain is used afterwards. If none
        // match, the chain light turns red and the subtitle names the expiry before the exception,
        // so the panel shows why the run stopped.
        if((resultOptChains = optChains.stream().filter(expiryFilter).filter(multiplierFilter).toList()).isEmpty()){
            stopLightPanel.chain_red();
            stopLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));
        OptChain usedChain = resultOptChains.getFirst();
        logger.info(usedChain.toString());
        Set<Double> strikes = usedChain.strikes;
        // filter strikes by the underlying price in a way that the underlyingPrice +/- 800 points and don't include
        // ATM
        double price = underlyingPrice;
        // Both bounds are strict, so a strike equal to the underlying price is left out of both
        // lists. With a price of 5000.25, puts come from (4200.25, 5000.25) and calls from
        // (5000.25, 5800.25).
        Predicate<Double> firstFilterPredicate = d -> d < price+0;
        firstFilterPredicate = firstFilterPredicate.and(d -> d > price - 800);
        // Keep this a modifiable list from Collectors.toList() rather than Stream.toList(). The
        // result of removeOpenPositionAndOrderStrikeFOP below is not assigned, so any removal of
        // strikes happens on this list itself.
        List<Double> putstrikes = strikes.stream().filter(firstFilterPredicate).sorted().collect(Collectors.toList());

        Predicate<Double> firstFilterPredicate2 = d -> d < price+800;
        firstFilterPredicate2 = firstFilterPredicate2.and(d -> d > price - 0);
        List<Double> callstrikes = strikes.stream().filter(firstFilterPredicate2).sorted().collect(Collectors.toList());

        // remove all open positions and orders from the strikes
        h.removeOpenPositionAndOrderStrikeFOP(logger, eClientSocket,putstrikes, expiry, contract.symbol(), "P");
        h.removeOpenPositionAndOrderStrikeFOP(logger, eClientSocket,callstrikes, expiry, contract.symbol(), "C");
        stopLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        logger.info("Search for Contracts matching the specified criteria.");

        // loop at max 3 times to get an valid short, at the end, raise an error
        int run_count = 0;
        // Only a NoSuchElementException from the strike selection is retried, with fresh option
        // data on each run. Contract lookup, order placement and fill waiting come after the try
        // block, so errors there propagate at once. The loop always ends in the break after one
        // placement, or in an exception.
        while (true) {
            OptionDetails sp, sc;
            try {
                logger.info("");
                logger.info("Run Nr.: " + (run_count+1));

                List<OptionDetails> puts = List.of();
                List<OptionDetails> calls = List.of();
                // validate the strikes and fetch the option data
                puts = h.validateStrikesAndGetGreeksGenericFutureOptionsFast(contractDetails,putstrikes, "P", expiry, logger, eClientSocket, debug);
                calls = h.validateStrikesAndGetGreeksGenericFutureOptionsFast(contractDetails,callstrikes, "C", expiry, logger, eClientSocket, debug);

                // mid price targets for the short put and the short call
                double income_target;

                // Put mids must lie in [4, 6] and call mids in [2, 4]; the one nearest its target
                // wins. For example, bid 4.8 and ask 5.4 give a mid of 5.1, which is 0.1 from the
                // put target.
                income_target = 5;
                double finalIncome_target = income_target;
                double finalIncome_target_call = 3;

                // select the option whose mid price is closest to the target
                sp = puts.stream()
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 >= finalIncome_target - 1)
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 <= finalIncome_target + 1)
                        .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice())/2 - finalIncome_target)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sp.toStringSimple());
                sc = calls.stream()
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 >= finalIncome_target_call - 1)
                        .filter(t -> (t.getBidprice() + t.getAskprice())/2 <= finalIncome_target_call + 1)
                        .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice())/2 - finalIncome_target_call)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sc.toStringSimple());


            } catch (NoSuchElementException e) {
                // The third consecutive failure rethrows the last exception. That gives at most
                // three runs with two 5 second pauses between them.
                if(++run_count == 3){
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());
                // Sleep for 5 Sec and repeat
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            logger.info("Contracts Selected.");
            // we now have to construct the OptionContracts, this needs an additional request to the TWS

            // small pause
            try {
                // Short pause before the extra contract detail requests to TWS.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            // get the returned contract and assign it to the sc and sp OptionDetails
            List<ContractDetails> spCl = eClientSocket.fetchContractDetailsSynchronously(sp.getDetails().contract());
            // Replaces the locally built contract with the one TWS returns, so the details
            // requested next refer to the validated contract. An empty reply makes getFirst throw,
            // and that is not retried.
            sp.getDetails().contract(spCl.getFirst().contract());

            List<ContractDetails> scCl = eClientSocket.fetchContractDetailsSynchronously(sc.getDetails().contract());
            sc.getDetails().contract(scCl.getFirst().contract());

            logger.info("Details received.");

            OptionDetails it1;
            it1 = oH.getOptionDetails(sp.getDetails(), eClientSocket);
            OptionDetails it2 = oH.getOptionDetails(sc.getDetails(), eClientSocket);

            logger.info("Short Put:");
            logger.info(it1.toStringSimple());

            logger.info("Short Call:");
            logger.info(it2.toStringSimple());

            stopLightPanel.chain_green();
            stopLightPanel.transmit_orange();

            int order_Id_entry_Put, order_Id_entry_Call;
            logger.info("Build and Place buy Order");


            // Order sizes are fixed ratios of the configured multiplier: two times for puts and
            // three times for calls. A multiplier of 1 sells 2 puts and 3 calls.
            order_Id_entry_Put = oH.entry_order_complete_leg_naked_short_with_sl_future_options(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier*2, it1, 120);
            order_Id_entry_Call = oH.entry_order_complete_leg_naked_short_with_sl_future_options(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier*3, it2, 120);
            stopLightPanel.transmit_green();

            OpenOrderDetails fillData_short_call, fillData_short_put;
            // now wait to get the orders filled or cancelled
            stopLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            // The put fill is awaited first, then the call fill; the two waits run one after
            // another, not concurrently.
            fillData_short_put = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Put, 5, eClientSocket, logger, lang_strings);
            fillData_short_call = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Call, 5, eClientSocket, logger, lang_strings);

            logger.info("calls entry order: ");
            logger.info(fillData_short_call.toString());

            logger.info("puts entry order: ");
            logger.info(fillData_short_put.toString());

            // update Traffic Light
            stopLightPanel.wait_for_fill_green();
            stopLightPanel.attach_exit_orders_green();

            // also add a telegram notification
            if (configuration.getBoolean("send_telegram_notification",false)){
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder messageBody = new StringBuilder();
                messageBody.append(lang_strings.getStringById("entry")+" " + configuration.getString("name") + " Trade");
                messageBody.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBody.toString(),logger);
            }

            break;
        }
    }

    /**
     * construct and perform the RMEIC strategy on XSP or SPX index options expiring today.
     * Sell Puts if the EMA5 of the underlying is above its EMA40, otherwise sell Calls.
     */
    public void executeRMEICbyTrendOneSide(Logger logger, EWrapperImpl eClientSocket, PropertiesConfiguration configuration, LogFrameRMEIC logFrame) {
        ContractHelper cH = new ContractHelper();
        // Only "XSP" and "SPX" set the trading class, exchange, width and targets. Any other value
        // leaves tradingClass empty, so no chain matches and getFirst at the chain lookup throws
        // NoSuchElementException outside any retry.
        String tradingClass = "", exchange = "";
        Contract contract = cH.get_XSP_index();
        int one_side_width = 0;
        double max_income_one_contract = 0, min_income_one_contract = 0, income_target=0, income_target_XSP = 0, ts_sl_trigger = 0;

        String underlying_symbol = configuration.getString("underlying");
        if(underlying_symbol.equals("XSP")){
            tradingClass = "XSP";exchange = "CBOE";contract = cH.get_XSP_index();one_side_width = 80;
            max_income_one_contract = 0.06;min_income_one_contract = 0.01; income_target = 0.3; income_target_XSP = 0.5; ts_sl_trigger = 0.1;
        }
        if(underlying_symbol.equals("SPX")){
            tradingClass = "SPXW";exchange = "CBOE";contract = cH.get_SPX_index();one_side_width = 500;
            max_income_one_contract = 0.6;min_income_one_contract = 0.1; income_target = 3; income_target_XSP = 5; ts_sl_trigger = 1;
        }
        // set the initial color of the stoplights
        TrafficLightPanel stopLightPanel = logFrame.getTLPanel();
        stopLightPanel.all_gray();
        stopLightPanel.wait_green();
        String account_id = configuration.getString("account_id");
        // debug?
        boolean debug = configuration.getBoolean("debug",false);
        // set some variables for the order size
        int contracts_mutiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat twoPlacedFormat = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h = new Helpers();
        OrderHelper oH = new OrderHelper();

        // *** start connecting to TWS ***
        if(!eClientSocket.isConnected()){
            // reconnect
            eClientSocket = reconnectTWSifNotConnected(logger, eClientSocket, configuration);
        }
        if(!eClientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eClientSocket, configuration);
        stopLightPanel.tws_con_green();

        double underlyingPrice;
        stopLightPanel.ul_pricet_orange();

        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> contractDetailsList = eClientSocket.fetchContractDetailsSynchronously(contract);
        ContractDetails contractDetails = contractDetailsList.getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else {
            logger.info("Validated: " + contractDetails.longName());
        }


        // reset the subtitle, set it to green and keep dis info till trades are placed
        stopLightPanel.ul_price_subtitle("");
        underlyingPrice = getAndPrintUnderlyingPrice(logger, eClientSocket, contract, contractDetails);

        // now set the ul price traffic light
        stopLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        stopLightPanel.ul_price_green();

        // implement a retry logic for the indicator check
        boolean use_bullish_rmeic;
        TechnIndicators ta = new TechnIndicators();
        int indicator_count = 0;
        // The indicator fetch is retried for any exception, up to three attempts with 5 seconds
        // between them. The third failure is rethrown.
        while(true) {
            try {
                use_bullish_rmeic = ta.ema5_above_ema40(logger, eClientSocket, contractDetails);
                break;
            } catch (Exception e) {
                if(++indicator_count == 3){
                    throw e;
                }
                logger.warning("error fetching data from the tws, retry in 5 sec");
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }


        // bullish trend: sell puts, otherwise sell calls
        String optionType;
        // A true result, EMA5 above EMA40, sells puts; anything else sells calls. Only the chosen
        // side is filtered, fetched, selected and ordered below.
        if (use_bullish_rmeic) {
            optionType = "P";
        } else {
            optionType = "C";
        }
        stopLightPanel.indicator_green();

        // get the option chain
        stopLightPanel.chain_orange();
        ArrayList<OptChain> optChains = eClientSocket.reqOptChainGeneric(contractDetails);


        // Copies into effectively final locals so the lambdas below can capture them.
        String finalTradingClass = tradingClass;
        String finalExchange = exchange;
        Predicate<OptChain> firstFilterPredicate = (t) -> Objects.equals(t.tradingClass, finalTradingClass);
        firstFilterPredicate = firstFilterPredicate.and((t) -> Objects.equals(t.exchange, finalExchange));
        List<OptChain> resultOptChains = optChains.stream().filter(firstFilterPredicate).toList();
        // This takes the first chain matching the trading class and exchange. The expiry is
        // checked on that chain only, not on any later match.
        OptChain usedChain = resultOptChains.getFirst();
        // expiry date of today (0 DTE)
        String expiry = h.getDTEString(0);
        logger.fine("filter for expiry date: " + expiry);
        if(!usedChain.expirations.contains(expiry)){
            stopLightPanel.chain_red();
            stopLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));
        Set<Double> strikes = usedChain.strikes;
        // filter strikes by the underlying price in a way that the underlyingPrice +/- one_side_width points and don't include
        // ATM
        double price = underlyingPrice;
        int finalOne_side_width = one_side_width;
        // The same strict bounds as in the future strategy, with one_side_width as the span. For
        // SPX at 5000 with width 500, puts come from (4500, 5000) and calls from (5000, 5500); for
        // XSP at 500 with width 80, puts come from (420, 500).
        Predicate<Double> firstFilterPredicate1 = d -> d < price+0;
        firstFilterPredicate1 = firstFilterPredicate1.and(d -> d > price - finalOne_side_width);
        List<Double> putstrikes = strikes.stream().filter(firstFilterPredicate1).sorted().collect(Collectors.toList());

        Predicate<Double> firstFilterPredicate2 = d -> d < price+finalOne_side_width;
        firstFilterPredicate2 = firstFilterPredicate2.and(d -> d > price - 0);
        List<Double> callstrikes = strikes.stream().filter(firstFilterPredicate2).sorted().collect(Collectors.toList());
        // Only the list for the traded side has open positions and orders removed; the other list
        // is not used again.
        if(optionType.equals("P")) {
            logger.fine("put strikes: " + putstrikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(logger, eClientSocket, putstrikes, expiry, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + putstrikes.toString());
        }
        if(optionType.equals("C")) {
            logger.fine("call strikes: " + callstrikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            h.removeOpenPositionAndOrderStrike(logger, eClientSocket, callstrikes, expiry, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + callstrikes.toString());
        }
        stopLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        logger.info("Search for Contracts matching the specified criteria.");

        // loop at max 3 times to get an valid short, at the end, raise an error
        int run_count = 0;
        // Declared outside the loop and started as null because only the side matching optionType
        // is ever assigned. The branches below read only that side.
        OptionDetails sp = null, sc = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (run_count+1));

                List<OptionDetails> puts = List.of();
                List<OptionDetails> calls = List.of();
                // call the option filter helper functions depending on the underlying
                if(underlying_symbol.equals("XSP")) {
                    if(optionType.equals("P")) {
                        puts = h.validateStrikesAndGetGreeksXSPFastAskOnly(putstrikes, "P", expiry, logger, eClientSocket, debug);
                    }
                    if(optionType.equals("C")) {
                        calls = h.validateStrikesAndGetGreeksXSPFastAskOnly(callstrikes, "C", expiry, logger, eClientSocket, debug);
                    }
                }
                if(underlying_symbol.equals("SPX")) {
                    if(optionType.equals("P")) {
                        puts = h.validateStrikesAndGetGreeksSPXWFast(putstrikes, "P", expiry, logger, eClientSocket, debug);
                    }
                    if(optionType.equals("C")) {
                        calls = h.validateStrikesAndGetGreeksSPXWFast(callstrikes, "C", expiry, logger, eClientSocket, debug);
                    }
                }

                // select the option whose mid price is closest to the target
                double finalIncome_target = income_target;
                double finalIncome_target_XSP = income_target_XSP;
                double finalTs_sl_trigger = ts_sl_trigger;
                if(optionType.equals("P")) {
                    // Puts are matched against income_target_XSP and calls against income_target,
                    // for either underlying. ts_sl_trigger is the half-width of the accepted
                    // mid-price window. For SPX, a put mid must lie in [4, 6] and a call mid in
                    // [2, 4]; for XSP, in [0.4, 0.6] and [0.2, 0.4].
                    sp = puts.stream()
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 >= finalIncome_target_XSP - finalTs_sl_trigger)
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 <= finalIncome_target_XSP + finalTs_sl_trigger)
                            .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice()) / 2 - finalIncome_target_XSP)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + sp.toStringSimple());
                }
                if(optionType.equals("C")) {
                    sc = calls.stream()
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 >= finalIncome_target - finalTs_sl_trigger)
                            .filter(t -> (t.getBidprice() + t.getAskprice()) / 2 <= finalIncome_target + finalTs_sl_trigger)
                            .min(Comparator.comparingDouble(op -> Math.abs((op.getBidprice() + op.getAskprice()) / 2 - finalIncome_target)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + sc.toStringSimple());
                }
            } catch (NoSuchElementException e) {
                if(++run_count == 3){
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());
                // Sleep for 5 Sec and repeat
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }

            logger.info("Contracts Selected.");
            // we now have to construct the OptionContracts, this needs an additional request to the TWS

            // small pause
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            // get the returned contract and assign it to the sc and sp OptionDetails
            List<ContractDetails> spCl;
            List<ContractDetails> scCl;
            OptionDetails it1, it2;
            if(optionType.equals("P")) {
                spCl = eClientSocket.fetchContractDetailsSynchronously(sp.getDetails().contract());
                sp.getDetails().contract(spCl.getFirst().contract());

                it1 = oH.getOptionDetails(sp.getDetails(), eClientSocket);
                logger.info("Details received.");

                logger.info("Short Put:");
                logger.info(it1.toStringSimple());

                stopLightPanel.chain_green();
                stopLightPanel.transmit_orange();

                int order_Id_entry_Put;
                logger.info("Build and Place buy Order");
                // Sizes follow the future strategy, two times the multiplier for puts and three
                // times for calls. The min and max income per contract and 150 are passed
                // unchanged.
                order_Id_entry_Put = oH.entry_order_complete_leg_naked_short_with_sl_generic(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier * 2, it1, min_income_one_contract, max_income_one_contract, 150);

                OpenOrderDetails fillData_short_put;
                // now wait to get the orders filled or cancelled
                logger.info("Wait for Fill.");
                fillData_short_put = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Put, 5, eClientSocket, logger, lang_strings);

                logger.info("puts entry order: ");
                logger.info(fillData_short_put.toString());

            }
            if(optionType.equals("C")) {
                scCl = eClientSocket.fetchContractDetailsSynchronously(sc.getDetails().contract());
                sc.getDetails().contract(scCl.getFirst().contract());

                logger.info("Details received.");

                it2 = oH.getOptionDetails(sc.getDetails(), eClientSocket);

                logger.info("Short Call:");
                logger.info(it2.toStringSimple());

                stopLightPanel.chain_green();
                stopLightPanel.transmit_orange();

                int order_Id_entry_Call;
                logger.info("Build and Place buy Order");
                order_Id_entry_Call = oH.entry_order_complete_leg_naked_short_with_sl_generic(logger, eClientSocket, account_id, configuration.getString("nickname_human"), contracts_mutiplier * 3, it2, min_income_one_contract, max_income_one_contract, 150);

                OpenOrderDetails fillData_short_call;
                // now wait to get the orders filled or cancelled
                logger.info("Wait for Fill.");
                fillData_short_call = oH.waitForOrderToBeFilledOrCancel(order_Id_entry_Call, 5, eClientSocket, logger, lang_strings);

                logger.info("calls entry order: ");
                logger.info(fillData_short_call.toString());
            }
            // update Traffic Light
            stopLightPanel.transmit_green();
            stopLightPanel.wait_for_fill_green();
            stopLightPanel.attach_exit_orders_green();

            // also add a telegram notification
            if (configuration.getBoolean("send_telegram_notification",false)){
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder messageBody = new StringBuilder();
                // The message carries the traded side, P or C.
                messageBody.append(lang_strings.getStringById("entry")+" " + configuration.getString("name") + " Trade, Type: " + optionType);
                messageBody.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(configuration.getString("telegram_chat_id"), messageBody.toString(),logger);
            }

            break;
        }
    }
}
