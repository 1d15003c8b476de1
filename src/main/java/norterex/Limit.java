/*
 * Immutable int wrapper that is built only through of.
 */
package norterex;

public class Limit {
    private final int value;

    private Limit(int value) {
        this.value = value;
    }

    public static Limit of(int value) {
        return new Limit(value);
    }
}
