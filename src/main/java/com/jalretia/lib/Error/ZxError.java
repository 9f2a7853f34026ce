package com.jalretia.lib.Error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checked error with an ErrorCode and named details. The message is the code's template with each
 * {name} filled from the detail of that name. An error built around a cause adds the cause's
 * message, if it has one, after it; one built without a cause leaves the cause unset, so
 * initCause still works.
 */
public class ZxError extends Exception
{
   private final ErrorCode           mErrorCode;
   private final Map<String, String> mDetails = new LinkedHashMap<>();
   private final boolean             mWrapsCause;

   public ZxError(ErrorCode errorCode)
   {
      super();
      mErrorCode = errorCode;
      mWrapsCause = false;
   }

   public ZxError(ErrorCode errorCode, Throwable cause)
   {
      super(cause);
      mErrorCode = errorCode;
      mWrapsCause = cause != null;
   }

   public ErrorCode getErrorCode()
   {
      return mErrorCode;
   }

   public ZxError setDetail(String name, String value)
   {
      mDetails.put(name, value);
      return this;
   }

   public String getDetail(String name)
   {
      return mDetails.get(name);
   }

   @Override
   public String getMessage()
   {
      String message = mErrorCode.getMessageTemplate();
      for (Map.Entry<String, String> detail : mDetails.entrySet())
      {
         message = message.replace("{" + detail.getKey() + "}", String.valueOf(detail.getValue()));
      }
      if (mWrapsCause && getCause().getMessage() != null)
      {
         message = message + getCause().getMessage();
      }
      return message;
   }
}
