/*
 * Holds one predicate that accepts every Ref, null included.
 */
package norterex;

import java.util.function.Predicate;

public class RefFilters {
    public static final Predicate<Ref> ALL = ref -> true;
}
