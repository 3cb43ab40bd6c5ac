package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

/**
 * A pulling node that duplicates events from the origional sequence and
 * insert a constant sequence from the Constant expression into the sequence.
 * 
 */
public class Constant extends Iterator
{
    final short                _kicker;
    final String              _value;  
    Event[]                   _event_queue;
    
    /**
        Construct a Constant node
        @param stream      input stream at which the operation is carried out
        @param kicker      id of the kicker stream
        @param value       The value the transformer ask for inserting
        @param input       the input iterator
     */
    public Constant( short stream, short kicker, String value, Iterator input )
    {
	super(stream, input);
	_kicker = kicker;
    _value = value;
    }
    
    /**
       mark the kicker stream, clear the input stream,
       and call the parents method
     */
    @Override
    public void setupSubclass( XqpRuntimeContext context) {
	context.kicker_set(_kicker);
	// The output stream's marks are cleared because this node produces that stream from kicker
	// events.
	context.kicker_clear(_stream);
	context.stream_clear(_stream);
	super.setupSubclass( context );
    }

    @Override
    protected boolean doSetStream() {
	return false;
    }

    
    /**
       open the input and initial a queue for outputing
     */
    @Override
    public void open() {
    // Three slots, drained in order one per call: characters, the end of tuple, and the optional
    // kicker event.
    _event_queue = new Event[3];
	_input.open();
    }

    /**
       insert a constant xml fragment into the sequence. The kicker event will be
       changed into a END_TUPLE event for the  destinated stream
     */
    @Override
    public Event next() {
	_context.next_calls ++;
    for(;;){
        // process the pending events
        for(int i = 0; i < _event_queue.length; i ++) {
            // Pending slots empty before new input is pulled, so a kicker end of tuple expands
            // into up to three consecutive events.
            if(_event_queue[i] != null) {
                Event e = _event_queue[i];
                _event_queue[i] = null;
                return e;
            }
        }
        Event t = _input.next();
    	if (t._stream == _kicker){
    	    if(t._event == Event.END_OF_TUPLE) {
    		// first event: characters
                _event_queue[0] = new Event( Event.CHARS, _stream, t._level);
                // Every kicker end of tuple inserts the same _value text at the kicker's level.
                _event_queue[0].setChars(_value);
                // second event: change END_TUPLE from kicker into destinated level
                _event_queue[1] = new Event( Event.END_OF_TUPLE, _stream, t._level);
                // third event: pass the event or not
                if(passThrough(t)) _event_queue[2] = t;
    	    }
    	    else{
                // For other kicker events the original waits in slot 0; for codes 20 and 21 the
                // copy on _stream goes out first.
                if(passThrough(t))  _event_queue[0] = t;
        		if (t._event == Event.COMMIT)
        		    return new Event(Event.COMMIT, _stream);
        		if (t._event == Event.ROLLBACK)
        		    return new Event(Event.ROLLBACK, _stream);
    	    }
    	}
    	else if(passThrough(t)) return t;
    }
    }

    /**
       String representation for the Constantation node
     */
    @Override
    public String toString() {
	return "Constant(" + _stream + "," + _kicker + ","+"\"" + _value.replace('\n',' ') + "\")";
    }
}
