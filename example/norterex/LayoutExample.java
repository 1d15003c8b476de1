/*
 * Builds a small commit graph by hand, hands it to LogGraphLayout together with a working-tree
 * helper and status, runs one layout and prints the resulting rows. Nodes are linked with
 * addParent, which fills both the parent and the child lists, so every link is in place before the
 * layout is built. The node list holds six nodes; base is reached only as a parent and is never in
 * the list itself.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lays out two lines with a merge, an aux parent, a two-node stash and a working-tree node, and
 * prints one line a row: lane, id or title, kind.
 */
public class LayoutExample {
    public static void main(String[] args) {
        Change c1 = new Change(new BranchRef("c1"), 1, false);
        Change c2 = new Change(new BranchRef("c2"), 2, false);
        Change side = new Change(new BranchRef("f1"), 3, false);
        Change merge = new Change(new BranchRef("m1"), 4, true);
        BranchRef stash = new BranchRef("stash@{0}");
        // stashIndex and stashTop both carry stash@{0} and c2's ref as the stash's base commit;
        // only stashTop lacks a ref, so it prints as "stash stash@{0}".
        Change stashIndex = new Change(new BranchRef("s1"), 5, stash, c2.getRef());
        Change stashTop = new Change(null, 5, stash, c2.getRef());
        Change base = new Change(new BranchRef("a0"));
        c1.addParent(base);
        c2.addParent(c1);
        side.addParent(c1);
        merge.addParent(c2);
        merge.addParent(side);
        stashIndex.addParent(c2);
        // stashTop's first parent is c2 and its second is stashIndex; the order matters because
        // LayoutEngine keeps a node's first parent in the node's own lane.
        stashTop.addParent(c2);
        stashTop.addParent(stashIndex);

        WorkingTreeCommitHelper workingTree = new WorkingTreeCommitHelper(merge.getRef(), new ChangeIndexer() {
            @Override
            public Pair<String, Boolean> getIndexDetails(List<Change> changes) {
                // Returning null reports no index details; setIndexChange below ignores the node
                // it is given.
                return null;
            }

            @Override
            public void setIndexChange(Change change) {
            }
        }, new ChangeFactory());
        // Status with head at merge, 3 changed, 1 staged, no submodule changes, no conflicts and
        // no error.
        WorkingTreeStatus status = new WorkingTreeStatus(merge.getRef(), 3, 1, 0, false, null);

        LogGraphLayout layout = new LogGraphLayout(new GraphSource() {
        }, new ArrayList<>(List.of(merge, stashTop, side, c2, stashIndex, c1)),
                new RootSet(Collections.emptySet(), Collections.emptySet(), Collections.emptySet()), false,
                new PinnedInfo(), false, Repository.create(), Collections.emptySet(), LayoutConfig.create(),
                workingTree, new WorkingTreeState(status, true, true), LaneAssigner.create(), Collections.emptySet(),
                CommitInfo.create(), StashIndex.create(Repository.empty(), RefComparator.NATURAL, Limit.of(10)),
                LayoutOptions.DEFAULT, null, SortOrder.DEFAULT, RowPolicy.DEFAULT, null);
        layout.layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true,
                message -> System.out.println("slow: " + message));

        // Each row is read as an Object and cast, so every laid-out node must be a Change.
        for (Object node : layout.getLayoutNodes()) {
            Change change = (Change) node;
            // A working-tree node prints its ChangeKind name and a stash node prints "stash"; any
            // other node, aux included, prints "commit".
            String kind = change.getKey() != null ? change.getKey().getKind().toString()
                    : change.getStashInfo() != null ? "stash" : "commit";
            // The lane stays -1 for a node that the layout never placed.
            System.out.println(change.getLane() + "  " + change + "  " + kind);
        }
    }
}
