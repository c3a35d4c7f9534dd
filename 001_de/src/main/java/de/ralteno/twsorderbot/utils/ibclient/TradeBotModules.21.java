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
import de.ralteno.twsorderbot.utils.OrderFrame;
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
 * Places a diagonal ratio spread on SPXW index puts through TWS: it selects legs by delta and
 * strike distance, checks a premium ratio, then enters the vertical before the short puts.
 */
public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * Any abort either throws a RuntimeException or returns early; orders are placed only after
     * all four legs are found and the entry condition passes.
     */
    public void execute_Diag_Ratiospread(Logger logger, EWrapperImpl twsInterface, PropertiesConfiguration twsOrderBotProperties, OrderFrame orderFrame, SessionSnapshot sessionSnapshot) {
        String exchange = "CBOE";
        String symbol = "SPXW";

        ContractHelper contractHelper = new ContractHelper();
        Contract contract = contractHelper.get_SPX_index();
        logger.info(sessionSnapshot.toString());

        // The shared panel is reset at the start so no status from an earlier run stays visible.
        OrderStatusPanel orderStatusPanel = orderFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        orderStatusPanel.clearAllTexts();

        // Config/Properties
        String account_id = twsOrderBotProperties.getString("account_id");
        boolean debug = twsOrderBotProperties.getBoolean("debug", false);
        int qty_multiplier = twsOrderBotProperties.getInt("contracts_multiplier");

        // general variables and helpers
        // fix the issue with locales and the decimal separator
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US forces '.' as the decimal separator whatever the system locale is; two
        // decimals are always printed, e.g. 3.2 becomes "3.20".
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Connect to TWS
        if (!twsInterface.isConnected()) {
            // Reconnecting can return a different interface instance, so the local reference is
            // replaced.
            twsInterface = reconnectTWSifNotConnected(logger, twsInterface, twsOrderBotProperties);
        }
        // Checked again after the reconnect attempt; without a connection the panel shows the
        // error and the run aborts.
        if (!twsInterface.isConnected()) {
            orderStatusPanel.setConnectionError();
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, twsInterface, twsOrderBotProperties);
        printNLVandMarginUsage(logger, twsInterface, twsOrderBotProperties);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        // validate the contract
        logger.info("Validate: " + contract.symbol());
        ContractDetails contractDetails = helpers.validateContractWithRetry(twsInterface, logger, contract);
        logger.info("Validated: " + contractDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, twsInterface, contract, contractDetails);
        orderStatusPanel.setPriceText(contract.symbol() + ": " + underlyingPrice);
        orderStatusPanel.setPriceOk();

        orderStatusPanel.setIndicatorOk();

        orderStatusPanel.setSearchWarning();
        orderFrame.verifyLogger();

        ArrayList<OptionChainDetails> chains = twsInterface.reqOptChainGeneric(contractDetails);

        Predicate<OptionChainDetails> filter_by_symbol = chain -> Objects.equals(chain.tradingClass, symbol);
        Predicate<OptionChainDetails> filter_by_exchange = chain -> Objects.equals(chain.exchange, exchange);

        // getFirst throws NoSuchElementException when no chain has trading class SPXW on CBOE;
        // this is before the retry loop, so the run ends with that exception.
        OptionChainDetails defineddetails = chains.stream()
                .filter(filter_by_symbol)
                .filter(filter_by_exchange)
                .toList()
                .getFirst();

        // The short legs need an expiry exactly 7 days out and the long legs one 14 days out; if
        // either is missing from the chain, the run aborts with a search error.
        String expiry_short = helpers.getDTEString(7);
        logger.fine("filter for expiry date: " + expiry_short);


        if (!(defineddetails.expirations.contains(expiry_short))) {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_short);
        } else {
            logger.info(lang_strings.lookup("con_found"));
        }

        String expiry_long = helpers.getDTEString(14);
        logger.fine("filter for expiry date: " + expiry_long);

        if (!(defineddetails.expirations.contains(expiry_long))) {
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_long);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_long);
        } else {
            logger.info(lang_strings.lookup("con_found"));
        }

        // creating an initial buffer for searching strikes
        double spx_price = underlyingPrice;
        // An offset of 0 limits the search to strikes below the current price; the buffer reaches
        // 2000 points down.
        double sp_offset = 0;
        double buffer = 2000;

        // Distance in index points from the helper put strike to each leg of the vertical.
        int strike_width = 30;

        List<Double> puts_sp = new ArrayList<>();
        List<Double> puts_vertical = new ArrayList<>();

        Set<Double> strikes = defineddetails.strikes;


        Predicate<Double> isStrikeLowerThanSPXPriceForSP = strike -> {
            if (strike < spx_price + sp_offset) {
                return true;
            } else {
                return false;
            }
        };
        Predicate<Double> isStrikeHigherThanSPXPriceMinusBuffer = strike -> {
            if (strike > spx_price - buffer) {
                return true;
            } else {
                return false;
            }
        };
        // Keeps strikes strictly between price minus buffer and price plus offset, sorted
        // ascending. Example: price 5000 keeps strikes above 3000 and below 5000.
        List<Double> putStrikesSP = strikes.stream()
                .filter(isStrikeLowerThanSPXPriceForSP.and(isStrikeHigherThanSPXPriceMinusBuffer))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes sp: " + putStrikesSP.toString());

        // remove the strikes where already an open position exists or a trade is in progress
        logger.info("removing open positions and orders from the strikes.");
        // Open positions and orders are matched against the 7-day expiry here, although this list
        // is later quoted at the 14-day expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, twsInterface, putStrikesSP, expiry_short, contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + putStrikesSP.toString());

        Predicate<Double> isStrikeLowerThanSPXPriceForVertical = strike -> {
            if (strike < spx_price + sp_offset) {
                return true;
            } else {
                return false;
            }
        };
        Predicate<Double> isStrikeHigherThanSPXPrice = strike -> {
            if (strike > spx_price - buffer) {
                return true;
            } else {
                return false;
            }
        };

        List<Double> putStrikesVertical = strikes.stream()
                .filter(isStrikeLowerThanSPXPriceForVertical.and(isStrikeHigherThanSPXPrice))
                .sorted()
                .collect(Collectors.toList());
        logger.fine("put strikes vertical: " + putStrikesVertical.toString());

        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, twsInterface, putStrikesVertical, expiry_short, contract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + putStrikesVertical.toString());
        orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));


        int retry_count = 0;
        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionQuote> puts_strikes_all_sp = List.of();
        List<OptionQuote> puts_strikes_all_v = List.of();
        OptionQuote shortPutOption;
        OptionQuote longPutOption;
        OptionQuote longPutOptionV;
        OptionQuote shortPutOptionV;
        while (true) {

            try {
                logger.info("");
                logger.info("Run Nr.: " + (retry_count + 1));

                puts_strikes_all_sp = List.of();
                puts_strikes_all_v = List.of();
                // The naked short put and the helper put are quoted at the 14-day expiry, while
                // the vertical legs use the 7-day expiry.
                puts_strikes_all_sp = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(putStrikesSP, "P", expiry_long, logger, twsInterface, debug);
                puts_strikes_all_v = helpers.validateStrikesAndGetGreeksSPXWGenericSlowAndOutsideRTH(putStrikesVertical, "P", expiry_short, logger, twsInterface, debug);

                // The short put needs a delta between -0.06 and -0.04, inclusive. The one closest
                // to -0.05 wins, and on a tie the first in ascending strike order is kept.
                shortPutOption = puts_strikes_all_sp.stream()
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() <= -0.04) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() >= -0.06) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(strikecandidate -> Math.abs(strikecandidate.getDelta() - (-0.05))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put Naked"));
                logger.info("SP: " + shortPutOption.getShortDescription());

                // The helper put needs a delta between -0.15 and -0.13, inclusive, closest to
                // -0.14; only its strike is used to place the vertical.
                longPutOption = puts_strikes_all_sp.stream()
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() <= -0.13) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .filter(strikecandidate -> {
                            if (strikecandidate.getDelta() >= -0.15) {
                                return true;
                            } else {
                                return false;
                            }
                        })
                        .min(Comparator.comparingDouble(strikecandidate -> Math.abs(strikecandidate.getDelta() - (-0.14))))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + "Helper put"));

                logger.info("Helper Put : " + longPutOption.getShortDescription());

                // The vertical's long strike is the helper put strike plus 30, cast to int and
                // compared with == against double strikes, so only whole-number strikes can match.
                // Example: helper put 4850 gives a long V of 4880 and a short V of 4820, both
                // looked up in the 7-day chain.
                int long_strike = (int) (longPutOption.details.contract().strike() + strike_width);
                // The vertical list holds only strikes below the underlying price, so a helper
                // strike within 30 points of the price finds no long V and forces a retry.
                longPutOptionV = puts_strikes_all_v.stream().filter(strikecandidate -> {
                    if (strikecandidate.details.contract().strike() == long_strike) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put V"));
                logger.info("LP V: " + longPutOptionV.getShortDescription());


                int short_strike = (int) (longPutOption.details.contract().strike() - strike_width);
                shortPutOptionV = puts_strikes_all_v.stream().filter(strikecandidate -> {
                    if (strikecandidate.details.contract().strike() == short_strike) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put V"));
                logger.info("SP V: " + shortPutOptionV.getShortDescription());

                break;
            } catch (NoSuchElementException e) {
                lang_strings.lookup("no_con_found_retry");
                orderFrame.verifyLogger();

                logger.info(e.getMessage());
                retry_count++;
                // At most 5 runs with 30 seconds between them, so about 2 minutes of waiting.
                // After the fifth miss the method returns without setting a search error on the
                // panel.
                if (retry_count == 5) {
                    return;
                }

                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                continue;
            }
        }
        logger.info("Contracts Selected.");

        // Each selected contract is replaced by the first full contract returned by TWS before
        // fresh quotes are requested for the order.
        ContractDetails cd1 = (ContractDetails) twsInterface.fetchContractDetailsSynchronously(shortPutOption.details.contract()).getFirst();
        shortPutOption.details.contract(cd1.contract());
        ContractDetails cd2 = (ContractDetails) twsInterface.fetchContractDetailsSynchronously(longPutOption.details.contract()).getFirst();
        longPutOption.details.contract(cd2.contract());
        ContractDetails cd3 = (ContractDetails) twsInterface.fetchContractDetailsSynchronously(shortPutOptionV.details.contract()).getFirst();
        shortPutOptionV.details.contract(cd3.contract());
        ContractDetails cd4 = (ContractDetails) twsInterface.fetchContractDetailsSynchronously(longPutOptionV.details.contract()).getFirst();
        longPutOptionV.details.contract(cd4.contract());
        logger.info("Details received.");

        OptionQuote shortPutDetails = orderHelper.getOptionDetails(shortPutOption.details, twsInterface);
        OptionQuote shortPutVDetails = orderHelper.getOptionDetails(shortPutOptionV.details, twsInterface);
        OptionQuote longPutVDetails = orderHelper.getOptionDetails(longPutOptionV.details, twsInterface);

        orderFrame.verifyLogger();
        shortPutDetails.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        longPutOption.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        longPutVDetails.getShortDescription();
        orderFrame.verifyLogger();
        orderFrame.verifyLogger();
        shortPutVDetails.getShortDescription();
        orderFrame.verifyLogger();

        orderStatusPanel.setSearchOk();
        orderStatusPanel.setOrderWarning();

        // check the entry condition
        double short_premium = shortPutDetails.getMidPrice() * 2 + shortPutVDetails.getMidPrice();
        double long_premium = longPutVDetails.getMidPrice();
        double ratio_s_l = short_premium / long_premium;
        String str_short_premium = "Short Premium: " + df.format(short_premium);
        orderFrame.verifyLogger();
        String str_long_premium = "Long Premium: " + df.format(long_premium);
        orderFrame.verifyLogger();
        String str_ratio = "Short/Long Premium Ratio: " + df.format(ratio_s_l);
        orderFrame.verifyLogger();

        if (twsOrderBotProperties.getBoolean("check_entry_condition")) {
            // With the check enabled, a ratio below 1.8 ends the run before any order is placed.
            if (ratio_s_l < 1.8) {
                orderFrame.verifyLogger();
                return;
            } else {
                orderFrame.verifyLogger();
            }
        } else {
            orderFrame.verifyLogger();
        }


        // build the buy order
        logger.info("Build and Place buy Order");
        // The vertical's limit is long mid minus short mid plus 0.10. Example: 1.60 - 0.80 + 0.10
        // = 0.90.
        int entry_order_orderid = orderHelper.EntryDSNoExit(shortPutVDetails, longPutVDetails, logger, twsInterface, account_id, qty_multiplier, 0, true, (longPutVDetails.getMidPrice() - shortPutVDetails.getMidPrice()) + 0.1);

        orderStatusPanel.setOrderOk();
        orderStatusPanel.setFillWarning();

        // wait for the buy order
        logger.info("Wait for Fill.");
        OpenOrderDetails buyOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_orderid, 5, twsInterface, logger, lang_strings);
        logger.info("entry order hedge: ");
        logger.info(buyOrderDetails.toString());

        String orderString = "Hedge: " + buyOrderDetails.getStatus() + ", " + buyOrderDetails.getFilled() + ", " + buyOrderDetails.getAvgFillPrice() + "$";
        orderFrame.verifyLogger();

        // The short puts are ordered at twice the multiplier whatever the vertical's fill status
        // was.
        int entry_order_orderid2 = orderHelper.entry_order_diag_ratio_sp(logger, twsInterface, account_id, qty_multiplier * 2, shortPutDetails, longPutVDetails);

        // wait for the sell order
        logger.info("Wait for Fill.");
        OpenOrderDetails sellOrderDetails = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_orderid2, 5, twsInterface, logger, lang_strings);
        logger.info("short put order: ");
        logger.info(sellOrderDetails.toString());

        String orderString2 = "Short Put: " + sellOrderDetails.getStatus() + ", " + sellOrderDetails.getFilled() + ", " + sellOrderDetails.getAvgFillPrice() + "$";
        orderFrame.verifyLogger();

        // Success is judged only by the short put order's filled quantity, and the notification
        // carries only that order's status.
        if ((int) sellOrderDetails.getFilled().longValue() > 0) {
            orderStatusPanel.setFillOk();
            orderStatusPanel.setExitOk();
            if (twsOrderBotProperties.getBoolean("send_telegram_notification", false)) {
                new TelegramNotifier();
                TelegramNotifier.sendMessage(twsOrderBotProperties.getString("telegram_chat_id"), lang_strings.lookup("entry") + " " + twsOrderBotProperties.getString("name") + System.lineSeparator() + orderString2, logger);
            }
        } else {
            orderStatusPanel.setFillError();
            orderStatusPanel.setFillText(lang_strings.lookup("entry_not_filled"));
        }
    }


}
