/*
 * Holds either a directory or a file: each constructor sets one field and leaves the other null,
 * which isDirectory and isFile test. A null argument yields a node that is neither.
 */
package com.jalretia.lib.vfs;

/**
 * One entry of a directory listing: a directory or a file.
 */
public class Node
{
   private final Directory mDirectory;
   private final File      mFile;

   public Node(Directory directory)
   {
      mDirectory = directory;
      mFile = null;
   }

   public Node(File file)
   {
      mDirectory = null;
      mFile = file;
   }

   public boolean isDirectory()
   {
      return mDirectory != null;
   }

   public boolean isFile()
   {
      return mFile != null;
   }

   public Directory getDirectory()
   {
      return mDirectory;
   }

   public File getFile()
   {
      return mFile;
   }
}
