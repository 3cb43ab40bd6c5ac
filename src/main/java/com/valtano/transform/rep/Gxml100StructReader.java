/*
 * Rewrites a gXML 1.0.0 structure stream into canonical SAX events for the parent handler, so that
 * a generic Object element with a Type attribute becomes an element named after that type. The
 * start of each Object is held back while its SimpleAttribute and CompoundAttribute children are
 * folded into attributes. emitStartObject then sends it once, when Attributes ends, Children
 * starts or the Object ends. _elementStack tracks depth to find the root, and _objectStack keeps
 * type names so each end tag matches its start. Tables, Table, Row and Column pass through with
 * their text, and document start and end go straight to the parent.
 */
package com.valtano.transform.rep;

import com.valtano.base.IBaseTree;
import com.valtano.base.TreeReader;

import java.util.Stack;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX event filter used to translate native structures into the canonical form.
 * Used in the same way as other structure readers.
 */
public class Gxml100StructReader extends DefaultHandler implements ContentHandler
{
    private final static Logger _log            = LoggerFactory.getLogger(Gxml100StructReader.class);

    /**
     * Only this exact value of the root's Version attribute is accepted; any other value, or a
     * missing one, ends the parse with a SAXException.
     */
    public static final String SUPPORTED_VERSION = "1.0.0"; //$NON-NLS-1$

    public static final String GXML            = "gXML";              //$NON-NLS-1$
    public static final String GUIDELINE       = "Guideline";         //$NON-NLS-1$
    public static final String OBJECT          = "Object";            //$NON-NLS-1$
    public static final String ATTRIBUTES      = "Attributes";        //$NON-NLS-1$
    public static final String CHILDREN        = "Children";          //$NON-NLS-1$
    public static final String SIMPLEATTRIBUTE = "SimpleAttribute";   //$NON-NLS-1$
    public static final String COMPOUNDATTRIBUTE = "CompoundAttribute"; //$NON-NLS-1$
    public static final String TABLEDEF        = "TableDef";          //$NON-NLS-1$
    public static final String COLUMNDEF       = "ColumnDef";         //$NON-NLS-1$
    public static final String TABLEREF        = "TableRef";          //$NON-NLS-1$

    /**
     * Attribute names read from input elements; ID is also the attribute name written on emitted
     * objects.
     */
    protected static final String ID           = "ID";                //$NON-NLS-1$
    protected static final String IDREF        = "IDREF";             //$NON-NLS-1$
    protected static final String NAME         = "Name";              //$NON-NLS-1$
    protected static final String TYPE_ATTR    = "Type";              //$NON-NLS-1$
    protected static final String VERSION      = "Version";           //$NON-NLS-1$
    public static final String    DOCUMENTTYPE = "DocumentType";      //$NON-NLS-1$
    protected static final String TABLES       = "Tables";            //$NON-NLS-1$
    protected static final String TABLE        = "Table";             //$NON-NLS-1$
    protected static final String ROW          = "Row";               //$NON-NLS-1$
    protected static final String COLUMN       = "Column";            //$NON-NLS-1$

    protected ContentHandler      _parent;

    /**
     * Local names of the input elements now open; its size, read before the pop in endElement,
     * tells the root (size 1) apart from all others.
     */
    protected Stack               _elementStack;

    /**
     * Type of the Object whose start is still pending; it is null once emitStartObject has sent
     * it, which keeps the start from being sent twice.
     */
    protected String              _currentObject;

    protected String              _currentObjectId;

    /**
     * Type names of open Object elements, popped in endElement so nested objects close in reverse
     * order of opening.
     */
    protected Stack               _objectStack;

    /**
     * Text gathered since the last end tag while not passing through; trimmed, it gives a
     * SimpleAttribute value.
     */
    protected StringBuffer        _charBuffer;

    protected IBaseTree           _structTree;

    protected Attr                _currentAttr;

    protected AttributesImpl      _currentAttributes;

    /**
     * Set just before the SAXException for a wrong root name or version, so a caller can tell
     * those failures apart from others.
     */
    public boolean               _badVersionDetected;

