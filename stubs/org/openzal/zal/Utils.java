// Stand-in for the mail server's metadata codec, written from its callers in this library.
package org.openzal.zal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.Map;

/**
 * Metadata text is a JSON object. Decoding gives mutable maps for objects, ArrayList for arrays
 * and Long for every whole number.
 */
public class Utils
{
   private static final ObjectMapper sMapper = new ObjectMapper()
      .enable(DeserializationFeature.USE_LONG_FOR_INTS)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

   public static String encode(Map<String, Object> map) throws ZimbraException
   {
      try
      {
         return sMapper.writeValueAsString(map);
      }
      catch (JsonProcessingException e)
      {
         throw new ZimbraException("Cannot encode metadata: " + e.getMessage(), e);
      }
   }

   /**
    * Text that is not a single JSON object throws ZimbraException.
    */
   public static Map<String, Object> decode(String metadata) throws ZimbraException
   {
      Map<String, Object> map;
      try
      {
         map = metadata == null ? null : sMapper.readValue(metadata, new TypeReference<Map<String, Object>>() {});
      }
      catch (JsonProcessingException e)
      {
         throw new ZimbraException("Malformed metadata: " + e.getOriginalMessage(), e);
      }
      if (map == null)
      {
         throw new ZimbraException("Malformed metadata: " + metadata);
      }
      return map;
   }
}
