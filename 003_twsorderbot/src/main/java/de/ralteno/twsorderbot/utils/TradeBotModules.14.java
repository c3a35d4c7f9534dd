package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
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

public class TradeBotModules {
    LanguageLoader lang_strings;

    /**
     * Validates the SPX index and picks a 0 DTE iron condor: short legs with a mid
     * price near the target premium and long wings taken from the cheap or the
     * distance based candidates. Places the put and the call spread, waits for the
     * fills and optionally sends a Telegram message.
     */
    public void executeIC_SPX_25(Logger logger, EWrapperImpl m_client, PropertiesConfiguration config, LogFrameRMEIC log_frame) {

        TrafficLightPanel tl_field;

        ContractHelper contractHelper = new ContractHelper();


        String trading_class_ticker = "SPXW";  // trading class of the option chain

        String trading_class_und = "CBOE"; // exchange for SPX

        Contract underlying = contractHelper.get_SPX_index();

        tl_field = log_frame.getTLPanel();
        tl_field.all_gray();
        tl_field.wait_green();

        String account_id = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);

        int num_of_cons_per_leg_long = config.getInt("contracts_multiplier");

        // Locale.US keeps a dot as the decimal separator whatever the system locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decfor = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();

        OrderHelper orderHelper = new OrderHelper();


