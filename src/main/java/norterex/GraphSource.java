// The repository that a layout shows.
package norterex;

public interface GraphSource {
}
