package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.ElemNode;

import org.xml.sax.Attributes;

public class ImporterStructOptions
{
    // Options
    public static final String OPT_DELETE_ALL_BUT_ADDED = "DeleteAllButAdded";

    public boolean _deleteAllButAdded;

    /**
     * Presence alone turns the option on, whatever its value. If the attribute is absent, the
     * option stays false.
     */
    public ImporterStructOptions(Attributes attrs) {
        // If the specific attribute is there, then it is set, if not, then not
        if ((attrs.getValue("", OPT_DELETE_ALL_BUT_ADDED)) != null) {
            _deleteAllButAdded = true;
        }
    }

    /**
     * Creates a node of the root's own type, marks it as an attribute (elemType 1) and inserts it
     * under the root.
     */
    static void addOptionElements(ElemNode rootElem) {
        // Add the options as attributes to the root node
        BaseTypeNode node = rootElem.getBaseTypeNode();
        ElemNode optElem = (ElemNode)node.createNode(); 
        
        optElem.setName(OPT_DELETE_ALL_BUT_ADDED);
        optElem.setElemType(1);
        optElem.nodeInsert(rootElem, null, -1);
    }
}
