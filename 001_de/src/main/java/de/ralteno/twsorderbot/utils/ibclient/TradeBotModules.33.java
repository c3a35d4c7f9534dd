package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionChain;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderFillStatus;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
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

public class TradeBotModules {

    LanguageStrings lang_strings;

    /**
     * Runs one BMDS1 entry: connect, price check, BMDS2 market check, leg search, two leg-by-leg
     * credit spread entries, then a fill wait. It returns normally only when both sides report a
     * fill; every other outcome ends in an exception.
     */
    public void executeBMDS1Trade(Logger logger_bmds1, EWrapperImpl client_bmds1, PropertiesConfiguration argv, OrderStatusPanel os, JTextArea jTextArea) {

        String symbol = "SPX";
        String tradingClass = "SPXW";
        String exchange = "CBOE";
        String account = argv.getString("account_id");
        boolean paper_trade = argv.getBoolean("debug", false);
        int multiplier = argv.getInt("contracts_multiplier");
        //reset panel
        os.resetAll();
        os.setEntryOk();
        //handles to utilities
        Contract spx_index = new ContractHelper().get_SPX_index();
        //other "handles"
        TradeBotModules tbm = new TradeBotModules();
        // lang_strings is read for messages throughout, so it must be set on this object before
        // the method runs. The helper instance receives the same strings.
        tbm.setLanguagFile(lang_strings);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // connect to TWS again if needed.
        if (!client_bmds1.isConnected()) {

            // The parameter is replaced by the returned client, and every later call uses that
            // one.
            client_bmds1 = tbm.reconnectTWSifNotConnected(logger_bmds1, client_bmds1, argv);

        }
        if (!client_bmds1.isConnected()) {
            //give up
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger_bmds1, client_bmds1, argv);
        os.setConnectionOk();
        // Each status step is set to Warning while it runs and to Ok once it passes. The price
        // step starts here.
        os.setPriceWarning();

        logger_bmds1.info("Validate: " + spx_index.symbol());
        // An empty result throws from getFirst before the null check below is reached.
        ContractDetails spx_daily_contract = client_bmds1.fetchContractDetailsSynchronously(spx_index).getFirst();

        if (spx_daily_contract != null) {
            logger_bmds1.info("Validated: " + spx_daily_contract.longName());
        } else {
            throw new RuntimeException("could not find the underlying");
        }

        double underlying_price = tbm.getAndPrintUnderlyingPrice(logger_bmds1, client_bmds1, spx_index, spx_daily_contract);
        os.setPriceText(spx_index.symbol() + ": " + underlying_price);
        os.setPriceOk();
        //-------------------------------------------------------------------------------------
        // BMDS2
        // Check the market condition before the trade.
        //-------------------------------------------------------------------------------------
        // request live market data
        client_bmds1.setMarketdatatype(1);
        //give TWS a moment after the market data switch:
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        os.setIndicatorWarning();

        checkMarketConditionBMDS2(
                logger_bmds1,
                client_bmds1,
                argv,
                spx_daily_contract
        );

        os.setIndicatorOk();
        //-------------------------------------------------------------------------------------
        // BMDS1
        // Find short contracts with a mid price close to 2,2 expiring today (0 DTE).
        // After that find Long Contracts at the following conditions:
        //      90 to 100 Points away from the short leg.
        //      Cheapest options with a price of 5 Cent closest to the underlying.
        //      Of both, the strike closer to the short leg is used.
        //-------------------------------------------------------------------------------------
        os.setSearchWarning();

        ArrayList<OptionChain> chains = client_bmds1.reqOptChainGeneric(spx_daily_contract);
        //find the SPXW chain on CBOE
        Predicate<OptionChain> filter_by_td_symbol = h -> Objects.equals(h.tradingClass, tradingClass);
        Predicate<OptionChain> filter_by_exchange = h -> Objects.equals(h.exchange, exchange);

        // getFirst throws NoSuchElementException when no SPXW chain on CBOE is returned. This
        // happens outside the retry loop, so it is not retried.
        OptionChain chain = chains.stream()
                .filter(filter_by_td_symbol)
                .filter(filter_by_exchange)
                .toList()
                .getFirst();
        // find the right expiry
        String expiry = helpers.getDTEString(0);
        logger_bmds1.fine("filter for expiry date: " + expiry);
        //check if there is an option for this expiration available, if not abort
        if (!chain.expirations.contains(expiry)) {
            os.setSearchError();
            os.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
        }
        logger_bmds1.info(lang_strings.lookup("con_found"));

        // sort options by type C and P
        // sort complete strike_list for puts and calls
        Set<Double> tt = chain.strikes;

        //for puts and calls: underlying_price is used.

        //build the put strike list of price below the underlying (up to 800 points)
        Predicate<Double> check_under_put = d -> d < underlying_price;
        // A put strike must lie strictly between underlying - 800 and the underlying. With the
        // underlying at 5900.3, that means 5100.3 < strike < 5900.3. A strike equal to the
        // underlying price lands in neither list.
        Predicate<Double> check_above_put = d -> d > (underlying_price - 800);

        List<Double> put_strikes = tt.stream().filter(check_under_put.and(check_above_put)).sorted().collect(Collectors.toList());
        logger_bmds1.fine("Put Strikes:" + put_strikes.toString());

        //build the call strike list of price above the underlying (up to 800 points)
        Predicate<Double> check_above_call = d -> d > underlying_price;
        Predicate<Double> check_under_call = d -> d < underlying_price + 800;

        List<Double> call_strikes = tt.stream().filter(check_above_call.and(check_under_call)).sorted().collect(Collectors.toList());
        logger_bmds1.fine("Call Strikes:" + call_strikes.toString());

        //remove open positions and open orders
        logger_bmds1.info("removing open positions and orders from the strikes.");
        //helper for removing strikes already in orders or positions
        helpers.removeOpenPositionAndOrderStrike(logger_bmds1, client_bmds1, put_strikes, expiry, symbol, "P");
        // Both calls work on put_strikes and call_strikes themselves. They run once, before the
        // retries, so strikes are not checked against positions and orders again between attempts.
        helpers.removeOpenPositionAndOrderStrike(logger_bmds1, client_bmds1, call_strikes, expiry, symbol, "C");
        logger_bmds1.info("removing open positions and orders from the strikes done");
        os.setSearchText(lang_strings.lookup("open_trades_removed"));

        //*********************************************************************************************************
        // find the short positions (mid price of 2,2 $ each) and their long wings
        //*********************************************************************************************************
        logger_bmds1.info("Search for Contracts matching the specified criteria.");

        OptionQuote short_put = null, long_put = null, short_call = null, long_call = null;
        // Up to three attempts are made. A NoSuchElementException from any of the six picks
        // abandons the attempt, and all four legs are searched again.
        int re_tries = 0;
        do {

            try {
                OptionQuote long_put_cheap = null, long_call_cheap = null, long_call_distance = null, long_put_distance = null;

                logger_bmds1.info("");
                logger_bmds1.info("Run Nr.: " + (re_tries + 1));
                //*********************************************************************************************************
                // Get Side's Contracts by Looking for the price
                //*********************************************************************************************************

                List<OptionQuote> all_puts = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", expiry, "SPX", logger_bmds1, client_bmds1, paper_trade).reversed();
                // Quotes are requested again on every attempt, so a retry after the 30 second
                // pause works with fresh prices.
                List<OptionQuote> all_calls = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", expiry, "SPX", logger_bmds1, client_bmds1, paper_trade);

                //-------------------------------------------------------------------------------------
                // find each wing of the iron condor
                //-------------------------------------------------------------------------------------
                short_put = all_puts.stream()
                        .filter(p -> ((p.bid + p.ask) / 2) <= 3.05) // max price filter
                        .filter(p -> ((p.bid + p.ask) / 2) >= 1.35) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(((e.bid + e.ask) / 2) - 2.20))) // best match for a mid price of 2.20
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                // The pick above admits mids from 1.35 to 3.05, inclusive, and keeps the one
                // nearest 2.20. A bid of 2.10 and an ask of 2.40 give a mid of 2.25, which is 0.05
                // away.
                logger_bmds1.info("SP      : " + short_put.getShortDescription());

                // cheap
                all_puts = all_puts.reversed();
                // The two ask filters together keep only quotes whose ask is exactly 0.05.
                // all_puts is first turned back to the order the helper returned, and that order
                // matters only when several candidates tie in min().
                long_put_cheap = all_puts.stream()
                        .filter(p -> p.ask <= 0.05) // max price filter
                        .filter(p -> p.ask >= 0.05) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - underlying_price))) // closest to the underlying
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Cheap"));
                logger_bmds1.info("LP Cheap: " + long_put_cheap.getShortDescription());

                // distance
                double ll = short_put.details.contract().strike();
                // The band is 90 to 100 points below the short strike, both ends included, and the
                // strike nearest 100 away wins. A short put at 5800 admits 5700 to 5710 and
                // prefers 5700; an empty band fails the whole attempt.
                long_put_distance = all_puts.stream()
                        .filter(p -> p.details.contract().strike() <= ll - 90.0) // min distance filter
                        .filter(p -> p.details.contract().strike() >= ll - 100.0) // max distance filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - (ll - 100)))) // closest to 100 points away
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Put Dist"));
                logger_bmds1.info("LP Dist : " + long_put_distance.getShortDescription());

                //which option to use? for puts choose the strike closer to the short put
                long_put = long_put_distance;
                // Puts lie below the short strike, so the higher strike is the closer one. With a
                // short put at 5800, a distance pick of 5700 and a cheap pick of 5720, 5720 is
                // used; a cheap pick at 5650 leaves 5700.
                if (long_put_cheap.details.contract().strike() > long_put_distance.details.contract().strike()) {
                    long_put = long_put_cheap;
                }

                logger_bmds1.info("LP      : " + long_put.getShortDescription());

                //call side
                short_call = all_calls.stream()
                        .filter(p -> ((p.bid + p.ask) / 2) <= 3.05) // max price filter
                        .filter(p -> ((p.bid + p.ask) / 2) >= 1.35) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(((e.bid + e.ask) / 2) - 2.20))) // best match for a mid price of 2.20
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                logger_bmds1.info("SC      : " + short_call.getShortDescription());

                // cheap
                long_call_cheap = all_calls.stream()
                        .filter(p -> p.ask <= 0.05) // max price filter
                        .filter(p -> p.ask >= 0.05) // min price filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - underlying_price))) // closest to the underlying
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Cheap"));
                logger_bmds1.info("LC Cheap: " + long_call_cheap.getShortDescription());

                // distance
                double ll_call = short_call.details.contract().strike();
                // This mirrors the put side: a short call at 6000 admits 6090 to 6100 and prefers
                // 6100.
                long_call_distance = all_calls.stream()
                        .filter(p -> p.details.contract().strike() <= ll_call + 100.0) // max distance filter
                        .filter(p -> p.details.contract().strike() >= ll_call + 90.0) // min distance filter
                        .min(Comparator.comparingDouble(e -> Math.abs(e.details.contract().strike() - (ll_call + 100)))) // closest to 100 points away
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Call Dist"));
                logger_bmds1.info("LC Dist : " + long_call_distance.getShortDescription());

                // which option to use? for calls choose the strike closer to the short call
                long_call = long_call_distance;
                // Calls lie above the short strike, so the lower strike is the closer one. With a
                // short call at 6000, a distance pick of 6100 and a cheap pick of 6080, 6080 is
                // used.
                if (long_call_cheap.details.contract().strike() < long_call_distance.details.contract().strike()) {
                    long_call = long_call_cheap;
                }

                logger_bmds1.info("LC      : " + long_call.getShortDescription());

                all_calls.reversed();
                // Only this break ends a successful search; the while condition never becomes
                // false on its own.
                break;


            } catch (NoSuchElementException e) {
                //sleep and try again.
                re_tries++;
                // The first two failures sleep 30 seconds each. The third rethrows the last
                // NoSuchElementException, so no order is placed.
                if (re_tries == 3) {

                    //no contracts found 3 times
                    throw e;

                } else {
                    logger_bmds1.info(lang_strings.lookup("no_con_found_retry"));
                    logger_bmds1.info(e.getMessage());

                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        } while (re_tries < 3);

        //*********************************************************************************************************
        // create contracts
        //*********************************************************************************************************
        logger_bmds1.info("Contracts Selected.");

        //get the full contract details with contractID
        long_put.details.contract(client_bmds1.fetchContractDetailsSynchronously(long_put.details.contract()).getFirst().contract());
        // An empty lookup for any leg throws here, before any order is sent.
        short_put.details.contract(client_bmds1.fetchContractDetailsSynchronously(short_put.details.contract()).getFirst().contract());
        long_call.details.contract(client_bmds1.fetchContractDetailsSynchronously(long_call.details.contract()).getFirst().contract());
        short_call.details.contract(client_bmds1.fetchContractDetailsSynchronously(short_call.details.contract()).getFirst().contract());

        logger_bmds1.info("Details received.");
        //*********************************************************************************************************
        // fetch current option details of the short legs
        //*********************************************************************************************************

        short_put = orderHelper.getOptionDetails(short_put.details, client_bmds1);
        // Only the short legs are quoted again here; the long legs keep the quotes from the
        // search.
        short_call = orderHelper.getOptionDetails(short_call.details, client_bmds1);

        logger_bmds1.info("Short Put:");
        logger_bmds1.info(short_put.getShortDescription());
        logger_bmds1.info("Long Put:");
        logger_bmds1.info(long_put.getShortDescription());

        logger_bmds1.info("Short Call:");
        logger_bmds1.info(short_call.getShortDescription());
        logger_bmds1.info("Long Call:");
        logger_bmds1.info(long_call.getShortDescription());

        logger_bmds1.info("Entry Put Side:");
        //*********************************************************************************************************
        //Place Order with entry and exit orders
        // 1. Entry Credit Spread Order
        // 2. Wait for fill
        //*********************************************************************************************************
        os.setOrderOk();
        os.setFillWarning();

        int ret_entry_put, ret_entry_call;
        //-------------------------------------------------------------------------------------
        //BMDS1
        // Define the limit that we will use for the entry credit spreads
        //	On Monday you will use a limit of $0.7
        //	On Tuesday you will use a limit of $1.0
        //	On Wednesday You will use a limit of $0.85
        //	On Thursday You will use a limit of $0.75
        //	On Friday You will use a limit of $0.80
        //-------------------------------------------------------------------------------------
        double entry_limit = 100; //cent
        //day of week for entry limit choice
        DayOfWeek day_of_week = helpers.nowZonedDateTime().getDayOfWeek();
        // Values are in cents. Saturday and Sunday keep the default of 100.
        if (day_of_week.equals(DayOfWeek.MONDAY)) {
            entry_limit = 70; //cent
        } else if (day_of_week.equals(DayOfWeek.TUESDAY)) {
            entry_limit = 100; //cent
        } else if (day_of_week.equals(DayOfWeek.WEDNESDAY)) {
            entry_limit = 85; //cent
        } else if (day_of_week.equals(DayOfWeek.THURSDAY)) {
            entry_limit = 75; //cent
        } else if (day_of_week.equals(DayOfWeek.FRIDAY)) {
            entry_limit = 80; //cent
        }

        //left wing
        ret_entry_put = orderHelper.entry_order_complete_leg_by_leg(

                //connection and account info
                logger_bmds1, client_bmds1, account,
                //name of the run
                argv.getString("nickname"),
                //multiplier
                multiplier,
                //entry limit
                entry_limit,
                false, false,
                4,
                //long option, short option
                long_put, short_put
        );
        // The call side order is placed before any fill wait, so both entries are working at the
        // same time.
        logger_bmds1.info("Entry Call Side:");
        // right wing
        ret_entry_call = orderHelper.entry_order_complete_leg_by_leg(

                //connection and account info
                logger_bmds1, client_bmds1, account,
                //name of the run
                argv.getString("nickname"),
                //multiplier
                multiplier,
                //entry limit
                entry_limit,
                false, false,
                4,
                //long option, short option
                long_call, short_call
        );
        //*********************************************************************************************************
        // wait for fill
        //*********************************************************************************************************
        logger_bmds1.info("Wait for Fill.");
        os.setFillOk();
        os.setExitOk();
        OrderFillStatus orders_filled_put, orders_filled_call;

        // The waits run one after the other, so the call side's wait starts only after the put
        // side's wait returns.
        orders_filled_put = orderHelper.waitForOrderToBeFilledOrCancel(
                //order id
                ret_entry_put,
                //time to wait before cancelling the order
                5,
                //client
                client_bmds1,
                //logging
                logger_bmds1, lang_strings);


        orders_filled_call = orderHelper.waitForOrderToBeFilledOrCancel(
                //order id
                ret_entry_call,
                //time to wait before cancelling the order
                5,
                //client
                client_bmds1,
                //logging
                logger_bmds1, lang_strings);

        logger_bmds1.info("puts entry order: ");
        logger_bmds1.info(orders_filled_put.toString());
        logger_bmds1.info("calls entry order: ");
        logger_bmds1.info(orders_filled_call.toString());

        // Success needs a fill greater than zero on both sides. If either side is zero, the run
        // ends with entry_not_filled, even when the other side did fill.
        os.setFillChecked();
        os.setExitPending();
        // check if both entries were filled
        if (orders_filled_call.getFilled() > 0 && orders_filled_put.getFilled() > 0) {
            //@todo check if the amount filled is equal.

            if (argv.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramNotification = new TelegramNotifier();

                StringBuilder st = new StringBuilder();
                st.append("Entry " + argv.getString("nickname_human") + " Trade");
                st.append(System.lineSeparator());
                st.append(lang_strings.lookup("entry_and_exit_orders_created"));
                st.append(System.lineSeparator());

                TelegramNotifier.sendMessage(argv.getString("telegram_chat_id"), st.toString(), logger_bmds1);
            }

            //wait for 5 seconds
            try {
                // An interrupt during this pause is rethrown as a RuntimeException after the
                // orders have already filled.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            os.setOrderError();
            os.setOrderText(lang_strings.lookup("entry_not_filled"));
            throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
        }
    }
}
