package de.ralteno.twsorderbot.utils.ibclient;

import com.google.common.collect.Sets;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.StubBase;
import de.ralteno.twsorderbot.utils.CalendarExporter;
import de.ralteno.twsorderbot.utils.CalendarSpreadCombo;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.MarketData;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChain;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;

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
    LanguageStrings lang_strings;

    public void executeCalendarCompanion(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, StubBase stubBase) {
        int FDTE = configuration.getInt("front_dte");
        int BDTE = configuration.getInt("back_dte");
        String export_name = "CalComp";
        boolean DEBUG = configuration.getBoolean("debug", false);

        ArrayList<OptionChain> chains;
        Helpers helpers = new Helpers();

        TradeBotModules tmod = new TradeBotModules();

        //region set up
        if (!impl.isConnected()) {
            impl = tmod.reconnectTWSifNotConnected(logger, impl, configuration);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        //endregion set up

        // connect
        if (impl.isConnected()) {
        } else {
            throw new RuntimeException("Could not Connect to TWS.");
        }

        Contract underlying = new ContractHelper().get_SPY_etf();
        ContractDetails details;

        //region validate the underlying
        String underlyingSymbol = underlying.symbol();
        logger.info("Validate: " + underlyingSymbol);

        // getFirst() throws NoSuchElementException on an empty result. The else branch handles
        // only a null first element.
        if ((details = impl.fetchContractDetailsSynchronously(underlying).getFirst()) != null) {
            logger.info("Validated: " + details.longName());
        } else {
            logger.severe("could not find the underlying");
            throw new RuntimeException();
        }
        //endregion validate the underlying

        OrderHelper orderHelper = new OrderHelper();

        //region get underlying price
        MarketData stockData = impl.requestSTKDataSyncFast(details.contract());
        double underlying_price = orderHelper.get_most_accurate_price(stockData);

        DecimalFormatSymbols dfsu = new DecimalFormatSymbols(Locale.US);    // fixed US format, e.g. French would be 1.234,56
        // Values under 1 print without a leading zero, e.g. .50.
        DecimalFormat df = new DecimalFormat("##.00", dfsu);

        logger.info(stockData.details.contract().symbol() + " Price: " + df.format(underlying_price));
        //endregion get underlying price

        chains = impl.reqOptChainGeneric(details);  // called 1 time only

        //***** Filters *****//
        Predicate<OptionChain> notBlank1 = x -> Objects.equals(x.tradingClass, details.contract().symbol());
        Predicate<OptionChain> exch = x -> Objects.equals(x.exchange, "SMART");
        //***** Filters *****//

        OptionChain optionBlock = chains.stream()
                .filter(notBlank1)
                .filter(exch)
                .toList()
                .getFirst();

        String frontExp = helpers.getDateFromDTE(FDTE);
        // DTE is turned into a date, then snapped to the nearest listed expiry. Front and back may
        // therefore land on the same date.
        String sel_fo_front_date = helpers.getClosestDate(frontExp, optionBlock.expirations);
        logger.info("Selected Front expiry date: " + sel_fo_front_date);

        String backExp = helpers.getDateFromDTE(BDTE);
        String sel_fo_back_date = helpers.getClosestDate(backExp, optionBlock.expirations);
        logger.info("Selected Back expiry date: " + sel_fo_back_date);

        Set<Double> strikes_temp = optionBlock.strikes;
        Set<Double> strikes = strikes_temp.stream()
                .sorted()
                .collect(Collectors.toSet());
        double spot = underlying_price;
        Predicate<Double> lowerPutBound = strike_price -> {
            if (strike_price < underlying_price) {
                return true;
            } else {
                return false;
            }
        };
        // Strikes strictly below spot, sorted ascending here. A strike equal to spot is in neither
        // puts nor calls.
        List<Double> puts = strikes.stream()
                .filter(lowerPutBound)
                .sorted()
                .collect(Collectors.toList());
        Predicate<Double> upperCallBound = strike_price -> {
            if (strike_price > spot) {
                return true;
            } else {
                return false;
            }
        };
        List<Double> calls = strikes.stream()
                .filter(upperCallBound)
                .sorted()
                .collect(Collectors.toList());

        // ****** ****** ****** //
        logger.info("removing open positions and orders from the strikes.");
        if (configuration.getString("type").equals("P")) {
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_front_date, details.contract().symbol(), "P");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_back_date, details.contract().symbol(), "P");

        }
        if (configuration.getString("type").equals("C")) {
            helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, sel_fo_front_date, details.contract().symbol(), "C");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, calls, sel_fo_back_date, details.contract().symbol(), "C");

        }
        logger.info("removing open positions and orders from the strikes done");
        // ****** ****** ****** //

        List<Set<MarketData>> listOfLegs = new ArrayList<>();

        List<MarketData> frontLoopSlice = List.of();
        List<MarketData> backLoopSlice = List.of();

        // For puts, only front legs with delta from -0.3 to -0.1 inclusive are kept. Every back
        // leg stays in, and the strike match pairs them later.
        if (configuration.getString("type").equals("P")) {
            List<MarketData> backLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(puts, "P", sel_fo_back_date, logger, impl, DEBUG);
            List<MarketData> frontLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(puts, "P", sel_fo_front_date, logger, impl, DEBUG);
            Predicate<MarketData> putCond = x -> {
                if (x.getDelta() <= -0.1) {
                    return true;
                } else {
                    return false;
                }
            };
            putCond = putCond.and(x -> {
                if (x.getDelta() >= -0.3) {
                    return true;
                } else {
                    return false;
                }
            });

            // filter for the short leg only for front
            frontLoopSlice = frontLeg.stream()
                    .filter(putCond)
                    .toList();

            logger.info("Front_Short_Put");
            listOfLegs.add(new HashSet<>(frontLoopSlice));
            listOfLegs.add(new HashSet<>(backLeg));
        }

        // For calls, only front legs with delta from 0.1 to 0.3 inclusive are kept. All back legs
        // stay in, as for puts.
        if (configuration.getString("type").equals("C")) {
            List<MarketData> backLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(calls, "C", sel_fo_back_date, logger, impl, DEBUG);
            List<MarketData> frontLeg = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(calls, "C", sel_fo_front_date, logger, impl, DEBUG);
            Predicate<MarketData> callCond = x -> {
                if (x.getDelta() >= 0.1) {
                    return true;
                } else {
                    return false;
                }
            };
            callCond = callCond.and(x -> {
                if (x.getDelta() <= 0.3) {
                    return true;
                } else {
                    return false;
                }
            });

            // filter for the short leg only for front
            frontLoopSlice = frontLeg.stream()
                    .filter(callCond)
                    .toList();

            logger.info("Front_Short_Call");
            logger.info(frontLoopSlice.toString());
            listOfLegs.add(new HashSet<>(frontLoopSlice));
            listOfLegs.add(new HashSet<>(backLeg));
        }

        // generate the cartesian product, keeping only pairs with the same strike
        Set<List<MarketData>> product = Sets.cartesianProduct(listOfLegs);
        // Keeps only pairs with the same strike. E.g. 5 front legs times 40 back legs gives 200
        // pairs, and at most 5 of them survive.
        List<List<MarketData>> combinations = new ArrayList<>(product).stream().filter(x -> {
            if (x.getFirst().details.contract().strike() == x.getLast().details.contract().strike()) {
                return true;
            }
            return false;
        }).toList();
        logger.info(combinations.toString());
        logger.info("combinations: " + combinations.size());

        // each combination holds a front leg and a back leg.
        List<CalendarSpreadCombo> combos = new ArrayList<>();
        // Combo indexes start at 1 and follow the order of combinations.
        int index = 0;
        for (List<MarketData> x : combinations) {
            index = index + 1;
            CalendarSpreadCombo combo = new CalendarSpreadCombo();
            combo.setIndex(index);
            double netPrice = 0.0;
            logger.fine("");
            logger.fine("index: " + index);
            for (MarketData leg : x) {
                // Mid of the quote, e.g. bid 2.10 and ask 2.30 give 2.20.
                double mid_price = (leg.askPrice + leg.bidPrice) / 2;
                logger.fine(leg.getShortDescription());

                // If both selected dates are the same expiry, every leg matches both branches.
                // netPrice then nets to 0 and daysDiff to 0.
                if (leg.details.contract().lastTradeDateOrContractMonth().equals(sel_fo_front_date)) {
                    combo.setFrontLeg(leg);

                    combo.setUnderlying(leg.details.contract().symbol());
                    combo.setRight(leg.details.contract().getRight());
                    combo.setStrike(leg.details.contract().strike());
                    // Delta and IV are stored in percent, e.g. -0.22 becomes -22.
                    combo.setShortStrikeDelta(leg.getDelta() * 100);
                    combo.setIvFront(leg.getImpliedVol() * 100);
                    combo.setExpirationFront(leg.details.contract().lastTradeDateOrContractMonth());

                    // The front leg is sold and the back leg bought, so netPrice is the debit.
                    // E.g. back mid 5.40 minus front mid 3.10 gives 2.30.
                    netPrice = netPrice - mid_price;

                }
                if (leg.details.contract().lastTradeDateOrContractMonth().equals(sel_fo_back_date)) {
                    combo.setBackLeg(leg);
                    combo.setIvBack(leg.getImpliedVol() * 100);
                    combo.setExpirationBack(leg.details.contract().lastTradeDateOrContractMonth());
                    netPrice = netPrice + mid_price;
                }
            }
            String hyperlink = helpers.buildCalOptionStratURLNoPrice(
                    combo.getBackLeg(),
                    combo.getFrontLeg()
            );
            combo.setOptionStratUrl(hyperlink);

            combo.setMidprice(netPrice);
            // E.g. back at 45 DTE and front at 30 DTE gives 15.
            int daysDiff = helpers.getDTEfromString(combo.getExpirationBack()) - helpers.getDTEfromString(combo.getExpirationFront());
            combo.setDaysDifference(daysDiff);
            // Both IVs are in percent, e.g. 18 / 15 = 1.2. A back IV of 0 gives Infinity or NaN.
            combo.setIvRatio(combo.getIvFront() / combo.getIvBack());
            combos.add(combo);
        }

        // sorting the combos
        // Sort the combos by strike (highest to lowest).
        combos.sort(Comparator.comparing(CalendarSpreadCombo::getStrike));

        // Print the sorted combos.
        List<CalendarSpreadCombo> sortedCombos = combos.reversed();
        logger.info(sortedCombos.toString());
        stubBase.finish();

        // Export the combos
        CalendarExporter exporter = new CalendarExporter();
        String out = exporter.exportToExcel(sortedCombos, export_name);

        // open the exported file
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(out.toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void executeJBTrade(Logger logger, EWrapperImpl impl, PropertiesConfiguration configuration, OrderStatusPanel orderStatusPanel, JTextArea textArea) {
        String exch = "CBOE";
        String ul = "SPX";
        String tclass = "SPXW";
        String ocaId = "5cent";
        String tradeorderref = "JB";

        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // setup
        Contract underlying = new ContractHelper().get_SPX_index();
        String account = configuration.getString("account_id");
        boolean DEBUG = configuration.getBoolean("debug", false);
        int contracts = configuration.getInt("contracts_multiplier");
        double price_offset = configuration.getDouble("buy_price_offset");

        DecimalFormatSymbols dfsu = new DecimalFormatSymbols(Locale.US);    // fixed US format, e.g. French would be 1.234,56
        DecimalFormat df = new DecimalFormat("#0.00", dfsu);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // connect
        if (!impl.isConnected()) {
            impl = reconnectTWSifNotConnected(logger, impl, configuration);
        }

        if (impl.isConnected()) {
        } else {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, configuration);

        // reached TWS
        orderStatusPanel.setConnectionOk();

        // check the underlying
        orderStatusPanel.setPriceWarning();
        String symbol = underlying.symbol();
        logger.info("Validate: " + symbol);
        ContractDetails details;

        if ((details = impl.fetchContractDetailsSynchronously(underlying).getFirst()) != null) {
            logger.info("Validated: " + details.longName());
        } else {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }

        // check if market is open
        if (helpers.isAfterTimeEastern(16, 0, logger)) {
            throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
        }

        // get underlying price
        double currentPrice = getAndPrintUnderlyingPrice(logger, impl, underlying, details);
        orderStatusPanel.setPriceText(symbol + ": " + df.format(currentPrice));
        orderStatusPanel.setPriceOk();

        if (configuration.getBoolean("check_entry_condition")) {
            orderStatusPanel.setIndicatorWarning();
        } else {
            orderStatusPanel.setIndicatorNeutral();
            orderStatusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
        }
        checkMarketCondition(logger, impl, configuration, details);
        orderStatusPanel.setIndicatorOk();
        impl.setMarketdatatype(1);  // back to real-time data

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        orderStatusPanel.setSearchWarning();
        // order entry
        ArrayList<OptionChain> chains = impl.reqOptChainGeneric(details);
        Predicate<OptionChain> notBlank1 = x -> Objects.equals(x.tradingClass, tclass);
        Predicate<OptionChain> exch1 = x -> Objects.equals(x.exchange, exch);
        OptionChain optionBlock = chains.stream()
                .filter(notBlank1)
                .filter(exch1)
                .toList()
                .getFirst();

        String sel_fo_date = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + sel_fo_date);

        // Requires an exact match for the expiry 7 DTE out. Otherwise the else branch reports the
        // date and throws.
        if (optionBlock.expirations.contains(sel_fo_date)) {
            logger.info(lang_strings.lookup("con_found"));

            Set<Double> strikes = optionBlock.strikes;
            double spot = currentPrice;
            Predicate<Double> lowerPutBound = strike_price -> {
                if (strike_price < currentPrice) {
                    return true;
                } else {
                    return false;
                }
            };
            Predicate<Double> upperputBound = strike_price -> {
                if (strike_price > spot - 300) {
                    return true;
                } else {
                    return false;
                }
            };

            // Strikes strictly between spot - 300 and spot. E.g. spot 5000 keeps 4700 < strike <
            // 5000.
            List<Double> puts = strikes.stream()
                    .filter(lowerPutBound.and(upperputBound))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("put strikes: " + puts.toString());

            // ****** ****** ****** //
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, impl, puts, sel_fo_date, ul, "P");

            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
            // ****** ****** ****** //

            orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int tries = 0;
            List<MarketData> driver;
            // Only a NoSuchElementException from the search block is retried. Once the legs are
            // found, the loop ends through the break or a throw.
            while (true) {
                MarketData SP;
                MarketData LP;
                // catch the no such element exception here

                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (tries + 1));
                    driver = helpers.validateStrikesAndGetGreeksSPXW(puts, "P", sel_fo_date, logger, impl, DEBUG);
                    // Picks the put whose delta is closest to -0.16. It is still rejected below if
                    // it falls outside the allowed band.
                    SP = driver.stream()
                            .min(Comparator.comparingDouble(x -> Math.abs(x.getDelta() - (-0.16))))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));

                    double delta = Math.abs(SP.getDelta());
                    // the specs are -0.16 +- 0.02 for a credit put spread and a narrow spread of 30 points.
                    if (!(delta >= 0.14) || !(delta <= 0.18)) {
                        throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
                    }
                    logger.info("SP: " + SP.getShortDescription());

                    // The long leg sits exactly 30 points below the short strike, e.g. SP 4850
                    // gives 4820. It must also lie in the puts range, so with spot 5000 an SP at
                    // 4725 fails, because 4695 is not above 4700.
                    double higherstrike = SP.details.contract().strike() - 30;
                    LP = driver.stream()
                            .filter(x -> Double.valueOf(x.details.contract().strike()).equals(higherstrike))
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                    logger.info("LP: " + LP.getShortDescription());
                } catch (NoSuchElementException e) {
                    tries = tries + 1;
                    // There are three runs in total, with 30 s pauses between them. The third
                    // failure rethrows the last exception.
                    if (tries == 3) {
                        throw e;
                    }
                    logger.info(lang_strings.lookup("no_con_found_retry"));
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    continue;
                }

                // getFirst() throws if the lookup returns nothing. The full contract replaces the
                // one on the leg before its details are requested.
                Contract contract1 = impl.fetchContractDetailsSynchronously(LP.details.contract()).getFirst().contract();
                LP.details.contract(contract1);

                Contract contract2 = impl.fetchContractDetailsSynchronously(SP.details.contract()).getFirst().contract();
                SP.details.contract(contract2);

                MarketData high_leg = orderHelper.getOptionDetails(LP.details, impl);
                MarketData short_leg = orderHelper.getOptionDetails(SP.details, impl);

                logger.info("Short Put:");
                logger.info(short_leg.getShortDescription());

                logger.info("Long Put:");
                logger.info(high_leg.getShortDescription());

                orderStatusPanel.setOrderOk();
                orderStatusPanel.setOrderWarning();

                logger.info("Build and Place buy Order");
                int orderid = 0;
                // Starts with id 0. The returned id is the one tracked in the poll loop.
                orderid = orderHelper.EntryCSwithLimitOrderGeneric(short_leg, high_leg, ul, contracts, logger, impl, account, price_offset, orderid, tradeorderref, true, ocaId);

                orderStatusPanel.setFillOk();
                orderStatusPanel.setFillWarning();

                OpenOrderDetails o = null;
                int c = 0;
                // Polls once a second for up to 800 times, about 13 min 20 s. A null lookup skips
                // the rest of the pass, including a reprice due on that count.
                while (c < 800) {
                    c = c + 1;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }

                    o = orderHelper.getOrderByOrderId(logger, orderid, impl.getOpenOrderdetails());
                    if (o == null) {
                        // we don't get the orderid from the open order detail fast enough.
                        continue;
                    }

                    // Logs on the first poll and on every fifth one.
                    if (((c % 5) == 0) || c == 1) {
                        logger.info("Order status: " + o.getStatus() + ", filled: " + o.getFilled() + ", remaining: " + o.getRemaining());
                    }

                    // every 200 seconds, we are going to update the order with the current price
                    if (c % 200 == 0) {
                        logger.info("Update order with current price");
                        high_leg = orderHelper.getOptionDetails(high_leg.details, impl);
                        short_leg = orderHelper.getOptionDetails(short_leg.details, impl);

                        o = orderHelper.getOrderByOrderId(logger, orderid, impl.getOpenOrderdetails());
                        // The remaining quantity is narrowed to int for the replacement order.
                        orderid = orderHelper.EntryCSwithLimitOrderGeneric(short_leg, high_leg, ul, (int) o.getRemaining().longValue(), logger, impl, account, price_offset, orderid, tradeorderref, true, ocaId);

                    }

                    if (o.getStatus().equals("Filled")) {
                        break;
                    } else if (o.getStatus().equals("Inactive") || o.getStatus().equals("Cancelled")) {
                        logger.warning("order canceled by the system");
                        break;
                    }
                    if (helpers.isAfterTimeEastern(16, 0, logger)) {
                        logger.warning("Stock Exchange Closed.");
                        break;
                    }
                }

                // Cancellation of the open order happens here.
                if (!o.getStatus().equals("Filled")) {
                    logger.info("request cancel order");
                    impl.cancelOrderbyId(orderid);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // o is the last snapshot from the poll loop and is not read again after the
                // cancel. Logged fills and exit_quantity come from that snapshot.
                logger.info("price: " + o.getAvgFillPrice() + ", qty: " + o.getFilled());
                logger.fine("order status: " + o.getStatus());

                if (o.getFilled().longValue() == 0L) {
                    logger.info("order not filled");
                }

                if (o.getFilled().longValue() > 0L && o.getRemaining().longValue() > 0L) {
                    logger.info("order partial filled");
                }

                if (o.getStatus().equals("Filled")) {
                    logger.info("order completely filled");
                }

                int exit_quantity = (int) o.getFilled().longValue();
                double fill_price = o.getAvgFillPrice();

                // Zero fills go to the else branch, which marks the panel and throws. Partial
                // fills proceed with only the filled quantity.
                if (exit_quantity > 0) {
                    orderStatusPanel.setFilledOk();
                    orderStatusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + exit_quantity + " " + lang_strings.lookup("filled"));
                    orderStatusPanel.setExitWarning();

                    // average position price per contract, rounded to cents
                    double HLfill_price = orderHelper.getAvgPriceOfPosition(short_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    // The position average is divided by the contract multiplier and rounded to
                    // cents. E.g. 512.37 with multiplier "100" gives 5.1237, then 5.12. A
                    // non-numeric multiplier throws NumberFormatException.
                    double cents_per_pip = HLfill_price / Double.valueOf(short_leg.details.contract().multiplier());
                    HLfill_price = Math.round(cents_per_pip * 100.0) / 100.0;
                    logger.info("fill price of the short leg: " + HLfill_price);

                    // the fill price of the combo is also used in the notification.
                    logger.info("fill price of the combo: " + fill_price);

                    // this is always a two leg order
                    orderHelper.ExitJamesBondTrade(short_leg, high_leg, exit_quantity, HLfill_price, logger, impl, account, configuration, underlying, ul, tclass, tradeorderref, ocaId);

                    orderStatusPanel.setExitOk();


                    // Positions are fetched again for each leg. Each average is divided by the
                    // multiplier and rounded to cents, as above.
                    double high_leg_price = orderHelper.getAvgPriceOfPosition(high_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    cents_per_pip = high_leg_price / Double.valueOf(high_leg.details.contract().multiplier());
                    high_leg_price = Math.round(cents_per_pip * 100.0) / 100.0;

                    double short_leg_price = orderHelper.getAvgPriceOfPosition(short_leg.details.contract().conid(), logger, impl.getPositionsSync(logger));

                    cents_per_pip = short_leg_price / Double.valueOf(short_leg.details.contract().multiplier());
                    short_leg_price = Math.round(cents_per_pip * 100.0) / 100.0;

                    // this creates the option strat url for a manual check.
                    String URI = helpers.buildBPSOptionStratURL(high_leg_price, high_leg, short_leg_price, short_leg);
                    logger.info(URI);
                    textArea.append(helpers.nowReadable() + ": " + (lang_strings.lookup("trade_succ_opend") + "\n"));
                    textArea.append(helpers.nowReadable() + ": " + (lang_strings.lookup("quantity") + ": " + exit_quantity + "\n"));
                    textArea.append(helpers.nowReadable() + ": OptionStrat: " + (URI + "\n"));

                    textArea.append("\n");

                    if (configuration.getBoolean("send_telegram_notification", false)) {
                        TelegramNotifier tn = new TelegramNotifier();
                        StringBuilder message = new StringBuilder();
                        message.append(lang_strings.lookup("entry") + " " + configuration.getString("nickname") + " Trade");
                        message.append(System.lineSeparator());
                        // The combo average fill price uses the "#0.00" format, e.g. 1.85.
                        message.append(lang_strings.lookup("price") + ": " + df.format(fill_price));
                        message.append(System.lineSeparator());
                        message.append(lang_strings.lookup("quantity") + ": " + exit_quantity);
                        message.append(System.lineSeparator());
                        message.append(URI);
                        tn.sendMessage(configuration.getString("telegram_chat_id"), message.toString(), logger);
                    }

                    try {
                        // A 5 s pause before returning after a successful entry.
                        Thread.sleep(5000); // delay for 5 seconds
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    orderStatusPanel.setOrderError();
                    orderStatusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
                    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
                }
                // Leaves the search loop after one entry attempt, so at most one order is placed
                // per call.
                break;
            }
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + sel_fo_date);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + sel_fo_date);
        }
    }
}
