/*
 * Interface with no methods, so it only serves as a type.
 */
package norterex;

public interface Progress {
}
