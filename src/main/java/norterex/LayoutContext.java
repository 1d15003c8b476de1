/*
 * Class without fields or methods; instances carry no state.
 */
package norterex;

public class LayoutContext {
}
