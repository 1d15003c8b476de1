/*
 * Checks the debug dump path end to end, plus two helpers it relies on. The first test clears the
 * dump directory, captures FINE messages of the statistics logger, lays out a two-node chain, and
 * then reads back the single dump file and the last timing message. The second test drives
 * DebugDumper directly to show its filters. The third walks Settings.getInt through a bad, an
 * out-of-range and a valid value, and restores the property afterwards.
 */
package norterex;

import static norterex.Graphs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugDumpTest {

    // The build points log.graph.layout.debugDir at this directory.
    @Test
    void layoutDumpsItsRowsAndLogsItsTime() throws Exception {
        Path dir = Files.createDirectories(Path.of(System.getProperty("log.graph.layout.debugDir")));
        // Removes leftovers so that the count of one below sees only this run's dump.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path old : files.toList()) {
                Files.delete(old);
            }
        }
        List<String> stats = new ArrayList<>();
        java.util.logging.Logger statisticsLog = java.util.logging.Logger.getLogger("norterex.statistics.log.graph.layout");
        // FINE must be enabled, or the debug-level timing message is never published.
        statisticsLog.setLevel(Level.FINE);
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                stats.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        statisticsLog.addHandler(handler);
        // dump-a is only a parent and is not in the list, so it stays aux.
        Change parent = commit("dump-p", 1, false, new Change(new BranchRef("dump-a")));
        Change child = commit("dump-c", 2, false, parent);
        try {
            layout(List.of(child, parent), new RootSet(Set.of(new Ref("main")), Set.of(child.getRef()),
                    Set.of(new BranchRef("dump-a"))), Repository.create(), WorkingTreeProvider.NONE,
                    WorkingTreeState.NONE, null)
                    .layout(new LayoutContext(), new Ordering(OrderKind.NATURAL, null), true, NO_STATS);
        } finally {
            // Removed even if the layout throws, so later tests do not feed this list.
            statisticsLog.removeHandler(handler);
        }

        List<Path> dumps;
        try (Stream<Path> files = Files.list(dir)) {
            dumps = files.toList();
        }
        assertEquals(1, dumps.size());
        Path file = dumps.getFirst();
        // Fourteen digits, a dash, the name graph, then .txt.
        assertTrue(file.getFileName().toString().matches("\\d{14}-graph\\.txt"), file.toString());
        // Three header lines come first, then one row per node. dump-c takes new lane 0 and leaves
        // dump-p waiting there. dump-p takes lane 0 and leaves aux dump-a waiting, so each row has
        // one active lane and none inactive.
        assertEquals(List.of("ROOT REF: main", "ROOT ID : dump-c", "AUX ID  : dump-a",
                "dump-c lane 0 active 1 inactive 0", "dump-p lane 0 active 1 inactive 0"), Files.readAllLines(file));
        // Same shape that Timer.log builds: text, a colon, milliseconds, then " ms".
        assertTrue(stats.getLast().matches("graph layout of 2 nodes: \\d+ ms"), stats.getLast());
    }

    @Test
    void rowsBelowTheMinimumsOrPastTheLimitAreLeftOut(@TempDir Path dir) throws Exception {
        // With minActive 2, minInactive 1 and limit 1: few-active fails on 1 active, no-inactive
        // fails on 0 inactive, kept passes, and over-limit finds one row already kept.
        DebugDumper dumper = new DebugDumper(dir, "t-", "graph", () -> List.of("HEADER"), 2, 1, 1);
        dumper.row(commit("few-active", 1, false), 0, 1, 1);
        dumper.row(commit("no-inactive", 1, false), 0, 2, 0);
        dumper.row(commit("kept", 1, false), 1, 2, 1);
        dumper.row(commit("over-limit", 1, false), 1, 2, 1);
        dumper.write();

        assertEquals(List.of("HEADER", "kept lane 1 active 2 inactive 1"),
                Files.readAllLines(dir.resolve("t-graph.txt")));
    }

    @Test
    void badOrOutOfRangeIntSettingGivesTheDefault() {
        String key = "norterex.test.int";
        try {
            // "x" throws NumberFormatException and "-1" parses but is below 0, so both give 250;
            // "7" is in range and comes back as 7.
            System.setProperty(key, "x");
            assertEquals(250, Settings.getInt(key, 0, Integer.MAX_VALUE, 250));
            System.setProperty(key, "-1");
            assertEquals(250, Settings.getInt(key, 0, Integer.MAX_VALUE, 250));
            System.setProperty(key, "7");
            assertEquals(7, Settings.getInt(key, 0, Integer.MAX_VALUE, 250));
        } finally {
            // Cleared so that no other test reads the leftover value.
            System.clearProperty(key);
        }
    }
}
