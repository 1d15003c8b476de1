/*
 * Helpers that return new lists and leave the input collection untouched.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Iterables {
    /**
     * Keeps the matching items in the collection's iteration order.
     */
    public static <T> List<T> select(Collection<T> items, Predicate<? super T> filter) {
        List<T> selected = new ArrayList<>();
        for (T item : items) {
            if (filter.test(item)) {
                selected.add(item);
            }
        }
        return selected;
    }

    public static <T> List<T> sorted(Collection<T> items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>(items);
        // List.sort is stable, so items that compare equal keep their input order.
        sorted.sort(comparator);
        return sorted;
    }
}
