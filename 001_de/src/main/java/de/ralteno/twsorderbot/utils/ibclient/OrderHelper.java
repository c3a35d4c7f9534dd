/*
 * Turns option quotes, strategy parameters and stored settings into Interactive Brokers orders and
 * places them through EWrapperImpl. Small rounding helpers put every computed price on a one-cent,
 * five-cent, ten-cent, quarter or whole-point grid before it becomes a limit, stop or condition
 * price. Entry methods build a single option contract or a BAG combo from the quotes' conids and
 * price it from bid/ask mids plus an offset. Many of them attach exits as child orders:
 * conditional REL or MKT buy-backs triggered by option prices, index levels or clock times, LMT
 * take-profits and STP stops. Entry methods return an order id, and waitForOrderToBeFilledOrCancel
 * polls the wrapper's open-order list for such an id until it fills, dies or times out, cancelling
 * it if it has not filled. The remaining helpers look up orders and positions by id or conid,
 * cancel or buy back a single option, and ask TWS for a what-if margin figure.
 */
package de.ralteno.twsorderbot.utils.ibclient;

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

import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderDetails;
import de.ralteno.twsorderbot.utils.Position;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Builds Interactive Brokers API orders for the bot's option strategies and hands them to
 * EWrapperImpl for placement. The class has no fields, so every instance behaves the same.
 * Throughout the file, an order placed with transmit(false) stays in TWS until a later order of
 * the same chain is placed with transmit(true), which then sends the whole chain. The last order
 * placed in each chain therefore decides whether anything goes live. Pair-hedge children (HedgeType.Pair, hedgeParam "1") point
 * at the previous order through parentId, so each id returned by a placement call must be passed
 * on unchanged.
 */
public class OrderHelper {

