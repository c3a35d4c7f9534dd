package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.MarketClock;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ConfigPanel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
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
 * Opens one SPXW put credit spread on SPX. The short put is picked by delta and the long put sits
 * 50 points below it. Every step reports progress to the status panel.
 */
public class TradeBotModules {

    LanguageStrings lang_strings;

    public void executeBull3Trade(Logger log, EWrapperImpl wrapper, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig baseTradeConfig){

        ContractHelper contractHelper = new ContractHelper();
        // Defaults to expiry one day out. On Fridays this becomes 3, so Friday plus 3 days lands
        // on Monday.
        int dteCondition = 1;
        boolean all_ok;

        //needed for index trading
        String tclass = "SPXW";
        String exchange = "CBOE";
        Contract contract = contractHelper.get_SPX_index();

        //reset the status panel
        OrderStatusPanel statuspanel = configPanel.getStatusPanel();
        statuspanel.resetAll();
        statuspanel.setEntryOk();
        statuspanel.clearAllTexts();

        //get the flags
        String user_account = prefs.get("account_id", "");
        boolean debug_on = prefs.getBoolean("debug", false);

        String trade_nickname = baseTradeConfig.getName();
        prefs.put("nickname", trade_nickname);
        configPanel.printLogAndUI(trade_nickname+" in Ausführung.");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatter = new DecimalFormat("#0.00", symbols);

        Helpers util = new Helpers();
        OrderHelper orderhelper = new OrderHelper();

        //set the OptionQuotes to null
        OptionQuote covered_short_put = null;
        OptionQuote covered_long_put = null;

        if (!wrapper.isConnected()){
            // The reconnect may return a different wrapper, so the local is reassigned and every
            // later call uses the new one.
            wrapper = reconnectTWSifNotConnected(log, wrapper, prefs);
        }
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        } else {
            setMarketDataPrintTimeAndCheckMultipleAccounts(log, wrapper, prefs);
            statuspanel.setConnectionOk();
        }


        //check the condition for trading e.g. VIX < x
        statuspanel.setPriceWarning();
        ContractDetails contractDetails = util.validateContractWithRetry(wrapper, log, contract);
        log.info("check indicator");
        double input_underlying_price = 0.0;
        // Starts at 1 so the UI message numbers the failed runs from 1. A second failure rethrows
        // the original exception.
        int reconnect_attempts = 1;
        while (true) {
            try {
                //get the underlying security price
                input_underlying_price = getAndPrintUnderlyingPrice(log, wrapper, contract, contractDetails);
                statuspanel.setPriceText(contract.symbol() + ": " + formatter.format(input_underlying_price));
                statuspanel.setPriceOk();

                //now check the indicator whether trading is allowed or not
                TechnIndicators indicators = new TechnIndicators();
                boolean vix_lower = indicators.vix_below_value(log, wrapper, 30);
                boolean Vix_higher = indicators.vix_above_value(log, wrapper, 14);
                boolean above_SMA = indicators.above_SMA(log, wrapper, contractDetails, 100);
                boolean intraday_indicator = indicators.intraday_min_move_up_percent(log, wrapper, contractDetails, 0.20);
                boolean overnight_indicator = indicators.overnight_min_move_up_percent(log, wrapper, contractDetails, 0.0);

                // All five conditions must hold at once.
                all_ok = above_SMA && intraday_indicator && vix_lower && Vix_higher && overnight_indicator;

                // force_signal overrides a negative indicator result but not an exception thrown
                // while computing it.
                if (all_ok || prefs.getBoolean("force_signal", false)) {
                    statuspanel.setIndicatorOk();
                    log.info("all indicators positive");
                    break;
                } else {
                    configPanel.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    // A negative signal ends the run quietly, without an exception or an error
                    // state on the panel.
                    return;
                }
            } catch (Exception e) {
                configPanel.printLogAndUI("Fehler während der Indikator Berechnung " + reconnect_attempts);
                try {
                    // Waits 20 seconds before recomputing. An interrupt aborts the whole run.
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++reconnect_attempts == 3) { // give up after the second failed attempt
                    throw e;
                }
            }
        }

        //check if contract is available
        MarketClock r = new MarketClock();
        // The weekday is taken in Eastern time, not the local clock.
        if (r.nowEastern().getDayOfWeek().equals(DayOfWeek.FRIDAY)){
            dteCondition = 3;
        }


