/*
 * Evaluates trade conditions by pulling bars and quotes through the EWrapperImpl client, turning
 * the bars into ta4j bar series and reading indicator values or rules at the newest bar. Most
 * methods follow one path: fetch a bar list, parse each bar's time string into an Instant, add the
 * bars to a fresh series, build indicators on it, and compare the newest values to return a
 * boolean or a short signal string. A second group reads VIX-family prices through ContractHelper,
 * TradeBotModules, OrderHelper and the client. No series or indicator is kept between calls, so
 * each call sends new requests through the client. The only state held by the object is the shared
 * two-decimal formatter pair.
 */
package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Bar;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.EmptyRecord;
import de.ralteno.twsorderbot.utils.LogFrame2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.ta4j.core.BarSeries;
import org.ta4j.core.BaseBarSeriesBuilder;
import org.ta4j.core.Rule;
import org.ta4j.core.indicators.ATRIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.adx.MinusDIIndicator;
import org.ta4j.core.indicators.adx.PlusDIIndicator;
import org.ta4j.core.indicators.averages.EMAIndicator;
import org.ta4j.core.indicators.averages.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.bollinger.PercentBIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.indicators.helpers.OpenPriceIndicator;
import org.ta4j.core.indicators.numeric.NumericIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.num.Num;
import org.ta4j.core.rules.CrossedDownIndicatorRule;
import org.ta4j.core.rules.CrossedUpIndicatorRule;
import org.ta4j.core.rules.IsFallingRule;
import org.ta4j.core.rules.IsRisingRule;
import org.ta4j.core.rules.OverIndicatorRule;
import org.ta4j.core.rules.UnderIndicatorRule;

/**
 * methods that calculate technical indicators
 * and evaluate trade conditions based on parameters
 */
public class TechnIndicators {
    
    /**
     * US symbols fix the decimal separator to a dot whatever the machine locale is, so logged
     * prices always read like 1234.50 and never 1234,50.
     */
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
    /**
     * Shared by the methods that do not build their own formatter; "#0.00" always prints at least
     * one integer digit and exactly two decimals, for example 0.5 becomes "0.50" and 18.456
     * becomes "18.46". DecimalFormat is not synchronized, so calls from several threads at once
     * need outside coordination.
     */
    DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
    
    /**
     * Looks up the contract's details, wraps the first detail in an OptionQuote and sends it
     * through the client's batch price request, then reads last and mark price from the first
     * answer. The log parameter is not used here. Used by getVix9D and checkBackwardation.
     */
    public double getPriceOfContract(Contract contract, EWrapperImpl ibClient, Logger log) {
        // get price for one specific contract
        ArrayList<ContractDetails> currentContractDetails = ibClient.fetchContractDetailsSynchronously(contract);
        // getFirst throws NoSuchElementException when the lookup returns no details; only the
        // first detail is priced even when the contract matches several.
        ContractDetails currentContractDetail = currentContractDetails.getFirst();
        ArrayList<OptionQuote> requestList = new ArrayList<>();
        requestList.add(new OptionQuote(currentContractDetail));
        ArrayList<OptionQuote> aList = ibClient.requestLastPriceForManyOptionsSync(requestList);
        double lastPrice = aList.getFirst().lastPrice;
        double markPrice = aList.getFirst().markPrice;
        double currentPrice;
        // A last price of exactly zero is taken as "no trade price", and the mark price is used
        // instead; a negative last price is still returned as is.
        if (lastPrice != 0) {
            currentPrice = lastPrice;
        } else {
            currentPrice = markPrice;
        }
        // Worked example: 18.456 becomes 1845.6 after multiplying, Math.round gives 1846, and
        // dividing by 100.0 yields 18.46. The division must use 100.0 so the result stays a
        // double.
        currentPrice = Math.round(currentPrice * 100.0) / 100.0; // round to 2 decimal points
        return currentPrice;
    }

    /**
     * Validates the VIX index contract built by ContractHelper, logs its long name, and gets the
     * price through TradeBotModules.getAndPrintUnderlyingPrice. The value is returned unrounded,
     * unlike getVix3M and getPriceOfContract.
     */
    public double getVix(Logger log, EWrapperImpl ibClient) {
        ContractHelper c3 = new ContractHelper();
        log.info("Validate: " + c3.get_VIX_index().symbol());
        ContractDetails cds = ibClient.fetchContractDetailsSynchronously(c3.get_VIX_index()).getFirst();
        if (cds == null) {
            throw new RuntimeException("could not find the VIX");
        }
        log.info("Validated: " + cds.longName());
        TradeBotModules underlyingModule = new TradeBotModules();
        double vix = underlyingModule.getAndPrintUnderlyingPrice(log, ibClient, c3.get_VIX_index(), cds);
        return vix;
    }

    /**
     * Prices the VIX3M index from a fast tick-data request; OrderHelper.get_most_accurate_price
     * picks the value from the tick answer, and the result is rounded to two decimals like
     * getPriceOfContract. A lookup with no details throws from getFirst before any price is
     * requested.
     */
    public double getVix3M(Logger log, EWrapperImpl ibClient) {
        ContractHelper c3 = new ContractHelper();
        ContractDetails cds = ibClient.fetchContractDetailsSynchronously(c3.get_VIX3M_index()).getFirst();
        log.info("Validated: " + cds.longName());
        OrderHelper orderHelper = new OrderHelper();
        double vix3m = orderHelper.get_most_accurate_price(ibClient.requestOptionTickDataForSingleStockOrIndexSyncFast(cds.contract()));
        vix3m = Math.round(vix3m * 100.0) / 100.0; // round to 2 decimal points
        return vix3m;
    }

    /**
     * Builds the VIX9D index contract by hand (security type IND, exchange CBOE) rather than
     * through ContractHelper, then prices it with getPriceOfContract, so it gets the same
     * last-or-mark choice and two-decimal rounding.
     */
    public double getVix9D(Logger log, EWrapperImpl ibClient) {
        Contract c = new Contract();
        c.secType("IND");
        c.symbol("VIX9D");
        c.exchange("CBOE");
        double vix9d = getPriceOfContract(c, ibClient, log);
        // A zero or negative price is only logged as severe; the caller still receives it and must
        // decide how to treat a non-positive value.
        if (vix9d <= 0) {
            log.severe("invalid vix price: " + vix9d);
        }
        return vix9d;
    }
    
