// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Mongo-style filters: parsed from their JSON text into items, written back as JSON, and rendered
 * as a SQL boolean expression whose values are all "?" binds. Field names must be plain SQL
 * identifiers.
 */
public final class MongoFilter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
    private static final Set<String> LOGICAL = Set.of("$and", "$or", "$nor", "$not");
    private static final Map<String, String> SCALAR_OPS = Map.of(
            "$eq", "=", "$ne", "<>", "$gt", ">", "$gte", ">=", "$lt", "<", "$lte", "<=",
            "$like", "like", "$ilike", "ilike", "$regex", "~");

    private MongoFilter() {
    }

    public static class MongoFilterException extends Exception {
        public MongoFilterException(String message) {
            super(message);
        }

        public MongoFilterException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public abstract static class MongoFilterItem {
        abstract JsonNode toJson();

        public String toJsonString() {
            try {
                return MAPPER.writeValueAsString(toJson());
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException("Cannot write filter.", ex);
            }
        }
    }

    /**
     * One condition on one field, written {"field":{"$op":value}}.
     */
    @Getter
    public static class FilterComparison extends MongoFilterItem {
        private final String field;
        private final String operator;
        private final Object value;

        public FilterComparison(String field, String operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        @Override
        JsonNode toJson() {
            ObjectNode node = MAPPER.createObjectNode();
            node.putObject(field).set(operator, MAPPER.valueToTree(value));
            return node;
        }
    }

    /**
     * $and, $or, $nor or $not over items, written {"$op":[item,...]}. The list is kept by
     * reference, so items added to it later are part of the filter.
     */
    @Getter
    public static class FilterLogical extends MongoFilterItem {
        private final String operator;
        private final List<MongoFilterItem> items;

        public FilterLogical(String operator, List<MongoFilterItem> items) {
            this.operator = operator;
            this.items = items;
        }

        @Override
        JsonNode toJson() {
            ObjectNode node = MAPPER.createObjectNode();
            ArrayNode array = node.putArray(operator);
            items.forEach(i -> array.add(i.toJson()));
            return node;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class PGFormatterResult {
        private final String sql;
        private final List<Object> bind;
    }

    /**
     * Renders one comparison itself, or returns null to leave it to the default rendering.
     */
    public interface FieldRenderer {
        PGFormatterResult render(FilterComparison comparison) throws MongoFilterException;
    }

    /**
     * Parses the JSON text of a filter. An empty object gives null. When allowedFields is not
     * null, any other field name is rejected.
     */
    public static MongoFilterItem processMangoFilterString(String filter, Collection<String> allowedFields)
            throws MongoFilterException {
        JsonNode root;
        try {
            root = MAPPER.readTree(filter);
        } catch (JsonProcessingException ex) {
            throw new MongoFilterException("Invalid filter JSON: " + ex.getOriginalMessage(), ex);
        }
        if (root == null || !root.isObject()) {
            throw new MongoFilterException("Filter must be a JSON object.");
        }
        return root.isEmpty() ? null : parseObject(root, allowedFields);
    }

    private static MongoFilterItem parseObject(JsonNode node, Collection<String> allowedFields)
            throws MongoFilterException {
        if (!node.isObject()) {
            throw new MongoFilterException("Filter condition must be an object: " + node);
        }
        List<MongoFilterItem> items = new ArrayList<>();
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            String key = e.getKey();
            if (LOGICAL.contains(key)) {
                List<MongoFilterItem> children = new ArrayList<>();
                if (e.getValue().isArray()) {
                    for (JsonNode child : e.getValue()) {
                        addIfNotNull(children, child.isObject() && child.isEmpty() ? null : parseObject(child, allowedFields));
                    }
                } else if (key.equals("$not")) {
                    children.add(parseObject(e.getValue(), allowedFields));
                } else {
                    throw new MongoFilterException(key + " needs an array.");
                }
                items.add(new FilterLogical(key, children));
            } else if (key.startsWith("$")) {
                throw new MongoFilterException("Unknown operator: " + key);
            } else {
                checkField(key);
                if (allowedFields != null && !allowedFields.contains(key)) {
                    throw new MongoFilterException("Unknown filter field: " + key);
                }
                items.add(parseField(key, e.getValue()));
            }
        }
        return items.size() == 1 ? items.get(0) : new FilterLogical("$and", items);
    }

    private static MongoFilterItem parseField(String field, JsonNode node) throws MongoFilterException {
        if (!node.isObject()) {
            return new FilterComparison(field, "$eq", toValue(node));
        }
        List<MongoFilterItem> items = new ArrayList<>();
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            if (e.getKey().equals("$not")) {
                items.add(new FilterLogical("$not", List.of(parseField(field, e.getValue()))));
            } else {
                checkOperator(e.getKey());
                items.add(new FilterComparison(field, e.getKey(), toValue(e.getValue())));
            }
        }
        if (items.isEmpty()) {
            throw new MongoFilterException("No condition for field " + field);
        }
        return items.size() == 1 ? items.get(0) : new FilterLogical("$and", items);
    }

    private static Object toValue(JsonNode node) throws MongoFilterException {
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode n : node) {
                if (n.isContainerNode()) {
                    throw new MongoFilterException("Nested value not supported: " + node);
                }
                list.add(toValue(n));
            }
            return list;
        }
        if (node.isObject()) {
            throw new MongoFilterException("Object value not supported: " + node);
        }
        if (node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isInt()) {
            return node.intValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        return node.asText();
    }

    private static void addIfNotNull(List<MongoFilterItem> list, MongoFilterItem item) {
        if (item != null) {
            list.add(item);
        }
    }

    private static void checkField(String field) throws MongoFilterException {
        if (field == null || !IDENTIFIER.matcher(field).matches()) {
            throw new MongoFilterException("Invalid filter field: " + field);
        }
    }

    private static void checkOperator(String op) throws MongoFilterException {
        if (!SCALAR_OPS.containsKey(op) && !op.equals("$in") && !op.equals("$nin") && !op.equals("$exists")) {
            throw new MongoFilterException("Unknown operator: " + op);
        }
    }

    public static PGFormatterResult mongoFilterToString(MongoFilterItem item) throws MongoFilterException {
        return mongoFilterToString(item, null);
    }

    /**
     * Renders the filter as a SQL boolean expression without "where". Every value is a "?" bind,
     * lists expanded one bind per element.
     */
    public static PGFormatterResult mongoFilterToString(MongoFilterItem item, FieldRenderer renderer)
            throws MongoFilterException {
        List<Object> binds = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        render(item, renderer, sql, binds);
        return new PGFormatterResult(sql.toString(), binds);
    }

    private static void render(MongoFilterItem item, FieldRenderer renderer, StringBuilder sql, List<Object> binds)
            throws MongoFilterException {
        if (item instanceof FilterLogical logical) {
            String op = logical.getOperator();
            if (!LOGICAL.contains(op)) {
                throw new MongoFilterException("Unknown logical operator: " + op);
            }
            List<MongoFilterItem> items = logical.getItems();
            if (items.isEmpty()) {
                sql.append(op.equals("$or") ? "false" : op.equals("$not") ? "false" : "true");
                return;
            }
            boolean negate = op.equals("$nor") || op.equals("$not");
            sql.append(negate ? "not (" : "(");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sql.append(op.equals("$and") || op.equals("$not") ? " and " : " or ");
                }
                render(items.get(i), renderer, sql, binds);
            }
            sql.append(")");
        } else if (item instanceof FilterComparison comparison) {
            checkField(comparison.getField());
            PGFormatterResult custom = renderer == null ? null : renderer.render(comparison);
            if (custom != null) {
                sql.append(custom.getSql());
                binds.addAll(custom.getBind());
            } else {
                renderComparison(comparison, sql, binds);
            }
        } else {
            throw new MongoFilterException("Unknown filter item: " + item);
        }
    }

    private static void renderComparison(FilterComparison c, StringBuilder sql, List<Object> binds)
            throws MongoFilterException {
        String field = c.getField();
        String op = c.getOperator();
        Object value = c.getValue();
        checkOperator(op);
        if (op.equals("$in") || op.equals("$nin")) {
            if (!(value instanceof Collection<?> list)) {
                throw new MongoFilterException(op + " needs a list for field " + field);
            }
            if (list.isEmpty()) {
                sql.append(op.equals("$in") ? "false" : "true");
                return;
            }
            sql.append(field).append(op.equals("$in") ? " in (" : " not in (");
            int i = 0;
            for (Object v : list) {
                checkScalar(field, v);
                sql.append(i++ > 0 ? ", ?" : "?");
                binds.add(v);
            }
            sql.append(")");
        } else if (op.equals("$exists")) {
            if (!(value instanceof Boolean exists)) {
                throw new MongoFilterException("$exists needs true or false for field " + field);
            }
            sql.append(field).append(exists ? " is not null" : " is null");
        } else if (value == null && (op.equals("$eq") || op.equals("$ne"))) {
            sql.append(field).append(op.equals("$eq") ? " is null" : " is not null");
        } else {
            if (value == null) {
                throw new MongoFilterException(op + " needs a value for field " + field);
            }
            checkScalar(field, value);
            sql.append(field).append(' ').append(SCALAR_OPS.get(op)).append(" ?");
            binds.add(value);
        }
    }

    private static void checkScalar(String field, Object v) throws MongoFilterException {
        if (!(v instanceof String || v instanceof Number || v instanceof Boolean)) {
            throw new MongoFilterException("Unsupported value for field " + field + ": " + v);
        }
    }
}
