package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.ScanFrame;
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

/**
 * Runs complete trade flows against TWS. Every error and status text is looked up through
 * lang_strings.
 */
public class TradeBotModules {



    LanguageStrings lang_strings;



    /**
     * Executes a complete RMEIC (SPX) trade flow dependent from the delta of puts and calls.
     * This method connects to the Interactive Brokers Trader Workstation (TWS),
     * validates contract details, filters SPX puts and calls by delta and price,
     * selects the contracts, places the put and call entry orders, and notifies via Telegram.
     *
     * @param logger the Logger instance for logging messages and debugging
     * @param impl the EWrapperImpl instance for TWS communication
     * @param configuration the PropertiesConfiguration containing all necessary settings
     * @param scanFrame the ScanFrame of the UI
     * @throws RuntimeException if no connection to TWS, if the underlying is not found
     *                          or if no contract exists for the expiration date
     * @throws NoSuchElementException if no eligible contracts match the specified criteria
     *
     * @see ContractHelper
     * @see Helpers
     * @see OrderHelper
     */
    public void executeRMEIC_SPX_delta_based(Logger logger, EWrapperImpl impl, final PropertiesConfiguration configuration, final ScanFrame scanFrame) {
        final ContractHelper contractHelper = new ContractHelper();
        final String tradingClassCode = "SPXW";
        final String mainExchange = "CBOE";
        final Contract ul = contractHelper.get_SPX_index();
        final int dte = 0;

        // The status panel is reset, and then each stage is shown as a warning while it runs and
        // as ok once it succeeds. On an exception the stage is left in warning, or in error for
        // the expiry search.
        final OrderStatusPanel order = scanFrame.getOrder();
        order.resetAll();
        order.setEntryOk();

        final String account_id_pattern = configuration.getString("account_id");
        final boolean debug = configuration.getBoolean("debug", false);
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");
        // Locale.US fixes the decimal point, whatever the default locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        final Helpers helpers = new Helpers();
        final OrderHelper orderHelper = new OrderHelper();


        // Connection
        if (!impl.isConnected()) {
            // The reconnect may hand back a different instance, and every later call uses the
            // returned one.
            impl = reconnectTWSifNotConnected(logger, impl, configuration);
        }
        // This is checked again because the reconnect attempt itself can fail.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        // This needs a live connection, so it comes only after both connection checks.
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);


        order.setConnectionOk();
        order.setPriceWarning();

        // try to get ContractDetails
        logger.info("Validate: " + ul.symbol());
        ContractDetails ul_details;
        List<ContractDetails> ulDetailsList = impl.fetchContractDetailsSynchronously(ul);
        ul_details = ulDetailsList.getFirst();
        if (ul_details == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        } else {
            logger.info("Validated: " + ul_details.longName());
        }



        // Get Underlying Price before placing orders.
        order.setPriceText("");
        final double ul_price = getAndPrintUnderlyingPrice(logger,impl,ul, ul_details);
        // Both strike bounds come from the same single price snapshot taken before any order.
        final double otherPrice = ul_price;
        order.setPriceText(ul.symbol() + ": " + ul_price);
        order.setPriceOk();

        // The indicator stage is not evaluated, and its panel is marked ok with the text
        // "ignored".
        logger.info("indicator ignored");
        final String indicatorText = "ignored";
        order.setIndicatorText(indicatorText);

        // Set color of the Indicator Panel
        order.setIndicatorOk();

        order.setSearchWarning();

        // om SPX nach einem bestimmten Kontrakt zu suchen den Exchange 'CBOE' verwenden
        final ArrayList<OptionChainDetails> optionChainDetailsList = impl.reqOptChainGeneric(ul_details);

