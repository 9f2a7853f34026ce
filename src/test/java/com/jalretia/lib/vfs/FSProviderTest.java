/*
 * Checks how FSProvider maps absolute paths onto the nodes of an AsyncFS rooted at a temp
 * directory, and how the path types normalize and relate to each other. The first test resolves
 * directories and files by full path and expects a path outside the root to fail. The other two
 * pin down AbsolutePath, RelativePath and RootPath: token splitting, parents, relative paths, and
 * the inputs each type rejects.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.vfs.asyncfs.AsyncFS;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSProviderTest {

    @Test
    void mapsAbsolutePathsToTheStoresNodes(@TempDir Path disk) throws Exception {
        AsyncFS fs = new AsyncFS(new AbsolutePath(disk.toString()));
        FSProvider provider = new FSProvider(fs);
        AbsolutePath root = fs.getRoot().getPath();

        Directory dir = provider.getDirectory(root.addChild("a").addChild("b"));
        // A path two levels below the root resolves to a node equal to the one reached by
        // resolving each name from the root in turn.
        assertEquals(fs.getRoot().resolveDirectory("a").resolveDirectory("b"), dir);
        assertEquals(fs.getRoot(), provider.getDirectory(root));
        File file = provider.getFile(root.addChild("a").addChild("f"));
        assertEquals(root.addChild("a").addChild("f"), file.getPath());
        assertEquals(fs.getRoot().resolveDirectory("a"), file.getParent());
        // /elsewhere is not under the temp root, so the provider has no node for it and throws.
        assertThrows(RuntimeException.class, () -> provider.getFile(new AbsolutePath("/elsewhere/f")));

        assertSame(fs, provider.getVFS());
        // getVFS with a path gives a file system rooted at that path under the provider's root, so
        // /a becomes <root>/a.
        assertEquals(root.addChild("a"), provider.getVFS(new AbsolutePath("/a")).getRoot().getPath());
    }

    @Test
    void absolutePathsNormalizeAndRelate() {
        // Surrounding spaces, repeated slashes and a trailing slash are all dropped: " //a///b/c/
        // " becomes "/a/b/c".
        AbsolutePath path = new AbsolutePath(" //a///b/c/ ");
        assertEquals("/a/b/c", path.toString());
        assertEquals("c", path.getName());
        assertEquals(new AbsolutePath("/a/b"), path.getParent());
        assertEquals(List.of("a", "b", "c"), path.getPathTokens());
        assertEquals(new RelativePath("a/b/c"), path.toRelative());
        assertEquals(new RelativePath("b/c"), path.relativeTo(new AbsolutePath("/a")));
        // A path taken relative to itself gives the empty relative path, not an error.
        assertEquals(new RelativePath(""), path.relativeTo(path));
        assertEquals(new RelativePath("b/c"), new AbsolutePath("/a").getSubdirectoryRelativePath(path));
        // getSubdirectoryRelativePath gives the argument's path below the receiver; measured from
        // the root, that is the whole path.
        assertEquals(new RelativePath("a/b/c"), new RootPath().getSubdirectoryRelativePath(path));
        assertFalse(new RootPath().hasParent());
        assertEquals(new AbsolutePath("/"), new AbsolutePath("/a").getParent());

        // A path with no leading slash, or one containing a NUL character, is rejected.
        assertThrows(RuntimeException.class, () -> new AbsolutePath("a/b"));
        assertThrows(RuntimeException.class, () -> new AbsolutePath("/a/b\0c"));
        assertThrows(RuntimeException.class, () -> new RootPath().getParent());
        assertThrows(RuntimeException.class, () -> path.relativeTo(new AbsolutePath("/x")));
        // "/ab/c" is not below "/a" even though its text starts with "/a", because paths are
        // compared by whole tokens.
        assertThrows(RuntimeException.class, () -> new AbsolutePath("/ab/c").relativeTo(new AbsolutePath("/a")));
        assertThrows(RuntimeException.class, () -> path.getSubdirectoryRelativePath(new AbsolutePath("/a")));
        // It also fails when the argument is above the receiver or on another branch.
        assertThrows(RuntimeException.class, () -> new AbsolutePath("/a/x").getSubdirectoryRelativePath(path));
    }

    @Test
    void relativeAndRootPaths() {
        RelativePath empty = new RelativePath("");
        assertFalse(empty.iterator().hasNext());
        assertEquals(new RelativePath("a"), empty.addChild("a"));
        assertEquals("a/b", new RelativePath("a").addChild("b").toString());
        assertTrue(new RelativePath("a/b").hasParent());
        assertFalse(new RelativePath("a").hasParent());
        // The empty relative path has no parent, and neither does a single-token path.
        assertFalse(empty.hasParent());

        assertEquals("/", new RootPath().toString());
        assertEquals("/prefix", new RootPath("prefix").toString());
        // A RootPath with a prefix equals the absolute path of that prefix.
        assertEquals(new AbsolutePath("/prefix"), new RootPath("prefix"));
        assertEquals("/prefix/k", new RootPath("prefix").addChild("k").toString());
        assertEquals("/k", new RootPath().addChild("k").toString());
        // The bare root has the single token "/" rather than an empty token list.
        assertEquals(Arrays.asList("/"), new RootPath().getPathTokens());
    }
}
