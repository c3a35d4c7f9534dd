package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {
    LanguageStrings lang_strings;

    // Runs the DS2 trade: checks the connection and underlying, picks the option legs,
    // places entry orders, waits for fills and optionally sends a notification.
    public void executeDS2Trade(Logger logger, EWrapperImpl impl, PropertiesConfiguration config) {
        final String exchange = "CBOE";
        final String symbol = "SPX";
        final String tradingClass = "SPXW";

        final String strategy = "DS2";
        final Contract underlyingContract = new ContractHelper().get_SPX_index();

        String accountId = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsQuantity = config.getInt("contracts_multiplier");

        TradeBotModules modules = new TradeBotModules();
        Helpers htool = new Helpers();
        OrderHelper otool = new OrderHelper();

        ContractDetails underlyingDetails;
        // The reconnect may return a different client. From here on only the returned impl is
        // used.
        if (!impl.isConnected()) {
            impl = modules.reconnectTWSifNotConnected(logger, impl, config);
        }

        // if still not connected, stop the execution
        if (!impl.isConnected()) {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        logger.info("Validate: " + underlyingContract.symbol());
        if ((underlyingDetails = impl.fetchContractDetailsSynchronously(underlyingContract).getFirst()) == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + underlyingDetails.longName());
        }

        // The trade is refused from 16:00 Eastern onwards. This check runs only after the
        // underlying has been validated.
        if (htool.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException("Underlying is not trading/ Exchange Closed.");
        }

        // get underlying price
        double underlyingPrice = modules.getAndPrintUnderlyingPrice(logger, impl, underlyingContract, underlyingDetails);

        // market data type 1
        impl.setMarketdatatype(1);

        // short wait after switching the market data type
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // fetch option chain for underlying contract
        ArrayList<OptionChainDetails> opt_chain = impl.reqOptChainGeneric(underlyingDetails);

        List<OptionChainDetails> opt_chain_valid_tradingclass_exchange;
        Predicate<OptionChainDetails> isValidTradingClass = optionChainDetails ->
                Objects.equals(optionChainDetails.tradingClass, tradingClass);
        Predicate<OptionChainDetails> isValidExchange = optionChainDetails ->
                Objects.equals(optionChainDetails.exchange, exchange);
        opt_chain_valid_tradingclass_exchange = opt_chain.stream()
                .filter(isValidTradingClass.and(isValidExchange))
                .toList();

        // List.getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This
        // happens outside the retry loop, so it ends the run at once.
        OptionChainDetails oc_details = opt_chain_valid_tradingclass_exchange.getFirst();
        String expiry_date = htool.getDTEString(0);

        logger.fine("filter for expiry date: " + expiry_date);
        // Without today's expiry in the chain, nothing is searched or ordered, and the else branch
        // throws.
        if (oc_details.expirations.contains(expiry_date)) {
            // SPXW (SPX Weekly Options) for today
            logger.info("Contracts for the expiry date found. " + expiry_date);
            // get Strikes
            List<Double> strikes = new ArrayList<>(oc_details.strikes);

            // Puts must lie strictly between price minus 800 and price. At a price of 5000 this
            // keeps strikes from 4200 to 5000, exclusive at both ends. A strike exactly at the
            // price goes to neither side.
            Predicate<Double> isPutStrikeBelowUnderlyingPrice = x -> x < underlyingPrice;
            Predicate<Double> isPutStrikeWithin800PointsOfUnderlyingPrice = x -> x > underlyingPrice - 800;
            List<Double> putStrikes = strikes.stream()
                    .filter(isPutStrikeBelowUnderlyingPrice
                            .and(isPutStrikeWithin800PointsOfUnderlyingPrice))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Put Strikes:" + putStrikes.toString());

            // calls are above the underlying price
            Predicate<Double> isCallStrikeAboveUnderlyingPrice = x -> x > underlyingPrice;
            Predicate<Double> isCallStrikeWithin800PointsOfUnderlyingPrice = x -> x < underlyingPrice + 800;
            List<Double> callStrikes = strikes.stream()
                    .filter(isCallStrikeAboveUnderlyingPrice
                            .and(isCallStrikeWithin800PointsOfUnderlyingPrice))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("Call Strikes:" + callStrikes.toString());

            /* ==================================================================================
               ========  REMOVE STRIKES THAT I ALREADY HAVE A POSITION ON THE PORTFOLIO  ========
               ================================================================================== */
            logger.info("removing open positions and orders from the strikes.");
            // The return values are ignored, so the strike lists passed in are the only way the
            // exclusion can reach the quote requests below.
            htool.removeOpenPositionAndOrderStrike(logger, impl, putStrikes, expiry_date, symbol, "P");
            htool.removeOpenPositionAndOrderStrike(logger, impl, callStrikes, expiry_date, symbol, "C");
            logger.info("removing open positions and orders from the strikes done");

            /*
             * REQUEST option chain prices and greeks
             */
            logger.info("Search for Contracts matching the specified criteria.");

            // The loop ends only at the break after both entries, or through an exception.
            int run_counter = 0;
            while (true) {
                OptionQuote longPut;
                OptionQuote shortPut;
                OptionQuote longCall;
                OptionQuote shortCall;
                try {
                    logger.info("");
                    logger.info("Run Nr.: "+ (run_counter + 1));

                    // reversed() flips the returned order. Stream.min keeps the first element
                    // among equal distances, so this order decides ties for the long put, and the
                    // reversed order decides ties for the short put.
                    List<OptionQuote> put_side = htool.validateStrikesAndGetGreeksOnlyAsk(
                            putStrikes, "P", expiry_date, "SPX", logger, impl, debug
                    ).reversed();

                    List<OptionQuote> call_side = htool.validateStrikesAndGetGreeksOnlyAsk(
                            callStrikes, "C", expiry_date, "SPX", logger, impl, debug
                    );

                    // The long-leg target equals the lower bound of the 0.05 to 0.10 ask band, so
                    // the lowest ask inside the band always wins. For example, asks of 0.05 and
                    // 0.10 give distances of 0 and 0.05.
                    final double out_price = 0.05; // Far OTM option - supposed to be the long leg
                    // The short-leg target equals the upper bound of the 2 to 4 mid band, so the
                    // highest mid inside the band wins. For example, a bid of 3.8 and an ask of
                    // 4.2 give a mid of 4.0 and a distance of 0.
                    final double delta_price = 4;   // Otm short leg

                    /* ==========================================================================
                     ==  PUT SIDE SEARCH
                    ========================================================================== */
                    // Selected put long leg
                    longPut = put_side.stream()
                            .filter(optionQuote -> optionQuote.askPrice <= 0.1)
                            .filter(optionQuote -> optionQuote.askPrice >= 0.05)
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.askPrice - out_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Put"));

                    logger.info("LP: " + longPut.getShortDescription());

                    // Selected put short leg
                    shortPut = put_side.reversed().stream()
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 <= 4) // mid price
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 >= 2) // mid price
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs((optionQuote.bidPrice + optionQuote.askPrice) / 2.0 - delta_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Short Put"));

                    logger.info("SP: " + shortPut.getShortDescription());

                    /* ==========================================================================
                     ==  CALL SIDE SEARCH
                    ========================================================================== */
                    // LONG CALL
                    longCall = call_side.stream()
                            .filter(optionQuote -> optionQuote.askPrice <= 0.10)
                            .filter(optionQuote -> optionQuote.askPrice >= 0.05)
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.askPrice - out_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract found with the given criteria. Long Call"));

                    logger.info("LC: " + longCall.getShortDescription());

                    // Selected call short leg
                    shortCall = call_side.reversed().stream()
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 <= 4) // mid price
                            .filter(optionQuote -> (optionQuote.bidPrice + optionQuote.askPrice) / 2.0 >= 2) // mid price
                            .min(Comparator.comparingDouble(optionQuote -> Math.abs((optionQuote.bidPrice + optionQuote.askPrice) / 2.0 - delta_price)))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Call"));

                    logger.info("SC: " + shortCall.getShortDescription());
                } catch (NoSuchElementException noSuchElementException) {
                    // Each failed search counts one run. The third failure rethrows, so there are
                    // at most three attempts and 60 seconds of waiting between them. Every retry
                    // requests fresh quotes.
                    if (++run_counter == 3) {
                        throw noSuchElementException;
                    } else {
                        logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    continue;
                }

                logger.info("Contracts Selected.");
                // receive full contract details for the selected contracts
                longPut.details.contract(
                        impl.fetchContractDetailsSynchronously(longPut.details.contract()).getFirst().contract()
                );
                shortPut.details.contract(
                        impl.fetchContractDetailsSynchronously(shortPut.details.contract()).getFirst().contract()
                );
                longCall.details.contract(
                        impl.fetchContractDetailsSynchronously(longCall.details.contract()).getFirst().contract()
                );
                shortCall.details.contract(
                        impl.fetchContractDetailsSynchronously(shortCall.details.contract()).getFirst().contract()
                );
                logger.info("Details received.");

                // fetch the option details for the short legs
                OptionQuote short_put_opt = otool.getOptionDetails(shortPut.details, impl);
                OptionQuote short_call_opt = otool.getOptionDetails(shortCall.details, impl);

                logger.info("Short Put:");
                logger.info(short_put_opt.getShortDescription());
                logger.info("Long Put:");
                logger.info(longPut.getShortDescription());

                logger.info("Short Call:");
                logger.info(short_call_opt.getShortDescription());
                logger.info("Long Call:");
                logger.info(longCall.getShortDescription());

                logger.info("Entry Put Side:");
                // The put side is entered before the call side. Each call returns the order id
                // that the fill wait below needs.
                int put_order_id = otool.entry_order_complete_leg_by_leg(logger, impl,
                        accountId, strategy, contractsQuantity, 105.0, false,
                        false, 4, longPut, short_put_opt);
                logger.info("Entry Call Side:");
                int call_order_id = otool.entry_order_complete_leg_by_leg(logger, impl,
                        accountId, strategy, contractsQuantity, 105.0, false,
                        false, 4, longCall, short_call_opt);

                logger.info("Wait for Fill.");
                // The waits run one after the other, so the call order is only checked after the
                // put wait has returned.
                otool.waitForOrderToBeFilledOrCancel(put_order_id, 5,
                        impl, logger, lang_strings);
                otool.waitForOrderToBeFilledOrCancel(call_order_id, 5,
                        impl, logger, lang_strings);

                // The notification is sent only after both entries have been placed and both fill
                // waits have returned.
                if (config.getBoolean("send_telegram_notification", false)) {
                    // send entry notification
                    new TelegramNotifier();
                    StringBuilder notification_msg = new StringBuilder();
                    notification_msg.append("Entry " + config.getString("nickname") + " Trade");
                    notification_msg.append(System.lineSeparator());
                    notification_msg.append("Entry and Exit orders created");
                    notification_msg.append(System.lineSeparator());
                    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), notification_msg.toString(), logger);
                }

                // This is the only normal exit from the retry loop.
                break;
            }            // tries to create a trade

            // wait 5 seconds so all orders are created
            try {
                // This pause runs once, after the loop and before the method returns.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + expiry_date);
        }
    }
}
