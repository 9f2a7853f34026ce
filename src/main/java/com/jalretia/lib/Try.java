package com.jalretia.lib;

/**
 * The outcome of a computation that may throw: its value, or the exception it threw.
 */
public class Try<T>
{
   public interface Computation<T>
   {
      T compute() throws Exception;
   }

   private final T         mValue;
   private final Exception mException;

   private Try(T value, Exception exception)
   {
      mValue = value;
      mException = exception;
   }

   public static <T> Try<T> of(Computation<T> computation)
   {
      try
      {
         return new Try<>(computation.compute(), null);
      }
      catch (Exception e)
      {
         return new Try<>(null, e);
      }
   }

   /**
    * The value, or fallback when the computation threw.
    */
   public T orElse(T fallback)
   {
      return mException == null ? mValue : fallback;
   }
}
