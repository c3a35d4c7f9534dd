package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.ConfigPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
 * Runs the bot's trade modules against a connected TWS client. The method below keeps all its
 * state in locals, apart from the language strings.
 */
public class TradeBotModules {

    /**
     * Message lookups for logs, UI and exceptions. executeBull4Trade calls lookup on it from the
     * connection check onward.
     */
    LanguageStrings lang_strings;

    // Opens the bull-four trade as a diagonal condor with all legs on SPX:
    // finds the legs, places the entry order and reports the result.
    public void executeBull4Trade(Logger logger, EWrapperImpl impl, Preferences preferences, ConfigPanel b4cp, BaseTradeConfig config) {
        ContractHelper contractHelper = new ContractHelper();
        Helpers helpers = new Helpers();

        OrderStatusPanel oSP = b4cp.getOrderStatusPanel();


        // read nickname and write it to the preferences.
        String nickname = config.getName();
        // Both keys get the same value. The Telegram message further down reads "nickname_human"
        // back from the preferences.
        preferences.put("nickname_human", nickname);
        preferences.put("nickname", nickname);

        b4cp.printLogAndUI(nickname + " in Ausführung.");

        // read the trade parameters from the preferences
        double buy_adjust = preferences.getDouble("buy_price_offset", 0.1);
        // Passed to the strike filter and to the order, so open positions and orders are matched
        // against this account.
        String account_id = preferences.get("account_id", "");

        String account_nickname = nickname;


        // hardcoded to SPX/SPXW DCs
        Contract contract = contractHelper.get_SPX_index();

        // The option chain is filtered by this trading class and exchange, while the leg searches
        // and strike removal use the symbol "SPX".
        String tradingClass_FrontMonth = "SPXW";
        String exchange = "CBOE";
        boolean global_debug_flag = preferences.getBoolean("debug", false);

        // Clears indicators left by a previous run before any step can fail.
        oSP.resetAll();
        oSP.setEntryOk();
        oSP.clearAllTexts();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2 = new DecimalFormat("#0.00", otherSymbols);
        OrderHelper ohh = new OrderHelper();
        // Separate instance used only for the reconnect call.
        TradeBotModules tm = new TradeBotModules();

        // make sure TWS is connected
        if (!impl.isConnected()) {
            // Reassigning the parameter only changes the client used inside this method. The
            // caller keeps its own reference.
            impl = tm.reconnectTWSifNotConnected(logger, impl, preferences);
        }
        // Checked again because the reconnect attempt can still leave the client disconnected.
        // Nothing has been ordered at this point.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, preferences);

        oSP.setConnectionOk();
        oSP.setPriceWarning();

        // resolve and print underlying price
        ContractDetails contract_details = helpers.validateContractWithRetry(impl, logger, contract);

        double contract_price = getAndPrintUnderlyingPrice(logger, impl, contract, contract_details);

        oSP.setPriceText(contract.symbol() + ": " +df2.format(contract_price));
        oSP.setPriceOk();
        oSP.setIndicatorOk();

        oSP.setSearchWarning();

        // request the "option chain" of this underlying to make sure whether the expiry we expect is available
        OptionChainDetails sec_def_opt_params = impl.reqOptChainGenericFilteredByClassAndExchange(contract_details, tradingClass_FrontMonth, exchange);

        // FrontMonth
        int tradingClass_FrontMonth_daysTillExpiry = 5;

        // Both expiries must be listed in the chain, otherwise the run stops before any strike
        // search or order. The front expiry is 5 days out and the back expiry 12.
        String tradingClass_FrontMonth_expiry =helpers.getDTEString(tradingClass_FrontMonth_daysTillExpiry);
        logger.fine("filter for expiry date: " + tradingClass_FrontMonth_expiry);

        if( sec_def_opt_params.expirations.contains( tradingClass_FrontMonth_expiry )){
            logger.info( lang_strings.lookup("con_found") + " " + tradingClass_FrontMonth_expiry);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + tradingClass_FrontMonth_expiry);
        }

        // BackMonth
        int tradingClass_BackMonth_daysTillExpiry = 12;
        String tradingClass_BackMonth_expiry =helpers.getDTEString(tradingClass_BackMonth_daysTillExpiry);
        logger.fine("filter for expiry date: " + tradingClass_BackMonth_expiry);

