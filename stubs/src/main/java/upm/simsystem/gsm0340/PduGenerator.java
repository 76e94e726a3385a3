// Replacement of the maker's library, written from the project's calls.
package upm.simsystem.gsm0340;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.cloudhopper.commons.charset.GSMCharset;

import lombok.Getter;

/**
 * Splits a text into the TP-User-Data parts of a GSM 03.40 (concatenated) SMS. One part holds 160
 * GSM septets or 70 UCS-2 characters. Longer texts get a concatenation header in every part, which
 * leaves 153 septets (152 with a 16-bit reference) or 67 UCS-2 characters per part.
 */
public final class PduGenerator {
    private static final int ESC = 27;
    private static final int MAX_PARTS = 255;

    private PduGenerator() {
    }

    /**
     * GSM 7-bit parts. Extension-table characters take two septets (ESC + code) and are never
     * split. longReference selects the 16-bit concatenation reference instead of the 8-bit one.
     */
    public static List<UserData> generateGsm7UserData(int reference, String text, boolean longReference) throws PduGeneratorException {
        if (text == null || !GSMCharset.canRepresent(text)) {
            throw new PduGeneratorException("Text cannot be encoded in the GSM 7-bit alphabet");
        }
        byte[] septets = new GSMCharset().encode(text);
        if (septets.length <= 160) {
            return List.of(new UserData(null, septets, septets.length));
        }
        int capacity = longReference ? 152 : 153;
        List<int[]> bounds = new ArrayList<>();
        for (int start = 0; start < septets.length; ) {
            int end = start;
            while (end < septets.length) {
                int width = septets[end] == ESC ? 2 : 1;
                if (end - start + width > capacity) {
                    break;
                }
                end += width;
            }
            bounds.add(new int[] {start, end});
            start = end;
        }
        checkCount(bounds.size());
        List<UserData> parts = new ArrayList<>();
        for (int[] b : bounds) {
            parts.add(new UserData(header(reference, longReference, bounds.size(), parts.size() + 1),
                    Arrays.copyOfRange(septets, b[0], b[1]), b[1] - b[0]));
        }
        return parts;
    }

    /**
     * UCS-2 parts, counted in UTF-16 code units; a surrogate pair is never split.
     */
    public static List<UserData> generateUcs2UserData(int reference, String text) throws PduGeneratorException {
        if (text == null) {
            throw new PduGeneratorException("No text");
        }
        if (text.length() <= 70) {
            return List.of(new UserData(null, text.getBytes(StandardCharsets.UTF_16BE), text.length()));
        }
        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < text.length(); ) {
            int end = Math.min(start + 67, text.length());
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            chunks.add(text.substring(start, end));
            start = end;
        }
        checkCount(chunks.size());
        List<UserData> parts = new ArrayList<>();
        for (String chunk : chunks) {
            parts.add(new UserData(header(reference, false, chunks.size(), parts.size() + 1),
                    chunk.getBytes(StandardCharsets.UTF_16BE), chunk.length()));
        }
        return parts;
    }

    private static void checkCount(int parts) throws PduGeneratorException {
        if (parts > MAX_PARTS) {
            throw new PduGeneratorException("Text needs " + parts + " parts, more than " + MAX_PARTS);
        }
    }

    /**
     * User data header with the concatenation element: 8-bit (IEI 0x00) or 16-bit (IEI 0x08)
     * reference, part count and the 1-based part number.
     */
    private static byte[] header(int reference, boolean longReference, int total, int part) {
        if (longReference) {
            return new byte[] {6, 8, 4, (byte) (reference >> 8), (byte) reference, (byte) total, (byte) part};
        }
        return new byte[] {5, 0, 3, (byte) reference, (byte) total, (byte) part};
    }

    /**
     * One part: its user data header (null for a single-part message), its payload (unpacked
     * septets for GSM 7-bit, UTF-16BE bytes for UCS-2) and its length in septets or characters.
     */
    @Getter
    public static class UserData {
        private final byte[] header;
        private final byte[] payload;
        private final int length;

        public UserData(byte[] header, byte[] payload, int length) {
            this.header = header;
            this.payload = payload;
            this.length = length;
        }
    }

    public static class PduGeneratorException extends Exception {
        private static final long serialVersionUID = 1L;

        public PduGeneratorException(String message) {
            super(message);
        }
    }
}
