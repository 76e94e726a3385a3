/*
 * Common contract for import sources: advance with next(), read the current row with line() and
 * release resources with close(). preview() returns a sample in a Preview, sheets() lists workbook
 * sheets where there are any, and the remaining hooks default to doing nothing, with getMapping()
 * returning null.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public interface LineReader {

    /**
     * Carries a preview result. The database readers fill only dataRowset, left null when empty,
     * and dataCount.
     */
    public static class Preview {
        @Getter
        @Setter
        String dataLines;
        @Getter
        @Setter
        String[][] dataRowset;
        @Getter
        @Setter
        Map<Integer, String[][]> dataSheets;
        @Getter
        @Setter
        String[] sheets;

        @Getter
        @Setter
        Integer dataCount;
    }

    boolean next();

    void close();

    String[] line();

    String[] sheets();

    Preview preview(int limit);

    String getName();

    String getSourceName();

    int getPhoneBookId();

    default void cleanUp() {

    }
    ;

    default void mark() {

    }
    ;

    default void reset() {

    }
    ;

    /**
     * A null mapping means the reader defines no named column positions.
     */
    default Map<String, Integer> getMapping() {
        return null;
    }
    ;
}
