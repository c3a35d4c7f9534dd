/*
 * Tests AppCTTXSP's start-up checks, skip days and monitor helpers against StandIn. Settings go
 * straight into a Preferences node, which settings clears and refills before each test. start and
 * run launch main on a daemon thread and press Start in its ErrorHandler window, while the monitor
 * tests call Helpers and OrderHelper directly with a window built by window and the shared
 * wrapper. Short positions are opened through the program's own entry orders in sellShort. Each
 * test reads the effects back from the window text, from the global logger's messages in LOGGED
 * and from StandIn's log, and tests share StandIn and the TestClock time in annotated order.
 */
package de.ralteno.twsorderbot;

import com.ib.client.Contract;
import de.ralteno.twsorderbot.utils.DateTimeUtils;
import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OptionQuote;
import de.ralteno.twsorderbot.utils.StatusPanel;
import de.ralteno.twsorderbot.utils.ibclient.EWrapperImpl;
import de.ralteno.twsorderbot.utils.ibclient.Helpers;
import de.ralteno.twsorderbot.utils.ibclient.OrderHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Color;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;

/** AppCTTXSP (001): start-up checks, skip days and the background monitors, against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppCTTXSPMonitorTest {

    static final Logger LOG = Logger.getGlobal();
    /**
     * Raw messages of every record published to the global logger after setUp; a copy-on-write
     * list, because main logs from its own thread while tests read.
     */
    static final List<String> LOGGED = new CopyOnWriteArrayList<>();
    static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * Background of the connection light once the session is closed, compared against in skipDays.
     */
    static final Color RED = Color.decode("#FF5757");
    /**
     * Preferences node that the tests fill before each run; it is cleared in setUp and again in
     * settings.
     */
    static Preferences prefs;
    static int port;

    @BeforeAll
    static void setUp() throws Exception {
        // The clock is set to Wednesday midday Eastern before StandIn starts.
        TestClock.setEastern("2026-12-16T12:40:00");
        port = StandIn.start();
        // The runs start without a Distinguisher.txt left in the working folder.
        Files.deleteIfExists(Path.of("Distinguisher.txt"));
        prefs = Preferences.userRoot().node("de.ralteno.twsorderbot.appcttxsp");
        prefs.clear();
        // Captures r.getMessage(), the unformatted message, so assertions compare against the
        // literal text logged.
        LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                LOGGED.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // Every dialog is answered No; the disclaimer test relies on this to refuse the
        // disclaimer.
        Ui.answerDialogs("No");
    }

    @AfterEach
    void closeAll() {
        closeWindows();
    }

    static void closeWindows() {
        for (Window w : Window.getWindows()) {
            // Only ErrorHandler windows are disposed, and any other window stays open.
            if (w instanceof ErrorHandler) {
                w.dispose();
            }
        }
    }

    /** Settings as the user enters them; monitors off, no schedule. */
    static void settings(String licenseKey, String account) throws Exception {
        // Starts from an empty node so that keys set by an earlier test, such as the schedule, do
        // not carry over.
        prefs.clear();
        prefs.putInt("port", port);
        // Client id 7, the same id that wrapper uses.
        prefs.putInt("client_id", 7);
        prefs.put("license_key", licenseKey);
        prefs.putBoolean("accept_legal_disclaimer", true);
        prefs.put("account_id", account);
        // Turns the four monitor flags off; the monitor tests call the helpers directly instead.
        for (String k : List.of("check_tws_connection", "send_daily_trade_result", "send_ITM_alert", "exit_itm_option_with_mkt_order")) {
            prefs.putBoolean(k, false);
        }
    }

    /** Starts AppCTTXSP.main as the user does and presses Start. */
    static ErrorHandler start(Thread[] main) throws Exception {
        // Earlier ErrorHandler windows are closed first so that the lookup below gets the new one.
        closeWindows();
        // The thread is handed back through main[0] so that run can join it.
        main[0] = new Thread(() -> AppCTTXSP.main(new String[0]), "cttxsp-main");
        main[0].setDaemon(true);
        main[0].start();
        ErrorHandler w = Ui.window(ErrorHandler.class, WAIT);
        Ui.click(w, "Start");
        return w;
    }

    /** Runs main to its end (no schedule) and returns its window. */
    static ErrorHandler run() throws Exception {
        Thread[] main = new Thread[1];
        ErrorHandler w = start(main);
        // Waits at most WAIT, 60 seconds, for main to return.
        main[0].join(WAIT.toMillis());
        assertFalse(main[0].isAlive(), "main did not end");
        return w;
    }

    static Color connectionLight(ErrorHandler w) {
        // Returns the background of the first StatusPanel found in the window's status panel.
        return Ui.find(w.getStatusPanel(), StatusPanel.class, p -> true).getBackground();
    }

    static ErrorHandler window() {
        // A window built without main and with German strings, for the monitor tests that call
        // Helpers directly.
        return new ErrorHandler("CTT", LOG, prefs, new Helpers(), new CountDownLatch(1), "/0.png", new LanguageStrings("de"));
    }

    static EWrapperImpl wrapper() {
        return EWrapperImpl.getInstance(7, port, LOG, new LanguageStrings("de"));
    }

    static ZonedDateTime slotToday() {
        // Today's Eastern date at 12:53, with seconds and smaller units left as the clock gives
        // them.
        return DateTimeUtils.nowEastern().withHour(12).withMinute(53);
    }

    /** Today's (0DTE) option of the stand-in with its quote. */
    static OptionQuote option(String symbol, String tradingClass, double strike, String right) {
        Contract c = new Contract();
        c.symbol(symbol);
        c.secType("OPT");
        c.exchange("SMART");
        c.currency("USD");
        // Today's Eastern date with the dashes removed gives the yyyyMMdd form, so the option
        // expires today.
        c.lastTradeDateOrContractMonth(DateTimeUtils.nowEastern().toLocalDate().toString().replace("-", ""));
        c.strike(strike);
        c.right(right);
        c.tradingClass(tradingClass);
        // Takes the first contract StandIn returns for the query and attaches its quote.
        return new OrderHelper().getOptionDetails(wrapper().fetchContractDetailsSynchronously(c).getFirst(), wrapper());
    }

    /**
     * Sells the option short through the program's own CTT entry order and waits for the fill. The discount of
     * two SPX ticks keeps the limit through the mid when the quote moves by a tick between quote and order.
     */
    static OptionQuote sellShort(String symbol, String tradingClass, double strike, String right, int qty) throws Exception {
        OptionQuote oq = option(symbol, tradingClass, strike, right);
        int id = new OrderHelper().entry_CTT(LOG, wrapper(), "DU1234567", "CTT Large", qty, oq, 0.2);
        // Blocks until StandIn reports the entry filled, so the position exists before a monitor
        // looks at it.
        StandIn.await(l -> l.contains("order " + id + " -> Filled"), WAIT);
        return oq;
    }

    @Test
    @Order(1)
    void licenceCheck() throws Exception {
        settings("ABCD-EFGH-1234", "");
        // A key other than papertrading aborts the run before any connection is made, so StandIn
        // sees no startApi.
        String text = run().textArea.getText();
        assertTrue(text.contains("Lauf abgebrochen:"), text);
        assertTrue(StandIn.log().stream().noneMatch(l -> l.contains("startApi")), "no TWS connection after a refused licence");

        // papertrading is accepted, limits the run to paper accounts and connects.
        settings("papertrading", "");
        text = run().textArea.getText();
        assertFalse(text.contains("Lauf abgebrochen"), text);
        assertTrue(LOGGED.contains("Papertrading mode, only paper prading accounts allowed."));
        // StandIn's log is cumulative, but the first run left no startApi in it, so this line
        // comes from the second run.
        assertTrue(StandIn.log().stream().anyMatch(l -> l.contains("startApi")));
    }

    @Test
    @Order(2)
    void disclaimer() throws Exception {
        settings("papertrading", "");
        // With the disclaimer refused, the dialog asking for it is answered No because of setUp.
        prefs.putBoolean("accept_legal_disclaimer", false);
        String text = run().textArea.getText();
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("Haftungsausschluss")), Ui.DIALOGS.toString());
        assertTrue(text.contains("Lauf abgebrochen: Haftungsausschluss nicht akzeptiert."), text);
    }

    @Test
    @Order(3)
    void accountAndVersionChecks() throws Exception {
        settings("papertrading", "");
        // Cleared so that the version-check message found below comes from this run.
        LOGGED.clear();
        ErrorHandler w = run();
        // With an empty account setting, the program takes the TWS account and saves it to the
        // node.
        assertEquals("DU1234567", prefs.get("account_id", ""), "the TWS account is taken and saved");
        // A green light means connected.
        assertEquals(Color.decode("#7ED956"), connectionLight(w), "connected");
        assertTrue(LOGGED.contains("new version check failed"), "version server unreachable: only logged, start-up goes on");

        // An account that TWS does not offer raises a dialog and aborts the run.
        settings("papertrading", "U7654321");
        String text = run().textArea.getText();
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("Konto-ID ist in der TWS nicht")), Ui.DIALOGS.toString());
        assertTrue(text.contains("Lauf abgebrochen: Die angegebene Konto-ID ist in der TWS nicht verfügbar."), text);
    }

    @Test
    @Order(4)
    void twsAndMarketDataCheck() throws Exception {
        settings("papertrading", "DU1234567");
        ErrorHandler w = window();
        LOGGED.clear();
        // Called directly; its result is looked for in LOGGED, which is polled every 200 ms for up
        // to WAIT.
        new Helpers().check_tws_and_market_data(LOG, 600, "SPX", prefs, w);
        for (long end = System.nanoTime() + WAIT.toNanos(); !LOGGED.contains("tws connection and market data: all good") && System.nanoTime() < end; ) {
            Thread.sleep(200);
        }
        assertTrue(LOGGED.contains("tws connection and market data: all good"));
        // The check must have asked StandIn for SPX index prices.
        StandIn.await(l -> l.contains("reqMktData") && l.contains("SPX IND"), WAIT);
        // A passing check writes nothing to the window.
        assertEquals("", w.textArea.getText(), "no message while TWS and prices are fine");
    }

    @Test
    @Order(5)
    void itmAlert() throws Exception {
        settings("papertrading", "DU1234567");
        // Two XSP shorts: the test expects the put at 605 to be in the money and the call at 601
        // not.
        sellShort("XSP", "XSP", 605, "P", 1);
        sellShort("XSP", "XSP", 601, "C", 1);
        ErrorHandler w = window();
        new Helpers().send_alert_if_itm(LOG, wrapper(), prefs, w, slotToday(), "XSP", 1);
        String text = Ui.await(w.textArea, t -> t.contains("In der TWS Prüfen."), WAIT);
        assertTrue(text.contains("Achtung: Option ist ITM") && text.contains("Option: P 605.0"), text);
        // Only the put is reported.
        assertFalse(text.contains("C 601"), "an OTM short call gives no alert");
    }

    @Test
    @Order(6)
    void itmExitWithMarketOrder() throws Exception {
        settings("papertrading", "DU1234567");
        // Two short SPXW calls, followed by their exit order through exit_CTT.
        OptionQuote call = sellShort("SPX", "SPXW", 5990, "C", 2);
        new OrderHelper().exit_CTT(LOG, wrapper(), "DU1234567", "CTT Large", 2, 0, call, "SPX");
        String exit = StandIn.await(l -> l.contains("ORDER") && l.contains("ref='Exit CTT C"), WAIT);
        // The exit's order id lies between "id=" and " perm" in StandIn's order line.
        String exitId = exit.substring(exit.indexOf("id=") + 3, exit.indexOf(" perm"));
        // A short put that the test expects to stay out of the money.
        sellShort("SPX", "SPXW", 5995, "P", 1);
        ErrorHandler w = window();
        new Helpers().exit_with_mkt_if_itm(LOG, wrapper(), prefs, w, slotToday(), "CTT", "SPX", 2);
        Ui.await(w.textArea, t -> t.contains("Option wird geschlossen."), WAIT);
        // Closing the in-the-money call first cancels its pending exit order.
        StandIn.await(l -> l.contains("order " + exitId + " -> Cancelled"), WAIT);
        int conid = call.getDetails().conid();
        String close = StandIn.await(l -> l.contains("ORDER") && l.contains("ref='Exit MKT CTT'"), WAIT);
        // A market buy of both contracts on the call's conId.
        assertTrue(close.contains("BUY 2 MKT") && close.contains("+1 " + conid + " "), close);
        // Across all recorded orders only one market exit exists, so the put was not closed.
        assertEquals(1, StandIn.orders().stream().filter(l -> l.contains("ref='Exit MKT CTT'")).count(), "the OTM put stays");
        assertFalse(w.textArea.getText().contains("P 5995"));
    }

    @Test
    @Order(7)
    void missingExitOrderAlert() throws Exception {
        settings("papertrading", "DU1234567");
        // The put gets no exit order, while the call below gets one.
        sellShort("XSP", "XSP", 599, "P", 1);
        OptionQuote covered = sellShort("XSP", "XSP", 600, "C", 1);
        new OrderHelper().exit_CTT(LOG, wrapper(), "DU1234567", "CTT Large", 1, 0, covered, "XSP");
        ErrorHandler w = window();
        new Helpers().send_alert_if_missing_exit_order(LOG, wrapper(), prefs, w, slotToday());
        // The alert names the uncovered put as a short of one contract; the wait allows up to 300
        // seconds.
        String text = Ui.await(w.textArea, t -> t.contains("-1 XSP OPT 20261216 P 599.0"), Duration.ofSeconds(300));
        assertTrue(text.contains("Achtung: Option ohne Exit Order."), text);
        assertFalse(text.contains("C 600.0"), "a short with its exit order gives no alert");
    }

    @Test
    @Order(8)
    void dailyPnlResult() throws Exception {
        settings("papertrading", "DU1234567");
        prefs.put("nickname_human", "CTT Large");
        // Just after the 16:00 close, Eastern time.
        TestClock.setEastern("2026-12-16T16:00:31");
        ErrorHandler w = window();
        new Helpers().send_daily_account_result(LOG, wrapper(), prefs, w, slotToday());
        String text = Ui.await(w.textArea, t -> t.contains("daily account PnL: "), WAIT);
        String pnl = StandIn.await(l -> l.contains("reqPnL"), WAIT);
        // The daily PnL StandIn sent, read from between "daily " and " unrealized" in its reqPnL
        // line.
        double daily = Double.parseDouble(pnl.substring(pnl.indexOf("daily ") + 6, pnl.indexOf(" unrealized")));
        // Shown in US format with grouping and two decimals, e.g. 1234.5 as 1,234.50, on the line
        // after the nickname.
        assertTrue(text.contains("CTT Large\ndaily account PnL: " + String.format(Locale.US, "%,.2f", daily)), text + "\n" + pnl);
    }

    @Test
    @Order(10)
    void skipDays() throws Exception {
        Path blackout = Path.of("BlackoutDays.txt");
        // Orders recorded before this test; no skip day may add any.
        long entries = StandIn.orders().size();
        TestClock.setEastern("2026-12-16T12:40:00");
        // The blackout file lists the current day, so the daily schedule skips it.
        Files.writeString(blackout, "# days without trades\n2026-12-15, 2026-12-16\n");
        settings("papertrading", "DU1234567");
        prefs.put("scheduling_type", "daily");
        prefs.putBoolean("meic_active", true);
        prefs.putBoolean("skip_days_in_blackout_file", true);
        ErrorHandler w = start(new Thread[1]);
        Ui.await(w.textArea, t -> t.contains("Kein Handel, Blackout day. Warten auf Morgen."), WAIT);

        // The last trading day of the month, with the blackout check off and the end-of-month skip
        // on.
        TestClock.setEastern("2026-12-31T10:30:00");
        prefs.putBoolean("skip_days_in_blackout_file", false);
        prefs.putBoolean("skip_trades_on_EOM", true);
        // start closes the previous window, but the previous main thread is not joined.
        w = start(new Thread[1]);
        Ui.await(w.textArea, t -> t.contains("Kein Handel, heute ist der Letzte Handelstag des Monats."), WAIT);

        TestClock.setEastern("2026-12-16T12:40:00");
        // The blackout check is on but the file is gone, so the run stops with a message.
        Files.delete(blackout);
        prefs.putBoolean("skip_trades_on_EOM", false);
        prefs.putBoolean("skip_days_in_blackout_file", true);
        w = start(new Thread[1]);
        String text = Ui.await(w.textArea, t -> t.contains("BlackoutDays.txt file missing."), WAIT);
        // Polls every 200 ms for up to WAIT until the light turns red.
        for (long end = System.nanoTime() + WAIT.toNanos(); !connectionLight(w).equals(RED) && System.nanoTime() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(RED, connectionLight(w), "session closed");
        // No next trade is announced after the missing-file message.
        assertFalse(text.contains("Nächster Trade"), text);
        assertEquals(entries, StandIn.orders().size(), "nothing traded on skip days");
    }

    /** With the schedule on, on Wednesday at 13:50 the next slot is XSP's 15:02 one, due at 15:02. Before skipDays,
     * which closes the TWS session. */
    @Test
    @Order(9)
    void theXspSlotOf1502IsDueAt1502() throws Exception {
        // Wednesday at 13:50, the time from which the next slot is worked out.
        TestClock.setEastern("2026-12-16T13:50:00");
        settings("papertrading", "DU1234567");
        prefs.put("scheduling_type", "daily");
        prefs.putBoolean("meic_active", true);
        ErrorHandler w = start(new Thread[1]);
        Ui.await(w.textArea, t -> t.contains("Nächster Trade: CTT XSP 15:02 am 16.12.2026 - 15:02"), WAIT);
    }
}
