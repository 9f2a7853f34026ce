/*
 * Tests two iterator helpers from this package: IteratorAggregator, which chains several iterators
 * into one, and FilteredIterator, which drops the elements its predicate matches. Each test
 * consumes the iterator, then checks what happens once it is exhausted.
 */
package com.jalretia.lib.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class IteratorTest
{
  /**
   * Consumes the iterator and returns its remaining elements in order.
   */
  private static <T> List<T> drain(Iterator<T> iterator)
  {
    List<T> list = new ArrayList<>();
    iterator.forEachRemaining(list::add);
    return list;
  }

  @Test
  void aggregatorFlattensAndSkipsEmptyIterators()
  {
    List<Iterator<Integer>> parts = Arrays.asList(
      Arrays.asList(1, 2).iterator(), Collections.<Integer>emptyIterator(), Arrays.asList(3).iterator());
    IteratorAggregator<Integer> aggregator = new IteratorAggregator<>(parts);
    // The first element is taken by hand, so drain sees only the rest; the empty middle iterator
    // is skipped, leaving 2 then 3.
    assertEquals(1, aggregator.next());
    assertEquals(Arrays.asList(2, 3), drain(aggregator));
    assertFalse(aggregator.hasNext());
    assertThrows(NoSuchElementException.class, aggregator::next);
    assertThrows(UnsupportedOperationException.class, aggregator::remove);
    // With no iterators given, the aggregator is empty from the start.
    assertFalse(new IteratorAggregator<Integer>().hasNext());
  }

  @Test
  void filteredIteratorKeepsWhatIsNotFilteredOut()
  {
    // The predicate picks the elements to drop: "a$", "c$" and "e$" end in "$", so only "b" and
    // "d" remain.
    FilteredIterator<String> iterator = new FilteredIterator<>(
      s -> s.endsWith("$"), Arrays.asList("a$", "b", "c$", "d", "e$").iterator());
    assertEquals(Arrays.asList("b", "d"), drain(iterator));
    assertThrows(NoSuchElementException.class, iterator::next);
  }
}
