// Stand-in for the maker's schema parser library (org.talend.transform.parser.xsd), which can't be had; written from this project's callers.
package org.talend.transform.parser.xsd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

/**
 * What to parse and how: the sources, a name for where they came from, the base URI for relative
 * schema locations, the target folder's name, the folder layout, whether named complex types used
 * once are expanded in place (optimized) and the types never given a structure of their own.
 */
public class XsdParserParameters {

    private String _sourcesOrigin;
    private List<Source> _sources = new ArrayList<>();
    private String _baseUri;
    private String _targetFolderName;
    private XsdFolderHandlerType _folderHandlerType;
    private boolean _optimized = true;
    private List<String> _ignoreTypes = new ArrayList<>();

    public String getSourcesOrigin() {
        return _sourcesOrigin;
    }

    public XsdParserParameters setSourcesOrigin(String sourcesOrigin) {
        _sourcesOrigin = sourcesOrigin;
        return this;
    }

    public List<Source> getSources() {
        return _sources;
    }

    public XsdParserParameters setSources(List<Source> sources) {
        _sources = sources;
        return this;
    }

    public String getBaseUri() {
        return _baseUri;
    }

    public XsdParserParameters setBaseUri(String baseUri) {
        _baseUri = baseUri;
        return this;
    }

    public String getTargetFolderName() {
        return _targetFolderName;
    }

    public XsdParserParameters setTargetFolderName(String targetFolderName) {
        _targetFolderName = targetFolderName;
        return this;
    }

    public XsdFolderHandlerType getFolderHandlerType() {
        return _folderHandlerType;
    }

    public XsdParserParameters setFolderHandlerType(XsdFolderHandlerType folderHandlerType) {
        _folderHandlerType = folderHandlerType;
        return this;
    }

    public boolean isOptimized() {
        return _optimized;
    }

    public XsdParserParameters setOptimized(boolean optimized) {
        _optimized = optimized;
        return this;
    }

    /** Type names, local ({@code Order}) or with namespace ({@code {urn:x}Order}). */
    public List<String> getIgnoreTypes() {
        return _ignoreTypes;
    }

    public XsdParserParameters setIgnoreTypes(List<String> ignoreTypes) {
        _ignoreTypes = ignoreTypes == null ? new ArrayList<>() : ignoreTypes;
        return this;
    }
}
