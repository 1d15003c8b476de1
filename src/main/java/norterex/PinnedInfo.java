/*
 * Empty class; an instance carries no data.
 */
package norterex;

public class PinnedInfo {
}
