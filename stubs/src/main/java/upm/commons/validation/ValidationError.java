// Replacement of the maker's library, written from the project's calls.
package upm.commons.validation;

import lombok.Getter;
import lombok.ToString;

/**
 * A failed check: the field, its value as text and the error text. getMessage() is the error
 * text itself.
 */
@Getter
@ToString
public class ValidationError {
    private final String fieldName;
    private final String value;
    private final String validationError;

    public ValidationError(String fieldName, String value, String validationError) {
        this.fieldName = fieldName;
        this.value = value;
        this.validationError = validationError;
    }

    public String getMessage() {
        return validationError;
    }
}
