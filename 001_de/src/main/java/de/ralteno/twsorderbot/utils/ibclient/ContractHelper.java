/*
 * Builds Interactive Brokers Contract descriptions for fixed indices, a CFD, ETFs, CME futures and
 * forex pairs, and resolves contracts and prices through EWrapperImpl. Each builder creates and
 * returns a new Contract on every call, so callers may change the result freely. The lookups call
 * fetchContractDetailsSynchronously. validateAndGetNextFutureContract chains two lookups: the
 * continuous future first, then the dated future for the month it reports. get_price reduces a
 * requested quote to one price through OrderHelper and calls Helpers.disconnectAndClose when that
 * price is not positive.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.AppFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Has no fields, so an instance can be created wherever one is needed, as CFDOrderHelper does.
 */
public class ContractHelper {


    public Contract get_SPX_index() {
        Contract contract = new Contract();
        contract.symbol("SPX");
        contract.secType("IND");
        contract.exchange("CBOE");
        contract.currency("USD");
        return contract;
    }

    public Contract get_us500_cfd() {
        Contract contract = new Contract();
        contract.symbol("IBUS500");
        contract.secType("CFD");
        contract.exchange("SMART");
        contract.currency("USD");
        return contract;
    }

    public Contract get_XSP_index() {
        Contract contract2 = new Contract();
        contract2.symbol("XSP");
        contract2.secType("IND");
        contract2.exchange("CBOE");
        contract2.currency("USD");
        return contract2;
    }

    public Contract get_ESTX50_index() {
        Contract contract2 = new Contract();
        contract2.symbol("SX5E");
        contract2.secType("IND");
        contract2.exchange("EUREX");
        contract2.currency("EUR");
        return contract2;
    }

    public Contract get_DAX_index() {
        Contract contract2 = new Contract();
        contract2.symbol("DAX");
        contract2.secType("IND");
        contract2.exchange("EUREX");
        contract2.currency("EUR");
        return contract2;
    }


    /**
     * Unlike the other index builders, this one and get_VIX3M_index set no currency.
     */
    public Contract get_VIX_index() {
        Contract contract = new Contract();
        contract.symbol("VIX");
        contract.secType("IND");
        contract.exchange("CBOE");
        return contract;
    }
    public Contract get_VIX3M_index() {
        Contract contract = new Contract();
        contract.symbol("VIX3M");
        contract.secType("IND");
        contract.exchange("CBOE");
        return contract;
    }

    public Contract get_RUT_index() {
        Contract contract = new Contract();
        contract.symbol("RUT");
        contract.secType("IND");
        contract.exchange("RUSSELL");
        contract.currency("USD");
        return contract;
    }

    /**
     * CONTFUT is IB's continuous-future security type, in contrast to the dated FUT type used
     * further down.
     */
    public Contract get_RTY_future() {
        Contract contract = new Contract();
        contract.symbol("RTY");
        contract.secType("CONTFUT");
        contract.exchange("CME");
        contract.currency("USD");
        return contract;

    }

    /**
     * The same as get_RTY_future but for any CME symbol; validateAndGetNextFutureContract starts
     * from this contract.
     */
    public Contract get_cont_future_cme(String underlying) {
        Contract contract = new Contract();
        contract.symbol(underlying);
        contract.secType("CONTFUT");
        contract.exchange("CME");
        contract.currency("USD");
        return contract;
    }

    /**
     * contDate goes into lastTradeDateOrContractMonth unchanged; validateAndGetNextFutureContract
     * passes the value IB reported for the continuous contract.
     */
    public Contract get_ES_future_contract_cme(String underlying, String contDate){
        Contract contract = new Contract();
        contract.symbol(underlying);
        contract.secType("FUT");
        contract.exchange("CME");
        contract.currency("USD");
        contract.lastTradeDateOrContractMonth(contDate);
        return contract;
    }

    public Contract get_SPY_etf () {
        Contract sector = new Contract();
        sector.symbol("SPY");
        sector.secType("STK");
        sector.exchange("SMART");
        sector.currency("USD");
        return sector;

    }

