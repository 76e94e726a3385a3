package upm.smsplatform.mobius.importer.operations;

/**
 * Stored as an int code in import_service.import_status; Queued is the column default.
 */
public enum ImportStatus {
    Queued(0), Importing(1), Complete(2), Error(3), Cancelled(4);

    private final int value;

    ImportStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
