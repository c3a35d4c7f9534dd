/*
 * Drives App0DTEBotEMA end to end. Each test writes the settings file through open, starts main on
 * a daemon thread, sets the Eastern clock on TestClock, presses Start in the LogFrameEMA window
 * and then reads back the orders StandIn recorded. All tests share one StandIn started once per
 * class and run in their annotated order, so later tests count orders from the size StandIn
 * already holds. assertNakedShort checks an entry and exit pair against the option quote StandIn
 * logged, and subtitle looks through the window's labels for the next scheduled slot.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.EWrapperImpl;
import de.ralteno.twsorderbot.utils.LogFrameEMA;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** App0DTEBotEMA (Spyder) run as a user runs it: its settings file in the working folder, disclaimer, Start, against the stand-in TWS. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class App0DTEBotEMATest {

    private static int port;
    /**
     * Set by the first open; from then on each open reconnects the shared connection singleton if
     * the previous run left it disconnected.
     */
    private static boolean ran;

    @BeforeAll
    static void standIn() throws Exception {
        port = StandIn.start();
        // Dialogs the program raises, such as the disclaimer, are answered Yes so that main gets
        // as far as its window.
        Ui.answerDialogs("Yes");
    }

    /** Writes the shipped settings with the given port and key/value pairs, starts main and returns its window. */
    static LogFrameEMA open(int port, String... keyValues) throws Exception {
        SettingsFile.write("003_twsorderbot", "Spyder_Config.txt", port, keyValues);
        // Disposes the windows of earlier runs so that the LogFrameEMA looked up below is the one
        // this run opens.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        // a restarted program connects anew; in this JVM the previous run's connection singleton is disconnected
        if (ran && !EWrapperImpl.getInstance(4, port, Logger.getGlobal()).isConnected()) {
            EWrapperImpl.getInstance(4, port, Logger.getGlobal()).connect(4, port, Logger.getGlobal());
        }
        ran = true;
        Thread main = new Thread(() -> App0DTEBotEMA.main(new String[0]), "App0DTEBotEMA.main");
        // A daemon thread, so a main still waiting for its next slot does not keep the JVM alive
        // after the tests.
        main.setDaemon(true);
        main.start();
        return Ui.window(LogFrameEMA.class, Duration.ofSeconds(60));
    }

    /**
     * The two orders placed since `from`: today's SPY option of the slot's right sold at a mid near its premium,
     * and the buy-back as its pair hedge on the stop (mid x (100 + stop)%) or at 15:55 while it is worth more than 0.04.
     */
    static void assertNakedShort(int from, String log, String expiry, String right, double premium, int stopPercent) throws InterruptedException {
        // Only orders from index from onward count, because StandIn's list keeps the orders of
        // earlier tests.
        List<String> orders = StandIn.orders().subList(from, StandIn.orders().size());
        // On failure the message holds the window log followed by StandIn's log.
        assertEquals(2, orders.size(), log + String.join("\n", StandIn.log()));
        // Group 1 is the entry order id, group 2 the option's conId and group 3 its strike; the
        // exit order is later matched against both ids.
        Matcher entry = Pattern.compile("id=(\\d+) .* SELL 1 REL aux=0.01 OPT SPY \\[\\+1 (\\d+) SPY OPT " + expiry + " " + right + " (\\d+)\\.0\\] tif=DAY transmit=false parent=0 account=DU1234567 ref='Entry, Spyder'").matcher(orders.get(0));
        assertTrue(entry.find(), orders.get(0));
        int strike = Integer.parseInt(entry.group(3));
        // Calls must have a strike above 600 and puts one below it.
        assertTrue(right.equals("C") ? strike > 600 : strike < 600, "strike " + strike);
        Matcher quote = null;
        for (String line : StandIn.log()) {
            // Finds StandIn's market data reply for the entry's conId; a later matching line
            // replaces an earlier one, so the last quote given is used.
            Matcher m = Pattern.compile("reqMktData .*#" + entry.group(2) + " .*-> bid ([\\d.]+) ask ([\\d.]+) ").matcher(line);
            quote = m.find() ? m : quote;
        }
        assertNotNull(quote);
        // Mid of that quote, e.g. bid 0.38 and ask 0.42 give 0.40, which must lie within 0.1 of
        // premium.
        double mid = (Double.parseDouble(quote.group(1)) + Double.parseDouble(quote.group(2))) / 2;
        assertEquals(premium, mid, 0.1);
        // Stop price rounded to cents: a mid of 0.40 and stopPercent 130 give round(0.40 × 230) /
        // 100 = 0.92.
        double stop = Math.round(mid * (stopPercent + 100)) / 100.0;
        // The buy-back must name the entry id as parent and carry transmit=true, with both price
        // conditions on the entry's conId.
        assertTrue(orders.get(1).matches(".* BUY 1 REL OPT SPY \\[\\+1 " + entry.group(2) + " .*\\] tif=DAY transmit=true parent=" + entry.group(1)
                + " conditions=\\[PriceCondition\\[conId=" + entry.group(2) + ", >= " + stop + "\\] or TimeCondition\\[after " + expiry + " 15:55:00 US/Eastern\\] and PriceCondition\\[conId="
                + entry.group(2) + ", >= 0.04\\]\\] account=DU1234567 ref='Exit, Spyder, SL Price: " + stop + "'"), orders.get(1));
        // Waits up to five seconds for StandIn to report the entry filled; only then is the window
        // log checked for the filled order details.
        StandIn.await(l -> l.contains("order " + entry.group(1) + " -> Filled @"), Duration.ofSeconds(5));
        assertTrue(log.contains("entry order: \n") && log.contains("OpenOrderDetails{orderId=" + entry.group(1) + ", status='Filled', filled=1,")
                && log.contains("Run completed.\n"), log);
    }

    static boolean subtitle(Window w, String regex) {
        // String.valueOf turns a label without text into "null", so the regex never runs on null.
        return Ui.find(w, JLabel.class, l -> Pattern.compile(regex).matcher(String.valueOf(l.getText())).find()) != null;
    }

    @Test
    @Order(1)
    void noTwsRunningAbortsTheRun() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so nothing listens there when the program tries
        // to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        LogFrameEMA frame = open(closed, "scheduling_type", "now");
        TestClock.setEastern("2026-12-16T10:30:00");
        Ui.click(frame, "Start");
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: No connection to TWS."), Duration.ofSeconds(60));
        // StandIn has recorded no order at all, since this is the class's first test.
        assertEquals(List.of(), StandIn.orders());
    }

    @Test
    @Order(2)
    void scheduleChosenInTheSettingsWindowSellsThePutOfTheSlotThenWaitsForTheNext() throws Exception {
        LogFrameEMA frame = open(port, "scheduling_type", "now");
        Ui.click(frame, "Settings");
        JFrame settings = null;
        for (Window w : Window.getWindows()) {
            // If several showing frames are titled Settings, the last one found is kept.
            if (w instanceof JFrame f && w.isShowing() && "Settings".equals(f.getTitle())) {
                settings = f;
            }
        }
        assertNotNull(settings);
        JRadioButton schedule = Ui.find(settings, JRadioButton.class, b -> b.getText().equals("Start per schedule"));
        JFrame window = settings;
        // The button click and the window close run as one task on the event thread; the settings
        // file is read right after this and must already hold the choice.
        SwingUtilities.invokeAndWait(() -> {
            schedule.doClick();
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of("Spyder_Config.txt"))) {
            saved.load(r);
        }
        assertEquals("schedule", saved.getProperty("scheduling_type"));
        // Half a minute before the 12:26 slot that the subtitle is expected to name.
        TestClock.setEastern("2026-12-18T12:25:30");
        Ui.click(frame, "Start");
        Ui.await(frame.getTextArea(), t -> subtitle(frame, "18\\.12\\.2026 - 12:26:0\\d US/Eastern, "), Duration.ofSeconds(60));
        // Nothing may be ordered while the run waits for the slot.
        assertEquals(List.of(), StandIn.orders());
        String log = Ui.await(frame.getTextArea(), t -> t.contains("Run completed.") || t.contains("Run aborted"), Duration.ofSeconds(300));
        assertNakedShort(0, log, "20261218", "P", 0.4, 130);
        // The first token of an order line is its time of day, which must not be earlier than the
        // slot.
        assertFalse(LocalTime.parse(StandIn.orders().getFirst().split(" ")[0]).isBefore(LocalTime.of(12, 26)), StandIn.orders().getFirst());
        // After the run the subtitle moves on to the 12:49 slot of the same day.
        Ui.await(frame.getTextArea(), t -> subtitle(frame, "18\\.12\\.2026 - 12:49:0\\d US/Eastern, "), Duration.ofSeconds(20));
    }

    @Test
    @Order(3)
    void nowSellsMondaysFirstSlotACallAtOnce() throws Exception {
        // Orders of the previous test stay in StandIn's list, so only those after this count are
        // checked.
        int before = StandIn.orders().size();
        LogFrameEMA frame = open(port, "scheduling_type", "now");
        TestClock.setEastern("2026-12-16T10:30:00");
        Ui.click(frame, "Start");
        String log = Ui.await(frame.getTextArea(), t -> t.contains("Run completed.") || t.contains("Run aborted"), Duration.ofSeconds(300));
        // A call with a mid near 0.50 and a 50% stop, that is, a stop at 150% of the mid.
        assertNakedShort(before, log, "20261216", "C", 0.5, 50);
        // The run ends by closing its connection to StandIn.
        StandIn.await(l -> l.endsWith("connection closed"), Duration.ofSeconds(20));
    }
}
