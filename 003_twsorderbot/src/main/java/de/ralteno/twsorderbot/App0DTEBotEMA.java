/*
 * Runs a single trading bot that connects to a TWS session and places short option orders from a
 * fixed weekly timetable. main loads the config, opens the log window and waits for its buttons
 * before it checks the license and connects. It then either runs the first timetable entry at once
 * ("now") or hands control to a single-threaded scheduler ("schedule"). On the scheduler thread,
 * dailyRun alternates with scheduleTrade: each run rebuilds the weekly timetable, picks the next
 * pending trade into the shared tradeConfig field, and sleeps until its delay has passed.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameEMA;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeCalc;
import de.ralteno.twsorderbot.utils.TradeBotModules;
import de.ralteno.twsorderbot.utils.TradeConfigNakedShort;
import de.ralteno.twsorderbot.utils.TrafficLightPanel;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.JTextArea;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds the collaborators that main builds in order as instance fields, so the scheduled runs can
 * reuse them on the scheduler thread.
 */
public class App0DTEBotEMA {

	private static Logger logger = Logger.getGlobal();
	private static PropertiesConfiguration config;
	private TradeBotModules tradeBotModules;
	private EWrapperImpl ewrapper;
	/**
	 * A single thread, so a run and the scheduling of the next one never overlap. The default
	 * thread factory makes non-daemon threads, which keeps the JVM alive after main returns in
	 * "schedule" mode.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private volatile ScheduledFuture<?> scheduledTask = null;
	/**
	 * Counts dailyRun calls, for the log only.
	 */
	private AtomicInteger runCount = new AtomicInteger(0);
	private LanguageLoader languageLoader;
	private JTextArea textArea;
	private TrafficLightPanel trafficLightPanel;
	private Helpers helpers;
	private LogFrameEMA logFrame;
	/**
	 * Set by main in "now" mode or by scheduleTrade, and read by runTrade for the order it places.
	 */
	private TradeConfigNakedShort tradeConfig = null;

