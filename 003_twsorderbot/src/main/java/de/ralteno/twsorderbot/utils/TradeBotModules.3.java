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
 * Runs one entry of a double calendar on SPX weekly options. The short put and short call use the
 * front expiry, and the long put and long call use the back expiry at the same strikes. After the
 * entry fills, it attaches exit orders and reports the trade. lang_strings must be set before use,
 * because every abort message is read from it.
 */
public class TradeBotModules {

    LanguageLoader lang_strings;

    /**
     * Each step marks its panel light, and any failure ends the run with an unchecked exception. A
     * run either ends with filled legs and exit orders attached, or it throws. A partial fill
     * counts as filled for the filled quantity.
     */
    public void executeDC24Trade(Logger logger,
                                 EWrapperImpl wrapper,
                                 PropertiesConfiguration props,
                                 TrafficLightPanel rpt,
                                 LogFrameDC24 rl){
        //Create contract helper
        ContractHelper cHlp = new ContractHelper();

        //Get parameters from config file
        int contractsInput = props.getInt("contracts_number");
        double buyPriceOffset = props.getDouble("buy_price_offset");
        boolean transmit = props.getBoolean("auto_transmit_orders");
        String account = props.getString("account_id");
        String nickName = props.getString("nickname");
        Contract con = cHlp.get_SPX_index();
        String trClass = "SPXW";
        String trExch = "CBOE";
        boolean takeTS = props.getBoolean("debug",false);
        OptionDetails shPut = null;
        OptionDetails lgPut = null;
        OptionDetails shCall = null;
        OptionDetails lgCall = null;

        //Start rtp creating
        rpt.all_gray();
        rpt.wait_green();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper ohlp = new OrderHelper();
        // This is a separate instance, and only its reconnect method is used. Its own lang_strings
        // is not used here.
        TradeBotModules tbm = new TradeBotModules();

        if(!wrapper.isConnected()) {
            // The wrapper is replaced by the returned one, so every later call goes through the
            // reconnected session.
            wrapper = tbm.reconnectTWSifNotConnected(logger, wrapper, props);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // If the reconnect failed, stop here instead of failing later on a request.
        if(!wrapper.isConnected()) //redundant check
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger,wrapper,props);

        rpt.tws_con_green();
        rpt.ul_pricet_orange();

        //Validate Contract
        ContractDetails cd;
        logger.info("Validate: " + con.symbol());
        cd = wrapper.fetchContractDetailsSynchronously(con).getFirst();
        if (cd == null) {
            String msg = lang_strings.getStringById("ul_not_found");
            throw new RuntimeException(msg);
        }else{
            //Log and UI
            rl.printLogAndUI("Validated: "+cd.longName());
        }

        //Exit if market is closed for the underlying
        if(helpers.isAfterTimeEastern(16, 00,logger))
        {
            String msg = lang_strings.getStringById("ul_not_trading");
            throw new RuntimeException(msg);
        }

        double curUndPrice = getAndPrintUnderlyingPrice(logger,wrapper,con,cd);
        rpt.ul_price_subtitle(con.symbol() + ": " + df.format(curUndPrice));
        rpt.ul_price_green();
        rpt.indicator_deactivated();
        rpt.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        rpt.chain_orange();

        //Search for Options for Specifc Expiry
        //Search for Calendar Spread Expiry
        ArrayList<OptChain> OC = wrapper.reqOptChainGeneric(cd);

        // Only the SPXW chain listed on CBOE is used. getFirst throws NoSuchElementException when
        // nothing matches. This happens outside the retry loop, so it ends the run.
        Predicate<OptChain> firstFilterClass = oc -> Objects.equals(oc.tradingClass, trClass);

        Predicate<OptChain> secondFilterExchange = oc -> Objects.equals(oc.exchange, trExch);

        OptChain mainC = OC
                .stream()
                .filter(firstFilterClass)
                .filter(secondFilterExchange)
                .toList()
                .getFirst();

        // The front expiry must be listed in that chain, or the run stops before any strike work.
        String fExpiry = helpers.getDTEString(2);
        logger.fine("filter for expiry date: " + fExpiry);
        if(Boolean.FALSE.equals(mainC.expirations.contains(fExpiry)))
        {
            String msg = lang_strings.getStringById("no_con_found") + " " + fExpiry;
            throw new RuntimeException(msg);
        }else
        {
            //Log and UI
            rl.printLogAndUI(lang_strings.getStringById("con_found") + " " + fExpiry);

            // The back expiry must also be listed, because the long legs use it.
            String bExpiry = helpers.getDTEString(4);
            logger.fine("filter for expiry date: " + bExpiry);
            if(Boolean.FALSE.equals(mainC.expirations.contains(bExpiry)))
            {
                String msg = lang_strings.getStringById("no_con_found") + " " + bExpiry;
                throw new RuntimeException(msg);
            }else
            {
                //Log and UI
                rl.printLogAndUI(lang_strings.getStringById("con_found") + " " + bExpiry);

                // Both strike lists come from the same set, so a front strike can be matched
                // exactly at the back expiry. Puts lie strictly between price-200 and price, and
                // calls strictly between price and price+200. For example, with price 5000, puts
                // are 4800 < k < 5000 and calls are 5000 < k < 5200. A strike equal to the price
                // is in neither list.
                Set<Double> shPutStrikes = mainC.strikes;
                double curUndPriceEnh = curUndPrice;
                Predicate<Double> filterShPut1 = d -> d < curUndPrice;
                Predicate<Double> filterShPut2 = d -> d > (curUndPriceEnh-200.0);
                List<Double> shPutFil = shPutStrikes
                        .stream()
                        .filter(filterShPut1.and(filterShPut2))
                        .sorted()
                        .collect(Collectors.toList());

                Predicate<Double> filterLgCall1 = d -> d > curUndPrice;
                Predicate<Double> filterLgCall2 = d -> d < (curUndPriceEnh+200.0);
                List<Double> lgCallfil = shPutStrikes
                        .stream()
                        .filter(filterLgCall1.and(filterLgCall2))
                        .sorted()
                        .collect(Collectors.toList());

                logger.info("removing open positions and orders from the strikes.");

                // Each list is checked against both expiries, because the same list supplies the
                // front short leg and the back long leg of its side.
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,lgCallfil,fExpiry,"SPX","C");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,lgCallfil,bExpiry,"SPX","C");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,shPutFil,fExpiry,"SPX","P");
                helpers.removeOpenPositionAndOrderStrike(logger,wrapper,shPutFil,bExpiry,"SPX","P");
                logger.info("removing open positions and orders from the strikes done");

