package norterex;

import java.util.List;

public class NaturalOrderer {
    // Ready nodes by input position, so a valid list with no start keeps its order.
    public static List<Change> order(LayoutGraph graph) {
        return graph.order((node1, node2) -> 0);
    }
}
