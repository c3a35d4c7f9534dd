package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.PrimarySnapshotHolder;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
import de.ralteno.twsorderbot.utils.SessionSnapshot;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.TimestampLogFrame;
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
 * Each method runs one complete entry: connect, validate the underlying, check indicators, choose
 * strikes, select quotes, place the order, wait for the fill and notify.
 */
public class TradeBotModules {
    LanguageStrings lang_strings;

    /**
     * Waits until the Eastern run time for an EMA crossing signal with VIX below 30, then sells
     * one same-day SPY option near a target mid: a put on an upward cross, a call on a downward
     * one. Throws on a missing connection, underlying or expiry, and after five failed quote
     * searches.
     */
    public void execute_SPY_TA(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configuration,
                               PrimarySnapshotHolder primarySnapshotHolder,
                               int run_time_hour, int run_time_minute) {
        ContractHelper contractHelper = new ContractHelper();
        new TimeUtils();

        String tradingClass = "SPY";
        String exchange = "SMART";
        Contract contract = contractHelper.get_SPY_etf();

        // These keep their defaults until a signal sets them; the strike filters and quote search
        // below branch on optionRight.
        String optionRight = "";
        double targetMidPrice = 0.0;
        int premiumTarget = 0;


        OrderStatusPanel orderStatusPanel = primarySnapshotHolder.getSnapshot();

        // set ides ui to default
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        String accountCode = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int contractsMultiplier = configuration.getInt("contracts_multiplier");

        // we want english locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // instantiate helpers
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        // Only one reconnect is attempted. The second check stops the run if it did not succeed,
        // before any market data is requested.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configuration);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // connection to Multiple Clients and Request Market Data Type for non live data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configuration);

        orderStatusPanel.setConnectionOk();

        // validate  Underlying contract, get contract id
        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = m_client.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        else {
            logger.info("Validated: " + contractDetails.longName());
        }

        orderStatusPanel.setPriceOk();

        
        TechnIndicators technIndicators = new TechnIndicators();
        // CONDITION BASED TIMER - waits until conditions are met
        orderStatusPanel.setIndicatorWarning();
        // Polls once per minute until the Eastern run time, and only a signal breaks out early.
        // The sleep comes first, so the first evaluation happens at the next minute boundary.
        while (helpers.isBeforeTimeEastern(run_time_hour, run_time_minute, logger)) {

            orderStatusPanel.setIndicatorText(helpers.nowReadable());
            TimeUtils.sleepUntilNextMinute(); // wait for next minute

            boolean vix_below_value = false;
            boolean ema10_ema40_signal_above_pos = false;
            boolean ema10_ema40_signal_below_neg = false;
            // retry_count restarts at zero each minute. A failing calculation is tried at most
            // twice, with a 10-second sleep after each failure, and then the second exception is
            // rethrown and ends the run.
            int retry_count = 0;
            while (true) {
                try {
                    vix_below_value = technIndicators.vix_below_value(logger, m_client, 30);
                    ema10_ema40_signal_above_pos = technIndicators.check_ema10_just_crossed_above_ema40_with_dist(logger, m_client, contractDetails, 0.02);
                    ema10_ema40_signal_below_neg = technIndicators.check_ema10_just_crossed_below_ema40_with_dist(logger, m_client, contractDetails, -0.02);
                    break;
                } catch (Exception e) {
                    primarySnapshotHolder.printLogAndUI("error during condition calc, sleep 10 sec, retry nr: " + retry_count);
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    retry_count++;
                    if (retry_count == 2) {
                        throw e;
                    }
                }
            }

            // exactly one of the two crossing signals must hold
            if (vix_below_value && (ema10_ema40_signal_above_pos ^ ema10_ema40_signal_below_neg)) {
                // An upward cross with the 0.02 distance sells a put aimed at a 0.40 mid with
                // premium target 150. A downward cross sells a call aimed at 0.30 with target 100.
                // The XOR above ensures only one of these two branches runs.
                if (ema10_ema40_signal_above_pos) {
                    optionRight = "P";
                    targetMidPrice = 0.4;
                    premiumTarget = 150;
                }
                if (ema10_ema40_signal_below_neg) {
                    optionRight = "C";
                    targetMidPrice = 0.3;
                    premiumTarget = 100;
                }
                primarySnapshotHolder.printLogAndUI("signal");
                break;
            }
            logger.info("no signal");
        }
        // This is reached when the loop ran out of time without a signal, and also when a signal
        // arrived but the Eastern run time has passed by now. Either way nothing is ordered and
        // the thread sleeps until midnight.
        if (helpers.isAfterTimeEastern(run_time_hour, run_time_minute, logger)) {

            primarySnapshotHolder.printLogAndUI("after start time, sleep until midnight");
            TimeUtils.sleepUntilTomorrow();
            return;
        }
        orderStatusPanel.setIndicatorText("signal");
        orderStatusPanel.setIndicatorOk();

        // Get and print current price of underlying security
        double currentSpyPrice = getAndPrintUnderlyingPrice(logger, m_client, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + currentSpyPrice);

        orderStatusPanel.setSearchWarning();
        // get the contract option chains from the exchange
        ArrayList optionChains = m_client.reqOptChainGeneric(contractDetails);

        // Filter: option chains by trading class and exchange
        Predicate<OptionChainDetails> filterByTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filterByExchange = chain -> Objects.equals(chain.exchange, exchange);
        // Takes the first chain whose trading class and exchange both match. If none matches,
        // getFirst on the empty list throws NoSuchElementException before the expiry check. The
        // cast is needed because optionChains is a raw ArrayList.
        OptionChainDetails optionChain = (OptionChainDetails) optionChains.stream()
                .filter(filterByTradingClass)
                .filter(filterByExchange)
                .toList().getFirst();


        // get dte date as string
        String expDate = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + expDate);

