/*
 * Builds and submits option orders through the com.ib.client API: entries and exits for single-leg
 * and multi-leg trades, plus price rounding and lookup helpers. Most methods build Contract or BAG
 * combo contracts and Order objects with PriceCondition and TimeCondition triggers, then pass them
 * to the EWrapperImpl placeOrder methods. Related orders are linked in two ways. Parent/child
 * chains use parentId: earlier orders go out with transmit(false) and the last with
 * transmit(true), so the chain is released together. One-cancels-all groups are keyed by a string
 * from randomNumber. Limit prices and trigger levels pass through the rounding helpers, and
 * several methods read switches and percentages from a PropertiesConfiguration.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderCondition;
import com.ib.client.OrderConditionType;
import com.ib.client.OrderType;
import com.ib.client.PriceCondition;
import com.ib.client.TimeCondition;
import com.ib.client.Types;
import com.ib.client.Types.HedgeType;
import com.ib.client.Types.SecType;
import com.ib.client.Types.TimeInForce;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Holds no fields, so every call builds its orders from scratch and an instance can be created on
 * the spot, as ExitBPSTradeGeneric and buy_About_120DTE_SPXW_BSH_LP_with_Rel_Order do with new
 * OrderHelper(); several methods do change the exchange of the caller's option contracts to SMART.
 */
public class OrderHelper {

    /**
     * Snaps to the nearest multiple of 0.05 by scaling to twentieths, rounding and scaling back:
     * 1.23 becomes 24.6, then 25, then 1.25. Math.round rounds halves up toward positive infinity,
     * so the negative credit prices used by the combo entries round a tie toward zero. The result
     * is a raw double that can carry binary noise, which the AndTwoDigits variants strip.
     */
    public double roundToFiveCent(double value) {
        return Math.round(value * 20.0) / 20.0;
    }

    /**
     * Same scaling idea with hundredths: 1.234 becomes 123.4, then 123, then 1.23; no text round
     * trip follows, so the double is returned as computed.
     */
    public double roundToOneCent(double value) {
        return Math.round(value * 100.0) / 100.0;
    }


