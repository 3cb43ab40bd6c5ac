/*
 * Holds back events on its own stream in per-level queues while any element or suspend at any
 * level is open. Once all are closed it replays the queues lowest level first, with every level
 * reset to 0, so nested content follows its enclosing level in flat order. Level-0 events pass
 * straight through when nothing is queued, and events on other streams are returned or dropped by
 * passThrough.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.Vector;

public class Unfold 
extends Iterator  {


    /**
     * Indexed by event level; grown with nulls and filled lazily with one EventQueue per level.
     */
    final Vector<EventQueue> queue;
    /**
     * Count of START_ELEMENT minus END_ELEMENT per level.
     */
    ShortVector nest;
    /**
     * Count of open SUSPEND events per level, lowered by RELEASE or DISCARD.
     */
    ShortVector suspends;
    
    /**
     * True while buffered queues are being drained ahead of new input.
     */
    boolean from_queues;
    
    static final boolean trace = false;
    
    public Unfold(short stream, Iterator input) {
        super(stream,input);
        queue = new Vector<EventQueue>();
    }

    public void open() {
        from_queues = false;
        nest = new ShortVector(0);
        suspends = new ShortVector(0);
        _input.open();
    }

    /**
     * Switches to draining only once every nest and suspend count is back to zero.
     */
    private void check_from_queues() {
        short i;
        for (i=0; i<nest.size(); i++)
            if (nest.get(i) > 0) return;

        for (i=0; i<suspends.size(); i++)
            if (suspends.get(i) > 0) return;
    
        for (i=0; i<queue.size(); i++)
            if (queue.get(i) != null)
        queue.get(i).open();

        from_queues = true;
    }

    private boolean empty_queues() {
        for (short i=0; i<queue.size(); i++)
            if (queue.get(i) != null && queue.get(i).size() > 0)
                return false;

        return true;
    }

    public Event next() {
        _context.next_calls++;
        
        while (true) {
            if (from_queues) {
                for (short i=0; i<queue.size(); i++) {
                    if (queue.get(i) != null) {
                        // Example: after a level-1 element closes, queue 1 is emptied in full
                        // before any of queue 2's events are returned.
                        if (!queue.get(i).end()) {
                            Event e = queue.get(i).next() ;
                            if (_context._trace || _context._dump)
                                e = (Event)e.clone();
                            e._level = 0;
                            return e; 
                        }
                        queue.get(i).clear();
                    }
                }
                from_queues = false;
            }
    
            Event t = _input.next();
    
            if (t._stream != _stream) {
                if (_propagatedStreams == null || _propagatedKickers == null || 
                    passThrough(t))
                    return t;
                else
                    continue;
            }
    
            // This is a piece that needs to be reduced
    
            if (t._event == Event.END_OF_TUPLE) {
                // Tuple ends inside nested levels are dropped; only the level-0 one survives.
                if (t._level == 0)
                    return t;
                else
                    continue;
            }
    
            if (t._event == Event.COMMIT)
                return t;        
    
            if (t._event == Event.ROLLBACK) {
                // The rollback is still returned after each level with open suspends has been
                // reported.
                for (short i=0; i<suspends.size(); i++)
                    if (suspends.get(i) > 0)
                        _context.error(this,"There are " + 
                            suspends.get(i) +
                            " unmatched suspends in stream");
                return t;
            }
    
            // Track nesting and suspend depth per level
            if (t._event == Event.START_ELEMENT) 
                nest.incr(t._level);  
            else if (t._event == Event.END_ELEMENT) 
                nest.decr(t._level);  
            else if (t._event == Event.SUSPEND) 
                suspends.incr(t._level);  
            else if 
                (t._event == Event.RELEASE || t._event == Event.DISCARD) 
                suspends.decr(t._level);  
    
            check_from_queues();

            // Buffered events must come out first, and suspend-type events are always queued, even
            // at level 0.
            if (t._level == 0 && empty_queues() && 
                t._event != Event.SUSPEND &&
                t._event != Event.RELEASE &&
                t._event != Event.DISCARD) 
                return t;
    
            if (t._level >= queue.size())
                for (int i=queue.size(); i<=t._level; i++) 
                    queue.add(null);
    
            if (queue.get(t._level) == null) 
                queue.set(t._level, 
                    new EventQueue(_context));
            queue.get(t._level).enqueue(t);
        }
    }
    public String toString() {
        return "Unfold(" + _stream + ")";
    }
}
