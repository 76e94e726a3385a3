/*
 * Lists the import source kinds, each tied to the text used to name it externally. toString
 * returns that text and of() maps it back, so SourceType.of(t.toString()) == t holds for every
 * constant.
 */
package upm.smsplatform.mobius.importer.source;

public enum SourceType {
    SourceTypeText("source-text"),
    SourceTypeFile("source-file"),
    SourceTypeHashtag("source-hashtag"),
    SourceTypeNumberLookup("source-number-lookup"),
    SourceTypeCampaign("source-campaign");

    private final String text;

    SourceType(final String text) {
        this.text = text;
    }

    /**
     * Any text outside the five known values throws RuntimeException, and a null argument fails in
     * the string switch with a NullPointerException.
     */
    public static SourceType of(String source) {
        switch (source) {
            case "source-text":
                return SourceTypeText;
            case "source-file":
                return SourceTypeFile;
            case "source-hashtag":
                return SourceTypeHashtag;
            case "source-number-lookup":
                return SourceTypeNumberLookup;
            case "source-campaign":
                return SourceTypeCampaign;
            default:
                throw new RuntimeException("Incorrect source type: " + source);
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
