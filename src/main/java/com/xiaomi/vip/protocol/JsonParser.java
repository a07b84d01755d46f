/*
 * Converts between objects and org.json values in both directions: toJsonValue walks an object
 * graph into JSONObject, JSONArray and scalars, and fromJsonValue walks a parsed value back into a
 * requested Type, using its generic arguments for collection and map contents. The public entry
 * points run parse, check the top-level kind and hand off to fromJsonValue, toCollection or toMap.
 * Beans are created through their no-argument constructor and handled superclass first, with
 * ProtocolField renaming a key.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ReflectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Maps objects to and from compact JSON through their public non-static fields, transient and
 * inherited ones included. A field hidden by a same-named subclass field is filled from the same
 * key. Parsing never throws: invalid input gives null, a value that does not fit its field is
 * left out.
 */
public class JsonParser {
    private static final String TAG = "JsonParser";

    private JsonParser() {
    }

    public static String toJson(Object obj) {
        try {
            // A bare String result is quoted so the output is JSON text: the string ab gives "ab",
            // an enum constant gives its quoted toString, and null gives null.
            final Object json = toJsonValue(obj);
            return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        } catch (Exception e) {
            MvLog.warn(TAG, "toJson failed for %s, %s", obj, e);
            return null;
        }
    }

    public static String toJsonObject(Object obj) {
        return toJson(obj);
    }

    public static String toJsonArray(Object[] array) {
        return toJson(array);
    }

