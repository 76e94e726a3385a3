package upm.smsplatform.mobius.importer.source;

/**
 * Source with uploaded file
 */
public interface FileSource extends Source {

    /**
     * @return id (file name) of the uploaded file inside the import upload directory
     */
    String getFileId();

    /**
     * Replaces the stored id; later path lookups are checked against the upload directory.
     */
    void setFileId(String path);

    /**
     * @return original name of uploaded file
     */
    String getOriginalFileName();

    /**
     * Delimiter and enclosure apply to CSV uploads only; the sheet id to xls/xlsx only.
     */
    String getDelimiter();

    String getEnclosure();

    Integer getSheetId();
}
