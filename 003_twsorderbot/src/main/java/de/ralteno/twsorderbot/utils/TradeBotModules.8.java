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

public class TradeBotModules {
    LanguageLoader lang_strings;

    /**
     * Runs one entry of the JB bot: checks the TWS connection and the underlying, selects a short
     * put near 16 delta with a long put 30 points lower, places the combo limit order, waits for a
     * fill and attaches exits. Every failure path ends in a RuntimeException, with the panel
     * showing how far it got.
     */
    public void executeJBTrade(Logger logger,
                               EWrapperImpl client,
                               PropertiesConfiguration config,
                               TrafficLightPanel tlp,
                               JTextArea tradeBox){
        // constants
        String EXCHANGE = "CBOE";
        String ROOT = "SPX";
        String TRADINGCLASS = "SPXW";
        String TICKSIZE = "5cent";
        String BOTNAME = "JB";

        // reset the bot
        tlp.all_gray();
        tlp.wait_green();

        Contract underlyingUT = new ContractHelper().get_SPX_index();

        // read config
        String ACCOUNT_ID = config.getString("account_id");
        boolean DEBUG = config.getBoolean("debug", false);
        int NUM_CONTRACTS = config.getInt("contracts_multiplier");
        double BUY_PRICE_OFFSET = config.getDouble("buy_price_offset");

        // US symbols keep the decimal point as "." on any system locale, e.g. 5850.5 prints as
        // "5850.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);

        Helpers help = new Helpers();
        OrderHelper oh = new OrderHelper();

        //check if connection to tws is open
        if(!client.isConnected()){
            client = reconnectTWSifNotConnected(logger,client,config);
        }

        if(!client.isConnected()){
            throw new RuntimeException(this.lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger,client,config);

        tlp.tws_con_green();

        //validate UL
        tlp.ul_pricet_orange();
        logger.info("Validate: " + underlyingUT.symbol());

        //fetch all contract details to the provided contract
        List<ContractDetails> ul_det = client.fetchContractDetailsSynchronously(underlyingUT);
        ContractDetails underlying = ul_det.getFirst();

        if (underlying == null) {
            throw new RuntimeException(this.lang_strings.getStringById("ul_not_found"));
        }
        logger.info("Validated: " + underlying.longName());
        //End validate UL

        //Check Trading hour - return bot with exception
        if (help.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(this.lang_strings.getStringById("ul_not_trading"));
        }

        /////////////////////////
        //  get underlying price and print it
        /////////////////////////
        double underlyingPrice = getAndPrintUnderlyingPrice(logger,
                                                            client,
                                                            underlyingUT,
                                                            underlying);
        tlp.ul_price_subtitle(underlyingUT.symbol()+": "+df.format(underlyingPrice));
        tlp.ul_price_green();
        /////////////////////////

        /////////////////////////
        //   checkEntryConditions
        /////////////////////////
        if (config.getBoolean("check_entry_condition")){
            tlp.indicator_orange();
        }else{
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(this.lang_strings.getStringById("indicator_ignored"));
        }
        // Called whether or not check_entry_condition is set; the flag only decides how the
        // indicator light is shown.
        checkMarketCondition(logger,client,config,underlying);

        tlp.indicator_green();
        /////////////////////////

        /////////////////////////
        //  select chain and strikes
        /////////////////////////

        client.setMarketdatatype(1);

        try { Thread.sleep( 500 ); } catch (InterruptedException e) { throw new RuntimeException(e); }

        tlp.chain_orange();
        ArrayList<OptChain> chains = client.reqOptChainGeneric(underlying);
        Predicate<OptChain> byTradingClass = i -> Objects.equals(i.tradingClass, TRADINGCLASS);
        Predicate<OptChain> byExchange = i -> Objects.equals(i.exchange, EXCHANGE);
        // getFirst throws if no SPXW chain on CBOE is returned.
        OptChain chain = chains.stream().filter(byTradingClass).filter(byExchange).toList().getFirst();

        String expStrSPXW = help.getDTEString(7);
        logger.fine("filter for expiry date: "+expStrSPXW);

        // Without this expiry in the chain the run stops with the chain light red.
        if(chain.expirations.contains(expStrSPXW)){
            logger.info(this.lang_strings.getStringById("con_found"));
            List<Double> puts;
            Set<Double> str = chain.strikes;
            double finalUnderlyingPrice = underlyingPrice;

            // Keeps strikes strictly below spot and strictly above spot minus 300, in ascending
            // order. With spot 5850 this is every listed strike between 5550 and 5850, exclusive.
            puts = str.stream().filter(strike -> {
                        if (strike < underlyingPrice) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .filter(strike -> {
                        if (strike > (finalUnderlyingPrice - 300)) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: "+puts.toString());
            //remove open positions and orders from puts
            logger.info("removing open positions and orders from the strikes.");
            help.removeOpenPositionAndOrderStrike(logger,client,puts,expStrSPXW,ROOT,"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter"+puts.toString());

            tlp.chain_subtitle(this.lang_strings.getStringById("open_trades_removed"));
            /////////////////////////
            // select strike
            /////////////////////////

            // try the strike selection up to 3 times
            int retry = 0;

            logger.info("Search for Contracts matching the specified criteria.");
            while(true) {
                OptionDetails shortP;
                OptionDetails longP;
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retry + 1));
                    List<OptionDetails> details = help.validateStrikesAndGetGreeksSPXW(puts, "P", expStrSPXW, logger, client, DEBUG);

                    // Picks the put whose delta is closest to -0.16; put deltas are negative, so a
                    // strike at -0.15 beats one at -0.18.
                    shortP = details.stream().min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - -0.16)))
                            .orElseThrow(() -> new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    // The closest strike must also lie within 0.14 to 0.18 in absolute delta. A
                    // best match of -0.19 is rejected with the same exception as an empty list, so
                    // it counts as a failed run and goes to the retry path.
                    if(!(Math.abs(shortP.getDelta())>=0.14) || !(Math.abs(shortP.getDelta())<=0.18)){
                        throw new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria")+" Short Put");
                    }

                    logger.info("SP: "+shortP.toStringSimple());

                    // The long leg sits 30 points below the short strike, e.g. short 5800 gives
                    // long 5770. That strike must be in the validated details by exact double
                    // equality, or this run fails and is retried.
                    double longStrikePRICE = shortP.getDetails().contract().strike() - 30;

                    longP = details.stream()
                            .filter(x -> Double.valueOf(x.getDetails().contract().strike()).equals(longStrikePRICE))
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException(this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put"));

                    logger.info("LP: "+longP.toStringSimple());
                } catch (NoSuchElementException e) {
                    retry++;
                    // The third failed run rethrows. Each earlier failure waits 30 seconds and
                    // validates the same puts list again, so selection takes at most three runs
                    // and about 60 seconds of waiting.
                    if (retry == 3) {
                        throw e;
                    }else{
                        logger.info(this.lang_strings.getStringById("no_con_found_retry"));
                        try { java.util.concurrent.TimeUnit.SECONDS.sleep(30); } catch (InterruptedException er) { throw new RuntimeException(er); }
                    }
                    continue;
                }

                //got details of both legs
                ContractDetails longDetailsfetchedContractL = client.fetchContractDetailsSynchronously(longP.getDetails().contract()).getFirst();
                longP.getDetails().contract(longDetailsfetchedContractL.contract());

                ContractDetails shortDetailsfetchedContractL = client.fetchContractDetailsSynchronously(shortP.getDetails().contract()).getFirst();
                shortP.getDetails().contract(shortDetailsfetchedContractL.contract());

                // get option details
                OptionDetails leg1;
                OptionDetails leg2;
                leg2 = oh.getOptionDetails(longP.getDetails(), client);
                leg1 = oh.getOptionDetails(shortP.getDetails(), client);

                logger.info("Short Put:");
                logger.info(leg1.toStringSimple());
                logger.info("Long Put:");
                logger.info(leg2.toStringSimple());
                tlp.chain_green();

                //build and place order
                tlp.transmit_orange();
                logger.info("Build and Place buy Order");
                int entryOrderID;
                // The order-id argument is 0 here, while the update path below passes the existing
                // entryOrderID. leg1 (short) goes before leg2 (long).
                entryOrderID = oh.EntryCSwithLimitOrderGeneric(
                        leg1,
                        leg2,
                        ROOT,
                        NUM_CONTRACTS,
                        logger,
                        client,
                        ACCOUNT_ID,
                        BUY_PRICE_OFFSET,
                        0,
                        BOTNAME,
                        true,
                        TICKSIZE);

                tlp.transmit_green();
                //wait for fill
                tlp.wait_for_fill_orange();

                OpenOrderDetails entryOrderStatus = null;
                int waitingtime = 0;
                while (waitingtime < 800) {
                    waitingtime++; // one second per loop, so we wait at most about 800 seconds
                    //wait one second
                    try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    // fetch order status
                    entryOrderStatus = oh.getOrderByOrderId(logger,entryOrderID,client.getOpenOrderdetails());

                    // The order may not yet appear among the open orders. That second is skipped
                    // along with every status and closing-time check after it.
                    if (entryOrderStatus == null) {
                        continue;
                    }
                    // Logs on the first pass and then every fifth second.
                    if (waitingtime % 5 == 0 || waitingtime == 1) {
                        logger.info("Order status: " + entryOrderStatus.getStatus() + ", filled: " + entryOrderStatus.getFilled() + ", remaining: " + entryOrderStatus.getRemaining());
                    }
                    // Every 200 seconds both legs are repriced and the order is replaced for the
                    // unfilled quantity. This happens at 200, 400, 600 and also at 800, the last
                    // pass before the loop ends.
                    if (waitingtime % 200 == 0) { //update order every 200 sec - change price
                        logger.info("Update order with current price");
                        // get option details
                        leg2 = oh.getOptionDetails(leg2.getDetails(), client);
                        leg1 = oh.getOptionDetails(leg1.getDetails(), client);
                        // Fetched again so the replacement covers only the remainder, e.g. 10
                        // ordered and 4 filled gives 6.
                        entryOrderStatus = oh.getOrderByOrderId(logger,entryOrderID,client.getOpenOrderdetails());
                        // and replace
                        entryOrderID = oh.EntryCSwithLimitOrderGeneric(
                                leg1,
                                leg2,
                                ROOT,
                                (int) entryOrderStatus.getRemaining().longValue(),
                                logger,
                                client,
                                ACCOUNT_ID,
                                BUY_PRICE_OFFSET,
                                entryOrderID,
                                BOTNAME,
                                true,
                                TICKSIZE);
                    }
                    if (entryOrderStatus.getStatus().equals("Filled")) {
                        break;
                    }
                    if (entryOrderStatus.getStatus().equals("Inactive") || entryOrderStatus.getStatus().equals("Cancelled")) {
                        logger.warning("order canceled by the system");
                        break;
                    }
                    if (help.isAfterTimeEastern(16, 0, logger)) {
                        logger.warning("Stock Exchange Closed.");
                        break;
                    }
                }
                //cancel order if not filled
                if (!entryOrderStatus.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    //send cancel request to TWS
                    client.cancelOrderbyId(entryOrderID);
                    // and sleep for a few seconds
                    try { Thread.sleep(2000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                }

                //wait and print the order status
                try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                // Reports the last status seen inside the loop; it is not fetched again after the
                // cancel request.
                OpenOrderDetails order = entryOrderStatus;
                logger.info("price: " + order.getAvgFillPrice() + ", qty: " + order.getFilled());

                logger.fine("order status: " + order.getStatus());
                if (order.getFilled().longValue() == 0) {
                    logger.info("order not filled");
                }
                if (order.getFilled().longValue() > 0 && order.getRemaining().longValue() > 0){
                    logger.info("order partial filled");
                }
                if (entryOrderStatus.getStatus().equals("Filled")) {
                    logger.info("order completely filled");
                }

                // Any nonzero fill counts as an entry, and the filled count becomes the quantity
                // for the exit orders.
                int num_positions = (int) order.getFilled().longValue();
                double fill_price = order.getAvgFillPrice();
                // Do we have any position which has been filled?
                if (num_positions > 0) {
                    //Created filled traffic light
                    tlp.wait_for_fill_green();
                    tlp.transmit_subtitle( this.lang_strings.getStringById("quantity")+": "+num_positions+" "+ this.lang_strings.getStringById("filled"));
                    //create exit orders
                    tlp.attach_exit_orders_orange();
                    // average fill price of the short leg
                    double fill_boughtPrice = Math.round(oh.getAvgPriceOfPosition(leg1.getDetails().contract().conid(), logger,client.getPositionsSync(logger)) / Double.valueOf(leg1.getDetails().contract().multiplier()) * 100.0) / 100.0;
                    logger.info("fill price of the short leg: " + fill_boughtPrice);
                    logger.info("fill price of the combo: " + fill_price);
                    oh.ExitJamesBondTrade(leg1,
                            leg2,
                            num_positions,
                            fill_boughtPrice,
                            logger,
                            client,
                            ACCOUNT_ID,
                            config,
                            underlyingUT,
                            ROOT,
                            TRADINGCLASS,
                            BOTNAME,
                            TICKSIZE);
                    tlp.attach_exit_orders_green();
                    // create msg for telegram and trade box
                    //Build Position URL for OptionStrat.com

                    double FillPriceLong = Math.round( oh.getAvgPriceOfPosition(leg2.getDetails().contract().conid(), logger, client.getPositionsSync(logger)) / Double.valueOf(leg2.getDetails().contract().multiplier()) * 100.0) / 100.0;
                    double FillPriceShort = Math.round( oh.getAvgPriceOfPosition(leg1.getDetails().contract().conid(), logger, client.getPositionsSync(logger)) / Double.valueOf(leg1.getDetails().contract().multiplier()) * 100.0) / 100.0;

                    String optionStrat = help.buildBPSOptionStratURL(FillPriceLong,leg2,FillPriceShort,leg1);
                    logger.info(optionStrat);

                    tradeBox.append(help.nowReadable()+": "+this.lang_strings.getStringById("trade_succ_opend")+"\n");
                    tradeBox.append(help.nowReadable()+": "+this.lang_strings.getStringById("quantity")+": "+num_positions+"\n");
                    tradeBox.append(help.nowReadable()+": "+"OptionStrat: "+optionStrat+"\n");
                    tradeBox.append("\n");

                    if(config.getBoolean("send_telegram_notification", false )){
                        TelegramHelpers th = new TelegramHelpers();
                        StringBuilder telegramMsg = new StringBuilder();
                        telegramMsg.append(this.lang_strings.getStringById("entry")+" "+config.getString("nickname")+" Trade");
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(this.lang_strings.getStringById("price")+": "+df.format(fill_price));
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(this.lang_strings.getStringById("quantity")+": "+num_positions);
                        telegramMsg.append(System.lineSeparator());
                        telegramMsg.append(optionStrat);
                        th.sendMessageToUserID(config.getString("telegram_chat_id"),telegramMsg.toString(),logger);
                    }
                    try { Thread.sleep(5000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    // Leaving the retry loop here after a fill is the only way this method returns
                    // normally.
                    break;
                } else {
                    // Nothing filled: the panel turns red and the run ends with an exception.
                    tlp.transmit_red();
                    tlp.transmit_subtitle(this.lang_strings.getStringById("entry_not_filled"));
                    throw new RuntimeException(this.lang_strings.getStringById("entry_not_filled"));
                }
            }
            /////////////////////////
        } else {
            tlp.chain_red();
            tlp.chain_subtitle(this.lang_strings.getStringById("no_con_found")+" "+expStrSPXW);
            throw new RuntimeException(this.lang_strings.getStringById("no_con_found")+" "+expStrSPXW);
        }
    }

}
