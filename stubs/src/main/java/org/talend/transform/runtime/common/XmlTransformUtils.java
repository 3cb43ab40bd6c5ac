// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

public class XmlTransformUtils {

    /** Copies the source (a DOM, for instance) to the result as XML text. */
    public static void transform(Source source, StreamResult result)
        throws TransformerConfigurationException, TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(source, result);
    }
}
