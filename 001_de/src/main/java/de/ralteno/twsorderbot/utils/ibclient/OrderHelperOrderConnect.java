/*
 * Places option entry orders through the com.ib.client API and, once they fill, attaches exit
 * orders and reports the result. Each public entry method runs the same pipeline: check the
 * connection, validate the option legs and read their prices, then resolve and validate the
 * underlying. It may switch automatic transmission off when bid/ask spreads are wide, and it runs
 * the market-condition check. It then places one order (a single option or a BAG combo), waits for
 * the fill and reads each leg's average price from the account positions. The filled quantity and
 * fill prices feed an Exit method, which builds take-profit and stop-loss orders from the
 * Preferences node that supplies every setting.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderCondition;
import com.ib.client.OrderConditionType;
import com.ib.client.PriceCondition;
import com.ib.client.Types.TimeInForce;

import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderDetails;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.OrderProgressPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Has no fields, so each call creates its own TradeBotModules, Helpers and OrderHelper. All state
 * shared between calls lives in the EWrapperImpl connection and in the Preferences node passed in,
 * and "auto_transmit" is the one preference the entry methods write back. The entry methods call
 * this class's own Exit methods after a fill. removeOpenPositionAndOrderStrikeOC takes no part in
 * that flow and only reads positions and orders.
 */
public class OrderHelperOrderConnect {

