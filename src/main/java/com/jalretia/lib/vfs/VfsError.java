/*
 * Error for virtual filesystem failures, built from an error code, a plain message or a cause. A
 * plain message fills GENERIC_ERROR's "{message}" template, so new VfsError("disk
 * full").getMessage() gives "disk full".
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodesFactory;
import com.jalretia.lib.Error.ZxError;

import java.io.IOException;

/**
 * Failure of a virtual filesystem operation. One built around a cause carries the cause's message.
 */
public class VfsError extends ZxError
{
   public VfsError(ErrorCode errorCode)
   {
      super(errorCode);
   }

   public VfsError(String message)
   {
      super(ErrorCodesFactory.GENERIC_ERROR);
      setDetail("message", message);
   }

   public VfsError(Throwable cause)
   {
      super(ErrorCodes.ERROR_IN_UNDERLYING_FILESYSTEM, cause);
   }

   public static VfsError wrapIfNeeded(Throwable throwable)
   {
      // Passing a VfsError through unchanged avoids wrapping it twice.
      return throwable instanceof VfsError ? (VfsError) throwable : new VfsError(throwable);
   }

   public IOException toIOException()
   {
      // Keeping this error as the cause lets stream callers unwrap it.
      return new IOException(getMessage(), this);
   }
}
