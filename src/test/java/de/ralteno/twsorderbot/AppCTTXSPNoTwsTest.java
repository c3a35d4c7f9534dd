/*
 * Runs AppCTTXSP against a port with no listener and checks how the failed connection shows up:
 * the abort message in the ErrorHandler window, the status panel colour, and a Telegram send error
 * that reaches only the global logger. setUp points the app's Preferences node at that port and
 * turns on Telegram notifications. It then adds a handler that copies each global log message into
 * LOGGED, which the first test reads once main has finished or timed out.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.StatusPanel;
import de.ralteno.twsorderbot.utils.ibclient.Helpers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;

/** AppCTTXSP (001) with no TWS on its port: its own JVM, since the TWS connection is a singleton. */
class AppCTTXSPNoTwsTest {

    /**
     * Copy-on-write list, because the app's threads can publish log records while the test thread
     * reads them.
     */
    static final List<String> LOGGED = new CopyOnWriteArrayList<>();
    static Preferences prefs;

    @BeforeAll
    static void setUp() throws Exception {
        TestClock.setEastern("2026-12-16T12:40:00");
        int deadPort;
        // Port 0 makes the OS pick a free port, and closing the socket at once leaves that port
        // with no listener, so connect attempts fail.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        prefs = Preferences.userRoot().node("de.ralteno.twsorderbot.appcttxsp");
        // Clearing the node first drops values from earlier runs, so only the keys set below
        // apply.
        prefs.clear();
        prefs.putInt("port", deadPort);
        prefs.putInt("client_id", 7);
        prefs.put("license_key", "papertrading");
        prefs.putBoolean("accept_legal_disclaimer", true);
        prefs.putBoolean("send_telegram_notification", true);
        prefs.put("telegram_chat_id", "123456");
        Logger.getGlobal().addHandler(new Handler() {
            public void publish(LogRecord r) {
                LOGGED.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @Test
    void twsNotReachableAndTelegramError() throws Exception {
        Thread main = new Thread(() -> AppCTTXSP.main(new String[0]), "cttxsp-main");
        // Daemon, so a main that stays blocked does not keep the JVM alive; the join below waits
        // at most 30 seconds and does not fail when that time runs out.
        main.setDaemon(true);
        main.start();
        ErrorHandler w = Ui.window(ErrorHandler.class, Duration.ofSeconds(60));
        Ui.click(w, "Start");
        main.join(30_000);
        assertTrue(w.textArea.getText().contains("Lauf abgebrochen: Keine Verbindung zur TWS."), w.textArea.getText());
        // The expected colour is the value the trade test names RED.
        assertEquals(Color.decode("#FF5757"), Ui.find(w.getStatusPanel(), StatusPanel.class, p -> true).getBackground());
        assertTrue(LOGGED.contains("Error sending message to Telegram Bot"), "Telegram unreachable: the error is only logged");
    }

    @Test
    void twsCheckBeforeSlotReportsNoConnection() throws Exception {
        // Builds the window directly rather than through main, so the TWS check can be driven on
        // its own.
        ErrorHandler w = new ErrorHandler("CTT", Logger.getGlobal(), prefs, new Helpers(), new CountDownLatch(1), "/0.png", new LanguageStrings("de"));
        // The test only waits for the message this call writes to the text area, allowing it up to
        // 30 seconds.
        new Helpers().check_tws_and_market_data(Logger.getGlobal(), 600, "XSP", prefs, w);
        Ui.await(w.textArea, t -> t.contains("Es kann keine Verbindung zur TWS hergestellt werden, bitte prüfen."), Duration.ofSeconds(30));
    }
}
