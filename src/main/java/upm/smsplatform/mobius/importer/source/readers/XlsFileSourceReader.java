/*
 * Reads the rows of one sheet of a binary .xls workbook through Apache POI's HSSF model, returning
 * each row as an array of cell strings. The constructor parses the whole stream into memory and
 * picks the sheet by index, 0 by default. The rowNumber field is the cursor shared by next, line
 * and reset, so callers check next before each call to line. preview visits every sheet by moving
 * that same cursor, and close releases the workbook.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;

public class XlsFileSourceReader extends FileSourceReader {
    final Logger logger = LogManager.getLogger(XlsFileSourceReader.class);
    private HSSFWorkbook workbook;
    private HSSFSheet sheet;
    private String name;
    private int rowNumber = 0;
    /**
     * Stays 0 when the constructor gets a null sheet id.
     */
    private int sheetId = 0;

    public XlsFileSourceReader(String name, String filePath, InputStream inputStream, Integer sheetId) throws IOException {
        super(filePath);
        this.name = name;
        if (sheetId != null){
            this.sheetId = sheetId;
        }
        // POIFSFileSystem parses the OLE2 container the .xls format is stored in before
        // HSSFWorkbook builds the sheets from it.
        POIFSFileSystem fsPOI = new POIFSFileSystem(new BufferedInputStream(inputStream));
        workbook = new HSSFWorkbook(fsPOI);
        sheet = workbook.getSheetAt(this.sheetId);
    }

    public XlsFileSourceReader(String name, String filePath, InputStream inputStream) throws IOException {
        this(name, filePath, inputStream, null);
    }

    @Override
    public void close() {
        try {
            workbook.close();
        } catch (IOException ex) {
            logger.error("Error closing xls source reader.", ex);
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
        // Advances the row index even when the row is missing. A missing row yields an empty
        // line.
        HSSFRow row = sheet.getRow(rowNumber++);
        if (row == null) {
            return new String[0];
        }
        // Array length comes from the last cell number (-1 for a row without cells), and absent
        // cells stay null. Cells are switched to string type in the workbook itself before being
        // read.
        short cellCount = row.getLastCellNum();
        // getLastCellNum is one past the last cell index, so a row with cells in columns 0 and 2
        // gives length 3 and slot 1 stays null.
        String[] line = new String[Math.max(0, cellCount)];
        for (int i = 0; i < cellCount; i++) {
            HSSFCell cell = row.getCell(i);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                line[i] = cell.getStringCellValue();
            }
        }
        return line;
    }

    @Override
    public boolean next() {
        // Missing rows before the last row are read as empty lines.
        return rowNumber <= sheet.getLastRowNum();
    }

    @Override
    public Preview preview(int limit) {
        int numberOfSheets = workbook.getNumberOfSheets();
        String[] sheetNames = new String[numberOfSheets];
        // Keyed by sheet index, so entries stay in sheet order.
        TreeMap<Integer, String[][]> sheetMap = new TreeMap<>();

        // The initializer stores references to the map and name array, so entries written by the
        // loop below show up in the returned preview.
        Preview preview = new Preview() {
            {
                setDataSheets(sheetMap);
                setSheets(sheetNames);
            }
        };

        for (int sheetId = 0; sheetId < numberOfSheets; sheetId++) {

            // Each pass points the shared sheet field at the next sheet and resets the cursor, so
            // next and line read that sheet from its first row.
            sheet = workbook.getSheetAt(sheetId);
            reset();

            sheetNames[sheetId] = sheet.getSheetName();

            // Missing rows count too, so rows after them are shown; they come as empty lines.
            int numberOfRows = Math.min(limit, sheet.getLastRowNum() + 1);
            String[][] resultRows = new String[numberOfRows][];
            sheetMap.put(sheetId, resultRows);

            // This local only counts filled slots; the field cursor is advanced by line.
            int rowNumber = 0;
            while (next() && rowNumber < numberOfRows) {
                resultRows[rowNumber++] = line();
            }
        }
        return preview;
    }

    @Override
    public String[] sheets() {
        int numberOfSheets = workbook.getNumberOfSheets();
        String[] result = new String[numberOfSheets];
        for (int i = 0; i<numberOfSheets; i++){
            // Labels come from the index, not the sheet's own name as used by preview.
            result[i] = "Sheet " + i;
        }
        return result;
    }

    @Override
    public void reset() {
        // Only the row cursor returns to the start; the current sheet is kept.
        rowNumber = 0;
    }
}
