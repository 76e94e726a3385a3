/*
 * Exposes the number lookup task id, filter text and random value that an import reads.
 */
package upm.smsplatform.mobius.importer.source;

/**
 * Number lookup source interface
 */
public interface NumberLookupSource extends Source {
    Integer getNumberLookupTaskId();
    String getNumberLookupFilter();
    Integer getRandom();
}
