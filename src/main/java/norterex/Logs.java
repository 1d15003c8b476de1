/*
 * Wraps the JUL logger of that name; JUL reuses one logger per name.
 */
package norterex;

public class Logs {
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
