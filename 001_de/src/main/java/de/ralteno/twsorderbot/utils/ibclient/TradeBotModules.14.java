package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OptionChainData;
import de.ralteno.twsorderbot.utils.OptionData;
import de.ralteno.twsorderbot.utils.TradeStepsPanel;
import de.ralteno.twsorderbot.utils.ibclient.LangStrings;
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
 * Two order flows run against a TWS connection. Each walks the panel through connection, market
 * data, condition, chain, order and fill in that order. Only a missing expiry marks a step failed
 * before throwing; every other failure throws with the panel left wherever it was.
 */
public class TradeBotModules {
    LangStrings lang_strings;

    /**
     * SPX same-day flow. It picks four legs from the SPXW chain on CBOE (short put, long put,
     * short call, long call) and places them as two orders, one per side.
     */
    public void executeTagesschauTrade(final Logger logger,
                                       EWrapperImpl eWrapper,
                                       final PropertiesConfiguration configuration,
                                       final TradeStepsPanel panel,
                                       JTextArea textArea) {

        String exchange = "CBOE";
        String symbol = "SPX";
        String tradingClass = "SPXW";
        final String nickname = configuration.getString("nickname");

        panel.resetSteps();
        panel.startConnectionStep();

        final Contract UAContract = new ContractHelper().get_SPX_index();

        final String accountID = configuration.getString("account_id");
        // The "debug" key is read with a default of false and handed to the helpers as
        // shouldFireRequests.
        final boolean shouldFireRequests = configuration.getBoolean("debug", false);
        // Without a default, Commons Configuration throws NoSuchElementException when the key is
        // missing. That happens before the retry loop, so it is never retried.
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");

        final DecimalFormatSymbols bizarreEuro = new DecimalFormatSymbols( Locale.US);
        final DecimalFormat df = new DecimalFormat("#0.00", bizarreEuro);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();


        // Reconnects only when disconnected. The returned wrapper replaces the local reference,
        // and every later call uses it; the caller's own reference is not changed by this
        // assignment.
        if (!eWrapper.isConnected()) {
            // only reconnect client
            eWrapper = reconnectTWSifNotConnected(logger, eWrapper, configuration);
        }
        // Checked again because reconnecting can still leave the wrapper disconnected. Nothing
        // after this point tries to reconnect.
        if (!eWrapper.isConnected()){
            throw new RuntimeException(lang_strings.get("no_connection_to_tws"));
        }

        // -----------------------------------------------------------------------------------------------------------

        // Fetch Live Market Data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapper, configuration);
        panel.finishConnectionStep();
        panel.startMarketDataStep();

        logger.info( "Validate: " + UAContract.symbol() );
        // Only the first returned details entry is used for the rest of the flow.
        ContractDetails UnderlyingDetails = eWrapper.fetchContractDetailsSynchronously( UAContract ).getFirst();
        if( UnderlyingDetails == null ){
            throw new RuntimeException(lang_strings.get("ul_not_found"));
        }
        logger.info( "Validated: " + UnderlyingDetails.longName() );

        double UAPrice = getAndPrintUnderlyingPrice(logger, eWrapper, UAContract, UnderlyingDetails);
        panel.setMarketDataText(UAContract.symbol() + ": " + UAPrice);
        // -----------------------------------------------------------------------------------------------------------

        // Validate Market Conditions
        panel.finishMarketDataStep();
        if(configuration.getBoolean("check_entry_condition")){
            panel.startConditionStep();

        }else {
            // ignore
            panel.markConditionIgnored();
            panel.setConditionText(lang_strings.get("indicator_ignored"));
            logger.info(lang_strings.get("indicator_ignored"));
        }

        // check VIX
        checkMarketConditionVIX_15to40(logger, eWrapper, configuration, UnderlyingDetails);

        // -----------------------------------------------------------------------------------------------------------

        // Get contract Chain and filter for 0 DTE
        panel.finishConditionStep();
        panel.startChainStep();
        // validate contract for underlying
        ArrayList<OptionChainData> Chain = eWrapper.reqOptChainGeneric(UnderlyingDetails);
        Predicate<OptionChainData> filterTradingClass = chain -> Objects.equals(chain.tradingClass, tradingClass);
        Predicate<OptionChainData> filterExchange = chain -> Objects.equals(chain.exchange, exchange);
        // getFirst throws NoSuchElementException when no chain matches both class and exchange.
        // This sits outside the retry loop, so it ends the trade at once.
        OptionChainData OptionChain = Chain.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList().getFirst();

        String expiration_date = helpers.getDTEString(0);

        logger.fine("filter for expiry date: " + expiration_date);
        // contains compares whole strings, so the expiry string from getDTEString has to match the
        // chain's entries exactly.
        if (!OptionChain.expirations.contains(expiration_date) ) {
            panel.markChainFailed();
            panel.setChainText(lang_strings.get("no_con_found") + " " + expiration_date);
            // no DTE contract? => exit
            throw new RuntimeException(lang_strings.get("no_con_found") + " " + expiration_date);
        }
        logger.info(lang_strings.get("con_found"));

        Set<Double> Strikes = OptionChain.strikes;

        // Put strikes lie strictly between UAPrice-300 and UAPrice, and call strikes strictly
        // between UAPrice and UAPrice+300. With UAPrice 5000 that gives puts in (4700, 5000) and
        // calls in (5000, 5300). A strike equal to the price lands in neither list. Both lists are
        // sorted ascending.
        Predicate<Double> isUnderUAPrice = strike -> {
            if( strike < UAPrice){
                return true;
            }
            return false;
        };
        Predicate<Double> largerThan300 = strike -> {
            if( strike > (UAPrice-300) ){
                return true;
            }
            return false;
        };
        List<Double> put_strikes = Strikes
                .stream().filter(isUnderUAPrice.and(largerThan300)).sorted().collect(Collectors.toList());
        Predicate<Double> isOverUAPrice = strike -> {
            if( strike > (UAPrice) ){
                return true;
            }
            return false;
        };
        Predicate<Double> isLowerThan300 = strike -> {
            if( strike < (UAPrice+300) ){
                return true;
            }
            return false;
        };
        List<Double> call_strikes = Strikes
                .stream().filter(isOverUAPrice.and(isLowerThan300)).sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());
        logger.fine("call strikes: " + call_strikes.toString());

