// Replacement of the maker's library, written from the project's calls.
package upm.commons.collection;

import java.util.ArrayList;

/**
 * An ArrayList whose set() grows the list with null elements up to the given index.
 */
public class SAPArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    @Override
    public E set(int index, E element) {
        while (index >= size()) {
            add(null);
        }
        return super.set(index, element);
    }
}
