package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.SessionSnapshot;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.TradeFrame;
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

/** @noinspection rawtypes*/
public class TradeBotModules {
    LanguageStrings lang_strings;

    /**
     * Opens a same-day long call butterfly on SPX. The short call is the SPXW strike nearest the
     * underlying + 25, and the two long calls are SPX strikes exactly 30 points above and below
     * it. The leg search is tried up to 10 times and the entry order up to 15 times. An unfilled
     * entry is reported on the panel but does not throw.
     */
    public void executeLCBFTrade(Logger logger, EWrapperImpl iWrapper, PropertiesConfiguration configuration, TradeFrame tradeFrame, SessionSnapshot sessionSnapshot) {
        ContractHelper ch = new ContractHelper();
        // These keys are read without defaults, so a missing key fails before any status is set.
        // The CS34 trade reads different key names for quantity and transmit.
        int quantity = configuration.getInt("contracts_number");
        double customOrderPrice = configuration.getDouble("buy_price_offset");
        boolean transmitOrder = configuration.getBoolean("auto_transmit_orders");
        String AccountID = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract ibCon;
        String tradingclass;
        String Exchange;

        boolean debug = configuration.getBoolean("debug", false);

        // Create Contract objects for the secdefparams request
        ibCon = ch.get_SPX_index(); // Contract for underlying contract SPX Index (used for get Price)
        tradingclass = "SPXW";
        Exchange = "CBOE";

        // The panel is cleared first so each run starts with no leftover state from an earlier
        // trade.
        OrderStatusPanel order = tradeFrame.getOrder();
        order.resetAll();
        order.setEntryOk();

        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);

        Helpers helper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tbmodules = new TradeBotModules();

        if (iWrapper.isConnected()) {
        } else {
            // The reconnect returns the wrapper used from here on, so the reassignment is
            // required.
            iWrapper = tbmodules.reconnectTWSifNotConnected(logger, iWrapper, configuration);
        }

        // Checked again after the reconnect attempt; if it is still down, the trade stops here.
        if (iWrapper.isConnected()) {
            // we are conntected continue with the Trade
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, iWrapper, configuration);

        order.setConnectionOk();
        order.setPriceWarning();

        logger.info("Validate: " + ibCon.symbol());
        ContractDetails contractDetails = helper.validateContractWithRetry(iWrapper, logger, ibCon);
        logger.info("Validated: " + contractDetails.longName());

        double ulPrice = getAndPrintUnderlyingPrice(logger, iWrapper, ibCon, contractDetails);
        order.setPriceText(ibCon.symbol() + ": " + df.format(ulPrice));
        order.setPriceOk();

        // check the indicator value
        logger.info("check indicator");
        // Read without a default, so this key must exist in the configuration.
        if (configuration.getBoolean("ta_entry_condition")) {

            order.setIndicatorWarning();
            checkMarketConditionLCBFTrade(logger, iWrapper, configuration, contractDetails);
            order.setIndicatorOk();
        } else {
            order.setIndicatorNeutral();
            order.setIndicatorText(lang_strings.lookup("indicator_ignored"));
            lang_strings.lookup("indicator_ignored");
            tradeFrame.verifyLogger();
        }

        order.setSearchWarning();

        ArrayList<OptionChainDetails> desiredSecParams;

        desiredSecParams = iWrapper.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> optionChainDetailsPredicate1 = o -> Objects.equals(o.tradingClass, tradingclass);
        Predicate<OptionChainDetails> optionChainDetailsPredicate2 = o -> Objects.equals(o.exchange, Exchange);

        // getFirst throws NoSuchElementException when no chain matches SPXW on CBOE. This happens
        // outside the retry loop, so the trade aborts at once.
        OptionChainDetails desiredOptionChainDetails = desiredSecParams.stream().filter(optionChainDetailsPredicate1).filter(optionChainDetailsPredicate2).toList().getFirst();

        String selectedExpStr = helper.getDTEString(0);
        logger.fine("filter for expiry date: " + selectedExpStr);

