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

/**
 * Two entry flows. One is a long futures entry gated by VIX and EMA signals. The other is a
 * two-leg SPX put trade using SPXW options on CBOE.
 */
public class TradeBotModules
{
    /**
     * Supplies every user-facing text and exception message in both flows.
     */
    LanguageLoader lang_strings;
    
    /**
     * Polls every 50 seconds until the Eastern open time given by mkt_open_h and mkt_open_m. It
     * enters at most one long position, and only when no position in the same symbol is open. A
     * VIX reading at or above 30 throws at once.
     */
    public void executeFuture(Logger log, EWrapperImpl eWrapper, PropertiesConfiguration config, LogFrameTA logFrame, int mkt_open_h, int mkt_open_m, String future_symbol)
    {
        TrafficLightPanel tlPanel = logFrame.getTLPanel();
        FutureOrderHelper futureOrderHelper = new FutureOrderHelper();
        tlPanel.all_gray();
        tlPanel.wait_green();

        ContractHelper cHelpers = new ContractHelper();
        String accountID = config.getString("account_id");
        int fileContractsMultiplier = config.getInt("contracts_multiplier");

        // US symbols keep '.' as the decimal separator whatever the system locale is.
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);  //Currency Format for prices

        OrderHelper orderHelper = new OrderHelper();

        //#### Handle TWS connection
        if (!eWrapper.isConnected())
        {
            // This only rebinds the local parameter. The caller's reference is left unchanged.
            eWrapper = reconnectTWSifNotConnected(log, eWrapper, config);
        }
        if (!eWrapper.isConnected())
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(log, eWrapper, config);
        tlPanel.tws_con_green();
        
        //validate contract
        tlPanel.ul_pricet_orange();
        ContractDetails contractDetails = cHelpers.validateAndGetNextFutureContract(log, future_symbol, eWrapper);
        log.info("selected:  " + contractDetails.contract().getSecType() + " " + contractDetails.contract().symbol() + " " + contractDetails.contract().lastTradeDateOrContractMonth());
        double underlyingPrice = 0.0;

        //check indicator Condition
        TechnIndicators indicators = new TechnIndicators();
        boolean allowed = false;
        double currentATR = 0;

        Helpers helpers = new Helpers();
        
