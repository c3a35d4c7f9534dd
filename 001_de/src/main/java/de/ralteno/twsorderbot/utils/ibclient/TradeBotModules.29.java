package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.Position;
import de.ralteno.twsorderbot.utils.PrimarySnapshotHolder;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeUtils;
import de.ralteno.twsorderbot.utils.DefaultSession;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

	LanguageStrings lang_strings;		//Translations

	//Buy long for margin if required
	private void checkAndBuyIfLongNeeded(
			Helpers helpers,
			String symbol,
			EWrapperImpl client,
			int quantity,
			String right,	//Put or Call?
			OptionQuote current_trade_con,
			String todaysDate,
			List<Double> allsorted_put_strikes,
			List<Double> allsorted_call_strikes,
			Logger logger,
			PropertiesConfiguration config,
			boolean isLiveMode
	) {
		OrderHelper orderHelper = new OrderHelper();

		// Locale.US keeps "." as the decimal separator whatever the default locale is.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//"." als seperator
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);

		ArrayList accountContainer = helpers.getAccSummeryWithRetry(client, logger);
		double nlv = helpers.getNLVFromAS(logger, config,accountContainer, client);
		double ex_liquidity = helpers.getMaintMarginFromAS(logger, config, accountContainer, client);

		if (config.getBoolean("buy_longs_if_needed", false)) {
			//Long is wanted for margin relief
			double required_init_margin = orderHelper.check_margin_for_entry(logger, client, symbol, quantity, current_trade_con);
			logger.info("required initial margin for the trade in base currency: " + rounded2.format(required_init_margin));
			// The 30% markup is applied before the zero test, so a zero result still means the
			// margin check failed. For example, 1000 becomes 1300.
			required_init_margin = required_init_margin * 1.3;
			logger.info("required initial margin for the trade in base currency with 30% markup: " + rounded2.format(required_init_margin));

			if (required_init_margin == 0) {
				logger.info("error during calc of initial margin");
				return;
			}
			// A negative margin falls through both tests and buys nothing. For example, nlv
			// 100000, the value from getMaintMarginFromAS 20000 and a margin of 90000 leave
			// -10000, which triggers the long purchase.
			if (required_init_margin > 0) {

				//Check Excess Liquidity Constraint
				double liq_after_trade = nlv - ex_liquidity - required_init_margin;
				logger.info("excess liquidity after trade: " + rounded2.format(liq_after_trade));

				if (liq_after_trade < 0) {
					logger.info("excess liquidity insufficient");
					//Buy Long, now

					//Get all the Long Options
					List <OptionQuote> opts_long_all = List.of();
					// If right is neither "P" nor "C", the list stays empty and the max-distance
					// search below throws NoSuchElementException.
					if (right.equals("P")) {
						opts_long_all = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(
								allsorted_put_strikes,
								"P",
								todaysDate,
								logger,
								client,
								isLiveMode);
					}
					if (right.equals("C")) {
						opts_long_all = helpers.validateStrikesAndGetGreeksSPYOnlyAsk(
								allsorted_call_strikes,
								"C",
								todaysDate,
								logger,
								client,
								isLiveMode);
					}

					double current_strike = current_trade_con.details.contract().strike();

					//Long max Distance
					double target;
					// The direction comes from the contract's own right, not the right parameter.
					// For a put at strike 500 the target is 485; for a call it is 515.
					if (current_trade_con.details.contract().right().getApiString().equals("P")) {
						target = current_strike - 15; //Trade further OTM
					} else {
						target = current_strike + 15;
					}

					OptionQuote opts_long_max_dist = opts_long_all.stream()
							.min(Comparator.comparingDouble(oc -> Math.abs(oc.details.contract().strike() - target)))
							.orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Max Dist"));
					logger.info("Long Max Dist: " + opts_long_max_dist.getShortDescription());

					//Long same Price
					//first keep only longs that are not more expensive than the max distance long
					OptionQuote opts_long_same_price = opts_long_all.stream().filter(oc -> {
								if( oc.askPrice <= opts_long_max_dist.askPrice) {
									return true;
								} else {
									return false;
								}
							}
					)
							.min(Comparator.comparingDouble(oc -> Math.abs(oc.details.contract().strike() - current_strike)))
							.orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Long Same Price"));
					logger.info("Long Same Price: " + opts_long_same_price.getShortDescription());

					OptionQuote long_con_to_use = opts_long_max_dist;

					// The same-price long is used only when it is strictly closer to the current
					// strike; on a tie the max-distance long is kept.
					if (Math.abs(current_strike - opts_long_same_price.details.contract().strike())
							< Math.abs(current_strike - opts_long_max_dist.details.contract().strike())) {
						logger.info("long same price is cheaper, use this one");
						long_con_to_use = opts_long_same_price;
					}

					//immediately buy this long
					orderHelper.buy_long_for_margin(
							logger,
							client,
							symbol,
							config.getString("nickname_human"),
							quantity,
							long_con_to_use);

				} else {
					logger.info("excess liquidity sufficient");
				}
			}
		}
	}

	public void executeFutureIBUS500(
			Logger logger,
			EWrapperImpl client,
			PropertiesConfiguration config,
			PrimarySnapshotHolder global_os_snap,
			DefaultSession session
	) {

		OrderStatusPanel opStatus;

		opStatus = global_os_snap.getSnapshot();
		// Clears the previous run's indicators before this run sets its own.
		opStatus.resetAll();
		opStatus.setEntryOk();

		ContractHelper conHelper = new ContractHelper();
		Helpers helpers = new Helpers();
		//Underlying
		Contract start_contract = conHelper.get_us500_cfd();
		//Final trade details containers
		String account_id = config.getString("account_id");
		// getDouble throws NoSuchElementException if max_risk is missing.
		double max_risk = config.getDouble("max_risk");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//dezimalseparater = "."
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);
		OrderHelper orderHelper = new OrderHelper();

		//-->IB-connection-->
		if (!client.isConnected()) {
			// Only the local client reference is replaced; the caller keeps its old object.
			client = reconnectTWSifNotConnected(logger, client, config);
		}

		// Checked again because a reconnect attempt may still leave the client disconnected.
		if (!client.isConnected()) {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}

		setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

		opStatus.setConnectionOk();

		logger.info("Validate: " + start_contract.symbol());
		ContractDetails details = helpers.validateContractWithRetry(client, logger, start_contract);
		logger.info("Validated: " + details.longName());
		opStatus.setPriceOk();

		// helper class with indicator logic
		TechnIndicators indic_helper = new TechnIndicators();

		// Signal Long or Short
		String signal = "No_Signal";

		// rest for a bit or check signals
		while (helpers.isBeforeTimeEastern(15,45,logger)) {
			opStatus.setIndicatorWarning();
			opStatus.setIndicatorText(helpers.nowReadable());

			// If the indicator throws, signal keeps its previous value, which is still
			// "No_Signal", so the loop sleeps and polls again.
			try {
				signal = indic_helper.check_scalp_macd(logger, client, details);
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.info("error during indicator");
			}

			logger.info(signal);

			// This forces a long on the first pass, so the loop exits without waiting for a
			// signal.
			if (config.getBoolean("ignore_indicator", false)) {
				logger.info("ignore indicator, force long signal");
				signal = "Signal_Long";
			}

			if (signal.equals("No_Signal")) {
				try {
					// Polls the indicator every 30 seconds until 15:45 Eastern.
					TimeUnit.SECONDS.sleep(30);

				} catch (InterruptedException e){
					throw new RuntimeException(e);
				}

			} else {
				global_os_snap.printLogAndUI(signal);
				opStatus.setIndicatorText(signal);
				opStatus.setIndicatorOk();
				//do a trade
				break;
			}
		}

		// Checked again after the loop, so a signal that arrives as the clock passes 15:45 Eastern
		// is discarded and the run sleeps until the next day.
		if (helpers.isAfterTimeEastern(15,45,logger)) {
			global_os_snap.printLogAndUI("after end time, sleep until midnight");
			new TimeUtils();
			TimeUtils.sleepUntilTomorrow();
			return;
		}

		// ATR for the SL
		double atr = indic_helper.get_ATR(logger, client, details, false);
		// find and print current underlying price
		double underlyingPrice = getAndPrintUnderlyingPrice(logger, client, start_contract, details);
		opStatus.setPriceText(start_contract.symbol() + ": " + underlyingPrice);
		//check for an already open position
		boolean activeTrade;
		activeTrade = helpers.hasOpenPositionInIBUS500(logger, client, account_id);
		if (activeTrade) {
			global_os_snap.printLogAndUI("Active Trade found, do not open a new one.");
			//abort
			return;
		}

		//Made it, No open trade found
		opStatus.setSearchOk();

		opStatus.setOrderWarning();
		global_os_snap.printLogAndUI("Build and Place buy Order");

		//Place the entry order with a trailing SL
		int orderId;
		// Stop is 1.5 ATRs before rounding; an ATR of 4.0 gives 6.0.
		double sl_distance = atr *  1.5;	//atr distance sl

		sl_distance = orderHelper.roundToTenCentAndTwoDigits(sl_distance);

		global_os_snap.printLogAndUI("ATR: " + rounded2.format(atr));
		global_os_snap.printLogAndUI("SL Distance: " + rounded2.format(sl_distance));

		CFDOrderHelper cfdOrderHelper = new CFDOrderHelper();
		int quantity = helpers.calculate_contracts_by_max_risk(sl_distance, max_risk, 1);

		global_os_snap.printLogAndUI("Max Risk: " + max_risk + " $" + " translates into " + quantity + " contracts, with the SL Distance: " + sl_distance);

		String signal_long_short = "";

		if (signal.equals("Signal_Long")) {
			signal_long_short = "long";
		}

		if (signal.equals("Signal_Short")) {
			signal_long_short = "short";
		}

		// This tests the raw signal string, not signal_long_short.
		if (signal.isBlank()) {
			return;
		}

		orderId = cfdOrderHelper.EntryAndTrailingSL(client, account_id, details.contract(), sl_distance, quantity, signal_long_short, underlyingPrice, logger);
		opStatus.setOrderOk();
		opStatus.setFillWarning();

		global_os_snap.printLogAndUI("Wait for Fill");
		//wait for the entry to be filled
		OpenOrderDetails entry_oc = orderHelper.waitForOrderToBeFilledOrCancel(orderId,1, client, logger, lang_strings);
		global_os_snap.printLogAndUI("entry order: ");
		global_os_snap.printLogAndUI(entry_oc.toString());

		opStatus.setFillOk();
		opStatus.setExitOk();

		//prepare informations for telegram message
		int fillQte = (int) entry_oc.getFilled().longValue();
		double avgFillPrice = entry_oc.getAvgFillPrice();

		//telegram
		if (fillQte > 0) {
			opStatus.setFillOk();
			opStatus.setExitOk();

			global_os_snap.printLogAndUI("Filled, quantity: " + fillQte + ", price: " + avgFillPrice);
			if (config.getBoolean("send_telegram_notification",false)) {
				new TelegramNotifier();
				StringBuilder telegramStringBuilder = new StringBuilder();
				//make string to send to telegram channel
				telegramStringBuilder.append(lang_strings.lookup("entry") + " " + signal_long_short + " " + config.getString("nickname_human") + " Trade");
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("price") + ": " + rounded2.format(avgFillPrice));
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("quantity") + ": " + fillQte);
				telegramStringBuilder.append(System.lineSeparator());

				TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), telegramStringBuilder.toString(),logger);
			}
			//-->Telegram-->
			try {
				// Pause of one minute after a filled entry before returning.
				long time_between_trades = 1;
				TimeUnit.MINUTES.sleep(time_between_trades);

			} catch (InterruptedException e){
				throw new RuntimeException(e);
			}
		}
	}

	public void executeFuture(
			Logger logger,
			EWrapperImpl client,
			PropertiesConfiguration config,
			PrimarySnapshotHolder global_os_snap,
			int productiveStartTimeHour,
			int productiveStartTimeMinute,
			String symbol,
			DefaultSession session
	) {

		OrderStatusPanel opStatus;

		opStatus = global_os_snap.getSnapshot();

		FutureOrderHelper futureOrderHelper = new FutureOrderHelper();

		opStatus.resetAll();
		opStatus.setEntryOk();

		ContractHelper conHelper = new ContractHelper();
		//Final trade details containers
		String account_id = config.getString("account_id");

		// PropertiesConfiguration.getInt throws NoSuchElementException if the key is missing.
		int contracts_multiplier = config.getInt("contracts_multiplier");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);	//dezimalseparater = "."
		DecimalFormat rounded2 = new DecimalFormat("#0.00", otherSymbols);
		OrderHelper orderHelper = new OrderHelper();

		ContractDetails details;

		//-->IB-connection-->
		if (!client.isConnected()) {
			client = reconnectTWSifNotConnected(logger, client, config);
		}

		if (!client.isConnected()) {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}

		setMarketDataPrintTimeAndCheckMultipleAccounts(logger, client, config);

		opStatus.setConnectionOk();

		opStatus.setPriceWarning();

		ContractDetails selectedFrontMonthContract = conHelper.validateAndGetNextFutureContract(logger, symbol, client);

		logger.info("selected:  " + selectedFrontMonthContract.contract().getSecType() + " " + selectedFrontMonthContract.contract().symbol() + " " + selectedFrontMonthContract.contract().lastTradeDateOrContractMonth());

		details = selectedFrontMonthContract;
		double underlyingPrice = 0;

		TechnIndicators indic_helper = new TechnIndicators();
		Helpers helpers = new Helpers();

		// Signal found
		boolean signal = false;

		double atr = 0;

		while (helpers.isBeforeTimeEastern(productiveStartTimeHour,productiveStartTimeMinute,logger)) {
			opStatus.setIndicatorText(helpers.nowReadable());
			opStatus.setPriceText("");
			// find and print current underlying price
			underlyingPrice = getAndPrintUnderlyingPrice(logger, client, details.contract(), details);
			opStatus.setPriceText(details.contract().symbol() + ": " + underlyingPrice);
			opStatus.setPriceOk();

			//check if vix < 30 for future
			if (!indic_helper.vix_below_value(logger, client, 30)) {
				throw new RuntimeException("VIX above 30");
			}

			// If the indicator throws, signal stays false, because a true would already have left
			// the loop.
			try {
				signal = indic_helper.check_ema10_just_crossed_above_ema40_with_dist(logger, client, details, 0.2);
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.info("error during indicator");
			}

			if (config.getBoolean("ignore_indicator", false)) {
				logger.info("ignore indicator");
				signal = true;
			}

			if (!signal) {
				try {
					// Polls every 50 seconds until the configured start time.
					TimeUnit.SECONDS.sleep(50);

				} catch (InterruptedException e){
					throw new RuntimeException(e);
				}

			} else {
				global_os_snap.printLogAndUI("signal");

				// ATR is fetched only once a signal is found; on any other exit it stays 0.
				atr = indic_helper.get_ATR(logger, client, details, false);
				break;
			}
		}

		// A run that reaches the start time without a signal sleeps until the next day instead of
		// trading.
		if (helpers.isAfterTimeEastern(productiveStartTimeHour,productiveStartTimeMinute,logger)) {
			global_os_snap.printLogAndUI("after start time, sleep until midnight");
			new TimeUtils();
			TimeUtils.sleepUntilTomorrow();
			return;
		}

		opStatus.setIndicatorText("signal");
		opStatus.setIndicatorOk();

		List<Position> positions;

		positions = client.getPositionsSync(logger);

		// With a blank account_id the positions of every account are checked.
		if (!config.getString("account_id").isBlank()) {
			positions = positions.stream().filter(pos -> pos.account.equals(config.getString("account_id"))).toList();
		}

		logger.info("open positions");
		// Matches on secType and symbol only, so any open nonzero position in the same symbol
		// blocks the entry, whatever its contract month.
		for (Position pos : positions) {
			// search in positions of IB for one with same Symbol and SecType
			if (!pos.position.isZero() &&
					Objects.equals(pos.getContract().getSecType(), details.contract().getSecType()) &&
					Objects.equals(pos.getContract().symbol(), details.contract().symbol())) { //only for this symbol
				global_os_snap.printLogAndUI("open positions found, abort entry");
				//abort
				return;
			}
		}

		//Made it, No open trade found
		opStatus.setSearchWarning();
		opStatus.setSearchOk();

		opStatus.setOrderWarning();

		int orderId;
		global_os_snap.printLogAndUI("Build and Place buy Order");

		//place order calls
		double sl_distance = -1;
		int fillQte = -1;
		double avgFillPrice = 0;

		global_os_snap.printLogAndUI("ATR: " + rounded2.format(atr));

		// Stop distance is two ATRs, clamped to the range 4 to 10. An ATR of 1.5 gives 3, raised
		// to 4; an ATR of 3 gives 6; an ATR of 7 gives 14, capped at 10.
		sl_distance = atr * 2;
		if (sl_distance < 4) {
			sl_distance = 4;
		}
		if (sl_distance > 10) {
			sl_distance = 10;
		}

		global_os_snap.printLogAndUI("SL Distance: " + rounded2.format(sl_distance));

		// live_trading defaults to true when the key is absent. When it is false no order is sent,
		// fillQte stays at -1 and avgFillPrice at 0, so the demo notification below still fires.
		if (config.getBoolean("live_trading", true)){
			orderId = futureOrderHelper.EntryAndTrailingSL(
					client,
					account_id,
					details.contract(),
					sl_distance,
					contracts_multiplier,
					"long",
					underlyingPrice,
					logger);

			opStatus.setOrderOk();
			opStatus.setFillWarning();
			global_os_snap.printLogAndUI("Wait for Fill");

			OpenOrderDetails entry_oc = orderHelper.waitForOrderToBeFilledOrCancel(orderId,5, client, logger, lang_strings);

			// Fill and exit
			opStatus.setFillOk();
			opStatus.setExitOk();

			fillQte = (int) entry_oc.getFilled().longValue();
			avgFillPrice = entry_oc.getAvgFillPrice();
		}

		// Any nonzero quantity passes, including the -1 left by the demo path. A real order with
		// nothing filled (0) sends no message.
		if (fillQte > 0 || fillQte < 0) {
			opStatus.setFillOk();
			opStatus.setExitOk();

			global_os_snap.printLogAndUI("Filled, quantity: " + fillQte + ", price: " + avgFillPrice);
			if (config.getBoolean("send_telegram_notification",false)) {
				new TelegramNotifier();
				StringBuilder telegramStringBuilder = new StringBuilder();
				//make string to send to telegram channel
				if (!config.getBoolean("live_trading", true)) {
					telegramStringBuilder.append("DEMO, signal only");
					telegramStringBuilder.append(System.lineSeparator());
				}
				telegramStringBuilder.append(lang_strings.lookup("entry") + " " + config.getString("nickname_human") + " Trade");
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("price") + ": " + rounded2.format(avgFillPrice));
				telegramStringBuilder.append(System.lineSeparator());
				telegramStringBuilder.append(lang_strings.lookup("quantity") + ": " + fillQte);
				telegramStringBuilder.append(System.lineSeparator());

				TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), telegramStringBuilder.toString(),logger);
			}
		}

	}
}
