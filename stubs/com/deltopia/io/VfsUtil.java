// Stand-in for the maker's utility library (com.deltopia): tells VFS URIs from local paths.
package com.deltopia.io;

import java.util.regex.Pattern;

public final class VfsUtil {

    /**
     * A scheme of at least two characters, so a Windows drive letter such as {@code C:} is not one.
     */
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]+:");

    /**
     * Tells whether the text starts with a URI scheme ({@code file:}, {@code zip:}, {@code http:}
     * ...). False means a local path; null and empty text give false.
     */
    public static boolean hasVfsScheme(String uri) {
        return uri != null && SCHEME.matcher(uri).lookingAt();
    }

    private VfsUtil() {
    }
}