    /**
     * True between the start and end of a CompoundAttribute; nested elements then only contribute
     * to its value.
     */
    protected boolean             _inCompoundAttr;

    protected String              _compoundAttrValue;

    /**
     * Set by a Tables, Table, Row or Column start and cleared at every end tag, so text goes
     * straight to the parent only until the next end tag.
     */
    protected boolean             _passThroughCharData;

    static class Attr
    {
        String _name;

        String _value;
    }

    public Gxml100StructReader(ContentHandler parent)
    {
        _parent = parent;
        _elementStack = new Stack();
        _objectStack = new Stack();
        _charBuffer = new StringBuffer();
    }
    
    
    @Override
    public void startDocument() throws SAXException 
    {
        _parent.startDocument();
    }

    @Override
    public void startElement(String namespace, String localname, String type,
            Attributes attributes) throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("startElement: " + localname); //$NON-NLS-1$
        }
        // Pushed first, so stackSize counts this element; a size of 1 means it is the document
        // root.
        _elementStack.push(localname);
        int stackSize = _elementStack.size();

        if (stackSize == 1)
        {
            if (!localname.equals(GXML))
            {
                _badVersionDetected = true;
                throw new SAXException(NLS.bind(Messages.Gxml100StructReader_ExpectedRootElement,
                        GXML, localname));
            }
            String specVersion = attributes.getValue(VERSION);
            if (!SUPPORTED_VERSION.equals(specVersion))
            {
                _badVersionDetected = true;
                throw new SAXException(NLS.bind(Messages.Gxml100StructReader_IncorrectVersion, specVersion)
                        + NLS.bind(Messages.Gxml100StructReader_expected, SUPPORTED_VERSION));
            }
            _parent.startElement(namespace, localname, type, attributes);
        }
        else if (_inCompoundAttr)
        {
            // Elements nested in a compound attribute only supply its value (see below).
        }
        else if (localname.equals(SIMPLEATTRIBUTE))
        {
            // Save off the attribute name
            _currentAttr = new Attr();
            // Only the name is known here; the value is the trimmed text collected by the time the
            // element ends.
            _currentAttr._name = attributes.getValue(NAME);
        }
        else if (localname.equals(COMPOUNDATTRIBUTE))
        {
            _currentAttr = new Attr();
            _currentAttr._name = attributes.getValue(NAME);
            _inCompoundAttr = true;
            _compoundAttrValue = null;
        }
        else if (localname.equals(OBJECT))
        {
            // Take note of the object name, but it
            // is only emitted when a child is found.
            _currentAttributes = new AttributesImpl();
            // Example: <Object Type="Customer" ID="c1"> makes Customer the pending element name
            // and c1 its fallback ID; the new AttributesImpl replaces any attributes gathered for
            // an enclosing object.
            _currentObject = attributes.getValue(TYPE_ATTR);
            _currentObjectId = attributes.getValue(ID);
            _objectStack.push(_currentObject);
        }
        else if (localname.equals(CHILDREN))
        {
            // The pending object must start before its Children element so that nested objects
            // appear inside it in the output.
            emitStartObject();
            _parent.startElement("", localname, localname, TreeReader.EMPTY_ATTR); //$NON-NLS-1$
        }

        else if (localname.equals(TABLES) || localname.equals(TABLE) || localname.equals(ROW)
                || localname.equals(COLUMN))
        {
            _parent.startElement("", localname, localname, attributes); //$NON-NLS-1$
            _passThroughCharData = true;
        }

        // Inside a compound attribute, the first IDREF (or ID) seen is its value
        if (_inCompoundAttr && _compoundAttrValue == null)
        {
            // The CompoundAttribute element itself is checked as well as its descendants, and once
            // a value is found later ones are ignored; e.g. <CompoundAttribute Name="owner"><Ref
            // IDREF="c1"/></CompoundAttribute> yields owner="c1".
            _compoundAttrValue = attributes.getValue(IDREF);
            if (_compoundAttrValue == null)
                _compoundAttrValue = attributes.getValue(ID);
        }
    }

    @Override
    public void endElement(String namespace, String localname, String type)
            throws SAXException
    {
        String text = null;

        // Pass-through text has already gone to the parent, so only buffered text is read;
        // clearing the buffer at every other end tag keeps one element's text out of the next
        // value.
        if (!_passThroughCharData)
        {
            // Attributes hold their value directly
            if (_charBuffer.length() > 0)
                text = _charBuffer.toString().trim();
            _charBuffer.setLength(0); // Reset to zero size
        }

        if (text == null)
        {
            text = ""; //$NON-NLS-1$
        }

        int stackSize = _elementStack.size();

        if (stackSize == 1 && localname.equals(GXML))
        {
            _parent.endElement(namespace, localname, type);
        }
        else if (_inCompoundAttr && !localname.equals(COMPOUNDATTRIBUTE))
        {
            // Elements nested in a compound attribute send nothing to the parent.
        }
        else if (localname.equals(SIMPLEATTRIBUTE))
        {
            // Example: <SimpleAttribute Name="color"> red </SimpleAttribute> adds color="red";
            // empty content gives an empty string, not null.
            _currentAttr._value = text;
            _currentAttributes.addAttribute("", _currentAttr._name, //$NON-NLS-1$
                    _currentAttr._name, "CDATA", _currentAttr._value); //$NON-NLS-1$
        }
        else if (localname.equals(COMPOUNDATTRIBUTE))
        {
            _inCompoundAttr = false;
            String attrValue = _compoundAttrValue;

            // A CompoundAttribute with no IDREF or ID anywhere inside it adds no attribute at all.
            if (attrValue != null)
            {
                _currentAttributes.addAttribute("", _currentAttr._name, //$NON-NLS-1$
                        _currentAttr._name, "CDATA", attrValue); //$NON-NLS-1$
            }
            _compoundAttrValue = null;
        }
        else if (localname.equals(ATTRIBUTES))
        {
            // When Attributes ends, every attribute value is known, so the object can be started
            // now.
            emitStartObject();
        }
        else if (localname.equals(OBJECT))
        {
            // An Object with neither Attributes nor Children is started here, giving an empty
            // element; if it was already sent, this call does nothing.
            emitStartObject();
            String objName = (String)_objectStack.pop();
            _parent.endElement("", objName, objName); //$NON-NLS-1$
        }
        else if (localname.equals(CHILDREN))
        {
            _parent.endElement("", localname, localname); //$NON-NLS-1$
        }

        else if (localname.equals(TABLES) || localname.equals(TABLE) || localname.equals(ROW)
                || localname.equals(COLUMN))
        {
            _parent.endElement("", localname, localname); //$NON-NLS-1$
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("endElement: " + localname);
        }
        // Popped only after the branches, so stackSize above still counted the element now ending.
        _elementStack.pop();
        _passThroughCharData = false;
    }

    /**
     * Text inside a pass-through element is forwarded as it arrives; any other text is buffered
     * until the next end tag.
     */
    public void characters(char ch[], int start, int len) throws SAXException
    {
        // Attributes hold their value directly in this parser, some elements
        // have character content that is passed through directly.
        if (_passThroughCharData)
            _parent.characters(ch, start, len);
        else
            _charBuffer.append(ch, start, len);
    }

    @Override
    public void endDocument() throws SAXException 
    {
        _parent.endDocument();
    }

    protected void emitStartObject() throws SAXException
    {
        // Returns early when no object is pending, so the Children, Attributes and Object paths
        // may all call it for the same object.
        if (_currentObject == null)
            return;
        // A SimpleAttribute named ID takes precedence over the Object's own ID attribute.
        if (_currentAttributes.getValue(ID) == null)
        {
            _currentAttributes.addAttribute("", "ID", "ID", "CDATA", _currentObjectId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$                  
        }
        _parent.startElement("", _currentObject, _currentObject, _currentAttributes); //$NON-NLS-1$
        // Clearing the name marks the object as sent; its end tag still comes from _objectStack.
        _currentObject = null;
    }
}
