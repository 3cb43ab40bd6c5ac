package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.core.util.FastStack;
import com.thoughtworks.xstream.io.AttributeNameIterator;
import com.valtano.transform.external.xstream.io.ClassAttributeRequired;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.AbstractPullReader;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.external.xstream.converters.ConversionException;
import com.valtano.util.Util;

import java.util.Iterator;

/**
 * A pull reader that keeps track of the element stack.
 */
public abstract class OaklandAbstractPullReader extends AbstractPullReader implements ClassAttributeRequired
{

    private final FastStack oaklandElementStack = new FastStack(16);

    private final FastStack oaklandLookahead = new FastStack(4);

    private final FastStack oaklandLookback = new FastStack(4);

    private boolean         marked;

    protected OaklandAbstractPullReader(XmlFriendlyReplacer replacer) {
        super(replacer);
    }

    protected abstract Event pullNextEventOakland();

    @Override
    public boolean hasMoreChildren() {
        mark();
        // Eat all the stuff till a start elem (6) or end elem (7) is read
        while (true) {
            Event e = readEvent();
            if (e._event == Event.END_ELEMENT) {
                reset();
                return false;
            }
            else if (e._event == Event.START_ELEMENT) {
                reset();
                return true;
            }
        }
    }

    @Override
    public void moveDown() {
        // Remember how many are on the stack
        int currentDepth = oaklandElementStack.size();
        // Read until we have one more on the stack
        while (oaklandElementStack.size() <= currentDepth) {
            move();
            if (oaklandElementStack.size() < currentDepth) {
                Util.impossible("Requested moveDown, so we are expecting START, but got an END - current: "
                    + getCurrentEvent() + " stack: " + oaklandElementStack);
            }
        }
    }

    @Override
    public void moveUp() {
        // Remember how many are on the stack
        int currentDepth = oaklandElementStack.size();
        // Read until we have one fewer on the stack
        while (oaklandElementStack.size() >= currentDepth) {
            move();
        }
    }

    private void move() {
        Event e = readEvent();
        if (e._event == Event.START_ELEMENT) {
            oaklandElementStack.push(e);
        }
        else if (e._event == Event.END_ELEMENT) {
            oaklandElementStack.pop();
        }
        // Otherwise, it doesn't matter
    }

    protected Event readEvent() {

        Event e = null;

        if (marked) {
            if (oaklandLookback.hasStuff()) {
                e = (Event) oaklandLookahead.push(oaklandLookback.pop());
            }
            else {
                e = (Event) oaklandLookahead.push(pullNextEventOakland());
            }
        }
        else {
            // Read the event from the lookback or if there is none there
            if (oaklandLookback.hasStuff()) {
                e = (Event) oaklandLookback.pop();
            }
            else {
                e = pullNextEventOakland();
            }
        }

        // Make this properly synchronized with getCurrentEvent
        setCurrentEvent(e);
        return e;
    }

    // This returns the current event - for debugging only.
    // In the case where this is called for debugging, the subclass
    // must provide an implementation of the method.
    protected void setCurrentEvent(Event e) {}

    protected Event getCurrentEvent() {
        return null;
    }

    public void mark() {
        if (marked) {
            Util.impossible();
        }
        marked = true;
    }

    public void reset() {
        if (!marked) {
            Util.impossible();
        }
        while (oaklandLookahead.hasStuff()) {
            oaklandLookback.push(oaklandLookahead.pop());
        }
        marked = false;
    }

    public String getValue() {

        String last = null;
        StringBuffer buffer = null;

        // Collect the character events (8), skipping comments (15)

        mark();

        Event event = readEvent();

        while (true) {
            if (event._event == Event.CHARS) {

                String text = event.getCharsAsString();
                if (text != null && text.length() > 0) {

                    if (last == null) {
                        last = text;
                    }
                    else {
                        if (buffer == null) {
                            buffer = new StringBuffer(last);
                        }
                        buffer.append(text);
                    }
                }
            }
            else if (event._event == 15) {
                // Just ignore comments
            }
            else {
                break;
            }

            event = readEvent();
        }

        reset();

        if (buffer != null) {
            return buffer.toString();
        }
        return last == null ? "" : last;
    }

    public Iterator getAttributeNames() {
        return new AttributeNameIterator(this);
    }

    @Override
    public String getNodeName() {

        Event e = (Event) oaklandElementStack.peek();
        // We keep track of the unescaped name
        return unescapeXmlName(e.getLocalName());
    }

    public HierarchicalStreamReader underlyingReader() {
        return this;
    }

    public void appendErrors(ErrorWriter errorWriter) {
        if (errorWriter instanceof ConversionException) {
            ((ConversionException) errorWriter).addObject("stack", oaklandElementStack);
        }
    }

    public static String printStack(FastStack stack) {
        StringBuffer sb = new StringBuffer();
        int len = stack.size();
        for (int i = 0; i < len; i++) {
            Event e = (Event) stack.get(i);
            if (e._event == Event.START_ELEMENT) {
                sb.append("/");
                sb.append(e.getParm(1).toString());
            }
        }
        return sb.toString();
    }

    protected Event getParentEvent() {
        if (oaklandElementStack.size() >= 1) {
            return (Event) oaklandElementStack.get(oaklandElementStack.size() - 1);
        }
        return null;
    }

}
