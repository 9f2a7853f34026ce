/*
 * Resolves absolute paths to directories and files below the injected vfs root, and exposes the
 * root's free space and its sub file systems.
 */
package com.jalretia.lib.vfs;

import com.google.inject.Inject;

import javax.annotation.Nonnull;

public class FSProvider
{
   private final ZxVFS mVfs;

   @Inject
   public FSProvider(ZxVFS vfs) {mVfs = vfs;}

   public Directory getDirectory(@Nonnull AbsolutePath path)
   {
      return mVfs.getRoot().resolveDirectory(toRelative(path));
   }

   public File getFile(@Nonnull AbsolutePath path)
   {
      return mVfs.getRoot().resolveFile(toRelative(path));
   }

   private RelativePath toRelative(AbsolutePath path) {
      // Applies when a drive-prefixed path meets a root starting with "/". Dropping the three
      // characters c:\ turns C:\data\x into /data\x, and any later backslashes are left as they
      // are.
      if(path.toString().toLowerCase().startsWith("c:\\")
            && mVfs.getRoot().getPath().toString().toLowerCase().startsWith("/")) {
         path = new AbsolutePath("/" +path.toString().substring(3));
      }
      return path.relativeTo(mVfs.getRoot().getPath());
   }

   public long getAvailableSpace()
   {
      return mVfs.getAvailableSpace();
   }

   public ZxVFS getVFS() {
      return mVfs;
   }

   public ZxVFS getVFS(AbsolutePath path) {
      return mVfs.subFS(path.toString());
   }
}
