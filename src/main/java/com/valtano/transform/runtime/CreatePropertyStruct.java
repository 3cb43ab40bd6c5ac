/*
 * Rebuilds the project's property definitions from scratch. Any namespace container and struct
 * already found under the property name are deleted first. A namespace container holding the
 * property prefix and URI is then created and saved. Next a struct is created, given an XML
 * representation linked to that container, filled from a fixed element string and saved. The
 * container is built first because the struct's XML representation links to it.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;

import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class CreatePropertyStruct implements ExecutableInRuntime 
{
    public static final String  PROPERTY = "Property";
    
    /**
     * Same value as PROPERTY, but used only to look up an existing struct for deletion, while
     * PROPERTY names the nodes that get created.
     */
    public static final String  FPROPERTY = "Property";
    
    public static final String  NS_PROPERTY_PREFIX = "property";
    public static final String  NS_PROPERTY_URI    = "urn:valtano:property";
    
    public static final String  ELEM_NAME  = "Name";
    public static final String  ELEM_VALUE = "Value";
    
    /**
     * Renders as <Property
     * xmlns:property='urn:valtano:property'><property:Name/><property:Value/></Property>.
     */
    protected static final String ELEMS_PROPERTY =
        "<Property xmlns:" + NS_PROPERTY_PREFIX + "='" + NS_PROPERTY_URI +"'>" +
        "<" + NS_PROPERTY_PREFIX + ":" + ELEM_NAME + "/>" +
        "<" + NS_PROPERTY_PREFIX + ":" + ELEM_VALUE + "/>" +
        "</Property>";

    public void execute(RuntimeEngineInternal runtime)
    {
        BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.STRUCT);
        BaseTypeNode nsNodeType = runtime.getType(NodeTypeNumbers.NAMESPACE_CONTAINER);
        
        try {
            // Deleting before creating means repeated runs replace the nodes rather than add more;
            // a null lookup result just means there is nothing to remove.
            NamespaceContainerNode nsn = runtime.findNamespaceContainer(PROPERTY);
            if (nsn != null)
                nsn.uiDelete();
            StructNode sn = runtime.findStruct(FPROPERTY);
            if (sn != null)
                sn.uiDelete();
            
            nsn = (NamespaceContainerNode)nsNodeType.createMainNode(runtime.getCurrentProject(),
                    new Path(PROPERTY),
                    false);
            nsn.setName(PROPERTY);
            // The same prefix and URI are declared inside ELEMS_PROPERTY, so the container and the
            // element string agree on the namespace of Name and Value.
            nsn.addNamespace(NS_PROPERTY_PREFIX, NS_PROPERTY_URI);
            nsn.modified(0);
            nsn.uiSave();
            
            sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(),
                                                     new Path(PROPERTY),
                                                     false);
            sn.setName(PROPERTY);
            
            // This is always an XML structure
            XmlRepNode xsnr = (XmlRepNode)sn.addRep(NodeTypeNumbers.REP_XML,
                                                    null);
            xsnr.addNamespaceContainer(nsn);
            
            sn.setElemsFromString(ELEMS_PROPERTY);
            sn.modified(0);
            sn.uiSave();

        } catch (SAXException e) {
            Util.impossible(e);
        } catch (IOException e) {
            Util.impossible(e);
        }
    }
}
