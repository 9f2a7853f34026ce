package com.jalretia.lib;

/**
 * A keyed set of values that prints as a JSON object.
 */
public interface Container
{
   Container putString(String key, String value);

   Container putListContainer(String key, ContainerListContainer value);

   Object remove(String key);

   String toJsonString();
}
