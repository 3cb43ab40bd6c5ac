/*
 * Applies a one-argument Function to CHARS events on an operand stream and re-emits each result,
 * and each control event, as a new event on this operation's own stream. When the source event
 * passes through, the derived event follows it on the next call.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

public final class UnaryOperation extends Iterator {

    /**
     * Stream whose events are reduced; events on any other stream are only filtered by
     * passThrough.
     */
    final short  _operand;
    final Function _function;
    /**
     * Reused one-slot argument array, overwritten for every CHARS event before the function call.
     */
    final String[] operands = new String[1];
    /**
     * Derived event held back for the next call, so that the original is returned first.
     */
    Event          last;
    
    static final boolean trace = false;
    
    public UnaryOperation(short stream, 
        short operand, Function function, Iterator input) {
        super(stream,input);
        _operand = operand;
        _function = function;
    }

    public void open() {
        last = null;
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        
        while (true) {        
            // A pending derived event is always returned before more input is read, which keeps it
            // directly after its source.
            if (last != null) {
                Event e = last;
                last = null;
                return e;
            }
    
            Event t = _input.next();
    
            if (t._stream != _operand) {
                if (passThrough(t))
                    return t;
                else
                    continue;
            }
    
            // This is a piece that needs to be reduced; the matching
            // event is re-emitted on this operation's stream
    
            if (t._event == Event.END_OF_TUPLE) {
                last = new Event(Event.END_OF_TUPLE, _stream, t._level);
            }
            else if (t._event == Event.COMMIT) {
                last = new Event(Event.COMMIT, _stream);
            }
            else if (t._event == Event.ROLLBACK) {
                last = new Event(Event.ROLLBACK, _stream);
            }
            else if (t._event == Event.SUSPEND) {
                last =
                    new Event(Event.SUSPEND, _stream, t._level);
            }
            else if (t._event == Event.RELEASE) {
                last = new Event(Event.RELEASE, _stream, t._level);
            }
            else if (t._event == Event.DISCARD) {
                last = new Event(Event.DISCARD, _stream, t._level);
            }
            else if (t._event == Event.CHARS) {
                operands[0] = t.getCharsAsString();
                last = new Event(Event.CHARS, _stream, t._level);
                last.setChars(_function.internal(operands));
            }
    
            // Other event kinds, such as element starts, produce no derived event; when
            // passThrough rejects the source, the loop returns the derived event instead.
            if (passThrough(t))
                return t;
        }
    }
    public String toString() {
        return 
        _function.getClass().getName() + 
        "(" + _stream + ","+ _operand +")";
    }
}
