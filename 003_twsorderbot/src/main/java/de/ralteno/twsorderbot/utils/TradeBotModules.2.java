package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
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
    LanguageLoader lang_strings = null;

    /**
     * This opens one double calendar on SPX weekly options: a short put and short call in the
     * front expiry, each paired with a long leg at the same strike in the back expiry. It then
     * waits for the fill, attaches exit orders and reports the result. Any failure before the
     * order is sent throws and sends nothing. The traffic-light panel t shows the current step.
     */
    public void executeDC57Trade(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration config, TrafficLightPanel t, LogFrameDC57 log_panel) {

        ContractHelper contractHelper = new ContractHelper();
        TimeCalc timeCalc = new TimeCalc();

        double call_delta = 0;
        double put_delta = 0;
        int dtefront = 0;
        int dteback = 0;
        int count = 0;
        String order_type = "";

        // The two day checks exclude each other, so at most one variant is chosen. DC57 runs on
        // Friday with 5/7 days to front/back expiry. DC12 runs on Wednesday with 1/2. Any other
        // day leaves count at 0.
        if (timeCalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.FRIDAY && (config.getString("trade_variant").equals("DC57") || config.getString("trade_variant").equals("DC12 + DC57"))) {
            order_type = "DC57";
            call_delta = 0.2;
            put_delta = -0.2;
            dtefront = 5;
            dteback = 7;
            count = config.getInt("contracts_number_dc57");
        }

        if (timeCalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.WEDNESDAY && (config.getString("trade_variant").equals("DC12") || config.getString("trade_variant").equals("DC12 + DC57"))) {
            order_type = "DC12";
            call_delta = 0.15;
            put_delta  = -0.15;
            dtefront = 1;
            dteback = 2;
            count = config.getInt("contracts_number_dc12");
        }

        // Nothing is traded when no variant matches today or when the configured contract number
        // is 0. This return happens before config or the UI are touched.
        if(count==0) {
            return;
        }

        // Both nicknames are set to the variant before line 69 reads "nickname". The notification
        // header reads "nickname_human".
        config.setProperty("nickname_human", order_type);
        config.setProperty("nickname", order_type);

        log_panel.printLogAndUI("Variante: " + order_type);

        double buffer_price = config.getDouble("buy_price_offset");
        boolean transmit_order = config.getBoolean("auto_transmit_orders");

        String accountID = config.getString("account_id");
        String nickname  = config.getString("nickname");

        final Contract underlying = contractHelper.get_SPX_index();

        final String poc_trading_class = "SPXW";

        String poc_exchange = "CBOE";

        boolean debug = config.getBoolean("debug", false);

        // Clear and prepare the UI
        t.all_gray();
        t.wait_green();

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatabstand = new DecimalFormat("#0.00", decimalFormatSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        TradeBotModules botModules = new TradeBotModules();

        boolean connection_tws = wrapper.isConnected();

        if (!connection_tws) {
            // One reconnect attempt is made. If it still isn't connected, the run stops before any
            // market data is requested.
            wrapper = botModules.reconnectTWSifNotConnected(logger, wrapper, config);
            connection_tws = wrapper.isConnected();
        }

        if (!connection_tws) {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, config);

        t.tws_con_green();
        t.ul_pricet_orange();

        logger.info("Validate: " + underlying.symbol());

        List<ContractDetails> list_contractDetails_UL;

        ContractDetails cdUL;

        list_contractDetails_UL = wrapper.fetchContractDetailsSynchronously(underlying);

        // getFirst throws on an empty list, so the null check below only covers a null entry.
        cdUL = list_contractDetails_UL.getFirst();

        if (cdUL == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + cdUL.longName() );

        // No entry is attempted at or after 16:00 US Eastern. The fill loop stops on the same
        // cutoff.
        if (helpers.isAfterTimeEastern(16, 0, logger))
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_trading"));
        }

        double ul_preis = getAndPrintUnderlyingPrice(logger, wrapper, underlying, cdUL);

        t.ul_price_subtitle(underlying.symbol() + ": " + formatabstand.format(ul_preis));
        t.ul_price_green();
        t.indicator_deactivated();
        t.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        t.chain_orange();

        ArrayList<OptChain> chLi = wrapper.reqOptChainGeneric(cdUL);

        //filter trading_class and exchange
        Predicate<OptChain> trading_class_filter = x -> Objects.equals(x.tradingClass, poc_trading_class);
        Predicate<OptChain> exchange_filter      = x -> Objects.equals(x.exchange, poc_exchange);

        // getFirst throws NoSuchElementException when no chain has both trading class SPXW and
        // exchange CBOE.
        OptChain oc = chLi.stream()
                .filter(trading_class_filter)
                .filter(exchange_filter)
                .toList()
                .getFirst();

        String exp_filter_frontdte = helpers.getDTEString(dtefront);
        logger.fine("filter for expiry date: " + exp_filter_frontdte);

        // The run aborts unless the chain lists the front expiry date.
        if (oc.expirations.contains(exp_filter_frontdte)) {
            logger.info(lang_strings.getStringById("con_found") + " " + exp_filter_frontdte);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + exp_filter_frontdte);
        }

        String exp_filter_backdte = helpers.getDTEString(dteback);
        logger.fine("filter for expiry date: " + exp_filter_backdte);

        if (oc.expirations.contains(exp_filter_backdte)) {
            logger.info(lang_strings.getStringById("con_found") + " " + exp_filter_backdte);
        } else {
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + exp_filter_backdte);
        }

        Set<Double> oc_strikes = oc.strikes;

        final double ul_price = ul_preis;
        // put only
        Predicate<Double> P_gt_ul = (Double x) -> {
            if (x < ul_preis) {
                return true;
            }
            return false;
        };

        Predicate<Double> P_gt_ul_bu_into = (Double x) -> {
            if (x > ul_price - 200) {
                return true;
            }
            return false;
        };

        List<Double> Put = oc_strikes.stream().filter(P_gt_ul.and(P_gt_ul_bu_into)).sorted().collect(Collectors.toList());

        // call only
        Predicate<Double> C_lt_ul = (Double x) -> {
            if (x > ul_price) {
                return true;
            }
            return false;
        };

        Predicate<Double> C_lt_ul_bu_out = (Double x) -> {
            if (x < ul_price + 200) {
                return true;
            }
            return false;
        };

        // With the underlying at 5000, the call candidates are strikes strictly between 5000 and
        // 5200.
        List<Double> Call = oc_strikes.stream().filter(C_lt_ul.and(C_lt_ul_bu_out)).sorted().collect(Collectors.toList());

        logger.info("removing open positions and orders from the strikes.");

        // This runs for both expiries of each side, so a strike is dropped from Call or Put if the
        // helper finds it in use in either the front or the back expiry.
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Call, exp_filter_frontdte, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Call, exp_filter_backdte, "SPX", "C");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Put, exp_filter_frontdte, "SPX", "P");
        helpers.removeOpenPositionAndOrderStrike(logger, wrapper, Put, exp_filter_backdte, "SPX", "P");

        logger.info("removing open positions and orders from the strikes done");

        t.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");

        List<OptionDetails> IB_OP_Call_opdet_list_lconG;
        List<OptionDetails> IB_OP_Call_opdet_list_sconG;
        List<OptionDetails> IB_OP_Put_opdet_list_lconG;
        List<OptionDetails> IB_OP_Put_opdet_list_sconG;

        List<OptionDetails> IB_OP_FILTERED_Call_opdet_list_lconG;
        List<OptionDetails> IB_OP_FILTERED_Call_opdet_list_sconG;
        List<OptionDetails> IB_OP_FILTERED_Put_opdet_list_lconG;
        List<OptionDetails> IB_OP_FILTERED_Put_opdet_list_sconG;

        // retryCount counts failed contract searches, not passes of the fill loop.
        int maxRetries = 3;
        int retryCount = 0;

        while (true) {
            try {
                logger.info("");
                logger.info("Run Nr.: " + (retryCount + 1));

                // The greeks are fetched again on every run, so a retry after the 30 s wait sees
                // fresh deltas.
                IB_OP_Call_opdet_list_lconG = helpers.validateStrikesAndGetGreeksSPXW(Call, "C", exp_filter_backdte, logger, wrapper, debug);
                IB_OP_Call_opdet_list_sconG = helpers.validateStrikesAndGetGreeksSPXW(Call, "C", exp_filter_frontdte, logger, wrapper, debug);
                IB_OP_Put_opdet_list_lconG  = helpers.validateStrikesAndGetGreeksSPXW(Put, "P", exp_filter_backdte, logger, wrapper, debug);
                IB_OP_Put_opdet_list_sconG  = helpers.validateStrikesAndGetGreeksSPXW(Put, "P", exp_filter_frontdte, logger, wrapper, debug);

                // filter Put
                double targetPut = put_delta;
                // The short put is the front-expiry put whose delta lies closest to -0.2 or -0.15.
                // An empty list goes straight to the retry path.
                OptionDetails od_ib_Put = IB_OP_Put_opdet_list_sconG.stream()
                        .min(Comparator.comparingDouble(abstand -> Math.abs(abstand.getDelta() - targetPut)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));

                // The delta band is the target's absolute value plus or minus 0.3. For DC57 (0.2)
                // it accepts |delta| up to 0.5, and for DC12 (0.15) up to 0.45. The lower bound is
                // below zero, so in effect only the upper bound rejects.
                if (Math.abs(od_ib_Put.getDelta()) >= Math.abs(targetPut) - 0.3 && Math.abs(od_ib_Put.getDelta()) <= Math.abs(targetPut) + 0.3) {
                    IB_OP_FILTERED_Put_opdet_list_sconG = new ArrayList<>();
                    IB_OP_FILTERED_Put_opdet_list_sconG.add(od_ib_Put);
                    logger.info("SP: " + od_ib_Put.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put");
                }

                // Long Put (search for an exact match)
                double strikeToMatch = od_ib_Put.getDetails().contract().strike();
                // The long put must sit at exactly the short put's strike in the back expiry.
                // Strikes are compared with Double.equals, so the two values must be
                // bit-identical.
                OptionDetails od_ib_long_Put_exact = IB_OP_Put_opdet_list_lconG.stream()
                        .filter(put -> Double.valueOf(put.getDetails().contract().strike()).equals(strikeToMatch))
                        .findFirst()
                        .orElse(null);

                if (od_ib_long_Put_exact != null) {
                    IB_OP_FILTERED_Put_opdet_list_lconG = new ArrayList<>();
                    IB_OP_FILTERED_Put_opdet_list_lconG.add(od_ib_long_Put_exact);
                    logger.info("LP: " + od_ib_long_Put_exact.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put");
                }

                // filter Call
                double targetCall = call_delta;
                OptionDetails od_ib_Call = IB_OP_Call_opdet_list_sconG.stream()
                        .min(Comparator.comparingDouble(abstand -> Math.abs(abstand.getDelta() - targetCall)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));

                if (Math.abs(od_ib_Call.getDelta()) >= Math.abs(targetCall) - 0.3 && Math.abs(od_ib_Call.getDelta()) <= Math.abs(targetCall) + 0.3) {
                    IB_OP_FILTERED_Call_opdet_list_sconG = new ArrayList<>();
                    IB_OP_FILTERED_Call_opdet_list_sconG.add(od_ib_Call);
                    logger.info("SC: " + od_ib_Call.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call");
                }

                // Long Call (search for an exact match)
                double callStrikeToMatch = od_ib_Call.getDetails().contract().strike();
                // The long call mirrors the put leg: it uses the same strike as the short call, in
                // the back expiry.
                OptionDetails od_ib_long_Call_exact = IB_OP_Call_opdet_list_lconG.stream()
                        .filter(call -> Double.valueOf(call.getDetails().contract().strike()).equals(callStrikeToMatch))
                        .findFirst()
                        .orElse(null);

                if (od_ib_long_Call_exact != null) {
                    IB_OP_FILTERED_Call_opdet_list_lconG = new ArrayList<>();
                    IB_OP_FILTERED_Call_opdet_list_lconG.add(od_ib_long_Call_exact);
                    logger.info("LC: " + od_ib_long_Call_exact.toStringSimple());
                } else {
                    throw new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call");
                }

                break;

            } catch (NoSuchElementException e) {
                retryCount++;
                // The loop runs at most three times (maxRetries) with a 30 s pause between runs.
                // The third failure rethrows the last NoSuchElementException. Exceptions of any
                // other type leave the loop at once.
                if (retryCount == maxRetries) {
                    throw e;
                }
                logger.info(lang_strings.getStringById("no_con_found_retry"));
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        DecimalFormat df_tmp = new DecimalFormat("#0.00", decimalFormatSymbols);

        logger.info("IV Put Front: " + df_tmp.format(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getImpliedVol() * 100));
        logger.info("IV Put Back: "  + df_tmp.format(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getImpliedVol()  * 100));

        logger.info("IV Call Front: " + df_tmp.format(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getImpliedVol() * 100));
        logger.info("IV Call Back: "  + df_tmp.format(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getImpliedVol()  * 100));

        ContractDetails vol_tmpCD03;

        // Each leg's contract is replaced by the one a details lookup returns, so pricing and the
        // order use the contract as the server reports it.
        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        vol_tmpCD03 = wrapper.fetchContractDetailsSynchronously(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails().contract()).getFirst();
        IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails().contract(vol_tmpCD03.contract());

        OptionDetails optStratLP = orderHelper.getOptionDetails(IB_OP_FILTERED_Put_opdet_list_lconG.getFirst().getDetails(), wrapper);
        OptionDetails optStratSP = orderHelper.getOptionDetails(IB_OP_FILTERED_Put_opdet_list_sconG.getFirst().getDetails(), wrapper);
        OptionDetails optStratLC = orderHelper.getOptionDetails(IB_OP_FILTERED_Call_opdet_list_lconG.getFirst().getDetails(), wrapper);
        OptionDetails optStratSC = orderHelper.getOptionDetails(IB_OP_FILTERED_Call_opdet_list_sconG.getFirst().getDetails(), wrapper);

        log_panel.printLogAndUI("Short Put (front exp.):");
        log_panel.printLogAndUI(optStratSP.toStringSimple());

        log_panel.printLogAndUI("Long Put (back exp.):");
        log_panel.printLogAndUI(optStratLP.toStringSimple());

        log_panel.printLogAndUI("Short Call (front exp.):");
        log_panel.printLogAndUI(optStratSC.toStringSimple());

        log_panel.printLogAndUI("Long Call (back exp.):");
        log_panel.printLogAndUI(optStratLC.toStringSimple());

        t.chain_green();
        t.transmit_orange();

        logger.info("Build and Place buy Order");

        int parentOrderId_DC_buy;

        // The first order passes 0 as the previous order id. Replacements inside the fill loop
        // pass the id being replaced.
        parentOrderId_DC_buy = orderHelper.EntryDCwithLimitOrderGeneric(optStratSP, optStratLP, optStratSC, optStratLC,
                "SPX", count, logger, wrapper, accountID, buffer_price, 0, nickname,
                transmit_order, "5cent");

        t.transmit_green();
        t.wait_for_fill_orange();

        int retry = 0;

        // The wait for a fill lasts at most 800 passes of about one second each, roughly 13
        // minutes plus request time.
        while (retry < 800) {
            retry++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            OpenOrderDetails ordercheck = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails());
            // A missing order still uses up one of the 800 passes.
            if(ordercheck == null){
                logger.fine("current order is null");
                continue;
            }

            // Status is logged on the first pass and then every fifth pass, to limit log volume.
            if(retry%5==0 || retry==1)
                logger.info("Order status: " + ordercheck.getStatus() + ", filled: " + ordercheck.getFilled() + ", remaining: " + ordercheck.getRemaining());

            // Every 200th pass (200, 400, 600, 800) the four legs are re-priced and the order is
            // placed again for the quantity still open, passing the previous order id. The
            // returned id replaces the tracked one, and ordercheck becomes the fresh lookup used
            // by the status checks below.
            if((retry%200)==0){
                logger.info("Update order with current price");

                optStratLP = orderHelper.getOptionDetails(optStratLP.getDetails(), wrapper);
                optStratSP = orderHelper.getOptionDetails(optStratSP.getDetails(), wrapper);
                optStratLC = orderHelper.getOptionDetails(optStratLC.getDetails(), wrapper);
                optStratSC = orderHelper.getOptionDetails(optStratSC.getDetails(), wrapper);

                parentOrderId_DC_buy = orderHelper.EntryDCwithLimitOrderGeneric(optStratSP, optStratLP, optStratSC, optStratLC,
                        "SPX", (int) (ordercheck = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails())).getRemaining().longValue(),
                        logger, wrapper, accountID, buffer_price, parentOrderId_DC_buy, nickname,
                        transmit_order, "5cent");
            }
            // The loop ends on Filled, Inactive or Cancelled, on the 16:00 Eastern cutoff, or when
            // the passes run out.
            if (ordercheck.getStatus().equals("Filled")) {
                break;
            }
            if (ordercheck.getStatus().equals("Inactive") || ordercheck.getStatus().equals("Cancelled")) {
                logger.warning("order canceled by the system");
                break;
            }
            if (helpers.isAfterTimeEastern(16, 0, logger)) {
                logger.warning("Stock Exchange Closed.");
                break;
            }
        }

        // The pause gives status updates time to arrive before the final lookup.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("request current order");
        OpenOrderDetails FilledOrder = orderHelper.getOrderByOrderId(logger, parentOrderId_DC_buy, wrapper.getOpenOrderdetails());

        // When the order can no longer be found it is cancelled by id and the run fails as not
        // filled.
        if(FilledOrder == null) {
            logger.info("requested order is null");
            wrapper.cancelOrderbyId(parentOrderId_DC_buy);
            t.transmit_red();
            t.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }

        // Whatever is still unfilled is cancelled. FilledOrder remains the snapshot read before
        // the cancel, so the filled and remaining values below come from that snapshot.
        if (!FilledOrder.getStatus().equals("Filled")) {
            logger.info("request cancel order");
            wrapper.cancelOrderbyId(parentOrderId_DC_buy);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("combo price: " + FilledOrder.getAvgFillPrice() + ", qty: " + FilledOrder.getFilled());

        logger.fine("order status: " + FilledOrder.getStatus());

        if(FilledOrder.getFilled().longValue()==0){
            logger.info("order not filled");
        }
        if(FilledOrder.getFilled().longValue()>0 && FilledOrder.getRemaining().longValue()>0){
            logger.info("order partial filled");
        }
        if(FilledOrder.getStatus().equals("Filled")){
            logger.info("Order completely filled");
        }

        // Only the quantity actually filled, which may be partial, is used for the exit orders and
        // the report. Zero filled ends in the failure branch.
        int quantity_final = (int) FilledOrder.getFilled().longValue();
        double buy_price = FilledOrder.getAvgFillPrice();

        log_panel.printLogAndUI("Quantity filled: " + quantity_final);

        if(quantity_final>0)
        {
            t.wait_for_fill_green();
            t.attach_exit_orders_orange();

            log_panel.printLogAndUI("Fill price of the combo: " + buy_price);

            // Exit parameters differ per variant. DC12 passes 30.0, 14, 55 and DC57 passes 50.0,
            // 14, 45.
            if(order_type.equals("DC12"))
                orderHelper.ExitDCGenericTrade(optStratSP, optStratLP, optStratSC, optStratLC, quantity_final,
                        buy_price, logger, wrapper, accountID, "SPX",
                        nickname, 30.0, 14, 55);

            if(order_type.equals("DC57"))
                orderHelper.ExitDCGenericTrade(optStratSP, optStratLP, optStratSC, optStratLC, quantity_final,
                        buy_price, logger, wrapper, accountID, "SPX",
                        nickname, 50.0, 14, 45);

            t.attach_exit_orders_green();

            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. For example, 1234.56 / 100 = 12.3456, which becomes 12.35.
            double averagefillprice_LP = Math.round(orderHelper.getAvgPriceOfPosition(optStratLP.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratLP.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_SP = Math.round(orderHelper.getAvgPriceOfPosition(optStratSP.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratSP.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_LC = Math.round(orderHelper.getAvgPriceOfPosition(optStratLC.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratLC.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;
            double averagefillprice_SC = Math.round(orderHelper.getAvgPriceOfPosition(optStratSC.getDetails().contract().conid(), logger, wrapper.getPositionsSync(logger)).doubleValue() / Double.valueOf(optStratSC.getDetails().contract().multiplier()).doubleValue() * 100.0) / 100.0;

            String url = helpers.buildDCOptionStratURL(averagefillprice_LP, optStratLP, averagefillprice_SP, optStratSP, averagefillprice_LC, optStratLC, averagefillprice_SC, optStratSC);

            logger.info(url);

            log_panel.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            log_panel.printLogAndUI(lang_strings.getStringById("quantity") + ": " + quantity_final);
            log_panel.printLogAndUI("OptionStrat: " + url);

            // The notification is sent only when the flag is set; a missing key counts as false.
            if(config.getBoolean("send_telegram_notification", false)) {
                TelegramHelpers telegramHelpers = new TelegramHelpers();

                StringBuilder sb = new StringBuilder();

                sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + formatabstand.format(buy_price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + quantity_final);
                sb.append(System.lineSeparator());
                sb.append(url);

                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), logger);
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else {
            t.transmit_red();
            t.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
            throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
    }


}
