/*
 * Kinds a working-tree node can carry; the example prints the name.
 */
package norterex;

public enum ChangeKind {
    NONE,
    WT,
    INDEX,
    MIXED,
    CONFLICTS
}
