package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.LogFrameJamesBomb;
import de.ralteno.twsorderbot.utils.PanelStep;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.JLabel;
import java.awt.Color;
import java.awt.Window;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AppJamesBomb as a user runs it, against one stand-in TWS shared by the tests of this class; mode "one" disconnects
 * the program's single TWS connection when it is done, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppJamesBombTest {

    static int port;
    LogFrameJamesBomb frame;

    @BeforeAll
    static void standIn() throws Exception {
        port = StandIn.start();
        Ui.answerDialogs("Yes");
    }

    @AfterEach
    void close() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Writes the shipped settings file into the working folder with the stand-in's port and these values; "" drops a key. */
    static void settings(Map<String, String> values) throws Exception {
        SettingsFile.write("003_twsorderbot", "James_Bomb_Bot_Config.txt", port, values.entrySet().stream()
                .flatMap(e -> Stream.of(e.getKey(), e.getValue().isEmpty() ? null : e.getValue())).toArray(String[]::new));
    }

    /**
     * Starts the program, presses Start at {@code clock} and, once the program asks the stand-in for its time (just
     * before it plans the run), moves the clock on to {@code later}, so that a wait for the next slot stays short.
     */
    String run(String clock, String later, Map<String, String> values, String until) throws Exception {
        TestClock.setEastern(clock);
        settings(values);
        Thread main = new Thread(() -> AppJamesBomb.main(new String[0]), "jb-main");
        main.setDaemon(true);
        main.start();
        frame = Ui.window(LogFrameJamesBomb.class, Duration.ofSeconds(60));
        int from = StandIn.log().size();
        Ui.click(frame, "Start");
        StandIn.await(l -> l.contains("reqCurrentTime"), Duration.ofSeconds(60), from);
        TestClock.setEastern(later);
        return Ui.await(frame.getTextArea(), t -> t.contains(until), Duration.ofSeconds(300));
    }

    PanelStep step(String title) {
        return Ui.find(frame, PanelStep.class, p -> Ui.find(p, JLabel.class, l -> title.equals(l.getText())) != null);
    }

    String subtitle(String title) {
        return Ui.find(step(title), JLabel.class, l -> l.getText() != null && !l.getText().equals(title)).getText();
    }

    static double number(String s) {
        return Double.parseDouble(s);
    }

    /** The JB spread as the stand-in saw it: SPXW puts 7 days out, 30 points wide, short put near 16 delta, with its exits. */
    static void assertSpreadWithExits(String text, int from) throws Exception {
        String entry = StandIn.orders().stream().skip(from).filter(l -> l.endsWith("ref='Entry JB'")).findFirst().orElseThrow();
        Matcher m = Pattern.compile("BUY 1 LMT lmt=-[\\d.]+ BAG SPX \\[-1 (\\d+) SPX OPT 20261223 P ([\\d.]+), \\+1 (\\d+) SPX OPT 20261223 P ([\\d.]+)\\] tif=DAY transmit=true")
                .matcher(entry);
        assertTrue(m.find(), entry);
        assertEquals(30, number(m.group(2)) - number(m.group(4)));
        Matcher delta = Pattern.compile("#" + m.group(1) + " SPX OPT SMART 20261223 P .* SPXW -> .* delta (-[\\d.]+)").matcher(String.join("\n", StandIn.log()));
        assertTrue(delta.find());
        assertTrue(Math.abs(number(delta.group(1))) >= 0.14 && Math.abs(number(delta.group(1))) <= 0.18, delta.group());

        int shortStrike = (int) number(m.group(2)), longStrike = (int) number(m.group(4));
        Matcher url = Pattern.compile("OptionStrat: https://optionstrat.com/build/bull-put-spread/SPX/\\.SPXW261223P" + longStrike
                + "@[\\d.]+,-\\.SPXW261223P" + shortStrike + "@([\\d.]+)").matcher(text);
        assertTrue(url.find(), text);
        assertTrue(text.contains("Trade opened successfully.") && text.contains("Quantity: 1"), text);
        // exits: buy back the short put at 20 % or 250 % of its fill, the day before expiry, or SPX 1 % lower; sell the long put with it
        double shortPrice = number(url.group(1));
        String sp = StandIn.orders().stream().skip(from).filter(l -> l.endsWith("ref='Exit SP JB'")).findFirst().orElseThrow();
        Matcher c = Pattern.compile("id=(\\d+) .* BUY 1 REL aux=0.3 OPT SPX \\[\\+1 " + m.group(1) + " .* tif=GTC transmit=false .*conditions=\\[PriceCondition\\[conId="
                + m.group(1) + ", <= ([\\d.]+)\\] or PriceCondition\\[conId=" + m.group(1) + ", >= ([\\d.]+)\\] or TimeCondition\\[after 20261222 09:00:00 US/Central\\] or "
                + "PriceCondition\\[conId=416904, <= 5940.0\\]\\]").matcher(sp);
        assertTrue(c.find(), sp);
        assertEquals(shortPrice * 0.2, number(c.group(2)), 0.026);
        assertEquals(shortPrice * 2.5, number(c.group(3)), 0.026);
        String lp = StandIn.orders().stream().skip(from).filter(l -> l.endsWith("ref='Exit LP JB'")).findFirst().orElseThrow();
        assertTrue(lp.matches(".* SELL 1 REL .* OPT SPX \\[\\+1 " + m.group(3) + " .* tif=GTC transmit=true parent=" + c.group(1) + " .*"), lp);
    }

    @Test
    @Order(1)
    void dailyTradesAt1005AndPlansTheNextDay() throws Exception {
        int from = StandIn.orders().size();
        String text = run("2026-12-16T10:04:30", "2026-12-16T10:04:55", Map.of("scheduling_type", "daily", "check_entry_condition", "false"),
                "OptionStrat");
        assertFalse(StandIn.log().stream().anyMatch(l -> l.contains("reqSecDefOptParams") && l.startsWith("10:04")), StandIn.log()::toString);
        assertSpreadWithExits(text, from);
        // the next run is planned for Thursday 10:05
        Ui.await(frame.getTextArea(), t -> subtitle("Wait for entry time").startsWith("17.12.2026 - 10:05:0"), Duration.ofSeconds(30));
    }

    @Test
    @Order(2)
    void dailyOnFridayAfter1005EndsTheWeek() throws Exception {
        int orders = StandIn.orders().size();
        String text = run("2026-12-18T10:30:00", "2026-12-18T10:30:00", Map.of("scheduling_type", "daily"), "Run aborted");
        assertTrue(text.contains("Run aborted: No more runs planned for this week."), text);
        assertEquals(Color.red, step("Wait for entry time").getBackground());
        assertEquals(orders, StandIn.orders().size());
    }

    @Test
    @Order(3)
    void missingSchedulingTypeKeyAbortsTheStart() throws Exception {
        String text = run("2026-12-16T10:30:00", "2026-12-16T10:30:00", Map.of("scheduling_type", ""), "Run aborted");
        assertTrue(text.contains("Run aborted: Key 'scheduling_type' does not map to an existing object"), text);
    }

    @Test
    @Order(4)
    void oneTradesNowWhenTodaysSlotHasPassed() throws Exception {
        int from = StandIn.orders().size();
        String text = run("2026-12-16T10:30:00", "2026-12-16T10:30:00", Map.of("scheduling_type", "one", "check_entry_condition", "false"),
                "OptionStrat");
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("accept the disclaimer")), Ui.DIALOGS::toString);
        assertSpreadWithExits(text, from);
        StandIn.await(l -> l.endsWith("connection closed"), Duration.ofSeconds(30));
    }
}
