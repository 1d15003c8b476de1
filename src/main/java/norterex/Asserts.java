/*
 * Checks under another name; it adds no members of its own.
 */
package norterex;

public class Asserts extends Checks {
}
