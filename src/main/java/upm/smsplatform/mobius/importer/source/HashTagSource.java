/*
 * Describes a hashtag import source: the customer, the hashtag id, an optional contacts filter and
 * a random value, all passed on to the hashtag reader.
 */
package upm.smsplatform.mobius.importer.source;

public interface HashTagSource extends Source {

    Integer getCustomerId();

    Integer getHashtagId();

    String getContactsFilter();

    Integer getRandom();
}
