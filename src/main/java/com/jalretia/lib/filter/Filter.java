/*
 * Declares one test, filterOut, applied to a model of type T.
 */
package com.jalretia.lib.filter;

public interface Filter<T>
{
  boolean filterOut(T model);
}
