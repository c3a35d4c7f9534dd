package de.ralteno.twsorderbot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Pins the wall clock of this test JVM (and of the stand-in TWS running in it) through libfaketime, which the
 * pom preloads and which reads the offset from the file named by FAKETIME_TIMESTAMP_FILE on every call.
 */
public final class TestClock {

    private static long offsetSeconds = readOffset();

    private TestClock() {
    }

    private static long readOffset() {
        try {
            return Long.parseLong(Files.readString(Path.of(System.getenv("FAKETIME_TIMESTAMP_FILE"))).strip().replace("+", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Sets the clock to the given US/Eastern date and time ("2026-12-16T10:15"); it runs on from there. */
    public static synchronized void setEastern(String dateTime) throws Exception {
        String file = System.getenv("FAKETIME_TIMESTAMP_FILE");
        if (file == null) {
            throw new IllegalStateException("libfaketime is not preloaded: run the tests through Maven");
        }
        long fakeNow = System.currentTimeMillis() / 1000;
        long realNow = fakeNow - offsetSeconds;
        long target = LocalDateTime.parse(dateTime).atZone(ZoneId.of("US/Eastern")).toEpochSecond();
        offsetSeconds = target - realNow;
        // written aside and renamed, so that libfaketime never reads a half-written file (it would fall back to the real time)
        Path next = Files.writeString(Path.of(file + ".next"), (offsetSeconds >= 0 ? "+" : "") + offsetSeconds);
        Files.move(next, Path.of(file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        long seen = System.currentTimeMillis() / 1000;
        if (Math.abs(seen - target) > Duration.ofMinutes(1).toSeconds()) {
            throw new IllegalStateException("faketime did not take the new time");
        }
    }
}
