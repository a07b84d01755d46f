/*
 * Matches and converts values between a declared type and the value a caller actually holds.
 * Primitive classes are first mapped to their wrappers through sBoxes, so int and Integer are
 * treated alike by isTypeMatched and convert. convert hands number-to-number work to
 * convertNumber. arrayEquals and valueEquals call each other to compare nested arrays, using
 * toObjectArray to turn primitive arrays into boxed ones. Parse failures are logged through MvLog
 * rather than thrown.
 */
package com.xiaomi.vip.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Type checks and value conversions between declared and actual classes.
 */
public class ReflectionUtils {
    /**
     * Filled once in the static block and only read afterwards. It holds the eight primitive
     * classes and no entry for void.
     */
    private static final Map<Class<?>, Class<?>> sBoxes = new HashMap<>();

    static {
        sBoxes.put(int.class, Integer.class);
        sBoxes.put(long.class, Long.class);
        sBoxes.put(short.class, Short.class);
        sBoxes.put(byte.class, Byte.class);
        sBoxes.put(float.class, Float.class);
        sBoxes.put(double.class, Double.class);
        sBoxes.put(boolean.class, Boolean.class);
        sBoxes.put(char.class, Character.class);
    }

    private ReflectionUtils() {
    }

    /**
     * Non-primitive classes come back unchanged: box(int.class) is Integer.class, and
     * box(String.class) is String.class.
     */
    private static Class<?> box(Class<?> cls) {
        final Class<?> boxed = sBoxes.get(cls);
        return boxed != null ? boxed : cls;
    }

    /**
     * True when a value of class actual may stand for declared: assignable, the same primitive or
     * boxed type, or widened (a Long accepts an Integer, a Double a Float).
     */
    public static boolean isTypeMatched(Class<?> declared, Class<?> actual) {
        // A null class on either side means no match rather than an exception.
        if (declared == null || actual == null) {
            return false;
        }
        final Class<?> d = box(declared);
        final Class<?> a = box(actual);
        // Example: declared long with actual Integer boxes to Long and Integer. They are not
        // assignable, but the Long/Integer widening rule matches. Declared int with actual Long
        // gives false, because narrowing is not accepted.
        return d.isAssignableFrom(a)
                || (d == Long.class && a == Integer.class)
                || (d == Double.class && a == Float.class);
    }

    /**
     * Converts value to cls: numbers between numeric types, text parsed into numbers and booleans,
     * anything into its text. Null when the value does not convert.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> cls) {
        // Boxing the target makes convert("5", int.class) behave like Integer.class and return an
        // Integer.
        final Class<?> target = box(cls);
        // A null value is returned as null without logging, and a value already of the target
        // class is returned as itself.
        if (value == null || target.isInstance(value)) {
            return (T) value;
        }
        if (target == String.class) {
            // Any non-null value converts to String through its own toString.
            return (T) value.toString();
        }
        try {
            if (value instanceof Number) {
                // Number-to-number conversion narrows or truncates as the primitive casts do:
                // convert(3.9, int.class) gives 3.
                return (T) convertNumber((Number) value, target);
            }
            if (value instanceof String) {
                // Surrounding whitespace is dropped, so " 42 " parses as 42.
                final String s = ((String) value).trim();
                if (target == Boolean.class) {
                    // Boolean.valueOf gives true only for "true" in any case. Any other text, such
                    // as "yes" or "1", gives false rather than null.
                    return (T) Boolean.valueOf(s);
                } else if (target == Integer.class || target == Long.class || target == Short.class
                        || target == Byte.class) {
                    // All whole-number targets parse through long and then narrow: "300" to byte
                    // gives 44 (300 − 256). "1.5" throws here and ends in null.
                    return (T) convertNumber(Long.parseLong(s), target);
                } else if (target == Float.class || target == Double.class) {
                    // "1e3" to Float parses to 1000.0 and then becomes 1000.0f.
                    return (T) convertNumber(Double.parseDouble(s), target);
                }
            }
        } catch (NumberFormatException e) {
            // Only parse failures are logged. Other pairs that do not convert, such as a Boolean
            // to Integer or any text to Character, fall through to null silently.
            MvLog.warn(ReflectionUtils.class, "cannot convert %s to %s", value, cls);
        }
        return null;
    }

    /**
     * Returns null for a target that is not one of the six numeric wrappers, such as Boolean or
     * Character.
     */
    private static Object convertNumber(Number n, Class<?> target) {
        if (target == Integer.class) {
            return n.intValue();
        } else if (target == Long.class) {
            return n.longValue();
        } else if (target == Double.class) {
            return n.doubleValue();
        } else if (target == Float.class) {
            return n.floatValue();
        } else if (target == Short.class) {
            return n.shortValue();
        } else if (target == Byte.class) {
            return n.byteValue();
        }
        return null;
    }

    /**
     * True for a class that needs an outer instance (a non-static nested, local or anonymous class).
     */
    public static boolean isInnerClass(Class<?> cls) {
        // Top-level classes return false because they have no enclosing class; static nested ones
        // fail the modifier test.
        return cls.getEnclosingClass() != null && !Modifier.isStatic(cls.getModifiers());
    }

    /**
     * Element by element; numbers are equal by value whatever their class, nested arrays compare
     * by content.
     */
    public static boolean arrayEquals(Object[] lhs, Object[] rhs) {
        // Also covers both arrays being null.
        if (lhs == rhs) {
            return true;
        }
        if (lhs == null || rhs == null || lhs.length != rhs.length) {
            return false;
        }
        for (int i = 0; i < lhs.length; i++) {
            if (!valueEquals(lhs[i], rhs[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object l, Object r) {
        if (l == null || r == null) {
            return l == r;
        }
        if (l instanceof Number && r instanceof Number) {
            final Number a = (Number) l;
            final Number b = (Number) r;
            // Both views must agree. Integer 1 and Long 1 are equal, while 1 and 1.5 share
            // longValue 1 but differ as doubles, so they are unequal.
            return a.longValue() == b.longValue() && a.doubleValue() == b.doubleValue();
        }
        if (l.getClass().isArray() && r.getClass().isArray()) {
            // Lets an int[] {1, 2} equal an Integer[] {1, 2}: both become boxed arrays whose
            // elements compare by value.
            return arrayEquals(toObjectArray(l), toObjectArray(r));
        }
        // An array compared with a non-array ends here and uses the array's identity-based equals.
        return l.equals(r);
    }

    /**
     * The elements of any array, primitive ones boxed; null for a non-array.
     */
    public static Object[] toObjectArray(Object array) {
        // Any reference array, String[] included, is returned as the same instance rather than
        // copied, so writes to the result reach the caller's array.
        if (array instanceof Object[]) {
            return (Object[]) array;
        }
        if (array == null || !array.getClass().isArray()) {
            return null;
        }
        // Only primitive arrays get here. Array.get boxes each element, so a long[] yields Long
        // values.
        final Object[] result = new Object[Array.getLength(array)];
        for (int i = 0; i < result.length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
