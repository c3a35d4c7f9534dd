package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.LogFrameDC57;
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

/** AppDC57 run as a user runs it: its settings file in the working folder, disclaimer, Start, against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppDC57Test {

    private static int port;
    /**
     * -1 until the first start in this JVM; afterwards it holds the number of "connection closed"
     * lines seen when the last run started.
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
    static LogFrameDC57 start(String... keyValues) throws Exception {
        SettingsFile.write("006_twsorderbot", "DC57_Bot_Config.txt", port, keyValues);
        // Windows of an earlier run are disposed so that Ui.window finds this run's LogFrameDC57
        // and not a stale one.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        // the previous run in this JVM ends by disconnecting the connection singleton; a restarted program connects anew
        if (closed >= 0) {
            long before = closed;
            // Blocks for up to 60 s until the close count grows past the value stored at the
            // previous start, that is, until that run has disconnected.
            StandIn.await(l -> closed() > before, Duration.ofSeconds(60));
            EWrapperImpl.getInstance(7, port, Logger.getGlobal()).connect(7, port, Logger.getGlobal());
        }
        // Stored only after any reconnect, so the next start waits for the close that ends this
        // run.
        closed = closed();
        Thread main = new Thread(() -> AppDC57.main(new String[0]), "AppDC57.main");
        // Daemon, so a main still waiting for its entry time cannot keep the JVM alive after the
        // tests.
        main.setDaemon(true);
        main.start();
        LogFrameDC57 frame = Ui.window(LogFrameDC57.class, Duration.ofSeconds(300));
        Ui.click(frame, "Start");
        return frame;
    }

    /**
     * The variant's entry, exit and take-profit orders placed since `from`: short front / long back expiry at equal
     * strikes near the target delta, limit at the net mid, time exit and take-profit at fill x (1 + tp) in one OCA group.
     */
    static void assertDoubleCalendar(int from, String log, String variant, int qty, String front, String back, double delta, double tp, String exitTime)
            throws InterruptedException {
        // Only orders placed since from are checked, and there must be exactly three, in this
        // order: entry, time exit and take-profit.
        List<String> orders = StandIn.orders().subList(from, StandIn.orders().size());
        assertEquals(3, orders.size(), String.join("\n", orders));
        // The named groups with the backreferences \k<put> and \k<call> force the front and back
        // legs of each side onto the same strike.
        String legs = "\\[-1 \\d+ SPX OPT " + front + " P (?<put>\\d+)\\.0, \\+1 \\d+ SPX OPT " + back + " P \\k<put>\\.0, -1 \\d+ SPX OPT "
                + front + " C (?<call>\\d+)\\.0, \\+1 \\d+ SPX OPT " + back + " C \\k<call>\\.0\\]";
        Matcher entry = Pattern.compile("BUY " + qty + " LMT lmt=([\\d.]+) BAG SPX " + legs + " tif=DAY .* ref='Entry " + variant + "'").matcher(orders.get(0));
        assertTrue(entry.find(), orders.get(0));
        int put = Integer.parseInt(entry.group("put")), call = Integer.parseInt(entry.group("call"));
        // the four legs as the log area shows them: short put, long put, short call, long call; the limit is the net of their mids
        Matcher leg = Pattern.compile("([PC]) (\\d{8}), (\\d+), bid/ask: ([\\d.]+)/([\\d.]+), iv: [\\d.]+, delta: (-?[\\d.]+)").matcher(log);
        double net = 0;
        for (int i = 0; i < 4; i++) {
            assertTrue(leg.find(), log);
            // The order is i=0 short front put, i=1 long back put, i=2 short front call, i=3 long
            // back call; even indexes are the short front legs.
            assertEquals((i < 2 ? "P " : "C ") + (i % 2 == 0 ? front : back) + " " + (i < 2 ? put : call), leg.group(1) + " " + leg.group(2) + " " + leg.group(3));
            // Short legs subtract their mid and long legs add it. For example, a short put at
            // 1.00/1.20 gives -1.10 and a long put at 2.00/2.20 gives +2.10, a net of 1.00 for the
            // put side.
            net += (i % 2 == 0 ? -1 : 1) * (Double.parseDouble(leg.group(4)) + Double.parseDouble(leg.group(5))) / 2;
            if (i % 2 == 0) {
                // Only the short legs are held to the target; the logged delta is scaled by 100,
                // so 15.2 reads as 0.152 and must lie within 0.03 of delta.
                assertEquals(delta, Math.abs(Double.parseDouble(leg.group(6))) / 100, 0.03, leg.group());
            }
        }
        // The limit is the net mid rounded to 0.05: a net of 3.37 gives 67.4, rounds to 67 and
        // becomes 3.35.
        assertEquals(Math.round(net * 20) / 20.0, Double.parseDouble(entry.group(1)), 1e-9);
        String fill = StandIn.await(l -> l.contains("order " + orders.get(0).replaceAll(".*ORDER id=(\\d+) .*", "$1") + " -> Filled @"), Duration.ofSeconds(30));
        double price = Double.parseDouble(fill.substring(fill.indexOf('@') + 1));
        // The exit and take-profit must repeat the entry's bracketed leg list character for
        // character, so it is quoted as a literal.
        String same = Pattern.quote(orders.get(0).substring(orders.get(0).indexOf('['), orders.get(0).indexOf(']') + 1));
        Matcher exit = Pattern.compile("SELL " + qty + " MKT BAG SPX " + same + " tif=GTC .* oca=(?<oca>\\d+) conditions=\\[TimeCondition\\[after "
                + front + " " + exitTime + ":00 US/Central\\]\\] .* ref='Exit " + variant + "'").matcher(orders.get(1));
        assertTrue(exit.find(), orders.get(1));
        // The take-profit must carry the exit's OCA number, which places both orders in one
        // cancel-on-fill group.
        Matcher tpOrder = Pattern.compile("SELL " + qty + " LMT lmt=([\\d.]+) BAG SPX " + same + " tif=GTC .* oca=" + exit.group("oca")
                + " account=DU1234567 ref='TP " + variant + "'").matcher(orders.get(2));
        assertTrue(tpOrder.find(), orders.get(2));
        // A fill of 2.00 with tp 0.30 gives 2.60, which rounds to 2.60 on the 0.05 grid.
        assertEquals(Math.round(price * (1 + tp) * 20) / 20.0, Double.parseDouble(tpOrder.group(1)), 1e-9);
        assertTrue(log.contains("Variante: " + variant) && log.contains("Trade opened successfully.")
                && log.contains("OptionStrat: https://optionstrat.com/build/double-calendar/SPX/"), log);
    }

    @Test
    @Order(1)
    void missingContractNumberOfTheDaysVariantAbortsTheRun() throws Exception {
        TestClock.setEastern("2026-12-16T10:30:00");
        // The null value removes the contracts_number_dc12 line from the written settings file.
        LogFrameDC57 frame = start("wait_for_entry_time", "false", "trade_variant", "DC12", "contracts_number_dc12", null);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: ") && t.contains("'contracts_number_dc12'"), Duration.ofSeconds(300));
        // This test runs first, so an empty order list shows that the abort happened before
        // anything was sent.
        assertEquals(List.of(), StandIn.orders());
    }

    @Test
    @Order(2)
    void nowOnWednesdayTradesDC12() throws Exception {
        TestClock.setEastern("2026-12-16T10:30:00");
        int before = StandIn.orders().size();
        LogFrameDC57 frame = start("wait_for_entry_time", "false", "trade_variant", "DC12", "contracts_number_dc12", "2");
        String log = Ui.await(frame.getTextArea(), t -> t.contains("OptionStrat: ") || t.contains("Run aborted"), Duration.ofSeconds(240));
        assertDoubleCalendar(before, log, "DC12", 2, "20261217", "20261218", 0.15, 0.30, "14:55");
    }

    @Test
    @Order(3)
    void waitModeTradesDC57FridayAt1515() throws Exception {
        // The start is placed 30 s before the 15:15 Friday slot, so the wait mode has to hold the
        // entry back.
        TestClock.setEastern("2026-12-18T15:14:30");
        int before = StandIn.orders().size();
        LogFrameDC57 frame = start("wait_for_entry_time", "true", "trade_variant", "DC57");
        // A label starting with the 15:15 target time shows that the run is waiting; the next line
        // checks that nothing was ordered before it.
        Ui.await(frame.getTextArea(), t -> Ui.find(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("18.12.2026 - 15:15:0")) != null, Duration.ofSeconds(60));
        assertEquals(before, StandIn.orders().size());
        String log = Ui.await(frame.getTextArea(), t -> t.contains("OptionStrat: ") || t.contains("Run aborted"), Duration.ofSeconds(240));
        assertTrue(StandIn.orders().get(before).compareTo("15:15:00") > 0, StandIn.orders().get(before));
        // With no contract key given, the quantity 1 comes from the shipped settings file.
        assertDoubleCalendar(before, log, "DC57", 1, "20261223", "20261225", 0.20, 0.50, "14:45");
    }
}
