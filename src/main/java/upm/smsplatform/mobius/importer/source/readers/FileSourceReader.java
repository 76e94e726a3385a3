package upm.smsplatform.mobius.importer.source.readers;

import lombok.Getter;

/**
 * Base of the readers of a file in the upload folder (CSV, XLS, XLSX).
 */
public abstract class FileSourceReader implements LineReader {
    @Getter
    protected final String filePath;

    protected FileSourceReader(String filePath) {
        this.filePath = filePath;
    }
}
