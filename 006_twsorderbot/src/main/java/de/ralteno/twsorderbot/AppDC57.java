/*
 * Starts a trade bot for a "Double Cal 5/7 Friday" trade and runs the trade either immediately or
 * at a computed entry time. main sets up helpers, the language, the configuration and the log
 * window, then blocks on a latch that the log frame was given. Once the latch is released it
 * checks the license and version, connects through the EWrapperImpl singleton and either schedules
 * executeTrade on a single-thread executor or calls it directly. executeTrade relies on the
 * logger, config, panel, text area and helpers that main stores first, so main must finish that
 * setup before any run starts.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameDC57;
import de.ralteno.twsorderbot.utils.TelegramNotifier;
import de.ralteno.twsorderbot.utils.TimeCalc;
import de.ralteno.twsorderbot.utils.TradeBotModules;
import de.ralteno.twsorderbot.utils.TrafficLightPanel;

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
 * DC 5/7 calendar spread trade bot: loads the configuration, shows the log window
 * and runs the trade either now or at the scheduled entry time.
 */
public class AppDC57 {

    /**
     * The global logger is shared by this class, the helpers, the log frame and the trade modules.
     */
    private static Logger logger = Logger.getGlobal();
    /**
     * Static and assigned once in main from the config file, then read by executeTrade and by both
     * failure handlers.
     */
    private static PropertiesConfiguration config;
    private TradeBotModules tradeBotModules;
    private EWrapperImpl wrapper;
    /**
     * Executors' default thread factory makes a non-daemon thread, so a scheduled run keeps the
     * JVM alive after main returns.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the future of the single delayed run created in main.
     */
    private volatile ScheduledFuture<?> scheduledRun = null;
    private volatile boolean running = false;
    /**
     * Incremented at the start of each scheduled run and read again after it, so both log lines
     * show the same number, for example 1.
     */
    private AtomicInteger runCounter = new AtomicInteger(0);
    private LanguageLoader languageLoader;
    private JTextArea textArea;
    private TrafficLightPanel trafficLightPanel;
    private Helpers helpers;
    private LogFrameDC57 logFrame;

    /**
     * Runs one trade and catches every exception itself, so a failed trade does not propagate and
     * the scheduled runnable still reaches disconnect.
     */
    private void executeTrade() {

        // The panel's wait_green step is called before the trade starts.
        trafficLightPanel.wait_green();

        try {
            // run ONE trade
            this.tradeBotModules.executeDC57Trade(logger, EWrapperImpl.getInstance(config.getInt("client_id"),
                    config.getInt("port"), logger, this.languageLoader), config, this.trafficLightPanel, logFrame);
            logger.info(languageLoader.getStringById("run_completed"));
        } catch (Exception e) {
            logger.info("Run Aborted.");
            // The failure path sets all lights red, appends a timestamped localized abort line to
            // the window and logs the message, with the stack trace only at FINE level.
            trafficLightPanel.red_all();
            textArea.append(helpers.nowReadable() + ": " + languageLoader.getStringById("run_aborted") + " " + e.getMessage() + "\n");
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            // Telegram is used only when the flag is true; a missing key defaults to false.
            if(config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier telegram = new TelegramNotifier();
                StringBuilder sb2 = new StringBuilder();
                // The message reads like "<entry> Double Cal 5/7 Friday Trade", followed by the
                // localized error label and the exception text.
                sb2.append(languageLoader.getStringById("entry") +" " + config.getString("nickname_human") +" Trade");
                sb2.append(System.lineSeparator());
                sb2.append(languageLoader.getStringById("error") +": " + e.getMessage());
                sb2.append(System.lineSeparator());
                telegram.sendMessageToUserID(config.getString("telegram_chat_id"), sb2.toString(), logger);
            }
            try {
                // Pauses five seconds before returning; an interrupt is rethrown as a
                // RuntimeException, which in the scheduled runnable skips the disconnect.
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }
        }
    }