        if( sec_def_opt_params.expirations.contains( tradingClass_BackMonth_expiry )){
            logger.info( lang_strings.lookup("con_found") + " " + tradingClass_BackMonth_expiry );
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + tradingClass_BackMonth_expiry);
        }

        // strike range used below and above the underlying price
        double const_OOMTH_SafeZone = 250.0;

        // filter the strikes
        Set<Double> contract_strikes = sec_def_opt_params.strikes;
        List<Double> undel_strikes_call = null;
        List<Double> undel_strikes_put = null;

        // Bounds are exclusive. With a price of 5000, puts come from strikes strictly between 4750
        // and 5000 and calls from strikes strictly between 5000 and 5250. A strike equal to the
        // price is in neither list.
        final double c_oom_pricecheck_val = contract_price;
        Predicate<Double> c_oom_check = (Double) -> {if(Double < c_oom_pricecheck_val){return true;}else{return false;}};
        Predicate<Double> d_oom_check = (Double) -> {if(Double > c_oom_pricecheck_val-const_OOMTH_SafeZone){return true;}else{return false;}};
        List<Double> c_strikes_below_oomth = contract_strikes.stream().filter(c_oom_check.and(d_oom_check)).sorted().collect(Collectors.toList());

        Predicate<Double> b_oom_check = (Double) -> {if(Double > c_oom_pricecheck_val){return true;}else{return false;}};
        Predicate<Double> a_oom_check = (Double) -> {if(Double < c_oom_pricecheck_val+const_OOMTH_SafeZone){return true;}else{return false;}};
        List<Double> b_strikes_over_oomth = contract_strikes.stream().filter(b_oom_check.and(a_oom_check)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // call strikes above the price, front and back expiry
        undel_strikes_call = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, b_strikes_over_oomth, tradingClass_FrontMonth_expiry, "SPX", "C", account_id);
        // Each call filters the previous result, so a strike is dropped if it is open in either
        // expiry. This keeps every remaining strike free in both expiries, which the same-strike
        // long legs depend on.
        undel_strikes_call = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, undel_strikes_call, tradingClass_BackMonth_expiry, "SPX", "C", account_id);
        // put strikes below the price, front and back expiry
        undel_strikes_put = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, c_strikes_below_oomth, tradingClass_FrontMonth_expiry, "SPX", "P", account_id);
        undel_strikes_put = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, undel_strikes_put, tradingClass_BackMonth_expiry, "SPX", "P", account_id);

        logger.info("removing open positions and orders from the strikes done");

        oSP.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");

        OptionQuote SP = null;
        OptionQuote LP = null;
        OptionQuote SC = null;
        OptionQuote LC = null;
        List<OptionQuote> call_quotes_long = null;
        List<OptionQuote> call_quotes_short = null;
        List<OptionQuote> put_quotes_long = null;
        List<OptionQuote> put_quotes_short = null;

        final int max_option_search_tries = 3;
        int option_search_tries_counter = 0;

        // Up to 3 searches, 30 seconds apart. Only NoSuchElementException is retried, and after
        // the third failure it is rethrown. So all four legs are always set once the loop is left.
        while(option_search_tries_counter < max_option_search_tries) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (option_search_tries_counter + 1));

                // call - long
                call_quotes_long = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_call, "C", tradingClass_BackMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // call - short
                call_quotes_short = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_call, "C", tradingClass_FrontMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // put - long
                put_quotes_long = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_put, "P", tradingClass_BackMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // put - short
                put_quotes_short = helpers.validateStrikesAndGetBidAskAndDelta(undel_strikes_put, "P", tradingClass_FrontMonth_expiry, "SPX", logger, impl, global_debug_flag);

                // short put: delta closest to -0.33 within +/-0.05
                SP = put_quotes_short.stream()
                        .filter(o -> o.getDelta() >= -0.33 - 0.05)
                        .filter(o -> o.getDelta() <= -0.33 + 0.05)
                        .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.33)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + SP.getShortDescription());

                // long put: same strike as the short put in the back expiry
                double lpStrike = SP.details.contract().strike();
                // Exact strike match via Double.equals. The long leg must share the short leg's
                // strike, otherwise this attempt fails and the search retries.
                LP = put_quotes_long.stream()
                        .filter(o -> Double.valueOf(o.details.contract().strike()).equals(lpStrike))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + LP.getShortDescription());

                // short call: delta closest to 0.12 within +/-0.05
                SC = call_quotes_short.stream()
                        .filter(o -> o.getDelta() >= 0.12 - 0.05)
                        .filter(o -> o.getDelta() <= 0.12 + 0.05)
                        .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.12)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + SC.getShortDescription());

                // long call: same strike as the short call in the back expiry
                double lcStrike = SC.details.contract().strike();
                LC = call_quotes_long.stream()
                        .filter(o -> Double.valueOf(o.details.contract().strike()).equals(lcStrike))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + LC.getShortDescription());

                break;

            } catch (NoSuchElementException e) {
                if (++option_search_tries_counter == max_option_search_tries) {
                    throw e;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            }
        }

        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        // Implied volatility is logged as a percentage, so 0.1523 prints as 15.23.
        logger.info("IV Put Front: " +df.format(SP.getImpliedVol()*100));
        logger.info("IV Put Back: " +df.format(LP.getImpliedVol()*100));
        logger.info("IV Call Front: " +df.format(SC.getImpliedVol()*100));
        logger.info("IV Call Back: " +df.format(LC.getImpliedVol()*100));

        // Each leg's contract is replaced by the first contract returned by the synchronous
        // details request. This runs outside the retry loop, so a failure here ends the run.
        LP.details.contract( impl.fetchContractDetailsSynchronously(LP.details.contract()).getFirst().contract() );
        SP.details.contract( impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract() );
        LC.details.contract( impl.fetchContractDetailsSynchronously(LC.details.contract()).getFirst().contract() );
        SC.details.contract( impl.fetchContractDetailsSynchronously(SC.details.contract()).getFirst().contract() );


        // build the trade
        oSP.setOrderOk();
        oSP.setOrderWarning();

        logger.info("Build and Place buy Order");
        int filledQuant = 0;
        double entryPrice = 0;
        int order_tries = 0;
        // At most 15 order attempts. The counter is compared before it is incremented, so the
        // attempts run as 1 to 15. Any nonzero fill ends the loop, including a partial one.
        while (filledQuant <= 0 && order_tries++ < 15) {
            // update prices and quantities for each leg
            LP = ohh.getOptionDetails(LP.details, impl);
            // Quotes are refreshed for all four legs on every attempt, so each new order is priced
            // from current mids.
            SP =  ohh.getOptionDetails(SP.details, impl);
            LC = ohh.getOptionDetails(LC.details, impl);
            SC = ohh.getOptionDetails(SC.details, impl);

            logger.info("Short Put (front exp.):");
            logger.info( SP.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info( LP.getShortDescription());
            logger.info("Short Call (front exp.):");
            logger.info( SC.getShortDescription());
            logger.info("Long Call (back exp.):");
            logger.info( LC.getShortDescription());

            if(order_tries>1){ b4cp.printLogAndUI("Preis neuberechnen.");}

            // calculate the market price of the trade.
            double marketPrice = ( LP.getMidPrice() + LC.getMidPrice() - SP.getMidPrice() - SC.getMidPrice() ) * 100;
            // The trade price is long mids minus short mids, times 100. Longs of 30 + 10 and
            // shorts of 20 + 4 give (40 - 24) * 100 = 1600.
            logger.info("Bull4 Preis: " + df2.format(marketPrice));

            // reject the trade if the short/long premium ratio is below 0.4
            double b4_short_long_premium_ratio = ( SP.getMidPrice() + SC.getMidPrice() ) / ( LP.getMidPrice() + LC.getMidPrice() );
            logger.info("Short / Long Premium Ratio: " + df2.format(b4_short_long_premium_ratio));
            // The ratio is short mids over long mids; with the numbers above, 24 / 40 = 0.6
            // passes. Returning here, or on a zero contract count below, ends the whole method on
            // any attempt without setting the fill or order error indicators.
            if( b4_short_long_premium_ratio < 0.4 ){
                b4cp.printLogAndUI("Das Short/Long Premium Ratio ist zu niedrig, somit kein Einstieg.");
                return;
            }

            // position sizing from the preferences

            int contracts_number = 0;

            // Sizing uses the allocation variant, a fixed count defaulting to 0 and a percentage
            // defaulting to 5.0. A result of zero or less stops the run before an order is placed.
            if( ( contracts_number =
                    helpers.calculateContractNumber(
                            preferences,
                            logger, b4cp, impl,
                            marketPrice,
                            preferences.get("alloc_variant_bull4", ""),
                            preferences.getInt("contracts_number_fixed_bull4", 0),
                            preferences.getDouble("bull4_allocation_percent", 5.0)
                    )

            ) <= 0
            ){b4cp.printLogAndUI("Kontraktzahl null, kein Trade."); return;}

            int orderID = ohh.EntryDCwithLimitOrderGenericAndExit(SP, LP, SC, LC, "SPX", contracts_number, logger, impl, account_id,
                    buy_adjust
                    ,0
                    ,  account_nickname
                    ,true
                    ,"5cent"
                    , 60.0
                    , 8
                    , 54
                    , 0
                    , 14
            );

            oSP.setFillWarning();
            oSP.setFillNeutral();

            logger.info("Wait for Fill.");
            // The returned order's filled quantity decides whether the loop retries. Its average
            // fill price becomes the entry price reported below.
            OpenOrderDetails order = ohh.waitForOrderToBeFilledOrCancel(orderID,2, impl, logger, lang_strings);

            logger.info("entry order: ");
            logger.info( order.toString());
            logger.info("Order: "+order.getStatus()+", " + order.getFilled()+ ", "+df2.format(order.getAvgFillPrice())+"$");
            // Filled quantity is narrowed from long to int.
            filledQuant = (int) order.getFilled().longValue();
            entryPrice = order.getAvgFillPrice();
        }
        // Only the last attempt's fill and price are kept. Success is any quantity above zero.
        if( filledQuant > 0 ) {

            oSP.setExitOk();
            oSP.setFillOk();

            try {
                Thread.sleep(2000); // sleep 2 seconds waiting for the portfolio position update to arrive.
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // build the OptionStrat url from the average fill prices of the legs
            String stratUrl = helpers.buildDCOptionStratURL(
                    Math.round(
                            ohh.getAvgPriceOfPosition(LP.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(LP.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    LP,
                    Math.round(
                            ohh.getAvgPriceOfPosition(SP.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(SP.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    SP,
                    Math.round(
                            ohh.getAvgPriceOfPosition(LC.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(LC.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    LC,
                    Math.round(
                            ohh.getAvgPriceOfPosition(SC.details.contract().conid(), logger, impl.getPositionsSync(logger)).doubleValue()
                                    / Double.valueOf(SC.details.contract().multiplier()).doubleValue()*100
                    )/100.00,
                    SC
            );

            // Each leg price in the URL is the position's average cost divided by the contract
            // multiplier, rounded to cents; 2534.0 with multiplier "100" gives 25.34. Positions
            // are requested again for every leg.
            logger.info(stratUrl);
            b4cp.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
            b4cp.printLogAndUI(lang_strings.lookup("quantity") + ": " + filledQuant );
            b4cp.printLogAndUI("OptionStrat: " + stratUrl );

            if( preferences.getBoolean("send_telegram_notification", false) ) {
                TelegramNotifier msgnmpter = new TelegramNotifier();

                StringBuilder msg_builder = new StringBuilder();
                msg_builder.append(lang_strings.lookup("entry") + " "+ preferences.get("nickname_human","")+" Trade");
                msg_builder.append(System.lineSeparator());
                msg_builder.append(lang_strings.lookup("price") + ": "+df2.format(entryPrice));
                msg_builder.append(System.lineSeparator());
                msg_builder.append(lang_strings.lookup("quantity") + ": " +filledQuant);
                msg_builder.append(System.lineSeparator());
                msg_builder.append(stratUrl);

                msgnmpter.sendMessage(preferences.get("telegram_chat_id",""), msg_builder.toString(), logger);
            }

        } else {
            // Reached when all 15 attempts ended with nothing filled.
            oSP.setFillError();
            oSP.setOrderError();
            oSP.setOrderText(lang_strings.lookup("entry_not_filled"));
            b4cp.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }
    }
}
