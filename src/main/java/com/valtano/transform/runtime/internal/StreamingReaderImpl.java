package com.valtano.transform.runtime.internal;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemOutputRefImpl;
import com.valtano.transform.map.MapElemStreamingState;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class handles reading the input, executing the functions, and generating
 * the output for the streaming case.
 */
public class StreamingReaderImpl
		implements ContentHandler, ExecutionEngine
{
	static private final Logger _log = LoggerFactory.getLogger(StreamingReaderImpl.class);

	/***************************************************************************
	 * Pairs an output iteration element with the input element it iterates
	 * over
	 **************************************************************************/
	protected class OutputIterMarker
	{
		/**
		 * Input element the output iteration follows, taken from the iteration expression in
		 * finishOutput.
		 */
		MapElemNode _inputMapElem;
		MapElemNode _outputMapElem;

		@Override
		public String toString()
		{
			return "input: " + _inputMapElem + " output: " + _outputMapElem;//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}

	}

	/***************************************************************************
	 * This class keeps track of the current location in the input or output
	 * structure.
	 **************************************************************************/
	protected class ElemState
	{
		/**
		 * One StackElem per push; the root level is never pushed, so the stack is empty at the
		 * root.
		 */
		protected ArrayList _stack;

		/**
		 * Null means the position is the root itself; otherwise the current element is child
		 * _currentIndex of this.
		 */
		protected MapElemNode _parentElem;

		protected int _currentIndex;

		protected MapElemNode _rootElem;

		/***************************************************************************
		 * This gets saved on the stack, representing a position in the current
		 * structure.
		 **************************************************************************/
		protected class StackElem
		{
			MapElemNode _mapElem;
			int _index;
			boolean _started;

			protected StackElem(MapElemNode mapElem, int index, boolean started)
			{
				_mapElem = mapElem;
				_index = index;
				_started = started;
			}
		}

		protected ElemState(MapElemNode rootElem)
		{
			_rootElem = rootElem;
			_stack = new ArrayList();
		}

		protected void push()
		{
			// Both states save the reader-wide _outputStarted flag, so popping either state
			// restores it too.
			_stack.add(new StackElem(_parentElem, _currentIndex, _outputStarted));

			if (_parentElem == null) {
				_parentElem = _rootElem;
			}
			else {
				// Descends into the element that was current, starting at its first child.
				_parentElem = (MapElemNode) _parentElem.getChildAt(_currentIndex);
			}
			_currentIndex = 0;

			if (_log.isDebugEnabled()) {
				_log.debug("push: (after) "//$NON-NLS-1$
						+ (_rootElem.isInput() ? "input " //$NON-NLS-1$
								: "output ")//$NON-NLS-1$
						+ getCurrentElem()
						+ (_outputStarted ? " started" //$NON-NLS-1$
								: ""));//$NON-NLS-1$
			}
		}

		protected void pop()
		{
			// Pushes and pops must pair; popping an empty stack makes get(-1) throw.
			int topIndex = _stack.size() - 1;
			StackElem stackElem = (StackElem) _stack.get(topIndex);

			_stack.remove(topIndex);
			_parentElem = stackElem._mapElem;
			_currentIndex = stackElem._index;
			_outputStarted = stackElem._started;

			if (_log.isDebugEnabled()) {
				_log.debug("pop: (after) " //$NON-NLS-1$
						+ (_rootElem.isInput() ? "input " //$NON-NLS-1$
								: "output ")//$NON-NLS-1$
						+ getCurrentElem());
			}
		}

		protected MapElemNode getCurrentElem()
		{
			if (_parentElem == null) {
				return _rootElem;
			}

			return (MapElemNode) _parentElem.getChildAt(_currentIndex);
		}

		@Override
		public String toString()
		{
			return _parentElem + " (" + _currentIndex + ")"; //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/** For recording errors/problems */
	protected ExecutionStatusInternal _results;

	/** The translation Map - overall declarations */
	protected StandardMapNode _map;

	/**
	 * The input position follows the SAX events; the output position moves only when output is
	 * ready.
	 */
	protected ElemState _inputState;
	protected ElemState _outputState;

	/** Used during input processing to skip nodes that are not found */
	protected int _inputIgnoreCount;
	/** Indicates how deep into the input we are */
	protected int _inputLevel;
	/** Text of the current input element gathered so far */
	private final StringBuilder _inputText = new StringBuilder();

	/** Provides line information for error messages */
	protected Locator _locator;

	/** Where our output goes */
	protected ContentHandler _outputHandler;
	/** Are we at the beginning of the output element? */
	protected boolean _outputStarted;
	/** Being used when executing functions */
	protected ExecuteContextImpl _executeContext;

	/** Output iteration markers, keyed by output element */
	protected Map _outputIterMarkersOutput;
	/** Output iteration markers (ordered) */
	protected ArrayList _outputIterMarkersInput;

	public StreamingReaderImpl(ContentHandler outputHandler,
			ExecutionStatus results,
			StandardMapNode map)
	{
		// The results must be an ExecutionStatusInternal, or this cast fails.
		_results = (ExecutionStatusInternal) results;
		_map = map;

		// The output ContentHandler that we will write to.
		_outputHandler = outputHandler;

		// Create input tree and output as described by the map
		_inputState = new ElemState(_map.getInputMapElem());
		_outputState = new ElemState(_map.getOutputMapElem());

		_outputIterMarkersOutput = new HashMap();
		_outputIterMarkersInput = new ArrayList();

		// This reader is the engine, so emitOutput calls from functions come back here.
		_executeContext = new ExecuteContextImpl(this);
	}

	@Override
	public void startDocument()
			throws SAXException
	{
		_outputHandler.startDocument();

		// Output elements that need no input are written before any input arrives.
		checkOutput(_outputState.getCurrentElem());
	}

	@Override
	public void endDocument()
			throws SAXException
	{
		// We need to end the final output element
		checkOutput(_outputState.getCurrentElem());

		_outputHandler.endDocument();
	}

	@Override
	public void startElement(String namespaceURI,
			String localName,
			String qName,
			Attributes atts)
			throws SAXException
	{
		_inputText.setLength(0);
		// Don't process these, we're skipping
		if (_inputIgnoreCount > 0) {
			// Counts nested starts inside a skipped element so their ends can be consumed.
			_inputIgnoreCount++;
			return;
		}

		// The root element does not push: a null parent already stands for the root.
		if (_inputLevel++ > 0) {
			_inputState.push();
		}

		boolean found = false;
		int saveIndex = _inputState._currentIndex;
		MapElemNode currentElem = null;
		if (_inputState._parentElem != null) {
			// Children are searched by local name from the first, and the first match wins.
			while (_inputState._currentIndex < _inputState._parentElem.getChildCount()) {
				currentElem = (MapElemNode) _inputState._parentElem.getChildAt(_inputState._currentIndex);
				if (_log.isDebugEnabled()) {
					_log.debug("Searching at: " + _inputState); //$NON-NLS-1$
				}
				String currentName = currentElem.getName();

				// TODO Also need to compare namespace
				if (currentName.equals(localName)) {
					found = true;
					break;
				}
				_inputState._currentIndex++;
			}
		}
		else {
			// Special case for the root
			if (_map.getInputMapElem().getName().equals(localName)) {
				found = true;
			}
		}

		if (found) {

			// A new input element can end a pending output iteration, which must move on before
			// new references are counted.
			checkInputIterEnd(currentElem);

			// Update refs on the output tree - this will look to see
			// if we are ready for any output
			updateOutputElems(1);

			return;
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Elem '"//$NON-NLS-1$
					+ localName
					+ "' not found at: "//$NON-NLS-1$
					+ _inputState._currentIndex
					+ " len: "//$NON-NLS-1$
					+ _inputState._parentElem.getChildCount()
					+ " parentElem: "//$NON-NLS-1$
					+ _inputState._parentElem);
		}

		// Unknown elements are reported with the parser position, then skipped with their whole
		// subtree.
		StatusItemInternal re = _results.addItem(4, 600);
		re.addNode(_inputState._parentElem);
		re.setText(NLS.bind(Messages.StreamingReaderImpl_Element_A, localName));
		re.setLocator(_locator);

		// Leaves the position as it was before the failed search.
		_inputState._currentIndex = saveIndex;
		if (--_inputLevel > 0) {
			_inputState.pop();
		}

		// Ignore this element and all it's children
		_inputIgnoreCount = 1;

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		_inputText.setLength(0);
		if (_inputIgnoreCount > 0) {
			_inputIgnoreCount--;
			if (_log.isDebugEnabled()) {
				_log.debug("Ignoring endElement: " + localName);//$NON-NLS-1$
			}
			return;
		}

		// End references (type 0) are counted while the ending element is still current; popping
		// first would credit them to its parent.
		updateOutputElems(0);

		// But always pop past the last one
		if (--_inputLevel > 0) {
			// The root was never pushed, so the last end does not pop.
			_inputState.pop();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		if (_inputIgnoreCount > 0) {
			return;
		}
		MapElemStreamingState currentElem = _inputState.getCurrentElem().getStreamingState();
		// Text under an element no output refers to is dropped.
		if (currentElem.getRuntimeOutputElemsTotal() == 0) {
			// We aren't being used for anything so we don't have to
			// execute it.
			return;
		}

		_inputText.append(ch, start, length);
		currentElem.setInputData(_inputText.toString());

		// Output cannot actually occur here, wait until the end of the element
	}

	/***************************************************************************
	 * This is called when an iteration function executes the next "leg" or
	 * pathway
	 **************************************************************************/
	@Override
	public void emitOutput(ExecuteContext ec)
	{
		MapElemNode outputMapElem = ec.getOutputMapElem();

		// This handles the case where a mapping makes no use of the input
		// like <a>abc</a> where in effect the output is a cartesian product
		// of the input and the fixed text (abc).

		// Simply setting a flag on the output element
		outputMapElem.getStreamingState().setOutputIterOk(true);
	}

	/***************************************************************************
	 * Checks whether an input iteration has ended so that the waiting output
	 * can move on.
	 **************************************************************************/
	private void checkInputIterEnd(MapElemNode currentInput)
	{
		// The input needs to be finished (popped past) and
		// we need to be at the output that is the same as the
		// one we came from
		for (int i = 0, len = _outputIterMarkersInput.size(); i < len; i++) {
			// Markers are checked in the order they were added; only the first match is removed,
			// and the break right after keeps the in-loop removal safe.
			OutputIterMarker oim = (OutputIterMarker) _outputIterMarkersInput.get(i);

			if (_log.isDebugEnabled()) {
				_log.debug("checkInputIterEnd: looking at mark: " + oim);//$NON-NLS-1$
			}

			MapElemNode inputIterElem = oim._inputMapElem;

			// Example: at _inputLevel 3, a marker on a level-1 input element is skipped and a
			// level-2 one is tested.
			if ((_inputLevel - 1) > inputIterElem.getLevel()) {
				// This input marker is for an element that is
				// deeper than the one we are coming back to,
				// so this is not the correct interation for this
				// input iteration marker
				continue;
			}

			// Only an input element generated later than the marker's input can end it.
			if (currentInput.getCodegenSequence() <= inputIterElem.getCodegenSequence()) {
				// But the output position must be after the input
				continue;
			}

			// Ensure that the output refers to the same position in the
			// output tree
			if (_outputState.getCurrentElem() != oim._outputMapElem) {
				continue;
			}

			if (_log.isDebugEnabled()) {
				_log.debug("checkInputIterEnd: FOUND - moving output next");//$NON-NLS-1$
			}

			// Moves past the iterating output element; both collections drop the marker so a later
			// finish adds it anew.
			moveToNextOutput(oim._outputMapElem);

			// Remove this iteration we are done with it
			_outputIterMarkersInput.remove(i);
			_outputIterMarkersOutput.remove(oim._outputMapElem);
			break;
		}
	}

	/***************************************************************************
	 * Checks to see if any output is ready to be generated.
	 **************************************************************************/
	private void updateOutputElems(int refType)
	{
		// refType 1 marks element starts and 0 element ends, as passed by the callers.
		MapElemStreamingState currentInputState = _inputState.getCurrentElem().getStreamingState();

		if (currentInputState.getRuntimeOutputElemsTotal() == 0) {
			// Ignore this, we're not needed
			return;
		}

		if (_log.isDebugEnabled()) {
			_log.debug("updateOutputElems: input: " + currentInputState + " refType: " + refType);//$NON-NLS-1$//$NON-NLS-2$
		}

		MapElemNode currentOutput = _outputState.getCurrentElem();
		boolean foundCurrent = false;

		// Now process all ExprType instances
		for (int exprType = 0; exprType <= 8; exprType++) {

			// Every expression type from 0 to 8 can hold references from this input element.
			List outputElems = currentInputState.getRuntimeOutputElems(exprType);
			if (outputElems == null) {
				continue;
			}
			for (int i = 0, len = outputElems.size(); i < len; i++) {
				MapElemOutputRefImpl outputRef = (MapElemOutputRefImpl) outputElems.get(i);

				// Is this the right reference type? If not, skip
				if (outputRef._refType != refType) {
					continue;
				}

				MapElemStreamingState outputElemState = outputRef._outputElem.getStreamingState();

				if (_log.isDebugEnabled()) {
					_log.debug("updateOutputElems: updating output: " + outputElemState); //$NON-NLS-1$
				}

				outputElemState.incrementCurrentRefs(refType);

				int inputRefCount = outputElemState.getInputRefCount(refType);
				// Ready on each full cycle of references: with an input ref count of 3, the 3rd,
				// 6th and 9th references make it ready.
				if ((inputRefCount == 0)
						|| (outputElemState.getCurrentInputRefs(refType)
								% inputRefCount == 0)) {
					if (_log.isDebugEnabled()) {
						_log.debug("updateOutputElems: READY: " + outputElemState); //$NON-NLS-1$
					}

					// Only the current output element triggers output now; other ready elements
					// keep their counts until the output position reaches them.
					if (currentOutput.getStreamingState() == outputElemState) {
						// Current indicates that we need to run through the
						// recursion, even if we haven't reached the end of this
						// element
						foundCurrent = true;
					}
				}
			}
		}

		if (foundCurrent) {
			if (_log.isDebugEnabled()) {
				_log.debug("updateOutputElems: found current: " + currentOutput); //$NON-NLS-1$
			}

			checkOutput(currentOutput);
		}
	}

	/***************************************************************************
	 * Checks to see if any output is ready to be generated.
	 **************************************************************************/
	private void checkOutput(MapElemNode currentOutput)
	{

		while (true) {
			MapElemStreamingState currentOutputState = currentOutput.getStreamingState();

			if (_log.isDebugEnabled()) {
				_log.debug("checkOutput: " + currentOutput);//$NON-NLS-1$
			}

			int doneCount = 0;
			// A reference type with no input refs counts as done, so an element no input refers to
			// is always ready.
			for (int refType = 0; refType <= 1; refType++) {
				int inputRefs = currentOutputState.getInputRefCount(refType);
				int currentRefs = currentOutputState.getCurrentInputRefs(refType);
				// No reference in the map to it, in which case it executes
				// automatically
				if (inputRefs == 0) {
					doneCount++;
					continue;
				}

				// Needs references beyond those seen at its last output and a full cycle: count 2,
				// previous 2, current 4 is done; current 3 is not.
				if ((currentRefs > currentOutputState.getPreviousInputRefs(refType))
						&& (currentRefs % inputRefs == 0)) {
					doneCount++;
				}
			}

			// doneCount reaches 2 only when both start and end references are done.
			if (doneCount <= 1) {
				// Both reference types must be done to indicate we can go
				if (_log.isDebugEnabled()) {
					_log.debug("checkOutput: STOP " + currentOutput);//$NON-NLS-1$
				}
				break;
			}

			if (_log.isDebugEnabled()) {
				_log.debug("checkOutput: READY " + currentOutput);//$NON-NLS-1$
			}

			//
			// 1. process current
			// 2. move to next
			// 3. if at different point in tree then finish
			// and (peek) ago to 2.

			for (int refType = 0; refType <= 1; refType++) {
				// Recording the counts before output keeps the same references from emitting this
				// element twice.
				int currentRefs = currentOutputState.getCurrentInputRefs(refType);
				currentOutputState.setPreviousInputRefs(currentRefs, refType);
			}

			processOutputMapElem(currentOutput);
			// If an iteration is on this element we cannot move on because
			// there is another one coming
			if (currentOutput.doesIterNonRoot()) {
				// We do finish the element we are in, but we will record
				// the element we're in in our list of output iterations
				// and wait for one to come along
				if (_outputStarted) {
					// The end tag is written now, and finishOutput records an iteration marker the
					// first time; output then waits until checkInputIterEnd moves past this
					// element.
					finishOutput(currentOutput);
				}
				return;
			}

			// Move to next output to process
			if (!moveToNextOutput(currentOutput)) {
				return;
			}

			// The loop carries on through following output elements until one is not ready or the
			// tree ends.
			currentOutput = _outputState.getCurrentElem();
		}
	}

	/***************************************************************************
	 * Makes the next output element current (it is now okay to process it.
	 **************************************************************************/
	private boolean moveToNextOutput(MapElemNode currentOutput)
	{
		if (_log.isDebugEnabled()) {
			_log.debug("moveToNextOutput: " + currentOutput);//$NON-NLS-1$
		}

		// See if this element has a child
		if (currentOutput.getChildCount() > 0) {
			// Push down
			_outputState.push();

		}
		else {
			// There aren't any children, thus this element finishes
			if (_outputStarted) {
				// A leaf closes here only if its start tag was written; elements skipped by their
				// predicate get no end tag.
				finishOutput(currentOutput);
			}

			// Now move up until we find a element that we can move past
			// (to a right sibling)
			while (_outputState._parentElem != null) {
				// Advance to the right sibling; past the last child, pop and close the parent.
				if (++_outputState._currentIndex < _outputState._parentElem.getChildCount()) {
					// We have found the next one at the right level
					break;
				}

				// We're at the end, pop up
				_outputState.pop();

				if (_outputStarted) {
					// pop restored the parent's started flag, so the parent is closed only if it
					// was opened.
					finishOutput(_outputState.getCurrentElem());
				}
			}

			if (_outputState._parentElem == null) {
				// We reached the top, we are finished
				if (_log.isDebugEnabled()) {
					_log.debug("moveToNextOutput: finished");//$NON-NLS-1$
				}
				// Walked past the root: all output has been written.
				return false;
			}
		}

		// We've moved to a new element
		if (_log.isDebugEnabled()) {
			_log.debug("moveToNextOutput: now current: " + _outputState.getCurrentElem());//$NON-NLS-1$
		}
		// The new current element has not been started yet.
		_outputStarted = false;
		return true;
	}

	/***************************************************************************
	 * Finish an element that had been started. If this element is reached in
	 * the future, start it again.
	 **************************************************************************/
	private void finishOutput(MapElemNode currentOutput)
	{
		String elemName = currentOutput.getName();

		try {
			// No namespace: the local and qualified names are both the element name.
			_outputHandler.endElement("", elemName, elemName);//$NON-NLS-1$
		}
		catch (SAXException e) {
			Util.impossible(e);
		}

		// At this point, an output iteration has been reached,
		// so we have to wait for it to come around
		if (currentOutput.doesIterNonRoot()
				&& (_outputIterMarkersOutput.get(currentOutput) == null)) {
			// This is the first instance

			ExprNode iterExpr = currentOutput.getExpr(ElemNode.ITER_EXPR);
			// An iterating output element's expression 0 must call an IterNode; any other function
			// fails the cast.
			IterNode iterNode = (IterNode) iterExpr.getFunc();

			OutputIterMarker oim = new OutputIterMarker();
			oim._outputMapElem = currentOutput;

			oim._inputMapElem = iterNode.getCompatMapElem(iterExpr);

			// The keyed map and the ordered list must stay in step; the map lookup above keeps one
			// marker per output element.
			_outputIterMarkersOutput.put(currentOutput, oim);
			_outputIterMarkersInput.add(oim);

			if (_log.isDebugEnabled()) {
				_log.debug("finishOutput: adding mark: " + oim); //$NON-NLS-1$
			}
		}
	}

	private void processOutputMapElem(MapElemNode outputElem)
	{
		boolean emit = true;
		outputElem.getExpr(ElemNode.ITER_EXPR);
		// Optional elements (minimum 0 occurrences) with expression 2 are written only when it
		// evaluates true.
		if ((outputElem.getOccurMinTimes() == 0)
				&& (outputElem.getExpr(ElemNode.EMIT_EXPR) != null)) {
			emit = outputElem.getExpr(ElemNode.EMIT_EXPR).executeBoolean(null, _executeContext);
		}

		if (!emit) {
			// fixed predicate indicates whether this should be output or not
			return;
		}

		String elemName = outputElem.getName();

		// Set before the start tag so the matching end tag is written later.
		_outputStarted = true;

		try {
			// XXX namespace
			_outputHandler.startElement("", elemName, elemName, XmlUtils.EMPTY_ATTR);//$NON-NLS-1$

			if (outputElem.getExpr(ElemNode.VALUE_EXPR) != null) {

				// Expression 6 gives the element text and is cast to String.
				String output = (String) outputElem.getExpr(ElemNode.VALUE_EXPR).execute(
						2,
						null, // nothing needed
						_executeContext);

				char[] outputChars = output.toCharArray();
				_outputHandler.characters(outputChars, 0, outputChars.length);

			}

		}
		catch (SAXException ex) {
			Util.impossible(ex);
		}

	}

	@Override
	public void ignorableWhitespace(char[] ch, int arg1, int arg2)
			throws SAXException
	{
		// Ignore
	}

	@Override
	public void endPrefixMapping(String arg0)
			throws SAXException
	{
		// Ignore
	}

	@Override
	public void skippedEntity(String arg0)
			throws SAXException
	{
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
		// Kept so status items can report where in the input a problem was found.
		_locator = locator;
	}

	@Override
	public void processingInstruction(String arg0, String arg1)
			throws SAXException
	{
		// TODO Support later
	}

	@Override
	public void startPrefixMapping(String arg0, String arg1)
			throws SAXException
	{
		// Ignore
	}

	@Override
	public Object getElemData(int xtype, String elemPath)
	{
		return null;
	}

	@Override
	public Object convert(int inputType, int inputFormat, Object input, int outputType)
	{
		return null;
	}

	@Override
	public int getOffset()
	{
		return 0;
	}

	@Override
	public void setOffset(int newOffset)
	{

	}

	@Override
	public void setCurrentElemSize(int size)
	{

	}

	@Override
	public void setCurrentElemCount(int currentCount)
	{

	}

	@Override
	public int getElemOffset(String elemName)
	{
		return 0;
	}
}
