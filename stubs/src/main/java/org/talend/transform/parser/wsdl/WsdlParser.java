// Stand-in for the maker's schema parser library (org.talend.transform.parser.wsdl), which can't be had; written from this project's callers.
package org.talend.transform.parser.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaException;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.ParserSources;
import org.talend.transform.parser.xsd.XsdParser;
import org.talend.transform.parser.xsd.XsdParserResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds the model of the schemas in the types section of WSDL 1.1 documents (the messages of a
 * document/literal service name their global elements, which become structures).
 */
public class WsdlParser extends XsdParser {

    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    protected WsdlParser(WsdlParserParameters parms) {
        super(parms);
    }

    public static XsdParserResult parse(WsdlParserParameters parms, ParserProgressMonitor pm) {
        return new WsdlParser(parms).run(pm);
    }

    @Override
    protected List<XmlSchema> read(Source s) throws IOException {
        Document doc;
        URI uri = ParserSources.uri(s);
        try (InputStream in = ParserSources.open(s)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().parse(in, uri == null ? null : uri.toString());
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlSchemaException(e.getMessage(), e);
        }
        if (!WSDL.equals(doc.getDocumentElement().getNamespaceURI())) {
            throw new XmlSchemaException("Not a WSDL 1.1 document: " + doc.getDocumentElement().getTagName());
        }
        List<XmlSchema> schemas = new ArrayList<>();
        NodeList types = doc.getElementsByTagNameNS(WSDL, "types");
        for (int i = 0; i < types.getLength(); i++) {
            NodeList ls = ((Element) types.item(i)).getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
            for (int j = 0; j < ls.getLength(); j++) {
                schemas.add(_coll.read((Element) ls.item(j), uri == null ? null : uri.toString()));
            }
        }
        return schemas;
    }
}
