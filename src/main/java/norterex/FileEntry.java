/*
 * Marker interface with no methods; any class can implement it.
 */
package norterex;

public interface FileEntry {
}