        //Remove strikes with open positions and orders
        logger.info("removing open positions and orders from the strikes.");
        // Both lists are logged again after these calls to show what is left for selection.
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, put_strikes, expiration_date, symbol, "P");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, call_strikes, expiration_date, symbol, "C");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        logger.fine("calls after filter" + call_strikes.toString());
        panel.setChainText(lang_strings.get("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionData> put_options;
        List<OptionData> call_options;

        OptionData SP = null, LP = null, SC = null, LC = null;
        int retries = 0;
        // Up to three runs with a 30 second wait between them. Only NoSuchElementException is
        // retried, whether it comes from a leg filter or from the helpers; any other exception
        // ends the trade immediately. On the third failure the last exception is rethrown. An
        // interrupt during the wait becomes a RuntimeException.
        do {
            try {
                logger.info("");
                logger.info( "Run Nr.: " + (retries+1) );
                // Option data is requested again on every run, so a retry never reuses the
                // previous run's lists.
                put_options = helpers.validateStrikesAndGetGreeksOnlyAsk(put_strikes, "P", expiration_date, "SPX", logger, eWrapper, shouldFireRequests);
                call_options = helpers.validateStrikesAndGetGreeksOnlyAsk(call_strikes, "C", expiration_date, "SPX", logger, eWrapper, shouldFireRequests);
                //goal option price: $2 per option
                SP =
                        put_options.stream().filter(i -> {
                                    if( (i.bid + i.ask)/2 >= (1.5) ) { //min mid price
                                        return true;
                                    } return false;
                                }).filter(i -> {
                                    if( (i.bid + i.ask)/2 <= (2.5) ) { //max mid price
                                        return true;
                                    }return false;
                                }).min(Comparator.comparingDouble(i -> Math.abs( ((i.bid + i.ask)/2) -2 ))).orElseThrow(() -> new java.util.NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Short Put" ));
                logger.info("SP: " + SP.getShortDescription());
                double UAPriceCopy = UAPrice;
                // Among the puts passing both ask filters, this takes the one whose strike is
                // nearest the underlying price.
                LP = put_options.stream()
                        .filter(i -> {
                            if(i.ask<=(0.05)) {
                                return true;
                            }return false;
                        }).filter(i -> {
                            if(i.ask>=0.05) {
                                return true;
                            }
                            return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs(i.contractDetails.contract().strike()-UAPriceCopy))).orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Long Put" ));
                logger.info("LP: " + LP.getShortDescription());

                // Short call: mid price between 0.5 and 1.5 inclusive, closest to 1. For example,
                // bid 0.9 and ask 1.2 give mid 1.05, which is 0.05 from the target.
                SC = call_options.stream()
                        .filter(i -> {
                            if( (i.bid + i.ask)/2 >= (0.5) ) { //min mid price
                                return true;
                            }
                            return false;
                        }).filter(i -> {
                            if( (i.bid + i.ask)/2 <= (1.5) ) { //max mid price
                                return true;
                            }
                            return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs( ((i.bid + i.ask)/2) - 1 ))).orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Short Call" ));
                logger.info("SC: " + SC.getShortDescription());

                // Same nearest-strike rule as the long put, applied to the calls.
                LC = call_options.stream()
                        .filter(i -> {
                            if(i.ask<=(0.05)) {
                                return true;
                            }return false;
                        }).filter(i -> {
                            if(i.ask>=0.05) {
                                return true;
                            }return false;
                        }).min(Comparator.comparingDouble(i -> Math.abs(i.contractDetails.contract().strike()-UAPriceCopy))).orElseThrow(() -> new NoSuchElementException(lang_strings.get("no_con_found_with_criteria") + " Long Call" ));
                logger.info("LC: " + LC.getShortDescription());
                // Reached only when all four legs were found in the same run. A failure on any
                // later leg discards the earlier picks and starts the next run from scratch.
                break;
            } catch (NoSuchElementException ex) {
                retries++;
                if( retries == 3 ) {
                    throw ex;
                }
                logger.info(lang_strings.get("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        } while (true);

        logger.info("Contracts Selected.");
        // Each leg's contract is replaced in place with the one returned for it. SP and SC are
        // then rebuilt from these updated details, while LP and LC keep their OptionData with just
        // the new contract.
        LP.contractDetails.contract( eWrapper.fetchContractDetailsSynchronously( LP.contractDetails.contract() ).getFirst().contract() );
        SP.contractDetails.contract( eWrapper.fetchContractDetailsSynchronously( SP.contractDetails.contract() ).getFirst().contract() );
        LC.contractDetails.contract( eWrapper.fetchContractDetailsSynchronously( LC.contractDetails.contract() ).getFirst().contract() );
        SC.contractDetails.contract( eWrapper.fetchContractDetailsSynchronously( SC.contractDetails.contract() ).getFirst().contract() );
        logger.info("Details received.");

        SP = orderHelper.getOptionDetails( SP.contractDetails, eWrapper );
        SC = orderHelper.getOptionDetails( SC.contractDetails, eWrapper );

        logger.info("Short Put:");
        logger.info(SP.getShortDescription());
        logger.info("Long Put:");
        logger.info(LP.getShortDescription());
        logger.info("Short Call:");
        logger.info(SC.getShortDescription());
        logger.info("Long Call:");
        logger.info(LC.getShortDescription());
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        // Build Complex Order place Order
        panel.finishChainStep();
        panel.startOrderStep();

        logger.info("Build and Place buy Order");
        // Each side's order receives the opposite side's short strike: the put order gets SC's
        // strike and the call order gets SP's strike. Both orders are placed before waiting on
        // either one.
        int put_orderID = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, eWrapper, accountID,
                nickname, contracts_multiplier, LP, SP, SC.contractDetails.contract().strike());
        int call_orderID = orderHelper.entry_order_complete_leg_by_leg_itm_only(logger, eWrapper, accountID,
                nickname, contracts_multiplier, LC, SC, SP.contractDetails.contract().strike());
        panel.finishOrderStep();
        panel.startFillStep();
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        logger.info("Wait for Fill.");
        // The waits run one after the other, so the call order's wait starts only after the put
        // order's wait returns.
        orderHelper.waitForOrderToBeFilledOrCancel(put_orderID, 5, eWrapper, logger, lang_strings);
        orderHelper.waitForOrderToBeFilledOrCancel(call_orderID, 5, eWrapper, logger, lang_strings);
        panel.finishFillStep();
        panel.finishTrade();
        try {
            // Blocks the calling thread for 5 seconds after the panel shows the trade as finished.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * XSP next-day flow. It picks a single short put by delta and places it through the
     * naked-short order helper. The entry-condition step is always marked ignored here.
     */
    public void execute1DTETrade(final Logger logger,
                                       EWrapperImpl eWrapper,
                                       final PropertiesConfiguration configuration,
                                       final TradeStepsPanel panel,
                                       JTextArea textArea) {

        String symbol = "XSP";
        String exchange = "SMART";
        final String nickname = configuration.getString("nickname");
 
        panel.resetSteps();
        panel.startConnectionStep();

        final Contract UAContract = new ContractHelper().get_XSP_index();

        final String accountID = configuration.getString("account_id");
        final boolean shouldFireRequests = configuration.getBoolean("debug", false);
        final int contracts_multiplier = configuration.getInt("contracts_multiplier");

        final DecimalFormatSymbols bizarreEuro = new DecimalFormatSymbols( Locale.US);
        final DecimalFormat df = new DecimalFormat("#0.00", bizarreEuro);

        Helpers helpers = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        if (!eWrapper.isConnected()) {
            // only reconnect client
            eWrapper = reconnectTWSifNotConnected(logger, eWrapper, configuration);
        }
        if (!eWrapper.isConnected()){
            throw new RuntimeException(lang_strings.get("no_connection_to_tws"));
        }

        // -----------------------------------------------------------------------------------------------------------

        // Fetch Live Market Data
        setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapper, configuration);
        panel.finishConnectionStep();
        panel.startMarketDataStep();

        logger.info( "Validate: " + UAContract.symbol() );
        ContractDetails UnderlyingDetails = eWrapper.fetchContractDetailsSynchronously( UAContract ).getFirst();
        if( UnderlyingDetails == null ){
            throw new RuntimeException(lang_strings.get("ul_not_found"));
        }
        logger.info( "Validated: " + UnderlyingDetails.longName() );

        double UAPrice = getAndPrintUnderlyingPrice(logger, eWrapper, UAContract, UnderlyingDetails);
        panel.setMarketDataText(UAContract.symbol() + ": " + UAPrice);
        // -----------------------------------------------------------------------------------------------------------

        // Validate Market Conditions
        panel.finishMarketDataStep();
        // ignore
        panel.markConditionIgnored();
        panel.setConditionText(lang_strings.get("indicator_ignored"));
        logger.info(lang_strings.get("indicator_ignored"));

        // -----------------------------------------------------------------------------------------------------------

        // Get contract Chain and filter for 1 DTE
        panel.startChainStep();
        // validate contract for underlying
        ArrayList<OptionChainData> Chain = eWrapper.reqOptChainGeneric(UnderlyingDetails);
        // The trading class is compared with the symbol "XSP" itself, on SMART.
        Predicate<OptionChainData> filterTradingClass = chain -> Objects.equals(chain.tradingClass, symbol);
        Predicate<OptionChainData> filterExchange = chain -> Objects.equals(chain.exchange, exchange);
        OptionChainData OptionChain = Chain.stream()
                .filter(filterTradingClass)
                .filter(filterExchange)
                .toList().getFirst();
        logger.info( "Chain: " + OptionChain.toString() );

        // One day to expiry, where the SPX flow uses zero.
        String expiration_date = helpers.getDTEString(1);

        logger.fine("filter for expiry date: " + expiration_date);
        if (!OptionChain.expirations.contains(expiration_date) ) {
            panel.markChainFailed();
            panel.setChainText(lang_strings.get("no_con_found") + " " + expiration_date);
            // no DTE contract? => exit
            throw new RuntimeException(lang_strings.get("no_con_found") + " " + expiration_date);
        }
        logger.info(lang_strings.get("con_found"));

        Set<Double> Strikes = OptionChain.strikes;

        // Strikes lie strictly between UAPrice-50 and UAPrice. With UAPrice 500 that gives 450 <
        // strike < 500. No call strikes are built in this flow.
        Predicate<Double> isUnderUAPrice = strike -> {
            if( strike < UAPrice){
                return true;
            }
            return false;
        };
        Predicate<Double> largerThan50 = strike -> {
            if( strike > (UAPrice-50) ){
                return true;
            }
            return false;
        };
        List<Double> put_strikes = Strikes
                .stream().filter(isUnderUAPrice.and(largerThan50))
                .sorted().collect(Collectors.toList());

        logger.fine("put strikes: " + put_strikes.toString());

        //Remove strikes with open positions and orders
        logger.info("removing open positions and orders from the strikes.");
        helpers.removeOpenPositionAndOrderStrike(logger, eWrapper, put_strikes, expiration_date, UAContract.symbol(), "P");
        logger.info("removing open positions and orders from the strikes done");
        logger.fine("puts after filter" + put_strikes.toString());
        panel.setChainText(lang_strings.get("open_trades_removed"));

        logger.info("Search for Contracts matching the specified criteria.");
        List<OptionData> put_options;

        OptionData SP = null;
        int retries = 0;
        // Same retry rule as the SPX flow: at most three runs, a 30 second wait between them, and
        // only NoSuchElementException retried.
        do {
            try {
                logger.info("");
                logger.info( "Run Nr.: " + (retries+1) );
                put_options = helpers.validateStrikesAndGetGreeksGeneric(
                        UnderlyingDetails,
                        put_strikes, "P", expiration_date,
                        logger, eWrapper, shouldFireRequests);
                logger.info(put_options.toString());
                // delta between -0.17 and -0.13
                SP =
                        put_options.stream().filter(i -> {
                                    if( (i.getDelta()) >= (-0.17)) {
                                        return true;
                                    }
                                    return false;
                                }).filter(i -> {
                                    if( (i.getDelta()) <= (-0.13)) {
                                        return true;
                                    }
                                    return false;
                                }).min(Comparator.comparingDouble(i -> Math.abs( (i.getDelta()) - 0.15 )))
                                .orElseThrow(() -> new java.util.NoSuchElementException(
                                        lang_strings.get("no_con_found_with_criteria") + " Short Put" )
                        );
                logger.info("SP: " + SP.getShortDescription());
                break;
            } catch (NoSuchElementException ex) {
                retries++;
                if( retries == 3 ) {
                    throw ex;
                }
                logger.info(lang_strings.get("no_con_found_retry"));
                logger.info(ex.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        } while (true);

        logger.info("Contracts Selected.");
        // The contract is refreshed before SP is rebuilt from its details, so getOptionDetails
        // sees the returned contract.
        SP.contractDetails.contract( eWrapper.fetchContractDetailsSynchronously( SP.contractDetails.contract() ).getFirst().contract() );
        logger.info("Details received.");

        SP = orderHelper.getOptionDetails( SP.contractDetails, eWrapper );

        logger.info("Short Put:");
        logger.info(SP.getShortDescription());
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        // Build Complex Order place Order
        panel.finishChainStep();
        panel.startOrderStep();
        logger.info("Build and Place buy Order");
        // A single order ID comes back, and it is the only one waited on below.
        int put_orderID = orderHelper.entry_order_complete_leg_naked_short_with_sl(logger, eWrapper, accountID,
                nickname, contracts_multiplier, SP);
        panel.finishOrderStep();
        panel.startFillStep();
        // -----------------------------------------------------------------------------------------------------------

        // -----------------------------------------------------------------------------------------------------------

        logger.info("Wait for Fill.");
        orderHelper.waitForOrderToBeFilledOrCancel(put_orderID, 5, eWrapper, logger, lang_strings);
        panel.finishFillStep();
        panel.finishTrade();
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


}
