package de.ralteno.twsorderbot.utils.ibclient;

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

import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Builds SMART-routed stock contracts for a fixed set of ETFs, each with a USD listing and a EUR
 * counterpart. It also places the orders and price requests used for them.
 */
public class ContractHelperETF {

    // TODO Create a class Ticker with attriubtes currency, ticker name, primary exch
    public Contract get_con_stk_generic(String ticker_name, String currency) {
        // No primaryExch is set, so a symbol that SMART finds on several exchanges in the same
        // currency can be ambiguous. The EUR builders below pin the listing with primaryExch.
        Contract con_stk = new Contract();
        con_stk.symbol(ticker_name);
        con_stk.secType("STK");
        con_stk.exchange("SMART");
        con_stk.currency(currency);
        return con_stk;
    }

    /**
     * @brief creates QQQ as inst of Contract.
     */
    public Contract get_QQQ_etf() {
        Contract QQQ_etf = new Contract();

        QQQ_etf.symbol("QQQ");
        QQQ_etf.secType("STK");
        QQQ_etf.exchange("SMART");
        QQQ_etf.currency("USD");
        return QQQ_etf;
    }

    /**
     * The EUR counterpart has its own symbol and carries primaryExch so SMART routing resolves one
     * listing. The other _eu builders follow the same pattern.
     */
    public Contract get_QQQ_etf_eu() {
        Contract QQQ_etf_eu = new Contract();

        QQQ_etf_eu.symbol("SXRV");
        QQQ_etf_eu.secType("STK");
        QQQ_etf_eu.exchange("SMART");
        QQQ_etf_eu.currency("EUR");
        QQQ_etf_eu.primaryExch("IBIS2");
        return QQQ_etf_eu;
    }

    public Contract get_VIXM_etf() {
        Contract VIXM_etf = new Contract();

        VIXM_etf.symbol("VIXM");
        VIXM_etf.secType("STK");
        VIXM_etf.exchange("SMART");
        VIXM_etf.currency("USD");
        return VIXM_etf;
    }

    public Contract get_VIXM_etf_eu() {
        Contract VIXM_etf_eu = new Contract();

        VIXM_etf_eu.symbol("LVO");
        VIXM_etf_eu.secType("STK");
        VIXM_etf_eu.exchange("SMART");
        VIXM_etf_eu.currency("EUR");
        VIXM_etf_eu.primaryExch("AEB");
        return VIXM_etf_eu;
    }

    public Contract get_EMIM_etf() {
        Contract EMIM_etf = new Contract();

        EMIM_etf.symbol("EEM");
        EMIM_etf.secType("STK");
        EMIM_etf.exchange("SMART");
        EMIM_etf.currency("USD");
        return EMIM_etf;
    }

    public Contract get_EMIM_etf_eu() {
        Contract EMIM_etf_eu = new Contract();

        EMIM_etf_eu.symbol("EMIM");
        EMIM_etf_eu.secType("STK");
        EMIM_etf_eu.exchange("SMART");
        EMIM_etf_eu.currency("EUR");
        EMIM_etf_eu.primaryExch("AEB");
        return EMIM_etf_eu;
    }

    /**
     * @brief creates GLD as inst of Contract.
     */
    public Contract get_GLD_etf() {
        Contract GLD_etf = new Contract();

        GLD_etf.symbol("GLD");
        GLD_etf.secType("STK");
        GLD_etf.exchange("SMART");
        GLD_etf.currency("USD");
        return GLD_etf;
    }

    /**
     * @brief creates the Euro gold ETF (EGLN on LSEETF) as inst of Contract.
     */
    public Contract get_GLD_etf_eu() {
        Contract GLD_etf_eu = new Contract();

        GLD_etf_eu.symbol("EGLN");
        GLD_etf_eu.secType("STK");
        GLD_etf_eu.exchange("SMART");
        GLD_etf_eu.currency("EUR");
        GLD_etf_eu.primaryExch("LSEETF");
        return GLD_etf_eu;
    }

    //***************************************** IMPORTANT: Order Implementations ******************************************

