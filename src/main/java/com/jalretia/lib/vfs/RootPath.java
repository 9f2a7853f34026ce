package com.jalretia.lib.vfs;

/**
 * The root of a filesystem: "/", or "/" followed by a prefix.
 */
public class RootPath extends AbsolutePath
{
   public RootPath()
   {
      super("/");
   }

   public RootPath(final String prefix)
   {
      super("/" + prefix);
   }
}
