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
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds the localized message lookup used for every status text and exception message.
 * lang_strings must be assigned before executeMBTrade runs, or the first message lookup fails with
 * a NullPointerException.
 */
public class TradeBotModules {

    LanguageLoader lang_strings;


    /**
     * Opens one SPY put credit spread seven days out. The short put is the strike whose delta is
     * nearest -0.16 and must fall within 0.14 to 0.18 in absolute value. The long put is the
     * strike whose delta is nearest -0.02. The method waits up to 800 seconds for a fill, then
     * attaches exit orders for whatever quantity filled. Every failed step throws a
     * RuntimeException or a NoSuchElementException and leaves the panel in its current colour.
     */
    public void executeMBTrade(Logger logger, EWrapperImpl wrapper_TWS_EW, PropertiesConfiguration config,
                               TrafficLightPanel trafficLightPanel, JTextArea statusInfoTextAreaMB) {
        // current states
        trafficLightPanel.all_gray();

        trafficLightPanel.wait_green();

        Contract underlying = new ContractHelper().get_SPY_etf();
        String UL_symbol = "SPY";
        String ul_exchange = "SMART";
        String ul_trading_class = "SPY";

        // This reference is passed to both the entry order and the exit orders.
        String order_reference = "MB";

        String account = config.getString("account_id");

        boolean debug = config.getBoolean("debug", false);
        int numberRetries = 0;
        int contracts_multiplier = config.getInt("contracts_multiplier");

        double buy_price_offset = config.getDouble("buy_price_offset");

        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", dfs);

        String scale = "1cent";

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        ContractDetails underlying_details;
        // only trade if connected to TWS
        if (!wrapper_TWS_EW.isConnected()) {
            wrapper_TWS_EW = reconnectTWSifNotConnected(logger, wrapper_TWS_EW, config);
        }
        //if reconnect with tws failed. there wont be any order placed.
        if (!wrapper_TWS_EW.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper_TWS_EW, config);

        trafficLightPanel.tws_con_green();
        trafficLightPanel.ul_pricet_orange();
        logger.info("Validate: " + underlying.symbol());
        // getFirst throws on an empty result, so the null test only catches a null first element.
        if ((underlying_details = wrapper_TWS_EW.fetchContractDetailsSynchronously(underlying).getFirst()) == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        logger.info("Validated: " + underlying_details.longName());
        // get market data spy price only with specified marketdatatype

        if (helpers.isAfterTimeEastern(16, 00, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }
        double ul_price = getAndPrintUnderlyingPrice(logger, wrapper_TWS_EW, underlying, underlying_details);
        trafficLightPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(ul_price));
        trafficLightPanel.ul_price_green();

        // check for trade conditions
        if (config.getBoolean("check_entry_condition")) {
            trafficLightPanel.indicator_orange();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        }
        // This check runs whether or not check_entry_condition is set; the flag only changes how
        // the indicator light is shown.
        checkMarketCondition(logger, wrapper_TWS_EW, config, underlying_details);
        trafficLightPanel.indicator_green();

        // request live market data
        wrapper_TWS_EW.setMarketdatatype(1);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // search option chain
        trafficLightPanel.chain_orange();
        ArrayList<OptChain> Chains = wrapper_TWS_EW.reqOptChainGeneric(underlying_details);

        Predicate<OptChain> isInstrument = item -> Objects.equals(item.tradingClass, ul_trading_class);
        Predicate<OptChain> isExchange = item -> Objects.equals(item.exchange, ul_exchange);
        // toList().getFirst() throws NoSuchElementException when no chain row matches both the
        // trading class and the exchange. This happens outside the retry loop, so it ends the run
        // at once.
        OptChain Option_Chain = Chains.stream().filter(isInstrument).filter(isExchange).toList().getFirst();
        String expiry = helpers.getDTEString(7);

        logger.fine("filter for expiry date: " + expiry);
        if (!Option_Chain.expirations.contains(expiry)) {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + ' ' + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + ' ' + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));


        Set<Double> strikes = Option_Chain.strikes;
        double underlying_price_ = ul_price;
        Predicate<Double> filter_puts = item -> {
            if (item < ul_price) return true;
            else return false;
        };
        // Together with filter_puts, this keeps strikes strictly between price - 80 and price. For
        // example, at 500.00 it keeps strikes from 420.5 up to 499 and drops 500 and 420.
        Predicate<Double> filter_puts_anomalie = item -> {
            if (item > underlying_price_ - 80) return true;
            else return false;
        };

        // sorted values
        List<Double> puts = strikes.stream().filter(filter_puts.and(filter_puts_anomalie)).sorted().collect(Collectors.toList());
        logger.fine("put strikes: " + puts.toString());
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper_TWS_EW, puts, expiry,UL_symbol, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + puts.toString());
        trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // Search for Put Strike
        OptionDetails shortPut;
        OptionDetails longPut;
        logger.info("Search for Contracts matching the specified criteria.");

