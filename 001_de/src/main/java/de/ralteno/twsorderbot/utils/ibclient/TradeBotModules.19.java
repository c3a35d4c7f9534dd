package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.SessionInfo;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
import de.ralteno.twsorderbot.utils.TimestampLogFrame;
import de.ralteno.twsorderbot.utils.TradeConfig;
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

public class TradeBotModules {

    /**
     * This is not assigned in this class, so it has to be set before execute_spyder or any lookup
     * runs.
     */
    LanguageStrings lang_strings;

    /**
     * traded_symbol should be XSP or SPY, since only these set the underlying contract, trading
     * class and exchange used for the chain search and the entry order.
     */
    public void execute_spyder(Logger logger, EWrapperImpl impl, Preferences prefs, TimestampLogFrame frame, SessionInfo session_info, String traded_symbol) {

        new TimeUtils();

        ContractHelper contract_helper = new ContractHelper();

        // xsp = cboe
        String trading_class = "";
        String ibkr_sector_exchange_for_security = "";
        Contract underlying_detailed = null;
        // XSP is routed via CBOE and SPY via SMART.
        if (traded_symbol.equals("XSP")) {
            trading_class = "XSP";
            ibkr_sector_exchange_for_security = "CBOE";
            underlying_detailed = contract_helper.get_XSP_index();
        }
        if (traded_symbol.equals("SPY")) {
            trading_class = "SPY";
            ibkr_sector_exchange_for_security = "SMART";
            underlying_detailed = contract_helper.get_SPY_etf();
        }

        logger.info(session_info.toString());

        // The session's symbol field carries the option right, P or C, and is compared as such
        // below. Its ask is the target mid price for the short leg, and its bid is passed on to
        // the entry order.
        String system_selected_right = session_info.getSymbol();
        double maximumALAVal = session_info.getAsk();
        double ORBround = session_info.getBid();

        // Order Status Panel values
        OrderStatusPanel order_panel = frame.getOrder();
        order_panel.resetAll();
        order_panel.setEntryOk();
        order_panel.clearAllTexts();

        // get preference values
        String taccount = prefs.get("account_id", "");
        boolean dev_mode = prefs.getBoolean("debug", false);
        int contracts_multiplier = prefs.getInt("contracts_multiplier", 1);

        // US symbols fix the decimal point regardless of the default locale. The pattern "#0.00"
        // prints 1.5 as 1.50 and 0.05 as 0.05.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", dfs);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Check if connection to TWS was established successfully
        if (!impl.isConnected()) {
            // Only one reconnect is attempted. If the connection is still down, the panel shows an
            // error and the run aborts.
            impl = reconnectTWSifNotConnected(logger, impl, prefs);
        }
        if (!impl.isConnected()) {
            order_panel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // set market data, print time and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, prefs);

        // check if today is the last day of the month for spy
        if (helpers.isTodayTheLastWorkingDayOfTheMonth(logger)) {

            frame.printLogAndUI("Kein Handel, heute ist der Letzte Handelstag des Monats.");
            order_panel.setEntryWarning();
            order_panel.setEntryText("Kein Handel, heute ist der Letzte Handelstag des Monats.");
            // The thread blocks here until the next day before returning, so the caller regains
            // control only then.
            TimeUtils.sleepUntilTomorrow();
            return;
        }
        // check if no trading holiday
        if (!helpers.isTodayAFullTradingDaySPY(impl, logger)) {

            frame.printLogAndUI("Kein Handel, heute ist kein normaler Handelstag.");
            order_panel.setEntryWarning();
            order_panel.setEntryText("Kein Handel, heute ist kein normaler Handelstag.");
            TimeUtils.sleepUntilTomorrow();
            return;
        }

        // -------------------------------- INITIALISE PROGRAM -----------------------------------
        order_panel.setConnectionOk();
        // The price stays in warning until the underlying price has been fetched and shown.
        order_panel.setPriceWarning();
        // verify contract with retry
        ContractDetails underlying_detailed_full = helpers.validateContractWithRetry(impl, logger, underlying_detailed);

        // get and print the underlying price
        double underlying_last_price = getAndPrintUnderlyingPrice(logger, impl, underlying_detailed, underlying_detailed_full);

        order_panel.setPriceText(underlying_detailed.symbol() + ": " + underlying_last_price);
        order_panel.setPriceOk();

        // ---------------------------- DO TECHN INDICATOR STUFF -----------------------------------
        TechnIndicators ti = new TechnIndicators();
        // When the VIX check against 30 fails, the run ends before any option search.
        if (!ti.vix_below_value(logger, impl, 30)) {
            frame.printLogAndUI("VIX above 30");
            order_panel.setIndicatorError();
            return;
        }
        boolean indicator_result = false;
        // Any exception from the EMA check ends the run with an indicator error instead of
        // propagating out of the method.
        try {
            indicator_result = ti.check_ema20_above_ema40(logger, impl, underlying_detailed_full);
        }catch (Exception e) {
            frame.printLogAndUI("error during indicator");
            order_panel.setIndicatorError();
            logger.info(e.getMessage());
            return;
        }
        // A true indicator result pairs with puts and a false one with calls. The force_signal
        // preference opens the trade whatever the indicator says.
        if ((indicator_result && session_info.getSymbol().equals("P")) || (!indicator_result && session_info.getSymbol().equals("C")) || prefs.getBoolean("force_signal", false)) {
            frame.printLogAndUI("Indikator Positiv - Open Trade");
            order_panel.setIndicatorText("Signal");
            order_panel.setIndicatorOk();

            // ----------------------- SEARCH AND PLACE ORDER ------------------------------------------
            order_panel.setSearchOk();

            OptionChainDetails option_Chains_details = impl.reqOptChainGenericFilteredByClassAndExchange(underlying_detailed_full, trading_class, ibkr_sector_exchange_for_security);

            String filter_dte_date = helpers.getDTEString(0);
            logger.fine("filter for expiry date: " + filter_dte_date);

            // Without an expiry matching the filter date there is nothing to trade, and the run
            // aborts with an exception rather than retrying.
            if (!option_Chains_details.expirations.contains(filter_dte_date)) {
                order_panel.setSearchError();
                order_panel.setSearchText(lang_strings.lookup("no_con_found") + " " + filter_dte_date);
                throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_dte_date);
            } else {
                logger.info(lang_strings.lookup("con_found"));
            }

            double refprice = underlying_last_price;

            List<Double> puts_after_filter = new ArrayList<>();
            List<Double> calls_after_filter = new ArrayList<>();;

            Set<Double> all_strikes = option_Chains_details.strikes;

            if (system_selected_right.equals("P")) {

                // Put candidates lie strictly between 50 below and 1 above the reference price. At
                // 500 this keeps strikes above 450 and below 501.
                Predicate<Double> is_higher_than_price = strike -> strike < refprice + 1;
                Predicate<Double> is_lower_than_price = strike -> strike > refprice - 50;

                puts_after_filter = all_strikes.stream()
                        .filter(is_higher_than_price.and(is_lower_than_price))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("put strikes: " + puts_after_filter.toString());

                // remove open Positions and orders strikes from list if account is matching
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, puts_after_filter, filter_dte_date, underlying_detailed.symbol(), "P", taccount);
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("puts after filter" + puts_after_filter.toString());
            }

            if (system_selected_right.equals("C")) {

                // Call candidates lie strictly between 1 below and 50 above the reference price.
                // At 500 this keeps strikes above 499 and below 550.
                Predicate<Double> is_higher_than_price = strike -> strike < refprice + 50;
                Predicate<Double> is_lower_than_price = strike -> strike > refprice - 1;

                calls_after_filter = all_strikes.stream()
                        .filter(is_higher_than_price.and(is_lower_than_price))
                        .sorted()
                        .collect(Collectors.toList());

                logger.fine("call strikes: " + calls_after_filter.toString());

                // remove open Positions and orders strikes from list if account is matching
                logger.info("removing open positions and orders from the strikes.");
                helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, impl, calls_after_filter, filter_dte_date, underlying_detailed.symbol(), "C", taccount);
                logger.info("removing open positions and orders from the strikes done");

                logger.fine("call after filter" + calls_after_filter.toString());
            }

