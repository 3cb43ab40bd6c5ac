/*
 * Turns HL7 v2 message text into a stream of SAX element events for the mapping runtime.
 * parseSubclass runs prolog, hands the reader to the Hl7v2Parser together with an inner handler,
 * then runs epilog. The parser calls that handler at the start and end of each segment, field,
 * component and subcomponent and for character data. The handler walks the schema's
 * RuntimeElemNode tree in step with the input using a stack of node states, while the outer class
 * keeps a stack of open loops. Every element and character event passes through a
 * SegmentOrderHandler that either reorders or discards out-of-order segments. The offset, line and
 * column fields are shared by the handler, the locator methods and the warning texts.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.MutableSourceLocator;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.Hl7v2RepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.hl7v2.parser.Hl7v2Parser;
import org.talend.transform.hl7v2.parser.Hl7v2ParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Incremental source (flatfile input) support for HL7 v2 bindings.
 */
public class Hl7v2Reader extends AbstractFileReader implements ByteLocator, MutableSourceLocator
{

    /**
     * Level of an HL7 v2 item. End events are matched against the started node by this level, and
     * it selects the warning text to use.
     */
    public enum Hl7v2ElementType {
        SEGMENT, FIELD, COMPONENT, SUBCOMPONENT
    }
    
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Warning texts keyed by the level of a parent whose schema children have run out. A segment
     * with too many fields maps to the excess-field text, and a field with too many components
     * maps to the excess-component text.
     */
    private static Map<Hl7v2ElementType,String> EXHAUSTED_MSGS = new HashMap<Hl7v2ElementType,String>();
    /**
     * Holds only the SEGMENT entry, which setParentLoop uses when a segment arrives earlier than
     * the schema order allows.
     */
    private static Map<Hl7v2ElementType,String> OUTOFORDER_MSGS = new HashMap<Hl7v2ElementType,String>();

    static {
        EXHAUSTED_MSGS.put(Hl7v2ElementType.SEGMENT, Messages.Hl7v2Reader_excessField);
        EXHAUSTED_MSGS.put(Hl7v2ElementType.FIELD, Messages.Hl7v2Reader_excessComponent);
        EXHAUSTED_MSGS.put(Hl7v2ElementType.COMPONENT, Messages.Hl7v2Reader_excessSubComponent);        

        OUTOFORDER_MSGS.put(Hl7v2ElementType.SEGMENT, Messages.Hl7v2Reader_outOfOrderSegment);
    }
    
    private final MapExecutionContextInternal _ec;

    /**
     * Root node.
     */
    private final RuntimeElemNode _rootElem;

    private final Hl7v2RepRuntimeImpl _repRuntime;

    /**
     * Engine for this run
     */
    private final RuntimeEngineInternal _runtime;

    /**
     * Prefix for this rep instance.
     */
    protected String _namespacePrefix;

    private final Hl7v2Parser _parser;

    /**
     * Input position of the latest parser event. getOffset reports it, and column numbers are
     * derived from it.
     */
    private long _offset;

    /**
     * Position at which the current segment began. A field at 104 in a segment starting at 100
     * gets column 104 - 100 + 1 = 5.
     */
    private long _currentSegmentOffset;

    /**
     * Loops currently open, outermost at the bottom. pushLoop and popLoop emit the matching start
     * and end events, so the output nesting follows this stack.
     */
    private Stack<Loop> _loopStack;

    private SegmentLookup _segLookup;
    
    /**
     * Last segment started. It is the context for SegmentLookup.lookup and the starting point when
     * setParentLoop computes loop changes.
     */
    private Segment _curSeg;
    
    /**
     * Nodes already warned about, so each warning appears once per node per run. prolog creates a
     * new set for each run.
     */
    private Set<RuntimeElemNode> _warningNodes;
    
    /**
     * Receives all element events. prolog picks the reordering or the discarding variant from the
     * rep runtime setting.
     */
    private SegmentOrderHandler _orderHandler;
    
