package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.LogFrameJamesBomb;
import de.ralteno.twsorderbot.utils.PanelStep;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** No TWS on the configured port (its own JVM: the TWS connection is a singleton); the disclaimer is accepted in its dialog. */
class TwsNotReachableTest {

    @Test
    void acceptedDisclaimerThenNoTwsReportsTheAbort() throws Exception {
        TestClock.setEastern("2026-12-16T10:30:00");
        try (ServerSocket free = new ServerSocket(0)) {
            SharedJobsTest.port = free.getLocalPort();
        }
        SharedJobsTest.settings();
        Ui.answerDialogs("Yes");
        LogFrameJamesBomb frame = SharedJobsTest.start(true);
        Ui.await(frame.getTextArea(), t -> t.contains("Run aborted: No connection to TWS."), SharedJobsTest.WAIT);
        assertTrue(Ui.DIALOGS.stream().anyMatch(d -> d.contains("Do you accept the disclaimer?")));
        // the 502 error callback throws out of the connect, before the app's tws_con_red: red_all leaves that light orange
        assertNotNull(Ui.find(frame.getTLPanel(), PanelStep.class, p -> Color.red.equals(p.getBackground())));
    }
}
