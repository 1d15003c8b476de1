/*
 * Single-constant enum; DEFAULT is its only value.
 */
package norterex;

public enum RowPolicy {
    DEFAULT
}
