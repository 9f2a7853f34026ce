/*
 * Absolute path value: BasePath normalizes the string, then validate rejects illegal characters
 * and any path not starting with '/' (or, on Windows, not absolute per java.io.File). Children and
 * parents are built as new instances, so each passes the same check.
 */
package com.jalretia.lib.vfs;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AbsolutePath extends BasePath<AbsolutePath> {
    public AbsolutePath(final String path) {
        super(path);
        validate();
    }

    private boolean isAbsolutePath(final String path) {
        return path.startsWith("/") || (VfsUtils.isOsWindows() && new java.io.File(path).isAbsolute());
    }

    @Override
    public void validate() {
        super.validate();
        if (!isAbsolutePath(toString())) {
            throw new RuntimeException("Path " + toString() + " is not absolute.");
        }
    }

    @Override
    public AbsolutePath addChild(final String subName) {
        // For the root, stripping leaves '', so child 'a' of '/' is '/a'.
        return new AbsolutePath(StringUtils.stripEnd(toString(), "/") + "/" + subName);
    }

    /**
     * Returns relative path that is obtained by removing {this} part from the given
     * `directoryPath`.
     *
     * `directoryPath` has to be subdirectory of {this}.
     *
     * @param directoryPath {this}'s subdirectory
     */
    public RelativePath getSubdirectoryRelativePath(AbsolutePath directoryPath) {
        final List<String> basePathTokens = this.getPathTokens();
        // A root base has the single token '/', so the whole path minus its leading slash is
        // returned.
        if (basePathTokens.size() == 1 && basePathTokens.get(0).equals("/")) {
            return directoryPath.toRelative();
        }

        final List<String> directoryPathTokens = directoryPath.getPathTokens();
        // The directory needs more tokens than the base and must share every base token in order.
        // Example: base /a/b, directory /a/b/c/d leaves 'c/d/' in the builder.
        if (basePathTokens.size() >= directoryPathTokens.size()) {
            throw new RuntimeException(
                directoryPath.toString() + " is not a subdirectory for " + this.toString());
        }

        for (int i = 0; i < basePathTokens.size(); i++) {
            if (!basePathTokens.get(i).equals(directoryPathTokens.get(i))) {
                throw new RuntimeException(
                    directoryPath.toString() + " is not a subdirectory for " + this.toString());
            }
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = basePathTokens.size(); i < directoryPathTokens.size(); i++) {
            sb.append(directoryPathTokens.get(i)).append("/");
        }

        return new RelativePath(sb.toString());
    }

    public boolean hasParent() {
        // False only for a one-character path such as '/'.
        return mPath.length() > 1;
    }

    public AbsolutePath getParent() {
        if (!hasParent()) {
            throw new RuntimeException();
        }
        // A top-level path like '/a' cuts to an empty string, mapped back to '/'.
        final String parent = mPath.substring(0, mPath.lastIndexOf('/'));
        return new AbsolutePath(parent.isEmpty() ? "/" : parent);
    }

    public RelativePath relativeTo(final AbsolutePath path) {
        // The path must be the base itself or lie below it, so "/ab" is not relative to "/a".
        if (!mPath.equals(path.toString()) && !mPath.startsWith(StringUtils.stripEnd(path.toString(), "/") + "/")) {
            throw new RuntimeException(
                "Path '" + mPath + "' is not relative to '" + path + "'");
        } else {
            // Example: '/a/b' relative to '/a' skips 3 characters, giving 'b'; relative to '/' it
            // skips 1, giving 'a/b'. Equal paths give an empty relative path.
            if (mPath.length() > path.toString().length()) {
                return new RelativePath(
                    mPath.substring(path.toString().equals("/") ? path.toString().length() : path.toString().length() + 1, mPath.length()));
            } else {
                return new RelativePath("");
            }
        }
    }
}
