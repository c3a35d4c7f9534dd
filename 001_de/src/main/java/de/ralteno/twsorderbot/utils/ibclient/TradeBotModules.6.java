package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.ExtendedSnapshotHolder;
import de.ralteno.twsorderbot.utils.LanguageStrings;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Runs the SPX double-calendar entries named DC57 and DC12, from strike search through order
 * placement, fill wait and optional Telegram notice.
 */
public class TradeBotModules {
    LanguageStrings lang_strings;

    /**
     * Only the names DC57 and DC12 get deltas, expiries and an order block. Any other name keeps
     * the zero defaults set below. Returns early without an order when the price or the contract
     * count rules it out.
     */
    public void executeWTTrade(Logger LOG, EWrapperImpl wrapper, Preferences PREFS, ExtendedSnapshotHolder snapshotHolder, BaseTradeConfig config) {

        // instantiate objects
        ContractHelper contractHelper = new ContractHelper();
        Helpers helpers = new Helpers();
        OrderStatusPanel orderStatusUI = snapshotHolder.getOrderStatusPanel();

        // local variables
        double shortCallTargetDelta = 0.0;
        double shortPutTargetDelta = 0.0;

        int shortPutDaysToExpiration = 0;
        int longPutDaysToExpiration = 0;

        boolean enableTP50 = false;
        boolean enable_meik_mode = false;

        String wt_nickname = config.getName();

        // DC57 sells the front expiry 5 days out and buys the back expiry 7 days out, at short
        // deltas of 0.14 for calls and -0.3 for puts.
        if (wt_nickname.equals("DC57")) {
            shortCallTargetDelta = 0.14;
            shortPutTargetDelta = -0.3;

            // front and back expiry in days
            shortPutDaysToExpiration = 5;
            longPutDaysToExpiration = 7;

            // get setting for TP
            enableTP50 = PREFS.getBoolean("dc57_tp_50", false);

            // get setting for meik
            enable_meik_mode = PREFS.getBoolean("meik_mode", false);
        }

        // DC12 uses a 1-day front and a 2-day back expiry, at symmetric short deltas of ±0.15.
        if (wt_nickname.equals("DC12")) {
            shortCallTargetDelta = 0.15;
            shortPutTargetDelta = -0.15;

            // front and back expiry in days
            shortPutDaysToExpiration = 1;
            longPutDaysToExpiration = 2;
        }

        // update nickname
        PREFS.put("nickname_human", wt_nickname);
        // The notification message below reads nickname_human back from PREFS, so this write must
        // come first.
        PREFS.put("nickname", wt_nickname);


        // get trade variables
        snapshotHolder.printLogAndUI(wt_nickname + " in Ausführung.");
        double buyPriceOffset = PREFS.getDouble("buy_price_offset", 0.1);
        String accountIDforTWSConnection = PREFS.get("account_id", "");
        String tradeName = wt_nickname;
        Contract underlyingContract = contractHelper.get_SPX_index();
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        boolean marketDataToCSV = PREFS.getBoolean("debug", false);

        // start trade
        orderStatusUI.resetAll();
        orderStatusUI.setEntryOk();

        // built local objects
        orderStatusUI.clearAllTexts();
        DecimalFormatSymbols localeUS = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("###,##0.00", localeUS);
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules botModules = new TradeBotModules();

        // check connection
        if (!wrapper.isConnected()) {
            // The reconnect may hand back a different wrapper, so the local is reassigned and
            // every later call uses the returned one.
            wrapper = botModules.reconnectTWSifNotConnected(LOG, wrapper, PREFS);
        }
        // Checked again because the reconnect attempt can fail. The run aborts before any market
        // data is requested.
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.getString("no_connection_to_tws"));
        }

        // set Market Data Type and get current time
        setMarketDataPrintTimeAndCheckMultipleAccounts(LOG, wrapper, PREFS);
        orderStatusUI.setConnectionOk();

        orderStatusUI.setPriceWarning();

        // validate contract and get details
        ContractDetails underlyingContractDetails = helpers.validateContractWithRetry(wrapper, LOG, underlyingContract);

        // get spx price
        double undPrice = getAndPrintUnderlyingPrice(LOG, wrapper, underlyingContract, underlyingContractDetails);
        double price = undPrice;

        orderStatusUI.setPriceText(underlyingContract.symbol() + ": " + df.format(price));
        orderStatusUI.setPriceOk();

        orderStatusUI.setIndicatorOk();
        orderStatusUI.setSearchWarning();

        // get chain of specific contract
        List<OptionChainDetails> chains = wrapper.reqOptChainGeneric(underlyingContractDetails);
        Predicate<OptionChainDetails> tradingClassIsEqual = (oc) -> Objects.equals(oc.tradingClass, tradingClass);
        Predicate<OptionChainDetails> exchangeIsEqual = (oc) -> Objects.equals(oc.exchange, exchange);
        // getFirst throws NoSuchElementException when no SPXW chain on CBOE exists. This happens
        // outside the retry loop, so it aborts the run at once.
        OptionChainDetails optionChain = chains.stream().filter(tradingClassIsEqual).filter(exchangeIsEqual).toList().getFirst();
        // patternTarget is the front (short) expiry and pattern below is the back (long) expiry.
        // Both must be listed in the chain or the run aborts.
        String patternTarget = helpers.getDTEString(shortPutDaysToExpiration);
        LOG.fine("filter for expiry date: " + patternTarget);
        String patternTarget2 = patternTarget;

        // ========================= Search Contract ====================================================

        // check for contracts
        if (optionChain.expirations.contains(patternTarget2))
            LOG.info(lang_strings.getString("con_found") + " " + patternTarget2);
        else throw new RuntimeException(lang_strings.getString("no_con_found") + " " + patternTarget2);

        String pattern = helpers.getDTEString(longPutDaysToExpiration);
        LOG.fine("filter for expiry date: " + pattern);
        if (optionChain.expirations.contains(pattern))
            LOG.info(lang_strings.getString("con_found") + " " + pattern);
        else throw new RuntimeException(lang_strings.getString("no_con_found") + " " + pattern);

        // check for full trading week
        // special for DC57
        if (wt_nickname.equals("DC57")) {
            // DC57 also requires the 3- and 4-day expirations. If either is missing, a holiday
            // falls inside the term and no trade is made.
            LOG.info("check if full trading week.");
            String test_pattern;
            test_pattern = helpers.getDTEString(4);
            LOG.fine("filter for expiry date: " + test_pattern);
            if (optionChain.expirations.contains(test_pattern))
                LOG.info(lang_strings.getString("con_found") + " " + test_pattern);
            else
                throw new RuntimeException("Es bedfindet sich ein Feiertag in der Laufzeit, kein Handel.");

            test_pattern = helpers.getDTEString(3);
            LOG.fine("filter for expiry date: " + test_pattern);
            if (optionChain.expirations.contains(test_pattern))
                LOG.info(lang_strings.getString("con_found") + " " + test_pattern);
            else
                throw new RuntimeException("Es bedfindet sich ein Feiertag in der Laufzeit, kein Handel.");
        }


        // Put candidates lie strictly between price - 250 and price, sorted ascending. With SPX at
        // 5000 that is 4750 < strike < 5000.
        Predicate<Double> postionBelow = (strike) -> strike < price;
        Predicate<Double> postionClose = (strike) -> strike > price - 250.0;
        List<Double> filteredPositionStrikes = optionChain.strikes.stream()
                .filter(postionBelow.and(postionClose)).sorted().collect(Collectors.toList());
        // Call candidates lie strictly between price and price + 250. With SPX at 5000 that is
        // 5000 < strike < 5250.
        Predicate<Double> callBelow = (strike) -> strike > price;
        Predicate<Double> callLitleFurther = (strike) -> strike < price + 250.0;
        List<Double> filteredCallStrikes = optionChain.strikes.stream()
                .filter(callBelow.and(callLitleFurther)).sorted().collect(Collectors.toList());

        LOG.info("removing open positions and orders from the strikes.");
        // A strike is dropped if an open position or order exists in either the front or the back
        // expiry. Both legs of a calendar therefore come from the same remaining set.
        filteredCallStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredCallStrikes, patternTarget2, "SPX", "C", accountIDforTWSConnection);
        filteredCallStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredCallStrikes, pattern, "SPX", "C", accountIDforTWSConnection);

        filteredPositionStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredPositionStrikes, patternTarget2, "SPX", "P", accountIDforTWSConnection);
        filteredPositionStrikes = helpers.removeOpenPositionAndOrderStrikeWithAccountCheck(LOG, wrapper, filteredPositionStrikes, pattern, "SPX", "P", accountIDforTWSConnection);
        LOG.info("removing open positions and orders from the strikes done");
        orderStatusUI.setSearchText(lang_strings.getString("open_trades_removed"));

        // Filter Strikes until we got one with the needed delta
        LOG.info("Search for Contracts matching the specified criteria.");
        // Only NoSuchElementException is retried. That allows up to three searches with 30 s
        // pauses, and the third failure is rethrown.
        int retryCount = 0;

        int cappedQuantity = 1;

        OptionQuote longPutBack;
        OptionQuote shortPutFront;
        OptionQuote longCallBack;
        OptionQuote shortCallFront;

        while (true) {
            try {
                // TODO was passiert wenn keine calls oder keine puts existieren?
                LOG.info("");
                LOG.info("Run Nr.: " + (retryCount + 1));

                // Quotes and deltas are fetched anew on every attempt, so a retry after the pause
                // sees fresh greeks.
                List<OptionQuote> callBack = helpers.validateStrikesAndGetBidAskAndDelta(filteredCallStrikes, "C", pattern, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> callFront = helpers.validateStrikesAndGetBidAskAndDelta(filteredCallStrikes, "C", patternTarget2, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> putBack = helpers.validateStrikesAndGetBidAskAndDelta(filteredPositionStrikes, "P", pattern, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);
                List<OptionQuote> putFront = helpers.validateStrikesAndGetBidAskAndDelta(filteredPositionStrikes, "P", patternTarget2, underlyingContract.symbol(), LOG, wrapper, marketDataToCSV);

                // This copy exists because shortPutTargetDelta is assigned more than once and so
                // cannot be captured by the lambdas. Window example for DC57: -0.3 ± 0.05 gives
                // [-0.35, -0.25], and the delta closest to -0.3 wins.
                double finalshortPut = shortPutTargetDelta;
                // range is Delta +/- 0.05
                shortPutFront = putFront.stream().filter((OptionQuote x) -> x.getDelta() >= finalshortPut - 0.05)
                        .filter((OptionQuote x) -> x.getDelta() <= finalshortPut + 0.05)
                        .min(Comparator.comparingDouble((OptionQuote x) -> Math.abs(x.getDelta() - finalshortPut)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getString("no_con_found_with_criteria") + " Short Put"));
                LOG.info("SP: " + shortPutFront.getShortDescription());

                // find buyback put
                double strike = shortPutFront.details.contract().strike();
                // The long put must sit at exactly the same strike in the back expiry. If there is
                // no match, the whole search is retried.
                longPutBack = putBack.stream().filter((OptionQuote x) -> {
                    return Double.valueOf(x.details.contract().strike()).equals(strike);
                }).findFirst().orElseThrow(() -> {
                    NoSuchElementException notFound = new NoSuchElementException(lang_strings.getString("no_con_found_with_criteria") + " Long Put");
                    return notFound;
                });
                LOG.info("LP: " + longPutBack.getShortDescription());

                // Window example for DC12: 0.15 ± 0.05 gives [0.10, 0.20], and the delta closest
                // to 0.15 wins.
                double finalshortCall = shortCallTargetDelta;
                shortCallFront = callFront.stream().filter((OptionQuote x) -> x.getDelta() >= finalshortCall - 0.05)
                        .filter((OptionQuote x) -> x.getDelta() <= finalshortCall + 0.05)
                        .min(Comparator.comparingDouble((OptionQuote x) -> Math.abs(x.getDelta() - finalshortCall)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getString("no_con_found_with_criteria") + " Short Call"));
                LOG.info("SC: " + shortCallFront.getShortDescription());

                // find buyback call
                double callStrike = shortCallFront.details.contract().strike();
                longCallBack = callBack.stream().filter((OptionQuote x) -> {
                    return Double.valueOf(x.details.contract().strike()).equals(callStrike);
                }).findFirst().orElseThrow(() -> {
                    NoSuchElementException notFound = new NoSuchElementException(lang_strings.getString("no_con_found_with_criteria") + " Long Call");
                    return notFound;
                });
                LOG.info("LC: " + longCallBack.getShortDescription());
                break;

            } catch (NoSuchElementException notFoundException) {

                ++retryCount;
                // The counter is incremented before this check, so the third failed search ends
                // the loop.
                if (retryCount == 3) {
                    throw notFoundException;
                }

                LOG.info(lang_strings.getString("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30L);
                } catch (InterruptedException e) {
                    // An interrupt during the pause aborts the run instead of starting another
                    // search.
                    throw new RuntimeException(e);
                }
            }
        }

        // Contract is found!

        DecimalFormat number2dig = new DecimalFormat("#0.00", localeUS);
        LOG.info("IV Put Front: " + number2dig.format(100.0 * shortPutFront.getImpliedVol()));
        LOG.info("IV Put Back: " + number2dig.format(100.0 * longPutBack.getImpliedVol()));
        LOG.info("IV Call Front: " + number2dig.format(100.0 * shortCallFront.getImpliedVol()));
        LOG.info("IV Call Back: " + number2dig.format(100.0 * longCallBack.getImpliedVol()));

        // Contract modifier
        longPutBack.details.contract(wrapper.fetchContractDetailsSynchronously(longPutBack.details.contract()).getFirst().contract());
        shortPutFront.details.contract(wrapper.fetchContractDetailsSynchronously(shortPutFront.details.contract()).getFirst().contract());
        longCallBack.details.contract(wrapper.fetchContractDetailsSynchronously(longCallBack.details.contract()).getFirst().contract());
        shortCallFront.details.contract(wrapper.fetchContractDetailsSynchronously(shortCallFront.details.contract()).getFirst().contract());

        // Order
        orderStatusUI.setSearchOk();
        orderStatusUI.setOrderWarning();
        LOG.info("Build and Place buy Order");
        ArrayList accountSummary = helpers.getAccSummeryWithRetry(wrapper, LOG);
        helpers.getNLVFromAS(LOG, accountIDforTWSConnection, accountSummary).doubleValue();
        helpers.getMaintMarginFromAS(LOG, accountIDforTWSConnection, accountSummary).doubleValue();
        int orderid = 0;

        int filledQuantity = 0;
        // Loop bis Filled
        double avgFilledPrice = 0;
        int round = 0;
        // round++ compares the old value, so at most 15 rounds run. Each round refreshes quotes,
        // reprices and places a new entry order.
        while (filledQuantity <= 0) {

            if (round++ >= 15) break;

            // get current prices
            longPutBack = orderHelper.getOptionDetails(longPutBack.details, wrapper);
            shortPutFront = orderHelper.getOptionDetails(shortPutFront.details, wrapper);
            longCallBack = orderHelper.getOptionDetails(longCallBack.details, wrapper);
            shortCallFront = orderHelper.getOptionDetails(shortCallFront.details, wrapper);

            LOG.info("Short Put (front exp.):");
            LOG.info(shortPutFront.getShortDescription());
            LOG.info("Long Put (back exp.):");
            LOG.info(longPutBack.getShortDescription());
            LOG.info("Short Call (front exp.):");
            LOG.info(shortCallFront.getShortDescription());
            LOG.info("Long Call (back exp.):");
            LOG.info(longCallBack.getShortDescription());

            // recalc price if not filled in last round
            if (round > 1) {
                snapshotHolder.printLogAndUI("Preis neuberechnen.");
            }

            // for DC12
            if (wt_nickname.equals("DC12")) {

                // Debit per calendar unit equals the back legs minus the front legs, times 100.
                // Example: (12.00 + 10.00 - 8.00 - 6.00) * 100 = 800 USD.
                double dc_value = (longPutBack.getMidPrice() + longCallBack.getMidPrice() - shortPutFront.getMidPrice() - shortCallFront.getMidPrice()) * 100;

                snapshotHolder.printLogAndUI("DC12 Preis: " + df.format(dc_value) + " USD");

                // Above 2000 USD the method returns without ordering. That return also skips the
                // not-filled status at the end.
                if (dc_value > 2000.0) {
                    snapshotHolder.printLogAndUI("Der DC12 ist teurer als 2.000$, somit kein Einstieg.");
                    return;
                }

                String dc12_allocation_method = PREFS.get("alloc_variant_dc12", "");
                int dc12_fixed_contracts_number = PREFS.getInt("contracts_number_fixed_dc12", 0);
                double dc12_alp = PREFS.getDouble("dc12_allocation_percent", 5.0);
                cappedQuantity = helpers.calculateContractNumber(PREFS, LOG, snapshotHolder, wrapper, dc_value, dc12_allocation_method, dc12_fixed_contracts_number, dc12_alp);

                // exit if contract number is zero
                if (cappedQuantity <= 0) {
                    snapshotHolder.printLogAndUI("Kontraktzahl null, kein Trade.");
                    return;
                }

                // DC12 passes the fixed values 30.0, 14 and 27 in the positions where DC57 passes
                // tp_percent, 8 and 54.
                orderid = orderHelper.EntryDCwithLimitOrderGenericAndExit(shortPutFront, longPutBack, shortCallFront, longCallBack, "SPX",
                        cappedQuantity, LOG, wrapper, accountIDforTWSConnection, buyPriceOffset, 0, tradeName,
                        true, "5cent", 30.0, 14, 27, 0, 0);
            }

            // execute the trade for DC57

            if (wt_nickname.equals("DC57")) {

                // define and calculate parameters for selected trade type
                double tp_percent = 0.0;
                int additional_limit_ticks = 0;
                // Both options stay 0 unless their PREFS flags are set. The flags are read once
                // before the loop.
                if (enableTP50) {
                    tp_percent = 50.0;
                }
                if (enable_meik_mode) {
                    additional_limit_ticks = 14;
                }
                // Unlike DC12, DC57 applies no upper price limit before sizing.
                double dc_value = (longPutBack.getMidPrice() + longCallBack.getMidPrice() - shortPutFront.getMidPrice() - shortCallFront.getMidPrice()) * 100;

                snapshotHolder.printLogAndUI("DC57 Preis: " + df.format(dc_value) + " USD");

                String dc57_allocation_method = PREFS.get("alloc_variant_dc57", "");
                int dc57_fixed_contracts_number = PREFS.getInt("contracts_number_fixed_dc57", 0);
                double dc57_alp = PREFS.getDouble("dc57_allocation_percent", 5.0);
                cappedQuantity = helpers.calculateContractNumber(PREFS, LOG, snapshotHolder, wrapper, dc_value, dc57_allocation_method, dc57_fixed_contracts_number, dc57_alp);

                // exit if contract number is zero
                if (cappedQuantity <= 0) {
                    snapshotHolder.printLogAndUI("Kontraktzahl null, kein Trade.");
                    return;
                }

                // EntryDCwithLimitOrderGenericAndExit
                orderid = orderHelper.EntryDCwithLimitOrderGenericAndExit(shortPutFront, longPutBack, shortCallFront, longCallBack, "SPX",
                        cappedQuantity, LOG, wrapper, accountIDforTWSConnection, buyPriceOffset, 0, tradeName, true, "5cent",
                        tp_percent, 8, 54, 0, additional_limit_ticks);
            }

            // set status
            orderStatusUI.setOrderOk();
            orderStatusUI.setFillWarning();

            LOG.info("Wait for Fill.");

            // Get Order details
            OpenOrderDetails oo = orderHelper.waitForOrderToBeFilledOrCancel(orderid, 2, wrapper, LOG, lang_strings);
            LOG.info("entry order: ");
            LOG.info(oo.toString());

            LOG.info("Order: " + oo.getStatus() + ", " + oo.getFilled() + ", " + df.format(oo.getAvgFillPrice()) + "$");
            filledQuantity = (int) oo.getFilled().longValue();
            avgFilledPrice = oo.getAvgFillPrice();
        }

        // filled
        if (filledQuantity > 0) {
            orderStatusUI.setFillOk();
            orderStatusUI.setExitOk();

            // calculate prices for filled positions
            double lp_bp = 0.0D;
            double sp_sp = 0.0D;
            double lc_bp = 0.0D;
            double sc_sp = 0.0D;

            // Converts the position's average cost per contract into a per-share price rounded to
            // cents. Example: 1234.5 / multiplier 100 = 12.345, then Math.round(1234.5) = 1235,
            // which gives 12.35. Each leg fetches the positions again.
            lp_bp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(longPutBack.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(longPutBack.details.contract().multiplier())));
            lp_bp /= 100;
            sp_sp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(shortPutFront.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(shortPutFront.details.contract().multiplier())));
            sp_sp /= 100;
            lc_bp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(longCallBack.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(longCallBack.details.contract().multiplier())));
            lc_bp /= 100;
            sc_sp = Math.round(100.0 * (orderHelper.getAvgPriceOfPosition(shortCallFront.details.contract().conid(), LOG, wrapper.getPositionsSync(LOG)) / Double.valueOf(shortCallFront.details.contract().multiplier())));
            sc_sp /= 100;

            String url = helpers.buildDCOptionStratURL(lp_bp, longPutBack, sp_sp,
                    shortPutFront, lc_bp, longCallBack, sc_sp, shortCallFront);

            LOG.info(url);

            snapshotHolder.printLogAndUI(lang_strings.getString("trade_succ_opend"));
            snapshotHolder.printLogAndUI(lang_strings.getString("quantity") + ": " + filledQuantity);
            snapshotHolder.printLogAndUI("OptionStrat: " + url);

            // The notification is sent only when the user setting is on. It uses the fill price
            // from the last round.
            boolean telegram_enabler_bool = PREFS.getBoolean("send_telegram_notification", false);
            if (telegram_enabler_bool) {
                new TelegramNotifier();

                StringBuilder message = new StringBuilder();

                message.append(lang_strings.getString("entry") + " " + PREFS.get("nickname_human", "") + " Trade");
                message.append(System.lineSeparator());
                message.append(lang_strings.getString("price") + ": " + df.format(avgFilledPrice));
                message.append(System.lineSeparator());
                message.append(lang_strings.getString("quantity") + ": " + filledQuantity);
                message.append(System.lineSeparator());
                message.append(url);

                String telegramChatID = PREFS.get("telegram_chat_id", "");
                TelegramNotifier.sendMessage(telegramChatID, message.toString(), LOG);
            }

            return;
        }
        // Reached only when no round produced a fill.
        orderStatusUI.setFillNeutral();
        orderStatusUI.setOrderError();
        orderStatusUI.setOrderText(lang_strings.getString("entry_not_filled"));
        snapshotHolder.printLogAndUI(lang_strings.getString("entry_not_filled"));

    }
}
