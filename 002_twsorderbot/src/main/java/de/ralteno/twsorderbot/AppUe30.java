/*
 * Runs one automated entry of a bull put credit spread over a TWS API connection, driven by a
 * properties file and shown on a traffic-light status window. It loads the language and
 * configuration, opens the log frame and waits on its latch, runs the license and version checks,
 * connects, optionally sleeps until a configured entry time, and refuses to trade outside regular
 * US Eastern hours on weekdays. It then picks the underlying, the expiry closest to the chosen
 * days to expiry, a short put by delta and a long put by spread width. It places a combo limit
 * order, polls and reprices it until filled or stopped, and finally attaches exit orders and sends
 * notifications. State is shared through the app instance's wrapper, panel, text area and language
 * fields and the static configuration.
 */
package de.ralteno.twsorderbot;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;

import de.ralteno.twsorderbot.utils.ContractHelper;
import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameUe30;
import de.ralteno.twsorderbot.utils.OpenOrderDetails;
import de.ralteno.twsorderbot.utils.OptionChainDetails;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.OrderHelper;
import de.ralteno.twsorderbot.utils.TechnIndicators;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeCalc;
import de.ralteno.twsorderbot.utils.TradeBotModules;
import de.ralteno.twsorderbot.utils.TrafficLightPanel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds the UI handles and broker connection that main fills in step by step. The trade section
 * reaches them through the alias strat.
 */
public class AppUe30 {

	/**
	 * Uses the global logger, so every helper given this logger writes to the same sink.
	 */
	private static Logger logger = Logger.getGlobal();
	/**
	 * Static, because main both reads it and writes the nickname and name keys into it before the
	 * trade logic reads them back.
	 */
	private static PropertiesConfiguration config;
	/**
	 * Used for the license, disclaimer and version checks. The trade section creates its own
	 * separate instance.
	 */
	private TradeBotModules tradeModules;
	private LanguageLoader language;
	/**
	 * Set on the first connection and replaced if the reconnect path returns a new wrapper.
	 */
	private EWrapperImpl wrapper;
	/**
	 * Text area of the log frame. Run outcomes and aborts are appended here for the user, apart
	 * from the logger.
	 */
	private JTextArea textArea;
	/**
	 * Status lights. Each stage turns orange while working, green on success, and red_all on
	 * abort.
	 */
	private TrafficLightPanel panel;

