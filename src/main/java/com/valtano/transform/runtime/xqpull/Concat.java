package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.Vector;

/**
 * A pulling node that concatenate the sequence in the stream with
 * a sequence from the other stream.
 * 
 */
public final class Concat extends Iterator
{
    final static boolean trace = false;      

    final short           _right;           // id of the stream of the right sequence
    
    Vector<EventQueue>    left_queue;       // per-level queues of the left events
    Vector<EventQueue>    right_queue;      // per-level queues of the right events
    BitSet                from_queue;       // levels currently replayed from the queues
    BitSet                from_right;       // levels currently replayed from the right queue
    BitSet                left_eot;         // levels with an end of tuple on the left
    BitSet                right_eot;        // levels with an end of tuple on the right
    short                 eos;              // number of end of stream events seen
    
    /**
        Construct a Concat node
        @param left        id of the left stream
        @param right       id of the right stream
        @param input       the input iterator
     */
    public Concat(short left, short right, Iterator input)
    {
	super(left, input);
	_right = right;
    }
    
    /**
       open the input and inital necissary flags and queues
     */
    @Override
    public void open() {
	eos = 0;
	from_queue = new BitSet();
	from_right = new BitSet();
	left_eot = new BitSet();
	right_eot = new BitSet();
	left_queue = new Vector<EventQueue>();
	right_queue = new Vector<EventQueue>();
	_input.open();
    }

    /**
       Returns the event either from the stream or from the concatenated
       stream depending on the location of the event between two streams.
     */
    @Override
    public Event next() {
	_context.next_calls ++;
	for (;;) {
	    short i = 0;
	    // Flagged levels are replayed before any new input is pulled, lowest level first: the left
	    // tuple, then the right tuple.
	    while (i < from_queue.length()) {
		if (from_queue.get(i)) {
		    if (!from_right.get(i)) {
			Event e = left_queue.get(i).next();
			if (e._event == Event.END_OF_TUPLE) {
			    left_queue.get(i).pop_tuple();
			    if (left_queue.get(i).empty())
				left_eot.clear(i);
			    // The left end of tuple is dropped and the same level is retried from the right
			    // queue.
			    from_right.set(i);
			    // continue with the right queue of this level
			    continue;
			}
			else
			    return e;
		    }
		    else {
			Event e = right_queue.get(i).next();
			if (e._event == Event.END_OF_TUPLE) {
			    right_queue.get(i).pop_tuple();
			    if (right_queue.get(i).empty())
				right_eot.clear(i);
			    from_queue.clear(i);
			    from_right.clear(i);
			    // Only one end of tuple goes out per concatenated pair, carrying the left stream
			    // id and this level.
			    return new Event(Event.END_OF_TUPLE,_stream,i);
			}
			else
			    return e;
		    }
		}
		i ++;
	    }
	    Event t = _input.next();
	    // Both vectors grow together, so left_queue and right_queue always have the same size;
	    // e.g. size 2 and level 4 add levels 2, 3 and 4.
	    if ((t._stream == _stream || t._stream == _right) && t._level >= left_queue.size()) {
		// extend the vectors
		for (int k = left_queue.size(); k <= t._level; k ++) {
		    left_queue.add(new EventQueue(_context));
		    right_queue.add(new EventQueue(_context));
		}
	    }

	    if (t._stream == _stream) {
		if (t._event == Event.COMMIT) 
		    return t;
		else if (t._event == Event.ROLLBACK) {
		    // Each stream sends its own end of stream; only the second one (eos was 1) is passed
		    // on, so the output ends once.
		    if (eos ++ == 1)
			return t;
		}
		else if (t._event == Event.END_OF_TUPLE) {
		    left_eot.set(t._level);
		    left_queue.get(t._level).enqueue(t);
		}
		else
		    left_queue.get(t._level).enqueue(t);
	    }
	    else if (t._stream == _right) {
		if (t._event == Event.END_OF_TUPLE) {
		    right_eot.set(t._level);
		    // Right events are stored relabelled to _stream, so the replay comes out as a single
		    // stream.
		    Event e = (Event)t.clone();
		    e._stream = _stream;
		    right_queue.get(t._level).enqueue(e);
		}
		else if (t._event == Event.ROLLBACK) {
		    if (eos ++ == 1)
			return new Event(Event.ROLLBACK,_stream,(short)0);
		}
		// at a right stream, we always change the stream name and enqueue the event
		else if (t._event != Event.COMMIT) {
		    Event e = (Event)t.clone();
		    e._stream = _stream;
		    right_queue.get(t._level).enqueue(e);
		}
	    }

	    // A level is replayed only when both sides have finished a tuple and neither queue is
	    // suspended.
	    if (left_eot.get(t._level) &&  right_eot.get(t._level)
	       && !left_queue.get(t._level).suspended() 
	       && !right_queue.get(t._level).suspended()) {
		// If either side is empty, the pair is discarded and nothing is replayed for this level.
		if (left_queue.get(t._level).empty() || right_queue.get(t._level).empty()) {    
		    if (!(right_queue.get(t._level).empty()))
			right_queue.get(t._level).clear();				   
		    if (!(left_queue.get(t._level).empty()))
			left_queue.get(t._level).clear();
		    left_eot.clear(t._level);
		    right_eot.clear(t._level);
		}
		else {
		    left_queue.get(t._level).open();
		    right_queue.get(t._level).open();
		    from_queue.set(t._level);
		}
	    }

	    // Events not on the left stream, right ones included after queueing, are also forwarded
	    // when passThrough accepts them.
	    if (t._stream != _stream && passThrough(t))
		return t;
	}        
    }

    /**
       String representation of the concat node.
     */
    @Override
    public String toString() {
	return "Concat(" + _stream + "," + _right + ")";
    }
}
