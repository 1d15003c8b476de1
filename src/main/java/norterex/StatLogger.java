/*
 * Single-method callback for statistics messages, usable as a lambda.
 */
package norterex;

public interface StatLogger {
    void logStat(String message);
}
