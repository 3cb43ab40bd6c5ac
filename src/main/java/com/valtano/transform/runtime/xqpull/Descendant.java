package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This pulling node selects all the element in certain tag type 
 * 
 */
final class Descendant extends Iterator
{
    final String _tag;
    final short _target_level;
    // Array of variables to keep track of different level counting
    ShortVector _nest;
    ShortVector _major;
    ShortVector _minor;
    ShortVector _suspends;
    ShortVector _recursive_level;
    short _repeat;
    // The event queue for this node
    Queue<Event> _event_queue;
    Event _last;
    
    /**
        Construct a Descendant node
        @param stream        input stream at which the operation is carried out
        @param tag           target tag name in descendant axis
        @param target_level  minimum nesting depth for a match
        @param input         the input iterator
     */
    public Descendant( short stream, String tag, short target_level, Iterator input )
    {
		super( stream, input );
		_tag = tag;
		_target_level = target_level;
    }
    
    /**
       open the input, and assigned all the initial values for further usage
     */
    @Override
    public void open() {
	_repeat = 0;
	_nest = new ShortVector(0);
	// A value of -1 marks an unused slot; new_level scans up to the first negative entry.
	_major = new ShortVector(-1); // for new level
	_minor = new ShortVector(0); // for repeating elements
	_recursive_level = new ShortVector(0);
	_suspends = new ShortVector(0);
	_event_queue = new LinkedList<Event>();
	_input.open();
    }
    
    /**
       Return a new level newly saved in the property vectors. 
     */
    private short new_level(short level, short repeat) {
	// Maps an input level and repeat count to an output level, claiming the first unused slot for
	// a new pair.
	short i;
	for (i = 0; _major.get(i) >= 0 && (_major.get(i) != level || _minor.get(i) != repeat); i ++);
	if (_major.get(i) < 0) {
	    _major.set(i, level);
	    _minor.set(i, repeat);
	    // A newly claimed level first gets one code 22 event per suspension still open on its
	    // input level.
	    for (int j = _suspends.get(level); j > 0; j --)
		_event_queue.offer(new Event(Event.SUSPEND,_stream,i));
	    return i;
	}
	return i;
    }	
    
	/**
	   Returns the single item in the sequence and find out the descendant part.
	 */
	@Override
	public Event next() {
	_context.next_calls ++;
	// Queued events drain first, because one input event can expand into several, one per matching
	// output level.
	while (_event_queue.peek() == null) {
	    // _repeat copies of _last are emitted, each on its own output level; e.g. _repeat 2 yields
	    // copies for repeat 2 and then 1.
	    if (_repeat > 0) {
			Event e = (Event)_last.clone();
			e._level = new_level(e._level,_repeat);
			_repeat --;
			_event_queue.offer(e);
	    }
	    else {
			Event t;
			t = _input.next();
			if (t._stream != _stream) {
			    if (passThrough(t))
			    	return t;
			}
			else if( t._event == Event.ROLLBACK || t._event == Event.COMMIT)
			    return t;
			else if (t._event == Event.END_OF_TUPLE) {
			    // An end of tuple on input level L fans out to every output level whose _major is
			    // L.
			    for (short i = 0; i < _major.size(); i ++)
					if (_major.get(i) == t._level)
					    _event_queue.offer(new Event(Event.END_OF_TUPLE,t._stream,i));
			}
			else if (t._event == Event.SUSPEND) {
			    _suspends.incr(t._level);
			    for (short i = 0; i < _major.size(); i ++)
					if (_major.get(i) == t._level)
					    _event_queue.offer(new Event(Event.SUSPEND,t._stream,i));
			}
			else if (t._event == Event.RELEASE) {
			    _suspends.decr(t._level);
			    for (short i = 0; i < _major.size(); i ++)
					if (_major.get(i) == t._level)
					    _event_queue.offer(new Event(Event.RELEASE,t._stream,i));
			}
			else if (t._event == Event.DISCARD) {
			    _suspends.decr(t._level);
			    for (short i = 0; i < _major.size(); i ++)
					if (_major.get(i) == t._level)
					    _event_queue.offer(new Event(Event.DISCARD,t._stream,i));
			}
			else {
			    // to avoid the previous level data with less than the target level
			    if (t._event == Event.START_ELEMENT) {
					// A start tag matches only at a nesting depth of at least _target_level;
					// _repeat is the count returned by incr plus one.
					if (_nest.incr(t._level) >= _target_level && _tag.equals(t.getLocalName())) {
					    _last = t;
					    _repeat = (short)(_recursive_level.incr(t._level) + 1);
					}
			    }
			    else if (t._event == Event.END_ELEMENT) {
					if (_nest.decr(t._level) >= _target_level && _tag.equals(t.getLocalName())) {
					    _last = t;
					    _repeat = (short)(_recursive_level.decr(t._level) + 1);
					}
			    }
			    // Inside a match every event is copied once per active recursion level, overriding
			    // any _repeat set just above.
			    if (_recursive_level.get(t._level) > 0) {
					_last = t;
					_repeat = _recursive_level.get(t._level);
			    }
			}
	    }
	}
	return _event_queue.remove();
    }

    /**
       String representation of the node
     */
    @Override
    public String toString() {
	return "Descendant(" + _stream + "," + _tag + ")";
    }
}