    public static void main(String[] args) {

        AppDC57 app = new AppDC57();

        try {

            // Application Specific Parameters
            String appName = "DC57 Trade Bot";
            String version = "v4.9";
            String nickname = "DC57";
            String nickname_human = "Double Cal 5/7 Friday";
            String defaultConfigfileName = "DC57_Bot_Config.txt";
            String iconpath = "/dc57.png"; // resource file

            // Language from system
            String language = Locale.getDefault().getLanguage();

            // Stored on the instance because executeTrade uses nowReadable for its timestamps.
            app.helpers = new Helpers();
            Helpers helpers=app.helpers;

            // set english and print num format
            helpers.setLocaleEnglish();
            helpers.initflatlaf(logger);
            // load language file
            app.languageLoader = new LanguageLoader(language, logger);
            helpers.setLanguagFile(app.languageLoader);

            // read config file
            config = helpers.readConfigFile(defaultConfigfileName, logger);
            logger.fine("config file loaded");

            /// set nickname to config file
            config.setProperty("nickname", nickname);
            config.setProperty("nickname_human", nickname_human);

            // Lock to warten bis zum Schließen
            CountDownLatch latch = new CountDownLatch(1);

            // init logger with gui
            app.logFrame = new LogFrameDC57(appName + " " + version, logger, config, helpers, latch, defaultConfigfileName, iconpath, app.languageLoader);
            // executeTrade needs the text area and the traffic-light panel, so both are taken from
            // the frame here.
            app.textArea = app.logFrame.getTextArea();
            app.trafficLightPanel = app.logFrame.getTLPanel();
            helpers.initLoggerNoTextGUILogging(logger, nickname);

            logger.info(appName + ", Version " + version);
            app.textArea.append(helpers.nowReadable() + ": Start " + appName + ", Version " + version + "\n");

            // print partial license key
            logger.info("license key (partial): '" + StringUtils.left(config.getString("license_key"), 9) + "......" + StringUtils.right(config.getString("license_key"), 9) + "'");

            try {
                // warte bis Fenster geschlossen wird
                latch.await();
            } catch (InterruptedException e) {
                // Wenn Programm mit stop von außen beendet wird
                logger.warning(e.getMessage());
            }

            // Buttons are deactivated once the latch is released, before any checks, connection or
            // trading.
            app.logFrame.deactButtons();

            app.trafficLightPanel.tws_con_orange();

            // init modules
            app.tradeBotModules = new TradeBotModules();
            app.tradeBotModules.setLanguagFile(app.languageLoader);
            // check license, usage, disclaimer
            app.tradeBotModules.CheckLicenseAndUsageAndDisclaimer(logger, nickname, app.logFrame, config);
            // check if new version
            app.tradeBotModules.checkIfNewVersion(version, nickname, logger, app.logFrame);

            logger.info("Configuration: ");
            // Logs every configuration key with its value as text.
            Iterator<String> it = config.getKeys();
            while (it.hasNext()) {
                String key = it.next();
                logger.info(key + ": " + config.getString(key));
            }
            logger.info("");

            app.wrapper = EWrapperImpl.getInstance(config.getInt("client_id"), config.getInt("port"), logger, app.languageLoader);
            // If there is no connection, the panel turns red and the thrown exception goes to the
            // outer catch, so no trade is attempted.
            if (!app.wrapper.isConnected()) {
                app.trafficLightPanel.tws_con_red();
                throw new RuntimeException(app.languageLoader.getStringById("no_connection_to_tws"));
            } else {
                // set connected in panel
                app.trafficLightPanel.tws_con_subtitle(app.languageLoader.getStringById("connected"));
                app.trafficLightPanel.tws_con_green();
                // set state to wait_Orange
                app.trafficLightPanel.wait_orange();
            }

            // set Market Data Type and print and check multiple accounts
            app.tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(logger, app.wrapper, config);


            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            //
            // SCHEDULE & WAIT FOR TIME or EXECUTE TRADE NOW (IN CASE)
            //
            ////////////////////////////////////////////////////////////////////////////////////////////////////////
            if (config.getBoolean("wait_for_entry_time")) {

                logger.info("Scheduling type: wait for entry time");

                // One scheduled run: it counts the run, trades, then disconnects from TWS.
                Runnable runnable = () -> {
                    logger.info("start run nr: " + app.runCounter.incrementAndGet());
                    app.executeTrade();
                    app.wrapper.disconnect();
                    logger.info("completed run: " + app.runCounter.get());
                    logger.info("");
                };

                TimeCalc timeCalc = new TimeCalc(app.languageLoader);
                // Returns the delay in seconds until the next entry; it is used both for the panel
                // subtitle and for the schedule call.
                long nextRunSec = timeCalc.computeNextRunDC57Schedule(false, logger);

                // reset trafficlight panel
                app.trafficLightPanel.all_gray();
                app.trafficLightPanel.rest_all_subtitles();

                // Wait state
                app.trafficLightPanel.wait_orange();
                // The subtitle shows the target date and the remaining wait, both derived from
                // nextRunSec.
                app.trafficLightPanel.wait_subtitle(timeCalc.humanReadableTargetDateBySeconds(nextRunSec) + ", " + timeCalc.humanReadableWaitTimeFormatbySeconds(nextRunSec));

                // The runnable is scheduled once, with no repeat. main then returns while the
                // executor thread waits; with nextRunSec at 3600 the trade starts one hour later.
                app.scheduledRun = executor.schedule(runnable, nextRunSec, TimeUnit.SECONDS);

            } else {
                // wait mode not active, execute trade now
                logger.info("Scheduling type: now");
                // Runs on the main thread, so errors are caught inside executeTrade and the
                // disconnect still follows.
                app.executeTrade();

                app.wrapper.disconnect();

                // finish
                logger.info("Finished, ready to close.");

                // Lock that is never released: keep running until the process is stopped
                CountDownLatch latchex = new CountDownLatch(1);
                try {
                    // Nothing counts down latchex, so main waits here until its thread is
                    // interrupted.
                    latchex.await();
                } catch (InterruptedException e) {
                    // Wenn Programm mit stop von außen beendet wird
                    logger.warning(e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            // Handles failures from setup, license, version or connection checks, and the
            // interrupt rethrown from the immediate path; failures inside a trade are handled in
            // executeTrade instead.
            logger.info("Run Aborted.");
            app.trafficLightPanel.red_all();
            // Unlike executeTrade, the abort text goes through the log frame's printLogAndUI
            // rather than a direct append to the text area.
            app.logFrame.printLogAndUI(app.languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            logger.info(e.getMessage());
            logger.fine(ExceptionUtils.getStackTrace(e));
            if(config.getBoolean("send_telegram_notification",false)) {
                TelegramNotifier telegram = new TelegramNotifier();
                StringBuilder sb2 = new StringBuilder();
                sb2.append(app.languageLoader.getStringById("entry") +" " + config.getString("nickname_human") +" Trade");
                sb2.append(System.lineSeparator());
                sb2.append(app.languageLoader.getStringById("error") +": " + e.getMessage());
                sb2.append(System.lineSeparator());
                telegram.sendMessageToUserID(config.getString("telegram_chat_id"), sb2.toString(), logger);
            }
            try {
                // Same five-second pause as in executeTrade before main ends.
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }
        }


    }
}
