/*
 * Checks row order under the NATURAL and DATE orderings and how a start line is chosen: from a
 * root ref name, from a FocusTarget, or from a marked head when neither applies. twoLines builds
 * two separate two-commit lines whose numbers act as dates, and the tests compare only row names
 * and lanes.
 */
package norterex;

import static norterex.Graphs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderTest {

    // Two heads on separate lines; a1 is listed before its child a2.
    private static List<Change> twoLines(boolean markB) {
        Change a1 = commit("a1", 1, false);
        Change a2 = commit("a2", 4, false, a1);
        Change b1 = commit("b1", 3, false);
        Change b2 = commit("b2", 5, markB, b1);
        return List.of(a1, a2, b2, b1);
    }

    @Test
    void naturalKeepsInputOrderAndDateTakesNewestReadyNode() {
        LogGraphLayout natural = laidOut(twoLines(false), OrderKind.NATURAL, null, null);
        // NATURAL keeps each line together in input order, pulling a2 ahead of its parent a1; DATE
        // picks the newest node whose children are placed: b2 (5), a2 (4), b1 (3), a1 (1).
        assertEquals(List.of("a2", "a1", "b2", "b1"), rows(natural));
        assertEquals(List.of(0, 0, 0, 0), lanes(natural));

        assertEquals(List.of("b2", "a2", "b1", "a1"), rows(laidOut(twoLines(false), OrderKind.DATE, null, null)));
    }

    @Test
    void dateTiesGoByInputPosition() {
        Change x = commit("x", 7, false);
        Change y = commit("y", 7, false);

        // Equal dates keep input order.
        assertEquals(List.of("x", "y"), rows(laidOut(List.of(x, y), OrderKind.DATE, null, null)));
    }

    @Test
    void startLineGoesFirst() {
        LogGraphLayout rooted = laidOut(twoLines(false), OrderKind.NATURAL, "b2", null);
        assertEquals(List.of("b2", "b1", "a2", "a1"), rows(rooted));
        assertEquals(0, rooted.findNode(new BranchRef("b2")).getLane());

        assertEquals(List.of("b2", "b1", "a2", "a1"),
                rows(laidOut(twoLines(false), OrderKind.NATURAL, null, new FocusTarget(new BranchRef("b2")))));
        // Marking b2 alone moves its line to the top, with no root name or focus.
        assertEquals(List.of("b2", "b1", "a2", "a1"), rows(laidOut(twoLines(true), OrderKind.NATURAL, null, null)));
    }

    @Test
    void absentRootRefGivesNoStartAndFocusFallsBackToMarked() {
        // An unknown root ref name gives no start line even with b2 marked, so natural order
        // stays; an unknown focus ref instead falls back to the marked b2.
        assertEquals(List.of("a2", "a1", "b2", "b1"), rows(laidOut(twoLines(true), OrderKind.NATURAL, "zz", null)));
        assertEquals(List.of("b2", "b1", "a2", "a1"),
                rows(laidOut(twoLines(true), OrderKind.NATURAL, null, new FocusTarget(new BranchRef("zz")))));
    }
}
