package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TradeConfig;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ErrorHandler;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Entry routines that run one trading session against a TWS client. Each checks the connection,
 * checks indicators and picks option strikes. execute_CTT then places entries and exits, updating
 * the status panel at each step.
 */
public class TradeBotModules {


    LanguageStrings lang_strings;
    /**
     * Only the underlyings "SPX" and "XSP" set the index contract, strike ranges, discount and
     * tolerance. Any other value keeps the defaults set below.
     */
    public void execute_CTT(Logger logger, EWrapperImpl client, Preferences prefs, ErrorHandler errHandler, TradeConfig tc) {
        double longCall = 0;
        double shortPut = tc.getDeltaPut();
        double shortCall = tc.getDeltaCall();
        // The tolerance stays 0 unless the underlying sets one below.
        double nearATM_Tolerance = 0.00;
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass = "";
        String exchange = "";
        int nonIndicatorRetry = 1;
        Contract indexContract = null;
        int maxPutDistance = 0;
        int maxCallDistance = 0;
        double orderDiscount = 0;
        // The multiplier preference defaults to 0, so without it no contracts are ordered.
        // Quantity 2 with multiplier 3 gives 6.
        int number_of_contracts = (tc.getQuantity()) * prefs.getInt("contracts_multiplier",0);


        if(tc.getUnderlying().equals("SPX")){
            tradingClass = "SPXW";
            exchange = "CBOE";
            indexContract = contractHelper.get_SPX_index();
            maxPutDistance = 100;
            maxCallDistance = 100;
            orderDiscount = 0.05;
            nearATM_Tolerance = 0.05;
        }

        if(tc.getUnderlying().equals("XSP")){
            tradingClass = "XSP";
            exchange = "CBOE";
            indexContract = contractHelper.get_XSP_index();
            maxPutDistance = 15;
            maxCallDistance = 10;
            orderDiscount = 0.02;
            nearATM_Tolerance = 0.1;
        }

        String human_account_name = prefs.get("nickname_human","");

        errHandler.printLogAndUI(tc.getName() + " in Ausführung.");
        logger.info(tc.toString());


        // The panel is reset at the start so states from an earlier run do not carry over.
        OrderStatusPanel status_panel = errHandler.getStatusPanel();
        status_panel.resetAll();
        status_panel.clearAllTexts();
        status_panel.setEntryOk();


        String accountId = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);  // global debug flag


        // User needs "." and not "," for decimal separator
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat dfpr = new DecimalFormat("#0.00", symbols);

        Helpers help = new Helpers();
        OrderHelper order = new OrderHelper();

        boolean connected = client.isConnected();
        if(!connected) {
            client = reconnectTWSifNotConnected(logger, client, prefs);
        }
        // The reconnect may return another client instance, so the connection is checked again on
        // the returned one. If it is still disconnected, the run aborts.
        connected = client.isConnected();
        if(!connected) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        ContractDetails index_details = help.validateContractWithRetry(client,  logger, indexContract);

        // Retry starts at 1 and the exception is rethrown when it reaches 3. So the indicator
        // block runs at most twice, with a 20 second pause after each failure, including the last
        // one.
        int retry = nonIndicatorRetry;
        int maxRetry = 3;
        double pr;


        logger.info("check indicator");

        while (true) {
            try {
                status_panel.setPriceWarning();
                pr = getAndPrintUnderlyingPrice(logger,client, indexContract, index_details);
                status_panel.setPriceText(indexContract.symbol() + ": " + dfpr.format(pr));
                status_panel.setPriceOk();
                status_panel.setIndicatorWarning();


                TechnIndicators technIndicators = new TechnIndicators();

                boolean vix_ok = technIndicators.vix_below_value(logger, client, tc.getMaxVix());

                boolean sma_ok = true;

                // An SMA condition of 0 disables the SMA check.
                if (tc.getSmaCondition() != 0){
                    sma_ok = technIndicators.above_SMA(logger, client, index_details, tc.getSmaCondition());
                }

                // The force_signal preference overrides a negative indicator.
                if ((vix_ok && sma_ok) || prefs.getBoolean("force_signal",false)) {
                    status_panel.setIndicatorOk();
                    logger.info("overall indicator positive");
                    break; // success → leave loop
                } else {
                    logger.info("overall indicator negative");
                    status_panel.setIndicatorError();
                    errHandler.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    // A negative indicator ends the run normally, before any option search or
                    // order.
                    return;
                }

            }  catch (Exception ex) {
                errHandler.printLogAndUI("Fehler während der Indikator Berechnung " + retry);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the run instead of retrying.
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                retry++;
                if (retry == maxRetry) {
                    throw ex;
                }
            }
        }