    /**
     * Compares the first two VIX futures returned by the lookup and reports true when the first is
     * priced above the second. The client's market data type is switched to 3 for the two price
     * requests and set back to 1 afterwards, with one-second pauses around the switch.
     */
    public boolean checkBackwardation(Logger log, EWrapperImpl ibClient) {
        log.fine("check vix backwardation");
        double front_contract_vix_price = 0;
        double second_contract_vix_price = 0;
        Contract c = new Contract();
        c.secType("FUT");
        c.symbol("VIX");
        c.tradingClass("VX");
        c.exchange("CFE");
        c.multiplier("1000");
        // The lookup contract names only symbol, trading class, exchange and multiplier, with no
        // expiry, so the client is asked for every matching VX future.
        ArrayList<ContractDetails> contractDetails = ibClient.fetchContractDetailsSynchronously(c);
        // switch to market data type 3 while the futures prices are read
        ibClient.setMarketdatatype(3);
        try {
            // Gives the client a second after the market data type switch before the first price
            // request is sent. An interrupt is rethrown as RuntimeException, and the data type
            // then stays at 3 because this pause lies outside the try-finally below.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Contract vixFrontContract = new Contract();
        // Index 0 is treated as the front contract and index 1 as the second, so the lookup must
        // return at least two details in that order; fewer than two throws
        // IndexOutOfBoundsException.
        vixFrontContract.conid(contractDetails.get(0).conid());
        vixFrontContract.exchange("CFE");
        vixFrontContract.multiplier("1000");
        vixFrontContract.symbol("VIX");
        Contract vixSecondContract = new Contract();
        vixSecondContract.conid(contractDetails.get(1).conid());
        vixSecondContract.exchange("CFE");
        vixSecondContract.multiplier("1000");
        vixSecondContract.symbol("VIX");
        // Each price goes through getPriceOfContract, which fetches the details again by conid and
        // applies the last-or-mark choice and rounding.
        try {
            front_contract_vix_price = getPriceOfContract(vixFrontContract, ibClient, log);
            second_contract_vix_price = getPriceOfContract(vixSecondContract, ibClient, log);
        } finally {
            // back to market data type 1
            ibClient.setMarketdatatype(1);
        }
        log.fine("VIX front contract: " + front_contract_vix_price);
        log.fine("VIX second contract: " + second_contract_vix_price);
        // This switch runs even when a price request throws, so type 3 does not stay in effect
        // for later requests.
        try {
            // Pauses another second after type 1 is restored, before the result is returned, so
            // the next caller's request follows the switch back.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Strictly greater: front 19.40 against second 18.90 returns true, while equal prices or
        // front 18.50 against second 19.20 return false. A price that came back as zero on both
        // sides also gives false.
        if (front_contract_vix_price > second_contract_vix_price) {
            // vix is in backwardation condition
            return true;
        } else {
            // vix is in normal market condition
            return false;
        }  
    }

    /**
     * Daily-bar trend check that returns true only when RSI(7), MACD(12,26) against its 9-period
     * EMA, +DI against -DI over 14 bars and a double-smoothed 14-bar stochastic all point up at
     * the newest bar. Each sub-result is logged at fine level.
     */
    public boolean checkO4W(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Daily bars carry only a yyyyMMdd date; each one gets midnight US/Eastern of that date as
        // its end time and a one-day period. The series rejects a bar that does not end after the
        // previous one, so the client's bars must arrive oldest first without repeated dates.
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
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(close, 7);
        // The series starts at index 0, so the value count minus one is the index of the newest
        // bar; an empty bar list gives index -1 and no newest value. The same idiom is used for
        // every indicator below.
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        boolean indicatorRSI = rsiNow > 50;
        log.fine("RSI: " + indicatorRSI);
        
        //MACD above its signal line
        MACDIndicator macd = new MACDIndicator(close, 12, 26);
        // The 9-period EMA of the MACD line is the signal line; the MACD line itself is the
        // 12-period EMA of closes minus the 26-period EMA.
        EMAIndicator macdEma = new EMAIndicator(macd, 9);
        double macdNow = macd.getValue(((int)macd.stream().count()-1)).doubleValue();
        double macdEmaNow = macdEma.getValue(((int)macdEma.stream().count()-1)).doubleValue();
        boolean indicatorMACD = macdNow > macdEmaNow;
        log.fine("MACD: " + indicatorMACD);
        
        //directional movement: +DI above -DI
        PlusDIIndicator plusDI = new PlusDIIndicator(series, 14);
        double plusDiNow = plusDI.getValue(((int)plusDI.stream().count()-1)).doubleValue();
        MinusDIIndicator minusDI = new MinusDIIndicator(series, 14);
        double minusDiNow = minusDI.getValue(((int)minusDI.stream().count()-1)).doubleValue();
        boolean indicatorDMI = plusDiNow > minusDiNow;
        log.fine("DMI / ADX: " + indicatorDMI);
        
        //smoothed stochastic above 50
        StochasticOscillatorKIndicator stochasticOscillK = new StochasticOscillatorKIndicator(series, 14);
        SMAIndicator sma = new SMAIndicator(stochasticOscillK, 3);
        SMAIndicator stochasticOscillSma = new SMAIndicator(sma, 3);
        double sosNow = stochasticOscillSma.getValue(((int)stochasticOscillSma.stream().count()-1)).doubleValue();
        boolean indicatorSOS = sosNow > 50;
        log.fine("Stochastic: " + indicatorSOS);
        
        //if all indicators are true
        if(indicatorRSI && indicatorSOS && indicatorDMI && indicatorMACD) { 
            trendCondition = true;
        }
        return trendCondition;
    }

    /**
     * Minute-chart bull check over the client's two-day minute bars: returns true only when
     * +DI(10) is above -DI(10) and, at the same newest bar, ADX(10) has just crossed above
     * -DI(10). The three values are logged with two decimals.
     */
    public boolean checkADX1MinChartBull(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        // Intraday bar times have the form "yyyyMMdd HH:mm:ss" followed by a zone id, which the VV
        // pattern letter parses.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar candle : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(candle.time(), formatter);
            LocalDateTime ldt = zdt.toLocalDateTime();
            // The zone is dropped and the wall-clock time is stored as if it were UTC, so the
            // series keeps exchange clock times; ordering still works because all bars share one
            // zone.
            Instant instant = ldt.toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(instant)
                    .openPrice(candle.open())
                    .highPrice(candle.high())
                    .lowPrice(candle.low())
                    .closePrice(candle.close())
                    .volume(candle.volume().longValue())
                    .build());
        }
        // The last bar is read through getEndIndex here, which gives the same index as the count
        // idiom used elsewhere.
        ADXIndicator adxIndicator = new ADXIndicator(series, 10);
        Num adxValue = adxIndicator.getValue(series.getEndIndex());
        log.info("ADX: " + priceFormat.format(adxValue.doubleValue()));
        PlusDIIndicator plusDI = new PlusDIIndicator(series, 10);
        Num plusDIValue = plusDI.getValue(series.getEndIndex());
        log.info("DI+ " + priceFormat.format(plusDIValue.doubleValue()));
        MinusDIIndicator minusDI = new MinusDIIndicator(series, 10);
        Num minusDIValue = minusDI.getValue(series.getEndIndex());
        log.info("DI- " + priceFormat.format(minusDIValue.doubleValue()));
        // A cross-up rule is satisfied at an index when ADX is above -DI there and was at or below
        // it on the bar before, so it fires only on the bar where the crossing happens, not on
        // later bars.
        var crossedUpRule = new CrossedUpIndicatorRule(adxIndicator, minusDI);
        var plusDiRule = new OverIndicatorRule(plusDI, minusDI);
        // Both rules are checked at the newest bar only; a crossing one bar earlier already makes
        // the result false.
        if (plusDiRule.isSatisfied(series.getEndIndex()) && crossedUpRule.isSatisfied(series.getEndIndex())) {
            trendCondition = true;
        } 
        return trendCondition;
    }
    
