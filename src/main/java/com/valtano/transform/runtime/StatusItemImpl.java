package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * A single status entry with a location, descriptions keyed by reason, and nested items. It serves
 * as a SAX Locator, a TrAX SourceLocator and an Eclipse IStatus.
 */
public class StatusItemImpl extends ImportExportObjectImpl implements
		SourceLocator, Locator, IStatus, StatusItemInternal, Comparable
{

	private static final Logger _log = LoggerFactory
			.getLogger(StatusItemImpl.class);
	protected int _severity;

	protected int _sequenceNumber;

	protected int _code;

	protected int _validateCode;

	protected String _publicId;

	protected String _systemId;

	protected int _lineNumber;

	protected int _columnNumber;

	/**
	 * -1 means no byte offset is known; the location string and export skip it.
	 */
	protected int _byteOffset = -1;

	protected ValidationElemImpl _validationElem;

	/**
	 * 0 means the side is unset, 1 is input and 2 is output.
	 */
	protected int _side;

	protected boolean _transient;

	protected int _causingActivity;

	protected SectionInternal _section;

	protected RuntimeEngineInternal _runtime;

	protected ExecutionStatusInternal _executionStatus;

	protected List<StatusItem> _items;
	protected List<DescriptionItem> _descriptions;

	protected static final String STATUS_ITEM = "statusItem";

	protected static final String SEQUENCE_NUMBER = "sequenceNumber";

	protected static final String SEVERITY = "severity";

	protected static final String SEVERITY_NAME = "severityName";

	protected static final String CODE = "code";
	
	protected static final String STRUCTURE_VALIDATION_CODE = "structureValidationCode";

	protected static final String CODE_NAME = "codeMessage";

	protected static final String SIDE = "side";

	protected static final String SIDE_NAME = "sideName";

	protected static final String VALIDATE_CODE = "validateCode";

	protected static final String LINE_NUMBER = "lineNumber";

	protected static final String COLUMN_NUMBER = "columnNumber";

	protected static final String BYTE_OFFSET = "byteOffset";

	protected static final String SYSTEMID = "systemId";

	protected static final String PUBLICID = "publicId";

	protected static final String DESCRIPTION_ITEMS = "descriptionItems";
	protected static final String CONTAINED_ITEMS = "containedItems";

	/**
	 * Constructor for StatusItemImpl.
	 */
	StatusItemImpl(AppRuntime runtime, ExecutionStatusInternal ec)
	{
		// The runtime is also cast to RuntimeEngineInternal, so any other AppRuntime fails here.
		if (runtime == null)
		{
			throw new NullPointerException("Runtime must be specified");
		}
		_runtime = (RuntimeEngineInternal) runtime;
		_executionStatus = ec;
	}

	public static String codeToString(int code)
	{
		return ExecutionStatusReport.codeToString(code);
	}

	public ExecutionStatusInternal getExecutionStatus()
	{
		return _executionStatus;
	}

	public int getSeverity()
	{
		return _severity;
	}

	public String getSeverityName()
	{
		return ExecutionStatusImpl.severityToString(_severity);
	}

	public void setSeverity(int argSeverity)
	{
		_severity = argSeverity;
	}

	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		_sequenceNumber = sequenceNumber;
	}

	public void setSourceLocator(SourceLocator loc)
	{
		// Shortcut for calling methods
		if (loc == null)
		{
			// A null locator clears every location field, including the byte offset.
			_lineNumber = 0;
			_columnNumber = 0;
			_byteOffset = -1;
			_systemId = null;
			_publicId = null;
			return;
		}

		// This path never touches _byteOffset, so an earlier offset stays in place.
		_systemId = loc.getSystemId();
		_publicId = loc.getPublicId();
		_lineNumber = loc.getLineNumber();
		_columnNumber = loc.getColumnNumber();
	}

	public void setLocator(Locator loc)
	{
		// Shortcut for calling methods
		if (loc == null)
		{
			_lineNumber = 0;
			_columnNumber = 0;
			_byteOffset = -1;
			_systemId = null;
			_publicId = null;
			return;
		}

		_systemId = loc.getSystemId();
		_publicId = loc.getPublicId();
		_lineNumber = loc.getLineNumber();
		_columnNumber = loc.getColumnNumber();
		// Only a ByteLocator supplies an offset; any other locator leaves the previous offset in
		// place.
		if (loc instanceof ByteLocator)
		{
			_byteOffset = ((ByteLocator) loc).getOffset();
		}
	}

	public void setColumnNumber(int columnNumber)
	{
		_columnNumber = columnNumber;
	}

	public void setByteOffset(int offset)
	{
		_byteOffset = offset;
	}

	public void setLineNumber(int lineNumber)
	{
		_lineNumber = lineNumber;
	}

	public void setPublicId(String publicId)
	{
		_publicId = publicId;
	}

	public void setSystemId(String systemId)
	{
		_systemId = systemId;
	}

	public int getCode()
	{
		return _code;
	}

	public String getCodeName()
	{
		return codeToString(_code);
	}

	/**
	 * Returns whether the code is a structure validation code.
	 */
	public boolean isStructureValidationCode()
	{
		switch (_code)
		{
		case 500: 
		case 501: 
		case 502: 
		case 503: 
		case 504: 
		case 505: 
		case 601: 
		case 604: 
		case 606: 
		case 607: 
		case 608: 
		case 609: 
		case 610: 
			return true;
		default:
			return false;
		}
	}

	public void setCode(int argType)
	{
		_code = argType;
	}

	public void setValidateCode(int number)
	{
		_validateCode = number;
	}

	public int getValidateCode()
	{
		return _validateCode;
	}

	
	public void setSection(SectionInternal section)
	{
		_section = section;
	}

   public void addNode(BaseNode node) {
       addNode(102, node);
   }
   
   public void addNode(int reason, BaseNode node) {
       addDescription(reason, null, node);
   }

   /**
    * null can be specified for items that don't exist
    */
   public void addNode(int reason, int mainType, String mainPath, int nodeType, String nodePath) {
       // No node object is stored; the node is described only by its types and paths, and any of
       // these may be null.
       DescriptionItemInternal desc = addDescription(reason, null, null);
       desc.setMainType(mainType);
       desc.setMainPath(mainPath);
       desc.setNodeType(nodeType);
       desc.setNodePath(nodePath);
   }

	public DescriptionItemInternal addDescription(String name, Object description)
	{
		// Uses reason 201, the reason getText reads, so an entry added here can become the item's
		// text.
		return addDescription(201, name, description, 0);
	}

	public DescriptionItemInternal addDescription(int reason, String name, Object description)
	{
		return addDescription(reason, name, description, 0);
	}

	public DescriptionItemInternal addDescription (int reason, Object description)
	{
		return addDescription(reason, null, description, 0);
	}
	
	/**
	 * Each call appends a new entry and never replaces one, so one reason can hold several
	 * entries; the list is created on first use.
	 */
	public DescriptionItemInternal addDescription(int reason, String name, Object description, int priority)
	{
		if (_descriptions == null)
		{
			_descriptions = new ArrayList<DescriptionItem>();
		}
		DescriptionItemInternal nc = new DescriptionItemImpl(_runtime, reason, name, description);
		nc.setPriority(priority);
		_descriptions.add(nc);
		return nc;
	}

	/**
	 * Stores the given list itself, so later changes to it show in this item.
	 */
	public void setDescriptionItems(List<DescriptionItem> descs)
	{
		_descriptions = descs;
	}
	
	/**
	 * Returns a sorted copy of the description items.
	 */
	public List<DescriptionItem> getDescriptionItems()
	{
		// Sorts a copy, so getDescription still scans the stored list in insertion order. Sorting
		// needs the items to be Comparable. With no descriptions, the result is a new empty list.
		List sortedList = new ArrayList<DescriptionItem>();
		if (_descriptions != null)
		{
			sortedList.addAll(_descriptions);
			Collections.sort(sortedList);
			return sortedList;
		}
		if (_descriptions == null)
		{
			return new ArrayList<DescriptionItem>();
		}
		return _descriptions;
	}
	
	/**
	 * Returns the description items in the order they were added.
	 */
	public List<DescriptionItem> getUnsortedDescriptionItems()
	{
		// When descriptions exist this is the live list, so changes made through it change this
		// item. Otherwise it is a new list that is not attached to the item.
		if (_descriptions == null)
		{
			return new ArrayList<DescriptionItem>();
		}
		return _descriptions;
	}

	/**
	 * Returns the description of the first description item with the
	 * specified reason.
	 * 
	 * @param reason
	 *            reason for the item's inclusion in the list.
	 * @return Object the description, or null if there is no such item.
	 */
	public Object getDescription(int reason)
	{
		if (_descriptions == null)
		{
			return null;
		}

		// The first match in insertion order wins, so calling setText twice still leaves getText
		// returning the first text.
		Iterator iterator = _descriptions.iterator();
		while (iterator.hasNext())
		{
			DescriptionItem desc = (DescriptionItem) iterator.next();
			if (reason == desc.getReason())
			{
				return desc.getDescription();
			}
		}
		return null;
	}

	public AppRuntime getRuntime()
	{
		return _runtime;
	}

	public Throwable getException()
	{
		// Reason 200 holds the exception. Anything else stored under 200 makes this cast fail.
		return (Throwable) getDescription(200);
	}

	public void setException(Throwable argException)
	{
		if (argException == null)
		{
			return;
		}
		
		// The location is copied from the exception before the exception is stored under reason
		// 200.
		if (argException instanceof Locator)
		{
			setLocator((Locator) argException);
		}

		addDescription(200, null, argException);
	}

	/**
	 * Pick up the side from the map element node using its expression.
	 */
	public void setSideFromMapElem(MapElemNode mapElemNode)
	{
		setSide(mapElemNode.getResultErrorSide());
	}

	public boolean isSide()
	{
		return sideToBoolean(_side);
	}

	/**
	 * Returns the side.
	 * 
	 * @return A constant indicating the side
	 */
	public int getSide()
	{
		return _side;
	}

	/**
	 * Sets the side.
	 * 
	 * @param input
	 *            true for input, false for output
	 */
	public void setSide(boolean input)
	{
		// 1 for input and 2 for output, matching sideToBoolean.
		if (input)
		{
			_side = 1;
		}
		else
		{
			_side = 2;
		}
	}

	public void setSide(int argSide)
	{
		_side = argSide;
	}

	/**
	 * Returns whether the error is transient.
	 * 
	 * @return True if the error is transient (really a warning), false
	 *         otherwise.
	 */
	public boolean isTransient()
	{
		return _transient;
	}

	/**
	 * Sets the transient.
	 * 
	 * @param t
	 *            The transient to set
	 */
	public void setTransient(boolean t)
	{
		_transient = t;
	}

	/**
	 * Returns the causingActivity.
	 * 
	 * @return int the type of runtime activity that generated the error
	 */
	public int getCausingActivity()
	{
		return _causingActivity;
	}

	/**
	 * Sets the causingActivity.
	 * 
	 * @param t
	 *            The causingActivity to set
	 */
	public void setCausingActivity(int t)
	{
		_causingActivity = t;
	}

	/**
	 * Returns the XQuery text where the error occurred.
	 * 
	 * @return the XQuery text where the error occurred, null if not supplied
	 */
	public String getGeneratedCodeText()
	{
		return (String) getDescription(203);
	}

	/**
	 * Sets the query text.
	 * 
	 * @param argXQueryText
	 *            The query text where the error occurred.
	 */
	public void setGeneratedCodeText(String argXQueryText)
	{
		// Shortcut for calling methods
		if (argXQueryText == null)
		{
			// A null text adds no entry.
			return;
		}

		addDescription(203, null, argXQueryText);
	}

	/**
	 * Returns the error text.
	 * 
	 * @return Description the error text
	 */
	public String getText()
	{
		return (String) getDescription(201);
	}

	/**
	 * Sets the text.
	 * 
	 * @param argErrorText
	 *            The text to set
	 */
	public void setText(String argErrorText)
	{
		// Shortcut for calling methods
		if (argErrorText == null)
		{
			return;
		}

		addDescription(201, null, argErrorText);
	}

	/** Sets the text from a message object, as its string form */
	public void setText(Object message)
	{
		setText(message == null ? null : message.toString());
	}

	/**
	 * Returns the side as a string.
	 * 
	 * @param side
	 *            A constant indicating the side.
	 * @return The side as a string.
	 */
	public static String sideToString(int side)
	{
		return ExecutionStatusReport.sideToString(side);
	}

	/**
	 * Converts the side value to a Boolean.
	 * 
	 * @param side A constant indicating the side
	 * @return Boolean The Boolean value associated with the side
	 */
	public boolean sideToBoolean(int side)
	{
		// Any value other than 1 or 2, including the unset value 0, goes to Util.impossible.
		// Calling isSide before a side is set lands here.
		switch (side)
		{
		case 1:
			return true;

		case 2:
			return false;

		default:
			Util.impossible("Invalid side value: " + side);
			return false;
		}
	}

	/**
	 * Returns a description of this object.
	 * 
	 * @return String the description of this object.
	 */
	public String toString()
	{
		return ExecutionStatusReport.toString(this, 0);
	}

	protected void indent(StringBuffer sb, int indent)
	{
		sb.append(Util.indent(indent));
	}

	public String getLocationString()
	{
		StringBuffer sb = new StringBuffer();
		// Line and column appear only when the line is positive, and the byte offset only when it
		// is known; the offset is written in hex. Line 12, column 5, offset 255 gives "L12C5Off".
		if (_lineNumber > 0)
		{
			sb.append("L");
			sb.append(Integer.toString(getLineNumber()));
			sb.append("C");
			sb.append(Integer.toString(getColumnNumber()));
		}
		if (_byteOffset >= 0)
		{
			sb.append("O");
			sb.append(Integer.toString(getByteOffset(), 16));
		}
		return sb.toString();
	}

	/**
	 * Returns the columnNumber of where the error occurred.
	 * 
	 * @see org.xml.sax.Locator
	 */
	public int getColumnNumber()
	{
		return _columnNumber;
	}

	/**
	 * Returns the lineNumber of where the error occurred.
	 * 
	 * @see org.xml.sax.Locator
	 */
	public int getLineNumber()
	{
		return _lineNumber;
	}

	/**
	 * Returns the byte offset of where the error occurred.
	 */
	public int getByteOffset()
	{
		return _byteOffset;
	}

	/**
	 * Returns the publicId.
	 * 
	 * @return String
	 */
	public String getPublicId()
	{
		return _publicId;
	}

	/**
	 * Returns the systemId.
	 * 
	 * @return String
	 */
	public String getSystemId()
	{
		return _systemId;
	}

	/**
	 * Set the location info based on a SAXParseException
	 */
	public void setFromSAXParseException(SAXParseException sex)
	{
		setSystemId(sex.getSystemId());
		setPublicId(sex.getPublicId());
		setLineNumber(sex.getLineNumber());
		setColumnNumber(sex.getColumnNumber());
	}

	public void doExport(ImportExportContext context) throws IOException
	{
		context.setExportAsCopy(true);
		context.exportString(Integer.toString(_sequenceNumber), SEQUENCE_NUMBER);
		context.exportString(Integer.toString(_severity), SEVERITY);
		context.exportString(ExecutionStatusImpl.severityToString(_severity), SEVERITY_NAME);
		context.exportString(Integer.toString(_code), CODE);
		// The flag is written only when true; readers must treat a missing flag as false.
		if (isStructureValidationCode())
		{
		    context.exportString(Boolean.TRUE.toString(), STRUCTURE_VALIDATION_CODE);
		}
		context.exportString(codeToString(_code), CODE_NAME);

		// Optional fields are written only when set: zero for side, validate code, line and
		// column, and -1 for the byte offset. The system and public ids are always written, even
		// when null.
		if (_side != 0)
		{
			context.exportString(Integer.toString(_side), SIDE);
			context.exportString(sideToString(_side), SIDE_NAME);
		}
		if (_validateCode != 0)
		{
			context.exportString(Integer.toString(_validateCode), VALIDATE_CODE);
		}

		if (_lineNumber != 0)
		{
			context.exportString(Integer.toString(_lineNumber), LINE_NUMBER);
		}
		if (_columnNumber != 0)
		{
			context.exportString(Integer.toString(_columnNumber), COLUMN_NUMBER);
		}
		if (_byteOffset != -1)
		{
			context.exportString(Integer.toString(_byteOffset), BYTE_OFFSET);
		}

		context.exportString(_systemId, SYSTEMID);
		context.exportString(_publicId, PUBLICID);

		if (_descriptions != null && _descriptions.size() > 0)
		{
			context.exportList(_descriptions, DESCRIPTION_ITEMS);
		}
		if (_items != null && _items.size() > 0)
		{
			context.exportList(_items, CONTAINED_ITEMS);
		}
	}

	/**
	 * Set up the error with the specified element
	 */
	public void setupElemError(BaseNode elemNode, String elemName)
	{
		// Runtime elements are described by their identifying path
		// instead of the node itself
		if (elemNode instanceof RuntimeElemNode)
		{
			elemName = elemNode.getIdentifyingPath();
			elemNode = null;
		}

		if (elemNode != null)
		{
		    addNode(elemNode);
		}
		else
		{
		    // Uses the same reason 102 as addNode(BaseNode), so both branches produce the same
		    // kind of entry.
		    addNode(102, 0, null, NodeTypeNumbers.MAP_ELEM, elemName);
		}

	}
	
   public List<StatusItem> getContainedItems()
   {
       if (_items == null)
       {
           return new ArrayList<StatusItem>();
       }
       
       return _items;
   }
   
   public void addItem(StatusItem item)
   {
       if (_items == null)
       {
           _items = new ArrayList<StatusItem>();
       }
       
       _items.add(item);
       
       // Every child is also hooked into a section through the execution status. It must be a
       // StatusItemInternal, and _executionStatus must be non-null here, although the constructor
       // accepts null.
       _executionStatus.hookStatusItemToSection((StatusItemInternal) item);
   }
   
   public void setValidationElem(ValidationElemImpl ve)
   {
       _validationElem = ve;
   }

   public ValidationElemImpl getValidationElem()
   {
       return _validationElem;
   }


   public SeverityLevel getSeverityLevel()
   {
       return SeverityLevel.toSeverityLevel(_severity);
   }  
   
   // IStatus methods
   
   public IStatus[] getChildren()
   {
       // Contained items are not exposed through IStatus: no children, never OK, and any mask
       // matches.
       return new IStatus[0];
   }

   public String getMessage()
   {
       return toString();
   }

   public String getPlugin()
   {
       return "com.valtano.transform";
   }

   public boolean isMultiStatus()
   {
       return false;
   }

   public boolean isOK()
   {
       return false;
   }

   public boolean matches(int severityMask)
   {
       return true;
   }

	/**
	 * Worse severity sorts first, then lower sequence number: severity 4 comes before 2, and at
	 * equal severity sequence 3 comes before 7. Null or any other type is ordered after this item.
	 */
	public int compareTo(Object o)
	{
		if (o == null || !(o instanceof StatusItemImpl))
		{
			return -1; 
		}
		
		final StatusItemImpl so = (StatusItemImpl)o;
		
		// Worse is at the start of the list (first is higher priority)
		if (so.getSeverity() < this.getSeverity())
		{
			return -1;
		}
		if (so.getSeverity() > this.getSeverity())
		{
			return 1;
		}
		
		// Same severity, so order by sequence number.
		// Lower numbers have higher priority (come first)
		if (so.getSequenceNumber() > this.getSequenceNumber())
		{
			return -1;
		}
		if (so.getSequenceNumber() < this.getSequenceNumber())
		{
			return 1;
		}
		
		// otherwise, same
		return 0;
	}
	
	/**
	 * Uses the same fields as equals, so the two must change together. Sequence number, ids,
	 * transient flag and section take no part.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + _byteOffset;
		result = prime * result + _code;
		result = prime * result + _columnNumber;
		result = prime * result + ((_descriptions == null) ? 0 : _descriptions.hashCode());
		result = prime * result + ((_items == null) ? 0 : _items.hashCode());
		result = prime * result + _lineNumber;
		result = prime * result + _severity;
		result = prime * result + _side;
		result = prime * result + _validateCode;
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal to this class.
		if (getClass() != obj.getClass())
			return false;
		StatusItemImpl other = (StatusItemImpl) obj;
		if (_byteOffset != other._byteOffset)
			return false;
		if (_code != other._code)
			return false;
		if (_columnNumber != other._columnNumber)
			return false;
		if (_descriptions == null)
		{
			if (other._descriptions != null)
				return false;
		}
		else if (!_descriptions.equals(other._descriptions))
			return false;
		if (_items == null)
		{
			if (other._items != null)
				return false;
		}
		else if (!_items.equals(other._items))
			return false;
		if (_lineNumber != other._lineNumber)
			return false;
		if (_severity != other._severity)
			return false;
		if (_side != other._side)
			return false;
		if (_validateCode != other._validateCode)
			return false;
		return true;
	}
}
