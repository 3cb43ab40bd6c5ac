package com.valtano.util;

import java.util.ArrayDeque;

/**
 * A first-in, first-out queue.
 */
public class Queue
{
  private final ArrayDeque<Object> _items = new ArrayDeque<>();

  public void enqueue(Object o)
  {
    _items.addLast(o);
  }

  /** Removes and returns the oldest item; null when the queue is empty. */
  public Object dequeue()
  {
    return _items.pollFirst();
  }

  public boolean isEmpty()
  {
    return _items.isEmpty();
  }
}
