package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.SecondarySnapshotHolder;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.SummaryLogFrame;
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
 * Holds the trade modules that run a whole session in one blocking call: connect, wait for a
 * signal, choose strikes, place the entry and report the fill.
 */
public class TradeBotModules {

    /**
     * Every user-facing lookup goes through this field, so it must be set before either module
     * runs.
     */
    LanguageStrings lang_strings;



    /////// BEGIN OF OPENING RANGE BREAKOUT -V2- Module
    public void executeORBV2Trade(Logger logger, EWrapperImpl clientSocket, PropertiesConfiguration base_config, SummaryLogFrame mainframe, DefaultSession session) {
        // Opening range breakout on SPY 0DTE puts. It sells one put leg once price makes a new
        // high above the 9:30–9:45 Eastern range, checking no later than 13:30 Eastern.
        TimeUtils timeUtils = new TimeUtils();
        ContractHelper contractHelper = new ContractHelper();
        String symbol = "SPY";
        String exchange = "SMART";

        Contract contract = contractHelper.get_SPY_etf();
        logger.info(session.toString());
        String sessName = session.getName(); // User facing name for trades
        String right = "P";
        OrderStatusPanel sess = mainframe.getOrder(); // The ui position of the session

        //reset the ui
        sess.resetAll();
        sess.setEntryOk();
        sess.clearAllTexts();

        // Get config vals
        String account_id = base_config.getString("account_id");
        boolean debug = base_config.getBoolean("debug", false);
        int contracts_multiplier = base_config.getInt("contracts_multiplier");


        // Locale.US keeps the dot as the decimal separator whatever the default locale is, so 0.7
        // always prints as "0.70".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!clientSocket.isConnected()) {
            // The reconnect is tried only once. The second check below aborts the run and marks
            // the connection as failed in the panel.
            clientSocket = reconnectTWSifNotConnected(logger, clientSocket, base_config);
        }

        if (!clientSocket.isConnected()) {
            sess.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // Ensure that we are not in a multiple account mode.
        // Check the market data type.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, clientSocket, base_config);

        // only trade on full trading days
        boolean is_todya_a_trading_day = helpers.isTodayAFullTradingDaySPY(clientSocket, logger);

        if (!is_todya_a_trading_day) {
            String msg = "Kein Handel, heute ist kein normaler Handelstag.";
            mainframe.printLogAndUI(msg);
            sess.setEntryWarning();
            sess.setEntryText(msg);
            // Blocks the calling thread until the next day before returning, so nothing else
            // happens in this call on a non-trading day.
            TimeUtils.sleepUntilTomorrow();
            return;
        }

        sess.setConnectionOk();
        sess.setPriceWarning();

        // validate the contract
        logger.info("Validate: " + contract.symbol());
        ContractDetails details = helpers.validateContractWithRetry(clientSocket, logger, contract);
        logger.info("Validated: " + details.longName());

        //check indicator if trade entry condition is true
        logger.info("check indicator");
        sess.setEntryOk();
        sess.setPriceOk();
        sess.setIndicatorWarning();
        TechnIndicators indicators = new TechnIndicators();
        double high_price;
        int attempts = 1;
        /// get the maximum price of the opening range, retry on errors
        while (true) {
            try {
                // A failure waits 20 s and is retried. Because attempts starts at 1 and the check
                // is ++attempts == 3, the second failure rethrows.
                high_price = indicators.high_price_of_timerange(logger, clientSocket, details, mainframe, 9, 30, 9, 45, false, true);
                break;
            } catch (Exception e) {
                mainframe.printLogAndUI("Fehler w\u00E4hrend der Indikator Berechnung " + attempts);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++attempts == 3) {
                    throw e;
                }
            }
        }
        mainframe.printLogAndUI("Einstiegsbedigung pr\u00FCfen.");
        boolean entryCondFulfilled;

        entryCondFulfilled = false;

