/*
 * Error naming an invalid blob path, with the path as its "path" detail.
 */
package com.jalretia.lib.vfs;

public class InvalidBlobPathError extends VfsError
{
   public InvalidBlobPathError(String path)
   {
      super(ErrorCodes.INVALID_BLOB_PATH);
      setDetail("path", path);
   }
}