    public Contract get_IWM_etf () {
        Contract sector = new Contract();
        sector.symbol("IWM");
        sector.secType("STK");
        sector.exchange("SMART");
        sector.currency("USD");
        return sector;

    }
    public Contract get_QQQ_etf () {
        Contract sector = new Contract();
        sector.symbol("QQQ");
        sector.secType("STK");
        sector.exchange("SMART");
        sector.currency("USD");
        return sector;

    }

    /**
     * The argument is the base currency, so "EUR" describes the EUR/USD pair on IDEALPRO.
     */
    public Contract get_Currency_in_USD(String currency) {
        Contract currencyContract = new Contract();
        currencyContract.symbol(currency);
        currencyContract.currency("USD");
        currencyContract.secType("CASH");
        currencyContract.exchange("IDEALPRO");
        return currencyContract;
    }


    /**
     * Returns a quote for each given SPX option strike that resolves to a contract.
     */
    public ArrayList<OptionQuote> validateStrikesSPX(List<Double> strike,String LatestSPXfuturesExpiry, String right, EWrapperImpl impl, Logger logger) {
        // Sends one synchronous request per strike and drops strikes with no details. The result
        // keeps input order and may be shorter than the input, and an empty strike list gives an
        // empty result.
        ArrayList<OptionQuote> optionQuoteList = new ArrayList<>();

        for (Double aDouble : strike) {
            // create contract and specify which strike to test

            Contract contractSP = new Contract();
            contractSP.symbol("SPX");
            contractSP.tradingClass("SPX");
            contractSP.secType("OPT");
            contractSP.currency("USD");
            contractSP.exchange("SMART");
            // String.valueOf returns a String unchanged and turns a null expiry into "null".
            contractSP.lastTradeDateOrContractMonth(String.valueOf(LatestSPXfuturesExpiry));
            contractSP.right(right);
            contractSP.strike(aDouble);
            contractSP.multiplier("100");

            // get contract details
            ArrayList<ContractDetails> AC = impl.fetchContractDetailsSynchronously(contractSP);
            if (!AC.isEmpty()) {
                // Only the first match is kept when IB returns several details.
                OptionQuote d = new OptionQuote(AC.getFirst());
                optionQuoteList.add(d);
            }
        }
        return optionQuoteList;
    }


    /**
     * Resolves the CME continuous future for symbol, reads its contract month, and returns the
     * details of the dated future for that month.
     */
    public ContractDetails validateAndGetNextFutureContract(Logger logger, String symbol, EWrapperImpl impl) {
        Helpers h = new Helpers();
        // validate underlying
        Contract underlyingContract = get_cont_future_cme(symbol);
        logger.info("Validate: " + underlyingContract.symbol());
        // List.getFirst throws NoSuchElementException when no details come back.
        ContractDetails AC = impl.fetchContractDetailsSynchronously(underlyingContract).getFirst();

        if (AC == null) {throw new RuntimeException("underlying invalid");}
        else {

            //fetch upcoming future contract
            logger.info("fut ending: " + AC.contract().lastTradeDateOrContractMonth());
            // The dated future is requested with the month from the continuous contract, so the
            // result is that month's contract.
            ContractDetails nextFutureContract = impl.fetchContractDetailsSynchronously(get_ES_future_contract_cme(symbol,AC.contract().lastTradeDateOrContractMonth())).getFirst();
            //check that the future contract was found
            if (nextFutureContract == null){throw new RuntimeException("underlying invalid");}
            else {
                logger.info("Validated: " + nextFutureContract.longName());
                return nextFutureContract;
            }
        }
    }


    /**
     * Requests a single quote for contract and reduces it with get_most_accurate_price.
     */
    public double get_price(Logger logger, Contract contract, EWrapperImpl impl, boolean disconnectClient, AppFrame frame) {

        Helpers h = new Helpers();
        final double price;
        OrderHelper oh = new OrderHelper();
        OptionQuote ask = impl.requestOptionTickDataForSingleStockOrIndexSyncFast(contract);
        price = oh.get_most_accurate_price(ask);
        // A non-positive price triggers disconnectAndClose, after which price is still returned as
        // computed.
        if (price <=0){
            logger.severe("Invalid Price: " + price);
            h.disconnectAndClose(logger, impl, disconnectClient, frame);
        }
        return price;
    }


}
