package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;
import java.util.Vector;

/**
 * A pulling node that concatenate the sequence in the stream with
 * a sequence from the other stream.
 * 
 */
public class Concatenate extends Iterator
{
    final static boolean trace = true;      

    final short           _right;           // id of the stream of the right sequence
    final short           _kicker;			// Kicker stream for the operation
    
    Vector<EventQueue>    left_queue;       // per-level queues of the left events
    Vector<EventQueue>    right_queue;      // per-level queues of the right events
    BitSet                from_queue;       // levels currently replayed from the queues
    BitSet                from_right;       // levels currently replayed from the right queue
    Event				  data;				// A holder of the tuple data of a purticular stream
    
    /**
        Construct a Concatenate node
        @param left        id of the left stream
        @param right       id of the right stream
        @param kicker      id of the kicker stream
        @param input       the input iterator
     */
    public Concatenate(short left, short right, short kicker, Iterator input)
    {
	super(left, input);
	_right = right;
	_kicker = kicker;
    }
    
    /**
       mark the kicker stream, and call the parents method
     */
    @Override
    public void setupSubclass(XqpRuntimeContext context) {
    	context.kicker_set(_kicker);
    	super.setupSubclass( context );
    }
    
    /**
       open the input and initial necissary flags and queues
     */
    @Override
    public void open() {
	    data =null;
    	from_queue = new BitSet();
    	from_right = new BitSet();
		left_queue = new Vector<EventQueue>();
		right_queue = new Vector<EventQueue>();
		_input.open();
    }

    /**
       Inner loop for both left and right iteration in an static nested loops manner
     */
    private Event nested_loops(short level) {
    	// Replays one level as nested loops: each left part is paired with the right tuples. The
    	// left end of tuple is swallowed, and an end of tuple is emitted at each part boundary.
    	for(;;) {
	    	if(!from_right.get(level)) {
				// consuming the left
				Event e = left_queue.get(level).next();
				if (e._event == Event.END_OF_TUPLE) {
				    // The left end of tuple is not emitted; the loop switches to the right side of
				    // the same level.
				    from_right.set(level);
				}
				else
				    return e;
	    	}
	    	else {
	    		// consuming the right
	    		if(right_queue.get(level).end()) {
	    			// get all the resource from the right in
	    			// this part. The next step would be to go 
	    			// into the next part.
	    			if(left_queue.get(level).end()) {
	    				// consume the left resource from the next part
	    				left_queue.get(level).clear();
	    				right_queue.get(level).clear();
	    				// Both sides are exhausted: the level leaves from_queue, so next() pulls
	    				// input again.
	    				from_queue.clear(level);
	    				from_right.clear(level);
	    			}else{
	    				// Left events remain, so reading returns to the left side after the
	    				// boundary event.
	    				from_right.clear(level);
	    			}
	    			
    				// return a END_TUPLE event signiling end of the part
    				return new Event(Event.END_OF_TUPLE,_stream,level);
	    		}
	    		Event e = right_queue.get(level).next();
  				if (e._event != Event.END_OF_TUPLE ) {
  				    // the current right tuple hasn't been finished
  				    return e;
  				}
  				else {
				    // End of a right tuple
				    if(right_queue.get(level).end()) {
				    	// consume the left resource from the next part
				 	    if(left_queue.get(level).end()) {
				    		left_queue.get(level).clear();
				    		right_queue.get(level).clear();
				    		from_queue.clear(level);
				    		from_right.clear(level);
	    					// return a END_TUPLE event signiling 
	    					//end of the right part
				    		return new Event(Event.END_OF_TUPLE,_stream,level);
				    	}
				    	
				    	// open the right queue for the next part
				    	right_queue.get(level).open();
  	    				// increment the checkpoint pointing to next part
  	    				left_queue.get(level).checkpoint();
  	    				// Right queue is reopened and the left checkpoint is advanced, so the next
  	    				// left part pairs with a fresh pass over the right.
  	    				from_right.clear(level);
  	    			}
  	    			else {
  					// More right tuples remain in this part, so the left side is backtracked and
  					// read again against the next right tuple.
  					left_queue.get(level).backtrack();
  					from_right.clear(level);
  	    			
  	    			// return a END_TUPLE event signiling end of the right part
  	    			return new Event(Event.END_OF_TUPLE,_stream,level);
  	    			}
  				}
    		}
    	}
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
	    // A replaying level takes priority over new input; each call serves only the lowest
	    // flagged level.
	    while (i < from_queue.length()) {
		if(from_queue.get(i)) {
			return nested_loops(i);
		}
		i ++;
	    }
	    
	    // A kicker end of tuple held in data is released only after the nested loops for its level
	    // have ended.
	    if(data != null) {
	    	Event e = data;
	    	data = null;
	    	return e;
	    }
	    
	    Event t = _input.next();
	    if ((t._stream == _stream || t._stream == _right || (t._stream == _kicker && t._event == Event.END_OF_TUPLE))
	        && t._level >= left_queue.size()) {
		// extend the vectors
		for (int k = left_queue.size(); k <= t._level; k ++) {
		    left_queue.add(new EventQueue(_context));
		    right_queue.add(new EventQueue(_context));
		}
	    }

	    if (t._stream == _stream) {
		if (t._event == Event.COMMIT) 
		    return t;
		else if (t._event == Event.ROLLBACK){
		    // The left end of stream is passed on at once; the right stream's codes 20 and 21 are
		    // dropped below.
		    return t;
		}
		else{
			// enqueue the left events for iteration
		    left_queue.get(t._level).enqueue(t);
		}
	    }
	    // at a right stream, we always change
	    //the stream name and enqueue the event
	    else if (t._stream == _right) {
		if (t._event != Event.COMMIT && t._event != Event.ROLLBACK) {
		    // enqueue the right events for iteration
		    Event e = (Event)t.clone();
		    e._stream = _stream;
		    right_queue.get(t._level).enqueue(e);
		}
	    }
	    
	    // -------------------------------------------------
	    // triggering nested loops by other operator node.
	    // this will also open the iterators
	    // -------------------------------------------------
	    if (t._stream == _kicker && t._event == Event.END_OF_TUPLE) {
	    	// Replay starts only on a kicker end of tuple, whatever the state of the left and
	    	// right queues.
	    	left_queue.get(t._level).print();
	    	right_queue.get(t._level).print();
	    	// open nested loops
	    	left_queue.get(t._level).open();
	    	right_queue.get(t._level).open();
	    	// set checkpoint at first resouce
	    	left_queue.get(t._level).checkpoint();
		    // mark the level for the nested loops
	    	from_queue.set(t._level);
	    	// loop into kicker stream to 
	    	//save the other tuple data
	    	if (t._stream != _stream && passThrough(t))
				data = t;
	    }
	    else if (t._stream != _stream && passThrough(t)) {
	    	return t;
	    }
	}        
    }

    /**
       String representation of the concat node.
     */
    @Override
    public String toString() {
	return "Concatenate(" + _stream + "," + _right + "," + _kicker + ")";
    }
}
