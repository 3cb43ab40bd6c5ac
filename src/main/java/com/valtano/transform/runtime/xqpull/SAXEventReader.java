/*
 * Replaces each END_OF_TUPLE on the kicker stream with a whole recorded SAX document on its own
 * stream, pulled from the recorder one event at a time. The document is framed by a START_ELEMENT
 * and an END_ELEMENT named *root* at level 0. It is followed, from _eventQueue, by an END_OF_TUPLE
 * on its own stream and, if passThrough(_kicker) allows, the kicker's END_OF_TUPLE. A COMMIT or
 * ROLLBACK on the kicker is returned and then repeated on its own stream. _fromFile switches next
 * between reading the recorder and pulling input.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;

public class SAXEventReader extends Iterator {
    final short _kicker;
    SAXEventRecorder _recorder;
    Event[] _eventQueue;
    boolean _fromFile;

    public SAXEventReader(short stream, short kicker, SAXEventRecorder rec, Iterator input) {
        super(stream, input);
        _kicker = kicker;
        _recorder = rec;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    protected boolean doSetStream() {
        return false;
    }

    Event getEvent() {
        try {
            while (true) {
                Event e = _recorder.getNextEventOrBlock();
                // Every recorded event is restamped onto this stream before it is returned.
                e._stream = _stream;
                // The recorder's level is the element depth; the document is one item of level 0
                e._level = 0;
                // Types not handled by the cases below are skipped by looping to the next recorded
                // event.
                switch (e._event) {
                case SAXEventRecorder.START_DOCUMENT: {
                    e._event = Event.START_ELEMENT;
                    e.setNames("", "*root*", "");
                    return e;
                }
                case SAXEventRecorder.END_DOCUMENT: {
                    e._event = Event.END_ELEMENT;
                    e.setNames("", "*root*", "");
                    // Stops reading the recorder; the queued END_OF_TUPLE events come next, this
                    // stream's first.
                    _fromFile = false;
                    _eventQueue[0] = new Event(Event.END_OF_TUPLE, _stream, (short) 0);
                    if (passThrough(_kicker))
                        _eventQueue[1] = new Event(Event.END_OF_TUPLE, _kicker, (short) 0);
                    return e;
                }
                case Event.START_ELEMENT:
                case Event.END_ELEMENT:
                case Event.CHARS: {
                    return e;
                }
                }
            }
        }
        catch (Exception e) {
            // Failures from the recorder go to Util.impossible; null is returned only if that call
            // returns.
            Util.impossible(e);
            return null;
        }
    }

    public void open() {
        _input.open();
        // Two slots: index 0 holds this stream's END_OF_TUPLE, COMMIT or ROLLBACK, and index 1 the
        // kicker's END_OF_TUPLE.
        _eventQueue = new Event[2];
    }

    public Event next() {
        _context.next_calls ++;
        while (true) {
            // Queued events drain in slot order before anything else is read.
            for (int i = 0; i < _eventQueue.length; i++)
                if (_eventQueue[i] != null) {
                    Event e = _eventQueue[i];
                    _eventQueue[i] = null;
                    return e;
                }
            if (_fromFile) {
                try {
                    Event e = getEvent();
                    _context.input_events ++;
                    return e;
                }
                catch (Exception e) {
                    Util.impossible(e);
                    return null;
                }
            }
            Event t = _input.next();
            // The kicker's END_OF_TUPLE is consumed here rather than returned; it comes back only
            // through slot 1 after the document.
            if (t._stream == _kicker)
                if (t._event == Event.END_OF_TUPLE)
                    _fromFile = true;
                else {
                    // The kicker event goes out now, and its copy on this stream on the next call.
                    if (t._event == Event.COMMIT)
                        _eventQueue[0] = new Event(Event.COMMIT, _stream, (short) 0);
                    else if (t._event == Event.ROLLBACK)
                        _eventQueue[0] = new Event(Event.ROLLBACK, _stream, (short) 0);
                    return t;
                }
            else if (passThrough(t))
                return t;
        }
    }

    public String toString() {
        return "SAXEventReader(" + _stream + "," + _kicker + ")";
    }
}
