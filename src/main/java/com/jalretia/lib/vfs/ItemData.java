package com.jalretia.lib.vfs;

/**
 * Names one revision of a mail item. Interpreters dispatch on the kind of item.
 */
public interface ItemData
{
   int getRevision();

   String getStringId();

   boolean isRevision();

   <T, S extends Throwable> T interpret(Interpreter<T, S> interpreter) throws S;

   interface Interpreter<T, S extends Throwable>
   {
      T interpret(ZimbraItemData item) throws S;

      T interpret(UuidItemData item) throws S;
   }

   /**
    * An interpreter that handles mail server items only; a UUID item is refused.
    */
   interface InterpreterNoException<T> extends Interpreter<T, RuntimeException>
   {
      @Override
      default T interpret(UuidItemData item)
      {
         throw new IllegalArgumentException("Not a mail server item: " + item.getStringId());
      }
   }
}
