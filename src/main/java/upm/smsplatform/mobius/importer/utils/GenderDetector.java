/*
 * Guesses a gender from a first name, using counts read from name files in a configured folder and
 * from the DAO's first-name table. update() rebuilds the whole table into a new map at most once
 * per ten minutes, then swaps it into the volatile field so that detect() readers see either the
 * old table or the new one, never a partial one. Each file's name gives the CSV column positions
 * of name and gender, and CSV or TXT files and the CSV or TXT entries of ZIPs all feed one map.
 * Database rows come last and replace file counts for the same name.
 */
package upm.smsplatform.mobius.importer.utils;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;

@Service
public class GenderDetector {
    final static Logger logger = LogManager.getLogger(GenderDetector.class.getName());
    private volatile Map<String, GenderCounter> names = new ConcurrentHashMap<>();
    /**
     * Starts at Instant.MIN so that the first update() call always loads.
     */
    private Instant updated = Instant.MIN;

    @Getter
    @Setter
    @Autowired
    private Configuration configuration;

    @Getter
    @Setter
    @Autowired
    private MobiusImporterDao dao;

    /**
     * Keys are stored lowercased and this lookup does not lowercase, so only a lowercase name can
     * match; an unknown name gives null. Ties go to 'F': two male and two female counts return
     * 'F'.
     */
    public Character detect(String name) {
        var g = names.get(name);
        if (g == null) return null;
        return g.mCount > g.fCount ? 'M' : 'F';
    }

    /**
     * Each record adds one to the male count when its gender column starts with M in any case, and
     * to the female count otherwise, blank or null included. A read error is logged and stops the
     * loop but keeps the records already counted. The return value is the number of records read.
     */
    private static int read(CSVReader csv, int nameIndex, int genderIndex, Map<String, GenderCounter> names) {
        String[] record;
        int count = 0;
        try {
            while ((record = csv.readNext()) != null) {
                var gender = names.computeIfAbsent(record[nameIndex].toLowerCase(), k -> new GenderCounter());
                if (StringUtils.startsWithIgnoreCase(record[genderIndex], "M")) {
                    gender.mCount++;
                } else {
                    gender.fCount++;
                }
                count++;
            }
        } catch (IOException | CsvValidationException ex) {
            logger.error("Error reading gender csv.", ex);
        }
        return count;
    }

    private static class Indexes {
        int nameIndex;
        int genderIndex;
    }

    // File names look like "<prefix>_<x><nameIndex>_<x><genderIndex>.<ext>", each index behind a one-letter tag
    private Optional<Indexes> getIndexes(String name) {
        try {
            // Only the text before the first dot is used: "names_n0_g1.csv" splits into names, n0
            // and g1, giving name index 0 and gender index 1. Any other part count, a
            // one-character part or a non-number after the tag gives empty.
            String[] parts = name.split("\\.");
            parts = parts[0].split("_");
            var result = new Indexes();
            if (parts.length == 3) {
                if (parts[1].length() > 1 && parts[2].length() > 1) {
                    result.nameIndex = Integer.parseInt(parts[1].substring(1));
                    result.genderIndex = Integer.parseInt(parts[2].substring(1));
                    return Optional.of(result);
                }
            }
        } catch (Exception ex) {
            logger.error("cannot gen indexes from names", ex);
        }
        return Optional.empty();
    }

    /**
     * Every CSV or TXT entry uses the indexes taken from the ZIP's own file name. Other entries
     * are logged and skipped.
     */
    private static void readZip(ZipFile zipFile, int nameIndex, int genderIndex, Map<String, GenderCounter> names) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            var ext = FilenameUtils.getExtension(entry.getName()).toLowerCase();
            try {
                switch (ext) {
                    case "csv", "txt" -> {
                        CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry))));
                        var count = read(csvReader, nameIndex, genderIndex, names);
                        logger.debug("Read zip: {}, entry: {}, lines: {}", zipFile.getName(), entry.getName(), count);
                        csvReader.close();
                    }
                    default -> logger.error("Unknown EXT: {}", ext);
                }
            } catch (IOException ex) {
                logger.error("Cannot read zip: {}", zipFile.getName());
            }
        }
    }

    public synchronized void update() {
        // Calls within ten minutes of the last rebuild return at once, and synchronized keeps two
        // rebuilds from running together.
        if (updated.isBefore(Instant.now().minus(10, ChronoUnit.MINUTES))) {
            ConcurrentHashMap<String, GenderCounter> names = new ConcurrentHashMap<>();

            String path = configuration.getN2gDatabase();
            File folder = new File(path);
            // listFiles returns null for a missing or unreadable folder, and then only the
            // database names are loaded.
            File[] files = folder.listFiles();

            if (files != null) {
                for (var file : files) {
                    var indexes = getIndexes(file.getName());
                    if (indexes.isEmpty()) {
                        logger.error("No indexes, skipping.");
                    } else {
                        var ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
                        try {
                            switch (ext) {
                                case "csv", "txt" -> {
                                    try (CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(new FileInputStream(file))))) {
                                        var count = read(csvReader, indexes.get().nameIndex, indexes.get().genderIndex, names);
                                        logger.debug("Read csv:{}: {}", file.getName(), count);
                                    }
                                }
                                case "zip" -> {
                                    try (ZipFile zipFile = new ZipFile(file)) {
                                        logger.debug("Open zip:{}", file.getName());
                                        readZip(zipFile, indexes.get().nameIndex, indexes.get().genderIndex, names);
                                    }
                                }
                                default -> logger.error("Unknown EXT: {}", ext);
                            }
                        } catch (Exception ex) {
                            logger.error("Cannot read file: {}", file.getName(), ex);
                        }
                    }
                }
            }

            // Names from the database replace the counts read from files
            try {
                var rows = dao.getFirstNames();
                int count = 0;
                for (var fn : rows) {
                    // Each database row gets a fresh counter with a single vote, so the stored
                    // name follows the database's gender even where files counted it otherwise.
                    var gender = new GenderCounter();
                    if (StringUtils.startsWithIgnoreCase(fn.getGender(), "M")) {
                        gender.mCount++;
                    } else {
                        gender.fCount++;
                    }
                    names.put(fn.getFirstName().toLowerCase(), gender);
                    count++;
                }
                if (logger.isDebugEnabled()) logger.debug("Read names from database: {} rows", count);
            } catch (SQLException ex) {
                logger.error("Cannot read first names from database.", ex);
            }

            this.names = names;
            // The timestamp is set even when both the files and the database failed, so the next
            // attempt waits the full ten minutes.
            updated = Instant.now();

            logger.debug("Name database: {}", names.size());
        }
    }

    /**
     * Per-name tallies, changed only while a new map is being built in update().
     */
    private static class GenderCounter {
        int mCount;
        int fCount;
    }
}
