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
 * Trading routines that drive the traffic-light panel step by step: connection, underlying price,
 * indicator, chain, transmit, fill. Each routine throws RuntimeException or NoSuchElementException
 * when a step cannot complete.
 */
public class TradeBotModules {

    LanguageLoader lang_strings;

    /**
     * Shares its setup steps with executeRMEIC_SPX: the panel reset, the connection check, and SPX
     * validation and price. It then polls the indicator until a signal appears or 15:30 Eastern
     * passes.
     */
    public void execute_MeanReversion(Logger LOGGER, EWrapperImpl IBClient, PropertiesConfiguration PROPERTIES, LogFrameRMEIC LogFrameFlowMonitor){

        // Get Traffic Lights Panel
        ContractHelper contractHelper0dte = new ContractHelper();
        String optionChainTradingClass = "SPXW"; // SPXW
        String smartRouting = "CBOE";
        Contract Underlying = contractHelper0dte.get_SPX_index();
        TrafficLightPanel tl_panel = LogFrameFlowMonitor.getTLPanel();
        tl_panel.all_gray();
        tl_panel.wait_green(); // First panel is green because we started this algo

        PROPERTIES.getString("account_id");
        boolean debug = PROPERTIES.getBoolean("debug", false);
        PROPERTIES.getInt("contracts_multiplier");

        // Initialize decimal format
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", us);

        // Initialize helper classes
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check IB Client connection and sett important market data settings via helper
        if(!IBClient.isConnected()){
            // Only the local IBClient reference is replaced; the caller still holds the one it
            // passed in. The connection is tested again afterwards, because the reconnect may
            // fail.
            IBClient = this.reconnectTWSifNotConnected(LOGGER, IBClient, PROPERTIES);
        }
        if (!IBClient.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        } else {
            this.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, IBClient, PROPERTIES);
        }
        tl_panel.tws_con_green();

        // Get current price of underlying asset (index spx)
        tl_panel.ul_pricet_orange();

