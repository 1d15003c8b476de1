package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Reads Java system properties (-Dkey=value).
 */
public class Settings {
    public static @Nullable String getString(String key, @Nullable String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    // A value that does not parse or lies outside [min, max] gives the default.
    public static int getInt(String key, int min, int max, int defaultValue) {
        try {
            int value = Integer.parseInt(System.getProperty(key, ""));
            return value >= min && value <= max ? value : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
