// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;

/**
 * Common part of the single-field validators: a missing key and a null value are the same, and
 * fail only when the field is required. Otherwise check() decides.
 */
abstract class FieldValidator implements Validator {
    @Getter
    private final String fieldName;
    private final boolean required;

    FieldValidator(String fieldName, boolean required) {
        this.fieldName = fieldName;
        this.required = required;
    }

    @Override
    public Optional<ValidationError> validate(Map<String, Object> dataMap) {
        Object value = dataMap == null ? null : dataMap.get(fieldName);
        if (value == null) {
            return required ? Optional.of(new ValidationError(fieldName, "null", "Field is required")) : Optional.empty();
        }
        String error = check(value, required);
        return error == null ? Optional.empty() : Optional.of(new ValidationError(fieldName, String.valueOf(value), error));
    }

    /**
     * The error text for a non-null value, or null when it is valid.
     */
    abstract String check(Object value, boolean required);
}