	/**
	 * Each step depends on the ones before it: the language file must be loaded before any UI
	 * text, and the config before the log frame. Any exception ends main, logs the abort, and
	 * optionally reports it over Telegram.
	 */
	public static void main(String[] args) {

		// some static bot-specific information to be used later:
		String productname = "Spyder Trade";
		String productversion = "v12";
		String configname = "spyder"; // lowercase please
		String configname_human = "Spyder"; // any case
		String configfilename = configname_human + "_Config.txt";
		// Picks the UI language from the JVM default locale. The locale is then forced to English
		// by setLocaleEnglish, so number and date formatting do not follow it.
		String languagecode = Locale.getDefault().getLanguage();

		App0DTEBotEMA instance = new App0DTEBotEMA();

		try {

			instance.helpers = new Helpers();
			instance.helpers.setLocaleEnglish();
			instance.helpers.initflatlaf(logger);
			instance.languageLoader = new LanguageLoader(languagecode, logger);
			instance.helpers.setLanguagFile(instance.languageLoader);
			instance.helpers.preventSleep();

			// These properties exist only in memory, not in the file; the log frame and the
			// notifications below read them back from config.
			config = instance.helpers.readConfigFile(configfilename, logger);

			logger.fine("config file loaded");

			// add some technical information to the config
			config.setProperty("nickname", configname);
			config.setProperty("nickname_human", configname_human);
			config.setProperty("name", productname);

			// main blocks on this latch until the log frame counts it down. An interrupt is only
			// logged, and startup then goes on as if a button had been pressed.
			CountDownLatch logFrameCdl = new CountDownLatch(1); // used to wait for the logframe buttons to be pressed
			instance.logFrame = new LogFrameEMA(productname + " " + productversion, logger, config, instance.helpers, logFrameCdl,
					configfilename, "/" + configname + ".png", instance.languageLoader);
			instance.textArea = instance.logFrame.getTextArea();
			instance.trafficLightPanel = instance.logFrame.getTLPanel();

			instance.helpers.initLoggerNoTextGUILogging(logger, configname);

			instance.logFrame.printLogAndUI(productname + ", Version " + productversion);
			// Logs only the first and last nine characters of the license key.
			logger.info("license key (partial): '" + StringUtils.left(config.getString("license_key"), 9) + "......"
					+ StringUtils.right(config.getString("license_key"), 9) + "'");

			// --- preparation done ---
			// wait for the logframe buttons to be pressed
			try {
				logFrameCdl.await();
			} catch (InterruptedException e) {
				logger.warning(e.getMessage());
			}

			instance.logFrame.deactButtons();

			instance.trafficLightPanel.tws_con_orange();

			instance.tradeBotModules = new TradeBotModules();
			instance.tradeBotModules.setLanguagFile(instance.languageLoader);
			instance.tradeBotModules.CheckLicenseAndUsageAndDisclaimer(logger, configname, instance.logFrame, config);
			instance.tradeBotModules.checkIfNewVersion(productversion, configname, logger, instance.logFrame);

			logger.info("Configuration: ");
			// Writes every config key and its value to the log.
			Iterator<String> keysIterator = config.getKeys();
			while (keysIterator.hasNext()) {
				String key = keysIterator.next();
				String value = config.getString(key);
				logger.info(key + ": " + value);
			}

			logger.info("");

			instance.ewrapper = EWrapperImpl.getInstance(
					config.getInt("client_id"),
					config.getInt("port"),
					logger,
					instance.languageLoader);

			// If TWS cannot be reached, the light turns red and the thrown exception goes to the
			// abort path at the end of main.
			if (!instance.ewrapper.isConnected()) { // connection to TWS failed
				instance.trafficLightPanel.tws_con_red();
				throw new RuntimeException(instance.languageLoader.getStringById("no_connection_to_tws"));
			}
			// connection to TWS is established
			instance.trafficLightPanel.tws_con_subtitle(instance.languageLoader.getStringById("connected"));
			instance.trafficLightPanel.tws_con_green();

			instance.trafficLightPanel.wait_orange();

			instance.tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, instance.ewrapper, config);
			// Only "schedule" and "now" start anything. Any other value lets main return without
			// trading.
			if (config.getString("scheduling_type").equals("schedule")) {
				logger.info("Scheduling type: daily");
				instance.scheduleTrade(() -> instance.dailyRun());
			}
			if (config.getString("scheduling_type").equals("now")) {
				logger.info("Scheduling type: now");
				// getFirst is the Monday 10:25 call entry (id 1), whatever today is. It runs
				// immediately, without looking at its delay.
				instance.tradeConfig = instance.buildTradeConfigs().getFirst();
				instance.runTrade();
				// Keeps main from returning after the single run.
				waitForShutdown(logger, instance.ewrapper);
			}

		} catch (Exception e) {
			logger.info("Run Aborted.");
			instance.logFrame.printLogAndUI(instance.languageLoader.getStringById("run_aborted") + " " + e.getMessage());

			logger.fine(ExceptionUtils.getStackTrace(e));

			// The default of false means that a config without this key sends nothing.
			if (config.getBoolean("send_telegram_notification", false)) {
				TelegramNotifier thelp = new TelegramNotifier();
				StringBuilder sb = new StringBuilder();
				sb.append(instance.languageLoader.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
				sb.append(System.lineSeparator());
				sb.append(instance.languageLoader.getStringById("error") + ": " + e.getMessage());
				sb.append(System.lineSeparator());
				thelp.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), logger);
			}

