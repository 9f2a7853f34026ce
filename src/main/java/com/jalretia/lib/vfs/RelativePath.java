package com.jalretia.lib.vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * A path without a leading separator, such as "a/b". The empty path has no tokens.
 */
public class RelativePath extends BasePath<RelativePath>
{
   public RelativePath(final String path)
   {
      super(path);
      validate();
   }

   @Override
   public RelativePath addChild(final String subName)
   {
      // Example: "" plus "a" gives "a", and "a" plus "b" gives "a/b".
      return new RelativePath(mPath.isEmpty() ? subName : mPath + "/" + subName);
   }

   public boolean hasParent()
   {
      return mPath.contains("/");
   }

   @Override
   public List<String> getPathTokens()
   {
      return mPath.isEmpty() ? new ArrayList<>() : super.getPathTokens();
   }
}
