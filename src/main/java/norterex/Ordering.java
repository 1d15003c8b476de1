/*
 * Carries an order kind and an optional root ref; the static order method ranks nodes that are
 * ready by sort key, newest first.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Ordering {
    private final OrderKind kind;
    private final @Nullable BranchRef rootRef;

    public Ordering(OrderKind kind, @Nullable BranchRef rootRef) {
        this.kind = kind;
        this.rootRef = rootRef;
    }

    public OrderKind getKind() {
        return kind;
    }

    public @Nullable BranchRef getRootRef() {
        return rootRef;
    }

    // The DATE order: ready nodes by newest sort key, then input position.
    public static List<Change> order(LayoutGraph graph, Ordering ordering) {
        // node2 comes first in the comparison, so a key of 5 is polled before 3; equal keys fall
        // back to input position.
        return graph.order((node1, node2) -> Comparisons.compare(node2.getSortKey(), node1.getSortKey()));
    }
}