        statuspanel.setSearchWarning();
        List<OptionChainDetails> optionChains = wrapper.reqOptChainGeneric(contractDetails);
        Predicate<OptionChainDetails> byTClass = chain -> Objects.equals(chain.tradingClass, tclass);
        Predicate<OptionChainDetails> by_Exchange = chain -> Objects.equals(chain.exchange, exchange);
        // getFirst throws NoSuchElementException if no chain matches both the SPXW class and CBOE.
        OptionChainDetails option = optionChains.stream().filter(byTClass).filter(by_Exchange).toList().getFirst();
        String expiry = util.getDTEString(dteCondition);
        log.fine("filter for expiry date: "+ expiry);
        if (option.expirations.contains(expiry)) {
            log.info(lang_strings.lookup("con_found"));
        } else {
            statuspanel.setSearchError();
            statuspanel.setSearchText(lang_strings.lookup("no_con_found")+" "+expiry);
            throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expiry);
        }

        //now trying to find the spread via DTE and deltas
        List<OptionQuote> strikes_and_quotes = new ArrayList<>();
        Set<Double> strikes = option.strikes;
        // The lambdas below need an effectively final copy, because input_underlying_price is
        // reassigned inside the loop.
        double finalInput_underlying_price1 = input_underlying_price;
        // Both bounds are strict. With price 5000 only strikes in the open range 4600 to 5000
        // remain, sorted ascending.
        Predicate<Double> byHigherStrike = strike -> strike < finalInput_underlying_price1 + 0;
        Predicate<Double> byLowerStrike = strike -> strike > finalInput_underlying_price1-400;
        List<Double> putStrikes = strikes.stream().filter(byHigherStrike.and(byLowerStrike)).sorted().collect(Collectors.toList());
        log.fine("put strikes: "+ putStrikes.toString());

        //filter out strikes if positions or orders already on them
        log.info("removing open positions and orders from the strikes.");
        String direction="P";
        List<Double> strikes_up = util.removeOpenPositionAndOrderStrikeWithAccountCheck(log, wrapper, putStrikes, expiry, contract.symbol(), direction, user_account);
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter"+strikes_up.toString());
        statuspanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //set for the spread the ContractDetails and the OpenOrderDetails default to null
        ContractDetails covered_short_put_details = null;
        ContractDetails covered_long_put_details = null;
        OpenOrderDetails parentOrder = null;

        //default quantity to zero
        int quantity=0;

        int search_attempts = 0;
        int max_search_attempts = 5;
        List<OptionQuote> quotes = null;

        //search for the short and long strikes
        while (true) {

            //in the @PUT credit spread we have to buy the lower strike
            try {
                log.info("");
                log.info("Run Nr.: " + (search_attempts + 1));
                quotes = util.validateStrikesAndGetBidAskAndDelta(strikes_up, "P", expiry, "SPX", log, wrapper, debug_on);
                // Keeps puts with delta between -0.35 and -0.25 and picks the one closest to
                // -0.30.
                covered_short_put = quotes.stream()
                        .filter(option_tmp -> option_tmp.getDelta() >= -0.35)
                        .filter(option_tmp -> option_tmp.getDelta() <= -0.25)
                        .min(Comparator.comparingDouble(option_tmp -> Math.abs(option_tmp.getDelta() - (-0.30))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Put"));
                log.info("Short: " + covered_short_put.getShortDescription());
                // The long strike must match exactly and must still be in the filtered list. It
                // must not be removed for an open position and must lie inside the 400-point
                // window, otherwise this run fails.
                double longStrike = covered_short_put.details.contract().strike()-50.0;
                //now get the strike for the long put 50 points below the short leg
                covered_long_put = quotes.stream().filter(option_tmp -> option_tmp.details.contract().strike() == longStrike).findFirst().orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Long Put"));
                log.info("Long: " + covered_long_put.getShortDescription());
                log.info("Contracts Selected.");
                break;
            } catch (NoSuchElementException e) {
                // Both legs are searched again with fresh quotes. This happens up to 5 times, 5
                // seconds apart, and the fifth failure rethrows.
                if (++search_attempts == max_search_attempts) {
                    throw e;
                }
                log.info(lang_strings.lookup("no_con_found_retry"));
                log.info(e.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        //get the ContractDetails synchronously
        covered_short_put_details = wrapper.fetchContractDetailsSynchronously(covered_short_put.details.contract()).getFirst();
        covered_short_put.details.contract(covered_short_put_details.contract());

        covered_long_put_details = wrapper.fetchContractDetailsSynchronously(covered_long_put.details.contract()).getFirst();
        covered_long_put.details.contract(covered_long_put_details.contract());

        log.info("Details received.");
        statuspanel.setSearchOk();
        statuspanel.setOrderWarning();


        //now open the position in options
        log.info("Build and Place buy Order");
        int order_counter = 0;
        int order_retry = 5;
        int open_order_detail = 0;
        // Each pass re-quotes both legs and places a new order. It stops at the first fill or
        // after 5 passes.
        while (open_order_detail <= 0) {
            order_counter++;
            if (order_counter > order_retry) break;

            // get the mid price again for the two option legs
            covered_long_put = orderhelper.getOptionDetails(covered_long_put.details, wrapper);
            covered_short_put = orderhelper.getOptionDetails(covered_short_put.details, wrapper);

            log.info("Short Put:");
            log.info(covered_short_put.getShortDescription());
            log.info("Long Put:");
            log.info(covered_long_put.getShortDescription());

            if (order_counter>1){
                configPanel.printLogAndUI("Preis neuberechnen.");
            }


            //credit is calculated from the mid prices of both legs
            log.info("SP credit: "+covered_short_put.getMidPrice()+" LP midprice: "+covered_long_put.getMidPrice());
            // Credit per spread in dollars, using the x100 option multiplier. Mids of 3.20 and
            // 1.10 give 210.
            double credit = (covered_short_put.getMidPrice()-covered_long_put.getMidPrice())*100;
            log.info("credit: "+formatter.format(credit));
            // Risk per spread is the 50-point width times 100, minus the credit, so a 210 credit
            // gives 4790. The contract count is sized from this.
            double maxSpread = 5000-credit;

            //allocation strategy variant
            String alloc_variant = prefs.get("alloc_variant_bull3", "");
            int contracts_number_fixed = prefs.getInt("contracts_number_fixed_bull3", 0);
            double bull3_allocation_percent = prefs.getDouble("bull3_allocation_percent", 5);
            quantity = util.calculateContractNumber(prefs, log, configPanel,  wrapper, maxSpread, alloc_variant, contracts_number_fixed, bull3_allocation_percent);
            // A zero or negative count ends the run without an order. The panel stays at the order
            // warning.
            if (quantity<=0) {
                configPanel.printLogAndUI("Kontraktzahl null, kein Trade.");
                return;
            }

            //get the order id for this combo
            int parentOrderId = orderhelper.EntryExitBull3(covered_short_put, covered_long_put, quantity, log, wrapper, user_account, trade_nickname,true);
            statuspanel.setOrderOk();
            statuspanel.setFillWarning();
            log.info("Wait for Fill.");


            //wait for the order to be filled
            int timer = 1;
            parentOrder = orderhelper.waitForOrderToBeFilledOrCancel(parentOrderId,timer,wrapper,log,lang_strings);

            log.info("entry order: ");
            log.info(parentOrder.toString());
            log.info("Order: "+ parentOrder.getStatus()+", "+parentOrder.getFilled()+", "+formatter.format(parentOrder.getAvgFillPrice())+"$");

            // Any partial fill counts as success and ends the retry loop.
            open_order_detail = (int) parentOrder.getFilled().longValue();
        }

        // Reached with zero only after all 5 order attempts went unfilled.
        if (open_order_detail > 0) {
            statuspanel.setFillOk();
            statuspanel.setExitOk();
            configPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));

            if (prefs.getBoolean("send_telegram_notification",false)){
                TelegramNotifier notifier = new TelegramNotifier();
                StringBuilder text = new StringBuilder();
                text.append(lang_strings.lookup("entry")+" "+baseTradeConfig.getName());
                text.append(System.lineSeparator());
                text.append("Status: "+parentOrder.getStatus()+", Quantity: "+open_order_detail);
                text.append(System.lineSeparator());
                notifier.sendMessage(prefs.get("telegram_chat_id",""),text.toString(),log);
            }

        } else {
            configPanel.getStatusPanel().setFillError();
            configPanel.getStatusPanel().setExitError();
            configPanel.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }

    }
}
