/*
 * Exercises LogGraphLayout through its factories and the helpers from Graphs (commit, layout,
 * laidOut, rows, lanes): each test builds a small graph of Change objects, lays it out and checks
 * row order, lane numbers, lookups, marks and the change count. The layout call takes a context,
 * an Ordering, a boolean and a stats object, and the thread test shows that the boolean decides
 * whether running on the event dispatch thread is refused. One test also covers
 * ChangeSource.getRootOf.
 */
package norterex;

import static norterex.Graphs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LogGraphLayoutTest {

    @Test
    void emptyLayoutIsLaidOutAtOnce() {
        LogGraphLayout layout = LogGraphLayout.create(new GraphSource() {
        });
        assertTrue(layout.isLaidOut());
        // A layout over a source with no nodes counts as laid out at creation, so the change count
        // already stands at 1; a further layout call raises it to 2 even with nothing to place.
        assertEquals(1, layout.getChangeCount());
        layout.layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true, NO_STATS);
        assertEquals(List.of(), layout.getLayoutNodes());
        assertEquals(2, layout.getChangeCount());
    }

    @Test
    void laysOutTwoLinesWithMergeAndAuxParent() {
        Change aux = new Change(new BranchRef("a0"));
        Change c0 = commit("c0", 1, false, aux);
        Change c1 = commit("c1", 2, false, c0);
        Change f1 = commit("f1", 3, false, c1);
        Change c2 = commit("c2", 4, false, c1);
        // The merge lists c2 first and f1 second, so the expected lanes below put f1's line in
        // lane 1 while the first-parent chain stays in lane 0.
        Change merge = commit("m", 5, true, c2, f1);
        Repository<BranchRef, Change> refIndex = Repository.create();
        refIndex.put(c2.getRef(), c2);
        Ref main = new Ref("main");
        // RootSet gets the ref main, the merge's ref in the second set (the assertions show it
        // becomes the selected node) and a0 in the third; a0 is no row of the graph, only the
        // parent of c0.
        LogGraphLayout layout = layout(List.of(c0, f1, merge, c1, c2),
                new RootSet(Set.of(main), Set.of(merge.getRef()), Set.of(aux.getRef())), refIndex,
                WorkingTreeProvider.NONE, WorkingTreeState.NONE, null);
        Ordering ordering = new Ordering(OrderKind.NATURAL, null);
        layout.layout(new LayoutContext(), ordering, true, NO_STATS);

        assertEquals(List.of("m", "c2", "f1", "c1", "c0"), rows(layout));
        assertEquals(List.of(0, 0, 1, 0, 0), lanes(layout));
        assertSame(merge, layout.getSelectedNode());
        assertSame(c2, layout.findNode(new BranchRef("c2")));
        // The auxiliary change is found only when the boolean is true.
        assertSame(aux, layout.findNodeMaybeAux(new BranchRef("a0"), true));
        assertNull(layout.findNodeMaybeAux(new BranchRef("a0"), false));
        assertEquals(Set.of(c2), layout.getRefNodes(new BranchRef("c2")));
        assertEquals(Set.of(), layout.getRefNodes(new BranchRef("zz")));
        assertEquals(Set.of(), layout.getRefNodes(null));
        // Five laid-out changes give five entries.
        assertEquals(5, layout.getNodeRefs().size());
        assertTrue(layout.containsRef(main));
        assertFalse(layout.isComplete());
        // Unlike the empty layout, this one starts below 1, so its first layout brings the count
        // to 1 and the next to 2.
        assertEquals(1, layout.getChangeCount());

        // The merge was built with its mark flag set; whether that counts depends on the two
        // boolean arguments, and a null layout gives false.
        assertTrue(LogGraphLayout.anyNodeMarked(layout, false, true));
        assertFalse(LogGraphLayout.anyNodeMarked(layout, true, false));
        assertFalse(LogGraphLayout.anyNodeMarked(null, true, true));
        // Only c0, the change whose parent is the auxiliary a0, comes back.
        assertEquals(Set.of(c0), LogGraphLayout.filterReachable(layout));
        assertEquals(5, layout.computeNodes(ordering).size());
        LogGraphLayout.checkUnique(List.of(c0, c1));
        // A change listed twice makes checkUnique throw.
        assertThrows(IllegalStateException.class, () -> LogGraphLayout.checkUnique(List.of(c0, c1, c0)));

        layout.layout(new LayoutContext(), ordering, false, NO_STATS);
        assertEquals(2, layout.getChangeCount());
    }

    @Test
    void laneRules() {
        Change y = commit("y", 1, false);
        Change v = commit("v", 0, false);
        // x's second parent is a change that is not in the input list.
        Change x = commit("x", 5, false, y, new Change(new BranchRef("a")));
        Change w = commit("w", 4, false, v, y);
        Change g = commit("g", -2, false);
        Change h = commit("h", 3, false, g);
        Change k = commit("k", -1, false);

        LogGraphLayout layout = laidOut(List.of(x, w, h, y, v, k, g), OrderKind.NATURAL, null, null);

        assertEquals(List.of("x", "w", "h", "y", "v", "k", "g"), rows(layout));
        // w's line takes lane 2 and h's line lane 3, which v and g keep as their continuations,
        // while y, first parent of x, and the lone k use lane 0; lane 1 is used by no row.
        assertEquals(List.of(0, 2, 3, 0, 2, 0, 3), lanes(layout));
    }

    @Test
    void missingChildFails() {
        Change parent = commit("p", 1, false);
        // p gets a child that is not in the input list, so the layout cannot account for it and
        // throws LayoutException.
        commit("child", 2, false, parent);

        assertThrows(LayoutException.class, () -> laidOut(List.of(parent), OrderKind.NATURAL, null, null));
    }

    @Test
    void threadChecksRejectTheUiThread() throws Exception {
        LogGraphLayout layout = layout(List.of(commit("c", 1, false)), noRefs(), Repository.create(),
                WorkingTreeProvider.NONE, WorkingTreeState.NONE, null);
        Ordering ordering = new Ordering(OrderKind.NATURAL, null);

        // On the event dispatch thread the true flag is refused with IllegalStateException, while
        // false lets the layout run there.
        EventQueue.invokeAndWait(() -> {
            assertThrows(IllegalStateException.class,
                    () -> layout.layout(new LayoutContext(), ordering, true, NO_STATS));
            layout.layout(new LayoutContext(), ordering, false, NO_STATS);
        });
        assertEquals(List.of("c"), rows(layout));
    }

    @Test
    void rootOfChangeSource() {
        ChangeTree root = new ChangeTree() {
        };
        ChangeSource source = new ChangeSource() {
            public ChangeTree getRoot() {
                return root;
            }

            public boolean applyChange(Change change, Repository repository, FileEntry entry, Progress progress) {
                return false;
            }

            public ChangeState findState(FileEntry entry) {
                return null;
            }
        };

        // getRootOf returns the source's root, and null for a null source.
        assertSame(root, ChangeSource.getRootOf(source));
        assertNull(ChangeSource.getRootOf(null));
    }
}
