package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ScanFrame;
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
 * Entry routines for two short option strategies. Each one checks the TWS connection, validates
 * the index, selects strikes from the option chain and places the orders. Every failure is raised
 * as an unchecked exception, and its message comes from lang_strings.
 */
public class TradeBotModules {

    /**
     * Supplies every user-facing log line, panel text and exception message in both entry methods,
     * so it must be set before either method runs.
     */
    LanguageStrings lang_strings;

    /**
     * Zero DTE entry: searches a short put on SPXW, places the order and sends a notification.
     * @param logger log output
     * @param impl TWS connection
     * @param configuration strategy configuration
     * @param frame frame holding the trade logic panel
     */
    public void executeZeroDTETA(
                                final Logger logger,
                                EWrapperImpl impl,
                                final PropertiesConfiguration configuration,
                                LogFrameZeroDTETA frame
                            ){

        /* Hard coded values */
        final String TRADING_EXCHANGE = "CBOE";
        final String TRADING_SYMBOL = "SPX";
        final String TRADING_CLASS = TRADING_SYMBOL + "W";

        final OrderStatusPanel jPanelTradeLogic = frame.getTLPanel();
        jPanelTradeLogic.resetAll();
        jPanelTradeLogic.setEntryOk();



        // The SPX index is only the underlying used for pricing and for the option chain. The
        // order legs come from the chain further down.
        final Contract contractToTrade = new ContractHelper().get_SPX_index();
        final String account_id = configuration.getString("account_id");
        final boolean testMode = configuration.getBoolean("debug", false);
        // getInt without a default throws when contracts_multiplier is missing, so this key is
        // required. The same holds for check_entry_condition and live_trading, which are read
        // without defaults below.
        final int amount_of_contracts = configuration.getInt("contracts_multiplier");
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        final DecimalFormat FormatCents = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        ContractDetails details;

        // reconnect if TWS is not connected
        if(!impl.isConnected()){
            // Reassigning the parameter only changes the local reference. The caller keeps its own
            // EWrapperImpl instance whether or not the reconnect returns a new one.
            impl=reconnectTWSifNotConnected(logger,impl,configuration);
        }

        // quit if still not connected
        if(!impl.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }else{
            // Runs only on a live connection. Both entry methods repeat this connect, validate and
            // price sequence in the same order.
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger,impl,configuration);
            jPanelTradeLogic.setConnectionOk();
        }

