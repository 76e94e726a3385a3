/*
 * Names each kind of import operation and pairs it with a fixed integer code, so a stored number
 * can be turned back into its kind.
 */
package upm.smsplatform.mobius.importer.operations;

public enum ImportType {
    Contacts(0), Campaign(1), StopList(2), ShortLink(3), NumberLookup(4), OneOnOne(5), OneOnOneBatch(6);

    private final int value;

    ImportType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in name-based valueOf with a code lookup, e.g. 4 gives NumberLookup; any
     * code outside 0 to 6 throws instead of returning null.
     */
    public static ImportType valueOf(int value) {
        switch (value) {
            case 0:
                return Contacts;
            case 1:
                return Campaign;
            case 2:
                return StopList;
            case 3:
                return ShortLink;
            case 4:
                return NumberLookup;
            case 5:
                return OneOnOne;
            case 6:
                return OneOnOneBatch;
            default:
                throw new RuntimeException(String.format("Incorrect enum value: %d.", value));
        }
    }
}
