package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.ConfigPanel;
import de.ralteno.twsorderbot.utils.ExtendedSnapshotHolder;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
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
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Contains the logic of the individual trades.
 */
public class TradeBotModules {



    LanguageStrings lang_strings;






    public void executeBull2Trade(Logger logger, EWrapperImpl api, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig tradeConfig) {
        ContractHelper contractHelper = new ContractHelper();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        Contract con = contractHelper.get_SPX_index();
        OrderStatusPanel status = configPanel.getStatusPanel();
        status.resetAll();
        status.setEntryOk();
        status.clearAllTexts();

        // get some parameter from prefs
        String tws_sub_account = prefs.get("account_id", "");
        boolean debug = prefs.getBoolean("debug", false);
        String trade_name = tradeConfig.getName();
        // The "nickname" preference is overwritten with this trade's name on every run.
        prefs.put("nickname", trade_name);
        configPanel.printLogAndUI(trade_name + " in Ausführung.");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);
        Helpers h = new Helpers();
        OrderHelper oh = new OrderHelper();

        // A reconnect is attempted once. If the connection is still down, the trade stops before
        // any market data is requested.
        if (!api.isConnected()) api = reconnectTWSifNotConnected(logger, api, prefs);
        if (api.isConnected()) {
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger, api, prefs);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // get underlying. print price
        status.setConnectionOk();
        status.setPriceWarning();
        ContractDetails con_details = h.validateContractWithRetry(api, logger, con);
        logger.info("check indicator");
        double underlyingPrice;
        // check the indicator
        int i = 1;
        // Two attempts in total, 20 seconds apart. The wait also runs before the second failure is
        // rethrown. A negative indicator returns normally and is not retried.
        while(true) {
            try {
                underlyingPrice = getAndPrintUnderlyingPrice(logger, api, con, con_details);
                status.setPriceText(con.symbol() + ": " + df.format(underlyingPrice));
                status.setPriceOk();
                // rate the SPX market: all indicators must be positive unless the signal is forced
                TechnIndicators technIndicators = new TechnIndicators();

                ContractDetails vix_con = h.validateContractWithRetry(api, logger, contractHelper.get_VIX_index());
                boolean above_SMA = technIndicators.above_SMA(logger, api, con_details, 5);
                boolean min_intraday_move = technIndicators.intraday_min_move_up_percent(logger, api, con_details, 0.2);
                boolean vixBelow_value = technIndicators.vix_below_value(logger, api, 35);
                boolean vixMove = technIndicators.overnight_max_move_up_percent(logger, api, vix_con, 9);
                // All four indicators must hold. The "force_signal" preference skips the whole
                // check and enters anyway.
                if ((!(above_SMA && min_intraday_move && vixBelow_value && vixMove)) && !prefs.getBoolean("force_signal", false)) {
                    logger.info("overall indicator negative");
                    configPanel.printLogAndUI("Der Indikator ist negativ, kein Einstieg.");
                    return;
                }
                status.setIndicatorOk();
                logger.info("overall indicator positive");
                break;
            } catch (Exception e) {
                configPanel.printLogAndUI("Fehler während der Indikator Berechnung " + i);
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Error with market Data, please restart the TWS.");
                }
                if (++i == 3) {
                    throw e;
                }
            }
        }

        // get Symbols
        status.setSearchWarning();
        List<OptionChainDetails> cr = api.reqOptChainGeneric(con_details);
        cr = cr.stream().filter(d -> Objects.equals(d.tradingClass, tradingClass)).filter(d -> Objects.equals(d.exchange, exchange)).toList();
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This is
        // outside the retry loop below, so the trade aborts.
        OptionChainDetails spxParam = cr.getFirst();
        String dte_string = h.getDTEString(0); // 0 = 0 DTE
        logger.fine("filter for expiry date: " + dte_string);
        // Only today's expiry is used. If it is missing from the chain, the status is marked and
        // the trade aborts.
        if (spxParam.expirations.contains(dte_string)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            status.setSearchError();
            status.setSearchText(lang_strings.lookup("no_con_found") + " " + dte_string);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + dte_string);
        }

        List<Double> put_strikes = new ArrayList<Double>();
        List<Double> call_strikes = new ArrayList<Double>();

        // get all matching strikes for puts an calls, remove open positions and orders
        Set<Double> all_strikes = spxParam.strikes;
        // The lambdas below need an effectively final copy, because underlyingPrice is assigned
        // inside the retry loop.
        double price = underlyingPrice;
        // The put window runs from 70 below to 5 above the index, both bounds exclusive. At 5000
        // it keeps 4931 to 5004, and calls keep 4996 to 5069. The sorting is ascending.
        put_strikes = all_strikes.stream()
                .filter(strike -> strike < price + 5 && strike > price - 70)
                .sorted()
                .collect(Collectors.toList());
        call_strikes = all_strikes.stream()
                .filter(strike -> strike < price + 70 && strike > price - 5)
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes: " + put_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // Strikes that already hold a position or open order on this account and expiry are
        // dropped. A needed long leg can then be missing and trigger the selection retry.
        put_strikes = h.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, api, put_strikes, dte_string, con.symbol(), "P", tws_sub_account);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        call_strikes = h.removeOpenPositionAndOrderStrikeWithAccountCheck(logger, api, call_strikes, dte_string, con.symbol(), "C", tws_sub_account);
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call after filter" + call_strikes.toString());

        status.setSearchText(lang_strings.lookup("open_trades_removed"));
        // Short Put
        int nr = 0;
        OptionQuote shortPut;
        OptionQuote longPut;
        OptionQuote shortCall;
        OptionQuote longCall;
        // Up to five selection attempts, 5 seconds apart, with quotes fetched fresh each time.
        // Only NoSuchElementException is retried; on the fifth it is rethrown.
        while (true) {
            try {
                // get the short Put
                logger.info("");
                logger.info("Run Nr.: " + (nr + 1));

                List<OptionQuote> options_puts = h.validateStrikesAndGetBidAskAndDelta(put_strikes, "P", dte_string, "SPX", logger, api, debug);
                List<OptionQuote> options_calls = h.validateStrikesAndGetBidAskAndDelta(call_strikes, "C", dte_string, "SPX", logger, api, debug);

                // Short: delta best matching 40
                List<OptionQuote> finalOptions_puts = options_puts;
                // The short put is the one whose delta lies between -0.5 and -0.3 inclusive and is
                // closest to -0.4.
                shortPut =
                        finalOptions_puts.stream()
                                .filter(o -> o.getDelta() >= -0.5).filter(o -> o.getDelta() <= -0.3)
                                .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - (-0.4))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("Short Put: " + shortPut.getShortDescription());

                // Long: strike 10 points below the short
                double strikeMatch = shortPut.details.contract().strike() - 10;
                longPut =
                        finalOptions_puts.stream().filter(o -> o.details.contract().strike() == strikeMatch)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("Long Put: " + longPut.getShortDescription());

                // get the short Call
                // Short: delta best matching 24
                List<OptionQuote> finalOptions_calls = options_calls;
                // The short call is the one whose delta lies between 0.14 and 0.34 inclusive and
                // is closest to 0.24.
                shortCall =
                        finalOptions_calls.stream()
                                .filter(o -> o.getDelta() >= 0.14).filter(o -> o.getDelta() <= 0.34)
                                .min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - 0.24)))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("Short Call: " + shortCall.getShortDescription());

                // Long: strike 10 points above the short
                double strikeMatch_call = shortCall.details.contract().strike() + 10;
                longCall =
                        finalOptions_calls.stream().filter(o -> o.details.contract().strike() == strikeMatch_call)
                                .findFirst()
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("Long Call: " + longCall.getShortDescription());

                break;
            } catch (NoSuchElementException e) {
                nr++;
                if (nr == 5) throw e;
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

        // get the contract details
        var temp = api.fetchContractDetailsSynchronously(shortPut.details.contract());
        shortPut.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(longPut.details.contract());
        longPut.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(shortCall.details.contract());
        shortCall.details.contract(temp.getFirst().contract());
        temp = api.fetchContractDetailsSynchronously(longCall.details.contract());
        longCall.details.contract(temp.getFirst().contract());
        logger.info("Details received.");
        status.setSearchOk();
        status.setOrderWarning();
        // build the buy Order IC
        logger.info("Build and Place buy Order");
        int filledSize = 0;
        int tries = 0;
        OpenOrderDetails entryOrderStatus = null;
        // At most five entry attempts, with prices refreshed and the order rebuilt on each. If
        // nothing fills, the loop ends with filledSize still 0.
        while (filledSize <= 0) {
            tries++;
            if (tries > 5) break; // endless loop protection

            // update prices
            longPut = oh.getOptionDetails(longPut.details, api);
            shortPut = oh.getOptionDetails(shortPut.details, api);
            shortCall = oh.getOptionDetails(shortCall.details, api);
            longCall = oh.getOptionDetails(longCall.details, api);
            logger.info("Short Put:");
            logger.info(shortPut.getShortDescription());
            logger.info("Long Put:");
            logger.info(longPut.getShortDescription());
            logger.info("Short Call:");
            logger.info(shortCall.getShortDescription());
            logger.info("Long Call:");
            logger.info(longCall.getShortDescription());

            if (tries > 1) {
                configPanel.printLogAndUI("Preis neuberechnen.");
            }

            // Net credit per contract in dollars, using the 100 multiplier. Example: short put
            // 3.00, long put 2.00, short call 1.20, long call 0.70 gives (1.00 + 0.50) * 100 =
            // 150.
            double credit = ((shortPut.getMidPrice() - longPut.getMidPrice()) + shortCall.getMidPrice() - longCall.getMidPrice()) * 100;
            logger.info("credit: " + df.format(credit));
            // margin is 1000 - credit
            int contractNumber = h.calculateContractNumber(prefs, logger, configPanel, api, (1000 - credit), prefs.get("alloc_variant_bull2", ""), prefs.getInt("contracts_number_fixed_bull2", 0), prefs.getDouble("bull2_allocation_percent", 5));
            // A zero count leaves without placing an order, and the status panel stays on its
            // warning state.
            if (contractNumber <= 0) {
                configPanel.printLogAndUI("Kontraktzahl null, kein Trade.");
                return;
            }
            // entry
            int orderId = oh.EntryICwithLimitOrderGeneric(shortPut, longPut, shortCall, longCall, "SPX", contractNumber, logger, api, tws_sub_account, 0.25, 0, trade_name, true, "5cent");
            status.setOrderOk();
            status.setFillWarning();
            logger.info("Wait for Fill.");
            entryOrderStatus = oh.waitForOrderToBeFilledOrCancel(orderId, 1, api, logger, this.lang_strings);
            logger.info("entry order: ");
            logger.info(entryOrderStatus.toString());
            logger.info("Order: " + entryOrderStatus.getStatus() + ", " + entryOrderStatus.getFilled() + ", " + df.format(entryOrderStatus.getAvgFillPrice()) + "$");
            // The filled quantity is narrowed to int. Zero keeps the loop going.
            filledSize = (int) entryOrderStatus.getFilled().longValue();
        }
        // This is reached only after five unfilled attempts, or when the last attempt also
        // reported nothing filled.
        if (filledSize <= 0) {
            configPanel.getStatusPanel().setFillError();
            configPanel.getStatusPanel().setExitError();
            configPanel.printLogAndUI(lang_strings.lookup("entry_not_filled"));
            return;
        }
        status.setFillOk();
        status.setExitOk();
        configPanel.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
        if (prefs.getBoolean("send_telegram_notification", false)) {
            new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang_strings.lookup("entry") + " " + tradeConfig.getName());
            sb.append(System.lineSeparator());
            sb.append("Status: " + entryOrderStatus.getStatus() + ", Quantity: " + filledSize);
            sb.append(System.lineSeparator());
            TelegramNotifier.sendMessage(prefs.get("telegram_chat_id", ""), sb.toString(), logger);
        }
        if (prefs.getBoolean("send_daily_trade_result", false)) {
            h.send_daily_trade_result_IC_SPX(logger, api, prefs, 10, Math.abs(entryOrderStatus.getAvgFillPrice()), shortPut.details.contract().strike(), shortCall.details.contract().strike(), configPanel, trade_name, filledSize);
        }

    }

    /**
     * Dispatch uses exact name matches. Any other name does nothing.
     */
    public void WTChooser(Logger logger, EWrapperImpl api, Preferences prefs, ExtendedSnapshotHolder snapshotPanel, BaseTradeConfig tradeConfig) {
        if (tradeConfig.getName().equals("Algo1")) executeAlgo1Trade(logger, api, prefs, snapshotPanel, tradeConfig);
        if (tradeConfig.getName().equals("DC57") || tradeConfig.getName().equals("DC12")) executeWTTrade(logger, api, prefs, snapshotPanel, tradeConfig);
    }

}
