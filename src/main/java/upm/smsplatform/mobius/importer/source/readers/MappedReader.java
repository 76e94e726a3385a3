/*
 * Narrows LineReader by redeclaring getMapping with a map from string keys to integer values as
 * its result.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.util.Map;

public interface MappedReader extends LineReader{



    @Override
    Map<String, Integer> getMapping();
}
