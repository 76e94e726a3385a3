/*
 * Writes import errors to a file as lines of the form line,key,err, after an optional header line,
 * and keeps the first ten in memory for summaries. Callers construct it, call add any number of
 * times, then close it; add is synchronized so several threads may append through one writer.
 */
package upm.smsplatform.mobius.importer.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ErrorWriter {
    private BufferedWriter writer;
    private final List<String> lastErrors = new ArrayList<>(10);

    public ErrorWriter(File file, String header) throws IOException {
        writer = new BufferedWriter(new FileWriter(file));
        if (!header.isEmpty()) {
            writer.write(header);
            writer.newLine();
        }
    }

    public synchronized void add(long line, String key, String err) throws IOException {
        var lineBuilder = new StringBuilder();
        lineBuilder.append(line).append(",").append(key).append(",").append(err);
        String lineStr = lineBuilder.toString();
        // Only the first ten errors are kept for getLastErrors, while the file still receives
        // every one.
        if (lastErrors.size() < 10) {
            lastErrors.add(lineStr);
        }
        writer.write(lineStr);
        writer.newLine();
    }

    public String[] getLastErrors() {
        return lastErrors.toArray(new String[0]);
    }

    public void close() throws IOException {
        writer.close();
    }
}
