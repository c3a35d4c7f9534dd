package de.ralteno.twsorderbot.utils;

import de.ralteno.twsorderbot.StandIn;
import de.ralteno.twsorderbot.TestClock;
import org.junit.jupiter.api.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class HarnessSmokeTest {
    @Test
    void connects() throws Exception {
        TestClock.setEastern("2026-12-16T10:30:00");
        assertEquals(10, ZonedDateTime.now(ZoneId.of("US/Eastern")).getHour());
        int port = StandIn.start();
        EWrapperImpl w = EWrapperImpl.getInstance(9, port, Logger.getLogger("t"), new LanguageLoader("en", Logger.getLogger("t")));
        assertTrue(w.isConnected());
        System.out.println(StandIn.log());
    }
}
