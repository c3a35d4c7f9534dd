package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ScanFrame;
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
 * Entry routines for short option trades. Each method steps through connection, price, search,
 * order and fill, and updates the scan frame's order panel after every step.
 */
public class TradeBotModules {

    /**
     * Supplies every log and error text. It must be set before either method runs, since both
     * dereference it on their error paths.
     */
    LanguageStrings lang_strings;

    /**
     * Sells a put and a call on the next ES future's option chain. Any step that finds no
     * connection, contract, chain or quotes ends the run with an exception rather than a partial
     * trade, except once orders are placed.
     */
    public void executeRMEICFuture(Logger ultimate_strategy_logger, EWrapperImpl impl, PropertiesConfiguration configuration, ScanFrame scanFrame) {
        Contract es_fop;
        ContractHelper contractHelper = new ContractHelper();
        ContractDetails es_fop_details = contractHelper.validateAndGetNextFutureContract(ultimate_strategy_logger, "ES", impl);

        String multiplier = "50";
        double target_credit_sp = 5.0;
        double target_credit_sc = 3.0;
        int strike_range = 800;
        double tolerance = 1;
        double sl_percent = 120.0;

        es_fop = es_fop_details.contract();

        // The panel is reset first, so status lights from an earlier run never mix with this one.
        OrderStatusPanel orderStatusPanel = scanFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();

        // Determine Account Nr.
        String accountId = configuration.getString("account_id");
        boolean debug_ = configuration.getBoolean("debug", false);
        int contracts_multiplier = configuration.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            // The reconnect may hand back a new client. It is used for the rest of this call only,
            // because reassigning the parameter does not change the caller's reference.
            impl = reconnectTWSifNotConnected(ultimate_strategy_logger, impl, configuration);
        }

        // Checked again because the reconnect attempt may still leave the client disconnected.
        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(ultimate_strategy_logger, impl, configuration);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        ultimate_strategy_logger.info("Validate: " + es_fop.symbol());

        ContractDetails uc_cd;