			return;
		}

	}

	/**
	 * Places one order for tradeConfig through execute_EMA_SPY, passing the wrapper fetched with
	 * the same client id and port as in main. Errors are caught here rather than passed on, so
	 * dailyRun still schedules the next trade after a failed run.
	 */
	private void runTrade() {
		trafficLightPanel.wait_green();
		try {

			logFrame.printLogAndUI(languageLoader.getStringById("run_start"));

			tradeBotModules.execute_EMA_SPY(
					logger,
					EWrapperImpl.getInstance(
							config.getInt("client_id"),
							config.getInt("port"),
							logger,
							languageLoader),
					config,
					logFrame,
					tradeConfig);

			logFrame.printLogAndUI(languageLoader.getStringById("run_completed"));

			// no trade left this week: stop and wait for shutdown
			if (TradeConfigNakedShort.getNextTrade(logger, buildTradeConfigs()) == null) {
				logFrame.printLogAndUI(languageLoader.getStringById("schedule_starts_next_week"));
				trafficLightPanel.rest_all_subtitles();
				trafficLightPanel.all_gray();
				logFrame.getTLPanel().wait_red();
				waitForShutdown(logger, ewrapper);
			}

		} catch (Exception e) {
			logFrame.printLogAndUI(languageLoader.getStringById("run_aborted") + " " + e.getMessage());

			logger.fine(ExceptionUtils.getStackTrace(e));

			if (config.getBoolean("send_telegram_notification", false)) {
				TelegramNotifier thelp = new TelegramNotifier();
				StringBuilder sb = new StringBuilder();
				sb.append(languageLoader.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
				sb.append(System.lineSeparator());
				sb.append(languageLoader.getStringById("error") + ": " + e.getMessage());
				sb.append(System.lineSeparator());
				thelp.sendMessageToUserID(config.getString("telegram_chat_id"), sb.toString(), logger);
			}

			return;
		}

	}

	// builds the trades for the weekdays (Monday to Friday) of the current week
	private ArrayList<TradeConfigNakedShort> buildTradeConfigs() {
		// Builds 30 entries: six per weekday, Monday to Friday, with ids 1–6 for Monday, 7–12 for
		// Tuesday, and so on. Within a day the list is not in time order, because the 12:24 call
		// comes before the 11:05 put.
		ArrayList<TradeConfigNakedShort> result = new ArrayList<>();
		// All delays are measured from this one US Eastern instant.
		ZonedDateTime now = new TimeCalc(languageLoader).USEasternDateTime();

		int id = 1;
		for (int i = 1; i <= 5; i++) {
			// 10:25, Call-Order, 0.5 Prämie, 50% Stop
			TradeConfigNakedShort tc10s = new TradeConfigNakedShort();
			tc10s.setId(id++);
			// The clock time is set first, and nextOrSame then moves only the date. Example: if
			// now is Wednesday 11:00, the Monday entry lands on next Monday 10:25, which is +4
			// days 23h25m. The Wednesday 10:25 entry stays on today, giving -35 minutes, so past
			// slots of the current day get negative durations.
			tc10s.setDur(Duration.between(now,
					now.withHour(10)
							.withMinute(25)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc10s.setRight("C"); // C = Call
			tc10s.setPremium_usd(0.5);
			tc10s.setStop_loss_percent(50);
			result.add(tc10s);

			// 10:41, Call-Order, 0.5 Prämie, 90% Stop
			TradeConfigNakedShort tc10ss = new TradeConfigNakedShort();
			tc10ss.setId(id++);
			tc10ss.setDur(Duration.between(now,
					now.withHour(10)
							.withMinute(41)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc10ss.setRight("C"); // C = Call
			tc10ss.setPremium_usd(0.5);
			tc10ss.setStop_loss_percent(90);
			result.add(tc10ss);

			// 12:24, Call-Order, 0.5 Prämie, 110% Stop
			TradeConfigNakedShort tc12c1 = new TradeConfigNakedShort();
			tc12c1.setId(id++);
			tc12c1.setDur(Duration.between(now,
					now.withHour(12)
							.withMinute(24)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc12c1.setRight("C"); // C = Call
			tc12c1.setPremium_usd(0.5);
			tc12c1.setStop_loss_percent(110);
			result.add(tc12c1);

			// 11:05, Put-Order, 0.4 Prämie, 70% Stop
			TradeConfigNakedShort tc11c = new TradeConfigNakedShort();
			tc11c.setId(id++);
			tc11c.setDur(Duration.between(now,
					now.withHour(11)
							.withMinute(5)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc11c.setRight("P"); // P = Put
			tc11c.setPremium_usd(0.4);
			tc11c.setStop_loss_percent(70);
			result.add(tc11c);

			// 12:26, Put-Order, 0.4 Prämie, 130% Stop
			TradeConfigNakedShort tc12c2 = new TradeConfigNakedShort();
			tc12c2.setId(id++);
			tc12c2.setDur(Duration.between(now,
					now.withHour(12)
							.withMinute(26)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc12c2.setRight("P"); // P = Put
			tc12c2.setPremium_usd(0.4);
			tc12c2.setStop_loss_percent(130);
			result.add(tc12c2);

			// 12:49, Put-Order, 0.5 Prämie, 140% Stop
			TradeConfigNakedShort tc12c3 = new TradeConfigNakedShort();
			tc12c3.setId(id++);
			tc12c3.setDur(Duration.between(now,
					now.withHour(12)
							.withMinute(49)
							.withSecond(0)
							.withNano(0)
							.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(i))))); // delay depending on the day of
																					// the week (1 = Monday, 7 =
																					// Sunday)
			tc12c3.setRight("P"); // P = Put
			tc12c3.setPremium_usd(0.5);
			tc12c3.setStop_loss_percent(140);
			result.add(tc12c3);

		}
		return result;
	}

	/**
	 * The runnable passed in is what fires after the delay; dailyRun passes itself, which makes
	 * the loop run daily.
	 */
	private void scheduleTrade(Runnable trade) {
		TimeCalc tc = new TimeCalc(languageLoader);
		ArrayList<TradeConfigNakedShort> frame = buildTradeConfigs();
		// Stored in the shared field, so the run that fires later trades exactly this entry.
		tradeConfig = TradeConfigNakedShort.getNextTrade(logger, frame);
		logger.info(frame.toString());
		// When no trade is left, the calling thread blocks here permanently, so the scheduling
		// below is not reached.
		if (tradeConfig == null) {
			logFrame.printLogAndUI(languageLoader.getStringById("schedule_starts_next_week"));
			trafficLightPanel.rest_all_subtitles();
			trafficLightPanel.all_gray();
			logFrame.getTLPanel().wait_red();
			waitForShutdown(logger, ewrapper);
		}
		long delay = tradeConfig.getDelaySeconds();
		// now all traffic lights are white
		trafficLightPanel.all_gray();
		trafficLightPanel.rest_all_subtitles();

		// wait for orange and set a subtitle
		trafficLightPanel.wait_orange();
		// Both texts come from the same delay in seconds, so the subtitle shows the target time
		// and the remaining wait consistently.
		String awaited_target_date_formatted = tc.humanReadableTargetDateBySeconds(delay);
		String wait_string = tc.humanReadableWaitTimeFormatbySeconds(delay);
		trafficLightPanel.wait_subtitle(awaited_target_date_formatted + ", " + wait_string);
		// schedule the task
		scheduledTask = scheduler.schedule(trade, delay, TimeUnit.SECONDS);

	}

	// disconnects and blocks until the thread is interrupted
	private static void waitForShutdown(Logger logger, EWrapperImpl ewrapper) {
		// Disconnects before blocking, so the TWS session is released even while the window stays
		// open.
		ewrapper.disconnect();
		logger.info("Finished, ready to close.");
		// Nothing counts this latch down, so only an interrupt ends the wait. The interrupt is
		// then thrown again as a RuntimeException.
		CountDownLatch cdlFinished = new CountDownLatch(1);
		try {
			cdlFinished.await();
		} catch (InterruptedException e) {
			logger.warning(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs on the scheduler thread. The counter is read back after runTrade, and nothing else
	 * changes it in between, so the "completed" number matches the "start" number.
	 */
	private void dailyRun() {
		logger.info("start run nr: " + runCount.incrementAndGet());
		runTrade();
		logger.info("completed run: " + runCount.get() + "");
		logger.info("");
		// Rescheduling from inside the running task is safe on a single thread, because the new
		// task can only start after this one returns.
		scheduleTrade(this::dailyRun);
	}

}
