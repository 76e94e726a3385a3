/*
 * Reads delimited text from an uploaded file stream, one parsed record per next() call, through an
 * opencsv reader layered on a shared BufferedReader. preview() reads raw lines straight from that
 * BufferedReader and bypasses the parser, so it consumes the same input. Calling mark() before a
 * preview and reset() after it rewinds the stream and rebuilds the parser. next() then starts
 * again from the marked point.
 */
package upm.smsplatform.mobius.importer.source.readers;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvFileSourceReader extends FileSourceReader {

    final Logger logger = LogManager.getLogger(CsvFileSourceReader.class);
    private BufferedReader bufferedReader;
    private CSVReader csvReader;
    private String name;
    private String[] line;
    /**
     * Comma unless the constructor gets another delimiter; a null enclosure leaves quoting
     * switched off.
     */
    private char delimiter = ',';
    private Character enclosure;

    public CsvFileSourceReader(String name, String filePath, InputStream inputStream, Character delimiter, Character enclosure) {
        super(filePath);

        this.name = name;
        if (delimiter != null) {
            this.delimiter = delimiter;
        }
        if (enclosure != null) {
            this.enclosure = enclosure;
        }
        // InputStreamReader without a charset decodes the bytes with the platform default charset.
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        initReader();
    }

    private void initReader() {
        // Without an enclosure, quote characters are read as ordinary data; a record may span at
        // most 5 lines, and a longer one makes opencsv fail the read.
        CSVParserBuilder csvBuilder = new CSVParserBuilder().withSeparator(this.delimiter);
        if (this.enclosure != null) {
            csvBuilder.withQuoteChar(this.enclosure);
        } else {
            csvBuilder.withIgnoreQuotations(true);
        }
        csvReader = new CSVReaderBuilder(bufferedReader)
                .withMultilineLimit(5)
                .withCSVParser(csvBuilder.build())
                .build();
    }

    public CsvFileSourceReader(String name, String filePath, InputStream inputStream) {
        this(name, filePath, inputStream, null, null);
    }

    @Override
    public void close() {
        try {
            csvReader.close();
        } catch (IOException ex) {
            logger.error("Error closing csv source reader.", ex);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSourceName() {
        return this.name;
    }

    @Override
    public int getPhoneBookId() {
        return 0;
    }

    @Override
    public String[] line() {
        return this.line;
    }

    @Override
    public boolean next() {
        try {
            // readNext() returns null at the end of input, which ends the reading.
            this.line = csvReader.readNext();
        } catch (IOException | CsvValidationException ex) {
            logger.error("CSV file reading error.", ex);
            // The row is not read, so the reading fails instead of handing on the previous line.
            throw new IllegalStateException("CSV file reading error: " + ex.getMessage(), ex);
        }
        if (this.line != null) {
            return true;
        }
        return false;
    }

    @Override
    public LineReader.Preview preview(int limit) {
        StringBuilder result = new StringBuilder();
        // The limit counts lines read, not lines kept: with limit 3 and the input a, a blank line,
        // b, the result is a and b, each followed by the line separator. At end of input
        // readLine() returns null, which is skipped while the loop runs out its count.
        for (int count = 0; count < limit; count++) {
            try {
                String line = bufferedReader.readLine();
                if (StringUtils.isNotBlank(line)) {
                    result.append(line).append(System.lineSeparator());
                }
            } catch (IOException ex) {
                logger.warn("Preview generating error.", ex);
                break;
            }
        }
        return new LineReader.Preview() {{
            setDataLines(result.toString());
        }};
    }

    @Override
    public String[] sheets() {
        return new String[0];
    }

    @Override
    public void mark() {
        try {
            if (bufferedReader.markSupported()) {
                // reset() can rewind at most 10 MiB of characters read after this mark; reading
                // more makes reset() fail, and that failure is only logged.
                bufferedReader.mark(10*1024*1024);
            }
        } catch (Exception ex) {
            logger.error("Cannot mark stream for reset.", ex);
        }
    }

    @Override
    public void reset() {
        try {
            if (bufferedReader.markSupported()) {
                bufferedReader.reset();
            }
            // The CSV reader is rebuilt because the old one may hold state from earlier reads;
            // line is cleared so that line() returns null until next() runs.
            this.line = null;
            initReader();
        } catch (IOException ex) {
            logger.error("Reader reset error.", ex);
        }
    }

}
