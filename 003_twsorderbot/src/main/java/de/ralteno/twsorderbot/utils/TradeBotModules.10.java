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
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Trade routines that connect to TWS, pick option contracts from the chain
 * and place entry orders.
 */
public class TradeBotModules {

    /**
     * Every error and status text in both trade methods is read from this, so it must be set
     * before either method runs.
     */
    LanguageLoader lang_strings;

    /**
     * Places a four-leg entry (short put, long put, short call, long call) on the SPXW chain at
     * CBOE expiring the same day (DTE 0). The run aborts by throwing a RuntimeException or
     * NoSuchElementException at any failed step, after setting the light for that step.
     */
    public void executeTagesschauTrade(Logger logger, EWrapperImpl client,
            PropertiesConfiguration config, TrafficLightPanel trafficLightPanel,
            JTextArea appTextArea) {
        // configure which option chain to use.
        final String chainExchange = "CBOE";            // <--- change here
        final String chainUnderlyingSymbol = "SPX";     // <--- change here
        final String chainTradingClass = "SPXW";        // <--- change here
        final String machine_name = config.getString("nickname");

        // reset traffic light
        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        // get the S&P 500 Index
        ContractHelper contractFactory = new ContractHelper();
        Contract contract = contractFactory.get_SPX_index();

        // load some values for later use
        String accountNumber = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsMultiplier = config.getInt("contracts_multiplier");

        // DecimalFormat and formatSymbols for formatting the output
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", formatSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // ---------------------------------------------------------------- 0. Check if connection is still open ----------------------------------------------------------------
        if (!client.isConnected()){
            // try to reconnect
            client = reconnectTWSifNotConnected(logger, client, config);
        }
        
        // if still not connected
        if (!client.isConnected()){
            // The reconnect above only reassigns the local parameter, so the caller's client
            // reference is not replaced.
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // ---------------------------------------------------------------- 1. Check connection, Market data type and validate underlying  ----------------------------------------------------------------
        // set the market data type and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

        // mark connection green in the traffic light panel
        trafficLightPanel.tws_con_green();

        // mark the subtitle orange - start loading contract
        trafficLightPanel.ul_pricet_orange();

        // validate the underlying
        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> details = client.fetchContractDetailsSynchronously(contract);
        // List.getFirst throws NoSuchElementException when the lookup returns no details, so an
        // empty result ends the run here.
        ContractDetails underlyingDetails = details.getFirst();
        if (underlyingDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + underlyingDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, contract, underlyingDetails);
        // write the underlying price to the traffic light panel under the header
        trafficLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        trafficLightPanel.ul_price_green();

        // set traffic light to orange before starting the indicator test
        if (config.getBoolean("check_entry_condition")){
            trafficLightPanel.indicator_orange();
        } else {
            trafficLightPanel.indicator_deactivated();
            trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
            logger.info(lang_strings.getStringById("indicator_ignored"));
        }
        // check market condition
        checkMarketConditionVIX_15to40(logger, client, config, underlyingDetails);

        trafficLightPanel.indicator_green();
        trafficLightPanel.chain_orange();
        // ---------------------------------------------------------------- 2. Get option chain ----------------------------------------------------------------
        // get the option chain on the underlying
        ArrayList<OptChain> chains = client.reqOptChainGeneric(underlyingDetails);

        // take the chain we want
        Predicate<OptChain> filterTradingClass = c -> Objects.equals(c.tradingClass, chainTradingClass);
        Predicate<OptChain> filterExchange = c -> Objects.equals(c.exchange, chainExchange);
        // Exactly one chain is expected per trading class and exchange. If no chain matches both,
        // getFirst throws and the run ends.
        OptChain suitableChain =chains.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();

        // find a suitable expiration date list
        String expiryDate = helpers.getDTEString(0);
        // The expiry string must appear verbatim in the chain's expiration set; otherwise the else
        // branch turns the chain light red and throws.
        logger.fine("filter for expiry date: " + expiryDate);
        if (suitableChain.expirations.contains(expiryDate)){
            logger.info(lang_strings.getStringById("con_found") );
            // filter the strike list
            Set<Double> strikeList = suitableChain.strikes;
            // Both bounds use strict comparisons. With a price of 5000.0, puts are strikes
            // strictly between 4700 and 5000 and calls strictly between 5000 and 5300. A strike
            // equal to the price lands in neither list.
            double tmp_underlyingPrice = underlyingPrice;
            
            // keep the strikes within 300 dollar of the underlying price
            Predicate<Double> filterPUTs = c ->  c < underlyingPrice ? true : false;
            Predicate<Double> filterPUTs2 = c ->  c > tmp_underlyingPrice - 300 ? true : false;
            // Collectors.toList gives an ascending, separate list per side; these lists are what
            // removeOpenPositionAndOrderStrike receives below.
            List<Double> puts = strikeList
                    .stream()
                    .filter(filterPUTs.and(filterPUTs2))
                    .sorted()
                    .collect(Collectors.toList());
            
            Predicate<Double> filterCALLs = c ->  c > underlyingPrice  ? true : false;
            Predicate<Double> filterCALLs2 = c ->  c < tmp_underlyingPrice + 300 ? true : false;
            List<Double> calls = strikeList
                    .stream()
                    .filter(filterCALLs.and(filterCALLs2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + puts.toString());
            logger.fine("call strikes: " + calls.toString());

            // remove the strikes that already have open positions or orders
            logger.info("removing open positions and orders from the strikes.");
            helpers.removeOpenPositionAndOrderStrike(logger, client, puts, expiryDate, chainUnderlyingSymbol, "P");
            helpers.removeOpenPositionAndOrderStrike(logger, client, calls, expiryDate, chainUnderlyingSymbol, "C");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());            
            logger.fine("calls after filter" + calls.toString());
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int runCounter = 0;
            
            // retry up to three times if no suitable contract was found
            OptionDetails shortPutOptionGeneric;
            OptionDetails longPutOptionGeneric;
            OptionDetails shortCallOptionGeneric;
            OptionDetails longCallOptionGeneric;
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runCounter+1));
                    // load the quotes for the put and call strikes
                    List<OptionDetails> put_details_list = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(puts, "P", expiryDate, logger, client, debug); 
                    List<OptionDetails> call_details_list = helpers.validateStrikesAndGetGreeksSPXWOnlyAsk(calls, "C", expiryDate, logger, client, debug);
                    

                    // select the short put with a mid price of 1.50 to 2.50 dollar
                    // filter on the mid of bid and ask, not market price
                    OptionDetails shortPutOption = put_details_list.stream()
                        .filter(c -> {
                            // The mid is (bid + ask) / 2. For example, bid 1.80 and ask 2.10 give
                            // a mid of 1.95, which passes 1.50..2.50 and is 0.05 from the 2.00
                            // target.
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid >= 1.50;
                        })
                        .filter(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid <= 2.50;
                        })
                        .min(Comparator.comparingDouble(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return Math.abs(mid - 2.00);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + shortPutOption.toStringSimple());
                    
                    shortPutOptionGeneric = shortPutOption;

                    // Among the long-leg candidates, the one whose strike is nearest the
                    // underlying price wins. Puts are all below the price, so this picks the
                    // highest qualifying put strike; for calls it picks the lowest.
                    double tmpStrike = underlyingPrice;
                    // The two ask filters together keep only options whose ask is exactly 0.05.
                    OptionDetails longPutOption = put_details_list.stream()
                        .filter(c -> c.getAskprice() <= 0.05 ? true : false)
                        .filter(c -> c.getAskprice() >= 0.05 ? true : false)
                        .min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - tmpStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Put"));
                    logger.info("LP: " + longPutOption.toStringSimple());
                    longPutOptionGeneric = longPutOption;

                    OptionDetails shortCallOption = call_details_list.stream()
                        .filter(c -> {
                            // The short call uses a mid of 0.50..1.50 with a 1.00 target. For
                            // example, bid 0.90 and ask 1.20 give a mid of 1.05, which is 0.05
                            // from the target.
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid >= 0.50;
                        })
                        .filter(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return mid <= 1.50;
                        })
                        .min(Comparator.comparingDouble(c -> {
                            double mid = (c.getBidprice() + c.getAskprice()) / 2.0;
                            return Math.abs(mid - 1.00);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Call"));
                    logger.info("SC: " + shortCallOption.toStringSimple());                    
                    shortCallOptionGeneric = shortCallOption;

                    OptionDetails longCallOption = call_details_list.stream()      // 0.05 dollar ask price 
                        .filter(c -> c.getAskprice() <= 0.05 ? true : false)
                        .filter(c -> c.getAskprice() >= 0.05 ? true : false)
                        .min(Comparator.comparingDouble(c -> Math.abs(c.getDetails().contract().strike() - tmpStrike)))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Long Call"));
                    logger.info("LC: " + longCallOption.toStringSimple());
                    longCallOptionGeneric = longCallOption;

                    // reached here without exceptions, options received
                    break;

                } catch (NoSuchElementException e) {
                    // raised when filters did not find an object.

                    // increment runCounter
                    runCounter++;
                    // This allows three attempts in total, with two 30-second waits between them.
                    // On the third failure the last NoSuchElementException is rethrown.
                    if (runCounter==3) throw(e);

                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        // wait 30 sec before the next run
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException re) {
                        // An interrupt during the wait aborts the whole trade instead of starting
                        // another run.
                        throw new RuntimeException(re);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // refresh the contract of each selected option
            for (OptionDetails details_in_list: new OptionDetails[]{longPutOptionGeneric, shortPutOptionGeneric, longCallOptionGeneric, shortCallOptionGeneric}) {
                List<ContractDetails> details_updated = client.fetchContractDetailsSynchronously(details_in_list.getDetails().contract());
                ContractDetails details_updated_validated = details_updated.getFirst();
                details_in_list.getDetails().contract(details_updated_validated.contract());
            }
            
            logger.info("Details received.");
            // get the details
            OptionDetails shortPutOption = orderHelper.getOptionDetails(shortPutOptionGeneric.getDetails(), client);
            OptionDetails shortCallOption = orderHelper.getOptionDetails(shortCallOptionGeneric.getDetails(), client);

            // show the user what the bot found and available at the moment
            logger.info("Short Put:");
            logger.info(shortPutOption.toStringSimple());
            logger.info("Long Put:");
            logger.info(longPutOptionGeneric.toStringSimple());
            logger.info("Short Call:");
            logger.info(shortCallOption.toStringSimple());
            logger.info("Long Call:");
            logger.info(longCallOptionGeneric.toStringSimple());
            
            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            // build the order
            logger.info("Build and Place buy Order");

            // Each side's order receives the opposite side's short strike: the put order gets the
            // short call strike, and the call order gets the short put strike.
            int refIdPUT = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, client, accountNumber, machine_name, contractsMultiplier, longPutOptionGeneric, shortPutOption, shortCallOption.getDetails().contract().strike());     
            int refIdCALL = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, client, accountNumber, machine_name, contractsMultiplier, longCallOptionGeneric, shortCallOption, shortPutOption.getDetails().contract().strike());
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The put reference is waited on first, then the call. Both waits happen after both
            // orders have already been placed.
            orderHelper.waitForOrderToBeFilledOrCancel(refIdPUT, 5, client, logger, lang_strings);
            orderHelper.waitForOrderToBeFilledOrCancel(refIdCALL, 5, client, logger, lang_strings);
            trafficLightPanel.wait_for_fill_green();
            
            trafficLightPanel.attach_exit_orders_green();
            
            // keep the traffic light as it is for some time
            try {
                    // Keeps the final light state visible for 5 seconds before the method returns.
                    Thread.sleep(5000);
            } catch (InterruptedException e) {
                    throw new RuntimeException(e);
            }
        } else {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

    }