    /**
     * Snaps a price to the nearest 0.05 by scaling by 20, rounding to a whole number and scaling
     * back, then formats it to two decimals and parses it again, so the result is the double
     * nearest to a two-decimal string. Example: 1.23 → 24.6 → 25 → 1.25. Math.round rounds halves
     * upward, so a negative credit such as −2.125 gives −42.5 → −42 → −2.10, not −2.15.
     */
    public double roundToFiveCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 20.0) / 20.0;
        // Locale.US fixes the decimal point: under a locale with a comma separator the formatted
        // text would read "1,25", and Double.parseDouble would throw NumberFormatException on it.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Plain cent rounding without the format round trip, used here for condition prices. Example:
     * 2.346 → 234.6 → 235 → 2.35; a whole number such as 4950.0 passes through unchanged.
     */
    public double roundToOneCent(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Same scale, round, format and parse steps as the five-cent helper, on a 0.01 grid. Example:
     * 1.234 → 123.4 → 123 → 1.23. This is the grid chosen by tick_rounding "1cent" in the entry
     * methods.
     */
    public double roundToOneCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 100.0) / 100.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Chooses the rounding grid from the contract itself: SPX and RUT underlyings always get ten
     * cents whatever their minTick says; otherwise a minTick of 0.01 gives cents, 0.05 gives five
     * cents, and any other value, such as 0.1 or 0.001, falls through to ten cents.
     */
    public double roundAccordingToMinTickSize(ContractDetails contractDetails, double value) {
        // underSymbol must not be null, since equals is called on it. This check comes first, so
        // it overrides the contract's own minTick for these two symbols.
        if (contractDetails.underSymbol().equals("SPX") || contractDetails.underSymbol().equals("RUT")) {
            return roundToTenCentAndTwoDigits(value);
        }
        // The comparison is on the text of the double: String.valueOf(0.01) is "0.01", so only an
        // exact 0.01 matches. Example: minTick 0.05 with a value of 2.37 reaches the next branch
        // and gives 47.4 → 47 → 2.35.
        if (String.valueOf(contractDetails.minTick()).equals("0.01")) {
            return roundToOneCentAndTwoDigits(value);
        }
        if (String.valueOf(contractDetails.minTick()).equals("0.05")) {
            return roundToFiveCentAndTwoDigits(value);
        }
        // Fallback for every other tick size. Example: 1.46 → 14.6 → 15 → 1.50.
        return roundToTenCentAndTwoDigits(value);
    }

    /**
     * Quarter grid by scaling with 4. Example: 1.30 → 5.2 → 5 → 1.25, and 1.40 → 5.6 → 6 → 1.50.
     */
    public double roundToTwentyFiveCentAndTwoDigits(double value) {
        double roundedValue = Math.round(value * 4.0) / 4.0;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", symbols);
        String formattedValue = decimalFormat.format(roundedValue);
        return Double.parseDouble(formattedValue);
    }

    /**
     * Ten-cent grid by scaling with 10. Example: 1.42 → 14.2 → 14 → 1.40, and 1.46 → 14.6 → 15 →
     * 1.50. Used for SPX and RUT through roundAccordingToMinTickSize and for larger stops in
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
     * Rounds to a whole point, halves upward: 4950.396 → 4950.0 and 4512.5 → 4513.0. The factor
     * 1.0 leaves the value unchanged; only the Math.round step acts. Used for index trigger
     * levels.
     */
    public double roundToIntegerValue(double value) {
        return (double) Math.round(value * 1.0) / 1.0;
    }

    /**
     * Two-leg credit spread as one BAG order: the option passed as optionDetails_long is sold and
     * the one passed as optionDetails_short is bought. The combo is bought at a limit made from
     * the mids, an offset and the chosen grid. The order goes out per auto_transmit, and the
     * method pauses one second before returning the entry id.
     */
    public int EntryCSwithLimitOrderGeneric (OptionQuote optionDetails_long, OptionQuote optionDetails_short, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                          String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        // Formatter for the log lines only; Locale.US keeps a decimal point in the logged prices.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // A BAG contract carries only symbol, secType, currency and exchange; the options
        // themselves are named through the combo legs' conids below.
        contract.symbol(symbol);
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_long.getDetails().conid());
        // Ratio 1 on every leg, so one combo unit holds one option of each side and quantity
        // counts combo units.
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
        // After the minus the value is the bought leg's mid minus the sold leg's mid, which is the
        // price of buying this BAG. Example: sold mid 2.00, bought mid 0.80 → 0.80 − 2.00 = −1.20,
        // a credit of 1.20.
        double midprice_combo_raw2 = -midprice_combo_raw;    // add a minus for credit trades

        logger.info("midprice: " + df.format(midprice_combo_raw2));

        double midprice_combo;
        // limit_increase_ticks is added as a price amount, not multiplied by a tick size: 0.05
        // moves −1.20 to −1.15, asking for five cents less credit. A value of 0 only skips the
        // extra log line, since adding 0 would give the same price.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        double rounded_midprice_combo;
        // Any tick_rounding other than exactly "1cent", including a different case, falls to the
        // five-cent grid; a null value throws NullPointerException here, before anything is
        // placed.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        // BUY even for a credit spread: the negative limit price is what makes the combo collect
        // premium.
        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        // DAY, so an entry that does not fill expires with the session.
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // With auto_transmit false the order is created in TWS but held until it is transmitted by
        // hand.
        order.transmit(auto_transmit);

        // The caller's clientId is passed through to the wrapper here, while most exit placements
        // in this class pass 0.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        // One-second pause before the id is returned. An interrupt during it is rethrown as
        // RuntimeException, so the caller does not get the id of the order that is already placed.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Opens one short option directly: a single OPT contract sold at its mid minus the offset, on
     * the chosen grid. Example: bid 1.10 and ask 1.30 give 1.20; an offset of 0.05 gives 1.15,
     * which both grids keep. Pauses one second after placement and returns the entry id.
     */
    public int EntryShortwithLimitOrderGeneric (OptionQuote optionDetails_short, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                    String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the contract
        Contract contract = new Contract();
        contract.symbol(symbol);
        contract.secType(SecType.OPT);
        contract.currency("USD");
        contract.exchange("SMART");
        // The option is identified by the quote's conid; symbol, secType, currency and SMART are
        // set next to it.
        contract.conid(optionDetails_short.getDetails().conid());

        // get midprice
        double midprice_combo_raw = (optionDetails_short.bidPrice + optionDetails_short.askPrice) / 2;

        // The single-option mid is logged with the combo-style variable names used by the other
        // entries.
        logger.info("midprice: " + df.format(midprice_combo_raw));

        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw - limit_increase_ticks; // must subtract because we are a seller
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Same grid choice as the combo entries: only exactly "1cent" selects cents, any other
        // value five cents.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // SELL at a positive limit, unlike the BAG credit entries that BUY at a negative price.
        order.action(Types.Action.SELL);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // auto_transmit decides whether this lone order goes out or waits in TWS.
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        // Same one-second pause as the spread entry; an interrupt becomes a RuntimeException after
        // the order is placed.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return entryOrderId;
    }

    /**
     * Places one standalone GTC REL buy-back of the put that activates when the put's price
     * crosses either a stop or a target derived from the entry fill. Example: a fill of 1.00 gives
     * a stop at or above 3.35 and a target at or below 0.62. The order is transmitted at once and
     * its id is only logged, not returned.
     */
    public void ExitShortOptionWithREL (OptionQuote optionDetails_put, double put_fill_price, int quantity,
                                                Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props) {

        // short put
        {
            Order order_short_put_leg = new Order();
            order_short_put_leg.account(account_id);
            order_short_put_leg.usePriceMgmtAlgo(true);
            // outsideRth false keeps this REL order to regular trading hours.
            order_short_put_leg.outsideRth(false);
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            // conditionsCancelOrder false makes the conditions activate the order instead of
            // cancelling it.
            order_short_put_leg.conditionsCancelOrder(false);

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_put.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            // Stop at 3.35 × the fill on the cent grid. Example: a fill of 0.80 → 2.68.
            sl_condition.price(this.roundToOneCentAndTwoDigits(put_fill_price * 3.35));
            // conjunctionConnection false joins this condition to the next one with OR, so either
            // price can fire the buy-back.
            sl_condition.conjunctionConnection(false);
            order_short_put_leg.conditions().add(sl_condition);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_put.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            // Target at 0.62 × the fill on the cent grid. Example: a fill of 0.80 → 0.496 → 0.50.
            tp_condition.price(this.roundToOneCentAndTwoDigits(put_fill_price * 0.62));
            tp_condition.conjunctionConnection(false);
            order_short_put_leg.conditions().add(tp_condition);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            // REL offset of 0.50 from the market.
            order_short_put_leg.auxPrice(0.5);
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit " + props.getString("nickname_human"));
            // Transmitted immediately; nothing is chained to this order.
            order_short_put_leg.transmit(true);

            // Placed on the put's own contract with client id 0, not on a combo; the contract's
            // exchange is left as the quote carries it.
            int shortLegOrderId1 = wrapper.placeOrderSingleSync(optionDetails_put.getDetails().contract(), order_short_put_leg, 0);
            logger.fine("Short Put Exit Order placed, id: " + shortLegOrderId1);
        }

    }

    /**
     * Three-leg BAG: SELL the short put and BUY a put and a call as hedges, bought at the two
     * hedges' mids minus the short put's mid. Example: short put 3.00, long put 1.20, long call
     * 0.90 give −0.90, a credit; hedges dearer than the short put give a positive debit. Pauses
     * one second after placement and returns the entry id.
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
        ComboLeg leg3 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        // Each of the three legs has ratio 1, so quantity buys that many of each option.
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
        // The minus turns short-minus-hedges into hedges-minus-short, the price of buying this
        // BAG.
        double midprice_combo_raw2 = -midprice_combo_raw;    // add a minus for credit trades

        logger.info("Midprice: " + df.format(midprice_combo_raw2));

        double midprice_combo;
        // Same raw price offset as the two-leg entry; a positive value raises the price paid.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("Midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        double rounded_midprice_combo;
        // Grid choice: exactly "1cent" for cents, anything else five cents.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY of the BAG; the sign of the limit decides whether this is a credit or a debit.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // Held in TWS unless auto_transmit is true.
        order.transmit(auto_transmit);

        // The caller's clientId is passed through for this entry.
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
     * Four-leg BAG: SELL a put and a call, BUY a put and a call, bought at the long mids minus the
     * short mids, so a debit is positive. Example: shorts 2.00 and 1.80, longs 2.50 and 2.20 give
     * 0.90. The short-to-long premium ratio is computed only for the log. Returns the entry id
     * right after placement, without the one-second pause of the spread entries.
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
        // Each leg has ratio 1; quantity counts whole four-leg units.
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
        double midprice_combo_raw = (-optionDetails_short_put.getMidPrice()) +
                optionDetails_long_put.getMidPrice() +
                (-optionDetails_short_call.getMidPrice()) +
                optionDetails_long_call.getMidPrice();

        // Here the mids come from getMidPrice rather than the inline (bid + ask) / 2 of the two-
        // and three-leg entries.
        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        // Sum of the two sold mids, used only for the ratio below.
        double short_premium = optionDetails_short_put.getMidPrice() + optionDetails_short_call.getMidPrice();
        double long_premium = optionDetails_long_put.getMidPrice() + optionDetails_long_call.getMidPrice();
        // Example: 3.80 / 4.70 → 0.81. A long premium of 0 gives Infinity or NaN under double
        // division; the value only goes to the log and does not affect the order.
        double short_premium_over_long_premium = short_premium / long_premium;
        logger.info("short / long premium_ratio: " + df.format(short_premium_over_long_premium));
        logger.info("Smaller is better");

        double midprice_combo;
        // The offset is a price amount added to the debit; 0.05 raises 0.90 to 0.95.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Exactly "1cent" selects cents; any other value five cents.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY at a positive limit pays the debit.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        // No pause after placement, unlike the two- and three-leg entries.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Same four legs and mid as EntryDCwithLimitOrderGeneric, with a price cap: a mid debit above
     * 23.00 throws a RuntimeException before any order is built, while exactly 23.00 passes.
     * Returns the entry id without a pause.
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
        double midprice_combo_raw = (-optionDetails_short_put.getMidPrice()) +
                optionDetails_long_put.getMidPrice() +
                (-optionDetails_short_call.getMidPrice()) +
                optionDetails_long_call.getMidPrice();

        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));
        // The cap is checked on the raw mid, before the offset is added, so a positive offset can
        // take the final limit above 23.00.
        if (midprice_combo_raw > 23.00) {
            throw new RuntimeException("Abbruch, die Combo ist teurer als 23$");
        }

        double midprice_combo;
        // Offset added as a price amount after the cap check.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Grid choice as in the other entries.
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

        // Placed with the caller's clientId; the id is returned at once.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Call butterfly as one BAG: BUY the two outer calls and SELL two of the middle call through
     * ratio 2, bought at the outer mids minus twice the middle mid. Example: 5.00 + 1.00 − 2 ×
     * 2.80 = 0.40. Returns the entry id without a pause.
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
        // The first leg in the list is the call passed as optionDetails_hedge_call; list order
        // does not change the price formula below.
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
        // Ratio 2, so each combo unit sells two of this call; quantity 3 means six short calls
        // against three of each long call.
        leg3.ratio(2);
        leg3.action("SELL");
        leg3.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        legs.add(leg3);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = optionDetails_hedge_call.getMidPrice() +
                optionDetails_long_call.getMidPrice() - (2 * optionDetails_short_call.getMidPrice());

        // The factor 2 on the short mid matches the ratio 2 on its leg.
        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        double midprice_combo;
        // Offset added as a price amount to the debit.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Exactly "1cent" selects cents; any other value five cents.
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

        // Placed with the caller's clientId and returned at once.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Places a held-back two-leg BAG entry and two GTC exit children on the same BAG: a MKT SELL
     * fired by a time or an SPX condition, and a LMT SELL take-profit at 120 % of the entry limit.
     * The take-profit is placed last and carries auto_transmit. Always the five-cent grid and
     * client id 0. Returns the entry id.
     */
    public int DC34Orders (OptionQuote optionDetails_short, OptionQuote optionDetails_long, String account_id, int quantity, Logger logger, EWrapperImpl wrapper, double limit_increase_ticks, String nickname_human, boolean auto_transmit) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The BAG symbol comes from the short option's contract instead of a parameter.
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
        // Long mid minus short mid, the debit of buying this BAG. Example: long 6.40, short 4.10 →
        // 2.30.
        double midprice_combo_raw2 = (optionDetails_long.bidPrice + optionDetails_long.askPrice) / 2 - midprice_combo_raw;
        logger.info("midprice: " + df.format(midprice_combo_raw2));
        // The offset is a price amount; 0.05 turns 2.30 into 2.35.
        double midprice_combo;
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw2 + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw2;
        }

        // No tick_rounding parameter here; the five-cent grid is always used.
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
        // Held back: the entry only goes out when the take-profit placed last is transmitted.
        order.transmit(false);
        // Async placement with client id 0; the returned id becomes the parentId of both exits.
        int entrytOrderId = wrapper.placeOrderSingleAsync(contract, order, 0);
        logger.info("entry order placed and in status PreSubmitted, id: " + entrytOrderId);

        // One-second pause before the exits are built; an interrupt becomes a RuntimeException
        // with the entry already placed.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // time exit
        {
            // A new Helpers per call; it only turns dates into condition strings here.
            Helpers helper = new Helpers();
            // The date is parsed from the short option's lastTradeDateOrContractMonth by the
            // Helpers date reader.
            LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short.getDetails().contract().lastTradeDateOrContractMonth());
            // getDateforConditionUSCentralLate with offset 0 turns that date into the
            // TimeCondition string; the clock time comes from Helpers.
            String date_time_early_exit = helper.getDateforConditionUSCentralLate(date, 0);
            logger.info("early exit date: " + date_time_early_exit);

            // Market exit of the whole combo; usePriceMgmtAlgo is set as on the entry.
            Order exit_order = new Order();
            exit_order.account(account_id);
            exit_order.usePriceMgmtAlgo(true);
            exit_order.action(Types.Action.SELL);
            // MKT: once a condition fires, the exit takes any price.
            exit_order.orderType(OrderType.MKT);
            exit_order.totalQuantity(Decimal.get(quantity));
            exit_order.tif(TimeInForce.GTC);
            exit_order.orderRef("Exit " + nickname_human);
            exit_order.transmit(false);
            // Child of the entry, so it only becomes active once the entry fills.
            exit_order.parentId(entrytOrderId);
            // isMore true: the time condition fires once the clock passes the given moment.
            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(date_time_early_exit);
            // OR to the next condition, so either the time or the SPX level fires the exit.
            timeExit.conjunctionConnection(false);
            exit_order.conditions().add(timeExit);

            // ContractHelper supplies the SPX index contract; its details give the condition's
            // conid and exchange.
            ContractHelper contractHelper = new ContractHelper();
            Contract SPX_index_contract = contractHelper.get_SPX_index();
            // getFirst throws NoSuchElementException if the lookup returns an empty list, at a
            // point where the held entry is already placed.
            ArrayList<ContractDetails> SPX_index_contractDetails = wrapper.fetchContractDetailsSynchronously(SPX_index_contract);
            ContractDetails SPX_index = SPX_index_contractDetails.getFirst();

            // exit when the index falls 40 points below the short strike
            PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            // The condition watches the index itself, not the combo or the options.
            system_hedge_condition.conId(SPX_index.contract().conid());
            system_hedge_condition.exchange(SPX_index.contract().exchange());
            system_hedge_condition.isMore(false);
            // Example: a short strike of 5000 gives a trigger at SPX 4960 or below.
            system_hedge_condition.price(optionDetails_short.details.contract().strike() - 40);
            exit_order.conditions().add(system_hedge_condition);

            // Placed on the BAG, so the exit sells the same combo the entry bought.
            int exitOrderId = wrapper.placeOrderSingleAsync(contract, exit_order, 0);
            logger.info("Exit order placed, id: " + exitOrderId);
            // One-second pause between the two children.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // TP order
        Order tp_order = new Order();
        // Take-profit SELL of the combo, also a child of the entry.
        tp_order.account(account_id);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.usePriceMgmtAlgo(true);
        tp_order.tif(TimeInForce.GTC);
        tp_order.totalQuantity(Decimal.get(quantity));
        // outsideRth true lets the take-profit fill outside regular hours.
        tp_order.outsideRth(true);
        // 1.20 × the rounded entry limit, snapped to five cents. Example: 2.30 → 2.76 → 55.2 → 55
        // → 2.75.
        double tp_price = roundToFiveCentAndTwoDigits(rounded_midprice_combo * 1.20);
        logger.info("TP Price: " + tp_price);
        tp_order.lmtPrice(tp_price);
        tp_order.orderRef("Exit TP " + nickname_human);
        // Last order of the chain, so auto_transmit decides whether the entry and both exits go
        // out together.
        tp_order.transmit(auto_transmit);
        tp_order.parentId(entrytOrderId);
        // Also async with client id 0, the same as the entry and the time exit.
        int tpOrderId = wrapper.placeOrderSingleAsync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return entrytOrderId;
    }

    /**
     * Exit pair for an open short/long option position: a held-back REL buy-back of the short
     * option with four conditions, then a REL SELL of the long option as its pair-hedge child,
     * transmitted, which sends both. Stop and target come from initialMidprice_long; the index
     * trigger is read live from the underlying. Nothing is returned; the ids are only logged.
     */
    public void ExitJamesBondTrade (OptionQuote optionDetails_short, OptionQuote optionDetails_long, int quantity, double initialMidprice_long,
                                    Logger logger, EWrapperImpl wrapper, String account_id, PropertiesConfiguration props, Contract underlyingContract, String symbol, String tradingClass, String nickname_human, String ticksize) {

        // Both option contracts are routed via SMART before any order uses them.
        optionDetails_short.getDetails().contract().exchange("SMART");
        optionDetails_long.getDetails().contract().exchange("SMART");

        double sl_price_long_leg = 0.0;
        double tp_price_long_leg = 0.0;

        // Example on the cent grid: initialMidprice_long 1.00 gives a stop at 2.50 and a target at
        // 0.20. Any ticksize other than exactly "1cent" uses five cents: 0.83 → 2.075 → 2.10 and
        // 0.166 → 0.15.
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

            // SPY uses the US/Eastern helper, any other underlying symbol the US/Central one, both
            // with an offset argument of -1 on the short option's expiry date.
            if (underlyingContract.symbol().equals("SPY")) {
                date_time_early_exit = helper.getDateforConditionUSEaster(date, -1);
            } else {
                date_time_early_exit = helper.getDateforConditionUSCentral(date, -1);
            }

            // Logged at fine level, unlike the prices above.
            logger.fine("early exit date: " + date_time_early_exit);

            // get(0) throws IndexOutOfBoundsException if the underlying resolves to no details.
            ContractDetails trueindexContractDetails = wrapper.fetchContractDetailsSynchronously(underlyingContract).get(0);

            // A fresh quote of the underlying; get_most_accurate_price falls back from the mid to
            // the mark and then the last price.
            OptionQuote trueindexOptionDetails = wrapper.requestOptionTickDataForSingleStockOrIndexSyncFast(trueindexContractDetails.contract());
            double underlying_midprice = get_most_accurate_price(trueindexOptionDetails);
            double index_exit = underlying_midprice;
            // Trigger one percent below the current level, rounded to a whole point. Example:
            // 5000.40 → 4950.396 → 4950.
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
            // sl_order_outside_rht defaults to false in these properties; when set, it enables
            // both outsideRth and conditionsIgnoreRth on the buy-back.
            if (props.getBoolean("sl_order_outside_rht", false)) { order_short_put_leg.outsideRth(true); }
            order_short_put_leg.action(Types.Action.BUY);
            order_short_put_leg.orderType(OrderType.REL);
            // conditionsCancelOrder false: the conditions activate the buy-back instead of
            // cancelling it.
            order_short_put_leg.conditionsCancelOrder(false);
            if (props.getBoolean("sl_order_outside_rht", false)) { order_short_put_leg.conditionsIgnoreRth(true); }

            PriceCondition tp_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_short.getDetails().conid());
            tp_condition.exchange("SMART");
            // Target: the short option at or below tp_price_long_leg.
            tp_condition.isMore(false);
            tp_condition.price(tp_price_long_leg);
            tp_condition.conjunctionConnection(false);

            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_short.getDetails().conid());
            sl_condition.exchange("SMART");
            // Stop: the short option at or above sl_price_long_leg.
            sl_condition.isMore(true);
            sl_condition.price(sl_price_long_leg);
            sl_condition.conjunctionConnection(false);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            // Time: once the computed early-exit moment has passed.
            timeExit.isMore(true);
            timeExit.time(date_time_early_exit);
            timeExit.conjunctionConnection(false);

            PriceCondition itm_protection_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            itm_protection_condition.conId(trueindexContractDetails.contract().conid());
            itm_protection_condition.exchange(trueindexContractDetails.contract().exchange());
            // Index protection: the underlying at or below index_exit.
            itm_protection_condition.isMore(false);
            // roundToOneCent leaves the already whole index_exit unchanged.
            itm_protection_condition.price(this.roundToOneCent(index_exit));

            // The first three conditions carry conjunctionConnection false, an OR towards the next
            // condition, which links all four, so any one of them can fire the buy-back.
            order_short_put_leg.conditions().add(tp_condition);
            order_short_put_leg.conditions().add(sl_condition);
            order_short_put_leg.conditions().add(timeExit);
            order_short_put_leg.conditions().add(itm_protection_condition);

            order_short_put_leg.totalQuantity(Decimal.get(quantity));
            // The REL offset depends on the symbol parameter: 0.05 for SPY, 0.30 otherwise. The
            // date branch above tests underlyingContract's symbol instead.
            if (symbol.equals("SPY")) {
                order_short_put_leg.auxPrice(0.05);
            } else {
                order_short_put_leg.auxPrice(0.30);
            }
            order_short_put_leg.tif(TimeInForce.GTC);
            order_short_put_leg.orderRef("Exit SP " + nickname_human);
            // Held back until the hedge child below is transmitted.
            order_short_put_leg.transmit(false);

            // Placed on the single short option, not on a combo; its id becomes the child's
            // parent.
            int shortLegOrderId1 = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_short_put_leg, 0);
            logger.info("exit order placed, id: " + shortLegOrderId1);

            // Two-second pause before the child is placed; an interrupt becomes a RuntimeException
            // with the buy-back held in TWS.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // short leg2
            Order order_short_put_leg_hedge = new Order();
            order_short_put_leg_hedge.account(account_id);
            order_short_put_leg_hedge.usePriceMgmtAlgo(true);
            // The long-leg SELL may fill outside regular hours whatever sl_order_outside_rht says.
            order_short_put_leg_hedge.outsideRth(true);
            order_short_put_leg_hedge.action(Types.Action.SELL);
            order_short_put_leg_hedge.orderType(OrderType.REL);
            // REL offset 0.10 on the long-leg SELL.
            order_short_put_leg_hedge.auxPrice(0.1);
            order_short_put_leg_hedge.tif(TimeInForce.GTC);
            order_short_put_leg_hedge.orderRef("Exit LP " + nickname_human);
            // transmit true on the child also sends the held-back buy-back.
            order_short_put_leg_hedge.transmit(true);
            order_short_put_leg_hedge.hedgeType(HedgeType.Pair);
            order_short_put_leg_hedge.hedgeParam("1");
            order_short_put_leg_hedge.parentId(shortLegOrderId1);
            // The long leg's id is only logged.
            int shortLegOrderId2 = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_short_put_leg_hedge, 0);
            logger.info("sell long leg order placed, id: " + shortLegOrderId2);

        }
    }

    /**
     * Closes a three-leg position with a chain of single-option REL orders: a GTC buy-back of the
     * short put that waits for 08:35 US/Central on its expiry date, a long-put SELL as its pair
     * child, and a long-call SELL as the long put's pair child. Each order uses offset 0.30 and
     * route SMART. Nothing is returned.
     */
    public void ExitHockerTrade(OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_long_call, int quantity,
                                Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human) {

        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());
        // Fixed clock 8:35 with day offset 0, passed as hour and minute.
        String date_time_early_exit = helper.getDateforConditionUSCentralGeneric(date, 0, 8, 35);
        logger.info("early exit date: " + date_time_early_exit);

        // leg1
        Order order_1 = new Order();
        order_1.account(account_id);
        order_1.usePriceMgmtAlgo(true);
        // Only a time condition; no price can fire this buy-back earlier.
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        order_1.conditions().add(timeExit);
        order_1.totalQuantity(Decimal.get(quantity));
        order_1.action(Types.Action.BUY);
        // REL buy-back; quantity is set on this first order only.
        order_1.orderType(OrderType.REL);
        order_1.auxPrice(0.3);
        order_1.tif(TimeInForce.GTC);
        // transmit is not set on this first order, so the library default applies; the two
        // children set transmit true.
        order_1.orderRef("Exit SP " + nickname_human);
        // The exchange is set on the put's contract right before it is used for placement.
        optionDetails_short_put.getDetails().contract().exchange("SMART");

        int legId1 = wrapper.placeOrderSingleSync(optionDetails_short_put.getDetails().contract(), order_1, 0);
        logger.info("exit/buy short put leg order placed, id: " + legId1);

        // leg2
        Order order_2 = new Order();
        order_2.account(account_id);
        order_2.usePriceMgmtAlgo(true);
        // outsideRth true on both SELL legs, while the buy-back's hours are left at their default.
        order_2.outsideRth(true);
        order_2.action(Types.Action.SELL);
        order_2.orderType(OrderType.REL);
        order_2.auxPrice(0.3);
        order_2.tif(TimeInForce.GTC);
        order_2.orderRef("Exit LP " + nickname_human);
        // Transmitting this child also sends its parent if that is still held.
        order_2.transmit(true);
        order_2.hedgeType(HedgeType.Pair);
        order_2.hedgeParam("1");
        optionDetails_long_put.getDetails().contract().exchange("SMART");
        // Child of the short put buy-back.
        order_2.parentId(legId1);
        // Placed on the long put's own contract with client id 0.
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
        // Child of the long put order, not of the buy-back, so the three orders form a chain.
        order_3.parentId(legId2);
        int legId3 = wrapper.placeOrderSingleSync(optionDetails_long_call.getDetails().contract(), order_3, 0);
        logger.info("sell long call leg order placed, id: " + legId3);
    }

    /**
     * Exits the double calendar at hour:minute (US/Central) on the short legs' expiry, with no SPX
     * condition. The take-profit is placed only when tp_value > 0, at tp_factor × (1 + tp_value /
     * 100). Example: 4.00 with tp_value 25 gives 5.00.
     */
    public void ExitDCGenericTrade (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, int quantity, double tp_factor,
                               Logger logger, EWrapperImpl wrapper, String account_id, String symbol, String nickname_human, double tp_value, int hour, int minute) {

        // A 12-digit random string used as OCA group name, shared by the time exit and the
        // take-profit so both belong to one group.
        String parentID = randomNumber(12);
        Helpers helper = new Helpers();
        // The short put's expiry date drives the clock condition.
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());

        // The caller's hour and minute, with day offset 0.
        String date_time_early_exit = helper.getDateforConditionUSCentralFlexible(date, 0, hour, minute);
        logger.info("early exit date: " + date_time_early_exit);

        // combo
        Contract contract = new Contract();
        // BAG with the same four legs as the entry, so the exit SELLs the combo the entry bought.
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
        // outsideRth true on the market exit.
        order_1.outsideRth(true);
        order_1.action(Types.Action.SELL);
        // MKT: once the time condition fires, the combo is sold at any price.
        order_1.orderType(OrderType.MKT);
        order_1.totalQuantity(Decimal.get(quantity));
        order_1.tif(TimeInForce.GTC);
        order_1.orderRef("Exit " + nickname_human);
        // Transmitted at once; neither order here has a parentId, so they stand alone in TWS,
        // linked only through the OCA group.
        order_1.transmit(true);
        // Same group name as the take-profit below.
        order_1.ocaGroup(parentID);
        order_1.ocaType(3);
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        order_1.conditions().add(timeExit);

        // Synchronous placement with client id 0; the id is only logged.
        int legId1 = wrapper.placeOrderSingleSync(contract, order_1, 0);
        logger.info("Exit order placed, id: " + legId1);

        // A tp_value of 0 or below leaves the time exit alone in its OCA group.
        if (tp_value > 0) {
            Order tp_order = new Order();
            tp_order.account(account_id);
            tp_order.outsideRth(true);
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            tp_order.totalQuantity(Decimal.get(quantity));
            // Example: tp_factor 3.20 with tp_value 10 → 3.52 → 70.4 → 70 → 3.50. tp_value is a
            // double, so tp_value / 100 keeps its fraction.
            tp_order.lmtPrice(roundToFiveCentAndTwoDigits(tp_factor * (1 + tp_value / 100)));
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("TP " + nickname_human);
            tp_order.transmit(true);
            // Same OCA group as the time exit.
            tp_order.ocaGroup(parentID);
            tp_order.ocaType(3);

            int tpOrderId = wrapper.placeOrderSingleSync(contract, tp_order, 0);
            logger.info("TP order placed, id: " + tpOrderId);
        }
    }

    /**
     * Linear scan for the first open order with this id; returns null when none matches or the
     * list is empty. A null list throws NullPointerException at the loop.
     */
    public OpenOrderDetails getOrderByOrderId (Logger logger, int orderid, ArrayList<OpenOrderDetails> orders) {

        OpenOrderDetails currentOrder = null;

        // Order of the list decides which entry wins if an id appears twice.
        for (OpenOrderDetails orderDetails : orders) {
            currentOrder = orderDetails;
            if (currentOrder.getOrderId() == orderid) {
                return currentOrder;
            }
        }
        return null;
    }

    /**
     * Returns the first length digits of the absolute value of a random long. Example:
     * 8123456789012345678 with length 12 gives "812345678901". A length above the number's digit
     * count makes substring throw StringIndexOutOfBoundsException.
     */
    public String randomNumber(int length) {
        // A new unseeded Random on each call.
        Random r = new Random();
        long nr = Math.abs(r.nextLong());
        String a = Long.toString(nr);
        a = a.substring(0, length);
        return a;
    }

    /**
     * Returns avgCost of the first position whose contract has the conid, or null when there is
     * none. The boxed Double lets null mark absence; unboxing that null into a double throws
     * NullPointerException.
     */
    public Double getAvgPriceOfPosition (int conid, Logger logger, ArrayList<Position> positions) {

        Position currentPosition = null;

        for (Position position : positions) {
            currentPosition = position;

            if (currentPosition.getContract().conid() == conid) {
                // avgCost is read as stored in Position; no scaling by multiplier happens here.
                return currentPosition.avgCost;
            }
        }
        return null;
    }

    /**
     * Picks a usable price in three steps: the mid of bid and ask, then markPrice, then lastPrice.
     * Example: bid 0 with ask 5010 gives a mid of 2505, but the zero bid sends it to markPrice; a
     * markPrice of 0 then falls to lastPrice. The result can still be 0 or below when lastPrice
     * is.
     */
    public double get_most_accurate_price(OptionQuote underlyingDetails) {
        double current_index_midprice = (underlyingDetails.bidPrice + underlyingDetails.askPrice) / 2;
        // A one-sided quote is rejected even when its mid is positive.
        if (current_index_midprice <= 0.00 || underlyingDetails.bidPrice <= 0.00 || underlyingDetails.askPrice <= 0.00) {
            current_index_midprice = underlyingDetails.markPrice;
        }

        // Only the mark fallback can reach this check with a value at or below 0, besides a
        // rejected mid.
        if (current_index_midprice <= 0.00) {
            current_index_midprice = underlyingDetails.lastPrice;
        }

        return current_index_midprice;
    }

    /**
     * Requests ticks for one contract through the batch call by wrapping it in a one-element list,
     * and returns the first element of the list the wrapper hands back. An empty result makes
     * getFirst throw NoSuchElementException.
     */
    public OptionQuote getOptionDetails(ContractDetails contract, EWrapperImpl wrapper) {
        ArrayList<OptionQuote> toFetchOption = new ArrayList<>();
        OptionQuote tmp = new OptionQuote(contract);
        toFetchOption.add(tmp);
        // The list variable is replaced by the wrapper's result, so the returned quote is the one
        // the wrapper filled, not necessarily tmp.
        toFetchOption = wrapper.requestOptionTickDataForManyOptionsSyncFast(toFetchOption);
        return toFetchOption.getFirst();
    }

    /**
     * Four single-option orders chained through pair hedges: LMT BUY of the long at ask + 0.05,
     * REL SELL of the short as its child, a REL buy-back of the short that fires when SPX crosses
     * the short strike, and a REL SELL of the long as the buy-back's child. Only the last order
     * transmits, which sends the chain. Returns the short entry's id, not the first order's.
     */
    public int entry_order_complete_0dte_v3 (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                     OptionQuote optionDetails_long, OptionQuote optionDetails_short) {

        // Both contracts are routed via SMART before the orders reference them.
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Long Order");

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.LMT);
        // Only this first order sets totalQuantity; the three pair-hedge children carry none of
        // their own.
        order_entry_long.totalQuantity(Decimal.get(quantity));

        // Limit one nickel above the current ask, not snapped to any grid. Example: ask 1.35 →
        // 1.40.
        order_entry_long.lmtPrice(optionDetails_long.askPrice + 0.05);

        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Held back, as are the next two orders.
        order_entry_long.transmit(false);

        // Async placement with client id 0; the id becomes the short entry's parent.
        int sellLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_entry_long, 0);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        // Pair hedge on the long entry, so this SELL is tied to the long's fill.
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        // REL SELL with offset 0.10.
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        // Child of the long entry.
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(true);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        // conditionsCancelOrder false: the SPX condition activates the buy-back.
        exit_sl_short.conditionsCancelOrder(false);

        ContractHelper contractHelper = new ContractHelper();
        Contract SPXIndex = contractHelper.get_SPX_index();
        // SPX details supply the condition's conid and exchange; getFirst throws
        // NoSuchElementException on an empty lookup, after two orders are already held in TWS.
        ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex).getFirst();

        PriceCondition protectiveCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        protectiveCondition.conId(SPX_ContractDetails.contract().conid());
        protectiveCondition.exchange(SPX_ContractDetails.contract().exchange());

        // Call: SPX at or above the strike. Any other right: SPX at or below it. Example: a put
        // strike of 5000 fires at SPX 5000 or lower.
        if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            protectiveCondition.isMore(true);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        } else {
            protectiveCondition.isMore(false);
            // The + 0 leaves the strike unchanged, so both branches trigger exactly at the strike.
            protectiveCondition.price(optionDetails_short.details.contract().strike() + 0);
        }
        exit_sl_short.conditions().add(protectiveCondition);
        // Pair hedge on the short entry.
        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // REL offset 1.00 on the buy-back.
        exit_sl_short.auxPrice(1.00);
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        exit_sl_short.transmit(false);
        // Child of the short entry, so it only works once the short is filled.
        exit_sl_short.parentId(sellShortLegOrderId);

        // Async placement with client id 0.
        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");

        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        // REL offset 0.10 on the closing SELL.
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // The last order: its transmit sends all four.
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        // Child of the buy-back, so the long is sold only along with the short's exit.
        order_exit_long.parentId(exitShortLegOrderId);

        int buyLongLegOrderId = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        // The short entry's id is what callers get, for example to wait on its fill.
        return sellShortLegOrderId;
    }


    /**
     * Delegates with no take-profit, a long offset of 0.05, a short offset of two ticks (0.10) and
     * decision layer 4.
     */
    public int entry_order_complete_leg_by_leg (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            double initialMidprice_long, boolean use_time_exit, boolean use_strike_condition, int trigger_method, OptionQuote optionDetails_long, OptionQuote optionDetails_short) {

        // The arguments map in order: tp_percent 0, then the caller's flags and quotes, then
        // order_offset_long 0.05, order_offset_short_ticks 2 and decision_layer 4; everything else
        // passes through unchanged.
        return entry_order_complete_leg_by_leg_expert(logger, wrapper, account_id, nickname_human, quantity, initialMidprice_long, 0,
                use_time_exit, use_strike_condition, trigger_method, optionDetails_long, optionDetails_short, 0.05, 2, 4);
    }

    /**
     * Same chain as entry_order_complete_0dte_v3, but the entries are REL orders with the caller's
     * offsets. The short exit fires on the short option's own price, and optionally at the 14:55
     * time. initialMidprice_long acts as a percentage of the short mid. A tp_percent above 0 adds
     * a take-profit condition on the short option (a mid of 2.00 with 40 gives 1.20), and
     * use_strike_condition adds SPX crossing the short strike. The short entry's REL offset is
     * order_offset_short_ticks five-cent ticks, so 2 gives 0.10. Returns the id of the short
     * entry.
     */
    public int entry_order_complete_leg_by_leg_expert (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            double initialMidprice_long, double tp_percent, boolean use_time_exit, boolean use_strike_condition, int trigger_method, OptionQuote optionDetails_long,
            OptionQuote optionDetails_short, double order_offset_long, int order_offset_short_ticks, int decision_layer) {

        // route both legs via SMART
        optionDetails_long.getDetails().contract().exchange("SMART");
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("---");
        logger.info("Entry Long Order");

        // getShortDescription gives a readable label of the option for the log.
        logger.info(optionDetails_long.getShortDescription());

        Order order_entry_long = new Order();
        order_entry_long.account(account_id);
        order_entry_long.usePriceMgmtAlgo(true);
        order_entry_long.action(Types.Action.BUY);
        order_entry_long.orderType(OrderType.REL);
        order_entry_long.totalQuantity(Decimal.get(quantity));

        // order_offset_long is a price amount, while the short side takes a count of five-cent
        // ticks.
        order_entry_long.auxPrice(order_offset_long);

        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        // All four placements here go through placeOrderSingleAsyncExpert with decision_layer and
        // client id 0; this id becomes the short entry's parent.
        int sellLongLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_long.getDetails().contract(), order_entry_long, 0, decision_layer);
        logger.info("Entry Long Order placed, id: " + sellLongLegOrderId);


        logger.info("Entry Short Order");
        logger.info(optionDetails_short.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.hedgeType(HedgeType.Pair);
        order_entry_short.hedgeParam("1");
        // Ticks × 0.05, then snapped to five cents. Example: 3 ticks → 0.15.
        order_entry_short.auxPrice(roundToFiveCentAndTwoDigits(order_offset_short_ticks * 0.05));

        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        // Child of the long entry.
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), order_entry_short, 0, decision_layer);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the buy-back, on for the other three orders.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        // Lets the buy-back fill outside regular hours.
        exit_sl_short.outsideRth(true);
        // Lets its conditions be evaluated outside regular hours as well.
        exit_sl_short.conditionsIgnoreRth(true);

        // Stop from the bid/ask mid scaled by (initialMidprice_long + 100) / 100 on the five-cent
        // grid. Example: bid 1.90, ask 2.10 with 150 → 2.00 × 2.5 = 5.00. With 0 the stop sits at
        // the current mid.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.askPrice +
                optionDetails_short.bidPrice)/2 * (initialMidprice_long + 100) / 100);

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // trigger_method is passed straight through to the condition.
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        if (use_time_exit) {
            // The date is today's US/Eastern date, so the 14:55 US/Central exit is for the current
            // session, not the option's expiry.
            var usTime = DateTimeUtils.nowEastern();
            Helpers helper = new Helpers();
            // Fixed clock 14:55 with day offset 0.
            String early_exit_time = helper.getDateforConditionUSCentralGeneric(LocalDate.from(usTime), 0, 14, 55);
            logger.fine("early exit date: " + early_exit_time);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(early_exit_time);
            // OR to the next condition.
            timeExit.conjunctionConnection(false);
            exit_sl_short.conditions().add(timeExit);
        }

        // tp_percent 0, as passed by entry_order_complete_leg_by_leg, skips this block.
        if (tp_percent > 0) {
            // tp_percent is a double, so tp_percent / 100 keeps its fraction.
            double tp_price = roundToFiveCentAndTwoDigits(optionDetails_short.getMidPrice() * (1 - (tp_percent / 100)));
            logger.info("TP Price short leg: " + tp_price);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_short.getDetails().conid());
            tp_condition.exchange("SMART");
            // Fires when the short option is at or below the target.
            tp_condition.isMore(false);
            tp_condition.price(tp_price);
            tp_condition.triggerMethod(trigger_method);
            tp_condition.conjunctionConnection(false);
            exit_sl_short.conditions().add(tp_condition);
        }

        // SPX details are fetched only when the strike condition is wanted.
        if (use_strike_condition) {
            ContractHelper contractHelper = new ContractHelper();
            // getFirst throws NoSuchElementException on an empty lookup, after the entries are
            // already held.
            ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(contractHelper.get_SPX_index()).getFirst();

            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(SPX_ContractDetails.contract().conid());
            downOrUpStrikeCondition.exchange(SPX_ContractDetails.contract().exchange());

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                downOrUpStrikeCondition.isMore(true);
            } else {
                downOrUpStrikeCondition.isMore(false);
            }
            // The same strike is used for both rights; only the direction differs.
            downOrUpStrikeCondition.price(optionDetails_short.details.contract().strike());
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // percentOffset 0.8 on the REL buy-back, with no auxPrice set.
        exit_sl_short.percentOffset(0.8);
        // The ref names the long leg's right and appends the stop price.
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human
                + ", SL Price: " + sl_full_price);
        exit_sl_short.transmit(false);
        // Child of the short entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), exit_sl_short, 0, decision_layer);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        logger.info("Exit Long Order");
        Order order_exit_long = new Order();
        order_exit_long.account(account_id);
        order_exit_long.usePriceMgmtAlgo(true);
        order_exit_long.action(Types.Action.SELL);
        order_exit_long.orderType(OrderType.REL);
        // REL offset 0.10 on the closing SELL.
        order_exit_long.auxPrice(0.10);
        order_exit_long.orderRef("Exit Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Last order: transmit true sends the held-back chain.
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        int buyLongLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_long.getDetails().contract(), order_exit_long, 0, decision_layer);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        // Returns the short entry's id, the second order placed.
        return sellShortLegOrderId;
    }

    /**
     * Sells one option and attaches a conditional REL buy-back, optionally followed by a LMT 0.01
     * buy-back as a second child. The stop uses one-cent rounding. Example: a mid of 0.50 with
     * initialMidprice_long 150 gives 1.25. Each placement waits decision_layer seconds.
     */
    public int entry_order_complete_leg_by_leg_Short_only_SPY (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                               double initialMidprice_long, boolean use_time_exit, boolean use_strike_condition, boolean exit_with_mkt_order,
                                                               int trigger_method, OptionQuote optionDetails_short, double rel_offset_buy_price, boolean attach_oposite_tp_order,
                                                               int decision_layer) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // rel_offset_buy_price is the SELL entry's REL offset, used as a price amount.
        order_entry_short.auxPrice(rel_offset_buy_price);
        order_entry_short.orderRef("Entry, " + nickname_human);
        // Held back until the exit or the 0.01 order transmits.
        order_entry_short.transmit(false);

        // Expert placement with decision_layer and client id 0; the id becomes the parent of every
        // child below.
        int sellShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), order_entry_short, 0, decision_layer);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the buy-back.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        // exit_with_mkt_order sends the buy-back as a market order once a condition fires.
        if (exit_with_mkt_order) {
            exit_sl_short.orderType(OrderType.MKT);
        } else {
            exit_sl_short.orderType(OrderType.REL);
        }
        // conditionsCancelOrder false: the conditions activate the buy-back.
        exit_sl_short.conditionsCancelOrder(false);
        // The buy-back may fill outside regular hours, and its conditions are watched then too.
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Cent grid here, unlike the five-cent stop of the expert chain. Example: mid 0.50 with 80
        // → 0.90.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails_short.getMidPrice()) * (initialMidprice_long + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // trigger_method passes straight through.
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        if (use_time_exit) {
            // Today's US/Eastern date, not the option's expiry.
            var usTime = DateTimeUtils.nowEastern();
            Helpers helper = new Helpers();
            // 15:55 US/Eastern with day offset 0; hour and minute go in as strings.
            String early_exit_time = helper.getDateforConditionUSEasternFlexible(LocalDate.from(usTime), 0, "15", "55");
            logger.fine("early exit date: " + early_exit_time);

            TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
            timeExit.isMore(true);
            timeExit.time(early_exit_time);
            // conjunctionConnection true: AND with the next condition, the 0.04 price check below.
            timeExit.conjunctionConnection(true);
            exit_sl_short.conditions().add(timeExit);

            // time exit only while the option is still worth more than 0.04
            PriceCondition condition2 = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            // Also flagged AND towards whatever condition follows it.
            condition2.conjunctionConnection(true);
            condition2.conId(optionDetails_short.getDetails().conid());
            condition2.exchange("SMART");
            condition2.isMore(true);
            condition2.price(0.04);
            condition2.triggerMethod(trigger_method);
            exit_sl_short.conditions().add(condition2);
        }

        // Unlike the other strike conditions here, this one needs no contract lookup.
        if (use_strike_condition) {
            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(756733);  // hardcoded underlying conid
            downOrUpStrikeCondition.exchange("SMART");

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // Call: the underlying at or above the strike; otherwise at or below.
                downOrUpStrikeCondition.isMore(true);
            } else {
                downOrUpStrikeCondition.isMore(false);
            }
            downOrUpStrikeCondition.price(optionDetails_short.details.contract().strike());
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        // Pair hedge on the entry.
        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // percentOffset 0.8, set whether the buy-back is REL or MKT.
        exit_sl_short.percentOffset(0.8);
        exit_sl_short.orderRef("Exit, " + nickname_human
                + ", SL Price: " + sl_full_price);

        // When the 0.01 order follows, the buy-back waits for it; otherwise the buy-back is last
        // and transmits the chain.
        if (attach_oposite_tp_order) {
            exit_sl_short.transmit(false);
        } else {
            exit_sl_short.transmit(true);
        }
        // Child of the entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), exit_sl_short, 0, decision_layer);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        // The 0.01 order is a second child of the entry next to the buy-back.
        if (attach_oposite_tp_order) {
            Order oposite_tp_order = new Order();
            oposite_tp_order.account(account_id);
            oposite_tp_order.action(Types.Action.BUY);
            oposite_tp_order.orderType(OrderType.LMT);
            // LMT BUY at 0.01 with its own quantity.
            oposite_tp_order.lmtPrice(0.01);
            oposite_tp_order.orderRef("TP for " + nickname_human);
            oposite_tp_order.transmit(true);
            oposite_tp_order.totalQuantity(Decimal.get(quantity));
            // Child of the entry; its transmit sends the whole chain.
            oposite_tp_order.parentId(sellShortLegOrderId);

            int oposite_tp_order_id = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), oposite_tp_order, 0, decision_layer);
            logger.fine("tp order placed, id: " + oposite_tp_order_id);
        }

        // Returns the entry id.
        return sellShortLegOrderId;
    }

    /**
     * Like the SPY variant, with an entry offset of entry_offset_cents (15 gives 0.15) and
     * five-cent rounding. The premium stop (mid × (initialMidprice_long + 100) / 100) is attached
     * only when initialMidprice_long is above 0. With an underlying_distance above 0, the exit
     * also fires when SPX moves that many points from price_underlying towards the strike: at or
     * below price − distance for a put, at or above price + distance for a call. Optional
     * take-profit: a mid of 2.00 with tp_percent 40 gives 1.20. The exit transmits itself, since
     * it is always the last order placed.
     */
    public int entry_order_complete_leg_by_leg_Short_only_SPXW (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                             double initialMidprice_long, int trigger_method, int entry_offset_cents,
                                                             double price_underlying, int underlying_distance, int tp_percent, OptionQuote optionDetails_short) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // entry_offset_cents / 100.0 uses double division; an integer / 100 would truncate 15 to
        // 0. The result is snapped to five cents, so 12 → 0.12 → 2.4 → 2 → 0.10.
        order_entry_short.auxPrice(roundToFiveCentAndTwoDigits(entry_offset_cents / 100.0));
        order_entry_short.orderRef("Entry, " + nickname_human);
        // Held back until the exit transmits.
        order_entry_short.transmit(false);

        // Plain async placement with client id 0, no decision layer.
        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the buy-back.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Computed before the check; it feeds the condition and the orderRef only when
        // initialMidprice_long is above 0. Example: mid 1.50 with 100 → 3.00.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.getMidPrice()) * (initialMidprice_long + 100) / 100);
        // initialMidprice_long 0 or below attaches no premium stop.
        if (initialMidprice_long > 0) {
            logger.info("SL Price: " + sl_full_price);

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_short.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            sl_condition.price(sl_full_price);
            sl_condition.triggerMethod(trigger_method);
            sl_condition.conjunctionConnection(false);
            exit_sl_short.conditions().add(sl_condition);
        }

        // underlying_distance 0 or below attaches no index condition.
        if (underlying_distance > 0) {
            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(416904);  // hardcoded underlying conid
            downOrUpStrikeCondition.exchange("CBOE");

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // Call: at or above price_underlying + distance.
                downOrUpStrikeCondition.isMore(true);
                // Example: price_underlying 5012.3 with distance 15: call trigger 5027.3 → 5027.
                downOrUpStrikeCondition.price(roundToIntegerValue(price_underlying + underlying_distance));
            } else {
                downOrUpStrikeCondition.isMore(false);
                // Put: 5012.3 − 15 = 4997.3 → 4997, at or below.
                downOrUpStrikeCondition.price(roundToIntegerValue(price_underlying - underlying_distance));
            }
            // The rounded trigger is read back from the condition for the log.
            logger.info("Exit at underlying price: " + downOrUpStrikeCondition.price());
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        // tp_percent 0 or below attaches no target.
        if (tp_percent > 0) {
            // tp_percent is an int, so / 100.0 keeps the fraction: 40 → 0.40.
            double tp_price = roundToFiveCentAndTwoDigits(optionDetails_short.getMidPrice() * (1 - (tp_percent / 100.0)));
            logger.info("TP Price: " + tp_price);

            PriceCondition tp_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            tp_condition.conId(optionDetails_short.getDetails().conid());
            tp_condition.exchange("SMART");
            tp_condition.isMore(false);
            tp_condition.price(tp_price);
            // The target uses trigger method 1 whatever trigger_method says; only the stop uses
            // the caller's value.
            tp_condition.triggerMethod(1);
            exit_sl_short.conditions().add(tp_condition);
        }

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // percentOffset 0.9 here, against 0.8 in the SPY chain.
        exit_sl_short.percentOffset(0.9);
        // The stop price is appended to the ref only when a stop was attached.
        if (initialMidprice_long > 0) {
            exit_sl_short.orderRef("Exit, " + nickname_human
                    + ", SL Price: " + sl_full_price);
        } else {
            exit_sl_short.orderRef("Exit, " + nickname_human);
        }
        exit_sl_short.transmit(true);
        // Child of the entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Same four-order pair chain as the expert method, with fixed offsets and a stop set a dollar
     * amount above the short mid. Example: mid 1.20 with draw_point_distance_from_entry 0.50 →
     * 1.70. No time, strike or take-profit condition. Returns the short entry's id.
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
        // Fixed REL offset 0.05 on the long entry.
        order_entry_long.auxPrice(0.05);
        order_entry_long.orderRef("Entry Long " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_long.transmit(false);

        // Async placement with client id 0; the id becomes the short entry's parent.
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
        // Fixed REL offset 0.10 on the short entry.
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry Short " + optionDetails_short.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);
        // Child of the long entry.
        order_entry_short.parentId(sellLongLegOrderId);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the buy-back.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        // Added, not scaled: the distance is a price amount on top of the bid/ask mid, then
        // snapped to five cents.
        double sl_full_price = roundToFiveCentAndTwoDigits((optionDetails_short.askPrice +
                optionDetails_short.bidPrice)/2 + draw_point_distance_from_entry);

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        // trigger_method passes straight through.
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // Both percentOffset 0.8 and auxPrice 0.3 are set on the buy-back.
        exit_sl_short.percentOffset(0.8);
        exit_sl_short.auxPrice(0.3);
        exit_sl_short.orderRef("Exit Short " + optionDetails_long.getDetails().contract().right().getApiString() + " for " + nickname_human
                + ", SL Price: " + sl_full_price);
        // Held back; the long exit below transmits.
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
        // Last order: transmit sends all four.
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        int buyLongLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        // Returns the short entry's id.
        return sellShortLegOrderId;
    }

    /**
     * Short single option with two children of the entry: a conditional REL buy-back at 180 % of
     * the mid and a LMT buy-back at 70 % of the mid. The LMT child is placed last and transmits
     * the chain. Returns the entry id.
     */
    public int entry_order_0dte_short_put (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                   OptionQuote optionDetails) {

        // The contract is routed via SMART before use.
        optionDetails.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.orderType(OrderType.REL);
        // REL offset 0.10 on the SELL entry.
        order_entry_short.auxPrice(0.1);
        order_entry_short.orderRef("Entry for " + nickname_human);
        // Held back until the take-profit is transmitted.
        order_entry_short.transmit(false);

        // Async placement with client id 0; the id is the parent of both buy-backs.
        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);


        logger.info("SL Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the stop buy-back.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);

        double sl_full_price = 0;
        // Above 2.9 the stop goes to the ten-cent grid, otherwise to five cents. Example: mid 1.70
        // → 3.06 → 3.10; mid 1.00 → 1.80 → 1.80.
        if (((optionDetails.askPrice +
                optionDetails.bidPrice)/2 * (180) / 100) > 2.9) {
            sl_full_price = roundToTenCentAndTwoDigits((optionDetails.askPrice +
                    optionDetails.bidPrice)/2 * (180) / 100);
        } else {
            sl_full_price = roundToFiveCentAndTwoDigits((optionDetails.askPrice +
                    optionDetails.bidPrice)/2 * (180) / 100);
        }

        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(1);
        exit_sl_short.conditions().add(sl_condition);

        // quantity is set on every order of this chain, unlike the pair-hedge chains.
        exit_sl_short.totalQuantity(Decimal.get(quantity));
        // REL offset 0.50 on the stop buy-back.
        exit_sl_short.auxPrice(0.5);
        exit_sl_short.orderRef("Exit for " + nickname_human
                + ", SL Price: " + sl_full_price);
        // Held back; the take-profit below transmits.
        exit_sl_short.transmit(false);
        // Child of the entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);


        Order exit_tp_short = new Order();
        // Take-profit LMT BUY with price management on.
        exit_tp_short.account(account_id);
        exit_tp_short.usePriceMgmtAlgo(true);
        exit_tp_short.action(Types.Action.BUY);
        exit_tp_short.orderType(OrderType.LMT);

        double tp_price = 0;
        // Same 2.9 split for the target. Example: mid 5.00 → 3.50 on ten cents; mid 2.00 → 1.40 on
        // five cents.
        if (((optionDetails.askPrice +
                optionDetails.bidPrice)/2 * (70) / 100) > 2.9) {
            tp_price = roundToTenCentAndTwoDigits((optionDetails.askPrice +
                    optionDetails.bidPrice)/2 * (70) / 100);
        } else {
            tp_price = roundToFiveCentAndTwoDigits((optionDetails.askPrice +
                    optionDetails.bidPrice)/2 * (70) / 100);
        }

        logger.info("TP Price short leg: " + tp_price);
        exit_tp_short.lmtPrice(tp_price);
        exit_tp_short.orderRef("Exit for " + nickname_human
                + ", TP Price: " + tp_price);
        // Transmitting this second child sends the entry and the held stop too.
        exit_tp_short.transmit(true);
        exit_tp_short.totalQuantity(Decimal.get(quantity));
        // Child of the entry, next to the stop.
        exit_tp_short.parentId(sellShortLegOrderId);

        int tpShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_tp_short, 0);
        logger.fine("tp order placed, id: " + tpShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Same chain as entry_order_complete_0dte_v3 with the long at ask + 0.05 and the SPX strike
     * condition. When itm_price is not 0, a second SPX condition is added on the opposite side:
     * for a call SPX at or below itm_price, for a put at or above. Returns the short entry's id.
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

        // One nickel above the ask, not snapped to a grid.
        order_entry_long.lmtPrice(optionDetails_long.askPrice + 0.05);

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
        // REL offset 0.10 on the short entry.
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
        // getFirst throws NoSuchElementException on an empty lookup, after the two entries are
        // already held.
        ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(SPXIndex).getFirst();

        // attach strike condition
        PriceCondition protectiveCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        protectiveCondition.conId(SPX_ContractDetails.contract().conid());
        protectiveCondition.exchange(SPX_ContractDetails.contract().exchange());

        // decide if trade is call or put
        if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            // Call: SPX at or above the strike.
            protectiveCondition.isMore(true);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        } else {
            // Put: SPX at or below the strike.
            protectiveCondition.isMore(false);
            protectiveCondition.price(optionDetails_short.details.contract().strike());
        }
        exit_sl_short.conditions().add(protectiveCondition);

        // additional itm condition
        if (itm_price != 0) {
            // Reached only when itm_price is not 0; that value is used as given, with no rounding.
            PriceCondition itm_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            itm_condition.conId(SPX_ContractDetails.contract().conid());
            itm_condition.exchange(SPX_ContractDetails.contract().exchange());

            // The direction is the reverse of the strike condition above.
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
        // REL offset 0.30 on the buy-back.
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
        // Last order: transmit sends all four.
        order_exit_long.transmit(true);
        order_exit_long.hedgeType(HedgeType.Pair);
        order_exit_long.hedgeParam("1");
        order_exit_long.parentId(exitShortLegOrderId);

        // Placed with the synchronous call, unlike the three async orders before it.
        int buyLongLegOrderId = wrapper.placeOrderSingleSync(optionDetails_long.getDetails().contract(), order_exit_long, 0);
        logger.info("Exit Long Order placed, id: " + buyLongLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Shorts one option with a REL SELL (offset 0.03) and attaches a conditional REL buy-back that
     * fires when the option reaches five times its mid. The buy-back transmits the pair. Returns
     * the entry id.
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
        // REL offset 0.03 on the SELL entry.
        order_entry_short.auxPrice(0.03);
        order_entry_short.orderRef("Entry Short " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        order_entry_short.transmit(false);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        logger.info("Exit Short Order");

        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        // Price management off for the buy-back.
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        exit_sl_short.orderType(OrderType.REL);
        exit_sl_short.conditionsCancelOrder(false);
        // The buy-back may fill outside regular hours, and its conditions are watched then too.
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // 500 / 100 scales the mid by 5 on the cent grid. Example: mid 0.37 → 1.85.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.askPrice + optionDetails.bidPrice)/2 * (500) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(1);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // REL offset 0.05 on the buy-back.
        exit_sl_short.auxPrice(0.05);
        exit_sl_short.orderRef("Exit Short " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Last of the two orders, so it sends the held entry too.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Parameterized naked short: entry REL with percentOffset 0.5 and auxPrice entry_offset; GTC
     * buy-back REL with percentOffset 0.8 and auxPrice exit_offset. The stop sits at mid ×
     * (sl_offset + 100) / 100 on the cent grid. Example: mid 0.80 with sl_offset 150 → 2.00.
     * Returns the entry id.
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
        // percentOffset 0.5 set next to the fixed offset below.
        order_entry_short.percentOffset(0.5);
        // entry_offset is a price amount.
        order_entry_short.auxPrice(entry_offset);
        // The ref starts with the nickname, then "Entry S" and the option's right.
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
        // GTC on the buy-back; the entry's tif is left at its default.
        exit_sl_short.tif(TimeInForce.GTC);

        // Example: mid 1.20 with sl_offset 100 → 2.40.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.askPrice + optionDetails.bidPrice)/2 * (sl_offset + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(7);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        // percentOffset 0.8 next to exit_offset as auxPrice.
        exit_sl_short.percentOffset(0.8);
        // exit_offset is a price amount.
        exit_sl_short.auxPrice(exit_offset);
        exit_sl_short.orderRef(nickname_human + ", Exit S" + optionDetails.getDetails().contract().right().getApiString() + ", SL: " + sl_full_price);
        // The buy-back is last and sends the pair.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Market-order variant for options on futures: no SMART override, a MKT entry allowed outside
     * regular hours, and a MKT buy-back conditioned on the option price with exchange CME. The
     * stop sits at mid × (sl_offset + 100) / 100. Example: 12.50 with 60 → 20.00. Returns the
     * entry id.
     */
    public int entry_order_complete_leg_naked_short_with_sl_future_options (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
            OptionQuote optionDetails, double sl_offset) {

        logger.info("Entry Short Order");

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        // MKT entry: it fills at whatever price the market gives once transmitted.
        order_entry_short.orderType(OrderType.MKT);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // The entry may fill outside regular hours.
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
        // MKT buy-back once the condition fires.
        exit_sl_short.orderType(OrderType.MKT);
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Cent grid on the stop price.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails.askPrice + optionDetails.bidPrice)/2 * (sl_offset + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails.getDetails().conid());
        // The condition names CME instead of SMART; the option contract keeps whatever exchange it
        // carries.
        sl_condition.exchange("CME");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(7);
        exit_sl_short.conditions().add(sl_condition);

        exit_sl_short.hedgeType(HedgeType.Pair);
        exit_sl_short.hedgeParam("1");
        exit_sl_short.orderRef(nickname_human + ", Exit S" + optionDetails.getDetails().contract().right().getApiString() + ", SL: " + sl_full_price);
        // The buy-back is last and sends the pair.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Polls the wrapper's open-order list once a second for up to timeOutInMinutes × 60 rounds and
     * stops early on Filled, Inactive or Cancelled. Afterwards it requests a cancel for anything
     * not Filled and returns the latest details, which may show a partial fill. A timeout of 0
     * skips the loop. If the order is missing from the list after the loop, it requests a cancel
     * and throws with the entry_not_filled text.
     */
    public OpenOrderDetails waitForOrderToBeFilledOrCancel (int orderId, int timeOutInMinutes, EWrapperImpl wrapper, Logger logger, LanguageStrings ll) {
        // wait for an order being filled
        OpenOrderDetails currentOrder;
        // Example: 3 minutes → 180 one-second rounds, plus the pauses after the loop.
        int maxloops = timeOutInMinutes * 60; // x * 60sec
        int count = 0;
        // count rises before the sleep, so round numbers start at 1.
        while (count < maxloops) {
            count++;
            try {
                // An interrupt ends the wait with a RuntimeException, without a cancel request.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            // The list is fetched from the wrapper each round.
            currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
            if (currentOrder != null) {
                // Logs on round 1 and then on every fifth round.
                if (count % 5 == 0 || count == 1) {
                    logger.info("Order: " + orderId + ", status: " + currentOrder.getStatus() + ", filled: " + currentOrder.getFilled() + ", remaining: " + currentOrder.getRemaining());
                }

                // Status text is compared exactly and case-sensitively.
                if (currentOrder.getStatus().equals(("Filled"))) {
                    break;
                }
                // Inactive and Cancelled end the wait early, like Filled.
                if (currentOrder.getStatus().equals(("Inactive"))
                || currentOrder.getStatus().equals(("Cancelled"))
                    ) {
                    logger.warning("order canceled by the system");
                    break;
                }

            } else {
                // A missing order does not end the loop; waiting goes on until the timeout.
                logger.fine("current order is null");
            }
        }

        // Another two seconds pass before the final check, also after an early break.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        logger.info("request current order");
        // Looked up again after the pause.
        currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
        if (currentOrder != null) {
            // Cancelled or Inactive orders also get a cancel request here, since only Filled is
            // excluded.
            if (!currentOrder.getStatus().equals(("Filled"))) {
                logger.info("request cancel order");
                // The cancel is requested by id, then two more seconds pass.
                wrapper.cancelOrderbyId(orderId);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // The order is absent from the list at this point.
            logger.info("requested order is null");
            wrapper.cancelOrderbyId(orderId);
            // The message text comes from ll under the key entry_not_filled.
            throw new RuntimeException(ll.lookup("entry_not_filled"));
        }

        // One more second before the final read.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Re-read after the cancel and the pauses, so the returned status and fill count are the
        // latest the list holds.
        currentOrder = getOrderByOrderId(logger, orderId, wrapper.getOpenOrderdetails());
        logger.info("Price: " + currentOrder.getAvgFillPrice() + ", Quantity: " + currentOrder.getFilled());
        logger.fine("Order: " + orderId + ", Status: " + currentOrder.getStatus());
        // The caller gets the details object, filled or not.
        return currentOrder;
    }

    /**
     * The entry is a DAY LMT SELL priced on the contract's tick grid, with an optional LMT BUY
     * take-profit and an optional STP BUY stop as children. The order placed last carries
     * auto_transmit: the entry when there are no children, the take-profit when there is no stop,
     * otherwise the stop. Example: a limit of 2.00 with tp_target 50 and sl_target 100 gives a
     * take-profit at 1.00 and a stop at 4.00. The Preferences keys fall back to the defaults of
     * the OrderConnect settings: attach_tp_order, attach_sl_order, tp_order_outside_rht and
     * sl_order_outside_rht true, auto_transmit false, tp_target 50 and sl_target 200.
     */
    public int NakedShortMKT (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                              Preferences prefs, Logger logger) {

        Order order_entry = new Order();
        // account_id falls back to an empty string when it is not in the Preferences.
        order_entry.account(prefs.get("account_id", ""));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.SELL);
        // LMT entry with a DAY life.
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        // The entry limit is snapped to the contract's tick grid. Example: minTick 0.05 with 2.37
        // → 2.35.
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry Short Put");
        // the entry is held back while child orders are still to be attached
        if (!prefs.getBoolean("attach_tp_order", true) && !prefs.getBoolean("attach_sl_order", true)) {
            // Only with no child attached does the entry carry auto_transmit itself.
            order_entry.transmit(prefs.getBoolean("auto_transmit", false));
        } else {
            order_entry.transmit(false);
        }

        // Async placement with client id 0; the id is the parent of both children.
        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        // Each Preferences read happens at the moment of use, so every flag is read again for each
        // order.
        if (prefs.getBoolean("attach_tp_order", true)) {
            Order tp_order = new Order();
            tp_order.account(prefs.get("account_id", ""));
            tp_order.usePriceMgmtAlgo(true);
            // outsideRth is only ever switched on here, never off.
            if (prefs.getBoolean("tp_order_outside_rht", true)) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.BUY);
            tp_order.orderType(OrderType.LMT);
            // Example: limit 3.30 with the default 50 → 1.65, then the tick grid.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - prefs.getDouble("tp_target", 50.0)/100));
            logger.info("TP Price short leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            // GTC, so the take-profit outlives the entry's session.
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            // With a stop still to come, the take-profit is held back as well.
            if (prefs.getBoolean("attach_sl_order", true)) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(prefs.getBoolean("auto_transmit", false));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            // Child of the entry.
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        // The stop is always the last order when present.
        if (prefs.getBoolean("attach_sl_order", true)) {
            Order sl_order = new Order();
            sl_order.account(prefs.get("account_id", ""));
            sl_order.usePriceMgmtAlgo(true);
            // Same one-way switch for the stop's hours.
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.BUY);
            // STP uses auxPrice as its trigger price.
            sl_order.orderType(OrderType.STP);
            // Example with the default 200: 2.00 × 3 = 6.00, then the tick grid.
            sl_order.auxPrice(roundAccordingToMinTickSize(contractDetails, limit_price * (1 + prefs.getDouble("sl_target", 200.0)/100)));
            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // As the last order it carries auto_transmit.
            sl_order.transmit(prefs.getBoolean("auto_transmit", false));
            sl_order.totalQuantity(Decimal.get(quantity));
            // Child of the entry.
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        // Returns the entry id.
        return entryOrderId;
    }

    /**
     * Mirror of NakedShortMKT for a long position. Example: 2.00 with tp_target 50 gives a
     * take-profit at 3.00, and sl_target 50 gives a stop at 1.00. For a long position the
     * defaults are tp_target 200 and sl_target 50.
     */
    public int NakedLongMKT (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                             Preferences prefs, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(prefs.get("account_id", ""));
        order_entry.usePriceMgmtAlgo(true);
        // BUY entry for the long variant.
        order_entry.action(Types.Action.BUY);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        // The entry limit is snapped to the contract's tick grid.
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry");
        // the entry is held back while child orders are still to be attached
        if (!prefs.getBoolean("attach_tp_order", true) && !prefs.getBoolean("attach_sl_order", true)) {
            order_entry.transmit(prefs.getBoolean("auto_transmit", false));
        } else {
            order_entry.transmit(false);
        }

        // Async placement with client id 0; the id is the parent of both children.
        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (prefs.getBoolean("attach_tp_order", true)) {
            Order tp_order = new Order();
            tp_order.account(prefs.get("account_id", ""));
            tp_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("tp_order_outside_rht", true)) { tp_order.outsideRth(true); }
            // The take-profit SELLs above the entry.
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            // tp_target falls back to 50 here. Example: 2.00 × 1.5 = 3.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + prefs.getDouble("tp_target", 50.0)/100));
            logger.info("TP Price long leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            // Held back when a stop follows.
            if (prefs.getBoolean("attach_sl_order", true)) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(prefs.getBoolean("auto_transmit", false));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (prefs.getBoolean("attach_sl_order", true)) {
            Order sl_order = new Order();
            sl_order.account(prefs.get("account_id", ""));
            sl_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.outsideRth(true); }
            // The stop SELLs below the entry.
            sl_order.action(Types.Action.SELL);
            sl_order.orderType(OrderType.STP);
            // sl_target falls back to 50. Example: 2.00 × 0.5 = 1.00; with 100 the stop would be
            // 0.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - prefs.getDouble("sl_target", 50.0)/100));
            logger.info("SL Price long leg: " + sl_price);
            sl_order.auxPrice(sl_price);
            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // As the last order it carries auto_transmit.
            sl_order.transmit(prefs.getBoolean("auto_transmit", false));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Like NakedShortMKT, except the stop is a conditional REL BUY. Its percentOffset is
     * naked_rel_offset_percent / 100 (default 75), so 5 gives 0.05.
     */
    public int NakedShortREL (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                              Preferences prefs, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(prefs.get("account_id", ""));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.SELL);
        // LMT SELL entry snapped to the tick grid.
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry");
        // the entry is held back while child orders are still to be attached
        if (!prefs.getBoolean("attach_tp_order", true) && !prefs.getBoolean("attach_sl_order", true)) {
            order_entry.transmit(prefs.getBoolean("auto_transmit", false));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (prefs.getBoolean("attach_tp_order", true)) {
            Order tp_order = new Order();
            tp_order.account(prefs.get("account_id", ""));
            tp_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("tp_order_outside_rht", true)) { tp_order.outsideRth(true); }
            tp_order.action(Types.Action.BUY);
            tp_order.orderType(OrderType.LMT);
            // Default 50: limit 1.50 → 0.75, then the tick grid.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - prefs.getDouble("tp_target", 50.0)/100));
            logger.info("TP Price short leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            if (prefs.getBoolean("attach_sl_order", true)) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(prefs.getBoolean("auto_transmit", false));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (prefs.getBoolean("attach_sl_order", true)) {
            Order sl_order = new Order();
            sl_order.account(prefs.get("account_id", ""));
            sl_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.outsideRth(true); }
            sl_order.action(Types.Action.BUY);
            // REL instead of STP; it only works once the condition below fires.
            sl_order.orderType(OrderType.REL);
            // Example: the default 75 gives a percentOffset of 0.75.
            sl_order.percentOffset(prefs.getDouble("naked_rel_offset_percent", 75.0) / 100);
            // conditionsCancelOrder false: the condition activates the order.
            sl_order.conditionsCancelOrder(false);
            // Default 200: limit 1.50 → 4.50, then the tick grid.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + prefs.getDouble("sl_target", 200.0)/100));
            logger.info("SL Price short leg: " + sl_price);

            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(contractDetails.contract().conid());
            sl_condition.exchange("SMART");
            // Fires when the option is at or above the stop price.
            sl_condition.isMore(true);
            sl_condition.price(sl_price);
            // conditionsIgnoreRth follows the same sl_order_outside_rht flag as outsideRth.
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.conditionsIgnoreRth(true); }
            sl_order.conditions().add(sl_condition);

            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // As the last order it carries auto_transmit.
            sl_order.transmit(prefs.getBoolean("auto_transmit", false));
            sl_order.totalQuantity(Decimal.get(quantity));
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Mirror of NakedShortREL for a long option: LMT BUY entry, LMT SELL take-profit above the
     * limit and a conditional REL SELL stop below it, each price on the contract's tick grid.
     * Example: limit 2.00 with the defaults of 50 gives a take-profit at 3.00 and a stop that
     * fires with the option at or below 1.00. The last order placed carries auto_transmit; the
     * entry id is returned.
     */
    public int NakedLongREL (int quantity, double limit_price, ContractDetails contractDetails, EWrapperImpl wrapper,
                             Preferences prefs, Logger logger) {

        Order order_entry = new Order();
        order_entry.account(prefs.get("account_id", ""));
        order_entry.usePriceMgmtAlgo(true);
        order_entry.action(Types.Action.BUY);
        order_entry.orderType(OrderType.LMT);
        order_entry.totalQuantity(Decimal.get(quantity));
        // The entry limit is snapped to the contract's tick grid.
        order_entry.lmtPrice(roundAccordingToMinTickSize(contractDetails, limit_price));
        order_entry.tif(TimeInForce.DAY);
        order_entry.orderRef("Entry Long Put");
        // the entry is held back while child orders are still to be attached
        if (!prefs.getBoolean("attach_tp_order", true) && !prefs.getBoolean("attach_sl_order", true)) {
            // With no child attached the entry carries auto_transmit itself; otherwise it is held
            // back.
            order_entry.transmit(prefs.getBoolean("auto_transmit", false));
        } else {
            order_entry.transmit(false);
        }

        int entryOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), order_entry, 0);
        logger.info("Entry Order placed, id: " + entryOrderId);

        if (prefs.getBoolean("attach_tp_order", true)) {
            Order tp_order = new Order();
            tp_order.account(prefs.get("account_id", ""));
            tp_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("tp_order_outside_rht", true)) { tp_order.outsideRth(true); }
            // The take-profit SELLs above the entry.
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            // tp_target falls back to 50: 2.00 → 3.00.
            double tp_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 + prefs.getDouble("tp_target", 50.0)/100));
            logger.info("TP Price long leg: " + tp_price);
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Take Profit");
            // Held back when a stop follows.
            if (prefs.getBoolean("attach_sl_order", true)) {
                tp_order.transmit(false);
            } else {
                tp_order.transmit(prefs.getBoolean("auto_transmit", false));
            }
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.parentId(entryOrderId);

            int tpOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), tp_order, 0);
            logger.fine("tp order placed, id: " + tpOrderId);
        }

        if (prefs.getBoolean("attach_sl_order", true)) {
            Order sl_order = new Order();
            sl_order.account(prefs.get("account_id", ""));
            sl_order.usePriceMgmtAlgo(true);
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.outsideRth(true); }
            // The stop SELLs the long option.
            sl_order.action(Types.Action.SELL);
            sl_order.orderType(OrderType.REL);
            // REL offset as a fraction of the default 75 percent: 0.75.
            sl_order.percentOffset(prefs.getDouble("naked_rel_offset_percent", 75.0) / 100);
            sl_order.conditionsCancelOrder(false);
            // sl_target falls back to 50: 2.00 → 1.00.
            double sl_price = roundAccordingToMinTickSize(contractDetails, limit_price * (1 - prefs.getDouble("sl_target", 50.0)/100));
            logger.info("SL Price long leg: " + sl_price);

            PriceCondition sl_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(contractDetails.contract().conid());
            sl_condition.exchange("SMART");
            // isMore false: the stop fires as the option falls to the price.
            sl_condition.isMore(false);
            sl_condition.price(sl_price);
            // conditionsIgnoreRth follows sl_order_outside_rht, defaulting to true.
            if (prefs.getBoolean("sl_order_outside_rht", true)) { sl_order.conditionsIgnoreRth(true); }
            sl_order.conditions().add(sl_condition);

            sl_order.tif(TimeInForce.GTC);
            sl_order.orderRef("Stop Loss");
            // As the last order it carries auto_transmit.
            sl_order.transmit(prefs.getBoolean("auto_transmit", false));
            sl_order.totalQuantity(Decimal.get(quantity));
            // Child of the entry.
            sl_order.parentId(entryOrderId);

            int slOrderId = wrapper.placeOrderSingleAsync(contractDetails.contract(), sl_order, 0);
            logger.fine("sl order placed, id: " + slOrderId);
        }

        return entryOrderId;
    }

    /**
     * Rounds to the nearest multiple of 5, the strike grid used for SPX: 4502.4 gives 4500.0 and
     * 4502.5 gives 4505.0.
     */
    public double getNearestStrikeWith5(double price) {
        // Math.round returns a long, which the multiplication widens back to a double.
        return Math.round(price / 5.0) * 5.0;
    }

    /**
     * Iron condor in one BAG: SELL the short put, BUY the long put, SELL the short call and BUY
     * the long call. These are the legs of EntryDCwithLimitOrderGeneric, and the mid is summed the
     * same way, so a credit comes out negative. Example: short put 2.00, long put 0.80, short call
     * 1.90, long call 0.70 give −2.40, and an offset of 0.25 gives −2.15.
     */
    public int EntryICwithLimitOrderGeneric (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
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
        double midprice_combo_raw = (-optionDetails_short_put.getMidPrice()) +
                optionDetails_long_put.getMidPrice() +
                (-optionDetails_short_call.getMidPrice()) +
                optionDetails_long_call.getMidPrice();

        // The mid is logged before any offset.
        logger.info("Midprice of the Iron Condor: " + df.format(midprice_combo_raw));

        double midprice_combo;
        // The offset is a price amount; 0.25 moves −2.40 to −2.15.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Exactly "1cent" selects cents; any other value five cents.
        if (tick_rounding.equals("1cent")) {
            rounded_midprice_combo = roundToOneCentAndTwoDigits(midprice_combo);
        } else {
            rounded_midprice_combo = roundToFiveCentAndTwoDigits(midprice_combo);
        }

        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY of the BAG at a negative limit collects the credit.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // A single order: auto_transmit alone decides whether it goes out.
        order.transmit(auto_transmit);

        // Synchronous placement with the caller's clientId; no pause follows.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * The entry of EntryDCwithLimitOrderGeneric, held back, with its exits attached as children
     * in one OCA group of type 3, as in ExitDCGenericTrade: a MKT SELL at hour:minute US/Central
     * on the short expiry, or when SPX is at or above the short call strike +
     * itm_protection_distance (only when that distance is above 0), and, when tp_value is above
     * 0, a LMT SELL take-profit at the entry limit × (1 + tp_value / 100). The entry limit gets
     * additional_limit_ticks extra ticks of the rounding grid: 14 ticks on the five-cent grid add
     * 0.70. The order placed last carries auto_transmit. Returns the entry id.
     */
    public int EntryDCwithLimitOrderGenericAndExit (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_call, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                    String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding,
                                                    double tp_value, int hour, int minute, int itm_protection_distance, int additional_limit_ticks) {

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
        double midprice_combo_raw = (-optionDetails_short_put.getMidPrice()) +
                optionDetails_long_put.getMidPrice() +
                (-optionDetails_short_call.getMidPrice()) +
                optionDetails_long_call.getMidPrice();

        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        // tick_size only scales additional_limit_ticks; limit_increase_ticks is still added as a
        // price amount.
        double tick_size;
        if (tick_rounding.equals("1cent")) {
            tick_size = 0.01;
        } else {
            tick_size = 0.05;
        }

        double midprice_combo;
        // Either offset being non-zero takes this branch.
        if (limit_increase_ticks != 0 || additional_limit_ticks != 0) {
            // Example: mid 0.90, limit_increase_ticks 0.05 and 3 additional ticks on the five-cent
            // grid → 0.90 + 0.05 + 0.15 = 1.10.
            midprice_combo = midprice_combo_raw + limit_increase_ticks + additional_limit_ticks * tick_size;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        if (tick_rounding.equals("1cent")) {
            // Exactly "1cent" selects cents; any other value five cents.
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
        // Held back until the last child.
        order.transmit(false);

        // Async placement with the caller's clientId; the children use 0.
        int entryOrderId = wrapper.placeOrderSingleAsync(contract, order, clientId);
        logger.info("entry order placed, id: " + entryOrderId);

        // 12-digit OCA group name shared by the exit and the take-profit.
        String parentID = randomNumber(12);
        Helpers helper = new Helpers();
        LocalDate date = helper.getDateFromStringYYYYMMdd(optionDetails_short_put.getDetails().contract().lastTradeDateOrContractMonth());
        // Day offset 0 on the short put's expiry, at the caller's hour and minute.
        String date_time_early_exit = helper.getDateforConditionUSCentralFlexible(date, 0, hour, minute);
        logger.info("early exit date: " + date_time_early_exit);

        // time exit
        Order exit_order = new Order();
        exit_order.account(account_id);
        exit_order.usePriceMgmtAlgo(true);
        // The exit may fill outside regular hours.
        exit_order.outsideRth(true);
        exit_order.action(Types.Action.SELL);
        exit_order.orderType(OrderType.MKT);
        exit_order.totalQuantity(Decimal.get(quantity));
        exit_order.tif(TimeInForce.GTC);
        exit_order.orderRef("Exit " + nickname_human);
        // Child of the entry and member of the OCA group.
        exit_order.parentId(entryOrderId);
        exit_order.ocaGroup(parentID);
        exit_order.ocaType(3);
        TimeCondition timeExit = (TimeCondition) OrderCondition.create(OrderConditionType.Time);
        timeExit.isMore(true);
        timeExit.time(date_time_early_exit);
        timeExit.conjunctionConnection(false);
        // OR to a following SPX condition, when one is added.
        exit_order.conditions().add(timeExit);

        // A distance of 0 or below leaves the time condition alone.
        if (itm_protection_distance > 0) {
            // SPX is looked up only here; getFirst throws NoSuchElementException on an empty
            // lookup, after the entry is already held.
            ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(new ContractHelper().get_SPX_index()).getFirst();

            PriceCondition system_hedge_condition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            system_hedge_condition.conId(SPX_ContractDetails.contract().conid());
            system_hedge_condition.exchange(SPX_ContractDetails.contract().exchange());
            // Only the short call's side is watched, upward.
            system_hedge_condition.isMore(true);
            // Example: a short call at 5100 with distance 5 triggers at SPX 5105 or above.
            system_hedge_condition.price(optionDetails_short_call.details.contract().strike() + itm_protection_distance);
            system_hedge_condition.conjunctionConnection(false);
            exit_order.conditions().add(system_hedge_condition);
        }

        // The exit is the last order when no take-profit follows, and then carries auto_transmit.
        if (tp_value > 0) {
            exit_order.transmit(false);
        } else {
            exit_order.transmit(auto_transmit);
        }

        // Async placement on the BAG with client id 0.
        int exitOrderId = wrapper.placeOrderSingleAsync(contract, exit_order, 0);
        logger.info("Exit order placed, id: " + exitOrderId);

        // tp_value 0 or below places no take-profit.
        if (tp_value > 0) {
            double tp_price;
            if (tick_rounding.equals("1cent")) {
                // Example: entry 1.10 with tp_value 50 → 1.65 on either grid.
                tp_price = roundToOneCentAndTwoDigits(rounded_midprice_combo * (1 + tp_value / 100));
            } else {
                tp_price = roundToFiveCentAndTwoDigits(rounded_midprice_combo * (1 + tp_value / 100));
            }
            logger.info("TP Price: " + tp_price);

            Order tp_order = new Order();
            tp_order.account(account_id);
            // The take-profit may fill outside regular hours.
            tp_order.outsideRth(true);
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("TP " + nickname_human);
            // Child of the entry, in the same OCA group as the exit.
            tp_order.parentId(entryOrderId);
            tp_order.ocaGroup(parentID);
            tp_order.ocaType(3);
            // Last order: auto_transmit sends the whole chain.
            tp_order.transmit(auto_transmit);

            int tpOrderId = wrapper.placeOrderSingleAsync(contract, tp_order, 0);
            logger.info("TP order placed, id: " + tpOrderId);
        }

        return entryOrderId;
    }

    /**
     * Debit spread: SELL optionDetails_short and BUY optionDetails_long in one BAG, bought at the
     * long mid minus the short mid plus the offset. Example: 3.00 − 1.20 + 0.10 = 1.90. With
     * tp_percent above 0, a GTC LMT SELL child takes profit at the entry limit × (1 + tp_percent /
     * 100): 1.90 with 75 gives 3.35 on the five-cent grid. The order placed last carries
     * auto_transmit. Returns the entry id.
     */
    public int EntryDSwithLimitOrderGenericAndExit (OptionQuote optionDetails_short, OptionQuote optionDetails_long, String symbol, int quantity, Logger logger, EWrapperImpl wrapper,
                                                    String account_id, double limit_increase_ticks, int clientId, String nickname_human, boolean auto_transmit, String tick_rounding,
                                                    int tp_percent) {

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

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_short.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // long leg
        leg2.conid(optionDetails_long.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = optionDetails_long.getMidPrice() - optionDetails_short.getMidPrice();
        // Long mid minus short mid is the debit of buying this BAG.
        logger.info("midprice: " + df.format(midprice_combo_raw));

        double midprice_combo;
        // The offset is a price amount added to the debit.
        if (limit_increase_ticks != 0) {
            midprice_combo = midprice_combo_raw + limit_increase_ticks;
            logger.info("midprice after offset added : " + df.format(midprice_combo));
        } else {
            midprice_combo = midprice_combo_raw;
        }

        double rounded_midprice_combo;
        // Exactly "1cent" selects cents; any other value five cents.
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
        // Held back when a take-profit child follows, so the child's transmit sends both.
        if (tp_percent > 0) {
            order.transmit(false);
        } else {
            order.transmit(auto_transmit);
        }

        // Async placement with the caller's clientId.
        int entryOrderId = wrapper.placeOrderSingleAsync(contract, order, clientId);
        logger.info("entry order placed, id: " + entryOrderId);

        // tp_percent 0 or below leaves the entry alone, already carrying auto_transmit.
        if (tp_percent > 0) {
            double tp_price;
            if (tick_rounding.equals("1cent")) {
                // tp_percent is an int, so / 100.0 keeps the fraction.
                tp_price = roundToOneCentAndTwoDigits(rounded_midprice_combo * (1 + tp_percent / 100.0));
            } else {
                tp_price = roundToFiveCentAndTwoDigits(rounded_midprice_combo * (1 + tp_percent / 100.0));
            }
            logger.info("TP Price: " + tp_price);

            Order tp_order = new Order();
            tp_order.account(account_id);
            tp_order.usePriceMgmtAlgo(true);
            tp_order.outsideRth(true);
            tp_order.action(Types.Action.SELL);
            tp_order.orderType(OrderType.LMT);
            tp_order.totalQuantity(Decimal.get(quantity));
            tp_order.lmtPrice(tp_price);
            tp_order.tif(TimeInForce.GTC);
            tp_order.orderRef("Exit TP " + nickname_human);
            // Child of the entry.
            tp_order.parentId(entryOrderId);
            // Last order: auto_transmit sends both.
            tp_order.transmit(auto_transmit);

            int tpOrderId = wrapper.placeOrderSingleAsync(contract, tp_order, 0);
            logger.info("TP order placed, id: " + tpOrderId);
        }

        return entryOrderId;
    }

    /**
     * Iron condor credit entry without exit orders: SELL the short put and short call, BUY the
     * long put and long call in one BAG. The caller passes the credit to ask for; it is rounded
     * to 0.05 and negated, since buying the combo at a negative price collects a credit. Example:
     * 0.87 gives a limit of −0.85.
     */
    public int EntryCSNoExit (OptionQuote optionDetails_short_put, OptionQuote optionDetails_short_call, OptionQuote optionDetails_long_put, OptionQuote optionDetails_long_call,
                              Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity, int clientId, boolean auto_transmit, double credit) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The BAG symbol comes from the short put's contract.
        contract.symbol(optionDetails_short_put.getDetails().contract().symbol());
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

        // short call leg
        leg2.conid(optionDetails_short_call.getDetails().conid());
        leg2.ratio(1);
        leg2.action("SELL");
        leg2.exchange("SMART");

        // hedge put leg
        leg3.conid(optionDetails_long_put.getDetails().conid());
        leg3.ratio(1);
        leg3.action("BUY");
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

        double midprice_combo_raw = (-optionDetails_short_put.getMidPrice()) +
                (-optionDetails_short_call.getMidPrice()) +
                optionDetails_long_put.getMidPrice() +
                optionDetails_long_call.getMidPrice();
        // The mid is computed only for this log line; the limit comes from credit.
        logger.info("Midprice of the Combo: " + df.format(midprice_combo_raw));

        // Rounding happens before negating: 0.875 → 17.5 → 18 → 0.90 → −0.90. Negating first would
        // give −17.5 → −17 → −0.85, because Math.round rounds halves upward.
        double limit_price = -roundToFiveCentAndTwoDigits(credit);
        logger.info("limit (credit): " + df.format(limit_price));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY at a negative limit collects the credit.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(limit_price);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        order.transmit(auto_transmit);

        // Synchronous placement with the caller's clientId; the id is returned at once.
        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Debit spread entry without exit orders: SELL optionDetails_short_put and BUY
     * optionDetails_long_put in one BAG, bought at limit_price rounded to 0.05.
     */
    public int EntryDSNoExit (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, Logger logger, EWrapperImpl wrapper,
                              String account_id, int quantity, int clientId, boolean auto_transmit, double limit_price) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The BAG symbol comes from the short put's contract.
        contract.symbol(optionDetails_short_put.getDetails().contract().symbol());
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // long leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // Only the caller's limit_price is used; no quote enters the price.
        double rounded_limit_price = roundToFiveCentAndTwoDigits(limit_price);
        logger.info("limit after rounding : " + df.format(rounded_limit_price));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_limit_price);
        order.tif(TimeInForce.DAY);
        // The ref names the short put's symbol instead of a nickname.
        order.orderRef("Entry DS " + optionDetails_short_put.getDetails().contract().symbol());
        // A single order: auto_transmit decides whether it goes out.
        order.transmit(auto_transmit);

        int entryOrderId = wrapper.placeOrderSingleSync(contract, order, clientId);
        logger.info("entry order placed and in status PreSubmitted, id: " + entryOrderId);

        return entryOrderId;
    }

    /**
     * Sells the short puts of a ratio diagonal with a transmitted DAY REL order, 0.10 offset. The
     * long put the ratio belongs to is named in the order reference.
     */
    public int entry_order_diag_ratio_sp (Logger logger, EWrapperImpl wrapper, String account_id, int quantity,
                                          OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put) {

        // The short put is routed via SMART before use.
        optionDetails_short_put.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Put Order");
        logger.info(optionDetails_short_put.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // REL offset 0.10.
        order_entry_short.auxPrice(0.1);
        order_entry_short.tif(TimeInForce.DAY);
        // The long put's strike text goes into the ref.
        order_entry_short.orderRef("Entry Ratio SP, LP " + optionDetails_long_put.getStrikeText());
        // Transmitted at once; no child follows.
        order_entry_short.transmit(true);

        // Synchronous placement with client id 0.
        int sellShortLegOrderId = wrapper.placeOrderSingleSync(optionDetails_short_put.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Put Order placed, id: " + sellShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Put credit spread (SELL the short put, BUY the long put) bought at the negated mid
     * difference on the five-cent grid, with two GTC children: a LMT take-profit that buys the
     * spread back for half the credit, and a MKT exit once SPX is at or below the short strike.
     * Example: mids 3.20 and 1.10 give −2.10 and a take-profit at −1.05. The last order carries
     * auto_transmit. Returns the entry id.
     */
    public int EntryExitBull3 (OptionQuote optionDetails_short_put, OptionQuote optionDetails_long_put, int quantity, Logger logger, EWrapperImpl wrapper,
                               String account_id, String nickname_human, boolean auto_transmit) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        // construct the combo
        Contract contract = new Contract();
        // The BAG symbol comes from the short put's contract.
        contract.symbol(optionDetails_short_put.getDetails().contract().symbol());
        contract.secType(SecType.BAG);
        contract.currency("USD");
        contract.exchange("SMART");

        // create a combo contract for our order
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();

        List<ComboLeg> legs = new ArrayList<>();

        // short leg
        leg1.conid(optionDetails_short_put.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // long leg
        leg2.conid(optionDetails_long_put.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        legs.add(leg1);
        legs.add(leg2);
        contract.comboLegs(legs);

        // get midprice for combo
        double midprice_combo_raw = optionDetails_short_put.getMidPrice() - optionDetails_long_put.getMidPrice();
        // No offset parameter here; the limit is the plain negated mid on the five-cent grid.
        double rounded_midprice_combo = roundToFiveCentAndTwoDigits(-midprice_combo_raw);    // add a minus for credit trades
        logger.info("midprice after rounding : " + df.format(rounded_midprice_combo));

        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        // BUY at a negative limit collects the credit.
        order.action(Types.Action.BUY);
        order.orderType(OrderType.LMT);
        order.totalQuantity(Decimal.get(quantity));
        order.lmtPrice(rounded_midprice_combo);
        order.tif(TimeInForce.DAY);
        order.orderRef("Entry " + nickname_human);
        // Held back until the market exit is placed.
        order.transmit(false);

        int entryOrderId = wrapper.placeOrderSingleAsync(contract, order, 0);
        logger.info("entry order placed, id: " + entryOrderId);

        // TP order
        Order tp_order = new Order();
        tp_order.account(account_id);
        tp_order.usePriceMgmtAlgo(true);
        tp_order.action(Types.Action.SELL);
        tp_order.orderType(OrderType.LMT);
        tp_order.totalQuantity(Decimal.get(quantity));
        // Half of a negative price stays negative; selling the BAG at −1.05 pays 1.05 to close it.
        double tp_price = roundToFiveCentAndTwoDigits(rounded_midprice_combo * 0.5);
        logger.info("TP Price: " + tp_price);
        tp_order.lmtPrice(tp_price);
        tp_order.tif(TimeInForce.GTC);
        tp_order.orderRef("Exit TP " + nickname_human);
        // Child of the entry.
        tp_order.parentId(entryOrderId);
        // Held back as well.
        tp_order.transmit(false);

        int tpOrderId = wrapper.placeOrderSingleAsync(contract, tp_order, 0);
        logger.info("TP order placed, id: " + tpOrderId);

        // exit when the index reaches the short strike
        ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(new ContractHelper().get_SPX_index()).getFirst();

        // Market exit SELL of the combo.
        Order exit_order = new Order();
        exit_order.account(account_id);
        exit_order.usePriceMgmtAlgo(true);
        exit_order.action(Types.Action.SELL);
        // MKT: once SPX reaches the strike, the combo is sold at any price.
        exit_order.orderType(OrderType.MKT);
        exit_order.totalQuantity(Decimal.get(quantity));
        exit_order.tif(TimeInForce.GTC);
        exit_order.orderRef("Exit SL " + nickname_human);
        // conditionsCancelOrder false: the condition activates the exit.
        exit_order.conditionsCancelOrder(false);

        PriceCondition protectiveCondition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        protectiveCondition.conId(SPX_ContractDetails.contract().conid());
        protectiveCondition.exchange(SPX_ContractDetails.contract().exchange());
        // isMore false: SPX at or below the level.
        protectiveCondition.isMore(false);
        // The level is the short put's strike itself, with no buffer.
        protectiveCondition.price(optionDetails_short_put.details.contract().strike());
        exit_order.conditions().add(protectiveCondition);

        // Child of the entry.
        exit_order.parentId(entryOrderId);
        // Last order: auto_transmit sends all three.
        exit_order.transmit(auto_transmit);

        int exitOrderId = wrapper.placeOrderSingleAsync(contract, exit_order, 0);
        logger.info("Exit order placed, id: " + exitOrderId);

        return entryOrderId;
    }

    /**
     * SELL REL entry (0.10 offset) of one SPX option with a buy-back child. The buy-back fires on
     * the option price at mid × (sl_percent + 100) / 100 when sl_percent is above 0 (a mid of 2.00
     * with 95 gives 3.90), and on SPX crossing the short strike when use_strike_condition is set.
     * sl_order_type "mkt" makes the buy-back a market order, anything else a REL order. Without
     * any condition, no buy-back is placed and the entry transmits itself. Returns the entry id.
     */
    public int entry_order_MEIC_special_spx (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                             int sl_percent, boolean use_strike_condition, String sl_order_type, OptionQuote optionDetails_short) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");
        // With no condition requested, no child is placed, so the entry transmits itself.
        boolean attach_exit = sl_percent > 0 || use_strike_condition;

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.auxPrice(0.10);
        order_entry_short.orderRef("Entry, " + nickname_human);
        // Held back only when a buy-back follows.
        order_entry_short.transmit(!attach_exit);

        int sellShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        // Returns the entry id early when there is nothing to attach.
        if (!attach_exit) {
            return sellShortLegOrderId;
        }

        logger.info("Exit Short Order");
        Order exit_sl_short = new Order();
        exit_sl_short.account(account_id);
        exit_sl_short.usePriceMgmtAlgo(false);
        exit_sl_short.action(Types.Action.BUY);
        // Case-insensitive: "MKT" or "mkt" both give a market buy-back.
        if (sl_order_type.equalsIgnoreCase("mkt")) {
            exit_sl_short.orderType(OrderType.MKT);
        } else {
            exit_sl_short.orderType(OrderType.REL);
            // percentOffset 0.9 only on the REL variant.
            exit_sl_short.percentOffset(0.9);
        }
        // The buy-back carries its own quantity.
        exit_sl_short.totalQuantity(Decimal.get(quantity));
        exit_sl_short.conditionsCancelOrder(false);
        exit_sl_short.outsideRth(true);
        exit_sl_short.conditionsIgnoreRth(true);

        // Computed before the check and used only when sl_percent is above 0. The double mid is
        // multiplied by the int sum first, so no integer division occurs.
        double sl_full_price = roundToFiveCentAndTwoDigits(optionDetails_short.getMidPrice() * (sl_percent + 100) / 100);
        // sl_percent 0 or below attaches no premium stop.
        if (sl_percent > 0) {
            logger.info("SL Price: " + sl_full_price);

            PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            sl_condition.conId(optionDetails_short.getDetails().conid());
            sl_condition.exchange("SMART");
            sl_condition.isMore(true);
            sl_condition.price(sl_full_price);
            sl_condition.triggerMethod(4);
            sl_condition.conjunctionConnection(false);
            exit_sl_short.conditions().add(sl_condition);
        }

        if (use_strike_condition) {
            // SPX is fetched only with the strike condition; getFirst throws
            // NoSuchElementException on an empty lookup, after the entry is held.
            ContractDetails SPX_ContractDetails = wrapper.fetchContractDetailsSynchronously(new ContractHelper().get_SPX_index()).getFirst();

            PriceCondition downOrUpStrikeCondition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            downOrUpStrikeCondition.conId(SPX_ContractDetails.contract().conid());
            downOrUpStrikeCondition.exchange(SPX_ContractDetails.contract().exchange());

            // decide if trade is call or put
            if (optionDetails_short.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
                // Call: SPX at or above the strike; otherwise at or below.
                downOrUpStrikeCondition.isMore(true);
            } else {
                downOrUpStrikeCondition.isMore(false);
            }
            downOrUpStrikeCondition.price(optionDetails_short.details.contract().strike());
            downOrUpStrikeCondition.conjunctionConnection(false);
            exit_sl_short.conditions().add(downOrUpStrikeCondition);
        }

        exit_sl_short.orderRef("Exit, " + nickname_human);
        // The buy-back is always last here and transmits the pair.
        exit_sl_short.transmit(true);
        // Child of the entry.
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsync(optionDetails_short.getDetails().contract(), exit_sl_short, 0);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * The SPY variant without time, strike and take-profit parts, for XSP: a SELL REL entry with
     * the caller's offset and a conditional REL buy-back on the option price at mid ×
     * (initialMidprice_long + 100) / 100 on the one-cent grid. Each placement waits
     * decision_layer seconds. Returns the entry id.
     */
    public int entry_order_complete_leg_by_leg_Short_only_XSP (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                                                              double initialMidprice_long, int trigger_method, OptionQuote optionDetails_short,
                                                              double rel_offset_buy_price, int decision_layer) {

        // route via SMART
        optionDetails_short.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails_short.getShortDescription());

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.REL);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        // rel_offset_buy_price is the SELL entry's REL offset as a price amount.
        order_entry_short.auxPrice(rel_offset_buy_price);
        order_entry_short.orderRef("Entry, " + nickname_human);
        // Held back until the buy-back transmits.
        order_entry_short.transmit(false);

        // Expert placement with decision_layer and client id 0.
        int sellShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), order_entry_short, 0, decision_layer);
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

        // Cent grid. Example: mid 0.42 with 200 → 1.26.
        double sl_full_price = roundToOneCentAndTwoDigits((optionDetails_short.getMidPrice()) * (initialMidprice_long + 100) / 100);
        logger.info("SL Price short leg: " + sl_full_price);

        PriceCondition sl_condition = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
        sl_condition.conId(optionDetails_short.getDetails().conid());
        sl_condition.exchange("SMART");
        sl_condition.isMore(true);
        sl_condition.price(sl_full_price);
        sl_condition.triggerMethod(trigger_method);
        exit_sl_short.conditions().add(sl_condition);

        // percentOffset 0.8; no hedge type is set on this child, only parentId.
        exit_sl_short.percentOffset(0.8);
        exit_sl_short.orderRef("Exit, " + nickname_human
                + ", SL Price: " + sl_full_price);
        // Last order: transmit sends both.
        exit_sl_short.transmit(true);
        exit_sl_short.parentId(sellShortLegOrderId);

        int exitShortLegOrderId = wrapper.placeOrderSingleAsyncExpert(optionDetails_short.getDetails().contract(), exit_sl_short, 0, decision_layer);
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Cancels every open order of any client whose contract has the conid of optionDetails, so a
     * new entry or a market exit cannot run next to an older order on the same option. Combo
     * orders are not looked into.
     */
    public void cancelOrderForContract (Logger logger, EWrapperImpl wrapper, OptionQuote optionDetails) {
        // The conid of the option to clear.
        int conid = optionDetails.getDetails().conid();
        // The open orders come from getOpenOrdersSync at the time of the call.
        ArrayList<OrderDetails> openOrders = wrapper.getOpenOrdersSync(logger);

        for (OrderDetails openOrder : openOrders) {
            // A combo order carries conid 0 on its own contract, so conid 0 never matches.
            if (conid != 0 && openOrder.getContract().conid() == conid) {
                logger.info("cancel order " + openOrder.getOrderId() + " for " + optionDetails.getDetails().contract().symbol() + " " + optionDetails.getStrikeText());
                // Each match gets its own cancel request by id; nothing waits for the cancels to
                // take effect.
                wrapper.cancelOrderbyId(openOrder.getOrderId());
            }
        }
    }

    /**
     * Sums the short positions (negative sizes) with the conid of optionDetails and returns that
     * signed sum, so two short contracts give -2 and no short position gives 0. Callers take the
     * absolute value as the quantity to buy back.
     */
    public int getQuantityOfOpenShortPositions (Logger logger, EWrapperImpl wrapper, OptionQuote optionDetails) {
        int conid = optionDetails.getDetails().conid();
        // Summed in a long, then cast to int on return.
        long shortQuantity = 0;

        for (Position position : wrapper.getPositionsSync(logger)) {
            // Long positions with the same conid are skipped, so only shorts count.
            if (position.getContract().conid() == conid && position.position.longValue() < 0) {
                shortQuantity += position.position.longValue();
            }
        }
        logger.info("open short position " + optionDetails.getStrikeText() + ": " + shortQuantity);
        // Example: positions of −1 and −2 on the conid give −3.
        return (int) shortQuantity;
    }

    /**
     * What-if SELL of quantity contracts of the option. Returns the initial margin change that
     * TWS reports, or 0 when no answer arrived in time.
     */
    public double check_margin_for_entry (Logger logger, EWrapperImpl wrapper, String account_id, int quantity, OptionQuote optionDetails) {

        Order order_what_if = new Order();
        order_what_if.account(account_id);
        order_what_if.action(Types.Action.SELL);
        order_what_if.orderType(OrderType.MKT);
        order_what_if.totalQuantity(Decimal.get(quantity));
        // whatIf true asks TWS to evaluate the order without executing it.
        order_what_if.whatIf(true);
        order_what_if.transmit(true);

        // Returns whatever the wrapper's what-if call reports.
        double init_margin = wrapper.placeOrderWhatIfSingleSync(optionDetails.getDetails().contract(), order_what_if, 0);
        logger.info("what-if initial margin change: " + init_margin);
        return init_margin;
    }

    /**
     * Buys quantity contracts of the option as a margin hedge with a transmitted DAY LMT order at
     * the current ask.
     */
    public void buy_long_for_margin (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity, OptionQuote optionDetails) {
        logger.info("Buy Long for Margin");
        logger.info(optionDetails.getShortDescription());

        // Routed via SMART before placement.
        optionDetails.getDetails().contract().exchange("SMART");

        Order order_long = new Order();
        order_long.account(account_id);
        order_long.usePriceMgmtAlgo(true);
        order_long.action(Types.Action.BUY);
        order_long.orderType(OrderType.LMT);
        order_long.totalQuantity(Decimal.get(quantity));
        // Limit at the current ask, not snapped to a grid.
        order_long.lmtPrice(optionDetails.askPrice);
        order_long.tif(TimeInForce.DAY);
        order_long.orderRef("Margin Long for " + nickname_human);
        // Transmitted at once.
        order_long.transmit(true);

        int longOrderId = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_long, 0);
        logger.info("Buy Long order placed, id: " + longOrderId);
    }

    /**
     * Buys quantity contracts of the option as a margin hedge with a transmitted DAY MKT order.
     */
    public void buy_long_for_margin_mkt_order (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity, OptionQuote optionDetails) {
        logger.info("Buy Long for Margin");
        logger.info(optionDetails.getShortDescription());

        // Routed via SMART before placement.
        optionDetails.getDetails().contract().exchange("SMART");

        Order order_long = new Order();
        order_long.account(account_id);
        order_long.usePriceMgmtAlgo(true);
        order_long.action(Types.Action.BUY);
        // MKT: it fills at the market price once transmitted.
        order_long.orderType(OrderType.MKT);
        order_long.totalQuantity(Decimal.get(quantity));
        order_long.tif(TimeInForce.DAY);
        order_long.orderRef("Margin Long for " + nickname_human);
        order_long.transmit(true);

        int longOrderId = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_long, 0);
        logger.info("Buy Long order placed, id: " + longOrderId);
    }

    /**
     * Buys quantity contracts of the option back with a transmitted DAY MKT order, routed via
     * SMART, since a contract taken from a position carries no exchange. A quantity of 0 or less
     * places nothing.
     */
    public void buy_option_with_mkt_order (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity, OptionQuote optionDetails) {
        if (quantity <= 0) {
            logger.info("nothing to buy back");
            return;
        }

        // Routed via SMART before placement.
        optionDetails.getDetails().contract().exchange("SMART");

        Order order_close = new Order();
        order_close.account(account_id);
        order_close.action(Types.Action.BUY);
        order_close.orderType(OrderType.MKT);
        order_close.totalQuantity(Decimal.get(quantity));
        order_close.tif(TimeInForce.DAY);
        order_close.orderRef("Exit MKT " + nickname_human);
        order_close.transmit(true);

        int closeOrderId = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_close, 0);
        logger.info("Buy to close order placed, id: " + closeOrderId);
    }

    /**
     * Can't Touch This entry: sells quantity contracts of one option leg with a transmitted DAY
     * LMT at the mid minus discount on the contract's tick grid. Example: SPX mid 1.47 with
     * discount 0.05 gives 1.42, which the ten-cent grid makes 1.40. The order reference names the
     * strategy. Returns the order id.
     */
    public int entry_CTT (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity,
                          OptionQuote optionDetails, double discount) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        optionDetails.getDetails().contract().exchange("SMART");

        logger.info("Entry Short Order");
        logger.info(optionDetails.getShortDescription());

        // The mid comes from getMidPrice.
        double midprice = optionDetails.getMidPrice();
        // discount is subtracted before the tick-grid rounding, so the grid decides the final
        // step.
        double limit_price = roundAccordingToMinTickSize(optionDetails.getDetails(), midprice - discount);
        logger.info("midprice: " + df.format(midprice) + ", limit: " + df.format(limit_price));

        Order order_entry_short = new Order();
        order_entry_short.account(account_id);
        order_entry_short.usePriceMgmtAlgo(true);
        order_entry_short.action(Types.Action.SELL);
        order_entry_short.orderType(OrderType.LMT);
        order_entry_short.totalQuantity(Decimal.get(quantity));
        order_entry_short.lmtPrice(limit_price);
        order_entry_short.tif(TimeInForce.DAY);
        order_entry_short.orderRef("Entry CTT " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Transmitted at once; no exit child is attached here.
        order_entry_short.transmit(true);

        // Synchronous placement with client id 0.
        int sellShortLegOrderId = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), order_entry_short, 0);
        logger.info("Sell Short Order placed, id: " + sellShortLegOrderId);

        return sellShortLegOrderId;
    }

    /**
     * Can't Touch This exit: a transmitted DAY MKT buy-to-close of quantity contracts that fires
     * once the index (SPX or XSP, after underlying) touches the short strike, moved by
     * strike_buffer points away from the money: at or below strike − buffer for a put, at or
     * above strike + buffer for a call. A quantity of 0 or less, an unfilled entry, places
     * nothing.
     */
    public void exit_CTT (Logger logger, EWrapperImpl wrapper, String account_id, String nickname_human, int quantity, int strike_buffer,
                          OptionQuote optionDetails, String underlying) {

        if (quantity <= 0) {
            logger.info("no open short position, no exit order");
            return;
        }

        // Routed via SMART before placement.
        optionDetails.getDetails().contract().exchange("SMART");

        ContractHelper contractHelper = new ContractHelper();
        Contract indexContract;
        // Exactly "XSP" picks the XSP index; any other text picks SPX.
        if (underlying.equals("XSP")) {
            indexContract = contractHelper.get_XSP_index();
        } else {
            indexContract = contractHelper.get_SPX_index();
        }
        // getFirst throws NoSuchElementException on an empty lookup, before any order is placed.
        ContractDetails index_ContractDetails = wrapper.fetchContractDetailsSynchronously(indexContract).getFirst();

        logger.info("Exit Short Order");

        Order exit_short = new Order();
        exit_short.account(account_id);
        // BUY to close, with no price management set.
        exit_short.action(Types.Action.BUY);
        exit_short.orderType(OrderType.MKT);
        exit_short.totalQuantity(Decimal.get(quantity));
        // DAY, so an exit that has not triggered expires with the session.
        exit_short.tif(TimeInForce.DAY);
        // conditionsCancelOrder false: the condition activates the buy-back.
        exit_short.conditionsCancelOrder(false);

        PriceCondition touchCondition = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
        touchCondition.conId(index_ContractDetails.contract().conid());
        touchCondition.exchange(index_ContractDetails.contract().exchange());

        // decide if trade is call or put
        if (optionDetails.getDetails().contract().right().getApiString().equalsIgnoreCase("C")) {
            touchCondition.isMore(true);
            // Example: call strike 5100 with buffer 10 → SPX at or above 5110.
            touchCondition.price(optionDetails.details.contract().strike() + strike_buffer);
        } else {
            touchCondition.isMore(false);
            // Example: put strike 5000 with buffer 10 → SPX at or below 4990.
            touchCondition.price(optionDetails.details.contract().strike() - strike_buffer);
        }
        exit_short.conditions().add(touchCondition);

        exit_short.orderRef("Exit CTT " + optionDetails.getDetails().contract().right().getApiString() + " for " + nickname_human);
        // Transmitted at once; it has no parent.
        exit_short.transmit(true);

        int exitShortLegOrderId = wrapper.placeOrderSingleSync(optionDetails.getDetails().contract(), exit_short, 0);
        // The trigger price is logged with the index name.
        logger.info("Exit Short Order placed, id: " + exitShortLegOrderId + ", at " + underlying + " " + touchCondition.price());
    }
}
