/*
 * Holds an optional working-tree status and the showIndex and showWorkingTree flags, all fixed at
 * construction. WorkingTreeProvider receives these options, and WorkingTreeState extends them.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class StatusOptions {
    private final @Nullable WorkingTreeStatus status;
    private final boolean showIndex;
    private final boolean showWorkingTree;

    public StatusOptions(@Nullable WorkingTreeStatus status, boolean showIndex, boolean showWorkingTree) {
        this.status = status;
        this.showIndex = showIndex;
        this.showWorkingTree = showWorkingTree;
    }

    public @Nullable WorkingTreeStatus getStatus() {
        return status;
    }

    public boolean isShowIndex() {
        return showIndex;
    }

    public boolean isShowWorkingTree() {
        return showWorkingTree;
    }
}
