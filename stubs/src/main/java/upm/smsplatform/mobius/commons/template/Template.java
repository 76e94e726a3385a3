// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.template;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;

/**
 * Message template rendering. Syntax: [name] is a field (case-insensitive), [linkN] a short link
 * ([link] stands for [link1]); {aN} {AN} {dN} {wN} {WN} generate N random characters and {x|y|z}
 * picks one option. Any other bracket or brace is an error.
 */
public final class Template {
    private static final Pattern FIELD = Pattern.compile("\\[([^\\[\\]{}]+)\\]");
    private static final Pattern GENERATOR = Pattern.compile(
            "\\{(?:a(\\d+)|A(\\d+)|d(\\d+)|w(\\d+)|W(\\d+)|((?:[^|}]*\\|)*(?:[^|}]*)))\\}");
    private static final Pattern TOKEN = Pattern.compile(GENERATOR.pattern() + "|" + FIELD.pattern());
    private static final String[] ALPHABETS = {
        "abcdefghijklmnopqrstuvwxyz",
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "0123456789",
        "abcdefghijklmnopqrstuvwxyz0123456789",
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    };

    private Template() {
    }

    /**
     * Replaces each [name] found (case-insensitively) among the values with its value; a null or
     * empty value, or a name found only among the defaults, takes the default, else "". Other
     * [..] tokens and all {..} are left as they are.
     */
    public static String replaceTemplate(String template, Map<String, String> values, Map<String, ?> defaults) {
        if (template == null) {
            return null;
        }
        Map<String, String> lowerValues = lowerKeys(values);
        Map<String, String> lowerDefaults = lowerKeys(defaults);
        Matcher m = FIELD.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            String replacement;
            if (lowerValues.containsKey(name) || lowerDefaults.containsKey(name)) {
                replacement = lowerValues.get(name);
                if (replacement == null || replacement.isEmpty()) {
                    replacement = lowerDefaults.getOrDefault(name, "");
                }
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Map<String, String> lowerKeys(Map<String, ?> map) {
        Map<String, String> result = new HashMap<>();
        if (map != null) {
            map.forEach((k, v) -> {
                if (k != null) {
                    result.putIfAbsent(k.toLowerCase(), v == null ? null : String.valueOf(v));
                }
            });
        }
        return result;
    }

    /**
     * Replaces generators and rotations in one left-to-right pass, drawing from rnd in that
     * order, so the result depends only on the text and the state of rnd.
     */
    public static String replaceRotate(String text, Random rnd) {
        if (text == null) {
            return null;
        }
        Matcher m = GENERATOR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String replacement = null;
            for (int g = 1; g <= 5 && replacement == null; g++) {
                if (m.group(g) != null) {
                    String alphabet = ALPHABETS[g - 1];
                    StringBuilder gen = new StringBuilder();
                    for (int n = Integer.parseInt(m.group(g)); n > 0; n--) {
                        gen.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
                    }
                    replacement = gen.toString();
                }
            }
            if (replacement == null) {
                String[] options = m.group(6).split("\\|", -1);
                replacement = options.length == 1 ? options[0] : options[rnd.nextInt(options.length)];
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces each short link placeholder (and [link] as link1) with the link on one domain
     * picked with rnd: "linkId.domain" with subdomains, else "domain/linkId". With linkIdOnly the
     * link id alone is written. Links without an id, or a message without domains, stay as they
     * are.
     */
    public static String replaceURLs(String text, List<String> domains, List<CampaignShortLink> shortLinks,
                                     Map<String, Pattern> patternCache, boolean linkIdOnly,
                                     boolean useSubdomain, Random rnd) {
        if (text == null || shortLinks == null || (!linkIdOnly && (domains == null || domains.isEmpty()))) {
            return text;
        }
        String domain = domains == null || domains.isEmpty() ? null : domains.get(rnd.nextInt(domains.size()));
        Map<String, String> links = new HashMap<>();
        for (CampaignShortLink link : shortLinks) {
            if (link.getPlaceholder() != null && link.getLinkId() != null) {
                links.put(link.getPlaceholder(), link.getLinkId());
            }
        }
        if (links.containsKey("link1")) {
            links.putIfAbsent("link", links.get("link1"));
        }
        for (Map.Entry<String, String> e : links.entrySet()) {
            String linkId = e.getValue();
            String url = linkIdOnly ? linkId : useSubdomain ? linkId + "." + domain : domain + "/" + linkId;
            Pattern p = patternCache.computeIfAbsent(e.getKey(),
                    k -> Pattern.compile("\\[" + Pattern.quote(k) + "\\]", Pattern.CASE_INSENSITIVE));
            text = p.matcher(text).replaceAll(Matcher.quoteReplacement(url));
        }
        return text;
    }

    /**
     * A stable id computed from the text alone: 32-bit FNV-1a of its UTF-8 bytes, made
     * non-negative. A null text counts as empty.
     */
    public static int generateTemplateId(String text) {
        int hash = 0x811c9dc5;
        for (byte b : (text == null ? "" : text).getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x01000193;
        }
        return hash & 0x7fffffff;
    }

    /**
     * Checks a generated template against the text it was made from. An empty list means valid.
     * A new id is added to usedTemplateIds; an id already there is a duplicate. Placeholders must
     * all come from the original, the original's link placeholders must all be kept, and any
     * bracket outside a token is an error.
     */
    public static List<String> validateTemplate(int templateId, String template, String original,
                                                Set<Integer> usedTemplateIds) {
        List<String> errors = new ArrayList<>();
        if (template == null || template.isBlank()) {
            errors.add("Template is empty.");
            return errors;
        }
        if (!usedTemplateIds.add(templateId)) {
            errors.add("Duplicate template.");
        }
        Set<String> used = placeholders(template);
        Set<String> allowed = placeholders(original);
        for (String name : used) {
            if (!allowed.contains(name)) {
                errors.add(String.format("Unknown placeholder [%s].", name));
            }
        }
        for (String name : allowed) {
            if (name.matches("link[1-9][0-9]*") && !used.contains(name)) {
                errors.add(String.format("Missing placeholder [%s].", name));
            }
        }
        Matcher m = TOKEN.matcher(template);
        int pos = 0;
        while (true) {
            boolean found = m.find();
            int end = found ? m.start() : template.length();
            for (int i = pos; i < end; i++) {
                char c = template.charAt(i);
                if (c == '[' || c == ']' || c == '{' || c == '}') {
                    errors.add(String.format("Unexpected '%c' at position %d.", c, i));
                }
            }
            if (!found) {
                break;
            }
            pos = m.end();
        }
        return errors;
    }

    // Lowercased placeholder names, with [link] counted as link1.
    private static Set<String> placeholders(String text) {
        Set<String> names = new LinkedHashSet<>();
        if (text != null) {
            Matcher m = FIELD.matcher(text);
            while (m.find()) {
                String name = m.group(1).toLowerCase();
                names.add(name.equals("link") ? "link1" : name);
            }
        }
        return names;
    }
}
