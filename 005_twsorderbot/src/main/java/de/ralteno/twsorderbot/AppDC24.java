/*
 * Runs a bot that, after a GUI consent step and license and version checks, connects to TWS
 * through EWrapperImpl and places the DC24 trade either at once or once after a computed delay.
 * main builds the shared state in a fixed order: helpers, language strings, the static config, the
 * log window and the traffic-light panel. It then hands the trade to executeTrade, either directly
 * or through the single-thread scheduler. buildWaitDurations supplies the Monday 15:05 US Eastern
 * target that TimeCalc turns into a delay in seconds. Failures are reported to the log window and,
 * if enabled, by Telegram.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameDC24;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeCalc;
import de.ralteno.twsorderbot.utils.TradeBotModules;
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
 * Double Calendar DC24 Trade Bot
 */

public class AppDC24 {

    /**
     * Global JDK logger shared by the static main, the instance methods and every helper call that
     * receives it.
     */
    private static Logger logger = Logger.getGlobal();

    /**
     * Static so that the static main and the instance methods read the same loaded configuration.
     */
    private static PropertiesConfiguration config;

    private TradeBotModules tradeBotModules;

    private EWrapperImpl wrapper;

    /**
     * Single worker thread that runs the scheduled trade; the runnable is scheduled once and does
     * not reschedule itself.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds the handle returned by scheduler.schedule in the wait-for-entry-time path.
     */
    private volatile ScheduledFuture<?> scheduledRun = null;

    /**
     * Counts scheduled runs; incremented at the start of each run and read again when it
     * completes.
     */
    private AtomicInteger runCounter = new AtomicInteger(0);

    private LanguageLoader languageLoader;

    private JTextArea textArea;

    private TrafficLightPanel trafficLightPanel;

    private Helpers helpers;

    private LogFrameDC24 logFrame;

    // executes the DC24 trade and disconnects if the next run falls into next week
    private void executeTrade() {
        // Switches the wait light to green before the trade starts.
        trafficLightPanel.wait_green();
        try {
            // The connection is fetched again from EWrapperImpl with the same client_id and port
            // that main used.
            tradeBotModules.executeDC24Trade(logger, EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, languageLoader), config, trafficLightPanel, logFrame);
            logFrame.printLogAndUI(languageLoader.getStringById("run_completed"));
            // Recomputes the delay to the next Monday 15:05 target after the run; a negative value
            // is treated as the schedule starting next week.
            long cnst = new TimeCalc(languageLoader).computeNextRunCustomSchedule(logger, buildWaitDurations());
            if(cnst < 0) {
                logFrame.printLogAndUI(languageLoader.getStringById("schedule_starts_next_week"));
                // disconnect
                disconnectAndWait(logger, wrapper);
            }
        } catch (Exception e) {
            // Only the exception message reaches the UI; the full stack trace is logged at FINE
            // level.
            logFrame.printLogAndUI(languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));

