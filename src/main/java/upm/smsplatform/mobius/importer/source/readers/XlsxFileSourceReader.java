/*
 * Streams the rows of one sheet of an .xlsx workbook through the fastexcel reader, returning each
 * row's raw cell values as a string array. The constructor opens the workbook and calls
 * initSheetReading, which opens a row stream for the sheet at sheetId and keeps its iterator. next
 * and line consume that iterator, and reset opens a fresh stream starting at the first row.
 * preview visits each sheet by setting sheetId and calling reset, sheets collects the sheet names,
 * and close releases the workbook.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dhatim.fastexcel.reader.Cell;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;

public class XlsxFileSourceReader extends FileSourceReader {
    final Logger logger = LogManager.getLogger(XlsxFileSourceReader.class);
    private ReadableWorkbook workbook;
    private Sheet sheet;
    private String name;
    /**
     * Stays 0 when the constructor gets a null id; preview also overwrites it while walking the
     * sheets.
     */
    private int sheetId = 0;
    private Iterator<Row> rowIterator;
    /**
     * Kept beside the iterator so the stream can be closed when a new one replaces it.
     */
    private Stream<Row> rowStream;

    public XlsxFileSourceReader(String name, String filePath, InputStream inputStream, Integer sheetId) throws IOException {
        super(filePath);
        this.name = name;
        if (sheetId != null){
            this.sheetId = sheetId;
        }

        workbook = new ReadableWorkbook(inputStream);
        initSheetReading();
    }

    /**
     * A missing sheet closes the workbook before throwing, so a failed constructor leaves nothing
     * open. The row stream of an earlier pass is closed before a new one opens.
     */
    private void initSheetReading() throws IOException {
        // getSheet returns an empty Optional when no sheet has this index.
        Optional<Sheet> sheetOptional = workbook.getSheet(sheetId);
        if (sheetOptional.isPresent()){
            sheet = sheetOptional.get();
            if (rowStream != null) {
                rowStream.close();
            }
            rowStream = sheet.openStream();
            rowIterator = rowStream.iterator();
        }else {
            workbook.close();
            throw new IOException(String.format("Sheet (Id: %d) does not exists.", sheetId));
        }
    }

    public XlsxFileSourceReader(String name, String filePath, InputStream inputStream) throws IOException {
        this(name, filePath, inputStream, null);
    }

    @Override
    public void close() {
        try {
            workbook.close();
        } catch (IOException ex) {
            logger.error("Error closing xlsx source reader.", ex);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSourceName() {
        return name;
    }

    @Override
    public int getPhoneBookId() {
        return 0;
    }

    @Override
    public String[] line() {
        // Callers must check next first; Iterator.next throws NoSuchElementException once the rows
        // run out.
        Row row = rowIterator.next();
        int cellCount = row.getCellCount();
        String[] line = new String[cellCount];
        for (int i = 0; i < cellCount; i++) {
            Cell cell = row.getCell(i);
            if (cell != null) {
                // getRawValue gives the value as stored, without number formatting applied.
                line[i] = cell.getRawValue();
            }
        }
        return line;
    }

    @Override
    public boolean next() {
        return rowIterator.hasNext();
    }

    @Override
    public Preview preview(int limit) {
        // getSheets gives a stream, so the count is taken again on each call.
        long numberOfSheets = workbook.getSheets().count();
        String[] sheetNames = new String[(int) numberOfSheets];
        TreeMap<Integer, String[][]> sheetMap = new TreeMap<>();

        Preview preview = new Preview() {
            {
                setDataSheets(sheetMap);
                setSheets(sheetNames);
            }
        };

        for (int sheetId = 0; sheetId < numberOfSheets; sheetId++) {

            // reset reads this field, so setting it before reset moves the reader onto each sheet
            // in turn.
            this.sheetId = sheetId;
            this.reset();

            sheetNames[sheetId] = sheet.getName();

            // The row count is not known before streaming, so rows are collected in a list and
            // copied to an array afterwards.
            LinkedList<String[]> resultRows = new LinkedList<>();

            int rowNumber = 0;
            while (next()) {
                resultRows.add(line());
                // The check runs after adding, so at most limit rows are kept.
                if (++rowNumber >= limit)
                    break;
            }
            // For example, limit 3 on a five-row sheet stores 3 arrays, and an empty sheet stores
            // an empty array.
            sheetMap.put(sheetId, resultRows.toArray(String[][]::new));
        }
        return preview;
    }

    @Override
    public String[] sheets() {
        long numberOfSheets = workbook.getSheets().count();
        String[] result = new String[(int) numberOfSheets];
        // Unlike the .xls reader, the labels here are the sheets' real names.
        for (int sheetId = 0; sheetId < numberOfSheets; sheetId++) {
            // The index stays below the counted number of sheets, so each lookup finds a sheet.
            sheet = workbook.getSheet(sheetId).get();
            result[sheetId] = sheet.getName();
        }
        return result;
    }

    @Override
    public void reset() {
        rowIterator = null;
        try {
            // A failure is logged instead of thrown, so reset declares no checked exception.
            initSheetReading();
        } catch (IOException ex) {
            logger.error("Cannot reset reader.", ex);
        }
    }
}
