/*
 * Base for path values held as one normalized string: surrounding spaces trimmed, repeated slashes
 * collapsed, trailing slashes dropped except for a lone '/'. Tokens come from splitting that
 * string on '/', and iteration, validation and getName all work from it; equality and hashing
 * compare it directly.
 */
package com.jalretia.lib.vfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BasePath<T> implements Iterable<String> {
    protected final String mPath;

    public BasePath(final String path) {
        mPath = normalize(path);
    }

    public RelativePath toRelative() {
        // Drops the first character, so '/a/b' gives 'a/b'.
        return new RelativePath(mPath.substring(1, mPath.length()));
    }

    private String normalize(String path) {
        path = path.trim();

        // Example: ' /a//b/ ' becomes '/a/b'.
        while (path.contains("//")) {
            path = path.replaceAll("//", "/");
        }
        // Trim last '/' char if present
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    public void validate() {
        for (String token: this) {
            if (StringUtils.containsAny(token, ZxVFS.ILLEGAL_CHARACTERS)) {
                throw new RuntimeException(toString() + " is not a valid path.");
            }
        }
    }

    public abstract T addChild(final String subName);

    @Override
    public String toString() {
        return mPath;
    }

    public String toStringWithTrailingSlash() {
        return mPath + "/";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Classes related as subtype in either direction may be equal when their strings match.
        if (o == null || !getClass().equals(o.getClass()) && !getClass().isAssignableFrom(o.getClass()) && !o.getClass().isAssignableFrom(getClass())) {
            return false;
        }

        final BasePath path = (BasePath) o;

        if (!mPath.equals(path.mPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public Iterator<String> iterator() {
        return getPathTokens().iterator();
    }

    public String getName() {
        int rIndex = mPath.lastIndexOf('/');
        if(rIndex >= 0) {
            // Root '/' is its own name; otherwise the text after the last '/' is returned, and a
            // path with no '/' is returned whole.
            if(mPath.length() == 1) {
                return mPath;
            } else {
                return mPath.substring(rIndex + 1, mPath.length());
            }
        } else {
            return mPath;
        }
    }

    public List<String> getPathTokens() {
        if(mPath.equals("/")) {
            return new ArrayList<String>() {{ add("/"); }};
        } else {
            ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(mPath.split("/")));

            // Splitting an absolute path yields an empty first token, removed here. Example:
            // '/a/b' splits to ['', 'a', 'b'] and becomes ['a', 'b'].
            if(mPath.startsWith("/")) {
                tokens.remove(0);
            }

            return tokens;
        }
    }
}
