/*
 * Computes market-condition checks and prices for a trading bot. Each public method asks the
 * EWrapperImpl handle for data: contract details, a quote, or daily, 1-minute or 5-minute bars.
 * Bars are loaded into a fresh ta4j BarSeries and indicator values are read at the newest bar,
 * then reduced to a boolean, a short signal string or a price. Daily bars carry yyyyMMdd times and
 * are stamped at midnight US/Eastern, while intraday bars carry date, time and zone id. Methods
 * share work only by calling each other: getVix9D and checkBackwardation price through
 * getPriceOfContract, and reentry_1m_bbands200_with_time_cond polls isStillInBBands.
 * checkBackwardation switches the handle's market data type and back, which is state shared with
 * every other user of that handle.
 */
package de.ralteno.twsorderbot.utils;

import com.ib.client.Bar;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.ta4j.core.BarSeries;
import org.ta4j.core.BaseBarSeriesBuilder;
import org.ta4j.core.Rule;
import org.ta4j.core.indicators.ATRIndicator;
import org.ta4j.core.indicators.averages.EMAIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.averages.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.adx.MinusDIIndicator;
import org.ta4j.core.indicators.adx.PlusDIIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.rules.CrossedDownIndicatorRule;
import org.ta4j.core.rules.CrossedUpIndicatorRule;
import org.ta4j.core.rules.IsFallingRule;
import org.ta4j.core.rules.IsRisingRule;

/**
 * Holds no fields, so any instance behaves the same as any other. Every public method returns only
 * after the handle has delivered the data it asked for, so each call lasts as long as its requests
 * take.
 */
public class TechnIndicators {

    /**
     * Looks up the contract, takes the first matching ContractDetails and asks the handle for a
     * quote through the OptionQuote list API. checkBackwardation and getVix9D also pass non-option
     * contracts here, VIX futures and the VIX9D index. Returns the last price rounded to cents, or
     * the mark price when the last price is exactly 0.
     */
    public double getPriceOfContract(Contract contract, EWrapperImpl ibOrderHandler, Logger logger) {
        // getFirst() on an empty result list throws NoSuchElementException, so a contract the
        // lookup cannot resolve ends the call with an exception rather than a price.
        ArrayList<ContractDetails> contractDetails = ibOrderHandler.fetchContractDetailsSynchronously(contract);
        ContractDetails option_specs = contractDetails.getFirst();

        ArrayList<OptionQuote> option_details_list = new ArrayList<>();
        // A one-element list is built because the quote request takes and returns lists; only
        // index 0 of the answer is read below.
        option_details_list.add(new OptionQuote(option_specs));

        // The returned list replaces the local one, so the two prices read next come from the
        // handle's answer and not from the OptionQuote created just above.
        option_details_list = ibOrderHandler.requestLastPriceForManyOptionsSync(option_details_list);

        double lastprice = option_details_list.getFirst().getLastprice();
        double markprice = option_details_list.getFirst().getMarkprice();

        // fall back to the mark price when there is no last price
        double price = 0;
        // Only an exact 0 counts as a missing last price; any other value, even a tiny one, is
        // used. Example: last 0.0 and mark 18.237 select 18.237 before rounding.
        if (lastprice != 0) {
            price = lastprice;
        } else {
            price = markprice;
        }

        // Rounds half up to two decimals: 18.237 × 100 = 1823.7, Math.round gives 1824, and
        // dividing by 100.0 gives 18.24. A mark price of 0 passes through as 0.0.
        return Math.round(price * 100.0) / 100.0;
    }

    /**
     * Method to get the vix price
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @return a double or throws when vix not found
     */
    public double getVix(Logger logger, EWrapperImpl ibOrderHandler) {
        // Resolves the VIX index contract from ContractHelper and logs its long name.
        // TradeBotModules then fetches and logs its current price, which is returned as is.
        ContractHelper contractHelper = new ContractHelper();
        logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
        ArrayList<ContractDetails> contractDetails;
        ContractDetails vix_contract_details = null;
        contractDetails = ibOrderHandler.fetchContractDetailsSynchronously(contractHelper.get_VIX_index());
        // An empty lookup result makes getFirst() throw NoSuchElementException before the null
        // check, so the RuntimeException below is reached only when the first entry itself is
        // null.
        vix_contract_details = contractDetails.getFirst();
        if (vix_contract_details == null) {
            throw new RuntimeException("could not find the VIX");
        }
        logger.info("Validated: " + vix_contract_details.longName());
        TradeBotModules modules = new TradeBotModules();
        // The price comes back exactly as getAndPrintUnderlyingPrice delivers it, without the
        // two-decimal rounding that getVix3M and getVix9D apply.
        double vixPrice = modules.getAndPrintUnderlyingPrice(logger, ibOrderHandler, contractHelper.get_VIX_index(), vix_contract_details);
        return vixPrice;
    }

    /**
     * Prices the VIX3M index by resolving it through ContractHelper, requesting a tick snapshot
     * for the resolved contract and letting OrderHelper choose the price from those ticks. There
     * is no null guard on the lookup result, so a null first entry fails at longName() with a
     * NullPointerException.
     */
    public double getVix3M(Logger logger, EWrapperImpl ibOrderHandler) {
        ContractHelper ch = new ContractHelper();
        ContractDetails vix3mContractDetails = ibOrderHandler.fetchContractDetailsSynchronously(ch.get_VIX3M_index()).getFirst();
        logger.info("Validated: " + vix3mContractDetails.longName());

        OrderHelper orderUtils = new OrderHelper();
        // The contract taken from the lookup result is sent, not the ContractHelper template, so
        // the request carries every field the lookup filled in.
        OptionQuote tickList = ibOrderHandler.requestOptionTickDataForSingleStockOrIndexSyncFast(vix3mContractDetails.contract());

        double vix3mPrice = orderUtils.get_most_accurate_price(tickList);
        // Rounded to cents as in getPriceOfContract, e.g. 21.567 × 100 = 2156.7, rounded to 2157,
        // giving 21.57.
        return Math.round(vix3mPrice * 100.0) / 100.0;
    }

    /**
     * Builds the VIX9D index contract from security type, symbol and exchange only. It prices the
     * contract through getPriceOfContract, so the same last-or-mark fallback and cent rounding
     * apply.
     */
    public double getVix9D(Logger logger, EWrapperImpl ibOrderHandler) {
        Contract contract = new Contract();
        contract.secType("IND");
        contract.symbol("VIX9D");
        contract.exchange("CBOE");
        double price = getPriceOfContract(contract, ibOrderHandler, logger);
        // A zero or negative price is only logged at SEVERE and is still returned, so callers must
        // test the value themselves.
        if (price <= 0) {
            logger.severe("invalid vix price: " + price);
        }
        return price;
    }

