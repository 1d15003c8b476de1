/*
 * Callback given the node list and the status options; NONE ignores both and returns null.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface WorkingTreeProvider {
    WorkingTreeProvider NONE = (changes, statusOptions) -> null;

    @Nullable
    WorkingTreeStatus prependWorkingTree(List<Change> changes, StatusOptions statusOptions);
}
