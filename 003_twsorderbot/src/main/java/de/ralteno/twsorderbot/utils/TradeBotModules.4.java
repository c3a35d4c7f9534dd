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

public class TradeBotModules {

    LanguageLoader lang_strings;

    /**
     * Trade logic for the FOMC double calendar: short legs on the front expiry, long legs on the back expiry.
     * @param logger logger for the trade
     * @param IBgateway connection to TWS
     * @param configuration trade settings
     * @param panel status panel
     * @param logframe log window of the trade
     */
    public void executeFOMCDCTrade(Logger logger, EWrapperImpl IBgateway, PropertiesConfiguration configuration, TrafficLightPanel panel, LogFrameFOMCDC logframe) {

        //trade parameters
        //what underlying to use
        ContractHelper h = new ContractHelper();
        double buy_price_offset = configuration.getDouble("buy_price_offset");
        boolean transmit_orders = configuration.getBoolean("auto_transmit_orders");
        String bot_identifier = configuration.getString("account_id");
        String nick_name = configuration.getString("nickname");
        Contract ul = h.get_SPX_index();
        String trading_class = "SPXW";
        String list_exchange = "CBOE";

        // init thread/module variables
        boolean debug = configuration.getBoolean("debug", false);
        panel.all_gray();
        panel.wait_green();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        // The US locale keeps the decimal point as '.' whatever the system locale is.
        DecimalFormat df = new DecimalFormat("#0.00", decimalFormatSymbols);
        Helpers h2 = new Helpers();
        OrderHelper order_h= new OrderHelper();
        TradeBotModules tradeModules = new TradeBotModules();

        if (!IBgateway.isConnected()) {
            // The reconnect may return a different gateway object, and all later calls use the
            // returned one.
            IBgateway = tradeModules.reconnectTWSifNotConnected(logger, IBgateway, configuration);
        }
        // Checked again after the reconnect attempt; without a connection nothing below can run.
        if (!IBgateway.isConnected()){
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, IBgateway, configuration);
        panel.tws_con_green();
        panel.ul_pricet_orange();

        // In case the security cannot be found, the first contract details entry is null
        logger.info("Validate: " + ul.symbol());
        ContractDetails ul_type;
        if ((ul_type = IBgateway.fetchContractDetailsSynchronously(ul).getFirst()) == null ) {
            // If contract details are null, throw error
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }
        logframe.printLogAndUI("Validated: " + ul_type.longName());

        // No new entry is opened after 16:00 Eastern.
        if(h2.isAfterTimeEastern(16,0, logger)) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        // Request current Underlying Price
        double ulprice = getAndPrintUnderlyingPrice(logger, IBgateway, ul, ul_type);
        panel.ul_price_subtitle(ul.symbol() + ": "+ df.format(ulprice));
        panel.ul_price_green();

        //disable indicator
        panel.indicator_deactivated();
        panel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        panel.chain_orange();
        // get list of option chains
        ArrayList<OptChain> list_oc = IBgateway.reqOptChainGeneric(ul_type);
        Predicate<OptChain> traclin_p = x -> Objects.equals(x.tradingClass, trading_class);
        Predicate<OptChain> exhcange_p = x -> Objects.equals(x.exchange, list_exchange);
        // toList().getFirst() throws NoSuchElementException if no chain has trading class SPXW on
        // CBOE. This happens outside the retry loop, so it ends the trade.
        OptChain spxw =  list_oc.stream().filter(traclin_p).filter(exhcange_p).toList().getFirst();

        // entry expirationdate filter
        String front_exp= h2.getDTEString(0);
        logger.fine("filter for expiry date: " + front_exp);
        if(spxw.expirations.contains(front_exp)) {
            logframe.printLogAndUI(lang_strings.getStringById("con_found") + " " + front_exp);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + front_exp);
        }
        //exit expirationdate filter
        String back_exp= h2.getDTEString(1);
        logger.fine("filter for expiry date: " + back_exp);
        if(spxw.expirations.contains(back_exp)) {
            logframe.printLogAndUI(lang_strings.getStringById("con_found") + " " + back_exp);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + back_exp);
        }
        Set<Double> strikes = spxw.strikes;
        // strikes within 20 points of the underlying price
        Predicate<Double> strikes_upperbound = x -> {
            // Both bounds are strict. With ulprice 5003.4, a strike of 4985 passes and 4980 does
            // not.
            if(x < (ulprice+20D)) return true;
            else return  false;
        };
        Predicate<Double> strikes_lowerbound = x -> {
            if(x > (ulprice-20D)) return true;
            else return  false;
        };
        //foreach strike 2 options will be created, expiry front and back
        List<Double> put_strikes = strikes.stream().filter(strikes_upperbound.and(strikes_lowerbound)).sorted().collect(Collectors.toList());
        Predicate<Double> strikes_lowerbound2 = x -> {
            if(x > (ulprice-20D)) return true;
            else return  false;
        };
        Predicate<Double> strikes_upperbound2 = x -> {
            if(x < (ulprice+20D)) return true;
            else return  false;
        };
        List<Double> call_strikes = strikes.stream().filter(strikes_lowerbound2.and(strikes_upperbound2)).sorted().collect(Collectors.toList());

        // remove strikes with open positions or orders
        logger.info("removing open positions and orders from the strikes.");
        //front month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, call_strikes, front_exp, "SPX", "C");
        //back month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, call_strikes, back_exp, "SPX", "C");
        //front month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, put_strikes, front_exp, "SPX", "P");
        //back month
        h2.removeOpenPositionAndOrderStrike(logger, IBgateway, put_strikes, back_exp, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        panel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // search for Contract matching the specified criteria, up to 3 runs
        logger.info("Search for Contracts matching the specified criteria.");
        int retries = 0;
        List<OptionDetails> backcall_validated = null;
        List<OptionDetails> frontcall_validated = null;
        List<OptionDetails> backput_validated = null;
        List<OptionDetails> frontput_validated = null;
        OptionDetails lp =null, sp = null, lc = null, sc = null;
        // Runs at most 3 times, 10 seconds apart. Only NoSuchElementException is retried, and the
        // third one is rethrown. Each run re-reads quotes and the underlying price, so the short
        // strikes follow the current price.
        do{
            try{
                logger.info("");
                retries++;
                logger.info("Run Nr.: " + (retries));
                backcall_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", back_exp, logger, IBgateway, debug);
                frontcall_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", front_exp, logger, IBgateway, debug);
                backput_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", back_exp, logger, IBgateway, debug);
                frontput_validated = h2.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", front_exp, logger, IBgateway, debug);
                // current underlying price
                double ulp = getAndPrintUnderlyingPrice(logger, IBgateway, ul, ul_type);
                //find short put
                sp = frontput_validated.stream().min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - ulp)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sp.toStringSimple());
                // find long put based on short put
                double shortput_strike = sp.getDetails().contract().strike();
                // Exact Double equality is enough here because both strikes come from the same
                // strikes set. A short put strike with no back-expiry quote throws, which starts a
                // retry.
                lp = backput_validated.stream().filter(c-> Double.valueOf(c.getDetails().contract().strike()).equals(shortput_strike)).findFirst().orElse(null);
                if (lp == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                } else {
                    logger.info("LP: " + lp.toStringSimple());
                }
                //find short call
                sc = frontcall_validated.stream().min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - ulp)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sc.toStringSimple());
                // find long call based on short call
                double shortcall_strike = sc.getDetails().contract().strike();
                lc = backcall_validated.stream().filter(c-> Double.valueOf(c.getDetails().contract().strike()).equals(shortcall_strike)).findFirst().orElse(null);
                if (lc == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call");
                } else {
                    logger.info("LC: " + lc.toStringSimple());
                }
            }catch(NoSuchElementException ex){
                if (retries==3){
                    throw ex;
                }
                logframe.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // In a do-while, continue jumps to the always-true condition, so the loop runs
                // again. The break below is reached only when all four legs were found.
                continue;
            }
            break;
        }while (true);

        // get contract details from IB gateway for all legs
        lp.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(lp.getDetails().contract()).getFirst().contract());
        sp.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(sp.getDetails().contract()).getFirst().contract());
        lc.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(lc.getDetails().contract()).getFirst().contract());
        sc.getDetails().contract(IBgateway.fetchContractDetailsSynchronously(sc.getDetails().contract()).getFirst().contract());
        //log trade legs
        logframe.printLogAndUI("Short Put (front exp.):");
        logframe.printLogAndUI(sp.toStringSimple());
        logframe.printLogAndUI("Long Put (back exp.):");
        logframe.printLogAndUI(lp.toStringSimple());
        logframe.printLogAndUI("Short Call (front exp.):");
        logframe.printLogAndUI(sc.toStringSimple());
        logframe.printLogAndUI("Long Call (back exp.):");
        logframe.printLogAndUI(lc.toStringSimple());

        // calculate combo price
        double entryprice_combo = lp.getMidprice() + lc.getMidprice() - sc.getMidprice() - sp.getMidprice();
        logframe.printLogAndUI("Combo Price: " + df.format(entryprice_combo));

        //calculate number of contracts to trade
        double ACCNLV = h2.getNLVinUSD(logframe, logger, configuration, IBgateway);

        double allocationpercent = 0;
        // simple fixed number
        int qty1 = 0;
        // The variant must match one of these two texts exactly after strip. Any other value
        // aborts the trade.
        if(Objects.equals(configuration.getString("alloc_variant").strip(), "Variante 1: Fixed Allocation")){
            qty1 = configuration.getInt("contracts_number");
        }
        // allocation in percent from NLV
        else if(Objects.equals(configuration.getString("alloc_variant").strip(), "Variante 2: Variable Allocation")){
            allocationpercent = configuration.getDouble("allocation_percent");
            logframe.printLogAndUI("Allocation in percent of the NLV: " + allocationpercent);
            // Example: with an NLV of 100000 and 5 percent, max risk is 5000. A combo of 7.60
            // costs 760 per contract, and floor(5000/760) = 6.
            double max_risk = ACCNLV * (allocationpercent/100); //absolute value;
            logframe.printLogAndUI("Max Risk: " + df.format(max_risk));
            double max_risk_per_con = entryprice_combo  *100d;
            qty1 = (int) Math.floor(max_risk/max_risk_per_con);
        } else {
            // throw some err
            throw new RuntimeException("Trade Variant invalid");
        }

        //error if trade size is less equal 0
        if(qty1 > 0){
            logframe.printLogAndUI("Number of Contracts: " + qty1);
        } else {
            throw new RuntimeException("Trade size invalid. " + qty1);
        }

        panel.chain_green();
        //placing orders
        panel.transmit_orange();
        logger.info("Build and Place buy Order");
        // The order id argument 0 is used for the first entry. The resubmit below passes the
        // current ordid instead.
        int ordid = order_h.EntryDCwithLimitOrderGeneric(
                sp, lp, sc, lc,"SPX",
                qty1, logger, IBgateway, bot_identifier,
                buy_price_offset, 0, nick_name, transmit_orders, "5cent");
        panel.transmit_green();
        panel.wait_for_fill_orange();
        // Upper bound of 800 one-second rounds, about 13 minutes 20 seconds.
        int countSleep = 0; // 800 rounds of one second
        OpenOrderDetails ds= null;
        while (countSleep < 800) {
            // Suspend the program for x seconds
            countSleep++;
            try {
                Thread.sleep(1000); // milliseconds
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ds = order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
            //order not known yet, try again next round
            if(ds == null){ logger.fine("current order is null"); continue; }
            else {
                // Status is logged on the first round and then every fifth round.
                if(countSleep%5 == 0 || countSleep == 1){
                    logger.info("Order status: " + ds.getStatus() + ", filled: " + ds.getFilled() + ", remaining: " + ds.getRemaining());
                }
            }
            //resubmit new order every x rounds
            if(countSleep%200 == 0){
                logger.info("Update order with current price");
                lp = order_h.getOptionDetails(lp.getDetails(), IBgateway);
                sp = order_h.getOptionDetails(sp.getDetails(), IBgateway);
                lc = order_h.getOptionDetails(lc.getDetails(), IBgateway);
                sc = order_h.getOptionDetails(sc.getDetails(), IBgateway);
                ds= order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
                ordid = order_h.EntryDCwithLimitOrderGeneric(
                        sp, lp, sc, lc,"SPX",
                        (int)ds.getRemaining().longValue(), logger, IBgateway, bot_identifier,
                        buy_price_offset, ordid, nick_name, transmit_orders, "5cent");
            }
            // Waiting ends on Filled, on Inactive or Cancelled, or after 16:00 Eastern. Otherwise
            // it runs until the round limit.
            if(ds.getStatus().equals("Filled")){ break;}
            else if (ds.getStatus().equals("Inactive") || ds.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }
            if(h2.isAfterTimeEastern(16,0,logger)){
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        //wait for order status
        try {
            // Gives the gateway time to report the final status before it is read.
            Thread.sleep(2000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        //request status
        logger.info("request current order");
        ds= order_h.getOrderByOrderId(logger, ordid, IBgateway.getOpenOrderdetails());
        if(ds== null){
            logger.info("requested order is null");
            IBgateway.cancelOrderbyId(ordid);
            panel.transmit_red();
            panel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
        // The cancel is sent without re-reading the order. ds stays the snapshot taken before the
        // cancel, so the filled and remaining counts logged below come from that snapshot.
        if(!ds.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            IBgateway.cancelOrderbyId(ordid);
        }
        //wait for cancel status change
        try {
            Thread.sleep(2000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("combo price: " + ds.getAvgFillPrice() + ", qty: " + ds.getFilled());
        logger.fine("order status: " + ds.getStatus());
        // These checks are independent rather than else-if, so more than one message can be
        // printed.
        if(ds.getFilled().longValue() == 0){
            logframe.printLogAndUI("order not filled");
        } if(ds.getFilled().longValue() > 0 && ds.getRemaining().longValue() > 0){
            logframe.printLogAndUI("order partial filled");
        } if(ds.getStatus().equals("Filled")){
            logframe.printLogAndUI("Order completely filled");
        }

        double avg_fill_price = ds.getAvgFillPrice();
        int filledqty = (int) ds.getFilled().longValue();

        //price check
        logframe.printLogAndUI("Quantity filled: " + filledqty);
        // Exit orders are attached only for the filled quantity, using the average combo fill
        // price.
        if(filledqty > 0){
            panel.wait_for_fill_green();
            panel.attach_exit_orders_orange();
            logframe.printLogAndUI("Fill price of the combo: " + avg_fill_price);
            // attach orders
            order_h.ExitDCGenericTrade(
                    sp, lp, sc, lc,
                    filledqty, avg_fill_price,  logger, IBgateway, bot_identifier,
                    "SPX", nick_name, 0, 13, 40);
            panel.attach_exit_orders_green();
            
            // get option strat link
            double lp_filled = order_h.getAvgPriceOfPosition(lp.getDetails().contract().conid(),
                    logger, 
                    IBgateway.getPositionsSync(logger));
            // The position's average cost is per contract. Dividing by the multiplier and rounding
            // to cents gives the per-share price, for example 1243.7 / 100 = 12.437, which becomes
            // 12.44.
            lp_filled = lp_filled/Double.valueOf(lp.getDetails().contract().multiplier());
            lp_filled=((double) Math.round(lp_filled  * 100)) / 100;
            
            double sp_filled = order_h.getAvgPriceOfPosition(sp.getDetails().contract().conid(), 
                    logger, 
                    IBgateway.getPositionsSync(logger));
            sp_filled = sp_filled/Double.valueOf(sp.getDetails().contract().multiplier());
            sp_filled=((double) Math.round(sp_filled  * 100)) / 100;

            double lc_filled = order_h.getAvgPriceOfPosition(lc.getDetails().contract().conid(), logger, IBgateway.getPositionsSync(logger));
            lc_filled = lc_filled/Double.valueOf(lc.getDetails().contract().multiplier());
            lc_filled=((double) Math.round(lc_filled  * 100)) / 100;

            double sc_filled = order_h.getAvgPriceOfPosition(sc.getDetails().contract().conid(), logger, IBgateway.getPositionsSync(logger));
            sc_filled = sc_filled/Double.valueOf(sc.getDetails().contract().multiplier());
            sc_filled=((double) Math.round(sc_filled  * 100)) / 100;
            
            String optstratlink = h2.buildDCOptionStratURL(lp_filled, lp, sp_filled, sp, lc_filled, lc, sc_filled, sc);
            
            logframe.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            logframe.printLogAndUI(lang_strings.getStringById("quantity") +  ": " + filledqty );
            logframe.printLogAndUI("OptionStrat: " + optstratlink);
            
            // send telegram notification
            if(configuration.getBoolean("send_telegram_notification", false)){
                TelegramHelpers th = new TelegramHelpers();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.getStringById("entry") + " "+configuration.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + df.format(avg_fill_price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + filledqty);
                sb.append(System.lineSeparator());
                sb.append(optstratlink);
                th.sendMessageToUserID(configuration.getString("telegram_chat_id"), sb.toString(), logger);
            }
        } else {
            // Nothing was filled, so the trade ends as an error after the panel is marked red.
            panel.transmit_red();
            panel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
        // give gui time to look happy
        try {
            Thread.sleep(5000); // milliseconds
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
