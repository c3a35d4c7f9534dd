package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
    public void executeDS2Trade(Logger logger, EWrapperImpl client, PropertiesConfiguration config) {
        String EXCAHNGE = "CBOE";
        String UNDERLYING_SYMBOL = "SPX";
        String TRADINGCLASS_SYMBOL = "SPXW";
        String TRADE_POSTFIX = "DS2";
        /** The Underlying Properties **/
        Contract underlying = new ContractHelper().get_SPX_index();

        /** Loading Config Settings **/
        String ACCOUNT_ID = config.getString("account_id");
        boolean DEBUG = config.getBoolean("debug", false);
        int multiplier = config.getInt("contracts_multiplier");

        /** Initializing Helpers **/
        TradeBotModules botModules = new TradeBotModules();
        Helpers helpers = new Helpers();
        OrderHelper helper = new OrderHelper();

        /* Reconnect **/
        if (!client.isConnected()) {
            // The reconnect may return a different client object. Every later call uses the
            // reassigned one, and the connection is checked again right after.
            client = botModules.reconnectTWSifNotConnected(logger, client, config);
        }
        if (!client.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        /**  Checking Underlying is Valid **/
        logger.info("Validate: " + underlying.symbol());
        ContractDetails index = client.fetchContractDetailsSynchronously(underlying).getFirst();
        if (index == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + index.longName());
        }

        // This runs after the underlying is validated, so connection and lookup errors surface
        // before the market-hours check.
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        /** Current SPX Price **/
        double spxPrice = botModules.getAndPrintUnderlyingPrice(logger, client, underlying, index);

        // Type 1 requests live market data. The short pause gives the setting time to apply before
        // the chain and quotes are requested.
        client.setMarketdatatype(1);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        /** Option Chain **/
        ArrayList<OptChain> chainList = client.reqOptChainGeneric(index);

        Predicate<OptChain> predicateTradingclass = chain -> Objects.equals(chain.tradingClass, TRADINGCLASS_SYMBOL);
        Predicate<OptChain> predicateExchange = chain -> Objects.equals(chain.exchange, EXCAHNGE);
        // getFirst throws NoSuchElementException when no chain matches both the trading class and
        // the exchange.
        OptChain optChain = chainList.stream().filter(predicateTradingclass).filter(predicateExchange).toList().getFirst();

        /** Days to expiry **/
        int DTE = 0;

        /** Filtering OptionDetails by Expiry **/
        String reqDate = helpers.getDTEString(DTE);
        logger.fine("filter for expiry date: " + reqDate);
        // With DTE 0 this needs a same-day expiry. Without one, the method throws at the else
        // branch.
        if (optChain.expirations.contains(reqDate)) {
            logger.info("Contracts for the expiry date found. " + reqDate);

            Set<Double> strikes = optChain.strikes;
            // Strikes equal to the price belong to neither side. With the price at 5000, puts keep
            // 4200 < k < 5000 and calls keep 5000 < k < 5800, both sorted ascending.
            var filteredPutStrikes = strikes.stream()
                    .filter(strike -> strike < spxPrice)
                    .filter(strike -> strike > spxPrice - 800)
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("Put Strikes:" + filteredPutStrikes.toString());
            var filteredCallStrikes = strikes.stream()
                    .filter(strike -> strike > spxPrice)
                    .filter(strike -> strike < spxPrice + 800)
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("Call Strikes:" + filteredCallStrikes.toString());

            logger.info("removing open positions and orders from the strikes.");
            // Strikes with an open position or order for this expiry and right are dropped before
            // the search, so selection only sees strikes that are still free.
            helpers.removeOpenPositionAndOrderStrike(logger, client, filteredPutStrikes, reqDate, UNDERLYING_SYMBOL, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, client, filteredCallStrikes, reqDate, UNDERLYING_SYMBOL, "C");
            logger.info("removing open positions and orders from the strikes done");

            logger.info("Search for Contracts matching the specified criteria.");
            int retries = 0;
            OptionDetails long_put, short_put, short_call, long_call;
            // Each run fetches quotes and greeks again, so a later run can find legs that an
            // earlier run could not. A NoSuchElementException from any of the four searches
            // restarts all of them.
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (retries + 1));
                    /** Filtering OptionDetails by Greeks **/
                    var filteredPutOptionDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(filteredPutStrikes, "P", reqDate, logger, client, DEBUG).reversed();
                    // Long legs need an ask within 0.05 to 0.10. Short legs need a mid of
                    // (bid+ask)/2 within 2.00 to 4.00, closest to 4.00. For example, bid 3.80 and
                    // ask 4.00 give a mid of 3.90.
                    var filteredCallOptionDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(filteredCallStrikes, "C", reqDate, logger, client, DEBUG);

                    /** Search for put with an ask closest to 0.05: **/
                    long_put = filteredPutOptionDetails.stream().filter(option -> option.getAskprice() <= 0.10).filter(option -> option.getAskprice() >= 0.05).min(Comparator.comparingDouble(option -> Math.abs(option.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));
                    logger.info("LP: " + long_put.toStringSimple());

                    /** Search for put with a mid price closest to 4.00: **/
                    short_put = filteredPutOptionDetails.reversed().stream()
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) <= 4.00)
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) >= 2.00)
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2) - 4.00)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));
                    logger.info("SP: " + short_put.toStringSimple());

                    /** Search for call with an ask closest to 0.05: **/
                    long_call = filteredCallOptionDetails.stream().filter(option -> option.getAskprice() <= 0.10).filter(option -> option.getAskprice() >= 0.05).min(Comparator.comparingDouble(option -> Math.abs(option.getAskprice() - 0.05)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));
                    logger.info("LC: " + long_call.toStringSimple());

                    /** Search for Call with a mid price closest to 4.00: **/
                    short_call = filteredCallOptionDetails.reversed().stream()
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) <= 4.00)
                            .filter(option -> ((option.getBidprice() + option.getAskprice()) / 2) >= 2.00)
                            .min(Comparator.comparingDouble(option -> Math.abs(((option.getBidprice() + option.getAskprice()) / 2) - 4.00)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));
                    logger.info("SC: " + short_call.toStringSimple());
                    break;
                } catch (NoSuchElementException e) {
                    // There are at most three runs with a 30 second wait between them, which is
                    // two waits in total. The third failure rethrows the original
                    // NoSuchElementException.
                    retries++;
                    if (retries == 3) {
                        throw e;
                    }
                    logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // Each selected leg's contract is replaced by the first contract the detail request
            // returns before any order uses it. getFirst throws if that request returns nothing.
            long_put.getDetails().contract(client.fetchContractDetailsSynchronously(long_put.getDetails().contract()).getFirst().contract());
            short_put.getDetails().contract(client.fetchContractDetailsSynchronously(short_put.getDetails().contract()).getFirst().contract());
            long_call.getDetails().contract(client.fetchContractDetailsSynchronously(long_call.getDetails().contract()).getFirst().contract());
            short_call.getDetails().contract(client.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract());
            logger.info("Details received.");

            // Only the short legs go through getOptionDetails before entry. The long legs are used
            // exactly as the search returned them.
            OptionDetails shortPutFilled = helper.getOptionDetails(short_put.getDetails(), client);
            OptionDetails shortCallFilled = helper.getOptionDetails(short_call.getDetails(), client);

            logger.info("Short Put:");
            logger.info(shortPutFilled.toStringSimple());
            logger.info("Long Put:");
            logger.info(long_put.toStringSimple());
            logger.info("Short Call:");
            logger.info(shortCallFilled.toStringSimple());
            logger.info("Long Call:");
            logger.info(long_call.toStringSimple());

            logger.info("Entry Put Side:");
            // Both sides are entered before either is waited on, so the call side is placed even
            // if the put side has not filled yet.
            var PutEntryOrderID = helper.entry_order_complete_leg_by_leg(logger, client,
                    ACCOUNT_ID, TRADE_POSTFIX, multiplier, 105.0,
                    false, 4, long_put, shortPutFilled);

            logger.info("Entry Call Side:");
            var CallEntryOrderID = helper.entry_order_complete_leg_by_leg(logger, client,
                    ACCOUNT_ID, TRADE_POSTFIX, multiplier, 105.0,
                    false, 4, long_call, shortCallFilled);

            // Wait for both order to be filled.
            logger.info("Wait for Fill.");
            helper.waitForOrderToBeFilledOrCancel(PutEntryOrderID, 5, client, logger, lang_strings );
            helper.waitForOrderToBeFilledOrCancel(CallEntryOrderID, 5, client, logger, lang_strings);

            // Notification is off unless the setting is present and true.
            if(config.getBoolean("send_telegram_notification", false)){
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder message = new StringBuilder();
                message.append("Entry " + config.getString("nickname") + " Trade");
                message.append(System.lineSeparator());
                message.append("Entry and Exit orders created");
                message.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"),message.toString(),logger);
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + reqDate);
        }
    }

}
