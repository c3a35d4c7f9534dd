package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.LogOnlyFrame;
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
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * Opens a double calendar on SPX. It sells the 0 DTE put and call at the strike nearest the
     * index and buys the 1 DTE put and call at the same strikes. It then places one combo limit
     * order, reprices it while it works, and places the exit for whatever filled. All failures
     * surface as RuntimeException or NoSuchElementException.
     */
    public void executeFOMCDCTrade(Logger logger, EWrapperImpl m_client, PropertiesConfiguration config, OrderStatusPanel orderStatusPanel, LogOnlyFrame logOnlyFrame) {
        ContractHelper ch = new ContractHelper();
        double rel_offset = config.getDouble("buy_price_offset");
        boolean transmitOrders = config.getBoolean("auto_transmit_orders");
        String accountId = config.getString("account_id");
        String nick = config.getString("nickname");

        // Half-width, in index points, of the strike window around the price.
        int strikeList_low = 20;
        int strikeList_high = 20;
        Contract index = ch.get_SPX_index();

        String tradingclass = "SPXW";
        String exchange = "CBOE";

        boolean debugMode = config.getBoolean("debug", false);

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // Sicherstellen, dass das Dezimaltrennzeichen immer ein Punkt ist
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        Helpers helpers = new Helpers();
        OrderHelper oh = new OrderHelper();
        TradeBotModules mh = new TradeBotModules();

        if(!m_client.isConnected()){m_client = mh.reconnectTWSifNotConnected(logger, m_client, config);}
        // After one reconnect attempt, a still missing connection stops the run before anything is
        // requested.
        if(!m_client.isConnected()){throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));}
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, config);
        ArrayList accsum = helpers.getAccSummeryWithRetry(m_client, logger);
        double nlv = helpers.getNLVFromAS(logger, config, accsum, m_client);
        double maintenanceMargin = helpers.getMaintMarginFromAS(logger, config, accsum, m_client);
        logger.info("NLV: " + nlv);
        logger.info("MaintMargin: " + maintenanceMargin);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        logger.info("Validate: " + index.symbol());
        ContractDetails indexdetails = helpers.validateContractWithRetry(m_client, logger, index);

        logger.info("Validated: " + indexdetails.longName());
        double spxtickerPrice = getAndPrintUnderlyingPrice(logger, m_client, index, indexdetails);
        orderStatusPanel.setPriceText(index.symbol() + ": " + df.format(spxtickerPrice));
        orderStatusPanel.setPriceOk();

        orderStatusPanel.setIndicatorNeutral();
        orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
        orderStatusPanel.setSearchWarning();

        ArrayList<OptionChainDetails> chains = m_client.reqOptChainGeneric(indexdetails);
        // Only SPXW chains listed on CBOE are used, so that the daily expirations are available.
        Predicate<OptionChainDetails> isMatchingTradingClass = chain -> Objects.equals(chain.tradingClass, tradingclass);
        Predicate<OptionChainDetails> isMatchingExchange = chain -> Objects.equals(chain.exchange, exchange);
        List<OptionChainDetails> filteredChains = chains.stream().filter(isMatchingTradingClass).filter(isMatchingExchange).toList();

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This
        // happens outside the retry loop, so it ends the run.
        OptionChainDetails firstMatchingChain = filteredChains.getFirst();
        // The string is compared via contains against the chain's expirations, so it must use the
        // same format.
        String filter_expiry_date = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + filter_expiry_date);

        //are 0 DTE available?
        if (!firstMatchingChain.expirations.contains(filter_expiry_date)){
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_expiry_date);
        }else{
            String msg = lang_strings.lookup("con_found") + " " + filter_expiry_date;
            logOnlyFrame.verifyLogger();
        }

        //are 1 DTE available?
        String filter_expiry_date1 = helpers.getDTEString(1);
        logger.fine("filter for expiry date: " + filter_expiry_date1);

        if (!firstMatchingChain.expirations.contains(filter_expiry_date1)){
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + filter_expiry_date1);
        }else{
            String msg = lang_strings.lookup("con_found") + " " + filter_expiry_date1;
            logOnlyFrame.verifyLogger();
        }

        double underlying = spxtickerPrice;

        Set<Double> strikes = firstMatchingChain.strikes;
        // The window is open on both ends, half-width 20. With SPX at 5000, strikes run from above
        // 4980 to below 5020, so 4980 and 5020 themselves are excluded. Puts and calls get the
        // same window.
        Predicate<Double> isWithinPutStrikeLowerPrice = p -> p<(spxtickerPrice+strikeList_low);
        Predicate<Double> isWithinPutStrikeHigherPrice = p -> p>(underlying-strikeList_high);
        List<Double> putstrikes = strikes.stream().filter(isWithinPutStrikeLowerPrice.and(isWithinPutStrikeHigherPrice)).sorted().collect(Collectors.toList());

        Predicate<Double> isWithinCallStrikeHigherPrice = p -> p>(underlying-strikeList_low);
        Predicate<Double> isWithinCallStrikeLowerPrice = p -> p<(spxtickerPrice+strikeList_high);
        List<Double> callstrikes = strikes.stream().filter(isWithinCallStrikeHigherPrice.and(isWithinCallStrikeLowerPrice)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");
        // Both expiries are checked against the same strike lists before any quote is requested.
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callstrikes,filter_expiry_date, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callstrikes,filter_expiry_date1, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putstrikes,filter_expiry_date, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putstrikes,filter_expiry_date1, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        int maxRetries = 3;
        int attemptCount = 0;

        OptionQuote shortput;
        OptionQuote longput;
        OptionQuote shortcall;
        OptionQuote longcall;
        // At most three attempts. Only NoSuchElementException is retried, with 10 s between tries,
        // and the third failure is rethrown. Any other exception leaves at once.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (attemptCount + 1));

                List<OptionQuote> DC_call1 = helpers.validateStrikesAndGetGreeksOnlyAsk(callstrikes, "C", filter_expiry_date1, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_call0 = helpers.validateStrikesAndGetGreeksOnlyAsk(callstrikes, "C", filter_expiry_date, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_put1 = helpers.validateStrikesAndGetGreeksOnlyAsk(putstrikes, "P", filter_expiry_date1, "SPX", logger, m_client, debugMode);
                List<OptionQuote> DC_put0 = helpers.validateStrikesAndGetGreeksOnlyAsk(putstrikes, "P", filter_expiry_date, "SPX", logger, m_client, debugMode);

                //use now not the underlying Price from the beginning and Calculate the last Price of the Index again.
                double spx = getAndPrintUnderlyingPrice(logger, m_client, index, indexdetails);

                shortput = DC_put0.stream().min(Comparator.comparingDouble(o -> Math.abs(o.details.contract().strike() - spx))).orElseThrow(() -> new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Short Put")));
                logger.info("SP: " + shortput.getShortDescription());
                double put1s = shortput.details.contract().strike();

                // The long leg must have exactly the short strike in the 1 DTE expiry. A missing
                // strike counts as "not found" and triggers a retry.
                longput = DC_put1.stream().filter(c -> Double.valueOf(c.details.contract().strike()).equals(put1s)).findFirst().orElse(null);
                if (longput == null) {throw new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));}
                logger.info("LP: " + longput.getShortDescription());

                shortcall = DC_call0.stream().min(Comparator.comparingDouble(o -> Math.abs(o.details.contract().strike() - spx))).orElseThrow(() -> new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Short Call")));
                logger.info("SC: " + shortcall.getShortDescription());
                double call1s = shortcall.details.contract().strike();

                longcall = DC_call1.stream().filter(c -> Double.valueOf(c.details.contract().strike()).equals(call1s)).findFirst().orElse(null);
                if (longcall == null) {throw new NoSuchElementException((lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));}
                logger.info("LC: " + longcall.getShortDescription());
                break; //if no Exception, break the while loop.

            } catch (NoSuchElementException e) {
                attemptCount++;
                if (attemptCount == maxRetries) {
                    throw e;
                } else {
                    String msg = lang_strings.lookup("no_con_found_retry");
                    logOnlyFrame.verifyLogger();

                    //Sleep for 10 Seconds if no Contract was found.
                    try {TimeUnit.SECONDS.sleep(10);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
                }
            }
        }

        //get the "correct" Contract that is also available from IB
        longput.details.contract(m_client.fetchContractDetailsSynchronously(longput.details.contract()).getFirst().contract());
        shortput.details.contract(m_client.fetchContractDetailsSynchronously(shortput.details.contract()).getFirst().contract());
        longcall.details.contract(m_client.fetchContractDetailsSynchronously(longcall.details.contract()).getFirst().contract());
        shortcall.details.contract(m_client.fetchContractDetailsSynchronously(shortcall.details.contract()).getFirst().contract());

        logOnlyFrame.verifyLogger();
        shortput.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        longput.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        shortcall.getShortDescription();
        logOnlyFrame.verifyLogger();

        logOnlyFrame.verifyLogger();
        longcall.getShortDescription();
        logOnlyFrame.verifyLogger();

        // Net debit per combo in USD, using mid prices and a fixed multiplier of 100. Example:
        // long put 6.20 + long call 6.00 − short call 3.10 − short put 3.30 = 5.80, which gives
        // 580 USD.
        double comboPrice = (longput.getMidPrice() + longcall.getMidPrice() - shortcall.getMidPrice() - shortput.getMidPrice()) * 100.0;
        String cpstring = "Combo Price: " +  df.format(comboPrice) + " USD";
        logOnlyFrame.verifyLogger();

        int numberOfContracts = 1;

        // The variant must equal one of these two texts exactly after strip. Any other value
        // aborts before an order is placed.
        if (config.getString("alloc_variant").strip().equals("Variante 1: Fixed Allocation")){
            numberOfContracts = config.getInt("contracts_number");

        }else if (config.getString("alloc_variant").strip().equals("Variante 2: Variable Allocation")){
            double perc_of_NLV = config.getDouble("allocation_percent");
            String nlvString = "NLV: " + df.format(nlv) + " USD";
            logOnlyFrame.verifyLogger();

            String percString = "Allocation of the NLV: " + df.format(perc_of_NLV) + " %";
            logOnlyFrame.verifyLogger();

            double maxRisk = nlv * (perc_of_NLV/100);
            String maxRankString = "Max Risk: " + df.format(maxRisk) + " USD";
            logOnlyFrame.verifyLogger();

            // Floors the risk budget divided by the debit. Example: NLV 100000 at 5 % gives 5000 /
            // 580 = 8.62, so 8 contracts. A budget smaller than one combo floors to 0, which the
            // size check below rejects.
            numberOfContracts = (int) Math.floor(maxRisk / comboPrice);

        }else{
            throw new RuntimeException("Trade Variant invalid");
        }

        // Covers both variants, so a configured contracts_number of 0 or less is refused as well.
        if(numberOfContracts <= 0){
            throw new RuntimeException("Trade size invalid. " + numberOfContracts);
        }
        String numberOfContractsString = "Number of Contracts: " + numberOfContracts;
        logOnlyFrame.verifyLogger();


        orderStatusPanel.setSearchOk();
        orderStatusPanel.setFillWarning();

        logger.info("Build and Place buy Order");
        // Places the combo for the computed size. The returned id is what the polling loop looks
        // up.
        int buyOrderId = oh.EntryDCwithLimitOrderGeneric(shortput, longput, shortcall, longcall, "SPX", numberOfContracts, logger, m_client, accountId, rel_offset, 0, nick, transmitOrders, "5cent");
        orderStatusPanel.setOrderOk();
        orderStatusPanel.setExitWarning();

        OpenOrderDetails buy_order = null;
        int i = 0;
        // Polls once per second for at most 800 rounds, plus lookup time. It stops early on
        // Filled, Inactive or Cancelled, or after 16:00 Eastern. The stop checks run only while
        // the order can be found.
        while (i < 800) {
            i++;
            try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}


            buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());

            if (buy_order != null) {
                // Logs status on the first round and every fifth round after that.
                if (i % 5 == 0 || i == 1) {
                    logger.info("Order status: " + buy_order.getStatus() + ", filled: " + buy_order.getFilled() + ", remaining: " + buy_order.getRemaining());
                }

                // Every 200 rounds (about 200 s), refreshes all four quotes and resubmits the
                // remaining quantity at the new price.
                if (i % 200 == 0) {
                    logger.info("Update order with current price");
                    longput = oh.getOptionDetails(longput.details, m_client);
                    shortput = oh.getOptionDetails(shortput.details, m_client);
                    longcall = oh.getOptionDetails(longcall.details, m_client);
                    shortcall = oh.getOptionDetails(shortcall.details, m_client);

                    // Re-reads the order so the remaining quantity passed below is current. The
                    // new entry call gets the existing id, while the first placement passed 0.
                    buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());
                    // Keeps whatever id the call returns, so every later lookup and cancel follows
                    // the resubmitted order.
                    buyOrderId = oh.EntryDCwithLimitOrderGeneric(shortput, longput, shortcall, longcall, "SPX", (int) buy_order.getRemaining().longValue(), logger, m_client, accountId, rel_offset, buyOrderId, nick, transmitOrders, "5cent");
                }

                if (buy_order.getStatus().equals("Filled")) {

                    break;
                } else if (buy_order.getStatus().equals("Inactive") || buy_order.getStatus().equals("Cancelled")) {
                    logger.warning("order canceled by the system");
                    break;
                }

                // 16:00 Boersenschluss
                if (helpers.isAfterTimeEastern(16, 00, logger)) {
                    logger.warning("Stock Exchange Closed.");
                    break;
                }
            }else{
                logger.fine("current order is null");
            }
        }
        // Short pause before the final read of the order after the loop ends.
        try {Thread.sleep(2000);} catch (InterruptedException e) {throw new RuntimeException(e);}

        logger.info("request current order");
        buy_order = oh.getOrderByOrderId(logger, buyOrderId, m_client.getOpenOrderdetails());
        // If the order can no longer be found, it is cancelled by id and the run fails as not
        // filled.
        if (buy_order == null) {
            logger.info("requested order is null");

            m_client.cancelOrderbyId(buyOrderId);
            orderStatusPanel.setOrderError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }

        // Only a not fully filled order is cancelled. An already filled part stays open and goes
        // on to the exit below. Fill figures used afterwards come from the read just above, taken
        // before this cancel.
        if (!buy_order.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            m_client.cancelOrderbyId(buyOrderId);
        }

        try {Thread.sleep(2000);} catch (InterruptedException e) {throw new RuntimeException(e);}

        logger.info("combo price: " + buy_order.getAvgFillPrice() + ", qty: " + buy_order.getFilled());
        logger.fine("order status: " + buy_order.getStatus());
        if(buy_order.getFilled().longValue() == 0){
            logOnlyFrame.verifyLogger();
        }
        if(buy_order.getFilled().longValue() > 0 && buy_order.getRemaining().longValue() > 0){
            logOnlyFrame.verifyLogger();
        }
        if(buy_order.getStatus().equals("Filled")){
            logOnlyFrame.verifyLogger();
        }

        // 4. Exit
        int filledQty = (int) buy_order.getFilled().longValue();
        double comboAvgPrice = buy_order.getAvgFillPrice();
        String avgString = "Quantity filled: " + filledQty;
        logOnlyFrame.verifyLogger();

        if (filledQty > 0) {

            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            avgString = "Fill price of the combo: " +  comboAvgPrice;
            logOnlyFrame.verifyLogger();

            oh.ExitDCGenericTrade(shortput, longput, shortcall, longcall, filledQty, comboAvgPrice, logger, m_client, accountId, "SPX", nick, 0, 13, 40);
            orderStatusPanel.setExitPlaced();

            //read Positions again to get accurate avg price
            double avgPutBuyPrice = (double) Math.round(oh.getAvgPriceOfPosition(longput.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(longput.details.contract().multiplier()) * 100) / 100;
            double avgPutSellPrice = (double) Math.round(oh.getAvgPriceOfPosition(shortput.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(shortput.details.contract().multiplier()) * 100) / 100;
            double avgCallBuyPrice = (double) Math.round(oh.getAvgPriceOfPosition(longcall.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(longcall.details.contract().multiplier()) * 100) / 100;
            double avgCallSellPrice = (double) Math.round(oh.getAvgPriceOfPosition(shortcall.details.contract().conid(), logger, m_client.getPositionsSync(logger)) / Double.valueOf(shortcall.details.contract().multiplier()) * 100) / 100;

            String optionStratUrl = helpers.buildDCOptionStratURL(avgPutBuyPrice, longput, avgPutSellPrice, shortput, avgCallBuyPrice, longcall, avgCallSellPrice, shortcall);

            avgString = lang_strings.lookup("trade_succ_opend");
            logOnlyFrame.verifyLogger();

            avgString = lang_strings.lookup("quantity") + ": " + filledQty;
            logOnlyFrame.verifyLogger();

            avgString = "OptionStrat: " + optionStratUrl;
            logOnlyFrame.verifyLogger();

            // Off unless send_telegram_notification is set. The message carries the combo fill
            // price, quantity and OptionStrat link.
            if (config.getBoolean("send_telegram_notification", false)){
                TelegramNotifier tn = new TelegramNotifier();

                StringBuilder message = new StringBuilder();
                message.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("price") + ": " + df.format(comboAvgPrice));
                message.append(System.lineSeparator());
                message.append(lang_strings.lookup("quantity") + ": " + filledQty);
                message.append(System.lineSeparator());
                message.append(optionStratUrl);

                tn.sendMessage(config.getString("telegram_chat_id"), message.toString(), logger);
            }

        } else {
            orderStatusPanel.setOrderError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }

        try {Thread.sleep(5000);} catch (InterruptedException e) {throw new RuntimeException(e);}
    }

}