    /**
     * Places one short put on the XSP chain routed via SMART, using the expiry one day out (DTE
     * 1). Unlike the SPX trade, it has no indicator check and no long legs.
     */
    public void execute1DTETrade(Logger logger, EWrapperImpl client,
            PropertiesConfiguration config, TrafficLightPanel trafficLightPanel,
            JTextArea appTextArea) {
        // configure which option chain to use.
        final String chainTradingClass = "XSP";        // <--- change here
        final String chainExchange = "SMART";          // <--- change here
        final String machine_name = config.getString("nickname");



        // reset traffic light
        trafficLightPanel.all_gray();
        trafficLightPanel.wait_green();

        // get the XSP index
        ContractHelper contractFactory = new ContractHelper();
        Contract contract = contractFactory.get_XSP_index();

        // load some values for later use
        String accountNumber = config.getString("account_id");
        boolean debug = config.getBoolean("debug", false);
        int contractsMultiplier = config.getInt("contracts_multiplier");        
        // DecimalFormat and formatSymbols for formatting the output
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", formatSymbols);
        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        // ---------------------------------------------------------------- 0. Check if connection is still open ----------------------------------------------------------------
        if (!client.isConnected()){
            // try to reconnect
            client = reconnectTWSifNotConnected(logger, client, config);
        }

        // if still not connected
        if (!client.isConnected()){
            // As above, a failed reconnect leaves the method with no connection, so it stops here.
            throw new RuntimeException(lang_strings.getStringById("no_connection_to_tws"));
        }
        // ---------------------------------------------------------------- 1. Check connection, Market data type and validate underlying  ----------------------------------------------------------------
        // set the market data type and check for multiple accounts
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

        // mark connection green in the traffic light panel
        trafficLightPanel.tws_con_green();

        // mark the subtitle orange - start loading contract
        trafficLightPanel.ul_pricet_orange();

        // validate the underlying
        logger.info("Validate: " + contract.symbol());
        List<ContractDetails> details = client.fetchContractDetailsSynchronously(contract);
        // List.getFirst throws NoSuchElementException on an empty lookup result, so the run ends
        // at this line in that case.
        ContractDetails underlyingDetails = details.getFirst();
        if (underlyingDetails == null) {
            throw new RuntimeException(lang_strings.getStringById("ul_not_found"));
        }

        logger.info("Validated: " + underlyingDetails.longName());

        // get the underlying price
        double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, contract, underlyingDetails);
        // write the underlying price to the traffic light panel under the header
        trafficLightPanel.ul_price_subtitle(contract.symbol() + ": " + underlyingPrice);
        trafficLightPanel.ul_price_green();

