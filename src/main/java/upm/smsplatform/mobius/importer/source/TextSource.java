package upm.smsplatform.mobius.importer.source;

/**
 * Source with text area input
 */
public interface TextSource extends Source {
    /**
     * Written to an upload file and parsed as CSV using the delimiter and enclosure below.
     */
    String getText();
    String getDelimiter();
    String getEnclosure();
}
