package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

/**
 * Re-emits each operand-stream event on this operation's own stream, applying the function to the
 * character content of event 8.
 */
public final class UnaryOperation extends Iterator {

    final short  _operand;
    final Function _function;
    final String[] operands = new String[1];
    /**
     * Holds one pending event; next() returns it before pulling more input.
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

    /**
     * The input event goes out first when passThrough accepts it, and its re-emitted copy follows
     * on the next call. If passThrough rejects it, the copy is returned on the next loop pass.
     */
    public Event next() {
        _context.next_calls++;
        
        while (true) {        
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
    
            if (t._event == 25) {
                last = new Event((byte) 25, _stream, t._level);
            }
            else if (t._event == 20) {
                last = new Event((byte) 20, _stream);
            }
            else if (t._event == 21) {
                last = new Event((byte) 21, _stream);
            }
            else if (t._event == 22) {
                last =
                    new Event((byte) 22, _stream, t._level);
            }
            else if (t._event == 23) {
                last = new Event((byte) 23, _stream, t._level);
            }
            else if (t._event == 24) {
                last = new Event((byte) 24, _stream, t._level);
            }
            else if (t._event == 8) {
                // Shared one-slot array, overwritten for each event.
                operands[0] = t.getCharsAsString();
                last = new Event((byte) 8, _stream, t._level);
                last.setChars(_function.internal(operands));
            }
    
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
