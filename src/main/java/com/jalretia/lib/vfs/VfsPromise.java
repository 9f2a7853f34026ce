package com.jalretia.lib.vfs;

import com.jalretia.lib.future.Promise;

/**
 * A promise whose typed failure is VfsError: any other failure is wrapped in one. setFailure
 * returns the raw type, so a promise made with the diamond operator can stand for a future of any
 * value type.
 */
public class VfsPromise<V, E extends VfsError> extends Promise<V, VfsError>
{
   public VfsPromise()
   {
      super(VfsError.class);
   }

   @Override
   public VfsPromise<V, E> setSuccess(V result)
   {
      super.setSuccess(result);
      return this;
   }

   @Override
   @SuppressWarnings("rawtypes")
   public VfsPromise setFailure(Throwable cause)
   {
      super.setFailure(VfsError.wrapIfNeeded(cause));
      return this;
   }
}
