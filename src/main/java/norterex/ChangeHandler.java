/*
 * Marker interface with no methods; any class may implement it.
 */
package norterex;

public interface ChangeHandler {
}
