// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.util.PGobject;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Json;
import upm.commons.jdbc.annotation.Table;
import upm.commons.jdbc.annotation.Transient;

/**
 * Maps result-set rows to entity objects. Persistent fields are the non-static fields (superclass
 * fields included) that are neither @Transient nor Java-transient. The column is @Column's name,
 * otherwise the field name; labels are matched case-insensitively and fields without a column in
 * the row are left untouched. @Json fields hold JSON text: a String field keeps the text as it is,
 * any other type is parsed with Jackson into the field's generic type. Enums are stored as their
 * getValue() when they have one, otherwise as their name. SQL arrays fill array and List fields.
 */
public final class ResultSetMapper {
    static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private static final Set<Class<?>> TEMPORAL = Set.of(LocalDateTime.class, LocalDate.class, LocalTime.class,
            OffsetDateTime.class, Timestamp.class, java.sql.Date.class, java.sql.Time.class);

    private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<>();

    private ResultSetMapper() {
    }

    /**
     * Maps the current row of rs to a new instance of type, created with its no-arg constructor.
     */
    public static <T> T mapRow(ResultSet rs, Class<T> type) throws SQLException {
        Entity entity = entity(type);
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Integer> columns = new HashMap<>();
        for (int i = md.getColumnCount(); i >= 1; i--) {
            columns.put(md.getColumnLabel(i).toLowerCase(), i);
        }
        T obj = entity.newInstance(type);
        for (Prop p : entity.props) {
            Integer col = columns.get(p.column.toLowerCase());
            if (col != null) {
                p.set(obj, read(rs, col, p));
            }
        }
        return obj;
    }

    static Entity entity(Class<?> type) {
        return ENTITIES.computeIfAbsent(type, Entity::new);
    }

    static Object read(ResultSet rs, int col, Prop p) throws SQLException {
        Class<?> t = p.field.getType();
        if (p.json) {
            String text = rs.getString(col);
            if (text == null || t == String.class) {
                return text;
            }
            try {
                return JSON.readValue(text, JSON.getTypeFactory().constructType(p.field.getGenericType()));
            } catch (JsonProcessingException ex) {
                throw new SQLException("Cannot parse JSON of column " + p.column, ex);
            }
        }
        if (TEMPORAL.contains(t)) {
            return rs.getObject(col, t);
        }
        if (t == java.util.Date.class) {
            return rs.getTimestamp(col);
        }
        Object v = rs.getObject(col);
        if (v instanceof Array a) {
            try {
                v = a.getArray();
            } finally {
                a.free();
            }
        }
        return convert(v, t, p.field.getGenericType());
    }

