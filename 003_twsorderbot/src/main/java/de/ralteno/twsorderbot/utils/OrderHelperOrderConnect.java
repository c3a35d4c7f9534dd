/*
 * Places options entry orders through the TWS client and attaches take-profit and stop-loss exits
 * once an entry fills, while updating a traffic-light panel and a text log. Each entry method runs
 * the same pipeline: check the connection, price every leg and the underlying, withhold
 * transmission when a leg's spread is wide, apply the optional market check, place the order, and
 * wait for a fill or cancel. After a fill it derives per-unit fill prices, attaches exits, logs an
 * OptionStrat link and can send a Telegram message. Combos go out as one BAG contract bought at a
 * signed limit, so a credit is a negative price.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.ComboLeg;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderCondition;
import com.ib.client.OrderConditionType;
import com.ib.client.PriceCondition;
import com.ib.client.Types;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Has no fields, and each call builds its own TradeBotModules, OrderHelper, Helpers and
 * ContractHelper, so calls share state only through the client, configuration and log frame passed
 * in. An entry method ends in one of four ways. It returns normally after a positive fill, or
 * returns early without an order when the market check fails. It throws RuntimeException when TWS
 * is not connected or a contract lookup yields null, and it also throws when nothing fills.
 */
public class OrderHelperOrderConnect {

