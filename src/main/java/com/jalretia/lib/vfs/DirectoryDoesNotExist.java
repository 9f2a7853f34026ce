/*
 * Error raised for a missing directory, filling the path detail of its message template.
 */
package com.jalretia.lib.vfs;

public class DirectoryDoesNotExist extends VfsError
{
   public DirectoryDoesNotExist(AbsolutePath path)
   {
      super(ErrorCodes.PATH_DOES_NOT_EXISTS);
      setDetail("path", path.toString());
   }
}
