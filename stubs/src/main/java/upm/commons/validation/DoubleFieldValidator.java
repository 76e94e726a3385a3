// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import java.math.BigDecimal;

/**
 * The value must be a number within min..max; each bound is inclusive or exclusive as given.
 */
public class DoubleFieldValidator extends FieldValidator {
    private final double min;
    private final double max;
    private final boolean minInclusive;
    private final boolean maxInclusive;

    /**
     * A required value within min..max, both inclusive.
     */
    public DoubleFieldValidator(String fieldName, double min, double max) {
        this(fieldName, true, min, max, true, true);
    }

    public DoubleFieldValidator(String fieldName, boolean required, double min, double max,
                                boolean minInclusive, boolean maxInclusive) {
        super(fieldName, required);
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    @Override
    String check(Object value, boolean required) {
        if (!(value instanceof Number n)) {
            return "Must be a number";
        }
        double d = n.doubleValue();
        boolean ok = (minInclusive ? d >= min : d > min) && (maxInclusive ? d <= max : d < max);
        return ok ? null : String.format("Must be %s %s and %s %s",
                minInclusive ? "at least" : "greater than", text(min), maxInclusive ? "at most" : "less than", text(max));
    }

    private static String text(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
