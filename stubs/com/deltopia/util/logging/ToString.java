// Stand-in for the maker's utility library (com.deltopia): a builder for log and exception texts.
package com.deltopia.util.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Builds a one-line description such as {@code "width=10, list=[a, b]"}. Formatting a value never
 * throws: if its {@code toString()} fails, its identity is printed instead.
 */
public final class ToString {

    /**
     * Marker for small value types whose own {@code toString()} is printed as is.
     */
    public interface IToStringSimple {
    }

    private final StringBuilder text = new StringBuilder();

    public ToString() {
    }

    /**
     * Appends the text as given.
     */
    public ToString append(String text) {
        this.text.append(text);
        return this;
    }

    /**
     * Appends a formatted value without a label.
     */
    public ToString append(Object value) {
        text.append(format(value));
        return this;
    }

    /**
     * Appends {@code name=value}; no {@code '='} is added when the name already ends in
     * {@code '='}, {@code ':'} or white space.
     */
    public ToString append(String name, Object value) {
        appendLabel(name);
        text.append(format(value));
        return this;
    }

    /**
     * Appends the label (none when null) and the identity of the object, class name and identity
     * hash. The object's own {@code toString()} is not called.
     */
    public ToString appendID(String name, Object obj) {
        appendLabel(name);
        text.append(identity(obj));
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }

    private void appendLabel(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        text.append(name);
        final char last = name.charAt(name.length() - 1);
        if (last != '=' && last != ':' && !Character.isWhitespace(last)) {
            text.append('=');
        }
    }

    private static String identity(Object obj) {
        if (obj == null) {
            return "null";
        }
        final String className = obj.getClass().getName();
        return className.substring(className.lastIndexOf('.') + 1) + '@'
               + Integer.toHexString(System.identityHashCode(obj));
    }

    private static String format(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            if (value instanceof Object[]) {
                return Arrays.deepToString((Object[]) value);
            }
            if (value.getClass().isArray()) {
                return formatPrimitiveArray(value);
            }
            if (value instanceof Collection) {
                return formatCollection((Collection<?>) value);
            }
            return String.valueOf(value);
        } catch (RuntimeException e) {
            return identity(value);
        }
    }

    private static String formatPrimitiveArray(Object array) {
        final int length = java.lang.reflect.Array.getLength(array);
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(java.lang.reflect.Array.get(array, i));
        }
        return sb.append(']').toString();
    }

    private static String formatCollection(Collection<?> collection) {
        final StringBuilder sb = new StringBuilder("[");
        final Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            final Object element = it.next();
            sb.append(element == collection ? "(this Collection)" : format(element));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
