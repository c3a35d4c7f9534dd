/*
 * Runs a trading bot that opens a log and status window, loads per-instance preferences, connects
 * through EWrapperImpl and then places scheduled XSP and SPX trades. main does the one-time setup
 * and the optional alert checks, then either schedules runs ("daily") or runs today's next trade
 * at once ("now"). buildSchedule builds the week's trade list from the current Eastern time.
 * scheduleNextRun picks the next entry and queues a task on the single-thread scheduler; dailyRun
 * runs that trade through runTrade and then schedules again, which forms a chain of runs. All
 * methods share the static prefs, and awaitShutdown parks the calling thread when nothing is left
 * to run.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.BaseTradeConfig;
import de.ralteno.twsorderbot.utils.TradeConfig;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.ibclient.EWrapperImpl;
import de.ralteno.twsorderbot.utils.ibclient.Helpers;
import de.ralteno.twsorderbot.utils.ibclient.TradeBotModules;
import de.ralteno.twsorderbot.utils.ErrorHandler;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class AppCTTXSP {
    private static Logger logger = Logger.getGlobal();
    private static Preferences prefs;
    private TradeBotModules modules;
    private EWrapperImpl twsWrapper;
    /**
     * One thread for all scheduled runs, so a dailyRun and the scheduleNextRun it calls never
     * overlap with another run; each run queues the next one only when it ends.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written by scheduleNextRun, first on the main thread and later on the scheduler thread, so
     * it is volatile to keep the latest future visible to both.
     */
    private volatile ScheduledFuture<?> scheduledRun = null;
    /**
     * Counts dailyRun calls for the log only, for example "start run nr: 3" on the third scheduled
     * run.
     */
    private AtomicInteger runCounter = new AtomicInteger(0);
    private LanguageStrings lang;
    private JTextArea logArea;
    private OrderStatusPanel status;
    private Helpers helpers;
    private ErrorHandler logWindow;
    /**
     * Written by scheduleNextRun and the "now" branch of main before a run starts, and read by
     * runTrade, which passes it to execute_chooser as the trade to place.
     */
    private BaseTradeConfig nextTrade = null;
    /**
     * Built into the window title and the short label, giving "Cant Touch This Large Trade" and
     * "CTT Large".
     */
    private String tradeSize = "Large";

    /**
     * Places nextTrade and reports the outcome; no exception leaves this method, so a failed run
     * still returns to dailyRun, which schedules the next run.
     */
    private void runTrade() {
        status.showRunning();
        try {
            // Gets the wrapper again on each run using the current client_id and port (0 when
            // unset), rather than the twsWrapper field set in main.
            EWrapperImpl wrapper = EWrapperImpl.getInstance(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger, lang);
            modules.execute_chooser(logger, wrapper, prefs, logWindow, nextTrade);

            logWindow.printLogAndUI(lang.lookup("run_completed"));

            // Builds a fresh schedule after the run; if findNextTrade yields nothing and the mode
            // is daily, it re-enables the buttons and parks this thread, and the chain of dailyRun
            // calls stops here.
            if (TradeConfig.findNextTrade(logger, buildSchedule()) == null && prefs.get("scheduling_type", "").equals("daily")) {
                logWindow.printLogAndUI(lang.lookup("schedule_starts_next_week"));
                status.enableButtons();
                awaitShutdown(logger);
            }

        } catch (NoSuchElementException e) {
            logWindow.printLogAndUI(lang.lookup("run_aborted") + " " + e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            status.showWarning();
            if (prefs.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier notifier = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                // The message has two lines, "<entry> CTT Large" and then "<error>: <exception
                // message>", and it goes to the telegram_chat_id chat only when
                // send_telegram_notification is true.
                message.append(lang.lookup("entry") + " " + prefs.get("nickname_human", "")).append(System.lineSeparator());
                message.append(lang.lookup("error") + ": " + e.getMessage()).append(System.lineSeparator());
                TelegramNotifier.sendMessage(prefs.get("telegram_chat_id",""), message.toString(), logger);
            }
        } catch (Exception e) {
            logWindow.printLogAndUI(lang.lookup("run_aborted") + " " + e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            if (prefs.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier notifier = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(lang.lookup("entry") + " " + prefs.get("nickname_human", "")).append(System.lineSeparator());
                message.append(lang.lookup("error") + ": " + e.getMessage()).append(System.lineSeparator());
                TelegramNotifier.sendMessage(prefs.get("telegram_chat_id",""), message.toString(), logger);
            }
        }
    }

    public static void main(String[] args) {
        // Element 0 of a fresh Throwable's stack trace is this main frame, so the property
        // receives this class's fully qualified name.
        System.setProperty("app.mainClass", new Throwable().getStackTrace()[0].getClassName());

        AppCTTXSP app = new AppCTTXSP();
        try {
            AppCTTXSP bot = app;

            String nameForGUIDisplay = "Cant Touch This " + bot.tradeSize + " Trade";
            String version = "v33";
            String nickname = "cttxsp";
            String mainlabel = "CTT " + bot.tradeSize;
            String language = "de";

            bot.helpers = new Helpers();
            // Sets the locale to English, while the UI text comes from the LanguageStrings set up
            // for language "de" below.
            bot.helpers.setLocaleEnglish();
            bot.helpers.initflatlaf(logger);
            bot.lang = new LanguageStrings(language);
            bot.helpers.setLanguagFile(bot.lang);

            String distinguisherIfAvailable = bot.helpers.getDistinguisherIfAvailable(logger, bot.logWindow);
            // The name passed to getPreferences is the lowercased canonical class name with the
            // distinguisher appended, so a different distinguisher gives a different name.
            prefs = bot.helpers.getPreferences(logger, bot.getClass().getCanonicalName().toLowerCase() + distinguisherIfAvailable);
            logger.info("config file loaded");

            // These four identity values are overwritten on each start, unlike the defaults below,
            // which are only added when missing.
            prefs.put("nickname", nickname);
            prefs.put("nickname_human", mainlabel);
            prefs.put("name", nameForGUIDisplay);
            prefs.put("prop_appendix", distinguisherIfAvailable);

            // this section is to add new entries to the config file (without overwriting existing ones)
            String[] keys = null;
            try {
                // prefs.keys() can throw BackingStoreException; it is rethrown unchecked, which
                // ends in the outer catch of main.
                keys = prefs.keys();
            } catch (BackingStoreException e) {
                throw new RuntimeException(e);
            }
            if (keys != null) {
                // Each check scans the key snapshot taken above; only a missing key gets the
                // default true, so a value set to false by the user is kept.
                if (Arrays.stream(keys).filter(s -> s.equals("check_tws_connection")).findFirst().isEmpty()) {
                    prefs.putBoolean("check_tws_connection", true);
                }
                if (Arrays.stream(keys).filter(s -> s.equals("send_daily_trade_result")).findFirst().isEmpty()) {
                    prefs.putBoolean("send_daily_trade_result", true);
                }
                if (Arrays.stream(keys).filter(s -> s.equals("send_ITM_alert")).findFirst().isEmpty()) {
                    prefs.putBoolean("send_ITM_alert", true);
                }
                if (Arrays.stream(keys).filter(s -> s.equals("exit_itm_option_with_mkt_order")).findFirst().isEmpty()) {
                    prefs.putBoolean("exit_itm_option_with_mkt_order", true);
                }
            }

            // Handed to ErrorHandler; main waits on it below and continues only once it has been
            // counted down.
            CountDownLatch latch = new CountDownLatch(1);

            bot.logWindow = new ErrorHandler(nameForGUIDisplay + " " + version,
                    logger, prefs, bot.helpers, latch, "/0.png", bot.lang);
            // Status and log components are taken from the window, so runTrade and scheduleNextRun
            // must not run before this point.
            bot.logArea = bot.logWindow.textArea;
            bot.status = bot.logWindow.getStatusPanel();

            bot.helpers.initLoggerNoTextGUILogging(logger, nickname);
            bot.logWindow.printLogAndUI(nameForGUIDisplay + ", Version " + version);

            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.warning(e.getMessage());
            }

            bot.logWindow.show();
            bot.logWindow.display();

            // Only the last four characters go to the log; StringUtils.right returns the whole
            // string when it is shorter and "" when the key is empty.
            logger.info("license key (partial): '......" + StringUtils.right(prefs.get("license_key", ""), 4) + "'");

            bot.helpers.printPreferences(logger, prefs);
            bot.status.showInitialized();

            bot.modules = new TradeBotModules();
            bot.modules.setLanguagFile(bot.lang);
            bot.modules.CheckLicenseAndUsageAndDisclaimer(logger, nickname, bot.logWindow, prefs);
            bot.modules.checkIfNewVersion(version, nickname, logger, bot.logWindow);
            bot.twsWrapper = EWrapperImpl.getInstance(prefs.getInt("client_id", 0), prefs.getInt("port", 0), logger, bot.lang);
            // With no connection the status shows disconnected and the thrown exception goes to
            // the outer catch, which logs it and sends the Telegram notice; no scheduling happens.
            if (!bot.twsWrapper.isConnected()) {
                bot.status.showDisconnected();
                throw new RuntimeException(bot.lang.lookup("no_connection_to_tws"));
            } else {
                bot.status.setConnectionText(bot.lang.lookup("connected"));
            }
            bot.status.showConnected();
            bot.status.showReady();
            bot.modules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, bot.twsWrapper, prefs);

            // daily summary
            if (prefs.getBoolean("send_daily_trade_result", false)) {
                // nur an trade tagen
                for (List<BaseTradeConfig> dayConfig : bot.buildSchedule().stream().collect(Collectors.groupingBy(t -> t.getDateTime().getDayOfWeek())).values()) {
                    BaseTradeConfig config = dayConfig.stream().findFirst().orElseThrow();
                    DateTimeUtils formatter = new DateTimeUtils();
                    // Only trade dates from today's Eastern date onward are passed to the helper.
                    if (!config.getDateTime().toLocalDate().isBefore(DateTimeUtils.nowEastern().toLocalDate())) {
                        bot.helpers.send_daily_account_result(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime());
                    }
                }
            }

            // send alerts ohne order
            if (prefs.getBoolean("send_message_if_missing_exit_order", false)) {
                // nur an trade tagen
                for (List<BaseTradeConfig> dayConfig : bot.buildSchedule().stream().collect(Collectors.groupingBy(t -> t.getDateTime().getDayOfWeek())).values()) {
                    BaseTradeConfig config = dayConfig.stream().findFirst().orElseThrow();
                    DateTimeUtils formatter = new DateTimeUtils();
                    if (!config.getDateTime().toLocalDate().isBefore(DateTimeUtils.nowEastern().toLocalDate())) {
                        bot.helpers.send_alert_if_missing_exit_order(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime());
                    }
                }
            }

            // send alerts itm
            if (prefs.getBoolean("send_ITM_alert", false)) {
                // nur an trade tagen
                for (List<BaseTradeConfig> dayConfig : bot.buildSchedule().stream().collect(Collectors.groupingBy(t -> t.getDateTime().getDayOfWeek())).values()) {
                    BaseTradeConfig config = dayConfig.stream().findFirst().orElseThrow();
                    DateTimeUtils formatter = new DateTimeUtils();
                    if (!config.getDateTime().toLocalDate().isBefore(DateTimeUtils.nowEastern().toLocalDate())) {
                        // The same per-day check runs for both underlyings, SPX and then XSP, with
                        // the last argument 1 passed through unchanged.
                        bot.helpers.send_alert_if_itm(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime(),"SPX", 1);
                        bot.helpers.send_alert_if_itm(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime(),"XSP", 1);
                    }
                }
            }

            // exit some itm options with a market order
            if (prefs.getBoolean("exit_itm_option_with_mkt_order", false)) {
                // nur an trade tagen
                for (List<BaseTradeConfig> dayConfig : bot.buildSchedule().stream().collect(Collectors.groupingBy(t -> t.getDateTime().getDayOfWeek())).values()) {
                    BaseTradeConfig config = dayConfig.stream().findFirst().orElseThrow();
                    DateTimeUtils formatter = new DateTimeUtils();
                    if (!config.getDateTime().toLocalDate().isBefore(DateTimeUtils.nowEastern().toLocalDate())) {
                        // Exit check for both underlyings, SPX then XSP, tagged "CTT" and with the
                        // last argument 2 passed through unchanged.
                        bot.helpers.exit_with_mkt_if_itm(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime(),"CTT","SPX", 2);
                        bot.helpers.exit_with_mkt_if_itm(logger, bot.twsWrapper, prefs, bot.logWindow, config.getDateTime(),"CTT","XSP", 2);
                    }
                }
            }

            // Only "daily" and "now" lead to a trade; any other value ends main after the setup
            // and alert checks above.
            if (prefs.get("scheduling_type", "").equals("daily")) {
                logger.info("Scheduling type: daily");
                // Starts the chain: each dailyRun calls scheduleNextRun(this::dailyRun) again when
                // it finishes.
                bot.scheduleNextRun(bot::dailyRun);
            }

            if (prefs.get("scheduling_type", "").equals("now")) {
                logger.info("Scheduling type: now");

                bot.logWindow.printLogAndUI("Der Trade wird sofort gestartet.");
                // With no trade left for today, this thread is parked and the lines below are not
                // reached.
                if (TradeConfig.findNextTradeToday(logger, bot.buildSchedule()) == null) {
                    bot.logWindow.printLogAndUI(bot.lang.lookup("schedule_starts_next_week"));
                    bot.status.showNoTradeScheduled();
                    bot.status.setStatusText("Für heute ist keine Ausführung geplant.");
                    awaitShutdown(logger);
                }
                bot.nextTrade = TradeConfig.findNextTradeToday(logger, bot.buildSchedule());
                bot.runTrade();
                // After a single immediate run the main thread parks, so the window stays open.
                awaitShutdown(logger);
            }
        } catch (Exception e) {
            logger.info("Run Aborted.");
            logger.info(ExceptionUtils.getStackTrace(e));
            logger.info(e.getMessage());
            if (app.logWindow != null) {
                app.logWindow.printLogAndUI(app.lang.lookup("run_aborted") + " " + e.getMessage());
            }
            if (prefs.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier notifier = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(app.lang.lookup("entry") + " " + prefs.get("nickname_human", "")).append(System.lineSeparator());
                message.append(app.lang.lookup("error") + ": " + e.getMessage()).append(System.lineSeparator());
                TelegramNotifier.sendMessage(prefs.get("telegram_chat_id",""), message.toString(), logger);
            }
        }
    }

    /**
     * Returns trades for the coming Monday to Friday at fixed Eastern times. Each entry is dated
     * with nextOrSame, so today's weekday keeps today's date even if that time has passed: on a
     * Wednesday, day 1 gives next Monday and day 3 gives today.
     */
    private ArrayList<BaseTradeConfig> buildSchedule() {
        ArrayList<BaseTradeConfig> schedule = new ArrayList<>();
        DateTimeUtils formatter = new DateTimeUtils(lang);
        ZonedDateTime now = DateTimeUtils.nowEastern();

        int counter = 1;

                // With meic_active false the list stays empty and the empty branch below parks the
                // caller; with it true the list holds 30 entries.
                if (prefs.getBoolean("meic_active", false)) {

                    for (int day = 1; day <= 5; day++) {
                        // Cant Touch This Trade
                        TradeConfig ctt1255 = new TradeConfig();
                        // Ids run in order of creation: the XSP loop gives 1 to 15 (Monday 1, 2,
                        // 3; Tuesday 4, 5, 6; and so on) and the SPX loop gives 16 to 30.
                        ctt1255.setId(counter++);
                        ctt1255.setName("CTT XSP 12:55");
                        // The time is set before the weekday adjust, and nextOrSame changes only
                        // the date, so the hour and minute stay 12:55.
                        ctt1255.setDateTime(now.withHour(12).withMinute(55).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1255.setUnderlying("XSP");
                        ctt1255.setDeltaCall(0.20);
                        ctt1255.setDeltaPut(0.20);
                        ctt1255.setMaxVix(30);
                        ctt1255.setSmaCondition(20);
                        ctt1255.resetQuantity();
                        schedule.add(ctt1255);

                        // Cant Touch This Trade
                        TradeConfig ctt1344 = new TradeConfig();
                        ctt1344.setId(counter++);
                        ctt1344.setName("CTT XSP 13:44");
                        ctt1344.setDateTime(now.withHour(13).withMinute(44).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1344.setUnderlying("XSP");
                        ctt1344.setDeltaCall(0.20);
                        // This entry uses a put delta of 0.05 against a call delta of 0.20; the
                        // other XSP entries use 0.20 for both.
                        ctt1344.setDeltaPut(0.05);
                        ctt1344.setMaxVix(30);
                        ctt1344.setSmaCondition(10);
                        ctt1344.resetQuantity();
                        schedule.add(ctt1344);

                        // Cant Touch This Trade
                        TradeConfig ctt1502 = new TradeConfig();
                        ctt1502.setId(counter++);
                        ctt1502.setName("CTT XSP 15:02");
                        ctt1502.setDateTime(now.withHour(15).withMinute(2).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1502.setUnderlying("XSP");
                        ctt1502.setDeltaCall(0.20);
                        ctt1502.setDeltaPut(0.20);
                        ctt1502.setMaxVix(25);
                        // No setSmaCondition call for the 15:02 entry, so it keeps whatever SMA
                        // condition TradeConfig starts with; the SPX 15:03 entry is the same.
                        ctt1502.resetQuantity();
                        schedule.add(ctt1502);
                    }



                    for (int day = 1; day <= 5; day++) {
                        // Cant Touch This Trade
                        TradeConfig ctt1253 = new TradeConfig();
                        ctt1253.setId(counter++);
                        ctt1253.setName("CTT SPX 12:53");
                        ctt1253.setDateTime(now.withHour(12).withMinute(53).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1253.setUnderlying("SPX");
                        ctt1253.setDeltaCall(0.20);
                        ctt1253.setDeltaPut(0.20);
                        ctt1253.setMaxVix(30);
                        ctt1253.setSmaCondition(10);
                        ctt1253.resetQuantity();
                        schedule.add(ctt1253);

                        // Cant Touch This Trade
                        TradeConfig ctt1348 = new TradeConfig();
                        ctt1348.setId(counter++);
                        ctt1348.setName("CTT SPX 13:48");
                        ctt1348.setDateTime(now.withHour(13).withMinute(48).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1348.setUnderlying("SPX");
                        ctt1348.setDeltaCall(0.20);
                        ctt1348.setDeltaPut(0.05);
                        ctt1348.setMaxVix(30);
                        ctt1348.setSmaCondition(10);
                        ctt1348.resetQuantity();
                        schedule.add(ctt1348);

                        // Cant Touch This Trade
                        TradeConfig ctt1503 = new TradeConfig();
                        ctt1503.setId(counter++);
                        ctt1503.setName("CTT SPX 15:03");
                        ctt1503.setDateTime(now.withHour(15).withMinute(3).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day))));
                        ctt1503.setUnderlying("SPX");
                        // The SPX 15:03 entry uses 0.10 for both deltas, unlike the 0.20 of the
                        // XSP 15:02 entry.
                        ctt1503.setDeltaCall(0.10);
                        ctt1503.setDeltaPut(0.10);
                        ctt1503.setMaxVix(25);
                        ctt1503.resetQuantity();
                        schedule.add(ctt1503);
                    }

                }

        logger.info("scheduled trades:");
        logger.info(schedule.toString());
        // An empty schedule parks the calling thread here, so callers only go on with a non-empty
        // list.
        if (schedule.isEmpty()) {
            logWindow.printLogAndUI("Kein Trade ausgewählt.");
            logWindow.getStatusPanel().setStatusText("Kein Trade ausgewählt.");
            logWindow.getStatusPanel().showNoTradeScheduled();
            awaitShutdown(logger);
        }
        return schedule;
    }

    /**
     * Skips the day on end-of-month or blackout, then finds the next trade, updates the status
     * panel and queues runnable on the scheduler.
     */
    private void scheduleNextRun(Runnable runnable) {
        DateTimeUtils formatter = new DateTimeUtils(lang);

        // After sleeping until tomorrow the method goes on to build the schedule and pick the next
        // trade, without checking the skip rules again.
        if (prefs.getBoolean("skip_trades_on_EOM", false)) {
            if (helpers.isTodayTheLastWorkingDayOfTheMonth(logger)) {
                logWindow.printLogAndUI("Kein Handel, heute ist der Letzte Handelstag des Monats. Warten auf Morgen.");
                status.showReady();
                status.setStatusText("Kein Handel, heute ist der Letzte Handelstag des Monats.");
                DateTimeUtils.sleepUntilTomorrow();
            }
        }

        if (prefs.getBoolean("skip_days_in_blackout_file", false)) {
            if (helpers.isTodayInBlackoutFile(logger, logWindow)) {
                logWindow.printLogAndUI("Kein Handel, Blackout day. Warten auf Morgen.");
                status.showReady();
                status.setStatusText("Kein Handel, Blackout day.");
                DateTimeUtils.sleepUntilTomorrow();
            }
        }
        ArrayList<BaseTradeConfig> schedule = buildSchedule();
        nextTrade = BaseTradeConfig.findNextTrade(logger, schedule);
        logger.info(schedule.toString());
        // With no next trade the thread parks here, so the dereference of nextTrade below is only
        // reached when a trade was found.
        if (nextTrade == null) {
            logWindow.printLogAndUI(lang.lookup("schedule_starts_next_week"));
            status.showNoTradeScheduled();
            awaitShutdown(logger);
        }
        long secondsUntilTrade = nextTrade.getSecondsUntil();
        status.enableInputFields(); // input fields aktivieren
        status.enableButtons();
        status.showReady();
        // The status text shows the trade name and a time formatted by formatAfterSeconds from the
        // seconds left until it starts.
        status.setStatusText(nextTrade.getName() + ": " + formatter.formatAfterSeconds(secondsUntilTrade));
        logWindow.printLogAndUI("Nächster Trade: " + nextTrade.getName() + " am " + formatter.formatAfterSeconds(secondsUntilTrade));
        if (prefs.getBoolean("check_tws_connection", false)) {
            // The wait until the trade is passed in, and both underlyings, SPX and then XSP, are
            // checked before the run is queued.
            helpers.check_tws_and_market_data(logger, secondsUntilTrade, "SPX", prefs, logWindow);
            helpers.check_tws_and_market_data(logger, secondsUntilTrade, "XSP", prefs, logWindow);
        }
        // The run is queued one second after the computed wait, for example 3601 seconds for a
        // trade 3600 seconds away.
        scheduledRun = scheduler.schedule(runnable, secondsUntilTrade + 1, TimeUnit.SECONDS);
    }

    /**
     * Parks the calling thread on a fresh latch; on the scheduler thread this also stops any
     * further scheduled run.
     */
    private static void awaitShutdown(Logger logger) {
        logger.info("Finished, ready to close.");
        CountDownLatch latch = new CountDownLatch(1);
        try {
            latch.await(); // never counted down: blocks until the program is closed
        } catch (InterruptedException e) {
            logger.warning(e.getMessage());
            // An interrupt is logged and then rethrown as an unchecked exception, so the caller
            // does not continue as if the wait had ended normally.
            throw new RuntimeException(e);
        }
    }


    /**
     * Runs on the scheduler thread: counts and logs the run, places the trade, then queues the
     * next run so the chain goes on.
     */
    private void dailyRun() {
        logger.info("start run nr: " + runCounter.incrementAndGet());
        runTrade(); 
        logger.info("completed run: " + runCounter.get());
        logger.info("");
        scheduleNextRun(this::dailyRun);
    }
}
