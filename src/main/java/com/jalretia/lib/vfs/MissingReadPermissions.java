/*
 * Error for a path lacking read permission; its text becomes the "path" detail.
 */
package com.jalretia.lib.vfs;

public class MissingReadPermissions extends VfsError
{
   public MissingReadPermissions(AbsolutePath path)
   {
      super(ErrorCodes.MISSING_READ_PERMISSIONS);
      setDetail("path", path.toString());
   }
}
