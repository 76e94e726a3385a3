/*
 * Integer codes that identify campaign types, each name mapped to one fixed value.
 */
package upm.smsplatform.mobius.importer.utils;

public final class Constants {
    public static final int CAMPAIGN_TYPE_SIMPLE = 0;
    public static final int CAMPAIGN_TYPE_API_TEMPLATE = 1;

    public static final int CAMPAIGN_TYPE_OPTIN = 5;
    public static final int CAMPAIGN_TYPE_DRIP = 6;

}