    /**
     * Sells a single option. It validates the option, reads its price, checks the underlying and
     * the market conditions, and then places a market or relative sell through OrderHelper, chosen
     * by "naked_order_type". It throws a RuntimeException with a localized message when the client
     * is not connected or when nothing fills. It returns quietly, without an order, when the
     * market check fails. No exit orders are attached, so the exit light is set to ok straight
     * after the fill.
     */
    public void NakedShortOrder(Contract contract, int qty, Logger logger_, EWrapperImpl client,
                                Preferences jprefs_, LogFrameOrderConnect frame,
                                LanguageStrings lang) {

        logger_.info("Start Order building.");
        logger_.info("naked short order");

        // The panel's lights go through the stages connection, price, indicator, backup, order,
        // fill and exit. Each light is set to warning before its step, so an exception thrown
        // inside a step leaves that stage visibly unfinished in the UI.
        OrderProgressPanel progressPanel = frame.getTLPanel();

        // Checked before any request, so no contract lookup or order goes out on a dead
        // connection. The panel is marked red before the throw, so the UI shows the cause even if
        // the caller only logs the exception.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        // Stays in warning until both the option and its underlying have been validated further
        // down. A failed lookup in between therefore leaves the price stage unfinished.
        progressPanel.setPriceWarning();

        // The language file is set before any module call, so the texts that TradeBotModules logs
        // or shows come out in the user's language.
        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        // The fixed US symbols keep a dot as the decimal separator whatever the JVM's default
        // locale is. The pattern prints at least one integer digit and exactly two decimals, for
        // example 1.5 as "1.50" and 0.3 as "0.30".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get contract details of the option + and midpoint
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        Helpers helper = new Helpers();
        // Resolves the incoming contract, which may be only partly filled in, to full
        // ContractDetails. The OptionQuote built from it supplies the conid, the multiplier and
        // the underlying fields used in every later step.
        ContractDetails details = helper.validateContractWithRetry(client, logger_, contract);
        OptionQuote quote = new OptionQuote(details);
        // Called with the option's own contract and details, so the value returned is the option's
        // price. OrderHelper uses it below to size the naked order's price.
        double midpoint = modules.getAndPrintUnderlyingPrice(logger_, client, contract, quote.details);

        // disable auto transmit if spread is to large
        if (jprefs_.getBoolean("auto_transmit", false)) {
            // Spreads are only measured while auto transmission is on, because here their only use
            // is to decide whether to switch it off. With auto transmission already off, these two
            // requests are skipped.
            double spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, quote.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, quote.details);

            // Either test alone is enough: an absolute spread of 0.30 or more, or a percent spread
            // of 3 or more. A spread of 0.25 at 2.5 percent keeps auto transmission, while 0.25 at
            // 3.1 percent turns it off. Math.abs makes the sign of the value returned irrelevant.
            if (Math.abs(spreadMKT) >= 0.3 || Math.abs(spreadPCT) >= 3) {
                // Written back into the Preferences node, not into a local variable. The flag
                // therefore stays false for this order and for every later order that reads
                // "auto_transmit", until something sets it to true again.
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // get contract details of the underlying
        //////////////////////////////////////////////////////////////////////////////////////////
        Contract indexContract = new Contract();
        // SPX and RUT use fixed index contracts from ContractHelper instead of the underlying
        // fields of the option. strip() lets a symbol padded with spaces, such as " SPX ", still
        // match.
        if (contract.symbol().strip().equals("SPX")) {
            indexContract = new ContractHelper().get_SPX_index();
        } else if (contract.symbol().strip().equals("RUT")) {
            indexContract = new ContractHelper().get_RUT_index();
        } else {
            // Any other symbol gets an underlying built from the option's own details: underlying
            // symbol, security type and conid, priced in USD with SMART routing.
            indexContract.symbol(quote.details.underSymbol());
            indexContract.currency("USD");
            indexContract.exchange("SMART");
            indexContract.secType(quote.details.underSecType());
            indexContract.conid(quote.details.underConid());
        }
        // Reuses the details variable, which from here on describes the underlying and no longer
        // the option. The market check below receives this underlying, not the option.
        details = helper.validateContractWithRetry(client, logger_, indexContract);

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setPriceOk();
        // Runs if either indicator preference, "macd_con" or "o4w_con", is on. When the check
        // fails, the method returns without placing anything and without throwing, so callers
        // learn of it only through the red indicator and the logged message.
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            // Neutral plus the "indicator_ignored" text shows the user that no indicator was
            // consulted for this order.
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        // Set unconditionally, since this method performs no backup step of its own. It only moves
        // the panel on to the order stage.
        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN NAKED ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        OrderHelper helper_ = new OrderHelper();
        int orderId = 0;
        // Only the values "mkt" and "rel" lead to a placement call. The preference is read once
        // for each comparison, with "mkt" as the default when it is unset.
        if (jprefs_.get("naked_order_type", "mkt").equals("mkt")) {
            // Returns the id under which the order was placed, and the fill wait below tracks that
            // id.
            orderId = helper_.NakedShortMKT(qty, midpoint, quote.details, client, jprefs_, logger_);
        }
        if (jprefs_.get("naked_order_type", "mkt").equals("rel")) {
            // The relative variant gets the same inputs as the market one, including the price
            // read above.
            orderId = helper_.NakedShortREL(qty, midpoint, quote.details, client, jprefs_, logger_);
        }

        // The order light turns ok as soon as placement returns, before anything is known about a
        // fill.
        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Hands the id to OrderHelper's fill wait, with 50 as its second argument. The
        // OpenOrderDetails it returns supplies the filled quantity checked next.
        OpenOrderDetails filledOrder = helper_.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        // The Decimal fill count is read as a long and cast to int. A fill of 3.0 gives 3, and a
        // partial fill of 2 out of 5 gives 2.
        int filledQuantity = (int) filledOrder.getFilled().longValue();

        // A zero fill throws, so the link, the log lines and the notification below appear only
        // for an order with at least one filled contract.
        if (filledQuantity > 0) {
            progressPanel.setFillOk();
            // Set together with the fill light, because this method attaches no exit orders that
            // could still fail.
            progressPanel.setExitOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            // The exception carries the same localized text that was just written to the panel, so
            // the UI and the caller report the same reason.
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        // Shows the filled count, which can be smaller than the requested qty after a partial
        // fill.
        progressPanel.setOrderText(lang.lookup("quantity") + ": " + filledQuantity + " " + lang.lookup("filled"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // RESPOND TO LOG/UI
        //////////////////////////////////////////////////////////////////////////////////////////

        //fill price of the options leg
        var pricePerShort = helper_.getAvgPriceOfPosition(quote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Takes the position's average cost, divides it by the contract multiplier and rounds to
        // cents. An average of 152.0 with multiplier "100" gives 1.52, and 87.5 gives 0.88. The
        // multiplier is a String parsed by Double.valueOf, which throws NumberFormatException when
        // it is not numeric.
        double sPrice = Math.round(pricePerShort. doubleValue() / Double.valueOf(quote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("fill price of the short leg: " + sPrice);

        // build OptionStrat URL
        String optionStrat;
        // A put, API string "P", gets buildSPOptionStratURL; any other right gets
        // buildSCOptionStratURL. Both receive the per-share fill price and the validated option
        // contract.
        if (contract.right().getApiString().equals("P")) {
            optionStrat = helper.buildSPOptionStratURL(sPrice, quote.details.contract());
        } else {
            optionStrat = helper.buildSCOptionStratURL(sPrice, quote.details.contract());
        }
        logger_.info(optionStrat);
        // The link goes both to the frame's log view and to the logger line just above.
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + filledQuantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            // Sent only when "send_telegram_notification" is true. The chat id and the nickname
            // fall back to empty strings when unset.
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            // The message has three lines: the localized entry label with the nickname, the filled
            // quantity, and the strategy link. They are joined by the platform line separator.
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + filledQuantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Buys a single option through the same pipeline as NakedShortOrder, but through OrderHelper's
     * long market or relative methods and with the long-put or long-call link. Unlike the short
     * version, it logs the option price and the validated underlying's long name. It also sets the
     * indicator to neutral without any explanatory text when no indicator is enabled.
     */
    public void LongOptionOrder(Contract contract, int qty, Logger logger_, EWrapperImpl client,
                                Preferences jprefs_, LogFrameOrderConnect frame, LanguageStrings lang) {

        logger_.info("Start Order building.");
        logger_.info("naked long order");

        // Same panel sequence as the short order. A throw at any stage leaves the later lights as
        // they were before the call.
        OrderProgressPanel progressPanel = frame.getTLPanel();

        // No order or lookup is attempted without a live connection. The localized message is used
        // both for the panel state and for the exception.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        Helpers helper = new Helpers();
        // The input contract is resolved to full details first. Its conid and multiplier are
        // needed later to find the filled position.
        ContractDetails details = helper.validateContractWithRetry(client, logger_, contract);
        OptionQuote quote = new OptionQuote(details);
        // Price of the option itself, because the option's contract is passed in. It is formatted
        // to two decimals in the log line below, for example 4.1 as "4.10".
        double midpoint = modules.getAndPrintUnderlyingPrice(logger_, client, contract, quote.details);
        logger_.info("option price: " + df.format(midpoint));

        // disable auto transmit if spread is to large
        if (jprefs_.getBoolean("auto_transmit", false)) {
            // Measured only while auto transmission is on. The result can only ever switch the
            // preference from true to false.
            double spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, quote.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, quote.details);

            // Limits are 0.30 absolute or 3 percent. Either one reached turns auto transmission
            // off for this and later orders.
            if (Math.abs(spreadMKT) >= 0.3 || Math.abs(spreadPCT) >= 3) {
                // Persisted into the Preferences node, so the next order starts with auto
                // transmission off as well.
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // get price of the underlying
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get price of the underlying.");
        Contract index = new Contract();
        // Index options on SPX and RUT resolve to fixed index contracts. strip() ignores spaces
        // around the symbol.
        if (contract.symbol().strip().equals("SPX")) {
            index = new ContractHelper().get_SPX_index();
        } else if (contract.symbol().strip().equals("RUT")) {
            index = new ContractHelper().get_RUT_index();
        } else {
            // For other options, the underlying is assembled from the option details' underlying
            // fields, with USD and SMART fixed.
            index.symbol(quote.details.underSymbol());
            index.currency("USD");
            index.exchange("SMART");
            index.secType(quote.details.underSecType());
            index.conid(quote.details.underConid());
        }
        // The underlying is validated here, and details now holds the underlying's data for the
        // market-condition check.
        details = helper.validateContractWithRetry(client, logger_, index);
        logger_.info("Validated: " + details.longName());

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setPriceOk();
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A negative result ends the method without an order and without an exception. The
            // panel and the log show the localized trend message.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            // No text is set on this path, so the indicator text keeps whatever it showed before
            // this call.
            progressPanel.setIndicatorNeutral();
        }

        // Always set before the order stage begins, as no backup work happens here.
        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN NAKED ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        OrderHelper helper_ = new OrderHelper();
        int orderId = 0;
        // Only "mkt" or "rel" trigger a placement. The default "mkt" applies when the preference
        // is missing.
        if (jprefs_.get("naked_order_type", "mkt").equals("mkt")) {
            // Places a market buy for qty contracts and returns the id that the fill wait uses.
            orderId = helper_.NakedLongMKT(qty, midpoint, quote.details, client, jprefs_, logger_);
        }
        if (jprefs_.get("naked_order_type", "mkt").equals("rel")) {
            // Relative buy variant, fed with the same price and details as the market one.
            orderId = helper_.NakedLongREL(qty, midpoint, quote.details, client, jprefs_, logger_);
        }

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Waits on the returned id through OrderHelper with 50 as its second argument. The result
        // is the order state whose filled count is checked next.
        OpenOrderDetails filledOrder = helper_.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        // Decimal to long to int, so a fill of 4.0 contracts becomes 4.
        int filledQuantity = (int) filledOrder.getFilled().longValue();

        // Only a positive fill goes on to the report. Zero throws with the localized
        // "entry_not_filled" text after the panel is marked.
        if (filledQuantity > 0) {
            progressPanel.setFillOk();
            // Exit is marked ok at once, because no exit orders are attached for a single long
            // option.
            progressPanel.setExitOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        // Shows the actual filled count, which may be less than qty.
        progressPanel.setOrderText(lang.lookup("quantity") + ": " + filledQuantity + " " + lang.lookup("filled"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // RESPOND TO LOG/UI
        //////////////////////////////////////////////////////////////////////////////////////////

        //fill price of the options leg
        var pricePerShort = helper_.getAvgPriceOfPosition(quote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Same per-share conversion as in the short case; the variable named pricePerShort here
        // holds the long leg's average cost. A cost of 310.0 with multiplier "100" gives 3.10.
        double sPrice = Math.round(pricePerShort. doubleValue() / Double.valueOf(quote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("fill price of the long leg: " + sPrice);

        // build OptionStrat URL
        String optionStrat;
        // A put gets buildLPOptionStratURL and anything else gets buildLCOptionStratURL, each with
        // the per-share fill price.
        if (contract.right().getApiString().equals("P")) {
            optionStrat = helper.buildLPOptionStratURL(sPrice, quote.details.contract());
        } else {
            optionStrat = helper.buildLCOptionStratURL(sPrice, quote.details.contract());
        }
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + filledQuantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            // Notification only when enabled. It is built from the same three lines as in the
            // short order.
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + filledQuantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            // The chat id defaults to an empty string when the preference is unset.
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Returns the first digCount decimal digits of a random long made non-negative with Math.abs.
     * The exit methods use a 12-digit result as the name of the order group that ties their
     * take-profit and stop orders together. A drawn value of 5830219447120981336 would give
     * "583021944712". Each call creates a new Random.
     */
    public String randomNumber(int digCount) {
        StringBuilder sb = new StringBuilder();
        Random rnd = new Random();
        // Math.abs removes the minus sign, so that the substring is made of digits only.
        long number = Math.abs(rnd.nextLong());
        // substring keeps the leading digits, for example the first 12 of a 19-digit number.
        sb.append(Long.toString(number).substring(0, digCount));
        String output = sb.toString();
        return output;
    }

    /**
     * Opens a two-leg vertical as one BAG order that sells shortLeg and buys longLeg, one ratio
     * each, priced at the difference of the two legs' prices. The legs are re-validated first, so
     * the quotes passed in only need usable contracts. After the fill, the exit style follows
     * "spread_order_type": combo take-profit and stop orders for "mkt", leg-level conditional
     * relative orders for "rel". The orderId argument is passed to the client when the order is
     * placed and is then replaced by the id the client returns.
     */
    public void EntryCSwithLimitOrderGeneric(OptionQuote shortLeg, OptionQuote longLeg, String underlyingSymbol, int qty, Logger logger_, EWrapperImpl client,
                                             String account_id_, int orderId, String order_label,
                                             LogFrameOrderConnect frame,
                                             LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("credit spread");

        // The panel comes from the frame, and its stages advance in the same order as in the
        // single-option entries.
        OrderProgressPanel progressPanel = frame.getTLPanel();

        // No contract lookup or order is attempted without a connection. The panel shows the error
        // before the throw.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        // Localized module output requires the language file to be set before the first price or
        // spread call.
        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // validate contract details + get prices of the options and underlying
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        // OrderHelper does rounding, fill waiting and position prices, while Helpers does contract
        // validation and link building. Both are created fresh for each call.
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // long leg
        OptionQuote updatedLongLeg = new OptionQuote(helpers.validateContractWithRetry(client, logger_, longLeg.details.contract()));
        // Each leg is rebuilt from freshly validated details and priced straight after, long leg
        // first. Later steps use only the updated quotes, never the ones passed in.
        double l_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongLeg.details.contract(), updatedLongLeg.details);
        // short leg
        OptionQuote updatedShortLeg = new OptionQuote(helpers.validateContractWithRetry(client, logger_, shortLeg.details.contract()));
        // Short leg price. The combo limit below is the long price minus this value.
        double s_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortLeg.details.contract(), updatedShortLeg.details);
        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying is taken from the short leg. SPX and RUT map to fixed index contracts,
        // and other symbols to a contract built from the short leg's underlying fields.
        if (updatedShortLeg.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortLeg.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortLeg.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortLeg.details.underSecType());
            contract.conid(updatedShortLeg.details.underConid());
        }
        // These underlying details serve only the market-condition check further down.
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);

        // disable auto transmit if spread is to large
        progressPanel.setPriceOk();
        // Here the price light is set to ok before the spread test, unlike in the single-option
        // entries. The test below compares the short leg's absolute and percent spread with 0.30
        // and 3.
        if (jprefs_.getBoolean("auto_transmit", false)) {
            double s_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLeg.details);
            double l_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLeg.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortLeg.details);

            // The limits are 0.30 absolute or 3 percent, and either is enough. A short leg quoted
            // 0.35 wide turns auto transmission off, whatever its percent spread.
            if (Math.abs(s_spreadMKT) >= 0.3 || Math.abs(spreadPCT) >= 3) {
                // Persisted, so this entry and later ones see auto transmission off until it is
                // enabled again.
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A failed check returns without placing the combo and without throwing. Only the
            // panel and the log report it.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            // Neutral with the "indicator_ignored" text when neither indicator preference is on.
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        // The backup stage is marked ok unconditionally, and the order stage starts next.
        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo
        Contract combo = new Contract();
        // The combo's symbol comes from the underlyingSymbol argument, not from the validated
        // legs. BAG marks a combo whose legs are listed below.
        combo.symbol(underlyingSymbol);
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        // Each ComboLeg carries only conid, ratio, action and exchange; the prices come from the
        // order itself.
        ComboLeg sp = new ComboLeg();
        ComboLeg lp = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        sp.conid(updatedShortLeg.details.conid());
        // Ratio 1 on both legs, so each combo unit trades one contract per leg. A qty of 3 moves 3
        // short and 3 long contracts.
        sp.ratio(1);
        // Within the combo, the short leg is sold and the long leg bought, while the order action
        // on the combo stays BUY.
        sp.action("SELL");
        sp.exchange("SMART");
        lp.conid(updatedLongLeg.details.conid());
        lp.ratio(1);
        lp.action("BUY");
        lp.exchange("SMART");
        // Legs go in as short first, then long. That is the order in which the combo lists them.
        legs.add(sp);
        legs.add(lp);
        combo.comboLegs(legs);

        // build order and place order
        double spreadPrice = l_midpoint_opt - s_midpoint_opt;

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortLeg.details, spreadPrice);
        // spreadPrice is the long price minus the short price, for example 1.10 − 2.45 = −1.35. It
        // is rounded to the short leg's minimum tick before it is logged and used as the limit.
        logger_.info("price of spread: " + df.format(spreadPriceRounded));
        // The entry is a BUY limit on the combo, so a credit spread is entered with the negative
        // limit computed above.
        Order combo_order = new Order();
        combo_order.account(account_id_);
        // Asks the API to use its price management algorithm for this order.
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        // Lets the order work outside regular trading hours.
        combo_order.outsideRth(true);
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        // Decimal.get turns the requested int count into the API's Decimal quantity.
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        // A DAY order, so an unfilled entry expires at the end of the session rather than staying
        // open.
        combo_order.tif(TimeInForce.DAY);
        // The order reference combines "Entry" with the caller's label, so the order can be told
        // apart in the order list.
        combo_order.orderRef("Entry " + order_label);
        // With auto transmission off, the order is sent to TWS but held there until it is
        // transmitted by hand. The fill wait below then waits on that held order.
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The synchronous placement returns the id actually used. It replaces the orderId argument
        // for the fill wait and the log line.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Waits on the combo's id through OrderHelper, with 50 as the second argument. The
        // returned details hold both the filled quantity and the average fill price used by the
        // exits.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        // The filled count as int, for example 2.0 becomes 2. This value, not qty, sizes the exit
        // orders.
        int quantity = (int) fillDetails.getFilled().longValue();

        // A zero fill throws before any exit is placed, so exits exist only for a filled entry.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the short leg
        var pricePerShort = helper.getAvgPriceOfPosition(updatedShortLeg.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // The short leg's per-share fill comes from its position's average cost divided by the
        // multiplier and rounded to cents: 245.0 with multiplier "100" gives 2.45.
        double sPrice = Math.round(pricePerShort. doubleValue() / Double.valueOf(updatedShortLeg.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Price: " + df.format(sPrice));

        //fill price of the long leg
        var pricePerLong = helper.getAvgPriceOfPosition(updatedLongLeg.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // The long leg is looked up the same way, with a second call to fetch positions.
        double lPrice = Math.round(pricePerLong. doubleValue() / Double.valueOf(updatedLongLeg.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Price: " + df.format(lPrice));

        //////////////////////////////////////////////////////////////////////////////////////////
        // TRANSFER ATTACHED ORDERS if MKT
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setExitWarning();

        // Exits are sized by the filled quantity, so a partial fill of 3 out of 5 gets exits for
        // 3. Both attach flags default to true, so exits are placed unless both are turned off.
        if (jprefs_.get("spread_order_type", "mkt").equals("mkt")) {
            if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
                // Passes the combo built above and the combo's average fill price. The short leg's
                // details are the tick-size reference for rounding.
                ExitCSTradeGenericSTPMKT(combo, updatedShortLeg, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
            }
        }

        // REL orders handling and attached stop/target orders
        if (jprefs_.get("spread_order_type", "mkt").equals("rel")) {
            // The "rel" exits work on the single legs rather than on the combo.
            if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
                // Uses sPrice, the short leg's per-share fill price, as the base for the
                // take-profit and stop conditions.
                ExitCSTradeGenericREL(updatedShortLeg, updatedLongLeg, quantity, sPrice, logger_, client, jprefs_);
            }
        }

        // Set whether or not any exit was placed, including when "spread_order_type" is neither
        // "mkt" nor "rel".
        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat;
        // A short put gets buildBPSOptionStratURL and any other right buildBCSOptionStratURL. Both
        // take the two per-share fill prices with their quotes.
        if (updatedShortLeg.details.contract().right().getApiString().equals("P")) {
            optionStrat = helpers.buildBPSOptionStratURL(lPrice, updatedLongLeg, sPrice, updatedShortLeg);
        } else {
            optionStrat = helpers.buildBCSOptionStratURL(lPrice, updatedLongLeg, sPrice, updatedShortLeg);
        }
        logger_.info(optionStrat);
        // The link is shown in the frame and also written to the logger just above.
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            // The notification has three lines: entry label with nickname, quantity, link. It is
            // sent only when enabled in the preferences.
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Same procedure and combo layout as EntryCSwithLimitOrderGeneric: short leg sold and long leg
     * bought in one BAG BUY priced at the long price minus the short price. It differs after the
     * fill. The "mkt" exits go to ExitDSTradeGenericSTPMKT, and the "rel" exits go to
     * ExitDSTradeGenericREL based on the long leg's fill. Puts get buildBearPutOptionStratURL and
     * other rights buildBullCallOptionStratURL.
     */
    public void EntryDSwithLimitOrderGeneric(OptionQuote shortLeg, OptionQuote longLeg, String underlyingSymbol, int qty, Logger logger_, EWrapperImpl client,
                                             String account_id_, int orderId, String order_label,
                                             LogFrameOrderConnect frame,
                                             LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("credit spread");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // A missing connection stops the method before any request, with the panel showing the
        // error.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // validate contract details + get prices of the options and underlying
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // long leg
        OptionQuote updatedLongLeg = new OptionQuote(helpers.validateContractWithRetry(client, logger_, longLeg.details.contract()));
        // The long leg is validated and priced first. Its price is the positive part of the combo
        // limit.
        double l_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongLeg.details.contract(), updatedLongLeg.details);
        // short leg
        OptionQuote updatedShortLeg = new OptionQuote(helpers.validateContractWithRetry(client, logger_, shortLeg.details.contract()));
        // Short leg price. It is subtracted from the long price, so 3.20 − 1.40 = 1.80 for a
        // debit.
        double s_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortLeg.details.contract(), updatedShortLeg.details);
        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying is resolved from the short leg, with fixed index contracts for SPX and
        // RUT.
        if (updatedShortLeg.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortLeg.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortLeg.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortLeg.details.underSecType());
            contract.conid(updatedShortLeg.details.underConid());
        }
        // Validated underlying details, used only by the market-condition check.
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);

        // disable auto transmit if spread is to large
        progressPanel.setPriceOk();
        // Spreads are read only when auto transmission is on, and the short leg's values decide.
        if (jprefs_.getBoolean("auto_transmit", false)) {
            double s_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLeg.details);
            double l_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLeg.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortLeg.details);

            // Either 0.30 absolute or 3 percent on the short leg turns auto transmission off.
            if (Math.abs(s_spreadMKT) >= 0.3 || Math.abs(spreadPCT) >= 3) {
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A negative trend ends the method with no order placed and no exception thrown.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo
        Contract combo = new Contract();
        // The combo symbol comes from the underlyingSymbol argument.
        combo.symbol(underlyingSymbol);
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg sp = new ComboLeg();
        ComboLeg lp = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        sp.conid(updatedShortLeg.details.conid());
        // One contract per leg per combo unit.
        sp.ratio(1);
        sp.action("SELL");
        sp.exchange("SMART");
        lp.conid(updatedLongLeg.details.conid());
        lp.ratio(1);
        lp.action("BUY");
        lp.exchange("SMART");
        legs.add(sp);
        legs.add(lp);
        // The leg list is attached to the BAG contract before the order is built. Placement sends
        // the combo with these two legs.
        combo.comboLegs(legs);

        // build order and place order
        double spreadPrice = l_midpoint_opt - s_midpoint_opt;

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortLeg.details, spreadPrice);
        // The rounded limit uses the short leg's tick rules: with a 0.05 tick, 1.83 would round to
        // a multiple of 0.05 according to OrderHelper's rounding.
        logger_.info("price of spread: " + df.format(spreadPriceRounded));
        Order combo_order = new Order();
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        combo_order.outsideRth(true);
        // BUY on the combo, with a positive limit when the long leg is priced above the short one.
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        // The "auto_transmit" preference as it stands after the spread test decides whether the
        // order is released or held in TWS.
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The returned id replaces the one passed in and is the one waited on.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // The fill details provide the filled count and the combo's average fill price.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        // No exits without a fill. A zero count throws after the panel shows the error.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the short leg
        var pricePerShort = helper.getAvgPriceOfPosition(updatedShortLeg.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short leg per-share fill price, average cost divided by the multiplier and rounded to
        // cents.
        double sPrice = Math.round(pricePerShort. doubleValue() / Double.valueOf(updatedShortLeg.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Price: " + df.format(sPrice));

        //fill price of the long leg
        var pricePerLong = helper.getAvgPriceOfPosition(updatedLongLeg.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Long leg per-share fill price. It is the base for the "rel" exits and for the link.
        double lPrice = Math.round(pricePerLong. doubleValue() / Double.valueOf(updatedLongLeg.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Price: " + df.format(lPrice));

        //////////////////////////////////////////////////////////////////////////////////////////
        // TRANSFER ATTACHED ORDERS if MKT
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setExitWarning();

        // With "mkt", the exits are combo-level limit and stop orders built from the combo fill
        // price.
        if (jprefs_.get("spread_order_type", "mkt").equals("mkt")) {
            if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
                // The long leg's details are passed into the parameter used as the tick-size
                // reference for rounding the exit prices.
                ExitDSTradeGenericSTPMKT(combo, updatedLongLeg, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
            }
        }

        // REL orders handling and attached stop/target orders
        if (jprefs_.get("spread_order_type", "mkt").equals("rel")) {
            if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
                // lPrice, the long leg's per-share fill, is the base for the take-profit and stop
                // conditions on the long leg.
                ExitDSTradeGenericREL(updatedShortLeg, updatedLongLeg, quantity, lPrice, logger_, client, jprefs_);
            }
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat;
        // Puts get buildBearPutOptionStratURL and other rights buildBullCallOptionStratURL, each
        // with both legs' fill prices.
        if (updatedShortLeg.details.contract().right().getApiString().equals("P")) {
            optionStrat = helpers.buildBearPutOptionStratURL(lPrice, updatedLongLeg, sPrice, updatedShortLeg);
        } else {
            optionStrat = helpers.buildBullCallOptionStratURL(lPrice, updatedLongLeg, sPrice, updatedShortLeg);
        }
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            // The notification text is the same three-line layout as in the other entries.
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Opens a two-leg call spread as one BAG BUY, like the vertical entries, with these
     * differences. Leg details come from fetchContractDetailsSynchronously plus
     * OrderHelper.getOptionDetails. Both legs' spreads are measured whether or not auto
     * transmission is on. The limit is lowered by 0.05 before rounding, and the entry sets no
     * outsideRth. The exits go to ExitCallCalendarTradeGenericSTPMKT whatever "spread_order_type"
     * says.
     */
    public void EntryCallSpreadwithLimitOrderGeneric(OptionQuote shortLeg, OptionQuote longLeg, int qty, Logger logger_, EWrapperImpl client,
                 String account_id_, int orderId, String order_label,
                 LogFrameOrderConnect frame,
                 LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("call spread");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // Stops before any lookup when there is no connection.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get updated contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        // OrderHelper does both the option refresh and the later rounding and fill handling.
        OrderHelper helper = new OrderHelper();
        // long leg
        ContractDetails dL = client.fetchContractDetailsSynchronously(longLeg.details.contract()).getFirst();
        // Wraps the first details entry of the lookup. The check below throws with a fixed English
        // message if the wrapper has no details.
        OptionQuote fetchedLongLeg = new OptionQuote(dL);
        if (fetchedLongLeg.details == null) {
            throw new RuntimeException("could not find the underlying");
        }
        // getOptionDetails builds a new quote from the fetched details and the client. Its details
        // provide the leg's price, conid and multiplier from here on.
        OptionQuote updatedLongLeg = helper.getOptionDetails(fetchedLongLeg.details, client);
        ContractDetails updatedLongLegDetails = updatedLongLeg.details;
        // Long leg price; the combo limit below is this minus the short leg's price.
        double l_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongLegDetails.contract(), updatedLongLegDetails);
        // short leg
        ContractDetails ds = client.fetchContractDetailsSynchronously(shortLeg.details.contract()).getFirst();
        OptionQuote fetchedShortLeg = new OptionQuote(ds);
        // Same check for the short leg. The text is a fixed string, not a localized one.
        if (fetchedShortLeg.details == null) {
            throw new RuntimeException("could not find the underlying");
        }
        // The short leg is refreshed the same way as the long one.
        OptionQuote updatedShortLeg = helper.getOptionDetails(fetchedShortLeg.details, client);
        ContractDetails updatedShortLegDetails = updatedShortLeg.details;
        double s_midpoint_opt = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortLegDetails.contract(), updatedShortLegDetails);

        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The short leg's symbol picks the underlying: the fixed SPX or RUT index contract, or one
        // built from its underlying fields.
        if (updatedShortLegDetails.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortLegDetails.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortLegDetails.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortLegDetails.underSecType());
            contract.conid(updatedShortLegDetails.underConid());
        }

        Helpers helpers = new Helpers();

        // validate contract details
        logger_.info("Validate: " + contract.symbol());
        // The underlying is validated so that the market-condition check has full details.
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);
        // The validated long name is logged to show which underlying was resolved.
        logger_.info("Validated: " + details.longName());

        progressPanel.setPriceOk();

        // The spread values of both legs are read on every call, not only when auto transmission
        // is on.
        double spread_short = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLegDetails);
        double l_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLegDetails);
        double spreadPCT_short = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortLegDetails);
        double spread_long = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLegDetails);
        modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLegDetails);
        double spreadPCT_long = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongLegDetails);

        // disable auto transmit if spread is to large
        if (Math.abs(spread_short) >= 0.3 || Math.abs(spreadPCT_short) >= 3 || Math.abs(spread_long) >= 0.3 || Math.abs(spreadPCT_long) >= 3) {
            // Any of the four tests is enough. A long leg at 3.4 percent turns auto transmission
            // off even when the short leg is tight, and it is written to the preferences even if
            // it was already false.
            jprefs_.putBoolean("auto_transmit", false);
            logger_.info(lang.lookup("oc_info_large_spread"));
            frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A failed check returns with no order, as in the other entries.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo

        Contract combo = new Contract();
        // The combo symbol is taken from the short leg's contract instead of from an argument.
        combo.symbol(updatedShortLegDetails.contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg sp = new ComboLeg();
        ComboLeg lp = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        sp.conid(updatedShortLegDetails.conid());
        sp.ratio(1);
        // The short call is sold in the combo.
        sp.action("SELL");
        sp.exchange("SMART");
        lp.conid(updatedLongLegDetails.conid());
        lp.ratio(1);
        // The long call is bought in the combo.
        lp.action("BUY");
        lp.exchange("SMART");
        legs.add(sp);
        legs.add(lp);
        combo.comboLegs(legs);

        // Long price minus short price, for example 2.00 − 1.20 = 0.80 for a debit call spread.
        double spreadPrice = l_midpoint_opt - s_midpoint_opt;
        logger_.info("price of spread org: " + df.format(spreadPrice));
        // The limit is lowered by a fixed 0.05 before rounding, so 0.80 becomes 0.75 and −1.30
        // becomes −1.35.
        spreadPrice = spreadPrice - 0.05;
        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortLegDetails, spreadPrice);
        // The log shows both stages: the raw difference above and the adjusted, rounded limit
        // here.
        logger_.info("price of spread adjusted and rounded: " + df.format(spreadPriceRounded));

        // build order and place order
        Order combo_order = new Order();
        // Account from the argument, as in the other entries.
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        // This order sets no outsideRth, unlike the vertical entries, so it keeps the API default
        // for trading hours.
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        // Held in TWS or sent, depending on the preference after the spread test above.
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The client's returned id replaces orderId for the wait.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Waits on the id via OrderHelper with 50 as the second argument.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        // Only a positive fill leads to exits and reporting.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the options leg
        var pricePerShort = helper.getAvgPriceOfPosition(updatedShortLegDetails.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short call per-share fill: average cost divided by the multiplier, rounded to cents.
        double sPrice = Math.round(pricePerShort. doubleValue() / Double.valueOf(updatedShortLegDetails.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Price: " + df.format(sPrice));

        var pricePerLong = helper.getAvgPriceOfPosition(updatedLongLegDetails.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Long call per-share fill, computed the same way.
        double lPrice = Math.round(pricePerLong. doubleValue() / Double.valueOf(updatedLongLegDetails.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Price: " + df.format(lPrice));

        //////////////////////////////////////////////////////////////////////////////////////////
        // ATTACHED ORDERS / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setExitWarning();

        // The combo's average fill price and the short leg's details go to the exit. The orders
        // are placed when either attach flag is on.
        if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
            // Uses the target-above, stop-below rule with defaults tp 50 and sl 50.
            ExitCallCalendarTradeGenericSTPMKT(combo, updatedShortLeg, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat = helpers.buildCallSpreadOptionStratURL(lPrice, updatedLongLeg, sPrice, updatedShortLeg);
        // The link is logged once here and printed to the frame below.
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }
    /**
     * Opens a four-leg combo. It sells the given short put and short call and buys the given long
     * put and long call, one ratio each, priced at the long legs minus the short legs. Each leg is
     * validated and priced, the underlying comes from the short call, and any of eight spread
     * tests can turn auto transmission off. After the fill, the per-leg average prices feed the
     * link, and the combo fill feeds ExitSpreadTradeGenericSTPMKT.
     */
    public void EntryShortICIFwithLimitOrderGeneric(OptionQuote shortLegPut, OptionQuote shortLegCall, OptionQuote longLegPut, OptionQuote longLegCall, int qty, Logger logger_, EWrapperImpl client,
                                                    String account_id_, int orderId, String order_label, LogFrameOrderConnect frame,
                                                    LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("ic if");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // No lookup is made without a connection.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // short put leg
        ContractDetails updatedShortPutDet1 = helpers.validateContractWithRetry(client, logger_, shortLegPut.details.contract());
        // The short put is rebuilt from validated details before it is priced.
        OptionQuote updatedShortPutQuote = new OptionQuote(updatedShortPutDet1);
        // Short put price, subtracted in the combo limit.
        double s_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortPutQuote.details.contract(), updatedShortPutQuote.details);
        logger_.info("SP Price: " + df.format(s_midpoint_opt_put));
        // long put leg
        ContractDetails updatedLongPutDet = helpers.validateContractWithRetry(client, logger_, longLegPut.details.contract());
        OptionQuote updatedLongPutQuote = new OptionQuote(updatedLongPutDet);
        // Long put price, added in the combo limit.
        double l_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongPutQuote.details.contract(), updatedLongPutQuote.details);
        logger_.info("LP Price: " + df.format(l_midpoint_opt_put));

        // short call leg
        ContractDetails updatedShortCallDet = helpers.validateContractWithRetry(client, logger_, shortLegCall.details.contract());
        OptionQuote updatedShortCallQuote = new OptionQuote(updatedShortCallDet);
        // Short call price, subtracted in the combo limit.
        double s_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortCallQuote.details.contract(), updatedShortCallQuote.details);
        logger_.info("SC Price: " + df.format(s_midpoint_opt_call));
        // long call leg
        ContractDetails updatedLongCallDet = helpers.validateContractWithRetry(client, logger_, longLegCall.details.contract());
        OptionQuote updatedLongCallQuote = new OptionQuote(updatedLongCallDet);
        // Long call price, added in the combo limit.
        double l_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongCallQuote.details.contract(), updatedLongCallQuote.details);
        logger_.info("LC Price: " + df.format(l_midpoint_opt_call));


        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying is resolved from the short call: a fixed index contract for SPX or RUT,
        // otherwise built from its underlying fields.
        if (updatedShortCallQuote.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortCallQuote.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortCallQuote.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortCallQuote.details.underSecType());
            contract.conid(updatedShortCallQuote.details.underConid());
        }

        // validate contract details
        logger_.info("Validate: " + contract.symbol());
        // Underlying details, used by the market-condition check only.
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);
        logger_.info("Validated: " + details.longName());

        progressPanel.setPriceOk();

        // All eight spread values are read only while auto transmission is on.
        if (jprefs_.getBoolean("auto_transmit", false)) {

            // Absolute and percent spread are read for each of the four legs.
            double spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortPutQuote.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortPutQuote.details);
            double lp_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongPutQuote.details);
            double lp_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongPutQuote.details);
            double sc_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortCallQuote.details);
            double sc_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortCallQuote.details);
            double lc_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongCallQuote.details);
            double lc_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongCallQuote.details);

            // disable auto transmit if spread is to large
            if (Math.abs(spreadMKT) >= 0.30 || Math.abs(spreadPCT) >= 3 || Math.abs(sc_spreadMKT) >= 0.30 || Math.abs(sc_spreadPCT) >= 3 || Math.abs(lp_spreadMKT) >= 0.30 || Math.abs(lp_spreadPCT) >= 3 || Math.abs(lc_spreadMKT) >= 0.30 || Math.abs(lc_spreadPCT) >= 3) {
                // Any leg at 0.30 or more absolute, or at 3 percent or more, switches auto
                // transmission off and writes that to the preferences.
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }

        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A negative check returns without placing the combo and without an exception.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo
        Contract combo = new Contract();
        // The combo symbol comes from the short put's contract.
        combo.symbol(updatedShortPutQuote.details.contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg sp = new ComboLeg();
        ComboLeg sc = new ComboLeg();
        ComboLeg lp = new ComboLeg();
        ComboLeg lc = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        // The short put leg is sold with ratio 1.
        sp.conid(updatedShortPutQuote.details.conid());
        sp.ratio(1);
        sp.action("SELL");
        sp.exchange("SMART");
        // The long put leg is bought with ratio 1.
        lp.conid(updatedLongPutQuote.details.conid());
        lp.ratio(1);
        lp.action("BUY");
        lp.exchange("SMART");
        // The short call leg is sold with ratio 1.
        sc.conid(updatedShortCallQuote.details.conid());
        sc.ratio(1);
        sc.action("SELL");
        sc.exchange("SMART");
        // The long call leg is bought with ratio 1.
        lc.conid(updatedLongCallQuote.details.conid());
        lc.ratio(1);
        lc.action("BUY");
        lc.exchange("SMART");
        // Legs are added in the order short put, short call, long put, long call, which is the
        // order the combo lists them in.
        legs.add(sp);
        legs.add(sc);
        legs.add(lp);
        legs.add(lc);
        combo.comboLegs(legs);

        // build order and place order
        double spreadPrice = - s_midpoint_opt_put - s_midpoint_opt_call + l_midpoint_opt_call + l_midpoint_opt_put;
        // The raw limit is the sum of the long prices minus the sum of the short prices: −2.00 −
        // 1.80 + 0.70 + 0.90 = −2.20, a negative limit for this BUY combo.
        logger_.info("price of spread org: " + df.format(spreadPrice));

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortCallQuote.details, spreadPrice);
        // Rounded on the short call's tick rules before it becomes the limit.
        logger_.info("price of spread adj: " + df.format(spreadPriceRounded));

        Order combo_order = new Order();
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        // BUY on the combo; the legs' own actions set which options are sold.
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        // Transmission follows the preference as left by the spread test.
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // Placement returns the id that the fill wait uses.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // The fill details supply the count and the combo's average fill price.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        // A zero fill throws, and no exits are placed.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the legs
        var pricePerShortPut = helper.getAvgPriceOfPosition(updatedShortPutQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short put per-share fill: average cost divided by its multiplier, rounded to cents.
        double sPricePut = Math.round(pricePerShortPut. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Put Price: " + df.format(sPricePut));

        var pricePerLongPut = helper.getAvgPriceOfPosition(updatedLongPutQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        double lpPricePut = Math.round(pricePerLongPut. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Put Price: " + df.format(lpPricePut));

        var pricePerShortCall = helper.getAvgPriceOfPosition(updatedShortCallQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short call per-share fill, divided by its own multiplier.
        double sPriceCall = Math.round(pricePerShortCall. doubleValue() / Double.valueOf(updatedShortCallQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Call Price: " + df.format(sPriceCall));

        var pricePerLongCall = helper.getAvgPriceOfPosition(updatedLongCallQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        double lpPriceCall = Math.round(pricePerLongCall. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Call Price: " + df.format(lpPriceCall));

        //////////////////////////////////////////////////////////////////////////////////////////
        // ATTACHED ORDERS
        //////////////////////////////////////////////////////////////////////////////////////////

        progressPanel.setExitWarning();

        if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
            // The exit gets the combo, the short put quote as tick reference, the filled count and
            // the combo fill. The sign of the fill price decides the exit direction there.
            ExitSpreadTradeGenericSTPMKT(combo, updatedShortPutQuote, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat = helpers.buildICOptionStratURL(
                sPricePut, updatedShortPutQuote
                , sPriceCall, updatedShortCallQuote
                , lpPricePut, updatedLongPutQuote
                , lpPriceCall, updatedLongCallQuote);
        // The link built from all four fill prices is logged and then shown.
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Same procedure, leg layout and pricing as EntryShortICIFwithLimitOrderGeneric, differing in
     * the log tag and in building the link with buildDoubleDiagOptionStratURL. The four quotes
     * passed in decide which strikes and expiries make up the combo, since the code only sells the
     * two short legs and buys the two long ones.
     */
    public void EntryDoubleCalDoubleDiagwithLimitOrderGeneric(OptionQuote shortLegPut, OptionQuote shortLegCall, OptionQuote longLegPut, OptionQuote longLegCall, int qty, Logger logger_, EWrapperImpl client,
                                                              String account_id_, int orderId, String order_label, LogFrameOrderConnect frame,
                                                              LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("dc ddiag");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // No requests without a connection.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // short put leg
        ContractDetails updatedShortPutDet1 = helpers.validateContractWithRetry(client, logger_, shortLegPut.details.contract());
        OptionQuote updatedShortPutQuote = new OptionQuote(updatedShortPutDet1);
        // Each leg is validated, then priced from its validated details.
        double s_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortPutQuote.details.contract(), updatedShortPutQuote.details);
        logger_.info("SP Price: " + df.format(s_midpoint_opt_put));
        // long put leg
        ContractDetails updatedLongPutDet = helpers.validateContractWithRetry(client, logger_, longLegPut.details.contract());
        OptionQuote updatedLongPutQuote = new OptionQuote(updatedLongPutDet);
        double l_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongPutQuote.details.contract(), updatedLongPutQuote.details);
        logger_.info("LP Price: " + df.format(l_midpoint_opt_put));

        // short call leg
        ContractDetails updatedShortCallDet = helpers.validateContractWithRetry(client, logger_, shortLegCall.details.contract());
        OptionQuote updatedShortCallQuote = new OptionQuote(updatedShortCallDet);
        double s_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortCallQuote.details.contract(), updatedShortCallQuote.details);
        logger_.info("SC Price: " + df.format(s_midpoint_opt_call));
        // long call leg
        ContractDetails updatedLongCallDet = helpers.validateContractWithRetry(client, logger_, longLegCall.details.contract());
        OptionQuote updatedLongCallQuote = new OptionQuote(updatedLongCallDet);
        double l_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongCallQuote.details.contract(), updatedLongCallQuote.details);
        logger_.info("LC Price: " + df.format(l_midpoint_opt_call));

        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying follows the short call's symbol.
        if (updatedShortCallQuote.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortCallQuote.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortCallQuote.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortCallQuote.details.underSecType());
            contract.conid(updatedShortCallQuote.details.underConid());
        }

        // validate contract details
        logger_.info("Validate: " + contract.symbol());
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);
        logger_.info("Validated: " + details.longName());

        progressPanel.setPriceOk();

        // Eight spread values are read only while auto transmission is on.
        if (jprefs_.getBoolean("auto_transmit", false)) {
            double spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortPutQuote.details);
            double spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortPutQuote.details);
            double lp_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongPutQuote.details);
            double lp_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongPutQuote.details);
            double sc_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortCallQuote.details);
            double sc_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortCallQuote.details);
            double lc_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongCallQuote.details);
            double lc_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongCallQuote.details);

            // disable auto transmit if spread is to large
            if (Math.abs(spreadMKT) >= 0.30 || Math.abs(spreadPCT) >= 3 || Math.abs(sc_spreadMKT) >= 0.30 || Math.abs(sc_spreadPCT) >= 3 || Math.abs(lp_spreadMKT) >= 0.30 || Math.abs(lp_spreadPCT) >= 3 || Math.abs(lc_spreadMKT) >= 0.30 || Math.abs(lc_spreadPCT) >= 3) {
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }

        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A failed market check ends the method before the combo is built.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo
        Contract combo = new Contract();
        // The combo symbol is taken from the short put.
        combo.symbol(updatedShortPutQuote.details.contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg sp = new ComboLeg();
        ComboLeg sc = new ComboLeg();
        ComboLeg lp = new ComboLeg();
        ComboLeg lc = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        sp.conid(updatedShortPutQuote.details.conid());
        sp.ratio(1);
        sp.action("SELL");
        sp.exchange("SMART");
        lp.conid(updatedLongPutQuote.details.conid());
        lp.ratio(1);
        lp.action("BUY");
        lp.exchange("SMART");
        sc.conid(updatedShortCallQuote.details.conid());
        sc.ratio(1);
        sc.action("SELL");
        sc.exchange("SMART");
        lc.conid(updatedLongCallQuote.details.conid());
        lc.ratio(1);
        lc.action("BUY");
        lc.exchange("SMART");
        // Same leg order as the iron condor entry: short put, short call, long put, long call.
        legs.add(sp);
        legs.add(sc);
        legs.add(lp);
        legs.add(lc);
        combo.comboLegs(legs);

        // build order and place order
        double spreadPrice = - s_midpoint_opt_put - s_midpoint_opt_call + l_midpoint_opt_call + l_midpoint_opt_put;
        // For example −1.50 − 1.40 + 2.10 + 2.00 = 1.20. That value is positive when the long legs
        // are priced above the short ones, as is typical when the long legs expire later.
        logger_.info("price of spread org: " + df.format(spreadPrice));

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortCallQuote.details, spreadPrice);
        // Rounded on the short call's tick rules.
        logger_.info("price of spread adj: " + df.format(spreadPriceRounded));

        Order combo_order = new Order();
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The returned id is waited on below.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Wait with 50 as the second argument; the result gives the filled count and the average
        // fill price.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the legs
        var pricePerShortPut = helper.getAvgPriceOfPosition(updatedShortPutQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short put per-share fill from the positions list.
        double sPricePut = Math.round(pricePerShortPut. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Put Price: " + df.format(sPricePut));

        var pricePerLongPut = helper.getAvgPriceOfPosition(updatedLongPutQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        double lpPricePut = Math.round(pricePerLongPut. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Put Price: " + df.format(lpPricePut));

        var pricePerShortCall = helper.getAvgPriceOfPosition(updatedShortCallQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short call per-share fill, divided by its own multiplier.
        double sPriceCall = Math.round(pricePerShortCall. doubleValue() / Double.valueOf(updatedShortCallQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Call Price: " + df.format(sPriceCall));

        var pricePerLongCall = helper.getAvgPriceOfPosition(updatedLongCallQuote.details.contract().conid(), logger_, client.getPositionsSync(logger_));
        double lpPriceCall = Math.round(pricePerLongCall. doubleValue() / Double.valueOf(updatedShortPutQuote.details.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Long Call Price: " + df.format(lpPriceCall));

        //////////////////////////////////////////////////////////////////////////////////////////
        // ATTACHED ORDERS
        //////////////////////////////////////////////////////////////////////////////////////////

        progressPanel.setExitWarning();

        if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
            // With a positive combo fill, ExitSpreadTradeGenericSTPMKT puts the take-profit above
            // the fill and the stop below it.
            ExitSpreadTradeGenericSTPMKT(combo, updatedShortPutQuote, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat = helpers.buildDoubleDiagOptionStratURL(
                sPricePut, updatedShortPutQuote
                , sPriceCall, updatedShortCallQuote
                , lpPricePut, updatedLongPutQuote
                , lpPriceCall, updatedLongCallQuote);
        // Logged, then shown in the frame.
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Buys a put and a call as one two-leg BAG BUY, priced at the sum of both legs' prices. Each
     * leg is validated, then refreshed through OrderHelper.getOptionDetails, and the underlying
     * comes from the call. After the fill, ExitSpreadTradeGenericSTPMKT gets the combo fill price
     * with the long put as tick reference. The link comes from buildShortStrangleOptionStratURL
     * with both per-share prices.
     */
    public void EntryLongStranglewithLimitOrderGeneric(OptionQuote longLegPut, OptionQuote longLegCall, int qty, Logger logger_, EWrapperImpl client,
                                                       String account_id_, int orderId,
                                                       String order_label, LogFrameOrderConnect frame,
                                                       LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("long strangle");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // Stops before any lookup when disconnected.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get updated contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // long put leg
        ContractDetails updatedLP = helpers.validateContractWithRetry(client, logger_, longLegPut.details.contract());
        // Validated details pass through getOptionDetails, and the refreshed quote's details are
        // used for pricing and for the combo.
        OptionQuote updatedLongLegPut = helper.getOptionDetails(new OptionQuote(updatedLP).details, client);
        ContractDetails updatedLongLegDetailsPut = updatedLongLegPut.details;
        // Long put price, one part of the combo limit.
        double l_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongLegDetailsPut.contract(), updatedLongLegDetailsPut);
        logger_.info("LP Price: " + df.format(l_midpoint_opt_put));
        // long call leg
        ContractDetails updatedLC = helpers.validateContractWithRetry(client, logger_, longLegCall.details.contract());
        OptionQuote updatedLongLegCall = helper.getOptionDetails(new OptionQuote(updatedLC).details, client);
        ContractDetails updatedLongLegDetailsCall = updatedLongLegCall.details;
        // Long call price, the other part of the combo limit.
        double l_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedLongLegDetailsCall.contract(), updatedLongLegDetailsCall);
        logger_.info("LC Price: " + df.format(l_midpoint_opt_call));

        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying is resolved from the call leg.
        if (updatedLongLegCall.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedLongLegCall.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedLongLegCall.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedLongLegCall.details.underSecType());
            contract.conid(updatedLongLegCall.details.underConid());
        }
        // Validated underlying for the market check.
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);

        progressPanel.setPriceOk();

        // Spreads of both long legs are read only when auto transmission is on.
        if (jprefs_.getBoolean("auto_transmit", false)) {
            double l_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLegDetailsPut);
            double l_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongLegDetailsPut);
            double lc_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedLongLegDetailsCall);
            double lc_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedLongLegDetailsCall);


            // Any of the four tests turns auto transmission off and stores that in the
            // preferences.
            if (Math.abs(l_spreadMKT) >= 0.30 || Math.abs(l_spreadPCT) >= 3 || Math.abs(lc_spreadMKT) >= 0.30 || Math.abs(lc_spreadPCT) >= 3) {
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A failed market check returns without an order.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo

        Contract combo = new Contract();
        // The combo symbol is taken from the put leg.
        combo.symbol(updatedLongLegDetailsPut.contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg lp = new ComboLeg();
        ComboLeg lc = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        lp.conid(updatedLongLegDetailsPut.conid());
        lp.ratio(1);
        // Both legs are bought, so the combo holds two long options.
        lp.action("BUY");
        lp.exchange("SMART");
        lc.conid(updatedLongLegDetailsCall.conid());
        lc.ratio(1);
        // The call leg is bought with ratio 1, like the put leg.
        lc.action("BUY");
        lc.exchange("SMART");
        legs.add(lp);
        legs.add(lc);
        combo.comboLegs(legs);

        // The sum of both prices, for example 1.20 + 0.95 = 2.15, a positive debit limit.
        double spreadPrice = l_midpoint_opt_put + l_midpoint_opt_call;

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedLongLegDetailsCall, spreadPrice);

        // Logged after rounding on the call leg's tick rules.
        logger_.info("price of spread: " + df.format(spreadPriceRounded));

        // build order and place order
        Order combo_order = new Order();
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        // BUY with a positive limit pays the debit for both legs.
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The returned id replaces orderId for the wait.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // The fill details give the count and the combo's average fill price.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        // A zero fill throws before any exit is placed.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the options leg

        var pricePerPut = helper.getAvgPriceOfPosition(updatedLongLegDetailsPut.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Put per-share fill: average cost divided by the multiplier, rounded to cents.
        double putPrice = Math.round(pricePerPut. doubleValue() / Double.valueOf(updatedLongLegDetailsPut.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info(" Put Price: " + df.format(putPrice));

        var pricePerCall = helper.getAvgPriceOfPosition(updatedLongLegDetailsCall.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Call per-share fill, computed the same way.
        double callPrice = Math.round(pricePerCall. doubleValue() / Double.valueOf(updatedLongLegDetailsCall.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info(" Call Price: " + df.format(callPrice));

        //////////////////////////////////////////////////////////////////////////////////////////
        // ATTACHED ORDERS / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setExitWarning();

        if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
            // With a positive combo fill such as 2.15, the exit method puts the take-profit above
            // it and the stop below it.
            ExitSpreadTradeGenericSTPMKT(combo, updatedLongLegPut, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat = helpers.buildShortStrangleOptionStratURL(putPrice, updatedLongLegPut, callPrice, updatedLongLegCall);
        // The link from both per-share prices is logged and then shown.
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }

    /**
     * Sells a put and a call as one BAG BUY whose limit is minus the sum of both legs' prices. The
     * code never compares the two strikes, so the same path takes a strangle or a straddle. Exits
     * go to ExitSpreadTradeGenericSTPMKT with the short put as tick reference, and the link comes
     * from buildShortStrangleOptionStratURL.
     */
    public void EntryShortStrangleStraddlewithLimitOrderGeneric(OptionQuote shortLegPut, OptionQuote shortLegCall, int qty, Logger logger_, EWrapperImpl client,
                                                                String account_id_, int orderId, String order_label,
                                                                LogFrameOrderConnect frame,
                                                                LanguageStrings lang, Preferences jprefs_) {
        logger_.info("Start Order building.");
        logger_.info("short strangle/straddle");

        OrderProgressPanel progressPanel = frame.getTLPanel();

        // No requests are made without a connection.
        if (!client.isConnected()) {
            progressPanel.setConnectionError();
            throw new RuntimeException(lang.lookup("no_connection_to_tws"));
        }

        progressPanel.setConnectionOk();

        progressPanel.setPriceWarning();

        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(lang);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US); // Always use US style
        DecimalFormat df = new DecimalFormat("#0.00", symbols);

        //////////////////////////////////////////////////////////////////////////////////////////
        // get updated contract details of the option + prices
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("get contract details and price of the option.");
        OrderHelper helper = new OrderHelper();
        Helpers helpers = new Helpers();
        // short leg put
        ContractDetails updatedsp = helpers.validateContractWithRetry(client, logger_, shortLegPut.details.contract());
        // The put leg is validated, refreshed through getOptionDetails and then priced.
        OptionQuote updatedShortLegPut = helper.getOptionDetails(new OptionQuote(updatedsp).details, client);
        ContractDetails updatedShortLegDetailsPut = updatedShortLegPut.details;
        double s_midpoint_opt_put = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortLegDetailsPut.contract(), updatedShortLegDetailsPut);
        logger_.info("SP Price: " + df.format(s_midpoint_opt_put));
        // short leg call
        ContractDetails updatedsc = helpers.validateContractWithRetry(client, logger_, shortLegCall.details.contract());
        // The call leg is handled the same way. Its details are also the tick reference for the
        // combo limit.
        OptionQuote updatedShortLeg = helper.getOptionDetails(new OptionQuote(updatedsc).details, client);
        ContractDetails updatedShortLegDetails = updatedShortLeg.details;
        double s_midpoint_opt_call = modules.getAndPrintUnderlyingPrice(logger_, client, updatedShortLegDetails.contract(), updatedShortLegDetails);
        logger_.info("SC Price: " + df.format(s_midpoint_opt_call));

        // determine underlying of the options
        logger_.info("get price of the underlying.");
        Contract contract = new Contract();
        // The underlying comes from the call leg's symbol.
        if (updatedShortLeg.details.contract().symbol().strip().equals("SPX")) {
            contract = new ContractHelper().get_SPX_index();
        } else if (updatedShortLeg.details.contract().symbol().strip().equals("RUT")) {
            contract = new ContractHelper().get_RUT_index();
        } else {
            contract.symbol(updatedShortLeg.details.underSymbol());
            contract.currency("USD");
            contract.exchange("SMART");
            contract.secType(updatedShortLeg.details.underSecType());
            contract.conid(updatedShortLeg.details.underConid());
        }
        ContractDetails details = helpers.validateContractWithRetry(client, logger_, contract);

        progressPanel.setPriceOk();

        // Both legs' spreads are read only when auto transmission is on.
        if (jprefs_.getBoolean("auto_transmit", false)) {
            double s_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLegDetailsPut);
            double s_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortLegDetailsPut);
            double c_spreadMKT = modules.getAndPrintUnderlyingSpread(logger_, client, updatedShortLegDetails);
            double c_spreadPCT = modules.getAndPrintUnderlyingSpreadPercent(logger_, client, updatedShortLegDetails);


            // Any leg at 0.30 or more, or at 3 percent or more, switches auto transmission off.
            if (Math.abs(s_spreadMKT) >= 0.30 || Math.abs(s_spreadPCT) >= 3 || Math.abs(c_spreadMKT) >= 0.30 || Math.abs(c_spreadPCT) >= 3) {
                jprefs_.putBoolean("auto_transmit", false);
                logger_.info(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
                frame.printLogAndUI(lang.lookup("oc_info_large_spread"));
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // check market conditions
        //////////////////////////////////////////////////////////////////////////////////////////
        if (jprefs_.getBoolean("macd_con", false) || jprefs_.getBoolean("o4w_con", false)) {
            progressPanel.setIndicatorWarning();
            // A failed market check ends the method without an order.
            if (!modules.checkMarketConditionOC(logger_, client, jprefs_, details)) {
                progressPanel.setIndicatorError();
                progressPanel.setIndicatorText(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                frame.printLogAndUI(lang.lookup("market_trend_negative"));
                return;
            }
            progressPanel.setIndicatorOk();
        } else {
            progressPanel.setIndicatorNeutral();
            progressPanel.setIndicatorText(lang.lookup("indicator_ignored"));
        }

        progressPanel.setBackupOk();

        progressPanel.setOrderWarning();

        //////////////////////////////////////////////////////////////////////////////////////////
        // OPEN SPREAD COMBO ORDER
        //////////////////////////////////////////////////////////////////////////////////////////
        // setup combo

        Contract combo = new Contract();
        // The combo symbol is taken from the put leg.
        combo.symbol(updatedShortLegDetailsPut.contract().symbol());
        combo.secType("BAG");
        combo.currency("USD");
        combo.exchange("SMART");

        ComboLeg sp = new ComboLeg();
        ComboLeg sc = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<>();
        sp.conid(updatedShortLegDetailsPut.conid());
        sp.ratio(1);
        // The put is sold in the combo.
        sp.action("SELL");
        sp.exchange("SMART");
        sc.conid(updatedShortLegDetails.conid());
        sc.ratio(1);
        // The call is sold in the combo.
        sc.action("SELL");
        sc.exchange("SMART");
        legs.add(sp);
        legs.add(sc);
        combo.comboLegs(legs);

        // Minus the sum of both prices, for example −2.40 − 2.10 = −4.50, a negative limit for
        // this BUY combo.
        double spreadPrice = -s_midpoint_opt_put - s_midpoint_opt_call;

        // round it accoriding to the min tick size
        double spreadPriceRounded = helper.roundAccordingToMinTickSize(updatedShortLegDetails, spreadPrice);
        // Logged after rounding on the call leg's tick rules.
        logger_.info("price of spread: " + df.format(spreadPriceRounded));

        // build order and place order
        Order combo_order = new Order();
        combo_order.account(account_id_);
        combo_order.usePriceMgmtAlgo(Boolean.TRUE);
        combo_order.action("BUY");
        combo_order.orderType("LMT");
        combo_order.totalQuantity(Decimal.get(qty));
        combo_order.lmtPrice(spreadPriceRounded);
        combo_order.tif(TimeInForce.DAY);
        combo_order.orderRef("Entry " + order_label);
        // Sent or held in TWS, depending on the preference as left by the spread test.
        combo_order.transmit(jprefs_.getBoolean("auto_transmit", false));

        // The returned id is the one waited on.
        orderId = client.placeOrderSingleSync(combo, combo_order, orderId);
        logger_.info("entry order placed and in status PreSubmitted, id: " + orderId);

        progressPanel.setOrderOk();
        frame.printLogAndUI(lang.lookup("oc_order_transferred"));

        //////////////////////////////////////////////////////////////////////////////////////////
        // WAIT FOR FILL / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        logger_.info("Wait for Fill.");
        progressPanel.setFillWarning();
        // Wait with 50 as the second argument; the result holds the filled count and the average
        // fill price.
        OpenOrderDetails fillDetails = helper.waitForOrderToBeFilledOrCancel(orderId, 50, client, logger_, lang);
        int quantity = (int) fillDetails.getFilled().longValue();

        // A zero fill throws, so no exits are placed.
        if (quantity > 0) {
            progressPanel.setFillOk();
        } else {
            progressPanel.setOrderError();
            progressPanel.setOrderText(lang.lookup("entry_not_filled"));
            throw new RuntimeException(lang.lookup("entry_not_filled"));
        }

        progressPanel.setOrderText(lang.lookup("quantity") + ": " + quantity + " " + lang.lookup("filled"));

        //fill price of the options leg
        var putPrice1 = helper.getAvgPriceOfPosition(updatedShortLegDetailsPut.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short put per-share fill from the position's average cost.
        double sPrice1 = Math.round(putPrice1. doubleValue() / Double.valueOf(updatedShortLegDetailsPut.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Put Price: " + df.format(sPrice1));

        var callPrice1 = helper.getAvgPriceOfPosition(updatedShortLegDetails.contract().conid(), logger_, client.getPositionsSync(logger_));
        // Short call per-share fill from the position's average cost.
        double sPrice2 = Math.round(callPrice1. doubleValue() / Double.valueOf(updatedShortLegDetails.contract().multiplier()).doubleValue() * 100.) / 100.;
        logger_.info("Short Call Price: " + df.format(sPrice2));

        //////////////////////////////////////////////////////////////////////////////////////////
        // ATTACHED ORDERS / RESPOND TO USER
        //////////////////////////////////////////////////////////////////////////////////////////
        progressPanel.setExitWarning();

        if (jprefs_.getBoolean("attach_tp_order", true) || jprefs_.getBoolean("attach_sl_order", true)) {
            // The combo fill goes to the exit, where its sign picks whether the take-profit sits
            // above or below it.
            ExitSpreadTradeGenericSTPMKT(combo, updatedShortLegPut, quantity, fillDetails.getAvgFillPrice(), logger_, client, jprefs_);
        }

        progressPanel.setExitOk();

        // build OptionStrat URL and print info to log/ui/send notification
        String optionStrat = helpers.buildShortStrangleOptionStratURL(sPrice1, updatedShortLegPut, sPrice2, updatedShortLeg);
        // The link from both per-share fills is logged and shown.
        logger_.info(optionStrat);
        frame.printLogAndUI("OptionStrat: " + optionStrat);

        // print quantity
        frame.printLogAndUI(lang.lookup("quantity") + ": " + quantity);

        // notification via telegram
        if (jprefs_.getBoolean("send_telegram_notification", false)) {
            TelegramNotifier notifier = new TelegramNotifier();
            StringBuilder sb = new StringBuilder();
            sb.append(lang.lookup("entry") + " " + jprefs_.get("nickname_human", ""));
            sb.append(System.lineSeparator());
            sb.append(lang.lookup("quantity") + ": " + quantity);
            sb.append(System.lineSeparator());
            sb.append(optionStrat);
            notifier.sendMessage(jprefs_.get("telegram_chat_id", ""), sb.toString(), logger_);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // EXIT TRADES GENERIC
    //////////////////////////////////////////////////////////////////////////////////////////

    public void ExitCSTradeGenericREL(OptionQuote shortLeg, OptionQuote longLeg, int quantity, double filledPrice_sp,
                                      Logger logger_, EWrapperImpl client_, Preferences jprefs_) {
        // Builds a GTC relative buy-back of the short leg that is held inactive until price
        // conditions on that leg are met, plus a relative sell of the long leg attached as its
        // child. The parent is created with transmit false and the child with transmit true, the
        // usual way to release a parent and child together. filledPrice_sp is the short leg's
        // per-share fill: at 2.00, with the defaults, the take-profit condition is 1.00 and the
        // stop condition 6.00.
        OrderHelper helper = new OrderHelper();

        //PARENT ORDER BUYING BACK THE SHORT LEG
        Order parent = new Order();
        // The account comes from the "account_id" preference, empty when unset.
        parent.account(jprefs_.get("account_id", ""));
        parent.usePriceMgmtAlgo(Boolean.TRUE);
        // The parent works outside regular hours if either the stop-loss or the take-profit RTH
        // preference is on. Both default to true.
        if (jprefs_.getBoolean("sl_order_outside_rht", true) || jprefs_.getBoolean("tp_order_outside_rht", true)) {
            parent.outsideRth(true);
        }
        parent.action("BUY");
        parent.orderType("REL");
        // False means that meeting the conditions activates the order rather than cancelling it.
        parent.conditionsCancelOrder(false);
        parent.totalQuantity(Decimal.get(quantity));
        // The preference is a percent. The default 75 becomes 0.75 as the order's offset, and the
        // child reuses the same value.
        double rel_offset = jprefs_.getDouble("spread_rel_offset_percent", 75.);
        parent.percentOffset(rel_offset / 100);
        // GTC keeps the exit working beyond the current session.
        parent.tif(TimeInForce.GTC);
        parent.orderRef("Exit Short " + jprefs_.get("nickname_human", ""));
        // Not transmitted yet, so the parent waits for its child to release it.
        parent.transmit(false);

        //TAKE PROFIT CONDITION
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            // Take-profit below the fill: 2.00 × (1 − 50/100) = 1.00 before tick rounding.
            double short_leg_tp_price_org = filledPrice_sp * (1 - (tp_target / 100));
            double short_leg_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, short_leg_tp_price_org);
            logger_.info("TP Price short leg: " + short_leg_tp_price);

            // A price condition on the short leg's own conid; isMore false makes it true when the
            // price is at or below the value.
            PriceCondition con_tp = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            con_tp.conId(shortLeg.details.conid());
            con_tp.exchange("SMART");
            con_tp.isMore(false);
            con_tp.price(short_leg_tp_price);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                // Lets the condition be evaluated outside regular trading hours.
                parent.conditionsIgnoreRth(true);
            }
            // Added to the parent's condition list; only conditions whose flags are on get added.
            parent.conditions().add(con_tp);
        }

        //STOP LOSS CONDITION
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            double sl_target = jprefs_.getDouble("sl_target", 200.0);
            // Stop above the fill: 2.00 × (1 + 200/100) = 6.00 before tick rounding.
            double short_leg_sl_price_org = filledPrice_sp * (1 + (sl_target / 100));
            double short_leg_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, short_leg_sl_price_org);
            logger_.info("SL Price short leg: " + short_leg_sl_price);

            PriceCondition con_sl = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            con_sl.conId(shortLeg.details.conid());
            con_sl.exchange("SMART");
            // isMore true makes this condition true when the price is at or above the stop value.
            con_sl.isMore(true);
            con_sl.price(short_leg_sl_price);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                parent.conditionsIgnoreRth(true);
            }
            parent.conditions().add(con_sl);
        }

        // place the order
        int oid_parent = client_.placeOrderSingleAsync(shortLeg.details.contract(), parent, 0);
        // The parent is placed asynchronously with 0 as the id argument. The id it returns becomes
        // the child's parentId.
        logger_.info("exit order placed, id: " + oid_parent);

        //ATTACHED CHILD ORDERS PLACED IMMEDIATELY
        //SELL THE LONG LEG

        Order child = new Order();
        // The child uses the same account preference as the parent.
        child.account(jprefs_.get("account_id", ""));
        child.usePriceMgmtAlgo(Boolean.TRUE);
        // The child always works outside regular hours, regardless of the RTH preferences.
        child.outsideRth(true);
        // Sells the long leg, closing the second side of the spread.
        child.action("SELL");
        child.orderType("REL");
        // Same percent offset as the parent.
        child.percentOffset(rel_offset / 100);
        // The child sets no quantity of its own; what it trades is left to the hedge settings
        // below and to OrderHelper's client.
        child.tif(TimeInForce.GTC);
        child.orderRef("Exit Long " + jprefs_.get("nickname_human", ""));
        // Transmitting the child sends the held parent with it.
        child.transmit(true);

        // Marks the child as a pair hedge of the parent, with ratio 1.
        child.hedgeType("P");
        child.hedgeParam("1");
        // Links the child to the parent placed above.
        child.parentId(oid_parent);

        // The child goes out through the synchronous call, which returns its id for the log.
        int oid_child = client_.placeOrderSingleSync(longLeg.details.contract(), child, 0);
        logger_.info("sell long leg order placed, id: " + oid_child);
    }

    /**
     * Mirror of ExitCSTradeGenericREL. The parent is a GTC relative sell of the long leg, held
     * inactive until price conditions on the long leg are met. The child is a relative buy-back of
     * the short leg, attached as a pair hedge. filledPrice_lp is the long leg's per-share fill: at
     * 1.50, with the defaults, the take-profit condition is 4.50 and the stop condition 0.75.
     */
    public void ExitDSTradeGenericREL(OptionQuote shortLeg, OptionQuote longLeg, int quantity, double filledPrice_lp,
                                      Logger logger_, EWrapperImpl client_, Preferences jprefs_) {
        OrderHelper helper = new OrderHelper();

        // PARENT ORDER SELLING THE LONG LEG
        Order parent = new Order();
        // Account from the preferences, empty if unset.
        parent.account(jprefs_.get("account_id", ""));
        parent.usePriceMgmtAlgo(Boolean.TRUE);
        // The parent may work outside regular hours if either RTH preference is on.
        if (jprefs_.getBoolean("sl_order_outside_rht", true) || jprefs_.getBoolean("tp_order_outside_rht", true)) {
            parent.outsideRth(true);
        }
        parent.action("SELL");
        parent.orderType("REL");
        // Conditions activate the parent rather than cancel it.
        parent.conditionsCancelOrder(false);
        parent.totalQuantity(Decimal.get(quantity));
        // Percent preference turned into a fraction: 75 becomes 0.75.
        double rel_offset = jprefs_.getDouble("spread_rel_offset_percent", 75.);
        parent.percentOffset(rel_offset / 100);
        parent.tif(TimeInForce.GTC);
        parent.orderRef("Exit Long " + jprefs_.get("nickname_human", ""));
        // The parent is held until the child is transmitted.
        parent.transmit(false);

        // TAKE PROFIT CONDITION ON THE LONG LEG
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            double tp_target = jprefs_.getDouble("tp_target", 200.0);
            // Take-profit above the fill: 1.50 × (1 + 200/100) = 4.50 before tick rounding.
            double long_leg_tp_price_org = filledPrice_lp * (1 + (tp_target / 100));
            double long_leg_tp_price = helper.roundAccordingToMinTickSize(longLeg.details, long_leg_tp_price_org);
            logger_.info("TP Price long leg: " + long_leg_tp_price);
            PriceCondition con_tp = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            con_tp.conId(longLeg.details.conid());
            con_tp.exchange("SMART");
            // isMore true: the condition is met at or above the take-profit price.
            con_tp.isMore(true);
            con_tp.price(long_leg_tp_price);
            // Conditions may be evaluated outside regular hours when the take-profit RTH
            // preference is on.
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                parent.conditionsIgnoreRth(true);
            }
            parent.conditions().add(con_tp);
        }

        // STOP LOSS CONDITION ON THE LONG LEG
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            double sl_target = jprefs_.getDouble("sl_target", 50.0);
            // Stop below the fill: 1.50 × (1 − 50/100) = 0.75 before tick rounding.
            double long_leg_sl_price_org = filledPrice_lp * (1 - (sl_target / 100));
            double long_leg_sl_price = helper.roundAccordingToMinTickSize(longLeg.details, long_leg_sl_price_org);
            logger_.info("SL Price long leg: " + long_leg_sl_price);
            PriceCondition con_sl = (PriceCondition) OrderCondition.create(OrderConditionType.Price);
            con_sl.conId(longLeg.details.conid());
            con_sl.exchange("SMART");
            // isMore false: the condition is met at or below the stop price.
            con_sl.isMore(false);
            con_sl.price(long_leg_sl_price);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                parent.conditionsIgnoreRth(true);
            }
            parent.conditions().add(con_sl);
        }

        // place the order
        int oid_parent = client_.placeOrderSingleAsync(longLeg.details.contract(), parent, 0);
        // The returned id is needed for the child's parentId.
        logger_.info("exit order placed, id: " + oid_parent);

        //ATTACHED CHILD ORDERS PLACED IMMEDIATELY
        // BUY BACK THE SHORT LEG
        Order child = new Order();
        child.account(jprefs_.get("account_id", ""));
        child.usePriceMgmtAlgo(Boolean.TRUE);
        // The child works outside regular hours in every case.
        child.outsideRth(true);
        // Buys back the short leg, closing the other side.
        child.action("BUY");
        child.orderType("REL");
        // Same fraction as the parent's offset.
        child.percentOffset(rel_offset / 100.);
        child.tif(TimeInForce.GTC);
        child.orderRef("Exit Short " + jprefs_.get("nickname_human", ""));
        // Transmitting the child releases the held parent.
        child.transmit(true);

        // Pair hedge of the parent with ratio 1.
        child.hedgeType("P");
        child.hedgeParam("1");
        child.parentId(oid_parent);

        // Placed synchronously on the short leg's contract.
        int oid_child = client_.placeOrderSingleSync(shortLeg.details.contract(), child, 0);
        logger_.info("sell long leg order placed, id: " + oid_child);
    }

    /**
     * Places a take-profit limit sell and a stop sell on the whole combo, each only when its
     * attach flag is on, and joins them in one OCA group. Prices derive from filledPrice_combo and
     * are rounded on shortLeg's tick rules. A 1.30 combo fill gives a 0.65 take-profit with tp 50
     * and a 3.90 stop with sl 200.
     */
    public void ExitCSTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                         Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // Used only for tick-size rounding of the two prices.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // Both orders use the single ocogroup string drawn before either branch, which is what
            // puts them in the same group. Drawing a string per order would split them into two
            // groups.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // The variable first holds the fraction and then the price: 1.30 × (1 − 0.50) = 0.65.
            spread_tp_price_org_percent = filledPrice_combo * (1 - spread_tp_price_org_percent);
            // Rounded on the short leg's minimum tick before it becomes the limit.
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            // SELL closes the combo that the entry bought.
            tp.action("SELL");
            tp.orderType("LMT");
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            // GTC keeps the exit alive across sessions.
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            // Sent at once, with no parent to wait for.
            tp.transmit(true);
            // OCA type 3 on both orders of the group, so a fill on one reduces the other.
            tp.ocaType(3);
            tp.ocaGroup(ocogroup);
            // Outside-RTH only when the take-profit preference asks for it.
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed synchronously with 0 as the id argument, and the returned id is logged.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            double sl_target = jprefs_.getDouble("sl_target", 200.0);
            double spread_sl_price_org_percent = sl_target / 100;
            // Stop above the fill: 1.30 × (1 + 2.00) = 3.90.
            spread_sl_price_org_percent = filledPrice_combo * (1 + spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            // A stop order: auxPrice is the trigger, and once triggered it executes at market.
            sl.orderType("STP");
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            // The same group string as the take-profit order.
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // The stop is placed on the same combo contract as the take-profit.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Mirror of ExitCSTradeGenericSTPMKT with the directions swapped: the take-profit limit sits
     * above the combo fill and the stop below it, in one OCA group. With the defaults, a 1.00 fill
     * gives a 3.00 take-profit and a 0.50 stop before tick rounding.
     */
    public void ExitDSTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                         Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // Used for tick rounding only.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // The default target is 200 percent, read from the same "tp_target" key as the credit
            // exits.
            double tp_target = jprefs_.getDouble("tp_target", 200.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // 1.00 × (1 + 2.00) = 3.00 before rounding.
            spread_tp_price_org_percent = filledPrice_combo * (1 + spread_tp_price_org_percent);
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            // SELL closes the bought combo.
            tp.action("SELL");
            tp.orderType("LMT");
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            // OCA type 3, with the shared group string drawn once above.
            tp.ocaType(3);
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed synchronously with 0 as the id argument.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            // The default stop is 50 percent.
            double sl_target = jprefs_.getDouble("sl_target", 50.0);
            double spread_sl_price_org_percent = sl_target / 100.;
            // 1.00 × (1 − 0.50) = 0.50 before rounding.
            spread_sl_price_org_percent = filledPrice_combo * (1 - spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            // A plain stop: it triggers at auxPrice and then executes at market.
            sl.orderType("STP");
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            // Same group as the take-profit, so one fill reduces the other.
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // The stop goes on the same combo contract.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Target above and stop below the combo fill, as in the debit version, but with defaults tp 50
     * and sl 50.
     */
    public void ExitCallCalendarTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                         Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // With the defaults, a 1.20 combo fill gives a take-profit limit at 1.80 and a stop at
        // 0.60 before tick rounding. Both orders are GTC sells on the combo, in one OCA group.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // Read from "tp_target", default 50.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // 1.20 × (1 + 0.50) = 1.80 before rounding on the leg's tick rules.
            spread_tp_price_org_percent = filledPrice_combo * (1 + spread_tp_price_org_percent);
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            tp.action("SELL");
            tp.orderType("LMT");
            // The rounded value is the take-profit limit.
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            tp.ocaType(3);
            // The group string drawn once at the top ties this order to the stop.
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed synchronously with 0 as the id argument.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            // Read from "sl_target", default 50.
            double sl_target = jprefs_.getDouble("sl_target", 50.0);
            double spread_sl_price_org_percent = sl_target / 100;
            // 1.20 × (1 − 0.50) = 0.60 before rounding.
            spread_sl_price_org_percent = filledPrice_combo * (1 - spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            // A stop that triggers at auxPrice.
            sl.orderType("STP");
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // Same combo, same group as the take-profit.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Same target-above, stop-below rule as the call-calendar exit, with defaults tp 50 and sl
     * 50.
     */
    public void ExitLongStrangleTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                                   Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // With the defaults, a 2.15 combo fill gives a take-profit at 3.225 and a stop at 1.075,
        // each then rounded on the tick rules of the quote passed in.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // "tp_target" defaults to 50 here.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // The fraction is turned into a price above the fill.
            spread_tp_price_org_percent = filledPrice_combo * (1 + spread_tp_price_org_percent);
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            tp.action("SELL");
            tp.orderType("LMT");
            // The rounded take-profit price becomes the limit.
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            tp.ocaType(3);
            // The shared group string joins this order with the stop.
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed synchronously on the combo.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            // "sl_target" defaults to 50 here.
            double sl_target = jprefs_.getDouble("sl_target", 50.0);
            double spread_sl_price_org_percent = sl_target / 100;
            // The fraction is turned into a stop below the fill.
            spread_sl_price_org_percent = filledPrice_combo * (1 - spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            sl.orderType("STP");
            // The stop triggers at this rounded price.
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // Placed synchronously on the same combo.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Same price rule as ExitCSTradeGenericSTPMKT: the take-profit limit below the combo fill and
     * the stop above it, in one OCA group. A 4.50 fill gives 2.25 and 13.50 with the defaults,
     * before tick rounding.
     */
    public void ExitShortStrangleTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                                    Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // Rounding helper for both exit prices.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // "tp_target" defaults to 50.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // 4.50 × (1 − 0.50) = 2.25.
            spread_tp_price_org_percent = filledPrice_combo * (1 - spread_tp_price_org_percent);
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            tp.action("SELL");
            tp.orderType("LMT");
            // The limit is the rounded take-profit price.
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            tp.ocaType(3);
            // Shared group with the stop.
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed synchronously with 0 as the id argument.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            // "sl_target" defaults to 200.
            double sl_target = jprefs_.getDouble("sl_target", 200.0);
            double spread_sl_price_org_percent = sl_target / 100;
            // 4.50 × (1 + 2.00) = 13.50.
            spread_sl_price_org_percent = filledPrice_combo * (1 + spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            sl.orderType("STP");
            // The trigger price of the stop.
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // The stop is placed on the same combo.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Same take-profit-below, stop-above rule as ExitShortStrangleTradeGenericSTPMKT. A 2.20 combo
     * fill gives 1.10 and 6.60 with the defaults, before tick rounding.
     */
    public void ExitICIFTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                           Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // Rounding helper for both prices.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // "tp_target" defaults to 50.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent = tp_target / 100;
            // 2.20 × (1 − 0.50) = 1.10.
            spread_tp_price_org_percent = filledPrice_combo * (1 - spread_tp_price_org_percent);
            double spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            tp.action("SELL");
            tp.orderType("LMT");
            // The rounded take-profit price becomes the limit.
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            tp.ocaType(3);
            // Shared OCA group.
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Synchronous placement with 0 as the id argument.
            int oid_tp = client_.placeOrderSingleSync(combo, tp, 0);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {
            // "sl_target" defaults to 200.
            double sl_target = jprefs_.getDouble("sl_target", 200.0);
            double spread_sl_price_org_percent = sl_target / 100;
            // 2.20 × (1 + 2.00) = 6.60.
            spread_sl_price_org_percent = filledPrice_combo * (1 + spread_sl_price_org_percent);
            double spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            logger_.info("SL Price combo: " + spread_sl_price);
            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            sl.orderType("STP");
            // The stop's trigger.
            sl.auxPrice(spread_sl_price);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // Placed on the same combo.
            int oid_sl = client_.placeOrderSingleSync(combo, sl, 0);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Sets the exit direction from the sign of filledPrice_combo. A positive fill puts the
     * take-profit above it and the stop below it, while zero or a negative fill puts the
     * take-profit closer to zero and the stop further from it. The stop is a stop-limit whose
     * limit is the stop divided by 5 for positive fills and multiplied by 5 otherwise. Both orders
     * are GTC sells on the combo in one OCA group and go out through the client's async expert
     * call.
     */
    public void ExitSpreadTradeGenericSTPMKT(Contract combo, OptionQuote shortLeg, int quantity, double filledPrice_combo,
                                                   Logger logger_, EWrapperImpl client_, Preferences jprefs_) {

        // Rounding helper; shortLeg's details give the tick rules.
        OrderHelper helper = new OrderHelper();

        // common for both orders
        String ocogroup = randomNumber(12);

        //TAKE PROFIT ORDER
        if (jprefs_.getBoolean("attach_tp_order", true)) {
            // "tp_target" defaults to 50.
            double tp_target = jprefs_.getDouble("tp_target", 50.0);
            double spread_tp_price_org_percent;
            double spread_tp_price;

            // A positive fill takes this branch: 2.15 × (1 + 0.50) = 3.225 before rounding. Zero
            // goes to the else branch.
            if(filledPrice_combo > 0) {
                spread_tp_price_org_percent = tp_target / 100;
                spread_tp_price_org_percent = filledPrice_combo * (1 + spread_tp_price_org_percent);
                spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            } else {
                // Zero or negative fills: −4.50 × (1 − 0.50) = −2.25 before rounding.
                spread_tp_price_org_percent = tp_target / 100;
                spread_tp_price_org_percent = filledPrice_combo * (1 - spread_tp_price_org_percent);
                spread_tp_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_tp_price_org_percent);
            }
            // The logged value is the rounded one, from whichever branch ran.
            logger_.info("TP Price combo: " + spread_tp_price);
            Order tp = new Order();
            tp.account(jprefs_.get("account_id", ""));
            tp.usePriceMgmtAlgo(Boolean.TRUE);
            tp.action("SELL");
            tp.orderType("LMT");
            // The rounded take-profit price becomes the limit.
            tp.lmtPrice(spread_tp_price);
            tp.totalQuantity(Decimal.get(quantity));
            tp.tif(TimeInForce.GTC);
            tp.orderRef("TP " + jprefs_.get("nickname_human", ""));
            tp.transmit(true);
            tp.ocaType(3);
            // The group string drawn once above links this order with the stop.
            tp.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("tp_order_outside_rht", true)) {
                tp.outsideRth(true);
            }
            // Placed through the client's async expert call instead of the synchronous one the
            // other exits use, with 0 and 1 as its last two arguments.
            int oid_tp = client_.placeOrderSingleAsyncExpert(combo, tp, 0, 1);
            logger_.info("tp order placed and in status PreSubmitted, id: " + oid_tp);
        }

        //STOP LOSS ORDER
        if (jprefs_.getBoolean("attach_sl_order", true)) {

            // "sl_target" defaults to 200.
            double sl_target = jprefs_.getDouble("sl_target", 200.0);
            double spread_sl_price_org_percent;
            double spread_sl_price;
            double spread_sl_price_lmt;

            // A positive fill with an sl_target of 50 gives 2.00 × (1 − 0.50) = 1.00. A negative
            // fill with the default gives −2.00 × (1 + 2.00) = −6.00.
            if(filledPrice_combo > 0) {
                spread_sl_price_org_percent = sl_target / 100;
                spread_sl_price_org_percent = filledPrice_combo * (1 - spread_sl_price_org_percent);
                spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            } else {
                spread_sl_price_org_percent = sl_target / 100;
                spread_sl_price_org_percent = filledPrice_combo * (1 + spread_sl_price_org_percent);
                spread_sl_price = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price_org_percent);
            }

            // The stop-limit's limit is derived from the rounded stop: 1.00 / 5 = 0.20 for a
            // positive fill, −6.00 × 5 = −30.00 otherwise, each rounded again.
            if(filledPrice_combo > 0) {
                spread_sl_price_lmt = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price / 5.);
            } else {
                spread_sl_price_lmt = helper.roundAccordingToMinTickSize(shortLeg.details, spread_sl_price * 5.);
            }

            // Both stop values are logged so that trigger and limit can be compared.
            logger_.info("SL Price combo: " + spread_sl_price);
            logger_.info("SL Price LMT: " + spread_sl_price_lmt);

            Order sl = new Order();
            sl.account(jprefs_.get("account_id", ""));
            sl.usePriceMgmtAlgo(Boolean.TRUE);
            sl.action("SELL");
            // A stop-limit: auxPrice triggers it, and lmtPrice caps the execution once it is
            // triggered.
            sl.orderType("STP LMT");
            sl.auxPrice(spread_sl_price);
            sl.lmtPrice(spread_sl_price_lmt);
            sl.totalQuantity(Decimal.get(quantity));
            sl.tif(TimeInForce.GTC);
            sl.orderRef("SL " + jprefs_.get("nickname_human", ""));
            sl.transmit(true);
            sl.ocaType(3);
            // Same group string as the take-profit.
            sl.ocaGroup(ocogroup);
            if (jprefs_.getBoolean("sl_order_outside_rht", true)) {
                sl.outsideRth(true);
            }
            // Placed through the same async expert call as the take-profit.
            int oid_sl = client_.placeOrderSingleAsyncExpert(combo, sl, 0, 1);
            logger_.info("sl order placed and in status PreSubmitted, id: " + oid_sl);
        }
    }

    /**
     * Removes strikes that are already used by open positions or open orders of the account
     * (same symbol, expiry and right) from the strike list and throws when one is found.
     */
    public void removeOpenPositionAndOrderStrikeOC(Logger logger, EWrapperImpl client, List<Double> strikelist, String expiry, String symbol, String right, LanguageStrings lang, String account) {
        // "0.#" prints at most one decimal and drops a trailing zero: 4500.0 becomes "4500" and
        // 4502.5 becomes "4502.5". It is used in the log lines and exception texts only.
        DecimalFormat df = new DecimalFormat("0.#");

        // Positions are checked before open orders, so a strike found in a position is reported
        // even when an order also uses it.
        ArrayList<Position> positions = client.getPositionsSync(logger);

        // update positions
        CopyOnWriteArrayList<Position> position_cwal = new CopyOnWriteArrayList<>(positions);

        // Walks a CopyOnWriteArrayList copy of the snapshot rather than the list the client
        // returned.
        for (Iterator<Position> it = position_cwal.iterator();it.hasNext();) {
            Position position = it.next();
            // Positions with zero contracts are skipped, so a flat position does not block its
            // strike.
            if (position.position.isZero()) continue;

            // All five criteria must hold: option type, same account, symbol, expiry and right.
            // Objects.equals lets a null symbol or expiry compare without throwing, and the expiry
            // must match as an exact string.
            if (Objects.equals(position.getContract().getSecType(), "OPT")
                    && position.account.equals(account)
                    && Objects.equals(position.getContract().symbol(), symbol)
                    && Objects.equals(position.getContract().lastTradeDateOrContractMonth(), expiry)
                    && position.getContract().right().getApiString().equals(right)
            ) {

                // List.remove with a boxed double removes the first equal element and returns
                // true. 4500.0 matches 4500.0 in the list but not 4500.05. At most one strike is
                // removed, because the next line throws.
                if (strikelist.remove(position.getContract().strike())) {
                    logger.info("Remove option from scope due to open position: " + right + " " + df.format(position.getContract().strike()));
                    throw new RuntimeException(lang.lookup("oc_strike_used") +" "+ right + " " + df.format(position.getContract().strike()));
                }
            }
        }

        // check for open orders
        ArrayList<OrderDetails> orders = client.getOpenOrdersSync(logger);
        // Open orders are also walked as a copy of the snapshot.
        CopyOnWriteArrayList<OrderDetails> openorderList = new CopyOnWriteArrayList<>(orders);
        logger.info("open orders");
        for (Iterator<OrderDetails> it = openorderList.iterator();it.hasNext();) {
            OrderDetails order = it.next();

            // naked orders
            if (order.getContract().getSecType().equals("OPT")) {

                // Orders of other accounts are skipped before any contract field is compared.
                if (!order.order.account().equals(account)) continue;

                // A single option order blocks a strike only when symbol, expiry and right all
                // match.
                if (Objects.equals(order.getContract().symbol(), symbol)
                        && Objects.equals(order.getContract().lastTradeDateOrContractMonth(), expiry)
                        && order.getContract().right().getApiString().equals(right)) {

                    // A removed strike is logged and then reported as an exception carrying the
                    // localized "oc_strike_used" text, the right and the strike.
                    if (strikelist.remove(order.getContract().strike())) {
                        logger.info("Remove option from scope due to active orders: " + right + " " + df.format(order.getContract().strike()));
                        throw new RuntimeException(lang.lookup("oc_strike_used") +" "+ right + " " + df.format(order.getContract().strike()));
                    }
                }
            }

            // combos based orders
            if (order.getContract().getSecType().equals("BAG")) {
                // Combo orders of other accounts are skipped.
                if (!order.order.account().equals(account)) continue;

                // Combo legs carry only conids, so each leg is resolved to full details before it
                // can be compared.
                for (Iterator<ComboLeg> leggy = order.getContract().comboLegs().iterator(); leggy.hasNext(); ) {

                    // Other exceptions inside a leg's block are logged, and the loop continues
                    // with the next leg. A used strike is thrown on to the caller.
                    RuntimeException strikeUsed = null;
                    try {
                        // next() is inside the try, so an exception from it or from the lookup is
                        // logged like a missing leg.
                        ComboLeg leg = leggy.next();
                        Contract contract = new Contract();
                        contract.conid(leg.conid());

                        // One contract-details request per leg, using only the leg's conid; the
                        // first result is taken.
                        ContractDetails det = client.fetchContractDetailsSynchronously(contract).getFirst();

                        // Uses plain equals on the leg's symbol and expiry, so a null in either
                        // raises an exception that the catch below logs.
                        if (det.contract().getSecType().equals("OPT")
                                && det.contract().symbol().equals(symbol)
                                && det.contract().lastTradeDateOrContractMonth().equals(expiry)
                                && det.contract().right().getApiString().equals(right)) {

                            // The strike is removed from the list here, even though the exception
                            // is raised only after the try block.
                            if (strikelist.remove(det.contract().strike())) {
                                logger.info("Remove option from scope due to active orders: " + right + " " + df.format(det.contract().strike()));
                                // Stored instead of thrown, because the catch(Exception) below
                                // would otherwise take the strike-used exception and only log it.
                                strikeUsed = new RuntimeException(lang.lookup("oc_strike_used") + " "+ right + " " + df.format(det.contract().strike()));
                            }
                        }
                    } catch (Exception e) {
                        // Lookup or leg errors are logged with their message, and the loop moves
                        // on to the next leg.
                        logger.info("bag leg not found");
                        logger.info(e.getMessage());
                    }
                    // Thrown outside the try, so the strike-used exception reaches the caller.
                    if (strikeUsed != null) {
                        throw strikeUsed;
                    }
                }
            }
        }
    }
}
