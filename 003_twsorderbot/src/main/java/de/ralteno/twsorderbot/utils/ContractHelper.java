/*
 * Builds Contract templates for indexes, continuous and dated futures, ETFs and cash currency
 * pairs, and resolves them through EWrapperImpl.fetchContractDetailsSynchronously.
 * validateStrikesSPX probes one option strike at a time. validateAndGetNextFutureContract turns a
 * continuous future into its dated front contract in two lookups, and get_price reads ticks and
 * picks a price through OrderHelper. Every getter builds a new Contract, so a caller can modify
 * the result without affecting other callers.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ContractHelper {

    public Contract get_SPX_index() {
        var contract = new Contract();
        contract.symbol("SPX");
        contract.secType("IND");
        contract.exchange("CBOE");
        contract.currency("USD");
        return contract;
    }

    public Contract get_XSP_index() {
        var contract = new Contract();
        contract.symbol("XSP");
        contract.secType("IND");
        contract.exchange("CBOE");
        contract.currency("USD");
        return contract;
    }

    /**
     * VIX and VIX3M set no currency, unlike the other index templates here.
     */
    public Contract get_VIX_index() {
        var contract = new Contract();
        contract.symbol("VIX");
        contract.secType("IND");
        contract.exchange("CBOE");
        return contract;
    }

    public Contract get_VIX3M_index() {
        var contract = new Contract();
        contract.symbol("VIX3M");
        contract.secType("IND");
        contract.exchange("CBOE");
        return contract;
    }

    public Contract get_RUT_index() {
        var contract = new Contract();
        contract.symbol("RUT");
        contract.secType("IND");
        contract.exchange("RUSSELL");
        contract.currency("USD");
        return contract;
    }

    /**
     * generic future for easy options pull
     *
     * @return continuous RTY future (uses generic contract)
     */
    public Contract get_RTY_future() {
        var contract = new Contract();
        contract.symbol("RTY");
        contract.secType("CONTFUT");
        contract.exchange("CME");
        contract.currency("USD");
        return contract;
    }

    /**
     * CONTFUT asks for the continuous contract rather than a dated one;
     * validateAndGetNextFutureContract resolves it to learn the current expiration.
     */
    public Contract get_cont_future_cme(String symbol) {
        var contract = new Contract();
        contract.symbol(symbol);
        contract.secType("CONTFUT");
        contract.exchange("CME");
        contract.currency("USD");
        return contract;
    }

    /**
     * Builds a dated FUT on CME for whatever symbol is passed and uses the expiration exactly as
     * given, e.g. the lastTradeDateOrContractMonth read from a resolved continuous future.
     */
    public Contract get_ES_future_contract_cme(String symbol, String expiration) {
        var contract = new Contract();
        contract.symbol(symbol);
        contract.secType("FUT");
        contract.exchange("CME");
        contract.currency("USD");
        contract.lastTradeDateOrContractMonth(expiration);
        return contract;
    }

    public Contract get_SPY_etf() {
        var contract = new Contract();
        contract.symbol("SPY");
        contract.secType("STK");
        contract.exchange("SMART");
        contract.currency("USD");
        return contract;
    }

    public Contract get_IWM_etf() {
        var contract = new Contract();
        contract.symbol("IWM");
        contract.secType("STK");
        contract.exchange("SMART");
        contract.currency("USD");
        return contract;
    }

    public Contract get_QQQ_etf() {
        var contract = new Contract();
        contract.symbol("QQQ");
        contract.secType("STK");
        contract.exchange("SMART");
        contract.currency("USD");
        return contract;
    }

    /**
     * Uses the symbol as the base currency quoted in USD, so symbol EUR gives the EUR.USD cash
     * pair on IDEALPRO.
     */
    public Contract get_Currency_in_USD(String symbol) {
        var contract = new Contract();
        contract.symbol(symbol);
        contract.currency("USD");
        contract.secType("CASH");
        contract.exchange("IDEALPRO");
        return contract;
    }



    /**
     * check SPX strikes one after another
     *
     * @return List of SPX OptionContracts that exist
     */
    public ArrayList<OptionQuote> validateStrikesSPX(List<Double> strikes,
                                                       String expiry, String right,
                                                       EWrapperImpl wrapper, Logger logger) {
        // Results keep the input order of strikes. Strikes with no matching details are dropped,
        // so the list can be shorter than the input. An empty strikes list returns an empty list
        // without sending any request.
        ArrayList<OptionQuote> matchedContracts = new ArrayList<>();

        for (var strike : strikes) {
            // A fresh template for each strike keeps each request independent of the previous one.
            var template = new Contract();
            template.symbol("SPX");
            template.tradingClass("SPX");
            template.secType("OPT");
            template.currency("USD");
            template.exchange("SMART");
            template.lastTradeDateOrContractMonth(String.valueOf(expiry));
            template.right(right);
            template.strike(strike);
            template.multiplier("100");

            // One request per strike, made one after another; when several details match, only the
            // first is wrapped in an OptionQuote.
            ArrayList<ContractDetails> cds = wrapper.fetchContractDetailsSynchronously(template);

            if (!cds.isEmpty()) {
                matchedContracts.add(new OptionQuote(cds.getFirst()));
            }
        }

        return matchedContracts;
    }


    /**
     * get next expiring future
     *
     * @return contract details of the front month future
     */
    public ContractDetails validateAndGetNextFutureContract(Logger log, String symbol, EWrapperImpl wrapper) {
        Helpers helpers = new Helpers();

        // resolve the continuous future to find the current front month
        var template = get_cont_future_cme(symbol);

        log.info("Validate: " + template.symbol());
        // Only the first returned detail is taken as the front contract, and its expiration feeds
        // the second lookup.
        var underlying = wrapper.fetchContractDetailsSynchronously(template).getFirst();

        if (underlying == null) {
            throw new RuntimeException("underlying invalid");
        }

        log.info("fut ending: " + underlying.contract().lastTradeDateOrContractMonth());

        // The second lookup requests the dated FUT with that expiration, giving a concrete
        // contract in place of the continuous one.
        var es_contracts = wrapper.fetchContractDetailsSynchronously(
                get_ES_future_contract_cme(symbol, underlying.contract().lastTradeDateOrContractMonth()));

        var underlying_contract = es_contracts.getFirst();

        if (underlying_contract == null) {
            throw new RuntimeException("underlying invalid");
        }
        log.info("Validated: " + underlying_contract.longName());
        return underlying_contract;
    }

    public double get_price(Logger logger, Contract contract, EWrapperImpl wrapper, boolean waitForInput, LogFrame logFrame) {

        Helpers helpers = new Helpers();
        // request price data
        var orderHelper = new OrderHelper();
        var prices = wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(contract);
        var price = orderHelper.get_most_accurate_price(prices);
        // Zero or negative prices count as invalid: they are logged as severe and
        // disconnectAndClose runs with waitForInput and logFrame. A positive price is returned as
        // get_most_accurate_price chose it.
        if (price <= 0) {
            logger.severe("Invalid Price: " + price);
            helpers.disconnectAndClose(logger, wrapper, waitForInput, logFrame);
        }
        return price;
    }

}
