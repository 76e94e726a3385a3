/*
 * Holds the same five source-type texts as SourceType, as compile-time String constants for places
 * where an enum value cannot be used.
 */
package upm.smsplatform.mobius.importer.source;

public class SourceTypeConst {
    public static final String SOURCE_TYPE_TEXT = "source-text";
    public static final String SOURCE_TYPE_FILE = "source-file";
    public static final String SOURCE_TYPE_HASHTAG = "source-hashtag";
    public static final String SOURCE_TYPE_NUMBER_LOOKUP = "source-number-lookup";
    public static final String SOURCE_TYPE_CAMPAIGN = "source-campaign";
}
