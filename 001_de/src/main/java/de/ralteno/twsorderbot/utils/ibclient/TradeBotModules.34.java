package de.ralteno.twsorderbot.utils.ibclient;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

	LanguageStrings lang_strings;

	/**
	 * Opens a three-leg SPXW entry: a short put near delta -0.5, a long put 25 points below it,
	 * and a long call near delta 0.4 on a later expiry. It then works the combo order and places
	 * the exit for whatever quantity filled. Throws RuntimeException or NoSuchElementException
	 * whenever a precondition fails, before any order is sent.
	 */
	public void executeHKRTrade(Logger sessionLog,EWrapperImpl currentClientImpl,PropertiesConfiguration config) {

        //Contract
        final String exchange = "CBOE";
        final String symbol = "SPX";
        final String tradingClass = "SPXW";
        final String priceTick = "5cent";
        final String pricingTrigger = "HKR";
        Contract underlying =  new ContractHelper().get_SPX_index();

        //getConfig
        String accountid=config.getString("account_id");
        boolean debug=config.getBoolean("debug",false);
        // getInt, getDouble and getString without a default throw if the key is absent, so
        // account_id, contracts_multiplier and buy_price_offset must be configured.
        int contractsMultiplier=config.getInt("contracts_multiplier");
        double buyPriceOffset=config.getDouble("buy_price_offset");

        //Money formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US forces a dot separator. "##.00" prints no leading zero: 3.5 becomes "3.50",
        // 0.25 becomes ".25".
        DecimalFormat decimalFormat = new DecimalFormat("##.00",symbols);

        TradeBotModules tradeBotModules = new TradeBotModules();
        Helpers hp = new Helpers();
        OrderHelper orderHelper = new OrderHelper();

        //Check Connection
        if (!currentClientImpl.isConnected()) currentClientImpl = tradeBotModules.reconnectTWSifNotConnected(sessionLog, currentClientImpl, config);
        if (!currentClientImpl.isConnected()) throw new RuntimeException("Could not connect to TWS.");

        //get Underlying ContractDetails
        sessionLog.info("Validate: "+underlying.symbol());
        // getFirst() throws NoSuchElementException on an empty result list.
        ContractDetails underlying_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(underlying).getFirst();
        if (underlying_contractdetails == null) throw new RuntimeException("could not find the underlying");
        sessionLog.info("Validated: "+underlying_contractdetails.longName());

        //Check Market Open
        if (hp.isAfterTimeEastern(16, 00, sessionLog)) throw new RuntimeException("Underlying is not trading/ Exchange Closed.");

        //Get Underlying Price
        double underlying_price = tradeBotModules.getAndPrintUnderlyingPrice(sessionLog, currentClientImpl, underlying, underlying_contractdetails);
        //Market Condition Checks
        tradeBotModules.checkMarketCondition50SMA(sessionLog, currentClientImpl, config, underlying_contractdetails);

        //Switch Market Data to real time
        currentClientImpl.setMarketdatatype(1);

        
        //wait some time till data is written
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //Get Options from Underlying
        ArrayList<OptionChainDetails> chain_detailsList = currentClientImpl.reqOptChainGeneric(underlying_contractdetails);

        //SPXW & CBOE Chain
        Predicate<OptionChainDetails> spxwOptChain = h -> Objects.equals(h.tradingClass, tradingClass);
        Predicate<OptionChainDetails> cboeOptChain = h -> Objects.equals(h.exchange, exchange);
        // getFirst() throws if the chain list holds no SPXW class on CBOE.
        OptionChainDetails spx_optionDetails = chain_detailsList.stream().filter(spxwOptChain).filter(cboeOptChain).toList().getFirst();

        //Expiry for the put legs: 3 days on Friday, 1 day on other weekdays
        String filterExpiryDate21 = "";
        // The weekday is taken in US/Eastern, so near midnight it can differ from the local day.
        if (ZonedDateTime.now(ZoneId.of("US/Eastern")).getDayOfWeek().getValue() == DayOfWeek.FRIDAY.getValue()){
            filterExpiryDate21 = hp.getDTEString(3);
        } else {
            filterExpiryDate21 = hp.getDTEString(1);
        }
        sessionLog.fine("filter for expiry date: "+ filterExpiryDate21);
        if (spx_optionDetails.expirations.contains(filterExpiryDate21)) {
            sessionLog.info("Contracts for the expiry date found. "+filterExpiryDate21);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + filterExpiryDate21);
        }

        //Expiry for the call leg
        //that is DTE 7
        String filterExpiryDate7 = hp.getDTEString(7);
        sessionLog.fine("filter for expiry date: "+ filterExpiryDate7);
        if (spx_optionDetails.expirations.contains(filterExpiryDate7)) {
            sessionLog.info("Contracts for the expiry date found. "+filterExpiryDate7);
        } else {
            throw new RuntimeException("No Contracts found for the expiry date. " + filterExpiryDate7);
        }

        //Prepare Put strikes
        Predicate<Double> STRIKES100Below = strike -> { if (strike > (underlying_price-100)) {return true;} else return false;};
        Predicate<Double> STRIKES50Above = strike -> { if (strike < (underlying_price+50)) {return true;} else return false;};

        List<Double> strikesPut = spx_optionDetails.strikes
                .stream()
                .filter(STRIKES50Above.and(STRIKES100Below))
                .sorted()
                .collect(Collectors.toList());
        sessionLog.fine("put strikes: "+strikesPut.toString());

        //Prepare Call strikes
        Predicate<Double> STRIKES20Below = strike -> { if (strike > (underlying_price-20)) {return true;} else return false;};
        Predicate<Double> STRIKES150Above = strike -> { if (strike < (underlying_price+150)) {return true;} else return false;};


        //filter Call strikes
        List<Double> strikesCall = spx_optionDetails.strikes
                .stream()
                .filter(STRIKES20Below.and(STRIKES150Above))
                .sorted()
                .collect(Collectors.toList());
        sessionLog.fine("call strikes: "+strikesCall.toString());

        //remove strikes with open pos and order
        sessionLog.info("removing open positions and orders from the strikes. Puts");
        // Puts are checked against the short-dated expiry, calls against the 7-day one, matching
        // the legs they will be picked for.
        hp.removeOpenPositionAndOrderStrike(sessionLog, currentClientImpl, strikesPut, filterExpiryDate21, "SPX", "P");
        sessionLog.info("removing open positions and orders from the strikes done. Puts");
        
        
        sessionLog.fine("puts after filter"+strikesPut.toString());

        //remove strikes with open pos and order
        sessionLog.info("removing open positions and orders from the strikes. Calls");
        hp.removeOpenPositionAndOrderStrike(sessionLog, currentClientImpl, strikesCall, filterExpiryDate7, "SPX", "C");
        sessionLog.info("removing open positions and orders from the strikes done. Calls");
        
        sessionLog.fine("calls after filter"+strikesCall.toString());
        sessionLog.info("Search for Contracts matching the specified criteria.");


        OptionQuote targetShortPutGreeks;
        OptionQuote targetLongPutGreeks;
        OptionQuote targetLongCallGreeks;

        //search
        final boolean loop = true;
        // At most three attempts with 30 s between them, about 60 s of waiting, before the last
        // NoSuchElementException propagates.
        int imax = 3;
        int i= 0;

        // The condition is constant; the loop ends only through the break after all three legs are
        // found or through a throw.
        while (loop) {

            try {

                sessionLog.info("");
                sessionLog.info("Run Nr.: " + (i+1));

                //sort out wrong strikes
                List<OptionQuote> finnal_targetOptions_puts = hp.validateStrikesAndGetGreeksSPXW(strikesPut, "P", filterExpiryDate21, sessionLog, currentClientImpl, debug);
                List<OptionQuote> finnal_targetOptions_calls = hp.validateStrikesAndGetGreeksSPXW(strikesCall, "C", filterExpiryDate7, sessionLog, currentClientImpl, debug);

                    //Ziel Strike Short Put
                    targetShortPutGreeks = finnal_targetOptions_puts.stream()
                            .filter(h -> {if (h.getDelta() <= -0.45) {return true;} else return false;})
                            .filter(h -> {if (h.getDelta() >= -0.55) {return true;} else return false;})
                            .min(Comparator.comparingDouble(h -> Math.abs((h.getDelta()) - (-0.5))))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Short Put"));
                    sessionLog.info("SP: " + targetShortPutGreeks.getShortDescription());
                    //Zielstrike Long Put
                    double targetLongPutStrike = targetShortPutGreeks.contractDetails.contract().strike() - 25;
                    targetLongPutGreeks = finnal_targetOptions_puts.stream()
                            .filter(h ->   Objects.equals(h.contractDetails.contract().strike(), targetLongPutStrike)        )
                            .findFirst()
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put"));
                    sessionLog.info("LP: " + targetLongPutGreeks.getShortDescription());
                    //Ziel Strike Long Call
                    targetLongCallGreeks = finnal_targetOptions_calls.stream()
                            .filter(h -> {if (h.getDelta() >= 0.35) {return true;} else return false;})
                            .filter(h -> {if (h.getDelta() <= 0.45) {return true;} else return false;})
                            .min(Comparator.comparingDouble(h -> Math.abs((h.getDelta()) - (0.4))))
                            .orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Call"));
                    sessionLog.info("LC: " + targetLongCallGreeks.getShortDescription());

                break;

            } catch (NoSuchElementException e) {
                    // Pre-increment counts this failure before comparing, so the third failure
                    // rethrows.
                    if (++i == imax) {
                        throw e;
                    }
                    sessionLog.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }

        //build contract put
        ContractDetails long_put_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetLongPutGreeks.contractDetails.contract()).getFirst();
        targetLongPutGreeks.contractDetails.contract(long_put_contractdetails.contract());
        //build contract put
        ContractDetails short_put_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetShortPutGreeks.contractDetails.contract()).getFirst();
        targetShortPutGreeks.contractDetails.contract(short_put_contractdetails.contract());
        //build contract call
        ContractDetails long_call_contractdetails = currentClientImpl.fetchContractDetailsSynchronously(targetLongCallGreeks.contractDetails.contract()).getFirst();
        targetLongCallGreeks.contractDetails.contract(long_call_contractdetails.contract());

        //Requesting Data to get current prices
        OptionQuote longPutQuote=  orderHelper.getOptionDetails(targetLongPutGreeks.contractDetails,currentClientImpl);
        OptionQuote shortPutQuote = orderHelper.getOptionDetails(targetShortPutGreeks.contractDetails,currentClientImpl);
        OptionQuote longCallQuote = orderHelper.getOptionDetails(targetLongCallGreeks.contractDetails,currentClientImpl);

        //Print Quotes 
        sessionLog.info("Short Put:");
        sessionLog.info(shortPutQuote.getShortDescription());
        sessionLog.info("Long Put:");
        sessionLog.info(longPutQuote.getShortDescription());
        sessionLog.info("Long Call:");
        sessionLog.info(longCallQuote.getShortDescription());



        // Build and Place buy Order
        sessionLog.info("Build and Place buy Order");
        // The first order uses the configured contract count. Whatever this returns becomes the ID
        // that polling, repricing and cancellation follow.
        int orderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutQuote,longPutQuote,longCallQuote,symbol,contractsMultiplier,sessionLog,currentClientImpl,accountid,buyPriceOffset, 0,pricingTrigger,true,priceTick);

        //get the initiated order
        OpenOrderDetails fetchOrder = null;

        //writing loop for ticks
        int k = 0;
        // About one poll per second, so at most roughly 800 s, a little over 13 minutes, of
        // working the order.
        int kmax = 800;
        while (k < kmax) {
            k++;

            // wait until order is filles / canceld
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            //now our local order map is filled
            //search for the current order
            //check filled quantity and status

            fetchOrder = orderHelper.getOrderByOrderId(sessionLog,orderID, currentClientImpl.getOpenOrderdetails());
            // Until the order appears in the open-order map, the rest of the iteration is skipped,
            // the close-time check included.
            if (fetchOrder == null){
                continue;
            }

            // Status is logged on the first poll and then every fifth.
            if (k % 5 == 0 || k == 1) {
                sessionLog.info("Order status: "+fetchOrder.getStatus() +
                        ", filled: "+fetchOrder.getFilled() +
                        ", remaining: "+fetchOrder.getRemaining());
            }

            //aka 200 seconds aka ~ 3 min
            if (k % 200 == 0) {
                sessionLog.info("Update order with current price");
                longPutQuote = orderHelper.getOptionDetails(longPutQuote.contractDetails,currentClientImpl);
                shortPutQuote = orderHelper.getOptionDetails(shortPutQuote.contractDetails,currentClientImpl);
                longCallQuote = orderHelper.getOptionDetails(longCallQuote.contractDetails,currentClientImpl);

                fetchOrder = orderHelper.getOrderByOrderId(sessionLog,orderID, currentClientImpl.getOpenOrderdetails());
                // The size is the remaining quantity from the order just fetched, and the current
                // ID is passed in the same position where the first entry passed 0. The returned
                // ID replaces orderID for the rest of the loop.
                orderID = orderHelper.EntryHockerwithLimitOrderGeneric(shortPutQuote,longPutQuote,longCallQuote,symbol,(int)fetchOrder.getRemaining().longValue(),sessionLog,currentClientImpl,accountid,buyPriceOffset,orderID,pricingTrigger,true,priceTick);
            }

            // Status strings are compared exactly and case-sensitively.
            if (fetchOrder.getStatus().equals("Filled")) break;

            if (fetchOrder.getStatus().equals("Inactive") || fetchOrder.getStatus().equals("Cancelled")){
                sessionLog.warning("order canceled by the system");
                break;
            }

            if (hp.isAfterTimeEastern(16, 00, sessionLog)) {
                sessionLog.warning("Stock Exchange Closed.");
                break;
            }

        }
        //end writing loop for ticks

        //Check results and report on console
        if (!fetchOrder.getStatus().equals("Filled")) {
            sessionLog.info("request cancel order");
            currentClientImpl.cancelOrderbyId(orderID);
            try {
                // Gives the cancellation time to take effect before the final status is read.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        //sleep x s to give time to postions to be synced
        try {
            // Lets positions sync before their average prices are read for the notification.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //order status
        sessionLog.info("price: "+fetchOrder.getAvgFillPrice()+ ", qty: "+fetchOrder.getFilled());
        sessionLog.fine("order status: "+fetchOrder.getStatus());

        if (fetchOrder.getFilled().longValue() == 0) sessionLog.info("order not filled");
        if (fetchOrder.getFilled().longValue() > 0 && fetchOrder.getRemaining().longValue() > 0) sessionLog.info("order partial filled");
        if (fetchOrder.getStatus().equals("Filled")) sessionLog.info("order completely filled");

        // The exit is sized to the filled quantity, not to the configured contract count.
        int filledQTY_Put = (int) fetchOrder.getFilled().longValue();
        double optionsComboPositionEntry = fetchOrder.getAvgFillPrice();

        if (filledQTY_Put > 0) {
            //short put, long put, long call
            sessionLog.info("fill price of the combo: " + optionsComboPositionEntry);
            orderHelper.ExitHockerTrade(shortPutQuote,longPutQuote,longCallQuote,filledQTY_Put,sessionLog,currentClientImpl,accountid, pricingTrigger);

            //getting the open pos avg fill prices.
            Double avgPricePositionShortPut = orderHelper.getAvgPriceOfPosition(shortPutQuote.contractDetails.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            // The position's average cost is divided by the contract multiplier and rounded to
            // cents. A cost of 1234.5 with multiplier "100" gives 12.345, and Math.round(1234.5) /
            // 100 gives 12.35.
            avgPricePositionShortPut = (double) Math.round((avgPricePositionShortPut/(Double.valueOf(shortPutQuote.contractDetails.contract().multiplier())))*100)/100;

            Double avgPricePositionLongPut = orderHelper.getAvgPriceOfPosition(longPutQuote.contractDetails.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            avgPricePositionLongPut = (double) Math.round((avgPricePositionLongPut/(Double.valueOf(longPutQuote.contractDetails.contract().multiplier())))*100)/100;

            Double avgPricePositionShortCall = orderHelper.getAvgPriceOfPosition(longCallQuote.contractDetails.contract().conid(),sessionLog,currentClientImpl.getPositionsSync(sessionLog));
            avgPricePositionShortCall = (double) Math.round((avgPricePositionShortCall/(Double.valueOf(longCallQuote.contractDetails.contract().multiplier())))*100)/100;

            //telegram
            //send notification to telegram
            if (config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier tg = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append("Entry " + config.getString("nickname") + " Trade");
                sb.append(System.lineSeparator());
                sb.append("Price: "+decimalFormat.format(optionsComboPositionEntry));
                sb.append(System.lineSeparator());
                sb.append("Quantity: "+filledQTY_Put);
                sb.append(System.lineSeparator());
                sb.append(hp.buildHockerOptionStratURL(avgPricePositionLongPut,longPutQuote,avgPricePositionShortPut,shortPutQuote,avgPricePositionShortCall,longCallQuote));
                sb.append(System.lineSeparator());
                TelegramNotifier.sendMessage(config.getString("telegram_chat_id"),sb.toString(),sessionLog);
            }
        } else {
            // With no fill, the notification only reports that there was no entry.
            if (config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier tg = new TelegramNotifier();
                StringBuilder sb = new StringBuilder();
                sb.append("Entry " + config.getString("nickname") + " Trade");
                sb.append(System.lineSeparator());
                sb.append("No entry.");
                sb.append(System.lineSeparator());
                TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), sessionLog);
            }
        }

        sessionLog.info("Done.");
        try {
            // Waits 5 s before returning to the caller.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

	 public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails under_details) {
		 return getAndPrintUnderlyingPrice(logger, impl, underlying, true);
	 }

	 public double getUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, ContractDetails under_details) {
		 return getAndPrintUnderlyingPrice(logger, impl, underlying, false);
	 }

	 /**
	  * For SPX outside 9:30–16:00 Eastern, both ends inclusive, the price comes from the US500 CFD
	  * instead of the index. Other symbols are always quoted directly.
	  */
	 public double getAndPrintUnderlyingPrice(Logger logger, EWrapperImpl impl, Contract underlying, boolean printPrice) {
    	TimeUtils tu = new TimeUtils();
		Helpers hp = new Helpers();
		double underlyingPrice;
		if (underlying.symbol().equals("SPX")) {
			ZonedDateTime now = TimeUtils.nowEastern();
			// Only hour, minute and second are set; nanoseconds carry over from now.
			ZonedDateTime marketOpen = now.withHour(9).withMinute(30).withSecond(0);
			ZonedDateTime marketClose = now.withHour(16).withMinute(0).withSecond(0);
            boolean withinAmericanHours = !now.isBefore(marketOpen) && !now.isAfter(marketClose);
			if (!withinAmericanHours) {
				logger.info("Using IBUS500 CFD");
				Contract tmp = new ContractHelper().get_us500_cfd();
    			ContractDetails cd1 = hp.validateContractWithRetry(impl, logger, tmp);
				underlying = cd1.contract();
			}
		}
		OptionQuote undData;
		OrderHelper orderHelper = new OrderHelper();
		undData = impl.requestSTKDataSyncFast(underlying);
    	underlyingPrice = orderHelper.get_most_accurate_price(undData);

    	// A zero or negative price aborts the caller with a localized message, so lang_strings
    	// must be set before this runs.
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
		if (printPrice) {
	    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
	        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
	        //Underlying Price
	      	logger.info(undData.contractDetails.contract().symbol() + " Price: " + decimalFormat.format(underlyingPrice) + " " + undData.contractDetails.contract().currency());
		}
		return underlyingPrice;
	}
	
	public double getAndPrintUnderlyingSpread(Logger logger, EWrapperImpl impl, ContractDetails under_details) {
		double spread;
		OptionQuote od = impl.requestSTKDataSyncFast(under_details.contract());
		// abs makes the result independent of which side is larger.
		spread = Math.abs(od.askPrice - od.bidPrice);
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        logger.info(od.contractDetails.contract().symbol() + ", Bid/Ask-Spread: " + decimalFormat.format(spread) + ", Bid: " + decimalFormat.format(od.bidPrice) + ", Ask: " + decimalFormat.format(od.askPrice));
		return spread;
	}
	
	public double getAndPrintUnderlyingSpreadPercent(Logger logger, EWrapperImpl impl, ContractDetails under_details) {
		double spread;
		double spreadp;
		OptionQuote od = impl.requestSTKDataSyncFast(under_details.contract());
		spread = Math.abs(od.askPrice - od.bidPrice);
		double midQuote = (od.askPrice + od.bidPrice) / 2.0d;
		// Spread as a percentage of the mid: bid 99 and ask 101 give a spread of 2 and a mid of
		// 100, so 2%. With bid and ask both 0, the division yields NaN, which is logged and
		// returned.
		spreadp = (spread / midQuote) * 100.0d;
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(od.contractDetails.contract().symbol() + ", Bid/Ask-Spread in Percent: " + decimalFormat.format(spreadp) + "%, Bid: " + decimalFormat.format(od.bidPrice) + ", Ask: " + decimalFormat.format(od.askPrice));
		return spreadp;
	}
	
	public double getAndPrintUnderlyingPriceBid(Logger logger, EWrapperImpl currentClientImpl, Contract underlying, ContractDetails under_details) {
		
		double underlyingPrice;
		OrderHelper orderHelper = new OrderHelper();
		OptionQuote undData = currentClientImpl.requestSTKDataSyncFast(under_details.contract());
		// Uses the bid only. As with the other price getters, a value of 0 or below throws.
		underlyingPrice = undData.bidPrice;
		
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(undData.contractDetails.contract().symbol() + " Bid Price: " + decimalFormat.format(underlyingPrice) + " " + undData.contractDetails.contract().currency());
		return underlyingPrice;
	}
	
	public double getAndPrintUnderlyingPriceAsk(Logger logger, EWrapperImpl currentClientImpl, Contract underlying, ContractDetails under_details) {
		
		double underlyingPrice;
		OrderHelper orderHelper = new OrderHelper();
		OptionQuote undData = currentClientImpl.requestSTKDataSyncFast(under_details.contract());
		underlyingPrice = undData.askPrice;
		
    	if (underlyingPrice <= 0.0) {
			logger.severe("Invalid Price: " + underlyingPrice);
			throw new RuntimeException(lang_strings.lookup("ul_no_price") + " " + underlying.symbol());
		}
    	DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("#0.00",symbols);
        //Underlying Price
        logger.info(undData.contractDetails.contract().symbol() + " Ask Price: " + decimalFormat.format(underlyingPrice) + " " + undData.contractDetails.contract().currency());
		return underlyingPrice;
	}

	public void checkMarketCondition(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        // getBoolean without a default throws if check_entry_condition is missing. When it is
        // false, the trend check is skipped entirely.
        if (substratConfig.getBoolean("check_entry_condition")) {
            boolean trendPositive = techIndicators.check_7DTE_long_entry_fast(sessionLog, currentClientImpl, under_details);
            sessionLog.info("Market Trend Positive? " + trendPositive);
            if (!trendPositive) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
        	sessionLog.info("Market trend entry condition ignored.");
		}
	}

	public void checkMarketConditionBMDS2(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        if (substratConfig.getBoolean("check_entry_condition")) {
            boolean vix_below_40 = techIndicators.vix_below_40(sessionLog, currentClientImpl);
            sessionLog.info("Market Trend Positive? " + vix_below_40);
            if (!vix_below_40) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } else {
        	sessionLog.info("Market trend entry condition ignored.");
		}
	}

    public boolean checkMarketConditionOC(Logger sessionLog, EWrapperImpl currentClientImpl, Preferences rule_params, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();

		// Each indicator is evaluated only when its flag is true. Flags missing from the
		// preferences count as false, so with none set the result is true.
		if (rule_params.getBoolean("macd_con", false) && !techIndicators.check_macd_default(sessionLog, currentClientImpl, under_details))
			return false;
		if (rule_params.getBoolean("o4w_con", false) && !techIndicators.checkO4W(sessionLog, currentClientImpl, under_details))
			return false;

		return true;
	}

	public void checkMarketCondition70DTETrade(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {
		TechnIndicators techIndicators = new TechnIndicators();
        // The VIX and SMA7 checks are independent; either one failing throws. With both keys
        // false, nothing is checked.
        if (substratConfig.getBoolean("check_entry_condition_vix30")) {
            boolean trendPositive = techIndicators.vix_below_value(sessionLog, currentClientImpl, 30);
            sessionLog.info("VIX below 30? " + trendPositive);
            if (!trendPositive) {
                throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
            }
        } 
        if (substratConfig.getBoolean("check_entry_condition_sma7")) {
			boolean trendPositive = techIndicators.above_7SMA(sessionLog, currentClientImpl, under_details);
			sessionLog.info("SPX Price above Daily SMA 7? " + trendPositive);
			if (!trendPositive) {
				throw new RuntimeException(lang_strings.lookup("market_trend_negative"));
			}
		}
	}

	public void checkMarketConditionLCBFTrade(Logger sessionLog, EWrapperImpl currentClientImpl, PropertiesConfiguration substratConfig, ContractDetails under_details) {

		TechnIndicators techIndicators = new TechnIndicators();

		// Both indicators are computed before the test so both values are always logged. The
		// intraday threshold is 0.2 percent.
		boolean above_sma5 = techIndicators.above_5SMA(sessionLog, currentClientImpl, under_details);
		sessionLog.info("Above SMA5: " + above_sma5);

		boolean pos_change = techIndicators.intraday_change_positive_percent(sessionLog, currentClientImpl, under_details, 0.2d);
		sessionLog.info("+0.2% intraday: " + pos_change);

		if (!above_sma5 || !pos_change) {
			throw new RuntimeException("entry indicator negative.");
		}

	}
}
