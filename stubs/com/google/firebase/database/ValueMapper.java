// Part of the stand-in for com.google.firebase.database (Firebase is not served by Maven Central):
// turns Java values into the stored tree and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored tree holds String, Boolean, Long, Double and TreeMap (String keys in KEY_ORDER) and
 * no nulls or empty maps. Lists are stored as maps with the keys "0", "1", ...
 *
 * <p>A plain Java object is stored as a map of its public getters (getX() or, for boolean, isX())
 * and public fields, leaving out those that java.* and android.* types declare. The key is the
 * name after get/is with its first letter lowercased, so getmTitle() gives "mTitle" and getType()
 * gives "type". @PropertyName on the getter, on the setter or on the field of the same name as
 * the property gives another key. Null values are left out. Reading back uses the no-argument constructor and the setters (setX with one
 * parameter) or public fields; keys without a setter are ignored, and numbers and booleans are
 * converted to the parameter type.
 */
final class ValueMapper {

    /**
     * Keys that are whole numbers in int range come first, by value, then the others by String
     * order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);
            if (intA != null && intB != null) {
                return intA.compareTo(intB);
            } else if (intA != null) {
                return -1;
            } else if (intB != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ValueMapper() {
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void checkKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // '/' is not refused here, so a Map key such as "a/b" reaches the tree as one key,
            // while Firebase rejects such keys.
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                throw new IllegalArgumentException("Invalid Firebase Database key: " + key);
            }
        }
    }

    static Object nodeAt(Object node, String[] path, int length) {
        for (int i = 0; i < length && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
        }
        return node;
    }

    /**
     * Returns a tree like node with value at path; the maps on the path are copied, all others
     * are shared.
     */
    static Object setAt(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        Object oldChild = node instanceof Map ? ((Map<?, ?>) node).get(path[index]) : null;
        if (value == null && oldChild == null) {
            return node;
        }
        Object newChild = setAt(oldChild, path, index + 1, value);
        TreeMap<String, Object> copy = newNode();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        if (newChild == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], newChild);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ----- Java value -> tree

