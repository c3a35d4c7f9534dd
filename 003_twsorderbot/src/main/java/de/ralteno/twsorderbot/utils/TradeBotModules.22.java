package de.ralteno.twsorderbot.utils;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.time.DayOfWeek;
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
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds the language strings used for log lines, GUI subtitles and exception messages; it must be
 * set before executeBMDS1Trade runs, because the trade path reads it on almost every step.
 */
public class TradeBotModules {
    LanguageLoader lang_strings;

    /**
     * This function executes the Broken Metal Down System 1.<br>
     * 1. Checks the market condition. <br>
     * 2. Selects a SPXW 0 DTE put and call credit spread. <br>
     * 3. Enters both spreads leg by leg and waits for the fill. <br>
     * 4. Optionally sends a Telegram notification.
     *
     */
    public void executeBMDS1Trade(
            Logger logger,
            EWrapperImpl impl,
            PropertiesConfiguration config,
            TrafficLightPanel traffic_light_panel,
            JTextArea ask_price_field_main
    ) {


        // INITIALIZATION
        String aux_exchange = "CBOE";
        String symbol = "SPX";
        String trading_class = "SPXW";
        String account_id = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        // getInt without a default throws NoSuchElementException when the key is absent, so
        // "contracts_multiplier" is required. "debug" above falls back to false.
        int contracts_limit = config.getInt("contracts_multiplier");
        ContractHelper contractHelper;

        // GUI
        traffic_light_panel.all_gray();
        // All lights are reset first so that each stage below turns its own light orange, then
        // green or red, in the order the steps run.
        traffic_light_panel.wait_green();


        Contract underlying;
        {
            // INITIALIZATION
            // get helpers
            contractHelper = new ContractHelper();
            underlying = contractHelper.get_SPX_index();
            // A second instance is used for reconnecting and price lookup; it gets the same
            // language loader so its messages match this one.
            TradeBotModules trade_bot_modules = new TradeBotModules();
            // set language
            trade_bot_modules.setLanguagFile(this.lang_strings);
            Helpers helper = new Helpers();
            OrderHelper orderHelper = new OrderHelper();
            {
                // validate TWS connection
                if (!impl.isConnected()) {
                    // Only the local reference is replaced on reconnect; the caller's impl still
                    // points to the old wrapper.
                    impl = trade_bot_modules.reconnectTWSifNotConnected(logger, impl, config);
                }
                // The second check covers a reconnect attempt that returned without a live
                // connection; the trade stops here before any market data is requested.
                if (!impl.isConnected()) {
                    // throw exception
                    throw new RuntimeException(this.lang_strings.getStringById("no_connection_to_tws"));
                }

                // print market data conditions
                setMarketDataPrintTimeAndCheckMultipleAccounts(logger, impl, config);
            }
            traffic_light_panel.tws_con_green();

            // find underlying
            traffic_light_panel.ul_pricet_orange();
            ContractDetails underlying_details;
            {

                // find underlying
                logger.info("Validate: " + underlying.symbol());
                List<ContractDetails> contracts = impl.fetchContractDetailsSynchronously(underlying);
                // An empty result makes getFirst() throw NoSuchElementException, which ends the
                // trade the same way as the explicit exception below.
                underlying_details = contracts.getFirst();
                if (underlying_details == null) {
                    throw new RuntimeException("could not find the underlying");
                }
                else {
                    logger.info("Validated: " + underlying_details.longName());
                }}

            // get underlying price
            double last_price = trade_bot_modules.getAndPrintUnderlyingPrice(
                    logger,
                    impl,
                    underlying,
                    underlying_details
            );
            traffic_light_panel.ul_price_subtitle(underlying.symbol() + ": " + last_price);
            traffic_light_panel.ul_price_green();

            // further get market data for the underlying
            impl.setMarketdatatype(1);
            try {
                // The pause comes right after the market data type change and before the market
                // condition check requests more data. An interrupt is rethrown unchecked and
                // aborts the trade.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // check market conditions
            traffic_light_panel.indicator_orange();
            // Any exception from the condition check aborts the trade before option chains are
            // requested, so no order is sent.
            checkMarketConditionBMDS2(
                    logger,
                    impl,
                    config,
                    underlying_details
            );
            traffic_light_panel.indicator_green();

            // get Option Chains
            traffic_light_panel.chain_orange();
            ArrayList<OptChain> opt_chains = impl.reqOptChainGeneric(underlying_details);

            // filter option chains for SPXW contracts on CBOE
            Predicate<OptChain> spxTradingClassFilter = o -> Objects.equals(o.tradingClass, trading_class);
            Predicate<OptChain> spxExchangeFilter = o -> Objects.equals(o.exchange, aux_exchange);
            // Only chains with trading class SPXW listed on CBOE are kept; the first match is
            // used, and an empty list throws NoSuchElementException.
            List<OptChain> spx_expiries = opt_chains.stream()
                    .filter(spxTradingClassFilter)
                    .filter(spxExchangeFilter)
                    .toList();
            OptChain spx_option_chain = spx_expiries.getFirst();

            // get the expiry date for 0 DTE
            String dte_string = helper.getDTEString(0);
            logger.fine("filter for expiry date: " + dte_string);
            // Without a chain entry for today's expiry the trade stops in the else branch with a
            // red chain light.
            if (spx_option_chain.expirations.contains(dte_string)) {
                logger.info(this.lang_strings.getStringById("con_found"));
                // keep only the strikes within $ 800 below and above the current price
                Set<Double> strikes = spx_option_chain.strikes;
                final double underlying_strike = last_price;
                // Both bounds equal the last price. Puts take strikes strictly below it and calls
                // strictly above it, so a strike exactly at the price belongs to neither side.
                // Example: last price 5900 gives puts in (5100, 5900) and calls in (5900, 6700),
                // both ends excluded.
                final double underlying_strike_from_diff = last_price + 0;

                // strikes below the current price down to $ 800 under it, regarding puts only
                Predicate<Double> strikeFilter = o -> {
                    if (o < underlying_strike_from_diff) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };
                Predicate<Double> strikeFilter2 = o -> {
                    if (o > underlying_strike - 800) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };

                // The lists are sorted ascending and mutable (Collectors.toList), so the helper
                // calls below can remove strikes from them in place.
                List<Double> biggest_strikes = strikes.stream()
                        .filter(strikeFilter.and(strikeFilter2))
                        // sort
                        .sorted()
                        .collect(Collectors.toList());
                logger.fine("Put Strikes:" + biggest_strikes.toString());

                // strikes above the current price up to $ 800 over it, regarding calls only
                Predicate<Double> strikeFilter3 = o -> {
                    if (o > underlying_strike) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };
                Predicate<Double> strikeFilter4 = o -> {
                    if (o < underlying_strike + 800) {
                        return true;
                    }
                    else {
                        return false;
                    }
                };

                List<Double> smallest_strikes = strikes.stream()
                        .filter(strikeFilter3.and(strikeFilter4))
                        // sort
                        .sorted()
                        .collect(Collectors.toList());
                logger.fine("Call Strikes:" + smallest_strikes.toString());

                logger.info("removing open positions and orders from the strikes.");
                helper.removeOpenPositionAndOrderStrike(
                        logger,
                        impl,
                        biggest_strikes,
                        dte_string,
                        symbol,
                        "P"
                );
                helper.removeOpenPositionAndOrderStrike(
                        logger,
                        impl,
                        smallest_strikes,
                        dte_string,
                        symbol,
                        "C"
                );
                logger.info("removing open positions and orders from the strikes done");
                traffic_light_panel.chain_subtitle(this.lang_strings.getStringById("open_trades_removed"));

                logger.info("Search for Contracts matching the specified criteria.");
                // get the legs for the trade
                OptionDetails short_put;
                OptionDetails long_put;
                OptionDetails short_call;
                OptionDetails long_call;
                int retry_counter = 0;
                // Up to three selection runs. Only a NoSuchElementException triggers a retry; each
                // failed run waits 30 seconds, and the third failure is rethrown. That means at
                // most 60 seconds of waiting before the trade is abandoned.
                while (true) {
                    try {
                        logger.info("");
                        logger.info("Run Nr.: " + (retry_counter + 1));


                        // Quotes are fetched again on every run, so a retry can pick different
                        // legs than the run before.
                        List<OptionDetails> reversed_put_options = helper.validateStrikesAndGetGreeksSPXWOnlyAsk(biggest_strikes,
                                "P",
                                dte_string,
                                logger, impl,
                                debug
                        );
                        // The put list is reversed for the short put search and reversed back at
                        // the start of the long put search.
                        reversed_put_options = reversed_put_options.reversed();
                        List<OptionDetails> call_options = helper.validateStrikesAndGetGreeksSPXWOnlyAsk(smallest_strikes,
                                "C",
                                dte_string,
                                logger, impl,
                                debug
                        );

                        // short leg: mid price between 1.35 and 3.05, closest to 2.2
                        Predicate<OptionDetails> tPriceFilterShort = o -> {
                            // The short leg uses the mid price. Only mids from 1.35 to 3.05
                            // inclusive qualify, and the one closest to 2.2 wins. Example: mids
                            // 1.80 and 2.50 are 0.40 and 0.30 away, so 2.50 is chosen.
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price <= 3.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> priceFilterShort = o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price >= 1.35) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> priceComparatorShort = Comparator.comparingDouble(o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            return Math.abs(price - 2.2);
                        });
                        short_put = reversed_put_options.stream()
                                .filter(tPriceFilterShort)
                                .filter(priceFilterShort)
                                .min(priceComparatorShort)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"
                                ));
                        logger.info("SP      : " + short_put.toStringSimple());

                        // cheap long put: ask of 0.05, strike closest to the underlying price
                        reversed_put_options = reversed_put_options.reversed();
                        // Together with the next filter this keeps only options whose ask is
                        // exactly 0.05. Among those, the strike closest to the underlying price is
                        // taken.
                        Predicate<OptionDetails> priceFilterLongCheap = o -> {
                            double price = o.getAskprice();
                            if (price <= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> priceFilterLongCheap2 = o -> {
                            double price = o.getAskprice();
                            if (price >= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> priceComparatorCheap2 = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - underlying_strike);
                        });
                        OptionDetails long_put_cheap = reversed_put_options.stream()
                                .filter(priceFilterLongCheap)
                                .filter(priceFilterLongCheap2)
                                .min(priceComparatorCheap2)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"
                                ));

                        logger.info("LP Cheap: " + long_put_cheap.toStringSimple());

                        double short_put_strike = short_put.getDetails().contract().strike();
                        // The distance candidate must lie 90 to 100 points below the short put,
                        // both ends included, preferring exactly 100. Example: short put 5800
                        // allows strikes 5700 to 5710, and 5700 is preferred.
                        Predicate<OptionDetails> long_put_distance_filter = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price <= short_put_strike - 90) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> long_put_distance_filter2 = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price >= short_put_strike - 100) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> long_put_distance_comparator = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - (short_put_strike - 100));
                        });
                        OptionDetails long_put_distance = reversed_put_options.stream()
                                .filter(long_put_distance_filter)
                                .filter(long_put_distance_filter2)
                                .min(long_put_distance_comparator)
                                .orElseThrow(
                                        () -> new NoSuchElementException(
                                                this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"
                                        )
                                );

                        logger.info("LP Dist : " + long_put_distance.toStringSimple());

                        long_put = long_put_distance;
                        // Of the two long put candidates, the higher strike wins, which gives the
                        // narrower put spread. On equal strikes the distance candidate is kept.
                        if (long_put_cheap.getDetails().contract().strike() > long_put_distance.getDetails().contract().strike()) {
                            long_put = long_put_cheap;
                        }
                        logger.info("LP      : " + long_put.toStringSimple());

                        // get call side:
                        Predicate<OptionDetails> tPriceFilterShortCall = o -> {
                            // The call side uses the same mid price band and 2.2 target as the
                            // short put.
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price <= 3.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> priceFilterShortCall = o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            if (price >= 1.35) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> priceComparatorShortCall = Comparator.comparingDouble(o -> {
                            double price = (o.getBidprice() + o.getAskprice()) / 2;
                            return Math.abs(price - 2.2);
                        });
                        short_call = call_options.stream()
                                .filter(tPriceFilterShortCall)
                                .filter(priceFilterShortCall)
                                .min(priceComparatorShortCall)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"
                                ));

                        logger.info("SC      : " + short_call.toStringSimple());

                        Predicate<OptionDetails> priceFilterLongCheapCall = o -> {
                            double price = o.getAskprice();
                            if (price <= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> priceFilterLongCheap2Call = o -> {
                            double price = o.getAskprice();
                            if (price >= 0.05) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> priceComparatorCheap2Call = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - underlying_strike);
                        });
                        OptionDetails long_call_cheap = call_options.stream()
                                .filter(priceFilterLongCheapCall)
                                .filter(priceFilterLongCheap2Call)
                                .min(priceComparatorCheap2Call)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"
                                ));

                        logger.info("LC Cheap: " + long_call_cheap.toStringSimple());

                        double short_call_strike = short_call.getDetails().contract().strike();

                        // The call distance candidate must lie 90 to 100 points above the short
                        // call, both ends included, preferring exactly 100. Example: short call
                        // 6000 allows 6090 to 6100, and 6100 is preferred.
                        Predicate<OptionDetails> long_call_distance_filter = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price <= short_call_strike + 100) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Predicate<OptionDetails> long_call_distance_filter2 = o -> {
                            double price = o.getDetails().contract().strike();
                            if (price >= short_call_strike + 90) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        };
                        Comparator<OptionDetails> long_call_distance_comparator = Comparator.comparingDouble(o -> {
                            return Math.abs(o.getDetails().contract().strike() - (short_call_strike + 100));
                        });
                        OptionDetails long_call_distance = call_options.stream()
                                .filter(long_call_distance_filter)
                                .filter(long_call_distance_filter2)
                                .min(long_call_distance_comparator)
                                .orElseThrow(() -> new NoSuchElementException(
                                        this.lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"
                                ));

                        logger.info("LC Dist : " + long_call_distance.toStringSimple());

                        long_call = long_call_distance;
                        // Of the two long call candidates, the lower strike wins, which gives the
                        // narrower call spread. On equal strikes the distance candidate is kept.
                        if (long_call_cheap.getDetails().contract().strike() < long_call_distance.getDetails().contract().strike()) {
                            long_call = long_call_cheap;
                        }
                        logger.info("LC      : " + long_call.toStringSimple());


                        call_options = call_options.reversed();
                        break;
                    } catch (NoSuchElementException e) {
                        retry_counter += 1;
                        if (retry_counter == 3) {
                            throw e;
                        }
                        logger.info(this.lang_strings.getStringById("no_con_found_retry"));
                        logger.info(e.getMessage());
                        // wait 30 seconds
                        try {
                            TimeUnit.SECONDS.sleep(30);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }

                logger.info("Contracts Selected.");
                // fetch the full contracts of the selected legs
                long_put.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(long_put.getDetails().contract())
                                .getFirst().contract()
                );
                short_put.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(short_put.getDetails().contract())
                                .getFirst().contract()
                );
                long_call.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(long_call.getDetails().contract())
                                .getFirst().contract()
                );
                short_call.getDetails().contract(
                        impl.fetchContractDetailsSynchronously(short_call.getDetails().contract())
                                .getFirst().contract()
                );

                logger.info("Details received.");
                // Only the short legs get fresh option details. The long legs keep the quotes from
                // the selection run.
                short_put = orderHelper.getOptionDetails(
                        short_put.getDetails(),
                        impl
                );
                short_call = orderHelper.getOptionDetails(
                        short_call.getDetails(),
                        impl
                );
                logger.info("Short Put:");
                logger.info(short_put.toStringSimple());
                logger.info("Long Put:");
                logger.info(long_put.toStringSimple());
                logger.info("Short Call:");
                logger.info(short_call.toStringSimple());
                logger.info("Long Call:");
                logger.info(long_call.toStringSimple());

                logger.info("Entry Put Side:");
                // GUI
                traffic_light_panel.chain_green();
                traffic_light_panel.transmit_orange();

                // entry Day of week offset
                // order complete leg by leg
                double bmds_mid_point_shift = 100;
                // The day of the week sets the shift passed to the entry orders. Saturday and
                // Sunday fall through and keep the default of 100.
                DayOfWeek day_of_week = helper.nowZonedDateTime().getDayOfWeek();
                if (day_of_week.equals(DayOfWeek.MONDAY)) {
                    bmds_mid_point_shift = 70;
                }
                else if (day_of_week.equals(DayOfWeek.TUESDAY)) {
                    bmds_mid_point_shift = 100;
                }
                else if (day_of_week.equals(DayOfWeek.WEDNESDAY)) {
                    bmds_mid_point_shift = 85;
                }
                else if (day_of_week.equals(DayOfWeek.THURSDAY)) {
                    bmds_mid_point_shift = 75;
                }
                else if (day_of_week.equals(DayOfWeek.FRIDAY)) {
                    bmds_mid_point_shift = 80;
                }

                // The put spread is entered before the call spread. Both sides use the same
                // contract count, shift and the literal arguments false and 4. The long leg is
                // passed before the short leg.
                int put_entry_order_id = orderHelper.entry_order_complete_leg_by_leg(
                        logger,
                        impl,
                        account_id,
                        config.getString("nickname"),
                        contracts_limit,
                        bmds_mid_point_shift,
                        false,
                        4,
                        long_put,
                        short_put
                );

                logger.info("Entry Call Side:");
                int call_entry_order_id = orderHelper.entry_order_complete_leg_by_leg(
                        logger,
                        impl,
                        account_id,
                        config.getString("nickname"),
                        contracts_limit,
                        bmds_mid_point_shift,
                        false,
                        4,
                        long_call,
                        short_call
                );

                logger.info("Wait for Fill.");
                // GUI
                traffic_light_panel.transmit_green();
                traffic_light_panel.wait_for_fill_orange();



                // The two orders are waited on one after the other: the put order first, then the
                // call order, each with 5 as the wait argument.
                OpenOrderDetails put_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(
                        put_entry_order_id,
                        5,
                        impl, logger, this.lang_strings
                );
                OpenOrderDetails call_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(
                        call_entry_order_id,
                        5,
                        impl, logger, this.lang_strings
                );

                logger.info("calls entry order: ");
                logger.info(call_entry_order.toString());

                logger.info("puts entry order: ");
                logger.info(put_entry_order.toString());

                // GUI
                traffic_light_panel.wait_for_fill_green();
                traffic_light_panel.attach_exit_orders_green();
                //if entry orders are filled - continue
                if (put_entry_order.getFilled().longValue() > 0 && call_entry_order.getFilled().longValue() > 0 ) {


                   // The Telegram message is optional and off unless "send_telegram_notification"
                   // is true. It needs "telegram_chat_id" and "nickname_human" from the config.
                   if (config.getBoolean("send_telegram_notification", false)) {
                       TelegramHelpers tg_helper = new TelegramHelpers();
                       StringBuilder sb = new StringBuilder();
                       sb.append("Entry " + config.getString("nickname_human") + " Trade");
                       sb.append(System.lineSeparator());
                       sb.append(this.lang_strings.getStringById("entry_and_exit_orders_created"));
                       sb.append(System.lineSeparator());
                       tg_helper.sendMessageToUserID(
                               config.getString("telegram_chat_id"),
                               sb.toString(),
                               logger
                       );
                   }
                    // wait in seconds
                    try {
                        // A 5 second pause before the method returns after a successful entry. An
                        // interrupt is rethrown unchecked.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // show error message
                    traffic_light_panel.transmit_red();
                    traffic_light_panel.transmit_subtitle(this.lang_strings.getStringById("entry_not_filled"));
                    // The GUI is set to red before the exception, so the panel shows the failure
                    // even if the caller only logs it.
                    throw new RuntimeException(this.lang_strings.getStringById("entry_not_filled"));
                }

            }
            else {
                // Reached when today's expiry is missing from the chosen chain. The expiry string
                // is shown in both the subtitle and the exception message.
                traffic_light_panel.chain_red();
                traffic_light_panel.chain_subtitle(this.lang_strings.getStringById("no_con_found") + " " + dte_string);
                throw new RuntimeException(this.lang_strings.getStringById("no_con_found") + " " + dte_string);
            }
        }

    }

}
