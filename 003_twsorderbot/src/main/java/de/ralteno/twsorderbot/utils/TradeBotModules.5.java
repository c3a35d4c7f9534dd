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
 * Runs the inverse iron butterfly entry on SPX same-day options and drives the traffic-light panel
 * through each stage.
 */
public class TradeBotModules {
    LanguageLoader lang_strings;

    /**
     * Executes an inverse Iron Butterfly trade
     * @param logger - the java logger
     * @param client - the TWS wrapper
     * @param configuration - the properties configuration
     * @param lampe - the TrafficLightPanel
     * @param logFrameIIBF - the LogFrameIIBF Object
     */
    public void executeIIBFTrade(Logger logger, EWrapperImpl client, PropertiesConfiguration configuration, TrafficLightPanel lampe, LogFrameIIBF logFrameIIBF ) {
        ContractHelper cHelper = new ContractHelper();
        // contracts_number is the size of the first order only. Later reprices use the order's
        // remaining quantity.
        int contracts_number = configuration.getInt("contracts_number");
        double buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean auto_transmit_orders = configuration.getBoolean("auto_transmit_orders");

        String account_id = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract spx_under = cHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";

        boolean debug = configuration.getBoolean("debug", false);

        // init frontend
        lampe.all_gray();
        lampe.wait_green();
        // The US locale forces a dot decimal separator, so 5000.5 prints as "5000.50" whatever the
        // default locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat doubleFormatter = new DecimalFormat("#0.00", symbols);

        Helpers generalHelper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules methodHelper = new TradeBotModules();

        //check if connection is still alive
        if (!client.isConnected()) {
            // Reconnection is tried only once. The next check aborts if the connection is still
            // down.
            client = methodHelper.reconnectTWSifNotConnected(logger, client, configuration);
        }
        if (!client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        // set marketdatatype and check multiple account
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, configuration);

        lampe.tws_con_green();

        // check Underlying
        lampe.ul_pricet_orange();
        logger.info("Validate: "+spx_under.symbol());
        ContractDetails spx_under_validated;
        List<ContractDetails> uView;
        uView = client.fetchContractDetailsSynchronously(spx_under);

        if((spx_under_validated = uView.getFirst()) != null ) {
            logFrameIIBF.printLogAndUI("Validated: "+spx_under_validated.longName());
        } else{
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        // get the price of underlying

        double ul_price = getAndPrintUnderlyingPrice(logger, client, spx_under, spx_under_validated);

        // frontend
        lampe.ul_price_subtitle(spx_under.symbol()+": " +doubleFormatter.format(ul_price));
        lampe.ul_price_green();

        // check indicator
        logger.info("check indicator");
        // When ta_entry_condition is true, the market condition check runs before the option chain
        // is requested. When it is false, the indicator light is marked deactivated and the check
        // is skipped.
        if(configuration.getBoolean("ta_entry_condition")){
            lampe.indicator_orange();
            checkMarketConditionIIBFTrade(logger, client, configuration);
            lampe.indicator_green();
        }
        else{
            lampe.indicator_deactivated();
            lampe.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // request option chain
        lampe.chain_orange();
        ArrayList<OptChain> optFuture = client.reqOptChainGeneric(spx_under_validated);
        Predicate<OptChain> byTradingClass = opc -> Objects.equals(opc.tradingClass, tradingClass);
        Predicate<OptChain> byExchange = opc -> Objects.equals(opc.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain matches both the SPXW trading class
        // and the CBOE exchange, so a missing chain ends the trade here.
        OptChain chain = optFuture.stream().filter(byTradingClass).filter(byExchange).toList().getFirst();
        // select expiry date based on days from current date
        String specific_date;
        // An argument of 0 selects the expiry date for the current day.
        specific_date = generalHelper.getDTEString(0);

        logger.fine("filter for expiry date: "+specific_date);
        // If specified Expiry date get all contracts matching criteria
        if (chain.expirations.contains(specific_date)) {
            logFrameIIBF.printLogAndUI(lang_strings.getStringById("con_found")+ " " + specific_date);
            Set<Double> sortedStrikes = chain.strikes;
            double finalUl_price = ul_price;

            Predicate<Double> pred_callstrikes_lowerbound = s -> {
                if (s > finalUl_price - 10){
                    return true;
                }else{
                    return false;
                }
            };
            double finalUl_price1 = ul_price;
            Predicate<Double> pred_callstrikes_upperbound = s -> {
                if (s < finalUl_price1 + 50){
                    return true;
                }else{
                    return false;
                }
            };

            // Call strikes are kept strictly between ul_price-10 and ul_price+50. With ul_price
            // 5000 that is 4990 < s < 5050, which leaves room for the short call at about
            // centre+30.
            List<Double> call_strikes_ub = sortedStrikes.stream().filter(pred_callstrikes_lowerbound.and(pred_callstrikes_upperbound)).sorted().collect(Collectors.toList());

            Predicate<Double> pred_putstrikes_upperound = s -> {
                if (s < finalUl_price + 10){
                    return true;
                }else{
                    return false;
                }
            };

            Predicate<Double> pred_putstrikes_lowerbound = s -> {
                if (s > finalUl_price - 50){
                    return true;
                }else{
                    return false;
                }
            };

            // Put strikes mirror the call window: strictly between ul_price-50 and ul_price+10.
            // With ul_price 5000 that is 4950 < s < 5010, which covers the short put at centre-30.
            List<Double> put_strikes_fb_lb = sortedStrikes.stream().filter(pred_putstrikes_upperound.and(pred_putstrikes_lowerbound)).sorted().collect(Collectors.toList());

            logger.info("removing open positions and orders from the strikes.");
            // Going by the surrounding log text, these calls drop strikes already held in open
            // positions or orders from the candidate lists.
            generalHelper.removeOpenPositionAndOrderStrike(logger, client, call_strikes_ub, specific_date, "SPX", "C");
            generalHelper.removeOpenPositionAndOrderStrike(logger, client, put_strikes_fb_lb, specific_date, "SPX", "P");
            logger.info("removing open positions and orders from the strikes done");
            lampe.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
            // Search for Contracts matching the specified criteria.
            logger.info("Search for Contracts matching the specified criteria.");
            OptionDetails LC, SC, LP, SP;
            int run_count = 0;
            // Only NoSuchElementException is retried: up to 5 runs, 30 seconds apart. The fifth
            // failure is rethrown. The underlying price is refreshed each run, but the strike
            // lists stay fixed from the first price.
            while (true) {
                try{
                    logger.info("");
                    logger.info("Run Nr.: "+ (run_count+1));
                    // A refreshed price moves the centre strike, but candidates still come only
                    // from the earlier windows.
                    ul_price = getAndPrintUnderlyingPrice(logger, client, spx_under, spx_under_validated);

                    // scan for available Strikes in option chain and retrieve the respective option Call, Put and greeks
                    List<OptionDetails> callcChain = generalHelper.validateStrikesAndGetGreeksSPXW(call_strikes_ub, "C", specific_date, logger, client, debug);
                    List<OptionDetails> putcChain = generalHelper.validateStrikesAndGetGreeksSPXW(put_strikes_fb_lb, "P", specific_date, logger, client, debug);

                    double finalUl_price2 = ul_price;
                    // Despite the name, this ranks legs by the distance of their strike from the
                    // underlying price, not by option delta.
                    Comparator<OptionDetails> compareBySimilarDelta =
                            Comparator.comparingDouble(t -> Math.abs(t.getDetails().contract().strike() - finalUl_price2));

                    // Find LC with the strike closest to the underlying price
                    LC = callcChain.stream()
                            .min(compareBySimilarDelta)
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" LC"));
                    logger.info("LC: "+LC.toStringSimple());
                    // Find SC 30 points above the strike of LC
                    double sc_strike = LC.getDetails().contract().strike()+30;
                    SC = callcChain.stream()
                            .filter(c -> Double.valueOf(c.getDetails().contract().strike()).equals(sc_strike))
                            .findFirst()
                            .orElse(null);

                    if(SC == null){
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" Short Call");
                    }
                    logger.info("SC: "+SC.toStringSimple());

                    // Find LP with the strike closest to the underlying price
                    LP = putcChain.stream()
                            .min(compareBySimilarDelta)
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" LP"));

                    logger.info("LP: "+LP.toStringSimple());
                    // Find SP 30 points below the strike of LC
                    double sp_strike = LC.getDetails().contract().strike()-30;
                    SP = putcChain.stream()
                            .filter(p -> Double.valueOf(p.getDetails().contract().strike()).equals(sp_strike))
                            .findFirst()
                            .orElse(null);

                    if(SP == null){
                        throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria")+" Short Put");
                    }
                    logger.info("SP: "+SP.toStringSimple());
                    break;
                } catch (NoSuchElementException e) {
                    run_count++;
                    if (run_count == 5){
                        throw e;
                    } else{
                        logFrameIIBF.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                }
            }

            // fetch contract details for each leg
            LC.getDetails().contract(client.fetchContractDetailsSynchronously(LC.getDetails().contract()).getFirst().contract());
            SC.getDetails().contract(client.fetchContractDetailsSynchronously(SC.getDetails().contract()).getFirst().contract());
            LP.getDetails().contract(client.fetchContractDetailsSynchronously(LP.getDetails().contract()).getFirst().contract());
            SP.getDetails().contract(client.fetchContractDetailsSynchronously(SP.getDetails().contract()).getFirst().contract());

            // check bid/ask prices
            LC = orderHelper.getOptionDetails(LC.getDetails(), client);
            SC = orderHelper.getOptionDetails(SC.getDetails(), client);
            LP = orderHelper.getOptionDetails(LP.getDetails(), client);
            SP = orderHelper.getOptionDetails(SP.getDetails(), client);
            logFrameIIBF.printLogAndUI("Short Call:");
            logFrameIIBF.printLogAndUI(SC.toStringSimple());
            logFrameIIBF.printLogAndUI("Long Call");
            logFrameIIBF.printLogAndUI(LC.toStringSimple());
            logFrameIIBF.printLogAndUI("Short Put");
            logFrameIIBF.printLogAndUI(SP.toStringSimple());
            logFrameIIBF.printLogAndUI("Long Put");
            logFrameIIBF.printLogAndUI(LP.toStringSimple());
            lampe.chain_green();

            // Build and Place order
            lampe.transmit_orange();
            logger.info("Build and Place buy Order");
            // Order id 0 is passed for the initial entry. The repricing call below passes the live
            // ODid and the remaining quantity instead.
            int ODid = orderHelper.EntryInverseIronBflyLimitOrderGeneric(SC, LC, SP, LP, "SPX", contracts_number, logger, client, account_id, buy_price_offset, 0, nickname, auto_transmit_orders, "5cent");
            lampe.transmit_green();

            lampe.wait_for_fill_orange();
            OpenOrderDetails myOrder = null;
            // validate order
            int count = 0;
            int stop_loop = 800; // 800 steps * 1 sec
            // The loop ends on Filled, on Inactive or Cancelled, after 16:00 Eastern, or after
            // stop_loop iterations. Iterations where the order is not yet visible still count
            // toward the limit.
            while (count<stop_loop) {
                count++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
                if(myOrder == null){
                    logger.fine("current order is null");
                    continue;
                }

                // Status is logged on the first iteration and then every fifth one.
                if((count%5 == 0)||(count==1)){
                    logger.info("Order status: "+myOrder.getStatus() + ", filled: " + myOrder.getFilled() + ", remaining: " + myOrder.getRemaining());
                }

                // With stop_loop 800, repricing happens at counts 200, 400, 600 and 800.
                if ((count%200) == 0)//update price every 200 steps
                {
                    logger.info("Update order with current price");
                    LC = orderHelper.getOptionDetails(LC.getDetails(), client);
                    SC = orderHelper.getOptionDetails(SC.getDetails(), client);
                    LP = orderHelper.getOptionDetails(LP.getDetails(), client);
                    SP = orderHelper.getOptionDetails(SP.getDetails(), client);

                    myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
                    // The returned id replaces ODid, so later lookups and the final cancel follow
                    // whatever id this call hands back.
                    ODid = orderHelper.EntryInverseIronBflyLimitOrderGeneric(SC, LC, SP, LP, "SPX", (int) myOrder.getRemaining().longValue(), logger, client, account_id, buy_price_offset, ODid, nickname, auto_transmit_orders, "5cent");
                }
                if (myOrder.getStatus().equals("Filled")){
                    break;
                }
                else if (myOrder.getStatus().equals("Inactive") || myOrder.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }
                else if(generalHelper.isAfterTimeEastern(16, 0, logger) == true){
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }
            // A short pause lets the last status update arrive before the final lookup.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // cancel order and determine trade size
            logger.info("request current order");
            // A missing order at this point is treated as unfilled. It is cancelled and the trade
            // aborts.
            myOrder = orderHelper.getOrderByOrderId(logger, ODid, client.getOpenOrderdetails());
            if(myOrder == null){
                logger.info("requested order is null");
                client.cancelOrderbyId(ODid);
                lampe.transmit_red();
                lampe.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));

                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
            else {
                // Anything not fully Filled is cancelled, including a partial fill, whose filled
                // part is then kept.
                if(!myOrder.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    client.cancelOrderbyId(ODid);
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // myOrder is not fetched again after the cancel, so the fill figures below come from
            // the lookup made before it.
            logger.info("combo price: "+ myOrder.getAvgFillPrice() + ", qty: "+myOrder.getFilled());
            logger.fine("order status: "+ myOrder.getStatus());
            if (myOrder.getFilled().longValue()==0){
                logFrameIIBF.printLogAndUI("order not filled");
            }
            if(myOrder.getFilled().longValue()>0 && myOrder.getRemaining().longValue()>0){
                logFrameIIBF.printLogAndUI("order partial filled");
            }
            if (myOrder.getStatus().equals("Filled")) {
                logFrameIIBF.printLogAndUI("Order completely filled");
            }

            // The filled count, not contracts_number, sets the trade size. A partial fill
            // continues with only what was filled.
            int quantity = (int) myOrder.getFilled().longValue();
            double price = myOrder.getAvgFillPrice();

            logFrameIIBF.printLogAndUI("Quantity filled: " + quantity);
            // Zero filled takes the else branch, marks the transmit light red and throws.
            if (quantity > 0) { // exit if order not filled
                // update front end
                lampe.wait_for_fill_green();
                lampe.attach_exit_orders_orange();
                logFrameIIBF.printLogAndUI("Fill price of the combo: "+ price);
                logFrameIIBF.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                logFrameIIBF.printLogAndUI(lang_strings.getStringById("quantity")+": "+quantity);
                // send Telegram Notification if needed
                if(configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramHelpers telegram_sender = new TelegramHelpers();
                    StringBuilder notification = new StringBuilder();
                    notification.append(lang_strings.getStringById("entry")+" "+configuration.getString("nickname_human")+" Trade");
                    notification.append(System.lineSeparator());
                    notification.append(lang_strings.getStringById("price")+": "+doubleFormatter.format(price));
                    notification.append(System.lineSeparator());
                    notification.append(lang_strings.getStringById("quantity")+": "+quantity);
                    notification.append(System.lineSeparator());
                    telegram_sender.sendMessageToUserID(configuration.getString("telegram_chat_id"), notification.toString(), logger);
                }
                lampe.attach_exit_orders_green();
            } else{
                lampe.transmit_red();
                lampe.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));

                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
            }
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " "+specific_date);
        }
        // This closing pause runs only after a successful entry, because every other path above
        // throws.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
