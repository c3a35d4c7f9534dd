/*
 * Runs App70DTE end to end against StandIn. start writes the settings file with the chosen keys,
 * starts main on a daemon thread, sets the Eastern clock once the LogFrame70DTE window is up and
 * presses Start. assertTriple7 then checks the four-order chain StandIn recorded: long put, short
 * put, short exit and long exit, each naming the one before it as parent. The short leg is checked
 * against the quote that quote reads from StandIn's log. Tests run in annotated order on one
 * StandIn, so order counts and closed-connection counts add up across them.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.LogFrame70DTE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.JLabel;
import java.awt.Window;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** App70DTE (Triple 7) run as a user runs it: its settings file in the working folder, disclaimer, Start, against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class App70DTETest {

    private static int port;
    /**
     * Tells start whether an earlier run may have left the shared connection singleton
     * disconnected.
     */
    private static boolean ran;

    @BeforeAll
    static void standIn() throws Exception {
        port = StandIn.start();
        Ui.answerDialogs("Yes");
    }

    /** Writes the shipped settings with the stand-in's port and the given key/value pairs (null: key left out), starts main, sets the clock, presses Start. */
    static LogFrame70DTE start(String eastern, String... keyValues) throws Exception {
        SettingsFile.write("004_twsorderbot", "Triple_7_Bot_Config.txt", port, keyValues);
        // Disposes the windows of earlier runs so that the window lookup below finds this run's
        // frame.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        // a restarted program connects anew; in this JVM the previous run's connection singleton may be disconnected
        if (ran && !EWrapperImpl.getInstance(5, port, Logger.getGlobal()).isConnected()) {
            EWrapperImpl.getInstance(5, port, Logger.getGlobal()).connect(5, port, Logger.getGlobal());
        }
        ran = true;
        Thread main = new Thread(() -> App70DTE.main(new String[0]), "App70DTE.main");
        main.setDaemon(true);
        main.start();
        LogFrame70DTE frame = Ui.window(LogFrame70DTE.class, Duration.ofSeconds(60));
        TestClock.setEastern(eastern);
        Ui.click(frame, "Start");
        return frame;
    }

    /** The last quote the stand-in gave for an option: {bid, ask, delta}. */
    static double[] quote(String expiry, int strike) {
        // Matches StandIn's market data lines for the put of that expiry and strike; the delta may
        // be negative.
        Pattern p = Pattern.compile("reqMktData .* " + expiry + " P " + strike + "\\.0 .*-> bid ([\\d.]+) ask ([\\d.]+) .* delta (-?[\\d.]+)");
        double[] q = null;
        for (String line : StandIn.log()) {
            Matcher m = p.matcher(line);
            // Each later match overwrites q, so the last quote given wins.
            if (m.find()) {
                q = new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
            }
        }
        assertNotNull(q, "no quote for " + expiry + " P " + strike);
        return q;
    }

    /**
     * The four orders placed since `from`, leg by leg: buy the long put 100 points below, sell the 7-delta short put
     * as its pair hedge, the short's stop at 170% of its mid or the time exit, the long's exit; both entries filled.
     */
    static void assertTriple7(int from, String log, String longExpiry, String shortExpiry, String exitDay) throws InterruptedException {
        List<String> orders = StandIn.orders().subList(from, StandIn.orders().size());
        // Exactly four orders must follow from; more or fewer fail, and the failure message lists
        // them.
        assertEquals(4, orders.size(), String.join("\n", orders));
        // Long put entry, where group 1 is the id, group 2 the conId and group 3 the strike;
        // parent=0 and transmit=false leave it waiting for the rest of the chain.
        Matcher lp = Pattern.compile("id=(\\d+) .* BUY 1 REL aux=0.1 OPT SPX \\[\\+1 (\\d+) SPX OPT " + longExpiry + " P (\\d+)\\.0\\] tif=DAY transmit=false parent=0 account=DU1234567 ref='Entry Long P for Triple 7'").matcher(orders.get(0));
        assertTrue(lp.find(), orders.get(0));
        // The short put entry names the long entry as its parent.
        Matcher sp = Pattern.compile("id=(\\d+) .* SELL 1 REL aux=0.15 OPT SPX \\[\\+1 (\\d+) SPX OPT " + shortExpiry + " P (\\d+)\\.0\\] tif=DAY transmit=false parent=" + lp.group(1) + " account=DU1234567 ref='Entry Short P for Triple 7'").matcher(orders.get(1));
        assertTrue(sp.find(), orders.get(1));
        int shortStrike = Integer.parseInt(sp.group(3));
        // The long strike must sit exactly 100 points below the short's, e.g. a short at 5900
        // requires a long at 5800.
        assertEquals(shortStrike - 100, Integer.parseInt(lp.group(3)));
        double[] q = quote(shortExpiry, shortStrike);
        // The short's delta must lie between -0.09 and -0.05.
        assertTrue(q[2] >= -0.09 && q[2] <= -0.05, "short delta " + q[2]);
        // Stop at 170% of the short's mid, rounded to 0.05: bid 1.00 and ask 1.20 give a mid of
        // 1.10, and 1.10 × 1.7 × 20 = 37.4 rounds to 37, so the stop is 1.85.
        double stop = Math.round((q[0] + q[1]) / 2 * 1.7 * 20) / 20.0;
        // The short's exit buys back on the short's conId, is parented to the short entry and
        // fires on the stop price or after 14:55 Central on exitDay.
        Matcher exit = Pattern.compile("id=(\\d+) .* BUY 1 REL OPT SPX \\[\\+1 " + sp.group(2) + " .*\\] tif=DAY transmit=false parent=" + sp.group(1)
                + " conditions=\\[PriceCondition\\[conId=" + sp.group(2) + ", >= " + stop + "\\] or TimeCondition\\[after " + exitDay + " 14:55:00 US/Central\\]\\] .* ref='Exit Short P for Triple 7, SL Price: " + stop + "'").matcher(orders.get(2));
        assertTrue(exit.find(), orders.get(2));
        // The long's exit is parented to the short's exit and is the only order with
        // transmit=true, which closes the chain.
        assertTrue(orders.get(3).matches(".* SELL 1 REL aux=0.1 OPT SPX \\[\\+1 " + lp.group(2) + " .*\\] tif=DAY transmit=true parent=" + exit.group(1) + " .* ref='Exit Long P for Triple 7'"), orders.get(3));
        StandIn.await(l -> l.contains("order " + lp.group(1) + " -> Filled @"), Duration.ofSeconds(5));
        // The short's fill line is kept because its price after '@' must appear in the window log.
        String fill = StandIn.await(l -> l.contains("order " + sp.group(1) + " -> Filled @"), Duration.ofSeconds(5));
        // substring(2) drops the century, so an expiry in yyyyMMdd form appears as yyMMdd in the
        // link.
        String url = "https://optionstrat.com/build/reverse-calendar-put-spread/SPX/.SPXW" + longExpiry.substring(2) + "P" + lp.group(3) + "@";
        assertTrue(log.contains("Trade opened successfully.\n") && log.contains("Quantity: 1\n") && log.contains(url), log);
        assertTrue(log.contains(",-.SPXW" + shortExpiry.substring(2) + "P" + shortStrike + "@" + fill.substring(fill.indexOf('@') + 1)), log);
    }

    static boolean subtitle(Window w, String regex) {
        return Ui.find(w, JLabel.class, l -> Pattern.compile(regex).matcher(String.valueOf(l.getText())).find()) != null;
    }

    /** Waits until the stand-in has logged n closed connections. */
    static void awaitClosed(int n) throws InterruptedException {
        // Polls at most 100 times, every 200 ms, for about 20 seconds in all, until n lines end
        // with "connection closed".
        for (int i = 0; i < 100 && StandIn.log().stream().filter(l -> l.endsWith("connection closed")).count() < n; i++) {
            Thread.sleep(200);
        }
        // The count must match exactly, so a run that closed more connections than expected also
        // fails.
        assertEquals(n, StandIn.log().stream().filter(l -> l.endsWith("connection closed")).count());
    }

    @Test
    @Order(1)
    void nowWithAMissingSettingAbortsAtOnceBeforeAnyOrderAndDisconnects() throws Exception {
        // The multiplier setting is left out of the file, and the abort message must name it.
        LogFrame70DTE frame = start("2026-12-16T10:30:00", "scheduling_type", "now", "contracts_multiplier", null);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: ") && t.contains("'contracts_multiplier'"), Duration.ofSeconds(60));
        assertEquals(List.of(), StandIn.orders());
        // The aborted run still closes its connection, the first one in StandIn's count.
        awaitClosed(1);
    }

    @Test
    @Order(2)
    void dailyTradesWednesdayAt0932ThenWaitsForFriday() throws Exception {
        // Half a minute before the 09:32 slot; the SMA7 entry check is off, so the slot trades.
        LogFrame70DTE frame = start("2026-12-16T09:31:30", "scheduling_type", "daily", "check_entry_condition_sma7", "false");
        Ui.await(frame.getTextArea(), t -> subtitle(frame, "16\\.12\\.2026 - 09:32:0\\d US/Eastern, "), Duration.ofSeconds(60));
        // No order may be placed before the slot time.
        assertEquals(List.of(), StandIn.orders());
        String log = Ui.await(frame.getTextArea(), t -> t.contains("Finished") || t.contains("Run aborted"), Duration.ofSeconds(300));
        // The long leg expires the next day and the short a week after the trade day, with the
        // time exit on the trade day itself.
        assertTriple7(0, log, "20261217", "20261223", "20261216");
        assertFalse(LocalTime.parse(StandIn.orders().getFirst().split(" ")[0]).isBefore(LocalTime.of(9, 32)), StandIn.orders().getFirst());
        // After the trade, the subtitle names the 09:32 slot two days later.
        Ui.await(frame.getTextArea(), t -> subtitle(frame, "18\\.12\\.2026 - 09:32:0\\d US/Eastern, "), Duration.ofSeconds(20));
    }

    @Test
    @Order(3)
    void oneTradesOnceAtFridaysSlotWithTheLongLegOnMonday() throws Exception {
        // Orders recorded by earlier tests are skipped by counting from here.
        int before = StandIn.orders().size();
        LogFrame70DTE frame = start("2026-12-18T09:31:30", "scheduling_type", "one", "check_entry_condition_sma7", "false");
        String log = Ui.await(frame.getTextArea(), t -> t.contains("Finished") || t.contains("Run aborted"), Duration.ofSeconds(300));
        // The long leg expires on the following Monday and the short a week out, with the time
        // exit on the trade day.
        assertTriple7(before, log, "20261221", "20261225", "20261218");
        assertFalse(LocalTime.parse(StandIn.orders().get(before).split(" ")[0]).isBefore(LocalTime.of(9, 32)), StandIn.orders().get(before));
        // By now two closed connections are expected in total, counted since StandIn started.
        awaitClosed(2);
    }

    @Test
    @Order(4)
    void spxBelowItsSevenDaySmaMeansNoEntry() throws Exception {
        int before = StandIn.orders().size();
        // Both indicator checks are on, at a time when the test expects the SMA7 check to fail.
        LogFrame70DTE frame = start("2026-12-16T10:30:00", "scheduling_type", "now", "check_entry_condition_sma7", "true", "check_entry_condition_vix30", "true");
        // Waits for the retry notice showing 2/13 in the subtitle; by then no order may have been
        // added.
        Ui.await(frame.getTextArea(), t -> subtitle(frame, "Indicator negative, retry in one minute 2/13"), Duration.ofSeconds(60));
        assertEquals(before, StandIn.orders().size());
    }
}
