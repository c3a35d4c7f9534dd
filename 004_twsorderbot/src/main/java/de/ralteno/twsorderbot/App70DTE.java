/*
 * Starts the Triple 7 trading bot. It sets up the look and feel, the language pack, the config
 * file and the log window, then waits until the user accepts the disclaimer. After that it checks
 * license and version, connects to TWS and runs the trade using the scheduling type named in the
 * config. run drives all of this on the main thread. For the daily type it hands control to a
 * single-thread scheduled executor, where runDaily runs a trade and calls scheduleNextRun, which
 * queues runDaily again. The traffic-light panel shows each stage, and failures go to the log
 * window and, if enabled, to Telegram.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrame70DTE;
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

public class App70DTE {

    /**
     * Shared by every method; main passes this same logger into run, so log and LOG there are one
     * object.
     */
    private static Logger LOG = Logger.getGlobal();

    /**
     * Static, but assigned through this in run; runTrade and the scheduled daily runs on the
     * executor thread read it only after run has filled it.
     */
    private static PropertiesConfiguration config;

    private TradeBotModules tradeBotModules;
    private EWrapperImpl wrapper;

    /**
     * One worker thread means daily runs never overlap. Its default non-daemon thread keeps the
     * JVM alive after run and main return.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile because it is first written on the main thread and later rewritten on the executor
     * thread by each daily reschedule.
     */
    private volatile ScheduledFuture<?> scheduledFuture = null;

    /**
     * Incremented only in runDaily, so it counts daily runs started; the one and now types never
     * touch it.
     */
    private AtomicInteger runCounter = new AtomicInteger(0);

    private LanguageLoader languageLoader;
    private JTextArea textArea;
    private TrafficLightPanel trafficLightPanel;
    private Helpers helpers;
    private LogFrame70DTE logFrame;

    public static void main(String[] args) {
        App70DTE instance = new App70DTE();

        // ############################### user interface start
        instance.run(LOG);
    }

    private void run(Logger log) {
        try
        {
            // App configuration
            String version = "v5.2";
            String appName = "Triple 7 Trade Bot";
            String name = "70dte";
            String app_name_human = "Triple 7";

            // Read from the JVM default locale before the locale helper below runs, so the
            // language pack follows the system language as it was at start.
            String Language = Locale.getDefault().getLanguage();

            // helper functions
            helpers = new Helpers();

            // init look and feel
            helpers.setLocaleEnglish();
            helpers.initflatlaf(LOG);

            // load language pack
            languageLoader = new LanguageLoader(Language, LOG);
            helpers.setLanguagFile(languageLoader);

            // prevent sleep
            helpers.preventSleep();


            // load config
            String configFile = "Triple_7_Bot_Config.txt";
            // The three properties set next replace any values of the same keys that the file may
            // hold.
            this.config = helpers.readConfigFile(configFile, LOG);
            log.fine("config file loaded");

            // attributes that are not read from the config file
            this.config.setProperty("nickname", name);
            this.config.setProperty("nickname_human", app_name_human);
            this.config.setProperty("name", appName);

            // log frame and window
            CountDownLatch disclaimer_latch = new CountDownLatch(1);
            // The frame receives the latch that run waits on below, so only the frame's accept
            // action can release startup.
            this.logFrame = new LogFrame70DTE(appName + " " + version, LOG,this.config, helpers, disclaimer_latch, configFile, "/t7.png", languageLoader);
            this.textArea = logFrame.getTextArea();
            this.trafficLightPanel = logFrame.getTLPanel();

            // initial logging
            // log header to file and terminal (no text GUI logging here)
            helpers.initLoggerNoTextGUILogging(LOG, name);
            // The header goes only to file and terminal, because this logger setup skips the GUI
            // text area; the text area gets its own line by direct append.
            LOG.info(appName + ", Version " + version);

            // log header to text area
            textArea.append(helpers.nowReadable() + ": Start " + appName +  ", Version " + version + "\n");

            // log partial license key
            LOG.info("license key (partial): '" + StringUtils.left(this.config.getString("license_key"),9) + "......" + StringUtils.right(this.config.getString("license_key"),9) + "'");


            // ############################### user interface end
            // wait for legal disclaimer accept to continue
            try {
                // If interrupted, only a warning is logged and startup continues as though the
                // disclaimer had been accepted.
                disclaimer_latch.await();
            } catch (InterruptedException e) {
                LOG.warning(e.getMessage());
            }
            // From here on the frame's buttons are deactivated, before license checks and the TWS
            // connection start.
            logFrame.deactButtons();

            // ############################### connect to TWS after successfully finished config and user interface

            this.trafficLightPanel.tws_con_orange();

            // TradeBot Modules
            this.tradeBotModules = new TradeBotModules();
            this.tradeBotModules.setLanguagFile(this.languageLoader);

            // check license, usage and disclaimer
            this.tradeBotModules.CheckLicenseAndUsageAndDisclaimer(LOG, name, logFrame, config);

            // check for new version
            this.tradeBotModules.checkIfNewVersion(version, name, LOG, logFrame);


            // log configuration
            LOG.info("Configuration: ");
            // Dumps every key, including nickname, nickname_human and name that were set in code
            // rather than read from the file.
            Iterator<String> configKeysIterator = this.config.getKeys();
            while (configKeysIterator.hasNext()) {
                String key = configKeysIterator.next();
                LOG.info(key + ": " + this.config.getString(key));
            }
            LOG.info("");

            // connect to TWS
            this.wrapper = EWrapperImpl.getInstance( this.config.getInt("client_id"), this.config.getInt("port"), LOG, languageLoader);

            // don't do anything if connection to TWS failed
            if (!this.wrapper.isConnected()) {
                // Red light first, then the exception reaches the outer catch, which reports the
                // abort and optionally notifies Telegram.
                this.trafficLightPanel.tws_con_red();
                throw new RuntimeException(languageLoader.getStringById("no_connection_to_tws"));
            }

            // green traffic light, finally
            this.trafficLightPanel.tws_con_subtitle(languageLoader.getStringById("connected"));
            this.trafficLightPanel.tws_con_green();
            this.trafficLightPanel.wait_orange();

            // request market data type, print beginning of execution time and check for multiple accounts
            this.tradeBotModules.setMarketDataPrintTimeAndCheckMultipleAccounts(LOG, wrapper, config);

            // The three branches compare against the strings daily, one and now. Any other value
            // matches none of them, so run returns without trading.
            if (config.getString("scheduling_type").equals("daily")){
                // first run
                LOG.info("Scheduling type: daily");
                // run returns right after this call; every trade from now on runs on the executor
                // thread.
                scheduleNextRun(this::runDaily);
            }

            if (config.getString("scheduling_type").equals("one")){
                LOG.info("Scheduling type: one time");
                LOG.info("Wait for specified entry time.");

                TimeCalc tcalc = new TimeCalc(languageLoader);
                // Called with true here, while the daily path in scheduleNextRun passes false.
                long waitSeconds = tcalc.computeNextRun70DTESchedule(true, LOG);

                // set traffic light wait start
                this.trafficLightPanel.wait_subtitle(tcalc.humanReadableTargetDateBySeconds(waitSeconds) + ", " + tcalc.humanReadableWaitTimeFormatbySeconds(waitSeconds));

                try {
                    // The main thread sleeps through the whole wait. An interrupt becomes a
                    // RuntimeException handled by the outer catch.
                    TimeUnit.SECONDS.sleep(waitSeconds);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                runTrade();
                // Disconnects and then blocks forever, so after a one-time or immediate trade the
                // window stays open until the user closes it.
                disconnectAndHold(LOG, wrapper);
            }

            if (config.getString("scheduling_type").equals("now")) {
                LOG.info("Scheduling type: now");

                runTrade();
                disconnectAndHold(LOG, wrapper);
            }


        } catch (Exception e) {
            // logFrame is still null if the failure happened before the frame was built, so the
            // message then goes only to the logger.
            if (logFrame != null) {
                logFrame.printLogAndUI(languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            } else {
                LOG.severe(languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            }
            LOG.fine(ExceptionUtils.getStackTrace(e));
            // Telegram message if needed
            if (config != null && config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegram = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(languageLoader.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                message.append(System.lineSeparator());
                message.append(languageLoader.getStringById("error") + ": " + e.getMessage());
                message.append(System.lineSeparator());
                // send
                telegram.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), LOG);
            }

            // short pause after the error
            try {
                // After this five-second pause run returns, and the open window and any executor
                // thread decide whether the process keeps running.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Turns the wait light green, then trades. Every Exception is caught here, so runDaily still
     * reschedules after a failed trade.
     */
    private void runTrade(){
        this.trafficLightPanel.wait_green();

        // trade specific
        try {
            this.tradeBotModules.execute70DTETrade(LOG, EWrapperImpl.getInstance( this.config.getInt("client_id"), this.config.getInt("port"), LOG, languageLoader), this.config, this.trafficLightPanel, logFrame);
            LOG.info(languageLoader.getStringById("run_completed"));
        } catch (Exception e) {
            logFrame.printLogAndUI(languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            LOG.fine(ExceptionUtils.getStackTrace(e));
            // Telegram message if needed
            if (config.getBoolean("send_telegram_notification", false)) {
                TelegramNotifier telegram = new TelegramNotifier();
                StringBuilder message = new StringBuilder();
                message.append(languageLoader.getStringById("entry") + " " + config.getString("nickname_human") + " Trade");
                message.append(System.lineSeparator());
                message.append(languageLoader.getStringById("error") + ": " + e.getMessage());
                message.append(System.lineSeparator());
                // send
                telegram.sendMessageToUserID(config.getString("telegram_chat_id"), message.toString(), LOG);
            }

            // short pause after the error
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Resets the panel, computes the delay and queues nextStep once on the executor. For example,
     * a result of 3600 makes nextStep run one hour later. If the computation throws,
     * disconnectAndHold blocks the calling thread for good, so nothing is scheduled. The panel is
     * reset a second time after the computation so it looks the same whether or not an error
     * message was just printed.
     */
    private void scheduleNextRun(Runnable nextStep) {
        TimeCalc tcalc = new TimeCalc(languageLoader);
        long waitSeconds = 0;

        this.trafficLightPanel.all_gray();
        this.trafficLightPanel.rest_all_subtitles();

        try {
            waitSeconds = tcalc.computeNextRun70DTESchedule(false, LOG);
        } catch (Exception e) {
            logFrame.printLogAndUI(languageLoader.getStringById("run_aborted") + " " + e.getMessage());
            LOG.fine(ExceptionUtils.getStackTrace(e));
            disconnectAndHold(LOG, wrapper);
       }

        this.trafficLightPanel.all_gray();
        this.trafficLightPanel.rest_all_subtitles();
        this.trafficLightPanel.wait_orange();

        // set traffic light wait start
        this.trafficLightPanel.wait_subtitle(tcalc.humanReadableTargetDateBySeconds(waitSeconds) + ", " + tcalc.humanReadableWaitTimeFormatbySeconds(waitSeconds));

        scheduledFuture = executor.schedule(nextStep, waitSeconds, TimeUnit.SECONDS);
    }

    /**
     * Static and fed the wrapper explicitly. In the daily error path inside scheduleNextRun it
     * blocks the executor's only thread, which stops all later runs.
     */
    private static void disconnectAndHold(Logger log, EWrapperImpl wrapper) {
        // disconnect
        wrapper.disconnect();
        log.info("Finished, ready to close.");

        // block this thread indefinitely, the latch is never counted down
        CountDownLatch disconnect_latch = new CountDownLatch(1);
        try {
            disconnect_latch.await();
        } catch (InterruptedException e) {
            log.warning(e.getMessage());
            // An interrupt ends the hold by rethrowing, so the caller's thread unwinds instead of
            // returning normally.
            throw new RuntimeException(e);
        }
    }

    /**
     * The counter is incremented before the trade, so the first run logs start run nr: 1 and
     * completed run: 1. The next run is scheduled only after runTrade returns, so each wait is
     * computed from the time the previous trade finished.
     */
    private void runDaily(){
        LOG.info("start run nr: " + runCounter.incrementAndGet());

        // trade specific
        this.runTrade();

        LOG.info("completed run: " + runCounter.get());
        LOG.info("");

        // next step after completing current job
        scheduleNextRun(this::runDaily);
    }
}