    /**
     * Method to check if VIX futures are in a backwardation (front contract priced above the second one)
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @return is backwardation yes/no
     */
    public boolean checkBackwardation(Logger logger, EWrapperImpl ibOrderHandler) {

        logger.fine("check vix backwardation");
        ArrayList<ContractDetails> contractDetails;

        // Lookup template with symbol, trading class, exchange and multiplier but no expiry, so
        // the lookup can match several VIX futures contracts at once.
        Contract contract = new Contract();
        contract.secType("FUT");
        contract.symbol("VIX");
        contract.tradingClass("VX");
        contract.exchange("CFE");
        contract.multiplier("1000");

        // Entry 0 is treated as the front contract and entry 1 as the next one. That relies on the
        // order in which the handle returns matches and needs at least two of them; with fewer,
        // get(1) throws IndexOutOfBoundsException.
        contractDetails = ibOrderHandler.fetchContractDetailsSynchronously(contract);

        // Switches the shared handle to market data type 3, delayed data in the IB API, for the
        // two quote requests. Any other code using the same handle meanwhile receives that type as
        // well.
        ibOrderHandler.setMarketdatatype(3);

        try {
            // One-second pause between the type switch and the first quote request. An interrupt
            // here is rethrown as a RuntimeException, which also skips the switch back to type 1
            // at the end.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // contract_front
        Contract contract_front = new Contract();
        // Each leg is rebuilt from its conid plus exchange, multiplier and symbol, so the lookup
        // inside getPriceOfContract resolves exactly that contract.
        contract_front.conid(contractDetails.get(0).conid());
        contract_front.exchange("CFE");
        contract_front.multiplier("1000");
        contract_front.symbol("VIX");

        // contract_second
        Contract contract_second = new Contract();
        contract_second.conid(contractDetails.get(1).conid());
        contract_second.exchange("CFE");
        contract_second.multiplier("1000");
        contract_second.symbol("VIX");

        Boolean check_backwardation = false;

        // Both legs go through getPriceOfContract, so each is the last price, or the mark price
        // when the last price is 0, rounded to cents.
        double front = getPriceOfContract(contract_front, ibOrderHandler, logger);
        double second = getPriceOfContract(contract_second, ibOrderHandler, logger);
        logger.fine("VIX front contract: " + front);
        logger.fine("VIX second contract: " + second);

        // Restores market data type 1, live data in the IB API, and pauses again before comparing,
        // so later requests on the handle see the restored type.
        ibOrderHandler.setMarketdatatype(1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Strictly greater counts as backwardation: front 25.30 and second 23.90 give true, front
        // 18.40 and second 19.10 give false, and equal prices give false.
        if (front > second) {
            check_backwardation = true;
        } else {
            check_backwardation = false;
        }

        return check_backwardation;
    }

    /**
     * Method to check if the market for a given contract is in an uptrend (Only for normal stocks and Indexes!)
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index
     * @return true means uptrend
     */
    public boolean checkO4W(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Requires four conditions on the newest daily bar: RSI(7) above 50, the 14,3,3 stochastic
        // line above 50, +DI(14) above −DI(14), and MACD(12,26) above its 9-period EMA signal.
        // Each test's pass or fail is logged at FINE, and any single failure makes the result
        // false.
        boolean isUptrend = false;
        DecimalFormat df = new DecimalFormat("#0.00");

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = ibOrderHandler.getCurrentTickerId();
        // Daily bars come from getHistoricalData with the handle's current ticker id. That method
        // alone decides bar count and range, and the loop below needs every bar time to be a plain
        // yyyyMMdd date.
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            // A bar time with extra text, such as a clock time or zone, makes LocalDate.parse
            // throw DateTimeParseException and aborts the whole check.
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            // Each daily bar is stamped at midnight US/Eastern of its date. ta4j rejects a bar
            // whose end time is not after the series' current end time, so a repeated date in the
            // feed makes addBar throw.
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            // Duration and end time together give each bar a begin time of the previous midnight.
            // Volume is not set in this loop, unlike in above_EMA and the daily checks after it.
            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check rsi 7
        RSIIndicator RSI7 = new RSIIndicator(closePriceIndicator, 7);
        // stream().count() equals the number of bars for a series starting at index 0, so count -
        // 1 is the newest bar's index. Every indicator below is read at that same index.
        double rsi_last = RSI7.getValue((int) RSI7.stream().count() - 1).doubleValue();
        boolean rsi_above_50 = rsi_last > 50;
        logger.fine("RSI: " + rsi_above_50);

        // MACD
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 12, 26);
        // MACD here is EMA(12) minus EMA(26) of the close, and the signal line is a 9-period EMA
        // of that difference, built on the MACD indicator itself.
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 9);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();
        boolean macd_above_signal = macd_last > signal_last;
        logger.fine("MACD: " + macd_above_signal);

        // DMI (ADX)
        PlusDIIndicator PlusDIIndicator = new PlusDIIndicator(series, 14);
        // +DI and −DI both use a 14-bar period on high, low and close. Only which is larger
        // matters, so a tie counts as not trending up.
        double PlusDI_last = PlusDIIndicator.getValue((int) PlusDIIndicator.stream().count() - 1).doubleValue();
        MinusDIIndicator MinusDIIndicator = new MinusDIIndicator(series, 14);
        double MinusDI_last = MinusDIIndicator.getValue((int) MinusDIIndicator.stream().count() - 1).doubleValue();
        boolean dmi_above = PlusDI_last > MinusDI_last;
        logger.fine("DMI / ADX: " + dmi_above);

        // Stochastic 14,3,3
        StochasticOscillatorKIndicator slowStochK = new StochasticOscillatorKIndicator(series, 14);
        // %K over 14 bars is (close − lowest low) / (highest high − lowest low) × 100, then
        // smoothed twice with 3-bar SMAs. slowK is the doubly smoothed line, and it is the one
        // compared with 50.
        SMAIndicator slowD = new SMAIndicator(slowStochK, 3);
        SMAIndicator slowK = new SMAIndicator(slowD, 3);
        double stoch_last = slowK.getValue((int) slowK.stream().count() - 1).doubleValue();
        boolean stoch_above_50 = stoch_last > 50;
        logger.fine("Stochastic: " + stoch_above_50);

        // All four tests are strict, so an RSI or stochastic value of exactly 50, or MACD equal to
        // its signal, makes the check fail.
        if (rsi_last > 50 && stoch_last > 50 && dmi_above && macd_above_signal) {
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Method to check if SPX is in an uptrend, 7-Day-Trade Indicator includes:
     * 1. RSI above 50
     * 2. Stoch above 50
     * 3. DMI above
     * 4. MACD above signal
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of SPX
     * @return true means uptrend
     */
    public boolean check_7DTE_long_entry(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Same four-part daily test as checkO4W, RSI 7, stochastic 14,3,3, +DI/−DI 14 and MACD
        // 12/26 with a 9 signal. It writes no log lines and uses the fixed ticker id 123 for the
        // history request instead of the handle's current id.
        boolean isUptrend = false;

        // get historical data
        // here we specify the period and so on of hist values / bars
        int myTicker = 123;
        // The fixed id goes through the same getHistoricalData call as the other daily checks. The
        // returned bars must carry yyyyMMdd times for the date parsing below to succeed.
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check rsi 7
        RSIIndicator RSI7 = new RSIIndicator(closePriceIndicator, 7);
        // Each indicator is read only at the newest bar; ta4j computes the earlier values it needs
        // in order to reach that index.
        double rsi_7 = RSI7.getValue((int) RSI7.stream().count() - 1).doubleValue();

        // MACD
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 12, 26);
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 9);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();
        boolean macd_above_signal = macd_last > signal_last;

        // DMI (ADX)
        PlusDIIndicator PlusDIIndicator = new PlusDIIndicator(series, 14);
        double PlusDI_last = PlusDIIndicator.getValue((int) PlusDIIndicator.stream().count() - 1).doubleValue();
        MinusDIIndicator MinusDIIndicator = new MinusDIIndicator(series, 14);
        double MinusDI_last = MinusDIIndicator.getValue((int) MinusDIIndicator.stream().count() - 1).doubleValue();
        boolean dmi_above = PlusDI_last > MinusDI_last;

        // Stochastic 14,3,3
        StochasticOscillatorKIndicator slowStochK = new StochasticOscillatorKIndicator(series, 14);
        // Same double smoothing as in checkO4W: stoch_3_3_14 is the 3-bar SMA of the 3-bar SMA of
        // %K(14).
        SMAIndicator slowD = new SMAIndicator(slowStochK, 3);
        SMAIndicator slowK = new SMAIndicator(slowD, 3);
        double stoch_3_3_14 = slowK.getValue((int) slowK.stream().count() - 1).doubleValue();


        // Example: RSI 58, stochastic 63, +DI 24 over −DI 17, and MACD 3.1 over signal 2.4 return
        // true. Lowering only the RSI to 49.9 returns false.
        if (rsi_7 > 50 && stoch_3_3_14 > 50 && dmi_above && macd_above_signal) {
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Method to check if SPX is in an uptrend, 7-Day-Trade Indicator includes:
     * 1. RSI above 50
     * 2. Stoch above 50
     * 3. DMI above
     * 4. MACD above signal
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of SPX
     * @return true means uptrend
     */
    public boolean check_7DTE_long_entry_fast( Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {

        // Same as check_7DTE_long_entry except for two points. The MACD is faster, EMA 8 minus EMA
        // 17 with a 9-period signal, and the history request uses the handle's current ticker id.
        boolean isUptrend = false;

        // get historical data
        // here we specify the period and so on of hist values / bars
        int myTicker = ibOrderHandler.getCurrentTickerId();
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("TS").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check rsi 7
        RSIIndicator RSI7 = new RSIIndicator(closePriceIndicator, 7);
        double rsi_7 = RSI7.getValue((int) RSI7.stream().count() - 1).doubleValue();

        // MACD
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 8, 17);
        // The 9-period signal EMA is built on the 8/17 MACD line, so the crossing reacts sooner
        // than with the 12/26 line of the other daily checks.
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 9);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();
        boolean macd_above_signal = macd_last > signal_last;

        // DMI (ADX)
        PlusDIIndicator PlusDIIndicator = new PlusDIIndicator(series, 14);
        double PlusDI_last = PlusDIIndicator.getValue((int) PlusDIIndicator.stream().count() - 1).doubleValue();
        MinusDIIndicator MinusDIIndicator = new MinusDIIndicator(series, 14);
        double MinusDI_last = MinusDIIndicator.getValue((int) MinusDIIndicator.stream().count() - 1).doubleValue();
        boolean dmi_above = PlusDI_last > MinusDI_last;

        // Stochastic 14,3,3
        StochasticOscillatorKIndicator slowStochK = new StochasticOscillatorKIndicator(series, 14);
        SMAIndicator slowD = new SMAIndicator(slowStochK, 3);
        SMAIndicator slowK = new SMAIndicator(slowD, 3);
        double stoch_3_3_14 = slowK.getValue((int) slowK.stream().count() - 1).doubleValue();


        // All four strict conditions must hold on the newest daily bar; RSI, stochastic and DMI
        // settings match check_7DTE_long_entry exactly.
        if (rsi_7 > 50 && stoch_3_3_14 > 50 && dmi_above && macd_above_signal) {
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Method to check if the market for a given contract is in an uptrend, according to MACD
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index
     * @return true means uptrend
     */
    public boolean check_macd_default(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Reduces the daily trend check to a single test: MACD(12,26) strictly above its 9-period
        // EMA signal on the newest bar. Both raw values are logged at FINE before the comparison.
        boolean isUptrend = false;

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = ibOrderHandler.getCurrentTickerId();
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("TS").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // MACD
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 12, 26);
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 9);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();
        logger.fine(String.valueOf(macd_last));
        logger.fine(String.valueOf(signal_last));
        // Only the relative position counts, not the sign: MACD 4.2 with signal 3.9 gives true,
        // and so does MACD −1.0 with signal −1.5.
        boolean macd_above_signal = macd_last > signal_last;
        logger.fine("MACD: " + macd_above_signal);

        if (macd_above_signal) {
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Method to check if the last price is above the 7 SMA for a given contract
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index
     * @return true means uptrend
     */
    public boolean above_7SMA(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Compares the newest daily close with the 7-bar simple average of closes, which includes
        // that close itself, and logs both at INFO.
        boolean isAboveSMA = false;

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = 123;
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        // At the newest index the SMA averages the last seven closes. Example: closes 100, 101,
        // 102, 103, 104, 105, 112 sum to 727 and average 103.857, so a last close of 112 is above
        // it.
        SMAIndicator sma7 = new SMAIndicator(closePriceIndicator, 7);

        // get last price and sma7 as double
        double last_price = closePriceIndicator.getValue((int) closePriceIndicator.stream().count() - 1).doubleValue();
        double smaValue = sma7.getValue((int) sma7.stream().count() - 1).doubleValue();

        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        // US symbols force a dot as decimal separator whatever the JVM default locale is. The
        // #0.00 pattern always prints two decimals and at least one integer digit, e.g. 0.5 as
        // 0.50.
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);
        logger.info("Last Price: " + df.format(last_price));
        logger.info("SMA 7: " + df.format(smaValue));

        // check if last price above sma
        if (last_price > smaValue) {
            // Strictly above: a close equal to the average leaves the result false.
            isAboveSMA = true;
        }

        return isAboveSMA;
    }


    /**
     * Method to check if the RSI(14) of 1M SPX Candlesticks crossed over 30
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index, SPX
     * @return true means uptrend
     */
    public boolean zeroDTETA_RSI(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Checks on 1-minute bars whether RSI(14) has just crossed above 30. The newest bar from
        // the handle is dropped first, the series is built from the rest, and the cross rule is
        // tested only at its last index.
        boolean crossedOver30 = false;

        // init df
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract(),0);

        // **ib app prev close from historical data bars**
        bars_hist_data1.removeLast(); // drop the last bar, which may be unfinished

        // With size()-2 read after the drop, the handle must have returned at least three bars,
        // otherwise get throws IndexOutOfBoundsException. An empty list already fails earlier at
        // removeLast with NoSuchElementException.
        logger.info(bars_hist_data1.get(bars_hist_data1.size()-2).close() + " " + bars_hist_data1.get(bars_hist_data1.size()-2).time());
        logger.info(bars_hist_data1.get(bars_hist_data1.size()-1).close() + " " + bars_hist_data1.get(bars_hist_data1.size()-1).time());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        // Intraday bar times carry date, time and a zone id separated by spaces, and VV parses
        // that id, so each end time is taken in the zone the bar itself reports.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            // A time string in the daily yyyyMMdd form would fail to parse here, so this method
            // only works with the intraday history call.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            // Bars are one minute long and end at the parsed time; a repeated timestamp is
            // rejected by addBar because it is not later than the series end.
            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        // The close logged here is the newest close of the series, which after the drop is the
        // second-newest bar the handle returned.
        logger.info("Last Price: " + df.format(closePriceIndicator.getValue((int) closePriceIndicator.stream().count() - 1).doubleValue()));

        RSIIndicator rsiIndicator = new RSIIndicator(closePriceIndicator, 14);
        logger.info("RSI 14: " + df.format(rsiIndicator.getValue((int) rsiIndicator.stream().count() - 1).doubleValue()));


        // Holds at an index when RSI there is above 30 and the last earlier value not equal to 30
        // was below it. Example: 28.4 then 31.2 gives true; 31.0 then 33.0 gives false because the
        // cross happened earlier.
        Rule cc_30 = new CrossedUpIndicatorRule(rsiIndicator, 30);
        // Only the newest index is tested, so a cross that happened one bar earlier already
        // returns false on the next call.
        if (cc_30.isSatisfied((int) rsiIndicator.stream().count() - 1)) {
            crossedOver30 = true;
        }

        return crossedOver30;
    }

    /**
     * In an uptrend, we find opportunities to go long when the close is above the 20-period exponential moving
     * average, the 5-3-3 Stochastic crossed above 20 within the last 10 bars and is currently below 80.
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index
     * @return true means valid signal
     */
    public boolean zeroDTETA_EMA(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // init df
        Locale unitedStates = Locale.US;
        // Unlike zeroDTETA_RSI, this method keeps every bar the handle returns, so the close and
        // indicators below belong to the newest bar delivered.
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract(),0);

        // ib app prev close from historical data bars
        logger.info(bars_hist_data1.get(bars_hist_data1.size()-2).close() + " " + bars_hist_data1.get(bars_hist_data1.size()-2).time());
        // Both log lines read size()-2 and size()-1, so fewer than two bars make this throw
        // IndexOutOfBoundsException before any indicator is built.
        logger.info(bars_hist_data1.get(bars_hist_data1.size()-1).close() + " " + bars_hist_data1.get(bars_hist_data1.size()-1).time());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        // getLastBar() is the same bar as index count - 1 used for the indicators, so lastClose
        // and the indicator values describe one bar.
        double lastClose = series.getLastBar().getClosePrice().doubleValue();
        String lastBarTime = series.getLastBar().getEndTime().toString();
        logger.info("Last Close Price of candle: " + df.format(lastClose) + " at: " + lastBarTime);

        // EMA(20) of the 1-minute closes, read at the newest bar and compared with lastClose in
        // the first gate below.
        EMAIndicator ema20 = new EMAIndicator(closePriceIndicator, 20);
        double ema20_last = ema20.getValue((int) ema20.stream().count() - 1).doubleValue();

        logger.info("EMA 20: " + df.format(ema20_last));

        // %K over 5 bars, then two 3-bar SMAs: scrap is the first smoothing and stoch the second.
        // That 5-3-3 line is what both the cross rule and the 80 limit use.
        StochasticOscillatorKIndicator stochasticOscillatorKIndicator = new StochasticOscillatorKIndicator(series, 5);

        SMAIndicator scrap = new SMAIndicator(stochasticOscillatorKIndicator, 3);
        SMAIndicator stoch = new SMAIndicator(scrap, 3);
        double stoch_last = stoch.getValue((int) stoch.stream().count() - 1).doubleValue();

        logger.info("Stoch 5 3 3: " + df.format(stoch_last));

        // Three gates in order: close above EMA20, a cross of stoch above 20 at one of the ten
        // newest indices, then the current stoch below 80. Each gate that passes is logged at
        // INFO.
        boolean validCondition = false;
        // Holds at an index where stoch is above 20 and its last earlier value not equal to 20 was
        // below 20.
        Rule crossed_1M_last_eod_third = new CrossedUpIndicatorRule(stoch, 20);
        if (lastClose > ema20_last) { // last close
            logger.info("close of the bar crossed above the ema 20");
            // i runs 0..9, so indices count-1 down to count-10 are tested, newest first. A cross
            // eleven or more bars back does not count.
            for (int i = 0; i < 10; i++) {
                if (crossed_1M_last_eod_third.isSatisfied((int) stoch.stream().count() - (i+1))) {
                    logger.info("stoch 533 crossed above 20 in last 10 bars");
                    // stoch_last does not depend on i, so at 80 or higher no index can pass and
                    // all ten checks run without result. The break stops at the first index that
                    // satisfies both tests, e.g. a cross three bars back with stoch now 62 gives
                    // true.
                    if(stoch_last < 80) {
                        logger.info("stoch 533 current bar is < 80");
                        validCondition = true;
                        logger.info("valid signal");
                        break;
                    }
                }
            }
        }

        return validCondition;
    }

