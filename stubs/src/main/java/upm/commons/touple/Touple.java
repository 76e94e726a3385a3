// Replacement of the maker's library, written from the project's calls.
package upm.commons.touple;

/**
 * Factory of tuples.
 */
public abstract class Touple {
    public static <A, B> Touple2<A, B> of(A first, B second) {
        return new Touple2<>(first, second);
    }
}
