package upm.smsplatform.mobius.importer.utils;

public abstract class Partition {

    // One partition per block of 1000 ids, suffixed with the zero-padded block number
    public static String getPartitionName(final String basename, final int id) {
        // Example: id 12345 gives basename_000012, shared by ids 12000 to 12999.
        return String.format("%s_%06d", basename, id / 1000);
    }
}