    private static Object convert(Object v, Class<?> type, Type generic) throws SQLException {
        if (v == null) {
            return null;
        }
        Class<?> t = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
        if (t.isInstance(v)) {
            return v;
        }
        if (v instanceof PGobject pg) {
            v = pg.getValue();
        }
        if (v instanceof Number n) {
            if (t == Integer.class) return n.intValue();
            if (t == Long.class) return n.longValue();
            if (t == Double.class) return n.doubleValue();
            if (t == Float.class) return n.floatValue();
            if (t == Short.class) return n.shortValue();
            if (t == BigDecimal.class) return new BigDecimal(n.toString());
            if (t == Boolean.class) return n.intValue() != 0;
        }
        if (t == String.class) return v.toString();
        if (t == Boolean.class) return "t".equals(v) || "true".equals(v);
        if (t == UUID.class) return UUID.fromString(v.toString());
        if (t.isEnum()) return enumFromDb(t, v);
        if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            if (t.isArray()) {
                Class<?> comp = t.getComponentType();
                Object out = java.lang.reflect.Array.newInstance(comp, n);
                for (int i = 0; i < n; i++) {
                    java.lang.reflect.Array.set(out, i, convert(java.lang.reflect.Array.get(v, i), comp, comp));
                }
                return out;
            }
            if (t.isAssignableFrom(ArrayList.class)) {
                Class<?> comp = elementClass(generic);
                List<Object> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    out.add(convert(java.lang.reflect.Array.get(v, i), comp, comp));
                }
                return out;
            }
        }
        throw new SQLException("Cannot convert " + v.getClass().getName() + " to " + type.getName());
    }

    private static Class<?> elementClass(Type generic) {
        if (generic instanceof ParameterizedType pt && pt.getActualTypeArguments()[0] instanceof Class<?> c) {
            return c;
        }
        return Object.class;
    }

    private static Object enumFromDb(Class<?> t, Object v) throws SQLException {
        for (Object c : t.getEnumConstants()) {
            Object db = enumToDb((Enum<?>) c);
            boolean byOrdinal = db instanceof String && v instanceof Number;
            if (byOrdinal ? ((Enum<?>) c).ordinal() == ((Number) v).intValue() : String.valueOf(db).equals(v.toString())) {
                return c;
            }
        }
        throw new SQLException("No " + t.getName() + " for value " + v);
    }

    static Object enumToDb(Enum<?> e) {
        try {
            Method m = e.getDeclaringClass().getMethod("getValue");
            return m.invoke(e);
        } catch (ReflectiveOperationException ex) {
            return e.name();
        }
    }

    /**
     * Converts a field value to what is bound with setObject: JSON as a jsonb PGobject, enums by
     * enumToDb, arrays and collections as SQL arrays, java.util.Date as Timestamp.
     */
    static Object toDb(Connection connection, Prop p, Object v) throws SQLException {
        if (v == null) {
            return null;
        }
        if (p.json) {
            PGobject o = new PGobject();
            o.setType("jsonb");
            try {
                o.setValue(v instanceof String s ? s : JSON.writeValueAsString(v));
            } catch (JsonProcessingException ex) {
                throw new SQLException("Cannot write JSON of column " + p.column, ex);
            }
            return o;
        }
        if (v instanceof Enum<?> e) {
            return enumToDb(e);
        }
        if (v instanceof java.util.Date d && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)
                && !(v instanceof java.sql.Time)) {
            return new Timestamp(d.getTime());
        }
        Class<?> comp = null;
        Object[] items = null;
        if (v instanceof Collection<?> c) {
            comp = elementClass(p.field.getGenericType());
            items = c.toArray();
        } else if (v.getClass().isArray() && !(v instanceof byte[])) {
            comp = v.getClass().getComponentType();
            items = new Object[java.lang.reflect.Array.getLength(v)];
            for (int i = 0; i < items.length; i++) {
                items[i] = java.lang.reflect.Array.get(v, i);
            }
        }
        if (items == null) {
            return v;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Enum<?> e) {
                items[i] = enumToDb(e);
            }
        }
        return connection.createArrayOf(sqlType(comp), items);
    }

    private static String sqlType(Class<?> c) {
        if (c == int.class || c == Integer.class) return "int4";
        if (c == long.class || c == Long.class) return "int8";
        if (c == short.class || c == Short.class) return "int2";
        if (c == double.class || c == Double.class) return "float8";
        if (c == float.class || c == Float.class) return "float4";
        if (c == boolean.class || c == Boolean.class) return "bool";
        if (c == BigDecimal.class) return "numeric";
        if (c == UUID.class) return "uuid";
        return "varchar";
    }

    /**
     * Table name and persistent fields of an entity class.
     */
    static final class Entity {
        final String table;
        final List<Prop> props = new ArrayList<>();
        Prop id;

        Entity(Class<?> type) {
            Table t = type.getAnnotation(Table.class);
            table = t == null ? null : t.name();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Transient.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Prop p = new Prop(f);
                    props.add(p);
                    if (f.isAnnotationPresent(Id.class)) {
                        id = p;
                    }
                }
            }
        }

        String table() throws SQLException {
            if (table == null) {
                throw new SQLException("No @Table on entity");
            }
            return table;
        }

        <T> T newInstance(Class<T> type) throws SQLException {
            try {
                Constructor<T> c = type.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new SQLException("Cannot create " + type.getName(), ex);
            }
        }
    }

    /**
     * One persistent field and its column.
     */
    static final class Prop {
        final Field field;
        final String column;
        final boolean json;

        Prop(Field field) {
            this.field = field;
            Column c = field.getAnnotation(Column.class);
            this.column = c == null ? field.getName() : c.name();
            this.json = field.isAnnotationPresent(Json.class);
        }

        Object get(Object obj) throws SQLException {
            try {
                return field.get(obj);
            } catch (IllegalAccessException ex) {
                throw new SQLException("Cannot read field " + field.getName(), ex);
            }
        }

        void set(Object obj, Object value) throws SQLException {
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                field.set(obj, value);
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new SQLException("Cannot set field " + field.getName(), ex);
            }
        }
    }
}