    /**
     * Mirror of the bull check for a downtrend: returns true when +DI(10) is below -DI(10) and ADX
     * has just crossed above +DI at the newest bar. Values are logged with String.valueOf, so they
     * are unrounded here.
     */
    public boolean checkADX1MinChartBear(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar candle : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(candle.time(), formatter);
            LocalDateTime ldt = zdt.toLocalDateTime();
            Instant instant = ldt.toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .endTime(instant)
                    .openPrice(candle.open())
                    .highPrice(candle.high())
                    .lowPrice(candle.low())
                    .closePrice(candle.close())
                    .volume(candle.volume().longValue())
                    .build());
        }
        // The two 10s are the DI period and the ADX smoothing period; the bull check passes one
        // period and so uses the library's default for the other.
        ADXIndicator adxIndicator = new ADXIndicator(series, 10, 10);
        Num adxValue = adxIndicator.getValue(((int)adxIndicator.stream().count()-1));
        log.info("ADX: " + String.valueOf(adxValue.doubleValue()));
        PlusDIIndicator plusDI = new PlusDIIndicator(series, 10);
        double plusDIValue = plusDI.getValue(((int)plusDI.stream().count()-1)).doubleValue();
        MinusDIIndicator minusDI = new MinusDIIndicator(series, 10);
        log.info("DI+ " + plusDIValue);
        double minusDIValue = minusDI.getValue(((int)minusDI.stream().count()-1)).doubleValue();
        log.info("DI- " + minusDIValue);
        Rule crossedUpRule = new CrossedUpIndicatorRule(adxIndicator, plusDI);
        // The DI comparison uses the already extracted doubles, while the cross is evaluated by
        // the rule on the same newest index; both must hold for true.
        if (plusDIValue < minusDIValue) {
            if (crossedUpRule.isSatisfied((int)adxIndicator.stream().count()-1)) {
                trendCondition = true;
            }
        }
        return trendCondition;
    }

    /**
     * Same four-indicator daily check as checkO4W but with a faster MACD of 8 and 17 periods, and
     * without logging the sub-results. Returns true only when RSI(7) and the smoothed stochastic
     * are above 50, +DI beats -DI and MACD is above its signal.
     */
    public boolean check_7DTE_long_entry_fast(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        // get historcal data
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("TS")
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
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(close, 7);
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        boolean indicatorRSI = rsiNow > 50;
        // The shorter 8/17 pair reacts to price turns sooner than 12/26; the signal line stays at
        // 9 periods.
        MACDIndicator macd = new MACDIndicator(close, 8, 17);
        EMAIndicator macdEma = new EMAIndicator(macd, 9);
        double macdNow = macd.getValue(((int)macd.stream().count()-1)).doubleValue();
        double macdEmaNow = macdEma.getValue(((int)macdEma.stream().count()-1)).doubleValue();
        boolean indicatorMACD = macdNow > macdEmaNow;
        PlusDIIndicator plusDI = new PlusDIIndicator(series, 14);
        double plusDiNow = plusDI.getValue(((int)plusDI.stream().count()-1)).doubleValue();
        MinusDIIndicator minusDI = new MinusDIIndicator(series, 14);
        double minusDiNow = minusDI.getValue(((int)minusDI.stream().count()-1)).doubleValue();
        boolean indicatorDMI = plusDiNow > minusDiNow;
        StochasticOscillatorKIndicator stochasticOscillK = new StochasticOscillatorKIndicator(series, 14);
        SMAIndicator sma = new SMAIndicator(stochasticOscillK, 3);
        SMAIndicator stochasticOscillSma = new SMAIndicator(sma, 3);
        double sosNow = stochasticOscillSma.getValue(((int)stochasticOscillSma.stream().count()-1)).doubleValue();
        boolean indicatorSOS = sosNow > 50;
        //if all indicators are true
        if(indicatorRSI && indicatorSOS && indicatorDMI && indicatorMACD) { 
            trendCondition = true;
        } 
        return trendCondition;
    }

    /**
     * Reports whether the daily MACD(12,26) is above its 9-period EMA signal line at the newest
     * bar, logging both values with two decimals through the shared formatter.
     */
    public boolean check_macd_default(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        // get historcal data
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
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        MACDIndicator macd = new MACDIndicator(close, 12, 26);
        EMAIndicator macdEma = new EMAIndicator(macd, 9);
        double macdNow = macd.getValue(((int)macd.stream().count()-1)).doubleValue();
        double macdEmaNow = macdEma.getValue(((int)macdEma.stream().count()-1)).doubleValue();
        log.fine("macd: " + priceFormat.format(macdNow));
        log.fine("macd signal: " + priceFormat.format(macdEmaNow));
        log.fine("MACD condition: " + (macdNow > macdEmaNow));
        // Strictly above: a MACD equal to its signal line returns false.
        if (macdNow > macdEmaNow) {
            trendCondition = true;
        }
        return trendCondition;
    }

    /**
     * Compares the newest daily close with the 7-day simple average of closes and returns true
     * only when the close is strictly higher, for example close 101.20 against SMA 100.80 gives
     * true.
     */
    public boolean above_7SMA(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean tradeCondition = false;
        // get historcal data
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
        // The SMA averages the last seven closes including the newest one, so today's close pulls
        // the average toward itself.
        SMAIndicator smaIndicator = new SMAIndicator(lastPriceIndicator, 7);
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        double sma = smaIndicator.getValue(((int)smaIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("SMA 7: " + priceFormat.format(sma));
        if (lastPrice > sma) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Returns true when the newest daily close is strictly above the EMA of closes with the
     * caller's period ema_value; period and both values are logged.
     */
    public boolean above_EMA(Logger log, EWrapperImpl ibClient, ContractDetails cds, int ema_value) {
        // get historcal data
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
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        // ema_value must be a positive period; a larger value weighs older closes more and follows
        // price more slowly.
        EMAIndicator indicator = new EMAIndicator(closePrice, ema_value);
        double lastPrice = closePrice.getValue(((int)closePrice.stream().count()-1)).doubleValue();
        double ema = indicator.getValue(((int)indicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("EMA " + ema_value + ": " + priceFormat.format(ema));
        if (lastPrice > ema) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the newest daily close with the SMA of closes over sma_value bars, logging both and
     * the outcome.
     */
    public boolean above_SMA(Logger log, EWrapperImpl ibClient, ContractDetails cds, int sma_value) { 
        log.info("check if above daily SMA" + sma_value);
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
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        SMAIndicator indicator = new SMAIndicator(closePrice, sma_value);
        double lastPrice = closePrice.getValue(((int)closePrice.stream().count()-1)).doubleValue();
        double sma = indicator.getValue(((int)indicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("SMA" + sma_value + ": " + priceFormat.format(sma));
        // Unlike above_7SMA and above_5SMA, this test is inclusive: a close exactly equal to the
        // average counts as above and returns true.
        if (lastPrice >= sma) {
            log.info("last above SMA" + sma_value);
            return true;
        } else {
            log.info("last below SMA" + sma_value);
            return false;
        }  
    }    

    /**
     * Checks whether the newest daily bar has risen at least percent above its own open, using the
     * bar's open and close. percent is given in percent units, so 1.5 means 1.5 %.
     */
    public boolean intraday_min_move_up_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("check if move up at least: " + percent + " %");
        boolean tradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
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
        // Only the newest bar is used; an empty bar list leaves no last bar to read.
        org.ta4j.core.Bar todaysBar = series.getLastBar();
        double openPrice = todaysBar.getOpenPrice().doubleValue();
        double lastPrice = todaysBar.getClosePrice().doubleValue();
        log.info("open: " + priceFormat.format(openPrice));
        log.info("last: " + priceFormat.format(lastPrice));
        // Worked example: open 100 and percent 1 give a minimum of 101; a close of 100.80 logs
        // "last below min" and returns false, a close of 101.30 returns true. A negative percent
        // sets the minimum below the open.
        double minPrice = openPrice * (1 + (percent / 100));
        log.info("min price: " + priceFormat.format(minPrice));
        if (lastPrice < minPrice) {
            log.info("last below min");
        } else {
            tradeCondition = true;
            log.info("last above min");
        }
        return tradeCondition;
    }

    /**
     * Opposite of the min move check: returns true while the newest daily bar's close is still
     * strictly below open times (1 + percent/100), so a day that has already run up too far is
     * rejected.
     */
    public boolean intraday_max_move_up_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("intraday move up check: " + percent);
        boolean tradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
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
        org.ta4j.core.Bar todaysBar = series.getLastBar();
        double openPrice = todaysBar.getOpenPrice().doubleValue();
        double lastPrice = todaysBar.getClosePrice().doubleValue();
        log.info("open: " + priceFormat.format(openPrice));
        log.info("last: " + priceFormat.format(lastPrice));
        // Worked example: open 200 and percent 2 give 204; a close of 203 returns true, a close of
        // 204 or more returns false.
        double maxPrice = openPrice * (1 + (percent / 100));
        log.info("max price: " + priceFormat.format(maxPrice));
        if (lastPrice < maxPrice) {
            tradeCondition = true;
            log.info("ok: last below max price");
        } else {
            log.info("last above max price");
        }
        return tradeCondition;
    }

    /**
     * Returns the highest close or highest high among today's 5-minute bars whose begin time lies
     * between the given start and end clock times. Progress goes to the LogFrame2 window when
     * frameLog is true and to the logger otherwise; the OHLC debug lines go to the logger in that
     * case.
     */
    public double high_price_of_timerange(Logger log, EWrapperImpl ibClient, ContractDetails cds, LogFrame2 logFrame, int start_hour, int start_minute, int end_hour, int end_minute, boolean use_candle_close, boolean frameLog) {  
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        if (frameLog) {
            logFrame.printLogAndUI("Get High Price of Range from " + start_hour + "h" + start_minute + " to " + end_hour + "h" + end_minute);
        } else {
            log.info("Get High Price of Range from " + start_hour + "h" + start_minute + " to " + end_hour + "h" + end_minute);
        }
        // 5-minute bars are built with a begin time rather than an end time, so the time window
        // below is matched against when each bar starts.
        ArrayList<Bar> bars = ibClient.getHistoricalData5MinBars(cds.contract(),1);
        BarSeries series = new BaseBarSeriesBuilder()
            .withName("SPX")
            .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar bar : bars) {
            ZonedDateTime zdt = ZonedDateTime.parse(bar.time(), formatter);
            LocalDateTime ldt = zdt.toLocalDateTime();
            Instant instant = ldt.toInstant(ZoneOffset.UTC);  // drops the zone, local time is stored as UTC
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(5))
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        Helpers h = new Helpers();
        // nowZonedDateTime supplies both today's date and the clock time whose hour and minute are
        // replaced; the local clock of that value is what the bar times are compared with.
        ZonedDateTime zdtdt = h.nowZonedDateTime();
        LocalDateTime todaysDate = zdtdt.toLocalDateTime().truncatedTo(ChronoUnit.DAYS);
        // Both limits are moved back five seconds so that isAfter and isBefore behave as inclusive
        // and exclusive bounds. Example for 9:30 to 10:00: start becomes just before 9:30, so the
        // 9:30 bar is kept, and end becomes just before 10:00, so the 10:00 bar is dropped and the
        // 9:55 bar is the last one.
        LocalTime startTimeLocalTime = zdtdt.toLocalTime().withHour(start_hour).withMinute(start_minute).withSecond(0).minusSeconds(5);
        LocalTime endTimeLocalTime = zdtdt.toLocalTime().withHour(end_hour).withMinute(end_minute).withSecond(0).minusSeconds(5);
        // Keeps only bars whose begin time falls on today's date by truncating both sides to whole
        // days, so bars from earlier days in the request are dropped before the time filter.
        List<org.ta4j.core.Bar> barList = series.getBarData().stream()
            .filter(bar -> bar.getZonedBeginTime().toLocalDateTime().truncatedTo(ChronoUnit.DAYS)
            .equals(todaysDate))
            .toList();
        // Filter for bars between startTime and endTime
        List<org.ta4j.core.Bar> todaysCandles = barList.stream()
            .filter(bar -> bar.getZonedBeginTime().toLocalTime().isAfter(startTimeLocalTime))
            .filter(bar -> bar.getZonedBeginTime().toLocalTime().isBefore(endTimeLocalTime))
            .toList();
        // debug log 
        if (frameLog) {
            // Debug output of every bar in the window, logged only when frameLog is true.
            for (org.ta4j.core.Bar b3 : todaysCandles) {
                log.info(b3.getZonedBeginTime().toLocalDateTime().toString() + " " 
                + "OHLC " + priceFormat.format(b3.getOpenPrice().doubleValue()) + " "
                + priceFormat.format(b3.getHighPrice().doubleValue()) + " " 
                + priceFormat.format(b3.getLowPrice().doubleValue()) + " " 
                + priceFormat.format(b3.getClosePrice().doubleValue()));
            }
        }
        // highest price of the bars within the range
        double price;
        // When no bar falls inside the window, for example before the start time or on a day
        // without bars, orElseThrow raises NoSuchElementException and no price is returned.
        if (use_candle_close) { // use candle closing price
            price = todaysCandles.stream()
                .max(Comparator.comparing(org.ta4j.core.Bar::getClosePrice))
                .orElseThrow(NoSuchElementException::new)
                .getClosePrice()
                .doubleValue();
        } else {  // use candle high price
            price = todaysCandles.stream()
                .max(Comparator.comparing(org.ta4j.core.Bar::getHighPrice))
                .orElseThrow(NoSuchElementException::new)
                .getHighPrice()
                .doubleValue();
        }
        // The found price is reported on the same channel as the opening message.
        if (frameLog) {
            logFrame.printLogAndUI("High Price of the Range: " + priceFormat.format(price));
        } else {
            log.info("High Price of the Range: " + priceFormat.format(price));
        }
        return price;
    }

    /**
     * Returns true while the newest daily bar's close is still strictly above open times (1 -
     * percent/100), so a day that has fallen too far from its open is rejected.
     */
    public boolean intraday_max_move_down_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("intraday move down check: " + percent);
        boolean tradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series").build();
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
        org.ta4j.core.Bar todaysBar = series.getLastBar();
        double openPrice = todaysBar.getOpenPrice().doubleValue();
        double lastPrice = todaysBar.getClosePrice().doubleValue();
        log.info("open: " + priceFormat.format(openPrice));
        log.info("last: " + priceFormat.format(lastPrice));
        // Worked example: open 50 and percent 4 give a floor of 48; a close of 48.60 returns true,
        // a close of 47.50 logs "last below min price" and returns false.
        double minPrice = openPrice * (1 - (percent / 100));
        log.info("min price: " + priceFormat.format(minPrice));
        if (lastPrice > minPrice) {
            tradeCondition = true;
            log.info("ok: last above min price");
        } else {
            log.info("last below min price");
        }
        return tradeCondition;
    }

    /**
     * Looks up the stock for symbol in USD, loads one year of daily bars and logs a stochastic
     * rebound signal, the close against EMAs 50, 150 and 200, and strong support zones within 5 %
     * below the close. Every path returns the newly created EmptyRecord; all findings reach only
     * the log.
     */
    public EmptyRecord support_finder(Logger log, EWrapperImpl ibClient, String symbol) {
        log.info(symbol);
        EmptyRecord resultObject = new EmptyRecord();
        
        ContractHelperETF c = new ContractHelperETF();
        Helpers h = new Helpers();
        Contract symbolCon = c.get_con_stk_generic(symbol, "USD");
        ContractDetails symbolCds;
        // A validation failure of any kind ends the method early with the empty result, before any
        // bar data is requested.
        try {
            symbolCds = h.validateContractWithRetry(ibClient, log, symbolCon);
        } catch (Exception e1) {
            return resultObject;
        }
        
        // historical day time frame one year
        ArrayList<Bar> bars = ibClient.getHistoricalDataDailyByTimeframe(ibClient.getCurrentTickerId(), symbolCds.contract(), "1 Y");
        BarSeries series = new BaseBarSeriesBuilder()
            .withName("Series")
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
        // Stochastic 10,3,3: raw %K over 10 days, smoothed by two 3-day averages, read at the
        // newest bar.
        StochasticOscillatorKIndicator stochasticOscillK = new StochasticOscillatorKIndicator(series, 10);
        SMAIndicator sma = new SMAIndicator(stochasticOscillK, 3);
        SMAIndicator stochasticOscillSma = new SMAIndicator(sma, 3);
        Num sosNow = stochasticOscillSma.getValue(series.getEndIndex());
        log.info("Stoch 10 3 3: " + priceFormat.format(sosNow.doubleValue()));
        
        // lowest stochastic value of the last 5 bars under 15
        int minUnder = 15;
        // The lowest smoothed stochastic over the last five bars is tested against 15; the signal
        // needs that low under 15 and the current value above 15, meaning the value dipped below
        // 15 recently and has since come back above it.
        LowestValueIndicator bbLowest = new LowestValueIndicator(stochasticOscillSma, 5);
        var buyRule = new UnderIndicatorRule(bbLowest, minUnder);
        boolean okay = buyRule.isSatisfied(series.getEndIndex()); 
        if (sosNow.doubleValue() > 15.0 && okay) {
            log.info("Signal");
        }
        // price & stats
        ClosePriceIndicator priceClose = new ClosePriceIndicator(series);
        double price = priceClose.getValue(series.getEndIndex()).doubleValue();
        log.info("Price: " + price);
        // A 200-period EMA over one year of daily bars has barely more history than its period, so
        // its early values lean on the first bars.
        EMAIndicator ema50 = new EMAIndicator(priceClose, 50);
        double ema50Now = ema50.getValue(series.getEndIndex()).doubleValue();
        log.info("EMA 50: " + priceFormat.format(ema50Now));
        EMAIndicator ema150 = new EMAIndicator(priceClose, 150);
        double ema150Now = ema150.getValue(series.getEndIndex()).doubleValue();
        log.info("EMA 150: " + priceFormat.format(ema150Now));
        EMAIndicator ema200 = new EMAIndicator(priceClose, 200);
        double ema200Now = ema200.getValue(series.getEndIndex()).doubleValue();
        log.info("EMA 200: " + priceFormat.format(ema200Now));
        // Only logs when the close is strictly above all three EMAs; nothing else depends on it.
        if (price > ema50Now && price > ema150Now && price > ema200Now) {
            log.info("price above emas 50 150 200");
        }
        

        // The band for nearby support reaches 5 % under the close: for a close of 200 the floor is
        // 190, so a zone centered at 195 is reported and one at 188 is not.
        double delta5Percent = price * 0.95;
        // compute pivots
        var pivots = PivotFinder.pivots(series, 2, 2);
        // The pivots come from PivotFinder with 2 bars on each side, and are logged before
        // clustering.
        log.info(String.valueOf(pivots.stream().toList()));

        // cluster pivots into candidate zones
        List<PivotFinder.Zone> allZones = PivotFinder.clusterZones(pivots, 0.015);

        // print zones with a strength above 2
        for (PivotFinder.Zone z : allZones) {
            // Only zones with a strength above 2 are logged; 0.015 passed to clusterZones is the
            // clustering tolerance used to group pivots into zones.
            if (z.strength() > 2) {
                log.info(priceFormat.format(z.center()) + " " + String.valueOf(z.strength()));
                
                // Both bounds are strict: a zone centered exactly at the close or exactly at the
                // 95 % floor is not reported as support.
                if (z.center() > delta5Percent && z.center() < price) {
                    log.info("support in -5% distance");
                }
            }
        }
        
        // No branch writes into resultObject, so callers receive the same empty record as on the
        // early return.
        return resultObject;
    }

    /**
     * Returns true when the newest daily close is strictly above the 5-day simple average of
     * closes, logging both values.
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
     * Returns true when the newest daily close is strictly below the close of the bar before it.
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
        // Reading the value count minus two needs at least two bars; a single bar gives index -1.
        double yesterdayPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-2)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        log.info("Yesterday Price: " + priceFormat.format(yesterdayPrice));
        log.info("Last Price: " + priceFormat.format(lastPrice));
        if (lastPrice < yesterdayPrice) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Returns true when the newest daily close is strictly above open times (1 + percent/100), for
     * example open 80 and percent 2.5 give 82, so a close of 82.10 passes and 82 exactly fails.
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
        double openPrice = openPriceIndicator.getValue(((int)openPriceIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        // Same threshold formula as intraday_min_move_up_percent, but this one requires strictly
        // above while that one also accepts equality.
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
     * Returns true when the newest daily close is strictly below open times (1 + percent/100), the
     * upper limit of an allowed intraday rise; nothing is logged about the outcome.
     */
    public boolean intraday_change_max_move_up_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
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
        double openPrice = openPriceIndicator.getValue(((int)openPriceIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        double check = openPrice * (1 + (percent / 100));  // calculate max price
        log.info("Open Price: " + priceFormat.format(openPrice));
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("Max Price: " + priceFormat.format(check));
        // Example: open 120 and percent 1 give 121.20; a close of 121 passes, 121.20 or more
        // fails.
        if (lastPrice < check) {
            TradeCondition = true;
        }
        return TradeCondition;
    }
    
    /**
     * Measures the overnight gap by comparing today's open with yesterday's close and returns true
     * while the open stays strictly below yesterday's close times (1 + percent/100).
     */
    public boolean overnight_max_move_up_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("check max overnight move up condition");
        log.info("max move up: " + percent + "%");
        boolean TradeCondition = false;
        ArrayList<Bar> bars = ibClient.getHistoricalData(ibClient.getCurrentTickerId(), cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            // These bars get the midnight Instant as their begin time, so each daily bar spans
            // from that midnight forward one day.
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofDays(1))
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        OpenPriceIndicator openPriceIndicator = new OpenPriceIndicator(series);
        // Yesterday's close is the second newest bar's close, so the series needs at least two
        // bars.
        double yesterdayClosePrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-2)).doubleValue();
        double openPrice = openPriceIndicator.getValue(((int)openPriceIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        // Worked example: yesterday's close 400 and percent 0.5 give 402; an open of 401 returns
        // true, an open of 403 returns false.
        double check = yesterdayClosePrice * (1 + (percent / 100));  // calculate max price
        log.info("Open Price: " + priceFormat.format(openPrice));
        log.info("Yesterday Close Price: " + priceFormat.format(yesterdayClosePrice));
        log.info("Max Price: " + priceFormat.format(check));
        if (openPrice < check) {
            TradeCondition = true;
            log.info("indicator positive");
        } else {
            log.info("indicator negative");
        }
        return TradeCondition;
    }

    /**
     * Returns true when today's open is strictly above yesterday's close times (1 + percent/100),
     * meaning the market gapped up by more than percent overnight.
     */
    public boolean overnight_min_move_up_percent(Logger log, EWrapperImpl ibClient, ContractDetails cds, double percent) {
        log.info("check overnight min move up condition");
        log.info("min move up: " + percent + "%");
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
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        OpenPriceIndicator openPriceIndicator = new OpenPriceIndicator(series);
        double yesterdayClosePrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-2)).doubleValue();
        double openPrice = openPriceIndicator.getValue(((int)openPriceIndicator.stream().count()-1)).doubleValue();
        // format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);

        // Example: yesterday's close 400 and percent 1 give 404; an open of 405 returns true. A
        // negative percent such as -1 gives 396, turning the check into a limit on the gap down.
        double check = yesterdayClosePrice * (1 + (percent / 100));  // calculate min price
        log.info("Open Price: " + priceFormat.format(openPrice));
        log.info("Yesterday Close Price: " + priceFormat.format(yesterdayClosePrice));
        log.info("Min Price: " + priceFormat.format(check));
        if (openPrice > check) {
            TradeCondition = true;
            log.info("indicator positive");
        } else {
            log.info("indicator negative");
        }
        return TradeCondition;
    }

    /**
     * Minute-chart re-entry check: returns "Bull" when the newest close has just crossed back
     * above the lower 200-period Bollinger band and the price is still inside the bands on two
     * rechecks five seconds apart, otherwise an empty string. A positive call blocks for at least
     * ten seconds.
     */
    public String reentry_1m_bbands200_with_time_cond(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBarsLong(cds.contract(), 0);
        // Logs the last three raw bars, so the client must return at least three bars or an
        // IndexOutOfBoundsException is thrown before any indicator is built.
        log.info(barList.get(barList.size() - 3).close() + " " + barList.get(barList.size() - 3).time());
        log.info(barList.get(barList.size() - 2).close() + " " + barList.get(barList.size() - 2).time());
        log.info(barList.get(barList.size() - 1).close() + " " + barList.get(barList.size() - 1).time());
        // create new ta4j bar series
        BarSeries ts = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        // Unlike the converters that drop the zone, these bars keep their true Instant by honoring
        // the parsed zone; bars get no period or volume.
        for (Bar b : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(b.time(), formatter);
            Instant endInstant = zdt.toInstant(); // Convert to Instant
            ts.addBar(ts.barBuilder()
                    .endTime(endInstant)
                    .openPrice(b.open())
                    .highPrice(b.high())
                    .lowPrice(b.low())
                    .closePrice(b.close())
                    .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(ts);
        // Middle band is the 200-bar SMA of closes; upper and lower bands lie the standard
        // deviation of the same 200 closes, times the library's default factor, above and below
        // it.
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
        var crossedBbuRule = new CrossedUpIndicatorRule(close, bbl);
        // Fires only on the bar where the close moves from at or below the lower band to above it;
        // one bar later the rule no longer holds.
        if (crossedBbuRule.isSatisfied((int)close.stream().count()-1)) {
            log.info("prices crossed into BBands from below");
            // wait 5 seconds, expect price to remain in bbands
            try {
                // An interrupt during the wait is rethrown unchecked, ending the check without a
                // result.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Each recheck fetches fresh minute bars and rebuilds the bands, so it sees any bar
            // completed during the wait.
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
            // Both rechecks must pass; a price that left the bands on either of them already
            // returned an empty string.
            return "Bull";  // price stayed inside the bands on both rechecks
        } else {
            return "";
        }
    }
    
    /**
     * Rebuilds the same 200-bar Bollinger bands on fresh minute bars and returns "Bull" when the
     * newest close lies strictly between the lower and upper band, or an empty string otherwise.
     * Used only by the re-entry check above.
     */
    private String isStillInBBands(EWrapperImpl ibClient, ContractDetails cds, Logger log) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBarsLong(cds.contract(), 0);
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
        // Strict bounds: a close exactly on either band counts as outside.
        if (lastClosePrice > bblVal && lastClosePrice < bbuVal) {
            return "Bull";
        } else {
            return "";
        }
    }

    /**
     * Minute-chart long signal: the newest close must be above EMA 20, the 5,3,3 stochastic must
     * have crossed above 20 on one of the last ten bars, and the current stochastic value must be
     * below 80.
     */
    public boolean zeroDTETA_EMA(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBars(cds.contract(), 0);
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
                    .endTime(endInstant)
                    .openPrice(b.open())
                    .highPrice(b.high())
                    .lowPrice(b.low())
                    .closePrice(b.close())
                    .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(ts);
        double lastCandleClose = ts.getLastBar().getClosePrice().doubleValue();
        String lastCandleTime = ts.getLastBar().getEndTime().toString();
        log.info("Last Close Price of candle: " + priceFormat.format(lastCandleClose) + " at: " + lastCandleTime);
        EMAIndicator ema = new EMAIndicator(close, 20);
        double emaValueLive20 = ema.getValue(((int)ema.stream().count()-1)).doubleValue();
        log.info("EMA 20: " + priceFormat.format(emaValueLive20));
        // rule for stoch 5, 3, 3
        StochasticOscillatorKIndicator stochasticOscillK = new StochasticOscillatorKIndicator(ts, 5);
        SMAIndicator sma = new SMAIndicator(stochasticOscillK, 3);
        SMAIndicator stochasticOscillSma = new SMAIndicator(sma, 3);
        double sosVal = stochasticOscillSma.getValue(((int)stochasticOscillSma.stream().count()-1)).doubleValue();
        log.info("Stoch 5 3 3: " + priceFormat.format(sosVal));
        // Compares the smoothed stochastic with the constant 20; it holds on the bar where the
        // value moves from at or below 20 to above it.
        var stochRule = new CrossedUpIndicatorRule(stochasticOscillSma, 20);
        if (lastCandleClose > emaValueLive20) {
            log.info("close of the bar crossed above the ema 20");
            // i from 0 to 9 checks the newest index and the nine before it. Example: with 100
            // values it tests indexes 99 down to 90, so at least ten bars are needed for every
            // index to be valid.
            for (int i = 0; i < 10; i++) {
                if (stochRule.isSatisfied((int)stochasticOscillSma.stream().count()-(1+i))) {
                    log.info("stoch 533 crossed above 20 in last 10 bars");
                    // The under-80 test uses the newest value, so it is the same on every pass;
                    // the loop can only return true when a crossing is found and the current value
                    // is below 80.
                    if (sosVal < 80) {
                        log.info("stoch 533 current bar is < 80");
                        log.info("valid signal");
                        return true;
                    }
                }
            }   
        }
        return false;
    }
    
    /**
     * Returns true when the newest one-minute close is strictly above the 20-period EMA of closes,
     * for example close 4501.5 against EMA 4500.9.
     */
    public boolean zeroDTETA_Price_over_EMA20(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // historical data
        ArrayList<Bar> barList = ibClient.getHistoricalData1MinBars(cds.contract(), 0);
        // create new ta4j bar series
        BarSeries ts = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar b : barList) {
            ZonedDateTime zdt = ZonedDateTime.parse(b.time(), formatter);
            Instant endInstant = zdt.toInstant(); // Convert to Instant
            ts.addBar(ts.barBuilder()
                    .endTime(endInstant)
                    .openPrice(b.open())
                    .highPrice(b.high())
                    .lowPrice(b.low())
                    .closePrice(b.close())
                    .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(ts);
        double lastCandleClose = ts.getLastBar().getClosePrice().doubleValue();
        String lastCandleTime = ts.getLastBar().getEndTime().toString();
        log.info("Last Close Price of candle: " + priceFormat.format(lastCandleClose) + " at: " + lastCandleTime);
        EMAIndicator ema = new EMAIndicator(close, 20);
        double emaValueLive20 = ema.getValue(((int)ema.stream().count()-1)).doubleValue();
        log.info("EMA 20: " + priceFormat.format(emaValueLive20));
        // rules
        if (lastCandleClose > emaValueLive20) {
            log.info("crossed above the ema 20");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates the VIX index and gets its price through TradeBotModules; returns true when the
     * VIX is at most 40, so exactly 40 still counts as below.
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
        // Inclusive test: a VIX of 40.00 returns true, 40.01 returns false.
        if (vix <= 40) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Like vix_below_40 with a caller-supplied limit: true when the VIX is at or below vixValue.
     * Validation goes through Helpers.validateContractWithRetry instead of a single details
     * request.
     */
    public boolean vix_below_value(Logger log, EWrapperImpl ibClient, int vixValue) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        Helpers h = new Helpers();
        ContractHelper c = new ContractHelper();
        ContractDetails cds = h.validateContractWithRetry(ibClient, log, c.get_VIX_index());
        TradeBotModules m = new TradeBotModules();
        double vix = m.getAndPrintUnderlyingPrice(log, ibClient, c.get_VIX_index(), cds);
        // Inclusive comparison; with vixValue 20, a VIX of 20.00 returns true.
        if (vix <= vixValue) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true when the VIX is strictly above vixValue; a VIX exactly at the limit returns
     * false, so this and vix_below_value never both return true for the same price and limit.
     */
    public boolean vix_above_value(Logger log, EWrapperImpl ibClient, int vixValue) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        Helpers h = new Helpers();
        ContractHelper c = new ContractHelper();
        log.info("Validate: " + c.get_VIX_index().symbol());
        ContractDetails cds = h.validateContractWithRetry(ibClient, log, c.get_VIX_index());
        log.info("Validated: " + cds.longName());
        TradeBotModules m = new TradeBotModules();
        double vix = m.getAndPrintUnderlyingPrice(log, ibClient, c.get_VIX_index(), cds);
        if (vix > vixValue) {
            return true;
        } else {
            return false;
        }
    }    

    /**
     * Returns true when the VIX is at or above 15; validation goes through the retrying helper,
     * and the price is logged with two decimals.
     */
    public boolean vix_above_15(Logger log, EWrapperImpl ibClient) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        boolean tradeCondition = false;
        // check VIX
        ContractHelper c = new ContractHelper();
        Helpers h = new Helpers();
        Contract vixCon = c.get_VIX_index();
        log.info("Validate: " + vixCon.symbol());
        ContractDetails cds = h.validateContractWithRetry(ibClient, log, vixCon);
        log.info("Validated: " + cds.longName());
        TradeBotModules underlyingModule = new TradeBotModules();
        double vix = underlyingModule.getAndPrintUnderlyingPrice(log, ibClient, c.get_VIX_index(), cds);
        log.info("VIX: : " + priceFormat.format(vix));
        // Inclusive: 15.00 returns true, 14.99 returns false.
        if (vix >= 15) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Same four-indicator long check as check_7DTE_long_entry_fast, applied to 5-minute bars
     * instead of daily ones, with RSI(7), MACD(8,17) against a 9-period signal, DI over 14 bars
     * and the 14,3,3 stochastic.
     */
    public boolean check_long_entry_fast_5min_chart(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        boolean trendCondition = false;
        // 5 min bar series
        ArrayList<Bar> bars = ibClient.getHistoricalData5MinBars(cds.contract(), 0);
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar bar : bars) {
            // The parsed zone is kept when converting to an Instant, so bar end times are true
            // instants and carry no period or volume.
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                    .endTime(instant)
                    .openPrice(bar.open())
                    .highPrice(bar.high())
                    .lowPrice(bar.low())
                    .closePrice(bar.close())
                    .build());
        }
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(close, 7);
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        boolean indicatorRSI = rsiNow > 50;
        MACDIndicator macd = new MACDIndicator(close, 8, 17);
        EMAIndicator macdEma = new EMAIndicator(macd, 9);
        double macdNow = macd.getValue(((int)macd.stream().count()-1)).doubleValue();
        double macdEmaNow = macdEma.getValue(((int)macdEma.stream().count()-1)).doubleValue();
        boolean indicatorMACD = macdNow > macdEmaNow;
        PlusDIIndicator plusDI = new PlusDIIndicator(series, 14);
        double plusDiNow = plusDI.getValue(((int)plusDI.stream().count()-1)).doubleValue();
        MinusDIIndicator minusDI = new MinusDIIndicator(series, 14);
        double minusDiNow = minusDI.getValue(((int)minusDI.stream().count()-1)).doubleValue();
        boolean indicatorDMI = plusDiNow > minusDiNow;
        StochasticOscillatorKIndicator stochasticOscillK = new StochasticOscillatorKIndicator(series, 14);
        SMAIndicator sma = new SMAIndicator(stochasticOscillK, 3);
        SMAIndicator stochasticOscillSma = new SMAIndicator(sma, 3);
        double sosNow = stochasticOscillSma.getValue(((int)stochasticOscillSma.stream().count()-1)).doubleValue();
        boolean indicatorSOS = sosNow > 50;
        if(indicatorRSI && indicatorSOS && indicatorDMI && indicatorMACD) { 
            trendCondition = true;
        }
        return trendCondition;
    }

    /**
     * Classifies the 5-minute market as "L" when momentum points up and returns "undefined" in
     * every other case; no short state is produced.
     */
    public String market_state_5m_sclap(Logger log, EWrapperImpl ibClient, ContractDetails cds){
        String marketState = "undefined";
        ArrayList<Bar> bars = ibClient.getHistoricalData5MinBars(cds.contract(), 0);
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                    .endTime(instant)
                    .openPrice(bar.open())
                    .highPrice(bar.high())
                    .lowPrice(bar.low())
                    .closePrice(bar.close())
                    .build());
        }
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        RSIIndicator rsiIndicator = new RSIIndicator(close, 7);
        double indicatorRSI = rsiIndicator.getValue(((int)rsiIndicator.stream().count()-1)).doubleValue();
        // With 2 bars and strength 1.0, the RSI must have risen on every step across the last two
        // bars, not merely on balance.
        var rsi7_rising = new IsRisingRule(rsiIndicator, 2, 1.0);
        // macd
        MACDIndicator macd = new MACDIndicator(close, 8, 21);
        EMAIndicator macdEma = new EMAIndicator(macd, 5);
        double macdNow = macd.getValue(((int)macd.stream().count()-1)).doubleValue();
        double macdEmaNow = macdEma.getValue(((int)macdEma.stream().count()-1)).doubleValue();
        // dmi
        PlusDIIndicator plusDiIndicator = new PlusDIIndicator(series, 10);
        double plusDiNow = plusDiIndicator.getValue(((int)plusDiIndicator.stream().count()-1)).doubleValue();
        MinusDIIndicator minusDiIndicator = new MinusDIIndicator(series, 10);
        double minusDiNow = minusDiIndicator.getValue(((int)minusDiIndicator.stream().count()-1)).doubleValue();
        // adx
        ADXIndicator adxIndicator = new ADXIndicator(series, 10);
        double adxNow = adxIndicator.getValue(((int)adxIndicator.stream().count()-1)).doubleValue();
        var adx_rising = new IsRisingRule(adxIndicator, 2, 1.0);
        
        // All five tests must hold at the newest bar: RSI(7) above 40 and rising, ADX(10) rising,
        // +DI(10) strictly above -DI(10), and MACD(8,21) strictly above its 5-period EMA signal.
        if (indicatorRSI > 40 && adx_rising.isSatisfied(((int)adxIndicator.stream().count()-1)) && rsi7_rising.isSatisfied(((int)rsiIndicator.stream().count()-1)) && plusDiNow > minusDiNow &&  macdNow > macdEmaNow) {
            marketState = "L";
        }
        return marketState;
    }

    /**
     * Returns "Long" when the one-minute EMA 20 is at or above EMA 40 and "Short" otherwise;
     * values are logged at fine level through the shared formatter.
     */
    public String check_0DTE_METF(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        // check EMAs for long or short condition
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema20 = new EMAIndicator(close, 20);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema20Now = ema20.getValue(((int)ema20.stream().count()-1)).doubleValue();
        log.fine("M1, EMA 20: " + priceFormat.format(ema20Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.fine("M1, EMA 40: " + priceFormat.format(ema40Now));
        // A tie between the two averages resolves to "Long".
        if (ema20Now >= ema40Now) {
            return "Long";
        } else {
            return "Short";
        }
    }

    /**
     * Returns true when the one-minute EMA 5 is strictly above EMA 40; an exact tie takes the
     * false branch and logs the bearish message.
     */
    public boolean ema5_above_ema40(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toInstant();
            series.addBar(series.barBuilder()
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema5 = new EMAIndicator(close, 5);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema5Now = ema5.getValue(((int)ema5.stream().count()-1)).doubleValue();
        log.info("M1, EMA 5: " + priceFormat.format(ema5Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        // The "##.00" pattern drops a leading zero, so a value below 1 prints as ".50".
        if (ema5Now > ema40Now) {
            log.info("ema5 > ema40, -> bullish");
            return true;
        } else {
            log.info("ema40 > ema5, -> bearish");
            return false;
        }
    }
    
    /**
     * Returns true when the one-minute EMA 5 is strictly above EMA 11, logging both averages; a
     * tie returns false.
     */
    public boolean ema5_above_ema11(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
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
        EMAIndicator ema5 = new EMAIndicator(close, 5);
        EMAIndicator ema11 = new EMAIndicator(close, 11);
        double ema5Now = ema5.getValue(((int)ema5.stream().count()-1)).doubleValue();
        log.info("M1, EMA 5: " + priceFormat.format(ema5Now));
        double ema11Now = ema11.getValue(((int)ema11.stream().count()-1)).doubleValue();
        log.info("M1, EMA 11: " + priceFormat.format(ema11Now));
        if (ema5Now > ema11Now) {
            log.info("ema5 > ema11");
            return true;
        } else {
            log.info("ema11 > ema5");
            return false;
        }
    }

    /**
     * Returns true when the one-minute EMA 5 is strictly above EMA 9, logging both averages; a tie
     * returns false.
     */
    public boolean ema5_above_ema9(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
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
        EMAIndicator ema5 = new EMAIndicator(close, 5);
        EMAIndicator ema9 = new EMAIndicator(close, 9);
        double ema5Now = ema5.getValue(((int)ema5.stream().count()-1)).doubleValue();
        log.info("M1, EMA 5: " + priceFormat.format(ema5Now));
        double ema9Now = ema9.getValue(((int)ema9.stream().count()-1)).doubleValue();
        log.info("M1, EMA 9: " + priceFormat.format(ema9Now));
        if (ema5Now > ema9Now) {
            log.info("ema5 > ema9");
            return true;
        } else {
            log.info("ema9 > ema5");
            return false;
        }
    }

    /**
     * Minute-chart MACD scalp trigger over two days of bars: returns "Signal_Long" when, at the
     * newest bar, MACD(12,26) is above its 9-period signal, the signal is below -1, and the
     * histogram has just crossed above 0.10; otherwise "No_Signal".
     */
    public String check_scalp_macd(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            // Bar times drop their zone and are stored as UTC wall-clock begin times, matching the
            // other two-day minute series in this class.
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toLocalDateTime().toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicator
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        MACDIndicator macd = new MACDIndicator(close, 12, 26);
        // The signal line is the 9-period EMA of MACD, and the histogram is MACD minus that signal
        // line.
        EMAIndicator signal = macd.getSignalLine(9);
        NumericIndicator hist = macd.getHistogram(9);
        var ema_up_rule = new OverIndicatorRule(macd, signal);
        var macd_over_set_value_rule = new UnderIndicatorRule(signal, -1);  // signal line under threshold
        var hist_over0_rule = new OverIndicatorRule(signal, 0);
        var macd_hist_cross_rule = new CrossedUpIndicatorRule(hist, 0.10);
        var macd_hist_negative_cross_rule = new CrossedDownIndicatorRule(hist, 0);
        // Only the first, second and fourth rules are combined, and the combined rule is evaluated
        // at the newest index alone.
        var composedRule = ema_up_rule.and(macd_over_set_value_rule).and(macd_hist_cross_rule);
        // Worked example: previous histogram -0.05, current 0.12, signal -1.30; the histogram
        // crossed above 0.10, the signal is below -1, and MACD is -1.18, above the signal, so
        // "Signal_Long" is returned.
        if (composedRule.isSatisfied(close.getBarSeries().getEndIndex())) {
            return "Signal_Long";
        } else {
            return "No_Signal";
        }

    }

    /**
     * Returns true when EMA 10 leads EMA 40 by at least crossDistance, EMA 10 rose over the last
     * two bars, and EMA 10 crossed above EMA 40 somewhere in the last ten bars.
     */
    public boolean check_ema10_just_crossed_above_ema40_with_dist(Logger log, EWrapperImpl ibClient, ContractDetails cds, double crossDistance) {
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
        var crossedEmaRule = new CrossedUpIndicatorRule(ema10, ema40);
        var ema10RisingRule = new IsRisingRule(ema10, 2, 1.0);

        // Example: crossDistance 0.5 with EMA 10 at 4501.2 and EMA 40 at 4500.6 gives a gap of
        // 0.6, which passes; a gap of 0.4 fails before the cross search.
        if ( ema10Now - ema40Now >= crossDistance  && ema10RisingRule.isSatisfied(((int)ema10.stream().count()-1))) {  // ema10 is ahead some, bullish trend
            log.info("ema10 ema40 distance bullish");
            // i from 1 to 10 tests the newest index and the nine before it, so a crossing up to
            // nine bars ago still counts.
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
     * Returns true when RSI(14) on two days of minute bars crossed above 30 on the newest bar; the
     * previous and current RSI values are logged.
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
        double rsiNowLast = rsi.getValue(((int)rsi.stream().count()-2)).doubleValue();
        log.info("RSI14 prev.: " + priceFormat.format(rsiNowLast));
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        log.info("RSI14: " + priceFormat.format(rsiNow));
        var cross30_buyRule = new CrossedUpIndicatorRule(rsi, 30);

        // Fires only on the crossing bar: previous RSI 28.4 and current 31.2 returns true, while
        // previous 31.2 and current 33.0 returns false.
        if ( cross30_buyRule.isSatisfied(((int)rsi.stream().count()-1))) {
            log.info("RSI14 crossed above 30");
            return true;
        }
        return false;
    }
    
    /**
     * Parameterised version of check_rsi_indicator: RSI period rsi_value and threshold
     * cross_value, true only when the RSI crossed above the threshold on the newest minute bar.
     */
    public boolean check_rsi_crossed_above_minut_chart(Logger log, EWrapperImpl ibClient, ContractDetails cds, int rsi_value, int cross_value) {
        log.info("check if RSI" + rsi_value + " crossed up above " + cross_value);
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
        RSIIndicator rsi = new RSIIndicator(close, rsi_value);
        double rsiNowLast = rsi.getValue(((int)rsi.stream().count()-2)).doubleValue();
        log.info("RSI prev.: " + priceFormat.format(rsiNowLast));
        double rsiNow = rsi.getValue(((int)rsi.stream().count()-1)).doubleValue();
        log.info("RSI: " + priceFormat.format(rsiNow));
        // The threshold is a constant indicator; the rule needs the previous RSI at or below
        // cross_value and the current one above it.
        var cross30_buyRule = new CrossedUpIndicatorRule(rsi, cross_value);
        if ( cross30_buyRule.isSatisfied(((int)rsi.stream().count()-1))) {
            log.info("Green, RSI crossed above " + cross_value);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the newest minute close is strictly above the SMA of closes over sma_value
     * bars, logging the close with the end time of the last bar.
     */
    public boolean check_above_sma_minute_chart(Logger log, EWrapperImpl ibClient, ContractDetails cds, int sma_value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), true);
        BarSeries series = new BaseBarSeriesBuilder().withName("series")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            // The zone is dropped and the wall-clock time stored as UTC, so the logged end time
            // shows exchange clock time with a UTC marker.
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toLocalDateTime().toInstant(ZoneOffset.UTC);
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
        ClosePriceIndicator closePriceIndicator = new ClosePriceIndicator(series);
        double lastPrice = closePriceIndicator.getValue(((int)closePriceIndicator.stream().count()-1)).doubleValue();
        log.info("Last Price: " + priceFormat.format(lastPrice) + " as of " + closePriceIndicator.getBarSeries().getLastBar().getEndTime());
        SMAIndicator sma = new SMAIndicator(closePriceIndicator, sma_value);
        double smaValue = sma.getValue(((int)sma.stream().count()-1)).doubleValue();
        log.info("SMA: " + priceFormat.format(smaValue));
        if (lastPrice > smaValue) {
            log.info("last price above the sma");
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the 10-period average true range of two days of minute bars at the newest bar,
     * logging it only when logging is true.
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
        ATRIndicator atr = new ATRIndicator(series, 10);
        double atrValue = atr.getValue(((int)atr.stream().count()-1)).doubleValue();
        // Taking the absolute value keeps the returned range non-negative for callers that use it
        // as a distance.
        atrValue = Math.abs(atrValue);
        if (logging) {
            log.info("ATR 10: " + priceFormat.format(atrValue));
        }
        return atrValue;
    }

    /**
     * Minute-chart signal including bars outside regular trading hours: returns true when EMA 10
     * just crossed above EMA 40 on the newest bar and %B(20, 2) crossed above 0 within the last 20
     * bars. ATR 10 is computed and logged but does not affect the result.
     */
    public boolean check_future_ta_indicator(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBarsAlsoGTH(cds.contract());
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
    
        // atr m1
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        ATRIndicator atr = new ATRIndicator(series, 10);
        double atrVal = atr.getValue(((int)atr.stream().count()-1)).doubleValue();
        log.info("ATR 10: " + priceFormat.format(atrVal));
        // % B m1
        PercentBIndicator percentBIndicator = new PercentBIndicator(close, 20, 2);
        double percentBVal = percentBIndicator.getValue(((int)percentBIndicator.stream().count()-1)).doubleValue();
        log.info("%B: " + priceFormat.format(percentBVal));
        // Crossing above 0 marks a close returning from below the lower band back inside the
        // bands.
        var perBRule = new CrossedUpIndicatorRule(percentBIndicator, 0);
        // ema
        EMAIndicator ema10 = new EMAIndicator(close, 10);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        double ema10Now = ema10.getValue(((int)ema10.stream().count()-1)).doubleValue();
        log.info("M1, EMA 10: " + priceFormat.format(ema10Now));
        double ema40Now = ema40.getValue(((int)ema40.stream().count()-1)).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        var crossedEmaRule = new CrossedUpIndicatorRule(ema10, ema40);
        
        // evaluate
        if (crossedEmaRule.isSatisfied(((int)ema10.stream().count()-1))) {  // bullish when ema10 just went over ema40 then check return in last 20 bars
            log.info("ema10 just crossed above ema40 -> bullish");
            // i from 1 to 20 covers the newest index and the nineteen before it, so the series
            // needs at least twenty bars.
            for (int i = 1; i <= 20; i++) {
                if (perBRule.isSatisfied(((int)percentBIndicator.stream().count()-i))) {
                    log.info("perB crossed above 0 in last 20 bars");
                    return true;
                }
            }
        }
        log.info("no signal");
        return false;
    }

    /**
     * Bearish counterpart of the cross-above check: returns true when EMA 10 minus EMA 40 is at
     * most crossDistance, EMA 10 fell over the last two bars, and EMA 10 crossed below EMA 40
     * within the last ten bars.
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
        var crossedEmaRule = new CrossedDownIndicatorRule(ema10, ema40);
        var ema10RisingRule = new IsFallingRule(ema10, 2, 1.0);

        // The gap is not negated, so crossDistance must be negative to demand EMA 10 below EMA 40:
        // with -0.5, a gap of -0.7 passes and -0.3 fails.
        if ( ema10Now - ema40Now <= crossDistance  && ema10RisingRule.isSatisfied(((int)ema10.stream().count()-1))) {  // ema10 is below by the distance, bearish trend
            log.info("ema10 ema40 distance bearish");
            // Same ten-bar window as the bullish version: the newest index and the nine before it.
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
     * Returns true when the one-minute EMA 10 is strictly above EMA 40, logging both values and
     * the outcome; a tie returns false.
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

    /**
     * Prints every bar of two days of minute data to standard output as comma-separated begin
     * time, open, high, low, close, EMA 20 and EMA 40; nothing is returned or logged.
     */
    public void emas_to_csv(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), false);
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            // The zone is dropped before storing, so the printed begin time shows the bar's
            // wall-clock time followed by a UTC marker.
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toLocalDateTime().toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema20 = new EMAIndicator(close, 20);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        // print each bar with both EMAs as a CSV line
        for (int i = 0; i <= series.getEndIndex(); i++) {
            // A new builder per bar keeps each printed line independent.
            StringBuilder sb = new StringBuilder();
            sb.append(series.getBar(i).getBeginTime().toString());
            sb.append(",");
            // Prices are appended as the series' number objects, unformatted, while the two EMAs
            // go through the two-decimal formatter.
            sb.append(series.getBar(i).getOpenPrice());
            sb.append(",");
            sb.append(series.getBar(i).getHighPrice());
            sb.append(",");
            sb.append(series.getBar(i).getLowPrice());
            sb.append(",");
            sb.append(series.getBar(i).getClosePrice());
            sb.append(",");
            // Early EMA values rest on only a few bars, so the first rows of the output are less
            // settled than later ones.
            sb.append(priceFormat.format(ema20.getValue(i).doubleValue()));
            sb.append(",");
            sb.append(priceFormat.format(ema40.getValue(i).doubleValue()));
            System.out.println(sb.toString());
        }
    }

    /**
     * Returns true when the one-minute EMA 20 is strictly above EMA 40 at the series' end index,
     * logging both values; a tie returns false.
     */
    public boolean check_ema20_above_ema40(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        // create series
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), false);
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toLocalDateTime().toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                .timePeriod(Duration.ofMinutes(1))
                .beginTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .volume(bar.volume().longValue())
                .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator ema20 = new EMAIndicator(close, 20);
        EMAIndicator ema40 = new EMAIndicator(close, 40);
        // getEndIndex is used directly here instead of the count idiom; both give the newest bar
        // for a series that starts at index 0.
        double ema20Now = ema20.getValue(((int)series.getEndIndex())).doubleValue();
        log.info("M1, EMA 20: " + priceFormat.format(ema20Now));
        double ema40Now = ema40.getValue(((int)series.getEndIndex())).doubleValue();
        log.info("M1, EMA 40: " + priceFormat.format(ema40Now));
        if (ema20Now > ema40Now) {
            log.info("ema20 above ema40");
            return true;
        } else {
            log.info("ema20 below ema40");
            return false;
        }
    }

    /**
     * Parameterised fast-over-slow EMA test on two days of minute bars; true when the EMA with
     * period ema_fast is strictly above the one with period ema_slow. Logging happens only when
     * log_results is true.
     */
    public boolean check_emas_minut_chart_fast_over_slow(Logger log, EWrapperImpl ibClient, ContractDetails cds, int ema_fast, int ema_slow, boolean log_results) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("##.00", symbols);
        ArrayList<Bar> bars = ibClient.getHistoricalData1MinBars2Days(cds.contract(), false);
        BarSeries series = new BaseBarSeriesBuilder().withName("SPX")
                .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");  // VV for zone id
        for (Bar bar : bars) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter).toLocalDateTime().toInstant(ZoneOffset.UTC);
            series.addBar(series.barBuilder()
                    .timePeriod(Duration.ofMinutes(1))
                    .beginTime(instant)
                    .openPrice(bar.open())
                    .highPrice(bar.high())
                    .lowPrice(bar.low())
                    .closePrice(bar.close())
                    .volume(bar.volume().longValue())
                    .build());
        }
        // indicators
        ClosePriceIndicator close = new ClosePriceIndicator(series);
        EMAIndicator emaFast = new EMAIndicator(close, ema_fast);
        EMAIndicator emaSlow = new EMAIndicator(close, ema_slow);
        double emaFastValLive = emaFast.getValue(((int)emaFast.stream().count()-1)).doubleValue();
        double emaSlowValLive = emaSlow.getValue(((int)emaSlow.stream().count()-1)).doubleValue();
        // Logging and the result use the same strict comparison, so the logged verdict always
        // matches the returned value.
        if (log_results) {
            log.info("EMA Fast: " + priceFormat.format(emaFastValLive));
            log.info("EMA Slow: " + priceFormat.format(emaSlowValLive));
            if (emaFastValLive > emaSlowValLive) {
                log.info("EMA Fast above EMA Slow");
            } else {
                log.info("EMA Fast below EMA Slow");
            }
        }
        if (emaFastValLive > emaSlowValLive) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the newest daily close is strictly above the 50-day SMA of closes; only
     * the SMA is logged.
     */
    public boolean above_50SMA(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormat priceFormat = new DecimalFormat("##.00");
        boolean tradeCondition = false;
        // The ticker id 123 is passed as a fixed value rather than taken from getCurrentTickerId
        // like the other daily methods.
        ArrayList<Bar> bars = ibClient.getHistoricalData(123, cds.contract());
        BarSeries series = new BaseBarSeriesBuilder().withName("Series")
        .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
            .atStartOfDay(ZoneId.of("US/Eastern"))
            .toInstant();
            series.addBar(series.barBuilder()
            .endTime(instant)
            .openPrice(bar.open())
            .highPrice(bar.high())
            .lowPrice(bar.low())
            .closePrice(bar.close())
            .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(series);
        SMAIndicator smaIndicator = new SMAIndicator(lastPriceIndicator, 50);
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        double sma = smaIndicator.getValue(((int)smaIndicator.stream().count()-1)).doubleValue();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat smaFormat = new DecimalFormat("##.00", symbols);
        log.info("SMA 50: " + smaFormat.format(sma));
        if (lastPrice > sma) {
            tradeCondition = true;
        }
        return tradeCondition;
    }

    /**
     * Combined entry filter: true only when the newest daily close is above the 50-day SMA, that
     * same daily close is above the 50-period EMA of minute closes, and the VIX is at or below 40.
     */
    public boolean check_BM_EP(Logger log, EWrapperImpl ibClient, ContractDetails cds) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat priceFormat = new DecimalFormat("#0.00", symbols);
        boolean tradeCondition = false;
        // 1st: check SMA 50 above
        ArrayList<Bar> bars = ibClient.getHistoricalData(123, cds.contract());
        BarSeries seriesDaily = new BaseBarSeriesBuilder().withName("Series")
        .build();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        for (Bar bar : bars) {
            Instant instant = LocalDate.parse(bar.time(), formatter)
                .atStartOfDay(ZoneId.of("US/Eastern"))
                .toInstant();
            seriesDaily.addBar(seriesDaily.barBuilder()
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator = new ClosePriceIndicator(seriesDaily);
        SMAIndicator smaIndicator = new SMAIndicator(lastPriceIndicator, 50);
        // lastPrice comes from the daily series and is reused below against the minute EMA, so
        // both comparisons use the same daily close.
        double lastPrice = lastPriceIndicator.getValue(((int)lastPriceIndicator.stream().count()-1)).doubleValue();
        double sma = smaIndicator.getValue(((int)smaIndicator.stream().count()-1)).doubleValue();
        log.info("Last Price: " + priceFormat.format(lastPrice));
        log.info("SMA 50, Day Timeframe: " + priceFormat.format(sma));
        // 2nd: get EMA minute timeframe
        ArrayList<Bar> bars2 = ibClient.getHistoricalData1MinBars(cds.contract());
        BarSeries seriesMinute = new BaseBarSeriesBuilder().withName("Series")
                .build();
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
        for (Bar bar : bars2) {
            Instant instant = ZonedDateTime.parse(bar.time(), formatter2).toInstant();
            seriesMinute.addBar(seriesMinute.barBuilder()
                .endTime(instant)
                .openPrice(bar.open())
                .highPrice(bar.high())
                .lowPrice(bar.low())
                .closePrice(bar.close())
                .build());
        }
        ClosePriceIndicator lastPriceIndicator2 = new ClosePriceIndicator(seriesMinute);
        // Minute bars keep their true zone-aware Instant as end time; only the newest EMA value is
        // read.
        EMAIndicator emaIndicator = new EMAIndicator(lastPriceIndicator2, 50);
        double ema = emaIndicator.getValue(((int)emaIndicator.stream().count()-1)).doubleValue();
        log.info("EMA 50, Minute Timeframe: " + priceFormat.format(ema));
        // 3rd: check vix below 40
        ContractHelper c = new ContractHelper();
        log.info("Validate: " + c.get_VIX_index().symbol());
        // The VIX is fetched last, so any failure there happens after both bar requests have
        // already been made.
        ContractDetails vixCds = ibClient.fetchContractDetailsSynchronously(c.get_VIX_index()).getFirst();
        if (vixCds == null) {
            throw new RuntimeException("could not find the VIX");
        }
        log.info("Validated: " + vixCds.longName());
        TradeBotModules m = new TradeBotModules();
        // All three tests must hold; the SMA and EMA comparisons are strict while the VIX limit is
        // inclusive, so a VIX of exactly 40 still passes.
        double vix = m.getAndPrintUnderlyingPrice(log, ibClient, c.get_VIX_index(), vixCds);
        // check all
        if (lastPrice > sma && lastPrice > ema && vix <= 40) {
            tradeCondition = true;
        }
        return tradeCondition;
    }


}
