/*
 * Turns a Source description into a LineReader by switching on its source type and casting it to
 * the matching subinterface. Text sources are first written to a new, uniquely named CSV file in
 * the configured upload directory and then read back like an uploaded file. File sources get an
 * XLS, XLSX or CSV reader, chosen by the extension of the stored file id. Hashtag, number-lookup
 * and campaign sources get database-backed readers that share the injected DAO. Delimiter and
 * enclosure strings are reduced to one character by convertToChar, and getImportFilePath keeps
 * every file id inside the upload directory.
 */
package upm.smsplatform.mobius.importer.source;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.source.readers.CampaignSourceReader;
import upm.smsplatform.mobius.importer.source.readers.CsvFileSourceReader;
import upm.smsplatform.mobius.importer.source.readers.HashtagSourceReader;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.source.readers.MappedReader;
import upm.smsplatform.mobius.importer.source.readers.NumberLookupSourceReader;
import upm.smsplatform.mobius.importer.source.readers.XlsFileSourceReader;
import upm.smsplatform.mobius.importer.source.readers.XlsxFileSourceReader;

@Service
public class SourceReader {


    @Autowired
    private Configuration config;

    @Autowired
    private MobiusImporterDao dao;


    /**
     * The casts rely on each source object implementing the interface that matches its
     * getSourceType(); a mismatch throws ClassCastException, and a type outside the switch throws
     * RuntimeException.
     */
    public LineReader getReader(Source source) throws IOException, SQLException {
        switch (source.getSourceType()) {
            case SourceTypeText: {
                TextSource textSource = (TextSource) source;
                return createTextSourceReader(textSource);
            }
            case SourceTypeFile: {
                FileSource fileSource = (FileSource) source;
                return createFileSourceReader(fileSource);
            }
            case SourceTypeHashtag: {
                HashTagSource hashTagSource = (HashTagSource) source;
                return createHashtagSourceReader(hashTagSource);
            }
            case SourceTypeNumberLookup: {
                NumberLookupSource numberLookupSource = (NumberLookupSource) source;
                return createNumberLookupSourceReader(numberLookupSource);
            }
            case SourceTypeCampaign: {
                CampaignSource campaignSource = (CampaignSource) source;
                return createCampaignSourceReader(campaignSource);
            }
            default:
                throw new RuntimeException("Unsupported source type.");
        }
    }


    /**
     * Produces a name such as "upload_<random uuid>.csv", so concurrent text imports never write
     * to the same file.
     */
    private static String generateImportFileId(String ext) {
        UUID uuid = UUID.randomUUID();
        return String.format("upload_%s.%s", uuid.toString(), ext);
    }

    /**
     * Resolves the id against the absolute, normalized upload directory and rejects any id that
     * escapes it, for example "../x.csv" or an absolute path, or that resolves to the directory
     * itself, such as "." or an empty id. The returned path is built from the configured directory
     * string as given, not from the normalized base.
     */
    private String getImportFilePath(String fileId) {
        Path baseDir = Path.of(config.getImportUploadDir()).toAbsolutePath().normalize();
        Path resolved = baseDir.resolve(fileId).normalize();
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new IllegalArgumentException("Incorrect file id: " + fileId);
        }
        return Path.of(config.getImportUploadDir(), fileId).toString();
    }


    private LineReader createTextSourceReader(TextSource source) throws IOException {
        String fileId = generateImportFileId("csv");
        String fileName = getImportFilePath(fileId);
        // The text is written with the platform default charset, and the stream is closed before
        // the file is reopened for reading, so the reader sees the complete content.
        FileOutputStream outFile = new FileOutputStream(fileName);
        outFile.write(source.getText().getBytes());
        outFile.close();

        Character delimiter = convertToChar(source.getDelimiter());
        Character enclosure = convertToChar(source.getEnclosure());

        // The generated file id, not a user-supplied name, becomes the reader's name.
        return new CsvFileSourceReader(fileId, fileName, new FileInputStream(fileName), delimiter, enclosure);
    }

    /**
     * "SPACE" and "TAB" are matched without regard to case. Any other non-empty value gives its
     * last character: ";" gives ';', "ab" gives 'b' and " " gives ' '. Null or "" gives null,
     * which the CSV reader receives unchanged.
     */
    private Character convertToChar(String value) {
        if ("SPACE".equalsIgnoreCase(value)) return ' ';
        if ("TAB".equalsIgnoreCase(value)) return '\t';

        if ((StringUtils.isNoneBlank(value) || StringUtils.isWhitespace(value)) && !value.isEmpty()) {
            return value.charAt(value.length() - 1);
        } else {
            return null;
        }
    }

    /**
     * The input stream is opened before the format is chosen, so a missing file fails here with an
     * IOException whatever the extension.
     */
    private LineReader createFileSourceReader(FileSource source) throws IOException {
        String originalFileName = source.getOriginalFileName();
        String fileId = source.getFileId();
        String filePath = getImportFilePath(fileId);
        FileInputStream file = new FileInputStream(filePath);

        // The extension comes from the stored file id, not the original name, and is lower-cased,
        // so "data.XLSX" gets the XLSX reader. An id without an extension yields "" and falls
        // through to CSV.
        String ext = FilenameUtils.getExtension(fileId);
        switch (ext.toLowerCase()) {
            case "xls":
                return new XlsFileSourceReader(originalFileName, filePath, file, source.getSheetId());
            case "xlsx":
                return new XlsxFileSourceReader(originalFileName, filePath, file, source.getSheetId());
            default:
                Character delimiter = convertToChar(source.getDelimiter());
                Character enclosure = convertToChar(source.getEnclosure());
                return new CsvFileSourceReader(originalFileName, filePath, file, delimiter, enclosure);
        }
    }

    private MappedReader createHashtagSourceReader(HashTagSource source) throws SQLException {
        // Builds a display name such as "hashtag #12". The reader's constructor queries the DAO
        // and throws if the hashtag does not exist.
        String readerName = String.format("hashtag #%d", source.getHashtagId());
        return new HashtagSourceReader(source.getCustomerId(), source.getHashtagId(), readerName, dao, source.getContactsFilter(), source.getRandom());
    }

    private LineReader createNumberLookupSourceReader(NumberLookupSource source) throws SQLException {
        String readerName = String.format("number lookup task #%d", source.getNumberLookupTaskId());
        return new NumberLookupSourceReader(source.getNumberLookupTaskId(), readerName, dao, source.getNumberLookupFilter(), source.getRandom());
    }

    private MappedReader createCampaignSourceReader(CampaignSource source) throws SQLException {
        String readerName = String.format("campaign #%d", source.getCampaignId());
        return new CampaignSourceReader(source.getCampaignId(), readerName, dao, source.getCampaignFilter(), source.getRandom(), source.getUseParticipants());
    }

}
