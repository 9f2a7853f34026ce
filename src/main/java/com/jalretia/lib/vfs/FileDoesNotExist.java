/*
 * Error for a missing file, recording the file detail. getPath returns the path only when the
 * error was built from an AbsolutePath, and null when it was built from a filename.
 */
package com.jalretia.lib.vfs;

public class FileDoesNotExist extends VfsError
{
   private final AbsolutePath mPath;

   public FileDoesNotExist(AbsolutePath path)
   {
      super(ErrorCodes.FILE_NOT_EXIST);
      mPath = path;
      setDetail("file", path.toString());
   }

   public FileDoesNotExist(String filename)
   {
      super(ErrorCodes.FILE_NOT_EXIST);
      mPath = null;
      setDetail("file", filename);
   }

   public AbsolutePath getPath()
   {
      return mPath;
   }


}
