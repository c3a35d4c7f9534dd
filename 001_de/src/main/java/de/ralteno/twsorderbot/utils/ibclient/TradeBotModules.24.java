package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ReportLogFrame;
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
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * SPX 0DTE short option entries on SPXW/CBOE for puts, calls or both. The two public methods share
 * one flow and differ in entry filter, selection criterion and order parameters.
 */
public class TradeBotModules {

    /**
     * Must be assigned before either execute method runs, because every user-facing error and
     * status text is fetched through lookup.
     */
    LanguageStrings lang_strings;

    /**
     * Entry gated by a VIX indicator, with short strikes chosen by absolute delta. It returns
     * without trading when the indicator is negative. Failures of connection, chain, expiry or
     * search are thrown as exceptions.
     */
    public void execute_SPX_MEIC_Delta_TouchExit(Logger log, EWrapperImpl client, Preferences preferences, ReportLogFrame reportOutputFrame, DefaultSession session) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass_MEIC = "SPXW";
        String exchange_MEIC = "CBOE";
        Contract SPX_Index = contractHelper.get_SPX_index();
        String accountNickName = preferences.get("nickname_human","");
        int MAX_SEARCH_ATTEMPT = 10;

        reportOutputFrame.printLogAndUI(session.getTitle()+" in Ausführung.");
        OrderStatusPanel orderProgess = reportOutputFrame.getOrder();
        // The status panel is reset first so indicators from a previous run are not shown for this
        // one.
        orderProgess.resetAll();
        orderProgess.clearAllTexts();
        orderProgess.setEntryOk();

        String account_id = preferences.get("account_id","");
        boolean debug =preferences.getBoolean("debug",false);
        int multiplier = preferences.getInt("contracts_multiplier",0);

        DecimalFormat CurrencyFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //-----------------------------------------------------------------------------------
        //  Connect and Check TWS
        //-----------------------------------------------------------------------------------