        // the indicator is not used for this trade
        trafficLightPanel.indicator_deactivated();
        trafficLightPanel.indicator_subtitle(lang_strings.getStringById("indicator_ignored"));
        logger.info(lang_strings.getStringById("indicator_ignored"));

        trafficLightPanel.chain_orange();

        // ---------------------------------------------------------------- 2. Get option chain ----------------------------------------------------------------
        // get the option chain on the underlying
        ArrayList<OptChain> chains = client.reqOptChainGeneric(underlyingDetails);

        // take the chain we want
        Predicate<OptChain> filterTradingClass = c -> Objects.equals(c.tradingClass, chainTradingClass);
        Predicate<OptChain> filterExchange = c -> Objects.equals(c.exchange, chainExchange);
        // If no chain has trading class XSP at SMART, getFirst throws and the run ends.
        OptChain suitableChain =chains.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList()
                .getFirst();
        logger.info("Chain: " + suitableChain.toString());

        // find a suitable expiration date list
        String expiryDate = helpers.getDTEString(1);
        logger.fine("filter for expiry date: " + expiryDate);
        // The expiry string must appear verbatim in the chain's expiration set; otherwise the
        // chain light turns red and the method throws.
        if (suitableChain.expirations.contains(expiryDate)){
            logger.info(lang_strings.getStringById("con_found") );
            // filter the strike list
            Set<Double> strikeList = suitableChain.strikes;
            double tmp_underlyingPrice = underlyingPrice;

            Predicate<Double> filterPUTs = c ->  c < underlyingPrice ? true : false;
            // Only a 50-point window below the price is searched. With a price of 580.0, that
            // means strikes strictly between 530 and 580.
            Predicate<Double> filterPUTs2 = c ->  c > tmp_underlyingPrice - 50 ? true : false;
            List<Double> puts = strikeList
                    .stream()
                    .filter(filterPUTs.and(filterPUTs2))
                    .sorted()
                    .collect(Collectors.toList());

            logger.fine("put strikes: " + puts.toString());

            // remove the strikes that already have open positions or orders
            logger.info("removing open positions and orders from the strikes.");
            // The symbol comes from the index contract, not from a chain constant as in the SPX
            // trade.
            helpers.removeOpenPositionAndOrderStrike(logger, client, puts, expiryDate, contract.symbol(), "P");
            logger.info("removing open positions and orders from the strikes done");
            logger.fine("puts after filter" + puts.toString());
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("open_trades_removed"));

