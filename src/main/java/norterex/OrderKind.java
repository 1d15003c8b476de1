/*
 * Picks natural input order or ordering by newest sort key.
 */
package norterex;

public enum OrderKind {
    NATURAL,
    DATE
}
