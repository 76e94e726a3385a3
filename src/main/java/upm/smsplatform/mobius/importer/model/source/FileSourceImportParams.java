/*
 * Holds the JSON-mapped parameters of a file import source: file id, original file name,
 * delimiter, enclosure, sheet id and skip. These are exposed through FileSource, and getSourceType
 * always reports the file type.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.smsplatform.mobius.importer.source.FileSource;
import upm.smsplatform.mobius.importer.source.SourceType;

@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileSourceImportParams implements FileSource {

    @Getter
    @Setter
    @JsonProperty("file_id")
    String fileId;

    @Getter
    @Setter
    @JsonProperty("original_file_name")
    String originalFileName;

    @Getter
    @Setter
    @JsonProperty("delimiter")
    String delimiter;

    @Getter
    @Setter
    @JsonProperty("enclosure")
    String enclosure;

    @Getter
    @Setter
    @JsonProperty("sheet_id")
    Integer sheetId;

    /**
     * A primitive int, so an absent skip key yields 0, while a missing sheetId stays null.
     */
    @Getter
    @Setter
    @JsonProperty("skip")
    int skip;

    @Override
    public SourceType getSourceType() {
        return SourceType.SourceTypeFile;
    }
}
