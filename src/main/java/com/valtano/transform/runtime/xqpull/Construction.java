package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

/**
 * A pulling node that wraps each tuple of the stream in an element with the given tag
 * 
 */
public class Construction extends Iterator
{
    short _kicker;
    
    final  String _tag; 
    
    boolean _attribute;

    static final public boolean ATTRIBUTE = true;
        
    Event _first;
    
    /**
     * True while no element is open; the first content event opens one and an end of tuple closes
     * it.
     */
    boolean _outside;

    /**
        Construct a Construction node
        @param stream      input stream at which the operation is carried out
        @param kicker      id of the kicker stream
        @param tag         the tag to be inserted    
        @param attribute   attribute or not
        @param input       the input iterator
     */
    public Construction( short stream, short kicker, String tag, boolean attribute, Iterator input )
    {
	super( stream, input );
	_kicker = kicker;
	_tag = tag;
	_attribute = attribute;
    }
    
    /**
       mark the kicker stream, and call the parents method
     */
    @Override
    public void setupSubclass( XqpRuntimeContext context) {
	context.kicker_set(_kicker);
	super.setupSubclass( context );
    }

    /**
       Open the input and initial _first variable
     */
    @Override
    public void open() {
        _input.open();
        _first = null;
        _outside = true;
    }
    
	/**
	   Replace END_TUPLE with an object element for the sequence of the input tuple. 
	 */
	@Override
	public Event next() {
	_context.next_calls ++;
	if (_first != null) {
		Event e = _first;
		_first = null;
		return e;
	}
	Event t;
	for (;;) {
	    t = _input.next();
	    if (t._stream == _stream) 
		break;
	    else if (t._stream == _kicker)
	    	break;
	    else if (passThrough(t))
		return t;
	}
	if(t._stream == _stream) {
		// The element is opened lazily on content, so an empty tuple yields a bare end of tuple
		// with no element.
		if(_outside && (t._event != Event.END_OF_TUPLE && t._event != Event.ROLLBACK && t._event != Event.COMMIT )) {
			_first = t;
			_outside = false;
			Event e = new Event( Event.START_ELEMENT, _stream, t._level,"",_tag,"",null);
			e._attribute = _attribute;
			return e;
		}
		else if (t._event == Event.END_OF_TUPLE) {
			if(_outside) {
				return new Event(Event.END_OF_TUPLE,_stream,t._level);
			}
			// The end element goes out now and the end of tuple on the next call.
			_first = new Event( Event.END_OF_TUPLE, _stream, t._level);
			_outside = true;
			Event e = new Event( Event.END_ELEMENT, _stream, t._level,"",_tag,"");
			e._attribute = _attribute;
			return e;
		}
		return t;
	}
	// Kicker codes 20 and 21 are re-sent as new events carrying the kicker stream id.
	if (t._event == Event.COMMIT)
	    return new Event(Event.COMMIT, _kicker);
	if (t._event == Event.ROLLBACK)
	    return new Event(Event.ROLLBACK, _kicker);
	// A kicker end of tuple also closes an open element, but the end of tuple keeps the kicker
	// stream id.
	if (t._event == Event.END_OF_TUPLE) {
		// change END_TUPLE into START_ELEMENT END_ELEMENT PAIR
		if(_outside) {
			return new Event(Event.END_OF_TUPLE,_kicker,t._level);
		}
		_first = new Event( Event.END_OF_TUPLE,_kicker, t._level);
		_outside = true;
		Event e = new Event( Event.END_ELEMENT, _stream, t._level, "",_tag,"");
		e._attribute = _attribute;
		return e;
	}   
	return t;
    }

    /**
       String representation for the object construction node
     */
    @Override
    public String toString() {
	return "Construction(" + _stream + "," + _kicker + "," + _tag + "," +(_attribute?"attr":"")+")";
    }
}