    static Object toNode(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Character || value instanceof Enum) {
            // A Character is stored as a one-letter String, while Firebase refuses Characters.
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            // Short, Byte and any other Number type go through longValue() here (a BigDecimal
            // loses its fraction), while Firebase refuses numbers other than int, long, float and
            // double.
            return ((Number) value).longValue();
        }

        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are made with String.valueOf, so an Integer key 5 becomes "5", while
                // Firebase refuses maps with non-String keys.
                String key = String.valueOf(entry.getKey());
                checkKey(key);
                putChild(node, key, entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(index++), item);
            }
        } else if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays are not supported, use Lists instead");
        } else {
            Bean bean = bean(value.getClass());
            for (Map.Entry<String, Property> entry : bean.readable.entrySet()) {
                putChild(node, entry.getKey(), entry.getValue().get(value));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    // ----- tree -> Java value

    @SuppressWarnings("unchecked")
    static <T> T fromNode(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) {
            return null;
        }
        if (type == Object.class) {
            return toRaw(node);
        }
        if (type == String.class) {
            if (node instanceof Map) {
                throw cannotConvert(node, type);
            }
            // Numbers and booleans become their text here, for example Long 42 gives "42", while
            // Firebase refuses to read a non-String value as String.
            return node instanceof String ? node : String.valueOf(node);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            } else if (node instanceof Number) {
                // A number reads as true when nonzero, for example Long 0 gives false, while
                // Firebase reads only stored booleans as boolean.
                return ((Number) node).doubleValue() != 0;
            }
            throw cannotConvert(node, type);
        }
        if (isNumberType(type)) {
            return toNumber(node, type);
        }
        if (type.isEnum()) {
            if (!(node instanceof String)) {
                throw cannotConvert(node, type);
            }
            return enumValue(type, (String) node);
        }
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            // The raw tree is returned without converting elements, so a List<String> property can
            // receive Long or Map elements, while Firebase converts elements to the declared
            // generic type.
            Object raw = toRaw(node);
            if (!type.isInstance(raw)) {
                throw cannotConvert(node, type);
            }
            return raw;
        }
        if (!(node instanceof Map)) {
            throw cannotConvert(node, type);
        }
        Bean bean = bean(type);
        Object instance = bean.newInstance();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Property property = bean.writable.get(entry.getKey());
            // Keys with no setter or field are skipped silently, while Firebase logs a warning for
            // each.
            if (property != null) {
                property.set(instance, convert(entry.getValue(), property.type));
            }
        }
        return instance;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static boolean isNumberType(Class<?> type) {
        return type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Double.class || type == double.class || type == Float.class
                || type == float.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class || type == Number.class;
    }

    private static Object toNumber(Object node, Class<?> type) {
        Number number;
        if (node instanceof Number) {
            number = (Number) node;
        } else if (node instanceof Boolean) {
            // A Boolean reads as 1 or 0 here, while Firebase refuses it for a number type.
            number = ((Boolean) node) ? 1L : 0L;
        } else {
            throw cannotConvert(node, type);
        }
        if (type == Integer.class || type == int.class) {
            // No range check: Long 4294967296 gives int 0 through intValue(), while Firebase
            // throws for a value outside the int range.
            return number.intValue();
        } else if (type == Long.class || type == long.class) {
            return number.longValue();
        } else if (type == Double.class || type == double.class) {
            return number.doubleValue();
        } else if (type == Float.class || type == float.class) {
            return number.floatValue();
        } else if (type == Short.class || type == short.class) {
            return number.shortValue();
        } else if (type == Byte.class || type == byte.class) {
            return number.byteValue();
        }
        return number;
    }

    /**
     * A map whose keys are exactly 0..n-1 becomes a List, any other map a Map.
     */
    private static Object toRaw(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        // Only keys exactly 0..n-1 make a List here, so {"0","1","3"} stays a Map; Firebase also
        // makes a List when more than half the slots up to the highest index are filled, leaving
        // null in the gaps.
        boolean isList = true;
        int expected = 0;
        for (Object key : map.keySet()) {
            if (!String.valueOf(expected++).equals(key)) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object value : map.values()) {
                list.add(toRaw(value));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toRaw(entry.getValue()));
        }
        return result;
    }

    private static IllegalArgumentException cannotConvert(Object node, Class<?> type) {
        return new IllegalArgumentException("Can't convert " + node.getClass().getSimpleName()
                + " value " + node + " to " + type.getName());
    }

    // ----- properties of plain Java classes

    private static Bean bean(Class<?> type) {
        Bean bean = BEANS.get(type);
        if (bean == null) {
            bean = new Bean(type);
            BEANS.put(type, bean);
        }
        return bean;
    }

    private static String propertyName(String methodName, int prefixLength) {
        String name = methodName.substring(prefixLength);
        // Only the first letter is lowercased, so getURL() gives "uRL", while Firebase lowercases
        // every leading capital and gives "url".
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static final class Bean {
        final Class<?> type;
        final Map<String, Property> readable = new LinkedHashMap<>();
        final Map<String, Property> writable = new HashMap<>();

        Bean(Class<?> type) {
            this.type = type;
            // @PropertyName on fields of any visibility, by field name
            Map<String, String> fieldKeys = new HashMap<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    PropertyName annotation = field.getAnnotation(PropertyName.class);
                    if (annotation != null && !Modifier.isStatic(field.getModifiers())
                            && !fieldKeys.containsKey(field.getName())) {
                        fieldKeys.put(field.getName(), annotation.value());
                    }
                }
            }

            // getters; propertyKeys remembers property name -> key for the setters
            Map<String, String> propertyKeys = new HashMap<>();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                int prefix;
                if (name.startsWith("get") && name.length() > 3) {
                    prefix = 3;
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    prefix = 2;
                } else {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getReturnType() == void.class || isPlatformMethod(method)
                        || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String property = propertyName(name, prefix);
                String key = keyFor(method.getAnnotation(PropertyName.class), fieldKeys, property);
                propertyKeys.put(property, key);
                // When two getters give the same key the first one found is kept, while Firebase
                // throws on conflicting getters.
                if (!readable.containsKey(key)) {
                    readable.put(key, new Property(method, null, method.getReturnType()));
                }
            }

            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() <= 3
                        || Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 1
                        || isPlatformMethod(method) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String property = propertyName(name, 3);
                PropertyName annotation = method.getAnnotation(PropertyName.class);
                String key = annotation != null ? annotation.value()
                        : propertyKeys.containsKey(property) ? propertyKeys.get(property)
                        : keyFor(null, fieldKeys, property);
                if (!writable.containsKey(key)) {
                    writable.put(key, new Property(method, null, method.getParameterTypes()[0]));
                }
            }

            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                String key = keyFor(field.getAnnotation(PropertyName.class), fieldKeys, field.getName());
                if (!readable.containsKey(key)) {
                    readable.put(key, new Property(null, field, field.getType()));
                }
                if (!writable.containsKey(key) && !Modifier.isFinal(modifiers)) {
                    writable.put(key, new Property(null, field, field.getType()));
                }
            }
        }

        /**
         * Methods of Object and of platform interfaces (such as Parcelable.getStability()) are not
         * properties.
         */
        private static boolean isPlatformMethod(Method method) {
            String owner = method.getDeclaringClass().getName();
            return owner.startsWith("java.") || owner.startsWith("android.");
        }

        private static String keyFor(PropertyName annotation, Map<String, String> fieldKeys, String property) {
            if (annotation != null) {
                return annotation.value();
            }
            return fieldKeys.containsKey(property) ? fieldKeys.get(property) : property;
        }

        Object newInstance() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Class " + type.getName()
                        + " does not define a no-argument constructor");
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not create " + type.getName(), e);
            }
        }
    }

    private static final class Property {
        final Method method;
        final Field field;
        final Class<?> type;

        Property(Method method, Field field, Class<?> type) {
            this.method = method;
            this.field = field;
            this.type = type;
            if (method != null) {
                method.setAccessible(true);
            }
        }

        Object get(Object target) {
            try {
                return method != null ? method.invoke(target) : field.get(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not read " + describe(), e);
            }
        }

        void set(Object target, Object value) {
            if (value == null && type.isPrimitive()) {
                return;
            }
            try {
                if (method != null) {
                    method.invoke(target, value);
                } else {
                    field.set(target, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not write " + describe(), e);
            }
        }

        private String describe() {
            return method != null ? method.toString() : field.toString();
        }
    }
}