            // The flag defaults to false, so a missing key sends no notification.
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder errorMessageBuilder = new StringBuilder();
                // Example message first line: the localized "entry" word, the nickname_human value
                // set in main, then "Trade".
                errorMessageBuilder.append(languageLoader.getStringById("entry")+" " + config.getString("nickname_human") + " " + "Trade");
                errorMessageBuilder.append(System.lineSeparator());
                errorMessageBuilder.append(languageLoader.getStringById("error") + ": " + e.getMessage());
                errorMessageBuilder.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), errorMessageBuilder.toString(), logger);
            }
        }
    }

    public static void main(String[] args) {
        AppDC24 self = new AppDC24();
        try {

            String app_name = "DC24 Trade Bot";
            String version  = "v3.5";

            /* *************************************************************************
            /** settings, set before compiling
            /***************************************************************************/
            String app_nickname      = "DC24";
            String app_nickname_human  = "Double Cal 2/4 Monday";

            // The JVM default locale picks the UI language before the number locale is forced to
            // English below.
            String default_language = Locale.getDefault().getLanguage();

            /* *************************************************************************
             /** Initialization
             /***************************************************************************/

            // init helpers and set helpers
            self.helpers = new Helpers();

            // setting locale to en for number conversions
            self.helpers.setLocaleEnglish();
            // init flatlaf
            self.helpers.initflatlaf(logger);
            // The language loader must exist before the config and GUI steps, which rely on its
            // strings.
            self.languageLoader = new LanguageLoader(default_language, logger);
            self.helpers.setLanguagFile(self.languageLoader);
            self.helpers.preventSleep();

            // read properties file
            String config_file = "DC24_Bot_Config.txt";
            // A failure here is caught by the outer catch below.
            config = self.helpers.readConfigFile(config_file, logger);
            logger.fine("config file loaded");

            // add nickname to config file
            config.setProperty("nickname", app_nickname);
            config.setProperty("nickname_human", app_nickname_human);
            config.setProperty("name", app_name);

            // create GUI with config settings
            CountDownLatch consentLatch = new CountDownLatch(1);
            // The log frame receives consentLatch and the config file name; main stays blocked
            // below until the latch reaches zero.
            self.logFrame = new LogFrameDC24(app_name+" "+version, logger, config, self.helpers, consentLatch, config_file, "/dc24.png", self.languageLoader);
            self.textArea = self.logFrame.getTextArea();
            self.trafficLightPanel = self.logFrame.getTLPanel();

            self.helpers.initLoggerNoTextGUILogging(logger, app_nickname);
            self.logFrame.printLogAndUI(app_name + ", Version " + version);

            // show license key
            logger.info("license key (partial): '"+StringUtils.left(config.getString("license_key"), 9)+"......"+StringUtils.right(config.getString("license_key"), 9)+"'");

            // wait for consent from GUI dialog
            try {
                // If interrupted, only a warning is logged and startup continues.
                consentLatch.await();
            } catch (InterruptedException e) {
                logger.warning(e.getMessage());
            }

            // Buttons are disabled once consent is given, before license and version checks run.
            self.logFrame.deactButtons();
            self.trafficLightPanel.tws_con_orange();

            /* *************************************************************************
             /** License check, multiple accounts check, Version Check printout config
             /***************************************************************************/

            // start bot modules
            self.tradeBotModules = new TradeBotModules();
            self.tradeBotModules.setLanguagFile(self.languageLoader);
            self.tradeBotModules.CheckLicenseAndUsageAndDisclaimer(logger, app_nickname, self.logFrame,  config);            // license check
            self.tradeBotModules.checkIfNewVersion(version, app_nickname, logger, self.logFrame);

            // show config parameters
            logger.info("Configuration: ");
            // Prints every key, including the nickname entries set above; the license key value is
            // masked completely.
            Iterator<String> keys = config.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                // the license key is only shown partially
                String value = "license_key".equals(key) ? "......" : config.getString(key);
                logger.info(key + ": " + value);
            }
            logger.info("");

            // open connection to tws
            self.wrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, self.languageLoader);
            // A failed connection turns the light red, and the exception jumps to the outer catch,
            // which reports it.
            if(!self.wrapper.isConnected()){
                // change color
                self.trafficLightPanel.tws_con_red();
                throw new RuntimeException(self.languageLoader.getStringById("no_connection_to_tws"));
            }
            self.trafficLightPanel.tws_con_subtitle(self.languageLoader.getStringById("connected"));
            self.trafficLightPanel.tws_con_green();
            self.trafficLightPanel.wait_orange();

            // Needs the connected wrapper, so it must run after the connection check.
            self.tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, self.wrapper, config);

            /* *************************************************************************
             /** Schedule Execution of trade, using wrapper
             /***************************************************************************/
            if(config.getBoolean("wait_for_entry_time")) {
                logger.info("Scheduling type: wait for entry time");
                // Wraps executeTrade with run-number logging for the scheduled execution.
                Runnable runnable = () -> {
                    logger.info("start run nr: " + self.runCounter.incrementAndGet());
                    self.executeTrade();
                    logger.info("completed run: " + self.runCounter.get());
                    logger.info("");
                };

                // determine wait time
                TimeCalc tc  = new TimeCalc(self.languageLoader);
                // The delay is in seconds, matching TimeUnit.SECONDS in the schedule call and the
                // seconds-based display helpers.
                long cnst = tc.computeNextRunCustomSchedule(logger, self.buildWaitDurations());
                // A negative delay leads to disconnectAndWait, which parks this thread, so the
                // scheduling below is reached only after that wait ends.
                if(cnst < 0) {
                    self.logFrame.printLogAndUI(self.languageLoader.getStringById("schedule_starts_next_week"));
                    self.logFrame.getTLPanel().wait_red();
                    // disconnect
                    disconnectAndWait(logger, self.wrapper);
                }
                // update GUI
                self.trafficLightPanel.all_gray();
                self.trafficLightPanel.rest_all_subtitles();
                self.trafficLightPanel.wait_orange();
                // Shows the target date and the remaining wait time computed from the same delay.
                self.trafficLightPanel.wait_subtitle(tc.humanReadableTargetDateBySeconds(cnst)+", "+tc.humanReadableWaitTimeFormatbySeconds(cnst));
                // schedule next run
                ScheduledFuture<?> scheduledrun = scheduler.schedule(runnable, cnst, TimeUnit.SECONDS);
                self.scheduledRun= scheduledrun;
            } else {
                logger.info("Scheduling type: now");
                // Without waiting, the trade runs on the main thread, and the program then
                // disconnects and parks.
                self.executeTrade();
                disconnectAndWait(logger, self.wrapper);
            }

        } catch (Exception e) {
            // Catches failures from every startup step, including a RuntimeException thrown by
            // disconnectAndWait.
            logger.info("Run Aborted.");
            self.logFrame.printLogAndUI(self.languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));

            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegramHelpers = new TelegramNotifier();
                StringBuilder errorMessageBuilder = new StringBuilder();
                errorMessageBuilder.append(self.languageLoader.getStringById("entry")+" " + config.getString("nickname_human") + " " + "Trade");
                errorMessageBuilder.append(System.lineSeparator());
                errorMessageBuilder.append(self.languageLoader.getStringById("error") + ": " + e.getMessage());
                errorMessageBuilder.append(System.lineSeparator());
                telegramHelpers.sendMessageToUserID(config.getString("telegram_chat_id"), errorMessageBuilder.toString(), logger);
            }
        }
    }
    /**
     * Builds a one-element list with the duration from now until the coming Monday 15:05 US
     * Eastern.
     */
    private ArrayList<Duration> buildWaitDurations() {
        ArrayList<Duration> durations = new ArrayList<>();

        // Configure start datetime of Monday 15:05
        ZonedDateTime now = new TimeCalc(this.languageLoader).USEasternDateTime(); // current US Eastern time
        // set calculation time to Monday 15:05
        ZonedDateTime start_time_wed = now.withHour(15).withMinute(5).withSecond(0).withNano(0).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));

        // Examples: Monday 10:00 gives 5h05m, and Tuesday gives the next Monday. On Monday at
        // 16:00, nextOrSame keeps the same day, so the duration is negative (-55 minutes).
        Duration d1 = Duration.between(now, start_time_wed);
        durations.add(d1);

        return durations;
    }
    /**
     * Disconnects, then blocks the calling thread on a new latch with a count of one that nothing
     * in this class counts down.
     */
    private static void disconnectAndWait(Logger logger, EWrapperImpl wrapper) {
        wrapper.disconnect();
        logger.info("Finished, ready to close.");

        CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.warning(e.getMessage());
            // An interrupt ends the wait with a RuntimeException, which the caller's catch block
            // reports.
            throw new RuntimeException(e);
        }
    }
}