    /**
     * @param impl       The kind of EWrapper from where this action is called
     * @param con        The contract to trade
     * @param qty        The quantity to buy and sell
     * @param buysell    TODO: could be a boolean because there are only 2 options
     * @return OrderID of the new order that was just placed to IBKR, 0 if the action is invalid
     * @brief uses IBKRs adaptive algo for a market order, the parameter buysell is just SELL or BUY and decides the
     * order action. Does not check size and returns only the OrderID.
     * The order is placed synchronously and the FillAdaptiveParams() function below is used
     */
    public int ibalgoOrder(Logger log, EWrapperImpl impl, Contract con, int qty, String buysell, String account, boolean bool) {
        // String.matches is a full regex match, so only exactly "BUY" or "SELL" pass. Lowercase or
        // padded values return 0 as a no-order marker.
        if (!(buysell.matches("BUY") || buysell.matches("SELL"))) {
            log.info("action invalid");
            return 0;
        }
        int orderId;
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        order.action(buysell);
        order.orderType("MKT");
        order.totalQuantity(Decimal.get(qty));
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Rebalancing");
        // With bool false the order is only staged in TWS and not sent on.
        order.transmit(bool);
        order.outsideRth(true);
        FillAdaptiveParams(order, "Normal");
        orderId = impl.placeOrderSingleSync(con, order, 0);
        log.info("entry order placed and in status PreSubmitted, id: " + orderId);
        return orderId;
    }

    /**
     * Places a single limit order (BUY or SELL) for the given quantity at the given limit price
     *
     * @return OrderID of the placed order, 0 if the action is invalid
     */
    public int LmtOrder(Logger log, EWrapperImpl impl, Contract con, int qty, String buysell, String account, boolean bool, double limit) {
        // Same action check as ibalgoOrder. No adaptive algo is attached here, and the order goes
        // through the async call.
        if (!(buysell.matches("BUY") || buysell.matches("SELL"))) {
            log.info("action invalid");
            return 0;
        }
        int orderId;
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        order.action(buysell);
        order.orderType("LMT");
        order.lmtPrice(limit);
        order.totalQuantity(Decimal.get(qty));
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Rebalancing");
        order.transmit(bool);
        order.outsideRth(true);
        orderId = impl.placeOrderSingleAsync(con, order, 0);
        log.info("entry order placed and in status PreSubmitted, id: " + orderId);
        return orderId;
    }