        // find all possible expirations/strikes for the tradingClassCode
        final Predicate<OptionChainDetails> isTradingClass = opt -> Objects.equals(opt.tradingClass, tradingClassCode);
        final Predicate<OptionChainDetails> isExchange = opt -> Objects.equals(opt.exchange, mainExchange);
        final List<OptionChainDetails> optionChainDetailsMatches = optionChainDetailsList
                .stream()
                .filter(isTradingClass)
                .filter(isExchange)
                .toList();
        // Only the SPXW chain listed on CBOE is used. getFirst throws NoSuchElementException if no
        // chain matches.
        final OptionChainDetails optionChainDetails = optionChainDetailsMatches.getFirst();

        // get expiration date
        final String searchDate = helpers.getDTEString(dte);

        // filter for expiration date
        logger.fine("filter for expiry date: " + searchDate);
        // The search date must appear verbatim among the chain's expirations. If it does not, the
        // search stage is marked as an error and the run aborts.
        if (optionChainDetails.expirations.contains(searchDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            order.setSearchError();
            order.setSearchText(lang_strings.lookup("no_con_found") + " " + searchDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + searchDate);
        }


        // put strikes below and call strikes above the underlying price, each within 500 points
        final Set<Double> strike_set = optionChainDetails.strikes;
        // Puts need ul_price - 500 < strike < ul_price, with both bounds strict. At a price of
        // 5000 that keeps strikes 4501 to 4999. A strike exactly at the price goes to neither
        // list.
        final Predicate<Double> putLessUlPlusMin = (Double strike) -> {
            if (strike < ul_price + 0) {
                return true;
            }
            return false;
        };
        final Predicate<Double> putGreaterUlMinMax = (Double strike) -> {
            if (strike > otherPrice - 500) {
                return true;
            }
            return false;
        };
        List<Double> putStrikes = strike_set
                .stream()
                .filter(putLessUlPlusMin.and(putGreaterUlMinMax))
                .sorted()
                .collect(Collectors.toList());
        // Calls need ul_price < strike < ul_price + 500, so at 5000 the strikes are 5001 to 5499.
        final Predicate<Double> callLessUlPlusMax = (Double strike) -> {
            if (strike < ul_price + 500) {
                return true;
            }
            return false;
        };
        final Predicate<Double> callGreaterUlMinMin = (Double strike) -> {
            if (strike > otherPrice - 0) {
                return true;
            }
            return false;
        };
        List<Double> callStrikes = strike_set
                .stream()
                .filter(callLessUlPlusMax.and(callGreaterUlMinMin))
                .sorted()
                .collect(Collectors.toList());


        logger.fine("put strikes: " + putStrikes.toString());
        // filter for open trades
        logger.info("removing open positions and orders from the strikes.");
        // Both strike lists are passed in to have open positions and orders dropped from them.
        // They are built with Collectors.toList because Stream.toList would return an unmodifiable
        // list.
        helpers.removeOpenPositionAndOrderStrike(logger, impl, putStrikes, searchDate,ul.symbol(),"P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + putStrikes.toString());

        logger.fine("call strikes: " + callStrikes.toString());
        // filter for open trades
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, impl, callStrikes, searchDate,ul.symbol(),"C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call" + " after filter" + callStrikes.toString());


        order.setSearchText(lang_strings.lookup("open_trades_removed"));

        OptionQuote shortPut = null;
        OptionQuote longPut = null;
        OptionQuote shortCall = null;
        OptionQuote longCall = null;

        // search for options a maximum of 3 times
        logger.info("Search for Contracts matching the specified criteria.");
        // Only NoSuchElementException from one selection pass leads to a retry, after a 5 second
        // pause. The quotes are fetched anew on each pass. Any other exception ends the run at
        // once.
        int tries = 0;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (tries + 1));

                List<OptionQuote> putOptionQuotes = new ArrayList<>();
                List<OptionQuote> callsOptionQuotes = new ArrayList<>();

                putOptionQuotes = helpers.validateStrikesAndGetGreeksOnlyAsk(putStrikes,
                        "P", searchDate, "SPX", logger, impl, debug);
                callsOptionQuotes = helpers.validateStrikesAndGetGreeksOnlyAsk(callStrikes,
                        "C", searchDate, "SPX", logger, impl, debug);

