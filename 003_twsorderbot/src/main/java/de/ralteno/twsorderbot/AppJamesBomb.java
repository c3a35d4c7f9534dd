/*
 * Runs a trading bot from a desktop window, either once at an entry time or every day on a
 * schedule. main builds the helpers, language loader and config, opens the log frame, and blocks
 * until the latch handed to that frame reaches zero. It then runs the license and version checks
 * and tests the shared EWrapperImpl connection, and either chains scheduleRun and dailyRun on a
 * single-thread scheduler or sleeps, trades once and disconnects. The instance fields logArea,
 * trafficLightPanel, helpers and languageLoader are set in main and must be in place before
 * executeTrade or scheduleRun runs.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameJamesBomb;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeCalc;
import de.ralteno.twsorderbot.utils.TradeBotModules;
import de.ralteno.twsorderbot.utils.TrafficLightPanel;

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

public class AppJamesBomb {

    private static Logger logger = Logger.getGlobal();
    /**
     * Static and assigned in main; the catch in main checks it for null because readConfigFile may
     * throw before it is set.
     */
    private static PropertiesConfiguration config;
    private TradeBotModules tradeBotModules;
    private EWrapperImpl ewrapper;
    /**
     * A single thread runs the daily runs one after another, and each run schedules the next one
     * only after it finishes, so runs never overlap.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture<?> scheduledTask = null;
    /**
     * Counts daily runs for the log; it is only changed on the scheduler thread.
     */
    private AtomicInteger runCount = new AtomicInteger(0);
    private LanguageLoader languageLoader;

    private JTextArea logArea;

    private TrafficLightPanel trafficLightPanel;
    private Helpers helpers;

    /**
     * Turns the waiting light green and fetches the connection again through getInstance with the
     * same client_id and port as main. Any exception is handled here and not rethrown, so dailyRun
     * still schedules the next run after a failed trade.
     */
    private void executeTrade() {
        trafficLightPanel.wait_green();
        try {
            tradeBotModules.executeJBTrade(logger, EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, languageLoader), config, trafficLightPanel, logArea);
            logger.info(languageLoader.getStringById("run_completed"));
        } catch (Exception e) {
            logger.info("Run Aborted.");
            trafficLightPanel.red_all();
            logArea.append(helpers.nowReadable() + ": " + languageLoader.getStringById("run_aborted") + " " + e.getMessage() + "\n");
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            // When the key is missing it defaults to false, so no message is sent.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers;
                // Builds two lines, such as "<entry> JB Trade" and "<error>: <message>", each
                // ending with the platform line separator; the nickname is forced to JB in main.
                StringBuilder stringBuilder;
                (stringBuilder = new StringBuilder())
                        .append(languageLoader.getStringById("entry") + " " +
                                config.getString("nickname") + " Trade");
                (stringBuilder.append(System.lineSeparator())).append(languageLoader.getStringById("error") + ": " +
                                        e.getMessage());
                stringBuilder.append(System.lineSeparator());
                telegramHelpers = new TelegramNotifier();
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), stringBuilder.toString(), logger);
            }

            // Sleep for 5 seconds before returning
            try {
                Thread.sleep(5000); // 5000 milliseconds = 5 seconds
            } catch (InterruptedException ie) {
                // On the scheduler thread this exception ends the task before dailyRun
                // reschedules, which stops the daily chain.
                throw new RuntimeException(ie);
            }
        }
    }

    public static void main(String[] args) {
        // Created outside the try so the catch can still reach its fields, which may be null there
        // depending on how far startup got.
        AppJamesBomb bot = new AppJamesBomb();
        try {
            AppJamesBomb appJamesBomb = bot;
            String nl_title = "James Bomb Trade Bot";
            String nl_version = "v5.0";
            String nl_botname = "JB";
            // Read before setLocaleEnglish runs, so the language loader gets the system language
            // even if that call changes the default locale.
            String language = Locale.getDefault().getLanguage();
            appJamesBomb.helpers = new Helpers();
            appJamesBomb.helpers.setLocaleEnglish();
            appJamesBomb.helpers.initflatlaf(logger);
            appJamesBomb.languageLoader = new LanguageLoader(language, logger);
            appJamesBomb.helpers.setLanguagFile(appJamesBomb.languageLoader);
            String configFileName = "James_Bomb_Bot_Config.txt";
            config = appJamesBomb.helpers.readConfigFile(configFileName, logger);
            logger.fine("config file loaded");
            // Overrides any nickname from the file; the notification text uses this value.
            config.setProperty("nickname", nl_botname);
            // Count 1, handed to the log frame; main waits below until it is counted down, and an
            // interrupt only logs a warning and continues.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            LogFrameJamesBomb logframe = new LogFrameJamesBomb(nl_title + " " + nl_version, logger, config, appJamesBomb.helpers, countDownLatch, configFileName, "/7.png", appJamesBomb.languageLoader);
            appJamesBomb.logArea = logframe.getTextArea();
            appJamesBomb.trafficLightPanel = logframe.getTLPanel();
            appJamesBomb.helpers.initLoggerNoTextGUILogging(logger, nl_botname);
            logger.info(nl_title + ", Version " + nl_version);
            appJamesBomb.logArea.append(appJamesBomb.helpers.nowReadable() + ": Start " + nl_title + ", Version " + nl_version + "\n");
            // Logs only the first and last nine characters of the key.
            logger.info("license key (partial): '" + StringUtils.left(config.getString("license_key"), 9) + "......" + StringUtils.right(config.getString("license_key"), 9) + "'");

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.warning(e.getMessage());
            }
            logframe.deactButtons();

            // Orange marks the connection as pending while the license, version and connection
            // checks run.
            appJamesBomb.trafficLightPanel.tws_con_orange();

            appJamesBomb.tradeBotModules = new TradeBotModules();
            appJamesBomb.tradeBotModules.setLanguagFile(appJamesBomb.languageLoader);

            // check license, usage and disclaimer, then whether a new version is available
            appJamesBomb.tradeBotModules.CheckLicenseAndUsageAndDisclaimer(logger, nl_botname, logframe, config);
            appJamesBomb.tradeBotModules.checkIfNewVersion(nl_version, nl_botname, logger, logframe);

            appJamesBomb.ewrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, appJamesBomb.languageLoader);

            // If there is no connection the light turns red and the exception goes to the outer
            // catch, which aborts the run.
            if (appJamesBomb.ewrapper.isConnected()) {
                appJamesBomb.trafficLightPanel.tws_con_subtitle(appJamesBomb.languageLoader.getStringById("connected"));
                appJamesBomb.trafficLightPanel.tws_con_green();
            } else {
                appJamesBomb.trafficLightPanel.tws_con_red();
                throw new RuntimeException(appJamesBomb.languageLoader.getStringById("no_connection_to_tws"));
            }
            appJamesBomb.trafficLightPanel.wait_orange();
            appJamesBomb.tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, appJamesBomb.ewrapper, config);

            // schedule run
            if (config.getString("scheduling_type").equals("daily")) {
                logger.info("Scheduling type: daily");
                // scheduleRun returns at once; afterwards the scheduler's non-daemon thread keeps
                // the process alive after main ends.
                appJamesBomb.scheduleRun(appJamesBomb::dailyRun);
            } else if (config.getString("scheduling_type").equals("one")) {
                logger.info("Scheduling type: one time");
                logger.info("Wait for specified entry time.");
                if (config.getBoolean("debug", false)) {
                    logger.info("debug, skip wait.");
                } else {
                    TimeCalc timeCalc = new TimeCalc(appJamesBomb.languageLoader);
                    // Passing true requests the one-time entry schedule; scheduleRun passes false.
                    long runNowInSeconds = timeCalc.computeNextRunJamesBombSchedule( true, logger);

                    appJamesBomb.trafficLightPanel.wait_subtitle(timeCalc.humanReadableTargetDateBySeconds(runNowInSeconds) + ", " + timeCalc.humanReadableWaitTimeFormatbySeconds(runNowInSeconds));

                    try {
                        TimeUnit.SECONDS.sleep(runNowInSeconds - 0);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // executeTrade handles trade failures itself, so the disconnect below is still
                // reached after a failed trade.
                appJamesBomb.executeTrade();

                appJamesBomb.ewrapper.disconnect();
                Logger logger2;
                (logger2 = logger).info("Finished, ready to close.");
                // This local latch is never counted down, so the main thread waits here until it
                // is interrupted.
                CountDownLatch countDownLatch2 = new CountDownLatch(1);

                try {
                    countDownLatch2.await();
                } catch (InterruptedException e) {
                    logger.warning(e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            logger.info("Run Aborted.");
            // Exceptions can come before the frame exists; logArea is set after helpers and
            // languageLoader, so this check also covers the two calls below.
            if (bot.trafficLightPanel != null) {
                bot.trafficLightPanel.red_all();
            }
            if (bot.logArea != null) {
                bot.logArea.append(bot.helpers.nowReadable() + ": " + bot.languageLoader.getStringById("run_aborted") + " " + e.getMessage() + "\n");
            }
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            // config is still null when reading the config file threw.
            if (config != null && config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers;
                StringBuilder stringBuilder;
                (stringBuilder = new StringBuilder())
                        .append(bot.languageLoader.getStringById("entry") + " " +
                                config.getString("nickname") + " Trade");
                (stringBuilder.append(System.lineSeparator())).append(bot.languageLoader.getStringById("error") + ": " +
                        e.getMessage());
                stringBuilder.append(System.lineSeparator());
                telegramHelpers = new TelegramNotifier();
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), stringBuilder.toString(), logger);

            }
            // Sleep for 5 seconds before returning
            try {
                Thread.sleep(5000); // 5000 milliseconds = 5 seconds
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            }
        }
    }

    /**
     * Gets the seconds until the next daily run, resets all lights and subtitles, shows the target
     * time and wait, and schedules the runnable once. If the computation throws, it shows the
     * abort and blocks the calling thread on a latch that is never counted down, which stalls the
     * single scheduler thread when called from dailyRun.
     */
    private void scheduleRun(Runnable runnable) {

        TimeCalc timeCalc = new TimeCalc(languageLoader);

        long runNowInSeconds = 0;
        try {
            runNowInSeconds = timeCalc.computeNextRunJamesBombSchedule(false, logger);
        } catch (Exception e) {
            logger.info("Run Aborted.");
            trafficLightPanel.red_all();
            logArea.append(helpers.nowReadable() + ": " + languageLoader.getStringById("run_aborted") + " " + e.getMessage() + "\n");
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));

            CountDownLatch countDownLatch = new CountDownLatch(1);

            try {
                countDownLatch.await();
            } catch (InterruptedException ex) {
                logger.warning(ex.getMessage());
                throw new RuntimeException(ex);
            }
        }
        trafficLightPanel.all_gray();
        trafficLightPanel.rest_all_subtitles();
        trafficLightPanel.wait_orange();
        trafficLightPanel.wait_subtitle(timeCalc.humanReadableTargetDateBySeconds(runNowInSeconds) + ", " + timeCalc.humanReadableWaitTimeFormatbySeconds(runNowInSeconds));
        // A one-shot task; repetition comes only from dailyRun calling this method again.
        scheduledTask = scheduler.schedule(runnable, runNowInSeconds, TimeUnit.SECONDS);
    }

    private void dailyRun() {
        // Increments first, so the first run is logged as number 1.
        logger.info("start run nr: " + runCount.incrementAndGet());
        executeTrade();
        logger.info("completed run: " + runCount.get());
        logger.info("");
        // Rescheduled only after executeTrade returns.
        scheduleRun(this::dailyRun);
    }
}
