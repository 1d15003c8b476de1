/*
 * Immutable pair of a display title and a ChangeKind; Change.toString prints the title for
 * working-tree nodes.
 */
package norterex;

public class ChangeKey {
    private final String title;
    private final ChangeKind kind;

    public ChangeKey(String title, ChangeKind kind) {
        this.title = title;
        this.kind = kind;
    }

    public String getTitle() {
        return title;
    }

    public ChangeKind getKind() {
        return kind;
    }
}