        while(helpers.isBeforeTimeEastern(mkt_open_h, mkt_open_m, log))
        {
            tlPanel.indicator_subtitle(helpers.nowReadable());
            tlPanel.ul_price_subtitle("");
            
            //Set Indicator 1 - underlying price
            underlyingPrice = getAndPrintUnderlyingPrice(log, eWrapper, contractDetails.contract(), contractDetails);
            tlPanel.ul_price_subtitle(contractDetails.contract().symbol() + ": " + underlyingPrice );            
            tlPanel.ul_price_green();

            allowed = false;

            //Indicator / macro economic check
            if (indicators.vix_below_30(log, eWrapper))
            {
                try
                {
                    // An exception from the indicator is logged and counts as no signal.
                    allowed = indicators.check_ema10_just_crossed_above_ema40_with_dist(log, eWrapper, contractDetails, 0.2);
                } catch (Exception e)
                {
                    log.info(e.getMessage());
                    log.info("error during indicator");
                }

                // The override is reached only after the VIX check passes. A high VIX still
                // throws.
                if (config.getBoolean("ignore_indicator",false))
                {
                    log.info("ignore indicator");
                    allowed = true;
                }

                if (allowed)
                {
                    logFrame.printLogAndUI("signal");
                    currentATR = indicators.get_ATR(log, eWrapper, contractDetails);
                    break;
                }
            }
            else
            {
                throw new RuntimeException("VIX above 30");
            }
            if (!allowed) try
            {
                // An interrupt ends the run as an unchecked exception.
                TimeUnit.SECONDS.sleep(50);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        // A break on a signal can only happen before the open time. If the loop instead ran out
        // because that time passed, no entry is made and the thread sleeps until midnight.
        if(helpers.isAfterTimeEastern(mkt_open_h, mkt_open_m, log))
        {
            logFrame.printLogAndUI("after start time, sleep until midnight");
            new TimeCalc().sleepUntilMidnight();
        }
        else
        {
            tlPanel.indicator_subtitle("signal");
            tlPanel.indicator_green();
    
            List<Position> positions = eWrapper.getPositionsSync(log);
            // With a blank account_id, positions from every account count toward the abort check.
            if(!config.getString("account_id").isBlank())
            {
                positions = positions.stream().filter(position -> position.getAccount().equals(config.getString("account_id"))).toList();
            }
    
            log.info("open positions");
            for (Position position1 : positions)
            {
                Position position = position1;
                // Any non-zero position with the same security type and symbol blocks the entry.
                // The contract month is not compared, so a holding in another expiry also blocks.
                if (!position.getPos().isZero() && Objects.equals(position.getContract().getSecType(), contractDetails.contract().getSecType()) && Objects.equals(position.getContract().symbol(), contractDetails.contract().symbol()))
                {
                    //just exit here
                    logFrame.printLogAndUI("open positions found, abort entry");
                    return;
                }
            }
            //only place trades if no open positions exists
            tlPanel.chain_orange();
            tlPanel.chain_green();

            tlPanel.transmit_orange();
            int filled = -1;
            double price = 0.0;

            logFrame.printLogAndUI("Build and Place buy Order");

            logFrame.printLogAndUI("ATR: " + df.format(currentATR));
            // The stop distance is twice the ATR, clamped to between 4 and 10 points. ATR 1.5
            // gives 3, raised to 4. ATR 3.2 gives 6.4. ATR 7 gives 14, cut to 10.
            double SLdistance = currentATR*2.0;
            if(SLdistance<4.0) SLdistance = 4;  //set the SL distance to minimum distance (4 points)
            if(SLdistance>10) SLdistance = 10;  //set the SL distance to maximum distance (10 points)
            logFrame.printLogAndUI("SL Distance: " + df.format(SLdistance));

            // If the key is missing, trading is live.
            if(config.getBoolean("live_trading", true)) //if live trading is true execute a long order, otherwise only print the signal
            {
                // entry order
                int entry_order_id;
                entry_order_id = futureOrderHelper.EntryAndTrailingSL(eWrapper, accountID, contractDetails.contract(), SLdistance, fileContractsMultiplier, "long", underlyingPrice, log);
                tlPanel.transmit_green();
                tlPanel.wait_for_fill_orange();
                logFrame.printLogAndUI("Wait for Fill");
                OpenOrderDetails entry_detail = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, eWrapper, log, lang_strings);
                tlPanel.wait_for_fill_green();
                tlPanel.attach_exit_orders_green();
                // The filled amount, a long, is narrowed to int.
                filled = (int) entry_detail.getFilled().longValue();
                price = entry_detail.getAvgFillPrice();
            }

            // filled stays -1 when live_trading is off, so a signal-only run still logs and
            // notifies. A live order that fills nothing leaves 0 and ends the method quietly, with
            // no exception.
            if ((filled>0)||(filled<0))          //filled successful? or long signal-only
            {
                tlPanel.wait_for_fill_green();
                tlPanel.attach_exit_orders_green();
                logFrame.printLogAndUI("Filled, quantity: " + filled + ", price: " + price);

                if (config.getBoolean("send_telegram_notification",false))
                {
                    TelegramHelpers telegramHelpers = new TelegramHelpers();
                    StringBuilder sb = new StringBuilder();
                    // In demo mode the price is still 0.0, so the message shows 0.00.
                    if(!config.getBoolean("live_trading", true))
                    {
                        sb.append("DEMO, signal only");
                        sb.append(System.lineSeparator());
                    }
                    sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.getStringById("price") + ": " + df.format(price));
                    sb.append(System.lineSeparator());
                    sb.append(lang_strings.getStringById("quantity") + ": " + filled);
                    sb.append(System.lineSeparator());
                    telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), log);
                }
            }
        }
    }
    
    /**
     * The short put uses expiry offset 7 and the long put offset 1, or 3 on Friday. Both are given
     * to getDTEString. Indicator failures are retried up to 13 times. A missing expiry, chain or
     * leg, or an unfilled entry, ends in an exception.
     */
    public void execute70DTETrade(Logger log, EWrapperImpl eWrapper, PropertiesConfiguration config, TrafficLightPanel tlPanel, LogFrame70DTE logFrame)
    {
        // Both offsets may be moved forward by up to two days if the chain lacks that expiry.
        int s_exp = 7;
        int l_exp = 1;
    
        //if the current day is friday set the long leg expiry to next week instead of tomorrow
        if(new TimeCalc().USEasternDateTime().getDayOfWeek() == DayOfWeek.FRIDAY) l_exp = 3;
            
        String exchangeString = "CBOE";
        String underlyingSymbol = "SPX";
        String tradingClass = "SPXW";
        String strat_name = config.getString("nickname_human");
        tlPanel.all_gray();
        tlPanel.wait_green();
    
        ContractHelper cHelpers = new ContractHelper();
        Contract contract = cHelpers.get_SPX_index();
    
        String accountID = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int fileContractsMultiplier = config.getInt("contracts_multiplier");
    
        //Currency Format for prices
        DecimalFormatSymbols us = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", us);
    
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //#### Handle TWS connection
        if (!eWrapper.isConnected())
        {
            eWrapper = reconnectTWSifNotConnected(log, eWrapper, config);
        }
        if (!eWrapper.isConnected())
        {
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        setMarketDataPrintTimeAndCheckMultipleAccounts(log, eWrapper, config);
        tlPanel.tws_con_green();
            
        tlPanel.ul_pricet_orange();
        log.info("Validate: " + contract.symbol());
        ContractDetails contractDetails;
        // An empty result throws from getFirst before the null test is reached.
        if ((contractDetails = (ContractDetails) eWrapper.fetchContractDetailsSynchronously(contract).getFirst()) == null)
        {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        } else
        {
            log.info("Validated: " + contractDetails.longName());
        }
    
        //check if allowed to trade (based on multiple indicators)
        double underlyingPrice = 0.0;
            
        log.info("check indicator 13 times, every minute.");
        boolean indicatorIterationSuccess;
        int indicatorIterationRuns = 0;
        // Any RuntimeException in this block counts as a failed pass, including a failed price
        // fetch. After 60 seconds the pass is retried. The 13th failure rethrows that exception,
        // so the wait is at most 12 minutes.
        do
        {
            // Reset on every pass so that one clean pass ends the loop.
            indicatorIterationSuccess = true;
            try
            {
                log.info("");
                log.info("Run Nr.: " + (indicatorIterationRuns + 1));
                tlPanel.ul_price_subtitle("");
                
                //Set Indicator 1 - underlying price
                underlyingPrice = getAndPrintUnderlyingPrice(log, eWrapper, contract, contractDetails);
                tlPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
                tlPanel.ul_price_green();
    
                if(config.getBoolean("check_entry_condition_sma7") || config.getBoolean("check_entry_condition_vix30"))
                {
                    tlPanel.indicator_orange();
                }
                else
                {
                    tlPanel.indicator_deactivated();
                    tlPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
                    log.info(lang_strings.getStringById("indicator_ignored"));
                }
                
                //Indicator / macro economic check
                this.checkMarketCondition70DTETrade(log, eWrapper, config, contractDetails);
                tlPanel.indicator_green();
            }
            catch (RuntimeException e )
            {
                indicatorIterationRuns++;
                //check up to 13 times, if indicator is negative, otherwise go on.
                if(indicatorIterationRuns==13)
                {
                    throw e;
                }
                indicatorIterationSuccess = false;
                log.info(lang_strings.getStringById("indicator_negative_retry_in_minute"));
                // Shows the number of the attempt that comes next, out of 13.
                tlPanel.indicator_subtitle(lang_strings.getStringById("indicator_negative_retry_in_minute") + " " + (indicatorIterationRuns+1) + "/13");
                try
                {
                    TimeUnit.SECONDS.sleep(60L);
                } catch (InterruptedException e2)
                {
                    throw new RuntimeException(e2);
                }
            }
        }
        while (!indicatorIterationSuccess);   // only go back in case of exception
    
        
        //get contract objects
        eWrapper.setMarketdatatype(1);
        try
        {
            Thread.sleep(500L);
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        
        tlPanel.chain_orange();
        ArrayList<OptChain> optchchains = eWrapper.reqOptChainGeneric(contractDetails);
        //filter for tradingClass and exchange
        Predicate<OptChain> containsTradingClass = p -> Objects.equals(p.tradingClass, tradingClass);
        Predicate<OptChain> correctExchange = p -> Objects.equals(p.exchange, exchangeString);
        // getFirst throws when no chain matches both the trading class and the exchange.
        OptChain optchain = optchchains.stream().filter(containsTradingClass).filter(correctExchange).toList().getFirst();

        String expiryShort = helpers.getDTEString(s_exp);
        //check if expiration is available
        int searchIterationsShort = 0;
        // The short expiry is tried at its offset, then one and two days later. A third miss
        // rethrows. The expiry that is found stays in expiryShort and is used for all later
        // lookups.
        do
        {
            try
            {
                log.fine("filter for expiry date: " + expiryShort);
                if (!optchain.expirations.contains(expiryShort))
                {
                    // The lamp stays red after a miss, even when a later day is found, until the
                    // chain turns green after leg selection.
                    tlPanel.chain_red();
                    tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryShort);
                    throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryShort);
                }
                else
                {
                    logFrame.printLogAndUI(lang_strings.getStringById("con_found") + " SP " + expiryShort);
                    break;
                }
            }
            catch (RuntimeException e)
            {
                searchIterationsShort=searchIterationsShort+1;
                if (searchIterationsShort>2)
                {
                    throw e;
                }
                log.info("expiration not available, try next day");
                s_exp++;
                expiryShort = helpers.getDTEString(s_exp);
            }
        } while (searchIterationsShort>0 && searchIterationsShort<3);
        
        
        String expiryLong = helpers.getDTEString(l_exp);
        //check if expiration is available
        int searchIterationsLong = 0;
        // Same three-day search for the long expiry, starting from l_exp.
        do
        {
            try
            {
                log.fine("filter for expiry date: " + expiryLong);
                if (!optchain.expirations.contains(expiryLong))
                {
                    tlPanel.chain_red();
                    tlPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryLong);
                    throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryLong);
                }
                else
                {
                    log.info(lang_strings.getStringById("con_found") + " LP " + expiryLong);
                    break;
                }
            }
            catch (RuntimeException e)
            {
                searchIterationsLong=searchIterationsLong+1;
                if (searchIterationsLong>2)
                {
                    throw e;
                }
                log.info("expiration not available, try next day");
                l_exp++;
                expiryLong = helpers.getDTEString(l_exp);
            }
        } while (searchIterationsLong>0 && searchIterationsLong<3);
        
        //Create put strikes for sold contract (short)

        Set<Double> strikes;
        strikes = optchain.strikes;

        double currentUL = underlyingPrice;
        // Put strikes strictly below the spot and strictly above spot minus 500, in ascending
        // order. For a spot of 5000 that is 4500 < strike < 5000.
        Predicate<Double> pl = x -> (x < currentUL);
        Predicate<Double> pU = x -> (x > (currentUL - 500));
        List<Double> putstrikes = strikes.stream().filter(pl.and(pU)).sorted().collect(Collectors.toList());

        log.fine("put strikes: " + putstrikes.toString());
        
        //removing contracts that are already in the portfolio or open orders
        log.info("removing open positions and orders from the strikes.");

        // Both calls get the same putstrikes list, which then serves as the short-leg candidates.
        helpers.removeOpenPositionAndOrderStrike(log, eWrapper, putstrikes, expiryShort, underlyingSymbol, "P");
        helpers.removeOpenPositionAndOrderStrike(log, eWrapper, putstrikes, expiryLong, underlyingSymbol, "P");
        log.info("removing open positions and orders from the strikes done");
        log.fine("puts after filter" + putstrikes.toString());
        tlPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));
        
        //get option details containing the greeks for short and long leg.
        List<OptionDetails> shortRight;
        
        List<OptionDetails> longRight;
        
        OptionDetails shortLeg;
        OptionDetails longLeg;
        
        log.info("Search for Contracts matching the specified criteria.");
        int searchIterationsContracts = 0;
        // Only NoSuchElementException is retried, up to three tries, 30 seconds apart. Each try
        // fetches the greeks again for the same strike list. Other exceptions pass straight
        // through.
        do
        {
            try
            {
                log.info("");
                log.info("Run Nr.: " + (searchIterationsContracts + 1));
                //short 
                shortRight = helpers.validateStrikesAndGetGreeksSPXWOnlyBidAsk(putstrikes, "P", expiryShort, log, eWrapper, debug);
                //check greeks
                shortLeg = shortRight.stream()
                    .filter(optionDetails -> (optionDetails.getDelta() <= -0.05)) //check above upper limit
                    .filter(optionDetails -> (optionDetails.getDelta() >= -0.09)) //check below lower limit
                    .min(Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDelta() - (-0.07))))
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                log.info("SP      : " + shortLeg.toStringSimple());
        
                List<Double> longstrikes = new ArrayList<>();
                // Candidates run from 120 below the short strike up to, but not including, 80
                // below, in steps of 5. For a short strike of 4800 that gives 4680, 4685 … 4715,
                // eight strikes.
                for (double strike = (shortLeg.getDetails().contract().strike() - 100) - 20; strike < (shortLeg.getDetails().contract().strike() - 100) + 20; strike = strike + 5)
                {
                    longstrikes.add(strike);
                }
                log.info("long strikes to check:" + longstrikes.toString());
        
                longRight = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(longstrikes, "P", expiryLong, log, eWrapper, debug);
        
                //filter for a long strike 100 to 110 points below the short strike
                double strikePrice = (shortLeg.getDetails().contract().strike() - 100);
                // Only long strikes from 100 to 90 points below the short strike pass, and the one
                // nearest 100 below wins. For a short strike of 4800 that means 4700, then 4705,
                // then 4710.
                longLeg = (longRight.stream()
                    .filter(optionDetails -> (optionDetails.getDetails().contract().strike() >= strikePrice))
                    .filter(optionDetails -> (optionDetails.getDetails().contract().strike() <= (strikePrice + 10)))
                    .min(Comparator.comparingDouble(optionDetails -> Math.abs(optionDetails.getDetails().contract().strike() - (strikePrice)))))
                    .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put Dist"));
                log.info("LP      : " + longLeg.toStringSimple());
            }
            catch (NoSuchElementException e)
            {
                searchIterationsContracts = searchIterationsContracts + 1;
                if (searchIterationsContracts<3)  //Max three tries. After that flush.
                { 
                    log.info(lang_strings.getStringById("no_con_found_retry"));
                    log.info(e.getMessage());
                    try
                    {
                        TimeUnit.SECONDS.sleep(30L);  //short sleep before trying again
                    }
                    catch (InterruptedException e1)
                    {
                        throw new RuntimeException(e1);
                    }
                    continue;
                } 
                else throw e;   //third attempt was not successful so far, throw the exception
            }
            break; //successfully found contracts
        }
        while (true); //the third failed attempt throws the exception
        
        log.info("Contracts Selected.");

        //request contract descriptions
        longLeg.getDetails().contract(eWrapper.fetchContractDetailsSynchronously(longLeg.getDetails().contract()).getFirst().contract());
        shortLeg.getDetails().contract(eWrapper.fetchContractDetailsSynchronously(shortLeg.getDetails().contract()).getFirst().contract());
        log.info("Details received.");

        //get details
        OptionDetails shortLegOptionDetails = orderHelper.getOptionDetails(shortLeg.getDetails(), eWrapper);

        log.info("Short Put:");
        log.info(shortLegOptionDetails.toStringSimple());

        log.info("Long Put:");
        log.info(longLeg.toStringSimple());

        tlPanel.chain_green();
        tlPanel.transmit_orange();
    
        //place entry order
        int entry_order_id = -1;
        log.info("Build and Place buy Order");
        entry_order_id = orderHelper.entry_order_complete_leg_by_leg_expert(log, eWrapper, accountID, strat_name, fileContractsMultiplier, 70.0, true, 4, longLeg, shortLegOptionDetails, 0.10, 0.15, 5);

        tlPanel.transmit_green();
        tlPanel.wait_for_fill_orange();
        //Wait for Fill of entry order
        log.info("Wait for Fill.");
        OpenOrderDetails entry_detail = orderHelper.waitForOrderToBeFilledOrCancel(entry_order_id, 5, eWrapper, log, lang_strings);
        int filled = (int) entry_detail.getFilled().longValue();
        double price = entry_detail.getAvgFillPrice();

        // A zero fill ends the run with an exception. The futures flow instead returns quietly in
        // that case.
        if (filled > 0) /*filled successful?*/
        {
            tlPanel.wait_for_fill_green();
            tlPanel.transmit_subtitle(lang_strings.getStringById("quantity") + ": " + filled + " " + lang_strings.getStringById("filled"));
            tlPanel.attach_exit_orders_orange();
            
            //set price to fill price of the short leg
            double avgpriceShortLeg = orderHelper.getAvgPriceOfPosition( shortLegOptionDetails.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log) );
            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. 215.0 with multiplier "100" gives 2.15. A non-numeric multiplier string
            // throws NumberFormatException. This value is only logged, and line 532 overwrites it.
            double fillpriceShort = Math.round((avgpriceShortLeg / Double.valueOf(shortLegOptionDetails.getDetails().contract().multiplier()) * 100))/100.0;
            log.info("fill price of the short leg: " + fillpriceShort);
            log.info("fill price of the combo: " + price);
            
            tlPanel.attach_exit_orders_green();

            //positions are read again for the OptionStrat URL
            double fillpriceLong = Math.round((orderHelper.getAvgPriceOfPosition( longLeg.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log))/ Double.valueOf(longLeg.getDetails().contract().multiplier()))*100)/100.0;
            fillpriceShort = Math.round((orderHelper.getAvgPriceOfPosition( shortLegOptionDetails.getDetails().contract().conid(), log, eWrapper.getPositionsSync(log))/ Double.valueOf(shortLegOptionDetails.getDetails().contract().multiplier()))*100)/100.0;
            String optionStratURL = helpers.buildRCPSOptionStratURL(fillpriceLong, longLeg, fillpriceShort, shortLegOptionDetails);
            log.info(optionStratURL);

            logFrame.printLogAndUI(lang_strings.getStringById("trade_succ_opend"));
            logFrame.printLogAndUI(lang_strings.getStringById("quantity") + ": " + filled);
            logFrame.printLogAndUI("OptionStrat: " + optionStratURL);
            logFrame.printLogAndUI("Finished");

            if (config.getBoolean("send_telegram_notification",false))
            {
                TelegramHelpers telegramHelpers = new TelegramHelpers();
                StringBuilder sb = new StringBuilder();
                sb.append(lang_strings.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("price") + ": " + df.format(price));
                sb.append(System.lineSeparator());
                sb.append(lang_strings.getStringById("quantity") + ": " + filled);
                sb.append(System.lineSeparator());
                sb.append(optionStratURL);
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), log);
            }
            try
            {
                // Five-second pause before returning after a filled entry.
                Thread.sleep(5000L);
            } catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        else  //specified order was not entered
        {
             tlPanel.transmit_red();
             tlPanel.transmit_subtitle(lang_strings.getStringById("entry_not_filled"));
             throw new RuntimeException(lang_strings.getStringById("entry_not_filled"));
        }
    }
    
    
}
