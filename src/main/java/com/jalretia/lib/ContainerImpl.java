/*
 * Builds JSON objects as an ordered map of string values and nested container lists, printed with
 * Jackson. A ContainerImpl nested in a list is written as its map, since items() is the
 * @JsonValue.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container over a map of items. The map given to the constructor is kept, not copied.
 */
public class ContainerImpl implements Container
{
   /**
    * One mapper serves every instance; Jackson mappers may be shared across threads once
    * configured.
    */
   private static final ObjectMapper sMapper = new ObjectMapper();

   private final Map<String, Object> mItems;

   public ContainerImpl()
   {
      // A LinkedHashMap keeps keys in put order, so the JSON lists them in that order.
      this(new LinkedHashMap<>());
   }

   public ContainerImpl(Map<String, Object> items)
   {
      mItems = items;
   }

   @Override
   public Container putString(String key, String value)
   {
      mItems.put(key, value);
      return this;
   }

   @Override
   public Container putListContainer(String key, ContainerListContainer value)
   {
      mItems.put(key, value);
      return this;
   }

   @Override
   public Object remove(String key)
   {
      return mItems.remove(key);
   }

   @JsonValue
   Map<String, Object> items()
   {
      return mItems;
   }

   @Override
   public String toJsonString()
   {
      try
      {
         return sMapper.writeValueAsString(mItems);
      }
      catch (JsonProcessingException e)
      {
         // JSON write failures become unchecked, so callers need no try block.
         throw new IllegalStateException(e);
      }
   }
}
