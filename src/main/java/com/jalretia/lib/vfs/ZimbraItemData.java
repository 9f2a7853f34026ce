/*
 * Identifies an item by an integer id plus a revision held in the superclass. A flag records
 * whether the object refers to a specific revision. Equality compares id and revision, hashCode
 * combines id and version, and neither looks at the flag. The flag only decides whether toString
 * prints the revision. ITEM_ID_INTERPRETER pulls the id out through the interpreter callback.
 */
package com.jalretia.lib.vfs;

import java.util.Objects;

public class ZimbraItemData extends AbsItemData
{
  private final int     mItemId;
  private final boolean mIsRevision;

  private static class ItemIdInterpreter implements ItemData.InterpreterNoException<Integer>
  {
    @Override
    public Integer interpret( ZimbraItemData item )
    {
      return item.getId();
    }
  }

  public static final ItemIdInterpreter ITEM_ID_INTERPRETER = new ItemIdInterpreter();

  public ZimbraItemData(int itemId, int revision)
  {
    // The revision goes to the superclass, but this constructor always marks the item as not a
    // revision.
    super( revision );
    mIsRevision = false;
    mItemId = itemId;
  }

  public ZimbraItemData( int itemId, int revision, boolean isRevision )
  {
    super( revision );
    mIsRevision = isRevision;
    mItemId = itemId;
  }

  public ZimbraItemData(int itemId )
  {
    // A revision of -1 is used when none is given.
    this( itemId, -1 );
  }

  public int getId()
  {
    return mItemId;
  }

  @Override
  public boolean isRevision()
  {
    return mIsRevision;
  }

  @Override
  public String getStringId()
  {
    return String.valueOf( mItemId );
  }

  @Override
  public <T,S extends Throwable> T interpret(ItemData.Interpreter<T,S> interpreter ) throws S
  {
    // Passes this object to the interpreter and returns whatever it produces or throws.
    return interpreter.interpret( this );
  }

  @Override
  public boolean equals( Object o ) {
    if( this == o ) return true;
    if( !( o instanceof ZimbraItemData ) ) return false;
    final ZimbraItemData that = ( ZimbraItemData ) o;
    return that.getId() == this.getId() && that.getRevision() == this.getRevision();
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mItemId, this.version );
  }

  @Override
  public String toString()
  {
    // For example, id 42 with revision 3 prints "42 3" when the flag is set and "42" when it is
    // not.
    return mItemId + ( mIsRevision ? " " + this.version : "" );
  }

  public static ZimbraItemData of( int itemId, int revision )
  {
    return new ZimbraItemData( itemId, revision );
  }
}
