/*
 * Stateless holder; create returns a fresh instance on each call.
 */
package norterex;

public class CommitInfo {
    public static CommitInfo create() {
        return new CommitInfo();
    }
}
