package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.PositionLogFrame;
import de.ralteno.twsorderbot.utils.ConfigPanel;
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
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

    /**
     * Source of all user-facing texts and exception messages in this class.
     */
    LanguageStrings lang_strings;

    /**
     * Opens a four-leg SPX position: a short put and a short call at the front expiry, plus a long
     * put and a long call at the same strikes at the back expiry, all from the SPXW trading class
     * on CBOE. It throws if TWS cannot be reached, if either expiry is missing from the chain, or
     * if three contract searches fail. If the entry is never filled, it returns normally and only
     * marks the status panel.
     */
    public void executeDC57Trade(Logger logger, EWrapperImpl impl,
                               PropertiesConfiguration configuration,
                               PositionLogFrame positionFrame,
                               DefaultSession defaultSession) {

        OrderStatusPanel orderStatus = positionFrame.getOrder();
        ContractHelper contractHelper = new ContractHelper();

        int totalNumberOfContractsInOneOrder = configuration.getInt("contracts_number");

        double buyPriceOffset = configuration.getDouble("buy_price_offset");
        boolean readyToTransmit = configuration.getBoolean("auto_transmit_orders");
        String myAccountNumber = configuration.getString("account_id");
        String strategy = defaultSession.getName();
        Contract underlyingContract  = contractHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        boolean debugMode = configuration.getBoolean("debug", false);
        // Clears the panel so that indicators from an earlier run don't carry over. The entry
        // indicator is set first.
        orderStatus.resetAll();
        orderStatus.setEntryOk();

        // US symbols keep '.' as the decimal separator whatever the default locale is, so 5000.5
        // is shown as "5000.50".
        DecimalFormatSymbols ourDecimalFormat = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", ourDecimalFormat);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBotModules = new TradeBotModules();

        // check Connection to TWS
        if (!impl.isConnected()) {
            // The reconnected wrapper replaces the local reference only. The caller keeps its own
            // reference.
            impl = tradeBotModules.reconnectTWSifNotConnected(logger, impl, configuration);

        }
        // Checked again because the reconnect attempt may still leave the wrapper disconnected.
        if (impl.isConnected()) {
            setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);
        } else {
            orderStatus.setConnectionError();
            throw new RuntimeException(lang_strings.get("no_connection_to_tws"));
        }
        // ==================
        // Connection to TWS - done

        ArrayList accounts = helpers.getAccSummeryWithRetry(impl, logger);
        double lastNLV = helpers.getNLVFromAS(logger, configuration, accounts, impl);
        double lastMaintMargin = helpers.getMaintMarginFromAS(logger, configuration, accounts, impl);

        logger.info("NLV: " + lastNLV);
        logger.info("MaintMargin: " + lastMaintMargin);
        // ================
        // NLV - done

        orderStatus.setConnectionOk();

        orderStatus.setPriceWarning();
        logger.info("Validate: " + underlyingContract.symbol());
        ContractDetails underlyingDetails = helpers.validateContractWithRetry(impl, logger, underlyingContract);
        logger.info("Validated: " + underlyingDetails.longName());
        double stockPrice = getAndPrintUnderlyingPrice(logger, impl, underlyingContract, underlyingDetails);

        orderStatus.setPriceText(underlyingContract.symbol() + ": " + df.format(stockPrice));
        orderStatus.setPriceOk();

        orderStatus.setIndicatorOk();

        orderStatus.setSearchWarning();

        ArrayList<OptionChainDetails> optionChainDetails = impl.reqOptChainGeneric(underlyingDetails);

        Predicate<OptionChainDetails> tradingClassFilter = thisDetail -> Objects.equals(thisDetail.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchangeClassFilter = thisDetail -> Objects.equals(thisDetail.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain matches both SPXW and CBOE. This
        // happens before the retry loop, so it is not retried.
        OptionChainDetails reducedDetails = optionChainDetails.stream()
                .filter(tradingClassFilter)
                .filter(exchangeClassFilter)
                .toList().getFirst();

        // The front legs use getDTEString(5) and the back legs getDTEString(7). Both must appear
        // in the chain's expirations, or the method aborts before any quote is requested.
        String frontExpiry = helpers.getDTEString(5);
        logger.fine("filter for expiry date: " + frontExpiry);
        if (reducedDetails.expirations.contains(frontExpiry)) {
            logger.info(lang_strings.get("con_found") + " " + frontExpiry);
        } else {
            throw new RuntimeException(lang_strings.get("no_con_found") + " " + frontExpiry);
        }
        String backExpiry = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + backExpiry);

        Set<Double> strikes =reducedDetails.strikes;

        if (reducedDetails.expirations.contains(backExpiry)) {
            logger.info(lang_strings.get("con_found") + " " + backExpiry);
        } else {
            throw new RuntimeException(lang_strings.get("no_con_found") + " " + backExpiry);
        }

        // Both bands are strict. With a price of 5000, puts come from strikes above 4800 and below
        // 5000, and calls from strikes above 5000 and below 5200. A strike equal to the price
        // belongs to neither list.
        double finalStockPrice = stockPrice;
        Predicate<Double> isLowerThanSP = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike < stockPrice) return true; else return false;
        };

        Predicate<Double> isSomWhatMoreExtremThanStockPrice = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike > (finalStockPrice-200)) return true; else return false;
        };

        List<Double> filteredDetailStrikesLowPut = strikes.stream()
                .filter(isLowerThanSP.and(isSomWhatMoreExtremThanStockPrice))
                .sorted()
                .collect(Collectors.toList());


        Predicate<Double> isMoreThanSP = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike >  (finalStockPrice)) return true; else return false;
        };

        Predicate<Double> isSomWhatMoreExtremThanStockPrice2 = thisConnectionDetailStrike -> {
            if (thisConnectionDetailStrike < finalStockPrice+200) return true; else return false;
        };

        List<Double> filteredDetailStrikesHighCall = strikes.stream()
                .filter(isMoreThanSP.and(isSomWhatMoreExtremThanStockPrice2))
                .sorted()
                .collect(Collectors.toList());

        // Each strike list is passed once per expiry, and the quote requests below use these lists
        // afterwards.
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesHighCall, frontExpiry, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesHighCall, backExpiry, "SPX", "C");

        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesLowPut, frontExpiry, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, filteredDetailStrikesLowPut, backExpiry, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done");
        orderStatus.setSearchText(lang_strings.get("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        int try_number_buildOrder= 0;
        // Only a NoSuchElementException from the search block repeats this loop. There are at most
        // three runs, with 30 seconds between them, and the third failure is rethrown. The break
        // at the end leaves the loop after the first successful search, whether or not the order
        // fills.
        do {
            OptionQuote optionQuoteShortPut;
            OptionQuote optionQuoteLongPut;
            OptionQuote optionQuoteShortCall;
            OptionQuote optionQuoteLongCall;
            try {

                logger.info("");
                logger.info("Run Nr.: " + (try_number_buildOrder +1));

                List<OptionQuote> optionsQuotesCallBack = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesHighCall, "C", backExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesCallFront = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesHighCall, "C", frontExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesPutBack = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesLowPut, "P", backExpiry, logger, impl, debugMode);
                List<OptionQuote> optionsQuotesPutFront = helpers.validateStrikesAndGetGreeksSPXW(filteredDetailStrikesLowPut, "P", frontExpiry, logger, impl, debugMode);


                // Accepts short-put deltas from -0.25 to -0.15 inclusive and picks the one closest
                // to -0.2.
                double DeltaCriteriaShortPutLower = -0.2 - 0.05;
                double DeltaCriteriaShortPutUpper = -0.2 + 0.05;
                optionQuoteShortPut = optionsQuotesPutFront.stream() // this must be short position
                        .filter(quote -> quote.getDelta() >= DeltaCriteriaShortPutLower)
                        .filter(quote -> quote.getDelta() <= DeltaCriteriaShortPutUpper)
                        .min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - -0.2))) // closest to the target delta
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + optionQuoteShortPut.getShortDescription());
                double strikeShortPutPrice = optionQuoteShortPut.details.contract().strike();

                // The long put is matched only by an exact strike equal to the short put's strike,
                // at the back expiry. Its delta is not checked. Equality works because both
                // strikes come from the same strike set.
                optionQuoteLongPut = optionsQuotesPutBack.stream()
                        .filter(quote -> Objects.equals(Double.valueOf(quote.details.contract().strike()), strikeShortPutPrice))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + optionQuoteLongPut.getShortDescription());

                // The mirror window for the short call runs from 0.15 to 0.25, with a target of
                // 0.2.
                double DeltaCriteriaShortCallLower = 0.2 - 0.05;
                double DeltaCriteriaShortCallUpper = 0.2 + 0.05;
                optionQuoteShortCall = optionsQuotesCallFront.stream() // this must be short position
                        .filter(quote -> quote.getDelta() >= DeltaCriteriaShortCallLower)
                        .filter(quote -> quote.getDelta() <= DeltaCriteriaShortCallUpper)
                        .min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - 0.2))) // closest to the target delta
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + optionQuoteShortCall.getShortDescription());
                double strikeShortCallPrice = optionQuoteShortCall.details.contract().strike();

                optionQuoteLongCall = optionsQuotesCallBack.stream()
                        .filter(quote -> Objects.equals(Double.valueOf(quote.details.contract().strike()), strikeShortCallPrice))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + optionQuoteLongCall.getShortDescription());

            } catch (NoSuchElementException e) {
                try_number_buildOrder++;
                // The attempt count is raised before the check, so two waits of 30 seconds happen
                // at most.
                if (try_number_buildOrder == 3) {
                    throw e;
                }
                positionFrame.printLogAndUI(lang_strings.get("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex){
                    throw new RuntimeException(ex);
                }
                continue;
            }

            // Replaces each leg's contract with the first fully resolved contract from TWS. An
            // empty result throws NoSuchElementException here, outside the retry try block, so it
            // ends the method.
            optionQuoteLongPut.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteLongPut.details.contract()).getFirst().contract());
            optionQuoteShortPut.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteShortPut.details.contract()).getFirst().contract());

            optionQuoteLongCall.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteLongCall.details.contract()).getFirst().contract());
            optionQuoteShortCall.details.contract(impl.fetchContractDetailsSynchronously(optionQuoteShortCall.details.contract()).getFirst().contract());

            orderStatus.setSearchOk();

            orderStatus.setOrderWarning();
            logger.info("Build and Place buy Order");
            int howManyRealyGot = 0;
            double realEntryPrice = 0;
            int try_number = 0;
            // Each attempt refreshes all four quotes before placing a new entry order. The loop
            // stops at the first attempt with a fill above zero, or after 10 attempts.
            do { //entry order
                optionQuoteLongPut = orderHelper.getOptionDetails(optionQuoteLongPut.details, impl);
                optionQuoteShortPut = orderHelper.getOptionDetails(optionQuoteShortPut.details, impl);
                optionQuoteLongCall = orderHelper.getOptionDetails(optionQuoteLongCall.details, impl);
                optionQuoteShortCall = orderHelper.getOptionDetails(optionQuoteShortCall.details, impl);

                logger.info("Short Put (front exp.):");
                logger.info(optionQuoteShortPut.getShortDescription());
                logger.info("Long Put (back exp.):");
                logger.info(optionQuoteLongPut.getShortDescription());
                logger.info("Short Call (front exp.):");
                logger.info(optionQuoteShortCall.getShortDescription());
                logger.info("Long Call (back exp.):");
                logger.info(optionQuoteLongCall.getShortDescription());

                // The recalculation notice appears only from the second attempt on.
                if (try_number > 0) {
                    positionFrame.printLogAndUI("Preis neuberechnen.");
                }

                int returnedOrderID = orderHelper.EntryDCwithLimitOrderGenericAndExit(optionQuoteShortPut, optionQuoteLongPut, optionQuoteShortCall, optionQuoteLongCall, "SPX", totalNumberOfContractsInOneOrder, logger, impl, myAccountNumber, buyPriceOffset, 0, strategy, readyToTransmit, "5cent", 50.0, 14, 45, 0, 0);

                orderStatus.setOrderOk();

                orderStatus.setFillWarning();
                logger.info("Wait for Fill.");
                OpenOrderDetails openOrderSummary = orderHelper.waitForOrderToBeFilledOrCancel(returnedOrderID, 1, impl, logger, lang_strings);
                logger.info("entry order: ");
                logger.info(openOrderSummary.toString());

                logger.info("Order: " + openOrderSummary.getStatus() + ", " + openOrderSummary.getFilled() + ", " + df.format(openOrderSummary.getAvgFillPrice()) + "$");

                // The filled amount is truncated to an int. Any value at or below zero counts as
                // not filled.
                howManyRealyGot = (int) openOrderSummary.getFilled().longValue();
                realEntryPrice = openOrderSummary.getAvgFillPrice();

                try_number++;
            } while ((howManyRealyGot <= 0) && (try_number < 10));

            if (howManyRealyGot > 0) {
                orderStatus.setFillOk();
                orderStatus.setExitOk();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }

                // Average cost is divided by the contract multiplier and rounded half up to cents.
                // For example, 1234.5 with multiplier "100" gives 12.345, which becomes 12.35.
                // Each leg queries positions again. A multiplier string that is not numeric throws
                // here.
                double realLongPutPrice = Math.round(orderHelper.getAvgPriceOfPosition(optionQuoteLongPut.details.contract().conid(), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteLongPut.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realShortPutPrice = Math.round(orderHelper.getAvgPriceOfPosition(optionQuoteShortPut.details.contract().conid(), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteShortPut.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realLongCallPrice = Math.round(orderHelper.getAvgPriceOfPosition((optionQuoteLongCall.details.contract().conid()), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteLongCall.details.contract().multiplier()) * 100.0d) / 100.0d;
                double realShortCallPrice = Math.round(orderHelper.getAvgPriceOfPosition((optionQuoteShortCall.details.contract().conid()), logger, impl.getPositionsSync(logger)) /
                        Double.valueOf(optionQuoteShortCall.details.contract().multiplier()) * 100.0d) / 100.0d;

                String strat = helpers.buildDCOptionStratURL(realLongPutPrice, optionQuoteLongPut, realShortPutPrice, optionQuoteShortPut, realLongCallPrice, optionQuoteLongCall, realShortCallPrice, optionQuoteShortCall);

                positionFrame.printLogAndUI(lang_strings.get("trade_succ_opend"));
                positionFrame.printLogAndUI(lang_strings.get("quantity") + ": "+ howManyRealyGot);
                positionFrame.printLogAndUI("OptionStrat: "+ strat);

                // A notification is sent only when the key is present and true, since the default
                // is false.
                if (configuration.getBoolean("send_telegram_notification", false)) {
                    TelegramNotifier tData = new TelegramNotifier();
                    StringBuilder sb = new StringBuilder();
                    sb.append(lang_strings.get("entry")+" "+configuration.getString("nickname_human")+" Trade");
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.get("price")+": "+ df.format(realEntryPrice));
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.get("quantity")+": "+ howManyRealyGot);
                    sb.append(System.lineSeparator());
                    sb.append(strat);
                    String messageToTelegram = sb.toString();
                    TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), messageToTelegram, logger);
                }


            } else {
                // Reached after 10 attempts without a fill. No exception is thrown, so the caller
                // sees a normal return.
                orderStatus.setFillNeutral();
                orderStatus.setOrderError();
                orderStatus.setOrderText(lang_strings.get("entry_not_filled"));
                positionFrame.printLogAndUI(lang_strings.get("entry_not_filled"));
            }

            break;  // found solution
        } while (true);
    }

    /**
     * Dispatches on an exact, case-sensitive name match. Any other name does nothing, and at most
     * one branch runs per call.
     */
    public void executeDTTrade(Logger logger, EWrapperImpl impl, Preferences prefs, ConfigPanel configPanel, BaseTradeConfig tradeConfig) {

        if (tradeConfig.getName().equals("Bull1")) {
            executeBull1Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull2")) {
            executeBull2Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull3")) {
            executeBull3Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Bull4")) {
            executeBull4Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
        if (tradeConfig.getName().equals("Algo1")) {
            executeAlgo1Trade(logger, impl, prefs, configPanel, tradeConfig);
        }
    }

}
