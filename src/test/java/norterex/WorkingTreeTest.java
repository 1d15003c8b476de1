/*
 * Tests WorkingTreeCommitHelper.prependWorkingTree, which puts a working-tree node before the
 * branch head in a change list, and its use inside a layout. The title and ChangeKind follow the
 * status counts, conflicts, errors and the show-index and show-working-tree flags. The
 * ChangeIndexer supplies extra index text and receives the node through setIndexChange, which
 * indexChanges records across calls. Repeated calls reuse an equal node and unlink a stale one
 * from the head.
 */
package norterex;

import static norterex.Graphs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkingTreeTest {

    /**
     * Collects, in call order, every change passed to setIndexChange by indexers built with
     * indexer().
     */
    private final List<Change> indexChanges = new ArrayList<>();

    /**
     * details is what getIndexDetails returns; null means no extra text.
     */
    private ChangeIndexer indexer(Pair<String, Boolean> details) {
        return new ChangeIndexer() {
            public Pair<String, Boolean> getIndexDetails(List<Change> changes) {
                return details;
            }

            public void setIndexChange(Change change) {
                indexChanges.add(change);
            }
        };
    }

    private static List<Change> line() {
        Change q = commit("q", 1, false);
        Change p = commit("p", 2, false, q);
        // A fresh line h, p, q with h marked, returned mutable so the helper can insert into it.
        return new ArrayList<>(List.of(commit("h", 3, true, p), p, q));
    }

    private static WorkingTreeStatus status(int changed, int staged, int submodules, boolean conflicts,
                                            GitException error) {
        // Status for branch h; an error, when given, replaces the counts in the title.
        return new WorkingTreeStatus(new BranchRef("h"), changed, staged, submodules, conflicts, error);
    }

    // The node that the helper puts into a fresh line, or null.
    private Change prepend(String branch, Pair<String, Boolean> details, WorkingTreeStatus status, boolean showIndex,
                           boolean showWorkingTree) {
        List<Change> changes = line();
        new WorkingTreeCommitHelper(new BranchRef(branch), indexer(details), new ChangeFactory())
                .prependWorkingTree(changes, new StatusOptions(status, showIndex, showWorkingTree));
        // Only the added node has a non-null key, so the first such change is the working-tree
        // node; a size of 3 means nothing was added.
        return changes.size() > 3 ? changes.stream().filter(c -> c.getKey() != null).findFirst().get() : null;
    }

    @Test
    void workingTreeNodeGoesBeforeTheBranch() {
        List<Change> changes = line();
        WorkingTreeStatus status = status(3, 1, 2, false, null);
        LogGraphLayout layout = layout(changes, noRefs(), Repository.create(),
                new WorkingTreeCommitHelper(new BranchRef("h"), indexer(null), new ChangeFactory()),
                new WorkingTreeState(status, true, true), null);
        layout.layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true, NO_STATS);

        Change node = (Change) layout.getLayoutNodes().getFirst();
        // Counts read as changed, staged and submodules; showing both index and working tree gives
        // the Working Tree/Index prefix.
        assertEquals("Working Tree/Index (3 changed, 1 staged, 2 submodules with modifications)",
                node.getKey().getTitle());
        // Both changed and staged counts give MIXED.
        assertEquals(ChangeKind.MIXED, node.getKey().getKind());
        // The node's only parent is the head h.
        assertEquals(List.of(changes.getFirst()), node.getParents());
        assertSame(status, layout.getWorkingTreeNode());
    }

    @Test
    void titleAndKind() {
        // Each row: status, show index, show working tree, expected title, expected kind.
        // Conflicts give CONFLICTS; only working-tree changes give WT and only staged ones INDEX;
        // an error gives MIXED with its two strings joined by a semicolon.
        Object[][] cases = {
                {status(0, 0, 0, false, null), true, true, "Working Tree/Index (clean)", ChangeKind.NONE},
                {status(2, 0, 0, true, null), true, true, "Working Tree/Index (2 changed)", ChangeKind.CONFLICTS},
                {status(0, 0, 0, false, new GitException("bad ref", "no HEAD")), true, true,
                        "Working Tree/Index: bad ref; no HEAD", ChangeKind.MIXED},
                {status(0, 0, 1, false, null), false, true, "Working Tree (1 submodule with modifications)",
                        ChangeKind.NONE},
                {status(2, 0, 0, false, null), false, true, "Working Tree (2 changed)", ChangeKind.WT},
                {status(0, 1, 0, false, null), true, false, "Index (1 staged)", ChangeKind.INDEX},
        };
        for (Object[] c : cases) {
            ChangeKey key = prepend("h", null, (WorkingTreeStatus) c[0], (boolean) c[1], (boolean) c[2]).getKey();
            assertEquals(c[3], key.getTitle());
            assertEquals(c[4], key.getKind());
        }
    }

    @Test
    void indexDetails() {
        List<Change> changes = line();
        new WorkingTreeCommitHelper(new BranchRef("p"), indexer(new Pair<>("4 files", false)), new ChangeFactory())
                .prependWorkingTree(changes, new StatusOptions(status(0, 0, 0, false, null), true, true));
        Change node = changes.getFirst();
        // Details are appended after a comma, and the new node stands first in the list even
        // though the helper targets p.
        assertEquals("Working Tree/Index (clean), 4 files", node.getKey().getTitle());
        // setIndexChange received the new node exactly once.
        assertEquals(List.of(node), indexChanges);

        Change large = prepend("h", new Pair<>("many files", true), status(0, 0, 0, false, null), false, false);
        assertEquals("Index (clean), many files", large.getKey().getTitle());
        // With both show flags false, details whose second value is true still yield an Index
        // node, while false yields none.
        assertNull(prepend("h", new Pair<>("4 files", false), status(0, 0, 0, false, null), false, false));
    }

    @Test
    void reusesAnEqualNodeAndDetachesAStaleOne() {
        List<Change> changes = line();
        Change head = changes.getFirst();
        WorkingTreeCommitHelper helper = new WorkingTreeCommitHelper(new BranchRef("h"), indexer(null),
                new ChangeFactory());
        helper.prependWorkingTree(new ArrayList<>(changes), new StatusOptions(status(1, 0, 0, false, null), true, true));
        // The first node is found as the head's only child.
        Change first = head.getChildren().getFirst();

        helper.prependWorkingTree(new ArrayList<>(changes), new StatusOptions(status(1, 0, 0, false, null), true, true));
        // Same status again: the head keeps the same single child, so the earlier node was reused.
        assertEquals(List.of(first), head.getChildren());

        WorkingTreeCommitHelper indexed = new WorkingTreeCommitHelper(new BranchRef("h"),
                indexer(new Pair<>("4 files", false)), new ChangeFactory());
        indexed.prependWorkingTree(new ArrayList<>(changes), new StatusOptions(status(0, 0, 0, false, null), true, true));
        List<Change> again = new ArrayList<>(changes);
        indexed.prependWorkingTree(again, new StatusOptions(status(0, 0, 0, false, null), true, true));
        // The reused node is still handed to setIndexChange as the latest recorded change.
        assertSame(again.getFirst(), indexChanges.getLast());

        helper.prependWorkingTree(new ArrayList<>(changes), new StatusOptions(status(2, 0, 0, false, null), true, true));
        assertEquals(1, head.getChildren().size());
        // A different status replaces the head's child, and the old node loses its parent link.
        assertNotSame(first, head.getChildren().getFirst());
        assertEquals(List.of(), first.getParents());
    }

    @Test
    void missingBranchGivesNoNode() {
        LogGraphLayout layout = layout(line(), noRefs(), Repository.create(),
                new WorkingTreeCommitHelper(new BranchRef("zz"), indexer(null), new ChangeFactory()),
                new WorkingTreeState(status(1, 0, 0, false, null), true, true), null);
        layout.layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true, NO_STATS);

        // Branch zz is not in the line, so no node is added and getWorkingTreeNode is null.
        assertEquals(List.of("h", "p", "q"), rows(layout));
        assertNull(layout.getWorkingTreeNode());
    }
}
