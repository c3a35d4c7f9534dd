package de.ralteno.twsorderbot;

import de.ralteno.standin.StandInTws;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/** Runs the stand-in TWS (stubs/) inside the test JVM on a free port and reads what it logged. */
public final class StandIn {

    private StandIn() {
    }

    /** Starts a stand-in with an empty book and returns its port. */
    public static int start() throws Exception {
        String name = StandInTws.start(0).getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('-') + 1));
    }

    public static List<String> log() {
        return List.copyOf(StandInTws.LOG);
    }

    /** The order lines ("ORDER id=… BUY 1 LMT lmt=… BAG SPX […] … ref='…'") placed so far. */
    public static List<String> orders() {
        return log().stream().filter(l -> l.contains("ORDER ")).toList();
    }

    /** Waits until a logged line matches, or fails after the timeout. */
    public static String await(Predicate<String> line, Duration timeout) throws InterruptedException {
        return await(line, timeout, 0);
    }

    /** Waits until a line logged at position {@code from} or later matches, or fails after the timeout. */
    public static String await(Predicate<String> line, Duration timeout, int from) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            List<String> log = log();
            for (String l : log.subList(Math.min(from, log.size()), log.size())) {
                if (line.test(l)) {
                    return l;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the stand-in TWS logged no such line; log:\n" + String.join("\n", log()));
    }
}