                rpt.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

                logger.info("Search for Contracts matching the specified criteria.");

                // Up to three searches, 30 seconds apart. Greeks are fetched again on every
                // attempt. After the third failure the NoSuchElementException is rethrown and ends
                // the run.
                int idx = 0;
                int maxIdxTrys = 3;
                do {
                    try {
                        logger.info("");
                        logger.info("Run Nr.: "+(idx+1));

                        List<OptionDetails> lgCallBuyList = helpers.validateStrikesAndGetGreeksSPXW(lgCallfil, "C", bExpiry, logger, wrapper, takeTS);
                        List<OptionDetails> shCallBuyList = helpers.validateStrikesAndGetGreeksSPXW(lgCallfil, "C", fExpiry, logger, wrapper, takeTS);
                        List<OptionDetails> lgPutBuyList = helpers.validateStrikesAndGetGreeksSPXW(shPutFil, "P", bExpiry, logger, wrapper, takeTS);

                        //PROCESSING SHORT PUT (FRONT)
                        shPut = helpers.validateStrikesAndGetGreeksSPXW(shPutFil, "P", fExpiry, logger, wrapper, takeTS)
                                .stream().min(Comparator.comparingDouble(t -> Math.abs(t.getDelta() - (-0.2))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                        // The closest put must still have an absolute delta within [0.17, 0.23].
                        // For example, -0.16 is rejected and -0.18 is accepted. The negated form
                        // also rejects a NaN delta.
                        if (!(Math.abs(shPut.getDelta()) >= 0.17) || !(Math.abs(shPut.getDelta()) <= 0.23))
                            throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put");
                        else {
                            //Take Shorts first, then search for long with same strike
                            logger.info("SP: " + shPut.toStringSimple());

                            //PROCESSING LONG PUT (BACK)
                            double qP_lp = shPut.getDetails().contract().strike();
                            // The long put must sit at exactly the short put's strike. Exact
                            // Double equality works because both values come from the same strike
                            // set.
                            lgPut = lgPutBuyList.stream().filter(at -> Double.valueOf(at.getDetails().contract().strike()).equals(qP_lp)).findFirst().orElse(null);
                            if(lgPut == null)
                                throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Long Put");
                            logger.info("LP: " + lgPut.toStringSimple());
                        }

                        //PROCESSING SHORT CALL (FRONT)
                        shCall = shCallBuyList.stream().min(Comparator.comparingDouble(t -> Math.abs(t.getDelta() - (0.2))))
                                .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Put"));

                        if (!(Math.abs(shCall.getDelta()) >= 0.17) || !(Math.abs(shCall.getDelta()) <= 0.23))
                            throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Short Call");
                        else {
                            logger.info("SC: " + shCall.toStringSimple());

                            //PROCESSING LONG CALL (BACK)
                            double qP = shCall.getDetails().contract().strike();
                            lgCall = lgCallBuyList.stream().filter(t -> Double.valueOf(t.getDetails().contract().strike()).equals(qP)).findFirst().orElse(null);
                            if (lgCall == null)
                                throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " " + "Long Call");

                            logger.info("LC: " + lgCall.toStringSimple());
                            // Leave the retry loop only after all four legs are found. Every
                            // missing leg throws NoSuchElementException so that it reaches the
                            // retry handler. Other exceptions end the run at once.
                            break;
                        }
                    } catch (NoSuchElementException ex) {
                        idx++;
                        if (idx == maxIdxTrys)
                            throw ex;
                        else {

                            //Log and UI
                            rl.printLogAndUI(lang_strings.getStringById("no_con_found_retry"));

                            try {
                                TimeUnit.SECONDS.sleep(30);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } while (true);

                // Each leg's contract is replaced by the first contract returned from a fresh
                // details request before ordering. get throws if that request returns nothing.
                lgPut.getDetails().contract(wrapper.fetchContractDetailsSynchronously(lgPut.getDetails().contract()).stream().findFirst().get().contract());
                shPut.getDetails().contract(wrapper.fetchContractDetailsSynchronously(shPut.getDetails().contract()).stream().findFirst().get().contract());

                lgCall.getDetails().contract(wrapper.fetchContractDetailsSynchronously(lgCall.getDetails().contract()).stream().findFirst().get().contract());
                shCall.getDetails().contract(wrapper.fetchContractDetailsSynchronously(shCall.getDetails().contract()).stream().findFirst().get().contract());

                // Fresh option details are taken for each leg, and these, not the search results,
                // feed the order and the later repricing.
                OptionDetails longPutOptionDetails = ohlp.getOptionDetails(lgPut.getDetails(), wrapper);
                OptionDetails shortPutOptionDetails = ohlp.getOptionDetails(shPut.getDetails(), wrapper);
                OptionDetails longCallOptionDetails = ohlp.getOptionDetails(lgCall.getDetails(), wrapper);
                OptionDetails shortCallOptionDetails = ohlp.getOptionDetails(shCall.getDetails(), wrapper);

                //Log and UI
                rl.printLogAndUI("Short Put (front exp.):");
                rl.printLogAndUI(shortPutOptionDetails.toStringSimple());

                rl.printLogAndUI("Long Put (back exp.):");
                rl.printLogAndUI(longPutOptionDetails.toStringSimple());

                rl.printLogAndUI("Short Call (front exp.):");
                rl.printLogAndUI(shortCallOptionDetails.toStringSimple());

                rl.printLogAndUI("Long Call (back exp.):");
                rl.printLogAndUI(longCallOptionDetails.toStringSimple());

                rpt.chain_green();
                rpt.transmit_orange();

                logger.info("Build and Place buy Order");
                // The order id argument is 0 here. The repricing step passes the current id in the
                // same position. The returned id is what the fill loop polls.
                int origID = ohlp.EntryDCwithLimitOrderGeneric(shortPutOptionDetails,
                        longPutOptionDetails,
                        shortCallOptionDetails,
                        longCallOptionDetails,
                        "SPX",
                        contractsInput,
                        logger,
                        wrapper,
                        account,
                        buyPriceOffset,
                        0,
                        nickName,
                        transmit,
                        "5cent");

                rpt.transmit_green();
                rpt.wait_for_fill_orange();

                //Wait For Fill and get the order
                int timeTest = 0;
                do {
                    timeTest++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    OpenOrderDetails ord = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());
                    // An order not yet visible just waits. The round still counts toward the 800
                    // limit.
                    if (ord == null){
                        logger.fine("current order is null");
                    }
                    else {
                        if(timeTest % 5 == 0 || timeTest == 1) logger.info("Order status: " + ord.getStatus() + ", filled: " + ord.getFilled() + ", remaining: " + ord.getRemaining());
                        // Every 200 rounds, about 200 seconds, the combo is priced again from
                        // fresh quotes.
                        if(timeTest % 200 == 0){
                            logger.info("Update order with current price");

                            longPutOptionDetails = ohlp.getOptionDetails(longPutOptionDetails.getDetails(), wrapper);
                            shortPutOptionDetails = ohlp.getOptionDetails(shortPutOptionDetails.getDetails(), wrapper);
                            longCallOptionDetails = ohlp.getOptionDetails(longCallOptionDetails.getDetails(), wrapper);
                            shortCallOptionDetails = ohlp.getOptionDetails(shortCallOptionDetails.getDetails(), wrapper);

                            // Re-read the order so that the remaining quantity and the status
                            // checks below reflect its current state.
                            ord = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());

                            // origID follows the returned id, so later polls, the cancel and the
                            // fill read use the repriced order.
                            origID = ohlp.EntryDCwithLimitOrderGeneric(shortPutOptionDetails,
                                    longPutOptionDetails,
                                    shortCallOptionDetails,
                                    longCallOptionDetails,
                                    "SPX",
                                    (int) ord.getRemaining().longValue(),
                                    logger,
                                    wrapper,
                                    account,
                                    buyPriceOffset,
                                    origID,
                                    nickName,
                                    transmit,
                                    "5cent");
                        }

                        if (ord.getStatus().equals("Filled")) {

                            break;
                        } else if (ord.getStatus().equals("Inactive") || ord.getStatus().equals("Cancelled")) {
                            logger.warning("order canceled by the system");
                            break;
                        }

                        //If the Stock Exchange is closed
                        if(helpers.isAfterTimeEastern(16,00,logger))
                        {
                            logger.warning("Stock Exchange Closed.");
                            break;
                        }
                    }
                } while(timeTest < 800);

                // Short pause before the final read of the order.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                //GET PRICE AND SHARES FROM FILLED orig ORDER
                logger.info("request current order");
                OpenOrderDetails currentOrder = ohlp.getOrderByOrderId(logger, origID, wrapper.getOpenOrderdetails());
                // If the order cannot be found after the loop, cancel by id and abort as not
                // filled.
                if (currentOrder == null) {
                    logger.info("requested order is null");
                    wrapper.cancelOrderbyId(origID);

                    //Transmission UI
                    rpt.transmit_red();
                    rpt.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                    throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
                }
                else
                {
                    //If not filled and we left the While Loop, we have to cancel;
                    if(!currentOrder.getStatus().equals("Filled"))
                    {
                        logger.info("request cancel order");
                        wrapper.cancelOrderbyId(origID);
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    logger.info("combo price: " + currentOrder.getAvgFillPrice() + ", qty: " + currentOrder.getFilled());
                    logger.fine("order status: " + currentOrder.getStatus());

                    // These messages are independent checks, so none, one or more of them may
                    // print.
                    if(currentOrder.getFilled().longValue() == 0){
                        //Log and UI
                        rl.printLogAndUI("order not filled");
                    }
                    if(currentOrder.getFilled().longValue() > 0 && currentOrder.getRemaining().longValue() > 0){
                        //Log and UI
                        rl.printLogAndUI("order partial filled");
                    }
                    if(currentOrder.getStatus().equals("Filled")) {
                        //Log and UI
                        rl.printLogAndUI("Order completely filled");
                    }

                    // The filled quantity, which can be smaller than contractsInput. Exits and
                    // reports use this value, not the requested size.
                    int qty = (int) currentOrder.getFilled().longValue();
                    double fillPrice = currentOrder.getAvgFillPrice();

                    //Log and UI
                    rl.printLogAndUI("Quantity filled: " + qty);

                    if(qty > 0) {

                        rpt.wait_for_fill_green();
                        rpt.attach_exit_orders_orange();
                        rl.printLogAndUI("Fill price of the combo: "+fillPrice);
                        ohlp.ExitDC24Trade(shortPutOptionDetails,
                                longPutOptionDetails,
                                shortCallOptionDetails,
                                longCallOptionDetails,
                                qty,
                                fillPrice,
                                props,
                                logger,
                                wrapper,
                                account,
                                "SPX",
                                nickName);

                        rpt.attach_exit_orders_green();

                        // The average position price divided by the contract multiplier, rounded
                        // to cents. For example, 987.654 with multiplier "100" gives 9.87654,
                        // which becomes 9.88. The multiplier is parsed from text by
                        // Double.valueOf. Positions are requested again for each leg.
                        double lPpoStrike = Math.round(ohlp.getAvgPriceOfPosition(longPutOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(longPutOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double spPoStrike = Math.round(ohlp.getAvgPriceOfPosition(shortPutOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(shortPutOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double lCpoStrike = Math.round(ohlp.getAvgPriceOfPosition(longCallOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(longCallOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;
                        double spCpoStrike = Math.round(ohlp.getAvgPriceOfPosition(shortCallOptionDetails.getDetails().contract().conid(),
                                logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(shortCallOptionDetails.getDetails().contract().multiplier()) * 100.0) / 100.0;

                        String optionStratUrl = helpers.buildDCOptionStratURL(lPpoStrike, longPutOptionDetails, spPoStrike, shortPutOptionDetails, lCpoStrike, longCallOptionDetails, spCpoStrike, shortCallOptionDetails);

                        //Log and UI
                        rl.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
                        rl.printLogAndUI(lang_strings.getStringById("quantity")+": "+qty);
                        rl.printLogAndUI("OptionStrat: "+optionStratUrl);

                        //TELEGRAM
                        if(props.getBoolean("send_telegram_notification",false)) {

                            //Create a telegram helper
                            TelegramHelpers th = new TelegramHelpers();

                            String lineSep = System.lineSeparator();

                            StringBuilder sb = new StringBuilder();
                            sb.append(lang_strings.getStringById("entry")+" "+props.getString("nickname_human")+" Trade");
                            sb.append(lineSep);

                            sb.append(lang_strings.getStringById("price")+": "+df.format(fillPrice));
                            sb.append(lineSep);

                            sb.append(lang_strings.getStringById("quantity") + ": " + qty);
                            sb.append(lineSep);

                            sb.append(optionStratUrl);

                            String msgBody = sb.toString();

                            th.sendMessageToUserID(props.getString("telegram_chat_id"), msgBody, logger);
                        }

                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }else{
                        //Transmission UI
                        rpt.transmit_red();
                        rpt.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                        throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
                    }
                }
            }
        }
    }
}
