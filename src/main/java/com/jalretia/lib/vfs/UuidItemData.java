/*
 * An item named by a UUID, with a revision and an isRevision flag that defaults to false.
 * interpret picks the interpreter's UuidItemData overload, so an InterpreterNoException refuses it
 * with IllegalArgumentException.
 */
package com.jalretia.lib.vfs;

/**
 * An item named by a UUID string and a revision.
 */
public class UuidItemData extends AbsItemData
{
   private final String mUuid;
   private final boolean mIsRevision;

   public UuidItemData(String uuid, int revision)
   {
      this(uuid, revision, false);
   }

   public UuidItemData(String uuid, int revision, boolean isRevision)
   {
      super(revision);
      mUuid = uuid;
      mIsRevision = isRevision;
   }

   @Override
   public String getStringId()
   {
      return mUuid;
   }

   @Override
   public boolean isRevision()
   {
      return mIsRevision;
   }

   @Override
   public <T, S extends Throwable> T interpret(ItemData.Interpreter<T, S> interpreter) throws S
   {
      return interpreter.interpret(this);
   }
}