        // validate underlying contract
        LOGGER.info("Validate: " + Underlying.symbol());
        // getFirst throws on an empty result, so the else branch is reached only when the first
        // element is null.
        ContractDetails UnderlyingContractDetails = IBClient.fetchContractDetailsSynchronously(Underlying).getFirst();
        if( UnderlyingContractDetails != null){
            LOGGER.info("Validated: " + UnderlyingContractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        tl_panel.ul_price_subtitle("");
        double underlyingPrice = getAndPrintUnderlyingPrice(LOGGER, IBClient, Underlying, UnderlyingContractDetails);
        tl_panel.ul_price_subtitle(Underlying.symbol() + ": " + underlyingPrice);
        tl_panel.ul_price_green();

        // Check technical indicators every 20 seconds until 15:30 eastern time or until a signal is found
        TechnIndicators techIndicators = new TechnIndicators();
        String technSignal = "";
        // The 20-second sleep comes before each check, so the first evaluation happens 20 s after
        // this point. The loop ends at 15:30 Eastern or on the first non-empty signal. If the time
        // runs out first, technSignal stays empty.
        while (helpers.isBeforeTimeEastern(15, 30, LOGGER)) {
            try {
                TimeUnit.SECONDS.sleep(20); //Avoid Pace Violation
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Indicator errors are logged and the loop continues. technSignal keeps its previous
            // value, which is still empty because any non-empty value breaks the loop.
            try {
                technSignal = techIndicators.reentry_1m_bbands200_with_time_cond(LOGGER, IBClient, UnderlyingContractDetails);
            } catch (Exception e) {
                LOGGER.info("error during indicator");
            }
            if (!technSignal.isEmpty()) {
                LOGGER.info("no signal");
                break;
            }
        }
        LOGGER.info("Signal: " + technSignal);
        tl_panel.indicator_subtitle(technSignal);
        tl_panel.indicator_green();
        System.exit(0);

        // Get current Option Chain and expiring options from current date
        tl_panel.chain_orange();
        ArrayList optionChains = IBClient.reqOptChainGeneric(UnderlyingContractDetails);
        Predicate<OptChain> optionChainTradingClassFilter = optionChain -> Objects.equals(optionChain.tradingClass, optionChainTradingClass);
        Predicate<OptChain> optionChainExchangeFilter = optionChain -> Objects.equals(optionChain.exchange, smartRouting);
        // The first chain with trading class SPXW and exchange CBOE is used. If none matches,
        // getFirst throws NoSuchElementException before any panel turns red.
        OptChain contractId = (OptChain) optionChains
                .stream()
                .filter(optionChainTradingClassFilter)
                .filter(optionChainExchangeFilter)
                .toList().getFirst();

        // the expirations of the chain are not ordered and have to be checked for the target date
        String targetDTE = helpers.getDTEString(0);
        LOGGER.fine("filter for expiry date: " + targetDTE);
        // Expirations are unordered, so membership is tested rather than position. A missing date
        // turns the chain panel red and aborts the run.
        if(contractId.expirations.contains(targetDTE)){

            LOGGER.info( lang_strings.getStringById("con_found"));

            Set<Double> strikes = contractId.strikes;
            double underlying_price = underlyingPrice;

            // put strikes below the underlying price, sorted ascending
            double otm_points = 0.0; // 1.0 = 1 point otm
            // With otm_points at 0, puts are strikes strictly below the underlying and above it
            // minus 500. At 5850 that means strikes in (5350, 5850).
            Predicate<Double> rightOfLongInPutSpread = strike -> strike < underlying_price + otm_points;
            Predicate<Double> leftBeforeExceeding10Strikes = strike -> strike > underlying_price - 500;
            List <Double> putStrikesPredictDelta = strikes
                    .stream()
                    .filter(rightOfLongInPutSpread.and(leftBeforeExceeding10Strikes))
                    .sorted()
                    .collect(Collectors.toList()
                    );
            LOGGER.fine("put strikes: " + putStrikesPredictDelta.toString());

            // clean put list from strikes that the user has already opened positions in.
            LOGGER.info("removing open positions and orders from the strikes.");
            // Strikes are filtered for open positions and orders once, before the retry loop, so
            // every attempt reuses this filtered state.
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, putStrikesPredictDelta, targetDTE, Underlying.symbol(), "P");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("puts after filter" + putStrikesPredictDelta.toString());
            tl_panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            LOGGER.info( "Search for Contracts matching the specified criteria.");

            OptionDetails shortPutDetails = null;
            OptionDetails longPutDetails = null;
            // tryCounter only grows on a failed selection; a successful pass returns. So there are
            // at most three attempts with two 5-second pauses, and the third failure propagates to
            // the caller.
            int tryCounter = 0;
            // up to three attempts to find matching contracts
            while(tryCounter < 3){

                try {
                    LOGGER.info(""); // Terminal log break
                    LOGGER.info("Run Nr.: " + (tryCounter+1));

                    // Short put: the mid (bid + ask) / 2 must lie in [2.0, 4.0], and the one
                    // nearest 3.0 wins. An empty selection throws NoSuchElementException and
                    // triggers a retry.
                    List<OptionDetails> OSPs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(putStrikesPredictDelta, "P", targetDTE, LOGGER, IBClient, debug);

                    // SHORT PUT: mid price closest to 3.0 within +/- 1.0
                    shortPutDetails = OSPs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (3.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (3.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 3.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    LOGGER.info("SP: " + shortPutDetails.toStringSimple());

                    // LONG PUT
                    OptionDetails longPutcheapWeekly = OSPs.stream()
                            .filter(
                                    obj -> obj.getAskprice() <= 0.1
                            )
                            .filter(
                                    obj -> obj.getAskprice() >= 0.1
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    LOGGER.info("LP Cheap: " + longPutcheapWeekly.toStringSimple());
                    // In this routine the window around the target is [target - 5, target + 10]. A
                    // short put at 5800 accepts 5695 to 5710.
                    double longPutCheapSearchStrike = shortPutDetails.getDetails().contract().strike() - 100.0;
                    OptionDetails longPutcheapDistance = OSPs.stream()
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() >= longPutCheapSearchStrike - 5.0)
                            )
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() <= longPutCheapSearchStrike + 10.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longPutCheapSearchStrike)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    LOGGER.info("LP Dist : " + longPutcheapDistance.toStringSimple());

                    // use the higher of both long put strikes
                    longPutDetails = longPutcheapDistance;
                    // Keeping the higher of the two long strikes gives the narrower put spread.
                    if(longPutcheapWeekly.getDetails().contract().strike() > longPutcheapDistance.getDetails().contract().strike()){
                        longPutDetails = longPutcheapWeekly;
                    }

                    LOGGER.info("LP      : " + longPutDetails.toStringSimple());

                } catch(NoSuchElementException e){
                    // Each retry requests greeks again for the same strike lists. The lists are
                    // filtered once, before the loop, and are not rebuilt here.
                    tryCounter += 1;
                    if (tryCounter == 3){
                        throw e;
                    }

                    LOGGER.info(lang_strings.getStringById("no_con_found_retry"));
                    LOGGER.info( e.getMessage() );
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    }
                    continue;
                }

                LOGGER.info("Contracts Selected.");

                // request and validate Conids for orders
                try {
                    // Requests here go to TWS one at a time, each on its own synchronous lookup.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // Each leg's contract is replaced by the first contract TWS returns for it. An
                // empty lookup throws from getFirst, which is outside the retry catch, so it ends
                // the run.
                Contract contractShortPut = IBClient.fetchContractDetailsSynchronously(shortPutDetails.getDetails().contract()).getFirst().contract();
                shortPutDetails.getDetails().contract(contractShortPut);
                Contract contractLongPut = IBClient.fetchContractDetailsSynchronously(longPutDetails.getDetails().contract()).getFirst().contract();
                longPutDetails.getDetails().contract(contractLongPut);

                LOGGER.info("Details received.");
                LOGGER.info("SP: " + orderHelper.getOptionDetails(shortPutDetails.getDetails(), IBClient).toStringSimple());
                LOGGER.info("LP: " + longPutDetails.toStringSimple());

                tl_panel.chain_green();
                tl_panel.transmit_orange();
                LOGGER.info("Build and Place buy Order");

                // OPTIONAL SEND ORDER TO TELEGRAM CHANNEL
                if ( PROPERTIES.getBoolean("send_telegram_notification", false) ) {
                    TelegramHelpers tlg_help = new TelegramHelpers();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(lang_strings.getStringById("entry") + " " + PROPERTIES.getString("name"));
                    messageBuilder.append(System.lineSeparator());
                    tlg_help.sendMessageToUserID(
                            PROPERTIES.getString("telegram_chat_id"),
                            messageBuilder.toString(),
                            LOGGER
                    );
                }

                return;
            }

        } else {
            tl_panel.chain_red();
            tl_panel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + targetDTE);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + targetDTE);
        }
    }

    /**
     * Runs one pass of the SPX 0DTE entry: validates SPX, selects a put spread and a call spread
     * from the SPXW/CBOE chain, places both orders, and waits for each to fill or cancel. A
     * successful pass returns from inside the retry loop; every failure ends in an exception.
     */
    public void executeRMEIC_SPX(Logger LOGGER, EWrapperImpl IBClient, PropertiesConfiguration PROPERTIES, LogFrameRMEIC LogFrameFlowMonitor){

        // Get Traffic Lights Panel
        ContractHelper contractHelper0dte = new ContractHelper();
        String optionChainTradingClass = "SPXW"; // SPXW
        String smartRouting = "CBOE";
        Contract Underlying = contractHelper0dte.get_SPX_index();
        TrafficLightPanel tl_panel = LogFrameFlowMonitor.getTLPanel();
        tl_panel.all_gray();
        tl_panel.wait_green(); // First panel is green because we started this algo

        String accountId = PROPERTIES.getString("account_id");
        boolean debug = PROPERTIES.getBoolean("debug", false);
        int contracts_multiplier = PROPERTIES.getInt("contracts_multiplier");

        // Initialize decimal format
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", us);

        // Initialize helper classes
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check IB Client connection and sett important market data settings via helper
        if(!IBClient.isConnected()){
            // Only the local IBClient reference is replaced; the caller still holds the one it
            // passed in. The connection is tested again afterwards, because the reconnect may
            // fail.
            IBClient = this.reconnectTWSifNotConnected(LOGGER, IBClient, PROPERTIES);
        }
        if (!IBClient.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        } else {
            this.setMarketDataPrintTimeAndCheckMultipleAccounts(LOGGER, IBClient, PROPERTIES);
        }
        tl_panel.tws_con_green();

        // Get current price of underlying asset (index spx)
        tl_panel.ul_pricet_orange();


        // validate underlying contract
        LOGGER.info("Validate: " + Underlying.symbol());
        // getFirst throws on an empty result, so the else branch is reached only when the first
        // element is null.
        ContractDetails UnderlyingContractDetails = IBClient.fetchContractDetailsSynchronously(Underlying).getFirst();
        if( UnderlyingContractDetails != null){
            LOGGER.info("Validated: " + UnderlyingContractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        tl_panel.ul_price_subtitle("");
        double underlyingPrice = getAndPrintUnderlyingPrice(LOGGER, IBClient, Underlying, UnderlyingContractDetails);
        tl_panel.ul_price_subtitle(Underlying.symbol() + ": " + underlyingPrice);
        tl_panel.ul_price_green();


        // technical indicators are not checked here
        LOGGER.info("indicator ignored");
        tl_panel.indicator_subtitle("ignored");
        tl_panel.indicator_green();

        // Get current Option Chain and expiring options from current date
        tl_panel.chain_orange();
        ArrayList optionChains = IBClient.reqOptChainGeneric(UnderlyingContractDetails);
        Predicate<OptChain> optionChainTradingClassFilter = optionChain -> Objects.equals(optionChain.tradingClass, optionChainTradingClass);
        Predicate<OptChain> optionChainExchangeFilter = optionChain -> Objects.equals(optionChain.exchange, smartRouting);
        // The first chain with trading class SPXW and exchange CBOE is used. If none matches,
        // getFirst throws NoSuchElementException before any panel turns red.
        OptChain contractId = (OptChain) optionChains
                .stream()
                .filter(optionChainTradingClassFilter)
                .filter(optionChainExchangeFilter)
                .toList().getFirst();

        // the expirations of the chain are not ordered and have to be checked for the target date
        String targetDTE = helpers.getDTEString(0);
        LOGGER.fine("filter for expiry date: " + targetDTE);
        // Expirations are unordered, so membership is tested rather than position. A missing date
        // turns the chain panel red and aborts the run.
        if(contractId.expirations.contains(targetDTE)){

            LOGGER.info( lang_strings.getStringById("con_found"));

            Set<Double> strikes = contractId.strikes;
            double underlying_price = underlyingPrice;

            // Get/ define the listings of all the strikes for calls and puts, sorted ascending
            double otm_points = 0.0; // 1.0 = 1 point otm
            // With otm_points at 0, puts are strikes strictly below the underlying and above it
            // minus 500. At 5850 that means strikes in (5350, 5850).
            Predicate<Double> rightOfLongInPutSpread = strike -> strike < underlying_price + otm_points;
            Predicate<Double> leftBeforeExceeding10Strikes = strike -> strike > underlying_price - 500;
            List <Double> putStrikesPredictDelta = strikes
                    .stream()
                    .filter(rightOfLongInPutSpread.and(leftBeforeExceeding10Strikes))
                    .sorted()
                    .collect(Collectors.toList()
                    );

            // same for calls
            Predicate<Double> leftOfLongInCallSpread = strike -> strike < underlying_price + 500;
            // Calls are strikes strictly above the underlying minus otm_points and below it plus
            // 500. At 5850 that means strikes in (5850, 6350). A strike equal to the underlying is
            // in neither list.
            Predicate<Double> rightBeforeExceeding = strike -> strike > underlying_price - otm_points;
            List <Double> callStrikesPredictDelta = strikes
                    .stream()
                    .filter(leftOfLongInCallSpread.and(rightBeforeExceeding))
                    .sorted()
                    .collect(Collectors.toList())
                    ;

            // clean put and call lists from strikes that the user has already opened positions in.
            LOGGER.fine("put strikes: " + putStrikesPredictDelta.toString());
            LOGGER.info("removing open positions and orders from the strikes.");
            // Strikes are filtered for open positions and orders once, before the retry loop, so
            // every attempt reuses this filtered state.
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, putStrikesPredictDelta, targetDTE, Underlying.symbol(), "P");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("puts after filter" + putStrikesPredictDelta.toString());
            LOGGER.fine("call strikes: " + callStrikesPredictDelta.toString());
            LOGGER.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(LOGGER, IBClient, callStrikesPredictDelta, targetDTE, Underlying.symbol(),"C");
            LOGGER.info("removing open positions and orders from the strikes done");
            LOGGER.fine("call after filter" + callStrikesPredictDelta.toString());
            tl_panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            LOGGER.info( "Search for Contracts matching the specified criteria.");

            OptionDetails shortPutDetails = null;
            OptionDetails longPutDetails = null;
            OptionDetails shortCallDetails = null;
            OptionDetails longCallDetails = null;
            // tryCounter only grows on a failed selection; a successful pass returns. So there are
            // at most three attempts with two 5-second pauses, and the third failure propagates to
            // the caller.
            int tryCounter = 0;
            // up to three attempts to find matching contracts
            while(tryCounter < 3){

                // try to find the Options ...
                try {
                    LOGGER.info(""); // Terminal log break
                    LOGGER.info("Run Nr.: " + (tryCounter+1));

                    // Short put: the mid (bid + ask) / 2 must lie in [4.0, 6.0], and the one
                    // nearest 5.0 wins. A bid of 4.8 and an ask of 5.4 gives a mid of 5.1, which
                    // is 0.1 away. Cheap long put: the ask must lie in [0.05, 0.10], and the
                    // strike nearest the underlying wins.
                    List<OptionDetails> OSPs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(putStrikesPredictDelta, "P", targetDTE, LOGGER, IBClient, debug);
                    // Short call: the mid must lie in [2.0, 4.0], and the one nearest 3.0 wins.
                    // Cheap long call: the ask must lie in [0.05, 0.10], and the strike nearest
                    // the underlying wins. Any empty selection throws NoSuchElementException and
                    // triggers a retry.
                    List<OptionDetails> OSCs = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(callStrikesPredictDelta, "C", targetDTE, LOGGER, IBClient, debug);

                    // SHORT PUT: mid price closest to 5.0 within +/- 1.0
                    shortPutDetails = OSPs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (5.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (5.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 5.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    LOGGER.info("SP: " + shortPutDetails.toStringSimple());

                    // LONG PUT
                    OptionDetails longPutcheapWeekly = OSPs.stream()
                            .filter(
                                    obj -> obj.getAskprice() <= 0.1
                            )
                            .filter(
                                    obj -> obj.getAskprice() >= 0.05
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    LOGGER.info("LP Cheap: " + longPutcheapWeekly.toStringSimple());
                    // filter P candidates for distance from the short put strike
                    double longPutCheapSearchStrike = shortPutDetails.getDetails().contract().strike() - 100.0;
                    OptionDetails longPutcheapDistance = OSPs.stream()
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() >= longPutCheapSearchStrike)
                            )
                            .filter(
                                    obj -> (obj.getDetails().contract().strike() <= longPutCheapSearchStrike + 10.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longPutCheapSearchStrike)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    LOGGER.info("LP Dist : " + longPutcheapDistance.toStringSimple());

                    // use the higher of both long put strikes
                    longPutDetails = longPutcheapDistance;
                    // Keeping the higher long strike keeps the long put closer to the short put.
                    // For a short put at 5800 with a distance pick of 5700 and a cheap pick of
                    // 5720, the long leg is 5720, making the spread 80 points wide.
                    if(longPutcheapWeekly.getDetails().contract().strike() > longPutcheapDistance.getDetails().contract().strike()){
                        longPutDetails = longPutcheapWeekly;
                    }

                    LOGGER.info("LP      : " + longPutDetails.toStringSimple());

                    // SHORT CALL: mid price closest to 3.0 within +/- 1.0
                    shortCallDetails = OSCs.stream()
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) >= (3.0 - 1.0)
                            )
                            .filter(
                                    obj -> ((obj.getBidprice() + obj.getAskprice()) / 2.0) <= (3.0 + 1.0)
                            )
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2.0) - 3.0)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    LOGGER.info("SC: " + shortCallDetails.toStringSimple());

                    // LONG CALL
                    OptionDetails longCalcheapWeekly = OSCs.stream()
                        .filter(
                                obj -> obj.getAskprice() <= 0.1
                        )
                        .filter(
                                obj -> obj.getAskprice() >= 0.05
                        )
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - underlying_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                    LOGGER.info("LC Cheap: " + longCalcheapWeekly.toStringSimple());

                    // filter C candidates for distance from the short call strike
                    double longCallcheapSearchStrike = shortCallDetails.getDetails().contract().strike() + 100.0;
                    // The mirror of the put search: the target is the short call strike + 100 and
                    // the window is [target - 10, target]. A short call at 6000 accepts 6090 to
                    // 6100.
                    OptionDetails longCalcheapDistance = OSCs.stream()
                        .filter(
                                obj -> (obj.getDetails().contract().strike() >= longCallcheapSearchStrike - 10.0)
                        )
                        .filter(
                                obj -> (obj.getDetails().contract().strike() <= longCallcheapSearchStrike)
                        )
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getDetails().contract().strike() - longCallcheapSearchStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                    LOGGER.info("LC Dist : " + longCalcheapDistance.toStringSimple());

                    // use the lower of both long call strikes
                    longCallDetails = longCalcheapDistance;
                    // Keeping the lower long strike keeps the long call closer to the short call.
                    // For a short call at 6000 with a distance pick of 6100 and a cheap pick of
                    // 6080, the long leg is 6080.
                    if(longCalcheapWeekly.getDetails().contract().strike() < longCalcheapDistance.getDetails().contract().strike()){
                        longCallDetails = longCalcheapWeekly;
                    }
                    LOGGER.info("LC      : " + longCallDetails.toStringSimple());

                } catch(NoSuchElementException e){
                    // Each retry requests greeks again for the same strike lists. The lists are
                    // filtered once, before the loop, and are not rebuilt here.
                    tryCounter += 1;
                    if (tryCounter == 3){
                        throw e;
                    }

                    LOGGER.info(lang_strings.getStringById("no_con_found_retry"));
                    LOGGER.info( e.getMessage() );
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    }
                    continue;
                }

                LOGGER.info("Contracts Selected.");

                // request and validate Conids for orders
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }


                // Each leg's contract is replaced by the first contract TWS returns for it. An
                // empty lookup throws from getFirst, which is outside the retry catch, so it ends
                // the run.
                Contract contractShortPut = IBClient.fetchContractDetailsSynchronously(shortPutDetails.getDetails().contract()).getFirst().contract();
                shortPutDetails.getDetails().contract(contractShortPut);
                Contract contractShortCall = IBClient.fetchContractDetailsSynchronously(shortCallDetails.getDetails().contract()).getFirst().contract();
                shortCallDetails.getDetails().contract(contractShortCall);
                Contract contractLongPut = IBClient.fetchContractDetailsSynchronously(longPutDetails.getDetails().contract()).getFirst().contract();
                longPutDetails.getDetails().contract(contractLongPut);
                Contract contractLongCall = IBClient.fetchContractDetailsSynchronously(longCallDetails.getDetails().contract()).getFirst().contract();
                longCallDetails.getDetails().contract(contractLongCall);

                LOGGER.info("Details received.");

                // Refresh options Details of the short legs
                shortPutDetails =  orderHelper.getOptionDetails(shortPutDetails.getDetails(), IBClient);
                shortCallDetails =  orderHelper.getOptionDetails(shortCallDetails.getDetails(), IBClient);

                LOGGER.info("SP: " + shortPutDetails.toStringSimple());
                LOGGER.info("LP: " + longPutDetails.toStringSimple());
                LOGGER.info("SC: " + shortCallDetails.toStringSimple());
                LOGGER.info("LC: " + longCallDetails.toStringSimple());

                tl_panel.chain_green();
                tl_panel.transmit_orange();
                LOGGER.info("Build and Place buy Order");
                // The put side is sized contracts_multiplier << 1, which is twice the multiplier,
                // and the call side three times it. A multiplier of 2 gives 4 put spreads and 6
                // call spreads. Both orders are submitted before either is awaited.
                int spOrderId = orderHelper.entry_order_complete_leg_by_leg(LOGGER, IBClient, accountId, PROPERTIES.getString("nickname_human"), contracts_multiplier << 1, 80.0, false, 7, longPutDetails, shortPutDetails);
                int scOrderId = orderHelper.entry_order_complete_leg_by_leg(LOGGER, IBClient, accountId, PROPERTIES.getString("nickname_human"), contracts_multiplier * 3, 80.0, false, 7, longCallDetails, shortCallDetails);


                tl_panel.transmit_green();
                tl_panel.wait_for_fill_orange();
                LOGGER.info("Wait for Fill.");
                // The waits run one after the other, so the call order is checked only once the
                // put wait has returned.
                OpenOrderDetails spOpenOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(spOrderId, 5, IBClient, LOGGER, lang_strings);
                OpenOrderDetails scOpenOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(scOrderId, 5, IBClient, LOGGER, lang_strings);

                LogFrameFlowMonitor.printLogAndUI("calls entry order: ");
                LogFrameFlowMonitor.printLogAndUI(scOpenOrderDetails.toString());
                LogFrameFlowMonitor.printLogAndUI("puts entry order: ");
                LogFrameFlowMonitor.printLogAndUI(spOpenOrderDetails.toString());

                tl_panel.wait_for_fill_green();
                tl_panel.attach_exit_orders_green();

                // OPTIONAL SEND ORDER TO TELEGRAM CHANNEL
                if ( PROPERTIES.getBoolean("send_telegram_notification", false) ) {
                    // CALL TELEGRAM HELPER METHOD
                    TelegramHelpers tlg_help = new TelegramHelpers();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(lang_strings.getStringById("entry") + " " + PROPERTIES.getString("name"));
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append(
                            "Calls: " +
                                    scOpenOrderDetails.getStatus() + ", " +
                                    scOpenOrderDetails.getFilled() + ", " +
                                    scOpenOrderDetails.getAvgFillPrice() + "$"
                    );
                    messageBuilder.append(System.lineSeparator());
                    messageBuilder.append(
                            "Puts: " +
                                    spOpenOrderDetails.getStatus() + ", " +
                                    spOpenOrderDetails.getFilled() + ", " +
                                    spOpenOrderDetails.getAvgFillPrice() + "$"
                    );
                    tlg_help.sendMessageToUserID(
                            PROPERTIES.getString("telegram_chat_id"),
                            messageBuilder.toString(),
                            LOGGER
                    );
                }

                // Reached only after both orders have been placed and their waits have returned,
                // so a notification always follows order placement.
                return;
            }

        } else {
            tl_panel.chain_red();
            tl_panel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + targetDTE);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + targetDTE);
        }


    }


}
