/*
 * Immutable snapshot of one working-tree status: an optional head, three counts, a conflicts flag
 * and an optional error, all fixed at construction. describe turns a status, or null, into a
 * single line.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class WorkingTreeStatus {
    private final @Nullable BranchRef head;
    private final int changedCount;
    private final int stagedCount;
    private final int modifiedSubmoduleCount;
    private final boolean conflicts;
    /**
     * Optional; describe appends only its message, never its details.
     */
    private final @Nullable GitException error;

    // head is null before the first commit.
    public WorkingTreeStatus(@Nullable BranchRef head, int changedCount, int stagedCount, int modifiedSubmoduleCount,
                             boolean conflicts, @Nullable GitException error) {
        this.head = head;
        this.changedCount = changedCount;
        this.stagedCount = stagedCount;
        this.modifiedSubmoduleCount = modifiedSubmoduleCount;
        this.conflicts = conflicts;
        this.error = error;
    }

    public @Nullable BranchRef getHead() {
        return head;
    }

    public int getChangedCount() {
        return changedCount;
    }

    public int getStagedCount() {
        return stagedCount;
    }

    public int getModifiedSubmoduleCount() {
        return modifiedSubmoduleCount;
    }

    public boolean hasConflicts() {
        return conflicts;
    }

    public @Nullable GitException getError() {
        return error;
    }

    // One line for the debug log.
    public static String describe(@Nullable WorkingTreeStatus status) {
        // A missing status prints as "none" rather than throwing.
        if (status == null) {
            return "none";
        }
        // For head m1, 3 changed, 1 staged, 0 submodules, no conflicts and no error, this gives
        // "head m1, 3 changed, 1 staged, 0 submodules, conflicts false"; a null head prints as
        // "head null".
        return "head " + status.head + ", " + status.changedCount + " changed, " + status.stagedCount + " staged, "
                + status.modifiedSubmoduleCount + " submodules, conflicts " + status.conflicts
                + (status.error != null ? ", error " + status.error.getMessage() : "");
    }
}
