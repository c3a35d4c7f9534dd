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
 * Two entry routines that each sell one SPY option expiring on the day given by getDTEString(0).
 * Each waits for an indicator signal inside an Eastern-time window, picks a strike by mid price,
 * places the order and waits for the fill.
 */
public class TradeBotModules {

    LanguageLoader lang_strings;
    /**
     * Indicator-driven entry. The side, target premium and contract count all come from the EMA
     * cross direction, not from the caller. If no signal arrives before end_hour, it sleeps until
     * midnight and returns without trading.
     */
    public void execute_SPY_TA(Logger logger, EWrapperImpl wrapper_impl, PropertiesConfiguration config_file, LogFrameTA jf, int start_hour, int end_hour){
        //Build SPY Contract
        String sym = "SPY";
        String exchange = "SMART";
        ContractHelper contract_helper = new ContractHelper();
        Contract spy = contract_helper.get_SPY_etf();
        String optionSide = "";
        double amount = 0.0;
        int xcontracts = 0;
        TrafficLightPanel tl = jf.getTLPanel();
        tl.all_gray();
        tl.wait_green();
        tl.rest_all_subtitles();

        String account = config_file.getString("account_id");
        boolean debug = config_file.getBoolean("debug",false);
        int contracts_multiplier = config_file.getInt("contracts_multiplier");

        // Formating
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", otherSymbols);

        // Helpers
        Helpers util = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //CHECK IF CONNECTED TO TWS
        if (!wrapper_impl.isConnected()) {
            // The reconnect may return a different wrapper. The local is reassigned so every later
            // call uses the live connection.
            wrapper_impl = reconnectTWSifNotConnected(logger,wrapper_impl, config_file);
        }
        // The connection is checked again because the reconnect attempt can fail without throwing.
        if (!wrapper_impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // IB User Specific Parameters -------------------------------------------------------------------------------------------------------------------
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_impl, config_file);

        tl.tws_con_green();
        tl.ul_pricet_orange();

        //VALIDATE UL
        logger.info("Validate: " + spy.symbol());
        ContractDetails spyDetails = wrapper_impl.fetchContractDetailsSynchronously (spy).getFirst();
        if (spyDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }else{
            logger.info("Validated: " + spyDetails.longName());
        }
        tl.ul_price_green();
        tl.indicator_orange();

        // Wait until the EMA cross signal or the cutoff time
        TechnIndicators ti = new TechnIndicators();
        // Polls roughly every 50 seconds while inside the window. The loop ends either on a signal
        // (break) or when the time check turns false.
        while(util.isBeforeTimeEastern(start_hour,end_hour,logger)) {
            tl.indicator_subtitle(util.nowReadable());

            //check vix
            if (!ti.vix_below_30(logger, wrapper_impl)) {
                // A VIX at or above the limit aborts the whole run with an exception, unlike the
                // RSI variant, which just returns.
                throw new RuntimeException("VIX above 30");
            }

            boolean crossed_up = false;
            boolean crossed_down = false;
            try {
                crossed_up = ti.check_ema10_just_crossed_above_ema40_with_dist(logger, wrapper_impl, spyDetails, 0.02);
                crossed_down = ti.check_ema10_just_crossed_below_ema40_with_dist(logger, wrapper_impl, spyDetails, -0.02);
            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
                // Any indicator failure ends the run without an order; there is no retry on the
                // next poll.
                return;
            }

            // XOR accepts only exactly one cross. If both or neither fire, the loop sleeps and
            // polls again.
            if(crossed_up ^ crossed_down){
                if(crossed_up) {
                    // An upward cross sells a put with a 0.40 target premium on 150 contracts. A
                    // downward cross sells a call with 0.30 on 100.
                    optionSide = "P";
                    amount = 0.40;
                    xcontracts = 150;
                }
                if(crossed_down){
                    optionSide = "C";
                    amount = 0.30;
                    xcontracts = 100;
                }

                jf.printLogAndUI("signal");
                break;
            }

            try {
                TimeUnit.SECONDS.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //Wenn zu spät, dann warten und morgen probieren
        if(util.isAfterTimeEastern(start_hour,end_hour,logger)){
            jf.printLogAndUI("after start time, sleep until midnight");
            TimeCalc tc = new TimeCalc();
            tc.sleepUntilMidnight();
            return;
        }

        tl.indicator_subtitle("signal");
        tl.indicator_green();
        double uls_underlyingPosition = getAndPrintUnderlyingPrice(logger, wrapper_impl, spy, spyDetails);
        tl.ul_price_subtitle((spy.symbol() + ": " + uls_underlyingPosition));
        tl.chain_orange();

        // Request Option Chain
        ArrayList<OptChain> optChains = wrapper_impl.reqOptChainGeneric(spyDetails);

        //filter by traiding class
        Predicate<OptChain> f = x -> Objects.equals(x.tradingClass, sym);
        Predicate<OptChain> f1 = x -> Objects.equals(x.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
        OptChain spychains = optChains.stream().filter(f).filter(f1).toList().getFirst();

        //filter for expiry date
        String specified_exp_date = util.getDTEString(0);
        logger.fine("filter for expiry date: " + specified_exp_date);
        // Exact string match against the chain's expirations. If the expiry is missing, the chain
        // light turns red and the run aborts.
        boolean exists = spychains.expirations.contains(specified_exp_date);
        if (exists) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tl.chain_red();
            tl.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
        }

        //filter for strikes
        double underlyingPosition = uls_underlyingPosition;
        List<Double> puts = new ArrayList<>();
        List<Double> calls = new ArrayList<>();
        Set<Double> put_or_calls_strikes = spychains.strikes;
        if(optionSide.equals("P")) {
            // Put strikes lie strictly between underlying - 50 and the underlying, sorted
            // ascending. Example: underlying 500.30 keeps 451 to 500.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 0.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 50.00)) { return true;} else{ return false;} };
            puts = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,puts,specified_exp_date,spy.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
        }

        if(optionSide.equals("C")) {
            // Call strikes lie strictly between the underlying and underlying + 50. Example:
            // underlying 500.30 keeps 501 to 550.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 50.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 0.00)) { return true;} else{ return false;} };
            calls = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("call strikes: " + calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,calls,specified_exp_date,spy.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + calls.toString());
        }
        tl.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Build a List of required Options
        logger.info("Search for Contracts matching the specified criteria.");
        // Up to 5 selection attempts, 5 seconds apart (at most 20 seconds of waiting). The last
        // NoSuchElementException is rethrown.
        int maxTries = 5;
        int tries = 0;
        OptionDetails selectedCall = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));
                // Starts empty, so a side other than "P" or "C" yields no candidates and ends in
                // the exception below.
                List<OptionDetails> details = List.of();
                if (optionSide.equals("P"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(puts, "P", specified_exp_date, logger, wrapper_impl,debug);
                if (optionSide.equals("C"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(calls, "C", specified_exp_date, logger, wrapper_impl,debug);

                // Effectively final copy, because amount is reassigned above and lambdas can only
                // capture effectively final locals.
                final double amountUl = amount;
                // Keeps options whose mid is within plus or minus 0.10 of the target, inclusive,
                // and takes the closest. Example: target 0.40 admits 0.30 to 0.50; mids 0.33 and
                // 0.46 pick 0.46 (0.06 away versus 0.07).
                selectedCall = details.stream()
                        .filter(option -> {
                            if (option.getMidprice() >= amountUl - 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(option -> {
                            if (option.getMidprice() <= amountUl + 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getMidprice() - amountUl))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + selectedCall.toStringSimple());
                break;
            } catch (NoSuchElementException e) {
                tries++;
                if (tries == maxTries) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        logger.info("Contracts Selected.");

        //get Details for the contract
        selectedCall.getDetails().contract(wrapper_impl.fetchContractDetailsSynchronously(selectedCall.getDetails().contract()).getFirst().contract());
        logger.info("Details received.");
        // #################################### CHECKPOINT #######################################

        // first print selected details
        OptionDetails sp = orderHelper.getOptionDetails(selectedCall.getDetails(), wrapper_impl);

        jf.printLogAndUI("Short: ");
        jf.printLogAndUI(sp.toStringSimple());

        tl.chain_green();
        tl.transmit_orange();

        // #################################### TRANSMIT #######################################
        logger.info("Build and Place buy Order");

        // The strategy code 4 and min tick 0.01 are fixed here. The contract count is the one
        // chosen by the signal side.
        int orderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                wrapper_impl, //wrapper impl
                account, //account
                config_file.getString("nickname_human"), //nickname
                contracts_multiplier, //multiplier
                xcontracts, //xcontracts
                true, //p_short
                false, //c_lng
                4, //strat
                sp, // sp
                0.01, // min tick
                false); //debug



        tl.transmit_green();
        tl.wait_for_fill_orange();
        // #################################### VALIDATE ORDER #######################################
        logger.info("Wait for Fill.");
        // Blocks until the entry order is filled or cancelled, and the returned status is what
        // gets reported.
        OpenOrderDetails sp_od = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 5, wrapper_impl, logger, lang_strings);

        jf.printLogAndUI("sp entry order: " );
        jf.printLogAndUI(sp_od.toString());

        tl.wait_for_fill_green();
        tl.attach_exit_orders_green();

        // A Telegram message is sent only when send_telegram_notification is true. It defaults to
        // off if the key is absent.
        if (!config_file.getBoolean("send_telegram_notification", false)) {

        } else {
            TelegramHelpers th = new TelegramHelpers();
            StringBuilder str = new StringBuilder();

            //details
            str.append(lang_strings.getStringById("entry") + " " + config_file.getString("name"));
            str.append(System.lineSeparator());
            str.append("Puts: " + sp_od.getStatus() + ", " + sp_od.getFilled() + ", " + sp_od.getAvgFillPrice() + "$");

            th.sendMessageToUserID(
                    config_file.getString("telegram_chat_id"), str.toString(), logger);
        }
    }

    /**
     * RSI-driven entry. Side ("P" or "C"), target premium and contract count come from the caller.
     * Between start and cutoff, it checks once per minute.
     */
    public void execute_SPY_RSI(Logger logger, EWrapperImpl wrapper_impl, PropertiesConfiguration config_file, LogFrameTA jf, double amount, String optionSide, int contracts, int start, int cutoff){
        //Build SPY Contract
        String sym = "SPY";
        String exchange = "SMART";
        ContractHelper contract_helper = new ContractHelper();
        Contract spy = contract_helper.get_SPY_etf();
        TrafficLightPanel tl = jf.getTLPanel();
        TimeCalc tc= new TimeCalc();
        tl.all_gray();
        tl.wait_green();
        tl.rest_all_subtitles();

        String account = config_file.getString("account_id");
        boolean debug = config_file.getBoolean("debug",false);
        int contracts_multiplier = config_file.getInt("contracts_multiplier");

        // Formating
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        new DecimalFormat("#0.00", otherSymbols);

        // Helpers
        Helpers util = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //CHECK IF CONNECTED TO TWS
        if (!wrapper_impl.isConnected()) {
            wrapper_impl = reconnectTWSifNotConnected(logger,wrapper_impl,config_file);
        }
        if (!wrapper_impl.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // IB User Specific Parameters -------------------------------------------------------------------------------------------------------------------
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_impl, config_file);

        tl.tws_con_green();
        tl.ul_pricet_orange();

        //VALIDATE UL
        logger.info("Validate: " + spy.symbol());
        ContractDetails spyDetails = wrapper_impl.fetchContractDetailsSynchronously (spy).getFirst();
        if (spyDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }else{
            logger.info("Validated: " + spyDetails.longName());
        }
        tl.ul_price_green();
        tl.indicator_orange();

        // Wait until the RSI signal or the cutoff time
        TechnIndicators ti = new TechnIndicators();
        while(util.isBeforeTimeEastern(start,cutoff,logger)) {
            tl.indicator_subtitle(util.nowReadable());

            //check vix
            if (!ti.vix_below_30(logger, wrapper_impl)) {
                // A high VIX ends the run quietly with no order and no exception.
                return;
            }

            // check ema
            if (!ti.above_EMA(logger, wrapper_impl, spyDetails, 20)) {
                // Trading proceeds only while SPY is above its 20-period EMA; otherwise the run
                // ends without an order.
                return;
            }

            //check indicator
            boolean check_vibo = false;
            try {
                check_vibo = ti.check_rsi_indicator(logger, wrapper_impl, spyDetails);
            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
            }

            if(check_vibo){
                jf.printLogAndUI("signal");
                break;
                // if true: all is fine: proceed with order placement
            }else {
                // if false: reenter loop
                tc.sleepUntilnextMinuteStarts();
            }
        }

        //Wenn zu spät, dann warten und morgen probieren
        if(util.isAfterTimeEastern(start,cutoff,logger)){
            jf.printLogAndUI("after start time, sleep until midnight");
            tc.sleepUntilMidnight();
            return;
        }

        tl.indicator_subtitle("signal");
        tl.indicator_green();
        double uls_underlyingPosition = getAndPrintUnderlyingPrice(logger, wrapper_impl, spy, spyDetails);
        tl.ul_price_subtitle((spy.symbol() + ": " + uls_underlyingPosition));
        tl.chain_orange();

        // Request Option Chain
        ArrayList<OptChain> optChains = wrapper_impl.reqOptChainGeneric(spyDetails);

        //filter by traiding class
        Predicate<OptChain> f = x -> Objects.equals(x.tradingClass, sym);
        Predicate<OptChain> f1 = x -> Objects.equals(x.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
        OptChain spychains = optChains.stream().filter(f).filter(f1).toList().getFirst();

        //filter for expiry date
        String specified_exp_date = util.getDTEString(0);
        logger.fine("filter for expiry date: " + specified_exp_date);
        // Exact string match against the chain's expirations. If the expiry is missing, the run
        // aborts.
        boolean exists = spychains.expirations.contains(specified_exp_date);
        if (exists) {
            logger.info(lang_strings.getStringById("con_found"));
        } else {
            tl.chain_red();
            tl.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + specified_exp_date);
        }

        //filter for strikes
        double underlyingPosition = uls_underlyingPosition;
        List<Double> puts = new ArrayList<>();
        List<Double> calls = new ArrayList<>();
        Set<Double> put_or_calls_strikes = spychains.strikes;
        if(optionSide.equals("P")) {
            // Put strikes lie strictly between underlying - 50 and the underlying, sorted
            // ascending.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 0.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 50.00)) { return true;} else{ return false;} };
            puts = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,puts,specified_exp_date,spy.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
        }

        if(optionSide.equals("C")) {
            // Call strikes lie strictly between the underlying and underlying + 50, sorted
            // ascending.
            Predicate<Double> p1 = x -> {if (x < (underlyingPosition + 50.00)) { return true;} else{ return false;} };
            Predicate<Double> p2 = x -> {if (x > (underlyingPosition - 0.00)) { return true;} else{ return false;} };
            calls = put_or_calls_strikes.stream().filter(p1.and(p2)).sorted().collect(Collectors.toList());
            logger.fine("call strikes: " + calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            util.removeOpenPositionAndOrderStrike(logger, wrapper_impl,calls,specified_exp_date,spy.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + calls.toString());
        }

        tl.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Build a List of required Options
        int maxTries = 5;
        int tries = 0;
        OptionDetails selectedCall = null;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));
                // Starts empty, so an optionSide other than "P" or "C" always ends in the
                // exception below.
                List<OptionDetails> details = List.of();
                if (optionSide.equals("P"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(puts, "P", specified_exp_date, logger, wrapper_impl,debug);
                if (optionSide.equals("C"))
                    details = util.validateStrikesAndGetGreeksSPYOnlyAsk(calls, "C", specified_exp_date, logger, wrapper_impl,debug);

                // Effectively final copy of the parameter so the lambdas below can capture it.
                final double amountUl = amount;
                // Keeps options whose mid is within plus or minus 0.10 of amount, inclusive, and
                // takes the one nearest to it.
                selectedCall = details.stream()
                        .filter(option -> {
                            if (option.getMidprice() >= amountUl - 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(option -> {
                            if (option.getMidprice() <= amountUl + 0.10) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(option -> Math.abs(option.getMidprice() - amountUl))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + selectedCall.toStringSimple());
                break;
            } catch (NoSuchElementException e) {
                tries++;
                if (tries == maxTries) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        logger.info("Contracts Selected.");



        //get Details for the contract
        selectedCall.getDetails().contract(wrapper_impl.fetchContractDetailsSynchronously(selectedCall.getDetails().contract()).getFirst().contract());
        logger.info("Details received.");
        // #################################### CHECKPOINT #######################################

        // first print selected details
        OptionDetails sp = selectedCall;

        jf.printLogAndUI("Short: ");
        jf.printLogAndUI(sp.toStringSimple());

        tl.chain_green();
        tl.transmit_orange();

        // #################################### TRANSMIT #######################################
        logger.info("Build and Place buy Order");

        // The contract count is the caller's value; the strategy code 4 and min tick 0.01 are
        // fixed.
        int orderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                wrapper_impl, //wrapper impl
                account, //account
                config_file.getString("nickname_human"), //nickname
                contracts_multiplier, //multiplier
                contracts, //xcontracts
                true, //p_short
                false, //c_lng
                4, //strat
                sp, // sp
                0.01, // min tick
                false); //debug



        tl.transmit_green();
        tl.wait_for_fill_orange();
        // #################################### VALIDATE ORDER #######################################
        logger.info("Wait for Fill.");
        // Blocks until the entry order is filled or cancelled.
        OpenOrderDetails sp_od = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 5, wrapper_impl, logger, lang_strings);

        jf.printLogAndUI("sp entry order: " );
        jf.printLogAndUI(sp_od.toString());

        tl.wait_for_fill_green();
        tl.attach_exit_orders_green();

        // A Telegram message is sent only when send_telegram_notification is true. It defaults to
        // off if the key is absent.
        if (!config_file.getBoolean("send_telegram_notification", false)) {

        } else {
            TelegramHelpers th = new TelegramHelpers();
            StringBuilder str = new StringBuilder();

            //details
            str.append(lang_strings.getStringById("entry") + " " + config_file.getString("name"));
            str.append(System.lineSeparator());
            str.append("Puts: " + sp_od.getStatus() + ", " + sp_od.getFilled() + ", " + sp_od.getAvgFillPrice() + "$");

            th.sendMessageToUserID(
                    config_file.getString("telegram_chat_id"), str.toString(), logger);
        }
    }

}
