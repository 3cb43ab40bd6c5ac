package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

/**
 * A pulling node that inserts a start element at the beginning of each tuple
 * 
 */
public class ConstructStart extends Iterator
{
	short _inputStream;
	
	String _namespace;
    
	String _localname;
    
	String _qname;
    
	boolean _attribute;
	
	boolean _needStart;

	static final public boolean ATTRIBUTE = true;
	
	Event _first;	

	/**
	 * When set, only end of tuple, code 20 and code 21 events are copied to the output stream;
	 * otherwise other events are copied and those two codes are not.
	 */
	public boolean _onlyEndTuple;

    /**
        Construct a ConstructStart node
        @param stream      output stream of the node
        @param inputStream input stream at which the operation is carried out
        @param namespace   namespace of the element
        @param localname   local name of the element
        @param qname       qualified name of the element
        @param attribute   attribute or not
        @param input       the input iterator
     */
    public ConstructStart( short stream, short inputStream, String namespace, String localname, String qname, boolean attribute, Iterator input )
    {
	super( stream, input );
	_inputStream = inputStream;
	_namespace = namespace;
	_localname = localname;
	_qname = qname;
	_attribute = attribute;
	// A start element is due before the first event of the first tuple.
	_needStart = true;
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
	   Add the start element at the beginning of each input tuple.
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
	    if (t._stream == _inputStream) 
		break;
	    else if (passThrough(t))
		return t;
	}
	
	if (t._event == Event.END_OF_TUPLE) {
		// Each end of tuple rearms the start element for the next tuple, and the copy on _stream
		// goes out before the original.
		_needStart = true;
		Event e = (Event)t.clone();
		e._stream = _stream;
		_first = t;
		return e;
	}
	else if (t._event == Event.COMMIT) {
		if(_onlyEndTuple) {
			_first = (Event)t.clone();
			_first._stream = _stream;
		}
		return t;
	}
	else if (t._event == Event.ROLLBACK) {
		if(_onlyEndTuple) {
			_first = t;
			Event e = (Event)t.clone();
			e._stream = _stream;
			return e;
		}
		return t;
	}
	else if (_needStart && (t._event != Event.END_ELEMENT
						   && t._event != Event.ROLLBACK )){
		// The triggering event is returned now and the start element on the next call; this path
		// makes no copy of that event on _stream.
		Event e = new Event( Event.START_ELEMENT, _stream, t._level, _namespace, _localname, _qname, null);
		e._attribute = _attribute;
		_first = e;
		_needStart = false;
		return t;
	}
	if(!_onlyEndTuple) {
		_first = (Event)t.clone();
		_first._stream = _stream;
	}
	return t;
	}

	/**
	   String representation for the qualified construction node
	 */
	@Override
	public String toString() {
	return "ConstructStart" + (_onlyEndTuple?"[only]":"")+ "(" + _stream + "," + _inputStream + ",["
		 + (_namespace != null? _namespace : "") + "," + _localname + "," + _qname + "]," + (_attribute?"attr":"") + ")";
	}   
}
