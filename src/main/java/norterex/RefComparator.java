/*
 * NATURAL orders refs by name using String.compareTo, which is case-sensitive.
 */
package norterex;

import java.util.Comparator;

public interface RefComparator extends Comparator<Ref> {
    RefComparator NATURAL = (ref1, ref2) -> ref1.getName().compareTo(ref2.getName());
}
