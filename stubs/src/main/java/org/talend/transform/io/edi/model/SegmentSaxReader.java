// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.transform.Source;

import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.edi.model.EdiNode.Kind;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base of the segment readers (EDI, HL7 v2): places the segments read in the groups of the
 * segment model, then emits the elements of the structure for them. A segment goes to the
 * innermost open group that expects it next (a repetition, or a later child); required segments
 * that were skipped, segments expected nowhere and elements past the end of a segment are
 * reported. With reordering, a segment that belongs earlier in an open group is put there.
 */
public abstract class SegmentSaxReader extends AbstractSaxReader implements Locator {

    private static final class Inst {
        final EdiNode _node;
        final EdiSegment _seg;
        final List<Inst> _kids = new ArrayList<>();

        Inst(EdiNode node, EdiSegment seg) {
            _node = node;
            _seg = seg;
        }
    }

    private static final class Frame {
        final Inst _inst;
        int _i = -1;
        int _count;

        Frame(Inst inst) {
            _inst = inst;
        }
    }

    private int _line = -1;

    private int _column = -1;

    private String _systemId;

    /** Reads the whole input; a byte stream in the given encoding. */
    protected String readText(Source input, String encoding) throws IOException {
        InputSource is = SourceUtils.sourceToInputSource(input);
        _systemId = is.getSystemId();
        Reader reader = is.getCharacterStream();
        if (reader == null) {
            InputStream bytes = is.getByteStream() != null ? is.getByteStream() : new URL(_systemId).openStream();
            reader = ReaderUtils.getBufferedReader(bytes, encoding);
        }
        StringBuilder sb = new StringBuilder();
        try (Reader in = reader) {
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /** Reports a problem of the input; severity 2 warning, 4 error. */
    protected abstract void report(int severity, String message, EdiNode node, EdiSegment seg) throws SAXException;

    /** Whether positions follow the EDIFACT sequence ids. */
    protected boolean isEdifact() {
        return false;
    }

    protected boolean isTrimInput() {
        return false;
    }

    /** The text emitted for an element's value read. */
    protected String value(EdiNode node, String text) {
        return text;
    }

    /** Sets the locator to the start of the segment. */
    protected void setPosition(EdiSegment seg) {
        _line = seg._line;
        _column = seg._column;
    }

    /** Places the segments in the model under root and emits them; reorder as above. */
    protected void readSegments(EdiNode root, List<EdiSegment> segments, boolean reorder) throws SAXException {
        Inst top = new Inst(root, null);
        Deque<Frame> frames = new ArrayDeque<>();
        frames.push(new Frame(top));
        for (EdiSegment seg : segments) {
            place(seg, frames, reorder);
        }
        while (!frames.isEmpty()) {
            close(frames.pop(), segments.isEmpty() ? null : segments.get(segments.size() - 1));
        }
        emit(top);
    }

    private void place(EdiSegment seg, Deque<Frame> frames, boolean reorder) throws SAXException {
        for (Frame f : frames) {
            int k = accept(f, seg);
            if (k >= 0) {
                while (frames.peek() != f) {
                    close(frames.pop(), seg);
                }
                enter(f, k, seg, frames);
                return;
            }
        }
        for (Frame f : frames) {
            List<EdiNode> kids = f._inst._node._children;
            for (int k = 0; k < f._i; k++) {
                if (kids.get(k).canStart(seg)) {
                    report(2, "Segment " + seg._tag + " is out of order", kids.get(k), seg);
                    if (reorder) {
                        int at = 0;
                        while (at < f._inst._kids.size() && f._inst._kids.get(at)._node._index <= k) {
                            at++;
                        }
                        Frame tmp = new Frame(new Inst(f._inst._node, null));
                        tmp._i = k;
                        enter(tmp, k, seg, new ArrayDeque<>());
                        f._inst._kids.add(at, tmp._inst._kids.get(0));
                    }
                    return;
                }
            }
        }
        report(4, "Segment " + seg._tag + " is not expected here", frames.peek()._inst._node, seg);
    }

    /** The index of the child of the frame's group that takes the segment next, or -1. */
    private static int accept(Frame f, EdiSegment seg) {
        List<EdiNode> kids = f._inst._node._children;
        if (f._i >= 0) {
            EdiNode cur = kids.get(f._i);
            if ((cur._max < 0 || f._count < cur._max) && cur.canStart(seg)) {
                return f._i;
            }
        }
        for (int k = f._i + 1; k < kids.size(); k++) {
            if (kids.get(k).canStart(seg)) {
                return k;
            }
        }
        return -1;
    }

    private void enter(Frame f, int k, EdiSegment seg, Deque<Frame> frames) throws SAXException {
        if (k != f._i) {
            missing(f, k, seg);
            f._i = k;
            f._count = 0;
        }
        f._count++;
        EdiNode node = f._inst._node._children.get(k);
        if (node._kind == Kind.GROUP) {
            Frame child = new Frame(new Inst(node, null));
            f._inst._kids.add(child._inst);
            frames.push(child);
            enter(child, accept(child, seg), seg, frames);
        } else {
            f._inst._kids.add(new Inst(node, seg));
        }
    }

    private void close(Frame f, EdiSegment seg) throws SAXException {
        missing(f, f._inst._node._children.size(), seg);
    }

    /** Reports the required children of the frame's group from its current one up to before k. */
    private void missing(Frame f, int k, EdiSegment seg) throws SAXException {
        List<EdiNode> kids = f._inst._node._children;
        for (int j = Math.max(f._i, 0); j < k; j++) {
            EdiNode kid = kids.get(j);
            int count = j == f._i ? f._count : 0;
            if (count < kid._min) {
                report(4, "Required " + (kid._kind == Kind.GROUP ? "loop " : "segment ") + kid._name + " of "
                        + f._inst._node._name + " is missing", kid, seg);
            }
        }
    }

    private void emit(Inst inst) throws SAXException {
        EdiNode node = inst._node;
        if (inst._seg != null) {
            setPosition(inst._seg);
        }
        if (node._visible) {
            startElement(node._name);
        }
        if (inst._seg == null) {
            for (Inst kid : inst._kids) {
                emit(kid);
            }
        } else {
            emitValues(node, inst._seg._elements, inst._seg);
        }
        if (node._visible) {
            endElement(node._name);
        }
    }

    /** Emits the parts of a segment or composite; parts[n - 1] holds the repetitions of part n. */
    private void emitValues(EdiNode parent, List<? extends List<?>> parts, EdiSegment seg) throws SAXException {
        int used = 0;
        for (EdiNode kid : parent._children) {
            int pos = kid.position(isEdifact());
            if (pos < 1 || pos > parts.size()) {
                continue;
            }
            used = Math.max(used, pos);
            for (Object value : parts.get(pos - 1)) {
                if (kid._kind == Kind.ELEMENT) {
                    String text = first(value);
                    text = value(kid, isTrimInput() ? text.trim() : text);
                    if (!text.isEmpty() && kid._visible) {
                        startElement(kid._name);
                        characters(kid._name, text);
                        endElement(kid._name);
                    }
                } else if (!isEmpty(value)) {
                    List<List<Object>> comps = new ArrayList<>();
                    for (Object comp : value instanceof List ? (List<?>) value : List.of(value)) {
                        comps.add(List.of(comp));
                    }
                    startElement(kid._name);
                    emitValues(kid, comps, seg);
                    endElement(kid._name);
                }
            }
        }
        for (int n = used; n < parts.size(); n++) {
            if (!isEmpty(parts.get(n))) {
                report(2, "Excess part " + (n + 1) + " in " + parent._name, parent, seg);
                break;
            }
        }
    }

    private static String first(Object value) {
        while (value instanceof List) {
            value = ((List<?>) value).isEmpty() ? "" : ((List<?>) value).get(0);
        }
        return value.toString();
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof List) {
            return ((List<?>) value).stream().allMatch(SegmentSaxReader::isEmpty);
        }
        return value.toString().isEmpty();
    }

    @Override
    public int getLineNumber() {
        return _line;
    }

    @Override
    public int getColumnNumber() {
        return _column;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
