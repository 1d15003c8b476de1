/*
 * Thin wrapper over java.util.logging: e logs at SEVERE, while d and debug log at FINE. debug's
 * supplier is evaluated only when FINE is loggable.
 */
package norterex;

import java.util.function.Supplier;
import java.util.logging.Level;

public class Logger {

    public static final Logger LOG = Logs.getLogger("norterex");

    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void e(String message) {
        logger.severe(message);
    }

    public void d(String message) {
        logger.fine(message);
    }

    public void debug(Supplier<String> message) {
        logger.log(Level.FINE, message);
    }
}
