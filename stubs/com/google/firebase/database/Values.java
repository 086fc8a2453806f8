/* Stand-in for Firebase Realtime Database (com.google.firebase.database): how values are stored and
   read back. Stored form: String, Boolean, Long, Double, or a TreeMap in Firebase key order (never
   empty, never mutated once in the tree). Model objects map through public fields and bean
   getters/setters; a subclass field wins over the one it hides; whole numbers are stored as Long. */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Values {
    private static final Pattern INTEGER_KEY = Pattern.compile("-?\\d{1,10}");

    /** Firebase child order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) {
            int c = ia.compareTo(ib);
            return c != 0 ? c : a.compareTo(b);
        }
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Values() {
    }

    private static Integer intKey(String key) {
        if (!INTEGER_KEY.matcher(key).matches()) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            checkKey(s, path);
            out.add(s);
        }
        return Collections.unmodifiableList(out);
    }

    private static void checkKey(String key, String where) {
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                throw new DatabaseException("Invalid Firebase Database path: " + where
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value (stored form, null = delete) at path[from..]; empty maps vanish. */
    static Object put(Object node, List<String> path, int from, Object value) {
        if (from == path.size()) return value;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(from);
        Object child = put(map.get(key), path, from + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    // ---- writing: app value -> stored form

    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number n) return storedNumber(n);
        if (value instanceof Enum<?> e) return e.name();
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String key)) {
                    throw new DatabaseException("Only Maps with String keys can be stored, not " + e.getKey());
                }
                putStored(map, key, e.getValue());
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection<?> c) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object item : c) putStored(map, String.valueOf(i++), item);
            return map.isEmpty() ? null : map;
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Arrays can't be stored, use a List instead");
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : beanProperties(value).entrySet()) putStored(map, e.getKey(), e.getValue());
        return map.isEmpty() ? null : map;
    }

    private static void putStored(Map<String, Object> map, String key, Object value) {
        if (key.isEmpty() || key.contains("/")) {
            throw new DatabaseException("Invalid key in the stored object: '" + key + "'");
        }
        checkKey(key, key);
        Object stored = toStored(value);
        if (stored != null) map.put(key, stored);
    }

    private static Object storedNumber(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) <= 9007199254740992.0) return (long) d;
        return d;
    }

    /** Public bean getters (getX/isX) and public fields; getters first, then fields from the subclass up. */
    private static Map<String, Object> beanProperties(Object bean) {
        Map<String, Object> props = new LinkedHashMap<>();
        try {
            // Annotations are not read here, so @Exclude, @PropertyName and @IgnoreExtraProperties
            // change nothing in this stub, whereas Firebase's class mapper honors them when it
            // serializes an object.
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
                        || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
                String n = m.getName();
                boolean isBoolean = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
                String name = n.startsWith("get") ? propertyName(n, 3) : n.startsWith("is") && isBoolean ? propertyName(n, 2) : null;
                if (name == null || props.containsKey(name)) continue;
                m.setAccessible(true);
                props.put(name, m.invoke(bean));
            }
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isTransient(mod)
                            || props.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    props.put(f.getName(), f.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read the properties of " + bean.getClass().getName(), e);
        }
        return props;
    }

    /** getAppURL -> appURL, getURL -> url, isSubmitted -> submitted. */
    private static String propertyName(String method, int prefix) {
        if (method.length() == prefix) return null;
        char[] chars = method.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    // ---- reading: stored form -> app value

    /** Like the SDK's getValue(): Map (HashMap), List (when the keys are array indexes), Long, Double, String, Boolean. */
    static Object toJava(Object node) {
        if (!(node instanceof Map<?, ?> map)) return node;
        int max = -1;
        boolean indexes = true;
        for (Object k : map.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) {
                indexes = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (indexes && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) list.set(intKey((String) e.getKey()), toJava(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return toJava(node);
        if (raw == String.class) return expect(node, String.class, raw);
        if (raw == Boolean.class || raw == boolean.class) return expect(node, Boolean.class, raw);
        if (raw == Long.class || raw == long.class) return number(node, raw, Long.MIN_VALUE, Long.MAX_VALUE).longValue();
        if (raw == Integer.class || raw == int.class) return number(node, raw, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue();
        if (raw == Short.class || raw == short.class) return number(node, raw, Short.MIN_VALUE, Short.MAX_VALUE).shortValue();
        if (raw == Byte.class || raw == byte.class) return number(node, raw, Byte.MIN_VALUE, Byte.MAX_VALUE).byteValue();
        if (raw == Double.class || raw == double.class) return number(node, raw, -Double.MAX_VALUE, Double.MAX_VALUE).doubleValue();
        if (raw == Float.class || raw == float.class) return number(node, raw, -Double.MAX_VALUE, Double.MAX_VALUE).floatValue();
        if (raw.isEnum()) return enumValue(raw, expect(node, String.class, raw));
        if (!(node instanceof Map) && raw.isInstance(node)) return node;
        Type[] args = type instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[0];
        if (Map.class.isAssignableFrom(raw)) {
            Map<?, ?> map = expect(node, Map.class, raw);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), convert(e.getValue(), args.length == 2 ? args[1] : Object.class));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(toJava(node) instanceof List<?> list)) throw mismatch(node, raw);
            List<Object> out = new ArrayList<>();
            Map<?, ?> map = (Map<?, ?>) node;
            for (int i = 0; i < list.size(); i++) out.add(convert(map.get(String.valueOf(i)), args.length == 1 ? args[0] : Object.class));
            return out;
        }
        return bean(expect(node, Map.class, raw), raw);
    }

    private static Object bean(Map<?, ?> map, Class<?> cls) {
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method m : cls.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && !m.isBridge() && m.getName().startsWith("set")) {
                    setters.putIfAbsent(propertyName(m.getName(), 3), m);
                }
            }
            // A key that matches no setter and no public field is dropped silently in this stub;
            // Firebase's mapper logs a warning for it unless the class carries
            // @IgnoreExtraProperties.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = setters.get(key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = publicField(cls, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't fill an object of " + cls.getName(), e);
        }
    }

    /** The most derived public instance field of that name (a subclass field hides its superclass's). */
    private static Field publicField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(name) && Modifier.isPublic(mod) && !Modifier.isStatic(mod)
                        && !Modifier.isFinal(mod) && !Modifier.isTransient(mod)) return f;
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) return c;
        if (type instanceof ParameterizedType p) return (Class<?>) p.getRawType();
        return Object.class;
    }

    private static <T> T expect(Object node, Class<T> kind, Class<?> target) {
        if (!kind.isInstance(node)) throw mismatch(node, target);
        return kind.cast(node);
    }

    private static Number number(Object node, Class<?> target, double min, double max) {
        Number n = expect(node, Number.class, target);
        if (n.doubleValue() < min || n.doubleValue() > max) {
            throw new DatabaseException("Numeric value out of " + target.getSimpleName() + " range: " + n);
        }
        return n;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> cls, String name) {
        try {
            return Enum.valueOf((Class) cls, name);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + name + "\"");
        }
    }

    private static DatabaseException mismatch(Object node, Class<?> target) {
        Object shown = node instanceof Map ? "Map" : node.getClass().getName();
        return new DatabaseException("Failed to convert a value of type " + shown + " to " + target.getName());
    }
}