    /**
     * This function places an entry order for a trade with predefined parameters
     * like the order will be filles if the direction is long and the time > entrytime
     * it exitorder will procedes if the the exittime > time or if the price is triggered
     * the id of the entry trade will just be returned
     */
    public int entry_and_exit(Logger log, EWrapperImpl impl, Contract QQQ_etf, int possize, String direction, String account, boolean bool, String entrytime, String exittime, double triggerPriceAbove, double triggerPriceBelow) {
        OrderHelper oh = new OrderHelper();
        //####### Entry Order #######
        Order entryTrade = new Order();

        entryTrade.account(account);
        entryTrade.usePriceMgmtAlgo(true);
        // Anything other than exactly "Short" is treated as long. The exit action below mirrors
        // this choice.
        if (direction.equals("Short")) {
            entryTrade.action("SELL");
        } else {
            entryTrade.action("BUY");
        }
        entryTrade.orderType("MKT");
        entryTrade.totalQuantity(Decimal.get(possize));
        entryTrade.tif(Types.TimeInForce.GTC);
        entryTrade.orderRef("Entry Seasonality Trade");
        // The parent is never transmitted on its own. It goes out when the child is placed with
        // transmit true, so with bool false both orders stay staged.
        entryTrade.transmit(false);
        entryTrade.algoStrategy("Adaptive");
        entryTrade.algoParams(new ArrayList<TagValue>());
        entryTrade.algoParams().add(new TagValue("adaptivePriority", "Patient"));

        TimeCondition timecon1 = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timecon1.isMore(true);
        // entrytime must carry the date and the time up to minutes, because seconds and the
        // US/Eastern zone are appended here.
        timecon1.time(entrytime + ":00 US/Eastern");
        timecon1.conjunctionConnection(false);
        entryTrade.conditions().add(timecon1);

        // TODO: Here the entry order is placed
        int EtOrderId = impl.placeOrderSingleAsync(QQQ_etf, entryTrade, 0);
        log.info("entry order placed and in status PreSubmitted, id: " + EtOrderId);

        //####### Exit Order #######
        Order exitTrade = new Order();
        exitTrade.account(account);
        exitTrade.usePriceMgmtAlgo(true);

        if (direction.equals("Short")) {
            exitTrade.action("BUY"); // a short position is closed with a buy order
        } else {
            exitTrade.action("SELL");
        }
        exitTrade.orderType("REL"); // PEGMKT or REL, STP TRAIL etc
        exitTrade.percentOffset(0.7);
        exitTrade.auxPrice(0.01);
        exitTrade.totalQuantity(Decimal.get(possize));
        exitTrade.tif(Types.TimeInForce.GTC);

        exitTrade.orderRef("Exit Seasonality Trade");
        exitTrade.transmit(bool);
        // As a child of the entry order, the exit only becomes active once the entry fills.
        exitTrade.parentId(EtOrderId); // Links both orders

        // All exit conditions use conjunctionConnection false, which means OR. The exit fires at
        // exittime or when any enabled price condition is met.
        TimeCondition timecon = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timecon.isMore(true);
        timecon.time(exittime + ":00 US/Eastern");
        timecon.conjunctionConnection(false);
        exitTrade.conditions().add(timecon);

        // A trigger of 0 disables this condition, so a price of exactly 0 cannot be used. For a
        // long trade it fires when the price is below triggerPriceAbove; for a short trade, when
        // it is above.
        if (triggerPriceAbove != 0) {
            PriceCondition priceConAB = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            if (direction.equals("Short")) {
                priceConAB.isMore(true);
            } else {
                priceConAB.isMore(false);
            }
            priceConAB.conId(QQQ_etf.conid());
            priceConAB.exchange(QQQ_etf.exchange());
            priceConAB.price(oh.roundToOneCent(triggerPriceAbove));
            priceConAB.conjunctionConnection(false);
            exitTrade.conditions().add(priceConAB);
        }

        // Also disabled by 0. This mirrors the condition above: for a long trade it fires when the
        // price is above triggerPriceBelow; for a short trade, when it is below.
        if (triggerPriceBelow != 0) {
            PriceCondition priceConBe = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            if (direction.equals("Short")) {
                priceConBe.isMore(false);
            } else {
                priceConBe.isMore(true);
            }
            priceConBe.conId(QQQ_etf.conid());
            priceConBe.exchange(QQQ_etf.exchange());
            priceConBe.price(oh.roundToOneCent(triggerPriceBelow));
            priceConBe.conjunctionConnection(false);
            exitTrade.conditions().add(priceConBe);
        }

        // TODO: Here the exit order is placed
        int ExtOrderId = impl.placeOrderSingleAsync(QQQ_etf, exitTrade, 0);
        log.info("exit order placed and in status PreSubmitted, id: " + ExtOrderId);

        // Only the entry id is returned; the exit id is only logged.
        return EtOrderId; // returns the id of the entry order

    }

