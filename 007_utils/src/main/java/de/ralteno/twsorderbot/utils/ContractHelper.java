package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Builds Interactive Brokers contract templates for indices, CME futures and US ETFs. Every getter
 * returns a new Contract, so a caller may change the result without affecting other callers.
 */
public class ContractHelper {


    /**
     * get SPX index contract
     * @return index contract
     */
    public Contract get_SPX_index() {
        Contract c = new Contract();
        c.symbol("SPX");
        c.secType("IND");
        c.exchange("CBOE");
        c.currency("USD");
        return c;
    }


    /**
     * get XSP index contract
     * @return index contract
     */
    public Contract get_XSP_index() {
        Contract c = new Contract();
        c.symbol("XSP");
        c.secType("IND");
        c.exchange("CBOE");
        c.currency("USD");
        return c;
    }

    /**
     * get VIX index contract
     * @return index contract
     */
    public Contract get_VIX_index() {
        Contract c = new Contract();
        c.symbol("VIX");
        c.secType("IND");
        c.exchange("CBOE");
        return c;
    }


    /**
     * get VIX3M index contract
     * @return index contract
     */
    public Contract get_VIX3M_index() {
        Contract c = new Contract();
        c.symbol("VIX3M");
        c.secType("IND");
        c.exchange("CBOE");
        return c;
    }



    /**
     * get RUT index contract
     */
    public Contract get_RUT_index() {
        Contract c = new Contract();
        c.symbol("RUT");
        c.secType("IND");
        c.exchange("RUSSELL");
        c.currency("USD");
        return c;
    }


    /**
     * get RTY generic contract
     */
    public Contract get_RTY_future() {
        Contract c = new Contract();
        c.symbol("RTY");
        c.secType("CONTFUT");
        c.exchange("CME");
        c.currency("USD");
        return c;
    }



    /**
     * get generic continuous CME future contract for a ticker
     */
    public Contract get_cont_future_cme(String ticker) {
        // Symbol-agnostic CONTFUT template. validateAndGetNextFutureContract resolves it to a
        // concrete expiry.
        Contract c = new Contract();
        c.symbol(ticker);
        c.secType("CONTFUT");
        c.exchange("CME");
        c.currency("USD");
        return c;
    }

    /**
     * get CME future contract for a specific month
     * @param ticker future symbol
     * @param month last trade date or contract month
     */
    public Contract get_ES_future_contract_cme(String ticker, String month) {
        // Accepts any CME ticker, not just ES. month is passed through unchanged, so it must
        // already be in the date or contract-month form TWS expects.
        Contract c = new Contract();
        c.symbol(ticker);
        c.secType("FUT");
        c.exchange("CME");
        c.currency("USD");
        c.lastTradeDateOrContractMonth(month);
        return c;
    }


    public Contract get_SPY_etf() {
        Contract c = new Contract();
        c.symbol("SPY");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");

        return c;
    }

    public Contract get_IWM_etf() {
        Contract c = new Contract();
        c.symbol("IWM");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");

        return c;
    }

    public Contract get_QQQ_etf() {
        Contract c = new Contract();
        c.symbol("QQQ");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");

        return c;
    }





    /**
     * get all valid SPX contract details
     * @param strikePrices desired strike prices
     * @param expirationDate desired expiry date
     * @return valid contract details (maybe empty)
     */
    public ArrayList<OptionQuote> validateStrikesSPX(List<Double> strikePrices, String expirationDate, String right, EWrapperImpl wrapper, Logger logger) {

        // One synchronous contract-details request is made per strike, so run time grows with the
        // size of strikePrices. Input order is kept, and an empty input list returns an empty
        // list.
        ArrayList<OptionQuote> validContractsSPX = new ArrayList<>();

        for (double strike : strikePrices) {

            // Creating a new option contract
            Contract c = new Contract();
            c.symbol("SPX");
            // Fixing tradingClass to SPX narrows the lookup to that one class. An expiry listed
            // only under another class returns no details, and that strike is dropped.
            c.tradingClass("SPX");
            c.secType("OPT");
            c.currency("USD");
            c.exchange("SMART");
            c.lastTradeDateOrContractMonth(String.valueOf(expirationDate));
            c.right(right);
            c.strike(strike);
            c.multiplier("100");

            // Fetching contract details (validation)
            ArrayList<ContractDetails> validationResults = wrapper.fetchContractDetailsSynchronously(c);

            // Saving valid SPX contract details
            if (!validationResults.isEmpty()) {
                    // Adding the valid contract to the list
                validContractsSPX.add(new OptionQuote(validationResults.getFirst()));
            }

        }

        return validContractsSPX;
    }






    /**
     * validate a generic future and return the contract details of the next specific month
     */
    public ContractDetails validateAndGetNextFutureContract(Logger logger, String ticker, EWrapperImpl wrapper) {
        Helpers helper = new Helpers();

        // get generic contract
        Contract contract = get_cont_future_cme(ticker);
        logger.info("Validate: " + contract.symbol());
        // The first detail of the continuous contract supplies the expiry. That expiry is then
        // used to request the dated FUT contract.
        ArrayList<ContractDetails> cd_contract = wrapper.fetchContractDetailsSynchronously(contract);
        ContractDetails rty = cd_contract.isEmpty() ? null : cd_contract.getFirst();

        if (rty == null) {
            throw new RuntimeException("underlying invalid");
        }

        logger.info("fut ending: " + rty.contract().lastTradeDateOrContractMonth());
        ContractDetails contract_next = wrapper.fetchContractDetailsSynchronously(get_ES_future_contract_cme(ticker, rty.contract().lastTradeDateOrContractMonth())).getFirst();

        if (contract_next == null) {
            throw new RuntimeException("underlying invalid");
        }

        logger.info("Validated: " + contract_next.longName());
        return contract_next;
    }



    /**
     * get the most accurate price of a contract; disconnects and closes on an invalid price
     */
    public double get_price(Logger logger, Contract underlying_details, EWrapperImpl wrapper, boolean is_testing, LogFrame logs) {
        Helpers helper = new Helpers();
        OrderHelper orderHelper = new OrderHelper();
        double price = orderHelper.get_most_accurate_price(wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(underlying_details));
        // A price of zero or below is logged as severe and triggers disconnectAndClose. The value
        // is still returned to the caller afterwards.
        if (price <= 0) {
            logger.severe("Invalid Price: " + price);
            helper.disconnectAndClose(logger, wrapper, is_testing, logs);
        }
        return price;
    }
}