            logger.info("Search for Contracts matching the specified criteria.");
            int runCounter = 0;
            
            OptionDetails shortPutOptionGeneric;
            while (true) {
                try {
                    logger.info("");
                    logger.info("Run Nr.: " + (runCounter+1));
                    // load the greeks for the put strikes
                    List<OptionDetails> put_details_list = helpers.validateStrikesAndGetGreeksGeneric(underlyingDetails, puts, "P", expiryDate, logger, client, debug);
                    logger.info(put_details_list.toString());

                    // select the short put with a delta between -0.17 and -0.13, closest to -0.15
                    OptionDetails shortPutOption = put_details_list.stream()
                        .filter(c -> c.getDelta()>=-0.17 ? true : false)
                        .filter(c -> c.getDelta()<=-0.13 ? true : false)
                        .min(Comparator.comparingDouble(c -> {
                            return Math.abs(c.getDelta()+0.15);
                        }))
                        .orElseThrow(() -> new NoSuchElementException(lang_strings.getStringById("no_con_found_with_criteria") + " Short Put"));
                    logger.info("SP: " + shortPutOption.toStringSimple());


                    shortPutOptionGeneric = shortPutOption;

                    // reached here without exceptions, option received
                    break;

                } catch (NoSuchElementException e) {
                    // raised when filters did not find an object.

                    // increment runCounter
                    runCounter++;
                    // This gives three attempts in total with two 30-second waits; the third
                    // failure rethrows the last exception.
                    if (runCounter==3) throw(e);

                    logger.info(lang_strings.getStringById("no_con_found_retry"));
                    logger.info(e.getMessage());
                    try {
                        // wait 30 sec before the next run
                        TimeUnit.SECONDS.sleep(30);
                    } catch (InterruptedException re) {
                        // An interrupt during the wait aborts the trade.
                        throw new RuntimeException(re);
                    }
                }
            }
            logger.info("Contracts Selected.");

