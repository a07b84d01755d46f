/*
 * Static helpers that treat a null array, collection, map, string or JSONArray as empty, so
 * callers can test size or bounds without null checks. hasData, isEmpty, getSize and isOutOfBound
 * give the same answer for null as for an empty container. The list comparison is built on
 * getSize.
 */
package com.xiaomi.vip.utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Null-safe size checks and small helpers for arrays, collections and maps.
 */
public class ContainerUtil {

    /**
     * Decides whether two elements at the same index differ; the two lists may hold different
     * element types.
     */
    public interface ElementComparator<L, R> {
        boolean isDifferent(L lhs, R rhs);
    }

    private ContainerUtil() {
    }

    public static <K, V> Map<K, V> createMap(int initialCapacity) {
        // A negative capacity becomes 0 instead of making HashMap throw.
        return new HashMap<>(Math.max(initialCapacity, 0));
    }

    /**
     * A map that holds the given count of entries without growing.
     */
    public static <K, V> Map<K, V> createMapWithCapacity(int count) {
        // For 12 entries this asks for 12 * 4 / 3 + 1 = 17, which at the default 0.75 load factor
        // allows 12.75 entries before a resize.
        return new HashMap<>(Math.max(count, 0) * 4 / 3 + 1);
    }

    public static boolean hasData(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean hasData(long[] array) {
        return array != null && array.length > 0;
    }

    public static boolean hasData(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasData(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean hasData(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean hasData(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static boolean isEmpty(Object[] array) {
        return !hasData(array);
    }

    public static boolean isEmpty(long[] array) {
        return !hasData(array);
    }

    public static boolean isEmpty(int[] array) {
        // Written out directly because there is no int[] overload of hasData.
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return !hasData(c);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return !hasData(map);
    }

    public static boolean isEmpty(CharSequence s) {
        return !hasData(s);
    }

    public static int getSize(Object[] array) {
        return array != null ? array.length : 0;
    }

    public static int getSize(int[] array) {
        return array != null ? array.length : 0;
    }

    public static int getSize(boolean[] array) {
        return array != null ? array.length : 0;
    }

    public static int getSize(Collection<?> c) {
        return c != null ? c.size() : 0;
    }

    public static boolean isOutOfBound(int index, Object[] array) {
        // An index is out of bound when it is negative or at or past the size, so every index is
        // out of bound for a null or empty array.
        return index < 0 || index >= getSize(array);
    }

    public static boolean isOutOfBound(int index, List<?> list) {
        return index < 0 || index >= getSize(list);
    }

    public static boolean isOutOfBound(int index, long[] array) {
        return index < 0 || array == null || index >= array.length;
    }

    public static boolean contains(String[] array, String s) {
        if (array != null) {
            for (String item : array) {
                // A null entry matches only a null s; all other entries are compared with equals.
                if (item == null ? s == null : item.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        // Presized to the array length. A null array yields an empty, modifiable list.
        final ArrayList<T> list = new ArrayList<>(getSize(array));
        if (array != null) {
            Collections.addAll(list, array);
        }
        return list;
    }

    /**
     * The first positive value, or 0 when there is none.
     */
    public static int getFirstPositive(int... values) {
        // An empty or omitted vararg returns 0. For example, getFirstPositive(0, -3, 5, 7) returns
        // 5.
        for (int v : values) {
            if (v > 0) {
                return v;
            }
        }
        return 0;
    }

    /**
     * The first value not less than min, or min when there is none.
     */
    public static float getFirstNoLessThan(float min, float... values) {
        // getFirstNoLessThan(1.5f, 0.5f, 2f, 3f) returns 2. When no value qualifies, min itself is
        // returned.
        for (float v : values) {
            if (v >= min) {
                return v;
            }
        }
        return min;
    }

    /**
     * Different when the sizes differ (null counts as empty) or the comparator finds a pair at the
     * same position different.
     */
    public static <L, R> boolean isListDifferent(List<L> lhs, List<R> rhs, ElementComparator<L, R> comparator) {
        final int size = getSize(lhs);
        // A null list and an empty list both have size 0, so they are not different, and the loop
        // never touches the null.
        if (size != getSize(rhs)) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            // Stops at the first pair the comparator reports as different.
            if (comparator.isDifferent(lhs.get(i), rhs.get(i))) {
                return true;
            }
        }
        return false;
    }
}
