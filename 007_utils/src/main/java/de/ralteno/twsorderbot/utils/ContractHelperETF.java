/*
 * Builds IB API stock contracts for several US-listed ETFs and their EUR-listed counterparts, and
 * places orders through EWrapperImpl. Order methods configure an Order, hand it to the wrapper,
 * and return the order id the wrapper gives back. entry_and_exit links a held entry order and its
 * exit order through parentId. The price getters first resolve a Contract to ContractDetails with
 * a synchronous fetch, then delegate to TradeBotModules for the mid, bid or ask price.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderCondition;
import com.ib.client.OrderConditionType;
import com.ib.client.PriceCondition;
import com.ib.client.TagValue;
import com.ib.client.TimeCondition;
import com.ib.client.Types;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractHelperETF {

    private static final Logger log = LoggerFactory.getLogger(ContractHelperETF.class);

    // generic
    public Contract get_con_stk_generic(String ticker) {
        // Works for any ticker as a USD stock routed through SMART; symbol-specific getters below
        // follow the same pattern.
        Contract c = new Contract();
        c.symbol(ticker);
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");
        return c;
    }

    // QQQ
    public Contract get_QQQ_etf() {
        Contract c = new Contract();
        c.symbol("QQQ");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");
        return c;
    }

    /**
     * The EUR variants add primaryExch so that SMART routing resolves to one specific listing when
     * the same symbol trades on several venues.
     */
    public Contract get_QQQ_etf_eu() {
        Contract c = new Contract();
        c.symbol("SXRV");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("EUR");
        c.primaryExch("IBIS2");
        return c;
    }


    // VIXM
    public Contract get_VIXM_etf() {
        Contract c = new Contract();
        c.symbol("VIXM");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");
        return c;
    }

    public Contract get_VIXM_etf_eu() {
        Contract c = new Contract();
        c.symbol("LVO");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("EUR");
        c.primaryExch("AEB");
        return c;
    }

    public Contract get_EMIM_etf() {
        Contract c = new Contract();
        c.symbol("EEM");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");
        return c;
    }

    public Contract get_EMIM_etf_eu() {
        Contract c = new Contract();
        c.symbol("EMIM");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("EUR");
        c.primaryExch("AEB");
        return c;
    }

    public Contract get_GLD_etf() {
        Contract c = new Contract();
        c.symbol("GLD");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("USD");
        return c;
    }

    public Contract get_GLD_etf_eu() {
        Contract c = new Contract();
        c.symbol("EGLN");
        c.secType("STK");
        c.exchange("SMART");
        c.currency("EUR");
        c.primaryExch("LSEETF");
        return c;
    }

    /**
     * Places a market order under the Adaptive algo. String.matches needs a full-string match, so
     * "buy" or "BUY " is rejected, and the method then returns 0 without placing anything.
     */
    public int ibalgoOrder(java.util.logging.Logger logger, EWrapperImpl wrapper, Contract contract, int size, String action, String account, boolean transmit) {


        // verify order action received is valid
        if (!(action.matches("BUY") || action.matches("SELL"))) {
            logger.info("action invalid");
            return 0;
        }

        // Start: Set up order ---
        Order entry_order = new Order();
        entry_order.account(account);
        // Both order methods turn on IB's price management algo before any routing fields are set.
        entry_order.usePriceMgmtAlgo(true);
        entry_order.action(action);
        entry_order.orderType("MKT");
        entry_order.totalQuantity(Decimal.get(size));
        entry_order.tif(Types.TimeInForce.DAY);
        entry_order.orderRef("Rebalancing");
        // With transmit false the order is staged in TWS and not sent until it is transmitted
        // there or by a later order.
        entry_order.transmit(transmit);


        // Allows the order to fill outside regular trading hours.
        entry_order.outsideRth(true);

        // Must run after the other fields are set, since it replaces algoParams with a fresh list
        // holding only the Normal priority tag.
        FillAdaptiveParams(entry_order, "Normal");


        // - End: Set up order ---
        int entry_order_id = wrapper.placeOrderSingleSync(contract, entry_order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);

        return entry_order_id;

    }
    /**
     * Same checks and fields as ibalgoOrder but as a limit at the given price, without the
     * Adaptive algo, and placed through placeOrderSingleAsync.
     */
    public int LmtOrder(java.util.logging.Logger logger, EWrapperImpl wrapper, Contract contract, int size, String action, String account, boolean transmit, double price) {


        // verify order action received is valid
        if (!(action.matches("BUY") || action.matches("SELL"))) {
            logger.info("action invalid");
            return 0;
        }

        // Start: Set up order ---
        Order entry_order = new Order();
        entry_order.account(account);
        entry_order.usePriceMgmtAlgo(true);
        entry_order.action(action);
        entry_order.orderType("LMT");
        entry_order.lmtPrice(price);
        entry_order.totalQuantity(Decimal.get(size));
        entry_order.tif(Types.TimeInForce.DAY);
        entry_order.orderRef("Rebalancing");
        entry_order.transmit(transmit);


        entry_order.outsideRth(true);


        // - End: Set up order ---
        int entry_order_id = wrapper.placeOrderSingleAsync(contract, entry_order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);

        return entry_order_id;

    }

    /**
     * Always buys, then attaches a sell exit to it. The entry is held with transmit false; the
     * exit carries transmit true and parentId, so placing it sends the pair together. Returns the
     * entry id; the exit id is only logged.
     */
    public int entry_and_exit(java.util.logging.Logger logger, EWrapperImpl wrapper, Contract contract, int size, String account, String time_entry, String time_exit, double stop_loss, double upper_bound) {
        OrderHelper orderHelper = new OrderHelper();

        // Start: Set up parent orders ---
        Order entry_order = new Order();
        entry_order.account(account);
        entry_order.usePriceMgmtAlgo(true);
        entry_order.action("BUY");
        entry_order.orderType("MKT");
        entry_order.totalQuantity(Decimal.get(size));
        entry_order.tif(Types.TimeInForce.DAY);
        entry_order.orderRef("Entry Seasonality Trade");
        entry_order.transmit(false);



        // Sets Adaptive with Patient priority directly instead of calling FillAdaptiveParams,
        // which would give the same result.
        entry_order.algoStrategy("Adaptive");
        entry_order.algoParams(new ArrayList<>());
        entry_order.algoParams().add(new TagValue("adaptivePriority", "Patient"));

        // isMore true makes the condition fire once the clock passes the given time. The code
        // appends seconds and the zone, so a time_entry of 15:30 becomes 15:30:00 US/Eastern.
        TimeCondition entry_time = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        entry_time.isMore(true);
        entry_time.time(time_entry + ":00 US/Eastern");
        // false links this condition to the next one with OR; with a single condition it has no
        // effect.
        entry_time.conjunctionConnection(false);
        entry_order.conditions().add(entry_time);


        // - End: Set up parent orders ---
        int entry_order_id = wrapper.placeOrderSingleAsync(contract, entry_order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);


        Order exit_order = new Order();
        exit_order.account(account);
        exit_order.usePriceMgmtAlgo(true);
        exit_order.action("SELL");
        // A relative order; percentOffset and auxPrice are passed to IB as fixed values.
        exit_order.orderType("REL");
        exit_order.percentOffset(0.5);
        exit_order.auxPrice(0.01);
        exit_order.totalQuantity(Decimal.get(size));
        // GTC keeps the exit alive past the entry's trading day, while the entry itself is DAY
        // only.
        exit_order.tif(Types.TimeInForce.GTC);
        exit_order.orderRef("Exit Seasonality Trade");

        exit_order.transmit(true);
        // The entry id returned above ties this exit to it as a child order.
        exit_order.parentId(entry_order_id);

        // Every exit condition is joined with OR, so the exit activates on whichever comes first:
        // the exit time, the stop price, or the upper bound.
        TimeCondition exit_time = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        exit_time.isMore(true);
        exit_time.time(time_exit + ":00 US/Eastern");
        exit_time.conjunctionConnection(false);
        exit_order.conditions().add(exit_time);

        // A value of 0 means no stop; isMore false fires when the price falls to or below the
        // level.
        if (stop_loss != 0) {
            PriceCondition sl = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl.isMore(false);
            sl.conId(contract.conid());
            sl.exchange(contract.exchange());
            sl.price(orderHelper.roundToOneCent(stop_loss));
            sl.conjunctionConnection(false);
            exit_order.conditions().add(sl);
        }

        // A value of 0 means no upper bound; isMore true fires when the price rises to or above
        // the level.
        if (upper_bound != 0) {
            PriceCondition sl = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl.isMore(true);
            sl.conId(contract.conid());
            sl.exchange(contract.exchange());
            sl.price(orderHelper.roundToOneCent(upper_bound));
            sl.conjunctionConnection(false);
            exit_order.conditions().add(sl);
        }


        int exit_order_id = wrapper.placeOrderSingleAsync(contract, exit_order, 0);
        logger.info("exit order placed and in status PreSubmitted, id: " + exit_order_id);



        return entry_order_id;

    }

    /**
     * Overwrites any existing algo settings with Adaptive and a single adaptivePriority tag.
     */
    public void FillAdaptiveParams(Order baseOrder, String priority)
    {
        baseOrder.algoStrategy("Adaptive");
        baseOrder.algoParams(new ArrayList<>());
        baseOrder.algoParams().add(new TagValue("adaptivePriority", priority));
    }















    /**
     * On an empty detail list getFirst throws NoSuchElementException, so the null check only
     * catches a null first element. The details' own contract is used for the price request.
     */
    public double get_contract_price_mid(java.util.logging.Logger logger, Contract contract_details, EWrapperImpl wrapper, LanguageLoader language) {
        TradeBotModules moduller = new TradeBotModules();
        moduller.setLanguagFile(language);
        ContractDetails contract = wrapper.fetchContractDetailsSynchronously(contract_details).getFirst();

        if (contract == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + contract.longName());
            try {
                return moduller.getAndPrintUnderlyingPrice(logger, wrapper, contract.contract(), contract);
            } catch (RuntimeException e) {

                return 0;
            }
        }
    }

    /**
     * Any RuntimeException from the bid lookup is replaced by a new one with a fixed message.
     */
    public double get_contract_price_bid(java.util.logging.Logger logger, Contract contract_details, EWrapperImpl wrapper, LanguageLoader language) {
        TradeBotModules moduller = new TradeBotModules();
        moduller.setLanguagFile(language);
        ContractDetails contract = wrapper.fetchContractDetailsSynchronously(contract_details).getFirst();

        if (contract == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + contract.longName());
            try {
                return moduller.getAndPrintUnderlyingPriceBid(logger, wrapper, contract.contract(), contract);
            } catch (RuntimeException e) {
                throw new RuntimeException("could not get the price");
            }
        }
    }
    /**
     * Mirrors get_contract_price_bid but asks TradeBotModules for the ask price.
     */
    public double get_contract_price_ask(java.util.logging.Logger logger, Contract contract_details, EWrapperImpl wrapper, LanguageLoader language) {
        TradeBotModules moduller = new TradeBotModules();
        moduller.setLanguagFile(language);
        ContractDetails contract = wrapper.fetchContractDetailsSynchronously(contract_details).getFirst();

        if (contract == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + contract.longName());
            try {
                return moduller.getAndPrintUnderlyingPriceAsk(logger, wrapper, contract.contract(), contract);
            } catch (RuntimeException e) {
                throw new RuntimeException("could not get the price");
            }
        }
    }
}
