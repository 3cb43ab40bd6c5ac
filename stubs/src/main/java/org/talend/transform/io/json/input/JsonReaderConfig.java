// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

/**
 * The settings of a {@link JsonSaxReader}; its own builder.
 */
public class JsonReaderConfig {

    private boolean _matching;

    private String _encoding;

    private boolean _trimInput;

    private Object _rootModel;

    private boolean _useDSELForExpressions;

    /** Whether an object may select a choice alternative by its members as well as by its key. */
    public JsonReaderConfig setIsMatching(boolean matching) { _matching = matching; return this; }

    /** The encoding of byte input; UTF-8 when null. */
    public JsonReaderConfig setEncoding(String encoding) { _encoding = encoding; return this; }

    public JsonReaderConfig setTrimInput(boolean trimInput) { _trimInput = trimInput; return this; }

    /** The model built by {@link JsonModelBuilder} from the reader's schema. */
    public JsonReaderConfig setRootModel(Object rootModel) { _rootModel = rootModel; return this; }

    public JsonReaderConfig setUseDSELForExpressions(boolean use) { _useDSELForExpressions = use; return this; }

    public boolean isMatching() { return _matching; }

    public String getEncoding() { return _encoding; }

    public boolean isTrimInput() { return _trimInput; }

    public Object getRootModel() { return _rootModel; }
}
