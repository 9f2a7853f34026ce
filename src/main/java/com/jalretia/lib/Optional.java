/*
 * Holds one non-null value or none. Since of rejects null, only the shared EMPTY instance lacks a
 * value, and getValue on it throws NoSuchElementException.
 */
package com.jalretia.lib;

/**
 * A value that may be absent.
 */
public class Optional<T>
{
   private static final Optional<?> EMPTY = new Optional<>(null);

   private final T mValue;

   private Optional(T value)
   {
      mValue = value;
   }

   public static <T> Optional<T> of(T value)
   {
      if (value == null)
      {
         throw new NullPointerException();
      }
      return new Optional<>(value);
   }

   @SuppressWarnings("unchecked")
   public static <T> Optional<T> empty()
   {
      // The unchecked cast holds because EMPTY carries no T.
      return (Optional<T>) EMPTY;
   }

   public boolean hasValue()
   {
      return mValue != null;
   }

   public T getValue()
   {
      if (mValue == null)
      {
         throw new java.util.NoSuchElementException();
      }
      return mValue;
   }
}
