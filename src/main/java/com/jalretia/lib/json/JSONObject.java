/*
 * Parses a JSON object's text into a map of Java values, using one shared Jackson mapper.
 */
package com.jalretia.lib.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Parses JSON text: objects become maps, arrays ArrayLists.
 */
public class JSONObject
{
   private static final ObjectMapper sMapper = new ObjectMapper();

   public static Map<String, Object> fromString(String json) throws IOException
   {
      // The anonymous TypeReference keeps the generic target type at run time.
      return sMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
   }
}
