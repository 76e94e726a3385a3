// Replacement of the maker's library, written from the project's calls.
package upm.commons.touple;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An immutable pair.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class Touple2<A, B> extends Touple {
    private final A first;
    private final B second;

    public Touple2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
