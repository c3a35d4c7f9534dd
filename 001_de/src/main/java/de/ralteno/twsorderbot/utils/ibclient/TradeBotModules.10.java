package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ErrorLogFrame;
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
     * Opens one inverse iron butterfly on SPX for today's expiry: connect, validate the index,
     * pick strikes, place a combo limit order, wait for a fill, then cancel any rest. Any failure
     * surfaces as a runtime exception.
     */
    public void executeIIBFTrade(Logger logger,EWrapperImpl m_client,PropertiesConfiguration config, OrderStatusPanel orderStatusPanel, ErrorLogFrame errorLogFrame) {

        ContractHelper ibUtils = new ContractHelper();

        int contractsToOpen = config.getInt("contracts_number");
        double dblBuyPriceSlippage = config.getDouble("buy_price_offset");
        boolean auto_transmit_entry_orders = config.getBoolean("auto_transmit_orders");

        String intAccount = config.getString("account_id");
        String nickname = config.getString("nickname");

        Contract SPX_index = ibUtils.get_SPX_index();

        String optionSymbol = "SPX";
        String optionExchange = "CBOE";
        boolean intLogPrices;

        //Helpers options
        intLogPrices = config.getBoolean("debug", false);

        String numberFormat = "#0.00";
        // The US locale forces a dot as the decimal separator, e.g. 5012.3 prints as 5012.30.
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat(numberFormat, unusualSymbols);

        Helpers h = new Helpers();
        OrderHelper orderHelpers = new OrderHelper();
        TradeBotModules tb = new TradeBotModules();

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // One reconnect attempt is made. If it still fails, the entry aborts before anything is
        // requested.
        if (!m_client.isConnected()) {
            m_client = tb.reconnectTWSifNotConnected(logger,m_client,config);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client,config);
        orderStatusPanel.setConnectionOk();

        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + SPX_index.symbol());
        List<ContractDetails> SPX_contractDetailsList = m_client.fetchContractDetailsSynchronously(SPX_index);
        ContractDetails SPX_contractDetails = SPX_contractDetailsList.getFirst();
        if(SPX_contractDetails == null)
        {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }else{
            String verifiedDescription = "Validated: " + SPX_contractDetails.longName();
            errorLogFrame.verifyLogger();
        }

        double UnderlyingPriceCurrent = getAndPrintUnderlyingPrice(logger, m_client, SPX_index, SPX_contractDetails);
        orderStatusPanel.setPriceText(SPX_index.symbol() + ": " + decimalFormat.format(UnderlyingPriceCurrent));
        orderStatusPanel.setPriceOk();

        logger.info("check indicator");
        // With the indicator condition off, the entry goes ahead without checking market
        // conditions.
        if (config.getBoolean("ta_entry_condition")) {
            orderStatusPanel.setIndicatorWarning();
            checkMarketConditionIIBFTrade(logger, m_client, config);
            orderStatusPanel.setIndicatorOk();
        } else {
            orderStatusPanel.setIndicatorNeutral();
            orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            logger.info(lang_strings.lookup("indicator_ignored"));
        }

        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        orderStatusPanel.setSearchWarning();
        ArrayList<OptionChainDetails> callOptionNearest = m_client.reqOptChainGeneric(SPX_contractDetails);

        // Only SPXW options listed on CBOE are used. If no chain matches, getFirst throws.
        OptionChainDetails callOptionNearestDetails = callOptionNearest.stream().filter(o -> Objects.equals(o.tradingClass, "SPXW")).filter(o -> Objects.equals(o.exchange, optionExchange)).toList().getFirst();

        String compExpiryDateString = h.getDTEString(0);

        logger.fine("filter for expiry date: " + compExpiryDateString);

        // The trade needs an expiry matching the date from getDTEString(0); without one the run
        // stops.
        if (callOptionNearestDetails.expirations.stream().noneMatch(x -> x.equals(compExpiryDateString))) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + compExpiryDateString);
        } else {
            String foundDescription = lang_strings.lookup("con_found") + " " + compExpiryDateString;
            errorLogFrame.verifyLogger();
        }

        Set<Double> strikesAll = callOptionNearestDetails.strikes;
        double finalUnderlyingPriceCurrent = UnderlyingPriceCurrent;

        // Call strikes are kept strictly between price minus 10 and price plus 50, e.g. at 5000
        // that is 4990 to 5050 exclusive, which leaves room for the long call plus 30.
        Predicate<Double> isStrikeInRangeCallAfterPlus = strike -> strike > finalUnderlyingPriceCurrent - 10;
        Predicate<Double> isStrikeInRangeCallBeforePlus = strike -> strike < finalUnderlyingPriceCurrent + 50;
        List<Double> strikesListCall = strikesAll.stream().filter(isStrikeInRangeCallAfterPlus.and(isStrikeInRangeCallBeforePlus)).sorted().collect(Collectors.toList());

        // Put strikes are kept strictly between price minus 50 and price plus 10, e.g. at 5000
        // that is 4950 to 5010 exclusive.
        Predicate<Double> isStrikeInRangePutAfterMinus = strike -> strike < finalUnderlyingPriceCurrent + 10;
        Predicate<Double> isStrikeInRangePutBeforeMinus = strike -> strike > finalUnderlyingPriceCurrent - 50;
        List<Double> strikesListPut = strikesAll.stream().filter(isStrikeInRangePutAfterMinus.and(isStrikeInRangePutBeforeMinus)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // Strikes that already have an open position or order at this expiry are dropped so the
        // new trade does not reuse them.
        h.removeOpenPositionAndOrderStrike(logger, m_client, strikesListCall, compExpiryDateString, "SPX", "C");
        h.removeOpenPositionAndOrderStrike(logger, m_client, strikesListPut, compExpiryDateString, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");

        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        //SEARCH FOR CANDIDATES
        List<OptionQuote> putOptionsGrid = new ArrayList<>();
        List<OptionQuote> callOptionsGrid = new ArrayList<>();
        OptionQuote longCallOptionSQN, longPutOptionSQN, shortCallOptionSQN, shortPutOptionSQN;

        logger.info("Search for Contracts matching the specified criteria.");

        // Up to five search attempts are made, 30 seconds apart, because quotes may be incomplete
        // on a given run. Only NoSuchElementException is retried, and the fifth failure is
        // rethrown to the caller.
        int i = 0;
        while(true){

            try{

                logger.info("");
                logger.info("Run Nr.: " + (i + 1));
                UnderlyingPriceCurrent = getAndPrintUnderlyingPrice(logger, m_client, SPX_index, SPX_contractDetails);

                callOptionsGrid = h.validateStrikesAndGetGreeksSPXW(strikesListCall, "C", compExpiryDateString, logger, m_client,intLogPrices);
                putOptionsGrid = h.validateStrikesAndGetGreeksSPXW(strikesListPut, "P", compExpiryDateString, logger, m_client,intLogPrices);

                double finalUnderlyingPriceCurrent1 = UnderlyingPriceCurrent;

                {
                    double finalUnderlyingPriceCurrent2 = finalUnderlyingPriceCurrent1;
                    // The long call is the call strike closest to the latest underlying price. On
                    // a tie, min keeps the first one in encounter order.
                    longCallOptionSQN = callOptionsGrid.stream().min(Comparator.comparingDouble(x -> Math.abs(x.details.contract().strike() - finalUnderlyingPriceCurrent2))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " LC"));
                    logger.info("LC: " + longCallOptionSQN.getShortDescription());
                    // The short call must sit exactly 30 points above the long call, e.g. 5000
                    // gives 5030. The match is exact double equality, so only a strike listed at
                    // that value qualifies.
                    double finalLongCallOptionSQNStrikePlus =  longCallOptionSQN.details.contract().strike() + 30.0;
                    shortCallOptionSQN = callOptionsGrid.stream().filter(x -> Double.valueOf(x.details.contract().strike()).equals(finalLongCallOptionSQNStrikePlus)).findFirst().orElse(null);
                    if(shortCallOptionSQN == null){throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call");}
                    logger.info("SC: " + shortCallOptionSQN.getShortDescription());

                    // The long put is chosen independently as the put strike closest to the same
                    // price.
                    longPutOptionSQN = putOptionsGrid.stream().min(Comparator.comparingDouble(x -> Math.abs(x.details.contract().strike() - finalUnderlyingPriceCurrent2))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " LP"));
                    logger.info("LP: " + longPutOptionSQN.getShortDescription());
                    // the short put is placed relative to the long call strike
                    double finalLongPutOptionSQNStrikePlus = longCallOptionSQN.details.contract().strike() - 30.0;
                    shortPutOptionSQN = putOptionsGrid.stream().filter(x -> Double.valueOf(x.details.contract().strike()).equals(finalLongPutOptionSQNStrikePlus)).findFirst().orElse(null);
                    if(shortPutOptionSQN == null){throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");}
                    logger.info("SP: " + shortPutOptionSQN.getShortDescription());
                }

                break;

            }catch(NoSuchElementException E){

                i = i + 1;

                if(i == 5){
                    throw E;
                }else{
                    lang_strings.lookup("no_con_found_retry");
                    errorLogFrame.verifyLogger();
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Each leg's contract is replaced by the first contract TWS returns for it before fresh
        // quotes are taken. An empty result throws here.
        longCallOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(longCallOptionSQN.details.contract()).getFirst().contract());
        shortCallOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(shortCallOptionSQN.details.contract()).getFirst().contract());
        longPutOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(longPutOptionSQN.details.contract()).getFirst().contract());
        shortPutOptionSQN.details.contract(m_client.fetchContractDetailsSynchronously(shortPutOptionSQN.details.contract()).getFirst().contract());

        // Quotes are re-read after the search so the order is priced from current values rather
        // than the last search run.
        longCallOptionSQN = orderHelpers.getOptionDetails(longCallOptionSQN.details,m_client);
        shortCallOptionSQN = orderHelpers.getOptionDetails(shortCallOptionSQN.details,m_client);
        longPutOptionSQN = orderHelpers.getOptionDetails(longPutOptionSQN.details,m_client);
        shortPutOptionSQN = orderHelpers.getOptionDetails(shortPutOptionSQN.details,m_client);

        errorLogFrame.verifyLogger();
        shortCallOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        longCallOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        shortPutOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();
        errorLogFrame.verifyLogger();
        longPutOptionSQN.getShortDescription();
        errorLogFrame.verifyLogger();

        orderStatusPanel.setSearchOk();

        // entry order
        orderStatusPanel.setOrderWarning();

        i = 0;

        //BUILD AND PLACE BUY ORDER
        logger.info("Build and Place buy Order");

        // An order id of 0 is passed on first placement; the repricing step passes the current id
        // instead.
        int orderID = orderHelpers.EntryInverseIronBflyLimitOrderGeneric(shortCallOptionSQN, longCallOptionSQN, shortPutOptionSQN, longPutOptionSQN, optionSymbol, contractsToOpen, logger, m_client,  intAccount, dblBuyPriceSlippage, 0, nickname, auto_transmit_entry_orders, "5cent");
        orderStatusPanel.setOrderOk();

        //WAIT ON FILL
        orderStatusPanel.setFillWarning();
        i = 0;
        OpenOrderDetails currentOrder;
        // Polls about once a second for at most 800 rounds. A round where the order is not found
        // still counts toward the limit.
        while(i < 800)
        {
            i = i + 1;
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());

            if(currentOrder == null)
            {
                logger.fine("current order is null");
                continue;
            }

            if(i % 5 == 0 || i == 1)
            {
                logger.info("Order status: " + currentOrder.getStatus() + ", filled: " + currentOrder.getFilled() + ", remaining: " + currentOrder.getRemaining());
            }

            // Every 200 rounds (200, 400, 600, 800) the four quotes are refreshed and the order is
            // resent for whatever quantity remains, keeping the id returned by that call.
            if(i % 200 == 0)
            {
                logger.info("Update order with current price");

                longCallOptionSQN = orderHelpers.getOptionDetails(longCallOptionSQN.details,m_client);
                shortCallOptionSQN = orderHelpers.getOptionDetails(shortCallOptionSQN.details,m_client);
                longPutOptionSQN = orderHelpers.getOptionDetails(longPutOptionSQN.details,m_client);
                shortPutOptionSQN = orderHelpers.getOptionDetails(shortPutOptionSQN.details,m_client);

                currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());
                // Only the unfilled part is resent, e.g. 10 contracts with 4 filled gives 6.
                int remainingQuantity = (int) currentOrder.getRemaining().longValue();

                orderID = orderHelpers.EntryInverseIronBflyLimitOrderGeneric(shortCallOptionSQN, longCallOptionSQN, shortPutOptionSQN, longPutOptionSQN, optionSymbol, remainingQuantity, logger, m_client, intAccount, dblBuyPriceSlippage, orderID, nickname, auto_transmit_entry_orders, "5cent");
            }

            // Waiting ends on a fill, on a system cancel or inactive state, or once it is past
            // 16:00 US Eastern; otherwise it ends when the round limit runs out.
            if(currentOrder.getStatus().equals("Filled"))
            {
                break;
            }else if(currentOrder.getStatus().equals("Inactive") || currentOrder.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }else if(h.isAfterTimeEastern(16,0,logger))
            {
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // cancel the order

            try {
                // Short pause so the last status update can arrive before the order is read again.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

                logger.info("request current order");
                currentOrder = orderHelpers.getOrderByOrderId(logger, orderID, m_client.getOpenOrderdetails());
                // If the order can no longer be found, a cancel is still sent for its id and the
                // entry is reported as not filled.
                if(currentOrder == null)
                {
                    logger.info("requested order is null");
                    m_client.cancelOrderbyId(orderID);
                    orderStatusPanel.setOrderError();
                    orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
                }
                // Anything left working after the wait is cancelled so no entry order stays open.
                if (!currentOrder.getStatus().equals("Filled")){
                    logger.info("request cancel order");
                    m_client.cancelOrderbyId(orderID);
                }

            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            logger.info("combo price: " + currentOrder.getAvgFillPrice() + ", qty: " + currentOrder.getFilled());
            logger.fine("order status: " + currentOrder.getStatus());

            if(currentOrder.getFilled().longValue() == 0)
            {
                errorLogFrame.verifyLogger();
            }
            if (currentOrder.getFilled().longValue() > 0 && currentOrder.getRemaining().longValue() > 0)
            {
                errorLogFrame.verifyLogger();
            }
            if(currentOrder.getStatus().equals("Filled")){
                errorLogFrame.verifyLogger();
            }

            //result
            int quantityFillExit;
            double contractFillPriceExit;

            quantityFillExit = (int) currentOrder.getFilled().longValue();
            contractFillPriceExit = currentOrder.getAvgFillPrice();

            String sd1 = "Quantity filled: " + quantityFillExit;
            errorLogFrame.verifyLogger();

            // Any filled quantity counts as an opened trade, including a partial fill whose
            // remainder was cancelled above.
            if (quantityFillExit > 0) {
                orderStatusPanel.setFillOk();
                orderStatusPanel.setExitWarning();
                String sd4 = "Fill price of the combo: " + contractFillPriceExit;
                errorLogFrame.verifyLogger();

                String sd22 = lang_strings.lookup("trade_succ_opend");
                errorLogFrame.verifyLogger();

                String sd24 = lang_strings.lookup("quantity")+ ": " + quantityFillExit;
                errorLogFrame.verifyLogger();

                // Telegram notification is opt-in and defaults to off when the key is missing.
                if(config.getBoolean("send_telegram_notification", false)){
                    TelegramNotifier telegramNotifier2 = new TelegramNotifier();
                    StringBuilder sb = new StringBuilder();
                    sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                    sb.append(System.lineSeparator());

                    sb.append(lang_strings.lookup("price") + ": " + decimalFormat.format(contractFillPriceExit));
                    sb.append(System.lineSeparator());

                    sb.append(lang_strings.lookup("quantity") + ": " + quantityFillExit);
                    sb.append(System.lineSeparator());

                    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
                }
                orderStatusPanel.setExitOk();
                // Short pause before returning after a successful entry.
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return;
            } else {
                // Zero filled means the entry failed, and the panel and exception both report it.
                orderStatusPanel.setOrderError();
                orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
            }
    }
}
