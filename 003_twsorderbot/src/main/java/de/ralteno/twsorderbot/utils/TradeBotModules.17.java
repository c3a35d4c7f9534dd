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
 * The TradeBotModules class provides reusable modules for the Trade bot that can be used in multiple
 * processes.
 * It includes modules for retrieving market data and placing orders based on user-defined criteria.
 */
public class TradeBotModules {

    /**
     * Source of the localized texts used in exceptions and log lines. Both execute methods
     * dereference it, so it has to be set before either one is called.
     */
    LanguageLoader lang_strings;

    /**
     * Executes the SPX RSI (Relative Strength Index) trading strategy based on the provided parameters.
     *
     * @param logger The Logger instance for logging messages.
     * @param m_client The EWrapperImpl instance for communicating with the Interactive Brokers API.
     * @param configurationClient The PropertiesConfiguration instance for accessing user configuration settings.
     * @param gtg_panel        The Panel containing the Traffic Light Rectangles required for building GUI.
     * @param target_delta The target mid price for selecting the short option contract.
     * @param order_side The option right ("P" or "C") to trade.
     * @param number_contracts The number of contracts to trade.
     * @param start_time The start time of the trading session.
     * @param end_time The end time of the trading session.
     */
    public void execute_SPX_RSI(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configurationClient, LogFrameTA gtg_panel, double target_delta, String order_side, int number_contracts, int start_time, int end_time) {

        // Flow: connect, validate the SPX index, wait minute by minute for a signal inside the
        // trading window, pick one strike of the requested right for the expiry from
        // getDTEString(0), send one short entry order and wait for it.
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "SPXW";
        String index_exchange = "CBOE";
        Contract contract1 = contractHelper.get_SPX_index();

        TrafficLightPanel tlPanel = gtg_panel.getTLPanel();
        TimeCalc time_calc = new TimeCalc();

        tlPanel.all_gray();
        tlPanel.wait_green();

        tlPanel.rest_all_subtitles();

        String account_number = configurationClient.getString("account_id");
        boolean run_debug = configurationClient.getBoolean("debug", false);
        int multiplier = configurationClient.getInt("contracts_multiplier");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Use Locale.US for dot as decimal point
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();

        // The reconnect may return a different client. m_client is reassigned so every later
        // request goes through the returned instance, and the next check stops the run when it is
        // still not connected.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configurationClient);
        }

        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configurationClient);

        tlPanel.tws_con_green();
        tlPanel.ul_pricet_orange();


        logger.info("Validate: " + contract1.symbol());
        ContractDetails contractDetails1;
        contractDetails1 = m_client.fetchContractDetailsSynchronously(contract1).getFirst();
        if (contractDetails1 == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + contractDetails1.longName());

        tlPanel.ul_price_green();
        tlPanel.indicator_orange();

        TechnIndicators technIndicators = new TechnIndicators();

        boolean signal = false;
        // Each outer pass sleeps until the next minute starts, and the labeled continue below is
        // the only way back to it. The loop ends when the time check fails, or when a real or
        // forced signal breaks out of both loops.
        wait_for_signal:
        while (true) {
            if (!(helpers.isBeforeTimeEastern(start_time, end_time, logger))) break;

            tlPanel.indicator_subtitle(helpers.nowReadable());

            time_calc.sleepUntilnextMinuteStarts();

            int run_nr = 0;
            while (true) {
                try {
                    // Both filters must pass before the RSI is read. If either is false, the inner
                    // loop checks again without sleeping.
                    if (!(technIndicators.vix_below_30(logger ,m_client) &&
                            technIndicators.above_EMA(logger, m_client, contractDetails1, 5))) continue;
                } catch (Exception e) {
                    gtg_panel.printLogAndUI("error, sleep 5 sec, retry nr: " + (run_nr));
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    run_nr++;
                    // run_nr counts only failures of the VIX/EMA check and starts at 0 every
                    // minute. The 5 second sleep comes before the count is tested, so the first
                    // failure retries after 5 s and the second rethrows after another 5 s.
                    if (run_nr == 2) { // raise exception now, after 2 tries
                        throw e;
                    }
                    continue;
                }
                try {
                    // An exception here is only logged. signal is always false when this line is
                    // reached, so a failed read counts as no signal for this minute.
                    signal = technIndicators.check_rsi_indicator(logger, m_client, contractDetails1);
                } catch (Exception e) {
                    logger.info(e.getMessage());
                    logger.info("error during indicator");
                }
                if (!signal) {
                    // force_signal lets the run go on to strike selection without an RSI signal.
                    // It is read from configuration on every check.
                    if (configurationClient.getBoolean("force_signal", false)) {
                        gtg_panel.printLogAndUI("forced signal");
                        break;
                    } else {
                        continue wait_for_signal; // no signal, try again at the next minute
                    }
                }
                break;
            }
            break;
        }
        // when past the end time, sleep until the end of the day
        if (helpers.isAfterTimeEastern(start_time, end_time, logger)) {
            gtg_panel.printLogAndUI("after start time, sleep until midnight");
            time_calc.sleepUntilMidnight();
            return;
        }
        gtg_panel.printLogAndUI("signal");
        tlPanel.indicator_subtitle("signal");

        tlPanel.indicator_green();


        // get the current underlying price
        double ul_price = getAndPrintUnderlyingPrice(logger, m_client, contract1, contractDetails1);
        tlPanel.ul_price_subtitle(contract1.symbol() +": " + ul_price);

        tlPanel.chain_orange();

        ArrayList<OptChain> op = m_client.reqOptChainGeneric(contractDetails1);

        Predicate<OptChain> tradingClassPredicate = opt -> Objects.equals(opt.tradingClass, tradingClass);
        Predicate<OptChain> exchangePredicate = opt -> Objects.equals(opt.exchange, index_exchange);

        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE. If
        // several chains match, only the first is used.
        OptChain options_chain = op.stream()
                .filter(tradingClassPredicate)
                .filter(exchangePredicate)
                .toList().getFirst();

        String expDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expDate);

        if (options_chain.expirations.contains(expDate)) {
            logger.info(lang_strings.getStringById("con_found"));

            // get current price
            double current_ul_price = ul_price;
            List<Double> puts_filter = new ArrayList<>();
            List<Double> calls_filter = new ArrayList<>();

            // get all strikes of the chain, filter and sort them
            Set<Double> strikes = options_chain.strikes;

            // order_side must be exactly "P" or "C". Any other value leaves the candidate list
            // empty, so every run below fails and the fifth one throws NoSuchElementException.
            if (order_side.equals("P")) {
                // Puts take strikes strictly below the underlying price and less than 100 points
                // under it; calls mirror this above the price. A strike equal to the price is in
                // neither list. Example: at 5000.0, puts come from (4900, 5000) and calls from
                // (5000, 5100).
                Predicate<Double> beforeOTM_puts = value -> value < current_ul_price + 0;
                Predicate<Double> probablyITM_puts = value -> value > current_ul_price - 100;

                puts_filter = strikes.stream()
                        .filter(beforeOTM_puts.and(probablyITM_puts))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + puts_filter.toString());

                // remove strikes on which we already have open positions or open orders to not double open a position
                logger.info("removing open positions and orders from the strikes.");
                // Later steps read puts_filter itself, so strikes already held or ordered have to
                // be removed from this same list.
                helpers.removeOpenPositionAndOrderStrike(logger, m_client, puts_filter, expDate, contract1.symbol(), "P");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("puts after filter" + puts_filter.toString());
            }

            if (order_side.equals("C")) {
                Predicate<Double> probablyITM_calls = value -> value < current_ul_price + 100;
                Predicate<Double> beforeOTM_calls = value -> value > current_ul_price - 0;

                calls_filter = strikes.stream()
                        .filter(probablyITM_calls.and(beforeOTM_calls))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + calls_filter.toString());

                // remove strikes on which we already have open positions or open orders to not double open a position
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrike(logger, m_client, calls_filter, expDate, contract1.symbol(), "C");
                logger.info("removing open positions and orders from the strikes done");
                logger.fine("call after filter" + calls_filter.toString());
            }


            tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            int run_nr = 0;
            OptionDetails selectedShortDetails;
            while (true) {
                try {
                    // print run number
                    logger.info("");
                    logger.info("Run Nr.: " + (run_nr+1));

                    List<OptionDetails> sortedOptionShortList = List.of();
                    if (order_side.equals("P")) {
                        sortedOptionShortList = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk
                                (puts_filter, "P", expDate, logger, m_client, run_debug);
                    }
                    if (order_side.equals("C")) {
                        sortedOptionShortList = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk
                                (calls_filter, "C", expDate, logger, m_client, run_debug);
                    }

                    // short strike selection
                    selectedShortDetails = sortedOptionShortList.stream()
                            .filter(x -> x.getMidprice() >= target_delta - 1.0)
                            .filter(x -> x.getMidprice() <= target_delta + 1.0)
                            .min(Comparator.comparingDouble(x -> Math.abs(x.getMidprice() - target_delta)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short"));

                    logger.info("Short: " + selectedShortDetails.toStringSimple());


                } catch (NoSuchElementException e) {
                    run_nr++;
                    // There are up to five runs. Each of the first four failures sleeps 5 s, so
                    // there are about 20 s of waiting before the fifth failure rethrows. Only
                    // NoSuchElementException is retried; any other exception leaves the method at
                    // once.
                    if (run_nr == 5) { // raise exception now, after 5 runs
                        throw e;
                    }
                    // sleep for some seconds than try again
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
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
            // replace the contract with the fully qualified one from the contract details
            Contract short_contract = selectedShortDetails.getDetails().contract();
            // If this request returns nothing, getFirst throws NoSuchElementException after
            // selection but before any order is sent.
            ContractDetails short_contract_details = m_client.fetchContractDetailsSynchronously(short_contract).getFirst();
            Contract new_short_contract = short_contract_details.contract();

            // copy new contracts to theirs details
            selectedShortDetails.getDetails().contract(new_short_contract);

            logger.info("Details received.");

            tlPanel.chain_green();

            tlPanel.transmit_orange();

            logger.info("Build and Place buy Order");

            int current_entry_id = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPXW(logger, m_client, account_number,
                    configurationClient.getString("nickname_human"), multiplier,  number_contracts,
                    true, 50, selectedShortDetails);


            tlPanel.transmit_green();
            tlPanel.wait_for_fill_orange();

            logger.info("Wait for Fill.");

            OpenOrderDetails orderDetails = orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id, 5, m_client, logger, lang_strings);

            gtg_panel.printLogAndUI("sp entry order: ");
            gtg_panel.printLogAndUI(orderDetails.toString());

            // The filled quantity is narrowed to int. It and the average fill price are used only
            // in the notification.
            int filled = (int) orderDetails.getFilled().longValue();
            double avg_fill_price = orderDetails.getAvgFillPrice();

            tlPanel.wait_for_fill_green();
            tlPanel.attach_exit_orders_green();

            // The notification is sent only when send_telegram_notification is true, and only
            // after the wait for the entry order has returned.
            if (configurationClient.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder build_message = new StringBuilder();
                build_message.append(lang_strings.getStringById("entry") + " " + configurationClient.getString("name"));
                build_message.append(System.lineSeparator());
                build_message.append("Puts: " + orderDetails.getStatus()+ ", "+ filled +", " + avg_fill_price +"$");

                telegramHelpers.sendMessageToUserID(configurationClient.getString("telegram_chat_id"), build_message.toString(), logger);
            }

        } else {
            // If the expiry is missing from the chain, the chain step turns red and the run aborts
            // with an exception instead of waiting.
            tlPanel.chain_red();
            tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDate);
        }
    }

    /**
     * Executes the RMEIC trading strategy based on the provided parameters.
     *
     * @param logger        The Logger instance for logging messages.
     * @param m_client      The EWrapperImpl instance for communicating with the Interactive Brokers API.
     * @param configurationClient The PropertiesConfiguration instance for accessing user configuration settings.
     * @param gtg_panel     The LogFrameRMEIC instance whose traffic light panel shows the progress.
     */
    public void executeRMEIC(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configurationClient, LogFrameRMEIC gtg_panel) {

        // Flow: choose the index from the underlying setting, skip the indicator, select one short
        // put and one short call for the expiry from getDTEString(0), send both entry orders, then
        // wait for each one.
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "";
        String index_exchange = "";
        Contract contract1 = contractHelper.get_XSP_index();

        // dynamic variables, set per underlying below
        int ul_strike_range = 0;

        // variables for SP
        double min_premium_sp = 0.0;
        double max_premium_sp = 0.0;
        double target_premium_sp = 0.0;
        double tolerance_premium_sp = 0.0;

        // variables for SC
        double target_premium_sc = 0.0;
        double tolerance_premium_sc = 0.0;

        String underlying = configurationClient.getString("underlying");

        // underlying must be "XSP" or "SPX". Any other value leaves tradingClass and
        // index_exchange empty, so the chain filter matches no chain with non-empty fields and
        // getFirst throws NoSuchElementException, while the XSP contract set above is still used
        // for validation.
        if (underlying.equals("XSP")) {
            tradingClass = "XSP";
            index_exchange = "CBOE";
            contract1 = contractHelper.get_XSP_index();
            // The XSP premium targets are one tenth of the SPX ones (put 0.5 vs 5.0, call 0.3 vs
            // 3.0, tolerance 0.1 vs 1), while the strike range is 80 vs 500.
            ul_strike_range = 80;

            min_premium_sp = 0.01;
            max_premium_sp = 0.06;
            target_premium_sp = 0.5;
            tolerance_premium_sp = 0.1;

            target_premium_sc = 0.3;
            tolerance_premium_sc = 0.1;


        }

        if (underlying.equals("SPX")) {
            tradingClass = "SPXW";
            index_exchange = "CBOE";
            contract1 = contractHelper.get_SPX_index();
            ul_strike_range = 500;

            min_premium_sp = 0.1;
            max_premium_sp = 0.6;
            target_premium_sp = 5.0;
            tolerance_premium_sp = 1;

            target_premium_sc = 3.0;
            tolerance_premium_sc = 1;
        }

        TrafficLightPanel tlPanel = gtg_panel.getTLPanel();

        tlPanel.all_gray();
        tlPanel.wait_green();

        String account_number = configurationClient.getString("account_id");
        boolean run_debug = configurationClient.getBoolean("debug", false);
        int multiplier = configurationClient.getInt("contracts_multiplier");

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Use Locale.US for dot as decimal point
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();

        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configurationClient);
        }

        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configurationClient);

        tlPanel.tws_con_green();
        tlPanel.ul_pricet_orange();

        logger.info("Validate: " + contract1.symbol());
        ContractDetails contractDetails1;
        contractDetails1 = m_client.fetchContractDetailsSynchronously(contract1).getFirst();
        if (contractDetails1 == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + contractDetails1.longName());

        tlPanel.ul_price_subtitle("");


        // get the current underlying price
        double ul_price = getAndPrintUnderlyingPrice(logger, m_client, contract1, contractDetails1);
        tlPanel.ul_price_subtitle(contract1.symbol() +": " + ul_price);


        tlPanel.ul_price_green();

        // ignore indicator
        logger.info("indicator ignored");
        tlPanel.indicator_subtitle("ignored");
        tlPanel.indicator_green();


        tlPanel.chain_orange();

        ArrayList<OptChain> op = m_client.reqOptChainGeneric(contractDetails1);

        // These copies exist because tradingClass and index_exchange are reassigned above, and
        // lambdas may only capture effectively final locals. The same holds for current_ul_price,
        // strike_range, target_sp and the other copies below.
        String trading_class_filter = tradingClass;
        String exchange_filter = index_exchange;
        Predicate<OptChain> tradingClassPredicate = opt -> Objects.equals(opt.tradingClass, trading_class_filter);
        Predicate<OptChain> exchangePredicate = opt -> Objects.equals(opt.exchange, exchange_filter);

        OptChain options_chain = op.stream()
                .filter(tradingClassPredicate)
                .filter(exchangePredicate)
                .toList().getFirst();

        String expDate = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expDate);

        if (options_chain.expirations.contains(expDate)) {
            logger.info(lang_strings.getStringById("con_found"));

            // get all strikes of the chain, filter and sort them
            Set<Double> strikes = options_chain.strikes;

            double current_ul_price = ul_price;
            int strike_range = ul_strike_range;

            // Example: XSP at 500.0 with range 80 gives puts from (420, 500) and calls from (500,
            // 580). SPX at 5000.0 with range 500 gives puts from (4500, 5000) and calls from
            // (5000, 5500).
            Predicate<Double> beforeOTM_puts = value -> value < current_ul_price + 0;
            Predicate<Double> probablyITM_puts = value -> value > current_ul_price - strike_range;
            List<Double> put_strikes_filter = strikes.stream()
                    .filter(beforeOTM_puts.and(probablyITM_puts))
                    .sorted()
                    .collect(Collectors.toList());

            Predicate<Double> probablyITM_calls = value -> value < current_ul_price + strike_range;
            Predicate<Double> beforeOTM_calls = value -> value > current_ul_price - 0;

            List<Double> call_strikes_filter = strikes.stream()
                    .filter(probablyITM_calls.and(beforeOTM_calls))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + put_strikes_filter.toString());

            // remove strikes on which we already have open positions or open orders to not double open a position
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, put_strikes_filter, expDate, contract1.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + put_strikes_filter.toString());


            logger.fine("call strikes: " + call_strikes_filter.toString());

            // remove strikes on which we already have open positions or open orders to not double open a position
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, call_strikes_filter, expDate, contract1.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + call_strikes_filter.toString());

            tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            int run_nr = 0;
            OptionDetails selectedShortDetails;
            OptionDetails selectedLongDetails;
            logger.info("Search for Contracts matching the specified criteria.");

            while (true) {
                try {
                    // print run number
                    logger.info("");
                    logger.info("Run Nr.: " + (run_nr+1));

                    List<OptionDetails> sortedOptionShortList_sp = List.of();
                    List<OptionDetails> sortedOptionShortList_sc = List.of();

                    // XSP uses the ask-only variant and SPX the fast variant. For any other
                    // underlying both lists stay empty and every run fails.
                    if (underlying.equals("XSP")) {
                        sortedOptionShortList_sp = helpers.validateStrikesAndGetGreeksXSPFastAskOnly
                                (put_strikes_filter, "P", expDate, logger, m_client, run_debug);
                        sortedOptionShortList_sc = helpers.validateStrikesAndGetGreeksXSPFastAskOnly
                                (call_strikes_filter, "C", expDate, logger, m_client, run_debug);
                    }
                    if (underlying.equals("SPX")) {
                        sortedOptionShortList_sp = helpers.validateStrikesAndGetGreeksSPXWFast
                                (put_strikes_filter, "P", expDate, logger, m_client, run_debug);
                        sortedOptionShortList_sc = helpers.validateStrikesAndGetGreeksSPXWFast
                                (call_strikes_filter, "C", expDate, logger, m_client, run_debug);
                    }

                    double target_sp = target_premium_sp;
                    double tolerance_sp = tolerance_premium_sp;

                    // short put strike selection
                    selectedShortDetails = sortedOptionShortList_sp.stream()
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 >= target_sp - tolerance_sp)
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 <= target_sp + tolerance_sp)
                            .min(Comparator.comparingDouble(x -> Math.abs(((x.getBidprice() + x.getAskprice()) / 2.0) - target_sp)))

                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short Put"));

                    logger.info("SP: " + selectedShortDetails.toStringSimple());

                    double target_sc = target_premium_sc;
                    double tolerance_sc = tolerance_premium_sc;

                    // short call strike selection
                    selectedLongDetails = sortedOptionShortList_sc.stream()
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 >= target_sc - tolerance_sc)
                            .filter(x -> (x.getBidprice() + x.getAskprice()) / 2.0 <= target_sc + tolerance_sc)
                            .min(Comparator.comparingDouble(x -> Math.abs(((x.getBidprice() + x.getAskprice()) / 2.0) - target_sc)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") +" Short Call"));

                    logger.info("SC: " + selectedLongDetails.toStringSimple());

                } catch (NoSuchElementException e) {
                    run_nr++;
                    // There are three runs, with a 5 s sleep after each of the first two failures.
                    // The third failure rethrows without sleeping.
                    if (run_nr == 3) { // raise exception now, after 3 runs
                        throw e;
                    }
                    // sleep for some seconds than try again
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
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

            // short pause before requesting the fully qualified contracts of both legs
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            Contract short_put_contract = selectedShortDetails.getDetails().contract();
            // Each leg's request uses getFirst, so an empty result for either leg throws before
            // any order is sent.
            ContractDetails short_put_contract_details = m_client.fetchContractDetailsSynchronously(short_put_contract).getFirst();
            Contract new_short_put_contract = short_put_contract_details.contract();

            Contract short_call_contract = selectedLongDetails.getDetails().contract();
            ContractDetails short_call_contract_details = m_client.fetchContractDetailsSynchronously(short_call_contract).getFirst();
            Contract new_short_call_contract = short_call_contract_details.contract();

            // copy new contracts to theirs details
            selectedShortDetails.getDetails().contract(new_short_put_contract);
            selectedLongDetails.getDetails().contract(new_short_call_contract);

            logger.info("Details received.");

            // note: when we are here, we got the contract details for both legs
            OptionDetails shortool = orderHelper.getOptionDetails(selectedShortDetails.getDetails(), m_client);
            OptionDetails longool = orderHelper.getOptionDetails(selectedLongDetails.getDetails(), m_client);

            // print both details
            logger.info("Short Put:");
            logger.info(shortool.toStringSimple());

            logger.info("Short Call:");
            logger.info(longool.toStringSimple());

            tlPanel.chain_green();

            tlPanel.transmit_orange();

            logger.info("Build and Place buy Order");


            // The put leg uses multiplier × 2 contracts and the call leg multiplier × 3. Example:
            // multiplier 1 gives 2 puts and 3 calls. Both legs pass min_premium_sp and
            // max_premium_sp.
            int current_entry_id_sp = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic
                    (logger, m_client, account_number, configurationClient.getString(
                            "nickname_human"),
                            multiplier * 2, shortool, min_premium_sp, max_premium_sp, 80);
            int current_entry_id_sc = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic
                    (logger, m_client, account_number, configurationClient.getString(
                            "nickname_human"),
                            multiplier * 3, longool, min_premium_sp, max_premium_sp, 80);


            tlPanel.transmit_green();
            tlPanel.wait_for_fill_orange();

            logger.info("Wait for Fill.");

            // Both orders are already sent at this point. The waits run one after the other, so
            // the wait on the call order starts only after the put wait returns.
            OpenOrderDetails current_entry_details_sp =
                    orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id_sp, 5, m_client, logger, lang_strings);
            OpenOrderDetails current_entry_details_sc =
                    orderHelper.waitForOrderToBeFilledOrCancel(current_entry_id_sc, 5, m_client, logger, lang_strings);

            logger.info("puts entry order: ");
            logger.info(current_entry_details_sp.toString());
            logger.info("calls entry order: ");
            logger.info(current_entry_details_sc.toString());

            tlPanel.wait_for_fill_green();
            tlPanel.attach_exit_orders_green();

            if (configurationClient.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder build_message = new StringBuilder();
                build_message.append(lang_strings.getStringById("entry") + " " + configurationClient.getString(
                        "nickname_human") + " Trade");
                build_message.append(System.lineSeparator());

                telegramHelpers.sendMessageToUserID(configurationClient.getString("telegram_chat_id"),
                        build_message.toString(), logger);
            }


        } else {
            tlPanel.chain_red();
            tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expDate);
        }
    }



}