        // A single reconnect attempt is made. If the client is still not connected, the check
        // below stops the run before any request is sent.
        if (!m_client.isConnected()) {
            m_client = this.reconnectTWSifNotConnected(logger, m_client, config);
        }
        if (!m_client.isConnected()) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        this.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, m_client, config);
        tl_field.tws_con_green();

        tl_field.ul_pricet_orange();


        logger.info("Validate: " + underlying.symbol());

        // validate underlying and get details
        List<ContractDetails> und_details_list = m_client.fetchContractDetailsSynchronously(underlying);
        // assumes only one match
        ContractDetails und_details = und_details_list.getFirst();
        // Only the first contract detail is used. This assumes the SPX index resolves to exactly
        // one match.
        if (und_details == null)
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        logger.info("Validated: " + und_details.longName());

        tl_field.ul_price_subtitle("");
        double current_und_price = this.getAndPrintUnderlyingPrice(
                logger,
                m_client,
                underlying,
                und_details
        );
        tl_field.ul_price_subtitle(underlying.symbol() + ": " + current_und_price);
        tl_field.ul_price_green();


        logger.info("indicator ignored");

        tl_field.indicator_subtitle("ignored");
        tl_field.indicator_green();

        tl_field.chain_orange();
        // get option chain
        ArrayList<OptChain> options_chain = m_client.reqOptChainGeneric(und_details);  // all available chains


        // Keeps only chains whose trading class is SPXW and whose exchange is CBOE, whatever the
        // predicate names say; getFirst throws if no chain matches both.
        Predicate<OptChain> trading_class_filter_und = o -> Objects.equals(o.tradingClass, trading_class_ticker);
        Predicate<OptChain> trading_class_filter_ticker = o -> Objects.equals(o.exchange, trading_class_und);
        OptChain option_chain_parameters = options_chain.stream()
                .filter(trading_class_filter_und)
                .filter(trading_class_filter_ticker)
                .toList()
                .getFirst();


        final double spread_width = 500;
        final double price_diff_allowed = 1.0;
        final double wing_ask_price_sub_max = 0.05;
        final double wing_dist_from_short = 100.0;
        double position_otm_dist_max_ul_price_short = 500.0;
        double position_otm_dist_min_ul_price_short = 0.0;
        double target_price_short = 2.5;
        double exp_dte = 0;
        // An expiry of 0 DTE means only today's expiration is traded. The run stops if the chain
        // does not list it.
        String expiry = helpers.getDTEString((int) exp_dte);
        logger.fine("filter for expiry date: " + expiry);
        if (!option_chain_parameters.expirations.contains(expiry)) {
            tl_field.chain_red();
            tl_field.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiry);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiry);
        }
        logger.info(lang_strings.getStringById("con_found"));


        Set<Double> all_strikes = option_chain_parameters.strikes;
        // caps and Offsets for put and call strikes
        double put_call_cap_offset = 0;


        // put strikes are always lower
        double put_strike_cap = current_und_price + put_call_cap_offset;
        // only consider put strikes up to 500 points below the underlying
        double put_max_otm_dist = current_und_price - position_otm_dist_max_ul_price_short;


        // Put strikes are strictly between price - 500 and price, e.g. 4500 < strike < 5000 for a
        // price of 5000, so an at-the-money strike is excluded.
        Predicate<Double> filter_put_cap = strike -> strike < put_strike_cap;
        Predicate<Double> filter_put_lower_cap = strike -> strike > put_max_otm_dist;
        List<Double> put_strikes = all_strikes.stream().filter(filter_put_cap.and(filter_put_lower_cap)).sorted().collect(Collectors.toList());

        // call strike never lower than underlying
        double call_strike_cap = current_und_price + spread_width;

        // With a minimum distance of 0 this is the underlying price itself, so call strikes lie
        // strictly between price and price + spread_width, e.g. 5000 < strike < 5500.
        double call_strike_lowest_possible = current_und_price - position_otm_dist_min_ul_price_short;


        Predicate<Double> filter_call_lower_cap = strike -> strike > call_strike_lowest_possible;
        Predicate<Double> filter_call_upper_cap = strike -> strike < call_strike_cap;
        List<Double> call_strikes = all_strikes.stream().filter(filter_call_lower_cap.and(filter_call_upper_cap)).sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        // Runs once before the retry loop, so every retry works on the same filtered strike lists.
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, put_strikes, expiry, underlying.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, m_client, call_strikes, expiry, underlying.symbol(), "C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("call after filter" + call_strikes.toString());


        tl_field.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");


        // Up to three selection attempts 5 seconds apart; the third failure rethrows the last
        // NoSuchElementException to the caller.
        int mercyLoopCount=0;
        int mercyLoopMax=3;

        OptionDetails sPUT;
        OptionDetails lPUT;
        OptionDetails sCALL;
        OptionDetails lCALL;

        for(;;) {

            try {
                logger.info("");
                logger.info("Run Nr.: "+(mercyLoopCount+1));

                // get details of contracts
                List<OptionDetails> putDetails = List.of();
                List<OptionDetails> callDetails = List.of();



                // Prices are fetched again on every attempt, so a retry can pick different legs.
                // With a target of 2.5 and an allowed difference of 1.0, a short leg needs a mid
                // of 1.5 to 3.5.
                putDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", expiry, logger, m_client, debug);

                callDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", expiry, logger, m_client, debug);

                // short put: mid price closest to the target premium within the allowed difference
                sPUT = putDetails.stream().filter(call -> (call.getBidprice() +call.getAskprice())/2 >= (target_price_short - price_diff_allowed))
                        .filter(call -> (call.getBidprice() +call.getAskprice())/2 <= (target_price_short + price_diff_allowed))
                        .min(Comparator.comparingDouble(call -> Math.abs((call.getBidprice() +call.getAskprice())/2 - target_price_short)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                logger.info("SP: " + sPUT.toStringSimple());


                // Cheap long put: ask from 0.00 to 0.05. Since all put strikes are below the
                // price, nearest to the price means the highest cheap strike.
                lPUT = putDetails.stream()
                        .filter(call -> call.getAskprice() <=wing_ask_price_sub_max)
                        .filter(call -> call.getAskprice() >=0.00)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - current_und_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                logger.info("LP Cheap: " + lPUT.toStringSimple());

                // long put wing about 100 pts below the short put
                double target_long_put_price = sPUT.getDetails().contract().strike() - wing_dist_from_short;
                // Accepts strikes from the target up to 10 points above it, e.g. a short put at
                // 4900 allows 4800 to 4810. If no strike falls in that band, the attempt fails
                // even when a cheap wing exists.
                var lPUT2 = putDetails.stream().filter(c-> c.getDetails().contract().strike()>=target_long_put_price)
                        .filter(c-> c.getDetails().contract().strike()<=(target_long_put_price+10))
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - target_long_put_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                logger.info("LP Dist : " + lPUT2.toStringSimple());
                // the wing nearer to the money is used
                if(lPUT.getDetails().contract().strike()<=lPUT2.getDetails().contract().strike()){
                    // On equal strikes the distance candidate wins; the cheap wing is kept only
                    // when its strike is strictly higher.
                    lPUT = lPUT2;
                }
                logger.info("LP      : " + lPUT.toStringSimple());


                // short call: mid price closest to the target premium within the allowed difference
                sCALL = callDetails.stream().filter(call -> (call.getBidprice() +call.getAskprice())/2 >= (target_price_short - price_diff_allowed))
                        .filter(call -> (call.getBidprice() +call.getAskprice())/2 <= (target_price_short + price_diff_allowed))
                        .min(Comparator.comparingDouble(call -> Math.abs((call.getBidprice() +call.getAskprice())/2 - target_price_short)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                logger.info("SC: " + sCALL.toStringSimple());


                // The call's cheap band is 0.05 to 0.10, not the put's 0.00 to 0.05 from
                // wing_ask_price_sub_max. Nearest to the price means the lowest cheap call strike.
                var lCALL3 = callDetails.stream()
                        .filter(call -> call.getAskprice() <=0.10)
                        .filter(call -> call.getAskprice()>=0.05)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - current_und_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                logger.info("LC Cheap: " + lCALL3.toStringSimple());

                // long call wing about 100 pts above the short call
                double target_long_call_price = sCALL.getDetails().contract().strike() + wing_dist_from_short;

                // Accepts strikes from 10 points below the target up to the target, e.g. a short
                // call at 5100 allows 5190 to 5200.
                var lCALL2 = callDetails.stream().filter(c-> c.getDetails().contract().strike()>=(target_long_call_price-10))
                        .filter(c-> c.getDetails().contract().strike()<=target_long_call_price)
                        .min(Comparator.comparingDouble(call -> Math.abs(call.getDetails().contract().strike() - target_long_call_price)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                logger.info("LC Dist : " + lCALL2.toStringSimple());


                lCALL = lCALL2;
                // the wing nearer to the money is used
                if(lCALL3.getDetails().contract().strike()< lCALL2.getDetails().contract().strike()){
                    lCALL = lCALL3;
                }
                logger.info("LC      : " + lCALL.toStringSimple());


                // Reached only when all four legs were found. Any missing leg throws
                // NoSuchElementException and goes to the catch below.
                break;
            }
            catch(NoSuchElementException e) {
                mercyLoopCount++;
                // The count is checked after incrementing, so attempts one and two retry and
                // attempt three rethrows.
                if(mercyLoopCount==mercyLoopMax) {
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                logger.info(e.getMessage());

                // An interrupt during the pause aborts the whole run instead of retrying.
                try {TimeUnit.SECONDS.sleep(5);}
                catch (InterruptedException ex) {throw new RuntimeException(ex);}
            }
        }



        logger.info("Contracts Selected.");
        // refresh the selected contracts with the full details from TWS

        ContractDetails target_put_details = m_client.fetchContractDetailsSynchronously(sPUT.getDetails().contract()).getFirst();
        // Replaces the contract inside the selected details with the first match TWS returns for
        // it. The following lines do the same for the other legs.
        sPUT.getDetails().contract(target_put_details.contract());

        ContractDetails target_call_details = m_client.fetchContractDetailsSynchronously(sCALL.getDetails().contract()).getFirst();
        sCALL.getDetails().contract(target_call_details.contract());

        ContractDetails put_details_long_c = m_client.fetchContractDetailsSynchronously(lPUT.getDetails().contract()).getFirst();
        lPUT.getDetails().contract(put_details_long_c.contract());

        ContractDetails target_call_long_details = m_client.fetchContractDetailsSynchronously(lCALL.getDetails().contract()).getFirst();
        lCALL.getDetails().contract(target_call_long_details.contract());

        logger.info("Details received.");


        // Only the short legs get fresh option details here; the long legs keep the prices read
        // during selection.
        sPUT = orderHelper.getOptionDetails(sPUT.getDetails(), m_client);
        sCALL = orderHelper.getOptionDetails(sCALL.getDetails(), m_client);

        logger.info("SP: "+sPUT.toStringSimple());
        logger.info("LP: "+lPUT.toStringSimple());
        logger.info("SC: "+sCALL.toStringSimple());
        logger.info("LC: "+lCALL.toStringSimple());


        tl_field.chain_green();
        tl_field.transmit_orange();


        double preferred_profit_target = 80.0;
        boolean past_mid_market_check = false;
        int legs_to_check_with_mid = 4;


        logger.info("Build and Place buy Order");

        // The put spread is sent as its own order before the call spread. Each call returns a
        // separate order id, so one spread can fill while the other does not.
        int entry_order_id_1 = orderHelper.entry_order_complete_leg_by_leg(
                logger,
                m_client,
                account_id,
                config.getString("nickname_human"),
                num_of_cons_per_leg_long,
                preferred_profit_target,
                past_mid_market_check,
                legs_to_check_with_mid,
                lPUT,
                sPUT
        );
        int entry_order_id_2 = orderHelper.entry_order_complete_leg_by_leg(
                logger,
                m_client,
                account_id,
                config.getString("nickname_human"),
                num_of_cons_per_leg_long,
                preferred_profit_target,
                past_mid_market_check,
                legs_to_check_with_mid,
                lCALL,
                sCALL
        );

        tl_field.transmit_green();
        tl_field.wait_for_fill_orange();


        // entry order numbers and details
        int buy_order_id_1 = entry_order_id_1;
        int buy_order_id_2 = entry_order_id_2;


        logger.info("Wait for Fill.");
        // Waits for the put order to finish before starting to wait for the call order, so the
        // call wait only begins after the put wait returns.
        OpenOrderDetails puts_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(buy_order_id_1, 5, m_client, logger, lang_strings);
        OpenOrderDetails calls_entry_order = orderHelper.waitForOrderToBeFilledOrCancel(buy_order_id_2, 5, m_client, logger, lang_strings);

        log_frame.printLogAndUI("calls entry order: ");
        log_frame.printLogAndUI(calls_entry_order.toString());
        log_frame.printLogAndUI("puts entry order: ");
        log_frame.printLogAndUI(puts_entry_order.toString());



        tl_field.wait_for_fill_green();
        tl_field.attach_exit_orders_green();

        //Send Telegram Message
        if(config.getBoolean("send_telegram_notification", false)){
            TelegramHelpers telegramHelpers = new TelegramHelpers();
            StringBuilder telegram_string = new StringBuilder();
            telegram_string.append(lang_strings.getStringById("entry") +" "+ config.getString("name"));
            telegram_string.append(System.lineSeparator());
            telegram_string.append("Calls: "+calls_entry_order.getStatus()+", " + calls_entry_order.getFilled()+", "+ calls_entry_order.getAvgFillPrice()+"$");
            telegram_string.append(System.lineSeparator());
            telegram_string.append("Puts: "+puts_entry_order.getStatus()+", " + puts_entry_order.getFilled()+", "+ puts_entry_order.getAvgFillPrice()+"$");

            telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), telegram_string.toString(), logger);
        }

    }

}
