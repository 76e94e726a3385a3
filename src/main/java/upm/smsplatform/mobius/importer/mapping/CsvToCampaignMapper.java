package upm.smsplatform.mobius.importer.mapping;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.MessageTemplate;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.services.ImportService.ImportServiceException;

/**
 * Sets one campaign property from one cell of a batch CSV row. The key is a campaign JSON name, or
 * message_template_N (the N-th template, id N), or shortlink_N (the link placeholder linkN, one URL
 * for desktop and mobile). shortlink_domains and shortlink_hashtags take comma-separated names.
 * Keys the campaign does not know are ignored.
 */
public class CsvToCampaignMapper {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern MESSAGE_TEMPLATE_KEY = Pattern.compile("^message_template_([1-9][0-9]*)$");
    private static final Pattern SHORTLINK_KEY = Pattern.compile("^shortlink_([1-9][0-9]*)$");
    private static final String LINK_PLACEHOLDER_PREFIX = "link";

    public static void setField(Campaign campaign, String key, String value) throws ImportServiceException {
        try {
            Matcher templateMatcher = MESSAGE_TEMPLATE_KEY.matcher(key);
            Matcher shortLinkMatcher = SHORTLINK_KEY.matcher(key);
            if (templateMatcher.matches()) {
                var template = new MessageTemplate();
                template.setId(Integer.parseInt(templateMatcher.group(1)));
                template.setText(value);
                template.setEnabled(true);
                putInOrder(campaign.getMessageTemplates(), template.getId(), template, MessageTemplate::getId);
            } else if (shortLinkMatcher.matches()) {
                int position = Integer.parseInt(shortLinkMatcher.group(1));
                var shortLink = new CampaignShortLink();
                shortLink.setPlaceholder(LINK_PLACEHOLDER_PREFIX + position);
                shortLink.setUrlDesktop(value);
                shortLink.setUrlMobile(value);
                putInOrder(campaign.getShortLinks(), position, shortLink,
                        l -> Integer.parseInt(l.getPlaceholder().substring(LINK_PLACEHOLDER_PREFIX.length())));
            } else if (key.equals("shortlink_domains")) {
                campaign.setShortLinkDomains(splitNames(value));
            } else if (key.equals("shortlink_hashtags")) {
                campaign.setShortLinkHashtags(splitNames(value));
            } else {
                mapper.readerForUpdating(campaign).readValue(mapper.writeValueAsString(Map.of(key, value)));
            }
        } catch (IOException | RuntimeException ex) {
            throw new ImportServiceException(String.format("Incorrect value: %s", ex.getMessage()), key, value);
        }
    }

    private static String[] splitNames(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /**
     * Keeps the list ordered by position, whatever order the row's keys come in; an item at the
     * same position is replaced.
     */
    private static <T> void putInOrder(List<T> list, int position, T item, ToIntFunction<T> positionOf) {
        int i = 0;
        while (i < list.size() && positionOf.applyAsInt(list.get(i)) < position) {
            i++;
        }
        if (i < list.size() && positionOf.applyAsInt(list.get(i)) == position) {
            list.set(i, item);
        } else {
            list.add(i, item);
        }
    }
}
