/*
 * Test helpers that build linked nodes and a LogGraphLayout with fixed defaults. commit and stash
 * create a node and link each given parent through addParent, so the parents must already exist.
 * layout wires in its arguments and copies the node list. laidOut builds and runs a layout with no
 * refs and no working tree, and rows and lanes read the result back row by row.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// Builds nodes and layouts for the tests, as the library's caller would.
final class Graphs {
    /**
     * Discards every statistics message.
     */
    static final StatLogger NO_STATS = message -> { };

    static Change commit(String id, long time, boolean marked, Change... parents) {
        Change change = new Change(new BranchRef(id), time, marked);
        for (Change parent : parents) {
            change.addParent(parent);
        }
        return change;
    }

    /**
     * A null id gives the stash's top node with no ref; base supplies the stashId.
     */
    static Change stash(String id, long time, String stashRef, Change base, Change... parents) {
        Change change = new Change(id != null ? new BranchRef(id) : null, time, new BranchRef(stashRef), base.getRef());
        for (Change parent : parents) {
            change.addParent(parent);
        }
        return change;
    }

    static LogGraphLayout layout(List<Change> nodes, RootSet refs, Repository refIndex, WorkingTreeProvider provider,
                                 WorkingTreeState state, FocusTarget focus) {
        // Pinned info is passed only when a working-tree provider is given, otherwise null.
        return new LogGraphLayout(new GraphSource() {
        }, new ArrayList<>(nodes), refs, false, provider != WorkingTreeProvider.NONE ? new PinnedInfo() : null,
                false, refIndex, Collections.emptySet(), LayoutConfig.create(), provider, state, LaneAssigner.create(),
                Collections.emptySet(), CommitInfo.create(),
                StashIndex.create(Repository.empty(), RefComparator.NATURAL, Limit.of(10)), LayoutOptions.DEFAULT,
                null, SortOrder.DEFAULT, RowPolicy.DEFAULT, focus);
    }

    static LogGraphLayout laidOut(List<Change> nodes, OrderKind kind, String rootRef, FocusTarget focus) {
        LogGraphLayout layout = layout(nodes, noRefs(), Repository.create(), WorkingTreeProvider.NONE,
                WorkingTreeState.NONE, focus);
        // A null rootRef gives an ordering with no root ref.
        layout.layout(new LayoutContext(), new Ordering(kind, rootRef != null ? new BranchRef(rootRef) : null), true,
                NO_STATS);
        return layout;
    }

    static RootSet noRefs() {
        return new RootSet(Set.of(), Set.of(), Set.of());
    }

    static List<String> rows(LogGraphLayout layout) {
        List<String> rows = new ArrayList<>();
        for (Object node : layout.getLayoutNodes()) {
            // Uses toString, which gives the key title, the ref id, or "stash " plus the stash
            // ref.
            rows.add(node.toString());
        }
        return rows;
    }

    static List<Integer> lanes(LogGraphLayout layout) {
        List<Integer> lanes = new ArrayList<>();
        for (Object node : layout.getLayoutNodes()) {
            // Gives -1 for a node without a lane.
            lanes.add(((Change) node).getLane());
        }
        return lanes;
    }
}
