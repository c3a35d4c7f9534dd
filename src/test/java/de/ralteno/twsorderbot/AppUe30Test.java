package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.LogFrameUe30;
import de.ralteno.twsorderbot.utils.PanelStep;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JLabel;
import java.awt.Color;
import java.awt.Window;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** AppUe30 as a user runs it: settings file, disclaimer, Start, against the stand-in TWS (one per class, shared). */
class AppUe30Test {

    static int port;
    LogFrameUe30 frame;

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
        SettingsFile.write("002_twsorderbot", "Ue30_Bot_Config.txt", port, values.entrySet().stream()
                .flatMap(e -> Stream.of(e.getKey(), e.getValue().isEmpty() ? null : e.getValue())).toArray(String[]::new));
    }

    /**
     * Starts the program, answers the disclaimer (this program asks before Start), presses Start at {@code clock} and,
     * once the program asks the stand-in for its time (just before it plans the entry), moves the clock on to {@code later}.
     */
    String run(String clock, String later, Map<String, String> values) throws Exception {
        TestClock.setEastern("2026-12-16T09:00:00");
        settings(values);
        int dialogs = Ui.DIALOGS.size();
        Thread main = new Thread(() -> AppUe30.main(new String[0]), "ue30-main");
        main.setDaemon(true);
        main.start();
        frame = Ui.window(LogFrameUe30.class, Duration.ofSeconds(60));
        for (long end = System.nanoTime() + 60_000_000_000L; Ui.DIALOGS.size() == dialogs && System.nanoTime() < end; ) {
            Thread.sleep(100); // the disclaimer comes before Start in this program
        }
        TestClock.setEastern(clock);
        int from = StandIn.log().size();
        Ui.click(frame, "Start");
        StandIn.await(l -> l.contains("reqCurrentTime"), Duration.ofSeconds(60), from);
        TestClock.setEastern(later);
        return Ui.await(frame.getTextArea(), t -> t.contains("Run aborted") || t.contains("passed") || t.contains("OptionStrat")
                || t.contains("Outside regular"), Duration.ofSeconds(300));
    }

    PanelStep step(String title) {
        return Ui.find(frame, PanelStep.class, p -> Ui.find(p, JLabel.class, l -> title.equals(l.getText())) != null);
    }

    static double number(String s) {
        return Double.parseDouble(s);
    }

    @Test
    void opensPutCreditSpreadAtEntryTimeWithExits() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("US/Pacific")); // the user's machine runs on California time
        String text = run("2026-12-16T10:29:00", "2026-12-16T10:29:55", Map.of("underlying", "IWM", "dte_type", "365DTE", "check_entry_condition", "false",
                "wait_for_entry_time", "true", "entry_time", "10:30"));
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("accept the disclaimer")), Ui.DIALOGS::toString);
        // waited for 10:30 before asking for the chain (the subtitle reads the clock again: when the move to 10:29:55 comes
        // between the program's two readings, it shows the target up to a minute late)
        assertNotNull(Ui.find(step("Wait for entry time"), JLabel.class, l -> String.valueOf(l.getText()).startsWith("16.12.2026 - 10:30:")));
        assertFalse(StandIn.log().stream().anyMatch(l -> l.contains("reqSecDefOptParams") && l.startsWith("10:29")), StandIn.log()::toString);
        // 365 DTE from Wednesday 16.12.2026 is Thursday 16.12.2027: the nearest expiry is the monthly one on Friday 17.12.2027
        String entry = StandIn.await(l -> l.endsWith("ref='Entry Ue30'"), Duration.ofSeconds(5));
        Matcher m = Pattern.compile("BUY 1 LMT lmt=-[\\d.]+ BAG IWM \\[-1 (\\d+) IWM OPT 20271217 P ([\\d.]+), \\+1 (\\d+) IWM OPT 20271217 P ([\\d.]+)\\] tif=DAY transmit=true")
                .matcher(entry);
        assertTrue(m.find(), entry);
        double shortStrike = number(m.group(2)), longStrike = number(m.group(4));
        assertEquals(10, shortStrike - longStrike);
        // the short put is the one whose delta, as the stand-in quoted it, is nearest -0.16
        Pattern quote = Pattern.compile("IWM OPT SMART 20271217 P ([\\d.]+) IWM -> .* delta (-[\\d.]+)");
        Map<Double, Double> deltas = StandIn.log().stream().map(quote::matcher).filter(Matcher::find)
                .collect(Collectors.toMap(q -> number(q.group(1)), q -> number(q.group(2)), (a, b) -> a));
        assertEquals(shortStrike, deltas.entrySet().stream().min(Comparator.comparingDouble(e -> Math.abs(e.getValue() + 0.16))).orElseThrow().getKey());
        assertTrue(StandIn.log().stream().anyMatch(l -> l.matches(".*order " + entry.replaceAll(".*ORDER id=(\\d+) .*", "$1") + " -> Filled.*")));

        Matcher url = Pattern.compile("OptionStrat: https://optionstrat.com/build/bull-put-spread/IWM/\\.IWM271217P" + (int) longStrike
                + "@[\\d.]+,-\\.IWM271217P" + (int) shortStrike + "@([\\d.]+)").matcher(text);
        assertTrue(url.find(), text);
        assertTrue(text.contains("Trade opened successfully.") && text.contains("Quantity: 1"), text);
        // exits: buy back the short put on take profit (50 %), stop (100 %) or 21 days before expiry; the long put is sold with it
        double shortPrice = number(url.group(1));
        String exit = StandIn.await(l -> l.endsWith("ref='Exit LP Ue30'"), Duration.ofSeconds(30));
        String sp = StandIn.orders().stream().filter(l -> l.endsWith("ref='Exit SP Ue30'")).findFirst().orElseThrow();
        Matcher c = Pattern.compile("id=(\\d+) .* BUY 1 REL aux=0.05 OPT IWM \\[\\+1 " + m.group(1) + " .* tif=GTC transmit=false .*conditions=\\[PriceCondition\\[conId="
                + m.group(1) + ", <= ([\\d.]+)\\] or PriceCondition\\[conId=" + m.group(1) + ", >= ([\\d.]+)\\] or TimeCondition\\[after 20271126 ").matcher(sp);
        assertTrue(c.find(), sp);
        assertEquals(shortPrice * 0.5, number(c.group(2)), 0.006);
        assertEquals(shortPrice * 2, number(c.group(3)), 0.006);
        assertTrue(exit.matches(".* SELL 1 REL .* OPT IWM \\[\\+1 " + m.group(3) + " .* tif=GTC transmit=true parent=" + c.group(1) + " .*"), exit);
    }

    @Test
    void entryTimeAlreadyPassedStopsBeforeTrading() throws Exception {
        int orders = StandIn.orders().size();
        String text = run("2026-12-16T10:30:00", "2026-12-16T10:30:00", Map.of("wait_for_entry_time", "true", "entry_time", "10:00"));
        assertTrue(text.contains("The planned time has already passed."), text);
        assertEquals(Color.red, step("Wait for entry time").getBackground());
        assertEquals(orders, StandIn.orders().size());
    }

    @Test
    void outsideRegularTradingHoursNoTrade() throws Exception {
        int orders = StandIn.orders().size();
        String text = run("2026-12-16T16:30:00", "2026-12-16T16:30:00", Map.of("wait_for_entry_time", "false"));
        assertTrue(text.contains("Outside regular trading hours"), text);
        assertEquals(orders, StandIn.orders().size());
    }

    @Test
    void missingUnderlyingKeyAbortsTheRun() throws Exception {
        int orders = StandIn.orders().size();
        String text = run("2026-12-16T10:30:00", "2026-12-16T10:30:00", Map.of("underlying", ""));
        assertTrue(text.contains("Run aborted: Key 'underlying' does not map to an existing object"), text);
        assertEquals(Color.red, step("Get underlying price").getBackground());
        assertEquals(orders, StandIn.orders().size());
    }
}
