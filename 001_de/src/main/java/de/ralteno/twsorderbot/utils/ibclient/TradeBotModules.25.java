package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.PrimarySnapshotHolder;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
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
 * Trading routines run against a TWS connection through EWrapperImpl. Each public method takes one
 * strategy from connection check through fill to an optional Telegram message.
 */
public class TradeBotModules {

    // fields
    // ---------------

    LanguageStrings lang_strings;

    // methods
    // ---------------

    private void check_margin_and_buy_longs(Logger logger_arg, EWrapperImpl ib_wrapper_arg,
                                            String account_id_input, int contracts_count_input,
                                            int alternative_strike_options_distance_input, String exchangeInput,
                                            Set<Double> strikes_after_filter_with_open_positions_input,
                                            double total_excessLiquidity_input, double total_initMarginReq_input,
                                            OptionQuote short_option_obj_to_get_code, String orderRef) {
        // Estimates the initial margin of the new short with a 10% markup. If excess liquidity
        // minus current initial margin minus that estimate falls below zero, it buys a long option
        // of the same right by market order, within alternative_strike_options_distance_input of
        // the short strike.
        logger_arg.info("margin check for: " + short_option_obj_to_get_code.getShortDescription());

        OrderHelper order_helper_obj = new OrderHelper();
        Helpers general_helpers_obj = new Helpers();
        List<OptionQuote> all_call_obj_with_data = new ArrayList<>();
        List<OptionQuote> all_call_obj_with_data_with_price_smaller_excess_liquidity = new ArrayList<>();
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        // US symbols fix the decimal separator to "." whatever the system locale, e.g. 1234.5 is
        // logged as "1234.50".
        DecimalFormat df = new DecimalFormat("#0.00", us);

        // The right (call or put) of the short option decides which long strikes are searched
        String buy_short = short_option_obj_to_get_code.details.contract().right().getApiString();
        String symbol_to_trade = short_option_obj_to_get_code.details.contract().symbol();

        Set<Double> available_strikes = strikes_after_filter_with_open_positions_input;
        // - Filter out strikes where we already have an open short position
        List<Position> open_short_positions_in_current_symbol_and_right = general_helpers_obj.getOpenShortPositions(logger_arg, ib_wrapper_arg, symbol_to_trade);
        for (Position current_open_position : open_short_positions_in_current_symbol_and_right) {
            double current_strike_of_open_position = current_open_position.getContract().strike();
            // available_strikes is the caller's set itself, not a copy, so these removals also
            // change the input set and the long-strike filters further down. If every strike is
            // removed, the closest-strike search below throws NoSuchElementException.
            available_strikes.remove(current_strike_of_open_position);
        }
        // - Remaining strike closest to the strike of the short option
        Double alternative_strike = available_strikes.stream()
                .min(Comparator.comparingDouble(strike -> Math.abs(strike - short_option_obj_to_get_code.details.contract().strike())))
                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " short_alternative_strike"));
        // - Build contract object for margin check
        Contract margin_contract_short_option_identical = new Contract();
        margin_contract_short_option_identical.symbol(short_option_obj_to_get_code.details.contract().symbol());
        margin_contract_short_option_identical.tradingClass(short_option_obj_to_get_code.details.contract().tradingClass());
        margin_contract_short_option_identical.secType(short_option_obj_to_get_code.details.contract().secType());
        margin_contract_short_option_identical.currency(short_option_obj_to_get_code.details.contract().currency());
        margin_contract_short_option_identical.exchange(short_option_obj_to_get_code.details.contract().exchange());
        margin_contract_short_option_identical.lastTradeDateOrContractMonth(short_option_obj_to_get_code.details.contract().lastTradeDateOrContractMonth());
        margin_contract_short_option_identical.right(short_option_obj_to_get_code.details.contract().right());
        // Only the strike differs from the short option: it is the closest strike without an open
        // short position, so the margin check is not run on a strike already held short.
        margin_contract_short_option_identical.strike(alternative_strike);
        margin_contract_short_option_identical.multiplier(short_option_obj_to_get_code.details.contract().multiplier());
        OptionQuote option_contract_obj_to_check = new OptionQuote(margin_contract_short_option_identical);
        // The margin check below uses the validated details, not the contract built by hand above.
        option_contract_obj_to_check.details = general_helpers_obj.validateContractWithRetry(ib_wrapper_arg, logger_arg, option_contract_obj_to_check.details.contract());
        logger_arg.info("use for margin check, to prevent open order issue: " + option_contract_obj_to_check.details.contract().textDescription());
        // - Get the init margin requirement
        double entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency = order_helper_obj.check_margin_for_entry(logger_arg, ib_wrapper_arg, account_id_input, contracts_count_input, option_contract_obj_to_check);
        logger_arg.info("required initial margin for the trade in base currency: " + df.format(entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency));
        entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency = entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency * 1.1; // 10% safety markup
        logger_arg.info("required initial margin for the trade in base currency with 20% markup: " + df.format(entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency));
        // This test still works after the markup because 0 * 1.1 is 0. A negative result passes
        // neither this test nor the one below, so the method then returns without checking
        // liquidity or logging anything.
        if (entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency == 0) {
            logger_arg.info("error during calc of initial margin");
            return;
        }
        if (entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency > 0) {
            // Worked example: excess liquidity 10000, current initial margin 6000, new margin 4000
            // * 1.1 = 4400 gives 10000 - 6000 - 4400 = -400. That is below zero, so a long is
            // bought.
            double remaining_excess_liquidity = total_excessLiquidity_input - total_initMarginReq_input - entry_margin_requirement_aka_init_margin_requirement_of_the_new_spread_in_base_currency;
            logger_arg.info("excess liquidity after trade: " + df.format(remaining_excess_liquidity));
            if (remaining_excess_liquidity < 0) {
                logger_arg.info("excess liquidity insufficient");
                // -- Strategy: Buy long for Margin
                logger_arg.info("buy longs");
                // --- A: Get a long option with a similar price to the short option to be opened
                List<OptionQuote> all_obj_with_data_for_long_call_purchase = List.of();
                // --- 1: Depending on the option right, collect the strikes beyond the short strike within the alternative distance
                if (buy_short.equals("C")) {
                    double strike_short_call = short_option_obj_to_get_code.details.contract().strike();
                    // For calls, the window lies above the short strike: short 5000 with distance
                    // 20 accepts strikes 5000 < s <= 5020.
                    Predicate<Double> is_call_and_in_range = (s) -> s > strike_short_call && s <= strike_short_call + alternative_strike_options_distance_input;
                    List<Double> call_longs_that_are_suitible_and_sorted = strikes_after_filter_with_open_positions_input.stream().filter(is_call_and_in_range).sorted().collect(Collectors.toList());
                    all_obj_with_data_for_long_call_purchase = general_helpers_obj.validateStrikesAndGetGreeksOnlyAsk(call_longs_that_are_suitible_and_sorted, "C", exchangeInput, symbol_to_trade, logger_arg, ib_wrapper_arg,false);
                }
                if (buy_short.equals("P")) {
                    double strike_short_put = short_option_obj_to_get_code.details.contract().strike();
                    // For puts, the window mirrors the call case below the short strike: short
                    // 5000 with distance 20 accepts 4980 <= s < 5000.
                    Predicate<Double> is_put_and_in_range = (s) -> s < strike_short_put && s >= strike_short_put - alternative_strike_options_distance_input;
                    List<Double> put_longs_that_are_suitible_and_sorted = strikes_after_filter_with_open_positions_input.stream().filter(is_put_and_in_range).sorted().collect(Collectors.toList());
                    all_obj_with_data_for_long_call_purchase = general_helpers_obj.validateStrikesAndGetGreeksOnlyAsk(put_longs_that_are_suitible_and_sorted, "P", exchangeInput, symbol_to_trade, logger_arg, ib_wrapper_arg,false);
                }
                // --- 2: Long option with the strike closest to the maximum distance from the short strike
                double target_long_strike;
                double short_option_strike = short_option_obj_to_get_code.details.contract().strike();
                if (short_option_obj_to_get_code.details.contract().right().getApiString().equals("P")) {
                    // Target for a put is short strike minus distance, e.g. 5000 - 20 = 4980. For
                    // a call it is short strike plus distance.
                    target_long_strike = short_option_strike - alternative_strike_options_distance_input;
                } else {
                    target_long_strike = short_option_strike + alternative_strike_options_distance_input;
                }
                // If the right was neither "C" nor "P", the list is still empty and this throws
                // NoSuchElementException.
                OptionQuote long_option_max_distance_volatility = all_obj_with_data_for_long_call_purchase.stream()
                        .min(Comparator.comparingDouble(call -> Math.abs(call.details.contract().strike() - target_long_strike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
                logger_arg.info("Long Max Dist: " + long_option_max_distance_volatility.getShortDescription());
                // --- 3: Among the long options not more expensive than the max distance one, take the one closest to the short strike
                double short_option_strike_value = short_option_obj_to_get_code.details.contract().strike();
                // Only options whose ask is not above the max-distance ask are considered. This
                // keeps the chosen long no dearer than the max-distance candidate.
                OptionQuote long_option_middle_volatility = all_obj_with_data_for_long_call_purchase.stream()
                        .filter((long_option) -> long_option.askPrice <= long_option_max_distance_volatility.askPrice)
                        .min(Comparator.comparingDouble(obj -> Math.abs(obj.details.contract().strike() - short_option_strike_value)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
                logger_arg.info("Long Same Price: " + long_option_middle_volatility.getShortDescription());
                // --- use whichever of both long options is closer to the short strike
                OptionQuote long_option_obj_to_buy = long_option_max_distance_volatility;
                // The comparison is strict, so when both candidates lie at the same distance from
                // the short strike, the max-distance option is kept.
                boolean mid_closer_than_max = Math.abs(short_option_strike_value - long_option_middle_volatility.details.contract().strike())
                        < Math.abs(short_option_strike_value - long_option_max_distance_volatility.details.contract().strike());
                if (mid_closer_than_max) {
                    logger_arg.info("long same price is closer, use this one");
                    long_option_obj_to_buy = long_option_middle_volatility;
                }
                // --- B: Buy the long option
                order_helper_obj.buy_long_for_margin_mkt_order(logger_arg, ib_wrapper_arg, account_id_input, orderRef, contracts_count_input, long_option_obj_to_buy);
            } else {
                logger_arg.info("excess liquidity sufficient");
            }
        }
    }


    /**
     * Waits minute by minute until before_hour:before_minute Eastern for price above the 80-period
     * minute SMA plus a bullish 1-minute ADX. It then skips if a US500 position is already open,
     * otherwise places an entry with trailing stop and waits for the fill.
     */
    public void execute_CFD_ADX(Logger logger, EWrapperImpl ib_wrapper, PropertiesConfiguration props, PrimarySnapshotHolder status, int before_hour, int before_minute) {

        // --> Initialisierung
        String optionRight= "long";
        ContractHelper contract_helper_obj = new ContractHelper();
        Contract contract = contract_helper_obj.get_us500_cfd();
        OrderStatusPanel order_panel = status.getSnapshot();
        TimeUtils time_helper = new TimeUtils();
        order_panel.resetAll();
        order_panel.clearAllTexts();


        String accountId = props.getString("account_id");
        int contractsCount = props.getInt("contracts_multiplier");
        // set up decimal format for to round margin values
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
        // build instances for helper classes
        Helpers general_helpers_obj = new Helpers();
        OrderHelper order_helper_obj = new OrderHelper();

        // --> Connection handling
        if (!ib_wrapper.isConnected()) {
            // The reconnected wrapper replaces only this method's local reference; the caller
            // keeps its own reference.
            ib_wrapper = this.reconnectTWSifNotConnected(logger, ib_wrapper, props);
        }
        if(!ib_wrapper.isConnected()){
            throw new RuntimeException(this.lang_strings.lookup("no_connection_to_tws"));
        }

        // -----------------
        // - Validate the symbol/contract
        // -----------------
        logger.info("Validate: " + contract.symbol());
        ContractDetails symbol_details = general_helpers_obj.validateContractWithRetry(ib_wrapper, logger, contract);
        logger.info("Validated: " + symbol_details.longName());

        TechnIndicators technical_indicator_obj = new TechnIndicators();

            boolean found_signal = false;

            condition_loop:
            while (general_helpers_obj.isBeforeTimeEastern(before_hour, before_minute, logger)) {
                order_panel.resetAll();
                order_panel.clearAllTexts();
                order_panel.setEntryWarning();

                time_helper.sleepUntilNextMinute();
                order_panel.setEntryOk();
                order_panel.setPriceOk();
                order_panel.setIndicatorWarning();

                int fail_counter = 1;
                // retry the condition calculation up to three times on errors
                while (true) {
                    try {
                        if (technical_indicator_obj.check_above_sma_minute_chart(logger, ib_wrapper, symbol_details,80) && technical_indicator_obj.checkADX1MinChartBull(logger, ib_wrapper, symbol_details)) {
                            found_signal= true;
                            // optionRight is only ever "long" in this method.
                            optionRight="long";
                        }

                    } catch (Exception e) {
                        status.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + fail_counter);
                        try {
                            TimeUnit.SECONDS.sleep(20);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException("Error with market Data, please restart the TWS.");
                        }
                        fail_counter = fail_counter + 1;
                        // fail_counter starts at 1 and the exception is rethrown once it reaches
                        // 4. That happens on the third consecutive failure, so only two retries
                        // follow the first failed attempt.
                        if (fail_counter == 4) {
                            throw e;
                        }
                        continue;
                    }
                    // force_signal in the config mocks a signal
                    if (!found_signal) {
                        if (props.getBoolean("force_signal", false)) {
                            status.printLogAndUI("forced signal");
                            break;
                        } else {
                            logger.info("no signal");
                            // No signal: the outer loop re-checks the cutoff time and waits for
                            // the next minute before evaluating again.
                            continue condition_loop;
                        }
                    }

                    break;
                }
                // The inner loop is left only with a signal or a forced signal, so the outer loop
                // ends as well.
                break;
            }
            // -- Get around last time mismatch
            if (general_helpers_obj.isAfterTimeEastern(before_hour, before_minute, logger)) {
                // Covers both the loop running out of time and a signal found right at the cutoff.
                // In either case no trade is placed today.
                status.printLogAndUI("after start time, sleep until midnight");
                // sleep until midnight
                time_helper.sleepUntilTomorrow();
                return;
            }

        // -----------------
        // - Before placing a trade, check if the given account already holds position in the given contract
        // -----------------
        if (general_helpers_obj.hasOpenPositionInIBUS500(logger,ib_wrapper,accountId)) {
            status.printLogAndUI("Active Trade found, do not open a new one.");
            return;

        }
        // -----------------
        // - Evaluate condition
        // -----------------
        status.printLogAndUI("signal");
        order_panel.setIndicatorText("signal");
        order_panel.setIndicatorOk();

        double price_underlying = getAndPrintUnderlyingPrice(logger,ib_wrapper,contract,symbol_details);
        order_panel.setPriceText(contract.symbol() + ": " + price_underlying);
        logger.info("Contracts Selected.");
        order_panel.setSearchOk();
        order_panel.setOrderWarning();
        logger.info("Build and Place buy Order");
        CFDOrderHelper cfd_order_helper = new CFDOrderHelper();
        int contract_id= cfd_order_helper.EntryAndTrailingSL(ib_wrapper, accountId, symbol_details.contract(), 3.0, contractsCount, optionRight,price_underlying, logger);

        order_panel.setOrderOk();
        order_panel.setFillWarning();
        // -----------------
        // - Now wait until the order have been filled
        // -----------------
        logger.info("Wait for Fill.");
        OpenOrderDetails entry_order_obj = order_helper_obj.waitForOrderToBeFilledOrCancel(contract_id, 2, ib_wrapper, logger, lang_strings);

        status.printLogAndUI("entry order: ");
        status.printLogAndUI(entry_order_obj.toString());
        // The filled quantity is narrowed to int via its long value.
        int quantity_sp = (int) entry_order_obj.getFilled().longValue();
        double entry_avg_fill_price = entry_order_obj.getAvgFillPrice();

        order_panel.setFillOk();
        order_panel.setExitOk();
        // -----------------
        // - Log Trade
        // -----------------
        // According to a parameter in the config, we send a Telegram notification.
        if (props.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier telegramNotifier = new TelegramNotifier();
            StringBuilder message = new StringBuilder();
            message.append(lang_strings.lookup("entry") + " " + props.getString("name"));
            message.append(System.lineSeparator());
            message.append("Puts: " + entry_order_obj.getStatus() + ", " + quantity_sp + ", " + entry_avg_fill_price + "$");
            TelegramNotifier.sendMessage(props.getString("telegram_chat_id"), message.toString(), logger);
        }
    }



    /**
     * Opening-range routine on the SPX index: records the 9:30–10:30 high, then checks each minute
     * before 13:00 Eastern for a new high above SMA3. On a signal it buys the 0 DTE SPXW call
     * closest to the price and sells the call 25 points above it.
     */
    public void executeORBV1Trade(Logger logger, EWrapperImpl ib_wrapper, PropertiesConfiguration props, SummaryLogFrame statusPanel,DefaultSession session) {

        statusPanel.printLogAndUI("Start Ausführung ORB");
        ContractHelper contract_helper_obj = new ContractHelper();
        String symbol = "SPXW";
        String exchange = "CBOE";
        Contract contract = contract_helper_obj.get_SPX_index();
        OpenOrderDetails entry_order_obj;
        OrderStatusPanel order_panel = statusPanel.getOrder();
        TimeUtils time_helper = new TimeUtils();
        order_panel.resetAll();
        order_panel.setEntryOk();
        order_panel.clearAllTexts();

        String accountId = props.getString("account_id");
        boolean is_debug = props.getBoolean("debug", false);
        int contractsCount = props.getInt("contracts_multiplier");
        String accountName = session.getAccountName();
        // set up decimal format for to round margin values
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
        // build instances for helper classes
        Helpers general_helpers_obj = new Helpers();
        OrderHelper order_helper_obj = new OrderHelper();

        // --> Connection handling
        if (!ib_wrapper.isConnected()) {
            ib_wrapper = this.reconnectTWSifNotConnected(logger, ib_wrapper, props);
        }
        if(!ib_wrapper.isConnected()){
            throw new RuntimeException(this.lang_strings.lookup("no_connection_to_tws"));
        }
        // -----------------
        // Validate the symbol/contract
        // -----------------
        // -> Market Data Type
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ib_wrapper, props);

        logger.info("Validate: " + contract.symbol());
        ContractDetails symbol_details = general_helpers_obj.validateContractWithRetry(ib_wrapper, logger, contract);
        logger.info("Validated: " + symbol_details.longName());

        // -----------------
        // - Evaluate indicator
        // -----------------
        logger.info("check indicator");
        order_panel.setEntryOk();
        order_panel.setPriceOk();
        order_panel.setIndicatorWarning();
        TechnIndicators technical_indicator_obj = new TechnIndicators();
        int fail_counter = 1;
        double first_price  = 0;
        while(true) {
            try {
                first_price=technical_indicator_obj.high_price_of_timerange(logger,ib_wrapper, symbol_details , statusPanel, 9, 30, 10, 30, false,true);
                break;
            } catch (Exception e) {
                statusPanel.printLogAndUI("Fehler während der Indikator Berechnung " + fail_counter);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                fail_counter = fail_counter + 1;
                // fail_counter starts at 1 and the exception is rethrown once it reaches 3. The
                // second failure of the opening-range high is therefore fatal, and the loop leaves
                // only on success.
                if (fail_counter == 3) {
                    throw e;
                }

            }
        }
        // -----------------
        // - Start OPENING ROUTINE
        // -----------------

        statusPanel.printLogAndUI("Einstiegsbedigung prüfen.");
        condition_loop:
        while (general_helpers_obj.isBeforeTimeEastern(13, 0, logger)) {
            // In debug mode there is no wait for the next minute, so the condition is re-evaluated
            // back to back until 13:00 Eastern.
            if(!is_debug){
                time_helper.sleepUntilNextMinute();
            }

            int condition_fail_counter = 1;
            // retry the condition calculation up to three times on errors
            while (true) {
                double second_price;
                boolean found_signal;
                try {
                    boolean above_sma = technical_indicator_obj.above_SMA(logger, ib_wrapper, symbol_details, 3);
                    second_price = technical_indicator_obj.high_price_of_timerange(logger, ib_wrapper, symbol_details, statusPanel, 11, 0, 13, 0, false, false);
                    // Signal: price above the 3-period SMA and the 11:00–13:00 high exceeds the
                    // 9:30–10:30 high captured before the loop.
                    found_signal = above_sma && second_price > first_price;

                } catch (Exception e) {
                    statusPanel.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + condition_fail_counter);
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Error with market Data, please restart the TWS.");
                    }
                    condition_fail_counter = condition_fail_counter + 1;
                    // This counter works like the CFD routine: it starts at 1 and is rethrown at
                    // 4, i.e. on the third failed condition check within the same minute.
                    if (condition_fail_counter == 4) {
                        throw e;
                    }
                    continue;
                }
                if (found_signal) {
                    statusPanel.printLogAndUI("Neues Hoch: "+df.format(second_price)+" und Über SMA3");
                    break;
                }
                // force_signal in the config mocks a signal
                if (props.getBoolean("force_signal", false)) {
                    statusPanel.printLogAndUI("forced signal");
                    break;
                } else {
                    logger.info("no signal");
                    // When the last line already ends in "erfüllt.", it is deleted first, so
                    // repeated minutes without a signal keep a single "nicht erfüllt." line
                    // instead of stacking them.
                    if(statusPanel.lastWordOfTextarea().equals("erfüllt.")){
                        statusPanel.deleteLastRowOfTextArea();
                    }
                    statusPanel.printLogAndUI("Einstiegsbedigung nicht erfüllt.");
                    continue condition_loop;
                }
            }
            break;

        }
        // Get around last time mismatch
        if (general_helpers_obj.isAfterTimeEastern(13, 0, logger)) {
            return;
        }

        order_panel.setIndicatorOk();
        statusPanel.printLogAndUI("Einstiegsbedigung erfüllt - Trade eröffnen");

        double price_underlying = this.getAndPrintUnderlyingPrice (logger, ib_wrapper, contract, symbol_details);
        order_panel.setPriceText(contract.symbol() + ": " + price_underlying);
        order_panel.setSearchWarning();
        ArrayList<OptionChainDetails> optionChains = ib_wrapper.reqOptChainGeneric(symbol_details);
        Predicate<OptionChainDetails> chainSymbolMatcher = details -> Objects.equals(details.tradingClass, symbol);
        Predicate<OptionChainDetails> chainExchangeMatcher = details -> Objects.equals(details.exchange, exchange);
        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE.
        OptionChainDetails chosen_symbol_option_chain_details_obj =optionChains.stream().filter(chainSymbolMatcher).filter(chainExchangeMatcher).toList().getFirst();

        String exp_date = general_helpers_obj.getDTEString(0); // expiry date for 0 DTE
        logger.fine("filter for expiry date: " + exp_date);
        // Without an expiry for today in the chosen chain, the search is marked as failed and a
        // RuntimeException is thrown.
        if (chosen_symbol_option_chain_details_obj.expirations.contains(exp_date)) {
            logger.info(lang_strings.lookup("con_found"));
            List<OptionQuote> all_call_obj_with_data = new ArrayList<>();


            // -----------------
            // - Filter available strikes to a range around the underlying price
            // -----------------
            Set<Double> market_chain_strike_id_list = chosen_symbol_option_chain_details_obj.strikes;
            // Keeps strikes strictly between price - 10 and price + 40. For example, price 5000
            // keeps 4990 < s < 5040. The wider upper side leaves room for the strike 25 above the
            // long one.
            List<Double> put_strikes = market_chain_strike_id_list.stream().filter(s -> s < (price_underlying + 40) && (s > price_underlying-10)).sorted().collect(Collectors.toList());
            logger.fine("put strikes: "+put_strikes.toString());
            // -----------------
            // - Remove strikes if we have open trades for them
            // -----------------
            logger.info("removing open positions and orders from the strikes.");
            general_helpers_obj.removeOpenPositionAndOrderStrike(logger, ib_wrapper, put_strikes, exp_date, contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");


            logger.fine("puts after filter" + put_strikes.toString());
            order_panel.setSearchText(lang_strings.lookup("open_trades_removed"));
            int trade_search_fail_counter = 0;
            List<OptionQuote> put_obj_with_data;
            OptionQuote long_obj;
            OptionQuote short_obj;

            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (trade_search_fail_counter + 1));
                    // - Get objects and greeks
                    // -> Use validate function to validate strikes
                    put_obj_with_data = general_helpers_obj.validateStrikesAndGetGreeksSPXW(put_strikes, "C", exp_date,logger, ib_wrapper, is_debug);
                    // -----------------
                    // - Choose strikes
                    // -----------------
                    // -> Long call closest to the underlying price, short call 25 points above it
                    long_obj = put_obj_with_data.stream().min(Comparator.comparingDouble(opt -> Math.abs(opt.details.contract().strike() - price_underlying))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                    logger.info("Long Call: " + long_obj.getShortDescription());
                    double short_strike = long_obj.details.contract().strike()+25;
                    // The match is on exact double equality with long strike + 25. For example,
                    // long 5005 needs a validated strike of exactly 5030, otherwise this throws
                    // and the search is retried.
                    short_obj = put_obj_with_data.stream().filter((option_obj) -> option_obj.details.contract().strike() == short_strike).findFirst().orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    logger.info("Short Call: " + short_obj.getShortDescription());
                } catch (NoSuchElementException error_message) {
                    trade_search_fail_counter += 1;
                    // The counter starts at 0, so five search attempts are made with a 5 s pause
                    // between them. Only NoSuchElementException is retried here; any other
                    // exception propagates at once.
                    if (trade_search_fail_counter == 5) {
                        throw error_message;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    logger.info(error_message.getMessage());
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                break;

            }
            logger.info("Contracts Selected.");

            // Replace the contracts of the selected options with the fully fetched ones
            long_obj.details.contract((ib_wrapper.fetchContractDetailsSynchronously(long_obj.details.contract()).getFirst()).contract());
            short_obj.details.contract((ib_wrapper.fetchContractDetailsSynchronously(short_obj.details.contract()).getFirst()).contract());

            logger.info("Details received.");
            order_panel.setSearchOk();
            order_panel.setOrderWarning();
            logger.info("Build and Place buy Order");
            int contract_id = order_helper_obj.EntryDSwithLimitOrderGenericAndExit(short_obj, long_obj, "SPX", contractsCount, logger, ib_wrapper, accountId, 0.1, 0, accountName,true,"5cent",75);
            order_panel.setOrderOk();
            order_panel.setFillWarning();

            // -----------------
            // - Now wait until the order have been filled
            // -----------------

            logger.info("Wait for Fill.");
            entry_order_obj = order_helper_obj.waitForOrderToBeFilledOrCancel(contract_id, 2, ib_wrapper, logger, lang_strings);
            logger.info("sp entry order: ");
            logger.info(entry_order_obj.toString());

            // - Log Trade
            int quantity_ds = (int) entry_order_obj.getFilled().longValue();
            // A zero fill marks fill and exit as errors and sends no notification.
            if(quantity_ds>0){
                order_panel.setFillOk();
                order_panel.setExitOk();
                statusPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
                if (props.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier telegramNotifier = new TelegramNotifier();
                    StringBuilder message = new StringBuilder();
                    message.append(lang_strings.lookup("entry") + " " + props.getString("name"));
                    message.append(System.lineSeparator());
                    message.append("Status: " + entry_order_obj.getStatus() + ", Quantity: " + quantity_ds);
                    message.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(props.getString("telegram_chat_id"), message.toString(), logger);
                }
            } else {
                statusPanel.getOrder().setFillError();
                statusPanel.getOrder().setExitError();
                statusPanel.printLogAndUI(lang_strings.lookup("entry_not_filled") );
            }
        } else {

            order_panel.setSearchError();
            order_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + exp_date);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + exp_date);
        }
    }

}
