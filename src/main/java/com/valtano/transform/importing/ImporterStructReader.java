/*
 * SAX handler that turns an XML description of structures into StructNode trees. The text of a
 * StructurePath element selects an existing structure or creates a new one, then starts a new
 * StructReader for it. Each later Element event has its attribute names prefixed with "_osdt" and
 * its symbolic values translated before it is forwarded to that reader. The end of Structure marks
 * the node modified and closes the reader. The whole parse runs in deferred save mode with lock
 * checks off, and the save is completed before lock checks come back on.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ImporterStructReader extends DefaultHandler
{
    StructReader _structReader;

    MapExecutionContextInternal _ec;

    StringBuffer _sb;

    protected boolean _update;

    public static final boolean UPDATE = true;

    public ImporterStructReader(MapExecutionContextInternal ec, boolean update) {
        _ec = ec;
        _update = update;
    }

    /**
     * lookupTable is a flat list of pairs; even indexes hold names and odd indexes hold values,
     * e.g. {"a",1,"b",2} with value "b" matches at ii=2 and returns "2". When nothing matches, a
     * status item naming the property and value is added and null is returned.
     */
    protected String lookupValue(String name, Object[] lookupTable, String value) {
        for (int ii = 0; ii < lookupTable.length; ii += 2) {
            String lookValue = (String)lookupTable[ii];
            if (lookValue.equals(value)) {
                // Use the ii+1 value
                return lookupTable[ii + 1].toString();
            }
        }

        StatusItemInternal re = (StatusItemInternal)_ec.getExecutionStatusInternal().addItem(
                4, 2101, null);
        re.setText("Property: " + name + " value: " + value);
        return null;
    }

    // Checks the value and fixes it up if necessary. Returns null
    // if the value is not recognized.
    protected String fixupAttrValue(String name, String value) {
        // If it is numeric, then don't bother doing checks
        if (StringUtils.isNumeric(value)) {
            // A numeric value is taken as the code itself and is never looked up.
            return value;
        }

        if (name.equals("groupType")) {
            return lookupValue(name, ElemNode.GROUP_TYPES, value);
        }

        if (name.equals("elemType")) {
            return lookupValue(name, ElemNode.ELEM_TYPES, value);
        }

        if (name.equals("dataType")) {
            return lookupValue(name, Types.TYPES_ENUM, value);
        }

        // Only groupType, elemType and dataType are translated; any other attribute keeps its
        // value.
        return value;
    }

    @Override
    public void startDocument() throws SAXException {
        _ec.getRuntime().disableLockCheck();
        // Deferred saving starts before any structure is read, and endDocument finishes it, so the
        // two calls must come as a pair.
        _ec.getRuntime().startDeferredSaveMode(2);
    }

    @Override
    public void endDocument() throws SAXException {
        _ec.getRuntime().endDeferredSaveMode(new NullProgressMonitor());

        System.gc();

        _ec.getRuntime().enableLockCheck();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        boolean nameFound = false;
        // Each attribute of an element is passed on with its name
        // prefixed by "_osdt"
        if (localName.equals("Element") && _structReader != null) {
            // The copy lets setAttribute replace each entry at its own index ii, keeping the
            // order. When fixup returns null, the entry keeps its original unprefixed name and
            // value.
            Attributes newAttr = attributes;
            if (attributes != null) {
                newAttr = new AttributesImpl(attributes);
                int len = attributes.getLength();
                for (int ii = 0; ii < len; ii++) {
                    String name = attributes.getLocalName(ii);
                    if (name.equals("name")) {
                        nameFound = true;
                    }

                    String value = fixupAttrValue(name, attributes.getValue(ii));

                    if (value != null) {
                        // To be consistent with structure XML, we just prefix this with
                        // the "_osdt" and keep everyting else exactly the same for
                        // consistency
                        ((AttributesImpl)newAttr).setAttribute(
                                ii,
                                "",
                                "_osdt" + name,
                                "",
                                "",
                                value);
                    }
                }
            }

            // No name attribute
            if (!nameFound) {
                // Warn the user
                StatusItemImpl si = _ec.getExecutionStatusInternal().addItem(4, 2201);
                si.setText(Messages.ImporterStructReader_ElementShownIsParentOfElemWithoutName);
                si.addNode(_structReader.getCurrentNode());
            }
            // An Element is forwarded only after a StructurePath has created _structReader; before
            // that, Element events are ignored.
            _structReader.startElement(uri, localName, qName, newAttr);
        } else if (localName.equals("StructurePath")) {
            // Characters are buffered only while _sb is non-null, that is, from the start of
            // StructurePath until its end.
            _sb = new StringBuffer();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_sb != null)
            _sb.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String type) throws SAXException {
        super.endElement(uri, localName, type);

        if (localName.equals("Element") && _structReader != null) {
            // Keep a copy of the element in the state it has in the document
            ElemNode elem = (ElemNode)_structReader.getCurrentNode();
            elem.saveOrigCopy();
            _structReader.endElement(uri, localName, type);
        } else if (localName.equals("StructurePath")) {
            String structPath = _sb.toString();
            // Clearing the buffer stops later character data from being collected.
            _sb = null;

            if (structPath == null) {
                _ec.getExecutionStatusInternal().addItem(4, 2100, null);
                return;
            }
            structPath = structPath.trim();

            StructNode structNode = _ec.getRuntime().findStruct(structPath);

            if (structNode == null) {
                // When updating, report that the structure was not found
                if (_update) {
                    StatusItemInternal si = (StatusItemInternal)_ec.getExecutionStatusInternal()
                            .addItem(2, 2102, null);
                    si.addDescription(201, null, structPath);

                    // continue on
                }

                // 150 is the structure node type
                BaseTypeNode nodeType = _ec.getRuntime().getType(NodeTypeNumbers.STRUCT);

                structNode = (StructNode)nodeType.createMainNode(null,
                        new Path(structPath), false);
            }

            // Wipe out the old version
            if (!_update) {
                // A plain import discards the existing root and row elements so the structure is
                // rebuilt from the document. An update keeps them so the reader can merge into
                // them.
                structNode.setRootElem(null);
                structNode.setRowElem(null);
            }

            // Make sure this is set
            structNode.setSaved(false);

            // Each StructurePath replaces the previous reader, so Element events go to the most
            // recently named structure.
            _structReader = new StructReader(structNode, _ec.getRuntime().getCurrentProject(), _ec
                    .getRuntime(), _ec);
            _structReader.setUpdate(_update);
            // Fix invalid characters rather than rejecting them
            _structReader.setFixInvalidCharacters(true);

            _structReader.startDocument();

        } else if (localName.equals("Structure") && _structReader != null) {
            // When we are done with the Structure, we are all done
            _structReader.getStructNode().modified(0);
            // _structReader is not cleared here, so later Element events would still reach this
            // ended reader.
            _structReader.endDocument();
        }
    }
}
