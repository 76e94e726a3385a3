package upm.smsplatform.mobius.importer.source;

/**
 * Base source interface
 */
public interface Source {
    /**
     * SourceReader casts to the sub-interface chosen by this value, so they must agree.
     */
    SourceType getSourceType();
}