    /*
     * Creates new instance of Hl7v2Reader.
     */
    public Hl7v2Reader(Hl7v2RepRuntimeImpl repRuntime, IoRuntime ioRuntime, MapExecutionContextInternal ec,
        RuntimeElemNode rootElem, Hl7v2Parser parser)
    {
        super(ec.getExecutionStatusInternal());
        _ec = ec;
        _ioRuntime = ioRuntime;
        
        _runtime = repRuntime == null ? null : (RuntimeEngineInternal) repRuntime.getRuntime();
        _repRuntime = repRuntime;
        _encoding = repRuntime.getEncodingOrDefault();
        _rootElem = rootElem;
        // With no IoRuntime the prefix is empty.
        _namespacePrefix = _ioRuntime == null ? "" : _ioRuntime.getNamespacePrefix(Hl7v2RepNode.REP_NAMESPACE_HL7V2);
        _parser = parser;
        _currentSegmentOffset = 0;
        _currentLine = 0;
    }

    /**
     * A started schema node paired with its HL7 level, as kept on the handler's stack.
     */
    private class ElemNodeState
    {
        final RuntimeElemNode elemNode;

        final Hl7v2ElementType hl7v2Type;

        public ElemNodeState(RuntimeElemNode elemNode, Hl7v2ElementType hl7v2Type)
        {
            this.elemNode = elemNode;
            this.hl7v2Type = hl7v2Type;
        }

        public String getName()
        {
            return elemNode.getName();
        }
        
        public Hl7v2ElementType getHl7v2Type()
        {
            return hl7v2Type;
        }
    }

    /**
     * Adds a cursor over the node's children. The index starts at -1 so the first getNextChild
     * returns child 0. With three children the calls return children 0, 1 and 2, then null, and
     * from then on the state stays exhausted with the index at 3.
     */
    private class ParentNodeState extends ElemNodeState
    {
        final List<RuntimeElemNode> children;

        int currentChildIndex;

        boolean exhausted;

        public ParentNodeState(RuntimeElemNode elemNode, Hl7v2ElementType hl7v2Type)
        {
            super(elemNode, hl7v2Type);

            children = elemNode.getReadOnlyChildren();
            currentChildIndex = -1;
            exhausted = false;
        }

        public RuntimeElemNode getNextChild()
        {
            if (exhausted)
                return null;

            ++currentChildIndex;

            if (currentChildIndex >= children.size())
            {
                exhausted = true;
                return null;
            }

            return children.get(currentChildIndex);
        }

        /**
         * Returns the child last handed out, for field repetitions. It is reached only after
         * ignoreChildrenEvents found the parent not exhausted, and only once getNextChild has
         * returned a child.
         */
        public RuntimeElemNode getCurrentChild()
        {
            return children.get(currentChildIndex);
        }
        
        public boolean isExhausted()
        {
            return exhausted;
        }
    }

    private class Hl7v2ParserHandlerImpl implements Hl7v2ParserHandler
    {

        /**
         * The segment's state sits at the bottom, with the started field, component and
         * subcomponent states above it. The top entry is the parent for the next start event and
         * the owner of character data.
         */
        Stack<ElemNodeState> _startedSegmentNodes = new Stack<ElemNodeState>();

        @Override
        public void startSegment(String segmentName, long pos)
        {
            // The segment start is recorded both as the offset and as the segment origin, so field
            // columns are measured from the segment's beginning.
            _offset = pos;
            _currentSegmentOffset = _offset;
            startSegmentNode(segmentName);
        }

        @Override
        public void startField(long pos, boolean repeatsLast)
        {
            // repeatsLast marks a repetition of the previous field. It reuses the same schema
            // child instead of advancing to the next one.
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.FIELD, repeatsLast);
        }

