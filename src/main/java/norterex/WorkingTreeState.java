/*
 * Adds no state or behaviour to StatusOptions; it only gives the options their own type and a
 * shared NONE constant.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class WorkingTreeState extends StatusOptions {
    // No status, nothing shown.
    public static final WorkingTreeState NONE = new WorkingTreeState(null, false, false);

    public WorkingTreeState(@Nullable WorkingTreeStatus status, boolean showIndex, boolean showWorkingTree) {
        super(status, showIndex, showWorkingTree);
    }
}