        status_panel.setSearchWarning();

        OptionChainDetails d = client.reqOptChainGenericFilteredByClassAndExchange(index_details,tradingClass,exchange);

        String expiration = help.getDTEString(0);
        logger.fine("filter for expiry date: " + expiration);

        // The run goes on only if the chain lists the expiration for offset 0. Otherwise the
        // search is marked failed and a RuntimeException is thrown.
        if (d.expirations.contains(expiration)){
            logger.info(lang_strings.lookup("con_found"));
            double underlyingPrice = pr;
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            Set<Double> allStrikes = d.strikes;

            // filter only whole number strikes
            List<Double> wholeStrikes = allStrikes.stream().toList().stream()
                    .filter(x -> x % 1 == 0)
                    .collect(Collectors.toList());
            // This clears and refills d.strikes itself, so the chain object keeps only whole
            // strikes from here on. The later check_margin_and_buy_longs calls receive this
            // filtered set. For example, 4950.0 stays and 4952.5 is dropped.
            allStrikes.clear();
            allStrikes.addAll(wholeStrikes);

            // the put distance bounds both the put and the call strike range
            final int strikeDistance = maxPutDistance;

            // With longCall at 0, the put window is the open interval (price - distance, price)
            // and the call window below is (price, price + distance). For SPX at 5000.0 that gives
            // whole puts 4901 to 4999 and calls 5001 to 5099. A strike equal to the price lands in
            // neither list.
            Predicate<Double> belowUpper = x -> (x < underlyingPrice + longCall);
            Predicate<Double> aboveLower = x -> (x > underlyingPrice - strikeDistance);

            putStrikes = allStrikes.stream()
                    .filter(belowUpper.and(aboveLower))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: "+ putStrikes.toString());

            Predicate<Double> belowUpper2 = x -> (x < underlyingPrice + strikeDistance);
            Predicate<Double> aboveLower2 = x -> (x > underlyingPrice - longCall);

            callStrikes = allStrikes.stream()
                    .filter(belowUpper2.and(aboveLower2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("call strikes: "+ callStrikes.toString());

            // Only NoSuchElementException is retried here; other exceptions leave the method at
            // once. There are ten attempts at most, with 10 seconds between them. The tenth
            // failure rethrows without a pause.
            int error_retry = 0;
            int max_error_retry = 10;
            OptionQuote shortPutOption;
            OptionQuote shortCallOption;
            while(true){
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (error_retry+1));
                    double tolerance = nearATM_Tolerance;
                    // Only quotes whose absolute delta lies within the tolerance of the target are
                    // kept, and then the closest one wins. With a target of 0.30 and the SPX
                    // tolerance of 0.05, deltas from 0.25 to 0.35 qualify.
                    OptionQuote test_put = help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, tc.getUnderlying(), logger, client, debug)
                            .stream()
                            .filter(sp -> sp.getAbsDelta() >= shortPut - tolerance)
                            .filter(sp -> sp.getAbsDelta() <= shortPut + tolerance)
                            .min(Comparator.comparingDouble(sp -> Math.abs(sp.getAbsDelta() - shortPut)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                    about:
                    {
                        // The selected quote's details are replaced with freshly validated details
                        // before its contract is used for orders.
                        test_put.details = help.validateContractWithRetry(client,logger,test_put.details.contract());
                        logger.info("SP: "+test_put.getShortDescription());
                    }
                    // Both legs are searched again on every run, so a failed call search also
                    // discards the put found in that run.
                    shortPutOption = test_put;

                    OptionQuote test_call = help.validateStrikesAndGetBidAskAndDelta(callStrikes, "C", expiration, tc.getUnderlying(), logger, client, debug)
                            .stream()
                            .filter(sc -> sc.getAbsDelta() >= shortCall - tolerance)
                            .filter(sc -> sc.getAbsDelta() <= shortCall + tolerance)
                            .min(Comparator.comparingDouble(sc -> Math.abs(sc.getAbsDelta() - shortCall)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));

                    about:
                    {
                        test_call.details = help.validateContractWithRetry(client,logger,test_call.details.contract());
                        logger.info("SC: "+test_call.getShortDescription());
                    }
                    shortCallOption = test_call;

                    break; // success → leave loop
                } catch (NoSuchElementException ex) {
                    error_retry++;
                    if (error_retry == max_error_retry) {
                        throw ex;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(ex.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            status_panel.setOrderWarning();
            status_panel.setSearchOk();

            logger.info("SP: " + shortPutOption.getShortDescription());

            // There are two rounds, each with a freshly fetched account summary, so the second
            // round works from balances read after the first. The 1 second pause follows only the
            // first round.
            int buy_longs_retry = 2;
            for(int i = 0; i< buy_longs_retry; i++){
                ArrayList<Object> acc = help.getAccSummeryWithRetry(client,logger);
                double NLV = help.getNLVFromAS(logger, prefs.get("account_id", ""), acc);
                double MAINT_MARGIN = help.getMaintMarginFromAS(logger, prefs.get("account_id", ""), acc);

                check_margin_and_buy_longs(logger, client, prefs.get("account_id", ""), number_of_contracts, maxCallDistance, expiration, allStrikes, NLV,MAINT_MARGIN,shortPutOption, human_account_name);
                check_margin_and_buy_longs(logger, client, prefs.get("account_id", ""), number_of_contracts, maxCallDistance, expiration, allStrikes, NLV,MAINT_MARGIN,shortCallOption, human_account_name);
                // pause only after the first round
                if (i == 0) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                logger.info("round " + (i + 1) + " buy longs finished");
            }



            ArrayList<Object> acc = help.getAccSummeryWithRetry(client,logger);
            double NLV = help.getNLVFromAS(logger, prefs.get("account_id", ""), acc);
            double MAINT_MARGIN = help.getMaintMarginFromAS(logger, prefs.get("account_id", ""), acc);

            logger.info("Build and Place buy Order");

            // Any order already working on the same contract is cancelled before the new entry is
            // sent.
            order.cancelOrderForContract(logger,client,shortPutOption);
            int sp_order_id = order.entry_CTT(logger, client,accountId, human_account_name, number_of_contracts,shortPutOption, orderDiscount);

            order.cancelOrderForContract(logger,client,shortCallOption);
            int sc_order_id = order.entry_CTT(logger, client,accountId, human_account_name, number_of_contracts,shortCallOption, orderDiscount);

            // Both entry orders are placed before waiting on either, so the two legs work at the
            // same time. The exit size comes from the open short position rather than
            // number_of_contracts, so a partial fill gets a matching exit. Math.abs keeps the
            // quantity positive.
            OpenOrderDetails sp_order_info = order.waitForOrderToBeFilledOrCancel(sp_order_id,1, client, logger, lang_strings);
            int buy_to_close_puts = Math.abs(order.getQuantityOfOpenShortPositions(logger,client, shortPutOption));

            order.exit_CTT(logger, client,accountId, human_account_name,buy_to_close_puts,0, shortPutOption, tc.getUnderlying());


            OpenOrderDetails sc_order_info = order.waitForOrderToBeFilledOrCancel(sc_order_id,1, client, logger, lang_strings);
            int buy_to_close = Math.abs(order.getQuantityOfOpenShortPositions(logger,client, shortCallOption));

            order.exit_CTT(logger, client,accountId, human_account_name,buy_to_close,0, shortCallOption, tc.getUnderlying());

            status_panel.setOrderOk();
            status_panel.setFillWarning();


            DecimalFormat df = new DecimalFormat("0.00", symbols); // Bsp.: 1234.50
            errHandler.printLogAndUI("Short Put Entry:");
            errHandler.printLogAndUI(shortPutOption.getStrikeText() + " Midprice: " + df.format(shortPutOption.getMidPrice()));
            errHandler.printLogAndUI(sp_order_info.getStatus() + " Price: " + df.format(sp_order_info.getAvgFillPrice()) + " Delta: " + df.format(shortPutOption.getDelta()));

            errHandler.printLogAndUI("Short Call Entry:");
            errHandler.printLogAndUI(shortCallOption.getStrikeText() + " Midprice: " + df.format(shortCallOption.getMidPrice()));
            errHandler.printLogAndUI(sc_order_info.getStatus() + " Price: " + df.format(sc_order_info.getAvgFillPrice()) + " Delta: " + df.format(shortCallOption.getDelta()));

            status_panel.setFillOk();
            status_panel.setExitOk();

            return;
        }
        else {
            status_panel.setSearchError();
            status_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiration);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiration);
        }

    };



    public void execute_RIC(Logger logger, EWrapperImpl client, Preferences prefs, ErrorHandler errHandler, DefaultSession session, String underlying) {
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "MS";
        String exchange = "CME";

        String human_account_name = prefs.get("nickname_human","");

        errHandler.printLogAndUI(session.getName() + " in Ausführung.");

        OrderStatusPanel status_panel = errHandler.getStatusPanel();
        status_panel.resetAll();
        status_panel.clearAllTexts();
        status_panel.setEntryOk();

        String accountId = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);  // global debug flag


        // User needs "." and not "," for decimal separator
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat dfpr = new DecimalFormat("#0.00", symbols);

        Helpers help = new Helpers();
        OrderHelper order = new OrderHelper();

        boolean connected = client.isConnected();
        if(!connected) {
            client = reconnectTWSifNotConnected(logger, client, prefs);
        }
        connected = client.isConnected();
        if(!connected) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // The details come from validateAndGetNextFutureContract, so the price and the option
        // chain below are based on that future.
        ContractDetails index_details = contractHelper.validateAndGetNextFutureContract(logger, underlying,client);

        logger.info("selected:  " + index_details.contract().getSecType() + " " + index_details.contract().symbol() + " " + index_details.contract().lastTradeDateOrContractMonth());


        // As in execute_CTT, the indicator block runs at most twice.
        int retry = 1;
        int maxRetry = 3;
        double pr;


        logger.info("check indicator");

        while (true) {
            try {
                status_panel.setPriceWarning();
                pr = getAndPrintUnderlyingPrice(logger,client, index_details.contract(), index_details);
                status_panel.setPriceText(index_details.contract().symbol() + ": " + dfpr.format(pr));
                status_panel.setPriceOk();
                status_panel.setIndicatorWarning();

                TechnIndicators technIndicators = new TechnIndicators();

                // The VIX limit is fixed at 40 here instead of coming from a TradeConfig.
                boolean vix_ok = technIndicators.vix_below_value(logger, client, 40);

                if (vix_ok || prefs.getBoolean("force_signal",false)) {
                    status_panel.setIndicatorOk();
                    logger.info("overall indicator positive");
                    break; // success → leave loop
                } else {
                    logger.info("overall indicator negative");
                    status_panel.setIndicatorError();
                    errHandler.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }

            }  catch (Exception ex) {
                errHandler.printLogAndUI("Fehler während der Indikator Berechnung " + retry);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                retry++;
                if (retry == maxRetry) {
                    throw ex;
                }
            }
        }

        status_panel.setSearchWarning();

        // The expiration offset for getDTEString is 2. The chain request below is already narrowed
        // to this date.
        int dte = 2;
        String expiration = help.getDTEString(dte);

        OptionChainDetails d = client.reqOptChainGenericFilteredByClassStrtsWithAndExchangeAndDate(index_details,tradingClass,exchange,expiration );
        double underlyingPrice = pr;
        List<Double> putStrikes = new ArrayList<>();
        List<Double> callStrikes = new ArrayList<>();
        Set<Double> allStrikes = d.strikes;

        // filter only whole number strikes
        List<Double> wholeStrikes = allStrikes.stream().toList().stream()
                .filter(x -> x % 1 == 0)
                .collect(Collectors.toList());
        allStrikes.clear();
        allStrikes.addAll(wholeStrikes);


        // Strikes are kept strictly within 50 points of the price. At 5000.0 that is whole strikes
        // 4951 to 5049.
        Predicate<Double> belowUpper = x -> (x < underlyingPrice + 50);
        Predicate<Double> aboveLower = x -> (x > underlyingPrice - 50);

        putStrikes = allStrikes.stream()
                .filter(belowUpper.and(aboveLower))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: "+ putStrikes.toString());

        Predicate<Double> belowUpper2 = x -> (x < underlyingPrice + 50);
        Predicate<Double> aboveLower2 = x -> (x > underlyingPrice - 50);

        callStrikes = allStrikes.stream()
                .filter(belowUpper2.and(aboveLower2))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("call strikes: "+ callStrikes.toString());

        int error_retry = 0;
        int max_error_retry = 10;
        OptionQuote shortCallOption;
        OptionQuote longCallUpper;
        OptionQuote longCallLower;
        while(true){
            try {
                logger.info("");
                logger.info("Run Nr.: " + (error_retry+1));

                List<OptionQuote> putQuotes = help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, underlying, logger, client, debug);
                help.validateStrikesAndGetBidAskAndDelta(putStrikes, "P", expiration, underlying, logger, client, debug);
                // The middle strike is the quote whose strike is nearest to the underlying price
                // plus 25.
                shortCallOption = putQuotes
                        .stream()
                         // we need a short call that is the middle of our spread
                        .min(Comparator.comparingDouble(sc -> Math.abs(sc.details.contract().strike() - (underlyingPrice + 25))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));

                about:
                {
                    logger.info("Short Call: " + shortCallOption.getShortDescription());
                }


                double upperDistance = 30;
                double lowerDistance = 30;
                double upperStrike = shortCallOption.details.contract().strike() + upperDistance;
                // Each wing needs a quote whose strike equals the middle strike plus or minus 30
                // exactly. A missing one throws NoSuchElementException and triggers another run.
                longCallUpper = putQuotes
                        .stream()
                        .filter(q -> Double.valueOf(q.details.contract().strike()).equals(upperStrike))
                        .findFirst()
                        .orElse(null);

                if (longCallUpper == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Upper Long Call");
                }

                about:
                {
                    logger.info("Upper Long Call: " + longCallUpper.getShortDescription());
                }

                double lowerStrike = shortCallOption.details.contract().strike() - lowerDistance;
                longCallLower = putQuotes
                        .stream()
                        .filter(q -> Double.valueOf(q.details.contract().strike()).equals(lowerStrike))
                        .findFirst()
                        .orElse(null);

                if (longCallLower == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Lower Long Call");
                }

                about:
                {
                    logger.info("Lower Long Call: " + longCallLower.getShortDescription());
                }

                break; // success → leave loop
            } catch (NoSuchElementException ex) {
                // The same rule applies as in the other search loop: up to ten attempts, here with
                // 30 seconds between them, and only NoSuchElementException is retried.
                error_retry++;
                if (error_retry == max_error_retry) {
                    throw ex;
                }
                errHandler.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Each leg's contract is replaced with the first match of a synchronous details lookup.
        // getFirst throws NoSuchElementException on an empty result. This is outside the retry
        // loop, so it ends the run.
        longCallUpper.details.contract(client.fetchContractDetailsSynchronously(longCallUpper.details.contract()).getFirst().contract());
        longCallLower.details.contract(client.fetchContractDetailsSynchronously(longCallLower.details.contract()).getFirst().contract());
        shortCallOption.details.contract(client.fetchContractDetailsSynchronously(shortCallOption.details.contract()).getFirst().contract());


        status_panel.setOrderWarning();
        status_panel.setSearchOk();

        logger.info("Build and Place buy Order");


        System.exit(0);

        return;


    }

}
