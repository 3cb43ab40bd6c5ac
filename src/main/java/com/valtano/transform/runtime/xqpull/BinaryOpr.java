package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Applies a binary function to the values of two operand streams, tuple by tuple (level): the
 * character content of each operand is collected, and once both operands have ended the tuple
 * (event 25), the result is produced on this operation's stream, followed by its own end of
 * tuple. The start, end, suspend, release and discard events of the left operand are re-emitted on
 * this operation's stream.
 */
class BinaryOpr extends Iterator
{
    final short _left;

    final short _right;

    final Function _function;

    /** The collected values of the open tuples: level to {left, right} */
    Map<Short, StringBuilder[]> _values;

    /** Per level: which operands ended the tuple (bit 1 left, bit 2 right) */
    ShortVector _ended;

    Queue<Event> _queue;

    public BinaryOpr(short stream, short left, short right, Function function, Iterator input)
    {
        super(stream, input);
        _left = left;
        _right = right;
        _function = function;
    }

    @Override
    public void open()
    {
        _values = new HashMap<>();
        _ended = new ShortVector(0);
        _queue = new LinkedList<>();
        _input.open();
    }

    @Override
    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            if (!_queue.isEmpty())
                return _queue.remove();

            Event t = _input.next();
            if (t._stream == _left || t._stream == _right)
                operand(t, t._stream == _left ? 0 : 1);
            else
                other(t);
            if (passThrough(t))
                return t;
        }
    }

    /** Handles an event of another stream (the kicker of the subclass) */
    protected void other(Event t)
    {
    }

    protected void operand(Event t, int which)
    {
        switch (t._event)
        {
        case Event.CHARS:
            value(t._level)[which].append(t.getCharsAsString());
            break;
        case Event.END_OF_TUPLE:
            short ended = (short)(_ended.get(t._level) | (1 << which));
            _ended.set(t._level, ended);
            if (ended == 3)
                produce(t._level);
            break;
        case Event.COMMIT:
        case Event.ROLLBACK:
        case Event.SUSPEND:
        case Event.RELEASE:
        case Event.DISCARD:
            if (which == 0)
                _queue.offer(new Event((byte)t._event, _stream, t._level));
            break;
        default:
            break;
        }
    }

    protected StringBuilder[] value(short level)
    {
        return _values.computeIfAbsent(level, l -> new StringBuilder[] { new StringBuilder(), new StringBuilder() });
    }

    /** Produces the result of the tuple at the level and starts the next one */
    protected void produce(short level)
    {
        StringBuilder[] v = value(level);
        Event c = new Event(Event.CHARS, _stream, level);
        c.setChars(_function.internal(new String[] { v[0].toString(), v[1].toString() }));
        _queue.offer(c);
        _queue.offer(new Event(Event.END_OF_TUPLE, _stream, level));
        _values.remove(level);
        _ended.reset(level);
    }

    @Override
    public String toString()
    {
        return _function.getClass().getName() + "(" + _stream + "," + _left + "," + _right + ")";
    }
}
