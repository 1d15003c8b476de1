/*
 * Orders a node list so that each node follows its loaded children, using a priority queue over
 * the nodes whose children are all placed. create takes the list, a sort order and an optional
 * start node. The constructor records the start's first-parent chain once. Each order call
 * rebuilds positions and counts from the current links, so links changed after creation are seen
 * by the next call. Callers such as NaturalOrderer and Ordering supply only the tie-break.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Yields a topological order of its nodes: a node comes after every child of it that is in the
 * list. Of the nodes that are ready, one on the start node's first-parent line goes first, then
 * the orderer's tie-break, then input position.
 */
public class LayoutGraph {
    private final List<Change> nodes;
    private final SortOrder sortOrder;
    /**
     * First-parent chain of start inside the list, for example m1, c2, c1 when start is m1 and a0
     * is not loaded.
     */
    private final Set<Change> startLine = new HashSet<>();

    private LayoutGraph(List<Change> nodes, SortOrder sortOrder, @Nullable Change start) {
        this.nodes = nodes;
        this.sortOrder = sortOrder;
        Set<Change> nodeSet = new HashSet<>(nodes);
        Change node = start;
        // The walk stops at null, at a node outside the list, or at a node already added, so a
        // cycle cannot loop forever.
        while (node != null && nodeSet.contains(node) && startLine.add(node)) {
            node = node.getParents().isEmpty() ? null : node.getParents().getFirst();
        }
    }

    public static LayoutGraph create(List nodes, SortOrder sortOrder, @Nullable Change start) {
        return new LayoutGraph(nodes, sortOrder, start);
    }

    List<Change> order(Comparator<Change> tieBreak) {
        Map<Change, Integer> positions = new HashMap<>();
        for (Change node : nodes) {
            // A duplicate keeps its first position: for the list [a, b, a], a gets 0 and b gets 1.
            positions.putIfAbsent(node, positions.size());
        }

        Map<Change, Integer> waitingChildren = new HashMap<>();
        for (Change node : positions.keySet()) {
            // The set counts a child linked twice only once, which matches the set of parents used
            // below.
            Set<Change> children = new HashSet<>(node.getChildren());
            // Children outside the list never arrive, so nothing waits for them.
            children.retainAll(positions.keySet());
            waitingChildren.put(node, children.size());
        }

        // false sorts before true, so start-line nodes win; ties go to tieBreak and then to
        // position.
        PriorityQueue<Change> ready = new PriorityQueue<>(
                Comparator.<Change, Boolean>comparing(node -> !startLine.contains(node))
                        .thenComparing(tieBreak)
                        .thenComparing(positions::get));
        waitingChildren.forEach((node, count) -> {
            if (count == 0) {
                ready.add(node);
            }
        });

        List<Change> ordered = new ArrayList<>();
        while (!ready.isEmpty()) {
            Change node = ready.poll();
            ordered.add(node);
            // Copied into a set so that a doubled parent link is decremented only once.
            for (Change parent : new HashSet<>(node.getParents())) {
                Integer count = waitingChildren.get(parent);
                // Null means the parent is not in the list, such as an aux parent.
                if (count != null) {
                    waitingChildren.put(parent, count - 1);
                    // count still holds the old value, so 1 means this was the last waiting child.
                    if (count == 1) {
                        ready.add(parent);
                    }
                }
            }
        }
        // Nodes on a cycle never become ready and are left out, so the result can be shorter than
        // the list.
        return ordered;
    }
}
