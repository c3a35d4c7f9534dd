package de.ralteno.twsorderbot.utils.ibclient;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionChain;
import de.ralteno.twsorderbot.utils.OptionDetails;
import de.ralteno.twsorderbot.utils.OrderStatusInfo;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;

public class TradeBotModules {

	LanguageStrings lang_strings;

	/**
	 * Runs one MB entry on SPY puts: connect, validate the underlying, pick a short and a long put
	 * 7 days out, place a combo limit order, poll it until filled, then place the exit and report.
	 * Every abort is a RuntimeException. lang_strings must be set before the call because every
	 * message is looked up through it.
	 */
	public void executeMBTrade(Logger logger, EWrapperImpl eWrapperImplementations, PropertiesConfiguration config, OrderStatusPanel statusPanel, JTextArea textAreaRegime) {
		String exchange = "SMART";
		String ul_symbol = "SPY";
		String target_tcl = "SPY";
		String comment = "1cent";
		String strategy = "MB";
		statusPanel.resetAll();
		statusPanel.setEntryOk();

		Contract ul_contract = new ContractHelper().get_SPY_etf();

		String account_id = config.getString("account_id");
		boolean debug = config.getBoolean("debug", false);

		int target_qty = config.getInt("contracts_multiplier");
		double limit_price_offset = config.getDouble("buy_price_offset");

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
		Helpers helper = new Helpers();
		OrderHelper orderHelper = new OrderHelper();

		if (!eWrapperImplementations.isConnected()) {
			// The reconnect helper returns the wrapper to use from here on, so the parameter is
			// reassigned rather than reused.
			eWrapperImplementations = reconnectTWSifNotConnected(logger, eWrapperImplementations, config);
		}

		if (eWrapperImplementations.isConnected()) {
			setMarketDataPrintTimeAndCheckMultipleAccounts(logger, eWrapperImplementations, config);

	// market connection ok
			statusPanel.setConnectionOk();

	// get current price
			statusPanel.setPriceWarning();

			logger.info("Validate: " + ul_contract.symbol());

			ContractDetails ul_cd;
			if((ul_cd = eWrapperImplementations.fetchContractDetailsSynchronously(ul_contract).getFirst()) != null) {
				logger.info("Validated: " + ul_cd.longName());
			} else {
				throw new RuntimeException(lang_strings.lookup("ul_not_found"));
			}
			// No entry at or after 16:00 Eastern.
			if(helper.isAfterTimeEastern(16, 0, logger)) {
				// market closed
				throw new RuntimeException(lang_strings.lookup("ul_not_trading"));
			}

			double ul_price = getAndPrintUnderlyingPrice(logger, eWrapperImplementations, ul_contract, ul_cd);

	// price ok
			statusPanel.setPriceText(ul_contract.symbol() + ": " + df.format(ul_price));
			statusPanel.setPriceOk();

	// indicator
			if(config.getBoolean("check_entry_condition")) {
				statusPanel.setIndicatorWarning();
			} else {
				statusPanel.setIndicatorNeutral();
				statusPanel.setIndicatorText(lang_strings.lookup("indicator_ignored"));
			}
			checkMarketCondition(logger, eWrapperImplementations, config, ul_cd);

			statusPanel.setIndicatorOk();

			// Market data type 1 is live data in the IB API. The short pause lets the switch
			// settle before the chain and greeks are requested.
			eWrapperImplementations.setMarketdatatype(1);

			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}

	// find options
			statusPanel.setSearchWarning();

			ArrayList<OptionChain> contracts = eWrapperImplementations.reqOptChainGeneric(ul_cd);

			Predicate<OptionChain> byTradingclass = contract -> Objects.equals(contract.tradingClass, target_tcl);
			Predicate<OptionChain> byExchange = contract -> Objects.equals(contract.exchange, exchange);

			// getFirst throws NoSuchElementException if no chain has trading class SPY on SMART.
			// This is outside the retry try block, so it aborts the run at once.
			OptionChain targetCon = contracts.stream().filter(byTradingclass).filter(byExchange).toList().getFirst();

			String expiry = helper.getDTEString(7);
			logger.fine("filter for expiry date: " + expiry);

			List<Double> filtered;
			if(targetCon.expirations.contains(expiry)) {
				logger.info(lang_strings.lookup("con_found"));

				Set<Double> strikes = targetCon.strikes;
				double currentPrice = ul_price;
				Predicate<Double> strikeFilter = aDouble -> {
						if(aDouble < ul_price) return true;
						return false;
				};
				Predicate<Double> range = aDouble -> {
					// Only strikes strictly between price - 80 and price are kept. For example, a
					// price of 500.00 keeps strikes from 420.5 to 499.
					if(aDouble > currentPrice - 80) return true;
					return false;
				};
				filtered = strikes.stream().filter(strikeFilter.and(range)).sorted().collect(Collectors.toList());

				logger.fine("put strikes: " + filtered.toString());
				logger.info("removing open positions and orders from the strikes.");
				helper.removeOpenPositionAndOrderStrike(logger, eWrapperImplementations, filtered, expiry, ul_symbol, "P");
				logger.info("removing open positions and orders from the strikes done");
				logger.fine("puts after filter" + filtered.toString());
				statusPanel.setSearchText(lang_strings.lookup("open_trades_removed"));

				logger.info("Search for Contracts matching the specified criteria.");

				int counter = 0;

				List<OptionDetails> contractsDetailed;
				// Each pass either breaks after a filled entry or throws. A `continue` happens
				// only after a failed contract search.
				while (true) {
				    OptionDetails sp;
				    OptionDetails lp;
				    try {
					    logger.info("");
					    logger.info("Run Nr.: " + (counter + 1));

	// Short Put
					    contractsDetailed = helper.validateStrikesAndGetGreeksGeneric(ul_cd, filtered, "P", expiry, logger, eWrapperImplementations, debug);

					    // closest to -0.16 delta
					    sp = contractsDetailed.stream().min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.16))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put"));
					    // The short put is the nearest to -0.16 delta, but it must fall within an
					    // absolute delta of 0.14 to 0.18 or the run counts as failed. The long put
					    // (nearest -0.02) has no such band.
					    if(!(Math.abs(sp.getDelta()) >= 0.14 && Math.abs(sp.getDelta()) <= 0.18)) {
						    throw new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + " Short Put");
					    }
					    logger.info("SP: " + sp.getShortDescription());

// Long Put
					    lp = contractsDetailed.stream().min(Comparator.comparingDouble(o -> Math.abs(o.getDelta() - -0.02))).orElseThrow(() -> new NoSuchElementException(lang_strings.lookup("no_con_found_with_criteria") + "Long Put"));
					    logger.info("LP: " + lp.getShortDescription());

				    } catch(NoSuchElementException e) {
					    counter++;
					    // There are three search attempts in total with 30 s between them. The
					    // third NoSuchElementException leaves the method.
					    if(counter == 3) {
						   throw e;
					    }
					    logger.info(lang_strings.lookup("no_con_found_retry"));
					    try {
						    TimeUnit.SECONDS.sleep(30);
						    continue;
					    } catch(InterruptedException f) {
						    throw new RuntimeException(f);
					    }
				    }