    /**
     * Reduced form of zeroDTETA_EMA: it fetches 1-minute bars, keeps all of them and returns true
     * only when the newest close is strictly above EMA(20) of the closes. No stochastic condition
     * is applied.
     */
    public boolean zeroDTETA_Price_over_EMA20(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // init df
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract(),0);

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        // series.getLastBar() and the indicator's last index refer to the same newest bar, so the
        // two values compared below describe one bar.
        double lastClose = series.getLastBar().getClosePrice().doubleValue();
        String lastBarTime = series.getLastBar().getEndTime().toString();
        logger.info("Last Close Price of candle: " + df.format(lastClose) + " at: " + lastBarTime);

        EMAIndicator ema20 = new EMAIndicator(closePriceIndicator, 20);
        double ema20_last = ema20.getValue((int) ema20.stream().count() - 1).doubleValue();
        logger.info("EMA 20: " + df.format(ema20_last));

        // Only the position on the newest bar is tested, not a move from below. A close that has
        // stayed above EMA20 for many bars still returns true and logs the crossed message each
        // time.
        if (lastClose > ema20_last) {
            logger.info("crossed above the ema 20");
            return true;
        }

        return false;
    }

    /**
     * Prices the VIX index from ContractHelper through TradeBotModules and returns true when it is
     * 40 or less, e.g. 40.00 gives true and 40.01 gives false.
     */
    public boolean vix_below_40(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // init df
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        boolean valid_to_trade = false;

        // get vix
        ContractHelper contractHelper = new ContractHelper();
        logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
        ArrayList<ContractDetails> contractDetails_vix;
        ContractDetails vix_contract_details = null;
        contractDetails_vix = ibOrderHandler.fetchContractDetailsSynchronously(contractHelper.get_VIX_index());
        // Same guard as in getVix: an empty lookup result throws NoSuchElementException from
        // getFirst(), and only a null first entry reaches the RuntimeException.
        vix_contract_details = contractDetails_vix.getFirst();
        if (vix_contract_details == null) {
            throw new RuntimeException("could not find the VIX");
        }
        logger.info("Validated: " + vix_contract_details.longName());
        TradeBotModules tradeBotModules = new TradeBotModules();
        double vixPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, ibOrderHandler, contractHelper.get_VIX_index(), vix_contract_details);

        logger.info("VIX: : " + df.format(vixPrice));
        if (vixPrice <= 40) {
            valid_to_trade = true;
        }
        return valid_to_trade;
    }

    /**
     * Mirror of vix_below_40 with the opposite bound: returns true when the VIX price is 15 or
     * more, so 15.00 passes and 14.99 fails.
     */
    public boolean vix_above_15(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // init df
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        boolean valid_to_trade = false;

        // get vix
        ContractHelper contractHelper = new ContractHelper();
        logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
        ArrayList<ContractDetails> contractDetails_vix;
        ContractDetails vix_contract_details = null;
        contractDetails_vix = ibOrderHandler.fetchContractDetailsSynchronously(contractHelper.get_VIX_index());
        vix_contract_details = contractDetails_vix.getFirst();
        if (vix_contract_details == null) {
            throw new RuntimeException("could not find the VIX");
        }
        logger.info("Validated: " + vix_contract_details.longName());
        TradeBotModules tradeBotModules = new TradeBotModules();
        double vixPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, ibOrderHandler, contractHelper.get_VIX_index(), vix_contract_details);

        logger.info("VIX: : " + df.format(vixPrice));
        if (vixPrice >= 15) {
            valid_to_trade = true;
        }
        return valid_to_trade;
    }

    /**
     * Runs the four tests of check_7DTE_long_entry_fast on 5-minute intraday bars instead of daily
     * ones: RSI 7 above 50, 14,3,3 stochastic above 50, +DI above −DI over 14 bars, and MACD 8/17
     * above its 9 EMA signal.
     */
    public boolean check_long_entry_fast_5min_chart(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        boolean isUptrend = false;

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData5MinBars(contractDetails.contract(),0);

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        // 5-minute bars carry intraday date, time and zone-id strings, so the zoned pattern is
        // used and each bar gets a five-minute duration ending at its parsed time.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(5))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check rsi 7
        RSIIndicator RSI7 = new RSIIndicator(closePriceIndicator, 7);
        double rsi_7 = RSI7.getValue((int) RSI7.stream().count() - 1).doubleValue();

        // MACD
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 8, 17);
        // Periods count bars, not days, on this chart: 17 bars of the slow EMA correspond to 85
        // minutes of closes.
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 9);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();
        boolean macd_above_signal = macd_last > signal_last;

        // DMI (ADX)
        PlusDIIndicator PlusDIIndicator = new PlusDIIndicator(series, 14);
        double PlusDI_last = PlusDIIndicator.getValue((int) PlusDIIndicator.stream().count() - 1).doubleValue();
        MinusDIIndicator MinusDIIndicator = new MinusDIIndicator(series, 14);
        double MinusDI_last = MinusDIIndicator.getValue((int) MinusDIIndicator.stream().count() - 1).doubleValue();
        boolean dmi_above = PlusDI_last > MinusDI_last;

        // Stochastic 14,3,3
        StochasticOscillatorKIndicator slowStochK = new StochasticOscillatorKIndicator(series, 14);
        SMAIndicator slowD = new SMAIndicator(slowStochK, 3);
        SMAIndicator slowK = new SMAIndicator(slowD, 3);
        double stoch_3_3_14 = slowK.getValue((int) slowK.stream().count() - 1).doubleValue();


        // Every test is strict, and any single failure leaves the result false.
        if (rsi_7 > 50 && stoch_3_3_14 > 50 && dmi_above && macd_above_signal) {
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Labels the newest 5-minute bar "L" when all of these hold: RSI(7) is above 40 and rising,
     * ADX(10) is rising, +DI(10) is above −DI(10), and MACD(8,21) is above its 5-period EMA
     * signal.
     */
    public String market_state_5m_sclap(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // Default result; no branch sets any other label, so callers can see only "L" or
        // "undefined".
        String state = "undefined";

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData5MinBars(contractDetails.contract(),0);

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(5))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check rsi 7
        RSIIndicator RSI7 = new RSIIndicator(closePriceIndicator, 7);
        double rsi_7 = RSI7.getValue((int) RSI7.stream().count() - 1).doubleValue();

        // With a 2-bar window and minimum strength 1, both of the last two bar-to-bar changes must
        // be rises. RSI 45.1, 47.0, 48.3 gives true; 45.1, 47.0, 46.8 gives false.
        IsRisingRule RSIRising = new IsRisingRule(RSI7, 2, 1);
        boolean rsiRising = RSIRising.isSatisfied((int) RSI7.stream().count() - 1);

        // MACD 8, 21
        MACDIndicator macdIndicator = new MACDIndicator(closePriceIndicator, 8, 21);

        // The signal line is a 5-period EMA of MACD(8,21), shorter than the 9-period signal used
        // by the other MACD checks.
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, 5);
        double macd_last = macdIndicator.getValue((int) macdIndicator.stream().count() - 1).doubleValue();
        double signal_last = signalIndicator.getValue((int) signalIndicator.stream().count() - 1).doubleValue();

        // DMI (ADX) 10
        PlusDIIndicator PlusDIIndicator = new PlusDIIndicator(series, 10);
        // Directional indicators use a 10-bar period here, not the 14 of the daily and other
        // 5-minute checks.
        double PlusDI_last = PlusDIIndicator.getValue((int) PlusDIIndicator.stream().count() - 1).doubleValue();

        MinusDIIndicator MinusDIIndicator = new MinusDIIndicator(series, 10);
        double MinusDI_last = MinusDIIndicator.getValue((int) MinusDIIndicator.stream().count() - 1).doubleValue();

        // ADX(10) is built from the same +DI/−DI inputs; only whether it rose on each of its last
        // two steps is tested, never its level.
        ADXIndicator adxIndicator = new ADXIndicator(series, 10);
        adxIndicator.getValue((int) adxIndicator.stream().count() - 1).doubleValue();

        IsRisingRule adx = new IsRisingRule(adxIndicator, 2, 1);
        boolean isAdxRising = adx.isSatisfied((int) adxIndicator.stream().count() - 1);

        // TA logic
        if (rsi_7 > 40 && isAdxRising && rsiRising && PlusDI_last > MinusDI_last && macd_last > signal_last) {
            // determine bullish state, add theta positions
            state = "L"; // Long
        }

        return state;
    }

    /**
     * Method to determine the trade direction from a moving average crossover (EMA 20 vs EMA 40 on 1 minute bars)
     *
     * @param logger logger object for logging output
     * @param ibOrderHandler client handle for ib connection
     * @param contractDetails Contract Details of the interesting equity/index
     * @return "Long" if EMA 20 is at or above EMA 40, otherwise "Short"
     */
    public String check_0DTE_METF(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        // get historical data
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        // The one-argument 1-minute history call used above must still return times that match
        // this zoned pattern of date, time and zone id.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices line over time
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // We generate two EMA indicator
        EMAIndicator shortTermEma = new EMAIndicator(closePriceIndicator, 20);
        // EMA(20) against EMA(40) of the same 1-minute closes, both read at the newest bar.
        EMAIndicator longTermEma = new EMAIndicator(closePriceIndicator, 40);

        // decimal formatting for logging
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        // The ##.00 pattern drops a leading zero: 0.5 prints as .50, while 4512.3 prints as
        // 4512.30.
        DecimalFormat df = new DecimalFormat("##.00", customSymbol);

        double shortEMA = shortTermEma.getValue((int) shortTermEma.stream().count() - 1).doubleValue();
        logger.fine("M1, EMA 20: " + df.format(shortEMA));

        double longEMA = longTermEma.getValue((int) longTermEma.stream().count() - 1).doubleValue();
        logger.fine("M1, EMA 40: " + df.format(longEMA));

        // When shortEMA is above longEMA, we have a buy signal
        if (shortEMA >= longEMA) {
            // There is no neutral outcome: even a gap of a fraction of a point yields Short, e.g.
            // EMA20 4500.10 against EMA40 4500.11.
            return "Long";
        } else {
            return "Short";
        }
    }

    /**
     * Boolean counterpart of check_0DTE_METF with a 5-period short EMA. It returns true only when
     * EMA(5) is strictly above EMA(40) on the newest 1-minute bar, and each branch logs its
     * reading at INFO.
     */
    public boolean ema5_above_ema40(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        boolean bullishState = false;

        // decimal formatting for logging
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("##.00", customSymbol);

        // get historical data
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter);

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices line over time
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        EMAIndicator shortTermEma = new EMAIndicator(closePriceIndicator, 5);
        EMAIndicator longTermEma = new EMAIndicator(closePriceIndicator, 40);

        double shortEMA = shortTermEma.getValue((int) shortTermEma.stream().count() - 1).doubleValue();
        logger.info("M1, EMA 5: " + df.format(shortEMA));

        double longEMA = longTermEma.getValue((int) longTermEma.stream().count() - 1).doubleValue();
        logger.info("M1, EMA 40: " + df.format(longEMA));

        // Equal EMAs fall into the else branch and are logged as bearish, whereas in
        // check_0DTE_METF a tie returns Long.
        if (shortEMA > longEMA) {
            logger.info("ema5 > ema40, -> bullish");
            bullishState = true;
        } else {
            logger.info("ema40 > ema5, -> bearish");

        }

        return bullishState;
    }

    /**
     * Daily trend test using the fixed ticker id 123: the newest close must be above EMA(50), and
     * EMA(12) must be above EMA(21). The close and the three EMAs are logged at FINE.
     */
    public boolean check_eo_entry_condition(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        boolean isUptrend = false;
        DecimalFormat df = new DecimalFormat("##.00");

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = 123;
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check ema
        EMAIndicator ema12 = new EMAIndicator(closePriceIndicator, 12);
        // All three EMAs share one close-price indicator, so they are computed from the same daily
        // series and read at the same index.
        EMAIndicator ema21 = new EMAIndicator(closePriceIndicator, 21);
        EMAIndicator ema50 = new EMAIndicator(closePriceIndicator, 50);

        // last is the newest daily close, read at the index where the EMAs are read.
        double last = closePriceIndicator.getValue((int) closePriceIndicator.stream().count() - 1).doubleValue();

        double ema12_last = ema12.getValue((int) ema12.stream().count() - 1).doubleValue();
        double ema21_last = ema21.getValue((int) ema21.stream().count() - 1).doubleValue();
        double ema50_last = ema50.getValue((int) ema50.stream().count() - 1).doubleValue();

        logger.fine("last: " + last);
        logger.fine("ema 12: " + ema12_last);
        logger.fine("ema 21: " + ema21_last);
        logger.fine("ema 50: " + ema50_last);

        // last above ema 50, ema 12 > ema 21
        if (last > ema50_last && ema12_last > ema21_last) {
            // Example: close 5120, EMA50 4980, EMA12 5090 and EMA21 5060 give true; the same
            // values with EMA12 at 5050 give false.
            isUptrend = true;
        }

        return isUptrend;
    }

    /**
     * Same daily series construction as above_7SMA but with a 50-bar simple average. Only the SMA
     * is logged, and the result is true when the newest close is strictly above it.
     */
    public boolean above_50SMA(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        boolean isAboveSMA = false;
        DecimalFormat df = new DecimalFormat("##.00");

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = 123;
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        // The newest close is one of the 50 values averaged, so it affects both sides of the
        // comparison below.
        SMAIndicator sma50 = new SMAIndicator(closePriceIndicator, 50);

        // get last price and sma50 as double
        double last_price = closePriceIndicator.getValue((int) closePriceIndicator.stream().count() - 1).doubleValue();
        double smaValue = sma50.getValue((int) sma50.stream().count() - 1).doubleValue();

        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        // Formatter with US symbols and the ##.00 pattern, which omits the integer digit for
        // values below 1.
        DecimalFormat df2 = new DecimalFormat("##.00", customSymbol);
        logger.info("SMA 50: " + df2.format(smaValue));

        // check if last price above sma
        if (last_price > smaValue) {
            isAboveSMA = true;
        }

        return isAboveSMA;
    }

    /**
     * Returns true only when four gates all hold. They are a market state fixed to long in this
     * method, the newest daily close above SMA(50) of daily closes, that same close above EMA(50)
     * of 1-minute closes, and a VIX price of 40 or less. Two history requests and a VIX lookup run
     * one after another, so the call waits for all three.
     */
    public boolean check_BM_EP(Logger logger, EWrapperImpl ibOrderHandler, ContractDetails contractDetails) {
        boolean valid = false;
        // decimal formatting for logging
        Locale unitedStates = Locale.US;
        DecimalFormatSymbols customSymbol=new DecimalFormatSymbols(unitedStates);
        DecimalFormat df = new DecimalFormat("#0.00", customSymbol);

        // step 1 - determine market state
        String marketState = "long";
        // Gate flags start false and are set in step 3 only after all data has been fetched.
        boolean valid_market_state = false;
        boolean above_ma = false;
        boolean above_ema = false;
        boolean valid_vix = false;

        // Slow
        // get historical data
        // here we specifiy the period and so on of hist values / bars
        int myTicker = 123;
        // Fixed ticker id 123 for the daily request, as in check_eo_entry_condition and
        // above_50SMA.
        ArrayList<Bar> bars_hist_data1 = ibOrderHandler.getHistoricalData(myTicker, contractDetails.contract());

        // create bar series
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data1) {
            LocalDate date = LocalDate.parse(indexbar.time(), formatter);
            ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.of("US/Eastern"));

            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofDays(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);

        // check sma
        SMAIndicator sma50 = new SMAIndicator(closePriceIndicator, 50);

        // get last price and sma50 as double
        double last_price = closePriceIndicator.getValue((int) closePriceIndicator.stream().count() - 1).doubleValue();
        // last_price is the newest daily close; step 3 reuses it for both the daily SMA test and
        // the minute EMA test.
        double smaValue = sma50.getValue((int) sma50.stream().count() - 1).doubleValue();

        logger.info("Last Price: " + df.format(last_price));
        logger.info("SMA 50, Day Timeframe: " + df.format(smaValue));

        // fast

        // get historical data
        // here we specifiy the period and so on of hist values / bars
        ArrayList<Bar> bars_hist_data2 = ibOrderHandler.getHistoricalData1MinBars(contractDetails.contract());

        // create bar series
        BarSeries series2 = new BaseBarSeriesBuilder().withName("Series").build();
        // Second, separate series from 1-minute bars with zoned time strings, so the two periods
        // of 50 span very different times: 50 days against 50 minutes.
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");

        // fill the bars and put them into the series
        // bars must be in order from old -> recent
        for (Bar indexbar : bars_hist_data2) {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(indexbar.time(), formatter2);

            series2.addBar(series2.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(zonedDateTime.toInstant())
                    .openPrice(indexbar.open())
                    .highPrice(indexbar.high())
                    .lowPrice(indexbar.low())
                    .closePrice(indexbar.close())
                    .build());
        }

        // indicators -> close prices line over time
        ClosePriceIndicator closePriceIndicator2 = new ClosePriceIndicator(series2);

        // We generate EMA indicator
        EMAIndicator ema = new EMAIndicator(closePriceIndicator2, 50);

        // Only this EMA value is taken from the minute series; none of its closes is read
        // directly.
        double ema50 = ema.getValue((int) ema.stream().count() - 1).doubleValue();
        logger.info("EMA 50, Minute Timeframe: " + df.format(ema50));


        // step 2 - check vix set

        // get vix
        ContractHelper contractHelper = new ContractHelper();
        logger.info("Validate: " + contractHelper.get_VIX_index().symbol());
        ArrayList<ContractDetails> contractDetails_vix;
        ContractDetails vix_contract_details = null;
        contractDetails_vix = ibOrderHandler.fetchContractDetailsSynchronously(contractHelper.get_VIX_index());
        // Same VIX lookup as vix_below_40: an empty result throws NoSuchElementException from
        // getFirst(), and a null first entry throws the RuntimeException below.
        vix_contract_details = contractDetails_vix.getFirst();
        if (vix_contract_details == null) {
            throw new RuntimeException("could not find the VIX");
        }
        logger.info("Validated: " + vix_contract_details.longName());
        TradeBotModules tradeBotModules = new TradeBotModules();
        double vixPrice = tradeBotModules.getAndPrintUnderlyingPrice(logger, ibOrderHandler, contractHelper.get_VIX_index(), vix_contract_details);
        // Inclusive bound: a VIX of exactly 40 still passes.
        if (vixPrice <= 40) {
            valid_vix = true;
        }

        // step 3 - put all together, check set
        // market check
        if (marketState == "long") {
            // marketState holds the same string literal it is compared with, and Java interns
            // string literals, so this identity comparison is true and the gate passes on every
            // call.
            valid_market_state = true;
        }

        // above ma check
        if (last_price > smaValue) {
            above_ma = true;
        }

        // above ema check
        if (last_price > ema50) {
            // The daily close, not a minute close, is compared with the minute EMA(50); e.g. a
            // daily close of 5100 and a minute EMA of 5095 pass.
            above_ema = true;
        }

        // Example: close 5100 above SMA50 4950, above minute EMA 5095, and VIX 18 give true. A VIX
        // of 41 alone turns the result false.
        if (valid_market_state && above_ema && above_ma && valid_vix) {
            valid = true;
        }


        return valid;
    }



    /**
     * Compares the newest daily close with an EMA whose period the caller chooses, returning true
     * only when the close is strictly above it. Both numbers are logged at INFO.
     */
    public boolean above_EMA(Logger log, EWrapperImpl ibClient, ContractDetails cds, int ema_value) {
        // get historcal data
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            // Same midnight US/Eastern stamping as the other daily checks, written as one
            // expression; unlike the earlier daily checks this loop also copies bar volume, which
            // no indicator here reads.
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofDays(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        // ema_value becomes the EMA bar count, e.g. 21 yields the 21-day EMA and the log line
        // reads EMA 21.
        EMAIndicator indicator = new EMAIndicator(closePrice, ema_value);
        double lastPrice = closePrice.getValue(((int)closePrice.stream().count()-1)).doubleValue();
        double ema = indicator.getValue(((int)indicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("EMA " + ema_value + ": " + priceFormat.format(ema));
        // Strictly above: equality returns false.
        if (lastPrice > ema) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the newest daily close with the 5-day simple average that includes it and returns
     * true when the close is higher. Example: closes 100, 102, 101, 103, 109 average 103, so 109
     * passes.
     */
    public boolean above_5SMA(Logger log, EWrapperImpl ibClient, ContractDetails cds) { 
        boolean tradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofDays(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        SMAIndicator smaIndicator = new SMAIndicator(lastPriceIndicator, 5);
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        double sma = smaIndicator.getValue(((int)smaIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("SMA 5: " + priceFormat.format(sma));
        if (lastPrice > sma) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Compares the two newest daily closes and returns true when the newest is strictly lower;
     * both are logged at INFO.
     */
    public boolean below_yesterday_close(Logger log, EWrapperImpl ibClient, ContractDetails cds) { 
        boolean tradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofDays(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        // count - 2 is the second-newest bar, so the series needs at least two daily bars for this
        // comparison.
        double yesterdayPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-2)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Yesterday Price: " + priceFormat.format(yesterdayPrice));
        log.info("Last Price: " + priceFormat.format(lastPrice));
        // Equal closes return false; yesterday 4500.00 and last 4499.75 return true.
        if (lastPrice < yesterdayPrice) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Tests whether the newest daily bar has risen by more than percent from its own open. The
     * threshold is open × (1 + percent / 100), and the newest close must be strictly above it.
     */
    public boolean intraday_change_positive_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("check if intraday move up at least: " + percent + "%");
        boolean TradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofDays(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        OpenPriceIndicator openPriceIndicator = new OpenPriceIndicator(series);
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        // Open and close both come from the newest daily bar, so the move is measured within that
        // bar and not from the previous day's close.
        double openPrice = openPriceIndicator.getValue(((int)openPriceIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        // percent is in percent units: open 5000 and percent 0.5 give 5000 × 1.005 = 5025, so a
        // last price of 5030 passes and 5025 does not. A negative percent puts the threshold below
        // the open.
        double check = openPrice * (1 + (percent / 100));  // calculate min price
        log.info("Open Price: " + priceFormat.format(openPrice));
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("Min Price: " + priceFormat.format(check));
        if (lastPrice > check) {
            log.info("Green, Last obove min price.");
            TradeCondition = true;
        }
        return TradeCondition;
    }

    /**
     * Looks for a 1-minute close crossing up through the lower Bollinger band at the newest bar,
     * with a 200-bar SMA as middle and a 200-bar standard deviation. It then confirms twice, five
     * seconds apart, through isStillInBBands, and returns "Bull" only when all three hold,
     * otherwise an empty string. A call can sleep about ten seconds and makes up to three history
     * requests.
     */
    public String reentry_1m_bbands200_with_time_cond(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBarsLong(cds.contract(), 0);
        // The three log lines read size()-3 through size()-1, so the history call must return at
        // least three bars.
        log.info(barList.get(barList.size() - 3).close() + " " + barList.get(barList.size() - 3).time());
        log.info(barList.get(barList.size() - 2).close() + " " + barList.get(barList.size() - 2).time());
        log.info(barList.get(barList.size() - 1).close() + " " + barList.get(barList.size() - 1).time());
        // create new ta4j bar series
        BarSeries ts = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar b : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(b.time(), formatter);
            Instant endInstant = zdt.toInstant(); // Convert to Instant
            ts.addBar(ts.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(endInstant)
                    .openPrice(b.open())
                    .highPrice(b.high())
                    .lowPrice(b.low())
                    .closePrice(b.close())
                    .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(ts);
        // Middle band is SMA(200) of closes; both bands are offset from it by a multiple of the
        // 200-bar standard deviation computed just below.
        SMAIndicator sma = new SMAIndicator(close, 200);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(close, 200);
        BollingerBandsMiddleIndicator bbm = new BollingerBandsMiddleIndicator(sma);
        // With ta4j's default multiplier of 2 the lower band is middle − 2 × sd: SMA 5000 and sd 4
        // give 4992, and the upper band built next gives 5008.
        BollingerBandsLowerIndicator bbl = new BollingerBandsLowerIndicator(bbm, sd);
        double bblVal = bbl.getValue(((int)bbl.stream().count()-1)).doubleValue();
        log.info("BBL: " + priceFormat.format(bblVal));
        BollingerBandsUpperIndicator bbu = new BollingerBandsUpperIndicator(bbm, sd);
        double bbuVal = bbu.getValue(((int)bbu.stream().count()-1)).doubleValue();
        log.info("BBU: " + priceFormat.format(bbuVal));
        // rules
        var crossedBbuRule = new CrossedUpIndicatorRule(close, bbl);
        // The rule is built on close and bbl. It holds when the newest close is above the lower
        // band and the last earlier close not equal to the band was below it, e.g. closes 4990
        // then 4994 against a band near 4992.
        if (crossedBbuRule.isSatisfied((int)close.stream().count()-1)) {
            log.info("prices crossed into BBands from below");
            // wait 5 seconds, expect price to remain in bbands
            try {
                // Five-second pause before the first recheck; an interrupt is rethrown as a
                // RuntimeException and ends the check without a result.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Each recheck fetches fresh bars and recomputes the bands. An empty string means the
            // newest close is no longer strictly between them, and the method returns empty at
            // once.
            if (isStillInBBands(ibClient, cds, log).isEmpty()) {
                return "";
            }
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (isStillInBBands(ibClient, cds, log).isEmpty()) {
                return "";
            }
            return "Bull";  // price stayed inside the bands on both rechecks
        } else {
            return "";
        }
    }

    /**
     * Rebuilds the 1-minute series and the 200-bar bands of reentry_1m_bbands200_with_time_cond
     * from a new history request. Returns "Bull" when the newest close lies strictly between the
     * lower and upper band, otherwise an empty string.
     */
    private String isStillInBBands(EWrapperImpl ibClient, ContractDetails cds, Logger log) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBarsLong(cds.contract(), 0);
        // As in the caller, these log lines need at least three bars in the fresh history.
        log.info(barList.get(barList.size() - 3).close() + " " + barList.get(barList.size() - 3).time());
        log.info(barList.get(barList.size() - 2).close() + " " + barList.get(barList.size() - 2).time());
        log.info(barList.get(barList.size() - 1).close() + " " + barList.get(barList.size() - 1).time());
        // create new ta4j series
        BarSeries ts = new BaseBarSeriesBuilder().withName("SPX")
        .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar b : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(b.time(), formatter);
            Instant endInstant = zdt.toInstant(); // Convert to Instant
            ts.addBar(ts.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(endInstant)
                .openPrice(b.open())
                .highPrice(b.high())
                .lowPrice(b.low())
                .closePrice(b.close())
                .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(ts);
        SMAIndicator sma = new SMAIndicator(close, 200);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(close, 200);
        BollingerBandsMiddleIndicator bbm = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bbl = new BollingerBandsLowerIndicator(bbm, sd);
        double bblVal = bbl.getValue(((int)bbl.stream().count()-1)).doubleValue();
        log.info("BBL: " + priceFormat.format(bblVal));
        BollingerBandsUpperIndicator bbu = new BollingerBandsUpperIndicator(bbm, sd);
        double bbuVal = bbu.getValue(((int)bbu.stream().count()-1)).doubleValue();
        log.info("BBU: " + priceFormat.format(bbuVal));
        // rules
        double lastClosePrice = close.getBarSeries().getLastBar().getClosePrice().doubleValue();
        // A close exactly on either band counts as outside: with bands at 4992 and 5008, a close
        // of 4992 returns empty and 4992.25 returns Bull.
        if (lastClosePrice > bblVal && lastClosePrice < bbuVal) {
            return "Bull";
        } else {
            return "";
        }
    }

    /**
     * Overload without contract details, with the same VIX lookup, null guard, INFO log line and
     * inclusive 40 bound as the three-argument vix_below_40.
     */
    public boolean vix_below_40(Logger log, EWrapperImpl ibClient) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        boolean tradeCondition = false;
        // check VIX
        ContractHelper c3 = new ContractHelper();
        log.info("Validate: " + c3.get_VIX_index().symbol());
        ContractDetails cds = ibClient.fetchContractDetailsSynchronously(c3.get_VIX_index()).getFirst();
        if (cds == null) {
            throw new RuntimeException("could not find the VIX");
        }
        log.info("Validated: " + cds.longName());
        TradeBotModules underlyingModule = new TradeBotModules();
        double vix = underlyingModule.getAndPrintUnderlyingPrice(log, ibClient, c3.get_VIX_index(), cds);
        log.info("VIX: : " + priceFormat.format(vix));
        if (vix <= 40) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Parameterised VIX check. It resolves the index through Helpers.validateContractWithRetry
     * instead of a single lookup, prices it through TradeBotModules and returns true when the
     * price is at most vixValue.
     */
    public boolean vix_below_value(Logger log, EWrapperImpl ibClient, int vixValue) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        Helpers h = new Helpers();
        ContractHelper c = new ContractHelper();
        ContractDetails cds = h.validateContractWithRetry(ibClient, log, c.get_VIX_index());
        TradeBotModules m = new TradeBotModules();
        double vix = m.getAndPrintUnderlyingPrice(log, ibClient, c.get_VIX_index(), cds);
        // Inclusive: with vixValue 30 a VIX of 30.00 passes and 30.01 fails. The int bound is
        // widened to double for the comparison.
        if (vix <= vixValue) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates with a bound of 30, so it inherits the retrying lookup and the inclusive
     * comparison of vix_below_value.
     */
    public boolean vix_below_30(Logger log, EWrapperImpl ibClient) {
        return vix_below_value(log, ibClient, 30);
    }

    /**
     * Returns true when three conditions hold on 1-minute bars: EMA(10) leads EMA(40) by at least
     * crossDistance, EMA(10) rose on each of its last two steps, and EMA(10) crossed above EMA(40)
     * at one of the ten newest bars.
     */
    public boolean check_ema10_just_crossed_above_ema40_with_dist(Logger log, EWrapperImpl ibClient, ContractDetails cds, double crossDistance) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        // The 1-minute history strings carry date, time and zone id; volume is copied into each
        // bar as well, though no indicator here reads it.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema10 = new EMAIndicator(close, 10);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema10Now = ema10.getValue(((int)ema10.stream().count()-1)).doubleValue();
        log.info("M1, EMA 10: " + priceFormat.format(ema10Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        // Holds at an index where EMA(10) is above EMA(40) and, at the last earlier index where
        // they differed, EMA(10) was below.
        var crossedEmaRule = new CrossedUpIndicatorRule(ema10, ema40);
        // Two-bar window with strength 1.0: both of the last two changes of EMA(10) must be
        // increases.
        var ema10RisingRule = new IsRisingRule(ema10, 2, 1.0);

        // Distance and rising tests come first and only then the cross search. Example: EMA10
        // 4502.3 and EMA40 4501.6 with crossDistance 0.5 give a gap of 0.7 that passes; with
        // crossDistance 1.0 it fails and no search runs.
        if ( ema10Now - ema40Now >= crossDistance  && ema10RisingRule.isSatisfied(((int)ema10.stream().count()-1))) {  // ema10 is ahead some, bullish trend
            log.info("ema10 ema40 distance bullish");
            // i runs 1..10, testing indices count-1 down to count-10, newest first. The first
            // match returns true, so a cross eleven or more bars back does not count.
            for (int i = 1; i <= 10; i++) {
                if (crossedEmaRule.isSatisfied(((int)ema10.stream().count()-i))) {
                    log.info("ema10 crossed above ema40 in last 10 bars");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the two-day 1-minute history requested with a true flag and returns true only when
     * RSI(14) crosses above 30 at the newest bar. The previous and current RSI are logged at INFO.
     */
    public boolean check_rsi_indicator(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(close, 14);
        // count - 2 is the bar before the newest, so at least two bars are needed for this log
        // line.
        double rsiNowLast = rsi.getValue(((int)rsi.stream().count()-2)).doubleValue();
        log.info("RSI14 prev.: " + priceFormat.format(rsiNowLast));
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        log.info("RSI14: " + priceFormat.format(rsiNow));
        var cross30_buyRule = new CrossedUpIndicatorRule(rsi, 30);

        // Example: previous RSI 28.7 and current 31.4 give true; previous 31.0 and current 35.0
        // give false because the cross happened earlier.
        if ( cross30_buyRule.isSatisfied(((int)rsi.stream().count()-1))) {
            log.info("RSI14 crossed above 30");
            return true;
        }
        return false;
    }

    /**
     * Average true range over 10 one-minute bars from the two-day history, read at the newest bar
     * and returned as a price distance. It is logged only when the flag is set.
     */
    public double get_ATR(Logger log, EWrapperImpl ibClient, ContractDetails cds, boolean logging) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // True range per bar is the largest of high − low, |high − previous close| and |low −
        // previous close|. ATR(10) smooths these over 10 bars, so the result is in the contract's
        // price units, e.g. 1.85 index points.
        ATRIndicator atr = new ATRIndicator(series, 10);
        double atrValue = atr.getValue(((int)atr.stream().count()-1)).doubleValue();
        // Math.abs leaves a positive ATR unchanged and turns any negative result into its
        // magnitude.
        atrValue = Math.abs(atrValue);
        if (logging) {
            log.info("ATR 10: " + priceFormat.format(atrValue));
        }
        return atrValue;
    }

    /**
     * Bearish mirror of check_ema10_just_crossed_above_ema40_with_dist on 1-minute bars. EMA(10)
     * minus EMA(40) must be at most crossDistance, EMA(10) must have fallen on each of its last
     * two steps, and EMA(10) must have crossed below EMA(40) at one of the ten newest bars.
     */
    public boolean check_ema10_just_crossed_below_ema40_with_dist(Logger log, EWrapperImpl ibClient, ContractDetails cds, double crossDistance) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema10 = new EMAIndicator(close, 10);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema10Now = ema10.getValue(((int)ema10.stream().count()-1)).doubleValue();
        log.info("M1, EMA 10: " + priceFormat.format(ema10Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        // Holds at an index where EMA(10) is below EMA(40) and, at the last earlier index where
        // they differed, EMA(10) was above.
        var crossedEmaRule = new CrossedDownIndicatorRule(ema10, ema40);
        // ema10RisingRule holds an IsFallingRule: with a two-bar window and strength 1.0, both of
        // the last two changes of EMA(10) must be decreases.
        var ema10RisingRule = new IsFallingRule(ema10, 2, 1.0);

        // The difference is signed, so a gap below needs a negative crossDistance. With
        // crossDistance −0.5, EMA10 4498.9 and EMA40 4499.6 give −0.7 and pass, while a gap of
        // −0.3 fails. A positive crossDistance would also admit EMA10 above EMA40.
        if ( ema10Now - ema40Now <= crossDistance  && ema10RisingRule.isSatisfied(((int)ema10.stream().count()-1))) {  // ema10 is below by the distance, bearish trend
            log.info("ema10 ema40 distance bearish");
            // Same ten-index search as the bullish version, newest first, returning on the first
            // match.
            for (int i = 1; i <= 10; i++) {
                if (crossedEmaRule.isSatisfied(((int)ema10.stream().count()-i))) {
                    log.info("ema10 crossed below ema40 in last 10 bars");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain position test with no cross or distance: true when EMA(10) is strictly above EMA(40)
     * on the newest 1-minute bar. Equal values take the false branch and log ema10 below ema40.
     */
    public boolean check_ema10_above_ema40(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema10 = new EMAIndicator(close, 10);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema10Now = ema10.getValue(((int)ema10.stream().count()-1)).doubleValue();
        log.info("M1, EMA 10: " + priceFormat.format(ema10Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        if (ema10Now > ema40Now) {
            log.info("ema10 above ema40");
            return true;
        } else {
            log.info("ema10 below ema40");
            return false;
        }
    }
}
