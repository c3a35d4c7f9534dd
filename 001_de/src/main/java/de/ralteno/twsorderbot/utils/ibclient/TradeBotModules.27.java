package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ChartFrame;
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
 * Entry routines for the trading bot. Each one checks the connection, prices the underlying, picks
 * same-day options from the chain, places the entry orders and reports progress to the status
 * panel.
 */
public class TradeBotModules {

    /**
     * Must be set before either execute method runs. Every error text, retry log and exception
     * message is looked up through it.
     */
    LanguageStrings lang_strings;

    // spx no sl trade
    public void execute_NoSLTrade(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration cfg, ChartFrame cf) {

        // Opens a put credit spread on SPXW. It only trades when the indicator signal holds or
        // force_signal is set, and it does nothing after verifyLogger when neither is true.
        ContractHelper ch = new ContractHelper();

        String entry_trading_class = "SPXW";
        String exchange = "CBOE";
        Contract contract = ch.get_SPX_index();

        OrderStatusPanel op = cf.getOrder();
        // The panel is reset first so that states left over from an earlier run do not mix with
        // this run's progress.
        op.resetAll();
        op.setEntryOk();
        op.clearAllTexts();

        String account_number = cfg.getString("account_id");
        boolean debug = cfg.getBoolean("debug", false);
        int contracts_multiplier = cfg.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // Reassigning the parameter only changes the local reference, so the caller keeps whatever
        // wrapper it passed in. The second check turns a failed reconnect into a hard stop before
        // any request is sent.
        if(!wrapper.isConnected()){
            wrapper = reconnectTWSifNotConnected(logger, wrapper, cfg);
        }
        if (!wrapper.isConnected()) {
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, cfg);

        op.setConnectionOk();
        op.setPriceWarning();

        // get contract and contract details
        logger.info("Validate: " + contract.symbol());
        ContractDetails conDetails = helpers.validateContractWithRetry(wrapper, logger, contract);

        logger.info("Validated: "+ conDetails.longName());

        // check trade signal
        logger.info("check indicator");
        double underlying_price = getAndPrintUnderlyingPrice(logger, wrapper, contract, conDetails);
        op.setPriceText(contract.symbol() + ": " + underlying_price);
        op.setPriceOk();
        TechnIndicators ti = new TechnIndicators();

        // force_signal bypasses both indicator checks. Without a signal, no chain is requested and
        // no order is placed.
        if ((ti.above_SMA(logger, wrapper, conDetails, 5)
                && ti.intraday_min_move_up_percent(logger, wrapper, conDetails, 0.3))
                || cfg.getBoolean("force_signal", false)) {

            op.setIndicatorOk();
            cf.verifyLogger();

            op.setSearchWarning();

            ArrayList<OptionChainDetails> optChain = wrapper.reqOptChainGeneric(conDetails);

            // filter options chain
            Predicate<OptionChainDetails> filter_tradingClass = opt -> Objects.equals(opt.tradingClass, entry_trading_class);
            Predicate<OptionChainDetails> filter_exchange = opt -> Objects.equals(opt.exchange, exchange);
            // getFirst throws NoSuchElementException when no chain entry has this exact trading
            // class and exchange. This happens outside the retry loop, so the exception is not
            // retried.
            OptionChainDetails filteredOptChain = optChain.stream().filter(filter_tradingClass).filter(filter_exchange).toList().getFirst();
            // get date
            String expirationToTrade = helpers.getDTEString(0);
            logger.fine("filter for expiry date: " + expirationToTrade);

            // verify if target expiry date is available
            if (filteredOptChain.expirations.contains(expirationToTrade)) {
                logger.info(lang_strings.lookup("con_found"));

                ArrayList<String> liabilityLegs = new ArrayList();

                String liabilityLeg = "P";
                // get all strikes
                Set<Double> allOptionsSet = filteredOptChain.strikes;
                // filter for strikes
                Predicate<Double> filterStrikesIC = strike -> {
                    if(strike < underlying_price +5) {
                        return true;
                    }
                    return false;
                };
                Predicate<Double> filterStrikesIC2 = strike -> {
                    if(strike > underlying_price -20) {
                        return true;
                    }
                    return false;
                };
                List<Double> strikes_target = allOptionsSet.stream().filter(filterStrikesIC.and(filterStrikesIC2)).sorted().collect(Collectors.toList());

                // The getBoolean overload without a default throws when remove_used_strikes is
                // missing from the config. When the flag is true, strikes already used by open
                // positions or orders on the put side are taken out of strikes_target before any
                // quote is requested.
                if(cfg.getBoolean("remove_used_strikes")) {
                    logger.fine("put strikes: " + strikes_target.toString());
                    logger.info("removing open positions and orders from the strikes.");
                    helpers.removeOpenPositionAndOrderStrike(logger, wrapper, strikes_target, expirationToTrade, contract.symbol(), liabilityLeg);
                    logger.info("removing open positions and orders from the strikes done");
                    logger.fine("puts after filter" + strikes_target.toString());

                    op.setSearchText(lang_strings.lookup("open_trades_removed"));
                }


                // get details of all options matching the filter
                OptionQuote firstlegFull;
                OptionQuote secondLegFull;
                int runNr = 0;
                // Up to 5 attempts, 5 seconds apart. Quotes are fetched again on every run. Only
                // NoSuchElementException is retried, and it is rethrown on the fifth failure. An
                // interrupt during the wait becomes a RuntimeException.
                while(true)
                {
                    try {
                        // find nearest strike; based on that select 2 strikes (wings)
                        // across all strikes in the chain
                        logger.info("");
                        logger.info("Run Nr.: " + (runNr + 1));
                        List<OptionQuote> strikeList = helpers.validateStrikesAndGetGreeksSPXW(strikes_target, liabilityLeg,
                                expirationToTrade, logger, wrapper, debug);

                        double atm_strike = orderHelper.getNearestStrikeWith5(underlying_price);
                        logger.info("ATM Strike: " + atm_strike);

                        // short leg
                        firstlegFull = strikeList.stream().filter(quote-> {

                            // Exact double equality only works if atm_strike carries the same
                            // value as the strike in the quote. If that strike was filtered out or
                            // removed above, the run fails and retries.
                            if(quote.details.contract().strike() == atm_strike){
                                return true;
                            }
                            return false;
                        }).findFirst().orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short"));
                        logger.info("Short: "+ firstlegFull.getShortDescription());

                        // long leg
                        double long_strike = firstlegFull.details.contract().strike();
                        // The long leg sits 10 points below the short, for example short 5005 and
                        // long 4995. It must still be inside the strike window, above
                        // underlying-20, or no quote matches.
                        long_strike = long_strike-10;
                        final double long_strike_final = long_strike;
                        secondLegFull = strikeList.stream().filter(quote-> {

                            if(quote.details.contract().strike() == long_strike_final){
                                return true;
                            }
                            return false;
                        }).findFirst().orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long"));
                        logger.info("Long: "+ secondLegFull.getShortDescription());
                    }catch (NoSuchElementException nse){
                        runNr = runNr +1;
                        if(runNr == 5){// run for some time
                            throw nse;
                        }else{
                            logger.info(lang_strings.lookup("no_con_found_retry"));
                            logger.info(nse.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        continue;
                    }
                    break;
                }

                logger.info("Contracts Selected.");

                // get contract
                firstlegFull.details.contract(wrapper.fetchContractDetailsSynchronously(firstlegFull.details.contract()).getFirst().contract());
                secondLegFull.details.contract(wrapper.fetchContractDetailsSynchronously(secondLegFull.details.contract()).getFirst().contract());
                logger.info("Details received.");

                op.setSearchOk();
                op.setOrderWarning();

                logger.info("Build and Place buy Order");
                double factor = 0.1;
                int trailStopPrice = 0;
                int entryOrderId = orderHelper.EntryCSwithLimitOrderGeneric(firstlegFull, secondLegFull, "SPX", contracts_multiplier, logger, wrapper, account_number, factor, trailStopPrice, cfg.getString("nickname_human"), true, "5cent");

                op.setOrderOk();
                op.setFillWarning();

                logger.info("Wait for Fill.");

                // get entry combo
                int waitfortime = 2;
                OpenOrderDetails parentEntryDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId, waitfortime, wrapper, logger, lang_strings);

                logger.info("sp entry order: ");
                logger.info(parentEntryDetails.toString());

                // The filled amount is truncated to an int. Zero means the entry is treated as not
                // filled, and both fill and exit are marked as errors.
                int int_final_quantity = (int) parentEntryDetails.getFilled().longValue();
                if (int_final_quantity > 0) {

                    op.setFillOk();
                    op.setExitOk();

                    lang_strings.lookup("trade_succ_opend");

                    cf.verifyLogger();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    // The position's average price is divided by the contract multiplier and
                    // rounded to cents. For example, 215.0 with a multiplier of "100" gives 2.15.
                    // Positions are requested separately for each leg.
                    double fill_price = Math.round((orderHelper.getAvgPriceOfPosition(firstlegFull.details.contract().conid(), logger, wrapper.getPositionsSync(logger))/Double.valueOf(firstlegFull.details.contract().multiplier()))*100.0)/100.0;


                    double fill_price_long = Math.round((orderHelper.getAvgPriceOfPosition(secondLegFull.details.contract().conid(), logger, wrapper.getPositionsSync(logger))/Double.valueOf(secondLegFull.details.contract().multiplier()))*100.0)/100.0;

                    String strip_url = helpers.buildBPSOptionStratURL(fill_price_long, secondLegFull, fill_price  ,firstlegFull)  ;

                    String quantity = lang_strings.lookup("quantity")+": "+int_final_quantity;
                    cf.verifyLogger();;
                    String optionStrat_url = "OptionStrat: "+strip_url;
                    cf.verifyLogger();;

                    // The notification is only sent when the flag is true. The message names the
                    // strategy by the "name" key.
                    if(cfg.getBoolean("send_telegram_notification", false)){
                        TelegramNotifier tn = new TelegramNotifier();
                        StringBuilder msg = new StringBuilder();
                        msg.append(lang_strings.lookup("entry")+" "+cfg.getString("name"));
                        msg.append( System.lineSeparator());
                        msg.append("Status: "+parentEntryDetails.getStatus()+", Quantity: "+int_final_quantity);
                        msg.append( System.lineSeparator());
                        msg.append(strip_url);
                        msg.append( System.lineSeparator());
                        tn.sendMessage(cfg.getString("telegram_chat_id"), msg.toString(), logger);
                    }
                } else {

                    cf.getOrder().setFillError();
                    cf.getOrder().setExitError();

                    lang_strings.lookup("entry_not_filled");
                    cf.verifyLogger();
                }
            }else{
                // No same-day expiry in the chain. The panel shows the error before the exception
                // ends the method.
                op.setSearchError();
                op.setSearchText(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
                throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
            }
        }else{
            cf.verifyLogger();
        }
    }

    /**
     * Places two separate short legs, a put and a call, on XSP or SPX expiring today, without
     * trade-signal checks. The contract parameters are only set for "XSP" or "SPX". For any other
     * value the trading class and exchange stay empty, so the chain lookup at getFirst throws.
     */
    public void executeRMEIC(Logger logger, EWrapperImpl wrapper, PropertiesConfiguration cfg, ScanFrame sf) {

        ContractHelper ch = new ContractHelper();

        String entry_trading_class = "";
        String exchange = "";
        Contract contract = ch.get_XSP_index();

        // different config for contract based parameters
        String underlying_con = cfg.getString("underlying");
        int range = 0;
        double incement = 0.0;
        double entryminprice = 0.0;
        double shortcall_price = 0;
        double shortput_price = 0;
        double deviation_max = 0.0;
        if(underlying_con.equals("XSP")){
            entry_trading_class = "XSP";
            exchange = "CBOE";
            contract = ch.get_XSP_index();
            range = 80;
            incement = 0.01;
            entryminprice = 0.06;
            shortcall_price = 0.3;
            shortput_price = 0.5;
            deviation_max = 0.1;
        }

        if(underlying_con.equals("SPX")){
            entry_trading_class = "SPXW";
            exchange = "CBOE";
            contract = ch.get_SPX_index();
            // The SPX price targets, deviation and increment are ten times the XSP ones, matching
            // the index's tenfold scale. The strike range is 500 against 80.
            range = 500;
            incement = 0.1;
            entryminprice = 0.6;
            shortcall_price = 3.0;
            shortput_price = 5.0;
            deviation_max = 1.0;
        }

        OrderStatusPanel op = sf.getOrder();
        op.resetAll();

        op.setEntryOk();

        String account_number = cfg.getString("account_id");
        boolean debug = cfg.getBoolean("debug", false);
        int contracts_multiplier = cfg.getInt("contracts_multiplier");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // try to reconnect
        if(!wrapper.isConnected()){
            wrapper = reconnectTWSifNotConnected(logger, wrapper, cfg);
        }
        if (!wrapper.isConnected()){
            throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, wrapper, cfg);

        op.setConnectionOk();
        op.setPriceWarning();

        // get contract and contract details
        logger.info("Validate: "+ contract.symbol());
        List<ContractDetails> conDetailsList = wrapper.fetchContractDetailsSynchronously(contract);
        // getFirst throws NoSuchElementException on an empty result before the null check is
        // reached. The check only catches a null first element.
        ContractDetails conDetails = conDetailsList.getFirst();
        if(conDetails == null){
            throw new RuntimeException(lang_strings.lookup("ul_not_found"));
        }
        logger.info( "Validated: "+ conDetails.longName() );

        op.setPriceText("");
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, wrapper, contract, conDetails);
        op.setPriceText(contract.symbol() + ": " + underlyingPrice);
        op.setPriceOk();
        // indicator deactivated
        logger.info("indicator ignored");
        op.setIndicatorText("ignored");
        op.setIndicatorOk();

        op.setSearchWarning();

        ArrayList<OptionChainDetails> optChain = wrapper.reqOptChainGeneric(conDetails);

        // filter for trading class / exchange
        final String final_trading_class = entry_trading_class;
        Predicate<OptionChainDetails> filter_tradingClass = opt -> Objects.equals(opt.tradingClass, final_trading_class);
        final String final_exchange = exchange;
        Predicate<OptionChainDetails> filter_exchange = opt -> Objects.equals(opt.exchange, final_exchange);
        OptionChainDetails filteredOptChain = optChain.stream().filter(filter_tradingClass).filter(filter_exchange).toList().getFirst();
        // get date
        String expirationToTrade = helpers.getDTEString(0);
        logger.fine("filter for expiry date: "+expirationToTrade);

        // verify if target expiry date is available
        if(filteredOptChain.expirations.contains(expirationToTrade)){
            logger.info(lang_strings.lookup("con_found"));

            // get all strikes
            Set<Double> allStrikesSet_raw = filteredOptChain.strikes;
            double finalUnderlyingPrice2 = underlyingPrice;
            // Puts are kept strictly between price-range and price, and calls strictly between
            // price and price+range. For example, XSP at 500.3 with range 80 keeps puts 420.3 < s
            // < 500.3 and calls 500.3 < s < 580.3. A strike exactly at the price belongs to
            // neither list.
            Predicate<Double> PutFilterStrikesIron = strike -> {
                if(strike < finalUnderlyingPrice2 + 0)
                {
                    return true;
                }
                return false;
            };
            final int final_range2 = range;
            Predicate<Double> PutFilterStrikesIron2 = strike -> {
                if(strike > finalUnderlyingPrice2 -final_range2)
                {
                    return true;
                }
                return false;
            };
            Predicate<Double> CallFilterStrikesIron = strike -> {
                if(strike < finalUnderlyingPrice2 + final_range2)
                {
                    return true;
                }
                return false;
            };
            Predicate<Double> CallFilterStrikesIron2 = strike -> {
                if(strike > finalUnderlyingPrice2 - 0)
                {
                    return true;
                }
                return false;
            };
            List<Double> allStrikesPutFiltered_raw = allStrikesSet_raw.stream().filter(PutFilterStrikesIron.and(PutFilterStrikesIron2)).sorted().collect(Collectors.toList());
            List<Double> allStrikesCallFiltered_raw = allStrikesSet_raw.stream().filter(CallFilterStrikesIron.and(CallFilterStrikesIron2)).sorted().collect(Collectors.toList());

            logger.fine("put strikes: "+allStrikesPutFiltered_raw.toString());
            logger.info("removing open positions and orders from the strikes.");

            // Put and call strikes are cleaned separately, each with its own right, so a used
            // strike is only dropped from the matching side.
            helpers.removeOpenPositionAndOrderStrike( logger,  wrapper,  allStrikesPutFiltered_raw,  expirationToTrade,  contract.symbol(),"P");

            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter"+allStrikesPutFiltered_raw.toString());

            logger.fine("call strikes: "+allStrikesCallFiltered_raw.toString());
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike( logger,  wrapper,  allStrikesCallFiltered_raw,  expirationToTrade,  contract.symbol(),"C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("call after filter"+allStrikesCallFiltered_raw.toString());

            op.setSearchText(lang_strings.lookup("open_trades_removed"));
            logger.info("Search for Contracts matching the specified criteria.");

            // get details of all options matching the filter
            OptionQuote sp_ic;
            OptionQuote sc_ic;
            int runNr = 0;
            // Up to 3 attempts, 5 seconds apart. The NoSuchElementException is rethrown on the
            // third failure. If the underlying matches neither branch below, both lists stay empty
            // and every run fails.
            while(true)
            {
                final double shortputprice3 = shortput_price;
                final double deviation_max3 = deviation_max;
                try {
                    logger.info("");
                    logger.info("Run Nr.: "+(runNr+1));
                    // depending on call / put; get greeks for puts / calls
                    List<OptionQuote> strikeListRaw_put = List.of();
                    List<OptionQuote> strikeListRaw_call = List.of();

                    if(underlying_con.equals("XSP")) {
                        strikeListRaw_put = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(allStrikesPutFiltered_raw, "P", expirationToTrade, logger, wrapper, debug);
                        strikeListRaw_call = helpers.validateStrikesAndGetGreeksXSPFastAskOnly(allStrikesCallFiltered_raw, "C", expirationToTrade, logger, wrapper, debug);
                    }
                    if(underlying_con.equals("SPX")) {
                        strikeListRaw_put = helpers.validateStrikesAndGetGreeksSPXWFast(allStrikesPutFiltered_raw, "P", expirationToTrade, logger, wrapper, debug);
                        strikeListRaw_call = helpers.validateStrikesAndGetGreeksSPXWFast(allStrikesCallFiltered_raw, "C", expirationToTrade, logger, wrapper, debug);
                    }

                    // short put: mid price closest to the target price within the allowed deviation
                    sp_ic = strikeListRaw_put.stream().filter(put-> ((((put.bidPrice+put.askPrice)/2)>=shortputprice3-deviation_max3) )).filter(put->(((put.bidPrice+put.askPrice)/2)<=shortputprice3+deviation_max3)).min(Comparator.comparingDouble( put_ -> Math.abs((((put_.bidPrice+put_.askPrice)/2))-shortputprice3))).orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Put"));
                    logger.info("SP: "+sp_ic.getShortDescription());

                    final double shortcallprice3 = shortcall_price;
                    // short call: mid price closest to the target price within the allowed deviation
                    sc_ic = strikeListRaw_call.stream().filter(call-> ((((call.bidPrice+call.askPrice)/2)>=shortcallprice3-deviation_max3) )).filter(call->(((call.bidPrice+call.askPrice)/2)<=shortcallprice3+deviation_max3)).min(Comparator.comparingDouble( call_ -> Math.abs((((call_.bidPrice+call_.askPrice)/2))-shortcallprice3))).orElseThrow(()-> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria")+" Short Call"));
                    logger.info("SC: "+sc_ic.getShortDescription());
                }catch (NoSuchElementException nse){
                    runNr = runNr +1;
                    if(runNr ==3){// run for some time
                        throw nse;
                    }else{
                        logger.info(lang_strings.lookup("no_con_found_retry"));
                        logger.info(nse.getMessage());
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    continue;
                }
                break;
            }
            logger.info("Contracts Selected.");

            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            sp_ic.details.contract(wrapper.fetchContractDetailsSynchronously(sp_ic.details.contract()).getFirst().contract());
            sc_ic.details.contract(wrapper.fetchContractDetailsSynchronously(sc_ic.details.contract()).getFirst().contract());
            logger.info("Details received.");

            // The legs are requoted after the contract refresh, and these fresh quotes, not the
            // selection quotes, are what get ordered.
            OptionQuote optdet_sp_ic = orderHelper.getOptionDetails(sp_ic.details, wrapper);
            OptionQuote optdet_sc_ic = orderHelper.getOptionDetails(sc_ic.details, wrapper);
            logger.info("Short Put:");
            logger.info(optdet_sp_ic.getShortDescription());

            logger.info("Short Call:");
            logger.info(optdet_sc_ic.getShortDescription());

            op.setSearchOk();
            op.setOrderWarning();

            logger.info("Build and Place buy Order");
            // The put leg is sized at twice contracts_multiplier and the call leg at three times.
            // For example, a multiplier of 1 gives 2 puts and 3 calls.
            int entryOrderId_sp_ic = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic( logger, wrapper,account_number,cfg.getString("nickname_human"), contracts_multiplier<<1,  optdet_sp_ic,incement, entryminprice, 80.0);
            int entryOrderId_sc_ic = orderHelper.entry_order_complete_leg_naked_short_with_sl_generic( logger, wrapper,account_number,cfg.getString("nickname_human"), contracts_multiplier*3,  optdet_sc_ic,incement, entryminprice, 80.0);

            op.setOrderOk();
            op.setFillWarning();

            logger.info("Wait for Fill.");

            // get entry orders
            int waitfortime = 5;
            // The waits run one after the other, so waiting on the call order only starts once the
            // put wait has returned.
            OpenOrderDetails parentEntryDetails = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId_sp_ic, waitfortime, wrapper, logger, lang_strings);
            OpenOrderDetails parentEntryDetailsCall = orderHelper.waitForOrderToBeFilledOrCancel(entryOrderId_sc_ic, waitfortime, wrapper, logger, lang_strings);

            logger.info("calls entry order: ");
            logger.info(parentEntryDetails.toString());
            logger.info("puts entry order: ");
            logger.info(parentEntryDetailsCall.toString());

            // The filled quantity is not checked on this path. Fill and exit are set to OK as soon
            // as both waits return.
            op.setFillOk();
            op.setExitOk();

            if(cfg.getBoolean("send_telegram_notification", false)){
                TelegramNotifier tn = new TelegramNotifier();
                StringBuilder msg = new StringBuilder();
                msg.append(lang_strings.lookup("entry")+" "+cfg.getString("nickname_human")+" Trade");
                msg.append( System.lineSeparator());
                tn.sendMessage(cfg.getString("telegram_chat_id"), msg.toString(), logger);
            }
        }else{
            op.setSearchError();
            op.setSearchText(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
            throw new RuntimeException(lang_strings.lookup("no_con_found")+" "+expirationToTrade);
        }
    }
}
