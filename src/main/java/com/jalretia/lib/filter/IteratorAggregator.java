package com.jalretia.lib.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The IteratorAggregator is an utility collection of iterators joining several
 * elements of a collection that are iterable in a bulk.
 * You can see as an iterator of iterators, looks like flatten operation applied to a list of list.
 */
public class IteratorAggregator<T> implements Iterator<T>
{
    /**
     * Outer iterator over the inner iterators. It only advances inside hasNext, one inner iterator
     * at a time.
     */
    private Iterator<Iterator<T>> mIteratorIterator;
    /**
     * Starts empty, so the first hasNext pulls the first inner iterator from the outer one.
     */
    private Iterator<T> mCurrentIterator;

    public IteratorAggregator()
    {
        mIteratorIterator = Collections.<Iterator<T>>emptyList().iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(Collection<Iterator<T>> iterators)
    {
        mIteratorIterator = iterators.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(Iterator<T> ... iterators)
    {
        mIteratorIterator = Arrays.asList(iterators).iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    /**
     * iterator() is called on every iterable here, at construction, not when the aggregator
     * reaches it.
     */
    public IteratorAggregator(Iterable<T> ... iterables)
    {
        List<Iterator<T>> iteratorList = new ArrayList<Iterator<T>>( iterables.length );
        for( Iterable<T> iterable : iterables )
        {
            iteratorList.add( iterable.iterator() );
        }

        mIteratorIterator = iteratorList.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    public IteratorAggregator(List<Iterator<T>> iteratorList)
    {
        mIteratorIterator = iteratorList.iterator();
        mCurrentIterator = Collections.<T>emptyList().iterator();
    }

    /**
     * Returns true if the iteration has more elements. (In other
     * words, returns <tt>true</tt> if <tt>next</tt> would return an element
     * rather than throwing an exception.)
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    @Override
    public boolean hasNext()
    {
        // hasNext is not free of side effects. When the current inner iterator is drained, it
        // moves on to the next non-empty one and keeps it. Empty inner iterators are skipped. A
        // null inner iterator throws NullPointerException.
        if (mCurrentIterator.hasNext())
        {
            return true;
        }
        else
        {
            // Once the outer iterator is exhausted, the last inner iterator stays current, so
            // later calls keep returning false.
            while (mIteratorIterator.hasNext())
            {
                mCurrentIterator = mIteratorIterator.next();
                if (mCurrentIterator.hasNext())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws java.util.NoSuchElementException iteration has no more elements.
     */
    @Override
    public T next() throws NoSuchElementException
    {
        // next relies on hasNext to move to a non-empty inner iterator, so callers may call next
        // without calling hasNext first.
        if(hasNext())
        {
            return mCurrentIterator.next();
        }
        throw new NoSuchElementException();
    }

    /**
     * Removes from the underlying collection the last element returned by the
     * iterator (optional operation).  This method can be called only once per
     * call to <tt>next</tt>.  The behavior of an iterator is unspecified if
     * the underlying collection is modified while the iteration is in
     * progress in any way other than by calling this method.
     *
     * @throws UnsupportedOperationException if the <tt>remove</tt>
     *                                       operation is not supported by this Iterator.
     * @throws IllegalStateException         if the <tt>next</tt> method has not
     *                                       yet been called, or the <tt>remove</tt> method has already
     *                                       been called after the last call to the <tt>next</tt>
     *                                       method.
     */
    @Override
    public void remove() throws UnsupportedOperationException
    {
        // Always unsupported, even when the inner iterators support removal.
        throw new UnsupportedOperationException();
    }
}