            order_panel.setSearchText(lang_strings.lookup("open_trades_removed"));

            // Search for the short leg matching the given criteria
            logger.info("Search for Contracts matching the specified criteria.");

            OptionQuote shortLeg_spyder;

            List<OptionQuote> spyder_short_matches = List.of();

            int run_loop_count = 0;

            // Each pass quotes the strikes again. A failed pass waits 5 seconds. The tenth failure
            // returns without placing an order, so at most nine waits, about 45 seconds, are spent
            // sleeping.
            while (true) {

                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (run_loop_count + 1));

                    // Get Strike corresponding to wanted option characteristics
                    if (system_selected_right.equals("P")) {
                        spyder_short_matches = helpers.validateStrikesAndGetBidAskAndDelta(puts_after_filter, "P", filter_dte_date,traded_symbol, logger, impl, dev_mode);
                    }

                    if (system_selected_right.equals("C")) {
                        spyder_short_matches = helpers.validateStrikesAndGetBidAskAndDelta(calls_after_filter, "C", filter_dte_date,traded_symbol, logger, impl, dev_mode);
                    }

                    double finalMaximumALAVal = maximumALAVal;
                    // A quote qualifies when its mid lies within 0.15 of the target from
                    // session_info.getAsk(), with both ends included, and the closest one wins.
                    // With a target of 1.00, mids of 0.95 and 1.08 both qualify and 0.95 is
                    // chosen, being 0.05 off against 0.08.
                    Predicate<OptionQuote> is_higher_than_ML_start = short_leg -> short_leg.getMidPrice() >= finalMaximumALAVal-0.15;
                    Predicate<OptionQuote> is_lower_than_ML_end = short_leg -> short_leg.getMidPrice() <= finalMaximumALAVal+0.15;

