package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.PrimarySnapshotHolder;
import de.ralteno.twsorderbot.utils.ReportFrame;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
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
 * lang_strings is dereferenced for every user message in both methods, so it must be assigned
 * before either method runs.
 */
public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * Runs the trading module for SPY (S&P 500 ETF).
     * It uses the Relative Strength Index (RSI) indicator to generate trading signals.
     *
     * @param logger            The logger instance for logging messages.
     * @param c                 The EWrapperImpl instance for interacting with the TWS CLient.
     * @param configuration The Configurationfile from the loaded trade-definition
     * @param snapshotHolder    The snapshot holder containing the order status panel.
     * @param targetPrice       The target price for the option contract.
     * @param right             The option right (Call or Put) for the option contract.
     * @param quantity          The quantity of the option contract.
     * @param hour              The hour (US Eastern) until which the signal is checked.
     * @param minute            The minute of that hour until which the signal is checked.
     * @throws RuntimeException if there is no connection to TWS, if the underlying contract is not found
     *                          or if no contract is found for the expiry date.
     */
    public void execute_SPY_RSI(Logger logger, EWrapperImpl c, PropertiesConfiguration configuration, PrimarySnapshotHolder snapshotHolder, double targetPrice, String right, int quantity, int hour, int minute) {

        ContractHelper cf = new ContractHelper();
        String symbol = "SPY";
        String exchange = "SMART";
        Contract s_und = cf.get_SPY_etf();



        OrderStatusPanel order = snapshotHolder.getSnapshot();
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        // The status panel is reset first. Each stage is then set to warning while it runs and to
        // ok once it passes, so an exception leaves the failing stage showing its warning.
        order.resetAll();
        order.setEntryOk();
        order.clearAllTexts();
        String accountId = configuration.getString("account_id");
        boolean debug_verbose = configuration.getBoolean("debug", false);
        int multiplier = configuration.getInt("contracts_multiplier");
        DecimalFormatSymbols symbols_us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat_us = new DecimalFormat("#0.00", symbols_us);
        Helpers helper_functions = new Helpers();
        OrderHelper orderHelper = new OrderHelper();




        // reconnect to TWS if the connection was lost and throw if there is still no connection
        if (!c.isConnected()) {
            // Only the local reference is replaced, so the caller keeps its own EWrapperImpl
            // object.
            c = reconnectTWSifNotConnected(logger, c, configuration);
        }
        if (!c.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, c, configuration);

        order.setConnectionOk();
        order.setPriceWarning();


        logger.info("Validate: " + s_und.symbol());
        ContractDetails delta_und;
        // The null branch covers a null first element. An empty result makes getFirst() throw
        // NoSuchElementException instead.
        if ((delta_und = c.fetchContractDetailsSynchronously(s_und).getFirst()) == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info("Validated: " + delta_und.longName());
        order.setPriceOk();




        order.setIndicatorWarning();


        TechnIndicators technIndicators = new TechnIndicators();

        boolean signal = false;


        // The loop polls once a minute until the Eastern cutoff. The VIX and EMA gates return
        // straight away with no order and without the sleep until tomorrow.
        while (helper_functions.isBeforeTimeEastern(hour, minute, logger)) {

            order.setIndicatorText(helper_functions.nowReadable());

            if (!technIndicators.vix_below_value(logger, c, 30)) {
                return;
            }
            if (!technIndicators.above_EMA(logger, c, delta_und, 20)) {
                return;
            }


            // An exception here leaves signal false, so that minute counts as no signal and
            // polling continues.
            try {
                signal = technIndicators.check_rsi_indicator(logger, c, delta_und);

            } catch (Exception e) {
                logger.info(e.getMessage());
                logger.info("error during indicator");
            }


            if (signal) {
                snapshotHolder.printLogAndUI("signal");
                break;
            } else {
                dateTimeUtils.sleepUntilNextMinute();
            }

        }



        // ---  open contract selection ---


        if (helper_functions.isAfterTimeEastern(hour, minute, logger)) {
            snapshotHolder.printLogAndUI("after start time, sleep until midnight");
            dateTimeUtils.sleepUntilTomorrow();
            return;
        }

        order.setIndicatorText("signal");
        order.setIndicatorOk();
        // ---  Entry Order ---
        double price_underlying = getAndPrintUnderlyingPrice(logger, c, s_und, delta_und);
        order.setPriceText(s_und.symbol() + ": " + price_underlying);


        order.setSearchWarning();


        ArrayList<OptionChainDetails> opts_und_t = c.reqOptChainGeneric(delta_und);


        //filter the option parameters for the correct one
        Predicate<OptionChainDetails> tradingFilter = o -> Objects.equals(o.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = o -> Objects.equals(o.exchange, exchange);

        // getFirst() throws NoSuchElementException when no chain entry matches both the trading
        // class and the exchange.
        OptionChainDetails thirdFridayMonth = opts_und_t
                .stream()
                .filter(tradingFilter)
                .filter(exchangeFilter)
                .toList().getFirst();


        String expiryStringFilter = helper_functions.getDTEString(0);
        logger.fine( "filter for expiry date: " + expiryStringFilter);



        // examine expirations
        if ( thirdFridayMonth.expirations.contains(expiryStringFilter) ) {
            logger.info(lang_strings.lookup("con_found"));
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            ;
            Set<Double> tmpStrikes = thirdFridayMonth.strikes;

            if (right.equals("P")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The put window is price - 50 < k < price, strict on both ends. Example: 500.30
                // gives 450.30 < k < 500.30.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 0) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 50) return true;
                    else return false;
                };

                putStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + putStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, putStrikes, expiryStringFilter, s_und.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + putStrikes.toString());

            }

            if (right.equals("C")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The call window is price < k < price + 50. Example: 500.30 gives 500.30 < k <
                // 550.30.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 50) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 0) return true;
                    else return false;
                };

                callStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + callStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, callStrikes, expiryStringFilter, s_und.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");


                logger.fine("call after filter" + callStrikes.toString());

            }


            order.setSearchText(lang_strings.lookup("open_trades_removed"));

            // Only NoSuchElementException is retried: up to 5 attempts with 5 s between them,
            // after which the last exception is rethrown. Any other exception ends the method at
            // once.
            int i = 0;
            OptionQuote entry_short;
            while (true) {
                try {

                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    // When right is neither "P" nor "C", the candidate list stays empty, so every
                    // attempt fails and the retries run out.
                    List<OptionQuote> candidates_new_tmp = List.of();
                    if (right.equals("P")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPYOnlyAsk(putStrikes, "P", expiryStringFilter, logger, c, debug_verbose);
                    }
                    if (right.equals("C")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPYOnlyAsk(callStrikes, "C", expiryStringFilter, logger, c, debug_verbose);
                    }

                    // get short entry leg
                    double delta_und_value = targetPrice;

                    // Only candidates whose mid is within ±0.10 of targetPrice, both ends
                    // inclusive, qualify, and the one nearest the target wins. Example: a target
                    // of 1.50 accepts mids from 1.40 to 1.60.
                    entry_short = candidates_new_tmp
                            .stream()
                            .filter(a -> { if (a.getMidPrice() >= (delta_und_value - 0.10)) return true; return false; })
                            .filter(a -> { if (a.getMidPrice() <= (delta_und_value + 0.10)) return true; return false; })
                            .min(Comparator.comparingDouble(a -> Math.abs(a.getMidPrice() - delta_und_value)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));


                    logger.info("Short: " + entry_short.getShortDescription());


                    break;

                } catch (NoSuchElementException e) {
                    i++;
                    if (i == 5) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            logger.info("Contracts Selected.");


            // The chosen contract is replaced by a freshly fetched one before the order is built.
            // An empty result throws here.
            Contract optionContract = c.fetchContractDetailsSynchronously(entry_short.details.contract()).getFirst().contract();
            entry_short.details.contract(optionContract);
            logger.info("Details received.");

            snapshotHolder.printLogAndUI("Short: ");
            snapshotHolder.printLogAndUI(entry_short.getShortDescription());


            order.setSearchOk();
            order.setOrderWarning();



            logger.info("Build and Place buy Order");
            // create order and place
            int entry_order_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger, c, accountId, configuration.getString("nickname_human"), multiplier, quantity, false, true, false, 4, entry_short, 0.01, false, 3);


            order.setOrderOk();
            order.setFillWarning();



            logger.info("Wait for Fill.");
            // sleep and wait for fill
            OpenOrderDetails openOrder = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, c, logger, lang_strings);
            snapshotHolder.printLogAndUI("sp entry order: ");
            snapshotHolder.printLogAndUI(openOrder.toString());



            order.setFillOk();
            order.setExitOk();


            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder email_build = new StringBuilder();
                email_build.append(lang_strings.lookup("entry") + " " +configuration.getString("name"));
                email_build.append(System.lineSeparator());
                email_build.append("Puts: " + openOrder.getStatus() + ", " + openOrder.getFilled() + ", " + openOrder.getAvgFillPrice() + "$");

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), email_build.toString(), logger);
            }



        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
        }

    }


    /**
     * Executes the algorithm for SPX (S&P 500 Index) options trading using the Relative Strength Index (RSI) indicator.
     * The algorithm checks for trading signals and places an order accordingly.
     *
     * @param logger          The logger instance.
     * @param c               TWS connection implementation instance.
     * @param configuration   The properties configuration.
     * @param reportFrame     The report frame instance.
     * @param entryTimeHour   The hour for entry time.
     * @param entryTimeMinute The minute for entry time.
     * @throws RuntimeException Thrown when there is no connection to TWS.
     */
    public void execute_SPX_RSI(Logger logger, EWrapperImpl c, PropertiesConfiguration configuration, ReportFrame reportFrame, int entryTimeHour, int entryTimeMinute) {

        // Only puts are traded here, and every branch below that depends on the right follows this
        // value.
        String right = "P";

        ContractHelper cf = new ContractHelper();
        String symbol = "SPXW";
        String exchange = "CBOE";
        Contract s_und = cf.get_SPX_index();


        OrderStatusPanel order = reportFrame.getOrder();
        DateTimeUtils dateTimeUtils = new DateTimeUtils();
        order.resetAll();
        order.clearAllTexts();
        String accountId = configuration.getString("account_id");
        boolean debug_verbose = configuration.getBoolean("debug", false);
        int multiplier = configuration.getInt("contracts_multiplier");
        // Locale.US fixes the decimal separator as a dot whatever the default locale is. Example:
        // 1234.5 prints as 1234.50.
        DecimalFormatSymbols symbols_us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat_us = new DecimalFormat("#0.00", symbols_us);
        Helpers helper_functions = new Helpers();
        OrderHelper orderHelper = new OrderHelper();




        // reconnect to TWS if the connection was lost and throw if there is still no connection
        if (!c.isConnected()) {
            c = reconnectTWSifNotConnected(logger, c, configuration);
        }
        if (!c.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }


        logger.info("Validate: " + s_und.symbol());
        ContractDetails delta_und = helper_functions.validateContractWithRetry(c, logger, s_und);
        logger.info("Validated: " + delta_und.longName());




        TechnIndicators technIndicators = new TechnIndicators();
        boolean signal;

        // Each pass waits for the next minute, except in debug mode. It then re-evaluates the
        // indicators and repeats until a signal arrives or the entry time has passed.
        while (helper_functions.isBeforeTimeEastern(entryTimeHour, entryTimeMinute, logger)) {

            order.resetAll();
            order.clearAllTexts();
            order.setEntryWarning();

            if(!debug_verbose) {
                dateTimeUtils.sleepUntilNextMinute();
            }



            order.setEntryOk();
            order.setPriceOk();


            order.setIndicatorWarning();
            int i = 1;
            while (true) {
                try {
                    // both indicators are always evaluated
                    boolean intradayChangePositive = technIndicators.intraday_change_positive_percent(logger, c, delta_und, 0.0);
                    boolean rsiCrossedAbove = technIndicators.check_rsi_crossed_above_minut_chart(logger, c, delta_und, 9, 30);
                    signal = intradayChangePositive && rsiCrossedAbove;
                } catch (Exception e) {
                    String message = "error during condition calc, sleep 10 sec, retry nr: " + i;
                    reportFrame.verifyLogger();
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    i += 1;
                    if (i == 4) {
                        throw e;
                    }
                    continue;
                }
                break;
            }

            if (!signal) {
                // With force_signal set, the first minute without a signal is treated as a signal
                // and the loop ends.
                boolean forceSignal = configuration.getBoolean("force_signal", false);
                if (forceSignal){
                    reportFrame.verifyLogger();
                    break;
                }
                logger.info("no signal");
            } else {
                break;
            }
        }



        // check if time is still before trade end time
        if (helper_functions.isAfterTimeEastern(entryTimeHour, entryTimeMinute, logger)) {
            reportFrame.verifyLogger();
            dateTimeUtils.sleepUntilTomorrow();
            return;
        }

        // check if max number of parallel trades is reached
        String uniqueOrderRefName = configuration.getString("nickname_human");
        // This counts existing single-leg orders whose orderRef contains nickname_human. When the
        // count reaches max_parallel_open_positions, no new trade is opened. Example: a limit of 2
        // with 2 open means return.
        ArrayList singleLegOrders = helper_functions.getSingleLegOrdersWithOrderRefContaining(logger, c, uniqueOrderRefName, accountId);
        int numberOfSingleLegOrders = singleLegOrders.size();
        int maxParallelTrades = configuration.getInt("max_parallel_open_positions");
        if ( numberOfSingleLegOrders >= maxParallelTrades) {
            reportFrame.verifyLogger();
            logger.info(singleLegOrders.toString());
            return;
        }

        reportFrame.verifyLogger();

        order.setIndicatorText("signal");
        order.setIndicatorOk();
        // ---  Entry Order ---
        double price_underlying = getAndPrintUnderlyingPrice(logger, c, s_und, delta_und);
        order.setPriceText(s_und.symbol() + ": " + price_underlying);


        order.setSearchWarning();


        ArrayList<OptionChainDetails> opts_und_t = c.reqOptChainGeneric(delta_und);


        //filter the option parameters for the correct one
        Predicate<OptionChainDetails> tradingFilter = o -> Objects.equals(o.tradingClass, symbol);
        Predicate<OptionChainDetails> exchangeFilter = o -> Objects.equals(o.exchange, exchange);

        OptionChainDetails thirdFridayMonth = opts_und_t
                .stream()
                .filter(tradingFilter)
                .filter(exchangeFilter)
                .toList().getFirst();


        String expiryStringFilter = helper_functions.getDTEString(0);
        logger.fine( "filter for expiry date: " + expiryStringFilter);



        // examine expirations
        if ( thirdFridayMonth.expirations.contains(expiryStringFilter) ) {
            logger.info(lang_strings.lookup("con_found"));
            List<Double> putStrikes = new ArrayList<>();
            List<Double> callStrikes = new ArrayList<>();
            ;
            Set<Double> tmpStrikes = thirdFridayMonth.strikes;

            if (right.equals("P")) {

                // filter strikes around the underlying price

                double price = price_underlying;
                // The put window is price - 20 < k < price + 10, strict on both ends, so strikes
                // up to 10 points in the money are included. Example: 5000.40 gives 4980.40 < k <
                // 5010.40.
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k < price + 10) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k > price - 20) return true;
                    else return false;
                };

                putStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterAfter.and(strikeFilterBefore))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + putStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, putStrikes, expiryStringFilter, s_und.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + putStrikes.toString());

            }

            if (right.equals("C")) {

                // filter strikes around the underlying price
                double price = price_underlying;
                // The call window is price - 10 < k < price + 20. The predicates are and-combined,
                // so their order does not change the result.
                Predicate<Double> strikeFilterBefore = k -> {
                    if (k < price + 20) return true;
                    else return false;
                };
                Predicate<Double> strikeFilterAfter = k -> {
                    if (k > price - 10) return true;
                    else return false;
                };


                callStrikes = tmpStrikes
                        .stream()
                        .filter(strikeFilterBefore.and(strikeFilterAfter))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + callStrikes.toString());


                // remove open trades
                logger.info("removing open positions and orders from the strikes.");
                helper_functions.removeOpenPositionAndOrderStrike(logger, c, callStrikes, expiryStringFilter, s_und.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");


                logger.fine("call after filter" + callStrikes.toString());

            }


            order.setSearchText(lang_strings.lookup("open_trades_removed"));

            int i = 0;
            OptionQuote entry_short;
            while (true) {
                try {

                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    List<OptionQuote> candidates_new_tmp = List.of();
                    if (right.equals("P")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPXWOnlyBidAsk(putStrikes, "P", expiryStringFilter, logger, c, debug_verbose);
                    }
                    if (right.equals("C")) {
                        candidates_new_tmp = helper_functions.validateStrikesAndGetGreeksSPXWOnlyBidAsk(callStrikes, "C", expiryStringFilter, logger, c, debug_verbose);
                    }

                    // get short entry leg
                    // select the contract closest to the underlying price
                    entry_short = candidates_new_tmp
                            .stream()
                            .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - price_underlying)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));


                    logger.info("Short: " + entry_short.getShortDescription());


                    break;

                } catch (NoSuchElementException e) {
                    i++;
                    if (i == 5) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }


            // When the selected short's mid is above 12, the run ends with no order. The panel
            // stays in its search state.
            if (entry_short.getMidPrice() > 12) {
                reportFrame.verifyLogger();
                return;
            }

            logger.info("Contracts Selected.");


            // The chosen contract is replaced by a freshly fetched one before the order is built.
            // An empty result throws here.
            Contract optionContract = c.fetchContractDetailsSynchronously(entry_short.details.contract()).getFirst().contract();
            entry_short.details.contract(optionContract);
            logger.info("Details received.");





            order.setSearchOk();
            order.setOrderWarning();


            // The account summary is fetched once, so net liquidation and maintenance margin come
            // from the same snapshot.
            ArrayList accountSummery_1 = helper_functions.getAccSummeryWithRetry(c, logger);

            double netLiq = helper_functions.getNLVFromAS(logger, configuration, accountSummery_1, c);
            double maintenanceMargin = helper_functions.getMaintMarginFromAS(logger, configuration, accountSummery_1, c);


            if (configuration.getBoolean("buy_longs_if_needed", false)) {
                double initial_margin_short = orderHelper.check_margin_for_entry(logger, c, accountId, multiplier, entry_short);
                logger.info("required initial margin for the trade in base currency: " + decimalFormat_us.format(initial_margin_short));
                // This adds a 20% safety markup. Example: 8,000 becomes 9,600.
                initial_margin_short = initial_margin_short * 1.2;
                logger.info("required initial margin for the trade in base currency with 20% markup: " + decimalFormat_us.format(initial_margin_short));

                // check if sufficient for the short leg
                if (initial_margin_short == 0) {
                    logger.info("error during calc of initial margin");

                } else if (initial_margin_short > 0) {

                    // Example: net liquidation 100,000, maintenance 60,000 and marked-up initial
                    // margin 45,000 give -5,000. A negative result triggers buying a protective
                    // long.
                    double excessLiquidity = netLiq - maintenanceMargin - initial_margin_short;
                    logger.info("excess liquidity after trade: " + decimalFormat_us.format(excessLiquidity));

                    // check if enough excess liquidity for naked put
                    if (excessLiquidity < 0) {

                        logger.info("excess liquidity insufficient");
                        List<OptionQuote> long_puts = List.of();
                        if (right.equals("P")) {
                            double short_strike = entry_short.details.contract().strike();
                            // Long put strikes lie strictly between short strike - 160 and the
                            // short strike. Example: a short at 5000 gives 4840 < k < 5000, so the
                            // 150-point target of 4850 is inside the window.
                            Predicate<Double> strikeFilterOTM = k -> {
                                if (k < short_strike) return true;
                                else return false;
                            };
                            double short_strike2 = short_strike;
                            Predicate<Double> strikeFilterMaxDist = k -> {
                                if (k > short_strike2 - 160) return true;
                                else return false;
                            };


                            List<Double> longputStrikes = tmpStrikes
                                    .stream()
                                    .filter(strikeFilterOTM.and(strikeFilterMaxDist))
                                    .sorted()
                                    .collect(Collectors.toList());

                            long_puts = helper_functions.validateStrikesAndGetGreeksOnlyAsk(longputStrikes, "P", expiryStringFilter, "SPX", logger, c, debug_verbose);
                        }


                        if (right.equals("C")) {
                            double short_strike = entry_short.details.contract().strike();
                            // For calls the window mirrors the put case. A short at 5000 gives
                            // 5000 < k < 5160.
                            Predicate<Double> strikeFilterOTM = k -> {
                                if (k < short_strike + 160) return true;
                                else return false;
                            };
                            double short_strike2 = short_strike;
                            Predicate<Double> strikeFilterMaxDist = k -> {
                                if (k > short_strike2) return true;
                                else return false;
                            };


                            List<Double> longputStrikes = tmpStrikes
                                    .stream()
                                    .filter(strikeFilterOTM.and(strikeFilterMaxDist))
                                    .sorted()
                                    .collect(Collectors.toList());

                            long_puts = helper_functions.validateStrikesAndGetGreeksOnlyAsk(longputStrikes, "C", expiryStringFilter, "SPX", logger, c, debug_verbose);
                        }

                        // get long leg: first the leg closest to 150 points from the short strike, then the leg closest to the short strike that is not more expensive than it
                        double target_price;
                        double short_strike = entry_short.details.contract().strike();

                        if (entry_short.details.contract().right().getApiString().equals("P")) {
                            target_price = short_strike - 150;

                        } else {
                            target_price = short_strike + 150;
                        }

                        OptionQuote entry_long_max_dist = long_puts
                                .stream()
                                .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - target_price)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
                        logger.info("Long Max Dist: " + entry_long_max_dist.getShortDescription());

                        // The max-distance leg passes this filter itself whenever its ask is not
                        // NaN. So this orElseThrow is reached only when long_puts is empty, and
                        // the search above has already thrown in that case.
                        OptionQuote entry_long_same_price = long_puts
                                .stream()
                                .filter( a -> {
                                    if (a.askPrice <= entry_long_max_dist.askPrice) return true;
                                    return false;})
                                .min(Comparator.comparingDouble(a -> Math.abs(a.details.contract().strike() - short_strike)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
                        logger.info("Long Same Price: " + entry_long_same_price.getShortDescription());


                        // compare the distances of both long legs to the short strike
                        OptionQuote long_choice = entry_long_max_dist;
                        double entry_long_same_price_dist = Math.abs(short_strike - entry_long_same_price.details.contract().strike());
                        double entry_long_max_dist_dist = Math.abs(short_strike - entry_long_max_dist.details.contract().strike());
                        // The same-price leg wins only when it is strictly nearer to the short
                        // strike; a tie keeps the max-distance leg. Example: short 5000,
                        // max-distance leg 4850 (distance 150), same-price leg 4900 (distance
                        // 100), so 4900 is bought.
                        if (entry_long_same_price_dist < entry_long_max_dist_dist) {
                            logger.info("long same price is cheaper, use this one");
                            // if so, use this one
                            long_choice = entry_long_same_price;
                        }


                        reportFrame.verifyLogger();
                        // The long leg is bought before the short order is placed, so the margin
                        // relief is in place when the short is submitted.
                        orderHelper.buy_long_for_margin_mkt_order(logger, c, accountId, configuration.getString("nickname_human"), multiplier, long_choice);

                    } else {
                        logger.info("excess liquidity sufficient");
                    }
                }
            }

            logger.info("Build and Place buy Order");
            // create order and place buy order for short option

            int tickSpring = 50;
            int ibOrderId =  orderHelper.entry_order_complete_leg_by_leg_Short_only_SPXW(logger, c, accountId, configuration.getString("nickname_human"), multiplier, 0.00, 3, 15, price_underlying, tickSpring, 20, entry_short);

            order.setOrderOk();
            order.setFillWarning();


            logger.info("Wait for Fill.");
            // sleep and wait for fill
            OpenOrderDetails openOrder = orderHelper.waitForOrderToBeFilledOrCancel(ibOrderId, 1, c, logger, lang_strings);
            reportFrame.verifyLogger();
            reportFrame.verifyLogger();


            // longValue() drops any fractional fill, and the int cast assumes the fill count fits
            // in an int.
            int currentFilledNumberShort = (int)openOrder.getFilled().longValue();
            double avg_fill_price_short_leg = openOrder.getAvgFillPrice();


            order.setFillOk();
            order.setExitOk();


            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder email_build = new StringBuilder();
                email_build.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                email_build.append(System.lineSeparator());
                email_build.append("Puts: " + openOrder.getStatus() + ", " + currentFilledNumberShort + ", " + avg_fill_price_short_leg + "$");

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), email_build.toString(), logger);
            }




        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiryStringFilter);
        }


    }





}
