/*
 * Wraps a map or list so that its content becomes text only when toString is called, for example
 * by a log call that formats its arguments. obtain makes a new wrapper each time and keeps a
 * reference to the container, so the text reflects the content at the moment of formatting.
 */
package com.xiaomi.vip.utils;

import java.util.List;
import java.util.Map;

/**
 * Log arguments that print a container's content only when the message is formatted.
 */
public class LogHelpers {

    private LogHelpers() {
    }

    public static class MapFormatter {
        private final Map<?, ?> mMap;

        private MapFormatter(Map<?, ?> map) {
            mMap = map;
        }

        public static MapFormatter obtain(Map<?, ?> map) {
            return new MapFormatter(map);
        }

        @Override
        public String toString() {
            if (mMap == null) {
                return "null";
            }
            final StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : mMap.entrySet()) {
                // Anything past the opening brace means an entry was already written, so a comma
                // goes first, giving {a=1, b=2}.
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    public static class ListFormatter {
        private final List<?> mList;
        private final String mSeparator;

        private ListFormatter(List<?> list, String separator) {
            mList = list;
            mSeparator = separator;
        }

        public static ListFormatter obtain(List<?> list, String separator) {
            return new ListFormatter(list, separator);
        }

        @Override
        public String toString() {
            if (mList == null) {
                return "null";
            }
            final StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < mList.size(); i++) {
                if (i > 0) {
                    // The separator goes only between elements: with ", " the result is [1, 2, 3],
                    // and an empty list gives [].
                    sb.append(mSeparator);
                }
                sb.append(mList.get(i));
            }
            return sb.append(']').toString();
        }
    }
}
