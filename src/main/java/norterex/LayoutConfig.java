/*
 * Stateless holder; each create call returns a new instance.
 */
package norterex;

public class LayoutConfig {
    public static LayoutConfig create() {
        return new LayoutConfig();
    }
}