        uc_cd = impl.fetchContractDetailsSynchronously(es_fop).getFirst();
        if (uc_cd == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        ultimate_strategy_logger.info("Validated: " + uc_cd.longName());

        orderStatusPanel.setPriceText("");

        double uc_price = getAndPrintUnderlyingPrice(ultimate_strategy_logger, impl, es_fop, uc_cd);
        orderStatusPanel.setPriceText(es_fop.symbol() + ": " + uc_price);

        orderStatusPanel.setPriceOk();

        ultimate_strategy_logger.info("indicator ignored");
        String mode = "ignored";

        orderStatusPanel.setIndicatorText(mode);
        orderStatusPanel.setIndicatorOk();

        // First: find opt chain for ES:
        orderStatusPanel.setSearchWarning();


        // Only chains that list the expiry for offset 0 and report a multiplier equal to the
        // string "50" are kept below.
        ArrayList<OptionChainDetails> ocds = impl.reqOptChainGeneric(uc_cd);
        int offset = 0;
        String expiry_short = helpers.getDTEString(offset);
        ultimate_strategy_logger.fine("filter for expiry date: " + expiry_short);

        Predicate<OptionChainDetails> date_filtering = contract_details -> contract_details.expirations.contains(expiry_short);
        Predicate<OptionChainDetails> multiplier_filtering = contract_details -> Objects.equals(contract_details.multiplier, multiplier);

        List<OptionChainDetails> filtered_contract_details = ocds.stream()
                .filter(date_filtering)
                .filter(multiplier_filtering)
                .toList();

        if (!filtered_contract_details.isEmpty()) {

            ultimate_strategy_logger.info(lang_strings.lookup("con_found"));
            // If several chains match the expiry and multiplier, only the first is used.
            OptionChainDetails ocd = filtered_contract_details.getFirst();
            ultimate_strategy_logger.info(ocd.toString());
            Set<Double> put_strikes_set = ocd.strikes;
            double ul_price_put = uc_price;

            // put strikes lie below the underlying price, call strikes above it
            Predicate<Double> startingAt_ul_put = strike -> strike < uc_price+0;
            Predicate<Double> endingAt_ul_put = strike -> strike > ul_price_put-strike_range;

            List<Double> put_strikes_short = put_strikes_set.stream()
                    .filter(startingAt_ul_put.and(endingAt_ul_put))
                    .sorted()
                    .collect(Collectors.toList());

            Set<Double> call_strikes_set = ocd.strikes;
            double ul_price_call = uc_price;

            Predicate<Double> endingAt_ul_call = strike -> strike < ul_price_call+strike_range;
            Predicate<Double> startingAt_ul_call = strike -> strike > ul_price_call-0;

            List<Double> call_strikes_short = call_strikes_set.stream()
                    .filter(endingAt_ul_call.and(startingAt_ul_call))
                    .sorted()
                    .collect(Collectors.toList());

            // remove strikes with open trades:
            List<Double> sp_strikes = put_strikes_short;
            List<Double> sc_strikes = call_strikes_short;
            // sp_strikes and sc_strikes are the same list objects as put_strikes_short and
            // call_strikes_short, not copies, so any strike the helper removes in place is also
            // gone from the lists priced in the search loop below.
            helpers.removeOpenPositionAndOrderStrikeFOP(ultimate_strategy_logger, impl, sp_strikes, expiry_short, es_fop.symbol(), "P");
            helpers.removeOpenPositionAndOrderStrikeFOP(ultimate_strategy_logger, impl, sc_strikes, expiry_short, es_fop.symbol(), "C");

            orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

            // search for suitable short_put and short_call in a loop:
            OptionQuote short_put;
            OptionQuote short_call;
            int run_nr = 0;

            ultimate_strategy_logger.info("Search for Contracts matching the specified criteria.");

            // Each run reprices both sides from scratch. A missing put throws before the call is
            // searched. The loop exits by the break below only when both legs were found.
            while (true) {
                try {
                    ultimate_strategy_logger.info("");
                    ultimate_strategy_logger.info("Run Nr.: " + (run_nr + 1));

                    List<OptionQuote> loquotes_put_short = List.of();
                    List<OptionQuote> loquotes_call_short = List.of();

                    loquotes_put_short = helpers.validateStrikesAndGetGreeksGenericFutureOptionsFast(uc_cd, put_strikes_short, "P",  expiry_short, ultimate_strategy_logger, impl, debug_);
                    loquotes_call_short = helpers.validateStrikesAndGetGreeksGenericFutureOptionsFast(uc_cd, call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);

                    // take the quote whose mid price is nearest to the target credit
                    short_put = loquotes_put_short.stream()
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 >= target_credit_sp - tolerance)
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 <= target_credit_sp + tolerance)
                            .min(Comparator.comparingDouble(i -> Math.abs(((i.bidPrice + i.askPrice) / 2) - target_credit_sp) ))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                    ultimate_strategy_logger.info("SP: " + short_put.getShortDescription());

                    short_call = loquotes_call_short.stream()
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 >= target_credit_sc - tolerance)
                            .filter(i -> ( i.bidPrice + i.askPrice ) / 2 <= target_credit_sc + tolerance)
                            .min(Comparator.comparingDouble(i -> Math.abs((( i.bidPrice + i.askPrice ) / 2 ) - target_credit_sc) ))
                            .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                    ultimate_strategy_logger.info("SC: " + short_call.getShortDescription());

                } catch (NoSuchElementException e) {
                    // At most three runs with a 5 second pause between them. The third
                    // NoSuchElementException is rethrown to the caller.
                    run_nr++;
                    if (run_nr == 3) {
                        throw e;
                    } else {
                        ultimate_strategy_logger.info(lang_strings.lookup("no_con_found_retry"));
                        ultimate_strategy_logger.info(e.getMessage());
                        try {
                            TimeUnit.SECONDS.sleep(5);
                            continue;
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);
                        }
                    }
                }
                break;
            }

            ultimate_strategy_logger.info("Contracts Selected.");

            // validate Options
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // The validated contract replaces the one inside the quote before order details are
            // built. An empty result makes getFirst throw, and this step is not retried.
            List<ContractDetails> cds1 = impl.fetchContractDetailsSynchronously(short_put.details.contract());
            ContractDetails cd1 = cds1.getFirst();
            short_put.details.contract(cd1.contract());

            List<ContractDetails> cds2 = impl.fetchContractDetailsSynchronously(short_call.details.contract());
            ContractDetails cd2 = cds2.getFirst();
            short_call.details.contract(cd2.contract());

            ultimate_strategy_logger.info("Details received.");

            // call, assign and log the result:

            OptionQuote bo1 = orderHelper.getOptionDetails(short_put.details, impl);
            OptionQuote bo2 = orderHelper.getOptionDetails(short_call.details, impl);
            ultimate_strategy_logger.info("Short Put:");
            ultimate_strategy_logger.info(bo1.getShortDescription());
            ultimate_strategy_logger.info("Short Call:");
            ultimate_strategy_logger.info(bo2.getShortDescription());
            orderStatusPanel.setSearchOk();

            orderStatusPanel.setOrderWarning();

            // place short trade:
            ultimate_strategy_logger.info("Build and Place buy Order");
            // Quantities are 2 × contracts_multiplier puts and 3 × contracts_multiplier calls,
            // both with the 120 percent stop-loss value; a multiplier of 1 gives 2 puts and 3
            // calls.
            int orderId_sp =  orderHelper.entry_order_complete_leg_naked_short_with_sl_future_options(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 2*contracts_multiplier, bo1, sl_percent);
            int orderId_sc =  orderHelper.entry_order_complete_leg_naked_short_with_sl_future_options(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 3*contracts_multiplier, bo2, sl_percent);

            orderStatusPanel.setOrderOk();

            orderStatusPanel.setFillWarning();

            ultimate_strategy_logger.info("Wait for Fill.");

            // Both orders are already placed before either wait starts, so the call order is live
            // while the put fill is awaited.
            OpenOrderDetails oodSP_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sp, 5, impl, ultimate_strategy_logger, lang_strings);
            OpenOrderDetails oodSC_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sc, 5, impl, ultimate_strategy_logger, lang_strings);

            ultimate_strategy_logger.info("calls entry order: ");
            ultimate_strategy_logger.info(oodSP_buy.toString());

            ultimate_strategy_logger.info("puts entry order: ");
            ultimate_strategy_logger.info(oodSC_buy.toString());
            orderStatusPanel.setFillOk();

            orderStatusPanel.setExitOk();
            // run after opening the trade:

            boolean sendNotification = configuration.getBoolean("send_telegram_notification", false);
            // Sent only when send_telegram_notification is set, because it defaults to false. The
            // message is sent only after both fills were awaited.
            if (sendNotification) {
                new TelegramNotifier();
                StringBuilder telegramMessage = new StringBuilder();
                telegramMessage.append(lang_strings.lookup("entry") + " " + configuration.getString("name") + " Trade");
                telegramMessage.append(System.lineSeparator());

                TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), telegramMessage.toString(), ultimate_strategy_logger);

            }

        } else {

            // No chain matched the expiry and multiplier. The panel shows the error before the
            // exception ends the run.
            orderStatusPanel.setSearchError();
            orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
            throw new RuntimeException(lang_strings.lookup("no_con_found") + " " +  expiry_short);

        }
    }



    /**
     * Reads the underlying ("XSP" or "SPX") from the configuration and sells a single put or call,
     * depending on whether EMA5 is above EMA40.
     */
    public void executeRMEICbyTrendOneSide(Logger ultimate_strategy_logger, EWrapperImpl impl, PropertiesConfiguration configuration, ScanFrame scanFrame) {
        ContractHelper contractHelper = new ContractHelper();

        String tradingClass = "";
        String exchange = "";
        // Defaults to XSP until the checks below pick the contract from the configured underlying.
        Contract underlyingContract = contractHelper.get_XSP_index();
        int strikeDeltaFromUnderlying = 0;
        double targetCreditSC = 0;
        double targetCreditSP = 0;
        double targetCreditOFFSET = 0;
        double minCredit = 0;

        double tolerance = 0;


        String underlying;
        underlying = configuration.getString("underlying");


        // For any other underlying the parameters keep their empty or zero defaults. With a strike
        // delta of 0 both strike ranges come out empty, since no strike can lie strictly between
        // price - 0 and price.
        if (underlying.equals("XSP")) {
            underlyingContract = contractHelper.get_XSP_index();
            tradingClass = "XSP";
            exchange = "CBOE";
            strikeDeltaFromUnderlying = 80;
            targetCreditOFFSET = 0.01;
            minCredit = 0.06;
            targetCreditSC = 0.3;
            targetCreditSP = 0.5;
            tolerance = 0.1;


        }

        // Every SPX credit figure here is ten times the XSP one (offset, minimum credit, both
        // targets and tolerance); the strike delta is 500 against 80.
        if (underlying.equals("SPX")) {
            underlyingContract = contractHelper.get_SPX_index();
            tradingClass = "SPXW";
            exchange = "CBOE";
            strikeDeltaFromUnderlying = 500;
            targetCreditOFFSET = 0.1;
            minCredit = 0.6;
            targetCreditSC = 3.0;
            targetCreditSP = 5.0;
            tolerance = 1.0;
        }

        OrderStatusPanel orderStatusPanel = scanFrame.getOrder();
        orderStatusPanel.resetAll();
        orderStatusPanel.setEntryOk();
        // Determine Account Nr.
        String accountId = configuration.getString("account_id");
        boolean debug_ = configuration.getBoolean("debug", false);
        int contracts_multiplier = configuration.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!impl.isConnected()) {
            impl = reconnectTWSifNotConnected(ultimate_strategy_logger, impl, configuration);
        }

        if (!impl.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }

        setMarketDataPrintTimeAndCheckMultipleAccounts(ultimate_strategy_logger, impl, configuration);

        orderStatusPanel.setConnectionOk();
        orderStatusPanel.setPriceWarning();

        ultimate_strategy_logger.info("Validate: " + underlyingContract.symbol());

        ContractDetails uc_cd;

        uc_cd = impl.fetchContractDetailsSynchronously(underlyingContract).getFirst();
        if (uc_cd == null) {
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        ultimate_strategy_logger.info("Validated: " + uc_cd.longName());

        orderStatusPanel.setPriceText("");

        double uc_price = getAndPrintUnderlyingPrice(ultimate_strategy_logger, impl, underlyingContract, uc_cd);
        orderStatusPanel.setPriceText(underlyingContract.symbol() + ": " + uc_price);

        orderStatusPanel.setPriceOk();

        TechnIndicators technIndicators = new TechnIndicators();
        int attepmts2 = 0;

        while (true) {

            // only fetching the trend indicator is retried
            boolean trend_is_up;
            try {
                // Only this indicator call is retried. The counter is never reset, so the third
                // exception is rethrown, and the continue below reruns only this fetch.
                trend_is_up = technIndicators.ema5_above_ema40(ultimate_strategy_logger, impl, uc_cd);
            } catch (Exception e) {
                if (++attepmts2 == 3) {
                    throw e;
                }
                ultimate_strategy_logger.warning("error fetching data from the tws, retry in 5 sec");


                try {
                    TimeUnit.SECONDS.sleep(5);
                    continue;
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }

            char side;
            // Only one side is traded: an up trend sells a put, otherwise a call.
            if (trend_is_up) {
                side = 'P';
            } else {
                side = 'C';
            }

            orderStatusPanel.setIndicatorOk();

            // First: find opt chain -> specific per index (XSP or SPXW)
            orderStatusPanel.setSearchWarning();


            ArrayList<OptionChainDetails> ocds = impl.reqOptChainGeneric(uc_cd);

            final String finalTradingClass = tradingClass;
            Predicate<OptionChainDetails> tradingClass_filtering = contract_details -> Objects.equals(contract_details.tradingClass, finalTradingClass);
            final String finalExchange = exchange;
            Predicate<OptionChainDetails> exchange_filtering = contract_details -> Objects.equals(contract_details.exchange, finalExchange);

            List<OptionChainDetails> filtered_contract_details = ocds.stream()
                    .filter(tradingClass_filtering)
                    .filter(exchange_filtering)
                    .toList();


            // getFirst throws NoSuchElementException when no chain matches the trading class and
            // exchange. Nothing in this method catches it.
            OptionChainDetails filtered_contract_detail = filtered_contract_details.getFirst();

            int offset = 0;
            String expiry_short = helpers.getDTEString(offset);
            ultimate_strategy_logger.fine("filter for expiry date: " + expiry_short);

            // The expiry is checked on that first matching chain only. Another chain with the same
            // class and exchange is not considered.
            if (filtered_contract_detail.expirations.contains(expiry_short)) {
                ultimate_strategy_logger.info(lang_strings.lookup("con_found"));
                Set<Double> strikes_set = filtered_contract_detail.strikes;
                double ul_price_put = uc_price;

                final int finalStrikeDelta = strikeDeltaFromUnderlying;
                // XSP example: price 500 and delta 80 give puts with 420 < strike < 500 and calls
                // with 500 < strike < 580.
                Predicate<Double> startingAt_ul_put = strike -> strike < uc_price+0;
                Predicate<Double> endingAt_ul_put = strike -> strike > ul_price_put - finalStrikeDelta;

                List<Double> put_strikes_short = strikes_set.stream()
                        .filter(startingAt_ul_put.and(endingAt_ul_put))
                        .sorted()
                        .collect(Collectors.toList());


                double ul_price_call = uc_price;

                Predicate<Double> endingAt_ul_call = strike -> strike < uc_price + finalStrikeDelta;
                Predicate<Double> startingAt_ul_call = strike -> strike > ul_price_call - 0;

                List<Double> call_strikes_short = strikes_set.stream()
                        .filter(endingAt_ul_call.and(startingAt_ul_call))
                        .sorted()
                        .collect(Collectors.toList());

                // remove strikes with open trades:
                List<Double> sp_strikes = put_strikes_short;
                List<Double> sc_strikes = call_strikes_short;
                String expiry = expiry_short;
                if (side == 'P') {
                    ultimate_strategy_logger.fine("put strikes: " + sp_strikes.toString());
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(ultimate_strategy_logger, impl, sp_strikes, expiry, underlyingContract.symbol(), "P");
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes done");
                    ultimate_strategy_logger.fine("puts after filter" + put_strikes_short.toString());
                }

                if (side == 'C') {
                    ultimate_strategy_logger.fine("call strikes: " + sc_strikes.toString());
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(ultimate_strategy_logger, impl, sc_strikes, expiry, underlyingContract.symbol(), "C");
                    ultimate_strategy_logger.info("removing open positions and orders from the strikes done");
                    ultimate_strategy_logger.fine("call after filter" + call_strikes_short.toString());
                }

                orderStatusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));


                // search for suitable short_put and short_call in a loop:
                OptionQuote short_put = null;
                OptionQuote short_call = null;
                int run_nr = 0;

                ultimate_strategy_logger.info("Search for Contracts matching the specified criteria.");

                while (true) {
                    try {
                        ultimate_strategy_logger.info("");
                        ultimate_strategy_logger.info("Run Nr.: " + (run_nr + 1));


                        List<OptionQuote> loquotes_put_short = List.of();
                        List<OptionQuote> loquotes_call_short = List.of();

                        // The lists for the side not traded stay empty and are never searched.
                        if (underlying.equals("XSP")) {
                            if (side == 'P') {
                                loquotes_put_short = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(put_strikes_short, "P", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                            if (side == 'C') {
                                loquotes_call_short = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }


                        }

                        if (underlying.equals("SPX")) {
                            if (side == 'P') {
                                loquotes_put_short = helpers.validateStrikesAndGetGreeksSPXWFast(put_strikes_short, "P", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                            if (side == 'C') {
                                loquotes_call_short = helpers.validateStrikesAndGetGreeksSPXWFast(call_strikes_short, "C", expiry_short, ultimate_strategy_logger, impl, debug_);
                            }
                        }

                        // get quote nearest to the target

                        double finalTargetCreditSP = targetCreditSP;
                        double finalTolerance = tolerance;
                        // XSP put window: target 0.5 ± 0.1 keeps mids from 0.4 to 0.6. For SPX the
                        // window is 5.0 ± 1.0.
                        if (side == 'P') {


                            short_put = loquotes_put_short.stream()
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 >= finalTargetCreditSP - finalTolerance)
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 <= finalTargetCreditSP + finalTolerance)
                                    .min(Comparator.comparingDouble(i -> Math.abs(((i.bidPrice + i.askPrice) / 2) - finalTargetCreditSP)))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
                            ultimate_strategy_logger.info("SP: " + short_put.getShortDescription());
                        }


                        if (side == 'C') {
                            double finalTargetCreditSC = targetCreditSC;
                            short_call = loquotes_call_short.stream()
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 >= finalTargetCreditSC - finalTolerance)
                                    .filter(i -> (i.bidPrice + i.askPrice) / 2 <= finalTargetCreditSC + finalTolerance)
                                    .min(Comparator.comparingDouble(i -> Math.abs((((i.bidPrice + i.askPrice) / 2) - finalTargetCreditSC))))
                                    .orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Call"));
                            ultimate_strategy_logger.info("SC: " + short_call.getShortDescription());
                        }

                    } catch (NoSuchElementException e) {
                        run_nr++;
                        if (run_nr == 3) {
                            throw e;
                        } else {
                            ultimate_strategy_logger.info(lang_strings.lookup("no_con_found_retry"));
                            ultimate_strategy_logger.info(e.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(5);
                                continue;
                            } catch (InterruptedException ie) {
                                throw new RuntimeException(ie);
                            }
                        }
                    }
                    break;
                }

                ultimate_strategy_logger.info("Contracts Selected.");

                // validate
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // call, assign and log the result:
                OptionQuote bo1 = null;
                OptionQuote bo2 = null;


                // short_put and short_call are non-null only for the side chosen above. This block
                // and the call block test the same side, so the null leg is never read.
                if (side == 'P') {
                    List<ContractDetails> cds1 = impl.fetchContractDetailsSynchronously(short_put.details.contract());
                    ContractDetails cd1 = cds1.getFirst();
                    short_put.details.contract(cd1.contract());
                    bo1 = orderHelper.getOptionDetails(short_put.details, impl);
                    ultimate_strategy_logger.info("Details received.");
                    ultimate_strategy_logger.info("Short Put:");
                    ultimate_strategy_logger.info(bo1.getShortDescription());
                    orderStatusPanel.setSearchOk();

                    orderStatusPanel.setOrderWarning();

                    // place short trade:
                    ultimate_strategy_logger.info("Build and Place buy Order");
                    // Puts are sized 2 × contracts_multiplier and calls 3 × contracts_multiplier.
                    // The credit offset, minimum credit and 150 percent stop-loss value are passed
                    // through.
                    int orderId_sp = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 2 * contracts_multiplier, bo1, targetCreditOFFSET, minCredit, 150.0);

                    ultimate_strategy_logger.info("Wait for Fill.");

                    OpenOrderDetails oodSP_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sp, 5, impl, ultimate_strategy_logger, lang_strings);

                    ultimate_strategy_logger.info("puts entry order: ");
                    ultimate_strategy_logger.info(oodSP_buy.toString());
                }

                if (side == 'C') {
                    List<ContractDetails> cds2 = null;
                    cds2 = impl.fetchContractDetailsSynchronously(short_call.details.contract());
                    ContractDetails cd2 = cds2.getFirst();
                    short_call.details.contract(cd2.contract());

                    ultimate_strategy_logger.info("Details received.");
                    bo2 = orderHelper.getOptionDetails(short_call.details, impl);

                    ultimate_strategy_logger.info("Short Call:");
                    ultimate_strategy_logger.info(bo2.getShortDescription());
                    orderStatusPanel.setSearchOk();

                    orderStatusPanel.setOrderWarning();

                    // place short trade:
                    ultimate_strategy_logger.info("Build and Place buy Order");
                    int orderId_sc = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic(ultimate_strategy_logger, impl, accountId, configuration.getString("nickname_human"), 3 * contracts_multiplier, bo2, targetCreditOFFSET, minCredit, 150.0);
                    ultimate_strategy_logger.info("Wait for Fill.");

                    OpenOrderDetails oodSC_buy = orderHelper.waitForOrderToBeFilledOrCancel(orderId_sc, 5, impl, ultimate_strategy_logger, lang_strings);

                    ultimate_strategy_logger.info("calls entry order: ");
                    ultimate_strategy_logger.info(oodSC_buy.toString());
                }

                orderStatusPanel.setOrderOk();
                orderStatusPanel.setFillOk();
                orderStatusPanel.setExitOk();

                // run after opening the trade:

                boolean sendNotification = configuration.getBoolean("send_telegram_notification", false);
                // The message names the traded side, P or C.
                if (sendNotification) {
                    new TelegramNotifier();
                    StringBuilder telegramMessage = new StringBuilder();
                    telegramMessage.append(lang_strings.lookup("entry") +" " + configuration.getString("name") + " Trade, Type: " + side);
                    telegramMessage.append(System.lineSeparator());

                    TelegramNotifier.sendMessage(configuration.getString("telegram_chat_id"), telegramMessage.toString(), ultimate_strategy_logger);

                }

            } else {

                // The first matching chain does not list the wanted expiry, so the run ends with
                // an error and no order.
                orderStatusPanel.setSearchError();
                orderStatusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry_short);
                throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry_short);

            }
            // The outer loop is left after one full pass; it repeats only through the indicator
            // retry above.
            break;
        }
    }
}
