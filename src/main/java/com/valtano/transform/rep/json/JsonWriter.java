/*
 * Turns a stream of SAX element events into JSON text, written to either a Writer or an
 * OutputStream. startElement writes commas, opening braces or brackets and the quoted key,
 * characters writes the value with quoting and escaping, and endElement closes brackets and
 * braces, then records the ended element at its depth in a PreviousElements. When an element
 * starts at a depth where the same element last ended, it is treated as another item of an open
 * array, so only a comma and the value are written. endDocument closes whatever is still open and
 * then closes the sink, so a sink must be set through the constructor, setResult or a setOutput
 * method before any events arrive. Nesting, pending-value and mixed-element state is shared across
 * all handlers.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.ArrayUtils;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class JsonWriter
		extends
		ElemLookupFilter
		implements
		JsonIO,
		Serializer
{
	private static final Log _log = LoggerSupport.makeLogger();

	/**
	 * JSON output output stream
	 */
	private Writer _writer;

	/**
	 * Used only when _writer is null, because both write methods try the Writer first.
	 */
	private OutputStream _outputStream;

	// Remove extra white space between JSON elements
	private boolean _ignoreWhitespace;

	protected JsonRepRuntimeImpl _repNode;

	protected IoRuntime _ioRuntime;

	protected ExecutionStatusInternal _results;

	protected boolean _seenOutput = true;

	/**
	 * Cleared right after a key's colon is written; any later non-blank output sets it again, and
	 * endElement writes null if it is still false.
	 */
	protected boolean _seenPairValue = true;

	/**
	 * Set when the first element on an empty stack is ROOT, which makes getAdjustedStackDepth
	 * subtract one more level.
	 */
	protected boolean _seenRoot;

	/**
	 * Holds the last ended element per adjusted depth, so startElement can tell a repeated
	 * occurrence, which continues an array, from a new key.
	 */
	protected PreviousElements<RuntimeElemNode> _prevElems;
	
	/**
	 * The element most recently ended; its array bracket and its parent's brace are closed by the
	 * next start, end or endDocument.
	 */
	protected RuntimeElemNode _endedElem;

	protected ArrayList<RuntimeElemNode> _firstChildElemWritten;
	
	/**
	 * JSON_MIXED sequence elements seen so far; each of their named children writes its own braces
	 * (needsCurlyMixed), and the element itself writes no closing brace.
	 */
	protected Set<RuntimeElemNode> _mixedElems;

	/**
	 * Nesting level, raised per started element and lowered per ended one; pretty printing indents
	 * by twice this value.
	 */
	protected int _indent;
	protected final static int INDENT_AMOUNT = 1;

	/**
	 * Set after a named key is written and cleared by characters or a nil value; if still set at
	 * end, a required element of a quoted type gets "" as its value.
	 */
	protected boolean _emitEmptyQuotes = false;
	
	protected final boolean _isPrettyPrint;
	
	private final static char slash = '\\';
	private final static char quote = '"';
	
	public JsonWriter(
			ExecutionStatusInternal results,
			JsonRepRuntimeImpl repRuntime,
			IoRuntime runtime,
			MapExecutionContextInternal execContext,
			Writer writer,
			RuntimeElemNode rootElem,
			boolean isPrettyPrint)
	{
		super(rootElem, execContext, false);
		_results = execContext.getExecutionStatusInternal();
		_repNode = repRuntime;
		_ioRuntime = runtime;

		// A null writer leaves both sinks unset here; until setResult or a setOutput method
		// supplies one, write produces no output.
		if (writer != null)
			setOutputCharStream(writer);

		_ignoreWhitespace = false;
		_prevElems = new PreviousElements<>();
		_firstChildElemWritten = new ArrayList<RuntimeElemNode>();
		_mixedElems = new HashSet<RuntimeElemNode>();
		_isPrettyPrint = isPrettyPrint;
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();

		try
		{
			// Closes the array still open for the last ended element, if it repeats.
			if (_endedElem != null && needsArrayBrackets(_endedElem))
			{
				writeSpace();
				write("]");
			}
			writeNewLineAndIndent(_indent);
			// Closes the outermost object unless the last element's parent is mixed, in which case
			// its children wrote their own braces.
			if (_endedElem != null &&
					(!_mixedElems.contains(_endedElem.getParentBaseNode()) || needsCurlyMixed(_endedElem)))
				write("}");
			if (_writer != null)
			{
				_writer.close();
			}
			else if (_outputStream != null)
			{
				_outputStream.close();
			}
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("\n" + "\t\t\t\t<<<<Start<<<<\t<--->\t" + localName + " @ " + _prevElems);
		}

		// While the superclass is ignoring a subtree, nothing is written.
		if (_ignoreCount > 0)
			return;

		if (_stack.size() == 0 && localName.equals(ROOT))
			_seenRoot = true;

		if (MapOutputContentHandler.isShowRoot(_stack, localName))
			return;

		// The parent frame is captured before super.startElement, so it is the enclosing element's
		// frame and not the new one.
		StackElem parentSe = _stack.size() > 0 ? _stack.peek() : null;

		super.startElement(uri, localName, qName, atts);
		RuntimeElemNode elemNode = getCurrentElem();
		if (elemNode == null || _rootElem.equals(elemNode))
			return;

		// A child count of 1 in the parent frame, read after super.startElement, is taken to mean
		// this is the parent's first child.
		boolean isFirstChild = (parentSe != null && parentSe._childrenSeen == 1);
		boolean isArrayInArray = isArrayInArray(elemNode);
		boolean isJsonMixed = isJsonMixed(elemNode);
		boolean isAnonElem = isAnonElemName(localName);
		String attrJsonName = atts.getValue(JsonRepNode.REP_NAMESPACE_JSON, JSON_NAME);
		String attrNilValue = atts.getValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL);

		if (isJsonMixed)
			_mixedElems.add(elemNode);

		RuntimeElemNode prevElem = null;
		int depth = getAdjustedStackDepth();
		// Deeper entries are dropped, and the element last ended at this same depth comes back; if
		// it equals elemNode, this start is a repeat inside its array.
		prevElem = _prevElems.flushEndElemFrom(depth);
		// A different element at this depth means the previous element's array, if any, is
		// complete.
		if (prevElem != elemNode && prevElem != null && needsArrayBrackets(prevElem))
		{
			writeSpace();
			write("]");
		}

		// Every sibling after the first, whether a new key or a repeated array item, is preceded
		// by a comma.
		if (!isFirstChild)
			write(",");

		if (prevElem != elemNode)
		{
			if (parentSe != null && !isArrayInArray)
			{
				// The first child of the root stays on the line of the opening brace.
				if (!(parentSe.getBaseNode().isRoot() && isFirstChild))
					writeNewLineAndIndent(0);
			}
			if (isArrayInArray)
			{
				writeSpace();
			}
			else
			{
				writeIndent(_indent * 2);
			}

			// The first child of a non-mixed parent opens the enclosing object; under a mixed
			// parent, each named child opens its own braces, and an array-in-array item opens a
			// bracket instead.
			boolean isFirstPlain = isFirstChild && !_mixedElems.contains(elemNode.getParentBaseNode());
			if (isFirstPlain || needsCurlyMixed(elemNode))
			{
				if (!isArrayInArray)
				{
					write("{");
				}
				else
				{
					writeNewLineAndIndent(_indent * 2);
					write("[");
				}
				writeSpace();
			}
			else
			{
				if (!isArrayInArray)
				{
					writeSpaces(2);
				}
			}

			if (!isAnonElem)
			{
				RuntimeElemNode suffixElem = elemNode.getAttribute(JSON_SUFFIX);
				if (suffixElem != null)
				{
					// Removes the suffix given by the JSON_SUFFIX default value from the key, e.g.
					// localName "price_s" with suffix "_s" gives key "price".
					localName = localName.substring(0, localName.length() - suffixElem.getDefaultValue().length());
				}
				if (!isArrayInArray)
				{
					write("\"");
					write(attrJsonName != null ? attrJsonName : localName);
					write("\"");
					writeSpace();
					write(":");
					_seenPairValue = false;
					writeSpace();
				}
				_emitEmptyQuotes = true;
			}

			// The bracket is written only on the first occurrence, because repeats take the else
			// branch below.
			if (needsArrayBrackets(elemNode) && !isArrayInArray)
			{
				write("[");
				writeSpace();
			}
		}
		else
		{
			writeSpace();
		}
		// An xsi:nil attribute writes null and clears _emitEmptyQuotes, so endElement does not add
		// "" after it.
		if (attrNilValue != null)
		{
			write("null");
			_emitEmptyQuotes = false;
		}

		_indent++;

		_seenOutput = false;
		if (_log.isDebugEnabled())
		{
			_log.debug("\n" + "\t\t\t\t>>>>Start>>>>\t<--->\t" + localName + " @ " + _prevElems);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("\n" + "\t\t\t\t<<<<End<<<<\t<--->\t" + localName + " @ " + _prevElems);
		}
		if (MapOutputContentHandler.isShowRoot(_stack, localName))
			return;

		RuntimeElemNode elemNode = getCurrentElem();
		if (elemNode == null || _rootElem.equals(elemNode))
			return;

		// Read before _endedElem is updated, so it describes the element that ended before this
		// one.
		boolean isPreArrayInArray = isArrayInArray(_endedElem);
		// Taken before super.endElement, which matches the depth startElement measured for this
		// element.
		int depth = getAdjustedStackDepth();
		super.endElement(uri, localName, qName);
		if (_emitEmptyQuotes && elemNode.getOccurMinTimes() > 0 && needsQuotationMarks(elemNode.getDataType()))
		{
			write("\"");
			write("\"");
		}

		// This element's last child has just ended, so that child's array closes and this
		// element's object closes.
		if (_endedElem != null && _endedElem.getParentBaseNode() == elemNode)
		{
			if (needsArrayBrackets(_endedElem))
			{
				writeSpace();
				write("]");
			}
			if (!isPreArrayInArray)
				writeNewLineAndIndent(_indent * 2);
			// Mixed elements have children that closed their own braces, and array-in-array items
			// are closed by a bracket, so no brace is written for them.
			if (!_mixedElems.contains(elemNode) && !isPreArrayInArray)
				write("}");
		}
		else if (needsCurlyMixed(elemNode))
		{
			// A childless element under a mixed parent closes the brace it opened in startElement.
			writeSpace();
			write("}");
		}

		_prevElems.setEndElemAt(elemNode, depth);
		_endedElem = elemNode;
		_indent--;

		// A key whose value never arrived becomes null, e.g. "a" : null; writing "null" also sets
		// _seenPairValue again.
		if (!_seenPairValue)
		{
			write("null");
		}

		if (_log.isDebugEnabled())
		{
			_log.debug("\n" + "\t\t\t\t>>>>End>>>>\t<--->\t" + localName + " @ " + _prevElems);
		}
	}

	/**
	 * Writes a newline and then indentation from Util.indent; in compact mode it writes nothing.
	 */
	private void writeNewLineAndIndent(int indent) throws SAXException
	{
		if (_isPrettyPrint)
		{
			write("\n");
			if (indent > 0)
				write(Util.indent(indent));
		}
	}
	private void writeIndent(int indent) throws SAXException
	{
		if (_isPrettyPrint)
		{
			if (indent > 0)
				write(Util.indent(indent));
		}
	}
	
	private void writeSpace() throws SAXException
	{
		writeSpaces(1);
	}

	/**
	 * Writes n spaces only when pretty printing, so compact output has no spacing between tokens.
	 */
	private void writeSpaces(int n) throws SAXException
	{
		if (_isPrettyPrint)
		{
			for (int i = 0; i<n; i++)
			{
				write(" ");
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int len) throws SAXException
	{
		RuntimeElemNode elemNode = getCurrentElem();
		// Group containers have no text value of their own.
		if (elemNode == null || elemNode.isGroupContainer())
			return;
		int type = elemNode.getDataType();

		_seenOutput = true;
		// Quoted types are wrapped in quotes; the text in both branches passes through the
		// escaping write(char[], ...).
		if (needsQuotationMarks(type))
		{
			write("\"");
			String s = new String(ch, start, len);
			write(ch, start, len);
			write("\"");
		}
		else
		{
			write(ch, start, len);
		}
		_emitEmptyQuotes = false;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		if (!_ignoreWhitespace)
			write(ch, start, length);
	}

	/**
	 * The stack depth without the frames that produce no output, e.g. a stack of 3 gives 1 once
	 * ROOT has been seen and 2 if it has not.
	 */
	protected int getAdjustedStackDepth()
	{
		int adjustAmount = _seenRoot ? 2 : 1;
		return _stack.size() - adjustAmount;
	}

	private boolean isAnonElemName(String localName)
	{
		return localName.startsWith("_anon");
	}

	private boolean isArrayInArray(RuntimeElemNode elemNode)
	{
		if (elemNode == null)
			return false;
		if (elemNode.getAttribute(JSON_ARRAY_ARRAY) != null)
			return true;

		return false;
	}

	/**
	 * Mixed only when the element is a sequence group and also carries the JSON_MIXED attribute.
	 */
	private boolean isJsonMixed(RuntimeElemNode elemNode)
	{
		if (elemNode == null)
			return false;

		if (elemNode.getGroupType() != ElemNode.GROUP_SEQUENCE)
			return false;

		if (elemNode.getAttribute(JSON_MIXED) != null)
			return true;

		return false;
	}

	/**
	 * Repeating output is bracketed for unrolled or split map elements, iterable elements and
	 * mixed elements.
	 */
	protected boolean needsArrayBrackets(RuntimeElemNode elemNode)
	{
		if (elemNode instanceof MapElemNode)
		{
			MapElemNode mapElemNode = (MapElemNode)elemNode;
			if (mapElemNode.isUnrolledOrSplit())
				return true;
		}
		if (!elemNode.canIter() && !_mixedElems.contains(elemNode))
			return false;

		return true;
	}
	
	protected boolean needsCurlyMixed(RuntimeElemNode elemNode)
	{
		if (_mixedElems.contains(elemNode.getParentBaseNode()) && !isAnonElemName(elemNode.getLocalName()))
			return true;

		return false;
	}

	protected boolean needsQuotationMarks(int type)
	{
		if (type == 2 ||
				Types.isCategory(103, type) ||
				type == 23)
		{
			return true;
		}
		return false;
	}

	/**
	 * The Writer takes precedence; on a byte stream the text is encoded as UTF-8, and an
	 * IOException is rethrown as a SAXException.
	 */
	private void write(String s) throws SAXException
	{
		try
		{
			if (_writer != null)
			{
				_writer.write(s);
			}
			else if (_outputStream != null)
			{
				_outputStream.write(s.getBytes(StandardCharsets.UTF_8));
			}

			// Any visible text marks the pending key as having a value; whitespace alone does not.
			if (!_seenPairValue && s.trim().length() > 0)
			{
				_seenPairValue = true;
			}
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}
	/**
	 * Characters that may follow a backslash in an escape sequence already present in the input,
	 * so such sequences are kept as they are.
	 */
	private static final char[] specials = new char[] {slash, quote, '/', 'b', 'f', 'n', 'r', 't', 'u'};

	/**
	 * Quotes and lone backslashes are escaped, while existing escapes are copied unchanged, e.g.
	 * input \\" is written as \\\"; c is reset to 0 after an escaped character so that it cannot
	 * start another escape.
	 */
	private void write(char[] ch, int start, int length) throws SAXException
	{
		char c = 0, p, n;
		int count = 0;
		try
		{

			while (count < length)
			{
				// existing escaped string
				p = c; // previous character
				int i = start + count++;
				c = ch[i]; // current character
				n = (i + 1 < start + length) ? ch[i + 1] : 0; // next character
				boolean isAddSlash = false;
				if (slash == p)
				{
					// all special characters are copied as-is
					c = ArrayUtils.contains(specials,ch[i]) ? (char)0 : ch[i];
				}
				else if ((slash == c))
				{
					// Escape the slash unless it starts a known escape sequence
					isAddSlash = !ArrayUtils.contains(specials, n);
				}
				else if (quote == c)
				{
					isAddSlash = true;
				}

				if (_writer != null)
				{
					if (isAddSlash)
						_writer.write(slash);
					_writer.write(ch[i]);
				}
				else
				{
					if (_outputStream != null)
					{
						if (isAddSlash)
							_outputStream.write(slash);
						// A high surrogate followed by a low one is encoded as one UTF-8 sequence,
						// and that low surrogate is then skipped on its own turn.
						if (Character.isHighSurrogate(ch[i]) && Character.isLowSurrogate(n))
							_outputStream.write(new String(ch, i, 2).getBytes(StandardCharsets.UTF_8));
						else if (!(Character.isLowSurrogate(ch[i]) && i > start && Character.isHighSurrogate(ch[i - 1])))
							_outputStream.write(String.valueOf(ch[i]).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}

		// Non-empty text counts as a value for the pending key, as in write(String), even if it is
		// whitespace.
		if (!_seenPairValue && length > 0)
		{
			_seenPairValue = true;
		}
	}

	@Override
	public void setOutputByteStream(OutputStream outputStream)
	{
		_outputStream = outputStream;
	}

	@Override
	public void setOutputCharStream(Writer writer)
	{
		// With a null argument, output goes to System.out, encoded by the platform default
		// charset.
		if (writer == null)
			_writer = new OutputStreamWriter(System.out);
		else
			_writer = writer;
	}

	@Override
	public ContentHandler asContentHandler() throws IOException
	{
		return this;
	}

	/**
	 * The sink is taken from the result's object or from its stream or writer; any other shape is
	 * reported through Util.impossible.
	 */
	@Override
	public void setResult(Result result)
	{
		if (result instanceof JavaObjectResult)
		{
			JavaObjectResult javaObjectResult = (JavaObjectResult)result;
			if (javaObjectResult.getObject() instanceof OutputStream)
			{
				setOutputByteStream((OutputStream)(javaObjectResult.getObject()));
			}
			else
			{
				if (javaObjectResult.getObject() instanceof Writer)
				{
					setOutputCharStream((Writer)javaObjectResult.getObject());
				}
				else
					Util.impossible("JavaObjectResult object must be either an OutputStream or a Writer");
			}
		}
		else if (result instanceof ObjectResult)
		{
			ObjectResult objResult = (ObjectResult)result;
			if (objResult.getObject() instanceof OutputStream)
			{
				setOutputByteStream((OutputStream)(objResult.getObject()));
			}
			else
			{
				if (objResult.getObject() instanceof Writer)
				{
					setOutputCharStream((Writer)objResult.getObject());
				}
				else
					Util.impossible("The ObjectResult object must be either an OutputStream or a Writer");
			}
		}
		else if (result instanceof StreamResult)
		{
			StreamResult streamResult = (StreamResult)result;
			if (streamResult.getOutputStream() != null)
			{
				setOutputByteStream(streamResult.getOutputStream());
			}
			else if (streamResult.getWriter() != null)
			{
				setOutputCharStream(streamResult.getWriter());
			}
			else
				Util.impossible("Only an OutputStream or a Writer are supported here");
		}
		else
			Util.impossible("Result of type " + result.getClass() + " is not supported");
	}

	@Override
	public OutputStream getOutputByteStream()
	{
		return null;
	}

	@Override
	public Writer getOutputCharStream()
	{
		return _writer;
	}
}