                    // The NoSuchElementException thrown on an empty match is what drives the retry
                    // below. Other exceptions leave the method. A right other than P or C keeps
                    // the match list empty, so every pass fails.
                    shortLeg_spyder = spyder_short_matches.stream()
                            .filter(is_higher_than_ML_start)
                            .filter(is_lower_than_ML_end)
                            .min(Comparator.comparingDouble(s -> Math.abs(s.getMidPrice() - finalMaximumALAVal)))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));
                    logger.info("Short: " + shortLeg_spyder.getShortDescription());
                }catch (NoSuchElementException e) {
                    frame.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                    logger.info(e.getMessage());

                    run_loop_count++;
                    if (run_loop_count == 10) {
                        return;
                    }

                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException interruptedException) {
                        throw new RuntimeException(interruptedException);
                    }
                    continue;
                }
                break;
            }

            logger.info("Contracts Selected.");

            // Get Contract Details for selected Options
            shortLeg_spyder.details.contract(impl.fetchContractDetailsSynchronously(shortLeg_spyder.details.contract()).getFirst().contract());
            logger.info("Details received.");

            OptionQuote shortLeg_spyder_details = orderHelper.getOptionDetails(shortLeg_spyder.details, impl);

            frame.printLogAndUI("Short Leg: ");
            frame.printLogAndUI(shortLeg_spyder_details.getShortDescription());

            order_panel.setOrderOk();
            order_panel.setOrderWarning();


            // Get Values
            //get NLV and Margin
            ArrayList account_summery = helpers.getAccSummeryWithRetry(impl, logger);
            double net_liquidation_value = helpers.getNLVFromAS(logger, taccount, account_summery);
            double init_margin_req = helpers.getMaintMarginFromAS(logger, taccount, account_summery);

            if (prefs.getBoolean("buy_longs_if_needed", false)) {
                check_margin_and_buy_longs(logger, impl, prefs.get("account_id", ""), contracts_multiplier, 15, filter_dte_date, all_strikes, net_liquidation_value, init_margin_req, shortLeg_spyder_details, session_info.getCurrency());
            }

            // Place Entry Orders
            logger.info("Build and Place buy Order");
            int systemorderID = 0;

            if (traded_symbol.equals("SPY")) {
                systemorderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger, impl, taccount, session_info.getCurrency(), contracts_multiplier, ORBround, true, false, false, 4, shortLeg_spyder_details, 0.01, true, 4);
            }
            if (traded_symbol.equals("XSP")) {
                systemorderID = orderHelper.entry_order_complete_leg_by_leg_Short_only_XSP(logger, impl, taccount, session_info.getCurrency(), contracts_multiplier, ORBround, 4, shortLeg_spyder_details, 0.01, 4);
            }

            order_panel.setOrderPlaced();
            order_panel.setFillWarning();

            logger.info("Wait for Fill.");

            // Open Entry Order
            OpenOrderDetails entryOrderDetails_SpyderTradeBot = orderHelper.waitForOrderToBeFilledOrCancel(systemorderID, 5, impl, logger, lang_strings);

            logger.info("entry order: ");
            logger.info(entryOrderDetails_SpyderTradeBot.toString());

            String short_filled_line = ("Short: "  + entryOrderDetails_SpyderTradeBot.getStatus() + ", " + entryOrderDetails_SpyderTradeBot.getFilled()   + ", " + system_selected_right + ", " + shortLeg_spyder_details.getStrikeText()  + ", " + df.format(entryOrderDetails_SpyderTradeBot.getAvgFillPrice()) + "$");


            frame.printLogAndUI(short_filled_line);


            // Any filled quantity above zero counts as an entry, partial fills included. Only then
            // is the Telegram message sent.
            if ((int) entryOrderDetails_SpyderTradeBot.getFilled().longValue() > 0) {

                order_panel.setFillOk();
                order_panel.setExitOk();

                if (prefs.getBoolean("send_telegram_notification", false)) {
                    new TelegramNotifier();
                    StringBuilder tmessage = new StringBuilder();
                    tmessage.append(lang_strings.lookup("entry") + " " + prefs.get("name", ""));
                    tmessage.append(System.lineSeparator());
                    tmessage.append(short_filled_line);
                    TelegramNotifier.sendMessage(prefs.get("telegram_chat_id", ""), tmessage.toString(), logger);
                }
            }else {
                order_panel.setFillError();
                order_panel.setFillText(lang_strings.lookup("entry_not_filled"));
            }
        }else {
            frame.printLogAndUI("Indikator Negativ");
            return;
        }
    }

    /**
     * Only a TradeConfig is handled, and any other BaseTradeConfig is ignored without error.
     */
    public void execute_chooser(Logger logger, EWrapperImpl impl, Preferences prefs, ErrorHandler errorHandler, BaseTradeConfig config) {
        if (config instanceof TradeConfig) {
            execute_CTT(logger, impl, prefs, errorHandler, (TradeConfig) config);
        }
    }


};
