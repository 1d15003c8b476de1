/*
 * Graph node whose kind is fixed by the constructor that built it: plain commit, aux parent, stash
 * node or working-tree node. The four public or package constructors all go through one private
 * constructor, which sets the flags and leaves the unused fields null. addParent and removeParent
 * keep the parent and child lists as mirror images, so links should be changed only through them.
 * Index and lane are layout state: both start at -1, layout code sets them, and reset clears them
 * without touching the links.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One node of the graph: a commit, an aux commit (a parent outside the loaded list), a stash
 * commit or a working-tree node.
 */
public class Change {
    private final @Nullable BranchRef ref;
    private final long sortKey;
    private final boolean marked;
    private final boolean aux;
    private final @Nullable ChangeKey key;
    private final @Nullable BranchRef stashRef;
    private final @Nullable BranchRef stashId;
    /**
     * Parent order matters, because LayoutEngine and LayoutGraph both treat the first parent
     * specially.
     */
    private final List<Change> parents = new ArrayList<>();
    private final List<Change> children = new ArrayList<>();
    /**
     * Stays -1 until a layout sets it; getSortKeyIndex reads it.
     */
    private int index = -1;
    private int lane = -1;

    private Change(@Nullable BranchRef ref, long sortKey, boolean marked, boolean aux, @Nullable ChangeKey key,
                   @Nullable BranchRef stashRef, @Nullable BranchRef stashId) {
        this.ref = ref;
        this.sortKey = sortKey;
        this.marked = marked;
        this.aux = aux;
        this.key = key;
        this.stashRef = stashRef;
        this.stashId = stashId;
    }

    public Change(@NotNull BranchRef ref, long sortKey, boolean marked) {
        this(ref, sortKey, marked, false, null, null, null);
    }

    // An aux node: a parent outside the loaded list.
    public Change(@NotNull BranchRef auxId) {
        this(auxId, 0, false, true, null, null, null);
    }

    // A node of the stash stashRef, based on the commit stashId; ref is null for the stash's top node.
    public Change(@Nullable BranchRef ref, long sortKey, @NotNull BranchRef stashRef, @NotNull BranchRef stashId) {
        this(ref, sortKey, false, false, null, stashRef, stashId);
    }

    // A working-tree node.
    Change(@NotNull ChangeKey key) {
        this(null, 0, false, false, key, null, null);
    }

    public List<Change> getParents() {
        return parents;
    }

    public List<Change> getChildren() {
        return children;
    }

    public void addParent(Change parent) {
        parents.add(parent);
        // Mirror link; adding the same parent twice records it twice on both sides.
        parent.children.add(this);
    }

    public void removeParent(Change parent) {
        // List.remove drops only the first match, so a doubled link needs two calls.
        parents.remove(parent);
        parent.children.remove(this);
    }

    public @Nullable BranchRef getRef() {
        return ref;
    }

    public @Nullable BranchRef getBranchRef() {
        return ref;
    }

    public @Nullable BranchRef getAuxId() {
        // A non-aux node yields null here even though its ref is set.
        return aux ? ref : null;
    }

    public @Nullable ChangeKey getKey() {
        return key;
    }

    public long getSortKey() {
        return sortKey;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isAux() {
        return aux;
    }

    /**
     * Same value as getStashRef; null for any node not built as a stash node.
     */
    public @Nullable BranchRef getStashInfo() {
        return stashRef;
    }

    public @Nullable BranchRef getStashRef() {
        return stashRef;
    }

    public @Nullable BranchRef getStashId() {
        return stashId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSortKeyIndex() {
        return index;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public int getLane() {
        return lane;
    }

    /**
     * Clears only the lane; the index stays.
     */
    public void resetLane() {
        lane = -1;
    }

    // Clears the layout state and keeps the links.
    public void reset() {
        index = -1;
        lane = -1;
    }

    @Override
    public String toString() {
        // The title wins over the ref; a stash@{0} top node with no ref prints "stash stash@{0}".
        if (key != null) {
            return key.getTitle();
        }
        return ref != null ? ref.getId() : "stash " + stashRef;
    }
}
