/*
 * Integer status codes for a one-on-one search request: running or finished.
 */
package upm.smsplatform.mobius.importer.operations;

public enum OneOnOneRequestStatus {
    Running(0),
    Finished(1);

    private final int value;

    private OneOnOneRequestStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Reverse lookup from a stored code; only 0 and 1 are accepted, and anything else throws a
     * RuntimeException.
     */
    public static OneOnOneRequestStatus valueOf(int value) {
        switch (value) {
            case 0:
                return Running;
            case 1:
                return Finished;
            default:
                throw new RuntimeException(String.format("Incorrect enum value: %d.", value));
        }
    }
}
