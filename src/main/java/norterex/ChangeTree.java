/*
 * Empty interface; implementing it adds no obligations to a class.
 */
package norterex;

public interface ChangeTree {
}