	public static void main(String[] args) {
		// A single instance carries all runtime state; main fills its fields in order, and later
		// steps rely on the earlier ones having run.
		AppUe30 app = new AppUe30();
		try {
			////////////////////////////////////////////////////////
			// START Setup 
			String name = "Ü30 DTE Bot";
			// Shown in the window title and the first log line; also passed to checkIfNewVersion.
			String version = "v3.5";
			final String nickname = "Ue30";
			String nickname_human = "Ü30 DTE";
			// END Setup 
			////////////////////////////////////////////////////////
			String localeString = Locale.getDefault().getLanguage();
			Helpers helpers = new Helpers();
			helpers.setLocaleEnglish();
			helpers.initflatlaf(logger);
			app.language = new LanguageLoader(localeString, logger);
			helpers.setLanguagFile(app.language);
			String configFilename = "Ue30_Bot_Config.txt";
			config = helpers.readConfigFile(configFilename, logger);
			logger.fine("Config file loaded");
			// These values are written into the shared configuration so later code, such as order
			// tagging and notification texts, reads them from there rather than from locals.
			config.setProperty("nickname", nickname);
			config.setProperty("nickname_human", nickname_human);
			config.setProperty("name", name);

			// The latch is handed to the log frame; main blocks on it further down, after logging
			// the configuration, until the count reaches zero.
			CountDownLatch readyLatch = new CountDownLatch(1);
			LogFrameUe30 logframe = new LogFrameUe30(name + " " + version, logger, config, helpers, readyLatch, configFilename, "/ue30.png", app.language);
			app.textArea = logframe.getTextArea();
			app.panel = logframe.getTLPanel();
			helpers.initLoggerNoTextGUILogging(logger, nickname);
			logframe.printLogAndUI(name + ", Version " + version);
			// Logs only the first and last nine characters of the license key, with dots in
			// between, so the full key is never written here.
			logger.info("License key (partial): '" + StringUtils.left(config.getString("license_key"),9) + "......" + StringUtils.right(config.getString("license_key"),9) + "'");
			
			app.tradeModules = new TradeBotModules();
			app.tradeModules.setLanguagFile(app.language);
			// Runs before any connection or trading; the order matters, since the later steps
			// assume these checks have passed.
			app.tradeModules.CheckLicenseAndUsageAndDisclaimer(logger, nickname, logframe, config);
			app.tradeModules.checkIfNewVersion(version, nickname, logger, logframe);

			logger.info("Configuration: ");
			Iterator<String> keys = config.getKeys();
			// Dumps every configuration key to the log for later diagnosis. The license key is
			// masked, since its partial form was already logged above.
			while (keys.hasNext()) {
				String key = keys.next();
				// the license key is only logged in its partial form above
				if (key.equals("license_key")) {
					logger.info(key + ": ******");
				} else {
					logger.info(key + ": " + config.getString(key));
				}
			}
			logger.info("");

			try {
				// Waits for the log frame to release the latch. If interrupted, it only logs a
				// warning and goes on.
				readyLatch.await();
			} catch (InterruptedException ex) {
				logger.warning(ex.getMessage());
			}

			// lese DTE aus um die Nummer zu erzeugen
			int dte =  30;
			// Maps dte_type to the target days to expiry and the allowed gap between target and
			// chosen expiry: 30 and 3 by default, 45 and 3, 90 and 10, or 365 and 50. Any other
			// value keeps the defaults.
			int allowedDeviation = 3;
			if (config.getString("dte_type").equals("45DTE")) {
				dte =  45;
			}
			if (config.getString("dte_type").equals("365DTE")) {
				dte =  365;
				allowedDeviation = 50;
			}
			if (config.getString("dte_type").equals("90DTE")) {
				dte =  90;
				allowedDeviation = 10;
			}
			logger.info("Selected DTE: " + dte);
			
			// TWS Verbindung herstellen
			app.panel.tws_con_orange();
			// The connection uses client_id and port from the configuration. If it is not
			// connected, the light turns red and the exception ends in the outer catch, which logs
			// and returns.
			app.wrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, app.language);
            if (!app.wrapper.isConnected()) {
				app.panel.tws_con_red();
                throw new RuntimeException(app.language.getStringById("no_connection_to_tws"));
            }
			app.panel.tws_con_subtitle(app.language.getStringById("connected"));
			app.panel.tws_con_green();
			app.panel.wait_orange();

			app.tradeModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, app.wrapper, config);

