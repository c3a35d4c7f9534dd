package de.ralteno.twsorderbot.utils;

import com.google.common.collect.Sets;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.b;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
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
     * <p>
     * Opens an SPXW put calendar: the short put closest to 50 delta on the 3 DTE expiry
     * and a long put with the same strike on the 4 DTE expiry.
     * The order is retried up to 3 times until it gets filled.
     */
    public void executeCS34Trade(Logger logger, EWrapperImpl twsCon, PropertiesConfiguration config, TrafficLightPanel progressPanel, JTextArea tradelog) {
        ContractHelper ch = new ContractHelper();

        // parameters
        // read prperties.
        int quantity = config.getInt("contracts_multiplier");
        double price_offset = config.getDouble("buy_price_offset");
        boolean autotransmit = config.getBoolean("auto_transmit");
        String tradingaccount = config.getString("account_id");
        String order_stragegy = config.getString("nickname");
        Contract underlying = ch.get_SPX_index();
        String UnderLyingSymbol = "SPX";
        String tradingclass = "SPXW";
        String exchange = "CBOE";
        String type = "P";
        int front_leg_dte = 3;
        int back_leg_dte = 4;
        boolean debug = config.getBoolean("debug", false);

        // progress bar
        progressPanel.all_gray();
        progressPanel.wait_green();


        // defaults
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        TradeBotModules tradeBotModules = new TradeBotModules();

        // reconnect if needed
        if (!twsCon.isConnected())
            twsCon = tradeBotModules.reconnectTWSifNotConnected(logger, twsCon, config);

        // wait for conn
        try {
            // Pauses after a possible reconnect before the connection is checked again.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // check if we still connected
        if (!twsCon.isConnected())
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, twsCon, config);


        progressPanel.tws_con_green();
        progressPanel.ul_pricet_orange();

        // Validate underlying
        logger.info("Validate: " + underlying.symbol());
        ContractDetails contractDetail = twsCon.fetchContractDetailsSynchronously(underlying).getFirst();

        // check for valid contract.
        if (contractDetail == null)
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));

        logger.info("Validated: " + contractDetail.longName());

        // Aborts once isAfterTimeEastern reports that 16:00 Eastern has passed.
        if (helpers.isAfterTimeEastern(16, 0, logger))
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));

        // get underluying price
        double underlying_price = getAndPrintUnderlyingPrice(logger, twsCon, underlying, contractDetail);
        progressPanel.ul_price_subtitle(underlying.symbol() + ": " + df.format(underlying_price));
        progressPanel.ul_price_green();


        // check VIX indicator
        progressPanel.indicator_orange();
        logger.info("Check Indicator, vix < 25");
        // The bound is strict, so a VIX of exactly 25 still passes.
        if (new TechnIndicators().getVix(logger, twsCon) > 25)
            throw new RuntimeException(lang_strings.getStringById("vix_too_high"));

        progressPanel.indicator_green();

        // build chain.
        twsCon.setMarketdatatype(1);
        // The 500 ms pause separates the switch to market data type 1 from the chain request.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }


        progressPanel.chain_orange();
        ArrayList<OptChain> df_chain = twsCon.reqOptChainGeneric(contractDetail);


        // select the chain of the trading class and exchange
        Predicate<OptChain> isTradingClass = optionChain -> Objects.equals(optionChain.tradingClass, tradingclass);
        Predicate<OptChain> isExchange = optionChain -> Objects.equals(optionChain.exchange, exchange);
        // If no chain matches, getFirst throws NoSuchElementException. This happens before the
        // retry loop, so it is not retried.
        OptChain chain = df_chain.stream().filter(isTradingClass).filter(isExchange).toList().getFirst();

        // filter for expiry date
        String expiry = helpers.getDTEString(front_leg_dte);
        logger.fine("filter for expiry date: " + expiry);

        // The expiry must be listed exactly, or the trade aborts. The companion below picks the
        // closest listed date instead.
        if (chain.expirations.contains(expiry))
            logger.info(lang_strings.getStringById("con_found") + " " + expiry);
        else
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);


        String expiry2 = helpers.getDTEString(back_leg_dte);

        logger.fine("filter for expiry date: " + expiry2);

        if (chain.expirations.contains(expiry2))
            logger.info(lang_strings.getStringById("con_found") + " " + expiry2);
        else
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry2);


        // filter for strikes within 50 points from underlying price
        Set<Double> strikes = chain.strikes;
        // Strict bounds keep only strikes strictly within 50 points. With a price of 5000, strikes
        // from 4951 to 5049 remain, and 4950 and 5050 are dropped.
        Predicate<Double> call = x -> x < underlying_price + 50;
        Predicate<Double> put = x -> x > underlying_price - 50;


        List<Double> filteredStrikes = strikes.stream().filter(call.and(put)).sorted().collect(Collectors.toList());
        logger.fine("strikes: " + filteredStrikes.toString());

        if (type.equals("P")) {
            logger.fine("put strikes: " + filteredStrikes.toString());
        }

        // remove strikes with open positions or orders
        logger.info("removing open positions and orders from the strikes.");
        // Both expiries are checked against the same list, and that list then supplies the strikes
        // for both legs.
        helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredStrikes, expiry, UnderLyingSymbol, "P");
        helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredStrikes, expiry2, UnderLyingSymbol, "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + filteredStrikes.toString());

        progressPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        // search up to 3 times, waiting 30 seconds between the tries
        logger.info("Search for Contracts matching the specified criteria.");
        int retries = 0;
        Double max = 3.0;
        OptionDetails shortPut;
        OptionDetails longput;
        // Each run fetches greeks again for both expiries. Only NoSuchElementException leads to a
        // retry; any other exception leaves the method at once. After the third failed run the
        // last exception propagates.
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retries + 1));

                // search the strikes now.
                List<OptionDetails> front = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "P", expiry, logger, twsCon, debug);

                // Both legs are evaluated on the same filtered strikes.
                List<OptionDetails> back = helpers.validateStrikesAndGetGreeksSPXW(filteredStrikes, "P", expiry2, logger, twsCon, debug);

                // Front Leg filter
                shortPut = front.stream()
                        .min(
                                Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDelta() - (-0.5)))
                        )
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                // validate deltas again.
                if (!(Math.abs(shortPut.getDelta()) >= 0.46)) {
                    // Picking the delta closest to -0.5 is not enough: its absolute value must
                    // also lie within 0.46..0.54. For example, a best delta of -0.44 is rejected
                    // and starts another run. The checks are written as negated comparisons, so a
                    // NaN delta also fails and is retried.
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }
                if (!(Math.abs(shortPut.getDelta()) <= 0.54)) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                logger.info("SP: " + shortPut.toStringSimple());

                // Back Leg filter. match strikes.
                double strk = shortPut.getDetails().contract().strike();
                // The long leg must have exactly the short leg's strike on the back expiry. Both
                // strikes come from the same filtered list, so exact equality is enough.
                longput = back.stream()
                        .filter(back_leg -> Double.valueOf(back_leg.getDetails().contract().strike()).equals(strk))
                        .findFirst()
                        .orElse(null);

                if (longput == null) {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                }
                logger.info("LP: " + longput.toStringSimple());

                // break if all is good.
                break;
            } catch (NoSuchElementException e) {
                retries++;
                // retries is an int compared with the Double max, which unboxes to 3.0, so the
                // third failure rethrows.
                if (retries == max) throw e;
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e2) {
                    throw new RuntimeException(e2);
                }
            }
        }

        // putlatestrike is the long leg on the back expiry, and putlowstrike is the short leg on
        // the front expiry.
        OptionDetails putlatestrike = longput;
        OptionDetails putlowstrike = shortPut;

        // replace the leg contracts with the fully fetched contracts
        ContractDetails longPutCD = twsCon.fetchContractDetailsSynchronously(longput.getDetails().contract()).getFirst();
        // longput and putlatestrike are the same object, so replacing the contract here also
        // updates putlatestrike. The same holds for shortPut and putlowstrike.
        longput.getDetails().contract(longPutCD.contract());

        ContractDetails shortPutCD = twsCon.fetchContractDetailsSynchronously(shortPut.getDetails().contract()).getFirst();
        shortPut.getDetails().contract(shortPutCD.contract());


        progressPanel.chain_green();
        progressPanel.transmit_orange();


        // Event wait for order fill
        // if order got filled we exit if not we put a new order with new price
        int x = 1;
        OpenOrderDetails order = null;
        long filled = 0;


        logger.info("Build and Place buy Order");

        // Places up to three orders. Each try first reloads prices, then sends a new order. Any
        // filled quantity, including a partial fill, ends the loop.
        while (x <= 3 && filled < 1) {
            logger.info("buy order try nr: " + x);
            // get current prices.

            putlatestrike = orderHelper.getOptionDetails(putlatestrike.getDetails(), twsCon);
            putlowstrike = orderHelper.getOptionDetails(putlowstrike.getDetails(), twsCon);

            logger.info("Short Put (front exp.):");
            logger.info(putlowstrike.toStringSimple());
            logger.info("Long Put (back exp.):");
            logger.info(putlatestrike.toStringSimple());

            int orderRef = orderHelper.DC34Orders(putlowstrike, putlatestrike, tradingaccount, quantity, logger, twsCon, price_offset, order_stragegy, autotransmit);

            progressPanel.transmit_green();
            progressPanel.wait_for_fill_orange();

            // wait for the order to be filled or cancelled
            order = orderHelper.waitForOrderToBeFilledOrCancel(orderRef, 2, twsCon, logger, lang_strings);
            filled = order.getFilled().longValue();

            x++;
        }

        // abort if nothing got filled
        if (order.getFilled().longValue() <= 0) {
                progressPanel.transmit_red();
                progressPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
                throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }

        // This can be less than the configured quantity when only part of the order filled. order
        // is never null here because the loop body runs at least once.
        long quant = order.getFilled().longValue();
        double entry_price = order.getAvgFillPrice();

        progressPanel.wait_for_fill_green();
        progressPanel.attach_exit_orders_green();

        // Average position cost divided by the contract multiplier, rounded to cents. For example,
        // 1234.5 / "100" gives 12.345, which becomes 12.35. A non-numeric multiplier string makes
        // Double.valueOf throw NumberFormatException.
        double long_leg_entry = Math.round(orderHelper.getAvgPriceOfPosition(putlatestrike.getDetails().contract().conid(), logger, twsCon.getPositionsSync(logger)) / Double.valueOf(putlatestrike.getDetails().contract().multiplier()) * 100.0) / 100.0;
        double short_leg_entry = Math.round(orderHelper.getAvgPriceOfPosition(putlowstrike.getDetails().contract().conid(), logger, twsCon.getPositionsSync(logger)) / Double.valueOf(putlowstrike.getDetails().contract().multiplier()) * 100.0) / 100.0;;

        // get optionstratlink.
        String optionstrat_url = helpers.buildPutCalOptionStratURL(long_leg_entry, putlatestrike, short_leg_entry, putlowstrike);
        logger.info(optionstrat_url);

        // Update the tradelog.

        tradelog.append(helpers.nowReadable() + ": " + lang_strings.getStringById("trade_succ_opend") + "\n");
        tradelog.append(helpers.nowReadable() + ": " + lang_strings.getStringById("quantity") + ": " + quant + "\n");
        tradelog.append(helpers.nowReadable() + ": OptionStrat: " + optionstrat_url + "\n");
        tradelog.append("\n");


        if (config.getBoolean("send_telegram_notification", false)) {
            TelegramHelpers telegramHelpers = new TelegramHelpers();

            StringBuilder tradeOpenedMessage = new StringBuilder();

            tradeOpenedMessage.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");

            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(lang_strings.getStringById("price") + ": " + df.format(entry_price));
            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(lang_strings.getStringById("quantity") + ": " + quant);
            tradeOpenedMessage.append(System.lineSeparator());

            tradeOpenedMessage.append(optionstrat_url);

            telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), tradeOpenedMessage.toString(), logger);
        }


        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

    }

    private void getEarnings(EWrapperImpl twsCon, Logger logger) {
            twsCon.reqWSHMetaData();
            twsCon.reqWSHEventData();

        logger.info("aaaa");


    }

    /**
     * Builds SPY calendar spread candidates for the configured type and front/back DTE,
     * hands them to the output and saves them to an Excel file, which is then opened.
     */
    public void executeCalendarCompanion(Logger logger, EWrapperImpl twsCon, PropertiesConfiguration config, b output) {

        OptChain chain;

        int front_leg_dte = config.getInt("front_dte");
        int back_leg_dte = config.getInt("back_dte");
        String outputSheet = "CalComp";

        boolean debug = config.getBoolean("debug", false);

        // defaults
        Helpers helpers = new Helpers();
        TradeBotModules base = new TradeBotModules();

        // reconnect if needed
        if (!twsCon.isConnected())
            twsCon = base.reconnectTWSifNotConnected(logger, twsCon, config);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // check if connected
        if (!twsCon.isConnected())
            throw new RuntimeException("Could not Connect to TWS.");

        ContractHelper ch = new ContractHelper();
        Contract contract = ch.get_SPY_etf();

        /////////////////////////////// Get underlying Price and contact details /////////////////////////////////////////////
        logger.info("Validate: " + contract.symbol());

        ContractDetails cd = twsCon.fetchContractDetailsSynchronously(contract).getFirst();

        if (cd == null) {
            logger.severe("could not find the underlying");
            throw new RuntimeException();
        }

        logger.info("Validated: " + cd.longName());

        // request the actual underlying price
        OrderHelper orderHelperData = new OrderHelper();
        OptionDetails stk = twsCon.requestSTKDataSyncFast(cd.contract());

        double underlying_price = orderHelperData.get_most_accurate_price(stk);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US); // No thousand separators
        DecimalFormat df = new DecimalFormat("##.00", otherSymbols);
        logger.info(stk.getDetails().contract().symbol() + " Price: " + df.format(underlying_price));

        /////////////////////////////// Validate Options Chain and expiry and strikes //////////////////////////////////////////

        ArrayList<OptChain> df_chain = twsCon.reqOptChainGeneric(cd);

        // select the SMART chain of the underlying's trading class
        Predicate<OptChain> isTradingClass = optionChain -> Objects.equals(optionChain.tradingClass, cd.contract().symbol());
        Predicate<OptChain> isExchange = optionChain -> Objects.equals(optionChain.exchange, "SMART");
        chain = df_chain.stream().filter(isTradingClass).filter(isExchange).toList().getFirst();

        String expiry = helpers.getClosestDate(helpers.getDateFromDTE(front_leg_dte), chain.expirations);
        logger.info("Selected Front expiry date: " + expiry);

        String expiry2 = helpers.getClosestDate(helpers.getDateFromDTE(back_leg_dte), chain.expirations);
        logger.info("Selected Back expiry date: " + expiry2);

        // split the strikes into those below (puts) and above (calls) the underlying price
        Set<Double> strikes = chain.strikes;
        // Collecting to a set drops the sort order, so the lists below are sorted again. A strike
        // equal to the underlying price lands in neither list because both filters are strict.
        List<Double> s = strikes.stream().sorted().collect(Collectors.toSet()).stream().toList();

        final double price = underlying_price;

        Predicate<Double> callpredicated = x -> x < underlying_price;

        List<Double> filteredstrikesputs = s.stream().filter(callpredicated).sorted().collect(Collectors.toList());

        Predicate<Double> callpredicatedcalls = x -> x > price;

        List<Double> filteredstrikescalls = s.stream().filter(callpredicatedcalls).sorted().collect(Collectors.toList());


        logger.info("removing open positions and orders from the strikes.");
        if (config.getString("type").equals("P")) {
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikesputs, expiry, cd.contract().symbol(), "P");
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikesputs, expiry2, cd.contract().symbol(), "P");
        }
        if (config.getString("type").equals("C")) {
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikescalls, expiry, cd.contract().symbol(), "C");
            helpers.removeOpenPositionAndOrderStrike(logger, twsCon, filteredstrikescalls, expiry2, cd.contract().symbol(), "C");
        }
        logger.info("removing open positions and orders from the strikes done");


        // If type is neither P nor C, lists stays empty. Guava's cartesianProduct of no sets
        // yields one empty list, and getFirst on it throws NoSuchElementException.
        List<Set<OptionDetails>> lists = new ArrayList<>();

        List<OptionDetails> shortLeg_expiry_1 = List.of();
        List<OptionDetails> shortLeg_expiry_2 = List.of();

        if (config.getString("type").equals("P")) {
            // backleg_expiry_1 holds the back expiry (expiry2) and backleg_expiry_2 the front
            // expiry (expiry). Only the front options get the delta filter.
            List<OptionDetails> backleg_expiry_1 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikesputs, "P", expiry2, logger, twsCon, debug);
            List<OptionDetails> backleg_expiry_2 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikesputs, "P", expiry, logger, twsCon, debug);

            // short leg candidates on the front expiry: delta between -0.3 and -0.1
            Predicate<OptionDetails> delta_check = optionDetails -> {
                // Bounds are inclusive: front candidates need -0.3 <= delta <= -0.1.
                if (optionDetails.getDelta() <= -0.1) return true;
                return false;
            };

            Predicate<OptionDetails> delta_check2 = optionDetails -> {
                if (optionDetails.getDelta() >= -0.3) return true;
                return false;
            };

            List<OptionDetails> puts = backleg_expiry_2.stream().filter(delta_check.and(delta_check2)).toList();

            logger.info("Front_Short_Put");

            // The order of the sets matters: front short candidates come first and back-expiry
            // options second. So in every product pair getFirst is the front leg and getLast is
            // the back leg.
            lists.add(new HashSet<>(puts));
            lists.add(new HashSet<>(backleg_expiry_1));
        }

        if (config.getString("type").equals("C")) {
            List<OptionDetails> backleg_expiry_1 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikescalls, "C", expiry2, logger, twsCon, debug);
            List<OptionDetails> backleg_expiry_2 = helpers.validateStrikesAndGetGreeksGenericSlowAndOutsideRTH(cd, filteredstrikescalls, "C", expiry, logger, twsCon, debug);

            // short leg candidates on the front expiry: delta between 0.1 and 0.3
            Predicate<OptionDetails> delta_check = optionDetails -> {
                // Bounds are inclusive: front candidates need 0.1 <= delta <= 0.3.
                if (optionDetails.getDelta() >= 0.1) return true;
                return false;
            };

            Predicate<OptionDetails> delta_check2 = optionDetails -> {
                if (optionDetails.getDelta() <= 0.3) return true;
                return false;
            };

            List<OptionDetails> puts = backleg_expiry_2.stream().filter(delta_check.and(delta_check2)).toList();

            logger.info("Front_Short_Call");
            logger.info(puts.toString());

            lists.add(new HashSet<>(puts));
            lists.add(new HashSet<>(backleg_expiry_1));
        }


        //// create combinations

        var test = Sets.cartesianProduct(lists);

        // keep only pairs with the same strike on both legs
        var aa = new ArrayList<>(test).stream().filter((x) -> {
            // Exact double comparison is enough because both legs take their strikes from the same
            // chain list. The product has front × back pairs before this filter.
            if (x.getFirst().getDetails().contract().strike() == x.getLast().getDetails().contract().strike())
                return true;
            return false;
        }).toList();

        logger.info(aa.toString());

        // transform into one big list of pairs
        logger.info("combinations: " + aa.size());
        List<CalendarSpreadCombo> combinations = new ArrayList<>();

        int index = 0;
        for (List<OptionDetails> pair : aa) {
            index++;
            CalendarSpreadCombo spreadCombo = new CalendarSpreadCombo();
            spreadCombo.setIndex(index);
            double midprice = 0.0;
            logger.fine("");
            logger.fine("index: " + index);
            double midf;
            for (OptionDetails od2 : pair) {
                // calc mid price.
                midf = (od2.getAskprice() + od2.getBidprice()) / 2;
                logger.fine(od2.toStringSimple());

                // The leg is assigned by comparing the expiry string, not by its position in the
                // pair.
                if (od2.getDetails().contract().lastTradeDateOrContractMonth().equals(expiry)) {
                    // front
                    spreadCombo.setShort_leg(od2);
                    spreadCombo.setUnderlying(od2.getDetails().contract().symbol());
                    spreadCombo.setRight(od2.getDetails().contract().getRight());
                    spreadCombo.setStrike(od2.getDetails().contract().strike());
                    // Delta and IV are stored as percentages. For example, a delta of -0.2 is
                    // stored as -20.
                    spreadCombo.setShort_strike_delta(od2.getDelta() * 100);
                    spreadCombo.setIv_front(od2.getImpliedVol() * 100);
                    spreadCombo.setExpiration_front(od2.getDetails().contract().lastTradeDateOrContractMonth());

                    midprice = midprice - midf;

                }
                if (od2.getDetails().contract().lastTradeDateOrContractMonth().equals(expiry2)) {
                    spreadCombo.setLong_leg(od2);
                    spreadCombo.setIv_back(od2.getImpliedVol() * 100);
                    // back
                    spreadCombo.setExpiration_back(od2.getDetails().contract().lastTradeDateOrContractMonth());


                    midprice = midprice + midf;
                }
            }

            String optionstratlink = helpers.buildCalOptionStratURLNoPrice(spreadCombo.getLong_leg(), spreadCombo.getShort_leg());
            spreadCombo.setOptionStratURL(optionstratlink);

            spreadCombo.setMidprice(midprice);
            // For example, back DTE 30 minus front DTE 9 gives 21.
            spreadCombo.setDays_difference(helpers.getDTEfromString(spreadCombo.getExpiration_back()) - helpers.getDTEfromString(spreadCombo.getExpiration_front()));
            // Front IV over back IV. For example, 18 / 15 gives 1.2. A back IV of 0 yields
            // Infinity or NaN instead of an exception.
            spreadCombo.setIv_ratio(spreadCombo.getIv_front() / spreadCombo.getIv_back());
            combinations.add(spreadCombo);
        }

        // Sorts ascending, then reverses, so the highest strike comes first. reversed() returns a
        // reversed view of the list.
        combinations.sort(Comparator.comparing(CalendarSpreadCombo::getStrike));
        combinations = combinations.reversed();
        logger.info(combinations.toString());

        output.a();
        output.a(combinations);

        ExcelHelper excelHelper = new ExcelHelper();
        String path = excelHelper.save_to_Excel_cal(combinations, outputSheet);

        ///////// open the saved excel file
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(path));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
