/*
 * Integer status codes for each imported phone number: searching, found once, not found, or found
 * more than once.
 */
package upm.smsplatform.mobius.importer.operations;

public enum OneOnOneNumberStatus {
    Searching(0),
    Found(1),
    NotFound(2),
    FoundMultiple(3);

    private final int value;

    private OneOnOneNumberStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps a stored code back to its constant; any code outside 0 to 3 throws a RuntimeException.
     */
    public static OneOnOneNumberStatus valueOf(int value) {
        switch (value) {
            case 0:
                return Searching;
            case 1:
                return Found;
            case 2:
                return NotFound;
            case 3:
                return FoundMultiple;
            default:
                throw new RuntimeException(String.format("Incorrect enum value: %d.", value));
        }
    }
}
