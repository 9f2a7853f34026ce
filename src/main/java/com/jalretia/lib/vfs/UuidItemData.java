package com.jalretia.lib.vfs;

/**
 * An item named by a UUID string and a revision.
 */
public class UuidItemData extends AbsItemData
{
   private final String mUuid;

   public UuidItemData(String uuid, int revision)
   {
      super(revision);
      mUuid = uuid;
   }

   @Override
   public String getStringId()
   {
      return mUuid;
   }

   @Override
   public boolean isRevision()
   {
      return false;
   }

   @Override
   public <T, S extends Throwable> T interpret(ItemData.Interpreter<T, S> interpreter) throws S
   {
      return interpreter.interpret(this);
   }
}
