/*
 * Throws IllegalStateException when a condition is false; notNull returns its argument after
 * checking that it is not null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class Checks {
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed");
        }
    }

    public static <T> T notNull(@Nullable T value) {
        check(value != null);
        return value;
    }
}