    /**
     * Sells one option contract type, given by input_contr, for input_quant contracts. The order
     * itself comes from OrderHelper.NakedShortMKT or NakedShortREL, chosen by naked_order_type.
     * This method supplies the reference price, the spread and market gates, the wait for the fill
     * and the reporting. It places no exit orders, although the attach-exit light turns green
     * after a fill.
     */
    public void NakedShortOrder(Contract input_contr, int input_quant, Logger input_logger, EWrapperImpl input_ibClient,
                                 PropertiesConfiguration input_config, LogFrameOrderConnect logFrameOrderConnect, LanguageLoader loader) {
        // Log text is fixed English, while the panel and text area use localized strings from the
        // LanguageLoader. Grep the logger output for these literals, not for the localized ids.
        input_logger.info("Start Order building.");
        input_logger.info("naked short order");

        // The panel is fetched once and updated in order: connection, underlying price, indicator,
        // chain, transmit, wait for fill and attach exits. Each light turns orange while its step
        // runs and green or red when the step ends.
        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Checked before any market data is requested. The red light shows the cause, and the
        // localized no_connection_to_tws text becomes the exception message the caller sees.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        // Reached only with a live connection, so the connection light is final at this point and
        // later failures show on other lights.
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // Must be called before any price or spread read on this instance. The same instance then
        // serves every getAndPrint call and the market check below.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double undPrice;
        double optionPriceTickyTacky;

        // Locale.US symbols force a dot as the decimal separator, so "#0.00" prints 1.2 as 1.20
        // and 0.5 as 0.50 on any system locale. The pattern is used only for logs and the panel
        // subtitle, never for order prices.
        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        // Only the first element of the lookup is used, and a null there stops the entry before
        // any price request. The exception text says underlying even though this lookup is for the
        // option contract.
        ContractDetails det_option = input_ibClient.fetchContractDetailsSynchronously(input_contr).getFirst();
        if (det_option == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_option.longName());
        }
        // getAndPrintUnderlyingPrice is called with the option's own details here, so undPrice
        // holds the price returned for the option, and the offset below is applied to that value.
        undPrice = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, input_contr, det_option);
        // The sell reference is set 0.05 above the fetched price, so 1.20 becomes 1.25. Whichever
        // builder naked_order_type selects receives this value.
        optionPriceTickyTacky = undPrice + 0.05;
        input_logger.info("option price for order ticket: " + df.format(optionPriceTickyTacky));

        // Both readings come from the option's details, not from the underlying's, and they feed
        // only the transmit gate below.
        double undSpacing = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, det_option);
        double undPer = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, det_option);

        // A reading of 0.30 or more in absolute value, or 3 percent or more, turns auto_transmit
        // off. Math.abs makes -0.35 trigger like 0.35, while 0.25 with 2.9 percent passes. The
        // value is written into the shared configuration object and is not reset anywhere in this
        // class, so later reads of that object also see false.
        if (Math.abs(undSpacing) >= 0.30 || Math.abs(undPer) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            // The warning goes to both the logger and the text area, so the user learns why the
            // order may sit untransmitted.
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }

        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // SPX and RUT take ready-made index contracts from ContractHelper. Any other symbol is
        // rebuilt from the option's underSymbol, underSecType and underConid and routed through
        // SMART in USD. strip() lets a padded symbol such as " SPX" still match, but the
        // comparison is case-sensitive.
        if (input_contr.symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (input_contr.symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(det_option.underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(det_option.underSecType());
            undCont.conid(det_option.underConid());
        }

        double undPriceCheck;
        // A second lookup resolves the underlying. These details, not the option's, feed the
        // market check and the panel's price subtitle, and a null result throws before any order
        // exists.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // The contract argument stays input_contr while the details belong to the underlying. The
        // result appears only on the panel and plays no part in the order price.
        undPriceCheck = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, input_contr, det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(undPriceCheck));
        tlp.ul_price_green();

        /*
           check market conditions
        */
        Helpers HP = new Helpers();
        // The market check runs only when macd_con or o4w_con is true, and both false grey out the
        // indicator. getBoolean without a default throws NoSuchElementException when the key is
        // missing, so both keys must exist in the configuration.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // A negative result ends the method with a plain return: no order is sent and no
            // exception is thrown. Any auto_transmit change made above stays in the configuration.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }

        // From here on an order is always attempted. These two calls mark the checks as passed and
        // show the transmission as pending.
        tlp.chain_green();
        tlp.transmit_orange();

        // build naked short order
        OrderHelper OH = new OrderHelper();
        // id stays 0 when naked_order_type is neither "mkt" nor "rel". In that case no builder
        // runs and 0 is the id the wait below receives. getString returns null for a missing key,
        // and calling equals on null throws NullPointerException.
        int id = 0;
        if (input_config.getString("naked_order_type").equals("mkt")) {
            id = OH.NakedShortMKT(input_quant, optionPriceTickyTacky, det_option, input_ibClient, input_config, input_logger);
        }
        // The second check is independent of the first, so only an exact, case-sensitive "mkt" or
        // "rel" selects a builder.
        if (input_config.getString("naked_order_type").equals("rel")) {
            id = OH.NakedShortREL(input_quant, optionPriceTickyTacky, det_option, input_ibClient, input_config, input_logger);
        }

        // The light turns green once a builder has returned; it does not wait for TWS to
        // acknowledge the order.
        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();

        int myfillq;
        // OrderHelper waits on order id, and 50 is passed through unchanged. The filled Decimal is
        // truncated to int through longValue, and any positive amount counts as success, including
        // a partial fill such as 2 of 5 contracts.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        // if requested quantity is filled or partially filled, then continue
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));

            // The fill price is read back from the account's positions, not from the order: the
            // option's conid is looked up in a fresh position snapshot fetched for this call.
            double shortFillAvPrice = OH.getAvgPriceOfPosition(det_option.contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            // Dividing by the contract multiplier and rounding to cents gives a per-unit price:
            // 125.0 / "100" gives 1.25. multiplier() is a String and must parse as a number,
            // otherwise Double.valueOf throws NumberFormatException.
            Double shortPrice = Math.round(shortFillAvPrice / Double.valueOf(det_option.contract().multiplier()) * 100) / 100.0;
            input_logger.info("fill price of the short leg: " + shortPrice);

            String tmpurl;
            // The right selects the OptionStrat builder. "P" gives the short-put link, and any
            // other value, calls included, gives the short-call link.
            if (input_contr.right().getApiString().equals("P")) {
                tmpurl = HP.buildSPOptionStratURL(shortPrice, det_option.contract());
            } else {
                tmpurl = HP.buildSCOptionStratURL(shortPrice, det_option.contract());
            }

            // The URL is logged, printed to the text area and used in the Telegram text, so a bad
            // link shows up in all three places.
            input_logger.info(tmpurl);

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            // The blank line separates this entry's block from the next one in the shared text
            // area.
            logFrameOrderConnect.getTextArea().append("\n");

            // Notification is opt-in, because a missing send_telegram_notification key reads as
            // false. The message puts the localized entry label with nickname_human, the filled
            // quantity and the link on separate lines, using the platform line separator.
            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                // telegram_chat_id is read only at send time, so it can be absent from the
                // configuration while notifications stay off.
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            // A zero fill turns the transmit light red and throws with the localized
            // entry_not_filled text. Callers therefore see a failed entry as an exception, not as
            // a return value.
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Buys one option contract type. It mirrors NakedShortOrder step for step, except that the
     * reference offset is subtracted, the builders are NakedLongMKT and NakedLongREL, and the
     * OptionStrat links are the long-put and long-call variants.
     */
    public void LongOptionOrder(Contract input_contr, int input_quant, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config, LogFrameOrderConnect logFrameOrderConnect, LanguageLoader loader) {
        input_logger.info("Start Order building.");
        input_logger.info("naked long order");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Same fail-fast rule as the short flow: no data request and no panel step after the
        // connection light is made before the connection is confirmed.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // The module instance is created per call and configured before the first read, the same
        // order the short flow requires.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double undPrice;
        double optionPriceTickyTacky;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");

        // Looks up the option itself; the underlying is resolved only after the spread gate.
        ContractDetails det_option = input_ibClient.fetchContractDetailsSynchronously(input_contr).getFirst();
        if (det_option == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_option.longName());
        }
        // The value fetched for the option's own details is logged under "option price" before the
        // offset is applied.
        undPrice = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, input_contr, det_option);
        input_logger.info("option price: " + df.format(undPrice));
        // The buy reference is set 0.05 below the fetched price, so 1.20 becomes 1.15. The
        // two-decimal format keeps both log lines aligned.
        optionPriceTickyTacky = undPrice - 0.05;
        input_logger.info("option price for order ticket: " + df.format(optionPriceTickyTacky));


        // The spread gate again looks at the single option, using the same thresholds as the short
        // flow.
        double undSpacing = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, det_option);
        double undPer = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, det_option);

        // A wide spread on this option alone, 0.30 absolute or 3 percent, switches auto_transmit
        // off in the shared configuration. The builders receive that configuration object.
        if (Math.abs(undSpacing) >= 0.30 || Math.abs(undPer) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }
        
        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // Underlying resolution matches the short flow: index contracts for SPX and RUT, otherwise
        // a SMART/USD contract built from the option's underlying fields.
        if (input_contr.symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (input_contr.symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(det_option.underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(det_option.underSecType());
            undCont.conid(det_option.underConid());
        }

        double undPriceCheck;
        // Throws before any order when the underlying cannot be resolved. This happens after the
        // spread gate, which may already have written auto_transmit.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // The underlying's price is shown on the panel only; the order price was fixed above from
        // the option.
        undPriceCheck = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, input_contr, det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(undPriceCheck));
        tlp.ul_price_green();


        // check market conditions
        Helpers HP = new Helpers();
        // Both market flags false means no check at all. The indicator is greyed out and the flow
        // continues straight to the order.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // When the check fails, the method returns after the panel turns red and the log line
            // is written. The caller gets neither an exception nor an order.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }


        tlp.chain_green();
        tlp.transmit_orange();


        // build naked long order
        OrderHelper OH = new OrderHelper();
        int id = 0;
        // naked_order_type is shared with the short flow, so one setting decides the style of both
        // the short and long single-option orders.
        if (input_config.getString("naked_order_type").equals("mkt")) {
            id = OH.NakedLongMKT(input_quant, optionPriceTickyTacky, det_option, input_ibClient, input_config, input_logger);
        }
        if (input_config.getString("naked_order_type").equals("rel")) {
            id = OH.NakedLongREL(input_quant, optionPriceTickyTacky, det_option, input_ibClient, input_config, input_logger);
        }

        // Set as soon as a builder returns, before the wait below.
        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');


        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();

        int myfillq;
        // Waits on whatever id the builder returned. A value that fails the check below falls into
        // the exception branch.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        // if requested quantity is filled or partially filled, then continue
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.attach_exit_orders_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));

            // The position's average value divided by the multiplier and rounded to cents gives
            // the long leg's per-unit price, for example 240.0 / 100 = 2.40.
            double longFillAvPrice = OH.getAvgPriceOfPosition(det_option.contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double longPrice = Math.round(longFillAvPrice / Double.valueOf(det_option.contract().multiplier()) * 100) / 100.0;
            input_logger.info("fill price of the long leg: " + longPrice);

            String tmpurl;
            // "P" selects the long-put OptionStrat link, and every other right selects the
            // long-call link.
            if (input_contr.right().getApiString().equals("P")) {
                tmpurl = HP.buildLPOptionStratURL(longPrice, det_option.contract());
            } else {
                tmpurl = HP.buildLCOptionStratURL(longPrice, det_option.contract());
            }

            input_logger.info(tmpurl);
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");

            // Same opt-in Telegram message as the short flow: the entry label with nickname_human,
            // the quantity and the link.
            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            // The panel shows the localized not-filled text before the exception leaves the
            // method.
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    // get random number
    public String randomNumber(int numOfDigit) {
        // Takes the first numOfDigit characters of the decimal text of Math.abs(nextLong()). With
        // 12 this gives the OCA group name the exit helpers share between their TP and SL orders.
        // numOfDigit must not exceed the length of that text, otherwise substring throws
        // StringIndexOutOfBoundsException.
        long random = Math.abs(new Random().nextLong());
        return Long.toString(random).substring(0, numOfDigit);
    }

    // try to enter spread, the legs are determined by the caller
    public void EntryCSwithLimitOrderGeneric(
            OptionQuote input_short_contr, OptionQuote input_long_contr, String symbol, int input_quant, Logger input_logger,
            EWrapperImpl input_ibClient, String account_id, int orderid, String refname, LogFrameOrderConnect logFrameOrderConnect,
            LanguageLoader loader,
            PropertiesConfiguration input_config
    ){
        // Two-leg combo entry: input_short_contr is sold and input_long_contr bought inside one
        // BAG labelled with the symbol argument. The input quotes supply only their contracts, and
        // fresh details and prices are fetched for each leg.
        input_logger.info("Start Order building.");
        input_logger.info("credit spread");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Same connection guard as the single-option flows. The caller's orderid and account_id
        // are untouched when this throws.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // One module instance prices both legs and the underlying, and it must be set up before
        // the first read.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double auxPriceUnd;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        // Created up front because both legs are wrapped through getOptionDetails before any order
        // is built.
        OrderHelper OH = new OrderHelper();

        // request details buy long leg
        ContractDetails det_long_leg = input_ibClient.fetchContractDetailsSynchronously(input_long_contr.getDetails().contract()).getFirst();
        // A null long-leg lookup throws before the short leg is requested.
        if (det_long_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        // getOptionDetails wraps the fetched details in an OptionQuote again. Its details, not the
        // caller's input, supply conid, multiplier and symbol for the rest of the method.
        OptionQuote buy_contract_details = OH.getOptionDetails(det_long_leg, input_ibClient);
        // Price returned for the long leg's own contract and details; it is the positive term in
        // the limit calculation below.
        double buy_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_contract_details.getDetails().contract(), buy_contract_details.getDetails());

        // request details sell short leg
        ContractDetails det_short_leg = input_ibClient.fetchContractDetailsSynchronously(input_short_contr.getDetails().contract()).getFirst();
        // The short leg is looked up second. Either null result throws with the same message, so
        // the text does not tell which leg failed.
        if (det_short_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_contract_details = OH.getOptionDetails(det_short_leg, input_ibClient);
        // Price of the short leg; it is subtracted in the limit calculation.
        double sell_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_contract_details.getDetails().contract(), sell_contract_details.getDetails());


        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // The short leg alone decides the underlying contract, here and in the market check that
        // uses det_underlying.
        if (sell_contract_details.getDetails().contract().symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (sell_contract_details.getDetails().contract().symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(sell_contract_details.getDetails().underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(sell_contract_details.getDetails().underSecType());
            undCont.conid(sell_contract_details.getDetails().underConid());
        }

        // The underlying lookup runs after both legs are priced, so a failure here wastes no order
        // but comes after all leg requests.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // The underlying price is used only for the panel subtitle.
        auxPriceUnd = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_contract_details.getDetails().contract(), det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(auxPriceUnd));
        tlp.ul_price_green();

        // The gate below uses only the short leg's absolute spread and percentage.
        double undSpacingShort = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_contract_details.getDetails());
        double undSpacingLong = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_contract_details.getDetails());
        double undPerShort = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_contract_details.getDetails());

        // A short-leg spread of 0.30 or more, or 3 percent or more, makes the combo order below go
        // out with transmit false.
        if (Math.abs(undSpacingShort) >= 0.30 || Math.abs(undPerShort) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }


        // check market conditions
        Helpers HP = new Helpers();
        // Same switch as the single-option flows: both macd_con and o4w_con false skip the trend
        // check entirely.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // The check runs against the underlying resolved from the short leg. A failure returns
            // before the BAG is built.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }


        // Marks the point after which a combo order is always built and placed.
        tlp.chain_green();
        tlp.transmit_orange();


        /*
           build combo order
        */
        Contract comboCred = new Contract();
        // The BAG contract routes through SMART in USD, and its symbol comes straight from the
        // caller's symbol argument.
        comboCred.symbol(symbol);
        comboCred.secType("BAG");
        comboCred.currency("USD");
        comboCred.exchange("SMART");

        // define the legs
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        // A fresh list per call. The legs are attached to comboCred and referenced by conid, not
        // by symbol.
        List<ComboLeg> legs = new ArrayList<ComboLeg>();

        // Ratio 1 on both legs. The leg actions apply as written when the combo is bought, so
        // buying one unit sells one short-leg contract and buys one long-leg contract.
        leg1.conid(sell_contract_details.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(buy_contract_details.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");


        // Leg order in the BAG: short leg first, then long leg.
        legs.add(leg1);
        legs.add(leg2);
        comboCred.comboLegs(legs);

        // entry value
        double spreadPrice = buy_contract_price - sell_contract_price;
        // Limit = long price minus short price, then 0.05 lower. For example, long 0.80 and short
        // 2.10 give -1.30 and then -1.35. A negative limit on a BUY of this combo asks to collect
        // a credit of at least 1.35.
        spreadPrice = spreadPrice - 0.05;
        // One rounding for the whole combo, using the short leg's minimum tick.
        spreadPrice = OH.roundAccordingToMinTickSize(sell_contract_details.getDetails(), spreadPrice);
        input_logger.info("price of spread: " + df.format(spreadPrice));


        // build order
        Order order = new Order();
        // account_id comes from the caller, not from the configuration; the exit helpers read
        // account_id from the configuration instead.
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        // The quantity is the requested input_quant. The exits later use the filled amount, which
        // can be smaller.
        order.totalQuantity(Decimal.get(input_quant));
        order.lmtPrice(spreadPrice);
        // DAY time in force: an unfilled entry does not carry over to the next session, unlike the
        // GTC exits.
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry " + refname);
        // auto_transmit is read here, after the spread gate. If the gate turned it off, the order
        // is created in TWS but held untransmitted until released there.
        order.transmit(input_config.getBoolean("auto_transmit"));

        // place entry order
        int entry_order_id = input_ibClient.placeOrderSingleSync(comboCred, order, orderid);
        // The caller's orderid is passed to placeOrderSingleSync, and the id it returns, not
        // orderid, is what the wait and the logs use.
        input_logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);

        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();

        int myfillq;
        // Waits on the placed entry. An order held untransmitted by the gate can only fill once it
        // is released in TWS.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(entry_order_id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));
            // Each leg's price comes from its own position snapshot, fetched separately. The short
            // price is divided by the short leg's multiplier and rounded to cents.
            double shortFillAvPrice = OH.getAvgPriceOfPosition(sell_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double shortPrice = Math.round(shortFillAvPrice / Double.valueOf(sell_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Price: " + df.format(shortPrice));
            // Same derivation for the long leg, using that leg's conid and multiplier.
            double longFillAvPrice = OH.getAvgPriceOfPosition(buy_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double longPrice = Math.round(longFillAvPrice / Double.valueOf(buy_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Price: " + df.format(longPrice));

            // Orange while the exit helpers run. They place orders synchronously, so the light
            // stays orange until they return.
            tlp.attach_exit_orders_orange();

            // look which order type should be used
            if (input_config.getString("spread_order_type").equals("mkt")) {
                // In "mkt" mode the combo gets a TP limit and an SL stop in one OCA group, priced
                // from the combo's average fill reported by the wait. At least one of the attach
                // flags must be true for any exit to be placed.
                if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                    ExitCSTradeGenericSTPMKT(comboCred, sell_contract_details, myfillq, fillorderdet.getAvgFillPrice(), input_logger, input_ibClient, input_config);
                }
            }
            // The two spread_order_type checks are independent, so any value other than "mkt" or
            // "rel" attaches no exits, while the panel still turns green.
            if (input_config.getString("spread_order_type").equals("rel")) {
                if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                    // In "rel" mode the exits go to single legs instead: a conditional REL
                    // buy-back of the short leg plus a hedged sell of the long leg. The short
                    // leg's per-unit position price is the reference for both triggers.
                    ExitCSTradeGenericREL(sell_contract_details, buy_contract_details, myfillq, shortPrice, input_logger, input_ibClient, input_config);
                }
            }

            // Turns green after the exit step even when no attach flag is on and nothing was
            // placed.
            tlp.attach_exit_orders_green();

            // link to optionStrat
            String tmpurl;
            // The short leg's right selects the OptionStrat builder: "P" gives the put-spread
            // link, and anything else gives the call-spread link.
            if (sell_contract_details.getDetails().contract().right().getApiString().equals("P")) {
                tmpurl = HP.buildBPSOptionStratURL(longPrice,buy_contract_details, shortPrice, sell_contract_details);
            } else {
                tmpurl = HP.buildBCSOptionStratURL(longPrice,buy_contract_details, shortPrice, sell_contract_details);
            }
            input_logger.info(tmpurl);
            // The link and the filled quantity go to the text area in this order and are followed
            // by a blank separator line.
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");

            // Opt-in Telegram message with the same three parts as the other entries.
            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            // A zero fill throws after the panel shows the localized not-filled text, and no exits
            // are attempted.
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Two-leg combo entry like EntryCSwithLimitOrderGeneric, with four differences. The BAG symbol
     * comes from the short leg, and the transmit gate covers both legs. Exits always come from
     * ExitCallCalendarTradeGenericSTPMKT, with targets above the fill and the stop below, and
     * spread_order_type is not consulted. There is a single call-spread OptionStrat link.
     */
    public void EntryCallSpreadwithLimitOrderGeneric(
            OptionQuote input_short_contr, OptionQuote input_long_contr, int input_quant, Logger input_logger,
            EWrapperImpl input_ibClient, String account_id, int orderid, String refname, LogFrameOrderConnect logFrameOrderConnect,
            LanguageLoader loader,
            PropertiesConfiguration input_config
    ){
        input_logger.info("Start Order building.");
        input_logger.info("call spread");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // No leg or underlying request is made without a connection; the exception text comes from
        // the language file.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // Module setup precedes the four leg reads and the underlying read, in the same order as
        // the other entries.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double auxPriceUnd;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        OrderHelper OH = new OrderHelper();

        // request details buy long leg
        ContractDetails det_long_leg = input_ibClient.fetchContractDetailsSynchronously(input_long_contr.getDetails().contract()).getFirst();
        // Long leg first: a null here throws before the short leg is requested.
        if (det_long_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        // Details are re-wrapped through getOptionDetails, and the wrapped details are the ones
        // used for conids, multipliers and tick rounding.
        OptionQuote buy_contract_details = OH.getOptionDetails(det_long_leg, input_ibClient);
        // The long leg's price is the positive term of the debit computed below.
        double buy_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_contract_details.getDetails().contract(), buy_contract_details.getDetails());


        // request details sell short leg
        ContractDetails det_short_leg = input_ibClient.fetchContractDetailsSynchronously(input_short_contr.getDetails().contract()).getFirst();
        if (det_short_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_contract_details = OH.getOptionDetails(det_short_leg, input_ibClient);
        // The short leg's price is subtracted from the long leg's.
        double sell_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_contract_details.getDetails().contract(), sell_contract_details.getDetails());


        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // The short leg decides the underlying: SPX and RUT map to index contracts, and other
        // symbols are built from the short leg's underlying fields.
        if (sell_contract_details.getDetails().contract().symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (sell_contract_details.getDetails().contract().symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(sell_contract_details.getDetails().underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(sell_contract_details.getDetails().underSecType());
            undCont.conid(sell_contract_details.getDetails().underConid());
        }

        // Same null guard as the other entries; nothing has been placed yet.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // Shown on the panel only.
        auxPriceUnd = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_contract_details.getDetails().contract(), det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(auxPriceUnd));
        tlp.ul_price_green();

        // Short-leg readings for the gate: absolute spread and percentage.
        double undSpacingShort = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_contract_details.getDetails());
        double undSpacingLong = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_contract_details.getDetails());
        double undPerShort = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_contract_details.getDetails());

        // The long leg's spread and percentage are read from its own details and join the gate, so
        // a wide quote on either leg holds the order.
        double undSpacingLongNew = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_contract_details.getDetails());
        tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_contract_details.getDetails());
        double undPerLong = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, buy_contract_details.getDetails());

        // For example, short leg at 0.10 and 1.5 percent with long leg at 0.40 and 2 percent: the
        // long leg's 0.40 alone turns auto_transmit off.
        if (Math.abs(undSpacingShort) >= 0.30 || Math.abs(undPerShort) >= 3 || Math.abs(undSpacingLongNew) >= 0.30 || Math.abs(undPerLong)
        >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }


        // check market conditions
        Helpers HP = new Helpers();
        // Trend check switch as in the other entries; with both flags false the indicator shows
        // the localized ignored text.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // The check runs against the short leg's underlying. A failure returns before the BAG
            // is built and before any order.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }


        // Checks passed; the combo is now built and placed.
        tlp.chain_green();
        tlp.transmit_orange();


        /*
           build combo order
        */
        Contract comboCred = new Contract();
        // Unlike the credit-spread entry, the BAG symbol is taken from the short leg's contract
        // and not from an argument.
        comboCred.symbol(sell_contract_details.getDetails().contract().symbol());
        comboCred.secType("BAG");
        comboCred.currency("USD");
        comboCred.exchange("SMART");

        // define the legs
        ComboLeg leg1 = new ComboLeg();
        ComboLeg leg2 = new ComboLeg();
        List<ComboLeg> legs = new ArrayList<ComboLeg>();

        // Short leg sold at ratio 1.
        leg1.conid(sell_contract_details.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        // Long leg bought at ratio 1; buying the combo executes both as written.
        leg2.conid(buy_contract_details.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");


        // List order: short leg, then long leg.
        legs.add(leg1);
        legs.add(leg2);
        comboCred.comboLegs(legs);

        // entry value
        double spreadPrice = (buy_contract_price - sell_contract_price);
        // For example, long 3.00 and short 1.20 give 1.80, logged as the original value. The 0.05
        // shave then makes it 1.75 before tick rounding, and a positive limit is a debit paid.
        input_logger.info("price of spread org: " + df.format(spreadPrice));
        spreadPrice = spreadPrice - 0.05;
        // Rounded with the short leg's minimum tick.
        spreadPrice = OH.roundAccordingToMinTickSize(sell_contract_details.getDetails(), spreadPrice);
        input_logger.info("price of spread adjusted and rounded: " + df.format(spreadPrice));


        // build order
        Order order = new Order();
        // Same entry order shape as the credit-spread path: caller's account, price management
        // algo, BUY LMT, DAY.
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.totalQuantity(Decimal.get(input_quant));
        order.lmtPrice(spreadPrice);
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry " + refname);
        // Held untransmitted in TWS when the gate above turned auto_transmit off.
        order.transmit(input_config.getBoolean("auto_transmit"));


        // place entry order
        int entry_order_id = input_ibClient.placeOrderSingleSync(comboCred, order, orderid);
        // The id returned by placeOrderSingleSync is the one logged and waited on.
        input_logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);


        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();


        int myfillq;
        // Any positive filled amount proceeds, and exits are sized to that amount.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(entry_order_id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));
            // The short and long leg prices are each taken from their own position snapshot,
            // divided by their own multipliers and rounded to cents.
            double shortFillAvPrice = OH.getAvgPriceOfPosition(sell_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double shortPrice = Math.round(shortFillAvPrice / Double.valueOf(sell_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Price: " + df.format(shortPrice));
            double longFillAvPrice = OH.getAvgPriceOfPosition(buy_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double longPrice = Math.round(longFillAvPrice / Double.valueOf(buy_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Price: " + df.format(longPrice));

            // if the entry is filled, attach exit orders
            tlp.attach_exit_orders_orange();
            // Exit directions here are for a debit: TP limit above the fill and SL stop below it.
            // The combo's average fill from the wait is the base, and the short leg's details
            // supply the tick.
            if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                ExitCallCalendarTradeGenericSTPMKT(comboCred, sell_contract_details, myfillq, fillorderdet.getAvgFillPrice(), input_logger, input_ibClient, input_config);
            }
            // Green even if neither attach flag is on.
            tlp.attach_exit_orders_green();


            // link to optionStrat
            String tmpurl = HP.buildCallSpreadOptionStratURL(longPrice, buy_contract_details, shortPrice, sell_contract_details);
            // The single call-spread link is logged, written to the text area and used in the
            // Telegram text.
            input_logger.info(tmpurl);
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");


            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Four-leg entry with a short put, short call, long put and long call. The limit sums the leg
     * prices with sells negative and buys positive. Exits go to ExitDblDiagTradeGenericSTPMKT,
     * which picks target directions from the sign of the combo fill, and
     * ExitICIFTradeGenericSTPMKT is not used here.
     */
    public void EntryShortICIFwithLimitOrderGeneric(
            OptionQuote input_shortPut_contr, OptionQuote input_shortCall_contr, OptionQuote input_longPut_contr, OptionQuote input_longCall_contr, int input_quant, Logger input_logger,
            EWrapperImpl input_ibClient, String account_id, int orderid, String refname, LogFrameOrderConnect logFrameOrderConnect,
            LanguageLoader loader,
            PropertiesConfiguration input_config
    ){
        input_logger.info("Start Order building.");
        input_logger.info("ic if");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Connection guard identical to the other entries.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // One module instance prices all four legs and the underlying.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double auxPriceUnd;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        OrderHelper OH = new OrderHelper();

        // request details sell short put leg
        ContractDetails det_short_put_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortPut_contr.getDetails().contract()).getFirst();
        // Legs are fetched, re-wrapped, priced and logged in this order: short put, long put,
        // short call, long call. A null lookup throws before any later leg is requested.
        if (det_short_put_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        // The wrapped details, not the input quotes, supply each leg's conid and multiplier for
        // the rest of the method.
        OptionQuote sell_put_contract_details = OH.getOptionDetails(det_short_put_leg, input_ibClient);
        double sell_put_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_put_contract_details.getDetails().contract(), sell_put_contract_details.getDetails());
        input_logger.info("SP Price: " + df.format(sell_put_contract_price));

        // request details buy long put leg
        ContractDetails det_long_put_leg = input_ibClient.fetchContractDetailsSynchronously(input_longPut_contr.getDetails().contract()).getFirst();
        if (det_long_put_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote buy_put_contract_details = OH.getOptionDetails(det_long_put_leg, input_ibClient);
        // The long put's price enters the limit with a plus sign.
        double buy_put_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_put_contract_details.getDetails().contract(), buy_put_contract_details.getDetails());
        input_logger.info("LP Price: " + df.format(buy_put_contract_price));


        // request details sell short call leg
        ContractDetails det_short_call_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortCall_contr.getDetails().contract()).getFirst();
        if (det_short_call_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_call_contract_details = OH.getOptionDetails(det_short_call_leg, input_ibClient);
        // The short call's price enters the limit with a minus sign.
        double sell_call_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), sell_call_contract_details.getDetails());
        input_logger.info("SC Price: " + df.format(sell_call_contract_price));


        // request details buy long call leg
        ContractDetails det_long_call_leg = input_ibClient.fetchContractDetailsSynchronously(input_longCall_contr.getDetails().contract()).getFirst();
        if (det_long_call_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote buy_call_contract_details = OH.getOptionDetails(det_long_call_leg, input_ibClient);
        // The long call's price enters the limit with a plus sign.
        double buy_call_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_call_contract_details.getDetails().contract(), buy_call_contract_details.getDetails());
        input_logger.info("LC Price: " + df.format(buy_call_contract_price));


        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // The short call leg decides the underlying here, while the BAG symbol below comes from
        // the short put leg.
        if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(sell_call_contract_details.getDetails().underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(sell_call_contract_details.getDetails().underSecType());
            undCont.conid(sell_call_contract_details.getDetails().underConid());
        }

        // Null underlying lookup throws after all four legs have been priced.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // Panel subtitle only.
        auxPriceUnd = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(auxPriceUnd));
        tlp.ul_price_green();

        // Each leg is read twice, for absolute spread and for percentage; eight readings in all
        // feed the gate.
        double undSpacingShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_put_contract_details.getDetails());
        double undPerShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_put_contract_details.getDetails());

        double undSpacingLongPut = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_put_contract_details.getDetails());
        double undPerLongPut = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, buy_put_contract_details.getDetails());

        double undSpacingShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_call_contract_details.getDetails());
        double undPerShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_call_contract_details.getDetails());

        double undSpacingLongCall = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_call_contract_details.getDetails());
        double undPerLongCall = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, buy_call_contract_details.getDetails());

        // All eight readings join one OR, so any single leg at 0.30 absolute or 3 percent turns
        // auto_transmit off for the whole combo.
        if (Math.abs(undSpacingShortPut) >= 0.30 || Math.abs(undPerShortPut) >= 3
                || Math.abs(undSpacingShortCall) >= 0.30 || Math.abs(undPerShortCall) >= 3 || Math.abs(undSpacingLongPut) >= 0.30 || Math.abs(undPerLongPut) >= 3
                || Math.abs(undSpacingLongCall) >= 0.30 || Math.abs(undPerLongCall) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }

        // check market conditions
        Helpers HP = new Helpers();
        // Trend check switch as elsewhere; a failed check returns before the four-leg BAG is
        // built.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }

        // Checks passed; combo construction follows.
        tlp.chain_green();
        tlp.transmit_orange();


        /*
           build combo order
        */
        Contract comboCred = new Contract();
        // Symbol from the short put's contract; the BAG routes through SMART in USD.
        comboCred.symbol(sell_put_contract_details.getDetails().contract().symbol());
        comboCred.secType("BAG");
        comboCred.currency("USD");
        comboCred.exchange("SMART");

        // define the legs
        ComboLeg leg1 = new ComboLeg(); // short put
        ComboLeg leg2 = new ComboLeg(); // long put
        ComboLeg leg3 = new ComboLeg(); // short call
        ComboLeg leg4 = new ComboLeg(); // long call
        List<ComboLeg> legs = new ArrayList<ComboLeg>();

        // Both short legs SELL and both long legs BUY, all at ratio 1, so one combo unit holds one
        // contract of each.
        leg1.conid(sell_put_contract_details.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(buy_put_contract_details.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        leg3.conid(sell_call_contract_details.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        leg4.conid(buy_call_contract_details.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        // The list order is short put, short call, long put, long call, which differs from the
        // leg1 to leg4 numbering.
        legs.add(leg1);
        legs.add(leg3);
        legs.add(leg2);
        legs.add(leg4);
        comboCred.comboLegs(legs);

        // entry value
        double spreadPrice = (-sell_put_contract_price - sell_call_contract_price + buy_call_contract_price + buy_put_contract_price);
        // For example, short put 2.00, short call 1.80, long put 0.60 and long call 0.50 give
        // -2.70, logged as the original value. The shave makes it -2.75 before rounding, a credit
        // of 2.75 on a BUY of the combo.
        input_logger.info("price of spread org: " + df.format(spreadPrice));
        spreadPrice = spreadPrice - 0.05;
        // The short call's minimum tick rounds the four-leg price.
        spreadPrice = OH.roundAccordingToMinTickSize(sell_call_contract_details.getDetails(), spreadPrice);
        input_logger.info("price of spread adj: " + df.format(spreadPrice));

        // build order
        Order order = new Order();
        // Entry order fields match the two-leg paths. auto_transmit may have been switched off by
        // any of the eight readings.
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.totalQuantity(Decimal.get(input_quant));
        order.lmtPrice(spreadPrice);
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry " + refname);
        order.transmit(input_config.getBoolean("auto_transmit"));

        // place entry order
        int entry_order_id = input_ibClient.placeOrderSingleSync(comboCred, order, orderid);
        // The returned id is used for the wait and the log.
        input_logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);

        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();

        int myfillq;
        // Exits are sized to the filled amount, so a partial fill gets partial exits.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(entry_order_id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));
            // Four separate position snapshots, one per leg conid, each turned into a per-unit
            // price rounded to cents.
            double putShortFillAvPrice = OH.getAvgPriceOfPosition(sell_put_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double putshortPrice = Math.round(putShortFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Put Price: " + df.format(putshortPrice));

            double putLongFillAvPrice = OH.getAvgPriceOfPosition(buy_put_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            // The long put price is divided by the short put contract's multiplier.
            Double putLongPrice = Math.round(putLongFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Put Price: " + df.format(putLongPrice));

            double callShortFillAvPrice = OH.getAvgPriceOfPosition(sell_call_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double callshortPrice = Math.round(callShortFillAvPrice / Double.valueOf(sell_call_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Call Price: " + df.format(callshortPrice));

            double callLongFillAvPrice = OH.getAvgPriceOfPosition(buy_call_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            // The long call price is also divided by the short put contract's multiplier.
            Double callLongPrice = Math.round(callLongFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Call Price: " + df.format(callLongPrice));

            tlp.attach_exit_orders_orange();
            // The combo's average fill goes to ExitDblDiagTradeGenericSTPMKT. For a fill at or
            // below zero, the TP moves toward zero and the stop moves further below.
            if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                ExitDblDiagTradeGenericSTPMKT(comboCred, sell_put_contract_details, myfillq, fillorderdet.getAvgFillPrice(), input_logger, input_ibClient, input_config);
            }
            // Green after the exit step whether or not orders were attached.
            tlp.attach_exit_orders_green();

            // link to optionStrat
            String tmpurl = HP.buildICOptionStratURL(putshortPrice, sell_put_contract_details, callshortPrice, sell_call_contract_details, putLongPrice, buy_put_contract_details, callLongPrice, buy_call_contract_details);
            // The four-leg OptionStrat link takes the per-unit prices and the wrapped details of
            // all legs.
            input_logger.info(tmpurl);
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");

            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }

        } else {
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Four-leg entry with the same legs, spread gate, market check and exit helper as
     * EntryShortICIFwithLimitOrderGeneric. It differs in a 0.10 shave on the limit and in the
     * double-diagonal OptionStrat link.
     */
    public void EntryDoubleCalDoubleDiagwithLimitOrderGeneric(
            OptionQuote input_shortPut_contr, OptionQuote input_shortCall_contr, OptionQuote input_longPut_contr, OptionQuote input_longCall_contr, int input_quant, Logger input_logger,
            EWrapperImpl input_ibClient, String account_id, int orderid, String refname,
            LogFrameOrderConnect logFrameOrderConnect,
            LanguageLoader loader,
            PropertiesConfiguration input_config
    ){
        input_logger.info("Start Order building.");
        input_logger.info("dc ddiag");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Connection guard identical to the other entries.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // Module setup precedes all leg, underlying and spread reads.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double auxPriceUnd;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        OrderHelper OH = new OrderHelper();

        // request details sell short put leg
        ContractDetails det_short_put_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortPut_contr.getDetails().contract()).getFirst();
        // The legs are looked up in the order short put, long put, short call, long call, and any
        // null result throws before the next leg.
        if (det_short_put_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_put_contract_details = OH.getOptionDetails(det_short_put_leg, input_ibClient);
        // The short put is priced from its re-wrapped details and subtracted in the limit.
        double sell_put_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_put_contract_details.getDetails().contract(), sell_put_contract_details.getDetails());
        input_logger.info("SP Price: " + df.format(sell_put_contract_price));

        // request details buy long put leg
        ContractDetails det_long_put_leg = input_ibClient.fetchContractDetailsSynchronously(input_longPut_contr.getDetails().contract()).getFirst();
        if (det_long_put_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote buy_put_contract_details = OH.getOptionDetails(det_long_put_leg, input_ibClient);
        // The long put is added in the limit.
        double buy_put_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_put_contract_details.getDetails().contract(), buy_put_contract_details.getDetails());
        input_logger.info("LP Price: " + df.format(buy_put_contract_price));


        // request details sell short call leg
        ContractDetails det_short_call_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortCall_contr.getDetails().contract()).getFirst();
        if (det_short_call_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_call_contract_details = OH.getOptionDetails(det_short_call_leg, input_ibClient);
        // The short call is subtracted in the limit.
        double sell_call_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), sell_call_contract_details.getDetails());
        input_logger.info("SC Price: " + df.format(sell_call_contract_price));


        // request details buy long call leg
        ContractDetails det_long_call_leg = input_ibClient.fetchContractDetailsSynchronously(input_longCall_contr.getDetails().contract()).getFirst();
        if (det_long_call_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote buy_call_contract_details = OH.getOptionDetails(det_long_call_leg, input_ibClient);
        // The long call is added in the limit.
        double buy_call_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, buy_call_contract_details.getDetails().contract(), buy_call_contract_details.getDetails());
        input_logger.info("LC Price: " + df.format(buy_call_contract_price));


        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // The short call leg decides the underlying contract.
        if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(sell_call_contract_details.getDetails().underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(sell_call_contract_details.getDetails().underSecType());
            undCont.conid(sell_call_contract_details.getDetails().underConid());
        }

        // Null underlying lookup throws after all four legs have been priced.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        auxPriceUnd = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(auxPriceUnd));
        tlp.ul_price_green();

        // Eight readings, two per leg, for the gate below.
        double undSpacingShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_put_contract_details.getDetails());
        double undPerShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_put_contract_details.getDetails());

        double undSpacingLongPut = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_put_contract_details.getDetails());
        double undPerLongPut = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, buy_put_contract_details.getDetails());

        double undSpacingShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_call_contract_details.getDetails());
        double undPerShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_call_contract_details.getDetails());

        double undSpacingLongCall = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, buy_call_contract_details.getDetails());
        double undPerLongCall = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, buy_call_contract_details.getDetails());

        // Any leg at 0.30 absolute or 3 percent turns auto_transmit off for the combo.
        if (Math.abs(undSpacingShortPut) >= 0.30 || Math.abs(undPerShortPut) >= 3 || Math.abs(undSpacingShortCall) >= 0.30 || Math.abs(undPerShortCall) >= 3 || Math.abs(undSpacingLongPut) >= 0.30 || Math.abs(undPerLongPut) >= 3
                || Math.abs(undSpacingLongCall) >= 0.30 || Math.abs(undPerLongCall) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }


        // check market conditions
        Helpers HP = new Helpers();
        // Trend check switch as elsewhere.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // Failure returns before the combo exists.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }

        // Checks passed; the BAG follows.
        tlp.chain_green();
        tlp.transmit_orange();

        /*
           build combo order
        */
        Contract comboCred = new Contract();
        // Symbol from the short put's contract.
        comboCred.symbol(sell_put_contract_details.getDetails().contract().symbol());
        comboCred.secType("BAG");
        comboCred.currency("USD");
        comboCred.exchange("SMART");

        // define the legs
        ComboLeg leg1 = new ComboLeg(); // short put
        ComboLeg leg2 = new ComboLeg(); // long put
        ComboLeg leg3 = new ComboLeg(); // short call
        ComboLeg leg4 = new ComboLeg(); // long call
        List<ComboLeg> legs = new ArrayList<ComboLeg>();

        // Short put and short call are sold, long put and long call bought, each at ratio 1.
        leg1.conid(sell_put_contract_details.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(buy_put_contract_details.getDetails().conid());
        leg2.ratio(1);
        leg2.action("BUY");
        leg2.exchange("SMART");

        leg3.conid(sell_call_contract_details.getDetails().conid());
        leg3.ratio(1);
        leg3.action("SELL");
        leg3.exchange("SMART");

        leg4.conid(buy_call_contract_details.getDetails().conid());
        leg4.ratio(1);
        leg4.action("BUY");
        leg4.exchange("SMART");

        // Legs are listed as short put, short call, long put, long call.
        legs.add(leg1);
        legs.add(leg3);
        legs.add(leg2);
        legs.add(leg4);
        comboCred.comboLegs(legs);

        // entry value
        double spreadPrice = (-sell_put_contract_price - sell_call_contract_price + buy_call_contract_price + buy_put_contract_price);
        // For example, short put 2.00, short call 1.80, long put 3.10 and long call 2.90 give
        // 2.20, logged as the original value.
        input_logger.info("price of spread org: " + df.format(spreadPrice));
        // The shave here is 0.10, twice the 0.05 of the other combo entries, so the 2.20 above
        // becomes 2.10, a smaller debit bid before tick rounding.
        spreadPrice = spreadPrice - 0.10;
        // The short call's minimum tick rounds the four-leg price.
        spreadPrice = OH.roundAccordingToMinTickSize(sell_call_contract_details.getDetails(), spreadPrice);
        input_logger.info("price of spread adj: " + df.format(spreadPrice));


        // build order
        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.totalQuantity(Decimal.get(input_quant));
        order.lmtPrice(spreadPrice);
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry " + refname);
        // Untransmitted when any leg's spread tripped the gate.
        order.transmit(input_config.getBoolean("auto_transmit"));

        // place entry order
        int entry_order_id = input_ibClient.placeOrderSingleSync(comboCred, order, orderid);
        // The returned id, not the caller's orderid, is used for the wait.
        input_logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);


        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();

        int myfillq;
        // Exits are sized to the positive filled amount.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(entry_order_id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));
            // Per-leg prices come from four separate position snapshots, rounded to cents.
            double putShortFillAvPrice = OH.getAvgPriceOfPosition(sell_put_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double putshortPrice = Math.round(putShortFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Put Price: " + df.format(putshortPrice));

            double putLongFillAvPrice = OH.getAvgPriceOfPosition(buy_put_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            // Divided by the short put contract's multiplier.
            Double putLongPrice = Math.round(putLongFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Put Price: " + df.format(putLongPrice));

            double callShortFillAvPrice = OH.getAvgPriceOfPosition(sell_call_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double callshortPrice = Math.round(callShortFillAvPrice / Double.valueOf(sell_call_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Call Price: " + df.format(callshortPrice));

            double callLongFillAvPrice = OH.getAvgPriceOfPosition(buy_call_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            // Divided by the short put contract's multiplier as well.
            Double callLongPrice = Math.round(callLongFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Long Call Price: " + df.format(callLongPrice));


            tlp.attach_exit_orders_orange();
            if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                // With a debit fill such as 2.10, tp_target 25 puts the TP limit at 2.625 and
                // sl_target 40 puts the stop at 1.26, both before tick rounding.
                ExitDblDiagTradeGenericSTPMKT(comboCred, sell_put_contract_details, myfillq, fillorderdet.getAvgFillPrice(), input_logger, input_ibClient, input_config);
            }
            // Green after the exit step in every case.
            tlp.attach_exit_orders_green();

            // link to optionStrat
            String tmpurl = HP.buildDoubleDiagOptionStratURL(putshortPrice, sell_put_contract_details, callshortPrice, sell_call_contract_details, putLongPrice, buy_put_contract_details, callLongPrice, buy_call_contract_details);
            // The double-diagonal link is logged, shown and used in the Telegram text.
            input_logger.info(tmpurl);
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");

            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Two short legs sold together. Both combo legs carry SELL, so the BUY limit is negative, the
     * credit sought. Exits come from ExitShortStrangleTradeGenericSTPMKT, with the TP toward zero
     * and the stop further below.
     */
    public void EntryShortStrangleStraddlewithLimitOrderGeneric(
            OptionQuote input_shortPut_contr, OptionQuote input_shortCall_contr, int input_quant, Logger input_logger,
            EWrapperImpl input_ibClient, String account_id, int orderid, String refname, LogFrameOrderConnect logFrameOrderConnect,
            LanguageLoader loader,
            PropertiesConfiguration input_config
    ){
        input_logger.info("Start Order building.");
        input_logger.info("short strangle/straddle");

        TrafficLightPanelOC tlp = logFrameOrderConnect.getTLPanel();

        // Connection guard identical to the other entries.
        if (!input_ibClient.isConnected()) {
            tlp.tws_con_red();
            throw new RuntimeException(loader.getStringById("no_connection_to_tws"));
        }
        tlp.tws_con_subtitle(loader.getStringById("connected"));
        tlp.tws_con_green();
        tlp.ul_pricet_orange();

        // Module setup precedes the two leg reads.
        TradeBotModules tradeBotModulesAK = new TradeBotModules();
        tradeBotModulesAK.setLanguagFile(loader);
        tradeBotModulesAK.setMarketDataPrintTimeAndCheckMultipleAccounts(input_logger, input_ibClient, input_config);
        double auxPriceUnd;

        DecimalFormatSymbols customSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbols);

        input_logger.info("get contract details and price of the option.");
        OrderHelper OH = new OrderHelper();

        // request details sell short put leg
        ContractDetails det_short_put_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortPut_contr.getDetails().contract()).getFirst();
        // Short put first; a null lookup throws before the short call is requested.
        if (det_short_put_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_put_contract_details = OH.getOptionDetails(det_short_put_leg, input_ibClient);
        // The short put price is subtracted in the limit.
        double sell_put_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_put_contract_details.getDetails().contract(), sell_put_contract_details.getDetails());
        input_logger.info("SP Price: " + df.format(sell_put_contract_price));

        // request details sell short call leg
        ContractDetails det_short_call_leg = input_ibClient.fetchContractDetailsSynchronously(input_shortCall_contr.getDetails().contract()).getFirst();
        if (det_short_call_leg == null) {
            throw new RuntimeException("could not find the underlying");
        }
        OptionQuote sell_call_contract_details = OH.getOptionDetails(det_short_call_leg, input_ibClient);
        // The short call price is subtracted in the limit as well.
        double sell_call_contract_price = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), sell_call_contract_details.getDetails());
        input_logger.info("SC Price: " + df.format(sell_call_contract_price));


        input_logger.info("get price of the underlying.");
        Contract undCont = new Contract();
        // The short call leg decides the underlying.
        if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("SPX")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_SPX_index();
        } else if (sell_call_contract_details.getDetails().contract().symbol().strip().equals("RUT")) {
            ContractHelper CH = new ContractHelper();
            undCont = CH.get_RUT_index();
        } else {
            undCont.symbol(sell_call_contract_details.getDetails().underSymbol());
            undCont.currency("USD");
            undCont.exchange("SMART");
            undCont.secType(sell_call_contract_details.getDetails().underSecType());
            undCont.conid(sell_call_contract_details.getDetails().underConid());
        }
        // Null underlying lookup throws after both legs have been priced.
        ContractDetails det_underlying = input_ibClient.fetchContractDetailsSynchronously(undCont).getFirst();
        if (det_underlying == null) {
            throw new RuntimeException("could not find the underlying");
        } else {
            input_logger.info("Validated: " + det_underlying.longName());
        }
        // Panel only.
        auxPriceUnd = tradeBotModulesAK.getAndPrintUnderlyingPrice(input_logger, input_ibClient, sell_call_contract_details.getDetails().contract(), det_underlying);
        tlp.ul_price_subtitle(undCont.symbol() + ": " + df.format(auxPriceUnd));
        tlp.ul_price_green();

        // Four readings, two per short leg, feed the gate.
        double undSpacingShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_put_contract_details.getDetails());
        double undPerShortPut = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_put_contract_details.getDetails());

        double undSpacingShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpread(input_logger, input_ibClient, sell_call_contract_details.getDetails());
        double undPerShortCall = tradeBotModulesAK.getAndPrintUnderlyingSpreadPercent(input_logger, input_ibClient, sell_call_contract_details.getDetails());

        // Either short leg at 0.30 absolute or 3 percent turns auto_transmit off.
        if (Math.abs(undSpacingShortPut) >= 0.30 || Math.abs(undPerShortPut) >= 3
                || Math.abs(undSpacingShortCall) >= 0.30 || Math.abs(undPerShortCall) >= 3) {
            input_config.setProperty("auto_transmit", false);
            Helpers HP = new Helpers();
            input_logger.info(loader.getStringById("oc_info_large_spread"));
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_info_large_spread") + '\n');
        }


        // check market conditions
        Helpers HP = new Helpers();
        // Trend check switch as elsewhere.
        if (!input_config.getBoolean("macd_con") && !input_config.getBoolean("o4w_con")) {
            tlp.indicator_deactivated();
            tlp.indicator_subtitle(loader.getStringById("indicator_ignored"));
        } else {
            tlp.indicator_orange();
            // A failed check returns before the combo is built.
            if (!tradeBotModulesAK.checkMarketConditionOC(input_logger, input_ibClient, input_config, det_underlying)) {
                tlp.indicator_red();
                tlp.indicator_subtitle(loader.getStringById("market_trend_negative"));
                logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("market_trend_negative") + '\n');
                return;
            }
            tlp.indicator_green();
        }


        // Checks passed; the BAG follows.
        tlp.chain_green();
        tlp.transmit_orange();



        /*
           build combo order
        */
        Contract comboCred = new Contract();
        // Symbol from the short put's contract.
        comboCred.symbol(sell_put_contract_details.getDetails().contract().symbol());
        comboCred.secType("BAG");
        comboCred.currency("USD");
        comboCred.exchange("SMART");

        // define the legs
        ComboLeg leg1 = new ComboLeg(); // short put
        ComboLeg leg2 = new ComboLeg(); // short call
        List<ComboLeg> legs = new ArrayList<ComboLeg>();

        // Both legs SELL at ratio 1, so buying one combo unit sells one put and one call.
        leg1.conid(sell_put_contract_details.getDetails().conid());
        leg1.ratio(1);
        leg1.action("SELL");
        leg1.exchange("SMART");

        leg2.conid(sell_call_contract_details.getDetails().conid());
        leg2.ratio(1);
        leg2.action("SELL");
        leg2.exchange("SMART");

        // The list holds the short put first, then the short call.
        legs.add(leg1);
        legs.add(leg2);
        comboCred.comboLegs(legs);

        // For example, short put 1.50 and short call 1.30 give -2.80. The shave makes it -2.85, a
        // credit of 2.85 on a BUY of the combo.
        double spreadPrice = (-sell_put_contract_price - sell_call_contract_price);
        spreadPrice = spreadPrice - 0.05;
        // The short call's minimum tick rounds the combo price.
        spreadPrice = OH.roundAccordingToMinTickSize(sell_call_contract_details.getDetails(), spreadPrice);
        input_logger.info("price of spread: " + df.format(spreadPrice));


        // build order
        Order order = new Order();
        order.account(account_id);
        order.usePriceMgmtAlgo(true);
        order.action("BUY");
        order.orderType("LMT");
        order.totalQuantity(Decimal.get(input_quant));
        order.lmtPrice(spreadPrice);
        order.tif(Types.TimeInForce.DAY);
        order.orderRef("Entry " + refname);
        // Held untransmitted when either leg's spread tripped the gate.
        order.transmit(input_config.getBoolean("auto_transmit"));


        // place entry order
        int entry_order_id = input_ibClient.placeOrderSingleSync(comboCred, order, orderid);
        // The returned id is used for the wait.
        input_logger.info("entry order placed and in status PreSubmitted, id: " + entry_order_id);


        tlp.transmit_green();
        logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("oc_order_transferred") + '\n');

        input_logger.info("Wait for Fill.");
        tlp.wait_for_fill_orange();


        int myfillq;
        // Any positive filled amount proceeds, and the exits follow that amount.
        OpenOrderDetails fillorderdet = OH.waitForOrderToBeFilledOrCancel(entry_order_id, 50, input_ibClient, input_logger, loader);
        myfillq = (int)fillorderdet.getFilled().longValue();
        if (myfillq > 0) {
            tlp.wait_for_fill_green();
            tlp.transmit_subtitle(loader.getStringById("quantity") + ": " + myfillq + " " + loader.getStringById("filled"));
            // Each short leg's price comes from its own position snapshot, divided by its own
            // multiplier and rounded to cents.
            double shortPutFillAvPrice = OH.getAvgPriceOfPosition(sell_put_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double shortPutPrice = Math.round(shortPutFillAvPrice / Double.valueOf(sell_put_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Put Price: " + df.format(shortPutPrice));
            double shortCallFillAvPrice = OH.getAvgPriceOfPosition(sell_call_contract_details.getDetails().contract().conid(), input_logger, input_ibClient.getPositionsSync(input_logger));
            Double shortCallPrice = Math.round(shortCallFillAvPrice / Double.valueOf(sell_call_contract_details.getDetails().contract().multiplier()) * 100) / 100.0;
            input_logger.info("Short Call Price: " + df.format(shortCallPrice));
            tlp.attach_exit_orders_orange();
            // if the strangle/straddle entry is filled, attach exit orders
            if (input_config.getBoolean("attach_tp_order") || input_config.getBoolean("attach_sl_order")) {
                // The combo's average fill is the base and the short put's details set the tick.
                // With a credit fill of -2.85, tp_target 50 gives a TP limit of -1.425 and
                // sl_target 100 a stop at -5.70 before rounding.
                ExitShortStrangleTradeGenericSTPMKT(comboCred, sell_put_contract_details, myfillq, fillorderdet.getAvgFillPrice(), input_logger, input_ibClient, input_config);
            }
            // Green after the exit step in every case.
            tlp.attach_exit_orders_green();
            // link to optionStrat
            String tmpurl = HP.buildShortStrangleOptionStratURL(shortPutPrice, sell_put_contract_details, shortCallPrice, sell_call_contract_details);
            // The strangle link is logged, shown and used in the Telegram text.
            input_logger.info(tmpurl);
            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + "OptionStrat: " + tmpurl + '\n');

            logFrameOrderConnect.getTextArea().append(HP.nowReadable() + ": " + loader.getStringById("quantity") + ": " + myfillq + '\n');
            logFrameOrderConnect.getTextArea().append("\n");

            if (input_config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier TH = new TelegramNotifier();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(loader.getStringById("entry") + " " + input_config.getString("nickname_human"));
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(loader.getStringById("quantity") + ": " + myfillq);
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append(tmpurl);
                TH.sendMessageToUserID(input_config.getString("telegram_chat_id"), stringBuilder.toString(), input_logger);
            }
        } else {
            tlp.transmit_red();
            tlp.transmit_subtitle(loader.getStringById("entry_not_filled"));
            throw new RuntimeException(loader.getStringById("entry_not_filled"));
        }
    }

    /**
     * Attaches exits to a filled two-leg spread as single-leg orders: a GTC REL buy on the short
     * leg that activates only on price conditions, plus a GTC REL sell of the long leg hedged to
     * it. input_fill_price is the short leg's per-unit price, so both trigger prices are per-unit
     * option prices. input_long_contr is used only for the hedge.
     */
    public void ExitCSTradeGenericREL(OptionQuote input_short_contr, OptionQuote input_long_contr, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // The parent exit takes the short leg's contract, account_id from the configuration and
        // the filled quantity passed in.
        Order exitOrder = new Order();
        exitOrder.account(input_config.getString("account_id"));
        exitOrder.usePriceMgmtAlgo(true);
        // outsideRth is enabled when either outside-hours flag is on, even if only one of TP or SL
        // asks for it.
        if (input_config.getBoolean("sl_order_outside_rht") || input_config.getBoolean("tp_order_outside_rht")) {
            exitOrder.outsideRth(true);
        }
        exitOrder.action("BUY");
        exitOrder.orderType("REL");
        // With conditionsCancelOrder false, a met condition submits the order instead of
        // cancelling it.
        exitOrder.conditionsCancelOrder(false);
        exitOrder.totalQuantity(Decimal.get(input_quant));
        // spread_rel_offset_percent is given in percent, so a setting of 2 becomes an offset of
        // 0.02.
        exitOrder.percentOffset(input_config.getDouble("spread_rel_offset_percent") / 100);
        // GTC keeps the exit working across sessions, unlike the DAY entry.
        exitOrder.tif(Types.TimeInForce.GTC);
        exitOrder.orderRef("Exit Short " + input_config.getString("nickname_human"));
        // Transmit false holds the parent until the hedge below, sent with transmit true, releases
        // both together; a parent sent alone would go out without its hedge.
        exitOrder.transmit(false);


        /*
           attach optional tp condition
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // tp price short leg
            exitPriceMKT = input_fill_price * (1 - input_config.getDouble("tp_target") / 100);
            // TP trigger: the short leg falling to fill × (1 - tp_target/100), rounded to the
            // short leg's tick. For example, a fill of 2.00 with tp_target 50 gives 1.00.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_short_contr.getDetails(), exitPriceMKT);
            input_logger.info("TP Price short leg: " + exitPriceMKT);


            // add condition
            PriceCondition con1 = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            // The condition watches the short leg's own conid on SMART. isMore(false) makes it
            // true when the price is at or below the trigger.
            con1.conId(input_short_contr.getDetails().conid());
            con1.exchange("SMART");
            con1.isMore(false);
            con1.price(exitPriceMKT);

            // activate out of rth if needed
            if (input_config.getBoolean("tp_order_outside_rht")) {
                // conditionsIgnoreRth lets the price conditions be evaluated outside regular
                // trading hours.
                exitOrder.conditionsIgnoreRth(true);
            }

            // add condition to order
            exitOrder.conditions().add(con1);
        }

        /*
           attach optional sl condition
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            exitPriceMKT = input_fill_price * (1 + input_config.getDouble("sl_target") / 100);
            // SL trigger: fill × (1 + sl_target/100). For example, 2.00 with sl_target 100 gives
            // 4.00. With both flags on, the order carries two conditions.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_short_contr.getDetails(), exitPriceMKT);
            input_logger.info("SL Price short leg: " + exitPriceMKT);


            // add condition
            PriceCondition con1 = (PriceCondition)OrderCondition.create(OrderConditionType.Price);
            con1.conId(input_short_contr.getDetails().conid());
            con1.exchange("SMART");
            // isMore(true) makes this condition true at or above the trigger, the opposite
            // direction of the TP condition.
            con1.isMore(true);
            con1.price(exitPriceMKT);

            // activate out of rth if needed
            if (input_config.getBoolean("sl_order_outside_rht")) {
                exitOrder.conditionsIgnoreRth(true);
            }
            // add condition to order
            exitOrder.conditions().add(con1);
        }

        // Placed asynchronously with id argument 0. The returned id becomes the hedge's parent, so
        // the hedge must be sent after this call.
        int id = input_ibClient.placeOrderSingleAsync(input_short_contr.getDetails().contract(), exitOrder, 0);
        input_logger.info("exit order placed, id: " + id);

        // hedge order on long leg, attached to the exit order
        Order hedgeOrder = new Order();
        hedgeOrder.account(input_config.getString("account_id"));
        hedgeOrder.usePriceMgmtAlgo(true);
        // The hedge always allows outside-hours execution, regardless of the two outside-hours
        // flags that govern the parent.
        hedgeOrder.outsideRth(true);
        hedgeOrder.action("SELL");
        hedgeOrder.orderType("REL");
        // Uses the same relative offset as the parent.
        hedgeOrder.percentOffset(input_config.getDouble("spread_rel_offset_percent") / 100);
        hedgeOrder.tif(Types.TimeInForce.GTC);
        hedgeOrder.orderRef("Exit Long " + input_config.getString("nickname_human"));
        // Transmit true on the child releases the held parent together with it.
        hedgeOrder.transmit(true);
        // Hedge type "P" with parameter "1" makes this a pair hedge at ratio 1 to the parent. No
        // totalQuantity is set, so its size comes from the hedge setup, not from input_quant.
        hedgeOrder.hedgeType("P");
        hedgeOrder.hedgeParam("1");
        hedgeOrder.parentId(id);

        // Placed synchronously on the long leg's contract; its id is only logged.
        int id_hedge = input_ibClient.placeOrderSingleSync(input_long_contr.getDetails().contract(), hedgeOrder, 0);
        input_logger.info("sell long leg order placed, id: " + id_hedge);
    }

    /**
     * Attaches a combo take-profit limit and a combo stop, both SELL and GTC, sized to the filled
     * quantity and linked in one OCA group. The targets are computed from the signed combo fill: a
     * fill of -1.20 with tp_target 50 gives a TP limit of -0.60, and sl_target 100 gives a stop at
     * -2.40, before tick rounding.
     */
    public void ExitCSTradeGenericSTPMKT(Contract input_Contract, OptionQuote input_option_details, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // random nr
        String myrandNR;
        // One group name per call: the TP and SL here share it, while other calls draw their own.
        myrandNR = randomNumber(12);

        /*
           attach optional combo tp order
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // attach exit orders
            exitPriceMKT = input_fill_price * (1 - input_config.getDouble("tp_target") / 100);
            // Rounded to the tick of input_option_details, which the callers pass as the short
            // leg.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("TP Price combo: " + exitPriceMKT);

            // The TP order takes account_id from the configuration and the combo contract passed
            // in, not a leg contract.
            Order limitOrder = new Order();
            limitOrder.account(input_config.getString("account_id"));
            limitOrder.usePriceMgmtAlgo(true);
            limitOrder.action("SELL");
            limitOrder.orderType("LMT");
            limitOrder.lmtPrice(exitPriceMKT);
            limitOrder.totalQuantity(Decimal.get(input_quant));
            limitOrder.tif(Types.TimeInForce.GTC);
            limitOrder.orderRef("TP " + input_config.getString("nickname_human"));
            limitOrder.transmit(true);
            // OCA type 3 reduces the other group member by the filled amount without blocking, so
            // a full TP fill leaves the stop with nothing left.
            limitOrder.ocaType(3);
            limitOrder.ocaGroup(myrandNR);

            // Outside-hours execution for the TP follows tp_order_outside_rht only.
            if (input_config.getBoolean("tp_order_outside_rht")) {
                limitOrder.outsideRth(true);
            }

            // Placed right away with transmit true and id argument 0, independent of the SL
            // placement below.
            int id = input_ibClient.placeOrderSingleSync(input_Contract, limitOrder, 0);
            input_logger.info("tp order placed and in status PreSubmitted, id: " + id);
        }

        /*
           attach optional combo sl order
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            exitPriceMKT = input_fill_price * (1 + input_config.getDouble("sl_target") / 100);
            // SL level fill × (1 + sl_target/100), rounded to the same tick as the TP.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("SL Price combo: " + exitPriceMKT);

            Order stopMarketOrder = new Order();
            stopMarketOrder.account(input_config.getString("account_id"));
            stopMarketOrder.usePriceMgmtAlgo(true);
            stopMarketOrder.action("SELL");
            // STP uses auxPrice as its trigger, and no limit price is set, so a triggered stop
            // trades as a market order.
            stopMarketOrder.orderType("STP");
            stopMarketOrder.auxPrice(exitPriceMKT);
            stopMarketOrder.totalQuantity(Decimal.get(input_quant));
            stopMarketOrder.tif(Types.TimeInForce.GTC);
            stopMarketOrder.orderRef("SL " + input_config.getString("nickname_human"));
            stopMarketOrder.transmit(true);
            stopMarketOrder.ocaType(3);
            stopMarketOrder.ocaGroup(myrandNR);

            // Outside-hours execution for the SL follows sl_order_outside_rht only.
            if (input_config.getBoolean("sl_order_outside_rht")) {
                stopMarketOrder.outsideRth(true);
            }

            // Placed synchronously on the combo with id argument 0.
            int id = input_ibClient.placeOrderSingleSync(input_Contract, stopMarketOrder, 0);
            input_logger.info("sl order placed and in status PreSubmitted, id: " + id);
        }
    }

    /**
     * Builds the same combo TP/SL pair as ExitCSTradeGenericSTPMKT but with debit directions: the
     * TP at fill × (1 + tp_target/100) and the stop at fill × (1 - sl_target/100). For example, a
     * fill of 1.75 with tp_target 50 and sl_target 40 gives 2.625 and 1.05 before tick rounding.
     */
    public void ExitCallCalendarTradeGenericSTPMKT(Contract input_Contract, OptionQuote input_option_details, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // random nr
        String myrandNR;
        // One 12-character group name links the two exits of this call.
        myrandNR = randomNumber(12);

        /*
           attach optional combo tp order
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // attach exit orders
            exitPriceMKT = input_fill_price * (1 + input_config.getDouble("tp_target") / 100);
            // TP above the fill for a positive entry price.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("TP Price combo: " + exitPriceMKT);

            Order limitOrder = new Order();
            limitOrder.account(input_config.getString("account_id"));
            limitOrder.usePriceMgmtAlgo(true);
            limitOrder.action("SELL");
            limitOrder.orderType("LMT");
            limitOrder.lmtPrice(exitPriceMKT);
            limitOrder.totalQuantity(Decimal.get(input_quant));
            limitOrder.tif(Types.TimeInForce.GTC);
            limitOrder.orderRef("TP " + input_config.getString("nickname_human"));
            // Transmitted immediately, and grouped with the SL through myrandNR.
            limitOrder.transmit(true);
            limitOrder.ocaType(3);
            limitOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("tp_order_outside_rht")) {
                limitOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, limitOrder, 0);
            input_logger.info("tp order placed and in status PreSubmitted, id: " + id);
        }

        /*
           attach optional combo sl order
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            exitPriceMKT = input_fill_price * (1 - input_config.getDouble("sl_target") / 100);
            // Stop below the fill for a positive entry price.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("SL Price combo: " + exitPriceMKT);

            Order stopMarketOrder = new Order();
            stopMarketOrder.account(input_config.getString("account_id"));
            stopMarketOrder.usePriceMgmtAlgo(true);
            stopMarketOrder.action("SELL");
            stopMarketOrder.orderType("STP");
            stopMarketOrder.auxPrice(exitPriceMKT);
            stopMarketOrder.totalQuantity(Decimal.get(input_quant));
            stopMarketOrder.tif(Types.TimeInForce.GTC);
            stopMarketOrder.orderRef("SL " + input_config.getString("nickname_human"));
            stopMarketOrder.transmit(true);
            stopMarketOrder.ocaType(3);
            stopMarketOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("sl_order_outside_rht")) {
                stopMarketOrder.outsideRth(true);
            }

            // Placed on the same combo contract as the TP.
            int id = input_ibClient.placeOrderSingleSync(input_Contract, stopMarketOrder, 0);
            input_logger.info("sl order placed and in status PreSubmitted, id: " + id);
        }
    }

    /**
     * Prices exits like ExitCSTradeGenericSTPMKT, in the credit direction: the TP at fill × (1 -
     * tp_target/100) and the stop at fill × (1 + sl_target/100). Both are SELL orders on the combo
     * in one OCA group.
     */
    public void ExitShortStrangleTradeGenericSTPMKT(Contract input_Contract, OptionQuote input_option_details, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // random nr
        String myrandNR;
        // Group name shared by this call's TP and SL.
        myrandNR = randomNumber(12);

        /*
           attach optional combo tp order
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // attach exit orders
            exitPriceMKT = input_fill_price * (1 - input_config.getDouble("tp_target") / 100);
            // For a credit fill of -2.85 and tp_target 50 the TP limit becomes -1.425 before tick
            // rounding.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("TP Price combo: " + exitPriceMKT);

            Order limitOrder = new Order();
            limitOrder.account(input_config.getString("account_id"));
            limitOrder.usePriceMgmtAlgo(true);
            limitOrder.action("SELL");
            limitOrder.orderType("LMT");
            limitOrder.lmtPrice(exitPriceMKT);
            limitOrder.totalQuantity(Decimal.get(input_quant));
            limitOrder.tif(Types.TimeInForce.GTC);
            limitOrder.orderRef("TP " + input_config.getString("nickname_human"));
            limitOrder.transmit(true);
            limitOrder.ocaType(3);
            limitOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("tp_order_outside_rht")) {
                limitOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, limitOrder, 0);
            input_logger.info("tp order placed and in status PreSubmitted, id: " + id);
        }

        /*
           attach optional combo sl order
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            exitPriceMKT = input_fill_price * (1 + input_config.getDouble("sl_target") / 100);
            // For a credit fill of -2.85 and sl_target 100 the stop becomes -5.70 before tick
            // rounding.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("SL Price combo: " + exitPriceMKT);

            Order stopMarketOrder = new Order();
            stopMarketOrder.account(input_config.getString("account_id"));
            stopMarketOrder.usePriceMgmtAlgo(true);
            stopMarketOrder.action("SELL");
            stopMarketOrder.orderType("STP");
            stopMarketOrder.auxPrice(exitPriceMKT);
            stopMarketOrder.totalQuantity(Decimal.get(input_quant));
            stopMarketOrder.tif(Types.TimeInForce.GTC);
            stopMarketOrder.orderRef("SL " + input_config.getString("nickname_human"));
            stopMarketOrder.transmit(true);
            stopMarketOrder.ocaType(3);
            stopMarketOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("sl_order_outside_rht")) {
                stopMarketOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, stopMarketOrder, 0);
            input_logger.info("sl order placed and in status PreSubmitted, id: " + id);
        }
    }

    /**
     * Same credit-direction TP/SL pair as ExitShortStrangleTradeGenericSTPMKT, applied to the
     * combo in input_Contract, with tick rounding from input_option_details.
     */
    public void ExitICIFTradeGenericSTPMKT(Contract input_Contract, OptionQuote input_option_details, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // random nr
        String myrandNR;
        // Group name shared by this call's TP and SL.
        myrandNR = randomNumber(12);

        /*
           attach optional combo tp order
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // attach exit orders
            exitPriceMKT = input_fill_price * (1 - input_config.getDouble("tp_target") / 100);
            // For example, a fill of -2.75 with tp_target 50 gives -1.375 before rounding.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("TP Price combo: " + exitPriceMKT);

            Order limitOrder = new Order();
            limitOrder.account(input_config.getString("account_id"));
            limitOrder.usePriceMgmtAlgo(true);
            limitOrder.action("SELL");
            limitOrder.orderType("LMT");
            limitOrder.lmtPrice(exitPriceMKT);
            limitOrder.totalQuantity(Decimal.get(input_quant));
            limitOrder.tif(Types.TimeInForce.GTC);
            limitOrder.orderRef("TP " + input_config.getString("nickname_human"));
            limitOrder.transmit(true);
            limitOrder.ocaType(3);
            limitOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("tp_order_outside_rht")) {
                limitOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, limitOrder, 0);
            input_logger.info("tp order placed and in status PreSubmitted, id: " + id);
        }

        /*
           attach optional combo sl order
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            exitPriceMKT = input_fill_price * (1 + input_config.getDouble("sl_target") / 100);
            // For example, a fill of -2.75 with sl_target 100 gives -5.50 before rounding.
            exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
            input_logger.info("SL Price combo: " + exitPriceMKT);

            Order stopMarketOrder = new Order();
            stopMarketOrder.account(input_config.getString("account_id"));
            stopMarketOrder.usePriceMgmtAlgo(true);
            stopMarketOrder.action("SELL");
            stopMarketOrder.orderType("STP");
            stopMarketOrder.auxPrice(exitPriceMKT);
            stopMarketOrder.totalQuantity(Decimal.get(input_quant));
            stopMarketOrder.tif(Types.TimeInForce.GTC);
            stopMarketOrder.orderRef("SL " + input_config.getString("nickname_human"));
            stopMarketOrder.transmit(true);
            stopMarketOrder.ocaType(3);
            stopMarketOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("sl_order_outside_rht")) {
                stopMarketOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, stopMarketOrder, 0);
            input_logger.info("sl order placed and in status PreSubmitted, id: " + id);
        }
    }

    /**
     * Chooses target directions from the sign of the combo fill, so one helper serves both debit
     * and credit four-leg combos. A positive fill puts the TP above and the stop below. A zero or
     * negative fill moves the TP toward zero and the stop further negative, and a fill of exactly
     * 0 yields 0 for both.
     */
    public void ExitDblDiagTradeGenericSTPMKT(Contract input_Contract, OptionQuote input_option_details, int input_quant, double input_fill_price, Logger input_logger, EWrapperImpl input_ibClient, PropertiesConfiguration input_config) {

        // attach exit orders
        OrderHelper OH = new OrderHelper();
        double exitPriceMKT;

        // random nr
        String myrandNR;
        // Group name shared by this call's TP and SL.
        myrandNR = randomNumber(12);

        /*
           attach optional combo tp order
        */
        if (input_config.getBoolean("attach_tp_order")) {

            // attach exit orders
            if(input_fill_price > 0){
                // Debit case: 2.10 with tp_target 25 gives 2.625 before rounding.
                exitPriceMKT = input_fill_price * (1 + input_config.getDouble("tp_target") / 100);
                exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
                input_logger.info("TP Price combo: " + exitPriceMKT);
            } else {
                // Credit case: -2.75 with tp_target 50 gives -1.375, a smaller amount to pay back.
                exitPriceMKT = input_fill_price * (1 - input_config.getDouble("tp_target") / 100);
                exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
                input_logger.info("TP Price combo: " + exitPriceMKT);
            }

            Order limitOrder = new Order();
            limitOrder.account(input_config.getString("account_id"));
            limitOrder.usePriceMgmtAlgo(true);
            limitOrder.action("SELL");
            limitOrder.orderType("LMT");
            limitOrder.lmtPrice(exitPriceMKT);
            limitOrder.totalQuantity(Decimal.get(input_quant));
            limitOrder.tif(Types.TimeInForce.GTC);
            limitOrder.orderRef("TP " + input_config.getString("nickname_human"));
            limitOrder.transmit(true);
            // Same OCA linkage as the other exit helpers: a fill on one side reduces the other.
            limitOrder.ocaType(3);
            limitOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("tp_order_outside_rht")) {
                limitOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, limitOrder, 0);
            input_logger.info("tp order placed and in status PreSubmitted, id: " + id);
        }

        /*
           attach optional combo sl order
        */
        if (input_config.getBoolean("attach_sl_order")) {
            // sl price
            if(input_fill_price > 0){
                // Debit case: 2.10 with sl_target 40 gives a stop at 1.26.
                exitPriceMKT = input_fill_price * (1 - input_config.getDouble("sl_target") / 100);
                exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
                input_logger.info("SL Price combo: " + exitPriceMKT);
            } else {
                // Credit case: -2.75 with sl_target 100 gives a stop at -5.50.
                exitPriceMKT = input_fill_price * (1 + input_config.getDouble("sl_target") / 100);
                exitPriceMKT = OH.roundAccordingToMinTickSize(input_option_details.getDetails(), exitPriceMKT);
                input_logger.info("SL Price combo: " + exitPriceMKT);
            }

            Order stopMarketOrder = new Order();
            stopMarketOrder.account(input_config.getString("account_id"));
            stopMarketOrder.usePriceMgmtAlgo(true);
            stopMarketOrder.action("SELL");
            // A stop trigger only, via auxPrice, on the combo.
            stopMarketOrder.orderType("STP");
            stopMarketOrder.auxPrice(exitPriceMKT);
            stopMarketOrder.totalQuantity(Decimal.get(input_quant));
            stopMarketOrder.tif(Types.TimeInForce.GTC);
            stopMarketOrder.orderRef("SL " + input_config.getString("nickname_human"));
            stopMarketOrder.transmit(true);
            stopMarketOrder.ocaType(3);
            stopMarketOrder.ocaGroup(myrandNR);

            if (input_config.getBoolean("sl_order_outside_rht")) {
                stopMarketOrder.outsideRth(true);
            }

            int id = input_ibClient.placeOrderSingleSync(input_Contract, stopMarketOrder, 0);
            input_logger.info("sl order placed and in status PreSubmitted, id: " + id);
        }
    }

    /* ****************************************************************************************************************
     * helper to reject strikes already used in open positions or open orders
     * */

    public void removeOpenPositionAndOrderStrikeOC(Logger in_logger, EWrapperImpl input_ibClient, List<Double> input_fbrules, String expDate_short, String ul_name, String
            sellcon_right_char, LanguageLoader loader) {
        // Works as a guard that throws on the first clash: the matching strike is removed from
        // input_fbrules, logged and reported through a RuntimeException carrying the localized
        // oc_strike_used text. Positions and orders after the clash are not examined. With no
        // clash the method returns and the list is unchanged.
        DecimalFormat dfS = new DecimalFormat("0.#");
        // Positions are scanned before open orders. The loop runs over a CopyOnWriteArrayList
        // copy, a snapshot that later changes to the fetched list do not affect.
        ArrayList<Position> inPositions = input_ibClient.getPositionsSync(in_logger);
        // cycle through open positions
        for (Position inPos : new CopyOnWriteArrayList<>(inPositions)) {
            // only options
            if (!inPos.getPos().isZero()) {
                // Only option positions count, and only when symbol, expiry string and right all
                // equal the arguments; Objects.equals tolerates null fields.
                if (Objects.equals(inPos.getContract().getSecType(), "OPT")) {
                    if (Objects.equals(inPos.getContract().symbol(), ul_name)) {
                        if (Objects.equals(inPos.getContract().lastTradeDateOrContractMonth(), expDate_short)) {
                            if (inPos.getContract().right().getApiString().equals(sellcon_right_char)) {
                                // List.remove(Object) matches through Double.equals and drops a
                                // single occurrence. For example, strikes [4500.0, 4510.0] with an
                                // open 4510 put on the same expiry leave [4500.0] and throw.
                                if (input_fbrules.remove(Double.valueOf(inPos.getContract().strike()))) {
                                    in_logger.info("Remove option from scope due to open position: " + sellcon_right_char +
                                            " " + dfS.format(inPos.getContract().strike()));
                                    throw new RuntimeException(loader.getStringById("oc_strike_used") + sellcon_right_char + " " +
                                            dfS.format(inPos.getContract().strike()));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Open orders are checked only after every position has passed. Orders are not filtered by
        // size, so any open order on a matching contract counts.
        ArrayList<OrderDetails> openOrder = input_ibClient.getOpenOrdersSync(in_logger);
        // cycle through open orders
        for (OrderDetails oPom : new CopyOnWriteArrayList<>(openOrder)) {
            // single option orders
            if (oPom.getContract().getSecType().equals("OPT")) {
                // Single-option orders are compared on their own contract fields, like positions.
                if (Objects.equals(oPom.getContract().symbol(), ul_name)) {
                    if (Objects.equals(oPom.getContract().lastTradeDateOrContractMonth(), expDate_short)) {
                        if (oPom.getContract().right().getApiString().equals(sellcon_right_char)) {
                            if (input_fbrules.remove(Double.valueOf(oPom.getContract().strike()))) {
                                in_logger.info("Remove option from scope due to active orders: " + sellcon_right_char +
                                        " " + dfS.format(oPom.getContract().strike()));
                                throw new RuntimeException(loader.getStringById("oc_strike_used") + sellcon_right_char + " "
                                        + dfS.format(oPom.getContract().strike()));
                            }
                        }
                    }
                }
            } else if (oPom.getContract().getSecType().equals("BAG")) {
                // BAG orders carry only conids per leg, so each leg needs its own synchronous
                // contract-details request before it can be compared. One combo with four legs
                // means four requests.
                for (ComboLeg cl : oPom.getContract().comboLegs()) {
                    Contract tmpcontr = new Contract();
                    tmpcontr.conid(cl.conid());
                    ContractDetails det_leg_c = input_ibClient.fetchContractDetailsSynchronously(tmpcontr).getFirst();
                    if (det_leg_c.contract().getSecType().equals("OPT")) {
                        if (det_leg_c.contract().symbol().equals(ul_name)) {
                            if (det_leg_c.contract().lastTradeDateOrContractMonth().equals(expDate_short)) {
                                if (det_leg_c.contract().right().getApiString().equals(sellcon_right_char)) {
                                    // A matching leg in any combo order removes the strike and
                                    // throws, just like a single-option order.
                                    if (input_fbrules.remove(Double.valueOf(det_leg_c.contract().strike()))) {
                                        in_logger.info("Remove option from scope due to active orders: " + sellcon_right_char + " " + dfS.format(det_leg_c.contract().strike()));
                                        throw new RuntimeException(loader.getStringById("oc_strike_used") + sellcon_right_char + " " + dfS.format(det_leg_c.contract().strike()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
