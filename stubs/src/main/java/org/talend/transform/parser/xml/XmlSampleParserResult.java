// Stand-in for the maker's sample parser library (org.talend.transform.parser.xml), which can't be had; written from this project's callers.
package org.talend.transform.parser.xml;

import java.util.Map;
import java.util.Set;

import org.talend.transform.parser.model.ModelFolder;

/** The model made from an XML sample, and the prefixes the sample declares for each namespace. */
public class XmlSampleParserResult {

    private final ModelFolder _folder;

    private final Map<String, Set<String>> _ns2Prefixes;

    public XmlSampleParserResult(ModelFolder folder, Map<String, Set<String>> ns2Prefixes) {
        _folder = folder;
        _ns2Prefixes = ns2Prefixes;
    }

    public ModelFolder getFolder() {
        return _folder;
    }

    /** Namespace URI to its prefixes ("" for a default namespace), in document order. */
    public Map<String, Set<String>> getNs2Prefixes() {
        return _ns2Prefixes;
    }
}
