/*
 * Value type whose equality and hash come from the id string alone.
 */
package norterex;

// A commit id.
public final class BranchRef {
    private final String id;

    public BranchRef(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match rejects null and other types; ids compare by content.
        return o instanceof BranchRef other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