        // check every minute until 13:30 Eastern whether a new high was made
        while (helpers.isBeforeTimeEastern(13, 30, logger)) {

            // In debug mode the minute wait is skipped, so checks run back to back.
            if (!debug) {
                TimeUtils.sleepUntilNextMinute();
            }

            // attempts is reset on every minute pass, so the failure count never carries over
            // between minutes.
            attempts = 1;
            double lhigh_price;
            boolean currentOver = true;
            // This loop runs one evaluation per minute. It repeats only after an exception (via
            // continue), and the third failure rethrows.
            while (currentOver) {
                try {
                    // Compares the high from 9:50 to 13:30 Eastern against the opening-range high
                    // taken above. It has to be strictly greater to count as a signal.
                    lhigh_price = indicators.high_price_of_timerange(logger, clientSocket, details, mainframe, 9, 50, 13, 30, true, false);
                    // if we get an error, retry up to 3 times
                } catch (Exception e) {
                    mainframe.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + attempts);
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    if (++attempts == 4) {
                        throw e;
                    }
                    continue;
                }
                if (lhigh_price > high_price) {
                    // if this, then break
                    mainframe.printLogAndUI("Neues Hoch: " + decimalFormat.format(lhigh_price));
                    entryCondFulfilled = true;
                    currentOver = false;
                    break;
                    // if not, go to outer while with false
                } else {
                    // force_signal is read on every pass and treats a missing key as false.
                    if (base_config.getBoolean("force_signal", false)) {
                        mainframe.printLogAndUI("forced signal");
                        entryCondFulfilled = true;
                        currentOver = false;
                        break;
                    }
                    logger.info("no signal");
                    // Removes the previous status line when it ends in "erfüllt.", so repeated
                    // misses show as one line instead of one line per minute.
                    if (mainframe.lastWordOfTextarea().equals("erf\u00FCllt.")) {
                        mainframe.deleteLastRowOfTextArea();
                    }
                    mainframe.printLogAndUI("Einstiegsbedigung nicht erf\u00FCllt.");
                    currentOver = false;
                }
            }