        if(!client.isConnected()){
            // Replaces only this local reference, so every later call in the method uses the
            // reconnected client.
            client = reconnectTWSifNotConnected(log,client,preferences);
        }
        // Checked again because the reconnect attempt may itself fail to connect.
        if(!client.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        ContractDetails details = helpers.validateContractWithRetry(client,log, SPX_Index);

        //-----------------------------------------------------------------------------------
        //  Indicators
        //-----------------------------------------------------------------------------------
        log.info("check indicator");

        int numberOfAttempts = 1;
        int maxRetries = 3;
        double myUnderlyingPrice;
        boolean signal;

        // Only an exception is retried here. A negative indicator returns at once without placing
        // anything. numberOfAttempts is raised after each 20 s sleep and the exception is rethrown
        // when it reaches 3, so there are two tries and about 40 s of waiting before giving up.
        while (true) {
            try {
                orderProgess.setPriceWarning();
                myUnderlyingPrice = getAndPrintUnderlyingPrice(log, client, SPX_Index, details);
                orderProgess.setPriceText(SPX_Index.symbol() + ": " + myUnderlyingPrice);
                orderProgess.setPriceOk();
                orderProgess.setIndicatorWarning();

                // Indicator is positive when vix_below_value reports true for the threshold 30.
                signal = new TechnIndicators().vix_below_value(log, client, 30);

                // The force_signal preference overrides a negative indicator and lets the entry
                // proceed.
                if (signal || preferences.getBoolean("force_signal",false)) {
                    orderProgess.setIndicatorOk();
                    log.info("overall indicator positive");
                    break;
                } else {
                    log.info("overall indicator negative");
                    orderProgess.setIndicatorError();
                    reportOutputFrame.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }
            } catch (Exception e) {
                reportOutputFrame.printLogAndUI("Fehler während der Indikator Berechnung " +numberOfAttempts);
                try {
                    // An interrupt during the pause aborts the run with a message asking for a TWS
                    // restart.
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                numberOfAttempts++;
                // Rethrows the original exception so the caller sees the market-data cause, not a
                // wrapper.
                if (numberOfAttempts == maxRetries) throw e;
            }
        }

        //-----------------------------------------------------------------------------------
        //  Search Strike Prices
        //-----------------------------------------------------------------------------------
        orderProgess.setSearchWarning();
        ArrayList<OptionChainDetails> details_list = client.reqOptChainGeneric(details);
        Predicate<OptionChainDetails> filterTradingClass = o -> Objects.equals(o.tradingClass, tradingClass_MEIC);
        Predicate<OptionChainDetails> filterExchange = o -> Objects.equals(o.exchange, exchange_MEIC);
        // toList().getFirst() throws NoSuchElementException when no chain has this trading class
        // and exchange. That happens outside the search retry loop, so it ends the method. If
        // several chains match, only the first is used.
        OptionChainDetails optPLO = details_list.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();


        String DTEString = helpers.getDTEString(0);
        log.fine("filter for expiry date: "+DTEString);
        // The expiry from getDTEString(0) must be listed in the chosen chain; otherwise the search
        // is marked failed and the run aborts before any order.
        if(!optPLO.expirations.contains(DTEString)) {
            orderProgess.setSearchError();
            orderProgess.setSearchText( lang_strings.lookup("no_con_found")+ " " +  DTEString);
            throw new RuntimeException( lang_strings.lookup("no_con_found")+ " " +  DTEString);
        }
        log.info(lang_strings.lookup("con_found"));

        // Create a list with candidate strikes
        double underlyingPrice = myUnderlyingPrice;
        List<OptionQuote> bullPutSpreads = new ArrayList<>();
        List<OptionQuote> bearCallSpreads = new ArrayList<>();

        Set<Double> strikes_PLO = optPLO.strikes;

        // Put candidates lie strictly below the underlying and strictly above it minus 150. At a
        // price of 5003.2 that means strikes greater than 4853.2 and less than 5003.2. A strike
        // exactly at the price is excluded from both puts and calls.
        Predicate<Double> upperPutShortRange = strike ->  strike <  (underlyingPrice + 0  );
        Predicate<Double> lowerPutShortRange = strike ->  strike >  (underlyingPrice - 150 );

        List<Double> PS_strikes = strikes_PLO.stream()
                .filter(upperPutShortRange.and(lowerPutShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: "+PS_strikes.toString());

        // remove strikes that are already in the account as long or short positions or open orders
        log.info("removing open positions and orders from the strikes.");
        // Drops strikes that this account already holds long or short, or has open orders on, for
        // this expiry and right. This keeps a new entry off an existing strike.
        List<Double> PS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client,PS_strikes, DTEString, SPX_Index.symbol(),"P", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("puts after filter"+PS_strikes_filtered.toString());

        // Call candidates lie strictly above the underlying and strictly below it plus 150. At
        // 5003.2 that is greater than 5003.2 and less than 5153.2.
        Predicate<Double> upperCallShortRange = strike -> strike <  (underlyingPrice +150);
        Predicate<Double> lowerCallShortRange = strike -> strike >  (underlyingPrice -0);

        List<Double> CS_strikes = strikes_PLO.stream()
                .filter(upperCallShortRange.and(lowerCallShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("call strikes: "+CS_strikes.toString());

        // remove strikes that are allready in the account as long or short positons or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> CS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client, CS_strikes, DTEString, SPX_Index.symbol(),"C", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("call after filter"+CS_strikes_filtered.toString());

        int retry_search = 0;
        orderProgess.setSearchText(lang_strings.lookup("open_trades_removed"));
        OptionQuote bestMatchSP = null;
        OptionQuote bestMatchSC = null;

        // Only NoSuchElementException is caught. A failure in either side repeats the whole run,
        // including a side that already matched. retry_search is raised before the check, so there
        // are at most 10 runs with 9 sleeps of 10 s, and the tenth failure is rethrown without
        // sleeping.
        while(true){
            try {

                log.info("");
                log.info("Run Nr.: "+(retry_search + 1));

                // The "rights" preference is matched by substring, so one value can enable puts,
                // calls or both. With neither, no side is searched or ordered and both matches
                // stay null.
                if (preferences.get("rights","").contains("Puts")){
                    // Keeps quotes with absolute delta between 0.15 and 0.30 inclusive and takes
                    // the one nearest 0.25. For deltas 0.12, 0.18, 0.27 and 0.33, only 0.18 and
                    // 0.27 pass, at distances 0.07 and 0.02, so 0.27 wins. An empty result throws
                    // and triggers another run.
                    bestMatchSP = helpers.validateStrikesAndGetSPXWAskAndDelta(PS_strikes_filtered, "P", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getAbsDelta() >= ( 15.0 / 100.0 ))
                            .filter(o -> o.getAbsDelta() <= ( 30.0 / 100.0 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getAbsDelta()-( 25.0 / 100.0))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Put"));

                    // Reloads contract details for the chosen strike so the order is built from
                    // validated details.
                    bestMatchSP.details = helpers.validateContractWithRetry(client, log, bestMatchSP.details.contract());

                    log.info("SP: "+bestMatchSP.getShortDescription());
                }

                if (preferences.get("rights","").contains("Calls")){
                    bestMatchSC =helpers.validateStrikesAndGetSPXWAskAndDelta(CS_strikes_filtered,"C", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getAbsDelta() >= ( 15.0 / 100.0 ))
                            .filter(o -> o.getAbsDelta() <= ( 30.0 / 100.0 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getAbsDelta()-( 25.0 / 100.0 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Call"));

                    bestMatchSC.details=helpers.validateContractWithRetry(client, log,bestMatchSC.details.contract());

                    log.info("SC: "+bestMatchSC.getShortDescription());
                }

                break;
            } catch (NoSuchElementException e){
                retry_search++;
                // Ten consecutive failures rethrow the last NoSuchElementException to the caller.
                if (retry_search == MAX_SEARCH_ATTEMPT) throw e;
                log.info( lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        orderProgess.setSearchOk();
        orderProgess.setOrderWarning();
        //-----------------------------------------------------------------------------------
        //  Order
        //-----------------------------------------------------------------------------------

        if (preferences.get("rights","").contains("Puts")) {
            log.info("SP: " + bestMatchSP.getShortDescription());
        }

        // Account summary is fetched once. NLV and the second value are then read from it for the
        // configured account id.
        ArrayList accSum = helpers.getAccSummeryWithRetry(client, log);
        double NLV = helpers.getNLVFromAS(log, preferences.get("account_id", ""), accSum);
        // Holds the value returned by getMaintMarginFromAS.
        double ACCT_TYPE = helpers.getMaintMarginFromAS(log, preferences.get("account_id", ""), accSum);

        if (preferences.get("rights","").contains("Puts")) {
            // Runs for each enabled side before any short entry order is sent. The third numeric
            // argument is 100 here and 150 in execute_SPX_MEIC.
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    100, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSP, accountNickName);
        }
        if (preferences.get("rights","").contains("Calls")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    100, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSC, accountNickName);
        }

        log.info("Build and Place buy Order");
        int SP_orderID = 0;
        int SC_orderID = 0;

        if (preferences.get("rights","").contains("Puts")) {
            // Quote details are fetched again right before the entry, since the search result may
            // be up to several retries old.
            bestMatchSP = orderHelper.getOptionDetails(bestMatchSP.details, client);

            // Called with 0 and true here, against 95 and false in execute_SPX_MEIC.
            SP_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 0, true,preferences.get("sl_order_type","rel"), bestMatchSP);
        }
        if (preferences.get("rights","").contains("Calls")) {
            bestMatchSC = orderHelper.getOptionDetails(bestMatchSC.details, client);

            SC_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 0, true,preferences.get("sl_order_type","rel"), bestMatchSC);
        }

        orderProgess.setOrderOk();
        orderProgess.setFillWarning();

        log.info("Wait for Fill.");
        OpenOrderDetails SC_fill = null;
        OpenOrderDetails SP_fill = null;

        if (preferences.get("rights","").contains("Puts")) {
            // Waits are sequential: the call fill is only awaited after the put order has finished
            // waiting.
            SP_fill = orderHelper.waitForOrderToBeFilledOrCancel(SP_orderID,1, client,log, lang_strings);
        }
        if (preferences.get("rights","").contains("Calls")) {
            SC_fill = orderHelper.waitForOrderToBeFilledOrCancel(SC_orderID,1, client,log,lang_strings);
        }

        // Locale.US keeps the dot as decimal separator in the report, whatever the default locale
        // is.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        if (preferences.get("rights","").contains("Puts")) {
            reportOutputFrame.printLogAndUI("Short Put Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSP.getStrikeText() + " Midprice: " + df.format(bestMatchSP.getMidPrice()));
            // Also reports the delta, because delta is the selection criterion in this variant.
            reportOutputFrame.printLogAndUI(SP_fill.getStatus() + " Price: " + df.format(SP_fill.getAvgFillPrice()) + " Delta: " + df.format(bestMatchSP.getDelta()));
        }
        if (preferences.get("rights","").contains("Calls")) {
            reportOutputFrame.printLogAndUI("Short Call Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSC.getStrikeText() + " Midprice: " + df.format(bestMatchSC.getMidPrice()));
            reportOutputFrame.printLogAndUI(SC_fill.getStatus() + " Price: " + df.format(SC_fill.getAvgFillPrice()) + " Delta: " + df.format(bestMatchSC.getDelta()));
        }
        orderProgess.setFillOk();
        orderProgess.setExitOk();
    }

    /**
     * Same flow as execute_SPX_MEIC_Delta_TouchExit but without an indicator gate. Short strikes
     * are chosen by mid price.
     */
    public void execute_SPX_MEIC(Logger log, EWrapperImpl client, Preferences preferences, ReportLogFrame reportOutputFrame, DefaultSession session) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass_MEIC = "SPXW";
        String exchange_MEIC = "CBOE";
        Contract SPX_Index = contractHelper.get_SPX_index();
        String accountNickName = preferences.get("nickname_human","");
        int MAX_SEARCH_ATTEMPT = 10;

        reportOutputFrame.printLogAndUI(session.getTitle()+" in Ausführung.");
        OrderStatusPanel orderProgess = reportOutputFrame.getOrder();
        orderProgess.resetAll();
        orderProgess.clearAllTexts();
        orderProgess.setEntryOk();

        String account_id = preferences.get("account_id","");
        boolean debug =preferences.getBoolean("debug",false);
        int multiplier = preferences.getInt("contracts_multiplier",0);

        DecimalFormat CurrencyFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //-----------------------------------------------------------------------------------
        //  Connect and Check TWS
        //-----------------------------------------------------------------------------------

        if(!client.isConnected()){
            client = reconnectTWSifNotConnected(log,client,preferences);
        }
        if(!client.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        //-----------------------------------------------------------------------------------
        //  Verify Contract and get Underlying Price
        //-----------------------------------------------------------------------------------
        log.info("Validate: " + SPX_Index.symbol());
        ContractDetails details = helpers.validateContractWithRetry(client,log, SPX_Index);
        log.info("Validated: " + details.longName());

        orderProgess.setPriceWarning();

        // Unlike the delta variant, fetching the price has no retry here, so any exception ends
        // the run.
        double myUnderlyingPrice = getAndPrintUnderlyingPrice(log, client, SPX_Index, details);
        orderProgess.setPriceText( SPX_Index.symbol() + ": " + myUnderlyingPrice);
        orderProgess.setPriceOk();
        // No indicator is evaluated in this variant; the step is marked OK so the panel shows
        // every stage passed.
        orderProgess.setIndicatorOk();

        //-----------------------------------------------------------------------------------
        //  Search Strike Prices
        //-----------------------------------------------------------------------------------
        orderProgess.setSearchWarning();
        ArrayList<OptionChainDetails> details_list = client.reqOptChainGeneric(details);
        Predicate<OptionChainDetails> filterTradingClass = o -> Objects.equals(o.tradingClass, tradingClass_MEIC);
        Predicate<OptionChainDetails> filterExchange = o -> Objects.equals(o.exchange, exchange_MEIC);
        OptionChainDetails optPLO = details_list.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();


        String DTEString = helpers.getDTEString(0);
        log.fine("filter for expiry date: "+DTEString);
        if(!optPLO.expirations.contains(DTEString)) {
            orderProgess.setSearchError();
            orderProgess.setSearchText( lang_strings.lookup("no_con_found")+ " " +  DTEString);
            throw new RuntimeException( lang_strings.lookup("no_con_found")+ " " +  DTEString);
        }
        log.info(lang_strings.lookup("con_found"));

        // Create a list with candidate strikes
        double underlyingPrice = myUnderlyingPrice;
        List<OptionQuote> bullPutSpreads = new ArrayList<>();
        List<OptionQuote> bearCallSpreads = new ArrayList<>();

        Set<Double> strikes_PLO = optPLO.strikes;

        Predicate<Double> upperPutShortRange = strike ->  strike <  (underlyingPrice + 0  );
        Predicate<Double> lowerPutShortRange = strike ->  strike >  (underlyingPrice - 150 );

        List<Double> PS_strikes = strikes_PLO.stream()
                .filter(upperPutShortRange.and(lowerPutShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: "+PS_strikes.toString());

        // remove strikes that are already in the account as long or short positions or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> PS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client,PS_strikes, DTEString, SPX_Index.symbol(),"P", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("puts after filter"+PS_strikes_filtered.toString());

        Predicate<Double> upperCallShortRange = strike -> strike <  (underlyingPrice +150);
        Predicate<Double> lowerCallShortRange = strike -> strike >  (underlyingPrice -0);

        List<Double> CS_strikes = strikes_PLO.stream()
                .filter(upperCallShortRange.and(lowerCallShortRange))
                .sorted()
                .collect(Collectors.toList());

        log.fine("call strikes: "+CS_strikes.toString());

        // remove strikes that are allready in the account as long or short positons or open orders
        log.info("removing open positions and orders from the strikes.");
        List<Double> CS_strikes_filtered = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(log, client, CS_strikes, DTEString, SPX_Index.symbol(),"C", account_id);
        log.info("removing open positions and orders from the strikes done");

        log.fine("call after filter"+CS_strikes_filtered.toString());

        int retry_search = 0;
        orderProgess.setSearchText(lang_strings.lookup("open_trades_removed"));
        OptionQuote bestMatchSP = null;
        OptionQuote bestMatchSC = null;

        while(true){
            try {

                log.info("");
                log.info("Run Nr.: "+(retry_search + 1));

                if (preferences.get("rights","").contains("Puts")){
                    // Keeps quotes with a mid price between 1.20 and 1.90 inclusive and takes the
                    // one nearest 1.60. For mids 1.15, 1.50, 1.80 and 1.95, only 1.50 and 1.80
                    // pass, at distances 0.10 and 0.20, so 1.50 wins.
                    bestMatchSP = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(PS_strikes_filtered, "P", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getMidPrice() >= ( 1.20 ))
                            .filter(o -> o.getMidPrice() <= ( 1.9 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getMidPrice()-( 1.6 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Put"));

                    bestMatchSP.details = helpers.validateContractWithRetry(client, log, bestMatchSP.details.contract());

                    log.info("SP: "+bestMatchSP.getShortDescription());
                }

                if (preferences.get("rights","").contains("Calls")){
                    bestMatchSC =helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(CS_strikes_filtered,"C", DTEString, log, client, debug)
                            .stream()

                            .filter(o -> o.getMidPrice() >= ( 1.20 ))
                            .filter(o -> o.getMidPrice() <= ( 1.9 ))

                            .min(Comparator.comparingDouble(o -> Math.abs(o.getMidPrice()-( 1.6 ))))

                            .orElseThrow(() -> new NoSuchElementException( lang_strings.lookup("no_con_found_with_criteria") +" Short Call"));

                    bestMatchSC.details=helpers.validateContractWithRetry(client, log,bestMatchSC.details.contract());

                    log.info("SC: "+bestMatchSC.getShortDescription());
                }

                break;
            } catch (NoSuchElementException e){
                retry_search++;
                if (retry_search == MAX_SEARCH_ATTEMPT) throw e;
                log.info( lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    Thread.sleep(10*1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        orderProgess.setSearchOk();
        orderProgess.setOrderWarning();
        //-----------------------------------------------------------------------------------
        //  Order
        //-----------------------------------------------------------------------------------


        ArrayList accSum = helpers.getAccSummeryWithRetry(client, log);
        double NLV = helpers.getNLVFromAS(log, preferences.get("account_id", ""), accSum);
        double ACCT_TYPE = helpers.getMaintMarginFromAS(log, preferences.get("account_id", ""), accSum);

        if (preferences.get("rights","").contains("Puts")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    150, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSP, accountNickName);
        }
        if (preferences.get("rights","").contains("Calls")) {
            check_margin_and_buy_longs(log,client,preferences.get("account_id",""),
                    preferences.getInt("contracts_multiplier",0),
                    150, DTEString, strikes_PLO,
                    NLV, ACCT_TYPE, bestMatchSC, accountNickName);
        }

        log.info("Build and Place buy Order");
        int SP_orderID = 0;
        int SC_orderID = 0;

        if (preferences.get("rights","").contains("Puts")) {
            bestMatchSP = orderHelper.getOptionDetails(bestMatchSP.details, client);

            SP_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 95, false,preferences.get("sl_order_type","rel"), bestMatchSP);
        }
        if (preferences.get("rights","").contains("Calls")) {
            bestMatchSC = orderHelper.getOptionDetails(bestMatchSC.details, client);

            SC_orderID = orderHelper.entry_order_MEIC_special_spx(log, client, account_id, accountNickName,
                    multiplier, 95, false,preferences.get("sl_order_type","rel"), bestMatchSC);

        }

        orderProgess.setOrderOk();
        orderProgess.setFillWarning();

        log.info("Wait for Fill.");
        OpenOrderDetails SC_fill = null;
        OpenOrderDetails SP_fill = null;

        if (preferences.get("rights","").contains("Puts")) {
            SP_fill = orderHelper.waitForOrderToBeFilledOrCancel(SP_orderID,1, client,log, lang_strings);
        }
        if (preferences.get("rights","").contains("Calls")) {
            SC_fill = orderHelper.waitForOrderToBeFilledOrCancel(SC_orderID,1, client,log,lang_strings);
        }

        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        if (preferences.get("rights","").contains("Puts")) {
            reportOutputFrame.printLogAndUI("Short Put Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSP.getStrikeText() + " Midprice: " + df.format(bestMatchSP.getMidPrice()));
            reportOutputFrame.printLogAndUI(SP_fill.getStatus() + " Price: " + df.format(SP_fill.getAvgFillPrice()));
        }
        if (preferences.get("rights","").contains("Calls")) {
            reportOutputFrame.printLogAndUI("Short Call Entry:");
            reportOutputFrame.printLogAndUI(bestMatchSC.getStrikeText() + " Midprice: " + df.format(bestMatchSC.getMidPrice()));
            reportOutputFrame.printLogAndUI(SC_fill.getStatus() + " Price: " + df.format(SC_fill.getAvgFillPrice()));
        }
        orderProgess.setFillOk();
        orderProgess.setExitOk();
    }
}
