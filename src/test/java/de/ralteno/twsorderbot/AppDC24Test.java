/*
 * Runs AppDC24 against StandIn using a settings file written for each test, answers dialogs with
 * Yes, and checks both the double-calendar orders and the log area. The tests run in order in one
 * JVM, so start counts closed connections; before each restart it waits for the previous run's
 * disconnect and reconnects the EWrapperImpl singleton. assertDoubleCalendar reads the three
 * orders placed since a given index. It recomputes the entry limit from the logged bid/ask values
 * and the take-profit from the entry fill.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.LogFrameDC24;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.JLabel;
import java.awt.Window;
import java.time.Duration;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** AppDC24 run as a user runs it: its settings file in the working folder, disclaimer, Start, against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppDC24Test {

    private static int port;
    /**
     * −1 until the first start; after that, the number of "connection closed" lines at the moment
     * the latest run started.
     */
    private static long closed = -1;

    @BeforeAll
    static void standIn() throws Exception {
        port = StandIn.start();
        Ui.answerDialogs("Yes");
    }

    static long closed() {
        return StandIn.log().stream().filter(l -> l.endsWith(" connection closed")).count();
    }

    /** Writes the shipped settings with the stand-in's port and the given key/value pairs (null: key left out), starts main, presses Start. */
    static LogFrameDC24 start(String... keyValues) throws Exception {
        SettingsFile.write("005_twsorderbot", "DC24_Bot_Config.txt", port, keyValues);
        // Disposing every window lets Ui.window find the new frame rather than one from an earlier
        // run.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        // the previous run in this JVM ends by disconnecting the connection singleton; a restarted program connects anew
        if (closed >= 0) {
            // Local copy, because the lambda needs an effectively final value.
            long before = closed;
            StandIn.await(l -> closed() > before, Duration.ofSeconds(60));
            // Reconnects with the same client id and port the app uses.
            EWrapperImpl.getInstance(6, port, Logger.getGlobal()).connect(6, port, Logger.getGlobal());
        }
        closed = closed();
        Thread main = new Thread(() -> AppDC24.main(new String[0]), "AppDC24.main");
        main.setDaemon(true);
        main.start();
        // Allows up to 300 seconds for the frame to appear.
        LogFrameDC24 frame = Ui.window(LogFrameDC24.class, Duration.ofSeconds(300));
        Ui.click(frame, "Start");
        return frame;
    }

    /** The entry, exit and take-profit orders placed since `from`: legs at equal strikes, short front and long back expiry. */
    static void assertDoubleCalendar(int from, String log) throws InterruptedException {
        List<String> orders = StandIn.orders().subList(from, StandIn.orders().size());
        // Exactly three orders: entry, exit and take-profit.
        assertEquals(3, orders.size(), String.join("\n", orders));
        // The back-references \k<put> and \k<call> make each short leg and its long leg share a
        // strike.
        String legs = "\\[-1 \\d+ SPX OPT 20261216 P (?<put>\\d+)\\.0, \\+1 \\d+ SPX OPT 20261218 P \\k<put>\\.0, -1 \\d+ SPX OPT 20261216 C (?<call>\\d+)\\.0, \\+1 \\d+ SPX OPT 20261218 C \\k<call>\\.0\\]";
        Matcher entry = Pattern.compile("BUY 1 LMT lmt=([\\d.]+) BAG SPX " + legs + " tif=DAY .* ref='Entry DC24'").matcher(orders.get(0));
        assertTrue(entry.find(), orders.get(0));
        double lmt = Double.parseDouble(entry.group(1));
        int put = Integer.parseInt(entry.group("put")), call = Integer.parseInt(entry.group("call"));
        assertTrue(put < 6000 && call > 6000, put + "/" + call);
        // the four legs as the log area shows them: short put, long put, short call, long call; the limit is the net of their mids
        Matcher leg = Pattern.compile("([PC]) (\\d{8}), (\\d+), bid/ask: ([\\d.]+)/([\\d.]+), iv: [\\d.]+, delta: (-?[\\d.]+)").matcher(log);
        double net = 0;
        for (int i = 0; i < 4; i++) {
            assertTrue(leg.find(), log);
            assertEquals(i < 2 ? put : call, Integer.parseInt(leg.group(3)));
            assertEquals(i % 2 == 0 ? "20261216" : "20261218", leg.group(2));
            // Short legs (even i) count negative and long legs positive, each at its mid; a short
            // mid of 3.00 and a long mid of 5.10 add 2.10.
            net += (i % 2 == 0 ? -1 : 1) * (Double.parseDouble(leg.group(4)) + Double.parseDouble(leg.group(5))) / 2;
            if (i % 2 == 0) {
                // Only the short legs' deltas are checked, each needing an absolute value from 17
                // to 23.
                assertTrue(Math.abs(Double.parseDouble(leg.group(6))) >= 17 && Math.abs(Double.parseDouble(leg.group(6))) <= 23, leg.group());
            }
        }
        // The net is rounded to 0.05: 2.12 × 20 = 42.4, which rounds to 42 and gives 2.10.
        assertEquals(Math.round(net * 20) / 20.0, lmt, 1e-9);
        String fill = StandIn.await(l -> l.contains("-> Filled @") && l.contains("order " + idOf(orders.get(0)) + " "), Duration.ofSeconds(30));
        double price = Double.parseDouble(fill.substring(fill.indexOf('@') + 1));
        String same = Pattern.quote(orders.get(0).substring(orders.get(0).indexOf('['), orders.get(0).indexOf(']') + 1));
        // The exit is a GTC market order on the same legs that triggers on a time condition or on
        // a price at or above the call strike plus 5; its OCA group is captured for the
        // take-profit.
        Matcher exit = Pattern.compile("SELL 1 MKT BAG SPX " + same + " tif=GTC .* oca=(?<oca>\\d+) conditions=\\[TimeCondition\\[after 20261216 13:45:00 US/Central\\] or PriceCondition\\[conId=416904, >= " + (call + 5) + "\\.0\\]\\] .* ref='Exit DC24'").matcher(orders.get(1));
        assertTrue(exit.find(), orders.get(1));
        Matcher tp = Pattern.compile("SELL 1 LMT lmt=([\\d.]+) BAG SPX " + same + " tif=GTC .* oca=" + exit.group("oca") + " account=DU1234567 ref='TP DC24'").matcher(orders.get(2));
        assertTrue(tp.find(), orders.get(2));
        // The take-profit limit is fill × 1.5 rounded to 0.05: a fill of 2.03 gives 3.045, ×20 =
        // 60.9, which rounds to 61 and gives 3.05.
        assertEquals(Math.round(price * 1.5 * 20) / 20.0, Double.parseDouble(tp.group(1)), 1e-9);
    }

    static String idOf(String order) {
        return order.replaceAll(".*ORDER id=(\\d+) .*", "$1");
    }

    @Test
    @Order(1)
    void missingSettingStopsTheRunBeforeAnyOrder() throws Exception {
        TestClock.setEastern("2026-12-14T10:30:00");
        // null leaves contracts_number out of the file, so the run must abort and name that key.
        LogFrameDC24 frame = start("wait_for_entry_time", "false", "contracts_number", null);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: ") && t.contains("'contracts_number'"), Duration.ofSeconds(300));
        // Being the first test, it expects the StandIn order list to be empty.
        assertEquals(List.of(), StandIn.orders());
    }

    @Test
    @Order(2)
    void nowTradesTheDoubleCalendarAtOnceThenIdlesUntilNextWeek() throws Exception {
        TestClock.setEastern("2026-12-14T15:10:00");
        int before = StandIn.orders().size();
        LogFrameDC24 frame = start("wait_for_entry_time", "false");
        String log = Ui.await(frame.getTextArea(), t -> t.contains("The schedule starts next week.") || t.contains("Run aborted"), Duration.ofSeconds(240));
        assertDoubleCalendar(before, log);
        assertTrue(log.contains("Trade opened successfully.") && log.contains("OptionStrat: https://optionstrat.com/build/double-calendar/SPX/"), log);
        assertFalse(log.contains("Run aborted"), log);
    }

    @Test
    @Order(3)
    void waitModeStartedAfterMondaysSlotDisconnectsUntilNextWeek() throws Exception {
        TestClock.setEastern("2026-12-15T10:30:00");
        int before = StandIn.orders().size();
        LogFrameDC24 frame = start("wait_for_entry_time", "true");
        // Value set in start before this run; a higher count means this run has disconnected.
        long open = closed;
        String log = Ui.await(frame.getTextArea(), t -> t.contains("The schedule starts next week.") || t.contains("Run aborted"), Duration.ofSeconds(300));
        assertFalse(log.contains("Run aborted"), log);
        StandIn.await(l -> closed() > open, Duration.ofSeconds(30));
        // A wait-mode run started after the slot must place no order.
        assertEquals(before, StandIn.orders().size());
    }

    @Test
    @Order(4)
    void waitModeStartsTheTradeMondayAt1505() throws Exception {
        TestClock.setEastern("2026-12-14T15:04:30");
        int before = StandIn.orders().size();
        LogFrameDC24 frame = start("wait_for_entry_time", "true");
        // Waits until a label shows the 15:05 entry time, with the seconds between 00 and 09.
        Ui.await(frame.getTextArea(), t -> Ui.find(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("14.12.2026 - 15:05:0")) != null, Duration.ofSeconds(60));
        String log = Ui.await(frame.getTextArea(), t -> t.contains("Validated: S&P 500") || t.contains("Run aborted"), Duration.ofSeconds(300));
        assertTrue(log.matches("(?s).*14\\.12\\.2026 - 15:05:\\d\\d US/Eastern: Validated: .*"), log);
        // By the time validation is logged, no order has been placed.
        assertEquals(before, StandIn.orders().size());
    }
}
