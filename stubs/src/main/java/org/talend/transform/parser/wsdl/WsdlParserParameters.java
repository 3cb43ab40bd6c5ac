// Stand-in for the maker's schema parser library (org.talend.transform.parser.wsdl), which can't be had; written from this project's callers.
package org.talend.transform.parser.wsdl;

import org.talend.transform.parser.xsd.XsdParserParameters;

/** The parameters of a WSDL parse: those of an XSD parse, over WSDL documents. */
public class WsdlParserParameters extends XsdParserParameters {
}