        jPanelTradeLogic.setPriceWarning();
        logger.info("Validate: "+contractToTrade.symbol());
        // getFirst throws NoSuchElementException on an empty result before the null test runs, so
        // the null test only catches a null first element.
        if ((details = impl.fetchContractDetailsSynchronously(contractToTrade).getFirst()) == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        logger.info("Validated: "+details.longName());

        logger.info("start indicator check");
        logger.info("");

            // get current price of the underlying
            if (true) {
                logger.info("Run Nr.: " + 1);

                double underlying_price;
                jPanelTradeLogic.setPriceText("");
                // This price is captured once and fixes the strike window for the whole run. The
                // retries further down reuse it rather than fetching it again.
                underlying_price = getAndPrintUnderlyingPrice(logger, impl, contractToTrade, details);
                jPanelTradeLogic.setPriceText(contractToTrade.symbol()+": "+underlying_price);
                jPanelTradeLogic.setPriceOk();
                jPanelTradeLogic.setIndicatorWarning();

                // check if entry condition is met
                if (configuration.getBoolean("check_entry_condition")) {
                    checkMarketConditionZeroDTETA(logger, impl, configuration, details);
                } else {
                    logger.info("indicator ignored");
                    jPanelTradeLogic.setIndicatorText("ignored");
                }
                jPanelTradeLogic.setIndicatorOk();
                jPanelTradeLogic.setSearchWarning();


                /***********************************************************************************************************************
                 * Step 4 request the full option chain
                 *
                 ***********************************************************************************************************************/
                ArrayList<OptionChainDetails> Generic = impl.reqOptChainGeneric(details);

                // reduce to the desired filters
                // find the specific filter for specific strategy
                // you will need the tradingClass and exchange to search for the correct option chain.
                // extended version instead of lambda
                Predicate<OptionChainDetails> filter1 = new Predicate<OptionChainDetails>() {
                    @Override
                    public boolean test(OptionChainDetails ocd) {
                        if (Objects.equals(ocd.tradingClass, TRADING_CLASS)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                // lambda
                Predicate<OptionChainDetails> filter2 = (OptionChainDetails ocd) -> {
                    if (Objects.equals(ocd.exchange, TRADING_EXCHANGE)) {
                        return true;
                    } else {
                        return false;
                    }
                };
                // Keeps the first chain whose trading class is SPXW and whose exchange is CBOE.
                // getFirst throws NoSuchElementException if no chain matches both.
                OptionChainDetails OCD = Generic.stream()
                        .filter(filter1)
                        .filter(filter2)
                        .toList()
                        .getFirst();

                /*-----------------------------------------------------------------------
                 * Step 4
                 * Setup filter for the desired Puts
                 * and apply the filters to get only the desired one
                 *-----------------------------------------------------------------------*/

                final String theExpiry = helpers.getDTEString(0);
                logger.fine("filter for expiry date: " + theExpiry);

                // check if expiry is there!
                if (OCD.expirations.contains(theExpiry)) {
                    logger.info(lang_strings.lookup("con_found"));
                    // get all  available Strikes and filter for the Put Side
                    Set<Double> availableStrikes = OCD.strikes;

                    // extended version instead of lambda
                    Predicate<Double> putFilter1 = new Predicate<Double>() {
                        @Override
                        public boolean test(Double strike) {
                            //filter below underlying price plus 20
                            if (strike < underlying_price + 20) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };
                    // lambda example
                    Predicate<Double> putFilter2 = (Double strike) -> {
                        if (strike > underlying_price - 300) {
                            return true;
                        } else {
                            return false;
                        }
                    };

                    /***********************************************************************************************************************
                     * Step 4 filter the available Strikes
                     *
                     ***********************************************************************************************************************/
                    // filter and sort the strikes
                    List<Double> filteredPutStrikes = availableStrikes.stream()
                            .filter(putFilter1.and(putFilter2))
                            .sorted()
                            .collect(Collectors.toList());
                    logger.fine("put strikes: " + filteredPutStrikes.toString());

                    logger.info("removing open positions and orders from the strikes.");
                    // The helper receives this list itself, so any strikes it removes for existing
                    // positions or orders are no longer searched below.
                    helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredPutStrikes, theExpiry, TRADING_SYMBOL, "P");
                    logger.info("removing open positions and orders from the strikes done");
                    logger.fine("puts after filter" + filteredPutStrikes.toString());

                    jPanelTradeLogic.setSearchText(lang_strings.lookup("open_trades_removed"));
                    /***********************************************************************************************************************
                     * Step 5 search for Contracts matching the specified criteria.
                     *
                     ***********************************************************************************************************************/
                    OptionQuote SP;
                    // try to get a Put

                    int cnt = 0;
                    // Up to three passes, 30 s apart. The strike list stays fixed and only the
                    // quotes are fetched again on each pass.
                    do {
                        try {
                            logger.info("");
                            logger.info("Run Nr.: " + (cnt + 1));
                            // get all option prices for the Put strikes
                            List<OptionQuote> optionPROSPERITYQuotes = helpers.validateStrikesAndGetGreeksSPXWFast(filteredPutStrikes, "P", theExpiry, logger, impl, testMode);


                            // for sell day trade
                            // take the Short Put
                            // Short Put: Target of 8 Delta but not less then 7Delta and not more than 9Delta
                            SP = optionPROSPERITYQuotes.stream()
                                    .filter(optionQuote -> {
                                        double delta = optionQuote.lastPrice;
                                        if (delta >= 7.0) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    })
                                    .filter(optionQuote -> {
                                        double delta = optionQuote.lastPrice;
                                        if (delta <= 9.0) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    })
                                    .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - 8.0)))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                            logger.info("SP: " + SP.getShortDescription());


                        } catch (NoSuchElementException nse) {
                            // The third NoSuchElementException is rethrown to the caller. An
                            // interrupt during the wait is wrapped in a RuntimeException and ends
                            // the entry.
                            cnt++;
                            if (cnt == 3) {
                                throw nse;
                            }
                            logger.info(lang_strings.lookup("no_con_found_retry"));
                            logger.info(nse.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(30);
                                continue;
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // Reached only when a short put was chosen, so SP is always assigned after
                        // the loop.
                        break;
                    } while (true);

                    logger.info("Contracts Selected.");

                    /*-----------------------------------------------------------------------------
                     * 6. Get the whole contract Details to trade
                     *-----------------------------------------------------------------------------*/
                    SP.details.contract(impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract());
                    logger.info("Details received.");

                    /*-----------------------------------------------------------------------------
                     * 7. create and place the orders
                     *-----------------------------------------------------------------------------*/
                    // print all important values to the trading
                    logger.info("Short Put:");
                    logger.info(SP.getShortDescription());


                    jPanelTradeLogic.setSearchOk();
                    jPanelTradeLogic.setOrderWarning();
                    logger.info("Build and Place buy Order");

                    /**
                     * ############################################ Entry order
                     */
                    int SPTransmitFilledQty = -1;
                    double SPFillPrice = 0;

                    if (configuration.getBoolean("live_trading")) {

                        int SPTransmitOrderId = orderHelper.entry_order_0dte_short_put(logger, impl,
                                account_id,
                                configuration.getString("nickname_human"),
                                amount_of_contracts, SP);

                        jPanelTradeLogic.setOrderOk();
                        jPanelTradeLogic.setFillWarning();
                        logger.info("Wait for Fill.");
                        // Blocks until the order fills or is cancelled. The arguments are the
                        // order id and 5.
                        OpenOrderDetails SPEntryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(SPTransmitOrderId, 5, impl, logger, lang_strings);
                        jPanelTradeLogic.setFillOk();
                        jPanelTradeLogic.setExitOk();

                        // The filled amount is narrowed from long to int.
                        SPTransmitFilledQty = (int) SPEntryOrderDetails.getFilled().longValue();
                        SPFillPrice = SPEntryOrderDetails.getAvgFillPrice();
                    }

                    // nothing filled: stop here
                    if (SPTransmitFilledQty <= 0 && SPTransmitFilledQty >= 0) {
                        return;
                    }


                    jPanelTradeLogic.setFillOk();
                    jPanelTradeLogic.setExitOk();

                    /***********************************************************************************************************************
                     * Step 9 Trading notification send to Telegram chat
                     *
                     ***********************************************************************************************************************/
                    if (configuration.getBoolean("send_telegram_notification", false)) {
                        TelegramNotifier telegram = new TelegramNotifier();
                        final StringBuilder messageString = new StringBuilder();

                        // In non-live mode the message starts with a demo marker. The price is
                        // then 0.00 and the quantity -1.
                        if (!configuration.getBoolean("live_trading", true)) {
                            messageString.append("DEMO, signal only");
                            messageString.append(System.lineSeparator());
                        }
                        // Put
                        messageString.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                        messageString.append(System.lineSeparator());
                        messageString.append(lang_strings.lookup("price") + ": " + FormatCents.format(SPFillPrice));
                        messageString.append(System.lineSeparator());
                        messageString.append(lang_strings.lookup("quantity") + ": " + SPTransmitFilledQty);
                        messageString.append(System.lineSeparator());
                        TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageString.toString(), logger);
                    }
                    // Blocks the calling thread for five minutes after a filled entry or a demo
                    // signal.
                    logger.info("sleep 5 min after successful trade.");
                    try {
                        TimeUnit.MINUTES.sleep(5);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                } else {
                    // The panel is set to error before the throw, so the UI shows which expiry was
                    // missing.
                    jPanelTradeLogic.setSearchError();
                    jPanelTradeLogic.setSearchText(lang_strings.lookup("no_con_found") + " " + theExpiry);
                    throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + theExpiry);
                }
            }
    }


    /**
     * Overnight entry: searches a short put and a short call on XSP, places both orders and sends a notification.
     * @param log log output
     * @param impl TWS connection
     * @param configuration strategy configuration
     * @param frame frame holding the trade logic panel
     */
    public void executeOvernight(
            final Logger log,
            EWrapperImpl impl,
            final PropertiesConfiguration configuration,
            ScanFrame frame
    ){
    ContractHelper helper = new ContractHelper();
    final String TRADING_CLASS = "XSP";
    final String TRADING_EXCHANGE = "CBOE";

    // The overnight entry uses XSP for the underlying price, the option chain and the symbol
    // passed to the strike cleanup.
    final  Contract contractToTrade = helper.get_XSP_index();

    final OrderStatusPanel jPanelTradeLogic = frame.getOrder();
    jPanelTradeLogic.resetAll();
    jPanelTradeLogic.setEntryOk();

    final String account_id = configuration.getString("account_id");
    final boolean testMode = configuration.getBoolean("debug", false);
    final int amount_of_contracts = configuration.getInt("contracts_multiplier");
    final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    final DecimalFormat FormatCents = new DecimalFormat("#0.00", otherSymbols);

    Helpers helpers = new Helpers();
    OrderHelper orderHelper = new OrderHelper();
        ContractDetails details;

    // reconnect if TWS is not connected
    if(!impl.isConnected()){
        impl=reconnectTWSifNotConnected(log,impl,configuration);
    }

    // quit if still not connected
    if(!impl.isConnected()){
        throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
    }else{
        setMarketDataPrintTimeAndCheckMultipleAccounts(log,impl,configuration);
        jPanelTradeLogic.setConnectionOk();
    }

    jPanelTradeLogic.setPriceWarning();
    log.info("Validate: "+contractToTrade.symbol());
        // As in the zero DTE entry, an empty detail list throws NoSuchElementException before the
        // null test.
        if ((details = impl.fetchContractDetailsSynchronously(contractToTrade).getFirst()) == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
    log.info("Validated: "+details.longName());

    double current_price;

        jPanelTradeLogic.setPriceText("");
    current_price = getAndPrintUnderlyingPrice(log, impl, contractToTrade, details);
        jPanelTradeLogic.setPriceText(contractToTrade.symbol()+": "+current_price);
        jPanelTradeLogic.setPriceOk();

    // the entry condition is not checked for this strategy
    log.info("indicator ignored");
    jPanelTradeLogic.setIndicatorText("ignored");
    jPanelTradeLogic.setIndicatorOk();

    jPanelTradeLogic.setSearchWarning();
    /***********************************************************************************************************************
     * Step 4 request the full option chain
     *
     ***********************************************************************************************************************/
    ArrayList<OptionChainDetails> Generic = impl.reqOptChainGeneric(details);

    // reduce to the desired filters
    // find the specific filter for specific strategy
    // you will need the tradingClass and exchange to search for the correct option chain.
    // extended version instead of lambda
    Predicate<OptionChainDetails> filter1=new Predicate<OptionChainDetails>() {
        @Override
        public boolean test(OptionChainDetails ocd) {
            if(Objects.equals(ocd.tradingClass, TRADING_CLASS)){
                return true;
            }else{
                return false;
            }
        }
    };
    // lambda
    Predicate<OptionChainDetails> filter2=(OptionChainDetails ocd)-> {
        if(Objects.equals(ocd.exchange, TRADING_EXCHANGE)){
            return true;
        }else{
            return false;
        }
    };
    OptionChainDetails OCD = Generic.stream()
            .filter(filter1)
            .filter(filter2)
            .toList()
            .getFirst();

    /*-----------------------------------------------------------------------
     * Step 4
     * Setup filter for the desired Puts and Calls
     * and apply the filters to get only the desired one
     *-----------------------------------------------------------------------*/

    final String theExpiry = helpers.getDTEString(1);
    log.fine("filter for expiry date: "+theExpiry);

    // check if expiry is there!
    if(OCD.expirations.contains(theExpiry)){
        log.info(lang_strings.lookup("con_found"));
        // get all  available Strikes and filter for the Put Side
        Set<Double> availableStrikes = OCD.strikes;

        // extended version instead of lambda
        Predicate<Double> putFilter1=new Predicate<Double>() {
            @Override
            public boolean test(Double strike) {
                //filter below underlying price
                if(strike < current_price+0){
                    return true;
                }else{
                    return false;
                }
            }
        };
        // lambda example
        Predicate<Double> putFilter2=(Double strike)-> {
            if(strike > current_price-30){
                return true;
            }else{
                return false;
            }
        };

        /***********************************************************************************************************************
         * Step 4 filter the available strikes
         *
         ***********************************************************************************************************************/
        // filter and sort the put strikes
        List<Double> filteredPutStrikes = availableStrikes.stream()
                .filter(putFilter1.and(putFilter2))
                .sorted()
                .collect(Collectors.toList());

        // extended version instead of lambda
        Predicate<Double> callFilter1=new Predicate<Double>() {
            @Override
            public boolean test(Double strike) {
                //filter below underlying price plus 30
                if(strike < current_price+30){
                    return true;
                }else{
                    return false;
                }
            }
        };
        // lambda example
        Predicate<Double> callFilter2=(Double strike)-> {
            if(strike > current_price-0){
                return true;
            }else{
                return false;
            }
        };

        // filter and sort the call strikes
        List<Double> filteredCallStrikes = availableStrikes.stream()
                .filter(callFilter1.and(callFilter2))
                .sorted()
                .collect(Collectors.toList());

        log.fine("put strikes: " + filteredPutStrikes.toString());

        log.info("removing open positions and orders from the strikes.");
        // Put and call strikes are cleaned separately, with right "P" and "C", so that an open
        // position on one side only removes strikes from that side.
        helpers.removeOpenPositionAndOrderStrike(log, impl, filteredPutStrikes, theExpiry, contractToTrade.symbol(), "P");
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter" + filteredPutStrikes.toString());

        log.fine("call strikes: " + filteredCallStrikes.toString());

        log.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(log, impl, filteredCallStrikes, theExpiry, contractToTrade.symbol(), "C");
        log.info("removing open positions and orders from the strikes done");
        log.fine("call after filter" + filteredCallStrikes.toString());

        jPanelTradeLogic.setSearchText(lang_strings.lookup("open_trades_removed"));
        /***********************************************************************************************************************
         * Step 5 search for Contracts matching the specified criteria.
         *
         ***********************************************************************************************************************/
        OptionQuote SP;
        OptionQuote SC;

        // try to get a Put
        int cnt = 0;
        // Up to three passes, 5 s apart. A pass succeeds only when both a put and a call are
        // found, so a missing call discards the chosen put and both sides are quoted again.
        do {
            try {
                log.info("");
                log.info("Run Nr.: " + (cnt + 1));

                List<OptionQuote> optionPutQuotes = List.of();
                List<OptionQuote> optionCallQuotes = List.of();
                optionPutQuotes = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(filteredPutStrikes, "P", theExpiry, log, impl, testMode);
                optionCallQuotes = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(filteredCallStrikes, "C", theExpiry, log, impl, testMode);

                // for sell day trade
                // take the ShortPut
                // Short Put: Target of -15 Delta but not more than -12Delta and not less than -18Delta
                log.info("puts");
                final double minPutDelta = -0.12;
                log.info("min Delta: " + minPutDelta);
                final double maxPutDelta = -0.18;
                log.info("max Delta: " + maxPutDelta);

                // Keeps put deltas from -0.18 to -0.12 inclusive and picks the one closest to
                // -0.15. Despite their names, minPutDelta is the upper bound and maxPutDelta the
                // lower one.
                SP = optionPutQuotes.stream()
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta <= minPutDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta >= maxPutDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - (-0.15))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                log.info("SP: " + SP.getShortDescription());

                // Calls
                // for sell day trade
                // take the ShortCall
                // Short Call: Target of 5 Delta but not less then 2Delta and not more than 8Delta
                log.info("calls");
                final double minCallDelta = 0.08;
                log.info("min Delta: " + minCallDelta);
                final double maxCallDelta = 0.020000000000000004;
                log.info("max Delta: " + maxCallDelta);

                // Keeps call deltas from maxCallDelta up to minCallDelta inclusive, which is about
                // 0.02 to 0.08, and picks the one closest to 0.05.
                SC = optionCallQuotes.stream()
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta <= minCallDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            double delta = optionQuote.getDelta();
                            if (delta >= maxCallDelta) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getDelta() - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                log.info("SC: " + SC.getShortDescription());


            } catch (NoSuchElementException nse) {
                cnt++;
                if (cnt == 3) {
                    throw nse;
                }
                log.info(lang_strings.lookup("no_con_found_retry"));
                log.info(nse.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Reached only when both SP and SC were chosen in the same pass.
            break;
        } while (true);

        log.info("Contracts Selected.");
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Both legs are replaced with the contracts TWS returns. getFirst throws if either lookup
        // comes back empty.
        SP.details.contract(impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract());
        SC.details.contract(impl.fetchContractDetailsSynchronously(SC.details.contract()).getFirst().contract());
        log.info("Details received.");

        // Quotes are fetched again after selection. The orders below are built from liveSP and
        // liveSC, not from the quotes that passed the delta filters.
        OptionQuote liveSP = orderHelper.getOptionDetails(SP.details, impl);
        OptionQuote liveSC = orderHelper.getOptionDetails(SC.details, impl);

        log.info("SP: " + liveSP.getShortDescription());
        log.info("SC: " + liveSC.getShortDescription());


        jPanelTradeLogic.setSearchOk();
        jPanelTradeLogic.setOrderWarning();
        log.info("Build and Place buy Order");

        /**
         * ############################################ Short Put and Short Call entry orders
         */
            int SP_entryOrderID_target = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(log, impl,
                    account_id,
                    configuration.getString("nickname_human"),
                    1 * amount_of_contracts,
                    liveSP, 0.01, 0.04, 400.00);

            int SC_entryOrderID_target = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(log, impl,
                    account_id,
                    configuration.getString("nickname_human"),
                    2 * amount_of_contracts,
                    liveSC, 0.01, 0.04, 900.00);

            jPanelTradeLogic.setOrderOk();
            jPanelTradeLogic.setFillWarning();
            log.info("Wait for Fill.");
            // Waits for the put first and then the call. The call wait starts only after the put
            // has filled or been cancelled.
            OpenOrderDetails SPTransmitStat1 = orderHelper.waitForOrderToBeFilledOrCancel(SP_entryOrderID_target, 5, impl, log, lang_strings);
            OpenOrderDetails SPTransmitStat2 = orderHelper.waitForOrderToBeFilledOrCancel(SC_entryOrderID_target, 5, impl, log, lang_strings);

            frame.verifyLogger();
            frame.verifyLogger();
            frame.verifyLogger();
            frame.verifyLogger();

        // Marked ok regardless of the two order states. There is no zero-fill exit here, unlike
        // the zero DTE entry.
        jPanelTradeLogic.setFillOk();
        jPanelTradeLogic.setExitOk();

        /*-----------------------------------------------------------------------------
         * 9. Trading notification send to Telegram chat
         *-----------------------------------------------------------------------------*/
        if (configuration.getBoolean("send_telegram_notification",false)) {
            TelegramNotifier telegram = new TelegramNotifier();
            final StringBuilder messageString = new StringBuilder();
            messageString.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
            messageString.append(System.lineSeparator());
            messageString.append("Calls: " + SPTransmitStat2.getStatus() + ", " + SPTransmitStat2.getFilled() + ", "+SPTransmitStat2.getAvgFillPrice()  +"$");
            messageString.append(System.lineSeparator());
            messageString.append("Puts: " + SPTransmitStat1.getStatus() + ", " + SPTransmitStat1.getFilled() + ", "+SPTransmitStat1.getAvgFillPrice() +"$");
            TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageString.toString(), log);
        }

    } else {
        jPanelTradeLogic.setSearchError();
        jPanelTradeLogic.setSearchText(lang_strings.lookup("no_con_found")+" "+theExpiry);
        throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+theExpiry);
    }

    }






}
