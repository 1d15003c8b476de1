/*
 * Checks where stash commits land: each stash top is folded together with its index and untracked
 * helpers, and the group stands before its base commit, or on top of all rows when the system
 * property log.graph.layout.stashesOnTop is true. stash builds such nodes from a ref, a date, a
 * stash name and parents, and rows shows a top as "stash" plus its name.
 */
package norterex;

import static norterex.Graphs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class StashTest {

    @Test
    void foldedStashesStandBeforeTheirBase() {
        Change base = commit("b", 2, false);
        Change newer = commit("n", 3, true, base);
        Change one = stash(null, 5, "S1", base, base);
        Change index2 = stash("i2", 6, "S2", base, base);
        Change top2 = stash(null, 6, "S2", base, base, index2);
        Change index3 = stash("i3", 4, "S3", base, base);
        Change untracked3 = stash("u3", 4, "S3", base);
        // top3 lists base twice, then its index i3 and untracked u3; top2 adds only i2.
        Change top3 = stash(null, 4, "S3", base, base, index3, untracked3);

        LogGraphLayout layout = laidOut(List.of(untracked3, index2, base, top3, one, newer, index3, top2),
                OrderKind.NATURAL, null, null);

        // The groups stand after the newer commit n and before base b, newest first: S2 at 6, S1
        // at 5, S3 at 4, each followed by its own helpers.
        assertEquals(List.of("n", "stash S2", "i2", "stash S1", "stash S3", "i3", "u3", "b"), rows(layout));
        assertTrue(LogGraphLayout.anyNodeMarked(layout, true, false));
    }

    private static List<Change> brokenStash() {
        Change base = commit("b", 2, false);
        Change newer = commit("n", 3, false, base);
        // x4 carries the name S4, but the stash top does not list it as a parent.
        return List.of(newer, stash(null, 5, "S4", base, base), stash("x4", 5, "S4", base, base), base);
    }

    @Test
    void brokenStashStandsBeforeItsParentOrOnTop() {
        assertEquals(List.of("n", "stash S4", "x4", "b"), rows(laidOut(brokenStash(), OrderKind.NATURAL, null, null)));

        // The property is read during layout and cleared in finally so that it cannot leak into
        // other tests.
        System.setProperty("log.graph.layout.stashesOnTop", "true");
        try {
            assertEquals(List.of("stash S4", "x4", "n", "b"),
                    rows(laidOut(brokenStash(), OrderKind.NATURAL, null, null)));
        } finally {
            System.clearProperty("log.graph.layout.stashesOnTop");
        }
    }

    @Test
    void stashesFoldWithAWorkingTree() {
        Change base = commit("b", 2, true);
        Change index = stash("i", 6, "S", base, base);
        Change top = stash(null, 6, "S", base, base, index);
        // The helper targets base's ref, and a WorkingTreeState with a null status still yields a
        // Working Tree row above the stash group.
        LogGraphLayout layout = layout(List.of(index, base, top), noRefs(), Repository.create(),
                new WorkingTreeCommitHelper(base.getRef(), new ChangeIndexer() {
                    public Pair<String, Boolean> getIndexDetails(List<Change> changes) {
                        return null;
                    }

                    public void setIndexChange(Change change) {
                    }
                }, new ChangeFactory()), new WorkingTreeState(null, false, true), null);
        layout.layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true, NO_STATS);

        assertEquals(List.of("Working Tree", "stash S", "i", "b"), rows(layout));
    }
}