    /**
     * Rounds to 0.05 and then sends the value through a "#0.00" text form and back, so the double
     * that reaches an order matches its two-decimal printed form; 2.07 becomes 41.4, 41, 2.05 and
     * then "2.05". US symbols force a dot as decimal separator, which Double.parseDouble needs
     * whatever the default locale is.
     */
    public double roundToFiveCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 20.0) / 20.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * One-cent counterpart of the previous method: 1.236 becomes 123.6, 124, 1.24, then "1.24" and
     * back to 1.24.
     */
    public double roundToOneCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 100.0) / 100.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Picks the tick grid for a contract's limit and stop prices; NakedShortMKT, NakedLongMKT,
     * NakedShortREL and NakedLongREL use it for every price they set. Underlying symbols SPX and
     * RUT get ten cents outright; otherwise minTick decides, and any tick other than 0.01 and 0.05
     * also ends at ten cents.
     */
    public double roundAccordingToMinTickSize(ContractDetails contractDetails, double value) {
        // Checked first, so for these two underlyings the reported minTick is never consulted.
        if (contractDetails.underSymbol().equals("SPX") || contractDetails.underSymbol().equals("RUT")) {
            return roundToTenCentAndTwoDigits(value);
        }
        // Compares the printed form of the double: String.valueOf(0.01) is "0.01" and matches,
        // while a tick such as 0.005 prints as "0.005", misses both tests and falls through to
        // ten-cent rounding.
        if (String.valueOf(contractDetails.minTick()).equals("0.01")) {
            return roundToOneCentAndTwoDigits(value);
        }
        if (String.valueOf(contractDetails.minTick()).equals("0.05")) {
            return roundToFiveCentAndTwoDigits(value);
        }
        return roundToTenCentAndTwoDigits(value);
    }

    /**
     * Quarter grid: 1.30 becomes 5.2, then 5, then 1.25, formatted "1.25".
     */
    public double roundToTwentyFiveCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 4.0) / 4.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Ten-cent grid: 1.26 becomes 12.6, 13, 1.3, printed "1.30" and parsed back to 1.3; used as
     * the fallback of roundAccordingToMinTickSize and for prices above 2.9 in
     * entry_order_0dte_short_put.
     */
    public double roundToTenCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 10.0) / 10.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Rounds to a whole number kept as a double: 4455.396 gives 4455.0, 4455.5 gives 4456.0, and
     * -2.5 gives -2.0 because Math.round rounds halves upward.
     */
    public double roundToIntegerValue(double value) {
        return (double) Math.round(value * 1.0) / 1.0;
    }

    /**
     * Places a two-order exit: a conditional REL BUY on the contract of optionDetails_long acts as
     * parent, and a REL SELL on the contract of optionDetails_short is attached to it as a pair
     * hedge. The parent carries a stop condition, optionally a take-profit condition on the same
     * option and optionally a protection condition on the underlying given by checked_contract.
     * The child's transmit(true) releases both.
     */
    public void Exit0DTESPXWTrade (OptionQuote optionDetails_long, OptionQuote optionDetails_short, int quantity, Logger logger, EWrapperImpl wrapper,
                                   String account_id, Contract checked_contract, String nickname_human, double limit_start, double tp_middle,
                                   boolean use_tp_condition, boolean use_itm_protection, int itm_protection_strike_distance) {

        // Twelve-digit random string used as the OCA group of the parent order, so each call gets
        // its own group.
        String parentID = randomNumber(12);

        // Both trigger prices are snapped to five cents before use; for example a limit_start of
        // 3.42 becomes 68.4, then 68, then 3.40.
        double sl_full_price = roundToFiveCentAndTwoDigits(limit_start);
        double tp_full_price = roundToFiveCentAndTwoDigits(tp_middle);

        logger.info("SL price short leg: " + sl_full_price);
        logger.info("TP price short leg: " + tp_full_price);

        // fetch the contract details of the underlying
        var contractDetailsAll = wrapper.fetchContractDetailsSynchronously(checked_contract);
        // Only the first match is used; an empty result makes getFirst throw
        // NoSuchElementException before any order is built.
        ContractDetails contractDetails = contractDetailsAll.getFirst();

        // short leg
        Order order_short_full = new Order();
        order_short_full.account(account_id);
        order_short_full.usePriceMgmtAlgo(true);
        order_short_full.action(Types.Action.BUY);
        order_short_full.orderType(OrderType.REL);
        // With false, a met condition activates the order instead of cancelling it, which is what
        // turns the price conditions below into exit triggers.
        order_short_full.conditionsCancelOrder(false);

        // Stop condition: fires when the price of optionDetails_long's contract rises above
        // sl_full_price; conjunctionConnection(false) links it to the next condition with OR, so
        // any one trigger suffices.
        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_long.getDetails().conid());
        sl_condition.exchange("CBOE");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(2);
        sl_condition.conjunctionConnection(false);
        order_short_full.conditions().add(sl_condition);

        // The take-profit trigger is optional and fires when the same option's price drops below
        // tp_full_price.
        if (use_tp_condition) {
            PriceCondition tp_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_long.getDetails().conid());
            tp_condition.exchange("CBOE");
            tp_condition.isMore(false);
            tp_condition.price(tp_full_price);
            order_short_full.conditions().add(tp_condition);
        }

        // add protective condition on the underlying
        if (use_itm_protection) {
            // Protection trigger on the underlying; conid and exchange come from the contract
            // details fetched above, not from checked_contract directly.
            PriceCondition protectiveCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            protectiveCondition.conId(contractDetails.contract().conid());
            protectiveCondition.exchange(contractDetails.contract().exchange());

            // decide if trade is call or put
            if (optionDetails_long.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // For a call the trigger fires above strike minus the distance, for a put below
                // strike plus it; with strike 5000 and distance 10 a call fires above 4990 and a
                // put below 5010, so the exit can start before the strike is reached.
                protectiveCondition.isMore(true);
                // strike distance is based on the strike of the leg instead of index level
                protectiveCondition.price(optionDetails_long.details.contract().strike() - itm_protection_strike_distance);
                order_short_full.conditions().add(protectiveCondition);
            } else {
                protectiveCondition.isMore(false);
                // strike distance is based on the strike of the leg instead of index level
                protectiveCondition.price(optionDetails_long.details.contract().strike() + itm_protection_strike_distance);
                order_short_full.conditions().add(protectiveCondition);
            }
        }

        // The parent holds the full quantity; the child below sets none and is tied to the parent
        // through the pair hedge.
        order_short_full.totalQuantity(Decimal.get(quantity));
        // For a REL order auxPrice is the offset from the quote, here 0.30.
        order_short_full.auxPrice(0.3);
        order_short_full.tif(TimeInForce.GTC);
        order_short_full.orderRef("Exit " + nickname_human);
        // Held back: the parent is not sent until the child below is placed with transmit(true).
        order_short_full.transmit(false);
        // Puts the parent into the OCA group made above with ocaType 3; no other order in this
        // method joins that group.
        order_short_full.ocaType(3);
        order_short_full.ocaGroup(parentID);

        // The returned id becomes the child's parentId, which is why the parent must be placed
        // first.
        int shortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_short_full, 0);
        logger.info("sl order placed, id: " + shortLegOrderId);

        // Three-second pause between the asynchronous placement of the parent and the child that
        // refers to its id; an interrupt is rethrown unchecked and aborts before the child is
        // placed.
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // short leg1
        Order order_short_full_2 = new Order();
        order_short_full_2.account(account_id);
        order_short_full_2.usePriceMgmtAlgo(true);
        // Unlike the parent, the child may run outside regular trading hours.
        order_short_full_2.outsideRth(true);
        order_short_full_2.action(Types.Action.SELL);
        order_short_full_2.orderType(OrderType.REL);
        order_short_full_2.auxPrice(0.15);
        order_short_full_2.tif(TimeInForce.GTC);
        order_short_full_2.orderRef("Exit LL " + nickname_human);
        order_short_full_2.transmit(true);
        // Pair hedge at ratio "1": the child follows the parent's execution instead of having its
        // own quantity or trigger.
        order_short_full_2.hedgeType(HedgeType.Pair);
        order_short_full_2.hedgeParam("1");
        order_short_full_2.parentId(shortLegOrderId);

        // Placed on the contract of optionDetails_short, not the one the conditions watch.
        int shortLegOrderId1 = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_short_full_2, 0);
        logger.info("sell long leg order placed, id: " + shortLegOrderId1);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a two-leg BAG combo that sells both options and places a single DAY limit BUY for it,
     * priced from the combined midpoint. The sum of both mids is rounded to five cents and
     * negated, so the limit is a negative, credit-style price. Example: mids 1.10 and 0.95 sum to
     * 2.05, giving -2.05; an offset of 0.05 gives -2.00. Returns the entry order id.
     */
    public int EntryStranglewithLimitOrder (OptionQuote optionDetails_long, OptionQuote optionDetails_short, int quantity, Logger logger, EWrapperImpl wrapper,
                                                   String account_id, double limit_increase_ticks, int clientId, boolean auto_transmit) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // "##.00" prints values below 1 without a leading zero, such as -.95; it is used only for
        // the log lines.
        DecimalFormat df = new DecimalFormat("##.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The combo takes its symbol from the first option's contract; both legs need that symbol.
        contract.symbol(optionDetails_long.details.contract().symbol());
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        // Leg order in the list is leg1 then leg2; both are SELL with ratio 1, so buying the combo
        // sells one of each option per unit.
        List<ComboLeg> legs = new ArrayList<>();

        // put leg
        leg1.conid(optionDetails_long.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // call leg
        leg2.conid(optionDetails_short.getDetails().conid());
        leg2.ratio(1);
        leg2.action("SELL");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (optionDetails_long.bidPrice + optionDetails_long.askPrice) / 2 +
                (optionDetails_short.bidPrice + optionDetails_short.askPrice) / 2;
        // Rounding happens before negation, so ties follow positive-number rounding, e.g. 2.025
        // becomes 40.5, then 41, then -2.05.
        double midprice_combo_raw2 = -this.roundToFiveCent(midprice_combo_raw);
        logger.info("midprice: " + df.format(midprice_combo_raw2));
        // The offset is added after negation, so a positive value makes the negative limit smaller
        // in size, asking less credit: -2.05 + 0.05 = -2.00.
        double midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
        logger.info("midprice after offset added : " + df.format(midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        // Rounded again because the offset can move the price off the five-cent grid, e.g. -2.05 +
        // 0.02 = -2.03 becomes -40.6, then -41, then -2.05.
        order.lmtPrice(roundToFiveCent(midprice_combo));
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry Income Strangle");
        // When auto_transmit is false the order is created but held, awaiting manual transmission.
        if (auto_transmit) {
            order.transmit(true);
        } else {
            order.transmit(false);
        }

        // Uses the caller's clientId, unlike the exit methods, which pass 0.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        // One-second pause after placement before the id is returned.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Places a separate exit for each short leg of a strangle, both REL BUYs in one OCA group. The
     * put exit always carries a time condition; the call exit carries only the take-profit and
     * stop conditions enabled in props. Each exit gets a pair-hedged child BUY on the other leg's
     * contract, so a triggered exit also buys the other side. Requires the props keys outside_rth,
     * attach_tp_order, attach_sl_order, sl_target and tp_target.
     */
    public void ExitStrangleperLegWithREL (OptionQuote optionDetails_put, OptionQuote optionDetails_call, double put_fill_price, double call_fill_price, int quantity,
                                Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props) {

        // Shared OCA group for the put exit and the call exit below.
        String parentID = randomNumber(12);
        Helpers helper = new Helpers();
        // The expiry is parsed from the put leg's lastTradeDateOrContractMonth; the call leg is
        // assumed to share it.
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_put.getDetails().contract().lastTradeDateOrContractMonth());
        // Helpers turns the expiry and an offset of -5 into the string format a TimeCondition
        // needs.
        String date_time_early_exit = helper.getDateforConditionUSCentral(date, -5);
        logger.fine("early exit date: " + date_time_early_exit);

        int shortLegOrderId1;

        // short put
        {
            Order order_short_put_leg = new Order();
            order_short_put_leg.account(account_id);
            order_short_put_leg.usePriceMgmtAlgo(true);
            // The single outside_rth flag sets both outsideRth and conditionsIgnoreRth, so the
            // order and its conditions follow the same hours setting.
            if (props.getBoolean("outside_rth")) { order_short_put_leg.outsideRth(true); }
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            order_short_put_leg.conditionsCancelOrder(false);
            if (props.getBoolean("outside_rth")) { order_short_put_leg.conditionsIgnoreRth(true); }

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_put.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            // Stop trigger as a percentage above the fill: a put filled at 2.00 with sl_target 100
            // triggers at 2.00 * 2 = 4.00.
            sl_condition.price(this.roundToFiveCentAndTwoDigits(put_fill_price * (1 + props.getDouble("sl_target")/100)));
            sl_condition.conjunctionConnection(false);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_put.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            // Take-profit trigger below the fill: 2.00 with tp_target 50 gives 1.00; a tp_target
            // above 100 gives a negative price.
            tp_condition.price(this.roundToFiveCentAndTwoDigits(put_fill_price * (1 - props.getDouble("tp_target")/100)));
            tp_condition.conjunctionConnection(false);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(date_time_early_exit);
            // OR link, so the time condition fires the exit on its own.
            timeExit.conjunctionConnection(false);

            // Conditions are added as take-profit, stop, then time; the time condition is added
            // regardless of the flags, so the put exit always has at least one condition and is
            // always placed.
            if (props.getBoolean("attach_tp_order")) { order_short_put_leg.conditions().add(tp_condition); }
            if (props.getBoolean("attach_sl_order")) { order_short_put_leg.conditions().add(sl_condition); }
            order_short_put_leg.conditions().add(timeExit);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            order_short_put_leg.auxPrice(0.4);
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit Short Put Income Strangle");
            order_short_put_leg.transmit(true);
            // ocaType 2 together with the shared group links this exit to the call exit below.
            order_short_put_leg.ocaType(2);
            order_short_put_leg.ocaGroup(parentID);

            // Kept outside the block because the call hedge at the end uses it as parent id.
            shortLegOrderId1 = wrapper.placeOrderSingleSync(optionDetails_put.getDetails().contract(), order_short_put_leg, 0);
            logger.fine("Short Put Exit Order placed, id: " + shortLegOrderId1);
        }

        // short call
        {
            Order order_short_call_leg = new Order();
            order_short_call_leg.account(account_id);
            order_short_call_leg.usePriceMgmtAlgo(true);
            if (props.getBoolean("outside_rth")) { order_short_call_leg.outsideRth(true); }
            order_short_call_leg.action(Types.Action.BUY);
            order_short_call_leg.orderType(OrderType.REL);
            order_short_call_leg.conditionsCancelOrder(false);
            if (props.getBoolean("outside_rth")) { order_short_call_leg.conditionsIgnoreRth(true); }

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_call.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            sl_condition.price(this.roundToFiveCentAndTwoDigits(call_fill_price * (1 + props.getDouble("sl_target")/100)));
            sl_condition.conjunctionConnection(false);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_call.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            tp_condition.price(this.roundToFiveCentAndTwoDigits(call_fill_price * (1 - props.getDouble("tp_target")/100)));
            tp_condition.conjunctionConnection(false);

            // The call exit has no time condition, so with both flags off its condition list stays
            // empty.
            if (props.getBoolean("attach_tp_order")) { order_short_call_leg.conditions().add(tp_condition); }
            if (props.getBoolean("attach_sl_order")) { order_short_call_leg.conditions().add(sl_condition); }

            order_short_call_leg.totalQuantity(Decimal.get(quantity));
            order_short_call_leg.auxPrice(0.4);
            order_short_call_leg.tif(TimeInForce.GTC);
            order_short_call_leg.orderRef("Exit Short Call Income Strangle");
            order_short_call_leg.transmit(true);
            order_short_call_leg.ocaType(2);
            order_short_call_leg.ocaGroup(parentID);

            // Stays 0 when the call exit is skipped, and 0 is what the check below treats as not
            // placed.
            int shortLegOrderId2 = 0;
            // Placing an order with no conditions would make the REL BUY active at once, so the
            // call exit is skipped when no flag is set.
            if (!order_short_call_leg.conditions().isEmpty()) {
                shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails_call.getDetails().contract(), order_short_call_leg, 0);
                logger.fine("Schort Call Exit Order placed, id: " + shortLegOrderId2);
            }

            // only attach the put hedge if the short call exit order was placed
            if (shortLegOrderId2 != 0) {
                // Pair-hedged child of the call exit on the put contract; it buys the put side
                // when the call exit executes.
                Order order_short_put_leg_hedge = new Order();
                order_short_put_leg_hedge.account(account_id);
                order_short_put_leg_hedge.usePriceMgmtAlgo(true);
                if (props.getBoolean("outside_rth")) { order_short_put_leg_hedge.outsideRth(true); }
                order_short_put_leg_hedge.action(Types.Action.BUY);
                order_short_put_leg_hedge.orderType(OrderType.REL);
                // A smaller REL offset, 0.20, than the 0.40 of the main exits.
                order_short_put_leg_hedge.auxPrice(0.2);
                order_short_put_leg_hedge.tif(TimeInForce.GTC);
                order_short_put_leg_hedge.orderRef("Buy Short Put Income Strangle");
                order_short_put_leg_hedge.transmit(true);
                order_short_put_leg_hedge.hedgeType(HedgeType.Pair);
                order_short_put_leg_hedge.hedgeParam("1");
                order_short_put_leg_hedge.parentId(shortLegOrderId2);

                int putHedgeOrderId = wrapper.placeOrderSingleSync(optionDetails_put.getDetails().contract(), order_short_put_leg_hedge, 0);
                logger.fine("sell short put order placed, id: " + putHedgeOrderId);
            }
        }

        // short call hedge, attached to the short put exit
        Order order_short_call_leg_hedge = new Order();
        // Built after both blocks so it can use shortLegOrderId1, which is always set because the
        // put exit is always placed.
        order_short_call_leg_hedge.account(account_id);
        order_short_call_leg_hedge.usePriceMgmtAlgo(true);
        if (props.getBoolean("outside_rth")) { order_short_call_leg_hedge.outsideRth(true); }
        order_short_call_leg_hedge.action(Types.Action.BUY);
        order_short_call_leg_hedge.orderType(OrderType.REL);
        order_short_call_leg_hedge.auxPrice(0.2);
        order_short_call_leg_hedge.tif(TimeInForce.GTC);
        order_short_call_leg_hedge.orderRef("Buy Short Call Income Strangle");
        order_short_call_leg_hedge.transmit(true);
        order_short_call_leg_hedge.hedgeType(HedgeType.Pair);
        order_short_call_leg_hedge.hedgeParam("1");
        // Child of the put exit; it buys the call contract when the put exit executes, mirroring
        // the put hedge above.
        order_short_call_leg_hedge.parentId(shortLegOrderId1);

        int callHedgeOrderId = wrapper.placeOrderSingleSync(optionDetails_call.getDetails().contract(), order_short_call_leg_hedge, 0);
        logger.fine("sell short call order placed, id: " + callHedgeOrderId);
    }

    /**
     * Opens a two-leg BAG combo that sells optionDetails_long's contract and buys
     * optionDetails_short's, as a limit BUY at the negated mid difference. Example: mids 3.00 and
     * 1.00 give 2.00, then -2.00; an offset of 0.05 gives -1.95; rounding keeps -1.95.
     * tick_rounding "1cent" picks one-cent rounding and any other non-null string five cents.
     * Returns the entry order id.
     */
    public int EntryCSwithLimitOrderGeneric (OptionQuote optionDetails_long, OptionQuote optionDetails_short, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                          String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The symbol comes from the caller, not from a leg contract, and must match the legs.
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        // Both legs have ratio 1, so quantity counts whole spreads.
        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_long.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // long leg
        leg2.conid(optionDetails_short.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (optionDetails_long.bidPrice + optionDetails_long.askPrice) / 2 -
                (optionDetails_short.bidPrice + optionDetails_short.askPrice) / 2;
        double midprice_combo_raw2 = -midprice_combo_raw;    // add a minus for credit trades

        logger.info("midprice: " + df.format(midprice_combo_raw2));

        double midprice_combo;
        // An offset of exactly 0 skips the adjustment and its log line; any other value, negative
        // included, is added to the negative price.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        double rounded_midprice_combo;
        // Compared with equals on the argument, so tick_rounding must not be null; any value other
        // than "1cent" rounds to five cents.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY at a negative limit is how this file places credit combos; with the legs above a
        // negative price means the sold leg brings in more than the bought one costs.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // auto_transmit goes straight in: false leaves the order held for manual transmission.
        order.transmit(auto_transmit);

        // The caller's clientId is passed, so the entry is placed under that client.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        // One-second pause after placement before the id is returned; an interrupt is rethrown
        // unchecked.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Sells a single option at a limit just under its midpoint, as a DAY order. Example: mid 1.23
     * and offset 0.02 give 1.21, which five-cent rounding turns into 1.20; with "1cent" it stays
     * 1.21. Returns the entry order id.
     */
    public int EntryShortwithLimitOrderGeneric (OptionQuote optionDetails_short, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                    String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the contract
        Contract contract = new Contract();
        contract.symbol(symbol);
        // An OPT contract identified by conid, with symbol, currency and SMART routing set
        // alongside it.
        contract.secType(SecType.OPT);
        contract.currency("USD");
        contract.exchange("SMART");
        contract.conid(optionDetails_short.getDetails().conid());

        // get midprice
        double midprice_combo_raw = (optionDetails_short.bidPrice + optionDetails_short.askPrice) / 2;

        logger.info("midprice: " + df.format(midprice_combo_raw));

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            // A positive offset lowers the selling limit, the opposite direction from the BUY-side
            // combo entries that add it.
            midprice_combo = midprice_combo_raw - limit_increase_ticks; // must subtract because we are a seller
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // SELL with a positive price, unlike the combo entries, which BUY at a negative price.
        order.action(Types.Action.SELL);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Places one REL BUY exit for a single short option that triggers on either of two price
     * levels of that option: above 3.35 times the fill price or below 0.62 times it. Example: a
     * fill of 1.00 triggers above 3.35 or below 0.62. Only nickname_human is read from props; no
     * time or underlying conditions are used.
     */
    public void ExitShortOptionWithREL (OptionQuote optionDetails_put, double put_fill_price, int quantity,
                                                Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props) {

        // short put
        {
            Order order_short_put_leg = new Order();
            order_short_put_leg.account(account_id);
            order_short_put_leg.usePriceMgmtAlgo(true);
            // outsideRth(false), and conditionsIgnoreRth is not set.
            order_short_put_leg.outsideRth(false);
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            order_short_put_leg.conditionsCancelOrder(false);

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_put.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            // The stop multiple is fixed in code rather than read from props; 1.20 gives 4.02.
            sl_condition.price(this.roundToOneCentAndTwoDigits(put_fill_price * 3.35));
            sl_condition.conjunctionConnection(false);
            order_short_put_leg.conditions().add(sl_condition);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_put.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            // Take-profit multiple: 1.20 * 0.62 = 0.744, which rounds to 0.74.
            tp_condition.price(this.roundToOneCentAndTwoDigits(put_fill_price * 0.62));
            tp_condition.conjunctionConnection(false);
            order_short_put_leg.conditions().add(tp_condition);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            order_short_put_leg.auxPrice(0.5);
            order_short_put_leg.tif(TimeInForce.GTC);
            // Reads the key nickname_human from props, where the other exits take the nickname as
            // a parameter.
            order_short_put_leg.orderRef("Exit " + props.getString("nickname_human"));
            // Transmitted immediately; there is no parent and no OCA group, so the order stands
            // alone.
            order_short_put_leg.transmit(true);

            int shortLegOrderId1 = wrapper.placeOrderSingleSync(optionDetails_put.getDetails().contract(), order_short_put_leg, 0);
            logger.fine("Short Put Exit Order placed, id: " + shortLegOrderId1);
        }

    }

    /**
     * Opens a three-leg BAG combo: sell the short put, buy a hedge put and a hedge call, each
     * ratio 1, as a limit BUY at the negated net mid. Example: mids 3.00, 1.00 and 0.50 give 1.50,
     * then -1.50; with an offset of 0.05, -1.45. Returns the entry order id.
     */
    public int EntryHockerwithLimitOrderGeneric (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_long_call, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                              String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        // The third leg buys a call, so the combo mixes puts and a call under one symbol.
        ComboLeg leg3 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // hedge call leg
        leg3.conid(optionDetails_long_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("BUY");
        leg3.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (optionDetails_short_put.bidPrice + optionDetails_short_put.askPrice) / 2 -
                (optionDetails_long_put.bidPrice + optionDetails_long_put.askPrice) / 2 -
                (optionDetails_long_call.bidPrice + optionDetails_long_call.askPrice) / 2;
        double midprice_combo_raw2 = -midprice_combo_raw;    // add a minus for credit trades

        logger.info("Midprice: " + df.format(midprice_combo_raw2));

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("Midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        double rounded_midprice_combo;
        // Same rounding choice as the other entries: "1cent" or five cents for any other value.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // A held order when auto_transmit is false; the caller can still transmit it later by its
        // id.
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Opens a four-leg BAG combo of a short and a long put plus a short and a long call, all ratio
     * 1, as a limit BUY. Here the net price is summed directly with signs, so no negation step
     * follows. Example: mids 3.00, 1.00, 2.50 and 0.80 give -3.00 + 1.00 - 2.50 + 0.80 = -3.70, a
     * credit. Returns the entry order id straight after placement, with no pause.
     */
    public int EntryDCwithLimitOrderGeneric (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                 String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (-optionDetails_short_put.getMidprice()) +
                optionDetails_long_put.getMidprice() +
                (-optionDetails_short_call.getMidprice()) +
                optionDetails_long_call.getMidprice();

        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        // Premium ratio for the log only: (3.00 + 2.50) / (1.00 + 0.80) is about 3.06. With both
        // long mids at 0 the double division yields Infinity or NaN without throwing, and nothing
        // below reads it.
        double short_premium = optionDetails_short_put.getMidprice() + optionDetails_short_call.getMidprice();
        double long_premium = optionDetails_long_put.getMidprice() + optionDetails_long_call.getMidprice();
        double short_premium_over_long_premium = short_premium / long_premium;
        logger.info("short / long premium_ratio: " + df.format(short_premium_over_long_premium));
        logger.info("Smaller is better");

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            // Offset added to the signed net price: -3.70 + 0.10 = -3.60 asks for less credit.
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        // Placed under the caller's clientId, and the id is returned at once.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Same four-leg combo and signed net price as EntryDCwithLimitOrderGeneric, with one extra
     * guard: the entry is refused when the net mid exceeds 23.00. Example: mids 1.00, 6.00, 1.20
     * and 6.50 give -1.00 + 6.00 - 1.20 + 6.50 = 10.30, a debit under the cap, so the order is
     * placed. Returns the entry order id.
     */
    public int EntryInverseIronBflyLimitOrderGeneric (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put,
                                                          OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                          String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (-optionDetails_short_put.getMidprice()) +
                optionDetails_long_put.getMidprice() +
                (-optionDetails_short_call.getMidprice()) +
                optionDetails_long_call.getMidprice();

        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));
        // Checked on the raw net mid before offset and rounding, and it throws before any order
        // exists, so nothing is left half placed; a net of 23.00 exactly still passes.
        if (midprice_combo_raw > 23.00) {
            throw new RuntimeException("Abbruch, die Combo ist teurer als 23$");
        }

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Opens a three-leg call butterfly combo: buy one hedge call, buy one long call and sell two
     * short calls, placed as a limit BUY at the net mid. Example: mids 5.00, 1.00 and 2.50 give
     * 5.00 + 1.00 - 2 * 2.50 = 1.00, a debit; a 0.05 offset gives 1.05. Returns the entry order
     * id.
     */
    public int EntryLongCallBflyLimitOrderGeneric (OptionQuote optionDetails_short_call, OptionQuote optionDetails_hedge_call, OptionQuote optionDetails_long_call,
                                                  String symbol, int quantity, Logger logger, EWrapperImpl wrapper, String account_id, double limit_increase_ticks,
                                                       int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // hedge call leg
        leg1.conid(optionDetails_hedge_call.getDetails().conid());
        leg1.ratio(1);
        leg1.action("BUY");
        leg1.exchange("SMART");

        // long call leg
        leg2.conid(optionDetails_long_call.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        // Ratio 2 on the sold leg makes one combo unit sell two calls against two bought ones; the
        // price formula doubles that leg's mid to match.
        leg3.ratio(2);
        leg3.action("SELL");
        leg3.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = optionDetails_hedge_call.getMidprice() +
                optionDetails_long_call.getMidprice() - (2 * optionDetails_short_call.getMidprice());

        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Places a three-order bracket on a two-leg combo. The first is a limit BUY entry at the debit
     * mid. The second is a market SELL exit that fires on a time condition or when the index from
     * get_SPX_index falls 40 below the short strike. The third is a limit SELL take-profit 20%
     * above the entry price. Both exits are children of the entry, and the take-profit's transmit
     * flag releases the set. Returns the entry order id.
     */
    public int DC34Orders (OptionQuote optionDetails_short, OptionQuote optionDetails_long, String account_id, int quantity, Logger logger, EWrapperImpl wrapper, double limit_increase_ticks, String nickname_human, boolean auto_transmit) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The symbol is taken from the short leg's contract.
        contract.symbol(optionDetails_short.getDetails().contract().symbol());
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();
        leg1.conid(optionDetails_short.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(optionDetails_long.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = (optionDetails_short.bidPrice + optionDetails_short.askPrice) / 2;
        // Debit mid: mid of the bought leg minus mid of the sold leg, e.g. 5.00 - 3.00 = 2.00; the
        // price stays positive because the combo is bought for a debit.
        double midprice_combo_raw2 = (optionDetails_long.bidPrice + optionDetails_long.askPrice) / 2 - midprice_combo_raw;
        logger.info("midprice: " + df.format(midprice_combo_raw2));
        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        // Always five-cent rounding here; there is no tick_rounding switch.
        double rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // Held back regardless of auto_transmit; the take-profit at the end decides whether the
        // bracket is sent.
        order.transmit(false);
        // Asynchronous placement with clientId 0, unlike the generic entries, which use the
        // caller's clientId.
        int entrytOrderId = wrapper.placeOrderSingleAsync(contract, order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entrytOrderId);

        // Pause so the entry exists before the exit that names it as parent is placed.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // time exit
        {
            Helpers helper = new Helpers();
            // The time condition comes from the sold leg's expiry with an offset of 0, turned into
            // a condition string by getDateforConditionUSCentralLate.
            LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short.getDetails().contract().lastTradeDateOrContractMonth());
            String date_time_early_exit = helper.getDateforConditionUSCentralLate(date, 0);
            logger.info("early exit date: " + date_time_early_exit);

            Order exit_order = new Order();
            exit_order.account(account_id);
            exit_order.usePriceMgmtAlgo(true);
            exit_order.action(Types.Action.SELL);
            // Market SELL of the whole combo closes both legs at once when a condition fires.
            exit_order.orderType(OrderType.MKT);
            exit_order.totalQuantity(Decimal.get(quantity));
            exit_order.tif(TimeInForce.GTC);
            exit_order.orderRef("Exit " + nickname_human);
            // Also held; it travels with the entry when the take-profit is transmitted.
            exit_order.transmit(false);
            exit_order.parentId(entrytOrderId);
            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(date_time_early_exit);
            // OR link to the index condition added next, so either the time or the index level
            // triggers the exit.
            timeExit.conjunctionConnection(false);
            exit_order.conditions().add(timeExit);

            ContractHelper contractHelper = new ContractHelper();
            Contract SPX_index_contract = contractHelper.get_SPX_index();
            // Looked up at call time to get a conid and exchange for the index condition; an empty
            // result makes getFirst throw before the exit is placed.
            ArrayList<ContractDetails> SPX_index_contractDetails = wrapper.fetchContractDetailsSynchronously(SPX_index_contract);
            ContractDetails SPX_index = SPX_index_contractDetails.getFirst();

            // exit when the index falls 40 points below the short strike
            PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            system_hedge_condition.conId(SPX_index.contract().conid());
            system_hedge_condition.exchange(SPX_index.contract().exchange());
            system_hedge_condition.isMore(false);
            system_hedge_condition.price(optionDetails_short.details.contract().strike() - 40);
            exit_order.conditions().add(system_hedge_condition);

            // Placed on the same combo contract as the entry, with the entry's id as parent.
            int exitOrderId = wrapper.placeOrderSingleAsync(contract, exit_order, 0);
            logger.info("Exit order placed, id: " + exitOrderId);
            // Pause before the take-profit, which also refers to the entry id.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // TP order
        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.usePriceMgmtAlgo(true);
        tp_order.tif(TimeInForce.GTC);
        tp_order.totalQuantity(Decimal.get(quantity));
        tp_order.outsideRth(true);
        // Take-profit 20% above the rounded entry price: 2.00 gives 2.40, and 1.85 gives 2.22,
        // which rounds to 2.20.
        double tp_price = roundToFiveCentAndTwoDigits(rounded_midprice_combo * 1.20);
        logger.info("TP Price: " + tp_price);
        tp_order.lmtPrice(tp_price);
        tp_order.orderRef("Exit TP " + nickname_human);
        // Last order of the chain: auto_transmit true sends entry, exit and take-profit together;
        // false leaves all three held.
        tp_order.transmit(auto_transmit);
        tp_order.parentId(entrytOrderId);
        int tpOrderId = wrapper.placeOrderSingleAsync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Returns the entry id, the parent of both exits.
        return entrytOrderId;
    }



    /**
     * Places an exit pair on an existing two-leg position: a conditional REL BUY on the short
     * option with a pair-hedged REL SELL child on the long option. The parent fires on any of four
     * conditions: take-profit and stop on the short option, built from initialMidprice_long, a
     * time condition one day offset from expiry, and an underlying level 1% below the current
     * price. Only the props key sl_order_outside_rht is read, with default false.
     */
    public void ExitJamesBondTrade (OptionQuote optionDetails_short, OptionQuote optionDetails_long, int quantity, double initialMidprice_long,
                                    Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props, Contract underlyingContract, String symbol, String tradingClass, String nickname_human, String ticksize) {

        // Changes the exchange of the caller's contract objects to SMART before they are used, so
        // the caller sees the change.
        optionDetails_short.getDetails().contract().exchange("SMART");
        optionDetails_long.getDetails().contract().exchange("SMART");

        double sl_price_long_leg = 0.0;
        double tp_price_long_leg = 0.0;

        // ticksize "1cent" selects one-cent rounding; any other value selects five cents. Stop at
        // 2.5x and take-profit at 0.2x: 1.00 gives 2.50 and 0.20.
        if (ticksize.equals("1cent")) {
            sl_price_long_leg = this.roundToOneCentAndTwoDigits(initialMidprice_long * 2.5);
            tp_price_long_leg = this.roundToOneCentAndTwoDigits(initialMidprice_long * 0.2);
        } else {
            sl_price_long_leg = this.roundToFiveCentAndTwoDigits(initialMidprice_long * 2.5);
            tp_price_long_leg = this.roundToFiveCentAndTwoDigits(initialMidprice_long * 0.2);
        }

        logger.info("sl price short leg: " + sl_price_long_leg);
        logger.info("tp price short leg: " + tp_price_long_leg);

        String date_time_early_exit;
        Helpers helper = new Helpers();
        {
            LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short.getDetails().contract().lastTradeDateOrContractMonth());

            // The underlying symbol chooses the Helpers date method; SPY uses
            // getDateforConditionUSEaster, everything else getDateforConditionUSCentral, both with
            // offset -1.
            if (underlyingContract.symbol().equals("SPY")) {
                date_time_early_exit = helper.getDateforConditionUSEaster(date, -1);
            } else {
                date_time_early_exit = helper.getDateforConditionUSCentral(date, -1);
            }

            logger.fine("early exit date: " + date_time_early_exit);

            // get(0) on the lookup result throws IndexOutOfBoundsException when the underlying is
            // not found.
            ContractDetails trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(underlyingContract).get(0);

            OptionQuote trueindexOptionDetails = wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(trueindexContractDetails.contract());
            // Midpoint when both sides are positive, otherwise mark, otherwise last; see
            // get_most_accurate_price.
            double underlying_midprice = get_most_accurate_price(trueindexOptionDetails);
            double index_exit = underlying_midprice;
            // One percent below the current level, then whole-number rounding: 4500.40 * 0.99 =
            // 4455.396 becomes 4455.
            index_exit = index_exit * 0.99;
            index_exit = this.roundToIntegerValue(index_exit);
            logger.info("Exit trade at underlying price below: " + index_exit);

            // combo
            Contract contract = new Contract();
            contract.symbol(symbol);
            contract.tradingClass(tradingClass);
            contract.secType(SecType.BAG);
            contract.currency("USD");
            contract.exchange("SMART");

            // create a combo contract for our order
            ComboLeg leg1 = new ComboLeg();
            ComboLeg leg2 = new ComboLeg();

            List<ComboLeg> legs = new ArrayList<>();
            leg1.conid(optionDetails_short.getDetails().conid());
            leg1.ratio(1);
            leg1.action("SELL");
            leg1.exchange("SMART");

            leg2.conid(optionDetails_long.getDetails().conid());
            leg2.ratio(1);
            leg2.action("BUY");
            leg2.exchange("SMART");

            legs.add(leg1);
            legs.add(leg2);
            contract.comboLegs(legs);

            Order order_short_put_leg = new Order();
            order_short_put_leg.account(account_id);
            order_short_put_leg.usePriceMgmtAlgo(true);
            // getBoolean with a default returns false when the key is absent, where the
            // single-argument form would throw.
            if (props.getBoolean("sl_order_outside_rht", false)) { order_short_put_leg.outsideRth(true); }
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            order_short_put_leg.conditionsCancelOrder(false);
            if (props.getBoolean("sl_order_outside_rht", false)) { order_short_put_leg.conditionsIgnoreRth(true); }

            // Take-profit watches the short option falling below tp_price_long_leg.
            PriceCondition tp_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_short.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            tp_condition.price(tp_price_long_leg);
            tp_condition.conjunctionConnection(false);

            // Stop watches the same short option rising above sl_price_long_leg.
            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_short.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            sl_condition.price(sl_price_long_leg);
            sl_condition.conjunctionConnection(false);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(date_time_early_exit);
            timeExit.conjunctionConnection(false);

            // Fires when the underlying drops below index_exit; conid and exchange come from the
            // details fetched above.
            PriceCondition itm_protection_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            itm_protection_condition.conId(trueindexContractDetails.contract().conid());
            itm_protection_condition.exchange(trueindexContractDetails.contract().exchange());
            itm_protection_condition.isMore(false);
            // index_exit is already whole, so the cent rounding leaves it as is.
            itm_protection_condition.price(this.roundToOneCent(index_exit));

            // Added in this order; the first three are linked to their successors with OR, so any
            // of them starts the exit.
            order_short_put_leg.conditions().add(tp_condition);
            order_short_put_leg.conditions().add(sl_condition);
            order_short_put_leg.conditions().add(timeExit);
            order_short_put_leg.conditions().add(itm_protection_condition);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            // The caller's symbol selects a 0.05 REL offset for SPY and 0.30 for everything else.
            if (symbol.equals("SPY")) {
                order_short_put_leg.auxPrice(0.05);
            } else {
                order_short_put_leg.auxPrice(0.30);
            }
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit SP " + nickname_human);
            // Held until the child below is placed with transmit(true).
            order_short_put_leg.transmit(false);

            // Placed on the single short contract, so this order closes only the short option.
            int shortLegOrderId1 = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_short_put_leg, 0);
            logger.info("exit order placed, id: " + shortLegOrderId1);

            // Two-second pause before the child that refers to this id.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // short leg2
            Order order_short_put_leg_hedge = new Order();
            order_short_put_leg_hedge.account(account_id);
            order_short_put_leg_hedge.usePriceMgmtAlgo(true);
            // The child may execute outside regular trading hours, whatever the parent's setting.
            order_short_put_leg_hedge.outsideRth(true);
            order_short_put_leg_hedge.action(Types.Action.SELL);
            order_short_put_leg_hedge.orderType(OrderType.REL);
            order_short_put_leg_hedge.auxPrice(0.1);
            order_short_put_leg_hedge.tif(TimeInForce.GTC);
            order_short_put_leg_hedge.orderRef("Exit LP " + nickname_human);
            order_short_put_leg_hedge.transmit(true);
            order_short_put_leg_hedge.hedgeType(HedgeType.Pair);
            order_short_put_leg_hedge.hedgeParam("1");
            // Pair hedge of the short exit: when the parent executes, the long option is sold at
            // ratio 1.
            order_short_put_leg_hedge.parentId(shortLegOrderId1);
            // Transmitted, so it releases the held parent with it.
            int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_short_put_leg_hedge, 0);
            logger.info("sell long leg order placed, id: " + shortLegOrderId2);

        }
    }

    /**
     * Places one REL BUY on the contract of optionDetails_long, triggered when the underlying
     * crosses that option's strike: above it for a call, below it for a put. Example: a put with
     * strike 4800 fires when the underlying trades below 4800. It is transmitted at once and has
     * no parent, OCA group or time condition.
     */
    public void ExitCSkeepLongTrade (OptionQuote optionDetails_long, int quantity, Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, Contract underlyingContract) {

        var trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(underlyingContract);
        // First result of the underlying lookup; conid and exchange for the condition come from
        // it, and an empty result throws here.
        ContractDetails indexContractDetails = trueindexContractDetails.getFirst();

        Order order_long_skip_short_series = new Order();
        order_long_skip_short_series.account(account_id);
        order_long_skip_short_series.usePriceMgmtAlgo(true);
        order_long_skip_short_series.action(Types.Action.BUY);
        order_long_skip_short_series.orderType(OrderType.REL);
        order_long_skip_short_series.conditionsCancelOrder(false);

        PriceCondition itm_protection_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        itm_protection_condition.conId(indexContractDetails.contract().conid());
        itm_protection_condition.exchange(indexContractDetails.contract().exchange());

        // decide if trade is call or put
        if (optionDetails_long.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            // Call case: the underlying rising above the strike triggers; the put branch uses the
            // same strike with isMore(false).
            itm_protection_condition.isMore(true);
            itm_protection_condition.price(optionDetails_long.details.contract().strike());
        } else {
            itm_protection_condition.isMore(false);
            itm_protection_condition.price(optionDetails_long.details.contract().strike());
        }
        order_long_skip_short_series.conditions().add(itm_protection_condition);

        order_long_skip_short_series.totalQuantity(Decimal.get(quantity));
        order_long_skip_short_series.auxPrice(0.3);
        order_long_skip_short_series.tif(TimeInForce.GTC);
        order_long_skip_short_series.orderRef("Exit Short " + nickname_human);
        order_long_skip_short_series.transmit(true);

        // The caller's contract is changed to SMART routing just before placement; the condition
        // above already holds its own exchange.
        optionDetails_long.getDetails().contract().exchange("SMART");

        // Synchronous placement with clientId 0.
        int long_leg_skip_short_Series = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_long_skip_short_series, 0);
        logger.info("exit order Short Put placed, id: " + long_leg_skip_short_Series);

    }

    /**
     * Places a three-order exit chain on single contracts. A REL BUY on the short put fires at a
     * fixed clock time on the expiry day. A pair-hedged REL SELL of the long put is attached to
     * it, and a pair-hedged REL SELL of the long call is attached to that second order. No price
     * conditions are used, so the exit is purely time-driven.
     */
    public void ExitHockerTrade(OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_long_call, int quantity,
                                Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human) {

        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());
        // Helpers builds the condition time for the expiry date with day offset 0 at 8:35.
        String date_time_early_exit = helper.getDateforConditionUSCentralGeneric(date, 0, 8, 35);
        logger.info("early exit date: " + date_time_early_exit);

        // leg1
        Order order_1 = new Order();
        order_1.account(account_id);
        order_1.usePriceMgmtAlgo(true);
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        order_1.conditions().add(timeExit);
        order_1.totalQuantity(Decimal.get(quantity));
        // Only the first order carries a quantity; the two children below are pair hedges at ratio
        // 1.
        order_1.action(Types.Action.BUY);
        order_1.orderType(OrderType.REL);
        order_1.auxPrice(0.3);
        order_1.tif(TimeInForce.GTC);
        order_1.orderRef("Exit SP " + nickname_human);
        // The caller's contract is changed to SMART right before it is placed.
        optionDetails_short_put.getDetails().contract().exchange("SMART");

        int legId1 = wrapper.placeOrderSingleSync(optionDetails_short_put.getDetails().contract(), order_1, 0);
        logger.info("exit/buy short put leg order placed, id: " + legId1);

        // leg2
        Order order_2 = new Order();
        order_2.account(account_id);
        order_2.usePriceMgmtAlgo(true);
        order_2.outsideRth(true);
        order_2.action(Types.Action.SELL);
        order_2.orderType(OrderType.REL);
        order_2.auxPrice(0.3);
        order_2.tif(TimeInForce.GTC);
        order_2.orderRef("Exit LP " + nickname_human);
        order_2.transmit(true);
        order_2.hedgeType(HedgeType.Pair);
        order_2.hedgeParam("1");
        optionDetails_long_put.getDetails().contract().exchange("SMART");
        // The long-put exit is a child of the short-put exit.
        order_2.parentId(legId1);
        int legId2 = wrapper.placeOrderSingleSync(optionDetails_long_put.getDetails().contract(), order_2, 0);
        logger.info("sell long put leg order placed, id: " + legId2);

        // leg3
        Order order_3 = new Order();
        order_3.account(account_id);
        order_3.usePriceMgmtAlgo(true);
        order_3.outsideRth(true);
        order_3.action(Types.Action.SELL);
        order_3.orderType(OrderType.REL);
        order_3.auxPrice(0.3);
        order_3.tif(TimeInForce.GTC);
        order_3.orderRef("Exit LC " + nickname_human);
        order_3.transmit(true);
        order_3.hedgeType(HedgeType.Pair);
        order_3.hedgeParam("1");
        optionDetails_long_call.getDetails().contract().exchange("SMART");
        // Parent is legId2, not legId1, so the three orders form a chain rather than a parent with
        // two children.
        order_3.parentId(legId2);
        int legId3 = wrapper.placeOrderSingleSync(optionDetails_long_call.getDetails().contract(), order_3, 0);
        logger.info("sell long call leg order placed, id: " + legId3);
    }

    /**
     * Places a conditional REL BUY on the short option with a pair-hedged REL SELL child on the
     * long option. The parent's conditions come from props: attach_tp_order, attach_sl_order,
     * vix_exit and early_exit each add one. account_id, nickname, tp_target and sl_target are also
     * read from props. With all four flags false the parent has no conditions and, once
     * transmitted, the REL BUY is active at once.
     */
    public void ExitBPSTradeGeneric(OptionQuote optionDetails_short, OptionQuote optionDetails_long, int quantity, double initialMidprice_long,
                                    Logger logger, EWrapperImpl wrapper, PropertiesConfiguration props) {

        // Assigned only inside the flag blocks and read only there, so they need no initial value.
        double sl_price_long_leg;
        double tp_price_long_leg;

        {
            // exit of the short leg
            Order order_short_put_leg = new Order();
            order_short_put_leg.account(props.getString("account_id"));
            order_short_put_leg.usePriceMgmtAlgo(true);
            order_short_put_leg.outsideRth(false);
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            order_short_put_leg.conditionsCancelOrder(false);

            if (props.getBoolean("attach_tp_order")) {
                // Take-profit below the reference price: 1.00 with tp_target 60 gives 0.40.
                tp_price_long_leg = this.roundToOneCentAndTwoDigits(initialMidprice_long * (1 - props.getDouble("tp_target")/100));
                logger.info("TP Price short leg: " + tp_price_long_leg);

                PriceCondition tp_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
                tp_condition.conId(optionDetails_short.getDetails().conid());
                tp_condition.exchange("SMART");
                tp_condition.isMore(false);
                tp_condition.price(tp_price_long_leg);

                order_short_put_leg.conditions().add(tp_condition);
            }

            if (props.getBoolean("attach_sl_order")) {
                // Stop above it: 1.00 with sl_target 200 gives 3.00.
                sl_price_long_leg = this.roundToOneCentAndTwoDigits(initialMidprice_long * (1 + props.getDouble("sl_target")/100));
                logger.info("SL Price short leg: " + sl_price_long_leg);

                PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
                sl_condition.conId(optionDetails_short.getDetails().conid());
                sl_condition.exchange("SMART");
                sl_condition.isMore(true);
                sl_condition.price(sl_price_long_leg);

                order_short_put_leg.conditions().add(sl_condition);
            }

            // Adds an exit trigger on a rise of the index contract returned by get_VIX_index.
            if (props.getBoolean("vix_exit")) {
                ContractHelper contractHelper = new ContractHelper();
                Contract vixContract = contractHelper.get_VIX_index();
                ArrayList<ContractDetails> vixContractDetails = wrapper.fetchContractDetailsSynchronously(vixContract);
                ContractDetails trueindexContractDetails = vixContractDetails.getFirst();
                // Swapped for the contract from the lookup, so the conid and exchange used in the
                // condition are the resolved ones.
                vixContract = trueindexContractDetails.contract();

                // Quote request for the index; the fresh OrderHelper only serves to call
                // get_most_accurate_price, which reads no state.
                OptionQuote vixIndex = wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(vixContract);

                OrderHelper orderHelper = new OrderHelper();
                double vixPrice = orderHelper.get_most_accurate_price(vixIndex);

                // Skips the condition when the price read is 1.00 or less, such as a 0 returned by
                // get_most_accurate_price when no usable quote came back.
                if (vixPrice > 1.00) {
                    PriceCondition vix_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
                    vix_condition.conId(vixContract.conid());
                    vix_condition.exchange(vixContract.exchange());
                    vix_condition.isMore(true);
                    // Trigger 20% above the current index value: 15.00 gives 18.00.
                    vix_condition.price(this.roundToOneCent(vixPrice * 1.2));

                    order_short_put_leg.conditions().add(vix_condition);
                }
            }

            if (props.getBoolean("early_exit")) {
                Helpers helper = new Helpers();
                LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short.getDetails().contract().lastTradeDateOrContractMonth());
                // Eastern-time condition string for an offset of -21 from the short leg's expiry.
                String date_time_early_exit = helper.getDateforConditionUSEaster(date, -21);
                logger.fine("early exit date: " + date_time_early_exit);

                TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
                timeExit.isMore(true);
                timeExit.time(date_time_early_exit);
                // With an OR link the time alone fires the exit; the take-profit and stop
                // conditions above set no conjunction and keep the library default.
                timeExit.conjunctionConnection(false);

                order_short_put_leg.conditions().add(timeExit);
            }

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            // A small REL offset of 0.05 on the closing BUY.
            order_short_put_leg.auxPrice(0.05);
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit SP " + props.getString("nickname"));
            // Held; the child's transmit(true) sends both.
            order_short_put_leg.transmit(false);

            // Asynchronous placement; the id is needed at once as the child's parentId.
            int shortLegOrderId1 = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_short_put_leg, 0);
            logger.info("exit order placed, id: " + shortLegOrderId1);

            // Two-second pause before the child that refers to this id.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // short leg2
            Order order_short_put_leg_hedge = new Order();
            order_short_put_leg_hedge.account(props.getString("account_id"));
            order_short_put_leg_hedge.usePriceMgmtAlgo(true);
            order_short_put_leg_hedge.action(Types.Action.SELL);
            order_short_put_leg_hedge.orderType(OrderType.REL);
            // The child's REL offset is 0.03.
            order_short_put_leg_hedge.auxPrice(0.03);
            order_short_put_leg_hedge.tif(TimeInForce.GTC);
            order_short_put_leg_hedge.orderRef("Exit LP " + props.getString("nickname"));
            order_short_put_leg_hedge.transmit(true);
            order_short_put_leg_hedge.hedgeType(HedgeType.Pair);
            order_short_put_leg_hedge.hedgeParam("1");
            // The pair hedge sells the long leg when the short exit executes.
            order_short_put_leg_hedge.parentId(shortLegOrderId1);

            int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_short_put_leg_hedge, 0);
            logger.info("sell long leg order placed, id: " + shortLegOrderId2);
        }
    }

    /**
     * Places a conditional REL BUY on the short option that fires when the underlying falls below
     * the short strike, with a pair-hedged REL SELL child on the long option. The condition uses
     * the caller's underlyingContract conid and exchange as given, so that contract must already
     * be resolved. Reads account_id and nickname from props.
     */
    public void ExitBPSTFrank(OptionQuote optionDetails_short, OptionQuote optionDetails_long, Contract underlyingContract, int quantity,
                                    Logger logger, EWrapperImpl wrapper, PropertiesConfiguration props) {

        // exit when the underlying falls below the short strike
        {
            Order order_short_put_leg = new Order();
            order_short_put_leg.account(props.getString("account_id"));
            order_short_put_leg.usePriceMgmtAlgo(true);
            order_short_put_leg.outsideRth(false);
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            order_short_put_leg.conditionsCancelOrder(false);

            PriceCondition itm_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            itm_condition.conId(underlyingContract.conid());
            itm_condition.exchange(underlyingContract.exchange());
            itm_condition.isMore(false);

            // The strike is cent-rounded to serve as the trigger level; strike 450 gives 450.0.
            double sl_price_long_leg2 = roundToOneCent(optionDetails_short.details.contract().strike());
            itm_condition.price(sl_price_long_leg2);

            order_short_put_leg.conditions().add(itm_condition);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            order_short_put_leg.auxPrice(0.05);
            // Besides the 0.05 REL offset, a fixed limit of 2.00 caps the price the REL BUY may
            // pay.
            order_short_put_leg.lmtPrice(2.00);
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit SP " + props.getString("nickname"));
            // Held until the child is placed.
            order_short_put_leg.transmit(false);

            int shortLegOrderId1 = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_short_put_leg, 0);
            logger.info("exit order placed, id: " + shortLegOrderId1);

            // Pause between the asynchronous parent and the child that names it.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // short leg2
            Order order_short_put_leg_hedge = new Order();
            order_short_put_leg_hedge.account(props.getString("account_id"));
            order_short_put_leg_hedge.usePriceMgmtAlgo(true);
            order_short_put_leg_hedge.action(Types.Action.SELL);
            order_short_put_leg_hedge.orderType(OrderType.REL);
            order_short_put_leg_hedge.auxPrice(0.03);
            order_short_put_leg_hedge.tif(TimeInForce.GTC);
            order_short_put_leg_hedge.orderRef("Exit LP " + props.getString("nickname"));
            order_short_put_leg_hedge.transmit(true);
            order_short_put_leg_hedge.hedgeType(HedgeType.Pair);
            order_short_put_leg_hedge.hedgeParam("1");
            // Child of the exit above; it sells the long leg when the parent executes.
            order_short_put_leg_hedge.parentId(shortLegOrderId1);

            int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_short_put_leg_hedge, 0);
            logger.info("sell long leg order placed, id: " + shortLegOrderId2);
        }
    }


    /**
     * Places a GTC limit SELL of a two-leg combo (short leg sold, long leg bought), priced one
     * point above maxPremium rounded to the cent. Example: maxPremium 3.456 gives 3.46 + 1 = 4.46.
     * It is transmitted at once and has no conditions, parent or OCA group. Reads account_id and
     * nickname from props.
     */
    public void ExitCalendarTradeGeneric(OptionQuote optionDetails_short, OptionQuote optionDetails_long, int quantity, double maxPremium,
                                          Logger logger, EWrapperImpl wrapper, PropertiesConfiguration props) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The symbol is taken from the short leg's contract.
        contract.symbol(optionDetails_short.getDetails().contract().symbol());
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();
        leg1.conid(optionDetails_short.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(optionDetails_long.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);

        contract.comboLegs(legs);

        double rounded_midprice_combo;
        // The +1 is added after rounding, so the result stays on the cent grid: 2.10 gives 3.10.
        rounded_midprice_combo = roundToOneCentAndTwoDigits(maxPremium)+1;

        logger.info("TP Price : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(props.getString("account_id"));
        order.usePriceMgmtAlgo(true);
        // Selling the combo whose legs are SELL short / BUY long reverses both legs, closing the
        // position.
        order.action(Types.Action.SELL);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.GTC);
        order.orderRef("TP " + props.getString("nickname"));
        order.transmit(true);

        int entrytOrderId = wrapper.placeOrderSingleSync(contract, order, 0);
        logger.info("order placed and in status PreSubmitted, id: " + entrytOrderId);
    }

    /**
     * Places a single market SELL of a four-leg combo to close the position. A time condition is
     * added when time_exit is set, and two index conditions when itm10_protection is set. The
     * order joins the OCA group named by the caller's parentID, so ExitDCTradeTakeProfit20 or
     * ExitDCTradeTakeProfit50 called with the same parentID puts a take-profit in the same group.
     * With both flags false the market order has no conditions and is transmitted at once.
     */
    public void ExitDCTrade (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, PropertiesConfiguration props,
                             Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human, String parentID) {

        String date_time_early_exit;
        Helpers helper = new Helpers();
        {
            LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());

            // The condition time is computed in all cases but used and logged only when time_exit
            // is set.
            date_time_early_exit = helper.getDateforConditionUSCentralLate(date, 0);
            if (props.getBoolean("time_exit")) {
                logger.info("early exit date: " + date_time_early_exit);
            }

            // leg combo
            Contract contract = new Contract();
            contract.symbol(symbol);
            contract.secType(SecType.BAG);
            contract.currency("USD");
            contract.exchange("SMART");

            // create a combo contract for our order
            ComboLeg leg1 = new ComboLeg();
            ComboLeg leg2 = new ComboLeg();
            ComboLeg leg3 = new ComboLeg();
            ComboLeg leg4 = new ComboLeg();

            // Same leg layout as EntryDCwithLimitOrderGeneric, so selling this combo reverses each
            // opening leg.
            List<ComboLeg> legs = new ArrayList<>();

            // short put leg
            leg1.conid(optionDetails_short_put.getDetails().conid());
            leg1.ratio(1);
            leg1.action("SELL");
            leg1.exchange("SMART");

            // hedge put leg
            leg2.conid(optionDetails_long_put.getDetails().conid());
            leg2.ratio(1);
            leg2.action("BUY");
            leg2.exchange("SMART");

            // short call leg
            leg3.conid(optionDetails_short_call.getDetails().conid());
            leg3.ratio(1);
            leg3.action("SELL");
            leg3.exchange("SMART");

            // hedge call leg
            leg4.conid(optionDetails_long_call.getDetails().conid());
            leg4.ratio(1);
            leg4.action("BUY");
            leg4.exchange("SMART");

            legs.add(leg1);
            legs.add(leg2);
            legs.add(leg3);
            legs.add(leg4);

            contract.comboLegs(legs);

            // leg1
            Order order_1 = new Order();
            order_1.account(account_id);
            order_1.usePriceMgmtAlgo(true);

            order_1.outsideRth(true);
            order_1.action(Types.Action.SELL);
            // A market order: once a condition fires it executes at whatever price is available.
            order_1.orderType(OrderType.MKT);
            order_1.totalQuantity(Decimal.get(quantity));
            order_1.tif(TimeInForce.GTC);
            order_1.orderRef("Exit " + nickname_human);
            order_1.transmit(true);
            // The group name comes from the caller rather than from randomNumber, which is what
            // lets a separately placed take-profit share it.
            order_1.ocaGroup(parentID);
            order_1.ocaType(3);

            // attach date condition
            if (props.getBoolean("time_exit")) {
                TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
                timeExit.isMore(true);
                timeExit.time(date_time_early_exit);
                timeExit.conjunctionConnection(false);
                order_1.conditions().add(timeExit);
            }

            // attach hedge condition
            if (props.getBoolean("itm10_protection")) {

                // The index contract is looked up only when protection is on; get(0) throws when
                // nothing is found.
                Contract SPXIndex = new ContractHelper().get_SPX_index();
                ArrayList<ContractDetails> trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex);
                ContractDetails SPX_ContractDetails = trueindexContractDetails.get(0);

                PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
                system_hedge_condition.conId(SPX_ContractDetails.contract().conid());
                system_hedge_condition.exchange(SPX_ContractDetails.contract().exchange());
                system_hedge_condition.isMore(true);
                // Fires above the short call strike plus 10, or below the short put strike minus
                // 10 (the next condition): strikes 5100 and 4900 give 5110 and 4890.
                system_hedge_condition.price(optionDetails_short_call.details.contract().strike() + 10);
                // OR link to the put-side condition, so either side breaking out triggers the
                // exit.
                system_hedge_condition.conjunctionConnection(false);
                order_1.conditions().add(system_hedge_condition);

                PriceCondition system_hedge_condition2 = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
                system_hedge_condition2.conId(SPX_ContractDetails.contract().conid());
                system_hedge_condition2.exchange(SPX_ContractDetails.contract().exchange());
                system_hedge_condition2.isMore(false);
                system_hedge_condition2.price(optionDetails_short_put.details.contract().strike() - 10);
                order_1.conditions().add(system_hedge_condition2);
            }

            // Synchronous placement with clientId 0.
            int legId1 = wrapper.placeOrderSingleSync(contract, order_1, 0);
            logger.info("Exit order placed, id: " + legId1);
        }
    }

    /**
     * Places a condition-driven market SELL exit and a limit SELL take-profit on one four-leg
     * combo, both in a fresh OCA group. The exit fires at the 13:45 condition time on the expiry
     * day, or when the index trades 5 above the short call strike. The take-profit is 1.5 times
     * tp_factor, so 2.00 gives 3.00. The props argument is not read.
     */
    public void ExitDC24Trade (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor, PropertiesConfiguration props,
                             Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human) {

        // A new random group per call, shared only by the two orders placed here.
        String parentID = randomNumber(12);
        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());

        // Helpers builds the condition time for the expiry day with offset 0.
        String date_time_early_exit = helper.getDateforConditionUSCentral1345(date, 0);
        logger.info("early exit date: " + date_time_early_exit);

        // combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);

        contract.comboLegs(legs);

        // leg1
        Order order_1 = new Order();
        order_1.account(account_id);
        order_1.usePriceMgmtAlgo(true);
        order_1.outsideRth(true);
        order_1.action(Types.Action.SELL);
        order_1.orderType(OrderType.MKT);
        order_1.totalQuantity(Decimal.get(quantity));
        order_1.tif(TimeInForce.GTC);
        order_1.orderRef("Exit " + nickname_human);
        order_1.transmit(true);
        order_1.ocaGroup(parentID);
        order_1.ocaType(3);
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        order_1.conditions().add(timeExit);

        Contract SPXIndex = new ContractHelper().get_SPX_index();
        ArrayList<ContractDetails> trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex);
        // The index lookup happens on every call; get(0) throws when nothing is found.
        ContractDetails SPX_ContractDetails = trueindexContractDetails.get(0);

        PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        system_hedge_condition.conId(SPX_ContractDetails.contract().conid());
        system_hedge_condition.exchange(SPX_ContractDetails.contract().exchange());
        system_hedge_condition.isMore(true);
        // Call-side trigger only: strike 5100 gives 5105, and there is no put-side condition in
        // this method.
        system_hedge_condition.price(optionDetails_short_call.details.contract().strike() + 5);
        system_hedge_condition.conjunctionConnection(false);
        order_1.conditions().add(system_hedge_condition);

        int legId1 = wrapper.placeOrderSingleSync(contract, order_1, 0);
        logger.info("Exit order placed, id: " + legId1);

        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.outsideRth(true);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.totalQuantity(Decimal.get(quantity));
        // 50% above tp_factor, snapped to five cents: 1.93 * 1.5 = 2.895 becomes 57.9, 58, 2.90.
        tp_order.lmtPrice(roundToFiveCentAndTwoDigits(tp_factor * 1.5));
        tp_order.tif(TimeInForce.GTC);
        tp_order.orderRef("TP " + nickname_human);
        tp_order.transmit(true);
        // Same group and type as the exit, so the two orders are one-cancels-all under ocaType 3.
        tp_order.ocaGroup(parentID);
        tp_order.ocaType(3);

        int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);
    }

    /**
     * Like ExitDC24Trade, except that the caller supplies the exit time and the take-profit
     * percentage. The hour and minute go to getDateforConditionUSCentralFlexible for the expiry
     * day. There is no index condition, so the market SELL exit is time-only. A limit take-profit
     * joins the same fresh OCA group only when tp_value is positive.
     */
    public void ExitDCGenericTrade (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor,
                               Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human, double tp_value, int hour, int minute) {

        String parentID = randomNumber(12);
        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());

        String date_time_early_exit = helper.getDateforConditionUSCentralFlexible(date, 0, hour, minute);
        logger.info("early exit date: " + date_time_early_exit);

        // combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);

        contract.comboLegs(legs);

        // leg1
        Order order_1 = new Order();
        order_1.account(account_id);
        order_1.usePriceMgmtAlgo(true);
        order_1.outsideRth(true);
        order_1.action(Types.Action.SELL);
        order_1.orderType(OrderType.MKT);
        order_1.totalQuantity(Decimal.get(quantity));
        order_1.tif(TimeInForce.GTC);
        order_1.orderRef("Exit " + nickname_human);
        order_1.transmit(true);
        order_1.ocaGroup(parentID);
        order_1.ocaType(3);
        // The time condition is the only condition, so the exit waits for the given hour and
        // minute on the expiry day.
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        order_1.conditions().add(timeExit);

        int legId1 = wrapper.placeOrderSingleSync(contract, order_1, 0);
        logger.info("Exit order placed, id: " + legId1);

        // tp_value of 0 or less skips the take-profit, leaving the time exit alone in its group.
        if (tp_value > 0) {
            Order tp_order = new Order();
            tp_order.account(account_id);
            tp_order.outsideRth(true);
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            tp_order.totalQuantity(Decimal.get(quantity));
            // tp_factor raised by tp_value percent: 2.00 with 25 gives 2.50, and 1.90 with 30
            // gives 2.47, which rounds to 2.45.
            tp_order.lmtPrice(roundToFiveCentAndTwoDigits(tp_factor * (1 + tp_value / 100)));
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("TP " + nickname_human);
            tp_order.transmit(true);
            tp_order.ocaGroup(parentID);
            tp_order.ocaType(3);

            int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order, 0);
            logger.info("TP order placed, id: " + tpOrderId);
        }
    }

    /**
     * Closes a four-leg position leg by leg as a chain of four REL orders: buy the short put, sell
     * the long put, buy the short call, sell the long call. The first order is conditional; each
     * later one is a pair-hedged child of the one before. Only the last has transmit(true), which
     * releases all four. The first fires at the 13:45 condition time on the expiry day or when the
     * index rises 5 above the short call strike.
     */
    public void ExitDC24TradeSingeLeg (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity,
                               Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human) {

        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());
        String date_time_early_exit = helper.getDateforConditionUSCentral1345(date, 0);
        logger.info("early exit date: " + date_time_early_exit);

        Order exit_sp_leg = new Order();
        exit_sp_leg.account(account_id);
        exit_sp_leg.outsideRth(true);
        // Lets the condition be evaluated outside regular hours, matching outsideRth(true).
        exit_sp_leg.conditionsIgnoreRth(true);
        exit_sp_leg.usePriceMgmtAlgo(true);
        exit_sp_leg.action(Types.Action.BUY);
        exit_sp_leg.orderType(OrderType.REL);
        // The REL offset is expressed as percentOffset 1.00 rather than an auxPrice.
        exit_sp_leg.percentOffset(1.00);
        exit_sp_leg.totalQuantity(Decimal.get(quantity));
        exit_sp_leg.tif(TimeInForce.GTC);
        exit_sp_leg.orderRef("Exit " + nickname_human);
        exit_sp_leg.transmit(false);
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        exit_sp_leg.conditions().add(timeExit);

        Contract SPXIndex = new ContractHelper().get_SPX_index();
        ArrayList<ContractDetails> trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex);
        // The index lookup feeds only the call-side trigger; get(0) throws when nothing is found.
        ContractDetails SPX_ContractDetails = trueindexContractDetails.get(0);

        PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        system_hedge_condition.conId(SPX_ContractDetails.contract().conid());
        system_hedge_condition.exchange(SPX_ContractDetails.contract().exchange());
        system_hedge_condition.isMore(true);
        // Short call strike 5100 gives a trigger above 5105.
        system_hedge_condition.price(optionDetails_short_call.details.contract().strike() + 5);
        system_hedge_condition.conjunctionConnection(false);
        exit_sp_leg.conditions().add(system_hedge_condition);

        // Asynchronous; the id is needed at once as the next leg's parent, and no pause follows.
        int legId1 = wrapper.placeOrderSingleAsync(optionDetails_short_put.details.contract(), exit_sp_leg, 0);
        logger.info("Exit sp order placed, id: " + legId1);

        Order exit_lp_leg = new Order();
        exit_lp_leg.account(account_id);
        exit_lp_leg.outsideRth(true);
        exit_lp_leg.usePriceMgmtAlgo(true);
        exit_lp_leg.action(Types.Action.SELL);
        exit_lp_leg.orderType(OrderType.REL);
        exit_lp_leg.percentOffset(0.80);
        exit_lp_leg.tif(TimeInForce.GTC);
        exit_lp_leg.orderRef("Exit " + nickname_human);
        exit_lp_leg.transmit(false);
        // Each leg names the previous leg as parent, so the pair hedges form a chain: sp, then lp,
        // then sc, then lc.
        exit_lp_leg.parentId(legId1);
        exit_lp_leg.hedgeType(HedgeType.Pair);
        exit_lp_leg.hedgeParam("1");

        int legId2 = wrapper.placeOrderSingleAsync(optionDetails_long_put.details.contract(), exit_lp_leg, 0);
        logger.info("Exit lp order placed, id: " + legId2);

        Order exit_sc_leg = new Order();
        exit_sc_leg.account(account_id);
        exit_sc_leg.outsideRth(true);
        exit_sc_leg.usePriceMgmtAlgo(true);
        exit_sc_leg.action(Types.Action.BUY);
        exit_sc_leg.orderType(OrderType.REL);
        exit_sc_leg.percentOffset(1.00);
        exit_sc_leg.tif(TimeInForce.GTC);
        exit_sc_leg.orderRef("Exit " + nickname_human);
        // Held, like the two orders before it.
        exit_sc_leg.transmit(false);
        exit_sc_leg.parentId(legId2);
        exit_sc_leg.hedgeType(HedgeType.Pair);
        exit_sc_leg.hedgeParam("1");

        int legId3 = wrapper.placeOrderSingleAsync(optionDetails_short_call.details.contract(), exit_sc_leg, 0);
        logger.info("Exit sc order placed, id: " + legId3);

        Order exit_lc_leg = new Order();
        exit_lc_leg.account(account_id);
        exit_lc_leg.outsideRth(true);
        exit_lc_leg.usePriceMgmtAlgo(true);
        exit_lc_leg.action(Types.Action.SELL);
        exit_lc_leg.orderType(OrderType.REL);
        exit_lc_leg.percentOffset(0.80);
        exit_lc_leg.tif(TimeInForce.GTC);
        exit_lc_leg.orderRef("Exit " + nickname_human);
        // The only transmitted order of the chain; placing it sends all four.
        exit_lc_leg.transmit(true);
        exit_lc_leg.parentId(legId3);
        exit_lc_leg.hedgeType(HedgeType.Pair);
        exit_lc_leg.hedgeParam("1");

        int legId4 = wrapper.placeOrderSingleAsync(optionDetails_long_call.details.contract(), exit_lc_leg, 0);
        logger.info("Exit lc order placed, id: " + legId4);
    }


    /**
     * Places one limit SELL take-profit of a four-leg combo at 1.2 times tp_factor, in the
     * caller's OCA group parentID, so it can pair with the market exit from ExitDCTrade. Example:
     * tp_factor 2.00 gives 2.40, and 1.83 gives 2.196, which rounds to 2.20.
     */
    public void ExitDCTradeTakeProfit20 (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor,
                                 Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human, String parentID) {

        double tp_price = tp_factor * 1.2;
        tp_price = roundToFiveCentAndTwoDigits(tp_price);
        logger.info("tp price: " + tp_price);

        // combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);

        contract.comboLegs(legs);

        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.usePriceMgmtAlgo(true);
        tp_order.outsideRth(true);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.totalQuantity(Decimal.get(quantity));
        tp_order.lmtPrice(tp_price);
        tp_order.tif(TimeInForce.GTC);
        tp_order.orderRef("TP " + nickname_human);
        tp_order.transmit(true);
        // The group name is the caller's, and that is the only link to the matching exit order.
        tp_order.ocaGroup(parentID);
        tp_order.ocaType(3);

        int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);
    }

    /**
     * Same as ExitDCTradeTakeProfit20 but at 1.5 times tp_factor: 2.00 gives 3.00, and 1.83 gives
     * 2.745, which rounds to 2.75 (54.9 becomes 55).
     */
    public void ExitDCTradeTakeProfit50 (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor,
                                         Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human, String parentID) {

        double tp_price = tp_factor * 1.5;
        tp_price = roundToFiveCentAndTwoDigits(tp_price);
        logger.info("tp price: " + tp_price);

        // combo
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        ComboLeg leg3 = new ComboLeg();
        ComboLeg leg4 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short put leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // hedge put leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        // short call leg
        leg3.conid(optionDetails_short_call.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        // hedge call leg
        leg4.conid(optionDetails_long_call.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        legs.add(leg4);

        contract.comboLegs(legs);

        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.usePriceMgmtAlgo(true);
        tp_order.outsideRth(true);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.totalQuantity(Decimal.get(quantity));
        tp_order.lmtPrice(tp_price);
        tp_order.tif(TimeInForce.GTC);
        tp_order.orderRef("TP " + nickname_human);
        tp_order.transmit(true);
        tp_order.ocaGroup(parentID);
        tp_order.ocaType(3);

        int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);
    }

    /**
     * Splits a take-profit on a four-leg combo into two limit SELL orders, one at 1.2x and one at
     * 1.4x tp_factor, each for about half the quantity. Neither order joins an OCA group or has a
     * parent. account_id is passed in, and props is not read.
     */
    public void ExitDCTradeTakeProfit2040_unsed (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor,
                                         Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props, String symbol, String nickname_human) {
        // TP order should be split in two orders
        {
            // Two price tiers: tp_factor 2.00 gives 2.40 and 2.80.
            double tp_price_1 = tp_factor * 1.2;
            tp_price_1 = roundToFiveCentAndTwoDigits(tp_price_1);
            double tp_price_2 = tp_factor * 1.4;
            tp_price_2 = roundToFiveCentAndTwoDigits(tp_price_2);
            logger.info("tp price 1: " + tp_price_1);
            logger.info("tp price 2: " + tp_price_2);

            // tp combo
            Contract contract = new Contract();
            contract.symbol(symbol);
            contract.secType(SecType.BAG);
            contract.currency("USD");
            contract.exchange("SMART");

            // create a combo contract for our order
            ComboLeg leg1 = new ComboLeg();
            ComboLeg leg2 = new ComboLeg();
            ComboLeg leg3 = new ComboLeg();
            ComboLeg leg4 = new ComboLeg();

            List<ComboLeg> legs = new ArrayList<>();

            // short put leg
            leg1.conid(optionDetails_short_put.getDetails().conid());
            leg1.ratio(1);
            leg1.action("SELL");
            leg1.exchange("SMART");

            // hedge put leg
            leg2.conid(optionDetails_long_put.getDetails().conid());
            leg2.ratio(1);
            leg2.action("BUY");
            leg2.exchange("SMART");

            // short call leg
            leg3.conid(optionDetails_short_call.getDetails().conid());
            leg3.ratio(1);
            leg3.action("SELL");
            leg3.exchange("SMART");

            // hedge call leg
            leg4.conid(optionDetails_long_call.getDetails().conid());
            leg4.ratio(1);
            leg4.action("BUY");
            leg4.exchange("SMART");

            legs.add(leg1);
            legs.add(leg2);
            legs.add(leg3);
            legs.add(leg4);

            contract.comboLegs(legs);

            // split quantity into a part with 20% tp, the other with 40%
            int half_quantity = 0;
            boolean hasOddContract = false;
            // An odd quantity gives its extra contract to the first tier: 5 becomes 4, half is 2,
            // so tier one gets 3 and tier two gets 2. A quantity of 1 gives 1 and 0.
            if (quantity % 2 != 0) {
                hasOddContract = true;
                // This changes the parameter's local copy only; the caller's value is untouched.
                quantity -= 1;
            }
            half_quantity = quantity / 2;

            // tp1
            Order tp_order_1 = new Order();
            tp_order_1.account(account_id);
            tp_order_1.usePriceMgmtAlgo(true);
            tp_order_1.outsideRth(true);
            tp_order_1.action(Types.Action.SELL);
            tp_order_1.orderType(OrderType.LMT);
            if (hasOddContract) {
                tp_order_1.totalQuantity(Decimal.get(half_quantity + 1));
            } else {
                tp_order_1.totalQuantity(Decimal.get(half_quantity));
            }
            tp_order_1.lmtPrice(tp_price_1);
            tp_order_1.tif(TimeInForce.GTC);
            tp_order_1.orderRef("TP " + nickname_human);
            tp_order_1.transmit(true);
            // Compares the integer value of the Decimal quantity with zero, so a tier with nothing
            // to sell is not placed.
            if (tp_order_1.totalQuantity().value().intValue() > Decimal.ZERO.value().intValue()) {
                int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order_1, 0);
                logger.info("tp 1 order placed, id: " + tpOrderId);
            }

            // tp2
            Order tp_order_2 = new Order();
            tp_order_2.account(account_id);
            tp_order_2.usePriceMgmtAlgo(true);
            tp_order_2.outsideRth(true);
            tp_order_2.action(Types.Action.SELL);
            tp_order_2.orderType(OrderType.LMT);
            tp_order_2.totalQuantity(Decimal.get(half_quantity));
            tp_order_2.lmtPrice(tp_price_2);
            tp_order_2.tif(TimeInForce.GTC);
            tp_order_2.orderRef("TP " + nickname_human);
            tp_order_2.transmit(true);
            // Tier two is skipped when half_quantity is 0, as with a quantity of 1.
            if (tp_order_2.totalQuantity().value().intValue() > Decimal.ZERO.value().intValue()) {
                int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order_2, 0);
                logger.info("tp 2 order placed, id: " + tpOrderId);
            }
        }
    }

    /**
     * Places a conditional REL SELL of the long put with a pair-hedged REL BUY of the short put as
     * child. The parent fires at the late condition time on the expiry day, or when the index
     * falls below the short put strike plus 5. Only the put side is handled; the call legs and
     * props go unused.
     */
    public void ExitDCTradeTimeAndITMProtectionNotReady (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity,
                                 Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props, String symbol, String nickname_human) {

        optionDetails_short_call.details.contract().strike();
        // The short put strike serves as the base of the index trigger.
        double index_exit2 = optionDetails_short_put.details.contract().strike();

        Contract SPXIndex = new ContractHelper().get_SPX_index();
        ArrayList<ContractDetails> trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex);
        // Index lookup before anything is placed; get(0) throws when nothing is found.
        ContractDetails SPX_ContractDetails = trueindexContractDetails.get(0);

        Helpers helper = new Helpers();
        String date_time_early_exit;
        {
            LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());

            // Helpers' late condition time for the expiry day, offset 0.
            date_time_early_exit = helper.getDateforConditionUSCentralLate(date, 0);
            logger.fine("early exit date: " + date_time_early_exit);

            {
                Order order_1 = new Order();
                order_1.account(account_id);
                order_1.usePriceMgmtAlgo(true);
                // The parent sells the long put; closing the short put follows as its pair hedge.
                order_1.action(Types.Action.SELL);
                order_1.orderType(OrderType.REL);
                order_1.conditionsCancelOrder(false);

                TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
                timeExit.isMore(true);
                timeExit.time(date_time_early_exit);
                // OR link, so the time or the index level fires the exit on its own.
                timeExit.conjunctionConnection(false);

                // exit when the index is below the short put strike + 5
                PriceCondition price_condition2 = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
                price_condition2.conId(SPX_ContractDetails.contract().conid());
                price_condition2.exchange(SPX_ContractDetails.contract().exchange());
                price_condition2.isMore(false);
                // Strike 4000 gives a trigger below 4005, five points before the strike.
                price_condition2.price(this.roundToOneCent(index_exit2 + 5));

                order_1.conditions().add(timeExit);
                order_1.conditions().add(price_condition2);

                order_1.totalQuantity(Decimal.get(quantity));
                order_1.auxPrice(0.25);
                order_1.tif(TimeInForce.GTC);
                order_1.orderRef("Exit LP" + nickname_human);
                // Held until the child with transmit(true) is placed.
                order_1.transmit(false);

                int legId1 = wrapper.placeOrderSingleAsync(optionDetails_long_put.getDetails().contract(), order_1, 0);
                logger.info("exit order placed, id: " + legId1);

                // Two-second pause between the asynchronous parent and the child that names it.
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // short leg2
                Order order_2 = new Order();
                order_2.account(account_id);
                order_2.usePriceMgmtAlgo(true);
                order_2.action(Types.Action.BUY);
                order_2.orderType(OrderType.REL);
                order_2.auxPrice(0.1);
                order_2.tif(TimeInForce.GTC);
                order_2.orderRef("Exit SP " + nickname_human);
                order_2.transmit(true);
                order_2.hedgeType(HedgeType.Pair);
                order_2.hedgeParam("1");
                // The child buys the short put when the long-put sale executes.
                order_2.parentId(legId1);

                int legId2 = wrapper.placeOrderSingleSync(optionDetails_short_put.getDetails().contract(), order_2, 0);
                logger.info("sell long leg order placed, id: " + legId2);
            }
        }
    }

    /**
     * Linear search over the given list, returning the first order whose id matches, or null when
     * none does; the list usually comes from wrapper.getOpenOrderdetails(), as in
     * waitForOrderToBeFilledOrCancel.
     */
    public OpenOrderDetails getOrderByOrderId (Logger logger, int orderid, ArrayList<OpenOrderDetails> orders) {

        OpenOrderDetails currentOrder = null;

        for (OpenOrderDetails orderDetails : orders) {
            currentOrder = orderDetails;
            if (currentOrder.getOrderId() == orderid) {
                return currentOrder;
            }
        }
        return null;
    }

    /**
     * Takes the first length characters of the decimal form of a random long made non-negative
     * with Math.abs; used to name OCA groups. A value shorter than length makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String randomNumber(int length) {
        Random r = new Random();
        long nr = Math.abs(r.nextLong());
        String a = Long.toString(nr);
        a = a.substring(0, length);
        return a;
    }

    /**
     * Returns avgCost of the first position whose contract conid matches, boxed as Double, or null
     * when none matches; callers must check for null before unboxing.
     */
    public Double getAvgPriceOfPosition (int conid, Logger logger, ArrayList<Position> positions) {

        Position currentPosition = null;

        for (Position position : positions) {
            currentPosition = position;

            if (currentPosition.getContract().conid() == conid) {
                return currentPosition.avgCost;
            }
        }
        return null;
    }

    /**
     * Derives a single usable price from a quote with two fallbacks. The midpoint is used when
     * bid, ask and mid are all positive. Otherwise the mark price is used, and if that is also 0
     * or less, the last price. Example: bid 0 and ask 1.20 skip the mid even though it is 0.60,
     * and a mark of 0 then leads to the last price.
     */
    public double get_most_accurate_price(OptionQuote underlyingDetails) {
        double current_index_midprice = (underlyingDetails.getBidprice() + underlyingDetails.getAskprice()) / 2;
        // A single missing side is enough to reject the midpoint, since half a quote would give a
        // misleading average.
        if (current_index_midprice <= 0.00 || underlyingDetails.getBidprice() <= 0.00 || underlyingDetails.getAskprice() <= 0.00) {
            current_index_midprice = underlyingDetails.getMarkprice();
        }

        // Checked again after the mark fallback, so a missing mark leads to the last price, which
        // may itself be 0.
        if (current_index_midprice <= 0.00) {
            current_index_midprice = underlyingDetails.getLastprice();
        }

        return current_index_midprice;
    }

    /**
     * Wraps one ContractDetails in a new OptionQuote, requests tick data through the batch method
     * with a one-element list and returns the first quote of the returned list.
     */
    public OptionQuote getOptionDetails(ContractDetails contract, EWrapperImpl wrapper) {
        ArrayList<OptionQuote> toFetchOption = new ArrayList<>();
        OptionQuote tmp = new OptionQuote(contract);
        toFetchOption.add(tmp);
        toFetchOption = wrapper.requestOptionTickDataForManyOptionsSyncFast(toFetchOption);
        return toFetchOption.getFirst();
    }

    /**
     * Buys one long put as a hedge in a single REL BUY order. It takes the SMART option chain of
     * trading class "SPXW" for the index from get_SPX_index and the expiry closest to 120 days
     * out. It keeps strikes below maxDistanceLP and puts whose mid is within maximum_bsh_budget,
     * then takes the one whose mid is closest to the budget. Any failed step throws before an
     * order is placed.
     */
    public void buy_About_120DTE_SPXW_BSH_LP_with_Rel_Order (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            double maximum_bsh_budget, double maxDistanceLP) {

        logger.info("Buy Black Swan Hedge");

        ContractHelper contractHelper = new ContractHelper();
        Contract underlyingContract = contractHelper.get_SPX_index();
        // Null check on the built index contract; the RuntimeException carries an empty message.
        if (underlyingContract == null) {
            logger.warning("Underlying invalid");
            throw new RuntimeException("");
        }
        logger.info("Validate: " + underlyingContract.symbol());

        ArrayList<ContractDetails> contractDetailsIndex = wrapper.fetchContractDetailsSynchronously(underlyingContract);
        ContractDetails underlyingDetails = contractDetailsIndex.getFirst();
        // Catches a null first element; an empty lookup result has already thrown from getFirst.
        if (underlyingDetails != null) {
            logger.info("Validated: " + underlyingDetails.longName());
        } else {
            logger.severe("could not find the underlying");
            throw new RuntimeException("");
        }

        OrderHelper orderHelper = new OrderHelper();

        // request tick data for the underlying
        wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(underlyingDetails.contract());

        // returns many trading classes
        ArrayList<OptionChainDetails> temp2 = wrapper.reqOptChainIndex(underlyingDetails);

        // The chain request returns many trading classes and exchanges; only the SPXW entries
        // routed via SMART are kept.
        Predicate<OptionChainDetails> filterTradingClassSPXW = chain -> Objects.equals(chain.tradingClass, "SPXW");
        Predicate<OptionChainDetails> filterExchangeSMART = chain -> Objects.equals(chain.exchange, "SMART");

        List<OptionChainDetails> filteredLists = temp2.stream()
                .filter(filterTradingClassSPXW)
                .filter(filterExchangeSMART)
                .toList();

        // getFirst throws NoSuchElementException when the filters leave nothing.
        OptionChainDetails SPXW = filteredLists.getFirst();

        Set<String> expiries = SPXW.expirations;
        Set<Double> strikes = SPXW.strikes;

        // find the expiry closest to 120 DTE
        Helpers helper = new Helpers();
        // Target date 120 days out, then the nearest expiry in the chain's set, as chosen by
        // getClosestDate.
        String date = helper.getDateFromDTE(120);
        String closestDate = helper.getClosestDate(date, expiries);

        // maxDistanceLP is compared directly with strike values, so it acts as an upper strike
        // bound; strikes equal to it are excluded.
        Predicate<Double> filterStrikes = (Double strike) -> {
            if(strike < maxDistanceLP) {
                return true;
            } else {
                return false;
            }
        };
        List<Double> putsStrikes = strikes.stream()
                .filter(filterStrikes)
                .sorted()
                .collect(Collectors.toList());

        logger.fine("puts: " + putsStrikes.toString());

        // Only put strikes are validated and quoted, for the chosen expiry.
        List<OptionQuote> tst = helper.validateStrikesAndGetGreeksSPXW(putsStrikes, "P", closestDate, logger, wrapper, false);
        // Drops puts whose mid exceeds the budget; a put with no quotes has mid 0 and passes this
        // filter.
        List<OptionQuote> filterOptions = tst.stream().filter(optionDetails -> {
            double middle = (optionDetails.getBidprice() + optionDetails.getAskprice()) / 2;
            if (middle <= maximum_bsh_budget) {
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());

        logger.info("bsh puts after price filter: ");
        for (OptionQuote details: filterOptions) {
            logger.info(details.toStringSimple());
        }

        // All remaining mids are at or below the budget, so the smallest distance to it picks the
        // most expensive put still within budget; an empty list throws NoSuchElementException.
        OptionQuote selectedLP_ForBSH = filterOptions.stream()
                .min(Comparator.comparingDouble(op -> Math.abs(((op.getBidprice() + op.getAskprice()) / 2) - maximum_bsh_budget)))
                .orElseThrow(() -> new NoSuchElementException("No Long Put with the given price found."));
        // Replaces the candidate's contract with the fully resolved one from a fresh lookup before
        // quoting and ordering.
        selectedLP_ForBSH.getDetails().contract(wrapper
                .fetchContractDetailsSynchronously(selectedLP_ForBSH.getDetails().contract())
                .getFirst().contract());
        // Re-quotes the chosen put through getOptionDetails so the log shows current prices.
        selectedLP_ForBSH = orderHelper.getOptionDetails(selectedLP_ForBSH.getDetails(), wrapper);

        logger.info("Selected Long Put as BSH:");
        logger.info(selectedLP_ForBSH.toStringSimple());

        Order order_bsh = new Order();
        order_bsh.account(account_id);
        order_bsh.usePriceMgmtAlgo(true);
        order_bsh.action(Types.Action.BUY);
        order_bsh.orderType(OrderType.REL);
        order_bsh.totalQuantity(Decimal.get(quantity));
        // REL BUY with a 0.20 offset and no price cap.
        order_bsh.auxPrice(0.20);
        order_bsh.tif(TimeInForce.GTC);
        order_bsh.orderRef("BSH for " + nickname_human);
        // Sent at once, with no parent or conditions.
        order_bsh.transmit(true);

        int shortLegOrderId2 = wrapper.placeOrderSingleSync(selectedLP_ForBSH.getDetails().contract(), order_bsh, 0);
        logger.info("Buy BSH order placed, id: " + shortLegOrderId2);
    }

    /**
     * Places a limit BUY of one option at its current ask, held with transmit(false), and returns
     * its id; no time in force is set, so the library default applies.
     */
    public int buy_option_for_ask_price_lmt_order (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, OptionQuote optionDetails, int quantity) {
        logger.info("Buy Put");

        Order order_bsh = new Order();
        order_bsh.account(account_id);
        order_bsh.usePriceMgmtAlgo(true);
        order_bsh.action(Types.Action.BUY);
        order_bsh.orderType(OrderType.LMT);
        order_bsh.totalQuantity(Decimal.get(quantity));
        order_bsh.lmtPrice(optionDetails.getAskprice());
        order_bsh.orderRef("LP for " + nickname_human);
        order_bsh.transmit(false);

        int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_bsh, 0);
        logger.info("Buy Put order placed, id: " + shortLegOrderId2);
        return shortLegOrderId2;
    }

    /**
     * Places a four-order chain on two single options. A limit BUY opens the long at ask + 0.05. A
     * pair-hedged REL SELL opens the short. A REL BUY closes the short when the index crosses the
     * short strike, and a pair-hedged REL SELL closes the long after it. Only the last order is
     * transmitted, which releases all four. Returns the short entry's id.
     */
    public int entry_order_complete_0dte_v3 (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                     OptionQuote optionDetails_long, OptionQuote optionDetails_short) {

        // The caller's contracts are switched to SMART routing before any order uses them.
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Long Order");

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.LMT);
        order_entry_long.totalQuantity(Decimal.get(quantity));

        // Pays up to 0.05 over the current ask, e.g. ask 1.20 gives a limit of 1.25.
        order_entry_long.lmtPrice(optionDetails_long.getAskprice() + 0.05);

        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        int sellLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_entry_long, 0);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        // Child of the long entry, so the short is sold only as a pair hedge of the long purchase.
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(true);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        ContractHelper contractHelper = new ContractHelper();
        Contract SPXIndex = contractHelper.get_SPX_index();
        // The index contract is resolved through a lookup so its conid and exchange can drive the
        // condition; an empty result throws.
        ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex).getFirst();

        PriceCondition protectiveCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        protectiveCondition.conId(SPX_ContractDetails.contract().conid());
        protectiveCondition.exchange(SPX_ContractDetails.contract().exchange());

        // A short call closes when the index rises above the strike, a short put when it falls
        // below; the put branch adds 0, so both use the plain strike.
        if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            protectiveCondition.isMore(true);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        } else {
            protectiveCondition.isMore(false);
            protectiveCondition.price(optionDetails_short.details.contract().strike() + 0);
        }
        exit_sl_short.conditions().add(protectiveCondition);
        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // A wide REL offset of 1.00 on the closing BUY.
        exit_sl_short.auxPrice(1.00);
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        exit_sl_short.transmit(false);
        // Parent is the short entry, so this exit exists only once the short has been sold.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");

        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        // Parent is the short exit, so the long is sold as a pair hedge of closing the short.
        order_exit_long.parentId(exitShortLegOrderId);

        // Synchronous, and its transmit(true) sends the held orders above with it.
        int buyLongLegOrderId = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        // The returned id is the short entry's, not the chain head's.
        return sellShortLegOrderId;
    }

    /**
     * Delegates to the expert variant with fixed settings: long entry offset 0.05, short entry
     * offset 0.10 and decision layer 4.
     */
    public int entry_order_complete_leg_by_leg (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            double initialMidprice_long, boolean use_time_exit, int trigger_method, OptionQuote optionDetails_long, OptionQuote optionDetails_short) {

        return entry_order_complete_leg_by_leg_expert(logger, wrapper, account_id, nickname_human, quantity, initialMidprice_long,
                use_time_exit, trigger_method, optionDetails_long, optionDetails_short, 0.05, 0.10, 4);
    }

    /**
     * Places a four-order chain on two single options, all REL: buy the long, sell the short as
     * its pair hedge, close the short on a stop condition (and optionally a time condition), then
     * sell the long as a pair hedge of that close. initialMidprice_long is used as a percentage:
     * the stop sits at the short's mid times (value + 100) / 100. Only the last order is
     * transmitted. Returns the short entry's id.
     */
    public int entry_order_complete_leg_by_leg_expert (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            double initialMidprice_long, boolean use_time_exit, int trigger_method, OptionQuote optionDetails_long,
            OptionQuote optionDetails_short, double order_offset_long, double order_offset_short, int decision_layer) {

        // route both legs via SMART
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("---");
        logger.info("Entry Long Order");

        logger.info(optionDetails_long.toStringSimple());

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.REL);
        order_entry_long.totalQuantity(Decimal.get(quantity));

        // For REL, auxPrice is the offset from the quote, given per call instead of fixed.
        order_entry_long.auxPrice(order_offset_long);

        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        // The expert placement method also takes decision_layer; all four orders of the chain go
        // through it.
        int sellLongLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_long.getDetails().contract(), order_entry_long, 0, decision_layer);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");
        logger.info(optionDetails_short.toStringSimple());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        // The short entry's own REL offset, also supplied by the caller.
        order_entry_short.auxPrice(order_offset_short);

        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), order_entry_short, 0, decision_layer);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // The closing order turns the price management algorithm off, unlike the entries.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        // Lets both order and conditions act outside regular hours.
        exit_sl_short.conditionsIgnoreRth(true);

        // Stop as a percentage over the short's mid: mid 1.00 with 150 gives 2.50; mid 0.83 with
        // 100 gives 1.66, which rounds to 1.65.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.getAskprice() +
                optionDetails_short.getBidprice())/2 * (initialMidprice_long + 100) / 100);

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // The trigger method comes from the caller, so the same chain can watch different price
        // types.
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        if (use_time_exit) {
            TimeCalc timeCalc = new TimeCalc();
            // The time condition uses today's date from TimeCalc's US Eastern clock, not the
            // option's expiry.
            var usTime = timeCalc.USEasternDateTime();
            Helpers helper = new Helpers();
            // Day offset 0 at 14:55, built by getDateforConditionUSCentralGeneric.
            String early_exit_time = helper.getDateforConditionUSCentralGeneric(LocalDate.from(usTime), 0, 14, 55);
            logger.fine("early exit date: " + early_exit_time);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(early_exit_time);
            // OR link, so the time closes the short even when the stop has not triggered.
            timeExit.conjunctionConnection(false);
            exit_sl_short.conditions().add(timeExit);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // The exit's REL offset is a percentage, 0.8, rather than an auxPrice.
        exit_sl_short.percentOffset(0.8);
        // The order reference carries the stop price so it shows in the order list; the right
        // letter is taken from the long leg's contract.
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human
                + ", SL Price: " + sl_full_price);
        exit_sl_short.transmit(false);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), exit_sl_short, 0, decision_layer);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");
        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // The only transmitted order; placing it sends the three held orders with it.
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        int buyLongLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_long.getDetails().contract(), order_exit_long, 0, decision_layer);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Sells one option and attaches a conditional REL BUY to close it. The close fires on a stop
     * at a percentage over the mid (rounded to the cent), and optionally on a late time window or
     * an underlying crossing the strike. When attach_oposite_tp_order is set, a 0.01 limit BUY
     * take-profit is also attached to the entry and becomes the order that transmits. Returns the
     * short entry's id.
     */
    public int entry_order_complete_leg_by_leg_Short_only_SPY (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                               double initialMidprice_long, boolean use_time_exit, boolean use_strike_condition, int trigger_method,
                                                               OptionQuote optionDetails_short, double rel_offset_buy_price, boolean attach_oposite_tp_order) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.toStringSimple());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // The entry's REL offset comes from the caller.
        order_entry_short.auxPrice(rel_offset_buy_price);
        order_entry_short.orderRef("Entry, " + nickname_human);
        // Held; whichever of the two later orders is transmitted sends it.
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // One-cent rounding of mid times (initialMidprice_long + 100) / 100: mid 0.42 with 100
        // gives 0.84.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails_short.getMidprice()) * (initialMidprice_long + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        if (use_time_exit) {
            TimeCalc timeCalc = new TimeCalc();
            var usTime = timeCalc.USEasternDateTime();
            Helpers helper = new Helpers();
            // Eastern-time condition string for today at 15:55; hour and minute are passed as
            // strings here.
            String early_exit_time = helper.getDateforConditionUSEasternFlexible(LocalDate.from(usTime), 0, "15", "55");
            logger.fine("early exit date: " + early_exit_time);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(early_exit_time);
            // Marked with conjunction true, so the time condition is combined with AND with the
            // price check that follows, per the comment below.
            timeExit.conjunctionConnection(true);
            exit_sl_short.conditions().add(timeExit);

            // time exit only while the option is still worth more than 0.04
            PriceCondition condition2 = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            condition2.conjunctionConnection(true);
            condition2.conId(optionDetails_short.getDetails().conid());
            condition2.exchange("SMART");
            condition2.isMore(true);
            // A price floor of 0.04 on the same option, with the caller's trigger method.
            condition2.price(0.04);
            condition2.triggerMethod(trigger_method);
            exit_sl_short.conditions().add(condition2);
        }

        if (use_strike_condition) {
            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(756733);  // hardcoded underlying conid
            downOrUpStrikeCondition.exchange("SMART");

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // A short call closes when the underlying rises above the strike, a short put when
                // it falls below.
                downOrUpStrikeCondition.isMore(true);
            } else {
                downOrUpStrikeCondition.isMore(false);
            }
            downOrUpStrikeCondition.price(optionDetails_short.details.contract().strike());
            // OR link: the strike breach fires the close on its own.
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // The exit's REL offset is a percentage, 0.8.
        exit_sl_short.percentOffset(0.8);
        exit_sl_short.orderRef("Exit, " + nickname_human
                + ", SL Price: " + sl_full_price);

        // Exactly one of the last two orders is transmitted: the take-profit when it is attached,
        // otherwise this exit.
        if (attach_oposite_tp_order) {
            exit_sl_short.transmit(false);
        } else {
            exit_sl_short.transmit(true);
        }
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        if (attach_oposite_tp_order) {
            Order oposite_tp_order = new Order();
            oposite_tp_order.account(account_id);
            oposite_tp_order.action(Types.Action.BUY);
            oposite_tp_order.orderType(OrderType.LMT);
            // Buys back at 0.01, closing the short only once it is nearly worthless.
            oposite_tp_order.lmtPrice(0.01);
            oposite_tp_order.orderRef("TP for " + nickname_human);
            oposite_tp_order.transmit(true);
            oposite_tp_order.totalQuantity(Decimal.get(quantity));
            // Child of the entry, not of the stop exit, so both exits hang off the entry side by
            // side.
            oposite_tp_order.parentId(sellShortLegOrderId);

            int oposite_tp_order_id = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), oposite_tp_order, 0);
            logger.fine("tp order placed, id: " + oposite_tp_order_id);
        }

        return sellShortLegOrderId;
    }

    /**
     * Sells one option with a REL entry (offset 0.10) and attaches a REL BUY close. The close
     * fires on a stop at initialMidprice_long percent over the mid (five-cent rounded). It can
     * also fire when a fixed underlying crosses the strike, or on an optional take-profit at
     * my_radom_tp_price percent under the mid. The close is transmitted and releases the entry.
     * Returns the entry's id.
     */
    public int entry_order_complete_leg_by_leg_Short_only_SPXW (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                             double initialMidprice_long, boolean use_strike_condition,
                                                             double my_radom_tp_price, OptionQuote optionDetails_short) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.toStringSimple());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.auxPrice(0.10);
        order_entry_short.orderRef("Entry, " + nickname_human);
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Mid 1.30 with 100 gives 2.60; with 50 it gives 1.95.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.getMidprice()) * (initialMidprice_long + 100) / 100);
        logger.info("SL Price: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // Fixed trigger method 4 for the stop, not a parameter as in the SPY variant.
        sl_condition.triggerMethod(4);
        exit_sl_short.conditions().add(sl_condition);

        if (use_strike_condition) {
            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(416904);  // hardcoded underlying conid
            // This strike condition names the CBOE exchange, where the SPY variant uses SMART.
            downOrUpStrikeCondition.exchange("CBOE");

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // A call closes on a rise above the strike, a put on a fall below it.
                downOrUpStrikeCondition.isMore(true);
            } else {
                downOrUpStrikeCondition.isMore(false);
            }
            downOrUpStrikeCondition.price(optionDetails_short.details.contract().strike());
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        // A value of 0 or less skips the take-profit condition.
        if (my_radom_tp_price > 0) {
            // Mid 2.00 with 50 gives a trigger below 1.00; mid 1.37 with 40 gives 0.822, which
            // rounds to 0.80.
            double tp_price = roundToFiveCentAndTwoDigits(optionDetails_short.getMidprice() * (1 - (my_radom_tp_price / 100)));
            logger.info("TP Price: " + tp_price);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_short.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            tp_condition.price(tp_price);
            // The take-profit uses trigger method 1, unlike the stop's 4.
            tp_condition.triggerMethod(1);
            exit_sl_short.conditions().add(tp_condition);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // REL percentage offset 0.9 on the close.
        exit_sl_short.percentOffset(0.9);
        exit_sl_short.orderRef("Exit, " + nickname_human
                + ", SL Price: " + sl_full_price);
        // Transmitted, so it sends the held entry with it.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Places the same four-order REL chain as the leg-by-leg entries, but the stop on the short is
     * a fixed dollar distance above its mid rather than a percentage. Example: a mid of 1.00 with
     * draw_point_distance_from_entry 0.50 gives a trigger above 1.50. Returns the short entry's
     * id.
     */
    public int entry_order_complete_leg_by_leg_by_dollar_amount (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                               double draw_point_distance_from_entry, int trigger_method, OptionQuote optionDetails_long, OptionQuote optionDetails_short) {

        // route both legs via SMART
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Long Order");

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.REL);
        order_entry_long.totalQuantity(Decimal.get(quantity));
        // REL BUY of the long with a 0.05 offset.
        order_entry_long.auxPrice(0.05);
        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        int sellLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_entry_long, 0);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        // Pair hedge of the long entry, so the short is sold against it.
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        // Additive stop: mid 0.87 plus 0.40 gives 1.27, which five-cent rounding turns into 1.25.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.getAskprice() +
                optionDetails_short.getBidprice())/2 + draw_point_distance_from_entry);

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // The trigger method comes from the caller.
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.percentOffset(0.8);
        // Both a percentage offset and a 0.3 auxPrice are set on this REL exit.
        exit_sl_short.auxPrice(0.3);
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human
                + ", SL Price: " + sl_full_price);
        exit_sl_short.transmit(false);
        // The short exit hangs off the short entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");

        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        // The long exit hangs off the short exit, and its transmit(true) releases the chain.
        order_exit_long.parentId(exitShortLegOrderId);

        int buyLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Sells one option with a REL entry and attaches two closing BUYs to it: a REL stop that fires
     * when the option trades above 180% of its mid, and a 70% limit take-profit. Prices above 2.9
     * use ten-cent rounding, lower ones five cents. The take-profit is transmitted and releases
     * all three. Returns the entry's id.
     */
    public int entry_order_0dte_short_put (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                   OptionQuote optionDetails) {

        // The caller's contract is switched to SMART routing first.
        optionDetails.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry for " + nickname_human);
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("SL Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        double sl_full_price = 0;
        // Mid 2.00 gives 3.60, above 2.9, so ten-cent rounding keeps 3.6; mid 1.00 gives 1.80,
        // under the limit, so five cents keeps 1.80.
        if (((optionDetails.getAskprice() +
                optionDetails.getBidprice())/2 * (180) / 100) > 2.9) {
            sl_full_price = roundToTenCentAndTwoDigits((optionDetails.getAskprice() +
                    optionDetails.getBidprice())/2 * (180) / 100);
        } else {
            sl_full_price = roundToFiveCentAndTwoDigits((optionDetails.getAskprice() +
                    optionDetails.getBidprice())/2 * (180) / 100);
        }

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // The stop uses trigger method 1.
        sl_condition.triggerMethod(1);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.totalQuantity(Decimal.get(quantity));
        // The stop's REL offset is 0.5.
        exit_sl_short.auxPrice(0.5);
        exit_sl_short.orderRef("Exit for " + nickname_human
                + ", SL Price: " + sl_full_price);
        exit_sl_short.transmit(false);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        Order exit_tp_short = new Order();
        exit_tp_short.account(account_id);
        exit_tp_short.usePriceMgmtAlgo(true);
        exit_tp_short.action(Types.Action.BUY);
        exit_tp_short.orderType(OrderType.LMT);

        double tp_price = 0;
        // Take-profit at 70% of mid: mid 5.00 gives 3.50, above 2.9, so ten-cent rounding applies;
        // mid 1.00 gives 0.70 on the five-cent grid.
        if (((optionDetails.getAskprice() +
                optionDetails.getBidprice())/2 * (70) / 100) > 2.9) {
            tp_price = roundToTenCentAndTwoDigits((optionDetails.getAskprice() +
                    optionDetails.getBidprice())/2 * (70) / 100);
        } else {
            tp_price = roundToFiveCentAndTwoDigits((optionDetails.getAskprice() +
                    optionDetails.getBidprice())/2 * (70) / 100);
        }

        logger.info("TP Price short leg: " + tp_price);
        exit_tp_short.lmtPrice(tp_price);
        exit_tp_short.orderRef("Exit for " + nickname_human
                + ", TP Price: " + tp_price);
        // Last of the three; transmitting it sends the held entry and stop.
        exit_tp_short.transmit(true);
        exit_tp_short.totalQuantity(Decimal.get(quantity));
        exit_tp_short.parentId(sellShortLegOrderId);

        int tpShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_tp_short, 0);
        logger.fine("tp order placed, id: " + tpShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Places the four-order leg-by-leg chain and records each order, its id and its contract in a
     * SingleLegBPSOrders, so the caller can later change them. updateRelOrderPrice is one such
     * use. The long is opened by a limit BUY at ask + 0.05. The stop is based on the short's bid +
     * 0.10 rather than its mid.
     */
    public SingleLegBPSOrders entry_order_complete_leg_by_leg_return_orders_old (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                                                 double initialMidprice_long, boolean use_time_exit, int trigger_method, OptionQuote optionDetails_long,
                                                                                 OptionQuote optionDetails_short) {

        SingleLegBPSOrders spread = new SingleLegBPSOrders();
        // route both legs via SMART
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Long Order");

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.LMT);
        order_entry_long.totalQuantity(Decimal.get(quantity));
        // Example: ask 2.40 gives a limit of 2.45.
        order_entry_long.lmtPrice(optionDetails_long.getAskprice() + 0.05);
        order_entry_long.orderRef("Entry L" + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        int buyLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_entry_long, 0);
        logger.info("Entry Long Order placed, id: " + buyLongLegOrderId);
        spread.setLp_entry_id(buyLongLegOrderId);
        spread.setLp(optionDetails_long.getDetails().contract());
        // Stores the Order object itself, so later changes made through the record act on this
        // instance.
        spread.setLp_entry(order_entry_long);


        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry S" + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        order_entry_short.parentId(buyLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);
        spread.setSp_entry_id(sellShortLegOrderId);
        spread.setSp(optionDetails_short.getDetails().contract());
        spread.setSp_entry(order_entry_short);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Bid 1.00 plus 0.10, scaled by (100 + 100) / 100, gives 2.20.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.getBidprice() + 0.10) * (initialMidprice_long + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        if (use_time_exit) {
            TimeCalc timeCalc = new TimeCalc();
            var usTime = timeCalc.USEasternDateTime();
            Helpers helper = new Helpers();
            // Today's date from TimeCalc's US Eastern clock at 14:55, as in the expert variant.
            String early_exit_time = helper.getDateforConditionUSCentralGeneric(LocalDate.from(usTime), 0, 14, 55);
            logger.fine("early exit date: " + early_exit_time);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(early_exit_time);
            timeExit.conjunctionConnection(false);
            // Shares the OR link with the stop, so either one closes the short.
            exit_sl_short.conditions().add(timeExit);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.auxPrice(0.3);
        exit_sl_short.orderRef("Exit S" + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human
                + ", SL Price: " + sl_full_price);
        exit_sl_short.transmit(false);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);
        spread.setSp_exit_id(exitShortLegOrderId);
        // The stop exit recorded here keeps its conditions list, which updateRelOrderPrice
        // rewrites.
        spread.setSp_exit(exit_sl_short);


        logger.info("Exit Long Order");

        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        order_exit_long.outsideRth(true);
        // The long exit may also run outside regular hours, with its conditions.
        order_exit_long.conditionsIgnoreRth(true);
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit L" + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        // Synchronous and transmitted, so it sends the three held orders; the record is complete
        // once it returns.
        int exitLongLegOrderId = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + exitLongLegOrderId);
        spread.setLp_exit_id(exitLongLegOrderId);
        spread.setLp_exit(order_exit_long);
        return spread;
    }

    /**
     * Re-places an existing order with a new trigger price on its first condition, reusing the
     * order's own id so the order is modified, not duplicated. The first condition must be a
     * PriceCondition, as the stop is in the orders built by
     * entry_order_complete_leg_by_leg_return_orders_old. An empty list throws
     * IndexOutOfBoundsException and another condition type throws ClassCastException.
     */
    public int updateRelOrderPrice (Logger logger, EWrapperImpl wrapper, double newPrice, OptionQuote optionDetails, Order orderExistend) {

        logger.info("update order price, id+ " + orderExistend.orderId());
        PriceCondition sl_condition = (PriceCondition) orderExistend.conditions().get(0);
        sl_condition.price(newPrice);
        // Removing and re-adding the same object moves it to the end of the list, so with several
        // conditions their order changes after each update.
        orderExistend.conditions().remove(0);
        orderExistend.conditions().add(sl_condition);

        // The third argument passes the existing order id, which identifies the order to modify.
        int orderID = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), orderExistend, orderExistend.orderId());
        logger.info("Update price order placed, id: " + orderID);
        return orderID;
    }

    /**
     * Places the four-order leg-by-leg chain, but the short is closed only on index levels, with
     * no stop on the option's price. The close fires when the index crosses the short strike. When
     * itm_price is not 0, it can also fire when the index is back on the other side of itm_price.
     * Returns the short entry's id.
     */
    public int entry_order_complete_leg_by_leg_itm_only (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            OptionQuote optionDetails_long, OptionQuote optionDetails_short, double itm_price) {

        // route both legs via SMART
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Long Order");

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.LMT);
        order_entry_long.totalQuantity(Decimal.get(quantity));

        // Pays up to 0.05 over the ask, as in the v3 entry.
        order_entry_long.lmtPrice(optionDetails_long.getAskprice() + 0.05);

        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        int sellLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_entry_long, 0);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        ContractHelper contractHelper = new ContractHelper();
        Contract SPXIndex = contractHelper.get_SPX_index();
        // Index details resolved by lookup; both index conditions take their conid and exchange
        // from it.
        ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex).getFirst();

        // attach strike condition
        PriceCondition protectiveCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        protectiveCondition.conId(SPX_ContractDetails.contract().conid());
        protectiveCondition.exchange(SPX_ContractDetails.contract().exchange());

        // decide if trade is call or put
        if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            // Call: fires above the strike; put: below it.
            protectiveCondition.isMore(true);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        } else {
            protectiveCondition.isMore(false);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        }
        exit_sl_short.conditions().add(protectiveCondition);

        // additional itm condition
        if (itm_price != 0) {
            PriceCondition itm_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            itm_condition.conId(SPX_ContractDetails.contract().conid());
            itm_condition.exchange(SPX_ContractDetails.contract().exchange());

            // The extra condition points the opposite way from the strike condition: for a call
            // with strike 5100 and itm_price 5080 it fires below 5080, for a put above itm_price.
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                itm_condition.isMore(false);
                itm_condition.price(itm_price);
            } else {
                itm_condition.isMore(true);
                itm_condition.price(itm_price);
            }
            exit_sl_short.conditions().add(itm_condition);
        }


        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // REL offset 0.30 on the closing BUY.
        exit_sl_short.auxPrice(0.30);
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        exit_sl_short.transmit(false);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");

        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        // Synchronous and transmitted, so it sends the held orders above.
        int buyLongLegOrderId = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Sells one option with a REL entry (offset 0.03) and attaches a REL stop BUY that fires when
     * the option trades above five times its mid, rounded to the cent; e.g. mid 0.40 gives 2.00.
     * The stop is transmitted and sends the entry. Returns the entry's id.
     */
    public int entry_order_complete_leg_naked_short_with_sl (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                               OptionQuote optionDetails) {

        // route via SMART
        optionDetails.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.auxPrice(0.03);
        order_entry_short.orderRef("Entry Short " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Mid times 500/100: a mid of 0.37 gives 1.85.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.getAskprice() + optionDetails.getBidprice())/2 * (500) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // Trigger method 1.
        sl_condition.triggerMethod(1);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.auxPrice(0.05);
        exit_sl_short.orderRef("Exit Short " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Transmitted; it sends the held entry with it.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Same entry-and-stop pair as entry_order_complete_leg_naked_short_with_sl, with the entry
     * offset, exit offset and stop percentage supplied by the caller. The stop fires at mid times
     * (sl_offset + 100) / 100, so mid 0.50 with sl_offset 200 gives 1.50. Returns the entry's id.
     */
    public int entry_order_complete_leg_naked_short_with_sl_generic (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            OptionQuote optionDetails, double entry_offset, double exit_offset, double sl_offset) {

        // route via SMART
        optionDetails.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // Both a percentage offset of 0.5 and the caller's auxPrice are set on the REL entry.
        order_entry_short.percentOffset(0.5);
        order_entry_short.auxPrice(entry_offset);
        order_entry_short.orderRef(nickname_human + ", Entry S" + optionDetails.getDetails().contract().right().getApiString());
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);
        // The stop is GTC, while the entry sets no time in force and uses the library default.
        exit_sl_short.tif(TimeInForce.GTC);

        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.getAskprice() + optionDetails.getBidprice())/2 * (sl_offset + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // Trigger method 7.
        sl_condition.triggerMethod(7);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.percentOffset(0.8);
        // The exit carries percentOffset 0.8 together with the caller's exit_offset.
        exit_sl_short.auxPrice(exit_offset);
        exit_sl_short.orderRef(nickname_human + ", Exit S" + optionDetails.getDetails().contract().right().getApiString() + ", SL: " + sl_full_price);
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Entry-and-stop pair for options on futures, with market orders for both. The stop BUY fires
     * when the option trades above mid times (sl_offset + 100) / 100, e.g. mid 12.00 with 100
     * gives 24.00. The condition names the CME exchange, and the caller's contract is used without
     * switching it to SMART. Returns the entry's id.
     */
    public int entry_order_complete_leg_naked_short_with_sl_future_options (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            OptionQuote optionDetails, double sl_offset) {

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        // A market entry, so no limit or offset is set and the fill price is whatever is
        // available.
        order_entry_short.orderType(OrderType.MKT);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.outsideRth(true);
        order_entry_short.orderRef(nickname_human + ", Entry S" + optionDetails.getDetails().contract().right().getApiString());
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        // The close is a market BUY too once the condition fires.
        exit_sl_short.orderType(OrderType.MKT);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.getAskprice() + optionDetails.getBidprice())/2 * (sl_offset + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("CME");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // Trigger method 7, as in the generic naked short.
        sl_condition.triggerMethod(7);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.orderRef(nickname_human + ", Exit S" + optionDetails.getDetails().contract().right().getApiString() + ", SL: " + sl_full_price);
        // Transmitted; it sends the held market entry with it.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Places a held limit BUY at the option's ask and returns its id; the orders built here and in
     * buy_option_for_ask_price_lmt_order have the same fields.
     */
    public int sell_option_for_mid_offset_price_lmt_order (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, OptionQuote optionDetails, int quantity) {
        logger.info("Buy Put");

        Order order_bsh = new Order();
        order_bsh.account(account_id);
        order_bsh.usePriceMgmtAlgo(true);
        order_bsh.action(Types.Action.BUY);
        order_bsh.orderType(OrderType.LMT);
        order_bsh.totalQuantity(Decimal.get(quantity));
        order_bsh.lmtPrice(optionDetails.getAskprice());
        order_bsh.orderRef("LP for " + nickname_human);
        order_bsh.transmit(false);

        int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_bsh, 0);
        logger.info("Buy Put order placed, id: " + shortLegOrderId2);
        return shortLegOrderId2;
    }

    /**
     * Polls the wrapper's open-order list once a second until the order is Filled, Inactive or
     * Cancelled, or until timeOutInMinutes * 60 polls have passed. It then waits 2 s and cancels
     * the order if it is not filled. It waits 1 s more and returns the order's latest details. If
     * the order cannot be found after polling, it is cancelled and a RuntimeException with the
     * localized "entry_not_filled" text is thrown.
     */
    public OpenOrderDetails waitForOrderToBeFilledOrCancel (int orderId, int timeOutInMinutes, EWrapperImpl wrapper, Logger logger, LanguageLoader ll) {
        // wait for an order being filled
        OpenOrderDetails currentOrder;
        // One poll per second: 2 minutes gives 120 polls, about 120 s; 0 skips polling and goes
        // straight to the final check.
        int maxloops = timeOutInMinutes * 60; // x * 60sec
        int count = 0;
        while (count < maxloops) {
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
            if (currentOrder != null) {
                // Logs on the first poll and every fifth after it, so a long wait does not flood
                // the log.
                if (count % 5 == 0 || count == 1) {
                    logger.info("Order: " + orderId + ", status: " + currentOrder.getStatus() + ", filled: " + currentOrder.getFilled() + ", remaining: " + currentOrder.getRemaining());
                }

                if (currentOrder.getStatus().equals(("Filled"))) {
                    break;
                }
                // These two statuses end the wait early, like Filled, but the order is then
                // treated as not filled below.
                if (currentOrder.getStatus().equals(("Inactive"))
                || currentOrder.getStatus().equals(("Cancelled"))
                    ) {
                    logger.warning("order canceled by the system");
                    break;
                }

            } else {
                logger.fine("current order is null");
            }
        }

        // Grace period so a fill that lands right after the timeout is still seen before
        // cancelling.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("request current order");
        currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
        if (currentOrder != null) {
            // Anything other than Filled, partly filled included, is cancelled here.
            if (!currentOrder.getStatus().equals(("Filled"))) {
                logger.info("request cancel order");
                wrapper.cancelOrderbyId(orderId);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // Not in the list: cancel by id and abort, so the caller never continues with a
            // missing entry.
            logger.info("requested order is null");
            wrapper.cancelOrderbyId(orderId);
            throw new RuntimeException(ll.getStringById("entry_not_filled"));
        }

        // Pause after a possible cancel so the re-read below reflects it.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Read again so the caller gets the status after a cancel, with average fill price and
        // filled amount.
        currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
        logger.info("Price: " + currentOrder.getAvgFillPrice() + ", Quantity: " + currentOrder.getFilled());
        logger.fine("Order: " + orderId + ", Status: " + currentOrder.getStatus());
        return currentOrder;
    }

    /**
     * Places a limit SELL entry on one contract and, depending on props, a limit BUY take-profit
     * and a stop BUY as its children. All prices follow roundAccordingToMinTickSize. Transmission
     * is passed down the chain so only the last order placed carries auto_transmit and the earlier
     * ones are held. Reads account_id, attach_tp_order, attach_sl_order, auto_transmit, tp_target,
     * sl_target and the tp_/sl_order_outside_rht flags. Returns the entry's id.
     */
    public int NakedShortMKT (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                              PropertiesConfiguration props, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(props.getString("account_id"));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.SELL);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        // The entry limit itself is snapped to the contract's tick grid first.
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry Short Put");
        // the entry is held back while child orders are still to be attached
        if (!props.getBoolean("attach_tp_order") && !props.getBoolean("attach_sl_order")) {
            // With no children the entry is the last order and carries auto_transmit itself.
            order_entry.transmit(props.getBoolean("auto_transmit"));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (props.getBoolean("attach_tp_order")) {
            Order tp_order = new Order();
            tp_order.account(props.getString("account_id"));
            tp_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("tp_order_outside_rht")) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.BUY);
            tp_order.orderType(OrderType.LMT);
            // Take-profit below the entry price for the short: 2.00 with tp_target 50 gives 1.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - props.getDouble("tp_target")/100));
            logger.info("TP Price short leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            // When a stop follows, the take-profit is held so the stop can be the transmitting
            // order.
            if (props.getBoolean("attach_sl_order")) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(props.getBoolean("auto_transmit"));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (props.getBoolean("attach_sl_order")) {
            Order sl_order = new Order();
            sl_order.account(props.getString("account_id"));
            sl_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.BUY);
            // A plain stop order: auxPrice is the stop price, with no price condition.
            sl_order.orderType(OrderType.STP);
            // Stop above the entry price: 2.00 with sl_target 100 gives 4.00.
            sl_order.auxPrice(roundAccordingToMinTickSize(contractDetails, limit_price * (1 + props.getDouble("sl_target")/100)));
            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // Always last when present, so it carries auto_transmit for the whole chain.
            sl_order.transmit(props.getBoolean("auto_transmit"));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Mirror of NakedShortMKT for a long entry: limit BUY entry, limit SELL take-profit above and
     * stop SELL below, with the same transmit chain and props keys. Example: limit 2.00 with
     * tp_target 50 and sl_target 25 gives a take-profit at 3.00 and a stop at 1.50.
     */
    public int NakedLongMKT (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                             PropertiesConfiguration props, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(props.getString("account_id"));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.BUY);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry");
        // the entry is held back while child orders are still to be attached
        if (!props.getBoolean("attach_tp_order") && !props.getBoolean("attach_sl_order")) {
            order_entry.transmit(props.getBoolean("auto_transmit"));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (props.getBoolean("attach_tp_order")) {
            Order tp_order = new Order();
            tp_order.account(props.getString("account_id"));
            tp_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("tp_order_outside_rht")) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            // Above the entry for a long: 2.00 with 50 gives 3.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + props.getDouble("tp_target")/100));
            logger.info("TP Price long leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            // Held when a stop follows, leaving the stop to transmit.
            if (props.getBoolean("attach_sl_order")) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(props.getBoolean("auto_transmit"));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (props.getBoolean("attach_sl_order")) {
            Order sl_order = new Order();
            sl_order.account(props.getString("account_id"));
            sl_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.SELL);
            sl_order.orderType(OrderType.STP);
            // Stop below the entry: 2.00 with sl_target 25 gives 1.50; an sl_target of 100 gives
            // 0.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - props.getDouble("sl_target")/100));
            logger.info("SL Price long leg: " + sl_price);
            sl_order.auxPrice(sl_price);
            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            sl_order.transmit(props.getBoolean("auto_transmit"));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Like NakedShortMKT, but the stop is a conditional REL BUY instead of a STP order. The REL
     * offset comes from naked_rel_offset_percent. The order becomes active when the contract's
     * price rises above limit_price times (1 + sl_target / 100), rounded to the tick grid. Entry,
     * take-profit and transmit chain are the same.
     */
    public int NakedShortREL (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                              PropertiesConfiguration props, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(props.getString("account_id"));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.SELL);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry");
        // the entry is held back while child orders are still to be attached
        if (!props.getBoolean("attach_tp_order") && !props.getBoolean("attach_sl_order")) {
            order_entry.transmit(props.getBoolean("auto_transmit"));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (props.getBoolean("attach_tp_order")) {
            Order tp_order = new Order();
            tp_order.account(props.getString("account_id"));
            tp_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("tp_order_outside_rht")) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.BUY);
            tp_order.orderType(OrderType.LMT);
            // 2.00 with tp_target 50 gives 1.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - props.getDouble("tp_target")/100));
            logger.info("TP Price short leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            if (props.getBoolean("attach_sl_order")) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(props.getBoolean("auto_transmit"));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (props.getBoolean("attach_sl_order")) {
            Order sl_order = new Order();
            sl_order.account(props.getString("account_id"));
            sl_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.BUY);
            sl_order.orderType(OrderType.REL);
            // The configured percentage is divided by 100 before use: 5 gives 0.05.
            sl_order.percentOffset(props.getDouble("naked_rel_offset_percent") / 100);
            // A met condition activates the REL order rather than cancelling it.
            sl_order.conditionsCancelOrder(false);
            // Used as the trigger level of the condition, not as an order price; 2.00 with
            // sl_target 100 gives 4.00.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + props.getDouble("sl_target")/100));
            logger.info("SL Price short leg: " + sl_price);

            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(contractDetails.contract().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            sl_condition.price(sl_price);
            // Evaluating the condition outside regular hours follows the same flag as outsideRth.
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.conditionsIgnoreRth(true); }
            sl_order.conditions().add(sl_condition);

            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // Last order of the chain, so it carries auto_transmit.
            sl_order.transmit(props.getBoolean("auto_transmit"));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Long mirror of NakedShortREL: limit BUY entry, limit SELL take-profit above it, and a
     * conditional REL SELL stop that becomes active when the contract's price falls below
     * limit_price times (1 - sl_target / 100).
     */
    public int NakedLongREL (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                             PropertiesConfiguration props, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(props.getString("account_id"));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.BUY);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry Long Put");
        // the entry is held back while child orders are still to be attached
        if (!props.getBoolean("attach_tp_order") && !props.getBoolean("attach_sl_order")) {
            order_entry.transmit(props.getBoolean("auto_transmit"));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (props.getBoolean("attach_tp_order")) {
            Order tp_order = new Order();
            tp_order.account(props.getString("account_id"));
            tp_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("tp_order_outside_rht")) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            // 2.00 with tp_target 50 gives 3.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + props.getDouble("tp_target")/100));
            logger.info("TP Price long leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            if (props.getBoolean("attach_sl_order")) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(props.getBoolean("auto_transmit"));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (props.getBoolean("attach_sl_order")) {
            Order sl_order = new Order();
            sl_order.account(props.getString("account_id"));
            sl_order.usePriceMgmtAlgo(true);
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.SELL);
            sl_order.orderType(OrderType.REL);
            sl_order.percentOffset(props.getDouble("naked_rel_offset_percent") / 100);
            sl_order.conditionsCancelOrder(false);
            // 2.00 with sl_target 25 gives 1.50.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - props.getDouble("sl_target")/100));
            logger.info("SL Price long leg: " + sl_price);

            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(contractDetails.contract().conid());
            sl_condition.exchange("SMART");
            // The condition fires on a fall below the level, where the short version waits for a
            // rise.
            sl_condition.isMore(false);
            sl_condition.price(sl_price);
            if (props.getBoolean("sl_order_outside_rht")) { sl_order.conditionsIgnoreRth(true); }
            sl_order.conditions().add(sl_condition);

            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            sl_order.transmit(props.getBoolean("auto_transmit"));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Places a held market SELL of a CASH contract on the FXCONV exchange for the given symbol and
     * currency; transmit(false) leaves it waiting, and the returned id is discarded.
     */
    public void currencyConv (EWrapperImpl wrapper, PropertiesConfiguration props, String currency, String symbol, int quantity,
                              Logger logger) {

        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.CASH);
        contract.currency(currency);
        contract.exchange("FXCONV");

        Order order = new Order();
        order.account(props.getString("account_id"));
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.SELL);
        order.orderType(OrderType.MKT);
        order.totalQuantity(Decimal.get(quantity));
        order.transmit(false);

        wrapper.placeOrderSingleSync(contract, order, 0);
    }

    /**
     * Attaches a limit BUY take-profit to an existing parent order, priced tp_percent below the
     * option's mid and snapped to five cents. Example: mid 2.00 with tp_percent 50 gives 1.00. It
     * is transmitted, so any held parent chain is sent with it.
     */
    public void appendTPOrder (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, OptionQuote optionDetails, int quantity,
                               int parentOrderId, int tp_percent) {

        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.action(Types.Action.BUY);
        tp_order.orderType(OrderType.LMT);
        // Dividing by 100.0 keeps the division in floating point; with the int tp_percent,
        // dividing by 100 would give 0 for any value below 100 and leave the price at the full
        // mid.
        double tp_price = roundToFiveCentAndTwoDigits(optionDetails.getMidprice() * (1 - tp_percent / 100.0));
        logger.info("TP Price: " + tp_price);
        tp_order.lmtPrice(tp_price);
        tp_order.orderRef("TP, " + nickname_human);
        tp_order.transmit(true);
        tp_order.totalQuantity(Decimal.get(quantity));
        // The caller supplies the parent id, so this order only goes active once that order has
        // executed.
        tp_order.parentId(parentOrderId);

        int tpOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), tp_order, 0);
        logger.fine("tp order placed, id: " + tpOrderId);
    }
}