        // is 0dte date in option chain valid expiration dates?
        if(optionChain.expirations.contains(expDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expDate);
            throw new RuntimeException(lang_strings.lookup("no_con_found")  + " " + expDate);
        }

        double currentPrice = currentSpyPrice;

        // filter Strikes
        List<Double> putStrikes = new ArrayList<Double>();
        List<Double> callStrikes = new ArrayList<Double>();

        // read all scraped strikes from optionChain for call and put
        Set<Double> strikes = optionChain.strikes;


        if(optionRight.equals("P")) {
            // Put strikes are kept strictly between price − 50 and price, in ascending order. At
            // 500.3 that is 451 to 500 for whole-number strikes; a strike equal to the price is
            // excluded.
            Predicate<Double> lt = currentPriceAnchored -> {
                if (currentPriceAnchored < currentPrice + 0) {
                    return true;
                } else {
                    return false;
                }
            };

            Predicate<Double> gt = currentPriceAnchored -> {
                if (currentPriceAnchored > currentPrice - 50) {
                    return true;
                } else {
                    return false;
                }
            };
            putStrikes = strikes.stream()
                    .filter(lt.and(gt))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + putStrikes.toString());

            // filter currently open Positions and open orders for Strikes
            logger.info("removing open positions and orders from the strikes.");
            // putStrikes is not reassigned after this call, so the quote search sees whatever this
            // call leaves in the list.
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, putStrikes, expDate, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");

