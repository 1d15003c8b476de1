package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Keeps the layout's rows with at least minActive active and minInactive inactive lanes, at most
 * limit of them, and writes the header lines and then the kept rows to dir/prefix + name + ".txt".
 */
public class DebugDumper {
    private final Path file;
    private final Supplier<List<String>> header;
    private final int minActive;
    private final int minInactive;
    private final int limit;
    private final List<String> rows = new ArrayList<>();

    public DebugDumper(Path dir, String prefix, String name, Supplier<List<String>> header, int minActive,
                       int minInactive, int limit) {
        this.file = dir.resolve(prefix + name + ".txt");
        this.header = header;
        this.minActive = minActive;
        this.minInactive = minInactive;
        this.limit = limit;
    }

    void row(Change node, int lane, int active, int inactive) {
        if (active >= minActive && inactive >= minInactive && rows.size() < limit) {
            rows.add(node + " lane " + lane + " active " + active + " inactive " + inactive);
        }
    }

    void write() {
        List<String> lines = new ArrayList<>(header.get());
        lines.addAll(rows);
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            Logger.LOG.e("Could not write " + file + ": " + e);
        }
    }
}
