package com.jalretia.lib.Error;

/**
 * Creates error codes. GENERIC_ERROR is shared by every library: its message is the "message"
 * detail.
 */
public class ErrorCodesFactory
{
   public final static ErrorCodesFactory instance = new ErrorCodesFactory();

   public final static ErrorCode GENERIC_ERROR = instance.createErrorCode("GENERIC_ERROR", "{message}");

   public ErrorCode createErrorCode(String code, String messageTemplate)
   {
      return new ErrorCode(code, messageTemplate);
   }
}
