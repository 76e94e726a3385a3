/*
 * Holds a one-on-one import request parsed from JSON. It keeps the start and end timestamps as raw
 * strings and turns them into LocalDateTime values only when they are read through their getters.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.model.source.FileSourceImportParams;

@ToString
public class OneOnOneImport {

    final Logger logger = LogManager.getLogger(OneOnOneImport.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    @Getter
    @Setter
    @JsonProperty("name")
    String name;
    @Getter
    @Setter
    @JsonProperty("route_id")
    Integer routeId;
    /**
     * Only a setter is generated here, so Jackson stores the raw string while the hand-written
     * getter returns the parsed value.
     */
    @Setter
    @JsonProperty("start_ts")
    String startTs;
    @Setter
    @JsonProperty("end_ts")
    String endTs;

    // Config options for File type source
    @Getter
    @Setter
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;
    @Getter
    @Setter
    @JsonProperty("user_id")
    Integer userId;
    @Getter
    @Setter
    @JsonProperty("mapping")
    Map<String, Integer> mapping;
    /**
     * Bound to the "birthday_format" key, although the field and its accessors are named
     * dateFormat.
     */
    @Getter
    @Setter
    @JsonProperty("birthday_format")
    String dateFormat;

    /**
     * Parses on every call with no caching. Text that does not match FORMATTER raises
     * DateTimeParseException, and an unset value raises NullPointerException.
     */
    public LocalDateTime getStartTs() {
        return LocalDateTime.parse(startTs, FORMATTER);
    }

    public LocalDateTime getEndTs() {
        return LocalDateTime.parse(endTs, FORMATTER);
    }
}
