package com.jalretia.lib.Error;

/**
 * An error's code and the message template its ZxError fills from its details.
 */
public class ErrorCode
{
   private final String mCode;
   private final String mMessageTemplate;

   ErrorCode(String code, String messageTemplate)
   {
      mCode = code;
      mMessageTemplate = messageTemplate;
   }

   public String getCode()
   {
      return mCode;
   }

   public String getMessageTemplate()
   {
      return mMessageTemplate;
   }

   @Override
   public String toString()
   {
      return mCode;
   }
}