                // filter the putOptionQuotes by delta between -0.28 and -0.22 and take the one closest to -0.25.
                shortPut = putOptionQuotes.stream()
                    .filter(quote -> quote.getDelta() >= (-0.25-0.03))
                        .filter(quote -> quote.getDelta() <= (-0.25+0.03))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getDelta() - (-0.25))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                logger.info("SP: " + shortPut.getShortDescription());


                // filter the putOptionQuotes by price between 0.05 and 0.1, select the Put with the closest distance to underlying price
                // For protection there should be an error if there is no suitable contract.
                OptionQuote longPutPrice = putOptionQuotes.stream()
                        .filter(quote -> quote.askPrice <= 0.1)
                        .filter(quote-> quote.askPrice >= 0.05)
                        // Select the one with the lowest distance
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - ul_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
                logger.info("LP Cheap: " + longPutPrice.getShortDescription());

                // Search for the put closest to 100 points below the short put strike, at most 10 points above that.
                // The long put is the higher strike of this and the cheap put.
                var longPutDelta = shortPut.details.contract().strike()-100;
                // The window is [shortStrike - 100, shortStrike - 90]. For example, a short put at
                // 4900 looks at 4800 to 4810 and prefers 4800. With no listed strike in that
                // window the run fails and is retried.
                OptionQuote longPutDelta_OptionQuote = putOptionQuotes.stream()
                        .filter(quote -> quote.details.contract().strike() >= longPutDelta)
                        .filter(quote -> quote.details.contract().strike() <= (longPutDelta+10))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longPutDelta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));

                logger.info("LP Dist : "  + longPutDelta_OptionQuote.getShortDescription());
                longPut = longPutDelta_OptionQuote;
                // When both candidates share a strike, the distance-based quote is kept. A cheap
                // put can only replace it with a strictly higher strike, which narrows the put
                // spread.
                if (longPutPrice.details.contract().strike()>longPutDelta_OptionQuote.details.contract().strike()) {
                    longPut = longPutPrice;
                }
                logger.info("LP      : " + longPut.getShortDescription());

                // filter the call based on delta - Search for a 0.2 Delta Call (0.17 - 0.23 range) in the call filtered list.
                shortCall = callsOptionQuotes.stream()
                        .filter(quote -> quote.getDelta() >= (0.2 - 0.03))
                        .filter(quote -> quote.getDelta() <= (0.2 + 0.03))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.getDelta() - 0.2)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + shortCall.getShortDescription());

                // filter the callsOptionQuotes by price between 0.05 and 0.1, select the Call with the closest distance to underlying price
                // For protection there should be an error if there is no suitable contract.
                OptionQuote longCallPrice = callsOptionQuotes.stream()
                        .filter(quote -> quote.askPrice <= 0.1)
                        .filter(quote-> quote.askPrice >= 0.05)
                        // Select the one with the lowest distance
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - ul_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
                logger.info("LC Cheap: " + longCallPrice.getShortDescription());

                // Search for the call closest to 100 points above the short call strike, at most 10 points below that.
                // The long call is the lower strike of this and the cheap call.
                var longCallDelta = shortCall.details.contract().strike() + 100;
                // The window is [shortStrike + 90, shortStrike + 100]. For example, a short call
                // at 5100 looks at 5190 to 5200 and prefers 5200.
                OptionQuote longCallDelta_OptionQuote = callsOptionQuotes.stream()
                        .filter(quote -> quote.details.contract().strike() >= (longCallDelta -10))
                        .filter(quote -> quote.details.contract().strike() <= (longCallDelta))
                        .min(Comparator.comparingDouble(quote -> Math.abs(quote.details.contract().strike() - longCallDelta)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
                logger.info("LC Dist : " + longCallDelta_OptionQuote.getShortDescription());
                longCall = longCallDelta_OptionQuote;
                // When both candidates share a strike, the distance-based quote is kept. A cheap
                // call can only replace it with a strictly lower strike, which narrows the call
                // spread.
                if (longCallPrice.details.contract().strike() < longCallDelta_OptionQuote.details.contract().strike()) {
                    longCall = longCallPrice;
                }
                logger.info("LC      : " + longCall.getShortDescription());



            } catch (NoSuchElementException nse) {
                tries++;
                // On the third failed pass the last exception is rethrown unchanged, so its
                // message names the leg that had no match.
                if (tries == 3)  {
                    throw nse;

                } else {
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                }

                logger.info(nse.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the whole run instead of retrying.
                    throw new RuntimeException(e);
                }

            }

            // This is reached only after a pass in which all four legs were found.
            break;
        }
        logger.info("Contracts Selected.");

        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Each selected contract is replaced by the first contract the details request returns,
        // and the orders use that contract. An empty result makes getFirst throw
        // NoSuchElementException.
        Contract tmpc = shortPut.details.contract();
        List<ContractDetails> tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        shortPut.details.contract(tmpc);

        tmpc = shortCall.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        shortCall.details.contract(tmpc);

        tmpc = longPut.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        longPut.details.contract(tmpc);

        tmpc = longCall.details.contract();
        tmpcd = impl.fetchContractDetailsSynchronously(tmpc);
        tmpc = tmpcd.getFirst().contract();
        longCall.details.contract(tmpc);

        logger.info("Details received.");

        // Only the short legs get a fresh quote here. The long legs keep the quotes from the
        // selection pass.
        final OptionQuote shortPut1 = orderHelper.getOptionDetails(shortPut.details, impl);
        final OptionQuote shortCall1 = orderHelper.getOptionDetails(shortCall.details, impl);


        // placing orders
        int entryLongPutID;
        int entryLongCallID;
        logger.info("SP: " + shortPut1.getShortDescription());
        logger.info("LP: " + longPut.getShortDescription());
        logger.info("SC: " + shortCall1.getShortDescription());
        logger.info("LC: " + longCall.getShortDescription());

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        // The put and call entries are placed back to back, long leg first in the arguments. The
        // call entry does not wait for the put to fill.
        entryLongPutID = orderHelper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, impl, account_id_pattern, configuration.getString("nickname_human"), contracts_multiplier, 4.00, 4, longPut, shortPut1);
        entryLongCallID = orderHelper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, impl, account_id_pattern, configuration.getString("nickname_human"), contracts_multiplier, 3.00, 4, longCall, shortCall1);

        order.setOrderOk();
        order.setFillWarning();

        // here we wait until the orders are filled or cancelled
        logger.info("Wait for Fill.");
        // The waits run one after the other, put first, so the call wait starts only once the put
        // order has been filled or cancelled.
        OpenOrderDetails openOrderDetailsPut = orderHelper.waitForOrderToBeFilledOrCancel(entryLongPutID,5,impl,logger,lang_strings);
        OpenOrderDetails openOrderDetailsCall = orderHelper.waitForOrderToBeFilledOrCancel(entryLongCallID,5,impl,logger,lang_strings);


        scanFrame.verifyLogger();
        scanFrame.verifyLogger();
        scanFrame.verifyLogger();
        scanFrame.verifyLogger();

        order.setFillOk();
        order.setExitOk();
        final boolean sendTelegramNotification = configuration.getBoolean("send_telegram_notification", false);

        // A notification is sent only when the setting is true, and it is off by default. The call
        // result is listed before the put result.
        if (sendTelegramNotification) {
            TelegramNotifier telegramNotifier = new TelegramNotifier();
            StringBuilder message = new StringBuilder();
            message.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
            message.append(System.lineSeparator());
            message.append("Calls: " + openOrderDetailsCall.getStatus() + ", " + openOrderDetailsCall.getFilled() + ", " + openOrderDetailsCall.getAvgFillPrice() + "$");
            message.append(System.lineSeparator());
            message.append("Puts: " + openOrderDetailsPut.getStatus() + ", " + openOrderDetailsPut.getFilled() + ", " + openOrderDetailsPut.getAvgFillPrice() + "$");
            TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), message.toString(), logger);

        }
    }

}
