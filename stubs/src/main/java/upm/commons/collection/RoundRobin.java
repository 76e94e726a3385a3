// Replacement of the maker's library, written from the project's calls.
package upm.commons.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands out a snapshot of the given items cyclically, starting with the first.
 */
public class RoundRobin<T> {
    private final List<T> items;
    private int index;

    public RoundRobin(Collection<? extends T> items) {
        this.items = items == null ? List.of() : new ArrayList<>(items);
    }

    /**
     * The next item, or null when there are none.
     */
    public synchronized T next() {
        if (items.isEmpty()) {
            return null;
        }
        T item = items.get(index);
        index = (index + 1) % items.size();
        return item;
    }
}
