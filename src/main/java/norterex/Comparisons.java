/*
 * Orders longs ascending; swapping the arguments, as Ordering does, reverses it.
 */
package norterex;

public class Comparisons {
    public static int compare(long key1, long key2) {
        return Long.compare(key1, key2);
    }
}
