// Stand-in for the maker's schema parser library (org.talend.transform.parser.json.schema), which can't be had; written from this project's callers.
package org.talend.transform.parser.json.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Source;

/** The sources to parse, a name for where they came from, the target folder's name and the refs not to follow. */
public class JsonSchemaParserParameters {

    private String _sourcesOrigin;
    private List<Source> _sources = new ArrayList<>();
    private String _targetFolderName;
    private List<Pattern> _blacklistedRefs = new ArrayList<>();

    public String getSourcesOrigin() {
        return _sourcesOrigin;
    }

    public JsonSchemaParserParameters setSourcesOrigin(String sourcesOrigin) {
        _sourcesOrigin = sourcesOrigin;
        return this;
    }

    public List<Source> getSources() {
        return _sources;
    }

    public JsonSchemaParserParameters setSources(List<Source> sources) {
        _sources = sources;
        return this;
    }

    public String getTargetFolderName() {
        return _targetFolderName;
    }

    public JsonSchemaParserParameters setTargetFolderName(String targetFolderName) {
        _targetFolderName = targetFolderName;
        return this;
    }

    /** Patterns an absolute $ref must match as a whole not to be followed. */
    public List<Pattern> getBlacklistedRefs() {
        return _blacklistedRefs;
    }

    public JsonSchemaParserParameters setBlacklistedRefs(List<Pattern> blacklistedRefs) {
        _blacklistedRefs = blacklistedRefs;
        return this;
    }
}
