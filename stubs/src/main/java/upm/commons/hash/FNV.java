// Replacement of the maker's library, written from the project's calls.
package upm.commons.hash;

/**
 * Fowler-Noll-Vo hash.
 */
public final class FNV {
    private static final long OFFSET_BASIS_64 = 0xcbf29ce484222325L;
    private static final long PRIME_64 = 0x100000001b3L;

    private FNV() {
    }

    /**
     * 64-bit FNV-1a of the bytes.
     */
    public static long hash64(byte[] data) {
        long hash = OFFSET_BASIS_64;
        for (byte b : data) {
            hash ^= b & 0xff;
            hash *= PRIME_64;
        }
        return hash;
    }
}