        @Override
        public void startComponent(long pos)
        {
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.COMPONENT, false);
        }

        @Override
        public void startSubComponent(long pos)
        {
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.SUBCOMPONENT, false);
        }

        @Override
        public void characters(char[] ch, int start, int length, int parsedLength)
        {
            // Characters are dropped when no node is started or when the top parent has no
            // children left.
            if (ignoreChildrenEvents())
                return;

            RuntimeElemNode currentNode = getCurrentNode();
            charsToNode(ch, start, length, parsedLength, currentNode);
        }

        @Override
        public void endSubComponent()
        {
            endStartedNode(Hl7v2ElementType.SUBCOMPONENT);
        }

        @Override
        public void endComponent()
        {
            endStartedNode(Hl7v2ElementType.COMPONENT);
        }

        @Override
        public void endField()
        {
            endStartedNode(Hl7v2ElementType.FIELD);
        }

        @Override
        public void endSegment()
        {
            endStartedNode(Hl7v2ElementType.SEGMENT);
        }

        /**
         * Each segment counts as one line, and the column resets to 1. MSH opens a new message.
         * Loops are closed first so their end events reach the old order transaction before it is
         * committed. Then a new transaction begins, the root loop is reopened, and the MSH segment
         * starts. An unknown segment gets a warning and pushes nothing, so its fields and end
         * events find an empty stack and are ignored.
         */
        private void startSegmentNode(String segmentName)
        {
            ++_currentLine;
            _currentCol = 1;
            Segment newSeg;
            if ("MSH".equals(segmentName))
            {
                while (_loopStack.size() > 0)
                    popLoop();
                initOrderHandler();
                initLoopStack();
                startSegmentNode(_segLookup.findFirst("MSH"));
            }
            else if ((newSeg = _segLookup.lookup(segmentName, _curSeg)) == null)
            {
                reportWarning(_rootElem, getErrorMsg(Messages.Hl7v2Reader_unknownSegment, segmentName, _rootElem.getName()));
            }
            else
            {
                // Loop elements are closed and opened before the segment starts, so the segment
                // element lands inside the right loop instance.
                setParentLoop(_curSeg, newSeg);
                startSegmentNode(newSeg);
            }
        }

        private void startSegmentNode(Segment segment)
        {
            // The state is pushed before the start event is emitted, so the field events that
            // follow find the segment as their parent.
            ElemNodeState elemNodeState = new ParentNodeState(segment.getElemNode(), Hl7v2ElementType.SEGMENT);
            _startedSegmentNodes.push(elemNodeState);
            Hl7v2Reader.this.startSegment(segment);
            _curSeg = segment;
        }

        /**
         * If the parent has no child to give, nothing is pushed. The matching end event then finds
         * a different level on top and is skipped by endStartedNode.
         */
        private void startInfraSegmentNode(Hl7v2ElementType type, boolean repeatsLast)
        {
            if (ignoreChildrenEvents())
                return;

            RuntimeElemNode elemNode = (repeatsLast ? getCurrentChildNode() : getNextChildNode());

            if (elemNode == null)
                return;

            // The column is the offset within the segment plus one, and it is set before the start
            // event so the order handler records it.
            _currentCol = (int) (_offset - _currentSegmentOffset) + 1;
            
            // Group containers get a child cursor so their components and subcomponents can walk
            // their children.
            ElemNodeState elemNodeState = (elemNode.isGroupContainer() ? new ParentNodeState(elemNode, type)
                : new ElemNodeState(elemNode, type));
            _startedSegmentNodes.push(elemNodeState);

            startInfraSegment(elemNode.getLocalName());
        }

        /**
         * The column advances by parsedLength, the input consumed, which can differ from length.
         * It advances only once, at the node that finally takes the value.
         */
        private void charsToNode(char[] ch, int start, int length, int parsedLength, RuntimeElemNode currentNode)
        {
            if (!currentNode.isGroupContainer() || currentNode.containsValues())
            {
                _currentCol += parsedLength;
                charsInfraSegment(ch, start, length, currentNode.getLocalName());
            }
            else
            {
                // Value-less group container: the value goes into its first child
                RuntimeElemNode innerNode = (RuntimeElemNode) currentNode.getReadOnlyChildAt(0);
                startInfraSegment(innerNode.getLocalName());
                charsToNode(ch, start, length, parsedLength, innerNode);
                endInfraSegment(innerNode.getLocalName());
            }
        }

        private RuntimeElemNode getNextChildNode()
        {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            if (elemNodeState instanceof ParentNodeState)
            {
                return ((ParentNodeState) elemNodeState).getNextChild();
            }
            return null;
        }

        private RuntimeElemNode getCurrentChildNode()
        {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            if (elemNodeState instanceof ParentNodeState)
            {
                return ((ParentNodeState) elemNodeState).getCurrentChild();
            }
            return null;            
        }
        
        private RuntimeElemNode getCurrentNode()
        {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            return elemNodeState.elemNode;
        }

        /**
         * The top entry is popped only when its level matches the end event. End events for items
         * that were never pushed, such as excess fields or unknown segments, fall through with no
         * effect.
         */
        private void endStartedNode(Hl7v2ElementType type)
        {
            if (_startedSegmentNodes.isEmpty())
            {
                return;
            }
            ElemNodeState lastStartedNode = _startedSegmentNodes.peek();
            if (lastStartedNode.getHl7v2Type() == type)
            {
                _startedSegmentNodes.pop();
                String name = lastStartedNode.getName();
                if (type == Hl7v2ElementType.SEGMENT)
                {
                    // A segment end must match the last started segment. A mismatch means the
                    // handler stack and _curSeg are out of step, and it throws.
                    if (_curSeg != null && _curSeg.getElemNode().getName().equals(name))
                    {
                        Hl7v2Reader.this.endSegment(_curSeg);
                    }
                    else
                    {
                        throw new IllegalStateException();
                    }
                }
                else
                {
                    endInfraSegment(name);
                }
            }
        }

        /**
         * The first time a given exhausted parent is met, a warning is reported with its child
         * count. With 5 defined fields, the sixth startField exhausts the segment without pushing
         * anything. The next event then reports 5 and is ignored, as are all later events for that
         * segment.
         */
        private boolean ignoreChildrenEvents()
        {
            if (_startedSegmentNodes.isEmpty())
                return true;

            ElemNodeState lastStartedParent = _startedSegmentNodes.peek();
            if (lastStartedParent instanceof ParentNodeState)
            {
                ParentNodeState state = (ParentNodeState) lastStartedParent;
                if (state.isExhausted())
                {
                    if (!_warningNodes.contains(state.elemNode))
                    {
                        reportWarning(state.elemNode, getErrorMsg(EXHAUSTED_MSGS.get(state.getHl7v2Type()),
                            state.currentChildIndex, state.getName()));
                        _warningNodes.add(state.elemNode);
                    }

                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void parseSubclass() throws IOException, SAXException 
    {
        // prolog must run before the parser, because the handler uses the stacks and the order
        // handler created there.
        if (_log.isDebugEnabled())
            _log.debug("Reading " + _rootElem.getName() + " started");

        long startTime = System.currentTimeMillis();

        prolog();
        _parser.read(_reader, new Hl7v2ParserHandlerImpl());
        epilog();

        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled())
            _log.debug("Reading " + _rootElem.getName() + " end. Duration " + (endTime - startTime) + "ms");
    }

    private void prolog() throws SAXException
    {
        _segLookup = new SegmentLookup(_rootElem);
        _loopStack = new Stack<Loop>();
        _warningNodes = new HashSet<RuntimeElemNode>();
        _orderHandler =  _repRuntime.isReorderSegments() ? new SegmentOrderReorderHandler(_contentHandler, this) : new SegmentOrderDiscardHandler(_contentHandler, this);
        // The HL7 v2 prefix mapping is opened before any element event and closed in epilog after
        // all of them.
        _contentHandler.startPrefixMapping(_namespacePrefix, Hl7v2RepNode.REP_NAMESPACE_HL7V2);
    }

    private void epilog() throws SAXException
    {
        // Open loops are closed before the commit so their end events belong to the last
        // transaction.
        while (_loopStack.size() > 0)
            popLoop();

        if (_orderHandler.isInFlight())
            _orderHandler.commit();

        _contentHandler.endPrefixMapping(_namespacePrefix);
    }
    
    /**
     * Returns false when the new segment is out of schema order. For the same segment repeated,
     * only the loop iteration is adjusted. Otherwise the loops on the current path are closed, one
     * pop per entry, and the new path's loops are opened from the top of pathNew.
     */
    private boolean setParentLoop(Segment curSeg, Segment newSeg)
    {
        boolean inOrder = true;
        if (!curSeg.equals(newSeg))
        {
            Stack<Loop> pathCur = new Stack<Loop>();
            Stack<Loop> pathNew = new Stack<Loop>();
            Loop common = curSeg.getParent().findCommonAncestor(newSeg.getParent(), pathCur, pathNew);

            // A lower order means the input went back in the schema. If that segment has occurred
            // before and is not directly under the root loop, a repeating ancestor is looked up to
            // start a new iteration. Otherwise a one-time out-of-order warning is reported.
            if (newSeg.getOrder() < curSeg.getOrder())
            {
                if (newSeg.getOccurs() != 0 && !newSeg.getParent().equals(_segLookup.getRootLoop()))
                {
                    common.findCommonRepeatingAncestor(pathCur, pathNew);
                }
                else
                {
                    if (!_warningNodes.contains(newSeg.getElemNode()))
                    {
                        reportWarning(newSeg.getElemNode(), getErrorMsg(OUTOFORDER_MSGS.get(Hl7v2ElementType.SEGMENT), newSeg.toString(), curSeg
                            .toString()));
                        _warningNodes.add(newSeg.getElemNode());
                    }
                    inOrder = false;
                }
            }

            while (!pathCur.isEmpty())
            {
                popLoop();
                pathCur.pop();
            }
            while (!pathNew.isEmpty())
            {
                pushLoop(pathNew.pop());
            }
        }
        else
            // Iterate at same level
            setNextIteration(curSeg);

        return inOrder;
    }

    /**
     * Climbs from the segment while canIter is false, popping one loop per step, then reopens
     * those loops in reverse order. For a non-repeatable segment S in a repeatable loop L, this
     * ends L and starts L again, which raises L's occurrence count, so the repeated S sits in a
     * new L instance. A segment that can iterate causes no loop events.
     */
    private void setNextIteration(SegmentOrLoop seg)
    {
        Stack<Loop> path = new Stack<Loop>();
        SegmentOrLoop parent = seg;
        
        // Special case for the root loop where canIter is false. Don't want to pop to the point
        // where canIter is false, we just want to start iteration tracking from the root loop
        while (!parent.canIter())
        {
            if ((parent = parent.getParent())== null)
                break;
            else
                path.push(popLoop());
        }
        while (!path.isEmpty())
            pushLoop(path.pop());
        
    }

    private void initLoopStack()
    {
        while (_loopStack.size() > 0)
            popLoop();

        pushLoop(_segLookup.getRootLoop());
    }
    
    /**
     * Line and column are restored after committing, so begin receives the MSH position even if
     * the commit changed these shared fields. SAXException is wrapped because the parser callbacks
     * cannot throw it.
     */
    private void initOrderHandler()
    {
        try
        {
            int saveLine = _currentLine;
            int saveCol = _currentCol;
            
            if (_orderHandler.isInFlight())
                _orderHandler.commit();
            
            _currentLine = saveLine;
            _currentCol = saveCol;
            _orderHandler.begin(_currentLine);
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * pushLoop and popLoop are the only routes onto and off the loop stack, which keeps the stack
     * and the emitted loop events in step.
     */
    private void pushLoop(Loop loop)
    {
        _loopStack.push(loop);
        startLoop(loop);
    }

    private Loop popLoop()
    {
        Loop loop = _loopStack.pop();
        endLoop(loop);
        return loop;
    }

    @Override
    protected boolean processBuffer(int len) throws SAXException, IOException
    {
        // Buffer processing is not used, since parseSubclass gives _reader to the parser directly.
        return false;
    }

    // --- ByteLocator implementation

    @Override
    public int getOffset()
    {
        // Offsets beyond the int range are clamped. An offset of 3,000,000,000 reports 2147483647.
        return (_offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) _offset);
    }

    public boolean isByteLocator()
    {
        return false;
    }

    public boolean isLocatorAccurateAtStartElem()
    {
        return true;
    }

    public boolean isInitialLocatorAccurate()
    {
        return true;
    }

    // /////////////////
    //
    // Utility routines
    //
    // /////////////////
    private void startLoop(SegmentOrLoop loop)
    {
        try
        {
            // The occurrence counter is raised before the event, so it counts this instance.
            // setParentLoop reads the same counter.
            loop.setOccurs(loop.getOccurs() + 1);
            _orderHandler.startLoop(getURI(), loop.getName(), getQName(loop.getName()), getAttrs(), _currentLine, _currentCol, loop.getStartOrderPath());
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("Started loop " + loop.toString() + ". At offset=" + _offset);
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void startSegment(SegmentOrLoop segment)
    {
        try
        {
            // A segment's occurrence counter is raised each time it starts. A nonzero value lets
            // setParentLoop treat a backward jump as a repetition.
            segment.setOccurs(segment.getOccurs() + 1);
            String localName = segment.getElemNode().getName();
            
            _orderHandler.startSegment(getURI(), localName, getQName(localName), getAttrs(), _currentLine, _currentCol, segment.getStartOrderPath());
            
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("Started segment " + segment.toString() + ". At offset=" + _offset);
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }

    }

    private void startInfraSegment(String localname)
    {
        try
        {
            _orderHandler.startInfraSegment(getURI(), localname, getQName(localname), getAttrs(), _currentLine, _currentCol);
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("Started " + localname + ". At offset=" + _offset);
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void charsInfraSegment(char[] ch, int start, int length, String localname)
    {
        try
        {
            _orderHandler.charsInfraSegment(ch, start, length, _currentLine, _currentCol);
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("        " + localname + " value=" + new String(ch, start, length));
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void endLoop(SegmentOrLoop loop)
    {
        try
        {
            _orderHandler.endLoop(getURI(), loop.getName(), getQName(loop.getName()), loop.getEndOrderPath());
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("Ended loop " + loop.toString());
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void endSegment(SegmentOrLoop segment)
    {
        try
        {
            _orderHandler.endSegment(getURI(), segment.getName(), getQName(segment.getName()), segment.getEndOrderPath());
            if (_log.isDebugEnabled())
            {
                if (_log.isDebugEnabled())
                    _log.debug("Ended segment " + segment.toString());
            }
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }

    }

    private void endInfraSegment(String localname)
    {
        try
        {
            _orderHandler.endInfraSegment(getURI(), localname, getQName(localname));
            if (_log.isDebugEnabled())
                _log.debug("Ended " + localname);
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }

    }

    private String getQName(String localname)
    {
        return _namespacePrefix + ":" + localname;
    }

    private String getURI()
    {
        return Hl7v2RepNode.REP_NAMESPACE_HL7V2;
    }

    private Attributes getAttrs()
    {
        return XmlUtils.EMPTY_ATTR;
    }

    /**
     * The bound message is followed by the reader's line and column, as in "text (3, 17)".
     */
    private String getErrorMsg(String msgId, Object... objects)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(NLS.bind(msgId, objects));

        sb.append(" (");
        sb.append(getLineNumber());
        sb.append(", ");
        sb.append(getColumnNumber());
        sb.append(")");

        return sb.toString();
    }

    private void reportWarning(RuntimeElemNode pElem, String message)
    {
        // Warnings use severity 2 and errors severity 4, and both are filed under status code
        // 1700.
        reportError(pElem, 2, message, null);
    }

    private void reportError(RuntimeElemNode pElem, String message)
    {
        reportError(pElem, 4, message, null);
    }

    private void reportError(RuntimeElemNode pElem, String message, Throwable e)
    {
        reportError(pElem, 4, message, e);
    }

    private void reportError(RuntimeElemNode pElem, int severity, String message, Throwable e)
    {
        // Each item is attached to the element and named after it, and an exception is added only
        // when one is given.
        StatusItemImpl item = _ec.getExecutionStatusInternal().addItem(severity, 1700);
        item.setupElemError(pElem, pElem.getName());
        item.setText(message);
        if (e != null)
            item.setException(e);
    }

}