        // The loop only repeats through the continue in the catch block. Once both strikes are
        // found, every path below ends in a return or a throw.
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (numberRetries + 1));

                //SP search
                List<OptionDetails> puts_data = helpers.validateStrikesAndGetGreeksGeneric(underlying_details, puts, "P", expiry, logger, wrapper_TWS_EW, debug);

                // get strike with delta closest to -0.16
                shortPut = puts_data.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.16)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                //check if it is outside the delta range

                if (!(Math.abs(shortPut.getDelta()) >= 0.14) || !(Math.abs(shortPut.getDelta()) <= 0.18)) {
                    // An absolute delta outside 0.14 to 0.18 counts as "not found" and uses the
                    // same retry path. For example, a nearest delta of -0.13 is rejected.
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put");
                }         else {
                    logger.info("SP: " + shortPut.toStringSimple());
                }

                // LP search
                longPut = puts_data.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.02))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + "Long Put"));
                logger.info("LP: " + longPut.toStringSimple());

            } catch (NoSuchElementException e) {
                // There are three attempts in total with 30 seconds between them. On the third
                // failure the exception is thrown unchanged.
                if (++numberRetries == 3) {
                    throw e;
                } else {
                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException b) {
                        throw new RuntimeException(b);
                    }
                    continue;
                }
            }

            // make sure we have the latest contract for the order
            longPut.getDetails().contract(wrapper_TWS_EW.fetchContractDetailsSynchronously(longPut.getDetails().contract()).getFirst().contract());
            shortPut.getDetails().contract(wrapper_TWS_EW.fetchContractDetailsSynchronously(shortPut.getDetails().contract()).getFirst().contract());

            // this pair also makes sure that we have the latest market data
            OptionDetails longPutDetails = orderHelper.getOptionDetails(longPut.getDetails(), wrapper_TWS_EW);
            OptionDetails shortPutDetails = orderHelper.getOptionDetails(shortPut.getDetails(), wrapper_TWS_EW);

            // LP and SP values
            logger.info("Short Put:");
            logger.info(shortPutDetails.toStringSimple());
            logger.info("Long Put:");
            logger.info(longPutDetails.toStringSimple());

            trafficLightPanel.chain_green();

            // build and place the order
            trafficLightPanel.transmit_orange();
            logger.info("Build and Place buy Order");
            // The 0 passed here is where the re-pricing call below passes the live orderId.
            int orderId = orderHelper.EntryCSwithLimitOrderGeneric(shortPutDetails, longPutDetails,UL_symbol,contracts_multiplier, logger, wrapper_TWS_EW, account, buy_price_offset, 0, order_reference, true, scale);

            trafficLightPanel.transmit_green();
            trafficLightPanel.wait_for_fill_orange();

            OpenOrderDetails order = null;

            // The loop polls once per second, so the longest wait is 800 seconds. While the order
            // is not yet listed, the rest of the body, including the exit checks, is skipped.
            for (int secondsPassed = 1; secondsPassed <= 800; secondsPassed++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                order = orderHelper.getOrderByOrderId(logger, orderId, wrapper_TWS_EW.getOpenOrderdetails());
                if (order == null) {
                    continue;
                }
                // Logs at second 1 and then every 5 seconds.
                if (secondsPassed % 5 == 0 || secondsPassed == 1) {
                    logger.info("Order status: " + order.getStatus() + ", filled: " + order.getFilled() + ", remaining: " + order.getRemaining());
                }
                // At seconds 200, 400, 600 and 800, both legs are re-quoted and the order is
                // resubmitted for its remaining quantity only. orderId takes the returned id so
                // that later lookups and the cancel use it.
                if (secondsPassed % 200 == 0) {
                    logger.info("Update order with current price");
                    longPutDetails = orderHelper.getOptionDetails(longPutDetails.getDetails(), wrapper_TWS_EW);//get new price for LP
                    shortPutDetails = orderHelper.getOptionDetails(shortPutDetails.getDetails(), wrapper_TWS_EW);//get new price for SP
                    orderId = orderHelper.EntryCSwithLimitOrderGeneric(shortPutDetails,longPutDetails, UL_symbol, (int) (order = orderHelper.getOrderByOrderId(logger, orderId, wrapper_TWS_EW.getOpenOrderdetails())).getRemaining().longValue(), logger, wrapper_TWS_EW, account, buy_price_offset, orderId, order_reference, true, scale);                    }
                // The wait ends on a full fill, on a system cancel or inactivation, or once it is
                // past 16:00 Eastern.
                if (order.getStatus().equals("Filled")) {
                    break;
                } else if (order.getStatus().equals("Inactive") || order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                } else if (helpers.isAfterTimeEastern(16, 00, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
            // Any outcome other than a full fill is cancelled. The 2 second pause gives the cancel
            // time to be processed before the results are read.
            if (!order.getStatus().equals("Filled")) {
                logger.info("request cancel order");
                wrapper_TWS_EW.cancelOrderbyId(orderId);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // wait a second to be sure to get the updated order values
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());
            logger.fine("order status: " + order.getStatus());
            if (order.getFilled().longValue() == 0) logger.info("order not filled");
            if (order.getFilled().longValue() > 0 && order.getRemaining().longValue() > 0) logger.info("order partial filled");
            if (order.getStatus().equals("Filled")) {
                logger.info("order completely filled");
            }

            // if anything was filled, attach exit orders
            int quantity = (int) order.getFilled().longValue();
            double fill_price = order.getAvgFillPrice();
            if (quantity > 0) {
                trafficLightPanel.wait_for_fill_green();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + quantity + ' ' + lang_strings.getStringById("filled"));
                trafficLightPanel.attach_exit_orders_orange();
                // fill price per contract of the short leg, rounded to cents
                double fill_price_short = orderHelper.getAvgPriceOfPosition(shortPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                double fill_price_per_contract_short = fill_price_short / Double.valueOf(shortPutDetails.getDetails().contract().multiplier());
                // The position's average cost is divided by the contract multiplier and rounded to
                // cents. For example, 152.37 / 100 = 1.5237, which becomes 1.52.
                fill_price_short = (double) Math.round(fill_price_per_contract_short * 100) / 100;
                logger.info("fill price of the short leg: " + fill_price_short);
                logger.info("fill price of the combo: " + fill_price);

                // Exit orders are built from the short leg's per-contract fill price and the
                // filled quantity, not from the combo fill price.
                orderHelper.ExitJamesBondTrade(shortPutDetails, longPutDetails,quantity, fill_price_short, logger, wrapper_TWS_EW, account, config, underlying, UL_symbol, ul_trading_class, order_reference, scale);

                trafficLightPanel.attach_exit_orders_green();
                double longPutPrice =  orderHelper.getAvgPriceOfPosition(longPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                // Same per-contract cent rounding as for the short leg, applied to the long put
                // position.
                longPutPrice = (double) Math.round(longPutPrice / Double.valueOf(longPutDetails.getDetails().contract().multiplier()) * 100)/ 100;

                double shortputPrice =  orderHelper.getAvgPriceOfPosition(shortPutDetails.getDetails().contract().conid(), logger, wrapper_TWS_EW.getPositionsSync(logger));
                shortputPrice = (double) Math.round(shortputPrice / Double.valueOf(shortPutDetails.getDetails().contract().multiplier()) * 100)/ 100;
                String optionstratURL = helpers.buildBPSOptionStratURL(longPutPrice, longPutDetails, shortputPrice, shortPutDetails);

                logger.info(optionstratURL);
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + '\n');
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity")+  ": " + quantity + '\n');
                statusInfoTextAreaMB.append(helpers.nowReadable() + ": OptionStrat: " + optionstratURL + '\n');
                statusInfoTextAreaMB.append("" + '\n');

                // Telegram is off unless send_telegram_notification is true. The message shows the
                // combo fill price, not the leg prices.
                if(config.getBoolean("send_telegram_notification", false)){
                    TelegramHelpers telegramHelpers = new TelegramHelpers();
                    StringBuilder notificationText = new StringBuilder();
                    notificationText.append(lang_strings.getStringById("entry") + " " + config.getString("nickname") + " Trade");
                    notificationText.append(System.lineSeparator());
                    notificationText.append(lang_strings.getStringById("price") + ": " + df.format(fill_price));
                    notificationText.append(System.lineSeparator());
                    notificationText.append(lang_strings.getStringById("quantity") + ": " + quantity);
                    notificationText.append(System.lineSeparator());
                    notificationText.append(optionstratURL);
                    telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), notificationText.toString(), logger);
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // all set, we are done.
                return;
            } else {
                // Reached only when nothing filled. The order has already been asked to cancel
                // above.
                trafficLightPanel.transmit_red();
                trafficLightPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        }
    }


}