    /**
     * This function places an entry order for a trade with predefined parameters
     * Breakout/Breakeven long trading strategy
     * like the order will be filles if the time is within one hour after entrytime and the price is between the trigger prices
     * it exitorder will procedes if the the exittime > time or if the trailing target price is reached
     * the id of the entry trade will just be returned
     */
    public int entry_and_exit_bm(Logger log, EWrapperImpl impl, ContractDetails ETF, int possize, String account, boolean bool, ZonedDateTime entrytime,
                                 double triggerPriceAbove, double triggerPriceBelow, ZonedDateTime exittime, int trailingPercent, double trailingTriggerPrice) {

        OrderHelper oh = new OrderHelper();
        // VV prints the zone id of the ZonedDateTime, so the condition keeps the caller's zone.
        // For example, 15:30 in Europe/Berlin formats as the date followed by "15:30:00
        // Europe/Berlin".
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        //####### Buy Bracket Order Consisting of Entry and Exit Order #######

        // ##### First we construct the Entry Order #####
        Order entryTrade = new Order();
        entryTrade.account(account);
        entryTrade.usePriceMgmtAlgo(true);
        entryTrade.action("BUY");
        entryTrade.orderType("MKT");
        entryTrade.totalQuantity(Decimal.get(possize));
        entryTrade.tif(Types.TimeInForce.GTC);
        entryTrade.goodTillDate(); // TODO: We have to check which kind of good till date stand here
        entryTrade.orderRef("Einstieg Seasonality Trade");
        entryTrade.transmit(false);
        entryTrade.algoStrategy("Adaptive");
        entryTrade.algoParams(new ArrayList<TagValue>());
        entryTrade.algoParams().add(new TagValue("adaptivePriority", "Patient"));

        // This condition makes sure the entru order gets executed between entrytime - entrytime + 1 hour
        TimeCondition timecon2 = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timecon2.isMore(true);
        timecon2.time(dtf.format(entrytime));
        // conjunctionConnection true ANDs all four entry conditions: after entrytime, before
        // entrytime plus one hour, above triggerPriceAbove and below triggerPriceBelow.
        timecon2.conjunctionConnection(true);
        entryTrade.conditions().add(timecon2);

        TimeCondition timecond3 = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timecond3.isMore(false);

        timecond3.time(dtf.format(entrytime.plusHours(1)));
        timecond3.conjunctionConnection(true);
        entryTrade.conditions().add(timecond3);

        PriceCondition priceConAB = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        // Together with the condition below, the entry can only fire while the price lies between
        // triggerPriceAbove and triggerPriceBelow. That range is empty unless triggerPriceAbove is
        // lower than triggerPriceBelow. Unlike entry_and_exit, a value of 0 here is used as a real
        // price.
        priceConAB.isMore(true);
        priceConAB.conId(ETF.conid());
        priceConAB.exchange(ETF.contract().exchange());
        priceConAB.price(oh.roundToOneCent(triggerPriceAbove));
        priceConAB.conjunctionConnection(true);
        entryTrade.conditions().add(priceConAB);

        PriceCondition priceConBe = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        priceConBe.isMore(false);
        priceConBe.conId(ETF.conid());
        priceConBe.exchange(ETF.contract().exchange());
        priceConBe.price(oh.roundToOneCent(triggerPriceBelow));
        priceConBe.conjunctionConnection(true);
        entryTrade.conditions().add(priceConBe);

        // TODO: Here the entry order is placed
        int EtOrderId = impl.placeOrderSingleAsync(ETF.contract(), entryTrade, 0);
        log.info("entry order placed and in status PreSubmitted, id: " + EtOrderId);

        //####### Sub Order Exit Order #######

        Order exitTrade = new Order();
        exitTrade.account(account);
        exitTrade.usePriceMgmtAlgo(true);
        // This strategy is long only, so the exit sells the full possize.
        exitTrade.action("SELL");
        exitTrade.orderType("REL"); // PEGMKT or REL, STP TRAIL etc
        exitTrade.percentOffset(0.7);
        exitTrade.auxPrice(0.01);
        exitTrade.totalQuantity(Decimal.get(possize));
        exitTrade.tif(Types.TimeInForce.GTC);
        exitTrade.orderRef("Ausstieg Seasonality Trade");
        // As in entry_and_exit, the parent stays staged until this child is placed with transmit
        // true.
        exitTrade.transmit(bool);
        exitTrade.parentId(EtOrderId); // Links both orders

        TimeCondition timecon = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timecon.isMore(true);
        timecon.time(dtf.format(exittime));
        // OR: the trade exits at exittime or when the trailing price condition below is met.
        timecon.conjunctionConnection(false);
        exitTrade.conditions().add(timecon);

        // TODO: Add trailing condition here
        // Exit once the price rises trailingPercent above the trailing trigger price
        if (trailingPercent > 0) {
            PriceCondition priceConAb_trail = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            priceConAb_trail.isMore(true);
            priceConAb_trail.conId(ETF.conid());
            priceConAb_trail.exchange(ETF.contract().exchange());
            // The cast avoids integer division, since 5 / 100 in int arithmetic is 0. Example:
            // trailingTriggerPrice 100.00 with trailingPercent 5 gives 100.00 * 1.05 = 105.00.
            priceConAb_trail.price(oh.roundToOneCent(trailingTriggerPrice * (1 + (double) trailingPercent / 100)));
            priceConAb_trail.conjunctionConnection(false);
            exitTrade.conditions().add(priceConAb_trail);
        }

        // TODO: Here the exit order is placed
        int ExtOrderId = impl.placeOrderSingleAsync(ETF.contract(), exitTrade, 0);
        log.info("exit order placed and in status PreSubmitted, id: " + ExtOrderId);

        return EtOrderId; // returns the id of the entry order
    }

