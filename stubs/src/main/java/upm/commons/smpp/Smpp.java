// Replacement of the maker's library, written from the project's calls.
package upm.commons.smpp;

import com.cloudhopper.commons.charset.CharsetUtil;

/**
 * SMPP helpers.
 */
public final class Smpp {
    private Smpp() {
    }

    /**
     * The charset name (as known to cloudhopper's CharsetUtil) of an SMPP data_coding value: 0 is
     * the GSM default alphabet, 3 Latin-1 and 8 UCS-2.
     */
    public static String getEncodingName(byte dataCoding) {
        switch (dataCoding) {
            case 0:
                return CharsetUtil.NAME_GSM;
            case 3:
                return CharsetUtil.NAME_ISO_8859_1;
            case 8:
                return CharsetUtil.NAME_UCS_2;
            default:
                throw new IllegalArgumentException("Unsupported data coding " + dataCoding);
        }
    }
}
