/*
 * Builds Interactive Brokers Contract objects for a fixed set of USD and EUR ETF listings routed
 * through SMART, and places orders for them through EWrapperImpl. The orders are either single
 * adaptive market or limit orders, or conditional entry/exit pairs: a parent entry held back with
 * transmit false and a child exit linked to it by parentId. Order methods return the id the
 * wrapper assigns to the entry order, or 0 when the action string is rejected. The price methods
 * resolve a contract to its first ContractDetails match and then ask TradeBotModules for a mid,
 * bid or ask quote. No state is kept between calls; each method builds fresh Order, condition and
 * helper objects.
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

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.logging.Logger;

public class ContractHelperETF {

    /**
     * The symbol and currency are passed through as given, with no lookup, so a wrong ticker only
     * shows up when the contract is first used against TWS.
     */
    public Contract get_con_stk_generic(String ticker, String currency) {
        Contract con = new Contract();
        con.symbol(ticker);
        con.secType("STK");
        con.exchange("SMART");
        con.currency(currency);
        return con;
    }

    /**
     * Defaults the currency to USD, so get_con_stk_generic("QQQ") sets the same fields as
     * get_QQQ_etf().
     */
    public Contract get_con_stk_generic(String ticker) {
        return get_con_stk_generic(ticker, "USD");
    }

    public Contract get_QQQ_etf() {
        Contract con = new Contract();
        con.symbol("QQQ");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("USD");
        return con;
    }

    /**
     * The EUR variants also set primaryExch, which lets SMART routing tell apart listings of the
     * same symbol on different venues; the USD variants leave it unset.
     */
    public Contract get_QQQ_etf_eu() {
        Contract con = new Contract();
        con.symbol("SXRV");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("EUR");
        con.primaryExch("IBIS2");
        return con;
    }

    public Contract get_VIXM_etf() {
        Contract con = new Contract();
        con.symbol("VIXM");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("USD");
        return con;
    }

    public Contract get_VIXM_etf_eu() {
        Contract con = new Contract();
        con.symbol("LVO");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("EUR");
        con.primaryExch("AEB");
        return con;
    }

    public Contract get_EMIM_etf() {
        Contract con = new Contract();
        con.symbol("EEM");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("USD");
        return con;
    }

    public Contract get_EMIM_etf_eu() {
        Contract con = new Contract();
        con.symbol("EMIM");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("EUR");
        con.primaryExch("AEB");
        return con;
    }

    public Contract get_GLD_etf() {
        Contract con = new Contract();
        con.symbol("GLD");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("USD");
        return con;
    }

    public Contract get_GLD_etf_eu() {
        Contract con = new Contract();
        con.symbol("EGLN");
        con.secType("STK");
        con.exchange("SMART");
        con.currency("EUR");
        con.primaryExch("LSEETF");
        return con;
    }

    public int ibalgoOrder(Logger logger, EWrapperImpl m_client,Contract con,int quantity,String action, String account, boolean transmit){
        // String.matches tests the whole string against a pattern that has no metacharacters here,
        // so only exactly "BUY" or "SELL" pass. Input such as "buy" or " BUY" is logged and
        // answered with 0, which callers must read as no order placed.
        if ((!action.matches("BUY")) && (!action.matches("SELL"))){
            logger.info("action invalid");
            return 0;
        }
            // Set up order attributes with Adaptive parameters
            Order order = new Order();
            order.account(account);
            order.usePriceMgmtAlgo(true);
            order.action(action);
            order.orderType("MKT");
            // Decimal.get wraps the int quantity as given; nothing in this method checks that it
            // is positive.
            order.totalQuantity(Decimal.get(quantity));
            order.tif(Types.TimeInForce.DAY);
            order.orderRef("Rebalancing");
            order.transmit(transmit);
            order.outsideRth(true); // order will be accepted during extended trading hours if we use this: true

            // Create an Adaptive algo order
            FillAdaptiveParams(order, "Normal");

            // Place the order using placeOrderSingleSync
            int parentOrderId = m_client.placeOrderSingleSync(con, order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + parentOrderId);
        return parentOrderId;
    }

    /**
     * Uses the same action check and order attributes as ibalgoOrder, but sends an LMT order at
     * limitPrice with no Adaptive algo.
     */
    public int LmtOrder(Logger logger, EWrapperImpl m_client,Contract con,int quantity,String action, String account, boolean transmit, double limitPrice){
        if ((!action.matches("BUY")) && (!action.matches("SELL"))){
            logger.info("action invalid");
            return 0;
        }
        // Set up limit order attributes
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        order.action(action);
        order.orderType("LMT");
        order.lmtPrice(limitPrice);
        order.totalQuantity(Decimal.get(quantity));
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Rebalancing");
        order.transmit(transmit);
        order.outsideRth(true); // order will be accepted during extended trading hours

        // Place the order using placeOrderSingleAsync
        int parentOrderId = m_client.placeOrderSingleAsync(con, order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + parentOrderId);
        return parentOrderId;
    }

    /**
     * Places a time-triggered entry and a child exit for a seasonal trade. Only the exact,
     * case-sensitive value "Short" sells first and buys back; any other value buys first and then
     * sells. The parent is sent with transmit false, so it waits in TWS until the child goes out
     * with the caller's transmit flag; with transmit false both orders stay unsent. Returns the
     * parent id; the exit id is only logged.
     */
    public int entry_and_exit(Logger logger, EWrapperImpl m_client,Contract con,int quantity,String seasonality, String account, boolean transmit, String startTime, String endTime, double higherPrice, double lowerPrice){
        OrderHelper orderHelper = new OrderHelper();

        //transmit false so that later we could add the exit order too
        //add adaptivePriority param to order
        // Set up order attributes with Adaptive parameters
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);
        if (seasonality.equals("Short")){
            order.action("SELL");
        }else {
            order.action("BUY");
        }
        order.orderType("MKT");
        order.totalQuantity(Decimal.get(quantity));
        // GTC keeps the conditional entry alive past the session in which it is placed, so a start
        // time in a later session can still trigger it.
        order.tif(Types.TimeInForce.GTC);
        order.orderRef("Entry Seasonality Trade");
        order.transmit(false);

        // Create an Adaptive algo order
        order.algoStrategy("Adaptive");
        // Set the algoParams using TagValue
        order.algoParams(new ArrayList<>());
        // Patient priority is fixed here, whereas ibalgoOrder uses Normal through
        // FillAdaptiveParams.
        TagValue tag = new TagValue("adaptivePriority", "Patient");
        order.algoParams().add(tag);


        //add timeCondition to order
        TimeCondition tCondition = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        tCondition.isMore(true);
        // startTime must end at minutes, because ":00 US/Eastern" is appended: "... 15:45" becomes
        // "... 15:45:00 US/Eastern", and isMore(true) fires once that moment has passed.
        tCondition.time(startTime + ":00 US/Eastern");
        tCondition.conjunctionConnection(false);
        order.conditions().add(tCondition);

        // Place the order using placeOrderSingleAsync
        int parentOrderId = m_client.placeOrderSingleAsync(con, order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + parentOrderId);


        //add exit order

        //transmit decides whether entry and exit order get posted
        Order order_sell = new Order();
        order_sell.account(account);
        order_sell.usePriceMgmtAlgo(true);
        if (seasonality.equals("Short")){
            order_sell.action("BUY");
        }else {
            order_sell.action("SELL");
        }
        // REL takes percentOffset and auxPrice as its offsets; both values are passed to TWS
        // unchanged.
        order_sell.orderType("REL");
        order_sell.percentOffset(0.7);
        order_sell.auxPrice(0.01);
        order_sell.totalQuantity(Decimal.get(quantity));
        order_sell.tif(Types.TimeInForce.GTC);
        order_sell.orderRef("Exit Seasonality Trade");
        order_sell.transmit(transmit);
        // parentId ties the exit to the entry, so the exit can only work once the entry has
        // filled.
        order_sell.parentId(parentOrderId);


        //add timeCondition to order
        TimeCondition tCondition_sell = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        tCondition_sell.isMore(true);
        tCondition_sell.time(endTime + ":00 US/Eastern");
        // conjunctionConnection(false) links this condition to the next one with OR, so the exit
        // fires at the end time or at either price level, whichever comes first.
        tCondition_sell.conjunctionConnection(false);
        order_sell.conditions().add(tCondition_sell);

        //add high condition
        if (higherPrice != 0){
            PriceCondition pricecondition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            // When this contract..
            pricecondition.conId(con.conid());
            // traded on this exchange
            pricecondition.exchange(con.exchange());
            // has a price above (short) or below (long) xxx
            if (seasonality.equals("Short")){
                pricecondition.isMore(true);
            }else {
                pricecondition.isMore(false);
            }
            pricecondition.price(orderHelper.roundToOneCent(higherPrice));
            pricecondition.conjunctionConnection(false);
            order_sell.conditions().add(pricecondition);
        }

        //add lowCondition
        if (lowerPrice != 0){
            PriceCondition pricecondition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            // When this contract..
            pricecondition.conId(con.conid());
            // traded on this exchange
            pricecondition.exchange(con.exchange());
            // has a price below (short) or above (long) xxx
            if (seasonality.equals("Short")){
                pricecondition.isMore(false);
            }else {
                pricecondition.isMore(true);
            }
            pricecondition.price(orderHelper.roundToOneCent(lowerPrice));
            pricecondition.conjunctionConnection(false);
            order_sell.conditions().add(pricecondition);
        }
        // The child is placed after the parent so that its parentId already exists; sending it
        // with transmit true releases both orders together.
        int orderID_sell = m_client.placeOrderSingleAsync(con, order_sell, 0);
        logger.info("exit order placed and in status PreSubmitted, id: " + orderID_sell);

        return parentOrderId;
    }

    /**
     * Long-only variant. The entry always buys with DAY time in force, and the exit is always
     * transmitted, so one call sends both orders. stop_loss exits when the price drops below it
     * and upper_bound when the price rises above it; a zero value drops that condition. time_entry
     * and time_exit get ":00 US/Eastern" appended, as in the other overload.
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
        // DAY means the entry expires at the end of the session in which it is placed if
        // time_entry has not been reached by then.
        entry_order.tif(Types.TimeInForce.DAY);
        entry_order.orderRef("Entry Seasonality Trade");
        entry_order.transmit(false);



        entry_order.algoStrategy("Adaptive");
        entry_order.algoParams(new ArrayList<>());
        entry_order.algoParams().add(new TagValue("adaptivePriority", "Patient"));

        TimeCondition entry_time = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        entry_time.isMore(true);
        entry_time.time(time_entry + ":00 US/Eastern");
        entry_time.conjunctionConnection(false);
        entry_order.conditions().add(entry_time);


        // - End: Set up parent orders ---
        int entry_order_id = wrapper.placeOrderSingleAsync(contract, entry_order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);


        Order exit_order = new Order();
        exit_order.account(account);
        exit_order.usePriceMgmtAlgo(true);
        exit_order.action("SELL");
        exit_order.orderType("REL");
        exit_order.percentOffset(0.5);
        exit_order.auxPrice(0.01);
        exit_order.totalQuantity(Decimal.get(size));
        exit_order.tif(Types.TimeInForce.GTC);
        exit_order.orderRef("Exit Seasonality Trade");

        // Transmitting the child also sends the parent entry that was held back with transmit
        // false.
        exit_order.transmit(true);
        exit_order.parentId(entry_order_id);

        TimeCondition exit_time = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        exit_time.isMore(true);
        exit_time.time(time_exit + ":00 US/Eastern");
        exit_time.conjunctionConnection(false);
        exit_order.conditions().add(exit_time);

        // The stop and upper-bound conditions are OR-linked with the exit time, so whichever is
        // met first starts the exit.
        if (stop_loss != 0) {
            PriceCondition sl = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl.isMore(false);
            sl.conId(contract.conid());
            sl.exchange(contract.exchange());
            sl.price(orderHelper.roundToOneCent(stop_loss));
            sl.conjunctionConnection(false);
            exit_order.conditions().add(sl);
        }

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
     * Variant whose entry must meet every condition at once: it must fall within the hour after
     * startDateTime, with the price above higherPrice and below lowerPrice, all linked by AND. The
     * exit sells at endDateTime or, when higherPriceOffsetPercent is positive, once the price
     * exceeds higherPriceTarget raised by that percentage. The conid for price conditions comes
     * from the ContractDetails, while routing and placement use its contract.
     */
    public int entry_and_exit_bm(Logger logger, EWrapperImpl m_client,ContractDetails con,int quantity, String account, boolean transmit, ZonedDateTime startDateTime, double higherPrice, double lowerPrice, ZonedDateTime endDateTime, int higherPriceOffsetPercent, double higherPriceTarget){
        OrderHelper orderHelper = new OrderHelper();

        // VV prints the zone id, so a New York ZonedDateTime at 15:45 formats as its date digits
        // followed by "15:45:00 America/New_York", the form used for the time conditions.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // Format the startDateTime
        String startTimeString = formatter.format(startDateTime);

        //transmit false so that later we could add the exit order too
        //add adaptivePriority param to order
        // Set up order attributes with Adaptive parameters
        Order order = new Order();
        order.account(account);
        order.usePriceMgmtAlgo(true);

        order.action("BUY");

        order.orderType("MKT");
        order.totalQuantity(Decimal.get(quantity));
        order.tif(Types.TimeInForce.GTC);

        order.goodTillDate();

        order.orderRef("Einstieg Seasonality Trade");
        order.transmit(false);

        // Create an Adaptive algo order
        order.algoStrategy("Adaptive");
        // Set the algoParams using TagValue
        order.algoParams(new ArrayList<>());
        TagValue tag = new TagValue("adaptivePriority", "Patient");
        order.algoParams().add(tag);


        //add timeCondition to order
        TimeCondition tCondition = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        tCondition.isMore(true);
        tCondition.time(startTimeString);
        // true links this condition to the next one with AND, so the entry needs all four
        // conditions to hold together.
        tCondition.conjunctionConnection(true);
        order.conditions().add(tCondition);

        //add second timeCondition to order
        TimeCondition tCondition2 = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        // isMore(false) means before the given time. Together with the start condition this gives
        // a one-hour window: a start at 15:00 allows the entry to trigger until 16:00.
        tCondition2.isMore(false);
        //trade only in the first hour after the start time
        tCondition2.time(formatter.format(startDateTime.plusHours(1)));
        tCondition2.conjunctionConnection(true);
        order.conditions().add(tCondition2);


        //add higherCondition
        PriceCondition pricecondition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        // When this contract..
        pricecondition.conId(con.conid());
        // traded on this exchange
        pricecondition.exchange(con.contract().exchange());
        // has a price above xxx

        pricecondition.isMore(true);

        // The price must be above higherPrice and, below, under lowerPrice, so the entry fires
        // only while higherPrice < price < lowerPrice. If higherPrice >= lowerPrice the two price
        // conditions can never hold at the same time.
        pricecondition.price(orderHelper.roundToOneCent(higherPrice));
        pricecondition.conjunctionConnection(true);
        order.conditions().add(pricecondition);
        //the new order MUST pass all conditions instead of just one requirement
        //the order is transmitted automatically when all conditions are met


        //add lowCondition
        PriceCondition pricecondition2 = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        // When this contract..
        pricecondition2.conId(con.conid());
        // traded on this exchange
        pricecondition2.exchange(con.contract().exchange());
        // has a price under xxx

        pricecondition2.isMore(false);

        pricecondition2.price(orderHelper.roundToOneCent(lowerPrice));
        pricecondition2.conjunctionConnection(true);
        order.conditions().add(pricecondition2);
        //the new order MUST pass all conditions instead of just one requirement
        //the order is transmitted automatically when all conditions are met


        // Place the order using placeOrderSingleAsync
        int parentOrderId = m_client.placeOrderSingleAsync(con.contract(), order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + parentOrderId);


        //add exit order

        //transmit decides whether entry and exit order get posted
        Order order_sell = new Order();
        order_sell.account(account);
        order_sell.usePriceMgmtAlgo(true);

        order_sell.action("SELL");

        order_sell.orderType("REL");
        order_sell.percentOffset(0.7);
        order_sell.auxPrice(0.01);
        order_sell.totalQuantity(Decimal.get(quantity));
        order_sell.tif(Types.TimeInForce.GTC);
        order_sell.orderRef("Ausstieg Seasonality Trade");
        order_sell.transmit(transmit);
        order_sell.parentId(parentOrderId);


        //add timeCondition to order
        TimeCondition tCondition_sell = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        tCondition_sell.isMore(true);
        tCondition_sell.time(formatter.format(endDateTime));
        // This is an OR link, so the exit fires at endDateTime or at the optional target price,
        // whichever comes first.
        tCondition_sell.conjunctionConnection(false);
        order_sell.conditions().add(tCondition_sell);

        //add high condition
        if (higherPriceOffsetPercent > 0){
            PriceCondition pricecondition_sell = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            // When this contract..
            pricecondition_sell.conId(con.conid());
            // traded on this exchange
            pricecondition_sell.exchange(con.contract().exchange());
            // has a price above xxx

            pricecondition_sell.isMore(true);


            // 100.0 keeps the division in floating point. With higherPriceTarget 100.00 and
            // higherPriceOffsetPercent 5 the trigger is 100 * 1.05 = 105.00, whereas 5 / 100 in
            // int arithmetic would give 0 and a trigger at 100.00.
            pricecondition_sell.price(orderHelper.roundToOneCent(higherPriceTarget*(1+(higherPriceOffsetPercent / 100.0))));
            pricecondition_sell.conjunctionConnection(false);
            order_sell.conditions().add(pricecondition_sell);
        }


        int orderID_sell = m_client.placeOrderSingleAsync(con.contract(), order_sell, 0);
        logger.info("exit order placed and in status PreSubmitted, id: " + orderID_sell);

        return parentOrderId;
    }

    ////////add-on methods for IB adaptive orders/////////////////////////

    /** Fills Adaptive algo parameters */
    public void FillAdaptiveParams(Order baseOrder, String strPriority) {


        // Add the adaptive algo
        baseOrder.algoStrategy("Adaptive");

        // Set the algoParams using TagValue
        baseOrder.algoParams(new ArrayList<>());
        // A new list replaces any algoParams the order already had, so afterwards the priority tag
        // is the only algo parameter.
        TagValue tag = new TagValue("adaptivePriority", strPriority);
        baseOrder.algoParams().add(tag);

    }


    ////////////////////ETF get prices///////////////////////////////
    public double get_contract_price_mid(Logger logger, Contract contract, EWrapperImpl m_client, LanguageLoader languageFile){
        double price = 0;

        // A fresh TradeBotModules is built on each call and given the language file before it is
        // used.
        TradeBotModules arbitraryTradeBotModules = new TradeBotModules();
        arbitraryTradeBotModules.setLanguagFile(languageFile);
        // Only the first match is used, so a contract that resolves to several listings is priced
        // by whichever listing TWS returns first. An empty result makes getFirst throw
        // NoSuchElementException.
        ArrayList<ContractDetails> fetchedContractDetails = m_client.fetchContractDetailsSynchronously(contract);
        ContractDetails underlyingDetails = fetchedContractDetails.getFirst();

        if (underlyingDetails == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + underlyingDetails.longName());
            try {
                price = arbitraryTradeBotModules.getAndPrintUnderlyingPrice(logger,m_client,underlyingDetails.contract(), underlyingDetails);
            }catch (RuntimeException e){
                //no price available, return 0 instead of throwing an error
            }
        }
        return price;
    }


    /**
     * Unlike the mid variant, any RuntimeException from the bid lookup is rethrown with a generic
     * message, so a missing bid never reads as 0.
     */
    public double get_contract_price_bid(Logger logger, Contract contract, EWrapperImpl m_client, LanguageLoader languageFile){
        double price;

        TradeBotModules arbitraryTradeBotModules = new TradeBotModules();
        arbitraryTradeBotModules.setLanguagFile(languageFile);
        ArrayList<ContractDetails> fetchedContractDetails = m_client.fetchContractDetailsSynchronously(contract);
        ContractDetails underlyingDetails = fetchedContractDetails.getFirst();

        if (underlyingDetails == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + underlyingDetails.longName());
            try {
                price = arbitraryTradeBotModules.getAndPrintUnderlyingPriceBid(logger,m_client,underlyingDetails.contract(), underlyingDetails);
            }catch (RuntimeException e){
                throw new RuntimeException("could not get the price");
            }
        }
        return price;
    }



    /**
     * Ask-side twin of get_contract_price_bid, with the same contract lookup and the same error
     * behaviour.
     */
    public double get_contract_price_ask(Logger logger, Contract contract, EWrapperImpl m_client, LanguageLoader languageFile){
        double price;

        TradeBotModules arbitraryTradeBotModules = new TradeBotModules();
        arbitraryTradeBotModules.setLanguagFile(languageFile);
        ArrayList<ContractDetails> fetchedContractDetails = m_client.fetchContractDetailsSynchronously(contract);
        ContractDetails underlyingDetails = fetchedContractDetails.getFirst();

        if (underlyingDetails == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            logger.info("Validated: " + underlyingDetails.longName());
            try {
                price = arbitraryTradeBotModules.getAndPrintUnderlyingPriceAsk(logger,m_client,underlyingDetails.contract(), underlyingDetails);
            }catch (RuntimeException e){
                throw new RuntimeException("could not get the price");
            }
        }
        return price;
    }
}
