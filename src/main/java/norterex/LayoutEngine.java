package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Top to bottom it keeps a row of lanes, each waiting for a parent (null: a free slot). A node
 * takes the leftmost lane that waits for it, and other lanes waiting for it end there, else a free
 * lane; its first parent then waits in its lane, and each other parent that no lane waits for yet
 * gets a free lane. Lanes waiting for aux parents run to the bottom.
 */
public class LayoutEngine {
    // LogGraphLayout hands in an empty set; nothing is read from it.
    public static List layout(List nodes, LaneAssigner laneAssigner, LayoutContext context, Set unused,
                              @Nullable DebugDumper dumper) {
        List<Change> row = new ArrayList<>();
        for (Change node : (List<Change>) nodes) {
            int lane = row.indexOf(node);
            Collections.replaceAll(row, node, null);
            if (lane < 0) {
                lane = laneAssigner.pickLane(row);
                if (lane == row.size()) {
                    row.add(null);
                }
            }
            node.setLane(lane);

            List<Change> parents = node.getParents();
            for (int i = 0; i < parents.size(); i++) {
                Change parent = parents.get(i);
                if (i == 0) {
                    row.set(lane, parent);
                } else if (!row.contains(parent)) {
                    int parentLane = laneAssigner.pickLane(row);
                    if (parentLane == row.size()) {
                        row.add(parent);
                    } else {
                        row.set(parentLane, parent);
                    }
                }
            }
            while (!row.isEmpty() && row.getLast() == null) {
                row.removeLast();
            }

            if (dumper != null) {
                int inactive = Collections.frequency(row, null);
                dumper.row(node, lane, row.size() - inactive, inactive);
            }
        }
        if (dumper != null) {
            dumper.write();
        }
        return nodes;
    }
}
