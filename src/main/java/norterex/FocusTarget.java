/*
 * Wraps one commit ref, fixed once the object is built.
 */
package norterex;

public class FocusTarget {
    private final BranchRef ref;

    public FocusTarget(BranchRef ref) {
        this.ref = ref;
    }

    public BranchRef getRef() {
        return ref;
    }
}