    /**
     * Fill in the adaptive algorithm in the parent order
     *
     * @param order
     * @param priority the adaptive priority
     */
    public void FillAdaptiveParams(Order order, String priority) {
        // Replaces any existing algoParams list with a fresh one holding only adaptivePriority.
        order.algoStrategy("Adaptive");
        order.algoParams(new ArrayList<TagValue>());
        order.algoParams().add(new TagValue("adaptivePriority", priority));
    }


    //*********************************** In here we have all the functions to just get the price ***********************************

    /**
     * @return the price of the contract, 0 if the price could not be fetched
     * @brief get_contract_price_mid validates the contract and returns its price
     */
    public double get_contract_price_mid(Logger log, Contract con, EWrapperImpl m_client, LanguageStrings language) {
        TradeBotModules tbm = new TradeBotModules();
        tbm.setLanguagFile(language);

        // Only the first contract match is used. The price request then goes out with the resolved
        // contract from the details rather than the caller's one.
        ContractDetails QQQ_det = m_client.fetchContractDetailsSynchronously(con).getFirst();
        if (QQQ_det == null) {
            throw new RuntimeException("could not find the underlying");
        }
        log.info("Validated: " + QQQ_det.longName());

        // here we fetch the price of the contract
        try {
            double QQQ_price = tbm.getAndPrintUnderlyingPrice(log, m_client, QQQ_det.contract(), QQQ_det);
            return QQQ_price;
        } catch (RuntimeException e) {
            // price not available
        }
        // Reached only when the price lookup threw, so 0 means no price. A missing contract still
        // throws.
        return 0;
    }

    /**
     * @return the bid price of the contract
     * @brief get_contract_price_bid validates the contract and returns its bid price, throws if the price could not be fetched
     */
    public double get_contract_price_bid(Logger log, Contract con, EWrapperImpl m_client, LanguageStrings language) {
        TradeBotModules tbm = new TradeBotModules();
        tbm.setLanguagFile(language);

        ContractDetails QQQ_det = m_client.fetchContractDetailsSynchronously(con).getFirst();
        if (QQQ_det == null) {
            throw new RuntimeException("could not find the underlying");
        }
        log.info("Validated: " + QQQ_det.longName());

        // here we fetch the bid price of the contract
        try {
            double QQQ_price = tbm.getAndPrintUnderlyingPriceBid(log, m_client, QQQ_det.contract(), QQQ_det);
            return QQQ_price;
        } catch (RuntimeException e) {
            // Unlike get_contract_price_mid, a failed bid lookup throws instead of returning 0.
            throw new RuntimeException("could not get the price");
        }
    }

    /**
     * @return the ask price of the contract
     * @brief get_contract_price_ask validates the contract and returns its ask price, throws if the price could not be fetched
     */
    public double get_contract_price_ask(Logger log, Contract con, EWrapperImpl m_client, LanguageStrings language) {
        TradeBotModules tbm = new TradeBotModules();
        tbm.setLanguagFile(language);

        ContractDetails QQQ_det = m_client.fetchContractDetailsSynchronously(con).getFirst();
        if (QQQ_det == null) {
            throw new RuntimeException("could not find the underlying");
        }
        log.info("Validated: " + QQQ_det.longName());

        // here we fetch the ask price of the contract
        try {
            double QQQ_price = tbm.getAndPrintUnderlyingPriceAsk(log, m_client, QQQ_det.contract(), QQQ_det);
            return QQQ_price;
        } catch (RuntimeException e) {
            // Unlike get_contract_price_mid, a failed ask lookup throws instead of returning 0.
            throw new RuntimeException("could not get the price");
        }
    }
}
