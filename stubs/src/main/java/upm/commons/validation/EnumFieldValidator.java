// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import java.util.Arrays;
import java.util.List;

/**
 * The value must equal one of the allowed values.
 */
public class EnumFieldValidator extends FieldValidator {
    private final List<Object> allowedValues;

    public EnumFieldValidator(String fieldName, boolean required, Object[] allowedValues) {
        super(fieldName, required);
        this.allowedValues = Arrays.asList(allowedValues.clone());
    }

    @Override
    String check(Object value, boolean required) {
        return allowedValues.contains(value) ? null : "Must be one of " + allowedValues;
    }
}