            if (entryCondFulfilled) {
                break;
            }

        }

        // Reached either by a signal or by time running out. After 13:30 Eastern the module
        // returns without placing any order.
        if (helpers.isAfterTimeEastern(13, 30, logger)) {
            return;
        }
        sess.setIndicatorOk();
        mainframe.printLogAndUI("Einstiegsbedigung erf\u00FCllt - Trade er\u00F6ffnen");


        // get the current price to caluclate X points away from it
        double und_price = getAndPrintUnderlyingPrice(logger, clientSocket, contract, details);
        sess.setPriceText(contract.symbol() + ": " + und_price);

        // Parameters finished, start the search

        sess.setSearchWarning();

        ArrayList<OptionChainDetails> available_options_con_details_list = clientSocket.reqOptChainGeneric(details);

        // filter the chain for the trading class and the exchange.
        Predicate<OptionChainDetails> filterText = (OptionChainDetails s) -> Objects.equals(s.tradingClass, symbol);
        Predicate<OptionChainDetails> filterText2 = (OptionChainDetails s) -> Objects.equals(s.exchange, exchange);

        // Only the first chain entry that matches both filters is used below. An empty result
        // makes getFirst throw NoSuchElementException.
        List<OptionChainDetails> available_spx_contracts_list = available_options_con_details_list.stream()
                .filter(filterText)
                .filter(filterText2)
                .toList();

        // expiry of today (0 DTE)
        String exp_date;
        exp_date = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + exp_date);

        //print the error
        if (!available_spx_contracts_list.getFirst().expirations.contains(exp_date)) {
            sess.setSearchError();
            sess.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            String err_msg = lang_strings.lookup("no_con_found") + " " + exp_date;
            throw new RuntimeException(err_msg);
        }
        logger.info(lang_strings.lookup("con_found"));

        // keep only the strikes close to the underlying price
        double underlying_price = und_price;
        List<Double> filtered_strikes_puts = new ArrayList<>();
        List<Double> filtered_strikes_calls = new ArrayList<>();
        Set<Double> all_strikes = available_spx_contracts_list.getFirst().strikes;

        if (right.equals("P")) {
            // Keeps strikes strictly between und-20 and und+10, sorted ascending. For example,
            // with und = 500.0 this keeps 481..509 and excludes 480 and 510.
            Predicate<Double> put_side_below_und_plus_10 = (Double v) -> v < underlying_price + 10;
            Predicate<Double> put_side_over_und_20 = (Double v) -> v > underlying_price - 20;
            filtered_strikes_puts = all_strikes.stream()
                    .filter(put_side_below_und_plus_10.and(put_side_over_und_20))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("put strikes: " + filtered_strikes_puts.toString());
            logger.info("removing open positions and orders from the strikes.");
            // Strikes that already carry an open position or order for this expiry and right are
            // taken out here. The list is logged again afterwards to show what remains.
            helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_puts, exp_date, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + filtered_strikes_puts.toString());
        }
        if (right.equals("C")) {
            Predicate<Double> call_side_below_und_plus_20 = (Double v) -> v < underlying_price + 20;
            Predicate<Double> call_side_over_und_10 = (Double v) -> v > underlying_price - 10;
            filtered_strikes_calls = all_strikes.stream()
                    .filter(call_side_below_und_plus_20.and(call_side_over_und_10))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("call strikes: " + filtered_strikes_calls.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_calls, exp_date, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + filtered_strikes_calls.toString());
        }

        sess.setSearchText(lang_strings.lookup("open_trades_removed"));




        // find an option matching the given criteria now
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote best_call_opt_row = null;

        // trials for emergency loop
        int trial = 0;
        //here we have the outer search loop, retry if needed.
        List<OptionQuote> list_with_option_details = List.of();
        // Each run refetches quotes for the same strike list. Only a NoSuchElementException leads
        // to a retry; any other exception leaves the method.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (trial + 1));

                if (right.equals("P")) {
                    list_with_option_details = helpers.validateStrikesAndGetGreeksSPYBidAsk(filtered_strikes_puts, "P", exp_date, logger, clientSocket, debug);
                }

                if (right.equals("C")) {
                    list_with_option_details = helpers.validateStrikesAndGetGreeksSPYBidAsk(filtered_strikes_calls, "C", exp_date, logger, clientSocket, debug);
                }

                // pick the option with the mid price closest to 0.70, within 0.15 of it
                best_call_opt_row = list_with_option_details.stream()
                        .filter(quote -> quote.getMidPrice() >= 0.7 - (double) 0.15)
                        .filter(quote -> quote.getMidPrice() <= 0.7 + (double) 0.15)
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getMidPrice() - 0.7)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Short"));


                logger.info("Short: " + best_call_opt_row.getShortDescription());

            } catch (NoSuchElementException e) {
                mainframe.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                logger.info(e.getMessage());
                // Five runs are made, 5 s apart. After the fifth miss the module returns without
                // an order and without an error.
                if (++trial == 5) {
                    return; //not enough contracts found
                }
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
            break;
        }
        logger.info("Contracts Selected.");

        ContractDetails short_details;

        // The selected contract is replaced with the one TWS returns for it, so the order is built
        // from the full contract. An empty reply throws here.
        short_details = clientSocket.fetchContractDetailsSynchronously(best_call_opt_row.details.contract()).getFirst();

        best_call_opt_row.details.contract(short_details.contract());



        logger.info("Details received.");

        OptionQuote o_sp_p = orderHelper.getOptionDetails(best_call_opt_row.details, clientSocket);
        mainframe.printLogAndUI("Short Leg: ");
        mainframe.printLogAndUI(o_sp_p.getShortDescription());


        sess.setSearchOk();
        sess.setOrderWarning();

        /// SEARCH ENDS HERE ///////////////////

        /////// ORDER: BUILD AND PLACE THE SPY SHORT ENTRY ORDER
        logger.info("Build and Place buy Order");

        int sp_entry_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(
                logger,
                clientSocket,
                account_id,
                sessName,
                contracts_multiplier,
                140.00,
                true,
                false,
                false,
                4,
                o_sp_p,
                0.01,
                true,
                4);

        sess.setOrderOk();
        sess.setFillWarning();

        /// ORDER: ENTRY SHORT ORDER PLACED
        logger.info("Wait for Fill.");
        OpenOrderDetails ooDetails;

        ooDetails = orderHelper.waitForOrderToBeFilledOrCancel(sp_entry_id, 5, clientSocket, logger, lang_strings);
        logger.info("entry order: ");
        logger.info(ooDetails.toString());

        int quantity;
        String order_info_line;
        order_info_line = "Short: " + ooDetails.getStatus() + ", " + ooDetails.getFilled() + ", " + right + ", " + o_sp_p.details.contract().strike() + ", " + decimalFormat.format(ooDetails.getAvgFillPrice()) + "$";
        mainframe.printLogAndUI(order_info_line);

        // Zero filled is treated as no trade: the fill is marked as an error and no notification
        // is sent.
        quantity = (int) ooDetails.getFilled().longValue();

        if (quantity <= 0) {
            sess.setFillError();
            sess.setFillText(lang_strings.lookup("entry_not_filled"));
        } else {
            sess.setFillOk();
            sess.setExitOk();

            // A notification goes out only when something was filled and the flag is set. A
            // missing flag means none is sent.
            if (base_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + base_config.getString("name"));
                sb.append(System.lineSeparator());
                sb.append(order_info_line);
                telegramNotifier.sendMessage(base_config.getString("telegram_chat_id"), sb.toString(), logger);
            }
        }

    }
    /////////////////// END OF OPENING RANGE BREAKOUT -V2- Module



    //////// BEGIN OF TAGESSCHAU MODULE
    public void execute_TagesschauTrade(Logger logger, EWrapperImpl clientSocket, PropertiesConfiguration base_config, SecondarySnapshotHolder snapshotHolder, BaseTradeConfig session_uncast) {
        // Put credit spread on SPXW 0DTE, entered when the minute-chart EMA check turns positive
        // before 14:35 Eastern. The cast throws ClassCastException for any config that is not a
        // DefaultSession.
        DefaultSession session_struct = (DefaultSession) session_uncast;

        ContractHelper contractHelper = new ContractHelper();
        // SPX but the trading class is SPXW
        String symbol = "SPXW";
        String exchange = "CBOE";

        Contract contract = contractHelper.get_SPX_index();
        OrderStatusPanel sess = snapshotHolder.getSnapshot();

        //reset the ui
        sess.resetAll();
        sess.setEntryOk();
        sess.clearAllTexts();

        // Get config vals
        String account_id = base_config.getString("account_id");
        boolean debug = base_config.getBoolean("debug", false);
        int contracts_multiplier = base_config.getInt("contracts_multiplier");


        snapshotHolder.printLogAndUI(session_struct.getName() + " in Ausführung.");

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        if (!clientSocket.isConnected()) {
            clientSocket = reconnectTWSifNotConnected(logger, clientSocket, base_config);
        }

        if (!clientSocket.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, clientSocket, base_config);

        ArrayList with_retry_list_accsum = helpers.getAccSummeryWithRetry(clientSocket, logger);

        double NLV = helpers.getNLVFromAS(logger, base_config, with_retry_list_accsum, clientSocket);
        double MaintMargin = helpers.getMaintMarginFromAS(logger, base_config, with_retry_list_accsum, clientSocket);
        logger.info("NLV: " + NLV);
        logger.info("MaintMargin: " + MaintMargin);

        sess.setConnectionOk();
        sess.setPriceWarning();

        ContractDetails details = helpers.validateContractWithRetry(clientSocket, logger, contract);

        sess.setPriceOk();
        sess.setIndicatorWarning();

        // Check the entry indicator, wait while it gives false
        TechnIndicators indicators = new TechnIndicators();
        TimeUtils timeUtils = new TimeUtils();

        // wait for the indicator to be true or timeout
        boolean fastemakingreen = false;

        // Checks once a minute. Indicator exceptions are only logged and the loop keeps going, so
        // a data error counts as "no signal" for that minute.
        while (helpers.isBeforeTimeEastern(14, 35, logger)) {
            try {
                fastemakingreen = indicators.check_emas_minut_chart_fast_over_slow(logger, clientSocket, details, 5, 10, false);
            } catch (Exception e) {
                logger.info("error during indicator");
                logger.info(e.getMessage());
            }
            if (fastemakingreen || base_config.getBoolean("force_signal", false)) {
                break;
            }
            TimeUtils.sleepUntilNextMinute();
        }

        // With force_signal set the trade opens even without a positive indicator. Otherwise the
        // module returns once 14:35 Eastern has passed.
        if (!fastemakingreen) {
            if (!base_config.getBoolean("force_signal", false)) {
                sess.setIndicatorError();
                snapshotHolder.printLogAndUI("Indikator Negativ");
                return;
            }
        }

        snapshotHolder.printLogAndUI("Indikator Positiv - Open Trade");
        sess.setIndicatorOk();

        // get the current price to caluclate X points away from it
        double und_price = getAndPrintUnderlyingPrice(logger, clientSocket, contract, details);
        sess.setPriceText(contract.symbol() + ": " + und_price);
        sess.setPriceOk();
        sess.setSearchWarning();
        // Parameters finished, start the search

        ArrayList<OptionChainDetails> available_options_con_details_list = clientSocket.reqOptChainGeneric(details);

        // filter the chain for the trading class and the exchange.
        Predicate<OptionChainDetails> filterText = (OptionChainDetails s) -> Objects.equals(s.tradingClass, symbol);
        Predicate<OptionChainDetails> filterText2 = (OptionChainDetails s) -> Objects.equals(s.exchange, exchange);

        List<OptionChainDetails> available_spx_contracts_list = available_options_con_details_list.stream()
                .filter(filterText)
                .filter(filterText2)
                .toList();

        // expiry of today (0 DTE)
        String exp_date;
        exp_date = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + exp_date);

        //print the error
        if (!available_spx_contracts_list.getFirst().expirations.contains(exp_date)) {
            sess.setSearchError();
            sess.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            String err_msg = lang_strings.lookup("no_con_found") + " " + exp_date;
            throw new RuntimeException(err_msg);
        }
        logger.info(lang_strings.lookup("con_found"));

        double underlying_price = und_price;
        List<Double> filtered_strikes = new ArrayList<>();
        Set<Double> all_strikes = available_spx_contracts_list.getFirst().strikes;

        // put strikes from 300 points below up to the underlying price
        Predicate<Double> put_side_below_und_plus_10 = (Double v) -> v < underlying_price + 0;
        Predicate<Double> put_side_over_und_20 = (Double v) -> v > underlying_price - 300;
        filtered_strikes = all_strikes.stream()
                .filter(put_side_below_und_plus_10.and(put_side_over_und_20))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes: " + filtered_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // This variant also gets the account id, unlike the call used for the long strikes below.
        helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, clientSocket, filtered_strikes, exp_date, contract.symbol(), "P", account_id);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + filtered_strikes.toString());

        sess.setSearchText(lang_strings.lookup("open_trades_removed"));


        // find the long by looking at the short - removing the open trades before.


        OptionQuote best_put_opt_row_short = null;
        OptionQuote long_put_strike = null;


        // trials for emergency loop
        int trial = 0;
        //here we have the outer search loop, retry if needed.
        List<OptionQuote> list_with_option_details = List.of();
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (trial + 1));

                list_with_option_details = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(filtered_strikes, "P", exp_date, logger, clientSocket, debug);

                // pick the short with the mid price closest to 2.10, within 0.50 of it
                best_put_opt_row_short = list_with_option_details.stream()
                        .filter(quote -> quote.getMidPrice() >= 2.1 - (double) 0.5)
                        .filter(quote -> quote.getMidPrice() <= 2.1 + (double) 0.5)
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getMidPrice() - 2.1)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Short"));

                logger.info("Short: " + best_put_opt_row_short.getShortDescription());

                // long candidates from 150 to 10 points below the short strike, in steps of 5
                List<Double> filtered_strikes_long = new ArrayList<>();
                // Long strikes are generated arithmetically, not taken from the chain. For
                // example, a short at 5000 gives 4850, 4855, …, 4985, which is 28 strikes, with
                // 4985 the last below 4990.
                double target_strike = best_put_opt_row_short.details.contract().strike() - 150;
                while (target_strike < best_put_opt_row_short.details.contract().strike() - 10) {
                    filtered_strikes_long.add(target_strike);
                    target_strike += 5;
                }
                logger.info("long strikes to check:" + filtered_strikes_long.toString());

                logger.fine("put strikes: " + filtered_strikes_long.toString());
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrike(logger, clientSocket, filtered_strikes_long, exp_date, contract.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + filtered_strikes_long.toString());

                // take the long with the lowest ask, preferring the higher strike
                List<OptionQuote> all_spx_options_list = helpers.validateStrikesAndGetGreeksOnlyAsk(filtered_strikes_long, "P", exp_date, "SPX", logger, clientSocket, debug);
                // Sorted ascending by strike and then reversed, so the highest strike comes first.
                // min keeps the first of equal asks, which means the higher strike wins a tie.
                List<OptionQuote> sorted_valid_options_list = all_spx_options_list.stream().sorted(Comparator.comparing(quote -> quote.details.contract().strike())).toList();
                long_put_strike = sorted_valid_options_list.reversed().stream()
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.askPrice)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " " + "Long"));

                logger.info("Long: " + long_put_strike.getShortDescription());

            } catch (NoSuchElementException e) {
                // Three runs are made here, and the third miss rethrows instead of returning
                // quietly as the breakout module does.
                if (++trial == 3) {
                    throw e; //not enough contracts found
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(e.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
            break;
        }
        logger.info("Contracts Selected.");


        ContractDetails long_details;
        ContractDetails short_details;

        // Both legs are replaced with the contracts TWS returns before the order is built. An
        // empty reply for either leg throws.
        short_details = clientSocket.fetchContractDetailsSynchronously(best_put_opt_row_short.details.contract()).getFirst();
        best_put_opt_row_short.details.contract(short_details.contract());

        long_details = clientSocket.fetchContractDetailsSynchronously(long_put_strike.details.contract()).getFirst();
        long_put_strike.details.contract(long_details.contract());


        logger.info("Details received.");


        /// ORDER BUY ORDER BUILD AND PLACE TRADE
        sess.setSearchOk();
        sess.setOrderWarning();

        /////// ORDER: BUILD AND PLACE THE ENTRY ORDER
        logger.info("Build and Place buy Order");

        int sp_entry_id = orderHelper.entry_order_complete_leg_by_leg_expert(
                logger,
                clientSocket,
                account_id,
                base_config.getString("nickname_human"),
                contracts_multiplier,
                125.00,
                0.00,
                false,
                true,
                4,
                long_put_strike,
                best_put_opt_row_short,
                0.15,
                1,
                3
        );

        sess.setOrderOk();
        sess.setFillWarning();

        /// ORDER: ENTRY ORDER PLACED
        logger.info("Wait for Fill.");
        OpenOrderDetails ooDetails;

        ooDetails = orderHelper.waitForOrderToBeFilledOrCancel(sp_entry_id, 5, clientSocket, logger, lang_strings);
        logger.info("sp entry order: ");
        logger.info(ooDetails.toString());

        int quantity;


        quantity = (int) ooDetails.getFilled().longValue();

        if (quantity <= 0) {
            snapshotHolder.getSnapshot().setFillError();
            snapshotHolder.getSnapshot().setExitError();
            snapshotHolder.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        } else {
            sess.setFillOk();
            sess.setExitOk();
            snapshotHolder.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

            try {
                // Short pause between seeing the fill and reading the positions below.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // average fill prices per share, rounded to cents
            double short_price_double = Math.round(orderHelper.getAvgPriceOfPosition(best_put_opt_row_short.details.contract().conid(), logger, clientSocket.getPositionsSync(logger)).doubleValue() / Double.valueOf(best_put_opt_row_short.details.contract().multiplier()) * 100.0) / 100.0;

            // Positions are fetched again for the long leg rather than reusing the list from the
            // short leg.
            double long_price_double = Math.round(orderHelper.getAvgPriceOfPosition(long_put_strike.details.contract().conid(), logger, clientSocket.getPositionsSync(logger)).doubleValue() / Double.valueOf(long_put_strike.details.contract().multiplier()) * 100.0) / 100.0;

            String short_optionstrat_url = helpers.buildBPSOptionStratURL(long_price_double, long_put_strike, short_price_double, best_put_opt_row_short);

            snapshotHolder.printLogAndUI(lang_strings.lookup("quantity") + ": " + quantity);
            snapshotHolder.printLogAndUI("OptionStrat: " + short_optionstrat_url);


            if (base_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + base_config.getString("name"));
                sb.append(System.lineSeparator());
                sb.append("Status: " + ooDetails.getStatus() + ", Quantity: " + quantity);
                sb.append(System.lineSeparator());
                sb.append(short_optionstrat_url);
                sb.append(System.lineSeparator());
                telegramNotifier.sendMessage(base_config.getString("telegram_chat_id"), sb.toString(), logger);
            }

        }

        return;
    }



}
