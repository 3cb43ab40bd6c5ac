package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

/**
 * A pulling node that inserts an end element before each end of tuple
 * 
 */
public class ConstructEnd extends Iterator
{
	String _namespace;
    
	String _localname;
    
	String _qname;
    
	boolean _attribute;

	static final public boolean ATTRIBUTE = true;
	
	/**
	 * Holds the end of tuple that follows the inserted end element.
	 */
	Event _first;

    /**
        Construct a ConstructEnd node
        @param stream      input stream at which the operation is carried out
        @param namespace   namespace of the element
        @param localname   local name of the element
        @param qname       qualified name of the element
        @param attribute   attribute or not
        @param input       the input iterator
     */
    public ConstructEnd( short stream, String namespace, String localname, String qname, boolean attribute, Iterator input )
    {
	super( stream, input );
	_namespace = namespace;
	_localname = localname;
	_qname = qname;
	_attribute = attribute;
    }
    
    /**
       Open the input and initial _first variable
     */
    @Override
    public void open() {
        _input.open();
        _first = null;
    }
    
	/**
	   Add the end element before the end of each input tuple.
	 */
	@Override
	public Event next() {
	_context.next_calls ++;
	// A held event goes out before any new input is pulled.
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
	    else if (passThrough(t))
		return t;
	}
	if (t._event == Event.END_OF_TUPLE) {
		_first = t;
		// The end element takes the tuple's level, and the end of tuple itself follows on the next
		// call.
		Event e = new Event( Event.END_ELEMENT, _stream, t._level, _namespace, _localname, _qname );
		e._attribute = _attribute;
		return e;
	}
	// All other events of the stream pass through unchanged.
	return t;
	}

	/**
	   String representation for the qualified construction node
	 */
	@Override
	public String toString() {
	return "ConstructEnd(" + _stream + ",,[" + (_namespace != null? _namespace : "") + ","+ _localname + "," + _qname + "]," + (_attribute?"attr":"") + ")";
	}
}
