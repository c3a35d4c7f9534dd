/*
 * Drives AppCTTXSP end to end through its Swing windows against StandIn, with TestClock fixing the
 * Eastern time so slots fall due at known moments. The tests run in a fixed order because they
 * share state: the Preferences node, the window opened in the first test, and the StandIn log.
 * Each test records the log size first and looks only at lines written after that mark. Order
 * lines are checked by regex: the entry orders are found first, and the exits that follow are
 * matched to the entries that filled, by leg, strike bound and quantity.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.ErrorHandler;
import de.ralteno.twsorderbot.utils.LanguageStrings;
import de.ralteno.twsorderbot.utils.OrderStatusPanel;
import de.ralteno.twsorderbot.utils.StatusPanel;
import de.ralteno.twsorderbot.utils.TradeConfig;
import de.ralteno.twsorderbot.utils.ibclient.EWrapperImpl;
import de.ralteno.twsorderbot.utils.ibclient.TradeBotModules;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import java.awt.Color;
import java.awt.Window;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** AppCTTXSP run as a user runs it: settings entered in its window, Start, and the CTT trade run against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppCTTXSPTradeTest {

    /**
     * Exact colours of a status row; rows turns each into a word and any other colour into other.
     */
    static final Color GREEN = Color.decode("#7ED956"), RED = Color.decode("#FF5757"), GRAY = Color.decode("#F5F5F5");
    /**
     * Replaced in standIn by a fresh node with the same path.
     */
    static Preferences prefs = Preferences.userRoot().node("de.ralteno.twsorderbot.appcttxsp");
    static int port;
    static ErrorHandler window;

    @BeforeAll
    static void standIn() throws Exception {
        // Removing the node and fetching it again gives an empty node, so the first test can
        // assert the port is still 0 before anything is saved.
        prefs.removeNode();
        prefs = Preferences.userRoot().node("de.ralteno.twsorderbot.appcttxsp");
        port = StandIn.start();
        Ui.answerDialogs("OK");
    }

    /** Starts AppCTTXSP.main in its own thread and returns its new window. */
    static ErrorHandler startApp() throws Exception {
        // Snapshot of the existing windows; a window counts as new only if it is showing and not
        // in this list, so a window from an earlier test is never returned.
        List<Window> before = Arrays.asList(Window.getWindows());
        new Thread(() -> AppCTTXSP.main(new String[0]), "app-" + before.size()).start();
        // Polls every 100 ms for up to 60 seconds.
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (System.nanoTime() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof ErrorHandler e && e.isShowing() && !before.contains(w)) {
                    return e;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no new AppCTTXSP window");
    }

    /** Colour and text of the status panel's rows: connection, wait, price, indicator, search, order, fill, exit. */
    static List<String> rows(ErrorHandler w) {
        List<String> out = new ArrayList<>();
        OrderStatusPanel p = w.getStatusPanel();
        for (var c : p.getComponents()) {
            if (c instanceof StatusPanel s) {
                Color bg = s.getBackground();
                // Component index 2 of each StatusPanel is read as its value label; a row with
                // background GREEN and value text X becomes green:X.
                JLabel value = (JLabel) s.getComponent(2);
                out.add((bg.equals(GREEN) ? "green" : bg.equals(RED) ? "red" : bg.equals(GRAY) ? "gray" : "other") + ":" + value.getText());
            }
        }
        return out;
    }

    static List<String> ordersSince(int n) {
        List<String> log = StandIn.log();
        // Keeps only ORDER lines from mark on, so status and fill lines are dropped; the slice is
        // taken from the log as it stands at call time.
        return log.subList(n, log.size()).stream().filter(l -> l.contains("ORDER ")).toList();
    }

    /** The settings typed into the settings window reach the Preferences node on closing it; Start lets main go on. */
    @Test
    @Order(1)
    void a10_settingsEnteredInTheWindowAreSavedAndStartReleasesTheLatch() throws Exception {
        TestClock.setEastern("2026-12-18T15:02:05");
        window = startApp();
        Ui.click(window, "Einstellungen");
        JFrame s = (JFrame) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JFrame f && f.isShowing() && "Einstellungen".equals(f.getTitle())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = new ArrayList<>();
            // Depth-first collection gives the fields in container order, which the indexes below
            // rely on.
            collect(s, JTextField.class, fields); // account id, port, client id, licence key, chat id
            fields.get(1).setText(String.valueOf(port));
            fields.get(2).setText("7");
            fields.get(3).setText("papertrading");
            for (String box : List.of("Täglich laut Zeitplan ausführen", "Haftungsausschluss gelesen und akzeptiert")) {
                Ui.find(s, AbstractButton.class, b -> box.equals(b.getText())).setSelected(true);
            }
            // doClick toggles the box, so the result depends on its state before the click; the
            // assertion below expects it to end up ticked.
            Ui.find(window, AbstractButton.class, b -> "Trades laut Zeitplan aktiv".equals(b.getText())).doClick();
            // The first text field of the main window takes the 2 that is later read back as
            // contracts_multiplier.
            Ui.find(window, JTextField.class, f -> true).setText("2");
        });
        // invokeAndWait has finished the edits on the EDT, so this check sees their full effect
        // before the save.
        assertEquals(0, prefs.getInt("port", 0), "saved only when the settings window closes");
        Ui.click(s, "Speichern und schließen");
        assertEquals(port, prefs.getInt("port", 0));
        assertEquals("daily", prefs.get("scheduling_type", ""));
        assertEquals("papertrading", prefs.get("license_key", ""));
        assertEquals(2, prefs.getInt("contracts_multiplier", 0));
        assertTrue(prefs.getBoolean("meic_active", false));

        TestClock.setEastern("2026-12-18T15:02:20"); // past XSP's 15:02 slot
        Ui.click(window, "Start");
        // Once the next slot is announced, the Start button must be disabled.
        Ui.await(window.textArea, t -> t.contains("Nächster Trade: CTT SPX 15:03"), Duration.ofSeconds(50));
        assertFalse(Ui.find(window, AbstractButton.class, b -> "Start".equals(b.getText())).isEnabled());
    }

    /** Friday's last slot, 15:03 SPX (Δ .10/.10, no SMA), runs at its time: both short legs, an exit for each that filled,
     * the panel and the log; then the bot waits for next week. */
    @Test
    @Order(2)
    void a1_dailyShowsTheNextSlotAndRunsTheCttTradeAtIt() throws Exception {
        // Log size before the slot runs; every slice below starts here.
        int mark = StandIn.log().size();
        assertTrue(rows(window).get(1).contains("CTT SPX 15:03: 18.12.2026 - 15:03"), rows(window).toString());
        // the program gives each unfilled entry a minute before it cancels it
        String log = Ui.await(window.textArea, t -> t.contains("Lauf abgeschlossen"), Duration.ofSeconds(480));
        List<String> rows = rows(window);
        List<String> orders = ordersSince(mark), seen = StandIn.log().subList(mark, StandIn.log().size());
        // The first two ORDER lines are the put entry and then the call entry; any lines after
        // them are exits.
        String put = orders.get(0), call = orders.get(1);
        assertTrue(put.contains("SELL 2 LMT") && put.contains("SPX OPT 20261218 P ") && strike(put) < 6000 && put.contains("ref='Entry CTT P for CTT Large'"), put);
        assertTrue(call.contains("SELL 2 LMT") && call.contains("SPX OPT 20261218 C ") && strike(call) > 6000 && call.contains("ref='Entry CTT C for CTT Large'"), call);
        assertExitForEachFill(seen, orders.subList(2, orders.size()), 2, put, call);
        for (String entry : List.of(put, call)) { // an entry that filled did so at its limit
            // For a filled entry the regex takes the text after lmt= up to the next space, for
            // example lmt=1.25 gives 1.25, and expects a line ending "order <id> -> Filled @1.25".
            assertTrue(filled(seen, entry) == 0 || seen.stream().anyMatch(l -> l.endsWith("  order " + id(entry) + " -> Filled @" + entry.replaceAll(".*lmt=(\\S+) .*", "$1"))), entry);
        }
        assertTrue(log.contains("CTT SPX 15:03 in Ausführung.\n") && log.contains("Short Put Entry:\n") && log.contains(strike(put) + " Midprice:")
                && log.contains("Short Call Entry:\n") && log.contains(strike(call) + " Midprice:"), log);
        // One delta per leg result line; two finds in a row cover put then call, and |(|d| −
        // 0.10)| ≤ 0.05 accepts, for example, −0.12 and 0.08.
        Matcher delta = Pattern.compile("(?:Filled|Cancelled) Price: \\S+ Delta: (\\S+)").matcher(log);
        for (int leg = 0; leg < 2; leg++) { // the slot's Δ .10, within ± .05
            assertTrue(delta.find() && Math.abs(Math.abs(Double.parseDouble(delta.group(1))) - 0.10) <= 0.05, log);
        }
        // All eight rows must be green; only the colour word before the first colon is compared.
        assertEquals(List.of("green", "green", "green", "green", "green", "green", "green", "green"), rows.stream().map(r -> r.split(":")[0]).toList(), rows.toString());
        assertTrue(rows.get(2).contains("SPX: 6000.00"));
        // Friday's last slot: the bot idles until next week
        String after = Ui.await(window.textArea, t -> t.endsWith("Der Zeitplan beginnt nächste Woche."), Duration.ofSeconds(20));
        // Only the text after the completion line is checked, so an earlier "Nächster Trade" line
        // does not count.
        assertFalse(after.substring(after.indexOf("Lauf abgeschlossen.")).contains("Nächster Trade"), after);
    }

    /** SPX is below its SMA10 in the stand-in, so the SPX 12:53 slot (VIX ≤ 30, SMA10) gets no entry. */
    @Test
    @Order(3)
    void indicatorNegativeMeansNoEntry() throws Exception {
        int mark = StandIn.log().size();
        // Builds the slot config by hand and passes it straight to execute_chooser with the shared
        // window, which skips the schedule entirely.
        TradeConfig spx1253 = new TradeConfig();
        spx1253.setName("CTT SPX 12:53");
        spx1253.setDateTime(ZonedDateTime.now(ZoneId.of("US/Eastern")));
        spx1253.setUnderlying("SPX");
        spx1253.setDeltaCall(0.20);
        spx1253.setDeltaPut(0.20);
        spx1253.setMaxVix(30);
        spx1253.setSmaCondition(10);
        spx1253.resetQuantity();
        LanguageStrings de = new LanguageStrings("de");
        TradeBotModules modules = new TradeBotModules();
        modules.setLanguagFile(de);
        // Uses the EWrapperImpl instance for client 7 on the StandIn port.
        modules.execute_chooser(Logger.getGlobal(), EWrapperImpl.getInstance(7, port, Logger.getGlobal(), de), prefs, window, spx1253);
        assertTrue(window.textArea.getText().endsWith("Der Indikator ist negativ, kein Einstieg."), window.textArea.getText());
        assertTrue(rows(window).get(3).startsWith("red"), rows(window).toString());
        // A negative indicator must leave no ORDER line after mark.
        assertEquals(List.of(), ordersSince(mark));
    }

    /** "now" on Thursday 8:00 runs today's first slot, SPX 12:53, at once: the price from the US500 CFD, force_signal over
     * the negative SMA10, and with 12 contracts the margin check buys longs before the two short entries. */
    @Test
    @Order(4)
    void a9_nowRunsTodaysFirstSlotOnce() throws Exception {
        int mark = StandIn.log().size();
        // These keys are set before startApp, so the new run of main reads them.
        prefs.put("scheduling_type", "now");
        prefs.putBoolean("force_signal", true);
        prefs.putInt("contracts_multiplier", 12);
        TestClock.setEastern("2026-12-17T08:00:00");
        ErrorHandler now = startApp();
        Ui.click(now, "Start");
        // Waits for either outcome, then asserts below that the run completed.
        String log = Ui.await(now.textArea, t -> t.contains("Lauf abgeschlossen") || t.contains("Lauf abgebrochen"), Duration.ofSeconds(480));
        List<String> seen = StandIn.log().subList(mark, StandIn.log().size());
        assertTrue(log.contains("Der Trade wird sofort gestartet.") && log.contains("CTT SPX 12:53 in Ausführung.") && log.contains("Lauf abgeschlossen"), log);
        assertTrue(seen.stream().anyMatch(l -> l.contains("reqMktData") && l.contains("IBUS500 CFD")), "price from the US500 CFD before 9:30");
        assertTrue(seen.stream().noneMatch(l -> l.contains("cancelMktData 0 ")), "market data cancelled by request id");
        List<String> orders = ordersSince(mark);
        assertTrue(orders.size() >= 4, String.join("\n", orders));
        // With the two margin longs placed first, indexes 2 and 3 are the short put and short
        // call; each long must lie beyond its short, the put below and the call above.
        int shortPut = strike(orders.get(2)), shortCall = strike(orders.get(3));
        assertTrue(orders.get(0).contains("BUY 12 MKT") && orders.get(0).contains("20261217 P ") && strike(orders.get(0)) < shortPut
                && orders.get(0).contains("ref='Margin Long for CTT Large'"), orders.get(0));
        assertTrue(orders.get(1).contains("BUY 12 MKT") && orders.get(1).contains("20261217 C ") && strike(orders.get(1)) > shortCall
                && orders.get(1).contains("ref='Margin Long for CTT Large'"), orders.get(1));
        assertTrue(orders.get(2).contains("SELL 12 LMT") && orders.get(2).contains("20261217 P ") && orders.get(3).contains("SELL 12 LMT") && orders.get(3).contains("20261217 C "), orders.toString());
        // Exits are the orders from index 4 on, after the two longs and the two shorts.
        assertExitForEachFill(seen, orders.subList(4, orders.size()), 12, orders.get(2), orders.get(3));
        assertTrue(rows(now).get(3).startsWith("green"), "force_signal over SMA10: " + rows(now));
    }

    static String id(String order) {
        // Captures the digits between " id=" and the next space, for example "... id=42 ..." gives
        // 42; a line without that pattern is returned whole.
        return order.replaceAll(".* id=(\\d+) .*", "$1");
    }

    /** Each short entry that filled has its buy-to-close MKT exit of qty on its strike (put at or below, call at or above); one
     * the market left unfilled for a minute was cancelled and has none. */
    static void assertExitForEachFill(List<String> seen, List<String> exits, int qty, String put, String call) {
        // The number of exits must equal the number of filled entries, so 0, 1 or 2.
        assertEquals(filled(seen, put) + filled(seen, call), exits.size(), String.join("\n", exits));
        for (String entry : List.of(put, call)) {
            // == compares references and matches put because the loop iterates the very objects
            // passed in; a put strike of 5900 gives the bound text "<= 5900.0]".
            String bound = (entry == put ? "<= " : ">= ") + strike(entry) + ".0]";
            // A filled entry needs a BUY qty MKT exit on its leg with that bound; an unfilled one
            // needs a Cancelled line instead.
            assertTrue(filled(seen, entry) == 1 ? exits.stream().anyMatch(e -> e.contains("BUY " + qty + " MKT") && e.contains(leg(entry)) && e.contains(bound))
                    : seen.stream().anyMatch(l -> l.contains("order " + id(entry) + " -> Cancelled")), entry + "\n" + String.join("\n", exits));
        }
    }

    static int filled(List<String> log, String order) {
        // Returns 1 or 0 so that two calls can be added into an expected exit count.
        return log.stream().anyMatch(l -> l.contains("order " + id(order) + " -> Filled")) ? 1 : 0;
    }

    static String leg(String order) {
        // From the first '[' to the first ']', inclusive, which is the order's whole leg list.
        return order.substring(order.indexOf('['), order.indexOf(']') + 1);
    }

    static int strike(String order) {
        // Reads the strike from a leg list that starts "[+1 <digits> ... P|C <strike>.0]", for
        // example "P 5900.0]" gives 5900; a line that does not match is left whole and parseInt
        // throws.
        return Integer.parseInt(order.replaceAll(".*\\[\\+1 \\d+ .* [PC] (\\d+)\\.0\\].*", "$1"));
    }

    /** The user unticks "Trades laut Zeitplan aktiv": no schedule, the bot says so and idles. */
    @Test
    @Order(5)
    void noTradeSelectedWhenTheScheduleIsOff() throws Exception {
        int mark = StandIn.log().size();
        prefs.put("scheduling_type", "daily");
        ErrorHandler off = startApp();
        // The assertion just after expects the toggle to be stored at once, without closing any
        // window.
        SwingUtilities.invokeAndWait(() -> Ui.find(off, AbstractButton.class, b -> "Trades laut Zeitplan aktiv".equals(b.getText())).doClick());
        assertFalse(prefs.getBoolean("meic_active", true));
        Ui.click(off, "Start");
        Ui.await(off.textArea, t -> t.endsWith("Kein Trade ausgewählt."), Duration.ofSeconds(60));
        // Polls for up to 10 seconds until the row turns gray.
        for (long end = System.nanoTime() + 10_000_000_000L; !rows(off).get(1).startsWith("gray") && System.nanoTime() < end; ) {
            Thread.sleep(100); // the panel follows the log line
        }
        assertEquals("gray:Kein Trade ausgewählt.", rows(off).get(1));
        assertEquals(List.of(), ordersSince(mark));
    }

    static <T> void collect(java.awt.Container root, Class<T> type, List<T> out) {
        // Depth-first: each component is added before its children.
        for (var c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof java.awt.Container k) {
                collect(k, type, out);
            }
        }
    }
}
