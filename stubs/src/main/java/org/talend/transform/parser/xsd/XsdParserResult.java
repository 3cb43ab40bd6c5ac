// Stand-in for the maker's schema parser library (org.talend.transform.parser.xsd), which can't be had; written from this project's callers.
package org.talend.transform.parser.xsd;

import java.util.List;

import org.talend.transform.parser.model.ModelFolder;

public class XsdParserResult {

    private final ModelFolder _targetFolder;
    private final XsdNamespaces _namespaces;
    private final List<String> _warnings;

    public XsdParserResult(ModelFolder targetFolder, XsdNamespaces namespaces, List<String> warnings) {
        _targetFolder = targetFolder;
        _namespaces = namespaces;
        _warnings = warnings;
    }

    public ModelFolder getTargetFolder() {
        return _targetFolder;
    }

    public XsdNamespaces getNamespaces() {
        return _namespaces;
    }

    public List<String> getWarnings() {
        return _warnings;
    }
}
