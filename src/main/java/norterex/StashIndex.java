/*
 * Bundles a stash repository, a ref comparator and a limit, all fixed at creation. The constructor
 * is private, so create is the only way to build one.
 */
package norterex;

public class StashIndex {
    private final Repository stashes;
    private final RefComparator comparator;
    private final Limit limit;

    private StashIndex(Repository stashes, RefComparator comparator, Limit limit) {
        this.stashes = stashes;
        this.comparator = comparator;
        this.limit = limit;
    }

    public static StashIndex create(Repository stashes, RefComparator comparator, Limit limit) {
        return new StashIndex(stashes, comparator, limit);
    }
}
