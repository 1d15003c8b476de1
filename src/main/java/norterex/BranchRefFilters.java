/*
 * Holds one predicate that accepts every BranchRef, null included.
 */
package norterex;

import java.util.function.Predicate;

public class BranchRefFilters {
    public static final Predicate<BranchRef> ALL = ref -> true;
}
