// Stand-in for the maker's schema parser library (org.talend.transform.parser.oas), which can't be had; written from this project's callers.
package org.talend.transform.parser.oas;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

/** The OpenAPI/Swagger documents to parse, a name for where they came from and the target folder's name. */
public class OasParserParameters {

    private String _sourcesOrigin;
    private List<Source> _sources = new ArrayList<>();
    private String _targetFolderName;

    public String getSourcesOrigin() {
        return _sourcesOrigin;
    }

    public OasParserParameters setSourcesOrigin(String sourcesOrigin) {
        _sourcesOrigin = sourcesOrigin;
        return this;
    }

    public List<Source> getSources() {
        return _sources;
    }

    public OasParserParameters setSources(List<Source> sources) {
        _sources = sources;
        return this;
    }

    public String getTargetFolderName() {
        return _targetFolderName;
    }

    public OasParserParameters setTargetFolderName(String targetFolderName) {
        _targetFolderName = targetFolderName;
        return this;
    }
}
