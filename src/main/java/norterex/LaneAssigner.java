package norterex;

import java.util.List;

// Picks a free lane for LayoutEngine.
public class LaneAssigner {
    public static LaneAssigner create() {
        return new LaneAssigner();
    }

    // The leftmost free slot of the row (null: nothing waits there), else a new one on the right.
    int pickLane(List<Change> row) {
        int lane = row.indexOf(null);
        return lane >= 0 ? lane : row.size();
    }
}
