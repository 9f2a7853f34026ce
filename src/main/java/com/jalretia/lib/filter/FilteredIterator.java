/*
 * Wraps an iterator and skips each element for which filterOut answers true, looking ahead one
 * element at a time.
 */
package com.jalretia.lib.filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the elements of an iterator that the filter does not filter out.
 */
public class FilteredIterator<T> implements Iterator<T>
{
  private final Filter<T>   mFilter;
  private final Iterator<T> mIterator;
  private T                 mNext;
  private boolean           mHasNext = false;

  public FilteredIterator(Filter<T> filter, Iterator<T> iterator)
  {
    mFilter = filter;
    mIterator = iterator;
  }

  @Override
  public boolean hasNext()
  {
    // The loop stops once a candidate is kept, so repeated hasNext calls skip nothing. Example:
    // over 1, 2, 3 with evens filtered out, the first call keeps 1; after next, the following call
    // reads 2, drops it and keeps 3.
    while( !mHasNext && mIterator.hasNext() )
    {
      T candidate = mIterator.next();
      if( !mFilter.filterOut( candidate ) )
      {
        mNext = candidate;
        mHasNext = true;
      }
    }
    return mHasNext;
  }

  @Override
  public T next()
  {
    if( !hasNext() )
    {
      throw new NoSuchElementException();
    }
    mHasNext = false;
    return mNext;
  }
}
