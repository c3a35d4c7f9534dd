package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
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
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Entry routines for two strategies. Each one checks the connection, market hours and underlying,
 * selects contracts, places entry orders and reports the result.
 */
public class TradeBotModules {
    /**
     * Localized texts used by executeBMEPTrade for log messages, panel text and exceptions.
     */
    LanguageStrings lang_strings;

    /**
     * BMEP: opens a short SPY put with an expiry close to 310 days out and a delta near -0.12,
     * then places the exit order for the filled quantity.
     */
    public void executeBMEPTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration conf, OrderStatusPanel statusPanel, JTextArea extrabotlogarea) {
        final ContractHelper contractHelper = new ContractHelper();
        final String strEX = "SMART";
        final String strSYM = "SPY";
        final String strTC = "SPY";
        final String PRICE_INCREMENT_TAG = "1cent";

        String strategy_tag = conf.getString("nickname");

        Contract ul = contractHelper.get_SPY_etf();
        String account = conf.getString("account_id");
        boolean debug = conf.getBoolean("debug", false);
        int qty_multiplikator = conf.getInt("contracts_multiplier");
        double buy_offset = conf.getDouble("buy_price_offset");

        statusPanel.resetAll();
        statusPanel.setEntryOk();

        // US symbols force a dot as decimal separator whatever the default locale, so 512.3 prints
        // as "512.30".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);

        ContractDetails cd_ul = null;
        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            // Reconnecting may yield a different instance, and every later call here uses it. The
            // caller's reference is unchanged.
            impl = reconnectTWSifNotConnected(logger, impl, conf);
        }

        //exit if reconnect failed
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, conf);
        statusPanel.setConnectionOk();
        statusPanel.setPriceWarning();

        logger.info("Validate: " + ul.symbol());
        cd_ul = impl.fetchContractDetailsSynchronously(ul).getFirst();

        if (cd_ul == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        } else {
            logger.info("Validated: " + cd_ul.longName());
        }
        //check if after 16:00 Eastern, stop trading
        if (helpers.isAfterTimeEastern(16,00, logger)){
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        double ul_price = getAndPrintUnderlyingPrice(logger, impl, ul, cd_ul);

        statusPanel.setPriceText(ul.symbol() + ": " + decimalFormat.format(ul_price));
        statusPanel.setPriceOk();
        statusPanel.setIndicatorWarning();

        if(conf.getBoolean("check_entry_condition")) {
            logger.info("Check Indicator.");
            checkMarketConditionBMEP(logger, impl, conf, cd_ul);
            statusPanel.setIndicatorOk();
        }else{
            statusPanel.setIndicatorNeutral();
            statusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            logger.info("Entry condition ignored.");
        }
        impl.setMarketdatatype(1);

        //wait for the price to be loaded
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        statusPanel.setSearchWarning();
        ArrayList<OptionChainDetails> cd_options_list = impl.reqOptChainGeneric(cd_ul);

        Predicate<OptionChainDetails> byTradingClassAttr = x -> Objects.equals(x.tradingClass, strTC);
        Predicate<OptionChainDetails> bySMARTAttr = x -> Objects.equals(x.exchange, strEX);
        // If no SPY chain is listed on SMART, getFirst throws NoSuchElementException here, outside
        // the retry loop.
        OptionChainDetails oc = cd_options_list.stream().filter(byTradingClassAttr).filter(bySMARTAttr).toList().getFirst();
        String targetExpiry = helpers.getDateFromDTE( 310 );
        logger.info("Target expiry date: " + targetExpiry);
        // Picks the listed expiry nearest to the date 310 days ahead. Its distance is checked
        // below.
        String selectedExpiry = helpers.getClosestDate(targetExpiry, oc.expirations);
        logger.info("Selected expiry date: " + selectedExpiry);
        long deviation = helpers.getDeviation(targetExpiry, selectedExpiry);
        logger.info("Deviation in days: " + deviation);

        final long target_dte_max_dev = 50;
        // A nearest expiry up to 50 days away from the target is accepted, and 51 or more aborts.
        if (deviation > target_dte_max_dev) {
            //deviation too high abort
            logger.info("Deviation allowed: " + target_dte_max_dev);
            throw new RuntimeException(lang_strings.lookup("day_dev_lt_allowed") + target_dte_max_dev);
        }

        final Set<Double> strikes = oc.strikes;

        Predicate<Double> predicate_strike_less_than = strk -> {
            // Only strikes more than 20 below the underlying are kept. With SPY at 500, those are
            // strikes below 480.
            if(strk < (ul_price - 20)) {
                return true;
            }
            return false;
        };

        List<Double> put_strikes = strikes.stream().filter(predicate_strike_less_than).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + put_strikes.toString());

        //remove open position strikes
        //remove open order strikes for the same expiry date
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger,impl, put_strikes, selectedExpiry, strSYM, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + put_strikes.toString());
        statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //retry the search up to three times
        logger.info("Search for Contracts matching the specified criteria.");

        int retryCount = 0;
        int totalExecutions = 3;
        OptionQuote sp_option_details = null;
        List<OptionQuote> opt_list = null;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                final double t_delta = -0.12;
                final double d_delta_min = -0.14;
                final double d_delta_max = -0.10;

                opt_list = helpers.validateStrikesAndGetGreeksGeneric(cd_ul, put_strikes, "P", selectedExpiry, logger, impl, debug);

                //get the option closest to target delta
                sp_option_details = opt_list.stream()
                        .min(Comparator.comparingDouble(qq -> Math.abs(qq.getDelta() - t_delta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put")
                        );

                // deltaMin holds when the magnitude is at most 0.14 and deltaMax when it is at
                // least 0.10, so together they accept deltas from -0.14 to -0.10. For example,
                // -0.13 passes, and so does -0.10, but -0.15 fails.
                boolean deltaMin = Math.abs(sp_option_details.getDelta()) <= Math.abs(d_delta_min);
                boolean deltaMax = Math.abs(sp_option_details.getDelta()) >= Math.abs(d_delta_max);

                //Break the loop if the conditions are met
                if (deltaMin && deltaMax) {
                    logger.info("SP: " + sp_option_details.getShortDescription());
                    break;
                }
                // An option that is closest to -0.12 but outside the band is treated like finding
                // none, so it lands in the catch below and uses up one retry.
                throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
            } catch (NoSuchElementException e) {
                retryCount++;
                // Three attempts in total, with two 30-second pauses between them. After the third
                // failure the exception leaves the method.
                if (retryCount == totalExecutions) {
                    // Last retry, rethrow the exception
                    throw e;
                }

                logger.info(lang_strings.lookup("no_con_found_retry"));

                try {
                    // Wait for 30 seconds
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        ContractDetails details = impl.fetchContractDetailsSynchronously(sp_option_details.details.contract()).getFirst();

        // The contract returned by the details request replaces the one from the chain before
        // quoting and ordering.
        sp_option_details.details.contract(details.contract());

        sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);

        logger.info("Short Put:");
        logger.info(sp_option_details.getShortDescription());
        statusPanel.setSearchOk();
        statusPanel.setOrderWarning();

        logger.info("Build and Place entry Order");
        int orderId = orderHelper.EntryShortwithLimitOrderGeneric(sp_option_details, strSYM,
                qty_multiplikator, logger,
                impl, account, buy_offset, 0, conf.getString("nickname_human"), true, PRICE_INCREMENT_TAG);

        statusPanel.setOrderOk();
        statusPanel.setFillWarning();

        OpenOrderDetails orderDetails = null;

        //wait until order fulfilled
        int count = 0;
        // Polls once per second for at most 800 iterations, roughly 13 minutes 20 seconds plus the
        // time each status lookup takes.
        while (count < 800) {
            //Thread.sleep waits for 1 second
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            orderDetails = orderHelper.getOrderByOrderId(logger, orderId, impl.getOpenOrderdetails());
            // The counter still advances while the order is not yet visible. If it never appears,
            // orderDetails stays null after the loop.
            if(orderDetails == null) {
                continue;
            }
            // Logs on the first poll and every fifth one after it.
            if(count % 5 == 0 || count == 1){
                logger.info("Order status: " + orderDetails.getStatus() + ", filled: " + orderDetails.getFilled() + ", remaining: " + orderDetails.getRemaining());
            }

            // Every 200 polls (about every 200 seconds) the option is re-quoted and the working
            // order is re-placed at the current price.
            if (count % 200 == 0) {
                //update order with current price
                logger.info("Update order with current price");

                sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);
                orderDetails = orderHelper.getOrderByOrderId(logger, orderId, impl.getOpenOrderdetails());

                // Only the remaining quantity is re-sent, so contracts already filled are not sold
                // again. The returned id replaces orderId, and later polls track the new order.
                orderId = orderHelper.EntryShortwithLimitOrderGeneric(sp_option_details, strSYM,
                        (int) orderDetails.getRemaining().longValue(), logger,
                        impl, account, buy_offset, orderId, strategy_tag, true, PRICE_INCREMENT_TAG);
            }

            // Filled, Inactive and Cancelled end polling. Any other status keeps waiting.
            if(orderDetails.getStatus().equals("Filled")) {
                break;
            } else if (orderDetails.getStatus().equals("Inactive") || orderDetails.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }

            // The same 16:00 Eastern cutoff stops waiting for the fill.
            if (helpers.isAfterTimeEastern(16,00, logger)){
                //Stock Exchange closed, cancel order
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // Cancellation is requested only when the loop ended without a fill, whether from timeout,
        // market close, or rejection.
        if(!orderDetails.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            impl.cancelOrderbyId(orderId);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //get order status
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("price: " + orderDetails.getAvgFillPrice() + ", qty: " + orderDetails.getFilled());
        logger.fine("order status: " + orderDetails.getStatus());

        if (orderDetails.getFilled().longValue() == 0) {
            logger.info("order not filled");
        }
        // Partial means at least one contract filled and at least one still open.
        if (orderDetails.getFilled().longValue() > 0 && orderDetails.getRemaining().longValue() > 0) {
            logger.info("order partial filled");
        }
        if (orderDetails.getStatus().equals("Filled")) {
            logger.info("order completely filled");
        }

        // Only the filled quantity goes to the exit order, so a partial fill gets an exit for just
        // that part.
        final int entry_qty = (int) orderDetails.getFilled().longValue();
        final double entry_fillprice = orderDetails.getAvgFillPrice();

        // With nothing filled, the panel shows the error and the method throws, so no exit order
        // is placed.
        if (entry_qty > 0) {
            statusPanel.setFillOk();
            statusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + entry_qty + " " + lang_strings.lookup("filled"));
            statusPanel.setExitWarning();

            logger.info("fill price of the short leg: " + entry_fillprice);

            // The exit is based on the entry's average fill price and the filled quantity.
            orderHelper.ExitShortOptionWithREL(sp_option_details, entry_fillprice, entry_qty, logger, impl, account, conf);

            statusPanel.setExitOk();

            double orderPrice = orderHelper.getAvgPriceOfPosition(sp_option_details.details.contract().conid(),
                    logger, impl.getPositionsSync(logger));

            // The position's average price is divided by the contract multiplier and rounded to
            // cents. For example, 185.0 with multiplier "100" gives round(1.85 * 100) = 185, then
            // 1.85 after the next line.
            double entryOrderPrice = Math.round((orderPrice/Double.valueOf(sp_option_details.details.contract().multiplier()))*100f);
            entryOrderPrice = entryOrderPrice / 100;

            //build the OptionStrat URL from the entry price and the contract
            String opchallenge = helpers.buildSPOptionStratURL(entryOrderPrice, sp_option_details.details.contract());
            logger.info(opchallenge);

            extrabotlogarea.append(helpers.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
            extrabotlogarea.append(helpers.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + entry_qty + "\n");
            extrabotlogarea.append(helpers.nowReadable() + ": OptionStrat: " + opchallenge + "\n");
            extrabotlogarea.append("\n");

            //send TG Message
            if(conf.getBoolean("send_telegram_notification", false)) {
                final TelegramNotifier tgn = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + conf.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.lookup("price") + ": " + decimalFormat.format(entry_fillprice));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.lookup("quantity") + ": " + entry_qty);
                sb.append(System.lineSeparator());
                sb.append(opchallenge);
                TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), sb.toString(), logger);
            }

            try{
                //sleep 5 seconds
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }else{
            statusPanel.setOrderError();
            statusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
    }

    /**
     * Opens a same-day SPXW position on CBOE with a short and long put below the price and a short
     * and long call above it, each pair placed as one order.
     */
    public void execute0DTEv3Trade(Logger logger, EWrapperImpl impl, PropertiesConfiguration conf) {
        final String strEX = "CBOE";
        final String strSYM = "SPX";
        final String strTC = "SPXW";
        final String strategy_tag = "ICy";

        final ContractHelper contractHelper = new ContractHelper();

        Contract ul = contractHelper.get_SPX_index();

        final String account = conf.getString("account_id");
        final boolean debug = conf.getBoolean("debug", false);
        final int qty_multiplier = conf.getInt("contracts_multiplier");
        ContractDetails cd_ul = null;
        final TradeBotModules tbm = new TradeBotModules();
        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            impl = tbm.reconnectTWSifNotConnected(logger, impl, conf);
        }
        //exit if reconnect failed
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }
        logger.info("Validate: " + ul.symbol());
        cd_ul = impl.fetchContractDetailsSynchronously(ul).getFirst();

        if (cd_ul == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + cd_ul.longName());
        }
        //check if after 16:00 Eastern, stop trading
        if (helpers.isAfterTimeEastern(16,00, logger)){
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        double ul_price = tbm.getAndPrintUnderlyingPrice(logger, impl, ul, cd_ul);

        // The VIX gate runs only when configured. A reading of exactly 15 still proceeds.
        if(conf.getBoolean("vix_below_15")) {
            logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
            ContractDetails cd_vix = impl.fetchContractDetailsSynchronously(contractHelper.get_VIX_index()).getFirst();

            if (cd_vix == null) {
                throw new RuntimeException("could not find the VIX");
            } else {
                logger.info("Validated: " + cd_vix.longName());
            }

            double vix_price = tbm.getAndPrintUnderlyingPrice(logger, impl, contractHelper.get_VIX_index(), cd_vix);

            //Condition: only open if the VIX price is at least 15
            if (vix_price < 15) {
                throw new RuntimeException("Abort, VIX below 15.");
            }
        }

        impl.setMarketdatatype(1);

        //wait for the price to be loaded
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<OptionChainDetails> cd_options_list = impl.reqOptChainGeneric(cd_ul);

        Predicate<OptionChainDetails> byTradingClassAttr = x -> Objects.equals(x.tradingClass, strTC);
        Predicate<OptionChainDetails> bySMARTAttr = x -> Objects.equals(x.exchange, strEX);

        OptionChainDetails oc = cd_options_list.stream().filter(byTradingClassAttr).filter(bySMARTAttr).toList().getFirst();

        String target_expiry = helpers.getDTEString( 0 );
        logger.fine("filter for expiry date: " + target_expiry);

        //only 0dte contracts allowed
        boolean contract_found = oc.expirations.contains(target_expiry);

        if (contract_found) {
            logger.info("Contracts for the expiry date found. " + target_expiry);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + target_expiry);
        }

        Set<Double> strikes = oc.strikes;
        // Copy of the price captured by the strike predicates.
        double final_ul_price = ul_price;

        Predicate<Double> predicate_strike_less_than = strk -> {
            if(strk < ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> predicate_diff200_less_than = strk -> {
            if((strk) > (final_ul_price - 200)) {
                return true;
            }
            return false;
        };

        // Put strikes lie strictly between price - 200 and the price. With SPX at 5000, that means
        // 4800 < strike < 5000.
        List<Double> put_strikes = strikes.stream().filter(predicate_strike_less_than.and(predicate_diff200_less_than)).sorted().collect(Collectors.toList());
        logger.fine("Put Strikes:" + put_strikes.toString());

        Predicate<Double> predicate_strike_higher_than = strk -> {
            if(strk > final_ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> predicate_diff200_higher_than = strk -> {
            if((strk) < (final_ul_price + 200)) {
                return true;
            }
            return false;
        };

        // Call strikes lie strictly between the price and price + 200. With SPX at 5000, that
        // means 5000 < strike < 5200.
        List<Double> call_strikes = strikes.stream().filter(predicate_strike_higher_than.and(predicate_diff200_higher_than)).sorted().collect(Collectors.toList());
        logger.fine("Call Strikes:" + call_strikes.toString());

        //remove open position strikes
        //remove open order strikes for the same expiry date
        logger.info("removing open positions and orders from the strikes.");

        helpers.removeOpenPositionAndOrderStrike(logger,impl, put_strikes, target_expiry, strSYM, "P");
        helpers.removeOpenPositionAndOrderStrike(logger,impl, call_strikes, target_expiry, strSYM, "C");

        logger.info("removing open positions and orders from the strikes done");

        //retry the search up to three times
        logger.info("Search for Contracts matching the specified criteria.");

        int retryCount = 0;
        int totalExecutions = 3;

        OptionQuote sp_option_details;
        OptionQuote lp_option_details;
        OptionQuote sc_option_details;
        OptionQuote lc_option_details;

        // Any of the four legs missing restarts the search for all four. The break below is
        // reached only after every leg was found.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                List<OptionQuote> opt_list_put = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", target_expiry, "SPX", logger, impl, debug);
                // The put quotes are reversed here and reversed back for the short put search.
                // Since min picks by distance, the order only matters when two quotes are equally
                // close to the target.
                opt_list_put = opt_list_put.reversed();
                List<OptionQuote> opt_list_call = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", target_expiry, "SPX", logger, impl, debug);

                //get the long put close to 0.05
                lp_option_details = opt_list_put.stream()
                        .filter(option -> option.askPrice <= 0.1)
                        .filter(option -> option.askPrice >= 0.05)
                        .min(Comparator.comparingDouble(qq -> Math.abs( qq.askPrice - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put")
                        );

                logger.info("LP: " + lp_option_details.getShortDescription());

                //get the short put close to 2.5
                sp_option_details = opt_list_put.reversed().stream()
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 <= 3.1)
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 >= 1.8)
                        .min(Comparator.comparingDouble(qq -> Math.abs(((qq.bidPrice+qq.askPrice) / 2) - 2.5)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put")
                        );
                logger.info("SP: " + sp_option_details.getShortDescription());

                // For the long call, the same ask window of 0.05 to 0.10 applies, nearest 0.05.
                lc_option_details = opt_list_call.stream()
                        .filter(option -> option.askPrice <= 0.1)
                        .filter(option -> option.askPrice >= 0.05)
                        .min(Comparator.comparingDouble(qq -> Math.abs(qq.askPrice - 0.05)))
                        .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call")
                        );

                logger.info("LC: " + lc_option_details.getShortDescription());

                //get the short call close to 1.75
                sc_option_details = opt_list_call.reversed().stream()
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 <= 2.25)
                        .filter(option -> (option.bidPrice+option.askPrice) / 2 >= 1.25)
                        .min(Comparator.comparingDouble(qq -> Math.abs(((qq.bidPrice+qq.askPrice) / 2) - 1.75)))
                        .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call")
                        );

                logger.info("SC: " + sc_option_details.getShortDescription());
            } catch (NoSuchElementException e) {
                retryCount++;
                // Three attempts in total, with two 30-second pauses between them, before the last
                // NoSuchElementException propagates.
                if (retryCount == totalExecutions) {
                    // Last retry, rethrow the exception
                    throw e;
                }

                logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");

                try {
                    // Wait for 30 seconds
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
            break;
        }

        logger.info("Contracts Selected.");

        // Each leg's contract is replaced by the one from its details request before orders are
        // built.
        ContractDetails details = impl.fetchContractDetailsSynchronously(lp_option_details.details.contract()).getFirst();
        lp_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(sp_option_details.details.contract()).getFirst();
        sp_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(lc_option_details.details.contract()).getFirst();
        lc_option_details.details.contract(details.contract());

        details = impl.fetchContractDetailsSynchronously(sc_option_details.details.contract()).getFirst();
        sc_option_details.details.contract(details.contract());

        logger.info("Details received.");

        //additional details for the outputs
        sp_option_details = orderHelper.getOptionDetails(sp_option_details.details, impl);
        sc_option_details = orderHelper.getOptionDetails(sc_option_details.details, impl);

        logger.info("Short Put:");
        logger.info(sp_option_details.getShortDescription());

        logger.info("Long Put:");
        logger.info(lp_option_details.getShortDescription());

        logger.info("Short Call:");
        logger.info(sc_option_details.getShortDescription());

        logger.info("Long Call:");
        logger.info(lc_option_details.getShortDescription());

        //placing the orders
        int entry_put_order_id = orderHelper.entry_order_complete_0dte_v3(logger, impl, account, strategy_tag, qty_multiplier, lp_option_details, sp_option_details);

        int entry_call_order_id = orderHelper.entry_order_complete_0dte_v3(logger, impl, account, strategy_tag, qty_multiplier, lc_option_details, sc_option_details);

        int maxWaitingTimeInMinutes = 5; //wait up to 5 minutes for each order

        // The two waits run one after the other, each limited to maxWaitingTimeInMinutes.
        orderHelper.waitForOrderToBeFilledOrCancel(entry_put_order_id, maxWaitingTimeInMinutes, impl, logger, lang_strings);
        orderHelper.waitForOrderToBeFilledOrCancel(entry_call_order_id, maxWaitingTimeInMinutes, impl, logger, lang_strings);

        if(conf.getBoolean("send_telegram_notification", false)) {
            final TelegramNotifier tgn = new TelegramNotifier();
            //TG notifier
            StringBuilder sb = new StringBuilder();
            sb.append("Entry " + conf.getString("nickname") + " Trade");
            sb.append(System.lineSeparator());
            sb.append("Entry and Exit orders created");
            sb.append(System.lineSeparator());
            TelegramNotifier.sendMessage(conf.getString("telegram_chat_id"), sb.toString(), logger);
        }

        try{
            //sleep 5 seconds
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