            // refresh the contract of the selected option
            for (OptionDetails details_in_list: new OptionDetails[]{shortPutOptionGeneric}) {
                List<ContractDetails> details_updated = client.fetchContractDetailsSynchronously(details_in_list.getDetails().contract());
                ContractDetails details_updated_validated = details_updated.getFirst();
                details_in_list.getDetails().contract(details_updated_validated.contract());
            }
            
            logger.info("Details received.");
            // get the details
            OptionDetails shortPutOption = orderHelper.getOptionDetails(shortPutOptionGeneric.getDetails(), client);

            // show the user what the bot found and available at the moment
            logger.info("Short Put:");
            logger.info(shortPutOption.toStringSimple());

            trafficLightPanel.chain_green();
            trafficLightPanel.transmit_orange();

            // build the order
            logger.info("Build and Place buy Order");

            int refIdPUT = orderHelper.entry_order_complete_leg_naked_short_with_sl(logger, client, accountNumber, machine_name, contractsMultiplier, shortPutOption);     
            trafficLightPanel.transmit_green();

            trafficLightPanel.wait_for_fill_orange();
            logger.info("Wait for Fill.");

            // The fill wait only starts after the order reference is returned. The same value of 5
            // is passed as in the SPX trade.
            orderHelper.waitForOrderToBeFilledOrCancel(refIdPUT, 5, client, logger, lang_strings);
            trafficLightPanel.wait_for_fill_green();
            
            trafficLightPanel.attach_exit_orders_green();
            
            // keep the traffic light as it is for some time
            try {
                    // Keeps the final light state visible for 5 seconds before returning.
                    Thread.sleep(5000);
            } catch (InterruptedException e) {
                    throw new RuntimeException(e);
            }
        } else {
            trafficLightPanel.chain_red();
            trafficLightPanel.chain_subtitle(lang_strings.getStringById("no_con_found") + " " + expiryDate);
            throw new RuntimeException(lang_strings.getStringById("no_con_found") + " " + expiryDate);
        }

    }
    
}
