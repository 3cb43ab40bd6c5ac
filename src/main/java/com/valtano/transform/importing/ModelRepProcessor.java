/*
 * Hooks through which the importer builds a rep node for each new struct and may take over
 * attribute setup; a false result from setupAttribute makes the visitor use its default handling.
 */
package com.valtano.transform.importing;

import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import javax.xml.namespace.QName;

import org.talend.transform.parser.model.ModelAttribute;

public interface ModelRepProcessor {

    RepNode createRepNode(StructNode structNode, QName rootName, String rowPath);

    boolean setupAttribute(ElemNode parentNode, ElemNode attrNode, ModelAttribute dmAttr);
}
