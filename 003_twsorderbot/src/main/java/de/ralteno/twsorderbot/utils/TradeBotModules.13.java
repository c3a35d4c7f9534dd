package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

    public void executeRMEIC_SPX_delta_based(final Logger logger, EWrapperImpl wrapper, final PropertiesConfiguration configFile, final LogFrameRMEIC logFrameRMEIC){

        /* --------- CONTRACT --------- */
        final ContractHelper contractHelper = new ContractHelper();
        final String use_only_exchange = "CBOE";
        final String use_only_trading_class= "SPXW";
        final Contract contract = contractHelper.get_SPX_index();

        /* --------- TRAFFIC LIGHT PANEL --------- */
        final TrafficLightPanel tlp = logFrameRMEIC.getTLPanel();
        // Reset every light before this run marks its own progress.
        tlp.all_gray();
        tlp.wait_green();

        /* --------- VARIOUS --------- */
        final String account_id = configFile.getString("account_id");
        final boolean debug = configFile.getBoolean("debug", false);
        // getInt without a default has no fallback, so this key must be present in the
        // configuration.
        final int multiplier = configFile.getInt("contracts_multiplier");
        final DecimalFormatSymbols separator = new DecimalFormatSymbols(Locale.US);
        final DecimalFormat df_34 = new DecimalFormat("#0.00", separator);

        /* --------- HELPERS --------- */
        final Helpers helpers = new Helpers();
        final OrderHelper order_helper = new OrderHelper();

        /* --------- WRAPPER --------- */
        if(!wrapper.isConnected())
            wrapper = reconnectTWSifNotConnected(logger, wrapper, configFile);

            // This check sits outside the preceding if. It runs whether or not a reconnect
            // happened, so the account check always follows a live connection.
            if(!wrapper.isConnected())
                throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
            else{
                setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, configFile);
            }

        /* ---------- TWS ------------ */
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        /* --------- UNDERLYING --------- */
        logger.info("Validate: " + contract.symbol());
        // getFirst throws NoSuchElementException when no details come back. The null test below
        // covers only a null first element.
        ContractDetails details = wrapper.fetchContractDetailsSynchronously(contract).getFirst();
        if (details == null) throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        logger.info("Validated: " + details.longName());
        tlp.ul_price_subtitle("");

        /* --------- UNDERLYING PRICE --------- */
        final double underlyingPrice = getAndPrintUnderlyingPrice(logger, wrapper, contract, details);
        tlp.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        tlp.ul_price_green();

        /* --------- INDICATOR--------- */
        logger.info("indicator ignored");
        tlp.indicator_subtitle("ignored");
        tlp.indicator_green();

        /* --------- OPTION CHAIN --------- */
        tlp.chain_orange();
        List<OptChain> optionChainList = wrapper.reqOptChainGeneric(details);
        // keep only the chain with trading class "SPXW" on the "CBOE" exchange
        Predicate<OptChain> isPreferredTradingClass = opt_chain -> Objects.equals(opt_chain.tradingClass, use_only_trading_class);
        Predicate<OptChain> isPreferredExchange= opt_chain -> Objects.equals(opt_chain.exchange, use_only_exchange);
        // Throws NoSuchElementException if no chain has both trading class SPXW and exchange CBOE.
        // This is outside the retry loop.
        OptChain optChain = optionChainList.stream().filter(isPreferredTradingClass).filter(isPreferredExchange).toList().getFirst();

        // calculate Date.
        String dateStringSaved = helpers.getDTEString(0);
        logger.fine("filter for expiry date: " + dateStringSaved);

        // Everything from here to the return runs only when the expiry exists in the chain.
        // Otherwise control falls through to the red light and exception below.
        if(optChain.expirations.contains(dateStringSaved)) {
            logger.info(lang_strings.getStringById("con_found"));

            // OTM Options : all Puts below the ATM and all Calls above the ATM.
            Set<Double> strikes = optChain.strikes;

            // Filtering the List<Double> Strikes
            final double MAX_STRIKE_DIFF_FROM_UL_PRICE_CALL = 500;
            Predicate<Double> filterCallsTooFarOtm = call -> {
                if(call < underlyingPrice + MAX_STRIKE_DIFF_FROM_UL_PRICE_CALL) return true; else return false;
            };
            final double MIN_STRIKE_DIFF_FROM_UL_PRICE_PUT = 0;
            Predicate<Double> filterPutsItm = put -> {
                if(put < underlyingPrice + MIN_STRIKE_DIFF_FROM_UL_PRICE_PUT) return true; else return false;
            };
            final double MAX_STRIKE_DIFF_FROM_UL_PRICE_PUT = -500;
            Predicate<Double> filterPutsTooFarOtm = put -> {
                if(put > underlyingPrice + MAX_STRIKE_DIFF_FROM_UL_PRICE_PUT) return true; else return false;
            };
            final double MIN_STRIKE_DIFF_FROM_UL_PRICE_CALL = 0;
            Predicate<Double> filterCallsItm = call -> {
                if(call > underlyingPrice + MIN_STRIKE_DIFF_FROM_UL_PRICE_CALL) return true; else return false;
            };
            // Strike becomes filtered and sorted.
            List<Double> put_strikes = strikes.stream().filter(filterPutsTooFarOtm.and(filterPutsItm)).sorted().collect(Collectors.toList());
            List<Double> call_strikes = strikes.stream().filter(filterCallsTooFarOtm.and(filterCallsItm)).sorted().collect(Collectors.toList());

            //Remove all put and call strikes from list where Open Positions and Open Orders exist
            logger.fine("put strikes: " + put_strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, wrapper, put_strikes, dateStringSaved, contract.symbol(),"P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + put_strikes.toString());

            logger.fine("call strikes: " + call_strikes.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, wrapper, call_strikes, dateStringSaved, contract.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter" + call_strikes.toString());
            tlp.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int i = 0;
            int max_search_attempts = 3;
            Double used_short_put_strike = null;
            Double used_short_call_strike = null;

            OptionDetails used_long_put_strike = null;
            OptionDetails used_long_call_strike = null;
            OptionDetails short_put = null ;
            OptionDetails long_put = null;
            OptionDetails short_call = null;
            OptionDetails long_call = null;

            // Every leg is rebuilt on each pass, and all four are assigned only at the end of a
            // successful pass. A failure in any selection leaves them null, so the whole set is
            // picked again from fresh quotes.
            while(used_short_put_strike == null || used_short_call_strike == null || used_long_put_strike == null || used_long_call_strike == null) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (i + 1));

                    // Quotes and greeks are fetched again on every pass, so a retry sees current
                    // prices.
                    List<OptionDetails> optionPutDetails = List.of();
                    List<OptionDetails> optionCallDetails = List.of();
                    optionPutDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(put_strikes, "P", dateStringSaved, logger, wrapper, debug);
                    optionCallDetails = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(call_strikes, "C", dateStringSaved, logger, wrapper, debug);

                    // 1.) Selecting the short Option
                    short_put = optionPutDetails.stream().filter(p -> p.getDelta() >= (-0.25 - 0.03)).filter(p -> p.getDelta() <= (-0.25 + 0.03)).min(Comparator.comparingDouble(p -> Math.abs(p.getDelta() - (-0.25)))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + short_put.toStringSimple());

                    // 1.1) Long Put with cheap and som distance --> risk protection
                    OptionDetails long_put_cheap = optionPutDetails.stream().filter(p -> p.getAskprice() <= 0.1).filter(p -> p.getAskprice() >= 0.05).min(Comparator.comparingDouble(p -> Math.abs(p.getDetails().contract().strike() - underlyingPrice))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Cheap"));
                    logger.info("LP Cheap: " + long_put_cheap.toStringSimple());

                    double dist_put = 50.0 * 2;
                    double long_put_far = short_put.getDetails().contract().strike() - dist_put;
                    // Window is [short put strike - 100, short put strike - 90], closest to the
                    // lower edge. For example, a short put at 4950 gives a target of 4850 and
                    // accepts 4850 to 4860.
                    OptionDetails long_put_dist = optionPutDetails.stream().filter(p -> p.getDetails().contract().strike() >= long_put_far).filter(p -> p.getDetails().contract().strike() <= long_put_far + 10.0).min(Comparator.comparingDouble(p -> Math.abs(p.getDetails().contract().strike() - long_put_far))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                    logger.info("LP Dist : " + long_put_dist.toStringSimple());
                    long_put = long_put_dist;
                    // The long put is whichever candidate has the higher strike, so the wing
                    // nearer the short put wins. For example, a cheap 4870 beats a distance-based
                    // 4850.
                    if(long_put_cheap.getDetails().contract().strike() > long_put_dist.getDetails().contract().strike())
                        long_put = long_put_cheap;
                    logger.info("LP      : " + long_put.toStringSimple());


                    // 2.) Selecting the short Option
                    short_call =  optionCallDetails.stream().filter(p -> p.getDelta() >= (0.2-0.03)).filter(p -> p.getDelta() <= (0.2+0.03)).min(Comparator.comparingDouble(p-> Math.abs(p.getDelta()-0.2))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + short_call.toStringSimple());

                    // 2.1) Long Call with cheap and som distance --> risk protection
                    OptionDetails long_call_cheap = optionCallDetails.stream().filter(p -> p.getAskprice() <= 0.1).filter(p -> p.getAskprice() >= 0.05).min(Comparator.comparingDouble(p-> Math.abs(p.getDetails().contract().strike()-underlyingPrice))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Cheap"));
                    logger.info("LC Cheap: " + long_call_cheap.toStringSimple());

                    double dist_call = 50.0 * 2;
                    double long_call_far = short_call.getDetails().contract().strike() + dist_call;
                    // Window is [short call strike + 90, short call strike + 100], closest to the
                    // upper edge. For example, a short call at 5050 gives a target of 5150 and
                    // accepts 5140 to 5150.
                    OptionDetails long_call_dist =  optionCallDetails.stream().filter(p -> p.getDetails().contract().strike() >= (long_call_far - 10.0)).filter(p -> p.getDetails().contract().strike() <= long_call_far).min(Comparator.comparingDouble(p-> Math.abs(p.getDetails().contract().strike()-long_call_far))).orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call Dist"));
                    logger.info("LC Dist : " + long_call_dist.toStringSimple());
                    long_call = long_call_dist;
                    // The long call is whichever candidate has the lower strike, so the wing
                    // nearer the short call wins. For example, a cheap 5120 beats a distance-based
                    // 5150.
                    if(long_call_cheap.getDetails().contract().strike() < long_call_dist.getDetails().contract().strike())
                        long_call = long_call_cheap;
                    logger.info("LC      : " + long_call.toStringSimple());

                    used_short_put_strike = short_put.getDetails().contract().strike();
                    used_short_call_strike = short_call.getDetails().contract().strike();
                    used_long_put_strike = long_put;
                    used_long_call_strike = long_call;

                } catch (NoSuchElementException e) {
                    // i counts failed passes only. The third NoSuchElementException is rethrown,
                    // which gives at most three passes with 5 seconds between them. Other
                    // exception types are not retried.
                    i++;
                    if(i==max_search_attempts) {
                        throw e;
                    }           else {
                        logger.info(lang_strings.getStringById("no_con_found_retry"));
                        logger.info(e.getMessage());
                        try {
                            // An interrupt during the pause aborts the whole run as a
                            // RuntimeException.
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }

            logger.info("Contracts Selected.");
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // 3.) replace each selected option contract with the full contract fetched from TWS
            short_put.getDetails().contract(wrapper.fetchContractDetailsSynchronously(short_put.getDetails().contract()).getFirst().contract());
            short_call.getDetails().contract(wrapper.fetchContractDetailsSynchronously(short_call.getDetails().contract()).getFirst().contract());
            long_put.getDetails().contract(wrapper.fetchContractDetailsSynchronously(long_put.getDetails().contract()).getFirst().contract());
            long_call.getDetails().contract(wrapper.fetchContractDetailsSynchronously(long_call.getDetails().contract()).getFirst().contract());

            logger.info("Details received.");

            // 4.) fetch the complete option details of the short legs and print all legs
            final OptionDetails short_put_option_details = order_helper.getOptionDetails(short_put.getDetails(), wrapper);
            final OptionDetails short_call_option_details = order_helper.getOptionDetails(short_call.getDetails(), wrapper);

            logger.info("SP: " + short_put_option_details.toStringSimple());
            logger.info("LP: " + long_put.toStringSimple());
            logger.info("SC: " + short_call_option_details.toStringSimple());
            logger.info("LC: " + long_call.toStringSimple());

            // ---------------------------------------------------------------------------------------------
            tlp.chain_green();
            tlp.transmit_orange();
            // ------------------------ Place Orders ----------------------------
            // 5.) Build Contracts, place Orders and TransmitThem
            logger.info("Build and Place buy Order");

            final double put_lmt_price = 4.0;
            final int put_lmt_price_dist = 4;
            final double call_lmt_price = 3.0;
            final int call_lmt_price_dist = 4;

            // The put side and the call side are separate orders, each pairing one long leg with
            // its short leg. The returned IDs are what the fill waits use.
            final int orderID_of_put_multi_combo_leg_order = order_helper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, wrapper, account_id, (String) configFile.getString("nickname_human"), multiplier, put_lmt_price, put_lmt_price_dist, long_put, short_put_option_details);
            final int orderID_of_call_multi_combo_leg_order = order_helper.entry_order_complete_leg_by_leg_by_dollar_amount(logger, wrapper, account_id, (String) configFile.getString("nickname_human"), multiplier, call_lmt_price, call_lmt_price_dist, long_call, short_call_option_details);

            final int transmit_timeout = 5;
            tlp.transmit_green();

            tlp.wait_for_fill_orange();
            logger.info("Wait for Fill.");
            // The waits run one after another, so the call wait starts only after the put wait
            // returns.
            OpenOrderDetails multi_order_open_details_put = order_helper.waitForOrderToBeFilledOrCancel(orderID_of_put_multi_combo_leg_order,transmit_timeout,wrapper, logger, lang_strings);
            OpenOrderDetails multi_order_open_details_call = order_helper.waitForOrderToBeFilledOrCancel(orderID_of_call_multi_combo_leg_order,transmit_timeout,wrapper, logger, lang_strings);
            logFrameRMEIC.printLogAndUI("calls entry order: ");
            logFrameRMEIC.printLogAndUI(multi_order_open_details_call.toString());
            logFrameRMEIC.printLogAndUI("puts entry order: ");
            logFrameRMEIC.printLogAndUI(multi_order_open_details_put.toString());

            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();

            // Off unless enabled in the configuration. The message reports status, filled quantity
            // and average fill price for both sides.
            boolean send_telegram_notification = configFile.getBoolean("send_telegram_notification", false);
            if(send_telegram_notification) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder message = new StringBuilder();
                message.append(lang_strings.getStringById("entry") + " " + configFile.getString("name") );
                message.append(System.lineSeparator());
                message.append("Calls: " + multi_order_open_details_call.getStatus()+ ", " + multi_order_open_details_call.getFilled()+ ", " + multi_order_open_details_call.getAvgFillPrice()+"$");
                message.append(System.lineSeparator());
                message.append("Puts: " + multi_order_open_details_put.getStatus()+ ", " + multi_order_open_details_put.getFilled()+ ", " + multi_order_open_details_put.getAvgFillPrice()+"$");
                telegramHelpers.sendMessageToUserID(configFile.getString("telegram_chat_id"), message.toString(), logger);
            }
            // Success exits here. The lines after this block are reached only when the expiry is
            // missing.
            return;
        }
            // Marks the chain light red before aborting, so the panel shows where the run stopped.
            tlp.chain_red();
            tlp.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + dateStringSaved);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + dateStringSaved);
    }
}
