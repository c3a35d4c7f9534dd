package de.ralteno.twsorderbot;

import com.ib.client.Contract;
import de.ralteno.twsorderbot.utils.Helpers;
import de.ralteno.twsorderbot.utils.LanguageLoader;
import de.ralteno.twsorderbot.utils.LogFrameJamesBomb;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pieces the six programs of 002-006 share (licence, disclaimer, account checks, failure report, the log
 * window's Help, Settings, Test Telegram and link), run once through AppJamesBomb, whose path to them is shortest.
 */
class SharedJobsTest {

    static final String FILE = "James_Bomb_Bot_Config.txt";
    static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * The handler adds messages from the program's threads while the test thread streams the list,
     * so a copy-on-write list is used to keep iteration from failing.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static int port;

    @BeforeAll
    static void standIn() throws Exception {
        TestClock.setEastern("2026-12-16T10:30:00");
        port = StandIn.start();
        // With "No" as the default answer, the disclaimer dialog declines unless the settings file
        // has already accepted it.
        Ui.answerDialogs("No");
        // Only messages published through the global logger reach LOG; flush and close have
        // nothing to do for an in-memory list.
        Logger.getGlobal().addHandler(new Handler() {
            public void publish(LogRecord r) {
                LOG.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void clearLog() {
        // Without the clear, a message from an earlier test could satisfy awaitLog or LOG.contains
        // in this one.
        LOG.clear();
    }

    @AfterEach
    void closeWindows() {
        // Disposing every window lets Ui.window and the settings-window lookup find only the next
        // run's frames.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Writes the shipped settings file into the working folder with the stand-in's port and the given changes. */
    static void settings(String... keyValues) throws Exception {
        SettingsFile.write("003_twsorderbot", FILE, port, keyValues);
    }

    /** Starts the program as a user does and returns its window. */
    static LogFrameJamesBomb start(boolean pressStart) throws Exception {
        // main runs on its own thread so the test thread stays free to drive and inspect the
        // window.
        new Thread(() -> AppJamesBomb.main(new String[0]), "main").start();
        LogFrameJamesBomb frame = Ui.window(LogFrameJamesBomb.class, WAIT);
        if (pressStart) {
            Ui.click(frame, "Start");
        }
        return frame;
    }

    static void awaitLog(String text) throws InterruptedException {
        long end = System.nanoTime() + WAIT.toNanos();
        // Null messages are skipped. The loop polls every 100 ms, and after WAIT (60 s) it fails
        // with every collected message attached.
        while (LOG.stream().noneMatch(l -> l != null && l.contains(text))) {
            if (System.nanoTime() > end) {
                throw new AssertionError("not logged: " + text + "\n" + String.join("\n", LOG));
            }
            Thread.sleep(100);
        }
    }

    @Test
    void papertradingKeyWithBlankAccountRunsOnTheManagedPaperAccount() throws Exception {
        settings("accept_legal_disclaimer", "true");
        start(true);
        awaitLog("set account: DU1234567");
        // These are exact matches against whole messages, spelling included.
        assertTrue(LOG.contains("Papertrading mode, only paper prading accounts allowed."));
        assertTrue(LOG.contains("Disclaimer accepted in the settings file."));
        awaitLog("Scheduling type: daily");
    }

    @Test
    void otherKeyIsRefusedByTheUnreachableLicenceServerAndTheFailureIsReported() throws Exception {
        // A key other than the shipped one leads to a license check. Either the lookup of the
        // license service fails or the key is refused, and both outcomes are accepted. Telegram is
        // switched on so that the failure report is attempted and its send error gets logged.
        settings("accept_legal_disclaimer", "true", "license_key", "not-a-key", "send_telegram_notification", "true", "telegram_chat_id", "42");
        LogFrameJamesBomb frame = start(true);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: ") && (t.contains("api.keygen.sh") || t.contains("The license key is invalid.")), WAIT);
        awaitLog("Error sending message to Telegram Bot");
        // The key check aborts the run before the paper-trading message would appear.
        assertFalse(LOG.contains("Papertrading mode, only paper prading accounts allowed."));
    }

    @Test
    void declinedDisclaimerStopsTheRun() throws Exception {
        // Nothing is changed, so the disclaimer is not accepted in the file and the dialog's
        // default answer "No" declines it.
        settings();
        LogFrameJamesBomb frame = start(true);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: Disclaimer not accepted."), WAIT);
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("Do you accept the disclaimer?")));
    }

    /** Closing the disclaimer dialog is no acceptance either. */
    @Test
    void closedDisclaimerDialogStopsTheRun() throws Exception {
        settings();
        // The finally block restores "No" so that later tests get the default answer even if this
        // wait fails.
        Ui.answer = "close";
        try {
            LogFrameJamesBomb frame = start(true);
            Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: Disclaimer not accepted."), WAIT);
        } finally {
            Ui.answer = "No";
        }
    }

    @Test
    void accountChecksRefuseAnAccountTwsDoesNotManageAndSeveralAccountsWithoutAnId() throws Exception {
        settings("accept_legal_disclaimer", "true", "account_id", "DU7654321");
        LogFrameJamesBomb frame = start(true);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: The given account ID is not available in TWS."), WAIT);
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("The given account ID is not available in TWS.")));
        // the stand-in manages one account; several are judged by the rule the check rests on
        Helpers helpers = new Helpers();
        helpers.setLanguagFile(new LanguageLoader("en", Logger.getGlobal()));
        // With an empty account ID and two managed accounts, the check fails; naming one of the
        // two makes it pass.
        assertFalse(helpers.checkIfOnlyOneAccountManaged("", Logger.getGlobal(), "DU1234567,DU7654321"));
        assertTrue(helpers.checkIfOnlyOneAccountManaged("DU7654321", Logger.getGlobal(), "DU1234567,DU7654321"));
    }

    @Test
    void settingsWindowSavesToTheFileAndTestsTelegram() throws Exception {
        settings();
        LogFrameJamesBomb frame = start(false);
        Ui.click(frame, "Settings");
        // The settings window is found as the one showing window other than the log frame.
        JFrame settings = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != frame).findFirst().orElseThrow();
        // Start stays disabled while the settings window is open; the last assertion shows it
        // enabled again after the window closes.
        assertFalse(Ui.find(frame, AbstractButton.class, b -> "Start".equals(b.getText())).isEnabled());
        // The contracts field is located by its shipped value "1", and the chat ID field by being
        // the only disabled text field.
        JTextField contracts = Ui.find(settings, JTextField.class, f -> "1".equals(f.getText()));
        JTextField chatId = Ui.find(settings, JTextField.class, f -> !f.isEnabled());
        JFrame s = settings;
        // The changes are made on the event thread, and invokeAndWait lets the assertions that
        // follow see their effect.
        SwingUtilities.invokeAndWait(() -> {
            contracts.setText("3");
            Ui.find(s, AbstractButton.class, b -> "Send Telegram notifications".equals(b.getText())).doClick();
            Ui.find(s, AbstractButton.class, b -> b.getText().startsWith("Only once")).doClick();
            chatId.setText("4711");
        });
        // Ticking the notification box is what enabled the chat ID field.
        assertTrue(chatId.isEnabled());
        Ui.click(settings, "Test Telegram");
        awaitLog("Error sending message to Telegram Bot");
        // Closing the window is what writes the file; the properties read back below show the
        // saved values.
        SwingUtilities.invokeAndWait(() -> s.dispatchEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSING)));
        Properties saved = new Properties();
        saved.load(Files.newBufferedReader(Path.of(FILE)));
        assertEquals("3", saved.getProperty("contracts_multiplier"));
        assertEquals("true", saved.getProperty("send_telegram_notification"));
        assertEquals("4711", saved.getProperty("telegram_chat_id"));
        // The "Only once" choice is stored as scheduling_type "one".
        assertEquals("one", saved.getProperty("scheduling_type"));
        assertTrue(Ui.find(frame, AbstractButton.class, b -> "Start".equals(b.getText())).isEnabled());
    }

    @Test
    void helpShowsTheHelpText() throws Exception {
        settings();
        LogFrameJamesBomb frame = start(false);
        Ui.click(frame, "Help");
        long end = System.nanoTime() + WAIT.toNanos();
        // The help dialog may open asynchronously, so the test polls for its text for up to WAIT
        // before asserting.
        while (Ui.DIALOGS.stream().noneMatch(d -> d.contains("Open online help")) && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("Open online help")), Ui.DIALOGS.toString());
    }

    @Test
    void clickOnTheOptionStratLinkInTheLogSelectsIt() throws Exception {
        settings();
        LogFrameJamesBomb frame = start(false);
        Contract shortPut = new Contract();
        shortPut.symbol("SPX");
        shortPut.tradingClass("SPXW");
        shortPut.lastTradeDateOrContractMonth("20261223");
        shortPut.strike(5800);
        // The URL is built for a short put on SPXW expiring 20261223 at strike 5800 with a price
        // of 1.25.
        String url = new Helpers().buildSPOptionStratURL(1.25, shortPut);
        JTextArea area = frame.getTextArea();
        SwingUtilities.invokeAndWait(() -> area.append(new Helpers().nowReadable() + ": OptionStrat: " + url + "\n"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The click goes to the vertical middle of the character three places into the
                // URL, which lies inside the link text.
                Rectangle r = area.modelToView2D(area.getText().indexOf(url) + 3).getBounds();
                area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x, r.y + r.height / 2, 1, false));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A single click must select exactly the URL, with no surrounding log text.
        assertEquals(url, area.getSelectedText());
    }
}