        // The whole trade needs this expiration in the chain; if it is absent, nothing is
        // searched.
        if (desiredOptionChainDetails.expirations.contains(selectedExpStr)) {
            String conFoundMsg = lang_strings.lookup("con_found") + " " + selectedExpStr;
            tradeFrame.verifyLogger();
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStr);
        }

        Set<Double> strikesSet = desiredOptionChainDetails.strikes;

        // filter for strikes
        //noinspection rawtypes
        Predicate<Double> putLCGT = (Predicate<Double>) strike -> strike > ulPrice - 50 ? true : false;
        //noinspection rawtypes
        Predicate<Double> callLCLT = (Predicate<Double>) strike -> strike < ulPrice + 80 ? true : false;
        // The window is exclusive on both ends. With ulPrice 5000, strikes run from above 4950 to
        // below 5080. That covers a short near 5025 and wings at 4995 and 5055.
        List<Double> desiredStrikesCallPutSPX = strikesSet.stream().filter(putLCGT.and(callLCLT)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesCallPutSPX, selectedExpStr, "SPX", "C");
        logger.info("removing open positions and orders from the strikes done");
        order.setSearchText(lang_strings.lookup("open_trades_removed"));



        // get the desired combo (long call butterfly)
        List<OptionQuote> desiredLongCallsSpx;
        List<OptionQuote> desiredCallsSpxW;
        OptionQuote desiredShortCall;
        OptionQuote desiredUpperLongCall;
        OptionQuote desiredLowerLongCall;

        logger.info("Search for Contracts matching the specified criteria.");
        // Any NoSuchElementException from the leg search starts another run. The 10th failure is
        // rethrown, so at most 9 waits of 30 s pass, which is 4.5 minutes.
        int runCtr = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (runCtr + 1));

                // get list with option details of call contracts for underlying SPXW
                desiredCallsSpxW = helper.validateStrikesAndGetGreeksSPXWOnlyBidAsk(desiredStrikesCallPutSPX, "C", selectedExpStr, logger, iWrapper, debug);

                // get list with option details of call contracts for underlying SPX
                desiredLongCallsSpx = helper.validateStrikesAndGetGreeksOnlyAsk(desiredStrikesCallPutSPX, "C", selectedExpStr, "SPX", logger, iWrapper, debug);

                // short call: the strike closest to the underlying price + 25
                double desiredSpxWStrike = ulPrice + 25;
                // Takes the SPXW quote whose strike is closest to ulPrice + 25; on a tie the first
                // in stream order wins. With ulPrice 5012.3 the target is 5037.3, so 5035 is
                // picked if it is listed.
                desiredShortCall = desiredCallsSpxW.stream().min(Comparator.comparingDouble(optionDetailsHelper -> Math.abs((optionDetailsHelper.details.contract().strike()) - desiredSpxWStrike))).orElseThrow(
                        () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("Short Call: " + desiredShortCall.getShortDescription());

                // The wings are taken from the SPX list, not the SPXW list used for the short.
                double desiredLongSpxStrikeUpper = desiredShortCall.details.contract().strike() + 30;
                // The strike must equal short + 30 exactly (Double equality). If the SPX grid
                // lacks that strike, the run fails and is retried, not shifted to a near strike.
                desiredUpperLongCall = desiredLongCallsSpx.stream().filter(call -> Objects.equals(Double.valueOf(call.details.contract().strike()), desiredLongSpxStrikeUpper)).findFirst().orElse(null);
                if (desiredUpperLongCall == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Upper Long Call");
                } else {
                    logger.info("Upper Long Call: " + desiredUpperLongCall.getShortDescription());
                }

                double desiredLongSpxStrikeLower = desiredShortCall.details.contract().strike() - 30;
                desiredLowerLongCall = desiredLongCallsSpx.stream().filter(call -> Objects.equals(Double.valueOf(call.details.contract().strike()), desiredLongSpxStrikeLower)).findFirst().orElse(null);
                if (desiredLowerLongCall == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Lower Long Call");
                } else {
                    logger.info("Lower Long Call: " + desiredLowerLongCall.getShortDescription());
                }
                break;
            } catch (NoSuchElementException e) {
                runCtr++;
                if (runCtr == 10) {
                    throw e;
                }

                lang_strings.lookup("no_con_found_retry");
                tradeFrame.verifyLogger();

                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Each leg's contract is replaced by the one from a fresh details lookup before ordering.
        // getFirst throws if the lookup returns nothing.
        desiredUpperLongCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredUpperLongCall.details.contract()).getFirst().contract());
        desiredLowerLongCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredLowerLongCall.details.contract()).getFirst().contract());
        desiredShortCall.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredShortCall.details.contract()).getFirst().contract());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        OpenOrderDetails entryOrderDetails;
        int entryOrderID;
        int filled=0;
        int orderTryCtr = 0;
        double exitPrice = 0;

        // orderTryCtr is post-incremented, so the test sees 0 to 14, giving 15 attempts at most.
        // The loop stops on the first attempt with any fill.
        while (filled <= 0 && orderTryCtr++ < 15) {
            // Quotes are re-read on every attempt so each new order is priced from current data.
            desiredLowerLongCall = orderHelper.getOptionDetails(desiredLowerLongCall.details, iWrapper);
            desiredUpperLongCall = orderHelper.getOptionDetails(desiredUpperLongCall.details, iWrapper);
            desiredShortCall = orderHelper.getOptionDetails(desiredShortCall.details, iWrapper);

            tradeFrame.verifyLogger();
            desiredShortCall.getShortDescription();
            tradeFrame.verifyLogger();
            tradeFrame.verifyLogger();
            desiredLowerLongCall.getShortDescription();
            tradeFrame.verifyLogger();
            tradeFrame.verifyLogger();
            desiredUpperLongCall.getShortDescription();
            tradeFrame.verifyLogger();
            if (orderTryCtr >1) {
                tradeFrame.verifyLogger();
            }

            entryOrderID = orderHelper.EntryLongCallBflyLimitOrderGeneric(desiredShortCall, desiredLowerLongCall, desiredUpperLongCall, "SPX", quantity, logger, iWrapper, AccountID, customOrderPrice, 0, nickname, transmitOrder, "5cent");

            order.setOrderOk();
            order.setFillWarning();

            logger.info("Wait for Fill.");
            entryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderID, 1, iWrapper, logger, lang_strings);
            logger.info("entry order: ");
            logger.info(entryOrderDetails.toString());
            logger.info("Order: " + entryOrderDetails.getStatus() + ", " + entryOrderDetails.getFilled() + ", " + df.format(entryOrderDetails.getAvgFillPrice()) + "$");
            // The filled amount is narrowed to int.
            filled = (int) entryOrderDetails.getFilled().longValue();
            // Holds the average fill price of the last entry attempt.
            exitPrice = entryOrderDetails.getAvgFillPrice();
        }
        // With no fill after all attempts, the method marks errors and returns normally, unlike
        // the CS34 trade, which throws.
        if (filled > 0) {
            order.setFillOk();
            order.setExitOk();
            lang_strings.lookup("trade_succ_opend");
            tradeFrame.verifyLogger();
            String quantityMsg = lang_strings.lookup("quantity") + ": " + filled;
            tradeFrame.verifyLogger();
            String fillPriceMsg = "Fill price of the combo: "+ exitPrice;
            tradeFrame.verifyLogger();

            // Notification is opt-in; it defaults to false when the key is missing.
            if (configuration.getBoolean("send_telegram_notification", false)) {

                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("price") + ": " + df.format(exitPrice));
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("quantity") + ": " + filled);
                msg.append(System.lineSeparator());
                tn.sendMessage(configuration.getString("telegram_chat_id"), msg.toString(), logger);
            }
        } else {
            order.setFillError();
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));
            lang_strings.lookup("entry_not_filled");
            tradeFrame.verifyLogger();
        }
        // This 5 s pause runs whether or not the entry filled.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a put calendar. The short put sits in the front expiration at a delta near -0.5, and
     * the long put has the same strike in the back expiration. The search is tried 3 times and the
     * order 3 times. An unfilled entry throws.
     */
    public void executeCS34Trade(Logger logger, EWrapperImpl iWrapper, PropertiesConfiguration configuration, OrderStatusPanel order, JTextArea consoleArea) {
        ContractHelper ch = new ContractHelper();
        int quantity = configuration.getInt("contracts_multiplier");
        double customOrderPrice = configuration.getDouble("buy_price_offset");
        boolean transmitOrder = configuration.getBoolean("auto_transmit");
        String AccountID = configuration.getString("account_id");
        String nickname = configuration.getString("nickname");
        Contract ibCon;
        String tradingclass, tradingclassSPXW;
        String Exchange;
        ContractDetails contractDetails;

        boolean debug = configuration.getBoolean("debug", false);

        // Create Contract objects for the secdefparams request
        ibCon = ch.get_SPX_index(); // Contract for underlying contract SPX Index (used for get Price)
        tradingclass = "SPX";
        tradingclassSPXW = "SPXW";
        Exchange = "CBOE";

        order.resetAll();
        order.setEntryOk();

        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00",otherSymbols);
        double ulPrice;
        Helpers helper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tbmodules = new TradeBotModules();

        if (iWrapper.isConnected()) {
        } else {
            iWrapper = tbmodules.reconnectTWSifNotConnected(logger, iWrapper, configuration);
        }

        // Short pause before the connection state is checked again after a reconnect.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (iWrapper.isConnected()) {
            // we are conntected continue with the Trade
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, iWrapper, configuration);

        order.setConnectionOk();
        order.setPriceWarning();

        logger.info("Validate: " + ibCon.symbol());

        // getFirst throws on an empty result before the null check runs. The ul_not_found message
        // covers only a null first element.
        contractDetails = iWrapper.fetchContractDetailsSynchronously(ibCon).getFirst();
        if (contractDetails != null) {
            logger.info("Validated: " + contractDetails.longName());
        } else {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        // No entry is attempted after 16:00 Eastern.
        if (helper.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        ulPrice = getAndPrintUnderlyingPrice(logger, iWrapper, ibCon, contractDetails);
        order.setPriceText(ibCon.symbol() + ": " + df.format(ulPrice));
        order.setPriceOk();

        order.setIndicatorWarning();
        logger.info("Check Indicator, vix < 25");
        double vix = 0;
        try {
            vix = new TechnIndicators().getVix(logger, iWrapper);
            // Only a VIX strictly above 25 aborts; exactly 25 passes. The catch rethrows
            // unchanged, so the abort reaches the caller.
            if (vix > 25) {
                throw new RuntimeException(lang_strings.lookup("vix_too_high"));
            }
            order.setIndicatorOk();
        } catch (RuntimeException e) {
            throw e;
        }

        // Pause after switching the market data type, before the chain and option quotes are
        // requested.
        iWrapper.setMarketdatatype(1);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        order.setSearchWarning();

        ArrayList<OptionChainDetails> desiredSecParams;
        desiredSecParams = iWrapper.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> optionChainDetailsPredicate1 = o -> Objects.equals(o.tradingClass, tradingclassSPXW);
        Predicate<OptionChainDetails> optionChainDetailsPredicate2 = o -> Objects.equals(o.exchange, Exchange);

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This is
        // outside the retry loop.
        OptionChainDetails desiredOptionChainDetails = desiredSecParams.stream().filter(optionChainDetailsPredicate1).filter(optionChainDetailsPredicate2).toList().getFirst();

        String selectedExpStrFront = helper.getDTEString(3);
        logger.fine("filter for expiry date: " + selectedExpStrFront);

        if (desiredOptionChainDetails.expirations.contains(selectedExpStrFront)) {
            logger.info(lang_strings.lookup("con_found") + " " + selectedExpStrFront);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStrFront);
        }

        // Both the front and back expirations must be listed, or the trade stops before any quote
        // is fetched.
        String selectedExpStrBack = helper.getDTEString(4);

        logger.fine("filter for expiry date: " + selectedExpStrBack);

        if (desiredOptionChainDetails.expirations.contains(selectedExpStrBack)) {
            logger.info(lang_strings.lookup("con_found") + " " + selectedExpStrBack);
        } else {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + selectedExpStrBack);
        }

        Set<Double> strikesSet = desiredOptionChainDetails.strikes;

        // filter for strikes
        //noinspection rawtypes
        Predicate<Double> callGT = (Predicate<Double>) strike -> strike < ulPrice + 50 ? true : false;
        //noinspection rawtypes
        Predicate<Double> callLT = (Predicate<Double>) strike -> strike > ulPrice - 50 ? true : false;
        // Exclusive window of ±50 around the underlying. With ulPrice 5000, strikes from above
        // 4950 to below 5050 remain.
        List<Double> desiredStrikesPut = strikesSet.stream().filter(callGT.and(callLT)).sorted().collect(Collectors.toList());

        logger.fine("strikes: " + desiredStrikesPut.toString());

        // the put strikes for the SPXW short leg use the same list as the long leg
        List<Double> desiredStrikesPutSPXW = desiredStrikesPut;
        logger.fine("put strikes: " + desiredStrikesPutSPXW.toString());

        logger.info("removing open positions and orders from the strikes.");
        // Open positions and orders are removed for both expirations from the one shared strike
        // list.
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesPut, selectedExpStrFront, tradingclass, "P");
        helper.removeOpenPositionAndOrderStrike(logger, iWrapper, desiredStrikesPut, selectedExpStrBack, tradingclass, "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + desiredStrikesPut.toString());
        order.setSearchText(lang_strings.lookup("open_trades_removed"));
        // get the desired combo (put calendar)
        List<OptionQuote> desiredPutsFront = null;
        List<OptionQuote> desiredPutsBack = null;
        OptionQuote desiredShortPut = null;
        OptionQuote desiredLongPut = null;

        logger.info("Search for Contracts matching the specified criteria.");
        int runCtr = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (runCtr + 1));

                // get the puts of the front expiration
                desiredPutsFront = helper.validateStrikesAndGetGreeksSPXW(desiredStrikesPutSPXW, "P", selectedExpStrFront, logger, iWrapper, debug);

                // get the puts of the back expiration
                desiredPutsBack = helper.validateStrikesAndGetGreeksSPXW(desiredStrikesPut, "P", selectedExpStrBack, logger, iWrapper, debug);

                // The short put is the front-expiry quote whose delta is closest to -0.5.
                double desiredPutDelta = -0.5;
                desiredShortPut = desiredPutsFront.stream().min(Comparator.comparingDouble(optionDetailsHelper -> Math.abs((optionDetailsHelper.getDelta()) - desiredPutDelta))).orElseThrow(
                        () -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                // It is accepted only if |delta| is within 0.46 to 0.54 inclusive. A delta of
                // -0.52 passes; -0.44 throws and triggers a retry.
                if (Math.abs(desiredShortPut.getDelta()) >= 0.46 && Math.abs(desiredShortPut.getDelta()) <= 0.54) {
                    logger.info("SP: " + desiredShortPut.getShortDescription());
                } else {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
                }

                // The long put must have exactly the short put's strike in the back expiration;
                // otherwise the run is retried.
                double desiredLongPutStrike = desiredShortPut.details.contract().strike();
                desiredLongPut = desiredPutsBack.stream().filter(put -> Objects.equals(Double.valueOf(put.details.contract().strike()), desiredLongPutStrike)).findFirst().orElse(null);
                if (desiredLongPut == null) {
                    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put");
                } else {
                    logger.info("LP: " + desiredLongPut.getShortDescription());
                }
                break;
            } catch (NoSuchElementException e) {
                runCtr++;
                // At most 3 runs, with 30 s waits between them.
                if (runCtr == 3) {
                    throw e;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        // Both legs get the contract from a fresh details lookup before the order is built.
        desiredLongPut.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredLongPut.details.contract()).getFirst().contract());
        desiredShortPut.details.contract(iWrapper.fetchContractDetailsSynchronously(desiredShortPut.details.contract()).getFirst().contract());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        OpenOrderDetails orderStatusDetail = null;
        String optionStratURLString;
        int orderID;
        int orderTryCtr = 1;
        long quantityFilled = 0;
        double exitPrice;

        // orderTryCtr starts at 1, so at most 3 orders are sent. The loop ends on the first
        // attempt with a fill.
        while (quantityFilled < 1 && orderTryCtr <= 3) {
            logger.info("buy order try nr: " + orderTryCtr);
            orderTryCtr++;
            // Quotes are refreshed before each attempt so the order is priced from current data.
            desiredLongPut = orderHelper.getOptionDetails(desiredLongPut.details, iWrapper);
            desiredShortPut = orderHelper.getOptionDetails(desiredShortPut.details, iWrapper);
            logger.info("Short Put (front exp.):");
            logger.info(desiredShortPut.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info(desiredLongPut.getShortDescription());
            orderID = orderHelper.DC34Orders(desiredShortPut, desiredLongPut, AccountID, quantity, logger, iWrapper, customOrderPrice, nickname, transmitOrder);
            order.setOrderOk();
            order.setFillWarning();
            orderStatusDetail = orderHelper.waitForOrderToBeFilledOrCancel(orderID, 2, iWrapper, logger, lang_strings);
            quantityFilled = orderStatusDetail.getFilled().longValue();
        }
        if (quantityFilled > 0) {
            // Re-reads the fill from the last attempt, which is the one that ended the loop.
            quantityFilled = orderStatusDetail.getFilled().longValue();
            exitPrice = orderStatusDetail.getAvgFillPrice();
            order.setFillOk();
            order.setExitOk();

            // Each leg's average position cost is divided by the contract multiplier and rounded
            // to cents. Example: 1234.56 with multiplier "100" gives 12.3456, which becomes 12.35.
            // Positions are fetched anew for each leg. The multiplier string must parse as a
            // number.
            optionStratURLString = helper.buildPutCalOptionStratURL(Math.round(orderHelper.getAvgPriceOfPosition(desiredLongPut.details.contract().conid(), logger, iWrapper.getPositionsSync(logger)) / Double.valueOf(desiredLongPut.details.contract().multiplier()) * 100) / 100d, desiredLongPut, Math.round(orderHelper.getAvgPriceOfPosition(desiredShortPut.details.contract().conid(), logger, iWrapper.getPositionsSync(logger)) / Double.valueOf(desiredShortPut.details.contract().multiplier()) * 100) / 100d, desiredShortPut);

            logger.info(optionStratURLString);
            consoleArea.append(helper.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
            consoleArea.append(helper.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + quantityFilled + "\n");
            consoleArea.append(helper.nowReadable() + ": OptionStrat: " + optionStratURLString + "\n");
            consoleArea.append("\n");

            if (configuration.getBoolean("send_telegram_notification", false)) {

                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname_human") + " Trade");
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("price") + ": " + df.format(exitPrice));
                msg.append(System.lineSeparator());
                msg.append(lang_strings.lookup("quantity") + ": " + quantityFilled);
                msg.append(System.lineSeparator());
                msg.append(optionStratURLString);
                tn.sendMessage(configuration.getString("telegram_chat_id"), msg.toString(), logger);
            }
        } else {
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));
            // Throws instead of returning, so the closing 5 s pause is skipped.
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void getEarnings(EWrapperImpl iWrapper, Logger logger) {
        iWrapper.reqWSHMetaData();
        iWrapper.reqWSHEventData();
        logger.info("aaaa");
    }

}