            logger.fine("puts after filter" + putStrikes.toString());
        }
        if(optionRight.equals("C")) {
            // Call strikes are kept strictly between price and price + 50, in ascending order; at
            // 500.3 that is 501 to 550.
            Predicate<Double> lt = currentPriceAnchored -> {
                if (currentPriceAnchored < currentPrice + 50) {
                    return true;
                } else {
                    return false;
                }
            };

            Predicate<Double> gt = currentPriceAnchored -> {
                if (currentPriceAnchored > currentPrice - 0) {
                    return true;
                } else {
                    return false;
                }
            };
            callStrikes = strikes.stream()
                    .filter(lt.and(gt))
                    .sorted()
                    .collect(Collectors.toList());
            logger.fine("call strikes: " + callStrikes.toString());

            // filter currently open Positions and open orders for Strikes
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, m_client, callStrikes, expDate,contract.symbol(), "C");
            logger.info("removing open positions and orders from the strikes done");

            logger.fine("call after filter" + callStrikes.toString());
        }

        // update status UI
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        // Up to five attempts are made, each with fresh quotes. The 5-second sleep below is
        // reached only after a failure, since success breaks out first. The fifth
        // NoSuchElementException is rethrown.
        int count_contracts_retry = 0;
        logger.info("Search for Contracts matching the specified criteria.");
        OptionQuote short_spy_put;
        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (count_contracts_retry + 1));
                List<OptionQuote> optionPositions = List.of();
                if (optionRight.equals("P")) {
                    optionPositions = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(putStrikes, "P", expDate, logger, m_client, debug);
                }
                if (optionRight.equals("C")) {
                    optionPositions = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(callStrikes, "C", expDate, logger, m_client, debug);
                }

                // The lambdas below can only capture effectively final locals, and targetMidPrice
                // is assigned inside the loop above, so this copy is what they use.
                double targetMidPrice_private = targetMidPrice;

                // select the option within 0.1 of the target mid price that is closest to it
                short_spy_put = optionPositions.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.getMidPrice() >= (targetMidPrice_private - 0.1)) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(optionQuote -> {
                            if (optionQuote.getMidPrice() <= (targetMidPrice_private + 0.1)) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(optionQuote -> Math.abs(optionQuote.getMidPrice() - targetMidPrice_private)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));

                logger.info("Short: " + short_spy_put.getShortDescription());
                break;
            } catch (NoSuchElementException ex) {
                count_contracts_retry += 1;
                if (count_contracts_retry == 5) {
                    throw ex;
                }
                logger.info(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
            }
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        logger.info("Contracts Selected.");

        // Get missing details from already validated contracts
        // those details are necessary for placing orders later
        short_spy_put.details.contract(m_client.fetchContractDetailsSynchronously(short_spy_put.details.contract()).getFirst().contract());

        logger.info("Details received.");

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();
        logger.info("Build and Place buy Order");

        int spyPutEntryOrderId = orderHelper.entry_order_complete_leg_by_leg_Short_only_SPY(logger,
                                   m_client, accountCode, configuration.getString("nickname_human"),
                                   contractsMultiplier, premiumTarget, false, true,
                                    false, 4, short_spy_put, 0.01, false, 3);
        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();
        logger.info("Wait for Fill.");
        OpenOrderDetails spyPutEntryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(spyPutEntryOrderId, 5, m_client, logger, lang_strings);

        primarySnapshotHolder.printLogAndUI("sp entry order: ");
        primarySnapshotHolder.printLogAndUI(spyPutEntryOrderDetails.toString());

        // The fill quantity is truncated to int, and any partial fill counts as filled below.
        int spyPutFilledContracts =  (int) spyPutEntryOrderDetails.getFilled().longValue();
        double spyPutAvgEntryPrice = spyPutEntryOrderDetails.getAvgFillPrice();

        // The Telegram message goes out only when something filled and the setting is on; the
        // setting defaults to off.
        if (spyPutFilledContracts > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            // SEND MESSAGE TO TELEGRAM
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                sb.append(System.lineSeparator());
                sb.append("Puts: " + spyPutEntryOrderDetails.getStatus() + ", " + spyPutEntryOrderDetails.getFilled() + ", " + spyPutAvgEntryPrice + "$");
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), sb.toString(), logger);

            }
        }
    }

    /**
     * Opens a same-day XSP four-leg position: a short put and a short call at the truncated
     * current price, a long put 4 below and a long call 4 above. The gates run in order: VIX below
     * 21, intraday up and down moves within 0.9, and a worst-case credit of at least 0.85. A
     * failed gate or five failed searches return without an exception; a missing connection,
     * underlying or today's expiry throws.
     */
    public void execute_MEFW_XSP(Logger logger, EWrapperImpl m_client, PropertiesConfiguration configuration,
                                 TimestampLogFrame timestampLogFrame,
                            SessionSnapshot snapshot) {

        ContractHelper contractHelper = new ContractHelper();

        // define what kind of option spread we want to search for
        String tradingClass = "XSP";
        String exchange = "SMART";
        Contract contract = contractHelper.get_XSP_index();
        

        logger.info(snapshot.toString());

        OrderStatusPanel orderStatusPanel =  timestampLogFrame.getOrder();

     // set ides ui to default
        orderStatusPanel.resetAll();

        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        String accountCode = configuration.getString("account_id");
        boolean debug = configuration.getBoolean("debug", false);
        int contractsMultiplier = configuration.getInt("contracts_multiplier");

        // we want english locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

     // instantiate helpers
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Only one reconnect is attempted; if it fails, the panel shows the connection error
        // before the exception.
        if (!m_client.isConnected()) {
            m_client = reconnectTWSifNotConnected(logger, m_client, configuration);
        }
        if (!m_client.isConnected()) {
            orderStatusPanel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        // connection to Multiple Clients and Request Market Data Type for non live data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, configuration);
        printNLVandMarginUsage(logger, m_client, configuration);
        orderStatusPanel.setConnectionOk();

        // validate  Underlying contract, get contract id
        orderStatusPanel.setPriceWarning();
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = m_client.fetchContractDetailsSynchronously(contract).getFirst();
        if (contractDetails == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        else {
            logger.info("Validated: " + contractDetails.longName());
        }

     // Get and print current price of underlying security
        double currentPrice = getAndPrintUnderlyingPrice(logger, m_client, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + currentPrice);
        orderStatusPanel.setPriceOk();

        TechnIndicators technIndicators = new TechnIndicators();
        // The VIX limit here is 21, stricter than the 30 used in execute_SPY_TA.
        boolean vix_below_value = technIndicators.vix_below_value(logger, m_client, 21);
        if(!vix_below_value) {
            String msg = "VIX above 21";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        // check max move up
        boolean max_move_up_below_value = technIndicators.intraday_max_move_up_percent(logger, m_client, contractDetails, 0.9);
        if(!max_move_up_below_value) {
            String msg = "above intraday max move up.";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        // check max move down
        boolean max_move_down_below_value = technIndicators.intraday_max_move_down_percent(logger, m_client, contractDetails, 0.9);
        if(!max_move_down_below_value) {
            String msg = "above intraday max move down.";
            timestampLogFrame.printLogAndUI(msg);
            orderStatusPanel.setIndicatorError();
            return;
        }

        
        String msg = "Indikator Positiv - Open Trade";
        timestampLogFrame.printLogAndUI(msg);
        orderStatusPanel.setIndicatorText("Signal");
        orderStatusPanel.setIndicatorOk();

        orderStatusPanel.setSearchWarning();
        // get the contract option chains from the exchange
        ArrayList optionChains = m_client.reqOptChainGeneric(contractDetails);


        // Filter: option chains by trading class and exchange
        Predicate<OptionChainDetails> filterByTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainDetails> filterByExchange = chain -> Objects.equals(chain.exchange, exchange);
        // Same selection as in execute_SPY_TA; an empty match throws NoSuchElementException here.
        OptionChainDetails firstChainwithSPXW = (OptionChainDetails) optionChains.stream()
                .filter(filterByTradingClass)
                .filter(filterByExchange)
                .toList().getFirst();


        // get dte date as string
        String expDate = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + expDate);

        // is 0dte today in option chain valid expiration dates?
        if(firstChainwithSPXW.expirations.contains(expDate)) {
            logger.info(lang_strings.lookup("con_found"));
        } else {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expDate);

            throw new RuntimeException(lang_strings.lookup("no_con_found")  + " " + expDate);
        }

        // Despite its name, this holds the current price read above, not a previous close.
        double spyClosePreviousDayPrice = currentPrice;




        // filter Strikes
        List<Double> putStrikes = new ArrayList<Double>();
        List<Double> callStrikes = new ArrayList<Double>();
        // read all scraped strikes from fistChainWithSPXW for call and put
        Set<Double> strikes = firstChainwithSPXW.strikes;
        // Put strikes are kept strictly between price − 10 and price + 5, and call strikes
        // strictly between price − 5 and price + 10. At 583.7 that gives puts 574 to 588 and calls
        // 579 to 593, so both windows hold the short strike and the long strike 4 points away.
        // Narrowing either side to 4 points or less removes a long leg.
        Predicate<Double> lt = currentPrice3 -> {
            if (currentPrice3 < spyClosePreviousDayPrice+5) {
                return true;
            } else {
                return false;
            }
        };

        Predicate<Double> gt = currentPrice3 -> {
            if (currentPrice3 > spyClosePreviousDayPrice-10) {
                return true;
            } else {
                return false;
            }
        };

        //put strikes are the lowest values first
        putStrikes = strikes.stream()
                .filter(lt.and(gt))
                .sorted()
                .collect(Collectors.toList());

        logger.fine("put strikes: " + putStrikes.toString());

        // filter currently open Positions and open orders for Strikes
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, putStrikes, expDate,contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("puts after filter" + putStrikes.toString());


        // Reassigning the predicates does not affect putStrikes, which was already collected with
        // the earlier pair.
        lt = currentPrice3 -> {
            if (currentPrice3 < spyClosePreviousDayPrice+10) {
                return true;
            } else {
                return false;
            }
        };

        gt = currentPrice3 -> {
            if (currentPrice3 > spyClosePreviousDayPrice-5) {
                return true;
            } else {
                return false;
            }
        };

        callStrikes = strikes.stream()
                .filter(lt.and(gt))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("call strikes: " + callStrikes.toString());

        // filter currently open Positions and open orders for Strikes
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, callStrikes, expDate,contract.symbol(), "C");
        logger.info("removing open positions and orders from the strikes done");

        logger.fine("call after filter" + callStrikes.toString());



        // update status UI
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

        // Greek retrieval can contain timeouts. We want to retry then.
        // In these cases we need to get new Contract ids and start the process again.
        int count_contracts_retry = 0;
        logger.info("Search for Contracts matching the specified criteria.");

        OptionQuote short_xsp_put;
        OptionQuote long_xsp_put;
        OptionQuote short_xsp_call;
        OptionQuote long_xsp_call;

        // Each attempt fetches fresh quotes for the same strike lists. Neither the strikes nor
        // currentPrice are recomputed, so a price move during retries does not move the chosen
        // strikes.
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (count_contracts_retry+1));
                List<OptionQuote> xsp_puts = List.of();
                List<OptionQuote> xsp_calls = List.of();

                xsp_puts = helpers.validateStrikesAndGetGreeksXSPBidAsk(putStrikes, "P", expDate, logger, m_client, debug);
                xsp_calls = helpers.validateStrikesAndGetGreeksXSPBidAsk(callStrikes, "C", expDate, logger, m_client, debug);

                // only works when exactly one Contract is found per selection parameters (right, strike, expdate)
                int currentPriceInt = (int) currentPrice;
                logger.info("current price integer " + currentPriceInt);
                // findFirst takes whichever matching quote comes first, so with two quotes at one
                // strike the choice depends on list order.
                short_xsp_put = xsp_puts.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + short_xsp_put.getShortDescription());

                short_xsp_call = xsp_calls.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + short_xsp_call.getShortDescription());

                long_xsp_put = xsp_puts.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt - 4) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put"));
                logger.info("LP: " + long_xsp_put.getShortDescription());

                long_xsp_call = xsp_calls.stream()
                        .filter(optionQuote -> {
                            if (optionQuote.details.contract().strike() == currentPriceInt + 4) {
                                return true;
                            } else {
                                return false;
                            }
                        }).findFirst()
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call"));
                logger.info("LC: " + long_xsp_call.getShortDescription());

                logger.info("Contracts Selected.");
                break;
            } catch (NoSuchElementException ex) {
                timestampLogFrame.printLogAndUI(lang_strings.lookup("no_con_found_retry"));
                logger.info(ex.getMessage());
                count_contracts_retry += 1;
                // After five failed attempts the method returns without an exception, unlike
                // execute_SPY_TA, which rethrows.
                if(count_contracts_retry == 5) {
                    return;
                }
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex2) {
                    throw new RuntimeException(ex2);
                }
            }
        }


        // Get missing details from already validated contracts
        // those details are necessary for placing orders later
        short_xsp_put.details.contract(m_client.fetchContractDetailsSynchronously(short_xsp_put.details.contract()).getFirst().contract());
        short_xsp_call.details.contract(m_client.fetchContractDetailsSynchronously(short_xsp_call.details.contract()).getFirst().contract());
        long_xsp_put.details.contract(m_client.fetchContractDetailsSynchronously(long_xsp_put.details.contract()).getFirst().contract());
        long_xsp_call.details.contract(m_client.fetchContractDetailsSynchronously(long_xsp_call.details.contract()).getFirst().contract());
        logger.info("Details received.");


        // Fresh quotes for all four legs; their bid and ask feed the premium check and the order.
        OptionQuote short_xsp_put_details = orderHelper.getOptionDetails(short_xsp_put.details, m_client);
        OptionQuote short_xsp_call_details = orderHelper.getOptionDetails(short_xsp_call.details, m_client);
        OptionQuote long_xsp_put_details = orderHelper.getOptionDetails(long_xsp_put.details, m_client);
        OptionQuote long_xsp_call_details = orderHelper.getOptionDetails(long_xsp_call.details, m_client);

        // check that premium is at least 0.85$
        double totalCollectedPremiumPrivate = short_xsp_put_details.bidPrice +
                                              short_xsp_call_details.bidPrice -
                                              long_xsp_put_details.askPrice -
                                              long_xsp_call_details.askPrice;
        logger.info("bid/ask premium (worst case): " + df.format(totalCollectedPremiumPrivate));
        if (totalCollectedPremiumPrivate < 0.85) {
            String msg2 = "below minimum premium (0.85$)";
            timestampLogFrame.printLogAndUI(msg2);
            orderStatusPanel.setIndicatorError();
            return;
        } else {

            timestampLogFrame.printLogAndUI("SP: ");
            timestampLogFrame.printLogAndUI(short_xsp_put_details.getShortDescription());
            timestampLogFrame.printLogAndUI("LP: ");
            timestampLogFrame.printLogAndUI(long_xsp_put_details.getShortDescription());
            timestampLogFrame.printLogAndUI("SC: ");
            timestampLogFrame.printLogAndUI(short_xsp_call_details.getShortDescription());
            timestampLogFrame.printLogAndUI("LC: ");
            timestampLogFrame.printLogAndUI(long_xsp_call_details.getShortDescription());
        }

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();
        logger.info("Build and Place buy Order");

        // The worst-case credit computed above is passed as the last argument.
        int entryOrderId = orderHelper.EntryCSNoExit(short_xsp_put_details, short_xsp_call_details,
                                         long_xsp_put_details, long_xsp_call_details, logger, m_client,
                                         accountCode, configuration.getString("nickname_human"),
                                         contractsMultiplier, 0, true, totalCollectedPremiumPrivate);

        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();

        logger.info("Wait for Fill.");
        OpenOrderDetails entryOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId, 5, m_client, logger, lang_strings);

        logger.info("entry order: ");
        logger.info(entryOrderDetails.toString());

        String msg2 = "Short: " + entryOrderDetails.getStatus() + ", " + entryOrderDetails.getFilled();
        timestampLogFrame.printLogAndUI(msg2);
        // Truncated to int as well; any partial fill takes the success branch.
        int filledContracts =  (int) entryOrderDetails.getFilled().longValue();

        if (filledContracts > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();

            // SEND MESSAGE TO TELEGRAM ---
            if (configuration.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotifier = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.lookup("entry") + " " + configuration.getString("name"));
                sb.append(System.lineSeparator());
                sb.append(msg2);
                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), sb.toString(), logger);

            }
        } else {
            // there are no filled orders
            orderStatusPanel.setFillError();
            String msg3 = lang_strings.lookup("entry_not_filled");
            orderStatusPanel.setFillText(msg3);
        }

    }


}
