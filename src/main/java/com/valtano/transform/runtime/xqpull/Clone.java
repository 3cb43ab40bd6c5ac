package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

/**
 * A pulling node that clones the input sequence in the stream to
 * a new stream.
 * 
 */
public class Clone extends Iterator
{
    final short      _new_stream; // New stream id
    
    Event            _last;         // last event sent
    boolean          repeat;        // indicating last event is repeated
    
    /**
        Construct a Clone node
        @param stream      input stream at which the operation is carried out
        @param new_stream  the id of the newly created stream
        @param input       the input iterator
     */
    public Clone(short stream, short new_stream, Iterator input) {
	super(stream, input);
	_new_stream = new_stream;
    }
    
    /**
       set the newly created stream to be clear, and call parents method
     */
    @Override
    public void setupSubclass(XqpRuntimeContext context) {
	// The new stream's kicker and stream marks are cleared before the parent setup, so it starts
	// unmarked.
	context.kicker_clear(_new_stream);
	context.stream_clear(_new_stream);
	super.setupSubclass( context );
    }

    /**
       open the input
     */
    @Override
    public void open() {
	repeat = false;
	_input.open();
    }

    /**
       Returns the event either from the stream or from a new cloned
       stream.
     */
    @Override
    public Event next() {
	_context.next_calls ++;
	// A clone pair takes two calls: the first returns one copy, and the second returns the copy
	// held in _last without pulling input.
	if (repeat) {
		repeat = false;
		return _last;
	}
	Event t;
	for (;;) {
	    t = _input.next();
	    if (t._stream == _stream)
		break;
	    else if (passThrough(t))
		return t;
	}
	// Copy before relabelling so the original stays on _stream; both copies keep the same level.
	Event e = (Event)t.clone();
	e._stream = _new_stream;
	// The order is fixed per event: for an end of tuple the new-stream copy leads, for anything
	// else the original leads.
	repeat = true;
	// for an end of tuple the clone goes first, otherwise the original
	if (e._event == Event.END_OF_TUPLE) {
		_last = t;
		return e;
	} else {
		_last = e;
		return t;
	}
    }

    /**
       String representation of the Clone node
     */
    @Override
    public String toString() {
	return "Clone(" + _stream + ",New" + _new_stream + ")";
    }
}