					    // Each leg's contract is swapped for the one TWS resolves. Later steps
					    // read conid and multiplier from it.
					    lp.details.contract((eWrapperImplementations.fetchContractDetailsSynchronously(lp.details.contract())).getFirst().contract());
					    sp.details.contract((eWrapperImplementations.fetchContractDetailsSynchronously(sp.details.contract())).getFirst().contract());

// retrieve detailed contract details for the options contracts
					    lp = orderHelper.getOptionDetails(lp.details, eWrapperImplementations);
					    sp = orderHelper.getOptionDetails(sp.details, eWrapperImplementations);

					    logger.info("Short Put:");
					    logger.info(sp.getShortDescription());
					    logger.info("Long Put:");
					    logger.info(lp.getShortDescription());

					    statusPanel.setOrderWarning();
					    statusPanel.setOrderOk();

					    logger.info("Build and Place buy Order");
					    // Order id 0 places a new order. The re-pricing step passes the live id
					    // instead and takes back the id it returns.
					    int orderId = orderHelper.EntryCSwithLimitOrderGeneric(sp, lp, ul_symbol, target_qty, logger, eWrapperImplementations, account_id, limit_price_offset, 0, strategy, true, comment);

					    statusPanel.setOrderPlaced();
					    statusPanel.setFillWarning();
// poll order status until filled
					    OrderStatusInfo orderStatus = null;
						int counter2 = 0;
					    // There are up to 800 polls about 1 s apart, so roughly 13 minutes. A null
					    // status skips every check, including the close-time check.
					    while(counter2 < 800) {
						    counter2++;
// busy waiting
						    try {
							    Thread.sleep(1000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
						    orderStatus = orderHelper.getOrderByOrderId(logger, orderId, eWrapperImplementations.getOpenOrderdetails());
						    if(orderStatus == null) {
							    continue;
						    }
						    // Logs the first poll and every fifth one.
						    if(counter2 % 5 == 0 || counter2 == 1) {
							    logger.info("Order status: " + orderStatus.getStatus() + ", filled: " + orderStatus.getFilled() + ", remaining: " + orderStatus.getRemaining());
						    }
						    // check if not filled after limit
						    if(counter2 % 200 == 0) {
							    // At polls 200, 400, 600 and 800 both legs are re-priced and the
							    // order is re-sent for the remaining quantity only.
							    logger.info("Update order with current price");
							    // refresh option prices
							    lp = orderHelper.getOptionDetails(lp.details, eWrapperImplementations);
							    sp = orderHelper.getOptionDetails(sp.details, eWrapperImplementations);
								// current order status
								orderStatus = orderHelper.getOrderByOrderId(logger, orderId, eWrapperImplementations.getOpenOrderdetails());
								// re-place order with the remaining quantity
								orderId = orderHelper.EntryCSwithLimitOrderGeneric(sp, lp, ul_symbol, (int) orderStatus.getRemaining().longValue(), logger, eWrapperImplementations, account_id, limit_price_offset, orderId, strategy, true, comment);
						    }
						    // status
						    if(orderStatus.getStatus().equals("Filled")) {
							    //order filled
							    break;
						    }
						    // An Inactive or Cancelled status ends polling early. The cancel
						    // request below is still sent because the status is not Filled.
						    if(orderStatus.getStatus().equals("Inactive") || orderStatus.getStatus().equals("Cancelled")) {
							    logger.warning("order canceled by the system");
							    break;
						    }
						    if(helper.isAfterTimeEastern(16, 0, logger)) {
							    logger.warning("Stock Exchange Closed.");
							    break;
						    }
					    }
// end polling loop
					    if(!orderStatus.getStatus().equals("Filled")) {
						    // Cancelling before reading the fill leaves no working remainder. The
						    // 2 s wait gives TWS time to settle the order.
						    logger.info("request cancel order");
						    eWrapperImplementations.cancelOrderbyId(orderId);
						    try {
							    Thread.sleep(2000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
					    }
					    // wait a second
					    try {
						    Thread.sleep(1000);
					    } catch(InterruptedException e) {
						    throw new RuntimeException(e);
					    }
					    logger.info("price: " + orderStatus.getAvgFillPrice() + ", qty: " + orderStatus.getFilled());
					    logger.fine("order status: " + orderStatus.getStatus());
					    // A partial fill still counts as an entry. Only the filled quantity is
					    // exited.
					    if(orderStatus.getFilled().longValue() == 0L) {
						    logger.info("order not filled");
					    }
					    if(orderStatus.getFilled().longValue() > 0L && orderStatus.getRemaining().longValue() > 0L) {
						    logger.info("order partial filled");
					    }
					    if(orderStatus.getStatus().equals("Filled")) {
						    logger.info("order completely filled");
					    }

// exit order
					    int orderFilled = (int) orderStatus.getFilled().longValue();
					    double fillprice = orderStatus.getAvgFillPrice();
					    if(orderFilled > 0) {
						    statusPanel.setFillOk();
						    statusPanel.setOrderText(lang_strings.lookup("quantity") + ": " + orderFilled + " " + lang_strings.lookup("filled"));
						    statusPanel.setExitWarning();

// get position details from tws
						    Double shortPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(sp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(sp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    logger.info("fill price of the short leg: " + shortPositionFillPrice);
						    logger.info("fill price of the combo: " + fillprice);
						    // The exit uses the short leg's per-share fill, not the combo price.
						    orderHelper.ExitJamesBondTrade(sp, lp, orderFilled, shortPositionFillPrice, logger, eWrapperImplementations, account_id, config, ul_contract, ul_symbol, target_tcl, strategy, comment);
						    statusPanel.setExitOk();

						    String url;
						    double longPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(lp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(lp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    // Both legs are read again from the positions after the exit step, so
						    // the OptionStrat link uses current averages.
						    shortPositionFillPrice = Math.round(orderHelper.getAvgPriceOfPosition(sp.details.contract().conid(), logger, eWrapperImplementations.getPositionsSync(logger)).doubleValue() / Double.valueOf(sp.details.contract().multiplier()) * 100.0d) / 100.0d;
						    url = helper.buildBPSOptionStratURL(longPositionFillPrice, lp, shortPositionFillPrice, sp);


						    logger.info(url);

						    textAreaRegime.append(helper.nowReadable() + ": " + lang_strings.lookup("trade_succ_opend") + "\n");
						    textAreaRegime.append(helper.nowReadable() + ": " + lang_strings.lookup("quantity") + ": " + orderFilled + "\n");
						    textAreaRegime.append(helper.nowReadable() + ": OptionStrat: " + url + "\n");
						    textAreaRegime.append("\n");


// check if telegram notification is enabled in the settings
						    if(config.getBoolean("send_telegram_notification", false)) {
							    TelegramNotifier telegramNotifier = new TelegramNotifier();

							    StringBuilder sb = new StringBuilder();
							    sb.append(lang_strings.lookup("entry") + " " + config.getString("nickname") + " Trade");
							    sb.append(System.lineSeparator());
							    sb.append(lang_strings.lookup("price") + ": " + df.format(fillprice));
							    sb.append(System.lineSeparator());
							    sb.append(lang_strings.lookup("quantity") + ": " + orderFilled);
							    sb.append(System.lineSeparator());
							    sb.append(url);

							    // The message holds the combo fill price, the quantity and the
							    // link, with the chat id taken from the config.
							    TelegramNotifier.sendMessage(config.getString("telegram_chat_id"), sb.toString(), logger);
						    }

						    try {
							    Thread.sleep(5000);
						    } catch(InterruptedException e) {
							    throw new RuntimeException(e);
						    }
						    // Leaves the search loop after a successful entry.
						    break;
					    } else {
						    // No contracts filled, so no exit is placed and the run fails.
						    statusPanel.setOrderError();
						    statusPanel.setOrderText(lang_strings.lookup("entry_not_filled"));
						    throw new RuntimeException(lang_strings.lookup("entry_not_filled"));
					    }
				}
			} else {
				statusPanel.setSearchError();
				statusPanel.setSearchText(lang_strings.lookup("no_con_found") + " " + expiry);
				throw new RuntimeException(lang_strings.lookup("no_con_found") + " " + expiry);
			}
		} else {
			throw new RuntimeException(lang_strings.lookup("no_connection_to_tws"));
		}
	}
}
