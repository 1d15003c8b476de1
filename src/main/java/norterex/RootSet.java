/*
 * Groups three sets for a layout: contained refs, root commit ids and aux commit ids. The sets are
 * stored as given and are not copied.
 */
package norterex;

import java.util.Set;

public class RootSet {
    private final Set<Ref> containedRefs;
    private final Set<BranchRef> rootIds;
    private final Set<BranchRef> auxIds;

    public RootSet(Set<Ref> containedRefs, Set<BranchRef> rootIds, Set<BranchRef> auxIds) {
        this.containedRefs = containedRefs;
        this.rootIds = rootIds;
        this.auxIds = auxIds;
    }

    public Set<Ref> getContainedRefs() {
        return containedRefs;
    }

    public Set<BranchRef> getRootIds() {
        return rootIds;
    }

    public Set<BranchRef> getAuxIds() {
        return auxIds;
    }
}
