/*
 * Measures milliseconds since construction; log emits "message: N ms" at FINE.
 */
package norterex;

import java.util.function.Supplier;

public class Timer {
    private final long start = System.nanoTime();

    public long elapsed() {
        // Integer division truncates, so 1.9 ms reads as 1.
        return (System.nanoTime() - start) / 1_000_000;
    }

    public static void log(long ms, Supplier<String> message, Logger logger) {
        logger.debug(() -> message.get() + ": " + ms + " ms");
    }
}
