// Stand-in for the maker's schema parser library (org.talend.transform.parser.json.schema), which can't be had; written from this project's callers.
package org.talend.transform.parser.json.schema;

import java.util.List;

import org.talend.transform.parser.model.ModelFolder;

public class JsonSchemaParserResult {

    private final ModelFolder _targetFolder;
    private final List<String> _warnings;

    public JsonSchemaParserResult(ModelFolder targetFolder, List<String> warnings) {
        _targetFolder = targetFolder;
        _warnings = warnings;
    }

    public ModelFolder getTargetFolder() {
        return _targetFolder;
    }

    public List<String> getWarnings() {
        return _warnings;
    }
}
