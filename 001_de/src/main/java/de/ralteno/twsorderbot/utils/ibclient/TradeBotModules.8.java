package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OrderLogFrame;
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
 * Builds and places trade entries against TWS and reports progress to the order UI.
 */
public class TradeBotModules {
    LanguageStrings lang_strings;

    /**
     * Opens the DC24 structure on SPX. The short put and short call are in the near expiry, and
     * the long put and long call share their strikes in the far expiry. The method throws on
     * connection loss, a missing chain or expiry, or no matching strikes after three passes.
     */
    public void executeDC24Trade(Logger logger, EWrapperImpl ibwrapper, PropertiesConfiguration config, OrderLogFrame olf, DefaultSession session) {
        OrderStatusPanel order = olf.getOrder();

        ContractHelper ch = new ContractHelper();
        int contracts = config.getInt("contracts_number");
        double debit_offset = config.getDouble("buy_price_offset");
        boolean auto_transmit = config.getBoolean("auto_transmit_orders");
        String account_id_config = config.getString("account_id");
        String account_id = session.getAccountName();
        Contract underlying = ch.get_SPX_index();
        String trady = "SPXW";
        String exchange = "CBOE";
        boolean logrequests = config.getBoolean("debug", false);

        order.resetAll();
        order.setEntryOk();

        // Locale.US forces '.' as the decimal separator, whatever the JVM default locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderhelper = new OrderHelper();
        TradeBotModules TBM = new TradeBotModules();

        //Check connection to TWS
        if (!ibwrapper.isConnected()) {
            // One reconnect attempt. If the wrapper is still not connected afterwards, the UI
            // shows a connection error and the method throws.
            ibwrapper = TBM.reconnectTWSifNotConnected(logger,ibwrapper,config);
        }
        if (!ibwrapper.isConnected()) {
            order.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, ibwrapper, config);

        //Get Net Liq und Maint margin
        ArrayList AS = helpers.getAccSummeryWithRetry(ibwrapper, logger);
        double NLV = helpers.getNLVFromAS(logger, config, AS, ibwrapper);
        double Maint_Margin = helpers.getMaintMarginFromAS(logger, config, AS, ibwrapper);
        logger.info("NLV: " + NLV);
        logger.info("MaintMargin: " + Maint_Margin);
        order.setConnectionOk();
        order.setPriceWarning();

        //Get the Contract and validate it
        logger.info("Validate: " + underlying.symbol());
        ContractDetails ulcd = helpers.validateContractWithRetry(ibwrapper, logger, underlying);
        logger.info("Validated: " + ulcd.longName());

        //Get Underlying Price
        double ulPrice = getAndPrintUnderlyingPrice(logger, ibwrapper, underlying, ulcd);
        order.setPriceText(underlying.symbol() + ": " + priceFormat.format(ulPrice));
        order.setPriceOk();

        order.setIndicatorOk();
        order.setSearchWarning();

        //Frage verfügbare Optionsstrikes ab.
        ArrayList<OptionChainDetails> oclist = ibwrapper.reqOptChainGeneric(ulcd);

        //get the ChainDetails for our trady class and exchange
        Predicate<OptionChainDetails> isSPXWinclass = oc -> Objects.equals(oc.tradingClass, trady);
        Predicate<OptionChainDetails> isCBOE = oc -> Objects.equals(oc.exchange, exchange);
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This is
        // outside the retry loop, so it aborts the trade immediately.
        OptionChainDetails ocd = oclist.stream().filter(isSPXWinclass).filter(isCBOE).toList().getFirst();

        //Filtere nach Expiration und Strike
        String expiry_near = helpers.getDTEString(2);
        logger.fine("filter for expiry date: " + expiry_near);
        // The near expiry is two DTE ahead and the far expiry is four. Both must be listed in the
        // chain, or the trade is aborted before any quotes are requested.
        if (!ocd.expirations.contains(expiry_near)) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_near);
        }
        logger.info(lang_strings.lookup("con_found") + " " + expiry_near);

        String expiry_far = helpers.getDTEString(4);
        logger.fine("filter for expiry date: " + expiry_far);
        if (!ocd.expirations.contains(expiry_far)) {
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_far);
        }
        logger.info(lang_strings.lookup("con_found") + " " + expiry_far);

        Set<Double> avail_strikes = ocd.strikes;
        //filter for Strikes in our range
        Predicate<Double> isBelowULPrice = s -> s < ulPrice;
        Predicate<Double> isInPutRange_min = s -> s > ulPrice - 200;
        List<Double> avail_put_strikes = avail_strikes.stream().filter(isBelowULPrice.and(isInPutRange_min)).sorted().collect(Collectors.toList());

        Predicate<Double> isAboveULPrice = s -> s > ulPrice;
        Predicate<Double> isInCallRange_max = s -> s < ulPrice + 200;
        List<Double> avail_call_strikes = avail_strikes.stream().filter(isAboveULPrice.and(isInCallRange_max)).sorted().collect(Collectors.toList());

        //remove open positions and orders from strike data
        logger.info("removing open positions and orders from the strikes.");
        // Each call filters the same list once per expiry, so a strike removed for either expiry
        // is unavailable to both legs of the calendar.
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_call_strikes, expiry_near, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_call_strikes, expiry_far, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_put_strikes, expiry_near, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, ibwrapper, avail_put_strikes, expiry_far, "SPX", "P");
        logger.info("removing open positions and orders from the strikes done");
        order.setSearchText(lang_strings.lookup("open_trades_removed"));

        //Finde Strikes und Optionsgreeks passend zu unseren Strukturen
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote shortPut = null;
        OptionQuote longPut = null;
        OptionQuote shortCall = null;
        OptionQuote longCall = null;
        int counter = 0;
        boolean con_found = false;
        // Up to three search passes, with 30 seconds between them. Quotes and greeks are requested
        // again on each pass. The NoSuchElementException from the third failed pass propagates to
        // the caller.
        while(!con_found) {
        try {
            logger.info("");
            logger.info("Run Nr.: " + (counter + 1));
            //check all strikes and get the expiration date, and their prices/greeks

            List<OptionQuote> resultsCallBack = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_call_strikes, "C", expiry_far, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsCallFront = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_call_strikes, "C", expiry_near, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsPutBack = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_put_strikes, "P", expiry_far, logger, ibwrapper, logrequests);
            List<OptionQuote> resultsPutFront = helpers.validateStrikesAndGetGreeksSPXW(
                    avail_put_strikes, "P", expiry_near, logger, ibwrapper, logrequests);

            // SHORT PUT BESTIMMEN
            //filter put list for matching selection criteria (0.05 weniger bis 0.05 mehr als Deltawert) for the delta
            double putDeltaStart = -0.2;
            double putDeltaRange = 0.05;
            double sp_Delta = putDeltaStart;

            // Distanz zum Ziel (put_delta) prüfen und kleinstes/nächstes Element finden
            shortPut = resultsPutFront.stream()
                    //check if delta is in range or above
                    .filter(x -> {
                        if (x.getDelta() >= sp_Delta - putDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    //check if delta is in range or below
                    .filter(x -> {
                        if (x.getDelta() <= sp_Delta + putDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    .min(Comparator.comparingDouble(d -> Math.abs(d.getDelta() - sp_Delta)))
                    // wenn kein element in Liste -> hier fliegt ein Fehler
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
            logger.info("SP: " + shortPut.getShortDescription());


            //LONG PUT BESTIMMEN
            //filter put list for matching strike to SP
            double sp_Strike = shortPut.details.contract().strike();
            // Exact Double equality: the long put must have the identical strike, in the far
            // expiry, to pair with the short put.
            Predicate<Double> sameStrike = s -> s.equals(sp_Strike);
            longPut = resultsPutBack.stream().filter(x -> sameStrike.test(x.details.contract().strike())).findFirst()
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
            logger.info("LP: " + longPut.getShortDescription());

            //SHORT CALL
            double callDeltaStart = 0.2;
            double callDeltaRange = 0.05;
            double sc_Delta = callDeltaStart;

            shortCall = resultsCallFront.stream()
                    //check if delta is in range or above
                    .filter(x -> {
                        if (x.getDelta() >= sc_Delta - callDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    //check if delta is in range or below
                    .filter(x -> {
                        if (x.getDelta() <= sc_Delta + callDeltaRange) {
                            return true;
                        }
                        return false;
                    })
                    .min(Comparator.comparingDouble(d -> Math.abs(d.getDelta() - sc_Delta)))
                    //wenn kein element in Liste -> hier fliegt ein Fehler
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
            logger.info("SC: " + shortCall.getShortDescription());


            //LONG CALL
            double sc_Strike = shortCall.details.contract().strike();
            // The long call uses the same strike as the short call, but in the far expiry.
            Predicate<Double> sameStrike2 = s -> s.equals(sc_Strike);
            longCall = resultsCallBack.stream().filter(x -> sameStrike2.test(x.details.contract().strike())).findFirst()
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
            logger.info("LC: " + longCall.getShortDescription());

        } catch (NoSuchElementException e) {
            counter++;
            // counter counts failed passes and reaches 3 on the third failure.
            if (counter == 3) {
                throw(e);
            }
            olf.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
            try {
                // An interrupt during the wait is rethrown unchecked and ends the trade.
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            continue;
        }
            // This runs only after all four legs were found. The quote contracts are replaced by
            // full details from IB before ordering. getFirst throws if IB returns no details.
            con_found = true;
            // update full contract from IB, replacing the contract in the optionquote object directly
            List<ContractDetails> lpCDlist = ibwrapper.fetchContractDetailsSynchronously(longPut.details.contract());
            longPut.details.contract(lpCDlist.getFirst().contract());

            List<ContractDetails> spCDlist = ibwrapper.fetchContractDetailsSynchronously(shortPut.details.contract());
            shortPut.details.contract(spCDlist.getFirst().contract());

            List<ContractDetails> lcCDlist = ibwrapper.fetchContractDetailsSynchronously(longCall.details.contract());
            longCall.details.contract(lcCDlist.getFirst().contract());

            List<ContractDetails> scCDlist = ibwrapper.fetchContractDetailsSynchronously(shortCall.details.contract());
            shortCall.details.contract(scCDlist.getFirst().contract());
        }

        order.setSearchOk();
        order.setOrderWarning();


        logger.info("Build and Place buy Order");
        int quantityFilled = 0;
        double entryOrderPriceFilled = 0.0;
        int cancels = 0;
        // Post-increment allows at most 10 entry attempts; cancels is already 1 on the first pass,
        // so the recalculation notice below only appears from the second pass on. Any fill above
        // zero, partial included, ends the loop.
        while (quantityFilled <= 0 && cancels++ < 10) {
            // All four quotes are refreshed on every attempt, so each new limit order is priced
            // from current market data.
            longPut = orderhelper.getOptionDetails(longPut.details,ibwrapper);
            shortPut = orderhelper.getOptionDetails(shortPut.details, ibwrapper);
            longCall = orderhelper.getOptionDetails(longCall.details, ibwrapper);
            shortCall = orderhelper.getOptionDetails(shortCall.details, ibwrapper);
            logger.info("Short Put (front exp.):");
            logger.info(shortPut.getShortDescription());
            logger.info("Long Put (back exp.):");
            logger.info(longPut.getShortDescription());
            logger.info("Short Call (front exp.):");
            logger.info(shortCall.getShortDescription());
            logger.info("Long Call (back exp.):");
            logger.info(longCall.getShortDescription());

            if (cancels > 1) {
                olf.printLogAndUI("Preis neuberechnen.");
            }

            int entryOrderId = orderhelper.EntryDCwithLimitOrderGenericAndExit(shortPut, longPut, shortCall,
                    longCall, "SPX", contracts, logger, ibwrapper, account_id_config, debit_offset, 0,
                    account_id, auto_transmit, "5cent", 50, 13, 45, 5, 0);
            order.setOrderOk();
            order.setFillWarning();
            //Wait for fill
            logger.info("Wait for Fill.");
            OpenOrderDetails FilledEntryOrder = orderhelper.waitForOrderToBeFilledOrCancel(entryOrderId, 1, ibwrapper, logger, lang_strings);
            logger.info("entry order: ");
            logger.info(FilledEntryOrder.toString());
            logger.info("Order: " + FilledEntryOrder.getStatus() + ", " + FilledEntryOrder.getFilled() + ", " + priceFormat.format(FilledEntryOrder.getAvgFillPrice()) + "$");

            // Filled quantity is narrowed from long to int.
            quantityFilled = (int) FilledEntryOrder.getFilled().longValue();
            entryOrderPriceFilled = FilledEntryOrder.getAvgFillPrice();
        }

        // quantityFilled stays 0 only if every entry attempt ended without any fill.
        if(quantityFilled > 0) {
            order.setFillOk();
            order.setExitOk();

            //calculate realized prices

            try {
                // Short pause before the positions are queried for average prices after the fill.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            // Positions are fetched again for each leg.
            double LPavg = orderhelper.getAvgPriceOfPosition(longPut.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            // Average cost divided by the contract multiplier and rounded to cents. For example,
            // 1234.56 with multiplier "100" gives 12.35. The multiplier is a string, and a
            // non-numeric value makes Double.valueOf throw.
            double LPprice = Math.round(LPavg / Double.valueOf(longPut.details.contract().multiplier()) * 100.0) / 100.0d;
            double SPavg = orderhelper.getAvgPriceOfPosition(shortPut.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double SPprice = Math.round(SPavg / Double.valueOf(shortPut.details.contract().multiplier()) * 100.0) / 100.0d;
            double LCavg = orderhelper.getAvgPriceOfPosition(longCall.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double LCprice = Math.round(LCavg / Double.valueOf(longCall.details.contract().multiplier()) * 100.0) / 100.0d;
            double SCavg = orderhelper.getAvgPriceOfPosition(shortCall.details.contract().conid(), logger, ibwrapper.getPositionsSync(logger));
            double SCprice = Math.round(SCavg / Double.valueOf(shortCall.details.contract().multiplier()) * 100.0) / 100.0d;

            String OptionStratLink = helpers.buildDCOptionStratURL(LPprice, longPut, SPprice, shortPut, LCprice, longCall, SCprice, shortCall);
            olf.printLogAndUI(lang_strings.lookup("trade_succ_opend"));
            olf.printLogAndUI(lang_strings.lookup("quantity") + ": " + quantityFilled);
            olf.printLogAndUI("OptionStrat: " + OptionStratLink);
            // Telegram notification is off unless the key is set.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier tn = new TelegramNotifier();
                String lineSeparator = System.lineSeparator();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(lineSeparator);
                sb.append(lang_strings.lookup("price") + ": " + priceFormat.format(entryOrderPriceFilled));
                sb.append(lineSeparator);
                sb.append(lang_strings.lookup("quantity") + ": " + quantityFilled);
                sb.append(lineSeparator);
                sb.append(OptionStratLink);
                tn.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
            }
        }
        else {
            // when the order was not filled
            order.setFillNeutral();
            order.setOrderError();
            order.setOrderText(lang_strings.lookup("entry_not_filled"));

            olf.printLogAndUI(lang_strings.lookup("entry_not_filled"));
        }
    }
}