			if (config.getBoolean("wait_for_entry_time")) {
				// wait for start time
				logger.info("Wait for entry time.");
				// entry_time is expected as "HH:MM", for example "15:45" gives hour 15 and minute
				// 45; both parts are parsed as integers, so any other form throws.
				String entry_time_string = config.getString("entry_time");
				int hour = Integer.parseInt(entry_time_string.split(":")[0]);
				int minute = Integer.parseInt(entry_time_string.split(":")[1]);
				long wait_seconds = 0;
				try {
					TimeCalc timecalc = new TimeCalc(app.language);
					// Computes the seconds until the entry time in US Eastern time and throws if
					// that time has already passed today. The subtitle then shows both the target
					// time and the remaining wait.
					wait_seconds = timecalc.computeNextRunEasternTimeinSecondsErrorIfAfterTime(hour, minute, 0, logger);
					app.panel.wait_subtitle(timecalc.humanReadableTargetDateBySeconds(wait_seconds) + ", " + timecalc.humanReadableWaitTimeFormatbySeconds(wait_seconds) );
				} catch (Exception e) {
					logger.info("Run Aborted.");
					app.panel.red_all();
					app.textArea.append(helpers.nowReadable() + ": " + app.language.getStringById("now_after_planned_time") + " " + e.getMessage() + "\n");
					logger.info(e.getMessage());
					logger.fine(ExceptionUtils.getStackTrace(e));
					// After an abort, main waits on a new latch that nothing counts down, so the
					// thread stays here until interrupted and the window stays in its red state.
					CountDownLatch latch = new CountDownLatch(1);
					try {
						latch.await();
					} catch (InterruptedException ex) {
						logger.warning(ex.getMessage());
						throw new RuntimeException(ex);
					}

				}
				try {
					// Sleeps the whole wait in one call, so the run resumes at the entry time
					// without polling.
					TimeUnit.SECONDS.sleep(wait_seconds);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			TimeCalc timecalc = new TimeCalc();
			// Trading is refused after 16:00 or before 9:30 US Eastern, and on Saturdays and
			// Sundays. In that case a dialog is shown and main returns without touching any order.
			if (helpers.isAfterTimeEastern(16, 0, logger) || helpers.isBeforeTimeEastern(9, 30, logger) || timecalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SATURDAY || timecalc.USEasternDateTime().getDayOfWeek() == DayOfWeek.SUNDAY) {
				logframe.printLogAndUI(app.language.getStringById("oc_ourside_rth"));
				JOptionPane.showMessageDialog(logframe, app.language.getStringById("oc_ourside_rth"), "Ü30 App", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			app.panel.wait_green();
			logger.info("Start Trade");
			try {
				// A short pause after the wait light turns green, before the trade logic starts.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// Every failure from here on lands in the catch below. It marks all lights red,
			// appends the message to the text area and can send a chat notification, instead of
			// leaving the error to the outer handler.
			try {
				// start params
				int MAX_ALLOWED_DEVIATION_DAYS = allowedDeviation;
				int DTE = dte;
				// Alias for the app instance. Fields such as wrapper may be replaced through it,
				// which changes the shared instance.
				AppUe30 strat = app;

				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
				// US symbols force a dot as the decimal separator, so prices print as 412.35
				// whatever the default locale.
				DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
				TradeBotModules tradeModules = new TradeBotModules();
				Helpers helpers2 = new Helpers();
				OrderHelper oh = new OrderHelper();
				String nickname2 = config.getString("nickname");

				// A second connection check, because time may have passed since the first one, for
				// example during the wait for the entry time. If reconnecting fails, the run
				// aborts.
				if (!strat.wrapper.isConnected()) { // manual reconnect
					strat.wrapper = tradeModules.reconnectTWSifNotConnected(logger, strat.wrapper, config);
				}
				if (!strat.wrapper.isConnected()) {
					throw new RuntimeException("Could not connect to TWS.");
				}

				// Retrieve Underlying
				ContractHelper contractHelper = new ContractHelper();
				Contract underlyingcontract = null;
				// Only three underlying values are recognized. Any other value leaves the contract
				// null and goes to the stop branch below.
				if (Objects.equals(config.getString("underlying"), "SPY")) {
					underlyingcontract = contractHelper.get_SPY_etf();
				}
				if (Objects.equals(config.getString("underlying"), "IWM")) {
					underlyingcontract = contractHelper.get_IWM_etf();
				}
				if (Objects.equals(config.getString("underlying"), "QQQ")) {
					underlyingcontract = contractHelper.get_QQQ_etf();
				}
				if (underlyingcontract == null) {
					logger.warning("Underlying invalid");
					// For an invalid underlying, the broker connection is closed and the thread is
					// parked on a latch that is never counted down.
					strat.wrapper.disconnect();
					logger.info("Finished, ready to close.");
					CountDownLatch latch2 = new CountDownLatch(1);
					try {
						latch2.await();
					} catch (InterruptedException ex) {
						logger.warning(ex.getMessage());
						throw new RuntimeException(ex);
					}
				}

				strat.panel.ul_pricet_orange();
				logger.info("Validate: " + underlyingcontract.symbol());
				// Fetches contract details and takes the first match. An empty result makes
				// getFirst throw, and a null first element is rejected just below.
				ContractDetails underlyingcontractDetails = strat.wrapper.fetchContractDetailsSynchronously(underlyingcontract).getFirst();
				if (underlyingcontractDetails == null) {
					throw new RuntimeException("could not find the underlying");
				}
				logger.info("Validated: " + underlyingcontractDetails.longName());

				// get market price
				double ulprice = tradeModules.getAndPrintUnderlyingPrice(logger, strat.wrapper, underlyingcontractDetails.contract(), underlyingcontractDetails);
				strat.panel.ul_price_subtitle(underlyingcontract.symbol() + ": " + df.format(ulprice));
				strat.panel.ul_price_green();

				// check if entry condition is fullfilled
				if (config.getBoolean("check_entry_condition")) {
					logger.info("Check Indicator.");
					strat.panel.indicator_orange();
					// When check_entry_condition is on, a false result from the indicator check
					// aborts the run before any option data is requested.
					if (!new TechnIndicators().checkO4W(logger, strat.wrapper, underlyingcontractDetails)) {
						throw new RuntimeException("Market Trend not Positive.");
					}
					logger.info("Indicator Candle Green.");
					strat.panel.indicator_green();
				} else {
					logger.info("Entry condition ignored.");
					strat.panel.indicator_deactivated();
					strat.panel.indicator_subtitle(strat.language.getStringById("indicator_ignored"));
				}

				// Request for underlying the Chain for the contract
				strat.panel.chain_orange();
				ArrayList<OptionChainDetails> chains = strat.wrapper.reqOptChainGeneric(underlyingcontractDetails);
				// Of all chains returned for the underlying, only the one whose trading class
				// equals the underlying symbol and whose exchange is SMART is used. If none
				// matches, getFirst throws and the run aborts.
				Predicate<OptionChainDetails> findMostPopularChainFilter = chain -> Objects.equals(chain.tradingClass, underlyingcontractDetails.contract().symbol());
				Predicate<OptionChainDetails> onlSMARTchains = chain -> Objects.equals(chain.exchange, "SMART");
				OptionChainDetails c = chains.stream().filter(findMostPopularChainFilter).filter(onlSMARTchains).toList().getFirst();
				// Sets the trading class on the underlying contract itself, so later requests that
				// reuse this contract carry it.
				if (underlyingcontractDetails.contract().symbol().equals("QQQ")) {
					underlyingcontractDetails.contract().tradingClass("QQQ");
				}

				// Calculate target expiry date and get the closest allowable expiry date
				// according to the chain
				String targetexpirydate = helpers2.getDateFromDTE(DTE);
				logger.info("Target expiry date: " + targetexpirydate);

				// Snaps the target date to the nearest expiration in the chosen chain. For
				// example, a 30-day target 2 days away from the nearest listed expiry gives a
				// deviation of 2, which passes the default limit of 3.
				String expirydate = helpers2.getClosestDate(targetexpirydate, c.expirations);
				logger.info("Selected expiry date: " + expirydate);

				long deviation = helpers2.getDeviation(targetexpirydate, expirydate);
				logger.info("Deviation in days: " + deviation);
				// A deviation above the limit marks the chain stage red and aborts, rather than
				// trading an expiry too far from the target.
				if (deviation <= MAX_ALLOWED_DEVIATION_DAYS) {
					// continue
				} else {
					logger.info("Deviation allowed: " + MAX_ALLOWED_DEVIATION_DAYS);
					strat.panel.chain_red();
					strat.panel.chain_subtitle(strat.language.getStringById("no_con_found") + " " + expirydate);
					throw new RuntimeException("No Contracts found for the expiry date. " + expirydate + " , deviation: " + MAX_ALLOWED_DEVIATION_DAYS);
				}

				Set<Double> strikes = c.strikes;
				// Calculate put strikes
				Predicate<Double> belowundlyingprice = strike -> {				// Filter Strikes below the price of the underlying
					if (strike < ulprice) {
						return true;
					} else {
						return false;
					}
				};

				// Sorted in ascending order and collected into a list, which the next step then
				// changes in place.
				List<Double> potsstrikes = strikes.stream().filter(belowundlyingprice).sorted().collect(Collectors.toList());
				logger.fine("Put strikes: " + potsstrikes.toString());

				// remove open positions and entry orders from the strikes
				logger.info("removing open positions and orders from the strikes.");
				// The strike list, expiry, symbol and right "P" are passed together, so strikes
				// already held or ordered as puts on this expiry are taken out before any quotes
				// are requested.
				helpers2.removeOpenPositionAndOrderStrike(logger, strat.wrapper, potsstrikes, expirydate, underlyingcontractDetails.contract().symbol(), "P");
				logger.info("removing open positions and orders from the strikes done");
				strat.panel.chain_subtitle(strat.language.getStringById("open_trades_removed"));

				// Request to get the valid contracts matching the specified delta
				logger.info("Search for Contracts matching the specified criteria.");
				// Allows up to three attempts to find both legs. A NoSuchElementException from
				// either leg selection triggers a 30-second pause and a new quote pass; the third
				// failure is rethrown to the abort handler.
				int retry = 0;
				OptionQuote shortPut;
				OptionQuote longPut;
				while (true) {
					try {
						// get greeks for the contracts
						logger.info("");
						logger.info("Run Nr.: " + (retry + 1));
						// Each attempt requests fresh greeks for all remaining strikes, so the
						// delta filter works on current values.
						logger.info("Validating, this may take some time.");
						// validate strikes and retrieve option greeks
						List<OptionQuote> options = helpers2.validateStrikesAndGetGreeksGeneric(underlyingcontractDetails, potsstrikes, "P", expirydate, logger, strat.wrapper, config.getBoolean("debug", false));

						// filter puts within delta range
						double minabsdelta = -(Math.abs(config.getDouble("target_delta")) - Math.abs(config.getDouble("delta_deviation"))) / 100;
						// Put deltas are negative, so the band is built from negated magnitudes.
						// With target_delta 16 and delta_deviation 4, the bounds are -0.12 and
						// -0.20, and only puts with delta between -0.20 and -0.12 pass both
						// filters.
						Predicate<OptionQuote> deltaFilterMin = (OptionQuote detail) -> {
							if (detail.getDelta() <= minabsdelta) {
								return true;
							} else {
								return false;
							}
						};
						List<OptionQuote> puts = options.stream().filter(deltaFilterMin).collect(Collectors.toList());

						// Lower end of the band; the signs of the configured values are ignored
						// through Math.abs.
						double maxabsdelta = -(Math.abs(config.getDouble("target_delta")) + Math.abs(config.getDouble("delta_deviation"))) / 100;
						Predicate<OptionQuote> deltaFilterMax = (OptionQuote detail) -> {
							if (detail.getDelta() >= maxabsdelta) {
								return true;
							} else {
								return false;
							}
						};
						puts = puts.stream().filter(deltaFilterMax).collect(Collectors.toList());

						logger.info("puts after filter by delta deviation: ");
						for (OptionQuote p : puts) {
							logger.info(p.toStringSimple());
						}

						// select best fitting option based on delta
						double targetdelta = -Math.abs(config.getDouble("target_delta") / 100);
						// Chooses the put whose delta is closest to the target, for example -0.16.
						// An empty band throws, which feeds the retry logic.
						shortPut = puts.stream().min(Comparator.comparingDouble((OptionQuote detail) -> Math.abs(detail.getDelta() - targetdelta))).orElseThrow(() -> new NoSuchElementException("delta deviation larger than allowed."));

						logger.info("Short Put:");
						logger.info(shortPut.toStringSimple());
						DecimalFormat df2 = new DecimalFormat("0.00", otherSymbols);
						logger.info("Target put delta: " + df2.format(targetdelta * 100));
						logger.info("Selected put delta: " + df2.format(shortPut.getDelta() * 100));
						// A positive value means the chosen put has a smaller delta magnitude than
						// the target. For example, target 16 and selected 15.20 give 0.80.
						double deltadev = Math.abs(targetdelta) * 100 - Math.abs(shortPut.getDelta() * 100);
						logger.info("Delta deviation: " + df2.format(deltadev));

						// select buy option based on spread width
						double longPutStrikeTarget = shortPut.getDetails().contract().strike() - Math.abs(config.getInt("spread_width"));
						// The long put sits spread_width points below the short strike, for
						// example 400 minus 10 gives 390.
						logger.info("Long Put Strike Target: " + longPutStrikeTarget);

						// Without allow_5_deviation_lp, only the exact target strike qualifies.
						// With it, any strike from target minus 5 to target plus 5 can be used,
						// such as 385 to 395.
						double longPutHigherStrike = longPutStrikeTarget;
						double longPutLowerStrike = longPutStrikeTarget;
						if (config.getBoolean("allow_5_deviation_lp")) {
							longPutLowerStrike = longPutLowerStrike - 5;
							longPutHigherStrike = longPutHigherStrike + 5;
						}
						// Final copies of the bounds, because lambdas can only capture effectively
						// final locals.
						double finalLongPutHigherStrike = longPutHigherStrike;
						double finalLongPutLowerStrike = longPutLowerStrike;
						Predicate<OptionQuote> longPutStrikeMin = (OptionQuote detail) -> {
							if (detail.getDetails().contract().strike() >= finalLongPutLowerStrike) {
								return true;
							} else {
								return false;
							}
						};
						Predicate<OptionQuote> longPutStrikeMax = (OptionQuote detail) -> {
							if (detail.getDetails().contract().strike() <= finalLongPutHigherStrike) {
								return true;
							} else {
								return false;
							}
						};
						// Picks the strike closest to the target within the window, from all
						// validated puts rather than from the delta-filtered ones. If none fits,
						// it throws and the loop retries.
						longPut = options.stream().filter(longPutStrikeMin).filter(longPutStrikeMax).min(Comparator.comparingDouble((OptionQuote detail) -> Math.abs(detail.getDetails().contract().strike() - longPutStrikeTarget))).orElseThrow(() -> new NoSuchElementException("No contract with found with the given criteria. Long Put"));
						logger.info("Long Put:");
						logger.info(longPut.toStringSimple());
						break;
					} catch (NoSuchElementException e) {
						if (++retry == 3) {
							throw e;
						} else {
							logger.info("No Contracts matching the specified criteria found, retry in 30 Seconds.");
							try {
								TimeUnit.SECONDS.sleep(30);
							} catch (InterruptedException ie) {
								throw new RuntimeException(ie);
							}
						}
					}
				}

				// get full contractdetails
				ContractDetails longPutContractDetails = strat.wrapper.fetchContractDetailsSynchronously(longPut.getDetails().contract()).getFirst();
				// Replaces each leg's contract with the fully described contract from the broker,
				// before the legs are priced for the order.
				longPut.getDetails().contract(longPutContractDetails.contract());

				ContractDetails shortPutContractDetails = strat.wrapper.fetchContractDetailsSynchronously(shortPut.getDetails().contract()).getFirst();
				shortPut.getDetails().contract(shortPutContractDetails.contract());

				// Fresh quotes for both legs, used to price the combo order.
				OptionQuote longPutleg = oh.getOptionDetails(longPut.getDetails(), strat.wrapper);
				OptionQuote shortPutleg = oh.getOptionDetails(shortPut.getDetails(), strat.wrapper);
				strat.panel.chain_green();
				strat.panel.transmit_orange();

				logger.info("Build and Place Entry Order");
				// Places the combo entry order for contracts_multiplier spreads and keeps the
				// returned id. Whether it is actually transmitted depends on transmit_order.
				int orderID = oh.EntryCSwithLimitOrderGeneric(shortPutleg, longPutleg, underlyingcontractDetails.contract().symbol(), config.getInt("contracts_multiplier"), logger, strat.wrapper, config.getString("account_id"), 0, 0, nickname2, config.getBoolean("transmit_order"), "1cent");
				strat.panel.transmit_green();
				strat.panel.wait_for_fill_orange();

				OpenOrderDetails od = null;
				int loops = 0;
				// Polls once a second for at most 800 rounds, about 13 minutes. A round where the
				// order is not yet listed skips every check below.
				while (loops < 800) {
					loops++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}

					// retrieve current order state
					od = oh.getOrderByOrderId(logger, orderID, strat.wrapper.getOpenOrderdetails());
					if (od == null) {
						continue;
					}
					// print state
					if (loops % 5 == 0 || loops == 1) {
						logger.info("Order status: " + od.getStatus() + ", filled: " + od.getFilled() + ", remaining: " + od.getRemaining());
					}

					// Reprice the order with current prices
					if (loops % 200 == 0) { // every 200th iteration
						logger.info("Update order with current price");
						shortPutleg = oh.getOptionDetails(shortPutleg.getDetails(), strat.wrapper);
						longPutleg = oh.getOptionDetails(longPutleg.getDetails(), strat.wrapper);

						// retrieve od again for current state
						od = oh.getOrderByOrderId(logger, orderID, strat.wrapper.getOpenOrderdetails());
						// update order
						orderID = oh.EntryCSwithLimitOrderGeneric(shortPutleg, longPutleg, underlyingcontractDetails.contract().symbol(), (int) od.getRemaining().longValue(), logger, strat.wrapper, config.getString("account_id"), 0, orderID, nickname2, config.getBoolean("transmit_order"), "1cent");
					}

					// Filled ends the loop successfully. Inactive or Cancelled ends it as a system
					// cancel, and after 16:00 Eastern the loop stops as well.
					if (od.getStatus().equals("Filled")) {
						break;
					} else if (od.getStatus().equals("Inactive") || od.getStatus().equals("Cancelled")) {
						logger.warning("order canceled by the system");
						break;
					}

					if (helpers2.isAfterTimeEastern(16, 0, logger)) {
						logger.warning("Stock Exchange Closed.");
						break;
					}
				}

				// Cancel order and wait for partial fill if necessary
				if (od == null || !od.getStatus().equals("Filled")) {
					// Any order not fully filled, including one never seen in the open-order list,
					// gets a cancel. The 2-second pause gives the cancel time to take effect.
					logger.info("request cancel order");
					strat.wrapper.cancelOrderbyId(orderID);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}

				// If the order was never seen, there is no fill data, so the run aborts here.
				if (od == null) {
					throw new RuntimeException(strat.language.getStringById("entry_not_filled"));
				}

				// Print completion details including fill price and quantity
				try {
					// A further pause before reading the fill data.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}

				logger.info("combo price: " + od.getAvgFillPrice() + ", qty: " + od.getFilled());
				logger.fine("order status: " + od.getStatus());

				// Only log lines. The actual branch below depends on the filled quantity alone, so
				// a partial fill still goes on to the exit steps with that quantity.
				if (od.getFilled().longValue() == 0) {
					logger.info("order not filled");
				}
				if (od.getFilled().longValue() > 0 && od.getRemaining().longValue() > 0) {
					logger.info("order partial filled");
				}
				if (od.getStatus().equals("Filled")) {
					logger.info("order completely filled");
				}

				// if order was filled
				int quantity = (int) od.getFilled().longValue();
				// Any filled quantity above zero counts as an opened trade. Zero fills mark the
				// transmit light red and abort.
				if (quantity > 0) { 
					// init exit
					strat.panel.wait_for_fill_green();
					strat.panel.transmit_subtitle(strat.language.getStringById("quantity") + ": " + quantity + " " + strat.language.getStringById("filled"));
					strat.panel.attach_exit_orders_orange();

					// The position's average price is per contract including the multiplier, so it
					// is divided by the multiplier and rounded to cents. For example, 125.0
					// divided by 100 gives 1.25.
					Double shortPutPrice = oh.getAvgPriceOfPosition(shortPutleg.getDetails().contract().conid(), logger, strat.wrapper.getPositionsSync(logger)).doubleValue();
					shortPutPrice = shortPutPrice / Double.valueOf(shortPutleg.getDetails().contract().multiplier());
					shortPutPrice = Math.round(shortPutPrice * 100.0) / 100.0;
					logger.info("Short Put Price: " + df.format(shortPutPrice));

					Double longPutPrice = oh.getAvgPriceOfPosition(longPutleg.getDetails().contract().conid(), logger, strat.wrapper.getPositionsSync(logger)).doubleValue();
					longPutPrice = longPutPrice / Double.valueOf(longPutleg.getDetails().contract().multiplier());
					longPutPrice = Math.round(longPutPrice * 100.0) / 100.0;
					logger.info("Long Put Price: " + df.format(longPutPrice));

					// Builds a strategy link from both legs' prices and contracts; it goes to the
					// log, the text area and the notification.
					String strategyurl = helpers2.buildBPSOptionStratURL(longPutPrice, longPutleg, shortPutPrice, shortPutleg);
					logger.info(strategyurl);

					strat.textArea.append(helpers2.nowReadable() + ": " + strat.language.getStringById("trade_succ_opend") + "\n");
					strat.textArea.append(helpers2.nowReadable() + ": " + strat.language.getStringById("quantity") + ": " + quantity + "\n");
					strat.textArea.append(helpers2.nowReadable() + ": OptionStrat: " + strategyurl + "\n");
					strat.textArea.append("\n");

					// Attach exit orders
					if (config.getBoolean("early_exit") || config.getBoolean("vix_exit") || config.getBoolean("attach_tp_order") || config.getBoolean("attach_sl_order")) {
						// Exit orders are attached only if at least one of the four exit options
						// is on. They use the filled quantity and the short put entry price.
						oh.ExitBPSTradeGeneric(shortPutleg, longPutleg, quantity, shortPutPrice, logger, strat.wrapper, config);
						strat.panel.attach_exit_orders_green();
					}

					// The notification, when enabled, carries the average fill price of the combo,
					// the quantity and the strategy link. Without a chat id configured, only this
					// block is affected.
					if (config.getBoolean("send_telegram_notification", false)) {
						TelegramNotifier th = new TelegramNotifier();
						StringBuilder entry = new StringBuilder();
						entry.append(strat.language.getStringById("entry") + " " + config.getString("nickname") + " Trade");
						entry.append(System.lineSeparator());
						entry.append(strat.language.getStringById("price") + ": " + df.format(od.getAvgFillPrice()));
						entry.append(System.lineSeparator());
						entry.append(strat.language.getStringById("quantity") + ": " + quantity);
						entry.append(System.lineSeparator());
						entry.append(strategyurl);
						th.sendMessageToUserID(config.getString("telegram_chat_id"), entry.toString(), logger);
					}

					// A pause so that messages and order work can finish before the run is
					// reported as completed.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					logger.info("Run Completed.");
				} else {
					// Reached only when nothing was filled; the thrown message goes to the abort
					// handler just below.
					strat.panel.transmit_red();
					strat.panel.transmit_subtitle(strat.language.getStringById("entry_not_filled"));
					throw new RuntimeException(strat.language.getStringById("entry_not_filled"));
				}

			} catch (Exception e1) {
				// Abort handler for the trade section. The notification here uses the
				// human-readable nickname and the exception message.
				logger.info("Run Aborted.");
				app.panel.red_all();
				app.textArea.append(helpers.nowReadable() + ": " + app.language.getStringById("run_aborted") + " " + e1.getMessage() + "\n");
				logger.info(e1.getMessage());
				logger.fine(ExceptionUtils.getStackTrace(e1));
				if (config.getBoolean("send_telegram_notification", false)) {
					TelegramNotifier th = new TelegramNotifier();
					StringBuilder msg = new StringBuilder();
					msg.append("Entry " + config.getString("nickname_human") + " Trade");
					msg.append(System.lineSeparator());
					msg.append("Error: " + e1.getMessage());
					msg.append(System.lineSeparator());
					th.sendMessageToUserID(config.getString("telegram_chat_id"), msg.toString(), logger);
				}
			}
			try {
				// A final pause before main returns, whether the run succeeded or was aborted.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return;

		} catch (Exception e) {
			// Catches failures from setup, such as configuration, connection or entry time errors.
			// It logs the message, with the stack trace at fine level, and returns.
			logger.warning(e.getMessage());
			logger.fine(ExceptionUtils.getStackTrace(e));
			return;
		}
	}
}