    public static <T> T parseJsonObject(String json, Class<T> cls) {
        final Object value = parse(json);
        return value instanceof JSONObject ? cls.cast(fromJsonValue(value, cls)) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseJsonArrayAsList(String json, Class<T> cls) {
        final Object value = parse(json);
        return value instanceof JSONArray ? (List<T>) toCollection((JSONArray) value, List.class, cls) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] parseJsonArray(String json, Class<T> cls) {
        final Object value = parse(json);
        // Array.newInstance(cls, 0).getClass() is the class T[], so fromJsonValue's array branch
        // builds a typed array of the JSON array's length.
        return value instanceof JSONArray
                ? (T[]) fromJsonValue(value, Array.newInstance(cls, 0).getClass()) : null;
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> parseJsonMap(String json, Class<V> valueCls) {
        final Object value = parse(json);
        return value instanceof JSONObject ? (Map<String, V>) (Map) toMap((JSONObject) value, String.class, valueCls) : null;
    }

    public static boolean isJsonValid(String json) {
        final Object value = parse(json);
        return value instanceof JSONObject || value instanceof JSONArray;
    }

    public static boolean isEmptyJson(String json) {
        if (json == null) {
            return true;
        }
        // Whitespace is removed first, so "{ }" counts as empty; the text is not parsed, so any
        // other form, valid or not, is not empty.
        final String s = json.replaceAll("\\s", "");
        return s.isEmpty() || "{}".equals(s) || "[]".equals(s) || "null".equals(s);
    }

    public static boolean isJsonArray(String json) {
        return parse(json) instanceof JSONArray;
    }

    /**
     * The element at index converted to cls; throws when it is missing or does not convert.
     */
    public static Object getValue(JSONArray array, int index, Class cls) throws Exception {
        final Object element = array.get(index);
        final Object value = fromJsonValue(element, cls);
        // A JSON null element converts to null legitimately; any other null means the conversion
        // failed. JSONArray.get already throws for an index out of range.
        if (value == null && element != JSONObject.NULL) {
            throw new ClassCastException(element + " is not a " + cls);
        }
        return value;
    }

    private static Object parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // nextValue reads one value, so a top-level string, number or boolean comes back as is
            // and the callers check for JSONObject or JSONArray.
            return new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isMapped(Field f) {
        final int mod = f.getModifiers();
        return Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !f.isSynthetic();
    }

    private static String nameOf(Field f) {
        final ProtocolField pf = f.getAnnotation(ProtocolField.class);
        return pf != null ? pf.name() : f.getName();
    }

    /**
     * Classes from the top of the hierarchy down, so that a subclass field's value wins on output.
     */
    private static List<Class<?>> hierarchy(Class<?> cls) {
        final List<Class<?>> list = new ArrayList<>();
        // Each class goes to the front, so for C extends B extends A the list is A, B, C; Object
        // and interfaces never appear.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            list.add(0, c);
        }
        return list;
    }

    private static Object toJsonValue(Object obj) throws Exception {
        if (obj == null) {
            return JSONObject.NULL;
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof JSONObject || obj instanceof JSONArray) {
            return obj;
        } else if (obj instanceof Character || obj instanceof Enum) {
            return obj.toString();
        } else if (obj.getClass().isArray()) {
            final JSONArray array = new JSONArray();
            for (int i = 0, n = Array.getLength(obj); i < n; i++) {
                array.put(toJsonValue(Array.get(obj, i)));
            }
            return array;
        } else if (obj instanceof Collection) {
            final JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) obj) {
                array.put(toJsonValue(o));
            }
            return array;
        } else if (obj instanceof Map) {
            final JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null" and keys with the
                // same text overwrite one another.
                json.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
            }
            return json;
        }
        final JSONObject json = new JSONObject();
        for (Class<?> c : hierarchy(obj.getClass())) {
            for (Field f : c.getDeclaredFields()) {
                if (isMapped(f)) {
                    f.setAccessible(true);
                    final Object value = f.get(obj);
                    // A null field removes the key rather than writing JSON null, which also drops
                    // a superclass value under the same name: with A.id = 5 and a hiding B.id =
                    // null, the output has no id.
                    if (value == null) {
                        json.remove(nameOf(f));
                    } else {
                        json.put(nameOf(f), toJsonValue(value));
                    }
                }
            }
        }
        return json;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        return Object.class;
    }

    private static Type typeArg(Type type, int index) {
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /**
     * The JSON value as the given type, or null when it does not fit.
     */
    private static Object fromJsonValue(Object json, Type type) {
        final Class<?> cls = rawClass(type);
        if (json == null || json == JSONObject.NULL) {
            return null;
        } else if (cls == Object.class) {
            return json instanceof JSONObject ? toMap((JSONObject) json, String.class, Object.class)
                    : json instanceof JSONArray ? toCollection((JSONArray) json, List.class, Object.class) : json;
        } else if (cls.isInstance(json)) {
            return json;
        } else if (cls == String.class) {
            // Any value becomes its text for a String, so an object or array becomes its JSON text
            // and the number 5 becomes "5".
            return json.toString();
        } else if (cls.isPrimitive() || Number.class.isAssignableFrom(cls) || cls == Boolean.class) {
            // An object or array cannot fill a number or Boolean and gives null, which toObject
            // then leaves unset for a primitive field.
            return json instanceof JSONObject || json instanceof JSONArray ? null : ReflectionUtils.convert(json, cls);
        } else if (cls == char.class || cls == Character.class) {
            final String s = json.toString();
            // A Character takes the first character of the text, so "abc" gives 'a' and an empty
            // string gives null.
            return s.isEmpty() ? null : s.charAt(0);
        } else if (cls.isEnum()) {
            // Constants match by toString, as toJsonValue writes them, not by name(); no match
            // gives null.
            for (Object constant : cls.getEnumConstants()) {
                if (constant.toString().equals(json.toString())) {
                    return constant;
                }
            }
            return null;
        } else if (json instanceof JSONArray) {
            if (cls.isArray()) {
                final JSONArray array = (JSONArray) json;
                final Object result = Array.newInstance(cls.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    final Object value = fromJsonValue(array.opt(i), cls.getComponentType());
                    if (value != null) {
                        Array.set(result, i, value);
                    }
                }
                return result;
            }
            return Collection.class.isAssignableFrom(cls) ? toCollection((JSONArray) json, cls, typeArg(type, 0)) : null;
        } else if (json instanceof JSONObject) {
            // A JSONObject becomes a map only for a Map type; any other class is built as a bean
            // by toObject.
            return Map.class.isAssignableFrom(cls)
                    ? toMap((JSONObject) json, typeArg(type, 0), typeArg(type, 1))
                    : toObject((JSONObject) json, cls);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> toCollection(JSONArray array, Class<?> cls, Type elementType) {
        // A supertype of ArrayList such as List, Collection or Iterable gets an ArrayList, and a
        // supertype of LinkedHashSet such as Set or HashSet gets a LinkedHashSet. Any other class,
        // such as TreeSet, is made through newInstance and gives null when that fails.
        final Collection<Object> result = cls.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                : cls.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>() : (Collection<Object>) newInstance(cls);
        if (result != null) {
            for (int i = 0; i < array.length(); i++) {
                // Unconvertible and null elements are added as null, so a list keeps the JSON
                // array's size.
                result.add(fromJsonValue(array.opt(i), elementType));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> toMap(JSONObject json, Type keyType, Type valueType) {
        final Map<Object, Object> result = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            final String key = it.next();
            // Keys go through fromJsonValue with the key type too, so for Map<Integer, V> a key
            // such as "7" is handed to ReflectionUtils.convert.
            result.put(fromJsonValue(key, keyType), fromJsonValue(json.opt(key), valueType));
        }
        return result;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            // setAccessible lets a private no-argument constructor work; a class with no such
            // constructor, such as a non-static inner class, gives null.
            final Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            MvLog.warn(TAG, "cannot create %s, %s", cls, e);
            return null;
        }
    }

    /**
     * Fills every mapped field whose name is a key, hidden superclass fields included; unknown
     * keys are ignored.
     */
    private static Object toObject(JSONObject json, Class<?> cls) {
        final Object obj = newInstance(cls);
        if (obj == null) {
            return null;
        }
        for (Class<?> c : hierarchy(cls)) {
            for (Field f : c.getDeclaredFields()) {
                final String name = nameOf(f);
                // Final fields and absent keys keep whatever the constructor set.
                if (!isMapped(f) || Modifier.isFinal(f.getModifiers()) || !json.has(name)) {
                    continue;
                }
                final Object value = fromJsonValue(json.opt(name), f.getGenericType());
                // A null for a primitive field is skipped, so the field keeps its value instead of
                // Field.set failing; a reference field takes the null, so a JSON null clears it.
                if (value != null || !f.getType().isPrimitive()) {
                    try {
                        f.setAccessible(true);
                        f.set(obj, value);
                    } catch (Exception e) {
                        MvLog.warn(TAG, "cannot set %s.%s, %s", cls.getSimpleName(), name, e);
                    }
                }
            }
        }
        return obj;
    }
}
